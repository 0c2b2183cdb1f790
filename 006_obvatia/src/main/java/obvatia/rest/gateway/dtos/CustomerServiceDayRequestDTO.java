/*
 * Carries the parameters of a service day request on top of GatewayRequestDTO. These include
 * department, distribution point, product, size definition, finishing method, language, year and a
 * show-planned-for-past flag. The class also defines eight visit status codes, 1 to 8, as public
 * int constants for other code to compare against. Department and distribution point numbers are
 * primitives that read 0 when not set. The year and the flag are boxed, so they stay null when not
 * set.
 */
package obvatia.rest.gateway.dtos;

public class CustomerServiceDayRequestDTO extends GatewayRequestDTO {

    private long departmentNumber;
    private long distributionPointNumber;
    private String finishingMethodCode;
    private String languageCode;
    private String productCode;
    /**
     * A Character rather than a Boolean, so the flag travels as a single character, and null means
     * it was not supplied.
     */
    private Character showPlannedForPast;
    private String sizeDefinitionCode;
    /**
     * Integer, so an omitted year stays null instead of reading as year 0.
     */
    private Integer yearNumber;

    /**
     * Visit status of a day in the service day scheme; the day schemes hold these values.
     */
    public static final int VISIT_STATUS_DELIVERY_DAY = 1;
    /**
     * Constants 2 and 3 have a double underscore in their names, and code must refer to them
     * exactly as written.
     */
    public static final int VISIT_STATUS__DELIVERY_DAY_AND_NON_BUSINESS_DAY = 2;
    public static final int VISIT_STATUS__NON_DELIVERY_DAY_AND_NON_BUSINESS_DAY = 3;
    public static final int VISIT_STATUS_TEMPORARY_STOP = 4;
    public static final int VISIT_STATUS_PERMANENT_STOP = 5;
    public static final int VISIT_STATUS_DELIVERY_DAY_WITHOUT_ACTIVE_OR_FUTURE_ROUTE_STOP = 6;
    public static final int VISIT_STATUS_EXTRA_VISIT_DAY = 7;
    /**
     * This is the last of the eight codes, which run from 1 to 8 without gaps. As plain ints, they
     * are not enforced on any field that holds a status.
     */
    public static final int VISIT_STATUS_VISIT_DAY_ON_SCHEDULED_DELIVERY_DAY = 8;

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
