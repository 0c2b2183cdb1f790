/*
 * Holds the settings of one product group: its code, description and legacy code, activity and tax
 * group codes, two exclusion flags, an active flag, and a set of turnover group codes, each in its
 * own field. Every field is a reference type, so each may be null when not given. The accessors
 * store and return values without checks, so nothing here requires codes to be non-empty or
 * distinct.
 */
package obvatia.rest.gateway.dtos;

public class ProductGroupDTO {

    /**
     * Boolean wrapper: true, false or null; unboxing null to boolean throws NullPointerException.
     */
    private Boolean active;
    private String activityCode;
    /**
     * Each TurnoverGroupCode field holds a code string on its own; nothing in this class ties one
     * to another or to the group's code.
     */
    private String advanceTurnoverGroupCode;
    /**
     * The group's own code, kept separate from legacyCode; neither is checked here.
     */
    private String code;
    private String correctionsTurnoverGroupCode;
    private String description;
    /**
     * The two exclude flags are independent Booleans, and each may be null.
     */
    private Boolean excludeCorrOrderDeliveries;
    private Boolean excludeCorrShortages;
    /**
     * Held alongside code, with no rule linking the two values.
     */
    private String legacyCode;
    private String lossTurnoverGroupCode;
    private String rentNotReturnedTurnoverGroupCode;
    private String rentTurnoverGroupCode;
    private String replacementTurnoverGroupCode;
    private String salesTurnoverGroupCode;
    /**
     * Plain string with no lookup or check against known tax groups here.
     */
    private String taxGroupCode;
    /**
     * Held apart from washTurnoverGroupCode; setting one leaves the other as it was.
     */
    private String washCOGTurnoverGroupCode;
    private String washTurnoverGroupCode;

    /**
     * Returns the wrapper as stored, possibly null.
     */
    public Boolean getActive() {

        return active;
    } //method closure

    public void setActive(final Boolean active) {

        this.active = active;
    } //method closure

    public String getActivityCode() {

        return activityCode;
    } //method closure

    public void setActivityCode(final String activityCode) {

        this.activityCode = activityCode;
    } //method closure

    public String getAdvanceTurnoverGroupCode() {

        return advanceTurnoverGroupCode;
    } //method closure

    public void setAdvanceTurnoverGroupCode(final String advanceTurnoverGroupCode) {

        this.advanceTurnoverGroupCode = advanceTurnoverGroupCode;
    } //method closure

    public String getCode() {

        return code;
    } //method closure

    /**
     * Stores the code as given; empty or null strings are accepted.
     */
    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public String getCorrectionsTurnoverGroupCode() {

        return correctionsTurnoverGroupCode;
    } //method closure

    public void setCorrectionsTurnoverGroupCode(final String correctionsTurnoverGroupCode) {

        this.correctionsTurnoverGroupCode = correctionsTurnoverGroupCode;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    /**
     * Stores the description reference unchanged, with no length limit applied here.
     */
    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    /**
     * Returns null when never set, so callers cannot treat it as false without a check.
     */
    public Boolean getExcludeCorrOrderDeliveries() {

        return excludeCorrOrderDeliveries;
    } //method closure

    public void setExcludeCorrOrderDeliveries(final Boolean excludeCorrOrderDeliveries) {

        this.excludeCorrOrderDeliveries = excludeCorrOrderDeliveries;
    } //method closure

    public Boolean getExcludeCorrShortages() {

        return excludeCorrShortages;
    } //method closure

    public void setExcludeCorrShortages(final Boolean excludeCorrShortages) {

        this.excludeCorrShortages = excludeCorrShortages;
    } //method closure

    public String getLegacyCode() {

        return legacyCode;
    } //method closure

    public void setLegacyCode(final String legacyCode) {

        this.legacyCode = legacyCode;
    } //method closure

    public String getLossTurnoverGroupCode() {

        return lossTurnoverGroupCode;
    } //method closure

    public void setLossTurnoverGroupCode(final String lossTurnoverGroupCode) {

        this.lossTurnoverGroupCode = lossTurnoverGroupCode;
    } //method closure

    public String getRentNotReturnedTurnoverGroupCode() {

        return rentNotReturnedTurnoverGroupCode;
    } //method closure

    public void setRentNotReturnedTurnoverGroupCode(final String rentNotReturnedTurnoverGroupCode) {

        this.rentNotReturnedTurnoverGroupCode = rentNotReturnedTurnoverGroupCode;
    } //method closure

    /**
     * Distinct from rentNotReturnedTurnoverGroupCode; each can be set independently.
     */
    public String getRentTurnoverGroupCode() {

        return rentTurnoverGroupCode;
    } //method closure

    public void setRentTurnoverGroupCode(final String rentTurnoverGroupCode) {

        this.rentTurnoverGroupCode = rentTurnoverGroupCode;
    } //method closure

    public String getReplacementTurnoverGroupCode() {

        return replacementTurnoverGroupCode;
    } //method closure

    public void setReplacementTurnoverGroupCode(final String replacementTurnoverGroupCode) {

        this.replacementTurnoverGroupCode = replacementTurnoverGroupCode;
    } //method closure

    public String getSalesTurnoverGroupCode() {

        return salesTurnoverGroupCode;
    } //method closure

    public void setSalesTurnoverGroupCode(final String salesTurnoverGroupCode) {

        this.salesTurnoverGroupCode = salesTurnoverGroupCode;
    } //method closure

    public String getTaxGroupCode() {

        return taxGroupCode;
    } //method closure

    public void setTaxGroupCode(final String taxGroupCode) {

        this.taxGroupCode = taxGroupCode;
    } //method closure

    public String getWashCOGTurnoverGroupCode() {

        return washCOGTurnoverGroupCode;
    } //method closure

    public void setWashCOGTurnoverGroupCode(final String washCOGTurnoverGroupCode) {

        this.washCOGTurnoverGroupCode = washCOGTurnoverGroupCode;
    } //method closure

    public String getWashTurnoverGroupCode() {

        return washTurnoverGroupCode;
    } //method closure

    /**
     * Replaces only this field; the other turnover group codes stay as they were.
     */
    public void setWashTurnoverGroupCode(final String washTurnoverGroupCode) {

        this.washTurnoverGroupCode = washTurnoverGroupCode;
    } //method closure
}//class closure
