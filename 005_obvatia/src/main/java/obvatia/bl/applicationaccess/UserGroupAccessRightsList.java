/*
 * Group variant of UserAccessRightsList that adds no fields or behaviour.
 */
package obvatia.bl.applicationaccess;

public class UserGroupAccessRightsList extends UserAccessRightsList {

	public UserGroupAccessRightsList() {
		this(-1);
	}

	public UserGroupAccessRightsList(long id) {
		super(id);
	}

}
