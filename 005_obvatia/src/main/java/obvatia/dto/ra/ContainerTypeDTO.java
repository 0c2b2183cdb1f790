package obvatia.dto.ra;

import java.io.Serializable;

public class ContainerTypeDTO implements Serializable {

    private long iD;
    private String description;

    public void setID(long iD) {
        this.iD = iD;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
