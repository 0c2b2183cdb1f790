package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {
  
  private AppServerCache appServerCache;

  private AppServerConfig appServerConfig;

  private DatabaseSettingsCache databaseSettingsCache;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
 
  private PDContainerContentBundle pdContainerContentBundle;
  
  protected boolean hasGuaranteedMinimumDelivery;
  
  public static final String NOPACKDETERMDELIVERYCREATEDV = "NOPACKDETERMDELIVERYCREATEDV";
  public static final String NOPACKDETERMDELIVERY         = "NOPACKDETERMDELIVERY";

  public ScanProceduresHelper() {
  }
  
  @Override
  public void initializeDelegates() throws ServerArchipelException {
    super.initializeDelegates();
    hasGuaranteedMinimumDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.GUARANTEEDMINIMUMDELIVERY);
  }
  
  public void buildFlagListForReturnToStock(UniqueItem uniqueItem) throws ServerArchipelException {
    getFlagsForMultipleDialogs();
    buildFlagsList(uniqueItem, flagOptionsPerDialog.get("ReturnToStock"));
  }
  
  public void buildFlagListForInscan(UniqueItem uniqueItem) throws ServerArchipelException {
    getFlagsForMultipleDialogs();
    buildFlagsList(uniqueItem, flagOptionsPerDialog.get("InScan"));
  }  
  
  
  
  protected void determineAndFillRoute(UniqueItem uniqueItem, boolean importPoolInscan, Date scanDate,
                                        ProductListPerCustomer plpc, boolean shouldDeliverWithFirstVisit) throws ServerArchipelException, ScanException {
    DeliveryPoint delPoint = null;
    if (uniqueItem instanceof UniqueItemNonPool) {
      WearerEmployment wEmp = new WearerEmployment(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID());
      pdWearerEmployment.load(wEmp);

      if (wEmp.getDeliveryPoint() != null) {
        delPoint = wEmp.getDeliveryPoint();
      }
      else if (wEmp.getGarmentDispenser() != null) {
        delPoint = wEmp.getGarmentDispenser().getDeliveryPoint();
      }
      else if (wEmp.getLocker() != null) {
        delPoint = wEmp.getLocker().getDeliveryPoint();
      }
    }
    else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
      delPoint = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDeliveryPoint();
    }

    // A fresh route object is set before the lookups because fillInRoute and fillPlannedOutRoute
    // write into the item's current route.
    uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    java.sql.Date startDate = m_inscanDate == null ? new java.sql.Date(ABSCalendar.getInstance().getTime().getTime()) : m_inscanDate;

    // Inbound lookup starts one day back when the batch-job setting applies or the customer
    // product list has delayed even exchange value 8; otherwise it starts at the inscan date, or
    // the current calendar time if none is set.
    if (modifyDateForBatchJob() || (plpc != null && plpc.getDelayedEvenExchange() == 8)) {
      startDate = ABSDateUtils.getDatePlusDays(today, -1);
    }

    // An import pool inscan uses the scan date for both inbound and outbound lookups, ignoring
    // every date rule above; scanDate must then be non-null.
    RouteStop rs = fillInRoute(uniqueItem, (importPoolInscan ? new java.sql.Date(scanDate.getTime()) : startDate));

    if (rs != null) {
        pdRouteStop.loadInfo(rs);
    }
    // The outbound lookup restarts from the inscan date, not the shifted inbound date; under the
    // batch job an inscan date in the past is raised to today, so the outgoing route is never
    // planned before today.
    startDate = m_inscanDate;
    if (useBatchJob && ABSDateUtils.compareSQLDates(m_inscanDate, today) < 0) {
        startDate = today;
    }
    outgoingRouteStop = fillPlannedOutRoute(uniqueItem, rs, uniqueItem.getCustomer(), (importPoolInscan ? new java.sql.Date(scanDate.getTime()) : startDate), plpc, shouldDeliverWithFirstVisit);

    // For pool items only the planned out date is kept, on a fresh route of the unique item
    if (uniqueItem instanceof UniqueItemPool) {
        // Replacing the route drops the last inbound route and date that fillInRoute stored; only
        // the planned out date survives.
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        uir.setPlannedOutDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
        uniqueItem.setUniqueItemRoute(uir);
    }

    // the route info is always loaded when hasSortingSupport is true
    if ((useSortingSystem || hasSortingSupport) && isScanByRoute() && (uniqueItem.getCustomer() != null && pdCustomer.isCustomerInscanBasedForecast(uniqueItem.getCustomer().getID()) || hasSortingSupport)) {
        if (outgoingRouteStop != null) {
            pdRouteStop.loadInfo(outgoingRouteStop);
            pdRoute.loadInfo(outgoingRouteStop.getRoute());
            // A sort batch definition is required on either the stop or its route; with neither,
            // the scan is rejected with a ScanException.
            if(outgoingRouteStop.getSpecificSortBatchDefinition() == null && outgoingRouteStop.getRoute().getSortBatchDefinition() == null) {
                 throw new ScanException(res.getString("msgRouteStopSortBatchDefinition"));
            }
        }
    }
  }

  /**
   * True only when the batch job is used and CHANGESCANDATE is 0; a failed read of the setting is
   * logged and treated as 0, so it still returns true under the batch job.
   */
  protected boolean modifyDateForBatchJob() {
    int changeScanDate = 0;
    try {
      changeScanDate = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHANGESCANDATE");
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
      changeScanDate = 0;
    }

    if (useBatchJob && changeScanDate == 0) {
        return true;
    }

    return false;
  }

  /**
   * Fills the inbound route, using today's date
   * @param uniqueItem
   */
  protected RouteStop fillInRoute(UniqueItem uniqueItem) throws ServerArchipelException {

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    if (modifyDateForBatchJob()) {
      today = ABSDateUtils.getDatePlusDays(today, -1);
    }

    return fillInRoute(uniqueItem, null, today);
  }

  /**
   * Fills the inbound route
   * @param uniqueItem
   * @param date
   */
  protected RouteStop fillInRoute(UniqueItem uniqueItem, java.sql.Date date) throws ServerArchipelException {
    return fillInRoute(uniqueItem, null, date);
  }

  /**
   * Fills the inbound route, using today's date
   * @param uniqueItem
   * @param customer
   */
  protected RouteStop fillInRoute(UniqueItem uniqueItem, Customer customer) throws ServerArchipelException {

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    if (modifyDateForBatchJob()) {
      today = ABSDateUtils.getDatePlusDays(today, -1);
    }

    return fillInRoute(uniqueItem, customer, today);
  }

  /**
   * Fills the inbound route
   * @param uniqueItem
   * @param customer
   * @param date
   */
  protected RouteStop fillInRoute(UniqueItem uniqueItem, Customer customer, java.sql.Date date) throws ServerArchipelException {

    if (customer == null)
      customer = uniqueItem.getCustomer();

    if (customer == null) // do not fail when we don't have a customer
      return null;

    DeliveryPoint delPoint = null;
    if (uniqueItem instanceof UniqueItemNonPool) {
      // For non-pool items the delivery point comes only from the wearer employment itself;
      // dispenser and locker fallbacks are not used here.
      delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
    }
    else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
      DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
      if (dip != null) {
        pdDistributionPoint.loadInfo(dip);
        delPoint = dip.getDeliveryPoint();
      }
    }


    // Routes are looked up on the current business unit's plant only when the item belongs to
    // another business unit, the current one is orderpick or servicing, and contents are allowed
    // or internal calculation is off. Otherwise the item's own business unit plant is used, so the
    // item must have a business unit.
    long routePlantID = 0;
    //look for route only with the current plant of the current business unit if there is  a function "Contents allowed" and the current business unit is Orderpick or Servicing
    if(uniqueItem.getBusinessUnit() != null && uniqueItem.getBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID() && getSession().getCurrentBusinessUnit().isOrServicingBU() && (!systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) || uniqueItem.getProduct().getOrPackContentsAllowed() != 0)){
            Plant routePlant = getSession().getCurrentBusinessUnit().getPlant();
            routePlantID = routePlant.getID();
    } else {
        routePlantID = pdPlant.getPlantForBusinessUnit(uniqueItem.getBusinessUnit().getID());
    }

    // A missing delivery point is passed as -1 so the lookup is made for the customer alone.
    DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), date, uniqueItem.getProduct().getTypeOfMerchandise(), (delPoint!=null?delPoint.getID():-1L), false, routePlantID);

    // The last inbound route and date are written into the item's current route; the caller must
    // have set one beforehand.
    uniqueItem.getUniqueItemRoute().setLastInRoute(dateRouteAndRouteStopDTO.getRoute());
    uniqueItem.getUniqueItemRoute().setLastInDate(dateRouteAndRouteStopDTO.getDate());

    return dateRouteAndRouteStopDTO.getRouteStop();
  }

  /**
   * Fills the outbound route, using today's date.
   */
  protected RouteStop fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop inRouteStop) throws ServerArchipelException {
    // fill for today
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    return fillPlannedOutRoute(uniqueItem, inRouteStop, null, today, null, false);
  }

  /**
   * Fills the outbound route for the given date.
   */
  protected RouteStop fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop inRouteStop, java.sql.Date date) throws ServerArchipelException {
    return fillPlannedOutRoute(uniqueItem, inRouteStop, null, date, null, false);
  }

  /**
   * Fills the outbound route, using today's date.
   */
  protected RouteStop fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop inRouteStop, Customer customer) throws ServerArchipelException {

    // fill for today
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    return fillPlannedOutRoute(uniqueItem, inRouteStop, customer, today, null, false);
  }

  /**
   * Fills the outbound route, using the given date
   */
  protected RouteStop fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop inRouteStop, Customer customer, java.sql.Date date, ProductListPerCustomer plpc, boolean shouldDeliverWithFirstVisit) throws ServerArchipelException {
    // Delegates with 0 for the extra int argument of the seven-argument overload.
    return fillPlannedOutRoute(uniqueItem, inRouteStop, customer, date, plpc, 0, shouldDeliverWithFirstVisit);
  }
  
}
