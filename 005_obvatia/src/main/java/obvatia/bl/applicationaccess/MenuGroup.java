package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.rest.client.dtos.MenuDTO;

public class MenuGroup extends PersistentObject {

	private List<MenuItem> menuItems;
	private boolean visible;
	private MenuItem menuItem;
	private int sequenceNumber;
	private ArrayList<DescriptionObject> allDescriptions;
	private MenuDTO menu;
	private String firstDescription;

	public MenuGroup() {
		this(-1);
	}

	public MenuGroup(long id) {
		super(id);
	}

	public List<MenuItem> getMenuItems() {
		return menuItems;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public MenuDTO getMenu() {
		return menu;
	}

	public void setMenu(MenuDTO menu) {
		this.menu = menu;
	}

	public String getFirstDescription() {
		return firstDescription;
	}
}
