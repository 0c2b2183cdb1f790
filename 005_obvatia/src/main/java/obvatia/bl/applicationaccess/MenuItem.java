/*
 * A persistent entry inside a MenuGroup. It holds a Dialogs reference, visible and read-only
 * flags, a sequence number, its own descriptions and the char flags declared by IPOChild. The
 * group it belongs to is reached through getMenuGroup.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class MenuItem extends PersistentObject implements IPOChild {

	private char dbFlag;

	private boolean visible;
	private boolean readOnly;
	/**
	 * An int here, whereas Menu keeps its sequence number as a long, so values copied between the
	 * levels must fit in an int.
	 */
	private int sequenceNumber;
	private ArrayList<DescriptionObject> allDescriptions;

	private MenuGroup menuGroup;
	private Dialogs dialogs;
	private char dbUserFlag;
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

	/**
	 * @return the first of the descriptions, null when there is none
	 */
	public DescriptionObject getFirstDescription() {
		// Follows the same rule as the group's method: null or empty descriptions give null,
		// otherwise the first entry, with no lookup by language.
		return allDescriptions == null || allDescriptions.isEmpty() ? null : allDescriptions.get(0);
	}

	public MenuGroup getMenuGroup() {
		return menuGroup;
	}

	public void setMenuGroup(MenuGroup menuGroup) {
		this.menuGroup = menuGroup;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public char getDbUserFlag() {
		return dbUserFlag;
	}

	public void setDbUserFlag(char dbUserFlag) {
		this.dbUserFlag = dbUserFlag;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public ArrayList<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}
}
