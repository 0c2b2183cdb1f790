/*
 * Mutable set of six long ids (customer, activity, processingBu, plant department, department,
 * internalBu) passed around as one unit. Each id has a getter and setter, and Jackson serializes
 * them from the private fields.
 */
package obvatia.dto.plant;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CollectionForPlantDeptValidation implements Serializable {

    /**
     * All six ids are primitive longs, so a missing id cannot be null and shows up as 0 instead.
     */
    private long customerID;
    private long activityID;
    private long processingBuID;
    private long plantDepartmentID;
    private long departmentID;
    private long internalBuID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getActivityID() {
        return activityID;
    }

    public void setActivityID(long activityID) {
        this.activityID = activityID;
    }

    public long getProcessingBuID() {
        return processingBuID;
    }

    public void setProcessingBuID(long processingBuID) {
        this.processingBuID = processingBuID;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public void setPlantDepartmentID(long plantDepartmentID) {
        this.plantDepartmentID = plantDepartmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setInternalBuID(long internalBuID) {
        this.internalBuID = internalBuID;
    }

	public long getDepartmentID() {
		return departmentID;
	}

	public long getInternalBuID() {
		return internalBuID;
	}
}
