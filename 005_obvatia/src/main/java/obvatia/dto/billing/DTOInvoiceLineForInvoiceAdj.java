/*
 * Holds one invoice line for adjustment: quantities, amounts and prices, approval statuses,
 * references to line type, route transaction and reason code, product codes and wearer details.
 * Each field has a plain getter and setter. Both constructors pass the id to PersistentObject and
 * then call fillDefaultValues, which sets every String empty, every number to 0 and every boolean
 * to false. There are no date fields, so no field starts null. No member reads another field, so
 * every value, including amounts that could follow from quantity and price, is exactly what was
 * last set.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

public class DTOInvoiceLineForInvoiceAdj extends PersistentObject {
    /**
     * adjDelQty and adjQty are long quantities separate from deliveredQty and billedQty; setting
     * one never changes the others.
     */
    private long adjDelQty;
    private long adjQty;
    /**
     * adjValue, amount, origAdjAmt and price are doubles, and none is computed from another. For
     * example, setting billedQty to 4 and price to 2.5 leaves amount at 0 after construction.
     */
    private double adjValue;
    private long adjustmentReasonId;
    private double amount;
    /**
     * Two approval status strings sit side by side, one for the line and one for a new line. Both
     * start empty, not null, and no value given to the setters is checked.
     */
    private String approvalStatus;
    private String approvalStatusNewLine;
    private long billedQty;
    private String code;
    private long deliveredQty;
    private String description;
    /**
     * extend and routeTransactionLinkedToExistingInvoiceLine are read through is-prefixed getters,
     * while invoiceLineSubjectToMinimum, rebill and rebillAdjustment use get-prefixed ones, so
     * callers must use each exact name.
     */
    private boolean extend;
    /**
     * Only this id ties the line to its header; no header object is held, and the id starts at 0.
     */
    private long invoiceHeaderId;
    private boolean invoiceLineSubjectToMinimum;
    /**
     * Referenced items are held as an id plus a text: line type, rt type and rt reason code. Each
     * part is set separately, so changing an id leaves its description as it was.
     */
    private String invoiceLineTypeDesc;
    private long invoiceLineTypeId;
    /**
     * An int, unlike the long id fields; it starts at 0 and the setter takes any value.
     */
    private int lineNumber;
    private long mobileDeviceId;
    /**
     * The three orig fields are stored next to adjValue, adjDelQty and adjQty. Setting an adj
     * value leaves its orig value untouched, so both remain readable.
     */
    private double origAdjAmt;
    private long origAdjDelQty;
    private long origAdjQty;
    /**
     * parentRouteTransactionId and routeTransactionId are separate ids that default to 0; nothing
     * here relates one to the other.
     */
    private long parentRouteTransactionId;
    private double price;
    private String productDescription;
    private String productFinMetCode;
    private String productSizeCode;
    /**
     * rebill, rebillAdjustment and rtRebillId are set independently; nothing here requires the id
     * to be non-zero when a flag is true.
     */
    private boolean rebill;
    private boolean rebillAdjustment;
    private long routeTransactionId;
    private boolean routeTransactionLinkedToExistingInvoiceLine;
    private String rtReasonCodeDescr;
    private long rtReasonCodeId;
    private long rtRebillId;
    private String rtTypeDescr;
    private long rtTypeId;
    private String subTypeDescription;
    /**
     * Wearer data is a flat group: id, inventory id, locker, name and number. Locker and name
     * start empty, and the three numeric fields start at 0.
     */
    private long wearerId;
    private long wearerInventoryId;
    private String wearerLocker;
    private String wearerName;
    private long wearerNumber;

    public DTOInvoiceLineForInvoiceAdj() {
        // Passes id -1, so both constructors share the default-filling path.
        this(-1);
    }

    public DTOInvoiceLineForInvoiceAdj(long id) {
        super(id);
        // Without this call every String field would start null instead of empty.
        fillDefaultValues();
    }

    public long getAdjDelQty() {
        return adjDelQty;
    }

    public void setAdjDelQty(long adjDelQty) {
        this.adjDelQty = adjDelQty;
    }

    public long getAdjQty() {
        return adjQty;
    }

    public void setAdjQty(long adjQty) {
        this.adjQty = adjQty;
    }

    public double getAdjValue() {
        return adjValue;
    }

    public void setAdjValue(double adjValue) {
        this.adjValue = adjValue;
    }

    public long getAdjustmentReasonId() {
        return adjustmentReasonId;
    }

    public void setAdjustmentReasonId(long adjustmentReasonId) {
        this.adjustmentReasonId = adjustmentReasonId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public String getApprovalStatusNewLine() {
        return approvalStatusNewLine;
    }

    public void setApprovalStatusNewLine(String approvalStatusNewLine) {
        this.approvalStatusNewLine = approvalStatusNewLine;
    }

    public long getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(long billedQty) {
        this.billedQty = billedQty;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(long deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public long getInvoiceHeaderId() {
        return invoiceHeaderId;
    }

    public void setInvoiceHeaderId(long invoiceHeaderId) {
        this.invoiceHeaderId = invoiceHeaderId;
    }

    public boolean getInvoiceLineSubjectToMinimum() {
        return invoiceLineSubjectToMinimum;
    }

    public void setInvoiceLineSubjectToMinimum(boolean invoiceLineSubjectToMinimum) {
        this.invoiceLineSubjectToMinimum = invoiceLineSubjectToMinimum;
    }

    public String getInvoiceLineTypeDesc() {
        return invoiceLineTypeDesc;
    }

    public void setInvoiceLineTypeDesc(String invoiceLineTypeDesc) {
        this.invoiceLineTypeDesc = invoiceLineTypeDesc;
    }

    public long getInvoiceLineTypeId() {
        return invoiceLineTypeId;
    }

    public void setInvoiceLineTypeId(long invoiceLineTypeId) {
        this.invoiceLineTypeId = invoiceLineTypeId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public long getMobileDeviceId() {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(long mobileDeviceId) {
        this.mobileDeviceId = mobileDeviceId;
    }

    public double getOrigAdjAmt() {
        return origAdjAmt;
    }

    public void setOrigAdjAmt(double origAdjAmt) {
        this.origAdjAmt = origAdjAmt;
    }

    public long getOrigAdjDelQty() {
        return origAdjDelQty;
    }

    public void setOrigAdjDelQty(long origAdjDelQty) {
        this.origAdjDelQty = origAdjDelQty;
    }

    public long getOrigAdjQty() {
        return origAdjQty;
    }

    public void setOrigAdjQty(long origAdjQty) {
        this.origAdjQty = origAdjQty;
    }

    public long getParentRouteTransactionId() {
        return parentRouteTransactionId;
    }

    public void setParentRouteTransactionId(long parentRouteTransactionId) {
        this.parentRouteTransactionId = parentRouteTransactionId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductFinMetCode() {
        return productFinMetCode;
    }

    public void setProductFinMetCode(String productFinMetCode) {
        this.productFinMetCode = productFinMetCode;
    }

    public String getProductSizeCode() {
        return productSizeCode;
    }

    public void setProductSizeCode(String productSizeCode) {
        this.productSizeCode = productSizeCode;
    }

    public boolean getRebill() {
        return rebill;
    }

    public void setRebill(boolean rebill) {
        this.rebill = rebill;
    }

    public boolean getRebillAdjustment() {
        return rebillAdjustment;
    }

    public void setRebillAdjustment(boolean rebillAdjustment) {
        this.rebillAdjustment = rebillAdjustment;
    }

    public long getRouteTransactionId() {
        return routeTransactionId;
    }

    public void setRouteTransactionId(long routeTransactionId) {
        this.routeTransactionId = routeTransactionId;
    }

    public boolean isRouteTransactionLinkedToExistingInvoiceLine() {
        return routeTransactionLinkedToExistingInvoiceLine;
    }

    public void setRouteTransactionLinkedToExistingInvoiceLine(boolean routeTransactionLinkedToExistingInvoiceLine) {
        this.routeTransactionLinkedToExistingInvoiceLine = routeTransactionLinkedToExistingInvoiceLine;
    }

    public String getRtReasonCodeDescr() {
        return rtReasonCodeDescr;
    }

    public void setRtReasonCodeDescr(String rtReasonCodeDescr) {
        this.rtReasonCodeDescr = rtReasonCodeDescr;
    }

    public long getRtReasonCodeId() {
        return rtReasonCodeId;
    }

    public void setRtReasonCodeId(long rtReasonCodeId) {
        this.rtReasonCodeId = rtReasonCodeId;
    }

    public long getRtRebillId() {
        return rtRebillId;
    }

    public void setRtRebillId(long rtRebillId) {
        this.rtRebillId = rtRebillId;
    }

    public String getRtTypeDescr() {
        return rtTypeDescr;
    }

    public void setRtTypeDescr(String rtTypeDescr) {
        this.rtTypeDescr = rtTypeDescr;
    }

    public long getRtTypeId() {
        return rtTypeId;
    }

    public void setRtTypeId(long rtTypeId) {
        this.rtTypeId = rtTypeId;
    }

    public String getSubTypeDescription() {
        return subTypeDescription;
    }

    public void setSubTypeDescription(String subTypeDescription) {
        this.subTypeDescription = subTypeDescription;
    }

    public long getWearerId() {
        return wearerId;
    }

    public void setWearerId(long wearerId) {
        this.wearerId = wearerId;
    }

    public long getWearerInventoryId() {
        return wearerInventoryId;
    }

    public void setWearerInventoryId(long wearerInventoryId) {
        this.wearerInventoryId = wearerInventoryId;
    }

    public String getWearerLocker() {
        return wearerLocker;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    /**
     * Public, so it can reset a line already in use. It overwrites all forty-one fields and makes
     * no call into PersistentObject.
     */
    public void fillDefaultValues() {
        adjDelQty = 0;
        adjQty = 0;
        adjValue = 0;
        adjustmentReasonId = 0;
        amount = 0;
        approvalStatus = "";
        approvalStatusNewLine = "";
        billedQty = 0;
        code = "";
        deliveredQty = 0;
        description = "";
        extend = false;
        invoiceHeaderId = 0;
        invoiceLineSubjectToMinimum = false;
        invoiceLineTypeDesc = "";
        invoiceLineTypeId = 0;
        lineNumber = 0;
        mobileDeviceId = 0;
        origAdjAmt = 0;
        origAdjDelQty = 0;
        origAdjQty = 0;
        parentRouteTransactionId = 0;
        price = 0;
        productDescription = "";
        productFinMetCode = "";
        productSizeCode = "";
        rebill = false;
        rebillAdjustment = false;
        routeTransactionId = 0;
        routeTransactionLinkedToExistingInvoiceLine = false;
        rtReasonCodeDescr = "";
        rtReasonCodeId = 0;
        rtRebillId = 0;
        rtTypeDescr = "";
        rtTypeId = 0;
        subTypeDescription = "";
        wearerId = 0;
        wearerInventoryId = 0;
        wearerLocker = "";
        wearerName = "";
        wearerNumber = 0;
    }
}
