/*
 * Holds the attributes of one product type as a flat mutable bean, with a getter and a setter per
 * field and no logic between them. Nearly all values are boxed, so any field not set stays null
 * rather than taking a primitive default. Fields named as codes are plain String values and
 * numbered options are Integer values, and neither is checked against any list here. The one
 * nested object, the emblem specification, is held by reference.
 */
package obvatia.rest.gateway.dtos;

/**
 * No constructor is declared, so the implicit no-argument one builds an instance with all fields
 * null, and the setters fill it one field at a time.
 */
public class ProductTypeDTO {

    /**
     * Unlike ProductSizeTypeDTO, where active is a primitive boolean, this flag is a Boolean and
     * can be null, so a caller testing getActive() directly in an if statement throws
     * NullPointerException when it was never set.
     */
    private Boolean active;
    private Boolean allowOrPackAsPackContent;
    private Boolean alternativeSizeReservation;
    /**
     * Double fields such as this one, minimumTurnAround, squareMeters and weight hold 64-bit
     * floating point values, so a decimal input like 0.1 is kept as the nearest binary value, not
     * exactly.
     */
    private Double autoReplacement;
    private String code;
    private String colorCode;
    /**
     * An Integer, not a Boolean, so the setter stores whatever number it gets, null included;
     * which values are allowed is decided by the code that reads it.
     */
    private Integer confirmProductOnPDA;
    private String description;
    /**
     * Kept as a Long, so the value is numeric: any leading zeros are not kept, and the largest
     * storable value is 9,223,372,036,854,775,807, which has 19 digits.
     */
    private Long eANNumber;
    /**
     * A nested object; the setter stores the reference it is given and the getter hands back that
     * same object, so changes made to it through either side show in this instance.
     */
    private EmblemSpecificationDTO emblemSpecification;
    /**
     * Integer option fields such as this one, fulfillmentGroup, invoiceColumn, packType,
     * putUpType, soilCountMethod and typeOfMerchandize are stored unchecked, with null meaning not
     * given.
     */
    private Integer exchangeMethod;
    private String expirationCode;
    private String fabricCode;
    private String finishingCode;
    private Integer fulfillmentGroup;
    private String imageCode;
    private Integer invoiceColumn;
    private String legacyCode;
    /**
     * The three description fields, description, longDescription and shortDescription, are
     * independent: setting one never fills or trims another, and no length limit is applied here.
     */
    private String longDescription;
    private Boolean lotNumberRequired;
    /**
     * Counts and levels such as maxWashes and minActiveStockLevel are Integer and may be null or
     * negative; no range is enforced by the setters.
     */
    private Integer maxWashes;
    private Integer minActiveStockLevel;
    private Double minimumTurnAround;
    /**
     * The three modification group codes are separate fields with separate accessors; nothing here
     * requires them to be filled in order or to differ from one another.
     */
    private String modificationGroup1Code;
    private String modificationGroup2Code;
    private String modificationGroup3Code;
    private Boolean occupancyRelated;
    /**
     * This Integer sits beside the Boolean allowOrPackAsPackContent; the two are stored
     * independently, so nothing here keeps them consistent.
     */
    private Integer orPackContentAllowed;
    private String orPackLabelLayoutCode;
    private Integer packType;
    /**
     * A Short, holding -32,768 to 32,767, whereas ProductSizeTypeDTO keeps packingAmount as a
     * Long; copying a size value above 32,767 into this field needs a narrowing cast, and for
     * example 40,000 cast to short becomes -25,536.
     */
    private Short packingAmount;
    private Integer packingProductType;
    private Integer packingSequence;
    private String productGroupCode;
    private String productRankingCode;
    private Integer putUpType;
    private Boolean recordPassiveStock;
    private String registrationUnitCode;
    private String returnGradeCode;
    private String shortDescription;
    private String sizeTypeCode;
    private Integer soilCountMethod;
    private Boolean specialSizeAllowed;
    /**
     * Double here but Float in ProductSizeTypeDTO; moving a value from this field to the size bean
     * narrows it to about 7 significant decimal digits, so 1.23456789 would come out close to
     * 1.2345679.
     */
    private Double squareMeters;
    private Boolean sterile;
    private String sterilizationProcessCode;
    /**
     * An Integer, so the largest supplier number it can carry is 2,147,483,647, and an unset
     * number is null rather than 0.
     */
    private Integer supplierNumber;
    private String taxGroupCode;
    private Integer typeOfMerchandize;
    private Boolean uniquePoolAllowed;
    /**
     * The only Float field in this class; with about 7 significant digits it holds less precision
     * than the Double fields around it.
     */
    private Float volumeUnits;
    private String washingProcessCode;
    private String weighingCategoryCode;
    /**
     * Like the other Double fields it may be null, and unboxing getWeight() into a double without
     * a null check throws NullPointerException.
     */
    private Double weight;

