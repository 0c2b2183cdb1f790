package obvatia.x.helper;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeaderUtil;
import obvatia.bl.billing.RouteTransaction;
import obvatia.util.ABSResourceBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One row of the invoice adjustments grid, wrapping a RouteTransaction. Most values are set by the
 * caller, while the invoice type and description are read live from the wrapped transaction, so rt
 * must be set with its invoice header and line before those getters run.
 */
public class InvoiceAdjustmentsTableObject extends PersistentObject {

    /**
     * Shared across all rows; loaded once when the class is initialised.
     */
    private static ABSResourceBundle routeCheckInRes = ABSResourceBundle.getBundle("RouteCheckIn_Res");

    private RouteTransaction rt;

    private String transactionTypeDesc;
    private String wearerName;
    private String deliveryPointCode;
    private String deliveryPointDesc;
    private String sizeCode;
    private String sizeDesc;
    private String finMethCode;
    private String finMethDesc;
    private String wearerNumber;
    private String invoiceLineTypeDesc;
    private double newBilledQty;
    private double adjustedAmt;
    private double prebilledBilledQty;
    private double prebilledAmount;
    private double prebilledDeliveredQty;
    private double newDeliveredQty;
    private String percentage;
    private String billingMethod;
    private String adjustmentSource;
    private String processStatusDesc;

    /**
     * Per-row flags keyed by cell, exposed mutably so the grid can record which cells to render
     * blank.
     */
    private Map<String, Boolean> gridInvAdjCellBlankMap = new HashMap<>();

    public InvoiceAdjustmentsTableObject(RouteTransaction rt) {
        super(rt.getID());
        this.rt = rt;
    }

    @Override
    public void fillDefaultValues() {
        // NOOP
    }

    /**
     * @return the transactionTypeDesc
     */
    public String getTransactionTypeDesc() {
        return transactionTypeDesc;
    }

    /**
     * @return the wearerName
     */
    public String getWearerName() {
        return wearerName;
    }

    /**
     * @return the deliveryPointCode
     */
    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    /**
     * @return the deliveryPointDesc
     */
    public String getDeliveryPointDesc() {
        return deliveryPointDesc;
    }

    /**
     * @return the sizeCode
     */
    public String getSizeCode() {
        return sizeCode;
    }

    /**
     * @return the sizeDesc
     */
    public String getSizeDesc() {
        return sizeDesc;
    }

    /**
     * @return the finMethCode
     */
    public String getFinMethCode() {
        return finMethCode;
    }

    /**
     * @return the finMethDesc
     */
    public String getFinMethDesc() {
        return finMethDesc;
    }

    /**
     * @return the wearerNumber
     */
    public String getWearerNumber() {
        return wearerNumber;
    }

    /**
     * @return the invoiceLineTypeDesc
     */
    public String getInvoiceLineTypeDesc() {
        return invoiceLineTypeDesc;
    }

    /**
     * @return the newBilledQty
     */
    public double getNewBilledQty() {
        return newBilledQty;
    }

    /**
     * @return the adjustedAmt
     */
    public double getAdjustedAmt() {
        return adjustedAmt;
    }

    /**
     * @return the prebilledDeliveredQty
     */
    public double getPrebilledDeliveredQty() {
        return prebilledDeliveredQty;
    }

    /**
     * @return the newDeliveredQty
     */
    public double getNewDeliveredQty() {
        return newDeliveredQty;
    }

    /**
     * @return the percentage
     */
    public String getPercentage() {
        return this.percentage;
    }

    /**
     * @return the billingMethod
     */
    public String getBillingMethod() {
        return billingMethod;
    }

    /**
     * @param transactionTypeDesc the transactionTypeDesc to set
     */
    public void setTransactionTypeDesc(String transactionTypeDesc) {
        this.transactionTypeDesc = transactionTypeDesc;
    }

