package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDEmblemTemplateFunction;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDStandardInventory;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private PDWearerEmployment pdWearerEmployment;
	
	private PDWearerInventory pdWearerInventory;
	
	private PDWorkOrderLine pdWorkOrderLine;
	
	private PDPurchaseOrderLine pdPurchaseOrderLine;
	
	private PDUniqueItem pdUniqueItem;
	
	private PDWorkOrder pdWorkOrder;
	
	private PDPackingNote pdPackingNote;
	
	private PDPackingNoteLine pdPackingNoteLine;
	
	private PDFlag pdFlag;
	
	private PDWearerFunction pdWearerFunction;
	
	private PDPickListLineOrigin pdPickListLineOrigin;
	
	private PDUniqueItemFlag pdUniqueItemFlag;
		
	private PDNonUniqueItem pdNonUniqueItem;
	
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	
	private PDStandardInventory pdStandardInventory;
	
	private PDEmblemTemplateFunction pdEmblemTemplateFunction;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private PDAutomaticFlag pdAutomaticFlag;
	
	public List<Flag> getAllSelectableFlagsForDialog(
			long uniqueItemID,
			boolean isCalledfromUniqueItemDlg) throws ServerArchipelException {
		List<Flag> allData = null;
		
		boolean isUIProductOfTypeService = false;
		// The service-product check runs only for a positive item ID when the module is present.
		// Otherwise the flags depend on which dialog called.
		if (uniqueItemID > 0 && systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE)) {
			isUIProductOfTypeService = pdUniqueItem.isUniqueItemProductOfTypeService(uniqueItemID);
		}
		
		if (isUIProductOfTypeService) {
			allData = pdFlag.getAllSelectableFlagsForUIService();
		} else {
			ArrayList<String> dialogCodes = new ArrayList<>();
			dialogCodes.add(isCalledfromUniqueItemDlg ? "UniqueItem" : "GarmentsPerWearer");
			
			allData = pdFlag.getAllSelectableFlagsForDialog(
					(short) 1,
					dialogCodes,
					true,
					true);
		}
		
		return allData;
	}
	
	public List<WorkOrder> processReturnToStockInBatch(
			ReasonCode rc,
			ReasonCode rcFree,
			long orderPriorityID,
			int deliverFrom,
			CallbackObject pl,
			DTOUniqueItemReturnToStock uiDTO,
			ProxyCallbackProgressListenerWithLogger proxyPL
	) throws ServerArchipelException {
		DTOWoReplacement dto = new DTOWoReplacement();		
		dto.setDeliverFrom(deliverFrom);
		dto.setPriorityID(orderPriorityID);
		
		List<WorkOrder> workorderList = Main.getBean(ReplacementRenewalProcedure.class).generateWOReplForItemReturnToStockInBatch(
				rc, rcFree, pl, uiDTO, proxyPL, dto	);
		
		UniqueItem ui = uiDTO.getUniqueItem();
		// -1 stands for no replacement work order. Only the first generated work order's ID is
		// passed on.
		long replacementWorkOrderID = -1;
		if (workorderList != null && !workorderList.isEmpty()) {
			replacementWorkOrderID = workorderList.get(0).getID();
		}
		
		// The quality grade is saved before load and set back after it. This keeps the grade the
		// caller passed in rather than whatever load leaves on the item.
		QualityGrade qualityGrade = ui.getUniqueItemFixedInfo().getQualityGrade();
		pdUniqueItem.load(ui);
		ui.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
		ui.getUniqueItemFixedInfo().setStockRoomLocation(uiDTO.getStandardLocation());
		
		scanService.getScanProcedures().returnToStockUniqueItem(
				scanService.fillReturnToStockUiPoFromDTO(uiDTO, replacementWorkOrderID, 2, false)
		);
		return workorderList;
	}
	
	public List<WorkOrder> processRagInBatch(
			ReasonCode rc,
			RagReason ragReason,
			ReasonCode rcFree,
			long orderPriorityID,
			int deliverFrom,
			CallbackObject pl,
			DTOUniqueItemReturnToStock uiDTO,
			ProxyCallbackProgressListenerWithLogger proxyPL
	) throws ServerArchipelException {
		DTOWoReplacement dto = new DTOWoReplacement();		
		dto.setDeliverFrom(deliverFrom);
		dto.setPriorityID(orderPriorityID);
		List<WorkOrder> workorderList = Main.getBean(ReplacementRenewalProcedure.class).generateWOReplForItemReturnToStockInBatch(
				rc, rcFree, pl, uiDTO, proxyPL, dto	);
		
		UniqueItem ui = uiDTO.getUniqueItem();
		long replacementWorkOrderID = -1;
		if (workorderList != null && !workorderList.isEmpty()) {
			replacementWorkOrderID = workorderList.get(0).getID();
		}

		scanService.ragUniqueItemOnTrans(
				scanService.fillReturnToStockUiPoFromDTO(uiDTO, replacementWorkOrderID, ui.getStatus().getCode().equals("20") ? 3 : 4, false),
				ragReason);
		
		// After ragging, the flag for event type 43 is removed from the item. Its duplicate
		// sequence numbers are then recalculated, both scoped to the current business unit.
		long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);		
		pdUniqueItemFlag.removeFlagDuplicate(ui.getPrimaryID(),
				getSession().getCurrentBusinessUnit().getID(),
				flagIDForDuplicate);
		
		pdUniqueItem.recalculateSequenceNbForDuplicateId(
				ui.getPrimaryID(),
				getSession().getCurrentBusinessUnit().getID());
		
		return workorderList;
	}
	
	public WearerEmployment getDetailsWearerEmployment(
			long id,
			boolean loadWearerFunctionDetails) throws ServerArchipelException {
		WearerEmployment wearerEmployment = new WearerEmployment(id);
		Wearer wearer = pdWearerEmployment.loadWearerAndEmployments(wearerEmployment.getID());
		
		List<WearerEmployment> empls = wearer.getWearerEmployments();
		// If no employment matches the ID, the new WearerEmployment(id) built above is returned,
		// with the wearer attached.
		for (WearerEmployment we : empls) {
			if (we.getID() == id) {
				wearerEmployment = we;
				break;
			}
		}
		
		wearerEmployment.setWearer(wearer);
		
		if (loadWearerFunctionDetails && wearerEmployment.getWearerFunction() != null) {
			pdWearerFunction.loadInventoriesAndPrices(wearerEmployment.getWearerFunction());
		}
		
		return wearerEmployment;
	}
	
	public List<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(
			SelectionCriteria sc) throws ServerArchipelException {
		List<DTOWorkOrderSalesNotesTable> woList = pdWorkOrder.getAllWorkordersForMaintainSalesNotes(sc);
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE) && woList != null && !woList.isEmpty()) {
			woList.forEach(this::fillExtraInformation);
		}
		return woList;
	}
	
	/**
	 * Errors are logged and swallowed so that one work order cannot stop the rest of the list. Its
	 * extra fields may then stay unset.
	 */
	private void fillExtraInformation(DTOWorkOrderSalesNotesTable workorder) {
		try {
			workorder.setQuantityOrdered(pdWorkOrderLine.getTotalQuantityOrderedForWo(workorder.getID()));
			pdPackingNoteLine.fillPackedQuantitiesForSalesOrder(workorder);
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE)) {
				workorder.setAnyNewInProgressPNLinked(pdPackingNote.hasPnNewInProgressLinked(workorder.getID()));
			}	
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
	
	public void updateWorkOrderLine(WorkOrderLine wol) throws ServerArchipelException {
		long qtyToReduceSRG = 0;
		long mDiff = 0;
		long mOutStandingRes = 0;
		WorkOrder wo = wol.getWorkOrder();
		pdWorkOrder.load(wo);
		
		// This is worked out once from the work order loaded above, before any quantities change.
		// A status code of "05" never creates reservations.
		boolean createReservations = wol.getWorkOrder().getDeliverFrom() == 2L &&
				wol.getProduct().isRecordPassiveStock() && !wol.getWorkOrder().getStatus().getCode().equals("05");
		
		// prevWol is loaded fresh from storage and stands for the line before this update. Every
		// delta below compares it with wol, so the store of wol must stay after these comparisons.
		WorkOrderLine prevWol = new WorkOrderLine(wol.getID());
		pdWorkOrderLine.loadInfo(prevWol);
		
		if (wol.getWorkOrder().getDeliverFrom() == 1L &&
				(prevWol.getQuantityCancelled() != wol.getQuantityCancelled() ||
				 prevWol.getQuantityOrdered() > wol.getQuantityOrdered()) &&
				wol.getPurchaseOrderLine() != null) {
			QualityGrade gradeNew = getQualityGradeForPriority(1);
			// The quantity comes from the change in cancelled quantity first. Only when that is
			// unchanged is the drop in ordered quantity used: ordered 10 lowered to 7 gives 3.
			int qty = wol.getQuantityCancelled() - prevWol.getQuantityCancelled();
			
			if (qty == 0) {
				qty = prevWol.getQuantityOrdered() - wol.getQuantityOrdered();
			}

			updateDirectIssueQuantitiesForCancelWorkOrder(
					wol.getPurchaseOrderLine().getID(),
					gradeNew.getID(),
					qty,
					wol.getProduct().isRecordPassiveStock());
		}
		
		boolean hasModuleApparel = systemSettingsAndModulesMgr.hasModule(ABSModules.APPARELINTERFACE);
		if (hasModuleApparel &&	wol.getWorkOrder().getDeliverFrom() == 2L &&
			prevWol.getQuantityCancelled() != wol.getQuantityCancelled() &&
			wol.getPurchaseOrderLine() != null) {
			int qty = wol.getQuantityCancelled() - prevWol.getQuantityCancelled();
			
			updateQuantityForCancelWorkOrder(
					wol.getPurchaseOrderLine().getID(),
					qty,
					wol.getProduct().isRecordPassiveStock());
		}
		
		
		// Without advanced purchasing, an origin-8 line passes its change in cancelled quantity to
		// the purchase order line, keyed by the work order line ID.
		if (!hasAdvancedPurchasing() && wol.getWorkOrder().getOrigin() == 8 &&
				prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
			int qty = wol.getQuantityCancelled() - prevWol.getQuantityCancelled();
			pdPurchaseOrderLine.updateQuantityCancelled(wol.getID(), qty);
		}		
		
		ArrayList pickLists = pdWorkOrder.getPickListsForWorkOrder(wol.getWorkOrder().getID(), null);
		boolean noPickList = pickLists == null || pickLists.isEmpty();
		// A work order with no pick list at all counts as picked.
		boolean woPicked = noPickList || (pickLists != null && !pickLists.isEmpty() && wol.getWorkOrder().isWorkOrderPicked());
		
		if ((wol.getWorkOrder().getOrigin() == 6 &&
			 wol.getWorkOrder().getProcessingStockRoom() != null &&
			 !wol.getWorkOrder().getProcessingStockRoom().isRegisterPickingForSalesNote() &&
			 pdWorkOrder.isWorkOrderOnPicklistForOrigin(wol.getWorkOrder().getID(), 2))
			||
			 (wol.getWorkOrder().getOrigin() == 6 && woPicked) ||
			 (wol.getWorkOrder().getOrigin() == 8 && woPicked) ||
			 (wol.getWorkOrder().getOrigin() == 9 && woPicked)) {
			
			// mDiff is the drop in net quantity (ordered minus cancelled). For example, a previous
			// line of 10 ordered and 2 cancelled (net 8) against a new line of 10 ordered and 5
			// cancelled (net 5) gives mDiff 3. A negative value means the net quantity went up.
			mDiff = (prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled()) -
					(wol.getQuantityOrdered() - wol.getQuantityCancelled());
			
			mOutStandingRes = pdWorkOrderLine.getOutstandingQuantitiesForCancelWOL(wol.getID());
			qtyToReduceSRG = 0;
			// && binds tighter than ||, so this reads (0 < mDiff <= outstanding) || noPickList.
			// With no pick list the whole mDiff is taken, even when it is negative or above the
			// outstanding quantity. Otherwise the reduction is capped at the outstanding quantity:
			// mDiff 5 with 3 outstanding gives 3.
			if((mDiff > 0) && (mDiff <= mOutStandingRes) 
				|| noPickList){
				qtyToReduceSRG = mDiff;
			} else if((mOutStandingRes > 0) && (mOutStandingRes < mDiff)) {
				qtyToReduceSRG = mOutStandingRes;
			}
		} else{
			qtyToReduceSRG = (prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled()) - 
					(wol.getQuantityOrdered() - wol.getQuantityCancelled());
			mDiff  = qtyToReduceSRG;
		}
		
		// The change in cancelled quantity is sent to the pick-list origin. This happens for
		// origin 8 with a printed pick list, or when delivering from 2 or 4.
		if (((wo.isPickListPrinted()
			  && wol.getWorkOrder().getOrigin() == 8) ||
			 wol.getWorkOrder().getDeliverFrom() == 2L ||
			 wol.getWorkOrder().getDeliverFrom() == 4L)
			&&
		    prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
			int qty = wol.getQuantityCancelled() - prevWol.getQuantityCancelled();
			
			pdPickListLineOrigin.updateCancelledQuantity(qty, wol.getID(), wol.getWorkOrder().getOrigin());
		}
		
		// Substitute flags are reactivated only once the line is fully resolved (filled plus
		// cancelled equals ordered) and it has substitutes.
		if (wol.getQuantityOrdered() == (wol.getQuantityFilled() + wol.getQuantityCancelled()) &&
				wol.getQuantitySubstitute() > 0) {
			pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(-1, wol.getID(), -1);
			pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(-1, wol.getID(), -1);			
		}

		processWearerBudget(prevWol, wol);
		
		// The line is stored only after the cancellation, pick-list, flag and budget updates have
		// used the old and new quantities.
		pdWorkOrderLine.store(wol);
		if (systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX") == 1 &&
				wol.getQuantityCancelled() == wol.getQuantityOrdered()) {
			pdWorkOrder.updateWIReduceMaxInventoryIncrease(wo.getID(), wol.getID());
		}
		
		// Reservations, back orders and emblems are adjusted only when the net quantity actually
		// changed.
		if ((prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled()) != (wol.getQuantityOrdered() -	wol.getQuantityCancelled())) {
			ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
			reserve.initialize(
				getSession().getCurrentBusinessUnit().getPlant());
			
			if (createReservations) {				
				reserve.updateWorkOrderLineReservation(prevWol,	wol, wol.getWorkOrder(),
										true, qtyToReduceSRG != 0, qtyToReduceSRG, mDiff);
				// wol is reloaded so that it shows the stored values after the reservation update.
				pdWorkOrderLine.loadInfo(wol);
			}
			else if(hasAdvancedPurchasing()){
				BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
				// A negative mDiff means the net quantity grew, so the back order is
				// resynchronised. Otherwise the reserved quantity is lowered by mDiff, cast to
				// int.
				if(mDiff < 0) {
					backOrderProcessing.synchronizeBackOrderWOLForDirectPurchaseOrder(wol);
				}
				else {
					backOrderProcessing.decreaseBackOrderWOLQuantityReserved(wol.getID(), (int)mDiff);
				}
			}

			updateEmblemsWhenChangingWorkOrderLine(prevWol, wol);
		}
	}
	
	private void setDbUpdateFlagOnWearerInventory(
			final Wearer wearer,
			WearerEmployment we,
			boolean dateInactiveEmptied)
			throws ServerArchipelException {
		// Inventories are loaded only when none are set. An empty result leaves them null, and
		// then nothing is flagged.
		if (we.getWearerInventories() == null) {
			List<WearerInventory> inventories = pdWearerInventory.loadAll(we.getID());
			if (inventories != null && !inventories
					.isEmpty()) {
				we.setWearerInventories(inventories);
			}
		}
		
		if (we.getWearerInventories() != null) {
			Iterator<WearerInventory> it2 = we.getWearerInventories().iterator();
			while (it2.hasNext()) {
				WearerInventory wi = it2.next();
				
				// Emptying the inactive date resets issuedQuit to 0. Otherwise issuedQuit becomes
				// circulating plus free-of-charge quantity, and an inventory inactive date later
				// than the wearer's is pulled back to the wearer's. Every inventory is marked 'U'.
				if (dateInactiveEmptied) {
					wi.setIssuedQuit(0);
				} else {
					wi.setIssuedQuit(wi.getCircInventory() + wi.getFreeOfChargeQty());
					
					if(ABSDateUtils.compareSQLDates(wearer.getDateInactive(), wi.getDateInActive()) < 0) {
						wi.setDateInActive(wearer.getDateInactive());
					}			
				}
				
				wi.setDbFlag('U');
			}
		}
	}
		
	public void deleteWearerFunctionWithGDTransaction(
			long wearerFunctionID, long customerID, boolean isUsesGarmentDispenser) throws ServerArchipelException, WearerFunctionException {	
		// Validation runs before any dispenser transaction or removal, so a non-null message
		// aborts with nothing written.
		String msg = validateDeleteWearerFunction(wearerFunctionID);
		if (msg != null)
			throw new WearerFunctionException(msg);
			
		if (isUsesGarmentDispenser) {
			createGDTransactionsForWearerFunction(customerID, wearerFunctionID);
		}
		
		pdWearerFunction.remove(wearerFunctionID);
	}
	
	private String validateDeleteWearerFunction(long wearerFunctionID) throws ServerArchipelException {		
		ABSResourceBundle res = getResourceBundle("WearerFunction_Res");

		//check if wearerfunction is in use
		if (pdWearerEmployment.existsEmploymentsWithFunction(wearerFunctionID)) {
			return res.getString("msgExistsEmploymentsWithFunction");
		}
		
		//check emblemtemplatefunctions for wearerfunction
		if (pdEmblemTemplateFunction.existsEmblemTemplateFunction(wearerFunctionID)) {
			return res.getString("msgExistsEmblemTemplateFunction");
		}		
		return null;
	}
	
	private void createGDTransactionsForWearerFunction(
			long customerID, long wearerFunctionID) throws ServerArchipelException {
		boolean bUnimat = false;
		
		WearerFunction wf = new WearerFunction(wearerFunctionID);
		pdWearerFunction.loadInfo(wf);
		
		// Unimat only used with Pool wearer
		if (wf.getDummyForPoolWearer() != null) {
			CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customerID);
			pdCustomerGarmentDispenser.loadInfo(cgd);
			// bUnimat holds only when the function has a pool-wearer dummy and the dispenser
			// interface is 3 or 4.
			bUnimat = (cgd.getInterfaceI() == 3 ||
					  cgd.getInterfaceI() == 4);
		}
		
		List<StandardInventory> inventories = pdStandardInventory.loadAll(wearerFunctionID);
		
		if (inventories != null && !inventories.isEmpty()) {
			for (StandardInventory si : inventories) {
				if (bUnimat) { //remove all articles on one transaction
					pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(
							customerID,
							wf.getCode(),
							wf.getDummyForPoolWearer().getID(),
							42,
							si);
				} else { //new transaction for each article
					pdStandardInventory.createGDTransactionsForWearerFunction(
							si,
							customerID,
							wf.getCode(),
							42);
				}
			}
			
			// In UNIMAT mode, one more call with an empty StandardInventory follows the
			// per-article calls.
			if (bUnimat) {
				pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(
						customerID,
						wf.getCode(),
						wf.getDummyForPoolWearer().getID(),
						42,
						new StandardInventory());
			}
		} else {
			// With no standard inventories, a single call with an empty StandardInventory is still
			// made in either mode.
			if (bUnimat) {
				pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(
						customerID,
						wf.getCode(),
						wf.getDummyForPoolWearer().getID(),
						42,
						new StandardInventory());
			} else {
				pdStandardInventory.createGDTransactionsForWearerFunction(
						new StandardInventory(),
						customerID,
						wf.getCode(),
						42);
			}
		}
	}
}
