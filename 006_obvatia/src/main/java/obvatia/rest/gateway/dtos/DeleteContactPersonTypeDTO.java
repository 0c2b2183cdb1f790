/*
 * Names one contact person by number, on top of what GatewayRequestDTO declares.
 */
package obvatia.rest.gateway.dtos;

public class DeleteContactPersonTypeDTO extends GatewayRequestDTO {

    /**
     * Boxed Long, so an omitted number is null, not 0.
     */
    private Long contactPersonNumber;

    public Long getContactPersonNumber() {

        return contactPersonNumber;
    } //method closure

    public void setContactPersonNumber(final Long contactPersonNumber) {

        this.contactPersonNumber = contactPersonNumber;
    } //method closure
}//class closure
