package obvatia.dto.plant;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOBusinessUnit implements Serializable {

    private long iD;
    private String code;
    private String description;

    private int statusBarColor;
    private long plantId;
    public long getID() {
        return iD;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public long getPlantId() {
        return plantId;
    }
}
