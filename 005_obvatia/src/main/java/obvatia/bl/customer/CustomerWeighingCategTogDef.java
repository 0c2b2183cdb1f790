package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerWeighingCategTogDef extends PersistentObject {

	public CustomerWeighingCategTogDef() {
		this(-1);
	}

	public CustomerWeighingCategTogDef(long id) {
		super(id);
	}
}
