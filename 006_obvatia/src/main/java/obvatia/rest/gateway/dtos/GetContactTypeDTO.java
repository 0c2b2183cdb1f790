package obvatia.rest.gateway.dtos;

/**
 * A contact as the gateway lists it: the fields of a new contact plus its call number.
 */
public class GetContactTypeDTO extends AddContactTypeDTO {

    /**
     * Primitive long, so a contact listed without a call number reports 0.
     */
    private long callNumber;

    public long getCallNumber() {

        return callNumber;
    } //method closure

    public void setCallNumber(final long callNumber) {

        this.callNumber = callNumber;
    } //method closure
}//class closure
