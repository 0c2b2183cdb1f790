package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (168): the garment delivery notes of the not processed delivery scans of the
 * plant are generated. The run ends with status 2 when all went well, 6 when some notes reported
 * errors (they are logged).
 */
@Service
@Scope("prototype")
public class ProcessGenerateGarmentDeliveryNotes implements IScheduledProcessProcessor, MethodObject {

	private DeliveryService deliveryService;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The run needs a plant on the plant process.
		return plantProcess.getPlant() != null;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// No callback: the progress listener has no one to report to.
		List errors = deliveryService.processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(new ProxyCallbackProgressListener(), null, plantProcess);
		// A null or empty error list both mean success.
		if (errors == null || errors.isEmpty()) {
			logFile.addMessageLinePlusNewLine("Garment delivery notes generated");
			plantProcess.setStatus(2);
			return;
		}
		for (Object error : errors) {
			// Every error is logged at level 3. The notes without errors have still been
			// generated.
			logFile.addMessageLinePlusNewLine(String.valueOf(error), 3);
		}
		// Status 6 marks the run as partly failed.
		plantProcess.setStatus(6);
	}
}
