package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Replenishment work orders (origin 12, merchandise control) of stock rooms: generated in the
 * database for the stock below its minimum, and moved to the stock room a purchase order ships to.
 */
@Service
public class WorkOrderReplenismentProcessing {

	/** Generates the replenishment work orders of the plant's stock rooms. */
	public void generateWorkOrderReplenishment(PlantProcess plantProcess) throws ServerArchipelException {
		// Parameters: the plant's ID, then the system user's ID. The call runs on the
		// transaction's connection, and try-with-resources closes the statement.
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_REPLENISHMENT.GENERATEWORKORDERREPLENISHMENT(?, ?)}")) {
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setLong(2, PDRowSupport.sysUserID());
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The work orders of the replenishment lines are processed by the stock room the purchase order ships to. */
	public void moveReplenishmentToPOShipToStockroom(long stockRoomID, List<WorkOrderLine> replenishmentLines) throws ServerArchipelException {
		// A null list moves nothing.
		if (replenishmentLines == null) {
			return;
		}
		for (WorkOrderLine wol : replenishmentLines) {
			// One update per line, so an order with several lines is set to the same stock room
			// several times.
			BillingSql.update("update WORKORDER set PROCESSINGSTOCKROOM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = (select WORKORDER_ID from WORKORDERLINE"
					+ " where WORKORDERLINE_ID = ?)", stockRoomID, PDRowSupport.sysUserID(), PDRowSupport.now(), wol.getID());
		}
	}
}
