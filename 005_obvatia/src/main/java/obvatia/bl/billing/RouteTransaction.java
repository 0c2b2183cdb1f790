/*
 * Models one route transaction as a PersistentObject. It links to the route control, stop,
 * customer, wearer, inventory item, invoice header and line, reason code and transaction type, and
 * carries approval and processing state and old and new values for price, emblem template and
 * product list entry. It also holds two image byte arrays and generic slots of 5 dates, 20
 * doubles, 16 longs and 10 strings whose meaning is left to the caller. Both constructors end in
 * fillDefaultValues. convertToTransactionDTO copies the ids of the linked objects and a subset of
 * the generic slots into a TransactionDTO, and the static hasDecreased classifies a type id
 * without needing an instance.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.ra.TransactionDTO;

import java.time.LocalDateTime;
import java.time.ZoneId;

public class RouteTransaction extends PersistentObject {
    /**
     * A double, so amounts are binary floating point: 0.1 + 0.2 gives 0.30000000000000004, and
     * nothing in this class rounds.
     */
    private double amount;
    /**
     * approvalStatus and oldApprovalStatus are separate ints; setting one never updates the other,
     * so a caller that wants the previous value kept must copy it into oldApprovalStatus before
     * changing approvalStatus.
     */
    private int approvalStatus;
    private LocalDateTime approvalTimestamp;
    /**
     * User ids here are plain longs that start at 0; nothing checks them against a user record.
     */
    private long approvedBySystemUserID;
    private long creationSystemUserID;
    /**
     * The DTO's customer id is taken from this link's own id.
     */
    private CustomerLink customerLink;
    /**
     * Generic date slots, null until set; none of the five is read by convertToTransactionDTO.
     */
    private LocalDateTime dateValue1;
    private LocalDateTime dateValue2;
    private LocalDateTime dateValue3;
    private LocalDateTime dateValue4;
    private LocalDateTime dateValue5;
    /**
     * Becomes the DTO's own transaction id whatever its value, including the default 0.
     */
    private long deviceTransaction_ID;
    /**
     * Twenty generic double slots, each starting at 0.0.
     */
    private double doubleValue1;
    private double doubleValue10;
    private double doubleValue11;
    private double doubleValue12;
    private double doubleValue13;
    private double doubleValue14;
    private double doubleValue15;
    private double doubleValue16;
    private double doubleValue17;
    private double doubleValue18;
    private double doubleValue19;
    private double doubleValue2;
    private double doubleValue20;
    private double doubleValue3;
    private double doubleValue4;
    private double doubleValue5;
    private double doubleValue6;
    private double doubleValue7;
    private double doubleValue8;
    private double doubleValue9;
    /**
     * extend, rebill and lockAndAutoSettleOnRA are independent flags that start false; no method
     * of this class reads them and none is sent in the DTO.
     */
    private boolean extend;
    /**
     * A plain int starting at 0, with no range check here; it is not copied to the DTO.
     */
    private int frequency;
    /**
     * Held apart from reasonCode; only reasonCode's id goes into the DTO.
     */
    private GainLostReason gainLostReason;
    /**
     * image1 and signatureImage keep the array handed to the setter and the getters return that
     * same array, so a caller's later writes to it show through here.
     */
    private byte[] image1;
    /**
     * pdaCreationTimestamp, importedTimestamp, approvalTimestamp and processedTimestamp are
     * independent nullable values; no status or user setter stamps any of them.
     */
    private LocalDateTime importedTimestamp;
    /**
     * Read by both isInvoiceHasMinInvLinesLinked and invoiceHasMinInvLinesLinked.
     */
    private boolean invoiceHasMinInvLinesLinked;
    /**
     * invoiceHeader and invoiceHeaderID are kept apart: setting one does not update the other, and
     * convertToTransactionDTO reads the invoice id from the header object only, so a transaction
     * with just invoiceHeaderID set leaves the DTO's invoice id unset.
     */
    private InvoiceHeader invoiceHeader;
    private long invoiceHeaderID;
    private InvoiceLine invoiceLine;
    /**
     * Held apart from the invoiceLine object, so replacing the line does not change this id.
     */
    private int invoiceLineTypeID;
    private boolean lockAndAutoSettleOnRA;
    /**
     * A plain reference to another RouteTransaction; fillDefaultValues sets it to null without
     * touching that other transaction.
     */
    private RouteTransaction masterRouteTransaction;
    /**
     * Kept on this object only; the DTO gets nothing from the mobile device.
     */
    private MobileDevice mobileDevice;
    /**
     * newEmblemTemplate with oldEmblemTemplate, newProductPrice with oldProductPrice and plpc with
     * oldPlpc form old and new pairs; each side is set on its own and nothing here compares them.
     */
    private EmblemTemplate newEmblemTemplate;
    private double newProductPrice;
    /**
     * Sixteen generic long slots, each starting at 0.
     */
    private long numberValue1;
    private long numberValue10;
    private long numberValue11;
    private long numberValue12;
    private long numberValue13;
    private long numberValue14;
    private long numberValue15;
    private long numberValue16;
    private long numberValue2;
    private long numberValue3;
    private long numberValue4;
    private long numberValue5;
    private long numberValue6;
    private long numberValue7;
    private long numberValue8;
    private long numberValue9;
    private int oldApprovalStatus;
    private EmblemTemplate oldEmblemTemplate;
    private ProductListPerCustomer oldPlpc;
    private double oldProductPrice;
    private LocalDateTime pdaCreationTimestamp;
    private ProductListPerCustomer plpc;
    /**
     * Defaults to the empty string rather than null, as do qualityGradeDesc and all ten
     * stringValue fields, so their getters return a String on a fresh instance.
     */
    private String processErrorMessage;
    /**
     * Processing state is spread over processStatus, processErrorMessage, processedBySystemUserID
     * and processedTimestamp; each is set alone and no setter keeps them consistent.
     */
    private int processStatus;
    private long processedBySystemUserID;
    private LocalDateTime processedTimestamp;
    private String qualityGradeDesc;
    /**
     * Its id becomes the DTO's reason code id when set.
     */
    private ReasonCode reasonCode;
    private boolean rebill;
    /**
     * Only this RouteControl's id is sent, as the DTO's route id.
     */
    private RouteControl routeControl;
    /**
     * Set by the caller alone; the setter does not look at invoiceLine, so this flag can be true
     * while invoiceLine is null, or the reverse.
     */
    private boolean routeTransactionLinkedToExistingInvoiceLine;
    /**
     * Its id becomes the DTO's type after a cast to int.
     */
    private RouteTransactionType routeTransactionType;
    private byte[] signatureImage;
    /**
     * Supplies the DTO's stop id when set.
     */
    private Stop stop;
    /**
     * Ten generic string slots, each starting as the empty string.
     */
    private String stringValue1;
    private String stringValue10;
    private String stringValue2;
    private String stringValue3;
    private String stringValue4;
    private String stringValue5;
    private String stringValue6;
    private String stringValue7;
    private String stringValue8;
    private String stringValue9;
    private Wearer wearer;
    /**
     * wearer and wearerInventory are separate links; neither setter checks one against the other,
     * and both ids are sent to the DTO separately.
     */
    private WearerInventory wearerInventory;
    /**
     * Starts at 0 and is not part of the DTO.
     */
    private long workOrderNumber;

    public RouteTransaction() {
        // Passes -1 as the id; the id constructor then applies the defaults, so both paths give
        // the same starting state.
        this(-1);
    }

    public RouteTransaction(long id) {
        super(id);
        // Called after super(id), so every field below gets its default once PersistentObject
        // holds the id.
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public LocalDateTime getApprovalTimestamp() {
        return approvalTimestamp;
    }

    public void setApprovalTimestamp(LocalDateTime approvalTimestamp) {
        this.approvalTimestamp = approvalTimestamp;
    }

    public long getApprovedBySystemUserID() {
        return approvedBySystemUserID;
    }

    public void setApprovedBySystemUserID(long approvedBySystemUserID) {
        this.approvedBySystemUserID = approvedBySystemUserID;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public LocalDateTime getDateValue1() {
        return dateValue1;
    }

    public void setDateValue1(LocalDateTime dateValue1) {
        this.dateValue1 = dateValue1;
    }

    public LocalDateTime getDateValue2() {
        return dateValue2;
    }

    public void setDateValue2(LocalDateTime dateValue2) {
        this.dateValue2 = dateValue2;
    }

    public LocalDateTime getDateValue3() {
        return dateValue3;
    }

    public void setDateValue3(LocalDateTime dateValue3) {
        this.dateValue3 = dateValue3;
    }

    public LocalDateTime getDateValue4() {
        return dateValue4;
    }

    public void setDateValue4(LocalDateTime dateValue4) {
        this.dateValue4 = dateValue4;
    }

    public LocalDateTime getDateValue5() {
        return dateValue5;
    }

    public void setDateValue5(LocalDateTime dateValue5) {
        this.dateValue5 = dateValue5;
    }

    public long getDeviceTransaction_ID() {
        return deviceTransaction_ID;
    }

    public void setDeviceTransaction_ID(long deviceTransaction_ID) {
        this.deviceTransaction_ID = deviceTransaction_ID;
    }

    public double getDoubleValue1() {
        return doubleValue1;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public double getDoubleValue10() {
        return doubleValue10;
    }

    public void setDoubleValue10(double doubleValue10) {
        this.doubleValue10 = doubleValue10;
    }

    public double getDoubleValue11() {
        return doubleValue11;
    }

    public void setDoubleValue11(double doubleValue11) {
        this.doubleValue11 = doubleValue11;
    }

    public double getDoubleValue12() {
        return doubleValue12;
    }

    public void setDoubleValue12(double doubleValue12) {
        this.doubleValue12 = doubleValue12;
    }

    public double getDoubleValue13() {
        return doubleValue13;
    }

    public void setDoubleValue13(double doubleValue13) {
        this.doubleValue13 = doubleValue13;
    }

    public double getDoubleValue14() {
        return doubleValue14;
    }

    public void setDoubleValue14(double doubleValue14) {
        this.doubleValue14 = doubleValue14;
    }

    public double getDoubleValue15() {
        return doubleValue15;
    }

    public void setDoubleValue15(double doubleValue15) {
        this.doubleValue15 = doubleValue15;
    }

    public double getDoubleValue16() {
        return doubleValue16;
    }

    public void setDoubleValue16(double doubleValue16) {
        this.doubleValue16 = doubleValue16;
    }

    public double getDoubleValue17() {
        return doubleValue17;
    }

    public void setDoubleValue17(double doubleValue17) {
        this.doubleValue17 = doubleValue17;
    }

    public double getDoubleValue18() {
        return doubleValue18;
    }

    public void setDoubleValue18(double doubleValue18) {
        this.doubleValue18 = doubleValue18;
    }

    public double getDoubleValue19() {
        return doubleValue19;
    }

    public void setDoubleValue19(double doubleValue19) {
        this.doubleValue19 = doubleValue19;
    }

    public double getDoubleValue2() {
        return doubleValue2;
    }

    public void setDoubleValue2(double doubleValue2) {
        this.doubleValue2 = doubleValue2;
    }

    public double getDoubleValue20() {
        return doubleValue20;
    }

    public void setDoubleValue20(double doubleValue20) {
        this.doubleValue20 = doubleValue20;
    }

    public double getDoubleValue3() {
        return doubleValue3;
    }

    public void setDoubleValue3(double doubleValue3) {
        this.doubleValue3 = doubleValue3;
    }

    public double getDoubleValue4() {
        return doubleValue4;
    }

    public void setDoubleValue4(double doubleValue4) {
        this.doubleValue4 = doubleValue4;
    }

    public double getDoubleValue5() {
        return doubleValue5;
    }

    public void setDoubleValue5(double doubleValue5) {
        this.doubleValue5 = doubleValue5;
    }

    public double getDoubleValue6() {
        return doubleValue6;
    }

    public void setDoubleValue6(double doubleValue6) {
        this.doubleValue6 = doubleValue6;
    }

    public double getDoubleValue7() {
        return doubleValue7;
    }

    public void setDoubleValue7(double doubleValue7) {
        this.doubleValue7 = doubleValue7;
    }

    public double getDoubleValue8() {
        return doubleValue8;
    }

    public void setDoubleValue8(double doubleValue8) {
        this.doubleValue8 = doubleValue8;
    }

    public double getDoubleValue9() {
        return doubleValue9;
    }

    public void setDoubleValue9(double doubleValue9) {
        this.doubleValue9 = doubleValue9;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public GainLostReason getGainLostReason() {
        return gainLostReason;
    }

    public void setGainLostReason(GainLostReason gainLostReason) {
        this.gainLostReason = gainLostReason;
    }

    public byte[] getImage1() {
        return image1;
    }

    public void setImage1(byte[] image1) {
        this.image1 = image1;
    }

    public LocalDateTime getImportedTimestamp() {
        return importedTimestamp;
    }

    public void setImportedTimestamp(LocalDateTime importedTimestamp) {
        this.importedTimestamp = importedTimestamp;
    }

    public boolean isInvoiceHasMinInvLinesLinked() {
        return invoiceHasMinInvLinesLinked;
    }

    public void setInvoiceHasMinInvLinesLinked(boolean invoiceHasMinInvLinesLinked) {
        this.invoiceHasMinInvLinesLinked = invoiceHasMinInvLinesLinked;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public int getInvoiceLineTypeID() {
        return invoiceLineTypeID;
    }

    public void setInvoiceLineTypeID(int invoiceLineTypeID) {
        this.invoiceLineTypeID = invoiceLineTypeID;
    }

    public boolean isLockAndAutoSettleOnRA() {
        return lockAndAutoSettleOnRA;
    }

    public void setLockAndAutoSettleOnRA(boolean lockAndAutoSettleOnRA) {
        this.lockAndAutoSettleOnRA = lockAndAutoSettleOnRA;
    }

    public RouteTransaction getMasterRouteTransaction() {
        return masterRouteTransaction;
    }

    public void setMasterRouteTransaction(RouteTransaction masterRouteTransaction) {
        this.masterRouteTransaction = masterRouteTransaction;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public EmblemTemplate getNewEmblemTemplate() {
        return newEmblemTemplate;
    }

    public void setNewEmblemTemplate(EmblemTemplate newEmblemTemplate) {
        this.newEmblemTemplate = newEmblemTemplate;
    }

    public double getNewProductPrice() {
        return newProductPrice;
    }

    public void setNewProductPrice(double newProductPrice) {
        this.newProductPrice = newProductPrice;
    }

    public long getNumberValue1() {
        return numberValue1;
    }

    public void setNumberValue1(long numberValue1) {
        this.numberValue1 = numberValue1;
    }

    public long getNumberValue10() {
        return numberValue10;
    }

    public void setNumberValue10(long numberValue10) {
        this.numberValue10 = numberValue10;
    }

    public long getNumberValue11() {
        return numberValue11;
    }

    public void setNumberValue11(long numberValue11) {
        this.numberValue11 = numberValue11;
    }

    public long getNumberValue12() {
        return numberValue12;
    }

    public void setNumberValue12(long numberValue12) {
        this.numberValue12 = numberValue12;
    }

    public long getNumberValue13() {
        return numberValue13;
    }

    public void setNumberValue13(long numberValue13) {
        this.numberValue13 = numberValue13;
    }

    public long getNumberValue14() {
        return numberValue14;
    }

    public void setNumberValue14(long numberValue14) {
        this.numberValue14 = numberValue14;
    }

    public long getNumberValue15() {
        return numberValue15;
    }

    public void setNumberValue15(long numberValue15) {
        this.numberValue15 = numberValue15;
    }

    public long getNumberValue16() {
        return numberValue16;
    }

    public void setNumberValue16(long numberValue16) {
        this.numberValue16 = numberValue16;
    }

    public long getNumberValue2() {
        return numberValue2;
    }

    public void setNumberValue2(long numberValue2) {
        this.numberValue2 = numberValue2;
    }

    public long getNumberValue3() {
        return numberValue3;
    }

    public void setNumberValue3(long numberValue3) {
        this.numberValue3 = numberValue3;
    }

    public long getNumberValue4() {
        return numberValue4;
    }

    public void setNumberValue4(long numberValue4) {
        this.numberValue4 = numberValue4;
    }

    public long getNumberValue5() {
        return numberValue5;
    }

    public void setNumberValue5(long numberValue5) {
        this.numberValue5 = numberValue5;
    }

    public long getNumberValue6() {
        return numberValue6;
    }

    public void setNumberValue6(long numberValue6) {
        this.numberValue6 = numberValue6;
    }

    public long getNumberValue7() {
        return numberValue7;
    }

    public void setNumberValue7(long numberValue7) {
        this.numberValue7 = numberValue7;
    }

    public long getNumberValue8() {
        return numberValue8;
    }

    public void setNumberValue8(long numberValue8) {
        this.numberValue8 = numberValue8;
    }

    public long getNumberValue9() {
        return numberValue9;
    }

    public void setNumberValue9(long numberValue9) {
        this.numberValue9 = numberValue9;
    }

    public int getOldApprovalStatus() {
        return oldApprovalStatus;
    }

    public void setOldApprovalStatus(int oldApprovalStatus) {
        this.oldApprovalStatus = oldApprovalStatus;
    }

    public EmblemTemplate getOldEmblemTemplate() {
        return oldEmblemTemplate;
    }

    public void setOldEmblemTemplate(EmblemTemplate oldEmblemTemplate) {
        this.oldEmblemTemplate = oldEmblemTemplate;
    }

    public ProductListPerCustomer getOldPlpc() {
        return oldPlpc;
    }

    public void setOldPlpc(ProductListPerCustomer oldPlpc) {
        this.oldPlpc = oldPlpc;
    }

    public double getOldProductPrice() {
        return oldProductPrice;
    }

    public void setOldProductPrice(double oldProductPrice) {
        this.oldProductPrice = oldProductPrice;
    }

    public LocalDateTime getPdaCreationTimestamp() {
        return pdaCreationTimestamp;
    }

    public void setPdaCreationTimestamp(LocalDateTime pdaCreationTimestamp) {
        this.pdaCreationTimestamp = pdaCreationTimestamp;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public String getProcessErrorMessage() {
        return processErrorMessage;
    }

    public void setProcessErrorMessage(String processErrorMessage) {
        this.processErrorMessage = processErrorMessage;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public long getProcessedBySystemUserID() {
        return processedBySystemUserID;
    }

    public void setProcessedBySystemUserID(long processedBySystemUserID) {
        this.processedBySystemUserID = processedBySystemUserID;
    }

    public LocalDateTime getProcessedTimestamp() {
        return processedTimestamp;
    }

    public void setProcessedTimestamp(LocalDateTime processedTimestamp) {
        this.processedTimestamp = processedTimestamp;
    }

    public String getQualityGradeDesc() {
        return qualityGradeDesc;
    }

    public void setQualityGradeDesc(String qualityGradeDesc) {
        this.qualityGradeDesc = qualityGradeDesc;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public boolean isRebill() {
        return rebill;
    }

    public void setRebill(boolean rebill) {
        this.rebill = rebill;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public boolean isRouteTransactionLinkedToExistingInvoiceLine() {
        return routeTransactionLinkedToExistingInvoiceLine;
    }

    public void setRouteTransactionLinkedToExistingInvoiceLine(boolean routeTransactionLinkedToExistingInvoiceLine) {
        this.routeTransactionLinkedToExistingInvoiceLine = routeTransactionLinkedToExistingInvoiceLine;
    }

    public RouteTransactionType getRouteTransactionType() {
        return routeTransactionType;
    }

    public void setRouteTransactionType(RouteTransactionType routeTransactionType) {
        this.routeTransactionType = routeTransactionType;
    }

    public byte[] getSignatureImage() {
        return signatureImage;
    }

    public void setSignatureImage(byte[] signatureImage) {
        this.signatureImage = signatureImage;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public String getStringValue1() {
        return stringValue1;
    }

    public void setStringValue1(String stringValue1) {
        this.stringValue1 = stringValue1;
    }

    public String getStringValue10() {
        return stringValue10;
    }

    public void setStringValue10(String stringValue10) {
        this.stringValue10 = stringValue10;
    }

    public String getStringValue2() {
        return stringValue2;
    }

    public void setStringValue2(String stringValue2) {
        this.stringValue2 = stringValue2;
    }

    public String getStringValue3() {
        return stringValue3;
    }

    public void setStringValue3(String stringValue3) {
        this.stringValue3 = stringValue3;
    }

    public String getStringValue4() {
        return stringValue4;
    }

    public void setStringValue4(String stringValue4) {
        this.stringValue4 = stringValue4;
    }

    public String getStringValue5() {
        return stringValue5;
    }

    public void setStringValue5(String stringValue5) {
        this.stringValue5 = stringValue5;
    }

    public String getStringValue6() {
        return stringValue6;
    }

    public void setStringValue6(String stringValue6) {
        this.stringValue6 = stringValue6;
    }

    public String getStringValue7() {
        return stringValue7;
    }

    public void setStringValue7(String stringValue7) {
        this.stringValue7 = stringValue7;
    }

    public String getStringValue8() {
        return stringValue8;
    }

    public void setStringValue8(String stringValue8) {
        this.stringValue8 = stringValue8;
    }

    public String getStringValue9() {
        return stringValue9;
    }

    public void setStringValue9(String stringValue9) {
        this.stringValue9 = stringValue9;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    /**
     * Resets every field, links included, so on a loaded transaction it drops the route control,
     * stop, invoice and wearer links and all generic values; no line here touches the id kept by
     * PersistentObject.
     */
    public void fillDefaultValues() {
        amount = 0;
        approvalStatus = 0;
        approvalTimestamp = null;
        approvedBySystemUserID = 0;
        creationSystemUserID = 0;
        customerLink = null;
        dateValue1 = null;
        dateValue2 = null;
        dateValue3 = null;
        dateValue4 = null;
        dateValue5 = null;
        deviceTransaction_ID = 0;
        doubleValue1 = 0;
        doubleValue10 = 0;
        doubleValue11 = 0;
        doubleValue12 = 0;
        doubleValue13 = 0;
        doubleValue14 = 0;
        doubleValue15 = 0;
        doubleValue16 = 0;
        doubleValue17 = 0;
        doubleValue18 = 0;
        doubleValue19 = 0;
        doubleValue2 = 0;
        doubleValue20 = 0;
        doubleValue3 = 0;
        doubleValue4 = 0;
        doubleValue5 = 0;
        doubleValue6 = 0;
        doubleValue7 = 0;
        doubleValue8 = 0;
        doubleValue9 = 0;
        extend = false;
        frequency = 0;
        gainLostReason = null;
        image1 = null;
        importedTimestamp = null;
        invoiceHasMinInvLinesLinked = false;
        invoiceHeader = null;
        invoiceHeaderID = 0;
        invoiceLine = null;
        invoiceLineTypeID = 0;
        lockAndAutoSettleOnRA = false;
        masterRouteTransaction = null;
        mobileDevice = null;
        newEmblemTemplate = null;
        newProductPrice = 0;
        numberValue1 = 0;
        numberValue10 = 0;
        numberValue11 = 0;
        numberValue12 = 0;
        numberValue13 = 0;
        numberValue14 = 0;
        numberValue15 = 0;
        numberValue16 = 0;
        numberValue2 = 0;
        numberValue3 = 0;
        numberValue4 = 0;
        numberValue5 = 0;
        numberValue6 = 0;
        numberValue7 = 0;
        numberValue8 = 0;
        numberValue9 = 0;
        oldApprovalStatus = 0;
        oldEmblemTemplate = null;
        oldPlpc = null;
        oldProductPrice = 0;
        pdaCreationTimestamp = null;
        plpc = null;
        // Strings get the empty string instead of null, so a DTO built right after construction
        // carries ten empty strings and no null ones.
        processErrorMessage = "";
        processStatus = 0;
        processedBySystemUserID = 0;
        processedTimestamp = null;
        qualityGradeDesc = "";
        reasonCode = null;
        rebill = false;
        routeControl = null;
        routeTransactionLinkedToExistingInvoiceLine = false;
        routeTransactionType = null;
        signatureImage = null;
        stop = null;
        stringValue1 = "";
        stringValue10 = "";
        stringValue2 = "";
        stringValue3 = "";
        stringValue4 = "";
        stringValue5 = "";
        stringValue6 = "";
        stringValue7 = "";
        stringValue8 = "";
        stringValue9 = "";
        wearer = null;
        wearerInventory = null;
        workOrderNumber = 0;
    }

    /**
     * Whether the invoice of this transaction has minimum invoice amount lines linked to it.
     */
    public boolean invoiceHasMinInvLinesLinked() {
        // Returns the same value as isInvoiceHasMinInvLinesLinked; both read the field written by
        // setInvoiceHasMinInvLinesLinked.
        return invoiceHasMinInvLinesLinked;
    }
    /**
     * Garment transaction types that lower a wearer's inventory: the exchange adjustments.
     */
    public static boolean hasDecreased(Integer routeTransactionType) {
        // The null test must stay first, because comparing a null Integer with an int literal
        // unboxes it and throws NullPointerException; since the literal is an int, == compares
        // values, not object identity. For example 304 and 305 give true, while 306 and null give
        // false.
        return routeTransactionType != null && (routeTransactionType == 304 || routeTransactionType == 305);
    }

    /**
     * This transaction in the form the route assistant exchanges: type, route, stop, invoice,
     * customer, wearer and reason ids and the generic number, amount and text values.
     */
    public TransactionDTO convertToTransactionDTO() {
        // Builds a new DTO on each call; apart from the String references, nothing of this
        // transaction is shared with it.
        TransactionDTO dto = new TransactionDTO();
        // A transaction whose deviceTransaction_ID was never set goes out with 0 here.
        dto.setTransactionDtoID(deviceTransaction_ID);
        // Each linked object is guarded against null; when it is missing, its setter is skipped
        // and that DTO field keeps whatever a new TransactionDTO starts with.
        if (routeTransactionType != null) {
            dto.setType((int) routeTransactionType.getID());
        }
        if (routeControl != null) {
            dto.setRouteID(routeControl.getID());
        }
        if (stop != null) {
            dto.setStopID(stop.getID());
        }
        if (invoiceHeader != null) {
            dto.setInvoiceID(invoiceHeader.getID());
        }
        if (customerLink != null) {
            dto.setCustomerID(customerLink.getID());
        }
        if (wearer != null) {
            dto.setWearerID(wearer.getID());
        }
        if (wearerInventory != null) {
            dto.setWearerInvID(wearerInventory.getID());
        }
        if (reasonCode != null) {
            dto.setReasonCodeID(reasonCode.getID());
        }
        // Of the user ids, only the creating user is sent; the approval and processing users, all
        // timestamps, amount, prices and images stay on this object.
        dto.setCreationSystemUserID(creationSystemUserID);
        // numberValue1 to numberValue10 map one to one onto long1 to long10; numberValue11 to
        // numberValue16 are not copied.
        dto.setLong1(numberValue1);
        dto.setLong2(numberValue2);
        dto.setLong3(numberValue3);
        dto.setLong4(numberValue4);
        dto.setLong5(numberValue5);
        dto.setLong6(numberValue6);
        dto.setLong7(numberValue7);
        dto.setLong8(numberValue8);
        dto.setLong9(numberValue9);
        dto.setLong10(numberValue10);
        // Only doubleValue1 to doubleValue8 are sent, as double1 to double8; doubleValue9 to
        // doubleValue20 remain on this object.
        dto.setDouble1(doubleValue1);
        dto.setDouble2(doubleValue2);
        dto.setDouble3(doubleValue3);
        dto.setDouble4(doubleValue4);
        dto.setDouble5(doubleValue5);
        dto.setDouble6(doubleValue6);
        dto.setDouble7(doubleValue7);
        dto.setDouble8(doubleValue8);
        // All ten string slots are sent, including any empty strings left by fillDefaultValues.
        dto.setString1(stringValue1);
        dto.setString2(stringValue2);
        dto.setString3(stringValue3);
        dto.setString4(stringValue4);
        dto.setString5(stringValue5);
        dto.setString6(stringValue6);
        dto.setString7(stringValue7);
        dto.setString8(stringValue8);
        dto.setString9(stringValue9);
        dto.setString10(stringValue10);
        return dto;
    }
}
