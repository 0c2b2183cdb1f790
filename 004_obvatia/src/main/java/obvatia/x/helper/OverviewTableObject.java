/*
 * Holds one stops-grid row for a stop. The row's superclass ID is taken from the stop at
 * construction, and display texts, amounts, a contract end date and visit-address parts are set
 * separately through setters. Unlike the other row classes, the wrapped stop can be replaced after
 * construction. Nothing here computes a value: each getter returns what was last set.
 */
package obvatia.x.helper;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;

import java.util.Date;

/**
 * One row of the stops (overview) grid of route check-in, wrapping a stop, with the texts the
 * grid shows.
 */
public class OverviewTableObject extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The field is not final because setSt can replace it. Code that holds the row can therefore
     * see a different stop after that call.
     */
    private Stop st;

    private String visitStatus;
    private String reasonCode;
    private String deliveryPointCode;
    private String deliveryPointDesc;
    private String stopType;
    private String stopStatus;
    private String paymentMethod;
    private String chargeDeliveryFee;
    private String purchaseOrder;
    /**
     * contractEndDate stays null until set, so a grid showing it must handle a row with no date.
     */
    private Date contractEndDate;
    /**
     * The amounts are primitive doubles, so unset amounts read as 0.0. totalAmount is stored on
     * its own and is not summed here from preBillAmount and totalAdjustments, for example 100.0
     * and -5.0. Whoever builds the row must keep them consistent.
     */
    private double preBillAmount;
    private double totalAdjustments;
    private double totalAmount;
    private double totalAmountUndelivered;
    /**
     * The visit address is kept as five separate strings, each null until set. A grid can show
     * them in any order or combination, and none is derived from the stop.
     */
    private String visitAddressStreet;
    private String visitAddressStreet2;
    private String visitAddressCity;
    private String visitAddressZipCode;
    private String visitAddressState;

    /**
     * st.getID() is called before the field is assigned, so a null stop throws a
     * NullPointerException here.
     */
    public OverviewTableObject(Stop st) {
        super(st.getID());
        this.st = st;
    }

    public Stop getSt() {
        return st;
    }

    /**
     * Only the field changes here. The ID passed to the superclass in the constructor is not
     * updated, so after replacing the stop with a different one, the row keeps the first stop's
     * ID.
     */
    public void setSt(Stop st) {
        this.st = st;
    }

    public String getVisitStatus() {
        return visitStatus;
    }

    public void setVisitStatus(String visitStatus) {
        this.visitStatus = visitStatus;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
    }

    public String getDeliveryPointDesc() {
        return deliveryPointDesc;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    public String getStopType() {
        return stopType;
    }

    public void setStopType(String stopType) {
        this.stopType = stopType;
    }

    public String getStopStatus() {
        return stopStatus;
    }

    public void setStopStatus(String stopStatus) {
        this.stopStatus = stopStatus;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getChargeDeliveryFee() {
        return chargeDeliveryFee;
    }

    public void setChargeDeliveryFee(String chargeDeliveryFee) {
        this.chargeDeliveryFee = chargeDeliveryFee;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public Date getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(Date contractEndDate) {
        this.contractEndDate = contractEndDate;
    }

    public double getPreBillAmount() {
        return preBillAmount;
    }

    public void setPreBillAmount(double preBillAmount) {
        this.preBillAmount = preBillAmount;
    }

    public double getTotalAdjustments() {
        return totalAdjustments;
    }

    public void setTotalAdjustments(double totalAdjustments) {
        this.totalAdjustments = totalAdjustments;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getTotalAmountUndelivered() {
        return totalAmountUndelivered;
    }

    public void setTotalAmountUndelivered(double totalAmountUndelivered) {
        this.totalAmountUndelivered = totalAmountUndelivered;
    }

    public String getVisitAddressStreet() {
        return visitAddressStreet;
    }

    public void setVisitAddressStreet(String visitAddressStreet) {
        this.visitAddressStreet = visitAddressStreet;
    }

    public String getVisitAddressStreet2() {
        return visitAddressStreet2;
    }

    public void setVisitAddressStreet2(String visitAddressStreet2) {
        this.visitAddressStreet2 = visitAddressStreet2;
    }

    public String getVisitAddressCity() {
        return visitAddressCity;
    }

    public void setVisitAddressCity(String visitAddressCity) {
        this.visitAddressCity = visitAddressCity;
    }

    public String getVisitAddressZipCode() {
        return visitAddressZipCode;
    }

    public void setVisitAddressZipCode(String visitAddressZipCode) {
        this.visitAddressZipCode = visitAddressZipCode;
    }

    public String getVisitAddressState() {
        return visitAddressState;
    }

    public void setVisitAddressState(String visitAddressState) {
        this.visitAddressState = visitAddressState;
    }
}
