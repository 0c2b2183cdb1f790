package obvatia.rest.gateway.dtos;

public class CustomerServiceDayRequestDTO {

    private long customerNumber;
    private long departmentNumber;
    private long distributionPointNumber;
    private String finishingMethodCode;
    private String languageCode;
    private String productCode;
    private Character showPlannedForPast;
    private String sizeDefinitionCode;
    private Integer yearNumber;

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

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public String getLanguageCode() {

        return languageCode;
    } //method closure

    public void setLanguageCode(final String languageCode) {

        this.languageCode = languageCode;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public Character getShowPlannedForPast() {

        return showPlannedForPast;
    } //method closure

    public void setShowPlannedForPast(final Character showPlannedForPast) {

        this.showPlannedForPast = showPlannedForPast;
    } //method closure

    public String getSizeDefinitionCode() {

        return sizeDefinitionCode;
    } //method closure

    public void setSizeDefinitionCode(final String sizeDefinitionCode) {

        this.sizeDefinitionCode = sizeDefinitionCode;
    } //method closure

    public Integer getYearNumber() {

        return yearNumber;
    } //method closure

    public void setYearNumber(final Integer yearNumber) {

        this.yearNumber = yearNumber;
    } //method closure
}//class closure
