/*
 * Persistent pairing of a stay with a transaction type. Both are plain references, null until set
 * after construction, and the no-argument constructor passes ID -1 to the superclass.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Stay;

public class SpecialScan extends PersistentObject {

	private Stay stay;
	private TransactionType transactionType;

	public SpecialScan() {
		this(-1);
	}

	public SpecialScan(long id) {
		super(id);
	}

	public Stay getStay() {
		return stay;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}
}
