/*
 * Holds one flex field value as a string, along with the dialog, entity and flex field codes it
 * inherits from FlexFieldDataFieldsDTO.
 */
package obvatia.rest.gateway.dtos;

public class FlexFieldDataDTO extends FlexFieldDataFieldsDTO {

    private String flexFieldDataValue;

    public String getFlexFieldDataValue() {

        return flexFieldDataValue;
    } //method closure

    public void setFlexFieldDataValue(final String flexFieldDataValue) {

        this.flexFieldDataValue = flexFieldDataValue;
    } //method closure
}//class closure
