/*
 * Persistent sorting-rule component that pairs a reference ID with an integer sort field. Both are
 * set through plain setters with no checks, and the no-argument constructor gives ID -1.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortingRuleComponent extends PersistentObject {

	/**
	 * Primitive long, so it reads 0 until setReferenceID is called.
	 */
	private long referenceID;
	private int sortField;

	public SortingRuleComponent() {
		this(-1);
	}

	public SortingRuleComponent(long id) {
		super(id);
	}

	public long getReferenceID() {
		return referenceID;
	}

	public int getSortField() {
		return sortField;
	}

	public void setSortField(int sortField) {
		this.sortField = sortField;
	}

	public void setReferenceID(long referenceID) {
		this.referenceID = referenceID;
	}
}
