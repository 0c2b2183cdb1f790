/*
 * A product to add: the ProductTypeDTO fields plus a list of ProductFinMethodTypeDTO entries and a
 * list of ProductSizeTypeDTO entries. Both lists are stored and returned by reference, so changes
 * made to a list after it is set show through the getter.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class AddProductDTO extends ProductTypeDTO {

    private List<ProductFinMethodTypeDTO> productFinMethodType;
    private List<ProductSizeTypeDTO> productSizeType;

    public List<ProductFinMethodTypeDTO> getProductFinMethodType() {

        return productFinMethodType;
    } //method closure

    public void setProductFinMethodType(final List<ProductFinMethodTypeDTO> productFinMethodType) {

        this.productFinMethodType = productFinMethodType;
    } //method closure

    public List<ProductSizeTypeDTO> getProductSizeType() {

        return productSizeType;
    } //method closure

    public void setProductSizeType(final List<ProductSizeTypeDTO> productSizeType) {

        this.productSizeType = productSizeType;
    } //method closure
}//class closure
