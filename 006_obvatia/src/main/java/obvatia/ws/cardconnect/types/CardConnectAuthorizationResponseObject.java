package obvatia.ws.cardconnect.types;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Field visibility ANY lets Jackson bind the protected fields by their own lowercase names, so the
 * JSON keys need not match getter names such as getResponseText.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)

public class CardConnectAuthorizationResponseObject {

	/**
	 * Every value, amount included, is kept as the raw response string and never parsed.
	 */
	protected String resptext;
	protected String respcode;
	protected String respproc;
	protected String authcode;
	protected String retref;
	protected String respstat;
	protected String amount;
	protected String account;

	/**
	 * Gets the value of the resptext property.
	 */
	public String getResponseText() {
		return resptext;
	}

	/**
	 * Gets the value of the authcode property.
	 */
	public String getAuthorizationCode() {
		return authcode;
	}

	/**
	 * Gets the value of the retref property.
	 */
	public String getRetrievalReferenceNumber() {
		return retref;
	}

	/**
	 * Gets the value of the respstat property.
	 */
	public String getResponseStatus() {
		return respstat;
	}

	public String getResponseCode() {
		return respcode;
	}

	public String getRespProc() {
		return respproc;
	}

	@Override
	public String toString() {
		return "CardConnectAuthorizationResponseObject [resptext=" + resptext + ", respcode=" + respcode + ", respproc="
				+ respproc + ", authcode=" + authcode + ", retref=" + retref + ", respstat=" + respstat;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
