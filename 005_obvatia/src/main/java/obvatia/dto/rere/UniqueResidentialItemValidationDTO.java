/*
 * Holds the data of one unique residential item validation: the item id, its business unit,
 * whether a label is assigned, customer and client repair permissions, customer and client numbers
 * and names, and a required repair text. Only the item id has a getter; everything else is set
 * from Java and read back only through Jackson's field access.
 */
package obvatia.dto.rere;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.BusinessUnitDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueResidentialItemValidationDTO implements Serializable {

    private long uniqueResidentialItemID;
    /**
     * Holds the BusinessUnitDTO reference as set, so it is serialized as a nested object.
     */
    private BusinessUnitDTO businessUnit;
    private boolean labelAssigned;
    /**
     * The customer repair permission is an int while the client one is a boolean; the code gives
     * the int's values no meaning of its own.
     */
    private int allowCustomerRepair;
    private boolean allowClientRepair;
    private long customerID;
    private String customerNumber;
    private String customerName;
    private String clientNumber;
    private String clientName;
    private String requiredRepair;

    public long getUniqueResidentialItemID() {
        return uniqueResidentialItemID;
    }

    public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
        this.uniqueResidentialItemID = uniqueResidentialItemID;
    }

    public void setBusinessUnit(BusinessUnitDTO businessUnit) {
        this.businessUnit = businessUnit;
    }

    public void setLabelAssigned(boolean labelAssigned) {
        this.labelAssigned = labelAssigned;
    }

    public void setAllowCustomerRepair(int allowCustomerRepair) {
        this.allowCustomerRepair = allowCustomerRepair;
    }

    public void setAllowClientRepair(boolean allowClientRepair) {
        this.allowClientRepair = allowClientRepair;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setClientNumber(String clientNumber) {
        this.clientNumber = clientNumber;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setRequiredRepair(String requiredRepair) {
        this.requiredRepair = requiredRepair;
    }
}
