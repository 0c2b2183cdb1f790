package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubUpdaterForProcessScan;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    // <editor-fold defaultstate="collapsed" desc="members">
    private PDUniqueItem pdUniqueItem;
    private PDScan pdScan;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDUniqueIdConfiguration pdUniqueIdConfiguration;
    private PDDeliveryScan pdDeliveryScan;
    private PDRepairHistory pdRepairHistory;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDPackingNoteBox pdPackingNoteBox;
    private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
    private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;
    private UniqueItemLoadService uniqueItemLoadService;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueItem(List uniqueItems, List flags) throws ServerArchipelException {
        // Each unique item gets only the flags from the list that it does not already carry. The
        // flags are matched on ID, and items are stored one by one.
        Iterator it = uniqueItems.iterator();
        while (it.hasNext()) {
            UniqueItemNonPool ui = (UniqueItemNonPool) it.next();
            List<UniqueItemFlag> uifList = ui.getAllUniqueItemFlags();
            // The list is copied fresh for every item because the loop below removes entries from
            // it. Without the copy, a flag removed for one item would also be missing for the
            // items after it.
            ArrayList flagCopy = new ArrayList(flags.size());
            flagCopy.addAll(flags);
            Iterator itUIFlags = uifList.iterator();
            while (itUIFlags.hasNext()) {
                UniqueItemFlag uif = (UniqueItemFlag) itUIFlags.next();
                Iterator itFlags = flagCopy.iterator();
                while (itFlags.hasNext()) {
                    UniqueItemFlag uif1 = (UniqueItemFlag) itFlags.next();
                    // Every entry in the copy with a matching ID is removed. If the given list
                    // holds the same flag twice, both are dropped once the item already has it.
                    if (uif.getID() == uif1.getID()) {
                        itFlags.remove();
                    }
                }
            }
            // Nothing is written for an item that already carries all the given flags, or when the
            // flag list is empty.
            if (!flagCopy.isEmpty()) {
                pdUniqueItemFlag.storeAll(ui.getID(), flagCopy);
            }
        }
    }

    // </editor-fold>
    /**
     * Returns true if a unique item with the given ID code is known in the given business unit.
     */
    public boolean existsUniqueItem(long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        try {
            // A missing item is signalled by NoDataFoundException and not by a return value, so
            // the exception is the "not found" answer.
            getScanProcedures().getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            return true;
        } catch (NoDataFoundException ex) {
            return false;
        }
    }

    /**
     * Returns the status code of the unique item with the given ID code in the given business unit, or
     * <code>null</code> if no such item is found.
     */
    public String getUniqueItemStatusWhenScanning(long businessUnitID, String idCode) throws ServerArchipelException {
        try {
            UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(businessUnitID, idCode, false, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            // Looks up the CODE column of STATUS for the item's STATUS_ID and returns that code
            // instead of the status object.
            return (String) HelperService.getObjectByCode("STATUS", "CODE", 1, new String[]{"STATUS_ID"}, new Object[]{Long.valueOf(ui.getStatus().getID())});
        } catch (NoDataFoundException ex) {
            return null;
        }
    }

    /**
     * Sets on the scan procedures whether an inscan date is used.
     */
    public void setIsInscanDate(boolean isInscanDate) throws ServerArchipelException {
        getScanProcedures().setIsInscanDate(isInscanDate);
    }

    /**
     * Gets the scan info of the unique item with the given ID code, using the given inscan date.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanlDate) throws ServerArchipelException, ScanException {
        // Passing -1 for the pool distribution point, cleanroom batch, pick list and delivery load
        // means none of them applies to this lookup.
        return this.getUniqueItemInfoForScan(-1, -1, IDCode, scanType, inscanlDate, -1, -1);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(long dpForPool, long cleanRoomBatchId, String IDCode, int scanType,
            long scanDate, long pickListId, long deliveryLoadID) throws ServerArchipelException, ScanException {
        Date scanDate1 = ABSDateUtils.fromLongToDate(scanDate);
        ScanProcedures sp = getScanProcedures();
        // the scan type decides whether the scan date is taken as inscan date or as lot delivery date
        if (scanType == 1) {
            sp.setInscanDate(scanDate1);
        } else if (scanType == 54) {
            sp.setLotDeliveryDate(scanDate1);
        }
        try {
            // The -1 and null arguments select the plain lookup with no extra context besides the
            // values passed in.
            return sp.getUniqueItemInfoForScan(IDCode, scanType, pickListId, -1, null, false, dpForPool,
                    cleanRoomBatchId, deliveryLoadID);
        } finally {
            // reset the dates in the scan procedures to the current date
            sp.setInscanDate(new java.sql.Date(System.currentTimeMillis()));
            sp.setLotDeliveryDate(new java.sql.Date(System.currentTimeMillis()));
        }
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemInfoForScan(IDCode, scanType);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(), scanType);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType, String dialogCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(), scanType, dialogCode);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, businessUnitID, scanType);
    }

    @AbsTransactional(doCommit = true)
    public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem) throws ServerArchipelException {
        scanService.updateUniqueItemAndStockInfo(uniqueItem);
    }

    public java.util.ArrayList getAllRepairHistoriesForTsServiceRegistration(long customerId, long distributionPointId, long dateL, long uniqueItemId) throws ServerArchipelException {
        java.sql.Date date = obvatia.util.ABSDateUtils.fromLongToDate(dateL);
        return pdRepairHistory.getAllRepairHistoriesForTsServiceRegistration(customerId, distributionPointId, date, uniqueItemId);
    }

    @AbsTransactional(doCommit = true)
    public void updateRepairHistoriesForTsServiceRegistration(ArrayList repairHistories) throws ServerArchipelException {
        // A null or empty list is a no-op.
        if (repairHistories == null || repairHistories.isEmpty()) {
            return;
        }
        Iterator it = repairHistories.iterator();
        RepairHistory rh = null;
        while (it.hasNext()) {
            rh = (RepairHistory) it.next();
            // Only 'I' creates a record, and the new ID is written back onto the object, and only
            // 'U' updates one. Every other flag is skipped without any error.
            switch (rh.getDbFlag()) {
                case 'I':
                    rh.setID(pdRepairHistory.create(rh));
                    break;
                case 'U':
                    pdRepairHistory.store(rh);
                    break;
                default:
            }
        }
    }

    public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs,
            UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
        return getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, rvh, loadResidualValueHistory);
    }

    /**
     * Processes a scan <strong>within</strong> a transaction.
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public ArrayList processScan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanlDate, long qualityTestType_ID, long pickListID,
            long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String container, double productWeight,
            long sterilizationDate, long dpForPool, long deliveryLoadID) throws ServerArchipelException, ScanException {
        // Runs the whole scan inside the transaction opened here, so the scan and everything
        // written with it are committed together. A ScanException is passed on to the caller.
        return scanService.processScanWithinTrans(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanlDate, qualityTestType_ID, pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate, dpForPool, deliveryLoadID);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public List processScanAndTubSortingForInscan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanlDate, long qualityTestTypeID,
            long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String container, double productWeight,
            long sterilizationDate, long dpForPool, long deliveryLoadID, SortTub sortTub) throws ServerArchipelException, ScanException {
        List list = scanService.processScanWithinTrans(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanlDate, qualityTestTypeID, pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate, dpForPool, deliveryLoadID);
        // The sort tub is updated only after the scan has been processed. This happens only when
        // the tub sorting module is active, a tub was given and the scan was accepted, and it
        // shares the scan's transaction.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.TUBSORTING) && sortTub != null && accept) {
            getBean(SortTubUpdaterForProcessScan.class).updateSortTub(uiID, sortTub, productWeight);
        }
        return list;
    }

    /**
     * Processes cleanroom packoutscan <strong>within</strong> a Transaction
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processCleanroomPackoutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, String batchNumber) throws ServerArchipelException, ScanException {
        scanService.processCleanroomPackoutScanWithinTrans(uniqueItem, scanFlags, accept, batchNumber);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createCancelPackoutScan(UniqueItem uniqueItem, String batchNumber) throws ServerArchipelException {
        // The scan is built from the item for the current user session and stored with the given
        // batch number.
        Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(), 0);
        scan.setBatchnumber(batchNumber);
        pdScan.create(scan);
    }

    @Override
    public UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {
        return pdUniqueItem.getRouteInfo(uisi);
    }

    /**
     * Processes repair scan <strong>within</strong> a Transaction
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processRepairScan(long uiID, List scanFlags, List repairs, boolean accept, int scanType) throws ServerArchipelException, ScanException {
        int ret = 0;
        // The item is loaded first because the undo call needs its primary ID and not the internal
        // ID.
        UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
        // The outscan sort batch is undone before the repair scan is processed. The fourth
        // argument is 3 when the no-delivery-reasons module is present and 0 otherwise. The method
        // returns the result of this undo, not of the repair scan.
        ret = getScanProcedures().undoOutscanSortBatch(ui.getPrimaryID(), null, false, scanService.hasModuleNoDeliveryReasons() ? 3 : 0, false, scanType, null);
        getScanProcedures().processRepairScan(uiID, scanFlags, repairs, accept, false, true);
        return ret;
    }

    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processGarmentScanForCRBL(CleanRoomBoxLocation crbl, long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException {

        // Stays -1 when the outscan returns an empty map.
        long pnlID = -1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);
        //Outscan
        HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID,
                pnl, statusChanged, 2L, true, null, null, null, null, pnID);
        // Keeps the key of the last entry visited. With more than one key, the one kept depends on
        // HashMap iteration order.
        Iterator iter = hm.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
            pnlID = entry.getKey().longValue();
        }
        //DeliveryScan
        SelectionCriteria sc = new SelectionCriteria();
        // Finds the delivery scan for this item, packing note and product. Only the first match
        // gets the container ID as its batch number.
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        ArrayList delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = (DeliveryScan) delScans.get(0);
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            pdDeliveryScan.store(ds);
        }
        //PackingNoteContainer
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(pnID);
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            pnc.setContainer(crbl.getContainer());
            pnc.setTareWeight(0d);
            pnc.setGrossWeight(0d);
            pnc.setSoilPortion(0d);
            pnc.setWeightDecimals(0);
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            pdPackingNoteContainer.create(pnc);
        }
        //PackingNoteBox
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            PackingNoteBox pnb = new PackingNoteBox();
            pnb.setPackingNote(new PackingNote(pnID));
            pnb.setBoxNumber(pdPackingNoteBox.getNextAvailableBoxNrForPackingNote(pnID));
            pdPackingNoteBox.create(pnb);
        }
        //PackingNoteBoxQuantity
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        //update product and packingnote in crbl
        if (crbl.getProduct() == null) {
            crbl.setProduct(uip.getProduct());
            crbl.setPackingNote(new PackingNote(pnID));
            if (crbl.getID() > 0) {
                pdCleanRoomBoxLocation.store(crbl);
            } else {
                pdCleanRoomBoxLocation.create(crbl);
            }
        }
        return pnlID;

    }

    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processOutScanOnDeliveryNoteForCRBLORPack(CleanRoomBoxLocation crbl, long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException {
        // Uses the same steps as processGarmentScanForCRBL, but the outscan uses the shorter
        // overload and the box location itself is not updated.
        long pnlID = -1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);
        //Outscan
        HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, pnID);
        // Keeps the key of the last entry visited, or -1 when the map is empty.
        Iterator iter = hm.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
            pnlID = entry.getKey().longValue();
        }
        //DeliveryScan
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        ArrayList delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = (DeliveryScan) delScans.get(0);
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            pdDeliveryScan.store(ds);
        }
        //PackingNoteContainer
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(pnID);
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            pnc.setContainer(crbl.getContainer());
            pnc.setTareWeight(0d);
            pnc.setGrossWeight(0d);
            pnc.setSoilPortion(0d);
            pnc.setWeightDecimals(0);
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            pdPackingNoteContainer.create(pnc);
        }
        //PackingNoteBox
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            PackingNoteBox pnb = new PackingNoteBox();
            pnb.setPackingNote(new PackingNote(pnID));
            // The box number is the container's primary ID read as an int. A primary ID that is
            // not numeric, or does not fit in an int, throws NumberFormatException.
            pnb.setBoxNumber(Integer.parseInt(crbl.getContainer().getPrimaryID()));
            pnb.setContainer(crbl.getContainer());
            pdPackingNoteBox.create(pnb);
        }
        //PackingNoteBoxQuantity
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        return pnlID;
    }

    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID, boolean setPutUpType) throws ServerArchipelException, ScanException {
        // The fixed arguments 2L, true and the four nulls are passed through unchanged, together
        // with setPutUpType.
        return getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, 2L, true, null, null, null, null, pnID, setPutUpType);
    }

    @Override
    public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
        return getScanProcedures().getShowFlagsPerDialog(scanType);
    }

    @Override
    public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException {
        return getScanProcedures().getFlagSoundsForDialog(scantype);
    }

    @Override
    public boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueIdConfiguration.isSecondaryIdCodeConfigured(packageType, sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {

        // The ID code change is handed to a ChangeIDCodeProcess bean and runs inside this method's
        // committing transaction.
        return Main.getBean(ChangeIDCodeProcess.class).changeIDCode(uniqueItem, newIDCode, isPrimary, isGenerate);
    }

    public String generateIdCode(int packageType) throws ServerArchipelException {
        return scanService.generateIdCode(packageType);
    }

    public String generateContainerIdCode(int packageType) throws ServerArchipelException {
        return scanService.generateContainerIdCode(packageType);
    }

    public List<String> generateContainerIdCodeArray(int packageType, int noOfContainers) throws ServerArchipelException {
        // Returns one generated container ID code for each container requested.
        return scanService.generateContainerIdCodeArray(packageType, noOfContainers);
    }

}
