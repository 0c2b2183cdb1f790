/*
 * A distribution point of a customer, tying its own ID to a department ID, a delivery point ID, a
 * number, a description, a POV barcode, a driver instruction text and an active flag. Only setters
 * exist, so it is filled in code and serialized by Jackson straight from the fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DistributionPointDTO implements Serializable {

    private long distributionPointID;
    private long customerID;
    private String distributionPointDescription;
    /**
     * The fields are primitive longs, so an unset departmentID or deliveryPointID goes out as 0
     * and can never be null.
     */
    private long departmentID;
    private long deliveryPointID;
    private long distributionPointNumber;
    /**
     * povBarcode and driverInstruction are Strings and go out as JSON null when unset.
     */
    private String povBarcode;
    private String driverInstruction;
    private boolean activeYn;

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setDistributionPointDescription(String distributionPointDescription) {
        this.distributionPointDescription = distributionPointDescription;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public void setDistributionPointNumber(long distributionPointNumber) {
        this.distributionPointNumber = distributionPointNumber;
    }

    public void setPovBarcode(String povBarcode) {
        this.povBarcode = povBarcode;
    }

    public void setDriverInstruction(String driverInstruction) {
        this.driverInstruction = driverInstruction;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }
}
