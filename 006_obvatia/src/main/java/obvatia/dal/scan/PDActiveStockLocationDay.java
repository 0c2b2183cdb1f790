package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The week days an active stock location is used on (table ACTIVESTOCKLOCATIONDAY). The days
 * travel on ActiveStockLocation as one comma separated text of day numbers, e.g. "1,3,5".
 */
@Repository
public class PDActiveStockLocationDay implements IPersistenceDelegateBasic {

	public String loadAll(long activeStockLocationID) throws ServerArchipelException {
		List<String> days = BillingSql.list("select DAY_ID from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATION_ID = ? order by DAY_ID",
				rs -> rs.getString(1), activeStockLocationID);
		return String.join(",", days);
	}

	/** Replaces the days of the location; null leaves them as they are. */
	public void storeAll(long activeStockLocationID, String allDays, long sysUserID) throws ServerArchipelException {
		if (allDays == null) {
			return;
		}
		BillingSql.update("delete from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
		for (String day : allDays.split(",")) {
			if (!ABSStringUtils.isEmpty(day.trim())) {
				BillingSql.update("insert into ACTIVESTOCKLOCATIONDAY (ACTIVESTOCKLOCATION_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
						activeStockLocationID, Long.valueOf(day.trim()), sysUserID, new Timestamp(System.currentTimeMillis()));
			}
		}
	}
}
