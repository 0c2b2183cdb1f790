/*
 * Turns customers' stock counts and orders into unprocessed delivery variations of distribution
 * points. An internet order is created per point and count date, with one stock line per article
 * of the point's product list in count sequence. Counts imported from device files fill those
 * lines, and processing turns each line into a variation and then marks the order processed. Web
 * orders go the same way with their own origin and a link from each variation to its line, and
 * resetting a web order deletes those linked variations. Inventory counts instead become on-site
 * inventory adjustments.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.mail.MailSender;

/**
 * Stock counting and ordering by customers: internet orders (stock counts per distribution point
 * and count date, with a line per article: type 0 stock line counted against its minimum stock,
 * type 1 order line), web orders, and what they become: delivery variations of the distribution
 * points (origin 5 internet order, 6 web order).
 */
@Service
public class StockCountingService extends GenericService {

	/**
	 * Stored as ORIGIN of each variation made here; processOrders' deleteFirst statement selects
	 * by this value, so it removes only variations written with it.
	 */
	static final int ORIGIN_INTERNET_ORDER = 5;
	static final int ORIGIN_WEB_ORDER = 6;
	/** Web order status once processed into delivery variations. */
	static final int WEBORDER_PROCESSED = 3;

	/**
	 * Reads and writes internet orders and their lines, including status and counted quantities.
	 */
	private PDInternetOrder pdInternetOrder;
	private PDStockCountSchedule pdStockCountSchedule;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDWebOrder pdWebOrder;
	private PDWebOrderLine pdWebOrderLine;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	// ------------------------------------------------------------------ internet orders

	/** The order of the distribution point (customer, department and point numbers) for the count date, made when there is none. */
	public long generateInternetOrder(long customerNumber, long departmentNumber, long distributionPointNumber, Date countDate) throws ServerArchipelException {
		// The three business numbers identify a point only together, so the query joins through
		// department to customer.
		long distributionPointID = BillingSql.longValue("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?", customerNumber,
				departmentNumber, distributionPointNumber);
		// A result of 0 or less is taken as no matching point and fails, instead of creating an
		// order for an unknown point.
		if (distributionPointID <= 0) {
			throw new ServerArchipelException("Unknown distribution point " + customerNumber + "/" + departmentNumber + "/" + distributionPointNumber, "");
		}
		// The web user is -1 for orders made this way; when an order already exists for the date,
		// its ID is returned and nothing is created.
		return generateForDistributionPoint(distributionPointID, countDate, -1L);
	}

	/** Orders for the count date for the customer's distribution points (of the schedule when &gt; 0) that have none yet. */
	public void generateInternetOrders(Date countDate, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID)
			throws ServerArchipelException {
		// The department range -1..Long.MAX_VALUE applies no department filter; a schedule ID of 0
		// or less selects all of the customer's points (see distributionPoints).
		for (Long distributionPointID : distributionPoints(customerID, stockCountScheduleID, -1, Long.MAX_VALUE)) {
			generateForDistributionPoint(distributionPointID, countDate, webUserID);
		}
	}

