/*
 * Holds the state of one sort tub: its number, an int status, the workstation and sorting rule it
 * is tied to, a primary ID text, a weight and the business unit. Each value is a plain field with
 * a getter and setter, and object references stay null until set.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;

public class SortTub extends PersistentObject {

	private int tubNumber;
	/**
	 * status is an unchecked int with no values defined in this class; it defaults to 0.
	 */
	private int status;
	private Workstation workstation;
	private SortingRule sortingRule;
	private String primaryID;
	/**
	 * weight is stored as given and is not summed from tub contents here.
	 */
	private double weight;
	private BusinessUnit businessUnit;

	public SortTub() {
		this(-1);
	}

	public SortTub(long id) {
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

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public SortingRule getSortingRule() {
		return sortingRule;
	}

	public void setSortingRule(SortingRule sortingRule) {
		this.sortingRule = sortingRule;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
