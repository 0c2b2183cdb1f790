package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A kind of user instruction that can be shown in a dialog step.
 */
public class UserInstructionType extends PersistentObject {

	public UserInstructionType() {
		this(-1);
	}

	public UserInstructionType(long id) {
		super(id);
	}
}
