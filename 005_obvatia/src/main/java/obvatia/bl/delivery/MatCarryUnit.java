/*
 * Holds two int values, usage and usedByApp, on a PersistentObject. MatCarryUnitContents records
 * point to a unit through their matCarryUnit field.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class MatCarryUnit extends PersistentObject {

	private int usage;
	private int usedByApp;

	public MatCarryUnit() {
		this(-1);
	}

	public MatCarryUnit(long id) {
		super(id);
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public int getUsedByApp() {
		return usedByApp;
	}

	public void setUsedByApp(int usedByApp) {
		this.usedByApp = usedByApp;
	}
}
