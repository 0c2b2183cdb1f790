/*
 * Persistent record that links one down payment to two invoice lines, a credit line and an
 * ordinary line. Each of the three references has its own getter and setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;

public class CustomerDownPaymentInvLine extends PersistentObject {

	public CustomerDownPaymentInvLine() {
		this(-1);
	}

	public CustomerDownPaymentInvLine(long id) {
		super(id);
	}

	private CustomerDownPayment customerDownPayment;
	/**
	 * The credit line and the ordinary line are separate references. Setting one leaves the other
	 * untouched, and either stays null until its setter is called.
	 */
	private InvoiceLine creditInvoiceLine;
	private InvoiceLine invoiceLine;

	public CustomerDownPayment getCustomerDownPayment() {
		return customerDownPayment;
	}

	public InvoiceLine getCreditInvoiceLine() {
		return creditInvoiceLine;
	}

	public void setCreditInvoiceLine(InvoiceLine creditInvoiceLine) {
		this.creditInvoiceLine = creditInvoiceLine;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public void setCustomerDownPayment(CustomerDownPayment customerDownPayment) {
		this.customerDownPayment = customerDownPayment;
	}
}
