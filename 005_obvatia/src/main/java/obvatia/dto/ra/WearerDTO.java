/*
 * Describes one wearer: identifiers, name fields, locker data and active dates, plus two lists of
 * the wearer's inventory lines and work orders. Most scalar fields have setters only, and Jackson
 * still writes them out because it reads fields of any visibility. The two lists are created empty
 * with the object and are never replaced, so callers fill them through their getters.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerDTO implements Serializable {

    /**
     * wearerID and customerID are the only scalar fields with getters, so they are the only ones
     * other Java code can read back.
     */
    private long wearerID;
    private long customerID;
    private long wearerEmploymentID;
    private long wearerNumber;
    private String fullName;
    private String firstName;
    private String emblemName;
    private String remark;
    private String adminNumber;
    private long departmentID;
    private long functionID;
    private long lockerID;
    private String bankCode;
    private String lockerCode;

    /**
     * Both dates are long values; while unset they hold 0.
     */
    private long dateActive;
    private long dateInactive;
    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setFunctionID(long functionID) {
        this.functionID = functionID;
    }

    public void setLockerID(long lockerID) {
        this.lockerID = lockerID;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setLockerCode(String lockerCode) {
        this.lockerCode = lockerCode;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    /**
     * Final and created with the object, so neither list is ever null; each getter returns the
     * live list, and adding to it changes this wearer directly.
     */
    private final List<WearerInventoryDTO> wearerInventoriesList = new ArrayList<>();
    private final List<WorkOrderDTO> workOrderList = new ArrayList<>();

    public List<WearerInventoryDTO> getWearerInventoriesList() {
        return wearerInventoriesList;
    }

    public List<WorkOrderDTO> getWorkOrderList() {
        return workOrderList;
    }
}
