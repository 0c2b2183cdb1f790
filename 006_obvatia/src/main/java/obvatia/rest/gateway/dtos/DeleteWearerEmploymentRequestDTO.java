/*
 * Names one wearer employment by wearer number and sequence number, on top of GatewayRequestDTO.
 */
package obvatia.rest.gateway.dtos;

public class DeleteWearerEmploymentRequestDTO extends GatewayRequestDTO {

    /**
     * Both numbers are primitive longs, so an unset one reads 0.
     */
    private long sequenceNumber;
    private long wearerNumber;

    public long getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
