package obvatia.bl.garment;

import java.io.Serializable;

public class DTOWearerForUI implements Serializable {

    private Wearer wearer;

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }
}
