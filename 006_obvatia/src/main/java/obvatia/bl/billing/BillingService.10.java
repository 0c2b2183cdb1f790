package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.Product;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDRouteTransTypeReasonCode;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private PDInvoiceHeader pdInvoiceHeader;

	private PDRouteTransaction pdRouteTransaction;

	private PDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;

	private PDPlantInvoiceLineType pdPlantInvoiceLineType;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * After invoice header adjustment process -> update or remove route transaction for special charge
	 *
	 * @param invoiceHeader
	 * @param csc
	 * @param overAmount
	 * @param reasonCodesPerRTType
	 * @param specialChargePriceLists
	 * @throws ServerArchipelException
	 */
	private void updateRouteTransactionForSpecialCharge(InvoiceHeader invoiceHeader, CustomerSpecialCharge csc, Double overAmount,
			Map<Integer, Long> reasonCodesPerRTType, List<PriceListPerCustomer> specialChargePriceLists)
					throws ServerArchipelException {

		// 16: special charge invoice line type
		InvoiceLine specialChargeInvoiceLine = pdRouteTransaction.getInvoiceLineAndRouteTransaction(invoiceHeader.getID(), 16, csc.getCode());

		// No special charge line on this invoice for this charge code means nothing to adjust.
		if (specialChargeInvoiceLine == null) {
			return;
		}

		GenericSpecialChargePrice currentPrice = Main
				.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, csc, invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

		long routeTransactionID = specialChargeInvoiceLine.getTemporarDummyID();
		double routeTransactionDoubleValue1 = specialChargeInvoiceLine.getAdjustmentPDAAmount();

		double newSpecialChargeAmount = calculateSpecialChargeAmount(overAmount, csc, currentPrice, invoiceHeader.getInvoiceDate(),
				invoiceHeader.getCurrency().getInvoiceAmountDecimals());

		// The route transaction stores the difference from the invoiced amount, not the new total.
		// Example: new 45.00 against 50.00 on the line gives -5.00.
		double adjustedAmount = newSpecialChargeAmount - specialChargeInvoiceLine.getAmount();

		// Doubles are compared with the tolerance helper, not ==, so tiny float differences count
		// as no change.
		if (ABSNumberUtils.compareDoubles(adjustedAmount, 0D) != 0) {
			// No existing route transaction for the special charge line: a new one carries the
			// difference.
			if (routeTransactionID <= 0) {
				createRouteTransaction(invoiceHeader, specialChargeInvoiceLine, adjustedAmount, reasonCodesPerRTType);
			} else if (ABSNumberUtils.compareDoubles(adjustedAmount, routeTransactionDoubleValue1) != 0) {
				updateRouteTransaction(routeTransactionID, adjustedAmount, reasonCodesPerRTType);
			}
		} else if (routeTransactionID > 0) {
			updateRouteTransaction(routeTransactionID, 0, reasonCodesPerRTType);
		}
	}

	/**
	 * Special charge amount as percentage of the over amount, limited by the minimum and maximum amounts and rounded.
	 */
	private static double calculateSpecialChargeAmount(double overAmount, CustomerSpecialCharge csc, GenericSpecialChargePrice currentPrice,
			Date invoiceDate, int invoiceAmountDecimals) {

		// A price from the customer price lists wins over the special charge's own percentage for
		// the invoice date.
		final double p = currentPrice != null ? currentPrice.getPercentage() : csc.getActivePercentage(invoiceDate);
		double amount = (overAmount * p) / 100;

		double spcMinAmount = 0D;
		double spcMaxAmount = 0D;
		// A price-list minimum counts only when above 0, while the special charge's own minimum
		// counts when flagged; when a price exists its minimum is used even if the flag came from
		// the special charge.
		if (csc.isHasMinim() || (currentPrice != null && currentPrice.getMinimumAmount() > 0)) {
			spcMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : csc.getMinimumAmount();
			// The minimum is applied only when there is an over amount; a zero or negative over
			// amount keeps the plain percentage result.
			if (amount < spcMinAmount && overAmount > 0) {
				amount = spcMinAmount;
			}
		}

		if (csc.isHasMaxim() || (currentPrice != null && currentPrice.getMaximumAmount() > 0)) {
			spcMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : csc.getMaximumAmount();
			// The maximum caps the amount only when it is above the minimum; with no minimum (0)
			// any positive maximum applies. Example: over amount 1000 at 5% gives 50; with a
			// minimum of 20 and maximum of 40 the result is 40.
			if (amount > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount) {
				amount = spcMaxAmount;
			}
		}

		// Rounding comes last so the cap and floor act on the unrounded value. Example: 12.345
		// with 2 invoice decimals becomes 12.35 or 12.34 depending on the rounding rule of round.
		amount = ABSNumberUtils.round(amount, invoiceAmountDecimals);
		return amount;
	}

	/**
	 * Delete and recreate route transactions for adjust all to 0, then update the invoice header amounts
	 *
	 * @param routeTransaction
	 * @throws ServerArchipelException
	 */
	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		this.pdRouteTransaction.deleteAndRecreateRouteTransactionsForAdjustAllTo0(routeTransaction);

		// The header ID list is rebuilt after the recreate so amounts reflect the new route
		// transactions.
		List<Long> invoiceHeadersIDList = Arrays.asList(routeTransaction.getInvoiceHeader().getID());
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(routeTransaction.getInvoiceHeader().getID()), false);

		updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}
	
	/**
	 * After full credit transaction method saving, method should make some re-calculations (update on invoice header amount and rtm credit adjust on route transactions)
	 * 
	 * @param invoiceHeaderDto
	 * @return
	 * @throws ServerArchipelException
	 */
	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {

		// Deletion must run before reading the remaining transactions, or the cancelled credit
		// would still be summed into the header amounts.
		this.pdRouteTransaction.deleteRouteTransactionsForFullCreditOnWebX(invoiceHeaderDto);
		
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(invoiceHeaderDto.getID()), false);
		
		return updateInvoiceHeaderAmounts(invoiceHeaderDto.getID(), routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}
	
	/**
	 * Recalculate special charges, minimum invoice value and taxes for route transactions from WebX
	 *
	 * @param routeTransactions
	 * @param changeApprovalStatus
	 * @throws ServerArchipelException
	 */
	public void updateRouteTransactionAdditionalFromWebX(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus)
			throws ServerArchipelException {

		// Reason codes are loaded once for both route transaction types and shared by every
		// recalculation step below.
		List<Integer> routeTransactionTypeIDs = Arrays.asList(702, 701);
		Map<Integer, Long> reasonCodesPerRTType = pdRouteTransTypeReasonCode.getReasonCodeIDsPerRTTypes(routeTransactionTypeIDs);

		// Order matters: special charges and minimum invoice value change the lines that the tax
		// steps then tax, and header amounts are summed last.
		updateSpecialChargesFromWebX(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);

		calculateMinimumInvoiceValue(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		
		updateTaxesFromWebX(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		
		Main.getBean(VertexCalculateTaxService.class).calculateTaxesForVertexTax(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);

		updateInvoiceHeaderAmounts(routeTransactions, changeApprovalStatus);
	}

	/**
	 * Re-calculate taxes from WebX, once per invoice
	 *
	 * @param approveRejectRouteTransactionsChanged
	 * @param reasonCodesPerRTType
	 * @param changeApprovalStatus
	 * @throws ServerArchipelException
	 */
	public void updateTaxesFromWebX(List<RouteTransaction> approveRejectRouteTransactionsChanged, Map<Integer, Long> reasonCodesPerRTType,
			boolean changeApprovalStatus) throws ServerArchipelException {

		// With the Vertex tax module the taxes are calculated by the Vertex service instead, so
		// this path does nothing.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX) || ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged)) {
			return;
		}

		// 18: tax invoice line type
		if (!pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(18)) {
			return;
		}

		List<RouteTransaction> approveRejectRouteTransactions = new ArrayList<>();
		if (changeApprovalStatus) {
			// Only transactions whose approval status changed count; sorting by invoice ID groups
			// them so each invoice is recalculated once in the loop below.
			approveRejectRouteTransactions = approveRejectRouteTransactionsChanged.stream().filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus())
					.sorted(Comparator.comparingLong(rt -> rt.getInvoiceHeader().getID())).collect(Collectors.toList());
		} else {
			// Without an approval change only the first transaction is processed, so one invoice
			// is recalculated.
			RouteTransaction processedRouteTransInWebX = approveRejectRouteTransactionsChanged.get(0);

			// the invoice header may have no stop: take it from the route transaction
			if (processedRouteTransInWebX.getInvoiceHeader().getStop() == null) {
				processedRouteTransInWebX.getInvoiceHeader().setStop(processedRouteTransInWebX.getStop());
			}

			approveRejectRouteTransactions.add(processedRouteTransInWebX);
		}
		// -1 cannot match a stored invoice ID, so the first transaction always triggers a
		// recalculation.
		long previousInvoiceID = -1;
		for (RouteTransaction routeTransaction : approveRejectRouteTransactions) {
			if (routeTransaction.getInvoiceHeader().getID() != previousInvoiceID) {
				updateTaxesFromWebX(routeTransaction, reasonCodesPerRTType);
				previousInvoiceID = routeTransaction.getInvoiceHeader().getID();
			}
		}
	}

	/**
	 * Re-calculate taxes from WebX
	 * 
	 * @param processedRouteTransInWebX
	 * @param reasonCodesPerRTType
	 * @throws ServerArchipelException
	 */
	public void updateTaxesFromWebX(RouteTransaction processedRouteTransInWebX, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {

		if (!pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(18)) {
			return;
		}

		if (processedRouteTransInWebX.getInvoiceHeader() == null) {
			return;
		}

		// The invoice is reloaded so lines reflect the stored state, not the possibly stale header
		// on the route transaction.
		InvoiceHeader currentInvoiceHeader = (InvoiceHeader) getInvoiceHeader(processedRouteTransInWebX.getInvoiceHeader().getID());

		// load all invoice lines at this moment
		List<InvoiceLine> originalInvoiceLines = currentInvoiceHeader.getInvoiceLines();

		// take all inv lines, not only charged by approve/reject method
		List<InvoiceLine> allInvLines = ABSCollectionsUtils.cloneList(originalInvoiceLines);

		InvoiceLine changedInvoiceLine = prepareLinesForVirtualInvoice(currentInvoiceHeader, processedRouteTransInWebX, allInvLines);

		if (changedInvoiceLine == null) {
			return;
		}

		// create a virtual invoice header with all data from invoice and taxes amount calculation
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		InvoiceHeader newInvoiceVirtualHeader = invoiceManualMaintenance.getVirtualInvoiceHeaderForWebX(currentInvoiceHeader, changedInvoiceLine, false, true, allInvLines);

		createOrUpdateRouteTransactionForTaxes(processedRouteTransInWebX, currentInvoiceHeader, originalInvoiceLines, newInvoiceVirtualHeader, reasonCodesPerRTType);

	}

	/**
	 * @param strApprovalStatus
	 * @param pAdjValue
	 * @param currentInvoiceHeaderId
	 * @param elemInvoiceLineId
	 * @return approval status at index 0 and adjustment value at index 1
	 * @throws ServerArchipelException
	 */
	private double[] getApprovalStatusAndAdjValueForRt(String strApprovalStatus, double pAdjValue, long currentInvoiceHeaderId, long elemInvoiceLineId)
			throws ServerArchipelException {
		int aprovalStatus;
		double[] approvalStatusAndAdjValue = new double[] { 0.0d, 0.0d };
		// several approval statuses: the adjustment is spread over more route transactions
		if (strApprovalStatus != null && strApprovalStatus.indexOf(",") > 0) {
			double[] adjQtyAmtDelqty = pdRouteTransaction.getSumOfAdjustmentsForTaxRecalc(currentInvoiceHeaderId, elemInvoiceLineId);
			// no summed adjustment left for this invoice line
			if (ABSNumberUtils.compareDoubles(adjQtyAmtDelqty[0], 0.0d) == 0 && ABSNumberUtils.compareDoubles(adjQtyAmtDelqty[1], 0.0d) == 0) {
				aprovalStatus = 2;
			} else {
				aprovalStatus = 0;
				approvalStatusAndAdjValue[1] = adjQtyAmtDelqty[1];
			}
		} else {
			// A single status is parsed as an integer; a non-numeric string throws
			// NumberFormatException. Null counts as status 0.
			aprovalStatus = strApprovalStatus != null ? Integer.valueOf(strApprovalStatus) : 0;
			approvalStatusAndAdjValue[1] = pAdjValue;
		}
		approvalStatusAndAdjValue[0] = aprovalStatus;
		return approvalStatusAndAdjValue;
	}

	/**
	 * @param approvalStatusAdjValue
	 * @param aprovalStatusNewLine
	 * @param dtoElem
	 * @return
	 */
	private boolean isTrxApprovedAndHasAdjustment(double[] approvalStatusAdjValue, int aprovalStatusNewLine, DTOInvoiceLineForInvoiceAdj dtoElem) {
		// A line qualifies when its transaction status is 0 or 1, or, for a line without a line
		// number, when the new-line status is 0 or 1; it also needs an ID and a route transaction
		// type.
		boolean trxApprovedWithAdj = (((int) approvalStatusAdjValue[0] == 1 || (int) approvalStatusAdjValue[0] == 0)
				|| (dtoElem.getLineNumber() <= 0 && (aprovalStatusNewLine == 1 || aprovalStatusNewLine == 0)))
				&& dtoElem.getID() > 0 && dtoElem.getRtTypeId() > 0;

		// Existing numbered lines also need a non-zero adjustment; lines without a number pass
		// with a zero adjustment.
		if (trxApprovedWithAdj && dtoElem.getLineNumber() > 0) {
			trxApprovedWithAdj = trxApprovedWithAdj && ABSNumberUtils.compareDoubles(approvalStatusAdjValue[1], 0.0d) != 0;
		}
		return trxApprovedWithAdj;
	}

	/**
	 * create dummy added invoice line
	 *
	 * @param dtoElem
	 * @param approvalStatusAdjValue
	 * @param currentInvoiceHeader
	 * @return
	 * @throws ServerArchipelException
	 */
	private InvoiceLineProduct addDummyInvLineToVirtualInv(DTOInvoiceLineForInvoiceAdj dtoElem, double[] approvalStatusAdjValue, InvoiceHeader currentInvoiceHeader)
			throws ServerArchipelException {
		InvoiceLineProduct newDummyInvoiceLine = new InvoiceLineProduct();
		newDummyInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
		newDummyInvoiceLine.setBilledQty(dtoElem.getBilledQty());
		newDummyInvoiceLine.setAdjustmentBilledQty(dtoElem.getAdjQty());
		newDummyInvoiceLine.setAdjustmentDeliveredQty(dtoElem.getAdjDelQty());
		// Status 2 clears the adjustment value in the shared array too, so callers see the cleared
		// value afterwards.
		if ((int) approvalStatusAdjValue[0] == 2) {
			approvalStatusAdjValue[1] = 0.0;
		}
		// An extended line adds its own amount on top of the adjustment, since the dummy line has
		// no stored amount.
		newDummyInvoiceLine.setAdjustmentAmount(approvalStatusAdjValue[1] + (dtoElem.isExtend() ? dtoElem.getAmount() : 0.0));
		newDummyInvoiceLine.setAdjustmentReason(new ReasonCode(dtoElem.getRtReasonCodeId()));
		InvoiceLineType ilt = genericLoadInfo(dtoElem.getInvoiceLineTypeId(), InvoiceLineType.class);
		newDummyInvoiceLine.setInvoiceLineType(ilt);
		newDummyInvoiceLine.setExtend(true);
		newDummyInvoiceLine.setTaxType(ilt.getTaxType());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("code", 1, dtoElem.getCode(), 9);
		ArrayList<Product> products = genericGetAll(sc, Product.class);
		// The first product with the code is used; without one the line has no product and no tax
		// group is filled.
		if (!products.isEmpty()) {
			newDummyInvoiceLine.setProduct(products.get(0));
		}
		newDummyInvoiceLine.setPrice(Double.valueOf(dtoElem.getPrice()));
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshTaxableCountry(currentInvoiceHeader.getCustomer().getID());
		if (newDummyInvoiceLine.getProduct() != null) {
			invoiceManualMaintenance.fillRelatedTaxGroup(newDummyInvoiceLine, newDummyInvoiceLine.getProduct().getID());
		}
		return newDummyInvoiceLine;
	}

	/**
	 * prepare invoice lines with adjustement for virtual invoice header
	 *
	 * @param currentInvoiceHeader
	 * @param processedRouteTransInWebX
	 * @param allInvLines
	 * @return the invoice line used for the virtual invoice calculation
	 * @throws ServerArchipelException
	 */
	private InvoiceLine prepareLinesForVirtualInvoice(InvoiceHeader currentInvoiceHeader, RouteTransaction processedRouteTransInWebX, List<InvoiceLine> allInvLines)
			throws ServerArchipelException {

		InvoiceLine chargedInvoiceLine = null;

		// remove all amount and adjustment on invoice line
		allInvLines.forEach(invoiceLine -> {
			invoiceLine.setAmount(0.0);
			invoiceLine.setAdjustmentAmount(0d);
		});
		// load current adjustments with approve/reject detail, without tax lines
		List<DTOInvoiceLineForInvoiceAdj> invoiceLinesAndAdjWebXList = pdInvoiceHeader
				.getInvoiceLinesForInvoiceAdjustmentsFromWebX(processedRouteTransInWebX.getInvoiceHeader().getID(), false, false).stream()
				.filter(dto -> dto.getInvoiceLineTypeId() != 18L).collect(Collectors.toList());
		long currentInvoiceHeaderId = processedRouteTransInWebX.getInvoiceHeader() != null ? processedRouteTransInWebX.getInvoiceHeader().getID() : -1;
		for (DTOInvoiceLineForInvoiceAdj dtoElem : invoiceLinesAndAdjWebXList) {
			double[] approvalStatusAdjValue = getApprovalStatusAndAdjValueForRt(dtoElem.getApprovalStatus(), dtoElem.getAdjValue(), currentInvoiceHeaderId,
					dtoElem.getID());

			int aprovalStatusNewLine = dtoElem.getApprovalStatusNewLine() != null ? Integer.valueOf(dtoElem.getApprovalStatusNewLine()) : 0;
			if (isTrxApprovedAndHasAdjustment(approvalStatusAdjValue, aprovalStatusNewLine, dtoElem)) {
				InvoiceLine foundInvLine = allInvLines.stream().filter(il -> il.getID() == dtoElem.getID()).findFirst().orElse(null);

				if (foundInvLine != null) {
					foundInvLine.setAdjustmentBilledQty(dtoElem.getAdjQty());
					foundInvLine.setAdjustmentAmount(approvalStatusAdjValue[1]);
					foundInvLine.setAdjustmentReason(new ReasonCode(dtoElem.getRtReasonCodeId()));
					// A non-extended line of type 9 with a non-zero adjustment from route
					// transaction type 703 is switched to extended for the virtual calculation.
					if (foundInvLine.getInvoiceLineType() != null && foundInvLine.getInvoiceLineType().getID() == 9L && !foundInvLine.isExtend()
							&& dtoElem.getRtTypeId() == 703L
							&& ABSNumberUtils.compareDoubles(approvalStatusAdjValue[1], 0.0d) != 0) {
						foundInvLine.setExtend(true);
					}
					// Only the line tied to the processed route transaction becomes the charged
					// line; if several match, the last one wins.
					if (dtoElem.getRouteTransactionId() == processedRouteTransInWebX.getID()) {
						chargedInvoiceLine = foundInvLine;
						chargedInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
					}
				} else if (dtoElem.getLineNumber() <= 0 && (aprovalStatusNewLine == 1 || aprovalStatusNewLine == 0)) {
					// it's a dummy line, no linenumber
					InvoiceLineProduct newDummyInvoiceLine = addDummyInvLineToVirtualInv(dtoElem, approvalStatusAdjValue, currentInvoiceHeader);
					allInvLines.add(newDummyInvoiceLine);
					if (dtoElem.getRouteTransactionId() == processedRouteTransInWebX.getID()) {
						chargedInvoiceLine = newDummyInvoiceLine;
						chargedInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
					}
				}
			}
		}

		// no line charged by the processed route transaction: use the first regular line for the virtual invoice calculation
		if (chargedInvoiceLine == null) {
			// Fallback skips tax (18), special charge (16) and type 17 lines, and lines without a
			// positive line number, taking the lowest line number. It may still be null, which
			// makes the caller skip tax recalculation.
			InvoiceLine foundInvLine = allInvLines.stream()
					.filter(il -> il.getLineNumber() > 0 && il.getInvoiceLineType() != null && il.getInvoiceLineType().getID() != 18L
							&& il.getInvoiceLineType().getID() != 16L && il.getInvoiceLineType().getID() != 17L)
					.sorted(Comparator.comparingInt(InvoiceLine::getLineNumber)).findFirst().orElse(null);

			chargedInvoiceLine = foundInvLine;
			if (chargedInvoiceLine != null) {
				chargedInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
			}

		}
		return chargedInvoiceLine;
	}

	/**
	 * @param processedRouteTransInWebX
	 * @param currentInvoiceHeader
	 * @param originalInvoiceLines
	 * @param newInvoiceVirtualHeader
	 * @param reasonCodesPerRTType
	 * @throws ServerArchipelException
	 */
	private void createOrUpdateRouteTransactionForTaxes(RouteTransaction processedRouteTransInWebX, InvoiceHeader currentInvoiceHeader,
			List<InvoiceLine> originalInvoiceLines, InvoiceHeader newInvoiceVirtualHeader, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		List<RouteTransaction> routeTrxList = pdRouteTransaction
				.getRouteTransactionForTaxRecalc(processedRouteTransInWebX.getInvoiceHeader() != null ? processedRouteTransInWebX.getInvoiceHeader().getID() : -1);

		List<InvoiceLine> newVirtualInvoiceTaxLines = newInvoiceVirtualHeader.getInvoiceLines().stream().filter(il -> il.getInvoiceLineType().getID() == 18L)
				.collect(Collectors.toList());

		List<InvoiceLine> originalInvoiceTaxLines = originalInvoiceLines.stream().filter(il -> il.getInvoiceLineType().getID() == 18L)
				.collect(Collectors.toList());

		// Only tax lines present both on the original invoice and in the virtual result are
		// handled; new virtual tax lines get no route transaction here.
		for (InvoiceLine origInvLineTax : originalInvoiceTaxLines) {
			InvoiceLine newVirtualInvoiceOneLine = newVirtualInvoiceTaxLines.stream().filter(il -> il.getID() == origInvLineTax.getID()).findFirst().orElse(null);
			if (newVirtualInvoiceOneLine != null) {
				RouteTransaction routeTrx = routeTrxList.stream()
						.filter(rt -> rt.getInvoiceLine() != null && rt.getInvoiceLine().getID() == newVirtualInvoiceOneLine.getID()).findFirst().orElse(null);
				double newVirtualAdjValue = newVirtualInvoiceOneLine.getAdjustmentAmount();
				// A non-zero virtual tax adjustment creates or updates the route transaction; a
				// zero one resets an existing non-zero transaction to 0.
				if (ABSNumberUtils.compareDoubles(newVirtualAdjValue, 0.0) != 0) {
					if (routeTrx == null) {
						createRouteTransaction(currentInvoiceHeader, newVirtualInvoiceOneLine, newVirtualAdjValue, reasonCodesPerRTType);
					} else if (ABSNumberUtils.compareDoubles(newVirtualAdjValue, routeTrx.getDoubleValue1()) != 0) {
						updateRouteTransaction(routeTrx.getID(), newVirtualAdjValue, reasonCodesPerRTType);
					}
				} else if (routeTrx != null && ABSNumberUtils.compareDoubles(routeTrx.getDoubleValue1(), 0.0) != 0) {
					updateRouteTransaction(routeTrx.getID(), 0d, reasonCodesPerRTType);
				}
			}
		}
	}

}
