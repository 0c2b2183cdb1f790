package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SizeDefinition extends PersistentObjectDesc {

    private String code;
    private String description;
    private String legacySizeCode;
    private boolean productSizeDefined;
    private SizeBillingGroup sizeBillingGroup;
    private boolean usedForEmblem;

    public SizeDefinition() {
        this(-1);
    }

    public SizeDefinition(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLegacySizeCode() {
        return legacySizeCode;
    }

    public void setProductSizeDefined(boolean productSizeDefined) {
        this.productSizeDefined = productSizeDefined;
    }

    public SizeBillingGroup getSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public boolean isUsedForEmblem() {
        return usedForEmblem;
    }
}
