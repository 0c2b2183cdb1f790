package obvatia.bl.applicationaccess.webX;

import obvatia.bl.applicationaccess.DTODialogInfo;

/**
 * The dialog a web page works in and whether it is opened read-only; sent to the application
 * server with every call of the web client.
 */
public class WebXDTODialogInfo extends DTODialogInfo {

	/**
	 * Kept fixed so that instances serialized on either side of a call still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public WebXDTODialogInfo(String dialogCode, boolean readOnly) {
		super(dialogCode, readOnly);
	}
}
