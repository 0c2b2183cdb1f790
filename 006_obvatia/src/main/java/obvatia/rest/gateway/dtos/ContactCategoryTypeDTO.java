package obvatia.rest.gateway.dtos;

/**
 * A contact category with its description in the requested language.
 */
public class ContactCategoryTypeDTO {

    /**
     * Both fields start null. Equality is Object's identity, so two instances with the same code
     * still compare unequal.
     */
    private String code;
    private String description;

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure
}//class closure
