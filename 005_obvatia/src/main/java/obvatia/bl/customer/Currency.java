/*
 * Holds a currency's code, description, two decimal counts (one general, one for invoice amounts),
 * an exchange rate and a rounding method code. Values arrive through setters, through a
 * constructor that sets the code and both decimal counts at once, or through fillDefaultValues.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Currency extends PersistentObject {

	public Currency() {
		this(-1);
	}

	public Currency(long id) {
		super(id);
	}

	private int decimals;
	private int invoiceAmountDecimals;
	private double exchangeRate;
	private String code;
	private String description;
	private int roundingMethod;

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public int getInvoiceAmountDecimals() {
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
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

	public int getRoundingMethod() {
		return roundingMethod;
	}

	/**
	 * @param fillDefaults true to reset the fields to their defaults, false to leave them unset
	 */
	public Currency(long id, boolean fillDefaults) {
		super(id);
		if (fillDefaults) {
			// When fillDefaults is false, code stays null rather than the empty string.
			fillDefaultValues();
		}
	}

	/**
	 * Sets only the code and the two decimal counts; exchangeRate stays 0.0 and description null.
	 * The int parameters come as invoiceAmountDecimals then decimals, the reverse of the field
	 * order, so swapping them at a call site still compiles.
	 */
	public Currency(long id, String code, int invoiceAmountDecimals, int decimals) {
		super(id);
		this.code = code;
		this.invoiceAmountDecimals = invoiceAmountDecimals;
		this.decimals = decimals;
	}

	@Override
	public void fillDefaultValues() {
		code = "";
		decimals = 0;
		invoiceAmountDecimals = 0;
		exchangeRate = 0;
	}

	public String getDescription() {
		return description;
	}

	public void setRoundingMethod(int roundingMethod) {
		this.roundingMethod = roundingMethod;
	}
}
