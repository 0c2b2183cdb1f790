/*
 * GenericDiscount variant that adds a single byte type of rent, zero until set and not interpreted
 * in this class.
 */
package obvatia.bl.customer;

public class GeneralRentDiscount extends GenericDiscount {

	public GeneralRentDiscount() {
		this(-1);
	}

	public GeneralRentDiscount(long id) {
		super(id);
	}

	private byte typeOfRent;

	public void setTypeOfRent(byte typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public byte getTypeOfRent() {
		return typeOfRent;
	}
}
