/*
 * Asks for end date changes on one inventory line of a wearer, named by wearerNumber and
 * sequenceNumber, with the changes given as a list of EndDateChangeDTO; it extends
 * GatewayRequestDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class WearerInventoryEndDateRequestDTO extends GatewayRequestDTO {

    /**
     * Held by reference, so null and an empty list remain distinct to any reader.
     */
    private List<EndDateChangeDTO> endDateChange;
    private long sequenceNumber;
    private long wearerNumber;

    public List<EndDateChangeDTO> getEndDateChange() {

        return endDateChange;
    } //method closure

    public void setEndDateChange(final List<EndDateChangeDTO> endDateChange) {

        this.endDateChange = endDateChange;
    } //method closure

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
