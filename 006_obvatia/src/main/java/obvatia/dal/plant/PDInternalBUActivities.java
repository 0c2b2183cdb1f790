package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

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
		// Without a processing unit there is nothing to match, so no query is run.
		if (processBusinessUnit == null) {
			return null;
		}
		// With -1 as the fallback, both a missing row and a stored ID of 0 or below give null.
		long unitID = SqlRunner.firstLong("select INTERNALPROCESSINGBU_ID from INTERNALBUACTIVITIES where ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?",
				-1, activityID, processBusinessUnit.getID());
		return unitID <= 0 ? null : new BusinessUnit(unitID);
	}

	/** The internal processing units allowed for the activity when the business unit processes it. */
	public List<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(long activityID, long processBusinessUnitID) throws ServerArchipelException {
		// Ordered by unit ID, so the same data always gives the same list order.
		return BillingSql.list("select INTERNALPROCESSINGBU_ID from INTERNALBUACTIVITIES where ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ? order by INTERNALPROCESSINGBU_ID",
				rs -> {
					InternalBUActivities activities = new InternalBUActivities();
					activities.setInternalProcessingBU(new BusinessUnit(rs.getLong(1)));
					return activities;
				}, activityID, processBusinessUnitID);
	}
}
