package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Which business unit processes an activity internally for a processing business unit (internal
 * calculation).
 */
@Repository
public class PDInternalBUActivities implements IPersistenceDelegateBasic {

	/**
	 * The internal processing unit of the activity for the processing unit; null when there is
	 * none.
	 */
	public BusinessUnit getInternalBUForCustomerActivity(long activityID, BusinessUnit processBusinessUnit) throws ServerArchipelException {
		if (processBusinessUnit == null) {
			return null;
		}
		long unitID = SqlRunner.firstLong("select INTERNALPROCESSINGBU_ID from INTERNALBUACTIVITIES where ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?",
				-1, activityID, processBusinessUnit.getID());
		return unitID <= 0 ? null : new BusinessUnit(unitID);
	}
}
