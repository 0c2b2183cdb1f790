/*
 * Data holder with a getter and setter for each field, which it stores as given without
 * validation.
 */
package obvatia.rest.client.dtos;

public class ContainerCheckScanDTO {

    private String departmentDescription;
    private String distributionPointDescription;
    /**
     * A primitive boolean, so it reads false when never set.
     */
    private boolean emptyContainer;
    /**
     * Kept as a long rather than a date type, and 0 when never set; its unit is not fixed here.
     */
    private long expectedDeliveryDate;

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public String getDistributionPointDescription() {
        return distributionPointDescription;
    }

    public void setDistributionPointDescription(String distributionPointDescription) {
        this.distributionPointDescription = distributionPointDescription;
    }

    public boolean isEmptyContainer() {
        return emptyContainer;
    }

    public void setEmptyContainer(boolean emptyContainer) {
        this.emptyContainer = emptyContainer;
    }

    public long getExpectedDeliveryDate() {
        return expectedDeliveryDate;
    }

    public void setExpectedDeliveryDate(long expectedDeliveryDate) {
        this.expectedDeliveryDate = expectedDeliveryDate;
    }
}
