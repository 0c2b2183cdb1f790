/*
 * Pairs an ID with a long and a boolean, filled either by one of its constructors or through the
 * setters.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID of an object with a number and a flag.
 */
public class DTONumberBoolean extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long numberValue;
	private boolean booleanValue;

	/**
	 * Starts with ID -1, a number of 0 and false.
	 */
	public DTONumberBoolean() {
		super(-1);
	}

	/**
	 * Leaves numberValue at 0, so a 0 read back cannot tell whether a number was given.
	 */
	public DTONumberBoolean(long id, boolean booleanValue) {
		super(id);
		this.booleanValue = booleanValue;
	}

	public DTONumberBoolean(long id, long numberValue, boolean booleanValue) {
		super(id);
		this.numberValue = numberValue;
		this.booleanValue = booleanValue;
	}

	public long getNumberValue() {
		return numberValue;
	}

	public void setNumberValue(long numberValue) {
		this.numberValue = numberValue;
	}

	public boolean isBooleanValue() {
		return booleanValue;
	}

	public void setBooleanValue(boolean booleanValue) {
		this.booleanValue = booleanValue;
	}
}
