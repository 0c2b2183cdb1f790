package obvatia.x.helper;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;

/**
 * One route control of the route check-in list; the route control chosen is kept in the
 * conversation as this object.
 */
public class RouteCheckinTableObject extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private final RouteControl rc;

    public RouteCheckinTableObject(RouteControl rc) {
        // The route control must not be null: its ID is read here and becomes the row's ID.
        super(rc.getID());
        this.rc = rc;
    }

    public RouteControl getRc() {
        return rc;
    }
}
