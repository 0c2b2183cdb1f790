package obvatia.x.menu;

import obvatia.bl.applicationaccess.DialogEnum;
import obvatia.bl.applicationaccess.webX.IWebDialog;

/**
 * The licensed dialogs the route check-in web client implements: the dialog code of the menu
 * item and the page that opens it.
 */
public enum WebXDialog implements IWebDialog {

	/**
	 * The code is read from DialogEnum when this enum is initialised, and it ties the licensed
	 * dialog to the route check-in page.
	 */
	ROUTE_CHECK_IN(DialogEnum.WEB_ROUTE_CHECK_IN.getCode(), WebXPage.ROUTE_CHECK_IN);

	private final String code;
	private final WebXPage xhtmlPage;

	WebXDialog(String code, WebXPage xhtmlPage) {
		this.code = code;
		this.xhtmlPage = xhtmlPage;
	}

	public String getCode() {
		return code;
	}

	public WebXPage getXhtmlPage() {
		return xhtmlPage;
	}
}
