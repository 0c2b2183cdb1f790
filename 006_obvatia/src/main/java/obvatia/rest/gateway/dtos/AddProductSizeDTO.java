/*
 * A ProductSizeTypeDTO extended with a productCode, so that a size can be sent together with the
 * product it names.
 */
package obvatia.rest.gateway.dtos;

public class AddProductSizeDTO extends ProductSizeTypeDTO {

    private String productCode;

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure
}//class closure
