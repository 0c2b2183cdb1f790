/*
 * Per-customer container billing setting for one container type, valid between an active and an
 * inactive date. It holds a cost center, a quantity allowed free on site and a rent delay in
 * weeks. ContainerRentDetails.buildContainerRentDetails reads the delay and the cost center when
 * it builds each rent week's details.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;

import java.sql.Date;

public class ContainerBillPerCustomer extends PersistentObject {

	/**
	 * Either date may be null; nothing here checks their order.
	 */
	private Date dateActive;
	private Date dateInactive;

	public ContainerBillPerCustomer() {
		this(-1);
	}

	public ContainerBillPerCustomer(long id) {
		super(id);
	}

	/**
	 * buildContainerRentDetails marks a week free when its zero-based index is below this value.
	 * With 2, weeks 0 and 1 are free and week 2 is charged; with 0, no week is free.
	 */
	private int rentPeriodDelayWeeks;
	private ContainerType containerType;
	private Customer customer;
	/**
	 * May be null. The rent-week builder then writes -1 as the cost-center ID.
	 */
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

	public void setRentPeriodDelayWeeks(int rentPeriodDelayWeeks) {
		this.rentPeriodDelayWeeks = rentPeriodDelayWeeks;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public void setQtyAllowedFreeOnSite(int qtyAllowedFreeOnSite) {
		this.qtyAllowedFreeOnSite = qtyAllowedFreeOnSite;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}
}
