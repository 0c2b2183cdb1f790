/*
 * Settings for clearing old scans of one TransactionType: a week limit up to which scans are
 * cleaned, and a minimum number of scans to keep. Both are plain ints that default to 0 and are
 * not range-checked.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CleanUpScanConfiguration extends PersistentObject {

	private TransactionType transactionType;
	/**
	 * An int week value; this class does not fix how it maps to a calendar week.
	 */
	private int cleanScansUpToWeek;
	private int minNoScansRemaining;

	public CleanUpScanConfiguration() {
		this(-1);
	}

	public CleanUpScanConfiguration(long id) {
		super(id);
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public void setCleanScansUpToWeek(int cleanScansUpToWeek) {
		this.cleanScansUpToWeek = cleanScansUpToWeek;
	}

	public void setMinNoScansRemaining(int minNoScansRemaining) {
		this.minNoScansRemaining = minNoScansRemaining;
	}

	public int getCleanScansUpToWeek() {
		return cleanScansUpToWeek;
	}

	public int getMinNoScansRemaining() {
		return minNoScansRemaining;
	}
}
