package obvatia.dto.garment;

import java.io.Serializable;
import obvatia.bl.plant.BusinessUnit;

public class DTOUniqueCustomerOwnedItem implements Serializable {

    private long customerID;
    private long finishingMethodID;
    private String primaryID;
    private BusinessUnit processingBU;
    private long productID;
    private long sizeDefinitionID;
    private long wearerEmploymentID;

    public long getCustomerID() {
        return customerID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public BusinessUnit getProcessingBU() {
        return processingBU;
    }

    public long getProductID() {
        return productID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }
}
