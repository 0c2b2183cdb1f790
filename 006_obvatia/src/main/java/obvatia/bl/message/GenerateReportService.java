/*
 * Builds report-engine jobs and exports them as PDFs for container usage, salesperson commissions,
 * internet orders, web orders and work orders. The container-usage and commission methods fill a
 * ReportEngineNew with named {?...} parameters. They then point the shared PrintingEngineManager
 * singleton at the report server host and RMI port from ServerMgr, connect, and export. The three
 * order methods instead register one ReportParam per order ID through ReportParamCreator to get a
 * report run ID, and pass it to a SendReportsFromServer bean set up with the plant's PDFEXPORTPATH
 * setting. Those order methods log export failures and return null.
 */
package obvatia.bl.message;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WebOrder;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GenerateReportService extends GenericService
{

	
	public GenerateReportService()
	{
		super();
	}
	
	private PDLanguage pdLanguage;

	private PDApplicationServer pdApplicationServer;
	
	private ServerMgr serverMgr;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	/**
	 * Exports the container-usage PDF for one email entity into exportPath. Language filtering in
	 * the report is switched on only when the entity's customer has a language; otherwise both
	 * language parameters stay unset.
	 */
	public void generateContainerUsageReport(SendReportsByEmail.POEmailEntity entity, String exportPath) throws ServerArchipelException
	{
		ReportEngineNew ren = null;
		String languageCode = null;
		Language language = pdLanguage.getLanguageForCustomer(entity.getCustomerID());
		if (language != null)
			languageCode = language.getCode();
		ren = new ReportEngineNew("ReportContainerUsage.rpt");
		ren.setInvoiceInfo(new ReportInvoiceInfo(entity.getID(), 4, entity.getRouteControlID(),
													systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));

		ren.setParameter("{?REPRINT}", String.valueOf(false));
		ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(entity.getID()));
		if (languageCode != null)
		{
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		}

		// Host and port are stored on the process-wide PrintingEngineManager singleton, so every
		// method here sets both again before connectReportServer.
		PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
		PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		ren.setPdfExportPath(exportPath);
		PrintingEngineManager.getInstance().connectReportServer();
		PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
	}
	

	/**
	 * This method generates the report for Commission by SalesPerson 
	 * @param minDate
	 * @param maxDate
	 * @param commissionReportInfo
	 * @param plantID
	 * @param empl
	 * @return
	 * @throws ServerArchipelException
	 */
	public String generateCommissionReport(long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, long plantID, Employee empl) throws ServerArchipelException
	{
		// Output goes to PDFEXPORTPATH/COMMISSION/<employee number>. If the COMMISSION folder is
		// missing and mkdirs fails, null is returned before any report is built.
		String pathExportPDF = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH") + File.separatorChar + "COMMISSION";
		File dir = new File(pathExportPDF);
		boolean folderCreated = false;
		if (!dir.isDirectory())
		{
			folderCreated = dir.mkdirs();
			if (!folderCreated) {
				return null;
			}
		}

		ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");
		ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true));
		ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
		ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
		ren.setParameter("{?PARAM_STARTDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(minDate)));
		ren.setParameter("{?PARAM_ENDDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(maxDate)));
		ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(commissionReportInfo.getMinRoute()));
		ren.setParameter("{?PARAM_TO_ROUTE}",   String.valueOf(commissionReportInfo.getMaxRoute()));
		ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(commissionReportInfo.isShowDrivers()));
		ren.setParameter("{?PARAM_SHOW_SALESPERSONS}",String.valueOf(commissionReportInfo.isShowSalesPersons()));
		ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}",String.valueOf(commissionReportInfo.isShowAccountManagers()));
		// Only show level 2 turns on totals per turnover group; any other level sends false.
		ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}",String.valueOf(commissionReportInfo.getShowLevel() == 2));
		ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(commissionReportInfo.isShowTotalsPerEmployee()));
		ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(false));
		ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(commissionReportInfo.getLangCode()));
		ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(true));
		PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
		PrintingEngineManager.getInstance().connectReportServer();
		// nameDate joins the current year, month, day, hour, minute and second, each passed
		// through fill2chars. The month adds 1 because Calendar.MONTH counts from 0, so January
		// gives 1 before padding.
		Calendar cal = ABSCalendar.getInstance();
		String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
				+ ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))
				+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
				+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
				+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))
				+ ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
		String path = pathExportPDF + File.separatorChar + String.valueOf(empl.getEmployeeNumber());
		// The export name '<employee number> - <nameDate>' must match the name rebuilt in the
		// return statement. If one changes without the other, the caller looks for a file that
		// does not exist.
		ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber() + " - " + nameDate));
		ren.setPdfExportPath(path);
		ren.setInvoiceInfo(new ReportInvoiceInfo(1,	4, 1, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
		PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, super.getSession().getWorkstationCode(), "PDF", null, PrintingEngineManager.OPERATION_EXPORT_PDF);

		// The path is assembled here, not read back from the engine, so callers must check
		// themselves that the file exists.
		return path + File.separatorChar + String.valueOf(empl.getEmployeeNumber()) + " - " + nameDate + ".pdf";
	}



	/**
	 * Exports internet orders to PDF and returns the attachment path, or null when anything inside
	 * the try block fails. webOrders is a raw list whose elements are cast to InternetOrder;
	 * another element type throws ClassCastException before the try block, so that exception
	 * reaches the caller.
	 */
	public String generateReportForInternetOrder(Customer customer, ArrayList webOrders, DTOReportWebOrderInfo reportWebOrderInfo,
			WEBUser wu) throws ServerArchipelException {
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");

		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(pdfExportPath, 1);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ArrayList params = new ArrayList();
		ReportParam rp = null;
		InternetOrder io = null;
		// one report parameter per distinct order ID
		Iterator it = webOrders.iterator();
		while (it.hasNext()) {
			io = (InternetOrder) it.next();

			Long l = io.getID();
			// params holds the IDs already seen, so a repeated ID is skipped and first-seen order
			// is kept: IDs 5, 7, 5 give parameters for 5 and 7.
			if (!params.contains(l)) {
				params.add(l);
				rp = new ReportParam(l.longValue());
				parameters.add(rp);
			}
		}
		// The web user's own language code is used only when that language has
		// translateDescription set; otherwise the plant's language code is sent.
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant().getLanguage().getCode();
		String attachement = null;
		try {
			String dayDesc = "";
			dayDesc = getDayDescription(reportWebOrderInfo, wu);
			// The run ID links the stored ReportParam rows to this export, so it must exist before
			// exportInternetOrder runs.
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			attachement = sendReports.exportInternetOrder(
					customer, webOrders, reportRunID, languageCode, reportWebOrderInfo
							.isShowCounts(), reportWebOrderInfo.isShowOrders(),
							ABSDateUtils.fromLongToDate(reportWebOrderInfo.getCountDate()),
							reportWebOrderInfo.getShowLevelInt(),
							reportWebOrderInfo.isPagePerConsPoint(),
							reportWebOrderInfo.isShowWebOrderTotals(), dayDesc, reportWebOrderInfo.isProductDescriptionOnly());
			return attachement;

		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex,
					"Cannot export web orders to PDF!");
			return null;
		}

	}
	
	
	/**
	 * This method will return the description of the day.
	 * @param reportWebOrderInfo
	 * @param wu
	 * @return
	 */
	private String getDayDescription(DTOReportWebOrderInfo reportWebOrderInfo,	WEBUser wu) 
	{
		try {
			// The count date is mapped to the application's day-of-week key and the matching Day
			// record is loaded; no record gives an empty string.
			Day d = applicationAccessService.genericLoad(ABSDateUtils.getABSDayOfWeek(ABSDateUtils.fromLongToDate(reportWebOrderInfo.getCountDate())), Day.class);
			if (d == null)
				return "";
			else 
			{
				// Lookup order in the user's language is the description text, then the code's
				// text, then an empty string.
				DescriptionObject description = d.getDescription(wu.getLanguage());
				if (description != null)
					return description.getDescription();
				else 
				{
					description = d.getCode(wu.getLanguage());			
					if (description != null)
						return description.getDescription();
					else
						return "";
				}
			}
		} catch (Exception e) {
			// Any failure is logged and an empty string is returned, so the export goes on without
			// a day name.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return "";
		}
	}

	
	/**
	 * Follows the same flow as the internet-order export for a typed WebOrder list, and also
	 * passes the plant, web user ID, session ID and the all-departments option. Failures inside
	 * the try block are logged and give null.
	 */
	public String generateReportForWebOrder(
				Customer customer, 
				ArrayList<WebOrder> webOrders, 
				String webSessionID,
				WEBUser wu, 
				DTOReportWebOrderInfo reportWebOrderInfo
			) throws ServerArchipelException 
	{

		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");
		SendReportsFromServer sendReports = Main
				.getBean(SendReportsFromServer.class);
		sendReports.initialize(pdfExportPath, 1);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ArrayList params = new ArrayList();
		ReportParam rp = null;
		WebOrder webOrder = null;
		Iterator it = webOrders.iterator();
		while (it.hasNext()) {
			webOrder = (WebOrder) it.next();

			Long l = webOrder.getID();
			if (!params.contains(l)) {
				params.add(l);
				rp = new ReportParam(l.longValue());
				parameters.add(rp);
			}
		}
		// The delivery date is always today's date in the JVM default time zone, not a value taken
		// from the orders.
		Date deliveryDate = Date.valueOf(LocalDate.now());
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant().getLanguage().getCode();

		String attachment = null;
		try {
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			
			attachment = sendReports.exportWebOrder(
									customer, 
									wu.getPlant(), 
									wu.getID(),
									webOrders, 
									reportRunID, 
									languageCode, 
									deliveryDate, 
									webSessionID, 
									reportWebOrderInfo.getShowLevelInt(), 
									reportWebOrderInfo.isPagePerConsPoint(), 
									reportWebOrderInfo.isAllDepartments());
			return attachment;

		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export web orders to PDF!");
			return null;
		}
	}



	/**
	 * Exports work orders to one PDF and returns its path, or null on export failure. The list
	 * must hold at least one order, because the first order's WORKORDERNUMBER is queried and
	 * passed on as oneWONumber; an empty list throws before the try block.
	 */
	public String generateWORequestReport(List<WorkOrder> workOrders, WEBUser wu) throws ServerArchipelException 
	{
		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH"), 1);

		List<ReportParam> parameters = new ArrayList<>();
		ReportParam rp = null;
		WorkOrder wo = workOrders.get(0);
		long oneWONumber = ((BigDecimal) pdApplicationServer.getObjectByCode("WORKORDER", "WORKORDERNUMBER", 1, new String[] {"WORKORDER_ID"}, new Object[] { wo.getID() })).longValue();
		// Unlike the order exports, IDs here are not de-duplicated, so a repeated work order
		// yields repeated parameters.
		for (int i = 0; i < workOrders.size(); i++) 
		{
			wo = workOrders.get(i);
			rp = new ReportParam(wo.getID());
			parameters.add(rp);
		}
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant().getLanguage().getCode();

		String filePathToBeSent = null;
		try
		{
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			filePathToBeSent = sendReports.exportWorkOrder(wu.getPlant(), workOrders, reportRunID, oneWONumber, languageCode);
			return filePathToBeSent;
		} 
		catch (Exception rex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export workorders to PDF!");
			return null;
		}
	}




}
