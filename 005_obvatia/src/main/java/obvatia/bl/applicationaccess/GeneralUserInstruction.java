package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class GeneralUserInstruction extends PersistentObject {

	public GeneralUserInstruction() {
		this(-1);
	}

	public GeneralUserInstruction(long id) {
		super(id);
	}
}
