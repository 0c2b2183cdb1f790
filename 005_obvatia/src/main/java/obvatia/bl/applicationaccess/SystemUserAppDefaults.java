/*
 * Persistent per-user application defaults holding a single left-handed-operation flag, false on
 * construction; both constructors hand the id, or -1, to PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class SystemUserAppDefaults extends PersistentObject {
	private boolean bpaLeftHandedOperation;

	public SystemUserAppDefaults() {
		this(-1);
	}

	public SystemUserAppDefaults(long id) {
		super(id);
	}

	public boolean isBpaLeftHandedOperation() {
		return bpaLeftHandedOperation;
	}

	public void setBpaLeftHandedOperation(boolean bpaLeftHandedOperation) {
		this.bpaLeftHandedOperation = bpaLeftHandedOperation;
	}
}
