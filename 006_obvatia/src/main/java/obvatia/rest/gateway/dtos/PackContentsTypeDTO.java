/*
 * Holds the same contents codes, location and remark as PackContentsDTO, plus a product code and a
 * boxed quantity, all read and written through plain accessors.
 */
package obvatia.rest.gateway.dtos;

public class PackContentsTypeDTO {

    private String contentsFinMethodCode;
    private String contentsProductCode;
    private String contentsSizeCode;
    private String location;
    /**
     * The one field PackContentsDTO lacks; it sits beside the contents product code, and nothing
     * here relates the two.
     */
    private String productCode;
    /**
     * Integer instead of int, so a missing quantity stays null rather than 0; unboxing it to int
     * when it is null throws NullPointerException.
     */
    private Integer quantity;
    private String remark;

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

    public String getLocation() {

        return location;
    } //method closure

    public void setLocation(final String location) {

        this.location = location;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    /**
     * Returns null when never set.
     */
    public Integer getQuantity() {

        return quantity;
    } //method closure

    public void setQuantity(final Integer quantity) {

        this.quantity = quantity;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure
}//class closure
