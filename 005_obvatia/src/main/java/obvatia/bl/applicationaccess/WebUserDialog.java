/*
 * Grants one web menu dialog to one web user, with an optional report layout parameter, and as an
 * IPOChild carries a one-character dbFlag.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

public class WebUserDialog extends PersistentObject implements IPOChild {

	private char dbFlag;

	private WebMenuDialog webMenuDialog;
	private WEBUser webUser;
	private String reportLayoutParameter;

	public WebUserDialog() {
		this(-1);
	}

	public WebUserDialog(long id) {
		super(id);
	}

	public WebMenuDialog getWebMenuDialog() {
		return webMenuDialog;
	}

	public void setWebMenuDialog(WebMenuDialog webMenuDialog) {
		this.webMenuDialog = webMenuDialog;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public String getReportLayoutParameter() {
		return reportLayoutParameter;
	}

	public void setReportLayoutParameter(String reportLayoutParameter) {
		this.reportLayoutParameter = reportLayoutParameter;
	}

	/**
	 * Calls this(-1) first because a constructor may delegate only as its first statement. The
	 * link itself therefore gets id -1, while the two ids go only into the new WEBUser and
	 * WebMenuDialog objects.
	 */
	public WebUserDialog(long webUserID, long webMenuDialogID) {
		this(-1);
		this.webUser = new WEBUser(webUserID);
		this.webMenuDialog = new WebMenuDialog(webMenuDialogID);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
