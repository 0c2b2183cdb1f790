/*
 * Spring service behind the packing-note REST gateway that lists, looks up, creates, cancels and
 * updates packing notes. Creation runs from addPackingNote through processAddPackingNote, which
 * checks the customer's activity window, cut-off date and activities and turns request codes into
 * ids. It then calls addPackingNoteRecord, which builds the note, links route, route control and
 * stop, allocates a note number and persists it. Validation and data-access failures surface as
 * REST exceptions carrying a message code. Settings lookups and status lookups use the plant,
 * business unit and locale of the current server session.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryNoteCancelLinesProcessing;
import obvatia.bl.delivery.DeliveryNoteCanceller;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.rest.PDPackingNoteRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestUnexpectedException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddPackingNoteResponseDTO;
import obvatia.rest.gateway.dtos.CancelPackingNoteRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteDTO;
import obvatia.rest.gateway.dtos.PackingNoteInfoRequestDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service; getSession is overridden below so every session-dependent step reads
 * ServerSessionMgr's current session.
 */
@Service
public class PackingNoteService extends GenericService {

    /**
     * REST data layer used for the paged packing-note list query and for the customer's latest
     * cut-off date.
     */
    private PDPackingNoteRest pdPackingNoteRest;

    /**
     * Packing-note persistence: allocates note numbers per business-unit code, creates new notes
     * and stores updated ones.
     */
    private PDPackingNote pdPackingNote;

    /**
     * Source of the plant-level integer settings EXTENDEDREMARK and ROUTECONTROLCREATION.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Route-control, route and stop access used when linking a new note to its delivery run, and
     * when refreshing packing status after a cancel.
     */
    private PDRouteControl pdRouteControl;
    private PDRoute pdRoute;
    private PDStop pdStop;
    private AppServerCache appServerCache;
    private PDCustomerActivities pdCustomerActivities;
    private PDStandardDelivery pdStandardDelivery;


    /**
     * Helpers that resolve request codes into customers, departments, distribution points,
     * delivery points and business units, and validate transport articles and packing notes.
     */
    private RestServicesCommonMethods servicesUtils;

    /**
     * Paging and filtering are done entirely by the REST data layer; its list is returned
     * unchanged.
     */
    public PaginableList<PackingNoteDTO> getPackingNotes(PaginationRequestParamDTO paginationParams, PackingNoteInfoRequestDTO request) throws ServerArchipelException {
        PaginableList<PackingNoteDTO> packingNoteDTOList =
                pdPackingNoteRest.getPackingNoteList(paginationParams, request);

        return packingNoteDTOList;
    }

    public PackingNoteDTO getPackingNoteByNoteNumber(PackingNoteInfoRequestDTO request) throws ServerArchipelException, RestWebServicesException {

        // Zero or negative note numbers are rejected before any query, and because this throw sits
        // outside the try it keeps its own code.
        if (request.getNoteNumber() <= 0) throw new RestBadRequestException("PNT013");

        try {
            // Reuses the list query with the literal pagination values 0, a 1970-01-01 01:00
            // timestamp and 1; the note number inside request does the actual narrowing.
            PaginationRequestParamDTO paginationRequest = new PaginationRequestParamDTO(0,
                    Timestamp.valueOf(LocalDateTime.parse("1970-01-01T01:00:00.000")), 1);
            PaginableList<PackingNoteDTO> packingNote = pdPackingNoteRest.getPackingNoteList(paginationRequest, request);
            // An empty or missing result yields null rather than an exception, so callers must
            // handle a not-found null.
            if (packingNote == null || packingNote.getResourceList() == null || packingNote.getResourceList().isEmpty())
                return null;

            return packingNote.getResourceList().get(0);
        } catch (Exception e) {
            throw new RestUnexpectedException("PNT014");
        }
    }

    /**
     * The "OK" code is set only after processAddPackingNote returns; any validation failure leaves
     * this method as an exception instead.
     */
    public GatewayResponseDTO addPackingNote(PackingNoteDTO request) throws ServerArchipelException, RestWebServicesException {
        AddPackingNoteResponseDTO response = new AddPackingNoteResponseDTO();

        long noteNumber = processAddPackingNote(request);
        response.setNoteNumber(noteNumber);
        response.setErrorCode("OK");

        return response;
    }

