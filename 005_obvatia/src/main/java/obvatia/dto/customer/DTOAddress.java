/*
 * Holds an address of street, two extra street lines, zip code, city and state, read through
 * getters and set only by the six-argument constructor.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOAddress extends PersistentObject {

	public DTOAddress() {
		this(-1);
	}

	public DTOAddress(long id) {
		super(id);
	}

	private String street;
	private String zipCode;
	private String city;
	private String state;
	private String street2;
	private String street3;

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getStreet2() {
		return street2;
	}

	public String getStreet3() {
		return street3;
	}

	/**
	 * Has no this(...) or super(id) call, so Java runs PersistentObject's no-argument constructor
	 * and the id comes from there, not from the -1 the no-argument DTOAddress passes.
	 */
	public DTOAddress(String street, String zipCode, String city, String state, String street2, String street3) {
		this.street = street;
		this.zipCode = zipCode;
		this.city = city;
		this.state = state;
		this.street2 = street2;
		this.street3 = street3;
	}
}
