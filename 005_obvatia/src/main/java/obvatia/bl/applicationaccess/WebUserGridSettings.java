package obvatia.bl.applicationaccess;

import java.io.Serializable;
import obvatia.bl.customer.WEBUser;

public class WebUserGridSettings implements Serializable {

	private WEBUser webUser;
	private String page;
	private String value;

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
