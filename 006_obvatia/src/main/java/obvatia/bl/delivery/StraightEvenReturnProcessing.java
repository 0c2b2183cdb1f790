/*
 * Handles straight-even return records for route controls. It splits a route's delivery and
 * pick-up lines by route control and writes them back together with their soil count lines. It
 * turns delivered quantities into future pick-up records and closes linked records by updating
 * soil history, on-site inventory and packing notes. detInfoForStrEvenReturn works out the pick-up
 * date and flags that both creation steps store, reading them back from its list by index. Every
 * setting lookup uses getActualBusinessUnit, so a business unit set by getAllDeliveriesAndPickUps
 * stays in force for later calls on the same instance. cleanUpPickUpQuantities is a separate batch
 * job that cancels or removes records in a range and reports counts per pick-up date.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilHistory;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup a new instance, so the session, resource bundle and
 * business unit override held in the fields belong to that one instance only.
 */
@Service
@Scope("prototype")
public class StraightEvenReturnProcessing implements MethodObject {

    protected static final String SPACE = " ";

    /**
     * Taken once in the constructor, so this instance keeps working with the session that was
     * current when it was created, even for its locale and user name.
     */
    private Session session;
    
    private DeliveryService deliveryService;

    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

    private PDStraightEvenReturn pdStraightEvenReturn;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDSoilHistory pdSoilHistory;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDDeliveryScheme pdDeliveryScheme;
    private ABSResourceBundle res;
    private PDSoilCountLine pdSoilCountLine;
    private PDCustomer pdCustomer;
    private PDCustomerActivities pdCustomerActivities;
    /**
     * Null means getActualBusinessUnit falls back to the session's current business unit.
     */
    private BusinessUnit actualBusinessUnit;
    private PDPackingNote pdPackingNote;
    private PDRoute pdRoute;
    private AppServerCache appServerCache;
    
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
    /**
     * The session must be read here because postConstruct needs its language to load the message
     * bundle.
     */
    public StraightEvenReturnProcessing(){
        session = ServerSessionMgr.getCurrentSession();
    }

    /**
     * Runs after construction: it clears the business unit override and loads the
     * ServerMessages_Res bundle in the session language, which every res.getString call below
     * depends on.
     */
    @PostConstruct
    private void postConstruct() {
        actualBusinessUnit = null;
        res = ABSResourceBundle.getBundle("ServerMessages_Res",ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
    }

    
    /**
     * Does nothing when there is no route control. Otherwise it takes each route control in turn,
     * pulls its lines out of the shared list and writes them through the single-route overload
     * with isFromRouteAssistant false. Because getLinesForRouteControl removes what it takes, each
     * line is written at most once, and lines matching no route control are left in the caller's
     * list unwritten.
     */
    public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) throws ServerArchipelException {
        if (routeControls == null || routeControls.getRouteControls() == null || routeControls.getRouteControls().isEmpty()) {
            return;
        }

        boolean hasModuleROUTEASSISTANTPDS = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTPDS);
        ArrayList lines = null;
        
        // Only the first route control also takes lines that have no route control; with controls
        // 7 and 9, an unassigned line is written with 7.
        boolean firstCycle = true;
        for (RouteControl rc : routeControls.getRouteControls()) {
            lines = getLinesForRouteControl(allDeliveriesAndPickUps, rc.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
            updateAllDeliveriesAndPickUps(rc, lines, false);
            firstCycle = false;
        }
    }
    
