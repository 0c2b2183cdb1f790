/*
 * Holds a cluster's code, description, invoice frequency and the start of its financial year as a
 * persistent object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;

public class Cluster extends PersistentObject {

	/**
	 * Kept as an int with no range check; it reads 0 until setFinancialYearStart is called.
	 */
	private int financialYearStart;

	public Cluster() {
		this(-1);
	}

	public Cluster(long id) {
		super(id);
	}

	private String code;
	private String description;
	private InvoiceFrequency invoiceFrequency;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFinancialYearStart() {
		return financialYearStart;
	}

	public void setFinancialYearStart(int financialYearStart) {
		this.financialYearStart = financialYearStart;
	}
}
