/*
 * Runs one stored procedure call for a plant process and reports any failure through the server
 * exception handler.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;

import org.springframework.stereotype.Repository;

/**
 * The average deliveries per distribution point and product (table DELIVERYAVERAGE), filled
 * from the delivery history by the database package.
 */
@Repository
public class PDDeliveryAverage implements IPersistenceDelegateBasic {

	/**
	 * Binds the plant ID at 1 and the plant process ID at 2, in the procedure's parameter order.
	 * The statement is closed in finally whether or not the call succeeds.
	 */
	public void processFillDeliveryAverage(PlantProcess plantProcess) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall("{call PACK_DELIVERYAVERAGE.FILLDELIVERYAVERAGE(?, ?)}");
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setLong(2, plantProcess.getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
