package obvatia.rest.gateway.dtos;

/**
 * Request to change a flex field; values left out (null) stay as they are. The data type cannot be changed.
 */
public class ModifyFlexFieldDTO {

    private String dialog;
    private String flexFieldGroupCode;
    private String code;
    private String newCode;
    private String description;
    /**
     * Every field here is a reference type, so each can be null and, as the class comment says,
     * leave the current value in place. A primitive field could not express that.
     */
    private Integer dataType;
    private Integer length;
    private Integer decimals;
    /**
     * Min, max and the default number are stored with no check that min is at most max or that the
     * default lies between them.
     */
    private Double minValue;
    private Double maxValue;
    private Double defaultNumberValue;
    private String defaultStringValue;
    /**
     * Boolean like active and mandatory, so null is distinct from false and leaves the current
     * value as it is.
     */
    private Boolean defaultDateValue;
    private String toolTip;
    private Boolean active;
    private Boolean mandatory;

    public String getDialog() {

        return dialog;
    } //method closure

    public void setDialog(final String dialog) {

        this.dialog = dialog;
    } //method closure

    public String getFlexFieldGroupCode() {

        return flexFieldGroupCode;
    } //method closure

    public void setFlexFieldGroupCode(final String flexFieldGroupCode) {

        this.flexFieldGroupCode = flexFieldGroupCode;
    } //method closure

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public String getNewCode() {

        return newCode;
    } //method closure

    public void setNewCode(final String newCode) {

        this.newCode = newCode;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    public Integer getDataType() {

        return dataType;
    } //method closure

    public void setDataType(final Integer dataType) {

        this.dataType = dataType;
    } //method closure

    public Integer getLength() {

        return length;
    } //method closure

    public void setLength(final Integer length) {

        this.length = length;
    } //method closure

    public Integer getDecimals() {

        return decimals;
    } //method closure

    public void setDecimals(final Integer decimals) {

        this.decimals = decimals;
    } //method closure

    public Double getMinValue() {

        return minValue;
    } //method closure

    public void setMinValue(final Double minValue) {

        this.minValue = minValue;
    } //method closure

    public Double getMaxValue() {

        return maxValue;
    } //method closure

    public void setMaxValue(final Double maxValue) {

        this.maxValue = maxValue;
    } //method closure

    public Double getDefaultNumberValue() {

        return defaultNumberValue;
    } //method closure

    public void setDefaultNumberValue(final Double defaultNumberValue) {

        this.defaultNumberValue = defaultNumberValue;
    } //method closure

    public String getDefaultStringValue() {

        return defaultStringValue;
    } //method closure

    public void setDefaultStringValue(final String defaultStringValue) {

        this.defaultStringValue = defaultStringValue;
    } //method closure

    public Boolean getDefaultDateValue() {

        return defaultDateValue;
    } //method closure

    public void setDefaultDateValue(final Boolean defaultDateValue) {

        this.defaultDateValue = defaultDateValue;
    } //method closure

    public String getToolTip() {

        return toolTip;
    } //method closure

    public void setToolTip(final String toolTip) {

        this.toolTip = toolTip;
    } //method closure

    public Boolean getActive() {

        return active;
    } //method closure

    public void setActive(final Boolean active) {

        this.active = active;
    } //method closure

    public Boolean getMandatory() {

        return mandatory;
    } //method closure

    public void setMandatory(final Boolean mandatory) {

        this.mandatory = mandatory;
    } //method closure
}//class closure
