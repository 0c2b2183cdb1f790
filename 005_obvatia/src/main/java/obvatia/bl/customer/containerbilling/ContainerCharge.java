package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class ContainerCharge extends PersistentObject {

	public ContainerCharge() {
		this(-1);
	}

	public ContainerCharge(long id) {
		super(id);
	}

	private ContainerBillPerCustomer containerBillPerCustomer;

	public ContainerBillPerCustomer getContainerBillPerCustomer() {
		return containerBillPerCustomer;
	}

	public void setContainerBillPerCustomer(ContainerBillPerCustomer containerBillPerCustomer) {
		this.containerBillPerCustomer = containerBillPerCustomer;
	}
}
