/*
 * Collects the keys of a unique customer-owned item: the customer, product, size definition,
 * finishing method and wearer employment IDs, a primary ID string and the processing BusinessUnit.
 * Each value is a plain field with a direct getter and setter, and nothing here ties the values to
 * one another.
 */
package obvatia.dto.garment;

import obvatia.bl.plant.BusinessUnit;

import java.io.Serializable;

public class DTOUniqueCustomerOwnedItem implements Serializable {

    /**
     * The five long IDs start at 0 until set; this class never checks that they refer to existing
     * records.
     */
    private long customerID;
    private long finishingMethodID;
    /**
     * Unlike the other identifiers, primaryID is a String, and it starts null.
     */
    private String primaryID;
    private BusinessUnit processingBU;
    private long productID;
    private long sizeDefinitionID;
    private long wearerEmploymentID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public BusinessUnit getProcessingBU() {
        return processingBU;
    }

    public void setProcessingBU(BusinessUnit processingBU) {
        this.processingBU = processingBU;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }
}
