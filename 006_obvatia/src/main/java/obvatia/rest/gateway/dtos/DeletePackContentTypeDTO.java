/*
 * Holds four plain string codes: productCode plus the product, size and finishing method codes of
 * the contents. Each is stored as given, with no checks, and is null when unset.
 */
package obvatia.rest.gateway.dtos;

public class DeletePackContentTypeDTO {

    /**
     * The finishing method code of the contents, read together with contentsProductCode and
     * contentsSizeCode below it.
     */
    private String contentsFinMethodCode;
    private String contentsProductCode;
    private String contentsSizeCode;
    private String productCode;

    public String getContentsFinMethodCode() {

        return contentsFinMethodCode;
    } //method closure

    public void setContentsFinMethodCode(final String contentsFinMethodCode) {

        this.contentsFinMethodCode = contentsFinMethodCode;
    } //method closure

    public String getContentsProductCode() {

        return contentsProductCode;
    } //method closure

    public void setContentsProductCode(final String contentsProductCode) {

        this.contentsProductCode = contentsProductCode;
    } //method closure

    public String getContentsSizeCode() {

        return contentsSizeCode;
    } //method closure

    public void setContentsSizeCode(final String contentsSizeCode) {

        this.contentsSizeCode = contentsSizeCode;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure
}//class closure
