package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PackContents;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ScanProceduresHelper extends GenericScanProcedures {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * The item is refused for the quick flow when any pack content is uniquely coded or needs a
     * lot number, because those contents need a scan of their own.
     */
    protected UniqueItem getUniqueItemForQuickAssembleORPackScanFirst(long businessUnitID, String IDCode) throws ServerArchipelException {

        UniqueItem uniqueItem = getUniqueItemForAssembleORPackScan(businessUnitID, IDCode);
        SelectionCriteria sc = new SelectionCriteria();
        // Filters the pack contents on both the product of the item and the item itself.
        sc.addCondition("productID", 1,
                Long.valueOf(uniqueItem.getProduct().getID()), 9);
        sc.addCondition("uniqueItemID", 1, Long.valueOf(uniqueItem.getID()),
                9);
        ArrayList contents = pdPackContents.getCollectionForAssembleOrPack(sc);
        if (contents != null && !contents.isEmpty()) {
            Iterator it = contents.iterator();
            while (it.hasNext()) {
                PackContents pc = (PackContents) it.next();
                if (pc.isUniquelyCoded() || pc.getProduct().isLotNumberRequired())
                    throw new ServerArchipelException(res.getString("msgUniqueContentsOrLotNumber"), res.getString("msgUniqueContentsOrLotNumber"));
            }

        }
        return uniqueItem;
    }

    protected UniqueItem getUniqueItemForAssembleORPackScan(long businessUnitID, String IDCode) throws ServerArchipelException {
        UniqueItem uniqueItem = null;

        uniqueItem = getUniqueItemByIDCodeCheckForORPack(businessUnitID, IDCode, false, false, false);

        pdProduct.loadInfo(uniqueItem.getProduct());
        return uniqueItem;
    }

    /**
     * The item passes only with status code 20 or 30. Its primary and secondary IDs must then fit
     * the ASSIGNCHIPBUFILTER setting and the configured mode. After that, the related data the
     * assign-chip scan shows is loaded.
     */
    protected UniqueItem getUniqueItemAssignChipScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {
        UniqueItem uniqueItem = null;

        uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true, false, false, false, 26);

        // The setting is read for the plant of the current business unit, not for businessUnitID.
        int assignChipBUfilterSetting = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ASSIGNCHIPBUFILTER");

        pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().getCode().equals("20") &&
                !uniqueItem.getStatus().getCode().equals("30")) {
            String statusDesc = uniqueItem.getStatus().getCode();
            // Falls back to the status code when there is no description in the session language.
            if (uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()) != null && uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription() != null) {
                statusDesc = uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription();
            }
            throw new ScanException(res.getString("msgStatusIs") + " " + statusDesc);
        } else {// the setting ASSIGNCHIPBUFILTER decides which primary/secondary ID check applies
            //off => mode 1: secondary id must be set and equal to the primary id,
            // mode 2: a set secondary id must equal the primary id
            int mode = 0;
            // If the mode cannot be read, the error is handled and mode stays 0. With the filter
            // off, mode 0 makes no ID check at all.
            try {
                mode = pdUniqueIdConfiguration.getModeForAssignChipScan(getSession().getCurrentBusinessUnit().getID(), 1);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            if (assignChipBUfilterSetting == 0) {
                if (((mode == 1) && (uniqueItem.getSecondaryID() == null || !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID())))
                        || ((mode == 2) && ((uniqueItem.getSecondaryID() != null) && !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID()))))
                    throw new ScanException(res.getString("msgAlreadyHaveDifferentPrimaryID"));
            } else {//on => Check if current secondary id is different from current primary
                if (uniqueItem.getSecondaryID() != null && !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID())) {
                    throw new ScanException(res.getString("msgAlreadyHaveDifferentPrimaryID"));
                }
            }

        }

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);

        if (uif.getIssuedByWorkOrder() != null)
            pdWorkOrder.loadInfo(uif.getIssuedByWorkOrder());

        uniqueItem.setUniqueItemFixedInfo(uif);

        // Non-pool items load their wearer employment. Pool items load their own distribution
        // point, or else the last one. Neither may be loaded.
        if (uniqueItem instanceof UniqueItemNonPool) {
            pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
        } else {
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
            } else if (uniqueItem.getLastDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(uniqueItem.getLastDistributionPoint());
            }
        }

        pdProduct.loadInfo(uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        pdStay.loadInfo(uniqueItem.getStay());
        addUI(uniqueItem);

        return uniqueItem;
    }

    /**
     * Re-links each outstanding delivery scan of the route control to the route control of its
     * item's planned out route and date. Any exception is only logged, so scans already updated
     * stay updated and the rest are left as they were.
     */
    public void relinkOutStandingDelScans(RouteControl rc) throws ServerArchipelException {
        try {
            // load the outstanding delivery scans of this route control
            ArrayList scans = pdDeliveryScan.getOutstandingRecordsForRouteControl(rc.getID());
            if (scans == null || scans.isEmpty())
                return;
            Iterator it = scans.iterator();
            DeliveryScan ds = null;
            long prevCustID = -1;
            java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
            Route lastInRoute = null;
            java.sql.Date lastInDate = null;
            RouteStop routeStop = null;
            ArrayList routeStops = null;
            ArrayList allRouteStops = null;
            long prevDipID = -1;
            UniqueItem uniqueItem = null;
            ArrayList garmDelDays = null;
            ArrayList linenDelDays = null;
            ArrayList outRouteControls = null;
            ProductListPerCustomer plpc = null;

            while (it.hasNext()) {
                ds = (DeliveryScan) it.next();
                // Delivery days, customer route stops and the fallback in-route are reloaded only
                // when the customer changes, so the scans are expected to come grouped by
                // customer. With an unordered list the same data is just loaded more than once.
                if (prevCustID == -1 || prevCustID != ds.getCustomerLink().getID()) {
                    garmDelDays = pdCustomer.getAllDeliveryDays(ds.getCustomerLink().getID(), 2);
                    linenDelDays = pdCustomer.getAllDeliveryDays(ds.getCustomerLink().getID(), 1);

                    routeStops = pdRouteStop.getRouteStopForCustomerForGarments(ds.getCustomerLink().getID(), -2);
                    // The fallback route, date and route stop are set only on a customer change. A
                    // later scan of the same customer with no route stop reuses the values from
                    // that first load.
                    if (ds.getRouteStop() == null) {
                        //no route stop on the scan: take the customer's last in-route, date and route stop as of today
                        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO =
                                pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(ds.getCustomerLink().getID(), date, ds.getProductLink().getProduct().getTypeOfMerchandise(),
                                        ds.getDeliveryPointLink().getID());
                        lastInRoute = dateRouteAndRouteStopDTO.getRoute();
                        lastInDate = dateRouteAndRouteStopDTO.getDate();

                        routeStop = dateRouteAndRouteStopDTO.getRouteStop();

                    }
                    prevCustID = ds.getCustomerLink().getID();
                }

                // The delivery point route stops are combined with the customer route stops loaded
                // above. They are rebuilt whenever the delivery point changes, even when the
                // customer stays the same.
                if ((prevDipID == -1 || prevDipID != ds.getDeliveryPointLink().getID())) {
                    allRouteStops = pdRouteStop.getRouteStopForCustomerForGarments(ds.getCustomerLink().getID(), ds.getDeliveryPointLink().getID());
                    allRouteStops.addAll(routeStops);
                    prevDipID = ds.getDeliveryPointLink().getID();
                }
                //get uniqueItem and update route control
                uniqueItem = new UniqueItemNonPool(ds.getUniqueItemLink().getID());
                pdUniqueItem.loadInfo(uniqueItem);

                if (uniqueItem.getBusinessUnit() != null) {
                    long plantID = pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID());
                    uniqueItem.getBusinessUnit().setPlant(new Plant(plantID));
                }
                // Only items whose pool value is 2 are handled. Any other item is skipped, and its
                // scan keeps its current route control.
                if (uniqueItem.getPoolItem() != 2)
                    continue;

                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(uif);
                uniqueItem.setUniqueItemFixedInfo(uif);

                UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                // If the route of the item cannot be loaded, the item is left with no route.
                // Further below, that makes the scan skipped, so no out route is planned for it.
                try {
                    pdUniqueItemRoute.loadInfo(uir, false);
                    // A scan with a route stop takes its last in-route from its own route control
                    // and its date from the driving date of rc. A scan without one takes the
                    // customer's last in-route found above.
                    if (ds.getRouteStop() == null) {
                        uir.setLastInRoute(lastInRoute);
                        uir.setLastInDate(lastInDate);
                    } else {
                        uir.setLastInRoute(ds.getRouteControl().getRoute());
                        uir.setLastInDate(rc.getDrivingDate());
                    }
                    uniqueItem.setUniqueItemRoute(uir);
                    if (uir.getLastInRoute() != null)
                        pdRoute.loadInfo(uir.getLastInRoute());
                } catch (Exception e2) {
                    uniqueItem.setUniqueItemRoute(null);
                }

                pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().setID(ds.getDeliveryPointLink().getID());

                if (uniqueItem.getCustomer() != null) {
                    uniqueItem.getCustomer().setGarmentDeliveryDays(garmDelDays);
                    uniqueItem.getCustomer().setLinenDeliveryDays(linenDelDays);
                }

                if (uniqueItem.getCustomer() != null)
                    plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(
                            rc.getDrivingDate(),
                            uniqueItem.getCustomer().getID(),
                            uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(),
                            uniqueItem.getFinishingMethod().getID());
                else
                    plpc = null;

                // A delayed even-exchange value of 0 means none is set, and the customer value
                // stays unchanged.
                if (plpc != null && plpc.getDelayedEvenExchange() != 0)
                    uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());

                // updates uniqueItem's Out Route and Out Date
                if (ds.getRouteStop() != null)
                    pdRouteStop.loadInfo(ds.getRouteStop());
                // A scan without its own route stop uses the customer's last route stop found at
                // the customer change.
                fillPlannedOutRoute(uniqueItem, ds.getRouteStop() == null ? routeStop : ds.getRouteStop(), uniqueItem.getCustomer(),
                        rc.getDrivingDate(), plpc, false);

                if (uniqueItem.getUniqueItemRoute() == null)
                    continue;

                // look for a route control in outRouteControls matching the planned out
                // route and date; if none is found, create the route control of the
                // planned out route and date and link the delivery scan to it
                if (outRouteControls == null)
                    outRouteControls = new ArrayList();
                boolean found = false;
                RouteControl rco = null;
                Iterator itr = outRouteControls.iterator();
                while (itr.hasNext() && !found) {
                    rco = (RouteControl) itr.next();
                    // A match needs the same driving date, compared as a date, and the same route
                    // ID as the planned out route.
                    if (ABSDateUtils.compareSQLDates(rco.getDrivingDate(),
                            uniqueItem.getUniqueItemRoute().getPlannedOutDate()) == 0
                            && uniqueItem.getUniqueItemRoute()
                            .getPlannedOutRoute().getID() == rco
                            .getRoute().getID())
                        found = true;
                }

                if (found) {
                    ds.setRouteControl(rco);
                }

                if (!found) {
                    // Without a planned out route and date, the scan is unlinked from any route
                    // control. It is still written, so its old link is cleared.
                    if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null
                            && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
                        createRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRoute(),
                                uniqueItem.getUniqueItemRoute().getPlannedOutDate());
                        ds.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(
                                uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(),
                                uniqueItem.getUniqueItemRoute().getPlannedOutDate()));
                    } else
                        ds.setRouteControl(null);
                }

                // Only the route control of the scan is saved. Other fields of the scan are not
                // written here.
                pdDeliveryScan.updateRouteControlOnly(ds);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

    }

    /**
     * Only scan type 31 gives a result; any other type returns null. When the ID code matches the
     * first scan, no item is looked up and the data of the first scan is copied instead.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(String IDCode, UniqueItemScanInfo uisiFirst, int scanType, boolean sameIDCode) throws ServerArchipelException, ScanException {
        UniqueItem ui = null;

        try {
            ui = sameIDCode ? null : getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(), scanType);
            UniqueItemScanInfo uisi = new UniqueItemScanInfo();
            if (scanType != 31)
                return null;
            fromUniqueItemToQuickAssembleORPackScanInfo(IDCode, ui, uisiFirst, uisi, sameIDCode);
            return uisi;
        } catch (ScanException se) {
            throw se;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        return null;
    }

    protected void fromUniqueItemToQuickAssembleORPackScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisiFirst, UniqueItemScanInfo uisiLast, boolean sameIDCode)
            throws ServerArchipelException {
        // With the same ID code, ui is null, so every value is taken from uisiFirst.
        if (!sameIDCode) {
            uisiLast.setId(ui.getID());
            uisiLast.setPrimaryID(IDCode);
            uisiLast.setProductID(ui.getProduct().getID());
            uisiLast.setProductCode(ui.getProduct().getCode());
            DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
            uisiLast.setProductDescription(dObj == null ? "" : dObj.getDescription());
            dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
            uisiLast.setStatusDescription(dObj == null ? "" : dObj.getDescription());
            uisiLast.setPoolItemValue(ui.getPoolItem());
            uisiLast.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
        } else {
            uisiLast.setId(uisiFirst.getId());
            uisiLast.setPrimaryID(IDCode);
            uisiLast.setProductID(uisiFirst.getProductID());
            uisiLast.setProductCode(uisiFirst.getProductCode());
            uisiLast.setProductDescription(uisiFirst.getProductDescription());
            uisiLast.setStatusDescription(uisiFirst.getStatusDescription());
            uisiLast.setPoolItemValue(uisiFirst.getPoolItemValue());
            uisiLast.setProductVolumeUnits(uisiFirst.getProductVolumeUnits());
        }

        // The extra info is read by position: expiration date, then treatment type code, color,
        // description and ID. This order must match the list returned.
        ArrayList additionalInfo = pdUniqueItem.getUniqueItemInfoORSForQuickAssembleScan(IDCode, uisiFirst);
        if (additionalInfo != null && !additionalInfo.isEmpty()) {
            uisiLast.setStockExpirationDate((java.sql.Date) additionalInfo.get(0));
            uisiLast.setTreatmentTypeCode((String) additionalInfo.get(1));
            uisiLast.setTreatmentTypeColor((String) additionalInfo.get(2));
            uisiLast.setTreatmentTypeDescription((String) additionalInfo.get(3));
            uisiLast.setTreatmentTypeID((Long) additionalInfo.get(4));
        }
    }

    /**
     * Returns an item with ID -1. When a wearer is found, its search name is held in the batch
     * number and its ID in the residual value, as this scan has no item of its own.
     */
    protected UniqueItem getUniqueItemForIssueBagContents(String IDCode) throws ServerArchipelException {
        UniqueItem uniqueItem = new UniqueItemNonPool(-1L);
        Wearer w = pdWearer.validateItemForIssueBagContentsScan(res, IDCode);
        if (w != null) {
            uniqueItem.setBatchNumber(w.getSearchName());
            uniqueItem.setResidualValue(w.getID());
        }
        return uniqueItem;
    }

    protected void fromUniqueItemToItemForIssueBagContentsInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setBankCrSticker(ui.getBatchNumber());
        uisi.setResidualValue(ui.getResidualValue());
    }

    /**
     * The item is refused only when the status code is not 10 and the stay code is also not 10, so
     * either one equal to 10 lets it through.
     */
    public UniqueItem getUniqueItemForStockInventory(long businessUnitID, String IDCode, long stockRoomLocationID)
            throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        long srlInspectID = -1L;

        pdStatus.loadInfo(uniqueItem.getStatus());
        pdStay.loadInfo(uniqueItem.getStay());

        if (!uniqueItem.getStatus().getCode().equals("10") && !uniqueItem.getStay().getCode().equals(String.valueOf(10))) {
            throw new ScanException(res.getString("msgUniqueItemNotStock") + ". \n" + res.getString("msgStatus_") + ": " + uniqueItem.getStatus().getFactoryDescription() + ", " + res.getString("msgStay") + ": " + uniqueItem.getStay().getFactoryDescription());
        }
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);


        pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
        // The stock room must have an INSPECT location, or the scan is refused.
        srlInspectID = pdStockRoomLocation.getStockRoomLocationID(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), "INSPECT", "INSPECT");
        if (srlInspectID <= 0) {
            throw new ScanException(res.getString("msgLocationInspect"));
        }

        // This null check comes after the location has already been used above.
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            boolean sameLocation = (stockRoomLocationID == uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
            // An item found in another location is accepted only if that location was
            // inventory-checked within the last 90 days. For example, on day 100 a check on day 10
            // or earlier refuses the item, while a check on day 11 is accepted. An accepted item
            // gets the last check date as a note for display.
            if (!sameLocation) {
                java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

                if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck() == null ||
                        ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck(), ABSDateUtils.getDatePlusDays(today, -90)) <= 0)
                    throw new ScanException(res.getString("msgItemsBelongsToSrl") + ": " + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "/" + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
                uniqueItem.setStockTransferUniqueItem(new StockTransferUniqueItem());
                uniqueItem.getStockTransferUniqueItem().setPrimaryId(res.getString("msgInventoryDate") + " " + String.valueOf(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck()));
            }
        }
        pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        pdProduct.loadInfo(uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());

        return uniqueItem;
    }

    /**
     * Returns the plant ID of the processing business unit for the product and customer, or -1
     * when that unit has no plant.
     */
    private long getInternalBusinessUnitPlant(long productId, long customerId)
            throws ServerArchipelException {
        BusinessUnit internalBu = pdProduct.getProcessingBUByProductGroup(productId, customerId);

        pdBusinessUnit.load(internalBu);
        return internalBu.getPlant() != null ? internalBu.getPlant().getID() : -1;
    }
}
