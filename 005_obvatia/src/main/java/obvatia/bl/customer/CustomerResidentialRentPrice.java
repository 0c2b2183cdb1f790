/*
 * Residential rent price built on GenericPrice, adding an int rent type that is 0 until set.
 */
package obvatia.bl.customer;

public class CustomerResidentialRentPrice extends GenericPrice {

	public CustomerResidentialRentPrice() {
		this(-1);
	}

	public CustomerResidentialRentPrice(long id) {
		super(id);
	}

	private int typeOfRent;

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}
}
