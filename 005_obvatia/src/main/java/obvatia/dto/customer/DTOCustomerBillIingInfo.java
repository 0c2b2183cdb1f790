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

	public boolean isConsolidateInvoice() {
		return consolidatedInvoice;
	}

	public DTOCustomerBillIingInfo(boolean consolidatedInvoice) {
		this();
		this.consolidatedInvoice = consolidatedInvoice;
	}
}
