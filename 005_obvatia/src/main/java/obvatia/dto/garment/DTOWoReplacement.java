/*
 * Holds the input for a work order replacement: dates, customer and reference, reason codes,
 * priority, stockroom, quality grade, business unit, a list of ReplacementRenewal selections and a
 * set of flags. It is a serializable holder whose accessors read and write fields directly, so
 * every rule about which fields must be set is left to its callers. Both constructors leave
 * stockroomID at -1 through its field initializer.
 */
package obvatia.dto.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;

public class DTOWoReplacement implements Serializable {

    /**
     * activateFlag and deliverFrom are plain ints that start at 0; this class gives their values
     * no meaning and accepts any int.
     */
    private int activateFlag;
    private boolean allowPhasedDelivery;
    private BusinessUnit businessUnit;
    /**
     * customerID, priorityID, routeTransactionID, specialGradeID and workOrderReferenceNumberID
     * start at 0, but stockroomID starts at -1. A fresh object therefore reads 0 for those IDs and
     * -1 for the stockroom.
     */
    private long customerID;
    private boolean customerOwned;
    private String customerReference;
    private boolean customerRelated;
    private int deliverFrom;
    private String dlgCode;
    /**
     * The three java.sql.Date fields (ordered, requested and expected) start null. Nothing here
     * puts them in order, so a requested date earlier than the ordered date is kept as given.
     */
    private Date expectedDate;
    /**
     * The boolean flags all start false with both constructors.
     */
    private boolean expressOrder;
    private boolean fromOutscanSortBatch;
    private Date orderedDate;
    private long priorityID;
    private boolean ragAfterReplacement;
    /**
     * Two separate ReasonCode references are held; neither constructor sets the second one, for
     * free of charge.
     */
    private ReasonCode reasonCode;
    private ReasonCode reasonCodeFreeOfCharge;
    /**
     * remark and customerReference are free Strings; only customerReference can be set through the
     * four-argument constructor.
     */
    private String remark;
    private Date requestedDate;
    private long routeTransactionID;
    /**
     * The list starts null with both constructors, and the setter stores the caller's list itself,
     * so later additions made through that list show up here.
     */
    private List<ReplacementRenewal> selections;
    /**
     * The grade is kept both as a QualityGrade object and as a separate specialGradeID. Each
     * setter changes one without the other, so the two can disagree.
     */
    private QualityGrade specialGrade;
    private long specialGradeID;
    private long stockroomID = -1; // -1: no stock room chosen
    private boolean test;
    private boolean waitingForApproval;
    private long workOrderReferenceNumberID;
    /**
     * Starts null; neither constructor sets it.
     */
    private UniqueItem ui;

    /**
     * Leaves every field at its default, with stockroomID at -1 from its initializer.
     */
    public DTOWoReplacement() {
    }

    /**
     * Field initializers run before this body, so after new DTOWoReplacement(ref, ordered,
     * requested, reason) stockroomID is -1, those four fields hold the arguments and all others
     * are at their defaults.
     */
    public DTOWoReplacement(String customerReference, Date orderedDate, Date requestedDate, ReasonCode reasonCode) {
        this.customerReference = customerReference;
        this.orderedDate = orderedDate;
        this.requestedDate = requestedDate;
        this.reasonCode = reasonCode;
    }

    public int getActivateFlag() {
        return activateFlag;
    }

    public void setActivateFlag(int activateFlag) {
        this.activateFlag = activateFlag;
    }

    public boolean isAllowPhasedDelivery() {
        return allowPhasedDelivery;
    }

    public void setAllowPhasedDelivery(boolean allowPhasedDelivery) {
        this.allowPhasedDelivery = allowPhasedDelivery;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public String getCustomerReference() {
        return customerReference;
    }

    public void setCustomerReference(String customerReference) {
        this.customerReference = customerReference;
    }

    public boolean isCustomerRelated() {
        return customerRelated;
    }

    public void setCustomerRelated(boolean customerRelated) {
        this.customerRelated = customerRelated;
    }

    public int getDeliverFrom() {
        return deliverFrom;
    }

    public void setDeliverFrom(int deliverFrom) {
        this.deliverFrom = deliverFrom;
    }

    public String getDlgCode() {
        return dlgCode;
    }

    public void setDlgCode(String dlgCode) {
        this.dlgCode = dlgCode;
    }

    public Date getExpectedDate() {
        return expectedDate;
    }

    public void setExpectedDate(Date expectedDate) {
        this.expectedDate = expectedDate;
    }

    public boolean isExpressOrder() {
        return expressOrder;
    }

    public void setExpressOrder(boolean expressOrder) {
        this.expressOrder = expressOrder;
    }

    public boolean isFromOutscanSortBatch() {
        return fromOutscanSortBatch;
    }

    public void setFromOutscanSortBatch(boolean fromOutscanSortBatch) {
        this.fromOutscanSortBatch = fromOutscanSortBatch;
    }

    public Date getOrderedDate() {
        return orderedDate;
    }

    public void setOrderedDate(Date orderedDate) {
        this.orderedDate = orderedDate;
    }

    public long getPriorityID() {
        return priorityID;
    }

    public void setPriorityID(long priorityID) {
        this.priorityID = priorityID;
    }

    public boolean isRagAfterReplacement() {
        return ragAfterReplacement;
    }

    public void setRagAfterReplacement(boolean ragAfterReplacement) {
        this.ragAfterReplacement = ragAfterReplacement;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public ReasonCode getReasonCodeFreeOfCharge() {
        return reasonCodeFreeOfCharge;
    }

    public void setReasonCodeFreeOfCharge(ReasonCode reasonCodeFreeOfCharge) {
        this.reasonCodeFreeOfCharge = reasonCodeFreeOfCharge;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    public long getRouteTransactionID() {
        return routeTransactionID;
    }

    public void setRouteTransactionID(long routeTransactionID) {
        this.routeTransactionID = routeTransactionID;
    }

    public List<ReplacementRenewal> getSelections() {
        return selections;
    }

    public void setSelections(List<ReplacementRenewal> selections) {
        this.selections = selections;
    }

    public QualityGrade getSpecialGrade() {
        return specialGrade;
    }

    public void setSpecialGrade(QualityGrade specialGrade) {
        this.specialGrade = specialGrade;
    }

    public long getSpecialGradeID() {
        return specialGradeID;
    }

    public void setSpecialGradeID(long specialGradeID) {
        this.specialGradeID = specialGradeID;
    }

    public long getStockroomID() {
        return stockroomID;
    }

    /**
     * Any long is accepted; setting -1 again returns the stockroom to the value it has right after
     * construction.
     */
    public void setStockroomID(long stockroomID) {
        this.stockroomID = stockroomID;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public boolean isWaitingForApproval() {
        return waitingForApproval;
    }

    public void setWaitingForApproval(boolean waitingForApproval) {
        this.waitingForApproval = waitingForApproval;
    }

    public long getWorkOrderReferenceNumberID() {
        return workOrderReferenceNumberID;
    }

    public void setWorkOrderReferenceNumberID(long workOrderReferenceNumberID) {
        this.workOrderReferenceNumberID = workOrderReferenceNumberID;
    }

    public UniqueItem getUi() {
        return ui;
    }

    public void setUi(UniqueItem ui) {
        this.ui = ui;
    }
}
