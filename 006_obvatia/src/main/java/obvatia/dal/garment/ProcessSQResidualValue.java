package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Types;

import org.springframework.stereotype.Service;

/**
 * The residual value status quo (type -5): the residual value of the unique items in circulation
 * at the customers of the header's business units is recalculated on the status quo date, in the
 * database. With freezeQuitWearer the items of wearers who quit keep their residual value.
 */
@Service
public class ProcessSQResidualValue {

	/**
	 * Runs the recalculation; returns the number of items updated (index 0) and the number that
	 * failed (index 1). An error is written to the log and counts as nothing done.
	 */
	public int[] runSQResidualValue(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, boolean freezeQuitWearer, PlantProcess plantProcess)
			throws ServerArchipelException {
		int[] result = new int[2];
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall("{call PACK_SQRESIDUALVALUE.RUNSQRESIDUALVALUE(?, ?, ?, ?, ?, ?, ?, ?)}");
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			// Without an invoice business unit, the process business unit is passed for both
			// parameters.
			stmt.setLong(3, sqHeader.getInvoiceBusinessUnit() != null ? sqHeader.getInvoiceBusinessUnit().getID() : sqHeader.getProcessBusinessUnit().getID());
			stmt.setDate(4, sqHeader.getStatusQuoDate());
			// The procedure takes the flag as "Y" or "N".
			stmt.setString(5, freezeQuitWearer ? "Y" : "N");
			// The user profile of the current session is passed as the acting user.
			stmt.setLong(6, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
			stmt.registerOutParameter(7, Types.INTEGER);
			stmt.registerOutParameter(8, Types.INTEGER);
			stmt.execute();
			result[0] = stmt.getInt(7);
			result[1] = stmt.getInt(8);
		} catch (Exception ex) {
			// The message goes to the process log before the handler runs, so it is recorded even
			// if the handler throws.
			logOk.addMessageLinePlusNewLine(ex.getMessage(), 3);
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		// On error both counts stay 0 when the handler returns.
		return result;
	}
}
