package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO;
import obvatia.bl.scan.tubsorting.SortTubContentsMover;
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubResponseDTO;
import obvatia.bl.scan.tubsorting.SortingRule;
import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.bl.scan.tubsorting.SortingTubCalculator;
import obvatia.bl.scan.tubsorting.UniqueItemTubSortingInfo;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.dal.scan.tubsorting.PDSortTubReleased;
import obvatia.dal.scan.tubsorting.PDSortingRuleComponent;
import obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private PDUniqueItem pdUniqueItem;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDDeliveryScan pdDeliveryScan;
	private PDRepairType pdRepairType;
	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDWorkstation pdWorkstation;
	private PDRouteStop pdRouteStop;
	private PDSortTub pdSortTub;
	private PDSortTubContents pdSortTubContents;
	private PDSortingRuleComponent pdSortingRuleComponent;
	private PDSortTubReleased pdSortTubReleased;
	private PDCleanroomBatchCustomer pdCleanroomBatchCust;
	private PDPeripheralAgent pdPeripheralAgent;
	
	/**
	 * Check if a matching IDCodeRangeConfiguration exists for primary ID
	 * @param idCode
	 */
	@Override
	public boolean hasMatchingPrimaryNonGenerateIDCodeRangeConfiguration(String idCode) throws ServerArchipelException {
		return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true);
	}

	/**
	 * Returns TRUE if there is at least one label printer linked to this Workstation
	 */
	public boolean hasLabelPrinterInWorkstation(long wsID) throws ServerArchipelException {
		return pdWorkstation.hasLabelPrinterInWorkstation(wsID);
	}
	
	/** 
	 *  Return true if there is any variable service charge in the batch
	 * @param list - the batch contents
	 * @param multiScanBatchID
	 * @throws ServerArchipelException
	 */
	public boolean shouldEnableVariableServiceCharge(List<MultiReadInscanContinuousBatchContents> list, long multiScanBatchID) 
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.hasVariableServiceCharge(list, multiScanBatchID);
	}
	
	/**
	 * Return the list of Services which are applicable for a customer and product
	 */
	@Override
	public List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemServiceReferences(customerID, productID);
	}

	/*
	 * Count the number of Unique Items with the same customer-product-size-finishing method
	 */
	@Override
	public int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethedID) throws ServerArchipelException {
		return pdUniqueItem.countUniqueItemsServicePerPLPC(customerID, productID, sizeDefinitionID, finishingMethedID);
	}

	/*
	 * Retrieves Customer Info for General Pool Stacks belonging to a different note
	 */
	@Override
	public List<DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote(
			long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getInfoForGeneralPoolStacksBelongingToDifferentNote(multiScanBatchID);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines) {
		scanService.forgiveResValCharge(selectedLines);
	}
	
	/**
	 * Returns the Unique Item for the tubsorting process
	 * @param idCodeStr Scanned IDCode
	 * @throws ServerArchipelException
	 */
	public PersistentObject getUniqueItemForTS(String idCodeStr, boolean loadAll, boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		return scanService.getUniqueItemForTS(idCodeStr, loadAll, forBatchJobAndInternalCalc);
				
	}
	
	/**
	 * Determine whether usage sequence number is already in use for other Repair Types.
	 */
	public boolean isUsageSequenceNumberAlreadyUsed(SelectionCriteria sc) throws ServerArchipelException {
		return pdRepairType.isUsageSequenceNumberAlreadyUsed(sc);
	}
	
	/**
	 * Returns a list of RepairTypes for the given repairs usage
	 */
	@Override
	public List<RepairType> getRepairTypesForComboByRepairUsage(int repairsUsage) throws ServerArchipelException {
		return pdRepairType.getRepairTypesForComboByRepairUsage(repairsUsage);
	}
	
	public int countItemsForRagInBatch(SelectionCriteria sc, ArrayList<Stay> stays) throws ServerArchipelException{
		RagInBatchSelectionDTO selection=new RagInBatchSelectionDTO(sc,stays);
		int total=0;
		
		if (selection.isRagNonPoolItems() && selection.isRagUnique()) total+=pdUniqueItem.getCountOfUniqueItemsToRagInCirculation(selection);
		if (selection.isRagNonPoolItems() && selection.isRagNonUnique()) total+=pdNonUniqueItem.getCountOfNonUniqueItemsToRag(selection);
		if (selection.isRagStockItems()) total+=pdUniqueItem.getCountOfUniqueItemsToRagStock(selection);
		if (selection.isRagPoolItems()) total+=pdUniqueItem.getCountOfUniqueItemsToRagPool(selection);
		
		return total;
	}
	
	/**
	 * Does whatever is needed to process a Stockroom Action performed on a Unique Item.
	 * @throws ServerArchipelException 
	 */ 
	@Override
	@AbsTransactional(doCommit = true)
	public void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID) throws ServerArchipelException {
		scanService.processStockroomActionForUniqueItem(uniqueItemScanInfoID, stayID, statusID);
	}

	// returns systemUser and Timestamp of last state of a unique item
	@Override
	public UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException	{
		return pdUniqueItem.getSystemUserAndTimestampUniqueItem(uniqueItemId);
	}
	
	public RouteStop getRouteStopForCustomerForRouteAndSetOutgoingRoute(long uiID, long customerID, long routeID, long activeStopDateLong ) throws ServerArchipelException {
		// set the curr route as the outGoingPlannedRoute in the uniqueItem
		getScanProcedures().setOutgoingRouteAsPlannedOutRoute(uiID);

		Date activeStopDate = null;
		if(activeStopDateLong != -999){
			activeStopDate = ABSDateUtils.fromLongToDate(activeStopDateLong);
		}
		
		if(routeID <= 0){
			return null;
		}
		
		return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
	}

	// returns the status of a unique item
	@Override
	public String getStatusForUniqueItem(long uniqueItemId)	throws ServerArchipelException{
		return pdUniqueItem.getStatusForUniqueItem(uniqueItemId);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void toStockFromRouteReturns(UniqueItemNonPool ui, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException {
		scanService.toStockFromRouteReturns(ui, raggedItem, routeTransactionID);
	}

	/** Gets the last relevant scan for a uniqueItem in a cleanroom batch
	 * @param uniqueItemId
	 * @param batchNumber
	 */
	@Override
	public Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemId, String batchNumber) throws ServerArchipelException {
		return pdScan.getlastScanForUniqueItemInCleanroomBatch(uniqueItemId, batchNumber);
	}

	/** Removes a scan record
	 * @param scanID
	 * @throws ServerArchipelException
	 */
	public void removeScanRecord(long scanID) throws ServerArchipelException {
		pdScan.remove(scanID);
	}
	
	@Override
	public boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId)
			throws ServerArchipelException {
		return pdUniqueIdConfiguration.existConfigurationForPrimaryIdChipCode(businessUnitID, packageType, type, primaryId);
	}
	
	/**
	 * Check if a matching IDCodeRangeConfiguration exists for primary or secondary ID
	 * @param idCode
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean isUniqueItem) throws ServerArchipelException {
		return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(idCode, isUniqueItem);
	}
	
	public UniqueItemDTO getUniqueIdConfigurationReceiveItemsPO(String idCode) throws ServerArchipelException{
		UniqueItemDTO uniqueItemDTO = new UniqueItemDTO();
		uniqueItemDTO.setHasMatchInPrimaryId(pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true));
		uniqueItemDTO.setHasMatchInSecondaryId(pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false));
		
		uniqueItemDTO.setExistsUniqueItem(getUniqueItemForIssue(idCode, true) != null);
		
		return uniqueItemDTO;
	}

	/**
	 *  creates delivery scan for enhanced cleanroom packing
	 * @throws ServerArchipelException
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem, long customerID) throws ServerArchipelException {
		scanService.createEnhancedCleanroomPackingDeliveryScan(packingNote, batchNo, uniqueItem, customerID);
	}

	/**
	 * delete delivery scan for enhanced cleanroom packing
	 * @throws ServerArchipelException
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException {
		pdDeliveryScan.deleteEnhancedCleanroomBatchDeliveryScan(uniqueItemId, batchNo);
	}

	/**
	 * Find all the tubs which are available for content move depending on
	 * moveContents mode
	 * 
	 * @param currentWorkstationID
	 * @param forMerge
	 *            Is for merge or is for move
	 */
	@Override
	public List<SortTub> getAvailableTubsForContentsMove(long currentWorkstationID, boolean forMerge) throws ServerArchipelException {
		return pdSortTub.getAvailableTubsForContentsMove(currentWorkstationID, forMerge);
	}

	/**
	 * Copy all sorting rules from the plant belonging to sourcePlantID
	 * 
	 * @param sourcePlantID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException {
		scanService.copySortingRulesFromPlant(sourcePlantID);
	}

	/**
	 * Get the list of sort tubs that are in use for the current workstation
	 * 
	 * @param currentWorkStationID
	 * @return List of sort tubs that are in use for the current workstation
	 * @throws ServerArchipelException
	 */
	@Override
	public List<SortTub> getExistingSortTubsForCurrentWorkstation(long currentWorkStationID) throws ServerArchipelException {
		return pdSortTub.getExistingSortTubsForCurrentWorkstation(currentWorkStationID);
	}

	/**
	 * Load all details of SortTub
	 * 
	 * @param sortTubID
	 * @return SortTubDetailsDTO the sort Tub DTO
	 * @throws ServerArchipelException 
	 */
	@Override
	public SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException
	{
		return pdSortTub.loadSortTubDetails(sortTubID);
	}
	
	
	/**
	 * Load all details of SortTubReleased
	 * 
	 * @param sortTubReleasedID
	 * @return SortTubReleasedDetailsDTO the sort Tub Released DTO
	 * @throws ServerArchipelException 
	 */
	@Override
	public SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException
	{
		return pdSortTubReleased.loadSortTubReleasedDetails(sortTubReleasedID);
	}

	/**
	 * Swap the sort rule priority of sourceSortingRule and destinationSortingRule
	 * 
	 * @param sourceSortingRule
	 *            first sort rule
	 * @param destinationSortingRule
	 *            second sort rule
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void swapSortingRulePriority(SortingRule sourceSortingRule, SortingRule destinationSortingRule) throws ServerArchipelException {
		scanService.swapSortingRulePriority(sourceSortingRule, destinationSortingRule);
	}

	/*
	 * Returns true if an open tub with current tub number and current workstation
	 * exists
	 */
	@Override
	public boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException
	{
		return pdSortTub.existsOpenSortTubForWorkstationAndTubNumber(workstationID, tubNumber);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException
	{
		getBean(SortTubContentsMover.class).moveSortTubContentsToNewTub(originalSortTub, newSortTubNumber);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException
	{
		getBean(SortTubContentsMover.class).moveSortTubContentsToExistingTub(originalSortTub, newSortTub);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException{
		getBean(SortTubContentsMover.class).mergeSortTubContents(originalSortTubID, newSortTubID);
	}
	
	/**
	 * clear tub contents
	 * @param sortTubID
	 * @throws ServerArchipelException
	 * 
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void clearSortTubContents(long sortTubID) throws ServerArchipelException{
		getBean(SortTubContentsMover.class).clearSortTubContents(sortTubID);
	}
	
	
	/**
	 * load the contents of an existing sort tub
	 * 
	 * @param sortTubID the existing sort tub ID
	 * @throws ServerArchipelException
	 */
	@Override
	public SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException {
		return pdSortTubContents.loadSortTubContentDetails(sortTubID);
	}	

	/**
	 * Determine the sort tub to be used for the specified unique item
	 * 
	 * @param uiTubSortingInfo
	 *            instance that contains the info of the unique item in
	 *            question
	 * @throws ServerArchipelException
	 */	
	@Override
	public SortTubResponseDTO determineSortingTubInUseForUniqueItem(UniqueItemTubSortingInfo uiTubSortingInfo, long plantID) throws ServerArchipelException
	{
		return Main.getBean(SortingTubCalculator.class).determineTubInUseForUniqueItem(uiTubSortingInfo, plantID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException
	{
		pdSortTub.updateStatusAndRuleForSortTub(sortTubID, status, sortingRuleID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void updateSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException
	{
		SortingRuleComponent oldSortingRuleComponent = null;
		/* load oldSortingRuleComponent when sort fields are the same and we have a field which could have referenceID different than zero */
		if(oldSortField == sortingRuleComponent.getSortField() && (sortingRuleComponent.getSortField() == 4 || sortingRuleComponent.getSortField() == 5))
		{
			// load old SortingRuleComponent for retrieving the referenceID
			oldSortingRuleComponent = new SortingRuleComponent(sortingRuleComponent.getID());
			oldSortingRuleComponent.setSortField(oldSortField);
			pdSortingRuleComponent.load(oldSortingRuleComponent);
		}
		
		/* if the sort field is changed OR the sort fields are the same but the referenceID has changed, we need to delete the old sort rule component and add a new one */
		if(((oldSortField != sortingRuleComponent.getSortField()) || 
				(oldSortingRuleComponent != null && 
				(sortingRuleComponent.getSortField() == 4 || sortingRuleComponent.getSortField() == 5) &&
				sortingRuleComponent.getReferenceID() != oldSortingRuleComponent.getReferenceID())))
		{
			removeSortingRuleComponent(oldSortField, sortingRuleComponent);
			pdSortingRuleComponent.create(sortingRuleComponent);
		}
		else
		{
			pdSortingRuleComponent.store(sortingRuleComponent);
		}
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void removeSortingRuleComponent(int oldSortField,SortingRuleComponent sortingRuleComponent) throws ServerArchipelException {
		// remove the Sorting Rule Components for the old sort field and the sort fields depending on it
		List<Integer> sortFieldsList = new ArrayList<Integer>();
		sortFieldsList.add(oldSortField);
		if(oldSortField == 4)
		{
			sortFieldsList.add(5);
			sortFieldsList.add(6);
		}
		else if(oldSortField == 5){
			sortFieldsList.add(6);
		}
		
		pdSortingRuleComponent.deleteForSortRuleIDAndSortFieldsList(sortingRuleComponent.getID(), sortFieldsList);
	}
	
	/**
	 * Get all active Tubs of a current workstation
	 * @param currentWorkStationID
	 * @return List of all active tubs
	 * @throws ServerArchipelException 
	 */
	@Override
	public List<SortTub> getAllActiveSortTubsForWorkstation(long currentWorkStationID) throws ServerArchipelException{
		return pdSortTub.getAllActiveSortTubsForWorkstation(currentWorkStationID);
	}
	
	@Override
	public boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException {
		return pdSortTub.existsSortTubLinkedToSortingRule(sortingRuleID);
	}
	
	@Override
	public SortTub getSortTubForIDCode(String primaryIDCode) throws ServerArchipelException
	{
		long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
		return pdSortTub.getSortTubForIDCodeAndBusinessUnit(primaryIDCode, currentBusinessUnitID);
	}
	
	@Override
	public List<SortTub> getLatestInfoOnTubsReleasedWithNumbersNotIn(List<Integer> tubsToBeExcluded, long workstationID) throws ServerArchipelException
	{
		return pdSortTubReleased.getLatestInfoForTubsNotIn(tubsToBeExcluded, workstationID);
	}
	
	@Override
	public List<SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID) throws ServerArchipelException {
		return scanService.getSortTubContentUniqueItemInfoDTOListForSortTubID(sortTubID);
	}	
	
	@AbsTransactional(doCommit = true)
	@Override
	public void processReleaseSortTubWithSterilizationDate(List<SortTubContentUniqueItemInfoDTO> sortTubContentUniqueItemInfoDTOs, long sortTubID, String remark,
			long machineCompartmentID, long washingProcessID) throws ServerArchipelException 
	{
		scanService.processReleaseSortTubWithSterilizationDate(sortTubContentUniqueItemInfoDTOs, sortTubID, remark, machineCompartmentID, washingProcessID);
	}

	/**
	 * Method that returns the number of Items per flag type
	 */
	@Override
	public Map<DTOItemWithFlag.ItemFlagType, Integer> getNoOfItemsWithFlags(long wearerInventoryID) throws ServerArchipelException {
		return scanService.countItemsWithFlags(wearerInventoryID);
	}

	/**
	 * 
	 * Changes the IDCode of a unique item if it exists as a duplicate
	 * @param currentUniqueItem 
	 * @param newIDCode
	 * @param isGenerate
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public String changeIDCodeForDuplicate(UniqueItem currentUniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
		return Main.getBean(ChangeIDCodeProcess.class).changeIDCodeForDuplicate(currentUniqueItem, newIDCode, isGenerate);
	}
	
	public boolean existsInProgressPackingNoteContainer(long containerID) throws ServerArchipelException {
		return pdPackingNoteContainer.existsInProgressPackingNoteContainer(containerID);
	}

	/**
	 * Gets the scanned unique item for doing the Return to Stock action along with the list of duplicates. 
	 */
	@AbsTransactional(throwToCaller=ScanException.class)
	@Override
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStock(String idCodeStr)
			throws ServerArchipelException, ScanException {
		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemAndDuplicatesList(idCodeStr);
	}

	/**
	 * Gets the scanned unique item for doing the Return to Stock action in batch along with the list of duplicates.
	 */
	@AbsTransactional(throwToCaller=ScanException.class)
	@Override
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemAndDuplicatesListInBatch(stockroomID, idCodeStr, returnToStock);
	}
	
	@Override
	public List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException{ 
		return pdPeripheralAgent.getWorkstationsInUseByPeripheralAgent(peripheralAgentID);
	}
	
	public CleanroomBatchCustomer getCleanroomBatchCustomer(long distribPointId, long cleanroomBatchId, long routeId, long stopDate) throws ServerArchipelException{
		return pdCleanroomBatchCust.getCleanroomBatchCustomer(distribPointId, cleanroomBatchId, routeId, stopDate);
	}
	
	public CleanroomBatchCustomer getCleanroomBatchCustomerByUiId(long uniqueItemId, long cleanroomBatchId) throws ServerArchipelException {
		return pdCleanroomBatchCust.getCleanroomBatchCustomerByUiId(uniqueItemId, cleanroomBatchId);
	}
	
	public boolean hasExcessScannedContent(long packingNoteID, long productID, long sizeDefinitionID) throws ServerArchipelException{
		return pdMultiReadScanBatchContents.hasExcessScannedContent(packingNoteID, productID, sizeDefinitionID);
	}
}
