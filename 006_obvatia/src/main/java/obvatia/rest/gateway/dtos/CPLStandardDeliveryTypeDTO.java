package obvatia.rest.gateway.dtos;

public class CPLStandardDeliveryTypeDTO {

    private Boolean cleanReturn;
    private Object consumptionPointDelivery;
    private Boolean correctOverDeliveries;
    private Boolean correctShortages;
    private Boolean deliverSterile;
    private Boolean generateZeroLines;
    private Long lastPackingDate;
    private Byte numberOfTransportArticles;
    private Object plantDepartmentCode;
    private Boolean specificWeighingCategory;
    private Object specificWeighingCategoryCode;
    private Object transportArticleCode;
    private String truckLoadPosition;

    public Boolean getCleanReturn() {

        return cleanReturn;
    } //method closure

    public void setCleanReturn(final Boolean cleanReturn) {

        this.cleanReturn = cleanReturn;
    } //method closure

    public Object getConsumptionPointDelivery() {

        return consumptionPointDelivery;
    } //method closure

    public void setConsumptionPointDelivery(final Object consumptionPointDelivery) {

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

    public Object getPlantDepartmentCode() {

        return plantDepartmentCode;
    } //method closure

    public void setPlantDepartmentCode(final Object plantDepartmentCode) {

        this.plantDepartmentCode = plantDepartmentCode;
    } //method closure

    public Boolean getSpecificWeighingCategory() {

        return specificWeighingCategory;
    } //method closure

    public void setSpecificWeighingCategory(final Boolean specificWeighingCategory) {

        this.specificWeighingCategory = specificWeighingCategory;
    } //method closure

    public Object getSpecificWeighingCategoryCode() {

        return specificWeighingCategoryCode;
    } //method closure

    public void setSpecificWeighingCategoryCode(final Object specificWeighingCategoryCode) {

        this.specificWeighingCategoryCode = specificWeighingCategoryCode;
    } //method closure

    public Object getTransportArticleCode() {

        return transportArticleCode;
    } //method closure

    public void setTransportArticleCode(final Object transportArticleCode) {

        this.transportArticleCode = transportArticleCode;
    } //method closure

    public String getTruckLoadPosition() {

        return truckLoadPosition;
    } //method closure

    public void setTruckLoadPosition(final String truckLoadPosition) {

        this.truckLoadPosition = truckLoadPosition;
    } //method closure
}//class closure
