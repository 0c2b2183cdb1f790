package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PaymentTerms extends PersistentObject {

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
	private String paymentDiscount;
	private String paymentTermType;
	private String paymentDiscount2;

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

	public String getPaymentDiscount() {
		return paymentDiscount;
	}

	public String getPaymentTermType() {
		return paymentTermType;
	}

	public String getPaymentDiscount2() {
		return paymentDiscount2;
	}
}
