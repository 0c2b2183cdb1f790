package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.ors.CleanroomBatchCountContentPDHelper;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationAdjacnt;
import obvatia.dal.scan.PDActiveStockLocationContent;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.dto.scan.DTODeliveryLotMonitor;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr
{
    private PDUniqueItem                       pdUniqueItem;
    private PDScan                             pdScan;
    private PDDeliveryScan                     pdDeliveryScan;
    private PDLabelLayout                      pdLabelLayout;
    private PDActiveStockLocation              pdActiveStockLocation;
    private PDMultiReadScanBatchContents       pdMultiReadScanBatchContents;
    private PDDeliveryPoint                    pdDeliveryPoint;
    private PDProductListPerDistributionPoint  pdProductListPerDistributionPoint;
    private PDDeliveryLoad                     pdDeliveryLoad;
    private PDWearerTempAssignment             pdWearerTempAssignment;
    private PDDeliveryLoadDetail               pdDeliveryLoadDetail;
    private PDActiveStockLocationContent       pdActiveStockLocationContent;
    private PDActiveStockLocationAdjacnt       pdActiveStockLocationAdjacent;
    private PDRouteReturns                     pdRouteReturns;
    private AppServerCache                     appServerCache;


    // ScanException is passed on to the caller
    @AbsTransactional(throwToCaller={ScanException.class})
    public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock) throws ServerArchipelException,ScanException
    {
    	Main.getBean(ReturnToStockOrRagProcess.class).validateUIForReturnToStockOrRag(uniqueitem, action, returnToStock);
    } // validateUIForReturnToStockOrRag()

    public int getNoScannedBundles(final long multiScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getNoScannedBundles(multiScanBatchID);
    }

	public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(final String idCode) throws ServerArchipelException {
        return pdDeliveryScan.getDeliveryScanForUniqueItem(idCode);
    }

    public ProductListPerDistributionPoint getPLPD(final long distributionPointID,
            									   final long productID,
            									   final long sizeDefinitionID,
            									   final long fmID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getPLPD(distributionPointID,productID,sizeDefinitionID,fmID);
    }

    /**
     * doCommit makes the new stack label persist as soon as this call returns.
     */
    @AbsTransactional(doCommit=true)
    public String getNewStackLabel() throws ServerArchipelException {

        return Main.getBean(StackCheckProcesses.class).getNewStackLabel();
    }

    public RouteReturnsPO getAndValidateUniqueItemForRouteReturnsScan(final String idCode,
																	  final long   routeControlId,
																	  final long   routeDate) throws ServerArchipelException{
    	// Route dates arrive as long values and are converted with ABSDateUtils.fromLongToDate
    	// before the procedures are called. The same conversion applies to the other route-return
    	// methods that take a routeDate.
    	return Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan(idCode,routeControlId,ABSDateUtils.fromLongToDate(routeDate));
    }

    public RouteReturnsPO getAndValidateSmartBarcodeForRouteReturnsScan(final String idCode, final long routeControlId,
			final long routeDate) throws ServerArchipelException {
    	return Main.getBean(RouteReturnsProcedures.class).getAndValidateSmartBarcodeForScan(idCode,routeControlId,ABSDateUtils.fromLongToDate(routeDate));    
    }

	public RouteReturnsPO getAndValidateSmartBarcodeForReplaceScan(final String idCode)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).getAndValidateSmartBarcodeForScan(idCode);    
	}
    
    @AbsTransactional(doCommit=true)
    public RouteReturnsPO processUniqueItemForRouteReturnsScan(final RouteReturnsPO rrPO, final long routeControlId, final boolean returnable) throws ServerArchipelException{
    	return Main.getBean(RouteReturnsProcedures.class).processUniqueItemForScan(rrPO, routeControlId, returnable);  
    }

    @AbsTransactional(doCommit=true)
	public RouteReturnsPO processUniqueItemForReplaceSmartBarcodeScan(final RouteReturnsPO rrPO)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).processUniqueItemForScan(rrPO);
	}

	@AbsTransactional(doCommit=true)
	public RouteReturnsPO validateAndBuildUIFromSmartBarcode(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).validateAndBuildUI(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));

	}
	
	@AbsTransactional(doCommit=true)
	public RouteReturnsPO validateAndBuildUIFromSmartBarcodeForReplace(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).validateAndBuildUI(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}


	/**
	 * idCode is accepted but not passed on. Only rrPO, routeControlId and the converted date reach
	 * selectWearerInventoryProduct.
	 */
	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventoryProductAndBuildUIFromSmartBarcode(final String idCode, final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).selectWearerInventoryProduct(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

	
	/**
	 * As in the route-returns variant, idCode is not forwarded to the replace procedures.
	 */
	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventoryProductAndBuildUIFromSmartBarcodeForReplace(final String idCode, final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventoryProduct(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventorySizeAndBuildUIFromSmartBarcode(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventorySizeAndBuildUIFromSmartBarcodeForReplace(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

    /**
     * SUPPORTS propagation runs this method inside the caller's transaction when one exists and
     * without one otherwise. Any commit therefore depends on the caller or on the proxied call.
     */
    @AbsTransactional(propagation=AbsPropagation.SUPPORTS)
    public MultiReadStackCheckStackGroupedContents doValidateScanStackCheck(MultiReadDTO multiReadDTO, boolean refreshUponRemovedItems) throws ServerArchipelException {

    	MultiReadStackCheckStackGroupedContents multiReadStackCheckStackGroupedContents = new MultiReadStackCheckStackGroupedContents();
    	// Step 5 with the VALIDATE_AND_PROCESS operation type registers the scanned tags before
    	// any contents are read. The returned code decides whether the stack is handled here at
    	// all.
    	int errorCode = registerScannedTagsForMultiRead(5,
        		MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_AND_PROCESS.type,
        		multiReadDTO);

    	// the stack was already processed by another station
    	if (errorCode == 100) {
    		// No batch contents are loaded in this case. The returned object carries only the
    		// processed-by-other-station flag.
    		multiReadStackCheckStackGroupedContents.setStackProcessedByOtherStation(true);
    		return multiReadStackCheckStackGroupedContents;
    	}

    	// The contents are loaded through runThroughProxy(this) rather than by a direct call, so
    	// the proxy's transactional annotations on getBatchContentsForStackCheck take effect. A
    	// plain this-call would bypass the scoped proxy.
    	multiReadStackCheckStackGroupedContents = runThroughProxy(this).
    			getBatchContentsForStackCheck(multiReadDTO.getBatch().getID(), multiReadDTO.getBatch().getSubatch(), !refreshUponRemovedItems);
        // Any code other than 100 is stored on the result as the packing note error code,
        // including a code that means success. Callers read it from there.
        multiReadStackCheckStackGroupedContents.setPackingNoteErrorCode(errorCode);
        return multiReadStackCheckStackGroupedContents;
    }

	public ArrayList<DeliveryLoad> getDeliveryLoadCodesInProgress(final long deliveryDate) throws ServerArchipelException
	{
		return pdDeliveryLoad.getDeliveryLoadCodesInProgress(deliveryDate);

	} // getDeliveryLoadCodesInProgress()


	public ArrayList<String> getDeliveryLoadSequenceNumberInProgress(final long deliveryDate,final String deliveryLotCode)
      throws ServerArchipelException
	{
		return pdDeliveryLoad.getDeliveryLoadSequenceNumberInProgress(deliveryDate,deliveryLotCode);

	} // getDeliveryLoadSequenceNumberInProgress
    	

    /**
    * checks whether there is an open lot for given deliverypoint and wearer inventory id
    * @param deliverydate
    * @param deliverypointID
	* @param wearerInventoryID
	* @return true if there is an open lot
    * @throws ServerArchipelException
    */
	public boolean existsOpenLot(long deliverydate, long deliverypointID, long wearerInventoryID) throws ServerArchipelException
	{
		return(pdDeliveryLoad.existsOpenLot(deliverydate, deliverypointID, wearerInventoryID));

	} //  existsOpenLot()

	/**
	* 
	* @param uniqueItemID
	* @return WearerTempAssignment 
	* @throws ServerArchipelException
	*/
	public WearerTempAssignment getWearerTempAssignment(final long uniqueItemID) throws ServerArchipelException
	{
		return pdWearerTempAssignment.getWearerTempAssignment(uniqueItemID);

	} // getWearerTempAssignment()
    	
    public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(final long uniqueItemID) throws ServerArchipelException
	{
		return (pdWearerTempAssignment.getWearerTempAssignmentDetailsForLastUser(uniqueItemID));

	} // getWearerTempAssignmentDetailsForLastUser()


	@AbsTransactional(doCommit = true)
	public void updateRouteControlReturnStatus (long routeControlID) throws ServerArchipelException {
		// Route status 2 and the "NOWAIT" option are fixed here, so this method cannot request any
		// other status.
		Main.getBean(RouteReturnsProcedures.class).updateRouteControlReturnStatus (routeControlID, 2, "NOWAIT");
	}

	public ArrayList<UniqueItem> getPoolGarmentsPerWearer(final SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueItem.dynamicGetCollectionUniquePool(sc);
	}

	/**
	 * 
	 * @param idCode
	 * @param deliveryDate
	 * @param deliveryLotId
	 * @param sequence
	 * @return List<DeliveryLoadDetail> 
	 * @throws ServerArchipelException
	 */
	public List<DeliveryLoadDetail> getDeliveryLots(final String idCode, long deliveryDate, final String deliveryLotId, final String sequence)
			throws ServerArchipelException {
		return pdDeliveryLoadDetail.getDeliveryLots(idCode, deliveryDate, deliveryLotId, sequence);
	}


	/**
	 * Commits right after closing, so the closed state of the delivery load persists even if the
	 * caller fails later.
	 */
	@AbsTransactional(doCommit = true)
	public void closeLot(final long deliveryLoadID) throws ServerArchipelException {

		 pdDeliveryLoad.closeLot(deliveryLoadID);

	} // closeLot()

	/**
	 * 
	 * @param deliveryLoadID 
	 * @return ArrayList<DeliveryScan> 
	 * @throws ServerArchipelException
	 */
	public ArrayList<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(final long deliveryLoadID)
			throws ServerArchipelException {
		return pdDeliveryScan.getDeliveryScansForUniqueItemDeliveryLoad(deliveryLoadID);

	}//getDeliveryScansForUniqueItemDeliveryLoad();
	
	 /**
	 * Gets the delivery load detail of the given unique item on the given delivery load
	 * for confirming the sort position.
	 * @param deliveryLoadID the id of the delivery load
	 * @param uniqueItemID the id of the unique item
	 * @return the DeliveryLoadDetail PO
	 * @throws ServerArchipelException
	 */
	public DeliveryLoadDetail getDeliveryLoadDetailForConfirmSortPosition(final long deliveryLoadID, final long uniqueItemID) throws ServerArchipelException   {
		return pdDeliveryLoadDetail.getDeliveryLoadDetailForConfirmSortPosition(deliveryLoadID, uniqueItemID);
	}
	
	
	/**
	 * This method has no doCommit override, so any change made by the initialization follows the
	 * class-level transaction default.
	 */
	public void callInitializeDeliveryLoad(final long deliveryLoadID) throws ServerArchipelException {
		pdDeliveryLoad.callInitializeDeliveryLoad(deliveryLoadID);
	}//callInitializeDeliveryLoad()

	/**
	 * 
	 * @param dto
	 * @return List<DeliveryLoad> 
	 * @throws ServerArchipelException
	 */
	public List<DeliveryLoad> getDeliveryLotList(final DTODeliveryLotMonitor dto) throws ServerArchipelException {
		return pdDeliveryLoad.getDeliveryLotList(dto);
	}


	public ArrayList<Customer> getDeliveryLoadCustomers(final long deliverydate) throws ServerArchipelException {

		return pdDeliveryLoad.getDeliveryLoadCustomers(deliverydate);
	}



	public ArrayList<DeliveryPoint> getDeliveryPointsForCustomer(final long deliverydate,final long customerID)
		throws ServerArchipelException{

		return pdDeliveryLoad.getDeliveryPointsForCustomer(deliverydate,customerID);
	}



	public ArrayList<DeliveryLoad> getDeliveryLoadCodes(final long deliverydate, final long customerID, final long deliverypointID)
		throws ServerArchipelException {

		return pdDeliveryLoad.getDeliveryLoadCodes(deliverydate,customerID,deliverypointID);
	}



	public List<DeliveryLoadDetail> getDeliveryLoadDetails(final long deliveryLoadID) throws ServerArchipelException {
		return pdDeliveryLoadDetail.getDeliveryLoadDetails(deliveryLoadID);
        }
    
    public DeliveryLoad getDeliveryLoadForWearerTempAssignment(final long deliveryLoadID) throws ServerArchipelException {
		return pdDeliveryLoad.getDeliveryLoadDetailsForTempGarmentAssignment(deliveryLoadID);
	}

	public Customer getLastScannedCustomer(final long buId, final String scanStation) throws ServerArchipelException 
        {
		return pdScan.getLastScannedCustomer(buId, scanStation);
        }
        
	public DeliveryLoad getDeliveryLoadCustomerDetails(final long deliveryLoadID) throws ServerArchipelException {
		return pdDeliveryLoad.getDeliveryLoadCustomerDetails(deliveryLoadID);
    }
    
	public boolean isAllQuantityDelivered(final long deliveryLoadID, final long uniqueItemID) throws ServerArchipelException {
		return pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, uniqueItemID);
	} 
	
	 /**
     *
     * @param uisi
     * @param we
     * @param dl
     * @return the result code of the temporary assignment
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
	public int processUniqueItemForTemporaryAssign(final UniqueItemScanInfo uisi, final WearerEmployment we, final DeliveryLoad dl) throws ServerArchipelException  {
	   
    	return Main.getBean(TemporaryAssignPoolProcess.class).processTemporaryAssignPoolGarments(uisi, we, dl);
	   

    }

	

	public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID,  long languageID, boolean showRouteCodeColumn) throws ServerArchipelException
	{
		  return pdRouteReturns.getItemsReturned(routeControlID, languageID, showRouteCodeColumn);
		
	}
    
    /**
     * Commits the result of the stack check, which runs against the given batch, stack size and
     * packing note.
     */
    @AbsTransactional(doCommit=true)
    public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int stackSize, long packingNoteID) throws ServerArchipelException {
    	return scanService.doStackCheckAfterPackingNoteError(multiReadScanBatchID, stackSize, packingNoteID);
    }
    
	/**
	 * Method to check if a dummy exists for a unique item's pool wearer.
	 * 
	 * @param uiID ID of the unique item
	 * @return returns true if a dummy for the given unique item's pool wearer exists
	 * @throws ServerArchipelException
	 */
    public boolean existsDummyForPoolWearer(long uiID) throws ServerArchipelException
    {
            return pdUniqueItem.existsDummyForPoolWearer(uiID);
    } // existsDummyForPoolWearer()
    
    public boolean isDeliveryLoadComplete(long deliveryLoadID) throws ServerArchipelException
    {
    	return pdDeliveryLoad.isDeliveryLoadCompleted(deliveryLoadID);
    }
    
    public long getRouteIDForDeliveryLoadDetail(final long deliveryLoadDetailID) throws ServerArchipelException
    {
            return pdDeliveryLoadDetail.getRouteIDForDeliveryLoadDetail(deliveryLoadDetailID);
    }
    
    public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException
    {
            return pdDeliveryPoint.getDeliveryPointForWearerEmployment(wearerEmploymentID);
    }
    
    @AbsTransactional(doCommit=true)
    public void ragUniqueItem(DTOUniqueItemReturnToStock uniqueitemDTO, RagReason ragReason) throws ServerArchipelException{
            UniqueItem uniqueItem = uniqueitemDTO.getUniqueItem();
            // Emblems are cleared on the UniqueItem held by the DTO, so the change is visible to
            // the caller's object as well.
            uniqueItem.setAllEmblems(null);
            // Return action 1 is set on the DTO before the PO is filled from it. The fill reads
            // the DTO, so this order matters.
            uniqueitemDTO.setReturnAction(1);
            // stack operation 3 for items with status code "20", otherwise 4
            ReturnToStockUIPO po = this.scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1L, uniqueItem.getStatus().getCode().equals("20")  ? 3 : 4, !uniqueItem.isCustomerOwned());
            // This delegates to the ragUniqueItem overload that takes a ReturnToStockUIPO, not to
            // this method.
            ragUniqueItem(po, ragReason);
    }

    @AbsTransactional(doCommit=true)
    public void processRouteComplete (long routeControlId) throws ServerArchipelException {
    	// "NOWAIT" is always passed. Callers cannot choose a waiting variant through this method.
    	Main.getBean(RouteReturnsProcedures.class).processRouteComplete (routeControlId, "NOWAIT");
    }
    
    
    public ActiveStockLocationAdjacnt getActiveStockLocationAdjacent(final long activeStockLocationID, final String section, final String location) throws ServerArchipelException {

        return pdActiveStockLocationAdjacent.getActiveStockLocationAdjacent(activeStockLocationID, section, location);
    }
    
    public List<String> getActiveStockSections() throws ServerArchipelException {
    	
    	 return pdActiveStockLocation.getActiveStockSections();
    }
    
    public List<ActiveStockLocation> getActiveStockLocationsBySection(final String section) throws ServerArchipelException {
    	
    	return pdActiveStockLocation.getActiveStockLocationsBySection(section);
    }
    
    public boolean existsActiveStockLocationContent(ActiveStockLocationContent activeStockLocationContent) throws ServerArchipelException {
    	
    	return pdActiveStockLocationContent.existsActiveStockLocationContent(activeStockLocationContent);
    }

    public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
    	return pdDeliveryLoad.getDeliveryLoadForCheckPointScan(uniqueItemID);   }

    public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wiID) throws ServerArchipelException {
    	return pdDeliveryLoad.getDeliveryLoadForCheckPointScanWI(wiID);   
    }

    public boolean hasEnoughOnDeliveryLoad(long wiID, long uniqueItemID) throws ServerArchipelException {
    	return pdDeliveryLoad.hasEnoughOnDeliveryLoad(wiID, uniqueItemID);   
    }

    @AbsTransactional(doCommit=true)
	public void updateStayOnShelf(long uiID) throws ServerArchipelException {
    	try {
			// The stay ID is resolved from the application server cache using the fixed arguments
			// 1 and 40 and the session locale. The result therefore depends on the current
			// session's locale.
			long stayID = appServerCache.getStayID(1, 40, getSession().getLocale());
			pdUniqueItem.updateStayStatus(uiID, stayID, false);
		} catch (Exception e) { ExceptionHandlerServer.handle (e); }
	}

    public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
    	return scanService.getDefaultStockroomBasedOnPriority();
    }

    public LabelLayout getLabelLayoutForCurtains() throws ServerArchipelException {
    	return pdLabelLayout.getLabelLayoutForCurtains(); 
    }

    public String getCurrentBatchNumber() throws ServerArchipelException {

        return getScanProcedures().getCurrentBatchNumber();       
    }

    public List<CleanroomBatch> getInscanCleanroomBatchForUniqueItem(long uiID, long deliveryDate, long distributionPointID) throws ServerArchipelException {
    	
    	// The PD helpers here are looked up per call through Main.getBean and are not held as
    	// fields like the other persistence helpers.
    	CleanroomBatchPDHelper cleanRoompPdHelper = Main.getBean(CleanroomBatchPDHelper.class);

    	List<CleanroomBatch> vecCleanroomBatch = cleanRoompPdHelper.getInscanCleanroomBatchForUniqueItem(uiID, deliveryDate, distributionPointID);
    	
		return vecCleanroomBatch;
    }

    public List<CleanroomBatchCountContent> getCleanroomBatchForProduct(long productID, long distributionPointID) throws ServerArchipelException {
    	
    	CleanroomBatchCountContentPDHelper cleanRoompPdHelper = Main.getBean(CleanroomBatchCountContentPDHelper.class);

    	List<CleanroomBatchCountContent> vecCleanroomBatchCountContent = cleanRoompPdHelper.getCleanroomBatchForProduct(productID, distributionPointID);
    	
		return vecCleanroomBatchCountContent;
    }

    public Collection<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPoolPerCustomer(SelectionCriteria conditions) throws ServerArchipelException {
    	
    	// This pool-or-non-pool query runs through the CleanroomBatchPDHelper, which is the same
    	// helper used for the in-scan cleanroom batch lookup.
    	CleanroomBatchPDHelper cleanRoompPdHelper = Main.getBean(CleanroomBatchPDHelper.class);

    	Collection<DTOUniqueItemForUndoOutScan> collectionUniqueItemPoolOrNonPoolPerCustomer = 
								cleanRoompPdHelper.getCollectionUniqueItemPoolOrNonPoolPerCustomer(conditions);
    	
		return collectionUniqueItemPoolOrNonPoolPerCustomer;
    }


    /**
     * Loads the cleanroom batch by ID and passes its batch number on as a string to the
     * setScanMode overload. If genericLoad returns null, the getter call throws.
     */
    public void setScanMode(int scanMode, long cleanroomBatchID) throws ServerArchipelException {
    	
	    CleanroomBatch cleanroomBatch   = genericLoad(cleanroomBatchID,  CleanroomBatch.class);
    	this.setScanMode(scanMode, String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
    }

}
