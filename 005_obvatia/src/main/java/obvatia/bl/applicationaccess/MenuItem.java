package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.rest.client.dtos.MenuGroupDTO;
import obvatia.rest.client.dtos.MenuItemDialogDTO;

public class MenuItem extends PersistentObject {

	private MenuItemDialogDTO dialogs;
	private boolean visible;
	private boolean readOnly;
	private int sequenceNumber;
	private ArrayList<DescriptionObject> allDescriptions;
	private MenuGroupDTO menuGroup;
	private String firstDescription;

	public MenuItem() {
		this(-1);
	}

	public MenuItem(long id) {
		super(id);
	}

	public MenuItemDialogDTO getDialogs() {
		return dialogs;
	}

	public void setDialogs(MenuItemDialogDTO dialogs) {
		this.dialogs = dialogs;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public void setMenuGroup(MenuGroupDTO menuGroup) {
		this.menuGroup = menuGroup;
	}

	public String getFirstDescription() {
		return firstDescription;
	}
}
