package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class FormLayoutStatement extends PersistentObject {

	public FormLayoutStatement() {
		this(-1);
	}

	public FormLayoutStatement(long id) {
		super(id);
	}
}
