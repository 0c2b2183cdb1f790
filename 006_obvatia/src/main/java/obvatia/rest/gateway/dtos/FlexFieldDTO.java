/*
 * Defines one flexible field: its code, description and tool tip, its data type, length and
 * decimals, and whether it is active or mandatory. It also holds optional minimum and maximum
 * values, a default for each value kind and a list of predefined values. Plain accessors read and
 * write each property, with no checks between them. Primitive fields read 0 or false when unset,
 * while the boxed limits, the defaults and the list stay null.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class FlexFieldDTO {

    private boolean active;
    private String code;
    /**
     * A plain int code, and this class names no values for it.
     */
    private int dataType;
    /**
     * An int that reads 0 when unset, and nothing here ties it to length.
     */
    private int decimals;
    /**
     * Held as a Boolean, not a date, so it can store only null, true or false.
     */
    private Boolean defaultDateValue;
    /**
     * The defaults are split by kind: this Double, defaultStringValue and defaultDateValue. A null
     * means no default of that kind.
     */
    private Double defaultNumberValue;
    private String defaultStringValue;
    private String description;
    /**
     * The setter keeps the caller's list reference, so later changes to that list show through the
     * getter.
     */
    private List<FlexFieldPredefinedValueDTO> flexFieldPredefinedValueDTOList;
    private int length;
    private boolean mandatory;
    /**
     * The bounds are boxed, so null means no bound was given, and the class also accepts a
     * minValue above maxValue.
     */
    private Double maxValue;
    private Double minValue;
    private String toolTip;

    public boolean isActive() {

        return active;
    } //method closure

    public void setActive(final boolean active) {

        this.active = active;
    } //method closure

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public int getDataType() {

        return dataType;
    } //method closure

    public void setDataType(final int dataType) {

        this.dataType = dataType;
    } //method closure

    public int getDecimals() {

        return decimals;
    } //method closure

    public void setDecimals(final int decimals) {

        this.decimals = decimals;
    } //method closure

    public Boolean getDefaultDateValue() {

        return defaultDateValue;
    } //method closure

    public void setDefaultDateValue(final Boolean defaultDateValue) {

        this.defaultDateValue = defaultDateValue;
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

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    public List<FlexFieldPredefinedValueDTO> getFlexFieldPredefinedValueDTOList() {

        return flexFieldPredefinedValueDTOList;
    } //method closure

    public void setFlexFieldPredefinedValueDTOList(final List<FlexFieldPredefinedValueDTO> flexFieldPredefinedValueDTOList) {

        this.flexFieldPredefinedValueDTOList = flexFieldPredefinedValueDTOList;
    } //method closure

    public int getLength() {

        return length;
    } //method closure

    public void setLength(final int length) {

        this.length = length;
    } //method closure

    public boolean isMandatory() {

        return mandatory;
    } //method closure

    public void setMandatory(final boolean mandatory) {

        this.mandatory = mandatory;
    } //method closure

    public Double getMaxValue() {

        return maxValue;
    } //method closure

    public void setMaxValue(final Double maxValue) {

        this.maxValue = maxValue;
    } //method closure

    public Double getMinValue() {

        return minValue;
    } //method closure

    public void setMinValue(final Double minValue) {

        this.minValue = minValue;
    } //method closure

    public String getToolTip() {

        return toolTip;
    } //method closure

    public void setToolTip(final String toolTip) {

        this.toolTip = toolTip;
    } //method closure
}//class closure
