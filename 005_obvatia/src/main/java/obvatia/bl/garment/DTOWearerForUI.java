/*
 * Wraps a Wearer object together with the boolean statusInCircForUI so the two can be passed as
 * one value. The wearer is null and the flag is false until their setters run.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOWearerForUI implements Serializable {

    private Wearer wearer;
    private boolean statusInCircForUI;

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public boolean isStatusInCircForUI() {
        return statusInCircForUI;
    }

    public void setStatusInCircForUI(boolean statusInCircForUI) {
        this.statusInCircForUI = statusInCircForUI;
    }
}
