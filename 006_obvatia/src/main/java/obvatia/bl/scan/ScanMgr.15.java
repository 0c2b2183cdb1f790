package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDUniqueItem pdUniqueItem;
    private PDDistributionPoint pdDistributionPoint;
    private PDCustomer pdCustomer;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDWorkOrder pdWorkOrder;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDLabelLayout pdLabelLayout;
    private PDDepartment pdDepartment;
    private PDStockTransferHeader pdStockTransferHeader;
    private PDCustomerActivities pdCustomerActivities;
    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getGarmentsPerWearer(obvatia.util.SelectionCriteria, boolean, boolean, boolean)
     */
    public ArrayList getGarmentsPerWearer(SelectionCriteria sc, boolean inCircGarments, boolean unique, boolean nonUnique) throws ServerArchipelException {
    	ArrayList garmentsPerWearer = new ArrayList();
    	// A null criteria yields an empty list rather than an unfiltered query.
    	if (sc == null) {
    		return garmentsPerWearer;
    	}
    	
    	// For in-circulation garments, product and size filters are dropped. Unique and non-unique
    	// items are queried with the wearer condition. Otherwise, rags are queried without the
    	// wearer filter.
    	if (inCircGarments) {
    		// get rid of the productID and sizeID conditions
			SelectionCriteria.ConditionObject co = sc.getConditionForField("productID");
			if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("sizeID");
			if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			
    		// get a copy of the sc conditions, restored into sc after the unique query
    		SelectionCriteria sc1 = new SelectionCriteria();
	    	Iterator it = sc.getConditions().iterator();
			while(it.hasNext()){
				sc1.addCondition((SelectionCriteria.ConditionObject)it.next());
			}
    		
	   		if (unique) {
		    	ArrayList uniqueItems = dynamicGetCollectionUnique(sc); 
		    	if (uniqueItems != null) {
		    		garmentsPerWearer.addAll(uniqueItems);
		    	}
		    	
				it = sc1.getConditions().iterator();
				while(it.hasNext()){
					sc.addCondition((SelectionCriteria.ConditionObject)it.next());
				}
	    	}
	    	if (nonUnique) {
				ArrayList nonUniqueItems = dynamicGetCollectionNonUnique(sc);
				if (nonUniqueItems != null) {
		    		garmentsPerWearer.addAll(nonUniqueItems);
		    	}
	    	}
    	} else {
    		// get rid of the wearerInventoryID condition
    		SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInventoryID");
    		if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			
    		ArrayList ragItems = dynamicGetCollectionRags(sc);
    		if (ragItems != null) {
	    		garmentsPerWearer.addAll(ragItems);
	    	}
    	}
    	
        return garmentsPerWearer;
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#dynamicGetCollectionUnique(obvatia.util.SelectionCriteria)
     */
    public ArrayList dynamicGetCollectionUnique(SelectionCriteria sc) throws ServerArchipelException{
        // Returns null-tolerant results; callers check for null before adding.
        return pdUniqueItem.dynamicGetCollectionUnique(sc);
    }

	/* (non-Javadoc)
	 * @see obvatia.bl.scan.IScanMgr#dynamicGetCollectionNonUnique(obvatia.util.SelectionCriteria)
	 */
	public ArrayList dynamicGetCollectionNonUnique(SelectionCriteria sc) throws ServerArchipelException{
	    return pdUniqueItem.dynamicGetCollectionNonUnique(sc);
	}

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#dynamicGetCollectionRags(obvatia.util.SelectionCriteria)
     */
    public ArrayList dynamicGetCollectionRags(SelectionCriteria sc) throws ServerArchipelException{
        return pdUniqueItem.dynamicGetCollectionRags(sc);
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getMissingUniqueItemsForFinalInspection(java.util.ArrayList, long, long, long)
     */
    public ArrayList<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(ArrayList<Long> scannedIds, long wearerId, long outRouteId, long outRouteDateL) throws ServerArchipelException {    
    	Date outRouteDate = ABSDateUtils.fromLongToDate(outRouteDateL);
        return pdUniqueItem.getMissingUniqueItemsForFinalInspection(scannedIds, wearerId, outRouteId, outRouteDate);
    }
    
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getUniqueItemInfoForFinalInspection(java.lang.String, long)
     */
    public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String idCode, long businessUnitId) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemInfoForFinalInspection(idCode, businessUnitId);
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getNoOfItemsWithDecreaseAndReplacementFlag(long, java.lang.Boolean)
     */
    public int getNoOfItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, Boolean free) throws ServerArchipelException{
		//The unique items
		int items = pdUniqueItem.getNoOfUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID, free);
		//The non unique items
		items +=pdNonUniqueItem.getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID);
		return items;
    } 

    @AbsTransactional(doCommit=true)
    public ArrayList<MultiReadDirectIssuePoolBatchContents> processIDCodes(long customerID, long workOrderID, long workorderLineID, long productID, long sizeID, long finishingMethodID, long reasoncodeID, long wolrGradeID, long issuedGradeID, LabelLayout codeLabelLayout, long endDateRent, boolean isCustomerOwnedStock, boolean isCustomerRelatedStock, boolean itemWillBeSold, ArrayList<String> idCodesList, boolean isDirectIssue, boolean isUniqueStock, boolean validate, boolean process, PurchaseOrderLine purchaseOrderLine, int usageMode, MultiReadDTO params) throws ServerArchipelException {
    	ArrayList<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();

    	List<String> idCodesToBeRagged = new ArrayList<String>();
    	
    	MultiReadDirectIssuePoolBatchContents validatedItem = null;
    	ArrayList<MultiReadScanBatchContents> listItemsNotOkToBeRagged = null;
    	
    	LabelLayout theCodeLabelLayout = codeLabelLayout;
    	WorkOrderLine workOrderLine = null;
    	WorkOrder workOrder = null;
    	workOrderLine = new WorkOrderLine(workorderLineID);
    	workOrder = new WorkOrder(workOrderID);
    	
    	long multiReadScanBatchID  = params.getBatch().getID();
    	int subatch = params.getBatch().getSubatch();
    	boolean isContainer = params.isContainer();
    	boolean useVirtualBundles = params.isVirtualBundles();
    	long uhfConfigurationID = params.getUhfReaderConfigurationID();
    	
    	// The work order line is locked before it is loaded, so concurrent issues against the same
    	// line are serialised within this committing transaction.
    	pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
    	pdWorkOrderLine.loadInfo(workOrderLine);
    	pdWorkOrder.load(workOrder);
    	workOrderLine.setWorkOrder(workOrder);
    	
    	if (workOrder.getDistributionPoint() != null) {
    		pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
    		pdDepartment.loadInfo(workOrder.getDistributionPoint().getDepartment());
    	}
    	 
    	// Label layout resolution order: the passed layout, then the work order customer's layout,
    	// then default layout 1.
    	if (theCodeLabelLayout == null && workOrder.getCustomer() != null) {
    		pdCustomer.load(workOrder.getCustomer());
    		if (workOrder.getCustomer().getCodeLabelLayout() != null) {
        		theCodeLabelLayout = workOrder.getCustomer().getCodeLabelLayout();
        	}
    	} 

    	if (theCodeLabelLayout == null) {
    		theCodeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
    	}
    	
    	//No code label layout is used when labels for multi-read issue are configured
    	if (theCodeLabelLayout != null) {
    		// A positive LABELSFORMULTIREADISSUE setting disables the code label layout. If the
    		// setting is missing, the exception is only logged and the value stays 0, so the
    		// resolved layout is kept.
    		int labelsForMultiRead = 0;
    		try {
    			labelsForMultiRead = systemSettingsAndModulesMgr.getIntSettingValue("LABELSFORMULTIREADISSUE");
    		} catch (Exception e) {
    			//If system settings property not found, then handle the exception with just log message and keep theCodeLabelLayout as it is, having default value (if any) 
    			ExceptionHandlerServer.handleWithLogOnly(e, "");
    		}
    		if (labelsForMultiRead > 0) {
    			theCodeLabelLayout = null;
    		}
    	}
    	
    	// Usage mode 2 on a direct issue is the ragging path. Existing codes are registered as a
    	// validate-only multi-read batch, and the per-code rag exceptions are read back before the
    	// per-code loop below needs them.
    	if (validate && isDirectIssue && usageMode == 2) {
    		//Check items not ok to be ragged
    		for (String IDCode : idCodesList) {
	        	boolean uniqueItemExists = uniqueItemExists(IDCode, -1);
	        	if (uniqueItemExists) {
		    		idCodesToBeRagged.add(IDCode);
	    		}
    		}
    		// This list is always created non-null above, so registration runs even when no
    		// scanned code exists. In that case the list is empty.
    		if (idCodesToBeRagged != null) {
    			registerScannedTagsForMultiRead(10, idCodesToBeRagged, multiReadScanBatchID, subatch, MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_ONLY.type, params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);
    			listItemsNotOkToBeRagged = pdMultiReadScanBatchContents.getItemsNotOkToBeRagged(multiReadScanBatchID); 
    		}
    	}
    	
    	if (process && isDirectIssue && usageMode == 2) {    		
    		// Process mode runs the stored procedure over the whole batch already registered under
    		// this ID, then clears its contents; it does not use the current idCodesList at this
    		// point.
    		runThroughProxy(this).doMultiReadProcedure(10, multiReadScanBatchID, 0, MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type, params.getParams());
    		//Delete the MultiReadScanBatchContents of the batch
    		runThroughProxy(this).deleteContentsForBatch(multiReadScanBatchID, null);
    	}
    	
    	for (String IDCode : idCodesList) {
    		 
    		long uniqueItemID = -1;
    		uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
    		
    		UniqueItem uniqueItem = null;
    		if (uniqueItemID != -1) {
    			if(pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)){
    				uniqueItem = new UniqueItemNonPool(uniqueItemID);
    			} else {
    				uniqueItem = new UniqueItemPool(uniqueItemID);
    			}
    			
    			pdUniqueItem.loadInfo(uniqueItem);
	    		pdUniqueItem.loadInfoForIssue(uniqueItem);
    		}
    		
    		if (validate) {
	        	validatedItem = new MultiReadDirectIssuePoolBatchContents();
	        	validatedItem.setIDCode(IDCode);
	        	
	        	// Only a validated issue from unique stock (not direct) restricts the lookup to
	        	// the session's current business unit; every other mode passes -1 to search
	        	// without that restriction.
	        	boolean uniqueItemExists = uniqueItemExists(IDCode, (isDirectIssue == false && isUniqueStock? getSession().getCurrentBusinessUnit().getID() : -1));
	        	
	        	//Check if item is ok to be ragged
	        	if (usageMode == 2 && uniqueItemExists) {
	        		// listItemsNotOkToBeRagged is only filled when validate, isDirectIssue and
	        		// usageMode == 2 all hold. A validate call with usageMode 2 but no direct
	        		// issue reaches this with a null list.
	        		String ragExceptionMessage = getRagException(listItemsNotOkToBeRagged, IDCode);
	        		if (ragExceptionMessage != null) {
	        			validatedItem.setValidatedOK(Boolean.FALSE);
	        			validatedItem.setToBeRagged(Boolean.FALSE);
	        			validatedItem.setErrorMessage(ragExceptionMessage);
	        		} else {
	        			validatedItem.setValidatedOK(Boolean.TRUE);
	        			validatedItem.setToBeRagged(Boolean.TRUE);
	        		}
	        	} else {
	        		// For unique stock the code must already exist; for new stock it must not. The
	        		// message chosen below follows the same split.
	        		validatedItem.setValidatedOK(isUniqueStock? uniqueItemExists : !uniqueItemExists);
	        		validatedItem.setToBeRagged(Boolean.FALSE);
	        	}
	        	
	        	if (usageMode != 2 && !validatedItem.isValidatedOK()) {
	        		if (isDirectIssue == false && isUniqueStock) {
	        			validatedItem.setErrorMessage("IDCodeDoesNotExist");
	        		} else {
	        			validatedItem.setErrorMessage("IDCodeAlreadyExists");
	        		}
	        	}
	        	
	        	// The status, ownership, size and product checks only apply to existing items
	        	// outside ragging mode, and only while the item is still valid. Each later check
	        	// can overwrite the error message set by an earlier one. For size and product this
	        	// happens even after an earlier failure.
	        	if (usageMode != 2 && uniqueItemExists) {
	        		if (validatedItem.isValidatedOK()) {
		    			// The item must be in the stock status ("UI", "10"). The description is
		    			// looked up first in the session language, then falls back to the factory
		    			// description; lookup failures are ignored and leave it null.
		    			long statusIDStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());
		    			
		    			String statusDescription = null;
		    			try {
		    				statusDescription = (String) HelperService.getObjectByCode("status_desc", "description", 2, new String [] {"status_id", "language_id"}, new Object[] {uniqueItem.getStatus().getID(), getSession().getCurrentLanguage().getID()});
		    			} catch (ServerArchipelException e) {} 
		    			if (statusDescription == null) {
		    				try {
		    					statusDescription = (String) HelperService.getObjectByCode("status", "factorydescription", 1, new String [] {"status_id"}, new Object[] {uniqueItem.getStatus().getID()});
		    				} catch (ServerArchipelException e) {}
		    			}
		    			
		    			
		    			if (uniqueItem.getStatus().getID() != statusIDStock) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		    				validatedItem.setErrorMessage("GarmentNOTAcceptedStatusIs");
		    				validatedItem.setStatusDescription(statusDescription);
		    			}
		    			
		    			if (workOrder.getCustomer() == null && uniqueItem.isCustomerOwned() && validatedItem.isValidatedOK()) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		        			validatedItem.setErrorMessage("NotAllowedCustOwnedAsGeneralPool");
		    			}
		    			
		    			if (workOrder.getCustomer() != null && validatedItem.isValidatedOK()) {
		    				long woCustomerID = workOrder.getCustomer().getID();
		    				long billToCustomerID = workOrder.getCustomer().getDebtor().getID();
		    				long masterAccountID = workOrder.getCustomer().getMasterAccount().getID();
		    				
		    				// A customer-owned or customer-related item is accepted only if it
		    				// belongs to the work order's customer, its debtor or its master
		    				// account. For example, an item owned by customer 7 fails when those
		    				// IDs are 5, 6 and 8.
		    				if (uniqueItem.isCustomerOwned() && uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getID() != woCustomerID && 
		    						uniqueItem.getCustomer().getID() != billToCustomerID && uniqueItem.getCustomer().getID() != masterAccountID) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("GarmentNOTAcceptedIsOwnedByOtherCust");
		    				} 
		    				if (uniqueItem.getRelatedCustomer() != null && uniqueItem.getRelatedCustomer().getID() != woCustomerID && 
		    						uniqueItem.getRelatedCustomer().getID() != billToCustomerID && uniqueItem.getRelatedCustomer().getID() != masterAccountID
		    						&& validatedItem.isValidatedOK()) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("GarmentNOTRelatedToAnotherCust");
		    				}
		    			} else if (validatedItem.isValidatedOK()) {
		    				if (uniqueItem.getRelatedCustomer() != null) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("GarmentCustRelatedAndWOGeneralPool");
		    				} 
		    				if (uniqueItem.getLeaseWeeks() != null && validatedItem.isValidatedOK()) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("ItemIsLeaseIssueToCustRelatedWO");
		    				}
		    			}
		    			
		    			if (uniqueItem.getSizeDefinition() != null && workOrderLine.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getID() != workOrderLine.getSizeDefinition().getID()) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		    				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentSize");
		    			}
		    			if (uniqueItem.getProduct() != null && workOrderLine.getProduct() != null && uniqueItem.getProduct().getID() != workOrderLine.getProduct().getID()) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		    				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentProduct");
		    			}
	        		} 
	        	}
	        	
	        	validated.add(validatedItem);
    		}
	        
	        // Without validation every code is processed. With validation, only codes that passed
	        // are processed. validatedItem is rebuilt on every iteration when validate is true, so
	        // it never carries over from a previous code.
	        if (process && (!validate || (validatedItem != null && validatedItem.isValidatedOK())) ) {
	        	scanService.issuePoolItem(false, true, isDirectIssue, false, 1, workOrderID, workorderLineID, customerID, productID, sizeID, finishingMethodID, reasoncodeID, wolrGradeID, issuedGradeID, IDCode, (theCodeLabelLayout != null? theCodeLabelLayout.getID():-1), null, endDateRent, isCustomerOwnedStock, isCustomerRelatedStock, uniqueItemID, (purchaseOrderLine != null && purchaseOrderLine.getID() > 0), false, 0.0, false, -1, null, itemWillBeSold, null, 0, isUniqueStock, workOrder, workOrderLine, -1, -1, false, null, 0, (purchaseOrderLine != null && purchaseOrderLine.getID() > 0)? purchaseOrderLine.getID() : -1, null, null, null);
	        }
    	}
    	return validated;
    }

    /**
     * Returns the factory description of the first batch entry matching the code, or null when the
     * code has no rag exception.
     */
    public String getRagException(ArrayList<MultiReadScanBatchContents> list, String IDCode) {
    	for (MultiReadScanBatchContents item : list) {
    		if (item.getIDCode().equals(IDCode)) {
    			return item.getMultiReadException().getFactoryDescription();
    		}
    	}
    	return null;
    }
	
    /**
     * Same validate/process pattern as processIDCodes, but for issuing from stock. Every existing
     * item is also added to the scan procedures before validation.
     */
    @AbsTransactional(doCommit = true)
	public ArrayList<MultiReadDirectIssuePoolBatchContents> processIDCodesIssueFromStock(ArrayList<String> idCodesList, long workOrderLineID, long workOrderID, long processBusinessUnitID, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, boolean customerRelated, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, Customer customer, int workOrderOrigin, boolean validate, boolean process) throws ServerArchipelException {
        ArrayList<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
        MultiReadDirectIssuePoolBatchContents validatedItem = null;
		UniqueItemNonPool uin = null;
    	for (String IDCode : idCodesList) {
    		 
    		long uniqueItemID = -1;
    		uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
    		
    		UniqueItem uniqueItem = null;
    		if (uniqueItemID != -1) {
    			if(pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)){
    				uniqueItem = new UniqueItemNonPool(uniqueItemID);
    			} else {
    				uniqueItem = new UniqueItemPool(uniqueItemID);
    			}
    			
    			pdUniqueItem.loadInfo(uniqueItem);
	    		pdUniqueItem.loadInfoForIssue(uniqueItem);
	    		
	    		//Add in scanProcedures
	    		getScanProcedures().addUI(uniqueItem);
    		}
    		
    		if (validate) {
    			validatedItem = scanService.validateUniqueItemForIssueFromStock(workOrderLineID, workOrderID, IDCode, uniqueItem, customer);
	        	validated.add(validatedItem);
    		}
	        
	        // Validation failure skips the stock delivery for that code only; other codes still
	        // continue.
	        if (process && (!validate || (validatedItem != null && validatedItem.isValidatedOK())) ) {
	        	scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, null);
	        }
    	}
    	return validated;
	}	

	/* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#uniqueItemExists(java.lang.String, long)
     */
    public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException {
        return uniqueItemExists(idCode, businessUnitID, true);
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#uniqueItemExists(java.lang.String, long, boolean)
     */
    public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
    	return scanService.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
    }
	
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#processContainerForContainerShippingScan(obvatia.bl.scan.ContainerScanInfo, java.util.List, long, long, obvatia.dto.delivery.DTOTSRouteExtraInfo, obvatia.dto.delivery.DTOContainerWeightInfo)
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processContainerForContainerShippingScan(ContainerScanInfo containerInfo, List<PackingNote> packingNotes, long delivdate, long employeeID, DTOTSRouteExtraInfo routeInfo, DTOContainerWeightInfo containerWeightInfo) throws ServerArchipelException { 
    	return Main.getBean(ContainerScanProcessing.class).processContainerForContainerShippingScan(containerInfo, packingNotes, delivdate, containerWeightInfo, employeeID, routeInfo);
    }
    
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#issuePushOrder(java.util.List, long, boolean)
     */
	@AbsTransactional(doCommit = true)
	public long issuePushOrder(List scannedItems, long workOrderID, boolean complete) throws ServerArchipelException {
		WorkOrder workOrder = pdWorkOrder.getWorkOrderForPushOrder(workOrderID);
		StockTransferHeader sth = pdStockTransferHeader.createOrUpdateStockTransferHeaderForPushOrder(workOrder);
		scanService.issuePushOrderProcessing(scannedItems, workOrder, sth, complete);
		return -1;
	}
	public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
        return pdCustomerActivities.getInternalBUForProduct(customerID, productID, processBUID);
    }
}
