package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Cluster extends PersistentObject {

	private int financialYearStart;

	public Cluster() {
		this(-1);
	}

	public Cluster(long id) {
		super(id);
	}

	private String code;
	private String description;
	private String invoiceFrequency;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public String getInvoiceFrequency() {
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
