package obvatia.rest.gateway.dtos;

public class DeletePackContentTypeDTO {

    private Object contentsFinMethodCode;
    private Object contentsProductCode;
    private Object contentsSizeCode;
    private Object productCode;

    public Object getContentsFinMethodCode() {

        return contentsFinMethodCode;
    } //method closure

    public void setContentsFinMethodCode(final Object contentsFinMethodCode) {

        this.contentsFinMethodCode = contentsFinMethodCode;
    } //method closure

    public Object getContentsProductCode() {

        return contentsProductCode;
    } //method closure

    public void setContentsProductCode(final Object contentsProductCode) {

        this.contentsProductCode = contentsProductCode;
    } //method closure

    public Object getContentsSizeCode() {

        return contentsSizeCode;
    } //method closure

    public void setContentsSizeCode(final Object contentsSizeCode) {

        this.contentsSizeCode = contentsSizeCode;
    } //method closure

    public Object getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final Object productCode) {

        this.productCode = productCode;
    } //method closure
}//class closure
