/*
 * Flat snapshot of what is shown for a scanned unique residential item. It holds identifiers and
 * display text for the batch and master batch, client, customer and address, department and room,
 * product and group, size, finishing method, route, stay, status, sorting hints, presort and
 * cabinet position, plus a warning and flags. Apart from the flags list, values are primitives,
 * strings and dates rather than entity references, so later changes to source entities do not
 * reach an existing instance. Each field has a plain getter and setter with no checks, and
 * PWBException can carry an instance.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class URIScanInfo extends PersistentObject {

    /**
     * assigned, customerPoolScan, rescanned and finishingMethodPrintStickerAtOutscan default to
     * false until set.
     */
    private boolean assigned;
    private String batchCode;
    /**
     * batchColorHexa, batchColorNumber and batchColorDescription are three independent fields;
     * nothing here derives one from another.
     */
    private String batchColorHexa;
    /**
     * batchDate is a java.sql.Date, while stayChangeDate below is a Timestamp that also keeps the
     * time of day.
     */
    private Date batchDate;
    private String batchDayDescription;
    /**
     * batchID, batchNumber, inscanBatchID, masterBatchID and masterBatchNumber are separate longs;
     * setting one never updates another, and each reads 0 until set.
     */
    private long batchID;
    private long batchNumber;
    private int boxNumber;
    /**
     * The delivery-note number and its sequence number are stored separately as long and int.
     */
    private long clientDelNoteNumber;
    private int clientDelNoteSeqNumber;
    /**
     * clientID and clientNumber, like customerID and customerNumber, are distinct values held side
     * by side.
     */
    private long clientID;
    private String clientName;
    private long clientNumber;
    /**
     * The customer address is split into three strings that are null until set.
     */
    private String customerAddressCity;
    private String customerAddressStreet;
    private String customerAddressZIP;
    private long customerID;
    private String customerName;
    private long customerNumber;
    private boolean customerPoolScan;
    private String departmentDescription;
    private int departmentNo;
    private String finishingMethodCode;
    private String finishingMethodDescr;
    private long finishingMethodID;
    /**
     * Copied as a plain boolean, so it does not follow later changes to the finishing method.
     */
    private boolean finishingMethodPrintStickerAtOutscan;
    /**
     * Raw ArrayList held by reference: setFlags stores the caller's list and getFlags returns that
     * same list, so changes made through either side are shared. It is null until set.
     */
    private ArrayList flags;
    /**
     * This field is separate from the id passed to the superclass; the constructor does not assign
     * it, so it reads 0 until setId is called.
     */
    private long id;
    private long inscanBatchID;
    private long masterBatchID;
    private long masterBatchNumber;
    private String productCode;
    private String productDescription;
    private String productGroupCode;
    private String productGroupDescription;
    private long productID;
    private boolean rescanned;
    private String roomNo;
    private String routeDescription;
    private int routeNumber;
    private String sizeCode;
    private String sizeDescription;
    private long sizeID;
    /**
     * sortingInfo is an int, while sortingInfo1, sortingInfo2 and sortingInfoColor are strings;
     * all four are set independently.
     */
    private int sortingInfo;
    private String sortingInfo1;
    private String sortingInfo2;
    private String sortingInfoColor;
    private String statusDescription;
    private String stayDescription;
    private String uriPrimaryID;
    /**
     * Null until set.
     */
    private String warning;
    private String batchProductionCode;
    /**
     * batchWeek and batchYear are stored as given and are not computed from batchDate here; both
     * read 0 until set.
     */
    private int batchWeek;
    private int batchYear;
    private int clientPresortNumber;
    /**
     * Text codes only; no numeric row or position is held here.
     */
    private String positionCode;
    private String rowCode;
    /**
     * stayChangeDate and stayNr are set independently of stayDescription.
     */
    private Timestamp stayChangeDate;
    private int stayNr;
    private int batchColorNumber;
    private String batchColorDescription;
    /**
     * Reads 0 until set.
     */
    private int noOfImages;

    public URIScanInfo() {
        this(-1);
    }

    public URIScanInfo(long id) {
        super(id);
    }

    public boolean isAssigned() {
        return assigned;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getBatchColorHexa() {
        return batchColorHexa;
    }

    public void setBatchColorHexa(String batchColorHexa) {
        this.batchColorHexa = batchColorHexa;
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public String getBatchDayDescription() {
        return batchDayDescription;
    }

    public void setBatchDayDescription(String batchDayDescription) {
        this.batchDayDescription = batchDayDescription;
    }

    public long getBatchID() {
        return batchID;
    }

    public void setBatchID(long batchID) {
        this.batchID = batchID;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(int boxNumber) {
        this.boxNumber = boxNumber;
    }

    public long getClientDelNoteNumber() {
        return clientDelNoteNumber;
    }

    public void setClientDelNoteNumber(long clientDelNoteNumber) {
        this.clientDelNoteNumber = clientDelNoteNumber;
    }

    public int getClientDelNoteSeqNumber() {
        return clientDelNoteSeqNumber;
    }

    public void setClientDelNoteSeqNumber(int clientDelNoteSeqNumber) {
        this.clientDelNoteSeqNumber = clientDelNoteSeqNumber;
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

    public String getCustomerAddressCity() {
        return customerAddressCity;
    }

    public void setCustomerAddressCity(String customerAddressCity) {
        this.customerAddressCity = customerAddressCity;
    }

    public String getCustomerAddressStreet() {
        return customerAddressStreet;
    }

    public void setCustomerAddressStreet(String customerAddressStreet) {
        this.customerAddressStreet = customerAddressStreet;
    }

    public String getCustomerAddressZIP() {
        return customerAddressZIP;
    }

    public void setCustomerAddressZIP(String customerAddressZIP) {
        this.customerAddressZIP = customerAddressZIP;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public boolean isCustomerPoolScan() {
        return customerPoolScan;
    }

    public void setCustomerPoolScan(boolean customerPoolScan) {
        this.customerPoolScan = customerPoolScan;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public int getDepartmentNo() {
        return departmentNo;
    }

    public void setDepartmentNo(int departmentNo) {
        this.departmentNo = departmentNo;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public String getFinishingMethodDescr() {
        return finishingMethodDescr;
    }

    public void setFinishingMethodDescr(String finishingMethodDescr) {
        this.finishingMethodDescr = finishingMethodDescr;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public boolean isFinishingMethodPrintStickerAtOutscan() {
        return finishingMethodPrintStickerAtOutscan;
    }

    public void setFinishingMethodPrintStickerAtOutscan(boolean finishingMethodPrintStickerAtOutscan) {
        this.finishingMethodPrintStickerAtOutscan = finishingMethodPrintStickerAtOutscan;
    }

    /**
     * Returns the stored list itself, so changes to it alter this object's flags.
     */
    public ArrayList getFlags() {
        return flags;
    }

    public void setFlags(ArrayList flags) {
        this.flags = flags;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInscanBatchID() {
        return inscanBatchID;
    }

    public void setInscanBatchID(long inscanBatchID) {
        this.inscanBatchID = inscanBatchID;
    }

    public long getMasterBatchID() {
        return masterBatchID;
    }

    public void setMasterBatchID(long masterBatchID) {
        this.masterBatchID = masterBatchID;
    }

    public long getMasterBatchNumber() {
        return masterBatchNumber;
    }

    public void setMasterBatchNumber(long masterBatchNumber) {
        this.masterBatchNumber = masterBatchNumber;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductGroupCode() {
        return productGroupCode;
    }

    public void setProductGroupCode(String productGroupCode) {
        this.productGroupCode = productGroupCode;
    }

    public String getProductGroupDescription() {
        return productGroupDescription;
    }

    public void setProductGroupDescription(String productGroupDescription) {
        this.productGroupDescription = productGroupDescription;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public boolean isRescanned() {
        return rescanned;
    }

    public void setRescanned(boolean rescanned) {
        this.rescanned = rescanned;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public int getSortingInfo() {
        return sortingInfo;
    }

    public void setSortingInfo(int sortingInfo) {
        this.sortingInfo = sortingInfo;
    }

    public String getSortingInfo1() {
        return sortingInfo1;
    }

    public void setSortingInfo1(String sortingInfo1) {
        this.sortingInfo1 = sortingInfo1;
    }

    public String getSortingInfo2() {
        return sortingInfo2;
    }

    public void setSortingInfo2(String sortingInfo2) {
        this.sortingInfo2 = sortingInfo2;
    }

    public String getSortingInfoColor() {
        return sortingInfoColor;
    }

    public void setSortingInfoColor(String sortingInfoColor) {
        this.sortingInfoColor = sortingInfoColor;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getStayDescription() {
        return stayDescription;
    }

    public void setStayDescription(String stayDescription) {
        this.stayDescription = stayDescription;
    }

    public String getUriPrimaryID() {
        return uriPrimaryID;
    }

    public void setUriPrimaryID(String uriPrimaryID) {
        this.uriPrimaryID = uriPrimaryID;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getBatchProductionCode() {
        return batchProductionCode;
    }

    public void setBatchProductionCode(String batchProductionCode) {
        this.batchProductionCode = batchProductionCode;
    }

    public int getBatchWeek() {
        return batchWeek;
    }

    public void setBatchWeek(int batchWeek) {
        this.batchWeek = batchWeek;
    }

    public int getBatchYear() {
        return batchYear;
    }

    public void setBatchYear(int batchYear) {
        this.batchYear = batchYear;
    }

    public int getClientPresortNumber() {
        return clientPresortNumber;
    }

    public void setClientPresortNumber(int clientPresortNumber) {
        this.clientPresortNumber = clientPresortNumber;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public Timestamp getStayChangeDate() {
        return stayChangeDate;
    }

    public void setStayChangeDate(Timestamp stayChangeDate) {
        this.stayChangeDate = stayChangeDate;
    }

    public int getStayNr() {
        return stayNr;
    }

    public void setStayNr(int stayNr) {
        this.stayNr = stayNr;
    }

    public int getBatchColorNumber() {
        return batchColorNumber;
    }

    public void setBatchColorNumber(int batchColorNumber) {
        this.batchColorNumber = batchColorNumber;
    }

    public String getBatchColorDescription() {
        return batchColorDescription;
    }

    public void setBatchColorDescription(String batchColorDescription) {
        this.batchColorDescription = batchColorDescription;
    }

    public int getNoOfImages() {
        return noOfImages;
    }

    public void setNoOfImages(int noOfImages) {
        this.noOfImages = noOfImages;
    }
}
