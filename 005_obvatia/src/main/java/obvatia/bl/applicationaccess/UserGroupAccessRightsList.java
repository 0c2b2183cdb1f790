package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class UserGroupAccessRightsList extends PersistentObject {

	public UserGroupAccessRightsList() {
		this(-1);
	}

	public UserGroupAccessRightsList(long id) {
		super(id);
	}
}
