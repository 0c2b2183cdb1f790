/*
 * Extends GatewayRequestDTO with a wearer number, a sequence number and three code strings for
 * product, size and finishing method, all stored without checks.
 */
package obvatia.rest.gateway.dtos;

public class ReactivateWearerInventoryDTO extends GatewayRequestDTO {

    /**
     * The code strings stay null until set; nothing here checks that product, size and finishing
     * codes belong together.
     */
    private String finishingMethodCode;
    private String productCode;
    /**
     * The two long fields read as 0 until set, so a request missing them cannot be told apart from
     * one that sends 0.
     */
    private long sequenceNumber;
    private String sizeCode;
    private long wearerNumber;

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public long getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public String getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final String sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
