package obvatia.dto.garment;

import java.io.Serializable;

public class DTOMarkedForReplacement implements Serializable {

    private int marked;

    public int getMarked() {
        return marked;
    }
}
