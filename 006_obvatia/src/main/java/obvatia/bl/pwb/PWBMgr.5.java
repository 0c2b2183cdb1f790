package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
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
public class PWBMgr extends GenericManager implements IPWBMgr {

    private PDClient pdClient;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDCustomer pdCustomer;
    private PDBatchColor pdBatchColor;
    private PDTouchScreenPage pdTouchScreenPage;
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDBatch pdBatch;
    private PDClientInvoiceCategory pdClientInvoiceCategory;
    private PDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException {
        return pdBatch.getProductsInBatch(batchID);
    }

    @AbsTransactional(doCommit = true)
    public void closeBatch(CallbackObject progress,ArrayList batches, long employeeID, boolean extraHandling,
                           long lSpecificDelDate, boolean generateRDN) throws ServerArchipelException {
        // The delivery date comes in as a long and is turned into a SQL date before the work is
        // handed to the processing bean.
        Date specificDelDate =  ABSDateUtils.fromLongToDate(lSpecificDelDate);
        Main.getBean(ClientDeliveryNoteProcessing.class)
                .closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList closeBatch(CallbackObject progress,ArrayList batches, long employeeID, boolean extraHandling,
                                long lSpecificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException{
        Date specificDelDate =  ABSDateUtils.fromLongToDate(lSpecificDelDate);
        return Main.getBean(ClientDeliveryNoteProcessing.class)
                .closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, presortNumber, printCDN, printRDN);
    }


    
    public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException {
        // A BATCHNUMBERING setting of 0 means numbers start over each week. Any other value means
        // they do not.
        boolean perWeek = systemSettingsAndModulesMgr.getIntSettingValue("BATCHNUMBERING") == 0;
        long batchnr = pdBatch.getNextAvailableBatchNumber(perWeek, year, week);
        // Batch numbers run up to four digits. Past 9999 the numbering goes back to 1.
        if (batchnr > 9999){
            return 1;
        }
        return batchnr;
    }

    @AbsTransactional(doCommit = true)
    public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
        return pdBatch.updateBatchesForPrintBatchCards(batchID);
    }


    
    public BatchColor getNextBatchColor(SelectionCriteria sc) throws ServerArchipelException {
        return pdBatchColor.getNextBatchColor(sc);
    }

    
    
    public ArrayList getAllTouchScreenButtonsSettings(long customerID, int mode, boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc) throws ServerArchipelException {
        return pdTouchScreenPage.getPagesAndTSB(sc, customerID, excludeSales, allProductsSetting, mode);
    }

    
    
