/*
 * Loads a unique item by ID and fills in its related data, choosing between a non-pool item
 * (UniqueItemNonPool) and a pool item (UniqueItemPool) according to whether a non-pool record
 * exists for the ID. Both paths start with a base load through pdUniqueItem and then replace bare
 * ID references with loaded objects via genericLoadInfo. Optional extras such as label layouts,
 * washing process, repair pointers, internal business unit and image count run only when allInfo
 * is requested. Module checks on systemSettingsAndModulesMgr turn out-of-service status, image
 * counts and plant-specific wash settings on or off. Most load steps are timed with LocalDateTime
 * and logged in milliseconds.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemImage;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UniqueItemLoadService extends GenericService {
    
	/**
	 * Used by both the pool and non-pool paths for the base item load, the packing-note lookup,
	 * label layouts, the emblem-template check and repair pointers.
	 */
	private PDUniqueItem pdUniqueItem;
    
	private PDUniqueItemNonPool pdUniqueItemNonPool;
    
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    
	private PDProductListPerCustomer pdProductListPerCustomer;
    
	private PDUniqueItemImage pdUniqueItemImage;
    
	private PDCustomerActivities pdCustomerActivities;
    
	private PDDistributionPoint pdDistributionPoint;
    
	private PDPlantProductSettings pdPlantProductSettings;
    
    /**
     * Used only to derive the size description once the size definition is set on a non-pool item.
     */
    private UniqueItemProcessor uniqueItemProcessor;
    
    private AppServerCache appServerCache;
    
    /**
     * Module checks on this object gate optional work: PSPOOS for out-of-service status,
     * IMAGEVIEWER for image counts and MULTIPLANTSETTINGS for plant-specific washing processes.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
	/**
	 * Loads everything, because allInfo and loadDetails both default to true through the overload
	 * chain.
	 */
	public UniqueItem getUniqueItem(long itemID)	throws ServerArchipelException {
		return getUniqueItem(itemID, true);
	}

	public UniqueItem getUniqueItem(long itemID, boolean allInfo)	throws ServerArchipelException {
	    return getUniqueItem(itemID, allInfo, true);
	}
	
    /**
     * Dispatches on whether a non-pool record exists for the ID; loadDetails only affects the
     * non-pool path, because the pool loader always does a full load.
     */
    public UniqueItem getUniqueItem(long itemID, boolean allInfo, boolean loadDetails)  throws ServerArchipelException {
        
        if (pdUniqueItem.uniqueItemNonPoolExists(itemID)){
            return getUniqueItemNonPool(itemID, allInfo, loadDetails);
        } else {
            return getUniqueItemPool(itemID, allInfo);
        }
    }
	
	
    /**
     * Runs the base item load, then the non-pool part, then the optional replacement work order
     * line and all-info extras, and finally clears flags on washed items. Each stage is timed and
     * logged.
     */
    private UniqueItem getUniqueItemNonPool(long itemID, boolean allInfo, boolean loadDetails) throws ServerArchipelException {
        UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(itemID);
        LocalDateTime checkpointStart1 = LocalDateTime.now();
        loadUniqueItemInfo(itemID, loadDetails, uniqueItemNonPool);
        LocalDateTime checkpointEnd1 = LocalDateTime.now();
        logger.info("  pdUniqueItem.load() for itemID " + itemID + " took: " + checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart1+"->"+checkpointEnd1+").");
        // Keeps the timestamp read by the first load so that it can be put back after the later
        // loads, which may set it again.
        Timestamp timeStamp = uniqueItemNonPool.getTimestamp(); 
        
        LocalDateTime checkpointStart2 = LocalDateTime.now();
        loadUniqueItemNonPoolInfo(loadDetails, uniqueItemNonPool);
        LocalDateTime checkpointEnd2 = LocalDateTime.now();
        logger.info("  pdUniqueItemNonPool.load() for itemID " + itemID + " took: " + checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart2+"->"+checkpointEnd2+").");

		// The replacement work order line is resolved only in detail mode; otherwise it stays as
		// whatever reference the loads left.
		if(uniqueItemNonPool.getReplacementWorkOrderLine() != null && loadDetails) {
			LocalDateTime checkpointStart3 = LocalDateTime.now();
			uniqueItemNonPool.setReplacementWorkOrderLine( genericLoadInfo(uniqueItemNonPool.getReplacementWorkOrderLine().getID(), WorkOrderLine.class) );
			LocalDateTime checkpointEnd3 = LocalDateTime.now();
	        logger.info("  pdWorkOrderLine.loadInfo() for itemID " + itemID + " took: " + checkpointStart3.until(checkpointEnd3, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart3+"->"+checkpointEnd3+").");
		}

		// Puts back the timestamp from the base item load, so the returned item carries that value
		// whatever the later loads wrote.
		uniqueItemNonPool.setTimestamp(timeStamp);		
        
    	if (allInfo){
    		loadUniqueItemAllInfo(uniqueItemNonPool);
        }
        // Runs after the all-info extras, so flags are cleared on the returned item whether or not
        // allInfo was requested.
        clearUniqueItemFlags(uniqueItemNonPool);
        return uniqueItemNonPool;
    }



    /**
     * In detail mode, one full load fills the item and a packing note is looked up only when
     * needed. In info mode, a light load is followed by loading each referenced object (status,
     * stay, product, fabric, size, finishing method, fixed info, supplier, quality grades) one by
     * one. Both modes end with the size description.
     */
    private void loadUniqueItemInfo(long itemID, boolean loadDetails,
            UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        if(loadDetails) {
			pdUniqueItem.load(uniqueItemNonPool);
	        // The out-of-service flag is checked only when the PSPOOS module is active and the
	        // load produced fixed info to put the flag on.
	        boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule(ABSModules.PSPOOS);
	        if (hasPSPOOS && uniqueItemNonPool.getUniqueItemFixedInfo() != null) {
	            boolean uiOOS = pdUniqueItemFixedInfo.checkOutOfService(itemID);
	            uniqueItemNonPool.getUniqueItemFixedInfo().setOutOfService(uiOOS);
	        }
	        // A note number of 0 means none was loaded. If no packing note is found, -1 is stored
	        // with a null delivery date, so the value no longer reads as unset.
	        if (uniqueItemNonPool.getLastDeliveryNoteNumber() == 0) {
	            // load the lastDeliveryNoteNumber if it's not already set
	            PackingNote packingNote = pdUniqueItem.getPackingNoteNumberForUniqueItem(itemID);
	            uniqueItemNonPool.setLastDeliveryNoteNumber(packingNote != null ? packingNote.getNoteNumber() : -1);
	            uniqueItemNonPool.setDeliveryDate(packingNote != null ? packingNote.getDeliveryDate() : null);
	        }
	    } else {
			// The light load leaves only ID references, so each reference below is swapped for its
			// loaded info object. Status, stay, product, fabric and size definition are
			// dereferenced without null checks.
			pdUniqueItem.loadInfo(uniqueItemNonPool);
	        
	        uniqueItemNonPool.setStatus(genericLoadInfo(uniqueItemNonPool.getStatus().getID(), Status.class));
		    uniqueItemNonPool.setStay(genericLoadInfo(uniqueItemNonPool.getStay().getID(), Stay.class));
	        uniqueItemNonPool.setProduct(genericLoadInfo(uniqueItemNonPool.getProduct().getID(), Product.class));
	        // The fabric is loaded with genericLoad rather than genericLoadInfo, unlike the other
	        // references in this branch.
	        uniqueItemNonPool.getProduct().setFabric(genericLoad(uniqueItemNonPool.getProduct().getFabric().getID(), Fabric.class));

	        uniqueItemNonPool.setSizeDefinition(genericLoadInfo(uniqueItemNonPool.getSizeDefinition().getID(), SizeDefinition.class));
			
			if (uniqueItemNonPool.getFinishingMethod() != null) {
				uniqueItemNonPool.setFinishingMethod(genericLoadInfo(uniqueItemNonPool.getFinishingMethod().getID(), FinishingMethod.class)); 
			}
	        
	        // When no fixed info was loaded, a placeholder with the item's own ID is created so
	        // the next line can load fixed info by that ID.
	        if (uniqueItemNonPool.getUniqueItemFixedInfo() == null) {
	            uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemNonPool.getID()));
	        }
	        uniqueItemNonPool.setUniqueItemFixedInfo(genericLoadInfo(uniqueItemNonPool.getUniqueItemFixedInfo().getID(), UniqueItemFixedInfo.class));
	        
	        if (uniqueItemNonPool.getUniqueItemFixedInfo().getSupplier() != null) {
	            uniqueItemNonPool.getUniqueItemFixedInfo().setSupplier(genericLoadInfo(uniqueItemNonPool.getUniqueItemFixedInfo().getSupplier().getID(), Supplier.class));
	        }
	        if (uniqueItemNonPool.getUniqueItemFixedInfo().getQualityGrade() != null ) {
	            uniqueItemNonPool.getUniqueItemFixedInfo().setQualityGrade( genericLoadInfo( uniqueItemNonPool.getUniqueItemFixedInfo().getQualityGrade().getID(), QualityGrade.class) );
	        } 
	        if (uniqueItemNonPool.getProduct().getDefaultQualityGrade() != null ) {
	        	uniqueItemNonPool.getProduct().setDefaultQualityGrade( genericLoadInfo( uniqueItemNonPool.getProduct().getDefaultQualityGrade().getID(), QualityGrade.class) );
	        }

			
	    }
		// Runs after both branches, so the size definition is already set whichever mode was used.
		uniqueItemProcessor.loadSizeDescription(uniqueItemNonPool);
		
    }

    /**
     * In detail mode one full load is enough. In info mode, status and wearer employment are
     * loaded after the light load, then the employment flag, the wearer and the wearer's flag,
     * each only when its reference is present.
     */
    private void loadUniqueItemNonPoolInfo(boolean loadDetails,
            UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        if(loadDetails) {
			pdUniqueItemNonPool.load(uniqueItemNonPool);
		} else {
            pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
            uniqueItemNonPool.setStatus(genericLoadInfo(uniqueItemNonPool.getStatus().getID(), Status.class));
            uniqueItemNonPool.setWearerEmployment(genericLoadInfo(uniqueItemNonPool.getWearerEmployment().getID(), WearerEmployment.class));
            if(uniqueItemNonPool.getWearerEmployment() != null) {
            	// Flags on the employment and on the wearer are loaded separately; a missing flag
            	// stays null.
            	if(uniqueItemNonPool.getWearerEmployment().getFlag() != null) {
            		uniqueItemNonPool.getWearerEmployment().setFlag(genericLoadInfo(uniqueItemNonPool.getWearerEmployment().getFlag().getID(), Flag.class));
            	}
            	if(uniqueItemNonPool.getWearerEmployment().getWearer() != null) {
            		uniqueItemNonPool.getWearerEmployment().setWearer(genericLoadInfo(uniqueItemNonPool.getWearerEmployment().getWearer().getID(), Wearer.class));
            		if (uniqueItemNonPool.getWearerEmployment().getWearer().getFlag() != null) {
            			uniqueItemNonPool.getWearerEmployment().getWearer().setFlag(genericLoadInfo(uniqueItemNonPool.getWearerEmployment().getWearer().getFlag().getID(), Flag.class));
            		}
            	}
            }
        } 
    }

    /**
     * Clears wearerEmployment + wearer flags when Status = 10
     * @param uniqueItemNonPool the uniqueItemNonPool
     */
    private void clearUniqueItemFlags(UniqueItemNonPool uniqueItemNonPool) {
    	// Status code 10 is marked WASH elsewhere in this class. For such items both flags are
    	// nulled on the returned object only; nothing is written back.
    	if(uniqueItemNonPool.getStatus().getCode().equals("10") && uniqueItemNonPool.getWearerEmployment() != null) {
        	if(uniqueItemNonPool.getWearerEmployment().getFlag() != null) {
        		uniqueItemNonPool.getWearerEmployment().setFlag(null);
        	}
        	if(uniqueItemNonPool.getWearerEmployment().getWearer() != null && uniqueItemNonPool.getWearerEmployment().getWearer().getFlag() != null) {
        		uniqueItemNonPool.getWearerEmployment().getWearer().setFlag(null);
        	}
    	}
    }

    /**
     * Loads uniqueItem information
     * @param uniqueItemNonPool the uniqueItemNonPool
     * @throws ServerArchipelException
     */
    private void loadUniqueItemAllInfo(UniqueItemNonPool uniqueItemNonPool)
            throws ServerArchipelException {
        // Runs the washing process and repair pointers first; then the stock location, label
        // layouts, internal business unit, phased delivery setting and image count.
        loadWashingProcessIntoUniqueItem(uniqueItemNonPool);
        loadRepairPointerInfoIntoUniqueItem(uniqueItemNonPool);
        if (uniqueItemNonPool.getActiveStockLocation() != null) {
            uniqueItemNonPool.setActiveStockLocation(genericLoadInfo(uniqueItemNonPool.getActiveStockLocation().getID(), 
                    ActiveStockLocation.class));
        }
        // -1 stands for "no wearer function" and "no finishing method" in the label layout and
        // product-list lookups below. The wearer employment itself is dereferenced without a
        // check.
        long wearerFunctionID = uniqueItemNonPool.getWearerEmployment().getWearerFunction() != null ? 
                uniqueItemNonPool.getWearerEmployment().getWearerFunction().getID() : -1;
        long customerId = uniqueItemNonPool.getCustomer().getID();
        
        long finishingMethodId = uniqueItemNonPool.getFinishingMethod() != null ? uniqueItemNonPool.getFinishingMethod().getID() : -1;
        
        // get the product list per customer
        long plpcId  = pdProductListPerCustomer.getPlpcId(customerId, uniqueItemNonPool.getProduct().getID(), 
                uniqueItemNonPool.getSizeDefinition().getID(), finishingMethodId);
        
        // Layout kind 1 is stored as the code label layout; kind 2, requested below, is stored as
        // the name label layout.
        LabelLayout codeLabelLayout = pdUniqueItem.getConfiguredLabelLayout(customerId, wearerFunctionID, plpcId, 1);
        uniqueItemNonPool.setCodeLabelLayout(codeLabelLayout);
        boolean isPrintNameLabelOnEmblemTempl = pdUniqueItem.isPrintNameLabelOnEmblemTemplateLevel(uniqueItemNonPool.getProduct().getID(), 
                uniqueItemNonPool.getSizeDefinition().getID(), uniqueItemNonPool.getWearerEmployment().getID());
        
        // The name label layout and the emblem-template flag are set only when the flag is true;
        // otherwise both keep whatever the loads left.
        if (isPrintNameLabelOnEmblemTempl) {
            LabelLayout nameLabelLayout = pdUniqueItem.getConfiguredLabelLayout(customerId, wearerFunctionID, plpcId, 2);
            uniqueItemNonPool.setNameLabelLayout(nameLabelLayout);
            uniqueItemNonPool.setPrintNameLabelOnEmblemTempl(isPrintNameLabelOnEmblemTempl);
        }
        
        loadInternalBUs(uniqueItemNonPool);
        
        // read the customer's phased delivery setting directly by code
        int customerPhasedDelivery = ((BigDecimal)
                HelperService.getObjectByCode("customer", "phaseddeliverywo", 1, new String[] {"customer_id"}, 
                        new Object[] {uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().getID()})).intValue();
        // The phased delivery value comes from the wearer's customer, not from the item's customer
        // used for the label layouts, and is read as a BigDecimal and narrowed to int.
        uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer()
            .setPhasedDeliveryWO(customerPhasedDelivery);
         
        // The image count is looked up only when the IMAGEVIEWER module is active; otherwise it
        // keeps its loaded value.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
            uniqueItemNonPool.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(uniqueItemNonPool.getID()));
        }
    }
    
    /**
     * Always does a full base load, then the packing note, out-of-service status, stock room
     * location and distribution point data, and finally the extras when allInfo is true. Unlike
     * the non-pool path, there is no info-only mode.
     */
    public UniqueItem getUniqueItemPool(long itemID, boolean allInfo) throws ServerArchipelException {
        
        boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule(ABSModules.PSPOOS);

    	UniqueItemPool uniqueItemPool = new UniqueItemPool(itemID);
        LocalDateTime checkpointStart1 = LocalDateTime.now();
    	pdUniqueItem.load(uniqueItemPool);
        LocalDateTime checkpointEnd1 = LocalDateTime.now();
        logger.info("  pdUniqueItem.load() - pool - for itemID " + itemID + " took: " + checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart1+"->"+checkpointEnd1+").");
		
    	// When no packing note exists the note number stays 0 (the non-pool path stores -1), so a
    	// later load of this item will look it up again.
    	if (uniqueItemPool.getLastDeliveryNoteNumber() == 0) {
    	    // load the lastDeliveryNoteNumber if it's not already set
    	    LocalDateTime checkpointStart2 = LocalDateTime.now();
    	    PackingNote packingNote = pdUniqueItem.getPackingNoteNumberForUniqueItem(itemID);
            LocalDateTime checkpointEnd2 = LocalDateTime.now();
            logger.info("  pdUniqueItem.getPackingNoteNumberForUniqueItem() for itemID " + itemID + " took: " + checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart2+"->"+checkpointEnd2+").");
    	    
            uniqueItemPool.setDeliveryDate(packingNote != null ? packingNote.getDeliveryDate() : null);
            uniqueItemPool.setLastDeliveryNoteNumber(packingNote != null ? packingNote.getNoteNumber() : 0);
        }
    	// Same PSPOOS gate as the non-pool path: the flag is set only if fixed info exists.
    	if (hasPSPOOS && uniqueItemPool.getUniqueItemFixedInfo() != null) {
    	    boolean isUiOOS = pdUniqueItemFixedInfo.checkOutOfService(itemID);
    	    uniqueItemPool.getUniqueItemFixedInfo().setOutOfService(isUiOOS);
        }
        
        // The stock room location is resolved only for a positive location ID and status code 25
        // or 10, e.g. an item at status 25 with location ID 7 gets location 7 loaded, while status
        // 30 keeps the bare reference.
        if (uniqueItemPool.getUniqueItemFixedInfo() != null && uniqueItemPool.getUniqueItemFixedInfo().getStockRoomLocation() != null && 
                uniqueItemPool.getUniqueItemFixedInfo().getStockRoomLocation().getID() > 0 &&                
                (uniqueItemPool.getStatus().getCode().equals("25") || //OUTLET
                        uniqueItemPool.getStatus().getCode().equals("10"))) { //WASH
            LocalDateTime checkpointStart3 = LocalDateTime.now();
            uniqueItemPool.getUniqueItemFixedInfo().setStockRoomLocation(genericLoadInfo(uniqueItemPool.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 
                    StockRoomLocation.class));
            LocalDateTime checkpointEnd3 = LocalDateTime.now();
            logger.info("  pdStockRoomLocation.loadInfo() for itemID " + itemID + " took: " + checkpointStart3.until(checkpointEnd3, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart3+"->"+checkpointEnd3+").");
        }
    	
    	LocalDateTime checkpointStart4 = LocalDateTime.now();
    	// Runs before the extras because loadPoolItemExtraInfo reads the distribution point's
    	// department and customer to pick the code label layout.
    	loadDistribPointRelatedInfoForPool(uniqueItemPool);
        LocalDateTime checkpointEnd4 = LocalDateTime.now();
        logger.info(" distributionPointRelatedInfo load - pool - for itemID " + itemID + " took: " + checkpointStart4.until(checkpointEnd4, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart4+"->"+checkpointEnd4+").");
    	
    	if (allInfo){
            LocalDateTime checkpointStart5 = LocalDateTime.now();
    		loadPoolItemExtraInfo(uniqueItemPool);
            LocalDateTime checkpointEnd5 = LocalDateTime.now();
            logger.info("  pdStockRoomLocation.loadInfo() for itemID " + itemID + " took: " + checkpointStart5.until(checkpointEnd5, ChronoUnit.MILLIS) + " milliseconds ("+checkpointStart5+"->"+checkpointEnd5+").");
        }

		return uniqueItemPool;
	}

    /**
     * Loads other data related to the pool: ActiveStockLocation, CodeLabelLayout, NameLabelLayout, InternalBU
     * @param uniqueItemPool the uniqueItemPool
     * @throws ServerArchipelException
     */
    private void loadPoolItemExtraInfo(UniqueItemPool uniqueItemPool)
            throws ServerArchipelException {
        // Label layouts depend on the case: a related customer gets configured layouts, an item at
        // a distribution point takes the code layout of that point's customer and no name layout,
        // and an item with neither keeps what it had.
        if (uniqueItemPool.getActiveStockLocation() != null) {
            uniqueItemPool.setActiveStockLocation(genericLoadInfo(uniqueItemPool.getActiveStockLocation().getID(), 
                    ActiveStockLocation.class));
        }
        
		if (uniqueItemPool.getRelatedCustomer() != null) { //case RG: uniqueItem related to a customer
			setLabelLayoutsForUniqueItemPool(uniqueItemPool);
		} else if (uniqueItemPool.getDistributionPoint() != null) { //case DistributionPoint
			// Relies on the department and customer set up on the distribution point by
			// loadDistribPointRelatedInfoForPool.
			uniqueItemPool.setCodeLabelLayout(uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().getCodeLabelLayout()); 
			uniqueItemPool.setNameLabelLayout(null);
		}
		
        loadInternalBUs(uniqueItemPool);
        
        loadWashingProcessIntoUniqueItem(uniqueItemPool);
        loadRepairPointerInfoIntoUniqueItem(uniqueItemPool);
        
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
            uniqueItemPool.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(uniqueItemPool.getID()));
        }
    }	

    /**
     * Loads distribPoint related info for POOL items in getUniqueItemPool
     * @param uniqueItemPool the uniqueItemPool
     * @throws ServerArchipelException
     */
    private void loadDistribPointRelatedInfoForPool(UniqueItemPool uniqueItemPool)
            throws ServerArchipelException {
    	// A current distribution point gets its related info loaded. Without one, the last
    	// distribution point link is used to build a minimal point, department and customer and
    	// set them on the item; this happens only when the link carries both a department link and
    	// a customer link.
    	if (uniqueItemPool.getDistributionPoint() != null) {
    		pdDistributionPoint.loadRelatedInfo(uniqueItemPool.getDistributionPoint());
    	} else if (uniqueItemPool.getLastDistributionPointLink() != null) {
    		pdDistributionPoint.loadRelatedInfoLink(uniqueItemPool.getLastDistributionPointLink());
    		// Set customer (min data)
    		if (uniqueItemPool.getLastDistributionPointLink().getDepartmentLink() != null && uniqueItemPool.getLastDistributionPointLink().getDepartmentLink().getCustomerLink() != null) {
    			// The point and department are loaded from their IDs, but the customer is built
    			// only from the ID, name and number on the link and is not loaded.
    			DistributionPoint dp = new DistributionPoint(uniqueItemPool.getLastDistributionPointLink().getID());
    			Department dep = genericLoadInfo(uniqueItemPool.getLastDistributionPointLink().getDepartmentLink().getID(), Department.class);
    			pdDistributionPoint.loadInfo(dp);
    			Customer c = new Customer(uniqueItemPool.getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getID());
    			c.setName(uniqueItemPool.getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getName());
    			c.setNumber(uniqueItemPool.getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomerNumber());
    			dep.setCustomer(c);
    			dp.setDepartment(dep);
    			uniqueItemPool.setDistributionPoint(dp);
    		}
    	}
    }

    /**
     * Looks up the product list per customer ID, with -1 for a missing finishing method, then gets
     * layout kind 1 for the code label and kind 2 for the name label, passing -1 as the wearer
     * function.
     */
    private void setLabelLayoutsForUniqueItemPool(UniqueItemPool uniqueItemPool)
            throws ServerArchipelException {
        long customerId = uniqueItemPool.getRelatedCustomer().getID();
        long finishingMethodId = uniqueItemPool.getFinishingMethod() != null ? uniqueItemPool.getFinishingMethod().getID() : -1;
        long plpcId  = pdProductListPerCustomer.getPlpcId(customerId, uniqueItemPool.getProduct().getID(), 
                uniqueItemPool.getSizeDefinition().getID(), finishingMethodId);
        uniqueItemPool.setCodeLabelLayout(pdUniqueItem.getConfiguredLabelLayout(uniqueItemPool.getRelatedCustomer().getID(), -1, 
                plpcId, 1));
		uniqueItemPool.setNameLabelLayout(pdUniqueItem.getConfiguredLabelLayout(uniqueItemPool.getRelatedCustomer().getID(), -1, 
				plpcId, 2));
    }
    
    /**
     * Fills in the WashingProcess of the uniqueItem from the product, the product list per customer or the plant product settings
     * @param uniqueitem the uniqueItem
     * @throws ServerArchipelException 
    */
    private void loadWashingProcessIntoUniqueItem(UniqueItem uniqueitem) throws ServerArchipelException { 
		// Status 10 always takes the product's process. Otherwise the product list per customer
		// wins, then the plant settings (only with MULTIPLANTSETTINGS), then the product's
		// process.
		if (uniqueitem.getStatus().getCode().equals("10")){ //WASH
			uniqueitem.setWashingProcess(uniqueitem.getProduct().getWashingProcess());
		} else {
		    // Without a customer the method returns before the final reload, so the washing
		    // process keeps whatever the base load set.
		    if (uniqueitem.getCustomer() == null ) { 
		        return; 
		    }
			// The product-list lookup uses today's date. The -1, false and true arguments are
			// passed as they stand.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueitem, -1, false, true);
			if(plpc != null && plpc.getWashProcess() != null) {
				uniqueitem.setWashingProcess(plpc.getWashProcess());
			} else if (uniqueitem.getBusinessUnit() != null){
			    // Finds the plant of the item's business unit so the plant settings for this
			    // product can be looked up. If there is no business unit and no product-list
			    // process, the washing process is left unchanged but still reloaded below.
			    long plantID = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueitem.getBusinessUnit().getID());
			    PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueitem.getProduct().getID(), plantID);
				// The plant settings are fetched even when the module is off; they are used only
				// when it is on and they hold a washing process.
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.MULTIPLANTSETTINGS) && pps != null && pps.getWashProcess() != null) {
					uniqueitem.setWashingProcess(pps.getWashProcess());
				} else {
				    uniqueitem.setWashingProcess(uniqueitem.getProduct().getWashingProcess());
				}
			}
		}
		// Replaces whichever washing process was chosen with its loaded info object.
		if (uniqueitem.getWashingProcess() != null){
			uniqueitem.setWashingProcess(genericLoadInfo(uniqueitem.getWashingProcess().getID(), WashingProcess.class));
		}
        
	}

	/**
	 * Load Repair and its pointers
	 * @param uniqueItem the uniqueItem
	 * @throws ServerArchipelException
	 */
    public void loadRepairPointerInfoIntoUniqueItem(UniqueItem uniqueItem) throws ServerArchipelException {
    	
        // A failed cache lookup is only logged, and the null flag then ends the method, so repair
        // pointers are left unset rather than raising an error.
        Flag flagRepair = null;  
        try {
            // Automatic flag 3 is the repair flag, as noted; its ID filters the repair pointers
            // loaded below.
            flagRepair = appServerCache.getAutoFlag(3); // Repair Automatic flag
        } catch (Exception e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        if (flagRepair == null) {
        	return;
        }
    	
    	// load all the actions bound to codes of pDAction type repair
		uniqueItem.setAllRepairPointers( pdUniqueItem.getRepairPointers(uniqueItem.getID(), flagRepair.getID()) );
	}
    
    
    /**
     * Sets InternalProcBU --> base on code
     * @param ui the uniqueItem
     * @throws ServerArchipelException
     */
    private void loadInternalBUs(UniqueItem ui) throws ServerArchipelException {
        // Picks one business unit from a list and stores a copy holding only its ID, code and
        // description. A missing customer or business unit is passed as -1.
        BusinessUnit intBU = null;
        List<BusinessUnit> buList = null;
        long customerID = ui.getCustomer() != null ? ui.getCustomer().getID() : -1;
        long businessUnitID = ui.getBusinessUnit() != null ? ui.getBusinessUnit().getID() : -1;
        // General pool items with no related customer use the pool business-unit query; every
        // other item uses the internal and inventory query.
        if ( ui.getPoolItem() == 1 && ui.getRelatedCustomer() == null) {  //pool & not Relcustomer
            // With no customer, -1 is passed as the customer ID, and with no business unit -1 as
            // the business unit ID.
            buList = pdCustomerActivities.getAllBUForGeneralPoolItem(customerID, ui.getProduct().getID(), businessUnitID);
            if ( buList != null ) {
                // The pool query's unit is taken from index 1, not index 0.
                intBU = buList.get(1);
            }
        } else {
            buList = pdCustomerActivities.getInternalAndInvBUForProduct(customerID, ui.getProduct().getID(), businessUnitID);
            if ( buList != null ) {
                // For the internal and inventory query the first entry is used as the internal
                // processing unit.
                intBU = buList.get(0);
            }
        }
        if ( intBU != null ) {
            // A new BusinessUnit with only these three fields is set on the item, so other data in
            // the list entry is not carried over.
            BusinessUnit internalBU = new BusinessUnit(intBU.getID());
            internalBU.setCode(intBU.getCode());
            internalBU.setDescription(intBU.getDescription());
            ui.setInternalProcessingBusinessUnit(internalBU);
        }
    }  
    

}
