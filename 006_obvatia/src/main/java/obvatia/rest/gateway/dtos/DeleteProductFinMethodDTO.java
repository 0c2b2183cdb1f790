package obvatia.rest.gateway.dtos;

public class DeleteProductFinMethodDTO {

    /**
     * code and productCode are both null until set, and neither is derived from the other.
     */
    private String code;
    private String productCode;

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure
}//class closure
