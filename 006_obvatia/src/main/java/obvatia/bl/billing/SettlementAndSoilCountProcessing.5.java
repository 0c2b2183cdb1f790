package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

	private PDInvoiceLine pdInvoiceLine;
	private PDARTransaction pdARTransaction;
	private PDARTransactionType pdARTransactionType;
	private PDTaxGroup pdTaxGroup;
	private PDWearerInventory pdWearerInventory;
	private PDCreditCardTransaction pdCreditCardTransaction;
	private PDCashApplication pdCashApplication;
	private PDRouteTransaction pdRouteTransaction;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This method is part of the 'RECHARGELOSSAFTERCREDITNG' system setting and will return
	 * the quantity returned (not dropped at user) from the user (quantity to be replenished)
	 */
	public double processReChargeLossAfterCreditingNonGarment(InvoiceLineProduct invoiceline, boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) throws ServerArchipelException {

		// The default is the net quantity after adjustment. For example, 10 billed with an
		// adjustment of -3 gives 7.
		double quantityReturned = invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty();

		// if there is an adjustment for this invoice line and invoice line is also charged for loss
		// then set it based on the settings 'RECHARGELOSSAFTERCREDITNG' value
		if (hasToUpdateProductListPerCustomerForProcessLossInvoiceLine
			&& (invoiceline.getAdjustmentBilledQty() < 0 || invoiceline.isFullCreditAmount() ) ) {

			// The setting only matters when the line was credited, either through a negative
			// adjustment or a full credit.
			switch (getIntSettingValue ("RECHARGELOSSAFTERCREDITNG")) {
				case 0:
					// Mode 0 ignores the adjustment, and a full credit means nothing is
					// replenished.
					quantityReturned = invoiceline.isFullCreditAmount() ? 0 : invoiceline.getBilledQty();
					break;
				case 1:
					// Mode 1 uses the net quantity, and a full credit still gives 0.
					quantityReturned = invoiceline.isFullCreditAmount() ? 0 : (invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty());
					break;
				case 2:
					// Mode 2 always uses the billed quantity, whether the credit is full or
					// partial.
					quantityReturned = invoiceline.getBilledQty();
					break;
				default:
					// An unknown setting value is only logged, so the net quantity from above is
					// returned.
					ExceptionHandlerServer.handleWithLogOnly(new Exception(),"SystemSetting.RECHARGELOSSAFTERCREDITNG");
					break;
			}

		}

		return quantityReturned;
	}

	/**
	 * Starting from invocie and artransaction objects we will create a
	 * CreditCardTransactionObject with status = 0 and lastExportTimestamp = null
	 * and will save it into the database
	 * @param invoice
	 * @param ar
	 * @throws ServerArchipelException
	 */
	private void createCreditCardTransaction (InvoiceHeader invoice, ARTransaction ar) throws ServerArchipelException{
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setCreationDate(Date.valueOf(LocalDate.now()));
		cct.setBusinessUnit(getCurrentBusinessUnit());
		cct.setOrigin(5);
		cct.setInvoiceHeader(invoice);
		cct.setArtransaction(ar);
		cct.setProfileNumber(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getProfileNumber());
		cct.setMerchantID(this.getCurrentBusinessUnit().getMerchantId());
		cct.setStatus(0);
		cct.setLastExportTimestamp(null);
		pdCreditCardTransaction.create(cct);
	}


	/**
	 * create an artransaction when payment is not near to close
	 * @param invoice
	 * @return the created artransaction
	 */
	private ARTransaction createARTransactionForPaymentWhenPaymentIsNotClosed(InvoiceHeader invoice) throws ServerArchipelException {
		ARTransaction ar = new ARTransaction();
		ar.setBusinessUnit(getCurrentBusinessUnit());
		ar.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getDebtor().getID()));
		ar.setDelToCustomerLink(null);
		ar.setArtransactionDate(invoice.getInvoiceDate());
		ar.setDebitCredit("C");		/* Credit side */
		ARTransactionType arTransactionType = new ARTransactionType(pdARTransactionType.getARTransactionTypeID("C", 5));

		ar.setARTransactionType(arTransactionType);
		ar.setCurrency(invoice.getCustomer().getDebtor().getCurrency());
		if (invoice.getPaymentDiscount() == 0) {
			ar.setAmount(invoice.getPayThisAmount());
		} else {
			// The discount is a percentage and is rounded to the currency's invoice decimals. For
			// example, 200 to pay with a 2 discount gives 200 - 4.00 = 196.00.
			ar.setAmount(invoice.getPayThisAmount() - ABSNumberUtils.round (invoice.getPayThisAmount() * (invoice.getPaymentDiscount()/100), ar.getCurrency().getInvoiceAmountDecimals()));
		}
		ar.setRoute(null);
		ar.setPaymenttype(invoice.getCustomer().getDebtor().getPaymentMethod());
		ar.setRemitIdentification(String.valueOf(invoice.getInvoiceNumber()));
		ar.setInvoiceNumber(0);
		ar.setRemark(null);
		ar.setRemitBatch(null);
		ar.setInvoiceHeader(null);
		ar.setOrigin(3);
		ar.setIsOpen_YN(true);
		// The ID comes back from the insert, so the returned object can be referenced by later
		// records.
		ar.setID(pdARTransaction.create(ar));
		return ar;
	}



	/**
	 *
	 * Process invoice line (with loss charge and return or adjusment) to reset the loss charge flags
	 * on the inventory of the customer
	 *
	 * @param invoice
	 * @param invoiceLine
	 * @param lossChargeInvoiceLineWearerInventoryAllList
	 * @throws ServerArchipelException
	 */
	private void processLossInvoiceLineResetFlags (InvoiceHeader invoice, InvoiceLineProduct invoiceLine, List<WearerInventory> lossChargeInvoiceLineWearerInventoryAllList)
			throws ServerArchipelException {

		List<WearerInventory> invoiceLineWearerInventories = pdWearerInventory.getLossChargeInvoiceLineWearerInventories(invoiceLine);

		if (ABSCollectionsUtils.isEmpty(invoiceLineWearerInventories)) {
			return;
		}

		// Setting 1 treats a negative adjustment, or a full credit on a line that is not a
		// zero-price loss adjust or damage line, as a return. Setting 0 only acts when an
		// adjustment brings the net billed quantity to exactly 0.
		int ssRECHARGELOSSAFTERCREDIT = getIntSettingValue ("RECHARGELOSSAFTERCREDIT");

		// an adjustment should behave as a return
		if ( (ssRECHARGELOSSAFTERCREDIT == 1 && (invoiceLine.getAdjustmentBilledQty() < 0 || (invoiceLine.isFullCreditAmount()
				&& !isLossAdjustOrDamageChargeInvoiceLineWithPrice0(invoiceLine))))
			|| (ssRECHARGELOSSAFTERCREDIT == 0 && invoiceLine.getBilledQty() + invoiceLine.getAdjustmentBilledQty() == 0
					&& invoiceLine.getAdjustmentBilledQty() != 0 ) ) {

			// Every inventory on a qualifying line is collected for the caller, even when nothing
			// remains to reset below.
			ABSCollectionsUtils.addNoDuplicates(invoiceLineWearerInventories, lossChargeInvoiceLineWearerInventoryAllList);

			double qtyToReset = getQtyToResetChargedForLoss(invoiceLine, invoiceLineWearerInventories);

			if (qtyToReset < 0)
				return;

			// The unique-item reset runs first, and its count is passed on so the general reset
			// can account for items already handled.
			boolean chargeLossBasedOnStay = getIntSettingValue ("CHARGELOSSUSINGSTAY") == 1;
			int qtyUniqueItemReseted = resetChargedForLossInvoiceLineUniqueItem(invoice, chargeLossBasedOnStay, invoiceLineWearerInventories, qtyToReset, (int)invoiceLine.getInvoiceLineSubType());
			resetChargeForLoss(invoice, chargeLossBasedOnStay, (int)invoiceLine.getInvoiceLineSubType(), invoiceLineWearerInventories, qtyToReset, qtyUniqueItemReseted);
		}
	}

	/**
	 * Check if invoice line is connected with loss product line (Adjust or Damage charge) and with 0 value
	 * @param invoiceLine
	 * @return true if the invoice line has price 0 and is a loss adjust or damage charge line
	 * @throws ServerArchipelException
	 */
	private boolean isLossAdjustOrDamageChargeInvoiceLineWithPrice0 (InvoiceLineProduct invoiceLine) throws ServerArchipelException {

		// The price is compared through compareDoubles rather than ==, so rounding noise still
		// counts as 0.
		return ABSNumberUtils.compareDoubles(invoiceLine.getPrice(), 0) == 0 && pdRouteTransaction.isLossAdjustOrDamageChargeInvoiceLine(invoiceLine.getID());
	}


	/**
	 * Get quantity to be reseted for garments charged for loss, after the returned items
	 * have been reset; -999 when the returned items already cover the quantity
	 * @param invoiceLine
	 * @param invoiceLineWearerInventories
	 * @return quantity to reset
	 * @throws ServerArchipelException
	 */
	private double getQtyToResetChargedForLoss (InvoiceLineProduct invoiceLine, List<WearerInventory> invoiceLineWearerInventories)
			throws ServerArchipelException{

		// A negative adjustment is turned into a positive quantity, so an adjustment of -3 gives
		// 3.
		double qtyToReset = invoiceLine.getAdjustmentBilledQty() < 0 ? -invoiceLine.getAdjustmentBilledQty() : 0d;
		// A full credit overrides the adjustment and resets the whole billed quantity.
		qtyToReset = invoiceLine.isFullCreditAmount() ? invoiceLine.getBilledQty() : qtyToReset;

		// This runs before the check below, so returned items are reset even when there is nothing
		// left to reset.
		int qtyResetChargedForLossForReturnedItems = resetChargedForLossForReturnedItems(invoiceLineWearerInventories);

		if (qtyToReset > 0) {

			// Returned items that were reset count against the quantity to reset. For example, 5
			// to reset with 2 already reset by returns leaves 3. When the returns cover it fully,
			// -999 is returned, and the caller stops on any negative value.
			qtyToReset = qtyToReset > qtyResetChargedForLossForReturnedItems ? qtyToReset - qtyResetChargedForLossForReturnedItems : -999;
		}

		return qtyToReset;
	}

	/**
	 * Applies the open payments of the invoice's customer to specified invoice.
	 * (Open payment is positive value received in advance from customer and not yet applied to any invoice)
	 *
	 * @param proxyPL
	 * @param invoice
	 * @param arTransID
	 * @param resSettlement
	 * @throws ServerArchipelException
	 */
	public void processApplyOpenPaymentToInvoice (ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice,
			long arTransID, ABSResourceBundle resSettlement) throws ServerArchipelException {

		// Nothing is applied when the invoice used no open payment or the setting turns the
		// feature off.
		if (invoice.getOpenPaymentValueUsed() <= 0
				|| getIntSettingValue ("RAAUTOUSECODOPENPAYMENT") == 0)
			return;

		proxyPL.setMessage (resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceStarted"));

		List<ARTransaction> customerOpenPaymentsList
			= pdARTransaction.getOpenPaymentsARTransactionListForCustomerID (invoice.getCustomer().getID());

		double totalAmountToBeApplied =  invoice.getOpenPaymentValueUsed();

		for (ARTransaction openPaymentARTransaction : customerOpenPaymentsList) {

			// Each open payment contributes at most what is still needed.
			double toApply =
					openPaymentARTransaction.getAmountOpenDifference() <= totalAmountToBeApplied
					? openPaymentARTransaction.getAmountOpenDifference()
					: totalAmountToBeApplied;

			openPaymentARTransaction.setTotalAppliedAmount(toApply);

			createCashApplicationForOpenPayment (proxyPL, openPaymentARTransaction, arTransID, resSettlement);

			// The full open difference is subtracted here, not toApply. For example, with 150
			// needed and open payments of 100 and 80, the second payment applies 50, the total
			// drops to -30 and the loop stops.
			totalAmountToBeApplied = totalAmountToBeApplied - openPaymentARTransaction.getAmountOpenDifference();

			// if we reached value to be applied to the invoice
			if (totalAmountToBeApplied <= 0)
				break;
		}

		proxyPL.setMessage (resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceFinished"));
	}

	/**
	 * @param proxyPL
	 * @param openPayment
	 * @param arTransID
	 * @param resSettlement
	 * @throws ServerArchipelException
	 */
	private void createCashApplicationForOpenPayment (ProxyCallbackProgressListenerWithLogger proxyPL, ARTransaction openPayment, long arTransID,
			ABSResourceBundle resSettlement) throws ServerArchipelException {

		CashApplication cashApplication = new CashApplication();

		cashApplication.setCreditARTransaction(openPayment);

		// here comes artransaction basically debit 'where' the credit gets applied to
		cashApplication.setDebitARTransaction(new ARTransaction(arTransID));

		cashApplication.setApplyDate(Date.valueOf(LocalDate.now()));
		cashApplication.setAmount(openPayment.getTotalAppliedAmount());
		cashApplication.setUnapplyDate(null);
		cashApplication.setUnapplyTimestamp(null);
		// -1 together with null unapply fields marks a cash application that has not been
		// unapplied.
		cashApplication.setUnapplySystemUserID(-1);
		cashApplication.setUnapplied_YN(false);
		cashApplication.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cashApplication.setApplySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		cashApplication.setOrigin((byte) 2);

		pdCashApplication.create(cashApplication);

		proxyPL.setMessage(MessageFormat.format(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceCashApplicationCreated"),
				cashApplication.getID()));
	}



	/**
	 * Update the turnover group attached to all the invoice lines of the given invoice.
	 *
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void updateTurnoverGroupForInvoiceLineWithLoadedTurnoverGroups(ProxyCallbackProgressListenerWithLogger proxyPL,
			TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceHeader invoiceHeader) throws ServerArchipelException {

	    final SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
		final boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		final boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		final boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);

		// This map is passed to every line and used as the fallback lookup by line type.
		final Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = Main.getBean(InvoiceUtilityBean.class).retrieveTurnoverGroupPerInvoiceLineType();
	    final List<InvoiceHeader> invoiceHeaders = new ArrayList<>();
	    invoiceHeaders.add(invoiceHeader);

	    // The turnover groups are checked for this single invoice before the per-line lookup
	    // tables are loaded.
	    settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, invoiceHeaders,
	    		ServerSessionMgr.getCurrentSession());

	    final TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
	    final HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
	    final TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
	    final List<TaxGroup> taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID());

	    final TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing
                = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

        try {
			// The raw double cast only changes the static element type of the list. Any failure in
			// the loop goes to the server exception handler rather than to the caller.
			for (InvoiceLine il : (ArrayList<InvoiceLine>) (ArrayList) invoiceHeader.getInvoiceLines()) {
				updateTurnoverGroupForInvoiceLine(proxyPL, turnoverGroupsPerSubtypesRepair,
						turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS, il,
						turnoverGroupForInvoiceLineProcessing, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		}
	}



	private void updateTurnoverGroupForInvoiceLines(ProxyCallbackProgressListenerWithLogger proxyPL, TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
			HashMap turnoverGroupsPerSubtypesEmblem, TurnoverGroup[] turnoverGroups,
			List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS,
			TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
			List<InvoiceLine> invoiceLines, Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes, boolean isTaxDefinitionUS, boolean hasVariableServices)
            throws ServerArchipelException {

		// The caches are shared across all lines, so each product, weighing category and turnover
		// group key is resolved once per call.
		final Map<Long, Product> cachedProducts = new HashMap<>();
		final Map<Long, WeighingCategory> cachedWeighingCategories = new HashMap<>();
		final Map<TurnoverGroupKey, TurnoverGroupValue> cachedTurnoverGroups = new HashMap<>();

        final InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
        // This is the fallback for lines whose own lookup by line type is null or empty.
        final Map<Integer, TurnoverGroup> turnoverGroupPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();

		final List<TurnoverGroupForInvoiceLineProcessingDTO> turnoverGroupForInvoiceLineProcessingList = new ArrayList<>();
		for (InvoiceLine invoiceLine : invoiceLines) {
			try {

				final TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups,
                        taxGroups, taxAuthoritiesUS, invoiceLine, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
				if(data.getTurnoverGroupsPerLineTypes() == null || data.getTurnoverGroupsPerLineTypes().isEmpty()) {
					data.setTurnoverGroupsPerLineTypes(turnoverGroupPerLineTypes);
				}

				turnoverGroupForInvoiceLineProcessing.processInvoiceLineForTurnoverGroup(
						data,
						cachedProducts,
						cachedWeighingCategories,
						cachedTurnoverGroups, new StringBuilder(""), new StringBuilder(""));
				turnoverGroupForInvoiceLineProcessingList.add(data);
			} catch (Exception ex) {
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + ex.getMessage());
				}
				// The message goes to the progress listener and the exception is rethrown, so one
				// failing line stops the whole batch.
				throw ex;
			}
		}

		final Map<Long, List<Long>> invoiceLinesForTurnoverGroup = new HashMap<>();
		OUTER:
		for(TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine : turnoverGroupForInvoiceLineProcessingList) {
			final Product product = extractProductFromInvoiceLine(turnoverGroupForInvoiceLineProcessing, cachedProducts, turnoverGroupForInvoiceLine);
			if(product == null) {
				// A line with no product keeps its existing turnover group, and lines with no
				// group at all are skipped.
				if(turnoverGroupForInvoiceLine.getInvoiceline() == null || turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup() == null) {
					continue OUTER;
				}
				pdInvoiceLine.updateTurnoverGroupForOneInvoiceLine(turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup().getID(), turnoverGroupForInvoiceLine.getInvoiceline().getID());
			} else {
				final TurnoverGroupKey turnoverGroupKey = new TurnoverGroupKey(
						product.getID(),
						turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID(),
						turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineSubType());
				final TurnoverGroupValue turnoverGroupValue = cachedTurnoverGroups.get(turnoverGroupKey);
				// A key that was never filled during processing leaves the line unchanged.
				if(turnoverGroupValue == null) {
					continue OUTER;
				}
				// The in-memory line takes the group even when the group is marked skip.
				turnoverGroupForInvoiceLine.getInvoiceline().setTurnoverGroup(turnoverGroupValue.getTurnoverGroup());

				if(!turnoverGroupValue.isSkip()) {

					// A line that requires a turnover group but resolved none stops the
					// processing. The message names the line type.
					if (turnoverGroupForInvoiceLine.isTurnoverGroupObligated() && turnoverGroupValue.getTurnoverGroup() == null) {
						final String message = turnoverGroupValue.getMessage() + " " + turnoverGroupValue.getLineType() + ".";
						if (proxyPL != null) {
							proxyPL.setMessage("\t\t" + message);
						}
						throw new ServerArchipelException(message, message);
					}

					if(turnoverGroupForInvoiceLine.isUpdateInvoiceLine()) {
						// Line IDs are grouped by turnover group ID, so each group can be written
						// in one update.
						invoiceLinesForTurnoverGroup.compute(turnoverGroupValue.getTurnoverGroup().getID(), (turnoverGroupID, invoiceLineIDs) ->
								addInvoiceLineToList(invoiceLineIDs, turnoverGroupForInvoiceLine.getInvoiceline().getID()));
					}
				}
			}
			// writes the collected turnover groups after each processed line
			invoiceLinesForTurnoverGroup.entrySet().stream().forEach(this::updateTurnoverGroupForInvoiceLines);
		}
	}

	private Product extractProductFromInvoiceLine(TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing, Map<Long, Product> cachedProducts,
			TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine) throws ServerArchipelException {
		final long invoiceLineTypeID = turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID();
		// only these invoice line types have a product to load
		if(invoiceLineTypeID != 1L &&
				invoiceLineTypeID != 2L &&
				invoiceLineTypeID != 5L &&
				invoiceLineTypeID != 7L &&
				invoiceLineTypeID != 8L &&
				invoiceLineTypeID != 9L &&
				invoiceLineTypeID != 26L &&
				invoiceLineTypeID != 30L) {

			return null;
		}

		return turnoverGroupForInvoiceLineProcessing.loadProductFromInvoiceLine(turnoverGroupForInvoiceLine, cachedProducts);
	}

}
