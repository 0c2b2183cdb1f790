/*
 * Binds a web session id string to a Customer and a WEBUser; all three start null and are filled
 * through setters, and nothing checks that the user and the customer match.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;

public class WebUserSession extends PersistentObject {

	private String webSessionID;
	private Customer customer;
	private WEBUser webUser;

	public WebUserSession() {
		this(-1);
	}

	public WebUserSession(long id) {
		super(id);
	}

	public String getWebSessionID() {
		return webSessionID;
	}

	public void setWebSessionID(String webSessionID) {
		this.webSessionID = webSessionID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}
}
