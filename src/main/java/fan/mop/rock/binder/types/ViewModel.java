/*
 * Mutable holder that pairs a view path and a redirect flag with a string-keyed model map. The
 * setters and put return the same instance so calls can be chained, while the static view
 * factories build a new instance. The one-argument factory passes false for the redirect flag.
 */
package fan.mop.rock.binder.types;

import java.util.HashMap;
import java.util.Map;

public class ViewModel {
    private String view;
    private Boolean redirect;

    private final Map<String, Object> model = new HashMap<>();

    public String getView() {
        return view;
    }

    public boolean isRedirect() {
        // an unset flag counts as no redirect
        return Boolean.TRUE.equals(redirect);
    }

    public ViewModel setView(String path) {
        this.view = path;
        return this;
    }

    public ViewModel setRedirect(Boolean isRedirect) {
        this.redirect = isRedirect;
        return this;
    }

    /**
     * Returns the live map, so entries added through it are seen by this holder.
     */
    public Map<String, Object> getModel() {
        return model;
    }

    public static ViewModel view(String view) {
        return view(view, false);
    }

    public static ViewModel view(String view, Boolean isRedirect) {
        ViewModel vm = new ViewModel();
        vm.view = view;
        vm.redirect = isRedirect;
        return vm;
    }

    public ViewModel put(String key, Object val) {
        this.model.put(key, val);
        return this;
    }
}
