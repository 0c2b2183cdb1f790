/*
 * A business unit's id, code, description, int status bar colour and plant id. It has a getter and
 * setter for each value, plus Jackson access to the private fields.
 */
package obvatia.dto.plant;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOBusinessUnit implements Serializable {

    private long iD;
    private String code;
    private String description;

    /**
     * Stored as an int; turning it into a colour is left to the reader.
     */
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

    public void setID(long iD) {
        this.iD = iD;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public void setPlantId(long plantId) {
        this.plantId = plantId;
    }
}
