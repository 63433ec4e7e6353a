/*
 * A runnable program that combines four modules under Rock and then starts Javalin from Entry.
 * ExampleModule binds the Javalin app, which answers binding errors with 400, a Validator, and a
 * BeetlSQL SQLManager over in-memory H2, creating the fruit table at configure time. Guice builds
 * FruitController with a FruitService for database access and an Expr for evaluating expressions.
 * Entry adds the controller's routes under /fruits.
 */
package fan.mop.rock.example;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import fan.mop.rock.Rock;
import fan.mop.rock.beetl.ServiceImpl;
import fan.mop.rock.binder.JavalinBinder;
import fan.mop.rock.binder.annotations.Action;
import fan.mop.rock.binder.annotations.FromJson;
import fan.mop.rock.binder.annotations.FromPath;
import fan.mop.rock.binder.exception.ArgumentBindException;
import fan.mop.rock.binder.types.ViewModel;
import fan.mop.rock.expr.Env;
import fan.mop.rock.expr.Expr;
import fan.mop.rock.modules.BeetlModule;
import fan.mop.rock.modules.JavalinBinderModule;
import fan.mop.rock.modules.NashornExprModule;

import io.javalin.Javalin;
import io.javalin.http.HandlerType;

import java.util.List;

import javax.validation.Valid;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.Min;

import org.beetl.sql.annotation.entity.AutoID;
import org.beetl.sql.annotation.entity.Table;
import org.beetl.sql.core.ConnectionSourceHelper;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.SQLManagerBuilder;
import org.beetl.sql.core.SQLReady;
import org.beetl.sql.core.db.H2Style;
import org.beetl.sql.mapper.BaseMapper;
import org.h2.jdbcx.JdbcDataSource;

/**
 * A caller's program built on Rock: fruits kept in H2, added and listed as JSON, one shown
 * through a Beetl template, and an expression evaluated on values from the query.
 */
public class ExampleApp {

    @Table(name = "fruit")
    public static class Fruit {
        @AutoID
        private Integer id;
        private String name;
        @Min(1)
        private Integer weight;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getWeight() {
            return weight;
        }

        public void setWeight(Integer weight) {
            this.weight = weight;
        }
    }

    /**
     * BaseMapper provides the insert, all and unique calls used here.
     */
    public interface FruitMapper extends BaseMapper<Fruit> {
    }

    public static class FruitService extends ServiceImpl<FruitMapper, Fruit> {
    }

    @Action("/fruits")
    public static class FruitController {
        @Inject
        FruitService fruits;
        @Inject
        Expr expr;

        @Action(value = "/", type = HandlerType.POST)
        public Fruit add(@FromJson @Valid Fruit fruit) {
            fruits.mapper().insert(fruit);
            return fruit;
        }

        @Action("/")
        public List<Fruit> list() {
            return fruits.mapper().all();
        }

        @Action("/{id}/card")
        public ViewModel show(@FromPath("id") int id) {
            Fruit fruit = fruits.mapper().unique(id);
            // card.html is rendered by Beetl from these two model entries; ModulesTest expects
            // output like "<p>fig weighs 3</p>".
            return ViewModel.view("card.html").put("name", fruit.getName()).put("weight", fruit.getWeight());
        }

        @Action("/price")
        public Object price(double weight, double rate) {
            return expr.eval("weight * rate", Env.of("weight", weight, "rate", rate)).getValue();
        }
    }

    public static class ExampleModule extends AbstractModule {
        @Override
        protected void configure() {
            Javalin app = Javalin.create();
            app.exception(ArgumentBindException.class, (e, ctx) -> ctx.status(400).json(e.getGroupedErrors()));
            bind(Javalin.class).toInstance(app);
            bind(Validator.class).toInstance(Validation.buildDefaultValidatorFactory().getValidator());

            JdbcDataSource dataSource = new JdbcDataSource();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open, so the
            // table created below is still there for later requests.
            dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
            SQLManagerBuilder builder = new SQLManagerBuilder(ConnectionSourceHelper.getSingle(dataSource));
            builder.setDbStyle(new H2Style());
            SQLManager sqlManager = builder.build();
            // Runs during configure, so the table exists before any route can be called.
            sqlManager.executeUpdate(new SQLReady(
                    "create table fruit (id int auto_increment primary key, name varchar(32), weight int)"));
            bind(SQLManager.class).toInstance(sqlManager);
        }
    }

    public static class Entry {
        @Inject
        Entry(JavalinBinder binder, Javalin app, FruitController fruits) {
            binder.addResource(fruits);
            // Integer.getInteger reads the "port" system property and falls back to 7070 when it
            // is not set.
            app.start("127.0.0.1", Integer.getInteger("port", 7070));
        }
    }

    public static void main(String[] args) {
        Rock.create()
                .use(new JavalinBinderModule())
                .use(new BeetlModule())
                .use(new NashornExprModule())
                .use(new ExampleModule())
                .start(Entry.class);
    }
}
