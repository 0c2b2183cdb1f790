/*
 * Delegates both validation and execution to the shared route document generation processing,
 * passing document type 2 to each call. Execution also passes the callback manager through.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.RouteDocumentGenerationProcessing;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.callback.CallbackManager;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (176): generates and exports the delivery documents (document type 2) of the
 * route controls queued for automatic document generation.
 */
@Service
@Scope("prototype")
public class ProcessCreateDeliveryDocs implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Both calls must pass the same type, so that validation checks the settings of the documents
	 * that execution will generate.
	 */
	private static final int DELIVERY_DOCUMENTS = 2;

	private RouteDocumentGenerationProcessing routeDocumentGenerationProcessing;
	private CallbackManager callbackManager;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The verdict on the settings comes entirely from the shared processing for this document
		// type.
		return routeDocumentGenerationProcessing.validateProcessSettings(logFile, DELIVERY_DOCUMENTS);
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		routeDocumentGenerationProcessing.executeProcess(plantProcess, logFile, callbackManager, DELIVERY_DOCUMENTS);
	}
}
