/*
 * Flattens a form print configuration into its resource and back. Towards the client, the
 * predefined report yields the dialog code and report file name, and the printer yields its name.
 * On the way back, new Dialogs, PredefinedReport and Printer objects are built holding only those
 * values.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.Printer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FormPrintConfigurationResource;

import org.springframework.stereotype.Service;

/**
 * Maps FormPrintConfiguration objects to and from their client resources.
 */
@Service
public class FormPrintConfigurationMapper implements GenericMapper<FormPrintConfigurationResource, FormPrintConfiguration> {

	@Override
	public void updateResourceFromPO(FormPrintConfigurationResource resource, FormPrintConfiguration persistentObj) throws ServerArchipelException {
		PredefinedReport predefinedReport = persistentObj.getPredefinedReportSettings();
		// Without a predefined report, dialogCode and rptFileName keep whatever values the
		// resource held before.
		if (predefinedReport != null) {
			resource.setDialogCode(predefinedReport.getDialogs() != null ? predefinedReport.getDialogs().getCode() : null);
			resource.setRptFileName(predefinedReport.getRptFileName());
		}
		// A missing printer gives a null name.
		resource.setPrinterName(persistentObj.getPrinter() != null ? persistentObj.getPrinter().getName() : null);
		resource.setPreview(persistentObj.isPreview());
		resource.setNumberOfCopies(persistentObj.getNumberOfCopies());
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(FormPrintConfiguration persistentObj, FormPrintConfigurationResource resource) throws ServerArchipelException {
		// Always builds new objects, even when the codes are null, so the configuration gets a
		// report and a printer holding null values rather than none. Only the code, file name and
		// printer name are set on them.
		Dialogs dialogs = new Dialogs();
		dialogs.setCode(resource.getDialogCode());
		PredefinedReport predefinedReport = new PredefinedReport();
		predefinedReport.setDialogs(dialogs);
		predefinedReport.setRptFileName(resource.getRptFileName());
		persistentObj.setPredefinedReportSettings(predefinedReport);
		Printer printer = new Printer();
		printer.setName(resource.getPrinterName());
		persistentObj.setPrinter(printer);
		persistentObj.setPreview(resource.isPreview());
		persistentObj.setNumberOfCopies(resource.getNumberOfCopies());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
