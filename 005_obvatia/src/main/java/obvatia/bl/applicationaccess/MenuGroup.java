/*
 * A persistent group inside a Menu. It holds its MenuItems, a sequence number, a visible flag, its
 * own description list and the char flags declared by IPOChild. Each item points back to its group
 * through getMenuGroup, and the group points to its menu through getMenu.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class MenuGroup extends PersistentObject implements IPOChild {

	private char dbFlag;

	/**
	 * Null until setMenuItems is called. The setter keeps the given list itself, so later changes
	 * the caller makes to that list show here.
	 */
	private List<MenuItem> menuItems;
	private boolean visible;
	private MenuItem menuItem;
	private int sequenceNumber;
	private ArrayList<DescriptionObject> allDescriptions;

	private Menu menu;
	private char dbUserFlag;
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

	/**
	 * @return the first of the descriptions, null when there is none
	 */
	public DescriptionObject getFirstDescription() {
		// Checks for null and for empty before reading index 0, so a group with no descriptions
		// gives null rather than an exception.
		return allDescriptions == null || allDescriptions.isEmpty() ? null : allDescriptions.get(0);
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public char getDbUserFlag() {
		return dbUserFlag;
	}

	public void setDbUserFlag(char dbUserFlag) {
		this.dbUserFlag = dbUserFlag;
	}

	public void setMenuItems(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public ArrayList<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}
}
