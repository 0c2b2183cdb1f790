/*
 * Carries two int values inside a PersistentObject.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * Two numbers returned together.
 */
public class DTOTwoIntegers extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int value1;
	private int value2;

	public DTOTwoIntegers() {
		super(-1);
	}

	/**
	 * Like the no-argument constructor it passes ID -1; no constructor here takes an ID.
	 */
	public DTOTwoIntegers(int value1, int value2) {
		super(-1);
		this.value1 = value1;
		this.value2 = value2;
	}

	public int getValue1() {
		return value1;
	}

	public void setValue1(int value1) {
		this.value1 = value1;
	}

	public int getValue2() {
		return value2;
	}

	public void setValue2(int value2) {
		this.value2 = value2;
	}
}
