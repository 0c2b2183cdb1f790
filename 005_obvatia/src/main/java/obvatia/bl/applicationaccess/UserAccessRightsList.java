package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class UserAccessRightsList extends PersistentObject {

	public UserAccessRightsList() {
		this(-1);
	}

	public UserAccessRightsList(long id) {
		super(id);
	}
}
