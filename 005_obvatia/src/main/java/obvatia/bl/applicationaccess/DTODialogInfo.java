package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * Which dialog a call to the application server comes from, and whether that dialog is open
 * read-only.
 */
public class DTODialogInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final fields: an instance cannot change after construction, and the dialog code is kept as
	 * given, null included.
	 */
	private final String dialogCode;
	private final boolean readOnly;

	public DTODialogInfo(String dialogCode, boolean readOnly) {
		this.dialogCode = dialogCode;
		this.readOnly = readOnly;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
