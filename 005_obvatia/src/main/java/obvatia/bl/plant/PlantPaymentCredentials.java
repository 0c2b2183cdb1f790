/*
 * Holds five strings, a URL, a user name, a password, a merchant ID and a tokenizer URL, each with
 * its own getter and setter and null until set.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class PlantPaymentCredentials extends PersistentObject {

	/**
	 * Kept apart from tokenizerUrl; nothing here checks that either one has a valid URL form.
	 */
	private String url;
	private String username;
	private String password;
	private String merchantID;
	private String tokenizerUrl;

	public PlantPaymentCredentials() {
		this(-1);
	}

	public PlantPaymentCredentials(long id) {
		super(id);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getTokenizerUrl() {
		return tokenizerUrl;
	}

	public void setTokenizerUrl(String tokenizerUrl) {
		this.tokenizerUrl = tokenizerUrl;
	}
}
