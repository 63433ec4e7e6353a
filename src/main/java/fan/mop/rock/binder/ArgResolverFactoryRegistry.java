/*
 * Chooses how each handler parameter is filled from a request. Factories are registered either by
 * binding annotation type or by exact parameter type, and a fallback covers every other parameter.
 * A factory is asked once per parameter and returns a resolver lambda that JavalinBinder runs on
 * each request. Checks that depend only on the parameter are done in the factory, so bad
 * declarations fail when routes are registered. String sources are converted to the declared type
 * with Javalin's Validator, while attribute and session values are passed through as stored.
 */
package fan.mop.rock.binder;

import fan.mop.rock.binder.annotations.FromAttr;
import fan.mop.rock.binder.annotations.FromCookie;
import fan.mop.rock.binder.annotations.FromFile;
import fan.mop.rock.binder.annotations.FromForm;
import fan.mop.rock.binder.annotations.FromJson;
import fan.mop.rock.binder.annotations.FromPath;
import fan.mop.rock.binder.annotations.FromQuery;
import fan.mop.rock.binder.annotations.FromSession;
import fan.mop.rock.binder.types.ViewModel;

import io.javalin.core.validation.Validator;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

public class ArgResolverFactoryRegistry {

    /**
     * Keys are binding annotation classes or plain parameter classes such as Context. Both kinds
     * share one map and are told apart only by the lookup order in makeResolver.
     */
    private final Map<Class<?>, ArgResolverFactory> factories = new HashMap<>();
    private ArgResolverFactory fallbackArgResolverFactory;

    public ArgResolverFactoryRegistry() {
        setDefaultFactory();
        setFallback(this::fallbackResolverFactory);
    }

    /**
     * Protected so a subclass can replace or extend the built-in bindings. set can also override
     * single entries later.
     */
    protected void setDefaultFactory() {
        set(FromQuery.class, this::fromQueryResolverFactory);
        set(FromJson.class, this::fromBodyResolverFactory);
        set(FromPath.class, this::fromPathResolverFactory);
        set(FromSession.class, this::fromSessionResolverFactory);
        set(FromCookie.class, this::fromCookieResolverFactory);
        set(FromAttr.class, this::fromAttrResolverFactory);
        set(FromForm.class, this::fromFormResolverFactory);
        set(FromFile.class, this::multipartFormResolverFactory);

        set(Context.class, this::contextResolverFactory);
        set(ViewModel.class, this::viewModelResolverFactory);
    }

    public void set(Class<?> type, ArgResolverFactory factory) {
        factories.put(type, factory);
    }

    public ArgResolver makeResolver(Parameter param) {
        ArgResolver resolver = null;
        Annotation[] annotations = param.getDeclaredAnnotations();
        for (Annotation annotation : annotations) {
            if (factories.containsKey(annotation.annotationType())) {
                resolver = factories.get(annotation.annotationType()).make(param);
                break;
            }
        }
        if (resolver == null && factories.containsKey(param.getType())) {
            resolver = factories.get(param.getType()).make(param);
        }
        if (resolver == null) {
            resolver = fallbackArgResolverFactory.make(param);
        }
        return resolver;
    }

    public void setFallback(ArgResolverFactory factory) {
        fallbackArgResolverFactory = factory;
    }

    public ArgResolver fallbackResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        // Uses the reflected parameter name as the query key. That name is the real one only if
        // the code is compiled with -parameters, otherwise it is like arg0. allowNullable lets a
        // missing value come back as null.
        return (ctx) -> ctx.queryParamAsClass(parameter.getName(), type).allowNullable().get();
    }

    public ArgResolver contextResolverFactory(Parameter parameter) {
        return (ctx) -> ctx;
    }

    public ArgResolver fromQueryResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        FromQuery annotation = parameter.getAnnotation(FromQuery.class);
        // An empty annotation default means no default. With defaultValue "1" and no query value,
        // the resolver converts "1" instead.
        String defaultValue = annotation.defaultValue().equals("") ? null : annotation.defaultValue();

        return (ctx) -> {
            String val = ctx.queryParam(annotation.value());
            if (val == null && defaultValue != null) {
                val = defaultValue;
            }
            // The annotation value also serves as the field name in Javalin's validation errors.
            return Validator.create(type, val, annotation.value()).allowNullable().get();
        };
    }

    public ArgResolver fromBodyResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        // Parses the whole request body as JSON into the parameter type.
        return (ctx) -> ctx.bodyAsClass(type);
    }

    public ArgResolver fromPathResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        FromPath fromPath = parameter.getAnnotation(FromPath.class);
        return (ctx) -> ctx.pathParamAsClass(fromPath.value(), type).allowNullable().get();
    }

    public ArgResolver fromAttrResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        FromAttr fromAttr = parameter.getAnnotation(FromAttr.class);
        // staticCast makes no runtime check, so a mismatched attribute shows up only when
        // Method.invoke rejects the argument.
        return (ctx) -> staticCast(ctx.attribute(fromAttr.value()), type);
    }

    public ArgResolver fromCookieResolverFactory(Parameter parameter) {
        // Accepts String or any supertype of it, such as Object or CharSequence, because the
        // cookie value is always a String.
        if (!parameter.getType().isAssignableFrom(String.class)) {
            throw new IllegalArgumentException("String type required: "+parameter.getName());
        }
        FromCookie fromCookie = parameter.getAnnotation(FromCookie.class);
        return (ctx) -> ctx.cookie(fromCookie.value());
    }

    public ArgResolver fromSessionResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        FromSession fromSession = parameter.getAnnotation(FromSession.class);
        return (ctx) -> staticCast(ctx.sessionAttribute(fromSession.value()), type);
    }

    public ArgResolver fromFormResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        FromForm fromForm = parameter.getAnnotation(FromForm.class);
        // Same empty-means-no-default rule as the query factory, but it reads form parameters.
        String defaultValue = fromForm.defaultValue().equals("") ? null : fromForm.defaultValue();

        return (ctx) -> {
            String val = ctx.formParam(fromForm.value());
            if (val == null && defaultValue != null) {
                val = defaultValue;
            }
            return Validator.create(type, val, fromForm.value()).allowNullable().get();
        };

    }

    public ArgResolver multipartFormResolverFactory(Parameter parameter) {
        Class<?> type = parameter.getType();
        // The parameter type must be able to hold an UploadedFile. A missing file part yields
        // whatever ctx.uploadedFile returns.
        if (!type.isAssignableFrom(UploadedFile.class)) {
            throw new IllegalArgumentException("invalid type: "+parameter.getName());
        }
        FromFile fromFile = parameter.getAnnotation(FromFile.class);
        return (ctx) -> ctx.uploadedFile(fromFile.value());
    }

    public ArgResolver viewModelResolverFactory(Parameter parameter) {
        // Each request gets a fresh ViewModel, which the handler fills in and can also return.
        return (ctx) -> new ViewModel();
    }

    private <T> T staticCast(Object val, Class<T> type) {
        return (T) val;
    }

}
