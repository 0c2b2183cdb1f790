package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so per-scan fields such as scanMode,
 * currentRaggedItem and currentGarmentBatch are not shared between callers.
 */
@Service @Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;



    /**
     * Loads and checks a unique item for in-scan and fills in the related data the scan needs:
     * product, wash process, route or delivery date, flags and garment batch box. Any failed check
     * throws ScanException. When plantProcess is set, the passed ui is used as given and the
     * database lookup is skipped.
     */
    public UniqueItem getUniqueItemForInScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log, boolean importPoolInscan, Date scanDate, long dpForPool, long cleanroomBatchId) throws ServerArchipelException, ScanException {
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        boolean reissueragged = isReissueRaggedItem();
        UniqueItem uniqueItem = null;
        UniqueORPack uniqueORPack = null;
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");

        int deliveryDetermination = getDeliveryDetermination();

        if (plantProcess == null) {
            try {
                if (databaseSettingsCache.isScansExtraloggingEnabled())
                {
                    ExceptionHandlerServer.addToLog("=====================================================================");
                    ExceptionHandlerServer.addToLog(" BEFORE getUniqueItemByIDCodeCheckForORBU: " + " TIME: " + LocalDateTime.now().format(dateFormat));
                }
                uniqueItem = getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, true, true, false, false);
                if (databaseSettingsCache.isScansExtraloggingEnabled())
                    ExceptionHandlerServer.addToLog(" AFTER getUniqueItemByIDCodeCheckForORBU: " + uniqueItem.getPrimaryID()+ " TIME: " + LocalDateTime.now().format(dateFormat));
            } catch (ServerArchipelException e) {
                //introduce unique item according to pdUniqueItem.
                if (!importPoolInscan) {
                    //Check if the uniqueitem is in the wrong BU
                    if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0)
                    {
                        // Item is linked to another business unit. It is re-read as a pool item,
                        // given a scan with code 98 and committed, but the original exception is
                        // still rethrown below, so the caller sees the error while the scan stays
                        // stored.
                        long id = pdUniqueItem.getUniqueItemID(IDCode, false);
                        uniqueItem = new UniqueItemPool(id);
                        pdUniqueItem.loadInfo(uniqueItem);

                        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                        pdUniqueItemFixedInfo.loadInfo(uif);
                        uniqueItem.setUniqueItemFixedInfo(uif);
                        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                        // Items without route information get no route.
                        try {
                            // A missing or failing route load is swallowed on purpose, and the
                            // item is stored without a route rather than aborting the scan.
                            pdUniqueItemRoute.loadInfo(uir, false);
                            uniqueItem.setUniqueItemRoute(uir);
                            if(uir.getLastInRoute() != null)
                                pdRoute.loadInfo(uir.getLastInRoute());
                        } catch (Exception e2) {
                            uniqueItem.setUniqueItemRoute(null);
                        }

                        // The last scan date must be set before storeInfo, so the stored row and
                        // the web service transaction carry the new date.
                        uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
                        pdUniqueItem.storeInfo(uniqueItem);
                        long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

                        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 98);
                        scan.setIssueDate(new java.sql.Date(System.currentTimeMillis()));
                        scan.setDaysLate(0);

                        if(uniqueItem.getUniqueItemRoute() != null) {
                            scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
                        }

                        // The scan has to be created before updateScanID, because that call needs
                        // the generated scan ID.
                        pdScan.create(scan);
                        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
                        // Committed here because the throw below leaves this method; without this
                        // commit the introduced item and its scan would not be kept.
                        Transaction.commit();
                    }
                    // Check if this is a ragged-listed uniqueitem
                    if (reissueragged && (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0)) {  //Checks on the text of the message, don't think that is a nice solution.
                        RaggedItem rag = pdRaggedItem.getRaggedItem(IDCode, businessUnitID);
                        if (rag != null)
                        {
                            // Kept in a field so the caller can offer reissue of the rag after
                            // catching the rethrown exception.
                            currentRaggedItem = rag;
                            // Rag reasons that allow reissue are marked in the message.
                            if (rag.getRagReason().isAllowReIssue())
                                e.setOriginalMessage(e.getOriginalMessage().concat("reissue"));
                        }
                    }
                }
                // Always rethrown, including after the item was introduced into this business unit
                // or the message was marked for reissue.
                throw e;
            }
        } else {
            // With a plant process the caller provides the item, and none of the lookup or
            // introduction above runs.
            uniqueItem = ui;
        }

        // In scan mode 5 the same item may not be scanned into the same cleanroom batch twice.
        if ((scanMode == 5) && (cleanroomBatchId > 0)) {
            if (pdCleanroomBatchContent.existsInscanRecordForCurrentBatch(cleanroomBatchId, uniqueItem.getID()))
                throw new ScanException(res.getString("msgInCurrentBatch"));
        }

        // Load the free extra garment flag of a non-pool item
        if (uniqueItem instanceof UniqueItemNonPool) {
            // No row means the item is not a free extra garment.
            String freeExtra = null;
            try {
                freeExtra = (String) HelperService.getObjectByCode("UNIQUEITEMNONPOOL", "FREEEXTRAGARMENT", 1,
                        new String[]{"UNIQUEITEM_ID"}, new Object[]{Long.valueOf(uniqueItem.getID())});
            } catch (ExhaustedResultSetException e) {
                freeExtra = "N";
            }
            ((UniqueItemNonPool) uniqueItem).setFreeExtraGarment("Y".equals(freeExtra));
        }

        if (importPoolInscan && uniqueItem.getPoolItem() != 1)
            throw new ScanException(res.getString("msgScan_not_accepted2"));
        if ((uniqueItem instanceof UniqueItemPool) && (scanMode == 5) && (dpForPool <= 0))
            throw new ScanException(res.getString("msgNoConsPointDefined"));

        pdStatus.loadInfo(uniqueItem.getStatus());
        // Only statuses 20, 30 and 70 may be scanned in; packs (pool item 3) skip this check and
        // get their own status rules below.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")) && !uniqueItem.getStatus().equals(getStatus("70")) && (uniqueItem.getPoolItem() != 3))
            throw new ScanException(res.getString("msgItem_is_not_in"));
        pdStay.loadInfo(uniqueItem.getStay());

        long ragStatusID = appServerCache.getStatusID("UI", "40", getSession().getLocale());
        // The "&& true" has no effect; the expression reduces to: previous status is rag (UI 40)
        // and the reissue flag is set.
        boolean reissueRag = (uniqueItem.getPrevStatus() != null) && (uniqueItem.getPrevStatus().getID() == ragStatusID) && (reissue && true);

        // Reject a repeated in-scan within the allowed hour interval.
        if (!reissueRag && (uniqueItem.getStay().getStayNr() == 30)) {
            // With no previous in-scan date there is nothing to compare against, so the hour check
            // is skipped. If scanDate is null it falls back to now; for example, a last in-scan 2
            // hours ago with an interval of 4 is rejected.
            if (uniqueItem.getLastInScanDate() != null) {
                if (scanDate == null)
                    scanDate = new java.util.Date();
                if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate) < inscanAllowHourInterval) {
                    ScanException scanException = new ScanException(res.getString("msgID_Code_was_scanned") + inscanAllowHourInterval + res.getString("msghours_before_"));
                    // The flag lets the caller tell this interval rejection apart from other scan
                    // errors.
                    scanException.setHoursIntervalException(true);
                    throw scanException;
                }
            }
        }

        // Check if the Pack has the correct Status.
        if (uniqueItem.getPoolItem() == 3) {
            // A pack with status 50 but no distribution point was used without being delivered.
            // The cast assumes packs are always UniqueItemPool.
            if (uniqueItem.getStatus().getCode().equals("50") && ((UniqueItemPool) uniqueItem).getDistributionPoint() == null) {
                throw new ScanException(res.getString("msgPackIsUsedButNotDelivered"));
            } else if (uniqueItem.getStatus().getCode().equals("30"))
            {
                ScanException se = new ScanException(res.getString("msgPack") + " " + uniqueItem.getPrimaryID() + " " + res.getString("msgHasStatus") + " " + ((uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()) != null) ? uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription() : ""));
                // Status 30 is marked with box number -999 so the caller can handle it separately
                // from the other pack status errors.
                se.setBoxNumber(-999);
                throw se;
            } else if (!(uniqueItem.getStatus().getCode().equals("40") || uniqueItem.getStatus().getCode().equals("50"))) {
                ScanException se = new ScanException(res.getString("msgPack") + " " + uniqueItem.getPrimaryID() + " " + res.getString("msgHasStatus") + " " + ((uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()) != null) ? uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription() : ""));
                throw se;
            } else if (uniqueItem.getStay().getStayNr() == 50)
                throw new ScanException(res.getString("msgPackAlreadyScannedIn"));
        }

        if (uniqueItem instanceof UniqueItemPool) {
            if(uniqueItem.getPrevStay() != null)
                pdStay.loadInfo(uniqueItem.getPrevStay());

            // A pool item already in stay 30 without a distribution point is a double in-scan,
            // unless its previous stay was 35, it is a rag reissue, or the scan mode is 5.
            if (!reissueRag && (((UniqueItemPool) uniqueItem).getDistributionPoint() == null && uniqueItem.getStay().getStayNr() == 30)
                    && (uniqueItem.getPrevStay() == null || uniqueItem.getPrevStay().getStayNr() != 35) && scanMode!=5)
                    throw new ScanException(res.getString("msgAlreadyScanIn"));
            // Connect the selected distribution point, keeping a link to the previous one.
            if ((scanMode == 5) && (dpForPool > 0)) {
                DistributionPoint selectedDP = new DistributionPoint(dpForPool);
                // The old distribution point is kept as a link before it is replaced by the one
                // chosen for the cleanroom scan.
                DistributionPointLink lastDPLink = ((UniqueItemPool) uniqueItem).getDistributionPoint()==null?null:new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID());
                ((UniqueItemPool) uniqueItem).setLastDistributionPointLink(lastDPLink);
                ((UniqueItemPool) uniqueItem).setDistributionPoint(selectedDP);
            }
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
        }
        // Non-pool items need a batch job on in-scan.
        if(useBatchJob) {
            if(uniqueItem instanceof UniqueItemNonPool) {
                if(useWsp) {
                    // A batch job free for any workstation (-1) is tried first; only if none is
                    // found is one bound to this workstation tried.
                    BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(),-1);
                    if(bj == null) {
                        bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(),getSession().getWorkstation().getID());
                    }
                    if(bj==null){
                        throw new ScanException(res.getString("msgNoBatchFound"));
                    } else {
                        getSession().setCurrentBatchJob(bj);
                    }
                }
                // Without WSP the session must already hold a batch job from earlier.
                if(getSession().getCurrentBatchJob() == null) throw new ScanException(res.getString("msgNoBatchFound"));
                // Check that the department matches.
                Department dept = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
                checkProcessingPlantDepartment(uniqueItem, dept);
            }
        }
        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool) {
            // A missing finishing method is passed as ID 0.
            wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod()==null? 0: uniqueItem.getFinishingMethod().getID());
        }

        if (shouldAttachReplacementFlag(uniqueItem, wi)) {
            Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class).attachAutomaticReplacementFlag((UniqueItemNonPool)uniqueItem, wi);
        }
        if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
            Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class).attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
        }
        // Load the customer's delivery days
        if (databaseSettingsCache.isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog(" BEFORE GET CUSTOMER DELIVERY DAYS: " + " TIME: " + LocalDateTime.now().format(dateFormat));
        if (uniqueItem.getCustomer() != null) {
            // The default business unit, delivery days (type 2 for garments, 1 for linen) and
            // batch sorting are read fresh on each scan; the sorting value is used by the scan
            // mode 2 checks further down.
            uniqueItem.getCustomer().setDefaultBU(new BusinessUnit(HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
            uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));
            uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
            uniqueItem.getCustomer().setGarmentBatchSorting((int) HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "GARMENTBATCHSORTING", Long.valueOf(uniqueItem.getCustomer().getID())));
        }
        if (databaseSettingsCache.isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog(" AFTER GET CUSTOMER DELIVERY DAYS: " + " TIME: " + LocalDateTime.now().format(dateFormat));

        //Load related data of product
        pdProduct.loadInfo(uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());

        if (databaseSettingsCache.isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog(" BEFORE DETERMINE PLPC: " + " TIME: " + LocalDateTime.now().format(dateFormat));
        Product p = new Product();
        // Replaces the parent product with its minimal info. This assumes a parent product is
        // always present.
        p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
        uniqueItem.getProduct().setParentProduct(p);
        //determine product list per customer setting
        ProductListPerCustomer plpc = null;
        // Only determine the plpc when a customer or a distribution point is set.
        if ((uniqueItem.getCustomer() != null) || (dpForPool > 0)) {
            if ((uniqueItem instanceof UniqueItemPool) && (scanMode==5)) {
                plpc = getPLPCForPoolInscanInCleanroombatch(uniqueItem, (m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis())), uniqueItem.getCustomer());
            } else {
                // Items inside an OR pack use the pack's product, size and finishing method to
                // look up the customer setting, not their own.
                uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID());
                if (uniqueORPack != null) {
                    pdUniqueORPack.load(uniqueORPack);
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueItem.getCustomer().getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
                } else if (uniqueItem.getPoolItem() == 3) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem((m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis())), uniqueItem, -1, false, true);
                }
            }

            uniqueItem.setPlpc(plpc);

            if (databaseSettingsCache.isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog(" AFTER DETERMINE PLPC: " + " TIME: " + LocalDateTime.now().format(dateFormat));

            if (databaseSettingsCache.isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog(" BEFORE getProcessingBUByProductGroup+LOAD: " + " TIME: " + LocalDateTime.now().format(dateFormat));
            // A pack's processing business unit follows from its product group and customer, and
            // it replaces the item's own business unit.
            if (uniqueItem.getPoolItem() == 3) {
                BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                pdBusinessUnit.load(bu);
                uniqueItem.setBusinessUnit(bu);
            }
            if (databaseSettingsCache.isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog(" AFTER getProcessingBUByProductGroup+LOAD: " + " TIME: " + LocalDateTime.now().format(dateFormat));
        }

        // Wash process precedence: the customer product list, then plant product settings (only
        // with multi-plant settings), then the product default.
        if ((plpc != null) && (plpc.getWashProcess() != null)) {
            uniqueItem.setWashingProcess(plpc.getWashProcess());
        } else {

            PlantProductSettings pps = null;

            if ((uniqueItem.getBusinessUnit() != null) && (uniqueItem.getBusinessUnit().getPlant() != null)) {
                pps = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueItem.getProduct().getID(), uniqueItem.getBusinessUnit().getPlant().getID());
            }

            if (useMultiPlantSettings && (pps != null) && (pps.getWashProcess() != null)) {
                uniqueItem.setWashingProcess(pps.getWashProcess());
            } else {
                uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
            }
        }

        if ((plpc != null) && (plpc.getDelayedEvenExchange() != 0)) {
            // A non-zero plpc value implies a customer is set, since plpc is only looked up inside
            // the customer-or-distribution-point branch.
            uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
        }

        pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());

        if ((plantProcess == null) && (uniqueItem.getProduct().getImage() == null) && uniqueItem.getProduct().isModel()) // model product image
        {
            pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
            uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
        }

        // The scan date is reset here to the in-scan date or today, which overrides the value
        // passed in and used for the hour check above.
        scanDate = (m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis()));
        if (databaseSettingsCache.isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog(" BEFORE determineAndFillRoute/determineDeliveryDateInscan: " + " TIME: " + LocalDateTime.now().format(dateFormat));
        // For items in an OR pack with status 20 or 30 the route and delivery date are not
        // determined again. Delivery determination 0 fills the route, 1 sets a delivery date, and
        // any other value does neither.
        if (uniqueORPack == null || !(uniqueItem.getStatus().getCode().equals("20") || uniqueItem.getStatus().getCode().equals("30"))) {
            if(deliveryDetermination == 0) {
                determineAndFillRoute(uniqueItem, importPoolInscan, scanDate, plpc, ((plpc != null) && (plpc.getDelayedEvenExchange() == 1)));
            } else if (deliveryDetermination == 1) {
                determineDeliveryDateInscan(uniqueItem, scanDate, plpc, true);
            }
        }
        if (databaseSettingsCache.isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog(" AFTER determineAndFillRoute/determineDeliveryDateInscan: " + " TIME: " + LocalDateTime.now().format(dateFormat));
        //load flags
        if ((plantProcess == null) && !importPoolInscan) {

            if (databaseSettingsCache.isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog(" BEFORE buildFlagsList: " + " TIME: " + LocalDateTime.now().format(dateFormat));
            getFlagsForMultipleDialogs();
            buildFlagsList(uniqueItem, flagOptionsPerDialog.get("InScan"));
            if (databaseSettingsCache.isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog(" AFTER buildFlagsList: " + " TIME: " + LocalDateTime.now().format(dateFormat));
        }

        // Customers set up for garment batch sorting accept non-pool items only in scan mode 2.
        if ((scanMode != 2) && (uniqueItem.getCustomer() != null) && (uniqueItem.getCustomer().getGarmentBatchSorting() != 0) && uniqueItem instanceof UniqueItemNonPool) {
            throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
        }

        if (scanMode == 2) {
            if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint() != null) {
                pdDeliveryPoint.loadInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint());
            }

            // A result above 0 is the box in the current garment batch where the item is already
            // scanned.
            int box = pdGarmentBatchScan.isUniqueItemScannedIn(currentGarmentBatch.getID(), uniqueItem.getID(), 0);
            if (box > 0) {
                ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn"));
                se.setBoxNumber(box);
                throw se;
            }
            int batchNum = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(currentGarmentBatch.getID(), uniqueItem.getID());
            if (batchNum > 0) {
                throw new ScanException(res.getString("msgGarmentScannedInOtherBatch1") + " " + batchNum + " " + res.getString("msgGarmentScannedInOtherBatch3"));
            }
            if (uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getGarmentBatchSorting() == 0) {
                throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));
            }
            if (uniqueItem.getPoolItem() == 1) {
                throw new ScanException(res.getString("msgUniqueItemPool"));
            }

            // Mode 2 is only reached here for non-pool items: pool items (pool item 1) are
            // rejected just above, but this cast would fail for a pack (pool item 3).
            String sortingString = getSortStringForUI((UniqueItemNonPool)uniqueItem);
            if (sortingString == null) {
                throw new ScanException("SortingString for item can not be determined!");
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentbatch", 1, Long.valueOf(currentGarmentBatch.getID()), 9);
            sc.addCondition("customer", 1, Long.valueOf(uniqueItem.getCustomer().getID()), 9);
            sc.addCondition("sortString", 1, sortingString, 9);

            ArrayList boxes = pdGarmentBatchSort.getCollection(sc);
            // No box exists yet for this customer and sort string, so a new one is prepared but
            // not stored. A missing or failing MAXGARMENTBATCHSORT setting becomes 0, which
            // rejects every new box.
            if (boxes.isEmpty()) {
                int noOfBoxes = pdGarmentBatch.getNumberOfBoxesInBatch(currentGarmentBatch.getID());

                int maxGarmentBatchSort = 0;
                try {
                    maxGarmentBatchSort = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "MAXGARMENTBATCHSORT");
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting MAXGARMENTBATCHSORT");
                    maxGarmentBatchSort = 0;
                }
                if (noOfBoxes >= maxGarmentBatchSort) {
                    throw new ScanException(res.getString("msgMaxNumberOfBoxesReached"));
                }

                GarmentBatchSort gbs = new GarmentBatchSort(-1);
                gbs.setGarmentBatch(currentGarmentBatch);
                gbs.setCustomerLink(new CustomerLink(((UniqueItemNonPool)uniqueItem).getCustomer().getID()));
                gbs.setSortString(sortingString);
                gbs.setGarmentBatchSorting(((UniqueItemNonPool)uniqueItem).getCustomer().getGarmentBatchSorting());
                currentGarmentBatch.setCurrentGarmentBatchSort(gbs);
            } else {
                // When several boxes match, the first one is used.
                currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort)boxes.get(0));
            }
        }

        return uniqueItem;
    }

}
