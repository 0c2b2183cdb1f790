/*
 * Prints pick orders for the plant's work orders returned by
 * getWorkOrdersForPrintPickOrdersProcess. The language and plant name are loaded, and the report
 * server connection is opened, once per run. Each work order then gets its own report run ID and a
 * WorkOrder.rpt report with four parameters, which is printed, after which the work order is
 * stamped. Failures are counted per work order and decide the final status.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Language;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: prints the pick order (work order report) of each open work order of the
 * plant's stock rooms not printed yet, on the report server's printer, and stamps the work order
 * as printed.
 */
@Service
@Scope("prototype")
public class ProcessPrintPickOrders implements MethodObject {

	private PDWorkOrder pdWorkOrder;
	private PDPlant pdPlant;
	private ServerMgr serverMgr;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		long plantID = plantProcess.getPlant().getID();
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessPrintPickOrders");
		try {
			// The current time is passed to the selection together with the plant ID.
			List<DTONumber> workOrders = pdWorkOrder.getWorkOrdersForPrintPickOrdersProcess(plantID, Timestamp.valueOf(LocalDateTime.now()));
			// For a null or empty result the run logs a message and returns without setting a
			// status.
			if (workOrders == null || workOrders.isEmpty()) {
				log.addMessageLinePlusNewLine("No pick orders to print");
				return;
			}
			Language language = pdPlant.getLanguageFromPlantID(plantID);
			String plantName = pdPlant.getPlantCodeAndNameByID(plantID).getDescription();
			PrintingEngineManager engine = PrintingEngineManager.getInstance();
			engine.setReportServerRMIport(serverMgr.getReportServerRMIPort());
			engine.setReportServerName(serverMgr.getReportServerHost());
			// Connects once, using the host and RMI port from ServerMgr. This call sits outside
			// the per-work-order try, so if it throws the whole run stops before any work order is
			// printed.
			engine.connectReportServer();
			int failed = 0;
			for (DTONumber workOrder : workOrders) {
				try {
					List<ReportParam> parameters = new ArrayList<>();
					parameters.add(new ReportParam(workOrder.getID()));
					// The work order ID is stored as report parameters, and only the returned run
					// ID is passed to the report.
					long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);
					ReportEngineNew report = new ReportEngineNew("WorkOrder.rpt");
					report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					// Without a plant language, the language parameter is set to null.
					report.setParameter("{?PARAM_LANGUAGECODE}", language == null ? null : language.getCode());
					report.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));
					report.setParameter("{?PARAM_PLANT}", plantName);
					engine.print(report);
					// The stamp is written only after print returned, so a failed print leaves the
					// work order without EXTERNALPRINTTIMESTAMP.
					SqlRunner.update("update WORKORDER set EXTERNALPRINTTIMESTAMP = ? where WORKORDER_ID = ?", Timestamp.valueOf(LocalDateTime.now()),
							workOrder.getID());
					log.addMessageLinePlusNewLine("Pick order of work order " + workOrder.getNumber() + " printed");
				} catch (Exception e) {
					failed++;
					ExceptionHandlerServer.handleWithLogOnly(e, "Pick order of work order " + workOrder.getNumber() + " not printed");
					log.addMessageLinePlusNewLine("Pick order of work order " + workOrder.getNumber() + " not printed: " + e.getMessage(), 3);
				}
			}
			// For example, 4 work orders with 1 failure gives 6, and 4 failures gives 3.
			plantProcess.setStatus(failed == 0 ? 2 : (failed < workOrders.size() ? 6 : 3));
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}
}
