package obvatia.bl.scan;

import obvatia.bl.garment.Flag;

/**
 * An AutomaticFlag is a Flag and also holds a separate Flag reference. Setting flag never changes
 * this object's own ID, and the ID alone decides the event text.
 */
public class AutomaticFlag extends Flag {

	private Flag flag;
	private boolean transferable;

	public AutomaticFlag() {
		this(-1);
	}

	public AutomaticFlag(long id) {
		super(id);
	}

	public Flag getFlag() {
		return flag;
	}

	public void setTransferable(boolean transferable) {
		this.transferable = transferable;
	}

	/**
	 * The event of an automatic flag is given by its type, which is the flag's ID.
	 */
	public String getEvent() {
		// The long ID is narrowed to int, so an ID outside the int range wraps before the lookup.
		return getEvent((int) getID());
	}

	/**
	 * @return the event that the automatic flag of this type (1 to 43) stands for
	 */
	public static String getEvent(int automaticFlagType) {
		// Being static, this lookup works without an instance. For example, type 13 gives "Mat
		// quit", while an unlisted type such as 5 falls through to "Automatic flag 5".
		switch (automaticFlagType) {
			case 1: return "Maximum number of washes reached";
			case 3: return "Repair";
			case 4: return "Replacement";
			case 7: return "Decrease";
			case 8: return "Wearer quit";
			case 13: return "Mat quit";
			case 20: return "Create new item";
			case 22: return "Rewash";
			case 24: return "Reactivation";
			case 27: return "Maximum number of repairs reached";
			case 30: return "Residential repair";
			case 41: return "Assigned by customer";
			case 43: return "Duplicate ID code";
			default: return "Automatic flag " + automaticFlagType;
		}
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public boolean isTransferable() {
		return transferable;
	}
}
