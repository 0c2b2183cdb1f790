package obvatia.dto;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Wearer;

/**
 * ID of an object with a number and a name read along with it. For a wearer: the wearer ID, the
 * wearer number and the name.
 */
public class DTONumber extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long number;
	private String name;

	/**
	 * Starts with ID -1, number 0 and a null name.
	 */
	public DTONumber() {
		super(-1);
	}

	public DTONumber(long id) {
		super(id);
	}

	public DTONumber(long id, long number) {
		super(id);
		this.number = number;
	}

	public DTONumber(long id, long number, String name) {
		super(id);
		this.number = number;
		this.name = name;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the wearer this stands for: its ID and wearer number
	 */
	public Wearer getWearer() {
		// Only the ID and the wearer number are copied; the name is not set on the wearer.
		Wearer wearer = new Wearer(getID());
		wearer.setWearerNumber(number);
		return wearer;
	}
}
