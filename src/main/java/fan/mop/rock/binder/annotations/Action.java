/*
 * Runtime-visible annotation for methods or types that carries a required string value and a list
 * of HTTP handler types, which defaults to GET alone.
 */
package fan.mop.rock.binder.annotations;

import io.javalin.http.HandlerType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE} )
public @interface Action {
    HandlerType[] type() default { HandlerType.GET };
    String value();
}
