/*
 * Guice module whose @Inject init method builds a Beetl template group that loads from the
 * /templates classpath root. It then registers that group with Javalin as the renderer for .html
 * files. Each render looks up the template by its path, binds the model map to it and returns the
 * rendered string.
 */
package fan.mop.rock.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import io.javalin.plugin.rendering.JavalinRenderer;

import java.io.IOException;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.ClasspathResourceLoader;

public class BeetlModule extends AbstractModule {

    @Inject
    protected void init() {
        ClasspathResourceLoader loader = new ClasspathResourceLoader("/templates");
        Configuration config = null;
        try {
            // A failure to load the default Beetl configuration is rethrown unchecked, which
            // aborts setup.
            config = Configuration.defaultConfiguration();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        GroupTemplate gt = new GroupTemplate(loader, config);

        JavalinRenderer.register((filePath, model, context) -> {
            Template tpl = gt.getTemplate(filePath);
            tpl.binding(model);
            return tpl.render();
        }, ".html");
    }
}
