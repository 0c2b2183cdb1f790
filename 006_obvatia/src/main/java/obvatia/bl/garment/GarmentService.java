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
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.message.MessageService;
import obvatia.bl.message.MessageWebPortalService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dto.garment.DTOWoGenerationWeb;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.garment.DTOWoReplacementInfo;
import obvatia.dto.garment.DTOWorkOrderGenerationInfoForWeb;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.stream.Collectors;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.OutOfServiceException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.exceptions.ConfirmMountingOrderException;
import java.sql.Time;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.plant.PlantCompany;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import java.util.Comparator;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.garment.IPurchaseRequisitionPriceFinder;
import obvatia.dal.garment.PurchaseRequisitionPriceFinderFactory;
import obvatia.util.ABSStringUtils;
import java.util.Collections;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.garment.WorkOrderLineApprovalProcessing;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.dto.garment.DTOWorkOrderLineForPrintPreviewLabelLayout;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dto.garment.DTOUniqueCustomerOwnedItem;
import java.time.ZoneId;
import obvatia.util.ABSCalendar;

/**
 * Spring service whose fields are data access helpers and shared lookups only. The state of a call
 * lives in local variables and in the session from getSession, whose current business unit, plant,
 * locale, language and system user are read throughout, so every public method expects a session
 * to be in place.
 */
@Service
public class GarmentService extends GenericService {

	/**
	 * Loads the reason code of a work order being cancelled, so that its inventory trigger can be
	 * checked before the status changes.
	 */
	private PDReasonCode pdReasoncode;

	private PDCostCenter pdCostCenter;

	private PDQualityGrade pdQualityGrade;

	/**
	 * Locker records and the count of employments connected to a locker; that count decides
	 * throughout this class whether a locker can be set back to available.
	 */
	private PDLocker pdLocker;

	private PDWearer pdWearer;

	private PDWearerEmployment pdWearerEmployment;

	private PDWearerInventory pdWearerInventory;

	/**
	 * Loads the reason code chosen for a web replacement before it is put into the replacement
	 * DTO.
	 */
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

	/**
	 * Reads and writes the per-grade stock counters (ordered, ordered for direct issue, reserved)
	 * that the cancel, approval and line update paths adjust.
	 */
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

	/**
	 * Writes wearer budget transactions; the budget methods of this class only call it for a
	 * nonzero reserved adjustment.
	 */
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

	/**
	 * Resolves status IDs from a table code and status code for the session locale, stay IDs and
	 * automatic flags; the status comparisons in this class all go through it.
	 */
	private AppServerCache appServerCache;

