package obvatia.dto.printserver;

import java.io.Serializable;
import obvatia.dto.DTOCode;

public class DTOListFormPrintConfiguration implements Serializable {

    private DTOCode plant;

    public void setPlant(DTOCode plant) {
        this.plant = plant;
    }
}
