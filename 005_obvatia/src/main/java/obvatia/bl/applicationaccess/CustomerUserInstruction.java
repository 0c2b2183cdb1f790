/*
 * Persistent object with no fields of its own; the no-argument constructor passes ID -1 to
 * PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class CustomerUserInstruction extends PersistentObject {

	public CustomerUserInstruction() {
		this(-1);
	}

	public CustomerUserInstruction(long id) {
		super(id);
	}
}
