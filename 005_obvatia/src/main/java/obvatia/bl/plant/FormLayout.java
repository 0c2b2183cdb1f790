package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class FormLayout extends PersistentObject {

	public FormLayout() {
		this(-1);
	}

	public FormLayout(long id) {
		super(id);
	}
}
