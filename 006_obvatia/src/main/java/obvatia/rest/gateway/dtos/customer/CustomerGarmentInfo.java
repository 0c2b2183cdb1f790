/*
 * Holds a customer's garment-handling settings as a mutable bean of booleans, ints and strings.
 * Each field is read by a get or is method and written by a set method that stores the argument
 * unchanged. No method validates values or links fields, so related settings such as a charge flag
 * and its day count must be kept consistent by the caller. The implicit constructor leaves
 * booleans false, ints 0 and strings null until the setters run.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerGarmentInfo {

    /**
     * Starts false, like every boolean here, so an unfilled object reports each garment option as
     * disabled.
     */
    private boolean allowAutomaticSales;
    /**
     * The charge flags are set individually, and any combination of them can be true at the same
     * time.
     */
    private boolean chargeLossCharge;
    /**
     * This flag and daysNoPrepCharge are stored separately; setting the day count does not switch
     * the charge on or off.
     */
    private boolean chargePrepCharge;
    /**
     * An int rather than a boolean, unlike the charge flags around it. It reads 0 until set and
     * takes any int.
     */
    private int chargeRepairs;
    /**
     * A separate int from chargeRepairs, so setting chargeRepairs leaves this value unchanged.
     */
    private int chargeRepairsCOG;
    private boolean chargeResidualValue;
    private boolean chargeRestockingFee;
    private boolean chargeStockCharge;
    private boolean chargeWashFirstIssue;
    private boolean codeGarmentsUniquely;
    /**
     * codeLabelLayoutCode and nameLabelLayoutCode are independent strings; a null in one does not
     * fall back to the other.
     */
    private String codeLabelLayoutCode;
    private boolean cogAllowedOnlyPLPC;
    /**
     * A free string stored as given, with no length or content check.
     */
    private String customerMarkingGarment;
    /**
     * daysNoPrepCharge and daysSpecialGrade are ints with no lower bound, so a negative count is
     * stored as passed.
     */
    private int daysNoPrepCharge;
    private int daysSpecialGrade;
    private boolean depositStockAllowed;
    /**
     * emblemSpecification and garmentRentSpecification are int codes that are kept exactly as set.
     */
    private int emblemSpecification;
    /**
     * firstDayGradeCode, firstIssueGradeCode and qualityGradeCode are three unrelated strings;
     * none is derived from another.
     */
    private String firstDayGradeCode;
    private String firstIssueGradeCode;
    private boolean flatRatedTypeCharge;
    private int garmentRentSpecification;
    /**
     * insurance and insurancePriceType are separate ints; setting one does not reset the other.
     */
    private int insurance;
    private int insurancePriceType;
    private boolean lockerManagement;
    private String nameLabelLayoutCode;
    /**
     * outscanSort, returnGarmentsOn and scansOnDeliveryNote are int codes stored without a range
     * check, reading 0 until set.
     */
    private int outscanSort;
    private String qualityGradeCode;
    private int returnGarmentsOn;
    private int scansOnDeliveryNote;
    private boolean seasonAutoFlagAllowed;
    /**
     * A free string that reads null until set.
     */
    private String serviceTeamCode;
    /**
     * Held apart from suppressPrintDelNote in CustomerDeliveryInfo; nothing keeps the two flags in
     * step.
     */
    private boolean suppressPrintDelNoteBatch;
    private boolean swingSuitDelivery;
    private boolean usesGarmentDispenser;

    public boolean isAllowAutomaticSales() {

        return allowAutomaticSales;
    } //method closure

    public void setAllowAutomaticSales(final boolean allowAutomaticSales) {

        this.allowAutomaticSales = allowAutomaticSales;
    } //method closure

    public boolean isChargeLossCharge() {

        return chargeLossCharge;
    } //method closure

    public void setChargeLossCharge(final boolean chargeLossCharge) {

        this.chargeLossCharge = chargeLossCharge;
    } //method closure

    public boolean isChargePrepCharge() {

        return chargePrepCharge;
    } //method closure

    public void setChargePrepCharge(final boolean chargePrepCharge) {

        this.chargePrepCharge = chargePrepCharge;
    } //method closure

    public int getChargeRepairs() {

        return chargeRepairs;
    } //method closure

    public void setChargeRepairs(final int chargeRepairs) {

        this.chargeRepairs = chargeRepairs;
    } //method closure

    public int getChargeRepairsCOG() {

        return chargeRepairsCOG;
    } //method closure

    /**
     * Any int is accepted and stored, including negative values.
     */
    public void setChargeRepairsCOG(final int chargeRepairsCOG) {

        this.chargeRepairsCOG = chargeRepairsCOG;
    } //method closure

    public boolean isChargeResidualValue() {

        return chargeResidualValue;
    } //method closure

    public void setChargeResidualValue(final boolean chargeResidualValue) {

        this.chargeResidualValue = chargeResidualValue;
    } //method closure

    public boolean isChargeRestockingFee() {

        return chargeRestockingFee;
    } //method closure

    public void setChargeRestockingFee(final boolean chargeRestockingFee) {

        this.chargeRestockingFee = chargeRestockingFee;
    } //method closure

    public boolean isChargeStockCharge() {

        return chargeStockCharge;
    } //method closure

    public void setChargeStockCharge(final boolean chargeStockCharge) {

        this.chargeStockCharge = chargeStockCharge;
    } //method closure

    public boolean isChargeWashFirstIssue() {

        return chargeWashFirstIssue;
    } //method closure

    public void setChargeWashFirstIssue(final boolean chargeWashFirstIssue) {

        this.chargeWashFirstIssue = chargeWashFirstIssue;
    } //method closure

    public boolean isCodeGarmentsUniquely() {

        return codeGarmentsUniquely;
    } //method closure

    public void setCodeGarmentsUniquely(final boolean codeGarmentsUniquely) {

        this.codeGarmentsUniquely = codeGarmentsUniquely;
    } //method closure

    public String getCodeLabelLayoutCode() {

        return codeLabelLayoutCode;
    } //method closure

    public void setCodeLabelLayoutCode(final String codeLabelLayoutCode) {

        this.codeLabelLayoutCode = codeLabelLayoutCode;
    } //method closure

    public boolean isCogAllowedOnlyPLPC() {

        return cogAllowedOnlyPLPC;
    } //method closure

    public void setCogAllowedOnlyPLPC(final boolean cogAllowedOnlyPLPC) {

        this.cogAllowedOnlyPLPC = cogAllowedOnlyPLPC;
    } //method closure

    public String getCustomerMarkingGarment() {

        return customerMarkingGarment;
    } //method closure

    public void setCustomerMarkingGarment(final String customerMarkingGarment) {

        this.customerMarkingGarment = customerMarkingGarment;
    } //method closure

    public int getDaysNoPrepCharge() {

        return daysNoPrepCharge;
    } //method closure

    public void setDaysNoPrepCharge(final int daysNoPrepCharge) {

        this.daysNoPrepCharge = daysNoPrepCharge;
    } //method closure

    public int getDaysSpecialGrade() {

        return daysSpecialGrade;
    } //method closure

    public void setDaysSpecialGrade(final int daysSpecialGrade) {

        this.daysSpecialGrade = daysSpecialGrade;
    } //method closure

    public boolean isDepositStockAllowed() {

        return depositStockAllowed;
    } //method closure

    public void setDepositStockAllowed(final boolean depositStockAllowed) {

        this.depositStockAllowed = depositStockAllowed;
    } //method closure

    public int getEmblemSpecification() {

        return emblemSpecification;
    } //method closure

    public void setEmblemSpecification(final int emblemSpecification) {

        this.emblemSpecification = emblemSpecification;
    } //method closure

    public String getFirstDayGradeCode() {

        return firstDayGradeCode;
    } //method closure

    public void setFirstDayGradeCode(final String firstDayGradeCode) {

        this.firstDayGradeCode = firstDayGradeCode;
    } //method closure

    public String getFirstIssueGradeCode() {

        return firstIssueGradeCode;
    } //method closure

    public void setFirstIssueGradeCode(final String firstIssueGradeCode) {

        this.firstIssueGradeCode = firstIssueGradeCode;
    } //method closure

    public boolean isFlatRatedTypeCharge() {

        return flatRatedTypeCharge;
    } //method closure

    public void setFlatRatedTypeCharge(final boolean flatRatedTypeCharge) {

        this.flatRatedTypeCharge = flatRatedTypeCharge;
    } //method closure

    public int getGarmentRentSpecification() {

        return garmentRentSpecification;
    } //method closure

    public void setGarmentRentSpecification(final int garmentRentSpecification) {

        this.garmentRentSpecification = garmentRentSpecification;
    } //method closure

    public int getInsurance() {

        return insurance;
    } //method closure

    public void setInsurance(final int insurance) {

        this.insurance = insurance;
    } //method closure

    public int getInsurancePriceType() {

        return insurancePriceType;
    } //method closure

    public void setInsurancePriceType(final int insurancePriceType) {

        this.insurancePriceType = insurancePriceType;
    } //method closure

    public boolean isLockerManagement() {

        return lockerManagement;
    } //method closure

    public void setLockerManagement(final boolean lockerManagement) {

        this.lockerManagement = lockerManagement;
    } //method closure

    public String getNameLabelLayoutCode() {

        return nameLabelLayoutCode;
    } //method closure

    public void setNameLabelLayoutCode(final String nameLabelLayoutCode) {

        this.nameLabelLayoutCode = nameLabelLayoutCode;
    } //method closure

    public int getOutscanSort() {

        return outscanSort;
    } //method closure

    public void setOutscanSort(final int outscanSort) {

        this.outscanSort = outscanSort;
    } //method closure

    public String getQualityGradeCode() {

        return qualityGradeCode;
    } //method closure

    public void setQualityGradeCode(final String qualityGradeCode) {

        this.qualityGradeCode = qualityGradeCode;
    } //method closure

    public int getReturnGarmentsOn() {

        return returnGarmentsOn;
    } //method closure

    public void setReturnGarmentsOn(final int returnGarmentsOn) {

        this.returnGarmentsOn = returnGarmentsOn;
    } //method closure

    public int getScansOnDeliveryNote() {

        return scansOnDeliveryNote;
    } //method closure

    public void setScansOnDeliveryNote(final int scansOnDeliveryNote) {

        this.scansOnDeliveryNote = scansOnDeliveryNote;
    } //method closure

    public boolean isSeasonAutoFlagAllowed() {

        return seasonAutoFlagAllowed;
    } //method closure

    public void setSeasonAutoFlagAllowed(final boolean seasonAutoFlagAllowed) {

        this.seasonAutoFlagAllowed = seasonAutoFlagAllowed;
    } //method closure

    public String getServiceTeamCode() {

        return serviceTeamCode;
    } //method closure

    public void setServiceTeamCode(final String serviceTeamCode) {

        this.serviceTeamCode = serviceTeamCode;
    } //method closure

    public boolean isSuppressPrintDelNoteBatch() {

        return suppressPrintDelNoteBatch;
    } //method closure

    public void setSuppressPrintDelNoteBatch(final boolean suppressPrintDelNoteBatch) {

        this.suppressPrintDelNoteBatch = suppressPrintDelNoteBatch;
    } //method closure

    public boolean isSwingSuitDelivery() {

        return swingSuitDelivery;
    } //method closure

    public void setSwingSuitDelivery(final boolean swingSuitDelivery) {

        this.swingSuitDelivery = swingSuitDelivery;
    } //method closure

    public boolean isUsesGarmentDispenser() {

        return usesGarmentDispenser;
    } //method closure

    public void setUsesGarmentDispenser(final boolean usesGarmentDispenser) {

        // The last field is set by a direct assignment like all the others, with no effect on
        // other fields.
        this.usesGarmentDispenser = usesGarmentDispenser;
    } //method closure
}//class closure
