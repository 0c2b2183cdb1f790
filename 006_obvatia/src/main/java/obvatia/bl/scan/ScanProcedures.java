package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    private ServerMgr serverMgr;
    private AppServerCache appServerCache;
    private AppServerConfig appServerConfig;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDRouteTransaction pdRouteTransaction;

    private boolean hasUNFCUSTOM;
    private long flagIDForDuplicate;

    @Override
    public void initializeDelegates() throws ServerArchipelException {
        // Super must run first, because it sets up pdAutomaticFlag, which is used next.
        super.initializeDelegates();

        // automatic flag used for duplicate scans
        flagIDForDuplicate = this.pdAutomaticFlag.getFlagIDForEventType(43);
    }

    /**
     * Builds and stores one delivery scan for a unique item before it goes back to stock, so the
     * item's history shows a delivery first. A newWearerEmploymentID of -1 means the item's
     * current wearer employment is used; any other value supplies the wearer, distribution point
     * and delivery point. The item is always cast to UniqueItemNonPool, since its wearer
     * employment is read on every path.
     */
    public void createDeliveryScanBeforeReturnToStockUniqueItem(UniqueItem uniqueItem, long newWearerEmploymentID) throws ServerArchipelException {
        // The timestamp and the date are taken once, so the scan time and the start of the
        // delivery date search agree.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        Date currentDate = Date.valueOf(LocalDate.now());
        UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;

        WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
        // The item is loaded again only if product, size or finishing method is missing, because
        // all three are copied onto the scan.
        if (uniqueItem.getProduct() == null || uniqueItem.getSizeDefinition() == null || uniqueItem.getFinishingMethod() == null) {
            pdUniqueItem.loadInfo(uniqueItem);
        }
        DeliveryScan deliveryScan = new DeliveryScan();
        deliveryScan.setBusinessUnit(uniqueItem.getBusinessUnit());
        deliveryScan.setScanTimeStamp(timestamp);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        // Outside a plant process the customer and links come straight from the item and its
        // current employment. The new employment id is not used here.
        if (plantProcess == null) {
            deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
            deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
            pdDistributionPoint.loadRelatedInfoLink(deliveryScan.getDistributionPointLink());
        } else {
            // For non-pool items the customer is taken from the wearer rather than from the item.
            if (uniqueItem instanceof UniqueItemNonPool) {
                deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
            } else {
                deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            }

            if (newWearerEmploymentID != -1) {
                // A failed load is logged and processing goes on. The loads that follow then work
                // on whatever the employment object holds.
                try {
                    pdWearerEmployment.loadJustInfo(delScanWE);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
                pdDistributionPoint.loadInfo(delScanWE.getDistributionPoint());
                if (delScanWE.getWearer() != null) {
                    pdWearer.loadInfo(delScanWE.getWearer());
                }
                if (delScanWE.getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(delScanWE.getGarmentDispenser());
                }
                if (delScanWE.getLocker() != null) {
                    pdLocker.loadInfo(delScanWE.getLocker());
                }

                deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
                deliveryScan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
                // The distribution point number is copied onto the link so it travels with the
                // scan without another lookup.
                long distribPointNumber = delScanWE.getDistributionPoint().getDistributionPointNumber();
                deliveryScan.getDistributionPointLink().setDistributionPointNumber(distribPointNumber);
                if (delScanWE.getDeliveryPoint() != null) {
                    deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getDeliveryPoint().getID()));
                } else if (delScanWE.getGarmentDispenser() != null) {
                    deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getGarmentDispenser().getDeliveryPoint().getID()));
                } else if (delScanWE.getLocker() != null) {
                    deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getLocker().getDeliveryPoint().getID()));
                }

            } else {
                try {
                    pdWearerEmployment.loadJustInfo(uinp.getWearerEmployment());
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
                pdDistributionPoint.loadInfo(uinp.getWearerEmployment().getDistributionPoint());
                if (uinp.getWearerEmployment().getWearer() != null) {
                    pdWearer.loadInfo(uinp.getWearerEmployment().getWearer());
                }
                if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(uinp.getWearerEmployment().getGarmentDispenser());
                }
                if (uinp.getWearerEmployment().getLocker() != null) {
                    pdLocker.loadInfo(uinp.getWearerEmployment().getLocker());
                }
                deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
                deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
                deliveryScan.getDistributionPointLink().setDistributionPointNumber(uinp.getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
            }
        }

        // Fallback when the current employment was requested, or when the new employment named no
        // delivery point directly or through its dispenser or locker. The order is the same as
        // above: delivery point, then garment dispenser, then locker.
        if (newWearerEmploymentID == -1 || deliveryScan.getDeliveryPointLink() == null) {
            if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
                deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
            } else if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
                deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
            } else if (uinp.getWearerEmployment().getLocker() != null) {
                deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
            }
        }
        
        // Last resort is the delivery point of the current employment's distribution point, so the
        // check before create normally finds a delivery point link.
        if (deliveryScan.getDeliveryPointLink() == null) {
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));
        }

        deliveryScan.setProductLink(uniqueItem.getProduct() != null ? new ProductLink(uniqueItem.getProduct().getID()) : null);
        deliveryScan.setSizeDefinitionLink(uniqueItem.getSizeDefinition() != null ? new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()) : null);

        deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());

        // Records which business unit did the processing, only when internal calculation is on.
        if (hasInternalCalc) {
            deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
        }

        // Route control and the last out stop are only worked out outside a plant process. Inside
        // one, both route control and packing note are cleared.
        if (plantProcess == null) {
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                try {
                    deliveryScan.setRouteControl(createRouteControl(uniqueItem.getUniqueItemRoute().getLastOutRoute(), uniqueItem.getUniqueItemRoute().getLastOutDate()));
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                    deliveryScan.setRouteControl(null);
                    System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
                }

                // fill in the last out stop from the first route stop when it is missing
                if (deliveryScan.getRouteControl() != null) {
                    // When the route has no last out stop, pick one for it. This matches the stop
                    // number of the route's first route stop, or else takes the first stop
                    // returned. The item's route is changed in memory only.
                    if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutStop() == null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                        RouteStop rs = null;
                        if (uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && !uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().isEmpty()) {
                            rs = (RouteStop) uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
                        }
                        Stop fStop = null;
                        if (rs != null) {
                            // Customer and delivery point links must already be set here, because
                            // both ids filter the stop lookup.
                            ArrayList<Stop> allStops = this.pdStop.getStopsPerRouteStop(rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(), deliveryScan.getDeliveryPointLink().getID());
                            if (allStops != null && !allStops.isEmpty()) {
                                for (Stop s : allStops) {
                                    if (s.getStopNumber() == rs.getStopNumber()) {
                                        fStop = s;
                                        break;
                                    }
                                }
                                if (fStop == null) {
                                    fStop = allStops.get(0);
                                }
                            }
                        }
                        if (fStop != null) {
                            uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
                        }
                    }
                }
            }
        } else {
            deliveryScan.setRouteControl(null);
            deliveryScan.setPackingNote(null);
        }

        Date deliveryDate = null;
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // Planned date is the customer's next delivery date after today. If this fails, the
            // error is only logged, the date stays unset and the scan is still created.
            deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(currentDate, deliveryScan.getCustomerLink().getID(), -1L, -1, false, false);
            deliveryScan.setPlannedDeliveryDate(deliveryDate);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        deliveryScan.setFromStock(false);  //This is always a delivered scan
        deliveryScan.setChargeWashing(true);

        deliveryScan.setPreviousStay(uniqueItem.getPrevStay());

        deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
        deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
        deliveryScan.setReasonCode(null);
        deliveryScan.setScanStation(getSession().getWorkstationCode());
        deliveryScan.setOutScanNoDelivery(8);

        // Nothing is persisted unless product, size, finishing method, delivery point and
        // distribution point are all set. When one is missing the method returns quietly, with no
        // scan and no error.
        if (deliveryScan.getProductLink() != null && deliveryScan.getSizeDefinitionLink() != null
                && deliveryScan.getFinishingMethod() != null && deliveryScan.getDeliveryPointLink() != null
                && deliveryScan.getDistributionPointLink() != null) {

            this.pdDeliveryScan.create(deliveryScan);
        }
    }

}
