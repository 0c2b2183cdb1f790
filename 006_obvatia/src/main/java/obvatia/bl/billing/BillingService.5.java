package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private PDRouteControl pdRouteControl;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSoilTicket pdSoilTicket;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDPlant pdPlant;
	private PDPackingNote pdPackingNote;
	private PDCreditCardTransaction pdCreditCardTransaction;

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Splits the lines into size breakdown products and the rest, adds a line for every size of a
	 * breakdown product that has none yet, and saves every line flagged 'I', either by creating it
	 * or by storing it over an existing row. Any exception, including one from the database layer,
	 * goes to the server exception handler and is not rethrown.
	 */
	public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {
		try {
			// The dedupe check below relies on this sort: it skips a line only when its product
			// and finishing method equal the previous line's, so lines of one pair must be
			// adjacent. The comparator also puts lines holding a quantity before the others within
			// a pair, so the first line seen for a pair is the one that carries the counts.
			Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());
			List<SoilCountLine> allSoilCountLines = soilCount.getAllSoilLines();
			ArrayList<SoilCountLine> allLinesSizeBreakDown = new ArrayList<>();
			Iterator<SoilCountLine> itLines = allSoilCountLines.iterator();
			while (itLines.hasNext()) {
				SoilCountLine scl = itLines.next();
				if (scl.getProduct().isSizeBreakDown()) {
					allLinesSizeBreakDown.add(scl);
					// Removing through the iterator keeps the traversal valid; allSoilCountLines
					// then holds only the lines without size breakdown, and they are added back
					// after the size ratio lookup.
					itLines.remove();
				}
			}
			if (!allLinesSizeBreakDown.isEmpty()) {
				ArrayList<SoilCountLine> newLines = new ArrayList<>();
				Iterator<SoilCountLine> itLinesSZ = allLinesSizeBreakDown.iterator();
				long productID = -1;
				long fmID = -1;
				while (itLinesSZ.hasNext()) {
					SoilCountLine scl = itLinesSZ.next();
					// lines are sorted, so each product / finishing method pair is handled once
					if (productID == scl.getProduct().getID() && fmID == scl.getFinishingMethod().getID()) {
						continue;
					}
					productID = scl.getProduct().getID();
					fmID = scl.getFinishingMethod().getID();
					ArrayList<ProductSize> allSizes = pdSoilCount.getSizeRatioLines(soilCount, scl.getProduct().getID());
					Iterator<ProductSize> itSize = allSizes.iterator();
					while (itSize.hasNext()) {
						ProductSize ps = itSize.next();
						Iterator<SoilCountLine> itLinesSZ1 = allLinesSizeBreakDown.iterator();
						boolean sizeFound = false;
						while (itLinesSZ1.hasNext() && !sizeFound) {
							SoilCountLine lineSize = itLinesSZ1.next();
							if (lineSize.getProduct().getID() == scl.getProduct().getID()
									&& lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()
									&& lineSize.getSizeDefinition() != null
									&& ps.getID() == lineSize.getSizeDefinition().getID()) {
								sizeFound = true;
								break;
							}
						}
						// add a new line for every size that has no line yet
						if (!sizeFound) {
							// The copy takes over the counts of scl, and scl is then zeroed, so
							// the counted quantities move to the first added size line instead of
							// being duplicated on every new size. Later copies for the same pair
							// start from the zeroed scl.
							SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
							scl.setCountKeyPad(0);
							scl.setProcessedSoilCount(0);
							scl.setCountCleanReturn(0);
							scl.setCleanReturn(0);
							scl.setProcessedCleanReturn(0);
							scl.setCountHeavySoil(0);
							scl.setCountHeavySoil(0);
							scl.setProcessedHeavySoil(0);
							newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
							newLine.getSizeDefinition().setCode(ps.getCode());
							// -1 marks the delayed even exchange as still unknown; the save loop
							// below resolves it from the customer's product list, where -1 also
							// becomes 0.
							newLine.setDelayedEvenExchange(-1);
							newLine.setDbFlag('I');
							// -1 stands for no database row yet; the save loop assigns the real ID
							// from create or from the unique lookup.
							newLine.setID(-1);
							newLines.add(newLine);
						}
					}
					// A line without a size definition only served as a template for the size
					// lines and is dropped. Removing through itLinesSZ is allowed here because the
					// inner iterator itLinesSZ1 has already finished.
					if (scl.getSizeDefinition() == null) {
						itLinesSZ.remove();
					}
				}
				allLinesSizeBreakDown.addAll(newLines);
				Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());
				soilCount.setAllSoilLines(allLinesSizeBreakDown);
				if (!allLinesSizeBreakDown.isEmpty()) {
					soilCount = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
				}
				// The lines without size breakdown are appended after the size ratio call, so they
				// are not part of its input.
				soilCount.getAllSoilLines().addAll(allSoilCountLines);
			}
			Iterator<SoilCountLine> it = soilCount.getAllSoilLines().iterator();
			while (it.hasNext()) {
				SoilCountLine scl = it.next();
				if (scl.getDbFlag() == 'I') {
					if (scl.getDelayedEvenExchange() == -1) {
						int delayedEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID,
								scl.getProduct().getID(), scl.getSizeDefinition().getID(),
								scl.getFinishingMethod().getID(), false);
						scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
					}
					// A create failure of any kind is treated as a duplicate row: the ID is looked
					// up by the line's unique key and the line is stored as an update.
					try {
						scl.setID(pdSoilCountLine.create(scl));
					}
					catch (Exception e) {
						// the line already exists: update it instead
						long id = pdSoilCountLine.getUnique(scl);
						scl.setID(id);
						pdSoilCountLine.store(scl);
					}
					// 'X' marks the line as saved, so a later pass does not create it again.
					scl.setDbFlag('X');
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Orders by product code, then finishing method code, then puts lines with a quantity first,
	 * and finally orders by size code. Both 0 and -999 count as no quantity. When both lines hold
	 * a quantity the first one always wins, so the order among them is not symmetric. Lines with
	 * no quantity are ordered by size code, so both must then carry a size definition.
	 */
	private static class MySoilCountLinesComparator implements Comparator<SoilCountLine> {

		@Override
		public int compare(SoilCountLine o1, SoilCountLine o2) {
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			int val = prod1.getCode().compareTo(prod2.getCode());
			if (val != 0) {
				return val;
			}
			FinishingMethod fm1 = o1.getFinishingMethod();
			FinishingMethod fm2 = o2.getFinishingMethod();
			val = fm1.getCode().compareTo(fm2.getCode());
			if (val != 0) {
				return val;
			}
			// lines holding a quantity come first
			int qty1 = o1.getCounted();
			int qty2 = o2.getCounted();
			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			qty1 = o1.getCountKeyPad();
			qty2 = o2.getCountKeyPad();
			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			qty1 = o1.getCountHeavySoil();
			qty2 = o2.getCountHeavySoil();

			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			qty1 = o1.getCountCleanReturn();
			qty2 = o2.getCountCleanReturn();
			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			SizeDefinition sz1 = o1.getSizeDefinition();
			SizeDefinition sz2 = o2.getSizeDefinition();
			return sz1.getCode().compareTo(sz2.getCode());
		}

	}

	/**
	 * Builds a mail sender from the plant's system settings. A missing server name, user name or
	 * password, or a port of 0, throws an exception whose message names the missing setting and
	 * the plant code; the secure SMTP flag has no such check.
	 */
	public MailSender getMailSender(long plantID) throws Exception {
		Plant plant = new Plant(plantID);
		pdPlant.load(plant);
		MailSender mailSender = new MailSender();
		String smtpServerName = null;
		int mailPort = 0;
		String mailUserName = null;
		String mailUserPass = null;
		boolean emailViaSecureSMTPs = false;
		ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");
		String msg = bundle.getString("System_Setting") + " SMTPSERVERNAME "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME");
		if (smtpServerName == null) {
			throw new Exception(msg);
		}
		msg = bundle.getString("System_Setting") + " MAILUSERNAME "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME");
		if (mailUserName == null) {
			throw new Exception(msg);
		}
		msg = bundle.getString("System_Setting") + " MAILUSERPASSWORD "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD");
		if (mailUserPass == null) {
			throw new Exception(msg);
		}
		msg = bundle.getString("System_Setting") + " MAILPORT "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
		if (mailPort == 0) {
			throw new Exception(msg);
		}
		emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
				"EMAILVIASECURESMTPS");
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

		return mailSender;
	}

	/**
	 * Only appendix types 30 and 36 are always handled; 37 and 48 also need their module. Any
	 * other type does nothing.
	 */
	public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals,
			int appendixCsvType) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
		if (appendixCsvType == 30) {
			exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		} else if (appendixCsvType == 36) {
			exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		} else if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVOICECATEGORY)
				&& appendixCsvType == 37) {
			exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo,
					decimals);
		} else if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS)
				&& appendixCsvType == 48) {
			exportInvoiceAppendixToCSV.prepareWashCostsPerClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo,
					decimals);
		}
	}

	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
		long id = HelperService.getIDByCode("CREDITCARDTRANSACTION", "ARTRANSACTION_ID",
				"CREDITCARDTRANSACTION_ID", arTransactionID);
		CreditCardTransaction obj = new CreditCardTransaction(id);
		pdCreditCardTransaction.loadInfo(obj);
		return obj;
	}

	/**
	 * Writes one log line per customer activity that was not invoiced into a timestamped log file
	 * in the INVOICE folder, under the log folder when one is set. A failure to open the file is
	 * only logged.
	 */
	public void logCustomerActivitiesNotInvoced(ArrayList<CustomerActivities> custActiv) {
		long absLogProcessJobID = -1;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
		// Fixed at 1, so the branch below that creates a log process job is never taken and the
		// job ID stays -1.
		int settingLogDestination = 1;
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";
		}
		if (settingLogDestination > -1
				&& settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
					"MaintainInvoices");
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		ScheduledProcessLogFile logProcessing;
		try {
			logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities",
					DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), absLogProcessJobID,
					settingLogDestination, folder);
			if (!custActiv.isEmpty()) {
				custActiv.forEach(x -> {
					String msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName()
							+ "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: "
							+ x.getCutOffDate().toString();
					addToLog(proxyPL, logProcessing, msg, 1);
				});
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}
	}

	/**
	 * Failures while writing are only logged, so one bad line does not stop the lines after it.
	 */
	private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message,
			int priority) {
		try {
			if (proxyPL != null) {
				proxyPL.setMessage(message);
			}
			fw.addMessageLine(message, priority, true);
		}
		catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	private boolean checkNoRouteControlsForSpecialOrders(RouteControl rc, InvoiceHeader invoiceHeader, boolean assignRoute)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
		ArrayList<RouteControl> ar = pdRouteControl.getAllRouteControlsForSpecialOrders(sc, invoiceHeader.getCustomer().getID(), rc.getRoute().getID(),
				assignRoute, assignRoute && invoiceHeader.getInvoiceType() == 2);
		return ABSCollectionsUtils.isEmpty(ar);
	}

	/**
	 * Moves each invoice header to the given route control. An empty list returns "", a failed
	 * check on the first header returns the route error message alone, no errors returns null, and
	 * otherwise the messages are joined with line breaks. A header with a stop error is skipped
	 * while the others are still updated.
	 */
	protected String updateInvoiceHeaderRouteControl(List invoiceHeaders, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute,
			boolean isMoved) throws ServerArchipelException {
		final String EMPTY = "";
		if (ABSCollectionsUtils.isEmpty(invoiceHeaders)) {
			return EMPTY;
		}
		long statusIdSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		StringBuilder errorMsgToShow = new StringBuilder();
		boolean isFirstIH = true;
		for (Object ih : invoiceHeaders) {
			InvoiceHeader invoiceHeader = (InvoiceHeader) ih;
			pdInvoiceHeader.load(invoiceHeader);
			// Special order route controls are checked only once, using the first header's
			// customer.
			if (isFirstIH) {
				if (checkNoRouteControlsForSpecialOrders(rc, invoiceHeader, assignRoute)) {
					return getResourceBundle().getString("msgErrorRoute2");
				}
				isFirstIH = false;
			}
			long packingNoteID = getPackingNoteIdForInvoiceHeaderAndSpecialOrder(invoiceHeader);
			// A packing note ID of 0 means the header belongs to no special order.
			boolean isSpecialOrder = packingNoteID != 0L;
			Stop stop = getStopWhenUpdateInvoiceHeaderRouteControl(rc, invoiceHeader, checkInvoiceDate, isMoved, isSpecialOrder);
			String errorMsg = checkStopWhenUpdateInvoiceHeaderRouteControl(statusIdSettled, invoiceHeader, stop);
			if (errorMsg != null) {
				if (!errorMsgToShow.isEmpty()) {
					errorMsgToShow.append("\n");
				}
				errorMsgToShow.append(errorMsg);
			} else {
				pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
				pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);
				checkSoilTicketCompleted(rc, invoiceHeader, errorMsgToShow);
				updatePackingNoteWithStop(rc, packingNoteID, stop);
			}
		}
		return errorMsgToShow.isEmpty() ? null : errorMsgToShow.toString();
	}

	/**
	 * Errors are only logged, so a failed packing note update does not undo the header and soil
	 * ticket updates already made.
	 */
	private void updatePackingNoteWithStop(RouteControl rc, long packingNoteID, Stop stop) {
		try {
			if (packingNoteID > 0) {
				if (stop != null && stop.getRouteControl() != null) {
					stop.getRouteControl().setRoute(rc.getRoute());
				}
				pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);
			}
		}
		catch (Exception erse) {
			ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
		}
	}

	/**
	 * When the route control has soil count status 3, the unprocessed soil tickets of the invoice
	 * are completed and a message is added if there were any.
	 */
	private void checkSoilTicketCompleted(RouteControl rc, InvoiceHeader invoiceHeader, StringBuilder errorMsgToShow)
			throws ServerArchipelException {
		boolean soilTicketCompleted = false;
		if (rc != null && rc.getSoilcountstatus() == 3) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceNumber", 1, invoiceHeader.getInvoiceNumber(), 9);
			sc.addCondition("processed", 1, "N", 9);
			ArrayList soilTickets = pdSoilTicket.getCollection(sc);
			if (soilTickets != null && !soilTickets.isEmpty()) {
				soilTicketCompleted = true;
			}
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc);
		}
		if (soilTicketCompleted) {
			if (!errorMsgToShow.isEmpty()) {
				errorMsgToShow.append("\n");
			}
			errorMsgToShow.append(getResourceBundle().getString("msgSoil") + " " + invoiceHeader.getInvoiceNumber() + " "
					+ getResourceBundle().getString("msgIsCompleted"));
		}
	}

	/**
	 * With checkInvoiceDate the stop is searched by invoice date: a moved stop when isMoved, the
	 * AUSCUSTOM variant when that module is on, and otherwise the standard lookup. Without
	 * checkInvoiceDate the lookup uses only customer and route control.
	 */
	private Stop getStopWhenUpdateInvoiceHeaderRouteControl(RouteControl rc, InvoiceHeader invoiceHeader, boolean checkInvoiceDate,
			boolean isMoved, boolean isSpecialOrder) throws ServerArchipelException {
		Stop stop = null;
		if (checkInvoiceDate) {
			if (isMoved) {
				stop = getBean(ManualInvoiceService.class).getMovedStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc,
						null, invoiceHeader.getInvoiceDate(), isSpecialOrder);
			} else if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
				stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomerRO(invoiceHeader.getCustomer(), rc,
						null, invoiceHeader.getInvoiceDate(), isSpecialOrder, false, true);
			} else {
				stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc,
						null, invoiceHeader.getInvoiceDate(), isSpecialOrder, false, true);
			}
		} else {
			stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, isSpecialOrder);
		}
		return stop;
	}

}
