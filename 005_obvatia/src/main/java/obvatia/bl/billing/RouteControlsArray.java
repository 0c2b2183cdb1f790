/*
 * Serializable wrapper around a list of RouteControl objects; the list is null until set and is
 * stored and returned as given, without copying.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

public class RouteControlsArray implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RouteControl> routeControls;

    public List<RouteControl> getRouteControls() {
        return routeControls;
    }

    public void setRouteControls(List<RouteControl> routeControls) {
        this.routeControls = routeControls;
    }
}
