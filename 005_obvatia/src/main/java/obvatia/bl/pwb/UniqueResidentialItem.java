/*
 * Holds the persisted state of one individually identified item as a mutable record. It links the
 * item to a business unit, client, stay, status and last out-scan delivery note, and keeps scan,
 * change, repair and rewash times, counters, a price and two identifier strings. Every accessor
 * reads or writes one field and nothing else, so no setter keeps related fields in step. A caller
 * that changes status, stay or a counter must also set the matching date or "last" field itself.
 * UniqueResidentialItemProduct extends this record, and its factory method copies some of these
 * fields through the getters.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

/**
 * Mutable entity with no validation; every field starts at the Java default (null, 0 or 0.0) until
 * a setter is called.
 */
public class UniqueResidentialItem extends PersistentObject {

    /**
     * Held by reference: the setter stores the caller's list as given and the getter returns that
     * same list, so adding or removing flags through either one changes what this item reports.
     */
    private List<UniqueResidentialItemFlag> allUniqueResidentialItemFlags;
    private BusinessUnit businessunit;
    private Client client;
    private String depDescription;
    private int depNumber;
    private String depRoomNumber;
    /**
     * A day-level java.sql.Date, while lastChangeTimestamp is a Timestamp; the two are set
     * independently and nothing here keeps them in agreement.
     */
    private Date lastChangeDate;
    /**
     * Scan and status-change times use Timestamp, which carries the time of day down to
     * nanoseconds, whereas the repair, rewash, change and print dates use java.sql.Date.
     */
    private Timestamp lastInScanDate;
    private Timestamp lastOutScanDate;
    private ClientDeliveryNote lastOutscanDelNote;
    private Date lastRepairDate;
    private Date lastRewashDate;
    /**
     * Kept apart from status; setStatus leaves this field untouched, so a caller that wants the
     * previous status kept must copy it here before changing status.
     */
    private Status lastStatus;
    /**
     * Separate from stay in the same way; neither setter updates the other or lastStayDate.
     */
    private Stay lastStay;
    private Timestamp lastStayDate;
    /**
     * The three counters are plain ints with no increment method here; a caller raises one by get,
     * add one, set, and any int, including a negative one, is accepted.
     */
    private int numberOfRepairs;
    private int numberOfRewashes;
    private int numberOfWashes;
    private double price;
    private String primaryid;
    private Date printDate;
    private String remark;
    private String secondaryid;
    private int sequenceNumber;
    private Status status;
    private Timestamp statusChangeDate;
    private Stay stay;
    private int numberOfImages;
    private Timestamp lastChangeTimestamp;

    /**
     * Delegates to the id constructor with -1, the same value the other entity classes here pass
     * from their no-argument constructors.
     */
    public UniqueResidentialItem() {
        this(-1);
    }

    public UniqueResidentialItem(long id) {
        super(id);
    }

    public List<UniqueResidentialItemFlag> getAllUniqueResidentialItemFlags() {
        return allUniqueResidentialItemFlags;
    }

    public void setAllUniqueResidentialItemFlags(List<UniqueResidentialItemFlag> allUniqueResidentialItemFlags) {
        this.allUniqueResidentialItemFlags = allUniqueResidentialItemFlags;
    }

    public BusinessUnit getBusinessunit() {
        return businessunit;
    }

    public void setBusinessunit(BusinessUnit businessunit) {
        this.businessunit = businessunit;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getDepDescription() {
        return depDescription;
    }

    public void setDepDescription(String depDescription) {
        this.depDescription = depDescription;
    }

    public int getDepNumber() {
        return depNumber;
    }

    public void setDepNumber(int depNumber) {
        this.depNumber = depNumber;
    }

    public String getDepRoomNumber() {
        return depRoomNumber;
    }

    public void setDepRoomNumber(String depRoomNumber) {
        this.depRoomNumber = depRoomNumber;
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public Timestamp getLastInScanDate() {
        return lastInScanDate;
    }

    public void setLastInScanDate(Timestamp lastInScanDate) {
        this.lastInScanDate = lastInScanDate;
    }

    public Timestamp getLastOutScanDate() {
        return lastOutScanDate;
    }

    public void setLastOutScanDate(Timestamp lastOutScanDate) {
        this.lastOutScanDate = lastOutScanDate;
    }

    public ClientDeliveryNote getLastOutscanDelNote() {
        return lastOutscanDelNote;
    }

    public void setLastOutscanDelNote(ClientDeliveryNote lastOutscanDelNote) {
        this.lastOutscanDelNote = lastOutscanDelNote;
    }

    public Date getLastRepairDate() {
        return lastRepairDate;
    }

    public void setLastRepairDate(Date lastRepairDate) {
        this.lastRepairDate = lastRepairDate;
    }

    public Date getLastRewashDate() {
        return lastRewashDate;
    }

    public void setLastRewashDate(Date lastRewashDate) {
        this.lastRewashDate = lastRewashDate;
    }

    public Status getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(Status lastStatus) {
        this.lastStatus = lastStatus;
    }

    public Stay getLastStay() {
        return lastStay;
    }

    public void setLastStay(Stay lastStay) {
        this.lastStay = lastStay;
    }

    public Timestamp getLastStayDate() {
        return lastStayDate;
    }

    public void setLastStayDate(Timestamp lastStayDate) {
        this.lastStayDate = lastStayDate;
    }

    public int getNumberOfRepairs() {
        return numberOfRepairs;
    }

    public void setNumberOfRepairs(int numberOfRepairs) {
        this.numberOfRepairs = numberOfRepairs;
    }

    public int getNumberOfRewashes() {
        return numberOfRewashes;
    }

    public void setNumberOfRewashes(int numberOfRewashes) {
        this.numberOfRewashes = numberOfRewashes;
    }

    public int getNumberOfWashes() {
        return numberOfWashes;
    }

    public void setNumberOfWashes(int numberOfWashes) {
        this.numberOfWashes = numberOfWashes;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPrimaryid() {
        return primaryid;
    }

    public void setPrimaryid(String primaryid) {
        this.primaryid = primaryid;
    }

    public Date getPrintDate() {
        return printDate;
    }

    public void setPrintDate(Date printDate) {
        this.printDate = printDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSecondaryid() {
        return secondaryid;
    }

    public void setSecondaryid(String secondaryid) {
        this.secondaryid = secondaryid;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Timestamp getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Timestamp statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
    }

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }

    public int getNumberOfImages() {
        return numberOfImages;
    }

    public void setNumberOfImages(int numberOfImages) {
        this.numberOfImages = numberOfImages;
    }

    public Timestamp getLastChangeTimestamp() {
        return lastChangeTimestamp;
    }

    /**
     * Does not touch lastChangeDate; set both when a change must be recorded at both day and time
     * precision.
     */
    public void setLastChangeTimestamp(Timestamp lastChangeTimestamp) {
        this.lastChangeTimestamp = lastChangeTimestamp;
    }
}
