/*
 * Holds one log entry of a REST web service call: several strings describing the call and its
 * outcome, the WebServiceProcess it is tied to, the request data and the request time. Every field
 * has a setter and a getter that store and return it unchanged, with no checks, so any field not
 * set stays null. The no-argument constructor passes -1 as the ID to PersistentObject.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.PersistentObject;
import obvatia.bl.webservice.WebServiceProcess;
import java.sql.Timestamp;

public class RestWebServiceLog extends PersistentObject {

	private String function;
	private String returnCode;
	private String code;
	private String application;
	private String messageID;
	/**
	 * Refers to a whole WebServiceProcess object; WebServiceProcess.AutomatedGeneratorsEnum pairs
	 * each gateway call with the ID of the process to log it under.
	 */
	private WebServiceProcess webServiceProcess;
	private String transactionType;
	/** number of the customer the call was about */
	private String customer;

	/**
	 * A StringBuilder, not a String: setData keeps the builder it is given and getData returns
	 * that same object, so anything a caller appends to it after setData shows up in the log.
	 */
	private StringBuilder data;
	private String webUser;
	/**
	 * Written fully qualified although java.sql.Timestamp is also imported; both forms name the
	 * same class.
	 */
	private java.sql.Timestamp requestTimestamp;
	private String message;
	public RestWebServiceLog() {
		this(-1);
	}

	public RestWebServiceLog(long id) {
		super(id);
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setWebServiceProcess(WebServiceProcess webServiceProcess) {
		this.webServiceProcess = webServiceProcess;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setData(StringBuilder data) {
		this.data = data;
	}

	public void setWebUser(String webUser) {
		this.webUser = webUser;
	}

	public void setRequestTimestamp(java.sql.Timestamp requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFunction() {
		return function;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getCode() {
		return code;
	}

	public String getApplication() {
		return application;
	}

	public String getMessageID() {
		return messageID;
	}

	public WebServiceProcess getWebServiceProcess() {
		return webServiceProcess;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getCustomer() {
		return customer;
	}

	public StringBuilder getData() {
		return data;
	}

	public String getWebUser() {
		return webUser;
	}

	public java.sql.Timestamp getRequestTimestamp() {
		return requestTimestamp;
	}

	public String getMessage() {
		return message;
	}
}
