package obvatia.dto;

/**
 * ID of an object with two numbers and a name read along with it.
 */
public class DTONumber2 extends DTONumber {

	private static final long serialVersionUID = 1L;

	private long number2;

	/**
	 * With this constructor the inherited name stays null.
	 */
	public DTONumber2(long id, long number, long number2) {
		super(id, number);
		this.number2 = number2;
	}

	public DTONumber2(long id, long number, long number2, String name) {
		super(id, number, name);
		this.number2 = number2;
	}

	public long getNumber2() {
		return number2;
	}

	public void setNumber2(long number2) {
		this.number2 = number2;
	}
}
