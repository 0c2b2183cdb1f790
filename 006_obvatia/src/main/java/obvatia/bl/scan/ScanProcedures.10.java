package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Rag a unique item from the stock
     *
     * @param forRagBatch
     *            is true if RagBatch function called this procedure else this is a
     *            Quick Ragging
     * @throws ServerArchipelException
     */
    public void ragUniqueItemFromStock(final boolean forRagBatch, final UniqueItem uniqueItem, final RagReason ragReason, boolean modifiedStock, final boolean correction, final ReasonCode reason)
                    throws ServerArchipelException {
        final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        final Date currentDate = Date.valueOf(LocalDate.now());
        final long time = System.currentTimeMillis();
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

        // Create RaggedItem
        RaggedItem rag = uniqueItem.makeRaggedItem(ragReason);
        if (forRagBatch) {
            rag.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
            if (uniqueItem.getLeaseWeeks() != null) {
                rag.setResidualValue(uniqueItem.getResidualValueAmount());
            }
        }

        // Bijwerken reasonCode van RaggedItem
        if (correction) {
            rag.setReasonCode(reason);
        }

        rag.setLastWearerEmploymentLink(uniqueItem.getLastWearerEmpLink());

        // Lease items always have residual value charged; others are charged unless the correction
        // reason, the rag reason or customer ownership rules it out.
        if (uniqueItem.getLeaseWeeks() != null) {
            rag.setResValueCharged(1);
        } else if ((reason != null && !reason.isChargeResidualValue()) || !ragReason.isChargeResidualValue() || uniqueItem.isCustomerOwned()) {
            rag.setResValueCharged(0);
        } else {
            rag.setResValueCharged(1);
        }

        // Create Scan; the transaction type depends on correction, quick rag or rag batch
        long transactionTypeID;
        // Correction wins over the rag mode: 44 for a correction, 40 for quick ragging, 41 for a
        // rag batch. The same ID drives the stock transaction below.
        if (correction) {
            transactionTypeID = 44L;
        } else if (!forRagBatch) {
            transactionTypeID = 40L;
        } else {
            transactionTypeID = 41L;
        }
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

        // Quick ragging clears issue, wearer and distribution point on the scan; a rag batch
        // instead restores the previous stay when one exists.
        if (!forRagBatch) {
            scan.setIssueDate(null);
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
        } else if (uniqueItem.getPrevStay() != null) {
            scan.setStay(uniqueItem.getPrevStay());
        }

        // Vastleggen origineel doel reasoncode
        if (correction)
            scan.setReasonCode(reason);

        // Reset the route and days late, set customer owned and status
        scan.setRoute(null);
        scan.setDaysLate(0);
        scan.setCustomerOwned(uniqueItem.isCustomerOwned());
        scan.setStatus(getStatus("40"));

        // Historie ivm voorraadbeheer
        OutOfStockHistory history = null;
        StockReservationPerGrade srg = null;
        // Stock history, reservation and quantity updates only happen for items that have a stock
        // room location.
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            history = uniqueItem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), ragReason);
            history.setReasoncode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
            if (correction) {
                history.setReasoncode(reason);
            }

            // Verminderen Reservering van de voorraad en SRG
            // locatie/stockregister
            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), uniqueItem.getRelatedCustomer() == null ? 0 : uniqueItem.getRelatedCustomer().getID(),
                            uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());

            if (srg != null) {
                ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srg.getID());
                // Takes one item off the stock quantity for this reservation and location.
                stockRoomService.createOrStoreStockQuantity(srg.getID(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, !modifiedStock);
                if (correction) {
                    StockQuantity sq = new StockQuantity();
                    sq.setStockReservationPerGrade(srg);
                    sq.setStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockQuantity.load(sq);
                    // On a correction, an open stock difference on this location is adjusted by
                    // one as well.
                    if (sq.getStockDifference() != null && (sq.getStockDifference().longValue() != 0)) {
                        pdStockQuantity.updateStockDifference(sq, 1);
                    }
                }

                // Recalculate reservations
                try {
                    int settingRECALCSTOCKRESERVAFTERRAG = 0;
                    settingRECALCSTOCKRESERVAFTERRAG = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");

                    // Reservations are recalculated only when the plant setting is 1 and the stock
                    // register does not use picking; the work order list was read before the
                    // quantity change.
                    if (settingRECALCSTOCKRESERVAFTERRAG == 1 && !pdStockRoom.isStockRegisterPicking(srg.getID())) {
                        garmentService.recalculateReservations(null, woList, null);
                    }
                } catch (Exception exc) {
                    ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
                }

            }

            // Decrease stockvalue if FIFO is active
            // If customerowned no withdraw
            // If Grade is not new no withdraw
            if (srg != null && stockRoomService.hasModuleFifoValuation()) {
                // FIFO stock value is withdrawn only for non customer owned items of a new garment
                // grade.
                if (!uniqueItem.isCustomerOwned() && uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
                    stockRoomService.decreaseStockValueFifo(srg, 1, 3, null, null, null);
                }
            }
        }

        // Create out of circulation history for lease items or if
        // CHARGERVFORRAGFROMSTOCK is active
        int ssChargeRVForRagFromStock = 0;
        // A failed setting lookup is logged and leaves the value at 0, so only lease items then
        // get out of circulation history.
        try {
            ssChargeRVForRagFromStock = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHARGERVFORRAGFROMSTOCK");
        } catch (Exception exc) {
            ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
        }

        OutOfCirculationHistory history2 = null;
        boolean isLeaseItem = uniqueItem.getLeaseWeeks() != null;
        // Out of circulation history is written for lease items always, and for other items only
        // when CHARGERVFORRAGFROMSTOCK is 1.
        if (isLeaseItem || (ssChargeRVForRagFromStock == 1)) {

            history2 = new OutOfCirculationHistory();
            history2.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            history2.setForBusinessUnit(rag.getBusinessUnit());

            history2.setUniqueItem(uniqueItem);
            history2.setOutOfCircDate(timestamp);
            if (forRagBatch) {
                history2.setInCircDate(rag.getFirstIssueDate());
            } else {
                history2.setInCircDate(rag.getLastIssueDate());
            }
            history2.setReasonCode(rag.getReasonCode());
            history2.setQuantity(1);
            history2.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
            history2.setOutOfCircWeek(ABSDateUtils.getWeekNumber(currentDate));
            history2.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(currentDate));
            // Days are rounded up to whole weeks, e.g. 10 days gives 10 / 7.0 = 1.43, stored as 2.
            history2.setWeeksInUsePrevIssue((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
            history2.setWeeksInUseThisIssue(0);
            history2.setNormLifeTime(0);
            history2.setEndDateFullRent(rag.getEndDateFullRent());
            // A non-lease item only reaches here when the setting is 1, so it is charged 100
            // percent; lease items use the item's own residual percentage with nothing entered.
            if (!isLeaseItem) {
                if (ssChargeRVForRagFromStock == 1) {
                    history2.setToBeChargePercentage(100.00);
                    history2.setTheoreticalPercentage(100.00);
                    history2.setEnteredPercentage(100.00);
                }
            } else {
                history2.setToBeChargePercentage(uniqueItem.getResidualValue());
                history2.setTheoreticalPercentage(uniqueItem.getResidualValue());
                history2.setEnteredPercentage(0);
            }
            history2.setRagReason(rag.getRagReason());
            // Customer is resolved in order: last customer, related customer, the non-pool item's
            // customer, then the pool item's last customer from wearer employment; the first
            // non-null wins.
            history2.setCustomer(uniqueItem.getLastCustomer());
            if (history2.getCustomer() == null) {
                history2.setCustomer(uniqueItem.getRelatedCustomer());
            }
            if (history2.getCustomer() == null && uniqueItem instanceof UniqueItemNonPool) {
                history2.setCustomer(((UniqueItemNonPool) uniqueItem).getCustomer());
            }
            if (history2.getCustomer() == null && uniqueItem instanceof UniqueItemPool) {
                history2.setCustomer(((UniqueItemPool) uniqueItem).getLastCustomerFromWearerEmployment());
            }
            if (isLeaseItem) {
                history2.setStatus(5);
            } else {
                // With no customer found, no product list is looked up and the grade rule below
                // cannot apply.
                ProductListPerCustomer plpcUniqueItem = history2.getCustomer() == null ? null
                                : returnToStockService.determinePLPCForResidual(uniqueItem, history2.getCustomer().getID());
                // Status 1 is written when the reason code and rag reason both refuse residual
                // charging, when a loss charge date exists on the wearer inventory or the item,
                // when the item is customer owned, or when the customer's product list charges
                // residual value for new items only and this grade is not new; otherwise status 0.
                if ((history2.getReasonCode() != null && !history2.getReasonCode().isChargeResidualValue()) && (history2.getRagReason() != null && !history2.getRagReason().isChargeResidualValue())
                                || (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerInventory().getLossChargeDate() != null)
                                || (uniqueItem.getUniqueItemFixedInfo().getLossChargeDate() != null) || uniqueItem.isCustomerOwned() || (getChargeResValueForGrade() != 0 && plpcUniqueItem != null
                                                && plpcUniqueItem.isChargeResValueNewOnly() && !uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())) {
                    history2.setStatus(1);
                } else {
                    history2.setStatus(0);
                }
            }
            if (uniqueItem.getLastWearerEmpLink() != null) {
                WearerEmployment we = new WearerEmployment(uniqueItem.getLastWearerEmpLink().getID());
                history2.setWearerEmployment(we);
            }

            history2.setDistributionPoint(uniqueItem.getLastDistributionPoint());
            // Without a last distribution point, the customer's first distribution point is used;
            // with no customer the field stays null.
            if (history2.getDistributionPoint() == null && history2.getCustomer() != null) {
                history2.setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(history2.getCustomer().getID()));
            }
            history2.setProduct(new Product(rag.getProductLink().getID()));
            history2.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
            history2.setWorkstationCode(getSession().getWorkstationCode());
            history2.setCustomerOwned(rag.isCustomerOwned());
            history2.setCustomerRelated(rag.getRelatedCustomer() != null);
            history2.setResidualValue(uniqueItem.getResidualValueAmount());
            // Amount is residual percent of replacement price, e.g. 40 percent of 25.00 gives
            // 10.00; a replacement price of zero or less gives 0.0 instead.
            history2.setAmount(uniqueItem.getReplacementPrice() > 0 ? uniqueItem.getResidualValue() * uniqueItem.getReplacementPrice() / 100 : 0.0);
            history2.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
                history2.setStockRoom(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            history2.setPrimaryID(uniqueItem.getPrimaryID());
            history2.setChargeType(3); // OPMERKING:
                                       // (Waarom)
                                       // hard
                                       // op
                                       // 3?
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history2.setRowCode(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history2.setLocationCode(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }
            // This overwrites the reason code set earlier from rag, so on a correction the out of
            // circulation history keeps the item's own reason code, not the correction reason.
            history2.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
        }

        // Store ragged item and scan
        pdRaggedItem.create(rag);
        pdScan.create(scan);

        if(shouldUpdateCleanroomBatchContent()) {
            updateCleanroomBatchContentForUniqueItem(uniqueItem, rag);
        }

        // Remove unique item
        pdUniqueItem.remove(uniqueItem.getID());

        if (srg != null) {
            long stockTransactionID = 0;
            // Bijwerken - registreren stocktransactie
            stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), correction ? reason.getID() : uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID(), -1, true,
                            transactionTypeID, false, new Date(time), new Timestamp(time), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, 0, 0, null, 0, 0.0, rag.getID(), -1, "");

            // Always true here, since transactionTypeID only takes these three values.
            if (transactionTypeID == 41L || transactionTypeID == 40L || transactionTypeID == 44L) {
                pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID());
            }
        }

        // Opslaan historie
        if (history != null) {
            pdOutOfStockHistory.create(history);
        }

        // Opslaan historie Out Of Circ
        if (history2 != null) {
            pdOutOfCirculationHistory.create(history2);
        }

        // Opbouwen/bijwerken residual value history
        if (hasResidualValueHistory) {
            SelectionCriteria sc = new SelectionCriteria();
            // Looks up existing residual value history rows for this unique item.
            sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItem.getID()), 9);

            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
            ResidualValueHistory rvh = null;
            // When a row exists, the first is copied as a new record: ID 0 makes create insert it,
            // with transaction type 4 and a zero amount.
            if (list != null && !list.isEmpty()) {
                rvh = list.get(0);

                rvh.setID(0);
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                // Opslaan jaar en week
                rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
                rvh.setResidualValueAmount(0.0);
            } else {
                rvh = new ResidualValueHistory();
                rvh.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                if (uniqueItem.getProduct() != null) {
                    rvh.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                }
                if (uniqueItem.getSizeDefinition() != null) {
                    rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                }
                rvh.setFinishingMethod(uniqueItem.getFinishingMethod());

                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                // Opslaan jaar en week
                rvh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
                rvh.setBaseCalculationWeeks(0);
                rvh.setReplacementPriceType((byte) 1);
                rvh.setDefinitionType((byte) 1);
                rvh.setReplacementPrice(0.0);

                if (uniqueItem.getCustomer() != null) {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(Date.valueOf(LocalDate.now()), uniqueItem.getCustomer().getID(), uniqueItem.getProduct()
                                    .getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());

                    ResidualValueScheme rvs = null;

                    if (plpc != null) {
                        rvs = plpc.getResidualValueScheme();
                        pdResidualValueScheme.load(rvs);
                    }

                    if (rvs != null) {
                        rvh.setCalculationBasis(rvs.getCalculationBasis());
                    }
                }

                rvh.setResidualValuePercentage(0.0);
                rvh.setResidualValueAmount(0.0);
                rvh.setCurrency(uniqueItem.getUniqueItemFixedInfo().getCurrency());
                rvh.setCalculationWeeks((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
                rvh.setWeeksInCirc((int) ABSNumberUtils.roundUp(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
                // Weeks on stock adds earlier stock days to the days since the last on stock date,
                // rounded up to whole weeks.
                rvh.setWeeksOnStock((int) ABSNumberUtils.roundUp((uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSDateUtils.getDaysBetween(currentDate,
                                uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate())) / 7.0));
                rvh.setWashes(uniqueItem.getWashesTotal());
            }

            pdResidualValueHistory.create(rvh);
        }


    }

    private void updateCleanroomBatchContentForUniqueItem(UniqueItem uniqueitem, RaggedItem rag)
            throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());
        List<Long> cleanroomBatchCompletedIdList = new ArrayList<>();

        // Batch status 2 marks a completed batch
        for(CleanroomBatch cleanroomBatch : cleanroomBatchList) {
            if(cleanroomBatch.getBatchStatus() == 2) {
                cleanroomBatchCompletedIdList.add(cleanroomBatch.getID());
                continue;
            }

            updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
        }

        if(!cleanroomBatchCompletedIdList.isEmpty()) {
            pdCleanroomBatchContent.updateCleanroomBatchContentForUniqueItem(uniqueitem.getID(), rag.getID(), cleanroomBatchCompletedIdList);
        }
    }

    private void updateCleanroomBatchWhenStatusIsNotCompleted(UniqueItem uniqueitem, CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent.getCleanroomBatchCustomerForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());
        // Customer IDs are read before the delete so that customers left without counts or unique
        // items can be removed afterwards.
        pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueitem.getID(), cleanroomBatch.getID());
        for(long cleanroomBatchCustomerId : cleanroomBatchCustomerList) {
            boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);
            boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent.areStillRecordsForCleanroomBatchCustomer(cleanroomBatchCustomerId);

            // A batch customer is removed only when neither count records nor unique item records
            // still refer to it.
            if(!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer) {
                pdCleanroomBatchCust.remove(cleanroomBatchCustomerId);
            }
        }
    }

    /**
     * Items going back to stock leave only non-completed batches; completed batch content is left
     * as it is.
     */
    private void updateCleanroomBatchContentForReturnedToStockItem(UniqueItem uniqueitem) throws ServerArchipelException {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(uniqueitem.getID());
        for(CleanroomBatch cleanroomBatch : cleanroomBatchList) {
            if(cleanroomBatch.getBatchStatus() != 2) {
                updateCleanroomBatchWhenStatusIsNotCompleted(uniqueitem, cleanroomBatch);
            }
        }
    }
}
