/*
 * Persistent object describing a component's payment: a CreditCardChargeSchedule link plus two int
 * codes, paymentType and generatePayment. No method checks the codes or relates the schedule to
 * them. Both ints start at 0 and the schedule starts null.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CreditCardChargeSchedule;

public class ContractComponentPayment extends PersistentObject {

	public ContractComponentPayment() {
		this(-1);
	}

	public ContractComponentPayment(long id) {
		super(id);
	}

	/**
	 * Held by reference: setCreditCardChargeSchedule keeps the caller's object, so later changes
	 * to it are seen here.
	 */
	private CreditCardChargeSchedule creditCardChargeSchedule;
	private int paymentType;
	private int generatePayment;

	public CreditCardChargeSchedule getCreditCardChargeSchedule() {
		return creditCardChargeSchedule;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public int getGeneratePayment() {
		return generatePayment;
	}

	public void setCreditCardChargeSchedule(CreditCardChargeSchedule creditCardChargeSchedule) {
		this.creditCardChargeSchedule = creditCardChargeSchedule;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setGeneratePayment(int generatePayment) {
		this.generatePayment = generatePayment;
	}
}
