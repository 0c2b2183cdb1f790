package obvatia.rest.gateway.dtos;

import obvatia.rest.dtos.ABSRestReponseEntity;

/**
 * Body of a gateway answer; the error code is "OK" when the request succeeded.
 */
public class GatewayResponseDTO extends ABSRestReponseEntity {

    private String errorCode;

    /**
     * Leaves errorCode null, which is neither "OK" nor any error code, until a setter or the other
     * constructor supplies one.
     */
    public GatewayResponseDTO() {
    } //method closure

    public GatewayResponseDTO(final String errorCode) {

        this.errorCode = errorCode;
    } //method closure

    public String getErrorCode() {

        return errorCode;
    } //method closure

    public void setErrorCode(final String errorCode) {

        this.errorCode = errorCode;
    } //method closure
}//class closure
