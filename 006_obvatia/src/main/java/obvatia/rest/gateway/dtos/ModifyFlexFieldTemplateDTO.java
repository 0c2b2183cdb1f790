package obvatia.rest.gateway.dtos;

/**
 * Request to change a flex field group (template); values left out (null) stay as they are.
 */
public class ModifyFlexFieldTemplateDTO {

    private String dialog;
    /**
     * The existing group code and the new one are separate fields, so setting one never alters the
     * other.
     */
    private String flexFieldGroupCode;
    private String newFlexFieldGroupCode;
    private String flexFieldGroupDesc;
    /**
     * Boolean rather than boolean, so that null can leave the active state unchanged.
     */
    private Boolean active;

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

    public String getNewFlexFieldGroupCode() {

        return newFlexFieldGroupCode;
    } //method closure

    public void setNewFlexFieldGroupCode(final String newFlexFieldGroupCode) {

        this.newFlexFieldGroupCode = newFlexFieldGroupCode;
    } //method closure

    public String getFlexFieldGroupDesc() {

        return flexFieldGroupDesc;
    } //method closure

    public void setFlexFieldGroupDesc(final String flexFieldGroupDesc) {

        this.flexFieldGroupDesc = flexFieldGroupDesc;
    } //method closure

    public Boolean getActive() {

        return active;
    } //method closure

    public void setActive(final Boolean active) {

        this.active = active;
    } //method closure
}//class closure
