/*
 * Extends GatewayRequestDTO with a single wearer number, a primitive long that reads as 0 until
 * set.
 */
package obvatia.rest.gateway.dtos;

public class ReactivateWearerDTO extends GatewayRequestDTO {

    private long wearerNumber;

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
