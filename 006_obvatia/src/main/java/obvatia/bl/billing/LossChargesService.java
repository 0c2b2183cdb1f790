/*
 * Maintains loss-charge state for wearer inventory items. markItemsChargedForLoss turns the
 * invoice line's sub type into a flag and applies it to unique and non-unique items, then writes a
 * log entry through BillingService. ragOrMakeCOGItems handles lost items according to a system
 * setting. getQtyOfFlaggedItems counts flagged items across both item kinds.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LossChargesService implements MethodObject {
    
	private PDUniqueItem           pdUniqueItem;
	private PDNonUniqueItem        pdNonUniqueItem;
	private PDInvoiceHeader        pdInvoiceHeader;
	private PDWearerInventory      pdWearerInventory;
	private BillingService 		   billingService;
	private UniqueItemProcessor    uniqueItemProcessor;
	
	public void markItemsChargedForLoss(DTOLossChargesMonitor dtoLossChargesMonitor) throws ServerArchipelException {
		
		// The map has one entry per invoice date, with the line sub type as value. The lambda
		// handles each entry separately.
		Map<Date, Long> invoiceLineInfo = pdInvoiceHeader.getInvoiceInfo(dtoLossChargesMonitor.getInvoiceLineID());
		
		invoiceLineInfo.forEach((invoiceDate,invoiceLineSubType) -> {

		List<Long> uiPrimaryIdList = null;
		long wearerInvID     = dtoLossChargesMonitor.getID();
		int chargedForLossFlag = getAutomaticFlag(invoiceLineSubType.intValue());
		boolean isWearerInventoryEndDatedBeforeInvoice;
			
		try {
		
			// If the inventory was end-dated before the invoice, the items get the flag with a
			// null date instead of the invoice date.
			isWearerInventoryEndDatedBeforeInvoice = pdWearerInventory.isWearerInventoryEndDatedBeforeInvoice(wearerInvID,invoiceDate);
			
			uiPrimaryIdList = pdUniqueItem.setItemChargedForLoss(wearerInvID,chargedForLossFlag,isWearerInventoryEndDatedBeforeInvoice ? null : invoiceDate);
			
			pdNonUniqueItem.setItemChargedForLoss(wearerInvID,chargedForLossFlag,isWearerInventoryEndDatedBeforeInvoice ? null : invoiceDate);
			
			billingService.writeLogForCancelingLossCharges(dtoLossChargesMonitor,uiPrimaryIdList);
			
		} catch (ServerArchipelException e) {
			// The checked exception cannot leave the lambda, so it is handled here. A failing
			// entry does not stop the remaining ones.
			ExceptionHandler.handle(e);
		}
		  
		});
	}
	
	/**
	 * Value 2 only touches unique items. Any value other than 1 or 2 does nothing.
	 */
	public void ragOrMakeCOGItems(long weInvID) throws ServerArchipelException {
		
		int processLossInSettlement = getIntSettingValue("PROCESSLOSSINSETTLEMENT");
		SettlementAndSoilCountProcessing settlementService = getBean(SettlementAndSoilCountProcessing.class);
		
		ReasonCode reasonCodeProcessLostItems = settlementService.getProcessLossItemsReasonCode();
		RagReason ragReasonProcessLostItems = settlementService.getRagReasonCodeForProcessLostItems();
		
		// 1: rag the lost items, 2: make them COG
		if (processLossInSettlement == 1) {
			
			uniqueItemProcessor.ragInBatch(new ArrayList<Long>(Arrays.asList(weInvID)), reasonCodeProcessLostItems, ragReasonProcessLostItems, false, null, true, -1);
			pdNonUniqueItem.ragInBatch(new ArrayList<Long>(Arrays.asList(weInvID)), reasonCodeProcessLostItems, ragReasonProcessLostItems, false, null, true);
		
		} else if (processLossInSettlement == 2) {
		
			uniqueItemProcessor.makeCOGFromCompleteSettlement(new ArrayList<Long>(Arrays.asList(weInvID)), reasonCodeProcessLostItems, false, null);
		}
	}
	
	/**
	 * Sum of unique and non-unique items carrying the given flag for one wearer inventory.
	 */
	public int getQtyOfFlaggedItems(long wearerInvID, int flag) throws ServerArchipelException {
		
		int qty = 0;
		qty += pdUniqueItem.getNumberOfFlaggedUniqueItems(wearerInvID, flag);
		qty += pdNonUniqueItem.getNumberOfFlaggedNonUniques(wearerInvID,flag);
		return qty;
	}
	
	// maps the invoice line sub type of a loss charge to the charged-for-loss flag
	public static int getAutomaticFlag(int invoiceLineSubType) {
		
		 // Sub type 36 yields flag 4, 39 yields 7, and any other sub type yields 0.
		 switch(invoiceLineSubType) {
		 
			case 36:		return 4;
			case 39:		return 7;
			default:		return 0;
			
		 }
	}
}
