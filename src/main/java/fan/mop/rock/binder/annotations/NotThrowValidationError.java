/*
 * Runtime-retained method annotation with no members, so only its presence on a method carries
 * meaning.
 */
package fan.mop.rock.binder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotThrowValidationError {
}
