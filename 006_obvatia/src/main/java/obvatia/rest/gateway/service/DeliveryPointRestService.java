/*
 * Builds a customer's yearly calendar of service days, and passes an external service-day query to
 * the data layer. getCustomerServiceDay validates the request, then fills a week-by-day grid: a
 * map from slot 0..54 to seven status values. Slot 0 stands for the last week of the previous year
 * and slot 54 for week 1 of the next year. The grid comes from the first matching standard
 * delivery line when there is one; otherwise it comes from the customer's delivery schemes,
 * corrected by recorded stops, with getDeliveryWeeks supplying the weeks a scheme delivers in.
 * getCustomerServiceDaysResponse then turns the grid and any past visit dates into week and month
 * lists limited to the requested year.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.CustomerServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.CustomerServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.CustomerServiceDaysDateDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.MonthDayTypeDTO;
import obvatia.rest.gateway.dtos.MonthTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.WeekDayTypeDTO;
import obvatia.rest.gateway.dtos.WeekTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.FirstDayOfWeekNonISO;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class DeliveryPointRestService extends GenericService {
    /**
     * Validates request fields and resolves them to IDs or entities; both request handlers call it
     * before any data is read.
     */
    private RestServicesCommonMethods restServicesCommonMethods;

    private PDDeliveryPointRest pdDeliveryPointRest;
    
    private PDProductListPerCustomer pdProductListPerCustomer;
    
	private PDStandardDeliveryLine pdStandardDeliveryLine;

	private PDPackingNote pdPackingNote;
    
	private PDNonBusinessDay pdNonBusinessDay;
    
	private PDDeliveryScheme pdDeliveryScheme;
    
	/**
	 * Supplies the reference week and year from which getDeliveryWeeks counts a scheme's frequency
	 * and offset.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
    
    private PDDepartment pdDepartment;
    
    private PDStop pdStop;
    
	private PDCustomer pdCustomer;

    /**
     * The steps run in this order because each lookup needs an ID from an earlier one. The
     * customer ID scopes the department, product and size; the department ID scopes the
     * distribution point; product, size and finishing method together pick the customer's product
     * list entry.
     */
    public PaginableList<CustomerServiceDayResponseDTO> getCustomerServiceDay(CustomerServiceDayRequestDTO request)
            throws Exception {
    	 long customerID = restServicesCommonMethods.validateCustomer(request.getCustomerNumber(), true, false, null, true);
         Department department =  restServicesCommonMethods.retrieveDepartmentFromRequest(request.getDepartmentNumber(), customerID);
         DistributionPoint distributionPoint = restServicesCommonMethods.retrieveDistributionPointFromRequest(request.getDistributionPointNumber(), department.getID());
         // The validated year is written back to the request, so each later getYearNumber call
         // returns a value. A null year becomes the current year, and that int is what the grid
         // builders and the response builder receive.
         request.setYearNumber(validateYearNumber(request.getYearNumber()));
         Product product =  restServicesCommonMethods.retrieveProductFromRequest(request.getProductCode(), false, customerID, true, true);
         SizeDefinition sizeDefinition = restServicesCommonMethods.retrieveSizeDefinitionFromRequest(request.getSizeDefinitionCode(), false, false, product.getID(), customerID, true);
         FinishingMethod finishingMethod =  restServicesCommonMethods.retrieveFinishingMethodFromRequest(request.getFinishingMethodCode(), false, true);
         // Throws PLC003 when the customer has no product list entry for this product, size and
         // finishing method, so no grid is built without such an entry.
         ProductListPerCustomer productListPerCustomer =  validateProductListPerCustomer(customerID, product.getID(), sizeDefinition.getID(), finishingMethod.getID());
         Language language = restServicesCommonMethods.validateLanguage(request.getLanguageCode());
         ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getMatchingSDL(productListPerCustomer.getID(), -999, distributionPoint.getID(), Date.valueOf(LocalDate.now()), true);
 		 StandardDeliveryLine standardDeliveryLine = null;
 		 // Only the first matching line is used; a null result and an empty result both lead to
 		 // the scheme-based fallback.
 		 if (standardDeliveryLines != null && !standardDeliveryLines.isEmpty()) {
 			standardDeliveryLine = standardDeliveryLines.get(0);
 		}
 		 Map<Integer, List<Integer>> deliveryFuture = null;
 		if(standardDeliveryLine != null) {
 			// fillAllAmounts is run on the whole list with the first line's ID before the grid
 			// reads that line's per-day amounts.
 			pdStandardDeliveryLine.fillAllAmounts(standardDeliveryLines, standardDeliveryLine.getID());
 			deliveryFuture = calculateVisitScheme(customerID, department.getID(), request.getYearNumber(), standardDeliveryLine, language);
 		}
 		else {
 		 	// With no matching line, the grid comes from the customer's own delivery schemes, the
 		 	// department's delivery days and the distribution point's recorded stops.
 		 	deliveryFuture = calculateVisitScheme(request.getYearNumber(), new Customer(customerID), department.getID(), distributionPoint.getID(), language);		 
 		}
         Map<Long, Long> deliveryPast = new HashMap<>();
         // Past visit dates are fetched only when the flag is 'Y'; otherwise the empty map means
         // no day is flagged as an extra visit in the response.
         if(validateShowPlannedForPast(request.getShowPlannedForPast())) {
        	 deliveryPast = pdPackingNote.getVisitedDays(distributionPoint.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID()); 
         }
         return getCustomerServiceDaysResponse(deliveryFuture, request.getYearNumber(), deliveryPast, language);
    }
    
    /**
     * Validates the customer, the optional delivery point, the date order and the optional
     * language, then returns whatever the data-layer query yields for the request and pagination.
     */
    public PaginableList<ExtServiceDayResponseDTO> getExtServiceDay(ExtServiceDayRequestDTO request,
            PaginationRequestParamDTO paginationRequestParam) throws Exception {
        long customerID = restServicesCommonMethods.validateCustomer(request.getCustomerNumber(), true);

        // A null or empty delivery point code skips that validation.
        if (request.getDeliveryPointCode() != null && !request.getDeliveryPointCode().isEmpty()) {
            restServicesCommonMethods.validateDeliveryPoint(request.getDeliveryPointCode(), customerID, false);
        }

        // Both dates are validated before they are compared. A to-date earlier than the from-date
        // (compare result below zero) is rejected with CPL009; equal dates pass.
        if (ABSDateUtils.compareSQLDates(restServicesCommonMethods.validateDate(request.getToDate()),
                restServicesCommonMethods.validateDate(request.getFromDate())) < 0) {
            throw new RestBadRequestException("CPL009");
        }

        if (request.getLanguageCode() != null && !request.getLanguageCode().isEmpty()) {
            restServicesCommonMethods.validateLanguage(request.getLanguageCode());
        }
        return pdDeliveryPointRest.getExtServiceDay(request, paginationRequestParam);
    }

    /**
     * A null year defaults to the current calendar year. A given year must lie in 2000..2099
     * inclusive, so 1999 or 2100 throws CUS118 while 2000 passes.
     */
    private static int validateYearNumber(Integer yearNumber) throws RestBadRequestException {
        if ( yearNumber == null) {
        	return ABSCalendar.getInstance().get(Calendar.YEAR);
        }
		if (yearNumber < 2000
                || yearNumber > 2099) {
            throw new RestBadRequestException("CUS118");
        }
        return yearNumber;
    }
    
    /**
     * Accepts only the characters 'Y' and 'N'; any other character throws CPL069. The result is
     * true only for 'Y'.
     */
    private static boolean validateShowPlannedForPast(Character showPlannedForPast) throws RestBadRequestException {
        if (!(showPlannedForPast.equals('Y') || showPlannedForPast.equals('N'))) {
            throw new RestBadRequestException("CPL069");
        }
        return showPlannedForPast.equals('Y');
    }
    
    /**
     * Turns a null lookup result into a precondition failure, so callers always get an entry back.
     */
    private ProductListPerCustomer validateProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws RestPreconditionFailedException, ServerArchipelException {
        ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false,true);
		if (productListPerCustomer == null) {
			throw new RestPreconditionFailedException("PLC003");
		}
		return productListPerCustomer;
	}
    
    /**
     * Builds the grid from a standard delivery line and its related lines. Non-business days are
     * marked first, so a later delivery on such a day can be recorded as
     * delivery-and-non-business. Then each line's delivery weeks and per-day amounts place
     * delivery, temporary-stop and permanent-stop statuses, within the line's season and active
     * dates. An error while reading non-business days is caught and leaves the grid as it was
     * built so far.
     */
    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int requestedYear, StandardDeliveryLine standardDeliveryLine, Language language) {
        final int MIN_WEEK_NUMBER = 0;
        final int MAX_WEEK_NUMBER = 54;

        Map<Integer, List<Integer>> visitScheme = initializeVisitScheme();

        try {
            List<NonBusinessDay> nonBusinessDays = pdNonBusinessDay.getDepartmentCollection(customerID,  departmentID, requestedYear);
            
            if (nonBusinessDays != null) {
                for (NonBusinessDay nonBusinessDay : nonBusinessDays) {
                	// Entries with close status 3 leave the grid untouched; every other
                	// non-business day returned for the requested year overwrites its cell.
                	if(nonBusinessDay.getCloseStatus() == 3) {
            			continue;
            		}
                    Date date = nonBusinessDay.getNonBusinessDay();
                    int day = ABSDateUtils.getABSDayOfWeek(date);
                    int week =  ABSDateUtils.getWeekNumber(date);
                    // A date in week 1 but in December goes to slot 54. A date whose week-year is
                    // the previous year goes to slot 0. Other dates use their own week number.
                    if (week == 1 && ABSDateUtils.getMonthNumber(date) == 12 ) {
                        week = MAX_WEEK_NUMBER;
                    }
                    int year = ABSDateUtils.getYearNumberOfWeek(date);
                    if(year == requestedYear - 1) {
                    	week = MIN_WEEK_NUMBER; 
                    }
                    List<Integer> days = visitScheme.get(week);

                    // remove(int) followed by add at the same index replaces the cell in place, so
                    // each slot keeps exactly seven entries. ABS day 1 maps to index 0.
                    days.remove(day-1);
                    days.add(day - 1, CustomerServiceDayRequestDTO.VISIT_STATUS__NON_DELIVERY_DAY_AND_NON_BUSINESS_DAY);
                    visitScheme.put(week, days);
                }
            }

        } catch (Exception e) {
        }
        // The given line comes first, followed by its related lines if any. A null line leaves the
        // list empty, and the grid then holds only non-business-day marks.
        List<StandardDeliveryLine> standardDeliveryLines = new ArrayList<StandardDeliveryLine>();
        if(standardDeliveryLine != null) {
        	standardDeliveryLines.add(standardDeliveryLine);
        	if(standardDeliveryLine.getAllRelatedLines() != null) {
        		standardDeliveryLines.addAll(standardDeliveryLine.getAllRelatedLines());
        	}
        }
        for (StandardDeliveryLine stdl : standardDeliveryLines) {
        	DeliveryScheme ds = stdl.getDeliveryScheme();
        	if(ds == null) {
        		continue;
        	}

        	ArrayList<Integer> deliveryWeeks = null;
        	Season season = stdl.getSeason();
        	try {
        		// A failure while loading the scheme or computing its weeks leaves deliveryWeeks
        		// null, and the line contributes nothing. A failure while reloading the season
        		// comes after the weeks are set, so the line is still placed using the season as
        		// it was passed in.
        		pdDeliveryScheme.loadInfo(ds);
        		deliveryWeeks = getDeliveryWeeks(language, ds, requestedYear); 
        		if (season != null) {
        			season = (Season) helperService.genericLoad(season.getID(), season.getClass());
        		}
        	} catch (Exception e) {
        	}
        	
        	
        	if (deliveryWeeks != null && stdl.getAllAmounts() != null ) {
        		List<AmountPerDay> amountsPerDay = stdl.getAllAmounts();
        		for (AmountPerDay amountPerDay : amountsPerDay) {

        			// Days with a negative amount are not placed; zero and positive amounts are.
        			if(amountPerDay.getAmount() < 0) {
        				continue;
        			}
                    int day = amountPerDay.getDayNumber();
        			for (Integer integer : deliveryWeeks) {
        				int week = integer;

        				// With a season set, a week is skipped when the season does not contain
        				// it. Slot 0 additionally needs the previous year's last week in the
        				// season, and slot 54 needs week 1. Without a season, no week is filtered.
        				if (week == MIN_WEEK_NUMBER && season != null && !season.containsWeek(ABSDateUtils.getWeeksInYear(requestedYear-1)) 
        						|| week == MAX_WEEK_NUMBER && season != null && !season.containsWeek(1) 	|| season != null && !season.containsWeek(week)) {
        					continue;
        				}
        				// Turns a slot and an ABS day back into a date: slot 54 is week 1 of the
        				// next year, slot 0 is the last week of the previous year, and any other
        				// slot is that week of the requested year.
        				Calendar cal =  ABSCalendar.getInstance();
        				cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day));
        				if (week ==  MAX_WEEK_NUMBER) {
        					cal.set(Calendar.WEEK_OF_YEAR, 1);
        					cal.set(Calendar.YEAR, requestedYear+1);
        				} else if (week == MIN_WEEK_NUMBER) {
        					cal.set(Calendar.WEEK_OF_YEAR, ABSDateUtils.getWeeksInYear(requestedYear-1));
        					cal.set(Calendar.YEAR, requestedYear-1);
        				} else {
        					cal.set(Calendar.WEEK_OF_YEAR, week);
        					cal.set(Calendar.YEAR, requestedYear);
        				}
        				Date date= new Date(cal.getTime().getTime());
        				// A date counts only inside the line's active range, with both ends
        				// inclusive; stops affect the grid only for dates inside that range.
        				boolean check = ABSDateUtils.compareSQLDates(stdl.getDateActive(), date) <= 0 && ABSDateUtils.compareSQLDates(stdl.getDateInactive(), date) >= 0 ;

        				boolean tempStop = stdl.hasYearWeekStop(date) || stdl.hasDateStop(date);
        				boolean permStop = stdl.hasWeekStop(date);
        				boolean check2 = check && !tempStop && !permStop;

        				// Priority per cell: a permanent stop always overwrites the cell. A
        				// temporary stop overwrites anything except a permanent stop already
        				// placed. A plain delivery only upgrades a non-business mark or fills an
        				// empty (0) cell, and leaves other values as they are.
        				if (permStop && check) {
        					ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(week);
        					days.remove(day-1);
        					days.add(day - 1, CustomerServiceDayRequestDTO.VISIT_STATUS_PERMANENT_STOP);
        					visitScheme.put(week, days);
        				} else if (tempStop && check && (visitScheme.get(week).get(day-1) != CustomerServiceDayRequestDTO.VISIT_STATUS_PERMANENT_STOP) ) {
        					ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(week);
        					days.remove(day-1);
        					days.add(day - 1, CustomerServiceDayRequestDTO.VISIT_STATUS_TEMPORARY_STOP);
        					visitScheme.put(week, days);
        				} else if (check2) {
        					if(visitScheme.get(week).get(day-1) == CustomerServiceDayRequestDTO.VISIT_STATUS__NON_DELIVERY_DAY_AND_NON_BUSINESS_DAY) {
        						ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(week);
        						days.remove(day-1);
        						days.add(day - 1, CustomerServiceDayRequestDTO.VISIT_STATUS__DELIVERY_DAY_AND_NON_BUSINESS_DAY);
        						visitScheme.put(week, days);
        					}
        					if(visitScheme.get(week).get(day-1) == 0) {
        						ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(week);
        						days.remove(day-1);
        						days.add(day - 1, CustomerServiceDayRequestDTO.VISIT_STATUS_DELIVERY_DAY);
        						visitScheme.put(week, days);
        					}
        				}
        			}
        		}
        	}
        }
        return visitScheme;
    }
    
    /**
     * Builds the grid from the customer's delivery schemes. It marks non-business days as the
     * other overload does, then places delivery days of active schemes that fall on the
     * department's delivery days and within the customer's active dates. Finally it overlays marks
     * derived from the stops recorded for the distribution point and customer in that year.
     */
    public Map<Integer, List<Integer>> calculateVisitScheme(int requestedYear, Customer customer, long departmentID, long distributionPointID, Language language) throws ServerArchipelException {
    	List<NonBusinessDay> nonBusinessDays = null;
    	final int MIN_WEEK_NUMBER = 0;
        final int MAX_WEEK_NUMBER = 54;
        

        Map<Integer, List<Integer>> visitScheme = initializeVisitScheme();

        try {
        	nonBusinessDays = pdNonBusinessDay.getDepartmentCollection(customer.getID(), departmentID, requestedYear);
            if (nonBusinessDays != null) {
                for (NonBusinessDay nonBusinessDay : nonBusinessDays) {
                	if(nonBusinessDay.getCloseStatus() == 3) {
            			continue;
            		}
                	Date date = nonBusinessDay.getNonBusinessDay();
                	// Day numbers here use the ABS day of week, as in the other overload.
                	int day = ABSDateUtils.getABSDayOfWeek(date);
                	int week =  ABSDateUtils.getWeekNumber(date);
                    if (week == 1 && ABSDateUtils.getMonthNumber(date) == 12 ) {
                        week = MAX_WEEK_NUMBER;
                    }
                    int dYear = ABSDateUtils.getYearNumberOfWeek(date);
                    if(dYear == requestedYear - 1) {
                    	week = MIN_WEEK_NUMBER; 
                    }
                	List<Integer> days = visitScheme.get(week);

                	days.remove(day-1);
                	days.add(day - 1, CustomerServiceDayRequestDTO.VISIT_STATUS__NON_DELIVERY_DAY_AND_NON_BUSINESS_DAY);
                	visitScheme.put(week, days);
                }
            }
        } catch (Exception e) {

        }
        
        // load runs before the delivery schemes and active dates are read from the customer.
        pdCustomer.load(customer);

        // The scheme list is cloned, so removing inactive entries below leaves the customer's own
        // list as it was.
        List<CustomerDeliveryScheme> customerDeliverySchemeList = (List<CustomerDeliveryScheme>)((ArrayList<CustomerDeliveryScheme>)customer.getAllDeliverySchemes()).clone();
        
        // After an inactive entry is removed, j is decremented so the element that shifted into
        // position j is examined next. The scan stops at the first element that is not a
        // CustomerDeliveryScheme.
        for (int j = 0; j < customerDeliverySchemeList.size(); j++) {
			if(customerDeliverySchemeList.get(j) instanceof CustomerDeliveryScheme) {
				CustomerDeliveryScheme customerDeliveryScheme = customerDeliverySchemeList.get(j);
				if(!customerDeliveryScheme.isActive()) {
					customerDeliverySchemeList.remove(customerDeliveryScheme);
					j--;
				}
			} else {
				break;
			}
		}
        // Adjacent entries with the same scheme ID are merged into one per-week scheme holding all
        // their days.
        List<CustomerDeliverySchemePerWeek> customerDeliverySchemesPerWeek = transformCustomerDeliverySchemeCollection(customerDeliverySchemeList);
        
        if (customerDeliverySchemesPerWeek != null && !customerDeliverySchemesPerWeek.isEmpty()) {
        	DeliveryScheme ds = null;
            ArrayList<Integer> deliveryWeeks = null;
            ArrayList<Day> depDays = null;
            try {
            	// Department delivery days act as a filter. If loading fails or yields none,
            	// dayFound stays false and every scheme day is skipped, so the grid keeps only
            	// non-business marks and stop corrections.
            	depDays = pdDepartment.loadDeliveryDays(departmentID);
            } catch (Exception e) {
            }
            for (CustomerDeliverySchemePerWeek customerDeliverySchemePerWeek : customerDeliverySchemesPerWeek) {
            	ds = customerDeliverySchemePerWeek;
            	try {
            		deliveryWeeks = getDeliveryWeeks(language, ds, requestedYear); 
            	} catch (Exception e) {

            	}
            	if (deliveryWeeks != null && customerDeliverySchemePerWeek.getAllDays() != null) {
            		List<Day> deliveryDays = customerDeliverySchemePerWeek.getAllDays();
            		for (Day day : deliveryDays) {
            			boolean dayFound = false;
            			if (depDays != null && !depDays.isEmpty()) {
            				Iterator<Day> itDepDays = depDays.iterator();
            				while(!dayFound && itDepDays.hasNext()) {
            					Day depDay = itDepDays.next();
            					dayFound = (depDay.getID() == day.getID());
            				}
						}
            			
            			if(!dayFound) {
            				continue;
            			}
            			
            			for (Integer integer : deliveryWeeks) {
            				int week = integer;
            				// Uses the same slot-to-date conversion as the other overload. The
            				// customer's active range, with both ends inclusive, decides whether
            				// the day is placed.
            				Calendar cal =  ABSCalendar.getInstance();
            				cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day.getDayNumber()));
            				if (week ==  MAX_WEEK_NUMBER) {
            					cal.set(Calendar.WEEK_OF_YEAR, 1);
            					cal.set(Calendar.YEAR, requestedYear+1);
            				} else if (week == MIN_WEEK_NUMBER) {
            					cal.set(Calendar.WEEK_OF_YEAR, ABSDateUtils.getWeeksInYear(requestedYear-1));
            					cal.set(Calendar.YEAR, requestedYear-1);
            				} else {
            					cal.set(Calendar.WEEK_OF_YEAR, week);
            					cal.set(Calendar.YEAR, requestedYear);
            				}
            				Date date= new Date(cal.getTime().getTime());
            				boolean check = ABSDateUtils.compareSQLDates(customer.getDateActive(), date) <= 0 && ABSDateUtils.compareSQLDates(customer.getDateInactive(), date) >= 0 ;
        					
        					if(check){
        						// This overload has no seasons or line stops: a non-business mark
        						// is upgraded to delivery-and-non-business, and an empty cell
        						// becomes a delivery day.
        						if(visitScheme.get(week) != null && visitScheme.get(week).get(day.getDayNumber() - 1) == CustomerServiceDayRequestDTO.VISIT_STATUS__NON_DELIVERY_DAY_AND_NON_BUSINESS_DAY) {
        							ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(week);
        							days.remove(day.getDayNumber() - 1);
        							days.add(day.getDayNumber() - 1 , CustomerServiceDayRequestDTO.VISIT_STATUS__DELIVERY_DAY_AND_NON_BUSINESS_DAY);
        							visitScheme.put(week, days);
        						}
        						if(visitScheme.get(week) != null && visitScheme.get(week).get(day.getDayNumber() - 1) == 0) {
        							ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(week);
        							days.remove(day.getDayNumber() - 1);
        							days.add(day.getDayNumber() - 1, CustomerServiceDayRequestDTO.VISIT_STATUS_DELIVERY_DAY);
        							visitScheme.put(week, days);
        						}
        					}
            			}
            		}
            	}
            }
        }
        
        // A second grid of the same shape collects per-day marks from stops. It is merged into
        // visitScheme only after all stops are read.
        HashMap<Integer, List<Integer>> weeksFromStops = initializeVisitScheme();
        
        // Any exception while reading or applying stops is caught. A failure before the merge loop
        // returns the grid without any stop corrections.
        try {
        	ArrayList<Stop> stops = pdStop.getStatusFromStopsForDateField(distributionPointID, customer.getID(), requestedYear, true, -1);
        	// One flag per weekday, set once that day has been marked 2 in the current week; it
        	// keeps later stops of that week from setting the day back to 1. The flags reset
        	// whenever the week changes, so the protection covers only consecutive stops of the
        	// same week.
        	ArrayList<Boolean> changedColors = new ArrayList<Boolean>(7);
        	for (int i = 0; i < 7; i++) {
        		changedColors.add(false);
        	}
        	int prevWeek = -1;
        	Date prevDrivingDate = null;
        	int prevStopStatus = -1;
        	for (Stop stop : stops) {
        		int stopStatus = stop.getStatus();
        		Date drivingDate = stop.getRouteControl().getDrivingDate();
        		Date originalDate = stop.getRouteControl().getOriginalDrivingDate();
        		boolean notRegularStop = stop.getRouteStop() == null;
        		int day = ABSDateUtils.getABSDayOfWeek(drivingDate);
        		int week =  ABSDateUtils.getWeekNumber(drivingDate);
        		if (week == 1 && ABSDateUtils.getMonthNumber(drivingDate) == 12 ) {
        			week = MAX_WEEK_NUMBER;
        		}
        		if (week != prevWeek) {
            		for (int i = 0; i < 7; i++) {
            			changedColors.set(i, false);
            		}
            		prevWeek = week;
            	}
        		
        		// The original driving date gets its own day and week, with the same
        		// December-week-1 rule, for stops that were moved.
        		int day1 = ABSDateUtils.getABSDayOfWeek(originalDate);
        		int week1 =  ABSDateUtils.getWeekNumber(originalDate);
        		if (week1 == 1 && ABSDateUtils.getMonthNumber(originalDate) == 12 ) {
        			week1 = MAX_WEEK_NUMBER;
        		}
        		// weeksFromStops marks: 1 = stopped day, 2 = visited day
        		if(stopStatus == 2 || stopStatus == 1) {
        			// Status 1 or 2 marks the driving day 1, unless the previous stop had the same
        			// driving date and status 0, or the day is already locked at 2. Example: two
        			// stops on one Tuesday, the first with status 0 and then one with status 2,
        			// leave that Tuesday at 2.
        			if(prevDrivingDate == null || drivingDate.compareTo(prevDrivingDate) != 0 || prevStopStatus != 0) {
            			ArrayList<Integer> days = (ArrayList<Integer>) weeksFromStops.get(week);
                		if (!changedColors.get(day-1)) {
                			days.remove(day-1);
            				days.add(day - 1, 1);
                		}
            			weeksFromStops.put(week, days);
            		}
        		} else {
        			// Status 3, or a stop without a route stop, marks the driving day 2 and locks
        			// it for the rest of the week.
        			if(stopStatus == 3 || notRegularStop) {
        				ArrayList<Integer> days = (ArrayList<Integer>) weeksFromStops.get(week);
        				days.remove(day-1);
        				days.add(day - 1, 2);
        				changedColors.set(day - 1, true);
        				weeksFromStops.put(week, days);
        			} else if(drivingDate.compareTo(originalDate) != 0) {
        				ArrayList<Integer> days = (ArrayList<Integer>) weeksFromStops.get(week1);
                		if (!changedColors.get(day1-1)) {
                			days.remove(day1-1);
                			days.add(day1 - 1, 1);
                		}
        				weeksFromStops.put(week1, days);
        				
        				days = (ArrayList<Integer>) weeksFromStops.get(week);
        				days.remove(day-1);
        				days.add(day - 1, 2);
        				changedColors.set(day - 1, true);
        				weeksFromStops.put(week, days);
        			} else if (drivingDate.compareTo(originalDate) == 0 && stopStatus == 0) {
        				ArrayList<Integer> days = (ArrayList<Integer>) weeksFromStops.get(week);
                		if (!changedColors.get(day-1)) {
                			days.remove(day-1);
            				days.add(day - 1, 2);
                		}
            			weeksFromStops.put(week, days);
        			}
        		}
        		prevDrivingDate = drivingDate;
        		prevStopStatus = stopStatus;
        	}

        	// The merge covers slots 1..54 only, so slot 0 is never corrected by stops. A grid
        	// cell holding 1 becomes 0 where stops mark 1, and any cell becomes 4 where stops mark
        	// 2. The response builder maps 4 to the temporary-stop status.
        	for(int j = 1; j <= MAX_WEEK_NUMBER; j++) {
				ArrayList<Integer> days = (ArrayList<Integer>) visitScheme.get(j);
				ArrayList<Integer> daysFromStops = (ArrayList<Integer>) weeksFromStops.get(j);
				for (int i = 0; i < 7; i++) {
					if(daysFromStops.get(i) == 1 && days.get(i) == 1 ) {
						days.remove(i);
						days.add(i, 0);
						visitScheme.put(j, days);
					}
					if(daysFromStops.get(i) == 2) {
						days.remove(i);
                		days.add(i, 4);
                		visitScheme.put(j, days);
					}
				}
			}
		
		} catch (Exception e) {
			
		}

        return visitScheme;
    }
    
    /**
     * Groups the flat scheme list into per-week schemes. A new group starts whenever the ID
     * differs from the previous entry, so only adjacent entries with equal IDs are merged, and
     * each entry adds its day and routes to the current group. Null input gives an empty list.
     * Example: IDs 7, 7, 9, 7 yield three groups, the first holding two days.
     */
    private List<CustomerDeliverySchemePerWeek> transformCustomerDeliverySchemeCollection(List<CustomerDeliveryScheme> customerDeliverySchemeList) {
    	if (customerDeliverySchemeList == null) {
    		return Collections.emptyList();
    	}    	
    	
    	long previousID = -1;
    	
    	CustomerDeliverySchemePerWeek customerDeliverySchemePerWeek = null;
    	List<CustomerDeliverySchemePerWeek> customerDeliverySchemesPerWeek = new ArrayList<CustomerDeliverySchemePerWeek>();

    	try {
    		for (CustomerDeliveryScheme customerDeliveryScheme : customerDeliverySchemeList) {
    			if (customerDeliveryScheme.getID() != previousID) {
    				if (customerDeliverySchemePerWeek != null) {
    					customerDeliverySchemesPerWeek.add(customerDeliverySchemePerWeek);
    				}

    				previousID = customerDeliveryScheme.getID();

    				customerDeliverySchemePerWeek = new CustomerDeliverySchemePerWeek();
    				
    				customerDeliverySchemePerWeek.setID(customerDeliveryScheme.getID());
    				customerDeliverySchemePerWeek.setCode(customerDeliveryScheme.getCode());
    				customerDeliverySchemePerWeek.setAllDescriptions(customerDeliveryScheme.getAllDescriptions());
    				customerDeliverySchemePerWeek.setFrequency(customerDeliveryScheme.getFrequency());
    				customerDeliverySchemePerWeek.setOffsetWeek(customerDeliveryScheme.getOffsetWeek());
    			}

    			if (customerDeliverySchemePerWeek != null) {
    				customerDeliverySchemePerWeek.addDay(customerDeliveryScheme.getDay());
    				customerDeliverySchemePerWeek.addRoutes(customerDeliveryScheme.getAllRoutes());
    			}
    		}

    		if(customerDeliverySchemePerWeek != null) {
    			customerDeliverySchemesPerWeek.add(customerDeliverySchemePerWeek);		
    		}
    	} catch (ClassCastException e) {
    		return customerDeliverySchemesPerWeek;
    	}

    	return customerDeliverySchemesPerWeek;
    }
    /**
     * Converts the grid into one response object for the year. The first pass turns each slot and
     * weekday into a date, maps its grid value to a visit status, and stores it under its long
     * date key. The second pass walks the keys from the lower to the upper bound, keeps only dates
     * of the requested year, and groups days with a non-zero status into weeks and months. Days
     * with status 0 appear in neither list.
     */
    public static PaginableList<CustomerServiceDayResponseDTO> getCustomerServiceDaysResponse(Map<Integer, List<Integer>> deliveryScheme, int year, Map<Long, Long> hmPlannedForPast, Language language) {
        final int MIN_WEEK_NUMBER = 0;
    	final int MAX_WEEK_NUMBER = 54;
    	
        List<CustomerServiceDayResponseDTO> customerServiceDaysList = new ArrayList<>();
        CustomerServiceDayResponseDTO customerServiceDays = new CustomerServiceDayResponseDTO();

        customerServiceDays.setMonths(new ArrayList<>());
        customerServiceDays.setWeeks( new ArrayList<>());
        MonthTypeDTO monthType = new MonthTypeDTO();
        monthType.setMonthDays(new ArrayList<>());
        MonthDayTypeDTO monthDayType = null;

        WeekDayTypeDTO weekDayType = new WeekDayTypeDTO();
        WeekTypeDTO weekType = new WeekTypeDTO();
        weekType.setWeekDays(new ArrayList<>());

        long minDateToLong = 0;
        long maxDateToLong = 0;
        // Maps each date key to its computed day; the second pass reads the days back from here in
        // key order.
        HashMap<Long, CustomerServiceDaysDateDTO> hmCalculated = new HashMap<Long, CustomerServiceDaysDateDTO>();
        int nrWeeks = ABSDateUtils.getWeeksInYear(year);

        for (int i = MIN_WEEK_NUMBER; i <= MAX_WEEK_NUMBER; i++) {
        	// Slot 0 is skipped only when the map lacks it; maps built by initializeVisitScheme
        	// always have it.
        	if(i == 0 && deliveryScheme.get(i) == null ) {
        		continue;
        	}
            for (int j = 1; j <= 7; j++) {
            	// Slot 53 is used only in years with 53 weeks.
            	if (i == 53 && nrWeeks != 53) {
            		continue;
            	}
                Calendar cal = ABSCalendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(j));
                
                if (i == 54) {
					cal.set(Calendar.WEEK_OF_YEAR, 1);
					cal.set(Calendar.YEAR, year+1);
				} else if(i == 0){
					cal.set(Calendar.WEEK_OF_YEAR, ABSDateUtils.getWeeksInYear(year - 1));
					cal.set(Calendar.YEAR, year -1);
				} else {
					cal.set(Calendar.WEEK_OF_YEAR, i);
	                cal.set(Calendar.YEAR, year);	
				}

                Date date = new Date(cal.getTime().getTime());
                int crtYear = ABSDateUtils.getYearNumber(date);
            	int crtMonth = ABSDateUtils.getMonthNumber(date);
                int crtDayMonth = ABSDateUtils.getDayOfMonth(date);
                int crtDayWeek = getDayNumberOfWeek(date, language);
                int crtWeek = ABSDateUtils.getWeekNumber(date); 
                boolean extraVisit = false;
                
                // A date present in the past-visit map flags an extra visit; only the keys are
                // read, never the values.
                if(hmPlannedForPast.containsKey(ABSDateUtils.fromDateToLong(date))) {
                	extraVisit = true;
                }
                
                int visitDayType = 0;
                // Slot 0 dates always keep status 0. They still go into the map and seed the lower
                // bound.
                if( i != 0) {
                	// Raw grid values 0 to 8 map to request-DTO statuses, and values outside that
                	// range give 0. Values 0 and 1 change when there is an extra visit: an
                	// unscheduled day becomes an extra visit day, and a scheduled delivery day
                	// becomes a visit on a scheduled delivery day.
                	switch (deliveryScheme.get(i).get(j-1)) {
                	case 0:
                		if(extraVisit) {
                			visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS_EXTRA_VISIT_DAY;
                		}
                		break;
                	case 1:
                		visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS_DELIVERY_DAY;
                		if (extraVisit) {
                			visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS_VISIT_DAY_ON_SCHEDULED_DELIVERY_DAY;
                		}
                		break;
                	case 2:
            			visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS__DELIVERY_DAY_AND_NON_BUSINESS_DAY;
                		break;
                	case 3:
                		visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS__NON_DELIVERY_DAY_AND_NON_BUSINESS_DAY;
                		break;
                	case 4:
                		visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS_TEMPORARY_STOP;
                		break;
                	case 5:
                		 visitDayType = CustomerServiceDayRequestDTO.VISIT_STATUS_PERMANENT_STOP;
                		weekDayType.setVisitStatus(visitDayType);
						break;
                	case 6:
                		visitDayType= CustomerServiceDayRequestDTO.VISIT_STATUS_DELIVERY_DAY_WITHOUT_ACTIVE_OR_FUTURE_ROUTE_STOP;
                		break;
                	case 7:
                		visitDayType= CustomerServiceDayRequestDTO.VISIT_STATUS_EXTRA_VISIT_DAY;
                		break;
                	case 8:
                		visitDayType= CustomerServiceDayRequestDTO.VISIT_STATUS_VISIT_DAY_ON_SCHEDULED_DELIVERY_DAY;
                		break;
                	default:
                		break;
                	}
                }
                // The first date of slot 0 seeds both bounds. After that, the lower bound only
                // moves to an earlier date whose day number is 1, and the upper bound moves to any
                // later date.
                long ldate = ABSDateUtils.fromDateToLong(date);
                if (i == 0 && j ==1){
                	minDateToLong = ldate;
                	maxDateToLong = ldate;
                }
                CustomerServiceDaysDateDTO dto = new CustomerServiceDaysDateDTO(crtYear,crtMonth, crtDayMonth, crtWeek, crtDayWeek, visitDayType );
                minDateToLong = (minDateToLong > ldate && dto.getDayWeek() == 1) ? ldate : minDateToLong;
                maxDateToLong = (maxDateToLong < ldate) ? ldate : maxDateToLong;
                hmCalculated.put(ldate, dto);
            }
        }
        long prevMonth = -1;
        long prevWeek = -1;
        // Steps through every long value between the bounds. Values with no computed day are
        // skipped, and so are days outside the requested year, so the extra days of slots 0 and 54
        // only widen the range.
        for (long k = minDateToLong; k <= maxDateToLong; k++) {
        	CustomerServiceDaysDateDTO customerServiceDaysdate = hmCalculated.get(k);
        	if (customerServiceDaysdate == null || customerServiceDaysdate.getYear() != year ) {
        		continue;
        	}
        	
        	// A new week object starts at the first kept day and at each Monday. Monday is day 1
        	// under ISO numbering and Java day 2 otherwise, which is what the two % 7 tests pick
        	// out.
        	if(prevWeek == -1 || (isISOCountry(language) && (customerServiceDaysdate.getDayWeek() % 7 ==1)) || (!isISOCountry(language) && (customerServiceDaysdate.getDayWeek() % 7 ==2))) {
            	weekType = new WeekTypeDTO();
            	weekType.setWeekDays(new ArrayList<>());
            }
        	
        	weekDayType = new WeekDayTypeDTO();
        	// The week number is reassigned on every kept day, so the last kept day of the week
        	// decides it. A week above 1 is stored minus one; week 1 keeps the previous day's week
        	// when that was 52 or 53, and otherwise stays 1.
        	if(customerServiceDaysdate.getWeek() > 1) {
        		weekType.setWeekNumber((int) customerServiceDaysdate.getWeek() -1);
        	} else {
        		weekType.setWeekNumber((int) ((prevWeek == 52 || prevWeek == 53) ? prevWeek : customerServiceDaysdate.getWeek()));
        	}
        	
        	int visitDayType = customerServiceDaysdate.getVisitStatus();
        	if(customerServiceDaysdate.getVisitStatus() != 0) {
        		weekDayType.setVisitStatus(visitDayType);
    			weekDayType.setDayNumber(customerServiceDaysdate.getDayWeek());
    			
    			weekType.getWeekDays().add(weekDayType);
    			// A week is listed at its first day with a visit status.
    			if(weekType.getWeekDays().size() == 1) {
    				customerServiceDays.getWeeks().add(weekType);
    			}
            }
            
            // On the first of a month, the pending month is flushed before the day is added, if it
            // holds any day. A month only ever holds days with a non-zero status, and allMatch on
            // an empty stream is true. So a month without visits is never added, and its object
            // carries on to collect the next month's days.
            if(customerServiceDaysdate.getDayMonth() == 1) {
                if((prevMonth == -1 || prevMonth != customerServiceDaysdate.getMonth()) && !monthType.getMonthDays().stream().allMatch(status -> status.getVisitStatus() == 0)) {
            		customerServiceDays.getMonths().add(monthType);
            		monthType = new MonthTypeDTO();
                	monthType.setMonthDays(new ArrayList<>());
            	}
            	monthDayType = new MonthDayTypeDTO();
        		monthDayType.setWeekNumber((int) customerServiceDaysdate.getWeek());
        		monthDayType.setDayOfMonth(customerServiceDaysdate.getDayMonth());
        		if(customerServiceDaysdate.getVisitStatus() != 0) {
        			monthDayType.setVisitStatus(visitDayType);
        			monthType.setMonthNumber(customerServiceDaysdate.getMonth());
        			monthType.getMonthDays().add(monthDayType);
        		}
            } else {
            	monthDayType = new MonthDayTypeDTO();
        		monthDayType.setWeekNumber((int) customerServiceDaysdate.getWeek());
        		monthDayType.setDayOfMonth(customerServiceDaysdate.getDayMonth());
        		if(customerServiceDaysdate.getVisitStatus() != 0) {
        			monthDayType.setVisitStatus(visitDayType);
        			monthType.setMonthNumber(customerServiceDaysdate.getMonth());
        			monthType.getMonthDays().add(monthDayType);
        		}
                // On other days, the day is added first and the flush test follows, which handles
                // the first kept day when prevMonth is still -1.
                if((prevMonth == -1 || prevMonth != customerServiceDaysdate.getMonth()) && !monthType.getMonthDays().stream().allMatch(status -> status.getVisitStatus() == 0)) {
                	customerServiceDays.getMonths().add(monthType);
                	monthType = new MonthTypeDTO();
                	monthType.setMonthDays(new ArrayList<>());
            	}
            }
            
            prevMonth = customerServiceDaysdate.getMonth();
            prevWeek = customerServiceDaysdate.getWeek();
        }
        
        // December's month is still pending after the loop and is added here when it holds any
        // day.
        if(prevMonth == 12 && !monthType.getMonthDays().stream().allMatch(status -> status.getVisitStatus() == 0)) {
    		customerServiceDays.getMonths().add(monthType);
    	}

        customerServiceDays.setYearNumber(year);
        customerServiceDaysList.add(customerServiceDays);

        return new PaginableList<>(customerServiceDaysList, 0, null);

    }
    
    /**
     * Creates slots 0..54, each holding seven zeros indexed by ABS day minus one. Both grid
     * builders rely on every slot existing and on each list being an ArrayList for their casts.
     */
    private static HashMap<Integer, List<Integer>> initializeVisitScheme(){
        HashMap<Integer, List<Integer>> visitScheme = new HashMap<>();
        for (int j = 0; j <= 54; j++) {
        	List<Integer> days = new ArrayList<>();
        	 for (int i = 1; i <= 7; i++) {
        		 days.add(0);
			}
        	 visitScheme.put(j, days);
		}
        return visitScheme;
    }
    
    /**
     * Returns 0 for a null date. With ISO numbering Monday is 1 and Sunday 7: Java's Monday (2)
     * gives ((2+5)%7)+1 = 1, and Sunday (1) gives ((1+5)%7)+1 = 7. Otherwise Java's value is
     * returned unchanged, from Sunday 1 to Saturday 7.
     */
    public static int getDayNumberOfWeek(java.util.Date date, Language language) {
		if (date == null) {
			return 0;
		}

		GregorianCalendar calendar = new GregorianCalendar(language.getLocale());
		calendar.setTime(date);
		
		if(isISOCountry(language)) {
			return ((calendar.get(GregorianCalendar.DAY_OF_WEEK) + 5) % 7) + 1;
		} 
		return calendar.get(GregorianCalendar.DAY_OF_WEEK);
	}
    
    /**
     * True unless the country code of the language's locale matches, ignoring case, one of the
     * FirstDayOfWeekNonISO entries.
     */
    private static boolean isISOCountry (Language language) {
		return Stream.of(FirstDayOfWeekNonISO.values()).noneMatch(c -> c.getCountryCode().equalsIgnoreCase(language.getLocale().getCountry()));
	}
    
    /**
     * Returns the ABS month that a date's week belongs to, or 0 for a null date. Week 1 seen in
     * December counts as January, a week above 50 seen in January counts as December, and any
     * other date uses its own month. The week comes from a calendar built for the language's
     * locale.
     */
    public static int getMonthNumberOfWeek(Date date, Language language) {
		if (date == null) {
			return 0;
		}
		GregorianCalendar calendar = new GregorianCalendar(language.getLocale());
		calendar.setTime(date);
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		if(week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
			return ABSDateUtils.fromJavaToABSMonth(Calendar.JANUARY);
		}
		if(week > 50 && calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
			return ABSDateUtils.fromJavaToABSMonth(Calendar.DECEMBER);
		}
		return ABSDateUtils.getMonthNumber(date, language.getLocale());
	}
    
    /**
     * Lists the weeks of the year in which a scheme delivers, counted from the cached reference
     * week and year with the scheme's frequency and offset. Slot 0 is appended when stepping back
     * one frequency from the first week lands on 0. Slot 54 is appended when stepping forward from
     * the last week lands one past the year's week count. Each also has to pass a month test at
     * the year boundary.
     */
    private ArrayList<Integer> getDeliveryWeeks(Language language, DeliveryScheme ds, int year) {
        int referenceWeek = databaseSettingsCache.getReferenceWeek();
        int referenceYear = databaseSettingsCache.getReferenceYear();
        final int MIN_WEEK_NUMBER = 0;
        final int MAX_WEEK_NUMBER = 54;

        ArrayList<Integer> deliveryWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, year, ds.getFrequency(), ds.getOffsetWeek());

        // size is taken before slot 0 may be appended, so get(size-1) still reads the utility's
        // last week. Example: frequency 2 with weeks 2, 4, ..., 52 in a 52-week year gives 2-2 =
        // 0, which may add slot 0, while 52+2 = 54 is not 53, so slot 54 is not added. Weeks 1, 3,
        // ..., 51 give 51+2 = 53, which may add slot 54.
        int size = deliveryWeeks.size();
        if (deliveryWeeks.get(0) - ds.getFrequency() == MIN_WEEK_NUMBER && (getMonthNumberOfWeek(ABSDateUtils.getDateFromYearMonthDay(year, 0, 1), language) == 12
        		|| getMonthNumberOfWeek(ABSDateUtils.getDateFromYearMonthDay(year, 0, 1), language) == 1)) {
            deliveryWeeks.add(MIN_WEEK_NUMBER);
        }

        if (deliveryWeeks.get(size-1) + ds.getFrequency() == ABSDateUtils.getWeeksInYear(year) + 1 
        		&& (ABSDateUtils.getMonthNumber(ABSDateUtils.getDateFromYearWeekDay(year + 1, 1, 1)) == 12
        		|| ABSDateUtils.getMonthNumber(ABSDateUtils.getDateFromYearWeekDay(year + 1, 1, 1)) == 1)) {
            deliveryWeeks.add(MAX_WEEK_NUMBER);
        }

        return deliveryWeeks;
    }
}
