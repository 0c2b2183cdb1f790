package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.PDContractDefWearInvPrice;
import obvatia.dal.contract.PDContractDefWearerPrice;
import obvatia.dal.contract.PDContractPrice;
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
import obvatia.dal.customer.PDPlpcServiceCostsPrice;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDBackOrderPurchaseOrderWOL;
import obvatia.dal.garment.PDBackOrderWOL;
import obvatia.dal.garment.PDDefaultWearerInvPrice;
import obvatia.dal.garment.PDDefaultWearerPrice;
import obvatia.dal.garment.PDEmblemTemplatePrepCharge;
import obvatia.dal.garment.PDLabelLayoutPrice;
import obvatia.dal.garment.PDMUAWearerProfile;
import obvatia.dal.garment.PDWearerEmpPrice;
import obvatia.dal.garment.PDWearerInvPrice;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.garment.WorkOrderLineApprovalProcessing;
import obvatia.dal.plant.PDPlantStmtHandlingPrice;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSupplierProductPrice;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.dto.garment.DTOWorkOrderLineForPrintPreviewLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	
	private PDWorkOrderLine pdWorkOrderLine;
	
	private PDUniqueItem pdUniqueItem;
	
	private PDWorkOrder pdWorkOrder;
	
	private PDBackOrderWOL pdBackOrderWOL;
	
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
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns true when the line has no back order. It also returns true when the back order is
	 * linked neither to a back-order purchase order nor to a purchase requisition. Any one of
	 * those links makes it false.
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
		// The process is always initialized. For welcomeMethod values other than 1 or 2, neither
		// export nor e-mail is started.
		SendNewMuaWearerDetails process = Main.getBean(SendNewMuaWearerDetails.class);
		process.initialize(wearers, call, welcomeMethod);
		if (welcomeMethod == 2) { // export
			process.startExport();
		} else if (welcomeMethod == 1) { // e-mail
			process.createWearerWelcomeEmail();
		}
	}
	
	public List<DTONewWearerForMUA> generateMUAProfileForNewWearers(List<DTONewWearerForMUA> selectedWearers, int muaCustomerWelcomeMethod) throws ServerArchipelException{
		// An explicit Iterator is used because remove() is called on it while looping. Removing
		// through the list itself here would throw ConcurrentModificationException.
		Iterator<DTONewWearerForMUA> it = selectedWearers.iterator();
		while (it.hasNext()) {
			DTONewWearerForMUA wearer = it.next();
			// wearers without an e-mail address are skipped unless the welcome method is export
			if (muaCustomerWelcomeMethod != 2){
				if (wearer.getEmailAddress() == null || "".equals(wearer.getEmailAddress())) {
					// Skipped wearers are not removed from the list. They are still returned to
					// the caller, just without a newly created profile.
					continue;
				}
			}
				
			// New profiles always start with welcome status 0. The lookup in the catch block below
			// compares against that same value.
			MUAWearerProfile muaProfile = new MUAWearerProfile(wearer.getWearerID());
			muaProfile.setWelcomeStatus(0);
			muaProfile.setCustomer(new Customer(wearer.getCustomerID()));
			//use the default customer CRM number
			muaProfile.setCustomerEmployeeNumber(wearer.getCustomerCRMNumber());
			try {
				pdMuaWearerProfile.create(muaProfile, false);
			}catch(UniqueConstrainedException e){
				// A profile already exists for this wearer. The wearer stays in the list only if
				// the stored welcome status is still 0. Any other status removes the wearer, so a
				// welcome that was already sent is not sent again.
				int welcomeStatus = (Integer)HelperService.getObjectByCode("MUAWEARERPROFILE", "WELCOMESTATUS", 1, new String[] {"WEARER_ID"}, new Object[] {muaProfile.getID()}, Integer.class);
				if (welcomeStatus != 0){//not "NOT_SENT"
					it.remove();
				}
			}
		}
		return selectedWearers;
	}
	
	public ArrayList<Object> getWorkOrderIDsForGarmentPickListReport(long businessUnitID) throws ServerArchipelException {
		ArrayList<WorkOrder> allWorkOrdersSelected = pdWorkOrder.getWorkOrdersForPrintingWithGarmentPickListReport(businessUnitID);
		// With no selected work orders, the work order line query is skipped and an empty list is
		// returned.
		if (allWorkOrdersSelected.isEmpty())  {
			return new ArrayList<Object>();
		}
		return pdWorkOrderLine.getWorkOrderIDsForGarmentPickListReport(businessUnitID, allWorkOrdersSelected); 
	}
	
	public void makeReservations(long workOrderLineID, long delivFrom) throws ServerArchipelException {
		WorkOrderLineApprovalProcessing workOrderLineApprovalProcessing = Main.getBean(WorkOrderLineApprovalProcessing.class);
		WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		// Reservations are made against the plant of the session's current business unit, not a
		// plant taken from the work order.
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		try {
			// The line is locked before its details are loaded, so the reservation works on the
			// locked state.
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
		// A work order without a customer is returned as loaded, with no extra info lookup.
		if(workOrder.getCustomer() == null) {
			return workOrder;
		}
		// Extra info is fetched only with the TRADE module, and only if it is not already present
		// on the customer.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE) && workOrder.getCustomer().getCustomerExtraInfo() == null) {
			workOrder.getCustomer().setCustomerExtraInfo(customerService.getCustomerExtraInfo(workOrder.getCustomer().getID()));
		}
		return workOrder;
	}
	
	
	public List<DTOWorkOrderLineForPrintPreviewLabelLayout> getWorkOrderLinesForPrintPreviewLabelLayout(long workOrderId, long workstationId) throws ServerArchipelException{
		List<DTOWorkOrderLineForPrintPreviewLabelLayout> result = new ArrayList<DTOWorkOrderLineForPrintPreviewLabelLayout>();
		WorkOrder workOrder = getWorkOrder(workOrderId);
		WearerEmployment wearerEmployment = workOrder.getWearerEmployment();
		// A work order without a wearer employment yields an empty list, not null.
		if(wearerEmployment == null){
			return result;
		}
		Customer customer = workOrder.getCustomer();
		// -1 stands for "no customer" and "no wearer function" in the label layout and invoice
		// business unit lookups below.
		long customerId = customer != null ? customer.getID() : -1L;
		long wearerFunctionId = -1L;
		if(wearerEmployment.getWearerFunction() != null){
			wearerFunctionId = wearerEmployment.getWearerFunction().getID();
		}
		for (WorkOrderLine line : workOrder.getAllWorkOrderLines()) {
			long plpcId = pdWorkOrderLine.getPlpcIdFromWorkOrderLineId(line.getID());
			// The last argument selects the layout kind: 1 for the code label and 2 for the name
			// label. The same values appear in getLabelLayoutTypes.
			LabelLayout codeLabelLayout = pdUniqueItem.getConfiguredLabelLayout(customerId, wearerFunctionId, plpcId, 1);
			LabelLayout nameLabelLayout = pdUniqueItem.getConfiguredLabelLayout(customerId, wearerFunctionId, plpcId, 2);
			BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(customerId, line.getProduct().getID(), false, false);
			// Each line gets the already loaded work order set on it before it goes into the DTO.
			line.setWorkOrder(workOrder);
			// A printer is looked up only when a name label layout is configured. Otherwise the
			// DTO is built without a printer, and the code layout may still be null.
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
		if (shouldConsiderDebtor) {
			// The line counts as coming from a PLPC when the lookup returns an id above -1.
			// Without shouldConsiderDebtor the flag is left as loaded.
			workOrderLine.setFromPLPC(pdWorkOrderLine.getPlpcIdFromWorkOrderLineId(id, shouldConsiderDebtor) > -1);
		}
		return workOrderLine;
	}
	
	public PersistentObject getWorkOrderLineWithHasLinkedPO(long id) throws ServerArchipelException {
		return loadExistsLinkedPOFromBackOrder((WorkOrderLine)getWorkOrderLine(id));
	}
		
	public WorkOrderLine loadExistsLinkedPOFromBackOrder(WorkOrderLine workOrderLine) throws ServerArchipelException {
		int ssExpectedDelDateWOEnabled = systemSettingsAndModulesMgr.getIntSettingValue("EXPECTEDDELDATEWOENABLED");
		// The linked-PO flag is set only when the setting equals exactly 1 and advanced purchasing
		// is available. Otherwise the line is returned unchanged.
		if ((ssExpectedDelDateWOEnabled == 1) && (hasAdvancedPurchasing())){
			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			int result = backOrderProcessing.getBackOrderExecutionProcessingLevelForWorkOrderLine(workOrderLine.getID());
			// Any processing level other than 0 counts as having a linked purchase order.
			workOrderLine.setExistsLinkedPOFromBackOrder(result != 0);
		}
		return workOrderLine;
	}
	
	public List getAllPrices(long parentID, String tableName) throws ServerArchipelException{
		PricesHelper helper = Main.getBean(PricesHelper.class);
		// Label layout and contract tables need extra type arguments, so they are handled here.
		// Every other name falls through to a generic load using the class the helper maps the
		// table name to.
		switch(tableName) {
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
	 * Code types are 1 and 4, and name types are 2 and 6. These are the same pairs getActualPrice
	 * passes for the code and name label layout tables. With both flags false the result is an
	 * empty list.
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
	 * Each table name maps to exactly one lookup. A name that matches none returns null rather
	 * than throwing.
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
			// Dated lookups take today's date from the server's default time zone. A price that
			// starts today is therefore found only once the server clock has passed midnight.
			return pdLabelLayoutPrice.getActualPrice(parentID, Date.valueOf(LocalDate.now()));
		}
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
			// The two numbers after the date must match those used for the same table in
			// getAllPrices, or the list and the current price would come from different rows.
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
	
}
