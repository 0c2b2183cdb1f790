/*
 * Holds one repair pointer: a repair type and icon id, an x and y position each kept both as a
 * coordinate and as a percentage, a front flag, a sequence number and free text. Each setter
 * stores its argument unchanged, with no range check. The no-argument constructor passes -1 as the
 * id to the superclass.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RepairPointerInfo extends PersistentObject {

	private String freeText;
	private int repairIconID;
	private RepairType repairType;
	/**
	 * XCoordinate and XPercentage, like their Y counterparts, are stored independently. Nothing
	 * here derives one from the other, so a caller that changes one must update the other itself.
	 */
	private int XCoordinate;
	private int XPercentage;
	private int YCoordinate;
	private int YPercentage;
	private boolean front;
	private int sequence;

	public RepairPointerInfo() {
		this(-1);
	}

	public RepairPointerInfo(long id) {
		super(id);
	}

	public String getFreeText() {
		return freeText;
	}

	public int getRepairIconID() {
		return repairIconID;
	}

	public void setRepairIconID(int repairIconID) {
		this.repairIconID = repairIconID;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public int getXCoordinate() {
		return XCoordinate;
	}

	public void setXCoordinate(int XCoordinate) {
		this.XCoordinate = XCoordinate;
	}

	public int getXPercentage() {
		return XPercentage;
	}

	public void setXPercentage(int XPercentage) {
		this.XPercentage = XPercentage;
	}

	public int getYCoordinate() {
		return YCoordinate;
	}

	public void setYCoordinate(int YCoordinate) {
		this.YCoordinate = YCoordinate;
	}

	public int getYPercentage() {
		return YPercentage;
	}

	public void setYPercentage(int YPercentage) {
		this.YPercentage = YPercentage;
	}

	public boolean isFront() {
		return front;
	}

	public void setFront(boolean front) {
		this.front = front;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
