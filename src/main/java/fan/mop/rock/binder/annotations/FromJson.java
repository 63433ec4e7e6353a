/*
 * Runtime-retained parameter annotation with no members, so its mere presence on a parameter is
 * the only signal.
 */
package fan.mop.rock.binder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface FromJson {

}
