/*
 * Starts the same four modules as ExampleApp's main, adding a CardController of its own, and keeps
 * the started app, two Expr injections and the FruitService in static fields set by Entry. The
 * tests then check Beetl rendering over HTTP, Nashorn evaluation through Expr and Env, and
 * BeetlSQL access through FruitService against the H2 table that ExampleModule creates.
 */
package fan.mop.rock.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Inject;

import fan.mop.rock.Rock;
import fan.mop.rock.binder.JavalinBinder;
import fan.mop.rock.binder.annotations.Action;
import fan.mop.rock.binder.types.ViewModel;
import fan.mop.rock.example.ExampleApp.ExampleModule;
import fan.mop.rock.example.ExampleApp.Fruit;
import fan.mop.rock.example.ExampleApp.FruitService;
import fan.mop.rock.expr.Env;
import fan.mop.rock.expr.Expr;
import fan.mop.rock.expr.ExprException;
import fan.mop.rock.expr.ExprResult;
import fan.mop.rock.expr.NashornExpr;

import io.javalin.Javalin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModulesTest {

    static Javalin app;
    static Expr expr;
    static Expr secondExpr;
    static FruitService fruits;

    public static class CardController {
        @Action("/card")
        public ViewModel card(String name) {
            return ViewModel.view("card.html").put("name", name).put("weight", 3);
        }
    }

    static class Entry {
        @Inject
        Entry(JavalinBinder binder, Javalin javalin, CardController cards, Expr expr, Expr secondExpr,
              FruitService fruits) {
            binder.addResource(cards);
            app = javalin.start("127.0.0.1", 0);
            ModulesTest.expr = expr;
            ModulesTest.secondExpr = secondExpr;
            ModulesTest.fruits = fruits;
        }
    }

    @BeforeAll
    static void start() {
        Rock.create().use(new JavalinBinderModule()).use(new BeetlModule()).use(new NashornExprModule())
                .use(new ExampleModule()).start(Entry.class);
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    @Test
    void beetlRendersViewModelTemplate() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + "/card?name=fig")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The expected text includes the template's trailing newline.
        assertEquals("<p>fig weighs 3</p>\n", response.body());
    }

    @Test
    void nashornEvaluatesWithEnvAndReportsErrors() {
        assertInstanceOf(NashornExpr.class, expr);
        assertSame(expr, secondExpr);
        Env env = Env.of("a", 3, "b", 4);
        // The engine may return a Number other than Integer, so it is compared through intValue.
        assertEquals(7, ((Number) expr.eval("a + b", env).getValue()).intValue());
        assertEquals(12, expr.eval("a * b", env, Integer.class));
        // The parentheses make the braces an object literal rather than a block; the typed
        // overload converts it to a Map.
        assertEquals(Map.of("label", "a3"), expr.eval("({label: 'a' + a})", env, Map.class));

        // A syntax error does not throw here: the result carries the error and throws
        // ExprException only when getValue is called, while the typed overload throws at once.
        ExprResult broken = expr.eval("a +", env);
        assertNotNull(broken.getError());
        assertThrows(ExprException.class, broken::getValue);
        assertThrows(ExprException.class, () -> expr.eval("a +", env, Integer.class));
    }

    @Test
    void envRefusesOddArgumentsAndNonStringKeys() {
        // Arguments must pair up as key and value: three is odd, and a non-String key is refused.
        assertThrows(IllegalArgumentException.class, () -> Env.of("a", 1, "b"));
        assertThrows(IllegalArgumentException.class, () -> Env.of(1, "a"));
    }

    @Test
    void serviceMapsAndQueriesThroughItsMapper() {
        for (String name : List.of("fig", "pear")) {
            // Weight is left null, which the nullable column accepts.
            Fruit fruit = new Fruit();
            fruit.setName(name);
            fruits.mapper().insert(fruit);
        }
        List<Fruit> all = fruits.mapper().all();
        // A count of 2 holds only if the table had no rows before this test.
        assertEquals(2, all.size());
        // Assumes all returns rows in insertion order, so index 1 is the second insert.
        assertEquals("pear", fruits.mapper().unique(all.get(1).getId()).getName());

        // The getter reference names the column to compare, so only the row named "fig" matches.
        List<Fruit> figs = fruits.lambdaQuery().andEq(Fruit::getName, "fig").select();
        assertEquals(1, figs.size());
        assertEquals("fig", figs.get(0).getName());
    }
}
