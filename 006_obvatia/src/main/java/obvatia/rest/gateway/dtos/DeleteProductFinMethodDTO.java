package obvatia.rest.gateway.dtos;

public class DeleteProductFinMethodDTO {

    private Object code;
    private String productCode;

    public Object getCode() {

        return code;
    } //method closure

    public void setCode(final Object code) {

        this.code = code;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure
}//class closure
