package obvatia.bl.pwb;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {
    private ApplicationAccessService applicationAccessService;



    private Session session = ServerSessionMgr.getCurrentSession();
    private PDBatch pdBatch;
    private PDClient pdClient;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;

    private PDCustomer pdCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDProduct pdProduct;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private PDClientBillingInfo pdClientBillingInfo;

    private int batchMaxWashes = 1000;
    boolean hasRESIDENTDELNOTE, hasINTERNALCALC;
    private ABSResourceBundle res;
    private AppServerCache appServerCache;

    public void processURIforINSCANBulk(long uriID, long batchID, long routeID, long cdnID, ArrayList allScanFlags, ArrayList allowedFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // A newClientID above -1 reassigns the item and stores it before locking; the client is
        // then reloaded by ID so later steps see full client data.
        if (newClientID > -1) {
            urip.setClient(pdClient.getClientByID(newClientID));
            pdUniqueResidentialItem.store(urip);
        }

        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
        urip.setClient(pdClient.getClientByID(urip.getClient().getID()));

        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        pdBatch.lockAndGetUpdateInfo(batch);


        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        try {
            // A maxsort of 0 or less means the finishing method has no limit per note, and no
            // split is done.
            long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", Long.valueOf(urip.getFinishingMethod().getID()));
            ClientDeliveryNote additionalClientDeliveryNote = null;
            boolean exceedsMaxSort = false;
            if (finishingMethodMaxSort > 0) { // Check if the finishing method has maxsort setup
                exceedsMaxSort = pdClientDeliveryNote.exceedsMaxSort(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                if (exceedsMaxSort) { //Determine if there is an additional CDN that can still take this finishing method
                    additionalClientDeliveryNote = pdClientDeliveryNote.determineAdditionalClientDeliveryNote(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                }
            }
            // An existing additional note that still has room takes this item instead of the
            // passed note.
            if (additionalClientDeliveryNote != null) { // If additional client delivery note found - switch to it
                cdn = additionalClientDeliveryNote;
            }
            // else - we will use the already passed clientdeliverynote later on.

            pdClientDeliveryNote.loadInfo(cdn);
            if (cdn.getBatch() == null) {
                cdn.setBatch(batch);
            } else {
                // Loads the note's own batch because its ID is needed below for the next sequence
                // number.
                pdBatch.load(cdn.getBatch()); // this is needed later on
            }



            // Only when the limit is hit and no additional note exists is a new one created,
            // linked to the original through additionalToNote.
            if (finishingMethodMaxSort > 0 && exceedsMaxSort && additionalClientDeliveryNote == null) { // If the maxsort is exceeded and no additional delivery note already exists - create an additional one.
                additionalClientDeliveryNote = (ClientDeliveryNote) cdn.makeCopy();
                //The new additional client delivery note will have a new cdnid, notenumber, new sequencesnumber     and an additionaltonote.
                additionalClientDeliveryNote.setID(-1); // Create new

                additionalClientDeliveryNote.setNoteNumber(pdClientDeliveryNote.getNoteNumber(session.getCurrentBusinessUnit().getCode()));
                // New notes take the highest sequence in the batch plus one, e.g. 7 becomes 8.
                additionalClientDeliveryNote.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(cdn.getBatch().getID()) + 1);
                additionalClientDeliveryNote.setAdditionalToNote(cdn);
                // Check the internal processing of the additional client delivery note
                if (this.hasINTERNALCALC) {
                    BusinessUnit internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(), urip.getProduct().getID());
                    additionalClientDeliveryNote.setInternalProcessingBU(internalProcessingBU);
                }

                if (urip.getClient().getCustomer().getCustomerResidentialSettings() == null) {
                    urip.getClient().getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(urip.getClient().getCustomer().getID()));
                }

                pdCustomerResidentialSettings.loadInfo(urip.getClient().getCustomer().getCustomerResidentialSettings());
                if (this.hasRESIDENTDELNOTE && urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
                    additionalClientDeliveryNote.setPresortNumber(urip.getClient().getPresortNumber());
                } else {
                    additionalClientDeliveryNote.setPresortNumber(null); // Default is null
                }
                additionalClientDeliveryNote.setPackingNote(null);

                pdClientDeliveryNote.create(additionalClientDeliveryNote);

                // A presort batch is only needed when the note belongs to a batch and carries a
                // presort number.
                if (additionalClientDeliveryNote.getBatch() != null && additionalClientDeliveryNote.getPresortNumber() != null) {
                    createPresortBatchIfNotExists(additionalClientDeliveryNote.getBatch().getID(), additionalClientDeliveryNote.getPresortNumber(), additionalClientDeliveryNote.getDeliveryDate());
                }

                cdn = additionalClientDeliveryNote;
            }
        } catch (ServerArchipelException se) {  ExceptionHandlerServer.handle(se); }
        // The note is locked after the choice above so the row that gets updated is the final one.
        pdClientDeliveryNote.lockAndGetUpdateInfo(cdn);



        CustomerResidentialSettings crs  = new CustomerResidentialSettings(urip.getClient().getCustomer().getID());
        pdCustomerResidentialSettings.loadInfo(crs);

        // Status 0 is a new batch: it becomes status 2 and its own bulk master, and is tied to the
        // customer only for presort or outscan-bulk customers.
        if (batch.getStatus() == 0) {//New batch
            batch.setStatus(2);
            batch.setBulkMasterBatch(batch);
            if (crs.isPresortCustomer() || crs.isOutscanBulk()) {
                batch.setCustomer(urip.getClient().getCustomer());
            }
            if (routeID != -1) {
                batch.setRoute(new Route(routeID));
            }
            pdBatch.storeInfo(batch);
        } else {
            // An outscan-bulk batch holds a single customer; scanning an item of another customer
            // into it is refused.
            if (crs.isOutscanBulk()) {
                if (batch.getCustomer() == null || batch.getCustomer().getID() != urip.getClient().getCustomer().getID()) {
                    throw new ServerArchipelException(this.res.getString("CustomerIsScannedAlready"));
                }
            }
        }

        // The inscan start time is set only on the first scan of the note and is kept afterwards.
        if (cdn.getStartInscan() == null) {
            cdn.setStartInscan(now);
            pdClientDeliveryNote.storeInfo(cdn);
        }

        processInscan(urip, cdn, now, allScanFlags, allowedFlags, updateLabel, newClientID);
    }

    public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException {

        // A client has at most one note per bulk master batch; -1 means none yet, so a note is
        // made in a batch that still has room.
        long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBulkBatch(clientID, masterBatchID);
        if (cdnID != -1) {
            ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
            pdClientDeliveryNote.loadInfo(cdn);
            return cdn;
        } else {
            Batch batch = getNotFullBatch(masterBatchID);
            if (batch == null) {
                // Thrown when the master batch and every batch under it are full.
                throw new BatchNotFoundException();
            }
            Route route = routeID == -1 ? null : new Route(routeID);

            RouteStop rs = null;
            Client client = pdClient.getClientByID(clientID);
            if (route != null) {
                rs = pdRouteStop.getRouteStopForCustomerForRoute(client.getCustomer().getID(), route.getID());
                if (rs != null) {
                    pdRouteStop.loadInfo(rs);
                    if (rs.getReturnRoute() != null)
                        pdRoute.loadInfo(rs.getReturnRoute());
                }
            }

            CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(crs);
            client.getCustomer().setCustomerResidentialSettings(crs);
            pdClient.loadClientExtraInfoForInvoicing(client);


            // The note is created with origin 3 and no extra details apart from the route stop.
            ClientDeliveryNote cdn = createClientDeliveryNote(batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, rs, 3, false, false, false);
            return cdn;
        }

    }


    private Batch getNotFullBatch(long masterBatchID) throws ServerArchipelException {

        Batch masterBatch = new Batch(masterBatchID);
        pdBatch.load(masterBatch);

        // A new master batch (status 0) is always used, even before checking whether it is full.
        if (masterBatch.getStatus() == 0) //new
            return masterBatch;

        // A batch counts as full against batchMaxWashes, 1000 by default.
        if (!masterBatch.isBatchFull(batchMaxWashes))
            return masterBatch;

        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("bulkMasterBatch", masterBatchID);
        ArrayList<Batch> batches = pdBatch.getCollection(sc);
        if (batches != null && !batches.isEmpty()) {
            for (Batch bt : batches) {
                // Customer residential settings are loaded before the full check, which may depend
                // on them.
                if (bt.getCustomer() != null && bt.getCustomer().getCustomerResidentialSettings() == null) {
                    bt.setCustomer(pdCustomer.getCustomerMinimalInfo(bt.getCustomer().getID()));
                    CustomerResidentialSettings crs = new CustomerResidentialSettings(bt.getCustomer().getID());
                    pdCustomerResidentialSettings.loadInfo(crs);
                    bt.getCustomer().setCustomerResidentialSettings(crs);
                }
                if (!bt.isBatchFull(batchMaxWashes)) //not full
                {
                    return bt;
                }
            }
            // Null tells the caller no batch has room for new clients.
            return null; //if all batches are full and there is no place for new clients return null.
        } else return null; //if none batches found, return null
    }








    private ClientDeliveryNoteLine createOrUpdateCDNLine(ClientDeliveryNote cdn, Product p, SizeDefinition s, FinishingMethod f, int scannedIN, int countedIN, int scannedOUT, int countedOUT) throws ServerArchipelException {
        // Adds one scanned-in item to an existing line and returns its ID, or -1 when no matching
        // line exists yet.
        long cdnlID = pdClientDeliveryNoteLine.updateLine(cdn.getID(),
                p.getID(),
                s.getID(),
                f.getID(),
                1,
                0,
                0,
                0);
        ClientDeliveryNoteLine cdnl = null;
        // A new line gets origin 2 and the passed counts, with the first scan already counted in
        // scannedIN.
        if (cdnlID == -1) {
            cdnl = new ClientDeliveryNoteLine();
            cdnl.setClientDeliveryNote(cdn);
            cdnl.setOrigin(2);
            cdnl.setProduct(p);
            cdnl.setSizeDefinition(s);
            cdnl.setFinishingMethod(f);
            cdnl.setQtyScannedIn(scannedIN);
            cdnl.setQtyCountedIn(countedIN);
            cdnl.setQtyScannedOut(scannedOUT);
            cdnl.setQtyCountedOut(countedOUT);
            cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(cdn.getCustomer().getID(), p.getID()));
            updateSelfPaymentOnClientDeliveryNoteLine(cdnl, cdn.getCustomer().getID(), cdn.getClient().getID());
            pdClientDeliveryNoteLine.create(cdnl);
        } else {
            cdnl = new ClientDeliveryNoteLine(cdnlID);
        }
        return cdnl;

    }

    private void updateSelfPaymentOnClientDeliveryNoteLine(ClientDeliveryNoteLine cdnl, long customerId, long clientId) throws ServerArchipelException {
        // This method takes all required values from cdnl itself:
        // product, product size and finishing method, which must be set.

        if (customerId <=0 || clientId<=0 || cdnl==null || cdnl.getProduct()==null || cdnl.getSizeDefinition()==null || cdnl.getFinishingMethod()==null )
            return;

        ClientBillingInfo cbi = new ClientBillingInfo(clientId);
        pdClientBillingInfo.loadInfo(cbi);
        // A self payment set on the client wins; only when it is 0 or less is the customer's
        // product price list used.
        if (cbi != null && cbi.getSelfPayment() > 0) {
            cdnl.setSelfPayment(cbi.getSelfPayment());
        } else {
            int sp = pdProductListPerCustomer.getPLPCSelfPayment(customerId, cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(), cdnl.getFinishingMethod().getID());
            cdnl.setSelfPayment(sp);
        }

    }

    private void processInscan(UniqueResidentialItemProduct urip, ClientDeliveryNote cdn, Timestamp now, ArrayList allScanFlags, ArrayList allowedFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        boolean changedClient = false;
        ClientDeliveryNote newCdn = null;
        long id = -1;


        // An inactive date equal to or before today counts as inactive; a result below 1 from the
        // compare covers both.
        boolean uriClientInactive = ABSDateUtils.compareSQLDates(urip.getClient().getDateInactive(), Date.valueOf(LocalDate.now())) < 1;
        if (cdn.getClient().getID() != urip.getClient().getID()) {  //Check only if the client changed is allowed.
            CustomerResidentialSettings crs = new CustomerResidentialSettings(urip.getClient().getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(crs);
            // A different client is only accepted when the customer allows other clients (2) or
            // the item's client is inactive and inactive clients may be remapped (2); otherwise
            // the scan stays on the passed note and the label is not requeued.
            if (crs.getAcceptOtherClients() == 2 || uriClientInactive && crs.getAllowInactiveClients() == 2) {
                if (uriClientInactive && crs.getAllowInactiveClients() == 2) {
                    Client poolClient = pdClient.getPoolClient(crs, urip.getClient());
                    if (poolClient != null) {
                        urip.setClient(poolClient);
                        changedClient = true;
                    }
                }
                // Looks first for a note of origin 6 for this client in the same batch; origin 2
                // is also tried only after the client was swapped to a pool client.
                id = pdClientDeliveryNote.getClientDelNoteIDInBatch(urip.getClient().getID(), cdn.getBatch().getID(), 6);
                if (id == -1 && changedClient) {
                    id = pdClientDeliveryNote.getClientDelNoteIDInBatch(urip.getClient().getID(), cdn.getBatch().getID(), 2);
                }

                if (id == -1) {
                    // The copied note starts with note number 0 and origin 6; it stays in the same
                    // batch as the passed note and takes the next sequence number there.
                    newCdn = (ClientDeliveryNote) cdn.makeCopy();
                    newCdn.setNoteNumber(0);
                    newCdn.setClient(urip.getClient());
                    newCdn.setCustomer(urip.getClient().getCustomer());
                    newCdn.setOrigin(6);
                    newCdn.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(newCdn.getBatch().getID()) + 1);
                    // Check the internal processing of the new client delivery note

                    if (this.hasINTERNALCALC) {
                        BusinessUnit internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(), urip.getProduct().getID());
                        newCdn.setInternalProcessingBU(internalProcessingBU);
                    }

                    if (urip.getClient().getCustomer().getCustomerResidentialSettings() == null) {
                        urip.getClient().getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(urip.getClient().getCustomer().getID()));
                    }
                    pdCustomerResidentialSettings.loadInfo(urip.getClient().getCustomer().getCustomerResidentialSettings());

                    if (this.hasRESIDENTDELNOTE && urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
                        newCdn.setPresortNumber(urip.getClient().getPresortNumber());
                    } else {
                        newCdn.setPresortNumber(null); // Default is null
                    }
                    newCdn.setPackingNote(null);
                    pdClientDeliveryNote.create(newCdn);
                    if (newCdn.getBatch() != null && newCdn.getPresortNumber() != null) {
                        createPresortBatchIfNotExists(newCdn.getBatch().getID(), newCdn.getPresortNumber(), newCdn.getDeliveryDate());
                    }
                    // A printer queue failure is swallowed so that a label problem never stops the
                    // scan from being recorded.
                    if (updateLabel && newCdn != null) {
                        try {
                            applicationAccessService.updateCDNResidentialPrinterQueueRecord(urip.getID(), newCdn.getID());
                        } catch (ServerArchipelException se) {
                            //printer queue update failed
                        }
                    }
                } else {
                    if (updateLabel) {
                        try {
                            applicationAccessService.updateCDNResidentialPrinterQueueRecord(urip.getID(), id);
                        } catch (ServerArchipelException se) {
                            //printer queue update failed
                        }
                    }
                }
            }
        } else { //cdn client is the same as urip client.
            if (updateLabel && cdn != null) {
                try {
                    applicationAccessService.updateCDNResidentialPrinterQueueRecord(urip.getID(), cdn.getID());
                } catch (ServerArchipelException se) {
                    //printer queue update failed
                }
            }
        }

        // Only a swap to a pool client moves the line onto the other note; when another client was
        // accepted without a swap, the line is still written on the passed note.
        if (changedClient) {
            if (newCdn != null) {
                cdn = newCdn;
            } else {
                cdn = new ClientDeliveryNote(id);
                pdClientDeliveryNote.load(cdn);
            }
        }

        // The line is keyed by note, product, size and finishing method, so repeated scans of the
        // same kind add to one line instead of creating duplicates.
        ClientDeliveryNoteLine cdnl = createOrUpdateCDNLine(cdn, urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), 1, 0, 0, 0);

        ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan();
        cdnls.setUniqueResidentialItem(urip);
        cdnls.setInscanClientDeliveryNoteLine(cdnl);
        cdnls.setOutscanClientDeliveryNoteLine(null);
        cdnls.setInscanTimestamp(now);
        cdnls.setOutscanTimestamp(null);
        cdnls.setDelayed(false);
        pdClientDeliveryNoteLineScan.create(cdnls);

        // The current stay becomes the last stay before it is replaced, so this order must be kept
        // or the previous stay is lost.
        urip.setLastStay(urip.getStay());
        urip.setStay(new Stay(appServerCache.getStayID(5, 10, session.getLocale())));
        urip.setLastStayDate(now);
        urip.setLastInScanDate(now);
        pdUniqueResidentialItem.storeInfo(urip);

        updateFlagsList(urip.getID(), allScanFlags, allowedFlags);

        ResidentialItemScan ris;
        // Transaction type 83 marks an inscan that came with a reassignment to a new client; type
        // 1 is a plain inscan.
        if (newClientID <= 0)
            ris = new ResidentialItemScan(session.toUserSession(), urip, cdn.getRoute(), new TransactionType(1L));
        else
            ris = new ResidentialItemScan(session.toUserSession(), urip, cdn.getRoute(), new TransactionType(83L));


        ris.setBatchNumber(cdn.getBatch().getBatchNumber());
        ris.setBatch(cdn.getBatch());
        ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
        ris.setClientDeliveryNoteLine(cdnl);
        ris.setAllFlags(allScanFlags);
        pdResidentialItemScan.create(ris);
    }
}