    /**
     * @param wearerName the wearerName to set
     */
    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    /**
     * @param deliveryPointCode the deliveryPointCode to set
     */
    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
    }

    /**
     * @param deliveryPointDesc the deliveryPointDesc to set
     */
    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    /**
     * @param sizeCode the sizeCode to set
     */
    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    /**
     * @param sizeDesc the sizeDesc to set
     */
    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }

    /**
     * @param finMethCode the finMethCode to set
     */
    public void setFinMethCode(String finMethCode) {
        this.finMethCode = finMethCode;
    }

    /**
     * @param finMethDesc the finMethDesc to set
     */
    public void setFinMethDesc(String finMethDesc) {
        this.finMethDesc = finMethDesc;
    }

    /**
     * @param wearerNumber the wearerNumber to set
     */
    public void setWearerNumber(String wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    /**
     * @param invoiceLineTypeDesc the invoiceLineTypeDesc to set
     */
    public void setInvoiceLineTypeDesc(String invoiceLineTypeDesc) {
        this.invoiceLineTypeDesc = invoiceLineTypeDesc;
    }

    /**
     * @param newBilledQty the newBilledQty to set
     */
    public void setNewBilledQty(double newBilledQty) {
        this.newBilledQty = newBilledQty;
    }

    /**
     * @param adjustedAmt the adjustedAmt to set
     */
    public void setAdjustedAmt(double adjustedAmt) {
        this.adjustedAmt = adjustedAmt;
    }

    /**
     * @param prebilledDeliveredQty the prebilledDeliveredQty to set
     */
    public void setPrebilledDeliveredQty(double prebilledDeliveredQty) {
        this.prebilledDeliveredQty = prebilledDeliveredQty;
    }

    /**
     * @param newDeliveredQty the newDeliveredQty to set
     */
    public void setNewDeliveredQty(double newDeliveredQty) {
        this.newDeliveredQty = newDeliveredQty;
    }

    /**
     * @param percentage the percentage to set
     */
    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * @param billingMethod the billingMethod to set
     */
    public void setBillingMethod(String billingMethod) {
        this.billingMethod = billingMethod;
    }

    /**
     * @return the rt
     */
    public RouteTransaction getRt() {
        return rt;
    }

    /**
     * @param rt the rt to set
     */
    public void setRt(RouteTransaction rt) {
        this.rt = rt;
    }

    /**
     * @return the invoice type description
     */
    public String getInvoiceTypeDescription() {
        // Throws if rt or its invoice header is null.
        return InvoiceHeaderUtil.getInvoiceTypeDescription(this.rt.getInvoiceHeader().getInvoiceType());
    }

    /**
     * @return the prebilledBilledQty
     */
    public double getPrebilledBilledQty() {
        return prebilledBilledQty;
    }

    /**
     * @param prebilledBilledQty the prebilledBilledQty to set
     */
    public void setPrebilledBilledQty(double prebilledBilledQty) {
        this.prebilledBilledQty = prebilledBilledQty;
    }

    /**
     * @return the prebilledAmount
     */
    public double getPrebilledAmount() {
        return prebilledAmount;
    }

    /**
     * @param prebilledAmount the prebilledAmount to set
     */
    public void setPrebilledAmount(double prebilledAmount) {
        this.prebilledAmount = prebilledAmount;
    }

    /**
     * @param adjustmentSource the adjustmentSource to set
     */
    public void setAdjustmentSource(String adjustmentSource) {
        this.adjustmentSource = adjustmentSource;
    }

    /**
     * @return the adjustmentSource
     */
    public String getAdjustmentSource() {
        return adjustmentSource;
    }

    /**
     * @return the processStatusDesc
     */
    public String getProcessStatusDesc() {
        return processStatusDesc;
    }

    /**
     * @param processStatusDesc the processStatusDesc to set
     */
    public void setProcessStatusDesc(String processStatusDesc) {
        this.processStatusDesc = processStatusDesc;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        // The invoice line's own description takes precedence. Without one, only a transaction
        // whose numberValue6 is 18 gets the localized pre-distribution adjustment text; every
        // other row shows nothing.
        if (this.rt.getInvoiceLine().getDescription() != null) {
            return this.rt.getInvoiceLine().getDescription();
        } else {
            return this.rt.getNumberValue6() == 18 ? routeCheckInRes.getString("preDistributionAdjustment") : null;
        }
    }

    public Map<String, Boolean> getGridInvAdjCellBlankMap() {
        return gridInvAdjCellBlankMap;
    }

    /**
     * Combines the superclass hash with rt so rows over different transactions tend to hash apart.
     * It must stay consistent with equals, which also requires the superclass to agree.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = super.hashCode();
        result = PRIME * result + Objects.hash(rt);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality needs the superclass to match and the exact same runtime class, so subclasses
        // never equal this class.
        if (super.equals(obj) && getClass() == obj.getClass()) {
            InvoiceAdjustmentsTableObject other = (InvoiceAdjustmentsTableObject) obj;
            // Rows are compared by the transaction's ID, not by the rt reference, so two wrappers
            // of separately loaded copies of one transaction are equal. A null rt on either side
            // throws here.
            return this.rt.getID() == other.rt.getID();
        }
        return false;
    }

}
