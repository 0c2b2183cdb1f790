package obvatia.bl.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.MyFlagComparator;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {

    private Session session = ServerSessionMgr.getCurrentSession();
    private PDBatch pdBatch;
    private PDBusinessUnit pdBusinessUnit;
    private PDClient pdClient;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDCustomer pdCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDFlag pdFlag;
    private PDStatus pdStatus;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private PDWashingProcess pdWashingProcess;

    boolean hasRESIDENTDELNOTE;
    boolean hasINTERNALCALC;

    private AppServerCache appServerCache;

    private URIScanInfo fillScanInfoForInscan(UniqueResidentialItem uri, long id, ArrayList allowedFlags) throws ServerArchipelException {
        // fetch customer info
        pdCustomer.loadInfo(uri.getClient().getCustomer());
        // fetch status info
        pdStatus.loadInfo(uri.getStatus());

        URIScanInfo uisi = new URIScanInfo();
        uisi.setId(uri.getID());
        // fill in batch info
        pdUniqueResidentialItem.loadBatchInfo(uisi);
        // client info
        uisi.setCustomerID(uri.getClient().getCustomer().getID());
        uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
        uisi.setCustomerName(uri.getClient().getCustomer().getName());
        uisi.setClientID(uri.getClient().getID());
        uisi.setClientNumber(uri.getClient().getClientNumber());
        uisi.setClientName(uri.getClient().getFirstName() == null ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
        // department info
        uisi.setDepartmentNo(uri.getDepNumber());
        uisi.setDepartmentDescription(uri.getDepDescription());
        uisi.setRoomNo(uri.getDepRoomNumber());
        // fill in only when URIP 
        if (uri instanceof UniqueResidentialItemProduct urip) {
            // product info
            uisi.setProductID(urip.getProduct().getID());
            uisi.setProductCode(urip.getProduct().getCode());
            DescriptionObject dObj = urip.getProduct().getDescription(session.getCurrentLanguage());
            uisi.setProductDescription(dObj == null ? null : dObj.getDescription());
            uisi.setSizeID(urip.getSizeDefinition().getID());
            uisi.setSizeCode(urip.getSizeDefinition().getCode());
            dObj = urip.getSizeDefinition().getDescription(session.getCurrentLanguage());
            uisi.setSizeDescription(dObj == null ? null : dObj.getDescription());
            uisi.setFinishingMethodID(urip.getFinishingMethod().getID());
            uisi.setFinishingMethodCode(urip.getFinishingMethod().getCode());
            dObj = urip.getFinishingMethod().getDescription(session.getCurrentLanguage());
            uisi.setFinishingMethodDescr(dObj == null ? null : dObj.getDescription());
        } else {
            // Items that are not products get -1 IDs and null codes and descriptions, so callers
            // can tell product fields are missing.
            uisi.setProductID(-1);
            uisi.setProductCode(null);
            uisi.setProductDescription(null);
            uisi.setSizeID(-1);
            uisi.setSizeCode(null);
            uisi.setSizeDescription(null);
            uisi.setFinishingMethodID(-1);
            uisi.setFinishingMethodCode(null);
            uisi.setFinishingMethodDescr(null);
        }

        DescriptionObject dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? null : dObj.getDescription());
        // stay info
        uisi.setStayNr(uri.getStay().getStayNr());
        dObj = uri.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? null : dObj.getDescription());
        uisi.setStayChangeDate(uri.getLastStayDate());

        // fill in only when URIP 
        if (uri instanceof UniqueResidentialItemProduct urip) {
            //load the appropriate washing process
            WashingProcess wp = urip.getSpecificWashingProcess();
            // A washing process set on the item takes precedence; without one, the product's own
            // process is used.
            if (wp == null) {
                //not defined in URIP, fetch it from the product
                wp = urip.getProduct().getWashingProcess();
            }
            pdWashingProcess.loadInfo(wp);
            dObj = wp.getDescription(session.getCurrentLanguage());
            uisi.setSortingInfo1(wp.getCode());
            uisi.setSortingInfo2(dObj == null ? null : dObj.getDescription());
            uisi.setSortingInfoColor(wp.getColor());
        } else {
            uisi.setSortingInfo1(null);
            uisi.setSortingInfo2(null);
            uisi.setSortingInfoColor(null);
        }

        // Status code "20" marks an unassigned item; every other status counts as assigned.
        uisi.setAssigned(!uri.getStatus().getCode().equals("20"));
        // set the flags
        ArrayList flags = getFlagsList(id, allowedFlags);
        Client client = uri.getClient();
        if (client.getFlag() != null) {
            pdFlag.loadInfo(client.getFlag());
            client.getFlag().setClientFlag(true); // mark the flag as a client flag!
            // A client flag counts only once its start date is today or earlier, and it goes first
            // in the list unless it is already there.
            if (ABSDateUtils.compareSQLDates(client.getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) {
                if (!flags.contains(client.getFlag())) {
                    flags.add(0, client.getFlag());
                }
            }
            // Sorting happens only when the client has a flag, so the order then follows
            // allowedFlags.
            Collections.sort(flags, new MyFlagComparator(allowedFlags));
        }
        uisi.setFlags(flags);
        uisi.setClientPresortNumber(uri.getClient().getPresortNumber());
        return uisi;
    }

    public void processURIforPRESORT(long uriID, ArrayList allScanFlags, ArrayList allowedFlags) throws ServerArchipelException {
        // fetch URIP info
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // LOCK FOR UPDATE
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
        // make sure the client is complete too!
        urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
        // fetch status info
        pdStatus.loadInfo(urip.getStatus());
        // update URIP infos (stay & lastStay)
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        urip.setLastStay(urip.getStay());
        // Presort moves the item to the stay the cache gives for (5, 30) and keeps the previous
        // stay and the change time.
        urip.setStay(new Stay(appServerCache.getStayID(5, 30, session.getLocale())));
        urip.setLastStayDate(now);
        pdUniqueResidentialItem.storeInfo(urip);

        // save the scan + new stay + flags!
        ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, null, new TransactionType(6));
        // fill in ClientDeliveryNote info
        if (!"20".equals(urip.getStatus().getCode())) { // assigned
            ClientDeliveryNoteLineScan oldcds = pdUniqueResidentialItem.getProductionInformation(urip.getID());
            if (oldcds != null) { // the item has an inscan "history" :
                ClientDeliveryNoteLine cdl = oldcds.getInscanClientDeliveryNoteLine();
                if (cdl != null) {  // we also have a clientdeliverynoteline
                    pdClientDeliveryNoteLine.loadInfo(cdl);
                    pdClientDeliveryNote.loadInfo(cdl.getClientDeliveryNote());
                    pdBatch.load(cdl.getClientDeliveryNote().getBatch());
                    Batch batch = cdl.getClientDeliveryNote().getBatch();
                    ris.setBatchNumber(batch.getBatchNumber());
                    ris.setBatch(batch);
                    ris.setClientDeliveryNoteNumber(cdl.getClientDeliveryNote().getNoteNumber());
                    ris.setClientDeliveryNoteLine(cdl);
                }
            }
        }

        // The stored flags are updated before the scan record takes allScanFlags, so the scan
        // saves the same flag set.
        updateFlagsList(urip.getID(), allScanFlags, allowedFlags);
        ris.setAllFlags(allScanFlags);
        pdResidentialItemScan.create(ris);
    }

    public void processURIforSpecialScan(long uriID, ArrayList allScanFlags, ArrayList allowedFlags, SpecialScan specialScan) throws ServerArchipelException {
        // fetch URIP info
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // LOCK FOR UPDATE
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
        // make sure the client is complete too!
        urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
        // fetch status info
        pdStatus.loadInfo(urip.getStatus());
        // update URIP infos (stay & lastStay)
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        urip.setLastStay(urip.getStay());
        // The stay and transaction type come from the special scan, while the previous stay is
        // kept as lastStay.
        urip.setStay(specialScan.getStay()); // set the special scan stay
        urip.setLastStayDate(now);
        pdUniqueResidentialItem.storeInfo(urip);

        // save the scan + new stay + flags! and specialScan.getTransactionType!
        ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, null, new TransactionType(specialScan.getTransactionType().getID()));

        updateFlagsList(urip.getID(), allScanFlags, allowedFlags);
        ris.setAllFlags(allScanFlags);
        pdResidentialItemScan.create(ris);
    }

    public void processURIforINSCANClient(long uriID, long cdnID, ArrayList allScanFlags, ArrayList allowedFlags,
                                          boolean updateLabel, long newClientID) throws ServerArchipelException {
        // fetch URIP info
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // when setting a new Client, associate it with URIP
        if (newClientID > -1) {
            urip.setClient(pdClient.getClientByID(newClientID));
            pdUniqueResidentialItem.store(urip);
        }
        // LOCK FOR UPDATE
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);

        // IN CASE OF INSCAN !!
        ClientDeliveryNote cdn = cdnID > 0 ? new ClientDeliveryNote(cdnID) : null;
        try {
            // A maxsort of 0 or less turns the per-note limit off, so no additional note is looked
            // up or created.
            long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", urip.getFinishingMethod().getID());
            ClientDeliveryNote additionalClientDeliveryNote = null;
            boolean exceedsMaxSort = false;
            if (finishingMethodMaxSort > 0) {
                exceedsMaxSort = pdClientDeliveryNote.exceedsMaxSort(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                if (exceedsMaxSort) {
                    additionalClientDeliveryNote = pdClientDeliveryNote.determineAdditionalClientDeliveryNote(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                }
            }
            // An existing additional note replaces the scanned note, so the item is booked on the
            // note that still has room.
            if (additionalClientDeliveryNote != null) {
                cdn = additionalClientDeliveryNote;
            }

            if (cdn != null) {
                pdClientDeliveryNote.loadInfo(cdn);
                // LOCK FOR UPDATE
                pdClientDeliveryNote.lockAndGetUpdateInfo(cdn);
                // LOAD BATCH
                pdBatch.load(cdn.getBatch());
            }

            // determine the client of the item based on the batch
            if (cdn != null) {
                Client client = determineClientPerURI(urip, cdn.getBatch());
                urip.setClient(client);
            }

            // maxsort exceeded and no additional note exists yet
            if (cdn != null && finishingMethodMaxSort > 0 && exceedsMaxSort
                    && additionalClientDeliveryNote == null) {
                // create an additional client delivery note, copied from and related to the current cdn
                additionalClientDeliveryNote = (ClientDeliveryNote) cdn.makeCopy();
                // An ID of -1 makes create() insert the copy as a new note instead of updating the
                // note it was copied from.
                additionalClientDeliveryNote.setID(-1);
                additionalClientDeliveryNote.setNoteNumber(pdClientDeliveryNote.getNoteNumber(
                        session.getCurrentBusinessUnit().getCode()));
                // The new note takes the next sequence in the batch, e.g. a highest sequence of 3
                // gives 4.
                additionalClientDeliveryNote.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(cdn.getBatch().getID()) + 1);
                additionalClientDeliveryNote.setAdditionalToNote(cdn);
                if (hasINTERNALCALC) {
                    BusinessUnit internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(),
                            urip.getProduct().getID());
                    additionalClientDeliveryNote.setInternalProcessingBU(internalProcessingBU);
                }
                // Customers with no residential settings get a fresh settings object for their ID,
                // so loadInfo and isPresortCustomer have something to act on.
                if (urip.getClient().getCustomer().getCustomerResidentialSettings() == null) {
                    urip.getClient().getCustomer().setCustomerResidentialSettings(
                            new CustomerResidentialSettings(urip.getClient().getCustomer().getID()));
                }
                pdCustomerResidentialSettings.loadInfo(urip.getClient().getCustomer().getCustomerResidentialSettings());
                // A presort number is copied only when the resident delivery note option is on and
                // the customer is a presort customer; in every other case it is cleared.
                if (hasRESIDENTDELNOTE) {
                    if (urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
                        additionalClientDeliveryNote.setPresortNumber(urip.getClient().getPresortNumber());
                    } else {
                        additionalClientDeliveryNote.setPresortNumber(null);
                    }
                } else {
                    additionalClientDeliveryNote.setPresortNumber(null);
                }
                additionalClientDeliveryNote.setPackingNote(null);
                pdClientDeliveryNote.create(additionalClientDeliveryNote);

                // A presort batch is needed only when the new note has both a batch and a presort
                // number.
                if (additionalClientDeliveryNote.getBatch() != null && additionalClientDeliveryNote.getPresortNumber() != null) {
                    createPresortBatchIfNotExists(additionalClientDeliveryNote.getBatch().getID(), additionalClientDeliveryNote.getPresortNumber(),
                            additionalClientDeliveryNote.getDeliveryDate());
                }

                // From here on the new note is the one that gets stamped, stored and passed to
                // processInscan.
                cdn = additionalClientDeliveryNote;
            }
        } catch (ServerArchipelException e){
            ExceptionHandlerServer.handle(e);
        }
        // mark the start of the inscan on the first scan of this note
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        // Only the first scan sets the inscan start; later scans leave the earlier timestamp
        // untouched.
        if (cdn != null && cdn.getStartInscan() == null) {
            cdn.setStartInscan(now);
        }
        // upgrade with customerproductactivity (ONLY WHEN NO LINES !)
        if (cdn != null && hasINTERNALCALC && cdn.getInternalProcessingBU() == null) {
            List lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
            if (lines == null || lines.isEmpty()) {
                BusinessUnit processingBU = null;
                processingBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(pdCustomerActivities.getProcessBUForProduct(cdn.getCustomer().getID(),
                        urip.getProduct().getID()));
                // A null processing unit leaves the note's current one unchanged, while the
                // internal unit below is overwritten even when null.
                if (processingBU != null) {
                    cdn.setProcessBU(processingBU);
                }
                BusinessUnit internalProcessingBU = null;
                internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(cdn.getCustomer().getID(),
                        urip.getProduct().getID());
                cdn.setInternalProcessingBU(internalProcessingBU);
                // create the note number of the processing business unit
                try {
                    cdn.setNoteNumber(pdClientDeliveryNote.getNoteNumber(processingBU.getCode()));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        if (cdn != null) {
            pdClientDeliveryNote.storeInfo(cdn);
        }

        processInscan(urip, cdn, now, allScanFlags, allowedFlags, updateLabel, newClientID);
    }

}
