/*
 * Holds one wearer inventory line: the wearer, customer and employment it belongs to, the product,
 * size, finishing method and emblem template, and quantities such as maximum and circulating
 * inventory, changes per week and a free-of-charge quantity. Getters exist only for customer,
 * product, size, finishing method, maximum and circulating inventory and the free-of-charge
 * quantity. The other fields can only be set from Java, yet Jackson still serializes all of them
 * through field visibility.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerInventoryDTO implements Serializable {

    private long wearerInventoryID;
    private long customerID;
    private long wearerID;
    private long wearerEmploymentID;
    private long productID;
    private long sizeID;
    private long finishingMethodID;
    private long emblemTemplateID;
    private String remark;
    /**
     * The four quantity fields are ints taken as given; nothing here ties circInv to maxInv, so
     * for example a circInv of 12 with a maxInv of 10 is stored as is.
     */
    private int maxInv;
    private int circInv;
    private int changesPerWeek;
    private int freeOfChargeQty;
    private double replacementPrice;
    private long specialGradeId;

    private long dateActive;
    private long dateInactive;
    /**
     * Stays false until its setter is called.
     */
    private boolean suppressStateTaxLoss;
    /**
     * Unlike the lists of WearerDTO, this list is not created here; it stays null until
     * setWearerInvModifications is called.
     */
    private List<String> wearerInvModifications;
    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public void setEmblemTemplateID(long emblemTemplateID) {
        this.emblemTemplateID = emblemTemplateID;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getMaxInv() {
        return maxInv;
    }

    public void setMaxInv(int maxInv) {
        this.maxInv = maxInv;
    }

    public int getCircInv() {
        return circInv;
    }

    public void setCircInv(int circInv) {
        this.circInv = circInv;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public int getFreeOfChargeQty() {
        return freeOfChargeQty;
    }

    public void setFreeOfChargeQty(int freeOfChargeQty) {
        this.freeOfChargeQty = freeOfChargeQty;
    }

    public void setReplacementPrice(double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public void setSpecialGradeId(long specialGradeId) {
        this.specialGradeId = specialGradeId;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public void setSuppressStateTaxLoss(boolean suppressStateTaxLoss) {
        this.suppressStateTaxLoss = suppressStateTaxLoss;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * also show up in this object.
     */
    public void setWearerInvModifications(List<String> wearerInvModifications) {
        this.wearerInvModifications = wearerInvModifications;
    }
}
