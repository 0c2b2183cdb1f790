package obvatia.bl.scan;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSServerUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper 
{
	private AppServerCache appServerCache;
    private PDContainerContentBundle pdContainerContentBundle;

	private List setAutomaticFlagWhenMaxRepairsReached(UniqueItem currentUniqueItem, List scanFlagsToBeUpdated, Flag flagMaxRepairs) throws ServerArchipelException
	{
		int maxRepairs = getMaxRepairs(currentUniqueItem);
		// The flag is set only when a limit is configured (non-zero), the item has reached or
		// passed it, and a max-repairs flag exists; equality with the current total is enough.
		boolean setAutomaticFlag = (maxRepairs <= currentUniqueItem.getRepairsTotal()) && (maxRepairs != 0) && (flagMaxRepairs != null);			
		if (setAutomaticFlag) 
		{
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxRepairs, Date.valueOf(LocalDate.now()) , "");
			uif.setDbFlag('I');
			if (currentUniqueItem.getAllUniqueItemFlags() == null) currentUniqueItem.setAllUniqueItemFlags(new ArrayList<>());
			// The contains check keeps a second identical flag from being added when the limit was
			// already reached on an earlier scan.
			if (!currentUniqueItem.getAllUniqueItemFlags().contains(uif))
			{
				currentUniqueItem.getAllUniqueItemFlags().add(uif);
				// The caller's list is returned unchanged unless a new flag was added; in that
				// case it becomes the item's complete flag list.
				scanFlagsToBeUpdated = currentUniqueItem.getAllUniqueItemFlags();
			}
		}
		return scanFlagsToBeUpdated;
	}

    public void processOfflineScan(CallbackObject pl, List<String> allLines) throws ServerArchipelException 
    {
		String line;
		StringTokenizer st; 		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		String display = null;
		try
		{
			proxyPL.startProcess();		
			for(Iterator it = allLines.iterator(); it.hasNext();) 
			{
				line = (String) it.next();
				// Each line holds four comma separated values: an ignored first value, the ID code, the date and the time
				st = new StringTokenizer(line, ",");
				// Returning here ends the import at the first bad line, and the lines after it are
				// never processed; endProcess still runs from the finally block.
				if (st.countTokens() != 4) {proxyPL.setErrorMessage("Wrong line " + line); return;}
				st.nextToken();
				String IDCode = st.nextToken();
				SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
				java.util.Date dDate = null;
				Timestamp timestamp = null;
				try 
				{
					// The date and time tokens are joined before parsing, so "20240101" and
					// "123000" become "20240101123000" for the yyyyMMddHHmmss pattern; a line with
					// the wrong number of values stops the whole import.
					dDate = sdfDate.parse(st.nextToken()+st.nextToken());
					timestamp = new Timestamp(dDate.getTime());
				} 
				catch (ParseException pe) 
				{ 
					proxyPL.setErrorMessage("Cannot parse date/time " + line); return; 
				}				
				int outscanAllowHourInterval = getOutscanAllowHourInterval();
				try
				{
					// The display text is built before the lookup so the per-line messages in the
					// catch blocks can name the scan time and ID code.
					display = DateFormat.getDateTimeInstance().format(timestamp) + " " + IDCode; 
					UniqueItem ui = getUniqueItemForOutScan(getSession().getCurrentBusinessUnit().getID(), IDCode);
					// The outscan is attempted before the null check, so a missing item still
					// reaches processOutscanForOfflineScan; errors for a single line are reported
					// and the loop goes on to the next line.
					processOutscanForOfflineScan(timestamp, outscanAllowHourInterval, ui);
					if (ui != null) 
					{
						proxyPL.setMessage(display + " > Import Ok.  Customer " + ui.getCustomer().getNumber() + " " + ui.getCustomer().getName() +  "\n");
					} else throw new NoDataFoundException("Unique item null.", "Unique item null.");
				} 	
				catch (NoDataFoundException ndfe) { proxyPL.setErrorMessage(display + " ID Code not found.");  } 
				catch (UniqueConstrainedException uce) { proxyPL.setWarningMessage(display + " Outscan already exists.");  } 
				catch(ScanHourIntervalException e) {proxyPL.setWarningMessage(display + " " + e.getMessage()); }
				catch (ScanException se) { proxyPL.setErrorMessage(display + " " + se.getMessage());  } 
				catch (ServerArchipelException sae) { proxyPL.setErrorMessage(display + " " + sae.getMessage());  } 
				catch (Exception ex) { proxyPL.setErrorMessage(ex.getMessage()); } 
			}
		} 
		catch (ProcessCancelledException | ServerArchipelException ex) { proxyPL.setErrorMessage(ex.getMessage());  } 
		finally { proxyPL.endProcess(getSession()); }
    }

	private void processOutscanForOfflineScan(Timestamp timestamp, int outscanAllowHourInterval, UniqueItem ui) throws ServerArchipelException, ScanHourIntervalException 
	{
		// Load the stay when only its ID is known
		if ((ui != null) && (ui.getStay().getStayNr() <= 0)) pdStay.loadInfo(ui.getStay());
		// Reject an outscan that follows the previous outscan within the allowed hour interval
		if ((ui != null) && (ui.getLastOutScanDate() != null) && (ui.getStay().getStayNr() == 20) && ((ABSServerUtils.getNoHoursInBetween(ui.getLastOutScanDate(), timestamp)) < outscanAllowHourInterval) ) throw new ScanHourIntervalException("Not imported, already exist scans within defined time interval.");
		// The scan's own timestamp is passed so that the outscan is dated from the offline file
		// rather than from the import time.
		processOutScan(ui, null, true, false, getSession().getCurrentBusinessUnit(), timestamp, -1L, false, 0L, -1);		
		// The item is removed from the working list after each offline line so the next line for
		// the same ID code is loaded fresh.
		removeUI(ui);
	}

    /** 
     * Sets the given bundle as the current bundle and scans it on the packing note line.
     */
    public ArrayList processOutScanBundleOnDeliveryNote(UniqueBundle uniqueBundle, long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException
    {
        this.uniqueBundle = uniqueBundle;
        return processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged);        
    }
    
    /** 
     * Scans the current bundle on the packing note line, after deleting the bundle with the given ID
     * from its container when an ID is given.
     */
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged, long uniqueBundleId) throws ServerArchipelException, ScanException
    {                
        // The bundle is removed from its container before the scan, and only when a positive ID is
        // given.
        if(uniqueBundleId > 0) pdContainerContentBundle.deleteBundle(uniqueBundleId);
        return processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged);
    }
    
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException
    {        
        long id = 0;
        // Slots 0..2 are written with add(index, ...), so each item of a unique bundle inserts
        // three more values at the front instead of replacing them; callers reading positions 0..2
        // get the values of the last item processed.
        ArrayList arrayReturned = new ArrayList();
        PackingNote pn = null;
        
        // Only bundles whose contents type is "U" are scanned item by item; every other type only
        // increments the scanned-bundle count on the line.
        if("U".equals(uniqueBundle.getContentsType())) // Case of a unique bundle.
        {
            // A non-positive ID means the packing note is not yet stored, so the cached note is
            // used first and the database is consulted only when the cache has nothing.
            if(pnl.getPackingNote().getID() <= 0) 
            {
                // The packing note has not been created yet
                pn = scanService.getScanProcedures().getCurrentPackingNote(pnl.getPackingNote().getID());
                if (pn == null) 
                {
                    pn = new PackingNote(pnl.getPackingNote().getID());
                    pdPackingNote.load(pn);
                    addPN(pn);
                }
                pnl.setPackingNote(pn); // set the new packing note in the packing note line
            }
            else pn = pnl.getPackingNote(); // packing note has already been created
            updatePackingNoteStatus(pnl, statusChanged, pn);
            // These three values are taken before the packing note line is redirected to the
            // linked customer line, so they keep the ID of the origin-16 packing note and its own
            // line; for any other origin they are false, -1 and -1.
            boolean parentStatusChanged = 		(pn.getOrigin() == 16) && 	statusChanged;
            long parentPackingNoteID = 		(pn.getOrigin() == 16) ? 		pn.getID(): -1;
            long parentPackingNoteLineID = 	(pn.getOrigin() == 16) ? 		pnl.getID():-1;	
            if(pn.getOrigin() == 16) // Load the customer packing note line linked to the pool item
            {
                long packingNoteLineID = pdPackingNoteLine.getLinkedCustomerPackingNoteLineForPoolItem(
                        pnl.getPackingNote().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
                pnl.setID(packingNoteLineID);
                pdPackingNoteLine.loadInfo(pnl);
                pnl.setDeliveredAmount(pnl.getDeliveredAmount() + uniqueBundle.getQuantity()); //Adding the delivered amount
                Status pnStatus = pn.getStatus();
                pn = scanService.getScanProcedures().getCurrentPackingNote(pnl.getPackingNote().getID());
                if (pn == null)
                {
                    pn = new PackingNote(pnl.getPackingNote().getID());
                    pdPackingNote.load(pn);
                    addPN(pn);
                }			
                // The status held before the switch is compared with the status of the linked
                // customer packing note, so statusChanged now tells whether the customer note will
                // really change, and that note is then given the earlier status.
                statusChanged = (pnStatus.getID() != pn.getStatus().getID());
                pn.setStatus(pnStatus); // Keep the status of the previous packing note
                pnl.setPackingNote(pn); // set the new packing note in the packing note line
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("uniqueBundle", 1, uniqueBundle.getID(), 9);

            ArrayList content = pdUniqueBundleItemLink.getCollection(sc);
            Iterator it = content.iterator();
            // The bundle is counted once on the line before its items are processed, no matter how
            // many items it holds.
            pnl.setScannedBundles(pnl.getScannedBundles() + 1);
            int i = 0;
            while (it.hasNext()) 
            {
                i = i + 1;
                UniqueBundleItemLink  ubil = (UniqueBundleItemLink)it.next();

                UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), ubil.getUniqueItem().getPrimaryID(), false);
                // Load the fixed info of the item
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(uif);
                uniqueItem.setUniqueItemFixedInfo(uif);
                if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint()); // Complete the distributionPoint object with the dp number and description.
                else if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) 
                {
                    DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
                    pdDistributionPoint.loadRelatedInfo(dip);
                    ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                    ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                }
                // For an item with a related customer, the distribution point is reduced to its ID
                // alone, discarding the number and description loaded just above.
                if ((((UniqueItemPool)uniqueItem).getRelatedCustomer() != null) && (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)) ((UniqueItemPool)uniqueItem).setDistributionPoint(new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID()));
                pdProduct.loadInfo(uniqueItem.getProduct());

                addUI(uniqueItem);
                id = -1; 

                // Only the last item of the bundle is flagged by i == content.size(), so work tied
                // to the end of the bundle happens once, after every item has been scanned.
                HashMap<Long, ArrayList<PrintQueue>> hm =  processOutScanOnDeliveryNote(uniqueItem.getID(), null, true, customerID, pnl,statusChanged, 96L, i == content.size(), null,
                    null,null,null, pn, true);

                Iterator iter = hm.entrySet().iterator();

                // Only the key of the last entry iterated survives; with several entries in the
                // map the returned ID depends on the map's iteration order, and an empty map
                // leaves id at -1.
                while(iter.hasNext())
                {
                    Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next(); 
                    id = entry.getKey();												
                }
                arrayReturned.add(0,id);	
                arrayReturned.add(1,pnl.getScannedBundles());
                arrayReturned.add(2,pnl.getFinishingMethod().getID());
            }

            // The quantity of the whole bundle is applied in one step after all items, together
            // with the parent values captured before the line was redirected.
            updateDeliveredQtyAndAvailableForOutscanOnPN(pn,  pnl, parentStatusChanged, parentPackingNoteID, parentPackingNoteLineID, uniqueBundle.getQuantity(), 1);
        }
        else
        {
            if (pnl.getID() > 0) 
            {
                pnl.setScannedBundles(pnl.getScannedBundles() + 1);
                pdPackingNoteLine.store(pnl);
                id = pnl.getID();
            } 
            else 
            {
                // A new line is set up from the delivery scheme before it is created, and it
                // starts at one scanned bundle.
                deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
                pnl.setScannedBundles(1);	
                id = pdPackingNoteLine.create(pnl);
            }		
            // The packing note is stored only when its status changed; a line that already exists
            // is stored on each scan.
            if (statusChanged) pdPackingNote.store(pnl.getPackingNote());
            arrayReturned.add(0,id);	
            arrayReturned.add(1,pnl.getScannedBundles());
            arrayReturned.add(2,pnl.getFinishingMethod().getID());
        }	
        
        // Updating uniqueBundle with DeliveryNote number and Distribution Point
        uniqueBundle.setDeliveryNoteNumber(pnl.getPackingNote().getNoteNumber());
        uniqueBundle.setDistributionPoint(pnl.getPackingNote().getDistributionPoint());
        pdUniqueBundle.store(uniqueBundle);
        
        return arrayReturned;
    }

    /**
     * Scans an item out on the current active stock delivery.
     * When accepted, the delivered or substituted count of the delivery is increased, a delivery detail
     * is created, the item is moved to the outscan stay and a delivery scan is created.
     * Otherwise only a scan is created.
     * 
     * @param uniqueItem - the scanned item
     * @param scanFlags - the flags stored with the scan
     * @param accept - whether the item is accepted on the delivery
     * @param incTimestamp - if true the scan timestamp is set 2 seconds ahead
     * @throws ServerArchipelException 
     */
    public void processOutScanPerRoute(UniqueItemPool uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp) throws ServerArchipelException
    {
        long webServiceTransactionID = -1;		
        Flag flagMaxWashes = getAutomaticFlag(1);

        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        boolean scanByRoute = isScanByRoute();

        if (accept) 
        {
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
            Date currentDate = Date.valueOf(LocalDate.now());
            if (normalOutscanPerRoute)
            {				
                // A normal route outscan counts as delivered, any other as substituted; detail
                // info 1 or 3 records which, and only substitutions store the product and size.
                activeStockDelivery.setQuantityDelivered(activeStockDelivery.getQuantityDelivered()+1);
            } 
            else 
            {				
                activeStockDelivery.setQuantitySubstituted(activeStockDelivery.getQuantitySubstituted()+1);
            }
            pdActiveStockDelivery.store(activeStockDelivery);
            // The delivery is locked and its user and timestamp are re-read right after the store,
            // so later stores of this object carry the current update info.
            POUpdateInfo po = pdActiveStockDelivery.lockAndGetUpdateInfo(activeStockDelivery);
            activeStockDelivery.setSystemUserID(po.getSystemUserID());
            activeStockDelivery.setTimestamp(po.getTimestamp());

            ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
            asdd.setActiveStockDelivery(activeStockDelivery);
            asdd.setUniqueID(uniqueItem.getPrimaryID());
            asdd.setActiveStockLocation(uniqueItem.getActiveStockLocation());
            if (normalOutscanPerRoute) asdd.setDetailInfo(1); else asdd.setDetailInfo(3);
            if (!normalOutscanPerRoute)
            {
                asdd.setSubstrProduct(uniqueItem.getProduct());
                asdd.setSubstrSizedefinition(uniqueItem.getSizeDefinition());
            }
            pdActiveStockDeliveryDetail.create(asdd);

            // update the uniqueitem information based on parameters
            // and loaded information
            uniqueItem.setActiveStockLocation(null);
            uniqueItem.setLastOutScanDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);
            // The previous stay is saved before the stay is replaced so the wash rule below can
            // tell whether the item was already at the outscan stay.
            uniqueItem.setPrevStay(uniqueItem.getStay());	
            uniqueItem.setStayChangeDate(timestamp);

            // The stay is always changed to the outscan stay
            long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
            uniqueItem.setStay(new Stay(stayID));

            // The wash count goes up by one at most per outscan; the max-washes flag is added only
            // on an exact match, so a total already past the limit adds no flag.
            if (
                //washes count at outscan and the item was not delivered from stock or has been issued more than once
                ((countWashesAt == 'O') && ((!uniqueItem.isDeliveryFromStock())
                || ((uniqueItem.getUniqueItemFixedInfo() != null) && (uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1))))
                //or washes count at inscan and the item already was at the outscan stay
                || ((countWashesAt == 'I') && (outscanAllowHourInterval > 0) 
                && (uniqueItem.getPrevStay().getID() == stayID))
                ) 
            {
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                int maxWashes = getMaxWashes(uniqueItem, null);
                if ((maxWashes != 0) && (maxWashes == uniqueItem.getWashesTotal())) 
                {
                    if (flagMaxWashes != null) 
                    {
                        UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                        uif.setFlagType((short) 1);
                        uif.setStartDate(currentDate);
                        uif.setDbFlag('I');
                        if (uniqueItem.getAllUniqueItemFlags() == null) uniqueItem.setAllUniqueItemFlags(new ArrayList<>());
                        if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) 
                            uniqueItem.getAllUniqueItemFlags().add(uif);
                    }
                }
            }

            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setPlannedDeliveryDate(null);
            uniqueItem.setFinishingMethod(activeStockDelivery.getFinishingMethod());
            // The current distribution point becomes the last link before it is cleared, so the
            // item keeps a record of where it was.
            if (uniqueItem.getDistributionPoint() != null) uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
            uniqueItem.setDistributionPoint(null);	

            pdUniqueItem.storeInfo(uniqueItem);

            // The web service transaction is created before the scan and linked to the scan ID
            // once the scan exists.
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1L);

            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 9L);
            // Two seconds are added so this scan sorts after another scan made at the same moment.
            if (incTimestamp) scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 2000));			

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
            if (scanByRoute) 
            {
                // The route row is updated only when it exists; otherwise it is created with the
                // item's ID as its own.
                if ((uniqueItem.getUniqueItemRoute().getID() > 0) && (pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getUniqueItemRoute().getID())))
                {
                    pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
                } 
                else 
                {
                    uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                    pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
                }
            }

            //Creating UI flags
            getFlagsForMultipleDialogs();
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));					
            pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            // The packing status of the route only rises to 3 and is never lowered.
            if (activeStockDelivery.getRouteControl().getPackingstatus() < 3) 
            {
                activeStockDelivery.getRouteControl().setPackingstatus(3);
                pdRouteControl.store(activeStockDelivery.getRouteControl());
            }
        } 
        else 
        {
            // A rejected item gets a scan with no stay change, no delivery counts and no stored
            // item update.
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
            scan.setDistributionPointLink(null);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
            scan.setAllFlags(scanFlags);
            pdScan.create(scan);
        }
    }
}
