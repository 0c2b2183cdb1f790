package obvatia.bl.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;

import org.springframework.stereotype.Service;

/**
 * The scheduled business intelligence processes; the business intelligence package computes the
 * figures in the database.
 */
@Service
public class BusinessIntelligenceProcessing {

	/**
	 * Computes the revenue growth figures of the plant; a failure marks the process failed.
	 */
	public void runRevenueGrowthProcess(PlantProcess plantProcess) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall("{call PACK_BI.REVENUEGROWTH(?, ?)}");
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setLong(2, plantProcess.getAbsLogProcessJob() == null ? -1 : plantProcess.getAbsLogProcessJob().getID());
			stmt.execute();
		} catch (Exception e) {
			plantProcess.setStatus(3);
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