	/** As above for several count dates, for the departments with numbers in the range. */
	public void generateInternetOrders(ArrayList<Date> countDates, long customerID, int stockCountScheduleID, long languageID1, long languageID2, long webUserID,
			long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException {
		// The points are queried once and reused for every date; each date and point pair keeps an
		// existing order rather than making a second one.
		List<Long> points = distributionPoints(customerID, stockCountScheduleID, fromDepartmentNo, toDepartmentNo);
		for (Date countDate : countDates) {
			for (Long distributionPointID : points) {
				generateForDistributionPoint(distributionPointID, countDate, webUserID);
			}
		}
	}

	public ArrayList<InternetOrder> getAllInternetOrders(long countDate, long customerID, long stockCountScheduleID, long languageID1, long languageID2,
			long webUserID) throws ServerArchipelException {
		// The long date is converted before the query, then each order's line reference details
		// are loaded with one call per order.
		ArrayList<InternetOrder> orders = pdInternetOrder.getOrdersForCustomerAndDate(customerID, stockCountScheduleID, webUserID, ABSDateUtils.fromLongToDate(countDate));
		for (InternetOrder order : orders) {
			pdInternetOrder.loadInternetOrderLineReferenceDetails(order);
		}
		return orders;
	}

	public ArrayList<InternetOrder> getNotProcessedForCustomerFromWeb(long customerID, long webUserID) throws ServerArchipelException {
		return pdInternetOrder.getNotProcessedForCustomer(customerID, webUserID);
	}

	/** The order of the distribution point for the date (made when there is none), with its customer details. */
	public InternetOrder getInternetOrderForDistributionPoint(Date date, long customerID, long distributionPointID, String tom, int deliveryDayDetermination,
			WebLanguagesDTO languages, long webUserID) throws ServerArchipelException {
		InternetOrder order = pdInternetOrder.getOrderForDistributionPoint(distributionPointID, date);
		// With no order yet, one is generated and then read again, so the caller gets the stored
		// order, not the object built during generation.
		if (order == null) {
			generateForDistributionPoint(distributionPointID, date, webUserID);
			order = pdInternetOrder.getOrderForDistributionPoint(distributionPointID, date);
		}
		// The reread can still find nothing; null is then returned without loading details.
		if (order != null) {
			pdInternetOrder.loadInternetOrderLineReferenceDetails(order);
		}
		return order;
	}

	/** The orders are skipped: they are processed without delivering anything. */
	public void skipOrders(List<Long> internetOrderIDs, long webUserID) throws ServerArchipelException {
		// Only the status changes and no variations are made, unlike processOrders, which sets the
		// same status.
		pdInternetOrder.updateStatus(internetOrderIDs, PDInternetOrder.PROCESSED);
	}

	/**
	 * The orders of the date of the distribution points whose schedules the plant's mobile device counts
	 * on the date's weekday are requested from the device: those there are, then new ones for the others.
	 */
	public void updateOrdersPendingRequest(long plantID, String mobileDeviceCode, Date orderDate) throws ServerArchipelException {
		// Both statements get the same plant, device code and date, so they cover the same
		// schedules.
		pdStockCountSchedule.updateOrdersPendingRequestUpdateInternetOrders(plantID, mobileDeviceCode, orderDate);
		pdStockCountSchedule.updateOrdersPendingRequestInsertInternetOrders(plantID, mobileDeviceCode, orderDate);
	}

	/** The customer's confirmed orders of the date are processed; see processOrders. */
	public ArrayList<InternetOrder> processInternetOrdersWithTrans(CallbackObject callback, long customerID, String reference, long webUserID,
			boolean deleteFirst, String dialogCode, Object unusedProgress, Object unusedLog, Date date) throws ServerArchipelException {
		ArrayList<InternetOrder> orders = new ArrayList<>();
		for (InternetOrder order : pdInternetOrder.getConfirmedOrders(customerID, webUserID)) {
			// A null date keeps every confirmed order; otherwise Date.equals compares full
			// millisecond values, so the time part must match as well.
			if (date == null || date.equals(order.getDate())) {
				orders.add(order);
			}
		}
		return processOrders(callback, reference, deleteFirst, orders);
	}

	public ArrayList<InternetOrder> processInternetOrdersWithTrans(CallbackObject callback, long customerID, String reference, long webUserID,
			boolean deleteFirst, String dialogCode, Object unusedLog, ArrayList<InternetOrder> orders) throws ServerArchipelException {
		// The given orders are processed as they are; customerID and webUserID do not filter them.
		return processOrders(callback, reference, deleteFirst, orders);
	}

	/**
	 * Each order becomes delivery variations of its distribution point on its date: a stock line
	 * its minimum stock less the counted quantity (not below 0), an order line its quantity. With
	 * deleteFirst the open internet order variations of that date go first. The orders are
	 * processed.
	 */
	private ArrayList<InternetOrder> processOrders(CallbackObject callback, String reference, boolean deleteFirst, List<InternetOrder> orders)
			throws ServerArchipelException {
		// The listener receives only the final count message, with no progress per order.
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		ArrayList<InternetOrder> processed = new ArrayList<>();
		for (InternetOrder order : orders) {
			long distributionPointID = order.getDistributionPoint().getID();
			if (deleteFirst) {
				// Removes only unprocessed variations of this origin, point and date; processed
				// variations and other origins stay.
				BillingSql.update("delete from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and ORIGIN = ? and PROCESSED = 'N'", distributionPointID,
						order.getDate(), ORIGIN_INTERNET_ORDER);
			}
			for (InternetOrderLine line : pdInternetOrder.getLines(order.getID())) {
				// Example: minimum stock 10 with 7 counted gives 3, and 12 counted gives 0 rather
				// than -2. Any type other than 0 uses its quantity as is.
				int amount = line.getType() == 0 ? Math.max(0, line.getMinStock() - line.getQuantity()) : line.getQuantity();
				// Zero amounts create no variation, and a negative quantity on a non-stock line
				// creates none either.
				if (amount > 0) {
					createVariation(distributionPointID, order.getDate(), line.getProduct(), line.getSizeDefinition(), line.getFinishingMethod(), amount,
							ORIGIN_INTERNET_ORDER, reference, null);
				}
			}
			// The status is written one order at a time, so orders done before a failure stay
			// processed; the in-memory order is updated to match for the caller.
			List<Long> id = new ArrayList<>();
			id.add(order.getID());
			pdInternetOrder.updateStatus(id, PDInternetOrder.PROCESSED);
			order.setStatus(PDInternetOrder.PROCESSED);
			processed.add(order);
		}
		// The count includes orders whose lines produced no variation.
		progress.setMessage(processed.size() + " orders processed");
		return processed;
	}

	/**
	 * The future delivery quantities of the processed orders are mailed to the address of the
	 * setting STOCKCOUNTMAILTO (nothing is sent without it).
	 */
	public void emailFutureDeliveryQty(ArrayList<InternetOrder> orders) throws ServerArchipelException {
		// The lookup turns errors into null, so a missing setting, an empty address or an empty
		// list ends the method without sending.
		String to = systemSettingsAndModulesMgrValue("STOCKCOUNTMAILTO");
		if (to == null || to.isEmpty() || orders.isEmpty()) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (InternetOrder order : orders) {
			// Lines end with CRLF; the amounts are recomputed from the stored lines with
			// processOrders' rule, so zero amounts are listed too.
			body.append("Distribution point ").append(order.getDistributionPoint().getID()).append(", ").append(order.getDate()).append("\r\n");
			for (InternetOrderLine line : pdInternetOrder.getLines(order.getID())) {
				int amount = line.getType() == 0 ? Math.max(0, line.getMinStock() - line.getQuantity()) : line.getQuantity();
				body.append("  product ").append(line.getProduct().getID()).append(" size ").append(line.getSizeDefinition().getID()).append(": ").append(amount)
						.append("\r\n");
			}
		}
		// A failing send is only logged and never reaches the caller, so the orders stay processed
		// whether or not the mail went out.
		try {
			obvatia.mail.MailSender mailSender = new obvatia.mail.MailSender();
			// Server and credentials are read on every call, so changed settings apply to the next
			// mail.
			mailSender.setSmtpServer(systemSettingsAndModulesMgrValue("SMTPSERVERNAME"));
			mailSender.setUserName(systemSettingsAndModulesMgrValue("MAILUSERNAME"));
			mailSender.setPassword(systemSettingsAndModulesMgrValue("MAILUSERPASSWORD"));
			mailSender.sendEmail(to, to, "Future delivery quantities", body.toString());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Mailing the future delivery quantities failed");
		}
	}

	// ------------------------------------------------------------------ counts from devices

	/** Counts of the hand held terminals (HHTIMPORTPATH, lines "order;product code;size code;quantity"). */
	public void importCountsFromHHt(PlantProcess plantProcess) throws ServerArchipelException {
		// Both importers share importCounts and differ only in the setting that names the folder
		// and in the log name.
		importCounts(plantProcess, "HHTIMPORTPATH", "ImportCountsHHT");
	}

	/** Counts of EasyMobiDik (EASYMOBIDIKIMPORTPATH, same lines). */
	public void importStockCountsFromEasyMobiDik(PlantProcess plantProcess) throws ServerArchipelException {
		importCounts(plantProcess, "EASYMOBIDIKIMPORTPATH", "ImportCountsEasyMobiDik");
	}

	private void importCounts(PlantProcess plantProcess, String setting, String logName) throws ServerArchipelException {
		// The log is opened first and closed in the finally block, so it is closed even when the
		// folder is missing or a call throws.
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, logName);
		try {
			// The setting is read for the run's plant, so each plant can use its own folder.
			String path = getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue(plantProcess.getPlant(), setting);
			// Only names ending in .txt, in any letter case, are taken; a null path or a path
			// listFiles cannot read as a directory gives null and is logged as a missing
			// directory.
			File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
			if (files == null) {
				log.addMessageLinePlusNewLine("No import directory " + setting, 3);
				return;
			}
			for (File file : files) {
				int counted = 0;
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String[] f = line.split(";");
						// Lines with fewer than four fields, blank lines among them, are skipped
						// without a log entry; fields after the fourth are ignored.
						if (f.length < 4) {
							continue;
						}
						try {
							// Fields are trimmed before parsing; a bad order ID or quantity logs
							// that line and skips it, and the rest of the file is still read.
							counted += pdInternetOrder.updateCountedQuantity(Long.parseLong(f[0].trim()), f[1].trim(), f[2].trim(), Integer.parseInt(f[3].trim()));
						} catch (NumberFormatException e) {
							log.addMessageLinePlusNewLine("Line not readable: " + line, 3);
						}
					}
					// The rename to .done happens only after the whole file was read, so the file
					// no longer matches the .txt filter; a read error leaves it to be tried again.
					file.renameTo(new File(file.getPath() + ".done"));
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Import of " + file);
				}
				// Written for every file; after a read error the count is 0, because readAllLines
				// fails before any line is handled.
				log.addMessageLinePlusNewLine(file.getName() + ": " + counted + " counts imported");
			}
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * The customer's inventory counts per product: with action 2 they correct the circulating
	 * inventory, with action 3 the real inventory, as on-site inventory adjustments of the
	 * customer's first distribution point article of the product (reason code of the action).
	 */
	public void processCustomerInventoryCountTrans(CallbackObject callback, long customerID, ArrayList lines, boolean isAction2, boolean isAction3,
			ReasonCode circulationReason, ReasonCode realReason, String reference, String dialogCode, Object unused) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		int adjusted = 0;
		for (Object o : lines) {
			CustomerInventoryCount count = (CustomerInventoryCount) o;
			// Takes the lowest product-list row among all of the customer's points that carry the
			// product, so one point gets the adjustment; min over no rows yields null.
			Long plpdID = BillingSql.first("select min(PLPD.PRODUCTLISTPERDISTRIBPOINT_ID) from PRODUCTLISTPERDISTRIBPOINT PLPD join DISTRIBUTIONPOINT DP"
					+ " on DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ?",
					rs -> rs.getLong(1), customerID, count.getProduct().getID());
			// Products the customer has on no point are skipped without a message.
			if (plpdID == null || plpdID <= 0) {
				continue;
			}
			// Both actions can be set, giving two adjustments per count, each with its own type
			// and reason code.
			if (isAction2) {
				adjusted += adjust(plpdID, count, 2, circulationReason, reference);
			}
			if (isAction3) {
				adjusted += adjust(plpdID, count, 3, realReason, reference);
			}
		}
		// The dialog code is appended only when one is given.
		progress.setMessage(adjusted + " inventory adjustments made" + (dialogCode == null ? "" : " (" + dialogCode + ")"));
	}

	/**
	 * Returns 1 for each adjustment created; the caller adds these up for its message.
	 */
	private int adjust(long plpdID, CustomerInventoryCount count, int adjustmentType, ReasonCode reason, String reference) throws ServerArchipelException {
		OnSiteInventoryAdjustment adjustment = new OnSiteInventoryAdjustment();
		adjustment.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpdID));
		adjustment.setInventoryDate(count.getCountDate());
		adjustment.setQuantity(count.getQuantity());
		adjustment.setAdjustmentType(adjustmentType);
		adjustment.setReasonCode(reason);
		adjustment.setReference(reference);
		pdOnSiteInventoryAdjustment.create(adjustment);
		return 1;
	}

	/** The stock count orders of the date of the kinds ticked: 1 expected, 2 received not expected, 3 received on a wrong day, 4 not expected. */
	public List<StockCountOrder> getStockCountOrders(SelectionCriteria sc, Date date, Map<Integer, Boolean> checkboxes) throws ServerArchipelException {
		List<StockCountOrder> orders = new ArrayList<>();
		// Boolean.TRUE.equals treats a missing or null entry as unticked. Results are appended in
		// kind order 1 to 4, so an order returned by two queries appears once for each.
		if (Boolean.TRUE.equals(checkboxes.get(1))) {
			orders.addAll(pdStockCountSchedule.getExpectedStockCountOrders(sc, date));
		}
		if (Boolean.TRUE.equals(checkboxes.get(2))) {
			orders.addAll(pdStockCountSchedule.getReceivedAndNotExpectedStockCountOrders(sc, date, true));
		}
		if (Boolean.TRUE.equals(checkboxes.get(3))) {
			orders.addAll(pdStockCountSchedule.getReceivedWrongDay(sc, date));
		}
		if (Boolean.TRUE.equals(checkboxes.get(4))) {
			orders.addAll(pdStockCountSchedule.getNotExpectedStockCountOrders(sc, date));
		}
		return orders;
	}

	// ------------------------------------------------------------------ web orders

	public ArrayList<WebOrder> getAllWebOrders(long customerID, WebLanguagesDTO languages, long webPlantID) throws ServerArchipelException {
		return pdWebOrder.getAllWebOrdersForOrderByDatePage(customerID, languages, webPlantID);
	}

	public List<WebOrderLinesPerDistribPoint> getWebOrderLinesPerDistribPointForReferenceDate(SelectionCriteria sc, boolean isDeliveryDateSelected,
			Date referenceDate, boolean isOrderEntryInProgress, boolean isOrderReceived, boolean isOrderProcessed) throws ServerArchipelException {
		return pdWebOrderLine.getWebOrderLinesPerDistribPointForReferenceDate(sc, isDeliveryDateSelected, referenceDate, isOrderEntryInProgress, isOrderReceived,
				isOrderProcessed);
	}

	/**
	 * Deletes the variations linked to the order before resetting line quantities and status,
	 * undoing what processWebOrders created.
	 */
	public void resetWebOrder(long webOrderID) throws ServerArchipelException {
		pdDeliveryVariations.deleteDeliveryVariationsLinkedToWebOrder(webOrderID);
		pdWebOrderLine.resetWebOrderLinesQuantity(webOrderID);
		pdWebOrder.resetWebOrderStatus(webOrderID);
	}

	public void processWebOrders(long customerID, long webUserID, ArrayList<WebOrder> orders) throws ServerArchipelException {
		// The short form checks deadlines and writes no log.
		processWebOrders(customerID, webUserID, orders, true, null, null);
	}

	/**
	 * Each web order line with a quantity becomes a delivery variation of its distribution point on
	 * the order's delivery date, linked to the line; the open variations of the order's articles that
	 * it replaces (origins 4, 5, 8, and 2 but for allocation method 1) are processed, and so is the
	 * order. Lines go to the log when one is given.
	 */
	public void processWebOrders(long customerID, long webUserID, ArrayList<WebOrder> orders, boolean checkDeadline, PrintWriter log, Language language)
			throws ServerArchipelException {
		// The customer's allocation method is loaded once and used for every order.
		int allocationMethod = genericLoadInfo(customerID, Customer.class).getAllocationMethod();
		for (WebOrder order : orders) {
			// With checkDeadline, an order past its deadline is skipped whole and keeps its
			// status; a null deadline never blocks.
			if (checkDeadline && order.getDeadline() != null && order.getDeadline().getTime() < System.currentTimeMillis()) {
				if (log != null) {
					log.println("Order " + order.getWebOrderNumber() + " is past its deadline");
				}
				continue;
			}
			// Runs before the new variations are created, so only variations that existed
			// beforehand are affected.
			pdDeliveryVariations.updateDeliveryVariationsForWebOrder(allocationMethod, order.getID());
			// Null lines count as an empty list, so such an order is still marked processed.
			List<WebOrderLine> lines = order.getWebOrderLines() != null ? order.getWebOrderLines() : new ArrayList<>();
			for (WebOrderLine line : lines) {
				// Lines with quantity 0 or no distribution point are skipped; a negative quantity
				// still creates a variation.
				if (line.getQuantityOrdered() == 0 || line.getDistributionPoint() == null) {
					continue;
				}
				createVariation(line.getDistributionPoint().getID(), order.getDeliveryDate(), line.getProduct(), line.getSizeDefinition(), line.getFinishingMethod(),
						line.getQuantityOrdered(), ORIGIN_WEB_ORDER, order.getCustomerReference(), line);
				if (log != null) {
					log.println(order.getWebOrderNumber() + ";" + line.getProduct().getID() + ";" + line.getSizeDefinition().getID() + ";" + line.getQuantityOrdered());
				}
			}
			// The status is set only in the database; the WebOrder objects in the list keep their
			// old status.
			BillingSql.update("update WEBORDER set STATUS = ?, TIMESTAMP = sysdate where WEBORDER_ID = ?", WEBORDER_PROCESSED, order.getID());
		}
		// The count covers the whole list, including orders skipped for their deadline.
		logger.debug(orders.size() + " web orders of customer " + customerID + " processed by web user " + webUserID
				+ (language == null ? "" : " (" + language.getID() + ")"));
	}

	// ------------------------------------------------------------------ helpers

	private long generateForDistributionPoint(long distributionPointID, Date countDate, long webUserID) throws ServerArchipelException {
		// An existing order is returned with its lines untouched, so repeated calls for the same
		// pair give the same ID.
		InternetOrder existing = pdInternetOrder.getOrderForDistributionPoint(distributionPointID, countDate);
		if (existing != null) {
			return existing.getID();
		}
		InternetOrder order = new InternetOrder();
		order.setDate(countDate);
		order.setDistributionPoint(new DistributionPoint(distributionPointID));
		order.setStatus(PDInternetOrder.NEW);
		order.setWebUserID(webUserID);
		// The order row is created first so that its ID is available for the lines.
		order.setID(pdInternetOrder.create(order));
		// nvl maps a missing finishing method to -1, which the loop turns back into null; lines
		// follow the list's COUNTSEQUENCE.
		List<long[]> articles = BillingSql.list("select PRODUCT_ID, SIZEDEFINITION_ID, nvl(FINISHINGMETHOD_ID, -1) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?"
				+ " order by COUNTSEQUENCE", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, distributionPointID);
		for (long[] article : articles) {
			InternetOrderLine line = new InternetOrderLine();
			line.setProduct(new Product(article[0]));
			line.setSizeDefinition(new SizeDefinition(article[1]));
			line.setFinishingMethod(article[2] > 0 ? new FinishingMethod(article[2]) : null);
			// Every generated line is a stock line; no order lines are created here.
			line.setType(0);
			pdInternetOrder.createLine(order.getID(), line);
		}
		return order.getID();
	}

	private List<Long> distributionPoints(long customerID, long scheduleID, long fromDepartmentNo, long toDepartmentNo) throws ServerArchipelException {
		// The schedule ID is bound twice: '? <= 0' switches the schedule filter off, otherwise
		// only points of that schedule qualify. Example: schedule 0 with range -1..Long.MAX_VALUE
		// returns all of the customer's points, by department then point number.
		return BillingSql.list("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?"
				+ " and D.DEPARTMENTNUMBER between ? and ? and (? <= 0 or DP.DISTRIBUTIONPOINT_ID in (select SCD.DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST SCD"
				+ " where SCD.STOCKCOUNTSCHEDULE_ID = ?)) order by D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", rs -> rs.getLong(1), customerID, fromDepartmentNo,
				toDepartmentNo, scheduleID, scheduleID);
	}

	private void createVariation(long distributionPointID, Date date, Product product, SizeDefinition size, FinishingMethod finishingMethod, int amount, int origin,
			String reference, WebOrderLine webOrderLine) throws ServerArchipelException {
		DeliveryVariations variation = new DeliveryVariations();
		variation.setDistributionPoint(new DistributionPoint(distributionPointID));
		variation.setProduct(product);
		variation.setSizeDefinition(size);
		variation.setFinishingMethod(finishingMethod);
		variation.setDeliveryDate(date);
		variation.setAmount(amount);
		variation.setOrigin(origin);
		variation.setReference(reference);
		// New variations start unprocessed, which lets processOrders' deleteFirst statement remove
		// them later.
		variation.setProcessed(false);
		variation.setWebOrderLine(webOrderLine);
		pdDeliveryVariations.create(variation);
	}

	private String systemSettingsAndModulesMgrValue(String setting) {
		try {
			// Any ServerArchipelException from the lookup becomes null, which callers treat like a
			// missing setting.
			return getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue(setting);
		} catch (ServerArchipelException e) {
			return null;
		}
	}
}
