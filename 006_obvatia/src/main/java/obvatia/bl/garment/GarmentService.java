package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.contract.PDContractDefWearInvPrice;
import obvatia.dal.contract.PDContractDefWearerPrice;
import obvatia.dal.contract.PDContractPrice;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBudgetPrice;
import obvatia.dal.customer.PDCustomerCashDelayCharge;
import obvatia.dal.customer.PDCustomerCostReportPrice;
import obvatia.dal.customer.PDCustomerExchangeCharge;
import obvatia.dal.customer.PDCustomerInsurancePrice;
import obvatia.dal.customer.PDCustomerLabelLayoutPrice;
import obvatia.dal.customer.PDCustomerLockerPrice;
import obvatia.dal.customer.PDCustomerPrepCharge;
import obvatia.dal.customer.PDCustomerReissuePrice;
import obvatia.dal.customer.PDCustomerRestockingFeePrice;
import obvatia.dal.customer.PDCustomerServiceCostsPrice;
import obvatia.dal.customer.PDCustomerStmtHandlingPrice;
import obvatia.dal.customer.PDCustomerStockChargePrice;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDMatOrderingInfo;
import obvatia.dal.customer.PDPlpcServiceCostsPrice;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDBackOrderPurchaseOrderWOL;
import obvatia.dal.garment.PDBackOrderWOL;
import obvatia.dal.garment.PDBackOrderWOLE;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDDefaultWearerInvPrice;
import obvatia.dal.garment.PDDefaultWearerPrice;
import obvatia.dal.garment.PDEmblemTemplateFunction;
import obvatia.dal.garment.PDEmblemTemplatePrepCharge;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDLabelLayoutPrice;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDMUAWearerProfile;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDPOHeaderConfirmation;
import obvatia.dal.garment.PDPOLineConfirmation;
import obvatia.dal.garment.PDPhaseOutWearerInventory;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDPurchaseRequisition;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStandardInventory;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmpPrice;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWearerInvPrice;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.garment.PDWorkOrderStockTransaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantStmtHandlingPrice;
import obvatia.dal.product.PDAggSupplierOrderingTerms;
import obvatia.dal.product.PDAggSupplierPriceTerms;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDPlantProductSizeSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProductPrice;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOIncreaseOfInventory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private PDReasonCode pdReasoncode;

	private PDCostCenter pdCostCenter;

	private PDQualityGrade pdQualityGrade;

	private PDLocker pdLocker;

	private PDWearer pdWearer;

	private PDWearerEmployment pdWearerEmployment;

	private PDWearerInventory pdWearerInventory;

	private PDReasonCode pdReasonCode;

	private PDOrderPriority pdOrderPriority;

	private PDWorkOrderLine pdWorkOrderLine;

	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;

	private PDCustomer pdCustomer;

	private PDPurchaseOrderHeader pdPurchaseOrderHeader;

	private PDBusinessUnit pdBusinessUnit;

	private PDPurchaseOrderLine pdPurchaseOrderLine;

	private PDUniqueItem pdUniqueItem;

	private PDStatus pdStatus;

	private PDDepartment pdDepartment;

	private PDWorkOrder pdWorkOrder;

	private PDDistributionPoint pdDistributionPoint;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDProductConversionLine pdProductConversionLine;

	private PDProductConversionSize pdProductConversionSize;

	private PDPhaseOutWearerInventory pdPhaseOutWearerInventory;

	private PDStockReservationPerGrade pdStockReservationPerGrade;

	private PDProductSize pdProductSize;

	private PDEmailSetting pdEmailSetting;

	private PDWEBUser pdWEBUser;

	private PDPlant pdPlant;

	private PDLanguage pdLanguage;

	private PDStandardDeliveryLine pdStandardDeliveryLine;

	private PDStockQuantity pdStockQuantity;

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	private PDPlantProductSettings pdPlantProductSettings;

	private PDPlantProductSizeSettings pdPlantProductSizeSettings;

	private PDPackingNote pdPackingNote;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDDeliveryHistory pdDeliveryHistory;

	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	private PDPackContents pdPackContents;

	private PDStockTransaction pdStockTransaction;

	private PDWorkOrderStockTransaction pdWorkOrderStockTransaction;

	private PDStraightEvenReturn pdStraightEvenReturn;

	private PDMatOrderingInfo pdMatOrderingInfo;

	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;

	private PDProductConversionCPL pdProductConversionCPL;

	private PDWearerBudgetTransaction pdWearerBudgetTransaction;

	private PDFlag pdFlag;

	private PDBackOrderWOL pdBackOrderWOL;

	private PDBackOrderWOLE pdBackOrderWOLE;

	private PDPOLineConfirmation pdPOLineConfirmation;

	private PDPOHeaderConfirmation pdPOHeaderConfirmation;

	private PDDepot pdDepot;

	private PDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;

	private PDAggSupplierPriceTerms pdAggSupplierPriceTerms;

	private PDPurchaseRequisition pdPurchaseRequisition;

	private PDWorkOrderLineReservation pdWorkOrderLineReservation;

	private PDWearerEmpPrice pdWearerEmpPrice;

	private PDWearerInvPrice pdWearerInvPrice;

	private PDBackOrderPurchaseOrderWOL pdBackOrderPurchaseOrderWOL;

	private PDMUAWearerProfile pdMuaWearerProfile;

	private PDProduct pdProduct;

	private PDCustomerLockerPrice pdCustomerLockerPrice;

	private PDSupplierProductPrice pdSupplierProductPrice;

	private PDDefaultWearerPrice pdDefaultWearerPrice;

	private PDDefaultWearerInvPrice pdDefaultWearerInvPrice;

	private PDContractDefWearerPrice pdContractDefaultWearerPrice;

	private PDContractDefWearInvPrice pdContractDefaultWearerInventoryPrice;

	private PDLabelLayoutPrice pdLabelLayoutPrice;

	private PDCustomerPrepCharge pdCustomerPrepCharge;

	private PDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;

	private PDEmblemTemplatePrepCharge pdEmblemTemplatePrepCharge;

	private PDCustomerInsurancePrice pdCustomerInsurancePrice;

	private PDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;

	private PDCustomerStmtHandlingPrice pdCustomerStmtHandlingPrice;

	private PDPlantStmtHandlingPrice pdPlantStmtHandlingPrice;

	private PDCustomerCostReportPrice pdCustomerReportPrice;

	private PDCustomerBudgetPrice pdCustomerBudgetPrice;

	private PDCustomerCashDelayCharge pdCustomerCashDelayCharge;

	private PDCustomerExchangeCharge pdCustomerExchangeCharge;

	private PDContractPrice pdContractPrice;

	private PDCustomerServiceCostsPrice pdCustomerServiceCostsPrice;

	private PDPlpcServiceCostsPrice pdPlpcServiceCostsPrice;

	private PDCustomerReissuePrice pdCustomerReissuePrice;

	private PDCustomerStockChargePrice pdCustomerStockChargePrice;

	private PDWearerFunction pdWearerFunction;

	private PDPickListLineOrigin pdPickListLineOrigin;

	private PDUniqueItemFlag pdUniqueItemFlag;

	private PDNonUniqueItem pdNonUniqueItem;

	private PDProductConversion pdProductConversion;

	private PDProductConvWrInventory pdProductConvWrInventory;

	private PDScan pdScan;

	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	private PDStandardInventory pdStandardInventory;

	private PDEmblemTemplateFunction pdEmblemTemplateFunction;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDAutomaticFlag pdAutomaticFlag;

	private PDDeliveryPoint pdDeliveryPoint;

	private PDSupplier pdSupplier;

	private PDCustomerActivities pdCustomerActivities;

	private PDGarmentBatch pdGarmentBatch;

	private PDGarmentBatchSort pdGarmentBatchSort;

	private PDGDTransaction pdGDTransaction;

	/**
	 * Returns the first quality grade found for the given priority and throws when none exists, so
	 * callers never receive null.
	 */
	public QualityGrade getQualityGradeForPriority(int priority) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("priority", 1, priority, 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);
		if(qualityGrades != null && !qualityGrades.isEmpty()) {
			return (QualityGrade)qualityGrades.get(0);
		} else
			throw new ServerArchipelException(getResourceBundle().getString("msgQualityGrade1") + " " + priority + " " + getResourceBundle().getString("msgQualityGrade2"));
	}

	/**
	 * Cancels an ordinary work order, being neither a mounting nor a dismounting order.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		updateWorkOrderStatusToCancel(workOrderID, directIssue, false, false, cancelIncreaseOfMaxInventoryWO);
	}

	/**
	 * Passes -1 as the web user id when no web user is behind the cancellation.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue, boolean isMountingOrder,
			boolean isDismountingOrder, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		updateWorkOrderStatusToCancel(workOrderID, directIssue, isMountingOrder, isDismountingOrder, -1, cancelIncreaseOfMaxInventoryWO);
	}

	/**
	 * Cancels a work order and reverses its side effects on stock, purchase orders, budgets and
	 * wearer inventory before the status itself is changed.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue, boolean isMountingOrder,
			boolean isDismountingOrder, long webUserId, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		boolean updateDirectIssueQuantities = directIssue;
		boolean hasModuleApparel = systemSettingsAndModulesMgr.hasModule(ABSModules.APPARELINTERFACE);
		// Direct issue quantities are returned only for a plain order or a mounting order; a
		// dismounting order never returns them, even when directIssue is true.
		updateDirectIssueQuantities = updateDirectIssueQuantities && (!isMountingOrder && !isDismountingOrder || isMountingOrder);
		if(updateDirectIssueQuantities) {
			// All direct issue quantities being cancelled are booked against the grade with
			// priority 1.
			QualityGrade gradeNew = getQualityGradeForPriority(1);
			ArrayList amounts = pdWorkOrder.getCancelAmounts(workOrderID);
			if(amounts != null) {
				// amounts come as triplets: quantity, purchase order line ID, record passive stock flag
				Iterator it = amounts.iterator();
				while(it.hasNext()) {
					// Each pass reads three elements in a row, so the list length must be a
					// multiple of three or the casts and next() calls fall out of step.
					int qty = ((Integer) it.next()).intValue();
					long purchaseLineID = ((Long) it.next()).longValue();
					// The third element is compared through toString(), so the flag counts as set
					// only when it reads exactly "Y".
					boolean recordPassiveStock = "Y".equals(it.next().toString());
					updateDirectIssueQuantitiesForCancelWorkOrder(purchaseLineID, gradeNew.getID(), qty, recordPassiveStock);
				}
			}
		}
		WorkOrder wo = new WorkOrder(workOrderID);
		pdWorkOrder.loadInfo(wo);
		pdReasoncode.loadInfo(wo.getReasonCode());
		// Only a reason code whose inventory trigger is 6 leads to buy-out charge removal and to
		// updating the replacement work order lines.
		if(wo.getReasonCode() != null && wo.getReasonCode().getInventoryTrigger() == 6) {
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
				MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
				mbyoProcessing.deleteAllMBYOforReplacementWorkOrder(workOrderID);
			}
			pdWorkOrder.updateReplacementWOLs(wo.getID());
		}
		// Mounting and dismounting orders never create a wearer budget transaction on cancel.
		if(!isMountingOrder && !isDismountingOrder)
			createWearerBudgetTransaction(wo);
		// Lines are re-read and a purchase order line is adjusted only for apparel-interface
		// systems or origin 8, and only when the work order delivers from 2.
		if((hasModuleApparel || wo.getOrigin() == 8) && wo.getDeliverFrom() == 2L) {
			wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrderID));
			if(wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty()) {
				Iterator it = wo.getAllWorkOrderLines().iterator();
				WorkOrderLine wol = null;
				while(it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// Open quantity is ordered minus filled minus already cancelled, e.g. ordered
					// 10, filled 6 and cancelled 1 gives 3 still to release.
					int qtyToCancel = wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled();
					if(wol.getPurchaseOrderLine() != null)
						updateQuantityForCancelWorkOrder(wol.getPurchaseOrderLine().getID(), qtyToCancel, wol.getProduct().isRecordPassiveStock());
				}
			}
		}
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			backOrderProcessing.cancelBackOrderLinesForWorkOrder(wo);
		}
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE))
			pdPackingNote.cancelPnNewInProgressLinked(workOrderID);

		// Handling the "IncreaseOfWearerInventory" flag on work orders
		resetWIMaxInvForCancelIncreaseWO(workOrderID, -1, cancelIncreaseOfMaxInventoryWO);

		// The status change runs after all quantity, back order, packing note and maximum
		// inventory adjustments; the second argument is true for mounting and dismounting orders.
		pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID, isMountingOrder || isDismountingOrder, webUserId);
		// Stock reservations per grade are released for every order type except dismounting.
		if(!isDismountingOrder)
			decreaseStockReservationPerGradeForWorkOrder(workOrderID);
		// Purchase orders are cancelled only for origin 8 work orders that carry a reference
		// number.
		if(wo.getOrigin() == 8 && wo.getReferenceNumber() != null)
			cancelPurchaseOrdersFromWO(wo);
	}

	/**
	 * Rolls back the maximum inventory raised by an increase work order; with the flag false
	 * nothing happens. The value -1 for the line id is passed when the whole work order is meant.
	 */
	public void resetWIMaxInvForCancelIncreaseWO(long workOrderID, long workOrderLineID, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		if(!cancelIncreaseOfMaxInventoryWO)
			return;
		List<DTOIncreaseOfInventory> dtoIncreaseOfInventoryList = pdWorkOrder.getDtoIncreaseOfInventoryList(workOrderID, workOrderLineID);
		if(!ABSCollectionsUtils.isEmpty(dtoIncreaseOfInventoryList)) {
			for(DTOIncreaseOfInventory dtoIOI : dtoIncreaseOfInventoryList) {
				// Only entries whose maximum actually changed are reset and get a new inventory
				// movement; equal values are skipped.
				if(dtoIOI.getPreviousMaxInventory() != dtoIOI.getNextMaxInventory()) {
					pdWorkOrder.resetWIMaxInventoryForCancelIncreaseWO(dtoIOI);
					pdWorkOrder.createNewWearerInventoryMovement(dtoIOI);
				}
			}
		}
	}

	/**
	 * Runs only when the UNFCUSTOM module is present and the wearer inventory has a real inactive
	 * date, being neither null nor the max date. The numbers of cancelled work orders are stored
	 * on the wearer inventory.
	 */
	public void cancelOpenWorkOrders(WearerInventory wearerInventory) throws ServerArchipelException {
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) || (wearerInventory.getDateInActive() == null) || ABSDateUtils.isABSMaxDate(wearerInventory.getDateInActive()))
			return;
		List<Long> canceledWorkOrderNumberList = new ArrayList<>();
		cancelOpenWorkOrders(wearerInventory.getID(), canceledWorkOrderNumberList);
		wearerInventory.setCanceledWorkOrderNumbers(canceledWorkOrderNumberList);
	}

	/**
	 * Cancels without collecting the numbers of the cancelled work orders.
	 */
	public void cancelOpenWorkOrders(long wearerInventoryID) throws ServerArchipelException {
		cancelOpenWorkOrders(wearerInventoryID, null);
	}

	/**
	 * The list may be null, in which case cancelled work order numbers are not recorded.
	 */
	private void cancelOpenWorkOrders(long wearerInventoryID, List<Long> canceledWorkOrderNumberList) throws ServerArchipelException {
		List<WorkOrder> openWorkOrderList = pdWorkOrder.getOpenWorkOrdersForWearerInventory(wearerInventoryID);
		for(WorkOrder wo : openWorkOrderList) {
			// In-progress work orders are skipped unless they are eligible to be cancelled.
			if(Status.usedForInProgressWorkOrder().contains(wo.getStatus().getCode()) && !isWoInProgressEligibleToCancel())
				continue;
			// When no other line remains to complete, the whole work order is cancelled; direct
			// issue applies when it delivers from 1.
			if(!wo.hasAnotherWorkOrderLineToCompleteID()) {
				updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
				if(canceledWorkOrderNumberList != null)
					canceledWorkOrderNumberList.add(Long.valueOf(wo.getWorkOrderNumber()));
			} else {
				// Otherwise only that single line is closed by cancelling its remaining open
				// quantity, and the work order stays open.
				WorkOrderLine wol = new WorkOrderLine(wo.getWorkOrderLineNotLastAndOnlyOneID());
				pdWorkOrderLine.loadInfo(wol);
				// Adds the remaining open quantity to the cancelled quantity, e.g. ordered 5,
				// filled 2 and cancelled 0 gives 3 cancelled.
				wol.setQuantityCancelled(wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
				updateWorkOrderLine(wol);
			}
		}
	}
}
