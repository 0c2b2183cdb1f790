package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public void updateUniqueItemPurchaseInfoForIssueNonPoolItem(final boolean issueDirect,
	                                                            final long workOrderID,
	                                                            final UniqueItemNonPool uniqueItem,
	                                                            final long workOrderLineID,
	                                                            final StockRoom stockRoom) throws ServerArchipelException {
		
		// nothing to do here when advanced purchasing is active
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			return;
		}

		UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();
		// FIFO needs all three: the FIFO valuation module, a product that records passive stock,
		// and valuation method 1 on the item's quality grade.
		boolean isFIFO = systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && 
								uniqueItem.getProduct().isRecordPassiveStock() &&
								uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1;
		// -1 stands for "no stock room" when none is given.
		long stockRoomID = stockRoom != null ? stockRoom.getID() : -1;
			   
		if (workOrderID > 0 ) { // called from workorder
			// From a work order, the stock room passed in is replaced by the work order's
			// processing stock room, except for an existing FIFO item, which gets -1 so its
			// purchase info is found through its issuing work order rather than one stock room.
			stockRoomID = uniqueItem.getID() > 0 && isFIFO ? -1 : pdWorkOrder.getProcessingStockroom(workOrderID);
		}

		try {
			// The branches are tried in order and at most one runs. An ID of -1 marks a new item
			// and a positive ID an existing one; a work order ID of -1 means no work order. When
			// no branch matches, the purchase info is left as it is.
			if ((uniqueItem.getID() == -1 && (
				// new item issued without work order: FIFO or no purchase price yet
				(workOrderID == -1 && (isFIFO || uniqueItemFixedInfo.getPurchasePrice() <= 0)) ||
				// new item issued directly through a work order, product is FIFO
				(workOrderID > 0 && isFIFO && issueDirect))) ||
				// product is !FIFO but no purchase price found
				(uniqueItem.getID() > 0 && !isFIFO && workOrderID == -1 &&
					uniqueItemFixedInfo.getPurchasePrice() <= 0)) {

				// fill complete purchase info from stock and set purch add costs
				pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItemFixedInfo,
						stockRoomID, uniqueItem.getProduct().getID(),
						uniqueItem.getSizeDefinition().getID(), Date.valueOf(LocalDate.now()));

			} else if (workOrderID > 0 && !isFIFO && uniqueItemFixedInfo.getPurchasePrice() <= 0) {
				// called when issuing from WO (product is !FIFO) without a purchase price
				// fill just purchase price, no other purch add costs
				pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo,
						workOrderLineID, Date.valueOf(LocalDate.now()));

			} else if (uniqueItem.getID() == -1 && workOrderID > 0 && isFIFO && !issueDirect) {
				// called when issuing from WO and product is FIFO,
				// so fill complete purchase info from the oldest FIFO stock
				pdUniqueItemFixedInfo.getOldestFIFOPurchaseInfo(uniqueItemFixedInfo, stockRoomID,
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
						uniqueItemFixedInfo.getQualityGrade().getID(),
						Date.valueOf(LocalDate.now()));

			} else if (uniqueItem.getID() > 0 && isFIFO) {
				// existing FIFO item: fill complete purchase info via the issuing work order
				pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItemFixedInfo, stockRoomID,
						uniqueItemFixedInfo.getIssuedByWorkOrder().getID(),
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
						uniqueItemFixedInfo.getQualityGrade().getID(),
						Date.valueOf(LocalDate.now()));
			}

		} catch (Exception e) {
			// Any failure while filling purchase info goes to the shared server handler, so
			// callers see only what that handler raises.
			ExceptionHandlerServer.handle(e);
		}

	}
	
	public void setIssueHistoryExchangeChargeStatus(IssueHistory issueHistory, long workOrderID, WearerEmployment wearerEmployment) throws ServerArchipelException {
        // Status 1 is set unless exchange charging is active and a work order is given. A
        // replacement work order that replaced no COG item for this wearer employment gets 6 when
        // the customer does not use exchange charge, and 0 when it does.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.GARMENTEXCHANGECHARGE) && workOrderID > 0)	{
	          boolean existCOGReplaced = pdWorkOrder.existsCOGItemReplacedByWorkOrder(workOrderID, wearerEmployment.getID());
	          boolean isWOForReplacement = pdWorkOrder.isReplacementWorkOrder(workOrderID);	  
	          if (!existCOGReplaced && isWOForReplacement) {
	        		if (!pdCustomerExtraInfo.isCustomerUsingExchangeCharge(issueHistory.getCustomer().getID())){
	        			issueHistory.setExchangeChargeStatus((byte)6);
	        		} else {	
	        			issueHistory.setExchangeChargeStatus((byte)0);
	        		}
	          } else {
	        	issueHistory.setExchangeChargeStatus((byte)1);
	          }
		} else {
        issueHistory.setExchangeChargeStatus((byte)1);
		}		
	}
	
   public void ragSmartBarcodeMBYOLinkedToThisItem(long customerID, long wearerInventoryID) throws ServerArchipelException {
	List<Flag> flagsFromCache = Arrays.asList(
				appServerCache.getAutoFlag(4), 
				appServerCache.getAutoFlag(7),
				appServerCache.getAutoFlag(16));
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID)) {
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)
					&& systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT") == 0) {	

				SelectionCriteria sc = new SelectionCriteria();
		        ReasonCode reasonCodeProcessLostItems = null;			        
		        try {
		            // Both lookups take the first record flagged for processing lost items. An
		            // empty result throws on get(0), which is only logged, so the reason stays
		            // null and is passed on as null.
		            sc.addCondition("processlostitems", 1, "Y", 9);
		            List<ReasonCode> list = pdReasonCode.getCollection(sc);
		            reasonCodeProcessLostItems = list.get(0);		           		            
		        }
		        catch (Exception ex) {
		            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgReasonCodeLost"));
		        }		

		        RagReason ragReasonProcessLostItems = null;
		        try {
		        	// The same criteria object is reused, so its conditions are cleared before the
		        	// rag reason query.
		        	sc.resetConditions(); 
		            sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
		            List<RagReason> list = pdRagReason.getCollection(sc);
		            ragReasonProcessLostItems = list.get(0);       
		        }
		        catch (Exception ex) {
		            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgReasonRagLost"));
		        }		

		        long smartBarcodeID = pdUniqueItem.getSmartBarcodeMBYOForRagging(reasonCodeProcessLostItems,ragReasonProcessLostItems,wearerInventoryID);
				// Ragging happens only when a matching smart barcode exists (positive ID).
				if (smartBarcodeID > 0) {
					UniqueItemNonPool smartBarcode = new UniqueItemNonPool(smartBarcodeID);
					uniqueItemProcessor.ragUniqueItem(smartBarcode, reasonCodeProcessLostItems, ragReasonProcessLostItems, this, false, flagsFromCache);										
				} 		
			}
		}
	}
	
	/**
	 * Returns the printer queue records created for the code and name labels. The list is empty
	 * when neither label is queued.
	 */
	public ArrayList issueNonPoolNonUniqueItem(WearerInventory wearerInventory, WearerEmployment wearerEmployment, Date startDateFullRent, Date flagStartDate,  ReasonCode reasonCode, boolean itemFreeOfCharge, int garmSeqNo, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean putMissingFlag,
			Date missingFlagDate, SubstituteProduct substProduct, SubstituteSize substSize, long workorderLineID) throws ServerArchipelException {		
		Date today = Date.valueOf(LocalDate.now());
		Flag flagSubstitute = getAutomaticFlag(12);
		NonUniqueItem nonUniqueItem = new NonUniqueItem(-1);
		nonUniqueItem.setWearerInventory(wearerInventory);
		nonUniqueItem.setIssueDate(today);
		nonUniqueItem.setStartRentDate(startDateFullRent);

		nonUniqueItem.setSequenceNumber(garmSeqNo);
		nonUniqueItem.setReasonCode(reasonCode);
		// Free of charge wins over the missing flag. The flag date is set only when the automatic
		// flag exists.
		if (itemFreeOfCharge) {
			nonUniqueItem.setFlag(getAutomaticFlag(5));
      if(nonUniqueItem.getFlag() != null) {
        nonUniqueItem.setFlagStartDate(flagStartDate);
      }
		} else if (putMissingFlag) {
			nonUniqueItem.setFlag(getAutomaticFlag(11));
      if(nonUniqueItem.getFlag() != null) {
        nonUniqueItem.setFlagStartDate(missingFlagDate);
      }
		}
		nonUniqueItem.setFreeItem(itemFreeOfCharge);
		// A substitute overrides any free-of-charge or missing flag set above, with its flag start
		// date at the maximum date. substSize is expected to be non-null whenever substProduct is.
		if (substProduct != null) {
			nonUniqueItem.setSubstituteProduct(substProduct.getProduct());
			nonUniqueItem.setSubstituteSizeDefinition(substSize.getSize());
			nonUniqueItem.setFlag(flagSubstitute);
			nonUniqueItem.setFlagStartDate(ABSDateUtils.getABSMaxDate());
		}
		// The work order line is linked only for a substitute and only when a line ID is given.
		if (substProduct != null && workorderLineID > 0) {
				nonUniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(workorderLineID));
		}
		// The item is created before any label is queued, so the printer queue records refer to a
		// stored item.
		pdNonUniqueItem.create(nonUniqueItem);
		ArrayList printQueuesToReturn = new ArrayList();
        try {
			// -1 for a printer or layout means no label of that kind. A label that fails is only
			// logged, so the issue still completes and the other label is still tried.
			if (codeLabelPrinterID != -1L && codeLabelLayoutID != -1L) {
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(
						nonUniqueItem, 4, codeLabelPrinterID,
						codeLabelLayoutID, 1, today, garmSeqNo,
						false));
			}

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Code Label not printed when issuing non unique item " + nonUniqueItem.getID());
        }
        try {
			if (nameLabelPrinterID != -1L && nameLabelLayoutID != -1L) {
				// The name label carries the business unit that invoices this product for the
				// wearer's customer.
				BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer()
																		.getCustomer().getID(), 
																nonUniqueItem.getWearerInventory()
																		.getProduct().getID());
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(
						nonUniqueItem, 2, nameLabelPrinterID,
						nameLabelLayoutID, 1, today, garmSeqNo,
						invoiceBU, false));
			}
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Name Label not printed when issuing non unique item " + nonUniqueItem.getID());
        }
		// Runs after the item is created, for the customer and wearer inventory of the new item.
		this.ragSmartBarcodeMBYOLinkedToThisItem(nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().getID(), nonUniqueItem.getWearerInventory().getID());
        return printQueuesToReturn;
	}
	
	public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate) throws ServerArchipelException {
		this.putAssignedInCirculationOnDeliveryNote(uniqueItemID, deliveryDate, false, false);
	}

	public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate, 
			boolean bDelayInCirc, boolean invoiceGenerationProcessing) throws ServerArchipelException {
		// puts an assigned item in circulation (or keeps it assigned when circulation is delayed)
		if (uniqueItemID > 0) {
			// The flag is kept on the instance as well, so later processing in this object sees
			// the same choice.
			this.bDelayInCirc = bDelayInCirc;
			String IDCode = pdUniqueItem.getPrimaryOrSecondaryID(uniqueItemID, true);
			// A missing ID code is only logged, and the lookup below still runs with a null code.
			if (IDCode == null)
				logger.debug("putAssignedInCirculationOnDeliveryNote. Cannot find IDCode for uniqueItemID = " + uniqueItemID);
			// The item is looked up across all business units (-1) when a plant process is set or
			// invoices are being generated; otherwise only the session's current business unit is
			// searched.
			long currentBUId = plantProcess == null && !invoiceGenerationProcessing ? getSession().getCurrentBusinessUnit().getID()
					: -1;
			UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(currentBUId, IDCode);
			Status statusAssigned = new Status(appServerCache.getStatusID("UI", "30",
					getSession().getLocale()));
			// Only an item that is still assigned is handled, and only when its start-rent-from
			// value is 0 or 2; any other item is left untouched and nothing is stored.
			if (uniqueItem.getStatus().getID() == statusAssigned.getID()
					&& (uniqueItem.getStartRentFrom() == 2
							|| uniqueItem.getStartRentFrom() == 0)) {
				uniqueItem
						.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));

				pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());

				Status statusInCirc = new Status(appServerCache.getStatusID("UI",
						"20", getSession().getLocale()));
				// Unique Item Pool
				if (uniqueItem instanceof UniqueItemPool) {
					if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
						pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem)
								.getDistributionPoint());
					} else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
						// With no current distribution point, the last linked one is loaded, and
						// its number, description, department and customer are copied onto the
						// link so that the stored item carries the full hierarchy.
						DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem)
								.getLastDistributionPointLink().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink()
								.setDistributionPointNumber(dip.getDistributionPointNumber());
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink()
								.setDescription(dip.getDescription());
						DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
						dept.setDepartmentNumber(dip.getDepartment().getNumber());
						dept.setDescription(dip.getDepartment().getDescription());
						CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer()
								.getID());
						cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
						cust.setName(dip.getDepartment().getCustomer().getName());
						dept.setCustomerLink(cust);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
					}
				} else if (uniqueItem instanceof UniqueItemNonPool) {
					if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
						pdWearerEmployment
								.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
					}
					if (((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink() != null) {
						pdWearerEmploymentLink.loadInfo(((UniqueItemNonPool) uniqueItem)
								.getLastWearerEmpLink());
						// The same copy of distribution point, department and customer onto the
						// wearer employment link as for pool items.
						DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool) uniqueItem)
								.getLastWearerEmpLink().getDistributionPoint().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink().getDistributionPoint()
								.setDistributionPointNumber(dip.getDistributionPointNumber());
						((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink().getDistributionPoint()
								.setDescription(dip.getDescription());
						DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
						dept.setDepartmentNumber(dip.getDepartment().getNumber());
						dept.setDescription(dip.getDepartment().getDescription());
						CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer()
								.getID());
						cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
						cust.setName(dip.getDepartment().getCustomer().getName());
						dept.setCustomerLink(cust);
						((UniqueItemNonPool) uniqueItem).getLastWearerEmpLink().getDistributionPoint()
								.setDepartmentLink(dept);
					}
				}
				// Without delay the item goes into circulation from the delivery date and
				// start-rent-from is reset to 0. With delay it stays assigned, with
				// start-rent-from 4.
				if (!bDelayInCirc) {
					uniqueItem.setPrevStatus(uniqueItem.getStatus());
					uniqueItem.setStatus(statusInCirc);
					uniqueItem.setStatusChangeDate( new Timestamp(deliveryDate.getTime()));
					uniqueItem.setStartRentFrom(0);
				} else {
					uniqueItem.setStatus(statusAssigned);
					uniqueItem.setPrevStatus(uniqueItem.getPrevStatus());
					uniqueItem.setStartRentFrom(4);
				}
				pdUniqueItem.storeInfo(uniqueItem);
				
				// The transaction type follows the same choice: 35 for delayed circulation, 24
				// otherwise.
				long transactionTypeID = bDelayInCirc ? 35L 
						: 24L;
				putAssignedInCirculation(uniqueItem, deliveryDate, Timestamp.valueOf(LocalDateTime.now()),
						transactionTypeID, deliveryDate, bDelayInCirc);
			}

		}
	}
	
    public void ragUniqueItemFromStockCorrection(UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock,ReasonCode reason) throws ServerArchipelException{
    	ragUniqueItemFromStock (false,uniqueitem,ragReason,modifiedStock,true,reason);
    }
    
    /**
     * Same as the correction variant but without correction marking and without a reason code.
     */
    public void ragUniqueItemFromStock(UniqueItem uniqueitem,RagReason ragReason, boolean modifiedStock) throws ServerArchipelException{
    	ragUniqueItemFromStock (false,uniqueitem,ragReason,modifiedStock,false,null);
    }
}
