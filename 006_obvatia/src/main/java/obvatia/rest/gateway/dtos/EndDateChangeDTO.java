package obvatia.rest.gateway.dtos;

public class EndDateChangeDTO {

    private long dateInactive;
    private Object productCode;
    private Object sizeCode;

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Object getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final Object productCode) {

        this.productCode = productCode;
    } //method closure

    public Object getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final Object sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure
}//class closure
