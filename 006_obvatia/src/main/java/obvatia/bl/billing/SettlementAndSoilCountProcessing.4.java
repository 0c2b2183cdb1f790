package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RagReason;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDEDI_O_Invoice;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.RagInBatchParameter;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

    // Services
    protected BillingService billingService;

    // Persistence Objects
    private PDInvoiceHeader pdInvoiceHeader;
    
    private PDInvoiceLine pdInvoiceLine;
    
    private PDARTransaction pdARTransaction;
    
    private PDCustomer pdCustomer;

    private PDSoilTicket pdSoilTicket;

    private PDRemitBatch pdRemitBatch;

    private PDPackingNote pdPackingNote;

    private PDStop pdStop;

    private PDUniqueItemFlag pdUniqueItemFlag;

    private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

    private PDNonUniqueItem pdNonUniqueItem;

    private PDWearerInventory pdWearerInventory;
    
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    
    private PDCashApplication pdCashApplication;
    
    private PDContractPurchaseOrder pdContractPurchaseOrder;
    
    private PDCustomerExtraInfo pdCustomerExtraInfo;

    private PDContact pdContact;

    private UniqueItemProcessor uniqueItemProcessor;

    /**
     * Returns the undeliverable stops found for the route control, whether or not any were
     * updated; an empty result means nothing was changed.
     */
    private List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute))
            runThroughProxy(this).updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));

        return undeliverableWithWrongNewRoute;
    }

    /**
     * Commits in its own transaction, separate from the caller's work.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        billingService.updateNewRouteForUndeliverableStop(rtIds);
    }

    private void updateInvoicedAmountOnPurchaseOrder(InvoiceLine line, Map<Long, Double> contractPOLinkedToInvoice) throws ServerArchipelException {
		// Invoiced amounts on purchase orders are kept only with the contract PO module and when
		// SIMPLEINVOICEPO is 0.
		if(hasModule(ABSModules.CONTRACTPO) && getIntSettingValue("SIMPLEINVOICEPO")==0) {
			
			if(line.isExtend() && line.getInvoiceLineType().isIncludePOCheck() && line.getContractPO() != null) {
				// The first time a PO is met, its invoiced amount before this invoice is recorded
				// in the caller's map; later lines on the same PO leave that first value in place.
				if(!contractPOLinkedToInvoice.containsKey(line.getContractPO().getID())) {
					pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
					contractPOLinkedToInvoice.put(line.getContractPO().getID(), line.getContractPO().getInvoicedAmount());
				}
				// An adjusted line adds its adjustment amount; otherwise the plain line amount is
				// added.
				double amount = line.getAdjustmentReason()!=null?line.getAdjustmentAmount():line.getAmount();
				pdContractPurchaseOrder.updateInvoicedAmount(line.getContractPO().getID(), amount);	
			}
		} 
	}
	
    private void ragInBatchForMBYO(ProxyCallbackProgressListenerWithLogger proxyPL,
								   InvoiceHeader invoice,
    							   ABSResourceBundle resSettlement,
    							   ReasonCode reasonCodeProcessLostItems,
    							   RagReason ragReasonProcessLostItems) throws Exception {
    			// Merchandise buyout ragging runs only for customers who use the buyout charge; it
    			// needs a rag reason and fails with message 30 when there is none.
    			if(hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(invoice.getCustomer().getID())) {
					if (ragReasonProcessLostItems == null)
						throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
					uniqueItemProcessor.ragInBatchForMBYO(proxyPL, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
					pdNonUniqueItem.ragInBatchForMBYO(reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
    			}
    }	
	      
    private void processLossInvoiceLine(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForRagInBatchOrMakeCOG, 
								    	   List<Long> wiLinesForMakeCOGGracePeriod, int weeksWarnLossCharge,
								    	   int processLossInSettlement, int weeksLossGracePeriod,
								    	   Status statusCancelledInvoice, Flag lossFlag,
								    	   ReasonCode reasonCodeProcessLostItems,
								    	   RagReason ragReasonProcessLostItems, InvoiceLineProduct invoiceline, List<WearerInventory> lossChargeInvoiceLineWearerInventoryAllList) throws Exception {
		
		// Only non-cancelled, extended product lines of type 9 are loss charges, excluding subtype
		// 16.
		if(invoiceline.getProduct() != null 
				&& invoice.getStatus().getID() != statusCancelledInvoice.getID()
				&& invoiceline.getInvoiceLineType().getID() == 9L
				&& invoiceline.getInvoiceLineSubType() != 16L
				&& invoiceline.isExtend()) {	
			
			processLossInvoiceLineResetFlags (invoice,invoiceline,lossChargeInvoiceLineWearerInventoryAllList);
			String referenceNumber = null;
			if (invoiceline.getWearerEmployment() != null)
				referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
			
			boolean hasToUpdatePLPCForProcessLossInvoiceLine = billingService.hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(invoiceline, invoice.getInvoiceType() == 2, invoice.getCreditedInvoiceHeader());
			
			// The quantity returned is worked out after the PLPC decision because it takes that
			// decision as input, and it is then passed to the line processing below.
			double quantityReturned = processReChargeLossAfterCreditingNonGarment(invoiceline, hasToUpdatePLPCForProcessLossInvoiceLine);
		
			List<Long> wiIds = pdInvoiceLine.processLossInvoiceLine(
					invoice.getCustomer().getID(),
					invoiceline.getProduct().getID(),
					invoiceline.getSizeDefinition().getID(),
					invoiceline.getFinishingMethod().getID(),
					invoiceline.getWearerEmployment() != null ? invoiceline.getWearerEmployment().getID() : 0,
					invoice.getInvoiceDate(),
					quantityReturned,
					invoiceline.getInvoiceLineSubType(),
					invoiceline.getRelatedProduct(),
					referenceNumber,
					processLossInSettlement,
					weeksLossGracePeriod != 0 || (processLossInSettlement == 0),
					invoiceline.getID(), hasToUpdatePLPCForProcessLossInvoiceLine);
			
			if ((wiIds != null) && !wiIds.isEmpty()) {
			
				// Subtypes 36 and 39 act on the returned wearer inventory lines right away; every
				// other subtype only collects them into the grace-period or rag/COG lists, which
				// are handled after all lines are seen.
				if((invoiceline.getInvoiceLineSubType() == 36L)
						|| (invoiceline.getInvoiceLineSubType() == 39L)) {
					// A reason code is needed only when settlement acts on lost items (mode 1 or
					// 2); mode 0 goes on without one.
					if ((processLossInSettlement > 0) && (reasonCodeProcessLostItems == null))
						throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
					
					// Flag start date for the loss: the invoice date for an extended line,
					// otherwise backdated by the warning weeks, e.g. 2 weeks gives the invoice
					// date minus 14 days.
					Date flagStartDate = invoiceline.isExtend() ? invoice.getInvoiceDate() : ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), (-1) * weeksWarnLossCharge * 7);
					if (processLossInSettlement == 1) { // RAG in batch
						if (ragReasonProcessLostItems == null)
							throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
						uniqueItemProcessor.ragInBatch(wiIds, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, flagStartDate, true, invoiceline.getID());
						RagInBatchParameter ragInBatchParameter = new RagInBatchParameter()
								.setAdjustmentReason(reasonCodeProcessLostItems)
								.setRagReason(ragReasonProcessLostItems)
								.setOnlyReplacedItems(true)
								.setFlagStartDate(flagStartDate)
								.setFromSettlement(true)
								.setFlag(LossChargesService.getAutomaticFlag((int) invoiceline
										.getInvoiceLineSubType()))
								.setLossChargeInvoiceLineId(invoiceline.isExtend()
										? invoiceline.getID() : -1L);
						pdNonUniqueItem.ragInBatch(wiIds, ragInBatchParameter);
					} else if (processLossInSettlement == 2) { // Mark as COG
						uniqueItemProcessor.makeCOGFromCompleteSettlement(wiIds, reasonCodeProcessLostItems, true, flagStartDate);
					}
					if (lossFlag != null)
						pdUniqueItemFlag.createUniqueItemFlagWhenForReplacedItems(invoiceline.getID(), lossFlag.getID(), invoice.getInvoiceDate());
	                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());	
    				// Quantity to be returned changes only for a wearer-linked, extended line with
    				// a positive billed quantity; subtype 36 is passed as a boolean to
    				// updateQtytoBeReturned.
    				if(invoiceline.getWearerEmployment()!=null && invoiceline.isExtend() &&  invoiceline.getBilledQty()>0){
						for (Long wiId :wiIds)
							pdWearerInventory.updateQtytoBeReturned(wiId, invoiceline.getInvoiceLineSubType()==36L,invoiceline.getBilledQty());
					}	
				}else{ 
	                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
					if (weeksLossGracePeriod != 0)
						wiLinesForMakeCOGGracePeriod.addAll(wiIds);
					else
						wiLinesForRagInBatchOrMakeCOG.addAll(wiIds);
				}
                pdWearerInventory.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
			}
		}
	}
	
    private RemitBatch processCashDelays(InvoiceHeader invoice, RemitBatch remitbatch, ARTransaction arTrans, boolean hasModuleUnfCustom, long arTransIDForInvoiceD1, long arTypeD1ID) throws ServerArchipelException {
		// Acts only when the cash collected is more than the amount to pay and the custom uniform
		// module is absent.
		if (invoice.getCashCollected() > getInvoiceTotalAmountToPay(invoice) && (!hasModuleUnfCustom)) {
			List<ARTransaction> cashDelays = new ArrayList<ARTransaction>();
			// The overpayment is rounded to the currency's invoice decimals, e.g. 105.004 - 100
			// with 2 decimals gives 5.00. When open D1 delays can take it, each one is closed by
			// applying this credit to its remaining balance.
			if(pdARTransaction.canCloseCashDelaysTransactions(invoice.getCustomer().getID(), arTypeD1ID, ABSNumberUtils.round(invoice.getCashCollected() - getInvoiceTotalAmountToPay(invoice), invoice.getCurrency().getInvoiceAmountDecimals()), arTransIDForInvoiceD1, cashDelays)){
				
				if(!cashDelays.isEmpty()){
					for (ARTransaction arDelay:cashDelays){
						CashApplication ca=new CashApplication();
						ca.setCreditARTransaction(arTrans);
						ca.setDebitARTransaction(new ARTransaction(arDelay.getID()));
						ca.setAmount(arDelay.getAmount()-arDelay.getTotalAppliedAmount());
						ca.setApplyDate(Date.valueOf(LocalDate.now()));
						ca.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
						ca.setApplySystemUserID(getCurrentSystemUser().getID());
						ca.setUnapplied_YN(false);
						ca.setUnapplyDate(null);
						ca.setUnapplySystemUserID(-1);
						ca.setUnapplyTimestamp(null);
						// Origin 2 marks cash applications created here.
						ca.setOrigin((byte) 2);
						pdCashApplication.create(ca);
					}
				}
				
			
			}else{
				// Otherwise the credit stays open in a remit batch. The batch is created or found
				// once and then reused for later invoices through the return value, and its total
				// grows by each credit amount.
				if (remitbatch == null) {
					remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
					pdRemitBatch.loadInfo(remitbatch);
				}
				pdARTransaction.loadInfo(arTrans);
				arTrans.setRemitBatch(remitbatch);
				remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
				arTrans.setIsOpen_YN(true);
				pdARTransaction.storeInfo(arTrans);
			}
		}
		return remitbatch;
	}
    	
    private void processWiLinesForMakeCOGGracePeriod(InvoiceHeader invoice,
    												 ABSResourceBundle resSettlement,
    												 List<Long> wiLinesForMakeCOGGracePeriod, 
    												 int weeksLossGracePeriod, Flag lossFlag,
    												 ReasonCode reasonCodeProcessLostItems) throws Exception {
    								
		// Grace-period lines are made COG only when the grace period is positive; a reason code is
		// needed.
		if ((wiLinesForMakeCOGGracePeriod != null) && !wiLinesForMakeCOGGracePeriod.isEmpty() && weeksLossGracePeriod > 0) {
			if (reasonCodeProcessLostItems == null)
				throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
			uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod, reasonCodeProcessLostItems);
			if (lossFlag != null) {
				pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
				pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
			}
			pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForMakeCOGGracePeriod, invoice.getInvoiceDate());
		}
	}
	
    private void processWiLinesForRagInBatchOrMakeCOG(InvoiceHeader invoice, ABSResourceBundle resSettlement,
    												  List<Long> wiLinesForRagInBatchOrMakeCOG, int processLossInSettlement,
    												  ReasonCode reasonCodeProcessLostItems,
    												  RagReason ragReasonProcessLostItems) throws Exception {
		if ((wiLinesForRagInBatchOrMakeCOG != null) && !wiLinesForRagInBatchOrMakeCOG.isEmpty() && (processLossInSettlement > 0)) {
			// Duplicates are removed because several invoice lines can return the same wearer
			// inventory id.
			wiLinesForRagInBatchOrMakeCOG = ABSCollectionsUtils.removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
			if (reasonCodeProcessLostItems == null)
				throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
			if (processLossInSettlement == 1) { // RAG in batch
				if (ragReasonProcessLostItems == null)
					throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
				uniqueItemProcessor.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
				pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
			}
			// Mode 1 rags the items and mode 2 makes them COG; either way the items are
			// inactivated at the invoice date.
			if (processLossInSettlement == 2){ // Mark as COG
				uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
			}
			pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForRagInBatchOrMakeCOG, invoice.getInvoiceDate());
		}
	}
   
    private void createEdiRecordsForUSPS(InvoiceHeader invoice) throws ServerArchipelException {
		if(hasModule(ABSModules.USPS)) {
			PDEDI_O_Invoice pdEDIOInvoice = Main.getBean(PDEDI_O_Invoice.class);
			createEdiRecordForInvoiceHeader(pdEDIOInvoice, invoice);
			// The raw cast lets the invoice lines be read as InvoiceLine whatever their declared
			// element type.
			for (InvoiceLine il : (ArrayList<InvoiceLine>) (ArrayList) invoice.getInvoiceLines()) {
				createEdiRecordForInvoiceLine(pdEDIOInvoice,invoice, il);
			}
		}
	}
   
    private void generateContactForReBillInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		
    	if(invoice.hasToReBill()) {
    		
    		// Types 1 and 2 and type 4 each get their own rebill contact; other types get none.
    		if(invoice.getInvoiceType() == 2
    		  || invoice.getInvoiceType() == 1) {
    			
    			pdContact.generateContactForReBillInvoiceGeneratedOrManual(invoice, proxyPL);
    			
    		}else if(invoice.getInvoiceType() == 4) {
    			pdContact.generateContactForReBillInvoiceAdditional(invoice, proxyPL);
    		}
    	}
    }
    
    /**
     * Returns -1 when there is no origin-5 packing note or the lookup throws, because the
     * exception is swallowed.
     */
    private long getPackingNoteIDForSpecialOrder(InvoiceHeader invoice) {
		long packingNoteIDForSpecialOrder = -1L;
		try {
			packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoice.getID(), 5);
		} catch (Exception e) {}
		return packingNoteIDForSpecialOrder;
	}

	private void loadCustomersOnInvoice(InvoiceHeader invoice) throws ServerArchipelException {
		// The name is kept before the reload and set as the legal name afterwards, so the name
		// already on the invoice is the one kept.
		String customerName = invoice.getCustomer().getName();
		pdCustomer.loadCustomerInfoForInvoice(invoice.getCustomer());
		invoice.getCustomer().setLegalName(customerName);
		
		if(invoice.getCustomer().getDebtor().getCustomerBillingInfo()!=null) {
			pdCustomerBillingInfo.loadInfo(invoice.getCustomer().getDebtor().getCustomerBillingInfo());
			// Pay-by and send-by are copied only when a pay-by customer is set.
			if(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer()!=null) {
				invoice.setPayByCustomer(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer());
				invoice.setSendInvoiceBy(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendInvoiceBy());
			}
		}
	}

	private void disconnectInvoiceFromRouteControl(InvoiceHeader invoice, ReasonCode reasonCode, Status statusCancelledInvoice) throws ServerArchipelException {
		invoice.setRouteControl(null);
		pdSoilTicket.disconnectSoilTicketFromRouteControl(invoice.getInvoiceNumber(), invoice.getCustomer().getID());
		
		// CancelInvoice 0 clears the adjustment and restores the prebilled amount; 2 restores
		// put-up; 1 and 2 cancel the invoice, and additional info is cleaned in a way that depends
		// on whether the value is 1.
		if (reasonCode != null && reasonCode.getCancelInvoice() == 0) {
			invoice.setAdjustmentReason(null);
			invoice.setPayThisAmount(invoice.getPreBilledAmount());
		}
			
		if (reasonCode != null && reasonCode.getCancelInvoice() == 2)
			pdInvoiceHeader.restorePutUpForInvoice(invoice.getID());
		
		if (reasonCode != null && (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2)) {
			invoice.setStatus(statusCancelledInvoice);
			pdInvoiceHeader.cleanAdditionalInfo(invoice.getID(), reasonCode.getCancelInvoice() == 1);
		}
	}

}
