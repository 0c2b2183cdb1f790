package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Transactional service over the delivery data objects. Class-based proxying lets runThroughProxy
 * route self-calls back through the transaction handling, so per-method transaction settings also
 * apply to internal calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDDeliveryVariations pdDeliveryVariations;

    private PDDeliveryScheme pdDeliveryScheme;

    private PDWeighingTicket pdWeighingTicket;

    private PDWeighingTicketLine pdWeighingTicketLine;

    private PDUnrelatedLoan pdUnrelatedLoan;

    private PDRoute pdRoute;

    private PDRouteStop pdRouteStop;

    @AbsTransactional(doCommit = true)
    public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr,
                                      long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException {
        java.sql.Date minDate = ABSDateUtils.fromLongToDate(lminDate);
        java.sql.Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        int cancelled = 0;
        try {
            proxyPL.startProcess();
            // These progress lines echo the user and every selection bound before any ticket is
            // touched, so the log shows what a run was asked to do.
            proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                    + getSession().getSysUserProfile().getName() + " "
                    + getResourceBundle().getString("started_Cancel"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5")
                    + maxDate);
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") + " "
                    + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40"))
                    + (onlyZeroWeights ? getResourceBundle().getString(" proxyPL_Message47") : ""));
            proxyPL.setMessage(" ");
            SelectionCriteria sc = new SelectionCriteria();
            // The soil flag matches either "Y" or "N", so each run touches only one kind of
            // ticket. Codes 4 and 5 are paired as the min and max bound of each range.
            sc.addCondition("soilTicket", 1, soil ? "Y" : "N", 9);
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);

            long statusId = 0l;
            try {
                statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40");
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
            List<WeighingTicket> weighingTickets = null;
            try {
                // With onlyZeroWeights set, the data layer restricts the selection further. The
                // range conditions below apply in both cases.
                weighingTickets = pdWeighingTicket.getCollectionForCancel(sc, onlyZeroWeights);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }

            // A null or empty result ends the run early, so nothing is stored and no ticket header
            // is written.
            if ((weighingTickets == null) || (weighingTickets.isEmpty())) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");

            for (WeighingTicket wt : weighingTickets) {
                // Every selected ticket gets the status looked up above. The status lookup runs
                // once per run, not once per ticket.
                wt.setStatus(new Status(statusId));
                wt.setCancelSystemUserID(getSession().getSysUserProfile().getID());
                // Each ticket gets its own cancel time, taken as it is stored, so times within one
                // run can differ.
                wt.setCancelTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                pdWeighingTicket.store(wt);
                // The counter goes up only after store returns. If the run is cancelled, the
                // reported count covers just the tickets stored so far.
                cancelled++;
                proxyPL.setMessage("  " + ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + String.valueOf(wt.getWeighingDate()));
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString(" proxyPL_Message48"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("proxyPL_Message141"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * Same selection as cancelWeighingTickets, but read-only and without the zero-weight option.
     * Returns null if the fetch fails or the run is cancelled before the fetch completes.
     */
    public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr,
                                            long minTicketNr, long maxTicketNr) throws ServerArchipelException {
        java.sql.Date minDate = ABSDateUtils.fromLongToDate(lminDate);
        java.sql.Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

        ArrayList weighingTickets = null;
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                    + getSession().getSysUserProfile().getName() + " "
                    + getResourceBundle().getString("started_reprint"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5")
                    + maxDate);
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " "
                    + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
            proxyPL.setMessage(" ");
            SelectionCriteria sc = new SelectionCriteria();
            if (soil) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            } else {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);

            try {
                weighingTickets = pdWeighingTicket.getCollectionForReprint(sc);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                ExceptionHandlerServer.handle(e);
                // Returns null rather than an empty list, so callers must check for null.
                return null;
            }
        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        return weighingTickets;
    }

    @AbsTransactional(doCommit = true)
    public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
        deliveryService.processWeighingTicketWithinTrans(wt);
    }

    @AbsTransactional(doCommit = true)
    public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException {
        // A null or empty id array does nothing.
        if (weighingTicketIds == null || weighingTicketIds.length == 0)
            return;

        WeighingTicket wt = null;
        for (int i = 0; i < weighingTicketIds.length; i++) {
            // Each ticket is built from its id alone. All of them are processed inside the one
            // committing transaction of this method.
            wt = new WeighingTicket(weighingTicketIds[i]);

            deliveryService.processWeighingTicketWithinTrans(wt);
        }
    }

    public List getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException {
        return pdWeighingTicketLine.loadAll(weighingTicketID);
    }


    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException {
        // The line is created through the proxy so that createWeighingTicketLine commits in its
        // own call before it is reloaded. This method only joins an existing transaction
        // (SUPPORTS), so a direct this-call would not commit.
        runThroughProxy(DeliveryMgr.this).createWeighingTicketLine(wtl);

        // Reloads through the proxy so the returned object carries the stored state. The CSV
        // export line is written only after the create has committed.
        runThroughProxy(DeliveryMgr.this).loadWeighingTicketLine(wtl, exportPath);
        return wtl;
    }


    @AbsTransactional(doCommit = true)
    public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
        deliveryService.createWeighingTicketLine(wtl);
    }

    public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
        pdWeighingTicketLine.loadInfo(obj);
        // Exporting happens only for a non-null, non-empty path. "+" marks an added line, matching
        // "*" for updates and "-" for deletes elsewhere in this class.
        if (!(exportPath == null || "".equals(exportPath)))
            Main.getBean(obvatia.bl.delivery.ExportWeighingLinesToCSV.class).addLine(exportPath, "+", obj.getID());
    }


    @AbsTransactional(doCommit = true)
    public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
        // The line is stored, then reloaded so that the returned timestamp is the one just
        // written.
        pdWeighingTicketLine.store(obj);
        pdWeighingTicketLine.loadInfo(obj);
        if (!(exportPath == null || "".equals(exportPath)))
            Main.getBean(obvatia.bl.delivery.ExportWeighingLinesToCSV.class).addLine(exportPath, "*", obj.getID());
        return obj.getTimestamp();
    }


    @AbsTransactional(doCommit = true)
    public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException {
        // The export records only the id with the "-" marker. The line is not loaded first, so a
        // missing id still produces an export entry.
        if (!(exportPath == null || "".equals(exportPath)))
            Main.getBean(obvatia.bl.delivery.ExportWeighingLinesToCSV.class).addLine(exportPath, "-", id);
        // This plain this-call skips the proxy, so the removal runs in the transaction already
        // opened for this method. The export line above is therefore written before the row is
        // removed.
        this.deleteWeighingTicketLine(id);
    }

    @AbsTransactional(doCommit = true)
    public void deleteWeighingTicketLine(long id) throws ServerArchipelException {
        pdWeighingTicketLine.remove(id);
    }

    public ArrayList getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException {
        return pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, populateShowOption);
    }

    public ArrayList getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException {
        // The long date is converted once here, and the other filters pass through unchanged.
        Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
        return pdUnrelatedLoan.getCollection(customerID, outstandingOnly, fromDate, reference);
    }


    @AbsTransactional(doCommit = true)
    public void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException {
        // A null list does nothing. Every element must be an UnrelatedLoan, or the cast fails
        // partway through the list.
        if (unrelatedLoans == null)
            return;
        Iterator it = unrelatedLoans.iterator();
        while (it.hasNext()) {
            UnrelatedLoan ul = (UnrelatedLoan) it.next();
            pdUnrelatedLoan.storeInfo(ul);
        }
    }

    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        return pdRoute.getAllRoutesFromRouteControls(sc);
    }

    public List<Route> getAllRoutesFromRouteControlsAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId) throws ServerArchipelException {
        Date delDate = null;
        // A null criteria object or a missing drivingDate condition gives a null delivery date.
        // The condition value must be a java.sql.Date for the cast to succeed.
        SelectionCriteria.ConditionObject cond = sc != null ? sc.getConditionForField("drivingDate") : null;
        if (cond != null) {
            delDate = (Date) cond.getValue();
        }

        return deliveryService.getAllRoutesFromRCAndCheckIsCustomerVisited(sc, customerId, delDate);
    }

    public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException {
        return pdRoute.getAllRoutesForSchemes(sc, dSchemes);
    }

    public List<Route> getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate)
            throws ServerArchipelException {
        return pdRoute.getAllRoutesForCustomerForDay(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, ABSDateUtils.fromLongToDate(pnDrivingDate));
    }

    public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo,
                                                                       long pnDrivingDate) throws ServerArchipelException {
        return pdRoute.getRoutesForCustomerAndDayAndNotClosedTruckLoad(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo,
                ABSDateUtils.fromLongToDate(pnDrivingDate));
    }

    public ArrayList getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme, boolean isCallFromDashBoard, long customerID) throws ServerArchipelException {
        // A null scheme gives a new empty list instead of a query.
        if (dScheme == null)
            return new ArrayList();
        return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(dayID, dScheme, isCallFromDashBoard, customerID);
    }

    public ArrayList getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDay(dayID, activeRoute);
    }

    public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDateL) throws ServerArchipelException {
        java.sql.Date onlyDrivenRoutesAtDate = ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDateL);
        return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate);
    }

    public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, isPackingDay);
    }

    public ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDayAndSystemUser(dayID, sysUserID, activeRoute);
    }

    public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
        return deliveryService.getAllActiveRoutesForTSPWB(dayID, customerID, date);
    }

    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
        return deliveryService.getAllActiveRoutesForTS(plantID, dayID, customerID, date);
    }

    public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDate, String minDistrictCode,
                                                            String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDate), minDistrictCode,
                maxDistrictCode, minRouteMgrNo, maxRouteMgrNo);
    }

    public ArrayList<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException {
        Date drivingDay = ABSDateUtils.fromLongToDate(ldrivingDay);
        return pdRoute.getAllRoutesValidForDay(dayID, plantID, activeRoute, drivingDay);
    }

    public ArrayList getAllRoutesForCombo(long plantID, String activeRoute, boolean distinctRouteNumbers) throws ServerArchipelException {
        // distinctRouteNumbers switches to the query that returns each route number only once.
        if (!distinctRouteNumbers) {
            return pdRoute.getAllRoutesForCombo(plantID, activeRoute);
        }
        return pdRoute.getAllUniqueRoutesForCombo(plantID, activeRoute);
    }


    public ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
        return pdRoute.getAllActiveRoutesForPlant(plantID);
    }

    /**
     * The list must not be null. Results are concatenated per plant, so a route number shared by
     * two plants appears once for each plant.
     */
    public ArrayList getAllDistinctRouteNumbersForCombo(List<Long> plantIDs) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Long p : plantIDs) {
            // Only active routes ("Y") are listed here.
            result.addAll(pdRoute.getAllUniqueRoutesForCombo(p.longValue(), "Y"));
        }
        return result;
    }

    public RouteStop getRouteStopForCustomerForDateBU(long customerID, long ldate, long deliveryPointID, long processBuID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, processBuID);
    }

    public RouteStop getRouteStopForCustomerForDate(long customerID, long ldate, long deliveryPointID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        // -1L is passed as the business unit, which the BU variant receives as its processBuID.
        return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, -1L);
    }

    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long activeStop) throws ServerArchipelException {
        // -999L means no date, and a null date is passed on to the query in that case.
        Date activeStopDate = activeStop != -999L ? ABSDateUtils.fromLongToDate(activeStop) : null;
        return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
    }
}
