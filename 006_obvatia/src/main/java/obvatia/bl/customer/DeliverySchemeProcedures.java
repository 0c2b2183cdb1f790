package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ExchangeCartSchedule;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.DTORouteStopDeliveryScheme;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryAmntDetails;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.dto.delivery.DTODayOfWeekDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliverySchemeProcedures implements MethodObject {

    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDRoute pdRoute;
    private PDStop pdStop;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;

    private DatabaseSettingsCache databaseSettingsCache;
    private HelperService helperService;
    private static final int NO_OF_YEARS_IN_FUTURE_TO_SEARCH_FOR = 3;

    /**
     * Returns true if the week of the date is a delivery week for one of the delivery schemes, false otherwise.
     *
     * @param date  the delivery date.
     * @param delSchemes the delivery schemes.
     * @return boolean true if there is a delivery scheme.
     */
    public boolean isDateInDelSchemeList(Date date, ArrayList delSchemes) {
        if ((delSchemes != null) && (!delSchemes.isEmpty())) {
            Iterator itd = delSchemes.iterator();
            DeliveryScheme ds = null;
            int year = ABSDateUtils.getYearNumberOfWeek(date);
            int week = ABSDateUtils.getWeekNumber(date);
            while (itd.hasNext()) {
                ds = (DeliveryScheme) itd.next();
                if (isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects the next delivery date that is equal or after the specified date.
     *
     * @param date the that should be equal or after to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param departmentID the department for which the date is collected.
     * @param typeOfMerchandise the type of merchandise to determine the result.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param shouldDeliverWithFirstVisit if <code>true</code> customer products should be deleverd first on allowed days.
     * @return the next delivery date that is equal or after the specified date.
     */
    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise,
                                    boolean checkNonBusinessDays, boolean shouldDeliverWithFirstVisit) throws ServerArchipelException {
        return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1,
                shouldDeliverWithFirstVisit);
    }

    /**
     * Computes the scheme-based next date and consults moved-in stops for it; the driving date of
     * a moved-in stop is returned when one is found, otherwise the scheme-based next date.
     */
    public Date getNextDeliveryDateInclMovedInStops(Date date, long customerID, long departmentID,
                                                    int typeOfMerchandise, boolean checkNonBusinessDays, long onlyDeliverySchemeId,
                                                    long deliveryPointID) throws ServerArchipelException {
        Date nextDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
                onlyDeliverySchemeId, false);
        Stop movedInStop = pdRoute.getNextDateFromMovedInStops(date, nextDate, customerID, deliveryPointID);
        // A moved-in stop found by the lookup takes precedence over the scheme-based next date.
        if (movedInStop != null && movedInStop.getRouteControl() != null
                && movedInStop.getRouteControl().getDrivingDate() != null) {
            return movedInStop.getRouteControl().getDrivingDate();
        }
        return nextDate;
    }

    /**
     * Collects the next delivery date that is equal or after the specified date.
     *
     * @param date              the that should be equal or after to the delivery date.
     * @param customerID        the customer for which the date is collected.
     * @param departmentID      the department for which the date is collected.
     * @param typeOfMerchandise the type of merchandise to determine the result.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param shouldDeliverWithFirstVisit if <code>true</code> customer products should be deleverd first on allowed days.
     * @return the next delivery date that is equal or after the specified date.
     */
    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise,
                                    boolean checkNonBusinessDays, long onlyDeliverySchemeId, boolean shouldDeliverWithFirstVisit) throws ServerArchipelException {
        return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
                onlyDeliverySchemeId, false, -1, -1, -1, shouldDeliverWithFirstVisit);
    }

    /**
     * Collects the next delivery date that is equal or after the specified date.
     *
     * @param date              the that should be equal or after to the delivery date.
     * @param customerID        the customer for which the date is collected.
     * @param departmentID      the department for which the date is collected.
     * @param typeOfMerchandise the type of merchandise to determine the result.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param perPLPC          whether or not to look for delivery days on the prod list per cust
     * @param productID         the product to look on list per cust for delivery days
     * @param sizeDefinitionID  the size definition to look on list per cust for delivery days
     * @param fmID              the finishing method to look on list per cust for delivery days
     * @param shouldDeliverWithFirstVisit if <code>true</code> customer products should be deleverd first on allowed days.
     * @return the next delivery date that is equal or after the specified date.
     */
    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise,
                                    boolean checkNonBusinessDays, long onlyDeliverySchemeId, boolean perPLPC, long productID, long sizeDefinitionID,
                                    long fmID, boolean shouldDeliverWithFirstVisit) throws ServerArchipelException {
        return (Date) getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
                onlyDeliverySchemeId, perPLPC, productID, sizeDefinitionID, fmID, false, shouldDeliverWithFirstVisit)[0];
    }

    /**
     * Collects the next delivery date that is equal or after the specified date.
     *
     * @param date              the that should be equal or after to the delivery date.
     * @param customerID        the customer for which the date is collected.
     * @param departmentID      the department for which the date is collected.
     * @param typeOfMerchandise the type of merchandise to determine the result.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param perPLPC          whether or not to look for delivery days on the prod list per cust
     * @param productID         the product to look on list per cust for delivery days
     * @param sizeDefinitionID  the size definition to look on list per cust for delivery days
     * @param fmID              the finishing method to look on list per cust for delivery days
     * @param isOutscanBulk     if <code>true</code> the delivery days are first taken from the standard delivery lines
     * @param shouldDeliverWithFirstVisit if <code>true</code> customer products should be deleverd first on allowed days.
     * @return the next delivery date that is equal or after the specified date, along with the deliverey scheme time.
     */
    public Object[] getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise,
                                        boolean checkNonBusinessDays, long onlyDeliverySchemeId, boolean perPLPC, long productID, long sizeDefinitionID,
                                        long fmID, boolean isOutscanBulk, boolean shouldDeliverWithFirstVisit) throws ServerArchipelException {
        // A non-positive customer ID yields null rather than an array, so callers that index
        // result[0] must check for null first.
        if (customerID <= 0) {
            return null;
        }
        // find visit days
        List visitDays = new ArrayList(); // Integers from 1 (Monday) to 7 (Sunday)

        // Visit days are taken from the first source that yields any: standard delivery lines
        // (bulk outscan), then the product list per customer, then merchandise type 1 when type 3
        // is asked, then the requested type itself.
        if (isOutscanBulk) {
            visitDays = pdStandardDeliveryAmntDetails.getDeliveryDaysBasedOnSDL(customerID, productID, sizeDefinitionID,
                    fmID);
        }

        if (perPLPC && visitDays.isEmpty()) {
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID,
                    sizeDefinitionID, fmID, -1, false, false, false, false, true);
            if (plpc != null && plpc.getDeliveryDays() != null && plpc.getDeliveryDays().size() > 0) {
                Iterator itDays = plpc.getDeliveryDays().iterator();
                while (itDays.hasNext()) {
                    visitDays.add(((DeliveryDay) itDays.next()).getDayNumber());
                }
            }
        }

        // Type 3 first borrows the visit days of type 1 and only falls back to its own days when
        // type 1 has none.
        if (visitDays.isEmpty() && typeOfMerchandise == 3) {
            visitDays = pdCustomer.getVisitDaysOfCustomer(customerID, departmentID, 1);
        }

        // only if no days found for garmentdays above
        if (visitDays.isEmpty()) {
            visitDays = pdCustomer.getVisitDaysOfCustomer(customerID, departmentID, typeOfMerchandise);
        }

        long customerNo = -1;
        long departmentNo = -1;

        // Every path in this branch either returns or throws; the outer while only ends through a
        // return or an exception.
        if ((visitDays != null) && (!visitDays.isEmpty())) {
            // instantiate stuff
            java.util.Date currentDate = new java.util.Date((date != null) ? date.getTime()
                    : System.currentTimeMillis()); // current date
            Integer dayno = null;
            ArrayList delSchemes = null;
            ArrayList delWeeks = null;
            ArrayList<Date> dates = null;
            int nextDelWeek = 0;
            Date visitDate = null;
            Calendar cd = ABSCalendar.getInstance();
            SortedMap<Date, DeliveryScheme> visitDatesAndSchemes = new TreeMap<Date, DeliveryScheme>();
            SortedMap schemesAndVisitDates = new TreeMap();
            ArrayList nonBusinessDaysForCustomer = null;
            boolean found = false;
            boolean includeNextYear = false;
            int i = 1;

            // fill non business days
            if (checkNonBusinessDays) {
                nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID,
                        ABSDateUtils.getYearNumber(currentDate), new Date(currentDate.getTime()));
            }

            // fill collection with <vistidate,delschemes>
            Iterator it = visitDays.iterator();
            while (it.hasNext()) {
                dayno = (Integer) it.next();
                delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, dayno.intValue(), true,
                        onlyDeliverySchemeId);
                if ((delSchemes != null) && (!delSchemes.isEmpty())) {
                    Iterator itd = delSchemes.iterator();
                    DeliveryScheme ds = null;
                    while (itd.hasNext()) {
                        ds = (DeliveryScheme) itd.next();
                        // The first candidate is the scheme's next delivery week on that weekday;
                        // if it lies before the start date, the search restarts one week later and
                        // the counter i records how far it has moved.
                        visitDate = getVisitDate(ds, dayno, currentDate);
                        i = 1;
                        if (ABSDateUtils.compareSQLDates(visitDate, currentDate) < 0) {
                            visitDate = getVisitDate(ds, dayno, ABSDateUtils.getDatePlusDays(new Date(currentDate.getTime()), 7));
                            i++;
                        }
                        // Each hit on a non-business day pushes the base date another 7*i days
                        // forward, so with i=2 the next probe starts 14 days after the start date;
                        // this loops until a business day is found.
                        while (checkNonBusinessDays && (nonBusinessDaysForCustomer != null)
                                && ABSServerUtils.containsDate(nonBusinessDaysForCustomer, visitDate)) {
                            visitDate = getVisitDate(ds, dayno,
                                    ABSDateUtils.getDatePlusDays(new Date(currentDate.getTime()), 7 * i));
                            i++;
                        }
                        // Only the first scheme to claim a date keeps it; a second scheme landing
                        // on the same date is dropped, so both maps stay one-to-one.
                        if ((visitDate != null) && (!visitDatesAndSchemes.containsKey(visitDate))) {
                            if (dates == null) {
                                dates = new ArrayList<Date>();
                            }
                            dates.add(visitDate);
                            visitDatesAndSchemes.put(visitDate, ds);
                            Long visitDateAsLong = ABSDateUtils.fromDateToLong(visitDate);
                            // The same entries are mirrored under a long key so the next pass can
                            // rebuild dates from a stable sorted key set.
                            schemesAndVisitDates.put(visitDateAsLong, ds);
                        }
                    }
                }
            }
            boolean firstTime = true;
            // The first pass uses the dates computed above; every later pass moves each scheme to
            // its following delivery week and tries again.
            while (!found) {
                // go forward to the next delivery weeks of each delivery scheme
                if (!firstTime) {
                    // we only come here if there were days found because at least one of the delivery scheme had the delivery day
                    // clear old data
                    visitDatesAndSchemes.clear();
                    dates = null;

                    // The previous pass's dates are used both as the starting point and as the set
                    // of dates to skip, so a scheme never lands back on a date already tried.
                    Set keys = schemesAndVisitDates.keySet();
                    if ((keys == null) || (keys.isEmpty())) {
                        return null;
                    }
                    // transform to <visitdate,delschemes>
                    Iterator its = keys.iterator();
                    DeliveryScheme ds = null;
                    Date cDate = null;
                    while (its.hasNext()) {
                        // retrieve date and delivery scheme
                        Long dateAsLong = ((Long) its.next());
                        cDate = ABSDateUtils.fromLongToDate(dateAsLong);
                        ds = (DeliveryScheme) schemesAndVisitDates.get(dateAsLong);
                        // remark: the cDate and ds should always have the same day!!!!

                        boolean foundValidDateForDS = false;
                        // find the next visit for this delivery scheme
                        while (!foundValidDateForDS) {
                            // instantiate stuff
                            int dayNo = ABSDateUtils.getABSDayOfWeek(cDate);
                            // Starting one week after cDate ensures the following delivery week is
                            // found, never the same week again.
                            int week = ABSDateUtils.getWeekNumber(cDate) + 1; // go to next week to be sure, if there
                            // are not enough it will be handled later
                            int year = ABSDateUtils.getYearNumberOfWeek(cDate);
                            // get the delivery weeks that are now in the NEXT year or the SAME
                            int referenceWeek = databaseSettingsCache.getReferenceWeek();
                            int referenceYear = databaseSettingsCache.getReferenceYear();
                            delWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, year,
                                    ds.getFrequency(), ds.getOffsetWeek());
                            // if there are no more delivery weeks, then go to next year, first week
                            if ((delWeeks == null) || (delWeeks.isEmpty())) {
                                year++;
                                week = 1;
                                delWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, year,
                                        ds.getFrequency(), ds.getOffsetWeek());
                            }
                            // retrieve next delivery week after week+1
                            nextDelWeek = getDeliveryWeek(delWeeks, week);
                            // If no delivery week at or after the target week remains this year,
                            // the search wraps to week 1 of the next year.
                            if (nextDelWeek == 0) { // no next delivery week found, go to next year, first week
                                year++;
                                week = 1;
                                delWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, year,
                                        ds.getFrequency(), ds.getOffsetWeek());
                                nextDelWeek = getDeliveryWeek(delWeeks, week);
                            }
                            // set date
                            if (nextDelWeek > 0) {
                                cd.set(Calendar.YEAR, year);
                                cd.set(Calendar.WEEK_OF_YEAR, nextDelWeek);
                                cd.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(dayNo));
                                // remark: cDate is incremented, visitDate not (but its value is set to the variable cDate)
                                visitDate = new Date(cd.getTime().getTime());
                                if (dates == null) {
                                    dates = new ArrayList<Date>();
                                }
                                // A date already present as a key from the last pass is not taken;
                                // cDate advances to it and the inner loop searches again from
                                // there.
                                if (!keys.contains(ABSDateUtils.fromDateToLong(visitDate))) {
                                    visitDatesAndSchemes.put(visitDate, ds); // add if not already there
                                    dates.add(visitDate);
                                    foundValidDateForDS = true; // valid date for delivery scheme found
                                } else { // not valid date for delivery scheme found, try next one
                                    cDate = visitDate;
                                }
                            } else { // no date was found for delivery scheme, set it to last possible to retry
                                cDate = visitDate;
                            }
                        }
                    }
                    // Rebuilds the long-keyed map from this pass's results so the next pass starts
                    // from them.
                    schemesAndVisitDates.clear();
                    // fill schemes again
                    keys = visitDatesAndSchemes.keySet();
                    Iterator itk = keys.iterator();
                    while (itk.hasNext()) {
                        visitDate = (Date) itk.next();
                        ds = visitDatesAndSchemes.get(visitDate);
                        Long visitDateAsLong = ABSDateUtils.fromDateToLong(visitDate);
                        schemesAndVisitDates.put(visitDateAsLong, ds);
                    }
                }
                // No candidate dates at all means no scheme fits, so the customer and department
                // numbers are resolved lazily for the error text.
                if (visitDatesAndSchemes.isEmpty()) {
                    if (customerNo == -1) {
                        customerNo = pdCustomer.getCustomerNumberById(customerID);
                    }
                    if (departmentNo == -1) {
                        departmentNo = pdDepartment.getDepartmentNumberById(departmentID);
                    }
                    ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryScheme_Res", getCurrentLocale());
                    String msg = res.getString("msgNoDeliverySchemeForCustomer");
                    MessageFormat messageFormat = new MessageFormat(msg);
                    Long[] values = {customerNo, departmentNo};
                    msg = messageFormat.format(values);
                    throw new ServerArchipelException(msg, msg);
                }
                // Takes dates in ascending order: with non-business days loaded, the earliest
                // business day is returned; otherwise, dates before today are removed until one is
                // today or later.
                while (!found && !visitDatesAndSchemes.isEmpty()) { // if not found, try forever
                    // This branch returns without checking whether the date is before today, and
                    // without considering shouldDeliverWithFirstVisit.
                    if ((nonBusinessDaysForCustomer != null) && (!nonBusinessDaysForCustomer.isEmpty())) {
                        visitDate = visitDatesAndSchemes.firstKey();
                        if (ABSServerUtils.containsDate(nonBusinessDaysForCustomer, visitDate)) {
                            visitDatesAndSchemes.remove(visitDate);
                        } else { // the first is found
                            DeliveryScheme deliveryScheme = (visitDatesAndSchemes
                                    .get(visitDatesAndSchemes.firstKey()));
                            return new Object[]{visitDate, deliveryScheme};
                        }
                    } else {
                        DeliveryScheme deliveryScheme = visitDatesAndSchemes
                                .get(visitDatesAndSchemes.firstKey());
                        // Dates before today are discarded; if all are discarded the outer loop
                        // runs another pass on later weeks.
                        if (ABSDateUtils.compareSQLDates(visitDatesAndSchemes.firstKey(), Date.valueOf(LocalDate.now())) >= 0) {
                            if (shouldDeliverWithFirstVisit) {
                                // With shouldDeliverWithFirstVisit, the earliest date whose
                                // weekday and scheme match an allowed pair is preferred over the
                                // plain earliest date.
                                visitDate = computeNextDeliveryDate(pdDeliveryScheme.getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(customerID), visitDatesAndSchemes);
                                if (visitDate != null) {
                                    deliveryScheme = visitDatesAndSchemes.get(visitDate);
                                }
                            }
                            // If no allowed pair matches, visitDate is null here and the plain
                            // earliest date is returned instead.
                            if (shouldDeliverWithFirstVisit && visitDate != null) {
                                return new Object[]{visitDate, deliveryScheme};
                            } else {
                                return new Object[]{visitDatesAndSchemes.firstKey(), deliveryScheme};
                            }
                        } else {
                            visitDatesAndSchemes.remove(visitDatesAndSchemes.firstKey());
                        }
                    }
                }
                firstTime = false;
            }
        } else {// if no visit days
            customerNo = pdCustomer.getCustomerNumberById(customerID);
            departmentNo = pdDepartment.getDepartmentNumberById(departmentID);
            ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryScheme_Res", getCurrentLocale());
            String txtCustomer = res.getString("txtCustomer");
            String txtDepartment = res.getString("txtDepartment");
            String msg = (new StringBuilder(txtCustomer)).append(" ")
                    .append((customerNo > -1) ? " " + customerNo + " " : " ")
                    .append((departmentNo > -1) ? " " + txtDepartment + " " + departmentNo + " " : " ")
                    .append(res.getString("msgNoVisitDays")).toString();
            if (typeOfMerchandise == 2) {
                msg = (new StringBuilder(txtCustomer))
                        .append((customerNo > -1) ? " " + customerNo + " " : " ").
                        append((departmentNo > -1) ? " " + txtDepartment + " " + departmentNo + " " : " ")
                        .append(res.getString("msgNoGarmentVisitDays")).toString();
            }
            throw new ServerArchipelException(msg, msg);
        }
        return null;
    }

    /**
     * Returns the first delivery week at or after week, assuming delWeeks is ascending; 0 means
     * none was found, since real week numbers start at 1.
     */
    private int getDeliveryWeek(ArrayList delWeeks, int week) {
        if ((delWeeks != null) && (!delWeeks.isEmpty())) {
            Iterator itw = delWeeks.iterator();
            int weekno = 0;
            while (itw.hasNext()) {
                weekno = ((Integer) itw.next()).intValue();
                if (weekno >= week) {
                    return weekno;
                }
            }
        }
        return 0;
    }

    /**
     * Collects the next delivery date that is equal or after the specified date, and returns the routestop that follows from that date.
     *
     * @param date the that should be equal or after to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param departmentID the department for which the date is collected.
     * @param typeOfMerchandise the type of merchandise to determine the result.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param deliveryPointID the delivery point ID or -1 if no search for specific delivery point.
     * @return the next route stop that is equal or after the specified date.
     */
    public RouteStop getNextRouteStopForCustomer(Date date, long customerID, long departmentID,
            int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        return getNextRouteStopForCustomer(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
                deliveryPointID, getCurrentPlant().getID());
    }

    /**
     * Collects the next delivery date that is equal or after the specified date, and returns the routestop that follows from that date.
     *
     * @param date the that should be equal or after to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param departmentID the department for which the date is collected.
     * @param typeOfMerchandise the type of merchandise to determine the result.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param deliveryPointID the delivery point ID or -1 if no search for specific delivery point.
     * @param plantID the plantID on which to search for.
     * @return the next route stop that is equal or after the specified date.
     */
    public RouteStop getNextRouteStopForCustomer(Date date, long customerID, long departmentID,
            int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID, long plantID) throws ServerArchipelException {
        // Calls the array form with a scheme filter of -1 and no per-product lookup; a null result
        // (customer ID of 0 or less) makes result[0] throw.
        Object[] result = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
                -1, false, -1, -1, -1, false, false);
        Date visitDate = (Date) result[0];
        DeliveryScheme deliveryScheme = (DeliveryScheme) result[1];

        if (deliveryScheme == null) {
            return null;
        }
        if (visitDate == null) {
            return null;
        }
        int day = ABSDateUtils.getABSDayOfWeek(visitDate);
        RouteStop routeStop = pdRoute.getRouteStopForCustomerAndDeliveryScheme(plantID, customerID,
                deliveryScheme.getID(), day, deliveryPointID, 0, visitDate);
        return routeStop;
    }

    /**
     * Collects the route stop that is available for the customer at the specified date.
     *
     * @param visitDate the date that should be equal to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param deliveryPointID the delivery point for which the date is collected.
     * @return the route stop that is equal to the specified date.
     */
    public RouteStop getRouteStopForCustomer(Date visitDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        // A routeID of 0 is passed when no route is given, matching the next-route-stop lookup.
        return getRouteStopForCustomer(visitDate, customerID, deliveryPointID, null, 0);
    }

    /**
     * Collects the route stop that is available for the customer at the specified date.
     *
     * @param visitDate the date that should be equal to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param deliveryPointID the delivery point for which the date is collected.
     * @return the route stop that is equal to the specified date.
     */
    public RouteStop getRouteStopForCustomer(Date visitDate, long customerID, long deliveryPointID, long routeID) throws ServerArchipelException {
        return getRouteStopForCustomer(visitDate, customerID, deliveryPointID, null, routeID);
    }

    /**
     * Collects the route stop that is available for the customer at the specified date.
     *
     * @param visitDate the date that should be equal to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param deliveryPointID the delivery point for which the date is collected.
     * @param specificPlantToSearchOn the plant to search for a route or null if it is on the current plant.
     * @return the route stop that is equal to the specified date.
     */
    public RouteStop getRouteStopForCustomer(Date visitDate, long customerID, long deliveryPointID, Plant specificPlantToSearchOn, long routeID)
            throws ServerArchipelException {
        if (visitDate == null) {
            return null;
        }
        int day = ABSDateUtils.getABSDayOfWeek(visitDate);
        int week = ABSDateUtils.getWeekNumber(visitDate);
        int year = ABSDateUtils.getYearNumberOfWeek(visitDate);
        ArrayList delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, day, true);
        if ((delSchemes != null) && (!delSchemes.isEmpty())) {
            Iterator it = delSchemes.iterator();
            while (it.hasNext()) {
                DeliveryScheme ds = (DeliveryScheme) it.next();
                if (isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
                    // A plant with ID -1 is treated as no plant, and the current plant is used
                    // instead.
                    RouteStop routeStop = pdRoute.getRouteStopForCustomerAndDeliveryScheme(
                            (specificPlantToSearchOn == null || specificPlantToSearchOn.getID() == -1) ? getCurrentPlant().getID()
                                    : specificPlantToSearchOn.getID(), customerID, ds.getID(), day, deliveryPointID, routeID, visitDate);
                    if (routeStop != null) {
                        return routeStop;
                    } else {
                        // A miss for a specific delivery point is retried with -2, which stands
                        // for all locations.
                        if (deliveryPointID != -1) {
                            // if routeStop is null, check if there is one for deliveryPoint -2 (all locations)
                            // this can be the case for normal delivery-stops
                            routeStop = pdRoute.getRouteStopForCustomerAndDeliveryScheme(
                                    (specificPlantToSearchOn == null || specificPlantToSearchOn.getID() == -1) ? getCurrentPlant().getID()
                                            : specificPlantToSearchOn.getID(), customerID,
                                    ds.getID(), day, -2, routeID, visitDate);
                            if (routeStop != null) {
                                return routeStop;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the route stop that is available for the customer at the specified date.
     *
     * @param visitDate the date that should be equal to the delivery date.
     * @param customerID the customer for which the date is collected.
     * @param deliveryPointID the delivery point for which the date is collected.
     * @return a Stop that is active at the specidied date or null if none found.
     */
    public Stop getStopForCustomerDeliveryPointDate(Date visitDate, long customerID, long deliveryPointID, long processBuID) throws ServerArchipelException {
        return pdStop.getStopForCustomerForDate(customerID, visitDate, false, deliveryPointID, processBuID);
    }

    /**
     * Returns true if for the year and week the specified frequency and offset give the delivery week. Returnfalse otherwise.
     *
     * @param year the year whereto the week belongs.
     * @param week the number of the week within its year.
     * @param frequency indication of the frequency of the week.
     * @param offset indication of offset in weeks of the frequency.
     * @return true if the week is a delivery week with specified frequency and offset.
     */
    public boolean isWeekDeliveryWeek(int year, int week, int frequency, int offset) {
        // frequency 1 means every week
        if (frequency == 1) {
            return true;
        }
        DatabaseSettingsCache dbCache = Main.getBean(DatabaseSettingsCache.class);
        int referenceWeek = dbCache.getReferenceWeek();
        int referenceYear = dbCache.getReferenceYear();
        int firstWeek = DeliverySchemeProceduresUtil.getFirstDeliveryWeekForYear(referenceWeek, referenceYear, year,
                frequency, offset);
        // A first delivery week equal to the frequency is treated as 0, so stepping down by the
        // frequency reaches it exactly. Example: frequency 2 with first week 2 gives 0; week 6
        // steps down 6, 4, 2, 0 and matches.
        if (firstWeek == frequency) {
            firstWeek = 0;
        }
        // Subtracts the frequency until the week is at or below the first week; the week qualifies
        // only if it lands exactly on it. Example: frequency 3, first week 1: week 7 gives 4, then
        // 1 (match); week 8 gives 5, 2, -1 (no match).
        while (week > firstWeek) {
            week = week - frequency;
        }
        return (week == firstWeek);
    }

    /**
     * Checks whether the week of the date is a delivery week of the <code>DeliveryScheme</code>.
     *
     * @param ds the delivery scheme to check.
     * @param date the date on which to check.
     * @return <code>true</code> if the delivery scheme is active <code>false</code> otherwise.
     */
    public boolean isDeliverySchemeActive(DeliveryScheme ds, Date date) {
        return isWeekDeliveryWeek(ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date),
                ds.getFrequency(), ds.getOffsetWeek());
    }

    /**
     * Returns if the customer has to be visited until end of week of given date.
     *
     * @param visitDate           date of visit
     * @param customerID          customer to check
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @return true if visited or false otherwise
     * @throws ServerArchipelException
     */
    public boolean isCustomerVisitedByEndOfWeek(Date visitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
        if (visitDate == null) {
            return false;
        }
        // Checks each day from the first to the last day of the week, returning on the first
        // visited day; a failure on one day counts only as "not visited" for that day.
        Date date = ABSDateUtils.getDateFirstDayOfWeek(visitDate);
        Date lastDate = ABSDateUtils.getDateLastDayOfWeek(visitDate);
        boolean visit = false;
        while (ABSDateUtils.compareSQLDates(date, lastDate) <= 0) {
            visit = false;
            try {
                visit = isCustomerVisited(date, customerID, checkNonBusinessDays);
            } catch (Exception ex) {
                visit = false;
            }
            if (visit) {
                return true;
            }
            date = ABSDateUtils.getDatePlusDays(date, 1);
        }
        return false;
    }

    /**
     * This method returns a <code>boolean</code> value which indicates whereas the <code>Date</code> is in the
     * <code>DeliveryScheme</code> collection. True is returned if the <code>Date</code> is in the collection of the
     * <code>DeliveryScheme</code>s and false otherwise.
     *
     * @param visitDate the date which must be controlled.
     * @param customerID the customer that must be controlled.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @return a <code>boolean</code>. True if the bday is in the collection and false otherwise.
     */
    public boolean isCustomerVisitedOrHasMovedInStop(Date visitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
        return isCustomerVisitedOrHasMovedInStop(visitDate, customerID, checkNonBusinessDays, true);
    }

    /**
     * This method returns a <code>boolean</code> value which indicates whereas the <code>Date</code> is in the
     * <code>DeliveryScheme</code> collection. True is returned if the <code>Date</code> is in the collection of the
     * <code>DeliveryScheme</code>s and false otherwise.
     *
     * @param visitDate the date which must be controlled.
     * @param customerID the customer that must be controlled.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @param weekCheck whether to do the week calculation
     * @return a <code>boolean</code>. True if the bday is in the collection and false otherwise.
     */
    public boolean isCustomerVisitedOrHasMovedInStop(Date visitDate, long customerID, boolean checkNonBusinessDays,
            boolean weekCheck) throws ServerArchipelException {
        // DELIVERYDETERMINATION is 0 when the setting cannot be read; only the value 1 enables
        // tolerant errors and the moved-in-stop fallback.
        int deliveryDetermination = 0;
        try {
            deliveryDetermination = getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "DELIVERYDETERMINATION");
        }
        boolean isVisited = false;
        try {
            if (!weekCheck) {
                isVisited = isCustomerVisited(visitDate, customerID, checkNonBusinessDays);
            } else {
                isVisited = isCustomerVisitedByEndOfWeek(visitDate, customerID, checkNonBusinessDays);
            }
        } catch (ServerArchipelException e) {
            // Errors such as a non-business date or a day without a scheme are thrown unless
            // delivery determination is 1, where they count as "not visited".
            if (deliveryDetermination != 1) {
                throw e;
            }
            isVisited = false;
        }
        if (isVisited) {
            return true;
        }
        if (deliveryDetermination == 1) {
            // A moved-in stop from the visit date onward, across all delivery points (-2), also
            // counts as a visit.
            Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(visitDate, null, customerID, -2);
            if (nextStopMovedIn != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method returns a <code>boolean</code> value which indicates whereas the <code>Date</code> is in the
     * <code>DeliveryScheme</code> collection. True is returned if the <code>Date</code> is in the collection of the
     * <code>DeliveryScheme</code>s and false otherwise.
     *
     * @param visitDate the date which must be controlled.
     * @param customerID the customer that must be controlled.
     * @param checkNonBusinessDays if <code>true</code> then the non business days are also counted.
     * @return a <code>boolean</code>. True if the bday is in the collection and false otherwise.
     */
    public boolean isCustomerVisited(Date visitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
        if (visitDate == null) {
            return false;
        }
        int visitWeek = ABSDateUtils.getWeekNumber(visitDate);
        int visitDay = ABSDateUtils.getABSDayOfWeek(visitDate);
        int visitYear = ABSDateUtils.getYearNumberOfWeek(visitDate);

        // A non-business date throws instead of returning false, so callers can tell the reason
        // apart from "no delivery this week".
        if (checkNonBusinessDays) {
            ArrayList<Date> dates = new ArrayList<Date>();
            dates.add(visitDate);
            ArrayList nbd = pdNonBusinessDay.areDatesNonBusinessDatesForCustomer(customerID, dates);
            if ((nbd != null) && (nbd.size() == 1)) {
                ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryScheme_Res", getCurrentLocale());
                String msg = res.getString("msgNonBusinessDate");
                throw new ServerArchipelException(msg, msg);
            }
        }
        ArrayList delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, visitDay, true);
        if ((delSchemes != null) && (!delSchemes.isEmpty())) {
            Iterator itd = delSchemes.iterator();
            DeliveryScheme ds = null;
            while (itd.hasNext()) {
                ds = (DeliveryScheme) itd.next();
                if (isWeekDeliveryWeek(visitYear, visitWeek, ds.getFrequency(), ds.getOffsetWeek())) {
                    return true;
                }
            }
        } else {// if no delivery schemes found at that day
            ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryScheme_Res", getCurrentLocale());
            String msg = res.getString("msgNoDeliverySchemeForDate");
            throw new ServerArchipelException(msg, msg);
        }
        return false;
    }

    /**
     * This method gives us the date for a delivery scheme which must be visited after the given date.
     *
     * @param ds the <code>DeliveryScheme</code> for which we search the visit date.
     * @param dayno the <code>Integer</code> the day number for which we search the date.
     * @param currentDate a <code>Date</code> value for which we search the visitDate on the delivery scheme.
     * @return a <code>Date</code> whose week is the next delivery week as in the DeliveryScheme.
     */
    protected Date getVisitDate(DeliveryScheme ds, Integer dayno, java.util.Date currentDate) {
        // instantiate stuff
        int currentWeek = ABSDateUtils.getWeekNumber(currentDate);
        int currentDay = ABSDateUtils.getABSDayOfWeek(currentDate);
        int currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);
        int weeksInYear = ABSDateUtils.getWeeksInYear(currentYear);
        // if compareDay is after the weekNumber that we now handle then look this day also because it is easier
        // (starts better at next possible day)
        int compareWeek;
        if (ABSDateUtils.compareSQLDates(
                ABSDateUtils.getDateFromYearWeekDay(currentYear, currentWeek,
                        ABSDateUtils.fromABSToJavaDayOfWeek(currentDay)),
                ABSDateUtils.getDateFromYearWeekDay(currentYear, currentWeek,
                        ABSDateUtils.fromABSToJavaDayOfWeek(dayno))) > 0) {
            compareWeek = currentWeek + 1;
        } else {
            compareWeek = currentWeek;
        }
        int compareYear;
        // Moving past the last week of the year wraps to week 1 of the next week-year.
        if (compareWeek > weeksInYear) {
            compareWeek = 1;
            compareYear = currentYear + 1;
        } else {
            compareYear = currentYear;
        }
        // get the delivery weeks that are now in the NEXT year or the SAME
        int referenceWeek = databaseSettingsCache.getReferenceWeek();
        int referenceYear = databaseSettingsCache.getReferenceYear();
        ArrayList delWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, compareYear,
                ds.getFrequency(), ds.getOffsetWeek());
        // if there are no more delivery weeks, then go to next year, week 1
        if ((delWeeks == null) || (delWeeks.isEmpty())) {
            compareYear++;
            compareWeek = 1;
            delWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, compareYear,
                    ds.getFrequency(), ds.getOffsetWeek());
        }
        // retrieve next delivery week after compareWeek
        int nextDelWeek = getDeliveryWeek(delWeeks, compareWeek);
        if (nextDelWeek == 0) { // no next delivery week found, go to next year, week 1
            compareYear++;
            compareWeek = 1;
            delWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, compareYear,
                    ds.getFrequency(), ds.getOffsetWeek());
            nextDelWeek = getDeliveryWeek(delWeeks, compareWeek);
        }
        // set date
        if (nextDelWeek > 0) {
            Calendar cd = ABSCalendar.getInstance();
            cd.set(Calendar.YEAR, compareYear);
            cd.set(Calendar.WEEK_OF_YEAR, nextDelWeek);
            cd.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(dayno.intValue()));
            return new Date(cd.getTime().getTime());
        } else { // no date was found for delivery scheme
            // Null when no delivery week is found even in the next year; callers must handle a
            // null date.
            return null;
        }
    }

    /**
     * Returns the next delivery date for the given StandardDeliveryLine which is either equal or exactly after the given date.
     *
     * @param startingDate the starting date for searching the next delivery date.
     * @param ds the delivery scheme for which we calculate the delivery dates.
     * @param sdl the standard delivery line.
     * @param checkNonBusinessDays if <code>true</code> then the non business days will also be checked, otherwise not the
     *            Non business days will be ignored.
     * @param customerID the customer for which we calculate the next delivery date.
     * @return a Date object representing the next delivery date after the given starting date and exactly for the given
     *         StandardDeliveryLine object.
     */
    public Date getNextDeliveryDate(Date startingDate, DeliveryScheme ds, StandardDeliveryLine sdl,
            boolean checkNonBusinessDays, long customerID) throws ServerArchipelException {
        return getNextDeliveryDate(startingDate, ds, sdl, checkNonBusinessDays, customerID, true);
    }

    /**
     * Returns the next delivery date for the given StandardDeliveryLine after the given date.
     *
     * @param startingDate the starting date for searching the next delivery date.
     * @param ds the delivery scheme for which we calculate the delivery dates.
     * @param sdl the standard delivery line.
     * @param checkNonBusinessDays if <code>true</code> then the non business days will also be checked, otherwise not the
     *            Non business days will be ignored.
     * @param customerID the customer for which we calculate the next delivery date.
     * @param checkTempStopOnValidDate if <code>true</code> then it will also be checked if the given date is also temp stopped.
     * @return a Date object representing the next delivery date after the given starting date and exactly for the given
     *         StandardDeliveryLine object.
     */
    public Date getNextDeliveryDate(Date startingDate, DeliveryScheme ds, StandardDeliveryLine sdl,
            boolean checkNonBusinessDays, long customerID, boolean checkTempStopOnValidDate) throws ServerArchipelException {
        return getNextDeliveryDate(startingDate, ds, sdl, checkNonBusinessDays, customerID, checkTempStopOnValidDate, false);
    }

    /**
     * Returns the next delivery date for the given StandardDeliveryLine after (or on) the given date.
     *
     * @param startingDate the starting date for searching the next delivery date.
     * @param ds the delivery scheme for which we calculate the delivery dates.
     * @param sdl the standard delivery line.
     * @param checkNonBusinessDays if <code>true</code> then the non business days will also be checked, otherwise not the
     *            Non business days will be ignored.
     * @param customerID the customer for which we calculate the next delivery date.
     * @param checkTempStopOnValidDate if <code>true</code> then it will also be checked if the given date is also temp stopped.
     * @param includeStartDate can the starting date also returned as the next delivery date
     * @return a Date object representing the next delivery date after the given starting date and exactly for the given
     *         StandardDeliveryLine object.
     */
    public Date getNextDeliveryDate(Date startingDate, DeliveryScheme ds, StandardDeliveryLine sdl,
            boolean checkNonBusinessDays, long customerID, boolean checkTempStopOnValidDate, boolean includeStartDate) throws ServerArchipelException {
        try {
            // A line without amounts has no delivery days, so there is no next date.
            if (sdl.getAllAmounts() == null) {
                return null;
            }
            int startingWeek = ABSDateUtils.getWeekNumber(startingDate);
            int startingYear = ABSDateUtils.getYearNumberOfWeek(startingDate);
            int innitialStartingYear = startingYear;

            Season season = sdl.getSeason();

            ArrayList deliveryWeeks = null;
            int referenceWeek = databaseSettingsCache.getReferenceWeek();
            int referenceYear = databaseSettingsCache.getReferenceYear();
            // search over several years, the search can start in the last weeks of december
            while ((startingYear - innitialStartingYear) < NO_OF_YEARS_IN_FUTURE_TO_SEARCH_FOR) {

                deliveryWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, startingYear,
                        ds.getFrequency(), ds.getOffsetWeek());

                if ((deliveryWeeks != null) && (!deliveryWeeks.isEmpty())) {
                    Iterator itDeliveryWeeks = deliveryWeeks.iterator();
                    while (itDeliveryWeeks.hasNext()) {
                        int week = ((Integer) itDeliveryWeeks.next()).intValue();
                        // A week must be at or after the start week and inside the line's season,
                        // when it has one.
                        if (week >= startingWeek && (season == null || season.containsWeek(week))) {
                            // Days are tried in the line's amount order; the first valid day wins,
                            // which is the earliest only if the amounts are sorted by day.
                            Iterator itAmounts = sdl.getAllAmounts().iterator();
                            while (itAmounts.hasNext()) {
                                AmountPerDay apd = (AmountPerDay) itAmounts.next();
                                int day = apd.getDayNumber();
                                Calendar cal = ABSCalendar.getInstance();
                                cal.set(Calendar.YEAR, startingYear);
                                cal.set(Calendar.WEEK_OF_YEAR, week);
                                cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day));
                                Date date = new Date(cal.getTime().getTime());

                                boolean isValidDate;
                                if (includeStartDate) {
                                    isValidDate = ABSDateUtils.compareSQLDates(startingDate, date) <= 0;
                                } else {
                                    isValidDate = ABSDateUtils.compareSQLDates(startingDate, date) < 0;
                                }
                                // Temporary stops (by year-week, week or date) rule out a date
                                // only when checkTempStopOnValidDate is set.
                                if (checkTempStopOnValidDate && isValidDate) {
                                    isValidDate = (!sdl.hasYearWeekStop(date)) && (!sdl.hasWeekStop(date))
                                            && (!sdl.hasDateStop(date));
                                }
                                if (isValidDate && checkNonBusinessDays) {
                                    ArrayList<Date> dates = new ArrayList<Date>();
                                    dates.add(date);
                                    ArrayList nbd = pdNonBusinessDay.areDatesNonBusinessDatesForCustomer(customerID, dates);
                                    isValidDate = isValidDate && (nbd.isEmpty());
                                }
                                if (isValidDate) {
                                    return date;
                                }
                            }
                        }
                    }
                    startingYear++;
                    startingWeek = 1;
                } else {
                    startingYear++;
                    startingWeek = 1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return null;
    }

    /**
     * Returns the next delivery date for the given StandardDeliveryLine which is either equal or exactly after the given date.
     *
     * @param ds the delivery scheme for which we calculate the delivery dates.
     * @param plant the plant
     * @param customerID the customer for which we calculate the next delivery date.
     * @param plpc ProductListPerCustomer
     * @param typeOfMerchandise the type of merchandise
     * @return a Date object representing the next delivery date for the given StandardDeliveryLine
     */
    public Date getNextDeliveryDateAccordingToDeliveryScheme(DeliveryScheme ds, Plant plant, long customerID,
            ProductListPerCustomer plpc, int typeOfMerchandise) throws ServerArchipelException {
        return getNextDeliveryDateAccordingToDeliveryScheme(ds, plant, customerID, plpc, typeOfMerchandise,
                Date.valueOf(LocalDate.now()));
    }

    public Date getNextDeliveryDateAccordingToDeliveryScheme(DeliveryScheme ds, Plant plant, long customerID,
            ProductListPerCustomer plpc, int typeOfMerchandise, Date currentDate) throws ServerArchipelException {
        // DELIVERYDAYS_US chooses the product-list delivery days, limited to types 'B' and 'D'
        // that have a matching standard delivery line; otherwise the scheme's own next day is
        // used.
        boolean deliveryDaysUS = getBooleanSettingValue(plant, "DELIVERYDAYS_US");
        pdDeliveryScheme.loadInfo(ds);

        int currentWeek = ABSDateUtils.getWeekNumber(currentDate);
        int currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);

        int currentDay = ABSDateUtils.getABSDayOfWeek(currentDate);
        // The scheme's delivery week for today's weekday decides whether a delivery can still fall
        // in the current week.
        Date date = getVisitDate(ds, currentDay, currentDate);
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);

        if (currentWeek == week && currentYear == year) {

            if (deliveryDaysUS) {
                ArrayList days = pdProductListPerCustomer.loadDeliveryDays(plpc.getID(), false);
                if (days != null) {
                    Iterator it = days.iterator();
                    while (it.hasNext()) {
                        DeliveryDay dd = (DeliveryDay) it.next();
                        if (plpc.getProduct() != null && plpc.getSizeDefinition() != null
                                && plpc.getFinishingMethod() != null
                                && pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDayAndProduct(customerID,
                                        ds.getID(), dd.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                                        plpc.getFinishingMethod().getID())) {
                            // In the current week only days strictly after today qualify.
                            if (dd.getDayNumber() > currentDay && (dd.getDeliveryType() == 'B' || dd.getDeliveryType() == 'D')) {
                                return ABSDateUtils.getDateFromYearWeekDay(year, week,
                                        ABSDateUtils.fromABSToJavaDayOfWeek(dd.getDayNumber()));
                            }
                        }
                    }
                }
            } else {
                int day = pdCustomerDeliveryScheme.getNextDeliveryDay(customerID, ds.getID(), typeOfMerchandise, currentDay);
                if (day > 0) {
                    return ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(day));
                }
            }

            // Jumps to the Monday of next week (7 - day + 1 days ahead; from Wednesday, day 3,
            // that is 5 days) and takes the scheme's next delivery week from there.
            date = getVisitDate(ds, 1, ABSDateUtils.getDatePlusDays(currentDate, 7 - currentDay + 1));
            year = ABSDateUtils.getYearNumberOfWeek(date);
            week = ABSDateUtils.getWeekNumber(date);
        }

        if (currentWeek != week || currentYear != year) {

            if (deliveryDaysUS) {
                ArrayList days = pdProductListPerCustomer.loadDeliveryDays(plpc.getID(), false);
                if (days != null) {
                    Iterator it = days.iterator();
                    while (it.hasNext()) {
                        DeliveryDay dd = (DeliveryDay) it.next();
                        if (plpc.getProduct() != null && plpc.getSizeDefinition() != null
                                && plpc.getFinishingMethod() != null
                                && pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDayAndProduct(customerID,
                                        ds.getID(), dd.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                                        plpc.getFinishingMethod().getID())) {
                            if (dd.getDeliveryType() == 'B' || dd.getDeliveryType() == 'D') {
                                return ABSDateUtils.getDateFromYearWeekDay(year, week,
                                        ABSDateUtils.fromABSToJavaDayOfWeek(dd.getDayNumber()));
                            }
                        }
                    }
                }
            } else {
                // A current day of 0 asks for the first delivery day of the week, since any later
                // week has no earlier-day limit.
                int day = pdCustomerDeliveryScheme.getNextDeliveryDay(customerID, ds.getID(), typeOfMerchandise, 0);
                if (day > 0) {
                    return ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(day));
                }
            }
        }
        return null;
    }

    /**
     * Returns a Hashtable with the delivered amount per week of the given year for the given StandardDeliveryLine.
     *
     * @param startingYear the year for which we calculate the amounts.
     * @param sdl the standard delivery line.
     * @param checkNonBusinessDays if <code>true</code> then the non business days will be checked, otherwise not the Non
     *            business days will be ignored.
     * @param customerID the customer for which we collect the amounts.
     * @param checkTempStopOnValidDate if <code>true</code> then the temp stopped days will also be checked, otherwise the
     *            stopped days are ignored
     * @param weekAmounts a Hashtable object containing the delivered amount per week of the year.
     * @return a Hashtable object containing the delivered amount per week of the year.
     */
    public Hashtable getDeliveredAmountsPerWeek(int startingYear, StandardDeliveryLine sdl, boolean checkNonBusinessDays,
            long customerID, boolean checkTempStopOnValidDate, Hashtable weekAmounts) throws ServerArchipelException {
        try {
            DeliveryScheme ds = sdl.getDeliveryScheme();
            if (ds == null) {
                return weekAmounts;
            }
            if (sdl.getAllAmounts() == null) {
                return weekAmounts;
            }
            int startingWeek = 1;
            Season season = sdl.getSeason();

            ArrayList deliveryWeeks = null;
            int referenceWeek = databaseSettingsCache.getReferenceWeek();
            int referenceYear = databaseSettingsCache.getReferenceYear();
            deliveryWeeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, startingYear,
                    ds.getFrequency(), ds.getOffsetWeek());
            if ((deliveryWeeks == null) || (deliveryWeeks.isEmpty())) {
                return weekAmounts;
            }

            Iterator itDeliveryWeeks = deliveryWeeks.iterator();
            int week = 0;
            while (itDeliveryWeeks.hasNext()) {
                week = ((Integer) itDeliveryWeeks.next()).intValue();
                // Only the year passed in is counted, from week 1; the season filter applies as in
                // the next-date search.
                if (week >= startingWeek && (season == null || season.containsWeek(week))) {
                    // instantiate stuff
                    int amount = 0;
                    Iterator itAmounts = sdl.getAllAmounts().iterator();
                    while (itAmounts.hasNext()) {
                        AmountPerDay apd = (AmountPerDay) itAmounts.next();
                        int day = apd.getDayNumber();
                        Calendar cal = ABSCalendar.getInstance();
                        cal.set(Calendar.YEAR, startingYear);
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day));
                        Date date = new Date(cal.getTime().getTime());

                        // Dates outside the line's active-from to inactive dates add nothing to
                        // the total.
                        boolean isValidDate = ABSDateUtils.compareSQLDates(sdl.getDateActive(), date) <= 0
                                && ABSDateUtils.compareSQLDates(sdl.getDateInactive(), date) >= 0;
                        if (checkTempStopOnValidDate && isValidDate) {
                            isValidDate = (!sdl.hasYearWeekStop(date)) && (!sdl.hasWeekStop(date)) && (!sdl.hasDateStop(date));
                        }
                        if (isValidDate && checkNonBusinessDays) {
                            ArrayList<Date> dates = new ArrayList<Date>();
                            dates.add(date);
                            ArrayList nbd = pdNonBusinessDay.areDatesNonBusinessDatesForCustomer(customerID, dates);
                            isValidDate = isValidDate && (nbd.isEmpty());
                        }
                        if (isValidDate) {
                            amount += apd.getAmount();
                        }
                    }
                    // Adds to any amount already stored for the week, so the same table can
                    // collect totals over several lines.
                    Integer val = (Integer) weekAmounts.get(Integer.valueOf(week));
                    if (val != null) {
                        amount += val.intValue();
                    }
                    weekAmounts.put(Integer.valueOf(week), amount);
                }
            }
            return weekAmounts;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return weekAmounts;
        }
    }

    /**
     * Returns the next delivery date for the given StandardDeliveryLine which is either equal or exactly after the given date.
     *
     * @param ds                the delivery scheme for which we calculate the delivery dates.
     * @param customerID        the customer for which we calculate the next delivery date.
     * @param typeOfMerchandise the type of merchandise
     * @param currentDate       the current date that should be used
     * @param departmentID      the department
     * @return a Date object representing the next delivery date for the given StandardDeliveryLine
     */
    public Date getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(DeliveryScheme ds, long customerID,
            int typeOfMerchandise, Date currentDate, long departmentID) throws ServerArchipelException {
        pdDeliveryScheme.load(ds);

        int currentWeek = ABSDateUtils.getWeekNumber(currentDate);
        int currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);

        int currentDay = ABSDateUtils.getABSDayOfWeek(currentDate);
        Date date = getVisitDate(ds, currentDay, currentDate);
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);

        if (currentWeek == week && currentYear == year) {
            int day = pdCustomerDeliveryScheme.getNextDeliveryDay(customerID, ds.getID(), typeOfMerchandise, currentDay,
                    departmentID);
            if (day > 0) {
                return ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(day));
            }

            date = getVisitDate(ds, 1, ABSDateUtils.getDatePlusDays(currentDate, 7 - currentDay + 1));
            year = ABSDateUtils.getYearNumberOfWeek(date);
            week = ABSDateUtils.getWeekNumber(date);
        }

        if (currentWeek != week || currentYear != year) {
            int day = pdCustomerDeliveryScheme.getNextDeliveryDay(customerID, ds.getID(), typeOfMerchandise, 0, departmentID);
            if (day > 0) {
                return ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(day));
            }
        }
        return null;
    }

    /**
     *
     * @param customerID -1 to be ignored ( which will give only default when system is also set to ignore holidays)
     * @param departmentID can be -1 if error should be handled somewhere else and complete schule should be made withotu
     *            returning any errors
     * @param year
     * @param stdDeliveryLine
     * @param languageID
     * @return a map of arrays for the weeks 0 to 54 and the corresponding states for each days of the week: 0=no delivery,
     *         1=delivery, 2=delivery on a non business day, 3=non business day, 4=temporarily stopped,
     *         5=permanently stopped
     */
    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year,
            StandardDeliveryLine stdDeliveryLine, long languageID) {

        // create a new hashmap
        Map<Integer, List<Integer>> hm = new HashMap<Integer, List<Integer>>();

        Language language = new Language(languageID);
        // If loading the language fails, the bare Language with only its ID is kept.
        try {
            if (languageID > 0) {
                language = (Language) helperService.genericLoad(languageID, language.getClass());
            }
        } catch (ServerArchipelException ex) {
        }

        // fill the weeks 0 to 54 with arrays of size 7, containing 0's (which is the regular state if nothing is in it)
        for (int j = 0; j <= 54; j++) {
            List<Integer> days = new ArrayList<Integer>();
            for (int i = 1; i <= 7; i++) {
                days.add(0);
            }
            hm.put(j, days);
        }

        //vraag de nonBusinessDates op van customer en department op
        if (customerID == -1) {
            // Without a customer, the result is the empty grid, all 0.
            return hm;
        }

        try {
            List<NonBusinessDay> nbdates = null;
            // filter nonbusinessdaysmethod to filter out generic if specific
            nbdates = pdNonBusinessDay.getDepartmentCollection(customerID, departmentID, year);

            if (nbdates != null) {

                //overloop deze nonBusinessDates
                Iterator<NonBusinessDay> it = nbdates.iterator();
                while (it.hasNext()) {
                    NonBusinessDay nbd = it.next();

                    // skip close status 3
                    if (nbd.getCloseStatus() == 3) {
                        continue;
                    }

                    Date date = nbd.getNonBusinessDay();
                    // 1 t/m 7
                    int day = ABSDateUtils.getABSDayOfWeek(date);
                    // 1 t/m 52
                    int week = ABSDateUtils.getWeekNumber(date);

                    // A December date in week 1 belongs to the next year's first week, so it is
                    // stored under 54.
                    if (week == 1 && ABSDateUtils.getMonthNumber(date) == 12) {
                        week = 54;
                    }
                    // 1 t/m 52

                    int dYear = ABSDateUtils.getYearNumberOfWeek(date);
                    // A date in the previous week-year goes into week 0.
                    if (dYear == (year - 1)) {
                        week = 0;
                    }// enable calendar for year - 1

                    // haal de array met deze weeknummer op
                    List<Integer> days = hm.get(week);
                    //verwijder omdat je bij add ambeter op daarvoor kan, telkens hij hier komt is hij minstens nonbusinessday
                    days.remove((day - 1));
                    //vul rond positie +1 (day) met een 3 --> mag aangepast worden
                    days.add((day - 1), 3);
                    // hang de array terug in de hashMap
                    hm.put(week, days);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // fill the related lines too
        List<StandardDeliveryLine> stdDeliveryLines = new ArrayList<StandardDeliveryLine>();
        if (stdDeliveryLine != null) {
            stdDeliveryLines.add(stdDeliveryLine);
            if (stdDeliveryLine.getAllRelatedLines() != null) {
                stdDeliveryLines.addAll(stdDeliveryLine.getAllRelatedLines());
            }
        }

        Iterator<StandardDeliveryLine> it = stdDeliveryLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine stdl = it.next();
            DeliveryScheme ds = stdl.getDeliveryScheme();

            if (ds == null) {
                continue;
            }

            //haal deliveryweeks op van deliveryScheme
            ArrayList deliveryweeks = null;
            Season season = stdl.getSeason();
            try {
                pdDeliveryScheme.loadInfo(ds);
                //fill the delweekcollection
                int referenceWeek = databaseSettingsCache.getReferenceWeek();
                int referenceYear = databaseSettingsCache.getReferenceYear();
                deliveryweeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, year, ds.getFrequency(), ds.getOffsetWeek());
                // An empty delivery-week list makes get(0) throw; the catch only prints it, and
                // deliveryweeks keeps the weeks found so far.
                int size = deliveryweeks.size();
                // If the first delivery week equals the frequency, the last week of the previous
                // year is also a delivery week, so week 0 is added when January 1 falls in a week
                // of December or January.
                if (((Integer) deliveryweeks.get(0)) - ds.getFrequency() == 0) {
                    if (ABSDateUtils.getMonthNumberOfWeek(ABSDateUtils.getDateFromYearMonthDay(year, 0, 1)) == 12 || ABSDateUtils.getMonthNumberOfWeek(ABSDateUtils.getDateFromYearMonthDay(year, 0, 1)) == 1) {
                        deliveryweeks.add(0);
                    }
                }
                // If the next delivery after the last one would be week weeksInYear+1, week 1 of
                // next year is added as 54.
                if ((Integer) deliveryweeks.get(size - 1) + ds.getFrequency() == ABSDateUtils.getWeeksInYear(year) + 1) {
                    if (ABSDateUtils.getMonthNumber(ABSDateUtils.getDateFromYearWeekDay(year + 1, 1, 1)) == 12 || ABSDateUtils.getMonthNumber(ABSDateUtils.getDateFromYearWeekDay(year + 1, 1, 1)) == 1) {
                        deliveryweeks.add(54); // could be one week in next year on friday
                    }
                }
                // load season
                if (season != null) {
                    season = (Season) helperService.genericLoad(season.getID(), season.getClass());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //overloop deliveryweeks
            if (deliveryweeks != null && stdl.getAllAmounts() != null) {
                Iterator it2 = stdl.getAllAmounts().iterator();

                while (it2.hasNext()) {
                    AmountPerDay apd = (AmountPerDay) it2.next();
                    // Negative amounts are not drawn in the scheme.
                    if (apd.getAmount() < 0) {
                        continue;
                    }
                    int day = apd.getDayNumber();

                    Iterator it3 = deliveryweeks.iterator();
                    while (it3.hasNext()) {
                        int week = ((Integer) it3.next());
                        if (week == 0) {
                            // Weeks 0 and 54 are checked against the season as the previous year's
                            // last week and as week 1.
                            if (season != null && !season.containsWeek(ABSDateUtils.getWeeksInYear(year - 1))) {
                                continue;
                            }
                        } else if (week == 54) {
                            if (season != null && !season.containsWeek(1)) {
                                continue;
                            }
                        } else {
                            if (season != null && !season.containsWeek(week)) {
                                continue;
                            }
                        }
                        // get the day        
                        Calendar cal = ABSCalendar.getInstance();
                        cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day));
                        if (week == 54) {
                            cal.set(Calendar.WEEK_OF_YEAR, 1);
                            cal.set(Calendar.YEAR, year + 1);
                        } else if (week == 0) {
                            cal.set(Calendar.WEEK_OF_YEAR, ABSDateUtils.getWeeksInYear(year - 1));
                            cal.set(Calendar.YEAR, year - 1);
                        } else {
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            cal.set(Calendar.YEAR, year);
                        }
                        Date date = new Date(cal.getTime().getTime());

                        // if date falls after the active till date of the delivery scheme or before the active from
                        // date the something is wrong and the date is invalid
                        boolean check = ABSDateUtils.compareSQLDates(stdl.getDateActive(), date) <= 0
                                && ABSDateUtils.compareSQLDates(stdl.getDateInactive(), date) >= 0;
                        //kijk na of stopped op die datum
                        boolean tempStop = (stdl.hasYearWeekStop(date)) || (stdl.hasDateStop(date));//wk & t /m
                        boolean permStop = stdl.hasWeekStop(date);//w
                        boolean check2 = (check && (!tempStop) && (!permStop));
                        // 0 t/m 6
                        if (permStop && check) {
                            List<Integer> days = hm.get(week);
                            days.remove((day - 1));
                            days.add((day - 1), 5);
                            hm.put(week, days);
                        } else if (tempStop&&check) {
                            if (hm.get(week).get(day - 1).intValue()!= 5) {
                                List<Integer> days = hm.get(week);
                                days.remove((day - 1));
                                days.add((day - 1), 4);
                                hm.put(week, days);
                            }
                        } else if (check2) {
                            if (hm.get(week).get(day - 1) == 3) {
                                List<Integer> days = hm.get(week);
                                days.remove((day - 1));
                                days.add((day - 1), 2);
                                hm.put(week, days);
                            }
                            if (hm.get(week).get(day - 1) == 0) {
                                List<Integer> days = hm.get(week);
                                days.remove((day - 1));
                                days.add((day - 1), 1);
                                hm.put(week, days);
                            }
                        }
                    }
                }
            }
        }
        return hm;
    }

    /**
     * Calculates the visit scheme of a customer for a year.
     *
     * @param year
     * @param customer
     * @param departmentID
     * @param distributionPointID
     * @param checkStops boolean to check and add also for each day when creating a new order if a stop is needed. Extra
     *            calculations have to be done per period, so it costs a little when there are a lot of stops.
     * @param checkStopsWithoutDistributionPoint also stops that are not linked to a distribution point or stops of another site
     * @return a map of arrays for the weeks 0 to 54 and the corresponding states for each days of the week: 0=no delivery,
     *         1=delivery, 2=delivery on a non business day, 3=non business day, 4=stop present
     */
    public Map<Integer, List<Integer>> calculateVisitScheme(int year, Customer customer, long departmentID,
            long distributionPointID, boolean checkStops, boolean checkStopsWithoutDistributionPoint) {

        if (customer == null) {
            return null;
        }

        long customerID = customer.getID();
        Route route = null;
        List<NonBusinessDay> nbdates = null;
        int deliveryDay = -1;
        // departmentID greater than 0 limits the marked days to the department's delivery days.
        boolean onlyDepartmentDays = departmentID > 0;
        boolean garmentVisitDaysOnly = false;

        // create a new hashmap
        Map<Integer, List<Integer>> hm = new HashMap<Integer, List<Integer>>();

        // fill the weeks 0 to 54 with arrays of size 7, containing 0's (which is the regular state if nothing is in it)
        for (int j = 0; j <= 54; j++) {
            List<Integer> days = new ArrayList<Integer>();
            for (int i = 1; i <= 7; i++) {
                days.add(0);
            }
            hm.put(j, days);
        }

        try {
            // Department-specific non-business days are used when a department is given, otherwise
            // the customer's own.
            if (customerID > 0 && departmentID > 0 && year > 0) {
                // filter nonbusinessdaysmethod to filter out specific first if specific exists
                nbdates = pdNonBusinessDay.getDepartmentCollection(customerID, departmentID, year);
            } else if (customerID > 0 && year > 0) {
                // filter nonbusinessdaysmethod to filter out specific first if specific exists
                nbdates = pdNonBusinessDay.getCustomerCollection(customerID, year);
            }

            if (nbdates != null) {

                // overloop deze nonBusinessDates
                Iterator<NonBusinessDay> it = nbdates.iterator();
                while (it.hasNext()) {
                    NonBusinessDay nbd = it.next();

                    // skip close status 3
                    if (nbd.getCloseStatus() == 3) {
                        continue;
                    }

                    Date date = nbd.getNonBusinessDay();
                    // 1 t/m 7
                    int day = ABSDateUtils.getABSDayOfWeek(date);
                    // 1 t/m 52
                    int week = ABSDateUtils.getWeekNumber(date);

                    if (week == 1 && ABSDateUtils.getMonthNumber(date) == 12) {
                        week = 54;
                    }
                    // 1 t/m 52
                    int dYear = ABSDateUtils.getYearNumberOfWeek(date);
                    if (dYear == (year - 1)) {
                        week = 0;
                    }// enable calendar for year - 1

                    // haal de array met deze weeknummer op
                    List<Integer> days = hm.get(week);
                    //verwijder omdat je bij add ambeter op daarvoor kan, telkens hij hier komt is hij minstens nonbusinessday
                    days.remove((day - 1));
                    //vul rond positie +1 (day) met een 3 --> mag aangepast worden
                    days.add((day - 1), 3);
                    // hang de array terug in de hashMap
                    hm.put(week, days);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // keep only the active delivery schemes
        List cdsList = (List) customer.getAllDeliverySchemes().clone();
        for (int j = 0; j < cdsList.size(); j++) {
            Object o = cdsList.get(j);
            if (!(o instanceof CustomerDeliveryScheme)) {
                break;
            }
            CustomerDeliveryScheme cds = (CustomerDeliveryScheme) o;
            if (!cds.isActive()) {
                cdsList.remove(cds);
                j--;
                continue;
            }
            // deliveryDay and route are fixed at -1 and null here, so only the active filter has
            // an effect.
            if (deliveryDay != -1) {
                if (cds.getDay().getDayNumber() != deliveryDay) {
                    cdsList.remove(cds);
                    j--;
                    continue;
                }
            }
            if (route != null) {
                if (route.getDeliveryScheme().getID() != cds.getID()) {
                    cdsList.remove(cds);
                    j--;
                    continue;
                }
            }
        }
        List deliverySchemes = transformCustomerDeliverySchemeCollection(cdsList);
        // set the active days of the deliverySchemes
        if (deliverySchemes != null && !deliverySchemes.isEmpty()) {
            CustomerDeliverySchemePerWeek cdsw = null;
            DeliveryScheme ds = null;
            ArrayList deliveryweeks = null;
            ArrayList depDays = null;

            // get possible department days
            if (onlyDepartmentDays && departmentID > 0) {
                try {
                    depDays = pdDepartment.loadDeliveryDays(departmentID);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

            Iterator it = deliverySchemes.iterator();
            while (it.hasNext()) {

                cdsw = (CustomerDeliverySchemePerWeek) it.next();
                ds = cdsw;
                deliveryweeks = null;
                try {
                    // fill the delweekcollection
                    int referenceWeek = databaseSettingsCache.getReferenceWeek();
                    int referenceYear = databaseSettingsCache.getReferenceYear();
                    deliveryweeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, year, ds.getFrequency(), ds.getOffsetWeek());
                    int size = deliveryweeks.size();
                    // the first time that there is no 0 inside and week starts on monday it should be added !
                    if ((Integer) deliveryweeks.get(0) - ds.getFrequency() == 0) {
                        if (ABSDateUtils.getMonthNumberOfWeek(ABSDateUtils.getDateFromYearMonthDay(year, 0, 1)) == 12
                                || ABSDateUtils.getMonthNumberOfWeek(ABSDateUtils.getDateFromYearMonthDay(year, 0, 1)) == 1) {
                            deliveryweeks.add(0);
                        }
                    }
                    if ((Integer) deliveryweeks.get(size - 1) + ds.getFrequency() == ABSDateUtils.getWeeksInYear(year) + 1) {
                        if (ABSDateUtils.getMonthNumber(ABSDateUtils.getDateFromYearWeekDay(year + 1, 1, 1)) == 12
                                || ABSDateUtils.getMonthNumber(ABSDateUtils.getDateFromYearWeekDay(year + 1, 1, 1)) == 1) {
                            deliveryweeks.add(54); // could be one week in next year on friday
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }

                if (deliveryweeks == null || cdsw.getAllDays() == null) {
                    continue;
                }
                ArrayList deliveryDays = cdsw.getAllDays();

                //overloop deliveryweeks
                Iterator it2 = deliveryDays.iterator();
                while (it2.hasNext()) {
                    Day day = (Day) it2.next();
                    boolean dayFound = false;
                    if (onlyDepartmentDays && depDays != null && !depDays.isEmpty()) {
                        Iterator itDepDays = depDays.iterator();
                        while (!dayFound && itDepDays.hasNext()) {
                            Day depDay = (Day) itDepDays.next();
                            dayFound = (depDay.getID() == day.getID());
                        }
                    }
                    // With a department filter, a day not among the department days is skipped,
                    // including when the department has no days loaded.
                    if (onlyDepartmentDays && !dayFound) {
                        continue;
                    }
                    // are only garmentdeliverydays allowed
                    // customer.getGarmentDeliveryDays() could be replaced by PDProductListPerCustomer
                    dayFound = false;
                    if (garmentVisitDaysOnly && customer.getGarmentDeliveryDays() != null) {
                        Iterator itGarmDays = customer.getGarmentDeliveryDays().iterator();
                        while (!dayFound && itGarmDays.hasNext()) {
                            DeliveryDay garmDay = (DeliveryDay) itGarmDays.next();
                            dayFound = (garmDay.getID() == day.getID());
                        }
                    }
                    if (garmentVisitDaysOnly && !dayFound) {
                        continue;
                    }
                    Iterator it3 = deliveryweeks.iterator();
                    while (it3.hasNext()) {
                        int week = ((Integer) it3.next());
                        // get the day        
                        Calendar cal = ABSCalendar.getInstance();
                        cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day.getDayNumber()));
                        if (week == 54) {
                            cal.set(Calendar.WEEK_OF_YEAR, 1);
                            cal.set(Calendar.YEAR, year + 1);
                        } else if (week == 0) {
                            cal.set(Calendar.WEEK_OF_YEAR, ABSDateUtils.getWeeksInYear(year - 1));
                            cal.set(Calendar.YEAR, year - 1);
                        } else {
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            cal.set(Calendar.YEAR, year);
                        }
                        Date date = new Date(cal.getTime().getTime());

                        // if date falls after the active till date of the delivery scheme or before the active from
                        // date then it must not be in the return value
                        if (ABSDateUtils.compareSQLDates(customer.getDateActive(), date) <= 0
                                && ABSDateUtils.compareSQLDates(customer.getDateInactive(), date) >= 0) {
                            // vul rond positie week en day met een 1 ( of 2 als hij niet mag)
                            if (hm.get(week) != null && (hm.get(week).get(day.getDayNumber() - 1) == 3)) {
                                List<Integer> days = hm.get(week);
                                days.remove((day.getDayNumber() - 1));
                                days.add((day.getDayNumber() - 1), 2);
                                hm.put(week, days);
                            }
                            if (hm.get(week) != null && (hm.get(week).get(day.getDayNumber() - 1) == 0)) {
                                List<Integer> days = hm.get(week);
                                days.remove((day.getDayNumber() - 1));
                                days.add((day.getDayNumber() - 1), 1);
                                hm.put(week, days);
                            }
                        }
                    }
                }
            }
        }

        if (checkStops || checkStopsWithoutDistributionPoint) {
            HashMap weeksFromStops = new HashMap();

            // fill the weeks 1 to 54 with arrays of size 7, containing 0's (which is the regular state if nothing is in it)
            for (int j = 1; j <= 54; j++) {
                ArrayList days = new ArrayList();
                for (int i = 1; i <= 7; i++) {
                    days.add(0);
                }
                weeksFromStops.put(j, days);
            }
            try {
                ArrayList stops = pdStop.getStatusFromStopsForDateField(distributionPointID, customerID, year,
                        checkStopsWithoutDistributionPoint, -1);
                Stop stop = null;

                // instead of looping again over cdsw, check for each stop if it may be stopped or not when order would be added. 
                Iterator it = stops.iterator();

                //reset when different week
                ArrayList<Boolean> changedColors = new ArrayList<Boolean>(7);
                for (int i = 0; i < 7; i++) {
                    changedColors.add(false);
                }
                int prevWeek = -1;

                Date prevDrivingDate = null;
                int prevStopStatus = -1;
                while (it.hasNext()) {
                    stop = (Stop) it.next();
                    int stopStatus = stop.getStatus();
                    Date drivingDate = stop.getRouteControl().getDrivingDate();
                    Date originalDate = stop.getRouteControl().getOriginalDrivingDate();
                    boolean notRegularStop = (stop.getRouteStop() == null);

                    int day = ABSDateUtils.getABSDayOfWeek(drivingDate);
                    // 1 t/m 52
                    int week = ABSDateUtils.getWeekNumber(drivingDate);
                    if (week == 1 && ABSDateUtils.getMonthNumber(drivingDate) == 12) {
                        week = 54;
                    }

                    // reset changedColors when a new week starts
                    if (week != prevWeek) {
                        for (int i = 0; i < 7; i++) {
                            changedColors.set(i, false);
                        }
                        prevWeek = week;
                    }

                    int day1 = ABSDateUtils.getABSDayOfWeek(originalDate);
                    // 1 t/m 52
                    int week1 = ABSDateUtils.getWeekNumber(originalDate);
                    if (week1 == 1 && ABSDateUtils.getMonthNumber(originalDate) == 12) {
                        week1 = 54;
                    }

                    // Statuses 1 and 2 mark the driving day 1 unless it repeats the previous
                    // stop's date after a status-0 stop; other statuses mark the day as 2.
                    if (stopStatus != 2 && stopStatus != 1) {
                        if (stopStatus != 3 && !notRegularStop) {
                            // A moved regular stop marks its original day 1 and its new driving
                            // day 2.
                            if (drivingDate.compareTo(originalDate) != 0) {
                                // first increment the original
                                ArrayList days = (ArrayList) weeksFromStops.get(week1);
                                if (!changedColors.get(day1 - 1)) {
                                    days.remove((day1 - 1));
                                    days.add((day1 - 1), 1);
                                }
                                weeksFromStops.put(week1, days);

                                // then enable the current
                                days = (ArrayList) weeksFromStops.get(week);
                                days.remove((day - 1));
                                days.add((day - 1), 2);
                                changedColors.set(day - 1, true);
                                weeksFromStops.put(week, days);
                            } else if (drivingDate.compareTo(originalDate) == 0 && checkStopsWithoutDistributionPoint
                                    && stopStatus == 0) {
                                ArrayList days = (ArrayList) weeksFromStops.get(week);
                                if (!changedColors.get(day - 1)) {
                                    days.remove((day - 1));
                                    days.add((day - 1), 2);
                                }
                                weeksFromStops.put(week, days);
                            }
                        } else {
                            ArrayList days = (ArrayList) weeksFromStops.get(week);
                            days.remove((day - 1));
                            days.add((day - 1), 2);
                            changedColors.set(day - 1, true);
                            weeksFromStops.put(week, days);
                        }
                    } else if (prevDrivingDate == null || drivingDate.compareTo(prevDrivingDate) != 0 || prevStopStatus != 0) {
                        // vul rond positie week en day met een 1
                        ArrayList days = (ArrayList) weeksFromStops.get(week);
                        if (!changedColors.get(day - 1)) {
                            days.remove((day - 1));
                            days.add((day - 1), 1);
                        }
                        weeksFromStops.put(week, days);
                    }
                    prevDrivingDate = drivingDate;
                    prevStopStatus = stopStatus;
                }
                //fill the full hashmap now
                for (int j = 1; j <= 54; j++) {
                    ArrayList days = (ArrayList) hm.get(j);
                    ArrayList daysFromStops = (ArrayList) weeksFromStops.get(j);
                    for (int i = 0; i < 7; i++) {
                        if ((Integer) daysFromStops.get(i) == 1 && (Integer) days.get(i) == 1) {
                            days.remove(i);
                            days.add(i, 0);
                            hm.put(j, days);
                        }
                        if ((Integer) daysFromStops.get(i) == 2) {
                            days.remove(i);
                            days.add(i, 4);
                            hm.put(j, days);
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
        return hm;
    }

    /**
     * Transforms a list of CustomerDeliverySchemes with one item per day into a list with one item per delivery
     * scheme holding all its days and routes.
     *
     * @param data the data to be transformed.
     * @return the transformed collection with the days and routes.
     */
    private List transformCustomerDeliverySchemeCollection(List data) {
        if (data == null) {
            return Collections.emptyList();
        }
        ArrayList newData = new ArrayList();
        Iterator it = data.iterator();
        CustomerDeliverySchemePerWeek cdsw = null; // this is the object to fill
        long previousID = -1;
        while (it.hasNext()) {
            try {
                CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
                // Assumes the input is sorted by scheme ID; rows with the same ID in a row merge
                // into one object with all their days and routes.
                if (cds.getID() != previousID) {
                    if (cdsw != null) { // add previous set to list
                        newData.add(cdsw);
                    }
                    previousID = cds.getID();
                    cdsw = new CustomerDeliverySchemePerWeek();
                    cdsw.setID(cds.getID());
                    cdsw.setCode(cds.getCode());
                    cdsw.setAllDescriptions(cds.getAllDescriptions());
                    cdsw.setFrequency(cds.getFrequency());
                    cdsw.setOffsetWeek(cds.getOffsetWeek());
                }
                if (cdsw != null) {
                    cdsw.addDay(cds.getDay());
                    cdsw.addRoutes(cds.getAllRoutes());
                }
            } catch (ClassCastException ex) {
                return data;
            }
        }
        if (cdsw != null) { // add the last one to list
            newData.add(cdsw);
        }
        return newData;
    }

    /**
     * Returns the next delivery date collected from the list of exchange cart schedules.
     *
     * @param exchangeCartSchedulesList the list with the delivery schemes and time schedules for exchange cart.
     * @return the next delivery date.
     */
    public Date getNextDeliveryDateForExchangeCart(List<ExchangeCartSchedule> exchangeCartSchedulesList) {
        // With an empty list the result is today; a null visit date from any entry makes the
        // comparison fail.
        Date currentDate = Date.valueOf(LocalDate.now());
        Date nextDeliveryDate = currentDate;
        int i = 0;

        for (ExchangeCartSchedule ecs : exchangeCartSchedulesList) {
            Date deliveryDate = getVisitDate(ecs.getDeliveryScheme(), (int) ecs.getDay().getDayNumber(), currentDate);
            if (i == 0) {
                nextDeliveryDate = deliveryDate;
            }

            if (ABSDateUtils.compareSQLDates(deliveryDate, nextDeliveryDate) < 0) {
                nextDeliveryDate = deliveryDate;
            }
            i++;
        }
        return nextDeliveryDate;
    }

    /**
     * The method computes the first possible delivery from the map
     *
     * @param dayOfWeekDeliverySchemePairList list of the customer delivery days with the respective delivery schemes
     * @param visitDatesAndSchemes            the map of delivery dates with the respective delivery schemes
     * @return the first possible delivery date
     */
    private Date computeNextDeliveryDate(List<DTODayOfWeekDeliveryScheme> dayOfWeekDeliverySchemePairList, Map<Date, DeliveryScheme> visitDatesAndSchemes) {
        Map<Date, DeliveryScheme> mapClone = new TreeMap<>(visitDatesAndSchemes);
        // Keeps dates whose ISO weekday (Monday 1 to Sunday 7) and scheme ID match an allowed
        // pair; the earliest of those is returned, or null if none match.
        List<Date> possibleDeliveryDates = mapClone.entrySet().stream().filter(dateAndDeliverySchemePair -> dayOfWeekDeliverySchemePairList.stream().anyMatch(dayOfWeekDeliverySchemePair ->
                DayOfWeek.from(dateAndDeliverySchemePair.getKey().toLocalDate()).getValue() == dayOfWeekDeliverySchemePair.getDayOfWeek() &&
                        dateAndDeliverySchemePair.getValue().getID() == dayOfWeekDeliverySchemePair.getDeliverySchemeID())).map(Map.Entry::getKey).collect(Collectors.toList());
        Optional<Date> deliveryDate = possibleDeliveryDates.stream().min(java.util.Date::compareTo);
        return deliveryDate.isPresent() ? deliveryDate.get() : null;
    }

    /**
     * Returns the first visit date for a customer
     *
     * @param customerID                  the customer ID
     * @param plantID                     the plant ID
     * @param deliveryPointID             the delivery point ID
     * @param departmentID                the department ID
     * @param typeOfMerchandise           the type of merchandise
     * @param checkNonBusinessDays        if <code>true</code> then the non business days are skipped
     * @return the first visit date for customer
     * @throws Exception
     */
    public DTORouteVisitDate getFirstVisitDateForCustomer(Long customerID, long plantID, long deliveryPointID, long departmentID,
                                                          int typeOfMerchandise, boolean checkNonBusinessDays) throws Exception {

        List<DTORouteStopDeliveryScheme> listRS = pdCustomerDeliveryScheme.getActiveDeliverySchemeAndRouteStop(customerID,
                plantID, deliveryPointID);

        // Type 3 uses the visit days of type 1, as in getNextDeliveryDate.
        List<Integer> visitDays = pdCustomer.getVisitDaysOfCustomer(customerID, departmentID, (typeOfMerchandise == 3 ? 1 : typeOfMerchandise));
        ArrayList<Date> nonBusinessDaysForCustomer = null;

        if (checkNonBusinessDays) {
            nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID.longValue(),
                    ABSDateUtils.getYearNumber(Date.valueOf(LocalDate.now())), Date.valueOf(LocalDate.now()));
        }

        List<DTORouteStopDeliveryScheme> filteredListRS = listRS.stream().filter(rs1 -> visitDays
                .contains(rs1.getDrivingDay())).collect(Collectors.toCollection(ArrayList::new));

        Map<Date, DTORouteStopDeliveryScheme> datesList = new HashMap<>();
        for (DTORouteStopDeliveryScheme routeStopDeliverySch: filteredListRS){
            // The search starts at the later of today and the route stop's active-from date.
            Date maxDate = ABSDateUtils.getMaxDate(Date.valueOf(LocalDate.now()),
                    routeStopDeliverySch.getRouteStopDateActive());
            Date nextDeliveryDate = getVisitDate(routeStopDeliverySch.getDeliveryScheme(), routeStopDeliverySch.getDrivingDay(),
                    maxDate);

            int i = 1;
            while(checkNonBusinessDays && (nonBusinessDaysForCustomer != null)
                    && ABSServerUtils.containsDate(nonBusinessDaysForCustomer, nextDeliveryDate)){
                nextDeliveryDate = getVisitDate(routeStopDeliverySch.getDeliveryScheme(), routeStopDeliverySch.getDrivingDay(),
                        ABSDateUtils.getDatePlusDays(maxDate, 7 * i));
                i++;
            }
            if (nextDeliveryDate != null) {
                // When two route stops yield the same date, the later one replaces the earlier in
                // the map.
                datesList.put(nextDeliveryDate, routeStopDeliverySch);
            }
        }
        Optional<Map.Entry<Date, DTORouteStopDeliveryScheme>> min = datesList
                .entrySet().stream().min(Map.Entry.comparingByKey());
        if (min.isPresent()){
            DTORouteVisitDate dtoRouteVisitDate = new DTORouteVisitDate();
            dtoRouteVisitDate.setVisitDate(min.get().getKey());
            DTORouteStopDeliveryScheme dtoRS = min.get().getValue();
            ArrayList<RouteStop> rsList = new ArrayList<>();
            RouteStop rs = pdRoute.getRouteStopInfo(dtoRS.getRouteStopID(),dtoRS.getRouteID(),dtoRouteVisitDate.getVisitDate());
            rsList.add(rs);
            // The returned route holds only this one route stop.
            Route route = rs.getRoute();
            route.setAllRouteStops(rsList);
            dtoRouteVisitDate.setRoute(route);
            return dtoRouteVisitDate;
        }
        return null;
    }

    public Date getPreviousBillingDate(long customerID, LocalDate startDate) throws ServerArchipelException {
        // Returns the previous billing day from the customer's billing weekdays, leaving out the
        // start date's own weekday (ISO 1..7).
        List<Integer> billingDayList= pdCustomerDeliveryScheme.getCustomerBillingDaysExceptDay(customerID, startDate.getDayOfWeek().getValue());
        return ABSDateUtils.getPreviousBillingDateBasedOnBillingDayList(startDate, billingDayList);
    }
}
