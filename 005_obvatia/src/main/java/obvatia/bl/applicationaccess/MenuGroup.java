package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;

public class MenuGroup extends PersistentObject {

	private List<MenuItem> menuItems;
	private boolean visible;
	private MenuItem menuItem;
	private int sequenceNumber;
	private ArrayList<DescriptionObject> allDescriptions;
	private String firstDescription;

	private Menu menu;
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

	public String getFirstDescription() {
		return firstDescription;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}
}
