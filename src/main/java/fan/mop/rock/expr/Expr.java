/*
 * Evaluates expression strings against an Env, returning either a raw result or one converted to a
 * requested type.
 */
package fan.mop.rock.expr;

public interface Expr {
    ExprResult eval(String expr, Env env);

    <T> T eval(String expr, Env env, Class<T> type);
}
