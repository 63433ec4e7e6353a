/*
 * Builds the ArgResolver for one reflected method parameter, ahead of requests.
 */
package fan.mop.rock.binder;

import java.lang.reflect.Parameter;

public interface ArgResolverFactory {
    ArgResolver make(Parameter parameter);
}
