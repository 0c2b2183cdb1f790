package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.EDI_O_Invoice;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDEDI_O_Invoice;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {
	
	private ProductService productService;
	private PDRouteControl pdRouteControl;
	private PDRoute pdRoute;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDARTransaction pdARTransaction;
	private PDCustomer pdCustomer;
	private PDSoilTicket pdSoilTicket;	
	private PDDeliveryVariations pdDeliveryVariations;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDStop pdStop;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContract pdContract;
	private PDContractProduct pdContractProduct;
	private PDContractCustomer pdContractCustomer;
	private PDWearer pdWearer;
	
	private void updateSoilTicketAndInvoice(InvoiceHeader invoice, RouteControl newRouteControl, Stop stop ) throws ServerArchipelException{
		this.pdRoute.loadInfo(newRouteControl.getRoute());
		// The pay amount is reset to the pre-billed amount and the adjustment reason is cleared
		// before both records are moved to the new route control.
		invoice.setPayThisAmount(invoice.getPreBilledAmount());
		invoice.setAdjustmentReason(null);		
		//update the invoiceHeader
		this.pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoice, newRouteControl, stop);
		//update soilTicket	
		this.pdSoilTicket.updateRouteControl(invoice.getInvoiceNumber(), newRouteControl, stop);
	}
	
	private Stop determineStop(InvoiceHeader invoice, RouteControl newRouteControl)throws ServerArchipelException {
		// -1 marks an absent delivery point, contact person or route stop, and deliveryFee stays 0
		// when the invoice has no stop; these values are passed on as they stand to the stop
		// lookup.
		long deliveyPointID = -1;
		long contactPersonID = -1;
		int deliveryFee = 0;
		long routeStopID = -1;
		Stop newStop = null;		
		if(invoice.getStop() != null ){
			// The stop is loaded first so that its delivery point, contact person and route stop
			// can be read.
			this.pdStop.loadInfo(invoice.getStop());					
			if(invoice.getStop().getDeliveryPoint() != null){
				deliveyPointID = invoice.getStop().getDeliveryPoint().getID();
			}
			if(invoice.getStop().getContactPerson() != null){
				contactPersonID = invoice.getStop().getContactPerson().getID();
			}
			if(invoice.getStop().getRouteStop() != null){
				routeStopID = invoice.getStop().getRouteStop().getID();
			}	
			deliveryFee = invoice.getStop().getDeliveryFee();
		}
		//look for the stop in the route control			
		newStop = this.pdStop.getStopForCustomerForRoute(newRouteControl.getID(), invoice.getCustomer().getID(), deliveyPointID, contactPersonID, deliveryFee,routeStopID);		
		return newStop;
	}
	
	private int resetChargedForLossInvoiceLineUniqueItem(InvoiceHeader invoice, boolean chargeLossBasedOnStay, List<WearerInventory> wearerInv, double qtyToReset, int invoiceLineSubType) throws ServerArchipelException {
		// For replacement or decrease lines the count of unique items reset is returned so the
		// caller can split the remaining quantity. For other subtypes the fixed-info flags are
		// reset and 0 is returned.
		if( isSubTypeReplacementOrDecrease(invoiceLineSubType)){
			return pdUniqueItem.resetChargedForLossInvoiceLine(wearerInv, invoice.getInvoiceDate(), chargeLossBasedOnStay, qtyToReset,LossChargesService.getAutomaticFlag(invoiceLineSubType));
		}		
		pdUniqueItemFixedInfo.resetChargedForLossInvoiceLine(wearerInv, qtyToReset);
		return 0;
	}
	
	private void resetChargeForLoss(InvoiceHeader invoice, boolean chargeLossBasedOnStay,int invoiceLineSubType, List<WearerInventory> wearerInv, double qtyToReset, int qtyUniqueReseted ) throws ServerArchipelException{
		// The unique non-pool flags are reset first and only the remainder goes to non-unique
		// items. With qtyToReset 4 and qtyUniqueReseted 1, non-unique items get 3; if unique items
		// covered everything, non-unique items are left alone.
		if(qtyToReset > 0 && isSubTypeReplacementOrDecrease(invoiceLineSubType)){
			pdUniqueItemNonPool.resetChargedForLossFlag(wearerInv, chargeLossBasedOnStay, qtyUniqueReseted, invoice.getInvoiceDate(),true, LossChargesService.getAutomaticFlag(invoiceLineSubType));
			if(qtyToReset > qtyUniqueReseted ){
				qtyToReset = qtyToReset - qtyUniqueReseted;	
				pdNonUniqueItem.resetChargedForLoss(wearerInv, qtyToReset, invoice.getInvoiceDate(), LossChargesService.getAutomaticFlag(invoiceLineSubType));
			}
		}else{
			//otherwise reset the flags for all garments of the wearer inventories
			resetFlagsForAllGarmentsPerWearerInv(chargeLossBasedOnStay,wearerInv,qtyToReset);
		}		
	}
	
	//replacement or decrease invoice line subtypes
	private boolean isSubTypeReplacementOrDecrease(int invoiceLineSubType){
		// 36 and 39 are the subtypes treated as replacement or decrease throughout this class.
		return invoiceLineSubType == 36 || invoiceLineSubType == 39;
	}
	
	private int resetChargedForLossForReturnedItems(List<WearerInventory> wearerInventories) throws ServerArchipelException {
		this.pdUniqueItemFixedInfo.resetChargedForLossInvoiceLineForReturnedItems(wearerInventories);
		Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
		if (wearerInventory.isPresent()) {
			// Only the first qualifying inventory gets its non-pool flags reset; the count
			// returned is for that inventory alone.
			return this.pdUniqueItemNonPool.resetChargedForLossFlagForReturnedItems(wearerInventory.get().getID());
		}
		return 0;
	}
	

	private void resetFlagsForAllGarmentsPerWearerInv(boolean chargeLossBasedOnStay, List<WearerInventory> wearerInventories, double qtyToReset) throws ServerArchipelException {
		// Negative quantities are clamped to zero, so the non-unique update below never receives
		// more than the unique reset leaves over. For example, with qtyToReset 5 and 3 unique
		// items reset, non-unique items get 2.
		qtyToReset = qtyToReset > 0 ? qtyToReset : 0;
		int qtyUniqueReseted = 0;
		Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
		if (wearerInventory.isPresent()) {
			qtyUniqueReseted = this.pdUniqueItemNonPool.updateChargedForLossToNo(wearerInventory.get().getID(), chargeLossBasedOnStay, qtyToReset);
		}
		// This runs even when no inventory qualified above; then qtyUniqueReseted stays 0 and the
		// whole clamped quantity goes to non-unique items.
		this.pdNonUniqueItem.updateChargedForLossToNo(wearerInventories, (qtyToReset - qtyUniqueReseted)) ;
	}

	private Optional<WearerInventory> getWearerInventoryIDForUpdate(List<WearerInventory> wearerInventories) {
		// Picks the first inventory that either already carries a loss-charge invoice line or has
		// a dummy flag start date that is set and either differs from the ABS max date or comes
		// with a positive decrease quantity. Only this one inventory's ID is used for the unique
		// non-pool reset; the others are still passed on for non-unique items.
		return wearerInventories.stream().filter(wi ->  wi.getLossChargeInvoiceLine() != null || (wi.getDummyFlagStartDate() != null && (ABSDateUtils.compareSQLDates(wi.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0 || wi.getDecreaseInventory() > 0) )).findFirst();		
	}
	
	/**
	 * Creates the EDI record (record type 2) for an invoice line.
	 * @param pdEDIOInvoice
	 * @param invoice
	 * @param il
	 * @throws ServerArchipelException
	 */
	private void createEdiRecordForInvoiceLine(PDEDI_O_Invoice pdEDIOInvoice, InvoiceHeader invoice, InvoiceLine il)throws ServerArchipelException {
		EDI_O_Invoice ediOInvoice = new EDI_O_Invoice();
		// The supplier ID, transaction set 870 and contract number are fixed values written into
		// every line record.
		ediOInvoice.setSupplierId(19723535L);
		ediOInvoice.setTransactionSetID(870);
		ediOInvoice.setRecordTypeID(2);
		ediOInvoice.setShipmentID(invoice.getInvoiceNumber());
		ediOInvoice.setInvoiceNumber(invoice.getInvoiceNumber());
		ediOInvoice.setContractNumber("3CMROP-13-B-0019");
		ediOInvoice.setContractLineNumber(0);
		ediOInvoice.setUspsOrderNumber(il.getContractPO().getPurchaseOrderNumber());
		ediOInvoice.setSupplierOrderNumber(String.valueOf(invoice.getInvoiceNumber()));
		ediOInvoice.setUspsOrderLine(il.getContractPOLine().getLineNumber());
		ediOInvoice.setUnitOfMeasure("EA");
		ediOInvoice.setInvoiceQuantity(il.getBilledQty());
		ediOInvoice.setInvoiceAmount(il.getAmount());
		// The shipment quantity is set only for product lines; other line types leave it unset.
		if (il instanceof InvoiceLineProduct) {
			ediOInvoice.setShipmentQuantity(((InvoiceLineProduct) il).getDeliveredQty());
		}
		ediOInvoice.setShipmentTax(0.0);
		ediOInvoice.setShipmentFreight(0);
		ediOInvoice.setItemSerialNumber("");
		ediOInvoice.setPropertyControlNo("");
		pdEDIOInvoice.create(ediOInvoice);

	}

/**
* Creates the EDI record (record type 1) for an invoice header.
* @param pdEDI_O_Invoice
* @param invoice
* @throws ServerArchipelException
*/ 
private void createEdiRecordForInvoiceHeader(PDEDI_O_Invoice pdEDI_O_Invoice, InvoiceHeader invoice)throws ServerArchipelException {
	EDI_O_Invoice edi_O_Invoice = new EDI_O_Invoice();
	edi_O_Invoice.setSupplierId(19723535L);
	edi_O_Invoice.setTransactionSetID(870);

	edi_O_Invoice.setRecordTypeID(1);
	edi_O_Invoice.setShipmentID(invoice.getInvoiceNumber());
	edi_O_Invoice.setShipmentCity(invoice.getCustomer().getInvoiceAddress().getCity());
	// The zip code field is filled from the invoice address state.
	edi_O_Invoice.setShipmentZipCode(invoice.getCustomer().getInvoiceAddress().getState());
	edi_O_Invoice.setTrackingNumber("");
	edi_O_Invoice.setBillofLadingNumber("");
	edi_O_Invoice.setCarrierInvoiceNumber("");
	edi_O_Invoice.setCarrierId("");
	edi_O_Invoice.setShipDate(ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
	edi_O_Invoice.setFedstripNumber(invoice.getCustomer().getCustomerExtraInfo().getStoreNumber());
	edi_O_Invoice.setTransactionStatus("P");
	pdEDI_O_Invoice.create(edi_O_Invoice);
}
	

   /**
	 * Updates the install date for contract customers of the given customer
	 * @param settingSettlementActive
	 * @param invoice 
	 * @param arTrans
	 */
	public void updateContractCustomerInstallDateAndContractDates(boolean settingSettlementActive, InvoiceHeader invoice, ARTransaction arTrans) throws ServerArchipelException{
		//Only when there are active contract customers without install date, and only if the AR transaction amount is > 0
		if (settingSettlementActive && pdContractCustomer.existsActiveContractCustomerWithoutInstallDate(invoice.getCustomer().getID())
				&& arTrans.getAmount() > 0) {

			int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");

			int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");

			Map<Long, Long> contractCustomerList = pdInvoiceHeader.getContractCustomersForCustomerID(invoice.getCustomer().getID());
			// Each contract customer is handled on its own; a failure is printed and the loop
			// moves on to the next one, so some updates may be applied while others are not.
			contractCustomerList.entrySet().forEach(contractCustomerInfo -> {
				try {
					pdContractCustomer.updateInstallDate(contractCustomerInfo.getKey(), ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
					// Contract dates change only when this customer is the only one on the
					// contract with an install date. The key is the contract customer ID and the
					// value is the contract ID.
					if(!pdContract.hasOtherCustomersWithInstallDate(contractCustomerInfo.getKey(), contractCustomerInfo.getValue())) {
						updateContractDates(invoice, ssContractStartDateControl, ssContractEndDateControl, contractCustomerInfo);
					} 
				} catch (ServerArchipelException e) {
					e.printStackTrace();
				}					
			});
		}		
	}
	
	private void updateContractDates(InvoiceHeader invoice, int ssContractStartDateControl, int ssContractEndDateControl, Map.Entry<Long, Long> contractCustomerInfo)
			throws ServerArchipelException {
		//Get the contractDTO for the contract of the contractCustomer
		ContractDTO contract =pdContract.getContractMinimalInfo(contractCustomerInfo.getValue());
		if(contract != null) {
			// Setting value 1 enables each control; any other value leaves the matching dates
			// untouched.
			if(ssContractEndDateControl == 1) {
				pdContractProduct.updateContractProductsEndDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractEndDateControl== 1);
			}
			//Update contract dates, if settings require it
			if(ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
				pdContract.updateContractDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractStartDateControl== 1, ssContractEndDateControl== 1);
			}
			if (ssContractStartDateControl == 1) {
				pdContractPurchaseOrder.updateContractPurchaseOrdersStartDateEndDate(contract,  ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
			}
		}
	}
	
	/**
	 * If prepAndEmbChargeOn1stInv is 1 or 2, the invoice is of type 1 and has an amount to pay,
	 * the wearer install date is updated.
	 * @param settlementActive
	 * @param prepAndEmbChargeOn1stInv
	 * @param invoice
	 */
	private void updateWearerInstallDate(boolean settlementActive, int prepAndEmbChargeOn1stInv, InvoiceHeader invoice) throws ServerArchipelException{
		// Failures are handed to the exception handler instead of being propagated, so settlement
		// continues without the wearer update.
		if (settlementActive && (prepAndEmbChargeOn1stInv == 1 || prepAndEmbChargeOn1stInv == 2)
				&& invoice.getInvoiceType() == 1 && invoice.getPayThisAmount() > 0.0) {			
			try {
				this.pdWearer.updateWearerInstallDate(invoice);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}		
	}
	
	private void updateFirstServiceDate(boolean settlementActive, InvoiceHeader invoice) throws ServerArchipelException {
		// Like the wearer update, this applies only to type 1 invoices with a positive pay amount.
		if (settlementActive && invoice.getInvoiceType() == 1  &&  invoice.getPayThisAmount() > 0.0) {

			try {
				this.pdCustomer.updateFirstServiceDate(invoice.getCustomer().getID(), invoice.getInvoiceDate());
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * createARDetails
	 *
	 * @param invoiceHeaderID 
	 * @param invoicelines
	 * @param arTransBU
	 * @param updateArTrans if true the AR details are stored in PROCESSINGBCI
	 * @return List<ARTransactionDetail> all details that will be added for the given invoicelines
	 */
	public List<ARTransactionDetail> createARDetails(long invoiceHeaderID, ArrayList<InvoiceLine> invoicelines, BusinessUnit arTransBU, boolean updateArTrans) {
		if(ABSCollectionsUtils.isEmpty(invoicelines)){
			return new ArrayList<>();
		}
		List<ARTransactionDetail> arDetails = new ArrayList<>();
		// Only lines that have a turnover group and are marked as extended produce AR details.
		// Lines sharing a turnover group and business unit are merged into one detail.
		invoicelines.stream().filter(line -> line.getTurnoverGroup() != null && line.isExtend()).forEach(line-> buildARTRansactionDetailForInvoiceLine(line, arTransBU, arDetails));
		if (updateArTrans) {
			stareARTransactionDetails(invoiceHeaderID, arDetails);
		}
		return arDetails;
	}
	
	protected void buildARTRansactionDetailForInvoiceLine(InvoiceLine line, BusinessUnit arTransBU, List<ARTransactionDetail> arDetails) {
		// An adjusted line contributes its adjustment amount instead of its billed amount.
		double amount = (line.getAdjustmentReason() != null) ? line.getAdjustmentAmount() : line.getAmount();
		boolean exists = false;
		if(arDetails != null && !arDetails.isEmpty()){
			for(ARTransactionDetail detail : arDetails){
				// The line's processing business unit takes precedence over the AR transaction's
				// business unit, both when matching existing details and when creating a new one.
				BusinessUnit bu = (line.getProcessingBusinessUnit() != null) ?line.getProcessingBusinessUnit() : arTransBU;
				// Matching is by the IDs of both the turnover group and the business unit, so the
				// same group under another unit yields a separate detail.
				if(detail.getTurnoverGroup().getID() == line.getTurnoverGroup().getID() && detail.getBusinessUnit().getID() == bu.getID()){//if there exists an artransdetail record on the same turnovergroup and business unit
					exists = true;//addition should be added to the existing artransdetail
					detail.setAmount(amount+detail.getAmount());
					break;
				}
			}
		}
		if(!exists){
			ARTransactionDetail detail = new ARTransactionDetail();
			detail.setTurnoverGroup(line.getTurnoverGroup());
			detail.setAmount(amount);
			// 'I' marks a detail as new.
			detail.setDbFlag('I');
			detail.setBusinessUnit((line.getProcessingBusinessUnit()!=null) ?line.getProcessingBusinessUnit() : arTransBU);
			if (arDetails != null) {
				arDetails.add(detail);
			}
		}
	}
	
	protected void stareARTransactionDetails(long invoiceHeaderID, List<ARTransactionDetail> arDetails) {
		ARTransaction artrans = null;
		try {
			long artransID = pdARTransaction.getARTransactionIDByInvoiceHeaderId(invoiceHeaderID);
			artrans = new ARTransaction(artransID);
			artrans.setAllARTransactionDetails(arDetails);
			pdARTransaction.storeDetailsInProcessBCI(artrans);
		} catch (ServerArchipelException e) {
			// Failures are only logged, not rethrown, so the caller still receives the details
			// built in memory. The logged ID is -1 if the AR transaction could not be built.
			ExceptionHandlerServer.addToLog("Error in creating ar details for artrans: " + (artrans != null ? artrans.getID() : -1L));
		}
	}

	private ReasonCode getReasonCode(ArrayList reasonCodes, long reasonCodeID){
		Iterator it = reasonCodes.iterator();
		ReasonCode r;
		while(it.hasNext()){
			r = (ReasonCode)it.next();
			// A null return means no reason code in the list has this ID.
			if (r.getID() == reasonCodeID){
				return r;
			}
		}
		return null;
	}

	public ArrayList<RentalQuantityAdjustment> getRentalQtyAdjustmentQty(long plpdpID, Date adjDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1, plpdpID, 9);
		sc.addCondition("adjustmentDate", 1, adjDate, 9);
		return pdRentalQuantityAdjustment.getCollection(sc);
	}

	public void updateRentalQtyAdjustment(RentalQuantityAdjustment rentQty)throws ServerArchipelException{
		try {
			// On a unique-constraint clash for the same product list per distribution point and
			// date, the quantity is added to the existing row instead of creating a second one.
			// For example, an existing 3 plus a new 2 stores 5.
			pdRentalQuantityAdjustment.create(rentQty, false);
		} catch (UniqueConstrainedException ex){
			// retrieve existing entity
			ArrayList<RentalQuantityAdjustment> al = getRentalQtyAdjustmentQty(rentQty.getProductListPerDistributionPoint().getID(), rentQty.getAdjustmentDate());
			if (al != null && !al.isEmpty()){
				Iterator<RentalQuantityAdjustment> it = al.iterator();
				// Only the first matching row is merged.
				RentalQuantityAdjustment existingRentQty = it.next();

				// update existing entity
				long id = existingRentQty.getID();
				int q = existingRentQty.getQuantity();
				rentQty.setID(id);
				rentQty.setQuantity(rentQty.getQuantity() + q);
				rentQty.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				rentQty.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
				try {
					pdRentalQuantityAdjustment.store(rentQty);
				}catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
			}
		}
		// Autosoil is recalculated whether the record was created, merged or not found at all.
		productService.updateAutosoilForPLPC(rentQty.getProductListPerDistributionPoint().getID());
	}

	public void updateDeliveryVariations(DeliveryVariations delVar)throws ServerArchipelException{
		// Origin 8 is applied to every variation stored through this method.
		delVar.setOrigin(8);
		pdDeliveryVariations.createOrStoreDV(delVar, true);
	}
	
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {
		// The route control is locked before it is loaded so that concurrent processing of the
		// same route control waits.
		pdRouteControl.lockRouteControl(routeControlID);
		RouteControl routeControl = new RouteControl(routeControlID);
		this.pdRouteControl.loadInfo(routeControl);
		processCompleteSoilHeader(routeControl.getRoute().getID(), soilTicket, false,-1,null,null);
	
	}

}
