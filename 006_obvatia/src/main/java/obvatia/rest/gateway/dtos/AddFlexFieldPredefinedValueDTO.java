package obvatia.rest.gateway.dtos;

/**
 * Request to add a predefined value to a flex field of data type 5.
 */
public class AddFlexFieldPredefinedValueDTO {

    /**
     * dialog, flexFieldGroupCode and flexFieldCode together address the flex field. They mirror
     * dialog, flexFieldGroupCode and code in AddFlexFieldDTO.
     */
    private String dialog;
    private String flexFieldGroupCode;
    private String flexFieldCode;
    private String value;
    /**
     * A Boolean wrapper: null means not sent, which is not the same as false.
     */
    private Boolean useAsDefault;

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

    public String getFlexFieldCode() {

        return flexFieldCode;
    } //method closure

    public void setFlexFieldCode(final String flexFieldCode) {

        this.flexFieldCode = flexFieldCode;
    } //method closure

    public String getValue() {

        return value;
    } //method closure

    public void setValue(final String value) {

        this.value = value;
    } //method closure

    public Boolean getUseAsDefault() {

        return useAsDefault;
    } //method closure

    public void setUseAsDefault(final Boolean useAsDefault) {

        this.useAsDefault = useAsDefault;
    } //method closure
}//class closure
