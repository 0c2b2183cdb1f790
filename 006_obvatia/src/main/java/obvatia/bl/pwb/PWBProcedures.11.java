package obvatia.bl.pwb;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UnknownIDCodeException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private PDProduct pdProduct;
    private PDRaggedResidentialItem pdRaggedResidentialItem;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private ABSResourceBundle res;
    private PDSortingCabinetBox pdSortingCabinetBox;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void cancelSortDeviceScan(long uriID) throws ServerArchipelException {
        try {
            UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
            pdUniqueResidentialItem.loadInfo(uri);

            ClientDeliveryNoteLineScan cdls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScanForSortDeviceScan(uriID);

            if (cdls != null) {
                if (cdls.getInscanClientDeliveryNoteLine() == null) {
                    // no inscan line: the whole scan record is removed
                    pdClientDeliveryNoteLineScan.remove(cdls.getID());
                } else {
                    // v pripade ze sme po skene out, chceme odstranit len poslednu cast
                    cdls.setOutscanTimestamp(null);
                    cdls.setOutscanClientDeliveryNoteLine(null);
                }
            }

            // odcitanie logicke nastavenie
            if(cdls.getInscanClientDeliveryNoteLine() != null) {
                // Decrement is clamped at zero, so a line that never recorded an outscan stays at
                // 0 instead of going negative.
                cdls.getInscanClientDeliveryNoteLine().setQtyScannedOut(
                        cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut() > 0 ? cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut() - 1 : 0);

                // A line with all four quantities at zero carries nothing and is deleted rather
                // than stored empty.
                if(cdls.getInscanClientDeliveryNoteLine().getQtyCountedIn() == 0 &&
                        cdls.getInscanClientDeliveryNoteLine().getQtyCountedOut() == 0 &&
                        cdls.getInscanClientDeliveryNoteLine().getQtyScannedIn() == 0 &&
                        cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut() == 0)
                {
                        pdClientDeliveryNoteLine.remove(cdls.getInscanClientDeliveryNoteLine());
                } else {
                // Only the QTYSCANNEDOUT column is written here, so other fields changed on the
                // in-memory line are not persisted by this branch.
                pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTELINE", "CLIENTDELIVERYNOTELINE_ID", Long.valueOf(cdls.getInscanClientDeliveryNoteLine().getID()), "QTYSCANNEDOUT", Integer.valueOf(cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut()), 2);
            }
            } else if(cdls.getOutscanClientDeliveryNoteLine() != null) {
                // zedituj QtyScannedOut odpocitaj 1, ak je vtedy nula, tak zmaz
                cdls.getOutscanClientDeliveryNoteLine().setQtyScannedOut(
                        cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut() > 0 ? cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut() - 1 : 0);

                // Same rule as the inscan branch: the outscan line is removed once every counter
                // is zero.
                if(cdls.getOutscanClientDeliveryNoteLine().getQtyCountedIn() == 0 &&
                        cdls.getOutscanClientDeliveryNoteLine().getQtyCountedOut() == 0 &&
                        cdls.getOutscanClientDeliveryNoteLine().getQtyScannedIn() == 0 &&
                        cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut() == 0)
                {
                    pdClientDeliveryNoteLine.remove(cdls.getOutscanClientDeliveryNoteLine());
                } else {
                    pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTELINE", "CLIENTDELIVERYNOTELINE_ID", Long.valueOf(cdls.getOutscanClientDeliveryNoteLine().getID()), "QTYSCANNEDOUT", Integer.valueOf(cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut()), 2);
                }
            }

            // reset the stay and decrement the number of washes

            uri.setStay(uri.getLastStay());
            // Wash count is clamped at zero, so cancelling on an item with no recorded washes
            // leaves it at 0.
            uri.setNumberOfWashes(uri.getNumberOfWashes() > 0 ? uri.getNumberOfWashes() - 1 : 0);
            pdUniqueResidentialItem.storeInfo(uri);

            ResidentialItemScan residentialItemScan = null;
            // The most recent scan date for the item is used to find the single scan record to
            // delete; a result of 0 or below means none matched and nothing is removed.
            Timestamp time = pdResidentialItemScan.getLastResidentialItemScanDate(uri.getID());
            long residentialItemScanID = pdResidentialItemScan.getResidentialItemScanDate(session.getCurrentBusinessUnit().getID(), uri.getPrimaryid(), time);

            if(residentialItemScanID > 0){
                residentialItemScan = new ResidentialItemScan(residentialItemScanID);
                pdResidentialItemScan.remove(residentialItemScan.getID());
            }

        } catch (Exception e) {
            // Every failure is only logged and never rethrown, so callers cannot tell whether the
            // cancel took effect, and steps already stored before the failure stay stored.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
    }

    /**
     * Retrieves the URI info for the given ID code and passes it in a URIScanInfo.
     * If the URI is not found, an exception is thrown.
     *
     * @param idCode
     * @return URIScanInfo
     * @throws ServerArchipelException
     */

    public URIScanInfo getURIforINSCAN(String idCode) throws ServerArchipelException {
        long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
        // -1 means not found among the items of the current scope; the lookups below only decide
        // which error to raise.
        if (id == -1) {
            // A hit with these flags means the code exists elsewhere, so the message names the
            // owning business unit.
            id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false, true, true);
            if (id != -1) {
                BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDescForUri(id);
                String message = MessageFormat.format(res.getString("ItemBelongsToBusiness"), idCode);
                throw new PWBException(message + " " + bu.getCode() + " " + bu.getDescription()); //NOSONAR
            }
            id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
            if (id != -1) {
                throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
            } else {
                int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
                // Setting ADDUNKNOWNIDCODE equal to 2 switches to UnknownIDCodeException, letting
                // callers tell an unknown code apart from other lookup failures.
                if (addUnknownUniqueItem != 2) {
                    throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
                } else {
                    throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
                }
            }
        }

        UniqueResidentialItem uri = new UniqueResidentialItem(id);
        pdUniqueResidentialItem.loadInfo(uri);
        pdUniqueResidentialItem.loadDetails(uri);

        Client client = pdClient.getClientByID(uri.getClient().getID());
        pdClient.loadDetails(client);

        // Department number is narrowed from long to int through safeLongToInt rather than a plain
        // cast.
        uri.setDepNumber(ABSNumberUtils.safeLongToInt(client.getDepartmentByTypeOfClient().getNumber()));
        uri.setDepDescription(client.getDepartmentByTypeOfClient().getDescription());
        if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null) {
            uri.setDepRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
        }

        uri.setClient(client);

        // Prepare the data to return
        URIScanInfo uisi = new URIScanInfo();
        uisi.setId(uri.getID());
        uisi.setUriPrimaryID(uri.getPrimaryid());
        pdUniqueResidentialItem.loadBatchInfo(uisi);
        uisi.setClientID(uri.getClient().getID());
        uisi.setClientNumber(uri.getClient().getClientNumber());
        // Name is shown as "Name, FirstName", or just the name when the first name is null.
        uisi.setClientName(uri.getClient().getFirstName() == null ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
        uisi.setClientPresortNumber(uri.getClient().getPresortNumber());
        uisi.setCustomerID(uri.getClient().getCustomer().getID());
        uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
        uisi.setCustomerName(uri.getClient().getCustomer().getName());

        return uisi;
    }

    public URIScanInfo getURIforLoadScan(String idCode, ArrayList flags) throws ServerArchipelException {
        // kontrola ID Kodu
         URIScanInfo poLoad = getURIforLOAD(idCode, flags, true);

        // A null from getURIforLOAD is passed straight through and skips every check below,
        // including checkIfAllInUse.
        if (poLoad == null) {
            return null;
        } else {

            // kontrola priradeneho ID Kodu k produktu
            if (poLoad.getProductID() <= 0) {
                // Items without a product cannot be placed, so a product ID of zero or less is
                // rejected.
                throw new ServerArchipelException(res.getString("msgUniqueResidentialItemNotAssign"));
            }

            // kontrola ci je uz rezervovane miesto vo vkladaci
            SortingCabinetBox scb = pdUniqueResidentialItem.checkForSortingCabinetLocation(session.getWorkstationID(), poLoad.getCustomerID());

            // Only one reserved location per customer and workstation is allowed; an existing one
            // stops the load.
            if (scb != null) {
                throw new ServerArchipelException(res.getString("msgAlreadyALocationReserved") + " " + scb.getWorkstation().getDescription());
            }

            // kontrola ID Kodu ci je vo vkladaci
            SortingCabinetBox sb = pdSortingCabinetBox.getSortingBoxForUriAndWs(poLoad.getId());

            if (sb != null) {
                poLoad.setRowCode(String.valueOf(sb.getRowNumber()));
                poLoad.setPositionCode(String.valueOf(sb.getPosition()));

                // The item's row and position are attached to the exception so the caller can
                // still show where it sits.
                if (sb.getWorkstation().getID() == session.getWorkstationID()) {
                    PWBException ex = new PWBException(res.getString("msgUriScannedOnOtherWs"));
                    ex.setURIScanInfo(poLoad);
                    throw ex;
                }
            }
        }
        checkIfAllInUse(poLoad);

        return poLoad;
    }

    private void checkIfAllInUse(URIScanInfo poLoad) throws ServerArchipelException {
        // Brand types are tried in this order and the first one with a configured sort device
        // wins, so order matters when several are present.
        List<String> brandTypes = Arrays.asList("Vega", "Alba", "PNTechnico");
        String brandType = brandTypes.stream()
                .filter(p -> checkBrandType(p) != null)
                .findFirst().orElse(null);

        // Without any matching sort device the capacity check is skipped.
        if (brandType == null) {
            return;
        }
        if (pdSortingCabinetBox.areAllSCBInUse(session.getWorkstationID(), poLoad.getCustomerID(), brandType)) {
            throw new ServerArchipelException(this.res.getString("msgAllInUse"));
        }
    }

    private String checkBrandType(String brandType) {
        if (hasSortingDeviceForBrandType(brandType)) {
            return brandType;
        }
        return null;
    }

    private boolean hasSortingDeviceForBrandType(String brandType) {
        List<ComportConfiguration> comportConfigurations = session.getWorkstation().getComportConfigurations();
        if (comportConfigurations != null && !comportConfigurations.isEmpty() && brandType != null) {
            // A comport counts only when its device type is "SRT" and its brand matches exactly,
            // case included.
            return comportConfigurations.stream().anyMatch(cc -> cc.getSerialDevice().getDevicetype().equals("SRT") && brandType.equals(cc.getSerialDevice().getBrandtype()));
        }
        return false;
    }

    /**
     * Moves a scanned item into an extra box: the line of the main delivery note is decremented,
     * a new delivery note linked to the main one gets a line for the item, and the line scan
     * and the last residential item scan are updated accordingly.
     *
     * @param uriScanInfo
     * @param batchID
     * @param presort
     * @throws ServerArchipelException
     */
    public void processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort) throws ServerArchipelException {
        // Computed once so that all steps of the extra box move apply the same simulate-inscan
        // decision.
        boolean isSimulateInscan = isSimulateInscan();
        // The main note line must be reduced first; the new note is then linked both by the link
        // record and by ADDITIONALTONOTE_ID.
        ClientDeliveryNote mainCDN = updateCDNLForExtraBox(uriScanInfo, batchID, isSimulateInscan);
        ClientDeliveryNote cdn = createCDNForExtraBox(uriScanInfo, batchID, presort);
        pdClientDeliveryNote.createLinkBetweenMainClientDeliveryNoteAndSecondary(mainCDN.getID(), cdn.getID());
        pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "ADDITIONALTONOTE_ID", cdn.getID(), Long.valueOf(mainCDN.getID()));
        ClientDeliveryNoteLine cdnl = createClientDeliveryNoteLineForExtraBox(cdn, uriScanInfo, isSimulateInscan);
        updateCDNLSForExtraBox(uriScanInfo, cdnl, isSimulateInscan);
        updateRISForExtraBox(uriScanInfo, cdn, cdnl);
    }

    private ClientDeliveryNote createCDNForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort) throws ServerArchipelException {
        long clientID = uriScanInfo.getClientID();
        Client client = new Client(clientID);
        client.setPresortNumber(pdClient.getPresortNumber(clientID));
        Customer customer = new Customer(uriScanInfo.getCustomerID());
        CustomerResidentialSettings customerResidentialSettings = new CustomerResidentialSettings();
        customerResidentialSettings.setPresortCustomer(presort);
        customer.setCustomerResidentialSettings(customerResidentialSettings);
        client.setCustomer(customer);
        Batch batch = new Batch(batchID);
        ClientDeliveryNote cdn = createClientDeliveryNote(batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, null, 10, false, false, false, session.getCurrentBusinessUnit(), false);
        // Box numbers continue after the highest in the batch; with presort only the client's
        // presort group counts, otherwise group 0. For example, highest 5 gives box 6.
        cdn.setBoxNumber(pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), presort ? client.getPresortNumber() : 0) + 1);
        // The caller sees the new box number through uriScanInfo.
        uriScanInfo.setBoxNumber(cdn.getBoxNumber());
        pdClientDeliveryNote.create(cdn);
        return cdn;
    }

    private ClientDeliveryNote updateCDNLForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean isSimulateInscan) throws ServerArchipelException {
        ClientDeliveryNote mainCDN = pdClientDeliveryNote.getClientDelNoteForExtraBox(uriScanInfo.getClientID(), batchID, uriScanInfo.getId());
        ClientDeliveryNoteLine mainCDNL = pdClientDeliveryNoteLine.getClientDeliveryNoteLine(mainCDN.getID(), uriScanInfo.getProductID(), uriScanInfo.getSizeID(), uriScanInfo.getFinishingMethodID());

        // An all-zero line is deleted instead of decremented.
        if (mainCDNL.getQtyScannedIn() == 0 && mainCDNL.getQtyScannedOut() == 0 && mainCDNL.getQtyCountedIn() == 0 && mainCDNL.getQtyCountedOut() == 0) {
            pdClientDeliveryNoteLine.remove(mainCDNL);
        } else {
            mainCDNL.setQtyScannedOut(mainCDNL.getQtyScannedOut() > 0 ? mainCDNL.getQtyScannedOut() - 1 : 0);
            if (isSimulateInscan) {
                pdBatch.loadInfo(mainCDNL.getClientDeliveryNote().getBatch());
                // Inscan quantities are only adjusted for batches with origin below 4, matching
                // the same test when the new line is created.
                if (mainCDNL.getClientDeliveryNote().getBatch().getOrigin() < 4) {
                    mainCDNL.setQtyScannedIn(mainCDNL.getQtyScannedIn() > 0 ? mainCDNL.getQtyScannedIn() - 1 : 0);
                }
            }
            pdClientDeliveryNoteLine.store(mainCDNL);
        }
        return mainCDN;
    }

    private void updateCDNLSForExtraBox(URIScanInfo uriScanInfo, ClientDeliveryNoteLine cdnl, boolean isSimulateInscan) throws ServerArchipelException {
        ClientDeliveryNoteLineScan cdnls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScan(uriScanInfo.getId());
        cdnls.setOutscanClientDeliveryNoteLine(cdnl);
        if (isSimulateInscan) {
            pdBatch.loadInfo(cdnl.getClientDeliveryNote().getBatch());
            if (cdnl.getClientDeliveryNote().getBatch().getOrigin() < 4) {
                cdnls.setInscanClientDeliveryNoteLine(cdnl);
            }
        }
        pdClientDeliveryNoteLineScan.store(cdnls);
    }

    private void updateRISForExtraBox(URIScanInfo uriScanInfo, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl) throws ServerArchipelException {
        long lastScanID = pdResidentialItemScan.getLastResidentialItemScanID(uriScanInfo.getId());
        pdResidentialItemScan.updateForExtraBox(lastScanID, cdn.getNoteNumber(), cdnl.getID());
    }

    private ClientDeliveryNoteLine createClientDeliveryNoteLineForExtraBox(ClientDeliveryNote cdn, URIScanInfo uriScanInfo, boolean isSimulateInscan) throws ServerArchipelException {
        ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine();
        cdnl.setClientDeliveryNote(cdn);
        // Origin 4 marks the line created for the extra box.
        cdnl.setOrigin(4);
        cdnl.setProduct(new Product(uriScanInfo.getProductID()));
        cdnl.setSizeDefinition(new SizeDefinition(uriScanInfo.getSizeID()));
        cdnl.setFinishingMethod(new FinishingMethod(uriScanInfo.getFinishingMethodID()));
        cdnl.setQtyScannedOut(1);

        if (isSimulateInscan) {
            pdBatch.loadInfo(cdnl.getClientDeliveryNote().getBatch());
            if (cdnl.getClientDeliveryNote().getBatch().getOrigin() < 4) {
                // Under simulated inscan the new line also counts as scanned in, mirroring the
                // decrement on the main line.
                cdnl.setQtyScannedIn(1);
            }
        }
        cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(uriScanInfo.getCustomerID(), uriScanInfo.getProductID()));
        cdnl.setID(pdClientDeliveryNoteLine.create(cdnl));
        return cdnl;
    }

    public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
        SortingCabinetBox sortingCabinetBox = pdSortingCabinetBox.getSortingCabinetBox(workstationID, customerID);
        // An existing box for this customer is reused; otherwise the lowest free number is
        // assigned.
        return sortingCabinetBox != null ? sortingCabinetBox.getBoxNumber() : getUnusedBoxNumber(workstationID);
    }

    public Integer getUnusedBoxNumber(long workstationID) throws ServerArchipelException {
        ArrayList<Integer> al = pdSortingCabinetBox.loadAllBoxNumbers(workstationID);
        int x, length = al.size();

        // first gap in the sorted box numbers, starting at 1
        if (length == 0 || al.get(0).intValue() != 1) {
            return 1;
        } else {
            for (x = 0; x < length - 1; x++) {
                if (al.get(x).intValue() + 1 != al.get(x + 1).intValue()) {
                    return al.get(x).intValue() + 1;
                }
            }
            return al.get(length - 1).intValue() + 1;
        }
    }

    public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
        boolean ret = false;
        UniqueResidentialItem uri = new UniqueResidentialItem(uriID);
        pdUniqueResidentialItem.loadInfo(uri);

        // Returns false when the item already belongs to the real client; true only when the
        // client determined for the batch's customer equals clientRealID.
        if(uri.getClient().getID() == clientRealID)
            return ret;

        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        Client clientRealDetermined = determineClient(uri.getClient().getID(), batch.getCustomer().getID());
        if(clientRealDetermined.getID() == clientRealID)
            return true;

        return ret;
    }
}
