package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
    private PDUniqueItem			   pdUniqueItem;
    private PDDistributionPoint		   pdDistributionPoint;
    private PDUniqueItemFlag		   pdUniqueItemFlag;
    private PDDepartment			   pdDepartment;
    private PDPackingNote			   pdPackingNote;
    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private PDMultiReadScanBatch	   pdMultiReadScanBatch;
    private PDCustomerReasonCode	   pdCustomerReasonCode;
    private PDOrderedUsedORPack		   pdOrderedUsedORPack;
    private PDStatus 				   pdStatus;
    private PDWEBUser				   pdWEBUser;
    private PDBundleSortBox			   pdBundleSortBox;
    private PDTreatmentType			   pdTreatmentType;
    private PDCleanroomBatch 		   pdCleanroomBatch;
    private PDCleanroomBatchContent	   pdCleanroombatchContent;
    private PDUHFConcentrator 		   pdUHFConcentrator;
    private PDUHFReaderStatus 		   pdUHFReaderStatus;
    private PDProductionProcessBuffer  pdProductionProcessBuffer;
    private ServerSessionMgr 	       serverSessionMgr;

    /***
     * Validates a scanned used OR pack for the web user and registers it as an ordered used OR pack.
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public OrderedUsedORPack validateOrderedUsedORPack(final Locale locale, final String idCode, final long customerId,
                                                       final BusinessUnit defaultBusinessUnt, final long webUserId, final String webUserLoginName,
                                                       final WebLanguagesDTO webLanguages) throws ServerArchipelException, ScanException {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
        OrderedUsedORPack ouorp = null;
        try {
            final Session dummySession = serverSessionMgr.createDummySession(null);
            dummySession.setBusinessUnit(defaultBusinessUnt);
            try {
                ServerSessionMgr.startNestedSession(dummySession);
                // The dummy session carries the default business unit and is nested for the lookup
                // and every write below. The finally block always ends it, including when a
                // ScanException is thrown.
                final UniqueItem ui = (UniqueItem) scanService.getUniqueItem(idCode, false, true, false);
                if (ui == null) {
                    throw new ScanException(res.getString("error.errorUINotExists"));
                }

                // The current assignment wins over the last link for both item kinds. When only a
                // link exists, a new DistributionPoint is built from the link's ID alone, and
                // loadDepartmentInfo then fills in its department.
                DistributionPoint distributionPoint = null;
                if (ui instanceof UniqueItemNonPool) {
                    if (((UniqueItemNonPool) ui).getWearerEmployment() != null) {
                        distributionPoint = ((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint();
                    } else if (((UniqueItemNonPool) ui).getLastWearerEmpLink() != null &&
                            ((UniqueItemNonPool) ui).getLastWearerEmpLink().getDistributionPoint() != null) {
                        distributionPoint = new DistributionPoint(((UniqueItemNonPool) ui).getLastWearerEmpLink().getDistributionPoint().getID());
                    }
                }
                if (ui instanceof UniqueItemPool) {
                    if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                        distributionPoint = ((UniqueItemPool) ui).getDistributionPoint();
                    } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                        distributionPoint = new DistributionPoint(((UniqueItemPool) ui).getLastDistributionPointLink().getID());
                    }
                }
                // This runs before the null checks below, so it is reached with a null
                // distribution point when neither the item nor its links carry one.
                pdDistributionPoint.loadDepartmentInfo(distributionPoint);

                // Only pool type 3 is accepted here. The check runs after the distribution point
                // is resolved, so a non-OR-pack item is reported as such even when it also has no
                // distribution point.
                if (ui.getPoolItem() != 3) {
                    throw new ScanException(res.getString("error.errorUINotORPack"));
                }
                if (distributionPoint == null) {
                    //the unique item is not delivered to any distribution point
                    throw new ScanException(res.getString("error.errorUniqueItemWithoutDistributionpoint"));
                }
                // After loadDepartmentInfo, a missing department means the distribution point has
                // no department, and that is reported as a pack delivered to another customer.
                if (distributionPoint.getDepartment() == null) {
                    //the unique item was registered on behalf of other customer
                    throw new ScanException(res.getString("error.errorPackDeliveredToOtherCustomer"));
                }

                // The customer is read from the department row instead of being taken from the
                // unique item. The pack must belong to the caller's customer through the
                // department it was delivered to.
                final SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("DEPARTMENT_ID", 1, Long.valueOf(distributionPoint.getDepartment().getID()), 9);
                final long depCustomerId = ((BigDecimal) pdDepartment
                        .selectOneColumnGeneric("SELECT CUSTOMER_ID FROM DEPARTMENT WHERE 0 = 0", sc)).longValue();
                if (depCustomerId != customerId) {
                    //the unique item was registered on behalf of other customer
                    throw new ScanException(res.getString("error.errorPackDeliveredToOtherCustomer"));
                }

                // Status 40 is the only status that lets the scan proceed. Status 50 gets its own
                // "already scanned" message. Any other status is reported with its description.
                if (!ui.getStatus().getCode().equals("40")) {//If pack does not have status 40, report the reason
                    if (ui.getStatus().getCode().equals("50")) {
                        throw new ScanException(res.getString("error.errorPackAlreadyScanned"));
                    }
                    pdStatus.load(ui.getStatus());
                    final Language webUserLanguage = new Language(webLanguages.getWebUserLanguageID());
                    final Language webUserPlantLanguage = new Language(webLanguages.getWebUserPlantLanguageID());
                    // The description is taken in the web user's language first. If it is missing
                    // or empty, the plant language is used. If both are missing, the message ends
                    // with an empty description.
                    String statusDescription = ui.getStatus().getDescription(webUserLanguage) != null ? ui.getStatus()
                            .getDescription(webUserLanguage).getDescription() : "";
                    if (statusDescription == null || statusDescription.isEmpty()) {
                        statusDescription = ui.getStatus().getDescription(webUserPlantLanguage) != null ? ui.getStatus()
                                .getDescription(webUserPlantLanguage).getDescription() : "";
                    }
                    throw new ScanException(res.getString("error.errorStatusOfPackIs") + " " + statusDescription);
                }
                //Check if web user is authorized for the department/unique item department.
                final boolean checkDep1 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserId, customerId);
                final boolean checkDep2 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserId, customerId, distributionPoint
                        .getDepartment().getID());
                if (checkDep1 && !checkDep2) {
                    throw new ScanException(res.getString("error.errorNotAuthorizedForDep"));
                }
                // One timestamp is shared by the import date and the usage date, so the two always
                // match.
                final Timestamp scanTimestamp = new Timestamp(System.currentTimeMillis());

                ouorp = new OrderedUsedORPack();
                ouorp.setCustomer(ui.getCustomer());
                ouorp.setOrPackIDCode(idCode);
                ouorp.setProduct(ui.getProduct());
                ouorp.setSizeDefinition(ui.getSizeDefinition());
                ouorp.setFinishingMethod(ui.getFinishingMethod());
                ouorp.setImportDate(scanTimestamp);
                // The department is set three times. The item's department is overwritten by the
                // distribution point's department at line 174, and that is set again at line 179
                // to the same value. The customer from line 160 is likewise replaced at line 180
                // by the caller's customer.
                ouorp.setDepartment(ui.getDepartment());
                ouorp.setDistributionPoint(distributionPoint);
                ouorp.setUniqueItemID(ui.getID());
                final WEBUser webuser = new WEBUser(webUserId);
                webuser.setLoginName(webUserLoginName);
                ouorp.setWebUser(webuser);
                // The input string holds the login name cut to 43 characters.
                ouorp.setInputString(webuser.getTruncatedLoginName(43));
                ouorp.setUsageDate(scanTimestamp);
                ouorp.setDepartment(distributionPoint.getDepartment());
                ouorp.setDeliveryPoint(distributionPoint.getDeliveryPoint());
                ouorp.setProcessStatus(0);
                final long buId = pdOrderedUsedORPack.getORServicingBUId(ui.getBusinessUnit().getID());
                ouorp.setOrServicingBu(new BusinessUnit(buId));
                ouorp.setDepartment(ouorp.getDistributionPoint().getDepartment());
                ouorp.setCustomer(new Customer(customerId));

                // The lookup passes webUserId together with process status 0. The other-user
                // branch below fires only when the returned record's web user differs from the
                // caller.
                final OrderedUsedORPack dbOuorpRecord = pdOrderedUsedORPack.getOrderedUsedORPackIdForWebUser(ouorp
                        .getUniqueItemID(), 0, webUserId);
                if (dbOuorpRecord != null) {
                    //OrderedUsedORPack already exists
                    if (dbOuorpRecord.getWebUser().getID() != webUserId) {
                        throw new ScanException(res.getString("error.errorUIScannedForOtherUser"));
                    } else {
                        // Box number -999 marks a duplicate scan by the same user, so callers can
                        // tell it apart from real errors that carry only a message.
                        final ScanException se = new ScanException("OrderedUsedORPack already exists!");
                        se.setBoxNumber(-999);
                        throw se;
                    }
                }

                ouorp.setID(pdOrderedUsedORPack.create(ouorp));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        } catch (ScanException ex) {
            throw ex;
        } catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
        }
        return ouorp;
    }

    public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException {
        return scanService.getActiveTreatmentTypesForBatch();
    }

    /**
     * Closes the cleanroom batch with the passed status and timestamp.
     */
    @AbsTransactional(doCommit = true)
    public void closeCleanroomBatch(final CleanroomBatch batch, final int status, final long timestamp)
            throws ServerArchipelException {
        scanService.closeCleanroomBatch(batch, status, timestamp);
    }

    @AbsTransactional(doCommit = true)
    public void completeCleanroomBatch(final long batchID, final int status, final long timestamp,
                                       final String washCycleNumber) throws ServerArchipelException {
        // The status and timestamp parameters are not passed on. Only the batch ID and wash cycle
        // number reach the service.
        scanService.completeCleanroomBatch(batchID, washCycleNumber);
    }

    public List<CleanroomBatchContent> getCleanroomBatchContents(final SelectionCriteria sc)
            throws ServerArchipelException {
        return scanService.getCleanroomBatchContents(sc);
    }

    public int countCleanroomBatchContentsForBatch(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        return pdCleanroombatchContent.countBatchContent(cleanroomBatch);
    }

    /**
     * Returns the treatment types that can be applied to a UI during inscan for cleanroom
     * The returned is depending on the UI that is provided
     */
    public List<TreatmentType> getTreatmentTypesForUIForInscanInCleanroomBatch(final String primaryID)
            throws ServerArchipelException {
        // PLPC-level treatment types take precedence. The product level is queried only when the
        // PLPC level returns null or an empty list. The result may still be null.
        List<TreatmentType> list = null;
        list = pdTreatmentType.getTreatmentTypesForUIFromPLPCLevel(primaryID);
        if (list == null || list.isEmpty()) {
            list = pdTreatmentType.getTreatmentTypesForUIFromProductLevel(primaryID);
        }
        if (list != null && !list.isEmpty()) {
            for (final TreatmentType tt : list) {
                pdTreatmentType.load(tt);
            }
        }
        return list;
    }

    /**
     * Changes treatmenttype on the cleanroom batch.
     */
    @AbsTransactional(doCommit = true)
    public void changeTreatmentType(final CleanroomBatch batch) throws ServerArchipelException {
        // Only the TREATMENTTYPE_ID column of the batch row is updated. Other batch fields on the
        // passed object are not stored.
        pdCleanroomBatch.updateColumn("CLEANROOMBATCH", "CLEANROOMBATCH_ID", Long.valueOf(batch.getID()),
                "TREATMENTTYPE_ID", Long.valueOf(batch.getTreatmentType().getID()), 2);
    }

    /**
     * Returns the Cleanroombatch for UI (primaryID) and with the provided status
     *
     * @param batchstatus
     *            status of the Cleanroombatch that has to be searched
     * @param primaryid
     *            PrimaryID of the UI
     * @return List<CleanroomBatch>
     */
    public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(final int batchstatus, final String primaryid)
            throws ServerArchipelException {
        return pdCleanroomBatch.findCleanroomBatchForUIAndStatus(batchstatus, primaryid);
    }

    /**
     * Checks if a wearer inventory is already in a batch.
     *
     * @param strSearchField
     * @param searchIds
     * @return boolean True if it is in a batch.
     * @throws ServerArchipelException
     */
    public boolean isWearerInventoryInBatch(final String strSearchField, final long[] searchIds)
            throws ServerArchipelException {
        return pdCleanroomBatch.isWearerInventoryInBatch(strSearchField, searchIds);
    }

    /**
     * Rejects a cleanroom batch.
     */
    @AbsTransactional(doCommit = true)
    public void rejectCleanroomBatch(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        scanService.rejectCleanroomBatch(cleanroomBatch);
    }

    @AbsTransactional(doCommit = true)
    public void executeTreatmentOnCleanroomBatch(final CleanroomBatch cleanroomBatch, final TreatmentType treatmentType)
            throws ServerArchipelException {
        // The batch is loaded before the new treatment type is set, so fields changed on the
        // passed object other than the treatment type are overwritten from storage before the
        // store.
        pdCleanroomBatch.load(cleanroomBatch);
        cleanroomBatch.setTreatmentType(treatmentType);
        pdCleanroomBatch.store(cleanroomBatch);
        final SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatch.getID()), 9);
        final List<CleanroomBatchContent> batchContents = pdCleanroombatchContent
                .getCollection(sc);
        if (batchContents != null) {
            for (final CleanroomBatchContent cbc : batchContents) {
                pdUniqueItem.load(cbc.getUniqueItem());
                final UniqueItem ui = cbc.getUniqueItem();
                // Every flag carrying a treatment type is removed, both from the in-memory item
                // through the iterator and in storage, clearing earlier treatment flags for each
                // item in the batch. Removing through the iterator avoids a
                // ConcurrentModificationException.
                Iterator<UniqueItemFlag> it = ui.getAllUniqueItemFlags().iterator();
                while (it.hasNext()) {
                    final UniqueItemFlag uif = it.next();
                    if (uif.getTreatmentType() != null) {
                        it.remove();
                        pdUniqueItemFlag.removeUniqueItemFlag(ui.getID(), uif.getID());
                    }
                }
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void cloneBatch(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        scanService.cloneBatch(cleanroomBatch);
    }

    @AbsTransactional(doCommit = true)
    public void addTreatmentScanAndCharacteristics(final CleanroomBatch cleanroomBatch,
                                                   final ArrayList<TreatmentScan> characteristics, final boolean storeCharacteristics) throws ServerArchipelException {
        scanService.addTreatmentScanAndCharacteristics(cleanroomBatch, characteristics, storeCharacteristics);
    }

    public BundleSortBox getBundleSortBoxWithContents(final long uniqueItemID, final long productID,
                                                      final long sizeID, final long customerID) throws ServerArchipelException {
        return pdBundleSortBox.getBundleSortBoxWithContents(uniqueItemID, productID, sizeID, customerID);
    }

    public boolean existsBundleSortBoxContent(final long uniqueItemID) throws ServerArchipelException {
        return pdBundleSortBox.existsBundleSortBoxContent(uniqueItemID);
    }

    @AbsTransactional(doCommit = true)
    public void clearBox(final long id) throws ServerArchipelException {
        BundleSortBox bsb = null;
        // The unique items are updated before the box row is removed.
        pdBundleSortBox.updateUIWhenRemoveBundleSortBox(id);
        pdBundleSortBox.remove(id);
    }

    public ArrayList<BundleSortBox> getAllBundleSortBoxes(final SelectionCriteria sc) throws ServerArchipelException {
        return pdBundleSortBox.getCollection(sc);
    }

    public TreatmentScan findTreatmentScanForCleanroomBatch(final CleanroomBatch cleanroomBatch)
            throws ServerArchipelException {
        return scanService.findTreatmentScanForCleanroomBatch(cleanroomBatch);
    }

    public boolean hasClone(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        return scanService.hasClone(cleanroomBatch);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList processIssueItemsForBundleSortScan(final int qty, final String primaryID,
                                                        final long productID, final long sizeID, final int poolType, final long customerID, final int qualityGradeType,
                                                        final long reasonCodeID, final boolean printLabels, final long bundleSortBoxID, final int bundleQuantity)
            throws ServerArchipelException {
        // The result holds three entries in a fixed order: the issue result, the sort box or null,
        // and the created bundle codes. Callers read them by position.
        final ArrayList result = new ArrayList(3);
        final ScanProcedures scanProcedures = getScanProcedures();
        result.add(scanProcedures.issueItemsForBundleSortScan(qty, primaryID, productID, sizeID, poolType,
                customerID, qualityGradeType, reasonCodeID, printLabels, bundleSortBoxID));
        ArrayList<String> bundles = new ArrayList<>(1);
        // The lookup uses -1 as the unique item ID, so the box is found by product, size and
        // customer.
        BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents(-1L, productID, sizeID, customerID, true);
        // Once the box holds at least bundleQuantity items, bundles are created from all its
        // contents. The box is then returned as null, signalling that it was turned into bundles.
        // Otherwise the box is returned with an empty bundle list.
        if (bsb != null && bsb.getNumberOfItems() >= bundleQuantity) {
            bundles = getScanProcedures().createBundles("", true, 1, customerID, productID, sizeID, -1L,
                    bsb.getNumberOfItems(), bundleQuantity, bsb.getAllBundleSortBoxContents());
            bsb = null;
        }
        result.add(bsb);
        result.add(bundles);
        return result;
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public ArrayList processBundleSortScan(final long uniqueItemID, final ArrayList scanFlags,
                                           final boolean accept, final int bundleQuantity) throws ServerArchipelException, ScanException {
        // The result holds two entries in a fixed order: the sort box and the bundle codes. Unlike
        // the issue variant, the box is returned even after bundles are created from it.
        final ArrayList result = new ArrayList(2);
        final ScanProcedures scanProcedures = getScanProcedures();
        final UniqueItem uniqueItem = scanProcedures.processBundleSortScan(uniqueItemID);
        ArrayList<String> bundles = new ArrayList<>(1);
        final BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents(uniqueItem.getID(), -1L, -1L, -1L);
        if (bsb != null && bsb.getNumberOfItems() >= bundleQuantity) {
            bundles = scanProcedures.createBundles("",
                    true,
                    1,
                    uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L,
                    uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L,
                    bsb.getNumberOfItems(),
                    bundleQuantity,
                    bsb.getAllBundleSortBoxContents());
        }

        result.add(bsb);
        result.add(bundles);

        return result;
    }

    public void setCurrentBatchJob(final BatchJob bj) throws ServerArchipelException {
        getSession().setCurrentBatchJob(bj);
    }

    public ArrayList<CustomerReason> getAllCustomerReasonCodes(final SelectionCriteria sc) throws ServerArchipelException {
        return pdCustomerReasonCode.getCollection(sc);
    }

    public ArrayList<Customer> getAllCustomersForReasonCode(final SelectionCriteria sc)
            throws ServerArchipelException {
        return pdCustomerReasonCode.getAllCustomersForReasonCode(sc);
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerReasonCodes(final ArrayList customerReasonCodes) throws ServerArchipelException {
        pdCustomerReasonCode.updateCustomerReasonCodes(customerReasonCodes);
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomerReasonCodes(final long customerID, final long reasonCodeID)
            throws ServerArchipelException {
        pdCustomerReasonCode.deleteCustomerReasonCodes(customerID, reasonCodeID);
    }

    public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(
            final long childPackingNoteNumber) throws ServerArchipelException {
        return scanService.findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(childPackingNoteNumber);
    }

    public boolean hasDeliveryScansForPackingNote(final long packingNoteNumber) throws ServerArchipelException {
        return pdPackingNote.hasDeliveryScansForPackingNote(packingNoteNumber);
    }

    public int getVirtualNumberMultiRead(final long multiReadScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatch.getVirtualNumber(multiReadScanBatchID);
    }

    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(
            final long multiScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolTrackingOnly(multiScanBatchID);
    }

    public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long parentID)
            throws ServerArchipelException {
        return pdUHFConcentrator.getWorkstationsInUseByUHFConcentrator(parentID);
    }

    @AbsTransactional(doCommit = true)
    public void storeWashCycleNumber(long batchID, String washCycleNumber)
            throws ServerArchipelException {
        pdCleanroomBatch.storeWashCycleNumber(batchID, washCycleNumber);
    }

    @AbsTransactional(doCommit = true)
    public void updateStatusForAttendedUhfReaderConfiguration(long uhfReaderConfigurationId, int status)
            throws ServerArchipelException {
        // IDs of zero or less mean no reader configuration, and the call does nothing.
        if (uhfReaderConfigurationId <= 0) return;
        UHFReaderStatus uhfReaderStatus = pdUHFReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
        uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
    }

    public List<Workstation> getScanStationsFeedingThisBuffer(long parentID) throws ServerArchipelException {
        return pdProductionProcessBuffer.getScanStationsFeedingThisBuffer(parentID);
    }

}
