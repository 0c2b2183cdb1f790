package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;

public class MenuItem extends PersistentObject {

	private boolean visible;
	private boolean readOnly;
	private int sequenceNumber;
	private ArrayList<DescriptionObject> allDescriptions;
	private String firstDescription;

	private MenuGroup menuGroup;
	public MenuItem() {
		this(-1);
	}

	public MenuItem(long id) {
		super(id);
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

	public String getFirstDescription() {
		return firstDescription;
	}

	public MenuGroup getMenuGroup() {
		return menuGroup;
	}

	public void setMenuGroup(MenuGroup menuGroup) {
		this.menuGroup = menuGroup;
	}
}
