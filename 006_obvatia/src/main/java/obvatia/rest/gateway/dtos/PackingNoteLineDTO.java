/*
 * Describes one line of a packing note: the product, size and finishing method codes with their
 * descriptions, a custom code and description, location, packing instructions and sequence, and
 * several quantities. GetPackingNoteDTO collects these lines in a list. Most fields are nullable
 * wrappers or Strings with plain accessors. The quantity accessors use primitive int, so that
 * property behaves differently from the other quantities.
 */
package obvatia.rest.gateway.dtos;

public class PackingNoteLineDTO extends GatewayRequestDTO {

    private String  productCode;
    private String  sizeCode;
    private String  finishingMethodCode;
    /**
     * Nullable Integer, like the other quantity fields except for how quantity is accessed.
     */
    private Integer qtyDelivered;
    private String  location;
    private String  packInstructions;
    /**
     * Integer position used to order packing. Null when not supplied, and nothing here checks that
     * values are unique or consecutive.
     */
    private Integer packSequence;
    private String  prodDescription;
    private String  sizeDescription;
    /**
     * The description that pairs with finishingMethodCode, just as prodDescription pairs with
     * productCode and sizeDescription with sizeCode.
     */
    private String  fmDescription;
    private String  customCode;
    private String  customDescription;
    /**
     * Kept apart from qtyDelivered. No relation between the two, such as one being no larger than
     * the other, is enforced here.
     */
    private Integer qtyToBeDelivered;
    private Integer qtyDeliveredCOG;
    /**
     * Declared as Integer but read and written through int accessors.
     */
    private Integer quantity;

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public String getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final String sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure


    /**
     * Takes a primitive int that is autoboxed into the Integer field, so this setter can never
     * store null.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Unboxes the Integer field. If setQuantity was never called the field is null, and this call
     * throws NullPointerException instead of returning 0.
     */
    public int getQuantity() {
        return quantity;
    }
    

    public Integer getQtyDelivered() {

        return qtyDelivered;
    } //method closure

    public void setQtyDelivered(final Integer qtyDelivered) {

        this.qtyDelivered = qtyDelivered;
    } //method closure

    public String getLocation() {

        return location;
    } //method closure

    public void setLocation(final String location) {

        this.location = location;
    } //method closure

    public String getPackInstructions() {

        return packInstructions;
    } //method closure

    public void setPackInstructions(final String packInstructions) {

        this.packInstructions = packInstructions;
    } //method closure

    public Integer getPackSequence() {

        return packSequence;
    } //method closure

    public void setPackSequence(final Integer packSequence) {

        this.packSequence = packSequence;
    } //method closure

    public String getProdDescription() {

        return prodDescription;
    } //method closure

    public void setProdDescription(final String prodDescription) {

        this.prodDescription = prodDescription;
    } //method closure

    public String getSizeDescription() {

        return sizeDescription;
    } //method closure

    public void setSizeDescription(final String sizeDescription) {

        this.sizeDescription = sizeDescription;
    } //method closure

    public String getFmDescription() {

        return fmDescription;
    } //method closure

    public void setFmDescription(final String fmDescription) {

        this.fmDescription = fmDescription;
    } //method closure

    public String getCustomCode() {

        return customCode;
    } //method closure

    public void setCustomCode(final String customCode) {

        this.customCode = customCode;
    } //method closure

    public String getCustomDescription() {

        return customDescription;
    } //method closure

    public void setCustomDescription(final String customDescription) {

        this.customDescription = customDescription;
    } //method closure

    public Integer getQtyToBeDelivered() {

        return qtyToBeDelivered;
    } //method closure

    public void setQtyToBeDelivered(final Integer qtyToBeDelivered) {

        this.qtyToBeDelivered = qtyToBeDelivered;
    } //method closure

    public Integer getQtyDeliveredCOG() {

        return qtyDeliveredCOG;
    } //method closure

    public void setQtyDeliveredCOG(final Integer qtyDeliveredCOG) {

        this.qtyDeliveredCOG = qtyDeliveredCOG;
    } //method closure

}//class closure
