package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class TransactionType extends PersistentObject {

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
}
