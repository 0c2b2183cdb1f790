/*
 * Describes one wearer inventory change for a product and size. Through GatewayRequestDTO it also
 * carries a customer number. Fields are stored as given, with no checks.
 */
package obvatia.rest.gateway.dtos;

public class IncreaseWearerInventoryRequestDTO extends GatewayRequestDTO {

    /**
     * changesPerWeek and maxInventory are boxed Integers, so they can be left null, which stays
     * distinct from 0. The primitive longs below read 0 when unset.
     */
    private Integer changesPerWeek;
    private Integer maxInventory;
    private String productCode;
    private long sequenceNumber;
    private String sizeCode;
    private long wearerNumber;

    public Integer getChangesPerWeek() {

        return changesPerWeek;
    } //method closure

    public void setChangesPerWeek(final Integer changesPerWeek) {

        this.changesPerWeek = changesPerWeek;
    } //method closure

    public Integer getMaxInventory() {

        return maxInventory;
    } //method closure

    public void setMaxInventory(final Integer maxInventory) {

        this.maxInventory = maxInventory;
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

    /**
     * Any long is accepted, including 0 and negatives; no uniqueness is checked here.
     */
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
