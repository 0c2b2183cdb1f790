/*
 * Holds the menu, factory and dialog texts of a web user's dialog, with its active flag, menu
 * dialog id and two languages. The setters fill it field by field, or createDTOWebUserDialog
 * builds a partial copy from a WebUserDialog entity.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.applicationaccess.WebUserDialog;

public class DTOWebUserDialog extends PersistentObject {

	public DTOWebUserDialog() {
		this(-1);
	}

	public DTOWebUserDialog(long id) {
		super(id);
	}

	private String menuGroup;
	private String menuGroup2;
	private String factoryDescription;
	private String dialog;
	private String dialogCode;
	private String dialogFactoryDescription;
	private boolean active;
	/**
	 * createDTOWebUserDialog sets this to -1 when the dialog has no web menu dialog.
	 */
	private long webMenuDialogID;
	private Language webUserLanguage;
	private Language webUserPlantLanguage;

	public void setMenuGroup(String menuGroup) {
		this.menuGroup = menuGroup;
	}

	public void setMenuGroup2(String menuGroup2) {
		this.menuGroup2 = menuGroup2;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public void setDialog(String dialog) {
		this.dialog = dialog;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public void setDialogFactoryDescription(String dialogFactoryDescription) {
		this.dialogFactoryDescription = dialogFactoryDescription;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setWebMenuDialogID(long webMenuDialogID) {
		this.webMenuDialogID = webMenuDialogID;
	}

	public void setWebUserLanguage(Language webUserLanguage) {
		this.webUserLanguage = webUserLanguage;
	}

	public void setWebUserPlantLanguage(Language webUserPlantLanguage) {
		this.webUserPlantLanguage = webUserPlantLanguage;
	}

	/**
	 * @return the dialog of a web user as shown in lists: its ID, menu dialog and the user's
	 *         language
	 */
	public static DTOWebUserDialog createDTOWebUserDialog(WebUserDialog webUserDialog) {
		// The new DTO takes the entity's own id; webUserDialog must not be null, or the getID call
		// throws a NullPointerException.
		DTOWebUserDialog dto = new DTOWebUserDialog(webUserDialog.getID());
		// Example: a dialog whose getWebMenuDialog() returns null gets webMenuDialogID -1; any
		// other dialog gets the id of its menu dialog.
		dto.setWebMenuDialogID(webUserDialog.getWebMenuDialog() == null ? -1 : webUserDialog.getWebMenuDialog().getID());
		// Without a web user the language stays null. Every other field, such as menuGroup, active
		// or webUserPlantLanguage, keeps its default of null or false.
		dto.setWebUserLanguage(webUserDialog.getWebUser() == null ? null : webUserDialog.getWebUser().getLanguage());
		return dto;
	}
}
