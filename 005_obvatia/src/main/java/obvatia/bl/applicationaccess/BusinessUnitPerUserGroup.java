/*
 * Links a BusinessUnit to a user group as an IPOChild row: the unit is held as an object, the
 * group only by its numeric id, and the dbFlag char is kept for the IPOChild contract.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class BusinessUnitPerUserGroup extends PersistentObject implements IPOChild {

	/**
	 * The zero char until setDbFlag is called.
	 */
	private char dbFlag;
	private BusinessUnit businessUnit;
	private long userGroupID;

	public BusinessUnitPerUserGroup() {
		this(-1);
	}

	public BusinessUnitPerUserGroup(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public long getUserGroupID() {
		return userGroupID;
	}

	public void setUserGroupID(long userGroupID) {
		this.userGroupID = userGroupID;
	}
}
