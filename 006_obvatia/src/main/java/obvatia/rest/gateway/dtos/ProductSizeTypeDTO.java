/*
 * Carries the attributes of one product size as a plain mutable bean: each private field has a
 * getter that returns it as stored and a setter that replaces it, with no validation, defaulting
 * or derived values, so any checks fall to the code that fills or reads it.
 */
package obvatia.rest.gateway.dtos;

public class ProductSizeTypeDTO {

    private String code;
    /**
     * Boxed Long, Boolean and Float fields start as null and so can tell an unset value from zero
     * or false; callers unboxing them must handle null first.
     */
    private Long packingAmount;
    private Boolean specialSize;
    private Float squareMeters;
    private Float theoreticalWeight;
    /**
     * Primitive fields start at false and 0, so an instance never given these values reads as
     * inactive with sequence number 0.
     */
    private boolean active;
    private String description;
    private int sequenceNumber;

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public Long getPackingAmount() {

        return packingAmount;
    } //method closure

    public void setPackingAmount(final Long packingAmount) {

        this.packingAmount = packingAmount;
    } //method closure

    public Boolean getSpecialSize() {

        return specialSize;
    } //method closure

    public void setSpecialSize(final Boolean specialSize) {

        this.specialSize = specialSize;
    } //method closure

    public Float getSquareMeters() {

        return squareMeters;
    } //method closure

    public void setSquareMeters(final Float squareMeters) {

        this.squareMeters = squareMeters;
    } //method closure

    public Float getTheoreticalWeight() {

        return theoreticalWeight;
    } //method closure

    public void setTheoreticalWeight(final Float theoreticalWeight) {

        this.theoreticalWeight = theoreticalWeight;
    } //method closure

    public boolean isActive() {

        return active;
    } //method closure

    public void setActive(final boolean active) {

        this.active = active;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    public int getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final int sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure
}//class closure