    public long processAddPackingNote(PackingNoteDTO request) throws RestWebServicesException, ServerArchipelException {

        // Decides the remark length limit further down: 0 means 80 characters, any other value
        // 1000.
        int extendedRemark = 0;

        try {
            // A missing setting, or a session without a current business unit, fails with PNT011
            // before the customer is even looked up.
            extendedRemark = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "EXTENDEDREMARK");
        } catch (Exception ex) {
            throw new RestPreconditionFailedException("PNT011");
        }

        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());

        // The customer must be active on the delivery date, with dateActive <= deliveryDate <
        // dateInactive; with active from day 1 and inactive from day 10, day 10 is rejected and
        // day 1 accepted. Otherwise control falls to CUS009 at the end.
        if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), request.getDeliveryDate()) > 0 &&
                ABSDateUtils.compareSQLDates(customer.getDateActive(), request.getDeliveryDate()) <= 0) {

            // The delivery date must be strictly after the latest cut-off: a delivery on the
            // cut-off date itself fails with PNT007, and a null cut-off skips the check.
            Date cutOffdate = pdPackingNoteRest.getMaxCustomerCutOffDate(customer.getID());

            if (cutOffdate != null && ABSDateUtils.compareSQLDates(cutOffdate, request.getDeliveryDate()) >= 0) {
                throw new RestPreconditionFailedException("PNT007");
            }

            Department department = null;


            // Department is optional, and the distribution point is resolved only when a
            // department was found, since it is looked up by department id.
            if (request.getDepartmentNumber() != null) {
                department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber(), customer.getID());
            }

            DistributionPoint distributionPoint = null;

            if (request.getDistributionPointNumber() != null && department != null) {

                distributionPoint = servicesUtils.retrieveDistributionPointFromRequest(request.getDistributionPointNumber(),
                        department.getID());
            }

            BusinessUnit businessUnit = servicesUtils.retrieveBusinessUnitFromRequest(request.getBusinessUnitCode(), customer.getID(),
                    true, true);

            // The customer needs at least one activity record for the resolved process business
            // unit, otherwise CUS0010.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("processbusinessunit", 1, businessUnit.getID(), 9);
            sc.addCondition("customer_id", 1, customer.getID(), 9);

            ArrayList listCA = pdCustomerActivities.getCollection(sc);
            if (listCA == null || listCA.isEmpty()) {
                throw new RestPreconditionFailedException("CUS0010");
            }

            long transportCodeID = 0;

            // An explicit non-empty transport article code wins; otherwise the article comes from
            // the distribution point's standard delivery, and with no distribution point the id
            // stays 0.
            if (request.getTransportArticleCode() != null && (!"".equals(request.getTransportArticleCode()))) {

                transportCodeID = servicesUtils.validateTransportArticle(request.getTransportArticleCode());

            } else {

                // Any failure loading the standard delivery or its transport article is logged and
                // reported as PNT001.
                try {

                    if (distributionPoint != null) {

                        long stdID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionPoint.getID());
                        StandardDelivery sd = new StandardDelivery(stdID);
                        pdStandardDelivery.loadInfo(sd);
                        transportCodeID = sd.getTransportArticle().getID();
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    throw new RestPreconditionFailedException("PNT001");
                }
            }

            long plantdeptID = 0;


            try {
                // The plant department is resolved by its code within the plant of the resolved
                // business unit; an unknown code gives BUN002.
                plantdeptID = HelperService.getIDByCode("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", 2,
                        new String[]{"CODE", "PLANT_ID"}, new Object[]{request.getPlantDepartmentCode(), businessUnit.getPlant().getID()});
            } catch (Exception ex) {

                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                throw new RestPreconditionFailedException("BUN002");
            }
            long invBUID = 0;
            try {
                // The invoice business unit is read from the customer's activity row by customer
                // id alone, without the process business-unit filter applied above.
                invBUID = HelperService.getIDByCode("CUSTOMERACTIVITIES", "CUSTOMER_ID", "INVOICEBUSINESSUNIT_ID", customer.getID());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                throw new RestPreconditionFailedException("PNT010");
            }

            String remark = request.getRemark();
            String pnRemark = (distributionPoint != null ? distributionPoint.getRemarkOnPackingNote() : null);
            // Truncation happens only when the request remark is non-empty; the distribution
            // point's remark is cut to the same limit only then. Example: setting 0, remark of 120
            // and pnRemark of 90 characters both become 80.
            if (remark != null && !"".equals(remark)) {
                if (extendedRemark == 0 && remark.length() > 80) {
                    remark = remark.substring(0, 80);
                    pnRemark = (pnRemark != null && pnRemark.length() > 80 ? pnRemark.substring(0, 80) : pnRemark);
                } else if (extendedRemark != 0 && remark.length() > 1000) {
                    remark = remark.substring(0, 1000);
                    pnRemark = (pnRemark != null && pnRemark.length() > 1000 ? pnRemark.substring(0, 1000) : pnRemark);
                }
            }

            // A delivery point is always needed and is resolved by code within this customer.
            DeliveryPoint deliveryPoint = servicesUtils.retrieveDeliveryPointFromRequest(request.getDeliveryPointCode(),
                    customer.getID());

            // The delivery date also becomes the production date inside addPackingNoteRecord; a
            // missing distribution point is passed as id 0.
            PackingNote packingNote = addPackingNoteRecord(new java.sql.Date(request.getDeliveryDate().getTime()),
                    remark,
                    pnRemark,
                    (distributionPoint != null ? distributionPoint.getID() : 0),
                    deliveryPoint.getID(),
                    plantdeptID,
                    transportCodeID,
                    businessUnit.getID(),
                    customer.getID(),
                    invBUID,
                    request.getReferenceNumber(),
                    businessUnit);

            // The number returned is the one allocated in addPackingNoteRecord just before the
            // note was created.
            return packingNote.getNoteNumber();
        }

        // Reached only when the customer is not active on the requested delivery date.
        throw new RestPreconditionFailedException("CUS009");
    }

    @Override
    public Session getSession() {
        return ServerSessionMgr.getCurrentSession();
    }

    /**
     * Builds a new note in status PN/10, links route, route control and stop, fills calendar and
     * default fields, allocates a number and creates it. Any exception is passed to
     * ExceptionHandlerServer.handle and null is returned.
     */
    private PackingNote addPackingNoteRecord(java.sql.Date deliveryDate, String remark, String pnRemark, long distrpointID,
                                             long delPointID,
                                             long plantDeptID,
                                             long transportArtID, long buID, long custID, long invBUID, String referenceNumber,
                                             BusinessUnit bu) throws ServerArchipelException, RestWebServicesException {

        try {

            PackingNote pn = new PackingNote();

            pn.setEmployee(null);
            pn.setProductionDate(deliveryDate);

            // Status id comes from the cache by type, code and locale; setting the code as well
            // lets later code read getCode without reloading the status.
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale())));
            pn.getStatus().setCode("10");
            pn.setDistributionPoint(new DistributionPoint(distrpointID));
            pn.setDeliveryPoint(new DeliveryPoint(delPointID));
            pn.setDeliveryDate(deliveryDate);
            pn.setPlantDepartment(new PlantDepartment(plantDeptID));
            // Only -1 skips the transport article; any other id, 0 included, is set as an article
            // reference.
            if (transportArtID != -1) {
                pn.setTransportArticle(new TransportArticle(transportArtID));
            }
            pn.setRemark(remark);
            pn.setPnRemark(pnRemark);
            pn.setProcessBU(new BusinessUnit(buID));

            // Takes the first pending-delivery route as a provisional route; any failure, an empty
            // list included, is handled and the route left unset. The route is set again further
            // down in any case.
            try {
                ArrayList route = pdRoute.getRoutesForPendingDeliveries(deliveryDate, custID,
                        delPointID);
                pn.setRoute((Route) route.get(0));
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            pn.setCleanReturn(false);
            pn.setSequenceNumber((byte) 1);
            pn.setDeadline(null);
            pn.setOccupancy((short) 100);

            pn.setInvoiceBU(new BusinessUnit(invBUID));

            // First looks for a route stop at this delivery point, then retries with -1 in place
            // of the delivery point id.
            RouteStop rs = deliveryService.getRouteStopForCustomerForDate(custID, deliveryDate, delPointID, buID);
            if (rs == null) {
                rs = deliveryService.getRouteStopForCustomerForDate(custID, deliveryDate, -1, buID);
            }
            Route route = rs == null ? null : rs.getRoute();


            // With no route, determineRouteControl returns null and the stop fallback below is
            // used.
            RouteControl routeControl = determineRouteControl(deliveryDate, bu, route);
            Stop stop = null;
            //*** pick up link RouteStop - Stop - RouteControl ***

            if (routeControl != null) {
                // With a route control, the stop is chosen for this customer, route control and
                // route stop.
                stop = billingService.getStopForRouteControlAndCustomer(new Customer(custID), routeControl, rs);
            } else {
                //in case there is no route control, look for a stop of the customer on this date
                //and take the route control and route from that stop

                stop = pdStop.getStopForCustomerForDate(custID, deliveryDate);
                // Fallback: route control and route come from the customer's stop on that date,
                // loaded before use; packing status 1 is moved to 2 as in determineRouteControl,
                // and rs is cleared so the stop's number is used.
                if (stop != null) {
                    pdRouteControl.loadInfo(stop.getRouteControl());
                    pdRoute.loadInfo(stop.getRouteControl().getRoute());
                    routeControl = stop.getRouteControl();

                    if (routeControl != null && routeControl.getPackingstatus() == 1) {
                        pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(), 2);
                    }

                    route = routeControl != null ? routeControl.getRoute() : null;
                    rs = null;
                }
            }

            pn.setRouteControl(routeControl);
            pn.setRoute(route);
            pn.setStop(stop);
            // Stop number comes from the stop if any, else from the route stop, else 0.
            if (stop != null) {
                pn.setStopNumber(stop.getStopNumber());
            } else {
                pn.setStopNumber(rs == null ? 0 : rs.getStopNumber());
            }
            pn.setOriginalDate(deliveryDate);
            pn.setOrigin(1);
            pn.setCorrectedNoteNumber(0);
            pn.setReferenceNumber(referenceNumber);
            pn.setReturnDateLoan(null);
            // Week, day number and year are all derived from the delivery date using ABSDateUtils'
            // own numbering.
            pn.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
            pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
            pn.setYear(ABSDateUtils.getYearNumber(deliveryDate));
            pn.setPricesCalculated(false);
            pn.setShowOnInvoiceAppendix(true);
            pn.setDeliveryRemark(false);
            pn.setExported(false);
            pn.setCorrectedNoteNumber(0);
            pn.setReturnDateLoan(null);
            pn.setConsignmentNoteID(-1);
            pn.setStraightEvenReturn(false);
            pn.setNoOfGarmentsInLocker(0);
            pn.setNoOfLockers(0);
            pn.setBulkPackingNoteID(-1);
            pn.setFreeOfChargeReason(null);
            pn.setWeighingTicket(null);
            // A freshly built note has number 0 here, so a number is always allocated from the
            // business unit's code.
            if (pn.getNoteNumber() == 0) {
                long noteNumber = pdPackingNote.getNoteNumber(bu.getCode());
                pn.setNoteNumber(noteNumber);
            }
            // This -999 replaces the -1 set above and is the value that is persisted.
            pn.setConsignmentNoteID(-999);
            pdPackingNote.create(pn);

            return pn;

        } catch (Exception ex) {
            // After handling, the caller receives null instead of a note.
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }

    /**
     * Returns the route control for the route on the delivery date, moving packing status 1 to 2;
     * if none exists and ROUTECONTROLCREATION is not 1, a new one is created through
     * PackingNoteGenerator. A null route yields null.
     */
    private RouteControl determineRouteControl(Date deliveryDate, BusinessUnit bu, Route route) throws ServerArchipelException {
        RouteControl routeControl = null;
        int val = systemSettingsAndModulesMgr.getIntSettingValue(bu.getPlant(), "ROUTECONTROLCREATION");
        //if 1, the default route control should not be created
        boolean createRouteControl = val != 1;

        if (route != null) {
            routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
            if (routeControl != null && routeControl.getPackingstatus() == 1) {
                pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(), 2);
            }
        }

        if (route != null && routeControl == null && createRouteControl) {
            // load the full route before creating a route control for it
            pdRoute.loadInfo(route);

            // The generator is fetched from the application context rather than injected; 2 and
            // true are passed as they stand.
            PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);

            routeControl = packingNoteGenerator.createNewRouteControl(route, deliveryDate, route.getPlant(),
                    2, true);
        }
        return routeControl;
    }

    /**
     * Cancels a note only if it exists and its status equals PN/10 or PN/20; otherwise PNT005 or
     * PNT006.
     */
    public GatewayResponseDTO cancelPackingNoteRequest(CancelPackingNoteRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        Status status;
        PackingNote pn = servicesUtils.validatePackingNote(request.getNoteNumber());

        if (pn == null) throw new RestPreconditionFailedException("PNT005");

        // Status objects are compared with equals against statuses built from cached ids for the
        // session locale.
        status = new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale()));

        if (!pn.getStatus().equals(status)) {

            status = new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale()));

            if (!pn.getStatus().equals(status))
                throw new RestPreconditionFailedException("PNT006");
        }

        GatewayResponseDTO response = new GatewayResponseDTO();

        try {
            // The cancelled status is looked up as type PN, code 40.
            long statusID = HelperService.getIDByCode("STATUS", "STATUS_ID",
                    "STATUSTYPE", "PN", "CODE", "40");

            // Whether delivery variations are restored follows the request flag.
            Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, statusID, request.isRestoreDeliveryVariations());

            // update the quantities for the lines of the cancelled packing note
            if (pn.getAllPackingNoteLines() != null)
                Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pn.getAllPackingNoteLines());

            // After cancelling, the packing status of the note's route control is recomputed.
            if (pn.getRouteControl() != null) {
                RouteControl rc = pn.getRouteControl();
                pdRouteControl.updateRouteControlPackingStatus(rc);
            }

            response.setErrorCode("OK");
            return response;
        } catch (Exception ex) {
            response.setErrorCode("ERROR");
            throw new RestPreconditionFailedException("PNT011");
        }
    }

    /**
     * "OK" is returned only after processUpdatePackingNote has stored the note.
     */
    public GatewayResponseDTO updatePackingNote(long noteNumber, PackingNoteDTO request) throws ServerArchipelException, RestWebServicesException {

        GatewayResponseDTO response = new GatewayResponseDTO();

        processUpdatePackingNote(noteNumber, request);
        response.setErrorCode("OK");

        return response;
    }

    private void processUpdatePackingNote(long noteNumber, PackingNoteDTO request) throws ServerArchipelException, RestWebServicesException {
        PackingNote packingNote = servicesUtils.validatePackingNote(noteNumber);

        // Notes with origin above 3 cannot be edited through this service (PNT015).
        if (packingNote.getOrigin()>3)
            throw new RestPreconditionFailedException("PNT015");

        String statusCode = packingNote.getStatus().getCode();
        // PNT016 is thrown only when the code is neither 10 nor 20 and the status type is also not
        // PN.
        if (!"10".equalsIgnoreCase(statusCode) &&
                !"20".equalsIgnoreCase(statusCode) &&
                //it's dubious to test a status on status type, but it can at least be considered lenient
                !"PN".equalsIgnoreCase(packingNote.getStatus().getStatusType())) {
            throw new RestPreconditionFailedException("PNT016");
        }

        // Business unit and plant department cannot be changed; any non-null value is rejected.
        if (request.getBusinessUnitCode() != null)
            throw new RestPreconditionFailedException("PNT017");

        if (request.getPlantDepartmentCode() != null)
            throw new RestPreconditionFailedException("PNT018");

        // The distribution point may change only while the note has no lines and no containers;
        // otherwise the customer, department and distribution point fields are ignored.
        boolean hasPackingNoteLinesOrContainerLines = existPackingNoteOrContainerLines(packingNote);

        if (!hasPackingNoteLinesOrContainerLines) {
        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber()); //the customer number in this service is only required
                                                                                //for determining the department and distribution point
            // if you changed the department number or distribution point number then you need to retrieve the new distribution point
            if (request.getDistributionPointNumber() != null && request.getDepartmentNumber() != null) {
                Department department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber(), customer.getID());
                packingNote.setDistributionPoint(servicesUtils.retrieveDistributionPointFromRequest(request.getDistributionPointNumber(),
                        department.getID()));
            }
        }

        // Null request fields leave the stored values untouched, so this is a partial update; an
        // empty remark string is not null and does replace the remark.
        if (request.getDeliveryDate() != null)
            packingNote.setDeliveryDate(request.getDeliveryDate());

        if (request.getTransportArticleCode() != null) {

            try {
                long transportID = servicesUtils.validateTransportArticle(request.getTransportArticleCode());
                packingNote.setTransportArticle(new TransportArticle(transportID));
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                throw new RestPreconditionFailedException("PNT001");
            }
        }

        if (request.getRemark() != null) {
            packingNote.setRemark(request.getRemark());
        }

        if (request.getReferenceNumber() != null) {
            packingNote.setReferenceNumber(request.getReferenceNumber());
        }

        // All accepted changes are written in one store call at the end.
        pdPackingNote.store(packingNote);
    }

    /**
     * True when either the line list or the container list is non-null and non-empty.
     */
    private static boolean existPackingNoteOrContainerLines(PackingNote packingNote){
        List<PackingNoteLine> pnLines = packingNote.getAllPackingNoteLines();
        List<PackingNoteContainer> packingNoteContainers = packingNote.getAllPNContainers();
        return (pnLines != null && !pnLines.isEmpty()) ||
               (packingNoteContainers != null && !packingNoteContainers.isEmpty());
    }
}
