package obvatia.bl.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDay;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.DTOCode;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
    private PDClientContactPerson pdClientContactPerson;
    private PDCustomer pdCustomer;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDWorkstation pdWorkstation;
    private PDBatchColor pdBatchColor;
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDBatch pdBatch;
    private PDPresortBatch pdPresortBatch;
    private PDDay pdDay;
    private PDFinishingMethod pdFinishingMethod;
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;

    @Override
    @AbsTransactional(doCommit = true)
    public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException {
        pdClientDeliveryNote.updateByAddingToColumn("CLIENTDELIVERYNOTE",
                "CLIENTDELIVERYNOTE_ID", id,
                "EMPTIED", 1);
    }

    @Override
    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
        return pdBatch.existsCustomersInBatchForCustomerStickersPrinting(batchID);
    }

    /**
     * The client delivery notes for the batch and presort are refreshed with no specific delivery
     * date before the residential notes are generated from them. The progress bar has one unit,
     * for the single pass over the batch.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListener(progress);
        }
        List<PackingNote> rdns = null;
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(1); //1 loops over the batch
            }
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);

            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, null);

            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL, batch, presortNumber);
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
        return rdns;
    }

    /**
     * This variant converts the long to a SQL date, uses the same date to refresh the notes and to
     * generate the residential notes, and passes the close and print flags through unchanged.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch,
            int presortNumber, long lSpecificDelDate, boolean closeBatchNow, boolean printCDN, boolean printRDN) throws ServerArchipelException {
        java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);

        ProxyCallbackProgressListener proxyPL = null;
        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListener(progress);
        }
        List<PackingNote> rdns = null;
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);

            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);
            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL, batch,
                    closeBatchNow, printCDN, printRDN, presortNumber, specificDelDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
        return rdns;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException {
        java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);

        try {
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        long id = pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
        if (id <= 0) {
            return null; //not found
        }
        PresortBatch pb = new PresortBatch(id);
        pdPresortBatch.loadInfo(pb);
        return pb;
    }

    @Override
    public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.isPresortBatchClosed(batchID, presortNumber);
    }

    @Override
    public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.isPresortDefinedForCustomer(customerId, presortNumber);
    }

    @Override
    public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.existPresortBatchesNotClosed(batchID, presortNumber);
    }

    @Override
    public URIScanInfo getURIForScanID(String idCode, boolean loadInscanBatch) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);

        URIScanInfo uisi = pwbProcedures.getURIforINSCAN(idCode);
        if (loadInscanBatch) {
            Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(uisi.getId());
            if (inscanBatch != null) {
                uisi.setInscanBatchID(inscanBatch.getID());
            }

        }
        return uisi;
    }

    @Override
    public List<Batch> getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, boolean forSoilScanID) throws ServerArchipelException {
        // The lookup is always limited to the session's current business unit and to the customer
        // of the scanned item.
        return pdBatch.getAllBatchesForTS(getSession().getCurrentBusinessUnit().getID(),
                year, week, absDayOfWeek, possibleStatuses, null, uisi.getCustomerID(), forSoilScanID);
    }

    @Override
    public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
        return pdClientDeliveryNote.getResidentialDeliveryNotesForBatch(batchID, presortNumber);
    }

    @Override
    public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdPresortBatch.getDeliveryDateForClosedPresortBatch(batchID));
    }

    @Override
    public ArrayList<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
        return pdResidentialItemScan.getOutscanWorkstationsCodes(clientDelNoteID);
    }

    @Override
    public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException {
        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        pdBatch.loadExtraInfo(batch);
        return batch;
    }

    @Override
    public long getNextDeliveryDateAtOutscan(Customer customer, Batch batch) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return ABSDateUtils.fromDateToLong(pwbProcedures.getNextDeliveryDateAtOutscan(customer, batch, null));
    }

    @Override
    public Batch updateRouteForBatch(long batchID, long customerID) throws ServerArchipelException {
        Batch b = new Batch(batchID);
        pdBatch.load(b);
        Customer cust = new Customer(customerID);
        pdCustomer.load(cust);
        b.setCustomer(cust);
        Route r = this.pwbService.getRouteForBatch(b);
        b.setRoute(r);
        return b;
    }

    @Override
    public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException {
        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        pdClientDeliveryNote.load(cdn);
        // The batch color and day are only loaded when the note has a batch. Callers must allow
        // for them being unset otherwise.
        if (cdn.getBatch() != null) {
            pdBatchColor.load(cdn.getBatch().getBatchColor());
            pdDay.load(cdn.getBatch().getDay());
        }
        cdn.setClientDeliveryNoteLines(getAllClientDeliveryNoteLines(cdn.getID()));

        return cdn;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void reopenPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        pdPresortBatch.closePresortBatch(batchID, presortNumber, true);
    }

    @Override
    public ArrayList getPresortBatchDetails(long batchID) throws ServerArchipelException {
        return pdPresortBatch.getPresortBatchDetails(batchID);
    }

    @Override
    public long getUniquePresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
    }

    @Override
    public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber) throws ServerArchipelException {
        return pdWorkstation.getWorkstationBoxPosition(workstationID, boxNumber);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ArrayList processURIScanFromWebAndGetURIAndFlags(long clientID, String scannedID, WebLanguagesDTO languages, String webUser) throws ServerArchipelException {
        // Both dates come from LocalDate.now() in the server's default time zone, with no time of
        // day. The stay date set below is midnight of the day the scan is processed, not the
        // moment of the scan.
        java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
        long uniqueResidentialItemID = pdUniqueResidentialItem.getUniqueResidentialItemID(scannedID, false);
        // The arguments 5 and 30 are passed unchanged to the stay lookup. The item is moved to
        // whatever stay this returns, regardless of where it was before.
        long currentStayID = appServerCache.getStayID(5, 30, getSession().getLocale());
        ArrayList<UniqueResidentialItemFlag> flagList = this.loadResidentialFlagsForWeb(uniqueResidentialItemID, languages);
        ResidentialItemScan residentialItemScan = null;

        UniqueResidentialItem urip = null;
        try {
            // The item is first loaded as a UniqueResidentialItemProduct. If that load finds no
            // data, it falls back to a plain UniqueResidentialItem with the same ID. Later code
            // relies on instanceof to tell the two apart, so a scan record is only written for the
            // product form.
            urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
            try {
                pdUniqueResidentialItemProduct.load((UniqueResidentialItemProduct) urip, false);
            } catch (NoDataFoundException ndfe) {
                urip = new UniqueResidentialItem(uniqueResidentialItemID);
            }
            try {
                pdUniqueResidentialItem.load(urip);
                //update stay information
                urip.setLastStay(urip.getStay());
                urip.setStay(new Stay(currentStayID));
                urip.setLastStayDate(new Timestamp(today.getTime()));
                if (urip instanceof UniqueResidentialItemProduct) {
                    residentialItemScan = ((UniqueResidentialItemProduct) urip).makeScan(getSession().toUserSession(), new TransactionType(6L));
                    // The scan station column takes at most 12 characters of the web user name.
                    // For example, "warehouse_operator" is stored as "warehouse_op".
                    residentialItemScan.setScanStation(webUser.length() > 12 ? webUser.substring(0, 12) : webUser);
                    // The scan row is created before the item is stored. The generated ID is
                    // written back onto the scan object, which is later read for the scan date and
                    // stay ID.
                    residentialItemScan.setID(pdResidentialItemScan.create(residentialItemScan));
                    // The stay change is only persisted for product items. For a plain item, the
                    // new stay exists in memory and in the returned DTO but is never stored.
                    pdUniqueResidentialItem.store(urip);
                }

            } catch (NoDataFoundException ndfe) {
                ExceptionHandlerServer.handleWithLogOnly(ndfe, "");
            }
            pdCustomer.load(urip.getClient().getCustomer());

        } catch (Exception e) {
            // Every exception here is only logged, and execution continues. If loading failed,
            // urip may be null or only partly loaded when the DTO is built below.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        ArrayList uniqueResidentialItemAndFlags = new ArrayList();
        DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(urip.getID());
        dto.setPrimaryID(urip.getPrimaryid());
        int flagCount = flagList.size();
        // With one flag, its code and description are shown. With several, the code is the
        // localized "Multiple" text and no description is set. With none, the code is null.
        if (flagCount == 1) {

            dto.setFlagCode(flagList.get(0).getCode());
            dto.setFlagDesc(flagList.get(0).getDescription());
        } else if (flagCount > 1) {
            dto.setFlagCode(getResourceBundle().getString("Multiple"));
        } else {
            dto.setFlagCode(null);
        }
        dto.setStayDesc(urip.getStay().getDescription());
        dto.setLastInScanDate(urip.getLastInScanDate());
        dto.setLastOutScanDate(urip.getLastOutScanDate());
        dto.setNumberOfWashes(urip.getNumberOfWashes());
        dto.setPrice(urip.getPrice());
        dto.setCurrency(urip.getClient().getCustomer().getCurrency().getCode());
        Language webUserLanguage = new Language(languages.getWebUserLanguageID());
        Language plantLanguage = new Language(languages.getWebUserPlantLanguageID());
        //only if UniqueResidentialItemProduct
        if (urip instanceof UniqueResidentialItemProduct) {
            if (((UniqueResidentialItemProduct) urip).getProduct() != null) {
                Product product = ((UniqueResidentialItemProduct) urip).getProduct();
                Color specificColor = ((UniqueResidentialItemProduct) urip).getSpecificColor();
                String colorDescription = "";
                // The color description is looked up in a fixed order: the item's specific color
                // in the web user's language, then in the plant language, then the product color
                // in the user's language, then in the plant language. The product color is only
                // consulted while the text is still empty. If the specific color yields a null
                // description, the product fallback is skipped.
                if (specificColor != null) {
                    DescriptionObject specificColorDescObj = specificColor.getDescription(webUserLanguage);
                    if (specificColorDescObj == null) {
                        specificColorDescObj = specificColor.getDescription(plantLanguage);
                    }
                    if (specificColorDescObj != null) {
                        colorDescription = specificColorDescObj.getDescription();
                    }
                }

                if (colorDescription != null && colorDescription.isEmpty() && product.getColor() != null) {
                    // Unlike the specific-color path, this assumes getDescription returns an
                    // object for both languages. There is no null check on the DescriptionObject.
                    colorDescription = product.getColor().getDescription(webUserLanguage).getDescription();
                    if (colorDescription == null || colorDescription.isEmpty()) {
                        colorDescription = product.getColor().getDescription(plantLanguage).getDescription();
                    }
                }
                dto.setColorDesc(colorDescription);
                dto.setProductCode(product.getCode());
                dto.setProductDesc(product.getDescription());
                WashingProcess specificWashingProcess = ((UniqueResidentialItemProduct) urip).getSpecificWashingProcess();
                String washingProcessDesc = "";
                // The washing process description uses the same fallback order as the color:
                // specific process in user language, then plant language, then the product's
                // process.
                if (specificWashingProcess != null) {
                    DescriptionObject specificWashProcessDescObj = specificWashingProcess.getDescription(webUserLanguage);
                    if (specificWashProcessDescObj == null) {
                        specificWashProcessDescObj = specificWashingProcess.getDescription(plantLanguage);
                    }
                    if (specificWashProcessDescObj != null) {
                        washingProcessDesc = specificWashProcessDescObj.getDescription();
                    }
                }

                if (washingProcessDesc != null && washingProcessDesc.isEmpty() && product.getWashingProcess() != null) {
                    washingProcessDesc = product.getWashingProcess().getDescription(webUserLanguage).getDescription();
                    if (washingProcessDesc == null || washingProcessDesc.isEmpty()) {
                        washingProcessDesc = product.getWashingProcess().getDescription(plantLanguage).getDescription();
                    }
                }

                dto.setWashingProcessDesc(washingProcessDesc);

                dto.setAssignDate(((UniqueResidentialItemProduct) urip).getAssignDate());
            }
            if (((UniqueResidentialItemProduct) urip).getSizeDefinition() != null) {
                dto.setSizeDefinitionDesc(((UniqueResidentialItemProduct) urip).getSizeDefinition().getDescription());
            }

            if (((UniqueResidentialItemProduct) urip).getFinishingMethod() != null) {
                dto.setFinishingMethodDesc(((UniqueResidentialItemProduct) urip).getFinishingMethod().getDescription());
            }
        }

        dto.setClientName(urip.getClient().getName());
        dto.setRoomNumber(urip.getDepRoomNumber());
        dto.setNumberOfRewashes(urip.getNumberOfRewashes());
        if (residentialItemScan != null) {
            dto.setScanDate(residentialItemScan.getScanTimestamp());
            dto.setStayID(residentialItemScan.getStay().getID());
        }
        dto.setClientNumber(urip.getClient().getClientNumber());
        dto.setRemark(urip.getRemark());
        // Weeks in use is the day count between today and the assign date, divided by 7 with
        // integer division. For example, 20 days gives 2 weeks. The assign date is only set when
        // the item has a product.
        dto.setWeeksInUse(ABSDateUtils.getDaysBetween(java.sql.Date.valueOf(LocalDate.now()), dto.getAssignDate()) / 7);

        // The returned list always has two elements: element 0 is the DTO and element 1 is the
        // flag list. Callers read them by position.
        uniqueResidentialItemAndFlags.add(dto);
        uniqueResidentialItemAndFlags.add(flagList);
        return uniqueResidentialItemAndFlags;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException {
        return pdUniqueResidentialItem.create(uri);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public DTOCode getBatchLockedInfo() throws ServerArchipelException {
        return serverSessionMgr.getBatchLockedInfo(getSession());

    }

    @Override
    public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
        return pdClientDeliveryNote.existMultipleDeliveryDatesInBatch(batchID);
    }

    @Override
    public boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException {
        return pdClient.clientsHaveSameDepartment(cdnIDs);
    }

    @Override
    public String getFMColor(long fmID) throws ServerArchipelException {
        return pdFinishingMethod.getFMColor(fmID);
    }

    @Override
    public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {
        return pdBatch.shouldPrintCustomerStickersForClientDeliveryNote(batchID, deliveryNoteIDs);
    }

    @Override
    public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException {
        return pdUniqueResidentialItem.getAllResidentialSpecialScansForBatch(batchID, outscan);
    }

    @Override
    public ClientContactPerson getContactPersonForType(long clientID) throws ServerArchipelException {
        // -1 is passed as the type argument to the contact-person query.
        return pdClientContactPerson.getContactPersonForType(clientID, -1);
    }

}
