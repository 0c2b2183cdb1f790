package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.Activity;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The activities a business unit carries out and the business unit that invoices them.
 */
@Repository
public class PDBusinessUnitActivities implements IPersistenceDelegateBasic {

	/**
	 * The activity of the business unit with its invoicing unit; null when the unit does not
	 * carry out the activity.
	 */
	public BusinessUnitActivities loadBUA(long activityID, long businessUnitID) throws ServerArchipelException {
		// This runs once per row. When no row matches, the mapper never runs.
		return SqlRunner.first("select INVOICEDBYBUSINESSUNIT_ID from BUSINESSUNITACTIVITIES where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?", rs -> {
			BusinessUnitActivities activity = new BusinessUnitActivities();
			activity.setActivity(new Activity(activityID));
			activity.setBusinessUnit(new BusinessUnit(businessUnitID));
			long invoicingUnitID = rs.getLong(1);
			// wasNull is needed because getLong gives 0 for NULL. A NULL invoicing unit becomes
			// null.
			activity.setInvoicedbyBussinesUnit(rs.wasNull() ? null : new BusinessUnit(invoicingUnitID));
			return activity;
		}, activityID, businessUnitID);
	}

	public boolean existsBUActivityForBUandActivity(long businessUnitID, long activityID) throws ServerArchipelException {
		// The parameter order is unit then activity, the reverse of loadBUA.
		return SqlRunner.exists("select 1 from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ? and ACTIVITY_ID = ?", businessUnitID, activityID);
	}
}
