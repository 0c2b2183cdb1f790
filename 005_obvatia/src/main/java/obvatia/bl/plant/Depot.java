/*
 * Persistent depot record that holds a code, a description and an address, each stored and
 * returned by plain accessors without checks. The no-argument constructor passes -1 as the id.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;

public class Depot extends PersistentObject {

	private String code;
	private String description;
	private Address address;

	public Depot() {
		this(-1);
	}

	public Depot(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}
}
