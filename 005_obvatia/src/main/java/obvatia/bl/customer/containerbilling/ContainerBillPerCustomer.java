package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;

public class ContainerBillPerCustomer extends PersistentObject {

	public ContainerBillPerCustomer() {
		this(-1);
	}

	public ContainerBillPerCustomer(long id) {
		super(id);
	}

	private int rentPeriodDelayWeeks;
	private ContainerType containerType;
	private Customer customer;
	private CostCenter costCenter;
	private int qtyAllowedFreeOnSite;

	public int getRentPeriodDelayWeeks() {
		return rentPeriodDelayWeeks;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public int getQtyAllowedFreeOnSite() {
		return qtyAllowedFreeOnSite;
	}
}
