/*
 * Collects what is needed about one new wearer: the customer by id, number, CRM number, name and
 * language id, the department description, the wearer by id, number and full name, an email
 * address and status, and a password. Every field has a plain getter and setter with no checks,
 * and the class relies on Java serialization.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTONewWearerForMUA implements Serializable {

    private String customerCRMNumber;
    private long customerID;
    /**
     * Kept as an id only; no language name or code is held here.
     */
    private long customerLanguageID;
    private String customerName;
    private long customerNumber;
    private String departmentDescription;
    private String emailAddress;
    /**
     * An int status whose values are not defined in this class.
     */
    private int emailStatus;
    private String wearerFullName;
    /**
     * wearerID and wearerNumber are separate longs; setting one does not change the other.
     */
    private long wearerID;
    private long wearerNumber;
    /**
     * Stored and returned exactly as set; since the class is Serializable with only primitive and
     * String fields, Java serialization writes this field along with every other.
     */
    private String password;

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

    public long getCustomerLanguageID() {
        return customerLanguageID;
    }

    public void setCustomerLanguageID(long customerLanguageID) {
        this.customerLanguageID = customerLanguageID;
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

    public String getDepartmentDescription() {
        return departmentDescription;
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

    public int getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public String getWearerFullName() {
        return wearerFullName;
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

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
