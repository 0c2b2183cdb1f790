/*
 * One department of a customer: ID, customer ID, department number, description, active flag and a
 * service days string. Only id has a getter, and Jackson writes the rest out from the fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DepartmentDTO implements Serializable {

    private long id;
    private long customerID;
    private int departmentNumber;
    private String departmentDescription;
    private boolean activeYn;

    /**
     * serviceDays is a free String that nothing here parses or checks, so its format depends on
     * the code that fills it.
     */
    private String serviceDays;
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setDepartmentNumber(int departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

    public void setServiceDays(String serviceDays) {
        this.serviceDays = serviceDays;
    }
}
