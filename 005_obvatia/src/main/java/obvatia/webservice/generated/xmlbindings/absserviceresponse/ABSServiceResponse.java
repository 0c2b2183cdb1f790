/*
 * Carries the answer to a service message: a message ID, a response code, a further code and a
 * message text. Each is a plain string with a getter and setter and no validation, so null passes
 * through unchanged.
 */
package obvatia.webservice.generated.xmlbindings.absserviceresponse;

public class ABSServiceResponse {

	private String messageID;
	private String responseCode;
	private String code;
	private String message;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
