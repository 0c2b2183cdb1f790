/*
 * Links a route to its route control and truck, storing and returning each reference as set, with
 * no check that the three fit together.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;

public class VStockRoomPerRoute extends PersistentObject {

    private Route route;
    private RouteControl routeControl;
    private Truck truck;

    /**
     * Defaults the id to -1 through the id constructor.
     */
    public VStockRoomPerRoute() {
        this(-1);
    }

    public VStockRoomPerRoute(long id) {
        super(id);
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }
}
