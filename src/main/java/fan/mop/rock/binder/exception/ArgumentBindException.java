/*
 * Unchecked exception that wraps a set of bean-validation violations and, while it is being built,
 * groups their messages by the string form of each property path. It exposes both the raw set and
 * the grouped map, and returns the map itself rather than a copy.
 */
package fan.mop.rock.binder.exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

public class ArgumentBindException extends RuntimeException {

    private final Map<String, List<String>> groupedErrors = new HashMap<>();
    private Set<ConstraintViolation<Object>> errors;
    public ArgumentBindException(Set<ConstraintViolation<Object>> errors) {
        this.errors = errors;

        errors.forEach(err -> {
            String path = err.getPropertyPath().toString();
            // A path gets its list the first time it appears, so two violations on "name" become
            // one entry that holds two messages.
            if (!groupedErrors.containsKey(path)) {
                groupedErrors.put(path, new ArrayList<>());
            }
            groupedErrors.get(path).add(err.getMessage());
        });
    }

    public Map<String, List<String>> getGroupedErrors(){
        return groupedErrors;
    }

    public Set<ConstraintViolation<Object>> getErrors() {
        return errors;
    }
}
