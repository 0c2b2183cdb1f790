/*
 * Flattens one unique residential item into plain values for the web. It carries client, customer
 * and stay ids with their names and descriptions, the product code and description, texts for
 * color, size, finishing method, washing process, flag and status, wash counts, a price with its
 * currency, weeks in use, and the dates of assignment and of scans. Related objects appear only as
 * ids or description strings, so the class needs nothing loaded beyond what a caller copies in.
 * The id is held by PersistentObject; every other value is set field by field.
 */
package obvatia.dto.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

public class DTOUniqueResidentialItemWeb extends PersistentObject {

    /**
     * assignDate is a java.sql.Date, while the three scan fields below are Timestamps, so scans
     * keep the time of day and the assignment keeps the date.
     */
    private Date assignDate;
    /**
     * Client id and client number are two distinct longs; neither is derived from the other here.
     */
    private long clientID;
    private String clientName;
    private long clientNumber;
    private String colorDesc;
    private long customerID;
    private String finishingMethodDesc;
    /**
     * Flag code and flag description are set separately, and nothing keeps them matching.
     */
    private String flagCode;
    private String flagDesc;
    /**
     * Stored as a number, not as a reference to a delivery note object.
     */
    private long lastClientDelNoteNumber;
    /**
     * Last in-scan and last out-scan are independent Timestamps; either may be null, and their
     * order is not checked.
     */
    private Timestamp lastInScanDate;
    private Timestamp lastOutScanDate;
    /**
     * Washes and rewashes are separate counters that both start at 0; neither is derived from the
     * other.
     */
    private int numberOfRewashes;
    private int numberOfWashes;
    /**
     * Price is a double, with the currency kept as a separate String, so the amount alone does not
     * say which currency it is in.
     */
    private double price;
    /**
     * The primary ID is a String, unlike the numeric ids, so it compares as text.
     */
    private String primaryID;
    private String productCode;
    private String productDesc;
    private String remark;
    private String roomNumber;
    private Timestamp scanDate;
    private String sizeDefinitionDesc;
    private String statusDesc;
    private String stayDesc;
    /**
     * stayID and stayDesc are paired but set independently.
     */
    private long stayID;
    /**
     * The product is held as a plain long id, alongside the code and description strings above.
     */
    private long uriProductID;
    private String washingProcessDesc;
    private String currency;
    /**
     * Weeks in use is an int supplied by the caller; it is not computed from assignDate here.
     */
    private int weeksInUse;

    /**
     * Passes -1 to the base as the id when none is given.
     */
    public DTOUniqueResidentialItemWeb() {
        this(-1);
    }

    /**
     * Sets only the id; every other field stays null, 0 or 0.0 until its setter runs.
     */
    public DTOUniqueResidentialItemWeb(long id) {
        super(id);
    }

    public Date getAssignDate() {
        return assignDate;
    }

    public void setAssignDate(Date assignDate) {
        this.assignDate = assignDate;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public String getColorDesc() {
        return colorDesc;
    }

    public void setColorDesc(String colorDesc) {
        this.colorDesc = colorDesc;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getFinishingMethodDesc() {
        return finishingMethodDesc;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public String getFlagCode() {
        return flagCode;
    }

    public void setFlagCode(String flagCode) {
        this.flagCode = flagCode;
    }

    public String getFlagDesc() {
        return flagDesc;
    }

    public void setFlagDesc(String flagDesc) {
        this.flagDesc = flagDesc;
    }

    public long getLastClientDelNoteNumber() {
        return lastClientDelNoteNumber;
    }

    public void setLastClientDelNoteNumber(long lastClientDelNoteNumber) {
        this.lastClientDelNoteNumber = lastClientDelNoteNumber;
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

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public Timestamp getScanDate() {
        return scanDate;
    }

    public void setScanDate(Timestamp scanDate) {
        this.scanDate = scanDate;
    }

    public String getSizeDefinitionDesc() {
        return sizeDefinitionDesc;
    }

    public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
        this.sizeDefinitionDesc = sizeDefinitionDesc;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getStayDesc() {
        return stayDesc;
    }

    public void setStayDesc(String stayDesc) {
        this.stayDesc = stayDesc;
    }

    public long getStayID() {
        return stayID;
    }

    public void setStayID(long stayID) {
        this.stayID = stayID;
    }

    public long getUriProductID() {
        return uriProductID;
    }

    public void setUriProductID(long uriProductID) {
        this.uriProductID = uriProductID;
    }

    public String getWashingProcessDesc() {
        return washingProcessDesc;
    }

    public void setWashingProcessDesc(String washingProcessDesc) {
        this.washingProcessDesc = washingProcessDesc;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getWeeksInUse() {
        return weeksInUse;
    }

    public void setWeeksInUse(int weeksInUse) {
        this.weeksInUse = weeksInUse;
    }
}