    public ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID, long distributionPointID) throws ServerArchipelException {
        return pdTouchScreenPage.getAllForBagTagSoilCount(customerID, distributionPointID);
    }





    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, Batch batch, long customerID, long clientID, boolean in, ArrayList countButtons) throws ServerArchipelException {
        boolean fillDefaultCountedOut = systemSettingsAndModulesMgr.getBooleanSettingValue("FILLDEFAULTCOUNTEDOUT");
        ClientDeliveryNote mainClientDeliveryNote = existingCdn;
        if (batch != null) {
            pdBatch.loadInfo(batch);
            // Counting on a batch with status 0 moves it to status 2 and makes it its own bulk
            // master batch. The customer is set only for presort or outscan-bulk customers.
            if (batch.getStatus() == 0) {
                batch.setStatus(2);
                batch.setBulkMasterBatch(batch);

                CustomerResidentialSettings crs = new CustomerResidentialSettings(customerID);
                pdCustomerResidentialSettings.loadInfo(crs);
                if (crs.isPresortCustomer() || crs.isOutscanBulk()) {
                    batch.setCustomer(new Customer(customerID));
                }
                pdBatch.store(batch);
            }
            // With no note passed in, the bulk note for this client in the batch is looked up. If
            // none is found, the check below throws.
            if (mainClientDeliveryNote == null) {
                PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
                mainClientDeliveryNote = pwbProcedures.getClientDeliveryNoteForBulk(clientID, batch.getID(), -1);
            }
        }
        if (mainClientDeliveryNote == null) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgClientDeliveryNoteNotFound"));
        }

        Iterator it = countButtons.iterator();
        while (it.hasNext()) {
            TouchScreenButton tsb = (TouchScreenButton) it.next();
            long toCountPerItem = tsb.getCount();
            // A maxsort of zero or less means the finishing method sets no limit per note, so the
            // whole count goes on the main note.
            long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", tsb.getFinishingMethod().getID());
            if (finishingMethodMaxSort > 0) {
                HashMap<ClientDeliveryNote, Long> noteToCount = null;
                noteToCount = pdClientDeliveryNote.getNotFullCDN(mainClientDeliveryNote.getID(), tsb.getFinishingMethod().getID(), finishingMethodMaxSort);
                if (noteToCount != null) {
                    Iterator<Map.Entry<ClientDeliveryNote, Long>> entries = noteToCount.entrySet().iterator();
                    ClientDeliveryNote notFullClientDeliveryNote;
                    long countInOnNote;
                    // Only the first entry of the returned map is used, even if it holds more than
                    // one note.
                    if (entries.hasNext()) {
                        Map.Entry<ClientDeliveryNote, Long> entry = entries.next();
                        notFullClientDeliveryNote = entry.getKey();
                        notFullClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
                        countInOnNote = entry.getValue();
                        // Fill the existing partly full note first, with at most the room left on
                        // it (maxsort minus what it already holds), and no more than is still to
                        // count. For example, maxsort 10 with 7 already on the note and 5 to count
                        // puts 3 here and leaves 2 for the loop below.
                        pwbService.processProductCountOnNote(in, fillDefaultCountedOut, notFullClientDeliveryNote, tsb, Math.min((finishingMethodMaxSort - countInOnNote), toCountPerItem));
                        toCountPerItem -= Math.min((finishingMethodMaxSort - countInOnNote), toCountPerItem);
                    }
                }
                // Each pass clones the main note within its batch and puts up to maxsort items on
                // the copy. With maxsort 10 and 25 to count, the passes take 10, 10 and 5, and the
                // counter goes 15, 5, -5, so the loop stops.
                while (toCountPerItem > 0) {
                    long additionalClientDeliveryNoteID = pdClientDeliveryNote.duplicateClientDeliveryNote(mainClientDeliveryNote.getID(), mainClientDeliveryNote.getBatch().getID());
                    ClientDeliveryNote additionalClientDeliveryNote = new ClientDeliveryNote(additionalClientDeliveryNoteID);
                    additionalClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
                    pwbService.processProductCountOnNote(in, fillDefaultCountedOut, additionalClientDeliveryNote, tsb, Math.min(finishingMethodMaxSort, toCountPerItem));
                    toCountPerItem -= finishingMethodMaxSort;
                }
            } else {
                pwbService.processProductCountOnNote(in, fillDefaultCountedOut, mainClientDeliveryNote, tsb, tsb.getCount());
            }
        }
        // The note is reloaded so the caller gets the totals as they stand after all counts above.
        pdClientDeliveryNote.load(mainClientDeliveryNote);
        return mainClientDeliveryNote;
    }


    @AbsTransactional(doCommit = true)
    public void sortBatch(Batch batch, long customerID, long routeID, boolean presortCustomer,
                          int presortNumber, boolean outscanInBulk, int sortOrder) throws ServerArchipelException {
        pdBatch.loadInfo(batch);
        // A batch with status 3 has already been sorted. It is numbered again only if the service
        // allows the box numbers to change, and otherwise the call returns without any change.
        if (batch.getStatus() == 3) {
            if (!pwbService.checkIfCanUpdateBoxNumbers(batch.getID(), customerID, presortCustomer, presortNumber)) {
                return;
            }
        }
        if (batch.getStatus() == 4) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgBatchAlreadyClosed"));
        }

        // Box numbers are given to presort customers and whenever outscan is not done in bulk.
        // Notes are numbered 1, 2, 3 and so on, in the order the query returns them.
        if ((customerID > 0 && presortCustomer) || (!outscanInBulk)) {
            ArrayList notes = pdClientDeliveryNote.getCollectionForSort(batch.getID(), customerID, routeID, presortNumber, sortOrder);
            int boxnumber = 0;
            if (notes != null) {
                Iterator it = notes.iterator();
                while (it.hasNext()) {
                    ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
                    boxnumber++;
                    pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn.getID(), "BOXNUMBER", boxnumber, 2);
                }
            }
        }
        // A customer is set only on a batch with status 0. A batch with any other status keeps its
        // customer.
        if (batch.getStatus() == 0) {
            if (customerID > 0) batch.setCustomer(new Customer(customerID));
        }
        // Every path that gets here leaves the batch at status 3, and it is stored only when its
        // status actually changes.
        if (batch.getStatus() != 3) {
            batch.setStatus(3);
            pdBatch.store(batch);
        }
    }

    @AbsTransactional(doCommit = true)
    public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late,
                                        int presortNumber, boolean throwUnknownIDException) throws ServerArchipelException {

        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);

        // The scan procedures must be initialized before the flags for dialog 20 are read.
        scanProcedures.initialize(null);
        URIScanInfo po = pwbProcedures.getURIforOUTSCAN(idCode, batchID, late, presortNumber,
                scanProcedures.getShowFlagsPerDialog(20), throwUnknownIDException);
        return po;
    }

    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags,
            boolean late, boolean updateLabel, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException {

        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);

        // This is initialized here for the same reason as in getURIforOUTSCAN, before the dialog
        // 20 flags are read.
        scanProcedures.initialize(null);
        ClientDeliveryNote cdn = pwbProcedures.processURIForOUTSCAN(
                uriID, batchID, accept, scanFlags, late, updateLabel, scanProcedures.getShowFlagsPerDialog(20),
                -1, reopenPresortBatch, clientIDToMove);
        return cdn;
    }

    public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return pwbProcedures.getClientToMove(uriID, late);

    }

    @AbsTransactional(doCommit = true)
    public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException {
        // The item is first tried as a product item. If no product row exists, it is loaded as a
        // plain item.
        UniqueResidentialItem uri;
        uri = new UniqueResidentialItemProduct(uriID);
        try {
            pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
        }
        catch (NoDataFoundException ndfe) {
            uri = new UniqueResidentialItem(uriID);
        }
        pdUniqueResidentialItem.loadInfo(uri);

        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        long id = -1L;
        // The number of the client's delivery note in the batch is looked up only when a note ID
        // is given. The 6 is passed through as it stands.
        if (cdnID > 0L){
            pdClientDeliveryNote.loadInfo(cdn);
            id = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), cdn.getBatch().getID(), 6);
        }

        // A newClientID of -1 or less keeps the item's current client.
        if (newClientID > -1L) {
            uri.getClient().setID(newClientID);
        }
        Client client = pdClient.getClientByID(uri.getClient().getID());

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.loadInfo(crs);


        // An inactive client is swapped for the pool client when the setting is 2, or for the
        // note's client when it is 1. With any other value the inactive client is kept.
        if (!ABSDateUtils.isActive(client.getDateActive(), client.getDateInactive())) {
            if (crs.getAllowInactiveClients() == 2) {
                client = pdClient.getPoolClient(crs, client);
            } else if (crs.getAllowInactiveClients() == 1) {
                client = cdn.getClient();
            }
        }

        uri.setClient(client);

        // check customer
        if (cdn.getCustomer() != null && (uri.getClient().getCustomer() != null && uri.getClient().getCustomer().getID() != cdn.getCustomer().getID())) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgDifferentCustomer"));
        }
        client.getCustomer().setCustomerResidentialSettings(crs);
        PrintQueueResidentialItem pq = null;
        // The queue record prefers the note number found in the batch. If there is none it falls
        // back to the given note ID, and then to -1.
        pq = applicationAccessService.createResidentialPrinterQueueRecord(uri, labelPrinterID, crs.getLabelLayout().getID(), id > 0L ? id : cdnID > 0L ? cdnID : -1L, 1, true, false, true);

        return pq;
    }

    @AbsTransactional(doCommit = true)
    public PrintQueueResidentialItem reprintLabelWEB(long uriID, String stationNumber) throws ServerArchipelException {
        UniqueResidentialItem uri;
        uri = new UniqueResidentialItemProduct(uriID);
        try {
            pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
        }
        catch (NoDataFoundException ndfe) {
            uri = new UniqueResidentialItem(uriID);
        }
        pdUniqueResidentialItem.loadInfo(uri);

        Client client = pdClient.getClientByID(uri.getClient().getID());

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.loadInfo(crs);
        client.getCustomer().setCustomerResidentialSettings(crs);

        PrintQueueResidentialItem pq = null;
        // A missing label printer or layout on the customer settings is passed as -1.
        pq = applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uri, crs.getLabelPrinter() != null ? crs.getLabelPrinter().getID() : -1L, crs.getLabelLayout() != null ? crs.getLabelLayout().getID() : -1L, -1L, 1, stationNumber);
        return pq;
    }

    


    /**
     * Returns a list of three parts when clientID is -1: missing products, incomplete notes, and
     * customers with special scan info. For one client it returns two parts: missing products and
     * special scan info. A part is null when the special residential scan module is off.
     */
    public ArrayList getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        ArrayList first = null, second = null, third = null;

        boolean hasSpecialResidentialScan = systemSettingsAndModulesMgr.hasModule(ABSModules.SPECIALRESIDENTIALSCANS);
        if (clientID == -1L) {
            first = pdClientDeliveryNoteLine.getMissingProducts(batchID, -1L, presortNumber);
            second = pdClientDeliveryNoteLine.getIncompleteDeliveryNotes(batchID, presortNumber);
            third = null;
            if (hasSpecialResidentialScan) {
                third = pdCustomer.getCustomersWithSpecialScanInfo(batchID, -1L, presortNumber);
            }
        } else {
            first = pdClientDeliveryNoteLine.getMissingProducts(batchID, clientID, presortNumber);
            if (hasSpecialResidentialScan) {
                second = pdCustomer.getCustomersWithSpecialScanInfo(batchID, clientID, presortNumber);
            }
        }
        ArrayList result = new ArrayList();
        result.add(first);
        result.add(second);
        if (clientID == -1L) {
            result.add(third);
        }
        return result;
    }

    
    
    public List getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException {
        return pdClientDeliveryNoteLine.loadAll(clientDeliveryNoteID);
    }

    
    /**
     * A batch can close only when no items are still scanned in and every delivery note line has
     * been counted out.
     */
    public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException {
        int items = pdUniqueResidentialItem.countItemsScannedInForBatch(batchID, presortNumber);
        if (items > 0) return false;
        return (pdClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut(batchID, presortNumber)) == 0;
    }

    public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
        return pwbService.getInvoiceBusinessUnit(wc);
    }

    
    
    public List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
        return pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineDelItems(clientDelNoteLineID, delayed);
    }

    
    
    public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException {
        return pdClient.getClientByName(customerId, name);
    }

    
    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
        return pwbService.getCLientDeliveryPointForDeliveryNote(clientID);
    }

    

    /**
     * This overload always passes true for bInscan.
     */
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes) throws ServerArchipelException {
        return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, true);
    }

    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException {
        return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, bInscan);
    }

    
    
    public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategoryProduct.getAllAvailableProductsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);

    }


    
    
    public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategory.getAllClientsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);
    }

}
