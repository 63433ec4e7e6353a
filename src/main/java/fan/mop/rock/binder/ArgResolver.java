/*
 * Turns one Javalin request context into one handler argument value.
 */
package fan.mop.rock.binder;

import io.javalin.http.Context;

public interface ArgResolver {

    Object resolve(Context ctx);
}
