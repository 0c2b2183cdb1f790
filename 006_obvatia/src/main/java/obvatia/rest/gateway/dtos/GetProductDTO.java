/*
 * Describes one product as a flat set of mutable properties: codes and descriptions as strings,
 * flags as primitive booleans, counts and codes as ints and longs, and measures as float or
 * double. It also holds nested EmblemSpecificationDTO and ImageTypeDTO objects. Each getter
 * returns exactly what its setter stored, with no validation, conversion or defaulting beyond
 * Java's own field defaults. Every non-object field is primitive, so an unset number reads 0 and
 * an unset flag reads false, and a consumer cannot tell those from explicit values. Only the
 * string and nested-object fields can be null.
 */
package obvatia.rest.gateway.dtos;

public class GetProductDTO {

    /**
     * Stored as an int, while allowOrPackAsPackContent at the end of the field list is a boolean;
     * the two have separate setters, and nothing in this class ties their values together.
     */
    private int orPackContentAllowed;
    /**
     * Like the other int fields, this one accepts any int, negatives included, and reads 0 when
     * never set, so 0 cannot signal absence.
     */
    private int packType;
    private boolean active;
    private boolean alternativeSizeReservation;
    /**
     * Held as a float, so values are rounded to about seven significant digits; setting 0.1f, for
     * example, stores the nearest float, which prints as 0.1 but is slightly more than one tenth.
     */
    private float autoReplacement;
    /**
     * This and the other String codes below are stored exactly as passed, with no trimming, case
     * change or length check, and may be null.
     */
    private String code;
    private String colorCode;
    /**
     * An int rather than a boolean, so setConfirmProductOnPDA accepts values other than 0 and 1
     * and returns them unchanged.
     */
    private int confirmProductOnPDA;
    private String description;
    /**
     * A long holds any whole number of up to 18 digits (Long.MAX_VALUE has 19), so a 13-digit
     * value fits; leading zeros are not kept, because a number is stored rather than text.
     */
    private long eANNumber;
    /**
     * Stored by reference: the getter returns the very object passed to setEmblemSpecification, so
     * later edits to that object are visible here. The field is null until set.
     */
    private EmblemSpecificationDTO emblemSpecification;
    /**
     * An int code with no range check; it reads 0 when unset.
     */
    private int exchangeMethod;
    private String expirationCode;
    private String fabricCode;
    private String finishingCode;
    /**
     * A long, not a String code like productGroupCode; an unset value reads 0.
     */
    private long fulfillmentGroup;
    /**
     * Handled by reference in the same way as emblemSpecification; ImageTypeDTO itself holds only
     * strings.
     */
    private ImageTypeDTO imageType;
    /**
     * An int with no bounds; it reads 0 both when unset and when explicitly set to 0.
     */
    private int invoiceColumn;
    private String legacyCode;
    /**
     * longDescription, description and shortDescription are three independent strings; nothing
     * here enforces a length limit or a relation between them.
     */
    private String longDescription;
    private boolean lotNumberRequired;
    /**
     * No lower bound is enforced, so a negative count is stored as given.
     */
    private int maxWashes;
    /**
     * Another int count with no check, so a level below zero can be stored.
     */
    private int minActiveStockLevel;
    /**
     * A float, like autoReplacement, squareMeters and weight, so the same seven-digit precision
     * applies.
     */
    private float minimumTurnAround;
    /**
     * Three numbered slots instead of a list, so this DTO carries at most three such codes; each
     * is set and read independently and may be null.
     */
    private String modificationGroup1Code;
    private String modificationGroup2Code;
    private String modificationGroup3Code;
    private boolean occupancyRelated;
    private String orPackLabelLayoutCode;
    /**
     * A long, while most other counts in this class are ints; an unset amount reads 0.
     */
    private long packingAmount;
    private int packingProductType;
    /**
     * Any long is stored; nothing here checks it against the values of other products.
     */
    private long packingSequence;
    private String productGroupCode;
    private String productRankingCode;
    private int putUpType;
    /**
     * Like every boolean in this class, a primitive that reads false until set, so an omitted flag
     * and an explicit false look the same.
     */
    private boolean recordPassiveStock;
    private String registrationUnitCode;
    private String returnGradeCode;
    private String shortDescription;
    private String sizeTypeCode;
    /**
     * Stored as a bare int; the setter neither maps nor checks it.
     */
    private int soilCountMethod;
    private boolean specialSizeAllowed;
    /**
     * A float with no unit conversion; it keeps exactly the float value the caller passed.
     */
    private float squareMeters;
    private boolean sterile;
    /**
     * A numeric long rather than a code string; it reads 0 when unset.
     */
    private long supplierNumber;
    private String taxGroupCode;
    private String treatmentCheckSchemeCode;
    /**
     * The accessor names keep this field's spelling, so the bean property is typeOfMerchandize
     * exactly as written.
     */
    private int typeOfMerchandize;
    private boolean uniquePoolAllowed;
    /**
     * The only double in the class, with about 15 to 16 significant digits against the float
     * fields' seven; converting between the two types can round the value.
     */
    private double volumeUnits;
    private String washingProcessCode;
    private String weighingCategoryCode;
    /**
     * A float with no unit attached; negative, infinite or NaN values are stored without
     * complaint.
     */
    private float weight;
    /**
     * Set and read independently of the int field orPackContentAllowed at the top of the class.
     */
    private boolean allowOrPackAsPackContent;

