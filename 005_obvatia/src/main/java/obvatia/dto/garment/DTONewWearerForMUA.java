package obvatia.dto.garment;

import java.io.Serializable;

public class DTONewWearerForMUA implements Serializable {

    private String customerCRMNumber;
    private long customerID;
    private long customerLanguageID;
    private String customerName;
    private long customerNumber;
    private String departmentDescription;
    private String emailAddress;
    private int emailStatus;
    private String wearerFullName;
    private long wearerID;
    private long wearerNumber;

    public String getCustomerCRMNumber() {
        return customerCRMNumber;
    }

    public void setCustomerCRMNumber(String customerCRMNumber) {
        this.customerCRMNumber = customerCRMNumber;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setCustomerLanguageID(long customerLanguageID) {
        this.customerLanguageID = customerLanguageID;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public void setWearerFullName(String wearerFullName) {
        this.wearerFullName = wearerFullName;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }
}
