package obvatia.rest.gateway.dtos;

public class FlexFieldDataDTO {

    private String dialogCode;
    private String entityCode;
    private String flexFieldCode;
    private String flexFieldDataValue;

    public String getDialogCode() {

        return dialogCode;
    } //method closure

    public void setDialogCode(final String dialogCode) {

        this.dialogCode = dialogCode;
    } //method closure

    public String getEntityCode() {

        return entityCode;
    } //method closure

    public void setEntityCode(final String entityCode) {

        this.entityCode = entityCode;
    } //method closure

    public String getFlexFieldCode() {

        return flexFieldCode;
    } //method closure

    public void setFlexFieldCode(final String flexFieldCode) {

        this.flexFieldCode = flexFieldCode;
    } //method closure

    public String getFlexFieldDataValue() {

        return flexFieldDataValue;
    } //method closure

    public void setFlexFieldDataValue(final String flexFieldDataValue) {

        this.flexFieldDataValue = flexFieldDataValue;
    } //method closure
}//class closure
