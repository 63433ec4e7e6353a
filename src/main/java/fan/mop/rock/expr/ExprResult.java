/*
 * Holds either an evaluation value or the exception that prevented it. Reading the value rethrows
 * a stored error as an ExprException.
 */
package fan.mop.rock.expr;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ExprResult {

    private Object value;
    private Exception error;

    public static ExprResult ok(Object result) {
        ExprResult r = new ExprResult();
        r.value = result;
        return r;
    }

    public static ExprResult error(Exception error) {
        ExprResult r = new ExprResult();
        r.error = error;
        return r;
    }

    public Object getValue() {
        if (error != null) {
            throw new ExprException(error);
        }
        return value;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Converts the value with Jackson's convertValue, using a new ObjectMapper on each call. Both
     * a stored error and a failed conversion come out as an ExprException.
     */
    public <T> T getValue(Class<T> type) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.convertValue(getValue(), type);
        } catch (Exception ex) {
            throw new ExprException(ex);
        }
    }
}
