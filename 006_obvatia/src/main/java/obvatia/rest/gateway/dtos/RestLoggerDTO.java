package obvatia.rest.gateway.dtos;

import jakarta.servlet.http.HttpServletRequest;

/**
 * What RestLoggerForAutomatedGeneratorAspect writes for one request or response row.
 */
public class RestLoggerDTO {

    /**
     * Holds the request object itself, not a copy; the servlet specification makes it valid only
     * while that request is being served.
     */
    private HttpServletRequest servletRequest;
    /**
     * Typed as Object, so any body can be stored and readers must not assume its class.
     */
    private Object resultBody;
    private String transactionType;
    private String errorCode;
    /**
     * A primitive, so it reads 0 until set, and 0 is outside the HTTP status range of 100 to 599.
     */
    private int httpStatus;
    private String messageId;

    public HttpServletRequest getServletRequest() {

        return servletRequest;
    } //method closure

    public void setServletRequest(final HttpServletRequest servletRequest) {

        this.servletRequest = servletRequest;
    } //method closure

    public Object getResultBody() {

        return resultBody;
    } //method closure

    public void setResultBody(final Object resultBody) {

        this.resultBody = resultBody;
    } //method closure

    public String getTransactionType() {

        return transactionType;
    } //method closure

    public void setTransactionType(final String transactionType) {

        this.transactionType = transactionType;
    } //method closure

    public String getErrorCode() {

        return errorCode;
    } //method closure

    public void setErrorCode(final String errorCode) {

        this.errorCode = errorCode;
    } //method closure

    public int getHttpStatus() {

        return httpStatus;
    } //method closure

    public void setHttpStatus(final int httpStatus) {

        this.httpStatus = httpStatus;
    } //method closure

    public String getMessageId() {

        return messageId;
    } //method closure

    public void setMessageId(final String messageId) {

        this.messageId = messageId;
    } //method closure
}//class closure
