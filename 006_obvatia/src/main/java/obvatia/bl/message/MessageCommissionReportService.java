/*
 * Emails each employee who has an email address a commission-by-salesperson PDF. The plant's
 * employees for the language and date range are loaded first. A report is then generated per
 * employee through GenerateReportService, and a message with an email address and an attachment is
 * queued through MessageService when the file exists. Progress goes to a callback listener and,
 * when a log file could be created, to a scheduled-process log.
 */
package obvatia.bl.message;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class MessageCommissionReportService extends GenericService {

	public MessageCommissionReportService() {
		super();
	}

	private PDEmployee pdEmployee;

	private GenerateReportService generateReportService;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private MessageService messageService;


	/**
	 * Errors go to ExceptionHandlerServer.handle and are not rethrown. endProcess runs in finally,
	 * so the listener is closed even on the early return for an empty employee list.
	 */
	public void fillMessageDetailsForCommisionReport(CallbackObject pl, long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			long plantID = getSession().getCurrentPlantID();
			ArrayList<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(plantID, commissionReportInfo.getLangCode(), ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
			if (employeeList.isEmpty())
				return;
			// The bar has one unit per employee. It advances once for every employee, including
			// those skipped for lack of an email address or file, so it fills once the loop
			// finishes.
			proxyPL.setNoOfUnitsBar(employeeList.size());

			ScheduledProcessLogFile logProcessing = getLogProcessing();
			for (Employee empl : employeeList) {
				String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(empl.getEmployeeNumber(), plantID);
				File fileToSend = null;
				if (employeeMailAddress != null) {
					showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgEmailEmployee") + empl.getEmployeeNumber() + "\r\n");
					String filePathToBeSent = generateReportService.generateCommissionReport(minDate, maxDate, commissionReportInfo, plantID, empl);
					fileToSend = new File(filePathToBeSent);
				}

				// A message is created only when a report path came back and the file is on disk.
				if ((fileToSend != null) && (fileToSend.exists())) {
					Message message = messageService.createMessage(dialogCode, 1);
					messageService.createMessageEmail(message, employeeMailAddress, 15);
					messageService.createMessageAttachements(message, fileToSend, 1);
				}
				proxyPL.incrementBar();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}


	/**
	 * Without a created log-job object the ID stays -1. A settings failure is logged and null is
	 * returned, and showMessage then only updates the listener.
	 */
	private ScheduledProcessLogFile getLogProcessing() {
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReportCommissionBySalesPerson");
		AbsLogProcessJob absLogProcessJob = Main.getBean(LogProcessJob.class).createAbsLogProcessJobObject(contextAbsLogprocess);
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null)
			absLogProcessJobID = absLogProcessJob.getID();

		try {
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			String folderName = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR");
			return new ScheduledProcessLogFile("Email_Export_CommissionReport", "", null, 0, absLogProcessJobID, settingLogDestination, folderName);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return null;
	}


	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null)
			proxyPL.setMessage(message);

		// Lines are logged and written only when a log file exists; a write failure is logged and
		// does not stop the run.
		if (fw != null) {
			logger.info(message);
			try {
				fw.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}


}
