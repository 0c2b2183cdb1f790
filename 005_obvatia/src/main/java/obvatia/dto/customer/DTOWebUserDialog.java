package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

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
	private long webMenuDialogID;
	private Language webUserLanguage;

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
}
