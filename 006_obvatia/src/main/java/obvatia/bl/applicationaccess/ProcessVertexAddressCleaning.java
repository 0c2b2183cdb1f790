package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: removes the Vertex tax areas that no longer fit their address, so they are
 * looked up again: those of deleted addresses and, for the plant's customers, those of addresses
 * changed after the tax area was stored.
 */
@Service
@Scope("prototype")
public class ProcessVertexAddressCleaning implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Without the VERTEX module the run is refused before anything is deleted, with the
		// message at priority 3.
		if (!hasModule(ABSModules.VERTEX)) {
			logFile.addMessageLinePlusNewLine("The VERTEX module is not active", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// This statement has no plant filter, so tax areas of deleted addresses are removed for
		// every plant, not only this run's plant.
		int orphans = SqlRunner.update("delete from ADDRESSTAXAREAID where not exists "
				+ "(select 1 from ADDRESS A where A.ADDRESS_ID = ADDRESSTAXAREAID.ADDRESS_ID)");
		logFile.addMessageLinePlusNewLine(orphans + " tax areas of deleted addresses removed");
		// Only addresses of customers whose default business unit belongs to this plant are
		// affected, and only when the address changed after the tax area was stored (address
		// TIMESTAMP later than the tax area's).
		int changed = SqlRunner.update("delete from ADDRESSTAXAREAID where exists (select 1 from ADDRESS A "
				+ "join CUSTOMER C on C.CUSTOMER_ID = A.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
				+ "where A.ADDRESS_ID = ADDRESSTAXAREAID.ADDRESS_ID and BU.PLANT_ID = ? and A.TIMESTAMP > ADDRESSTAXAREAID.TIMESTAMP)",
				plantProcess.getPlant().getID());
		logFile.addMessageLinePlusNewLine(changed + " tax areas of changed addresses removed");
	}
}
