/*
 * Collects the parameters of one soil-count processing call: the SoilCount itself, its date, the
 * customer, distribution point, washing process and cleanroom batch ids, and a set of booleans
 * describing the count's origin and what to load with it. There is only a no-arg constructor, so
 * callers set the fields they need. The rest keep Java defaults: false, 0 or null.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Date;

public class DTOSoilCountProcessing implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean alsoLoanProducts;
    /**
     * Independent of fromCleanroomBatch; setting one never sets the other.
     */
    private long cleanroomBatchID;
    /**
     * Typed java.sql.Date, the JDBC date type, and null until set.
     */
    private Date countDate;
    private long customerID;
    private long distributionPointID;
    private boolean forRouteAssistant;
    /**
     * fromCleanroomBatch, fromInscan and fromSoilCountEntryPerConsPoint are separate flags, as is
     * forRouteAssistant. Nothing here stops more than one being true, so the code reading them
     * decides which one wins.
     */
    private boolean fromCleanroomBatch;
    private boolean fromInscan;
    private boolean fromSoilCountEntryPerConsPoint;
    /**
     * loadCircInv, onlyExisting and alsoLoanProducts also default to false; each must be set
     * explicitly to take effect.
     */
    private boolean loadCircInv;
    private boolean onlyExisting;
    /**
     * Kept by reference rather than copied. Changes made to the SoilCount after setSoilCount show
     * through getSoilCount. If this bean is serialized while the SoilCount is not serializable,
     * Java throws NotSerializableException.
     */
    private SoilCount soilCount;
    private long washingProcessID;

    public DTOSoilCountProcessing() {
    }

    public boolean isAlsoLoanProducts() {
        return alsoLoanProducts;
    }

    public void setAlsoLoanProducts(boolean alsoLoanProducts) {
        this.alsoLoanProducts = alsoLoanProducts;
    }

    public long getCleanroomBatchID() {
        return cleanroomBatchID;
    }

    public void setCleanroomBatchID(long cleanroomBatchID) {
        this.cleanroomBatchID = cleanroomBatchID;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public boolean isForRouteAssistant() {
        return forRouteAssistant;
    }

    public void setForRouteAssistant(boolean forRouteAssistant) {
        this.forRouteAssistant = forRouteAssistant;
    }

    public boolean isFromCleanroomBatch() {
        return fromCleanroomBatch;
    }

    public void setFromCleanroomBatch(boolean fromCleanroomBatch) {
        this.fromCleanroomBatch = fromCleanroomBatch;
    }

    public boolean isFromInscan() {
        return fromInscan;
    }

    public void setFromInscan(boolean fromInscan) {
        this.fromInscan = fromInscan;
    }

    public boolean isFromSoilCountEntryPerConsPoint() {
        return fromSoilCountEntryPerConsPoint;
    }

    public void setFromSoilCountEntryPerConsPoint(boolean fromSoilCountEntryPerConsPoint) {
        this.fromSoilCountEntryPerConsPoint = fromSoilCountEntryPerConsPoint;
    }

    public boolean isLoadCircInv() {
        return loadCircInv;
    }

    public void setLoadCircInv(boolean loadCircInv) {
        this.loadCircInv = loadCircInv;
    }

    public boolean isOnlyExisting() {
        return onlyExisting;
    }

    public void setOnlyExisting(boolean onlyExisting) {
        this.onlyExisting = onlyExisting;
    }

    public SoilCount getSoilCount() {
        return soilCount;
    }

    public void setSoilCount(SoilCount soilCount) {
        this.soilCount = soilCount;
    }

    public long getWashingProcessID() {
        return washingProcessID;
    }

    public void setWashingProcessID(long washingProcessID) {
        this.washingProcessID = washingProcessID;
    }
}
