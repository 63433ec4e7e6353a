/*
 * Acts as a Guice root module that gathers plugin modules, installs them into one injector, then
 * injects each plugin instance's own fields. Call start once, after all use calls.
 */
package fan.mop.rock;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.LinkedHashMap;
import java.util.Map;

public class Rock extends AbstractModule {
    protected Injector injector;


    /**
     * Keyed by module class, so a second plugin of the same class replaces the first but keeps its
     * install position.
     */
    protected final Map<Class<? extends AbstractModule>, AbstractModule> modules =
            new LinkedHashMap<>();

    public static Rock create() {
        return new Rock();
    }

    public Rock use(AbstractModule plugin) {
        modules.put(plugin.getClass(), plugin);
        return this;
    }

    @Override
    protected void configure() {
        modules.forEach((k, v) -> install(v));
    }

    public void start(Class<?> entry) {
        start();
        if (!modules.containsKey(entry)) {
            // Registered plugins already exist, so only other entry classes are built by the
            // injector.
            injector.getInstance(entry);
        }
    }

    public void start() {
        if(injector != null) {
            throw new RuntimeException("re-enter not allowed");
        }
        injector = Guice.createInjector(this);
        modules.forEach((k, v) -> injector.injectMembers(v));
    }


}
