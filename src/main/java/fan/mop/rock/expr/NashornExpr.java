/*
 * Evaluates JavaScript expressions with one Nashorn engine held statically and shared by every
 * instance. Each call compiles the text again, copies the Env into bindings created for that call,
 * and wraps the result in an ExprResult. A ScriptException becomes an error result rather than
 * being thrown, and the typed variant then rethrows it through ExprResult.getValue.
 */
package fan.mop.rock.expr;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class NashornExpr implements Expr {

    private static final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
    private static final Compilable compilable = (Compilable) engine;

    @Override
    public ExprResult eval(String expr, Env env) {
        try {
            CompiledScript script = compilable.compile(expr);
            Bindings bindings = engine.createBindings();
            bindings.putAll(env);
            return ExprResult.ok(script.eval(bindings));
        } catch (ScriptException e) {
            return ExprResult.error(e);
        }
    }

    @Override
    public <T> T eval(String expr, Env env, Class<T> type) {
        ExprResult result = eval(expr, env);
        return result.getValue(type);
    }
}
