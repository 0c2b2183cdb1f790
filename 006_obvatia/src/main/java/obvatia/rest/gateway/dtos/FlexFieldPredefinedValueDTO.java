/*
 * Pairs a string value with a flag that marks it for use as the default. The flag is a primitive
 * boolean, so it reads false until set.
 */
package obvatia.rest.gateway.dtos;

public class FlexFieldPredefinedValueDTO {

    private boolean useAsDefault;
    private String value;

    public boolean isUseAsDefault() {

        return useAsDefault;
    } //method closure

    public void setUseAsDefault(final boolean useAsDefault) {

        this.useAsDefault = useAsDefault;
    } //method closure

    public String getValue() {

        return value;
    } //method closure

    public void setValue(final String value) {

        this.value = value;
    } //method closure
}//class closure
