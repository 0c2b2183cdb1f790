/*
 * Pairs a delivery Container with an int status as a PersistentObject; both constructors end in
 * fillDefaultValues, so a new instance has no container and status 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;

public class RouteControlContainer extends PersistentObject {
    private Container container;
    private int status;

    public RouteControlContainer() {
        // Passes -1 as the id so the no-argument path runs the same reset as the id constructor.
        this(-1);
    }

    public RouteControlContainer(long id) {
        super(id);
        fillDefaultValues();
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void fillDefaultValues() {
        container = null;
        status = 0;
    }
}
