/*
 * A ProductFinMethodTypeDTO extended with the productCode that names its product; the code is null
 * until set.
 */
package obvatia.rest.gateway.dtos;

public class AddProductFinMethodDTO extends ProductFinMethodTypeDTO {

    private String productCode;

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure
}//class closure
