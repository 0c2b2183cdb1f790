package obvatia.rest.gateway.dtos;

public class AddProductResponseDTO {

    private String errorCode;

    public String getErrorCode() {

        return errorCode;
    } //method closure

    public void setErrorCode(final String errorCode) {

        this.errorCode = errorCode;
    } //method closure
}//class closure
