/*
 * Approves a batch of work orders and turns their lines into persisted purchase order headers and
 * lines, reporting each step to a progress listener and, during an approval run, to a process log
 * file. approveWorkOrderAndGeneratePO sorts the orders into three groups using two lookups and
 * checks stock for the middle group. It approves every group, then routes lines in two ways: lines
 * of first-group orders and of middle-group orders without enough stock go to
 * generatePOForDirectOrder, which opens one header per customer and fulfillment group. Third-group
 * lines and fulfillment-group-4 lines go to generatePOForDeliveryOrder, which reorders stock below
 * its minimum and places direct-issue quantities per supplier. generatePOForPickedOrders is a
 * separate entry point for picked work orders. Settings and resource bundles loaded in
 * postConstruct, the captured session and the current log file are instance state shared by all
 * methods.
 */
package obvatia.bl.garment;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The prototype scope gives every lookup of this bean a new instance, so the per-run fields below
 * belong to one caller. The session is captured while the instance is built, so the instance
 * should be created on the thread of the user whose run it serves.
 */
@Service
@Scope("prototype")
public class GeneratePOForAmeripride implements MethodObject {

	/**
	 * Day, month, four-digit year and 24-hour time; used for the run timestamp and for each work
	 * order's needed date in the log.
	 */
	private static final String DATE_TIME_FORMATTER_PATTERN = "dd/MM/yyyy HH:mm";

	private StockRoomService stockRoomService;

	/**
	 * Read once at construction. Every method takes the plant, language, locale and system user
	 * from this session.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	/**
	 * When true, orders found by the second lookup are approved for picking instead of being
	 * checked for stock, and third-group lines get no replenishment orders.
	 */
	private boolean useWorkOrderPicking;

	private PDProduct pdProduct;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDPurchaseOrderLine pdPurchaseOrderLine;
	private PDSupplierProduct pdSupplierProduct;
	private PDStockRoom pdStockRoom;
	private PDSupplier pdSupplier;
	private PDQualityGrade pdQualityGrade;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDCustomer pdCustomer;
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Days subtracted from a work order's needed date to get a purchase order's requested date. It
	 * is 0 when the setting can't be read, and then the requested date equals the needed date.
	 */
	private int defaultRequestedDelDays;
	/**
	 * Layout switch read from APPARELEXPORTLAYOUT. A value of 1 makes one purchase order line per
	 * work order line. A value of 0 merges lines per reservation or per product and size. The
	 * value stays 0 if the setting can't be read.
	 */
	private int ssAPPARELEXPORTLAYOUT;
	/**
	 * Resource bundles: res holds ServerMessages_Res texts for errors, and res1 holds
	 * WorkOrderApproval_Res texts for every log line.
	 */
	private ABSResourceBundle res;
	private ABSResourceBundle res1;

	public static final String LOG_DIRECTORY = "processes";
	public static final String LOG_NAME = "GeneratePO";
	/**
	 * Log file of the current approval run. approveWorkOrderAndGeneratePO resets it, opens it and
	 * closes it in its finally block. generatePOForDirectOrder checks it for null to choose
	 * between a full log row and a progress message only.
	 */
	private ScheduledProcessLogFile logProcessing = null;

	private static final String SPACE = " ";
	private static final String NEWLINE = "\r\n";
	private static final String TAB = "\t";
	private static final int LINE_LENGTH = 80;

