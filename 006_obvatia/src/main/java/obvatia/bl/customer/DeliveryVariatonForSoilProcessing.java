/*
 * Works out the delivery date for delivery variations that come from soil tickets and soil counts,
 * then stores variations for the soil quantity and for shortages, rejects, abused items and
 * losses. writeDeliveryVariationsSoilCount drives the flow. It gathers a DataForWriteDvDTO, with
 * separate builders for tickets and counts, and builds a base variation plus a replacement copy.
 * It then picks a date, either from the unique item route or from the line's delayed even exchange
 * code, and adjusts that date through several system settings. Before each variation is stored it
 * passes through checkPhaseOutProductAndCreateDV, and rejects can also produce a correction
 * packing note that is created and processed at once. The injected service and persistence fields
 * are the only shared state; every other value travels through method parameters and the DTO.
 */
package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.DataForProcessSoilDTO;
import obvatia.bl.billing.DataForWriteDvDTO;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHeader;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.contract.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Class with all procedures for creating and delivering variations during soil processing.
 */
@Service
public class DeliveryVariatonForSoilProcessing implements MethodObject, IABSInjectable {

    /**
     * Separator placed between resource-bundle fragments when the return-route error message is
     * assembled.
     */
    private static final String SP = " ";

    /**
     * Used only to log the case where no planned out date could be found for the unique item
     * route.
     */
    private ApplicationAccessService applicationAccessService;

    /**
     * Service collaborators; contractService supplies the next date with a route stop for
     * future-dated counts, and deliveryService processes the correction notes and calculates their
     * route.
     */
    protected BillingService billingService;
    private ContractService contractService;
    private DeliveryService deliveryService;

    /**
     * Gives the packing note status ID for the rejects correction note.
     */
    private AppServerCache appServerCache;

    /**
     * Persistence objects that each method calls directly for reads and writes; none of them keeps
     * per-call state in this class.
     */
    private PDCustomer pdCustomer;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDCustomerActivities pdCustomerActivities;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDProduct pdProduct;
    private PDCleanroomBatch pdCleanroomBatch;
    private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDPlant pdPlant;
    private PDBusinessUnit pdBusinessUnit;
    private PDRoute pdRoute;
    private PDProductConversionCPL pdProductConversionCPL;
    private PDProductConversion pdProductConversion;
    private PDPlantDepartment pdPlantDepartment;
    private PDPackingNote pdPackingNote;
    private PDDistributionPoint pdDistributionPoint;
    private PDTransportArticle pdTransportArticle;

    /**
     * Checks the delayed even exchange of the soil line and determines the delivery date.
     *
     * @param soilHeader         Ticket/Count Header
     * @param soilLine           Ticket/Count Line
     * @param routeID            ID of the current route
     * @param drivingDate        The driving date
     * @param dataInfoForWriteDV data collected for writing the DV
     * @return The delivery date for the DV of the Soil Processing.
     * @throws Exception
     */
    public Date getDVSoilDeliveryDateForDelayEvenExchange(SoilHeader soilHeader, SoilLine soilLine, long routeID,
            Date drivingDate, DataForWriteDvDTO dataInfoForWriteDV) throws Exception {
        // Chooses the date strategy from the soil line's delayed even exchange code; codes 1 and 8
        // share one path because that method itself tells them apart by whether the search starts
        // one day later.
        int soilLineDelayedExchange = soilLine.getDelayedEvenExchange();
        switch (soilLineDelayedExchange) {
            case 1://Only next delivery day
            case 8://Next weekly
                return getDVSoilDeliveryDateForDelayEvenExchangeNextVisit(soilHeader, soilLine, dataInfoForWriteDV);
            case 2://Next weekly route
                return getDVSoilDeliveryDateForDelayEvenExchangeNextWeekRoute(soilHeader, soilLine, dataInfoForWriteDV);
            case 3://10 days
                return getDVSoilDeliveryDateForDelayEvenExchange10Days(dataInfoForWriteDV, soilLine.getProduct().getID());
            case 4://Return route
                return getDVSoilDeliveryDateForDelayEvenExchangeReturnRoute(soilHeader, soilLine, routeID, dataInfoForWriteDV);
            case 5://14 days = Automatic
                // Plain calendar arithmetic that ignores delivery schemes: a DV date plus 14 days
                // gives the same weekday two weeks later, and code 6 gives it four weeks later.
                return ABSDateUtils.getDatePlusDays(dataInfoForWriteDV.getDvDate(), 14);
            case 6://28 days = Monthly
                return ABSDateUtils.getDatePlusDays(dataInfoForWriteDV.getDvDate(), 28);
            case 7://Rental
                return getDVSoilDeliveryDateForDelayEvenExchangeDeliveryScheme(soilHeader, soilLine, drivingDate, dataInfoForWriteDV);
            default:
                // Any code not listed, including 0, yields today's date.
                return java.sql.Date.valueOf(LocalDate.now());
        }
    }

    /**
     * Get the next delivery date based on the delayed even exchange delivery scheme of the plpc.
     *
     * @param soilHeader         A Soil ticket header or Soil count header
     * @param soilLine           A Soil ticket line or Soil count line
     * @param drivingDate        driving date
     * @param dataInfoForWriteDV data collected for writing the DV
     * @return The delivery date for the DV of the Soil Processing.
     * @throws ServerArchipelException
     */
    public Date getDVSoilDeliveryDateForDelayEvenExchangeDeliveryScheme(SoilHeader soilHeader, SoilLine soilLine,
            Date drivingDate, DataForWriteDvDTO dataInfoForWriteDV) throws ServerArchipelException {

        // Finds the product list per customer entry valid at the last visit date for the exact
        // product, size and finishing method of the line.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dataInfoForWriteDV.getLastVisitDate(),
                dataInfoForWriteDV.getCustomerID(), soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
        // Type of merchandise is read straight from the PRODUCT table for this product and
        // narrowed to int; it filters the delivery-scheme search and decides whether a retry
        // happens below.
        int typeOfMerchandise = (int) HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "TYPEOFMERCHANDISE", soilLine.getProduct().getID());

