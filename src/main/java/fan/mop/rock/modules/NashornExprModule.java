/*
 * Binds Expr to NashornExpr as a singleton, so every injection of Expr shares one evaluator.
 */
package fan.mop.rock.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import fan.mop.rock.expr.Expr;
import fan.mop.rock.expr.NashornExpr;

public class NashornExprModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Expr.class).to(NashornExpr.class).in(Singleton.class);
    }
}
