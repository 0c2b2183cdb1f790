package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DeliveryVariatonForSoilProcessing;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

    /*
     PD Bean and other class properties
     */
    protected BillingService billingService;
    private PDRouteControl pdRouteControl;
    private PDRoute pdRoute;
    private PDPlant pdPlant;
    private PDUnrelatedLoan pdUnrelatedLoan;
    private PDStop pdStop;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDSoilCountLine pdSoilCountLine;
    private PDCustomerActivities pdCustomerActivities;
    private PDBagTag pdBagTag;
    private PDEmployee pdEmployee;

    private DeliveryVariatonForSoilProcessing deliveryVariatonForSoilProcessing;

    public void processCompleteSoilHeaderBagTag(final SoilCount soilHeader, boolean recordOnSiteInventory, final long customerID) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        final long dipID = soilHeader.getDistributionPoint().getID();
        if (soilHeader.getBagTag() != null) {
            pdBagTag.load(soilHeader.getBagTag());
        }

        List soilLines = soilHeader.getAllSoilLines();
        if (soilLines != null && !soilLines.isEmpty()) {
            Iterator itl = soilLines.iterator();
            while (itl.hasNext()) {
                SoilCountLine soilLine = (SoilCountLine) itl.next();
                pdSoilCountLine.load(soilLine);

                // The keypad count may hold -999; only the difference that is exactly -999 is
                // treated as zero, so a nonzero processed count shifts the marker and it passes
                // through as a real delta.
                int noSoilCount = soilLine.getCountKeyPad() - soilLine.getProcessedSoilCount();
                if (noSoilCount == -999) {
                    noSoilCount = 0;
                }
                int noHeavySoil = soilLine.getCountHeavySoil() - soilLine.getProcessedHeavySoil();
                int noCleanReturn = soilLine.getCountCleanReturn() - soilLine.getProcessedCleanReturn();

                // Lines with no unprocessed change in any of the three counters are skipped, so
                // reprocessing an already processed bag tag writes no history, returned quantity
                // or inventory change.
                if (noSoilCount == 0 && noHeavySoil == 0 && noCleanReturn == 0){
                    continue;
                }

                //soil history for the soil count
                final int qtySoil = noSoilCount + noHeavySoil + noCleanReturn;
                // Each write is wrapped on its own so a failure in the soil history does not stop
                // the returned quantity, delivery variations and on-site inventory for the same
                // line.
                try {
                    writeUpdateSoilHistory(soilHeader, soilLine, customerID, dipID, qtySoil, 0, noHeavySoil, noCleanReturn, 0);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
                // A result of -1 or below means no inactive product list entry matched; returned
                // quantities are then left alone and only delivery variations record the soil.
                long plpcID = this.pdProductListPerCustomer.getMostRecentInactivePLPC(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
                if (plpcID > -1) {
                    pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtySoil);
                }

                try {
                    writeDeliveryVariationsSoilCountBagTag(soilHeader, soilLine, noSoilCount, noHeavySoil, noCleanReturn, res);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // OnSiteInventory
                if (recordOnSiteInventory && qtySoil != 0) {
                    try {
                        // The on-site inventory drops by the total soil quantity, e.g. 5 soil + 2
                        // heavy + 1 clean return adjusts by -8; the literal 4 is passed as the
                        // adjustment kind, the same one used for counted and abused soil
                        // elsewhere.
                        pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID,
                                dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(),
                                soilLine
                                .getFinishingMethod().getID(),
                                4,
                                null, -qtySoil);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
        }

        /*update the Soil Lines*/
        Iterator it = soilHeader.getAllSoilLines().iterator();
        while (it.hasNext()) {
            final SoilCountLine scl = (SoilCountLine) it.next();
            scl.setProcessedSoilCount(scl.getCountKeyPad());
            scl.setProcessedHeavySoil(scl.getCountHeavySoil());
            scl.setProcessedCleanReturn(scl.getCountCleanReturn());
            scl.setDbFlag('U');
        }
        try {
            // If another writer changed the lines first, the stored state is reloaded into the
            // header instead of failing, so the processed counters written above may not be
            // persisted in that case.
            pdSoilCountLine.storeAll(soilHeader.getID(), soilHeader.getAllSoilLines());
        } catch (RecordChangedException ex) {
            List newSoilCountLines = pdSoilCountLine.loadAll(soilHeader.getID());
            BillingService.reloadSoilLines(newSoilCountLines, soilHeader.getAllSoilLines(), soilHeader, 0, true);
        }

        if (soilHeader.getBagTag() != null) {
            final BagTag bt = soilHeader.getBagTag();

            // The bag tag status is set to 1 after its lines are processed; the stop is only
            // closed once no bags remain attached to it.
            pdBagTag.updateColumn("BAGTAG", "STATUS", bt.getID(), Integer.valueOf(1));

            if (bt.getStop() != null) {
                final int nrBags = pdBagTag.getNumberOfBagsAttachedToStop(bt.getStop().getID());

                // Only when the last bag of the stop is processed does the stop and its route
                // control get sorting and soil count status 3.
                if (nrBags == 0) {
                    //soil count has been processed
                    pdStop.updateColumn("STOP", "SORTINGSTATUS", bt.getStop().getID(), Integer.valueOf(3));
                    //mark the soil count of the route control as processed and create next week's route control if needed
                    if (bt.getStop().getRouteControl() != null) {
                        final RouteControl routeControl = bt.getStop().getRouteControl();
                        this.pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(3));
                        // Route control, route and driver are loaded before creating the next
                        // week's route control, which needs them filled in.
                        this.pdRouteControl.loadInfo(routeControl);
                        this.pdRoute.loadInfo(routeControl.getRoute());
                        if (routeControl.getRoute().getDriver() != null) {
                            this.pdEmployee.loadInfo(routeControl.getRoute().getDriver());
                        }
                        RouteControl nextWeekRouteControl = this.pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
                        final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
                        // Next week's route control is created only when none exists and the
                        // ROUTECONTROLCREATION setting is 3 or 4; a unique constraint clash means
                        // another process already created it and is ignored.
                        if (nextWeekRouteControl == null && (settingRouteControl == 3 || settingRouteControl == 4)) {
                            try {
                                this.billingService.createRouteControl(routeControl, false);
                            } catch (UniqueConstrainedException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    public Date processCompleteSoilHeader(final long routeID, SoilHeader soilHeader, boolean futureDeliveryDate, long cleanroomBatchID,
            String customerContainer, Date requiredSterilizationDate) throws ServerArchipelException {
        return processCompleteSoilHeader(routeID, soilHeader, futureDeliveryDate, false, cleanroomBatchID, customerContainer, requiredSterilizationDate);
    }

    /**
     * Returns the delivery date of the last line that went through delivery variations, moved to
     * the next scheduled delivery date when route controls are auto-created or a cleanroom batch
     * is given; null when no line wrote one.
     */
    public Date processCompleteSoilHeader(final long routeID, SoilHeader soilHeader, boolean futureDeliveryDate, boolean isFromRouteAssistant,
            long cleanroomBatchID, String customerContainer, Date requiredSterilizationDate) throws ServerArchipelException {
        Date date = null;
        final List<SoilLine> soilLines = soilHeader.getAllSoilLines();
        if (soilLines == null || soilLines.isEmpty()) {
            return date;
        }

        final DataForProcessSoilDTO dataProcessSoilDTO = getDataInfoForProcessSoilDTO(soilHeader);
        final Date drivingDate = getDrivingDateForWritingDV(soilHeader);

        for (SoilLine soilLine : soilLines) {
            // -999 in counted or abused is read as zero here, unlike the bag tag path which
            // compares the difference.
            int qtyCounted = soilLine.getCounted() == -999 ? 0 : soilLine.getCounted();
            int qtyAbused = soilLine.getAbused() == -999 ? 0 : soilLine.getAbused();

            // Lines with only rejected or shortage typed quantities are still processed so their
            // on-site inventory adjustments are written, even though the soil quantity is zero.
            if (qtyCounted == 0 && qtyAbused == 0 && soilLine.getRejectedTyped() == 0 && soilLine.getShortageTyped() == 0) {
                continue;
            }

            //soil history for the soil count
            final int qtySoil = qtyCounted + qtyAbused;
            try {
                writeUpdateSoilHistory(soilHeader, soilLine, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDistributionPointID(), qtySoil, qtyAbused, 0, 0, 0);

                // Unrelated loans bypass the product list and delivery variations and only record
                // the returned quantity on the loan.
                if (!soilLine.isUnrelatedLoan()) {
                    long plpcID = this.pdProductListPerCustomer.getMostRecentInactivePLPC(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
                    if (plpcID > -1) {
                        // Only the counted quantity is added back as returned; abused items are
                        // recorded in the soil history but not returned to the inactive product
                        // list entry.
                        pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtyCounted);
                    } else {
                        DeliveryVariations dvSoilCount = deliveryVariatonForSoilProcessing.writeDeliveryVariationsSoilCount(soilHeader,
                                soilLine, routeID, qtySoil, qtyAbused, drivingDate, futureDeliveryDate,
                                isFromRouteAssistant, 0, cleanroomBatchID, dataProcessSoilDTO);

                        date = dvSoilCount.getDeliveryDate();
                        Route route = null;
                        final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
                        // A cleanroom batch id above zero forces the next delivery date and route
                        // lookup even when the setting does not ask for route control creation.
                        if (settingRouteControl == 3 ||
                                settingRouteControl == 4 || cleanroomBatchID > 0) {
                            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
                            date = deliverySchemeProcedures.getNextDeliveryDate(date, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDepartmentID(),
                                    soilLine.getProduct().getTypeOfMerchandise(), true, -1, true);
                            route = getRouteAndCreateNewRcForRelatedLoanSoil(isFromRouteAssistant, date, dataProcessSoilDTO, soilLine,
                                    settingRouteControl, deliverySchemeProcedures);
                        }

                        CleanRoomBachCountContentDTO cleanRoomBatchDto = new CleanRoomBachCountContentDTO();
                        cleanRoomBatchDto.setCleanroomBatchID(cleanroomBatchID);
                        cleanRoomBatchDto.setCustomerContainer(customerContainer);
                        cleanRoomBatchDto.setQtySoil(qtySoil);
                        cleanRoomBatchDto.setRequiredSterilizationDate(requiredSterilizationDate);
                        cleanRoomBatchDto.setDvSoilCount(dvSoilCount);
                        cleanRoomBatchDto.setRoute(route);
                        processSoilCountCleanRoomBatch(soilHeader, soilLine, dataProcessSoilDTO.getCustomerID(), cleanRoomBatchDto);
                    }
                } else {
                    pdUnrelatedLoan.processUnrelatedLoan(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), qtySoil, dataProcessSoilDTO.getReferenceNumberUnrelatedLoan(), "returnedqty", true, soilHeader.getCountDate());
                }

                updateOnSiteInventoryWhenProcessingSoil(soilHeader, dataProcessSoilDTO, soilLine, qtyCounted, qtyAbused);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Stops are updated only for soil counts, not for other soil header kinds.
        if (soilHeader instanceof SoilCount) {
            this.pdStop.updateStopsForCompleteSoilCount(dataProcessSoilDTO.getDistributionPointID());
        }
        return date;
    }

    /**
     * Same flow as processCompleteSoilHeader for soil counts, without route, cleanroom batch or
     * route assistant data; delivery variations are written with today as the driving date.
     */
    public void processRegularAndAbusedSoilCounts(SoilCount soilCount) throws ServerArchipelException {
        final List<SoilCountLine> soilLines = soilCount.getAllSoilLines();
        if (ABSCollectionsUtils.isEmpty(soilLines)) {
            return;
        }

        final DataForProcessSoilDTO dataProcessSoilDTO = getDataInfoForProcessSoilDTOForSoilCount(soilCount);

        for (SoilLine soilLine : soilLines) {

            int qtyCounted = soilLine.getCounted() == -999 ? 0 : soilLine.getCounted();
            int qtyAbused = soilLine.getAbused() == -999 ? 0 : soilLine.getAbused();

            if (qtyCounted == 0 && qtyAbused == 0) {
                continue;
            }

            //soil history for the soil count
            final int qtySoil = qtyCounted + qtyAbused;
            try {
                writeUpdateSoilHistory(soilCount, soilLine, dataProcessSoilDTO.getCustomerID(),
                        dataProcessSoilDTO.getDistributionPointID(),
                        qtySoil, qtyAbused, 0, 0, 0);

                if (!soilLine.isUnrelatedLoan()) {
                    long inactivePlpcID = this.pdProductListPerCustomer.getMostRecentInactivePLPC(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilCount.getCountDate());
                    if (inactivePlpcID > -1) {
                        pdProductListPerCustomer.increaseQuantityReturnedWith(inactivePlpcID, qtyCounted);
                    } else {
                        DeliveryVariations dvSoilCount = this.deliveryVariatonForSoilProcessing.writeDeliveryVariationsSoilCount(soilCount,
                                soilLine, -1, qtySoil, qtyAbused, Date.valueOf(LocalDate.now()), false, false, 0, -1, dataProcessSoilDTO);
                        createNewRouteControlForTheNextDelivery(dvSoilCount.getDeliveryDate(), dataProcessSoilDTO, soilLine);
                    }
                } else {
                    this.pdUnrelatedLoan.processUnrelatedLoan(dataProcessSoilDTO.getCustomerID(), soilLine.getProduct().getID(),
                            soilLine.getSizeDefinition().getID(), qtySoil, dataProcessSoilDTO.getReferenceNumberUnrelatedLoan(),
                            "returnedQty", true, soilCount.getCountDate());
                }
                updateOnSiteInventoryWhenProcessingSoil(soilCount, dataProcessSoilDTO, soilLine, qtyCounted, qtyAbused);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Creates a route control for the route serving the customer on the next delivery date after
     * the given date, only when ROUTECONTROLCREATION is 3 or 4 and a route stop exists.
     */
    private void createNewRouteControlForTheNextDelivery(Date date, DataForProcessSoilDTO dataProcessSoilDTO, SoilLine soilLine) throws ServerArchipelException {
        final int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
        if (settingRouteControl == 3 ||
                  settingRouteControl == 4) {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            date = deliverySchemeProcedures.getNextDeliveryDate(date, dataProcessSoilDTO.getCustomerID(), dataProcessSoilDTO.getDepartmentID(),
                    soilLine.getProduct().getTypeOfMerchandise(), true, -1, true);
            RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(date, dataProcessSoilDTO.getCustomerID(), -1, null, 0);
            if (routeStop != null) {
                createNewRouteControlWhenProcessingSoil(date, routeStop.getRoute().getPlant(), routeStop.getRoute(), settingRouteControl);
            }
        }
    }

    /**
     * From the route assistant the route stop is searched within the plant of the product's
     * process business unit and that plant is used for the new route control; otherwise plant id
     * -1 is passed and the route's own plant is used.
     */
    private Route getRouteAndCreateNewRcForRelatedLoanSoil(boolean isFromRouteAssistant, Date date, DataForProcessSoilDTO dataProcessSoilDTO,
            SoilLine soilLine, int settingRouteControl, DeliverySchemeProcedures deliverySchemeProcedures) throws ServerArchipelException {
        // from the route assistant, use the plant of the process business unit of the product
        Route route = null;
        long processingPlantId = isFromRouteAssistant ? pdPlant.getPlantForBusinessUnit(pdCustomerActivities.getProcessBUForProduct(dataProcessSoilDTO.getCustomerID(),
                    soilLine.getProduct().getID())) : -1;
        RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(date, dataProcessSoilDTO.getCustomerID(), -1, new Plant(processingPlantId), 0);
        if (routeStop != null) {
            route = routeStop.getRoute();
            Plant plant = isFromRouteAssistant ? new Plant(processingPlantId) : route.getPlant();
            createNewRouteControlWhenProcessingSoil(date, plant, route, settingRouteControl);
        }
        return route;
    }

    private void updateOnSiteInventoryWhenProcessingSoil(SoilHeader soilHeader, String referenceNumber, DataForProcessSoilDTO custDtDipDTO, SoilLine soilLine, int qtyCounted, int qtyAbused) throws ServerArchipelException {
        updateOnSiteInventoryWhenProcessingSoil(soilHeader, custDtDipDTO, soilLine, qtyCounted, qtyAbused);
    }

    /**
     * Writes nothing unless RECORDONSITEINVENTORY is set; if reading the setting fails it is
     * treated as off.
     */
    private void updateOnSiteInventoryWhenProcessingSoil(SoilHeader soilHeader, DataForProcessSoilDTO custDtDipDTO, SoilLine soilLine,
            int qtyCounted, int qtyAbused) throws ServerArchipelException {
        boolean recordOnSiteInventory = false;
        try {
            recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        if (!recordOnSiteInventory) {
            return;
        }

        // OnSiteInventory
        if (qtyCounted + qtyAbused != 0) {
            try {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                        soilHeader.getCountDate(),
                        custDtDipDTO.getCustomerID(),
                        custDtDipDTO.getDistributionPointID(),
                        soilLine.getProduct().getID(),
                        soilLine.getSizeDefinition().getID(),
                        soilLine.getFinishingMethod().getID(),
                        4,
                        custDtDipDTO.getReferenceNumber(),
                        -(qtyCounted + qtyAbused));

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // OnSiteInventory
        if (soilLine.getShortageTyped() != 0) {
            try {

                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                        soilHeader.getCountDate(),
                        custDtDipDTO.getCustomerID(),
                        custDtDipDTO.getDistributionPointID(),
                        soilLine.getProduct().getID(),
                        soilLine.getSizeDefinition().getID(),
                        soilLine.getFinishingMethod().getID(),
                        10,
                        custDtDipDTO.getReferenceNumber(),
                        -soilLine.getShortageTyped());


            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // OnSiteInventory
        if (soilLine.getRejectedTyped() != 0) {
            try {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                        soilHeader.getCountDate(),
                        custDtDipDTO.getCustomerID(),
                        custDtDipDTO.getDistributionPointID(),
                        soilLine.getProduct().getID(),
                        soilLine.getSizeDefinition().getID(),
                        soilLine.getFinishingMethod().getID(),
                        11,
                        custDtDipDTO.getReferenceNumber(),
                        -soilLine.getRejectedTyped());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}