    /**
     * Returns the raw stored int; no conversion to a boolean happens on the way out.
     */
    public int getOrPackContentAllowed() {

        return orPackContentAllowed;
    } //method closure

    public void setOrPackContentAllowed(final int orPackContentAllowed) {

        this.orPackContentAllowed = orPackContentAllowed;
    } //method closure

    public int getPackType() {

        return packType;
    } //method closure

    public void setPackType(final int packType) {

        this.packType = packType;
    } //method closure

    /**
     * Boolean fields use is-prefixed getters, the JavaBeans form, so bean-based tools see a
     * property named active.
     */
    public boolean isActive() {

        return active;
    } //method closure

    public void setActive(final boolean active) {

        this.active = active;
    } //method closure

    public boolean isAlternativeSizeReservation() {

        return alternativeSizeReservation;
    } //method closure

    public void setAlternativeSizeReservation(final boolean alternativeSizeReservation) {

        this.alternativeSizeReservation = alternativeSizeReservation;
    } //method closure

    /**
     * Returns the float as stored; widening it to double keeps the float's rounding, so 0.1f
     * becomes 0.10000000149011612.
     */
    public float getAutoReplacement() {

        return autoReplacement;
    } //method closure

    public void setAutoReplacement(final float autoReplacement) {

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

    public int getConfirmProductOnPDA() {

        return confirmProductOnPDA;
    } //method closure

    public void setConfirmProductOnPDA(final int confirmProductOnPDA) {

        this.confirmProductOnPDA = confirmProductOnPDA;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    public long getEANNumber() {

        return eANNumber;
    } //method closure

    public void setEANNumber(final long eANNumber) {

        this.eANNumber = eANNumber;
    } //method closure

    public EmblemSpecificationDTO getEmblemSpecification() {

        return emblemSpecification;
    } //method closure

    /**
     * Passing null clears the emblem specification; no check prevents it.
     */
    public void setEmblemSpecification(final EmblemSpecificationDTO emblemSpecification) {

        this.emblemSpecification = emblemSpecification;
    } //method closure

    public int getExchangeMethod() {

        return exchangeMethod;
    } //method closure

    public void setExchangeMethod(final int exchangeMethod) {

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

    public long getFulfillmentGroup() {

        return fulfillmentGroup;
    } //method closure

    public void setFulfillmentGroup(final long fulfillmentGroup) {

        this.fulfillmentGroup = fulfillmentGroup;
    } //method closure

    public ImageTypeDTO getImageType() {

        return imageType;
    } //method closure

    public void setImageType(final ImageTypeDTO imageType) {

        this.imageType = imageType;
    } //method closure

    public int getInvoiceColumn() {

        return invoiceColumn;
    } //method closure

    public void setInvoiceColumn(final int invoiceColumn) {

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

    public boolean isLotNumberRequired() {

        return lotNumberRequired;
    } //method closure

    public void setLotNumberRequired(final boolean lotNumberRequired) {

        this.lotNumberRequired = lotNumberRequired;
    } //method closure

    public int getMaxWashes() {

        return maxWashes;
    } //method closure

    public void setMaxWashes(final int maxWashes) {

        this.maxWashes = maxWashes;
    } //method closure

    public int getMinActiveStockLevel() {

        return minActiveStockLevel;
    } //method closure

    public void setMinActiveStockLevel(final int minActiveStockLevel) {

        this.minActiveStockLevel = minActiveStockLevel;
    } //method closure

    public float getMinimumTurnAround() {

        return minimumTurnAround;
    } //method closure

    public void setMinimumTurnAround(final float minimumTurnAround) {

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

    public boolean isOccupancyRelated() {

        return occupancyRelated;
    } //method closure

    public void setOccupancyRelated(final boolean occupancyRelated) {

        this.occupancyRelated = occupancyRelated;
    } //method closure

    public String getOrPackLabelLayoutCode() {

        return orPackLabelLayoutCode;
    } //method closure

    public void setOrPackLabelLayoutCode(final String orPackLabelLayoutCode) {

        this.orPackLabelLayoutCode = orPackLabelLayoutCode;
    } //method closure

    public long getPackingAmount() {

        return packingAmount;
    } //method closure

    public void setPackingAmount(final long packingAmount) {

        this.packingAmount = packingAmount;
    } //method closure

    public int getPackingProductType() {

        return packingProductType;
    } //method closure

    public void setPackingProductType(final int packingProductType) {

        this.packingProductType = packingProductType;
    } //method closure

    public long getPackingSequence() {

        return packingSequence;
    } //method closure

    public void setPackingSequence(final long packingSequence) {

        this.packingSequence = packingSequence;
    } //method closure

    public String getProductGroupCode() {

        return productGroupCode;
    } //method closure

    /**
     * No check links this code to fulfillmentGroup or to any other field.
     */
    public void setProductGroupCode(final String productGroupCode) {

        this.productGroupCode = productGroupCode;
    } //method closure

    public String getProductRankingCode() {

        return productRankingCode;
    } //method closure

    public void setProductRankingCode(final String productRankingCode) {

        this.productRankingCode = productRankingCode;
    } //method closure

    public int getPutUpType() {

        return putUpType;
    } //method closure

    public void setPutUpType(final int putUpType) {

        this.putUpType = putUpType;
    } //method closure

    public boolean isRecordPassiveStock() {

        return recordPassiveStock;
    } //method closure

    public void setRecordPassiveStock(final boolean recordPassiveStock) {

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

    public void setSizeTypeCode(final String sizeTypeCode) {

        this.sizeTypeCode = sizeTypeCode;
    } //method closure

    public int getSoilCountMethod() {

        return soilCountMethod;
    } //method closure

    public void setSoilCountMethod(final int soilCountMethod) {

        this.soilCountMethod = soilCountMethod;
    } //method closure

    public boolean isSpecialSizeAllowed() {

        return specialSizeAllowed;
    } //method closure

    public void setSpecialSizeAllowed(final boolean specialSizeAllowed) {

        this.specialSizeAllowed = specialSizeAllowed;
    } //method closure

    public float getSquareMeters() {

        return squareMeters;
    } //method closure

    public void setSquareMeters(final float squareMeters) {

        this.squareMeters = squareMeters;
    } //method closure

    public boolean isSterile() {

        return sterile;
    } //method closure

    public void setSterile(final boolean sterile) {

        this.sterile = sterile;
    } //method closure

    public long getSupplierNumber() {

        return supplierNumber;
    } //method closure

    public void setSupplierNumber(final long supplierNumber) {

        this.supplierNumber = supplierNumber;
    } //method closure

    public String getTaxGroupCode() {

        return taxGroupCode;
    } //method closure

    public void setTaxGroupCode(final String taxGroupCode) {

        this.taxGroupCode = taxGroupCode;
    } //method closure

    public String getTreatmentCheckSchemeCode() {

        return treatmentCheckSchemeCode;
    } //method closure

    public void setTreatmentCheckSchemeCode(final String treatmentCheckSchemeCode) {

        this.treatmentCheckSchemeCode = treatmentCheckSchemeCode;
    } //method closure

    public int getTypeOfMerchandize() {

        return typeOfMerchandize;
    } //method closure

    public void setTypeOfMerchandize(final int typeOfMerchandize) {

        this.typeOfMerchandize = typeOfMerchandize;
    } //method closure

    public boolean isUniquePoolAllowed() {

        return uniquePoolAllowed;
    } //method closure

    public void setUniquePoolAllowed(final boolean uniquePoolAllowed) {

        this.uniquePoolAllowed = uniquePoolAllowed;
    } //method closure

    public double getVolumeUnits() {

        return volumeUnits;
    } //method closure

    public void setVolumeUnits(final double volumeUnits) {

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

    public float getWeight() {

        return weight;
    } //method closure

    public void setWeight(final float weight) {

        this.weight = weight;
    } //method closure

    public boolean isAllowOrPackAsPackContent() {

        return allowOrPackAsPackContent;
    } //method closure

    public void setAllowOrPackAsPackContent(final boolean allowOrPackAsPackContent) {

        this.allowOrPackAsPackContent = allowOrPackAsPackContent;
    } //method closure
}//class closure
