/*
 * Holds a cost center group as a persistent object with a code, a description, and an invoice
 * address and a contact person of its own, each through a plain getter and setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CostCenterGroup extends PersistentObject {

	public CostCenterGroup() {
		this(-1);
	}

	public CostCenterGroup(long id) {
		super(id);
	}

	/**
	 * Null until setInvoiceAddress is called; the setter stores the given object itself, so later
	 * changes to it show here.
	 */
	private Address invoiceAddress;
	private ContactPerson contactPerson;
	private String code;
	private String description;

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}
}
