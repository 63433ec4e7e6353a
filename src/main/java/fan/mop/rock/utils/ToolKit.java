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
     * Guice's subclass for an intercepted class carries none of its annotations, so its
     * superclass is returned; any other class is returned as given.
     */
    public static Class<?> getClassUnderGuice(Class<?> clazz) {
        return clazz.getName().contains("$$EnhancerByGuice$$") ? clazz.getSuperclass() : clazz;
    }

    /**
     * The method of the same name and parameter types on getClassUnderGuice(clazz), which
     * carries the annotations; for a class that Guice did not subclass, method itself.
     */
    public static Method getMethodUnderGuice(Class<?> clazz, Method method) throws NoSuchMethodException {
        Class<?> realClass = getClassUnderGuice(clazz);
        if (realClass == clazz) {
            return method;
        }
        return realClass.getMethod(method.getName(), method.getParameterTypes());
    }
}
