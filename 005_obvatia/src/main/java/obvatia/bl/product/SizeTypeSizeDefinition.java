package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

public class SizeTypeSizeDefinition extends PersistentObject {

    private String code;
    private Flag dbFlag;

    public SizeTypeSizeDefinition() {
        this(-1);
    }

    public SizeTypeSizeDefinition(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public Flag getDbFlag() {
        return dbFlag;
    }
}
