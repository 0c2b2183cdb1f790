/*
 * An employee's id, number, name, function description, plant name and a DTONumber mobile entry.
 * The id is set only by a constructor and read by getID. The rest are set through setters, and
 * Jackson writes every field directly.
 */
package obvatia.dto.plant;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.DTONumber;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOEmployee implements Serializable {

    private long number;
    private String name;
    private String functionDesc;
    private String plantName;
    private long iD;

    private DTONumber dTOMobile;
    public void setNumber(long number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFunctionDesc(String functionDesc) {
        this.functionDesc = functionDesc;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public long getID() {
        return iD;
    }

    public void setDTOMobile(DTONumber dTOMobile) {
        this.dTOMobile = dTOMobile;
    }

    public DTOEmployee(long id) {
        this.iD = id;
    }

    /**
     * Chains to the one-argument constructor for the id, then fills number and name; the other
     * fields stay null.
     */
    public DTOEmployee(long id, long number, String name) {
        this(id);
        this.number = number;
        this.name = name;
    }
}