    /**
     * Returns the Boolean as stored, which is null until setActive is called with a value.
     */
    public Boolean getActive() {

        return active;
    } //method closure

    public void setActive(final Boolean active) {

        this.active = active;
    } //method closure

    public Boolean getAllowOrPackAsPackContent() {

        return allowOrPackAsPackContent;
    } //method closure

    public void setAllowOrPackAsPackContent(final Boolean allowOrPackAsPackContent) {

        this.allowOrPackAsPackContent = allowOrPackAsPackContent;
    } //method closure

    public Boolean getAlternativeSizeReservation() {

        return alternativeSizeReservation;
    } //method closure

    public void setAlternativeSizeReservation(final Boolean alternativeSizeReservation) {

        this.alternativeSizeReservation = alternativeSizeReservation;
    } //method closure

    public Double getAutoReplacement() {

        return autoReplacement;
    } //method closure

    public void setAutoReplacement(final Double autoReplacement) {

        this.autoReplacement = autoReplacement;
    } //method closure

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public String getColorCode() {

        return colorCode;
    } //method closure

    public void setColorCode(final String colorCode) {

        this.colorCode = colorCode;
    } //method closure

    public Integer getConfirmProductOnPDA() {

        return confirmProductOnPDA;
    } //method closure

    public void setConfirmProductOnPDA(final Integer confirmProductOnPDA) {

        this.confirmProductOnPDA = confirmProductOnPDA;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    /**
     * The accessor pair is spelled with the capitalised EAN prefix while the field begins with a
     * lower-case e; both name the same stored value.
     */
    public Long getEANNumber() {

        return eANNumber;
    } //method closure

    public void setEANNumber(final Long eANNumber) {

        this.eANNumber = eANNumber;
    } //method closure

    public EmblemSpecificationDTO getEmblemSpecification() {

        return emblemSpecification;
    } //method closure

    /**
     * Replaces the held reference without copying; passing null clears the nested specification.
     */
    public void setEmblemSpecification(final EmblemSpecificationDTO emblemSpecification) {

        this.emblemSpecification = emblemSpecification;
    } //method closure

    public Integer getExchangeMethod() {

        return exchangeMethod;
    } //method closure

    public void setExchangeMethod(final Integer exchangeMethod) {

        this.exchangeMethod = exchangeMethod;
    } //method closure

    public String getExpirationCode() {

        return expirationCode;
    } //method closure

    public void setExpirationCode(final String expirationCode) {

        this.expirationCode = expirationCode;
    } //method closure

    public String getFabricCode() {

        return fabricCode;
    } //method closure

    public void setFabricCode(final String fabricCode) {

        this.fabricCode = fabricCode;
    } //method closure

    public String getFinishingCode() {

        return finishingCode;
    } //method closure

    public void setFinishingCode(final String finishingCode) {

        this.finishingCode = finishingCode;
    } //method closure

    public Integer getFulfillmentGroup() {

        return fulfillmentGroup;
    } //method closure

    public void setFulfillmentGroup(final Integer fulfillmentGroup) {

        this.fulfillmentGroup = fulfillmentGroup;
    } //method closure

    public String getImageCode() {

        return imageCode;
    } //method closure

    public void setImageCode(final String imageCode) {

        this.imageCode = imageCode;
    } //method closure

    public Integer getInvoiceColumn() {

        return invoiceColumn;
    } //method closure

    public void setInvoiceColumn(final Integer invoiceColumn) {

        this.invoiceColumn = invoiceColumn;
    } //method closure

    public String getLegacyCode() {

        return legacyCode;
    } //method closure

    public void setLegacyCode(final String legacyCode) {

        this.legacyCode = legacyCode;
    } //method closure

    public String getLongDescription() {

        return longDescription;
    } //method closure

    public void setLongDescription(final String longDescription) {

        this.longDescription = longDescription;
    } //method closure

    public Boolean getLotNumberRequired() {

        return lotNumberRequired;
    } //method closure

    public void setLotNumberRequired(final Boolean lotNumberRequired) {

        this.lotNumberRequired = lotNumberRequired;
    } //method closure

    public Integer getMaxWashes() {

        return maxWashes;
    } //method closure

    public void setMaxWashes(final Integer maxWashes) {

        this.maxWashes = maxWashes;
    } //method closure

    public Integer getMinActiveStockLevel() {

        return minActiveStockLevel;
    } //method closure

    public void setMinActiveStockLevel(final Integer minActiveStockLevel) {

        this.minActiveStockLevel = minActiveStockLevel;
    } //method closure

    public Double getMinimumTurnAround() {

        return minimumTurnAround;
    } //method closure

    public void setMinimumTurnAround(final Double minimumTurnAround) {

        this.minimumTurnAround = minimumTurnAround;
    } //method closure

    public String getModificationGroup1Code() {

        return modificationGroup1Code;
    } //method closure

    public void setModificationGroup1Code(final String modificationGroup1Code) {

        this.modificationGroup1Code = modificationGroup1Code;
    } //method closure

    public String getModificationGroup2Code() {

        return modificationGroup2Code;
    } //method closure

    public void setModificationGroup2Code(final String modificationGroup2Code) {

        this.modificationGroup2Code = modificationGroup2Code;
    } //method closure

    public String getModificationGroup3Code() {

        return modificationGroup3Code;
    } //method closure

    public void setModificationGroup3Code(final String modificationGroup3Code) {

        this.modificationGroup3Code = modificationGroup3Code;
    } //method closure

    public Boolean getOccupancyRelated() {

        return occupancyRelated;
    } //method closure

    public void setOccupancyRelated(final Boolean occupancyRelated) {

        this.occupancyRelated = occupancyRelated;
    } //method closure

    public Integer getOrPackContentAllowed() {

        return orPackContentAllowed;
    } //method closure

    public void setOrPackContentAllowed(final Integer orPackContentAllowed) {

        this.orPackContentAllowed = orPackContentAllowed;
    } //method closure

    public String getOrPackLabelLayoutCode() {

        return orPackLabelLayoutCode;
    } //method closure

    public void setOrPackLabelLayoutCode(final String orPackLabelLayoutCode) {

        this.orPackLabelLayoutCode = orPackLabelLayoutCode;
    } //method closure

    public Integer getPackType() {

        return packType;
    } //method closure

    public void setPackType(final Integer packType) {

        this.packType = packType;
    } //method closure

    public Short getPackingAmount() {

        return packingAmount;
    } //method closure

    /**
     * Takes a Short, so callers with an int value must cast, for example (short) 12, or pass a
     * Short object.
     */
    public void setPackingAmount(final Short packingAmount) {

        this.packingAmount = packingAmount;
    } //method closure

    public Integer getPackingProductType() {

        return packingProductType;
    } //method closure

    public void setPackingProductType(final Integer packingProductType) {

        this.packingProductType = packingProductType;
    } //method closure

    public Integer getPackingSequence() {

        return packingSequence;
    } //method closure

    public void setPackingSequence(final Integer packingSequence) {

        this.packingSequence = packingSequence;
    } //method closure

    public String getProductGroupCode() {

        return productGroupCode;
    } //method closure

    public void setProductGroupCode(final String productGroupCode) {

        this.productGroupCode = productGroupCode;
    } //method closure

    public String getProductRankingCode() {

        return productRankingCode;
    } //method closure

    public void setProductRankingCode(final String productRankingCode) {

        this.productRankingCode = productRankingCode;
    } //method closure

    public Integer getPutUpType() {

        return putUpType;
    } //method closure

    public void setPutUpType(final Integer putUpType) {

        this.putUpType = putUpType;
    } //method closure

    public Boolean getRecordPassiveStock() {

        return recordPassiveStock;
    } //method closure

    public void setRecordPassiveStock(final Boolean recordPassiveStock) {

        this.recordPassiveStock = recordPassiveStock;
    } //method closure

    public String getRegistrationUnitCode() {

        return registrationUnitCode;
    } //method closure

    public void setRegistrationUnitCode(final String registrationUnitCode) {

        this.registrationUnitCode = registrationUnitCode;
    } //method closure

    public String getReturnGradeCode() {

        return returnGradeCode;
    } //method closure

    public void setReturnGradeCode(final String returnGradeCode) {

        this.returnGradeCode = returnGradeCode;
    } //method closure

    public String getShortDescription() {

        return shortDescription;
    } //method closure

    public void setShortDescription(final String shortDescription) {

        this.shortDescription = shortDescription;
    } //method closure

    public String getSizeTypeCode() {

        return sizeTypeCode;
    } //method closure

    /**
     * Stores the code string as given, including null or an empty string; no trimming or case
     * change is applied.
     */
    public void setSizeTypeCode(final String sizeTypeCode) {

        this.sizeTypeCode = sizeTypeCode;
    } //method closure

    public Integer getSoilCountMethod() {

        return soilCountMethod;
    } //method closure

    public void setSoilCountMethod(final Integer soilCountMethod) {

        this.soilCountMethod = soilCountMethod;
    } //method closure

    public Boolean getSpecialSizeAllowed() {

        return specialSizeAllowed;
    } //method closure

    public void setSpecialSizeAllowed(final Boolean specialSizeAllowed) {

        this.specialSizeAllowed = specialSizeAllowed;
    } //method closure

    public Double getSquareMeters() {

        return squareMeters;
    } //method closure

    /**
     * Accepts any Double, including NaN, infinities and negative values; nothing here checks the
     * area.
     */
    public void setSquareMeters(final Double squareMeters) {

        this.squareMeters = squareMeters;
    } //method closure

    public Boolean getSterile() {

        return sterile;
    } //method closure

    public void setSterile(final Boolean sterile) {

        this.sterile = sterile;
    } //method closure

    public String getSterilizationProcessCode() {

        return sterilizationProcessCode;
    } //method closure

    public void setSterilizationProcessCode(final String sterilizationProcessCode) {

        this.sterilizationProcessCode = sterilizationProcessCode;
    } //method closure

    public Integer getSupplierNumber() {

        return supplierNumber;
    } //method closure

    public void setSupplierNumber(final Integer supplierNumber) {

        this.supplierNumber = supplierNumber;
    } //method closure

    public String getTaxGroupCode() {

        return taxGroupCode;
    } //method closure

    public void setTaxGroupCode(final String taxGroupCode) {

        this.taxGroupCode = taxGroupCode;
    } //method closure

    public Integer getTypeOfMerchandize() {

        return typeOfMerchandize;
    } //method closure

    public void setTypeOfMerchandize(final Integer typeOfMerchandize) {

        this.typeOfMerchandize = typeOfMerchandize;
    } //method closure

    public Boolean getUniquePoolAllowed() {

        return uniquePoolAllowed;
    } //method closure

    public void setUniquePoolAllowed(final Boolean uniquePoolAllowed) {

        this.uniquePoolAllowed = uniquePoolAllowed;
    } //method closure

    public Float getVolumeUnits() {

        return volumeUnits;
    } //method closure

    public void setVolumeUnits(final Float volumeUnits) {

        this.volumeUnits = volumeUnits;
    } //method closure

    public String getWashingProcessCode() {

        return washingProcessCode;
    } //method closure

    public void setWashingProcessCode(final String washingProcessCode) {

        this.washingProcessCode = washingProcessCode;
    } //method closure

    public String getWeighingCategoryCode() {

        return weighingCategoryCode;
    } //method closure

    public void setWeighingCategoryCode(final String weighingCategoryCode) {

        this.weighingCategoryCode = weighingCategoryCode;
    } //method closure

    public Double getWeight() {

        return weight;
    } //method closure

    /**
     * Stores the value unchanged; units are not fixed by this class, so they must match what the
     * reading code expects.
     */
    public void setWeight(final Double weight) {

        this.weight = weight;
    } //method closure
}//class closure
