/*
 * Records one rent adjustment for a client: on a given date, a quantity of a product in a given
 * size and finishing method, with a reason code and a free-text remark. The business unit is held
 * as a bare long id, while client, product and size are object references. Like
 * ClientFinishingMethod and ClientProdFinishingMethod, it carries a char flag that starts at 'X'.
 * Accessors only store and return values. quantity is an int with no sign or range check, so
 * negative values pass through.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class ClientRentAdjustment extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';
    /**
     * java.sql.Date is mutable and the getter returns the stored instance, so editing a returned
     * date edits this adjustment.
     */
    private Date adjustmentDate;
    private Client client;
    private FinishingMethod finishingMethod;
    private Product product;
    private int quantity;
    private ReasonCode reasonCode;
    private String remark;
    private long residentialRentBU_ID;
    private SizeDefinition sizeDefinition;

    /**
     * Delegates with id -1 to the long constructor. All object fields start null and quantity
     * starts at 0.
     */
    public ClientRentAdjustment() {
        this(-1);
    }

    public ClientRentAdjustment(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Date getAdjustmentDate() {
        return adjustmentDate;
    }

    public void setAdjustmentDate(Date adjustmentDate) {
        this.adjustmentDate = adjustmentDate;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getResidentialRentBU_ID() {
        return residentialRentBU_ID;
    }

    public void setResidentialRentBU_ID(long residentialRentBU_ID) {
        this.residentialRentBU_ID = residentialRentBU_ID;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
