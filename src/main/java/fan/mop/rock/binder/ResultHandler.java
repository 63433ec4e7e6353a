/*
 * Writes a handler method's return value to the Javalin response.
 */
package fan.mop.rock.binder;

import io.javalin.http.Context;

public interface ResultHandler<T> {
    void handle(Context context, T ret);
}
