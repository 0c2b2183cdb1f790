/*
 * A described persistent reason entry with a factory description, a priority marker kept as text
 * and a storeLog flag.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class MultiReadExceptionReason extends PersistentObjectDesc {

	private String factoryDescription;
	/**
	 * Kept as a String rather than a boolean, so any text is accepted and stored unchanged.
	 */
	private String priorityExceptionYN;
	private boolean storeLog;

	public MultiReadExceptionReason() {
		this(-1);
	}

	public MultiReadExceptionReason(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getPriorityExceptionYN() {
		return priorityExceptionYN;
	}

	public void setPriorityExceptionYN(String priorityExceptionYN) {
		this.priorityExceptionYN = priorityExceptionYN;
	}

	public boolean isStoreLog() {
		return storeLog;
	}

	public void setStoreLog(boolean storeLog) {
		this.storeLog = storeLog;
	}


	/**
	 * Runs this(id), which calls super(id), before assigning factoryDescription; the other fields
	 * stay at their defaults, null and false.
	 */
	public MultiReadExceptionReason(long id, String factoryDescription) {
		this(id);
		this.factoryDescription = factoryDescription;
	}
}
