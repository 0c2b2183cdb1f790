package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class BusinessUnitPerUserGroup extends PersistentObject {

	public BusinessUnitPerUserGroup() {
		this(-1);
	}

	public BusinessUnitPerUserGroup(long id) {
		super(id);
	}
}
