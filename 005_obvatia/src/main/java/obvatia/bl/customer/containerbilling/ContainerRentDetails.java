/*
 * One week of a container rent as used for invoicing. The static builder derives a week's charge
 * date, its one-based week count, the free-week flag and the cost-center ID. It takes these from a
 * rent record and the customer's billing setting.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.util.ABSDateUtils;

public class ContainerRentDetails extends PersistentObject {

	public ContainerRentDetails() {
		this(-1);
	}

	public ContainerRentDetails(long id) {
		super(id);
	}

	private long containerRentID;
	private Date chargeDate;
	private int weeksInUse;
	private boolean freeOfChargeWeek;
	private long costCenterID;

	public long getContainerRentID() {
		return containerRentID;
	}

	public void setContainerRentID(long containerRentID) {
		this.containerRentID = containerRentID;
	}

	public Date getChargeDate() {
		return chargeDate;
	}

	public void setChargeDate(Date chargeDate) {
		this.chargeDate = chargeDate;
	}

	public int getWeeksInUse() {
		return weeksInUse;
	}

	public void setWeeksInUse(int weeksInUse) {
		this.weeksInUse = weeksInUse;
	}

	public boolean isFreeOfChargeWeek() {
		return freeOfChargeWeek;
	}

	public void setFreeOfChargeWeek(boolean freeOfChargeWeek) {
		this.freeOfChargeWeek = freeOfChargeWeek;
	}

	public long getCostCenterID() {
		return costCenterID;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}

	/**
	 * @return the details of one rent week of a container: charged on the first charge date plus
	 *         the week, free of charge within the customer's rent period delay
	 */
	public static ContainerRentDetails buildContainerRentDetails(ContainerRentInfoForInvoiceDTO containerRent,
			ContainerBillPerCustomer containerBillPerCustomer, Integer week) {
		ContainerRentDetails details = new ContainerRentDetails();
		// Links these details to the rent by the DTO's ID.
		details.setContainerRentID(containerRent.getID());
		// Week 0 gives the first charge date and week 3 gives 21 days later. A null week throws
		// NullPointerException when it is unboxed.
		details.setChargeDate(ABSDateUtils.getDatePlusDays(containerRent.getFirstChargeDate(), 7 * week));
		// Stored one-based, so week index 0 is stored as 1.
		details.setWeeksInUse(week + 1);
		// Compares the zero-based index, so a delay of 2 makes weeks 0 and 1 free.
		details.setFreeOfChargeWeek(week < containerBillPerCustomer.getRentPeriodDelayWeeks());
		// -1 when no cost center is set.
		details.setCostCenterID(containerBillPerCustomer.getCostCenter() == null ? -1 : containerBillPerCustomer.getCostCenter().getID());
		return details;
	}
}
