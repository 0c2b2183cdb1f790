/*
 * Records, per product group and size billing group, a surcharge percentage, plus a dbFlag
 * character that starts at 'X'.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class SizeBillGroupPerProdGroup extends PersistentObject implements IPOChild {

    private ProductGroup productGroup;
    private SizeBillingGroup sizeBillingGroup;
    /**
     * Held as an int, so only whole percentages fit, and the setter accepts any value, negatives
     * included.
     */
    private int surchargePercentage;
    /**
     * Set to 'X' when the object is created; only setDbFlag changes it.
     */
    private char dbFlag = 'X';

    /**
     * Delegates with id -1; both references stay null until their setters run.
     */
    public SizeBillGroupPerProdGroup() {
        this(-1);
    }

    public SizeBillGroupPerProdGroup(long id) {
        super(id);
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public SizeBillingGroup getSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public int getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setSurchargePercentage(int surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
