package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService{


	private PDRouteControl pdRouteControl;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDRouteTransaction pdRouteTransaction;

	private PDPlantInvoiceLineType pdPlantInvoiceLineType;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	public boolean hasTransferredtoPDA(RouteControl routeControl) throws ServerArchipelException {

		// Statuses 1 and 2 count as transferred; the status read is also stored on the passed
		// route control.
		long pocketpcStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID",
				"POCKETPCSTATUS", Long.valueOf(routeControl.getID()));

		routeControl.setPocketPCStatus((int) pocketpcStatus);

		return pocketpcStatus == 1L
				|| pocketpcStatus == 2L;
	}

	

	public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList) throws ServerArchipelException {
		DTOBlockSettlement dtoBlockSettlement = new DTOBlockSettlement();

		dtoBlockSettlement.setHasInvoiceAdjustmentsNotApproved(pdRouteTransaction.hasInvoiceAdjustmentsNotApproved(routeControlIDList));
		dtoBlockSettlement.setHasRoutesAlreadySettled(pdRouteControl.hasRoutesAlreadySettled(routeControlIDList));
		dtoBlockSettlement.setHasOpenTransactionsForContract(pdRouteTransaction.hasOpenTransactionsForContract(routeControlIDList));
		dtoBlockSettlement.setHasFirstAidTransactionsNotApproved(pdRouteTransaction.hasFirstAidTransactionsNotApproved(routeControlIDList));

		return dtoBlockSettlement;
	}

	public void updateRouteTransactionsFromWebXReasonCodeAndRebill(List<RouteTransaction> linesChanged)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(linesChanged))
			return;

		pdRouteTransaction.updateRouteTransactionsReasonCodeAndRebill(linesChanged);
		// Invoice line reason codes are copied only when this setting is 0.
		if (systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE") == 0) {
			// toMap throws on a duplicate invoice line ID, so each invoice line may appear only
			// once in the changed list.
			Map<Long, Long> invoiceLineReasonCodeIds = linesChanged.stream()
					.collect(Collectors.toMap(rt -> rt.getInvoiceLine().getID(), rt -> rt.getReasonCode().getID()));
			pdInvoiceLine.updateInvoiceLineReasonCode(invoiceLineReasonCodeIds);
		}
	}

	public void updateRouteTransactionsFromWebXApproveReject(List<RouteTransaction> approveRejectRouteTransactionsChanged)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged))
			return;
		
		// Only transactions whose status changed are written, one update per new status value.
		Map<Integer, List<RouteTransaction>> routeTransactions = approveRejectRouteTransactionsChanged.parallelStream()
				.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus())
				.collect(Collectors.groupingBy(e -> e.getApprovalStatus()));
		
		for(Map.Entry<Integer, List<RouteTransaction>>  entry : routeTransactions.entrySet()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(entry.getValue(), entry.getKey());
		}
	}

	public void calculateMinimumInvoiceValue(List<RouteTransaction> routeTransactions, Map<Integer, Long> reasonCodesPerRTType, boolean changeApprovalStatus)
			throws ServerArchipelException {

		List<Long> invoiceHeadersIDList = new ArrayList<>();

		if (changeApprovalStatus) {
			invoiceHeadersIDList = filterWebXTransactionsByStatusAndGroupByInvoiceHeader(routeTransactions);
		} else {
			// Without an approval status change only the first transaction is used, so the list
			// must be non-empty; its invoice is processed when it has no invoice line or its line
			// is subject to the minimum.
			RouteTransaction addedOrModifiedRTInWebX = routeTransactions.get(0);
			if (addedOrModifiedRTInWebX.getInvoiceLine() == null || addedOrModifiedRTInWebX.getInvoiceLine().isSubjectToMinimum())
				invoiceHeadersIDList = Arrays.asList(addedOrModifiedRTInWebX.getInvoiceHeader().getID());
		}

		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, true);

		calculateMinimumInvoiceValue(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices, reasonCodesPerRTType);
		
	}

	private void calculateMinimumInvoiceValue(List<Long> invoiceHeadersIDList , List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		
		for (Long invoiceHeaderID : invoiceHeadersIDList) {
			List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
					.filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());
			// The minimum comes from the first row of this header; with no rows it is 0, and the
			// difference then goes non-positive unless the subject total is negative.
			double customerMinimumInvoiceAmount = getCustomerMinimumInvoiceAmount(routeTransactionsAndInvoiceLinesForProcessedInvoices, invoiceHeaderID);


			double totalSubjectToMin = calculateTotalSubjectToMinimum(allRouteTransactionsAndInvoiceLinesForInvoice);

			double difference = customerMinimumInvoiceAmount - totalSubjectToMin;

			// invoice line type 17 holds the minimum invoice amount line of this invoice
			Optional<DTOMinInvoiceAmount> routeTransactionForMinimumInvoiceAmount = allRouteTransactionsAndInvoiceLinesForInvoice
					.stream().filter(rt -> rt.getInvoiceLineTypeID() == 17).findFirst();

			// Invoices without a type 17 line are left unchanged.
			if (routeTransactionForMinimumInvoiceAmount.isPresent())
				calculateMinimumInvoiceLineAmount(difference, routeTransactionForMinimumInvoiceAmount.get(), reasonCodesPerRTType);
				
			}
	}
	
	public void updateInvoiceHeaderAmounts(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) throws ServerArchipelException {
		List<Long> invoiceHeadersIDList = getInvoiceHeadersIDList(routeTransactions, changeApprovalStatus);

		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, false);

		updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}

	private double getPayThisAmountForCurrentLine(DTOMinInvoiceAmount currentInvLineRouteTrx) {

		// Rows that are not extended add to the amount due only as an approved or pending type 703
		// adjustment on a type 9 line; every other such row adds 0.
		if (!currentInvLineRouteTrx.isExtend()) {
			if (currentInvLineRouteTrx.getInvoiceLineTypeID() == 9
					&& currentInvLineRouteTrx.getRouteTransactionTypeID() == 703
					&& (currentInvLineRouteTrx.getApprovalStatus() == 1
							|| currentInvLineRouteTrx.getApprovalStatus() == 0))
				return currentInvLineRouteTrx.getDoubleValue1();
			else
				return 0;
		} else {
			// Extended rows always add their amount, plus the adjustment when a route transaction
			// exists and is approved or pending.
			if (currentInvLineRouteTrx.getRouteTransactionTypeID() > 0 && (currentInvLineRouteTrx.getApprovalStatus() == 1
					|| currentInvLineRouteTrx.getApprovalStatus() == 0))
				return currentInvLineRouteTrx.getAmount() + currentInvLineRouteTrx.getDoubleValue1();
			else
				return currentInvLineRouteTrx.getAmount();
		}
	}

	private void updateInvoiceHeaderAmounts(List<Long> invoiceHeadersIDList,
			List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices) throws ServerArchipelException {
		
		for (Long invoiceHeaderID : invoiceHeadersIDList) 
			updateInvoiceHeaderAmounts(invoiceHeaderID, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}
	
	private double updateInvoiceHeaderAmounts(Long invoiceHeaderID ,List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices) throws ServerArchipelException {
		
		List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
					.filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());
			double payThisAmount = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.mapToDouble(rt -> getPayThisAmountForCurrentLine(rt)).sum();

			// Types 18 and 14 are left out of the total excluding VAT.
			double totalAmountExcludingVat = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.filter(rt -> rt.isExtend() && rt.getInvoiceLineTypeID() != 18
									&& rt.getInvoiceLineTypeID() != 14)
					.mapToDouble(rt -> rt.getAmount() + rt.getDoubleValue1()).sum();
			
			// Minus and plus adjustments are split by sign; zero values fall in neither sum.
			double totalMinusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.filter(rt -> rt.getDoubleValue1() < 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
			
			double totalPlusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.filter(rt -> rt.getDoubleValue1() > 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
			
			pdInvoiceHeader.updateInvoiceHeaderAmounts(payThisAmount,
                        totalAmountExcludingVat,
                        totalMinusAdjustments,
                        totalPlusAdjustments, invoiceHeaderID, null, -1.0);
			
			return payThisAmount;
		}

	protected static List<Long> getInvoiceHeadersIDList(List<RouteTransaction> routeTransactions,
			boolean changeApprovalStatus) {
		List<Long> invoiceHeadersIDList = new ArrayList<Long>();

		if (routeTransactions != null) {
			invoiceHeadersIDList = routeTransactions.stream()
					.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() || !changeApprovalStatus)
					.map(rt -> rt.getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
		}
		return invoiceHeadersIDList;
	}

	private static double calculateTotalSubjectToMinimum(List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice) {

		double totalSubjectToMin = 0;

		for (DTOMinInvoiceAmount rt : allRouteTransactionsAndInvoiceLinesForInvoice) {
			// The minimum line itself (type 17) never counts toward its own minimum, and lines not
			// subject to the minimum are skipped.
			if (rt.getInvoiceLineTypeID() == 17 || !rt.isSubjectToMinimum())
				continue;
			else if (!rt.isRouteTransactionLinkedToExistingInvoiceLine())
				continue;
			else if (rt.getInvoiceLineTypeID() == 9
					&& (rt.getRouteTransactionID() <= 0 && rt.isExtend()
							|| (rt.getRouteTransactionID() > 0 && (rt.getApprovalStatus() == 1
											|| rt.getApprovalStatus() == 0))))
				totalSubjectToMin += (rt.getAmount() + rt.getDoubleValue1());
			else if (rt.getInvoiceLineTypeID() != 9)
				totalSubjectToMin += calculateTotalSubjectToMin(rt);
		}

		// Unlinked transactions subject to the minimum add only their adjustment value, since they
		// have no invoice line amount.
		totalSubjectToMin += allRouteTransactionsAndInvoiceLinesForInvoice.stream()
				.filter(rt -> rt.isSubjectToMinimum() && !rt.isRouteTransactionLinkedToExistingInvoiceLine())
				.mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();

		return totalSubjectToMin;
	}

	private static double calculateTotalSubjectToMin(DTOMinInvoiceAmount rt) {
		// The adjustment is added only for a real route transaction in status 1 or 0; otherwise
		// just the line amount counts.
		return rt.getRouteTransactionID() > 0 && (rt.getApprovalStatus() == 1
				|| rt.getApprovalStatus() == 0) ? rt.getAmount() + rt.getDoubleValue1()
						: rt.getAmount();
	}

	private static double getCustomerMinimumInvoiceAmount(
			List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices, Long invoiceHeaderID) {
		return routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
				.filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).mapToDouble(rt -> rt.getMinInvoiceAmount())
				.findFirst().orElse(0.0);
	}

	private static List<Long> filterWebXTransactionsByStatusAndGroupByInvoiceHeader(
			List<RouteTransaction> routeTransactions) {
		return routeTransactions.stream()
				.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() && rt.invoiceHasMinInvLinesLinked()
						&& rt.getInvoiceLine().isSubjectToMinimum())
				.map(rt -> rt.getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
	}

	private void calculateMinimumInvoiceLineAmount(double difference,DTOMinInvoiceAmount minInvoiceAmountTrans, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		
		// A zero or negative difference means the invoice already reaches the minimum, so the line
		// is set to cancel out its current amount; otherwise it moves by the shortfall less what
		// it already holds. Example: minimum 100, subject total 70, line amount 20 gives 30 - 20 =
		// 10; subject total 120 with line amount 20 gives -20.
		double minAmountLineValue = difference <= 0 ? -(minInvoiceAmountTrans.getAmount()) : (difference - minInvoiceAmountTrans.getAmount());

		// A route transaction ID of 0 means the minimum line has no route transaction yet, so one
		// is created, and only when there is a nonzero change to record; an existing one is always
		// updated, even with 0.
		if (minInvoiceAmountTrans.getRouteTransactionID() == 0) {
			if (minAmountLineValue != 0) {
				InvoiceHeader ih = new InvoiceHeader(minInvoiceAmountTrans.getInvoiceHeaderID());
				ih.setStop(new Stop(minInvoiceAmountTrans.getStopID()));
				ih.setRouteControl(new RouteControl(minInvoiceAmountTrans.getRouteControlID()));
				
				InvoiceLine il = new InvoiceLineProduct();
				il.setID(minInvoiceAmountTrans.getInvoiceLineID());
				
				createRouteTransaction(ih, il, minAmountLineValue, reasonCodesPerRTType);
			}
		} else
			updateRouteTransaction(minInvoiceAmountTrans.getRouteTransactionID(), minAmountLineValue, reasonCodesPerRTType);
	}

	// zero or negative amounts use route transaction type 701, positive ones 702
	protected static int getRTType(double doubleValue1) {
		return doubleValue1 <= 0 ? 701 : 702;
	}

	protected void createRouteTransaction(InvoiceHeader ih, InvoiceLine il, double amount, Map<Integer, Long> reasonCodesPerRTType)
					throws ServerArchipelException {

		// The map must hold a reason code for both 701 and 702; a missing key yields null and
		// unboxing it into a long throws.
		long reasonCodeID = reasonCodesPerRTType.get(getRTType(amount));

		RouteTransaction rt = new RouteTransaction();
		rt.setRouteControl(ih.getRouteControl());
		rt.setReasonCode(new ReasonCode(reasonCodeID));
		rt.setStop(ih.getStop());
		rt.setInvoiceHeader(ih);
		rt.setInvoiceLine(il);
		rt.setDoubleValue1(amount);
		rt.setDoubleValue6((double)0);
		rt.setStringValue10("N");
		rt.setRouteTransactionType(new RouteTransactionType(getRTType(amount)));
		// Transactions made here are created already approved by the current session user.
		rt.setApprovalStatus(1);
		rt.setApprovedBySystemUserID(getSession().getSysUserProfile().getID());
		rt.setApprovalTimestamp(LocalDateTime.now());

		pdRouteTransaction.create(rt);
	}

	private void updateRouteTransaction(long routeTransactionID, double amount, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {

		// Same rule as on create: the map needs entries for both route transaction types, or
		// unboxing the null fails.
		long reasonCodeID = reasonCodesPerRTType.get(getRTType(amount));
		
		HashMap<String, Object> updateColumns = new HashMap<String, Object>();
		updateColumns.put("DOUBLEVALUE1", amount);
		updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
		updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
		updateColumns.put("REASONCODE_ID", reasonCodeID);
		updateColumns.put("ROUTETRANSACTIONTYPE_ID", getRTType(amount));

		helperService.updateColumns("ROUTETRANSACTION", "ROUTETRANSACTION_ID", routeTransactionID, updateColumns);
	}
	
	public void updateSpecialChargesFromWebX(List<RouteTransaction> approveRejectRouteTransactionsChanged, Map<Integer, Long> reasonCodesPerRTType, boolean changeApprovalStatus) throws ServerArchipelException {
		
		if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged))
			return;

		List<InvoiceHeader> invoicesWithRTs = new ArrayList<>();

		if (changeApprovalStatus) {
			
			// Transactions with invoice line ID -1 have no invoice line and are skipped.
			invoicesWithRTs = approveRejectRouteTransactionsChanged.stream()
					.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus()
							&& rt.getInvoiceLine().getID() != -1)
					.map(rt -> rt.getInvoiceHeader()).distinct().collect(Collectors.toList());
		} else {
			RouteTransaction processedRouteTransInWebX = approveRejectRouteTransactionsChanged.get(0);
			// Nothing happens when there is no invoice line or type 16 is not defined per plant.
			if (processedRouteTransInWebX.getInvoiceLine() == null || processedRouteTransInWebX.getInvoiceLine().getID() == -1
					|| !pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(16))
				return;
			
			// A header without a stop takes the transaction's stop before being processed.
			if (processedRouteTransInWebX.getInvoiceHeader().getStop() == null)
				processedRouteTransInWebX.getInvoiceHeader().setStop(processedRouteTransInWebX.getStop());
			
			invoicesWithRTs = Arrays.asList(processedRouteTransInWebX.getInvoiceHeader());
		}

		for (InvoiceHeader invoiceHeader : invoicesWithRTs) {
			updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType);
		}
	}

	
	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		
		List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class)
				.getAllActivePriceLists(invoiceHeader.getCustomer(),
						10,
						invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
		
		// Non-over charges are handled first, then the charges applied over other special charges,
		// so the second pass sees the first pass's results.
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, false);
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, true);
	}
	
	
	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType, List<PriceListPerCustomer> specialChargePriceLists, boolean appliedOverSpecialCharges) throws ServerArchipelException {
		
		Map<CustomerSpecialChargeComparable, Double> getOverAmounts = pdRouteTransaction.getOverAmountsPerSpecialCharge(invoiceHeader.getID(), appliedOverSpecialCharges);
		
		for (Map.Entry<CustomerSpecialChargeComparable, Double> entry : getOverAmounts.entrySet()) {
            updateRouteTransactionForSpecialCharge(invoiceHeader, (CustomerSpecialCharge) entry.getKey(), entry.getValue(), reasonCodesPerRTType, specialChargePriceLists);
        }
	}
	
}
