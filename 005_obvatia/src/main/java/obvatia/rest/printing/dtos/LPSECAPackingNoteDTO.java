package obvatia.rest.printing.dtos;

import java.io.Serializable;

public class LPSECAPackingNoteDTO implements Serializable {

    private String buCode;
    private String wsCode;

    public String getBuCode() {
        return buCode;
    }

    public String getWsCode() {
        return wsCode;
    }
}
