package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: brings the teleservice data into the import table, cleans it and turns it
 * into contacts, booked on the teleservice system user.
 */
@Service
@Scope("prototype")
public class ProcessTeleserviceImportContact implements IScheduledProcessProcessor, MethodObject {

	private ContactTeleServicesProcessing contactTeleServicesProcessing;
	private PDSysUserProfile pdSysUserProfile;

	private SysUserProfile teleServicesSystemUser;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The user found here is kept for execute, so execute relies on validateSettings having
		// run first on the same instance.
		teleServicesSystemUser = pdSysUserProfile.findSysUser(ContactTeleServicesProcessing.ORACLE_TELESERVICES_NAME);
		// A user without a name counts as not found.
		if (teleServicesSystemUser == null || teleServicesSystemUser.getName() == null) {
			logFile.addMessageLinePlusNewLine("System user " + ContactTeleServicesProcessing.ORACLE_TELESERVICES_NAME + " not found", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Committed on its own, so the imported data stays even when the contacts fail.
		runThroughProxy(contactTeleServicesProcessing).processBringAndCleanTeleservicesData(plantProcess, logFile);
		logFile.addMessageLinePlusNewLine("Start processing teleservice data into contacts");
		// Runs only after the import step above has finished, using the user found in
		// validateSettings.
		contactTeleServicesProcessing.processTeleserviceDataIntoContact(logFile, teleServicesSystemUser);
		logFile.addMessageLinePlusNewLine("End processing teleservice data into contacts");
	}
}
