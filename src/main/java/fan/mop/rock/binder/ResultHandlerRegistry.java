/*
 * Maps a handler method's return type to the ResultHandler that writes its value. Lookup tries an
 * exact type match, then predicate handlers newest first, then a JSON fallback. ViewModel and void
 * results have built-in exact-type handlers.
 */
package fan.mop.rock.binder;

import fan.mop.rock.binder.types.ViewModel;

import io.javalin.http.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Predicate;

public class ResultHandlerRegistry {

    private final Map<Class<?>, ResultHandler> typeHandlers = new HashMap<>();
    private final Map<Predicate<Class<?>>, ResultHandler> predicateHandlers = new LinkedHashMap<>();
    private ResultHandler fallbackHandler;

    public ResultHandlerRegistry() {
        setDefaultHandlers();
        setFallbackHandler();
        setVoidHandler();
    }

    /**
     * Example: a method returning ViewModel matches the exact-type entry. A String result matches
     * no built-in entry and, unless a predicate accepts String, goes out as JSON.
     */
    public <T> ResultHandler get(Class<T> type) {
        ResultHandler handler = typeHandlers.get(type);
        if (handler != null) {
            return handler;
        }
        // Copies the keys so they can be walked in reverse insertion order, letting a later
        // predicate override an earlier one.
        Iterator<Predicate<Class<?>>> iter = new LinkedList<>(predicateHandlers.keySet()).descendingIterator();
        while (iter.hasNext()) {
            Predicate<Class<?>> predicate = iter.next();
            if (!predicate.test(type)) {
                continue;
            }
            handler = predicateHandlers.get(predicate);
            // A predicate mapped to null is passed over, and the search goes on.
            if (handler != null) {
                return handler;
            }
        }
        return fallbackHandler;
    }

    public <T> ResultHandlerRegistry set(Class<T> type, ResultHandler<T> handler) {
        typeHandlers.put(type, handler);
        return this;
    }

    protected void setDefaultHandlers() {
        set(ViewModel.class, (ctx, vm) -> {
            // A redirect sends the view string as the location; otherwise the view is rendered
            // with the model.
            if (vm.isRedirect()) {
                ctx.redirect(vm.getView());
            } else {
                ctx.render(vm.getView(), vm.getModel());
            }
        });
    }

    public void setVoidHandler() {
        // Void methods produce no response body, because invoke returns null for them.
        typeHandlers.put(void.class, (ctx, val) -> {});
    }

    public void setPredicateHandler(Predicate<Class<?>> predicate, ResultHandler handler) {
        predicateHandlers.put(predicate, handler);
    }

    protected void setFallbackHandler() {
        // Every unmatched result, including null, is serialized with ctx.json.
        fallbackHandler = Context::json;
    }

}
