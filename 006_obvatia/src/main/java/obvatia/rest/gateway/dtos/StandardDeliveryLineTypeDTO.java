/*
 * Carries one standard delivery line: its active, inactive and change dates, scheme and season
 * codes, rent and free-of-charge quantities, a renewal flag and period, a packing remark, a list
 * of delivery amounts and the product key. It is a mutable bean whose setters only assign and
 * whose getters only return. No method checks that the dates are in order or that the renewal
 * period lies inside the active period. Every field is a wrapper or reference type, so each starts
 * as null.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class StandardDeliveryLineTypeDTO {

    /**
     * Boolean rather than boolean, so an unset flag reads as null, and unboxing it in a condition
     * throws NullPointerException.
     */
    private Boolean averageBasedStandard;
    /**
     * dateActive, dateInactive and dateOfChange are independent Long values; this class does not
     * define their unit and never compares them, so an inactive date before the active one is
     * accepted.
     */
    private Long dateActive;
    private Long dateInactive;
    private Long dateOfChange;
    private String deliverySchemeCode;
    /**
     * Quantities are Integer, so null means unset and is distinct from zero; the setters do not
     * check the sign, so negative values are accepted.
     */
    private Integer fixedRentQuantity;
    private Integer freeQtyFrequency;
    private String location;
    private Integer qtyFreeOfCharge;
    private String remarkForPackingInstructions;
    /**
     * renewal and the renewal start and end dates are stored independently: setting renewal to
     * false does not clear the dates, and the dates may be set while renewal is null.
     */
    private Boolean renewal;
    private Long renewalEndDate;
    private Long renewalStartDate;
    private String seasonCode;
    /**
     * The list reference is stored and returned as is, so a caller that adds to the returned list
     * changes this line's amounts.
     */
    private List<StandardDeliveryAmountTypeDTO> standardDeliveryAmount;
    private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;

    public Boolean getAverageBasedStandard() {

        return averageBasedStandard;
    } //method closure

    public void setAverageBasedStandard(final Boolean averageBasedStandard) {

        this.averageBasedStandard = averageBasedStandard;
    } //method closure

    public Long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Long getDateOfChange() {

        return dateOfChange;
    } //method closure

    public void setDateOfChange(final Long dateOfChange) {

        this.dateOfChange = dateOfChange;
    } //method closure

    public String getDeliverySchemeCode() {

        return deliverySchemeCode;
    } //method closure

    public void setDeliverySchemeCode(final String deliverySchemeCode) {

        this.deliverySchemeCode = deliverySchemeCode;
    } //method closure

    public Integer getFixedRentQuantity() {

        return fixedRentQuantity;
    } //method closure

    public void setFixedRentQuantity(final Integer fixedRentQuantity) {

        this.fixedRentQuantity = fixedRentQuantity;
    } //method closure

    public Integer getFreeQtyFrequency() {

        return freeQtyFrequency;
    } //method closure

    public void setFreeQtyFrequency(final Integer freeQtyFrequency) {

        this.freeQtyFrequency = freeQtyFrequency;
    } //method closure

    public String getLocation() {

        return location;
    } //method closure

    public void setLocation(final String location) {

        this.location = location;
    } //method closure

    public Integer getQtyFreeOfCharge() {

        return qtyFreeOfCharge;
    } //method closure

    public void setQtyFreeOfCharge(final Integer qtyFreeOfCharge) {

        this.qtyFreeOfCharge = qtyFreeOfCharge;
    } //method closure

    public String getRemarkForPackingInstructions() {

        return remarkForPackingInstructions;
    } //method closure

    public void setRemarkForPackingInstructions(final String remarkForPackingInstructions) {

        this.remarkForPackingInstructions = remarkForPackingInstructions;
    } //method closure

    public Boolean getRenewal() {

        return renewal;
    } //method closure

    public void setRenewal(final Boolean renewal) {

        this.renewal = renewal;
    } //method closure

    public Long getRenewalEndDate() {

        return renewalEndDate;
    } //method closure

    public void setRenewalEndDate(final Long renewalEndDate) {

        this.renewalEndDate = renewalEndDate;
    } //method closure

    public Long getRenewalStartDate() {

        return renewalStartDate;
    } //method closure

    public void setRenewalStartDate(final Long renewalStartDate) {

        this.renewalStartDate = renewalStartDate;
    } //method closure

    public String getSeasonCode() {

        return seasonCode;
    } //method closure

    public void setSeasonCode(final String seasonCode) {

        this.seasonCode = seasonCode;
    } //method closure

    public List<StandardDeliveryAmountTypeDTO> getStandardDeliveryAmount() {

        return standardDeliveryAmount;
    } //method closure

    /**
     * Replaces the whole list reference; passing null makes getStandardDeliveryAmount return null
     * rather than an empty list.
     */
    public void setStandardDeliveryAmount(final List<StandardDeliveryAmountTypeDTO> standardDeliveryAmount) {

        this.standardDeliveryAmount = standardDeliveryAmount;
    } //method closure

    public UniqueProductListPerDistributionPointTypeDTO getUniqueProductListPerDistributionPoint() {

        return uniqueProductListPerDistributionPoint;
    } //method closure

    public void setUniqueProductListPerDistributionPoint(final UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint) {

        this.uniqueProductListPerDistributionPoint = uniqueProductListPerDistributionPoint;
    } //method closure
}//class closure
