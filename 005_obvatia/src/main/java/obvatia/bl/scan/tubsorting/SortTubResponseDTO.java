/*
 * Carries a tub number, a sorting rule ID and a newTub switch as plain fields, with
 * PersistentObject supplying the id.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubResponseDTO extends PersistentObject {

	private int tubNumber;
	private long sortingRuleID;
	/**
	 * newTub defaults to false until setNewTub is called.
	 */
	private boolean newTub;

	public SortTubResponseDTO() {
		this(-1);
	}

	public SortTubResponseDTO(long id) {
		super(id);
	}

	public int getTubNumber() {
		return tubNumber;
	}

	public void setTubNumber(int tubNumber) {
		this.tubNumber = tubNumber;
	}

	public long getSortingRuleID() {
		return sortingRuleID;
	}

	public void setSortingRuleID(long sortingRuleID) {
		this.sortingRuleID = sortingRuleID;
	}

	public boolean isNewTub() {
		return newTub;
	}

	public void setNewTub(boolean newTub) {
		this.newTub = newTub;
	}
}
