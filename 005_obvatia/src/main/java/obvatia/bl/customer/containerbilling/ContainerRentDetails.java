package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import java.sql.Date;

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
	private String costCenterID;

	public long getContainerRentID() {
		return containerRentID;
	}

	public Date getChargeDate() {
		return chargeDate;
	}

	public int getWeeksInUse() {
		return weeksInUse;
	}

	public boolean isFreeOfChargeWeek() {
		return freeOfChargeWeek;
	}

	public String getCostCenterID() {
		return costCenterID;
	}
}
