package obvatia.dal.scan;

import obvatia.bl.customer.Day;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The week days an active stock location is used on (table ACTIVESTOCKLOCATIONDAY). The days
 * travel on ActiveStockLocation as a list of days.
 */
@Repository
public class PDActiveStockLocationDay implements IPersistenceDelegateBasic {

	/**
	 * The Day objects carry only their ID, sorted by DAY_ID.
	 */
	public List<Day> loadAll(long activeStockLocationID) throws ServerArchipelException {
		return BillingSql.list("select DAY_ID from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATION_ID = ? order by DAY_ID",
				rs -> new Day(rs.getLong(1)), activeStockLocationID);
	}

	/** Replaces the days of the location; null leaves them as they are. */
	public void storeAll(long activeStockLocationID, List<Day> allDays, long sysUserID) throws ServerArchipelException {
		if (allDays == null) {
			return;
		}
		// Deleting first makes the stored days equal the list. An empty list clears them all, and
		// each listed day gets its own insert, even one listed twice.
		BillingSql.update("delete from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
		for (Day day : allDays) {
			BillingSql.update("insert into ACTIVESTOCKLOCATIONDAY (ACTIVESTOCKLOCATION_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
					activeStockLocationID, day.getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		}
	}
}
