package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ScanProceduresHelper extends GenericScanProcedures
{
private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr; 


	// plans the outgoing route, route stop and date of a unique item from the customer's return cycle
	protected RouteStop fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop inRouteStop, Customer customer, java.sql.Date date, ProductListPerCustomer plpc, int noDays, boolean shouldDeliverWithFirstVisit) 
	throws ServerArchipelException 
	{
		if (customer != null)
			pdCustomer.loadCustReturnGarmentAndLinen(customer);
		DeliveryPoint delPoint = null;

		DeliverySchemeProcedures deliverySchemeProcedures = (DeliverySchemeProcedures)Main.getBean(DeliverySchemeProcedures.class);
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
				RouteStop routeStop = nextRouteVisitDate != null ? (RouteStop)nextRouteVisitDate.getRoute().getAllRouteStops().get(0) : null;				
				uniqueItem.getUniqueItemRoute().setPlannedOutRS(routeStop);
					
				return routeStop;
		}
		
		return returnRS;
	}

}
