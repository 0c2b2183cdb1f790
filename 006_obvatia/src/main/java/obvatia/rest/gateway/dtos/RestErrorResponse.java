package obvatia.rest.gateway.dtos;

import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestWebServicesException;

import java.sql.Timestamp;

import org.springframework.http.HttpStatus;

/**
 * Body of an error answer, built from the REST exception that ended the request.
 */
public class RestErrorResponse extends ABSRestReponseEntity {

    private Timestamp timestamp;
    private int status;
    private String error;
    private String errorCode;
    private String message;
    private String path;

    /**
     * Both exception and httpStatus are dereferenced here, so null for either throws
     * NullPointerException; path may be null.
     */
    public RestErrorResponse(final RestWebServicesException exception, final String path, final HttpStatus httpStatus) {

        // The time is taken when this body is built, not when the exception was thrown.
        this.timestamp = new Timestamp(System.currentTimeMillis());
        this.status = httpStatus.value();
        this.error = httpStatus.getReasonPhrase();
        this.errorCode = exception.getErrorCode();
        this.message = exception.getMessage();
        this.path = path;
    } //method closure

    public Timestamp getTimestamp() {

        return timestamp;
    } //method closure

    public int getStatus() {

        return status;
    } //method closure

    public String getError() {

        return error;
    } //method closure

    public String getErrorCode() {

        return errorCode;
    } //method closure

    public String getMessage() {

        return message;
    } //method closure

    /**
     * message is the only field that can change after construction; the others keep the values set
     * here.
     */
    public void setMessage(final String message) {

        this.message = message;
    } //method closure

    public String getPath() {

        return path;
    } //method closure
}//class closure
