package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

/**
 * The highest numbers of logged in users per day (PEAKUSERS) next to the numbers of licences.
 */
@Repository
public class PDPeakUsers implements IPersistenceDelegateBasic {

	/**
	 * Today's row, made when it does not exist yet; a failure is only logged.
	 */
	public void addPeakUsersTotalsRow() {
		try {
			// Today is the server's local date, and the key holds only the date, so every call on
			// one day shares one row.
			Date today = Date.valueOf(LocalDate.now());
			// The row is only inserted when missing, with all four counters at zero, so the
			// updates below always have today's row to change.
			if (!SqlRunner.exists("select 1 from PEAKUSERS where PEAKDATE = ?", today)) {
				SqlRunner.update("insert into PEAKUSERS (PEAKDATE, SINGLEUSERS, FULLUSERS, SINGLELICENSES, FULLLICENSES) values (?, 0, 0, 0, 0)", today);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot add the peak users row");
		}
	}

	/**
	 * Raises today's peaks to the given numbers of users.
	 */
	public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
		// The row is made first because the update only changes an existing row. greatest keeps
		// the day's highest value, so reporting 3 users after 5 leaves 5.
		addPeakUsersTotalsRow();
		SqlRunner.update("update PEAKUSERS set SINGLEUSERS = greatest(SINGLEUSERS, ?), FULLUSERS = greatest(FULLUSERS, ?) where PEAKDATE = ?",
				singleUsers, fullUsers, Date.valueOf(LocalDate.now()));
	}

	/**
	 * Today's numbers of single task and full licences.
	 */
	public void storeLicenses(long singleTaskLicenses, long fullTaskLicenses) throws ServerArchipelException {
		// Unlike the user peaks, the licence numbers are overwritten, so the last numbers stored
		// on the day remain.
		addPeakUsersTotalsRow();
		SqlRunner.update("update PEAKUSERS set SINGLELICENSES = ?, FULLLICENSES = ? where PEAKDATE = ?", singleTaskLicenses, fullTaskLicenses,
				Date.valueOf(LocalDate.now()));
	}
}
