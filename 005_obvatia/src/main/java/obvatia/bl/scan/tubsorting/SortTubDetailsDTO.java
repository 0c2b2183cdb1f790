/*
 * Carries a tub's number, int status, item count and weight, together with the sorting rule and
 * workstation as plain long IDs, unlike SortTub, which holds those objects themselves. Each value
 * has a getter and setter and no checks.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubDetailsDTO extends PersistentObject {

	private int tubNumber;
	private int status;
	/**
	 * Both IDs are longs that default to 0 when never set.
	 */
	private long sortingRuleID;
	private long workstationID;
	private int numberOfItems;
	private double weight;

	public SortTubDetailsDTO() {
		this(-1);
	}

	public SortTubDetailsDTO(long id) {
		super(id);
	}

	public int getTubNumber() {
		return tubNumber;
	}

	public void setTubNumber(int tubNumber) {
		this.tubNumber = tubNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSortingRuleID() {
		return sortingRuleID;
	}

	public void setSortingRuleID(long sortingRuleID) {
		this.sortingRuleID = sortingRuleID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
