/*
 * Persistent record (a PersistentObjectDesc) of payment terms: a code, net payment days, two
 * discount-day counts, two discount rates and an int type, each with a plain getter and setter.
 * The setters store values as given, so negative days or rates, a null code or a type of 0 are
 * kept without checks. No method here relates the day counts to the rates or computes a due date.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class PaymentTerms extends PersistentObjectDesc {

	public PaymentTerms() {
		this(-1);
	}

	public PaymentTerms(long id) {
		super(id);
	}

	private String code;
	private int netPaymentDays;
	private int discountDays;
	private int discountDays2;
	private double paymentDiscount;
	private int paymentTermType;
	private double paymentDiscount2;

	public void setCode(String code) {
		this.code = code;
	}

	public int getNetPaymentDays() {
		return netPaymentDays;
	}

	public void setNetPaymentDays(int netPaymentDays) {
		this.netPaymentDays = netPaymentDays;
	}

	public int getDiscountDays() {
		return discountDays;
	}

	public void setDiscountDays(int discountDays) {
		this.discountDays = discountDays;
	}

	public int getDiscountDays2() {
		return discountDays2;
	}

	public void setDiscountDays2(int discountDays2) {
		this.discountDays2 = discountDays2;
	}

	public double getPaymentDiscount() {
		return paymentDiscount;
	}

	public int getPaymentTermType() {
		return paymentTermType;
	}

	public double getPaymentDiscount2() {
		return paymentDiscount2;
	}

	public String getCode() {
		return code;
	}

	public void setPaymentDiscount(double paymentDiscount) {
		this.paymentDiscount = paymentDiscount;
	}

	public void setPaymentTermType(int paymentTermType) {
		this.paymentTermType = paymentTermType;
	}

	public void setPaymentDiscount2(double paymentDiscount2) {
		this.paymentDiscount2 = paymentDiscount2;
	}
}
