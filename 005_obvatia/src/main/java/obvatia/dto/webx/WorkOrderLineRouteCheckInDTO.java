/*
 * Describes one work order line at route check-in: the work order and its customer, the wearer,
 * the product with size, finishing method and emblem template, quantity, price and amount, a
 * replacement flag and a reason code. Because field visibility is ANY, Jackson reads and writes
 * the private fields directly, so fields without a getter still appear in the JSON and can be
 * filled from it.
 */
package obvatia.dto.webx;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.bl.garment.ReasonCode;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderLineRouteCheckInDTO implements Serializable {

    private long workOrderNumber;
    private long iD;
    private long customerNumber;
    private String customerName;
    private String customerPhone;
    private ReasonCode reasonCode;
    /**
     * Product, size, finishing method and emblem template are each held twice, as a description
     * here and as a code below, set separately; nothing keeps a code and its description in step.
     */
    private String productDesc;
    private String productSizeDesc;
    private String finishingMethodDesc;
    private boolean replacement;
    private int qtyOrdered;
    private double price;
    /**
     * Stored as given, not computed from qtyOrdered and price; for example a quantity of 3 at 2.50
     * carries 7.50 only if the caller sets that value.
     */
    private double amount;
    private String wearerName;
    /**
     * Has a setter but no getter in this class, so it reaches readers only through the serialized
     * fields.
     */
    private String webUser;
    private String productCode;
    private String productSizeCode;
    private String finishingMethodCode;
    private long wearerNumber;
    private String wearerBank;
    private String wearerLocker;
    private String workOrderReferenceNumber;
    private String workOrderRemark;
    private String emblemTemplateCode;
    private String emblemTemplateDesc;

    /**
     * Has a getter but no setter, so in Java code it keeps 0; field visibility still lets Jackson
     * fill it from JSON.
     */
    private int stateApproveReject;
    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    /**
     * Returns iD, a value separate from workOrderNumber, customerNumber and wearerNumber.
     */
    public long getID() {
        return iD;
    }

    public void setID(long iD) {
        this.iD = iD;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    /**
     * Returns null when no reason code was set, as the field has no default.
     */
    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductSizeDesc(String productSizeDesc) {
        this.productSizeDesc = productSizeDesc;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public void setReplacement(boolean replacement) {
        this.replacement = replacement;
    }

    public int getQtyOrdered() {
        return qtyOrdered;
    }

    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setWebUser(String webUser) {
        this.webUser = webUser;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductSizeCode(String productSizeCode) {
        this.productSizeCode = productSizeCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public void setWearerBank(String wearerBank) {
        this.wearerBank = wearerBank;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public void setWorkOrderReferenceNumber(String workOrderReferenceNumber) {
        this.workOrderReferenceNumber = workOrderReferenceNumber;
    }

    public void setWorkOrderRemark(String workOrderRemark) {
        this.workOrderRemark = workOrderRemark;
    }

    public void setEmblemTemplateCode(String emblemTemplateCode) {
        this.emblemTemplateCode = emblemTemplateCode;
    }

    public void setEmblemTemplateDesc(String emblemTemplateDesc) {
        this.emblemTemplateDesc = emblemTemplateDesc;
    }

    public int getStateApproveReject() {
        return stateApproveReject;
    }

    public boolean isReplacement() {
        return replacement;
    }
}
