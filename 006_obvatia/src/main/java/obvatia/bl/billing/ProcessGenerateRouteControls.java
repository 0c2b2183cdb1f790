/*
 * Scheduled process that needs no settings and hands the whole run to BillingService, which writes
 * its messages to the scheduler's log file.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (171): creates the next route controls of the settled route controls that are
 * marked for automatic generation.
 */
@Service
@Scope("prototype")
public class ProcessGenerateRouteControls implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Does the generation work.
	 */
	private BillingService billingService;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// No plant settings are checked, so every run goes ahead.
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The plant process is not passed on; only the log file is.
		billingService.generateRouteControlsSchedulledProcess(logFile);
	}
}
