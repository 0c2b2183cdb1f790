package obvatia.rest.printing.dtos;

import java.io.Serializable;

public class LPSBasicDTO implements Serializable {

    private String wsCode;

    public String getWsCode() {
        return wsCode;
    }
}