        // Without a plpc entry, or without a delayed-even-exchange delivery scheme on it, there is
        // nothing to search, so the last visit date is used.
        if ((plpc == null) || (plpc.getDeeDeliveryScheme() == null)) {
            return dataInfoForWriteDV.getLastVisitDate(); // equal to last visit date.
        }

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        // The DELIVERYDAYS_US plant setting chooses between the plant-based search and the
        // department-based search of the scheme procedures.
        boolean deliveryDaysUS = getBooleanSettingValue(getCurrentPlant(), "DELIVERYDAYS_US");
        Date deliveryDate = null;
        if (deliveryDaysUS) {
            // Counts start the plant-based search from today; tickets start it from the driving
            // date.
            deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
                    getCurrentPlant(), dataInfoForWriteDV.getCustomerID(), plpc, typeOfMerchandise, (soilHeader instanceof SoilCount) ? java.sql.Date.valueOf(LocalDate.now())
                    : drivingDate);
        } else {
            // The department-based variant starts counts from the DV date instead of today, so the
            // two settings can give different dates for the same count.
            deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(plpc.getDeeDeliveryScheme(), dataInfoForWriteDV.getCustomerID(),
                    typeOfMerchandise, (soilHeader instanceof SoilCount) ? dataInfoForWriteDV.getDvDate() : drivingDate,
                    dataInfoForWriteDV.getDepartmentID());
        }
        if (deliveryDate != null) {
            return deliveryDate;
        } else if (typeOfMerchandise == 3) {// if not found for type of merchandise 3 try again without the type of merchandise
            if (deliveryDaysUS) {
                return deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
                        getCurrentPlant(), dataInfoForWriteDV.getCustomerID(), plpc, -1, java.sql.Date.valueOf(LocalDate.now()));
            } else {
                return deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(plpc.getDeeDeliveryScheme(), dataInfoForWriteDV.getCustomerID(), -1,
                        dataInfoForWriteDV.getDvDate(), dataInfoForWriteDV.getDepartmentID());
            }
        }
        // No delivery date found: fall back to the last visit date.
        return dataInfoForWriteDV.getLastVisitDate(); // equal to last visit date.
    } // getDVSoilDeliveryDateForDelayEvenExchangeDeliveryScheme()

    /**
     * Handles code 4. A routeID of -999 together with no last-in-route in the DTO means no route
     * can be searched, so the method raises an error instead of returning a date.
     */
    private Date getDVSoilDeliveryDateForDelayEvenExchangeReturnRoute(SoilHeader soilHeader, SoilLine soilLine, long routeID, DataForWriteDvDTO dataInfoForWriteDV) throws ServerArchipelException {

        if (routeID == -999 && dataInfoForWriteDV.getLastInRoute() == null) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            Customer customer = new Customer(dataInfoForWriteDV.getCustomerID());
            pdCustomer.loadCustomerNumberAndName(customer);
            int typeOfMerchandise = (int) HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "TYPEOFMERCHANDISE", soilLine.getProduct().getID());
            // For type of merchandise 2, a customer with no delivery day of type 2 gets a specific
            // message, raised before the general one.
            if (typeOfMerchandise == 2) {
                if (!pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(dataInfoForWriteDV.getCustomerID(), 2)) {
                    String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                    throw new ServerArchipelException(msg);
                }
            }

            // Both codes are read only so the error message can name the delivery point and the
            // delivery scheme that failed.
            String deliverySchemeCode = (String) HelperService.getObjectByCode("deliveryscheme", "code", 1,
                    new String[]{"deliveryscheme_id"}, new Object[]{dataInfoForWriteDV.getFilterOnDeliverySchemeIdFromCpl()});
            String deliveryPointCode = (String) HelperService.getObjectByCode("deliverypoint", "code", 1, new String[]{"deliverypoint_id"},
                    new Object[]{dataInfoForWriteDV.getDeliveryPointID()});

            String msg = res.getString("msgCompleteSoilTicket_16") + SP + customer.getNumber() + " / " + soilHeader.getCountDate();
            msg += ".\n" + res.getString("msgCompleteSoilTicket_17_1") + SP + deliveryPointCode + SP + res.getString("msgCompleteSoilTicket_17_2") + SP + deliverySchemeCode + SP
                    + res.getString("msgCompleteSoilTicket_17_3");
            // The second message text adds the plant ID when it is positive; the exception carries
            // both versions.
            String msg2 = msg + ((dataInfoForWriteDV.getPlantID() > 0) ? (" PlantID=" + dataInfoForWriteDV.getPlantID()) : "");
            throw new ServerArchipelException(msg, msg2);
        }
        // A last-in-route found while the count data was gathered overrides the route passed by
        // the caller.
        if (dataInfoForWriteDV.getLastInRoute() != null) {
            routeID = dataInfoForWriteDV.getLastInRoute().getID();
        }

        Calendar cal = ABSCalendar.getInstance();
        // Counts start the search at the last visit date and tickets at the DV date; the calendar
        // instance is passed through to the lookup.
        Date nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getDeliveryPointID(),
                (soilHeader instanceof SoilCount) ? dataInfoForWriteDV.getLastVisitDate() : dataInfoForWriteDV.getDvDate(), cal, dataInfoForWriteDV.getFilterOnDeliverySchemeIdFromCpl());

        if ((ABSDateUtils.compareSQLDates(nextDeliveryDate, java.sql.Date.valueOf(LocalDate.now())) < 0) && (ABSDateUtils.compareSQLDates(nextDeliveryDate, dataInfoForWriteDV.getDvDate()) < 0)) {
            // Found date lies before today and before the DV date: search again starting from the DV date.
            nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getDeliveryPointID(),
                    dataInfoForWriteDV.getDvDate(), cal, dataInfoForWriteDV.getFilterOnDeliverySchemeIdFromCpl());
        }

        // The retry above runs only once, so the returned date can still lie in the past when the
        // second search also finds an earlier date.
        return nextDeliveryDate;
    } // getDVSoilDeliveryDateForDelayEvenExchangeReturnRoute()

    /**
     * Calculate final delivery date that is 10 days after the first found next delivery date.
     *
     * @param dataInfoForWriteDV data collected for writing the DV
     * @param productID          for retrieving the type of merchandise.
     * @return Return a delivery date.
     */
    private Date getDVSoilDeliveryDateForDelayEvenExchange10Days(DataForWriteDvDTO dataInfoForWriteDV, long productID) throws ServerArchipelException {
        // Finds the customer's latest delivery weekday that lies before the DV date's weekday.
        // With delivery days {1,3,5} and a DV weekday of 4, the loop gives max 5 and actual 3; the
        // date moves to weekday 3 of the DV date's calendar week and then 10 days are added.
        int dayNumber = ABSDateUtils.getABSDayOfWeek(dataInfoForWriteDV.getDvDate());
        int maxDayNumber = -1;
        int actualDayNumber = -1;

        int typeOfMerchandise = (int) HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "TYPEOFMERCHANDISE", productID);
        List<Day> customerDeliveryDays = pdCustomer.getAllDeliveryDays(dataInfoForWriteDV.getCustomerID(), typeOfMerchandise);
        for (Day day : customerDeliveryDays) {
            if (day.getID() > maxDayNumber) {
                maxDayNumber = (int) day.getID();
            }
            // The second condition keeps the largest qualifying day whatever order the list is in;
            // with no day before the DV weekday, actualDayNumber stays -1.
            if (day.getID() < dayNumber && actualDayNumber <= day.getID()) {
                actualDayNumber = (int) day.getID();
            }
        }

        Calendar cal = ABSCalendar.getInstance();
        if (actualDayNumber < dayNumber && actualDayNumber > -1) {
            cal.setTime(dataInfoForWriteDV.getDvDate());
            cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(actualDayNumber));
            return ABSDateUtils.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 10);
        } else {
            cal.setTime(dataInfoForWriteDV.getDvDate());
            cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(maxDayNumber));
            return ABSDateUtils.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 7);
        }
    } // getDVSoilDeliveryDateForDelayEvenExchange10Days()

    /**
     * Handles code 2. Tickets simply add a week to the DV date, the invoice date; counts use the
     * delivery scheme filter from the CPL when one was found.
     */
    private static Date getDVSoilDeliveryDateForDelayEvenExchangeNextWeekRoute(SoilHeader soilHeader, SoilLine soilLine, DataForWriteDvDTO dataInfoForWriteDV) {
        if (soilHeader instanceof SoilTicket) {
            return ABSDateUtils.getDatePlusDays(dataInfoForWriteDV.getDvDate(), 7);
        }

        // Count, using the actual last visit date.
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        if (dataInfoForWriteDV.getFilterOnDeliverySchemeIdFromCpl() > 0) {
            // Today is the fallback when the scheme lookup throws; the failure is only logged, so
            // the count still gets a date.
            Date nextVisitDate = java.sql.Date.valueOf(LocalDate.now());
            try {
                nextVisitDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(dataInfoForWriteDV.getLastVisitDate(), 1), dataInfoForWriteDV.getCustomerID(),
                        dataInfoForWriteDV.getDepartmentID(), soilLine.getProduct().getTypeOfMerchandise(), true, dataInfoForWriteDV.getFilterOnDeliverySchemeIdFromCpl(), false);
            } catch (Exception ex) {
                ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
            }
            return nextVisitDate;

        } else {
            // No delivery scheme filter was set for this count (the filter is -1 unless the code
            // is a return-merchandise one), so the result is one week after the last visit.
            return ABSDateUtils.getDatePlusDays(dataInfoForWriteDV.getLastVisitDate(), 7); // one week after the last visit date.
        }
    } //getDVSoilDeliveryDateForDelayEvenExchangeNextWeekRoute()

    /**
     * Handles codes 1 and 8. For tickets the last visit date is always today, because the ticket
     * DTO builder sets it that way.
     */
    private static Date getDVSoilDeliveryDateForDelayEvenExchangeNextVisit(SoilHeader soilHeader, SoilLine soilLine, DataForWriteDvDTO dataInfoForWriteDV) throws Exception {
        if (soilHeader instanceof SoilTicket) {
            return dataInfoForWriteDV.getLastVisitDate(); // equal to last visit date.
        }
        // Count, using the actual last visit date.
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date lastVisitDate = java.sql.Date.valueOf(LocalDate.now());
        try {
            // For delayed even exchange 1 the search starts the day after the last visit date
            lastVisitDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(dataInfoForWriteDV.getLastVisitDate(), (((soilLine.getDelayedEvenExchange() == 1)) ? 1 : 0)),
                    dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getDepartmentID(), soilLine.getProduct().getTypeOfMerchandise(), true,
                    dataInfoForWriteDV.getFilterOnDeliverySchemeIdFromCpl(), true);
        } catch (Exception ex) {
            // On failure the exception goes to the handler and the date stays today.
            ExceptionHandlerServer.handle(ex);
        }
        return lastVisitDate;
    } // getDVSoilDeliveryDateForDelayEvenExchangeNextVisit()

    /**
     * Calculate the delivery date when the system setting DELVARDATEDETERMINATION is 1.
     * The delivery date is determined by the unique item route of the soil.
     *
     * @param soilLine           A Soil ticket line or Soil count line
     * @param dataInfoForWriteDV data collected for writing the DV
     * @return Return the PLANNEDOUTDATE of uniqueItemRoute with transportArticle "N"
     */
    public Date getDVSoilDeliveryDateForSSDelVarDetermination1(SoilLine soilLine, DataForWriteDvDTO dataInfoForWriteDV) throws ServerArchipelException {

        // Basic plpc lookup for the line at the last visit date; a missing entry is allowed and
        // leads to the fallbacks in the next two lines.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerBasic(dataInfoForWriteDV.getLastVisitDate(), dataInfoForWriteDV.getCustomerID(),
                soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), -1, true, true, false, false, false, false);
        // With a plpc entry, the plant of its processing business unit is used; without one, the
        // current plant is used and the plpc ID is passed as -1.
        long paramPlantID = (plpc != null) ? pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpc.getID()) : getCurrentPlant().getID();
        long paramPlpcID = (plpc != null) ? plpc.getID() : -1;
        // The route search starts at the DV date and returns the unique item route whose planned
        // out date becomes the delivery date.
        UniqueItemRoute uir = pdUniqueItemRoute.determineDeliveryDateRouteSoil(paramPlantID, dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getDeliveryPointID(), dataInfoForWriteDV.getDepartmentID(),
                soilLine.getProduct().getTypeOfMerchandise(), dataInfoForWriteDV.getDvDate(), paramPlpcID,
                dataInfoForWriteDV.getDistributionPointID(), "N", true);

        // PLANNEDOUTDATE must be >= currentdate
        if (ABSDateUtils.compareSQLDates(uir.getPlannedOutDate(), java.sql.Date.valueOf(LocalDate.now())) < 0) {
            // The second search starts from the too-early planned out date that the first search
            // returned. There is only one retry.
            uir = pdUniqueItemRoute.determineDeliveryDateRouteSoil(paramPlantID, dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getDeliveryPointID(), dataInfoForWriteDV.getDepartmentID(),
                    soilLine.getProduct().getTypeOfMerchandise(), uir.getPlannedOutDate(), paramPlpcID,
                    dataInfoForWriteDV.getDistributionPointID(), "N", true);
        }

        if (uir.getPlannedOutDate() == null) {
            // Index 2 of the current thread's stack trace is the frame of this method's caller, so
            // the log records where the missing date was requested.
            applicationAccessService.logNoPackdeterminedelivery(ServerSessionMgr.getCurrentSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[2], null);
        }
        return uir.getPlannedOutDate();
    } // getDVSoilDeliveryDateForSSDelVarDetermination1()

    /**
     * 1. The DV-date is set depending on the options on plpc.delayed_even_exc and the used functions
     * in this class.<br> 2. Then the value is checked against the CPL to find another date.
     *
     * @param soilHeader           ticket header
     * @param soilLine             ticket line
     * @param routeID              ID of the current route
     * @param qtySoil              based on some logic this may still be changed when real DV's are
     *                             created.
     * @param qtyAbused            quantity abused, written as a replacement DV
     * @param drivingDate
     * @param futureDeliveryDate   Should be 'future date' calculated
     * @param isFromRouteAssistant if true the calculation is done for a Route Assistant
     * @param qtyLoss
     * @param cleanroomBatchID
     * @param dataProcessSoilDTO
     * @return
     * @throws Exception
     */
    public DeliveryVariations writeDeliveryVariationsSoilCount(SoilHeader soilHeader, SoilLine soilLine, long routeID, int qtySoil, int qtyAbused, Date drivingDate,
            boolean futureDeliveryDate, boolean isFromRouteAssistant, int qtyLoss, long cleanroomBatchID, DataForProcessSoilDTO dataProcessSoilDTO) throws Exception {
        Date date = null;

        // Stays an empty variation whenever the copy step further down is not reached.
        DeliveryVariations dvSoilCountCopy = new DeliveryVariations();

        try {
            // Tickets and counts need different data; for a ticket the department, delivery point,
            // plant, filter and last route are not filled in.
            DataForWriteDvDTO dataInfoForWriteDV = getDataInfoForWriteDV(soilHeader, soilLine, dataProcessSoilDTO);
            DeliveryVariations dvSoilCount = buildDVSoilcount(soilLine, dataInfoForWriteDV.getDistributionPointID(), dataInfoForWriteDV.getReference());

            // Chosen once and shared: the replacement below copies this department, and the same
            // value is also kept as the old plant department.
            PlantDepartment plantDep = getPlantDepartmentForDV(soilLine, isFromRouteAssistant, dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getPlantID());

            dvSoilCount.setPlantDepartment(plantDep);
            // The replacement is copied before the cleanroom batch, soil count date, old plant
            // department and delivery date are set, so it lacks them; only the delivery date is
            // passed to it later, and its amount is set in the abused and loss steps.
            DeliveryVariations dvReplacement = buildDVReplacement(dvSoilCount);
            dvSoilCount.setOldPlantDepartment(plantDep);

            // A positive batch ID links the cleanroom batch and replaces the reference with the
            // batch number.
            if (cleanroomBatchID > 0) {
                dvSoilCount.setCleanroomBatch((new CleanroomBatch(cleanroomBatchID)));
                dvSoilCount.setReference(String.valueOf(pdCleanroomBatch.getNumber(cleanroomBatchID)));
            }
            if (soilHeader instanceof SoilCount) {
                dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
            }

            // A DELVARDATEDETERMINATION value of 1 takes the date from the unique item route; any
            // other value uses the delayed even exchange code of the line.
            if (getIntSettingValue("DELVARDATEDETERMINATION") == 1) {
                dvSoilCount.setDeliveryDate(getDVSoilDeliveryDateForSSDelVarDetermination1(soilLine, dataInfoForWriteDV));
            } else {
                dvSoilCount.setDeliveryDate(getDVSoilDeliveryDateForDelayEvenExchange(soilHeader, soilLine, routeID, drivingDate, dataInfoForWriteDV));
            }

            // Only for counts with the future-date flag set, and only when the date found is today
            // or earlier: the next date with a route stop is searched from tomorrow for the
            // count's customer, department and delivery point.
            if (futureDeliveryDate && (soilHeader instanceof SoilCount)
                    && (ABSDateUtils.compareSQLDates(dvSoilCount.getDeliveryDate(), java.sql.Date.valueOf(LocalDate.now())) <= 0)) {
                SoilCount soilCount = (SoilCount) soilHeader;
                Date deldate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(java.sql.Date.valueOf(LocalDate.now()), 1),
                        soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getDepartment().getID(), 0,
                        true, soilCount.getDistributionPoint().getDeliveryPoint().getID());

                dvSoilCount.setDeliveryDate(deldate);
            }

            // Any strategy that returned null ends up with the last visit date.
            if (dvSoilCount.getDeliveryDate() == null) {
                dvSoilCount.setDeliveryDate(dataInfoForWriteDV.getLastVisitDate()); // equal to last visit date.
            }
            // With SOILCOUNTCHECKDELSCHEME equal to 1, the date is worked out again from the
            // standard delivery line's scheme, starting at the later of the count date and today.
            // This overwrites every earlier choice, even with null, whenever both a scheme and a
            // plpc entry exist.
            int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
            if (soilCountCheckDelScheme == 1) {
                long productID = dvSoilCount.getProduct().getID();
                long sizeDefinitionID = dvSoilCount.getSizeDefinition().getID();
                long finishingMethodID = dvSoilCount.getFinishingMethod().getID();
                long distributionPointID = dvSoilCount.getDistributionPoint().getID();

                DeliveryScheme deliveryScheme = pdStandardDeliveryLine.getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(productID, sizeDefinitionID,
                        finishingMethodID, distributionPointID);
                ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(date, dataInfoForWriteDV.getCustomerID(), productID);
                if ((deliveryScheme != null) && (productListPerCustomer != null)) {
                    DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
                    Date deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(deliveryScheme, dvSoilCount.getPlantDepartment().getPlant(),
                            dataInfoForWriteDV.getCustomerID(), productListPerCustomer, pdProduct.getTypeOfMerchandise(productID),
                            ABSDateUtils.getMaxDate(soilHeader.getCountDate(), java.sql.Date.valueOf(LocalDate.now())));
                    dvSoilCount.setDeliveryDate(deliveryDate);
                }
            }

            // Copied here because the replacement was built before any date was set.
            dvReplacement.setDeliveryDate(dvSoilCount.getDeliveryDate());

            // With ALWAYSCONSIDERDELSTOPCPL equal to 2, a temporary delivery stop on the final
            // date marks both variations as processed; they are still stored by the steps below.
            int ssAlwaysConsiderDelStopCPL = getIntSettingValue("ALWAYSCONSIDERDELSTOPCPL");
            if (ssAlwaysConsiderDelStopCPL == 2) {
                boolean hasTempDeliveryStop = pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(dvSoilCount.getProduct().getID(), dvSoilCount.getSizeDefinition().getID(),
                        dvSoilCount.getFinishingMethod().getID(), dvSoilCount.getDistributionPoint().getID(), dvSoilCount.getDeliveryDate());
                if (hasTempDeliveryStop) {
                    dvSoilCount.setProcessed(true);
                    dvReplacement.setProcessed(true);
                }
            }

            // The soil variation is stored only when the code is non-zero and a soil quantity
            // exists.
            if ((soilLine.getDelayedEvenExchange() != 0) && (qtySoil != 0)) { // 0 = Return
                // immediately
                dvSoilCount.setAmount(qtySoil);

                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
            }

            // The copy captures the soil-quantity state of the variation before the steps below
            // overwrite the amount and sub type of the same object; this copy is what the caller
            // receives.
            dvSoilCountCopy = (DeliveryVariations) dvSoilCount.makeCopy();

            // The steps run in a fixed order on shared objects: shortage and rejects reuse
            // dvSoilCount, abused and loss reuse dvReplacement, and each sets its own amount and
            // sub type before storing, so one object can be stored several times with different
            // values.
            processSoilLineShortage(soilLine, dataInfoForWriteDV.getSizeStarID(), dvSoilCount);

            // Processing the rejects of tickets and counts happens here. After this, the correction
            // lines are created in an additional step.
            processSoilLineRejects(soilHeader, soilLine, dataInfoForWriteDV, dvSoilCount);

            processSoilLineAbused(dataInfoForWriteDV.getSizeStarID(), qtyAbused, dvSoilCount, dvReplacement);

            processSoilLineLoss(soilHeader, dataInfoForWriteDV.getSizeStarID(), qtyLoss, dvSoilCount, dvReplacement);

        } catch (Exception e) {
            // Errors from any step above end here, so variations already stored stay stored.
            ExceptionHandlerServer.handle(e, true);
        }

        return dvSoilCountCopy;
    } // writeDeliveryVariationsSoilCount()

    /**
     * Lines with the size-star size never produce a shortage variation; otherwise the typed
     * shortage becomes the amount, with sub type 2.
     */
    private void processSoilLineShortage(SoilLine soilLine, long sizeStarID, DeliveryVariations dvSoilCount) throws ServerArchipelException {
        if ((soilLine.getShortageTyped() != 0) && (dvSoilCount.getSizeDefinition().getID() != sizeStarID)) {
            dvSoilCount.setAmount(soilLine.getShortageTyped());
            dvSoilCount.setSoilCountSubType(2);// Parsing for ticket, or manual for count, type 2.
            checkPhaseOutProductAndCreateDV(dvSoilCount);
            pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
        }
    }

    /**
     * Loss applies only to tickets and is stored on the replacement, which has origin 7, with sub
     * type 6.
     */
    private void processSoilLineLoss(SoilHeader soilHeader, long sizeStarID, int qtyLoss, DeliveryVariations dvSoilCount, DeliveryVariations dvReplacement)
            throws ServerArchipelException {
        if (soilHeader instanceof SoilTicket) {
            if ((qtyLoss != 0) && (dvSoilCount.getSizeDefinition().getID() != sizeStarID)) {
                dvReplacement.setAmount(qtyLoss);
                dvReplacement.setSoilCountSubType(6);
                checkPhaseOutProductAndCreateDV(dvReplacement);
                pdDeliveryVariations.createOrStoreDV(dvReplacement, true);
            }
        }
    }

    /**
     * The abused quantity is stored on the replacement, with sub type 0 set again because the loss
     * step may have changed it on an earlier object state.
     */
    private void processSoilLineAbused(long sizeStarID, int qtyAbused, DeliveryVariations dvSoilCount, DeliveryVariations dvReplacement) throws ServerArchipelException {
        if (qtyAbused != 0 && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
            dvReplacement.setAmount(qtyAbused);
            dvReplacement.setSoilCountSubType(0);

            checkPhaseOutProductAndCreateDV(dvReplacement);
            pdDeliveryVariations.createOrStoreDV(dvReplacement, true);
        }
    }

    /**
     * Rejects are skipped for the size-star size. If reading NODELIVERYOFREJECTS fails, the value
     * stays 0 and the rejects are delivered normally.
     */
    private void processSoilLineRejects(SoilHeader soilHeader, SoilLine soilLine, DataForWriteDvDTO dataInfoForWriteDV, DeliveryVariations dvSoilCount) throws ServerArchipelException {
        if (soilLine.getRejectedTyped() != 0 && dvSoilCount.getSizeDefinition().getID() != dataInfoForWriteDV.getSizeStarID()) {

            int noDeliveryOFRejects = 0;
            try {
                noDeliveryOFRejects = getIntSettingValue("NODELIVERYOFREJECTS");
            } catch (Exception exception) {
                ExceptionHandlerServer.handleWithLogOnly(exception, "Error getting system setting NODELIVERYOFREJECTS");
            }
            // The amount must be set before the correction ticket is built, because the ticket
            // line uses the negated amount.
            dvSoilCount.setAmount(soilLine.getRejectedTyped());
            dvSoilCount.setSoilCountSubType(3);// Parsing for ticket, or manual for count, type 3
            // (rejects)
            if (noDeliveryOFRejects == 1) {
                // With the setting at 1, the variation is marked processed and a correction
                // packing note for the rejects is created and processed before the variation is
                // stored.
                dvSoilCount.setProcessed(true);
                createProcessCorrectionTicketForRejects(dvSoilCount, soilHeader, dataInfoForWriteDV.getCustomerID(), dataInfoForWriteDV.getSizeStarID());
            }
            checkPhaseOutProductAndCreateDV(dvSoilCount);

            pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
        }
    }

    /**
     * With the INTERNALCALC module, the plant comes from the customer's processing business unit
     * for the product and stays -1 when there is none; without it, the plant comes from the
     * header's process business unit.
     */
    private long getPlantIDForProcessingSoil(SoilHeader soilHeader, SoilLine soilLine, long customerID) throws ServerArchipelException {
        long plantID = -1;
        if (hasModule(ABSModules.INTERNALCALC)) {
            BusinessUnit processBU = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(customerID, soilLine.getProduct().getID());
            if (processBU != null) {
                plantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processBU.getID());
            }
        } else {
            plantID = pdPlant.getPlantForBusinessUnit(soilHeader.getProcessBusinessUnit().getID());
        }
        return plantID;
    }

    /**
     * Copies the base variation and sets origin 7 and sub type 0, so the abused and loss steps
     * start from the same product, distribution point and plant department.
     */
    private static DeliveryVariations buildDVReplacement(DeliveryVariations dvSoilCount) {
        DeliveryVariations dvReplacement = (DeliveryVariations) dvSoilCount.makeCopy();
        dvReplacement.setOrigin(7);// Replacement
        dvReplacement.setSoilCountSubType(0);
        return dvReplacement;
    }

    /**
     * Route-assistant calls with INTERNALCALC try the customer and product's internal department
     * first. Other route-assistant calls, or that lookup returning null, fall back to the default
     * department of the given plant; non-route-assistant calls use the current workstation's
     * department.
     */
    private PlantDepartment getPlantDepartmentForDV(SoilLine soilLine, boolean isFromRouteAssistant, long customerID, long plantID) throws ServerArchipelException {
        PlantDepartment plantDep = null;
        if (hasModule(ABSModules.INTERNALCALC) && isFromRouteAssistant) {
            plantDep = pdCustomerActivities.getCustProductPlantDepartForInternal(soilLine.getProduct().getID(), customerID);
        }
        if (plantDep == null) {
            if (isFromRouteAssistant) {
                plantDep = pdPlantDepartment.getDefaultPlantDepartment(plantID);
            } else {
                plantDep = getCurrentWorkstation().getPlantDepartment();
            }
        }
        return plantDep;
    }

    /**
     * New objects holding only the IDs of the distribution point, product, size and finishing
     * method are attached, so the variation takes no loaded state from the soil line.
     */
    private static DeliveryVariations buildDVSoilcount(SoilLine soilLine, long dipID, String reference) {
        DeliveryVariations dvSoilCount = new DeliveryVariations();
        dvSoilCount.setDistributionPoint(new DistributionPoint(dipID));
        dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
        dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
        dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));

        dvSoilCount.setOrigin(1);// Soilcount = 1
        dvSoilCount.setSoilCountSubType(1);// Default parsing for ticket, or manual for count, type 1

        dvSoilCount.setReference(reference);
        return dvSoilCount;
    }

    private Date getVisitDateForSoilCount(SoilHeader soilHeader, long customerID, long departmentID, int typeOfMerchandise) {

        // The count date is the DV date only when the customer counts as visited on it; otherwise
        // the header's last delivery date is used, if one exists.
        Date dvDate = soilHeader.getCountDate();
        boolean isVisited = false;
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            isVisited = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(dvDate, customerID, true);
            // With DELVARDATEDETERMINATION at 0, a visited count date is also checked against the
            // customer's visit weekdays. Days {2,4} with a count on weekday 3 turn the flag to
            // false.
            if (getIntSettingValue("DELVARDATEDETERMINATION") == 0) {
                // A count date that is not one of the visit days of the customer does not count as visited
                ArrayList custDays = pdCustomer.getVisitDaysOfCustomer(customerID, departmentID, typeOfMerchandise);
                // A null or empty list of visit days leaves the visited flag unchanged.
                if (isVisited && (custDays != null) && !custDays.isEmpty()) {
                    int visitDay = ABSDateUtils.getABSDayOfWeek(dvDate);
                    if (!custDays.contains(visitDay)) {
                        isVisited = false;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the flag keeps whatever value it had when the exception
            // happened.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        if (!isVisited && (soilHeader.getLastDeliveryDate() != null)) {
            dvDate = soilHeader.getLastDeliveryDate();
        }
        return dvDate;
    }

    /**
     * The DV date is the invoice date and the last visit date is today; the department, delivery
     * point, plant, delivery scheme filter and last route are not set here.
     */
    private static DataForWriteDvDTO getDataInfoForWriteDVForSoilTicket(Date invoiceDate, DataForProcessSoilDTO dataForProcessSoilDTO) throws ServerArchipelException {
        DataForWriteDvDTO dataInfo = new DataForWriteDvDTO();

        dataInfo.setCustomerID(dataForProcessSoilDTO.getCustomerID());
        dataInfo.setDistributionPointID(dataForProcessSoilDTO.getDistributionPointID());
        dataInfo.setReference(dataForProcessSoilDTO.getReferenceNumber());
        dataInfo.setDvDate(invoiceDate);
        dataInfo.setLastVisitDate(java.sql.Date.valueOf(LocalDate.now()));
        dataInfo.setSizeStarID(dataForProcessSoilDTO.getSizeStarID());
        return dataInfo;
    }

    private DataForWriteDvDTO getDataInfoForWriteDVForSoilCount(SoilCount soilCount, SoilCountLine soilLine, DataForProcessSoilDTO dataForProcessSoilDTO) throws ServerArchipelException {
        DataForWriteDvDTO dataInfo = new DataForWriteDvDTO();
        long filterOnDeliverySchemeIdFromCpl;
        Date lastVisitDate;
        // A product type of 0 is filled from the product table into the soil line's own product,
        // because the visit-date, filter and route lookups below all read it from there.
        if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
            soilLine.getProduct().setTypeOfMerchandise(pdProduct.getTypeOfMerchandise(soilLine.getProduct().getID()));
        }
        dataInfo.setCustomerID(dataForProcessSoilDTO.getCustomerID());
        dataInfo.setDistributionPointID(dataForProcessSoilDTO.getDistributionPointID());
        dataInfo.setDepartmentID(dataForProcessSoilDTO.getDepartmentID());
        dataInfo.setDeliveryPointID(dataForProcessSoilDTO.getDeliveryPointID());
        dataInfo.setSizeStarID(dataForProcessSoilDTO.getSizeStarID());

        // The plpc location becomes the reference only when it is non-empty; otherwise no
        // reference is set.
        if ((soilLine.getPlpc() != null) && (soilLine.getPlpc().getLocation() != null) && (soilLine.getPlpc().getLocation().length() > 0)) {
            dataInfo.setReference(soilLine.getPlpc().getLocation());
        }
        // The DV date must be known before the route lookup below, which searches from it.
        dataInfo.setDvDate(getVisitDateForSoilCount(soilCount, dataInfo.getCustomerID(), dataInfo.getDepartmentID(), soilLine.getProduct().getTypeOfMerchandise()));
        dataInfo.setPlantID(getPlantIDForProcessingSoil(soilCount, soilLine, dataInfo.getCustomerID()));

        filterOnDeliverySchemeIdFromCpl = -1;
        // The delivery scheme filter is only computed for delayed-even-exchange codes that count
        // as return merchandise; otherwise it stays -1, which the next-week-route and return-route
        // paths treat as "no filter".
        if (ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(soilLine.getDelayedEvenExchange())) {
            filterOnDeliverySchemeIdFromCpl = pdProductListPerCustomer.getHighestFreqDeliverySchemeIdFromSdl(dataInfo.getCustomerID(), dataInfo.getDistributionPointID(), null,
                    soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
        }

        dataInfo.setFilterOnDeliverySchemeIdFromCpl(filterOnDeliverySchemeIdFromCpl);

        // One lookup supplies both the last route and the last visit date, using the same filter,
        // so the two stay consistent.
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(dataInfo.getCustomerID(), dataInfo.getDvDate(),
                soilLine.getProduct().getTypeOfMerchandise(), dataInfo.getDeliveryPointID(), dataInfo.getPlantID(), true, filterOnDeliverySchemeIdFromCpl);

        dataInfo.setLastInRoute(dateRouteAndRouteStopDTO.getRoute());
        lastVisitDate = dateRouteAndRouteStopDTO.getDate();
        dataInfo.setLastVisitDate(lastVisitDate);
        return dataInfo;
    }

    private DataForWriteDvDTO getDataInfoForWriteDV(SoilHeader soilHeader, SoilLine soilLine, DataForProcessSoilDTO dataProcessSoilDTO) throws ServerArchipelException {

        if (soilHeader instanceof SoilTicket) {
            return getDataInfoForWriteDVForSoilTicket(((SoilTicket) soilHeader).getInvoiceDate(), dataProcessSoilDTO);
        }
        if (soilHeader instanceof SoilCount) {
            return getDataInfoForWriteDVForSoilCount((SoilCount) soilHeader, (SoilCountLine) soilLine, dataProcessSoilDTO);
        }
        // Neither a ticket nor a count: an empty DTO is returned, and later steps run with its
        // default values.
        return new DataForWriteDvDTO();
    }

    /**
     * Writes only the extra variation for a phase-out destination product; every caller stores the
     * original variation itself straight after this call.
     */
    protected void checkPhaseOutProductAndCreateDV(DeliveryVariations deliveryVariation) throws ServerArchipelException {
        long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(),
                deliveryVariation.getFinishingMethod().getID(), deliveryVariation.getDistributionPoint().getID(), deliveryVariation.getDeliveryDate());
        if (phaseOutProdID > 0) {
            List<Long> prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(),
                    deliveryVariation.getFinishingMethod().getID(), phaseOutProdID);
            // The list holds product, size and finishing method in that order; any other size
            // means no destination, and no extra variation is written.
            if (prodSizeFM.size() == 3) {
                // Copy of the variation for the destination product, size and finishing method.
                DeliveryVariations dvPhaseOut = (DeliveryVariations) deliveryVariation.makeCopy();
                dvPhaseOut.setProduct(new Product(prodSizeFM.get(0)));
                dvPhaseOut.setSizeDefinition(new SizeDefinition(prodSizeFM.get(1)));
                dvPhaseOut.setFinishingMethod(new FinishingMethod(prodSizeFM.get(2)));
                pdDeliveryVariations.createOrStoreDV(dvPhaseOut, true);
            }
        }
    } // checkPhaseOutProductAndCreateDV

    /**
     * Creates correction ticket for rejects of a soil count or soil ticket.
     */
    private void createProcessCorrectionTicketForRejects(DeliveryVariations dvSoilCount, SoilHeader soilCount, long customerID, long sizeStarID) throws ServerArchipelException {
        // The note is built first because the line reads its delivery date and customer; the note
        // is created with its line and then processed against the current plant.
        PackingNote pn = createCorrectionTicketForRejects(dvSoilCount, soilCount, customerID);

        ArrayList<PackingNoteLine> pnl = createCorrectionTicketLineForRejects(dvSoilCount, customerID, pn, sizeStarID);

        pn.setAllPackingNoteLines(pnl);

        pdPackingNote.create(pn);
        deliveryService.processDeliveryNote(null, pn, getCurrentPlant(), true, false);
    } // createProcessCorrectionTicketForRejects()

    private ArrayList<PackingNoteLine> createCorrectionTicketLineForRejects(DeliveryVariations dvSoilCount, long customerID, PackingNote pn, long sizeStarID)
            throws ServerArchipelException {
        ArrayList<PackingNoteLine> pnl = new ArrayList<PackingNoteLine>(1);
        PackingNoteLine line = new PackingNoteLine();
        line.setDbFlag('I');
        line.setProduct(dvSoilCount.getProduct());
        line.setSizeDefinition(dvSoilCount.getSizeDefinition());
        line.setFinishingMethod(dvSoilCount.getFinishingMethod());
        // Rejects leave as a negative delivery: 5 rejects give a delivered amount of -5.
        line.setDeliveredAmount(dvSoilCount.getAmount() * -1);

        ArrayList<String> plpcInfo = pdProductListPerCustomer.getCustomDescriptions(dvSoilCount.getSoilCountDate(), dvSoilCount.getProduct().getID(),
                dvSoilCount.getSizeDefinition().getID(), dvSoilCount.getFinishingMethod().getID(), customerID);
        // With no custom descriptions for the exact size, the size-star size is tried; index 0
        // holds the custom code and index 1 the custom description.
        if (plpcInfo.isEmpty()) {
            plpcInfo = pdProductListPerCustomer.getCustomDescriptions(dvSoilCount.getSoilCountDate(), dvSoilCount.getProduct().getID(), sizeStarID,
                    dvSoilCount.getFinishingMethod().getID(), customerID);
        }
        if (!plpcInfo.isEmpty()) {
            line.setCustomCode(plpcInfo.get(0));
            line.setCustomDesc(plpcInfo.get(1));
        }
        Transaction.startCaching(CacheManager.OBJECTS);

        ProductListPerCustomer plpc;
        plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
                line.getFinishingMethod().getID());

        // Only a plpc with billing method 4 and charge-washes setting 3 copies the negative amount
        // into the delivered COG quantity.
        if ((plpc != null) && (plpc.getBillingMethod() == 4) && (plpc.getChargeWashesOnlyForCOG() == 3)) {
            line.setDeliveredCogQty(line.getDeliveredAmount());
        }
        line.setPackingNote(pn);
        pnl.add(line);
        return pnl;
    } // createCorrectionTicketLineForRejects()

    private PackingNote createCorrectionTicketForRejects(DeliveryVariations dvSoilCount, SoilHeader soilCount, long customerID) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        // Create from scratch.
        pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
        // The production date, delivery date, original date and end date for use are all set to
        // the soil count date.
        pn.setProductionDate(dvSoilCount.getSoilCountDate());
        // there must be one mandatory date, lets take deliveryDate.
        pn.setDeliveryDate(dvSoilCount.getSoilCountDate());
        // The status is the cached ID for type "PN" with code "20" in the current locale.
        pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getCurrentLocale())));

        // To get the customer and department when processing the delivery note
        pn.setDistributionPoint(dvSoilCount.getDistributionPoint());
        // Processing the note finds the customer through the distribution point's department, so a
        // missing department or customer is filled in with the known customer ID.
        if (pn.getDistributionPoint().getDepartment() == null) {
            pn.getDistributionPoint().setDepartment(new Department());
        }
        if (pn.getDistributionPoint().getDepartment().getCustomer() == null) {
            pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
        }
        pn.setRemark(res.getString("msgRejection"));
        pn.setReferenceNumber("REJECTION");

        // The plant department is the session's default chosen from the departments of the process
        // business unit's plant.
        pn.setProcessBU(soilCount.getProcessBusinessUnit());
        List<PlantDepartment> processBUPlantDept = getProcessBUPlantDept(pn.getProcessBU());
        pn.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession(true, processBUPlantDept));

        // Index 0: internal processing BU, index 1: invoice BU
        ArrayList<BusinessUnit> businessUnitList = pdCustomerActivities.getInternalAndInvBUForProduct(customerID, dvSoilCount.getProduct().getID(), soilCount.getProcessBusinessUnit()
                .getID());
        // A null list leaves both business units unset; an index-0 entry with ID 0 or lower sets
        // only the invoice business unit.
        if (businessUnitList != null) {
            BusinessUnit bu = businessUnitList.get(0);
            if (bu.getID() > 0) { // Indicating a filled value for an internal
                // businessunit.
                pn.setInternalProcessingBU(bu);
            }
            pn.setInvoiceBU(businessUnitList.get(1));
        }
        pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
        // Determine the delivery point for the distribution point
        long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(dvSoilCount.getDistributionPoint().getID());
        // The delivery point must be set before the route is calculated on the note.
        pn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        deliveryService.calculateRouteOnPackingNote(pn);

        // The sequence number 1, occupancy 100 and origin 3 are fixed for every rejects correction
        // note.
        pn.setSequenceNumber((byte) 1);
        pn.setOccupancy((short) 100);

        pn.setOrigin(3);

        pn.setOriginalDate(dvSoilCount.getSoilCountDate());
        pn.setEndDateForUse(dvSoilCount.getSoilCountDate());
        // The day number is the ABS weekday of the delivery date, which is the soil count date.
        pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
        return pn;
    } // createCorrectionTicketForRejects()

    /**
     * If the business unit has no plant, one is filled in from the BUSINESSUNIT table. When that
     * plant has no departments loaded, they are read from the database for its ID.
     */
    private List<PlantDepartment> getProcessBUPlantDept(BusinessUnit processBU) throws ServerArchipelException {
        if (processBU.getPlant() == null) {
            long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", processBU.getID());
            processBU.setPlant(new Plant(idPlant));
        }
        List<PlantDepartment> processBUPlantDept = processBU.getPlant().getAllPlantDepartments();
        if ((processBUPlantDept == null) || processBUPlantDept.isEmpty()) {
            long plantID = processBU.getPlant().getID();
            processBUPlantDept = pdPlantDepartment.loadAll(plantID);
        }
        return processBUPlantDept;
    }

}
