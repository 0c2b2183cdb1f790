/*
 * Asks to change the inactive date of the product and size given by productCode and sizeCode.
 */
package obvatia.rest.gateway.dtos;

public class EndDateChangeDTO {

    /**
     * Primitive long, so a date never set reads 0 rather than null.
     */
    private long dateInactive;
    private String productCode;
    private String sizeCode;

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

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
}//class closure
