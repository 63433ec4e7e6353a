/*
 * Starts one Javalin app through Rock in @BeforeAll and sends real HTTP requests to it with the
 * JDK client on the port it picked. Entry's constructor runs inside Rock.start and is the only
 * place that fills the static app and binder fields the tests read, so every test depends on that
 * start having run first. Before adding the two controllers, Entry registers a custom argument
 * factory and result handlers for User and Tag. TestModule wraps ApiController in a counting
 * interceptor, so its routes are served by a Guice-built subclass.
 */
package fan.mop.rock.binder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.matcher.Matchers;

import fan.mop.rock.Rock;
import fan.mop.rock.binder.annotations.Action;
import fan.mop.rock.binder.annotations.FromAttr;
import fan.mop.rock.binder.annotations.FromCookie;
import fan.mop.rock.binder.annotations.FromFile;
import fan.mop.rock.binder.annotations.FromForm;
import fan.mop.rock.binder.annotations.FromJson;
import fan.mop.rock.binder.annotations.FromPath;
import fan.mop.rock.binder.annotations.FromQuery;
import fan.mop.rock.binder.annotations.FromSession;
import fan.mop.rock.binder.annotations.NotThrowValidationError;
import fan.mop.rock.binder.exception.ArgumentBindException;
import fan.mop.rock.binder.types.ViewModel;
import fan.mop.rock.modules.JavalinBinderModule;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.UploadedFile;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.Min;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavalinBinderTest {

    /**
     * Shared by all tests and never reset, so a test compares against a value it read just before
     * its request.
     */
    static final AtomicInteger intercepted = new AtomicInteger();
    static final HttpClient client = HttpClient.newHttpClient();
    static Javalin app;
    static JavalinBinder binder;

    public static class Fruit {
        public String name;
        public int weight;
    }

    /**
     * Neither the Javalin context nor the binder's built-in rules supply this type; Entry
     * registers a factory that builds it from the X-User header and a handler that writes it as
     * "user <name>".
     */
    public static class User {
        public final String name;

        User(String name) {
            this.name = name;
        }
    }

    /**
     * Matches both predicate handlers registered in Entry; the test expects the one registered
     * later to win.
     */
    public static class Tag {
    }

    /**
     * The test expects the class prefix joined to each method's path with a single slash, so
     * "/echo" and "save" become /api/echo and /api/save.
     */
    @Action("/api/")
    public static class ApiController {

        @Action("/echo")
        public String echo(String name) {
            return "echo " + name;
        }

        /**
         * Only the listed methods are routed, so a GET to /api/save gets 404.
         */
        @Action(value = "save", type = {HandlerType.POST, HandlerType.PUT})
        public String save() {
            return "saved";
        }

        public String helper() {
            return "not a route";
        }

        /**
         * Called with /api/all/7?n=5&name=zed and a multipart body that has only title and doc:
         * size falls back to "10" and page to "1", user and role come from the before-handler, and
         * caller comes from the X-User header.
         */
        @Action(value = "/all/{id}", type = HandlerType.POST)
        public List<Object> all(@FromPath("id") long id, @FromQuery("n") int n,
                                @FromQuery(value = "size", defaultValue = "10") int size, String name,
                                @FromForm("title") String title, @FromForm(value = "page", defaultValue = "1") int page,
                                @FromFile("doc") UploadedFile doc, @FromCookie("token") String token,
                                @FromSession("user") String user, @FromAttr("role") String role,
                                Context ctx, ViewModel vm, User caller) throws IOException {
            // The list is written as a JSON array in this order; vm.put returns the ViewModel, so
            // its model serialises as {"k":1}.
            return List.of(id, n, size, name, title, page, doc.getFilename(), new String(doc.getContent().readAllBytes()),
                    token, user, role, ctx.path(), vm.put("k", 1).getModel(), caller.name);
        }

        @Action("/age")
        public int age(@FromQuery("age") @Min(18) int age) {
            return age;
        }

        /**
         * With this annotation, the test expects the action still to run with the failed check
         * stored under the context attribute "exception".
         */
        @Action("/lenient")
        @NotThrowValidationError
        public Object lenient(@FromQuery("age") @Min(18) int age, Context ctx) {
            ArgumentBindException e = ctx.attribute("exception");
            return e.getGroupedErrors();
        }
    }

    public static class ResultController {

        @Action(value = "/fruit", type = HandlerType.POST)
        public Fruit fruit(@FromJson Fruit fruit) {
            // The increment shows the body was both parsed from JSON and written back as JSON:
            // weight 2 returns as 3.
            fruit.weight++;
            return fruit;
        }

        @Action("/none")
        public void none() {
        }

        @Action("/go")
        public ViewModel go() {
            // With true as the second argument, the test expects a 302 to the given path.
            return ViewModel.view("/elsewhere", true);
        }

        @Action("/user")
        public User user() {
            return new User("ann");
        }

        @Action("/tag")
        public Tag tag() {
            return new Tag();
        }

        @Action("/sold")
        public String sold() {
            // The test expects this exception to reach Javalin's IllegalStateException handler as
            // is, giving 409 and its message.
            throw new IllegalStateException("sold out");
        }

        /**
         * Unrouted, reached only by reflection in factoriesRefuseWrongParameterTypes: an int
         * cannot take a cookie, and a String cannot take an uploaded file.
         */
        public void badCookie(@FromCookie("n") int n) {
        }

        public void badFile(@FromFile("f") String f) {
        }
    }

    static class Entry {
        @Inject
        Entry(JavalinBinder javalinBinder, Javalin javalin, ApiController api, ResultController results) {
            binder = javalinBinder;
            app = javalin;
            // The factory gets the parameter and returns a resolver of the context; it and the
            // handlers below are set before addResource.
            binder.getArgResolverFactoryRegistry().set(User.class, p -> ctx -> new User(ctx.header("X-User")));
            binder.getResultHandlerRegistry().set(User.class, (ctx, u) -> ctx.result("user " + u.name));
            binder.getResultHandlerRegistry().setPredicateHandler(Tag.class::isAssignableFrom, (ctx, t) -> ctx.result("first"));
            binder.getResultHandlerRegistry().setPredicateHandler(t -> t == Tag.class, (ctx, t) -> ctx.result("last"));
            binder.addResource(api);
            binder.addResource(results);
            // Port 0 lets the system choose a free port, which request() reads back through
            // app.port().
            app.start("127.0.0.1", 0);
        }
    }

    static class TestModule extends AbstractModule {
        final boolean withValidator;

        TestModule(boolean withValidator) {
            this.withValidator = withValidator;
        }

        @Override
        protected void configure() {
            Javalin javalin = Javalin.create();
            // Turns binding and validation failures into 400 with the grouped errors as JSON;
            // validatesParameters relies on this.
            javalin.exception(ArgumentBindException.class, (e, ctx) -> ctx.status(400).json(e.getGroupedErrors()));
            javalin.exception(IllegalStateException.class, (e, ctx) -> ctx.status(409).result(e.getMessage()));
            // Supplies the session and request attributes that all reads through
            // @FromSession("user") and @FromAttr("role").
            javalin.before("/api/all/*", ctx -> {
                ctx.sessionAttribute("user", "bob");
                ctx.attribute("role", "admin");
            });
            bind(Javalin.class).toInstance(javalin);
            // false is used only by routesWorkWithoutValidator, where no Validator is bound and
            // @Min is not enforced.
            if (withValidator) {
                bind(Validator.class).toInstance(Validation.buildDefaultValidatorFactory().getValidator());
            }
            MethodInterceptor counter = invocation -> {
                intercepted.incrementAndGet();
                return invocation.proceed();
            };
            // Only ApiController is matched, and all its methods are intercepted.
            bindInterceptor(Matchers.only(ApiController.class), Matchers.any(), counter);
        }
    }

    @BeforeAll
    static void start() {
        Rock.create().use(new JavalinBinderModule()).use(new TestModule(true)).start(Entry.class);
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + path));
    }

    @Test
    void routesJoinPrefixAndTypesUnderInterception() throws Exception {
        // Exactly one interception per call: the counter must rise from this snapshot by one.
        int before = intercepted.get();
        HttpResponse<String> echo = send(request("/api/echo?name=ann"));
        assertEquals("echo ann", echo.body());
        assertEquals(before + 1, intercepted.get());
        assertEquals(404, send(request("/echo")).statusCode());

        assertEquals("saved", send(request("/api/save").POST(HttpRequest.BodyPublishers.noBody())).body());
        assertEquals("saved", send(request("/api/save").PUT(HttpRequest.BodyPublishers.noBody())).body());
        assertEquals(404, send(request("/api/save")).statusCode());
        assertEquals(404, send(request("/api/helper")).statusCode());
    }

    @Test
    void bindsEveryKindOfParameter() throws Exception {
        // Multipart parts are separated by "--" plus the boundary named in Content-Type and CRLF
        // line ends; the body closes with "--rock--".
        String b = "--rock\r\n";
        String body = b + "Content-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
                + b + "Content-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile text\r\n--rock--\r\n";
        HttpResponse<String> response = send(request("/api/all/7?n=5&name=zed")
                .header("Content-Type", "multipart/form-data; boundary=rock")
                .header("Cookie", "token=abc")
                .header("X-User", "carl")
                .POST(HttpRequest.BodyPublishers.ofString(body)));

        assertEquals("[7,5,10,\"zed\",\"Hello\",1,\"a.txt\",\"file text\",\"abc\",\"bob\",\"admin\","
                + "\"/api/all/7\",{\"k\":1},\"carl\"]", response.body());
    }

    @Test
    void factoriesRefuseWrongParameterTypes() throws Exception {
        ArgResolverFactoryRegistry registry = binder.getArgResolverFactoryRegistry();
        assertThrows(IllegalArgumentException.class, () -> registry.makeResolver(
                ResultController.class.getMethod("badCookie", int.class).getParameters()[0]));
        assertThrows(IllegalArgumentException.class, () -> registry.makeResolver(
                ResultController.class.getMethod("badFile", String.class).getParameters()[0]));
    }

    @Test
    void writesResultsByType() throws Exception {
        HttpResponse<String> fruit = send(request("/fruit")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"fig\",\"weight\":2}")));
        assertEquals("{\"name\":\"fig\",\"weight\":3}", fruit.body());

        HttpResponse<String> none = send(request("/none"));
        assertEquals(200, none.statusCode());
        assertEquals("", none.body());

        HttpResponse<String> go = send(request("/go"));
        assertEquals(302, go.statusCode());
        assertEquals("/elsewhere", go.headers().firstValue("Location").orElse(""));

        assertEquals("user ann", send(request("/user")).body());
        assertEquals("last", send(request("/tag")).body());
    }

    @Test
    void passesAnActionsOwnExceptionToItsHandler() throws Exception {
        HttpResponse<String> sold = send(request("/sold"));
        assertEquals(409, sold.statusCode());
        assertEquals("sold out", sold.body());
    }

    @Test
    void validatesParameters() throws Exception {
        HttpResponse<String> low = send(request("/api/age?age=3"));
        assertEquals(400, low.statusCode());
        // Keys are the method name and parameter name joined by a dot, so here "age.age" and below
        // "lenient.age".
        assertEquals("{\"age.age\":[\"must be greater than or equal to 18\"]}", low.body());
        assertEquals("20", send(request("/api/age?age=20")).body());

        HttpResponse<String> lenient = send(request("/api/lenient?age=3"));
        assertEquals(200, lenient.statusCode());
        assertEquals("{\"lenient.age\":[\"must be greater than or equal to 18\"]}", lenient.body());
    }

    @Test
    void routesWorkWithoutValidator() throws Exception {
        // A second start replaces the static app through Entry; the finally stops that app and
        // restores the first one so @AfterAll stops the right server.
        Javalin validating = app;
        try {
            Rock.create().use(new JavalinBinderModule()).use(new TestModule(false)).start(Entry.class);
            // Without a Validator, age 3 passes @Min(18) and is echoed back.
            assertEquals("3", send(request("/api/age?age=3")).body());
        } finally {
            app.stop();
            app = validating;
        }
    }
}
