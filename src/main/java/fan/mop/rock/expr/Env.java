/*
 * String-keyed variable map built from alternating key and value arguments.
 */
package fan.mop.rock.expr;

import java.util.HashMap;

public class Env extends HashMap<String, Object> {
    public static Env of(Object ...args) {
        // An odd count fails before any entry is added, so of("a", 1, "b") throws.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("invalid argument count");
        }
        Env env = new Env();
        for (int i=0; i < args.length - 1; i += 2) {
            // Any key that is not a String stops construction with an exception.
            if (!(args[i] instanceof String)) {
                throw new IllegalArgumentException("invalid key type: " + args[i].getClass());
            }
            env.put((String) args[i], args[i+1]);
        }
        return env;
    }
}
