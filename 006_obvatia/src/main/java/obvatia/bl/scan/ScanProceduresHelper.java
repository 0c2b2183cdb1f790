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
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PlantProductSettings;
import obvatia.util.SelectionCriteria;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.Transaction;
import obvatia.util.ABSServerUtils;
import java.sql.Timestamp;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.HelperService;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.Collections;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.util.ABSStringUtils;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.product.Product;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.product.PackContents;
import obvatia.bl.billing.Stop;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.product.SizeDefinition;
import java.text.SimpleDateFormat;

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


	// plans the outgoing route, route stop and date of a unique item from the customer's return cycle
	protected RouteStop fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop inRouteStop, Customer customer, java.sql.Date date, ProductListPerCustomer plpc, int noDays, boolean shouldDeliverWithFirstVisit) 
	throws ServerArchipelException 
	{
		if (customer != null)
			pdCustomer.loadCustReturnGarmentAndLinen(customer);
		DeliveryPoint delPoint = null;

		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		if (uniqueItem instanceof UniqueItemPool)
		{
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
				delPoint = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDeliveryPoint();
		}
		else 
			if (uniqueItem instanceof UniqueItemNonPool)
				delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();

		if (customer == null)
			customer = uniqueItem.getCustomer();

		if (customer == null && 
			uniqueItem instanceof UniqueItemPool && 
			uniqueItem.getLastDistributionPoint() != null)
		{
			DistributionPoint dip = ((UniqueItemPool)uniqueItem).getLastDistributionPoint();
			pdDistributionPoint.loadRelatedInfo(dip);
			pdDistributionPoint.loadDepartmentInfo(dip);
			Department dep = dip.getDepartment();
			pdDepartment.load(dep);
			customer = dep.getCustomer();
			pdCustomer.load(customer);
		}

		if (customer == null)
			return null;

		//current date
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

		if (date == null)
			date = today;

		boolean garment = true;
		if (uniqueItem.getProduct().getTypeOfMerchandise() != 2)
			garment = false;

		// This writes the delayed even exchange onto the item's own customer, but returnGarm below
		// is read from the local customer, which may be a different object when a customer was
		// passed in.
		if (plpc != null && plpc.getDelayedEvenExchange() != 0)
			uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());

		int returnGarm = customer.getReturnGarments();
		int returnLinen = customer.getReturnLinen();
		
		if(garment)
		{
			// Cycle 8 looks up the next visit itself, so only the other cycles move the start date
			// one day forward.
			if (customer.getReturnGarments() != 8)
				date = ABSDateUtils.getDatePlusDays(date, 1);
			// Cycle 7 needs a delivery scheme on the product list; without one it falls back to 1,
			// and 1 is treated as 8 from here on.
			if(returnGarm == 7 && (plpc == null || plpc.getDeeDeliveryScheme() == null))
				returnGarm=1;
			if(returnGarm == 1)
				returnGarm = 8;
		}
		else
		{
			if (customer.getReturnLinen() != 8)
				date = ABSDateUtils.getDatePlusDays(date, 1);
			if(returnLinen == 7 && (plpc == null || plpc.getDeeDeliveryScheme() == null))
				returnLinen=1;
			if(returnLinen == 1)
				returnLinen = 8;
		}
		RouteStop returnRS = null;
		// Reading the plant here runs before the null check on the business unit below, so an item
		// without a business unit fails at this line.
		Plant routePlant = uniqueItem.getBusinessUnit().getPlant();
		// business unit of the item differs from the session's business unit
		if (uniqueItem.getBusinessUnit() != null && 
				uniqueItem.getBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID() &&
				getSession().getCurrentBusinessUnit().isOrServicingBU() && 
				(!systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) || uniqueItem.getProduct().getOrPackContentsAllowed() != 0))
			routePlant = getSession().getCurrentBusinessUnit().getPlant();
		if (routePlant == null)
			routePlant = getSession().getCurrentBusinessUnit().getPlant();

		//the routestop, to which the uniqueitem is last attached("when coming in" routestop)
		uniqueItem.getUniqueItemRoute().setPlannedOutRS(inRouteStop);
		//determine the route and the date
		int returnProduct = garment ? returnGarm : returnLinen;
		// The cycle value selects the interval: 2 is the last in date plus noDays (7 when noDays
		// is 0), 3 and the default are one week, 5 is two weeks and 6 is four weeks. For example,
		// a last in date of the 3rd in cycle 5 gives the 17th.
		switch(returnProduct)
		{	
			case 2:
					
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					
				date = uniqueItem.getUniqueItemRoute().getLastInDate();
				if(date == null)
				{
					// Only cycle 2 tries to fill the in route when no last in date is known. The
					// other cycles then leave the planned date unset and return null.
					fillInRoute(uniqueItem, customer);
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
				}
					
				if(date != null)
				{
					date = ABSDateUtils.getDatePlusDays(date, noDays == 0 ? 7 : noDays);
					
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					returnRS = inRouteStop;
					//if there is moved routestop-> check the dates
					if(returnRS != null && returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null )
					{
						pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
						
						if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
	
						returnRS = returnRS.getMovedRouteStop();
					}	
						
				}
					
			break;
				
			case 3:
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
				date = uniqueItem.getUniqueItemRoute().getLastInDate();
				
				if(date != null)
				{
					date = ABSDateUtils.getDatePlusWeeks(date, 1);
					
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					returnRS = inRouteStop;
					//if there is moved routestop-> check the dates
					if(returnRS != null && returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null )
					{
						pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
						if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
	
						returnRS = returnRS.getMovedRouteStop();
					}						
				}
	
			break;
				
			case 4:
			{
				RouteStop outRouteStop = null;
				if(inRouteStop != null)
				{
					if(delPoint != null)
						outRouteStop = pdRouteStop.getRouteStopForCustRouteDelPoint(customer.getID(), inRouteStop.getReturnRoute().getID(), delPoint.getID(), true);
					else
						outRouteStop = pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customer.getID(), inRouteStop.getReturnRoute().getID(), date);
				}
				
				if(inRouteStop != null && outRouteStop != null)
				{
					int dayNo = ABSDateUtils.fromABSToJavaDayOfWeek((int)inRouteStop.getReturnRoute().getDrivingDay().getID());
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(inRouteStop.getReturnRoute());
					uniqueItem.getUniqueItemRoute().setPlannedOutRS(outRouteStop);
					
					// Delivery schemes on the out stop decide the out date: the search goes week
					// by week from today and takes the first delivery week whose driving day falls
					// strictly after today.
					ArrayList deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(outRouteStop.getID());
					if(deliverySchemes != null && !deliverySchemes.isEmpty())
					{
						date = new java.sql.Date(System.currentTimeMillis());
						//look week by week for the first delivery week after today
						while(true)
						{
							Iterator it = deliverySchemes.iterator();
							while(it.hasNext())
							{
								DeliveryScheme ds = (DeliveryScheme)it.next();
								int year = ABSDateUtils.getYearNumberOfWeek(date);
								int week = ABSDateUtils.getWeekNumber(date);
								if(deliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek()))
								{
									Calendar cal = ABSCalendar.getInstance();
									cal.set(Calendar.YEAR, year);
									cal.set(Calendar.WEEK_OF_YEAR, week);
									// dayNo is the return route's driving day, converted to a java
									// Calendar day of the week.
									cal.set(Calendar.DAY_OF_WEEK, dayNo);
									if(ABSDateUtils.compareSQLDates(cal.getTime(), today) > 0)
									{
										uniqueItem.getUniqueItemRoute().setPlannedOutDate(new java.sql.Date(cal.getTime().getTime()));
										return outRouteStop;
									}
								}
							}
							date = ABSDateUtils.getDatePlusWeeks(date, 1);
						}
					}
					
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					// This path is reached only when the out stop has no delivery schemes; the
					// date is then today plus one week, not the last in date.
					date = ABSDateUtils.getDatePlusWeeks(date, 1);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					returnRS = inRouteStop;
					//if there is moved routestop-> check the dates
					if(returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null)
					{
						pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
						// In this branch the out route stop is set to the old in stop, not the
						// moved one, while the route comes from the moved stop.
						uniqueItem.getUniqueItemRoute().setPlannedOutRS(returnRS);
						
						if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
	
						returnRS = returnRS.getMovedRouteStop();
					}
					break;
				}
				
				// This is reached when there is no in route stop or no matching out stop; it plans
				// the same way as cycle 2, without trying to fill the in route.
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
				date = uniqueItem.getUniqueItemRoute().getLastInDate();
				if(date != null)
				{
					date = ABSDateUtils.getDatePlusDays(date, noDays == 0 ? 7 : noDays);
					
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					returnRS = inRouteStop;
					//if there is moved routestop-> check the dates
					if(returnRS != null && returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null )
					{
						pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
						
						if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
	
						returnRS = returnRS.getMovedRouteStop();
					}
				}
				
			break;
			}
				
			case 5:
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					
				date = uniqueItem.getUniqueItemRoute().getLastInDate();
				if(date != null)
				{
					date = ABSDateUtils.getDatePlusWeeks(date, 2);
					
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					returnRS = inRouteStop;
					//if there is moved routestop-> check the dates
					if(returnRS != null && returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null )
					{
						pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
						
						if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
	
						returnRS = returnRS.getMovedRouteStop();
					}						
	
				}
				
			break;
				
			case 6:
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if(date != null)
					{
						date = ABSDateUtils.getDatePlusWeeks(date, 4);
						
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						//if there is moved routestop-> check the dates
						if(returnRS != null && returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null )
						{
							pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							
							if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
		
							returnRS = returnRS.getMovedRouteStop();
						}	
						
					}			

			break;
				
			default:
	
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					
				date = uniqueItem.getUniqueItemRoute().getLastInDate();
				if(date != null)
				{
					date = ABSDateUtils.getDatePlusWeeks(date, 1);
					
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					returnRS = inRouteStop;
					//if there is moved routestop-> check the dates
					if(returnRS != null && returnRS.getInactiveDate().compareTo(date) <= 0 && returnRS.getMovedRouteStop() != null )
					{
						pdRouteStop.loadInfo(returnRS.getMovedRouteStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
						
						if(returnRS.getMovedRouteStop().getActiveDate().compareTo(date) > 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
	
						returnRS = returnRS.getMovedRouteStop();
					}						
	
				}
				
			break;			
				
			case 7:
				// plpc is not null here because cycle 7 is kept only when plpc has a delivery
				// scheme. The plant of the process is used when one is set, otherwise the
				// session's plant.
				date = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(), 
																		 plantProcess == null ?
																		 getSession().getCurrentBusinessUnit().getPlant() :
																		 plantProcess.getPlant(), 
																		 customer.getID(),
																		 plpc,
																		 uniqueItem.getProduct().getTypeOfMerchandise());

				// The date is stored even when it is null; the route and stop are then left as
				// before.
				uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
				
				if(date != null)
				{
					RouteStop rs = deliverySchemeProcedures.getRouteStopForCustomer(date, 
							   																	customer.getID(), 
							   																	delPoint == null ? -1L : delPoint.getID(),
							   																	 plantProcess == null ?
																		 routePlant :
																		 plantProcess.getPlant(), 
							   																	0L);
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rs == null ? null : rs.getRoute());
					uniqueItem.getUniqueItemRoute().setPlannedOutRS(rs);
				}
				
			break;
				
			case 8://get the next route&visitdate 
				
				// Delivery days are loaded on demand, with 2 for garments and 1 for linen,
				// matching the merchandise type check above.
				if (garment && (customer.getGarmentDeliveryDays() == null || customer.getGarmentDeliveryDays().isEmpty()))
				{
					customer.setGarmentDeliveryDays(pdCustomer.loadDeliveryDays(customer.getID(), 2));
				}
				if (!garment && (customer.getLinenDeliveryDays() == null || customer.getLinenDeliveryDays().isEmpty()))
				{
					customer.setLinenDeliveryDays(pdCustomer.loadDeliveryDays(customer.getID(), 1));
				}
				if (garment && (customer.getGarmentDeliveryDays() == null || customer.getGarmentDeliveryDays().isEmpty()))
					return null;
				if (!garment && (customer.getLinenDeliveryDays() == null || customer.getLinenDeliveryDays().isEmpty()))
					return null;

				DTORouteVisitDate nextRouteVisitDate = null;
				java.sql.Date firstFoundDate = null;
				// Failures here are handled and then swallowed, so the item can end up with a null
				// route and date instead of an exception.
				try{
					nextRouteVisitDate = deliverySchemeProcedures.getFirstVisitDateForCustomer(customer.getID(), plantProcess == null ? routePlant.getID() : plantProcess.getPlant().getID(), 
							 											delPoint == null ? -1L : delPoint.getID(), - 1L, uniqueItem.getProduct().getTypeOfMerchandise(), false);

					// With no first visit, only a date is planned, and the out route and stop
					// become null.
					if (nextRouteVisitDate == null)
						firstFoundDate = deliverySchemeProcedures.getNextDeliveryDate(date, customer.getID(), 
							-1L, 
							uniqueItem.getProduct().getTypeOfMerchandise(), false, shouldDeliverWithFirstVisit); 
				}catch(Exception e){ExceptionHandlerServer.handle(e);}
				
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(nextRouteVisitDate != null ? nextRouteVisitDate.getRoute() : null);
				uniqueItem.getUniqueItemRoute().setPlannedOutDate(nextRouteVisitDate != null ? nextRouteVisitDate.getVisitDate() : firstFoundDate);
				
				// The first route stop of the found route is used as the out stop.
				RouteStop routeStop = nextRouteVisitDate != null ? nextRouteVisitDate.getRoute().getAllRouteStops().get(0) : null;				
				uniqueItem.getUniqueItemRoute().setPlannedOutRS(routeStop);
					
				return routeStop;
		}
		
		return returnRS;
	}
	
	// OUTSCAN
	public UniqueItem getUniqueItemForOutLineScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		Customer customer = null;
		// Status is loaded before the check because the equality test against codes 20 and 30
		// relies on the loaded status.
		pdStatus.loadInfo(uniqueItem.getStatus());
		// check for item status, has to be 20 or 30
		if (uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30"))) {
			pdStay.loadInfo(uniqueItem.getStay());
			if (uniqueItem.getPrevStay() != null)
				pdStay.loadInfo(uniqueItem.getPrevStay());
			// Pool items never get a planned delivery date set here; only route data is filled in
			// for them.
			boolean pool = false;
			if (uniqueItem instanceof UniqueItemPool) {
				// A pool item takes its customer from the current distribution point, else from
				// the last linked distribution point, else from the related customer; with none of
				// these the customer stays null and no planned date is computed.
				pool = true;
				if (((UniqueItemPool) uniqueItem).getDistributionPoint()!=null){
					pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
				}
				else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null){
					// The last link only carries an ID, so the distribution point is loaded and
					// its number, description, department and customer are copied back onto the
					// link for display.
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(dip);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
					DepartmentLink dept =new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());
					customer = dip.getDepartment().getCustomer();
					CustomerLink cust =new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
				}
				else if (((UniqueItemPool) uniqueItem).getRelatedCustomer()!= null){
					customer = (((UniqueItemPool) uniqueItem).getRelatedCustomer());
					customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
					//just to load related customer from db
					((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
				}
				else
					customer = null;
			} else if (uniqueItem instanceof UniqueItemNonPool) {
				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
					pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
				customer = uniqueItem.getCustomer();
			}
			pdProduct.loadInfo(uniqueItem.getProduct());
			// load the stored route of the item
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			// A failed route load is handled without aborting the scan; the item then keeps an
			// empty route object.
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				if (uir.getPlannedOutRoute() != null)
					pdRoute.loadInfo(uir.getPlannedOutRoute());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			uniqueItem.setUniqueItemRoute(uir);
			// set the planned date
			if (uniqueItem.getPlannedDeliveryDate() == null&&customer!=null) {
				customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
				customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
				// get the delivery point
				DeliveryPoint delPoint = null;
				if (uniqueItem instanceof UniqueItemNonPool) {
					if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
						delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
				} else if (uniqueItem instanceof UniqueItemPool)
					if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null
							&& ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint() != null)
						delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
				// fill in Route and planned Route
				RouteStop rs = fillInRoute(uniqueItem, customer);
				if (!pool) {
					fillPlannedOutRoute(uniqueItem, rs, customer);
					uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
				}
			}
		} else
			throw new ScanException(res.getString("msgItem_is_not_in"));
		// Flag options are loaded for all dialogs first; only the "OutScan" set is applied to this
		// item.
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
		return uniqueItem;
	}
	

	// REWASH SCAN
	public UniqueItem getUniqueItemForRewashScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException {
		// The extra flags widen the ID-code lookup according to the database setting for unique
		// garment IDs across the system.
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true,
				databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), true);
		int deliveryDetermination = getDeliveryDetermination();
		boolean scanByRouteSystemSetting = isScanByRoute();
		Date scanDate = new Date(); // current_date
		Customer customer = null;
		pdStatus.loadInfo(uniqueItem.getStatus());
		// check for item status, has to be 20 or 30
		if (uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30"))) {
			pdStay.loadInfo(uniqueItem.getStay());
			if (uniqueItem.getPrevStay() != null)
				pdStay.loadInfo(uniqueItem.getPrevStay());

			if (uniqueItem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null){
					pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
				}
				else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null){
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(dip);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
					DepartmentLink dept =new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());
					customer = dip.getDepartment().getCustomer();
					CustomerLink cust =new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
				}
				else if (((UniqueItemPool) uniqueItem).getRelatedCustomer()!= null){
					customer = (((UniqueItemPool) uniqueItem).getRelatedCustomer());
					customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
					//just to load related customer from db
					((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
				}
				else
					customer = null;
			} else if (uniqueItem instanceof UniqueItemNonPool) {
				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
					pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
				customer = uniqueItem.getCustomer();
			}
			
			WearerInventory wi = null;
			// Wearer inventory is only looked up for non-pool items with an employment; a missing
			// finishing method is passed as 0.
			if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
				wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), 
						uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), 
						uniqueItem.getFinishingMethod()==null? 0L : uniqueItem.getFinishingMethod().getID());
			}
			if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
				ReturnToStockAndReplacementAutomaticFlagsAttacher attacher = Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class);
				attacher.attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
			}

			pdProduct.loadInfo(uniqueItem.getProduct());
			ProductListPerCustomer plpc = null;
			if (customer != null) { // find productlistpercustomer and washing
				// process
				UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
				if (uniqueORPack != null) {
					pdUniqueORPack.load(uniqueORPack);
					plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(null, customer.getID(),
							uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
							uniqueORPack.getFinishingMethod().getID());
				} else if (uniqueItem.getPoolItem() == 3) {
					plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(null, uniqueItem.getCustomer().getID(),
							uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
							uniqueItem.getFinishingMethod().getID());
				} else {
					plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItemLoadInfo(new java.sql.Date(System.currentTimeMillis()), uniqueItem);
				}
				// For pool type 3 the processing business unit is replaced by the one from the
				// product group and customer, before the wash process fallback reads the unit's
				// plant.
				if (uniqueItem.getPoolItem() == 3) {
					BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
					pdBusinessUnit.load(bu);
					uniqueItem.setBusinessUnit(bu);
				}
			
				// Wash process precedence: product list, then plant product settings (only with
				// multi-plant settings and at least one type-1 wash process), then the product
				// default.
				if (plpc != null && plpc.getWashProcess() != null)
					uniqueItem.setWashingProcess(plpc.getWashProcess());
				else {
					SelectionCriteria scWP = new SelectionCriteria();
					scWP.addCondition("type", 1, Integer.valueOf(1), 9);
					ArrayList washingProcesses = pdWashingProcess.getCollection(scWP);
					PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueItem.getProduct().getID(), uniqueItem.getBusinessUnit().getPlant().getID());
					if (useMultiPlantSettings && washingProcesses != null && !washingProcesses.isEmpty() && (pps != null && pps.getWashProcess() != null))
						uniqueItem.setWashingProcess(pps.getWashProcess());
					else
						uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
				}
				if (plpc != null) {
					customer.setReturnGarments(plpc.getDelayedEvenExchange());
				}
			} else {
				uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
			}
			// get wash process
			pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());

			// An existing planned date only reloads the stored route when scanning by route is
			// enabled.
			if (uniqueItem.getPlannedDeliveryDate() != null && scanByRouteSystemSetting) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try {
					if (uniqueItem.getUniqueItemRoute() != null)
						pdUniqueItemRoute.loadInfo(uir, false);
					if (uir.getPlannedOutRoute() != null)
						pdRoute.loadInfo(uir.getPlannedOutRoute());
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				uniqueItem.setUniqueItemRoute(uir);
			}
			// set the planned date
			if (uniqueItem instanceof UniqueItemNonPool && scanByRouteSystemSetting
					&& uniqueItem.getPlannedDeliveryDate() == null && customer != null) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				pdUniqueItemRoute.createOrStoreInscan(uir);
				uniqueItem.setUniqueItemRoute(uir);
				customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
				customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
				// Determination 0 uses the route stops. Otherwise the last out date is reused if
				// it is today or later and no planned date exists; else the date is computed from
				// the scan date.
				if (deliveryDetermination == 0) {
					RouteStop rs = fillInRoute(uniqueItem, customer);
					fillPlannedOutRoute(uniqueItem, rs, customer);
				} else {
					java.sql.Date lastOutDate = uir.getLastOutDate();
					java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
					if (uir.getPlannedOutDate() == null && lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0) {
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
						if (uir.getPlannedOutRoute() != null)
							pdRoute.loadInfo(uir.getPlannedOutRoute());
					} else
						determineDeliveryDateInscan(uniqueItem, scanDate, plpc, true);
				}
				uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
			}
		} else
			throw new ScanException(res.getString("msgItem_is_not_in"));

		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("RewashScan"));
		return uniqueItem;
	}

	public void fillInRouteAndPlannedOutRoute(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
		WearerEmployment wearerEmployment = uniqueItemNonPool.getWearerEmployment();
		DeliveryPoint delPoint = null;
		// The delivery point is taken from the employment first, then the garment dispenser, then
		// the locker.
		if (wearerEmployment.getDeliveryPoint() != null) {
			delPoint = wearerEmployment.getDeliveryPoint();
		} else if (wearerEmployment.getGarmentDispenser() != null) {
			delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
		} else if (wearerEmployment.getLocker() != null) {
			delPoint = wearerEmployment.getLocker().getDeliveryPoint();
		}
		ArrayList routeStops = null;
		if (uniqueItemNonPool.getCustomer() != null) {
			uniqueItemNonPool.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItemNonPool.getCustomer().getID(), 2));
			uniqueItemNonPool.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItemNonPool.getCustomer().getID(), 1));
		}
		uniqueItemNonPool.setUniqueItemRoute(new UniqueItemRoute(uniqueItemNonPool.getID()));
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		java.sql.Date startDate = m_inscanDate;
		// For batch runs the route search starts one day before the inscan date.
		if (modifyDateForBatchJob()) {
			startDate = ABSDateUtils.getDatePlusDays(startDate, -1);
		}
		RouteStop rs = fillInRoute(uniqueItemNonPool, uniqueItemNonPool.getCustomer(), startDate);
		startDate = m_inscanDate;
		// The planned out date never starts in the past in batch mode: an inscan date before today
		// is replaced by today.
		if (useBatchJob && ABSDateUtils.compareSQLDates(m_inscanDate, today) < 0) {
			startDate = today;
		}
		fillPlannedOutRoute(uniqueItemNonPool, rs, uniqueItemNonPool.getCustomer(), startDate, null, false);
		uniqueItemNonPool.setPlannedDeliveryDate(uniqueItemNonPool.getUniqueItemRoute().getPlannedOutDate());
	}

	/**
	 * The first delivery date is the next one in the delivery scheme from the inscan date, for the
	 * item's customer and department.
	 */
	public void fillPlannedDeliveryDate(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(m_inscanDate,
				uniqueItemNonPool.getCustomer().getID(), uniqueItemNonPool.getDepartment().getID(), 0, true, false);
		uniqueItemNonPool.setPlannedDeliveryDate(firstDeliveryDate);
	}

	// RESIDUAL VALUE GENERIC CALCULATION

	public ArrayList determineResidualValue(UniqueItem ui, java.sql.Date referenceDate) throws ServerArchipelException {
		return determineResidualValue(ui, null, referenceDate);
	}
	
	/**
	 * Without a customer no product list can be looked up, so the same three-element shape as the
	 * not-found case is returned: Integer 0, Double 0.0 and null in the product-list slot.
	 */
	public ArrayList determineResidualValue(UniqueItem ui, ReasonCode reasonCode, java.sql.Date referenceDate) throws ServerArchipelException {
		if (ui.getCustomer() == null) {
			ArrayList arrayListToReturn = new ArrayList();
			arrayListToReturn.add(Integer.valueOf(0));
			arrayListToReturn.add(Double.valueOf(0.0));
			arrayListToReturn.add(null);
			return arrayListToReturn;
		}

		ProductListPerCustomer plpc = null;
		// find the productlistpercustomer valid at the reference date, otherwise the one without date
		try {
			if (ui.getFinishingMethod() != null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, ui.getCustomer().getID(), ui.getProduct().getID(),
						ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
			}
			if (plpc == null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, ui.getCustomer().getID(), ui.getProduct().getID(),
						ui.getSizeDefinition().getID(), -1L);
			}
			if (plpc == null) {
				if (ui.getFinishingMethod() != null) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, ui.getCustomer().getID(), ui.getProduct().getID(), ui
							.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
				}
				if (plpc == null) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, ui.getCustomer().getID(), ui.getProduct().getID(), ui
							.getSizeDefinition().getID(), -1L);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return determineResidualValue(ui, referenceDate, plpc, reasonCode);
	}

	public ArrayList determineResidualValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
		return determineResidualValue(customerID, productID, sizeDefinitionID, finishingMethodID, -1L, issueDate, referenceDate);
	}
	
	public ArrayList determineResidualValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long reasonCodeID, java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		try {
			// -1 means no finishing method; the lookup then goes straight to the entry without
			// one.
			if (finishingMethodID != -1L) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, customerID, productID, sizeDefinitionID,
						finishingMethodID);
			}
			if (plpc == null) {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate, customerID, productID, sizeDefinitionID, -1L);
			}

			if (plpc != null) {
				ResidualValueScheme rvs = null;
				// A reason-code specific scheme is only tried for the BNL company code and a real
				// reason code; otherwise, or when none is set up, the scheme on the product list
				// is used.
				if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyName) && (reasonCodeID !=-1L)){
					rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), reasonCodeID);
				}
				if (rvs==null){
					rvs = plpc.getResidualValueScheme();
				}
				pdResidualValueScheme.load(rvs);
				// The product list is appended after the scheme's own result, so callers find it
				// as the last element, as in the three-element empty result where it is null.
				ArrayList ret = rvs.determineResidualValue(issueDate, 0, referenceDate, 0);
				if (ret != null) {
					ret.add(plpc);
				}
				return ret;
			} else {
				ArrayList arrayListToReturn = new ArrayList();
				arrayListToReturn.add(Integer.valueOf(0));
				arrayListToReturn.add(Double.valueOf(0.0));
				arrayListToReturn.add(null);
				return arrayListToReturn;
			}
		} catch (Exception e) {
			// Unlike the not-found branch, a failure returns null rather than the zero result, so
			// callers must handle both.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public ArrayList determineResidualValue(UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		return determineResidualValue(ui, referenceDate, plpc, null);
	}

    /**
     * Returns the values from the residual value scheme with plpc appended as the last element.
     * When plpc is null, or any step throws, it returns the fallback list [0, 0.00, plpc] instead.
     */
    public ArrayList determineResidualValue(UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc, ReasonCode reasonCode) throws ServerArchipelException {

        try {
            if (plpc != null) {
                ResidualValueScheme rvs = null;
                // A residual value scheme per reason code is only looked up for the BNL company,
                // and only when a reason code is given. Otherwise the scheme comes from plpc.
                if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyName) && reasonCode != null) {
                    rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), reasonCode.getID());
                }
                if (rvs == null) {
                    rvs = plpc.getResidualValueScheme();
                }
                // With no scheme found, an empty ResidualValueScheme is used and nothing is loaded
                // for it. Only a scheme that was found gets loaded.
                if (rvs == null) { rvs = new ResidualValueScheme(); }
                else {
                    pdResidualValueScheme.load(rvs);
                }
                ArrayList ret = rvs.determineResidualValue(referenceDate, ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getWashesTotal());
                ret.add(plpc);
                return ret;
            }
        } catch (Exception e) {
            // The handler may rethrow. If it returns, the fallback list below is used.
            ExceptionHandlerServer.handle(e);
        }
        ArrayList arrayListToReturn = new ArrayList();
        arrayListToReturn.add(0);
        arrayListToReturn.add(0.00);
        arrayListToReturn.add(plpc);
        return arrayListToReturn;
    }

    /**
     * Validates an item for a storage in-scan. It throws ScanException when the item is not a pool
     * item, its product has no active stock location, its status is not 20 or 30, it was scanned
     * too recently, it needs a mat in-scan, or it has no matching standard delivery line.
     */
    protected UniqueItem getUniqueItemForStorageScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        boolean matInscanRequired = isMatInscanRequired();
        UniqueItem uniqueItem = null;
        try {
            uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        } catch (ServerArchipelException e) {
            // if not in this business unit
            if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {

                // search in all business units
                long id = pdUniqueItem.getUniqueItemID(IDCode, false);

                // The item is loaded by its ID code across all business units, because the
                // connected unit does not hold it.
                uniqueItem = new UniqueItemPool(id);
                pdUniqueItem.loadInfo(uniqueItem);

                //load fixed info
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(uif);
                uniqueItem.setUniqueItemFixedInfo(uif);

                // load route info
                UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                try {
                    pdUniqueItemRoute.loadInfo(uir, false);
                    uniqueItem.setUniqueItemRoute(uir);
                    if (uir.getLastInRoute() != null)
                        pdRoute.loadInfo(uir.getLastInRoute());
                } catch (Exception ex) {
                    // A route that fails to load is not an error. The item simply carries no
                    // route, and the scan below leaves its route unset.
                    uniqueItem.setUniqueItemRoute(null);
                }
                uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
                // Stamps the last scan date on the item before the scan record is built from it.
                pdUniqueItem.storeInfo(uniqueItem);

                Scan scan = new Scan();
                scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
                scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                scan.setPrimaryID(uniqueItem.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                scan.setSecondaryID(uniqueItem.getSecondaryID());
                if (uniqueItem.getRelatedCustomer() != null) {
                    scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
                }
                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                scan.setStay(uniqueItem.getStay());
                scan.setPrevStay(uniqueItem.getPrevStay());
                scan.setScanStation(getSession().getWorkstationCode());
                scan.setStatus(uniqueItem.getStatus());
                scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                scan.setTransactionType(new TransactionType(98L));
                if (uniqueItem.getUniqueItemRoute() != null) {
                    scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
                }
                scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
                java.util.Date today = new java.util.Date(System.currentTimeMillis());
                scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
                scan.setWeek(ABSDateUtils.getWeekNumber(today));
                scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                pdScan.create(scan);

                Transaction.commit();
            }
            // Every lookup failure is rethrown, including the cross-unit case. When the item
            // belongs to another business unit, a scan of transaction type 98 is recorded and
            // committed first, so that scan survives even though the caller still gets the error.
            throw e;
        }

        // Items that are not pool items are rejected here, either by the flag value 2 or by being
        // a UniqueItemNonPool instance.
        if (uniqueItem.getPoolItem() == 2 || uniqueItem instanceof UniqueItemNonPool) {
            throw new ScanException(res.getString("msgPoolItem"));
        }

        pdProduct.loadInfo(uniqueItem.getProduct());
        if (!uniqueItem.getProduct().isStoreActiveStockLocation()) {
            throw new ScanException(res.getString("msgProductActiveStockLocation"));
        }

        pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }
        pdStay.loadInfo(uniqueItem.getStay());

        if (uniqueItem.getActiveStockLocation() != null && uniqueItem.getStayChangeDate() != null) {
            // Re-scanning within the configured number of hours after the last stay change is
            // refused. The exception carries the item's current location so the caller can show
            // it.
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getStayChangeDate(), new java.util.Date()) < inscanAllowHourInterval) {
                ScanException se = new ScanException(res.getString("msgID_Code_was_scanned") + inscanAllowHourInterval + res.getString("msghours_before_"));
                pdActiveStockLocation.loadInfo(uniqueItem.getActiveStockLocation());
                se.setActiveStockLocation(uniqueItem.getActiveStockLocation());
                throw se;
            }
        }
        if (matInscanRequired) {
            pdStay.loadInfo(uniqueItem.getStay());
            // When a mat in-scan is required, items with a stay number from 20 to 29 are refused.
            if (uniqueItem.getStay().getStayNr() >= 20 && uniqueItem.getStay().getStayNr() <= 29) {
                throw new ScanException(res.getString("msgMatInscanRequired"));
            }
        }
        if (uniqueItem.getRelatedCustomer() != null) {
            // get current standard delivery lines
            allStandardDeliveries = pdStandardDeliveryLine.getAllActiveForStorageScan(
                    uniqueItem.getRelatedCustomer().getID(),
                    uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID());
            // Only the first active standard delivery line counts as current. These lines are also
            // kept in a field for determineActiveStockLocation and
            // checkActiveStockLocationDeliverySchemeAndDay, so those calls depend on this scan
            // running first.
            currentSdl = (allStandardDeliveries == null ? null : (StandardDeliveryLine) allStandardDeliveries.get(0));
            if(currentSdl == null) {
                throw new ScanException(res.getString("msgQuitMat"));
            }
        }
        //load fixed info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // load route info
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            pdUniqueItemRoute.loadInfo(uir, false);
            uniqueItem.setUniqueItemRoute(uir);
            if (uir.getLastInRoute() != null)
                pdRoute.loadInfo(uir.getLastInRoute());
        } catch (Exception ex) {
            uniqueItem.setUniqueItemRoute(null);
        }
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("CheckPointScan"));
        return uniqueItem;
    }

    /**
     * Asks for a free active stock location that matches the item's customer, product and size,
     * plus the delivery lines kept from the storage scan.
     */
    public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        // A missing item after a reconnect means the session state was lost, so the user is told
        // to scan again.
        if (currentUniqueItem == null && getSession().isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        }
        long customerID = 0;
        if(currentUniqueItem.getRelatedCustomer() != null){
            customerID = currentUniqueItem.getRelatedCustomer().getID();
        }
        int width = 0;
        int length = 0;
        try {
            // A width or length that is not numeric is passed on as 0.
            width = Integer.parseInt(currentUniqueItem.getSizeDefinition().getWidth());
        } catch (Exception e) {

        }
        try {
            length = Integer.parseInt(currentUniqueItem.getSizeDefinition().getLength());
        } catch (Exception e) {

        }
        // These become SQL-style lists, for example "(12,15)" for two lines that have a scheme,
        // and "(1,3,3)" for days. They stay "" when nothing qualifies. Days are not de-duplicated.
        // The scheme list holds the delivery line IDs, not the scheme IDs.
        String schemesIn = "";
        String daysIn = "";
        if (allStandardDeliveries != null) {
            Iterator it = allStandardDeliveries.iterator();
            while (it.hasNext()) {

                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if ("".equals(schemesIn)) {
                        schemesIn = "(";
                    }
                    if (!"(".equals(schemesIn)) {
                        schemesIn += ",";
                    }
                    schemesIn += sdl.getID();
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();
                    if ("".equals(daysIn)) {
                        daysIn = "(";
                    }
                    if (!"(".equals(daysIn)) {
                        daysIn += ",";
                    }
                    daysIn += am.getDayNumber();
                }
            }
            if (!"".equals(schemesIn)) {
                schemesIn += ")";
            }
            if (!"".equals(daysIn)) {
                daysIn += ")";
            }
        }
        return pdActiveStockLocation.getAvailableActiveStockLocation(getSession().getCurrentBusinessUnit().getID(), customerID, currentUniqueItem.getProduct().getID(), currentUniqueItem.getSizeDefinition().getID(), width, length, schemesIn, daysIn);
    }

    /**
     * A location passes when it lists no delivery schemes, or shares at least one scheme with the
     * item's delivery lines. The same rule applies to its days. Both tests must pass.
     */
    public boolean checkActiveStockLocationDeliverySchemeAndDay(long uiID, ActiveStockLocation asl) throws ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && getSession().isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        }
        ArrayList deliverySchemes = null;
        ArrayList days = null;
        if (allStandardDeliveries != null) {
            Iterator it = allStandardDeliveries.iterator();
            while (it.hasNext()) {

                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if (deliverySchemes == null) {
                        deliverySchemes = new ArrayList();
                    }
                    deliverySchemes.add(sdl.getDeliveryScheme());
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();
                    if (days == null) {
                        days = new ArrayList();
                    }
                    // A Day is only added if it is not already in the list, so each day appears
                    // once.
                    if (!days.contains(new Day(am.getDayNumber()))) {
                        days.add(new Day(am.getDayNumber()));
                    }
                }
            }
        }
        // If the location requires schemes and the item's lines have none, there is no possible
        // intersection.
        if (asl.getAllDelSchemes() != null && !asl.getAllDelSchemes().isEmpty() && deliverySchemes == null) {
            return false;
        } else if (asl.getAllDelSchemes() != null && !asl.getAllDelSchemes().isEmpty()) {
            // check if intersection
            Iterator it2 = asl.getAllDelSchemes().iterator();
            boolean find = false;
            while (it2.hasNext() && !find) {
                DeliveryScheme ds = (DeliveryScheme) it2.next();
                if (deliverySchemes.contains(ds)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        // check the days
        if (asl.getAllDays() != null && !asl.getAllDays().isEmpty() && days == null) {
            return false;
        } else if (asl.getAllDays() != null && !asl.getAllDays().isEmpty()) {
            // check if intersection
            Iterator it2 = asl.getAllDays().iterator();
            boolean find = false;
            while (it2.hasNext() && !find) {
                Day day = (Day) it2.next();
                if (days.contains(day)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads and returns a unique item for the given IDCode
     * Method throws ScanException if unique item not found, has wrong status
     * Method caches/initializes informations (like UniqueItemFixedInfo) related to the item
     * Also validates if scan is allowed
     *
     * @param IDCode String
     * @return UniqueItem
     */
    protected UniqueItem getUniqueItemForActiveStockOutScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        if (activeStockDeliveryDetail != null && !activeStockDeliveryDetail.getUniqueID().equals(IDCode)) {
            throw new ScanException(res.getString("msgWrongActiveOutscanIDCode"));
        }

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        //load fixed info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // First check if for mat not pool item
        if (uniqueItem.getPoolItem() == 2) {
            throw new ScanException(res.getString("msgPoolItem"));
        }

        pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            if(uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            } else {
                throw new ScanException(res.getString("msgItem_is_not_in"));
            }
        }
        pdStay.loadInfo(uniqueItem.getStay());
        // An item in stay 20 that was out-scanned within the configured number of hours is
        // refused.
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20) {
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new java.util.Date()) < outscanAllowHourInterval) {
                ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
                throw exception;
            }
        }

        // Now retrieve all flags for the curr. method
        ArrayList allFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        uniqueItem.setAllUniqueItemFlags(allFlags);

        pdProduct.loadInfo(uniqueItem.getProduct());

        int maxWashes = getMaxWashes(uniqueItem, null);

        // The wash limit is only enforced when maxWashes is positive. When washes are counted at
        // out-scan, or at in-scan with stay 20 and a positive interval, the wash this scan adds is
        // included. For example, with maxWashes 10 and 10 washes already, the scan is refused. In
        // all other cases the third branch applies the same plus-one test anyway.
        if ((countWashesAt == 'O'
                ||
                (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20))
                && maxWashes > 0
                && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        } else if (countWashesAt != 'O'
                && (maxWashes > 0)
                && maxWashes < uniqueItem.getWashesTotal()) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        } else if (maxWashes > 0
                && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        }
        if (activeStockLocation != null && uniqueItem.getActiveStockLocation() == null) {
            throw new ScanException(res.getString("msgNoActiveStockLocation"));
        } else if (activeStockLocation != null && (uniqueItem.getActiveStockLocation().getID() != activeStockLocation.getID())) {
            pdActiveStockLocation.loadInfo(uniqueItem.getActiveStockLocation());
            throw new ScanException(res.getString("msgWrongActiveStockLocation") + " " + uniqueItem.getActiveStockLocation().getSection() + " " + uniqueItem.getActiveStockLocation().getLocation());
        }
        if (uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID()) {
            throw new ScanException(res.getString("msgWrongProduct"));
        }
        if (uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID()) {
            throw new ScanException(res.getString("msgWrongSize"));
        }
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            pdUniqueItemRoute.loadInfo(uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception ex) {
            uniqueItem.setUniqueItemRoute(null);
        }
        // A placeholder route with ID 0 is set, so callers always get a non-null route.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uir = new UniqueItemRoute(0);
            uniqueItem.setUniqueItemRoute(uir);
        }
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

    /**
     * Records that an expected item was missing from its active stock location, then clears the
     * item's location. A detail record with info 2 is only written when a real item ID is given.
     * Lookup by primary ID skips that record.
     */
    public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
        UniqueItem ui = null;

        if (uniqueItemID <= 0) {
            ui = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), primaryID, false);
        } else {
            ui = new UniqueItemPool(uniqueItemID);
            pdUniqueItem.loadInfo(ui);
            ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
            asdd.setActiveStockDelivery(activeStockDelivery);
            asdd.setUniqueID(ui.getPrimaryID());
            asdd.setActiveStockLocation(ui.getActiveStockLocation());
            asdd.setDetailInfo(2);
            pdActiveStockDeliveryDetail.create(asdd);
        }

        ui.setActiveStockLocation(null);
        pdUniqueItem.storeInfo(ui);
    }

    protected UniqueItem getUniqueItemForOutScanPerRoute(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        char countWashesAt = getCountWashesAt();

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        super.pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (uniqueItem.getPoolItem() == 2)
            throw new ScanException(res.getString("msgPoolItem"));

        super.pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")))
            if (uniqueItem.getStatus().equals(getStatus("10")))
                throw new ScanException(res.getString("msgItem_is_stock"));
            else
                throw new ScanException(res.getString("msgItem_is_not_in"));

        super.pdStay.loadInfo(uniqueItem.getStay());
        /* check last scanned item */
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20 &&
                ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
            ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
            throw exception;
        }

        // Flags and product are loaded before getMaxWashes, which receives the fully loaded item.
        ArrayList allFlags = super.pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        uniqueItem.setAllUniqueItemFlags(allFlags);
        super.pdProduct.loadInfo(uniqueItem.getProduct());
        int maxWashes = getMaxWashes(uniqueItem, null);
        // Because && binds tighter than ||, this reads as 'O' OR ('I' with a positive interval in
        // stay 20). All the wash checks below refuse an item when maxWashes is positive and one
        // more wash would exceed it. For example, with max 50, a total of 50 is refused (51 > 50)
        // and a total of 49 passes.
        if (countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20)
            if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
                throw new ScanException(res.getString("msgScan_not_accepted1"));

        // Whichever branch runs, the rule is the same one-more-wash limit. A maxWashes of 0 or
        // less disables the limit.
        if (!(countWashesAt == 'O') && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal())
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        else if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
            throw new ScanException(res.getString("msgScan_not_accepted1"));

        // check customer specific item
        if (uniqueItem.getRelatedCustomer() != null) {
            // load it
            uniqueItem.setRelatedCustomer(super.pdCustomer.getCustomerMinimalInfo(uniqueItem.getRelatedCustomer().getID()));
            // A customer-specific item is always refused here. The related customer is reloaded
            // first only so that its number can appear in the message.
            throw new ScanException(res.getString("msgCustomerSpecific") + " " + uniqueItem.getRelatedCustomer().getNumber() + "," + res.getString("msgCustomerSpecific2"));
        }

        // In normal per-route mode the item must match the product and size of the active stock
        // delivery. Otherwise only products with put-up type 4 are accepted.
        if (this.normalOutscanPerRoute) {
            if (uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID())
                throw new ScanException(res.getString("msgWrongProduct") + res.getString("msgWrongProduct2"));

            if (uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID())
                throw new ScanException(res.getString("msgWrongSize") + res.getString("msgWrongSize2"));

        } else if (uniqueItem.getProduct().getPutUpType() != 4)
            throw new ScanException(res.getString("msgWrongPutupType"));

        // load the uniqueitem route
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // Any failure while loading the route is swallowed and leaves the route null.
        try {
            super.pdUniqueItemRoute.loadInfo(uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }

        // A missing route is replaced by a route with ID 0, so callers always receive a non-null
        // route.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uir = new UniqueItemRoute(0L);
            uniqueItem.setUniqueItemRoute(uir);
        }

        // Flag options must be fetched before building the list, because buildFlagsList reads the
        // "OutScan" entry from them.
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

    /**
     * Returns a result code rather than throwing for item problems. The codes are: 0 already at
     * the target location, 1 not found or another lookup error, 2 rag, 3 connected business unit,
     * 4 not in stock status, 5 product, size or grade mismatch, 6 stock type mismatch, 7 target
     * location not available, 8 target location available.
     */
    public CheckUniqueItemValue checkIDCodeForCorrectionUnique(String IDCode, long productID, long sizeID,
                                                               long gradeID, int stockType, long stockRoomLocationID) throws Exception {
        UniqueItem uniqueItem = null;
        CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();

        try {
            uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
            // place id
            checkUniqueItemValue.setID(uniqueItem.getID());
        } catch (ServerArchipelException e) {
            // The cause is recognised by searching the exception message for the resource texts.
            // This only works while the lookup builds its messages from the same resource strings.
            if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {
                checkUniqueItemValue.setValue(3);
                return checkUniqueItemValue;
            } else if (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0) {
                checkUniqueItemValue.setValue(2);
                return checkUniqueItemValue;
            } else {
                checkUniqueItemValue.setValue(1);
                return checkUniqueItemValue;
            }
        }

        super.pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().equals(getStatus("10"))) {
            checkUniqueItemValue.setValue(4);
            return checkUniqueItemValue;
        }

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        super.pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        if (uniqueItem.getProduct().getID() != productID ||
                uniqueItem.getSizeDefinition().getID() != sizeID ||
                uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != gradeID) {
            checkUniqueItemValue.setValue(5);
            return checkUniqueItemValue;
        }

        // Stock type 1 requires an item without a related customer. Every other type requires a
        // related customer. Type 2 additionally requires an item that is not customer-owned, and
        // type 3 one that is customer-owned.
        if ((stockType == 1 && uniqueItem.getRelatedCustomer() != null) ||
                (stockType != 1 && uniqueItem.getRelatedCustomer() == null) ||
                (stockType == 2 && uniqueItem.isCustomerOwned()) ||
                (stockType == 3 && !uniqueItem.isCustomerOwned())) {
            checkUniqueItemValue.setValue(6);
            return checkUniqueItemValue;
        }

        this.currentStockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
        super.pdStockRoomLocation.loadInfo(this.currentStockRoomLocation);
        StockRoom stockRoom;
        super.pdStockRoom.loadInfo(this.currentStockRoomLocation.getStockRoom());

        if (this.currentStockRoomLocation != null && this.currentStockRoomLocation.getID() == stockRoomLocationID) {
            checkUniqueItemValue.setValue(0);
            return checkUniqueItemValue;
        }

        this.stockRoomLocation = new StockRoomLocation(stockRoomLocationID);
        super.pdStockRoomLocation.loadInfo(this.stockRoomLocation);
        stockRoom = this.stockRoomLocation.getStockRoom();
        super.pdStockRoom.loadInfo(stockRoom);

        // Available locations are gathered in two queries with identical filters, first the
        // standard locations (true) and then the overflow ones (false). The results are
        // concatenated in that order.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(true), 9);
        sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);

        // The volume check condition carries no value and is added only for stock rooms that use
        // volume checking.
        if (stockRoom.isVolumeCheck()) sc.addCondition("volumeCheck", 1, null, 9);

        sc.addCondition("productID", 1, Long.valueOf(productID), 9);
        sc.addCondition("sizeDefinitionID", 1, Long.valueOf(sizeID), 9);

        if (uniqueItem.getRelatedCustomer() != null)
            sc.addCondition("customerRelatedID", 1, Long.valueOf(uniqueItem.getRelatedCustomer().getID()), 9);

        sc.addCondition("customerOwned", 1, Boolean.valueOf(uniqueItem.isCustomerOwned()), 9);

        sc.addCondition("isGradeNew", 1, Boolean.valueOf(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()), 9);
        ArrayList availableLocations = super.pdStockRoomLocation.getAvailableLocations(sc, false);

        sc = new SelectionCriteria();
        sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(false), 9);
        sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);

        if (stockRoom.isVolumeCheck()) sc.addCondition("volumeCheck", 1, null, 9);

        sc.addCondition("productID", 1, Long.valueOf(productID), 9);
        sc.addCondition("sizeDefinitionID", 1, Long.valueOf(sizeID), 9);

        if (uniqueItem.getRelatedCustomer() != null)
            sc.addCondition("customerRelatedID", 1, Long.valueOf(uniqueItem.getRelatedCustomer().getID()), 9);

        sc.addCondition("customerOwned", 1, Boolean.valueOf(uniqueItem.isCustomerOwned()), 9);

        sc.addCondition("isGradeNew", 1, Boolean.valueOf(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()), 9);
        // Guards the addAll below in case the first query returned null.
        if (availableLocations == null)
            availableLocations = new ArrayList();

        availableLocations.addAll(super.pdStockRoomLocation.getAvailableLocations(sc, false));

        // The target location counts as available if it appears in either the standard or the
        // overflow result.
        for (Iterator it = availableLocations.iterator(); it.hasNext(); ) {
            StockRoomLocation srl = (StockRoomLocation)it.next();
            if (srl.getID() == stockRoomLocationID) {
                checkUniqueItemValue.setValue(8);
                return checkUniqueItemValue;
            }
        }

        checkUniqueItemValue.setValue(7);
        return checkUniqueItemValue;
    }
    
    /**
     * Sorts and merges into a new list only when both lists are non-empty. Otherwise the non-empty
     * input list itself is returned, not a copy. If the unique list is null or empty and the
     * non-unique list is non-null, the non-unique list is returned even when it is empty. Only
     * when the unique list is empty or null and the non-unique list is null is a new empty list
     * created.
     */
    public List<?> mixArrays(List<UniqueItem> allUniqueItemsToRag, List<NonUniqueItem> allNonUniqueItemsToRag) {
        List<?> list = null;
        if (allUniqueItemsToRag != null && !allUniqueItemsToRag.isEmpty()) {
            if (allNonUniqueItemsToRag != null && !allNonUniqueItemsToRag.isEmpty()) {
                ArrayList<Object> al = new ArrayList<>();
                al.addAll(allUniqueItemsToRag);
                al.addAll(allNonUniqueItemsToRag);
                Collections.sort(al, new GenericScanProcedures.MyRagItemsComparator());
                list = al;
            } else {
                list = allUniqueItemsToRag;
            }
        } else if (allNonUniqueItemsToRag != null) {
            list = allNonUniqueItemsToRag;
        } else {
            list = new ArrayList();
        }
        return list;
    }

    protected UniqueItem getUniqueItemForUniqueBundles(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        boolean isMultiScan = false;
        if (this.hasUniqueBundlesMultiRead && getSession().getWorkstation() != null && getSession().getWorkstation().isMultiReadScannerAttached())
            isMultiScan = true;

        // The full-bundle check is skipped for multi-read scanners, which can read more tags in
        // one pass than the bundle still has room for.
        if (!isMultiScan && this.currentUniqueBundle != null && this.currentUniqueBundle.getQuantity() == this.currentUniqueBundle.getMaxQuantity())
            throw new ScanException(res.getString("msgBundleCompleted"));

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        super.pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        super.pdStatus.loadInfo(uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")))
            throw new ScanException(res.getString("msgItem_is_not_in"));

        super.pdStay.loadInfo(uniqueItem.getStay());

        // Pool item type 2 and type 3 are each refused with their own message.
        if (uniqueItem.getPoolItem() == 2)
            throw new ScanException(res.getString("msgPoolItem"));
        if (uniqueItem.getPoolItem() == 3)
            throw new ScanException(res.getString("msgORPack"));

        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        if (uniqueItem.getUniqueBundle() != null) {
            // With no interval configured, an item already linked to a bundle is refused while
            // that bundle has no delivery note number yet (0 or less).
            if (outscanAllowHourInterval == 0) {
                pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
                if (uniqueItem.getUniqueBundle().getDeliveryNoteNumber() <= 0L)
                    throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
            } else {
                // With an interval configured, an item is refused only if it was bundled fewer
                // than that many hours ago. When no link row exists, the item is accepted.
                long id = 0L;
                try {
                    id = HelperService.getIDByCode("UNIQUEBUNDLEITEMLINK", "UNIQUEBUNDLEITEMLINK_ID", "UNIQUEBUNDLE_ID", Long.valueOf(uniqueItem.getUniqueBundle().getID()), "UNIQUEITEM_LINK_ID", Long.valueOf(uniqueItem.getID()));
                    UniqueBundleItemLink ubil = new UniqueBundleItemLink(id);
                    pdUniqueBundleItemLink.loadInfo(ubil);
                    if (ABSServerUtils.getNoHoursInBetween(ubil.getBundleScanDate(), new Date(System.currentTimeMillis())) < outscanAllowHourInterval)
                        throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
                } catch (ExhaustedResultSetException e) {
                    // no bundle link found for this item
                }
            }
        }

        super.pdProduct.loadInfo(uniqueItem.getProduct());
        if (uniqueItem.getProduct().isPack())
            throw new ScanException(res.getString("msgProductPack"));

        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getProduct().getID() != uniqueItem.getProduct().getID())
            throw new ScanException(res.getString("msgProductBundle"));

        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getSizeDefinition().getID() != uniqueItem.getSizeDefinition().getID())
            throw new ScanException(res.getString("msgSizeBundle"));

        if (this.currentUniqueBundle != null &&
                this.currentUniqueBundle.getFinishingMethod() != null && uniqueItem.getFinishingMethod() != null &&
                this.currentUniqueBundle.getFinishingMethod().getID() != uniqueItem.getFinishingMethod().getID())
            throw new ScanException(res.getString("msgFinishingMethodBundle"));

        // A bundle without a customer accepts only items that have no related customer.
        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getCustomer() == null && uniqueItem.getRelatedCustomer() != null)
            throw new ScanException(res.getString("msgBundleRelatedCustomer"));

        // A bundle with a customer may not mix general items and customer-related items. The
        // incoming item is compared against everything already in the bundle.
        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getCustomer() != null) {
            if (uniqueItem.getRelatedCustomer() != null) {
                ArrayList uniques = this.currentUniqueBundle.getAllUniqueItems();
                boolean foundGeneral = false;
                // The loop stops at the first general item found.
                for (Iterator it = uniques.iterator(); it.hasNext() && !foundGeneral; ) {
                    UniqueItem ui = (UniqueItem)it.next();
                    if (ui.getRelatedCustomer() == null)
                        foundGeneral = true;
                }

                if (foundGeneral)
                    throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));

            } else {
                ArrayList uniques = this.currentUniqueBundle.getAllUniqueItems();
                boolean foundCustomer = false;
                // The loop stops at the first customer-related item found.
                for (Iterator it = uniques.iterator(); it.hasNext() && !foundCustomer; ) {
                    UniqueItem ui = (UniqueItem)it.next();
                    if (ui.getRelatedCustomer() != null)
                        foundCustomer = true;

                }

                if (foundCustomer)
                    throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));
            }
        }
        Customer customer;
        // A customer-related item must belong to the same customer as the bundle. The bundle's
        // customer is reloaded to obtain its ID.
        if (this.currentUniqueBundle != null && this.currentUniqueBundle.getCustomer() != null && uniqueItem.getRelatedCustomer() != null) {
            customer = super.pdCustomer.getCustomerRelatedInfo(this.currentUniqueBundle.getCustomer().getID());
            if (customer.getID() != uniqueItem.getRelatedCustomer().getID())
                throw new ScanException(res.getString("msgBundleRelatedCustomer2"));
        }

        char countWashesAt = getCountWashesAt();
        int maxWashes = getMaxWashes(uniqueItem, null);
        // Wash limits are checked only when the treatment check is off (0).
        if (getUseTreatmentCheck() == 0) {
            if ((countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20) && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            if (countWashesAt != 'O' && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal())
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)
                throw new ScanException(res.getString("msgScan_not_accepted1"));

        }

        // Size, finishing method (when present) and product group are loaded so that the returned
        // item is complete for display.
        super.pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        if (uniqueItem.getFinishingMethod() != null)
            super.pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());

        super.pdProductGroup.loadInfo(uniqueItem.getProduct().getProductGroup());

        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

	protected void fromUniqueItemToDepositStockScanInfo(UniqueItem ui, UniqueItemScanInfo uisi) {
		//set the uisi fields
		uisi.setId(ui.getID());
		// Every ID field starts at -1 so that an absent customer, department, related customer or
		// finishing method reads as -1, never as a value left over in a reused scan info.
		uisi.setCustomerID(-1L);
		uisi.setDepartmentID(-1L);
		uisi.setRelatedCustomerID(-1L);
		uisi.setFinishingMethodID(-1L);
		if (ui.getRelatedCustomer() != null) {
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		}
		if (ui instanceof UniqueItemNonPool) {
			if (ui.getCustomer() != null) {
				uisi.setCustomerID(ui.getCustomer().getID());
				// Customer and department fields are filled only for non-pool items here; a pool
				// item takes them from its distribution point, or failing that from its last
				// distribution point.
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
			}
			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}
			uisi.setPoolItem(false);
			// This assumes every non-pool item carries a wearer employment with a wearer; a
			// missing one throws a NullPointerException instead of leaving the wearer fields
			// blank.
			uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
			if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null) {
				uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
			}
			uisi.setDepositStockLocation(((UniqueItemNonPool) ui).getDepositStockLocation());
		} else if (ui instanceof UniqueItemPool) {
			Customer cust = null;
			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				uisi.setDepartmentID(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getID());
				uisi.setDepartmentNumber(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getNumber());
				uisi.setDepartmentDescription(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getDescription());
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
				// A failed department or customer load is swallowed, so the department and wearer
				// fields set above stay filled and the customer fields stay empty when cust was
				// never assigned.
				try {
					pdDepartment.loadInfo(((UniqueItemPool) ui).getDistributionPoint().getDepartment());
					cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment().getCustomer();
					pdCustomer.loadInfo(cust);
				} catch (Exception e) {
				}
			} else if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
				// Only the ID of the last distribution point is used; a fresh object is built and
				// loaded, so the data shown is the current stored record.
				DistributionPoint dip = new DistributionPoint(((UniqueItemPool) ui).getLastDistributionPoint().getID());
				// A newly constructed object is never null, so this branch always runs.
				if (dip != null) {
					//load the data for the dip
					Department dep = null;
					// If any load in this chain fails, the later steps are skipped; dep may stay
					// null and the department fields then keep -1 and no number or description.
					try {
						pdDistributionPoint.loadInfo(dip);
						pdDistributionPoint.loadDepartmentInfo(dip);
						dep = dip.getDepartment();
						pdDepartment.load(dep);
						cust = dep.getCustomer();
						pdCustomer.loadInfo(cust);
					} catch (Exception e) {
					}
					//set the dip data
					uisi.setWearerConsNumber(dip.getDistributionPointNumber());
					uisi.setWearerConsDescription(dip.getDescription());
					//set department and customer infos
					if (dep != null) {
						//department data
						uisi.setDepartmentID(dep.getID());
						uisi.setDepartmentNumber(dep.getNumber());
						uisi.setDepartmentDescription(dep.getDescription());
					}
				}
			}
			uisi.setPoolItem(true);
			// cust is set only on the loading paths above; a pool item with neither a current nor
			// a last distribution point keeps customer ID -1.
			if (cust != null) {
				uisi.setCustomerName(cust.getName());
				uisi.setCustomerNumber(cust.getNumber());
				uisi.setCustomerID(cust.getID());
			}
			try {
				// Pool items take the deposit stock location of the session's business unit
				// instead of one stored on the item; a lookup failure leaves it null.
				uisi.setDepositStockLocation(pdBusinessUnit.getDepositStockLocationForBU(getSession().getCurrentBusinessUnit().getID()));
			} catch (Exception ex) {
				uisi.setDepositStockLocation(null);
			}
		}
		// Product, size, status and stay are read without null checks, so callers must pass an
		// item whose product, size definition, status, stay and fixed info are loaded.
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		if (ui.getFinishingMethod() != null) {
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
		}
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr());
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());
		uisi.setWashes(ui.getWashesTotal());
		uisi.setRepairs(ui.getRepairsTotal());
		uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
	}

	/**
	 * Returns the UniqueItemNonPool object found by the given params using the 
	 * getUniqueItemByIDCode() method, after checking that it may be sold. 
	 * Also loads its fixed info, qualityGrade, StockRoomLocation, product, size and modifications.
	 */
	public UniqueItemNonPool getUniqueItemToSale(String IDCode, long customerID, long billToCustomerID, long masterAccountID) throws ServerArchipelException, ScanException {
		UniqueItem ui = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
		// The status must be loaded before the comparison, because the check compares it with the
		// status cached under code "10".
		pdStatus.loadInfo(ui.getStatus());
		if (!ui.getStatus().equals(this.getStatus("10"))) {
			throw new ScanException(res.getString("msgSaleNotOnStock"));
		}
		UniqueItemNonPool uniqueItem = new UniqueItemNonPool(ui);
		if (uniqueItem.isCustomerOwned()) {
			throw new ScanException(res.getString("msgSaleCustomerOwned"));
		}
		// An item with no lease weeks is refused for sale.
		if (uniqueItem.getLeaseWeeks() == null) {
			throw new ScanException(res.getString("msgSaleLease"));
		}
		// A related customer blocks the sale only when it matches none of the customer, bill-to
		// customer or master account; with no related customer the check passes.
		if ((uniqueItem.getRelatedCustomer() != null) && (uniqueItem.getRelatedCustomer().getID() != customerID) && (uniqueItem.getRelatedCustomer().getID() != billToCustomerID) && (uniqueItem.getRelatedCustomer().getID() != masterAccountID)) {
			throw new ScanException(res.getString("msgSaleRelated"));
		}
		// fill this uniqueitem with info
		uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
		if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
			pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		}
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
		}
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
		uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));
		// The item is registered with this helper only after every check has passed, so a refused
		// scan is never added.
		this.addUI(uniqueItem);
		return uniqueItem;
	}

	/**
	 * This method calls the getUniqueItemByIDCode() with the right params,
	 * makes some checks and if every thing ok it returns the UniqueItem object
	 * otherwise it throws the correspondent exception.
	 */
	public UniqueItem getUniqueItemForReturnCreditItems(String IDCode, long productID, long sizeID, long workorderID) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		// Fixed info is fully loaded here, not only its info, because the issuing work order is
		// read below.
		pdUniqueItemFixedInfo.load(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		pdStatus.loadInfo(uniqueItem.getStatus());

		// Only an item in the status with code "50" can be credited back.
		if (!uniqueItem.getStatus().equals(this.getStatus("50"))) {
			throw new ScanException(res.getString("msgItem_is_not_sold"));
		}
		if (uniqueItem.getProduct().getID() != productID) {
			throw new ScanException(res.getString("msgDifferentProduct"));
		}
		if (uniqueItem.getSizeDefinition().getID() != sizeID) {
			throw new ScanException(res.getString("msgDifferentSize"));
		}
		// An item with no issuing work order passes this check whatever workorderID is given.
		if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null && uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID() != workorderID) {
			throw new ScanException(res.getString("msgDifferentSalesNote"));
		}

		return uniqueItem;
	}

	/**
	 * Returns a loaded UniqueItem object if this item is a valid one for moving (from one department to another) a garment,
	 * i.e. a customer owned non-pool item, and sets also 
	 *        the UniqueItemFixedInfo;
	 *        the Product, Status and Stay;
	 *        the Wearer Employment for relate a wearer number with this unique item.
	 * 
	 * @throws ScanException if the item is a pool item or not customer owned
	 */
	protected UniqueItem getUniqueItemForMoveGarment(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		// Both the pool flag and the runtime type are checked, so an item refused by either test
		// gives the same non-pool message.
		if (uniqueItem.getPoolItem() == 1 || !(uniqueItem instanceof UniqueItemNonPool)) {
			throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemShoulBeNonPool"));
		}
		if (!uniqueItem.isCustomerOwned()) {
			throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemNotCustomerOwned"));
		}
		// Related info is loaded only after the type check, which makes the cast to
		// UniqueItemNonPool valid.
		pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdStatus.loadInfo(uniqueItem.getStatus());
		pdStay.loadInfo(uniqueItem.getStay());
		return uniqueItem;
	}

	protected void fromUniqueItemToPickingScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		//set the uisi fields
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
		uisi.setSizeDescription((dObj == null) ? "" : dObj.getDescription());
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());
		// Sorting info 1 holds the quality grade description here; in the assign-chip scan the
		// same field holds the issuing work order number.
		if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
			dObj = ui.getUniqueItemFixedInfo().getQualityGrade().getDescription(getSession().getCurrentLanguage());
			uisi.setSortingInfo1((dObj == null) ? "" : dObj.getDescription());
		} else {
			// Null rather than "" marks an item with no quality grade, while "" means the grade
			// has no description in the session's language.
			uisi.setSortingInfo1(null);
		}
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());
	}

	protected void fromUnqiueItemToAssignChipScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		//set the uisi fields
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);
		uisi.setCustomerID(-1L);
		uisi.setDepartmentID(-1L);
		uisi.setRelatedCustomerID(-1L);
		uisi.setFinishingMethodID(-1L);
		if (ui.getRelatedCustomer() != null) {
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		}
		if (ui instanceof UniqueItemNonPool) {
			if (ui.getCustomer() != null) {
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
			}
			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}
			uisi.setPoolItem(false);
			uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
		} else {
			// Any item that is not non-pool is cast to UniqueItemPool, so a third subtype would
			// fail here with a ClassCastException.
			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				if (ui.getCustomer() != null) {
					uisi.setCustomerID(ui.getCustomer().getID());
					uisi.setCustomerNumber(ui.getCustomer().getNumber());
					uisi.setCustomerName(ui.getCustomer().getName());
				}
				if (ui.getDepartment() != null) {
					uisi.setDepartmentID(ui.getDepartment().getID());
					uisi.setDepartmentNumber(ui.getDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				}
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
			} else {
				// With no current distribution point, the last known customer, department and
				// distribution point stand in.
				if (ui.getLastCustomer() != null) {
					uisi.setCustomerID(ui.getLastCustomer().getID());
					uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
					uisi.setCustomerName(ui.getLastCustomer().getName());
				}
				if (ui.getLastDepartment() != null) {
					uisi.setDepartmentID(ui.getLastDepartment().getID());
					uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
				}
				if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
					uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPoint().getDistributionPointNumber());
					uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPoint().getDescription());
				} else {
					// -1 marks that no distribution point at all is known; the description is left
					// unchanged.
					uisi.setWearerConsNumber(-1L);
				}
			}
			uisi.setPoolItem(true);
		}
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
		uisi.setSizeDescription((dObj == null) ? "" : dObj.getDescription());
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		//set replacementWorkorderID
		if ((ui.getUniqueItemFixedInfo() != null) && (ui.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null)) {
			uisi.setReplacementWorkOrderID(ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID());
			// The work order number is turned into a string by concatenation with "".
			uisi.setSortingInfo1("" + ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getWorkOrderNumber());
		} else {
			uisi.setReplacementWorkOrderID(-1L);
			uisi.setSortingInfo1(null);
		}
		uisi.setBusinessUnitID(ui.getBusinessUnit().getID()); 
	}

	protected void fromUniqueItemToAssembleORPackScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi, int scanType) throws ServerArchipelException {
		//set the uisi fields
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStatusID(ui.getStatus().getID());
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());

		// The query result is read by position: 0 is the stock expiration date, 1 to 3 are the
		// treatment type code, color and description, and 4 is the treatment type ID.
		ArrayList additionalInfo = pdUniqueItem.getUniqueItemInfoORSForScan(IDCode, scanType);
		if (additionalInfo != null && !additionalInfo.isEmpty()) {
			uisi.setStockExpirationDate((java.sql.Date) additionalInfo.get(0));
			// The treatment fields are copied only when the ID at index 4 is present, so a partial
			// treatment type is never shown; the list must hold at least five entries whenever it
			// is not empty.
			if (additionalInfo.get(4) != null) {
				uisi.setTreatmentTypeCode((String) additionalInfo.get(1));
				uisi.setTreatmentTypeColor((String) additionalInfo.get(2));
				uisi.setTreatmentTypeDescription((String) additionalInfo.get(3));
				uisi.setTreatmentTypeID((Long) additionalInfo.get(4));
			}
		}
		// The raw pool flag is passed through unchanged, unlike the boolean set by the other
		// conversions.
		uisi.setPoolItemValue(ui.getPoolItem());
		uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
		uisi.setStayID(ui.getStay().getID());
		if (ui.getPrevStay() != null) {
			uisi.setPrevStayID(ui.getPrevStay().getID());
		}
		// Size is optional here, while the other conversions read it without a null check.
		if (ui.getSizeDefinition() != null) {
			uisi.setSizeID(ui.getSizeDefinition().getID());
		}
		if (ui.getFinishingMethod() != null) {
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
		}
		uisi.setExpirationDate(ui.getExpirationDate());
	}

    /**
     * Set the useful information for the treatment scan page depending of the
     * selected unique item
     *
     * @param ui The unique item
     * @param uisi The output structure
     */
    protected void fromUnqiueItemToTreatmentScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
        // Fills uisi for the treatment scan page. Customer, department, related customer and
        // finishing method IDs start at -1, so a missing link shows up as -1 rather than a value
        // left over from an earlier item.
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1L);
        // The related customer is copied for pool and non-pool items alike, before the split by
        // item kind.
        if (ui.getRelatedCustomer() != null) {
            uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
        }
        // Anything that is not a UniqueItemNonPool is cast to UniqueItemPool in the else branch,
        // so a third UniqueItem subtype would throw ClassCastException there.
        if (ui instanceof UniqueItemNonPool) {
            if (ui.getCustomer() != null) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }
            if (ui.getDepartment() != null) {
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }
            uisi.setPoolItem(false);
            // This chain has no null checks, so a non-pool item without a wearer employment or
            // wearer throws here. The rewash variant guards the same chain.
            uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
        } else {
            // A pool item placed at a distribution point reports its current customer and
            // department. Otherwise it falls back to the last customer and department it was seen
            // at.
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                if (ui.getCustomer() != null) {
                    uisi.setCustomerID(ui.getCustomer().getID());
                    uisi.setCustomerNumber(ui.getCustomer().getNumber());
                    uisi.setCustomerName(ui.getCustomer().getName());
                }
                if (ui.getDepartment() != null) {
                    uisi.setDepartmentID(ui.getDepartment().getID());
                    uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getDepartment().getDescription());
                }
            } else {
                if (ui.getLastCustomer() != null) {
                    uisi.setCustomerID(ui.getLastCustomer().getID());
                    uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
                    uisi.setCustomerName(ui.getLastCustomer().getName());
                }
                if (ui.getLastDepartment() != null) {
                    uisi.setDepartmentID(ui.getLastDepartment().getID());
                    uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
                }
            }
            uisi.setPoolItem(true);
        }
        // Route fields are set only when a planned out route exists. A missing planned stop
        // becomes -1.
        if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
            uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
            uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1
                    : ui.getUniqueItemRoute().getPlannedOutStop().getID());
            uisi.setOutRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());
            uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
            String str = ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
            // A null route description is stored as an empty string, so the page never receives
            // null here.
            if (str == null) {
                str = "";
            }
            uisi.setPlannedOutRouteDescription(str);
            // The day name is cleared first, so it stays empty unless the planned date is known
            // and falls in the window below.
            uisi.setPlannedOutDayOfWeek("");
            // The weekday name is shown only when the planned out date is at most 6 days after
            // now, so it names a day within the coming week. Dates further out leave the field
            // empty.
            if (ui.getUniqueItemRoute().getPlannedOutDate() != null
                    && ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
                int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
                // The ABS day number is converted to a Java day-of-week before it is used as the
                // index into dayDesc.
                dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
                uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
            }
        }

        // Product, size, status and stay are dereferenced without checks, so each is required for
        // every item. Only their translated descriptions may be missing, and those become "".
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());

        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
        uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());

        dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

        dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayNr(ui.getStay().getStayNr());
        uisi.setStayChangeDate(ui.getStayChangeDate());

        // Sorting info is filled only when a washing process is set. Otherwise both sorting fields
        // keep whatever uisi already held.
        if (ui.getWashingProcess() != null) {
            uisi.setSortingInfo1(ui.getWashingProcess().getCode());
            dObj = ui.getWashingProcess().getDescription(getSession().getCurrentLanguage());
            uisi.setSortingInfo2(dObj == null ? "" : dObj.getDescription());
        }

        uisi.setFlags(ui.getAllUniqueItemFlags());
    }

    /**
     * Set the useful information for the rewash scan page depending of the
     * selected unique item
     *
     * @param ui The unique item
     * @param uisi The output structure
     */
    protected void fromUniqueItemToRewashScanInfo(UniqueItem ui, UniqueItemScanInfo uisi)
            throws ServerArchipelException {
        // Fills uisi for the rewash scan page, including route history and the last three rewash
        // timestamps.
        uisi.setId(ui.getID());
        if (ui instanceof UniqueItemPool) {
            //Pool item
            uisi.setPoolItem(true);
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                DistributionPoint dip = ((UniqueItemPool) ui).getDistributionPoint();
                // The pool branch takes customer and department from the current distribution
                // point. Then it tries the last distribution point link. Failing both, it uses the
                // related customer with department and wearer set to -1.
                uisi.setCustomerID(dip.getDepartment().getCustomer().getID());
                uisi.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                uisi.setCustomerName(dip.getDepartment().getCustomer().getName());
                uisi.setDepartmentID(dip.getDepartment().getID());
                uisi.setDepartmentNumber(dip.getDepartment().getNumber());
                uisi.setDepartmentDescription(dip.getDepartment().getDescription());
                uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                uisi.setWearerConsDescription(dip.getDescription());
            } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                DistributionPointLink dip = ((UniqueItemPool) ui).getLastDistributionPointLink();

                uisi.setCustomerID(dip.getDepartmentLink().getCustomerLink().getID());
                uisi.setCustomerNumber(dip.getDepartmentLink().getCustomerLink().getCustomerNumber());
                uisi.setCustomerName(dip.getDepartmentLink().getCustomerLink().getName());
                uisi.setDepartmentID(dip.getDepartmentLink().getID());
                uisi.setDepartmentNumber(dip.getDepartmentLink().getDepartmentNumber());
                uisi.setDepartmentDescription(dip.getDepartmentLink().getDescription());
                uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                uisi.setWearerConsDescription(dip.getDescription());
            } else {
                if (ui.getRelatedCustomer() != null) {
                    uisi.setCustomerID(ui.getRelatedCustomer().getID());
                    uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
                    uisi.setCustomerName(ui.getRelatedCustomer().getName());
                } else {
                    uisi.setCustomerID(-1);
                }
                uisi.setDepartmentID(-1L);
                uisi.setWearerConsNumber(-1L);
            }
        } else if (ui instanceof UniqueItemNonPool) {
            // Non-pool item
            if (ui.getCustomer() != null) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());

                if (ui.getDepartment() != null) {
                    uisi.setDepartmentID(ui.getDepartment().getID());
                    uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getDepartment().getDescription());

                } else {
                    uisi.setDepartmentID(-1);
                }
            } else {
                uisi.setCustomerID(-1L);
                uisi.setDepartmentID(-1L);
            }
        }
        // This second type switch sets the pool flag and the wearer/consumer fields again. For
        // pool items it repeats the distribution point values set above, and for non-pool items it
        // adds the wearer data.
        if (ui instanceof UniqueItemNonPool) {
            uisi.setPoolItem(false);
            if (((UniqueItemNonPool) ui).getWearerEmployment() != null
                    && ((UniqueItemNonPool) ui).getWearerEmployment().getWearer() != null) {
                uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
                uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().
                        getFullName());
            }
            // The finishing method is required for non-pool items here, while the bundle variant
            // tolerates null.
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        } else {
            uisi.setPoolItem(true);
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
            } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPointLink().
                        getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPointLink().
                        getDescription());
            } else {
                uisi.setWearerConsNumber(-1L);
            }
            if (((UniqueItemPool) ui).getRelatedCustomer() != null) {
                uisi.setRelatedCustomerID(((UniqueItemPool) ui).getRelatedCustomer().getID());
            }
        }
        // Here the business unit and its plant are dereferenced without a check. The null check on
        // the business unit further down therefore never sees null.
        uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());

        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setImageID(ui.getProduct().getImage() == null ? -1 : ui.getProduct().getImage().
                getID());

        dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

        uisi.setStayNr(ui.getStay().getStayNr());
        dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());

        uisi.setFlags(ui.getAllUniqueItemFlags());

        //Route info
        uisi.setEqualOutRoute(false);
        if (ui.getUniqueItemRoute() != null) {
            if (ui.getUniqueItemRoute().getLastInRoute() != null) {
                uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
                uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
                uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
            }
            if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
                uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1
                        : ui.getUniqueItemRoute().getPlannedOutStop().getID());
                uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
                // When the planned date fails the 6-day window, setPlannedOutDayOfWeek is not
                // called, so any earlier value is kept. Unlike the treatment method, it is not
                // cleared first.
                if (ui.getUniqueItemRoute().getPlannedOutDate() != null
                        && ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6
                        && ui.getUniqueItemRoute().getPlannedOutDate() != null) {
                    int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
                    dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
                    uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
                }
            }

            if (ui.getUniqueItemRoute().getLastOutRoute() != null) {
                uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
                uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1
                        : ui.getUniqueItemRoute().getLastOutStop().getID());
                uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
                uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());
                if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                    // Route IDs are compared with ==. This is a value comparison only if getID
                    // returns a primitive.
                    uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui.getUniqueItemRoute()
                            .getLastOutRoute().getID());
                }
            }
        }
        if (ui.getBusinessUnit() != null) {
            uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
        }
        uisi.setWashes(ui.getWashesTotal());
        uisi.setReWashes(ui.getRewashTotal());

        // This is a database lookup through pdScan, so it runs once per rewash scan.
        List<Timestamp> lastThreeRewashesTimestamp = pdScan.getLastThreeRewashesForUniqueItem(ui.getID());
        uisi.setLastThreeRewashesTimestamp(lastThreeRewashesTimestamp);
        uisi.setLastOutscanDate(ui.getLastOutScanDate());
    }

    /**
     * Fills uisi for the unique bundle scan page. A bundle ID of -1 means the item is not in a
     * bundle.
     */
    protected void fromUniqueItemToUniqueBundleScanInfo(UniqueItem ui, UniqueItemScanInfo uisi)
            throws ServerArchipelException {
        uisi.setId(ui.getID());
        if (ui.getRelatedCustomer() != null) {
            // This replaces the item's related customer with a freshly loaded minimal-info copy
            // before its number and name are read. It changes ui itself, not only uisi.
            ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(ui.getRelatedCustomer().getID()));
            uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
            uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
            uisi.setCustomerName(ui.getRelatedCustomer().getName());
        } else {
            uisi.setRelatedCustomerID(-1);
        }
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());

        // Sorting info is the code right-padded to 6 characters, a space, then the translated
        // description or "". For example, code "M" with description "Medium" gives "M
        // Medium".
        uisi.setSortingInfo1(ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(), 6, ' ') + " "
                + (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) == null ? "" : ui.
                getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription()));
        if (ui.getFinishingMethod() != null) {
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            uisi.setSortingInfo2(ABSStringUtils.rightPad(ui.getFinishingMethod().getCode(), 6, ' ') + " "
                    + (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) == null ? "" : ui.
                    getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription()));
        } else {
            // Without a finishing method, sortingInfo2 is left unset and the ID is -1.
            uisi.setFinishingMethodID(-1L);
        }

        uisi.setFlags(ui.getAllUniqueItemFlags());
        uisi.setPoolItemValue(ui.getPoolItem());

        uisi.setStayID(ui.getStay().getID());
        uisi.setCurrentUniqueBundleID(ui.getUniqueBundle() == null ? -1 : ui.getUniqueBundle().getID());
        // ui.getProduct() was already dereferenced above, so only the product group check can
        // actually fail here. When it is missing, allowBundleSort is left unchanged.
        if (ui.getProduct() != null && ui.getProduct().getProductGroup() != null) {
            uisi.setAllowBundleSort(ui.getProduct().getProductGroup().isAllowBundleSort());
        }

        // Unlike the other two methods, the pool flag here comes from an instanceof test and needs
        // no cast, so any non-pool subtype yields false.
        uisi.setPoolItem(ui instanceof UniqueItemPool);
        if (ui.getBusinessUnit() != null && ui.getBusinessUnit().getPlant() != null) {
            uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
        }
    }

	/**
	 * Fills a checkpoint scan information object from a unique item, covering its
	 * customer, department, wearer, product, size, finishing, route and label layout data.
	 */
	protected void fromUniqueItemToCheckPointScanInfo(UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException {
		DeliveryPoint dp=null;
		uisi.setId(ui.getID());
		// The label layout is resolved before the pool/non-pool branches and depends only on the
		// item itself, not on fields filled in below.
		this.setLabelLayout(ui, uisi);
		// Identifiers default to -1 so that a missing customer, department, related customer or
		// finishing method reads as "none" rather than a stale value.
		uisi.setCustomerID(-1);
		uisi.setDepartmentID(-1);
		uisi.setRelatedCustomerID(-1);
		uisi.setFinishingMethodID(-1);
		if(ui.getRelatedCustomer()!=null)
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		
		
		
		if(ui instanceof UniqueItemNonPool){
			if(ui.getCustomer()!=null){
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
				uisi.setVariableServices(ui.getCustomer().getVariableServices());
			}
			if(ui.getDepartment()!=null){
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}

			uisi.setPoolItem(false);
			if(((UniqueItemNonPool)ui).getWearerEmployment()!=null && ((UniqueItemNonPool)ui).getWearerEmployment().getWearer()!=null){
				uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getDescription());
				uisi.setWearerNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
				uisi.setWearerFullName(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
				if(((UniqueItemNonPool)ui).getWearerEmployment().getLocker()!=null){
					uisi.setBankCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
					uisi.setLockerCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
				}
			}
			if(((UniqueItemNonPool)ui).getReplacementWorkOrderLine()!=null)
				uisi.setReplacementWorkOrderID(((UniqueItemNonPool)ui).getReplacementWorkOrderLine().getID());
			if(((UniqueItemNonPool)ui).getWearerEmployment()!=null && ((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint()!=null)
				uisi.setWearerConsID(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getID());			
			
			// Unlike the checks just above, this one and the delivery point lookup below
			// dereference the wearer employment without a null check, so a non-pool item is
			// expected to carry one here.
			if (((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint() != null)
				uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint().getID());
			
			dp=pdDeliveryPoint.getDeliveryPointForWearerEmployment(((UniqueItemNonPool)ui).getWearerEmployment().getID());
			
		}
		else{
			Customer cust=null;
			if(((UniqueItemPool)ui).getDistributionPoint()!=null){
				uisi.setDepartmentID(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getID());
				uisi.setDepartmentNumber(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getNumber());
				uisi.setDepartmentDescription(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getDescription());
				
				uisi.setWearerConsNumber(((UniqueItemPool)ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool)ui).getDistributionPoint().getDescription());
				try{
					pdDepartment.loadInfo(((UniqueItemPool)ui).getDistributionPoint().getDepartment());
					cust=((UniqueItemPool)ui).getDistributionPoint().getDepartment().getCustomer();
					pdCustomer.loadInfo(cust);						
				}catch(Exception e){	
					// customer data stays unset when it cannot be loaded
				}	
			}else
				if(((UniqueItemPool)ui).getLastDistributionPoint()!=null){
					// Only the id of the last distribution point is reused. A fresh object is
					// loaded so that its department and customer can be read.
					DistributionPoint dip=new DistributionPoint(((UniqueItemPool)ui).getLastDistributionPoint().getID());
					if (dip != null) {
						Department dep=null;
						try{
							pdDistributionPoint.loadInfo(dip);
							pdDistributionPoint.loadDepartmentInfo(dip);
							dep=dip.getDepartment();
							pdDepartment.load(dep);
							cust=dep.getCustomer();
							pdCustomer.loadInfo(cust);
						}catch(Exception e){	
							// customer data stays unset when it cannot be loaded
						}							
						// These setters run even when loading failed, so dep may still be null at
						// this point if the load threw before assigning it.
						uisi.setWearerConsNumber(dip.getDistributionPointNumber());
						uisi.setWearerConsDescription(dip.getDescription());						
						uisi.setDepartmentID(dep.getID());
						uisi.setDepartmentNumber(dep.getNumber());
						uisi.setDepartmentDescription(dep.getDescription());												
					}
				}
			// Pool items get a delivery point only from their current distribution point. When
			// only the last distribution point is known, dp stays null and the delivery point
			// fields stay unset.
			if (((UniqueItemPool)ui).getDistributionPoint() != null)
				dp=pdDeliveryPoint.getDeliveryPointForDistribPoint(((UniqueItemPool)ui).getDistributionPoint().getID());
			uisi.setPoolItem(true);
			// cust is set only when a distribution point branch reached the customer. Otherwise
			// the customer identifiers keep their -1 defaults.
			if(cust!=null) {
				uisi.setCustomerName(cust.getName());
				uisi.setCustomerNumber(cust.getNumber());
				uisi.setCustomerID(cust.getID());
				uisi.setVariableServices(cust.getVariableServices());
			}
			
		}		
				
		if(dp!=null){
			uisi.setDeliveryPointCode(dp.getCode());
			uisi.setDeliveryPointDescription(dp.getDescription());
		}		
		if(ui.getBusinessUnit()!=null && ui.getBusinessUnit().getPlant()!=null)
			uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());

		DescriptionObject dObj=null;
		if(ui.getProduct()!=null){
			 uisi.setProductID(ui.getProduct().getID());
			 uisi.setProductCode(ui.getProduct().getCode());
			 
			 dObj=ui.getProduct().getDescription(this.getSession().getCurrentLanguage());
			 uisi.setProductDescription(dObj==null?"":dObj.getDescription());			 
			 uisi.setImageID(ui.getProduct().getImage()==null? -1 : ui.getProduct().getImage().getID());
		}
		if(ui.getSizeDefinition()!=null){
			uisi.setSizeID(ui.getSizeDefinition().getID());
			uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
			uisi.setSizeDefinitionDescr(ui.getSizeDefinition().getDescription());
		}
		if (ui.getFinishingMethod()!=null){
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
			dObj=ui.getFinishingMethod().getDescription(this.getSession().getCurrentLanguage());
			uisi.setFinishingMethodDescr(dObj==null?"":dObj.getDescription());				
		}
	
		if (ui.getStay()!=null){
			uisi.setStayNr(ui.getStay().getStayNr());
			
			dObj=ui.getStay().getDescription(this.getSession().getCurrentLanguage());
			uisi.setStayDescription(dObj==null?"":dObj.getDescription());	
		}
		
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		// flags
		uisi.setFlags(ui.getAllUniqueItemFlags());
		
		// The out route fields are filled only when a planned out route exists. The stop id falls
		// back to -1 when no stop is planned.
		uisi.setEqualOutRoute(false);
		if(ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getID());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());		
			String str=ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
			if (str==null)
				str="";
			uisi.setPlannedOutRouteDescription(str);			
		
			uisi.setPlannedOutDayOfWeek("");
			// the day name is only shown when the planned out date falls within the next week
			if(ui.getUniqueItemRoute().getPlannedOutDate()!=null && ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6 ){                  
				
				int dayNo=ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
				dayNo=ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
				uisi.setPlannedOutDayOfWeek(dayDesc[dayNo] );
			}
		}
		uisi.setWashes(ui.getWashesTotal());
		uisi.setRepairs(ui.getRepairsTotal());
		
		// Garment insurance comes from the current customer for non-pool items. For pool items it
		// comes from the last customer, and a failed lookup is only logged, leaving insurance
		// unset.
		if(ui instanceof UniqueItemNonPool){
			if(ui.getFinishingMethod()!=null) uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			if(ui.getCustomer()!=null) uisi.setGarmentInsurance(ui.getCustomer().getGarmentInsurance());
		}else{
			if(ui.getLastCustomer()!=null){
				try {
					Customer cust=pdCustomer.getCustomerMinimalInfo(ui.getLastCustomer().getID());
					uisi.setGarmentInsurance(cust.getGarmentInsurance());
					
					
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, " ");
				}
			}
		}
		
		if(ui.getUniqueItemFixedInfo()!=null) 
			uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
		
		uisi.setCustomerOwned(ui.isCustomerOwned());
		
		// Age is the days in circulation before the previous issue plus the days since the last
		// issue, divided by 7 with integer division, then made non-negative. For example, 20 prior
		// days plus 15 days since issue gives 35 / 7 = 5 weeks. This line reads the fixed info
		// without the null check applied a few lines above.
		uisi.setAgeInWeeks(Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue()+ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), new java.sql.Date(System.currentTimeMillis())))/7));
		
		if (ui.getBusinessUnit() != null)
			uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
		
		try {
			// 3: repair flag, 19: rewash flag
			uisi.setHasRepairAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(3,uisi.getBusinessUnitID()));
			uisi.setHasRewashAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(19,uisi.getBusinessUnitID()));
		} catch (Exception ex) {
			uisi.setHasRepairAutoFlagForCheckpointScan(false);
			uisi.setHasRewashAutoFlagForCheckpointScan(false);
		}
		
		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
	}
	
	/**
	 * A customer item looks up its layout by customer, wearer function and the PLPC id. Both of
	 * the latter fall back to -1 when unknown.
	 */
	private void setLabelLayout(UniqueItem unique, UniqueItemScanInfo uisi)throws ServerArchipelException {
	
		if(unique.getCustomer() != null) {
			long customerID = unique.getCustomer().getID();
			long plpcID = -1;
			// A PLPC id is looked up only when product and finishing method are both known. A
			// missing size is passed as -1.
			if ((unique.getProduct() != null) && (unique.getFinishingMethod() != null)) {
				long sizeDefinitionID = unique.getSizeDefinition() != null ? unique.getSizeDefinition().getID() : -1;
				plpcID=pdPlpc.getPlpcId(customerID,unique.getProduct().getID(),sizeDefinitionID,unique.getFinishingMethod().getID());
			}	
			
			long wearerFunctionID = -1; 
			// The wearer employment is dereferenced without a null check, so a non-pool item with
			// a customer must have one.
			if (unique instanceof UniqueItemNonPool && (((UniqueItemNonPool)unique).getWearerEmployment()).getWearerFunction() != null ) 	
				wearerFunctionID = ((UniqueItemNonPool)unique).getWearerEmployment().getWearerFunction().getID();
				
			LabelLayout labelLayout = pdUniqueItem.getConfiguredLabelLayout(customerID, wearerFunctionID, plpcID, 1);
			uisi.setLabelLayoutID(labelLayout != null ? labelLayout.getID() : -1);
		}
		else {
			// Without a customer, only pool items with no related customer get the generic pool
			// layout. Everything else gets -1.
			if (!(unique instanceof UniqueItemPool) || unique.getRelatedCustomer() != null ) {
				uisi.setLabelLayoutID(-1);
			}
			else {
				LabelLayout labelLayout = pdLabelLayout.getLabelLayoutForPoolItems();
				uisi.setLabelLayoutID(labelLayout != null ? labelLayout.getID() : -1);
			}
		}
	}

	/**
	 * Copies the unique item's state into the scan info sent to the scanning client. Fields that
	 * only matter when goods leave (outscan true) are filled only then. Missing references are
	 * marked with -1, except where an optional part is simply left unset.
	 */
	public void fromUniqueItemToScanInfo(UniqueItem ui, UniqueItemScanInfo uisi, boolean outscan) throws ServerArchipelException {
		uisi.setId(ui.getID());
		uisi.setPrimaryID(ui.getPrimaryID());
		uisi.setCustomerOwned(ui.isCustomerOwned());
		uisi.setExpirationDate(ui.getExpirationDate());

		setLabelLayout(ui, uisi);

		if (ui.getCustomer() != null) {
			uisi.setCustomerID(ui.getCustomer().getID());
			uisi.setCustomerNumber(ui.getCustomer().getNumber());
			uisi.setCustomerName(ui.getCustomer().getName());

			if (ui.getCustomer().getDefaultBU() != null)
				uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
			uisi.setVariableServices(ui.getCustomer().getVariableServices());
			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				uisi.setDistributionPointID(ui.getDistributionPointID());
			} else
				uisi.setDepartmentID(-1L);
		} else {
			// -1 marks "no customer" and "no department" so the client can tell them apart from
			// real IDs.
			uisi.setCustomerID(-1L);
			uisi.setDepartmentID(-1L);
		}

		if (ui.getRelatedCustomer() != null) {
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
			uisi.setRelatedCustomerNumber(ui.getRelatedCustomer().getNumber());
			uisi.setRelatedCustomerName(ui.getRelatedCustomer().getName());
		}

		// Anything that is not UniqueItemNonPool is cast to UniqueItemPool below. A unique item of
		// any other subtype would throw ClassCastException.
		if (ui instanceof UniqueItemNonPool) {
			uisi.setPoolItem(false);
			// A non-pool item must have a wearer employment with a wearer and a distribution
			// point. The distribution point's ID, not the wearer's, goes into WearerConsID.
			uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
			uisi.setWearerConsID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getID());
			if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null)
				uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getID());
			if (ui.getFinishingMethod() != null)
				uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			uisi.setExtraFreeItem(((UniqueItemNonPool) ui).isFreeExtraGarment());

		} else {
			uisi.setPoolItem(true);

			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
				uisi.setWearerConsID(((UniqueItemPool) ui).getDistributionPoint().getID());
			} else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPointLink().getDescription());
			} else
				uisi.setWearerConsNumber(-1L);
		}

		uisi.setPoolItemValue(ui.getPoolItem());
		uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
		uisi.setProductID(ui.getProduct().getID());
		uisi.setPackType(ui.getProduct().getPackType());
		uisi.setProductCode(ui.getProduct().getCode());

		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());

		// Every product is expected to have a parent product, otherwise this dereference throws.
		uisi.setParentProductCode(ui.getProduct().getParentProduct().getCode());
		DescriptionObject dObjParentDesc = ui.getProduct().getParentProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setParentProductDescription(dObjParentDesc == null ? "" : dObjParentDesc.getDescription());

		if (ui.getSizeDefinition() != null) {
			uisi.setSizeID(ui.getSizeDefinition().getID());
			uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
			dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
			uisi.setSizeDefinitionDescr(dObj == null ? "" : dObj.getDescription());
		}

		uisi.setImageID(ui.getProduct().getImage() == null ? -1L : ui.getProduct().getImage().getID());

		// The finishing method ID was set above only for non-pool items. Here it is set for every
		// item that has a finishing method.
		if (ui.getFinishingMethod() != null) {
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
			dObj = ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage());
			uisi.setFinishingMethodDescr(dObj == null ? "" : dObj.getDescription());
		}

		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr());
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());

		// Reset first so the flag is false unless both a planned and a last out route exist and
		// their IDs match.
		uisi.setEqualOutRoute(false);
		if (ui.getUniqueItemRoute() != null) {
			if (ui.getUniqueItemRoute().getLastInRoute() != null) {
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
				if (ui.getUniqueItemRoute().getLastInRoute().getDrivingDay() != null) {
					uisi.setInRouteDrivingDay((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
				}
			}
			if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1L : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutStopNr(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getStopNumber());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());

				// The weekday name is only shown when the planned out date lies within the coming week
				if (ui.getUniqueItemRoute().getPlannedOutDate() != null && (ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6)) {
					int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
					dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
					// dayDesc is indexed by the Java day-of-week number, hence the conversion from
					// the ABS numbering first.
					uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
				}

				uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
			}
			if (ui.getUniqueItemRoute().getLastOutRoute() != null) {
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1L : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());

				// A last out route is expected to come with a last out date, since the weekday is
				// derived from it without a null check.
				int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getLastOutDate());
				dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
				uisi.setOutRouteDayOfWeek(dayDesc[dayNo]);
				if (ui.getUniqueItemRoute().getPlannedOutRoute() != null)
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui.getUniqueItemRoute().getLastOutRoute().getID());
				if (ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && !ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().isEmpty()) {
					// The stop number is taken from the first stop in the route's stop list, not
					// from the stop the item was delivered to.
					uisi.setOutRouteStopNr(ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0).getStopNumber());

				}
			}
		}

		if (outscan) {
			if (ui.getCustomer() != null)
				uisi.setOutScanConfirmWearerChng(ui.getCustomer().isOutscanconfirmwearerchng());

			// With batch jobs enabled, the item is cast to UniqueItemNonPool without a type check.
			// Outscanned items must therefore be non-pool, and their distribution point must have
			// a department.
			if (useBatchJob) {
				uisi.setBatchJobContentID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().getBatchJobContentID());
				uisi.setClosedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().isClosedBatchJobContent());
				uisi.setReleasedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().isReleasedBatchJobContent());
				uisi.setDepartmentOnAnotherWS(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().getDepartmentOnAnotherWS());
				if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null) {
					uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
				}
			}

			// Two separate loss charges exist. One is on the wearer inventory (optional) and one
			// is on the item's fixed info, which must be present for non-pool items.
			if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
				uisi.setLossChargeDate(((UniqueItemNonPool) ui).getWearerInventory().getLossChargeDate());
				InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getWearerInventory().getLossChargeInvoiceLine();

				if (ilp != null) {
					uisi.setLossChargeInvoicelineID(ilp.getID());
				}
			}

			if (ui instanceof UniqueItemNonPool) {
				uisi.setLossChargeDateUniqueItem(((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeDate());
				InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeInvoiceLine();

				if (ilp != null) {
					uisi.setLossChargeUniqueInvoicelineID(ilp.getID());
				}
			}

			// Sorting information is only computed for outscans, after all the fields above are
			// filled.
			calculateSortingSystemString(ui, uisi);
		}

		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
		uisi.setExpirationDays(ui.getExpirationDays());
		uisi.setWashes(ui.getWashesTotal());
		uisi.setRepairPointers(ui.getAllRepairPointers());
		if (ui.getBusinessUnit() != null)
			uisi.setBusinessUnitID(ui.getBusinessUnit().getID());

		uisi.setDeliveryFromStock(ui.isDeliveryFromStock());

		// Uses the translation for the session language when there is one, otherwise the reason
		// code's own description.
		if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getReasonCode() != null) {
			uisi.setReasonCode(ui.getUniqueItemFixedInfo().getReasonCode().getCode());
			DescriptionObject reasonCodeDescription = ui.getUniqueItemFixedInfo().getReasonCode().getDescription(getSession().getCurrentLanguage());
			String reasonCodeDescriptionString = "";
			if (reasonCodeDescription != null)
				reasonCodeDescriptionString = reasonCodeDescription.getDescription();
			else
				reasonCodeDescriptionString = ui.getUniqueItemFixedInfo().getReasonCode().getDescription();
			uisi.setReasonCodeDescription(reasonCodeDescriptionString);
		}

		if (ui.getCustomer() != null)
			uisi.setShowReasonCodeOutscan(ui.getCustomer().isShowReasonCodeOutscan());

		// Tub sorting needs the product's color, fabric and product group to be present. A missing
		// debtor, market segment or washing process is sent as -1 instead.
		if (hasTubSorting) {
			if (ui.getCustomer() != null) {
				Debtor debtor = ui.getCustomer().getDebtor();
				uisi.setCustomerDebtorID(debtor != null ? debtor.getID() : -1L);
				MarketSegment marketSegment = ui.getCustomer().getMarketSegment();
				uisi.setCustomerMarketSegmentID(marketSegment != null ? marketSegment.getID() : -1L);
			}
			uisi.setProductColorID(ui.getProduct().getColor().getID());
			uisi.setProductFabricID(ui.getProduct().getFabric().getID());
			uisi.setProductGroupID(ui.getProduct().getProductGroup().getID());
			uisi.setWashingProcessID(ui.getWashingProcess() != null ? ui.getWashingProcess().getID() : -1L);
		}

	}
	protected void fromUniqueItemToRepairScanInfo(UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException{
		uisi.setId(ui.getID());
		setLabelLayout(ui, uisi);
		// A non-pool item takes its wearer, customer and department from the current wearer
		// employment. If there is none, it takes them from the last wearer link and the last
		// customer and department, and the LastWearerConsDescription flag is set to true. If
		// neither exists, those fields are left untouched.
		if(ui instanceof UniqueItemNonPool){
				uisi.setPoolItem(false);
				UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)ui;
				uisi.setLastWearerConsDescription(false);
				if(((UniqueItemNonPool) ui).getWearerEmployment() != null){
					uisi.setWearerConsNumber(uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber());
					uisi.setWearerConsDescription(uniqueItemNonPool.getWearerEmployment().getWearer().getFullName());
					
				uisi.setCustomerID(uniqueItemNonPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemNonPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemNonPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemNonPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemNonPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemNonPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemNonPool.getDepartment().getDescription());
				}else if(((UniqueItemNonPool) ui).getLastWearerEmpLink()!=null){ 
					uisi.setLastWearerConsDescription(true);
					uisi.setWearerConsNumber(uniqueItemNonPool.getLastWearerEmpLink().getWearerNumber());
					uisi.setWearerConsDescription(uniqueItemNonPool.getLastWearerEmpLink().getWearerName());
					
					uisi.setCustomerID(uniqueItemNonPool.getLastCustomer().getID());
					uisi.setVariableServices(uniqueItemNonPool.getLastCustomer().getVariableServices());
					uisi.setCustomerNumber(uniqueItemNonPool.getLastCustomer().getNumber());
					uisi.setCustomerName(uniqueItemNonPool.getLastCustomer().getName());
					uisi.setDepartmentID(uniqueItemNonPool.getLastDepartment().getID());
					uisi.setDepartmentNumber(uniqueItemNonPool.getLastDepartment().getNumber());
					uisi.setDepartmentDescription(uniqueItemNonPool.getLastDepartment().getDescription());
				}
				if(uniqueItemNonPool.getReplacementWorkOrderLine()!=null){
					uisi.setReplacementWorkOrderID(uniqueItemNonPool.getReplacementWorkOrderLine().getID());
				}
			}
			
		else{
			// A pool item resolves its data in this order: the current distribution point, then
			// the last distribution point link, then the related customer alone, then nothing. In
			// the last two cases -1 and 0 mark the absent IDs and numbers, and null marks the
			// absent descriptions.
			uisi.setPoolItem(true);
			uisi.setLastWearerConsDescription(false);
			UniqueItemPool uniqueItemPool = (UniqueItemPool)ui;
			if(uniqueItemPool.getDistributionPoint() != null){
				uisi.setWearerConsNumber(uniqueItemPool.getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getDistributionPoint().getDescription());
				
				uisi.setCustomerID(uniqueItemPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getDepartment().getDescription());
				
			}else if (uniqueItemPool.getLastDistributionPointLink()!=null){
				uisi.setWearerConsNumber(uniqueItemPool.getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getLastDistributionPointLink().getDescription());
				
				uisi.setCustomerID(uniqueItemPool.getLastCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getLastCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getLastCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getLastCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getLastDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getLastDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getLastDepartment().getDescription());
				
			}else if (uniqueItemPool.getRelatedCustomer()!=null){
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
				
				uisi.setCustomerID(uniqueItemPool.getRelatedCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getRelatedCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getRelatedCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getRelatedCustomer().getName());
				// A related customer by itself carries no department, so the department fields are
				// given the "none" values.
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
			}else{
				
				uisi.setCustomerID(-1);
				uisi.setCustomerNumber(0);
				uisi.setCustomerName(null);
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
			}
			// The related customer ID is filled independently of which branch above supplied the
			// customer fields.
			if (uniqueItemPool.getRelatedCustomer()!=null){
				uisi.setRelatedCustomerID(uniqueItemPool.getRelatedCustomer().getID());
			}else{
				uisi.setRelatedCustomerID(-1);
			}
		}
		
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		// A missing localized description becomes an empty string rather than null.
		uisi.setProductDescription(dObj==null?"":dObj.getDescription());
		uisi.setImageID(ui.getProduct().getImage()==null?-1:ui.getProduct().getImage().getID());
		uisi.setProductORPackContentsAllowed(ui.getProduct().getOrPackContentsAllowed()!=0);
		
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription(dObj==null?"":dObj.getDescription());
		
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription(dObj==null?"":dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		uisi.setFlags(ui.getAllUniqueItemFlags());
		
		// This starts as false and becomes true only when both a planned and a last out route
		// exist with the same ID.
		uisi.setEqualOutRoute(false);
		
		uisi.setRepairPointers(ui.getAllRepairPointers());
		
		// getSizeDefinition() is dereferenced here without a check, so the null check further down
		// cannot protect this line.
		uisi.setSizeID(ui.getSizeDefinition().getID());
		
		uisi.setCustomerOwned(ui.isCustomerOwned());
		if(ui.getFinishingMethod() != null){
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			if(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null){
				uisi.setFinishingMethodDescr(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());	
			}
			uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());	
		}
		
		if(ui.getSizeDefinition() != null){
			uisi.setSizeID(ui.getSizeDefinition().getID());
			if(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null){
				uisi.setSizeDefinitionDescr(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());	
			}
			uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());	
		}
		
		// Age counts the days in circulation before the last issue plus the days since that issue,
		// divided by 7 with integer division before Math.abs. For example, 20 prior days plus 15
		// days since issue gives 35 / 7 = 5 weeks, and 20 + 16 = 36 gives 5 as well.
		uisi.setAgeInWeeks( Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), new java.sql.Date(System.currentTimeMillis())))/7));
		
		uisi.setWashes(ui.getWashesTotal());
		
		if(ui.getUniqueItemRoute() != null){
			if(ui.getUniqueItemRoute().getLastInRoute() != null){
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
			}
			if(ui.getUniqueItemRoute().getPlannedOutRoute() != null){
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
				// The weekday name is filled only when the planned out date is at most 6 days from
				// now. A later date leaves the planned day of week unset, and so does a missing
				// date.
				if (ui.getUniqueItemRoute().getPlannedOutDate()!=null && (ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <=6)){
					if(ui.getUniqueItemRoute().getPlannedOutDate() != null){
						// The day number is converted from the ABS numbering to the Java numbering
						// before it indexes dayDesc, so dayDesc is read in Java day-of-week order.
						int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
						dayNo= ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
						uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
					}
				}
			}
			if(ui.getUniqueItemRoute().getLastOutRoute() != null){
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1 : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				if(ui.getUniqueItemRoute().getPlannedOutRoute() != null){
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui.getUniqueItemRoute().getLastOutRoute().getID());
				}
			}
		}
		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
		if(ui.getBusinessUnit() != null){
			uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
		}
		
	}
	
	
	public UniqueItem getUniqueItemForPickingScan(long businessUnitID, String IDCode, long pickListID) throws ServerArchipelException, ScanException{
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		
		pdStatus.loadInfo(uniqueItem.getStatus());
		// Picking is allowed only for items whose status code is "10". Any other status is
		// rejected before any further loading.
		if(!(uniqueItem.getStatus().getCode().equals("10"))){
			throw new ScanException(res.getString("msgPickListScanNotOnStock"));
		}
		
		// Only the count of modifications is read here. A single placeholder modification with
		// sequence number 1 stands for "has modifications", so hasModifications below is true
		// exactly when the count is positive.
		int noOfModifications = pdUniqueItem.getNumberOfModifications(uniqueItem.getID(), true);
		
		if(noOfModifications > 0){
			ArrayList uiModifications = new ArrayList();
			UniqueItemModification uim = null;
			uim = new UniqueItemModification();
			uim.setSequenceNumber((short)1);
			uiModifications.add(uim);
			uniqueItem.setAllUniqueItemModifications(uiModifications);
		}else{
			uniqueItem.setAllUniqueItemModifications(null);
		}
		
		boolean hasModifications = uniqueItem.getAllUniqueItemModifications() != null && !uniqueItem.getAllUniqueItemModifications().isEmpty();
		// Stock type 3 is used when the item has modifications and 2 otherwise. This value selects
		// which requested pick list line is matched.
		int stockType =  hasModifications ? 3 : 2;
		PickListLine pll = pdPickListLine.getRequestedPickListLineForUniqueItem(pickListID, uniqueItem.getID(), stockType, false);
		boolean isRequested = pll != null;
		if(!isRequested){
			throw new ScanException(res.getString("msgPickListScanProductNotRequested"));
		}
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		// -1 stands for "no stock room location" in the location lookup.
		long stockRoomLocationID = -1;
		if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
			stockRoomLocationID = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		}

		boolean hasPickListLocation = false;
		if(pll != null){
			// The scan is accepted only if the pick list line has a location that equals the
			// item's stock room location. An item with no stock room location is looked up with
			// -1.
			PickListLineLocation pllo = pdPickListLineLocation.getUnique(pll.getID(),  stockRoomLocationID, false);
			hasPickListLocation = pllo != null;

		}
		if(!hasPickListLocation){
			throw new ScanException(res.getString("msgPickListScanNotSameStockLocation")+" "+res.getString("msgScanNotAcccepted"));
		}
		
		pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
		pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		// Wearer details are loaded only for non-pool items that currently have a wearer
		// employment.
		if(uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null){
			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		}
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
		pdStay.loadInfo(uniqueItem.getStay());
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("PickingScan"));
		return uniqueItem;
	}

	
	protected UniqueItem getUniqueItemForTreatmentScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, true, true);
		
		pdStatus.loadInfo(uniqueItem.getStatus());
		// A treatment scan accepts only status codes "20" and "30". The error shows the localized
		// status description when one exists and falls back to the raw code otherwise.
		if(!uniqueItem.getStatus().getCode().equals("20") && !uniqueItem.getStatus().getCode().equals("30")){
			String statusDesc = (uniqueItem.getStatus().getCode());
			if(uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()) != null && uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription() != null){
				statusDesc = uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription();
			}
			throw new ScanException(res.getString("msgStatusIs")+" "+ statusDesc);		
		}
		
		// A pool item value of 0 is rejected as an item still in stock.
		if(uniqueItem.getPoolItem() == 0)
			throw new ScanException(res.getString("msgItemStillStock"));
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		// Related info is loaded for the wearer of a non-pool item, otherwise for the current
		// distribution point, otherwise for the last distribution point of a pool item.
		if(uniqueItem instanceof UniqueItemNonPool){
			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		}else if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint());
		}else if (uniqueItem.getLastDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(uniqueItem.getLastDistributionPoint());
		}
		
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
		pdStay.loadInfo(uniqueItem.getStay());
		
		ProductListPerCustomer plpc = null;
		if(uniqueItem.getCustomer() != null){
			// The customer product list is looked up for today by customer, product, size and
			// finishing method. A missing finishing method is passed as -1.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
																	  uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
		}
		//the process is defined at plpc or product level
		//1.for the item with customer defined
		if(plpc != null && plpc.getWashProcess() != null){
			uniqueItem.setWashingProcess(plpc.getWashProcess());
		}else{
			uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
			}
		//for pool items, always use the washprocess of the product
		if (uniqueItem instanceof UniqueItemPool){
			uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
		}
		pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());
		if(uniqueItem.getCustomer() != null){
			// Delivery days are loaded with type 2 for garments and type 1 for linen.
			uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));
			uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
		}

		// The route is determined after the customer's delivery days and the plpc are set, because
		// it is given the plpc and the customer it reads from.
		determineAndFillRoute(uniqueItem, true, new Date(), plpc, false);
		
		// Flag options must be loaded before the "TreatmentScan" entry is read from
		// flagOptionsPerDialog.
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("TreatmentScan"));
		return uniqueItem;
	}

    /**
     * Fills some fields of a UniqueItem depending on the WorkOrder.  It uses and
     * modifies <code>uniqueitem</code> and doesn't modify <code>workOrder</code>.
     *
     * @param uniqueitem        UniqueItem to be modified
     * @param workOrder         WorkOrder used as info to modify fields
     * @param isCustomerRelated flag that indicates if the field CustomerRelated has to be updated
     */
    protected void fillUniqueItemForDismounting(UniqueItem uniqueitem, WorkOrder workOrder, boolean isCustomerRelated)
            throws ServerArchipelException {
        // One timestamp is shared by the status, stay and last scan dates so they match exactly
        // for this dismount.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // Captured here because setPoolItem(0) below resets the flag; reading getPoolItem()
        // afterwards would always give false.
        boolean pool = uniqueitem.getPoolItem() == 1;

        // The previous status and stay are copied before they are overwritten, so the item's state
        // before dismounting can still be read.
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setStatus(getStatus("10"));
        uniqueitem.setStatusChangeDate(timestamp);

        uniqueitem.setPrevStay(uniqueitem.getStay());
        uniqueitem.setStayChangeDate(timestamp);
        uniqueitem.setStay(new Stay(appServerCache.getStayID(1, 10, getSession().getLocale())));

        uniqueitem.setPlannedDeliveryDate(null);
        uniqueitem.setLastInScanDate(null);
        uniqueitem.setLastOutScanDate(null);
        uniqueitem.setLastScanDate(timestamp);
        uniqueitem.setPoolItem(0);

        //the common customer is only used with the BDE or business intelligence module or for the AMM company
        boolean allowCommonCustomer = false;
        // Common customer resolution (case 4) is only allowed with the BDE or business
        // intelligence module, or when the company name matches the AMM customer code
        // case-insensitively.
        allowCommonCustomer = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE) ||
                systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE) ||
                CustomerCode.AMM.getCode().equalsIgnoreCase(companyName);

        // The related customer is only remapped when the caller asks for it and the item already
        // has one; a null related customer stays null.
        if (isCustomerRelated)
        {
            if (uniqueitem.getRelatedCustomer() != null) {
                // The mode comes from the current related customer and selects its replacement: 0
                // clears it, 1 takes the work order customer, 2 to 5 take the debtor, master
                // account, common or other customer of the item's own customer.
                switch (uniqueitem.getRelatedCustomer().getCustomerRelated()) {
                    case 0:
                        uniqueitem.setRelatedCustomer(null);
                        break;
                    case 1:
                        uniqueitem.setRelatedCustomer(workOrder.getCustomer());
                        break;
                    case 2:
                        uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getDebtor());
                        break;
                    case 3:
                        uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getMasterAccount());
                        break;
                    case 4:
                        // Without the common customer setting, the existing related customer is
                        // kept unchanged rather than cleared.
                        if (allowCommonCustomer) {
                            uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getCommonCustomer());
                        }
                        break;
                    case 5:
                        uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getOtherCustomer());
                        break;
                    // Unknown modes leave the related customer as it is.
                    default:
                        break;
                }
            }
        }
        uniqueitem.setDeliveryFromStock(false);

        // The pool flag was read before setPoolItem(0) cleared it, so this branch still sees the
        // item's original pool state; the last distribution point is kept while the current one is
        // cleared.
        if (pool && workOrder.getDistributionPoint() != null && uniqueitem instanceof UniqueItemPool) {
            ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(workOrder.getDistributionPoint().getID()));
            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);
        }

        uniqueitem.setLastWearerEmpLink(null);
        // A lease of zero weeks is stored as null; a null or non-zero lease is kept.
        if (uniqueitem.getLeaseWeeks() != null &&
                uniqueitem.getLeaseWeeks().intValue() == 0) {
            uniqueitem.setLeaseWeeks(null);
        }
        uniqueitem.setSubstituteProduct(null);
        uniqueitem.setSubstituteSizeDefinition(null);
        uniqueitem.setSubstituteWorkOrderLine(null);

        // The stock room's managing business unit is only used for passive-stock products when
        // unique garment IDs apply across the whole database and the location has a stock room;
        // otherwise the session's current business unit is used.
        if (uniqueitem.getProduct().isRecordPassiveStock() &&
                databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()
                ) {
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null &&
                    uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() != null) {
                uniqueitem.setBusinessUnit(
                        uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getManagedByBU());
            } else {
                uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
            }
        } else {
            uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
        }
    }

    /**
     * Creates a out-of-circulation scan for a uniqueItem given (depending on the WorkOrder parameter)
     *
     * @return A new out-of-circulation Scan for the uniqueItem param
     */
    protected Scan fillScanForDismounting(UniqueItem uniqueitem, WorkOrder workOrder, long transactionTypeID) {
        // The scan is built from the item's current state, so it should be created after
        // fillUniqueItemForDismounting has updated the item.
        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

        scan.setIssueDate(null);
        scan.setDaysLate(0);
        // The customer link is only set when the whole chain from distribution point to delivery
        // customer is present; otherwise it is left as makeScan produced it.
        if (workOrder.getDistributionPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null) {
            scan.setCustomerLink(new CustomerLink(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
        }
        scan.setWearerEmploymentLink(null);
        if (workOrder.getDistributionPoint() != null) {
            scan.setDistributionPointLink(new DistributionPointLink(workOrder.getDistributionPoint().getID()));
        }
        scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        scan.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
        scan.setRoute(null);

        return scan;
    }

    /**
     * Creates a OutOfCirculationHistory row for the uniqueitem given (depending on the WorkOrder parameter)
     *
     * @return A new OutOfCirculationHistory row for the uniqueitem param
     */
    protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismounting(UniqueItem uniqueitem,
                                                                                WorkOrder workOrder,
                                                                                BusinessUnit oldBusinessUnit, int normLifeTime)
            throws ServerArchipelException {
        OutOfCirculationHistory history = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

        // Returns null when the item has no customer; callers must handle a missing history row.
        if (uniqueitem.getCustomer() != null) {
            history = new OutOfCirculationHistory();
            history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            // The business unit the item belonged to before dismounting comes from the caller,
            // because the item's own business unit may already have been replaced.
            history.setForBusinessUnit(oldBusinessUnit);
            history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID()));

            history.setUniqueItem(uniqueitem);
            history.setOutOfCircDate(timestamp);
            history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
            history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            history.setQuantity(1);

            Calendar calendar = ABSCalendar.getInstance();
            history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
            history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
            // Days are turned into whole weeks by rounding up, e.g. 15 days gives 15 / 7 = 2.14,
            // stored as 3.
            history.setWeeksInUsePrevIssue((int) ABSNumberUtils.roundUp((double) (uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()) / 7.0));
            // Weeks in use for this issue run from the last issue date to today and are rounded up
            // the same way, so 1 day counts as 1 week.
            history.setWeeksInUseThisIssue((int) ABSNumberUtils.roundUp((double) ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) / 7.0));
            history.setNormLifeTime(normLifeTime);
            history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());

            history.setTheoreticalPercentage(0.0);
            history.setEnteredPercentage(0.0);
            history.setToBeChargePercentage(0.0);
            history.setRagReason(null);

            if (workOrder.getDistributionPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null) {
                history.setCustomer(new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
            }
            // Status 0 is only used when both the reason code and the item's customer charge
            // residual value; any other case gets status 1.
            if (uniqueitem.getUniqueItemFixedInfo().getReasonCode().isChargeResidualValue() &&
                    uniqueitem.getCustomer() != null &&
                    uniqueitem.getCustomer().isChargeResidualValue()) {
                history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
            } else {
                history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
            }

            history.setWearerEmployment(null);
            history.setDistributionPoint(workOrder.getDistributionPoint());
            history.setInvoiceNumber(0L);
            history.setProduct(uniqueitem.getProduct());
            history.setSizeDefinition(uniqueitem.getSizeDefinition());
            history.setWorkstationCode(getSession().getWorkstationCode());
            history.setCustomerOwned(uniqueitem.isCustomerOwned());
            history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);

            history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
            history.setCurrency(null);
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }
            history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESVALUE);
            history.setPrimaryID(uniqueitem.getPrimaryID());

            //the customer is only set when the distribution point has a delivery customer
            if (history.getCustomer() != null) {
                // The customer here is a fresh object built from the ID only, so the delivery note
                // setting is loaded explicitly before it is used.
                history.getCustomer().setScansOnDeliveryNote(
                        pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
                if (history.getCustomer().isReturnedToStockItems()) {
                    history.setPackingNoteID(-999L);
                } else {
                    history.setPackingNoteID(-1L);
                }
            }
        }
        return history;
    }

    /**
     * Creates a OutOfCirculationHistory row for the given work order line. This is for non-unique products only
     *
     * @return A new OutOfCirculationHistory row for the work order line
     */
    protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismountingNU(WorkOrder workOrder,
                                                                                  WorkOrderLine workOrderLine, int normLifeTime,
                                                                                  ReasonCode reasonCode,
                                                                                  long qualityGradeID,
                                                                                  StockRoomLocation stockRoomLocation,
                                                                                  int quantity)
            throws ServerArchipelException {
        OutOfCirculationHistory history = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        history = new OutOfCirculationHistory();
        history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        history.setForBusinessUnit(workOrder.getCustomer() != null ? workOrder.getCustomer().getDefaultBU() : null);
        history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(workOrder.getCustomer().getID(), workOrderLine.getProduct().getID()));

        history.setUniqueItem(null);
        history.setOutOfCircDate(timestamp);
        history.setInCircDate(null);
        history.setReasonCode(reasonCode);
        history.setQuantity(quantity);

        Calendar calendar = ABSCalendar.getInstance();
        history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
        history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
        // Non-unique lines have no issue history, so weeks in use, the in-circulation date, the
        // primary ID and the unique item stay empty.
        history.setWeeksInUsePrevIssue(0);
        history.setWeeksInUseThisIssue(0);
        history.setNormLifeTime(normLifeTime);
        history.setEndDateFullRent(null);

        history.setTheoreticalPercentage(0.0);
        history.setEnteredPercentage(0.0);
        history.setToBeChargePercentage(0.0);
        history.setRagReason(null);

        if (workOrder.getDistributionPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null) {
            history.setCustomer(new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
        }
        // Residual value is charged with status 0 only when both the reason code and the work
        // order customer allow it.
        if (reasonCode.isChargeResidualValue() &&
                workOrder.getCustomer() != null &&
                workOrder.getCustomer().isChargeResidualValue()) {
            history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);
        } else {
            history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
        }

        history.setWearerEmployment(null);
        history.setDistributionPoint(workOrder.getDistributionPoint());
        history.setInvoiceNumber(0L);
        history.setProduct(workOrderLine.getProduct());
        history.setSizeDefinition(workOrderLine.getSizeDefinition());
        history.setWorkstationCode(getSession().getWorkstationCode());
        history.setCustomerOwned(workOrder.isCustomerOwned());
        history.setCustomerRelated(workOrder.isBillToCustomerRelated());

        history.setQualityGrade(new QualityGrade(qualityGradeID));
        history.setCurrency(null);
        if (stockRoomLocation != null) {
            history.setStockRoom(stockRoomLocation.getStockRoom());
            history.setRowCode(stockRoomLocation.getRowCode());
            history.setLocationCode(stockRoomLocation.getLocationCode());
        }
        history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESVALUE);
        history.setPrimaryID(null);

        //the customer is only set when the distribution point has a delivery customer
        if (history.getCustomer() != null) {
            // The delivery note setting is looked up by the work order customer's ID, not by the
            // delivery point customer stored on the history row.
            history.getCustomer().setScansOnDeliveryNote(
                    pdCustomer.getScansOnDeliveryNoteForCustomer(workOrder.getCustomer().getID()));
            if (history.getCustomer().isReturnedToStockItems()) {
                history.setPackingNoteID(-999L);
            } else {
                history.setPackingNoteID(-1L);
            }
        }


        return history;
    }


    /**
     * An in-scan with only an item and a log; the -1 IDs and empty code mean no business unit or
     * ID code lookup.
     */
    public UniqueItem getUniqueItemForInScan(UniqueItem ui,
                                             ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        return getUniqueItemForInScan(-1L, "", ui, log, false, null, -1L, -1L);
    }

    /**
     * Looks the item up by business unit and ID code only, with no item, log or extra IDs.
     */
    protected UniqueItem getUniqueItemForInScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {
        return getUniqueItemForInScan(businessUnitID, IDCode, null, null, false, null, -1L, -1L);
    }

    /**
     * A replacement flag only applies outside a plant process, for non-pool items with a wearer
     * inventory, when max inventory is being decreased, the work order's activate replacement
     * value is 3, no replacement work order exists yet, and no automatic flag of type 4 is already
     * set.
     */
    private boolean shouldAttachReplacementFlag(UniqueItem uniqueItem, WearerInventory uiWearerInventory)
            throws ServerArchipelException {
        if (plantProcess == null && uiWearerInventory != null) {
            if (uniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;

                int activateReplacementFlagValue = pdWorkOrder.getWorkOrderActivateReplacementFlagValue(
                        uiWearerInventory.getID());

                return uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 &&
                        activateReplacementFlagValue == 3 &&
                        uniqueItemNonPool.getReplacementWorkOrder() == null &&
                        !existsAutomaticFlagForUniqueItem(4,
                                uniqueItemNonPool.getID());
            }

        }

        return false;
    }

    /**
     * Free extra garments are checked against the free decrease quantity and other items against
     * the max decrease quantity; pool items always count as not free. Type 4 is the same automatic
     * flag type as the replacement check, so each blocks the other.
     */
    private boolean shouldAttachFlagReturnToStockDecreaseMaxInv(UniqueItem uniqueItem, WearerInventory uiWearerInventory)
            throws ServerArchipelException {
        if (plantProcess == null && uiWearerInventory != null) {
            Boolean uinpFreeExtraItem = (uniqueItem instanceof UniqueItemNonPool) ? ((UniqueItemNonPool) uniqueItem).isFreeExtraGarment() : false;
            return ((uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 && !uinpFreeExtraItem) ||
                    (uiWearerInventory.getQtyToBeReturnedDecreaseFree() > 0 && uinpFreeExtraItem))
                    &&
                    !existsAutomaticFlagForUniqueItem(4,
                            uniqueItem.getID());
        }
        return false;
    }

    private boolean existsAutomaticFlagForUniqueItem(int automaticFlagType, long uniqueItemId)
            throws ServerArchipelException {
        return pdUniqueItemFlag.existsAutomaticFlagForUnique(automaticFlagType, uniqueItemId);
    }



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

    private void checkProcessingPlantDepartment(UniqueItem uniqueItem, Department dept) throws ServerArchipelException, ScanException {
        // The per-activity plant department rules apply only when internal calculation is on and
        // garment IDs are unique over all databases; otherwise the department's fixed plant
        // department is compared with the session's.
        if (hasInternalCalc && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
            // batch job, internal calculation with unique garment IDs over all databases
            validatePlantDeptForBatchJobAndInternalCalc(getPlantDepartmentValidationIDs(uniqueItem, dept));

        } else
            // batch job, default case
            validatePlantDepartmentForBatchJob(dept);
    }


    /**
     * Validate plant department + customer + activity + process bu + internal bu
     *
     * @param validationIDs IDs to validate
     * @throws ServerArchipelException
     */
    public void validatePlantDeptForBatchJobAndInternalCalc(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
        // 1. check if an activity is defined for customer + scanned process bu
        boolean isDefinedCustActivity = pdCustomerActivities.isDefinedCustomerActivity(validationIDs.getCustomerID(), validationIDs.getActivityID(),
                validationIDs.getProcessingBuID(), -1L, false);

        // The customer activity must exist for the scanned processing business unit before any
        // plant department list is checked; the -1 and false arguments are passed unchanged.
        if (isDefinedCustActivity == false) {
            throw new InvalidBUScanException(getPlantDeptCheckErrorMessage(Arrays.asList(validationIDs.getPlantDepartmentID()),
                    res.getString("msgNoCustActivityDefined")));
        }

        // 2. check plant dept lists for defined exceptions, then for non exceptions
        List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);

        // The exception list for customer, activity and department takes precedence; the general
        // list for customer and activity is read only when no exceptions are defined.
        if (plantDepartmentIDs.isEmpty())
            plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);

        // An empty list after both lookups means no plant department may process this item, so the
        // scan fails rather than passing by default.
        if (plantDepartmentIDs.isEmpty()) {
            throw new InvalidBUScanException(getPlantDeptCheckErrorMessage(Arrays.asList(validationIDs.getPlantDepartmentID()),
                    res.getString("msgNoPlantDepartments")));
        }

        // Even when the plant department list is non-empty, the scan fails unless the session's
        // current plant department is in it; the message lists every allowed department.
        if (!plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID())) {
            throw new InvalidBUScanException(getPlantDeptCheckErrorMessage(plantDepartmentIDs,
                    res.getString("msgItemPlantDepartmentsProcess")));
        }
    }

    private void validatePlantDepartmentForBatchJob(Department dept) throws ScanException, ServerArchipelException {
        long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
        // The department's own plant department overrides the customer's; the customer's is
        // checked only when the department has none.
        if (dept.getPlantDepartment() != null && dept.getPlantDepartment().getID() != currentPlantDeptID) {
            throw new ScanException(getPlantDeptCheckErrorMessage(Arrays.asList(dept.getPlantDepartment().getID()),
                    res.getString("msgItemPlantDepartmentProcessed")));

        } else if (dept.getPlantDepartment() == null && dept.getCustomer().getPlantDepartment() != null
                && dept.getCustomer().getPlantDepartment().getID() != currentPlantDeptID) {
            throw new ScanException(getPlantDeptCheckErrorMessage(Arrays.asList(dept.getCustomer().getPlantDepartment().getID()),
                    res.getString("msgItemPlantDepartmentProcessed")));

        } else if (dept.getPlantDepartment() == null && dept.getCustomer().getPlantDepartment() == null) {
            throw new ScanException(res.getString("msgPlantDepartmentNotSet"));
        }
    }

    /**
     * Formats the given message with the plant departments (code - description)
     * @param plantDeptIDs List with Plant Department IDs
     * @param messagePattern message pattern for the scan exception
     * @return message with plant department code and description
     * @throws ServerArchipelException
     */
    public String getPlantDeptCheckErrorMessage(List<Long> plantDeptIDs, String messagePattern) throws ServerArchipelException {
        //Get the plant dept codes + description
        String plantDeptCodeAndDesc = pdPlantDepartment.getPlantDepartmentsCodeAndDesc(plantDeptIDs).stream()
                .map(codeAndDesc -> codeAndDesc.getCode() + " - " + codeAndDesc.getDescription())
                .collect(Collectors.joining(", "));

        //Format the message
        messagePattern = MessageFormat.format(messagePattern, plantDeptCodeAndDesc);

        return messagePattern;
    }

    private CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(UniqueItem uniqueItem, Department dept) throws ServerArchipelException {
        // get IDs for getInternalPlantDepartmentIDs method
        CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();

        // The plant department and internal business unit come from the session, while the
        // processing business unit comes from the scanned item, so the check compares where the
        // item is scanned against where it belongs.
        validationIDs.setPlantDepartmentID(getSession().getCurrentPlantDepartmentID());
        validationIDs.setCustomerID(dept.getCustomer().getID());
        validationIDs.setDepartmentID(dept.getID());
        // The activity is looked up from the product group of the item's product; a product
        // without a product group fails here.
        validationIDs.setActivityID(HelperService.getIDByCode("PRODUCTGROUP", "PRODUCTGROUP_ID", "ACTIVITY_ID", Long.valueOf(uniqueItem.getProduct().getProductGroup().getID())));
        validationIDs.setProcessingBuID(uniqueItem.getBusinessUnit().getID());
        validationIDs.setInternalBuID(getSession().getCurrentBusinessUnit().getID());

        return validationIDs;
    }

    public ProductListPerCustomer getPLPCForPoolInscanInCleanroombatch(UniqueItem uniqueItem, java.sql.Date today, Customer customer) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
        // With no entry for the item's finishing method, the customer's product list is searched
        // again with -1 in place of the finishing method ID; null is returned when both lookups
        // miss.
        if (plpc == null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), -1L);
        }
        return plpc;
    }

    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        return getUniqueItemForOutScan(businessUnitID, IDCode, null, null);
    }

    public UniqueItem getUniqueItemForOutScan(UniqueItem ui, ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        return getUniqueItemForOutScan(ui.getBusinessUnit().getID(), ui.getPrimaryID(), ui, log);
    }

    public UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, long deliveryLoadID) throws ServerArchipelException, ScanException {
        // Base information is always loaded here; only the delivery load ID is passed through.
        return getUniqueItemForOutScan(businessUnitID, IDCode, null, null, true, deliveryLoadID);
    }

    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log)
            throws ServerArchipelException, ScanException {
        // by default load the base information
        return getUniqueItemForOutScan(businessUnitID, IDCode, ui, log, true, -1L);
    }
    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log,
                                                 boolean bLoadInfo, long deliveryLoadID) throws ServerArchipelException, ScanException {
        // Every overload ends here, passing null as the last argument.
        return getUniqueItemForOutScan(businessUnitID, IDCode, ui, log, bLoadInfo, deliveryLoadID, null);
    }
    /**
     * Checks an item scanned for outscan and returns it loaded for the outscan dialog; any rule it
     * breaks ends in a ScanException. When plantProcess is set, the item comes in as ui and the
     * lookup by IDCode is skipped.
     */
    protected UniqueItem getUniqueItemForOutScan(long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log, boolean bLoadInfo, long deliveryLoadID, String dialogCode) throws ServerArchipelException, ScanException {
        int pnHoursInterval = getOutscanAllowHourInterval();
        char pchAreWashesCounted = getCountWashesAt();
        // Route scanning applies only outside a plant process. It is read before the item is
        // loaded so the later calculateOutgoingRoute call depends only on this setting.
        boolean isScanByRoute = (plantProcess == null) ? isScanByRoute() : false;
        UniqueItem uniqueItem;
        if (plantProcess == null){
            // The fixed info is loaded straight after the lookup because later status and stay
            // checks work on this item. A passed-in ui is expected to carry it already.
            uniqueItem = getUniqueItemByIDCode(businessUnitID,IDCode,true, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), true);
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(uif);
            uniqueItem.setUniqueItemFixedInfo(uif);
        }else{
            uniqueItem = ui;
        }
        pdStatus.loadInfo(uniqueItem.getStatus());
        // Only status codes "20" and "30" pass. Code "10" gets its own stock message; every other
        // code gets the generic not-in message.
        if (!(uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30")))){
            if (uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            }
            ScanException scanEx = new ScanException(res.getString("msgItem_is_not_in"));
            // Only the CleanroomBatchEnhancedPacking dialog gets the status description attached.
            // It uses the description in the session language and falls back to the factory
            // description when none exists.
            if(dialogCode != null && dialogCode.equals("CleanroomBatchEnhancedPacking")){
                UniqueItemScanInfo tmpUisi = new UniqueItemScanInfo();
                Status uniqueItemStatus = uniqueItem.getStatus();
                String statusDescription = null != uniqueItemStatus.getDescription(getSession().getCurrentLanguage()) ?  uniqueItemStatus.getDescription(getSession().getCurrentLanguage()).getDescription() : uniqueItemStatus.getFactoryDescription();
                tmpUisi.setStatusDescription(statusDescription);
                scanEx.setUiScanInfo(tmpUisi);
            }
            throw scanEx;
        }
        pdStay.loadInfo(uniqueItem.getStay());
        // Item was already outscanned: reject it when the last outscan lies within the allowed hour interval
        if (uniqueItem.getLastOutScanDate() != null && ((uniqueItem.getStay().getStayNr() == 20))){
            Route outgoneRoute;
            pdUniqueItem.loadInfo(uniqueItem);
            pdBusinessUnit.loadInfo(uniqueItem.getBusinessUnit());
            UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
            // A failed route load must not block the scan. The route is set to null, so the
            // message below is built without route text.
            try{
                pdUniqueItemRoute.loadInfo(uir,false);
                if (uir.getLastOutRoute() != null) {
                    pdRoute.loadInfo(uir.getLastOutRoute());
                }
                if (uir.getPlannedOutRoute() != null) {
                    pdRoute.loadInfo(uir.getPlannedOutRoute());
                }
                uniqueItem.setUniqueItemRoute(uir);
            }catch(Exception e2){
                uniqueItem.setUniqueItemRoute(null);
            }
            UniqueItemScanInfo uisi1 = new UniqueItemScanInfo();
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
                uisi1.setOutRouteID(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
                uisi1.setOutStopID(uniqueItem.getUniqueItemRoute().getLastOutStop() == null ? -1 : uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
                uisi1.setOutRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                uisi1.setOutRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
                uisi1.setOutRouteDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
            }
            // An out-route ID of -1 means no last out-route was copied into uisi1, so no route
            // text is shown.
            outgoneRoute = (uisi1.getOutRouteID() == -1) ? null : new Route(uisi1.getOutRouteID());
            if (outgoneRoute != null){
                outgoneRoute.setRouteNumber(uisi1.getOutRouteNumber());
                outgoneRoute.setDescription(uisi1.getOutRouteDescription());
            }
            String routeInfo = "";
            if (outgoneRoute != null){
                routeInfo = outgoneRoute.getRouteNumber() + " " + outgoneRoute.getDescription();
            }
            String boxMessage = null;
            int boxNo = 0;
            // In scanMode 2 the message is prefixed with the box the item was already scanned into
            // for the current garment batch. The box number also travels on the exception.
            if(scanMode == 2){
                int box = pdGarmentBatchScan.isUniqueItemScannedIn(currentGarmentBatch.getID(), uniqueItem.getID(), 1);
                if( box > 0 ){
                    boxMessage = res.getString("msgScan_not_accepted5") + " " + box + ".";
                    boxNo = box;
                }
            }
            // This exception is prepared in full, but it is thrown only when the hours test below
            // fails. Otherwise the item continues through the normal checks.
            ScanException exception = new ScanException( ((null == boxMessage) ? "":boxMessage) + " " + res.getString("msgID_Code_was_scanned") +" "+ pnHoursInterval +  " " + res.getString("msghours_before_")+ "\r\n" + routeInfo);
            exception.setBoxNumber(boxNo);
            // For personal items (poolItem 2) outside a plant process, full scan and sorting info
            // is attached to the exception. This lets the client still show where the item
            // belongs.
            if (plantProcess == null && uniqueItem.getPoolItem() == 2){
                // The cast to UniqueItemNonPool assumes poolItem 2 items are always of that type.
                // The instanceof test below does not protect this line.
                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                WearerInventory wi = null;
                if (uniqueItem instanceof UniqueItemNonPool){
                    wi =  pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(),uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID());
                    if (wi != null) {
                        ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
                    }
                }
                pdProduct.loadInfo(uniqueItem.getProduct());
                pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
                UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                fromUniqueItemToScanInfo(uniqueItem,uisi,true);
                setSortingInfo(uniqueItem,uisi,businessUnitID);
                if(uniqueItem.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getCode() == null){
                    pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
                }
                if(uniqueItem.getSizeDefinition() != null) {
                    uisi.setSizeCodeCrSticker(uniqueItem.getSizeDefinition().getCode());
                    if(uniqueItem.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null){
                        uisi.setSizeDescription(uniqueItem.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());
                    }
                }
                exception.setUiScanInfo(uisi);
                exception.setHoursIntervalException(true);
                // The sorting string is built only when Digisort is used and a sorting system is
                // attached to this workstation. The flag list must be built before
                // calculateSortingSystemString.
                if (isUseDigisort() && pdWorkstation.isSortingSystemAtached(getSession().getWorkstation().getID())){
                    if (uniqueItem.getCustomer().getOutScanSort()  > 1) {
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null)
                            pdLocker.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null)
                            pdGarmentDispenser.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null)
                            pdDeliveryPoint.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
                    }
                    getFlagsForMultipleDialogs();
                    if (useBatchJob && getSession().getCurrentBatchJob() != null)
                        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScanSortBatch"));
                    else
                        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
                    calculateSortingSystemString(uniqueItem, uisi);
                    exception.setSortingString(uisi.getSortingSystemString());
                }
                if (useBatchJob && (getSession().getCurrentBatchJob() != null || isOutscanPlantDeptCheck)) {
                    Department department = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
                    checkProcessingPlantDepartment(uniqueItem, department);
                }
            }
            // Example: interval 24, last outscan 10 hours ago. 10 < 24, so the scan is rejected.
            // At 30 hours the scan falls through and is accepted again.
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < pnHoursInterval){
                exception.setShouldShowSortPosition(true);
                throw exception;
            }
        }
        if (plantProcess == null){
            // Outside a plant process only poolItem 2 is accepted. Values 1, 0 and 3 each add
            // their own reason to the message; any other value gets only the base text.
            if(uniqueItem.getPoolItem() != 2) {
                String message = res.getString("msgScan_not_accepted0") + "\n";
                if(uniqueItem.getPoolItem() == 1) {
                    // In scanMode 5 a pool item with a related customer raises
                    // UniquePoolItemException instead of ScanException. Callers can then handle
                    // that case separately.
                    if(scanMode == 5) {
                        if(uniqueItem.getRelatedCustomer() == null){
                            throw new ScanException(res.getString("msgItem_general_pool_items"));
                        }else{
                            throw new UniquePoolItemException(res.getString("msgItem_is_pool"));
                        }
                    }
                    message += res.getString("msgScan_not_accepted");
                } else if(uniqueItem.getPoolItem() == 0) {
                    message += res.getString("msgItem_is_stock");
                } else if(uniqueItem.getPoolItem() == 3){
                    message += res.getString("msgORPack");
                }
                throw new ScanException(message);
            }
        }else{
            // In a plant process the passed-in item is cast to UniqueItemNonPool without a
            // pool-type check.
            pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
        }
        pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
        // The department check runs when a batch job is active or isOutscanPlantDeptCheck is set.
        // The batch job content lookup needs an active batch job.
        if (useBatchJob && (getSession().getCurrentBatchJob() != null || isOutscanPlantDeptCheck)) {
            Department department = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
            checkProcessingPlantDepartment(uniqueItem, department);
            if (getSession().getCurrentBatchJob() != null) {
                try {
                    long id  = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(getSession().getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(department.getID()));
                    department.setBatchJobContentID(id);
                    BatchJobContent bjc = new BatchJobContent(id);
                    pdBatchJobContent.loadInfo(bjc);
                    // Status 4 marks the department's content as closed and status 3 as released.
                    // Other statuses set neither flag.
                    if (bjc.getStatus() == 4) {
                        department.setClosedBatchJobContent(true);
                    }
                    if (bjc.getStatus() == 3) {
                        department.setReleasedBatchJobContent(true);
                    }
                } catch (ExhaustedResultSetException e) {
                    String ws = pdBatchJobContent.useAtAnotherWorkstation(department.getID());
                    if (ws != null) {
                        department.setDepartmentOnAnotherWS(ws);
                    }
                    department.setBatchJobContentID(0);
                }
            }
        }
        if (plantProcess == null && uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getOutScanSort() > 1){
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null)
                pdLocker.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null)
                pdGarmentDispenser.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null)
                pdDeliveryPoint.loadInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
            if (uniqueItem.getCustomer().getServiceTeam() != null)
                pdServiceTeam.loadInfo(uniqueItem.getCustomer().getServiceTeam());
            if(uniqueItem.getFinishingMethod() != null)
                pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
        }
        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool){
            // When a substitute product exists, the wearer inventory is looked up by the
            // substitute product and size. A missing finishing method is passed as -1.
            if (uniqueItem.getSubstituteProduct() == null) {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), (uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1);
            }else {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getSubstituteProduct().getID(), uniqueItem.getSubstituteSizeDefinition().getID(), (uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1);
            }
            if (wi != null){
                ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
            }
        }
        // Both automatic flags depend on the wearer inventory found above. wi may be null for pool
        // items or when no inventory row exists.
        if (shouldAttachReplacementFlag(uniqueItem, wi)) {
            Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class).attachAutomaticReplacementFlag((UniqueItemNonPool) uniqueItem, wi);
        }
        if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
            Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class).attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
        }
        pdProduct.loadInfo(uniqueItem.getProduct());
        // This assumes every product has a parent product. The parent is replaced by its minimal
        // info.
        Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
        uniqueItem.getProduct().setParentProduct(p);
        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        // The wash checks run only when the treatment check is 0. Example: max 50 washes with
        // washesTotal 49 gives 50 < 50, false, so the item passes. With washesTotal 50 it gives 50
        // < 51, true, so the item is rejected. A max of 0 disables the limit.
        int pnMaxWashes = getMaxWashes(uniqueItem, null);
        if (getUseTreatmentCheck() == 0){
            if (((pchAreWashesCounted == 'O') || ((pchAreWashesCounted == 'I') && (pnHoursInterval > 0) && (uniqueItem.getStay().getStayNr() == 20))) &&  (pnMaxWashes > 0) && (pnMaxWashes < uniqueItem.getWashesTotal() + 1 )){
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }else if ((pchAreWashesCounted != 'O') && (pnMaxWashes > 0) && (pnMaxWashes < uniqueItem.getWashesTotal()) ){
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }else if ((pnMaxWashes > 0) && (pnMaxWashes < uniqueItem.getWashesTotal() + 1 )){
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
        }
        if (isScanByRoute) {
            calculateOutgoingRoute(uniqueItem);
        }
        // Guaranteed-minimum-delivery checks apply only to personal items scanned against a
        // delivery load (deliveryLoadID > 0). They are tried in order: dummy item, wearer in load,
        // already scanned, quantity complete.
        if (hasGuaranteedMinimumDelivery && uniqueItem instanceof UniqueItemNonPool && deliveryLoadID > 0 ) {
            if (pdUniqueItem.existsDummyForPoolWearer(uniqueItem.getID())) {
                throw new ScanException(res.getString("msgNotPersonalizedGarment"));
            }
            // This relies on the wearer inventory set above. If no inventory was found,
            // getWearerInventory() may return null here.
            if (!pdDeliveryLoadDetail.acceptUniqueItemForOutscan(deliveryLoadID, ((UniqueItemNonPool) uniqueItem).getWearerInventory().getID())) {
                throw new ScanException(res.getString("msgWearerNotLinkedToCurrentLot"));
            }
            if (pdDeliveryLoadDetailScan.isItemAlreadyScannedOnDeliveryLot(uniqueItem.getID(), deliveryLoadID)) {
                // For a repeat scan on the same delivery load, customer data is attached so the
                // client can still show the sort position.
                ScanException scanException = new ScanException(res.getString("msgItemAlreadyScannedForCurrentDeliveryLoad"));
                scanException.setShouldShowSortPosition(true);
                UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                uisi.setId(uniqueItem.getID());
                uisi.setCustomerID(uniqueItem.getCustomer().getID());
                uisi.setCustomerName(uniqueItem.getCustomer().getName());
                uisi.setCustomerNumber(uniqueItem.getCustomer().getNumber());
                scanException.setUiScanInfo(uisi);
                throw scanException;
            }
            if (pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, uniqueItem.getID())) {
                throw new ScanException(res.getString("msgProductNotRequired"));
            }
        }
        if (plantProcess == null) {
            if (useBatchJob && getSession().getCurrentBatchJob() != null)
                buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScanSortBatch"));
            else {
                // With no dialogCode the default OutScan flag options are used. Otherwise the
                // options are looked up for that dialog code.
                if (dialogCode == null)
                    buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
                else {
                    buildFlagsList(uniqueItem, flagOptionsPerDialog.get(dialogCode));
                }
            }
        }

        pdUniqueItem.loadDetailsForBNL(uniqueItem, bLoadInfo);

        if (usePrintCrSticker && uniqueItem.getFinishingMethod() != null) {
            uniqueItem.setExpirationDays(pdProductFinishingMethod.getExpirationDays(uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID()));
        }
        if (hasModuleNODELIVERYREASONS && getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getPlantDepartment() != null) {
            // An item already scanned for a no-delivery reason in the batch job's plant department
            // is rejected when the count is above 0.
            long countScannedToday = pdDeliveryScan.getDeliveryScanCountForNoDeliveryReason(uniqueItem.getID(), getSession().getCurrentBatchJob().getPlantDepartment().getID());
            if (countScannedToday > 0) {
                throw new ScanException(res.getString("msgScanNotAcceptedNoDelivery"));
            }
        }
        // Garment batch sorting is reread from the CUSTOMER table for every scan, so a change to
        // the customer takes effect without reloading.
        uniqueItem.getCustomer().setGarmentBatchSorting(((Long)HelperService.getIDByCode("CUSTOMER","CUSTOMER_ID","GARMENTBATCHSORTING",Long.valueOf(uniqueItem.getCustomer().getID())) ).intValue());
        // Customers set for garment batch sorting may only be scanned in scanMode 2. In scanMode
        // 2, customers not set for it are rejected below.
        if(scanMode != 2 && uniqueItem.getCustomer().getGarmentBatchSorting() != 0){
            throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
        }
        if(scanMode == 2) {
            // An item already in a box of the current batch is rejected, and the box number is
            // carried on the exception.
            int box = pdGarmentBatchScan.isUniqueItemScannedIn(currentGarmentBatch.getID(), uniqueItem.getID(), 1);
            if (box > 0){
                ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn1") + " " + box + res.getString("msgGarmentAlreadyScanIn2"));
                se.setBoxNumber(box);
                throw se;
            }
            if( uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getGarmentBatchSorting() == 0){
                throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));
            }
            if(uniqueItem.getPoolItem() == 1){
                throw new ScanException(res.getString("msgUniqueItemPool"));
            }
            // A positive value is the number of another batch that already holds the item.
            int anotherBatchNo = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(currentGarmentBatch.getID(),uniqueItem.getID());

            if( anotherBatchNo > 0) {
                throw new ScanException( res.getString("msgGarmentScannedInOtherBatch1") + " " + anotherBatchNo + " " + res.getString("msgGarmentScannedInOtherBatch2"));
            }

            ArrayList boxes = new ArrayList();
            String sortingString = getSortStringForUI((UniqueItemNonPool)uniqueItem);
            if(sortingString == null){
                throw new ScanException("SortingString for item can not be determined!");
            }
            long boxMax  = pdGarmentBatch.getNextBoxNumberForBatch(currentGarmentBatch.getID() );
            // A next box number of 1 means the batch has no boxes yet. The boxes are sorted and
            // committed before the lookup below.
            if(boxMax == 1){
                pdGarmentBatch.sortBoxesForBatch(currentGarmentBatch.getID());
                Transaction.commit();
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentbatch", 1, Long.valueOf(currentGarmentBatch.getID()), 9);
            sc.addCondition("customer", 1, Long.valueOf(uniqueItem.getCustomer().getID()), 9);
            sc.addCondition("sortString", 1, sortingString, 9);
            // One box is kept per batch, customer and sort string. An existing box is reused, and
            // only the first match is taken.
            boxes = pdGarmentBatchSort.getCollection(sc);

            if(boxes.isEmpty()) {
                // A new box uses ID -1 and the next free box number, and is only set as current
                // here. No code in this method saves it.
                GarmentBatchSort gbs = new GarmentBatchSort(-1);
                gbs.setGarmentBatch(currentGarmentBatch);
                gbs.setCustomerLink(new CustomerLink(((UniqueItemNonPool)uniqueItem).getCustomer().getID()));
                gbs.setSortString(sortingString);
                gbs.setGarmentBatchSorting(((UniqueItemNonPool)uniqueItem).getCustomer().getGarmentBatchSorting());
                boxMax = pdGarmentBatch.getNextBoxNumberForBatch(currentGarmentBatch.getID() );
                gbs.setBoxNumber(boxMax);
                currentGarmentBatch.setCurrentGarmentBatchSort(gbs);
            } else {
                currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort) boxes.get(0));
            }
        }

        return uniqueItem;
    }

	protected int computeMaxWashes(UniqueItem ui) {
		ProductListPerCustomer plpc = ui.getPlpc();

		// A per-customer limit wins only when it is positive; a plpc maxWashes of 0 falls back to
		// the product's value, and a result of 0 means no limit in handleCountWashes.
		return (plpc != null && plpc.getMaxWashes() > 0) ? plpc
				.getMaxWashes() : ui.getProduct().getMaxWashes();
	}

	protected UniqueItem getUniqueItemForCleanroomBatchEnhancedScan(
			long businessUnitID, String IDCode, String dialogCode)
			throws ServerArchipelException, ScanException {
		// read uniqueItem with given ID Code
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode,
				true, databaseSettingsCache
						.isDatabaseSettingsOverAllUniqueGarmentID(), true);
		// Fixed info is loaded before the pool check and status check, so it is attached even to
		// items that are then rejected.
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		handleUniquePoolItems(uniqueItem);

		pdStatus.loadInfo(uniqueItem.getStatus());

		checkUniqueItemStatus(uniqueItem, dialogCode);

		pdStay.loadInfo(uniqueItem.getStay());

		pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());

		WearerInventory wi = null;
		// The item is cast to UniqueItemNonPool without a type check; handleUniquePoolItems above
		// has already thrown for every poolItem value except 2.
		pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem)
				.getWearerEmployment());

		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;

		long uniqueItemFinishingMethodId = -1;
		if (uniqueItem.getFinishingMethod() != null) {
			uniqueItemFinishingMethodId = uniqueItem.getFinishingMethod()
					.getID();
		}

		// use the substitute product and size when the item has one
		if (uniqueItem.getSubstituteProduct() == null) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					uinp.getWearerEmployment().getID(), uniqueItem
							.getProduct().getID(), uniqueItem
							.getSizeDefinition().getID(),
					uniqueItemFinishingMethodId);
		} else {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					uinp.getWearerEmployment().getID(), uniqueItem
							.getSubstituteProduct().getID(), uniqueItem
							.getSubstituteSizeDefinition().getID(),
					uniqueItemFinishingMethodId);
		}

		if (wi != null) {
			((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
		}

		// Locker, dispenser, delivery point and service team are only loaded when the customer's
		// outScanSort is above 1; otherwise they stay as returned by the item read.
		if (uniqueItem.getCustomer() != null
				&& uniqueItem.getCustomer().getOutScanSort() > 1) {

			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment()
					.getLocker() != null) {
				pdLocker.loadInfo(((UniqueItemNonPool) uniqueItem)
						.getWearerEmployment().getLocker());
			}

			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment()
					.getGarmentDispenser() != null) {
				pdGarmentDispenser
						.loadInfo(((UniqueItemNonPool) uniqueItem)
								.getWearerEmployment().getGarmentDispenser());
			}

			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment()
					.getDeliveryPoint() != null) {
				pdDeliveryPoint.loadInfo(((UniqueItemNonPool) uniqueItem)
						.getWearerEmployment().getDeliveryPoint());
			}

			if (uniqueItem.getCustomer().getServiceTeam() != null) {
				pdServiceTeam.loadInfo(uniqueItem.getCustomer()
						.getServiceTeam());
			}
		}

		// Return To Stock / Replacement Articles
		if (shouldAttachReplacementFlag(uniqueItem, wi)) {
			Main.getBean(
					ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
					.attachAutomaticReplacementFlag(
							(UniqueItemNonPool) uniqueItem, wi);
		}
		
		if(shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
			Main.getBean(
					ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
					.attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
		}
		
		// The parent product is replaced by a minimal-info copy; getParentProduct() must be
		// non-null here or this throws.
		Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct()
				.getParentProduct().getID());
		uniqueItem.getProduct().setParentProduct(p);

		ProductListPerCustomer plpc = null;
		// read the basic info of the productListPerCustomer related to the
		// uniqueItem
		plpc = pdProductListPerCustomer.getProductListPerCustomerBasicInfo(
				new java.sql.Date(System.currentTimeMillis()), uniqueItem
						.getCustomer().getID(), uniqueItem.getProduct()
						.getID(), uniqueItem.getSizeDefinition().getID(),
				uniqueItem.getFinishingMethod().getID(), false);

		// now we have the information, we assign the PLPC to the unique item
		uniqueItem.setPlpc(plpc);

		handleCountWashes(uniqueItem);

		buildFlagsList(uniqueItem, flagOptionsPerDialog.get(dialogCode));
		// Garment batch sorting is read fresh from the CUSTOMER table, then any non-zero value
		// blocks every scan mode other than 2.
		uniqueItem.getCustomer().setGarmentBatchSorting(
				(int) HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID",
						"GARMENTBATCHSORTING", uniqueItem.getCustomer()
								.getID()));

		if (scanMode != 2
				&& uniqueItem.getCustomer().getGarmentBatchSorting() != 0) {
			throw new ScanException(res
					.getString("msgCustomerSetForGarmentBatchSorting"));
		}

		return uniqueItem;
	}

	private void checkUniqueItemStatus(UniqueItem ui, String dlgcode)
			throws ScanException, ServerArchipelException {
		// Only statuses "20" and "30" pass; "10" gets its own stock message, and every other
		// status gets a generic one.
		if (!ui.getStatus().equals(getStatus("20"))
				&& !ui.getStatus().equals(
						getStatus("30"))) {
			if (ui.getStatus()
					.equals(getStatus("10"))) {
				throw new ScanException(res.getString("msgItem_is_stock"));
			} else {
				ScanException scanEx = new ScanException(res
						.getString("msgItem_is_not_in"));

				// Only the CleanroomBatchEnhancedPacking dialog receives the status description on
				// the exception, using the language description when present and the factory
				// description otherwise.
				if (dlgcode != null
						&& dlgcode.equals("CleanroomBatchEnhancedPacking")) {
					UniqueItemScanInfo tmpUisi = new UniqueItemScanInfo();
					Status uniqueItemStatus = ui.getStatus();
					String statusDescription = (uniqueItemStatus
							.getDescription(getSession().getCurrentLanguage()) != null) ? uniqueItemStatus
							.getDescription(getSession().getCurrentLanguage())
							.getDescription() : uniqueItemStatus
							.getFactoryDescription();
					tmpUisi.setStatusDescription(statusDescription);
					scanEx.setUiScanInfo(tmpUisi);
				}
				throw scanEx;
			}
		}
	}

	private void handleCountWashes(UniqueItem ui) throws ServerArchipelException, ScanException {
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		char countWashesAt = getCountWashesAt();
		int maxWashes = computeMaxWashes(ui);
		if (getUseTreatmentCheck() == 0) {
			// With 'O', or with 'I' on stay 20 and a positive hour interval, the scan is refused
			// once this wash would exceed the limit: maxWashes 50 rejects at washesTotal 50.
			// Otherwise only washesTotal above the limit is refused, at 51.
			if ((countWashesAt == 'O'
					|| (countWashesAt == 'I'
							&& outscanAllowHourInterval > 0 && ui.getStay()
							.getStayNr() == 20))
					&& (maxWashes > 0 && maxWashes < ui.getWashesTotal() + 1)) {
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			} else if (countWashesAt != 'O'
					&& (maxWashes > 0 && maxWashes < ui.getWashesTotal())) {
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			}

			// This check runs whatever countWashesAt is, so any item with washesTotal equal to or
			// above a positive maxWashes is refused here even when the branch above let it pass.
			if (maxWashes > 0 && maxWashes < ui.getWashesTotal() + 1) {
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			}

		}
	}

	private void handleUniquePoolItems(UniqueItem ui) throws ScanException {
		// Only poolItem 2 is accepted. In scan mode 5 a value of 1 throws at once, with a distinct
		// exception type depending on whether a related customer exists; all other rejects share
		// the "not accepted" prefix.
		if (ui.getPoolItem() != 2) {
			String message = res.getString("msgScan_not_accepted0") + "\n";
			if (ui.getPoolItem() == 1) {
				if (scanMode == 5) {
					// an item without a related customer gets a different
					// exception than a customer item
					if (ui.getRelatedCustomer() == null) {
						throw new ScanException(res
								.getString("msgItem_general_pool_items"));
					} else {
						throw new UniquePoolItemException(res
								.getString("msgItem_is_pool"));
					}

				}
				message = message
						.concat(res.getString("msgScan_not_accepted"));
			} else if (ui.getPoolItem() == 0) {
				message = message.concat(res.getString("msgItem_is_stock"));
			} else if (ui.getPoolItem() == 3) {
				message = message.concat(res.getString("msgORPack"));
			}
			throw new ScanException(message);
		}
	}

	protected UniqueItem getUniqueItemForCheckPointScan(
			long businessUnitID, String IDCode) 
					throws ServerArchipelException, ScanException {

		UniqueItem ui = getUniqueItemByIDCodeCheckForORBU(businessUnitID,
				IDCode, true, true);

		int deliveryDetermination = getDeliveryDetermination();

		pdStatus.loadInfo(ui.getStatus());

		// Pack items (poolItem 3) skip this status check; their status is tested separately below
		// against "40" and "50".
		if (!ui.getStatus().equals(getStatus("20"))
				&& !ui.getStatus().equals(
						getStatus("30"))
				&& !ui.getStatus().equals(
						getStatus("70"))
				&& ui.getPoolItem() != 3) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " "
					+ ui.getStatus().getFactoryDescription());
		}

		if (ui instanceof UniqueItemPool) {
			// A pool item with no current distribution point that is already in stay 30 counts as
			// scanned in. Otherwise the last distribution point, with its department, is loaded
			// and set as the current one.
			if ((((UniqueItemPool) ui).getDistributionPoint() == null)
					&& (ui.getStay().getStayNr() == 30)) {
				throw new ScanException(res.getString("msgAlreadyScanIn"));
			} else {
				if (((UniqueItemPool) ui).getDistributionPoint() != null) {
					pdDistributionPoint
							.loadRelatedInfo(((UniqueItemPool) ui)
									.getDistributionPoint());
				} else if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
					DistributionPoint dip = ((UniqueItemPool) ui)
							.getLastDistributionPoint();
					pdDistributionPoint.loadRelatedInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(dep);
					dip.setDepartment(dep);
					((UniqueItemPool) ui).setDistributionPoint(dip);
				}
			}
		} else {
			if (ui instanceof UniqueItemNonPool) {
				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
						.getWearerEmployment());
			}
		}
		if (ui.getPoolItem() == 3) {
			// A pack must be in status "40" or "50"; in "50" it also needs a distribution point,
			// and stay 50 means it is already scanned in.
			if (ui.getStatus().getCode().equals("50")
					&& (((UniqueItemPool) ui).getDistributionPoint() == null)) {
				throw new ScanException(
						res.getString("msgPackIsUsedButNotDelivered"));
			} else if (!ui.getStatus().getCode()
					.equals("40")
					&& !ui.getStatus().getCode().equals("50")) {
				throw new ScanException(
						res.getString("msgStatusOfPackIs")
								+ (ui.getStatus().getDescription(
										getSession().getCurrentLanguage()) != null ? ui
										.getStatus()
										.getDescription(
												getSession()
														.getCurrentLanguage())
										.getDescription()
										: ""));
			} else if (ui.getStay().getStayNr() == 50) {
				throw new ScanException(res.getString("msgPackAlreadyScannedIn")); // pack
																					// is
																					// scanned-in
			}
		}

		WearerInventory wi = null;
		if (ui instanceof UniqueItemNonPool) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					((UniqueItemNonPool) ui).getWearerEmployment().getID(), ui
							.getProduct().getID(), ui.getSizeDefinition()
							.getID(), (ui.getFinishingMethod() == null ? 0
							: ui.getFinishingMethod().getID()));
		}
		
		if(shouldAttachFlagReturnToStockDecreaseMaxInv(ui, wi)) {
			Main.getBean(
					ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
					.attachAutomaticFlagReturnToStockDecreaseMaxInv(ui, wi, null);
		}

		pdStay.loadInfo(ui.getStay());
		// unique item fixed info
		ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
		pdUniqueItemFixedInfo.loadInfo(ui.getUniqueItemFixedInfo());

		pdProduct.loadInfo(ui.getProduct());

		// in case this is a model, we load it's image
		if (ui.getProduct().getImage() == null && ui.getProduct().isModel()) {
			pdProduct.loadInfo(ui.getProduct().getParentProduct());
			ui.getProduct().setImage(ui.getProduct().getParentProduct().getImage());
		}

		ui.setUniqueItemRoute(new UniqueItemRoute(ui.getID()));

		// Failures while loading the route are swallowed, so the scan continues with whatever
		// route data was filled before the error.
		try {
			pdUniqueItemRoute.loadInfo(ui.getUniqueItemRoute(), false);

			// load the planned out route and its info
			if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
								pdRoute.loadInfo(ui.getUniqueItemRoute().getPlannedOutRoute());
			}
		} catch (Exception ex) {
		}

		ArrayList routeStops = null;

		if (ui.getCustomer() != null) {
			// loads customer related delivery days
			ui.getCustomer().setGarmentDeliveryDays(
					pdCustomer.getAllDeliveryDays(ui.getCustomer().getID(),
							2));

			ui.getCustomer().setLinenDeliveryDays(
					pdCustomer.getAllDeliveryDays(ui.getCustomer().getID(),
							1));

			// For ORBU
			if (ui.getPoolItem() == 3) {
				BusinessUnit bu = pdProduct
						.getProcessingBUByProductGroup(ui.getProduct().getID(),
								ui.getCustomer().getID());
				pdBusinessUnit.load(bu);
				ui.setBusinessUnit(bu);
			}
		}

		if (ui.getUniqueItemRoute() == null) {
			ui.setUniqueItemRoute(new UniqueItemRoute(ui.getID()));
		}

		// In determination mode 0 the route is filled before the PLPC is read, and determined
		// again below only if no planned out route resulted.
		if (deliveryDetermination == 0) {
			fillInRoute(ui);
		}

		ProductListPerCustomer plpc = null;
		if (ui.getCustomer() != null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(
					new java.sql.Date(System.currentTimeMillis()), ui
							.getCustomer().getID(), ui.getProduct().getID(), ui
							.getSizeDefinition().getID(), ui
							.getFinishingMethod().getID());

		Date scanDate = new Date();
		// A non-zero delayed even exchange on the PLPC overrides the customer's returnGarments for
		// this scan only in memory.
		if (plpc != null && plpc.getDelayedEvenExchange() != 0) {
			ui.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
		}

		if (ui.getUniqueItemRoute() == null
				|| ui.getUniqueItemRoute().getPlannedOutRoute() == null) {
			if (deliveryDetermination == 0) {
				determineAndFillRoute(ui, false, scanDate, plpc, false);
			} else if (deliveryDetermination == 1) {
				java.sql.Date lastOutDate = ui.getUniqueItemRoute()
						.getLastOutDate();
				java.sql.Date currentDate = new java.sql.Date(System
						.currentTimeMillis());

				// In mode 1 the last out date, stop and route are reused when no planned date
				// exists and the last out date is today or later; otherwise the delivery date is
				// determined from the scan date.
				if (ui.getUniqueItemRoute().getPlannedOutDate() == null
						&& lastOutDate != null
						&& ABSDateUtils.compareSQLDates(lastOutDate,
								currentDate) >= 0) {
					ui.getUniqueItemRoute().setPlannedOutDate(
							ui.getUniqueItemRoute().getLastOutDate());
					ui.getUniqueItemRoute().setPlannedOutStop(
							ui.getUniqueItemRoute().getLastOutStop());
					ui.getUniqueItemRoute().setPlannedOutRoute(
							ui.getUniqueItemRoute().getLastOutRoute());
					if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
						pdRoute.loadInfo(ui.getUniqueItemRoute()
								.getPlannedOutRoute());
					}
				} else {
					determineDeliveryDateInscan(ui, scanDate, plpc, true);
				}
			}
		}

		// uniqueitem's planned delivery date = uniqueItemRoute's planned out
		// date
		if (!(ui instanceof UniqueItemPool)
				&& ui.getPlannedDeliveryDate() == null
				&& ui.getUniqueItemRoute() != null) {
			ui.setPlannedDeliveryDate(ui.getUniqueItemRoute()
					.getPlannedOutDate());
		}

		getFlagsForMultipleDialogs();
		buildFlagsList(ui, flagOptionsPerDialog
				.get("CheckPointScan"));

		pdUniqueItem.loadDetailsForBNL(ui);
		
		pdSizeDefinition.loadSizeDefinitionCodeAndDescription(ui
				.getSizeDefinition());
		
		if (ui.getFinishingMethod() != null)
			pdFinishingMethod.loadFinishingMethodCodeAndDesc(ui
					.getFinishingMethod());

		return ui;
	}

	protected UniqueItem getUniqueItemForDepositStockScan(long businessUnitID,
			String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem ui = getUniqueItemByIDCode(businessUnitID, IDCode, true);

		pdStatus.loadInfo(ui.getStatus());

		if ((ui instanceof UniqueItemNonPool)
				&& !ui.getStatus().equals(
						getStatus("20"))) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " "
					+ ui.getStatus().getFactoryDescription());
		}

		// With the setting 0, only personal items may be deposited; with 1, pool items also need
		// an OR pack and a deposit location on the current business unit. Other values skip both
		// checks.
		int ssAllowDepositStockPool = systemSettingsAndModulesMgr
				.getIntSettingValue(getSession().getCurrentBusinessUnit()
						.getPlant(), "ALLOWDEPOSITSTOCKPOOL");

		if (ssAllowDepositStockPool == 0) {
			if (!(ui instanceof UniqueItemNonPool))
				throw new ScanException(res.getString("msgUniqueItemNotPers"));

			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
					.getWearerEmployment());
		}

		if (ssAllowDepositStockPool == 1) {
			if (ui instanceof UniqueItemNonPool)
				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
						.getWearerEmployment());
			else {
				if (!pdProductORPack.existsORPackForUniqueItem(ui.getID()))
					throw new ScanException(
							res.getString("msgORUniqueItemNotPers"));

				String depositStockLocation = pdBusinessUnit
						.getDepositStockLocationForBU(getSession()
								.getCurrentBusinessUnit().getID());
				if (depositStockLocation == null) {
					throw new ScanException(
							res.getString("msgBUDepositLocationNotDef"));
				}
			}
		}

		if ((ui instanceof UniqueItemNonPool)
				&& !((UniqueItemNonPool) ui).getWearerEmployment().getWearer()
						.getCustomer().isDepositStockAllowed()) {
			throw new ScanException(res.getString("msgCustNotAllowDepSt"));
		}

		// Personal items need a PLPC allowing deposit stock; a lookup failure and a missing PLPC
		// give the same message, the first keeping the cause.
		if (ui instanceof UniqueItemNonPool) { // personalized
			// read PLPC for the combination customer+product+size+finishMeth
			ProductListPerCustomer plpc = null;
			try {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(
						new java.sql.Date(System.currentTimeMillis()), ui
								.getCustomer().getID(), ui.getProduct().getID(),
						ui.getSizeDefinition().getID(), ui
								.getFinishingMethod().getID());
				// without a plpc the request is not handled at all
			} catch (Exception ex) {
				throw new ScanException(res.getString("msgPLPCNotF"), ex);
			}
			if (plpc == null) {
				throw new ScanException(res.getString("msgPLPCNotF"));
			}

			if (!plpc.isDepositStockAllowed()) {
				throw new ScanException(res.getString("msgProdNotAllowDepSt"));
			}

			((UniqueItemNonPool) ui).setDepositStockLocation(plpc
					.getDepositStockLocation());

		} // personalized

		// The cast assumes poolItem 1 is always a UniqueItemPool. With no current distribution
		// point, a fresh copy of the last one is loaded and only its department is written back to
		// the item.
		if (ui.getPoolItem() == 1) {
			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui)
						.getDistributionPoint());
				pdDistributionPoint.loadDepartmentInfo(((UniqueItemPool) ui)
						.getDistributionPoint());
			} else {
				DistributionPoint dip = null;
				if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
					dip = new DistributionPoint(((UniqueItemPool) ui)
							.getLastDistributionPoint().getID());
				}
				if (dip != null) {
					pdDistributionPoint.loadInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(dep);
					((UniqueItemPool) ui).getLastDistributionPoint()
							.setDepartment(dep);
				}
			}
		}

		pdStay.loadInfo(ui.getStay());
		// unique item fixed info
		ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
		pdUniqueItemFixedInfo.loadInfo(ui.getUniqueItemFixedInfo());

		pdProduct.loadInfo(ui.getProduct());

		ui.setUniqueItemRoute(new UniqueItemRoute(ui.getID()));

		try {
			pdUniqueItemRoute.loadInfo(ui.getUniqueItemRoute(), false);
		} catch (Exception ex) {
		}

		getFlagsForMultipleDialogs();
		buildFlagsList(ui, flagOptionsPerDialog
				.get("DepositStockScan"));
		return ui;
	}
	
    
	protected UniqueItem getUniqueItemForLateScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException{
		boolean scanByRoute = isScanByRoute();
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		pdStatus.loadInfo(uniqueItem.getStatus());
		// Only items with status "20" can take a late scan; any other status is rejected before
		// product or route data is loaded.
		if (!uniqueItem.getStatus().equals(getStatus("20"))){
			throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		
		pdStay.loadInfo(uniqueItem.getStay());
		
		// Pool items (poolItem 1) are refused, so the cast to UniqueItemNonPool below holds for
		// the item types reaching it.
		if (uniqueItem.getPoolItem() == 1){
			throw new ScanException(res.getString("msgScan_not_accepted"));
		}
		pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());					
		
		pdProduct.loadInfo(uniqueItem.getProduct());
		Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
		uniqueItem.getProduct().setParentProduct(p);
		
		pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
		
		if (scanByRoute){
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			try{
				pdUniqueItemRoute.loadInfo(uir, false);
				
				if (uir.getLastOutRoute() != null){
					pdRoute.loadInfo(uir.getLastOutRoute());
				}
				uniqueItem.setUniqueItemRoute(uir);
				
				calculateOutgoingRoute(uniqueItem);
			} catch (Exception e){
				uniqueItem.setUniqueItemRoute(null);
			}
			UniqueItemScanInfo uisi1 = new UniqueItemScanInfo();
			if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
				uisi1.setOutRouteID(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
				uisi1.setOutStopID(uniqueItem.getUniqueItemRoute().getLastOutStop() == null ? -1 : uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
				uisi1.setOutRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi1.setOutRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
				uisi1.setOutRouteDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
			}
			
			// An out route ID of -1 means no last outgoing route was found; the rebuilt Route
			// carries only number, description and stops, copied from the loaded route.
			Route outgoneRoute = uisi1.getOutRouteID() == -1 ? null : new Route(uisi1.getOutRouteID());
			if (outgoneRoute != null){
				outgoneRoute.setRouteNumber(uisi1.getOutRouteNumber());
				outgoneRoute.setDescription(uisi1.getOutRouteDescription());
				outgoneRoute.setAllRouteStops(uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops());
			}
			if (uniqueItem.getUniqueItemRoute() != null){
				uniqueItem.getUniqueItemRoute().setLastOutRoute(outgoneRoute);
			}
		}
		
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}
		
	public UniqueItem getUniqueItemForRepairScan(long businessUnitID, String IDCode)
			throws ServerArchipelException, ScanException {

		Customer customer = null;
		int deliveryDetermination = getDeliveryDetermination();
		Date scanDate = new Date();
		
		// Automatic flag 3 is the repair flag used to load repair pointers and to filter the flag
		// list; it may be null.
		Flag flagRepair = getAutomaticFlag(3);

		boolean overAllUnique = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		// -1 means the current plant has no internal processing business unit.
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		
		UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode,
				true, overAllUnique, false, false, -1, false, null, 
				internalBusinessUnitID, hasCentralStock, !(overAllUnique && hasInternalCalc));

		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		pdStay.loadInfo(uniqueItem.getStay());

		pdStatus.loadInfo(uniqueItem.getStatus());
		// Repair scan accepts status "20" or "30" only.
		if (!uniqueItem.getStatus().equals(getStatus("20"))
				&& !uniqueItem.getStatus().equals(getStatus("30"))) {
			throw new ScanException(res.getString("msgItem_is_not_in1"));
		}

		// The customer is taken from the first source present: current distribution point, then
		// last distribution point link, then related customer.
		if (uniqueItem instanceof UniqueItemPool) {
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint());
				customer = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
			} else if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
				// The link holds only an ID; the full distribution point is loaded and its number,
				// description, department and customer are copied back into the link for display.
				DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
				pdDistributionPoint.loadRelatedInfo(dip);
				((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
				((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
				DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
				dept.setDepartmentNumber(dip.getDepartment().getNumber());
				dept.setDescription(dip.getDepartment().getDescription());
				CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
				cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
				cust.setName(dip.getDepartment().getCustomer().getName());
				dept.setCustomerLink(cust);
				((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
				customer = new Customer(cust.getID());
				customer.setNumber(cust.getCustomerNumber());
				customer.setName(cust.getName());
			} else if (((UniqueItemPool)uniqueItem).getRelatedCustomer() != null) {
				Customer cust = ((UniqueItemPool)uniqueItem).getRelatedCustomer();
				pdCustomer.loadInfo(cust);
				customer = cust;
			}
		} else if (uniqueItem instanceof UniqueItemNonPool){
			boolean POOL = false;
			if (((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null) {
				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
				if (((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer() != null) {
					Wearer wearer = new Wearer(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getID());
					// When the wearer is a pool dummy, the last wearer employment link is cleared
					// below instead of being resolved.
					POOL = wearer.isDummyForPool();
					customer = wearer.getCustomer();
				}
				// The wearer's customer takes priority; the item's own customer is the fallback.
				if (customer == null) {
					customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
				}
			}
			if (((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink() != null) {
				if (POOL) {
					((UniqueItemNonPool)uniqueItem).setLastWearerEmpLink(null);
				} else {
					pdWearerEmploymentLink.loadInfo(((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink());
					DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().getID());
					pdDistributionPoint.loadRelatedInfo(dip);
					((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
					((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().setDescription(dip.getDescription());
					DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());
					CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);
					((UniqueItemNonPool)uniqueItem).getLastWearerEmpLink().getDistributionPoint().setDepartmentLink(dept);
					if (customer == null) {
						customer = new Customer(cust.getID());
						customer.setNumber(cust.getCustomerNumber());
						customer.setName(cust.getName());
					}
				}
			}
			// Repairs for non-pool items need the customer to allow charging repairs;
			// customer-owned items check CHARGEREPAIRCOG, others CHARGEREPAIRS. Without a customer
			// the check is skipped.
			if (customer != null) {
				boolean chargeRepair = false;
				if (uniqueItem.isCustomerOwned()){
					chargeRepair = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRCOG", Long.valueOf(customer.getID())) > 0; 
				} else {
					chargeRepair = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRS", Long.valueOf(customer.getID())) > 0;
				}
				if (!chargeRepair) {
					throw new ScanException(res.getString("msgRepairNotAllowed"));
				}
			}
		}
		// Wearer inventory is looked up only for non-pool items; a missing finishing method is
		// passed as 0.
		WearerInventory wi = null;
		if (uniqueItem instanceof UniqueItemNonPool) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(), 
					uniqueItem.getProduct().getID(), 
					uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == 
					null ? 0 : uniqueItem.getFinishingMethod().getID());
		}

		// Automatic flag adding logic
		if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi))
			Main.getBean(ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
				.attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
		//End of automatic flag adding logic

		pdProduct.loadInfo(uniqueItem.getProduct());
		if (uniqueItem.getFinishingMethod() != null) {
			pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
		}

		//--images
		if (uniqueItem.getProduct().getImage() == null && uniqueItem.getProduct().isModel()) {
			// Models without their own image take the parent product's image.
			pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
			uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
		}

		ProductListPerCustomer plpc = null;
		if (customer != null) {
			// The product list entry comes from the OR pack contents when present, otherwise for
			// poolItem 3 from the item's own customer, product, size and finishing method,
			// otherwise from today's list for the item.
			UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
			if (uniqueORPack != null) {
				pdUniqueORPack.load(uniqueORPack);
				plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(
						null, 
						customer.getID(), uniqueORPack.getProduct().getID(), 
						uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
			} else if (uniqueItem.getPoolItem() == 3) {
			    plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(null, 
			    		uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), 
			    		uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID());
			} else {
				plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItemLoadInfo(new java.sql.Date(System.currentTimeMillis()), uniqueItem);
			}
			
			// For poolItem 3 the processing business unit is taken from the product group and
			// customer and replaces the item's business unit.
			if (uniqueItem.getPoolItem() == 3) {
				BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
				pdBusinessUnit.load(bu);
				uniqueItem.setBusinessUnit(bu);
			}
			if (plpc != null) {
				// The customer's return-garments setting is taken from the delayed even exchange
				// of the product list entry.
				customer.setReturnGarments(plpc.getDelayedEvenExchange());
			}
		}

		//outgoing route
		if (customer != null) {			
			DeliveryPoint delPoint = null;
			if (uniqueItem instanceof UniqueItemNonPool) {
				delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
			} else if (uniqueItem instanceof UniqueItemPool
								&& ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				delPoint = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDeliveryPoint();
			}

			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
			try{
				pdUniqueItemRoute.loadInfo(uniqueItem.getUniqueItemRoute(), false);
				// The planned route is loaded only for non-pool items or items with a related
				// customer; other pool items keep an unloaded route reference.
				if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null
						&& (
								uniqueItem instanceof UniqueItemNonPool 
							||
								uniqueItem.getRelatedCustomer() != null
							)){
					pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());	
				}
			} catch (Exception e){
				
			}
			 
			// The route object is set just above, so this branch depends on the planned out route
			// being absent; deliveryDetermination 0 means by route, anything else means by date.
			if (uniqueItem.getUniqueItemRoute() == null || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
				if (deliveryDetermination == 0) {//by route							
					RouteStop rs = fillInRoute(uniqueItem, customer);
					if (uniqueItem instanceof UniqueItemNonPool 
							||
							uniqueItem.getRelatedCustomer() != null){
						fillPlannedOutRoute(uniqueItem, rs, customer);
					}
				} else {//by date 
					// Today compares as not earlier than lastOutDate, so an item whose last out
					// date is today or later reuses that date.
					java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
					java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
					// Fresh delivery date is calculated for pool items without a related customer,
					// when a planned out date already exists, when there was no previous outgoing
					// date, or when that date is before today. Otherwise the last outgoing date,
					// stop and route are reused.
					if (!(uniqueItem instanceof UniqueItemNonPool)
							&& uniqueItem.getRelatedCustomer() == null	
							|| uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null
							|| lastOutDate == null
							|| ABSDateUtils.compareSQLDates(lastOutDate, currentDate) < 0){
						determineDeliveryDateInscan(uniqueItem, scanDate, plpc, true);	
					} else {//reuse the last outgoing date, stop and route
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
						if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
							pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
						}
					}
				}
			}
		}
		
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("RepairScan"));

		// Repair pointers are loaded only when the product has an image and the automatic repair
		// flag exists.
		if (uniqueItem.getProduct().getImage() != null && flagRepair != null) {
			pdImage.load(uniqueItem.getProduct().getImage());
			uniqueItem.setAllRepairPointers(
					pdUniqueItem.getRepairPointers(uniqueItem.getID(), flagRepair.getID()));
		}
		
		// The automatic repair flag is taken off the item's flag list so it is not offered again;
		// only the first match is removed.
		if (flagRepair != null) {
			List<UniqueItemFlag> flags = uniqueItem.getAllUniqueItemFlags();
			Flag flag = null;
			if (flags != null && !flags.isEmpty()) {
				Iterator<UniqueItemFlag> it = flags.iterator();
				while(it.hasNext()) {
					flag = (Flag) it.next();
					if (flag.equals(flagRepair)) {
						it.remove();
						break;
					}
				}
			}
		}
		pdUniqueItem.loadDetailsForBNL(uniqueItem);

		return uniqueItem;
	}
	
	/**
	 * Overloads default scanDate to null and customerID to -1.
	 */
	protected UniqueItem getUniqueItemForPoolOutScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
		return getUniqueItemForPoolOutScan(businessUnitID, IDCode, null);
	}
	
	protected UniqueItem getUniqueItemForPoolOutScan(long businessUnitID,
			String IDCode, Date scanDate) throws ServerArchipelException,
			ScanException {
		return getUniqueItemForPoolOutScan(businessUnitID, IDCode, scanDate, -1);
	}

	public UniqueItem getUniqueItemForPoolOutScan(long businessUnitID,
			String IDCode, Date scanDate, long customerID) throws ServerArchipelException,
			ScanException {
		UniqueItem uniqueItem = getUniqueItemObjectForPoolOutScan(businessUnitID, IDCode, customerID);
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		char countWashesAt = getCountWashesAt();
		
		// Pool out scan accepts only pool items (poolItem 1).
		if (uniqueItem.getPoolItem() != 1){
			throw new ScanException(res.getString("msgScan_not_accepted2"));
		}
		
		loadInfoAndMakeChecksForPoolOutScan(scanDate, uniqueItem, outscanAllowHourInterval,
				countWashesAt);

		if (uniqueItem.getUniqueBundle() != null) {
			UniqueBundle ub = uniqueItem.getUniqueBundle();
			pdUniqueBundle.loadInfo(ub);
			// An item in a bundle that has not been scanned out yet must be scanned through its
			// bundle; the message names the bundle's primary ID.
			if (ub.getOutscanDate() == null) {
				throw new ScanException( 
						res.getString("msgScanViaBundle") + " " + 
						ub.getPrimaryID() + ","+ 
						res.getString("msgScanViaBundle2"));
			}
		}

		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}
	
	public UniqueItem getUniqueItemObjectForPoolOutScan(long businessUnitID,
			String IDCode, long customerID) throws ServerArchipelException{
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
		
		// This lookup always passes false for over-all-unique and true for the last flag, unlike
		// the repair scan lookup.
		UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(
				businessUnitID, IDCode, true, false, false, false, customerID, false, null, 
				internalBusinessUnitID, hasCentralStock, true);
		return uniqueItem;
	}

    /**
     * Loads the fixed info, status, stay, distribution point and product of a pool item and
     * rejects the out scan on wrong status, too short an interval since the last out scan, or
     * exceeded maximum washes.
     */
    public void loadInfoAndMakeChecksForPoolOutScan(Date scanDate, UniqueItem uniqueItem,
                                                    int outscanAllowHourInterval, char countWashesAt)
            throws ServerArchipelException, ScanException {

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        pdStatus.loadInfo(uniqueItem.getStatus());

        // Only items in status 20 or 30 may be out-scanned from the pool; any other status stops
        // the scan before the stay, distribution point and product are loaded.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        // outscan allowance (minimum hours between out scans)
        pdStay.loadInfo(uniqueItem.getStay());

        // The minimum-hours rule applies only to items already out-scanned once and on stay number
        // 20; a null scanDate is taken as now.
        if ((uniqueItem.getLastOutScanDate() != null) && (uniqueItem.getStay().getStayNr() == 20)) {
            if (scanDate == null) {
                scanDate = new Date();
            }

            // Example: last out scan at 08:00, interval 12, scan at 18:00 gives 10 hours in
            // between, which is below 12, so the scan is refused.
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), scanDate)
                    < outscanAllowHourInterval) {
                throw new ScanException(res.getString("msgID_Code_was_scanned") + " "
                        + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
            }
        }

        // The cast to UniqueItemPool assumes the caller passes a pool item; any other UniqueItem
        // subtype throws ClassCastException here.
        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
            pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());

            DistributionPoint dp = ((UniqueItemPool) uniqueItem).getDistributionPoint();
            ((UniqueItemPool) uniqueItem).setDistributionPoint(dp);

        } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
            // When no current distribution point exists, the last linked one is loaded into a
            // temporary object and only its number and description are copied back onto the link.
            DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(dip);
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
        }

        pdProduct.loadInfo(uniqueItem.getProduct());

        // check the max washes of the garment
        int maxWashes = getMaxWashes(uniqueItem, null);

        // With countWashesAt 'O' and treatment check off, or 'I' with an hour interval set on stay
        // 20, the upcoming wash is counted in: maxWashes 50 rejects a current total of 50.
        if (((getUseTreatmentCheck() == 0) && (countWashesAt == 'O'))
            || (((countWashesAt == 'I') && (outscanAllowHourInterval > 0)) && (uniqueItem.getStay().getStayNr() == 20))) {

            if (maxWashes > 0) {
                if (maxWashes < (uniqueItem.getWashesTotal() + 1)) {
                    throw new ScanException(res.getString("msgScan_not_accepted3"));
                }
            }
        }

        // For any mode other than 'O' the item is rejected once its total already exceeds
        // maxWashes, e.g. maxWashes 50 rejects a total of 51 but not 50.
        if (countWashesAt != 'O') {
            if (maxWashes > 0) {
                if (maxWashes < uniqueItem.getWashesTotal()) {
                    throw new ScanException(res.getString("msgScan_not_accepted3"));
                }
            }
        }

        // This check applies for every countWashesAt value, so one more wash than maxWashes is
        // always rejected here whatever the two checks above decided; maxWashes of 0 or less
        // disables all three wash checks.
        if (maxWashes > 0) {
            if (maxWashes < (uniqueItem.getWashesTotal() + 1)) {
                throw new ScanException(res.getString("msgScan_not_accepted3"));
            }
        }
    }

    /*This method retrieves a given UniqueItem used for scanning a finished OR pack into stock*/
    public UniqueItem getUniqueItemForORPackScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        // Content of another pack cannot be scanned on its own; the message names the pack that
        // holds it.
        UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORPack(businessUnitID, IDCode, true, true, true);

        UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID());
        if (uniqueORPack != null) {
            throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
        }

        ProductORPack productOrPack = pdProductORPack.getProductOrPack(uniqueItem.getID());

        // Loads the OR status with code 30 by its unique index; the loaded object is not used
        // further in this method.
        Status status = new Status();
        status.setStatusType("OR");
        status.setCode("30");
        pdStatus.loadByUniqueIndex(status);

        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
        if (uniqueItem.getFinishingMethod() != null) {
            pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
        }
        pdStatus.loadInfo(uniqueItem.getStatus());

        // Sterile packs pass in status 30, or in status 40 only while no packing note with a
        // non-zero number is linked; non-sterile packs must be in status 20. Other sterile values
        // skip the status check.
        if (productOrPack.getSterile() == 1) {
            if (uniqueItem.getStatus().getCode().equals("40")) {
                PackingNote pn = pdUniqueItem.getPackingNoteForUniqueItem(uniqueItem.getID());
                if (pn != null && pn.getNoteNumber() != 0) {
                    throw new ScanException(res.getString("msgPackAlreadyScannedOut")
                            + " " + ((Long) pn.getNoteNumber()).toString() + ". \n"
                            + res.getString("msgPackScanNotAllowed"));
                }
            } else if (!uniqueItem.getStatus().getCode().equals("30")) {
                throw new ScanException(res.getString("msgStatusOfPack")
                        + uniqueItem.getStatus().getFactoryDescription() + ". \n"
                        + res.getString("msgPackScanNotAllowed"));
            }
        } else if (productOrPack.getSterile() == 0) {
            if (!uniqueItem.getStatus().getCode().equals("20")) {
                throw new ScanException(res.getString("msgStatusOfPack") +
                        uniqueItem.getStatus().getFactoryDescription()
                        + ". \n" +
                        res.getString("msgPackScanNotAllowed"));
            }
        }

        // The cool-down check runs after the status checks, so a pack with a wrong status is
        // reported for its status first.
        if (!pdProductORPack.isORPackCooledDown(uniqueItem.getID())) {
            throw new ScanException(res.getString("msgPackNotCooledDown"));
        }
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // building the flags collections to show the flags in the pop-up as read only.
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;
    }

    /*This method retrieves a pack item and checks that it belongs to the business unit and has OR status 20*/
    public UniqueItem getUniqueItemForTSORPackScan(long businessUnitID, String IDCode)
            throws ServerArchipelException {
        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true, false, true, true);

        // Pool item type 3 marks a pack; the business unit must also match the one passed in.
        if (uniqueItem.getPoolItem() != 3) {
            throw new ServerArchipelException(res.getString("msgItemNotPack"));
        }
        if (uniqueItem.getBusinessUnit().getID() != businessUnitID) {
            throw new ServerArchipelException(res.getString("msgDifferentBU") + " " + uniqueItem.getBusinessUnit().getCode());
        }

        Status status = new Status(uniqueItem.getStatus().getID());
        pdStatus.loadInfo(status);

        // An empty description is used when the status has no text in the session language.
        String status_descr = status.getDescription(getSession().getCurrentLanguage()) != null ?
                status.getDescription(getSession().getCurrentLanguage()).getDescription() : "";

        // The status ID is compared with the cached ID of OR status 20 for the session locale.
        if (uniqueItem.getStatus().getID() != appServerCache.getStatusID("OR", "20", getSession().getLocale())) {
            throw new ServerArchipelException(res.getString("msgPackStatus") + " " + status_descr);
        }
        return uniqueItem;
    }

    public UniqueItem getUniqueItemForCRBLORPackScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true, false, true, true);

        UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID());
        if (uniqueORPack != null) {
            throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
        }

        Status status = new Status();
        status.setStatusType("OR");
        status.setCode("30");

        pdStatus.loadByUniqueIndex(status);

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // building the flags collections to show the flags in the pop-up as read only.
        getFlagsForMultipleDialogs();
        buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;
    }

    public UniqueBundle getUniqueBundleForPoolOutScan(long businessUnitID, String IDCode, long customerID)
            throws ServerArchipelException, ScanException {

        // The found bundle is kept in the inherited uniqueBundle field as well as returned.
        uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(businessUnitID, IDCode);

        if (uniqueBundle == null) {
            throw new ScanException(res.getString("msgBundleNotExist"));
        }

        if (uniqueBundle.getOutscanDate() != null) {
            throw new ScanException(res.getString("msgBundleScannedAlready"));
        }
        if (uniqueBundle.getDeliveryNoteNumber() > 0) {
            throw new ScanException(res.getString("msgBundleAlreadyConnectedToPN"));
        }
        if (uniqueBundle.getCustomer() != null) {
            Customer relatedCustForPN = pdCustomer.getCustomerRelatedInfo(customerID);
            Customer relatedCustForBundle = pdCustomer.getCustomerRelatedInfo(uniqueBundle.getCustomer().getID());
            // The bundle is refused only when none of these links holds: same customer, bundle's
            // related customer is the note customer, note's related customer is the bundle
            // customer, or both share the same related customer.
            if (customerID != uniqueBundle.getCustomer().getID() &&
                    (relatedCustForBundle == null || relatedCustForBundle.getID() != customerID) &&
                    (relatedCustForPN == null || relatedCustForPN.getID() != uniqueBundle.getCustomer().getID()) &&
                    (relatedCustForPN == null || relatedCustForBundle == null ||
                    relatedCustForPN.getID() != relatedCustForBundle.getID())) {
                throw new ScanException(res.getString("msgBundleCustomer") + " " +
                        uniqueBundle.getCustomer().getNumber() + " !");
            }
        }



        // -1 stands for a bundle without finishing method in the contract product lookup.
        long finishingMethodID = -1;
        if (uniqueBundle.getFinishingMethod() != null) {
            finishingMethodID = uniqueBundle.getFinishingMethod().getID();
        }

        // The bundle's product, size and finishing method must be in the customer's product list
        // valid on today's date.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), customerID, uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(),finishingMethodID);

        if(plpc==null) {
            // For the LAV company code the exception carries an empty message.
            throw new ScanException(CustomerCode.LAV.getCode().equalsIgnoreCase(companyName)? "":res.getString("msgBundleContractProductSize"));
        }
        return uniqueBundle;

    }

    public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(long businessUnitID, String idCode, long customerID)
            throws ServerArchipelException, ScanException {
        uniqueBundle = getUniqueBundleForPoolOutScan(businessUnitID, idCode, customerID);
        // The buffer-zone check applies only with the LINEN module and the setting equal to 1;
        // otherwise the result of the plain pool out-scan lookup is returned unchanged.
        int useBufferContNrForBundles = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USEBUFFERCONTNRFORBUNDLES");
        if (hasModule(ABSModules.LINEN)) {
            if (useBufferContNrForBundles == 1) {
                if (!pdContainerContentBundle.isContainerInBufferZone(uniqueBundle.getID())) {
                    throw new ScanException(res.getString("msgBundleIsNotFromBufferZone"));
                }
            }
        }
        return uniqueBundle;
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode,
                                                          long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales)
            throws ServerArchipelException, ScanException {
        // Passes -1 as work order origin, so picked statuses are not accepted.
        return getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, -1);
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode,
                                                          long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID,
                                                          long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin)
            throws ServerArchipelException, ScanException {
        // Defaults to a normal issue, which checks for a picking location rather than a check-in
        // location.
        return getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin, false);
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode,
                                                          long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID,
                                                          long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin,
                                                          boolean issueForBackOrder)
            throws ServerArchipelException, ScanException {

        UniqueItem ui = getUniqueItemByIDCodeFromStock(getSession().getCurrentBusinessUnit().getID(), IDCode, checkRag);

        pdStatus.loadInfo(ui.getStatus());
        // status check only if workOrderOrigin is 8 or 9
        boolean acceptPicked = workOrderOrigin == 8 || workOrderOrigin == 9;
        boolean isRegisterPickingFromStock = false;
        // Only for non-sales with origin 8 or 9, the item must already be in status 25 or 10.
        if ((!isSales && acceptPicked)
                && (!(ui.getStatus().equals(getStatus("25")))
                &&
                ((!ui.getStatus().equals(getStatus("10")))))) {
            throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
        }

        int confirmPickNoScan = 0;
        try {
            // A failure reading the setting is only logged and treated as 0.
            confirmPickNoScan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
            confirmPickNoScan = 0;
        }

        UniqueItemNonPool uniqueItem = new UniqueItemNonPool(ui);
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
        pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
            pdStockRoom.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            isRegisterPickingFromStock = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().isRegisterPickingFromStock();
        }

        // The item is accepted only from a stock room that registers picking, unless
        // CONFIRMPICKNOSCAN is 1, or when its status is 10; everything else falls to the rejection
        // at the end.
        if ((isRegisterPickingFromStock && confirmPickNoScan != 1)
            || (ui.getStatus().equals(getStatus("10")))) {

            if (uniqueItem.isCustomerOwned() && uniqueItem.getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
                // The owning customer must be one of the five customer IDs passed in; the same
                // rule applies to the related customer below.
                if (uniqueItem.getCustomer().getID() != customerID &&
                        uniqueItem.getCustomer().getID() != billToCustomerID &&
                        uniqueItem.getCustomer().getID() != masterAccountID &&
                        uniqueItem.getCustomer().getID() != commonCustomerID &&
                        uniqueItem.getCustomer().getID() != otherCustomerID) {
                    throw new ScanException(res.getString("msgOwnedByAnotherCustomer"));
                }
            }
            if (uniqueItem.getRelatedCustomer() != null) {
                pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
                if (uniqueItem.getRelatedCustomer().getID() != customerID &&
                        uniqueItem.getRelatedCustomer().getID() != billToCustomerID &&
                        uniqueItem.getRelatedCustomer().getID() != masterAccountID &&
                        uniqueItem.getRelatedCustomer().getID() != commonCustomerID &&
                        uniqueItem.getRelatedCustomer().getID() != otherCustomerID) {
                    throw new ScanException(res.getString("msgRelatedToAnotherCustomer"));
                }
            }

            if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
            }
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                // Back-order issues require a check-in location, other issues a picking location;
                // both checks are skipped when picked statuses are accepted.
                if (issueForBackOrder)
                    isCheckInLocation(acceptPicked, uniqueItem);
                else
                    isPickingLocation(acceptPicked, uniqueItem);
            }

            pdProduct.loadInfo(uniqueItem.getProduct());

            pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());

            uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));

            // The item is registered before the secondary ID check, so it stays added even when
            // that check throws.
            addUI(uniqueItem);


            int settingSecondaryIDCode = 0;

            try {
                settingSecondaryIDCode = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "SECONDARYIDCODE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieving SystemSetting SECONDARYIDCODE");
                settingSecondaryIDCode = 0;
            }

            // look up the secondary ID configuration of the item's business unit
            SelectionCriteria sc = new SelectionCriteria();
            long buID = uniqueItem.getBusinessUnit().getID();
            sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
            sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
            sc.addCondition("primaryID", 1, Boolean.valueOf(false), 9);
            ArrayList secIDConfiguration = pdUniqueIdConfiguration.getCollection(sc);

            // Without a secondary ID range for the item's business unit, setting 2 always fails,
            // and setting 1 fails only for wearers served by a garment dispenser.
            if ((secIDConfiguration == null) || secIDConfiguration.isEmpty()) {
                if (((settingSecondaryIDCode == 1)
                    && uniqueItem != null
                    && uniqueItem.getWearerEmployment() != null
                    && uniqueItem.getWearerEmployment().getGarmentDispenser() != null)
                    ||
                    (settingSecondaryIDCode == 2)) {
                    throw new ScanException(res.getString("msgError_NO_IDCODE_RANGE_SECONDARY"));
                }
            }
        } else {
            throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
        }
        return uniqueItem;

    }

    private void isPickingLocation(boolean acceptPicked, UniqueItemNonPool uniqueItem) throws ServerArchipelException, ScanException {
        pdLocationType.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType());
        // Origins 8 and 9 skip the location type check.
        if (!acceptPicked && !uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation()) {
            throw new ScanException(res.getString("msgNonPickingLocation"));
        }
    }

    private void isCheckInLocation(boolean acceptPicked, UniqueItemNonPool uniqueItem) throws ServerArchipelException, ScanException {
        pdLocationType.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType());
        // A check-in location must be a non-picking location type with code CHECKIN.
        if (!acceptPicked && (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation() ||
                (!"CHECKIN".equals(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().getCode())))) {
            throw new ScanException(res.getString("msgNonCheckInLocation"));
        }
    }

    protected UniqueItem getUniqueItemForRepairPointer(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        // Automatic flag type 3 is the repair flag; without it no repair pointers can be read.
        Flag flagRepair = getAutomaticFlag(3);

        if (flagRepair == null) {
            throw new ScanException(res.getString("msgAuto_flag_for_repair"));
        }
        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);

        pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdProduct.loadInfo(uniqueItem.getProduct());

        // A model without its own image takes the parent product's image.
        if (uniqueItem.getProduct().getImage() == null && uniqueItem.getProduct().isModel()) {
            pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
            uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());

        }
        if (uniqueItem.getProduct().getImage() == null) {
            throw new ScanException(res.getString("msgNo_image_available_"));
        }

        // Any failure loading the image is reported as no image available, with the cause kept.
        try {
            pdImage.load(uniqueItem.getProduct().getImage());
        } catch (Exception e) {
            throw new ScanException(res.getString("msgNo_image_available_"), e);
        }

        uniqueItem.setAllRepairPointers(pdUniqueItem.getRepairPointers(uniqueItem.getID(), flagRepair.getID()));

        return uniqueItem;
    }

    protected UniqueItem getUniqueItemForPutFlag(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);

        pdStatus.loadInfo(uniqueItem.getStatus());

        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }
        return uniqueItem;
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType)
            throws ServerArchipelException, ScanException {

        // -1 means no pick list.
        return getUniqueItemInfoForScan(IDCode, scanType, -1L);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID)
            throws ServerArchipelException, ScanException {
        return getUniqueItemInfoForScan(IDCode, scanType, pickListID, -1L);
    }

	/**
	 * Same as the full overload with no route controls, substitute mode off and -1 for
	 * distribution point, cleanroom batch and delivery load.
	 */
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID, long customerID) throws ServerArchipelException, ScanException {
		return getUniqueItemInfoForScan(IDCode, scanType, pickListID, customerID, null);
	}

	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID, long customerID, ArrayList routeControls) throws ServerArchipelException, ScanException
	{
		// Defaults substitute mode to false and the three IDs to -1.
		return getUniqueItemInfoForScan(IDCode, scanType, pickListID, customerID, routeControls, false, -1L, -1L, -1L);
	}

	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode, int scanType, long pickListID, long customerID, ArrayList routeControls, boolean isSubstituteMode, long distributionPointID, long cleanRoomBatchId, long deliveryLoadID)
			throws ServerArchipelException, ScanException {
		// Scan types that always get internal and invoice business unit resolution; for these, a
		// missing lookup result leaves the fields unset rather than falling back to the current
		// business unit.
		List<Integer> checkInternalBusinessunit = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 6, 5));
		try {
			UniqueItem ui = null;

			// Pool-out scans (11, 45, 46) resolve through the pool-out lookup for the given
			// customer and register the item with addUI.
			if (scanType == 11 || scanType == 45 || scanType == 46) {
				ui = getUniqueItemForPoolOutScan(getSession().getCurrentBusinessUnit().getID(), idCode, null, customerID);
				addUI(ui);
			} else if (scanType == 39 || scanType == 50) {
				// Types 39 and 50 are the only ones that pass route controls and substitute mode;
				// distribution point, batch and delivery load are forced to -1.
				ui = getUniqueItemForScan(idCode, getSession().getCurrentBusinessUnit().getID(), scanType, pickListID, routeControls, isSubstituteMode, -1L, -1L, -1L);
			} else if (scanType == 52) {
				ui = getUniqueItemForCleanroomBatchPoolOutScan(getSession().getCurrentBusinessUnit().getID(), idCode, null);
				addUI(ui);
			}else {
				// All other types pass distribution point, cleanroom batch and delivery load but
				// no route controls.
				ui = getUniqueItemForScan(idCode, getSession().getCurrentBusinessUnit().getID(), scanType, pickListID, null, false, distributionPointID, cleanRoomBatchId, deliveryLoadID);
			}

			UniqueItemScanInfo uisi = new UniqueItemScanInfo();

			if (scanType == 3) {
				fromUniqueItemToRepairScanInfo(ui, uisi);
			} else if (scanType == 4) {
				fromUniqueItemToRewashScanInfo(ui, uisi);
			} else if (scanType == 6) {
				fromUniqueItemToCheckPointScanInfo(ui, uisi);
			} else if (scanType == 17) {
				fromUniqueItemToUniqueBundleScanInfo(ui, uisi);
			} else if (scanType == 18) {
				fromUniqueItemToDepositStockScanInfo(ui, uisi);
			} else if (scanType == 24) {
				// The early returns for 24, 28-30, 32, 33 and 40 skip business unit resolution,
				// residual values, weights and stay info.
				fromUniqueItemToPickingScanInfo(idCode, ui, uisi);
				return uisi;
			} else if (scanType == 25) {
				fromUnqiueItemToTreatmentScanInfo(idCode, ui, uisi);
			} else if (scanType == 26) {
				fromUnqiueItemToAssignChipScanInfo(idCode, ui, uisi);
			} else if (scanType == 28 || scanType == 29 || scanType == 32
					|| scanType == 30) {
				fromUniqueItemToAssembleORPackScanInfo(idCode, ui, uisi, scanType);
				return uisi;
			} else if (scanType == 33) {
				fromUniqueItemToItemForIssueBagContentsInfo(idCode, ui, uisi);
				return uisi;
			} else if (scanType == 40) {
				fromUniqueItemToScanInfoForFullLoad(ui, uisi);
				return uisi;
			}else if (scanType == 49) {
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(ui.getID()));
				uisi.setId(ui.getID());
			} else if (scanType == 55) {
				fromUniqueItemToTemporaryAssignPoolGarments(ui, uisi);
			} else {
				if ( ui.getUniqueItemFixedInfo()!=null && ui.getUniqueItemFixedInfo().getReasonCode() != null ) {
					// load the reason code so its description is available
					pdReasonCode.loadInfo(ui.getUniqueItemFixedInfo().getReasonCode());
				}
				// The flag is true only for scan types 2 and 22.
				fromUniqueItemToScanInfo(ui, uisi, (scanType == 2 || scanType == 22));
			}

			// && binds tighter than ||: resolution runs for the listed types, for type 11 when the
			// pool value is not 3 and pack contents are not allowed, or for type 22 when the batch
			// job is used.
			if (checkInternalBusinessunit.contains(scanType)
					|| ((scanType == 11 && uisi.getPoolItemValue() != 3 && !uisi.isProductORPackContentsAllowed()))
					|| (useBatchJob && scanType == 22)) {
				BusinessUnit intBU = null;
				BusinessUnit invBU = null;
				List<BusinessUnit> buList = null;

				// A general pool item without a related customer gets a three-element list:
				// processing, internal, then invoice business unit.
				if (uisi.getPoolItemValue() == 1 && ui.getRelatedCustomer() == null) {
					buList = pdCustomerActivities.getAllBUForGeneralPoolItem(customerID, uisi.getProductID(),
							uisi.getBusinessUnitID());
					if (buList != null) {
						BusinessUnit procBu = buList.get(0);
						// The processing business unit from the list replaces the item's business
						// unit ID before later lookups use it.
						uisi.setBusinessUnitID(procBu.getID());
						uisi.setProcessingBUCode(procBu.getCode());
						uisi.setProcessingBUDescription(procBu.getDescription());
						intBU = buList.get(1);
						invBU = buList.get(2);
					}
				} else {
					// This lookup returns a two-element list: internal, then invoice business
					// unit.
					buList = pdCustomerActivities.getInternalAndInvBUForProduct(uisi.getCustomerID(),
							uisi.getProductID(), uisi.getBusinessUnitID());
					if (buList != null) {
						intBU = buList.get(0);
						invBU = buList.get(1);
					}
					// With multiple internal business units allowed, the current business unit
					// must be among those allowed for the product's activity; otherwise the scan
					// is rejected with the processing unit's code and description in the message.
					if (shouldCheckForMultipleIBU(uisi)) {
						uisi.setAllowMultipleInternalBU(true);
						long activityID = pdActivity.getActivityDefined(uisi.getProductID(), -1L);
						List<InternalBUActivities> list = pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(activityID, uisi.getBusinessUnitID());
						boolean isCurrentBuInAllowedList = list.stream().anyMatch(bu -> bu.getInternalProcessingBU().getID() == getSession().getCurrentBusinessUnit().getID());
						if (!isCurrentBuInAllowedList) {
							String pattern = res.getString("msgCannotProcessScanForBU");
							MessageFormat messageFormat = new MessageFormat("");
							messageFormat.applyPattern(pattern);
							BusinessUnit processingBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(uisi.getBusinessUnitID());
							String errorMessage = messageFormat.format(new String[]{processingBU.getCode(), processingBU.getDescription()});

							throw new InvalidBUScanException(errorMessage);
						}

						// Overrides the looked-up internal business unit with the current one once
						// it has passed the check above.
						intBU = getSession().getCurrentBusinessUnit();
					}
				}
				if (intBU != null) {
					uisi.setInternalBUID(intBU.getID());
					uisi.setInternalBUCode(intBU.getCode());
					uisi.setInternalBUDescription(intBU.getDescription());
				} else if (!checkInternalBusinessunit.contains(scanType)) {
					uisi.setInternalBUID(getSession().getCurrentBusinessUnit().getID());
					uisi.setInternalBUCode(getSession().getCurrentBusinessUnit().getCode());
					uisi.setInternalBUDescription(getSession().getCurrentBusinessUnit().getDescription());
				}
				if (invBU != null) {
					uisi.setInvoiceBUID(invBU.getID());
					uisi.setInvoiceBUCode(invBU.getCode());
					uisi.setInvoiceBUDescription(invBU.getDescription());
				} else if (!checkInternalBusinessunit.contains(scanType)) {
					uisi.setInvoiceBUID(getSession().getCurrentBusinessUnit().getID());
					uisi.setInvoiceBUCode(getSession().getCurrentBusinessUnit().getCode());
					uisi.setInvoiceBUDescription(getSession().getCurrentBusinessUnit().getDescription());
				}
			}

			// Fills the processing code only when nothing set it yet and a positive business unit
			// ID is known.
			if (uisi.getProcessingBUCode() == null && uisi.getBusinessUnitID() > 0) {
				BusinessUnit bb = pdBusinessUnit.getBusinessUnitCodeAndDesc(uisi.getBusinessUnitID());
				uisi.setProcessingBUCode(bb.getCode());
				uisi.setProcessingBUDescription(bb.getDescription());
			}

			uisi.setResidualValue(ui.getResidualValue());
			uisi.setResidualValueAmount(ui.getResidualValueAmount());
			uisi.setPrimaryID(idCode);
			if (scanType == 1 || scanType == 4) {
				int settingInscanDisplayArea = 0;
				// Any failure reading the setting is logged and treated as 0.
				try {
					settingInscanDisplayArea = systemSettingsAndModulesMgr
							.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "INSCANDISPLAYAREA");

				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
					settingInscanDisplayArea = 0;
				}

				// Setting 0 shows washing process color, code and description; any other value
				// shows color only in scan mode 2, otherwise the wearer's locker bank and locker,
				// or empty strings when there is no locker.
				if (settingInscanDisplayArea == 0) {
					uisi.setSortingInfo(0);
					uisi.setSortInfoColor(ui.getWashingProcess().getColor());
					uisi.setSortingInfo1(ui.getWashingProcess().getCode());
					if (ui.getWashingProcess().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setSortingInfo2(ui.getWashingProcess().getDescription(getSession().getCurrentLanguage()).getDescription());
					uisi.setStoreActiveStockLocation(ui.getProduct().isStoreActiveStockLocation());
				} else {
					if (scanMode == 2)
						uisi.setSortInfoColor(ui.getWashingProcess().getColor());
					else {
						if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool)ui).getWearerEmployment().getLocker()!=null) {
							uisi.setSortingInfo1(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
							uisi.setSortingInfo2(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
							uisi.setLockerID(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getID());
						}
						else {
							uisi.setSortingInfo1("");
							uisi.setSortingInfo2("");
						}
					}
				}

				if (ui.getFinishingMethod() != null) {
					if (ui.getFinishingMethod().getCode() == null)
						pdFinishingMethod.loadInfo(ui.getFinishingMethod());
					uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
					if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setFinishingMethodDescr(
								ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
					else uisi.setFinishingMethodDescr("");
				}

					// For types 1 and 4 the item's own business unit always overwrites the
					// processing code set earlier.
					uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
					uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());

					if (isUseImageViewer())
						uisi.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(ui.getID()));

					uisi.setStatusID(ui.getStatus().getID());
					uisi.setStatusDescription(ui.getStatus().getDescription());
			} else if (scanType == 2 || scanType == 22 || scanType == 39 || scanType == 50
					|| scanType == 52 || scanType == 5) {
				uisi.setLastOutscanDate(ui.getLastOutScanDate());
				if (ui.getFinishingMethod() != null && ui.getFinishingMethod().getCode() == null)
					pdFinishingMethod.loadInfo(ui.getFinishingMethod());
				uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
				if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null)
					uisi.setFinishingMethodDescr(
							ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
				else uisi.setFinishingMethodDescr("");

				if (scanType == 52) {
					setOutscanPoolSortingInfo(ui, uisi, getSession().getCurrentBusinessUnit().getID(), customerID, distributionPointID);
				} else {
					setSortingInfo(ui, uisi, getSession().getCurrentBusinessUnit().getID());
				}
				TransportArticle ta = null;
				// Cleanroom batch pool-out (52) uses the pool transport article lookup; the other
				// outscan types use the outscan screen lookup.
				if (scanType == 52) {
					ta = pdStandardDelivery.getTransportArticleForOutscanPool(ui.getID());
				} else {
					ta = pdStandardDelivery.getTransportArticleForOutscanScreen(ui.getID());
				}

				if (ta != null) {
					uisi.setMatLabel(ta.getCode());
					uisi.setTransportArticleDesc(ta.getDescription(getSession().getCurrentLanguage()).getDescription());
				}
				uisi.setExpirationDays(ui.getExpirationDays());
				if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null)
					pdSizeDefinition.loadInfo(ui.getSizeDefinition());
				if (ui.getSizeDefinition() != null) {
					uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
					if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setSizeDescription(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage())
								.getDescription());
				}
				if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null
						&& ((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
					uisi.setBankCrSticker(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getBank());
					uisi.setLockerCrSticker(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getLocker());
				}
				uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
				uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
			}

			if (scanType == 14) {
				if (ui.getRelatedCustomer() != null) {
					ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(ui.getRelatedCustomer().getID()));
					uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
					uisi.setCustomerName(ui.getRelatedCustomer().getName());
				}

				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
				if (currentSdl != null && currentSdl.getDeliveryScheme() != null) {
					uisi.setSortingInfo1(currentSdl.getDeliveryScheme().getCode());
					if (currentSdl.getDeliveryScheme().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setSortingInfo2(currentSdl.getDeliveryScheme()
								.getDescription(getSession().getCurrentLanguage()).getDescription());
					if (uisi.getInRouteNumber() == -1) {
						computeRouteInfoForStorageScan(customerID, ui, uisi);
					}
				}
				// Scan type 14 shows size definition data in the department, wearer, color,
				// sorting-system and out-route ID fields.
				uisi.setDepartmentDescription(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null)
					uisi.setWearerConsDescription(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage())
							.getDescription());
				else uisi.setWearerConsDescription("");
				uisi.setSortInfoColor(ui.getSizeDefinition().getWidth());
				uisi.setSortingsystemString(ui.getSizeDefinition().getLength());

				// Out route number is the driving day ID of the last in-route, or 0 when there is
				// none.
				if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastInRoute() != null)
					uisi.setOutRouteNumber((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
				else
					uisi.setOutRouteNumber(0);
				uisi.setOutRouteID(ui.getSizeDefinition().getID());
			}

			if (scanType == 15 && matStorageModuleValue.equals(CustomerCode.HUE.getCode())) {
				uisi.setMatLabel(getMatLabel(ui));
			}
			if (scanType == 27) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(ui.getID()));
			}
			// Reads as type 1 and either batch sorting with a positive max batch weight, or tub
			// sorting; a product-size weight of 0 falls back to the theoretical weight.
			if (scanType == 1 && ((useBatchInscan || hasGarmentBatchSort) && getInscanMaxBatchWeight() > 0 || hasTubSorting)) {
				double weight = pdProductSize.getWeightOfProductSize(ui.getProduct().getID(),
						ui.getSizeDefinition().getID());
				if (weight == 0)
					weight = ui.getProduct().getTheoreticalWeight();
				uisi.setProductWeight(weight);
			}
			// Reads as (type 52 and pool item value 1) or (type 1 or 2 in scan mode 5).
			if (scanType == 52 && (ui.getPoolItem() == 1)
					|| ((scanType == 1 || scanType == 2) && scanMode == 5)) {
				// Weight falls back in order: customer soil weight, product-size weight, then
				// theoretical weight, each step only when the previous gave 0.
				double weight = pdProductListPerCustomer.getSoilWeight(ui.getCustomer().getID(),
						ui.getProduct().getID(), ui.getSizeDefinition().getID(),
						ui.getFinishingMethod().getID());
				if (weight == 0)
					weight = pdProductSize.getWeightOfProductSize(ui.getProduct().getID(), ui.getSizeDefinition().getID());
				if (weight == 0)
					weight = ui.getProduct().getTheoreticalWeight();
				uisi.setProductWeight(weight);

				if (scanType == 1) {
					uisi.setSterilisationNeeded(ui.getPlpc().isSterilisationRequired()
							&& ui.getPlpc().getTreatmentPerSubcontractor() != null);
				}
			}
			// Only an empty-string sticker code triggers this fill; a null sticker code leaves it
			// as is.
			if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null
					&& ("".equals(uisi.getSizeCodeCrSticker()))) {
				pdSizeDefinition.loadInfo(ui.getSizeDefinition());
			}
			if (ui.getSizeDefinition() != null && ("".equals(uisi.getSizeCodeCrSticker()))) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null)
					uisi.setSizeDescription(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage())
							.getDescription());
			}
			if (scanType == 39 || scanType == 50) {
				if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null) {
					uisi.setPlannedOutRouteColor(ui.getUniqueItemRoute().getPlannedOutRoute().getColor());
					if (ui.getUniqueItemRoute().getPlannedOutRoute().getDepot()!=null) {
						uisi.setDepotCode(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getCode());
						uisi.setDepotDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getDescription());
					}
				}
				DescriptionObject desc = ui.getProduct().getColor().getDescription(getSession().getCurrentLanguage());
				if (desc != null)
					uisi.setProductColor(desc.getDescription());
				// Types 39 and 50 cast the item to UniqueItemPool; any other item type throws,
				// which the generic handler below turns into a null result.
				uisi.setActiveStockDeliveryID(((UniqueItemPool) ui).getActiveStockDeliveryID());
				if (ui.getUniqueItemRoute().getPlannedOutRouteControl() != null) {
					uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
				}
				if (ui.getUniqueItemRoute().getPlannedOutDate() != null) {
					// The ABS day number is converted to Java's day-of-week numbering before
					// indexing dayDesc.
					int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
					dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
					uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
				}

				// load remark for repair point
				uisi.setRemarkForPackingInstructions(ui.getRemarkForRepairPointer());
				// Clears the batch number on the item after its data has been copied to the scan
				// info.
				ui.setBatchNumber(null);
			}
			// A new Stay carrying only the ID is loaded so number and description come from
			// storage.
			Stay stay = new Stay(ui.getStay().getID());
			uisi.setStayID(stay.getID());
			pdStay.load(stay);
			uisi.setStayNr(stay.getStayNr());
			DescriptionObject dObj = stay.getDescription(getSession().getCurrentLanguage());
			// A missing description in the current language shows as an empty string.
			uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());

			return uisi;
		} catch (ScanException se) {
			throw se;
		} catch (Exception ex) {
			// Every other exception is handled here and the method returns null, so callers must
			// allow for a null result.
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

    /**
     * Fills the in-route driving day, route number and route description of the scan info for the
     * current delivery scheme. It returns early and leaves these fields unset when no delivery
     * days or no route stops are found.
     */
    private void computeRouteInfoForStorageScan(long customerID, UniqueItem ui, UniqueItemScanInfo uisi) 
            throws ServerArchipelException {
        
        List<AmountPerDay> amountPerDayList = currentSdl.getAllAmounts();
        List<Day> dayList = currentSdl.getDeliveryScheme().getAllDays();
        // The customer the item is related to takes precedence over the customer passed in, both
        // for loading the days and for looking up the route stops.
        long currentCustomerID = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : customerID;
        
        // When the scheme carries no days, the scheme is loaded first and the days are then read
        // for this customer and scheme.
        if (dayList == null) {
            pdDeliveryScheme.load(currentSdl.getDeliveryScheme()); 
            dayList = pdCustomerDeliveryScheme.loadAllDeliveryDays(currentCustomerID, 
                            currentSdl.getDeliveryScheme().getID());
        }
        
        if (dayList == null || dayList.isEmpty()) {
            return;                             
        }
        
        // This must run only after the empty check above, because the day search loops until it
        // finds a day present in both lists.
        int currentDayOfWeek = getCurrentDayOfWeek(amountPerDayList, dayList);
        
        uisi.setInRouteDrivingDay(currentDayOfWeek);
        
        List<RouteStop> routeStopList = pdCustomerDeliveryScheme
                        .getRouteStopsForDeliverySchemeAndDay(currentCustomerID, 
                                        currentSdl.getDeliveryScheme().getID(), currentDayOfWeek);
        
        if (routeStopList == null || routeStopList.isEmpty()) {
            return;
        }
        
        // Only the first route stop returned for the day is used, and any further stops are
        // ignored.
        RouteStop currentRouteStop = routeStopList.get(0);
        
        // The route is loaded on demand. The two reads below dereference it without a further null
        // check.
        if (currentRouteStop.getRoute() == null) {
            pdRouteStop.loadInfo(currentRouteStop);
        }
        
        uisi.setInRouteNumber(currentRouteStop.getRoute().getRouteNumber());
        uisi.setInRouteDescription(currentRouteStop.getRoute().getDescription());
    }

    
    /**
     * Get the first day of week, starting from the current one, that is in amount per day list
     * and in day list as well.
     * @param amountPerDayList
     * @param dayList
     * @return
     */
    private int getCurrentDayOfWeek(List<AmountPerDay> amountPerDayList, List<Day> dayList) {
        // The search starts one past the java.time day-of-week value, so Monday (1) starts the
        // search at 2. The numbering is the one Day is built from here.
        int currentDayOfWeek = LocalDateTime.now().getDayOfWeek().getValue() + 1;
        
        boolean dayOfWeekFound = false;
        
        while (!dayOfWeekFound) {
            
            Day currentDay = new Day(currentDayOfWeek);
            
            // Both lists are tested with contains on a freshly built Day, so the match depends on
            // how Day and AmountPerDay define equality.
            if (!amountPerDayList.contains(currentDay) || !dayList.contains(currentDay)) {
                // This advances cyclically, so 7 wraps to 1 ((7 % 7) + 1) and any value from 1 to
                // 6 steps up by one. The loop only ends on a day that is in both lists.
                currentDayOfWeek = (currentDayOfWeek % 7) + 1;
            }  else {
                dayOfWeekFound = true;
            }
            
        }
        
        return currentDayOfWeek;
    }
    
    
    /**
     * True only when the INTERNALCALC module is present and the customer activities allow multiple
     * internal business units for this customer, product and business unit.
     */
    private boolean shouldCheckForMultipleIBU(UniqueItemScanInfo uisi) throws ServerArchipelException {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                        && pdCustomerActivities.isMultipleInternalBUAllowed(uisi.getCustomerID(), uisi.getProductID(), uisi.getBusinessUnitID());
    }
    

    /**
     * Transfer the info from a temporary assign pool uniqueitem into a uniqueitem scan info.
     */
    private void fromUniqueItemToTemporaryAssignPoolGarments(UniqueItem ui, UniqueItemScanInfo uisi)
                    throws ServerArchipelException {
        uisi.setId(ui.getID());

        DeliveryPoint dp = null;
        
        if (ui instanceof UniqueItemNonPool) {
            
            // fill in everything that is possible for a non-pool uniqueitem

            if (ui.getCustomer() != null) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }

            if ((((UniqueItemNonPool) ui).getWearerEmployment() != null)
                            && (((UniqueItemNonPool) ui).getWearerEmployment().getWearer() != null)) {
                uisi.setWearerNumber(((UniqueItemNonPool) ui).getWearerEmployment()
                                .getWearer().getWearerNumber());
                uisi.setWearerFullName(((UniqueItemNonPool) ui).getWearerEmployment()
                                .getWearer().getFullName());
            }
            
            // The wearer employment is dereferenced here even when the guard above found it null.
            dp = pdDeliveryPoint
                            .getDeliveryPointForWearerEmployment(((UniqueItemNonPool) ui)
                                            .getWearerEmployment().getID());
        } else {

            // fill in everything that is possible for a pool uniqueitem
            Customer cust = null;
            // Failures while resolving the distribution point are only handed to the exception
            // handler. The item is then still filled in as a pool item, possibly without customer
            // data.
            try {
                // The current distribution point is preferred and the last one is the fallback.
                // Either way, the reloaded info is stored back on the item as its distribution
                // point.
                if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                    ((UniqueItemPool) ui).setDistributionPoint(pdDistributionPoint
                                    .getDistributionPointInfo(((UniqueItemPool) ui)
                                                    .getDistributionPoint().getID()));
                    cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment()
                                    .getCustomer();
                } else if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
                    ((UniqueItemPool) ui).setDistributionPoint(pdDistributionPoint
                                    .getDistributionPointInfo(((UniqueItemPool) ui)
                                                    .getLastDistributionPoint().getID()));
                    cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment()
                                    .getCustomer();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }


            // This check reads the distribution point as it stands after the reload above, so it
            // also covers the fallback to the last distribution point.
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                dp = pdDeliveryPoint.getDeliveryPointForDistribPoint(
                                ((UniqueItemPool) ui).getDistributionPoint().getID());
            }
            uisi.setPoolItem(true);

            if (cust != null) {
                uisi.setCustomerName(cust.getName());
                uisi.setCustomerNumber(cust.getNumber());
                uisi.setCustomerID(cust.getID());
            }
        }

        DescriptionObject dObj = null;

        // fill in the delivery info
        if (dp != null) {
            uisi.setDeliveryPointCode(dp.getCode());
            uisi.setDeliveryPointDescription(dp.getDescription());
        }

        // fill in the product info
        if (ui.getProduct() != null) {
            uisi.setProductID(ui.getProduct().getID());
            uisi.setProductCode(ui.getProduct().getCode());
            dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
            // A missing translation for the session language gives an empty description rather
            // than null.
            uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
            // -1 marks a product without an image.
            uisi.setImageID((ui.getProduct().getImage() == null) ? -1 : ui.getProduct().getImage().getID());
        }

        // fill in the size definition info
        if (ui.getSizeDefinition() != null) {
            uisi.setSizeID(ui.getSizeDefinition().getID());
            uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
            dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
            uisi.setSizeDefinitionDescr((dObj == null) ? "" : dObj.getDescription());
        }

        // fill in the flags info
        uisi.setFlags(ui.getAllUniqueItemFlags());

    }

    /**
     * Retrieves a certain unique item by its ID Code for a certain scan mode from the database.
     * 
     * @param IDCode
     *            - the code of the unique item
     * @param businessUnitID
     *            - the ID business unit ID that need to be referenced by the unique item
     * @param scanmode
     *            - the scan mode needed for scanning
     * @return - the read Unique Item (if found)
     * 
     * @exception ServerArchipelException
     * @exception ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode)
                    throws ServerArchipelException, ScanException {
        // -1 is passed as the pick list ID, which means no pick list.
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, -1);
    }

    /**
     * Retrieves a certain unique item by its ID Code for a certain scan mode from the database.
     * 
     * @param IDCode
     *            - the code of the unique item
     * @param businessUnitID
     *            - the ID business unit ID that need to be referenced by the unique item
     * @param scanmode
     *            - the scan mode needed for scanning
     * @return - the read Unique Item (if found)
     * 
     * @exception ServerArchipelException
     * @exception ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode, String dialogCode)
                    throws ServerArchipelException, ScanException {
        // The defaults are no pick list, no route controls, no substitute mode, and -1 for the
        // pool delivery point, the clean room batch and the delivery load.
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, -1, null, false, -1, -1L, -1L, dialogCode);
    }

    /**
     * Identical with getUniqueItemForScan(String IDCode, long businessUnitID,
     * int scanmode), but an extra pickList ID number needs to be sent !
     * 
     * @param IDCode
     * @param businessUnitID
     * @param scanmode
     * @param pickListID
     * @return
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID,
                    int scanmode, long pickListID) throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, pickListID, null);
    }

    /**
     * Identical with getUniqueItemForScan(String IDCode, long businessUnitID,
     * int scanmode, long pickListID), but an extra routeControl list number needs to be sent !
     * 
     * @param IDCode
     * @param businessUnitID
     * @param scanmode
     * @param pickListID
     * @param routeControls
     * @return
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode,
                    long pickListID, ArrayList routeControls) throws ServerArchipelException, ScanException {
        // By default call it with a normal out-scan (without the warehouse bulk
        // out-scan with substitute mode)
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, pickListID, routeControls, false, -1, -1L, -1L);
    }
    
    
    /**
     * This overload differs from the full one only by a null dialog code. With a null dialog code,
     * scan mode 2 uses the out-scan lookup without a dialog.
     */
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanmode,
                    long pickListID, ArrayList routeControls, boolean isSubstituteMode,
                    long dpForPool, long cleanRoomBatchId, long deliveryLoadID
                    ) throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, businessUnitID, scanmode, pickListID, routeControls, 
                        isSubstituteMode, dpForPool, cleanRoomBatchId, deliveryLoadID, null);
    }
    
    
    /**
     * Retrieves a certain unique item by its ID Code for a certain scan mode from the database.
     * 
     * @param IDCode
     *            - the code of the unique item
     * @param businessUnitID
     *            - the ID business unit ID that need to be referenced by the unique item
     * @param scanmode
     *            - the scan mode needed for scanning
     * @param pickListID
     * @param routeControls
     * @param isSubstituteMode
     * @param dpForPool
     * @param cleanRoomBatchId
     * @param deliveryLoadID
     * @param dialogCode
     * @return - the read Unique Item (if found)
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public UniqueItem getUniqueItemForScan(String IDCode, 
                                           long businessUnitID, 
                                           int scanmode,
                                           long pickListID, 
                                           ArrayList routeControls, 
                                           boolean isSubstituteMode,
                                           long dpForPool, 
                                           long cleanRoomBatchId, 
                                           long deliveryLoadID, 
                                           String dialogCode)
                    throws ServerArchipelException, ScanException {

        // ui is declared outside the try so that the ScanException handler can still check the
        // pack status of a partly resolved item.
        UniqueItem ui = null;
        try {
            // select the proper scan read based on the scan mode
            switch (scanmode) {
                
                case 1:
                    ui = getUniqueItemForInScan(businessUnitID, IDCode, null, null, false, null, dpForPool, cleanRoomBatchId);
                    break;
                    
                case 2:
                    // Mode 2 takes a different out-scan lookup when a dialog code is given.
                    if (dialogCode == null) {
                        ui = getUniqueItemForOutScan(businessUnitID, IDCode, deliveryLoadID);
                    } else {
                        ui = getUniqueItemForOutScan(businessUnitID, IDCode, null, null, true, deliveryLoadID, dialogCode);
                    }
                    break;
                    
                case 3:
                    ui = getUniqueItemForRepairScan(businessUnitID, IDCode);
                    break;
                    
                case 4:
                    ui = getUniqueItemForRewashScan(businessUnitID, IDCode);
                    break;
                    
                case 5:
                    ui = getUniqueItemForLateScan(businessUnitID, IDCode);
                    break;
                    
                case 6:
                    ui = getUniqueItemForCheckPointScan(businessUnitID, IDCode);
                    break;
                    
                case 10:
                    ui = getUniqueItemForRepairPointer(businessUnitID, IDCode);
                    break;
                    
                case 12:
                    ui = getUniqueItemForPutFlag(businessUnitID, IDCode);
                    break;
                    
                case 14:
                    ui = getUniqueItemForStorageScan(businessUnitID, IDCode);
                    break;
                    
                case 15:
                    ui = getUniqueItemForActiveStockOutScan(businessUnitID, IDCode);
                    break;
                    
                case 16:
                    ui = getUniqueItemForOutScanPerRoute(businessUnitID, IDCode);
                    break;
                    
                case 17:
                    ui = getUniqueItemForUniqueBundles(businessUnitID, IDCode);
                    break;
                    
                case 18:
                    ui = getUniqueItemForDepositStockScan(businessUnitID, IDCode);
                    break;
                    
                case 22:
                    ui = getUniqueItemForOutScan(businessUnitID, IDCode, null, null, false, -1);
                    break;
                    
                case 23:
                    ui = getUniqueItemForMoveGarment(businessUnitID, IDCode);
                    break;
                    
                case 24:
                    ui = getUniqueItemForPickingScan(businessUnitID, IDCode, pickListID);
                    break;
                    
                case 25:
                    ui = getUniqueItemForTreatmentScan(businessUnitID, IDCode);
                    break;
                    
                case 26:
                    ui = getUniqueItemAssignChipScan(businessUnitID, IDCode);
                    break;
                    
                case 27:
                    ui = getUniqueItemForORPackScan(businessUnitID, IDCode);
                    break;
                    
                // Modes 28, 29, 31 and 32 all fall through to the same assemble lookup.
                case 28:
                case 29:
                    
                case 31:
                case 32:
                    ui = getUniqueItemForAssembleORPackScan(businessUnitID, IDCode);
                    break;
                    
                case 30:
                    ui = getUniqueItemForQuickAssembleORPackScanFirst(businessUnitID, IDCode);
                    break;
                    
                case 33:
                    ui = getUniqueItemForIssueBagContents(IDCode);
                    break;
                    
                case 39:
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(businessUnitID, IDCode, 
                                    routeControls, isSubstituteMode);
                    break;
                    
                case 40:
                    ui = getUniqueItemForFullLoad(IDCode);
                    break;
                    
                case 45:
                    ui = getUniqueItemForOutScan(businessUnitID, IDCode);
                    break;
                    
                case 46:
                    ui = getUniqueItemForPoolOutScan(businessUnitID, IDCode);
                    break;
                    
                case 48:
                    ui = getUniqueItemForCRBLORPackScan(businessUnitID, IDCode);
                    break;
                    
                case 49:
                    ui = getUniqueItemForTSORPackScan(businessUnitID, IDCode);
                    break;
                    
                case 50:
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(businessUnitID, IDCode, 
                                    routeControls, isSubstituteMode, true);
                    break;
                    
                case 54:
                    ui = getUniqueItemForOutscanDeliveryLot(businessUnitID, IDCode);
                    break;
                    
                case 55:
                    ui = getUniqueItemForTemporaryAssignPoolGarments(businessUnitID, IDCode, deliveryLoadID);
                    break;
                    
                case 57:
                    ui = getUniqueItemForCleanroomBatchEnhancedScan(businessUnitID, IDCode, dialogCode);
                    break;
                    
                default:
                    throw new IllegalArgumentException("Scan Type " + scanmode + " not known !!!");
            }
            
            // Check if the status is valid when the item is the content of a pack
            if (!isValidStatusPackContainingScannedItem(ui, IDCode)) {
                throw scanExceptionScannedContainingUIPackStatus;
            }
            
            
            // if the uniqueitem was found and is valid for scan, then add it to the temporary container
            addUI(ui);
            
            return ui;

        } catch (ScanException e) {
            ScanException se = e;
            
            // clean the saved dictionary in the case wrong scan happened after a good one
            if ((se != scanExceptionScannedContainingUIPackStatus) && !isValidStatusPackContainingScannedItem(ui, IDCode)) {
                se = scanExceptionScannedContainingUIPackStatus;
            }
            // An item already held under this ID code from an earlier good scan is removed, so a
            // failed rescan does not leave it in the container.
            if (getCurrentUniqueItem(IDCode) != null) {
                removeUI(getCurrentUniqueItem(IDCode).getID());
            }
            throw se;            
        
        } catch (Exception ex) {
            // Exceptions other than ScanException are handled here and make the method return null
            // instead of throwing.
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }


    /**
     * Validates an item for temporary assignment of pool garments. It throws a ScanException with
     * the user message for the first check that fails.
     */
    private UniqueItem getUniqueItemForTemporaryAssignPoolGarments(long businessUnitID, String IDCode,
                    long deliveryLoadID)
                    throws ServerArchipelException, ScanException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, IDCode);
        
        pdSizeDefinition.loadInfo(ui.getSizeDefinition());
        
        // a uniqueitem could be pool, or it could be an articole personalizat in depozit
        if (ui.getPoolItem() != 1 && !pdUniqueItem.existsDummyForPoolWearer(ui.getID())) {
            throw new ScanException(res.getString("msgNotPoolItem"));
        }
        
        pdStatus.loadInfo(ui.getStatus());
        
        // only those uniqueitems that have status 'IN CIRCULATIE' can be processed
        if (!ui.getStatus().equals(getStatus("20"))) {
            String pattern = res.getString("msgItemNotInCirc");
            MessageFormat messageFormat= new MessageFormat("");
            messageFormat.applyPattern(pattern);
            
            throw new ScanException(messageFormat.format(
                            new String[]{String.valueOf(ui.getStatus().getCode())}));
        }
        
        // The assignment and repeat-scan checks run only with the GUARANTEEDMINIMUMDELIVERY module
        // or when the workstation setting for out-scanning pool items is 0.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.GUARANTEEDMINIMUMDELIVERY) 
                        || getSession().getWorkstation().getOutscanPoolItems() == 0) {
            
            // if the uniqueitem is already assigned, then it can not be processed again
            if (pdWearerTempAssignment.alreadyAssigned(ui.getID())) {
                ScanException scanException;
                
                // if the current item was already scanned for the delivery lot at 
                // hand, then display also the sort position of the UI
                if (deliveryLoadID > 0 && pdDeliveryLoadDetailScan.isItemAlreadyScannedOnDeliveryLot(ui.getID(),
                        deliveryLoadID)) {
                    scanException = new ScanException(
                                    res.getString("msgItemAlreadyScannedForCurrentDeliveryLoad"));
                    scanException.setShouldShowSortPosition(true);
                    UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                    Customer customer = pdUniqueItem.getCustomerForTemporaryAssignPoolGarment(ui.getID());
                    if (customer != null) {
                        uisi.setCustomerID(customer.getID());
                        uisi.setCustomerName(customer.getName());
                        uisi.setCustomerNumber(customer.getNumber());
                    }

                    uisi.setProductID(ui.getProduct().getID());
                    uisi.setSizeID(ui.getSizeDefinition().getID());

                    scanException.setUiScanInfo(uisi);
                } else {
                    scanException = new ScanException(res.getString("msgAlreadyAssigned"));
                }

                throw scanException;
            }
            
            int outscanAllowHourInterval = getOutscanAllowHourInterval();
            
            // if the same item is scanned more times in a short time period, then show a warning on screen
            if (ui.getLastOutScanDate() != null && ABSServerUtils.getNoHoursInBetween(ui.getLastOutScanDate(),
                new Timestamp(System.currentTimeMillis())) < outscanAllowHourInterval) {
                
                ScanException scanException = new ScanException(
                    res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + 
                                    res.getString("msghours_before_"));
                if (deliveryLoadID > 0 && pdDeliveryLoadDetailScan.isItemAlreadyScannedOnDeliveryLot(ui.getID(),
                                deliveryLoadID)) {
                    scanException.setShouldShowSortPosition(true);
                }
                throw scanException;
            }
        }

        checkIfIsInBundle(ui);
        
        checkMaximumNrOfWashes(ui);

        // check if the UI is attached at a different customer then the one which is currently on the lot
        checkIfIsRelatedToDifferentCustomer(deliveryLoadID, ui);
        
        // This check comes last, so the item-level errors above are reported before the lot's
        // quantity check.
        if (pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, ui.getID())) {
            throw new ScanException(res.getString("msgProductNotRequired"));
        }
        
        return ui;
    }


    /**
     * Only personalized items in a unique bundle are checked. A bundle that is not yet out-scanned
     * blocks the scan, and its ID is shown in the message.
     */
    private void checkIfIsInBundle(UniqueItem ui) throws ServerArchipelException, ScanException {
        if (ui instanceof UniqueItemNonPool) {
            pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui).getWearerEmployment());
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEBUNDLES)
                    && (ui.getUniqueBundle() != null && ui.getUniqueBundle().getID() > 0)) {
                pdUniqueBundle.loadInfo(ui.getUniqueBundle());
                if (ui.getUniqueBundle().getOutscanDate() == null) {
                    String pattern = res.getString("msgItemBundle");
                    MessageFormat messageFormat= new MessageFormat("");
                    messageFormat.applyPattern(pattern);
                    throw new ScanException(messageFormat.format(
                            new String[]{String.valueOf(ui.getUniqueBundle().getID())}));
                }
            }
        }
    }


    private void checkMaximumNrOfWashes(UniqueItem ui) throws ServerArchipelException, ScanException {
        // The wash limit applies only when the USETREATMENTCHECK setting is 0 and COUNTWASHESAT
        // starts with 'O'. charAt(0) requires that setting to be non-empty.
        if (systemSettingsAndModulesMgr.getIntSettingValue(
                getSession().getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK") == 0
                && 'O' == systemSettingsAndModulesMgr.getStringSettingValue(
                        getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0)) {
            int maxWashes = getMaxWashes(ui, null);

            // the no of total washes cannot exceed the max no of washes for the product
            if (maxWashes > 0 && maxWashes < ui.getWashesTotal() + 1) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }           
        }
    }


    private void checkIfIsRelatedToDifferentCustomer(long deliveryLoadID, UniqueItem ui)
                    throws ServerArchipelException, ScanException {
        // The check is skipped when there is no lot or the item has no related customer.
        if (deliveryLoadID > 0 && ui.getRelatedCustomer() != null) {
            DeliveryLoad dl = pdDeliveryLoad.getDeliveryLoadCustomerDetails(deliveryLoadID);
            // The item is accepted when it matches the lot's customer. The CustomerRelated values
            // 2 to 5 also allow the debtor, master account, common customer or other customer
            // respectively.
            boolean relatedToCustomer = ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getID();
            boolean relatedToDebtor = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 2) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getDebtor().getID());
            boolean relatedToMaster = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 3) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getMasterAccount().getID());
            boolean relatedToCommonCust = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 4) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getCommonCustomer().getID());
            boolean relatedToOtherCust = (dl.getDeliveryPoint().getCustomer().getCustomerRelated() == 5) && 
                            (ui.getRelatedCustomer().getID() == dl.getDeliveryPoint().getCustomer().getOtherCustomer().getID());

            if (!(relatedToCustomer || relatedToDebtor || relatedToMaster || relatedToCommonCust || relatedToOtherCust)) {
                throw new ScanException(res.getString("msgScan_not_accepted_VD"));
            }
        }
    }


    private UniqueItem getUniqueItemForOutscanDeliveryLot(long businessUnitID, String IDCode)
                    throws ServerArchipelException, ScanException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, IDCode);
        
        // uniqueitem must be a personalized garment
        if (ui.getPoolItem() == 2 && !pdUniqueItem.existsDummyForPoolWearer(ui.getID())) {
            UniqueItemNonPool uinp = (UniqueItemNonPool) ui;
            pdUniqueItemNonPool.loadInfo(uinp);
            pdWearerEmployment.loadInfo(uinp.getWearerEmployment());
            // check also if there is an open lot for this wearer
            if (!pdDeliveryLoad.existsOpenLot(ABSDateUtils.fromDateToLong(lotDeliveryDate), 
                    pdDeliveryPoint.getDeliveryPointForWearerEmployment(
                            uinp.getWearerEmployment().getID()).getID(), uinp.getWearerInventory().getID())) {
                throw new ScanException(res.getString("msgNoOpenLot"));
            }
            return ui;
        } else {
            throw new ScanException(res.getString("msgNotPersonalizedGarment"));
        }
    }

    
    /**
     * Check if the status of the scanned UI is valid in case it is the content of a pack.
     * @param scannedUI
     * @param IDcode
     * @return
     */
    private boolean isValidStatusPackContainingScannedItem(UniqueItem scannedUI, String IDcode) {
        try {
            // When no item was resolved, the item already held under this ID code is checked
            // instead, and -1 is used when there is none.
            return pdUniqueORPack.validateUIStatusIfUIIsPackContent(
                    scannedUI == null ? 
                    ((getCurrentUniqueItem(IDcode) != null) ? getCurrentUniqueItem(IDcode).getID() :  -1) : scannedUI.getID());
        } catch (Exception ex) {
            // Any error during validation is only logged and counts as an invalid status.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }
        
        return false;
    }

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

	//Determines the last in and planned out route information of an item at inscan
	public void determineDeliveryDateInscan(UniqueItem uniqueItem, Date scanDate, ProductListPerCustomer plpc, boolean fillOnlyPlannedOutDate) throws ServerArchipelException, ScanException
	{
		java.sql.Date currentDate = new java.sql.Date(scanDate.getTime());

		pdBusinessUnit.loadInfoAndPlant(uniqueItem.getBusinessUnit());

		long customerId = -1;
		// In scan mode 5 a pool item takes no customer from the item or from its last customer, so
		// its customer can only come from the distribution point below. With no distribution point
		// it stays -1 and the method returns.
		if (uniqueItem.getCustomer() != null && (scanMode != 5 || uniqueItem instanceof UniqueItemNonPool))
			customerId = uniqueItem.getCustomer().getID();
		else
			if (uniqueItem instanceof UniqueItemPool && (scanMode != 5 || uniqueItem instanceof UniqueItemNonPool))
			{
				// A customerId of -1 means "not yet known". The distribution point branches below
				// fill it only while it is still negative.
				customerId = ((UniqueItemPool)uniqueItem).getLastCustomer() != null ? ((UniqueItemPool)uniqueItem).getLastCustomer().getID() : -1;
			}

		long delpointId = -1;
		long depId = -1;
		if (uniqueItem instanceof UniqueItemNonPool)
	    {
			// A non-pool item must have a wearer employment with a delivery point, otherwise this
			// throws a NullPointerException.
			delpointId = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
	    }
	    else
	    {
		    if (uniqueItem instanceof UniqueItemPool)
		    {
			    DistributionPoint dip;
			    // The current distribution point wins over the last one. The last one is only
			    // consulted when the item has no current distribution point.
			    if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
			    {
			    	dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
				    if (dip != null)
				    {
				    	pdDistributionPoint.loadInfo(dip);
					    delpointId = dip.getDeliveryPoint().getID();
					    depId = dip.getDepartment().getID();
					    pdDepartment.loadInfo(dip.getDepartment());
					    if (customerId < 0)
						    customerId = dip.getDepartment().getCustomer().getID();
				    }
			    }
			    else
			    	if (((UniqueItemPool)uniqueItem).getLastDistributionPoint() != null)
				    {
				    	dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPoint().getID());
					    if (dip != null)
					    {
					    	pdDistributionPoint.loadInfo(dip);
						    delpointId = dip.getDeliveryPoint().getID();
						    // This branch also loads the department info before reading the
						    // department. The branch for the current distribution point relies on
						    // loadInfo alone.
						    pdDistributionPoint.loadDepartmentInfo(dip);
						    depId = dip.getDepartment().getID();
						    pdDepartment.loadInfo(dip.getDepartment());
						    if (customerId < 0)
						    	customerId = dip.getDepartment().getCustomer().getID();
					    }
				    }
		    }
	    }
		// With no customer the item's existing route data is left untouched, and no log entry is
		// written.
		if (customerId < 0)
			return;

		// The item's own department takes precedence, and the distribution point's department is
		// the fallback. With neither it is -1.
		long departmentId = uniqueItem.getDepartment() != null ? uniqueItem.getDepartment().getID() : depId;


		//check if it is for OR pack contents
		UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true, false);
		// For OR pack contents the processing business unit is chosen by product group and
		// customer, and it replaces the one loaded from the item.
		if (uniqueORPack != null)
		{
			pdUniqueORPack.load(uniqueORPack);
			BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), customerId);
			pdBusinessUnit.loadInfoAndPlant(bu);
		}

		//determine the plpc
		if (plpc == null)
		{
			// For an OR pack the product list is looked up for the pack's product, size and
			// finishing method, not for the contents item.
			if (uniqueORPack != null)
		        plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerId, uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
		    			uniqueORPack.getFinishingMethod().getID(), -1, false, true);
			else if (uniqueItem.getPoolItem() == 3) {
				// Pool type 3 looks up by the item's own customer, not by the customerId resolved
				// above, so that customer must be non-null here.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
			    			uniqueItem.getFinishingMethod().getID(), -1, false, true);
			}
		    else
		    	plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItemLoadInfo(currentDate, uniqueItem);
		}
		if (plpc == null)
			throw new ScanException(res.getString("msgScanNoPLPC")); //there is no product list per customer

		// The type of merchandise comes from the product list's product when it has one, and
		// otherwise from the item's product.
		int typeOfMerch = pdProduct.getTypeOfMerchandise(plpc.getProduct() != null ? plpc.getProduct().getID() : uniqueItem.getProduct().getID());
		long plpcId = plpc.getID();
		long distributionpointId = uniqueItem.getDistributionPointID();
		String addToLog = "N";

		long internalPlantId = getInternalBusinessUnitPlant(uniqueItem.getProduct().getID(), customerId);

		UniqueItemRoute uniqueitemroute = new UniqueItemRoute();

		// A pool item gets a route only when delayed even exchange is positive. Otherwise
		// uniqueitemroute stays empty, its planned-out date is null, and the no-pack log entry
		// below is written.
		if (uniqueItem instanceof UniqueItemNonPool)
		{
			uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(internalPlantId, customerId, delpointId, departmentId, typeOfMerch, currentDate, plpcId, distributionpointId, addToLog);
		}
        else
			if (uniqueItem instanceof UniqueItemPool && plpc.getDelayedEvenExchange() > 0)
			{
	            // Outside scan mode 5, a pool item with no distribution point (id 0 or less) is
	            // routed via its last distribution point link.
	            if (scanMode != 5 && distributionpointId <= 0 && ((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null)
	            	distributionpointId = ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID(); //no distribution point on the item, so take the one of the last distribution point link
				uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(internalPlantId, customerId, delpointId, departmentId, typeOfMerch, currentDate, plpcId, distributionpointId, addToLog, fillOnlyPlannedOutDate);

				//if the date of planned out is in the past
				if (ABSDateUtils.compareSQLDates(uniqueitemroute.getPlannedOutDate(), currentDate) < 0)
					//recalculate from the planned out date
					uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(internalPlantId, customerId, delpointId, departmentId, typeOfMerch, uniqueitemroute
					        .getPlannedOutDate(), plpcId, distributionpointId, addToLog, fillOnlyPlannedOutDate);
			}

		if (uniqueitemroute.getPlannedOutDate() == null)
		{
			// Index 2 of the stack trace is the frame two levels up from getStackTrace, which is
			// taken as the caller of this method for the log entry.
			applicationAccessService.logNoPackdeterminedelivery(getSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[2], uniqueItem);
		}

		if (uniqueItem.getUniqueItemRoute() == null)
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		else
		{
			try
			{
				// A missing row is not an error here. The route object is kept and filled from the
				// computed values below.
				pdUniqueItemRoute.loadInfo(uniqueItem.getUniqueItemRoute(), false);
			}
			catch(NoDataFoundException exc)
			{
			}
		}
		uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
		uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
		uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
		uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
		uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
		uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
		uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
		// The route is loaded only when it has a positive ID, so empty or placeholder routes are
		// not loaded.
		if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() > 0)
			pdRoute.load(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());

		uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
	}
	
	protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(long businessUnitID, String IDCode, ArrayList routeControls, boolean isSubstituteMode) throws ServerArchipelException, ScanException
	{
		return getUniqueItemForOutScanBulkPutUpByRoute(businessUnitID, IDCode, routeControls, isSubstituteMode, false);
	}
	
	/**
	 * isMultiRead turns every rejection into a message that also names the product, size and
	 * finishing method, so the operator can tell which item of a multi-read failed.
	 */
	protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(long businessUnitID, String IDCode, ArrayList routeControls, boolean isSubstituteMode, boolean isMultiRead) throws ServerArchipelException, ScanException
	{
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		Customer customer = null;

		ProductListPerCustomer plpc = null;
		
	    int outscanAllowHourInterval = getOutscanAllowHourInterval();

		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		
		//read the unique item fixed info
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		if (uniqueItem.getRelatedCustomer() != null)
			customer = uniqueItem.getRelatedCustomer();


		// Pool type 2 items are always rejected at bulk put-up outscan.
		if (uniqueItem.getPoolItem() == 2)
		{
			if (!isMultiRead)
				throw new ScanException(res.getString("msgPoolItem"));
			else
			{
				uniqueItemProcessor.loadSizeDescription(uniqueItem);
				throw new ScanException(res.getString("msgPoolItem") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode()
				+ " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
			}
		}

		pdStatus.loadInfo(uniqueItem.getStatus());
		pdStay.loadInfo(uniqueItem.getStay());

		// The repeat-scan window and the put-up checks apply only to items in stay 20 that have
		// been outscanned before.
		if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20)
		{
			// With an interval of 24, an item last outscanned 5 hours ago is rejected. At 24 hours
			// or more it passes.
			if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval)
			{
				ScanException exception = null;
				if (!isMultiRead)
					exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
				else
				{
					uniqueItemProcessor.loadSizeDescription(uniqueItem);
					exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " "
					        + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
				}
				throw exception;
			}

			//now check for pool type put up and unique coded for the customer
			pdProduct.loadInfo(uniqueItem.getProduct());
			Product p = pdProduct.getProductFabricInfo(uniqueItem.getProduct().getID(), getSession().getCurrentLanguage().getID());
			uniqueItem.getProduct().setColor(p.getColor());

			PlantProductSettings plantSettings = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueItem.getProduct().getID(), getSession().getCurrentBusinessUnit().getPlant().getID());

			// Only an active plant setting with put-up type 4 is accepted. A missing setting is
			// rejected too.
			if (plantSettings == null || plantSettings.getPutUpType() != 4 || !plantSettings.isActive())
			{
				if (!isMultiRead)
					throw new ScanException(res.getString("msgWrongPutupType"));
				else
				{
					uniqueItemProcessor.loadSizeDescription(uniqueItem);
					throw new ScanException(res.getString("msgWrongPutupType") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " "
					        + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
				}
			}

			if (customer != null)
			{
				//get the product list per customer
				plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true, false);

				// A missing product list is allowed here. Only an existing list that is not
				// unique-coded is rejected.
				if (plpc != null)
				{
					if (!plpc.isCodeUniquely())
					{
						if (!isMultiRead)
							throw new ScanException(res.getString("errorUniqueCoded"));
						else
						{
							uniqueItemProcessor.loadSizeDescription(uniqueItem);
							throw new ScanException(res.getString("errorUniqueCoded") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " "
							        + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
						}
					}

				}
			}
		}

		UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
		try
		{
			pdUniqueItemRoute.loadInfo(uir, false);
			uniqueItem.setUniqueItemRoute(uir);
			
		}
		catch (Exception e)
		{
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
		}
		if (uniqueItem.getUniqueItemRoute() == null) {
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
		}


		// find active stock delivery for given parameters
		ActiveStockDelivery activeStock = pdActiveStockDelivery.getDeliveryByProductSizeRoute(uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer != null ? customer.getID() : -1, routeControls);
		int systemSettingBULKPUTUPEXTRASCANS = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "BULKPUTUPEXTRASCANS");

		// A substitute stock delivery is tried only with exactly one route control and no related
		// customer. In multi-read mode this also requires BULKPUTUPEXTRASCANS to be 0.
		if (activeStock == null && (isSubstituteMode || (isMultiRead && (systemSettingBULKPUTUPEXTRASCANS==0))) && routeControls != null && routeControls.size() == 1 && uniqueItem.getRelatedCustomer() == null) {
			activeStock = pdActiveStockDelivery.getActiveStockForSubstitute((Long) routeControls.get(0));
		}

		if (activeStock != null)
		{
			//populate the uniqueITem Route with routing information
			RouteControl rc = activeStock.getRouteControl();
			pdRouteControl.loadInfo(rc);
			pdRoute.loadInfo(rc.getRoute());
			// Invoice generation status 2 blocks the scan, and the message names the route and the
			// driving date.
			if (rc.getInvoicesGenStatus() == 2)
			{
				throw new ScanException(res.getString("errorInvoiceGeneration") + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription() + " - " + rc.getDrivingDate().toString() + ". " + res.getString("errorTryAgainLater"));
			}
			
			uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(rc.getDrivingDate());
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
			((UniqueItemPool)uniqueItem).setActiveStockDeliveryID(activeStock.getID());
			if (rc.getRoute().getDepot() != null)
			{
				String depotCode = (String)helperService.getObjectByCode("depot", "code", 1, new String[]{"depot_id"}, new Object[]{rc.getRoute().getDepot().getID()});
				rc.getRoute().getDepot().setCode(depotCode);
			}

			//find last in date route and route stop - if we have customer
			if (customer != null)
			{
				//find the delpoint
				long delPoint = -1;
				if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
				{
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
					if (dip != null)
					{
						pdDistributionPoint.loadInfo(dip);
						delPoint = dip.getDeliveryPoint().getID();
					}
				}
				long routePlantID = pdPlant.getPlantForBusinessUnit(uniqueItem.getBusinessUnit().getID());
				// The last-in data is looked up for the plant of the item's business unit. This
				// can differ from the session's business unit.
				DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), rc.getDrivingDate(), uniqueItem.getProduct().getTypeOfMerchandise(), delPoint, false, routePlantID);
				Route lastInRoute = dateRouteAndRouteStopDTO.getRoute();
				java.sql.Date lastInDate = dateRouteAndRouteStopDTO.getDate();
				RouteStop routeStop = dateRouteAndRouteStopDTO.getRouteStop();
				//find stop for customer, route & date      	
				Stop stop = pdStop.getStopForCustomerForRoute(customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), delPoint);

				//populate the stop and route stop - it may be null
				uniqueItem.getUniqueItemRoute().setLastInRoute(lastInRoute);
				uniqueItem.getUniqueItemRoute().setLastInDate(lastInDate);
				uniqueItem.getUniqueItemRoute().setPlannedOutRS(routeStop);
				uniqueItem.getUniqueItemRoute().setPlannedOutStop(stop);
			}
		}
		else
		{
			// In multi-read mode the first route control is used to require a customer stop, and
			// it needs a non-empty routeControls list. The stop is searched with delivery point
			// -1, so the delPoint computed just above is not used.
			if (isMultiRead && customer != null)
			{
				RouteControl rc = new RouteControl(((Long)routeControls.get(0)).longValue());
				pdRouteControl.loadInfo(rc);

				//check if we have stop - for the customer
				long delPoint = -1;
				if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
				{
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
					if (dip != null)
					{
						pdDistributionPoint.loadInfo(dip);
						delPoint = dip.getDeliveryPoint().getID();
					}
				}
				Stop stop = pdStop.getStopForCustomerForRoute(customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), -1);
				if (stop == null)
				{
					uniqueItemProcessor.loadSizeDescription(uniqueItem);
					throw new ScanException(res.getString("errorRouteNotDefinedForCustomer") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " "
					        + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
				}
			}

			//no active stock found - clear the planned out information
			uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
			((UniqueItemPool)uniqueItem).setActiveStockDeliveryID(-1L);
			uniqueItem.getUniqueItemRoute().setPlannedOutRS(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
			// get packing instructions for the repair pointer
			if (customer != null)
			{
				// The distribution point id -1 is passed when the item has none.
				long distribPointID = ((UniqueItemPool) uniqueItem).getDistributionPoint() != null ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1;
				String instructions = pdStandardDeliveryLine.getPackingInstructionsForProduct(distribPointID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer.getID());
				uniqueItem.setRemarkForRepairPointer(instructions);
			}
		}

		return uniqueItem;
	}
	/**
	 * Parses a fixed-width full-load code into a pool item that has no database row yet (ID -1).
	 * Field layout by character position: 0-3 plant, 3-15 product, 15-22 size, 22-25 quantity,
	 * 25-29 route number, 29-35 date as ddMMyy. Asterisks pad each field and are stripped. A code
	 * shorter than 35 characters makes substring throw before any ScanException.
	 */
	protected UniqueItem getUniqueItemForFullLoad(String IDCode) throws ServerArchipelException, ScanException
	{
		// A new formatter per call, because SimpleDateFormat keeps mutable state and is not
		// thread-safe. Example: "050324" parses to 5 March 2024.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
		UniqueItem uniqueItem = new UniqueItemPool(-1L);
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(-1L));
		// The plant is checked first, so a code from another plant fails before any lookup is
		// made.
		String plantCode = IDCode.substring(0, 3).replaceAll("\\*",	"");

		if (!(plantCode.equalsIgnoreCase(getSession().getCurrentBusinessUnit().getPlant().getCode())))
			throw new ScanException(res.getString("errorDifferentPlant")	+ " " + plantCode + ".");

		String productCode = IDCode.substring(3, 15).replaceAll("\\*", "");
		String sizeCode = IDCode.substring(15, 22).replaceAll("\\*", "");

		// Quantity and route number are read as padded decimals. Example: "*12" becomes "12",
		// which parses to 12.
		String quantityString = IDCode.substring(22, 25).replaceAll("\\*", "");
		String routeNumberString = IDCode.substring(25, 29).replaceAll("\\*", "");
		String dateString = IDCode.substring(29, 35).replaceAll("\\*", "");

		long productID = -1, sizeID = -1, routeID = -1;
		int quantity = -1, routeNumber = -1;
		java.sql.Date drivingDate = null;
		RouteControl rc = null;

		try
		{
			productID = HelperService.getIDByCode("product",
					"code", "product_id",
					productCode);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoProduct1") + ' '
					+ productCode + ' ' + res.getString("errorNoProduct2")
					+ ".", e);
		}

		try
		{
			sizeID = HelperService.getIDByCode("sizedefinition",
					"code",
					"sizedefinition_id", sizeCode);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoSize1") + ' '
					+ sizeCode + ' ' + res.getString("errorNoSize2") + ".",
					e);
		}

		try
		{
			quantity = Integer.parseInt(quantityString);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errQuantity"), e);
		}

		try
		{
			routeNumber = Integer.parseInt(routeNumberString);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoRoute"), e);
		}

		try
		{
			Date date = dateFormat.parse(dateString);
			drivingDate = new java.sql.Date(date.getTime());
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorDateFormat"), e);
		}

		// The route ID depends on both the route number and the driving date within the current
		// plant. Both must parse before this lookup.
		try
		{
			routeID = pdRoute.getRouteIDByDateAndPlant(routeNumber, drivingDate,
					getSession().getCurrentBusinessUnit().getPlant()
							.getID());
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorNoRoute"), e);
		}

		try
		{
			rc = pdRouteControl.getRouteControlForRouteAndDate(routeID,
					drivingDate);
		} catch (Exception e)
		{
			throw new ScanException(res.getString("errorRouteControl1")
					+ ' '
					+ routeNumber
					+ ' '
					+ res.getString("errorRouteControl2")
					+ ' '
					+ ABSStringUtils.getABSDateFormatted(getSession()
							.getLocale(), drivingDate), e);
		}

		// Check routecontrol before add to uniqueItem
		if (rc == null)
			throw new ScanException(res.getString("errorRouteControl1")
					+ ' '
					+ routeNumber
					+ ' '
					+ res.getString("errorRouteControl2")
					+ ' '
					+ ABSStringUtils.getABSDateFormatted(getSession()
							.getLocale(), drivingDate));

		String routeDescription = null;
		try
		{
			routeDescription = (String) HelperService.getObjectByCode("route", 
					"description", 1, new String[] {"route_id"}, new Object[] {Long.valueOf(routeID)});
		} catch (Exception e)
		{
			// A missing route description is not fatal. The error is handled and the description
			// stays null.
			ExceptionHandlerServer.handle(e);
		}

		uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
		uniqueItem.getUniqueItemRoute().setPlannedOutDate(drivingDate);
		// The planned route is taken from the route control, not built from routeID. Number and
		// description are then set on that object.
		uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
		uniqueItem.setProduct(new Product(productID));
		uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
		uniqueItem.setWashesTotal(quantity);
		
		String prodDescription = pdProduct.getDescription(uniqueItem.getProduct().getID(), getSession().getCurrentLanguage().getID());
		// The product description is stored in the ABC code field.
		// fromUniqueItemToScanInfoForFullLoad reads it back from there as the description.
		uniqueItem.getProduct().setABCCode(prodDescription);
		uniqueItem.getProduct().setCode(productCode);
		String sizeDescription = pdSizeDefinition.getDescription(uniqueItem.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID());
		uniqueItem.getSizeDefinition().setDescription(sizeDescription);
		uniqueItem.getSizeDefinition().setCode(sizeCode);
		uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setDescription(routeDescription);
		uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setRouteNumber(routeNumber);
		
		return uniqueItem;
	}

	/**
	 * Adds the details (no flags) about <code>UniqueItem</code> to the details
	 * about the scan for Full Load scan
	 * @param ui the unique item
	 * @param uisi the DTO about unique item's scan
	 */
	protected void fromUniqueItemToScanInfoForFullLoad(UniqueItem ui, UniqueItemScanInfo uisi)
	{
		uisi.setId(ui.getID());
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		uisi.setProductDescription(ui.getProduct().getABCCode());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		uisi.setSizeDescription(ui.getSizeDefinition().getDescription());
		uisi.setWashes(ui.getWashesTotal());
		if (ui.getUniqueItemRoute() != null)
		{
			uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
			uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());	
			uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
			// Converts the date to the ABS day number, then to the Java day-of-week value used as
			// the index into dayDesc.
			int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
			dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
			uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
		}
	}
	
	/**
	 * Out-scan for a cleanroom batch of pool items. Any item that is not a pool item, or a pool
	 * item with no related customer, is rejected before checks and flags are loaded.
	 */
	public UniqueItem getUniqueItemForCleanroomBatchPoolOutScan(
			long businessUnitID, String IDCode, java.util.Date scanDate)
			throws ServerArchipelException, ScanException
	{
		// -1L is passed as the third argument of the pool out-scan lookup.
		UniqueItem uniqueItem = this.getUniqueItemObjectForPoolOutScan(businessUnitID, IDCode, -1L);
		final int outscanAllowHourInterval = this.getOutscanAllowHourInterval();
		final char countWashesAt = this.getCountWashesAt();

		if (uniqueItem.getPoolItem() != 1)
			throw new UniquePoolItemException(res.getString("msgItem_is_not_pool"));

		if (uniqueItem.getPoolItem() == 1
				&& uniqueItem.getRelatedCustomer() == null)
			throw new ScanException(res.getString("msgItem_general_pool_items"));

		this.loadInfoAndMakeChecksForPoolOutScan(scanDate, uniqueItem,
				outscanAllowHourInterval, countWashesAt);

		// The flag options must be loaded before buildFlagsList reads the "OutScan" entry.
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("OutScan"));
	
		// Replaces the parent product with a minimal-info copy. This throws if the product has no
		// parent product.
		Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct().getParentProduct().getID());
		uniqueItem.getProduct().setParentProduct(p);
		return uniqueItem;
	}
	
	/**
	 * Gets a unique item found by a code and loads info about it and related if needed in preparation
	 * of creating scan info for flag scan.
	 * @param idCode the code scanned
	 * @return a unique item with info about itself and about its related needed for Flag Scan
	 * @throws ServerArchipelException
	 */
	public UniqueItem getUniqueItemForFlagScan(String idCode) throws ServerArchipelException {
		// Both boolean flags are passed as false to the lookup for the current business unit.
		UniqueItem ui = getUniqueItemByIDCodeCheckForORBU(getSession().getCurrentBusinessUnit().getID(), idCode, false, false);
		loadInfoAndMakeChecksForFlagScan(ui);
		return ui;
	}

	/**
	 * Loads information (the needed parts if any) about the UniqueItem and the related objects needed
	 * for Flag Scan
	 * @param ui the unique item to perform the flag scan on
	 * @throws ServerArchipelException
	 */
	private void loadInfoAndMakeChecksForFlagScan(UniqueItem ui) throws ServerArchipelException
	{
		pdSizeDefinition.loadInfo(ui.getSizeDefinition());
		if (ui.getFinishingMethod() != null)
			pdFinishingMethod.loadInfo(ui.getFinishingMethod());
		// Size, stay and status are loaded unconditionally, so they must be non-null. Only the
		// finishing method is optional.
		pdStay.loadInfo(ui.getStay());
		pdStatus.loadInfo(ui.getStatus());
		
		Product p = pdProduct.getProductMinimalInfo(ui.getProduct().getParentProduct().getID());
		ui.getProduct().setParentProduct(p);
		
		// Active flags are reloaded in full here, replacing any already set on the item.
		ui.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));
		// Items that are neither pool nor non-pool get only the common info above.
		if (ui instanceof UniqueItemPool)
			loadInfoForFlagScanPool((UniqueItemPool)ui);
		else if (ui instanceof UniqueItemNonPool)
			loadInfoForFlagScanNonPool((UniqueItemNonPool)ui);
	}
	
	/**
	 * Loads the UniqueItemPool's related info needed for Flag Scan
	 * @param uip the pool unique item to perform flag scan on
	 * @throws ServerArchipelException
	 */
	private void loadInfoForFlagScanPool(UniqueItemPool uip) throws ServerArchipelException
	{
		// Each level is optional. Loading stops at the first null in the chain.
		if (uip.getDistributionPoint() != null)
		{
			pdDistributionPoint.loadRelatedInfo(uip.getDistributionPoint());
			if (uip.getDistributionPoint().getDeliveryPoint() != null)
				pdDeliveryPoint.loadInfo(uip.getDistributionPoint().getDeliveryPoint());
		}
	}
	
	/**
	 * Loads the UniqueItemNonPool's related info needed for Flag Scan
	 * @param uinp the non pool unique item to perform flag scan on
	 * @throws ServerArchipelException
	 */
	private void loadInfoForFlagScanNonPool(UniqueItemNonPool uinp) throws ServerArchipelException
	{
		if (uinp.getWearerEmployment() != null)
		{
			pdWearerEmployment.loadRelatedInfo(uinp.getWearerEmployment());
			if (uinp.getWearerEmployment().getDistributionPoint() != null)
				if (uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint() != null)
				{	// Replace the delivery point with the one of the wearer's employment and load it
					// The delivery point is looked up by wearer and employment sequence number,
					// replacing the one loaded with the distribution point. This only happens when
					// a delivery point was already present.
					long dpID = pdWearer.getDeliveryPointOfEmployment(uinp.getWearerEmployment().getWearer().getID(), uinp.getWearerEmployment().getSequenceNumber());
					uinp.getWearerEmployment().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(dpID));
					pdDeliveryPoint.loadInfo(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint());
				}
		}
	}
	
	public boolean existUniqueItemClientPool(long uniqueItemID) throws ServerArchipelException {
		return pdUniqueItem.existUniqueItemClientPool(uniqueItemID);
	}
  
}
