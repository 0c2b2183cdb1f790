/*
 * Identifies a consumption point by three numbers: customer, department and distribution point.
 * All three are primitive longs, so an unset number reads as 0 and cannot be told apart from an
 * explicit 0. CPLStandardDeliveryTypeDTO holds one of these.
 */
package obvatia.rest.gateway.dtos;

public class ConsumptionPointDeliveryTypeDTO {

    private long customerNumber;
    private long departmentNumber;
    private long distributionPointNumber;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public long getDistributionPointNumber() {

        return distributionPointNumber;
    } //method closure

    public void setDistributionPointNumber(final long distributionPointNumber) {

        this.distributionPointNumber = distributionPointNumber;
    } //method closure
}//class closure
