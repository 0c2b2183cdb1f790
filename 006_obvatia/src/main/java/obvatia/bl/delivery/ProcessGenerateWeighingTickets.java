/*
 * Scheduled process that checks only that the run has a plant, then hands the whole run to the
 * weighing transaction layer.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (183): the weighing tickets of the plant are generated
 * (GENERATE_WEIGHING_TICKETS, logged in a part of the run's log job).
 */
@Service
@Scope("prototype")
public class ProcessGenerateWeighingTickets implements IScheduledProcessProcessor, MethodObject {

	private PDWeighingTransaction pdWeighingTransaction;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Validation passes exactly when the run is bound to a plant; no other setting is checked
		// here.
		return plantProcess.getPlant() != null;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Logging and run status are left to generateWeighingTickets, because this method sets
		// neither.
		pdWeighingTransaction.generateWeighingTickets(plantProcess);
	}
}
