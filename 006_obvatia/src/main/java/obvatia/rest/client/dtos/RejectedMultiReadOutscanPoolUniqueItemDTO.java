/*
 * Describes one rejected item with three strings: its ID code, a reason description and a product
 * description. All three start null and are stored as given, with no check for null or empty text.
 */
package obvatia.rest.client.dtos;

public class RejectedMultiReadOutscanPoolUniqueItemDTO {

    private String idCode;
    private String multiReadExceptionReasonDescription;
    private String productDescription;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getMultiReadExceptionReasonDescription() {
        return multiReadExceptionReasonDescription;
    }

    public void setMultiReadExceptionReasonDescription(String multiReadExceptionReasonDescription) {
        this.multiReadExceptionReasonDescription = multiReadExceptionReasonDescription;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }
}
