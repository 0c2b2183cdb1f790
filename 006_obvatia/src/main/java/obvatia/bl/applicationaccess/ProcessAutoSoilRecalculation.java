/*
 * Loads the IDs of the matching distribution-point product lists and has ProductService
 * recalculate each one, counting and logging failures without stopping. The failure count sets the
 * plant process status, and the log file is closed in every case.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.product.ProductService;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: recalculates the autosoil quantities of all active autosoil products of
 * the plant's customers, per distribution point.
 */
@Service
public class ProcessAutoSoilRecalculation implements MethodObject {

	private ProductService productService;

	public void doProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessAutoSoilRecalculation");
		try {
			// A customer belongs to the plant through its default business unit. Only lists with
			// AUTOSOIL Y whose DATEINACTIVE is today or later are taken.
			List<Long> plpdIDs = SqlRunner.list("select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD "
					+ "join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPD.PRODUCTLISTPERCUSTOMER_ID "
					+ "join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
					+ "where BU.PLANT_ID = ? and PLPC.AUTOSOIL = 'Y' and PLPC.DATEINACTIVE >= ?",
					rs -> rs.getLong(1), plantProcess.getPlant().getID(), Date.valueOf(LocalDate.now()));
			int errors = 0;
			for (long plpdID : plpdIDs) {
				try {
					productService.updateAutosoilForPLPC(plpdID);
				} catch (Exception e) {
					errors++;
					ExceptionHandlerServer.handleWithLogOnly(e, "Autosoil recalculation failed for distribution point product " + plpdID);
					log.addMessageLinePlusNewLine("Autosoil recalculation failed for distribution point product " + plpdID + ": " + e.getMessage(), 3);
				}
			}
			log.addMessageLinePlusNewLine((plpdIDs.size() - errors) + " of " + plpdIDs.size() + " autosoil products recalculated");
			// With 10 IDs, no errors give 2, 3 errors give 6 and 10 errors give 3. No IDs at all
			// gives 2.
			plantProcess.setStatus(errors == 0 ? 2 : (errors < plpdIDs.size() ? 6 : 3));
		} finally {
			// If the query itself fails, the exception goes to the caller after the log is closed,
			// and no status is set.
			ScheduledProcessLogFile.close(log);
		}
	}
}
