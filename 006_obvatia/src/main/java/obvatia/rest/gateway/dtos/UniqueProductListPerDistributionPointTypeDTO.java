/*
 * Identifies one product line at one distribution point by customer, department and distribution
 * point numbers plus finishing method, product and size definition codes. The standard delivery
 * line DTOs of this package hold it by reference. Each setter only assigns and each getter only
 * returns.
 */
package obvatia.rest.gateway.dtos;

public class UniqueProductListPerDistributionPointTypeDTO {

    /**
     * Numbers are Long and codes are String, so every part of the key can be null; the class has
     * no equals or hashCode, so two instances with equal fields still count as different Set
     * elements or Map keys.
     */
    private Long customerNumber;
    private Long departmentNumber;
    private Long distributionPointNumber;
    private String finishingMethodCode;
    private String productCode;
    private String sizeDefinitionCode;

    public Long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final Long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final Long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public Long getDistributionPointNumber() {

        return distributionPointNumber;
    } //method closure

    public void setDistributionPointNumber(final Long distributionPointNumber) {

        this.distributionPointNumber = distributionPointNumber;
    } //method closure

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public String getSizeDefinitionCode() {

        return sizeDefinitionCode;
    } //method closure

    public void setSizeDefinitionCode(final String sizeDefinitionCode) {

        this.sizeDefinitionCode = sizeDefinitionCode;
    } //method closure
}//class closure
