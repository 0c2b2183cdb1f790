/*
 * Persistent log entry for one web-service call. It records the function and application, a
 * message ID, the request time, a return code, a code, data and a message. Every member is a plain
 * getter or setter with no checks, so any field may be null.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class WebServiceLog extends PersistentObject {

	public WebServiceLog() {
		this(-1);
	}

	public WebServiceLog(long id) {
		super(id);
	}

	private String returnCode;
	private String function;
	/**
	 * Declared as java.sql.Date, not Timestamp.
	 */
	private Date requestTimestamp;
	private String code;
	private String data;
	private String message;
	private String application;
	private String messageID;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getFunction() {
		return function;
	}

	public Date getRequestTimestamp() {
		return requestTimestamp;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setRequestTimestamp(Date requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}
}
