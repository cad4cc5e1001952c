// Stand-in for mediarouter-v7, which no registry serves. The cast menu item shows while MediaRouter has a
// route (the Cast stand-in's device); picking it lists the routes, and choosing one selects it.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

import java.util.List;

/** The cast button of a menu item: a list of the routes to choose from. */
public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return !MediaRouter.getInstance(getContext()).getRoutes().isEmpty();
    }

    @Override
    public boolean onPerformDefaultAction() {
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = router.getRoutes();
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) names[i] = routes.get(i).getName();
        new AlertDialog.Builder(getContext()).setTitle("Cast to")
                .setItems(names, (dialog, which) -> router.selectRoute(routes.get(which))).show();
        return true;
    }
}
