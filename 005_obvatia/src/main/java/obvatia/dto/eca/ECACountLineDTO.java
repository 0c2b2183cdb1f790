package obvatia.dto.eca;

import java.io.Serializable;

public class ECACountLineDTO implements Serializable {

    private long plpdID;

    public long getPlpdID() {
        return plpdID;
    }
}
