/*
 * Tags a method parameter with the query parameter its value comes from, and is kept for reading
 * by reflection at runtime.
 */
package fan.mop.rock.binder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface FromQuery {
    /**
     * Query parameter name; it is required because it has no default.
     */
    String value();

    // An empty string means no default value.
    String defaultValue() default "";
}
