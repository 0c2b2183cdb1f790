package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDPOHeaderConfirmation;
import obvatia.dal.garment.PDPOLineConfirmation;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	private PDWearer pdWearer;
	
	private PDWearerInventory pdWearerInventory;
	
	private PDWorkOrderLine pdWorkOrderLine;
	
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	
	private PDPurchaseOrderLine pdPurchaseOrderLine;
	
	private PDDepartment pdDepartment;
	
	private PDWorkOrder pdWorkOrder;	
	
	private PDPOLineConfirmation pdPOLineConfirmation;
	
	private PDPOHeaderConfirmation pdPOHeaderConfirmation;
	
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	
	private AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;			
		
	public boolean approveOneWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrder wo, long deliverFrom, int startRent, ReasonCode reasonCode, boolean salesPriceDefined, double discount, boolean generatePO, boolean skipReasonCode, java.sql.Date startRentDate, Status status, ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO, PricesPDHelper pdPrices, boolean hasExtendedCustomerService) throws ServerArchipelException {
		boolean woApproved = true;
		boolean hasADVANCEDPURCHASING=systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
		try {
			
			java.sql.Date expectedCompleteDate = wo.getExpectedCompleteDate();

			// Locks and reloads the order before the status check so the check and the later store
			// act on current data.
			pdWorkOrder.lockAndGetUpdateInfo(wo);
			pdWorkOrder.loadInfo(wo);
			
			// Only work orders still in WO status "05" may be approved; any other status counts as
			// already approved and advances the bar once.
			if (wo.getStatus().getID() != appServerCache.getStatusID("WO", "05", this.getSession().getLocale())) {
				proxyPL.setErrorMessage(wo.getWorkOrderNumber() + " " +  this.getResourceBundle().getString("msgAlreadyApproved")); 
				proxyPL.incrementBar();
				return false;
			}
		
			// deliverFrom 8 is stored as 2 with today's completion date; rent, price and
			// reason-code settings are then left untouched on the header.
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
			
			// Without extended customer service the caller's expected complete date is put back,
			// because the reload may have replaced it.
			if(!hasExtendedCustomerService)	{
				if(expectedCompleteDate!=null) {
					wo.setExpectedCompleteDate(expectedCompleteDate);
				}
			}
					
			pdWorkOrder.store(wo);

			// Lines are loaded after the header store; the two generatePO flags pass straight to
			// the loader.
			wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID(), generatePO, generatePO, false, false, true));
		
			if (deliverFrom != 8 && startRentDate != null) {
				int  determineStartRent=systemSettingsAndModulesMgr.getIntSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(),"DETERMINESTARTRENT"); 
				wo.getAllWorkOrderLines().stream().forEach(wol1 -> {
					// Only settings 1 and 2 fill a missing line start-rent date; dates already on
					// a line are kept.
					if((determineStartRent==1 || determineStartRent==2) && wol1.getStartRentDate()==null)
						wol1.setStartRentDate(startRentDate);
				}); 
			}
			
			// For origin 8 the soft back-order allocations are dropped before new reservations are
			// made in the loop.
			if(hasADVANCEDPURCHASING && wo.getOrigin()==8) {
				BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
				backOrderProcessing.deleteBackOrderAllocationsSoftlyReservedForWorkOrder(wo.getID());
			}
		
			if(wo.getAllWorkOrderLines() != null)	{
				ProductListPerCustomer 	plpc = null;
				GenericPrice gPrice = null;
				List<PriceListPerCustomer> sPriceLists = null;
				
				if (deliverFrom != 8 && salesPriceDefined) {
					plpc = new ProductListPerCustomer();
					sPriceLists = pdPrices.getAllActivePriceLists(wo.getCustomer(), 4, wo.getNeededDate(), PriceListPerCustomer.class);
					// The customer id and billing method 4 are set only when price lists were
					// found; with none, the lookups below run on a bare plpc.
					if (sPriceLists != null) {
						plpc.setBillingMethod(4);
						plpc.setCustomerID(wo.getCustomer().getID());			
					}
				}
	
				//For extended customer service
				long stockRoomID = -1;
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
					// On a reservation failure woApproved goes false and stays false, so this line
					// and every later line skip pricing, dates and storage; only reservations keep
					// being attempted.
					if(deliverFrom == 2)
					{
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
						
						// For deliverFrom 8 the line counts as fully filled: ordered 10 with 2
						// cancelled gives quantity filled 8.
						if(deliverFrom == 8) {
							wol.setQuantityFilled(wol.getQuantityOrdered()- wol.getQuantityCancelled());
							wol.setCompletionDate(wo.getCompletionDate());
						}

						if (deliverFrom != 8 && salesPriceDefined) {
							plpc.setProduct(wol.getProduct());
							plpc.setSizeDefinition(wol.getSizeDefinition());
							gPrice = pdPrices.findPriceForPriceLists(4, sPriceLists, plpc, wo.getNeededDate(), false);
							if (gPrice != null)
								wol.setSalesPrice(gPrice.getPrice());			
							// The discount is applied even when no price was found, leaving the
							// earlier sales price in place.
							wol.setDiscount(discount);	
						}
						
						if(hasExtendedCustomerService){
							long productID = wol.getProduct().getID();
							int prewash = wol.getPrewash();
							// Origin 6 forces merchandise type 1; prewash lines of origin 9 are
							// processed in the order's own business unit.
							int typeOfMerchandise = wo.getOrigin() == 6 ? 1 : wol.getProduct().getTypeOfMerchandise();
							long processingBusinessUnitID = -1;
							if(prewash == 1) {
								processingBusinessUnitID = wo.getOrigin() == 9 ? businessUnitID : pdWearerInventory.getProcessingBUForWI(productID, customerID);
							}
							ExpectedDeliveryDateHelper expectedDeliveryDateHelper = (ExpectedDeliveryDateHelper)Main.getBean(ExpectedDeliveryDateHelper.class);
							DTOWorkOrderDelivery dto = null;
							// A failed date calculation is handled and the loop continues with the
							// line's current dates.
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
							// The header expected date only moves later, or is set when it still
							// holds the ABS max date; a line still at the max date never changes
							// it.
							if (ABSDateUtils.compareSQLDates(wol.getExpectedDate(), ABSDateUtils.getABSMaxDate()) != 0  && 
								(ABSDateUtils.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getExpectedCompleteDate(), ABSDateUtils.getABSMaxDate()) == 0))
							 {
								wo.setExpectedCompleteDate(wol.getExpectedDate());
								woChanged = true;
							}
							// Same rule for the internal shipping date: latest real line date
							// wins, and the max date on the header counts as unset.
							if (ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0  &&
								(ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(),wo.getInternalShippingDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) == 0))
							{
								wo.setInternalShippingDate(wol.getInternalShippingDate());
								woChanged = true;
							}
						}
						wol.setApprovalStatus(1);
						// A failed line store is only logged; the order still counts as approved.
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
					pdWorkOrder.updateWorkOrderDeliverFromToStock(wo.getID(), dlvfrom);
				}
				// The header is rewritten only when a line moved one of its dates, sparing an
				// extra store on most approvals.
				if (woChanged) {
					pdWorkOrder.storeInfo(wo);
				}
			}
			//Back Order Processing for Direct WOL
			if(wo.getAllWorkOrderLines() != null && deliverFrom == 1 && hasADVANCEDPURCHASING) {
				processBackOrdersForDirectPO(wo);
			}
		
			List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
		
			if(emblems != null && !emblems.isEmpty()) {
				// Every emblem is tried; one failure marks the order not approved but the rest
				// still reserve.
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
			ExceptionHandlerServer.handleWithLogOnly(ex, "");					
		}
		proxyPL.incrementBar();
		
		// The purchase order confirmation happens outside the try block; exceptions from it reach
		// the caller instead of the progress listener.
		if(woApproved && wo.getOrigin() == 8 && useAutomProcIntPO>0) {
			PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
			pdPurchaseOrderHeader.load(po);
			po.setConfirmDate(wo.getConfirmedDeliveryDateDummy());
			confirmPurchaseOrder(po);
		}
	
		return woApproved;
	}
	
	/**
	 * Any exception from a line stops the rest of the lines and is passed to the server handler.
	 */
	public void processBackOrdersForDirectPO(WorkOrder wo) throws ServerArchipelException {
		//initialize needed data
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(this.getSession().getCurrentBusinessUnit().getPlant());
		Iterator it = wo.getAllWorkOrderLines().iterator();
		try {
			while(it.hasNext()) {
				WorkOrderLine wol = (WorkOrderLine)it.next();
				boolean useStockRoomPriority = systemSettingsAndModulesMgr.getBooleanSettingValue(this.getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
				// Stock room priority is never used for origins 8 and 9, whatever the setting
				// says.
				if (wo.getOrigin() == 8 || wo.getOrigin() == 9)
					useStockRoomPriority = false;
				processBackOrdersForDirectPOPerWoLine(wo, reserve, wol, useStockRoomPriority);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);	
		}
	}
	
	public void processBackOrdersForDirectPOPerWoLine(WorkOrder wo, ReserveProductSizeGradeOnStock reserve, WorkOrderLine wol, boolean useStockRoomPriority) throws ServerArchipelException {
		long buID = -1;
		if (wo != null && wo.getBusinessUnit() != null)
			buID = wo.getBusinessUnit().getID();
		else
			buID = this.getSession().getCurrentBusinessUnit().getID();
	
		ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo, wol);	
		// Falls back to the session business unit when the order has none; -1 means no processing
		// stock room.
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(stockrooms, false, wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1, useStockRoomPriority, buID);
			
		StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		// The open quantity is ordered minus cancelled: 10 ordered, 3 cancelled gives 7.
		backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered()-wol.getQuantityCancelled(), wol.getRequestedGrade());
	}
	
	public void confirmPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		
		boolean updateLines = false;
		
		// Status moves from "20" to "25" only when a real confirm date is present, not the ABS max
		// date.
		if(po.getStatus().getID() == appServerCache.getStatusID("PO", "20", this.getSession().getLocale()) &&
		    ABSDateUtils.compareSQLDates(po.getConfirmDate(), ABSDateUtils.getABSMaxDate()) != 0) {
			//Update poh and lines
			long statusID = appServerCache.getStatusID("PO", "25", this.getSession().getLocale());
			po.setStatus(new Status(statusID));
			po.setConfirmedUser_id(this.getSession().getSysUserProfile().getID());
			updateLines = true;
		}
		
		// The previous confirm date is read before the store so lines still carrying it can be
		// recognised below.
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
			
		// Lines are also updated for orders already confirmed once they carry a real confirm date.
		updateLines = updateLines || ABSDateUtils.compareSQLDates(po.getConfirmDate(), ABSDateUtils.getABSMaxDate()) != 0; 
	
		if(updateLines) {
			List lines = genericLoadAll(po.getID(), PurchaseOrderLine.class);
			if(lines != null) {
				ExpectedDeliveryDateHelper expectedDeliveryDateHelper =  Main.getBean(ExpectedDeliveryDateHelper.class);
				Iterator it = lines.iterator();
				while(it.hasNext()) {
					PurchaseOrderLine pol = (PurchaseOrderLine)it.next();
					// A line is changed only when it was unconfirmed (max date) or still holds the
					// previous real header date; lines confirmed on their own date are kept.
					if (ABSDateUtils.compareSQLDates(pol.getConfirmedDate(), ABSDateUtils.getABSMaxDate()) == 0 || (ABSDateUtils.compareSQLDates(pol.getConfirmedDate(),oldConfirmDate) == 0 && ABSDateUtils.compareSQLDates(oldConfirmDate, ABSDateUtils.getABSMaxDate()) != 0)) {
						if(!hasModuleAdvancedPurchasing())
							pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled());
						else {
							// With advanced purchasing only the remainder is confirmed: ordered
							// 10, cancelled 2, confirmed 5 gives 3, and a confirmation record is
							// written; none is written at 0.
							if((pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityConfirmed()) > 0) {
								pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityConfirmed());
								pdPOLineConfirmation.createConfirmationForPOL(pol);
							}
						}
						pol.setConfirmationUser_id(this.getSession().getSysUserProfile().getID());
						pol.setConfirmedDate(po.getConfirmDate());
						//Update expected date with routines from helper
						expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmation(pol);
						pdPurchaseOrderLine.store(pol);
					}
				}
			}
		}
	}

	public void confirmPurchaseOrderAdvancedPurchasing(PurchaseOrderHeader po, boolean completeConfirmation) throws ServerArchipelException {
		//Flow for purchase order confirmation with advanced purchasing module
		if(completeConfirmation){
			confirmPurchaseOrder(po);
		}
		else {
			// Partial confirmation takes the latest line confirmation date; with none, an order in
			// status "25" is unconfirmed.
			Date maxConfirmationDate = pdPOLineConfirmation.getPurchaseOrderLineConfirmationMaxDateForPO(po.getID());
			if(maxConfirmationDate != null){
				// The header is only confirmed when still in status "20"; an order already at "25"
				// is left as it is.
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
}
