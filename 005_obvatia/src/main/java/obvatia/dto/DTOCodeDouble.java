/*
 * Carries an ID, a code, a description and a double amount together, built either empty or all at
 * once and then changed through setters.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code and description of an object with an amount.
 */
public class DTOCodeDouble extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private double number2;

	/**
	 * Starts with ID -1, a null code and description and an amount of 0.0, left for the setters to
	 * fill.
	 */
	public DTOCodeDouble() {
		super(-1);
	}

	public DTOCodeDouble(long id, String code, String description, double number2) {
		super(id);
		this.code = code;
		this.description = description;
		this.number2 = number2;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getNumber2() {
		return number2;
	}

	public void setNumber2(double number2) {
		this.number2 = number2;
	}
}
