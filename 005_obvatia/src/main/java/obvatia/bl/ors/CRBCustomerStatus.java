package obvatia.bl.ors;

/**
 * Status of a customer within a cleanroom batch, stored as a number in CLEANROOMBATCHCUSTOMER.CRBCUSTOMERSTATUS.
 */
public enum CRBCustomerStatus {
	/**
	 * The number in brackets is the value stored in the column, not the ordinal. CLOSED stores 1
	 * while its ordinal is 0.
	 */
	CLOSED(1);

	private final int value;

	CRBCustomerStatus(int value) {
		this.value = value;
	}

	/**
	 * Persist and compare this value, never ordinal(), so adding or reordering constants leaves
	 * stored rows readable.
	 */
	public int get() {
		return value;
	}
}
