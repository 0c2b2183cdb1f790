package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class ScanProcesses extends ScanProceduresHelper{

    private ServerSessionMgr serverSessionMgr;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void processInScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, BusinessUnit delBU, Timestamp importedTimestamp,
                                      boolean importPoolInscan, boolean fromOutscanSortBatch, CleanroomBatch cleanroomBatch, String container,
                                      double productWeight, long sterilizationDate, long dpForPool) throws ServerArchipelException {
        HashMap uniqueItemUpdatableFields = new HashMap();

        // Pool items with pool code 3 and items found as OR pack contents take a short path: the
        // OR pack inscan is registered and only WashesTotal is raised and stored. No scan record,
        // status change, flag or stay update is made for them.
        if (uniqueItem.getPoolItem() == 3 || pdProductORPack.isORPackContents(uniqueItem.getID()) != null) {
            registerInscanORPack(uniqueItem, 1);
            uniqueItemUpdatableFields.put("WashesTotal", Long.valueOf(uniqueItem.getWashesTotal() + 1));
            helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
            return;
        }

        long webServiceTransactionID = -1;
        boolean scanByRoute = isScanByRoute();
        char countWashesAt = getCountWashesAt();
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        long ragStatusID = appServerCache.getStatusID("UI", "40", getSession().getLocale());
        // A rag reissue needs all three: a previous status, that status being the one cached for
        // code "40", and the reissue field set. The reissue field is cleared at the end of this
        // method, so it affects one inscan only.
        boolean reissueRag = uniqueItem.getPrevStatus() != null && uniqueItem.getPrevStatus().getID() == ragStatusID && reissue;

        // the actual timestamp of current system, except when importing scans then it is the imported timestamp
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        Date today = new java.sql.Date(timestamp.getTime());

        if (importPoolInscan) {
            timestamp = importedTimestamp;
            today = new java.sql.Date(importedTimestamp.getTime());
        }

        Flag flagMaxWashes = getAutomaticFlag(1);

        UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uifi);
        uniqueItem.setUniqueItemFixedInfo(uifi);

        Customer customer = uniqueItem.getCustomer();

        DistributionPoint initialdip = null;
        if(uniqueItem instanceof UniqueItemPool) {
            initialdip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
        }

        // a pool item scanned with a given distribution point gets that distribution point
        if (uniqueItem instanceof UniqueItemPool && dpForPool > 0) {
            setDistributionPointForPoolInCleanroomBatch(uniqueItem, dpForPool);
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
            }
            uniqueItemUpdatableFields.put("LASTDISTRIBUTIONPOINT_LINK_ID", ((UniqueItemPool) uniqueItem).getLastDistributionPoint() == null ? null : ((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID());
            uniqueItemUpdatableFields.put("DISTRIBUTIONPOINT_ID", dpForPool);
        }

        ProductListPerCustomer plpc = null;
        if (customer != null) {
            if (((uniqueItem instanceof UniqueItemPool) && (scanMode == 5))) {
                plpc = getPLPCForPoolInscanInCleanroombatch(uniqueItem, today, customer);
            } else {
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(today, uniqueItem, -1, false, true);
            }
            customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
        }

        boolean completeCheckConfirm = false;
        if (plantProcess == null && !importPoolInscan && scanFlags != null) {
            for (Object o : scanFlags) {
                ScanFlagVO sf = ScanFlagVO.extractVO(o);

                if (!sf.isIncludeInCompletnessCheck() && "Y".equals(sf.getFlagResponse())) {
                    completeCheckConfirm = true;
                }
            }
        }

        uniqueItem.setLastInScanDate(timestamp);
        uniqueItemUpdatableFields.put("LastInScanDate", timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItemUpdatableFields.put("LastScanDate", timestamp);


        // The inscan date defaults to today only when unset. Once set on this instance it stays
        // for later scans handled by the same instance.
        if (m_inscanDate == null) {
            m_inscanDate = new Date(ABSCalendar.getInstance().getTime().getTime());
        }

        // Washes
        long stayID = appServerCache.getStayID(1, 30, getSession().getLocale());

        // On a rag reissue the stay is left as it is, so PrevStay still holds whatever it held
        // before this scan. The washes test below reads PrevStay, so it sees a different value in
        // that case.
        if (!reissueRag) {
            // Stay/Location
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
            uniqueItem.setStayChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
            uniqueItemUpdatableFields.put("StayChangeDate", new java.sql.Timestamp(m_inscanDate.getTime()));
            uniqueItem.setStay(new Stay(stayID));
            uniqueItemUpdatableFields.put("Stay_ID", stayID);
        }

        // Washes count on every inscan when the setting is 'I'. With 'O' they count only when all
        // of these hold: an hour interval above 0, a previous stay equal to the inscan stay, and a
        // first issue date not on the inscan date. The same test is repeated for WashesThisIssue
        // further down, so change both together.
        if ((countWashesAt == 'I') || ((countWashesAt == 'O') && (inscanAllowHourInterval > 0) && (uniqueItem.getPrevStay().getID() == stayID) && (ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0))) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            uniqueItemUpdatableFields.put("WashesTotal", Long.valueOf(uniqueItem.getWashesTotal()));
            int maxWashes = getMaxWashes(uniqueItem, plpc);

            // A maximum of 0 means no limit. The contains check keeps the automatic max-washes
            // flag from being added twice when the item is scanned in again.
            if ((maxWashes <= uniqueItem.getWashesTotal()) && (maxWashes != 0) && (flagMaxWashes != null)) {
                UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, java.sql.Date.valueOf(LocalDate.now()), "");

                uif.setDbFlag('I');

                if (uniqueItem.getAllUniqueItemFlags() == null) {
                    uniqueItem.setAllUniqueItemFlags(new ArrayList());
                }

                if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                    uniqueItem.getAllUniqueItemFlags().add(uif);
                }
            }
        }

        // The setting is read for the plant of the plant process when one is running, otherwise
        // for the plant of the session's current business unit.
        int bringInCircAtInscan = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "BRINGINCIRCATINSCAN");
        boolean putInCircForAssignedDelivered = false;
        if ((bringInCircAtInscan == 1) && (uniqueItem.getStatus().equals(getStatus("30"))) && (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null)) {
            if (uniqueItem.getStartRentFrom() == 3 && uniqueItem instanceof UniqueItemNonPool) {
                putInCircForAssignedDelivered = (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) && pdDeliveryScan.isUniqueItemDelivered(uniqueItem.getID(), ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID());
            }
        }
        // The item moves from assigned to ready in two cases. One is when BRINGINCIRCATINSCAN is
        // 0. The other is when it is 1 and a never-issued item with StartRentFrom 3 has already
        // been delivered to its current wearer employment.
        if (uniqueItem.getStatus().equals(getStatus("30")) && ((bringInCircAtInscan == 0) || putInCircForAssignedDelivered)) {   // if unique-item is on status assigned...
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItemUpdatableFields.put("PrevStatus_id", uniqueItem.getPrevStatus().getID());
            uniqueItem.setStatus(getStatus("20"));      // change status from assigned to ready.
            uniqueItemUpdatableFields.put("Status_ID", uniqueItem.getStatus().getID());
            uniqueItem.setStatusChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
            uniqueItemUpdatableFields.put("StatusChangeDate", uniqueItem.getStatusChangeDate());
            if (accept) {
                // For a plant process the imported timestamp is passed instead of the current one,
                // so circulation starts at the imported scan time.
                putAssignedInCirculation(uniqueItem, today, plantProcess == null ? timestamp : importedTimestamp, 26L, m_inscanDate);
            }
            uniqueItem.setStartRentFrom(1);
            uniqueItemUpdatableFields.put("StartRentFrom", uniqueItem.getStartRentFrom());
            if (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
                if (isReplacementWorkOrder(uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID())) {
                    pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, true);
                }
            }
            if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
                pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, -1, false);
            }
        }

        // A failure while adding the replacement flag is logged and does not stop the inscan.
        try {
            Flag flagShowOnRepl = appServerCache.getAutoFlag(20);
            String freeText = pdUniqueItemFlag.getFreeTextReplacementFlagFutureDate(uniqueItem.getID());

            if (flagShowOnRepl != null && freeText != null) {
                ArrayList allflags = new ArrayList();
                UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagShowOnRepl.getID());
                uniqueItemFlag.setCode(flagShowOnRepl.getCode());
                uniqueItemFlag.setAllDescriptions(flagShowOnRepl.getAllDescriptions());
                uniqueItemFlag.setStartDate(java.sql.Date.valueOf(LocalDate.now()));
                uniqueItemFlag.setSystemUserID(getSession().getSysUserProfile().getID());
                uniqueItemFlag.setTimestamp(java.sql.Timestamp.valueOf(LocalDateTime.now()));
                uniqueItemFlag.setUniqueItemID(uniqueItem.getID());
                uniqueItemFlag.setDbFlag('I');
                uniqueItemFlag.setFreeText(freeText);

                allflags.add(uniqueItemFlag);
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), allflags);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        if (uniqueItem instanceof UniqueItemNonPool uinp) {
            // This must stay identical to the washes test above. Otherwise WashesTotal and
            // WashesThisIssue drift apart.
            if ((countWashesAt == 'I') || ((countWashesAt == 'O') && (inscanAllowHourInterval > 0) && (uniqueItem.getPrevStay().getID() == stayID) && (ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0))) {
                uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
            }
            uinp.setDepositStockLocation("");
        }

        if (uniqueItem.getUnrelatedLoan() != null) {
            UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
            pdUnrelatedLoan.loadInfo(unrelatedLoan);
            unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
            unrelatedLoan.setReturnDate(today);
            pdUnrelatedLoan.storeInfo(unrelatedLoan);

            uniqueItem.setUnrelatedLoan(null);
            uniqueItemUpdatableFields.put("UnrelatedLoan_ID", null);
        }

        // Transaction type is 0 when the scan is not accepted, 27 for an accepted rag reissue and
        // 1 for any other accepted inscan. It is also reused for the temporary assignment update
        // at the end.
        long transactionTypeID = accept ? (reissueRag ? 27L : 1L) : 0L;
        Scan scan = null;

        if (plantProcess == null) {
            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
            scan.setIssueDate(uifi.getLastIssueDate());
            scan.setReasonCode( null);
        } else {
            scan = uniqueItem.makeScan(null, transactionTypeID);
            scan.setBusinessUnit(delBU);
            // Plant process scans are stamped 2000 ms after the imported time, e.g. 10:00:00
            // becomes 10:00:02. This keeps them ordered after the imported event.
            scan.setScanTimestamp( new java.sql.Timestamp( importedTimestamp.getTime() + 2000));    // 2 seconds after the imported timestamp
            scan.setIssueDate(uifi.getLastIssueDate());
            scan.setReasonCode( null);
            if (scanMode == 3) {
                scan.setQualityGrade(null);
            }
        }

        if (isSetInscanDate) {
            // The offset is the negative number of days between the chosen inscan date and the
            // scan date, and 0 when no inscan date was set explicitly.
            scan.setScanDateOffset( getNegDaysBetween(m_inscanDate, new java.sql.Date(timestamp.getTime())));
        } else {
            scan.setScanDateOffset( 0);
        }

        if (reissueRag) {
            scan.setReasonCode( null);
        }

        scan.setDaysLate( 0);

        if (uniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute( uniqueItem.getUniqueItemRoute().getLastInRoute());
        }

        // For imported pool inscans this replaces the +2 seconds stamp with the imported timestamp
        // itself.
        if (importPoolInscan) {
            scan.setScanTimestamp( timestamp);
        }

        // Scans coming from an outscan sort batch get their scan time set back
        if (fromOutscanSortBatch) {
            // This runs after the other timestamp settings, so it wins. 7080000 ms is 118 minutes:
            // a now of 12:00:00 is stored as 10:02:00.
            scan.setScanTimestamp( new Timestamp( timestamp.getTime() - 7080000L));
        }

        if (scanMode == 1 || scanMode == 3 || scanMode == 5) {
            scan.setBatchnumber( batchNumber);
        }

        if (scanMode == 2) {
            scan.setBatchnumber( "" + currentGarmentBatch.getGarmentBatchNumber());
        }
        if (scanMode == 4 && cleanroomBatch != null) {
            scan.setBatchnumber( "" + cleanroomBatch.getCleanRoomBatchNumber());
        }

        if (uniqueItem instanceof UniqueItemPool) {
            UniqueItemPool uip = (UniqueItemPool) uniqueItem;

            // The current distribution point is copied into the last-distribution-point link
            // before it is cleared. Reversing the order would lose it. It is kept only in scan
            // mode 5.
            if (uip.getDistributionPoint() != null) {
                uip.setLastDistributionPointLink(new DistributionPointLink(uip.getDistributionPoint().getID()));
            }

            if (scanMode != 5) {
                uip.setDistributionPoint(null);
            }
            pdUniqueItemLoss.updateReturnedDateForInscan(uip.getID(), java.sql.Date.valueOf(LocalDate.now()));
        }

        if (accept) {
            // No delivery variation is made in scan mode 5 or for plant processes. Initialdip is
            // the pool distribution point captured before dpForPool could replace it.
            if ((plantProcess == null) && ((scanMode != 5) && !skipDVCreation(uniqueItem))) {
                createDeliveryVariation( uniqueItem, plpc, initialdip, false, null);
            }

            if (scanMode == 5 && (uniqueItem instanceof UniqueItemPool)) {
                try {
                    int deliveryDetermination = getDeliveryDetermination();

                    if (deliveryDetermination == 0) {
                        determineAndFillRoute(uniqueItem, importPoolInscan, m_inscanDate, plpc, false);
                    } else if (deliveryDetermination == 1) {
                        determineDeliveryDateInscan( uniqueItem, m_inscanDate, plpc, false);
                    }

                    // getUniqueItemRoute may be null if neither determination ran. The exception
                    // is caught and logged, so the inscan continues without a planned delivery
                    // date.
                    uniqueItem.setPlannedDeliveryDate( uniqueItem.getUniqueItemRoute().getPlannedOutDate());
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else {
                updateUniqueItemRouteInfoForInscan( uniqueItem, scanByRoute);
                uniqueItemUpdatableFields.put("PlannedDeliveryDate", uniqueItem.getPlannedDeliveryDate());
            }

            uniqueItem.setUniqueBundle(null);
            uniqueItemUpdatableFields.put("CURRENTUNIQUEBUNDLE_ID", null);

            if ((scanMode == 1) || (scanMode == 3)) {
                uniqueItem.setBatchNumber( batchNumber);
            } else if (scanMode == 2) {
                uniqueItem.setBatchNumber( "" + currentGarmentBatch.getGarmentBatchNumber());
            } else {
                uniqueItem.setBatchNumber( "");
            }

            uniqueItemUpdatableFields.put("BATCHNUMBER", uniqueItem.getBatchNumber());

            if ((uniqueItem.getBusinessUnit() != null) && (uniqueItem.getBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()) && (getSession().getCurrentBusinessUnit().isOrServicingBU()) && (!systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) || (uniqueItem.getProduct().getOrPackContentsAllowed() != 0))) {
                uniqueItem.setBusinessUnit(getSession().getCurrentBusinessUnit());

                uniqueItemUpdatableFields.put("BUSINESSUNIT_ID", uniqueItem.getBusinessUnit().getID());
            }

            try {
                // When the status changed, the old values are read before the column update so
                // that triggerAfterStore can compare against them. Reading them after the update
                // would find the new values. Update failures are logged, not thrown, so the scan
                // is still created.
                if (uniqueItemUpdatableFields.containsKey("Status_ID")) {
                    // A different version of code is written for 'Inscan with change of status' scenario
                    pdUniqueItem.setUIOldValuesForTriggerAfterStore(uniqueItem.getID());
                    helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
                    pdUniqueItem.triggerAfterStore(uniqueItem);
                } else {
                    helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            // The web service transaction is created before the scan exists. Its scan ID is filled
            // in after pdScan.create below. When the scan is not accepted the ID stays -1.
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

            if (uniqueItem instanceof UniqueItemNonPool) {
                pdUniqueItemNonPool.storeInfo( (UniqueItemNonPool)uniqueItem);
            }

            if (useBatchInscan && (getSession().getWorkstation() != null) && (getSession().getWorkstation().isCreateDelScanAtInscan()) && (uniqueItem instanceof UniqueItemNonPool uinp)) {
                createDeliveryScanAtInscan( uniqueItem, fromOutscanSortBatch, scanByRoute, timestamp, scan, uinp);
            }
        }

        if ((plantProcess == null) && !importPoolInscan) {
            getFlagsForMultipleDialogs();
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("InScan"));
        }

        pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

        if (plantProcess == null) {
            scan.setAllFlags( scanFlags);
        }

        pdScan.create(scan);
        // This must follow pdScan.create, because only then does the scan have an ID.
        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

        // If setting is set, record any items that are scanned in at a distribution point
        boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "RECORDONSITEINVENTORY");
        if (recOnSiteInv) {
            DistributionPoint dip = null;
            Customer cust = null;
            if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                    dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                    pdDistributionPoint.loadRelatedInfo(dip);
                    cust = dip.getDepartment().getCustomer();
                }
            } else if (uniqueItem instanceof UniqueItemNonPool) {
                // Non-pool items are expected to have a wearer employment here. Pool items only
                // count when a last distribution point link exists.
                dip = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint();
                cust = uniqueItem.getCustomer();
            }
            if (dip != null) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(m_inscanDate, cust.getID(), dip.getID(),
                                                                             uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                                                             uniqueItem.getFinishingMethod().getID(), 5, null, -1, true, uniqueItem);
            }
        }

        contractService.setTemporaryRentStopEndDate(uniqueItem, m_inscanDate);

        procedureQuitMat(uniqueItem);

        // create or update sort batch and sort batch contents plan based on inforoute and garment and customer
        if (((useSortingSystem || hasSortingSupport) && isScanByRoute() && ((customer != null && customer.isInscanBasedForecast()) || hasSortingSupport) &&  (outgoingRouteStop != null))) {
            // A sort batch definition on the route stop takes precedence over the one on its
            // route. No sort batch work is done when neither gives a positive ID.
            long sortBatchDefinitionID = 0;
            if (outgoingRouteStop.getSpecificSortBatchDefinition() != null) {
                sortBatchDefinitionID = outgoingRouteStop.getSpecificSortBatchDefinition().getID();
            }
            if (outgoingRouteStop.getRoute() != null) {
                if (sortBatchDefinitionID <= 0) {
                    if (outgoingRouteStop.getRoute().getSortBatchDefinition() != null) {
                        sortBatchDefinitionID = outgoingRouteStop.getRoute().getSortBatchDefinition().getID();
                    }
                }
            }
            if (sortBatchDefinitionID > 0) {
                SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(sortBatchDefinitionID);
                pdSortBatchDefinition.loadInfo(sortBatchDefinition);
                Date sortBatchDate = uniqueItem.getUniqueItemRoute() != null ? uniqueItem.getUniqueItemRoute().getPlannedOutDate() : null;

                // One sort batch is kept per definition and planned out date. An existing batch is
                // reopened by clearing its closing and outscan times.
                SortBatch sortBatch = pdSortBatch.getSortBatchForInscan(sortBatchDefinitionID, sortBatchDate);
                if (sortBatch != null) {
                    sortBatch.setNumberOfGarmentsInscan(sortBatch.getNumberOfGarmentsInscan() + 1);
                    sortBatch.setClosingTime(null);
                    sortBatch.setOutscanTime(null);
                    pdSortBatch.store(sortBatch);
                } else {
                    sortBatch = new SortBatch();
                    sortBatch.setPlant(getSession().getCurrentBusinessUnit().getPlant());
                    sortBatch.setStatus(0);
                    sortBatch.setDay(sortBatchDefinition.getDay());
                    sortBatch.setBatchNumber(sortBatchDefinition.getBatchNumber());
                    sortBatch.setDescription(sortBatchDefinition.getDescription());
                    sortBatch.setSharedBufferRail(sortBatchDefinition.isSharedBufferRail());
                    sortBatch.setByPasssorting(sortBatchDefinition.isByPasssorting());
                    sortBatch.setBatchDate(sortBatchDate);
                    sortBatch.setNumberOfGarmentsInscan(1);
                    sortBatch.setClosingTime(null);
                    sortBatch.setOutscanTime(null);
                    sortBatch.setColor(sortBatchDefinition.getColor());
                    sortBatch.setSortBatchDefinition(sortBatchDefinition);
                    sortBatch.setID(pdSortBatch.create(sortBatch));
                }

                SortBatchContents sortBatchContents = pdSortBatchContents.getSortBatchContentsForInscan(sortBatch.getID(), uniqueItem.getID());

                // On a duplicate inscan the existing content line is refreshed, yet the batch
                // garment count above is still raised by one.
                if (sortBatchContents != null) {    // this is for the duplicate inscans
                    sortBatchContents.setRouteStop(outgoingRouteStop);
                    sortBatchContents.setExpectationLevel(2);

                    sortBatchContents.setLastScanTime(timestamp);
                    sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());

                    pdSortBatchContents.store(sortBatchContents);
                } else {
                    sortBatchContents = new SortBatchContents();
                    sortBatchContents.setSortBatch(sortBatch);
                    sortBatchContents.setIdCode(uniqueItem.getPrimaryID());
                    sortBatchContents.setRouteStop(outgoingRouteStop);
                    sortBatchContents.setCustomer(customer);
                    sortBatchContents.setSortString(determineSortString(customer, uniqueItem, outgoingRouteStop));
                    sortBatchContents.setSequenceNumber(pdSortBatchContents.getNextSequenceNumber(sortBatch.getID()));

                    sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());
                    sortBatchContents.setExpectationLevel(2);

                    sortBatchContents.setLastScanTime(timestamp);
                    sortBatchContents.setUniqueItemID(uniqueItem.getID());
                    // A non-pool item needs a wearer employment here, or this throws.
                    sortBatchContents.setWearer(uniqueItem instanceof UniqueItemNonPool ? ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() : null);

                    sortBatchContents.setPosition(0);
                    pdSortBatchContents.create(sortBatchContents);
                }
            }
        }

        if (useBatchJob && uniqueItem instanceof UniqueItemNonPool && getSession().getCurrentBatchJob() != null &&
            !serverSessionMgr.isBatchJobLockedByAnotherSession(getSession().getCurrentBatchJob(), getSession())) {
            pdBatchJob.load(getSession().getCurrentBatchJob());
            if (getSession().getCurrentBatchJob().getStatus() != 3) {
                Department dep = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();

                long id = 0L;
                try {
                    // check if batchjob content already exists for this batch number and department
                    id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(getSession().getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(dep.getID()));
                } catch (ExhaustedResultSetException ignored) {}

                // and if it doesn't, create a new one
                // and if it exists, get id.
                BatchJobContent bjc = new BatchJobContent();
                if (id <= 0) {
                    bjc.setBatchJob(getSession().getCurrentBatchJob());
                    bjc.setDepartment(dep);
                    bjc.setBulk(false);

                    Date currentDate = Date.valueOf(LocalDate.now());
                    Date delDate = uniqueItem.getPlannedDeliveryDate();
                    Date startDate = m_inscanDate;
                    // Items from an outscan sort batch ignore their planned delivery date. The
                    // next delivery date is searched from tomorrow instead.
                    if (fromOutscanSortBatch) {
                        startDate = ABSDateUtils.getDatePlusDays(currentDate, 1);
                        delDate = null;
                    }

                    if (delDate == null) {
                        delDate = contractService.getNextDeliveryDateWithRouteStop(startDate, dep.getCustomer().getID(), dep.getID(), 0, true,((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID());
                    }

                    bjc.setPlannedDeliveryDate(delDate);
                    bjc.setStatus(1);

                    id = pdBatchJobContent.create(bjc);
                }

                // Remember id
                dep.setBatchJobContentID(id);

                // set workstation for the batch job when workstation control is on and the batch job has none
                if (useWsp && getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getWorkstation() == null) {
                    if (getSession().getWorkstation() != null) {
                        getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
                    }
                    pdBatchJob.store(getSession().getCurrentBatchJob());
                }
            } else {
                // Closed batch jobs, status 3, get no content. The inscan itself is not blocked.
                ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchNumber() + " has status closed, please check it ! ", 2);
            }
        }

        if (scanMode == 2) {
            // An ID of -1 marks a sort that is not stored yet. It must be created before the
            // garment batch scan refers to it.
            if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
                pdGarmentBatchSort.create(currentGarmentBatch.getCurrentGarmentBatchSort());
            }
            GarmentBatchScan gbsc = new GarmentBatchScan(-1);
            gbsc.setGarmentBatch(currentGarmentBatch);
            gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
            gbsc.setUniqueItem(uniqueItem);
            gbsc.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
            gbsc.setScanType(0);

            pdGarmentBatchScan.create(gbsc);
            // The garment batch delivery date only moves earlier, keeping the earliest planned
            // date of its items.
            if (ABSDateUtils.compareSQLDates(currentGarmentBatch.getDeliveryDate(), uniqueItem.getPlannedDeliveryDate()) > 0) {
                pdGarmentBatch.load(currentGarmentBatch);
                currentGarmentBatch.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
                pdGarmentBatch.store(currentGarmentBatch);
            }
        }

        pdUniqueItem.updateORPackStatus(uniqueItem);

        // Remove temporary assignment (in case of pool)
        if (uniqueItem.getPoolItem() == 1 || pdUniqueItem.existsDummyForPoolWearer(uniqueItem.getID())) {
            pdWearerTempAssignment.disconnectPoolGarmentFromTemporaryAssignment(uniqueItem.getID());
        }

        if (uniqueItem instanceof UniqueItemPool && (scanMode != 5)) {
            if (uniqueItem.getLastDistributionPoint() != null) {
                pdUniqueItem.updateDistributionPointForPoolItems(uniqueItem.getID(), uniqueItem.getLastDistributionPoint().getID());
                if (uniqueItem.getRelatedCustomer() == null) {
                    DistributionPoint dp = uniqueItem.getLastDistributionPoint();
                    pdDistributionPoint.loadRelatedInfo(dp);

                    GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                    if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
                        CustomerGarmentDispenser cgd = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                        // Dispenser transactions are made only for general-pool dispensers whose
                        // interface is not 6, and only when the item has no related customer.
                        if (cgd.getInterfaceI() != 6) {
                            long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
                            Timestamp now = Timestamp.valueOf(LocalDateTime.now());

                            GDTransaction gdTransaction = new GDTransaction();
                            gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                            gdTransaction.setGdTransactionType(21);
                            gdTransaction.setCreationDate(now);
                            gdTransaction.setStatus(new Status(gdTransactionStatusID));
                            gdTransaction.setGarmentDispenserCode(gd.getCode());
                            gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                            // Without a last outscan date, the current date is sent as the last
                            // issue date.
                            gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate()  == null ? ABSDateUtils.fromTimestampToDate(now) : ABSDateUtils.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                            gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                            gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                            gdTransaction.setNumberOfWashings(0);
                            gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                            gdTransaction.setChangesPerWeek(0);
                            gdTransaction.setPersonalizedItem(false);
                            gdTransaction.setCredit(0);
                            gdTransaction.setCustomerOwned(false);
                            pdGDTransaction.create(gdTransaction);
                        }
                    }
                }

            }
        }

        if (cleanroomBatch != null) {
            CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();
            cleanroomBatchContent.setCleanroomBatch(cleanroomBatch);
            cleanroomBatchContent.setUniqueItem(uniqueItem);
            cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
            pdCleanroomBatchContent.create(cleanroomBatchContent);
        }

        if (scanMode == 5) {
            // In scan mode 5 the batch number must be numeric, or Long.parseLong throws.
            pdUniqueItem.updateBatchNumber(uniqueItem.getID(), Long.parseLong(batchNumber));
            // A missing current business unit is passed as -1.
            long cleanroomBatchId = pdCleanroomBatch.getCleanroomBatchID(Long.parseLong(batchNumber), getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1);
            CleanroomBatchCustomer crbcust = createOrUpdateCleanroomBatchCustomer(uniqueItem, sterilizationDate, cleanroomBatchId);
            createCleanroomBatchContent(uniqueItem, container, productWeight, sterilizationDate, scan, cleanroomBatchId, crbcust);
        }

        if (hasItemDispense) {
            // update the latest temporary assignment of the item
            Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

            WearerTempAssignment wearerTempAssignment = pdWearerTempAssignment.getHighestCleanedLowerThanSoiled(uniqueItem.getID(), currentTimestamp);
            if (wearerTempAssignment != null) {
                pdWearerTempAssignment.updateWearerTempAssignment(wearerTempAssignment.getID(), transactionTypeID, currentTimestamp);
            }
        }

        // Cleared so that a rag reissue request does not carry over to the next item.
        reissue = false;
    }

}
