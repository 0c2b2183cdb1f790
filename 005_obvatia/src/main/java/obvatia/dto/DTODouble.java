package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID of an object with a number, an amount and a text read along with it.
 */
public class DTODouble extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long number;
	private double number2;
	private String text;

	/**
	 * Only the ID is set. number and number2 stay 0 and text stays null until set.
	 */
	public DTODouble(long id) {
		super(id);
	}

	public DTODouble(long id, long number, double number2, String text) {
		super(id);
		this.number = number;
		this.number2 = number2;
		this.text = text;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public double getNumber2() {
		return number2;
	}

	public void setNumber2(double number2) {
		this.number2 = number2;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
