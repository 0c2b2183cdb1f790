/*
 * Generates packing notes for a list of route controls, one route stop at a time, and writes
 * progress, warnings and errors to a progress listener that also keeps a log. generatePackingNotes
 * locks the delivery note sequence of the processing business unit. It loads the route and stops
 * of every route control and skips route controls that fail the status or soil ticket checks. Each
 * remaining route control goes to processRouteStops, which is annotated to run in a new
 * transaction that commits. For each stop, processRouteStops picks a branch by stop status: it
 * only warns, reports a move-out, or builds a DTOProcessCustomerTransactionally for the shared
 * PackingNoteGenerator, which creates the notes. Module flags and the soil processing setting are
 * read once in postConstruct and reused by all of these steps.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the flag set through
 * setGeneratePrePackingNotes and the module flags belong to one caller's run. Callers set that
 * flag before calling generatePackingNotes, because it is read when the generator is built and
 * again when the selections are logged.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerationRSC implements MethodObject {

    private static final String TAB = "\t";
    private static final String BLANK = " ";

    protected Logger logger = LogManager.getLogger();

    /**
     * Filled in postConstruct for the session language; every user-facing message in this class is
     * looked up here.
     */
    private ABSResourceBundle res;

    /**
     * Captured once when the instance is constructed, so language, business unit, plant and locale
     * all come from the session that is current at that moment.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    /**
     * Read once in readSystemSettingsAndModules. Scrutiny gates stop processing, facility service
     * gates truck replenishment, and the bulk packing assistant together with facility service
     * gates the bulk packing status reset.
     */
    private boolean hasScrutinyModule;
    private boolean hasFacilityService;
    private boolean hasBulkPackingAssistant;

    private PDPackingNote pdPackingNote;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDCustomer pdCustomer;
    private PDStraightEvenReturn pdStraightEvenReturn;

    /**
     * Passed to the PackingNoteGenerator built by getCommon and echoed in the selection log.
     */
    private boolean generatePrePackingNotes;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Only the value 1 switches on soil ticket completion before each route control; the field
     * keeps its default of 0 if the setting could not be read.
     */
    private int automaticSoilCountProcessing;
    private PDStockDefinitionPerItem pdStockDefinitionPerItem;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDTransportArticle pdTransportArticle;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private AppServerCache appServerCache;
    private PDSoilTicket pdSoilTicket;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;

    @PostConstruct
    public void postConstruct() {
        // Field initializers run before the PostConstruct callback, so session is already set when
        // its language code picks the bundle locale.
        res = ABSResourceBundle.getBundle("ServerMessages_Res",
                ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
        // Must come after res is set, because a failed setting read uses res for its logged
        // message.
        readSystemSettingsAndModules();
    }

    private void readSystemSettingsAndModules() {
        hasScrutinyModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
        hasFacilityService = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);
        hasBulkPackingAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
        // A failed read is only logged; the module flags above are already set and the run carries
        // on with automatic soil processing off.
        try {
            automaticSoilCountProcessing = systemSettingsAndModulesMgr.getIntSettingValue(session
                    .getCurrentBusinessUnit().getPlant(), "AUTOMATICSOILPROCESSING");
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing"));
        }
    }

    public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote)
            throws ServerArchipelException {
        // The generator is built before the empty-list check. Whatever it puts in this fresh list
        // during the run is passed to updateProcessedDVNotOnPN in the finally block.
        PackingNoteGenerator pg = getCommon(generatePrePackingNotes);
        pg.setDvToBeUpdated(new ArrayList<>());
        BusinessUnit processBU = dtoGeneratePackingNote.getProcessingBusinessUnit();
        List<RouteControl> routeControls = dtoGeneratePackingNote.getRouteControls();
        // An empty or missing list returns before the lock, the log and the try block, so nothing
        // is logged and the finally steps do not run.
        if (routeControls == null || routeControls.isEmpty()) {
            return;
        }
        ArrayList<String> routesNotProcessedList = new ArrayList<>();

        ProxyCallbackProgressListenerWithLogger proxyPL = getLogFileForPackingNotesGeneration(pl,
                dtoGeneratePackingNote);
        try {
            // The delivery note sequence of the processing business unit stays locked for the
            // whole run. The finally block unlocks the same processing business unit.
            PlantService.lockBUSequence(processBU, "SEQ_DELIVERYNOTE");
            proxyPL.startProcess();
            writePNSelections(proxyPL, routeControls, dtoGeneratePackingNote);
            // A new per-customer table is placed on pdPackingNote for each run; it fills during
            // stop processing and is read back by processExtraBagTags after the loop.
            pdPackingNote.setBtCreatedPerCust(new Hashtable<>());
            // The plant code from the first route control is used when the DTO has none, and it
            // appears in every per-route message below.
            setPlantCodeForLogging(dtoGeneratePackingNote);
            // Every route control is loaded before any is processed, because the progress bar
            // total below is summed over their loaded route stops.
            for (RouteControl routeControl : routeControls) {
                loadRouteControlInfo(dtoGeneratePackingNote, routeControl);
            }
            // The total counts route stops only; processing each inactive stop also calls
            // incrementBar.
            proxyPL.setNoOfUnitsBar(calculateNumberOfRouteStops(routeControls));
            for (RouteControl routeControl : routeControls) {
                proxyPL.setRouteControlID(routeControl.getID());
                proxyPL.setMessage(MessageFormat.format(res.getString("Process_Route_Control_Date"), routeControl
                        .getRoute().getRouteNumber(), ABSDateUtils.getDefaultDateFormat().format(
                        routeControl.getDrivingDate())));
                proxyPL.setMessage(MessageFormat.format(res.getString("msgPlantCode"), dtoGeneratePackingNote
                        .getPlantCode()));
                // Runs before the other checks. With automatic soil processing on, a route control
                // whose previous settlement is not completed is recorded by its route number and
                // skipped; otherwise the soil tickets of its moved-in stops are completed first.
                String notProcessedRouteControl = getNotProcessedRouteControl(pl, proxyPL, routeControl);
                if (notProcessedRouteControl != null) {
                    routesNotProcessedList.add(notProcessedRouteControl);
                    continue;
                }

                // A production date given in the DTO applies to every route control; only when
                // none is given is one computed for each route control from its packing day.
                Date pnProductionDateCalc = dtoGeneratePackingNote.getProductionDate();
                if (pnProductionDateCalc == null) {
                    // pn production date will be route's driving date plus the packing day; as a packing day has a week
                    // day
                    pnProductionDateCalc = calculateProductionDate(routeControl);
                }

                // These checks mirror loadRouteControlInfo, which loads no route stops for invoice
                // status 3 or, with scrutiny, scrutiny status 10. Checking them before the route
                // stop check gives those route controls their own warning instead of the no-data
                // one.
                if (routeControl.getInvoicesGenStatus() == 3) {
                    proxyPL.setWarningMessage(TAB + res.getString("Invoices_are_already"));
                    continue;
                }

                if (hasScrutinyModule && routeControl.getScrutinyStatus() == 10) {
                    proxyPL.setWarningMessage(TAB + res.getString("ScrutinyStatus_not_started"));
                    continue;
                }

                // Route controls with no route stops to deliver, whether the list is null or
                // empty, are skipped with a warning.
                if (routeControl.getRoute().getAllRouteStops() == null
                        || routeControl.getRoute().getAllRouteStops().isEmpty()) {
                    proxyPL.setWarningMessage(TAB + res.getString("No_data_found_"));
                    continue;
                }

                // Truck load status 3 or 4 skips the route control; a route control without extra
                // info is processed.
                if (routeControl.getRouteControlExtraInfo() != null
                        && (routeControl.getRouteControlExtraInfo().getTruckLoadStatus() == 4 || routeControl
                                .getRouteControlExtraInfo().getTruckLoadStatus() == 3)) {
                    proxyPL.setWarningMessage(TAB + res.getString("msgRouteTruckLoadStatusCloseOrComplete"));
                    continue;
                }

                DTOProcessRouteStop dtoProcessRouteStop = fillDTOProcessRouteStop(dtoGeneratePackingNote, processBU,
                        routeControl, pnProductionDateCalc);
                // Goes through runThroughProxy(this), like every call to an @AbsTransactional
                // method in this class, so each route control is handled by the annotated method
                // in its own committed transaction.
                runThroughProxy(this).processRouteStops(dtoProcessRouteStop, proxyPL, pg);
            }
            // Extra bag tags are handled once, after every route control, from the per-customer
            // table built during the run.
            pg.processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());
            // The joined values are route numbers, not IDs. For example, skipped routes 12 and 40
            // add "12,40" after the message text. The listener is ended before the warning is
            // thrown.
            if (!routesNotProcessedList.isEmpty()) {
                String routeIDs = routesNotProcessedList.stream().collect(Collectors.joining(","));
                String errorMessage = res.getString("msgErrorNotProcessedRouteControls") + routeIDs;
                proxyPL.endProcess(session);
                throw new WarningException(errorMessage, "");
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (SeqNextValFailure snvfe) {
            ExceptionHandlerServer.handleWithLogOnly(snvfe, "");
        } catch (Exception ex) {
            proxyPL.setErrorMessage(res.getString("Error_") + BLANK + ex.getMessage());
            if (!routesNotProcessedList.isEmpty()) {
                throw ex;
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
            }
        } finally {
            // Runs on every path that entered the try: the sequence locked above is released, the
            // generator's pending updates are applied and the listener is ended.
            PlantService.unlockBUSequence(processBU, "SEQ_DELIVERYNOTE");
            pg.updateProcessedDVNotOnPN(pg.getDvToBeUpdated());
            proxyPL.endProcess(session);
        }
    }

    /**
     * Only fills a missing plant code. The caller has already returned on an empty route control
     * list, so get(0) has an element here.
     */
    private static void setPlantCodeForLogging(DTOGeneratePackingNote dtoGeneratePackingNote) {
        if (dtoGeneratePackingNote.getPlantCode() != null) {
            return;
        }
        dtoGeneratePackingNote.setPlantCode(dtoGeneratePackingNote.getRouteControls().get(0).getPlant().getCode());
    }

    /**
     * A positive web service log ID selects the REST log variant keyed by that ID. Otherwise the
     * log is keyed by the dialog code and named after the processing file name, or
     * GeneratePackingNotes when there is none.
     */
    private ProxyCallbackProgressListenerWithLogger getLogFileForPackingNotesGeneration(CallbackObject pl,
            DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL;
        if (dtoGeneratePackingNote.getWebServiceLogID() > 0) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dtoGeneratePackingNote.getWebServiceLogID(),
                    "GeneratePackingNotesFromRestService", session, false);
        } else {
            String logName = (dtoGeneratePackingNote.getProcessingFileName() != null) ? dtoGeneratePackingNote
                    .getProcessingFileName() : "GeneratePackingNotes";

            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dtoGeneratePackingNote.getDialogCode(), logName,
                    session);
        }
        return proxyPL;
    }

    /**
     * Called at the end of processRouteStops, inside that route control's transaction. Nothing
     * happens without the facility service module or without an internal customer for the route
     * control's truck. When the route control already has a truck replenishment note, only a
     * message with its stop, customer and note number is written, so repeated runs create no
     * second note.
     */
    private void generatePackingNoteForTruckReplenishment(RouteControl routeControl,
            ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        if (!hasFacilityService) {
            return;
        }
        Customer internalCustomer = pdCustomer.getInternalCustomerForTruckOfRoute(routeControl.getID());
        if (internalCustomer != null) {
            PackingNote truckReplenishmentPN = pdPackingNote.getTruckReplenishmentPackingNote(routeControl.getID());
            if (truckReplenishmentPN == null) {
                // no truck replenishment packing note yet: create one from the truck's stock definitions
                List<TruckReplenishmentProduct> packingNoteLinesProducts = pdStockDefinitionPerItem
                        .getPackingNoteLinesProducts(routeControl.getTruck().getID());
                generatePackingNoteForTruckReplenishment(packingNoteLinesProducts, routeControl, internalCustomer,
                        proxyPL);
            } else {
                proxyPL.setMessage(res.getString("Stop") + " " + String.valueOf(truckReplenishmentPN.getStopNumber())
                        + " " + res.getString("Customer") + " " + Long.toString(internalCustomer.getNumber()));
                String messageStr = TAB + TAB + res.getString("_No_products_to_be");
                String pattern = res.getString("because_a_packing_note_number");
                // The note number is passed as the only argument of the resource pattern.
                MessageFormat messageFormat = new MessageFormat("");
                messageFormat.applyPattern(pattern);
                String message = messageFormat
                        .format(new String[]{String.valueOf(truckReplenishmentPN.getNoteNumber())});
                messageStr += " " + message;
                proxyPL.setMessage(messageStr);
            }
        }
    }

    /**
     * Builds a new DTO for each route control, so a production date set on it while one route
     * control is processed does not carry over to the next. The user's production date, which may
     * be null, is kept apart from the computed one.
     */
    private DTOProcessRouteStop fillDTOProcessRouteStop(DTOGeneratePackingNote dtoGeneratePackingNote,
            BusinessUnit processBU, RouteControl routeControl, Date pnProductionDateCalc) {
        DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();
        dtoProcessRouteStop.setMinPackingDepartmentCode(dtoGeneratePackingNote.getMinPackingDepartmentCode());
        dtoProcessRouteStop.setMaxPackingDepartmentCode(dtoGeneratePackingNote.getMaxPackingDepartmentCode());
        dtoProcessRouteStop.setProductionDate(dtoGeneratePackingNote.getProductionDate());
        dtoProcessRouteStop.setPnProductionDateCalc(pnProductionDateCalc);
        dtoProcessRouteStop.setSkipDepartments(dtoGeneratePackingNote.isSkipDepartments());
        dtoProcessRouteStop.setSsRestrictGeneratePN(dtoGeneratePackingNote.getSsRestrictGeneratePN());
        dtoProcessRouteStop.setFromExchangeCart(dtoGeneratePackingNote.isFromExchangeCart());
        dtoProcessRouteStop.setSplitByReference(dtoGeneratePackingNote.isSplitByReference());
        dtoProcessRouteStop.setProcessBU(processBU);
        // the packing deadline date is passed on through the packingDeadline of the RouteControl
        routeControl.setPackingDeadline(ABSDateUtils.fromLongToTime(dtoGeneratePackingNote.getLpackDeadlineDate()));
        dtoProcessRouteStop.setRouteControl(routeControl);
        dtoProcessRouteStop.setFilterForInternalBU(dtoGeneratePackingNote.isFilterForInternalBU());
        return dtoProcessRouteStop;
    }

    /**
     * Stops and inactive stops are loaded only for route controls that will pass the invoice and
     * scrutiny checks in the main loop. For other route controls, getAllRouteStops stays as
     * loadRouteAndRouteControl left it.
     */
    private void loadRouteControlInfo(DTOGeneratePackingNote dtoGeneratePackingNote, RouteControl routeControl)
            throws ServerArchipelException {
        loadRouteAndRouteControl(routeControl, dtoGeneratePackingNote.getProductionDate());

        if (routeControl.getInvoicesGenStatus() != 3
                && (!hasScrutinyModule || routeControl.getScrutinyStatus() != 10)) {
            // route stops are sorted ascending if put-up report per customer is active for the route
            boolean sortAsc = routeControl.getRoute().getPutUpReportPerCustomer() == 1;
            routeControl.getRoute().setAllRouteStops(
                    pdRouteStop.getRouteStopsAtCustomersToDeliver(routeControl, sortAsc, dtoGeneratePackingNote
                            .isFilterForInternalBU()));
            routeControl.getRoute().setAllInactiveStops(
                    pdStop.getInactiveStopsForInactiveCustomers(routeControl, dtoGeneratePackingNote
                            .isFilterForInternalBU()));
        }
    }

    /**
     * A route control with a null stop list counts as zero. For example, lists of 5 stops, null
     * and 3 stops give 8.
     */
    private int calculateNumberOfRouteStops(List<RouteControl> routeControls) {
        int noOfRouteStops = 0;
        for (RouteControl routeControl : routeControls) {
            if (routeControl.getRoute().getAllRouteStops() != null) {
                noOfRouteStops += routeControl.getRoute().getAllRouteStops().size();
            }
        }
        return noOfRouteStops;
    }

    /**
     * Works on day numbers from ABSDateUtils.getABSDayOfWeek and only moves backwards. For
     * example, driving day 5 with packing day 3 gives 3 - 5 = -2, two days earlier; packing day 6
     * gives 6 - 5 - 7 = -6, that weekday in the week before. Equal days keep the driving date.
     * Without a packing day, or with an ID not above 0, packDay is -1 and the driving date is
     * returned.
     */
    private Date calculateProductionDate(RouteControl routeControl) {
        Date pnProductionDate = routeControl.getDrivingDate();
        int packDay = routeControl.getPackingDay() != null ? (int) routeControl.getPackingDay().getID() : -1;
        if (packDay > 0) {
            int drivingDay = ABSDateUtils.getABSDayOfWeek(pnProductionDate);
            if (packDay < drivingDay) {
            	pnProductionDate = ABSDateUtils.getDatePlusDays(pnProductionDate, packDay - drivingDay);
            } else if (packDay > drivingDay) {
            	pnProductionDate = ABSDateUtils.getDatePlusDays(pnProductionDate, (packDay - drivingDay - 7));
            }
            // we don't want packing note with production date in the past from packing module
            if (ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), pnProductionDate) > 0) {
                // Applies when comparing today with the computed date gives a positive result.
                pnProductionDate = routeControl.getDrivingDate();
            }
        }
        return pnProductionDate;
    }

    /**
     * The route control is reloaded when its route is missing or no production date was chosen.
     * The route is then always loaded, so getRoute() must be non-null after the first call.
     */
    private void loadRouteAndRouteControl(RouteControl routeControl, Date productionDate) throws ServerArchipelException {
        if (routeControl.getRoute() == null || productionDate == null) {
            pdRouteControl.loadInfo(routeControl);
        }
        pdRoute.loadInfo(routeControl.getRoute());
    }

    /**
     * Annotated to run in a new transaction that commits, once per route control. Inactive stops
     * are handled first, then each route stop in list order. An exception from a single stop is
     * logged and the loop moves on. Only cancellation and SeqNextValFailure leave the method, and
     * they skip the status updates and truck replenishment at the end.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processRouteStops(DTOProcessRouteStop dtoProcessRouteStop, ProxyCallbackProgressListener proxyPL,
            PackingNoteGenerator pg) throws ServerArchipelException {
        RouteControl routeControl = dtoProcessRouteStop.getRouteControl();
        processRouteControlInactiveStops(dtoProcessRouteStop, proxyPL, routeControl);
        for (RouteStop rs : routeControl.getRoute().getAllRouteStops()) {
            proxyPL.setMessage(res.getString("Route_Stop") + " " + String.valueOf(rs.getStopNumber()) + " "
                    + res.getString("Customer") + " " + Long.toString(rs.getCustomer().getNumber()));
            try {
                // An existing stop is loaded and a missing one is created here, so every route
                // stop has a persisted stop before the straight even return update.
                Stop stop = loadStopInfo(routeControl, rs);
                // update STOP_PER_PLANT_DEPARTMENT_SR before processing the stop
                runThroughProxy(this).updateStopPerPlantDepartmentStraightEvenReturn(dtoProcessRouteStop.getMinPackingDepartmentCode(),
                            dtoProcessRouteStop.getMaxPackingDepartmentCode(), routeControl, stop);

                // Branch order: status 1 or 4, or services 1, only warns; status 2 reports the
                // target stop. Otherwise, with scrutiny the stop needs scrutiny status 10 or 30 to
                // be processed: status 3 through its moved-out stop, any other status directly.
                if (stop.getStatus() == 1 || stop.getStatus() == 4
                        || stop.getServices() == 1) {
                    logWarningStopStatus(proxyPL, stop.getStatus());
                } else if (stop.getStatus() == 2) {
                    processMovedOutStop(proxyPL, stop, pg);
                } else {
                    // to be check if the stop is for scrutiny or not
                    if (!hasScrutinyModule || stop.getScrutinyStatus() == 10
                            || stop.getScrutinyStatus() == 30) {
                        if (stop.getStatus() == 3) {
                            processMovedInStop(dtoProcessRouteStop, proxyPL, pg, routeControl, rs, stop);
                        } else {
                            // The first stop that needs a production date writes the computed one
                            // into the DTO, and later stops of the same route control reuse it.
                            // processMovedInStop can set it from the moved-out route control
                            // instead; whichever stop comes first decides.
                            if (dtoProcessRouteStop.getProductionDate() == null) {
                                dtoProcessRouteStop.setProductionDate(dtoProcessRouteStop.getPnProductionDateCalc());
                            }
                            DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally
                                    = buildDTOProcessCustomerTransactionally(dtoProcessRouteStop, routeControl, rs,
                                            stop, routeControl.getDrivingDate());
                            pg.processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                        }
                    } else {
                        processStopForScrutiny(proxyPL, stop);
                    }
                }
                // Runs after every branch, including the warning-only ones, whenever no exception
                // was thrown for the stop.
                pg.checkAndDeleteStopIfNoPN(stop);
            } catch (ProcessCancelledException pce) {
                throw pce;
            } catch (SeqNextValFailure snvfe) {
                throw snvfe;
            } catch (Exception ex) {
                proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
            }
            // The bar advances once per route stop, also after a logged failure.
            proxyPL.incrementBar();
        }
        // After all stops, the packing status and bulk put-up timestamp of the route control are
        // updated, and then a truck replenishment note is considered.
        pdRouteControl.updateRouteControlPackingStatus(routeControl);
        pdRouteControl.updateBulkPutUpGeneratedTs(routeControl);
        generatePackingNoteForTruckReplenishment(routeControl, proxyPL);
    }

    /**
     * When no moved-out stop exists, a warning is logged and no note is made. Otherwise the
     * moved-out stop's route control supplies the delivery date. When no production date is set
     * yet, that route control is loaded and calculateProductionDate supplies the production date
     * too. The bulk delivery date still comes from the current route control.
     */
    private void processMovedInStop(DTOProcessRouteStop dtoProcessRouteStop, ProxyCallbackProgressListener proxyPL,
            PackingNoteGenerator pg, RouteControl routeControl, RouteStop rs, Stop stop) throws ServerArchipelException {
        Stop movedOutStop = getMovedOutStopAndLogWhenNull(proxyPL, stop);
        if (movedOutStop != null) {
            stop.setMoveOutStop(movedOutStop);
            RouteControl routeControlMovedOutStop = movedOutStop.getRouteControl();
            if (dtoProcessRouteStop.getProductionDate() == null) {
                pdRouteControl.loadInfo(routeControlMovedOutStop);
                dtoProcessRouteStop.setProductionDate(calculateProductionDate(routeControlMovedOutStop));
            }
            // the driving date of the moved out stop's route control is used as delivery date
            Date rcDrivingDate = pg.loadDrivingDateForMoveStopRouteControl(routeControlMovedOutStop.getID());
            DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally
                    = buildDTOProcessCustomerTransactionally(dtoProcessRouteStop, routeControl, rs,
                            stop, rcDrivingDate);
            pg.processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
        }
    }

    /**
     * Loads only the customer's short info, which is enough for the name in the warning.
     */
    private void logMovedInStopWithouMovedOutStop(ProxyCallbackProgressListener proxyPL, Stop stop)
            throws ServerArchipelException {
        pdCustomer.loadCustomerShortInfo(stop.getCustomer());
        proxyPL.setWarningMessage(TAB + TAB + res.getString("Generate_Packing_6") + " "
                + stop.getStopNumber() + " " + stop.getCustomer().getName());
    }

    /**
     * The delivery date and bulk delivery date can differ: the moved-in path passes the other
     * route control's driving date as the delivery date, while the bulk delivery date is always
     * this route control's. Department and distribution point bounds are fixed at -1; the packing
     * department range travels in the attached DTOProcessRouteStop. Holiday usage factor, standard
     * delivery only and truck position sort are off, and delivery point checking is on.
     */
    private DTOProcessCustomerTransactionally buildDTOProcessCustomerTransactionally(
            DTOProcessRouteStop dtoProcessRouteStop, RouteControl routeControl, RouteStop rs, Stop stop,
            Date deliveryDate) {
        DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
        dtoProcessCustomerTransactionally.setDeliveryDate(deliveryDate);
        dtoProcessCustomerTransactionally.setBulkDeliveryDate(routeControl.getDrivingDate());
        dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
        dtoProcessCustomerTransactionally.setCustomer(rs.getCustomer());
        dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(false);
        dtoProcessCustomerTransactionally.setMaxDepartmentCode(-1L);
        dtoProcessCustomerTransactionally.setMinDepartmentCode(-1L);
        dtoProcessCustomerTransactionally.setMinDistributionPointNo(-1L);
        dtoProcessCustomerTransactionally.setMaxDistributionPointNo(-1L);
        dtoProcessCustomerTransactionally.setRouteStop(rs);
        dtoProcessCustomerTransactionally.setStop(stop);
        dtoProcessCustomerTransactionally.setPackDeadlineDate(routeControl.getPackingDeadline());
        dtoProcessCustomerTransactionally.setStdDelOnly(false);
        dtoProcessCustomerTransactionally.setTruckPosSort(false);
        dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);
        return dtoProcessCustomerTransactionally;
    }

    /**
     * Each inactive stop from the list loaded by loadRouteControlInfo is updated through
     * runThroughProxy(this) in its own committed transaction.
     */
    private void processRouteControlInactiveStops(DTOProcessRouteStop dtoProcessRouteStop,
            ProxyCallbackProgressListener proxyPL, RouteControl routeControl) throws SeqNextValFailure {
        for (Stop inactiveStop : routeControl.getRoute().getAllInactiveStops()) {
            // update the straight even return records of stops that are on the route but not visited
            runThroughProxy(this).updateInactiveStopsFromStraightEvenReturn(
                        dtoProcessRouteStop.getMinPackingDepartmentCode(),
                        dtoProcessRouteStop.getMaxPackingDepartmentCode(),
                        proxyPL, routeControl, inactiveStop);
        }
    }

    /**
     * The customer's short info is loaded only when its number is 0 or below, so logScrutinyStatus
     * has a number to print.
     */
    private void processStopForScrutiny(ProxyCallbackProgressListener proxyPL, Stop stop)
            throws ServerArchipelException {
        if (stop.getCustomer() != null && stop.getCustomer().getNumber() <= 0) {
            pdCustomer.loadCustomerShortInfo(stop.getCustomer());
        }
        logScrutinyStatus(proxyPL, stop);
    }

    /**
     * When the stop built from the route stop's stop ID has a positive ID, it is loaded together
     * with its own route control. Otherwise a new stop is built from the route stop and inserted.
     */
    private Stop loadStopInfo(RouteControl routeControl, RouteStop rs) throws ServerArchipelException {
        Stop stop = new Stop(rs.getStopID());
        if (stop.getID() > 0) {
            pdStop.loadInfo(stop);
            pdRouteControl.loadInfo(stop.getRouteControl());
        } else {
            setStopFields(routeControl, rs, stop);
        }
        return stop;
    }

    /**
     * Loads the target stop, its route stop and route, and the driving date of the target's route
     * control, so the warning can say where the stop went. Any exception turns into the
     * Generate_Packing_7 warning, so this never fails the stop.
     */
    private void processMovedOutStop(ProxyCallbackProgressListener proxyPL, Stop stop, PackingNoteGenerator pg) {
        try {
            loadMoveToStopInfo(stop);

            Date rcDrivingDate = pg.loadDrivingDateForMoveStopRouteControl(stop.getMoveToStop().getRouteControl().
                    getID());
            proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " "
                    + stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " "
                    + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " "
                    + res.getString("Generate_Packing_5") + " "
                    + ABSDateUtils.getDefaultDateFormat().format(rcDrivingDate));
        } catch (Exception sqe) {
            proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_7"));
        }
    }

    /**
     * The order matters: each load reads an object reached through the one loaded before it.
     */
    private void loadMoveToStopInfo(Stop stop) throws ServerArchipelException {
        pdStop.loadInfo(stop.getMoveToStop());
        pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
        pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
    }

    /**
     * The condition matches the cases in which processRouteStops goes on to process a stop: status
     * not 1, 2 or 4, services not 1, and with scrutiny a scrutiny status of 10 or 30. Other stops
     * are left untouched. The customer, the driving date, the stop, the delivery point and the
     * route control's plant are passed along with the packing department range.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateStopPerPlantDepartmentStraightEvenReturn(String minPackingDepartmentCode,
            String maxPackingDepartmentCode, RouteControl routeControl, Stop stop) throws ServerArchipelException {
        // update STOP_PER_PLANT_DEPARTMENT_SR
        if (stop.getStatus() != 1 && stop.getStatus() != 4
                && stop.getStatus() != 2
                && stop.getServices() != 1
                // to be check only if we have the scrutiny module
                && (!hasScrutinyModule || stop.getScrutinyStatus() == 10
                || stop.getScrutinyStatus() == 30)) {
            pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(stop.getCustomer().getID(), routeControl
                    .getDrivingDate(), stop.getID(), stop.getDeliveryPoint() != null ? stop.getDeliveryPoint() : null,
                    routeControl.getPlant().getID(), minPackingDepartmentCode, maxPackingDepartmentCode);
        }
    }

    /**
     * Stops without a positive ID are skipped. The delivery point comes from the stop's route stop
     * when there is one, else null. Errors other than cancellation and sequence failure are
     * written to the listener and logged, and the bar advances whenever nothing is thrown.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateInactiveStopsFromStraightEvenReturn(String minPackingDepartmentCode,
            String maxPackingDepartmentCode, ProxyCallbackProgressListener proxyPL, RouteControl routeControl,
            Stop inactiveStop) throws SeqNextValFailure {
        try {
            if (inactiveStop.getID() > 0) {
                pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(inactiveStop.getCustomer().getID(),
                        routeControl.getDrivingDate(), inactiveStop.getID(),
                        inactiveStop.getRouteStop() != null ? inactiveStop.getRouteStop().getDeliveryPoint() : null,
                        routeControl.getPlant().getID(), minPackingDepartmentCode, maxPackingDepartmentCode);
            }
        } catch (ProcessCancelledException pce) {
            throw pce;
        } catch (SeqNextValFailure snvfe) {
            throw snvfe;
        } catch (Exception ex) {
            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        }
        proxyPL.incrementBar();
    }

    /**
     * Builds the stop with status 0 and the route stop's stop number, then inserts it. The ID
     * returned by pdStop.create is written back, so later updates refer to the new row.
     */
    private void setStopFields(RouteControl routeControl, RouteStop rs, Stop stop) throws ServerArchipelException {
        stop.setRouteControl(routeControl);
        stop.setRouteStop(rs);
        stop.setCustomer(rs.getCustomer());
        stop.setStatus(0);
        stop.setStopNumber(rs.getStopNumber());
        stop.setHasContact(true);
        stop.setID(pdStop.create(stop));
    }

    /**
     * Only scrutiny statuses 11, 20 and 21 have a text; any other status prints an empty suffix.
     * These texts are fixed English strings, not resource lookups.
     */
    private void logScrutinyStatus(ProxyCallbackProgressListener proxyPL, Stop stop) {
        String stopScrutStatus = "";
        switch (stop.getScrutinyStatus()) {
            case 11:
                stopScrutStatus = "Not Checked";
                break;
            case 20:
                stopScrutStatus = "Not Approved (Soil receiving). ";
                break;
            case 21:
                stopScrutStatus = "Not Approved (Delivery variation).";
                break;
            default:
                break;
        }
        proxyPL.setWarningMessage(TAB + TAB + res.getString("Stop") + " " + stop.getStopNumber() + " "
                + res.getString(" proxyPL_Message59") + " " + stop.getCustomer().getNumber() + " "
                + res.getString("Generate_Packing_Scrutiny_2") + stopScrutStatus);
    }

    /**
     * Takes effect only if called before generatePackingNotes, which reads the flag when it builds
     * the generator.
     */
    public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
        this.generatePrePackingNotes = generatePrePackingNotes;
    }

    /**
     * generatePackingNotes builds one generator this way for the whole run and passes it to every
     * processRouteStops call.
     */
    public PackingNoteGenerator getCommon(boolean generatePrePackingNotes) {
        PackingNoteGenerator pg = Main.getBean(PackingNoteGenerator.class);
        pg.setGeneratePrePackingNotes(generatePrePackingNotes);
        return pg;
    }

    /**
     * Status 1 and status 4 each have their own message; for any other value the text stays empty
     * and only the two tabs are written.
     */
    private void logWarningStopStatus(ProxyCallbackProgressListener proxyPL, int stopStatus) {
        String statusMessage = "";

        if (stopStatus == 1) {
            statusMessage = res.getString("Generate_Packing_2");
        } else if (stopStatus == 4) {
            statusMessage = res.getString("Generate_Packing_3");
        } else if (stopStatus == 1) {
            statusMessage = res.getString("Generate_Packing_Services_1");
        }

        proxyPL.setWarningMessage(TAB + TAB + statusMessage);
    }

    /**
     * Returns null after logging a warning when the stop has no moved-out stop, and the caller
     * then skips the stop.
     */
    private Stop getMovedOutStopAndLogWhenNull(ProxyCallbackProgressListener proxyPL, Stop stop)
            throws ServerArchipelException {
        Stop movedOutStop = pdStop.getMoveOutStop(stop.getID());
        if (movedOutStop == null) {
            logMovedInStopWithouMovedOutStop(proxyPL, stop);
        }
        return movedOutStop;
    }

    /**
     * Builds one packing note for the route control's truck, with one line per product, on a new
     * stop for the internal customer. An empty product list returns before anything is read or
     * written. The stop and note are inserted only after the lines are built, the stop first so
     * the note can refer to it.
     */
    public void generatePackingNoteForTruckReplenishment(
            List<TruckReplenishmentProduct> packingNoteLinesProducts,
            RouteControl routeControl, Customer internalCustomer,
            ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        if (packingNoteLinesProducts.isEmpty()) {
            return;
        }

        Stop internalCustStop = new Stop();
        internalCustStop.setRouteControl(routeControl);
        internalCustStop.setCustomer(internalCustomer);
        // leave a gap after the highest stop number of the route control
        internalCustStop.setStopNumber(pdStop.getMaxStopNumberOfRouteControl(routeControl.getID()) + 10);
        internalCustStop.setStopType(4);

        PackingNote pn = new PackingNote();
        pn.setRouteControl(routeControl);
        pn.setRoute(routeControl.getRoute());
        pn.setStopNumber(internalCustStop.getStopNumber());
        pn.setDeliveryDate(routeControl.getDrivingDate());
        // The note number is drawn for the session's business unit code, and the production date
        // is today.
        pn.setNoteNumber(pdPackingNote.getNoteNumber(session.getCurrentBusinessUnit().getCode()));
        pn.setProductionDate(Date.valueOf(LocalDate.now()));
        pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", session.getLocale())));
        pn.setProcessBU(session.getCurrentBusinessUnit());
        pn.setInvoiceBU(internalCustomer.getDefaultInvoiceBU());
        pn.setPlantDepartment(session.getDefaultPlantDepartmentForSession(false, null));

        // The note goes to the first distribution point of the customer's first department, and
        // takes that point's delivery point.
        Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(internalCustomer.getID()));
        pdDepartment.loadInfo(dep);

        DistributionPoint dip = new DistributionPoint(pdDistributionPoint
                .getFirstDistributionPointOfDepartment(dep.getID(), false));
        pdDistributionPoint.loadInfo(dip);
        pn.setDistributionPoint(dip);
        pn.setDeliveryPoint(dip.getDeliveryPoint());
        pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
        pn.setOrigin(20);
        pn.setOriginalDate(Date.valueOf(LocalDate.now()));

        // Each line gets the product's first finishing method and the product's specific put-up
        // type. The same quantity is used for the standard, delivered and to-be-delivered amounts.
        for (TruckReplenishmentProduct trProduct : packingNoteLinesProducts) {
            PackingNoteLine pnl = new PackingNoteLine();
            pnl.setDbFlag('I');
            pnl.setProduct(new Product(trProduct.getProductID()));
            pnl.setSizeDefinition(new SizeDefinition(trProduct.getSizeDefinitionID()));
            pnl.setFinishingMethod(pdProductFinishingMethod.getFirstFinMethod(trProduct.getProductID()));
            pnl.setStandardAmount(trProduct.getPackingNoteLineQty());
            pnl.setDeliveredAmount(trProduct.getPackingNoteLineQty());
            pnl.setToBeDeliveredAmount(trProduct.getPackingNoteLineQty());
            pnl.setOrigin(17);

            // The line list is created with the first product, so after the loop over a non-empty
            // input it holds at least one line.
            if (pn.getAllPackingNoteLines() == null) {
                pn.setAllPackingNoteLines(new ArrayList<>());
            }
            pnl.setPackingNote(pn);
            pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByProductID(trProduct.getProductID()));
            pn.getAllPackingNoteLines().add(pnl);
        }
        if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
            internalCustStop.setID(pdStop.create(internalCustStop));
            proxyPL.setMessage(res.getString("Stop") + " " + String.valueOf(internalCustStop.getStopNumber()) + " "
                    + res.getString("Customer") + " " + Long.toString(internalCustomer.getNumber()));
            pn.setStop(internalCustStop);
            pn.setID(pdPackingNote.create(pn));
            proxyPL.setMessage(TAB + TAB + res.getString("_Create_packing_note") + " " + pn.getNoteNumber());
            // Runs after the note is inserted, using the put-up types just set on its lines.
            resetBulkPackingStatusInProgress(pn);
        }
    }

    /**
     * Acts only when both the bulk packing assistant and facility service modules are present and
     * the note has a route control. When the route control's bulk packing status is 3 or 4 and any
     * line has put-up type 2, the status is set to 2 once, and the loop stops at the first such
     * line.
     */
    private void resetBulkPackingStatusInProgress(PackingNote pn) throws ServerArchipelException {
        if (hasBulkPackingAssistant && hasFacilityService && pn.getRouteControl() != null) {
            int routeBulkPackingStatus = pdRouteControlExtraInfo.getRouteBulkPackingStatus(pn.getRouteControl().getID());
            if (routeBulkPackingStatus == 3
                    || routeBulkPackingStatus == 4) {
                List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
                for (PackingNoteLine packingNoteLine : packingNoteLines) {
                    if (packingNoteLine.getPutUpType() == 2) {
                        pdRouteControlExtraInfo.updateBulkPackingStatus(pn.getRouteControl().getID(),
                                2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * getNotProcessedRouteControl reads the return value: this route control's own ID means it
     * must be skipped. For example, with route control 500 and previous route control 480, a
     * result of "480" from completeSoilTicketsForOneRouteControl makes this return "500". No
     * previous route control (-1) or any other result gives "", and an exception gives its
     * message.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public String completeSoilTicketsForPreviousRouteControl(ProxyCallbackProgressListener proxyPL, RouteControl rc) {
        try {
            long previousRouteControlID = pdRouteControl.getRouteControlForPreviousWeek(rc.getID(), false, false,
                    false, rc.getRoute().isTwoWeeklySoilTurnaround());
            if (previousRouteControlID == -1L) {
                return "";
            }

            RouteControl prevRouteControl = new RouteControl(previousRouteControlID);

            SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
                    .getBean(SettlementAndSoilCountProcessing.class);
            String message = settlementAndSoilCountProcessing.completeSoilTicketsForOneRouteControl(
                    (ProxyCallbackProgressListenerWithLogger)proxyPL, prevRouteControl, true, true);
            if (!message.equals(String.valueOf(previousRouteControlID))) {
                proxyPL.setMessage(res.getString("msgCompleteSoilTickets"));
                return "";
            } else {
                return String.valueOf(rc.getID());
            }
        } catch (ServerArchipelException ex) {
            proxyPL.setErrorMessage("An exception has occurred: route control: " + rc.getID() + " message: "
                    + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return ex.getMessage();
        }
    }

    /**
     * Selects stops on this route control with status 3, the status processRouteStops handles
     * through the moved-out stop. Soil tickets of all their customers are gathered first and then
     * completed in one call. Errors are written to the listener and logged, never thrown.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void completeSoilTicketsForMovedInStops(CallbackObject callbackObj,
            ProxyCallbackProgressListener proxyPL, RouteControl rc) {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("status", 1, Integer.valueOf(3),
                    9);
            sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()),
                    9);
            ArrayList<Stop> stopsMovedInRouteControl = pdStop.getCollection(sc);

            ArrayList<SoilTicket> soilTickets = new ArrayList<>();

            // A day window for the ticket query, relative to the driving date: 28 and 0 by
            // default, 35 and 7 when the route has a two-weekly soil turnaround.
            int noDaysFrom = 28;
            int noDaysTo = 0;

            if (rc.getRoute() != null && rc.getRoute().isTwoWeeklySoilTurnaround()) {
                noDaysFrom = 35;
                noDaysTo = 7;
            }

            for (Stop stop : stopsMovedInRouteControl) {
                soilTickets.addAll(pdSoilTicket.getSoilTicketsForAutoSoilProcessing(stop.getCustomer().getID(),
                        noDaysFrom, noDaysTo, rc.getDrivingDate()));
            }

            SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
                    .getBean(SettlementAndSoilCountProcessing.class);
            settlementAndSoilCountProcessing.completeSoilTickets(
                    proxyPL, soilTickets, rc);
        } catch (ServerArchipelException ex) {
            proxyPL.setErrorMessage("An exception has occurred: route control: " + rc.getID() + " message: "
                    + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
    }

    /**
     * Does nothing unless the automatic soil processing setting is 1. Returns the route number
     * when the previous settlement was not completed, else null. Soil tickets of moved-in stops
     * are completed only in the null case, and each call runs in its own transaction.
     */
    private String getNotProcessedRouteControl(CallbackObject pl, ProxyCallbackProgressListener proxyPL,
            RouteControl routeControl) {
        String routeControlNr = null;
        if (automaticSoilCountProcessing == 1) {
            String retMessage = runThroughProxy(this).completeSoilTicketsForPreviousRouteControl(proxyPL,
                    routeControl);
            if (retMessage.equals(String.valueOf(routeControl.getID()))) {
                proxyPL.setErrorMessage(res.getString("msgErrorSettlementNotCompleted"));
                routeControlNr = String.valueOf(routeControl.getRoute().getRouteNumber());
            } else {
                runThroughProxy(this).completeSoilTicketsForMovedInStops(pl, proxyPL,
                        routeControl);
            }
        }
        return routeControlNr;
    }

    /**
     * Writes the run's selections at the start of the log. Optional values are logged only when
     * they are set, and a null list counts as 0 route controls.
     */
    private void writePNSelections(ProxyCallbackProgressListener proxyPL, List<RouteControl> routeControls,
            DTOGeneratePackingNote dtoGeneratePackingNote) {
        int noOfRouteControls = routeControls == null ? 0 : routeControls.size();
        proxyPL.setMessage(noOfRouteControls + " " + res.getString("Route_Controls"));

        if (dtoGeneratePackingNote.getDeliveryDate() != null) {
            proxyPL.setMessage(res.getString("Delivery_date") + TAB
                    + DateFormat.getDateInstance(DateFormat.MEDIUM).format(dtoGeneratePackingNote.getDeliveryDate())
                    + " " + new SimpleDateFormat("EEEEE 'week' ww").format(dtoGeneratePackingNote.getDeliveryDate()));
        }
        proxyPL.setMessage(res.getString("From_packing") + TAB
                + dtoGeneratePackingNote.getMinPackingDepartmentCode() + TAB + " to " + TAB
                + dtoGeneratePackingNote.getMaxPackingDepartmentCode());

        if (dtoGeneratePackingNote.getProductionDate() != null) {
            proxyPL.setMessage(res.getString("Production_date") + TAB
                    + DateFormat.getDateInstance(DateFormat.MEDIUM).format(dtoGeneratePackingNote.getProductionDate())
                    + " " + new SimpleDateFormat("EEEEE 'week' ww").format(dtoGeneratePackingNote.getProductionDate()));
        }

        if (dtoGeneratePackingNote.getPackDeadlineDate() != null) {
            proxyPL.setMessage(res.getString("Packing_deadline") + TAB
                    + dtoGeneratePackingNote.getPackDeadlineDate());
        }

        if (dtoGeneratePackingNote.isSkipDepartments()) {
            proxyPL.setMessage(res.getString("Skip_departments_if"));
        }

        if (generatePrePackingNotes) {
            proxyPL.setMessage(res.getString("GeneratePrePackingNotes"));
        }
    }
}
