package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentPayment extends PersistentObject {

	public ContractComponentPayment() {
		this(-1);
	}

	public ContractComponentPayment(long id) {
		super(id);
	}

	private String creditCardChargeSchedule;
	private int paymentType;
	private int generatePayment;

	public String getCreditCardChargeSchedule() {
		return creditCardChargeSchedule;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public int getGeneratePayment() {
		return generatePayment;
	}
}
