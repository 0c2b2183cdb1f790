package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class SizeType extends PersistentObjectDesc {

    private String code;

    public SizeType() {
        this(-1);
    }

    public SizeType(long id) {
        super(id);
    }

    public SizeType(long id, String code, DescriptionObject description) {
        this(id);
        this.code = code;
        addDescription(description);
    }

    public void setCode(String code) {
        this.code = code;
    }
}
