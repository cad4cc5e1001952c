// Stand-in for mediarouter-v7, which no registry serves. The selector is kept; MediaRouter's only routes are
// the Cast stand-in's devices.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/** Selects the routes that support any of the control categories. */
public class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(controlCategories);
        }
    }
}
