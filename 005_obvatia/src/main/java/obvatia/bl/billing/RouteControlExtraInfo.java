/*
 * Holds per-route progress data beside a RouteControl: review flags, int status codes for bulk
 * packing, truck loading, finalization, tax and batch distribution, and the start and end times of
 * those steps. It also keeps the ids of the system users who did them, container counts and two
 * batch ids. Each field has one getter and one setter, and nothing checks one field against
 * another. Both constructors run fillDefaultValues, which sets every flag to false, every number
 * and status to 0 and every time and reference to null. It can be called again to clear a reused
 * instance.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public class RouteControlExtraInfo extends PersistentObject {
    /**
     * The five review flags (accounts receivable, contacts, invoice adjustment, soil count, wearer
     * maintenance) are independent booleans; none is derived from another or from a status code.
     */
    private boolean accountsReceivableReview;
    /**
     * Status fields here are raw ints that start at 0; this class gives no meaning to any value
     * and accepts any int, negative ones included.
     */
    private int batchControlForDistributionStatus;
    /**
     * System user ids are plain longs, not user objects; they are 0 after a reset and nothing here
     * checks them against a user record.
     */
    private long bulkPackedSystemUserID;
    /**
     * End and start times are set separately and never compared, so bulkPackingEnd can be earlier
     * than bulkPackingStart, or set while the start is still null.
     */
    private LocalDateTime bulkPackingEnd;
    private LocalDateTime bulkPackingStart;
    private int bulkPackingStatus;
    private boolean contactsReview;
    /**
     * Stays null until set and is independent of finalizationStatus; changing the status does not
     * stamp this time.
     */
    private LocalDateTime finalizationCompleteTimestamp;
    private int finalizationStatus;
    private boolean invoiceAdjustmentReview;
    /**
     * Plain reference to a RouteControl; the setter only assigns this field, so any matching link
     * on the RouteControl side is up to the caller.
     */
    private RouteControl mainRouteControl;
    private boolean nextRoutePreview;
    /**
     * The two left-behind counts are ints and the moved-in and moved-out counts are longs; all
     * four start at 0, and none is bounded or summed here.
     */
    private int nrContLeftBehindBelowMax;
    private int nrContLeftBehindExceedingMax;
    private long nrContainersMovedIn;
    private long nrContainersMovedOut;
    private boolean soilCountReview;
    private int taxStatus;
    /**
     * Truck load times follow the same rule as the bulk packing times: two independent nullable
     * values with no order check.
     */
    private LocalDateTime truckLoadEndTimestamp;
    private LocalDateTime truckLoadStartTimestamp;
    private int truckLoadStatus;
    private long truckLoadedSystemUserID;
    /**
     * Both batch ids default to 0 and are plain longs, not links to batch objects.
     */
    private long vertexPostingBatchId;
    private long vertexQuoteBatchId;
    private boolean wearerMaintenanceReview;

    public RouteControlExtraInfo() {
        // Delegates with -1 as the id, so this path also ends in fillDefaultValues.
        this(-1);
    }

    public RouteControlExtraInfo(long id) {
        super(id);
        // Runs after super(id), so these defaults are applied once the PersistentObject part holds
        // its id.
        fillDefaultValues();
    }

    public boolean isAccountsReceivableReview() {
        return accountsReceivableReview;
    }

    public void setAccountsReceivableReview(boolean accountsReceivableReview) {
        this.accountsReceivableReview = accountsReceivableReview;
    }

    public int getBatchControlForDistributionStatus() {
        return batchControlForDistributionStatus;
    }

    public void setBatchControlForDistributionStatus(int batchControlForDistributionStatus) {
        this.batchControlForDistributionStatus = batchControlForDistributionStatus;
    }

    public long getBulkPackedSystemUserID() {
        return bulkPackedSystemUserID;
    }

    public void setBulkPackedSystemUserID(long bulkPackedSystemUserID) {
        this.bulkPackedSystemUserID = bulkPackedSystemUserID;
    }

    public LocalDateTime getBulkPackingEnd() {
        return bulkPackingEnd;
    }

    public void setBulkPackingEnd(LocalDateTime bulkPackingEnd) {
        this.bulkPackingEnd = bulkPackingEnd;
    }

    public LocalDateTime getBulkPackingStart() {
        return bulkPackingStart;
    }

    public void setBulkPackingStart(LocalDateTime bulkPackingStart) {
        this.bulkPackingStart = bulkPackingStart;
    }

    public int getBulkPackingStatus() {
        return bulkPackingStatus;
    }

    public void setBulkPackingStatus(int bulkPackingStatus) {
        this.bulkPackingStatus = bulkPackingStatus;
    }

    public boolean isContactsReview() {
        return contactsReview;
    }

    public void setContactsReview(boolean contactsReview) {
        this.contactsReview = contactsReview;
    }

    public LocalDateTime getFinalizationCompleteTimestamp() {
        return finalizationCompleteTimestamp;
    }

    public void setFinalizationCompleteTimestamp(LocalDateTime finalizationCompleteTimestamp) {
        this.finalizationCompleteTimestamp = finalizationCompleteTimestamp;
    }

    public int getFinalizationStatus() {
        return finalizationStatus;
    }

    public void setFinalizationStatus(int finalizationStatus) {
        this.finalizationStatus = finalizationStatus;
    }

    public boolean isInvoiceAdjustmentReview() {
        return invoiceAdjustmentReview;
    }

    public void setInvoiceAdjustmentReview(boolean invoiceAdjustmentReview) {
        this.invoiceAdjustmentReview = invoiceAdjustmentReview;
    }

    public RouteControl getMainRouteControl() {
        return mainRouteControl;
    }

    public void setMainRouteControl(RouteControl mainRouteControl) {
        this.mainRouteControl = mainRouteControl;
    }

    public boolean isNextRoutePreview() {
        return nextRoutePreview;
    }

    public void setNextRoutePreview(boolean nextRoutePreview) {
        this.nextRoutePreview = nextRoutePreview;
    }

    public int getNrContLeftBehindBelowMax() {
        return nrContLeftBehindBelowMax;
    }

    public void setNrContLeftBehindBelowMax(int nrContLeftBehindBelowMax) {
        this.nrContLeftBehindBelowMax = nrContLeftBehindBelowMax;
    }

    public int getNrContLeftBehindExceedingMax() {
        return nrContLeftBehindExceedingMax;
    }

    public void setNrContLeftBehindExceedingMax(int nrContLeftBehindExceedingMax) {
        this.nrContLeftBehindExceedingMax = nrContLeftBehindExceedingMax;
    }

    public long getNrContainersMovedIn() {
        return nrContainersMovedIn;
    }

    public void setNrContainersMovedIn(long nrContainersMovedIn) {
        this.nrContainersMovedIn = nrContainersMovedIn;
    }

    public long getNrContainersMovedOut() {
        return nrContainersMovedOut;
    }

    public void setNrContainersMovedOut(long nrContainersMovedOut) {
        this.nrContainersMovedOut = nrContainersMovedOut;
    }

    public boolean isSoilCountReview() {
        return soilCountReview;
    }

    public void setSoilCountReview(boolean soilCountReview) {
        this.soilCountReview = soilCountReview;
    }

    public int getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(int taxStatus) {
        this.taxStatus = taxStatus;
    }

    public LocalDateTime getTruckLoadEndTimestamp() {
        return truckLoadEndTimestamp;
    }

    public void setTruckLoadEndTimestamp(LocalDateTime truckLoadEndTimestamp) {
        this.truckLoadEndTimestamp = truckLoadEndTimestamp;
    }

    public LocalDateTime getTruckLoadStartTimestamp() {
        return truckLoadStartTimestamp;
    }

    public void setTruckLoadStartTimestamp(LocalDateTime truckLoadStartTimestamp) {
        this.truckLoadStartTimestamp = truckLoadStartTimestamp;
    }

    public int getTruckLoadStatus() {
        return truckLoadStatus;
    }

    public void setTruckLoadStatus(int truckLoadStatus) {
        this.truckLoadStatus = truckLoadStatus;
    }

    public long getTruckLoadedSystemUserID() {
        return truckLoadedSystemUserID;
    }

    public void setTruckLoadedSystemUserID(long truckLoadedSystemUserID) {
        this.truckLoadedSystemUserID = truckLoadedSystemUserID;
    }

    public long getVertexPostingBatchId() {
        return vertexPostingBatchId;
    }

    public void setVertexPostingBatchId(long vertexPostingBatchId) {
        this.vertexPostingBatchId = vertexPostingBatchId;
    }

    public long getVertexQuoteBatchId() {
        return vertexQuoteBatchId;
    }

    public void setVertexQuoteBatchId(long vertexQuoteBatchId) {
        this.vertexQuoteBatchId = vertexQuoteBatchId;
    }

    public boolean isWearerMaintenanceReview() {
        return wearerMaintenanceReview;
    }

    public void setWearerMaintenanceReview(boolean wearerMaintenanceReview) {
        this.wearerMaintenanceReview = wearerMaintenanceReview;
    }

    /**
     * Overwrites every field, mainRouteControl and all recorded times included, so calling it on a
     * loaded instance drops that data; no line here touches the id kept by PersistentObject.
     */
    public void fillDefaultValues() {
        accountsReceivableReview = false;
        batchControlForDistributionStatus = 0;
        bulkPackedSystemUserID = 0;
        bulkPackingEnd = null;
        bulkPackingStart = null;
        bulkPackingStatus = 0;
        contactsReview = false;
        finalizationCompleteTimestamp = null;
        finalizationStatus = 0;
        invoiceAdjustmentReview = false;
        mainRouteControl = null;
        nextRoutePreview = false;
        nrContLeftBehindBelowMax = 0;
        nrContLeftBehindExceedingMax = 0;
        nrContainersMovedIn = 0;
        nrContainersMovedOut = 0;
        soilCountReview = false;
        taxStatus = 0;
        truckLoadEndTimestamp = null;
        truckLoadStartTimestamp = null;
        truckLoadStatus = 0;
        truckLoadedSystemUserID = 0;
        vertexPostingBatchId = 0;
        vertexQuoteBatchId = 0;
        wearerMaintenanceReview = false;
    }
}
