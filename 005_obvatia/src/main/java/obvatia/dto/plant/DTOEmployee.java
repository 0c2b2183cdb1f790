package obvatia.dto.plant;

import java.io.Serializable;

public class DTOEmployee implements Serializable {

    private long number;
    private String name;
    private String functionDesc;
    private String plantName;
    private long iD;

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
}
