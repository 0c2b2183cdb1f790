package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Cluster extends PersistentObject {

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
}
