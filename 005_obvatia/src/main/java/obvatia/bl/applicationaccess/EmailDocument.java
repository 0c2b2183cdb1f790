/*
 * Persistent e-mail record holding a plant, the from, to, cc and bcc addresses, a subject and
 * body, the EmailSetting used, an int status, a source string and a CustomerLink. Every member
 * other than the constructors is a setter that stores its argument with no checks, and the class
 * declares no getters of its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;

public class EmailDocument extends PersistentObject {

	private Plant plant;
	private String fromAddress;
	private String toAddress;
	private String ccAddress;
	private String bccAddress;
	private EmailSetting emailSetting;
	/**
	 * Bare int; no status values are defined in this class.
	 */
	private int status;
	private String source;
	private CustomerLink customerLink;

	private String subject;
	private String body;
	public EmailDocument() {
		this(-1);
	}

	public EmailDocument(long id) {
		super(id);
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public void setEmailSetting(EmailSetting emailSetting) {
		this.emailSetting = emailSetting;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
