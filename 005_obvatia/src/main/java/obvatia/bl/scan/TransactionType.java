/*
 * Persistent transaction type that adds a factory description to the superclass data.
 * UniqueItem.makeScan creates one from an ID alone, which leaves the factory description null.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class TransactionType extends PersistentObjectDesc {

	private String factoryDescription;

	public TransactionType() {
		this(-1);
	}

	public TransactionType(long id) {
		super(id);
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}
}
