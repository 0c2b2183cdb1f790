/*
 * Holds one orders-grid row for a route transaction. The transaction is fixed at construction and
 * its ID becomes the row's ID in the superclass. Every other field is a display string that the
 * row's builder sets. The row only stores and returns these strings and looks nothing up from the
 * transaction itself.
 */
package obvatia.x.helper;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;

/**
 * One row of the orders tab of route check-in, wrapping a route transaction, with the texts the
 * grid shows.
 */
public class OrdersTableObject extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The field is final with no setter, so the row always refers to the transaction given to the
     * constructor.
     */
    private final RouteTransaction rt;

    /**
     * All display fields are Strings with no defaults, so each one reads as null until its setter
     * is called. A grid cell bound to an unset field therefore gets null, not an empty string.
     */
    private String transactionTypeDesc;
    private String productCodeDesc;
    private String sizeDescription;
    private String deviantGrade;
    private String delPointCode;
    private String delPointDescription;
    private String finMethodDesc;
    private String wearerGender;
    private String wearerBank;
    private String wearerLocker;
    private String wearerInventoryRemark;
    private String emblemTemplateCode;
    private String emblemTemplateDesc;
    /**
     * The creationSU, approvalSU and processedSU values are kept as text exactly as the builder
     * supplies them. They are not converted or validated here.
     */
    private String creationSU;
    private String approvalSU;
    private String processedSU;
    /**
     * transfer is held as a String like the other display fields, not as a boolean, so whatever
     * text the builder sets is shown as it is.
     */
    private String transfer;
    private String processStatusDesc;
    /**
     * Like the other descriptions, this field is independent of the transaction. If the
     * transaction changes afterwards, the field is not refreshed, and the builder must set it
     * again.
     */
    private String wearerFunctionDesc;

    /**
     * The transaction's ID is read first, so passing null throws a NullPointerException before any
     * field is assigned.
     */
    public OrdersTableObject(RouteTransaction rt) {
        super(rt.getID());
        this.rt = rt;
    }

    /**
     * Returns the same transaction object given at construction, not a copy made by this class.
     */
    public RouteTransaction getRt() {
        return rt;
    }

    public String getTransactionTypeDesc() {
        return transactionTypeDesc;
    }

    public void setTransactionTypeDesc(String transactionTypeDesc) {
        this.transactionTypeDesc = transactionTypeDesc;
    }

    public String getProductCodeDesc() {
        return productCodeDesc;
    }

    public void setProductCodeDesc(String productCodeDesc) {
        this.productCodeDesc = productCodeDesc;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public String getDeviantGrade() {
        return deviantGrade;
    }

    public void setDeviantGrade(String deviantGrade) {
        this.deviantGrade = deviantGrade;
    }

    public String getDelPointCode() {
        return delPointCode;
    }

    public void setDelPointCode(String delPointCode) {
        this.delPointCode = delPointCode;
    }

    public String getDelPointDescription() {
        return delPointDescription;
    }

    public void setDelPointDescription(String delPointDescription) {
        this.delPointDescription = delPointDescription;
    }

    public String getFinMethodDesc() {
        return finMethodDesc;
    }

    public void setFinMethodDesc(String finMethodDesc) {
        this.finMethodDesc = finMethodDesc;
    }

    public String getWearerGender() {
        return wearerGender;
    }

    public void setWearerGender(String wearerGender) {
        this.wearerGender = wearerGender;
    }

    public String getWearerBank() {
        return wearerBank;
    }

    public void setWearerBank(String wearerBank) {
        this.wearerBank = wearerBank;
    }

    public String getWearerLocker() {
        return wearerLocker;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public String getWearerInventoryRemark() {
        return wearerInventoryRemark;
    }

    public void setWearerInventoryRemark(String wearerInventoryRemark) {
        this.wearerInventoryRemark = wearerInventoryRemark;
    }

    public String getEmblemTemplateCode() {
        return emblemTemplateCode;
    }

    public void setEmblemTemplateCode(String emblemTemplateCode) {
        this.emblemTemplateCode = emblemTemplateCode;
    }

    public String getEmblemTemplateDesc() {
        return emblemTemplateDesc;
    }

    public void setEmblemTemplateDesc(String emblemTemplateDesc) {
        this.emblemTemplateDesc = emblemTemplateDesc;
    }

    public String getCreationSU() {
        return creationSU;
    }

    public void setCreationSU(String creationSU) {
        this.creationSU = creationSU;
    }

    public String getApprovalSU() {
        return approvalSU;
    }

    public void setApprovalSU(String approvalSU) {
        this.approvalSU = approvalSU;
    }

    public String getProcessedSU() {
        return processedSU;
    }

    public void setProcessedSU(String processedSU) {
        this.processedSU = processedSU;
    }

    public String getTransfer() {
        return transfer;
    }

    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }

    public String getProcessStatusDesc() {
        return processStatusDesc;
    }

    public void setProcessStatusDesc(String processStatusDesc) {
        this.processStatusDesc = processStatusDesc;
    }

    public String getWearerFunctionDesc() {
        return wearerFunctionDesc;
    }

    public void setWearerFunctionDesc(String wearerFunctionDesc) {
        this.wearerFunctionDesc = wearerFunctionDesc;
    }
}
