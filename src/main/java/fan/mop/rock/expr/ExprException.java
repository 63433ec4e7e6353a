/*
 * Unchecked wrapper, so expression failures propagate without checked throws clauses.
 */
package fan.mop.rock.expr;

public class ExprException extends RuntimeException {
    public ExprException(Exception e) {
        super(e);
    }
}
