/*
 * Works out the date from which an adjustment to an invoice line should start. It loads the line's
 * product, the customer's product list entry for that product, size and finishing method, the
 * customer's last distribution point and the last route visit, then picks a date by the entry's
 * delayed even exchange method. Methods 0 and 7 follow a delivery scheme, 1 asks for the next
 * delivery after the last visit, 2, 5 and 6 add fixed days, 3 works from the customer's delivery
 * weekdays, and 4 asks the route's delivery scheme. With no product list entry, an unknown method,
 * or method 7 without a scheme, the route control's driving date is returned.
 */
package obvatia.dal.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.product.PDProduct;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Route control processing helper.
 * <p>
 * Determines the default start date for invoice line adjusts according to
 * the delayed even exchange method of the customer's product list.
 */
@Service
@Scope(value="prototype")
public class RouteControlProcessor implements MethodObject{
    
    private PDCustomer pdCustomer;
    private PDInvoiceLine pdInvoiceLine;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProduct pdProduct;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDRoute pdRoute;
    private PDDistributionPoint pdDistributionPoint;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    protected static final String SPACE = " ";
    
    /**
    * get default start date for InvoiceLineAdjusts.
    * 
    * @param invoiceLineID id of the invoice line.
    * @return Date defaultStartDate start date with which the line adjust needs 
    * to be made.
    * 
    */
    public Date getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException
    {
         
        try
        {
            Date nextDeliveryDate = null;
            // No adjustable invoice line product means no start date, so null is returned.
            InvoiceLineProduct ilp = pdInvoiceLine.getInvoiceLineProductForAdjustInSettlement(invoiceLineID);
            if (ilp == null)
                return null;
            long customerID = ilp.getInvoiceHeader().getCustomer().getID();
            long productID = ilp.getProduct().getID();
            long sideDefinitionID = ilp.getSizeDefinition().getID();
            long finishingMethodID = ilp.getFinishingMethod().getID();
            
            Date drivingDate = ilp.getInvoiceHeader().getRouteControl().getDrivingDate();
            Calendar cal = ABSCalendar.getInstance();
            long delPointID = -1;
            long departmentID = -1;
            long dipID = -1;
            Date lastVisitDate = null;
            // The entry is looked up as of the invoice date, while the route data below uses the
            // driving date.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ilp.getInvoiceHeader().getInvoiceDate(), customerID, productID, sideDefinitionID, finishingMethodID);
            // With no entry this is -1, and the switch below is skipped entirely.
            int delayedEvenExchange = plpc != null? plpc.getDelayedEvenExchange() : -1;
            // Department and delivery point come from the customer's last distribution of its last
            // department, loaded in full before they are read.
            dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
            DistributionPoint dp = new DistributionPoint(dipID);
            pdDistributionPoint.loadInfo(dp);
            departmentID = dp.getDepartment().getID();
            delPointID = dp.getDeliveryPoint().getID(); 
            // The last visit date is only fetched when the entry carries a product; otherwise it
            // stays null for methods 1 and 2.
            if( plpc != null && plpc.getProduct() != null )
            {
                Product product = plpc.getProduct();
                DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, drivingDate,product.getTypeOfMerchandise(), delPointID);
                lastVisitDate = dateRouteAndRouteStopDTO.getDate();
            }
            int maxDayNumber = -1;
            int actualDayNumber = -1;
            // Day number of the driving date in the ABS numbering, which method 3 compares with
            // delivery day IDs.
            int dayNumber = ABSDateUtils.getABSDayOfWeek(drivingDate);
            if (plpc!=null)
            {
                DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
                switch (delayedEvenExchange) {
					case 0:
						// Reloads the entry and its product in full before a delivery scheme is
						// chosen.
						plpc.setProduct(new Product(productID));
						pdProductListPerCustomer.loadInfo(plpc);
						pdProduct.loadInfo(plpc.getProduct());
						StandardDeliveryLine sdl = pdProductListPerCustomer.getMinFrequencyPerPLPC(plpc.getID(), drivingDate);
						DeliveryScheme ds = sdl != null ? sdl.getDeliveryScheme() : null;
						// Without a minimum-frequency line the search starts one week after the
						// driving date, and that shifted date is also the fallback result.
						if (sdl == null)
						     drivingDate  = ABSDateUtils.getDatePlusDays(drivingDate, 7);
						// Falls back to the first of the customer's distinct delivery schemes;
						// with none, the method returns null rather than the driving date.
						if (ds == null) {
                            ArrayList deliverySchemesPerCust = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(customerID);
                            if (deliverySchemesPerCust != null && !deliverySchemesPerCust.isEmpty())
                                ds = (DeliveryScheme)deliverySchemesPerCust.get(0);
                            else
                                return null;
                        }
						plpc.setDeliveryDays(pdProductListPerCustomer.loadDeliveryDaysPerDeliveryScheme(plpc.getID(), ds.getID(), customerID));
						nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(ds,
                                                                                                ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), 
                                                                                                customerID, plpc, 
                                                                                                plpc.getProduct().getTypeOfMerchandise(), 
                                                                                                drivingDate);
						break;
					case 1:
						try {
	                        plpc.setProduct(new Product(productID));
	                        pdProductListPerCustomer.loadInfo(plpc);
	                        pdProduct.loadInfo(plpc.getProduct());
	                        
	                        // Searches for the next delivery from the day after the last visit; on
	                        // failure the handler runs and the date already held in lastVisitDate
	                        // is used.
	                        lastVisitDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate, 1),
										customerID, departmentID, 0, true, false);
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex);
						}
						nextDeliveryDate = lastVisitDate;
						break;
					case 2:
						// Method 2 is the last visit plus one week.
						nextDeliveryDate = ABSDateUtils.getDatePlusDays(lastVisitDate, 7);
						break;
					case 3:
						plpc.setProduct(new Product(productID));
						pdProductListPerCustomer.loadInfo(plpc);
						pdProduct.loadInfo(plpc.getProduct());
						
						ArrayList<Day> customerDeliveryDays = pdCustomer.getAllDeliveryDays(customerID,
								plpc.getProduct().getTypeOfMerchandise());

						// Finds the highest delivery day ID overall and the highest one below the
						// driving day number. Example: driving day 4 with delivery days 2 and 5
						// gives actualDayNumber 2 and maxDayNumber 5.
						Iterator<Day> it = customerDeliveryDays.iterator();
						while (it.hasNext()) {
							Day day = it.next();
							if (day.getID() > maxDayNumber)
								maxDayNumber = (int) day.getID();
							if (day.getID() < dayNumber && actualDayNumber <= day.getID())
								actualDayNumber = (int) day.getID();

						}
						// When an earlier delivery day exists, the date moves to that weekday
						// within the driving date's calendar week and ten days are added;
						// otherwise it moves to the latest delivery weekday and seven days are
						// added.
						if (actualDayNumber < dayNumber && actualDayNumber > -1) {
							cal.setTime(drivingDate);
							cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(actualDayNumber));
							nextDeliveryDate = ABSDateUtils.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 10);
						} else {
							cal.setTime(drivingDate);
							cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(maxDayNumber));
							nextDeliveryDate = ABSDateUtils.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 7);
					}
						break;
					case 4:
						long routeID = ilp.getInvoiceHeader().getRouteControl().getID();

						// A route control ID of -999 raises a localized message with the customer
						// number and driving date, which the outer catch hands to the handler.
						if (routeID == -999) {
							Customer customer = new Customer(customerID);
							pdCustomer.loadInfo(customer);
							throw new ServerArchipelException(getResourceBundle().getString("msgCompleteSoilTicket_16")
									+ SPACE + customer.getNumber() + "/" + drivingDate);
						}
						nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID,
								customerID, drivingDate, cal);
						break;

					case 5:
						// Methods 5 and 6 add two and four weeks to the driving date.
						nextDeliveryDate = ABSDateUtils.getDatePlusDays(drivingDate, 14);
						break;
					case 6:
						nextDeliveryDate = ABSDateUtils.getDatePlusDays(drivingDate, 28);
						break;
					case 7:
						
						// Without a DEE delivery scheme no date is set here, so the driving date
						// is returned.
						if (plpc.getDeeDeliveryScheme() != null) {
							
							plpc.setProduct(new Product(productID));
                            pdProductListPerCustomer.loadInfo(plpc);
                            pdProduct.loadInfo(plpc.getProduct());
                            
							nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
									ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(),
									customerID,
									plpc,
									plpc.getProduct().getTypeOfMerchandise(), drivingDate);
						}

						break;
					default:

						break;
				}

            }
            // The driving date at this point may already have been moved a week by method 0.
            if (nextDeliveryDate != null)
            	return nextDeliveryDate;
            return drivingDate;
        }
        catch(Exception e)
        {
            // Any failure, including the -999 case, goes to the handler; if the handler returns,
            // the result is null.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }
    
    /**
     * Server messages in the current session's locale, or the JVM default locale when no session
     * is active.
     */
    private ABSResourceBundle getResourceBundle()
    {
        return ABSResourceBundle.getBundle("ServerMessages_Res", 
                                    ServerSessionMgr.getCurrentSession() == null ? Locale.getDefault(): 
                                        ServerSessionMgr.getCurrentSession().getLocale());
    }
      
}
