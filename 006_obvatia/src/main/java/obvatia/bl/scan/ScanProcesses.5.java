package obvatia.bl.scan;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper 
{
    private AppServerCache appServerCache;
    
    private DeliveryScan fillDeliveryScan(UniqueItemPool uniqueItem, PackingNoteLine pnl, Timestamp timestamp, long customerID, DistributionPoint importDP, boolean fromStock)
        throws ServerArchipelException
    {
    	DeliveryScan deliveryScan = new DeliveryScan();
    	deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
    	deliveryScan.setScanTimeStamp(timestamp);
    	deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
    	deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);
        deliveryScan.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        if (pnl != null)
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(pnl.getPackingNote().getDeliveryPoint().getID()));
        if (importDP!=null)
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(importDP.getDeliveryPoint().getID()));

        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
        if (fromStock)
        {
          deliveryScan.setFromStock(true);
          deliveryScan.setPreviousStay(null);
        }
        else
        {
          deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
        }
        deliveryScan.setReasonCode(null);

        deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));

        deliveryScan.setChargeWashing(determineDeliveryScanChargeWashing(deliveryScan, uniqueItem));
        if (pnl != null)
          deliveryScan.setPackingNote(pnl.getPackingNote());

        if (hasInternalCalc)
          deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());

        deliveryScan.setScanStation(getSession().getWorkstationCode());
        return deliveryScan;
    }

    private void updatePackContentsForOutscanDeliveyNotes(long uniqueItemID, long customerID, PackingNoteLine pnl, PackingNote pn, Date currentDate, Timestamp timestamp, DistributionPoint importDP, long transactionTypeID, long webServiceTransactionID)
        throws ServerArchipelException
    {
    	ArrayList uniqueItems = pdUniqueORPack.getUniqueItemsFromUPUC(uniqueItemID);
        UniqueItemPool ui = null;
        UniqueORPack up = null;
        long finishingMethodPLPC;
        Iterator it = uniqueItems.iterator();
        ArrayList<DeliveryScan> deliveryScans = null;
        ArrayList<Scan> scans = null;
        while (it.hasNext())
        {
            // Each entry is treated as a UniqueItemPool whether it is a loose item or a nested
            // pack; pool item 3 marks a pack and takes the branch below.
            ui = (UniqueItemPool)it.next();
            pdUniqueItem.loadInfo(ui);
            finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
            // A negative result means the customer's product list has no finishing method for this
            // product, size and method, so the packing note line's method is used instead; if
            // neither gives one, the negative value stays and is still applied below when a line
            // is present.
            if (finishingMethodPLPC < 0)
                if (pnl != null && pnl.getFinishingMethod() != null)
                    finishingMethodPLPC = pnl.getFinishingMethod().getID();
            
            // A pack moves to stay (3, 20) and status OR/40 and gets the delivery time and
            // employee of the packing note, while an item moves to stay (1, 20) with the outscan
            // fields below.
            if (ui.getPoolItem() == 3)
            {
                up = new UniqueORPack(ui.getID());
                pdUniqueORPack.loadInfo(up);
                up.setDeliveryTimestamp(new Timestamp(currentDate.getTime()));
                up.setDeliveryEmployee(pn.getEmployee());
                pdUniqueORPack.storeInfo(up);
                ui.setPrevStay(ui.getStay());
                ui.setStayChangeDate(timestamp);
                long stayId = appServerCache.getStayID(3, 20, getSession().getLocale());
                ui.setStay(new Stay(stayId));
                ui.setPrevStatus(ui.getStatus());
                long statusId = appServerCache.getStatusID("OR", "40", getSession().getLocale());
                Status s = new Status(statusId);
                s.setStatusType("OR");
                s.setCode("40");
                ui.setStatus(s);
                ui.setStatusChangeDate(timestamp);
                // Nested pack: process its contents as well
                updatePackContentsForOutscanDeliveyNotes(ui.getID(), customerID, pnl, pn, currentDate, timestamp, importDP, transactionTypeID, webServiceTransactionID);

            }
            else
            {
                ui.setPrevStay(ui.getStay());
                long stayId = appServerCache.getStayID(1, 20, getSession().getLocale());
                ui.setStayChangeDate(timestamp);
                ui.setStay(new Stay(stayId));
                ui.setPrevStatus(ui.getStatus());
                ui.setLastScanDate(timestamp);
                ui.setLastOutScanDate(timestamp);
                ui.setLastDeliveryNoteNumber(pn.getNoteNumber());
                // Washes are counted here only when counting is configured at outscan ('O'); with
                // 'I' this path never increments.
                if (getCountWashesAt()=='O')
                  ui.setWashesTotal(ui.getWashesTotal() + 1);
                ui.setDeliveryFromStock(false);
                ui.setPlannedDeliveryDate(null);
                if (pnl != null)
                    ui.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                else
                {
                    long plpcFinMet = pdProductListPerCustomer.getPLPCFinishingMethod(customerID, ui.getProduct().getID(), ui.getSizeDefinition().getID());
                    if (plpcFinMet > 0)
                        ui.setFinishingMethod(new FinishingMethod(plpcFinMet));
                }
                ui.setActiveStockLocation(null);
                // Removable flags are deleted straight away, apart from the batch update below.
                pdUniqueItemFlag.deleteUPUCRemovableFlags(ui.getID());
            }

            if (ui.getDistributionPoint() != null)
                ui.setLastDistributionPointLink(new DistributionPointLink(ui.getDistributionPoint().getID()));

            // The previous distribution point is saved first, because this line overwrites it with
            // the packing note's point.
            ui.setDistributionPoint(new DistributionPoint(pn.getDistributionPoint().getID()));
            pdDistributionPoint.loadInfo(ui.getDistributionPoint());
            pdDepartment.loadInfo(ui.getDistributionPoint().getDepartment());
            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(ui.getID());
            ui.setUniqueItemFixedInfo(uniqueItemFixedInfo);
            pdUniqueItemFixedInfo.loadInfo(uniqueItemFixedInfo);
            if (ui.getRelatedCustomer() != null)
                ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(ui.getRelatedCustomer().getID()));

            // The from-stock value is read after the item branch has already set it to false for
            // non-pack items, so only packs can pass true here.
            DeliveryScan ds = fillDeliveryScan(ui, pnl, timestamp, customerID, importDP, ui.isDeliveryFromStock());
            if (deliveryScans == null)
                deliveryScans = new ArrayList<DeliveryScan>();
            deliveryScans.add(ds);

            Scan s = ui.makeScan(getSession().toUserSession(), transactionTypeID);
            fillScan(s, ui, pnl, timestamp, customerID, importDP);
            if (scans == null)
                scans = new ArrayList<Scan>();
            scans.add(s);
        }
        // Both lists are filled together, so a non-null scans list means at least one item was
        // found; an empty pack writes nothing.
        if (scans != null && deliveryScans != null)
        {
            pdDeliveryScan.batchInsertDeliveryScans(deliveryScans); 
            pdScan.batchInsertScans(scans, webServiceTransactionID);
            pdUniqueItem.batchUpdate(uniqueItems); 
            // Only the last inserted scan's ID is linked to the web service transaction, and only
            // when the batch insert gave it a positive ID.
            if (webServiceTransactionID > 0)
                if (scans.get(scans.size() - 1).getID() > 0)
                    pdWebServiceTransaction.updateScanID(webServiceTransactionID, scans.get(scans.size()-1).getID());
        }
    }
    
    protected void createGDTransaction(UniqueItemPool uniqueItem, DistributionPoint dp, GarmentDispenser gd)
        throws ServerArchipelException
    {
      long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
      Timestamp now = Timestamp.valueOf(LocalDateTime.now());
  		GDTransaction gdTransaction = new GDTransaction();
  		gdTransaction.setCustomer(dp.getDepartment().getCustomer());
  		gdTransaction.setGdTransactionType(21);
  		gdTransaction.setCreationDate(now);
  		gdTransaction.setStatus(new Status(gdTransactionStatusID));
  		gdTransaction.setGarmentDispenserCode(gd.getCode());
  		gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
  		// With no earlier outscan, the issue date falls back to today.
  		gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSDateUtils.fromTimestampToDate(now) : ABSDateUtils.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
  		gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
  		gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
  		gdTransaction.setNumberOfWashings(0L);
  		gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
  		gdTransaction.setChangesPerWeek(0);
  		gdTransaction.setPersonalizedItem(false);
  		gdTransaction.setCredit(0);
  		gdTransaction.setCustomerOwned(false);
  		pdGDTransaction.create(gdTransaction);
    }

    public void fillScan(Scan scan, UniqueItemPool uniqueItem, PackingNoteLine pnl, Timestamp timestamp, long customerID, DistributionPoint importDP)
        throws ServerArchipelException
    {
    	// The stay is taken from the item's pool item type with code 20, the same stay the outscan
    	// gives it, so the scan records where the item ends up.
    	scan.setStay(new Stay(appServerCache.getStayID(uniqueItem.getPoolItem(), 20, getSession().getLocale())));
    	scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
    	scan.setQualityGrade(null);
    	scan.setReasonCode(null);
        if (pnl != null)
            scan.setLastDeliveryNoteNumber(pnl.getPackingNote().getNoteNumber());

        if (pnl != null && pnl.getPackingNote().getRoute() != null)
            scan.setRoute(pnl.getPackingNote().getRoute());
        else
            scan.setRoute(null);
        
        scan.setCustomerLink(new CustomerLink(customerID));

        // The scan timestamp is only replaced for imported deliveries; otherwise the value set by
        // makeScan stays.
        if(importDP != null)
          scan.setScanTimestamp(timestamp);
    }
    
    /**
     * This is the usual call: accept, push the scan timestamp forward, and use the standard
     * procedure.
     */
    public ArrayList processActiveStockOutScan(UniqueItemPool uniqueItem, ArrayList scanFlags)
            throws ServerArchipelException
    {
        return processActiveStockOutScan(uniqueItem, scanFlags, true, true, false);
    }
    
	/**
	 * Returns the print queue records created for the active stock label. The list is empty when
	 * no label is due or printing fails.
	 */
	public ArrayList processActiveStockOutScan(UniqueItemPool uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, boolean alternativeProcedure)
		throws ServerArchipelException
	{
		long webServiceTransactionID = -1;
		Flag flagMaxWashes = getAutomaticFlag(1);
		char countWashesAt = getCountWashesAt();
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		if (accept)
		{
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			Date currentDate = Date.valueOf(LocalDate.now());
		                
			// The delivered count is raised and stored before the item changes, so a failure
			// further down leaves this count already raised.
			activeStockDelivery.setQuantityDelivered(activeStockDelivery.getQuantityDelivered() + 1);
			pdActiveStockDelivery.storeInfo(activeStockDelivery);
			
			if (!alternativeProcedure)
			{
				// If no detail is preloaded, a new one is made with info 1; a preloaded detail is
				// marked 5 instead.
				if (activeStockDeliveryDetail == null)
				{
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(activeStockDelivery);
					asdd.setUniqueID(uniqueItem.getPrimaryID());
					asdd.setActiveStockLocation(uniqueItem.getActiveStockLocation());
					asdd.setDetailInfo(1);
					pdActiveStockDeliveryDetail.create(asdd);
				}
				else
				{
					activeStockDeliveryDetail.setDetailInfo(5);
					pdActiveStockDeliveryDetail.store(activeStockDeliveryDetail);
				}
			}
			uniqueItem.setActiveStockLocation(null);
			uniqueItem.setLastOutScanDate(timestamp);
			uniqueItem.setLastScanDate(timestamp);
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStayChangeDate(timestamp);
			long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());				
			uniqueItem.setStay(new Stay(stayID));
			
			// With outscan counting, the wash is counted unless the item came from stock on its
			// first issue. With inscan counting and an hour interval set, the wash is counted only
			// when the item was already in the outscan stay, meaning it is being outscanned again.
			if ((countWashesAt == 'O' && (!uniqueItem.isDeliveryFromStock() || (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1))) ||
					(countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID))
			{
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1); 
				
				int maxWashes = getMaxWashes(uniqueItem, null);
				// The flag is added only when the count exactly equals the limit, so a count that
				// has already passed it adds nothing; a limit of 0 means no limit.
				if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal())
				{
					if (flagMaxWashes != null)
					{
						UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
						uif.setFlagType((short) 1);
						uif.setStartDate(currentDate);
						uif.setDbFlag('I');
						if (uniqueItem.getAllUniqueItemFlags() == null)
							uniqueItem.setAllUniqueItemFlags(new ArrayList());
						// contains relies on UniqueItemFlag equality, so an existing flag with the
						// same ID is not added twice.
						if (!uniqueItem.getAllUniqueItemFlags().contains(uif))
							uniqueItem.getAllUniqueItemFlags().add(uif);
					}
				}
			}

			uniqueItem.setDeliveryFromStock(false);
			uniqueItem.setPlannedDeliveryDate(null);
			
            uniqueItem.setFinishingMethod(activeStockDelivery.getPackingNoteLine().getFinishingMethod());
            
			if (uniqueItem.getDistributionPoint() != null)
				uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
			else
				uniqueItem.setLastDistributionPointLink(null);
			
			uniqueItem.setDistributionPoint(activeStockDelivery.getPackingNoteLine().getPackingNote().getDistributionPoint());
			pdUniqueItem.storeInfo(uniqueItem);
			
			// Make scan
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
			DeliveryScan deliveryScan = new DeliveryScan();
			deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
			deliveryScan.setScanTimeStamp(timestamp);
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			deliveryScan.setCustomerLink(new CustomerLink(activeStockDelivery.getCustomer().getID()));
			deliveryScan.setWearerEmploymentLink(null);
			deliveryScan.setDistributionPointLink(new DistributionPointLink(activeStockDelivery.getPackingNoteLine().getPackingNote().getDistributionPoint().getID()));
			deliveryScan.setDeliveryPointLink(new DeliveryPointLink(activeStockDelivery.getPackingNoteLine().getPackingNote().getDeliveryPoint().getID()));
			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
			deliveryScan.setRouteControl(activeStockDelivery.getRouteControl());
			deliveryScan.setPackingNote(activeStockDelivery.getPackingNoteLine().getPackingNote());
			deliveryScan.setFromStock(false);
			deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			deliveryScan.setReasonCode(null);
			deliveryScan.setPlantDepartment(activeStockDelivery.getPackingNoteLine().getPackingNote().getPlantDepartment());
			deliveryScan.setChargeWashing(true);
			if (hasInternalCalc)
				deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
            deliveryScan.setScanStation(getSession().getWorkstationCode());
			pdDeliveryScan.create(deliveryScan);
			
			// 8 is the transaction type for this delivery scan, and the rejected path below uses
			// 0.
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 8L);
			if (incTimestamp)
        		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()+2000));
			scan.setCustomerLink(new CustomerLink(activeStockDelivery.getCustomer().getID()));
            scan.setWearerEmploymentLink(null);
            scan.setDaysLate(0);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            scan.setRoute(activeStockDelivery.getRouteControl().getRoute());
            scan.setAllFlags(scanFlags);
			pdScan.create(scan);
			pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(activeStockDelivery.getRouteControl().getRoute());
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(activeStockDelivery.getRouteControl().getDrivingDate());
			// An ID of 0 means the route row does not exist yet; it is created under the item's
			// own ID.
			if (uniqueItem.getUniqueItemRoute().getID() == 0)
			{
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
			}
			else
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			
			// This loads flagOptionsPerDialog, which the next line reads. The rejected path below
			// reads the map without loading it first.
			getFlagsForMultipleDialogs();
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags()); 

			// Update packingnote
			PackingNoteLine pnl = activeStockDelivery.getPackingNoteLine();
			pdStatus.loadInfo(pnl.getPackingNote().getStatus());
			// The first delivery moves a packing note from status 10 to 20; notes in other
			// statuses are left as they are.
			if (pnl.getPackingNote().getStatus().getCode().equals("10"))
			{
				long statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());				
				pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), statusID);
			}

			// The packing status only moves forward to 3 and is never lowered.
			if (activeStockDelivery.getRouteControl().getPackingstatus() < 3)
			{
				activeStockDelivery.getRouteControl().setPackingstatus(3);
				pdRouteControl.store(activeStockDelivery.getRouteControl());
			}
			
	        pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
	        if (uniqueItem.isCustomerOwned())
	          pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);

	        // The line is locked, and its stored user and timestamp are copied in, before storing,
	        // so the store matches the current row version.
	        POUpdateInfo po = pdPackingNoteLine.lockAndGetUpdateInfo(pnl);
	        pnl.setSystemUserID(po.getSystemUserID());
	        pnl.setTimestamp(po.getTimestamp());
	        pdPackingNoteLine.store(pnl);
		}
		else
		{
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
		    scan.setQualityGrade(null);
		    scan.setReasonCode(null);
		    updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			scan.setAllFlags(scanFlags);
			pdScan.create(scan);
		}
        ArrayList printQueuesToReturn=new ArrayList();
		// No label is printed for the alternative procedure or for the HUE storage module, and
		// none when the business unit has no active stock layout.
		if (!alternativeProcedure && !"HUE".equals(matStorageModuleValue) && getSession().getCurrentBusinessUnit().getLabelLayoutActiveStock() != null)
        {
            try
            {
                long labelLayoutID = getSession().getCurrentBusinessUnit().getLabelLayoutActiveStock().getID();
                long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
                // -1 means no printer is configured for the layout.
                if (labelPrinterID != -1 && labelLayoutID != -1)
                	printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, labelPrinterID, labelLayoutID, 1, false));
                
            }
            catch (Exception e)
            {
                // A printing error is handled here and not rethrown, so the scan that was already
                // written stays and the list returned is empty.
                ExceptionHandlerServer.handle(e);
            }
        }
		return printQueuesToReturn;
	}
	
}
