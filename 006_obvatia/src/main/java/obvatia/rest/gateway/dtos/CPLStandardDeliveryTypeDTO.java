/*
 * Holds the standard delivery settings for a consumption point: yes/no options for clean return,
 * correcting over-deliveries and shortages, sterile delivery and zero lines. It also carries a
 * nested consumption point, a last packing date, a transport article code and count, a plant
 * department code, a truck load position, and an optional specific weighing category with its
 * code. It stores values only. Every field is a boxed type, so any setting not supplied is null
 * rather than false or zero.
 */
package obvatia.rest.gateway.dtos;

public class CPLStandardDeliveryTypeDTO {

    /**
     * Like the other flags, null means not given; unboxing it into a boolean throws
     * NullPointerException.
     */
    private Boolean cleanReturn;
    /**
     * A nested ConsumptionPointDeliveryTypeDTO naming the point by customer, department and
     * distribution point numbers; null when not given.
     */
    private ConsumptionPointDeliveryTypeDTO consumptionPointDelivery;
    private Boolean correctOverDeliveries;
    private Boolean correctShortages;
    private Boolean deliverSterile;
    private Boolean generateZeroLines;
    /**
     * A boxed Long that is null when unset; this class fixes neither its unit nor its time base.
     */
    private Long lastPackingDate;
    /**
     * A Byte holds only -128 to 127, so counts outside that range cannot be stored here; null when
     * not given.
     */
    private Byte numberOfTransportArticles;
    /**
     * Codes such as this one are kept as free strings, and nothing here checks them.
     */
    private String plantDepartmentCode;
    /**
     * Paired with specificWeighingCategoryCode below, but the class does not tie the two together,
     * so the code may be set while this flag is false or null.
     */
    private Boolean specificWeighingCategory;
    private String specificWeighingCategoryCode;
    private String transportArticleCode;
    private String truckLoadPosition;

    public Boolean getCleanReturn() {

        return cleanReturn;
    } //method closure

    public void setCleanReturn(final Boolean cleanReturn) {

        this.cleanReturn = cleanReturn;
    } //method closure

    public ConsumptionPointDeliveryTypeDTO getConsumptionPointDelivery() {

        return consumptionPointDelivery;
    } //method closure

    public void setConsumptionPointDelivery(final ConsumptionPointDeliveryTypeDTO consumptionPointDelivery) {

        this.consumptionPointDelivery = consumptionPointDelivery;
    } //method closure

    public Boolean getCorrectOverDeliveries() {

        return correctOverDeliveries;
    } //method closure

    public void setCorrectOverDeliveries(final Boolean correctOverDeliveries) {

        this.correctOverDeliveries = correctOverDeliveries;
    } //method closure

    public Boolean getCorrectShortages() {

        return correctShortages;
    } //method closure

    public void setCorrectShortages(final Boolean correctShortages) {

        this.correctShortages = correctShortages;
    } //method closure

    public Boolean getDeliverSterile() {

        return deliverSterile;
    } //method closure

    public void setDeliverSterile(final Boolean deliverSterile) {

        this.deliverSterile = deliverSterile;
    } //method closure

    public Boolean getGenerateZeroLines() {

        return generateZeroLines;
    } //method closure

    public void setGenerateZeroLines(final Boolean generateZeroLines) {

        this.generateZeroLines = generateZeroLines;
    } //method closure

    public Long getLastPackingDate() {

        return lastPackingDate;
    } //method closure

    public void setLastPackingDate(final Long lastPackingDate) {

        this.lastPackingDate = lastPackingDate;
    } //method closure

    public Byte getNumberOfTransportArticles() {

        return numberOfTransportArticles;
    } //method closure

    public void setNumberOfTransportArticles(final Byte numberOfTransportArticles) {

        this.numberOfTransportArticles = numberOfTransportArticles;
    } //method closure

    public String getPlantDepartmentCode() {

        return plantDepartmentCode;
    } //method closure

    public void setPlantDepartmentCode(final String plantDepartmentCode) {

        this.plantDepartmentCode = plantDepartmentCode;
    } //method closure

    public Boolean getSpecificWeighingCategory() {

        return specificWeighingCategory;
    } //method closure

    public void setSpecificWeighingCategory(final Boolean specificWeighingCategory) {

        this.specificWeighingCategory = specificWeighingCategory;
    } //method closure

    public String getSpecificWeighingCategoryCode() {

        return specificWeighingCategoryCode;
    } //method closure

    public void setSpecificWeighingCategoryCode(final String specificWeighingCategoryCode) {

        this.specificWeighingCategoryCode = specificWeighingCategoryCode;
    } //method closure

    public String getTransportArticleCode() {

        return transportArticleCode;
    } //method closure

    public void setTransportArticleCode(final String transportArticleCode) {

        this.transportArticleCode = transportArticleCode;
    } //method closure

    public String getTruckLoadPosition() {

        return truckLoadPosition;
    } //method closure

    public void setTruckLoadPosition(final String truckLoadPosition) {

        this.truckLoadPosition = truckLoadPosition;
    } //method closure
}//class closure
