package obvatia.dto.eca.request;

import java.io.Serializable;

public class ECALoginRequestDTO implements Serializable {

    private String workstationCode;

    public String getWorkstationCode() {
        return workstationCode;
    }
}
