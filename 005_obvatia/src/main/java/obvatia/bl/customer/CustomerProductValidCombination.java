package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerProductValidCombination extends PersistentObject {

	public CustomerProductValidCombination() {
		this(-1);
	}

	public CustomerProductValidCombination(long id) {
		super(id);
	}
}
