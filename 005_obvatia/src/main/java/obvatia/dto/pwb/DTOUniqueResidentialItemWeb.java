package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOUniqueResidentialItemWeb implements Serializable {

    private Date assignDate;
    private long clientID;
    private String clientName;
    private long clientNumber;
    private String colorDesc;
    private long customerID;
    private String finishingMethodDesc;
    private String flagCode;
    private String flagDesc;
    private long ID;
    private long lastClientDelNoteNumber;
    private Timestamp lastInScanDate;
    private Timestamp lastOutScanDate;
    private int numberOfRewashes;
    private int numberOfWashes;
    private int price;
    private String primaryID;
    private String productCode;
    private String productDesc;
    private String remark;
    private String roomNumber;
    private Timestamp scanDate;
    private String sizeDefinitionDesc;
    private String statusDesc;
    private String stayDesc;
    private long stayID;
    private long uriProductID;
    private String washingProcessDesc;

    public Date getAssignDate() {
        return assignDate;
    }

    public void setAssignDate(Date assignDate) {
        this.assignDate = assignDate;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public void setColorDesc(String colorDesc) {
        this.colorDesc = colorDesc;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public void setFlagCode(String flagCode) {
        this.flagCode = flagCode;
    }

    public void setFlagDesc(String flagDesc) {
        this.flagDesc = flagDesc;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setLastClientDelNoteNumber(long lastClientDelNoteNumber) {
        this.lastClientDelNoteNumber = lastClientDelNoteNumber;
    }

    public void setLastInScanDate(Timestamp lastInScanDate) {
        this.lastInScanDate = lastInScanDate;
    }

    public void setLastOutScanDate(Timestamp lastOutScanDate) {
        this.lastOutScanDate = lastOutScanDate;
    }

    public void setNumberOfRewashes(int numberOfRewashes) {
        this.numberOfRewashes = numberOfRewashes;
    }

    public void setNumberOfWashes(int numberOfWashes) {
        this.numberOfWashes = numberOfWashes;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setScanDate(Timestamp scanDate) {
        this.scanDate = scanDate;
    }

    public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
        this.sizeDefinitionDesc = sizeDefinitionDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setStayDesc(String stayDesc) {
        this.stayDesc = stayDesc;
    }

    public void setStayID(long stayID) {
        this.stayID = stayID;
    }

    public void setUriProductID(long uriProductID) {
        this.uriProductID = uriProductID;
    }

    public void setWashingProcessDesc(String washingProcessDesc) {
        this.washingProcessDesc = washingProcessDesc;
    }
}
