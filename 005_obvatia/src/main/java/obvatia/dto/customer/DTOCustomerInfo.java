/*
 * Holds a customer's number as a long and name as a String; the number reads 0 and the name null
 * until set.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOCustomerInfo extends PersistentObject {

	private long number;
	private String name;

	public DTOCustomerInfo() {
		this(-1);
	}

	public DTOCustomerInfo(long id) {
		super(id);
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
}
