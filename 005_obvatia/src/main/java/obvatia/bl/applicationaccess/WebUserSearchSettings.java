/*
 * Stores one saved search value for a web user, keyed by page and property name, all as text;
 * unlike WebUserGridSettings, it splits a page's settings into one object per property.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

public class WebUserSearchSettings extends PersistentObject {

	private WEBUser webUser;
	private String page;
	private String property;
	private String value;

	public WebUserSearchSettings() {
		this(-1);
	}

	public WebUserSearchSettings(long id) {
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

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