    /**
     * Moves lines from the input list into a new list: a line is taken when its route control ID
     * equals routeControlID, or when it has none and addLinesWithNoRouteControl is set. Null input
     * or an empty list gives null rather than an empty list. Null entries are skipped and stay in
     * the input.
     */
    public static ArrayList getLinesForRouteControl(List allDeliveriesAndPickUps, long routeControlID, boolean addLinesWithNoRouteControl, boolean hasModuleROUTEASSISTANTPDS) {
        ArrayList data = null;
        if (allDeliveriesAndPickUps == null || allDeliveriesAndPickUps.isEmpty()) {
            return data;
        }

        data = new ArrayList();
        DeliveryOrPickUp deliveryOrPickUp = null;
        long rcID = -1;
        // An explicit Iterator is used so that it.remove() can drop taken lines from the caller's
        // list while looping; removing through the list itself would make a standard list's
        // iterator throw ConcurrentModificationException.
        for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext();) {
            deliveryOrPickUp = (DeliveryOrPickUp) it.next();

            // with the route assistant module, lines of stops with a reason code stay in the list
            if ((deliveryOrPickUp != null) && (!hasModuleROUTEASSISTANTPDS || deliveryOrPickUp.getStop() == null || deliveryOrPickUp.getStop().getReasonCode() == null)) {
                // -1 stands for no route control, the same value the match below tests for.
                rcID = deliveryOrPickUp.getRouteControl() != null ? deliveryOrPickUp.getRouteControl().getID() : -1;
                if (rcID == routeControlID || (rcID == -1 && addLinesWithNoRouteControl)) {
                    data.add(deliveryOrPickUp);
                    it.remove();
                }
            }
        }
        return data;
    }

    /**
     * Writes one route control's edited lines back. The route's straight-even status is moved from
     * 0 to 1. Lines are split by whether they carry a delivery scheme or only a packing note line,
     * and their updated soil count lines are gathered per soil count. When SOILCOUNTINSTREVENEXCH
     * is on, the soil count lines and headers are stored as well. Any exception is passed to
     * ExceptionHandlerServer.handle.
     */
    public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps, boolean isFromRouteAssistant) throws ServerArchipelException {
        try {
            SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
            
            // A failed lookup is logged and treated as false, so the soil count part below is
            // skipped.
            boolean isSOILCOUNTINSTREVENEXCH;
            try {
                isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + "SOILCOUNTINSTREVENEXCH " + res.getString("systemsetting_"));
                isSOILCOUNTINSTREVENEXCH = false;
            }

            boolean recordOnSiteInventory = false;
            try {
                recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + " RECORDONSITEINVENTORY " + res.getString("systemsetting_"));        
            }
            // The status is set to 1 only from 0, so a route that has already moved further is not
            // set back.
            if (routeControl.getStraightEvenReturnStatus() == 0) {
                pdRouteControl.updateColumn("ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), Integer.valueOf(1));
            }
            // soilCountLines is the flat list for one batch update; soilCounts maps each SoilCount
            // to its own lines, relying on SoilCount's equals and hashCode for the keys.
            List<SoilCountLine> soilCountLines = new ArrayList<SoilCountLine>();
            SoilCountLine scl = null;
            HashMap soilCounts = new HashMap();
            ArrayList soilCountLinesPerSoilCount = null;

            if ((allDeliveriesAndPickUps != null) && (!allDeliveriesAndPickUps.isEmpty())) {
                ArrayList recordsWithDS = new ArrayList();
                ArrayList recordsNoDS = new ArrayList();
                DeliveryOrPickUp deliveryOrPickUp = null;
                for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext();) {
                    deliveryOrPickUp = (DeliveryOrPickUp) it.next();
                    // Lines with a scheme are written with updateAllDeliveriesAndPickUps, lines
                    // with only a packing note line with updateAllPNLs; a line with neither is
                    // used only for its soil count line.
                    if (deliveryOrPickUp.getDeliveryScheme() != null) {
                        recordsWithDS.add(deliveryOrPickUp);
                    } else if (deliveryOrPickUp.getPackingNoteLine() != null) {
                        recordsNoDS.add(deliveryOrPickUp);
                    }

                    scl = deliveryOrPickUp.getSoilCountLine();
                    // Only soil count lines flagged 'U' are gathered.
                    if (scl != null && scl.getDbFlag() == 'U') {

                        // Merges the counted value into the keypad count: keypad -999 and counted
                        // 4 gives 4; keypad 5 and counted 3 gives 8; a counted value of -999
                        // leaves the keypad as it is.
                        if (scl.getCountKeyPad() == -999) {
                            scl.setCountKeyPad(scl.getCounted());
                        } else if (scl.getCounted() != -999) {
                            scl.setCountKeyPad(scl.getCountKeyPad() + scl.getCounted());
                        }
                        soilCountLines.add(scl);

                        // The per-count list is fetched or created and put back each time; the
                        // contains check keeps a line once even when several delivery lines share
                        // it.
                        soilCountLinesPerSoilCount = (ArrayList) soilCounts.get(scl.getSoilCount());
                        if (soilCountLinesPerSoilCount == null) {
                            soilCountLinesPerSoilCount = new ArrayList<SoilCountLine>();
                        }
                        if (!soilCountLinesPerSoilCount.contains(scl)) {
                            soilCountLinesPerSoilCount.add(scl);
                        }
                        soilCounts.put(scl.getSoilCount(), soilCountLinesPerSoilCount);
                    }
                }

                if (recordsWithDS != null && !recordsWithDS.isEmpty()) {
                    // Each write is skipped when its group is empty, so a route with only soil
                    // count lines makes neither call.
                    pdStraightEvenReturn.updateAllDeliveriesAndPickUps(routeControl, recordsWithDS);
                }

                if (recordsNoDS != null && !recordsNoDS.isEmpty()) {
                    pdStraightEvenReturn.updateAllPNLs(recordsNoDS);
                }
            }

            // The soil count lines are gathered whether or not the setting is on, but they are
            // written only here.
            if (isSOILCOUNTINSTREVENEXCH) {
                // update SoilCountStatus on RouteControl
                if (routeControl.getSoilcountstatus() == 1) {
                    // Moves the soil count status from 1 to 2; any other value is left unchanged.
                    pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(2));
                }

                // process all linked SoilCountLines
                if (soilCountLines != null && !soilCountLines.isEmpty()) {
                    pdSoilCountLine.updateAllSoilCountLines(soilCountLines);
                }

                SoilCount soilCount = null;
                for (Iterator it = soilCounts.keySet().iterator(); it.hasNext();) {
                    soilCount = (SoilCount) it.next();
                    // The soil count gets only the lines gathered from this route before its
                    // header is processed.
                    soilCount.setAllSoilLines((ArrayList) soilCounts.get(soilCount));

                    // The route control's own route is the default route the soil count is stored
                    // under.
                    long routeID = routeControl.getRoute().getID();
                    if (isFromRouteAssistant && soilCount.getStop().getStatus() == 3) {
                        // if soilcount on stop moved in, store soilcount under original RouteID (if available)
                        long originalRouteID = pdRoute.getOriginalRouteIDOfMovedInStop(soilCount.getStop().getID());
                        // Only a positive original route ID that differs from the current one
                        // replaces it; otherwise the current route is kept.
                        if (originalRouteID > 0 && originalRouteID != routeID) {
                            routeID = originalRouteID;
                        }
                    }

                    // Each soil count is handled by its own processCompleteSoilHeader call with
                    // the chosen route ID and the route assistant flag passed through.
                    settlementAndSoilCountProcessing.processCompleteSoilHeader(routeID, soilCount, false, isFromRouteAssistant, -1, null, null);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Determines the pick-up date of a straight-even return and the related flags,
     * taking temporary stops (week, year week and date stops) into account.
     * 
     * @return list with pick-up date, keepZeroReturned, endContract and inYearlyStop
     * @throws ServerArchipelException 
     */        

    public ArrayList detInfoForStrEvenReturn(Date startingFromDate, DeliveryOrPickUp deliveryOrPickUp, boolean oneDayEarlier,boolean setNotExitForNotVistingDate) throws ServerArchipelException {
        // Finds the pick-up date in three steps: the next delivery date from the matching standard
        // delivery line, or an earlier seasonal one; then a change for temporary stops found on
        // that date; then, with no date found, the customer's next visit. PICKUPSTREVENATTEMPSTOP
        // picks the temporary stop handling: 3 uses the yearly stop return week, 2 goes one week
        // past the start date, and otherwise the first visit after the stop starts. The four
        // results are returned in a list that callers read by index, so their order must stay.
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        int intPICKUPSTREVENATTEMPSTOP = systemSettingsAndModulesMgr.getIntSettingValue(getActualBusinessUnit().getPlant(), "PICKUPSTREVENATTEMPSTOP");

        Date pickUpDate = null;
        Date pickUpDateSeasonal = null;
        ProductListPerCustomer plpc = null;
        StandardDeliveryLine sdl = null;
        // These defaults of true remain when no product list line is found at the start date.
        boolean keepZeroReturned = true;
        boolean endContract = true;
        // Today's date is the fallback used when setNotExitForNotVistingDate is set and a date
        // lookup throws.
        Date currentDate = Date.valueOf(LocalDate.now());

        boolean inYearlyStop=false;

        // When no product list line is found at the start date, the whole scheme-based step is
        // skipped and pickUpDate stays null for the fallback near the end.
        plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(startingFromDate, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct().getID(),
                deliveryOrPickUp.getSizeDefinition().getID(), deliveryOrPickUp.getFinishingMethod().getID());
        if (plpc != null) {
            // With soil count method 2 keepZeroReturned turns false, and callers then preset the
            // returned quantity to the expected one.
            if (plpc.getSoilCountMethod() == 2) {
                keepZeroReturned = false;
            }
        
            ArrayList activeSDL = pdStandardDeliveryLine.getMatchingSDL(plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp
                    .getDistributionPoint().getID(), startingFromDate);
            if (activeSDL != null && !activeSDL.isEmpty()) {
                if (plpc.getSeasonType() != null) {
                    // Next week number wraps at the year end: in week 10 it is 11; in the last
                    // week of a 52-week year, 53 exceeds 52, so it becomes 1.
                    int nextWeekSeasonNumber = ABSDateUtils.getWeekNumber(startingFromDate) + 1 > ABSDateUtils.getWeeksInYear(startingFromDate) ? 1 : (ABSDateUtils
                            .getWeekNumber(startingFromDate) + 1);
                    sdl = filterActiveSdlsWithSeasonWeeks(activeSDL, sdl, nextWeekSeasonNumber);
                } else {
                    // Without a season type the first matching line is used.
                    sdl = (StandardDeliveryLine) activeSDL.get(0);
                }
            }
            // sdl stays null when no line matched or no season holds next week, and the date is
            // then left to the fallback.
            if (sdl != null) {
                pdStandardDeliveryLine.load(sdl);
                pdDeliveryScheme.load(deliveryOrPickUp.getDeliveryScheme());
                
                try{
                pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(startingFromDate, deliveryOrPickUp.getDeliveryScheme(), sdl, true, deliveryOrPickUp.getStop().getCustomer().getID(), false);
                }
                catch (ServerArchipelException ex){
                    // Without setNotExitForNotVistingDate the lookup error ends the method; with
                    // it, the error is logged and today's date is used.
                    if(!setNotExitForNotVistingDate) throw ex;
                    ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : "+ ex.getMessage());
                    pickUpDate = currentDate;
                }
                
                
                if (pickUpDate != null) {
                    // The seasonal pass runs only when the product list line has a season type ID
                    // above 0; getMatchingSDL with the extra true gives the season-related lines,
                    // of which the first is used.
                    long seasonTypeID = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "SEASONTYPE_ID", Long.valueOf(plpc.getID()));
                    if (seasonTypeID > 0) {
                        ArrayList seasonRelatedSDL = pdStandardDeliveryLine.getMatchingSDL(plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp
                                .getDistributionPoint().getID(), startingFromDate,true);
                        StandardDeliveryLine seasonSdl = null;
                        if (seasonRelatedSDL != null && !seasonRelatedSDL.isEmpty()) {
                            seasonSdl = (StandardDeliveryLine) seasonRelatedSDL.get(0);
                        }
                        if (seasonSdl != null) {
                            pdStandardDeliveryLine.load(seasonSdl);
                            pdDeliveryScheme.load(seasonSdl.getDeliveryScheme());
                            
                            try{
                                
                            pickUpDateSeasonal = deliverySchemeProcedures.getNextDeliveryDate(startingFromDate, seasonSdl.getDeliveryScheme(), seasonSdl, true, deliveryOrPickUp
                                    .getStop().getCustomer().getID(), false);
                            }
                            catch (ServerArchipelException ex){
                                if(!setNotExitForNotVistingDate) throw ex;
                           
                                ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : "+ ex.getMessage());
                                pickUpDateSeasonal = currentDate;
                            }
                        }
                    }
                }

                // An earlier or equal seasonal date wins: normal 12th and seasonal 10th give the
                // 10th; a seasonal 14th is ignored.
                if (pickUpDateSeasonal != null && ABSDateUtils.compareSQLDates(pickUpDateSeasonal, pickUpDate) <= 0) {
                    pickUpDate = pickUpDateSeasonal;
                }

                if (pickUpDate != null) {
                    TemporaryDeliveryStop weekStop = null;
                    TemporaryDeliveryStop yearWeekStop = null;
                    TemporaryDeliveryStop dateStop = null;

                    // The stops are looked up on the chosen line at the pick-up date; the yearly
                    // return week comes from its week stop.
                    weekStop = sdl.getWeekStop(pickUpDate);
                    yearWeekStop = sdl.getYearWeekStop(pickUpDate);
                    dateStop = sdl.getDateStop(pickUpDate);
                    
                    int yearlyStopReturnWeek = 0;
                    if(weekStop!=null) yearlyStopReturnWeek = weekStop.getYearlyStopReturnWeek();

                    // Overlapping lines share the product line per distribution point and the
                    // standard delivery, with -1 passed for a missing scheme or season.
                    ArrayList sdl_Overlaps = pdStandardDeliveryLine.getAllOverlapSDL(sdl.getProductListPerDistrPoint().getID(), sdl.getStandardDelivery().getID(), (sdl
                            .getDeliveryScheme() != null) ? sdl.getDeliveryScheme().getID() : -1L, sdl.getSeason() != null ? sdl.getSeason().getID() : -1);
                    if (sdl_Overlaps != null && !sdl_Overlaps.isEmpty()) {
                        Iterator sdlIt = sdl_Overlaps.iterator();
                        while (sdlIt.hasNext()) {
                            StandardDeliveryLine sdl_Overlap = (StandardDeliveryLine) sdlIt.next();
                            TemporaryDeliveryStop weekStopNext = sdl_Overlap.getWeekStop(pickUpDate);
                            
                            // Two week stops are narrowed to their overlap, and the return week
                            // comes from the one ending first: weeks 10–20 and 12–18 give 12–18
                            // with the second line's return week.
                            if(weekStopNext!=null && weekStop!=null) {
                            
                                weekStop.setTemporaryStopStartWeek(Math.max(weekStopNext.getTemporaryStopStartWeek(), weekStop.getTemporaryStopStartWeek()));
            
                                if(weekStopNext.getTemporaryStopEndWeek()<weekStop.getTemporaryStopEndWeek()) yearlyStopReturnWeek=weekStopNext.getYearlyStopReturnWeek();
                                else yearlyStopReturnWeek=weekStop.getYearlyStopReturnWeek();
                            
                                weekStop.setTemporaryStopEndWeek(Math.min(weekStopNext.getTemporaryStopEndWeek(), weekStop.getTemporaryStopEndWeek()));
                            }
                            // Each overlapping line replaces yearWeekStop and dateStop with its
                            // own lookup, so after the loop they hold the last overlap's values.
                            yearWeekStop = sdl_Overlap.getYearWeekStop(pickUpDate);
                            dateStop = sdl_Overlap.getDateStop(pickUpDate);
                        }
                    }

                    // When no stop of any kind applies, the date is kept and only endContract is
                    // worked out again below.
                    boolean isTemporaryStop = (yearWeekStop != null || weekStop != null || dateStop != null);
                    if (isTemporaryStop) {
                        boolean calculatedPickUpDate = false;
                        
                        // Mode 3 with no return week falls back to mode 2.
                        if (intPICKUPSTREVENATTEMPSTOP == 3
                                && yearlyStopReturnWeek == 0) {
                            intPICKUPSTREVENATTEMPSTOP = 2;
                        }                       
                        
                        if (intPICKUPSTREVENATTEMPSTOP == 3
                                && yearlyStopReturnWeek > 0) {
                            int year = ABSDateUtils.getYearNumber(startingFromDate);
                            int dayNo = -1;
                            ArrayList visitDays = null;

                            // A return week past the year's week count becomes week 1 of the next
                            // year; it is written back to weekStop because the date below is built
                            // from weekStop's value.
                            if (yearlyStopReturnWeek > ABSDateUtils.getWeeksInYear(startingFromDate)) {
                                yearlyStopReturnWeek = 1;
                                weekStop.setYearlyStopReturnWeek(yearlyStopReturnWeek);
                                year = year + 1;
                            }

                            // yearstart in middle of year
                            if ((weekStop.getTemporaryStopStartWeek() > weekStop.getTemporaryStopEndWeek())
                                    && weekStop.getYearlyStopReturnWeek() < weekStop.getTemporaryStopStartWeek()) {
                                // A stop that wraps the year end with an earlier return week lies
                                // in the next year: stop weeks 50–3 with return week 4 gives 4 <
                                // 50, so the year goes up by one.
                                year = year + 1;
                            }

                            // The first of the customer's visit days for the department sets the
                            // weekday; any error leaves dayNo at -1.
                            try {
                                visitDays = pdCustomer.getVisitDaysOfCustomer(deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint()
                                        .getDepartment().getID(), 0);
                                if (visitDays != null && !visitDays.isEmpty()) {
                                    dayNo = (Integer) visitDays.get(0);
                                }
                            } catch (Exception e) {

                            }
                            // With a visit day the date is that weekday in the return week, with
                            // the day number converted to Java's numbering; without one the same
                            // pass goes on in mode 2.
                            if (dayNo > 0) {
                                pickUpDate = ABSDateUtils.getDateFromYearWeekDay(year, weekStop.getYearlyStopReturnWeek(), ABSDateUtils.fromABSToJavaDayOfWeek(dayNo));
                                inYearlyStop=true; 
                                calculatedPickUpDate = true;
                            } else {
                                intPICKUPSTREVENATTEMPSTOP = 2;
                            }
                        }

                        // Mode 2 with a week stop on that date moves the pick-up one week past the
                        // start date: a start on the 1st gives the 8th, or the 7th with
                        // oneDayEarlier.
                        if (intPICKUPSTREVENATTEMPSTOP == 2 
                                && sdl.hasWeekStop(pickUpDate)) {
                            pickUpDate = ABSDateUtils.getDatePlusDays(startingFromDate, 7 - (oneDayEarlier ? 1 : 0));
                            inYearlyStop=true;
                            calculatedPickUpDate = true;
                        } else {
                            if (!calculatedPickUpDate) {
                                // Otherwise the search restarts from the first date of the
                                // temporary stop, using the customer's and department's visit
                                // days.
                                Date startDateTemporaryStop = sdl.getFirstStopDate(pickUpDate);
                                
                                try{
                                
                                  pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(startDateTemporaryStop, deliveryOrPickUp.getStop().getCustomer().getID(),deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0, true,false);
                                }
                                catch (ServerArchipelException ex){
                                    if(!setNotExitForNotVistingDate) throw ex;
                                     pickUpDate = currentDate;
                                    
                                     ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : "+ ex.getMessage());
                                }
                            }
                        }
                    } 
                    // not temporary stop
                    plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(pickUpDate, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct()
                            .getID(), deliveryOrPickUp.getSizeDefinition().getID(), deliveryOrPickUp.getFinishingMethod().getID());
                    // The product list line is loaded again at the final pick-up date; endContract
                    // is true when no standard delivery line matches there, and stays true by
                    // default if no product list line exists then.
                    if (plpc != null) {
                        activeSDL = pdStandardDeliveryLine.getMatchingSDL(plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint()
                                .getID(), pickUpDate);
                        endContract = (activeSDL == null || activeSDL.isEmpty());
                    }
                }
            }
        }
        // With no date from the steps above, the customer's next visit for the department from the
        // start date is used.
        if(pickUpDate==null){
            
            try{
               pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(startingFromDate, deliveryOrPickUp
                    .getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0, true, false);
            }
             catch (ServerArchipelException ex){
                 if(!setNotExitForNotVistingDate) throw ex;
                   
                 pickUpDate = currentDate;
                 ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : "+ ex.getMessage());
            }
        }

        // For a customer with an inactive date not after maxDate, the pick-up date is capped at
        // it: a pick-up on 20 March with inactive date 2 March gives 2 March; a null pick-up date
        // also takes the inactive date.
        Date maxDate = HelperTools.doubleToSQLDate(20991231);
        if (deliveryOrPickUp.getStop().getCustomer().getDateInactive() != null && !deliveryOrPickUp.getStop().getCustomer().getDateInactive().after(maxDate)) {
            if (pickUpDate == null || pickUpDate.after(deliveryOrPickUp.getStop().getCustomer().getDateInactive())) {
                pickUpDate = deliveryOrPickUp.getStop().getCustomer().getDateInactive();
            } 
        } 
        
        // Index 0 holds the date, 1 keepZeroReturned, 2 endContract and 3 inYearlyStop;
        // processDeliveriesAndPickUps reads them by these positions.
        ArrayList arrayWithNeededInfo = new ArrayList();
        arrayWithNeededInfo.add(pickUpDate);
        arrayWithNeededInfo.add(Boolean.valueOf(keepZeroReturned));
        arrayWithNeededInfo.add(Boolean.valueOf(endContract));
        arrayWithNeededInfo.add(Boolean.valueOf(inYearlyStop));
        return arrayWithNeededInfo;
    }

    /**
     * Returns the first active line whose season holds a week numbered nextWeekSeasonNumber,
     * checking lines in list order. Lines without a season or without weeks are skipped. When none
     * match, the sdl argument comes back unchanged, which at the call in detInfoForStrEvenReturn
     * is null.
     */
    public StandardDeliveryLine filterActiveSdlsWithSeasonWeeks(ArrayList activeSDL, StandardDeliveryLine sdl, int nextWeekSeasonNumber) {
        for (int i = 0; i < activeSDL.size(); i++) {
            Season sdlSeason = ((StandardDeliveryLine) activeSDL.get(i)).getSeason();
            if (sdlSeason != null && sdlSeason.getAllWeeks() != null && !sdlSeason.getAllWeeks().isEmpty()) {
                ArrayList seasonWeeks = sdlSeason.getAllWeeks();
                for (int j = 0; j < seasonWeeks.size(); j++) {
                    if (((SeasonWeek) seasonWeeks.get(j)).getWeekNumber() == nextWeekSeasonNumber) {
                        sdl = (StandardDeliveryLine) activeSDL.get(i);
                        return sdl;
                    }
                }
            }
        }
        return sdl;
    }

    /**
     * Passes null for pnDontProcess, which the main overload replaces with an empty list.
     */
    public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps,boolean setNotExitForNotVistingDate) throws ServerArchipelException {
        processDeliveriesAndPickUps(routeControl, allDeliveriesAndPickUps, null,setNotExitForNotVistingDate);
    }

    /**
     * Locks the route control and marks its straight-even status as 2. It then walks the lines:
     * delivered quantities become new outstanding return records, and each linked record is closed
     * with soil history, on-site inventory and any remaining quantity. The packing notes met on
     * the way are processed in ID order, and the route's packing status is set to 4 last. A
     * RecordChangedException is thrown again with the locked message; other exceptions go to
     * ExceptionHandlerServer.handle.
     */
    public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps, ArrayList pnDontProcess, boolean setNotExitForNotVistingDate) throws ServerArchipelException {
        boolean recordOnSiteInventory = false;
        boolean settlementActive = false;
        boolean isSOILCOUNTINSTREVENEXCH = false;

        // An empty list lets the contains check on packing notes run without null tests.
        if (pnDontProcess == null) {
            pnDontProcess = new ArrayList();
        }

        // Each failed setting lookup is logged and leaves its flag at false.
        try {
            recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(getActualBusinessUnit().getPlant(),"RECORDONSITEINVENTORY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + " RECORDONSITEINVENTORY "+ res.getString("systemsetting_"));
        }
        try {
            settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(getActualBusinessUnit().getPlant(),"SETTLEMENTACTIVE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Error_getting1") + " SETTLEMENTACTIVE " + res.getString("systemsetting_"));

        }
        try {
            isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(getActualBusinessUnit().getPlant(),"SOILCOUNTINSTREVENEXCH");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1")+ "SOILCOUNTINSTREVENEXCH "+ res.getString("systemsetting_"));
        }

        long statusID = -1;
        StraightEvenReturn straightEvenReturn = null;
        long srStatusProcessedID = -1;
        long srOutstandingStatusID = -1;
        DeliveryOrPickUp deliveryOrPickUp = null;
        LinkedStrEvenReturn recordSER = null;
        ArrayList allLinkedSERs = new ArrayList();
        Date pickUpDate = null;
        boolean keepZeroReturned = true;
        boolean endContract = true;
        boolean inYearlyStop = false;
        
        try {
            // Locking comes first, so a route changed elsewhere fails before any status is
            // written.
            pdRouteControl.lockAndGetUpdateInfo(routeControl);
            pdRouteControl.updateColumn("ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), Integer.valueOf(2));

            // Status 3 is set only when settlement is off and soil counts are kept with
            // straight-even returns.
            if (!settlementActive && isSOILCOUNTINSTREVENEXCH) {
                pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(3));
            }

            // Status IDs are found by type and code in the session locale: SR 20 is used for
            // processed records, SR 10 for new outstanding ones, and PN 10 and 20 are the packing
            // note statuses still processed below.
            srStatusProcessedID = appServerCache.getStatusID("SR", "20",session.getLocale() );
            srOutstandingStatusID = appServerCache.getStatusID("SR", "10",session.getLocale() );
            
            long pnStatusNewID = appServerCache.getStatusID("PN", "10",session.getLocale());
            long pnStatusInProgressID = appServerCache.getStatusID("PN", "20",session.getLocale());
            PackingNote pn = null;
            ArrayList<PackingNote> packingNotes = new ArrayList<>();

            if (allDeliveriesAndPickUps != null) {
                for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext();) {
                    deliveryOrPickUp = (DeliveryOrPickUp) it.next();

                    // PackingNotes without DeliverySchemes
                    if (deliveryOrPickUp.getDeliveryScheme() == null) {
                        // Lines without a scheme only add their packing note and then skip the
                        // rest of the loop, so they create and close no return records.
                        if (deliveryOrPickUp.getPackingNoteLine() != null && !packingNotes.contains(deliveryOrPickUp.getPackingNoteLine().getPackingNote())) {
                            packingNotes.add(deliveryOrPickUp.getPackingNoteLine().getPackingNote());
                        }
                        continue;
                    }

                    // The packing notes linked to delivery schemes
                    if (deliveryOrPickUp.getPackingNotePerDelSchemeID() > -1) {
                        // Each packing note is added once; contains relies on PackingNote's
                        // equals.
                        if (!packingNotes.contains(deliveryOrPickUp.getPackingNoteLine().getPackingNote())) {
                            packingNotes.add(deliveryOrPickUp.getPackingNoteLine().getPackingNote());
                        }
                        // Only a positive delivered quantity creates a future return record.
                        if (deliveryOrPickUp.getQtyDelivered() > 0) {
                            Date referenceDate = null;
                            if (deliveryOrPickUp.getStop() != null) {
                                // The search starts from the later of the moved stop's route
                                // control date and the packing note's delivery date: 5 May and 7
                                // May give 7 May.
                                referenceDate = pdRouteControl.getRouteControlDateFromMovedStop(deliveryOrPickUp.getStop().getID());
                            }
                            if (ABSDateUtils.compareSQLDates(referenceDate, deliveryOrPickUp.getPackingNoteLine().getPackingNote().getDeliveryDate()) == -1) {
                                referenceDate = deliveryOrPickUp.getPackingNoteLine().getPackingNote().getDeliveryDate();
                            }
                            ArrayList arrayWithNeededInfo =detInfoForStrEvenReturn(referenceDate, deliveryOrPickUp, false,setNotExitForNotVistingDate);
                            pickUpDate = (Date) arrayWithNeededInfo.get(0);
                            keepZeroReturned = ((Boolean) arrayWithNeededInfo.get(1)).booleanValue();
                            endContract = ((Boolean) arrayWithNeededInfo.get(2)).booleanValue();
                            inYearlyStop= ((Boolean) arrayWithNeededInfo.get(3)).booleanValue();
                            straightEvenReturn = deliveryOrPickUp.createFutureStraightEvenReturn();
                            straightEvenReturn.setStatus(new Status(srOutstandingStatusID));
                            // With expected quantity 10, keepZeroReturned gives 0 returned,
                            // otherwise 10.
                            straightEvenReturn.setQtyReturned(keepZeroReturned ? 0 : straightEvenReturn.getQtyExpected());
                            straightEvenReturn.setEndContract(endContract);
                            straightEvenReturn.setPickUpDate(pickUpDate);
                            straightEvenReturn.setInYearlyStop(inYearlyStop);
                            try {
                                // When the record already exists, the unique constraint error is
                                // caught, the existing record's ID is taken and its info is
                                // stored, so running this again gives no duplicates.
                                straightEvenReturn.setID(pdStraightEvenReturn.create(straightEvenReturn, false));
                            } catch (UniqueConstrainedException uce) {
                                straightEvenReturn.setID(pdStraightEvenReturn.getUnique(straightEvenReturn));
                                pdStraightEvenReturn.storeInfo(straightEvenReturn);
                            }
                        }
                    }

                    // Only lines with an ID above -1 have linked records to close.
                    if (deliveryOrPickUp.getID() > -1) {
                        allLinkedSERs = deliveryOrPickUp.getLinkedStrEvenReturnRecords();
                        for (Iterator it2 = allLinkedSERs.iterator(); it2.hasNext();) {
                            recordSER = (LinkedStrEvenReturn) it2.next();

                            // The same deliveryOrPickUp object is reused for each linked record:
                            // its ID, date, quantities and packing note line are overwritten, so
                            // the steps below work on that record, and the caller's object ends up
                            // holding the last one's values.
                            deliveryOrPickUp.setID(recordSER.getStraightEvenReturnID());
                            deliveryOrPickUp.setPickUpDate(recordSER.getPickUpDate());
                            deliveryOrPickUp.setQtyExpected(recordSER.getQtyExpected());
                            deliveryOrPickUp.setQtyReturned(recordSER.getQtyReturned());
                            if (recordSER.getPackingNoteLineID() > -1) {
                                deliveryOrPickUp.setPackingNoteLine(new PackingNoteLine(recordSER.getPackingNoteLineID()));
                            } else {
                                deliveryOrPickUp.setPackingNoteLine(null);
                            }

                            // Each linked record gets the processed status before its quantities
                            // are booked.
                            pdStraightEvenReturn.updateStatus("STRAIGHTEVENRETURN", deliveryOrPickUp.getID(), srStatusProcessedID);

                            // update on-site inventory with the returned quantity
                            if (recordOnSiteInventory && deliveryOrPickUp.getQtyReturned() != 0) {
                                // The returned quantity is booked as a negative adjustment, e.g. 4
                                // returned gives -4. The date is the route control's driving date,
                                // or else the pick-up date, and the customer comes from the stop,
                                // or else from the distribution point's department.
                                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment((deliveryOrPickUp.getRouteControl() != null && deliveryOrPickUp.getRouteControl().getDrivingDate() != null ? deliveryOrPickUp
                                        .getRouteControl().getDrivingDate()
                                        : deliveryOrPickUp.getPickUpDate()), (deliveryOrPickUp.getStop() != null && deliveryOrPickUp.getStop().getCustomer() != null ? deliveryOrPickUp.getStop()
                                        .getCustomer().getID() : deliveryOrPickUp.getDistributionPoint().getDepartment().getCustomer().getID()), deliveryOrPickUp
                                        .getDistributionPoint().getID(), deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getSizeDefinition().getID(), deliveryOrPickUp
                                        .getFinishingMethod().getID(), 6, null, -deliveryOrPickUp.getQtyReturned());
                            }

                            // create and update Soilhistory
                            long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct()
                                    .getID(), deliveryOrPickUp.getProcessBusinessUnit().getID());
                            // The invoicing business unit for the customer and product is used
                            // when one above 0 exists, else the process business unit.
                            SoilHistory soilHistory = deliveryOrPickUp.createSoilHistory(invoiceBusinessUnitID > 0 ? new BusinessUnit(invoiceBusinessUnitID) : deliveryOrPickUp
                                    .getProcessBusinessUnit());

                            SoilHistory soilHistoryOLD =null;
                            try {
                                // getUnique returns a record with ID -1 when none exists, and a
                                // new row is created; otherwise the returned quantity is added to
                                // the stored one, e.g. 12 plus 3 gives 15.
                                soilHistoryOLD = pdSoilHistory.getUnique(soilHistory, true );
                                if( soilHistoryOLD.getID()==-1)
                                {
                                    pdSoilHistory.create(soilHistory, false);
                                }
                                else{
                                    soilHistory.setID(soilHistoryOLD.getID());
                                    soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + deliveryOrPickUp.getQtyReturned());
                                    pdSoilHistory.store(soilHistory);
                                }

                              
                            } catch (UniqueConstrainedException ex) {
                                if(soilHistoryOLD.getID()!=-1)
                                {
                                    soilHistory.setID(soilHistoryOLD.getID());
                                    soilHistory.setQuantitySoil(soilHistory.getQuantitySoil() + deliveryOrPickUp.getQtyReturned());
                                    pdSoilHistory.store(soilHistory);
                                }
                            }

                            // create new record when something still to do !!
                            if (deliveryOrPickUp.getQtyReturned() < deliveryOrPickUp.getQtyExpected()) {
                            
                                // A shortfall gets a new outstanding record whose date search
                                // starts the day after this pick-up: expected 10 and returned 6
                                // give a new record expecting 4.
                                ArrayList arrayWithNeededInfo=detInfoForStrEvenReturn(ABSDateUtils.getDatePlusDays(deliveryOrPickUp.getPickUpDate(),1), deliveryOrPickUp, false,setNotExitForNotVistingDate);
                                pickUpDate = (Date) arrayWithNeededInfo.get(0);
                                keepZeroReturned = ((Boolean) arrayWithNeededInfo.get(1)).booleanValue();
                                inYearlyStop=((Boolean) arrayWithNeededInfo.get(3)).booleanValue();
                                
                                // The copy keeps this record's fields but takes the remaining
                                // quantity, the outstanding status and the new date, and has no
                                // stop.
                                straightEvenReturn = (StraightEvenReturn) deliveryOrPickUp.makeCopy();
                                straightEvenReturn.setQtyExpected(deliveryOrPickUp.getQtyExpected() - deliveryOrPickUp.getQtyReturned());
                                straightEvenReturn.setStatus(new Status(srOutstandingStatusID));
                                straightEvenReturn.setQtyReturned(keepZeroReturned ? 0 : straightEvenReturn.getQtyExpected());
                                straightEvenReturn.setStop(null);
                                straightEvenReturn.setPickUpDate(pickUpDate);
                                straightEvenReturn.setInYearlyStop(inYearlyStop);
                                
                                try {
                                    straightEvenReturn.setID(pdStraightEvenReturn.create(straightEvenReturn, false));
                                } catch (UniqueConstrainedException uce) {
                                    straightEvenReturn.setID(pdStraightEvenReturn.getUnique(straightEvenReturn));
                                    pdStraightEvenReturn.storeInfo(straightEvenReturn);
                                }

                            }
                        }
                    }
                }
            }

            // process all linked packing notes in ID order
            packingNotes.sort((pn1, pn2) -> {
                // Sorts ascending by ID with explicit comparisons, which avoids the overflow that
                // subtracting two longs into an int result could cause.
                if (pn1.getID() == pn2.getID()) {
                    return 0;
                } else if (pn1.getID() < pn2.getID()) {
                    return -1;
                } else {
                    return 1;
                }
            });
            for (Iterator it = packingNotes.iterator(); it.hasNext();) {
                pn = (PackingNote) it.next();
                statusID = pn.getStatus().getID();
                // Only packing notes in the new or in-progress status are processed, and those
                // listed in pnDontProcess are skipped.
                if ((statusID == pnStatusNewID) || (statusID == pnStatusInProgressID)) {
                    if (!pnDontProcess.contains(pn)) {
                        // A delivery date that differs from the route's driving date is moved to
                        // it before the note is processed.
                        if (!pn.getDeliveryDate().equals(routeControl.getDrivingDate())) {
                            pdPackingNote.updatePackingNoteDeliveryDate(pn.getID(), routeControl.getDrivingDate(), false);
                        }
                        // The note is processed for the actual business unit's plant, with the
                        // three trailing flags passed as true, true and true after false.
                        deliveryService.processDeliveryNote(null, pn,getActualBusinessUnit().getPlant(), false, true, true);
                    }
                }
            }
            // Packing status 4 is written only after every note was processed without an
            // exception.
            pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControl.getID(), Integer.valueOf(4));
        } catch (RecordChangedException ex) {
            // The new exception keeps the original update info and cause and adds the localized
            // locked message.
            throw new RecordChangedException(ex.getPOUpdateInfo(), res.getString("Packingnote_is_locked"), ex);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }


    public BusinessUnit getActualBusinessUnit() {
        // Read on every setting lookup; without an override the session's current business unit is
        // used.
        return (actualBusinessUnit != null) ? actualBusinessUnit : session.getCurrentBusinessUnit();
    }

    /**
     * Passing null removes the override, so lookups return to the session's business unit.
     */
    public void setActualBusinessUnit(BusinessUnit actualBusinessUnit) {
        this.actualBusinessUnit = actualBusinessUnit;
    }

    /**
     * Uses allowReasonCodeOnStop true and the defaults of the next overload.
     */
    public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
        return getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, true);
    }

    /**
     * Uses isForRouteAssistant false, checkOnPLPCEndDate true and no business unit, which resets
     * the override to the session's unit.
     */
    public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop) throws ServerArchipelException {
        return getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, allowReasonCodeOnStop, false, true, null);
    }

    /**
     * Sets the business unit override first, so it also applies to later calls on this instance.
     * Lines are loaded from the straight-even return table; with SOILCOUNTINSTREVENEXCH off they
     * are returned as loaded, otherwise the route's soil counts are fetched and merged into them
     * with mixArrayListsSC.
     */
    public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop, boolean isForRouteAssistant, boolean checkOnPLPCEndDate, BusinessUnit businessUnit)
            throws ServerArchipelException {
        setActualBusinessUnit(businessUnit);
        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);

        boolean isSOILCOUNTINSTREVENEXCH;
        try {
            isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
        } catch (Exception e) {
            // A failed setting lookup is logged and the lines are returned without soil counts.
            ExceptionHandlerServer.handleWithLogOnly(e, "System setting SOILCOUNTINSTREVENEXCH not in the database");
            isSOILCOUNTINSTREVENEXCH = false;
        }
        try {
            ArrayList lines = new ArrayList();
            lines = pdStraightEvenReturn.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, allowReasonCodeOnStop, checkOnPLPCEndDate);
            if (!isSOILCOUNTINSTREVENEXCH) {
                return lines;
            } else {
                boolean loadCircInv = (CustomerCode.LST.getCode().equalsIgnoreCase(getCompanyShortName()) || isSOILCOUNTINSTREVENEXCH);
                ArrayList soilCounts = settlementAndSoilCountProcessing.getSoilCounts(routeControl, loadCircInv, stop_id, isForRouteAssistant);
                ArrayList linesWithSoilcount = pdStraightEvenReturn.mixArrayListsSC(lines, soilCounts);
                return linesWithSoilcount;
            }
        } catch (Exception e) {
            // Returns null if handle returns instead of throwing.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Handles route controls in list order; the first exception ends the loop and goes to handle,
     * so routes after it are not updated.
     */
    public void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls) throws ServerArchipelException {
        RouteControl rc = null;
        try {
            for (Iterator<RouteControl> it = routeControls.iterator(); it.hasNext();) {
                rc = it.next();
                updateStraightEvenReturnRecords(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    public void updateStraightEvenReturnRecords(RouteControl rc) throws ServerArchipelException {
        // Selects the stops linked to this route control's ID.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
        ArrayList stops = deliveryService.genericGetAll(sc, Stop.class);
        if (stops != null && !stops.isEmpty()) {
            Stop stop = null;
            for (Iterator it = stops.iterator(); it.hasNext();) {
                stop = (Stop) it.next();
                // Each stop's records are updated with its customer, the route's driving date, the
                // stop ID, its delivery point and the route's plant.
                pdStraightEvenReturn.updateRecordsForStop(stop.getCustomer().getID(), rc.getDrivingDate(), stop.getID(), stop.getDeliveryPoint(),rc.getPlant().getID());
            }
        }
    }

    /**
     * Cancels or removes the straight-even return records that pdStraightEvenReturn selects for
     * the pick-up date, customer, department, distribution point range and status code. It writes
     * a header and counts per pick-up date to the progress listener, which is always closed at the
     * end.
     */
    public void cleanUpPickUpQuantities(CallbackObject progress, long lfromPickUpDate, long ltoPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo,
            long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException {
        Date fromPickUpDate = ABSDateUtils.fromLongToDate(lfromPickUpDate);
        Date toPickUpDate = ABSDateUtils.fromLongToDate(ltoPickUpDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        int nrRecords = 0;
        StraightEvenReturn straightEvenReturn = null;
        Date lastPickUpDate = null;
        long cancelledStatusID = -1;
        try {
            proxyPL.startProcess();
            // The header shows today's date and the user who started the run.
            proxyPL.setMessage(Date.valueOf(LocalDate.now()) + SPACE + res.getString(" proxyPL_Message1") + SPACE + session.getSysUserProfile().getName() + SPACE
                    + res.getString("started_Clean_Up3"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(res.getString("proxyPL_Message145") + SPACE + fromPickUpDate.toString() + SPACE + res.getString("proxyPL_Message5") + SPACE + toPickUpDate.toString());
            // A bound of -1 is shown as the default range end: 0 to 999999 for customers and
            // distribution points, 0 to 999 for departments.
            proxyPL.setMessage(res.getString("proxyPL_Message120") + SPACE + String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo) + SPACE + res.getString("proxyPL_Message5") + SPACE
                    + String.valueOf(maxCustomerNo == -1 ? 999999 : maxCustomerNo));
            proxyPL.setMessage(res.getString("proxyPL_Message121") + SPACE + String.valueOf(minDepartmentNo == -1 ? 0 : minDepartmentNo) + SPACE + res.getString("proxyPL_Message5") + SPACE
                    + String.valueOf(maxDepartmentNo == -1 ? 999 : maxDepartmentNo));
            proxyPL.setMessage(res.getString("proxyPL_Message122") + SPACE + String.valueOf(minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + SPACE + res.getString("proxyPL_Message5")
                    + SPACE + String.valueOf(maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));
            // Status codes "10" and "20" each have their own header message; any other code gets a
            // third one.
            if (statusCode.equals("10")) {
                proxyPL.setMessage(res.getString("proxyPL_Message146"));
            } else if (statusCode.equals("20")) {
                proxyPL.setMessage(res.getString("proxyPL_Message124"));
            } else {
                proxyPL.setMessage(res.getString("proxyPL_Message147"));
            }

            // Builds a divider of 110 dashes for the table header.
            String line = "-";
            StringBuilder sb = new StringBuilder(line);
            while (sb.length() < 110) {
                sb.append("-");
            }
            line = sb.toString();
            proxyPL.setMessage(line);
            proxyPL.setMessage(res.getString("proxyPL_Message149"));
            proxyPL.setMessage(line);

            // SR status 30 is the status set when action is 1.
            cancelledStatusID = appServerCache.getStatusID("SR", "30",session.getLocale() );

            ArrayList straightEvenReturns = pdStraightEvenReturn.cleanUpPickUpQuantities(fromPickUpDate, toPickUpDate, minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo,
                    maxDistributionPointNo, statusCode);

            if (straightEvenReturns != null) {
                Iterator it = straightEvenReturns.iterator();
                while (it.hasNext()) {
                    straightEvenReturn = (StraightEvenReturn) it.next();

                    // Any action other than 1 removes the record.
                    if (action == 1) { // cancel
                        pdStraightEvenReturn.updateStatus("STRAIGHTEVENRETURN", straightEvenReturn.getID(), cancelledStatusID);
                    } else { // delete
                        pdStraightEvenReturn.remove(straightEvenReturn.getID());
                    }

                    // Counts run per stretch of equal pick-up dates: dates A, A, B print "A 2"
                    // when B is met, then "B 1" after the loop.
                    if (lastPickUpDate != null && !lastPickUpDate.equals(straightEvenReturn.getPickUpDate())) {
                        proxyPL.setMessage(lastPickUpDate + "           " + nrRecords);
                        nrRecords = 0;
                    }
                    nrRecords++;
                    lastPickUpDate = straightEvenReturn.getPickUpDate();
                }

                // last pick-up date
                if (lastPickUpDate != null) {
                    proxyPL.setMessage(lastPickUpDate + "     " + nrRecords);
                }
            }
        } catch (ProcessCancelledException pce) {
            // On cancel, the count reached so far is reported with the cancel message.
            proxyPL.setCancelledMessage(nrRecords + SPACE + res.getString("proxyPL_CancelledMessage100"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing the progress in finally ends it on success, cancel and error alike.
            proxyPL.endProcess(session);
        }
    }

}
