/*
 * Holds a customer's number, name, Currency and defaultBUcode beside the PersistentObject id, each
 * with a getter and setter.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class DTOCustomer extends PersistentObject {

	public DTOCustomer() {
		this(-1);
	}

	public DTOCustomer(long id) {
		super(id);
	}

	private long number;
	private String name;
	private Currency currency;
	private String defaultBUcode;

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

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public String getDefaultBUcode() {
		return defaultBUcode;
	}

	public void setDefaultBUcode(String defaultBUcode) {
		this.defaultBUcode = defaultBUcode;
	}

	/**
	 * Passes id straight to super(id) and fills number, name and currency; defaultBUcode stays
	 * null until setDefaultBUcode runs.
	 */
	public DTOCustomer(long id, long number, String name, Currency currency) {
		super(id);
		this.number = number;
		this.name = name;
		this.currency = currency;
	}
}
