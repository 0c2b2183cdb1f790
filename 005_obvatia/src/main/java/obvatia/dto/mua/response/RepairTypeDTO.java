package obvatia.dto.mua.response;

import java.io.Serializable;

public class RepairTypeDTO implements Serializable {

    private String name;
    private String code;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