	/**
	 * Instance logger obtained from Log4j for this class.
	 */
	protected Logger logger = LogManager.getLogger();

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Runs once after construction, before any entry point. The bundle locale combines the session
	 * language, lowercased, with the country of the JVM default locale.
	 */
	@PostConstruct
	public void postConstruct() {
		String languageCode = session.getCurrentLanguage().getCode();
		// try to get country from local with settings:
		Locale defaultLocale = java.util.Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		try {
			// A failing lookup falls back to 0 days, so POs then request delivery on the needed
			// date itself.
			defaultRequestedDelDays = systemSettingsAndModulesMgr
					.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTREQUESTEDDELDAYS");
		} catch (ServerArchipelException e) {
			defaultRequestedDelDays = 0;
		}  
		try {
			// On failure the error is only logged and the flag keeps its default false, so
			// middle-group orders take the stock-check route.
			useWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "USEWORKORDERPICKING");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error system setting USEWORKORDERPICKING");
		}
		try {
			// On failure this is only logged and the layout stays 0.
			ssAPPARELEXPORTLAYOUT = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"APPARELEXPORTLAYOUT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error system setting APPARELEXPORTLAYOUT");
		}
		// Both bundles must load here, because every log line later reads texts from res1 and the
		// error paths read from res.
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
		res1 = ABSResourceBundle.getBundle("WorkOrderApproval_Res", new Locale(languageCode, country));
	}

	/**
	 * Entry point for an approval run. The list and callingDlg are used here. The remaining
	 * arguments are passed unchanged to every ApproveWorkOrders call. A ServerArchipelException
	 * raised inside is passed to ExceptionHandlerServer.handle. Closing the log, ending the job
	 * record and ending the progress run always happen in the finally block.
	 */
	public void approveWorkOrderAndGeneratePO(CallbackObject pl, ArrayList workOrders, int startRent, long lstartRentDate,
			ReasonCode reasonCode, boolean salesPriceDefined, double discount, String callingDlg)
			throws ServerArchipelException {
		// The milliseconds become a Date once and are turned back into milliseconds for each
		// approval call.
		Date startRentDate =ABSDateUtils.fromLongToDate(lstartRentDate);
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		logProcessing = null;
		// Stays -1 unless a job record is created. The finally block only stamps an end time for
		// IDs above 0.
		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
		try {

			// A job record is created only for destinations above -1 other than 1. For all others
			// the log file gets job ID -1.
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(callingDlg);
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				absLogProcessJobID = (absLogProcessJob != null ? absLogProcessJob.getID() : -1l);
			}

			// The file is named from LOG_NAME and the current timestamp. The remaining constructor
			// arguments are passed through as given.
			logProcessing = new ScheduledProcessLogFile(LOG_NAME, ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())),
					"", 3, absLogProcessJobID, settingLogDestination);

			proxyPL.startProcess();
			// The bar is sized to the number of incoming work orders.
			proxyPL.setNoOfUnitsBar(workOrders.size());

			addLineToLog(proxyPL, logProcessing, res1.getString("msgApprove_Work_Orders"));
			addLineToLog(proxyPL, logProcessing,
					res1.getString("msgApprove_Date_Time") + TAB + DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(LocalDateTime.now()));
			addLineToLog(proxyPL, logProcessing,
					res1.getString("msgSystem_User") + TAB + TAB + session.getSysUserProfile().getFullName());

			// The lists below hold one classification of the orders. Step 4 and step 5 later
			// collect their lines for the two purchase paths.
			Iterator it = workOrders.iterator();
			ArrayList workOrdersStep1 = new ArrayList();
			ArrayList workOrdersStep2 = new ArrayList();
			ArrayList workOrdersStep2Direct = new ArrayList();
			ArrayList workOrdersStep2FromStock = new ArrayList();
			ArrayList workOrdersStep3 = new ArrayList();
			ArrayList workOrdersTemp = new ArrayList();
			ArrayList workOrdersStep2ForPicking = new ArrayList();
			WorkOrder wo = null;
			WorkOrderLine wol = null;
			while (it.hasNext()) {
				wo = (WorkOrder) it.next();

				// Each order lands in exactly one group. A result from the lookup with argument 1
				// wins, then the lookup with argument 2. Orders found by neither go to step 3.
				if (pdWorkOrder.getWorkOrderForApparelCenter(wo, 1) != null) {
					workOrdersStep1.add(wo);
				} else if (pdWorkOrder.getWorkOrderForApparelCenter(wo, 2) != null) {
					if (!useWorkOrderPicking) {
						workOrdersStep2.add(wo);
					} else {
						// With picking on, the order is flagged as not ordered before it is
						// approved for picking.
						wo.setOrdered(false);
						workOrdersStep2ForPicking.add(wo);
					}

				} else {
					workOrdersStep3.add(wo);
				}
			}

			// The work order table is printed before any order row, so every later
			// addWorkOrdersToLog call appears under its columns.
			addWorkOrderHeaderToLog(proxyPL, logProcessing);
			if (!workOrdersStep1.isEmpty()) {
				// Step 1 orders are logged as direct and approved with mode 1, with both trailing
				// flags true.
				addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep1, true);
				Main.getBean(ApproveWorkOrders.class).approveWorkOrders(proxyPL, workOrdersStep1, 1l, startRent,
						ABSDateUtils.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, true);
			}

			// With picking off this list is always empty, so nothing is logged or approved. With
			// picking on, the orders are logged as stock and approved with mode 2 and both
			// trailing flags false.
			addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep2ForPicking, !useWorkOrderPicking);
			Main.getBean(ApproveWorkOrders.class).approveWorkOrders(proxyPL, workOrdersStep2ForPicking,
					useWorkOrderPicking ? 2l : 1l, startRent, ABSDateUtils.fromDateToLong(startRentDate),
					reasonCode, salesPriceDefined, discount, false, false);

			// Sort workOrdersStep2
			Collections.sort(workOrdersStep2, new WOComparator());
			// for workOrdersStep2, distribute to workOrdersStep2Direct and
			// workOrdersStep2FromStock

			Iterator it2 = workOrdersStep2.iterator();
			// Orders are handled one at a time in needed-date then number order. Each is approved
			// on its own, so the stock-or-direct choice applies per order.
			while (it2.hasNext()) {
				wo = (WorkOrder) it2.next();
				// The lines are reloaded from the database, and the loop below and the step 4
				// collection read from this list.
				wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), true, true));

				// -1 tells the stock lookup that the order has no processing stockroom.
				long processingStockRoomID = -1;
				if (wo.getProcessingStockRoom() != null) {
					processingStockRoomID = wo.getProcessingStockRoom().getID();
				}
				// m_rowsAvailable counts lines whose physical stock covers them and whose
				// reservations do not exceed physical stock. m_rowsReserved counts covered lines
				// whose reservations exceed physical stock.
				int m_rowsAvailable = 0;
				int m_rowsReserved = 0;
				long customerID = 0;
				Iterator itWOL = null;
				if (wo.getAllWorkOrderLines() != null) {
					itWOL = wo.getAllWorkOrderLines().iterator();
					while (itWOL.hasNext()) {
						wol = (WorkOrderLine) itWOL.next();
						// A fully cancelled line, for example 10 ordered and 10 cancelled, is
						// skipped and counts in neither counter.
						int m_toBeDelivered = wol.getQuantityOrdered() - wol.getQuantityCancelled();
						if (m_toBeDelivered == 0) {
							continue;
						}

						// The customer ID is kept only when the customer has a positive related
						// value and a product-list entry for this product, size and finishing
						// method. Otherwise 0 is used, so stock is looked up without a customer.
						customerID = wo.getCustomer() != null ? wo.getCustomer().getID() : 0;
						if (customerID > 0) {
							// check if this customer applies for a product list
							// (1:n)
							if (pdCustomer.getCustomerRelatedValue(customerID) <= 0) {
								customerID = 0;
							}
						}

						if (customerID > 0) {
							// check if customer + product + size + finishing
							// method
							// exists
							if (!pdProductListPerCustomer.getPLPCCustomerRelated(customerID,
									wol.getProduct().getID(), wol.getSizeDefinition().getID(),
									wol.getFinishingMethod().getID())) {
								customerID = 0;
							}
						}

						// Physical and reserved quantities come back together for the chosen
						// customer, ownership flag, line and processing stockroom.
						DTOPhysicalStockAndReservedStock physicalAndReservedStockDTO = pdStockRoom
								.getPhysicalAndReservedStock(customerID, wo.isCustomerOwned(), wol,
										processingStockRoomID);
						long mPhysical = physicalAndReservedStockDTO.getPhysicalStock();
						long mReserved = physicalAndReservedStockDTO.getReservedStock();
						// Example: 6 to deliver but 4 physical clears both counters and ends the
						// scan, which sends the order direct. With 8 physical and 9 reserved the
						// line counts as reserved, and that also keeps the order off the stock
						// route.
						if (m_toBeDelivered > mPhysical) {
							m_rowsAvailable = 0;
							m_rowsReserved = 0;
							break;
						}
						if (mReserved > mPhysical) {
							m_rowsReserved++;
						} else {
							m_rowsAvailable++;
						}
					}
				}
				// Availability 1 is set only when no covered line is over-reserved and at least
				// one line counted. An order whose lines are all cancelled is not marked here.
				if (m_rowsReserved == 0 && m_rowsAvailable > 0) {
					wo.setAvailability(1);
				}
				workOrdersTemp = new ArrayList();
				workOrdersTemp.add(wo);
				// Stock orders are approved with mode 2 and direct orders with mode 1, each as a
				// one-element list. The trailing flags are true and false in both cases.
				if (wo.getAvailability() == 1) {
					workOrdersStep2FromStock.add(wo);
					addWorkOrderToLog(proxyPL, logProcessing, wo, false);
					Main.getBean(ApproveWorkOrders.class).approveWorkOrders(proxyPL, workOrdersTemp, 2l,
							startRent, ABSDateUtils.fromDateToLong(startRentDate), reasonCode, salesPriceDefined,
							discount, true, false);
				} else {
					workOrdersStep2Direct.add(wo);
					addWorkOrderToLog(proxyPL, logProcessing, wo, true);
					Main.getBean(ApproveWorkOrders.class).approveWorkOrders(proxyPL, workOrdersTemp, 1l,
							startRent, ABSDateUtils.fromDateToLong(startRentDate), reasonCode, salesPriceDefined,
							discount, true, false);
				}
			}

			// Step 3 orders are logged as stock and approved with mode 2.
			addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep3, false);
			if (!workOrdersStep3.isEmpty()) {
				Main.getBean(ApproveWorkOrders.class).approveWorkOrders(proxyPL, workOrdersStep3, 2l, startRent,
						ABSDateUtils.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, false);
			}
			// get all WorkOrderLines from all WorkOrders from
			// workOrdersStep4 : workOrdersStep1 and
			// workOrdersStep2Direct
			ArrayList workOrdersStep4 = new ArrayList();
			ArrayList workOrderLinesStep4 = new ArrayList();
			ArrayList workOrderLinesStep5a = new ArrayList();
			ArrayList workOrderLinesStep5b = new ArrayList();

			// Only step 1 and direct step 2 orders feed the purchase paths here. Step 2 orders
			// served from stock get no purchase order in this run.
			workOrdersStep4.addAll(workOrdersStep1);
			workOrdersStep4.addAll(workOrdersStep2Direct);

			Iterator it4 = workOrdersStep4.iterator();
			while (it4.hasNext()) {
				wo = (WorkOrder) it4.next();
				// Step 1 orders were not reloaded above, so their line list must already be filled
				// on the incoming objects.
				Iterator itWOL4 = wo.getAllWorkOrderLines().iterator();
				while (itWOL4.hasNext()) {
					wol = (WorkOrderLine) itWOL4.next();
					// The back reference is needed by the comparator and by the generators, which
					// read the customer, needed date and processing stockroom through it.
					wol.setWorkOrder(wo);
					// Lines in fulfillment group 4 go to the delivery path. Every other group
					// value goes to the direct path.
					if (ABSNumberUtils.toInt(wol.getFulfillmentGroup(), 0) == 4) {
						workOrderLinesStep5b.add(wol);
					} else {
						workOrderLinesStep4.add(wol);
					}
				}
			}
			// Sort WOLines
			Collections.sort(workOrderLinesStep4, new WOLApparelCenterComparator());
			// Generate PO for WorkOrders from Step 4
			addPurchaseOrderHeaderToLog(proxyPL, logProcessing);
			// The lines were sorted by customer and fulfillment group just before this call, and
			// that order is what lets the generator open a new header only when either value
			// changes.
			generatePOForDirectOrder(proxyPL, workOrderLinesStep4);

			// Step 3 lines are collected for replenishment, each linked back to its order.
			Iterator it5 = workOrdersStep3.iterator();
			while (it5.hasNext()) {
				wo = (WorkOrder) it5.next();
				if (wo.getAllWorkOrderLines() != null)
					for (Iterator itWOL5 = wo.getAllWorkOrderLines().iterator(); itWOL5.hasNext();) {
						wol = (WorkOrderLine) itWOL5.next();
						wol.setWorkOrder(wo);
						workOrderLinesStep5a.add(wol);
					}
			}

			if (useWorkOrderPicking) {
				// With picking on, step 3 lines are dropped, so only group-4 lines reach the
				// delivery path.
				workOrderLinesStep5a = new ArrayList();
			}
			// The delivery path runs only when either list has lines, and its returned header list
			// is not used here.
			if (!workOrderLinesStep5a.isEmpty() || !workOrderLinesStep5b.isEmpty()) {
				generatePOForDeliveryOrder(proxyPL, workOrderLinesStep5a, workOrderLinesStep5b);
			}
		} catch (ServerArchipelException e) {
			// Only ServerArchipelException is caught here. Other exceptions propagate, but the
			// finally block still runs.
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure while closing the log is only logged, so the job end time and endProcess
			// still run.
			try {
				if (logProcessing != null) {
					logProcessing.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			if (absLogProcessJobID > 0) {
				Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
			}
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Places every line at the single stockroom supplier, with one header per run of consecutive
	 * lines that share customer and fulfillment group. Each line gets its full open quantity as
	 * direct issue. Input must already be sorted as WOLApparelCenterComparator sorts it. Otherwise
	 * the same pair can receive several headers.
	 */
	private void generatePOForDirectOrder(ProxyCallbackProgressListener proxyPL, ArrayList workOrderLinesStep4)
			throws ServerArchipelException {
		PurchaseRequestGenerator purchaseRequestGenerator;
		SupplierProduct sp;
		purchaseRequestGenerator = Main.getBean(PurchaseRequestGenerator.class);
		Iterator it = workOrderLinesStep4.iterator();
		// The -999 sentinels make sure the first line always opens a header.
		Customer prevCustomer = new Customer(-999);
		Integer prevFulfillmentGroup = -999;
		PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
		Supplier supplier;
		Currency currency;
		StockRoomSupplier stockRoomSupplier = null;
		WorkOrderLine wol = null;
		// Every header here goes to this one supplier and stockroom. The product's own supplier is
		// only checked for existence and supplies the currency.
		stockRoomSupplier = pdSupplier.getSupplierForApparelCenter();
		SupplierProduct supplierProduct = null;
		// One quality grade, taken once, is used for every line.
		QualityGrade grade = pdQualityGrade.getQualityGradeForHighPriority(true,false);
		
		// Status IDs for New ("10") and Waiting approval ("05") are resolved once per call.
		long statusNewID = appServerCache.getStatusID("PO", "10", session.getLocale());
		long statusWaitingApprovalID = appServerCache.getStatusID("PO", "05", session.getLocale());
		Status statusNew = new Status(statusNewID);		
		Status statusWaitingApproval = new Status(statusWaitingApprovalID);

		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			if (wol == null)
				continue;
			// sp gives the supplier's product and size codes for the line. When it is null both
			// codes are stored as null.
			sp = pdSupplierProduct.getSupplierProductForSuppProdSize(
					stockRoomSupplier.getSupplier().getID(), wol.getProduct().getID(),
					wol.getSizeDefinition().getID());

			// A null customer and a null fulfillment group become -1 so the comparisons below
			// work. This also changes the work order and line objects themselves.
			if (wol.getWorkOrder().getCustomer() == null)
				wol.getWorkOrder().setCustomer(new Customer(-1));
			if (wol.getFulfillmentGroup() == null)
				wol.setFulfillmentGroup(-1);

			// Example: lines (customer 7, group 1), (7, 1), (7, 2) give two headers, the first
			// with two lines and the second with one.
			if (wol.getWorkOrder().getCustomer().getID() != prevCustomer.getID()
					|| wol.getFulfillmentGroup().intValue() != prevFulfillmentGroup.intValue()) {

				supplier = pdProduct.getSupplierInfo(wol.getProduct().getID());
				// A missing supplier skips the line without a header. The prev values are not
				// updated, so the next line of the same pair tries again to open a header.
				if (stockRoomSupplier == null || supplier == null) {
					if (logProcessing != null) {
						addPurchaseOrdersToLog(proxyPL, logProcessing, po,res1.getString("msgProduct") + wol.getProduct().getCode() + SPACE
								+ res1.getString("msgSize") + wol.getSizeDefinition().getCode() + SPACE
								+ res1.getString("msgNotDefinedSupp"));
							continue;
					} else {	
						addLineToLog(proxyPL,res1.getString("msgProduct") + wol.getProduct().getCode() + SPACE
								+ res1.getString("msgSize") + wol.getSizeDefinition().getCode() + SPACE
								+ res1.getString("msgNotDefinedSupp"));
						continue;
					}
				}

				// The currency comes from the product's supplier, while the supplier and stockroom
				// come from the stockroom supplier.
				currency = supplier.getCurrency();
				po = new PurchaseOrderHeader(-1);
				po.setPurchaseOrderNumber(-999);
				po.setSupplier(stockRoomSupplier.getSupplier());
				po.setBusinessUnit(session.getCurrentBusinessUnit());
				po.setStockRoom(stockRoomSupplier.getStockroom());
				po.setOrderDate(Date.valueOf(LocalDate.now()));
				po.setOrderUser_id(session.getSysUserProfile().getID());
				// Example: needed on the 20th with 3 default days gives a requested date of the
				// 17th.
				po.setRequestedDate(
						ABSDateUtils.getDatePlusDays(wol.getWorkOrder().getNeededDate(), -1 * defaultRequestedDelDays));
				// Order status(10-New/05-Waiting approval),depends on supplier parameter DisplayInactive
				po.setStatus( 
						!stockRoomSupplier.getSupplier().isDisplayInactive() ?
						statusNew : statusWaitingApproval);   				
				
				// Order type 1 is shown in the log with the msgPersonalized label.
				po.setOrdertype(1);
				// Dates that are not set yet use the ABS max date, and user and batch fields that
				// are not set yet use -999.
				po.setExportDate(ABSDateUtils.getABSMaxDate());
				po.setExportUser_id(-999);
				po.setExportBatchnumber(-999);
				po.setApprovalDate(Date.valueOf(LocalDate.now()));
				po.setApprovalUser_id(session.getSysUserProfile().getID());
				po.setConfirmDate(ABSDateUtils.getABSMaxDate());
				po.setConfirmedUser_id(-999);
				po.setFirstReceivingDate(ABSDateUtils.getABSMaxDate());
				po.setLastReceivingDate(ABSDateUtils.getABSMaxDate());
				po.setCustomer(null);
				po.setCurrency(currency);
				po.setOrigin(4); // workOrderApproval
				po.setCancelDate(ABSDateUtils.getABSMaxDate());
				po.setCancelUser_id(-999);
				po.setOrderAmount(0);
				po.setPlantCompany(null);
				po.setFinExpDate(null);
				po.setPurchaseorderType(stockRoomSupplier.getSupplier().getSupplierType());
				po.setSupplyingStockroom(stockRoomSupplier.getStockroom());
				po.setProcessedToWorkOrder(false);
				po.setDeliveryPointLinkId(null);
				po.setShipmentType(stockRoomSupplier.getSupplier().getShipmentType());
				// The header is persisted at once so its lines can reference its ID.
				po.setID(pdPurchaseOrderHeader.create(po));

				if (logProcessing != null) {
					addPurchaseOrdersToLog(proxyPL, logProcessing, po,null);
				} else {
					addLineToLog(proxyPL, po.getPurchaseOrderNumber() + TAB + TAB
							+ po.getSupplier().getSupplierNumber() + SPACE + po.getSupplier().getName());
				}
			}

			// supplierProduct only sets the price. With no supplier product or no actual price,
			// the price is 0.
			if (stockRoomSupplier.getSupplier() != null && wol.getProduct() != null
					&& wol.getSizeDefinition() != null) {
				supplierProduct = purchaseRequestGenerator.getSupplierProduct(stockRoomSupplier.getSupplier().getID(),
						wol.getProduct().getID(), wol.getSizeDefinition().getID());
			} else {
				supplierProduct = null;
			}
			PurchaseOrderLine pol = new PurchaseOrderLine(-1);
			pol.setPurchaseOrderHeader(po);
			pol.setProduct(wol.getProduct());
			pol.setSizeDefinition(wol.getSizeDefinition());
			pol.setQualityGrade(grade);
			pol.setSupplierProductCode(sp != null ? sp.getSupplierProductCode() : null);
			pol.setSupplierSizeCode(sp != null ? sp.getSupplierSizeCode() : null);
			// The open quantity is ordered minus cancelled, all as direct issue and none as stock.
			// For example, 12 ordered and 2 cancelled gives 10 ordered and 10 direct.
			pol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityCancelled());
			pol.setQuantityOrderedStock(0);
			pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered() - wol.getQuantityCancelled());
			pol.setQuantityReceived(0);
			pol.setQuantityCancelled(0);
			pol.setQuantityConfirmed(0);
			pol.setPurchasePrice((supplierProduct != null && supplierProduct.getActualPrice() != null)
					? supplierProduct.getActualPrice().getPrice() : 0);
			pol.setConfirmedDate(ABSDateUtils.getABSMaxDate());
			pol.setConfirmationUser_id(-999);
			pol.setUniqueitem(false);
			pol.setRemark(wol.getInstructions());
			pol.setTaxCode(null);
			pol.setTurnoverGroup(null);
			pol.setPacking(0);
			pol.setFinExpDate(null);
			pol.setFinExpQtyOrdered(0);
			pol.setFinExpQtyCancelled(0);
			pol.setID(pdPurchaseOrderLine.create(pol));

			// The amount grows per line, so 10 at 4.50 adds 45. After each line the header is
			// locked, gets the returned system user and timestamp, and is stored.
			po.setOrderAmount(po.getOrderAmount() + (pol.getQuantityOrdered() * pol.getPurchasePrice()));
			POUpdateInfo poupd = pdPurchaseOrderHeader.lockAndGetUpdateInfo(po);
			po.setSystemUserID(poupd.getSystemUserID());
			po.setTimestamp(poupd.getTimestamp());
			pdPurchaseOrderHeader.store(po);
			// Links the work order line to its new purchase order line.
			pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", wol.getID(), "PURCHASEORDERLINE_ID",
					pol.getID(), Types.NUMERIC);
			
			// For passive-stock products the direct-issue quantity is added to the reservation per
			// grade in the header's stockroom. The work order is marked ordered "Y" only when the
			// stock definition ID is positive.
			if (wol.getProduct().isRecordPassiveStock()) {
				long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(po.getStockRoom().getID(),
						pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false, true);
				if (sdpiID > 0) {
					long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
							pol.getQualityGrade().getID(), true);
					if (srgID > 0) {
						pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID, pol.getQuantityOrdered(),
								pol.getQuantityOrderedDirrectIssue(), pol.isUniqueitem());
					}
					pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", wol.getWorkOrder().getID(), "ordered", "Y",
							Types.VARCHAR);
				}
			}
			// The prev values change only for lines that reached this point, so skipped lines
			// never close a group.
			prevCustomer = wol.getWorkOrder().getCustomer();
			prevFulfillmentGroup = wol.getFulfillmentGroup();
		}
	}	

	/**
	 * Runs in two passes. The first pass reads reservation rows for the 5a lines (argument 4) and
	 * orders stock that is projected below its minimum, with one header per supplier and
	 * stockroom. The second pass places each 5b line's open quantity as direct issue at that
	 * line's supplier. It reuses any header of the same supplier from poList. The method returns
	 * every header it created.
	 */
	public ArrayList generatePOForDeliveryOrder(ProxyCallbackProgressListener proxyPL, ArrayList workOrderLinesStep5a,
			ArrayList workOrderLinesStep5b) throws ServerArchipelException {
		PurchaseRequestGenerator purchaseRequestGenerator;
		purchaseRequestGenerator = Main.getBean(PurchaseRequestGenerator.class);

		Iterator<WorkOrderLine> it = workOrderLinesStep5a.iterator();		
		// The list is shared by both passes. The second pass matches headers in it by supplier ID.
		ArrayList<PurchaseOrderHeader> poList = new ArrayList();
		PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
		PurchaseOrderLine pol = new PurchaseOrderLine(-1);
		
		// The -999 sentinels force a new header for the first row that needs an order.
		Supplier prevSupplier = new Supplier(-999);
		StockRoom prevStockRoom = new StockRoom(-999);
		SupplierProduct supplierProduct = null;
		WorkOrderLine wol = null;
		WorkOrderLine wolUpdate = null;
		ArrayList<Long> wolIDs = new ArrayList();
		
		// prevSrg stops a second line for the same reservation when consecutive rows share it.
		StockReservationPerGrade prevSrg = new StockReservationPerGrade(-999);
		
		long statusNewID = appServerCache.getStatusID("PO", "10", session.getLocale());
		long statusWaitingApprovalID = appServerCache.getStatusID("PO", "05", session.getLocale());
		Status statusNew = new Status(statusNewID);		
		Status statusWaitingApproval = new Status(statusWaitingApprovalID);

		QualityGrade grade = pdQualityGrade.getQualityGradeForHighPriority(true,false);
		
		Iterator itWOLUpdate = null;
		Supplier supplierDirect = null;
		Iterator itPO = null;
		
		// Only IDs of non-null lines are collected. An empty list skips the whole first pass.
		while (it.hasNext()) {
			wol = it.next();
			if (wol == null)
				continue;
			wolIDs.add(wol.getID());
		}
		if (!wolIDs.isEmpty()) {
			ArrayList<SrpgApparelCenter> srgList = pdStockReservationPerGrade
					.getStockReservationPerGradeForApparelCenter(wolIDs, 4);
			Iterator<SrpgApparelCenter> itSrg = srgList.iterator();
			while (itSrg.hasNext()) {
				SrpgApparelCenter srgAC = itSrg.next();
				// Rows without supplier, stock definition or stockroom are logged as skipped.
				if (srgAC.getSupplier() != null && srgAC.getStockDefinitionPerItem() != null
						&& srgAC.getStockRoom() != null) {
	
					supplierProduct = purchaseRequestGenerator.getSupplierProduct(
							srgAC.getSupplier().getID(), srgAC.getProduct().getID(),
							srgAC.getSizeDefinition().getID());
	
					// Without a supplier product the row is logged and skipped before any header
					// is opened.
					if (supplierProduct == null) {
						addLineToLog(proxyPL,logProcessing,
								res1.getString("msgProduct") + SPACE + srgAC.getProduct().getCode() + SPACE
										+ res1.getString("msgSize") + SPACE + srgAC.getSizeDefinition().getCode() + SPACE
										+ res1.getString("msgNotDefinedSupp")
										+ ((srgAC.getSupplier() != null)
												? ("(" + res1.getString("msgSupplier") + SPACE
														+ srgAC.getSupplier().getSupplierNumber() + " - "
														+ srgAC.getSupplier().getName() + ")")
												: ""));
						continue;
					}
					// An order is placed only when physical minus reserved plus already ordered
					// falls below the minimum. Example: 10 physical, 8 reserved and 0 ordered
					// gives 2, which is below a minimum of 5.
					if (srgAC
							.getQtyPhysicalOnStock()
							- srgAC.getQtyReserved() + srgAC.getQtyOrdererd() < srgAC.getStockDefinitionPerItem().getMinQtyNew()) {
						// A new header starts when supplier or stockroom changes. The previous
						// header is stored only if it was persisted and has a positive amount.
						if (prevSupplier.getID() != srgAC.getSupplier().getID()
								|| prevStockRoom.getID() != srgAC.getStockRoom().getID()) {
							if (po.getID() > 0 && po.getOrderAmount() > 0) {
								pdPurchaseOrderHeader.storeInfo(po);
							}
							po = new PurchaseOrderHeader(-1);
							po.setPurchaseOrderNumber(-999);
							po.setSupplier(srgAC.getSupplier());
							po.setBusinessUnit(session.getCurrentBusinessUnit());
							po.setStockRoom(srgAC.getStockRoom());
							po.setOrderDate(Date.valueOf(LocalDate.now()));
							po.setOrderUser_id(session.getSysUserProfile().getID());
							po.setRequestedDate(
									ABSDateUtils.getDatePlusDays(srgAC.getWorkOrder().getNeededDate(),
											-1 * defaultRequestedDelDays));
							// Order status(10-New/05-Waiting approval),depends on supplier parameter DisplayInactive
							po.setStatus( 
									!srgAC.getSupplier().isDisplayInactive() ?
									statusNew : statusWaitingApproval);   
							// Buyer code "AC" gives order type 2, logged as msgStandard, and
							// otherwise type 0, logged as msgOther. Type 2 lines get no remark,
							// turnover group or packing.
							po.setOrdertype("AC".equals(srgAC.getBuyerCode()) ? 2 : 0);
							po.setExportDate(ABSDateUtils.getABSMaxDate());
							po.setExportUser_id(-999);
							po.setExportBatchnumber(-999);
							po.setApprovalDate(Date.valueOf(LocalDate.now()));
							po.setApprovalUser_id(session.getSysUserProfile().getID());
							po.setConfirmDate(ABSDateUtils.getABSMaxDate());
							po.setConfirmedUser_id(-999);
							po.setFirstReceivingDate(ABSDateUtils.getABSMaxDate());
							po.setLastReceivingDate(ABSDateUtils.getABSMaxDate());
							po.setCustomer(null);
							po.setCurrency(srgAC.getSupplier().getCurrency());
							po.setOrigin(4); // workOrderApproval
							po.setCancelDate(ABSDateUtils.getABSMaxDate());
							po.setCancelUser_id(-999);
							po.setOrderAmount(0);
							po.setPlantCompany(null);
							po.setFinExpDate(null);
							po.setPurchaseorderType(srgAC.getSupplier().getSupplierType());
							// Suppliers of type 0 get no supplying stockroom.
							po.setSupplyingStockroom(
									srgAC.getSupplier().getSupplierType() == 0 ? null : srgAC.getStockRoom());
							po.setProcessedToWorkOrder(false);
							po.setDeliveryPointLinkId(null);
							po.setID(pdPurchaseOrderHeader.create(po));
							// Each header is kept for the second pass and logged right after
							// creation.
							poList.add(po);
							addPurchaseOrdersToLog(proxyPL, logProcessing, po, null);
							prevSupplier = srgAC.getSupplier();
							prevStockRoom = srgAC.getStockRoom();
						}
						if (prevSrg.getID() != srgAC.getStockReservationPerGrade().getID()) {
							// The shortfall to the minimum: a minimum of 5 minus a projection of 2
							// gives 3.
							long qtyRequested = srgAC.getStockDefinitionPerItem().getMinQtyNew()
									- (srgAC.getQtyPhysicalOnStock() - srgAC.getQtyReserved() + srgAC.getQtyOrdererd());
							// The boxes needed to reach the minimum order quantity, rounded up. A
							// minimum of 25 with boxes of 10 gives 3. It is used only as a floor
							// in the layout-0 branch.
							long qtySupplierProduct = ABSNumberUtils
									.roundUp((double) supplierProduct.getMinOrderQty()
											/ supplierProduct.getBoxQuantity());
	
							// Layout 1 makes one line per work order line of the reservation. Each
							// line carries that line's open quantity as stock, direct issue and
							// ordered, and the shortfall is not used.
							if (ssAPPARELEXPORTLAYOUT == 1) {
								itWOLUpdate = srgAC.getWorkOrderLines().iterator();
								while (itWOLUpdate.hasNext()) {
									wolUpdate = (WorkOrderLine) itWOLUpdate.next();
									
									pol = new PurchaseOrderLine(-1);
									pol.setPurchaseOrderHeader(po);
									pol.setProduct(srgAC.getProduct());
									pol.setSizeDefinition(srgAC.getSizeDefinition());
									pol.setQualityGrade(grade);
									pol.setSupplierProductCode(supplierProduct.getSupplierProductCode());
									pol.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
									pol.setQuantityOrderedStock(wolUpdate.getQuantityOrdered() - wolUpdate.getQuantityCancelled());
									pol.setQuantityOrderedDirrectIssue(wolUpdate.getQuantityOrdered()- wolUpdate.getQuantityCancelled());
									pol.setQuantityOrdered(wolUpdate.getQuantityOrdered() - wolUpdate.getQuantityCancelled());																	
									pol.setQuantityReceived(0);
									pol.setQuantityCancelled(0);
									pol.setQuantityConfirmed(0);
									pol.setPurchasePrice(
											supplierProduct.getActualPrice() != null ? supplierProduct.getActualPrice().getPrice() : 0);
									pol.setConfirmedDate(ABSDateUtils.getABSMaxDate());
									pol.setConfirmationUser_id(-999);
									pol.setUniqueitem(false);
									pol.setRemark(po.getOrdertype() == 2 ? null : supplierProduct.getRemark());
									pol.setTaxCode(null);
									pol.setTurnoverGroup(po.getOrdertype() == 2 ? null : supplierProduct.getTurnoverGroup());
									pol.setPacking(po.getOrdertype() == 2 ? 0 : supplierProduct.getPacking());
									pol.setFinExpDate(null);
									pol.setFinExpQtyOrdered(0);
									pol.setFinExpQtyCancelled(0);
									pol.setID(pdPurchaseOrderLine.create(pol));
									
									// The in-memory line list is kept so the second pass can find
									// lines by product and size.
									if (po.getAllPurchaseOrderLines() == null) {
										po.setAllPurchaseOrderLines(new ArrayList());
									}
									po.getAllPurchaseOrderLines().add(pol);
									po.setOrderAmount(po.getOrderAmount()
											+ (pol.getQuantityOrdered() * pol.getPurchasePrice()));
									// After every line the header is locked, gets the returned
									// system user and timestamp, and is stored.
									POUpdateInfo poupd = pdPurchaseOrderHeader.lockAndGetUpdateInfo(po);
									po.setSystemUserID(poupd.getSystemUserID());
									po.setTimestamp(poupd.getTimestamp());
									pdPurchaseOrderHeader.store(po);
									pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID",
											wolUpdate.getID(), "PURCHASEORDERLINE_ID", pol.getID(), Types.NUMERIC);
									if (pol.getProduct() != null && pol.getProduct().isRecordPassiveStock()) {
										long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(
												po.getStockRoom().getID(), pol.getProduct().getID(),
												pol.getSizeDefinition().getID(), -1, false, false);
										if (sdpiID > 0) {
											long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
													pol.getQualityGrade().getID(), true);
											if (srgID > 0) {
												pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID,
														pol.getQuantityOrdered(), pol.getQuantityOrderedDirrectIssue(),
														pol.isUniqueitem());
											}	
											pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID",
													wol.getWorkOrder().getID(), "ordered", "Y", Types.VARCHAR);
										}
									}
								}
							} else {
	
								// For layout other than 1, one line covers the whole reservation.
								// Stock is the shortfall, and direct issue is the reservation's
								// summed ordered quantity when deliverFrom is 1. Ordered is the
								// larger of shortfall and box floor plus direct issue. Example:
								// shortfall 3, floor 3, direct 4 gives 7.
								pol = new PurchaseOrderLine(-1);
								pol.setPurchaseOrderHeader(po);
								pol.setProduct(srgAC.getProduct());
								pol.setSizeDefinition(srgAC.getSizeDefinition());
								pol.setQualityGrade(grade);
								pol.setSupplierProductCode(supplierProduct.getSupplierProductCode());
								pol.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
								pol.setQuantityOrderedStock((int) qtyRequested);
								// deliverFrom is read from the work order of wol, which still
								// holds the last non-null line from the ID loop.
								pol.setQuantityOrderedDirrectIssue(
										wol.getWorkOrder().getDeliverFrom() == 1 ? (int) srgAC.getSumWolOrdered() : 0);
								pol.setQuantityOrdered(
										(int) Math.max(qtyRequested, qtySupplierProduct) + pol.getQuantityOrderedDirrectIssue());
								pol.setQuantityReceived(0);
								pol.setQuantityCancelled(0);
								pol.setQuantityConfirmed(0);
								pol.setPurchasePrice(
										supplierProduct.getActualPrice() != null ? supplierProduct.getActualPrice().getPrice() : 0);
								pol.setConfirmedDate(ABSDateUtils.getABSMaxDate());
								pol.setConfirmationUser_id(-999);
								pol.setUniqueitem(false);
								pol.setRemark(po.getOrdertype() == 2 ? null : supplierProduct.getRemark());
								pol.setTaxCode(null);
								pol.setTurnoverGroup(po.getOrdertype() == 2 ? null : supplierProduct.getTurnoverGroup());
								pol.setPacking(po.getOrdertype() == 2 ? 0 : supplierProduct.getPacking());
								pol.setFinExpDate(null);
								pol.setFinExpQtyOrdered(0);
								pol.setFinExpQtyCancelled(0);
								pol.setID(pdPurchaseOrderLine.create(pol));
	
								if (po.getAllPurchaseOrderLines() == null) {
									po.setAllPurchaseOrderLines(new ArrayList());
								}
								po.getAllPurchaseOrderLines().add(pol);
								po.setOrderAmount(po.getOrderAmount() + (pol.getQuantityOrdered() * pol.getPurchasePrice()));
								POUpdateInfo poupd = pdPurchaseOrderHeader.lockAndGetUpdateInfo(po);
								po.setSystemUserID(poupd.getSystemUserID());
								po.setTimestamp(poupd.getTimestamp());
								pdPurchaseOrderHeader.store(po);
								// Every work order line of the reservation is linked to this
								// single purchase order line.
								itWOLUpdate = srgAC.getWorkOrderLines().iterator();
								while (itWOLUpdate.hasNext()) {
									wolUpdate = (WorkOrderLine) itWOLUpdate.next();
									pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", wolUpdate.getID(),
											"PURCHASEORDERLINE_ID", pol.getID(), Types.NUMERIC);
								}
								if (pol.getProduct() != null && pol.getProduct().isRecordPassiveStock()) {
									long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(
											po.getStockRoom().getID(), pol.getProduct().getID(),
											pol.getSizeDefinition().getID(), -1, false, false);
									if (sdpiID > 0) {
										long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
												pol.getQualityGrade().getID(), true);
										if (srgID > 0) {
											pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID,
													pol.getQuantityOrdered(), pol.getQuantityOrderedDirrectIssue(),
													pol.isUniqueitem());
										}								
	
										pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", wol.getWorkOrder().getID(),
												"ordered", "Y", Types.VARCHAR);
									}
								}
							}
							// prevSrg moves on only after a line was created for the reservation.
							prevSrg = srgAC.getStockReservationPerGrade();
						}
					} else {
						if (prevSupplier.getID() == -999 && prevStockRoom.getID() == -999) {
						}
					}
				} else {
					addLineToLog(proxyPL, logProcessing,
							"Product skipped " + res1.getString("msgProduct") + SPACE + srgAC.getProduct().getCode()
									+ SPACE + res1.getString("msgSize") + SPACE + srgAC.getSizeDefinition().getCode() + SPACE
									+ "srgAC.getSupplier():= " + srgAC.getSupplier() + ", "
									+ "srgAC.getStockDefinitionPerItem()= " + srgAC.getStockDefinitionPerItem() + ", "
									+ "srgAC.getStockRoom()=" + srgAC.getStockRoom(),
									true);
				}
			}
		}	

		it = workOrderLinesStep5b.iterator();
		// po starts null. addPurchaseOrdersToLog writes nothing for a null header.
		po = null;
		boolean foundPO = false, foundPOL = false;
		while (it.hasNext()) {
			foundPO = false;
			foundPOL = false;
			wol = it.next();
			if (wol == null) {
				continue;
			}
			try {
				// The lookup uses the processing stockroom (-1 if none), product, ownership flag,
				// customer ID only for customer-owned orders (else -1) and size. The fallback is
				// the product's supplier, with the processing stockroom set as its supplying
				// stockroom.
				supplierDirect = pdSupplier.getSupplierForWorkOrderLine(
						wol.getWorkOrder().getProcessingStockRoom() != null
								? wol.getWorkOrder().getProcessingStockRoom().getID() : -1,
						wol.getProduct().getID(), wol.getWorkOrder().isCustomerOwned(),
						wol.getWorkOrder().isCustomerOwned() ? wol.getWorkOrder().getCustomer().getID() : -1,
						wol.getSizeDefinition().getID());
				if (supplierDirect == null) {
					supplierDirect = pdProduct.getSupplierInfo(wol.getProduct().getID());
					supplierDirect.setSupplyingStockroom(wol.getWorkOrder().getProcessingStockRoom());
				}
			} catch (Exception e) {
			}
			// No supplier means the line is logged as skipped and gets no purchase order line.
			if (supplierDirect == null) {
				addLineToLog(proxyPL, logProcessing, "Product skipped : " + wol.getProduct().getCode()
						+ " " + res1.getString("msgSize") + " " + wol.getSizeDefinition().getCode() + ". Cause: no supplier found ", true);
				addPurchaseOrdersToLog(proxyPL, logProcessing, po, res1.getString("msgProduct") + wol.getProduct().getCode() + SPACE
						+ res1.getString("msgSize") + wol.getSizeDefinition().getCode() + SPACE
						+ res1.getString("msgNotDefinedSupp"));
				continue;

			}
			// Every header in the list with the supplier's ID is visited. A supplier with several
			// headers from the first pass, one per stockroom, has the line handled in each.
			itPO = poList.iterator();
			while (itPO.hasNext()) {
				po = (PurchaseOrderHeader) itPO.next();
				if (po.getSupplier().getID() == supplierDirect.getID()) {
					foundPO = true;
					// Layout 1 always adds a separate line to the matching header.
					if (ssAPPARELEXPORTLAYOUT == 1) {
						createPurchaseOrderLineDirect(wol, po, supplierDirect, grade,
								purchaseRequestGenerator);
					} else {
						// Otherwise the open quantity is added to each existing line with the same
						// product and size. Example: direct 4 and ordered 7 plus an open 5 become
						// direct 9 and ordered 12.
						itWOLUpdate = po.getAllPurchaseOrderLines().iterator();
						while (itWOLUpdate.hasNext()) {
							pol = (PurchaseOrderLine) itWOLUpdate.next();
							if (pol.getProduct().getID() == wol.getProduct().getID()
									&& pol.getSizeDefinition().getID() == wol.getSizeDefinition().getID()) {
								pol.setQuantityOrderedDirrectIssue(pol.getQuantityOrderedDirrectIssue()
										+ wol.getQuantityOrdered() - wol.getQuantityCancelled());
								pol.setQuantityOrdered(pol.getQuantityOrdered() + wol.getQuantityOrdered()
										- wol.getQuantityCancelled());
								po.setOrderAmount(
										po.getOrderAmount() + (pol.getQuantityOrderedDirrectIssue() * pol.getPurchasePrice()));
								pdPurchaseOrderHeader.storeInfo(po);
								foundPOL = true;
								pdPurchaseOrderLine.storeInfo(pol);
								pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", wol.getID(),
										"PURCHASEORDERLINE_ID", pol.getID(), Types.NUMERIC);
							}
						}
						// If no line matches product and size, a new direct-issue line is added.
						if (!foundPOL) {
							createPurchaseOrderLineDirect(wol, po, supplierDirect, grade,
									purchaseRequestGenerator);
						}
					}
				}
			}
			// With no header for the supplier, one is built, persisted, logged and given one line.
			// Its amount is then stored, and it is added to the list so later lines of this
			// supplier join it.
			if (!foundPO) {
				po = createPurchaseOrderDirect(wol, supplierDirect);
				pdPurchaseOrderHeader.create(po);
				addPurchaseOrdersToLog(proxyPL, logProcessing, po, null);
				
				pol = createPurchaseOrderLineDirect(wol, po, supplierDirect, grade, purchaseRequestGenerator);
				po.setOrderAmount(po.getOrderAmount() + (pol.getQuantityOrdered() * pol.getPurchasePrice()));
				pdPurchaseOrderHeader.storeInfo(po);
				poList.add(po);
			}
			// Passive-stock products add the direct-issue quantity to the reservation in the
			// header's stockroom and mark the work order ordered "Y".
			if (wol.getProduct().isRecordPassiveStock()) {
				long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(po.getStockRoom().getID(),
						pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false, true);
				if (sdpiID > 0) {
					long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
							pol.getQualityGrade().getID(), true);
					if (srgID > 0) {
						pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srgID,
								pol.getQuantityOrderedDirrectIssue(), pol.getQuantityOrderedDirrectIssue(),
								pol.isUniqueitem());
					}
					pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", wol.getWorkOrder().getID(), "ordered", "Y",
							Types.VARCHAR);
				}
			}
		}

		return poList;
	}

	// Generate purchase orders for specific work orders
	public void generatePOForPickedOrders(CallbackObject pl, ArrayList workOrders, String dialogCode) 
			throws ServerArchipelException {

		// Entry point for picked orders. The listener is wrapped with a logger tagged by the
		// dialog code and the process name. This path writes progress messages only and opens no
		// log file of its own.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
				"GeneratePOForPickedOrders", session, true);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(workOrders.size());
			addLineToLog(proxyPL, res1.getString("titleGeneratePurchaseOrders"));
			addLineToLog(proxyPL,
					res1.getString("msgApprove_Date_Time") + TAB + DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(LocalDateTime.now()));
			addLineToLog(proxyPL, res1.getString("msgSystem_User") + TAB + TAB + session.getSysUserProfile().getFullName());
			addLineToLog(proxyPL, res1.getString("msgPurchaseOrder") + TAB + res1.getString("msgSupplier") + TAB + TAB + TAB
					+ res1.getString("msgWorkOrder"));
			// A dashed rule of LINE_LENGTH characters closes the column header.
			addLineToLog(proxyPL, ABSStringUtils.LeftPad("", LINE_LENGTH, '-'));

			generatePOForPickedOrders(proxyPL, workOrders);
			
		} catch (Exception e) {
			// Any exception here, including runtime ones, is passed to
			// ExceptionHandlerServer.handle before the finally block runs.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// logProcessing is opened only by approveWorkOrderAndGeneratePO. If this instance
				// never ran that method, the field is null and nothing is closed.
				if (logProcessing != null)
					logProcessing.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);
		}
	}

	// Generate purchase orders for specific work orders
	private void generatePOForPickedOrders(ProxyCallbackProgressListener proxyPL, ArrayList workOrders)
			throws ServerArchipelException {

		// Splits the picked orders in two. Orders with direct-embroidery lines go through
		// generatePOForDirectOrder. The rest are ordered from their reservation rows as stock with
		// origin 5 and one header per supplier and stockroom.
		ArrayList poList = new ArrayList();
		PurchaseRequestGenerator purchaseRequestGenerator = Main.getBean(PurchaseRequestGenerator.class);
		PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
		PurchaseOrderLine pol = new PurchaseOrderLine(-1);
		Supplier prevSupplier = new Supplier(-999);
		StockRoom prevStockRoom = new StockRoom(-999);
		SupplierProduct supplierProduct = null;
		WorkOrder wo = null;
		WorkOrderLine wolUpdate = null;
		// contains() keeps each order once per list. An order with both kinds of lines ends up in
		// both lists.
		ArrayList woIDs = new ArrayList();
		ArrayList woACs = new ArrayList();
		// allWOs collects the work order numbers already shown in the log, joined by '*'.
		String allWOs = "";
		// poChanged is true right after a header row and suppresses the next continuation row,
		// because the header row already lists the numbers.
		boolean poChanged = false;
		long prevProductID = -1;
		long prevSizeID = -1;
		long crtProductID = -1;
		long crtSizeID = -1;
		// This path always uses the New status, whatever the supplier's DisplayInactive value.
		long statusID = appServerCache.getStatusID("PO", "10", session.getLocale());
		Status status = new Status(statusID);
		QualityGrade grade = pdQualityGrade.getQualityGradeForHighPriority(true,false);
		Iterator it = workOrders.iterator();
		Iterator itWOLUpdate = null;		
		boolean woToGeneratePO = false;
		
		while (it.hasNext()) {
			wo = (WorkOrder) it.next();
			woToGeneratePO = true;
			try {
				// If the record changed, the order is skipped with an error naming the timestamp
				// and, when it can be resolved, the user. Any other server error rolls back the
				// transaction and rethrows, which ends the whole run.
				pdWorkOrder.checkTimestamp(wo);
			} catch (RecordChangedException rcEx) {
				String username = null;
				try {
					username = appServerCache.getSysUserName(rcEx.getPOUpdateInfo().getSystemUserID());
				} catch (Exception exxx) {
					username = null;
				}
				proxyPL.setErrorMessage(
						"ERROR: " + res1.getString("msgWorkOrder_already_generating_P_O") + " " + wo.getWorkOrderNumber()
								+ " " + res1.getString("msgWorkOrder_already_generating_P_1") + " "
								+ rcEx.getPOUpdateInfo().getTimestamp() + ((username != null)
										? (" " + res1.getString("msgWorkOrder_already_generating_P_2") + " " + username + " ")
										: "")
								+ res1.getString("msgWorkOrder_already_generating_P_3"));
				woToGeneratePO = false;
				continue;
			} catch (ServerArchipelException sae) {
				Transaction.rollback();
				throw new ServerArchipelException(res1.getString("msgWorkOrder_already_generating_P_O"),
						sae.getOriginalMessage(), sae);
			}

			if (woToGeneratePO) {
				List lines = this.pdWorkOrderLine.loadAll(wo.getID());
				// Orders with no lines only advance the progress bar.
				if (lines == null || lines.isEmpty()) {
					proxyPL.incrementBar();
					continue;
				} else {
					Iterator it2 = lines.iterator();
					while (it2.hasNext()) {
						WorkOrderLine wol = (WorkOrderLine) it2.next();
						// Lines in product fulfillment group 1 or 3 that have direct-embroidery
						// emblems put the order into woACs. Every other line puts the order ID
						// into woIDs.
						int fulfillmentGroup = pdProduct.getFulfillmentGroup(wol.getProduct().getID());
                        if (fulfillmentGroup == 1 || fulfillmentGroup == 3) {
                        	if (pdWorkOrderLineEmblem.existsEmblemsDirectEmbroidery(wol.getID())) {
								if (!woACs.contains(wo)) {
									woACs.add(wo);
								}
								continue;
							} 
                        }
                        if (!woIDs.contains(wo.getID())) {
                            woIDs.add(wo.getID());
                        }
                    }
				}
			}
		}
		if (woACs != null && !woACs.isEmpty()) {
			ArrayList wolACs = new ArrayList();
			Iterator itAC = woACs.iterator();
			while (itAC.hasNext()) {
				WorkOrder w = (WorkOrder) itAC.next();
				List lines = this.pdWorkOrderLine.loadAll(w.getID());
				if (lines == null || lines.isEmpty()) {
					continue;
				} else {
					Iterator itWol = lines.iterator();
					while (itWol.hasNext()) {
						WorkOrderLine wol = (WorkOrderLine) itWol.next();
						// Each line is loaded in full and linked to its order, because the
						// comparator and generatePOForDirectOrder read the customer through the
						// work order.
						this.pdWorkOrderLine.load(wol);
						wol.setWorkOrder(w);
						wolACs.add(wol);
					}
				}
			}
			// Sort WOLines
			Collections.sort(wolACs, new WOLApparelCenterComparator());
			addLineToLog(proxyPL,NEWLINE);
			addLineToLog(proxyPL, res1.getString("msgPurchaseOrder") + TAB + res1.getString("msgSupplier") + TAB + TAB
					+ res1.getString("msgOrderType") + TAB + TAB + res1.getString("msgRemark"));
			addLineToLog(proxyPL, ABSStringUtils.LeftPad("", LINE_LENGTH, '-'));
			generatePOForDirectOrder(proxyPL, wolACs);
			// These orders are updated only after their purchase orders exist.
			this.pdWorkOrder.updateWorkOrderForAC(woACs);
		}

		if (woIDs != null && !woIDs.isEmpty()) {
			// Reservation rows are fetched for all collected order IDs in one call.
			ArrayList<SrpgApparelCenter> srgList = pdStockReservationPerGrade
					.getStockReservationPerGradeForPickedOrdersAC(woIDs);
			Iterator itSrg = srgList.iterator();
			while (itSrg.hasNext()) {
				SrpgApparelCenter srgAC = (SrpgApparelCenter) itSrg.next();
				if (srgAC.getSupplier() != null && srgAC.getStockRoom() != null) {
	
					supplierProduct = purchaseRequestGenerator.getSupplierProduct(
							srgAC.getSupplier().getID(), srgAC.getProduct().getID(),
							srgAC.getSizeDefinition().getID());
	
					// A missing supplier product is logged but the row is still processed, with a
					// floor of 1, no codes and price 0.
					if (supplierProduct == null) {
						addLineToLog(proxyPL,
								res1.getString("msgProduct") + SPACE + srgAC.getProduct().getCode() + SPACE
										+ res1.getString("msgSize") + SPACE + srgAC.getSizeDefinition().getCode() + SPACE
										+ res1.getString("msgNotDefinedSupp")
										+ ((srgAC.getSupplier() != null)
												? ("(" + res1.getString("msgSupplier") + SPACE
														+ srgAC.getSupplier().getSupplierNumber() + " - "
														+ srgAC.getSupplier().getName() + ")")
												: ""));
	
					}
					// Only rows with a positive ordered quantity produce orders. Other rows are
					// logged as skipped.
					if (srgAC.getQtyOrdererd() > 0) {
						if (prevSupplier.getID() != srgAC.getSupplier().getID()
								|| prevStockRoom.getID() != srgAC.getStockRoom().getID()) {
							// Same header switching as in the delivery path: a change of supplier
							// or stockroom stores the previous header if it has an ID and a
							// positive amount.
							if (po.getID() > 0 && po.getOrderAmount() > 0) {
								pdPurchaseOrderHeader.storeInfo(po);
							}
							poChanged = true;
	
							po = new PurchaseOrderHeader(-1);
							po.setPurchaseOrderNumber(-999);
							po.setSupplier(srgAC.getSupplier());
							po.setBusinessUnit(session.getCurrentBusinessUnit());
							po.setStockRoom(srgAC.getStockRoom());
							po.setOrderDate(Date.valueOf(LocalDate.now()));
							po.setOrderUser_id(session.getSysUserProfile().getID());
							po.setRequestedDate(
									ABSDateUtils.getDatePlusDays(srgAC.getWorkOrder().getNeededDate(),
											-1 * defaultRequestedDelDays));
							po.setStatus(status);
							po.setOrdertype("AC".equals(srgAC.getBuyerCode()) ? 2 : 0);
							po.setExportDate(ABSDateUtils.getABSMaxDate());
							po.setExportUser_id(-999);
							po.setExportBatchnumber(-999);
							po.setApprovalDate(Date.valueOf(LocalDate.now()));
							po.setApprovalUser_id(session.getSysUserProfile().getID());
							po.setConfirmDate(ABSDateUtils.getABSMaxDate());
							po.setConfirmedUser_id(-999);
							po.setFirstReceivingDate(ABSDateUtils.getABSMaxDate());
							po.setLastReceivingDate(ABSDateUtils.getABSMaxDate());
							po.setCustomer(null);
							po.setCurrency(srgAC.getSupplier().getCurrency());
							po.setOrigin(5); // picking
							po.setCancelDate(ABSDateUtils.getABSMaxDate());
							po.setCancelUser_id(-999);
							po.setOrderAmount(0);
							po.setPlantCompany(null);
							po.setFinExpDate(null);
							po.setPurchaseorderType(srgAC.getSupplier().getSupplierType());
							// Here the supplying stockroom comes from the supplier itself, unless
							// the supplier is of type 0.
							po.setSupplyingStockroom(srgAC.getSupplier().getSupplierType() == 0 ? null
									: srgAC.getSupplier().getSupplyingStockroom());
							po.setProcessedToWorkOrder(false);
							po.setDeliveryPointLinkId(null);
							po.setID(pdPurchaseOrderHeader.create(po));

							poList.add(po);
							// The header row also lists the work order numbers of the row that
							// opened it.
							addLineToLog(proxyPL,
									po.getPurchaseOrderNumber() + TAB + TAB + po.getSupplier().getSupplierNumber() + SPACE
											+ po.getSupplier().getName() + TAB + srgAC.getWorkOrderNumbersForLog());											
							prevSupplier = srgAC.getSupplier();
							prevStockRoom = srgAC.getStockRoom();
						}
						// Layout 1 creates a line for every row. Layout 0 creates one only when
						// product or size differs from the previous counted row, and other layout
						// values create none. Example for layout 0: rows (P1,S), (P1,S), (P1,M)
						// give lines for the first and third.
						if (ssAPPARELEXPORTLAYOUT == 1
								|| (ssAPPARELEXPORTLAYOUT == 0 && (srgAC.getProduct().getID() != prevProductID
										|| srgAC.getSizeDefinition().getID() != prevSizeID))) {
							if (allWOs.isEmpty()) {
								allWOs = "" + srgAC.getWorkOrder().getWorkOrderNumber();
							}
							// A row's numbers are printed indented under the work order column
							// only when they are not in allWOs yet and no header row was just
							// printed. A leading ", " is added when the numbers contain a comma.
							if (!allWOs.contains("" + srgAC.getWorkOrder().getWorkOrderNumber()) && !poChanged) {
								addLineToLog(proxyPL,
										TAB + TAB + TAB + TAB + TAB
										+ ((srgAC.getWorkOrderNumbersForLog() != null
												&& srgAC.getWorkOrderNumbersForLog().contains(",")) ? ", " : "")
										+ srgAC.getWorkOrderNumbersForLog());
							}
							poChanged = false;
		
							allWOs = allWOs + "*" + srgAC.getWorkOrderNumbersForLog();
		
							// The quantity is the larger of the ordered quantity and the box
							// floor. Example: 4 ordered with a minimum of 12 and boxes of 6 gives
							// a floor of 2, so 4 is ordered. With 1 ordered, 2 is ordered.
							long qtyRequested = srgAC.getQtyOrdererd();							
							long qtySupplierProduct = ABSNumberUtils.roundUp(
									supplierProduct != null ? ((double) supplierProduct.getMinOrderQty() / supplierProduct.getBoxQuantity()) : 1.0);
	
							pol = new PurchaseOrderLine(-1);
							pol.setPurchaseOrderHeader(po);
							pol.setProduct(srgAC.getProduct());
							pol.setSizeDefinition(srgAC.getSizeDefinition());
							pol.setQualityGrade(grade);							

							// Type 2 orders carry no supplier codes, remark, turnover group or
							// packing.
							pol.setSupplierProductCode(po.getOrdertype() == 2 ? null : (supplierProduct != null ? supplierProduct.getSupplierProductCode() : null));
							pol.setSupplierSizeCode(po.getOrdertype() == 2 ? null : (supplierProduct != null ? supplierProduct.getSupplierSizeCode() : null));
							pol.setQuantityOrderedStock((int) Math.max(qtyRequested, qtySupplierProduct));
							pol.setQuantityOrderedDirrectIssue(0);
							// Everything is ordered as stock and nothing as direct issue.
							pol.setQuantityOrdered(pol.getQuantityOrderedStock() + pol.getQuantityOrderedDirrectIssue());
							pol.setQuantityReceived(0);
							pol.setQuantityCancelled(0);
							pol.setQuantityConfirmed(0);							
							pol.setPurchasePrice((supplierProduct != null && supplierProduct.getActualPrice() != null) ? supplierProduct.getActualPrice().getPrice() : 0);							

							pol.setConfirmedDate(ABSDateUtils.getABSMaxDate());
							pol.setConfirmationUser_id(-999);
							pol.setUniqueitem(false);	
							pol.setRemark(po.getOrdertype() == 2 ? null : (supplierProduct != null ? supplierProduct.getRemark() : null));							
							pol.setTaxCode(null);
							pol.setTurnoverGroup(po.getOrdertype() == 2 ? null : (supplierProduct != null ? supplierProduct.getTurnoverGroup() : null));							
							pol.setPacking(po.getOrdertype() == 2 ? 0 : (supplierProduct != null ? supplierProduct.getPacking() : 0));							

							pol.setFinExpDate(null);
							pol.setFinExpQtyOrdered(0);
							pol.setFinExpQtyCancelled(0);
							pol.setID(pdPurchaseOrderLine.create(pol));
		
							if (po.getAllPurchaseOrderLines() == null) {
								po.setAllPurchaseOrderLines(new ArrayList());
							}
							po.getAllPurchaseOrderLines().add(pol);
							po.setOrderAmount(po.getOrderAmount() + (pol.getQuantityOrdered() * pol.getPurchasePrice()));
							// The header total is stored after each line with storeInfo, without
							// the lock step used elsewhere.
							pdPurchaseOrderHeader.storeInfo(po);
							itWOLUpdate = srgAC.getWorkOrderLines().iterator();
							while (itWOLUpdate.hasNext()) {
								wolUpdate = (WorkOrderLine) itWOLUpdate.next();
								this.pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", wolUpdate.getID(),
										"PURCHASEORDERLINE_ID", pol.getID(), Types.NUMERIC);
								// Each linked work order with a passive-stock product is marked
								// ordered "Y". No reservation quantities are changed on this path.
								if (wolUpdate.getProduct() != null && wolUpdate.getProduct().isRecordPassiveStock()) {	
									pdWorkOrder.updateColumn("WORKORDER", "WORKORDER_ID", wolUpdate.getWorkOrder().getID(),
											"ordered", "Y", Types.VARCHAR);
								}
							}
	
						}
						// prev product and size are set for every counted row, whether or not it
						// created a line.
						prevProductID = srgAC.getProduct().getID();
						prevSizeID = srgAC.getSizeDefinition().getID();
					} else {
						addLineToLog(proxyPL,
								"Product skipped " + res1.getString("msgProduct") + SPACE + srgAC.getProduct().getCode() + SPACE
										+ res1.getString("msgSize") + SPACE + srgAC.getSizeDefinition().getCode() + SPACE +

										" Supplier()= "
										+ ((srgAC.getSupplier() == null) ? "null "
												: srgAC.getSupplier().getSupplierNumber())
										+ " , StockRoom()="
										+ ((srgAC.getStockRoom() == null) ? "null " : srgAC.getStockRoom().getID())
										+ " , QtyOrdererd()=" + srgAC.getQtyOrdererd()
										+ ", WorkOrder.WorkOrderNumber()=" + srgAC.getWorkOrder().getWorkOrderNumber());
						if (prevSupplier.getID() == -999 && prevStockRoom.getID() == -999) {
							continue;
						}
					}
				} else {
					// Rows without supplier or stockroom are logged with their details and
					// skipped.
					addLineToLog(proxyPL,
							"Product skipped " + res1.getString("msgProduct") + SPACE + srgAC.getProduct().getCode() + SPACE
									+ res1.getString("msgSize") + SPACE + srgAC.getSizeDefinition().getCode() + SPACE +

									" Supplier()= "
									+ ((srgAC.getSupplier() == null) ? "null " : srgAC.getSupplier().getSupplierNumber())
									+ " , StockRoom()="
									+ ((srgAC.getStockRoom() == null) ? "null " : srgAC.getStockRoom().getID())
									+ " , QtyOrdererd()=" + srgAC.getQtyOrdererd() + ", WorkOrder.WorkOrderNumber()="
									+ srgAC.getWorkOrder().getWorkOrderNumber());
				}
			}
		}
	}
	
	/**
	 * Builds an unsaved header for a direct supplier; the caller must persist it. The stockroom is
	 * the supplier's supplying stockroom, and the order type follows the buyer code. The supplying
	 * stockroom is the work order's processing stockroom, except for suppliers of type 0.
	 */
	private PurchaseOrderHeader createPurchaseOrderDirect(WorkOrderLine wordLine, Supplier supplierDirect)
			throws ServerArchipelException {
		
		long statusNewID = appServerCache.getStatusID("PO", "10", session.getLocale());
		long statusWaitingApprovalID = appServerCache.getStatusID("PO", "05", session.getLocale());
		Status statusNew = new Status(statusNewID);		
		Status statusWaitingApproval = new Status(statusWaitingApprovalID);
		
		
		PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
		po.setPurchaseOrderNumber(-999);
		po.setSupplier(supplierDirect);
		po.setBusinessUnit(session.getCurrentBusinessUnit());
		po.setStockRoom(supplierDirect.getSupplyingStockroom());
		po.setOrderDate(Date.valueOf(LocalDate.now()));
		po.setOrderUser_id(session.getSysUserProfile().getID());
		// As in the other paths, the requested date is the needed date minus the default delivery
		// days.
		po.setRequestedDate(
				ABSDateUtils.getDatePlusDays(wordLine.getWorkOrder().getNeededDate(), -1 * defaultRequestedDelDays));
		// Order status(10-New/05-Waiting approval),depends on supplier parameter DisplayInactive
		po.setStatus( 
				!supplierDirect.isDisplayInactive() ?
				statusNew : statusWaitingApproval);   		
		po.setOrdertype("AC".equals(supplierDirect.getBuyerCode()) ? 2 : 0);
		po.setExportDate(ABSDateUtils.getABSMaxDate());
		po.setExportUser_id(-999);
		po.setExportBatchnumber(-999);
		po.setApprovalDate(Date.valueOf(LocalDate.now()));
		po.setApprovalUser_id(session.getSysUserProfile().getID());
		po.setConfirmDate(ABSDateUtils.getABSMaxDate());
		po.setConfirmedUser_id(-999);
		po.setFirstReceivingDate(ABSDateUtils.getABSMaxDate());
		po.setLastReceivingDate(ABSDateUtils.getABSMaxDate());
		po.setCustomer(null);
		po.setCurrency(supplierDirect.getCurrency());
		po.setOrigin(4); // workOrderApproval
		po.setCancelDate(ABSDateUtils.getABSMaxDate());
		po.setCancelUser_id(-999);
		po.setOrderAmount(0);
		po.setPlantCompany(null);
		po.setFinExpDate(null);
		po.setPurchaseorderType(supplierDirect.getSupplierType());
		po.setSupplyingStockroom(supplierDirect.getSupplierType() == 0 ? null
				: wordLine.getWorkOrder().getProcessingStockRoom());
		po.setProcessedToWorkOrder(false);
		po.setDeliveryPointLinkId(null);

		return po;
	}

	/**
	 * Persists a direct-issue line for the work order line's open quantity. For example, 10
	 * ordered and 2 cancelled gives direct 8, ordered 8 and stock 0. The line is appended to the
	 * header's in-memory list and the work order line is linked to it. Updating the header amount
	 * is left to the caller.
	 */
	private PurchaseOrderLine createPurchaseOrderLineDirect(WorkOrderLine wol, PurchaseOrderHeader po,
			Supplier supplierDirect, QualityGrade grade,
			PurchaseRequestGenerator purchaseRequestGenerator) throws ServerArchipelException {
		SupplierProduct supplierProduct = purchaseRequestGenerator.getSupplierProduct(
				supplierDirect.getID(), wol.getProduct().getID(),
				wol.getSizeDefinition().getID());
		PurchaseOrderLine pol = new PurchaseOrderLine(-1);
		pol.setPurchaseOrderHeader(po);
		pol.setProduct(wol.getProduct());
		pol.setSizeDefinition(wol.getSizeDefinition());
		pol.setQualityGrade(grade);
		pol.setSupplierProductCode(supplierProduct!=null ? supplierProduct.getSupplierProductCode() : null);
		pol.setSupplierSizeCode(supplierProduct!=null ? supplierProduct.getSupplierSizeCode() : null);
		pol.setQuantityOrderedStock(0);
		pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered() - wol.getQuantityCancelled());
		pol.setQuantityOrdered(pol.getQuantityOrderedDirrectIssue());
		pol.setQuantityReceived(0);
		pol.setQuantityCancelled(0);
		pol.setQuantityConfirmed(0);
		pol.setPurchasePrice(
				(supplierProduct != null && supplierProduct.getActualPrice() != null)
						? supplierProduct.getActualPrice().getPrice() : 0);
		pol.setConfirmedDate(ABSDateUtils.getABSMaxDate());
		pol.setConfirmationUser_id(-999);
		pol.setUniqueitem(false);
		// Type 2 headers or a missing supplier product leave remark, turnover group and packing
		// empty.
		pol.setRemark(supplierProduct!=null && po.getOrdertype() != 2 ? supplierProduct.getRemark() : null);
		pol.setTaxCode(null);
		pol.setTurnoverGroup(supplierProduct!=null && po.getOrdertype() != 2 ? supplierProduct.getTurnoverGroup() : null);
		pol.setPacking(supplierProduct!=null && po.getOrdertype() != 2 ? supplierProduct.getPacking() : 0);
		pol.setFinExpDate(null);
		pol.setFinExpQtyOrdered(0);
		pol.setFinExpQtyCancelled(0);
		pol.setID(pdPurchaseOrderLine.create(pol));
		if (po.getAllPurchaseOrderLines() == null) {
			po.setAllPurchaseOrderLines(new ArrayList());
		}
		po.getAllPurchaseOrderLines().add(pol);
		pdWorkOrderLine.updateColumn("WORKORDERLINE", "WORKORDERLINE_ID", wol.getID(), "PURCHASEORDERLINE_ID",
				pol.getID(), Types.NUMERIC);
		return pol;
	}

	/**
	 * Prints a blank line, two rows of work order column titles and a dashed rule.
	 */
	private void addWorkOrderHeaderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw) {
		addLineToLog(proxyPL, fw, NEWLINE);
		addLineToLog(proxyPL, fw, res1.getString("msgWorkOrder") + TAB + TAB + res1.getString("msgCustomer") + TAB
				+ res1.getString("msgDateNeeded") + TAB + res1.getString("msgFromStock"));
		addLineToLog(proxyPL, fw, res1.getString("msgNumber") + TAB + TAB + TAB + TAB + TAB + res1.getString("msgDirectPurchase"));
		addLineToLog(proxyPL, fw, ABSStringUtils.LeftPad("", LINE_LENGTH, '-'));
	}

	/**
	 * Prints a blank line, the purchase order column titles and a dashed rule.
	 */
	private void addPurchaseOrderHeaderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw) {
		addLineToLog(proxyPL, fw, NEWLINE);
		addLineToLog(proxyPL, fw, res1.getString("msgPurchaseOrder") + TAB + res1.getString("msgSupplier") + TAB + TAB
				+ res1.getString("msgOrderType") + TAB + TAB + res1.getString("msgRemark"));
		addLineToLog(proxyPL, fw, ABSStringUtils.LeftPad("", LINE_LENGTH, '-'));
	}

	/**
	 * isDirect chooses the msgDirect or msgStock label for every order in the list.
	 */
	private void addWorkOrdersToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, ArrayList workOrders,
			boolean isDirect) {
		WorkOrder wo = null;
		Iterator it = workOrders.iterator();
		while (it.hasNext()) {
			wo = (WorkOrder) it.next();
			addWorkOrderToLog(proxyPL, fw, wo, isDirect);
		}
	}

	private void addWorkOrderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, WorkOrder wo,
			boolean isDirect) {
		// An extra tab stands in for a missing customer number so the columns stay aligned. The
		// needed date is shown in the system time zone.
		addLineToLog(proxyPL, fw,
				wo.getWorkOrderNumber() + TAB + TAB + ((wo.getCustomer() != null ? ("" + wo.getCustomer().getNumber()) : TAB))
						+ TAB + 
						DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(Instant.ofEpochMilli(wo.getNeededDate().getTime())
	      				  .atZone(ZoneId.systemDefault()))
						+ TAB + (isDirect ? res1.getString("msgDirect") : res1.getString("msgStock")));
	}

	/**
	 * A null header writes nothing. Order types 0, 1 and 2 map to labels, and any other value
	 * prints the text "null" as the type.
	 */
	private void addPurchaseOrdersToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, PurchaseOrderHeader po,
			String remark) {
		String type = null;
		if (po == null) {
			return;
		}
		switch (po.getOrdertype()) {
		case 0:
			type = res1.getString("msgOther");
			break;
		case 1:
			type = res1.getString("msgPersonalized");
			break;
		case 2:
			type = res1.getString("msgStandard");
			break;
		}
		addLineToLog(proxyPL, fw,
				po.getPurchaseOrderNumber() + TAB + po.getSupplier().getSupplierNumber() + TAB
						+ po.getSupplier().getName() + TAB + type + TAB + ((remark != null) ? remark : ""));
	}

	/**
	 * Writes the message as a full line, with the newline flag true.
	 */
	private void addLineToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		addLineToLog(proxyPL, fw, message, true);
	}

	/**
	 * The progress message is always set. A failed file write is only logged, so logging never
	 * stops a run. fw must not be null.
	 */
	private void addLineToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message,
			boolean newLine) {
		proxyPL.setMessage(message);
		try {
			fw.addMessageLine(message, -1, newLine);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Progress message only, for paths that have no log file.
	 */
	private void addLineToLog(ProxyCallbackProgressListener proxyPL, String message) {
		proxyPL.setMessage(message);
	}

	// comparator used to sort work orders by needed date
	private static class WOComparator implements Comparator {
		/**
		 * Sorts by needed date, then by work order number ascending. For the same date, 98 comes
		 * before 105.
		 */
		public int compare(final Object obj_1, final Object obj_2) {
			WorkOrder wo_1 = (WorkOrder) obj_1;
			WorkOrder wo_2 = (WorkOrder) obj_2;
			int result = 0;
			result = ABSDateUtils.compareSQLDates(wo_1.getNeededDate(), wo_2.getNeededDate());
			if (result == 0) {
				result = ((wo_1.getWorkOrderNumber() == wo_2.getWorkOrderNumber()) ? 0
						: (wo_1.getWorkOrderNumber() < wo_2.getWorkOrderNumber()) ? -1 : +1);
			}

			return result;
		}
	}

	// comparator used to sort work orders lines by customer and fullfillment
	// group
	private static class WOLApparelCenterComparator implements Comparator {
		/**
		 * Sorts by customer ID, with null customers first, then by fulfillment group, with null
		 * groups first. Consecutive lines of one customer and group are what
		 * generatePOForDirectOrder gathers under one header.
		 */
		public int compare(final Object object1, final Object object2) {
			WorkOrderLine workOrderLine1 = (WorkOrderLine) object1;
			WorkOrderLine workOrderLine2 = (WorkOrderLine) object2;
			Customer cust1 = workOrderLine1.getWorkOrder().getCustomer();
			Customer cust2 = workOrderLine2.getWorkOrder().getCustomer();
			Integer fulfillment1 = workOrderLine1.getFulfillmentGroup();
			Integer fulfillment2 = workOrderLine2.getFulfillmentGroup();

			if (cust1 == null) {
				return (cust2 == null) ? 0 : -1;
			} else if (cust2 == null) {
				return +1;
			} else {
				int result = (cust1.getID() == cust2.getID()) ? 0 : (cust1.getID() < cust2.getID()) ? -1 : +1;
				if (result == 0) {
					if (fulfillment1 == null) {
						return (fulfillment2 == null) ? 0 : -1;
					} else if (fulfillment2 == null) {
						return +1;
					} else {
						result = (fulfillment1.intValue() == fulfillment2.intValue()) ? 0
								: (fulfillment1.intValue() < fulfillment2.intValue()) ? -1 : +1;
					}
				}

				return result;
			}
		}
	}

}
