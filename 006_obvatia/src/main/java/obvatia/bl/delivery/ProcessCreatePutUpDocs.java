/*
 * Scheduled process that hands both its settings check and its run to the shared route document
 * generation logic. It passes a document type constant so that logic works on put-up documents.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.callback.CallbackManager;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (175): generates and exports the put-up documents (document type 1) of the
 * route controls queued for automatic document generation.
 */
@Service
@Scope("prototype")
public class ProcessCreatePutUpDocs implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Passed to both calls, so the settings check and the run concern the same document type.
	 */
	private static final int PUT_UP_DOCUMENTS = 1;

	private RouteDocumentGenerationProcessing routeDocumentGenerationProcessing;
	private CallbackManager callbackManager;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return routeDocumentGenerationProcessing.validateProcessSettings(logFile, PUT_UP_DOCUMENTS);
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The callback manager is passed through to the shared logic; this class does no logging
		// or status setting of its own.
		routeDocumentGenerationProcessing.executeProcess(plantProcess, logFile, callbackManager, PUT_UP_DOCUMENTS);
	}
}
