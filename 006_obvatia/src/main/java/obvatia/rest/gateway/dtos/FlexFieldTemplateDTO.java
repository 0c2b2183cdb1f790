/*
 * Groups a list of FlexFieldDTO entries under a group code and description, together with a dialog
 * string and an active flag. Every value passes through the accessors unchanged and unvalidated.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class FlexFieldTemplateDTO {

    /**
     * A boxed Boolean, so it stays null when never set, which is distinct from an explicit false;
     * unboxing a null value into a boolean throws NullPointerException.
     */
    private Boolean active;
    private String dialog;
    private List<FlexFieldDTO> flexFieldDTOList;
    private String flexFieldGroupCode;
    private String flexFieldGroupDesc;

    public Boolean getActive() {

        return active;
    } //method closure

    public void setActive(final Boolean active) {

        this.active = active;
    } //method closure

    public String getDialog() {

        return dialog;
    } //method closure

    public void setDialog(final String dialog) {

        this.dialog = dialog;
    } //method closure

    public List<FlexFieldDTO> getFlexFieldDTOList() {

        return flexFieldDTOList;
    } //method closure

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getFlexFieldDTOList.
     */
    public void setFlexFieldDTOList(final List<FlexFieldDTO> flexFieldDTOList) {

        this.flexFieldDTOList = flexFieldDTOList;
    } //method closure

    public String getFlexFieldGroupCode() {

        return flexFieldGroupCode;
    } //method closure

    public void setFlexFieldGroupCode(final String flexFieldGroupCode) {

        this.flexFieldGroupCode = flexFieldGroupCode;
    } //method closure

    public String getFlexFieldGroupDesc() {

        return flexFieldGroupDesc;
    } //method closure

    public void setFlexFieldGroupDesc(final String flexFieldGroupDesc) {

        this.flexFieldGroupDesc = flexFieldGroupDesc;
    } //method closure
}//class closure
