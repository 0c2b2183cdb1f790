package obvatia.bl.applicationaccess.webX;

import obvatia.bl.applicationaccess.DTODialogInfo;
import obvatia.x.controller.LicenseMenus;

/**
 * The dialog a web page works in, whether it is opened read-only, and the menus the user's licence
 * allows.
 */
public class WebXDTODialogInfo extends DTODialogInfo {

	private static final long serialVersionUID = 1L;

	private final transient LicenseMenus licenseMenus;

	public WebXDTODialogInfo(String dialogCode, boolean readOnly, LicenseMenus licenseMenus) {
		super(dialogCode, readOnly);
		this.licenseMenus = licenseMenus;
	}

	public LicenseMenus getLicenseMenus() {
		return licenseMenus;
	}
}
