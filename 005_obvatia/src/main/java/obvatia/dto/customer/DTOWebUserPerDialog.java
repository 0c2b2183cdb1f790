/*
 * Describes one web user line in a dialog: a login name, an active flag, a customer name and a
 * system user name. The names are plain strings copied in through the setters, not references to
 * user or customer entities.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOWebUserPerDialog extends PersistentObject {

	public DTOWebUserPerDialog() {
		this(-1);
	}

	public DTOWebUserPerDialog(long id) {
		super(id);
	}

	private String webUserLoginName;
	private boolean active;
	private String customerName;
	private String sysUserName;

	public void setWebUserLoginName(String webUserLoginName) {
		this.webUserLoginName = webUserLoginName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setSysUserName(String sysUserName) {
		this.sysUserName = sysUserName;
	}
}
