/*
 * Carries the values of a request to move a wearer's employment, on top of what GatewayRequestDTO
 * holds: from- and to- numbers, several codes, a nested employment object and a flag. The
 * accessors store and return values without checks or copies. The numeric fields are primitives
 * that read 0 until set; the rest may be null.
 */
package obvatia.rest.gateway.dtos;

public class MoveWearerEmploymentRequestDTO extends GatewayRequestDTO {

    private String adminNumber;
    private String flagCode;
    /**
     * int, so an unset value reads 0, the same as an explicit 0.
     */
    private int fromSequenceNumber;
    private String reasonCode;
    private long toCustomerNumber;
    private long toWearerNumber;
    /**
     * Nested object kept by reference; it is null unless set.
     */
    private WearerEmploymentDTO wearerEmployment;
    private long wearerNumber;
    /**
     * Boolean wrapper, so true, false, or null when left out.
     */
    private Boolean cancelWorkOrders;

    public String getAdminNumber() {

        return adminNumber;
    } //method closure

    public void setAdminNumber(final String adminNumber) {

        this.adminNumber = adminNumber;
    } //method closure

    public String getFlagCode() {

        return flagCode;
    } //method closure

    public void setFlagCode(final String flagCode) {

        this.flagCode = flagCode;
    } //method closure

    public int getFromSequenceNumber() {

        return fromSequenceNumber;
    } //method closure

    public void setFromSequenceNumber(final int fromSequenceNumber) {

        this.fromSequenceNumber = fromSequenceNumber;
    } //method closure

    public String getReasonCode() {

        return reasonCode;
    } //method closure

    public void setReasonCode(final String reasonCode) {

        this.reasonCode = reasonCode;
    } //method closure

    public long getToCustomerNumber() {

        return toCustomerNumber;
    } //method closure

    public void setToCustomerNumber(final long toCustomerNumber) {

        this.toCustomerNumber = toCustomerNumber;
    } //method closure

    public long getToWearerNumber() {

        return toWearerNumber;
    } //method closure

    public void setToWearerNumber(final long toWearerNumber) {

        this.toWearerNumber = toWearerNumber;
    } //method closure

    public WearerEmploymentDTO getWearerEmployment() {

        return wearerEmployment;
    } //method closure

    public void setWearerEmployment(final WearerEmploymentDTO wearerEmployment) {

        this.wearerEmployment = wearerEmployment;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    /**
     * Returns the wrapper as stored; using it in a boolean context unboxes it, which throws
     * NullPointerException when it is null.
     */
    public Boolean isCancelWorkOrders() {

        return cancelWorkOrders;
    } //method closure

    public void setCancelWorkOrders(final Boolean cancelWorkOrders) {

        this.cancelWorkOrders = cancelWorkOrders;
    } //method closure
}//class closure
