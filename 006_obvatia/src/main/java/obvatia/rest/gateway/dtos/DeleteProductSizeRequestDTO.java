/*
 * Names a product size by its product code and size code, two strings set and read through plain
 * accessors with no checks.
 */
package obvatia.rest.gateway.dtos;

public class DeleteProductSizeRequestDTO {

    private String productCode;
    private String sizeCode;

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
