package obvatia.rest.exception;

import java.sql.Timestamp;

/**
 * One row of the web service request log, as ApplicationAccessService writes it.
 */
public class LogRequestDTO {

    private Timestamp requestTimestamp;
    private String transactionType;
    private String fullUrl;
    private String function;
    private int httpStatus;
    private String resultBody;
    /**
     * These three are filled only through setters and stay null for a request that never sets
     * them.
     */
    private String customerNumber;
    private String errorCode;
    private String webuser;

    /**
     * The six request fields are fixed here and have no setters. Only customer number, error code
     * and web user change afterwards.
     */
    public LogRequestDTO(final Timestamp requestTimestamp, final String transactionType, final String fullUrl, final String function, final int httpStatus, final String resultBody) {

        this.requestTimestamp = requestTimestamp;
        this.transactionType = transactionType;
        this.fullUrl = fullUrl;
        this.function = function;
        this.httpStatus = httpStatus;
        this.resultBody = resultBody;
    } //method closure

    public Timestamp getRequestTimestamp() {

        return requestTimestamp;
    } //method closure

    public String getTransactionType() {

        return transactionType;
    } //method closure

    public String getFullUrl() {

        return fullUrl;
    } //method closure

    public String getFunction() {

        return function;
    } //method closure

    public int getHttpStatus() {

        return httpStatus;
    } //method closure

    public String getResultBody() {

        return resultBody;
    } //method closure

    public String getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final String customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public String getErrorCode() {

        return errorCode;
    } //method closure

    public void setErrorCode(final String errorCode) {

        this.errorCode = errorCode;
    } //method closure

    public String getWebuser() {

        return webuser;
    } //method closure

    public void setWebuser(final String webuser) {

        this.webuser = webuser;
    } //method closure
}//class closure
