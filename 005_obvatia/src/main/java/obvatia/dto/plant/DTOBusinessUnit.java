package obvatia.dto.plant;

import java.io.Serializable;

public class DTOBusinessUnit implements Serializable {

    private long iD;
    private String code;
    private String description;

    public long getID() {
        return iD;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
