package obvatia.dal.garment.rentbm1cpwmax;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.Types;

import org.springframework.stereotype.Service;

/**
 * The status quo of the wearer inventories (type 16): the maximum inventory of every active wearer
 * inventory of the business units on the status quo date, made in the database.
 */
@Service
public class SQWearerInventoryProcessing {

	/** Makes the status quo lines of the header; errors go to both logs. Returns whether it went well. */
	public boolean createSQWearerInventory(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// Parameter 1 is the out parameter that returns the new header ID. Parameters 2 to 7
			// are inputs.
			stmt = Transaction.getConnection().prepareCall("{call PACK_SQWEARERINVENTORY.CREATESQWEARERINVENTORY(?, ?, ?, ?, ?, ?, ?)}");
			stmt.registerOutParameter(1, Types.INTEGER);
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			// Without an invoice business unit, the process business unit is passed for both.
			stmt.setLong(3, sqHeader.getInvoiceBusinessUnit() != null ? sqHeader.getInvoiceBusinessUnit().getID() : sqHeader.getProcessBusinessUnit().getID());
			stmt.setDate(4, sqHeader.getStatusQuoDate());
			stmt.setInt(5, sqHeader.getYear());
			stmt.setInt(6, sqHeader.getWeek());
			stmt.setLong(7, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
			stmt.execute();
			// Only on success does the header receive the ID the procedure created.
			sqHeader.setID(stmt.getLong(1));
			return true;
		} catch (Exception ex) {
			logOk.addMessageLinePlusNewLine(ex.getMessage(), 3);
			logFailed.addMessageLinePlusNewLine(ex.getMessage(), 3);
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			// Closes the statement on both the success path and the failure path.
			DbUtils.close(stmt);
		}
	}

	/** Writes the total maximum inventory of the plant's status quo of the type on the date to the log. */
	public void writeLogSQWearerInventory(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
		// coalesce yields 0 instead of null when the plant has no lines for that type and date.
		long total = BillingSql.longValue("select coalesce(sum(SQWI.MAXINVENTORY), 0) from STATUSQUOHEADER SQH join SQWEARERINVENTORY SQWI"
				+ " on SQWI.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = SQH.PROCESSBUSINESSUNIT_ID"
				+ " where BU.PLANT_ID = ? and SQH.STATUSQUOTYPE = ? and SQH.STATUSQUODATE = ?", plantID, sqType, sqDate);
		// The log text is taken in the current session's locale.
		ABSResourceBundle res = ABSResourceBundle.getBundle("SQMessages_Res", ServerSessionMgr.getCurrentSession().getLocale());
		logOk.addLineSQ(res.getString("msgSQWearerInventory_maxInventory"), String.valueOf(total), "");
	}
}
