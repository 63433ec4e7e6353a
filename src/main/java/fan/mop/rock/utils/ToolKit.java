package fan.mop.rock.utils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

public class ToolKit {

    /**
     * The class given as the index-th type argument of clazz's generic superclass.
     */
    public static Class<?> getSuperClassGenericType(Class<?> clazz, int index) {
        ParameterizedType type = (ParameterizedType) clazz.getGenericSuperclass();
        return (Class<?>) type.getActualTypeArguments()[index];
    }

    /**
     * Guice's subclass for an intercepted class carries no annotations on its overriding
     * methods, so the method of its superclass is returned; for any other class, method itself.
     */
    public static Method getMethodUnderGuice(Class<?> clazz, Method method) throws NoSuchMethodException {
        if (!clazz.getName().contains("$$EnhancerByGuice$$")) {
            return method;
        }
        return clazz.getSuperclass().getMethod(method.getName(), method.getParameterTypes());
    }
}
