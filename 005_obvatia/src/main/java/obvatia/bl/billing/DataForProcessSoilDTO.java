/*
 * Carries the ids and references for one soil-processing call: customer, department, distribution
 * point and delivery point ids, a size id, and two reference strings. The only constructor
 * requires the four location ids; the remaining fields are set afterwards through setters.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class DataForProcessSoilDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long customerID;
    private long deliveryPointID;
    private long departmentID;
    private long distributionPointID;
    private String referenceNumber;
    /**
     * The two reference strings are kept separately, and both are null until set.
     */
    private String referenceNumberUnrelatedLoan;
    /**
     * Not taken by the constructor, so it reads 0 until setSizeStarID is called.
     */
    private long sizeStarID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getReferenceNumberUnrelatedLoan() {
        return referenceNumberUnrelatedLoan;
    }

    public void setReferenceNumberUnrelatedLoan(String referenceNumberUnrelatedLoan) {
        this.referenceNumberUnrelatedLoan = referenceNumberUnrelatedLoan;
    }

    public long getSizeStarID() {
        return sizeStarID;
    }

    public void setSizeStarID(long sizeStarID) {
        this.sizeStarID = sizeStarID;
    }

    /**
     * Arguments come as customer, department, distribution point, then delivery point, which is
     * not the field order. All four are longs, so a swapped pair compiles without error.
     */
    public DataForProcessSoilDTO(long customerID, long departmentID, long distributionPointID, long deliveryPointID) {
        this.customerID = customerID;
        this.departmentID = departmentID;
        this.distributionPointID = distributionPointID;
        this.deliveryPointID = deliveryPointID;
    }
}
