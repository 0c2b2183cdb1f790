package obvatia.dto.printserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.DTOCode;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOListFormPrintConfiguration implements Serializable {

    private DTOCode plant;

    public void setPlant(DTOCode plant) {
        this.plant = plant;
    }
}
