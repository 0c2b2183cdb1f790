/*
 * Represents a menu as a described persistent record at the top of the menu, menu group, menu item
 * hierarchy. It keeps its groups in a list, along with a sequence number, a plant id, default and
 * visible flags, and the char flags that IPOChild declares.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

public class Menu extends PersistentObjectDesc implements IPOChild {

	private char dbFlag;

	/**
	 * The list is never created here, so it stays null until setMenuGroups is called.
	 */
	private ArrayList<MenuGroup> menuGroups;
	private long sequenceNumber;
	private long plantID;
	private char dbUserFlag;
	private MenuGroup menuGroup;
	private boolean defaultMenu;
	private boolean visible;

	public Menu() {
		this(-1);
	}

	public Menu(long id) {
		super(id);
	}

	public ArrayList<MenuGroup> getMenuGroups() {
		return menuGroups;
	}

	public void setMenuGroups(ArrayList<MenuGroup> menuGroups) {
		this.menuGroups = menuGroups;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public char getDbUserFlag() {
		return dbUserFlag;
	}

	public void setDbUserFlag(char dbUserFlag) {
		this.dbUserFlag = dbUserFlag;
	}

	public void setMenuGroup(MenuGroup menuGroup) {
		this.menuGroup = menuGroup;
	}

	public boolean isDefaultMenu() {
		return defaultMenu;
	}

	public void setDefaultMenu(boolean defaultMenu) {
		this.defaultMenu = defaultMenu;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the first of the descriptions, null when there is none
	 */
	public DescriptionObject getFirstDescription() {
		// Reads from the inherited getAllDescriptions, calling it up to three times. A null or
		// empty list gives null; otherwise the result is the entry at index 0.
		return getAllDescriptions() == null || getAllDescriptions().isEmpty() ? null : getAllDescriptions().get(0);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
