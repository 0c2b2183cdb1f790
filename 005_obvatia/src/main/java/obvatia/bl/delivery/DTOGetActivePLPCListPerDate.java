/*
 * Carries the parameters of one lookup: a business unit, customer and distribution point, an
 * active date, a list of integers to exclude, a count to skip and two boolean flags. Callers fill
 * it through the setters before passing it on, and nothing here validates or combines the values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.List;

public class DTOGetActivePLPCListPerDate extends PersistentObject {

	private long businessUnitID;
	private long customerID;
	private Date dateActive;
	/**
	 * Held as an int while the other IDs here are longs, so assigning a long ID to it needs a
	 * narrowing cast.
	 */
	private int distributionPointID;
	/**
	 * The setter stores the caller's list reference as is, so later changes to that list show
	 * through the getter; it stays null until set.
	 */
	private List<Integer> excludeTOM;
	private int plpcToBeSkipped;
	private boolean addRQA;
	private boolean includeTOM3;

	public DTOGetActivePLPCListPerDate() {
		this(-1);
	}

	public DTOGetActivePLPCListPerDate(long id) {
		super(id);
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public int getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(int distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public List<Integer> getExcludeTOM() {
		return excludeTOM;
	}

	public void setExcludeTOM(List<Integer> excludeTOM) {
		this.excludeTOM = excludeTOM;
	}

	public int getPlpcToBeSkipped() {
		return plpcToBeSkipped;
	}

	public void setPlpcToBeSkipped(int plpcToBeSkipped) {
		this.plpcToBeSkipped = plpcToBeSkipped;
	}

	public boolean isAddRQA() {
		return addRQA;
	}

	public void setAddRQA(boolean addRQA) {
		this.addRQA = addRQA;
	}

	public boolean isIncludeTOM3() {
		return includeTOM3;
	}
}
