/*
 * Turns the public methods of a resource object that carry Action into Javalin routes. Annotations
 * and parameters are read from the method ToolKit.getMethodUnderGuice returns, while invocation
 * uses the method from the resource's own class. On each request the handler runs the cached
 * resolvers in parameter order and may validate the arguments with Bean Validation. It then
 * invokes the method and passes the result to the ResultHandler picked by its return type at
 * registration.
 */
package fan.mop.rock.binder;

import fan.mop.rock.binder.annotations.Action;
import fan.mop.rock.binder.annotations.NotThrowValidationError;
import fan.mop.rock.binder.exception.ArgumentBindException;
import fan.mop.rock.utils.ToolKit;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.executable.ExecutableValidator;

import org.jetbrains.annotations.NotNull;

public class JavalinBinder {

    private final ArgResolverFactoryRegistry argResolverFactoryRegistry;
    private final ResultHandlerRegistry resultHandlerRegistry;
    protected Javalin app;
    protected Validator validator;

    public JavalinBinder(Javalin app) {
        argResolverFactoryRegistry = new ArgResolverFactoryRegistry();
        resultHandlerRegistry = new ResultHandlerRegistry();
        this.app = app;
    }

    public ArgResolverFactoryRegistry getArgResolverFactoryRegistry() {
        return argResolverFactoryRegistry;
    }

    public ResultHandlerRegistry getResultHandlerRegistry() {
        return resultHandlerRegistry;
    }

    public void addResource(Object resource) {
        Method[] methods = resource.getClass().getMethods();
        String prefix = "";
        Action controllerAction = ToolKit.getClassUnderGuice(resource.getClass()).getAnnotation(Action.class);
        if (controllerAction != null) {
            // The class prefix loses trailing slashes and the method path loses leading ones, so
            // "/user/" and "/list" join as "/user/list", and no prefix with an empty path gives
            // "/".
            prefix = controllerAction.value().replaceAll("/+$", "");
        }

        for (Method m : methods) {
            if (m.getDeclaringClass().equals(Object.class)) {
                continue; // 父类Object忽略
            }
            int modifiers = m.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
                continue; // 忽略所有非public和static的方法
            }
            try {
                Method realMethod = ToolKit.getMethodUnderGuice(resource.getClass(), m);
                Action action = realMethod.getAnnotation(Action.class);
                if (action != null) {
                    Handler handler = makeHandler(resource, m, realMethod);

                    String route = prefix + "/" + action.value().replaceAll("^/+", "");
                    // One route is added per HTTP handler type listed in the annotation, all
                    // sharing the same handler instance.
                    for (HandlerType type : action.type()) {
                        app.addHandler(type, route, handler);
                    }
                }
            } catch (NoSuchMethodException e) {
                // ignore
            }
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    protected void validateParams(Context ctx, Object resource, Method realMethod, Object[] args, boolean throwErrors) {
        // With no validator set, arguments go to the method unchecked.
        if (validator == null) {
            return;
        }
        ExecutableValidator executableValidator = validator.forExecutables();
        //noinspection unchecked
        Set<ConstraintViolation<Object>> errors = executableValidator.validateParameters(resource, realMethod, args);
        // The violations are stored on the context before any throw, so exception handlers, or a
        // method marked NotThrowValidationError, can read them under "exception".
        if (errors.size() > 0) {
            ArgumentBindException exception = new ArgumentBindException(errors);
            ctx.attribute("exception", exception);
            if (throwErrors) {
                throw exception;
            }
        }
    }

    /**
     * Keyed by the resource-class method and filled on first request. Two simultaneous first
     * requests may both build equal lists, and the last put is kept.
     */
    protected Map<Method, List<ArgResolver>> methodCache = new ConcurrentHashMap<>();

    protected List<ArgResolver> getResolversFromCache(Method method, Method realMethod) {
        if (methodCache.containsKey(method)) {
            return methodCache.get(method);
        }
        Parameter[] params = realMethod.getParameters();
        List<ArgResolver> resolvers = new ArrayList<>();
        for (Parameter param : params) {
            ArgResolver resolver = argResolverFactoryRegistry.makeResolver(param);
            resolvers.add(resolver);
        }
        methodCache.put(method, resolvers);
        return resolvers;
    }

    @SuppressWarnings({"unchecked"})
    protected Handler makeHandler(Object resource, Method method, Method realMethod) throws NoSuchMethodException {
        // Picked once here from the declared return type, not from the runtime class of each
        // result.
        ResultHandler resultHandler = resultHandlerRegistry.get(method.getReturnType());
        // Validation failures throw unless the method carries NotThrowValidationError, in which
        // case the method still runs.
        boolean throwValidationErrors = realMethod.getAnnotation(NotThrowValidationError.class) == null;
        return new RockHandler(realMethod) {
            @Override
            public void handle(@NotNull Context ctx) throws Exception {
                Object[] args = getResolversFromCache(method, realMethod).stream().map(it -> it.resolve(ctx)).toArray();
                validateParams(ctx, resource, realMethod, args, throwValidationErrors);
                Object result;
                try {
                    result = method.invoke(resource, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the method's own exception reaches
                    // Javalin's exception handlers. Errors and null causes are rethrown still
                    // wrapped.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
                resultHandler.handle(ctx, result);
            }
        };
    }

}
