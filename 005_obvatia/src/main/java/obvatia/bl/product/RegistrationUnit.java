package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class RegistrationUnit extends PersistentObjectDesc {

    private String code;

    public RegistrationUnit() {
        this(-1);
    }

    public RegistrationUnit(long id) {
        super(id);
    }

    public RegistrationUnit(long id, String code, DescriptionObject description) {
        this(id);
        this.code = code;
        addDescription(description);
    }

    public void setCode(String code) {
        this.code = code;
    }
}
