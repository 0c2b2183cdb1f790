package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.time.LocalDate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (170): the negative delivery variations of deliveries up to yesterday that
 * were never processed are deleted, whatever their origin.
 */
@Service
@Scope("prototype")
public class ProcessCleanUpNegativeDeliveryVariations implements IScheduledProcessProcessor, MethodObject {

	private DeliveryService deliveryService;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The run needs a plant on the plant process.
		return plantProcess.getPlant() != null;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Year 1 serves as the open lower bound of the date ranges. Deliveries end yesterday, so
		// today's variations stay.
		long first = ABSDateUtils.fromLocalDateToLong(LocalDate.of(1, 1, 1));
		long yesterday = ABSDateUtils.fromLocalDateToLong(LocalDate.now().minusDays(1));
		// not processed (1), amount below 0 (2), fixed or not (0), no origin chosen (all origins), delete (2)
		int removed = deliveryService.cleanUpDeliveryVariationsSchedulledProcess(first, yesterday, first, ABSDateUtils.fromLocalDateToLong(LocalDate.now()),
				-1, -1, 0, Long.MAX_VALUE, -1, -1, 1, 2, 0, false, false, false, false, false, false, false, false, false, false, false, 2, false, false, false);
		// The count is as returned by the service.
		logFile.addMessageLinePlusNewLine(removed + " negative delivery variations of past deliveries removed");
	}
}
