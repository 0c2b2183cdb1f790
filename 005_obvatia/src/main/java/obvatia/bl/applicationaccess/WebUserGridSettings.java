/*
 * Keeps one grid setting for a web user on a page as a single text value; the WEBUser is held by
 * reference, and none of the three fields is checked or given a default other than null.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

public class WebUserGridSettings extends PersistentObject {

	private WEBUser webUser;
	private String page;
	private String value;

	public WebUserGridSettings() {
		this(-1);
	}

	public WebUserGridSettings(long id) {
		super(id);
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
