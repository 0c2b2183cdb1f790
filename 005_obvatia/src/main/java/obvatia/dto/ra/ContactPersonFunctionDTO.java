package obvatia.dto.ra;

import java.io.Serializable;

public class ContactPersonFunctionDTO implements Serializable {

    private long contactPersonFunction_ID;
    private String code;
    private String description;

    public void setContactPersonFunction_ID(long contactPersonFunction_ID) {
        this.contactPersonFunction_ID = contactPersonFunction_ID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
