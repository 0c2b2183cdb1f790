package obvatia.bl.applicationaccess;

import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The scheduled business intelligence processes; the business intelligence package computes the
 * figures in the database.
 */
@Service
public class BusinessIntelligenceProcessing {

	private PDPlantProcess pdPlantProcess;

	/**
	 * Computes the revenue growth figures of the plant; a failure marks the process failed.
	 */
	public void runRevenueGrowthProcess(PlantProcess plantProcess) throws ServerArchipelException {
		try {
			pdPlantProcess.runRevenueGrowthProcess(plantProcess);
		} catch (Exception e) {
			// Status 3 is the failed status; it is set on the object before the handler runs, so
			// it is in place whatever the handler then does.
			plantProcess.setStatus(3);
			ExceptionHandlerServer.handle(e);
		}
	}
}
