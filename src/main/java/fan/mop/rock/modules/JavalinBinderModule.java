/*
 * Guice module that provides one JavalinBinder per injector, built around the injected Javalin
 * app, and then tries to give that binder a Validator.
 */
package fan.mop.rock.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import fan.mop.rock.binder.JavalinBinder;

import io.javalin.Javalin;

import java.util.logging.Logger;

import javax.validation.Validator;

public class JavalinBinderModule extends AbstractModule {

    @Provides @Singleton
    protected JavalinBinder provideActionBinder(Javalin app) {
        return new JavalinBinder(app);
    }

    /**
     * The Validator is looked up on the injector and any failure is caught, which makes validation
     * optional. Without a binding, the binder gets no validator and only an info message is
     * logged.
     */
    @Inject
    protected void injectValidator(JavalinBinder binder, Injector injector, Logger logger) {
        try {
            Validator validator = injector.getInstance(Validator.class);
            binder.setValidator(validator);
        } catch (Exception e) {
            logger.info("No validator found for javalin action binder.");
        }
    }
}
