/*
 * Holds one consumption point: its own, customer and department identifiers, the department and
 * point numbers and names, a scan code, a bulk-department flag and an occupancy count. Values go
 * in only through setters and come out through Jackson's direct field access.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAConsumptionPointDTO implements Serializable {

    /**
     * Identifiers and numbers are separate fields. departmentID and departmentNumber, and
     * consumptionPointID and consumptionPointNumber, are set independently, and nothing here
     * checks that they agree.
     */
    private long consumptionPointID;
    private long customerID;
    private long departmentID;
    private long departmentNumber;
    private String departmentName;
    private long consumptionPointNumber;
    private String consumptionPointName;
    private String scanIDCode;
    /**
     * The flag defaults to false and occupancy to 0 until set, and occupancy has no range check.
     */
    private boolean bulkDepartmentYN;
    private int occupancy;

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setConsumptionPointNumber(long consumptionPointNumber) {
        this.consumptionPointNumber = consumptionPointNumber;
    }

    public void setConsumptionPointName(String consumptionPointName) {
        this.consumptionPointName = consumptionPointName;
    }

    public void setScanIDCode(String scanIDCode) {
        this.scanIDCode = scanIDCode;
    }

    public void setBulkDepartmentYN(boolean bulkDepartmentYN) {
        this.bulkDepartmentYN = bulkDepartmentYN;
    }

    public void setOccupancy(int occupancy) {
        this.occupancy = occupancy;
    }
}
