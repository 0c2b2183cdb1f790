package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashInSummary;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDResponseCodeTranslation;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.plant.PDCreditCardFixedPayDates;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
	private PDRouteStop pdRouteStop;
	private PDARTransaction pdARTransaction;
	private PDCustomer pdCustomer;
	private PDStop pdStop;
	private PDWorkOrder pdWorkOrder;
	private PDCreditCardTransaction pdCreditCardTransaction;
	private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
	private PDCreditCardFixedPayDates pdCreditCardFixedPayDates;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDCashInSummary pdCashInSummary;
	private PDWorkOrderLine pdWorkOrderLine;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Collects, in map iteration order, the customer IDs that have at least one matching DTO in
	 * dtoList. Customers without a DTO are skipped.
	 */
	private void getListOfCustomerIDs(ArrayList<DTOLossChargesMonitor> dtoList, Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer, List<Long> customerIDs) {
		for(Map.Entry<Long, List<InvoiceLineProduct>> entry : invLinesPerCustomer.entrySet()) {
			long customerID = entry.getKey();

			// find its invoice line dto
			DTOLossChargesMonitor invLineDTO = dtoList.stream()
					.filter(dto -> dto.getCustomerID() == customerID)
					.findFirst()
					.orElse(null);

			if (invLineDTO != null)
				customerIDs.add(customerID);
		}
	}

	private List<WearerInventory> filteredWearerInvListMatchingInvoiceLine(InvoiceLineProduct ilp, List<WearerInventory> wiList) {
		// get wearer inventory matching invoice line
		return wiList.stream()
				.filter(wInv -> wInv.getProduct().getID() == ilp.getProduct().getID()
						&& wInv.getSizeDefinition().getID() == ilp.getSizeDefinition().getID()
						&& wInv.getFinishingMethod().getID() == ilp.getFinishingMethod().getID()
						&& wInv.getWearerEmployment().getID() == ilp.getWearerEmployment().getID()
						&& wInv.getWearerEmployment().getWearer().getWearerNumber() == ilp.getWearerEmployment().getWearer().getWearerNumber())
				.collect(Collectors.toList());
	}

	private void addPairOfWearerInventoryAndInvoiceLineProductToMap(Map<WearerInventory, List<InvoiceLineProduct>> map,
																	InvoiceLineProduct ilp, List<WearerInventory> wiList) throws ServerArchipelException {
		// some of the wearer inventories will need to be charged
		int chargeLossForDecreaseMax = 0;
		try {
			// If the setting cannot be read, the error is only logged. The value stays 0, so only
			// the stock rule applies.
			chargeLossForDecreaseMax = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGELOSSFORDECREASEMAX");
		}

		for (WearerInventory wi : wiList) {
			// check if either stock is positive or (setting ChargeLossForDecreaseMax is set to true and decrease is positive)
			if ((wi.getCircInventory() - wi.getLossChargedQty() - wi.getCircInvCOG() > 0)
					|| (chargeLossForDecreaseMax == 1 && wi.getDecreaseInventory() > 0)) {
				// add pair to return map
				// override lossChargedQuantity from DB
				wi.setLossChargedQty(0);
				// check if map already has this wearer inventory
				// extract this WI from the map and add the additional invoice line product
				if (map.get(wi) != null) {
					map.get(wi).add(ilp);
				}
				else {
					// create pair in map
					List<InvoiceLineProduct> ilpList = new ArrayList<>();
					ilpList.add(ilp);
					map.put(wi, ilpList);
				}
			}
		}
	}

	public void writeLogForCancelingLossCharges(DTOLossChargesMonitor dtoLossCharges, List<Long> uiPrimaryIdList) throws ServerArchipelException {
		ScheduledProcessLogFile logProcessing = null;
		try {
			logProcessing = createAbsLogProcessJob("LossChargeMonitor", null);

			// Starts the log with an empty, untimestamped separator line.
			logProcessing.addMessageLineWithNoTimestamp("", -1, true);
			for (long uiPrimaryID : uiPrimaryIdList) {
				String message = "Loss charge for item " + uiPrimaryID + " for customer " + dtoLossCharges.getCustomerNumber() +
						", wearer " + dtoLossCharges.getWearerNumber() + " has been canceled!";
				logProcessing.addMessageLinePlusNewLine(message);
			}

			String message = "Loss charge for item with product " + dtoLossCharges.getProductCode() + " and size definition " +
					dtoLossCharges.getSizeCode() + " for customer " + dtoLossCharges.getCustomerNumber() +
					", wearer " + dtoLossCharges.getWearerNumber() + " has been canceled!";
			logProcessing.addMessageLinePlusNewLine(message);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			// The log file is ended even when writing fails, so partial logs are still closed.
			if (logProcessing != null)
				logProcessing.end();
		}
	}

	private ScheduledProcessLogFile createAbsLogProcessJob(String name, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException  {
		if (absLogProcessJob == null) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		}
		// -1 is passed when no job record could be created, so the log file is still written
		// without a job link.
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
		}

		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		return new ScheduledProcessLogFile(name,
				DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), absLogProcessJobID, settingLogDestination);
	}

	/************************************************************************************************************************************************************************
	 ********************************************************   ContractComponentCCChargeSch   ******************************************************************************
	 ************************************************************************************************************************************************************************/

	public long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
		long creditCardChargeScheduleID;
		// A negative ID marks a schedule not yet stored. An existing matching schedule row is
		// reused before a new one is created.
		if (cccSch.getID() < 0)
			creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);
		else
			creditCardChargeScheduleID = cccSch.getID();

		// With a non-positive customer ID, only the schedule is resolved and no customer link is
		// written.
		if (customerID > 0) {
			boolean customerLinkToCreditCardChargeSchedule = pdCreditCardChargeSchedule.existsCustomerCCChargeSchedule(customerID);
			// Each customer holds at most one schedule link. An existing link is repointed rather
			// than duplicated.
			if (customerLinkToCreditCardChargeSchedule)
				pdCreditCardChargeSchedule.storeCustomerCCChargeScheduleLink(customerID, creditCardChargeScheduleID);
			else
				pdCreditCardChargeSchedule.createCustomerCCChargeScheduleLink(customerID, creditCardChargeScheduleID);
		}

		return creditCardChargeScheduleID;
	}

	private long getCreditCardScheduleID(CreditCardChargeSchedule cccSch) throws ServerArchipelException {
		long creditCardChargeScheduleID = pdCreditCardChargeSchedule.getCreditCardChargeScheduleID(cccSch);
		if (creditCardChargeScheduleID < 0)
			creditCardChargeScheduleID = pdCreditCardChargeSchedule.create(cccSch);
		return creditCardChargeScheduleID;
	}

	public long createContractCreditCardChargeSchedule(long contractID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
		// Unlike the customer variant, a matching schedule is always looked up here, even when the
		// passed object already carries an ID.
		long creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);

		boolean contractLinkToCreditCardChargeSchedule = pdCreditCardChargeSchedule.existsContractCCCChargeSchedule(contractID);
		if (contractLinkToCreditCardChargeSchedule)
			pdCreditCardChargeSchedule.storeContractComponentCCChargeSchLink(contractID, creditCardChargeScheduleID);
		else
			pdCreditCardChargeSchedule.createContractComponentCCChargeSchLink(contractID, creditCardChargeScheduleID);

		return creditCardChargeScheduleID;
	}

	public long getNextCreditCardPaymentDateForStopDTO(Date drivingDate, long customerID, double routeAssistantVersion) throws ServerArchipelException {
		CreditCardChargeSchedule creditCardChargeSchedule = pdCreditCardChargeSchedule.getCustomerCCChargeSchedule(customerID);
		LocalDate nextDate = null;
		if (creditCardChargeSchedule != null) {
			LocalDate estimatedNextDate;
			LocalDate routeDate = (drivingDate).toLocalDate();
			switch (creditCardChargeSchedule.getType()) {
				case 1 : // day of month
					// Type 1 charges on a fixed day of the month. If that day is on or before the
					// route date, the same day next month is used. For example, day 15 with route
					// date 2024-03-20 gives 2024-04-15. YearMonth.atDay throws if the day does not
					// exist in that month, such as day 31 in April.
					estimatedNextDate = YearMonth.from(routeDate).atDay(creditCardChargeSchedule.getDayOfMonth());
					nextDate = (estimatedNextDate.isAfter(routeDate)) ?
							estimatedNextDate :
							YearMonth.from(routeDate.plusMonths(1)).atDay(creditCardChargeSchedule.getDayOfMonth());
					break;
				case 2 : // last day of month
					// Type 2 uses the last day of the month. A route date that is already the last
					// day rolls over to the last day of the next month. For example, 2024-01-31
					// gives 2024-02-29.
					estimatedNextDate = routeDate.with(TemporalAdjusters.lastDayOfMonth());
					nextDate = (estimatedNextDate.isAfter(routeDate)) ?
							estimatedNextDate :
							routeDate.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
					break;
				case 3 : // n-th weekday in month
					// Type 3 uses the n-th given weekday in the month. DayOfWeek.of expects 1 =
					// Monday through 7 = Sunday and throws outside that range. If this month's
					// occurrence is not after the route date, the same adjuster is applied one
					// month later.
					TemporalAdjuster temporalAdjuster = TemporalAdjusters.dayOfWeekInMonth(creditCardChargeSchedule.getDayOfWeekInMonth(),
							DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek()));
					estimatedNextDate = routeDate.with(temporalAdjuster);
					nextDate = (estimatedNextDate.isAfter(routeDate)) ?
							estimatedNextDate :
							routeDate.plusMonths(1).with(temporalAdjuster);
					break;
				case 4 : // next weekday
					// TemporalAdjusters.next is strictly after the route date. A route on that
					// same weekday therefore yields the date one week later.
					nextDate = routeDate.with(TemporalAdjusters.next(DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek())));
					break;
				case 5 : // day after billing day
					nextDate = getDateOfDayAfterBillingDay(customerID, nextDate, routeDate);
					break;
				case 6 : // fixed pay dates
					// This case passes the original java.sql.Date, not routeDate. The lookup is
					// independent of the customer.
					nextDate = pdCreditCardFixedPayDates.getNextCreditCardPaymentDate(drivingDate);
					break;
				default :
					break;
			}
		}

		// -1 means the caller wants the plain server date encoding. Any other value is treated as
		// a Route Assistant version, which picks the mobile encoding. In both encodings, no
		// schedule, an unknown type, or no resolvable date returns -1.
		if (routeAssistantVersion == -1)
			return (nextDate == null) ? -1 : ABSDateUtils.fromDateToLong(Date.valueOf(nextDate));
		else
			return (nextDate == null) ? -1 : ABSMobileUtils.fromDateToLongForMobile(Date.valueOf(nextDate), MobileAppCode.RA, routeAssistantVersion);
	}

	private LocalDate getDateOfDayAfterBillingDay(long customerID, LocalDate nextDate, LocalDate routeDate) throws ServerArchipelException {
		List<Integer> billingDayList = pdCustomerDeliveryScheme.getAllBillingDaysForCustomer(customerID);
		// Billing day IDs are compared against ISO day-of-week values, 1 = Monday through 7 =
		// Sunday.
		int drivingDayID = routeDate.getDayOfWeek().getValue();
		if (billingDayList != null && !billingDayList.isEmpty()) {
			// A billing day on the route date itself gives the next day.
			if (billingDayList.contains(drivingDayID))
				nextDate = routeDate.plusDays(1);
			else {
				// This takes the first billing day later in the week. If none is later, it wraps
				// to the earliest billing day before the route day, which falls in the following
				// week. For example, a Thursday (4) route with billing days {2} gives the next
				// Tuesday plus one day, a Wednesday.
				int nextBillingDayID = billingDayList.stream()
						.filter(d -> d > drivingDayID)
						.min(Integer::compare)
						.orElse(billingDayList.stream()
								.filter(d -> d < drivingDayID)
								.min(Integer::compare)
								.orElse(-1));

				// -1 can only be reached when no billing day differs from the driving day. An
				// empty or null list returns the incoming nextDate unchanged, which the caller
				// passes as null.
				nextDate = (nextBillingDayID == -1) ?
						null :
						routeDate.with(TemporalAdjusters.next(DayOfWeek.of(nextBillingDayID))).plusDays(1);
			}
		}
		return nextDate;
	}

	public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
		CreditCardTransaction creditCardTransaction = new CreditCardTransaction(creditCardTransactionID);
		pdCreditCardTransaction.load(creditCardTransaction);

		int ssCreditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY");
		// Gateway setting 2 is the only one that translates the profile status code into a remark
		// text. A non-numeric status makes parseInt throw.
		if (ssCreditCardGateway == 2) {
			String newProfileProcStatusMsg = null;
			if (!ABSStringUtils.isEmpty(creditCardTransaction.getProfileProcStatus())) {
				newProfileProcStatusMsg = Main.getBean(PDResponseCodeTranslation.class)
						.getFieldByCode("REMARK", Integer.parseInt(creditCardTransaction.getProfileProcStatus()));
			}
			creditCardTransaction.setProfileProcStatusMsg(newProfileProcStatusMsg);
		}

		// A zero-amount transaction not yet tied to an AR transaction shows the open debit.
		// Document type 1 takes it from the invoice, type 2 from the statement.
		if (ssCreditCardGateway >= 2 && creditCardTransaction.getInvoiceHeader() != null && creditCardTransaction.getAmount() == 0.00
				&& creditCardTransaction.getArtransaction() == null) {
			if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1)
				creditCardTransaction.setAmount((Double) pdARTransaction.getOpenDebitAmountPerInvoice(creditCardTransaction.getInvoiceHeader().getID())
						.get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
			else if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2)
				creditCardTransaction.setAmount((Double) pdARTransaction.getOpenDebitAmountPerStatement(creditCardTransaction.getInvoiceHeader().getID())
						.get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
		}

		if (creditCardTransaction.getBillToCustomerLink() != null) {
			creditCardTransaction.setCustomer(new Customer(creditCardTransaction.getBillToCustomerLink().getID()));
			creditCardTransaction.getCustomer()
					.setPaymentType(pdCustomer.getCustomerPaymentType(creditCardTransaction.getBillToCustomerLink().getID()));
		}

		return creditCardTransaction;
	}

	public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
		DTOCashInSummary dto = new DTOCashInSummary(routeControlID);
		// All three loads must run before computeTotals, which sums what they fill in.
		pdCashInSummary.loadDTOCashInSummaryForCOD(dto);
		pdCashInSummary.loadDTOCashInSummaryForCharge(dto);
		pdCashInSummary.loadDTOCashInSummaryForTotalSettled(dto);
		dto.computeTotals();
		return dto;
	}

	public ArrayList<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
		// The "fromRS" condition chooses route stops over stops. isFilterForRS strips that
		// condition so the DAO never sees it.
		if (!isFilterForRS(sc)) {
			ArrayList<StopVO> stopsList = pdStop.getCollection(sc, true, deliveredForRcID, isSettlementActive);
			return pdStop.getStopsForMaps(stopsList);
		}
		return pdRouteStop.getCollectionForMaps(sc);
	}

	private boolean isFilterForRS(SelectionCriteria sc) {
		if (sc == null)
			return false;

		SelectionCriteria.ConditionObject co = sc.getConditionForField("fromRS");
		if (co != null) {
			// Remove from search criteria
			sc.removeCondition(co);
			// Assumes the condition value is a Boolean. Any other type throws ClassCastException.
			return (boolean) co.getValue();
		}
		return false;
	}

	public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException {
		Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines = new HashMap<>();
		for (WorkOrderLineRouteCheckInDTO wol : linesChanged) {
			fillWorkOrderMap(workOrdersAndLines, wol);
		}
		int ssDefaultWorkOrderDelFrom = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTWORKORDERDELFROM");
		int ssWorkOrderReservation = systemSettingsAndModulesMgr.getIntSettingValue("WORKORDERRESERVATION");
		// now we have in workOrdersAndLines, a Map of work orders, and the work order lines that follow
		for (Map.Entry<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> entry : workOrdersAndLines.entrySet()) {
			// Settings are read once before the loop, so every work order in a batch uses the same
			// values.
			if (!entry.getValue().isEmpty()) {
				updateWorkOrderBasedOnSS(entry.getKey(), entry.getValue(), ssDefaultWorkOrderDelFrom, ssWorkOrderReservation);
				for (WorkOrderLineRouteCheckInDTO wol : entry.getValue()) {
					updateReasonCodes(wol);
				}
			}
		}
	}

	private void fillWorkOrderMap(Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines, WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException {
		try {
			// Lines are grouped by work order, so the map relies on WorkOrder equality to merge
			// lines of the same order. A lookup failure is handled and that line is dropped.
			workOrdersAndLines.computeIfAbsent(new WorkOrder(pdWorkOrder.findWOByNumberAndBusinessUnit(wol.getWorkOrderNumber(), getSession().getCurrentBusinessUnit().getID())), v -> new ArrayList<>())
					.add(wol);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	private void makeReservations(WorkOrderLineRouteCheckInDTO wol, int ssDefaultWorkOrderDelFrom) throws ServerArchipelException {
		try {
			// Reservations are made only when DEFAULTWORKORDERDELFROM is 1 or 2.
			if (ssDefaultWorkOrderDelFrom == 2L || ssDefaultWorkOrderDelFrom == 1L) {
				garmentService.makeReservations(wol.getID(), ssDefaultWorkOrderDelFrom);
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	private void updateReasonCodes(WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException {
		try {
			pdWorkOrderLine.updateReasonCodeForWebX(wol);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	private void updateWorkOrderBasedOnSS(WorkOrder wol, ArrayList<WorkOrderLineRouteCheckInDTO> wols, int ssDefaultWorkOrderDelFrom, int ssWorkOrderReservation) throws ServerArchipelException {
		// 1 = approved, 2 = rejected
		if (wols.get(0).getStateApproveReject() == 1) {
			// Reservation settings outside 1 to 4 leave the status unchanged, though reservations
			// are still attempted below.
			switch (ssWorkOrderReservation) {
				case 1:
					updateWorkOrderStatus(wol, "10", false);
					break;
				case 2:
					if (wols.get(0).isReplacement())
						updateWorkOrderStatus(wol, "10", false);
					else
						updateWorkOrderStatus(wol, "05", false);
					break;
				case 3:
				case 4:
					updateWorkOrderStatus(wol, "05", false);
					break;
			}
			for (WorkOrderLineRouteCheckInDTO line : wols) {
				makeReservations(line, ssDefaultWorkOrderDelFrom);
			}
		} else if (wols.get(0).getStateApproveReject() == 2) {
			updateWorkOrderStatus(wol, "40", true);
		}
	}

	private void updateWorkOrderStatus(WorkOrder wol, String status, boolean rejectedRemark) throws ServerArchipelException {
		try {
			pdWorkOrder.updateWorkOrderFromWebClientX(wol.getID(), status, rejectedRemark);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
		return Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(customer, routeControl, routeStop);
	}
}