	/**
	 * Answers which modules are licensed and what system settings hold, globally or per plant;
	 * most optional branches in this class switch on one of its answers.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDAutomaticFlag pdAutomaticFlag;

	private PDDeliveryPoint pdDeliveryPoint;

	private PDSupplier pdSupplier;

	private PDCustomerActivities pdCustomerActivities;

	private PDGarmentBatch pdGarmentBatch;

	private PDGarmentBatchSort pdGarmentBatchSort;

	private PDGDTransaction pdGDTransaction;

	/**
	 * Returns the first quality grade whose priority equals the argument. The cancel paths call it
	 * with priority 1 to find the grade whose direct issue counters they reduce.
	 */
	public QualityGrade getQualityGradeForPriority(int priority) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("priority", 1, priority, 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);
		// An empty or null result is turned into an exception rather than a null return, so
		// callers can use the grade without checking; the message wraps the priority between two
		// resource texts.
		if(qualityGrades != null && !qualityGrades.isEmpty()) {
			return (QualityGrade)qualityGrades.get(0);
		} else
			throw new ServerArchipelException(getResourceBundle().getString("msgQualityGrade1") + " " + priority + " " + getResourceBundle().getString("msgQualityGrade2"));
	}

	/**
	 * Overload for plain work orders: neither mounting nor dismounting, and no web user.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		updateWorkOrderStatusToCancel(workOrderID, directIssue, false, false, cancelIncreaseOfMaxInventoryWO);
	}

	/**
	 * Overload without a web user; -1 is passed down as the web user ID to the status update.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue, boolean isMountingOrder,
			boolean isDismountingOrder, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		updateWorkOrderStatusToCancel(workOrderID, directIssue, isMountingOrder, isDismountingOrder, -1, cancelIncreaseOfMaxInventoryWO);
	}

	/**
	 * Cancels a work order and undoes what it holds elsewhere, in this order: direct issue
	 * quantities on purchase order lines, replacement and buy-out records, wearer budget
	 * reservations, stock-delivered purchase order quantities, back orders, linked packing notes,
	 * maximum inventory increases, the status itself, per-grade stock reservations, and finally
	 * purchase orders generated from the work order. Every step but the status update depends on a
	 * module, setting, delivery source or origin checked below.
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean directIssue, boolean isMountingOrder,
			boolean isDismountingOrder, long webUserId, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		boolean updateDirectIssueQuantities = directIssue;
		boolean hasModuleApparel = systemSettingsAndModulesMgr.hasModule(ABSModules.APPARELINTERFACE);
		// Direct issue quantities are given back for ordinary work orders and for mounting orders,
		// never for dismounting orders: with directIssue true, mounting gives true, dismounting
		// alone gives false, neither gives true.
		updateDirectIssueQuantities = updateDirectIssueQuantities && (!isMountingOrder && !isDismountingOrder || isMountingOrder);
		if(updateDirectIssueQuantities) {
			QualityGrade gradeNew = getQualityGradeForPriority(1);
			ArrayList amounts = pdWorkOrder.getCancelAmounts(workOrderID);
			if(amounts != null) {
				// amounts come as triplets: quantity, purchase order line ID, record passive stock flag
				Iterator it = amounts.iterator();
				while(it.hasNext()) {
					// The cancel amounts come as a flat list and each pass consumes three
					// elements, so the list length must be a multiple of three.
					int qty = ((Integer) it.next()).intValue();
					long purchaseLineID = ((Long) it.next()).longValue();
					// The flag is compared as text, so only the string "Y" turns passive stock
					// handling on; any other value, including lower case, counts as no.
					boolean recordPassiveStock = "Y".equals(it.next().toString());
					updateDirectIssueQuantitiesForCancelWorkOrder(purchaseLineID, gradeNew.getID(), qty, recordPassiveStock);
				}
			}
		}
		// The work order is loaded here, after the direct issue step, to read its reason code,
		// origin, delivery source and reference number for the remaining steps.
		WorkOrder wo = new WorkOrder(workOrderID);
		pdWorkOrder.loadInfo(wo);
		pdReasoncode.loadInfo(wo.getReasonCode());
		// For a reason code with inventory trigger 6 the buy-out charge records of the replacement
		// are deleted when that module is licensed, and the replacement work order lines are
		// updated in either case.
		if(wo.getReasonCode() != null && wo.getReasonCode().getInventoryTrigger() == 6) {
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
				MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
				mbyoProcessing.deleteAllMBYOforReplacementWorkOrder(workOrderID);
			}
			pdWorkOrder.updateReplacementWOLs(wo.getID());
		}
		// Mounting and dismounting orders skip the budget release; for other work orders
		// createWearerBudgetTransaction still returns early unless the budget module and the
		// customer's budget setting apply.
		if(!isMountingOrder && !isDismountingOrder)
			createWearerBudgetTransaction(wo);
		// Runs only for work orders delivered from 2 when the apparel interface module is licensed
		// or the origin is 8, and then only for lines linked to a purchase order line.
		if((hasModuleApparel || wo.getOrigin() == 8) && wo.getDeliverFrom() == 2L) {
			wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrderID));
			if(wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty()) {
				Iterator it = wo.getAllWorkOrderLines().iterator();
				WorkOrderLine wol = null;
				while(it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// The open quantity is ordered minus filled minus cancelled: 10 ordered, 4
					// filled and 1 cancelled give 5 to release on the purchase order line.
					int qtyToCancel = wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled();
					if(wol.getPurchaseOrderLine() != null)
						updateQuantityForCancelWorkOrder(wol.getPurchaseOrderLine().getID(), qtyToCancel, wol.getProduct().isRecordPassiveStock());
				}
			}
		}
		// Back order lines of the work order are cancelled only when advanced purchasing is
		// licensed.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			backOrderProcessing.cancelBackOrderLinesForWorkOrder(wo);
		}
		// With the facility service module, new or in-progress packing notes linked to the work
		// order are cancelled too.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE))
			pdPackingNote.cancelPnNewInProgressLinked(workOrderID);

		// Handling the "IncreaseOfWearerInventory" flag on work orders
		resetWIMaxInvForCancelIncreaseWO(workOrderID, -1, cancelIncreaseOfMaxInventoryWO);

		// The DAO receives whether this is a mounting or dismounting order and the web user ID,
		// which is -1 when none is given.
		pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID, isMountingOrder || isDismountingOrder, webUserId);
		// Dismounting orders keep their per-grade stock reservations; all others release them,
		// subject to the work order picking check in decreaseStockReservationPerGradeForWorkOrder.
		if(!isDismountingOrder)
			decreaseStockReservationPerGradeForWorkOrder(workOrderID);
		// Purchase orders generated from an origin-8 work order are cancelled last, and only when
		// the work order carries a reference number.
		if(wo.getOrigin() == 8 && wo.getReferenceNumber() != null)
			cancelPurchaseOrdersFromWO(wo);
	}

	/**
	 * Undoes raised maximum inventories of a cancelled work order, or of one line when a line ID
	 * is given; callers cancelling a whole work order pass -1. Nothing happens unless the caller
	 * asks for it.
	 */
	public void resetWIMaxInvForCancelIncreaseWO(long workOrderID, long workOrderLineID, boolean cancelIncreaseOfMaxInventoryWO) throws ServerArchipelException {
		if(!cancelIncreaseOfMaxInventoryWO)
			return;
		List<DTOIncreaseOfInventory> dtoIncreaseOfInventoryList = pdWorkOrder.getDtoIncreaseOfInventoryList(workOrderID, workOrderLineID);
		if(!ABSCollectionsUtils.isEmpty(dtoIncreaseOfInventoryList)) {
			for(DTOIncreaseOfInventory dtoIOI : dtoIncreaseOfInventoryList) {
				// Only entries whose previous and next maximum differ are reset, and each reset is
				// followed by a new wearer inventory movement recording it.
				if(dtoIOI.getPreviousMaxInventory() != dtoIOI.getNextMaxInventory()) {
					pdWorkOrder.resetWIMaxInventoryForCancelIncreaseWO(dtoIOI);
					pdWorkOrder.createNewWearerInventoryMovement(dtoIOI);
				}
			}
		}
	}

	/**
	 * Cancels the open work orders of a wearer inventory that has just been given a real inactive
	 * date, and stores the cancelled work order numbers on the inventory for the caller. It does
	 * nothing without the UNFCUSTOM module, with no inactive date, or with the ABS maximum date,
	 * which this code treats as having no end.
	 */
	public void cancelOpenWorkOrders(WearerInventory wearerInventory) throws ServerArchipelException {
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) || (wearerInventory.getDateInActive() == null) || ABSDateUtils.isABSMaxDate(wearerInventory.getDateInActive()))
			return;
		List<Long> canceledWorkOrderNumberList = new ArrayList<>();
		cancelOpenWorkOrders(wearerInventory.getID(), canceledWorkOrderNumberList);
		wearerInventory.setCanceledWorkOrderNumbers(canceledWorkOrderNumberList);
	}

	/**
	 * Variant that does not collect numbers; the null list tells the private method to skip
	 * recording.
	 */
	public void cancelOpenWorkOrders(long wearerInventoryID) throws ServerArchipelException {
		cancelOpenWorkOrders(wearerInventoryID, null);
	}

	/**
	 * For each open work order of the inventory, either cancels the whole work order or only one
	 * of its lines, depending on whether another line is still to be completed.
	 */
	private void cancelOpenWorkOrders(long wearerInventoryID, List<Long> canceledWorkOrderNumberList) throws ServerArchipelException {
		List<WorkOrder> openWorkOrderList = pdWorkOrder.getOpenWorkOrdersForWearerInventory(wearerInventoryID);
		for(WorkOrder wo : openWorkOrderList) {
			// Work orders in an in-progress status are skipped unless both settings checked by
			// isWoInProgressEligibleToCancel are 1.
			if(Status.usedForInProgressWorkOrder().contains(wo.getStatus().getCode()) && !isWoInProgressEligibleToCancel())
				continue;
			// With no other line to complete the whole work order is cancelled, as direct issue
			// when it is delivered from 1, and its number is collected if a list was given.
			if(!wo.hasAnotherWorkOrderLineToCompleteID()) {
				updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
				if(canceledWorkOrderNumberList != null)
					canceledWorkOrderNumberList.add(Long.valueOf(wo.getWorkOrderNumber()));
			} else {
				WorkOrderLine wol = new WorkOrderLine(wo.getWorkOrderLineNotLastAndOnlyOneID());
				pdWorkOrderLine.loadInfo(wol);
				// The chosen line's cancelled quantity grows by its open quantity: 6 ordered, 2
				// filled and 1 cancelled become 4 cancelled. Storing it through
				// updateWorkOrderLine lets purchase order lines, reservations, budget and emblems
				// follow the change.
				wol.setQuantityCancelled(wol.getQuantityCancelled() + (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled()));
				updateWorkOrderLine(wol);
			}
		}
	}

    /**
     * Releases the wearer budget a work order had reserved by writing one transaction per line. It
     * runs only with the wearer garment budget module, a wearer employment on the work order, and
     * a customer whose garment budget flag is set after the employment, wearer and customer have
     * been loaded.
     */
    public void createWearerBudgetTransaction(WorkOrder wo) throws ServerArchipelException 
    {    
        boolean hasWearerGarmentBudgetModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        if(!hasWearerGarmentBudgetModule)
            return;
        if (wo.getWearerEmployment() != null)         
        {
            pdWearerEmployment.loadInfo(wo.getWearerEmployment());
            pdWearer.loadInfo(wo.getWearerEmployment().getWearer());
            pdCustomer.loadInfo(wo.getWearerEmployment().getWearer().getCustomer());
            if (wo.getWearerEmployment().getWearer().getCustomer().isWearerGarmentsBudget())
            {
                java.sql.Date currentDate = Date.valueOf(LocalDate.now());
                long[] wearerActBudget = new long[4];
		// The preallocated array is replaced by the DAO result, which may be null; index 1 is read
		// as the actual budget and index 2 as the amount currently reserved.
		wearerActBudget = pdWearerEmployment.getWearerActualBudget(wo.getWearerEmployment().getID(),currentDate,currentDate);
                
                /**
                 * Create a WearerBudgetTransaction record for each work order line
                 */
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
                if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty())
                {
                    
                    Iterator it = wo.getAllWorkOrderLines().iterator();
                    WorkOrderLine wol = null;
                    while (it.hasNext())
                    {           
                        wol = (WorkOrderLine) it.next();
                        WearerBudgetTransaction wbt = new WearerBudgetTransaction();
                        wbt.setWearerEmployment(wo.getWearerEmployment());
                        wbt.setTransactionDate(currentDate);
                        wbt.setActualBudget(wearerActBudget != null ? (int)wearerActBudget[1] : 0);
                        
                        // The adjustment is minus the open quantity times the line's budget value:
                        // 3 open pieces at a value of 20 give -60.
                        wbt.setReservedAdjustment(-1 * (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled()) * wol.getWearerGarmentBudgetValue());
                        // Without a budget result the reserved total is just the adjustment, which
                        // is then clamped to 0 below.
                        wbt.setActualReserved(wearerActBudget != null ? (int)wearerActBudget[2] + wbt.getReservedAdjustment() : wbt.getReservedAdjustment());
                        if (wbt.getActualReserved() < 0)
                            wbt.setActualReserved(0);

                        // The running reserved total is carried to the next line: with 100
                        // reserved and lines of -60 and -50, the records hold 40 and then 0,
                        // because -10 is clamped.
                        if(wearerActBudget != null) wearerActBudget[2] = wbt.getActualReserved();
                        wbt.setOrigin((byte)7);
                        wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
                        wbt.setProduct(wol.getProduct());
                        // Lines with nothing open give a zero adjustment and write no record.
                        if (wbt.getReservedAdjustment() != 0)
                        {
                            pdWearerBudgetTransaction.create(wbt);
                        }
                    }
                }
            }            
        }
    }
    
    /**
     * Removes the stock reservations a work order holds, unless work order picking is in use. When
     * picking is off, the per-grade reservations are released through the DAO and each emblem
     * line's reservation is deleted through a reservation helper initialised for the session
     * plant.
     */
    public void decreaseStockReservationPerGradeForWorkOrder(long workOrderID) throws ServerArchipelException
    {
        boolean useWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");
        WorkOrder wo = new WorkOrder(workOrderID);
        pdWorkOrder.loadInfo(wo);
        if (wo.getProcessingStockRoom() != null) {
           // The stock room is reloaded because the work order carries only its ID; its own
           // picking flag then overrides the global USEWORKORDERPICKING setting.
           wo.setProcessingStockRoom(garmentService.genericLoadInfo(wo.getProcessingStockRoom().getID(),StockRoom.class));
           useWorkOrderPicking = wo.getProcessingStockRoom().isUseWorkorderPicking();
        }   
        if (!useWorkOrderPicking)
        {
            pdWorkOrder.updateStockReservationsPerGradeForCancel(workOrderID);
            List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(workOrderID);
            if (emblems!=null && !emblems.isEmpty())
            {
                ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
                reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
                Iterator<WorkOrderLineEmblem> it = emblems.iterator();
                while (it.hasNext())
                {
                    WorkOrderLineEmblem embl = it.next();
                    reserve.deleteWorkOrderLineEmblemReservation(embl.getID());
                }
            }
        }
    }
    
    /**
     * Gives back a cancelled quantity on a purchase order line delivered from stock. It acts only
     * while the purchase order header has status code 10; other statuses leave the line untouched.
     */
    public void updateQuantityForCancelWorkOrder(long purchaseLineID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
        pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus());
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        if (status.equals("10"))                    
        {
            // The DAO returns the quantity it actually cancelled, and that value, not the
            // requested one, is taken off the ordered counter below.
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityCancelledDeliverFromStock(purchaseLineID, qty);
            if (recordPassiveStock)
            {
                // The reservation is looked up for the header's stock room, the line's product,
                // size and grade, and no customer (false, -1); when none exists the counter is not
                // touched.
                StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.
                            getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), 
                                                        line.getSizeDefinition().getID(), false, -1, line.getQualityGrade().getID());
                if (srg != null)
                {
                    pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), qtyCancelled, line.isUniqueitem());
                }
            }
        }        
    }
    
    /**
     * Same as updateQuantityForCancelWorkOrder but for direct issue quantities. The reservation
     * here belongs to the header's customer when it has one, and the grade comes from the caller,
     * which in this class is the grade with priority 1.
     */
    public void updateDirectIssueQuantitiesForCancelWorkOrder(long purchaseLineID, long gradeID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
        pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus());
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        if (status.equals("10"))
        {
            // Only the quantity the DAO reports as taken off is applied to the direct issue
            // counter of the reservation.
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityOrderedDirectIssue(purchaseLineID, qty);
            if (recordPassiveStock)
            {
                StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.
                            getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), 
                                                        line.getSizeDefinition().getID(), (line.getPurchaseOrderHeader().getCustomer() != null), 
                                                        (line.getPurchaseOrderHeader().getCustomer() == null ? -1 : line.getPurchaseOrderHeader().getCustomer().getID()), gradeID);
                if (srg != null)
                {
                    pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srg.getID(), qtyCancelled, line.isUniqueitem());
                }
            }            
        }
    }
  
    /**
     * Cancels the purchase order generated from an origin-8 work order, copying each line's
     * cancelled quantity from the matching work order line and lowering the per-grade ordered
     * counters. Exceptions are passed to ExceptionHandlerServer.handle.
     */
    public void cancelPurchaseOrdersFromWO(WorkOrder wo) throws ServerArchipelException
    {
        try
        {
            // The status with code 50 is both the status that makes the purchase order count as
            // already done and the one it is moved to.
            long statusID = appServerCache.getStatusID("PO", "50", getSession().getLocale());
            PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
            pdPurchaseOrderHeader.loadInfo(po);
            boolean updatePOStatus = true;
            if (po.getStatus().getID() != statusID)
            {
                List lines = pdPurchaseOrderLine.loadAll(po.getID());
                if (lines != null)
                {
                    Iterator it2 = lines.iterator();
                    
                    while (it2.hasNext())
                    {
                        PurchaseOrderLine line = (PurchaseOrderLine) it2.next();
                        // The matching work order line is found by work order, product, size,
                        // unique flag and grade; the code expects a match for every purchase order
                        // line.
                        WorkOrderLine wol = pdWorkOrderLine.getWOLForCancelPO(wo.getID(),line.getProduct().getID(), line.getSizeDefinition().getID(), 
                                                                              line.isUniqueitem(),line.getQualityGrade().getID());   
                        line.setQuantityCancelled(wol.getQuantityCancelled());
                        // The line's cancelled quantity was set to the work order line's just
                        // before, so both branches give that same value: with 3 cancelled on the
                        // work order line, mCancelled is 3.
                        int mCancelled = (((line.getQuantityOrdered() - wol.getQuantityCancelled()) >= 0) && (wol.getQuantityCancelled() > line.getQuantityCancelled()) ? wol.getQuantityCancelled() : line.getQuantityCancelled());
                        // The direct issue part cannot exceed what was ordered for direct issue: 3
                        // cancelled with 2 ordered for direct issue takes 2 off the direct issue
                        // counter.
                        int mCancelledDirectIssue = Math.min(mCancelled, line.getQuantityOrderedDirrectIssue());
                        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.
                            getStockReservationPerGrade(po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
                                                        (po.getCustomer() != null),(po.getCustomer() == null ? -1 : po.getCustomer().getID()), line.getQualityGrade().getID());   
                        if (srg != null)
                        {
                            if (line.isUniqueitem())
                            {
                                // Counters are clamped at 0, so cancelling more than is recorded
                                // as ordered leaves 0 rather than a negative count.
                                srg.setQtyUniqueOrdered(Math.max(0, srg.getQtyUniqueOrdered() - mCancelled));
                                srg.setQtyUniqueOrderedDirectIssue(Math.max(0, srg.getQtyUniqueOrderedDirectIssue() - mCancelledDirectIssue));
                            }
                            else
                            {
                                srg.setQtyNonUniqueOrdered(Math.max(0, srg.getQtyNonUniqueOrdered() - mCancelled));
                                srg.setQtyNonUniqueOrderedDirectIssue(Math.max(0, srg.getQtyNonUniqueOrderedDirectIssue() - mCancelledDirectIssue));
                            }
                            pdStockReservationPerGrade.store(srg);
                        }
                        // Any filled quantity on a matched work order line keeps the header in its
                        // current status; the cancelled quantities are still stored.
                        if (wol.getQuantityFilled() > 0) updatePOStatus = false;
                        line.setQuantityCancelled(mCancelled);
                        pdPurchaseOrderLine.store(line);
                        if (hasModuleAdvancedPurchasing())
                        {
                            PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
                            purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line); 
                        }
                    }                                                  
                }
                // Only when nothing was filled does the header move to status 50 with today's
                // cancel date and the session user; it is stored in both cases.
                if (updatePOStatus)
                {
                    po.setStatus(new Status(statusID));
                    po.setCancelDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
                    po.setCancelUser_id(getSession().getSysUserProfile().getID());
                }  
                pdPurchaseOrderHeader.store(po);                 
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    /**
     * Cancels a whole work order, as direct issue when it is delivered from 1, without resetting
     * maximum inventory increases. Failures go to handleWithLogOnly with a resource text instead
     * of being thrown to the caller.
     */
    public void cancelWorkOrder(WorkOrder wo) 
    {
        try
        {
            updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgWork_Order_cannot_be"));
        }
    }
    
    public void updateWorkOrderExecutedBy(long woID) throws ServerArchipelException
    {
        pdWorkOrder.updateWorkOrderExecutedBy(woID);
    }
    /**
     * Stores the wearer and updates the flag on WearerInventory and the status of the lockers connected to its employments.
     * Optionally cancels the open work orders of the wearer and releases its lockers when it becomes inactive.
     * 
     *  lockerAvailability counts, per locker ID, how many connections have already been released (positive)
     *  or taken (negative) during this call, so that the number of connected employments read from the
     *  database can be corrected before deciding whether a locker becomes available.
     * @throws ServerArchipelException
     */
    public void updateWearerAndLockerOnTrans(PersistentObject obj, boolean bUpdateWearerInventory, boolean cancelWorkOrders, boolean releaseLockers, boolean isComingFromPDA) throws ServerArchipelException
    {
        try
        {
            // The object must be a Wearer whose employments are loaded; each employment is checked
            // for locker changes against its stored version.
            Wearer wearer = (Wearer) obj;
            List<WearerEmployment> empl = wearer.getWearerEmployments();
            ArrayList<WearerEmployment> emplToAdd = null;
            
            Map<Long, Integer> lockerAvailability = new HashMap<>();
            lockerAvailability.put(null, 0);
            
            if (empl != null && !empl.isEmpty())
            {
                Iterator<WearerEmployment> it = empl.iterator();
                WearerEmployment we = null;
                WearerEmployment prevWe = null;
                Locker prevLocker, currLocker, prevExternalLocker, currExternalLocker = null;
                    
                while (it.hasNext())
                {
                    we = it.next();
                    //if the wearer becomes inactive and lockers are to be released, then remove its association to any locker 
                    if (wearer.isChangeDateInactive())
                    {
                        // A date inactive equal to the ABS maximum date means the inactive date
                        // was cleared; lockers are then kept and only the inventories' update
                        // flags change.
                        boolean dateInactiveEmptied = ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0;
                        setDbUpdateFlagOnWearerInventory(wearer, we, dateInactiveEmptied);
                        
                        // Lockers are released only when the wearer becomes inactive with a real
                        // date and the caller asked to release them.
                        if (!dateInactiveEmptied && releaseLockers) 
                        {
                            // External lockers are handled only for customers whose main customer
                            // type is 3.
                            if (wearer.getCustomer().getMainCustomerType() == 3 && we.getExternalLocker() != null)
                            {
                                updateLockerToAvailable(we.getExternalLocker(), lockerAvailability);
                                we.setExternalLocker(null);
                            }
                            if (we.getLocker() != null)
                            {
                                updateLockerToAvailable(we.getLocker(), lockerAvailability);
                                // A released locker's delivery point moves onto the employment,
                                // falling back to the distribution point's delivery point when the
                                // locker has none.
                                we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                                if (we.getDeliveryPoint() == null)
                                {
                                    we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                                }
                                we.setLocker(null);
                            }                        
                        }
                    }
                    
                    currLocker = we.getLocker();
                    currExternalLocker = we.getExternalLocker();
 
                    // Employments with an ID exist in the database and are compared with their
                    // stored state; those without one are new and are only collected.
                    if (we.getID() > 0) 
                    {
                        //If previous and new lockers are different, then set the previous one to be available again
                        prevWe = new WearerEmployment(we.getID());
                        pdWearerEmployment.loadJustInfo (prevWe);
                        prevLocker = prevWe.getLocker();
                        prevExternalLocker = prevWe.getExternalLocker();
                        // A stored locker that was removed or replaced is released; releasing it
                        // again after the inactive branch above is corrected by the count in
                        // lockerAvailability.
                        if (prevLocker != null)
                        {
                            if (currLocker == null || currLocker.getID() != prevLocker.getID())
                            {
                                updateLockerToAvailable(prevLocker, lockerAvailability);
                            }
                        }
                        // An external locker swap releases the old one and marks the new one used;
                        // an external locker added to an employment that had none is marked used
                        // when it has an ID.
                        if (wearer.getCustomer().getMainCustomerType() == 3)
                        {
                            if (prevExternalLocker != null)
                            {
                                if (currExternalLocker == null || currExternalLocker.getID() != prevExternalLocker.getID())
                                {
                                    updateLockerToAvailable(prevExternalLocker, lockerAvailability);
                                    if (currExternalLocker != null)
                                    {
                                        updateLockerToUsed(currExternalLocker, lockerAvailability);
                                    }
                                }
                            }
                            else if (currExternalLocker != null && currExternalLocker.getID() > 0)
                            {
                                updateLockerToUsed(currExternalLocker, lockerAvailability);
                            }
                        }
                        
                    }
                    else
                    {
                        // New employments are gathered in emplToAdd; their lockers are still
                        // handled by the code after this branch.
                        if (emplToAdd == null) 
                        {
                            emplToAdd = new ArrayList<>();
                        }
                        emplToAdd.add(we);
                    }
                    // A locker with an ID is marked used. A locker without one is new: it first
                    // gets a delivery point, then it is created as used.
                    if (currLocker != null)
                    {
                        //Update the status of the new locker to be 'used'
                        if (currLocker.getID() > 0)
                        {
                            updateLockerToUsed(currLocker, lockerAvailability);
                        }
                        else
                        {
                            if (currLocker.getDeliveryPoint() == null)
                            {
                                // The delivery point comes from another locker of the same bank
                                // for this customer when the DAO finds one (ID above 0), otherwise
                                // from the employment's distribution point.
                                long id = pdLocker.getBankDeliveryPoint(currLocker.getBank(), wearer.getCustomer().getID());
                                if (id > 0)
                                {
                                    currLocker.setDeliveryPoint(new DeliveryPoint(id));
                                }
                                else
                                {
                                    DistributionPoint dp = genericLoad(we.getDistributionPoint().getID(), DistributionPoint.class);
                                    currLocker.setDeliveryPoint(dp.getDeliveryPoint());
                                }
                            }                   
                            insertLockerToUsed(currLocker, lockerAvailability);
                        }
                        we.setLocker(currLocker);
                    }
                }
            }
            // the flag is removed if the wearer is activated again (date inactive emptied)
            // otherwise, if the wearer has no flag yet, the automatic inactive flag is assigned from the date inactive
            if(wearer.isChangeDateInactive())
            {
                if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0)
                {
                    wearer.setFlag(null);
                    wearer.setFlagStartDate(null);
                }
                else if (wearer.getFlag() == null){
                    Flag flag = appServerCache.getAutoFlag(8);
                    if (flag != null)
                    {
                        wearer.setFlag(flag);
                        wearer.setFlagStartDate(wearer.getDateInactive());
                    }
                }
            }
            // The customer's garment budget flag is refreshed from the database before the wearer
            // is stored, instead of relying on what the caller sent.
            wearer.getCustomer().setWearerGarmentsBudget(pdCustomer.isWearerGarmentBudget(wearer.getCustomer().getID()));
            pdWearer.store(wearer);

            //cancel the work orders of this wearer
            List<Long> canceledWorkOrderNumberList = new ArrayList<>();
            // Work orders are cancelled only after the wearer has been stored.
            if (cancelWorkOrders) {
                boolean isWoInProgressEligibleToCancel = isWoInProgressEligibleToCancel();
                // The query for open work orders gets whether the wearer carries automatic flag 8,
                // compared with equals.
                boolean checkForWorkorderInProgress = appServerCache.getAutoFlag(8).equals(wearer.getFlag());
                List<WorkOrder> openWorkOrderList = pdWorkOrder.getOpenWorkOrders(wearer.getID(), checkForWorkorderInProgress);
                for (WorkOrder wo : openWorkOrderList)
                {
                    // Only PDA callers are subject to the in-progress check and get cancelled
                    // numbers recorded; other callers cancel every open work order returned.
                    if (!isComingFromPDA) {
                        // work order will be cancelled regardless of workorder status
                        updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
                    } else {
                        // work order in progress and not eligible to cancel -> skip
                        if ((obvatia.bl.delivery.Status.usedForInProgressWorkOrder().contains(wo.getStatus().getCode()) &&
                                !isWoInProgressEligibleToCancel)) {
                            continue;
                        } else {
                            // otherwise the work order is cancelled and its number is recorded
                            updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
                            canceledWorkOrderNumberList.add(Long.valueOf(wo.getWorkOrderNumber()));
                        }
                    }

                }
            }
            // The numbers are set on the wearer for PDA callers only, where the caller reads them
            // back.
            if (isComingFromPDA) {
                wearer.setCanceledWorkOrderNumbers(canceledWorkOrderNumberList);
            }
            // The reservation value information of the wearer's unique items is reset when the
            // wearer asks for it.
            if (wearer.isRemoveResValueFromUI())            
            {
                pdUniqueItem.updateUIResValInfoForWearer(wearer.getID());
            }
            
            // With bUpdateWearerInventory the wearer's inactive date becomes the end date of its
            // inventories.
            if (bUpdateWearerInventory)
            {
                pdWearerInventory.updateWearerInventoriesEndDate(wearer.getID(), wearer.getDateInactive());
                // A reactivation outside the PDA path also lets the DAO attach or remove unique
                // item flags for the whole wearer.
                if(!isComingFromPDA && wearer != null && wearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
                    pdWearerInventory.attachOrRemoveFlagUniqueItem(null, true, null, wearer); 
                }
            }          
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    
    /**
     * Frees a locker only when at most one connection remains after subtracting the releases
     * already made in this call. Example: a locker shared by 2 employments; the first release
     * gives 2 - 0 = 2, so it stays used and its entry becomes 1; the second gives 2 - 1 = 1, so it
     * becomes available with status 1 and no connected employment. The entry is incremented
     * whether or not the locker was freed.
     */
    private void updateLockerToAvailable(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException 
    {
        Integer la = lockerAvailability.get(locker.getID());
        if ((pdLocker.getNoOfConnectedEmployments(locker.getID()) - (la == null ? 0 : la)) <= 1)
        {
            pdLocker.loadInfo(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.storeInfo(locker);
        }
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la) + 1); 
    }

    
    /**
     * Marks an existing locker used with status 2 and decrements its entry, so a locker taken in
     * this call counts as one more connection when a later release is checked.
     */
    private void updateLockerToUsed(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException 
    {
        pdLocker.loadInfo(locker);
        locker.setLockerStatus((short) 2);
        pdLocker.storeInfo(locker);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la) - 1);
    }
    
    
    /**
     * Creates a new locker as used and puts the generated ID on the object; its entry is keyed by
     * that new ID and starts at -1.
     */
    private void insertLockerToUsed(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException 
    {
        locker.setLockerStatus((short) 2);
        long id = pdLocker.create(locker);
        locker.setID(id);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la) - 1); 
    }
    
    /**
     * Recalculates the reservations of the given work orders without forcing the recalculation.
     *
     * @param pl the callback object passed on to the recalculation
     * @param workOrders the work orders whose reservations will be recalculated
     * @param dialogCode the code of the calling dialog
     * @throws ServerArchipelException 
     */
    public void recalculateReservations(CallbackObject pl, ArrayList workOrders, String dialogCode) throws ServerArchipelException
    {
        recalculateReservations(pl,workOrders,dialogCode,false);
    }

	/**
	 * Rebuilds the reservations of each given work order: what it holds is released, the
	 * reservation timestamp is set to now and, for work orders delivered from 2, each line and
	 * each emblem line is reserved again. Progress goes to a logging listener that is ended in
	 * finally; any exception rolls back the transaction, adds a message and goes to
	 * ExceptionHandlerServer.handle before returning.
	 */
	public void recalculateReservations(CallbackObject pl, ArrayList workOrders, String dialogCode, boolean forceRecalculation) throws ServerArchipelException {
		ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", getSession().getLocale());
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "RecalculateReservations", getSession(), true);
		proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR" ) + "\n");
		proxyPL.startProcess();
		Iterator it = null;
		Iterator itWOL = null;
		WorkOrder wo = null;
		WorkOrderLine wol = null;
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class );
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		proxyPL.setNoOfUnitsBar(workOrders.size());
		try {
			for (it = workOrders.iterator(); it.hasNext(); ) {
				wo = (WorkOrder) it.next();
				// The caller's recalculate flag is captured before the work order is loaded, so
				// the pick list check uses the value the caller set.
				boolean couldRecalculateReservations = wo.isRecalculateReservations();
				pdWorkOrder.load(wo);
				// A work order whose pick list is printed is skipped with a message, unless the
				// caller marked it for recalculation.
				if (wo.isPickListPrinted() && !couldRecalculateReservations) {
					proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " " + wo.getWorkOrderNumber() + "\n ");
					continue;
				} else {
					proxyPL.setMessage("\n" + resWO.getString("msgRemovedForWO" ) + " " + wo.getWorkOrderNumber()
							+ " " + resWO.getString("msgCustomerLC" ) + " " + (wo.getCustomer() != null ? "" + wo.getCustomer().getNumber() : " ")
							+ " " + resWO.getString("msgWearerLC" ) + " " + (wo.getWearerEmployment() != null ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ")
							+ " " + resWO.getString("msgEmploymentLC" ) + " " + (wo.getWearerEmployment() != null ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));
					// unreserve everything obligatory for the work order
					decreaseStockReservationPerGradeForWorkOrder(wo.getID());
					// update the reservation timeStamp
					pdWorkOrder.updateColumn("WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(),
							Timestamp.valueOf(LocalDateTime.now()), Types.TIMESTAMP);
					// Work orders not delivered from 2, or without lines, only lose their
					// reservations and get the new timestamp.
					if (!(wo.getAllWorkOrderLines() == null) && wo.getDeliverFrom() == 2) {
						// book the workOrder lines
						itWOL = wo.getAllWorkOrderLines().iterator();
						proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());
						while (itWOL.hasNext()) {
							proxyPL.setMessage("\n" + resWO.getString("msgRecalculateWOR" ) + " " + wo.getWorkOrderNumber()
									+ " " + resWO.getString("msgCustomerLC"  ) + " " + (wo.getCustomer() != null ? "" + wo.getCustomer().getNumber() : " ")
									+ " " + resWO.getString("msgWearerLC"  ) + " " + (wo.getWearerEmployment() != null ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ")
									+ " " + resWO.getString("msgEmploymentLC"  ) + " " + (wo.getWearerEmployment() != null ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));
							wol = (WorkOrderLine) itWOL.next();
							// recalculate the required number of products
							wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());
							// The line object passed in has its ordered quantity lowered by the
							// filled quantity just before, so only what is still to come is
							// reserved: 8 ordered with 3 filled reserves 5.
							reserve.makeWorkOrderLineReservation(wol, wo, false, forceRecalculation);
							proxyPL.incrementSubUnitsBar();
						}
						// book the emblems for a wo
						List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
						if ((emblems != null) && !emblems.isEmpty()) {
							WorkOrderLineEmblem embl;
							Iterator<WorkOrderLineEmblem> it2 = emblems.iterator();
							while (it2.hasNext()) {
								embl = it2.next();
								reserve.makeWorkOrderLineEmblemReservation(embl);
							}
						}
					}
				}
				proxyPL.incrementBar();
			}
		} catch (Exception ex) {
			Transaction.rollback();
			if (proxyPL != null) {
				proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// The listener is ended in every case, including after an exception and after a
			// skipped work order.
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Maps the WEBACTIVATEREPLACEFLAG setting onto the replacement activate flag: 1, 2 and 3 pass
	 * through, any other value, such as 0, becomes 1.
	 */
	private static int returnActivateReplacementFlagForSystemSetting(int ssActivateReplacementFlag) {
		switch (ssActivateReplacementFlag) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return 1;
		}
	}

	/**
	 * Builds one replacement selection from a wearer inventory and the positional data list sent
	 * by the web. Current values come from the inventory and its employment, which must be loaded;
	 * indexes 9 to 16 hold the destination product, size, finishing method, maximum inventory,
	 * changes per week, emblem template, a list of modification IDs and a start date as a long.
	 */
	private static ReplacementRenewal populateReplacementRenewal(WearerInventory wi, List data) {
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setProduct(wi.getProduct());
		rr.setWearerEmployment(wi.getWearerEmployment());
		rr.setEmploymentNr(wi.getWearerEmployment().getSequenceNumber());
		rr.setDepartment(wi.getWearerEmployment().getDistributionPoint().getDepartment());
		rr.setFunction(wi.getWearerEmployment().getWearerFunction());
		rr.setStartDate(wi.getWearerEmployment().getWearer().getDateActive());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setNrChanges(wi.getChangesPerWeek());
		rr.setMaxInventory(wi.getMaxInventory());
		// The casts require Long values at these positions, including the counts read at 12 and
		// 13, which are then narrowed to int.
		long destProductID = (Long) data.get(9);
		long destSizeID = (Long) data.get(10);
		long destFinishMethID = (Long) data.get(11);
		int destMaxInv = ((Long) data.get(12)).intValue();
		int destChanges = ((Long) data.get(13)).intValue();
		long destEmblemID = (Long) data.get(14);
		ArrayList destModifications = (ArrayList) data.get(15);
		long destStartDate = (Long) data.get(16);
		// A destination ID of 0 or less leaves that destination unset, except the emblem template,
		// which is always wrapped whatever its ID.
		if (destProductID > 0) {
			rr.setDestProduct(new Product(destProductID));
		}
		if (destSizeID > 0) {
			rr.setDestSize(new SizeDefinition(destSizeID));
		}
		if (destFinishMethID > 0) {
			rr.setDestFinishingMethod(new FinishingMethod(destFinishMethID));
		}
		rr.setDestMaxInventory(destMaxInv);
		rr.setDestChangesPerWeek(destChanges);
		rr.setDestEmblemTemplate(new EmblemTemplate(destEmblemID));
		// Modifications are applied only when exactly three IDs are present, and a non-positive ID
		// leaves its slot empty.
		if (destModifications != null && destModifications.size() == 3) {
			long id1 = (Long) destModifications.get(0);
			long id2 = (Long) destModifications.get(1);
			long id3 = (Long) destModifications.get(2);
			if (id1 > 0) {
				rr.setDestModification(0, new Modification(id1));
			}
			if (id2 > 0) {
				rr.setDestModification(1, new Modification(id2));
			}
			if (id3 > 0) {
				rr.setDestModification(2, new Modification(id3));
			}
		}
		rr.setDestStartDate(ABSDateUtils.fromLongToDate(destStartDate));
		return rr;
	}

	/**
	 * Sends generated work orders to the web user, through the message agent when MessageService
	 * allows it, otherwise by e-mail with a PDF. Returns true when nothing failed; an exception is
	 * logged by its message and becomes false, so a failed send never stops the caller.
	 */
	public boolean sendWorkOrderViaEmailFromWEB(List<WorkOrder> workOrderList, long webUserID) {
		try {

			if (getBean(MessageService.class).useMessageAgent(5, -1)) {
				getBean(MessageWebPortalService.class).fillMessageDetailsForWebWO(workOrderList, webUserID);
			} else {
				sendWorkOrderViaEmail(workOrderList, webUserID);
			}

			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			return false;
		}
	}

	/**
	 * Creates a replacement work order for one wearer inventory from the web app. data.get(0) is
	 * the wearer inventory ID and the rest feeds populateReplacementRenewal; the reason code,
	 * requested date, remark and reference come from replacementInfo.
	 */
	public DTOWorkOrderGenerationInfoForWeb replacementRenewalforWEB(long customerID, long wearerID, ArrayList data, DTOWoReplacementInfo replacementInfo, String webUserLoginName, long webUserID, BusinessUnit bu) throws ServerArchipelException {

		WearerInventory wi = new WearerInventory((Long) data.get(0));

		ReasonCode reasonCode = new ReasonCode(replacementInfo.getReasonCodeID());
		pdReasonCode.load(reasonCode);
		pdWearerInventory.load(wi);
		pdWearerEmployment.load(wi.getWearerEmployment());
		pdWearer.loadInfo(wi.getWearerEmployment().getWearer());
		// The web user's plant decides which plant's WEBACTIVATEREPLACEFLAG setting is read.
		Long currentPlantId = pdWEBUser.getWEBUserPlantID(webUserID);

		ArrayList<ReplacementRenewal> selections = new ArrayList<ReplacementRenewal>(1);
		selections.add(populateReplacementRenewal(wi, data));

		int sSettingValue = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(currentPlantId), "WEBACTIVATEREPLACEFLAG");
		int activateReplacementFlag = returnActivateReplacementFlagForSystemSetting(sSettingValue);
		String message = null;
		List<Long> workOrdersIDs = new ArrayList();
		// The default work order priority is looked up here and its ID put on the replacement DTO.
		OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);

			ReplacementRenewalProcedure rp = Main.getBean(ReplacementRenewalProcedure.class);
			DTOWoReplacement dto = new DTOWoReplacement(replacementInfo.getReference(), Date.valueOf(LocalDate.now()), ABSDateUtils.fromLongToDate(replacementInfo.getLRequestedDate()), reasonCode);
			dto.setCustomerID(customerID);
			dto.setSelections(selections);
			dto.setActivateFlag(activateReplacementFlag);
			dto.setRemark(replacementInfo.getRemark());
			dto.setPriorityID(orderPriority.getID());
			dto.setBusinessUnit(bu);
			ArrayList workorders = rp.replaceSelectionsForWebApp(null, wearerID, webUserID, webUserLoginName, dto);

			// The result is read by its size: null or empty means nothing was created, one element
			// is an error message, two elements are a message and the list of created work orders.
			// Every failure returns a single ID of -1 with sent false.
			if (workorders == null || workorders.isEmpty()) {
				workOrdersIDs.add(Long.valueOf(-1));
				return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, false, message);
			}

			ArrayList wos = null;
			if (workorders.size() == 1) {
				String obj = (String) workorders.get(0);
				workOrdersIDs.add(Long.valueOf(-1));
				return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, false, obj);
			} else if (workorders.size() == 2) {
				message = (String) workorders.get(0);
				wos = (ArrayList) workorders.get(1);
				if ((wos == null) || wos.isEmpty()) {
					workOrdersIDs.add(Long.valueOf(-1));
					return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, false, message);

				}
			}
			// An e-mail failure does not undo the work order; it only leaves sent false. Only the
			// first created work order's ID is returned.
			boolean sent = false;
			try {

				if (wos != null && !wos.isEmpty()) {
					if (replacementInfo.isSendEmail()) {
						sent = sendWorkOrderViaEmailFromWEB(wos, webUserID);
					}
					workOrdersIDs.add(Long.valueOf(((WorkOrder) wos.get(0)).getID()));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLog(ex.getMessage());
				sent = false;
			}
		 return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, sent, message);
	}

	/**
	 * Turns a work order generation result into the web response: with work orders it optionally
	 * e-mails them and returns all their IDs; without any it returns a single ID of -1 and sent
	 * false. The result's error message is passed through either way.
	 */
	public DTOWorkOrderGenerationInfoForWeb buildWorkOrderGenerationResponseAndSendEmail(DTOWoGenerationWeb dtoWo, WorkOrderGenerationResult woGenerationResult) throws ServerArchipelException {

		List<WorkOrder> workOrderList = woGenerationResult.getWorkOrderList();
		String errorMessage = woGenerationResult.getErrorMessage();

		if (workOrderList != null && !workOrderList.isEmpty()) {
			boolean sent = false;

			if (dtoWo.isSendWorkOrdersViaEMail()) {
				sent = sendWorkOrderViaEmailFromWEB(workOrderList, dtoWo.getWebUserID());
			}

			List<Long> workOrderIDs = workOrderList.stream().map(PersistentObject::getID).collect(Collectors.toList());

			return new DTOWorkOrderGenerationInfoForWeb(workOrderIDs, sent, errorMessage);
		} else {
			List<Long> workOrderIDs = new ArrayList<>();
			workOrderIDs.add(Long.valueOf(-1));
			return new DTOWorkOrderGenerationInfoForWeb(workOrderIDs, false, errorMessage);
		}
	}

	/**
	 * Stores a wearer edited from the web, with inactive date, flag, garment budget, dispenser and
	 * inventory handling around the store. Only the case where the wearer quits and the locker is
	 * released goes through updateWearerAndLockerOnTrans, with inventory update and work order
	 * cancelling, outside the PDA path.
	 */
	public void updateWearer(final Wearer wearer, boolean quit, long webUserID, boolean releaseLocker) throws ServerArchipelException {
		try {
			if (quit && releaseLocker) {
				updateWearerAndLockerOnTrans(wearer, true, true, true, false);
			} else {
				Wearer prevWearer = new Wearer(wearer.getID());
				pdWearer.loadInfo(prevWearer);
				// The stored wearer is compared with the new one: a different inactive date is a
				// change, and the ABS maximum date means the date was cleared.
				boolean dateInactiveChanged = ABSDateUtils.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0 ? true : false;
				boolean dateInactiveEmpty = ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0 ? true : false;
				// Quitting, or a new inactive date that is not cleared, sets automatic flag 8 from
				// the inactive date when that flag exists; clearing the date removes flag and
				// start date.
				if (quit || (dateInactiveChanged && !dateInactiveEmpty)) {
					Flag flag = appServerCache.getAutoFlag(8);
					if (flag != null) {
						wearer.setFlag(flag);
						wearer.setFlagStartDate(wearer.getDateInactive());
					}
				}
				if (dateInactiveChanged && dateInactiveEmpty) {
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
				}
				// Budget transactions are checked before the wearer is stored.
				pdWearer.checkGarmentBudgetTransaction(wearer, webUserID);
				if(ABSDateUtils.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0) {
					wearer.setChangeWearerGD(true);
					pdWearerEmployment.setWearer(wearer);
					for (Iterator<WearerEmployment> it = wearer.getWearerEmployments().iterator(); it.hasNext(); ) {
						WearerEmployment we = it.next();
						if (we.getGarmentDispenser() != null) {
							// Distribution point, department and cost center are loaded only when
							// missing, so the dispenser transactions get an employment whose cost
							// center is loaded.
							if (we.getDistributionPoint().getDepartment() == null) {
								pdDistributionPoint.loadInfo(we.getDistributionPoint());
							}
							if (we.getDistributionPoint().getDepartment().getCostCenter() == null) {
								pdDepartment.loadInfo(we.getDistributionPoint().getDepartment());
							}
							pdCostCenter.loadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
							pdWearerEmployment.createGDTransactionsForChangeWearer(we);
						}
						// Inventory update flags are only set here when the wearer reports a
						// changed inactive date; the store below carries them.
						if(wearer.isChangeDateInactive()) {
							boolean dateInactiveEmptied = ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0 ? true : false;
							setDbUpdateFlagOnWearerInventory(wearer, we, dateInactiveEmptied);
						}
					}
				}
				pdWearer.store(wearer);
				// Runs after the store and compares with prevWearer, the state read before the
				// change, to end or reopen inventories.
				updateEndDateWearerInventory(wearer, prevWearer);
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}			
		
	/**
	 * Approves one work order that is still in status 05: sets delivery source, start rent, reason
	 * code and approval data, then handles each line and its emblems. Deliver-from 8 is stored as
	 * 2 with every line filled and completed today. Returns false, with a message on proxyPL, when
	 * the status is no longer 05, a reservation is out of service, or anything throws; the
	 * progress bar advances once in every case. An approved origin-8 work order also confirms its
	 * purchase order when AUTOMPROCINTPO is above 0.
	 */
	public boolean approveOneWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrder wo, long deliverFrom, int startRent, ReasonCode reasonCode, boolean salesPriceDefined, double discount, boolean generatePO, boolean skipReasonCode, java.sql.Date startRentDate, Status status, ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO, PricesPDHelper pdPrices, boolean hasExtendedCustomerService) throws ServerArchipelException {
		boolean woApproved = true;
		boolean hasADVANCEDPURCHASING=systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
		try {
			
			// The caller's expected complete date is kept before the reload and put back when the
			// extended customer service is off, so that date is not lost to loadInfo.
			java.sql.Date expectedCompleteDate = wo.getExpectedCompleteDate();

			// The row is locked and then reloaded, so the status check below sees the stored
			// status.
			pdWorkOrder.lockAndGetUpdateInfo(wo);
			pdWorkOrder.loadInfo(wo);
			
			if (wo.getStatus().getID() != appServerCache.getStatusID("WO", "05", this.getSession().getLocale())) {
				proxyPL.setErrorMessage(wo.getWorkOrderNumber() + " " +  this.getResourceBundle().getString("msgAlreadyApproved")); 
				proxyPL.incrementBar();
				return false;
			}
		
			if (deliverFrom == 8) {
				wo.setDeliverFrom(2);
				wo.setCompletionDate(java.sql.Date.valueOf(LocalDate.now()));
			} else {
				wo.setDeliverFrom(deliverFrom);
				wo.setStartRentFrom(startRent);
				wo.setStartRentDate(startRentDate);
				wo.setSalesPriceDefined(salesPriceDefined);
				if (!skipReasonCode && reasonCode != null)
					wo.setReasonCode(reasonCode);			
			}
			wo.setStatus(status);
			wo.setApprovalUser(this.getSession().getSysUserProfile());
			wo.setApprovalTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			
			if(!hasExtendedCustomerService)	{
				if(expectedCompleteDate!=null) {
					wo.setExpectedCompleteDate(expectedCompleteDate);
				}
			}
					
			pdWorkOrder.store(wo);

			// Lines are loaded with flags that depend on generatePO; the line loop and the start
			// rent step below work on this list.
			wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), generatePO, generatePO, false, false, true));
		
			// With DETERMINESTARTRENT 1 or 2, lines without a start rent date of their own take
			// the approval's date.
			if (deliverFrom != 8 && startRentDate != null) {
				int  determineStartRent=systemSettingsAndModulesMgr.getIntSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(),"DETERMINESTARTRENT"); 
				wo.getAllWorkOrderLines().stream().forEach(wol1 -> {
					if((determineStartRent==1 || determineStartRent==2) && wol1.getStartRentDate()==null)
						wol1.setStartRentDate(startRentDate);
				}); 
			}
			
			// For origin-8 work orders with advanced purchasing, soft back order allocations are
			// deleted before new reservations are made.
			if(hasADVANCEDPURCHASING && wo.getOrigin()==8) {
				BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
				backOrderProcessing.deleteBackOrderAllocationsSoftlyReservedForWorkOrder(wo.getID());
			}
		
			if(wo.getAllWorkOrderLines() != null)	{
				ProductListPerCustomer 	plpc = null;
				GenericPrice gPrice = null;
				List<PriceListPerCustomer> sPriceLists = null;
				
				// The sales price list is looked up only when prices are defined and the work
				// order is not delivered from 8; billing method and customer are only put on plpc
				// when a price list was found.
				if (deliverFrom != 8 && salesPriceDefined) {
					plpc = new ProductListPerCustomer();
					sPriceLists = pdPrices.getAllActivePriceLists(wo.getCustomer(), 4, wo.getNeededDate(), PriceListPerCustomer.class);
					if (sPriceLists != null) {
						plpc.setBillingMethod(4);
						plpc.setCustomerID(wo.getCustomer().getID());			
					}
				}
	
				//For extended customer service
				long stockRoomID = -1;
				// For the extended customer service, -1 means unknown, the minimum future date is
				// today as a long, and customerType is 1 for origin 8, otherwise 0.
				long customerID = -1;
				long wearerID = -1;
				long businessUnitID = -1;
				long departmentID = -1;
				long lminimumFutureDate = -999;
				int customerType = 0;
				boolean woChanged = false;
	
				if(hasExtendedCustomerService) {
					stockRoomID = wo.getProcessingStockRoom().getID();
					customerID = wo.getCustomer() != null ? wo.getCustomer().getID() : -1;
					if(wo.getWearerEmployment() != null) {
						Wearer wearer = pdWearer.getWearerInfoFromWearerEmployment(wo.getWearerEmployment().getID());
						if(wearer != null)
							wearerID = wearer.getID();
					}
					businessUnitID = wo.getBusinessUnit().getID();
					if(wo.getDistributionPoint() != null) {
						// The department comes from the work order's distribution point when it
						// has one, otherwise from its wearer employment.
						Department department = pdDepartment.getDepartmentForCustomerDistributionPoint(customerID, wo.getDistributionPoint().getID(), false);
						if(department != null)
							departmentID = department.getID();
					}
					else if(wo.getWearerEmployment() != null) {
						departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wo.getWearerEmployment().getID());
					}
					lminimumFutureDate = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now()));
					customerType = wo.getOrigin() == 8 ? 1 : 0;
				}
	
				for(WorkOrderLine wol : wo.getAllWorkOrderLines()) {
					if(deliverFrom == 2)
					{
						// An out-of-service reservation marks the work order not approved and
						// skips that line; later lines are still reserved but none of them is
						// updated or stored.
						try {
							reserve.makeWorkOrderLineReservation(wol, wo);
						} catch (OutOfServiceException ex) {
							proxyPL.setErrorMessage(this.getResourceBundle().getString("msgApproveWorkOrder1") + " " + wo.getWorkOrderNumber() + " " + ex.getMessage());
							woApproved = false;
							continue;
						}
					}
					if(woApproved)
					{
						if (!skipReasonCode && reasonCode != null)
							wol.setReasonCode(reasonCode);
						
						// Deliver-from 8 lines are completed on the spot: filled becomes ordered
						// minus cancelled and the completion date is the work order's.
						if(deliverFrom == 8) {
							wol.setQuantityFilled(wol.getQuantityOrdered()- wol.getQuantityCancelled());
							wol.setCompletionDate(wo.getCompletionDate());
						}

						// Lines get a price from the active price lists for the needed date when
						// one is found; the discount is set in any case.
						if (deliverFrom != 8 && salesPriceDefined) {
							plpc.setProduct(wol.getProduct());
							plpc.setSizeDefinition(wol.getSizeDefinition());
							gPrice = pdPrices.findPriceForPriceLists(4, sPriceLists, plpc, wo.getNeededDate(), false);
							if (gPrice != null)
								wol.setSalesPrice(gPrice.getPrice());			
							wol.setDiscount(discount);	
						}
						
						if(hasExtendedCustomerService){
							long productID = wol.getProduct().getID();
							int prewash = wol.getPrewash();
							// Origin 6 forces merchandise type 1; prewash 1 needs a processing
							// business unit, which for origin 9 is the work order's own and
							// otherwise the one used for the product and customer.
							int typeOfMerchandise = wo.getOrigin() == 6 ? 1 : wol.getProduct().getTypeOfMerchandise();
							long processingBusinessUnitID = -1;
							if(prewash == 1) {
								processingBusinessUnitID = wo.getOrigin() == 9 ? businessUnitID : pdWearerInventory.getProcessingBUForWI(productID, customerID);
							}
							ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
							DTOWorkOrderDelivery dto = null;
							// Each date helper call is handled on its own, so a failed expected
							// date still leaves the internal shipping date to be computed.
							try {
								dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, false, processingBusinessUnitID, prewash, departmentID, typeOfMerchandise, customerType);
								if(dto.getDefaultDeliveryDate() != null) {
									wol.setExpectedDate(dto.getDefaultDeliveryDate());
								}
							} catch (ServerArchipelException e) {
								ExceptionHandlerServer.handle(e);
							}
							try {
								dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID, businessUnitID, lminimumFutureDate, prewash);
								wol.setInternalShippingDate(dto.getDefaultDeliveryDate());
							} catch (ServerArchipelException e) {
								ExceptionHandlerServer.handle(e);
							}
							// The work order's expected complete date becomes the latest line
							// date, the maximum date counting as unset: lines due on day 3 and day
							// 5 leave day 5 on a work order that had no date.
							if (ABSDateUtils.compareSQLDates(wol.getExpectedDate(), ABSDateUtils.getABSMaxDate()) != 0  && 
								(ABSDateUtils.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getExpectedCompleteDate(), ABSDateUtils.getABSMaxDate()) == 0))
							 {
								wo.setExpectedCompleteDate(wol.getExpectedDate());
								woChanged = true;
							}
							// The internal shipping date of the work order is raised the same way
							// from the line dates.
							if (ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0  &&
								(ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(),wo.getInternalShippingDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) == 0))
							{
								wo.setInternalShippingDate(wol.getInternalShippingDate());
								woChanged = true;
							}
						}
						wol.setApprovalStatus(1);
						// A failed store of one line is logged only, and the loop goes on with the
						// next line.
						try {
							pdWorkOrderLine.storeInfo(wol);
						} catch(Exception e1) {
							ExceptionHandlerServer.handleWithLogOnly(e1, "");
						}
					}
				}
				if(hasADVANCEDPURCHASING) {
					//Deliver from stock when reservations with quantity exist, otherwise deliver directly
					long	dlvfrom=(pdWorkOrderLineReservation.existWorkOrderlineReservationWithQty(wo.getID()))?2:1;
					// The delivery source is rewritten from the stored reservations, overriding
					// the value set during approval.
					pdWorkOrder.updateWorkOrderDeliverFromToStock(wo.getID(), dlvfrom);
				}
				// The work order is written again only when a line moved its expected or internal
				// shipping date.
				if (woChanged) {
					pdWorkOrder.storeInfo(wo);
				}
			}
			//Back Order Processing for Direct WOL
			if(wo.getAllWorkOrderLines() != null && deliverFrom == 1 && hasADVANCEDPURCHASING) {
				// Only direct deliveries with advanced purchasing send their lines to back order
				// processing.
				processBackOrdersForDirectPO(wo);
			}
		
			List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
		
			// Emblem reservations are made for every emblem line; an out-of-service failure marks
			// the work order not approved but does not stop the remaining emblems.
			if(emblems != null && !emblems.isEmpty()) {
				for(WorkOrderLineEmblem embl : emblems) {
					try {
						reserve.makeWorkOrderLineEmblemReservation(embl);
					} catch (OutOfServiceException ex) {
						proxyPL.setErrorMessage(this.getResourceBundle().getString("msgApproveWorkOrder") + " " + wo.getWorkOrderNumber() + " " + ex.getMessage());
						woApproved = false;					
					}	
				}
			}
		} catch (Exception ex) {
			proxyPL.setErrorMessage(this.getResourceBundle().getString("msgApproveWorkOrder") + " " + wo.getWorkOrderNumber() + " " + ex.getMessage());
			woApproved = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");					
		}
		proxyPL.incrementBar();
		
		// The confirmed delivery date held on the work order is copied to the purchase order
		// before confirmPurchaseOrder runs.
		if(woApproved && wo.getOrigin() == 8 && useAutomProcIntPO>0) {
			PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
			pdPurchaseOrderHeader.load(po);
			po.setConfirmDate(wo.getConfirmedDeliveryDateDummy());
			confirmPurchaseOrder(po);
		}
	
		return woApproved;
	}
	
	/**
	 * Sends every line of a direct work order to back order processing through a reservation
	 * helper for the session plant; the work order's lines must be loaded. Exceptions go to
	 * ExceptionHandlerServer.handle.
	 */
	public void processBackOrdersForDirectPO(WorkOrder wo) throws ServerArchipelException {
		//initialize needed data
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(this.getSession().getCurrentBusinessUnit().getPlant());
		Iterator it = wo.getAllWorkOrderLines().iterator();
		try {
			while(it.hasNext()) {
				WorkOrderLine wol = (WorkOrderLine)it.next();
				// The setting is read again for each line and switched off for origins 8 and 9.
				boolean useStockRoomPriority = systemSettingsAndModulesMgr.getBooleanSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
				if (wo.getOrigin() == 8 || wo.getOrigin() == 9)
					useStockRoomPriority = false;
				processBackOrdersForDirectPOPerWoLine(wo, reserve, wol, useStockRoomPriority);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);	
		}
	}
	
	/**
	 * Picks the purchase stock room for one line, using the work order's business unit or else the
	 * session's, then hands the open quantity (ordered minus cancelled) to back order processing
	 * with the customer-free reservation of the line's product, size and requested grade.
	 */
	public void processBackOrdersForDirectPOPerWoLine(WorkOrder wo, ReserveProductSizeGradeOnStock reserve, WorkOrderLine wol, boolean useStockRoomPriority) throws ServerArchipelException {
		long buID = -1;
		if (wo != null && wo.getBusinessUnit() != null)
			buID = wo.getBusinessUnit().getID();
		else
			buID = this.getSession().getCurrentBusinessUnit().getID();
	
		ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo, wol);	
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(stockrooms, false, wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1, useStockRoomPriority, buID);
			
		StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered()-wol.getQuantityCancelled(), wol.getRequestedGrade());
	}
	
	/**
	 * Confirms a purchase order. From status code 20 with a real confirm date it moves to 25 with
	 * the confirming user; the header is always stored, and with advanced purchasing its header
	 * confirmation record is updated or created.
	 */
	public void confirmPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		
		boolean updateLines = false;
		
		if(po.getStatus().getID() == appServerCache.getStatusID("PO", "20", this.getSession().getLocale()) &&
		    ABSDateUtils.compareSQLDates(po.getConfirmDate(), ABSDateUtils.getABSMaxDate()) != 0) {
			//Update poh and lines
			long statusID = appServerCache.getStatusID("PO", "25", this.getSession().getLocale());
			po.setStatus(new Status(statusID));
			po.setConfirmedUser_id(this.getSession().getSysUserProfile().getID());
			updateLines = true;
		}
		
		// The previous confirm date is read from the database before the header is stored, so
		// lines that carried the old header date can be moved along with it.
		java.sql.Date oldConfirmDate = pdPurchaseOrderHeader.getConfirmDateForPurchaseOrder(po.getID());
		pdPurchaseOrderHeader.storeInfo(po);	
		if(hasModuleAdvancedPurchasing()) {
			POHeaderConfirmation pohc = pdPOHeaderConfirmation.getConfirmationForPOH(po.getID());
			if(pohc != null) {
				pohc.setConfirmationTimestamp(java.sql.Date.valueOf(LocalDate.now()));
				pohc.setConfirmationUserID(this.getSession().getSysUserProfile().getID());
				pohc.setConfirmedDeliveryDate(po.getConfirmDate());
				pdPOHeaderConfirmation.store(pohc);
			}
			else
				pdPOHeaderConfirmation.createConfirmationForPO(po);
		}	
			
		// Lines are updated when the status moved or a confirm date is set at all.
		updateLines = updateLines || ABSDateUtils.compareSQLDates(po.getConfirmDate(), ABSDateUtils.getABSMaxDate()) != 0; 
	
		if(updateLines) {
			List lines = genericLoadAll(po.getID(), PurchaseOrderLine.class);
			if(lines != null) {
				ExpectedDeliveryDateHelper expectedDeliveryDateHelper =  Main.getBean(ExpectedDeliveryDateHelper.class);
				Iterator it = lines.iterator();
				while(it.hasNext()) {
					PurchaseOrderLine pol = (PurchaseOrderLine)it.next();
					// Only lines still unconfirmed (maximum date) or still on the old, real header
					// date are touched; lines with their own date are left alone.
					if (ABSDateUtils.compareSQLDates(pol.getConfirmedDate(), ABSDateUtils.getABSMaxDate()) == 0 || (ABSDateUtils.compareSQLDates(pol.getConfirmedDate(),oldConfirmDate) == 0 && ABSDateUtils.compareSQLDates(oldConfirmDate, ABSDateUtils.getABSMaxDate()) != 0)) {
						// Without advanced purchasing the confirmed quantity is ordered minus
						// cancelled. With it, a positive remainder of ordered minus cancelled
						// minus already confirmed becomes the confirmed quantity and gets a line
						// confirmation record: 10 ordered, 2 cancelled and 5 confirmed give 3.
						if(!hasModuleAdvancedPurchasing())
							pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled());
						else {
							if((pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityConfirmed()) > 0) {
								pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityConfirmed());
								pdPOLineConfirmation.createConfirmationForPOL(pol);
							}
						}
						pol.setConfirmationUser_id(this.getSession().getSysUserProfile().getID());
						pol.setConfirmedDate(po.getConfirmDate());
						//Update expected date with routines from helper
						expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmation(pol);
						// Each updated line gets the session user, the header's confirm date and
						// an expected date recalculated by the helper before it is stored.
						pdPurchaseOrderLine.store(pol);
					}
				}
			}
		}
	}

	/**
	 * With a complete confirmation this is confirmPurchaseOrder. Otherwise the latest line
	 * confirmation date decides: a header at status 20 moves to 25 with that date and each loaded
	 * line's expected date is recalculated; without any line confirmation, a header at 25 is
	 * unconfirmed. Other combinations change nothing.
	 */
	public void confirmPurchaseOrderAdvancedPurchasing(PurchaseOrderHeader po, boolean completeConfirmation) throws ServerArchipelException {
		//Flow for purchase order confirmation with advanced purchasing module
		if(completeConfirmation){
			confirmPurchaseOrder(po);
		}
		else {
			Date maxConfirmationDate = pdPOLineConfirmation.getPurchaseOrderLineConfirmationMaxDateForPO(po.getID());
			if(maxConfirmationDate != null){
				if(po.getStatus().getID() == appServerCache.getStatusID("PO", "20", this.getSession().getLocale()))
				{
					//Update poh and lines
					long statusID = appServerCache.getStatusID("PO", "25", this.getSession().getLocale());
					po.setStatus(new Status(statusID));
					po.setConfirmedUser_id(this.getSession().getSysUserProfile().getID());
					po.setConfirmDate(maxConfirmationDate);
				
					pdPurchaseOrderHeader.storeInfo(po);
					List lines = po.getAllPurchaseOrderLines();
					if(lines != null)
					{
						ExpectedDeliveryDateHelper expectedDeliveryDateHelper =  Main.getBean(ExpectedDeliveryDateHelper.class);
						Iterator it = lines.iterator();
						while(it.hasNext())
						{
							PurchaseOrderLine pol = (PurchaseOrderLine)it.next();
							expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmationAdvancedPurchasing(pol);
						}
					}
				}
			}
			else if(po.getStatus().getID() == appServerCache.getStatusID("PO", "25", this.getSession().getLocale())){
				//Unconfirm purchase order
				PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
				purchaseOrderProcessing.unconfirmPurchaseOrder(po);
			}
		}
	}	
	
	public boolean isWearerInventoryWFComplete(long wearerEmpID, long wearerFunctionID) throws ServerArchipelException {
		return pdWearerInventory.isWearerInventoryWFComplete(wearerEmpID, wearerFunctionID);
	}

	/**
	 * Looks for another line on the same purchase order with the same product, size, requested
	 * grade and unique flag, and returns its ID or -1. The line itself is left out by its ID.
	 */
	public long existsPOL(PurchaseOrderLine pol) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("purchaseOrderHeader", 1, Long.valueOf(pol.getPurchaseOrderHeader().getID()), 9);
		sc.addCondition("product", 1, Long.valueOf(pol.getProduct().getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(pol.getSizeDefinition().getID()), 9);
		sc.addCondition("requestedgrade_id", 1, Long.valueOf(pol.getQualityGrade().getID()), 9);
		sc.addCondition("uniqueitem", 1, pol.isUniqueitem() ? "Y" : "N", 9);
		sc.addCondition("purchaseorderline_id", 2, Long.valueOf(pol.getID()), 9);
		// With advanced purchasing, prewash and each present modification are added with the same
		// operator code 2 used for the ID condition.
		boolean hasAdvancedPurchasing = systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
		if (hasAdvancedPurchasing)
		{
			sc.addCondition("prewashbysupplier", 2, Integer.valueOf(pol.getPrewashBySupplier()), 9);
			if (pol.getModification1() != null)
				sc.addCondition("modification1", 2, Long.valueOf(pol.getModification1().getID()), 9);
			if (pol.getModification2() != null)
				sc.addCondition("modification2", 2, Long.valueOf(pol.getModification2().getID()), 9);
			if (pol.getModification3() != null)
				sc.addCondition("modification3", 2, Long.valueOf(pol.getModification3().getID()), 9);
		}
		try
		{
			ArrayList polList = pdPurchaseOrderLine.getCollection(sc);
			if (polList == null || polList.isEmpty())
				return -1;
			PurchaseOrderLine returnedPOL = (PurchaseOrderLine) polList.get(0);
			return returnedPOL.getID();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// Reached after an exception has been handled, and then returns -1 as if no line matched.
		return -1;
	}

	/**
	 * This method creates packing note and delivery histories for the confirm mounting
	 * order. The DIPs are retrieved from the work order
	 * @param mountingDate
	 * @param wo
	 * @param invoiceBusinessUnitID
	 * @param stdDeliv
	 * @throws ServerArchipelException 
	 */
	public void createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(Date mountingDate, WorkOrder wo, long invoiceBusinessUnitID, StandardDelivery stdDeliv) throws ServerArchipelException
	{
		// Both settings are read once: whether packing note lines get a line per delivery scheme,
		// and the pickup rule at temporary stops, where 2 or 3 allow the in-yearly-stop flag
		// below.
		boolean createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		int pickupStrEvenAtTempStop = systemSettingsAndModulesMgr.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");

		// create packing note 
		PackingNote pn = new PackingNote();
		// The packing note is numbered for the session business unit and dated on the mounting
		// date for production, delivery, original date and deadline, with status PN 30 and origin
		// 10.
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(mountingDate);
		pn.setDeliveryDate(mountingDate);
		pn.setOriginalDate(mountingDate);
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "30", getSession().getLocale())));
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDeliveryPoint(wo.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(stdDeliv.getPlantDepartment());
		pn.setTransportArticle(stdDeliv.getTransportArticle());
		pn.setSequenceNumber((byte) 1);
		// Occupancy comes from the work order's department, which must be loaded together with its
		// distribution point and delivery point.
		pn.setOccupancy(wo.getDepartment().getOccupancy());
		pn.setEmployee(null);
		pn.setProcessBU(getSession().getCurrentBusinessUnit());
		pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));
		pn.setRoute(wo.getRoute());
		pn.setDeadline(new Time(mountingDate.getTime()));
		pn.setRemark(wo.getDistributionPoint().getRemarkOnDeliveryNote(mountingDate));

		pn.setDeliveryRemark(false);
		pn.setOrigin(10);
		pn.setRouteControl(wo.getRouteControl());
		pn.setConsignmentNoteID(-1);
		pn.setStraightEvenReturn(false);
		pn.setShowOnInvoiceAppendix(false);

		pn.setStop(wo.getStop());
		
		logger.info("create packing note with number {}", pn.getNoteNumber());
		// The note is created before its lines so that each line and its straight even return can
		// refer to it.
		pdPackingNote.create(pn);

		// Ensures the note is rewritten with the straight even return flag at most once, however
		// many lines have delivery schemes.
		boolean pnUpdatedForStraightEvenReturn = false;
		if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty())
		{
			boolean recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
			PackingNoteLine pnl = null;
			PackingNoteLinePerDelScheme pnlds = null;
			PnLinePerDelSchemeNonSee pnldsNonSee = null;
			WorkOrderLine wol = null;
			PlantProductSettings pps = null;
			PlantProductSizeSettings ppss = null;
			int productSizeBundleSize = 0;
			ProductListPerCustomer plpc = null;
			// Plant and size settings are cached across lines and only looked up again when
			// product, size or finishing method differ from the previous line.
			long prevProductID = -1, prevSizeID = -1, prevFinMethID = -1;
			boolean isActivePLPC = false;
			DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
			ArrayList deliveryschemes = null;

			pn.setAllPackingNoteLines(new ArrayList());

			Iterator it = wo.getAllWorkOrderLines().iterator();
			while (it.hasNext())
			{
				wol = (WorkOrderLine) it.next();
				isActivePLPC = true;
				// The list entry active on the mounting date is tried first, then any entry; with
				// neither, ConfirmMountingOrderException code 2 names the work order and article.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(mountingDate, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
						wol.getFinishingMethod().getID());
				if (plpc == null)
				{
					logger.info("active plpc not found, loog for inactive plpc");
					isActivePLPC = false;
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol
							.getFinishingMethod().getID());
				}
				if (plpc == null)
					throw new ConfirmMountingOrderException("", "", 2, wo.getWorkOrderNumber(), wol.getProduct().getCode(), wol.getSizeDefinition()
							.getCode(), wol.getFinishingMethod().getCode());

				// Only rental lines, or sales lines whose list entry is straight even exchange and
				// a logo mat, produce packing note lines.
				if (!wol.isSalesItem() || (plpc.isStraightEvenExchange() && pdMatOrderingInfo.isLogoMat(plpc.getID())))
				{
					logger.info("processing wol.id " + wol.getID() + ", wol.getQtyFirstDelivery()=" + wol.getQtyFirstDelivery());
					if (prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID() || prevFinMethID != wol.getFinishingMethod().getID())
					{
						// look for plpc settings and plant product settings
						logger.info("prod/size/finMeth changed look for plpc ");
						logger.info("found PLPC with ID " + plpc.getID() + ", billingMethod:" + plpc.getBillingMethod() + ", ChargeWashesOnlyForCOG:" + plpc.getChargeWashesOnlyForCOG()
								+ ", ChargeRentInactiveSeason:" + plpc.isChargeRentInactiveSeason() + ", seasonType ID:" + (plpc.getSeasonType() == null ? -1 : plpc.getSeasonType().getID()));
						// Delivery schemes are reloaded for straight even exchange entries or when
						// a line per delivery scheme is wanted.
						if (plpc.isStraightEvenExchange() || createPnlLinePerDelScheme)
							deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
						if (prevProductID != wol.getProduct().getID())
						{
							logger.info("look for PlantProductSettings for product ID " + wol.getProduct().getID());
							pps = pdPlantProductSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(), wol.getProduct().getID());
						}
						// Size settings are needed only when the list entry has no custom bundle
						// size; the product size bundle size is the next fallback when no packing
						// amount is set.
						if ((prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID()) && plpc.getCustomBundleSize() <= 0)
						{
							logger.info("look for PlantProductSizeSettings for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
							ppss = pdPlantProductSizeSettings.getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID());
							if (ppss == null || ppss.getPackingAmount() == null)
							{
								logger.info("look for ProductSize for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
								productSizeBundleSize = pdProductSize.getBundleSize(wol.getProduct().getID(), wol.getSizeDefinition().getID());
							}
						}
						prevProductID = wol.getProduct().getID();
						prevSizeID = wol.getSizeDefinition().getID();
						prevFinMethID = wol.getFinishingMethod().getID();
					}

					pnl = new PackingNoteLine();
					pnl.setDbFlag('I');
					pnl.setPackingNote(pn);
					pnl.setMountingOrderLine(wol);
					pnl.setProduct(wol.getProduct());
					// The plant's packing sequence for the product wins over the product's own.
					if (pps != null && pps.getPackingSequence() != null)
						pnl.setPackingSequence(pps.getPackingSequence());
					else
						pnl.setPackingSequence(wol.getProduct().getPackingSequence());
					pnl.setStandardAmount(0);
					pnl.setVariationAmount(0);
					pnl.setFinishingMethod(wol.getFinishingMethod());
					// The delivered amount is the mounted quantity; standard and variation amounts
					// stay 0.
					pnl.setDeliveredAmount(wol.getQtyMounted());
					pnl.setNoChargeFirstIssue(0);
					pnl.setNoChargeFirstIssueCog(0);
					pnl.setNoChargeActiveSeason(0);
					// Customer-owned work orders count the mounted quantity as delivered COG when
					// the list entry charges washes only for COG with 1 or 3 and the billing
					// method is 1, 3 or 5, or 4 for merchandise types 1 and 2.
					if (wo.isCustomerOwned() && (plpc.getChargeWashesOnlyForCOG() == 1
							|| plpc.getChargeWashesOnlyForCOG() == 3)
							&& (plpc.getBillingMethod() == 1
							|| plpc.getBillingMethod() == 3
							|| plpc.getBillingMethod() == 5 || (plpc.getBillingMethod() == 4
									&& (wol.getProduct().getTypeOfMerchandise() == 1 || wol.getProduct().getTypeOfMerchandise() == 2))))
						pnl.setDeliveredCogQty(wol.getQtyMounted());
					else
						pnl.setDeliveredCogQty(0);

					pnl.setPrice(null); // no extra charge
					pnl.setPriceCOG(null);
					pnl.setDiscount((byte) 0);
					pnl.setSizeDefinition(wol.getSizeDefinition());

					pnl.setLocation(null);
					pnl.setRemarkForPackingInstructions(null);
					pnl.setToBeDeliveredAmount(0);
					pnl.setCustomDesc(plpc.getCustomDescription());
					pnl.setCustomCode(plpc.getCustomCode());
					pnl.setAutoReplacementQty(0);
					pnl.setReplacementQty(0);
					pnl.setUpdateRentQty(0);
					pnl.setAdjustmentReason(null);
					pnl.setOrigin(10);

					// The bundle quantity takes the first available of: custom bundle size, plant
					// size packing amount, product size bundle size, product packing amount.
					if (plpc.getCustomBundleSize() > 0)
						pnl.setBundleQty(plpc.getCustomBundleSize());
					else if (ppss != null && ppss.getPackingAmount() != null)
						pnl.setBundleQty(ppss.getPackingAmount().intValue());
					else if (productSizeBundleSize > 0)
						pnl.setBundleQty(productSizeBundleSize);
					else
						pnl.setBundleQty(wol.getProduct().getPackingAmount());
					pnl.setScannedBundles(0L);

					logger.info("create PackingNoteLine for prod/size/finmeth id: " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/" + wol.getFinishingMethod().getID());
					// The delivery service fills the line's delivery schemes; the first time a
					// line ends up with schemes, the note already created is flagged as straight
					// even return and stored again.
					deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);
					deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelScheme, deliveryschemes, plpc, pnl, pn);
					if (pnl.getAllDeliverySchemes() != null && !pnl.getAllDeliverySchemes().isEmpty() && !pnUpdatedForStraightEvenReturn)
					{
						pn.setStraightEvenReturn(true);
						pdPackingNote.storeInfo(pn);
						pnUpdatedForStraightEvenReturn = true;
					}
					// The line is created after the schemes are set, and its new ID is kept for
					// the delivery history.
					pnl.setID(pdPackingNoteLine.create(pnl));
					pn.getAllPackingNoteLines().add(pnl);

					if (plpc.isStraightEvenExchange())
					{
						// Straight even exchange reads the first scheme's delivered quantity as
						// the expected return, so these entries need at least one scheme on the
						// line.
						int qty = pnl.getAllDeliverySchemes().get(0).getDeliveredQty();
						if (qty > 0)
						{
							StraightEvenReturn straightevenreturn = new StraightEvenReturn();
							straightevenreturn.setProcessBusinessUnit(pn.getProcessBU());
							straightevenreturn.setDistributionPoint(pn.getDistributionPoint());
							straightevenreturn.setProduct(pnl.getProduct());
							straightevenreturn.setSizeDefinition(pnl.getSizeDefinition());
							straightevenreturn.setFinishingMethod(pnl.getFinishingMethod());
							straightevenreturn.setDeliveryScheme(pnl.getAllDeliverySchemes().get(0).getDeliveryScheme());
							straightevenreturn.setPickUpDate(mountingDate);
							straightevenreturn.setQtyExpected(qty);
							straightevenreturn.setEndContract(false);
							// With soil count method 2 the delivered amount counts as already
							// returned; otherwise nothing is returned yet.
							straightevenreturn.setQtyReturned(plpc.getSoilCountMethod() == 2 ? pnl.getDeliveredAmount() : 0);
							straightevenreturn.setPackingNoteLine(pnl);
							straightevenreturn.setStop(pn.getStop());

							straightevenreturn.setStatus(new Status(appServerCache.getStatusID("SR", "10", getSession().getLocale())));

							// check whether one of the delivery schemes has a year-week stop on the mounting date
							Iterator itDel = deliveryschemes.iterator();
							// Each scheme's temporary stops are loaded and the search stops at the
							// first scheme with a stop for the mounting week.
							StandardDeliveryLine sdl = null;
							boolean hasYearlyStop = false;
							while (itDel.hasNext())
							{
								sdl = (StandardDeliveryLine) itDel.next();
								sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
								// if there is a yearly stop raise the flag
								if (sdl.getYearWeekStop(mountingDate) != null)
								{
									hasYearlyStop = true;
									break;
								}

							}
							// The return is flagged as in a yearly stop only when the pickup
							// setting is 2 or 3 and such a stop was found.
							straightevenreturn.setInYearlyStop((pickupStrEvenAtTempStop == 2 || pickupStrEvenAtTempStop == 3) && hasYearlyStop);
							pdStraightEvenReturn.create(straightevenreturn);
						}
					}
					// -1 is passed as the line origin, so the shortage is computed in
					// createOrUpdateDeliveryHistory.
					createOrUpdateDeliveryHistory(mountingDate, wo.getCustomer(), wo.getDepartment(), wo.getDistributionPoint(), pnl, plpc, isActivePLPC, -1);
					// With on-site inventory recording, the delivered amount is booked under type
					// 2 with the note number as reference, then each pack content scaled by its
					// amount: 4 packs holding 3 pieces add 12.
					if (recordOnSiteInventory && pnl.getDeliveredAmount() != 0)
					{
						logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate() + "/" + wo.getCustomer().getID() + "/"
								+ wo.getDistributionPoint().getID() + "/" + pnl.getProduct().getID() + "/" + pnl.getSizeDefinition().getID() + "/" + pnl.getFinishingMethod().getID() + "/"
								+ pn.getNoteNumber() + "/" + pnl.getDeliveredAmount());
						pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), wo.getCustomer().getID(), wo.getDistributionPoint().getID(), pnl.getProduct().getID(),
								pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), 2, String.valueOf(pn.getNoteNumber()),
								pnl.getDeliveredAmount(), false, null);

						ArrayList pnlc = pdPackContents.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
						if (pnlc != null && !pnlc.isEmpty())
						{
							Iterator itc = pnlc.iterator();
							PackContents pc = null;
							while (itc.hasNext())
							{
								pc = (PackContents) itc.next();
								logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate() + "/"
										+ wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" + pc.getProduct().getID() + "/" + pc.getSizeDefinition().getID() + "/"
										+ pc.getFinishingMethod().getID() + "/" + pn.getNoteNumber() + "/" + pnl.getDeliveredAmount() * pc.getAmount());
								pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), wo.getCustomer().getID(), wo.getDistributionPoint().getID(),
										pc.getProduct().getID(), pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(), 2,
										String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount() * pc.getAmount(), false, null);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Adds a packing note line to the delivery history row for its customer, department,
	 * distribution point, article, date, process business unit and pack indication, creating a
	 * zeroed row when none exists. The line's product is used as its own parent product in the
	 * lookup.
	 */
	public void createOrUpdateDeliveryHistory(Date deliveryDate,
			Customer customer, Department department,
			DistributionPoint distribPoint, PackingNoteLine pnl,
			ProductListPerCustomer plpc, boolean isActivePLPC, int pnlOrigin)
			throws ServerArchipelException {
		// pack indication: 1 = no pack, 3 = pack
		short packIndication = 1;
		if (pnl.getProduct().isPack())
			packIndication = 3;

		DeliveryHistory dh;
		boolean updateExistingRecord = true;
		logger.info("createOrUpdateDeliveryHistory: . Look for DH:  "
				+ "cust/dep/dip/prod/size/fm/date/bu/parentProd/packIndication: \n"
				+ customer.getID() + "/" + department.getID() + "/"
				+ distribPoint.getID() + "/" + pnl.getProduct().getID() + "/"
				+ pnl.getSizeDefinition().getID() + "/"
				+ pnl.getFinishingMethod().getID() + "/" + deliveryDate + "/"
				+ pnl.getPackingNote().getProcessBU().getID() + "/"
				+ pnl.getProduct().getID() + "/" + packIndication);
		// The date and the process business unit of the packing note are part of the key, so each
		// delivery day and business unit gets its own row.
		dh = (DeliveryHistory) pdDeliveryHistory
				.getUnique(customer.getID(), department.getID(), distribPoint
						.getID(), pnl.getProduct().getID(), pnl
						.getSizeDefinition().getID(), pnl.getFinishingMethod()
						.getID(), deliveryDate, pnl.getPackingNote()
						.getProcessBU().getID(),
						pnl.getProduct().getID(), packIndication);
		if (dh == null) {
			logger.info("DH not found, create a new one");
			updateExistingRecord = false;
			dh = new DeliveryHistory();
			dh.setCustomerLink(new CustomerLink(customer.getID()));
			dh.setDepartmentLink(new DepartmentLink(department.getID()));
			dh.setDistributionPointLink(new DistributionPointLink(distribPoint
					.getID()));
			dh
					.setProductLink(new ProductLink(pnl.getProduct().getID()));
			dh.getProductLink().setProduct(pnl.getProduct());
			dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl
					.getSizeDefinition().getID()));
			dh.setFinishingMethod(pnl.getFinishingMethod());
			dh.setCurrency(customer.getCurrency());
			dh.setDeliveryDate(deliveryDate);
			// Day, week and year of a new row follow the ABS calendar rules for the delivery date.
			dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
			dh.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
			dh.setYear(ABSDateUtils.getYearNumberOfWeek(deliveryDate));
			dh.setPrice(0);
			dh.setDiscount(0);
			dh.setInternalPrice(0);
			dh.setProcessBusinessUnit(pnl.getPackingNote().getProcessBU());
			dh.setInvoiceBusinessUnit(pnl.getPackingNote().getInvoiceBU());
			dh.setPackIndication(packIndication);

			// the parent product is the product itself
			dh.setParentProductID(pnl.getProduct().getID());
			dh.setParentPackProductID(pnl.getProduct().getID());
			// The piece weight is the soil weight of an active list entry, otherwise the product's
			// theoretical weight.
			if (plpc != null && isActivePLPC)
				dh.setPieceWeight(plpc.getSoilWeight());
			else
				dh.setPieceWeight(pnl.getProduct().getTheoreticalWeight());
			dh.setAmountOrdered(0);
			dh.setAmountDelivered(0);
			dh.setAmountShortage(0);
			dh.setAmountStandard(0);
		}
		// add variationAmount on the amount ordered
		dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount()
				+ pnl.getVariationAmount());
		// Delivered grows by the line's delivered amount; lines of origin 12 never add to the
		// shortage.
		dh.setAmountDelivered(dh.getAmountDelivered()
				+ pnl.getDeliveredAmount());
		// The shortage grows by to be delivered minus delivered when that is positive: 10 to be
		// delivered with 7 delivered adds 3.
		if (pnlOrigin != 12) {
			if (pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount())
				dh.setAmountShortage(dh.getAmountShortage()
						+ pnl.getToBeDeliveredAmount()
						- pnl.getDeliveredAmount());
			else
				dh.setAmountShortage(dh.getAmountShortage() + 0);
		}
		dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
		// The row points to the last packing note line that changed it.
		dh.setPackingNoteLineID(pnl.getID());
		if (updateExistingRecord)
			pdDeliveryHistory.store(dh);
		else
			pdDeliveryHistory.create(dh);
	}

	/**
	 * After confirming a mountingOrder, create a SalesNote with a line for
	 * each line returned for the sales note of the mountingOrder.
	 * 
	 * @throws ServerArchipelException
	 */

	public void createSalesNoteForConfirmMountingOrder(Date date,
			WorkOrder mountingOrder) throws ServerArchipelException {
		// Nothing is created when the mounting order has no lines for a sales note.
		ArrayList linesForSalesNote = pdWorkOrder
				.getLinesForSalesNoteConfirmMountingOrder(mountingOrder.getID());
		logger.info("SalesNote for workOrderID:" + mountingOrder.getID()
				+ ", linesForSalesNote size="
				+ (linesForSalesNote != null ? linesForSalesNote.size() : -1));

		if (linesForSalesNote == null || linesForSalesNote.isEmpty()) {
			return;
		}

		String reasonCode = null;
		// the reasoncode of the sales note is taken from a system setting

		try {
			// A failure to read the setting is logged with the plant ID and leaves the code null.
			reasonCode = systemSettingsAndModulesMgr
					.getStringSettingValue("REASONCODEFORMOSALES");
		} catch (Exception ex1) {
			ExceptionHandlerServer
					.addToLog("Error when determine reasoncode based on REASONCODEFORMOSALES system setting for plantID = "
							+ getSession().getCurrentBusinessUnit().getPlant()
									.getID() + " please check !");
			ExceptionHandlerServer.handle(ex1);
			reasonCode = null;
		}

		// A missing or unknown code leaves the ID at -1, which ends in
		// ConfirmMountingOrderException code 7 for the mounting order.
		long reasonCodeID = -1;
		try {
			if (reasonCode != null)
				reasonCodeID = HelperService.getIDByCode(
						"REASONCODE",
						"CODE",
						"REASONCODE_ID", reasonCode);
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			reasonCodeID = -1;
		}
		if (reasonCodeID <= 0) {
			ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
					"", "", 7, mountingOrder.getWorkOrderNumber());
			throw cfEx;
		}
		logger.info("use ReasonCode code/id: " + reasonCode + "/"
				+ reasonCodeID);
		// The sales note is a new work order of origin 6, delivered from 2, in status WO 30, with
		// -999 set as its number.
		WorkOrder sn = new WorkOrder();
		sn.setWorkOrderNumber(-999L);
		sn.setMountingOrder(mountingOrder);
		sn.setBusinessUnit(mountingOrder.getBusinessUnit());
		sn.setOrigin(6);
		sn.setDeliverFrom(2L);

		// Customers flagged for direct invoicing of sales notes always get it; others follow
		// MOSALESNOTEDIRECTINVOICE.
		if (mountingOrder.getCustomer().isDirectInvSalesNotes()) {
			sn.setDirectInvoice(true);
		} else {
			// set the sales item direct invoice indication based on system
			// setting
			sn.setDirectInvoice(systemSettingsAndModulesMgr
					.getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE"));
		}
		sn.setStatus(new Status(appServerCache.getStatusID("WO",
				"30", getSession().getLocale())));

		sn.setCompletionDate(date);
		sn.setRequestDate(date);
		sn.setEntryDate(Date.valueOf(LocalDate.now()));
		sn.setNeededDate(date);
		sn.setExpectedMountingDate(mountingOrder.getExpectedMountingDate());
		sn.setExpectedCompleteDate(date);
		sn.setConfirmationDate(mountingOrder.getConfirmationDate());
		sn.setMountingDate(mountingOrder.getMountingDate());

		sn.setCustomer(mountingOrder.getCustomer());
		sn
				.setCustomerOwned(mountingOrder.isCustomerOwned());
		sn
				.setDistributionPoint(mountingOrder.getDistributionPoint());
		sn.setProcessingStockRoom(mountingOrder.getProcessingStockRoom());
		sn.setReasonCode(new ReasonCode(reasonCodeID));
		sn.setOrderPriority(mountingOrder.getOrderPriority());
		sn.setDriverSales(false);
		sn.setMountingOrderSales(true);
		sn.setInvoiceBusinessUnit(mountingOrder.getBusinessUnit());
		sn.setAllWorkOrderLines(new ArrayList());

		WorkOrderLine snl = null;
		WorkOrderLine wol = null;

		Iterator it = linesForSalesNote.iterator();
		ProductListPerCustomer plpc = null;
		long prevProductID = -1;
		long prevSizeID = -1;
		long prevFinMethID = -1;
		StandardDeliveryLine sdl = null;
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			logger.info("process wol ID: " + wol.getID());
			// The list entry only has to exist for each article; it is looked up again only when
			// the article changes from the previous line.
			if (prevProductID != wol.getProduct().getID()
					|| prevSizeID != wol.getSizeDefinition().getID()
					|| prevFinMethID != wol.getFinishingMethod().getID()) {
				logger.info("prod/size/finMeth changed look for plpc ");
				plpc = pdProductListPerCustomer.getProductListPerCustomer(Date
						.valueOf(LocalDate.now()), sn.getCustomer().getID(),
						wol.getProduct().getID(), wol.getSizeDefinition()
								.getID(), wol.getFinishingMethod().getID());
				if (plpc == null) {
					logger
							.info("active plpc not found, loog for inactive plpc");
					plpc = pdProductListPerCustomer.getProductListPerCustomer(
							null, sn.getCustomer().getID(), wol.getProduct()
									.getID(), wol.getSizeDefinition().getID(),
							wol.getFinishingMethod().getID());
				}
				if (plpc == null) {
					ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
							"", "", 2, sn.getWorkOrderNumber(),
							wol.getProduct().getCode(), wol.getSizeDefinition()
									.getCode(), wol.getFinishingMethod()
									.getCode());
					throw cfEx;
				}
				prevProductID = wol.getProduct().getID();
				prevSizeID = wol.getSizeDefinition().getID();
				prevFinMethID = wol.getFinishingMethod().getID();
			}
			// Each sales note line copies the source line and is marked filled for its full
			// ordered quantity.
			snl = new WorkOrderLine();
			snl.setWorkOrder(sn);
			snl.setDbFlag('I');
			snl.setProduct(wol.getProduct());
			snl.setSizeDefinition(wol.getSizeDefinition());
			snl.setFinishingMethod(wol.getFinishingMethod());
			snl
					.setRequestedGrade(wol.getRequestedGrade());
			snl.setReasonCode(wol.getReasonCode());
			snl.setQuantityOrdered(wol.getQuantityOrdered());
			snl.setCompletionDate(mountingOrder.getCompletionDate());
			snl.setSalesItem(wol.isSalesItem());
			snl.setSalesPrice(wol.getSalesPrice());
			snl.setStartService(wol.isStartService());
			snl.setToBeMounted(wol.isToBeMounted());
			snl.setQtyFirstDelivery(wol.getQtyFirstDelivery());
			snl.setQtyMounted(wol.getQtyMounted());
			snl.setRentalQuantityAdjustment(wol
					.getRentalQuantityAdjustment());
			snl.setQuantityFilled(wol.getQuantityOrdered());
			snl.setSalesEmployee1(wol.getSalesEmployee1());
			snl.setSalesEmployee2(wol.getSalesEmployee2());
			sn.getAllWorkOrderLines().add(snl);
		}
		logger.info("create SalesNote and lines");
		// The sales note is created with its lines in one DAO call.
		pdWorkOrder.create(sn);
	}

	/**
	 * After confirming mounting order update rental quantity for mounted items
	 * (add quantityMounted - qtyFirstDelivery divided by (100/percentage)
	 * 
	 * @throws ServerArchipelException
	 */

	public void updateRentalQuantitiesForConfirmMountingOrder(long workOrderID,
			Date mountingDate, long workOrderNumber, boolean isDismountingOrder)
			throws ServerArchipelException {
		// if start service, update the RentalQuantityAdjustment records
		logger.info("determine RQA records to update" +
				(isDismountingOrder? " for dismounting order" : " for mounting order") 
				+ " ID:" + workOrderID);
		// At least one rental quantity adjustment must exist; none raises
		// ConfirmMountingOrderException code 1 with the work order number.
		ArrayList rqaList = pdRentalQuantityAdjustment
				.getRentalQuantitiesForConfirmMountingOrder(workOrderID);
		if (rqaList == null || rqaList.isEmpty()) {
			ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
					"", "", 1, workOrderNumber);
			throw cfEx;
		}
		RentalQuantityAdjustment rqa = null;
		WorkOrderLine wol = null;
		int qty = 0;
		Iterator it = rqaList.iterator();
		long prevPlpdID = -1;
		int qtyRQAPLPD = 0;
		while (it.hasNext()) {
			rqa = (RentalQuantityAdjustment) it.next();
			
			// For dismounting orders the adjustments are grouped by product list per distribution
			// point; when the group changes, the previous group's quantity on the mounting date is
			// checked and a negative total raises exception code 8 with the current adjustment's
			// date.
			if (isDismountingOrder){
				if (rqa.getProductListPerDistributionPoint().getID() != prevPlpdID){
					
					if (prevPlpdID != -1){
						// check if the rqa.quantity is not less than 0 and if so then throw exception
						qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting
							(prevPlpdID, mountingDate);
					}
					
					if (isDismountingOrder && qtyRQAPLPD <0){
						ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
								"", "", 8);
						cfEx.setDate(rqa.getAdjustmentDate());
						throw cfEx;
					}
					prevPlpdID = rqa.getProductListPerDistributionPoint().getID();
				}
			}
			wol = pdWorkOrderLine
					.getWorkOrderLineForRentalQuantityAdjustment(workOrderID,
							rqa.getID());
			
			logger.info("processing RQA id:" + rqa.getID()
					+ ", isStartService:" + rqa.isStartService() + ", wol ID="
					+ (wol == null ? -1 : wol.getID()));

			// The mounted quantity above the first delivery is scaled by the product's first
			// delivery percentage with integer division: mounted 12, first delivery 10 and 50
			// percent add 4. A percentage of 0 throws ArithmeticException.
			if (wol != null) {
				qty = (100 * (wol.getQtyMounted() - wol.getQtyFirstDelivery()))
						/ wol.getProduct().getPercentageFirstDelivery();
			} else
				qty = 0;
			// Adjustments flagged start service move to the mounting date; others keep their date.
			if (rqa.isStartService())
				// for start service the adjustment date becomes the mounting date
				rqa.setAdjustmentDate(mountingDate);
			rqa.setQuantity(rqa.getQuantity() + qty);
			// The first delivery quantity becomes the mounted quantity, or 0 when no line matches
			// the adjustment.
			rqa.setQuantityFirstDelivery(wol != null ? wol.getQtyMounted() : 0);
			pdRentalQuantityAdjustment.store(rqa);
			// Only mounting orders move the start date of the standard delivery lines to the
			// mounting date.
			if (rqa.isStartService() && !isDismountingOrder) {
				logger.info("updateStartDateForConfirmMountingOrder for PLPD id:"+ rqa.getProductListPerDistributionPoint().getID());
				pdStandardDeliveryLine.updateStartDateForConfirmMountingOrder(
						rqa.getProductListPerDistributionPoint().getID(),
						mountingDate);
			}
		}
		// The last group is only checked after the loop; its failure reports the date of the last
		// adjustment processed.
		if (isDismountingOrder){
			if (prevPlpdID != -1){
				 
				qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting
					(prevPlpdID, mountingDate);
			}
			
			if (isDismountingOrder && qtyRQAPLPD <0){
				ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
						"", "", 8);
				cfEx.setDate(rqa.getAdjustmentDate());
				throw cfEx;
			}
		}
	}

	/**
	 * When a dismounting order is confirmed, the on-site inventory is
	 * adjusted on the mounting date: for every line with items mounted, the
	 * mounted quantity (and the quantities of its pack contents) is booked
	 * as a negative amount. The reference is the number of the work order.
	 * 
	 * Nothing is done when on-site inventory is not recorded.
	 * 
	 * @param wo
	 * @throws ServerArchipelException
	 */

	public void updateOnSiteInventoryForDismountingOrder(WorkOrder wo,
			Date mountingDate) throws ServerArchipelException {

		// Reads the setting first, so nothing is queried when on-site inventory is not recorded.
		boolean recordOnSiteInventory = systemSettingsAndModulesMgr
				.getBooleanSettingValue("RECORDONSITEINVENTORY");
		if (!recordOnSiteInventory)
			return;
		ArrayList woLines = pdWorkOrder.getLinesForUpdatingOnSiteInventory(wo
				.getID());
		if (woLines == null || woLines.isEmpty())
			return;
		Iterator it = woLines.iterator();
		WorkOrderLine wol = null;
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			logger.info("processing WOL id=" + wol.getID() + ", qtyMounted="
					+ wol.getQtyMounted());
			// Lines with nothing mounted are skipped but still removed from the list.
			if (wol.getQtyMounted() > 0) {
				// the reference is the work order number
				logger.info("updateOnSiteInventoryAdjustment for "
						+ "date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
						+ mountingDate + "/" + wo.getCustomer().getID() + "/"
						+ wo.getDistributionPoint().getID() + "/"
						+ wol.getProduct().getID() + "/"
						+ wol.getSizeDefinition().getID() + "/"
						+ wol.getFinishingMethod().getID() + "/"
						+ wo.getWorkOrderNumber() + "/"
						+ (-1 * wol.getQtyMounted()));
				// Type 1 is booked here, where mounting confirmation uses 2.
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
						mountingDate,
						wo.getCustomer().getID(),
						wo.getDistributionPoint().getID(),
						wol.getProduct().getID(),
						wol.getSizeDefinition().getID(),
						wol.getFinishingMethod().getID(), 1, String
								.valueOf(wo.getWorkOrderNumber()), -1
								* wol.getQtyMounted(), false, null);

				ArrayList pnlc = pdPackContents.getAggregateContent(wol
						.getProduct().getID(), mountingDate);
				if (pnlc != null && !pnlc.isEmpty()) {
					Iterator itc = pnlc.iterator();
					while (itc.hasNext()) {
						PackContents pc = (PackContents) itc.next();
						logger
								.info("updateOnSiteInventoryAdjustment for "
										+ "PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
										+ mountingDate + "/"
										+ wo.getCustomer().getID() + "/"
										+ wo.getDistributionPoint().getID() + "/"
										+ wol.getProduct().getID() + "/"
										+ wol.getSizeDefinition().getID() + "/"
										+ wol.getFinishingMethod().getID() + "/"
										+ wo.getWorkOrderNumber() + "/"
										+ (-1 * wol.getQtyMounted() * pc
												.getAmount()));
						pdOnSiteInventoryAdjustment
								.updateOnSiteInventoryAdjustment(mountingDate, wo
										.getCustomer().getID(), wo
										.getDistributionPoint().getID(), pc
										.getProduct().getID(), pc
										.getSizeDefinition().getID(), pc
										.getFinishingMethod().getID(), 1, String
										.valueOf(wo.getWorkOrderNumber()), -1
										* wol.getQtyMounted() * pc.getAmount(),
										false, null);
					}
				}
			}
			// Each processed line is taken out of the list the DAO returned, so that list is empty
			// afterwards.
			it.remove();
		}
	}

	/**
	 * Returns 1 when rental quantity adjustments exist for the phase-in products of the
	 * conversion, 4 when standard delivery line amounts exist, otherwise 0; the adjustment check
	 * wins when both exist.
	 */
	public int checksForPhaseInProductsThatAreNotGarments(long productConversionId) throws ServerArchipelException{
	    boolean hasRQA = pdProductConversionCPL.existsRQAForPhaseInProducts(productConversionId);
	    if (hasRQA)
	        return 1;
	    boolean hasSDLAmount = pdProductConversionCPL.existsSDLAmountForPhaseInProducts(productConversionId);
	    if (hasSDLAmount)
	        return 4;
	    
	    return 0;
	}
	
	/**
	 * Returns the first quality grade marked for new garments; none is an error, so approvals that
	 * need it fail early.
	 */
	public QualityGrade getQualityGradeForNewGarment() throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("newGarment", 1, "Y", 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);
		if (qualityGrades == null || qualityGrades.isEmpty())
			throw new ServerArchipelException(getResourceBundle().getString("msgQualityGradeNotFound"));
		return (QualityGrade)qualityGrades.get(0);
	}
	
	public long getDefaultNewWearerNumber(long customerID) throws ServerArchipelException{
		return getDefaultNewWearerNumber(customerID, false);
	}
	
	/**
	 * DEFAULTWEARERNR 1 and 2 pick the first free or the highest number for the customer. Other
	 * values give 0, or the first free number when forInsert is true. Errors are logged and give
	 * 0.
	 */
	public long getDefaultNewWearerNumber(long customerID, boolean forInsert)  throws ServerArchipelException{
		try{
			int defaultWearerNr =systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTWEARERNR");
			// 1 = first free wearer number, 2 = highest wearer number
			if(defaultWearerNr == 1){
				return pdWearer.getFirstFreeWearerNumber(customerID);
			}else if (defaultWearerNr == 2){
				return pdWearer.getMaxWearerNumber(customerID);
				
			}else
				return forInsert?pdWearer.getFirstFreeWearerNumber(customerID):0;
	
		
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Determine new wearer number !");
		}
		
	
		return 0;
	
	}

	/**
	 * Connects a locker, and an external locker if given, to the wearer employment held on the
	 * locker, and marks them used (status 2). A locker without ID is created with a delivery point
	 * taken from its bank or the distribution point. Unique constraint violations become
	 * LockerAlreadyExistsException, so the caller learns that the bank and number are taken.
	 */
	public void updateLockerStatus(Locker locker, Customer customer, DistributionPoint dip, Locker externalLocker)
			throws ServerArchipelException {
		if (locker == null)
			return;
		WearerEmployment wearerEmp = locker.getConnectedWearerEmp();
		if (locker.getID() > 0) {
			pdCustomer.loadInfo(customer);
			// The bank and locker number sent by the caller are saved before loadInfo replaces
			// them with the stored values, so the two can be compared.
			String savBank = locker.getBank();
			String savLocker = locker.getLocker();

			DeliveryPoint dp = locker.getDeliveryPoint();
			pdLocker.loadInfo(locker);
			// Banks count as equal when both are null or both hold the same text.
			boolean bankIsEqual = (savBank == null && locker.getBank() == null)
					|| ((savBank != null && locker.getBank() != null) && locker.getBank().equals(savBank));
			// without locker management, a changed bank or locker number frees the old locker and creates a new one
			if (!customer.isLockerManagement()) {
				if (bankIsEqual && locker.getLocker().equals(savLocker)) {
					locker.setLockerStatus((short) 2);
					locker.setConnectedWearerEmp(wearerEmp);
					pdLocker.store(locker);
				} else {
					// The old record is only set free when at most one employment is connected to
					// it.
					if (pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {
						locker.setLockerStatus((short) 1);
						locker.setConnectedWearerEmp(null);
						pdLocker.store(locker);
					}
					// The replacement locker takes the caller's bank and number, and its delivery
					// point comes from the old record, then the bank, then the distribution point.
					Locker newlocker = new Locker();
					newlocker.setDeliveryPoint(dp);
					if (newlocker.getDeliveryPoint() == null) {
						long id = pdLocker.getBankDeliveryPoint(savBank, customer.getID());
						if (id > 0) {
							newlocker.setDeliveryPoint(new DeliveryPoint(id));
						} else {
							pdDistributionPoint.loadInfo(dip);
							newlocker.setDeliveryPoint(dip.getDeliveryPoint());
						}
					}
					newlocker.setBank(savBank);
					newlocker.setLocker(savLocker);
					newlocker.setLockerStatus((short) 2);
					newlocker.setCustomer(customer);
					newlocker.setConnectedWearerEmp(wearerEmp);
					try {
						long newL = pdLocker.create(newlocker);
						locker.setID(newL);
					} catch (UniqueConstrainedException uce) {
						throw new LockerAlreadyExistsException(uce);
					}
				}
			} else {
				// With locker management the record is stored as used with the caller's values.
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(wearerEmp);
				try {
					pdLocker.storeInfo(locker);
				} catch (UniqueConstrainedException uce) {
					throw new LockerAlreadyExistsException(uce);
				}
			}
		} else {
			if (locker.getDeliveryPoint() == null) {
				long id = pdLocker.getBankDeliveryPoint(locker.getBank(), customer.getID());
				if (id > 0) {
					locker.setDeliveryPoint(new DeliveryPoint(id));
				} else {
					pdDistributionPoint.loadInfo(dip);
					locker.setDeliveryPoint(dip.getDeliveryPoint());
				}
			}
			locker.setLockerStatus((short) 2);
			locker.setConnectedWearerEmp(wearerEmp);
			locker.setCustomer(customer);
			try {
				long idl = pdLocker.create(locker);
				locker.setID(idl);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
		// if the external locker is not null, then you have to update its status
		if (externalLocker != null) {
			// The external locker is reloaded, then marked used for the same employment.
			pdLocker.load(externalLocker);
			externalLocker.setLockerStatus((short) 2);
			externalLocker.setConnectedWearerEmp(wearerEmp);
			try {
				pdLocker.store(externalLocker);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
	}

	/**
	 * Removes one employment, frees its locker when no employment is connected to it any more, and
	 * renumbers the wearer's remaining employments from the removed sequence number. The wearer is
	 * loaded and handed to the DAO before removal.
	 */
	public void deleteWearerEmployment(long id) throws ServerArchipelException {
		WearerEmployment wEmp = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(wEmp);
		pdWearer.loadInfo(wEmp.getWearer());
		pdWearerEmployment.setWearer(wEmp.getWearer());
		pdWearerEmployment.remove(id);

		// if no wearer employment is connected to the locker anymore, make the locker free
		if (wEmp.getLocker() != null && pdLocker.getNoOfConnectedEmployments(wEmp.getLocker().getID()) == 0) {
			// The count is taken after the removal, so 0 means nothing is left;
			// deleteWearerEmploymentAndWearer counts before removing and therefore tests for at
			// most 1.
			pdLocker.loadInfo(wEmp.getLocker());
			wEmp.getLocker().setLockerStatus((short) 1);
			wEmp.getLocker().setConnectedWearerEmp(null);
			pdLocker.store(wEmp.getLocker());
		}
		pdWearerEmployment.renumberEmployments(wEmp.getWearer().getID(), wEmp.getSequenceNumber());
	}

	/**
	 * Removes an employment and, when it was the wearer's only one, the wearer too. Lockers and
	 * external lockers with at most one connection are freed first. With noActions, storeInfo,
	 * removeLink and the three-argument remove are used instead of store and remove.
	 */
	public void deleteWearerEmploymentAndWearer(long id, boolean noActions) throws ServerArchipelException {
		WearerEmployment we = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(we);
		pdWearer.loadInfo(we.getWearer());
		pdWearerEmployment.setWearer(we.getWearer());
		if (we.getLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getLocker().getID()) <= 1) {
			Locker locker = we.getLocker();
			pdLocker.loadInfo(locker);
			locker.setLockerStatus((short) 1);
			locker.setConnectedWearerEmp(null);
			if (noActions)
				pdLocker.storeInfo(locker);
			else
				pdLocker.store(locker);
		}
		// if the external locker is not null, then you have to free it (if there is only one connected employment to
		// the locker)
		if (we.getExternalLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getExternalLocker().getID()) <= 1) {
			Locker externallocker = we.getExternalLocker();
			pdLocker.loadInfo(externallocker);
			externallocker.setLockerStatus((short) 1);
			externallocker.setConnectedWearerEmp(null);
			if (noActions)
				pdLocker.storeInfo(externallocker);
			else
				pdLocker.store(externallocker);
		}
		// The count is read before the removal, so 1 means this was the last employment and the
		// wearer is removed below.
		int noEmpl = pdWearerEmployment.getNumberOfEmployments(we.getWearer().getID());
		if (noActions) {
			pdWearerEmployment.removeLink(id);
			pdWearerEmployment.remove(id, true, false);
		} else
			pdWearerEmployment.remove(id);
		// Renumber following employments
		if (noEmpl > 1) {
			ArrayList empls = pdWearerEmployment.getInfoCollection(we.getWearer().getID());
			WearerEmployment wes = null;
			Iterator it = empls.iterator();
			while (it.hasNext()) {
				wes = (WearerEmployment) it.next();
				// Later employments move down by one: removing sequence 2 of 4 turns 3 and 4 into
				// 2 and 3.
				if (wes.getSequenceNumber() > we.getSequenceNumber()) {
					wes.setSequenceNumber((short) (wes.getSequenceNumber() - 1));
					wes.setWearer(we.getWearer());
					if (noActions)
						pdWearerEmployment.storeInfo(wes);
					else
						pdWearerEmployment.store(wes);
				}
			}
		}
		if (noEmpl <= 1) {
			if (noActions)
				pdWearer.remove(we.getWearer().getID(), true, false);
			else
				pdWearer.remove(we.getWearer().getID());
		}
	}

	/**
	 * Finds the wearer inventory of an employment, product and size by an ID lookup and loads its
	 * basic info; a failed lookup is not caught here. The employment's garment dispenser is then
	 * attached when one exists.
	 */
	public WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID",
				productID, "SIZEDEFINITION_ID", sizeDefinitionID, "WEAREREMPLOYMENT_ID", wearerEmploymentID);
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		pdWearerInventory.loadInfo(wearerInventory);
		long gdID = -1;
		// A failure of the dispenser lookup counts as no dispenser.
		try {
			gdID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", "GARMENTDISPENSER_ID",
					wearerInventory.getWearerEmployment().getID());
		} catch (Exception exc) {
			gdID = -1;
		}
		if (gdID > 0) {
			wearerInventory.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));
		}
		return wearerInventory;
	}

	
	/**
	 * Books the stock movements of a confirmed mounting order: for each line a stock transaction
	 * for minus the mounted quantity, typed as in-circulation or sold truck stock depending on
	 * whether the line is a sales item, plus a work order stock transaction for the positive
	 * quantity.
	 */
	public void registerStockMovements(long woID, boolean isRecordPassiveStock, TransactionType inCircTruckStock, TransactionType soldTruckStock,
			Date mountingDate) throws ServerArchipelException {
		ArrayList allWOLs = pdWorkOrderLine.getWOLsForRegisterStockMovements(woID);
		WorkOrderLine wol;
		StockTransaction st;
		WorkOrderStockTransaction wost;
		Iterator it = allWOLs.iterator();
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			// With passive stock recording the stock quantity is decreased first, for lines that
			// have a size.
			if (isRecordPassiveStock && wol.getSizeDefinition() != null) {
				pdStockQuantity.decreaseQtyUniqueOrNotUnique(wol.getFinishingMethod().getID(), 
						wol.getSizeDefinition().getID(), wol.getQtyMounted(), wol.isCodeUniquely());
			}
			st = new StockTransaction();
			st.setStockReservationPerGrade(new StockReservationPerGrade(wol.getFinishingMethod().getID()));
			st.setTransactionDate(mountingDate);
			st.setReasoncode(wol.getReasonCode());
			if (wol.isSalesItem() != true) {
				st.setTransactionType(inCircTruckStock);
			} else {
				st.setTransactionType(soldTruckStock);
			}
			st.setUniqueStock(wol.isCodeUniquely());
			st.setQuantity(-wol.getQtyMounted());
			// The timestamp is the mounting date combined with the current system time.
			st.setTransactionTimestamp(ABSDateUtils.getTimestampForDateWithSystemTime(mountingDate));
			if (wol.getSizeDefinition() != null) {
				st.setFromStockRoomLocation(new StockRoomLocation(wol.getSizeDefinition().getID()));
			}
			st.setID(pdStockTransaction.create(st));
			// After creation the transaction is updated with its type, reservation, the parent
			// work order number and 10.
			pdStockTransaction.updateStockTransaction(st.getID(), st.getTransactionType().getID(), st
					.getStockReservationPerGrade().getID(), pdWorkOrderLine.getParentWONumber(wol.getID()),
					10);
			wost = new WorkOrderStockTransaction();
			wost.setStockTransaction(st);
			wost.setWorkOrderLine(wol);
			wost.setQuantity(wol.getQtyMounted());
			pdWorkOrderStockTransaction.create(wost);
		}
	}

	/**
	 * Moves a work order to status code 25; with checkOnWoStatusInProgress it acts only when the
	 * current code is 20, otherwise it returns the work order unchanged.
	 */
	public WorkOrder updateWorkOrderStatusToPriority(long workOrderID, boolean checkOnWoStatusInProgress)
			throws ServerArchipelException {
		WorkOrder wo = new WorkOrder(workOrderID);
		pdWorkOrder.load(wo);
		if (checkOnWoStatusInProgress && !wo.getStatus().getCode().equalsIgnoreCase("20")) {
			return wo;
		}
		// The existing status object is reused: its code is changed and it is reloaded by unique
		// index to get the ID that belongs to code 25.
		Status s = wo.getStatus();
		s.setCode("25");
		pdStatus.loadByUniqueIndex(s);
		wo.setStatus(s);
		// The export flag is reset only when the DAO says this status change requires it.
		boolean resetExportFlag = pdWorkOrder.shouldResetExportedFlagOnChangeOfStatus(workOrderID, s.getID());
		if (resetExportFlag) {
			wo.setExported(false);
		}
		pdWorkOrder.store(wo);
		Language lang = getSession().getCurrentLanguage();
		// The returned work order carries a DTO of the new status described in the session
		// language, with a null description when none exists.
		String statusDesc = (s.getDescription(lang) != null) ? s.getDescription(lang).getDescription() : null;
		wo
				.setDTOStatus(new DTOCodeDesc(s.getID(), s.getCode(), lang, statusDesc));

		return wo;
	}

	/**
	 * E-mails the given work orders as one PDF to the web user. The list must not be empty; the
	 * first work order's number is passed to the export.
	 */
	public void sendWorkOrderViaEmail(List<WorkOrder> workorders, long webUserID) throws ServerArchipelException {
		// Load WEB user.
		WEBUser wu = new WEBUser(webUserID);
		pdWEBUser.loadInfo(wu);
		pdLanguage.loadInfo(wu.getLanguage());
		pdPlant.loadInfo(wu.getPlant());
		// See which language to use for emessages!
		if (wu.getLanguage().isTranslateDescription() != true) {
			// The web user's language is used only when it translates descriptions; otherwise the
			// plant's language is loaded and used for the PDF.
			pdLanguage.loadInfo(wu.getPlant().getLanguage());
		}
		MailSender mailSender = new MailSender();
		// set the debug mode of the mail sender!
		mailSender.setDebug(systemSettingsAndModulesMgr.getIntSettingValue(wu.getPlant(), "DEBUG_LEVEL") != 0);
		// retrieve the email settting for mail address and mail body
		SelectionCriteria sc = new SelectionCriteria();
		// Exactly one e-mail setting of document type 5 must exist for the plant; none or several
		// throw before anything is exported.
		sc.addCondition("PLANT_ID", 1, Long.valueOf(wu.getPlant().getID()), 9);
		sc.addCondition("documentType", 1, Long.valueOf(5L),
				9);
		List<EmailSetting> allEmailSettings = pdEmailSetting.getCollection(
				sc);
		if (allEmailSettings == null || allEmailSettings.size() != 1) {
			throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " "
					+ wu.getPlant().getCode() + " " + getResourceBundle().getString("msgEmail2"));
		}
		// retieve the stmp settings!
		String smtpServerName = "";
		// SMTP values that cannot be read stay empty, or 0 for the port, and are only logged.
		String mailUserName = "";
		String mailUserPass = "";
		try {
			smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
		}

		try {
			mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
		}
		try {
			mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
		}
		int mailPort = 0;
		try {
			mailPort = systemSettingsAndModulesMgr.getIntSettingValue(wu.getPlant(), "MAILPORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
		}
		boolean emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(wu.getPlant(),
				"EMAILVIASECURESMTPS");

		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");
		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(pdfExportPath, 1);
		// export the workorders to PDF
		List<ReportParam> parameters = new ArrayList<>();
		ReportParam rp = null;
		WorkOrder wo = workorders.get(0);
		long oneWONumber = wo.getWorkOrderNumber();
		for (int i = 0; i < workorders.size(); i++) {
			wo = workorders.get(i);
			rp = new ReportParam(wo.getID());
			parameters.add(rp);
		}
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant()
				.getLanguage().getCode();
		String attachment = null;
		try {
			// A failed PDF export is logged and ends the method without sending; the caller is not
			// told.
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			attachment = sendReports.exportWorkOrder(wu.getPlant(), workorders, reportRunID, oneWONumber, languageCode);
		} catch (Exception rex) {
			// Translation not needed.
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export workorders to PDF!");
			return;
		}
		// An export that yields no attachment path throws.
		if (attachment == null || attachment.trim().isEmpty())
			throw new ServerArchipelException("No workorders to be send!");
		// send email
		EmailSetting emailSetting = allEmailSettings.get(0);
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
		try {
			String[] attachments = new String[1];
			attachments[0] = attachment;
			// Addresses are split on semicolons after trimming; cc and bcc stay empty, and a send
			// failure is only logged.
			String[] to = wu.getEmailAddress().trim().split(";");
			mailSender.sendEmail(to, null, null, // no cc and bcc recipients
					emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), attachments);
		} catch (SendEmailException see) {
			ExceptionHandlerServer.handleWithLogOnly(see, "Error sending mail to " + wu.getEmailAddress());
		}

	}

	/**
	 * Exports purchase orders to a file when a path is given, then marks them exported, on a
	 * two-step sub progress bar. Cancellation is rethrown unchanged; other errors are reported to
	 * the listener and handled.
	 */
	public void sendPurchaseOrdersByFile(CallbackObject pl, ArrayList<PurchaseOrderHeader> purchaseorders,
			boolean isResend, String exportPath) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try {
			proxyPL.setNoOfSubunitsBar(2);// Start callback
			if (exportPath != null) {
				Main.getBean(ExportToRedKapVFast.class).exportOrders(proxyPL, purchaseorders, exportPath);
			}

			proxyPL.incrementSubUnitsBar();// Update purchase order header status
			updatePurchaseOrdersHeaderStatus(purchaseorders, isResend, proxyPL);

			proxyPL.incrementSubUnitsBar();// End
		} catch (ProcessCancelledException pce) { // Do not log as error!
			throw pce;
		} catch (Exception e) {
			proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			proxyPL.incrementSubUnitsBar();
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Update status of purchase order headers to Exported.
	 * 
	 * @param purchaseorders
	 *            Purchase order headers that are exported.
	 * @param isResend
	 *            Is this a new export or resend.
	 * @param proxyPL
	 *            Callback object for updating progress bar.
	 * @throws ServerArchipelException
	 */
	private void updatePurchaseOrdersHeaderStatus(ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		// The listener may be null; the loop then runs without messages.
		if (proxyPL != null) {
			proxyPL.startProcess();
			proxyPL.setNoOfSubunitsBar(purchaseorders.size());
		}
		for (PurchaseOrderHeader po : purchaseorders) {
			// skip orders that are not new on a resend, or that are already exported
			if ((isResend && !po.getStatus().getCode().equals("10")) ||
					po.getExportDate() != null && ABSDateUtils.compareSQLDates(po.getExportDate(), ABSDateUtils.getABSMaxDate()) != 0) {
				continue;
			}
			if (proxyPL != null) {
				proxyPL.setMessage(getResourceBundle().getString("msgPurchaseOrder") + " " + po.getPurchaseOrderNumber());
			}
			try {
				// A failure on one order is logged and the remaining orders are still processed.
				pdPurchaseOrderHeader.updateStatusToExported(po.getID());
			} catch (Exception e) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "msgSendPurchaseOrder");
			}
		}
	}

	public void exportKardexShuttle(PurchaseOrderHeader po) throws ServerArchipelException {
		Main.getBean(ExportKardexShuttle.class).exportPurchaseOrder(po);
	}

    /**
     * Approves a purchase order and adds its passive-stock lines to the ordered counters of their
     * per-grade stock reservations. Errors of type ServerArchipelException are passed to
     * ExceptionHandlerServer.handle.
     */
    public void approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
        boolean hasFinInterfacePos = systemSettingsAndModulesMgr.hasModule(ABSModules.FININTERFACEPOS);
        long statusID;
        try {
            QualityGrade qualityGradeNew = new QualityGrade();
            // The plant company is saved before the load and put back afterwards, so the caller's
            // value wins over the stored one.
            PlantCompany plantCompany = purchaseOrderHeader.getPlantCompany();
            pdPurchaseOrderHeader.load(purchaseOrderHeader);
            // A real approval date with an approval user means someone approved it already;
            // RecordChangedException reports who and when.
            if (ABSDateUtils.compareSQLDates(new java.util.Date(purchaseOrderHeader.getApprovalDate().getTime()), new java.util.Date(ABSDateUtils.getABSMaxDate().getTime())) != 0
                        && purchaseOrderHeader.getApprovalUser_id() > 0) {
                POUpdateInfo poUpdateInfo = new POUpdateInfo(purchaseOrderHeader.getApprovalUser_id(), new Timestamp(purchaseOrderHeader.getApprovalDate().getTime()));
                throw new RecordChangedException(poUpdateInfo);
            }
            // Supplier type 0 books every line on the new garment grade instead of the line's own
            // grade.
            if (purchaseOrderHeader.getSupplier().getSupplierType() == 0) {
                qualityGradeNew = getQualityGradeForNewGarment();
            }
            // A missing AUTOMPROCINTPO setting is handled and counts as 0.
            int useAutomProcIntPO = 0;
            try {
                useAutomProcIntPO = systemSettingsAndModulesMgr.getIntSettingValue("AUTOMPROCINTPO");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            BusinessUnit poBu = new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID());
            pdBusinessUnit.load(poBu);
            String buCode = poBu.getCode();
            try {
                // The number comes from the sequence named after the business unit code; if that
                // fails, the error is handled and the number is left as it was.
                purchaseOrderHeader.setPurchaseOrderNumber(pdPurchaseOrderHeader.getSequenceNextVal("SEQ_PURCHASEORDER_" + buCode));
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            statusID = -1;
            //con procesamiento totalmente automatico y PO de tipo 1 se marca ademas como exportada
            if (useAutomProcIntPO == 2 && purchaseOrderHeader.getPurchaseorderType() == 1) {
                // Fully automatic processing (setting 2) for purchase orders of type 1 goes
                // straight to status 20 and is recorded as exported today; all others get status
                // 10.
                statusID = appServerCache.getStatusID("PO", "20", getSession().getLocale());
                purchaseOrderHeader.setExportDate(Date.valueOf(LocalDate.now()));
                purchaseOrderHeader.setExportUser_id(getSession().getSysUserProfile().getID());
            } else {
                statusID = appServerCache.getStatusID("PO", "10", getSession().getLocale());
            }
            purchaseOrderHeader.setStatus(new Status(statusID));
            purchaseOrderHeader.setApprovalDate(Date.valueOf(LocalDate.now()));
            purchaseOrderHeader.setApprovalUser_id(getSession().getSysUserProfile().getID());
            purchaseOrderHeader.setPlantCompany(plantCompany);
            // A missing or non-positive creation business unit is filled with the purchase order's
            // business unit.
            if (purchaseOrderHeader.getCreationBusinessUnit() == null || (purchaseOrderHeader.getCreationBusinessUnit() != null && purchaseOrderHeader.getCreationBusinessUnit().getID() <= 0)) {
                purchaseOrderHeader.setCreationBusinessUnit(new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID()));
            }
            pdPurchaseOrderHeader.store(purchaseOrderHeader);
            if (purchaseOrderHeader.getAllPurchaseOrderLines() != null) {
                //los ordeno por id aumentando para que siempre se procesen por orden de alta
                purchaseOrderHeader.getAllPurchaseOrderLines().sort(Comparator.comparing(PersistentObject::getID));
                Iterator it = purchaseOrderHeader.getAllPurchaseOrderLines().iterator();
                // The highest line number is taken once, before the loop; with FININTERFACEPOS
                // each line in ID order gets the next number, so a maximum of 3 and two lines give
                // 4 and 5.
                long lineNumberMax = purchaseOrderHeader.getAllPurchaseOrderLines()
                        .stream()
                        .mapToLong(p -> p.getLineNumber())
                        .max()
                        .orElse(0);
                while (it.hasNext()) {
                    PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) (it.next());
                    if (purchaseOrderLine.getProduct().isRecordPassiveStock()) {
                        long customerID = -1;
                        boolean customerOwned = false;
                        if (purchaseOrderHeader.getCustomer() != null) {
                            customerID = purchaseOrderHeader.getCustomer().getID();
                            customerOwned = true;
                        }
                        // A header customer makes the stock definition customer-owned for that
                        // customer; otherwise -1 and not customer-owned.
                        long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(purchaseOrderHeader.getStockRoom().getID(),
                                purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), customerID, customerOwned, true, purchaseOrderHeader.getSupplier().getID());
                        long stockReservationPerGradeID = 0;
                        try {
                            long qualityGradeID = purchaseOrderLine.getQualityGrade().getID();
                            if (purchaseOrderHeader.getSupplier().getSupplierType() == 0) {
                                qualityGradeID = qualityGradeNew.getID();
                            }
                            // No reservation for that stock definition and grade gives 0, which
                            // creates one below with zeroed reserved counters.
                            stockReservationPerGradeID = HelperService.getIDByCode("STOCKRESERVATIONPERGRADE",
                                    "STOCKRESERVATIONPERGRADE_ID", "STOCKDEFINITIONPERITEM_ID",
                                    Long.valueOf(stockDefinitionPerItemID), "QUALITYGRADE_ID",
                                    Long.valueOf(qualityGradeID));
                        } catch (ExhaustedResultSetException e) {
                            stockReservationPerGradeID = 0;
                        }
                        StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);
                        stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
                        if (purchaseOrderHeader.getSupplier().getSupplierType() == 0) {
                            stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeNew.getID()));
                        } else {
                            stockReservationPerGrade.setQualityGrade(new QualityGrade(purchaseOrderLine.getQualityGrade().getID()));
                        }
                        if (stockReservationPerGradeID > 0) {
                            //si ya existia me traigo datos
                            pdStockReservationPerGrade.loadInfo(stockReservationPerGrade);
                        } else {
                            //si no existia valores a cero
                            stockReservationPerGrade.setQtyUniqueReserved(0L);
                            stockReservationPerGrade.setQtyNonUniqueReserved(0L);
                            stockReservationPerGrade.setQtyUniqueWithModifReserved(0L);
                            stockReservationPerGrade.setQtyNonUnique(0L);
                        }
                        // Unique and non-unique lines raise different counters by the ordered and
                        // direct issue quantities.
                        if (purchaseOrderLine.isUniqueitem()) {
                            stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
                            stockReservationPerGrade.setQtyUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
                        } else {
                            stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
                            stockReservationPerGrade.setQtyNonUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyNonUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
                        }
                        if (stockReservationPerGradeID > 0) {
                            pdStockReservationPerGrade.store(stockReservationPerGrade);
                        } else {
                            pdStockReservationPerGrade.create(stockReservationPerGrade);
                        }
                    }
                    // Every line, passive stock or not, is passed to the work order approval
                    // update.
                    pdWorkOrder.updateForPurchaseOrderApproval(purchaseOrderLine.getID());
                    //si hay modulo financial interface de pedidos, asigno el num linea ordenado
                    if(hasFinInterfacePos){
                        purchaseOrderLine.setLineNumber(++lineNumberMax);
                        genericStore(purchaseOrderLine);
                    }
                }
                //si tiene compras avanzadas
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
                    // Replenishment work orders are processed only with advanced purchasing and
                    // only when the purchase order has lines.
                    processReplenishmentWO(purchaseOrderHeader);    
                }
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
     private void processReplenishmentWO(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException{
        //si tiene modulo de compras avanzadas, pongo cantidad en recepcion de las lineas de WO de tipo replenishment de la PO
        PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
        // Called from approvePurchaseOrder after all lines have been stored.
        purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(purchaseOrderHeader.getID());
        
        // Si la PO se envia a un almacen, se mueve el replenishment a ese almacen
        if (purchaseOrderHeader.getShipTo() == 1
                && purchaseOrderHeader.getShipToStockroom() != null) {
            //busco replenishments de los prodruct del pdo con necesidad de enviar al designado
            List<WorkOrderLine> replWOLines = pdWorkOrderLine.getReplenishmentForPOHOrderingStockroom(purchaseOrderHeader.getID());
            // Moving the replenishment applies only when the purchase order is shipped to a stock
            // room (ship-to 1) and that stock room is set.
            WorkOrderReplenismentProcessing workorderReplenismentProcessing = Main.getBean(WorkOrderReplenismentProcessing.class);
            workorderReplenismentProcessing.moveReplenishmentToPOShipToStockroom(purchaseOrderHeader.getShipToStockroom().getID(), replWOLines);
        }
    }
    /**
     * Método que aprueba la purchaseOrder, la envía por fichero y la confirma.
     * @param purchaseOrderHeader PO a aprobar
     * @throws ServerArchipelException 
     */
    public void approveInternalPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
        try {
            //guardamos la fecha de confirmacion recibida antes de aprobar y enviar
            Date confirmationDate = purchaseOrderHeader.getConfirmDate();
            // Approval runs first; if it throws, neither export nor confirmation happens.
            approvePurchaseOrder(purchaseOrderHeader);
            ArrayList poList = new ArrayList();
            poList.add(purchaseOrderHeader);
            // With no listener and no export path, this call only marks the order exported.
            sendPurchaseOrdersByFile(null, poList, false, null);
            //ponemos la fecha de confirmacion a la recibida
            purchaseOrderHeader.setConfirmDate(confirmationDate);
            try {
                // Kardex shuttle export failures are logged and do not stop the confirmation.
                if (hasModuleKARDEXSHUTTLE()) {
                    exportKardexShuttle(purchaseOrderHeader);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }

            confirmPurchaseOrder(purchaseOrderHeader);
        } catch (ProcessCancelledException pce) {
            // Cancellation is rethrown as it is; other errors are handled.
            throw pce;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    public boolean hasModuleKARDEXSHUTTLE() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.KARDEXSHUTTLE);
    }

    private boolean hasModuleAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }
    
    
    /**
     * Se encarga de hacer los create de la conversions
     *
     * @param wi la wearerInventory a convertir
     * @param destSize el tamaño al que se convierte
     * @param destEmblemTemplate la posible plantilla de emblema del SO de destino
     * @param newCustomerID el cliente destino de la conversion
     * @param pc_to la productConversion de la conversion
     * @param newWE la wearerEmployment del cliente destino al que se convierte
     * @param newWearerInventories la lista creada a la que se le AGREGARÁ la nueva wearerinventory de destino
     * @throws ServerArchipelException
     * @see PDPhaseOutWearerInventory
     */
    public void createWIConversion(WearerInventory wi, SizeDefinition destSize, EmblemTemplate destEmblemTemplate, long newCustomerID, ProductConversion pc_to, WearerEmployment newWE, ArrayList newWearerInventories) throws ServerArchipelException {
        try {
            // The list entry is looked up for today and the new customer with the source article,
            // and its conversion line supplies the destination finishing method.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), newCustomerID,
                    wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());

            ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(plpc.getID(), pc_to.getID());
            //creo la product de destino

            WearerInventory wiConv = (WearerInventory) wi.makeCopy();
            wiConv.setProduct(pc_to.getDestinationProduct());
            wiConv.setWearerEmployment(newWE);
            wiConv.setSizeDefinition(destSize);
            wiConv.setFinishingMethod(pcl.getDestinationPLPC().getFinishingMethod());
            // The copy starts with zero quantities and changes, today's active date, and the given
            // emblem template or else the conversion's.
            wiConv.setMaxInventory(0);
            wiConv.setMaxFreeOfCharge(0);
            wiConv.setCircInventory(0);
            wiConv.setFreeOfChargeQty(0);
            wiConv.setChangesPerWeek(0);
            wiConv.setReturnedQty(0);
            wiConv.setDateActive(Date.valueOf(LocalDate.now()));
            wiConv.setEmblemTemplate(destEmblemTemplate != null ? destEmblemTemplate : pc_to.getDestinationEmblemTemplate());

            long idWICOnv = -1;
            try {
                wiConv.setID(pdWearerInventory.create(wiConv));
            } catch (Exception e) {
                if (e instanceof UniqueConstrainedException) {
                    idWICOnv = pdWearerInventory.getWearerInventoryID(newWE.getID(), (pc_to.getDestinationProduct()).getID(), destSize.getID());
                }
            }

            // The copy is added to the caller's list whether or not its creation succeeded.
            newWearerInventories.add(wiConv);

            //Creation of the trace between originWI and destWI
            ProductConversionSize newPcs = null;
            if (pc_to != null) {
                //busco la conversion del tamaño de origen
                ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(pc_to.getID(), wi.getSizeDefinition().getID());
                if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID()) {
                    newPcs = pcs; //solo si la DestinationSizeDefinition sea igual a la misma
                }
            }

            // The phase-out record is keyed by the source inventory ID; when it exists already it
            // is loaded and pointed at the new inventory and size conversion instead.
            PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
            phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
            phaseOutWearerInventory.setProductConversionSize(newPcs);
            try {
                pdPhaseOutWearerInventory.create(phaseOutWearerInventory);
            } catch (Exception e) {
                if (e instanceof UniqueConstrainedException) {
                    //en caso de que exista lo acualizo
                    pdPhaseOutWearerInventory.load(phaseOutWearerInventory);
                    phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
                    phaseOutWearerInventory.setProductConversionSize(newPcs);
                    pdPhaseOutWearerInventory.store(phaseOutWearerInventory);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException {
        return pdFlag.getFlagForAutomaticFlagID(autoFlagID);
    }

   
    /**
     * The sales order figures here are computed by pdWorkOrder; this service only passes IDs,
     * plant, weight and date through.
     */
    public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesWeight(woID);
    }

   
    public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderTransportCosts(woID, plantID);
    }

  
    public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date date) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderDeliveryTermUnitPrice(woID, weight, date);
    }

 
    public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesTotalAmount(woID);
    }

   
    public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesTotalDiscount(woID);
    }

    public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesEmblemTotalAmount(woID);
    }

 
    public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException {
        return pdWorkOrder.getSalesOrderLinesEmblemTotalDiscount(woID, plantID);
    }

  
    /**
     * Removing the reservations and the old back order entry before the generator runs keeps the
     * line from being counted twice in the back order.
     */
    public void putWOLReservationsInBackOrder(WorkOrderLine wol) throws ServerArchipelException {
        //reinicializo atributos
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
        //cargar wo                
        WorkOrder wo = wol.getWorkOrder();
        //de paso la cargo para que la tenga disponible
        pdWorkOrder.loadInfo(wo);
        //primero borro reservas que tenga wol
        pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(wol.getID());
        //borro del backorder wol
        pdBackOrderWOL.deleteBackOrderWOLForWOL(wol.getID());
        //añado a backorder wol
        workOrderGenerator.processBackOrderWOlForDirectPO(wo, wol, reserve);
    }

    //pone las reservas del emblema de la WOLE en el back order
    public void putWOLEmblemReservationsInBackOrder(WorkOrderLineEmblem wole) throws ServerArchipelException {
        // Without a product or size for the emblem the method returns after the removals, leaving
        // the emblem with neither reservation nor back order entry.
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
        BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
        //primero borro reservas que tenga wole
        reserve.deleteWorkOrderLineEmblemReservation(wole.getID());
        //borro del backorder wole
        pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(wole.getID());
        //añado a backorder wole
        WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(wole.getID());
        ArrayList stockrooms = reserve.getStockroomsForEmblemProcessing(workorder);
        StockRoom purchaseStockroom = reserve.getPurchaseStockroomForEmblemProcessing(stockrooms);
        Product product = reserve.getProductForEmblemProcessing(wole);
        if (product == null) {
            return;
        }
        SizeDefinition size = reserve.getSizeForEmblemProcessing(wole);
        if (size == null) {
            return;
        }
        QualityGrade qg = reserve.getQualityGradeForEmblemProcessing();
        // The reservation is the customer-free one for the emblem's product and size in the
        // purchase stock room, at the grade the helper chooses.
        StockReservationPerGrade srpg = reserve.getSRGForReservation(purchaseStockroom.getID(), product.getID(),
                size.getID(), false, 0L, qg.getID());

        backOrderProcessing.synchronizeBackOrderWOLE(false, wole.getID(), srpg, wole.getQtyRequested(), qg);
    }

    /**
     * Writes a budget transaction when a work order line's cancelled quantity changed: the
     * adjustment is minus the change times the line's budget value, so cancelling 2 more at 15
     * gives -30 and un-cancelling gives a positive amount. The reserved total is clamped at 0 and
     * a zero adjustment writes nothing.
     */
    public void processWearerBudget(WorkOrderLine prevWol, WorkOrderLine wol) throws ServerArchipelException {
        boolean hasWearerGarmentBudgetModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        //si el customer es null paso de largo
        if (hasWearerGarmentBudgetModule && wol.getWorkOrder().getCustomer() != null
                && wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()) {
            //cargo wo
            pdWorkOrder.load(wol.getWorkOrder());
            //si el cliente es a presupuesto
            if (wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()
                    && wol.getWorkOrder().getWearerEmployment() != null
                    && prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
                Date currentDate = Date.valueOf(LocalDate.now());
                long wearerActBudget[] = new long[4];
                //obtengo el presupuesto actual del ca
                wearerActBudget = pdWearerEmployment.getWearerActualBudget(wol.getWorkOrder().getWearerEmployment().getID(),
                        currentDate, currentDate);
                WearerBudgetTransaction wbt = new WearerBudgetTransaction();
                wbt.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
                wbt.setTransactionDate(currentDate);
                //el budget es el valor que tenga el presupuesto total
                wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
                // ajuste de la reserva por la diferencia de cantidad cancelada
                wbt.setReservedAdjustment(-1 * (wol.getQuantityCancelled() - prevWol.getQuantityCancelled()) * wol.getWearerGarmentBudgetValue());
                //lo reservado será lo redeuccion y lo aactual
                wbt.setActualReserved(wearerActBudget != null ? (int) wearerActBudget[2] + wbt.getReservedAdjustment() : wbt.getReservedAdjustment());
                //si es negativo que sea 0
                if (wbt.getActualReserved() < 0) {
                    wbt.setActualReserved(0);
                }
                wbt.setOrigin((byte) 7);
                //numero de la WO
                wbt.setWorkWorderNumber(wol.getWorkOrder().getWorkOrderNumber());
                wbt.setProduct(wol.getProduct());
                if (wbt.getReservedAdjustment() != 0) {
                    pdWearerBudgetTransaction.create(wbt);
                }
            }
        }
    }

    // Adjusts the emblem quantities to the changed work order line quantity and resyncs their reservations
    public void updateEmblemsWhenChangingWorkOrderLine(WorkOrderLine previuosWol, WorkOrderLine wol) {
        // Emblem quantities follow a change of the line's open quantity, then each emblem's
        // reservation is synchronised.
        int qtyCancelled;
        int qtyToCancel;
        int qtyRequested;
        int rest;
        int result;
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
        try {

            // qtyCancelled is the drop in open quantity: 5 open before and 3 after give 2; a
            // larger line gives a negative value.
            qtyCancelled = previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled() - wol.getQuantityOrdered() + wol.getQuantityCancelled();

            List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());

            Iterator<WorkOrderLineEmblem> iterator = workOrderLineEmblems.iterator();
            while (iterator.hasNext()) {
                WorkOrderLineEmblem workOrderLineEmblem = iterator.next();
                if (hasModuleAdvancedPurchasing()) {
                    BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
                    int emblemProcessedLevel = backOrderProcessing.getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(workOrderLineEmblem.getID());
                    // With advanced purchasing, emblems at back order level 1 or 3 are left alone,
                    // and level 2 ones too when the line grew.
                    if (emblemProcessedLevel == 1 || emblemProcessedLevel == 3 || (emblemProcessedLevel == 2 && qtyCancelled < 0)) {
                        continue;
                    }
                }
                if (qtyCancelled != 0) {
                    qtyToCancel = qtyCancelled;
                    qtyRequested = workOrderLineEmblem.getQtyRequested();
                    // When the emblem quantity is a whole multiple of the previous open quantity,
                    // the reduction is scaled: 10 emblems on 5 pieces is 2 per piece, so 2 fewer
                    // pieces remove 4; otherwise it drops by the piece count. A previous open
                    // quantity of 0 throws here and is logged.
                    rest = qtyRequested % (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
                    if (rest == 0) {
                        result = qtyRequested / (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
                        qtyToCancel = qtyCancelled * result;
                    }
                    workOrderLineEmblem.setQtyRequested(qtyRequested - qtyToCancel);
                    pdWorkOrderLineEmblem.store(workOrderLineEmblem);
                }
                // Reservations are synchronised for every emblem that was not skipped, even when
                // its quantity stayed the same.
                reserve.syncronizeEmblemReservations(workOrderLineEmblem);
            }

        } catch (Exception exception) {
            // Failures are only logged, so the caller's line update goes on.
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + exception.getMessage());
        }
    }

    /**
     * Cancels what is still open on a purchase order line and takes it off the per-grade ordered
     * counters. Example: 10 ordered, 3 cancelled and 4 for direct issue take 7 off the ordered
     * counter and 4 off the direct issue counter, never below 0.
     */
    public void cancelPurchaseOrderLine(QualityGrade gradeNew, PurchaseOrderHeader po, PurchaseOrderLine line) throws ServerArchipelException {
        int cancelledQty = line.getQuantityOrdered() - line.getQuantityCancelled();
        int cancelledDirectIssueQty = Math.min(cancelledQty, line.getQuantityOrderedDirrectIssue());
        long gradeID = gradeNew.getID();
        // The given new grade is used unless the purchase order is of type 1 and the line has its
        // own grade.
        if (po.getPurchaseorderType() == 1 && line.getQualityGrade() != null) {
            gradeID = line.getQualityGrade().getID();
        }
        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
                po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), po.getCustomer() != null, po.getCustomer() == null ? -1L : po.getCustomer().getID(), gradeID);
        if (srg != null) {
            if (line.isUniqueitem()) {
                srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - cancelledQty, 0L));
                srg.setQtyUniqueOrderedDirectIssue(Math.max(srg.getQtyUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0L));
            } else {
                srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - cancelledQty, 0L));
                srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0L));
            }
            pdStockReservationPerGrade.store(srg);
        }

        //The cancel process for Purchase Order Line
        line.setQuantityCancelled(line.getQuantityOrdered());
        // The line ends fully cancelled, cancelled equal to ordered, whatever was cancelled
        // before.
        pdPurchaseOrderLine.store(line);
        //Purchase Order Line Details
        if (hasModuleAdvancedPurchasing()) {
            // Without advanced purchasing the linked work orders are updated instead of the line
            // details.
            PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
            purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line);
        } else {
            pdWorkOrder.updateForPurchaseOrderApproval(line.getID(), false);
        }
    }

    /**
     * Returns the work order with that number for shipping, or null when there is none; the
     * route's depot is loaded when present.
     */
    public WorkOrder getWorkOrderByNrForShipping(long workOrderNumber) throws ServerArchipelException {
        WorkOrder workOrder = pdWorkOrder.getWorkOrderByNumber(workOrderNumber);
        if (workOrder == null) {
            return workOrder;
        }
        if (workOrder.getRoute() != null && workOrder.getRoute().getDepot() != null) {
            pdDepot.loadInfo(workOrder.getRoute().getDepot());
        }
        // Order Qty should be equal with the number (related to the order) of UIs that are on the stockroom for Shipping
        if (workOrder.getOrigin() != 6) {
            // Except for origin 6, each line's ordered quantity becomes the count of its unique
            // items in the shipping outscan stock room and its cancelled quantity 0, on the
            // returned objects only.
            for (WorkOrderLine wol : workOrder.getAllWorkOrderLines()) {
                wol.setQuantityOrdered(pdUniqueItem.getNumberOfUiForOutscanStockroomShippingPerWOL(workOrder.getID(), wol.getID()));
                wol.setQuantityCancelled(0);
            }
        }

        return workOrder;
    }

    public boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }

    public void updateEDIPurchasingOrderHeaderAndLines(ArrayList<PurchaseOrderHeader> ordersByEDI) throws ServerArchipelException {
        for (PurchaseOrderHeader poh : ordersByEDI) {
            pdPurchaseOrderHeader.updateEDIPurchasingOrderHeaderAndLines(poh.getID());
        }
    }

    /**
     * Wraps the caller's callback in a progress listener for the private status update.
     */
    public void updatePurchaseOrdersHeaderStatus(CallbackObject pl, ArrayList<PurchaseOrderHeader> ordersToUpdateStatus, boolean isResend) throws ServerArchipelException {
        updatePurchaseOrdersHeaderStatus(ordersToUpdateStatus, isResend, new ProxyCallbackProgressListener(pl));
    }

    public ArrayList<DTOSupplierOrderingTerm> getSupplierOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID, int termsLevel) throws ServerArchipelException {
        //Returns the collection of DTO objects with aggregated clauses and their supplier price terms prices

        IPurchaseRequisitionPriceFinder priceFinder = PurchaseRequisitionPriceFinderFactory.getPriceFinder();

        ArrayList<DTOSupplierOrderingTerm> dtoOrderingTerms = null;

        // Levels 1, 2 and 3 select model, product or product-size terms; the list is filled only
        // for those levels, and the loop below needs it.
        switch (termsLevel) {
            case 1:
                dtoOrderingTerms = pdAggSupplierOrderingTerms.getSupplierModelOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
                break;
            case 2:
                dtoOrderingTerms = pdAggSupplierOrderingTerms.getSupplierProductOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
                break;
            case 3:
                dtoOrderingTerms = pdAggSupplierOrderingTerms.getSupplierProductSizeOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
                break;
            default:
                break;
        }

        for (DTOSupplierOrderingTerm dto : dtoOrderingTerms) {
            // Each term gets the laundry product codes of its aggregate requisition before
            // pricing.
            dto.setLaundryProductCodes(pdPurchaseRequisition.getLaundryProductCodesForAggregatePREQ(stockroomID, dto.getAggSupplierOrderingTermsID()));
            long id = -1;
            switch (termsLevel) {
                case 1:
                    id = dto.getSupplierModelID();
                    break;
                case 2:
                    id = dto.getSupplierProductID();
                    break;
                case 3:
                    id = dto.getSupplierProductSizeID();
                    break;
            }

            // The default price is filled from the ID that matches the level.
            priceFinder.fillDefaultPrice(dto, termsLevel, id);

            dto.setVolumePriceDefined(pdAggSupplierPriceTerms.isVolumePriceDefinedForPurchaseRequisition(dto.getAggSupplierPriceTermLevel(), id));

            // 0 - Volume pricing has priority
            // 1 - Delivery Term has priority(Standard)
            boolean fillAggDeliveryTermPrice = (systemSettingsAndModulesMgr.getIntSettingValue("ADVPURCHPRICETERMSPRIO") != 0);

            // Volume prices are recalculated from the aggregated requisition quantity only when
            // volume pricing is defined and ADVPURCHPRICETERMSPRIO is not 0; recalc needed becomes
            // 0 at price term level 3 and 2 otherwise.
            if (dto.isVolumePriceDefined() && fillAggDeliveryTermPrice) {
                dto.setRecalcNeeded(dto.getAggSupplierPriceTermLevel() == 3 ? 0 : 2);
                int aggregateQtySum = pdPurchaseRequisition.getAggregatedPurchaseRequisitionQty(dto, false);
                priceFinder.fillPrice(dto, aggregateQtySum);
            }
        }

        return dtoOrderingTerms;
    }

    /**
     * Fills a locker with bank t and a locker number left-padded with zeros to paddingLength,
     * creates it and returns the count plus one. A failed create, such as an existing locker, is
     * logged and leaves the count unchanged.
     */
    private int setLockerFieldsAndCreate(Locker locker, Object t, int paddingLength, int lockerCode, long customerID, long deliveryPointID, int numberOfLockersCreated) {
        locker.setBank(String.valueOf(t));
        String padding = "";
        // Code 7 with padding 3 gives 007; a code at least as long as the padding gets no zeros.
        if (paddingLength >= String.valueOf(lockerCode).length()) {
            int paddingLengthForCurrentLocker = paddingLength - String.valueOf(lockerCode).length();
            padding = paddingLength > 0 ? new String(new char[paddingLengthForCurrentLocker]).replace('\0', '0') : "";
        }
        locker.setLocker(String.valueOf(padding + lockerCode));
        locker.setCustomer(new Customer(customerID));
        locker.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        try {
            pdLocker.create(locker);
            numberOfLockersCreated++;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Locker is not created again, already exists");
        }

        return numberOfLockersCreated;
    }

    /**
     * Creates numberOfLockers lockers for each of numberOfBanks banks and returns how many were
     * actually created; lockerStartCode must be numeric.
     */
    public int addMultipleLockers(long customerID, long deliveryPointID, String bankStartCode, long numberOfBanks, String lockerStartCode, long numberOfLockers, boolean skipIOU, int paddingLength) throws ServerArchipelException {
        List bankLists = new ArrayList();
        int numberOfLockersCreated = 0;

        try {
            int bankStart = Integer.parseInt(bankStartCode);
            // A numeric bank start gives consecutive integer banks: 5 with 3 banks gives 5, 6 and
            // 7.
            bankLists.addAll(IntStream.range(bankStart, (int) (bankStart + numberOfBanks)).mapToObj(number -> number).collect(Collectors.toList()));
        } catch (NumberFormatException ne) {
            // A non-numeric bank start is expanded into consecutive strings by ABSStringUtils,
            // with skipIOU passed on.
            int i = 1;
            ABSStringUtils.constructListOfConsecutiveString(bankStartCode, numberOfBanks, skipIOU, bankLists, i);
        }

        int lockerStart = Integer.parseInt(lockerStartCode);
        if (!bankLists.isEmpty()) {
            for (Object t : bankLists) {
                for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
                    Locker locker = new Locker();

                    numberOfLockersCreated = setLockerFieldsAndCreate(locker, t, paddingLength, lockerCode, customerID, deliveryPointID, numberOfLockersCreated);
                }
            }
        } else {
            // With an empty bank list, lockers are created with an empty bank.
            for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
                Locker locker = new Locker();
                numberOfLockersCreated = setLockerFieldsAndCreate(locker, "", paddingLength, lockerCode, customerID, deliveryPointID, numberOfLockersCreated);
            }
        }

        return numberOfLockersCreated;
    }

    /**
     * True when any entry of bankAndLockerList matches an existing locker of the customer and
     * delivery point. A failed load is handled and leaves the list empty.
     */
    public boolean existBankLockers(long customerID, long deliveryPointID, List<String> bankAndLockerList) throws ServerArchipelException {
        boolean existBankLockersRecords = false;
        List<Locker> banksLockersList = new ArrayList<>();
        try {
            banksLockersList = pdLocker.getAllLockersForDeliveryPointAndCustomer(customerID, deliveryPointID);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }

        // Existing lockers are written as bank followed by locker number, or the number alone
        // without a bank: bank A with locker 12 becomes A12.
        List<String> retrievedList = banksLockersList.stream().flatMap(locker -> Stream.of(locker.getBank() == null ? locker.getLocker() : locker.getBank() + locker.getLocker())).collect(Collectors.toList());

        existBankLockersRecords = !Collections.disjoint(bankAndLockerList, retrievedList);

        return existBankLockersRecords;
    }

    /**
     * Loads the lines for approval and adds pickable quantities to each row.
     */
    public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty) throws ServerArchipelException {

        long preferredStockroom = 0;
        // A processing stock room condition in the selection becomes the preferred stock room; its
        // value must be a Long.
        SelectionCriteria.ConditionObject co = conditions.getConditionForField("processingstockroom_id");
        if (co != null) {
            preferredStockroom = (Long) co.getValue();
        }

        List<DTOWorkOrderLineApproval> CollectionForApproval = pdWorkOrderLine.getCollectionForApproval(conditions, loadAvailableQty);

        for (DTOWorkOrderLineApproval wo : CollectionForApproval) {
            long customerID = -1;
            long relatedCustomerID = -1;
            // With a customer, the related customer is resolved for the article; a related ID
            // above 0 marks the lookup as customer-related.
            if (wo.getCustomerId() > 0) {
                customerID = wo.getCustomerId();
                Customer cust = new Customer(wo.getCustomerId());
                cust.setCommonCustomer(new Customer(wo.getCommonCustomerId()));
                cust.setOtherCustomer(new Customer(wo.getOtherCustomerId()));
                relatedCustomerID = customerService.getWOCustomerRelatedID(cust, wo.getProductID(), wo.getSizeID(), wo.getProductFinishingMethodId());
            }
            boolean custRelated = relatedCustomerID > 0;

            boolean customerOwned = "Y".equals(wo.getCustomerOwned());
            boolean woForWearers = wo.getWearerEmploymentLinkId() > 0;
            boolean onlyNonUnique = !wo.isWolCodeUniquely();

            // Available Qty
            try {
                boolean includeModifications = true;
                // The pickable quantity is queried with and without modifications: the total,
                // floored at 0, is the pickable quantity and the difference is the part with
                // modifications, so 8 and 5 give 8 and 3. A failed query is handled per row.
                long qtyPickableTotal = stockRoomService.getQuantityPickableForWOL(wo.getWolID(), customerID, customerOwned, wo.getProductID(),
                        wo.getSizeID(), wo.getQualityGradePriority(), onlyNonUnique, includeModifications, relatedCustomerID,
                        custRelated, preferredStockroom, wo.getOrigin(), woForWearers);
                long qtyPickableNoModifications = stockRoomService.getQuantityPickableForWOL(wo.getWolID(), customerID, customerOwned, wo.getProductID(),
                        wo.getSizeID(), wo.getQualityGradePriority(), onlyNonUnique, !includeModifications, relatedCustomerID,
                        custRelated, preferredStockroom, wo.getOrigin(), woForWearers);

                wo.setPickableQty((int) (qtyPickableTotal > 0 ? qtyPickableTotal : 0));
                wo.setPickableQtyWithModifications((int) (qtyPickableTotal - qtyPickableNoModifications));
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return CollectionForApproval;
    }

    public void updateWearerLite(Wearer wearer) throws ServerArchipelException {
        pdWearer.storeInfo(wearer);
    }

    /**
     * Copies each default price of a wearer function to every employment of the customer with that
     * function: a price with the same start date is updated, otherwise one is created.
     * Cancellation is rethrown; other errors are reported and handled.
     */
    public void updateWearerFunctionPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, ArrayList<DefaultWearerPrice> al) throws ServerArchipelException {
        if (al == null) {
            return;
        }

        try {
            ArrayList<WearerEmployment> alWearerEmployments = pdWearerEmployment.getWearerEmploymentsForWearerFunction(wearerFunctionId, customerId);
            for (WearerEmployment we : alWearerEmployments) {
                Wearer wearer = we.getWearer();
                pdWearer.loadInfo(wearer);
                proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + " " + wearer.getWearerNumber() + " " + wearer.getFullName());
                for (DefaultWearerPrice dwp : al) {
                    WearerEmpPrice wearerempprice = pdWearerEmpPrice.getWearerEmpPrice(we.getID(), dwp.getStartDate());
                    if (wearerempprice != null) {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgUpdatePrice") + " " + wearerempprice.getPrice() + " " + getResourceBundle().getString("lmsgWith") + " " + dwp.getPrice());
                        wearerempprice.setPrice(dwp.getPrice());
                        pdWearerEmpPrice.store(wearerempprice);
                    } else {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgCreateWePrice") + " " + dwp.getPrice());
                        wearerempprice = new WearerEmpPrice();
                        wearerempprice.setWearerEmployment(we);
                        wearerempprice.setStartDate(dwp.getStartDate());
                        wearerempprice.setPrice(dwp.getPrice());
                        pdWearerEmpPrice.create(wearerempprice);
                    }
                }
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            proxyPL.setErrorMessage(getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Same as updateWearerFunctionPrices, for the wearer inventories of the customer, function,
     * product and finishing method.
     */
    public void updateStandardInventoryPrices(ProxyCallbackProgressListener proxyPL, long customerId, long wearerFunctionId, long productId, long fmId, ArrayList<DefaultWearerInvPrice> al) throws ServerArchipelException {
        if (al == null) {
            return;
        }

        try {
            ArrayList<WearerInventory> alWearerInventories = pdWearerInventory.getWearerInventoriesForPriceUpdate(customerId, wearerFunctionId, productId, fmId);

            for (WearerInventory wi : alWearerInventories) {
                Wearer wearer = wi.getWearerEmployment().getWearer();
                pdWearer.loadInfo(wearer);
                proxyPL.setMessage(getResourceBundle().getString("lmsgWearer") + " " + wearer.getWearerNumber() + " " + wearer.getFullName());
                for (DefaultWearerInvPrice dwip : al) {
                    WearerInvPrice wearerinvprice = pdWearerInvPrice.getWearerInvPrice(wi.getID(), dwip.getStartDate());
                    if (wearerinvprice != null) {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgUpdatePrice") + " " + wearerinvprice.getPrice() + " " + getResourceBundle().getString("lmsgWith") + " " + dwip.getPrice());
                        wearerinvprice.setPrice(dwip.getPrice());
                        pdWearerInvPrice.store(wearerinvprice);
                    } else {
                        proxyPL.setMessage(getResourceBundle().getString("lmsgCreateWePrice") + " " + dwip.getPrice());
                        wearerinvprice = new WearerInvPrice();
                        wearerinvprice.setWearerInventory(wi);
                        wearerinvprice.setStartDate(dwip.getStartDate());
                        wearerinvprice.setPrice(dwip.getPrice());
                        pdWearerInvPrice.create(wearerinvprice);
                    }
                }
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (Exception e) {
            proxyPL.setErrorMessage(getResourceBundle().getString("lmsgUpdateFunctionPrices") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns the work orders that must not be recalculated; their lines are loaded onto each work
     * order as a side effect.
     */
    public ArrayList<WorkOrder> getInvalidWoForRecalculation(ArrayList<WorkOrder> woList) throws ServerArchipelException {

        ArrayList<WorkOrder> invalidWo = new ArrayList<>();

        for (WorkOrder workOrder : woList) {

            workOrder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workOrder.getID()));

            if (!validateWOForRecalc(workOrder.getAllWorkOrderLines())) {
                invalidWo.add(workOrder);
            }
        }
        return invalidWo;
    }

    /**
     * Stops at the first line that fails.
     */
    private boolean validateWOForRecalc(List<WorkOrderLine> allWorkOrderLines) throws ServerArchipelException {
        for (WorkOrderLine workOrderLine : allWorkOrderLines) {
            if (!validateWOLForRecalc(workOrderLine.getID())) {
                return false;
            }
        }
        return true;
    }

	/**
	 * A line without a back order entry is valid; with one, it is valid only when it is linked
	 * neither to a purchase order nor to a purchase requisition.
	 */
	private boolean validateWOLForRecalc(long workorderLineID) throws ServerArchipelException {
		BackOrderWOL bol = pdBackOrderWOL.getBackOrderWOL(workorderLineID);
		if (bol == null)
			return true;
		boolean exists1 = pdBackOrderPurchaseOrderWOL.existsBackOrderPurchaseOrderWOLForWorkOrderLine(workorderLineID);
		boolean exists2 = pdBackOrderWOL.isBOWOLLinkedToPurchaseRequisition(bol.getID());
		if ((!exists1) && (!exists2))
			return true;
		else
			return false;
	}
	
	public void sendNewMuaWearerDetails(CallbackObject call, List<DTONewWearerForMUA> wearers, int welcomeMethod) throws ServerArchipelException {
		SendNewMuaWearerDetails process = Main.getBean(SendNewMuaWearerDetails.class);
		process.initialize(wearers, call, welcomeMethod);
		// Any welcome method other than 1 and 2 only initialises the process.
		if (welcomeMethod == 2) { // export
			process.startExport();
		} else if (welcomeMethod == 1) { // e-mail
			process.createWearerWelcomeEmail();
		}
	}
	
	/**
	 * Creates a welcome profile with status 0 for each selected wearer and returns the list, minus
	 * wearers whose existing profile has another status.
	 */
	public List<DTONewWearerForMUA> generateMUAProfileForNewWearers(List<DTONewWearerForMUA> selectedWearers, int muaCustomerWelcomeMethod) throws ServerArchipelException{
		Iterator<DTONewWearerForMUA> it = selectedWearers.iterator();
		while (it.hasNext()) {
			DTONewWearerForMUA wearer = it.next();
			// wearers without an e-mail address are skipped unless the welcome method is export
			if (muaCustomerWelcomeMethod != 2){
				// Skipped wearers stay in the returned list.
				if (wearer.getEmailAddress() == null || "".equals(wearer.getEmailAddress())) {
					continue;
				}
			}
				
			MUAWearerProfile muaProfile = new MUAWearerProfile(wearer.getWearerID());
			muaProfile.setWelcomeStatus(0);
			muaProfile.setCustomer(new Customer(wearer.getCustomerID()));
			//use the default customer CRM number
			muaProfile.setCustomerEmployeeNumber(wearer.getCustomerCRMNumber());
			try {
				pdMuaWearerProfile.create(muaProfile, false);
			}catch(UniqueConstrainedException e){
				// An existing profile is looked up by wearer ID; status 0 keeps the wearer in the
				// list.
				int welcomeStatus = HelperService.getObjectByCode("MUAWEARERPROFILE", "WELCOMESTATUS", 1, new String[] {"WEARER_ID"}, new Object[] {muaProfile.getID()}, Integer.class);
				if (welcomeStatus != 0){//not "NOT_SENT"
					it.remove();
				}
			}
		}
		return selectedWearers;
	}
	
	public ArrayList<Object> getWorkOrderIDsForGarmentPickListReport(long businessUnitID) throws ServerArchipelException {
		ArrayList<WorkOrder> allWorkOrdersSelected = pdWorkOrder.getWorkOrdersForPrintingWithGarmentPickListReport(businessUnitID);
		// With no work orders selected, the line query is not run.
		if (allWorkOrdersSelected.isEmpty())  {
			return new ArrayList<Object>();
		}
		return pdWorkOrderLine.getWorkOrderIDsForGarmentPickListReport(businessUnitID, allWorkOrdersSelected); 
	}
	
	/**
	 * Locks and reloads the line, then reserves it with the given delivery source through the
	 * approval processing; failures are handled.
	 */
	public void makeReservations(long workOrderLineID, long delivFrom) throws ServerArchipelException {
		WorkOrderLineApprovalProcessing workOrderLineApprovalProcessing = Main.getBean(WorkOrderLineApprovalProcessing.class);
		WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		try {
			pdWorkOrderLine.lockAndGetUpdateInfo(wol);
			pdWorkOrderLine.loadInfo(wol);
			WorkOrder wo = wol.getWorkOrder();
			workOrderLineApprovalProcessing.makeReservations(wo, wol, delivFrom, reserve, null);
		}catch(ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	
	public WorkOrder getWorkOrder(long id) throws ServerArchipelException {
		WorkOrder workOrder = new WorkOrder(id);
		pdWorkOrder.load(workOrder);
		return workOrder;
	}
	
	public WorkOrder getSalesOrder(long id) throws ServerArchipelException {
		WorkOrder workOrder = getWorkOrder(id);
		if(workOrder.getCustomer() == null) {
			return workOrder;
		}
		// With the TRADE module, the customer's extra info is loaded when it is missing.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE) && workOrder.getCustomer().getCustomerExtraInfo() == null) {
			workOrder.getCustomer().setCustomerExtraInfo(customerService.getCustomerExtraInfo(workOrder.getCustomer().getID()));
		}
		return workOrder;
	}
	
	
	/**
	 * Builds one row per line with its code and name label layouts, configured for customer,
	 * wearer function and product list entry, plus the invoice business unit. Work orders without
	 * employment give an empty list; a missing customer or function is -1.
	 */
	public List<DTOWorkOrderLineForPrintPreviewLabelLayout> getWorkOrderLinesForPrintPreviewLabelLayout(long workOrderId, long workstationId) throws ServerArchipelException{
		List<DTOWorkOrderLineForPrintPreviewLabelLayout> result = new ArrayList<DTOWorkOrderLineForPrintPreviewLabelLayout>();
		WorkOrder workOrder = getWorkOrder(workOrderId);
		WearerEmployment wearerEmployment = workOrder.getWearerEmployment();
		if(wearerEmployment == null){
			return result;
		}
		Customer customer = workOrder.getCustomer();
		long customerId = customer != null ? customer.getID() : -1L;
		long wearerFunctionId = -1L;
		if(wearerEmployment.getWearerFunction() != null){
			wearerFunctionId = wearerEmployment.getWearerFunction().getID();
		}
		for (WorkOrderLine line : workOrder.getAllWorkOrderLines()) {
			long plpcId = pdWorkOrderLine.getPlpcIdFromWorkOrderLineId(line.getID());
			LabelLayout codeLabelLayout = pdUniqueItem.getConfiguredLabelLayout(customerId, wearerFunctionId, plpcId, 1);
			LabelLayout nameLabelLayout = pdUniqueItem.getConfiguredLabelLayout(customerId, wearerFunctionId, plpcId, 2);
			BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(customerId, line.getProduct().getID(), false, false);
			line.setWorkOrder(workOrder);
			// Only rows with a name layout get a printer, looked up for the workstation.
			if(nameLabelLayout != null){
				 LabelPrinter nameLabelPrinter = scanService.getConfiguredLabelPrinter(nameLabelLayout.getID(), workstationId);
				 result.add(new DTOWorkOrderLineForPrintPreviewLabelLayout(codeLabelLayout, nameLabelLayout, nameLabelPrinter, invoiceBU, wearerEmployment, line));
				 continue;
			}
			result.add(new DTOWorkOrderLineForPrintPreviewLabelLayout(codeLabelLayout, nameLabelLayout, invoiceBU, wearerEmployment, line));
		}
		return result;
	}
	
	public PersistentObject getWorkOrderLine(long id) throws ServerArchipelException {
		return getWorkOrderLine(id,false);
	}
	
	public PersistentObject getWorkOrderLine(long id, boolean shouldConsiderDebtor) throws ServerArchipelException {
		WorkOrderLine workOrderLine = new WorkOrderLine(id);
		pdWorkOrderLine.load(workOrderLine);
		// The line is flagged as coming from a product list entry when the lookup returns an ID
		// above -1.
		if (shouldConsiderDebtor) {
			workOrderLine.setFromPLPC(pdWorkOrderLine.getPlpcIdFromWorkOrderLineId(id, shouldConsiderDebtor) > -1);
		}
		return workOrderLine;
	}
	
	public PersistentObject getWorkOrderLineWithHasLinkedPO(long id) throws ServerArchipelException {
		return loadExistsLinkedPOFromBackOrder((WorkOrderLine)getWorkOrderLine(id));
	}
		
	public WorkOrderLine loadExistsLinkedPOFromBackOrder(WorkOrderLine workOrderLine) throws ServerArchipelException {
		int ssExpectedDelDateWOEnabled = systemSettingsAndModulesMgr.getIntSettingValue("EXPECTEDDELDATEWOENABLED");
		// Only with EXPECTEDDELDATEWOENABLED 1 and advanced purchasing is the flag set, true for
		// any nonzero back order level; otherwise it keeps its loaded value.
		if ((ssExpectedDelDateWOEnabled == 1) && (hasAdvancedPurchasing())){
			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			int result = backOrderProcessing.getBackOrderExecutionProcessingLevelForWorkOrderLine(workOrderLine.getID());
			workOrderLine.setExistsLinkedPOFromBackOrder(result != 0);
		}
		return workOrderLine;
	}
	
	/**
	 * Dispatches by table name to the right price source; names not listed load all rows of the
	 * class PricesHelper maps them to.
	 */
	public List getAllPrices(long parentID, String tableName) throws ServerArchipelException{
		PricesHelper helper = Main.getBean(PricesHelper.class);
		switch(tableName) {
			// Code label layouts use types 1 and 4, name layouts 2 and 6; PWB tables use 3 or 5,
			// locker tables 1 or 2.
			case ("CUSTOMERCODELABELLAYOUTPRICE"):
				return helper.getAllPricesForLabelLayout(parentID, getLabelLayoutTypes(true, false));
			case ("CUSTOMERNAMELABELLAYOUTPRICE"):
				return helper.getAllPricesForLabelLayout(parentID, getLabelLayoutTypes(false, true));
			case ("CUSTOMERLABELLAYOUTPRICE_PWB"):
				return pdCustomerLabelLayoutPrice.loadAll(parentID, 3);
			case ("CUSTOMERLABELLAYOUTPRICE_PWB_PATCHING"):
				return pdCustomerLabelLayoutPrice.loadAll(parentID, 5);
			case ("CUSTOMERLOCKERRENTPRICE"):
				return pdCustomerLockerPrice.loadAll(parentID, 1);
			case ("CUSTOMERLOCKERSERVICEPRICE"):
				return pdCustomerLockerPrice.loadAll(parentID, 2);
			case ("CONTRACTEXCHANGECHARGEPRICE"):
				return helper.getAllPricesForContract(parentID, 0, 10);
			case ("CONTRACTPRICEGENERALPREPCHARGE"):
				return helper.getAllPricesForContract(parentID, 0, 6);
			case ("CONTRACTNAMELABELLAYOUTPRICE"):
				return helper.getAllPricesForContract(parentID, 2, 8);
			case ("CONTRACTCASHDELAYCHARGEPRICE"):
				return helper.getAllPricesForContract(parentID, 0, 9);
			default:
				return genericLoadAll(parentID, helper.getClassForTableName(tableName));
		}
	}

	/**
	 * With both flags the list is 1, 4, 2, 6.
	 */
	private List<Integer> getLabelLayoutTypes(boolean isCode, boolean isName) {
		List<Integer> types = new ArrayList<Integer>();
		if(isCode) {
			types.add(1);
			types.add(4);
		}
		if(isName) {
			types.add(2);
			types.add(6);
		}
		return types;
	}

	/**
	 * Returns the price valid today for the parent and table name, or null for an unknown name;
	 * contract tables pass the same number pairs as getAllPrices.
	 */
	public IPOPrice getActualPrice(long parentID, String tableName) throws ServerArchipelException {
		PricesHelper helper = Main.getBean(PricesHelper.class);
		if (tableName.equals("WEAREREMPPRICE"))
			return pdWearerEmpPrice.getActualPrice(parentID);
		if (tableName.equals("WEARERINVPRICE"))
			return pdWearerInvPrice.getActualPrice(parentID);
		if (tableName.equals("DEFAULTWEARERPRICE"))
			return pdDefaultWearerPrice.getActualPrice(parentID);
		if (tableName.equals("DEFAULTWEARERINVPRICE"))
			return pdDefaultWearerInvPrice.getActualPrice(parentID);
		if (tableName.equals("CONTRACTDEFAULTWEARERPRICE"))
			return pdContractDefaultWearerPrice.getActualPrice(parentID);
		if (tableName.equals("CONTRACTDEFAULTWEARERINVPRICE"))
			return pdContractDefaultWearerInventoryPrice.getActualPrice(parentID);
		if (tableName.equals("LABELLAYOUTPRICE")) {
			return pdLabelLayoutPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		// The customer prep charge lookup passes -999 as its last argument.
		if (tableName.equals("CUSTOMERPREPCHARGE")) {
			return pdCustomerPrepCharge.getActualPrice(parentID, Date.valueOf(LocalDate.now()),-999L);
		}
		if (tableName.equals("CUSTOMERCODELABELLAYOUTPRICE")) {
			return helper.getActualPriceForLabelLayout(parentID, 1, 4);
		}
		if (tableName.equals("CUSTOMERNAMELABELLAYOUTPRICE")) {
			return helper.getActualPriceForLabelLayout(parentID, 2, 6);
		}
		if (tableName.equals("CUSTOMERLABELLAYOUTPRICE_PWB")) {
			return pdCustomerLabelLayoutPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()),3);
		}
		if (tableName.equals("CUSTOMERLABELLAYOUTPRICE_PWB_PATCHING")) {
			return pdCustomerLabelLayoutPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()),5);
		}
		if (tableName.equals("EMBLEMTEMPLATEPREPCHARGE")) {
			return pdEmblemTemplatePrepCharge.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERINSURANCEPRICE")) {
			return pdCustomerInsurancePrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERRESTOCKINGFEEPRICE")) {
			return pdCustomerRestockingFeePrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("SUPPLIERPRODUCTPRICE")) {
			return pdSupplierProductPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERLOCKERRENTPRICE")) {
			return pdCustomerLockerPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()),1);
		}
		if (tableName.equals("CUSTOMERLOCKERSERVICEPRICE")) {
			return pdCustomerLockerPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()),2);
		}
		if (tableName.equals("CUSTOMERSTOCKCHARGEPRICE")) {
			return pdCustomerStockChargePrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERSERVICECOSTSPRICE")) {
			return pdCustomerServiceCostsPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("PLPCSERVICECOSTSPRICE")) {
			return pdPlpcServiceCostsPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERREISSUEPRICE")) {
			return pdCustomerReissuePrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERCOSTREPORTPRICE")) {
			return pdCustomerReportPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERBUDGETPRICE")) {
			return pdCustomerBudgetPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CUSTOMERSTMTHANDLINGPRICE")) {
			return pdCustomerStmtHandlingPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("PLANTSTMTHANDLINGPRICE")) {
			return pdPlantStmtHandlingPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
		if (tableName.equals("CONTRACTPRICEGENERALPREPCHARGE")) {
			return pdContractPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()),0,6);	
		}
		if (tableName.equals("CONTRACTNAMELABELLAYOUTPRICE")) {
			return pdContractPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()),2,8);	
		}
		if (tableName.equals("CUSTOMERCASHDELAYCHARGE")) {
			return pdCustomerCashDelayCharge.getActualPrice(parentID, Date.valueOf(LocalDate.now()));	
		}
		if (tableName.equals("CONTRACTCASHDELAYCHARGEPRICE")) {
			return pdContractPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()), 0, 9);	
		}
		if (tableName.equals("CUSTOMEREXCHANGECHARGE")) {
			return pdCustomerExchangeCharge.getActualPrice(parentID, Date.valueOf(LocalDate.now()));	
		}
		if (tableName.equals("CONTRACTEXCHANGECHARGEPRICE")) {
			return pdContractPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()), 0, 10);
		}
		return null;
	}
	
	public List<Flag> getAllSelectableFlagsForDialog(
			long uniqueItemID,
			boolean isCalledfromUniqueItemDlg) throws ServerArchipelException {
		List<Flag> allData = null;
		
		boolean isUIProductOfTypeService = false;
		// The service check needs a real unique item ID and the UNIQUEITEMSERVICE module;
		// otherwise the dialog's own flags are loaded.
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
	
	/**
	 * Generates replacement work orders for a unique item returned to stock, then returns it to
	 * stock linked to the first of them, or -1 when none was made.
	 */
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
		long replacementWorkOrderID = -1;
		if (workorderList != null && !workorderList.isEmpty()) {
			replacementWorkOrderID = workorderList.get(0).getID();
		}
		
		// The grade set by the caller is kept across the reload of the item, and the DTO's
		// standard location is applied before the scan service runs.
		QualityGrade qualityGrade = ui.getUniqueItemFixedInfo().getQualityGrade();
		pdUniqueItem.load(ui);
		ui.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
		ui.getUniqueItemFixedInfo().setStockRoomLocation(uiDTO.getStandardLocation());
		
		scanService.getScanProcedures().returnToStockUniqueItem(
				scanService.fillReturnToStockUiPoFromDTO(uiDTO, replacementWorkOrderID, 2, false)
		);
		return workorderList;
	}
	
	/**
	 * Generates replacement work orders like processReturnToStockInBatch, then rags the item
	 * instead.
	 */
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

		// The rag uses 3 when the item's status code is 20 and 4 otherwise.
		scanService.ragUniqueItemOnTrans(
				scanService.fillReturnToStockUiPoFromDTO(uiDTO, replacementWorkOrderID, ui.getStatus().getCode().equals("20") ? 3 : 4, false),
				ragReason);
		
		// Afterwards the duplicate flag of automatic event type 43 is removed and duplicate
		// sequence numbers are recalculated for the session business unit.
		long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);		
		pdUniqueItemFlag.removeFlagDuplicate(ui.getPrimaryID(),
				getSession().getCurrentBusinessUnit().getID(),
				flagIDForDuplicate);
		
		pdUniqueItem.recalculateSequenceNbForDuplicateId(
				ui.getPrimaryID(),
				getSession().getCurrentBusinessUnit().getID());
		
		return workorderList;
	}
	
	/**
	 * Loads the wearer with all employments and returns the one with this ID with the wearer
	 * attached; if none matches, a bare employment with only the ID is returned.
	 */
	public WearerEmployment getDetailsWearerEmployment(
			long id,
			boolean loadWearerFunctionDetails) throws ServerArchipelException {
		WearerEmployment wearerEmployment = new WearerEmployment(id);
		Wearer wearer = pdWearerEmployment.loadWearerAndEmployments(wearerEmployment.getID());
		
		List<WearerEmployment> empls = wearer.getWearerEmployments();
		for (WearerEmployment we : empls) {
			if (we.getID() == id) {
				wearerEmployment = we;
				break;
			}
		}
		
		wearerEmployment.setWearer(wearer);
		
		// Function inventories and prices are loaded only on request.
		if (loadWearerFunctionDetails && wearerEmployment.getWearerFunction() != null) {
			pdWearerFunction.loadInventoriesAndPrices(wearerEmployment.getWearerFunction());
		}
		
		return wearerEmployment;
	}
	
	public List<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(
			SelectionCriteria sc) throws ServerArchipelException {
		List<DTOWorkOrderSalesNotesTable> woList = pdWorkOrder.getAllWorkordersForMaintainSalesNotes(sc);
		// Extra figures are filled only with FACILITYSERVICE and a non-empty list.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE) && woList != null && !woList.isEmpty()) {
			woList.forEach(this::fillExtraInformation);
		}
		return woList;
	}
	
	/**
	 * Adds ordered and packed quantities, and with TRADE whether a new or in-progress packing note
	 * is linked; errors are logged per row.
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
	
	/**
	 * Stores a changed work order line and updates what depends on its quantities by comparing it
	 * with the stored previous version: purchase order lines, pick lists, substitute flags, wearer
	 * budget, maximum inventory, reservations or back orders, and emblems.
	 */
	public void updateWorkOrderLine(WorkOrderLine wol) throws ServerArchipelException {
		long qtyToReduceSRG = 0;
		long mDiff = 0;
		long mOutStandingRes = 0;
		WorkOrder wo = wol.getWorkOrder();
		pdWorkOrder.load(wo);
		
		// Reservations are only rebuilt for stock deliveries (2) of passive-stock products outside
		// status 05.
		boolean createReservations = wol.getWorkOrder().getDeliverFrom() == 2L &&
				wol.getProduct().isRecordPassiveStock() && !wol.getWorkOrder().getStatus().getCode().equals("05");
		
		WorkOrderLine prevWol = new WorkOrderLine(wol.getID());
		pdWorkOrderLine.loadInfo(prevWol);
		
		if (wol.getWorkOrder().getDeliverFrom() == 1L &&
				(prevWol.getQuantityCancelled() != wol.getQuantityCancelled() ||
				 prevWol.getQuantityOrdered() > wol.getQuantityOrdered()) &&
				wol.getPurchaseOrderLine() != null) {
			QualityGrade gradeNew = getQualityGradeForPriority(1);
			// Direct issue gives back the increase of the cancelled quantity, or, when it is
			// unchanged, the drop in ordered quantity: ordered 10 to 8 gives 2.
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
		
		// With the apparel interface, stock-delivered lines give back only a cancelled quantity
		// change.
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
		
		
		// Without advanced purchasing, origin-8 lines pass the cancelled change to their purchase
		// order line directly.
		if (!hasAdvancedPurchasing() && wol.getWorkOrder().getOrigin() == 8 &&
				prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
			int qty = wol.getQuantityCancelled() - prevWol.getQuantityCancelled();
			pdPurchaseOrderLine.updateQuantityCancelled(wol.getID(), qty);
		}		
		
		ArrayList pickLists = pdWorkOrder.getPickListsForWorkOrder(wol.getWorkOrder().getID(), null);
		boolean noPickList = pickLists == null || pickLists.isEmpty();
		// woPicked is true when there is no pick list, or when the work order is picked.
		boolean woPicked = noPickList || (pickLists != null && !pickLists.isEmpty() && wol.getWorkOrder().isWorkOrderPicked());
		
		if ((wol.getWorkOrder().getOrigin() == 6 &&
			 wol.getWorkOrder().getProcessingStockRoom() != null &&
			 !wol.getWorkOrder().getProcessingStockRoom().isRegisterPickingForSalesNote() &&
			 pdWorkOrder.isWorkOrderOnPicklistForOrigin(wol.getWorkOrder().getID(), 2))
			||
			 (wol.getWorkOrder().getOrigin() == 6 && woPicked) ||
			 (wol.getWorkOrder().getOrigin() == 8 && woPicked) ||
			 (wol.getWorkOrder().getOrigin() == 9 && woPicked)) {
			
			// For these picked orders the per-grade reduction is capped by what is still reserved:
			// a drop of 5 with 3 outstanding reduces 3, a drop of 2 reduces 2, and without a pick
			// list the full drop applies.
			mDiff = (prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled()) -
					(wol.getQuantityOrdered() - wol.getQuantityCancelled());
			
			mOutStandingRes = pdWorkOrderLine.getOutstandingQuantitiesForCancelWOL(wol.getID());
			qtyToReduceSRG = 0;
			if((mDiff > 0) && (mDiff <= mOutStandingRes) 
				|| noPickList){
				qtyToReduceSRG = mDiff;
			} else if((mOutStandingRes > 0) && (mOutStandingRes < mDiff)) {
				qtyToReduceSRG = mOutStandingRes;
			}
		} else{
			// In all other cases the full drop in open quantity reduces the reservation.
			qtyToReduceSRG = (prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled()) - 
					(wol.getQuantityOrdered() - wol.getQuantityCancelled());
			mDiff  = qtyToReduceSRG;
		}
		
		// Pick list lines get the cancelled change for origin 8 with a printed pick list, or for
		// deliveries 2 and 4.
		if (((wo.isPickListPrinted()
			  && wol.getWorkOrder().getOrigin() == 8) ||
			 wol.getWorkOrder().getDeliverFrom() == 2L ||
			 wol.getWorkOrder().getDeliverFrom() == 4L)
			&&
		    prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
			int qty = wol.getQuantityCancelled() - prevWol.getQuantityCancelled();
			
			pdPickListLineOrigin.updateCancelledQuantity(qty, wol.getID(), wol.getWorkOrder().getOrigin());
		}
		
		// A completed line with substitutes activates the substitute flags of its unique and
		// non-unique items.
		if (wol.getQuantityOrdered() == (wol.getQuantityFilled() + wol.getQuantityCancelled()) &&
				wol.getQuantitySubstitute() > 0) {
			pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(-1, wol.getID(), -1);
			pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(-1, wol.getID(), -1);			
		}

		// The budget is checked before the store, against the previous line.
		processWearerBudget(prevWol, wol);
		
		pdWorkOrderLine.store(wol);
		// With MAKECIRC=MAXONCHANGEMAX at 1, a fully cancelled line takes back the maximum
		// inventory increase it caused.
		if (systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX") == 1 &&
				wol.getQuantityCancelled() == wol.getQuantityOrdered()) {
			pdWorkOrder.updateWIReduceMaxInventoryIncrease(wo.getID(), wol.getID());
		}
		
		// Only a change in open quantity touches reservations or back orders, and then the
		// emblems.
		if ((prevWol.getQuantityOrdered() - prevWol.getQuantityCancelled()) != (wol.getQuantityOrdered() -	wol.getQuantityCancelled())) {
			ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
			reserve.initialize(
				getSession().getCurrentBusinessUnit().getPlant());
			
			if (createReservations) {				
				reserve.updateWorkOrderLineReservation(prevWol,	wol, wol.getWorkOrder(),
										true, qtyToReduceSRG != 0, qtyToReduceSRG, mDiff);
				// The line is reloaded after its reservations are updated.
				pdWorkOrderLine.loadInfo(wol);
			}
			else if(hasAdvancedPurchasing()){
				BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
				// Without reservations, advanced purchasing re-syncs the back order when the line
				// grew and otherwise lowers its reserved quantity by the drop.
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
	
	/**
	 * Marks every inventory of an employment for update ('U'), loading them when they are not
	 * present. Nothing is stored here; callers store the wearer afterwards.
	 */
	private void setDbUpdateFlagOnWearerInventory(
			final Wearer wearer,
			WearerEmployment we,
			boolean dateInactiveEmptied)
			throws ServerArchipelException {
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
				
				// Reactivation resets the issued-quit quantity to 0.
				if (dateInactiveEmptied) {
					wi.setIssuedQuit(0);
				} else {
					// Deactivation sets issued-quit to circulating plus free-of-charge quantity, 3
					// + 1 giving 4, and pulls the inventory's inactive date forward when the
					// wearer's is earlier.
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
		// Employments or emblem template functions using the function block the delete with a
		// WearerFunctionException.
		String msg = validateDeleteWearerFunction(wearerFunctionID);
		if (msg != null)
			throw new WearerFunctionException(msg);
			
		// Garment dispenser transactions are written before the function is removed.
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
	
	/**
	 * With a pool wearer dummy and dispenser interface 3 or 4, one UNIMAT transaction is written
	 * per standard inventory plus a closing one with an empty StandardInventory; otherwise one per
	 * standard inventory. Without standard inventories a single transaction with an empty
	 * StandardInventory is written. 42 is passed in every call.
	 */
	private void createGDTransactionsForWearerFunction(
			long customerID, long wearerFunctionID) throws ServerArchipelException {
		boolean bUnimat = false;
		
		WearerFunction wf = new WearerFunction(wearerFunctionID);
		pdWearerFunction.loadInfo(wf);
		
		// Unimat only used with Pool wearer
		if (wf.getDummyForPoolWearer() != null) {
			CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customerID);
			pdCustomerGarmentDispenser.loadInfo(cgd);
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
			
			if (bUnimat) {
				pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(
						customerID,
						wf.getCode(),
						wf.getDummyForPoolWearer().getID(),
						42,
						new StandardInventory());
			}
		} else {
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

    /**
     * Moves a Wearer to a different or new EmploymentPoint. All connected GDTransactions and UniqueItems stays the same and will be linked to the
     * newly inserted WearerEmployment
     *
     * @param oldWearerID           if new Wearer has to be created, then this indicates the parent Wearer
     * @param oldWearerEmploymentID the WearerEmployment that needs to be moved
     * @param toWearer              A new Wearer or Wearer from search function Related Customer is input in toWearer.setCustomer()
     * @param toWearerEmployment    the employment holding the new values
     * @param adminNr               The new admin number - can be null
     * @param reasonCodeID          the reason code set on the scan of each moved unique item
     * @param flagID                The id of the flag to be set for each moved unique item
     * @param wearerInventory       Can be null when no product or size changes occured
     * @param selectedOption        1 means move the work orders together with the wearer
     *                              2 or 3 means cancel the work orders
     * @param sourceWearerInventories the wearer Inventory to the product conversion
     * @throws ServerArchipelException
     */
    public void moveWearer(long oldWearerID, long oldWearerEmploymentID, Wearer toWearer, WearerEmployment toWearerEmployment, String adminNr,
            long reasonCodeID, long flagID, ArrayList<WearerInventory> wearerInventory, int selectedOption, ArrayList<WearerInventory> sourceWearerInventories) throws ServerArchipelException {

        // get all values from the parameter objects(toWearer and toWearerEmployment)
        long newCustomerID = toWearer.getCustomer().getID();
        long wearerNr = toWearer.getWearerNumber();
        long newWearerID = toWearer.getID();
        DistributionPoint newDistributionPoint = toWearerEmployment.getDistributionPoint();
        WearerFunction newFunction = toWearerEmployment.getWearerFunction();
        // Lockers and delivery point are 0 when the target employment has none.
        long newCupboardLockerID = toWearerEmployment.getLocker() != null ? toWearerEmployment.getLocker().getID() : 0;
        long newExternalLockerID = toWearerEmployment.getExternalLocker() != null ? toWearerEmployment.getExternalLocker().getID() : 0;
        GarmentDispenser newGarmentDispenser = toWearerEmployment.getGarmentDispenser();
        long newDeliveryPointID = toWearerEmployment.getDeliveryPoint() != null ? toWearerEmployment.getDeliveryPoint().getID() : 0;
        String cardNumber = toWearerEmployment.getCardNumber();
        boolean hasWearerGarmentBudgetModule = false;
        hasWearerGarmentBudgetModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        boolean moveWOwithTheEmployment = false;
        try {
            // A missing MOVEWOWITHEMPLOYEMENT setting is handled and leaves work orders where they
            // are.
            moveWOwithTheEmployment = systemSettingsAndModulesMgr.getBooleanSettingValue("MOVEWOWITHEMPLOYEMENT");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // load the Customer who will get the wearer
        Customer relatedCustomer = pdCustomer.getCustomerRelatedInfo(newCustomerID);

        // Retrieve entries that needs to change in many places below
        Wearer oldWearer = new Wearer(oldWearerID);
        pdWearer.loadInfo(oldWearer);
        // The old wearer's highest employment sequence decides below whether that wearer is
        // reused, copied or removed.
        oldWearer.setMaxWearerEmploymentSeq(pdWearer.getMaxWearerEmploymentSeq(oldWearerID));

        // Retrieve employment that needs to be moved
        WearerEmployment oldWE = new WearerEmployment(oldWearerEmploymentID);
        pdWearerEmployment.loadInfo(oldWE);
        oldWE.setWearer(oldWearer);
        oldWE.setPrevGarmentDispenser(oldWE.getGarmentDispenser());

        // extra copies are needed for GarmentDispenser(see further), due to changing of the employment to a new new values
        WearerEmployment newWE = (WearerEmployment) oldWE.makeCopy();
        // put back the id, as we want to change this employment instead of putting a new one in
        newWE.setID(oldWearerEmploymentID);
        newWE.setWearer(oldWearer);
        // retrieve the WearerInventories
        newWE.setWearerInventories(this.pdWearerInventory.getInfoWearerInventory(oldWearerEmploymentID));
        // Prices are flagged for insert so they are written again for the new employment.
        newWE.setDefaultPrices(pdWearerEmpPrice.loadAll(oldWearerEmploymentID));
        if (newWE.getDefaultPrices() != null) {
            for (Iterator<?> it = newWE.getDefaultPrices().iterator(); it.hasNext();) {
                WearerEmpPrice wep = (WearerEmpPrice) it.next();
                wep.setDbFlag('I');
            }
        }
        // set locker status to available and connecteWE to null for the locker the wearer employment is currently connected to
        if (newWE.getLocker() != null && pdLocker.getNoOfConnectedEmployments(newWE.getLocker().getID()) <= 1) {
            // Lockers with at most one connection are freed before the new ones are assigned.
            Locker locker = newWE.getLocker();
            pdLocker.loadInfo(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }

        // set locker status to available and connecteWE to null for the locker the wearer employment is currently connected to
        if (newWE.getExternalLocker() != null && pdLocker.getNoOfConnectedEmployments(newWE.getExternalLocker().getID()) <= 1) {
            Locker lockerExternal = newWE.getExternalLocker();
            pdLocker.loadInfo(lockerExternal);
            lockerExternal.setLockerStatus((short) 1);
            lockerExternal.setConnectedWearerEmp(null);
            pdLocker.store(lockerExternal);
        }

        // keep the original sequence number, used for renumbering the old wearer's employments further down
        short seq = newWE.getSequenceNumber();

        Wearer newWearer = null;
        // set other values to new (after the move)
        pdDistributionPoint.load(newDistributionPoint);
        newWE.setDistributionPoint(newDistributionPoint);
        newWE.setWearerFunction(newFunction);
        // The employment takes the target's distribution point, function, lockers, dispenser, card
        // number and delivery point.
        newWE.setLocker(newCupboardLockerID > 0 ? new Locker(newCupboardLockerID) : null);
        newWE.setExternalLocker(newExternalLockerID > 0 ? new Locker(newExternalLockerID) : null);
        newWE.setGarmentDispenser(newGarmentDispenser);
        newWE.setCardNumber(cardNumber);
        newWE.setPrevGarmentDispenser(newGarmentDispenser);
        if (newDeliveryPointID > 0) {
            newWE.setDeliveryPoint(new DeliveryPoint(newDeliveryPointID));
        } else {
            newWE.setDeliveryPoint(null);
        }

        // no target wearer given
        if (oldWearer.getMaxWearerEmploymentSeq() >= 1 && newWearerID == 0) {
            // the old wearer(with old info) should be added as a new wearer, with a new EmpNumber
            newWearer = (Wearer) oldWearer.makeCopy();
            // With one employment the old wearer record is reused under the new customer and
            // numbers, after its employment is parked on sequence 0; with more, a copy is created
            // as a new wearer. The moved employment becomes sequence 1.
            newWearer.setCustomer(new Customer(newCustomerID));
            newWearer.setCustomerEmployeeNumber(adminNr);
            newWearer.setWearerNumber(wearerNr);
            if (oldWearer.getMaxWearerEmploymentSeq() == 1) {
                oldWE.setSequenceNumber((short) 0); // filler
                this.pdWearerEmployment.storeInfo(oldWE);
                this.pdWearer.storeInfo(newWearer);
            }

            if (oldWearer.getMaxWearerEmploymentSeq() > 1) {
                newWearer.setID(this.pdWearer.create(newWearer));
            }

            newWE.setSequenceNumber((short) 1);
        }

        // An existing target wearer gets the employment after its highest sequence, so 2 becomes
        // 3.
        if (newWearerID > 0) {
            newWearer = new Wearer(newWearerID);
            this.pdWearer.loadInfo(newWearer);
            newWearer.setMaxWearerEmploymentSeq(this.pdWearer.getMaxWearerEmploymentSeq(newWearerID));
            newWE.setSequenceNumber((short) (newWearer.getMaxWearerEmploymentSeq() + 1));
        }
        // load the customer of the new wearer
        this.pdCustomer.load(newWearer.getCustomer());

        newWE.setWearer(newWearer);
        newWE.setCreateBudgetTransAfterInsert(false);

        // rename the uniqueitems to new finishmethod that has been selected(if it changed)
        if (newWE.getWearerInventories() != null) {
            List<WearerInventory> wiList = newWE.getWearerInventories();
            for (WearerInventory wi : wiList) {
                // Inventories chosen by the caller take their new finishing method, which is also
                // applied to their unique items.
                if (wearerInventory != null && wearerInventory.contains(wi)) {
                    int index = wearerInventory.indexOf(wi);
                    if (wearerInventory.get(index).getNewFinishingMethod() != null) {
                        wi.setFinishingMethod(wearerInventory.get(index).getNewFinishingMethod());
                    }
                    this.pdUniqueItem.changeUIFinishingMethodForMove(wearerInventory.get(index).getID(), wi.getFinishingMethod().getID());
                }
                // set the businessUnitKey for the uniqueitems of the wearerinventory to the new value
                this.pdUniqueItem.updateBusinessUnit(wi.getID(), newCustomerID, wi.getProduct().getID());
                // Unique items move to the new customer's business unit and emblem templates are
                // cleared.
                wi.setEmblemTemplate(null);
                wi.setDbFlag('U');
            }
        }

        // The employment is inserted as a new record; garments and budget are moved to it before
        // the old one is removed.
        newWE.setID(this.pdWearerEmployment.create(newWE));

        // check if the product in the wearerinventory in newWE has product conversion and if so check for wearer inventory in current stock
        // (and add it if it is not there)
        if (newWE.getWearerInventories() != null) {
            ArrayList<WearerInventory> newWearerInventories = new ArrayList<WearerInventory>();
            List<WearerInventory> wiList = newWE.getWearerInventories();
            for (WearerInventory wi : wiList) {

                try {
                    // check for product conversion for the old wearer
                    ProductConversion pcFrom = this.pdProductConversion.getProductConversionForMoveWearer(oldWearer.getCustomer().getID(), wi.getProduct().getID(), 0, true);
                    // check for product conversion for the new wearer
                    ProductConversion pcTo = this.pdProductConversion.getProductConversionForMoveWearer(newCustomerID, wi.getProduct().getID(), 0, true);

                    SizeDefinition destSize = null;
                    EmblemTemplate destEmblemTempl = null;

                    // The destination size and emblem come from the caller's source inventories,
                    // else from the conversion size table.
                    if(pcTo != null) {
                        // check if there is a source WI attached to the size
                        if (sourceWearerInventories.contains(wi)) {
                            int index = sourceWearerInventories.indexOf(wi);
                            if(sourceWearerInventories.get(index).getSizeDefinition() !=null) {
                                destSize = sourceWearerInventories.get(index).getSizeDefinition();
                            }

                            if(sourceWearerInventories.get(index).getEmblemTemplate() !=null) {
                                destEmblemTempl = sourceWearerInventories.get(index).getEmblemTemplate();
                            }
                        }
                        //check if the source WI was not created for the product conversion size and check the destination size
                        if(destSize == null) {
                            // A missing size conversion throws here; the error is logged for this
                            // inventory only.
                            ProductConversionSize pcs = this.pdProductConversionSize.getProductConversionSize(pcTo.getID(), wi.getSizeDefinition().getID());
                            destSize = pcs.getDestinationSizeDefinition();
                        }
                    }

                    // if the product was maintained for the old wearer, but is no longer maintained for the new wearer,
                    // remove the phase-out record of the WI
                    if (pcFrom != null && pcTo == null) {
                        // A conversion kept only by the old customer is removed from the phase-out
                        // and conversion inventory records.
                        this.pdPhaseOutWearerInventory.deleteWIforPhaseOutProductMoveWearer(wi.getID(), oldWearer.getCustomer().getID());
                        // when the product conversion is no longer maintained for the new customer remove it from productconvwrinventory
                        this.pdProductConvWrInventory.remove(pcFrom.getID());

                        // if the product conversion is only maintained for the new customer,
                        // create a wearer inventory conversion for it
                    } else if(pcFrom == null && pcTo != null) {
                        garmentService.createWIConversion(wi,destSize,destEmblemTempl,newCustomerID,pcTo,newWE,newWearerInventories);

                    } else if(pcFrom != null && pcTo != null){
                        // if product conversion for the new customer is different from the one of the old customer
                        if(pcFrom.getDestinationProduct().getID() != pcTo.getDestinationProduct().getID()){

                            // add the new product conversion for the new customer and delete the old one from product conv wearer inventory
                            garmentService.createWIConversion(wi,destSize,destEmblemTempl,newCustomerID,pcTo,newWE,newWearerInventories);
                            // delete product conversion from productconwearerinv
                            this.pdProductConvWrInventory.remove(pcFrom.getID());

                        } else { // if the product conversion from the new customer is the same as the one from the old customer, nothing changes for the wearer
                            // inventory, except for the productconversionsize in phaseoutwearerinventory

                            // if for this product size combination a product conversion is still maintained for the new customer
                            // set it in phaseoutwearer inventory
                            ProductConversionSize newPcs = null;
                            // With the same destination product, only the size conversion on the
                            // phase-out record is updated.
                            ProductConversionSize pcs = this.pdProductConversionSize.getProductConversionSize(pcTo.getID(), wi.getSizeDefinition().getID());
                            if(pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID()) {
                                newPcs = pcs;
                            }

                            PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
                            pdPhaseOutWearerInventory.loadInfo(phaseOutWearerInventory);
                            phaseOutWearerInventory.setProductConversionSize(newPcs);
                            this.pdPhaseOutWearerInventory.store(phaseOutWearerInventory);
                        }
                    }

                } catch(Exception e) {
                    ExceptionHandlerServer.addToLog(" GarmentMgr.moveWearer(): Error when retrieving/adding wearerInventory for product conversion " + e.getMessage());
                }
            } // end for loop
        } // end wearer inventories != null



        // update relatedCustomerID for those UIs which are currently moving wearer
        this.pdUniqueItem.updateRelatedCustomerID(oldWearerEmploymentID, relatedCustomer == null ? newCustomerID : relatedCustomer.getID());

        // change not-collected UniqueItems to the new employment (Important: AFTER the insert of the newWE, BEFORE issuing UI's)
        this.pdUniqueItem.moveWearerGarments(oldWearerEmploymentID, newWE.getID());

        // The budget moves only when the module is licensed and the IDs differ.
        if (hasWearerGarmentBudgetModule && oldWearerEmploymentID != newWE.getID()) {
            pdWearerBudgetTransaction.moveWearerBudget(oldWearerEmploymentID, newWE.getID());
        }

        this.pdWearerEmployment.remove(oldWearerEmploymentID);

        // Renumbering applies when the old wearer keeps other employments.
        if (oldWearer.getMaxWearerEmploymentSeq() > 1 && newWearerID == 0) {
            this.pdWearerEmployment.renumberEmployments(oldWearerID, seq);
        }

        // An existing target wearer takes over, so an old wearer with a single employment is
        // deleted.
        if (newWearerID > 0 && oldWearer.getMaxWearerEmploymentSeq() == 1) {
            this.pdWearer.remove(oldWearerID);
        }

        // create GDtransaction for current wearerinventories and uniqueitems for this employment
        if (newWE.getGarmentDispenser() != null) {
            this.pdWearerEmployment.setWearer(newWE.getWearer()); // needed for create GD transactions called below
            this.pdWearerEmployment.createGDTransactionsProductWearerInventory(newWE, false);
            this.pdWearerEmployment.createGDTransactionsIssueUniqueItems(newWE);
        }

        // if the oldWE has a GarmentDispensor(cupboard),
        // set the garmentDispenser before the Creation of the gd transactions is executed;
        // then set it back ! but do NOT write back the oldWE -> no changes; just for the GD transactions!
        if (oldWE.getGarmentDispenser() != null) {
            this.pdWearerEmployment.setWearer(oldWE.getWearer());
            // disconnect the UI at this point
            this.pdWearerEmployment.createGDTransactionsRagOrDisconnectUniqueItems(oldWE, true);

            // For a customer change, the dispenser transactions are written once more with the old
            // dispenser, then the new values are restored.
            if (oldWearer.getCustomer().getID() != newCustomerID) {
                GarmentDispenser currentGD = newWE.getGarmentDispenser();
                GarmentDispenser prevGD = newWE.getPrevGarmentDispenser();
                newWE.setGarmentDispenser(oldWE.getGarmentDispenser());
                newWE.setPrevGarmentDispenser(oldWE.getPrevGarmentDispenser());

                this.pdWearerEmployment.setWearer(newWE.getWearer());

                this.pdWearerEmployment.createGDTransactionsProductWearerInventory(newWE, true);
                // reset to the current values
                newWE.setGarmentDispenser(currentGD);
                newWE.setPrevGarmentDispenser(prevGD);
            }
        }

        // set locker status to inuse
        if (newCupboardLockerID > 0) {
            // New lockers are marked used and connected to the new employment.
            Locker l = newWE.getLocker();
            this.pdLocker.loadInfo(l);
            l.setLockerStatus((short) 2);
            l.setConnectedWearerEmp(newWE);
            this.pdLocker.store(l);
        }

        // set external locker status to inuse
        if (newExternalLockerID > 0) {
            Locker l = newWE.getExternalLocker();
            this.pdLocker.loadInfo(l);
            l.setLockerStatus((short) 2);
            l.setConnectedWearerEmp(newWE);
            this.pdLocker.store(l);
        }

        // add scantransaction for each unique item
        ArrayList<UniqueItemNonPool> uniqueItems = this.pdUniqueItem.getUniqueGarmentsPerWearer(newWE.getWearer().getID(), newWE.getSequenceNumber(), null);
        if (uniqueItems != null) {
            java.util.Date today = Date.valueOf(LocalDate.now());
            for (UniqueItemNonPool ui : uniqueItems) {

                Scan scan = new Scan();
                scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
                scan.setPrimaryID(ui.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
                scan.setSecondaryID(ui.getSecondaryID());
                scan.setCustomerLink(new CustomerLink(newCustomerID));
                scan.setWearerEmploymentLink(new WearerEmploymentLink(newWE.getID()));
                scan.setDistributionPointLink(new DistributionPointLink(newWE.getDistributionPoint().getID()));
                scan.setProductLink(new ProductLink(ui.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
                scan.setStay(ui.getStay());
                scan.setPrevStay(ui.getPrevStay());
                scan.setScanStation(getSession().getWorkstationCode());
                scan.setStatus(ui.getStatus());
                scan.setIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
                scan.setTransactionType(new TransactionType(83L));
                scan.setReasonCode(new ReasonCode(reasonCodeID));
                scan.setCustomerOwned(ui.isCustomerOwned());
                scan.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
                scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
                scan.setWeek(ABSDateUtils.getWeekNumber(today));
                scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                this.pdScan.create(scan);
                this.pdUniqueItem.createWebServiceTransaction(ui, "U", scan.getID());

                // A flag ID above 0 adds that flag from today; an existing flag is only logged.
                if (flagID > 0) {
                    UniqueItemFlag uif = new UniqueItemFlag();
                    uif.setID(flagID);
                    uif.setStartDate(Date.valueOf(LocalDate.now()));
                    uif.setDbFlag('I');
                    ArrayList flags = new ArrayList();
                    flags.add(uif);
                    try {
                        this.pdUniqueItemFlag.storeAll(ui.getID(), flags);
                    } catch (UniqueConstrainedException e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }

                }
            }
        }
        //if moveWOwithTheEmployment is true(system setting) then move or cancel the work orders of the old employment
        //load the work orders with code 40 or 30 connected to the old employment
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("wearerEmployment", 1, oldWearerEmploymentID, 9);
        sc.addCondition("code", 2, "40", 9);
        sc.addCondition("code", 2, "30", 9);
        @SuppressWarnings("unchecked")
        ArrayList<WorkOrder> workOrders = this.pdWorkOrder.getCollection(sc);
        // Option 1 moves the work orders and 2 or 3 cancel each; other options leave them.
        if (moveWOwithTheEmployment && workOrders != null && !workOrders.isEmpty()) {
            if (selectedOption == 1) {
                // Move the work orders
                this.pdWorkOrder.updateWorkOrdersForMoveWearerEmployment(workOrders, newWE);
            } else if (selectedOption == 2 || selectedOption == 3) {
                // Cancel the work orders
                for (WorkOrder wo : workOrders) {
                    garmentService.cancelWorkOrder(wo);
                }
            }
        }

        }

    /**
     * Returns a collection of WearerInventories for which a valid ProductListPerCustomer cannot be found
     *
     * @param wearerEmploymentID id of the employementPoint
     * @param customerID         id of the CustomerLink
     * @param checkFm            whether the finishing method is part of the lookup
     * @throws ServerArchipelException if an error occurs
     * @return null if no WearerInventories are found
     */
    public ArrayList<WearerInventory> checkWearerInventoriesForMoveWearer(long wearerEmploymentID, long customerID, boolean checkFm) throws ServerArchipelException {

        // Retrieve all WearerInventories for this WearerEmployment.
        List<WearerInventory> inventories = this.pdWearerInventory.loadAll(wearerEmploymentID);
        if (inventories != null && !inventories.isEmpty()) {
            ArrayList<WearerInventory> notOk = new ArrayList<WearerInventory>();
            for (WearerInventory wi : inventories) {
                // now check if every plpc is present for every wi
                ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), customerID, wi.getProduct().getID(),
                    wi.getSizeDefinition().getID(), checkFm? wi.getFinishingMethod().getID() : -1);

                // circInvLease marks why a row is returned: 1 when no list entry exists, 0 when
                // one exists with another finishing method. All matching inventories give an empty
                // list; no inventories give null.
                if (plpc == null) {
                    wi.setCircInvLease(1);
                    notOk.add(wi);
                }
                // if same product and size found also compare the finishingmethod
                if(plpc != null && plpc.getFinishingMethod().getID() != wi.getFinishingMethod().getID()){
                    wi.setCircInvLease(0);
                    notOk.add(wi);
                }
            }

            // if there were wearerInventories where no valid PLPC could be found return them
            return notOk;
        }

        return null;
    }

    /**
     * Loads the PhaseOutWearerInventory object
     *
     * @param phaseOutWearerInventoryId the id to reference to PhaseOutWearerInventory
     * @return a instance of a PhaseOutWearerInventory previously loaded with the given id, or null if it does not exist
     * @throws ServerArchipelException if an error occurs
     */
    public PhaseOutWearerInventory loadPhaseOutWearerInventory(long phaseOutWearerInventoryId) throws ServerArchipelException {
        // read phaseOutWearerInventory entry with a certain id
        PhaseOutWearerInventory po = null;
        // Returns null unless the record exists.
        if (this.pdPhaseOutWearerInventory.existsPhaseOutWearerInventory(phaseOutWearerInventoryId)) {
            po = new PhaseOutWearerInventory(phaseOutWearerInventoryId);
            this.pdPhaseOutWearerInventory.load(po);
        }
        return po;
    }

    /**
     * @return true if the settings ALLOWAUTOCANCELWOINPROGRS and QUITWEARERINVWITHWOINPROG both have value 1; otherwise false
     * @throws ServerArchipelException if an error occurs
     */
    private boolean isWoInProgressEligibleToCancel() throws ServerArchipelException {
        return this.systemSettingsAndModulesMgr.getIntSettingValue("ALLOWAUTOCANCELWOINPROGRS") == 1
                && this.systemSettingsAndModulesMgr.getIntSettingValue("QUITWEARERINVWITHWOINPROG") == 1;
    }
	
	
/**
 * <p>creates Unique Customer owned item</p>
 */
public UniqueItemNonPool makeUniqueCustomerOwnedItem(DTOUniqueCustomerOwnedItem dtoUniqueItem,boolean makeInAndOutscanForBatchItem,long inscanDate,boolean makeOnlyOutScan,long garmentBatchSort,long reasonCodeID) throws ServerArchipelException, ScanException{
	// CHANGESWEEKRELATEDTOMAX decides how changes per week follow a raised maximum: 1 gives max/2
	// + 1 and 2 gives max.
	int intCHANGESWEEKRELATEDTOMAX=0;
	try {
		intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
	} catch (Exception e1) {
		ExceptionHandlerServer.handle(e1, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
	}
	//1 - load everything we need from dto
	SizeDefinition sizeDef;
	// Without a size ID the product's first size from loadAll is used; no sizes throws.
	if(dtoUniqueItem.getSizeDefinitionID()>0){
		sizeDef = new SizeDefinition(dtoUniqueItem.getSizeDefinitionID());
	}else{
		ArrayList allSizes = pdProductSize.loadAll(dtoUniqueItem.getProductID(),-1, -1, true, true);
		if(allSizes==null || allSizes.isEmpty()){
			throw new ServerArchipelException(getResourceBundle().getString("msgNoSizeDiffThanStar"));
		}
		sizeDef = (SizeDefinition) allSizes.get(0);
	}
	WearerEmployment wearerEmployment = new WearerEmployment(dtoUniqueItem.getWearerEmploymentID());
	pdWearerEmployment.load(wearerEmployment);
	pdWearer.loadInfo(wearerEmployment.getWearer());
	pdDeliveryPoint.load(wearerEmployment.getDistributionPoint().getDeliveryPoint());
	Date todayDate = java.sql.Date.valueOf(LocalDate.now());

	// 2 - get or create wearer inventory
	WearerInventory wi = null;
	try {
		long wiID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID","PRODUCT_ID",dtoUniqueItem.getProductID(),"SIZEDEFINITION_ID",sizeDef.getID(),"WEAREREMPLOYMENT_ID",dtoUniqueItem.getWearerEmploymentID());
		wi = new WearerInventory(wiID);
		pdWearerInventory.loadInfo(wi);
		// An existing inventory gets one more circulating item and a raised maximum when exceeded:
		// circulating 3 and max 3 become 4 and 4, with 3 changes per week under setting 1.
		wi.setCircInventory(wi.getCircInventory() + 1);
		if (wi.getCircInventory() > wi.getMaxInventory()) {
			wi.setMaxInventory(wi.getMaxInventory() + 1);
			if (intCHANGESWEEKRELATEDTOMAX == 1) {
				wi.setChangesPerWeek((wi .getMaxInventory() / 2) + 1);
			} else if (intCHANGESWEEKRELATEDTOMAX == 2) {
				wi.setChangesPerWeek(wi.getMaxInventory());
			}
		}
		pdWearerInventory.store(wi);
	}catch(ExhaustedResultSetException erse){
		// No inventory yet: one is created with one item, max 1 and one change, active today and
		// without end.
		ExceptionHandlerServer.handleWithLogOnly(erse,"");
		FinishingMethod finMethod;
		// The finishing method is the given one, or the first listed for the customer, product and
		// size.
		if(dtoUniqueItem.getFinishingMethodID()>0){
			finMethod = new FinishingMethod(dtoUniqueItem.getFinishingMethodID());
		}else{
			ProductListPerCustomer plpc =null;
			try{
				plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(dtoUniqueItem.getCustomerID(),dtoUniqueItem.getProductID(),sizeDef.getID());
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
				plpc=null;
			}
			if(plpc==null){
				throw new ServerArchipelException(getResourceBundle().getString("msgPLPCNotDef")+" "+sizeDef.getCode());
			}
			finMethod = plpc.getFinishingMethod();
		}
		wi = new WearerInventory();
		wi.setProduct(new Product(dtoUniqueItem.getProductID()));
		wi.setSizeDefinition(sizeDef);
		wi.setFinishingMethod(finMethod);
		wi.setWearerEmployment(new WearerEmployment(dtoUniqueItem.getWearerEmploymentID()));
		wi.setMaxFreeOfCharge(0);
		wi.setChangesPerWeek(1);
		wi.setCircInventory(1);
		wi.setMaxInventory(1);
		wi.setDateActive(todayDate);
		wi.setDateInActive(ABSDateUtils.getABSMaxDate());
		wi.setSeason(null);
		// The inventory is personalized unless the wearer is a pool dummy.
		wi.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());
		long newWIID = pdWearerInventory.createInfo(wi);
		wi.setID(newWIID);
		
	}
	
	//3 - prepare unique item info by loading and setting objects
	Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
	Stay stayInscan = new Stay(appServerCache.getStayID(1, 30, getSession().getLocale()));

	UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool();
	BusinessUnit buOfUniqueItem = getSession().getCurrentBusinessUnit();
	// The business unit is the DTO's with INTERNALCALC, else the customer's process business unit
	// for the product, else the session's.
	if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)&&(dtoUniqueItem.getProcessingBU()!=null)) {		
		buOfUniqueItem = dtoUniqueItem.getProcessingBU();
	}else{
		BusinessUnit buOfCustActivities =pdProduct.getProcessBusinessUnit(dtoUniqueItem.getCustomerID(),dtoUniqueItem.getProductID());
		if((buOfCustActivities!=null)){
			buOfUniqueItem = buOfCustActivities;
		}			
	}
	uniqueItemNonPool.setBusinessUnit(buOfUniqueItem);	
	String primaryID=dtoUniqueItem.getPrimaryID();
	// An empty primary ID is generated for that business unit.
	if("".equals(primaryID)){
		primaryID=scanService.generateIdCodeBU(1, buOfUniqueItem.getID(), buOfUniqueItem.getCode());		
	}
	uniqueItemNonPool.setPrimaryID(primaryID);
	uniqueItemNonPool.setIdCodeSequenceNumber(1);
	uniqueItemNonPool.setStatus(statusInCirc);
	// inscanDate is a long date turned into a timestamp at second precision using the system
	// zone's current offset.
	uniqueItemNonPool.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.ofEpochSecond(ABSDateUtils.fromLongToDate(inscanDate).getTime() / 1000, 0, ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))));
	uniqueItemNonPool.setStay(stayInscan);
	uniqueItemNonPool.setStayChangeDate(Timestamp.valueOf(LocalDateTime.ofEpochSecond(ABSDateUtils.fromLongToDate(inscanDate).getTime() / 1000, 0, ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))));
	uniqueItemNonPool.setLastScanDate(Timestamp.valueOf(LocalDateTime.now()));
	uniqueItemNonPool.setProduct(wi.getProduct());
	uniqueItemNonPool.setSizeDefinition(wi.getSizeDefinition());
	uniqueItemNonPool.setFinishingMethod(wi.getFinishingMethod());
	uniqueItemNonPool.setPoolItem(2);
	uniqueItemNonPool.setCustomerOwned(true);
	uniqueItemNonPool.setPlannedDeliveryDate(null);
	uniqueItemNonPool.setDeliveryFromStock(false);
	uniqueItemNonPool.setStartRentFrom(0);
	Customer customer = new Customer(dtoUniqueItem.getCustomerID());
	pdCustomer.loadInfo(customer);
	wearerEmployment.getWearer().setCustomer(customer);
	// The customer itself is the related customer when none is set.
	uniqueItemNonPool.setRelatedCustomer(customer.getRelatedCustomer());
	if(uniqueItemNonPool.getRelatedCustomer()==null){
		uniqueItemNonPool.setRelatedCustomer(customer);
	}
	pdProduct.loadInfo(wi.getProduct());
	// With advanced purchasing the product's supplier is the stock room default.
	if(garmentService.hasAdvancedPurchasing()){
		wi.getProduct().setSupplier(stockRoomService.getProductDefaultSupplierForAdvancePurchasing(buOfUniqueItem.getID()));
	}
	pdSupplier.loadInfo(wi.getProduct().getSupplier());
	uniqueItemNonPool.setItemInfoUpdateDate(todayDate);
	uniqueItemNonPool.setFreeExtraGarment(false);
	uniqueItemNonPool.setWearerInventory(wi);
	uniqueItemNonPool.setWearerEmployment(wearerEmployment);
	uniqueItemNonPool.setGarmentSequenceNumber(scanService.getNextSequenceWI(wi.getID()));
	UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
	uniqueItemFixedInfo.setPurchaseDate(ABSDateUtils.getABSMaxDate());
	uniqueItemFixedInfo.setFirstIssueDate(ABSDateUtils.fromLongToDate(inscanDate));
	uniqueItemFixedInfo.setLastIssueDate(ABSDateUtils.fromLongToDate(inscanDate));
	uniqueItemFixedInfo.setNumberOfIssues(1);
	uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
	long defaultQualityGradeId = pdQualityGrade.getDefaultQualityGradeID();
	long highestPrioQGId = pdQualityGrade.getQualityGradeIDWithHighestPriority();
	// The default grade is used when set, otherwise the highest priority grade.
	uniqueItemFixedInfo.setQualityGrade(genericLoad(defaultQualityGradeId > 0 ? defaultQualityGradeId : highestPrioQGId, QualityGrade.class));
	uniqueItemFixedInfo.setSupplier(wi.getProduct().getSupplier());
	uniqueItemFixedInfo.setCurrency(wi.getProduct().getSupplier().getCurrency());
	uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
	uniqueItemNonPool.setUniqueItemFixedInfo(uniqueItemFixedInfo);

	uniqueItemNonPool.setID(pdUniqueItem.create(uniqueItemNonPool));

	// 4 - create transactions 

	//f1a - prepare scan
	Scan scan = null;
	scan = uniqueItemNonPool.makeScan(getSession().toUserSession(), 29);
	// One millisecond before now, so this scan's timestamp precedes those of the inscan and
	// outscan made afterwards.
	scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now().minusNanos(1000000)));
	pdScan.create(scan);

	//f2a - inscan
	ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
	scanProcedures.initialize(null);
	scanProcedures.setInscanDate(ABSDateUtils.fromLongToDate(inscanDate));
	scanProcedures.buildFlagListForInscan(uniqueItemNonPool);

	//f3a - calculate delivery date
	try {
		// Scan by route fills route and planned outroute; otherwise only the planned delivery
		// date. Failures are logged.
		if(scanProcedures.isScanByRoute()){
			if (uniqueItemNonPool.getCustomer() != null) {
				pdCustomer.loadInfo(uniqueItemNonPool.getCustomer());
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(
						java.sql.Date.valueOf(LocalDate.now()),
							uniqueItemNonPool.getCustomer().getID(), 
							uniqueItemNonPool.getProduct().getID(),
							uniqueItemNonPool.getSizeDefinition().getID(),
							uniqueItemNonPool.getFinishingMethod().getID());
				if (plpc!=null && plpc.getDelayedEvenExchange()!=0) {
					uniqueItemNonPool.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
				}
			}
			scanProcedures.fillInRouteAndPlannedOutRoute(uniqueItemNonPool);
		}else{
			scanProcedures.fillPlannedDeliveryDate(uniqueItemNonPool);
		}
	} catch (ServerArchipelException ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex,"");
	}

	//f4a -  transaction fbo customer owned item

	QualityGrade qGrade = pdQualityGrade.getQualityGradeForHighPriority(true,false);

	// The issue history uses the high-priority grade and the customer's invoice business unit for
	// the product.
	IssueHistory issueHistory = uniqueItemNonPool.makeIssueHistory(getSession().toUserSession(), todayDate,customer,qGrade.getID(), false);
	issueHistory.setWearerEmployment(wearerEmployment);
	issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
	issueHistory.setIssueGrade(qGrade);
	issueHistory.setStockRoom(null); // no interaction with stock	
	issueHistory.setInvoiceHeaderID(0);
	issueHistory.setPrepCharge(0);
	issueHistory.setCurrency(null);
	issueHistory.setSubstituteProduct(null);
	issueHistory.setSubstituteSizeDefinition(null);
	issueHistory.setWorkOrder(null);
	issueHistory.setInvoicedBusinessUnit(new BusinessUnit(pdCustomerActivities.getInvoiceBUForProduct(customer.getID(), dtoUniqueItem.getProductID())));
	scanProcedures.postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory, issueHistory.getProcessBusinessUnit(), uniqueItemNonPool, wearerEmployment);
	issueHistory.setID(scanProcedures.createIssueHistory(issueHistory));
	
	// A new sort box is prepared only when the batch has none for this customer and sort string,
	// and only while it holds fewer boxes than MAXGARMENTBATCHSORT; with the setting missing, 0
	// makes any new box throw.
	if (garmentBatchSort>0) {
		GarmentBatch currentGarmentBatch = new GarmentBatch(garmentBatchSort);
		pdGarmentBatch.load(currentGarmentBatch);
		scanProcedures.setScanMode(2, String.valueOf(currentGarmentBatch.getGarmentBatchNumber()),currentGarmentBatch);
		String sortingString = scanProcedures.getSortStringForUI(uniqueItemNonPool);			
		if(sortingString!=null){
			SelectionCriteria sc2 = new SelectionCriteria();
			sc2.addCondition("garmentbatch",1,Long.valueOf(currentGarmentBatch.getID()),9);
			sc2.addCondition("customer",1,Long.valueOf(uniqueItemNonPool.getCustomer().getID()),9);
			sc2.addCondition("sortString",1,sortingString,9);
			ArrayList boxes=pdGarmentBatchSort.getCollection(sc2);
			if(boxes.isEmpty()){					
				int noOfBoxes = pdGarmentBatch.getNumberOfBoxesInBatch(currentGarmentBatch.getID());
				int maxGarmentBatchSort = 0;
				try{
					maxGarmentBatchSort = systemSettingsAndModulesMgr.getIntSettingValue("MAXGARMENTBATCHSORT");					
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting MAXGARMENTBATCHSORT");
					maxGarmentBatchSort = 0;
				}
				if(noOfBoxes>=maxGarmentBatchSort){	
					throw new ScanException(getResourceBundle()	.getString("msgMaxNumberOfBoxesReached"));

				}
				GarmentBatchSort gbs = new GarmentBatchSort(-1);
				gbs.setGarmentBatch(currentGarmentBatch);
				gbs.setCustomerLink(new CustomerLink(uniqueItemNonPool.getCustomer().getID()));
				gbs.setSortString(sortingString);
				gbs.setGarmentBatchSorting(uniqueItemNonPool.getCustomer().getGarmentBatchSorting());						
				currentGarmentBatch.setCurrentGarmentBatchSort(gbs);							
			}else{
				currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort) boxes.get(0));
			}
		}											
	}		
	
	// Employments with a dispenser get an issue transaction with the wearer, item and cost center
	// details.
	if (wearerEmployment.getGarmentDispenser() != null) {
		long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
		GDTransaction gdTransaction = uniqueItemNonPool.makeGDTransactionForIssue(gdTransactionStatusID);
		gdTransaction.setPersonalizedItem(wi.isPersonalizedGarment());
		gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
		
		gdTransaction.setSecondaryID(uniqueItemNonPool.getSecondaryID());
		gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
		gdTransaction.setWearerNumber(wearerEmployment.getWearer().getWearerNumber());
		gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
		gdTransaction.setCustomerOwned(uniqueItemNonPool.isCustomerOwned());
		gdTransaction.setCostCenterCode(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter().getCode());
		
		// fill in the size code, loading the size definition when its code is missing
		if(gdTransaction.getSizeCode() == null || gdTransaction.getSizeCode().isEmpty()) {
			// The size code is taken from the item's size, loading it when only its ID is known.
			SizeDefinition uniqueItemSizeDefinition = new SizeDefinition();
			if (uniqueItemNonPool.getSizeDefinition() != null && uniqueItemNonPool.getSizeDefinition().getID() > 0 && (uniqueItemNonPool.getSizeDefinition().getCode() == null || uniqueItemNonPool.getSizeDefinition().getCode().isEmpty())) {
				uniqueItemSizeDefinition = genericLoad(uniqueItemNonPool.getSizeDefinition().getID(), SizeDefinition.class);
			}
			gdTransaction.setSizeCode(uniqueItemNonPool.getSizeDefinition().getCode() != null 
					? uniqueItemNonPool.getSizeDefinition().getCode() : uniqueItemSizeDefinition.getCode());
		}
		pdGDTransaction.create(gdTransaction);		
	}
	
	// With the batch flag both inscan and outscan run; otherwise makeOnlyOutScan chooses one.
	if(!makeOnlyOutScan || makeInAndOutscanForBatchItem){
		scanProcedures.processInScan(uniqueItemNonPool, null, true, null, null, 0);//f5a - inscan
	}
	if(makeOnlyOutScan || makeInAndOutscanForBatchItem) {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// The outscan uses the next delivery date and the route stop for the employment's delivery
		// point, or -1 when unknown.
		java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(
				java.sql.Date.valueOf(LocalDate.now()),
				uniqueItemNonPool.getCustomer().getID(), 
				wearerEmployment.getDistributionPoint().getDepartment().getID(), 
				2,
				true,false);
		RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate,uniqueItemNonPool.getCustomer().getID(),wearerEmployment.getDeliveryPoint()!=null?wearerEmployment.getDeliveryPoint().getID():-1);
			scanProcedures.processOutScan(uniqueItemNonPool, null, true, false, null, Timestamp.valueOf(LocalDateTime.now()), -1, true, 0, null, false, null, -1, -1, rs!=null?rs.getRoute().getID():-1L, firstDeliveryDate, rs!=null?rs.getStopID():-1L,true,null,0,-1);
	}

	// 5 - store unique item and return uniqueItem	
	
	pdUniqueItem.storeInfo(uniqueItemNonPool);
	
	// The item is stored after the scans and returned.
	return uniqueItemNonPool;
}

    /**
     * Updates the inactive date of the wearer's inventories when the wearer
     * is made inactive earlier or is reactivated.
     *
     * @param wearer     the wearer with the new inactive date
     * @param prevWearer the wearer as it was before the change
     * @throws ServerArchipelException
     */
    private void updateEndDateWearerInventory(final Wearer wearer, Wearer prevWearer)
            throws ServerArchipelException {
        for (Iterator<WearerEmployment> it = wearer.getWearerEmployments().iterator(); it.hasNext();) {
            WearerEmployment we = it.next();
            pdWearerEmployment.load(we);
            if (we.getWearerInventories() == null || we.getWearerInventories().isEmpty()) {
                continue;
            }
            for (WearerInventory wi : we.getWearerInventories()) {
                // Today is taken from ABSCalendar for each inventory.
                Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
                // inventory already ended, or the wearer has no end date
                if (ABSDateUtils.compareSQLDates(wi.getDateInActive(), currentDate) <= 0
                        || ABSDateUtils.compareSQLDates(wearer.getDateInactive(),
                            ABSDateUtils.getABSMaxDate()) == 0) {
                    // now active again
                    if (ABSDateUtils.compareSQLDates(currentDate, wearer.getDateInactive()) < 0) {
                        wi.setReactivate(true);
                    }
                }

                // check if the resource is being made inactive (backdated)
                // or is made reactive
                if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), wi.getDateInActive()) < 0
                        || (wi.isReactivate() && ABSDateUtils.compareSQLDates(prevWearer.getDateInactive(),
                            wi.getDateInActive()) == 0)) {
                    HashMap<String, Object> updateColumns = new HashMap<>();
                    updateColumns.put("DATEINACTIVE", wearer.getDateInactive());
                    updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
                    updateColumns.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());

                    // Only the inactive date, timestamp and user are written, without storing the
                    // whole inventory.
                    helperService.updateColumns("WEARERINVENTORY", "WEARERINVENTORY_ID", wi.getID(),
                            updateColumns);
                }
            }
        }
    }
}
