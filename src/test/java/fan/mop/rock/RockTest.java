/*
 * Checks that Rock combines every module passed to use into one injector and then builds the entry
 * class from it: a constant bound in one module reaches another module's @Inject method and the
 * entry's constructor. It also checks that a second start on the same Rock is refused.
 */
package fan.mop.rock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import org.junit.jupiter.api.Test;

class RockTest {

    static class NameModule extends AbstractModule {
        String injected;

        @Override
        protected void configure() {
            bindConstant().annotatedWith(Names.named("name")).to("rock");
        }

        /**
         * Only CountModule binds "count", so this call succeeding shows that the modules
         * themselves are injected after all of them are combined.
         */
        @Inject
        void init(@Named("count") int count) {
            injected = "count " + count;
        }
    }

    static class CountModule extends AbstractModule {
        @Override
        protected void configure() {
            bindConstant().annotatedWith(Names.named("count")).to(2);
        }
    }

    static class Entry {
        /**
         * Static because Rock constructs Entry itself and the test never gets the instance.
         */
        static String seen;

        @Inject
        Entry(@Named("name") String name, @Named("count") int count) {
            seen = name + " " + count;
        }
    }

    @Test
    void startInjectsModulesAndEntryAndRefusesReentry() {
        NameModule nameModule = new NameModule();
        Rock rock = Rock.create().use(nameModule).use(new CountModule());
        rock.start(Entry.class);

        assertEquals("rock 2", Entry.seen);
        assertEquals("count 2", nameModule.injected);
        // The expected message is the whole contract for re-entry.
        RuntimeException e = assertThrows(RuntimeException.class, rock::start);
        assertEquals("re-enter not allowed", e.getMessage());
    }
}
