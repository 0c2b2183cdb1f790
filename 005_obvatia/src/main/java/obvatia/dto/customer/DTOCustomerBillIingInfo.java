/*
 * Holds a customer's billing settings: a consolidated invoice flag, payment terms as a String, an
 * int print setting, a layout code and two further booleans.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOCustomerBillIingInfo extends PersistentObject {

	public DTOCustomerBillIingInfo() {
		this(-1);
	}

	public DTOCustomerBillIingInfo(long id) {
		super(id);
	}

	private boolean consolidatedInvoice;

	public boolean isConsolidatedInvoice() {
		return consolidatedInvoice;
	}

	/**
	 * Returns the same field as isConsolidatedInvoice, so both names always agree.
	 */
	public boolean isConsolidateInvoice() {
		return consolidatedInvoice;
	}

	/**
	 * Calls this() first, so the id goes through the -1 path, then sets only the flag; every other
	 * field keeps its default.
	 */
	public DTOCustomerBillIingInfo(boolean consolidatedInvoice) {
		this();
		this.consolidatedInvoice = consolidatedInvoice;
	}

	private String paymentTerms;
	private int printInvoice;
	private String consolidatedInvoiceLayoutCode;
	private boolean fullPaymentOnDelivery;
	private boolean emailConsolidatedInvoice;

	public void setPaymentTerms(String paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public void setPrintInvoice(int printInvoice) {
		this.printInvoice = printInvoice;
	}

	public void setConsolidatedInvoiceLayoutCode(String consolidatedInvoiceLayoutCode) {
		this.consolidatedInvoiceLayoutCode = consolidatedInvoiceLayoutCode;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery) {
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}

	public void setEmailConsolidatedInvoice(boolean emailConsolidatedInvoice) {
		this.emailConsolidatedInvoice = emailConsolidatedInvoice;
	}
}
