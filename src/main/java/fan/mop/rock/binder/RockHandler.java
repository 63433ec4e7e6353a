/*
 * Javalin handler base that keeps the reflected method it was built for, readable by callers.
 */
package fan.mop.rock.binder;

import io.javalin.http.Handler;

import java.lang.reflect.Method;

public abstract class RockHandler implements Handler {
    public final Method method;

    public RockHandler(Method realMethod) {
        this.method = realMethod;
    }
}
