/*
 * Carries one standard delivery line instruction without amount details: a date, a day number,
 * scheme and season codes, and the product key of type
 * UniqueProductListPerDistributionPointTypeDTO. Each setter only assigns and each getter only
 * returns, with no checks or derived values.
 */
package obvatia.rest.gateway.dtos;

public class StandardDeliveryLineInstructionTypeDTO {

    /**
     * All fields are wrapper types and start as null; this class does not define the unit of
     * dateActive.
     */
    private Long dateActive;
    private Integer dayNumber;
    private String deliverySchemeCode;
    private String seasonCode;
    /**
     * Holds a reference to a mutable bean, so two instructions given the same object share its
     * later changes.
     */
    private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;

    public Long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Integer getDayNumber() {

        return dayNumber;
    } //method closure

    public void setDayNumber(final Integer dayNumber) {

        this.dayNumber = dayNumber;
    } //method closure

    public String getDeliverySchemeCode() {

        return deliverySchemeCode;
    } //method closure

    public void setDeliverySchemeCode(final String deliverySchemeCode) {

        this.deliverySchemeCode = deliverySchemeCode;
    } //method closure

    public String getSeasonCode() {

        return seasonCode;
    } //method closure

    public void setSeasonCode(final String seasonCode) {

        this.seasonCode = seasonCode;
    } //method closure

    public UniqueProductListPerDistributionPointTypeDTO getUniqueProductListPerDistributionPoint() {

        return uniqueProductListPerDistributionPoint;
    } //method closure

    public void setUniqueProductListPerDistributionPoint(final UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint) {

        this.uniqueProductListPerDistributionPoint = uniqueProductListPerDistributionPoint;
    } //method closure
}//class closure
