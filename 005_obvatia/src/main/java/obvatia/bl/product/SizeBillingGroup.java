/*
 * Persistent size billing group with a code and a standard flag.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SizeBillingGroup extends PersistentObject {

    private String code;
    /**
     * Defaults to false for a new instance; the setter changes it with no further checks.
     */
    private boolean standard;

    public SizeBillingGroup() {
        this(-1);
    }

    public SizeBillingGroup(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isStandard() {
        return standard;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }
}
