/*
 * Holds a country's code, description and default currency, with a flag for whether tax is defined
 * for it, as a persistent object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Country extends PersistentObject {

	public Country() {
		this(-1);
	}

	public Country(long id) {
		super(id);
	}

	private String description;
	/**
	 * Held by reference; setDefaultCurrency stores the given Currency itself, so changes to that
	 * object show through getDefaultCurrency.
	 */
	private Currency defaultCurrency;
	private String code;
	/**
	 * Read through isDefineTax and written through setDefineTax; false until set.
	 */
	private boolean defineTax;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Currency getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(Currency defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefineTax(boolean defineTax) {
		this.defineTax = defineTax;
	}

	public boolean isDefineTax() {
		return defineTax;
	}
}
