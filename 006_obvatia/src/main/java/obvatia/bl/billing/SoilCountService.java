/*
 * Turns per-workstation soil count entries into processed soil counts, correction tickets and
 * rejection packing notes. Workstation counts and reject quantities travel as SoilCountLineWSDTOs:
 * the load and save methods read or store one SoilCountLineWS row per soil count line and current
 * workstation, with its non-conformance rows, and echo the stored state back. processCounts adds
 * those counts into the soil count lines and zeroes the workstation rows. It then finds the next
 * valid delivery date and route, runs the regular and abused count processing, and splits rejects
 * by the action of their reject reason onto correction tickets and packing notes grouped per
 * invoice business unit. It may then adjust on-site inventory, and it marks the chosen route
 * control's soil count as completed.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineNonConf;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilCountLineNonConf;
import obvatia.dal.billing.PDSoilCountLineWS;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dtos.delivery.DeliveryInfo;
import obvatia.entities.billing.SoilCountLineNonConf;
import obvatia.entities.billing.SoilCountLineWS;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilCountLineWSDTO;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.client.mappers.SoilCountLineNonConfMapper;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class SoilCountService implements MethodObject, IABSInjectable {
    /**
     * Written to both the remark and the reference number of every packing note this class builds
     * for rejects, correction tickets included.
     */
    private static final String REJECTION_STRING = "REJECTION";
    /**
     * Pseudo action passed where a real reject-reason action is expected. When no
     * service-exception free-of-charge reason code exists, lines with action 1 and action 2
     * rejects go onto one packing note, and quantity sums and non-conformance mapping then take
     * both action groups together.
     */
    private static final int COMBINED_PACKING_NOTE_ACTION = -1;
    private ProductMapper productMapper;
    private SizeDefinitionMapper sizeDefinitionMapper;
    private FinishingMethodMapper finishingMethodMapper;
    private PDSoilCountLineWS pdSoilCountLineWS;
    private PDSoilCountLine pdSoilCountLine;
    private PDSoilCountLineNonConf pdSoilCountLineNonConf;
    private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;
    private PDSoilCount pdSoilCount;
    private SoilCountLineNonConfMapper soilCountLineNonConfMapper;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private DeliveryService deliveryService;
    private AppServerCache appServerCache;
    private PDTransportArticle pdTransportArticle;
    private PDDistributionPoint pdDistributionPoint;
    private PDPlantDepartment pdPlantDepartment;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDReasonCode pdReasonCode;
    private PDRouteControl pdRouteControl;
    private PDStop pdStop;
    private HelperService helperService;


    //mappers
    private SoilCountLineWSDTO mapSoilCountLineToDTO(SoilCountLine soilCountLine) throws ServerArchipelException {
        // Builds the DTO for one soil count line as seen from the current session's workstation.
        // Product, size and finishing method come from the line, while counts, total rejects and
        // non-conformance rows come from that workstation's SoilCountLineWS if one exists; without
        // one they stay unset. A ServerArchipelException is handed to ExceptionHandlerServer and
        // null is returned, so callers can receive null entries.
        try {
            var soilCountLineWSDTO = new SoilCountLineWSDTO();
            soilCountLineWSDTO.setWorkstationID(ServerSessionMgr.getCurrentSession().getWorkstationID());
            soilCountLineWSDTO.setSoilCountLineID(soilCountLine.getID());
            soilCountLineWSDTO.setUnrelatedLoan(soilCountLine.isUnrelatedLoan());
            soilCountLineWSDTO.setProduct(productMapper.getResourceFromPO(soilCountLine.getProduct()));
            soilCountLineWSDTO.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(soilCountLine.getSizeDefinition()));
            soilCountLineWSDTO.setFinishingMethod(finishingMethodMapper.getResourceFromPO(soilCountLine.getFinishingMethod()));
            var soilCountLineWS = pdSoilCountLineWS.getSoilCountLineWS(soilCountLine.getID(), ServerSessionMgr.getCurrentSession().getWorkstationID());
            if (soilCountLineWS != null) {
                soilCountLineWSDTO.setSoilCountLineWSID(soilCountLineWS.getID());
                soilCountLineWSDTO.setCountKeyPad(soilCountLineWS.getCountKeyPad());
                soilCountLineWSDTO.setCountAbused(soilCountLineWS.getCountAbused());
                // The reject total is the sum of all non-conformance quantities regardless of
                // reason, e.g. rows of 2 and 5 give 7.
                var totalRejects = soilCountLineWS.getSoilCountLineNonConfList().stream().mapToInt(SoilCountLineNonConf::getQuantity).sum();
                soilCountLineWSDTO.setCountRejected(totalRejects);
                soilCountLineWSDTO.setSoilCountLineNonConfList(soilCountLineNonConfMapper.getResourcesFromPersistentObjects(soilCountLineWS.getSoilCountLineNonConfList(), LoadActions.NO_ACTION));
            }
            return soilCountLineWSDTO;
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Refreshes an existing DTO in place from a just-saved workstation row, so the caller's own
     * object comes back with the row's ID and the recomputed reject total; unlike
     * mapSoilCountLineToDTO it touches neither product data nor the soil count line ID.
     */
    private void fillSoilCountLineWSDTO(SoilCountLineWS soilCountLineWS, SoilCountLineWSDTO soilCountLineWSDTO) {
        soilCountLineWSDTO.setWorkstationID(ServerSessionMgr.getCurrentSession().getWorkstationID());
        soilCountLineWSDTO.setSoilCountLineWSID(soilCountLineWS.getID());
        soilCountLineWSDTO.setCountKeyPad(soilCountLineWS.getCountKeyPad());
        soilCountLineWSDTO.setCountAbused(soilCountLineWS.getCountAbused());
        var totalRejects = soilCountLineWS.getSoilCountLineNonConfList().stream().mapToInt(SoilCountLineNonConf::getQuantity).sum();
        soilCountLineWSDTO.setCountRejected(totalRejects);
        soilCountLineWSDTO.setSoilCountLineNonConfList(soilCountLineNonConfMapper.getResourcesFromPersistentObjects(soilCountLineWS.getSoilCountLineNonConfList(), LoadActions.NO_ACTION));
    }

    /**
     * Rebuilds a SoilCountLineWS entity from the DTO, linking workstation and soil count line by
     * ID only, then persists it with its non-conformance rows. The returned entity is the same
     * object passed to persistence, so any ID it holds after creation is what
     * fillSoilCountLineWSDTO copies back.
     */
    private SoilCountLineWS saveSoilCountLineWS(SoilCountLineWSDTO soilCountLineDTO) throws ServerArchipelException {
        var soilCountLineWS = new SoilCountLineWS(soilCountLineDTO.getSoilCountLineWSID());
        soilCountLineWS.setWorkstation(new Workstation(soilCountLineDTO.getWorkstationID()));
        soilCountLineWS.setSoilcountLine(new SoilCountLine(soilCountLineDTO.getSoilCountLineID()));
        soilCountLineWS.setCountKeyPad(soilCountLineDTO.getCountKeyPad());
        soilCountLineWS.setCountAbused(soilCountLineDTO.getCountAbused());
        soilCountLineWS.setSoilCountLineNonConfList(soilCountLineNonConfMapper.getPersistentObjectsFromResources(soilCountLineDTO.getSoilCountLineNonConfList(), LoadActions.NO_ACTION));
        createOrUpdateSoilCountLineWS(soilCountLineWS);
        return soilCountLineWS;
    }

    //methods for soil count line WS creation/update
    private void createOrUpdateSoilCountLineWS(SoilCountLineWS soilCountLineWS) throws ServerArchipelException {
        // An ID above zero means the row already exists, and only its keypad and abused counts are
        // written; otherwise the whole row is created. The non-conformance rows are stored
        // afterwards because they are linked to this row's ID. Errors go to ExceptionHandlerServer
        // and are not rethrown, so the caller carries on.
        try {
            if (soilCountLineWS.getID() > 0) {
                pdSoilCountLineWS.saveCounts(soilCountLineWS.getID(), soilCountLineWS.getCountKeyPad(), soilCountLineWS.getCountAbused());
            } else {
                pdSoilCountLineWS.create(soilCountLineWS);
            }
            createOrUpdateSoilCountLineNonConfList(soilCountLineWS);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    //methods for soil count line WS NonConf creation/update
    private void createOrUpdateSoilCountLineNonConfList(SoilCountLineWS soilCountLineWS) throws ServerArchipelException {
        // No reject rows means nothing is written here; rows already stored are not removed.
        if (ABSCollectionsUtils.isEmpty(soilCountLineWS.getSoilCountLineNonConfList())) {
            return;
        }
        for (var lineNonConf : soilCountLineWS.getSoilCountLineNonConfList()) {
            createOrUpdateSoilCountLineNonConf(soilCountLineWS.getID(), lineNonConf);
        }
    }

    /**
     * Each reject row is pointed at its parent workstation row before saving; rows with an ID
     * above zero get their quantities rewritten through saveRejects, others are created. Errors
     * are handled per row, so one failing row does not stop the remaining rows.
     */
    private void createOrUpdateSoilCountLineNonConf(long soilCountLineWSID, SoilCountLineNonConf soilCountLineNonConf) throws ServerArchipelException {
        try {
            soilCountLineNonConf.setSoilCountLineWS(new SoilCountLineWS(soilCountLineWSID));
            if (soilCountLineNonConf.getID() > 0) {
                pdSoilCountLineNonConf.saveRejects(soilCountLineNonConf);
            } else {
                pdSoilCountLineNonConf.create(soilCountLineNonConf);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    //load methods
    public List<SoilCountLineWSDTO> mapSoilCountLinesToDTOs(List<SoilCountLine> soilCountLines) throws ServerArchipelException {
        // Maps each line independently; an empty input gives a new empty list, and a line whose
        // mapping failed appears as a null entry at its position in the result.
        if (ABSCollectionsUtils.isEmpty(soilCountLines)) {
            return new ArrayList<>();
        }
        List<SoilCountLineWSDTO> soilCountLineWSDTOList = new ArrayList<>();
        for (var soilCountLine : soilCountLines) {
            soilCountLineWSDTOList.add(mapSoilCountLineToDTO(soilCountLine));
        }
        return soilCountLineWSDTOList;
    }

    //INFINITY METHOD
    public List<SoilCountLineWSDTO> getOrCreateSoilCount(long distributionPointID, long customerID, long countDate) throws ServerArchipelException {
        // The count date arrives as a long and is converted through ABSDateUtils; the returned
        // DTOs cover every soil line of the resulting soil count, seen from the current
        // workstation.
        SoilCount soilCount = settlementAndSoilCountProcessing.getOrCreateSoilCountAndSoilCountLinesForInfinity(distributionPointID, customerID, ABSDateUtils.fromLongToDate(countDate));
        return mapSoilCountLinesToDTOs(soilCount.getAllSoilLines());
    }

    //select on ids
    public List<SoilCountLineWSDTO> loadAndMapSoilCountLinesToDTOs(List<Long> soilCountLineIDs) throws ServerArchipelException {
        // Loads each soil count line by ID before mapping it, so callers that only hold IDs get
        // the same DTO shape as mapSoilCountLinesToDTOs; failed loads appear as null entries.
        if (ABSCollectionsUtils.isEmpty(soilCountLineIDs)) {
            return new ArrayList<>();
        }
        List<SoilCountLineWSDTO> soilCountLineWSDTOList = new ArrayList<>();
        for (var soilCountLineID : soilCountLineIDs) {
            soilCountLineWSDTOList.add(loadAndMapSoilCountLineToDTO(soilCountLineID));
        }
        return soilCountLineWSDTOList;
    }

    /**
     * pdSoilCountLine.load fills the line created from the bare ID; if it throws, the error is
     * handled and null is returned.
     */
    private SoilCountLineWSDTO loadAndMapSoilCountLineToDTO(long soilCountLineID) throws ServerArchipelException {
        try {
            SoilCountLine soilCountLine = new SoilCountLine(soilCountLineID);
            pdSoilCountLine.load(soilCountLine);
            return mapSoilCountLineToDTO(soilCountLine);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    //save methods

    public List<SoilCountLineWSDTO> saveCounts(List<SoilCountLineWSDTO> soilCountLineWSDTOs) throws ServerArchipelException {
        // Saves each DTO and returns the same DTO instances, now carrying the stored row IDs and
        // recomputed reject totals; an empty input returns an empty list without touching the
        // database.
        if (ABSCollectionsUtils.isEmpty(soilCountLineWSDTOs)) {
            return new ArrayList<>();
        }
        List<SoilCountLineWSDTO> soilCountLineWSDTOUpdatedList = new ArrayList<>();
        for (var soilCountLineWSDTO : soilCountLineWSDTOs) {
            soilCountLineWSDTOUpdatedList.add(saveSoilCountLineWSAndMapToDTO(soilCountLineWSDTO));
        }
        return soilCountLineWSDTOUpdatedList;
    }

    /**
     * Save then refresh: the DTO passed in is mutated and returned rather than copied.
     */
    private SoilCountLineWSDTO saveSoilCountLineWSAndMapToDTO(SoilCountLineWSDTO soilCountLineDTO) throws ServerArchipelException {
        var soilCountLineWS = saveSoilCountLineWS(soilCountLineDTO);
        fillSoilCountLineWSDTO(soilCountLineWS, soilCountLineDTO);
        return soilCountLineDTO;
    }

    //process count
    public void processCounts(List<SoilCountLineWSDTO> soilCountLineWSDTOs) throws ServerArchipelException {
        //steps:
        //merge the counts/rejects into the soil count lines
        var soilCount = mergeCountsInSoilCountLines(soilCountLineWSDTOs);

        //get delivery info
        var customerID = soilCount.getDistributionPoint().getDepartment().getCustomer().getID();
        // The order here matters: counts are merged first because the soil count, with its
        // distribution point, department and customer, is only loaded by that step; delivery info,
        // with a route control if one can be created, must exist before rejects are put on packing
        // notes, since new notes copy its route, route control and stop. The input list must not
        // be empty, as the soil count is found through its first line.
        var departmentID = soilCount.getDistributionPoint().getDepartment().getID();
        // The delivery point is resolved from the distribution point and used both for the
        // delivery schedule lookup and on every packing note built later.
        var deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(soilCount.getDistributionPoint().getID());
        var deliveryInfo = getDeliveryInfo(customerID, departmentID, deliveryPointID);

        //if route control is null, create a new route control
        if (deliveryInfo.getRouteControl() == null) {
            // Only attempted when no route control was found for the chosen route and delivery
            // date; creation depends on a setting, so the route control can still be null
            // afterwards.
            createNewRouteControl(deliveryInfo);
        }

        //call soil count processing
        settlementAndSoilCountProcessing.processRegularAndAbusedSoilCounts(soilCount);

        //rejects handling
        if (soilCountLineWSDTOs.stream().anyMatch(line -> line.getCountRejected() != 0)) {
            var soilCountLineWSRejectedDTOs = mapSoilCountLineWSDTOsToSoilCountLineWSRejectedDTOs(soilCountLineWSDTOs);
            processRejects(soilCount, soilCountLineWSRejectedDTOs, deliveryPointID, deliveryInfo);
        }
        // Runs even when there are no rejects, so every processed count updates a route control
        // when one can be found.
        updateRouteControlSoilCountStatusAndStops(soilCount, customerID, deliveryPointID, deliveryInfo);
    }

    /**
     * With the SETTLEMENTACTIVE setting on, the pick-up route control for the customer,
     * department, delivery point and count date is updated; otherwise the one from the delivery
     * info, possibly created above. When neither exists nothing is written. Otherwise a soil count
     * status of 1 is moved to 2, then the stop's soil count date and the completed status are
     * written for the same route control.
     */
    private void updateRouteControlSoilCountStatusAndStops(SoilCount soilCount, long customerID, long deliveryPointID, DeliveryInfo deliveryInfo) throws ServerArchipelException {
        boolean settlementActiveSS = getBooleanSettingValue("SETTLEMENTACTIVE");
        var routeControlToUpdate = settlementActiveSS ? determinePickUpRouteControl(soilCount, deliveryPointID) : deliveryInfo.getRouteControl();
        if (routeControlToUpdate != null) {
            updateRouteControl(routeControlToUpdate);
            pdStop.updateStopSoilCountDate(routeControlToUpdate.getID(), customerID, deliveryPointID);
            pdRouteControl.updateRouteControlSoilCountStatusCompleted(routeControlToUpdate.getID());
        }
    }

    /**
     * The lines' non-conformance rows must already be grouped by reject-reason action. One line
     * can fall into several groups, e.g. a line with action 0 and action 1 rejects yields both a
     * correction ticket line and a chargeable packing note line.
     */
    public void processRejects(SoilCount soilCount, List<SoilCountLineWSRejectedDTO> soilCountLineWSRejectedDTOs, long deliveryPointID, DeliveryInfo deliveryInfo) throws ServerArchipelException {
        //steps:
        //1.check the reason which has action no delivery for correction tickets
        //2.check the reason which is free of charge for the packing note for free of charge rejects()
        //3.check the reason which is chargeable for the packing note for chargeable rejects
        //4.update the onsite inventory for the rejects

        //1.check the reason which has action no delivery for correction tickets
        TransportArticle defaultTransportArticle = pdTransportArticle.getDefaultTransportArticle();
        // The session's default plant department is chosen with the plant departments of the soil
        // count's process business unit; the result goes on every correction ticket and packing
        // note built below.
        PlantDepartment defaultPlantDepartmentForSession = ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession(true, getProcessBUPlantDept(soilCount.getProcessBusinessUnit()));
        // A line counts as no-delivery if any of its rejects has action 0; only those action 0
        // rejects are used on its correction ticket line.
        List<SoilCountLineWSRejectedDTO> noDeliveryLines = soilCountLineWSRejectedDTOs.stream().filter(line -> line.getSoilCountLineNonConfPerActionMap().containsKey(0)).toList();

        generateAndProcessCorrectionTickets(soilCount, noDeliveryLines, defaultTransportArticle, deliveryPointID, defaultPlantDepartmentForSession);

        //2.check the reason which is free of charge for the packing note for free of charge rejects()
        ReasonCode serviceExceptionFoCReasonCode = pdReasonCode.getServiceExceptionFoCReasonCode();
        // With a free-of-charge reason code, free-of-charge and chargeable rejects go on separate
        // packing notes, the free-of-charge one marked with that reason code; without one they
        // share a single note built with the combined action. The combined call passes the null
        // reason code, which is only dereferenced for action 2, so it is never read there.
        if (serviceExceptionFoCReasonCode != null) {
            List<SoilCountLineWSRejectedDTO> freeOfChargeLines = soilCountLineWSRejectedDTOs.stream().filter(line -> line.getSoilCountLineNonConfPerActionMap().containsKey(2)).toList();
            List<SoilCountLineWSRejectedDTO> chargeableLines = soilCountLineWSRejectedDTOs.stream().filter(line -> line.getSoilCountLineNonConfPerActionMap().containsKey(1)).toList();
            createOrUpdatePackingNoteForRejects(2, soilCount, freeOfChargeLines, serviceExceptionFoCReasonCode, defaultTransportArticle, deliveryPointID, defaultPlantDepartmentForSession, deliveryInfo);
            //3.check the reason which is chargeable for the packing note for chargeable rejects
            createOrUpdatePackingNoteForRejects(1, soilCount, chargeableLines, serviceExceptionFoCReasonCode, defaultTransportArticle, deliveryPointID, defaultPlantDepartmentForSession, deliveryInfo);

        } else {
            // Lines holding only action 0 rejects are left out here; they were handled as
            // correction tickets.
            List<SoilCountLineWSRejectedDTO> combinedLines = soilCountLineWSRejectedDTOs.stream().filter(line -> line.getSoilCountLineNonConfPerActionMap().containsKey(2) || line.getSoilCountLineNonConfPerActionMap().containsKey(1)).toList();
            createOrUpdatePackingNoteForRejects(COMBINED_PACKING_NOTE_ACTION, soilCount, combinedLines, serviceExceptionFoCReasonCode, defaultTransportArticle, deliveryPointID, defaultPlantDepartmentForSession, deliveryInfo);

        }
        //4.update the onsite inventory for the rejects
        updateOnsiteInventoryForRejects(soilCount, soilCountLineWSRejectedDTOs);

    }

    /**
     * Looks up the pick-up route control by customer, department, delivery point and the soil
     * count's count date.
     */
    private RouteControl determinePickUpRouteControl(SoilCount soilCount, long deliveryPointID) throws ServerArchipelException {
        return pdRouteControl.determinePickUpRouteControlForCustomer(soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getDepartment().getID(), deliveryPointID, soilCount.getCountDate());

    }

    /**
     * Only a route control whose soil count status is 1 is moved to 2; other statuses are left as
     * they are before the caller writes the completed status.
     */
    private void updateRouteControl(RouteControl routeControl) throws ServerArchipelException {
        if (routeControl != null && routeControl.getSoilcountstatus() == 1) {
            pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), 2);
        }
    }

    /**
     * Only runs when RECORDONSITEINVENTORY is on. Each line with rejects gets a negative
     * adjustment for its product, size and finishing method at the distribution point on the count
     * date, e.g. 4 rejected gives -4; the constant 11 and a null argument are passed as given.
     */
    private void updateOnsiteInventoryForRejects(SoilCount soilCount, List<SoilCountLineWSRejectedDTO> soilCountLineWSRejectedDTOs) throws ServerArchipelException {
        boolean recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
        if (recordOnSiteInventory) {
            for (var soilCountLineWSRejectedDTO : soilCountLineWSRejectedDTOs) {
                if (soilCountLineWSRejectedDTO.getCountRejected() != 0) {
                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilCount.getCountDate(), soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getID(), soilCountLineWSRejectedDTO.getProduct().getID(), soilCountLineWSRejectedDTO.getSizeDefinition().getID(), soilCountLineWSRejectedDTO.getFinishingMethod().getID(), 11, null, -soilCountLineWSRejectedDTO.getCountRejected());
                }
            }
        }
    }

    /**
     * Per invoice business unit, an existing packing note for this soil count is reused when one
     * is found, searched by the free-of-charge reason code ID for action 2 and by 0 otherwise, so
     * chargeable and combined rejects share that lookup. A new note gets all its lines built here
     * and is created in one call together with them; an existing note only gets lines added or
     * updated.
     */
    private void createOrUpdatePackingNoteForRejects(int rejectReasonAction, SoilCount soilCount, List<SoilCountLineWSRejectedDTO> soilCountLineWSRejectedList, ReasonCode serviceExceptionFoCReasonCode, TransportArticle defaultTransportArticle, long deliveryPointID, PlantDepartment defaultPlantDepartmentForSession, DeliveryInfo deliveryInfo) throws ServerArchipelException {
        if (soilCountLineWSRejectedList.isEmpty()) {
            return;
        }
        var linesByInvoiceBU = groupLinesByInvoiceBU(soilCount, soilCountLineWSRejectedList);
        for (var entry : linesByInvoiceBU.entrySet()) {
            var invoiceBusinessUnitID = entry.getKey();
            PackingNote pn = pdPackingNote.getExistingPackingNoteForSoilCount(rejectReasonAction == 2 ? serviceExceptionFoCReasonCode.getID() : 0, soilCount, invoiceBusinessUnitID);
            if (pn == null) {
                // The internal processing business unit of a new note is taken from the first line
                // of the group; the other lines of the group do not influence it.
                pn = generateOwnPackingNoteForRejects(soilCount, invoiceBusinessUnitID, entry.getValue().get(0).getInternalProcessingBUID(), (rejectReasonAction == 2) ? serviceExceptionFoCReasonCode : null, defaultTransportArticle, deliveryPointID, defaultPlantDepartmentForSession, deliveryInfo);
                List<PackingNoteLine> packingNoteLines = new ArrayList<>();
                for (var line : entry.getValue()) {
                    packingNoteLines.add(generatePackingNoteLine(line, pn, rejectReasonAction, serviceExceptionFoCReasonCode));
                }
                pn.setAllPackingNoteLines(packingNoteLines);
                pdPackingNote.create(pn);
            } else {
                createOrUpdatePackingNoteLinesForExistingPackingNote(pn, entry.getValue(), rejectReasonAction, serviceExceptionFoCReasonCode);
            }
        }
    }

    /**
     * A route control is only created when the delivery info has a route and ROUTECONTROLCREATION
     * is 2, 3 or 4. It is built for that route and delivery date and stored back into
     * deliveryInfo, where the packing notes and the status update pick it up; the arguments null,
     * 2 and false are passed as given.
     */
    private void createNewRouteControl(DeliveryInfo deliveryInfo) throws ServerArchipelException {
        int createRouteControlSS = getIntSettingValue("ROUTECONTROLCREATION");
        if (deliveryInfo.getRoute() != null && (createRouteControlSS == 2 || createRouteControlSS == 3 || createRouteControlSS == 4)) {
            PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
            RouteControl newRouteControl = packingNoteGenerator.createNewRouteControl(deliveryInfo.getRoute(), deliveryInfo.getDeliveryDate(), null, 2, false);
            deliveryInfo.setRouteControl(newRouteControl);
        }
    }

    /**
     * Lines matching an existing packing note line on product, size and finishing method are
     * updated one by one; the rest are collected and stored together in one storeAll call, which
     * is skipped when no line is new.
     */
    private void createOrUpdatePackingNoteLinesForExistingPackingNote(PackingNote pn, List<SoilCountLineWSRejectedDTO> lines, int rejectReasonAction, ReasonCode serviceExceptionFoCReasonCode) throws ServerArchipelException {
        List<PackingNoteLine> packingNoteLines = new ArrayList<>();
        for (var line : lines) {
            var existingPackingNoteLine = getExistingPackingNoteLine(pn, line);
            if (existingPackingNoteLine != null) {
                updatePackingNoteLineForSoilCountRejects(pn, existingPackingNoteLine, line, rejectReasonAction);
            } else {
                packingNoteLines.add(generatePackingNoteLine(line, pn, rejectReasonAction, serviceExceptionFoCReasonCode));
            }
        }
        if (!packingNoteLines.isEmpty()) {
            pdPackingNoteLine.storeAll(pn.getID(), packingNoteLines);
        }
    }


    /**
     * Overwrites rather than adds: variation and to-be-delivered amounts become this count's
     * reject sum for the action. Delivered amount and delivered COG quantity are reset to 0 before
     * fillPackingNoteLineInfoBasedOnPLPC runs the generator's delivered-amount and COG steps on
     * the line, which is flagged 'X' for the quantity update. Non-conformance rows with the same
     * reject reason add their quantities to the stored ones.
     */
    private void updatePackingNoteLineForSoilCountRejects(PackingNote pn, PackingNoteLine pnl, SoilCountLineWSRejectedDTO line, int rejectReasonAction) throws ServerArchipelException {
        int quantity = getSumOfRejectedQuantities(line, rejectReasonAction);
        pnl.setDbFlag('X');
        pnl.setVariationAmount(quantity);
        pnl.setToBeDeliveredAmount(quantity);
        setNoChargePrevRejected(line, pnl);
        pnl.setDeliveredAmount(0);
        pnl.setDeliveredCogQty(0);
        fillPackingNoteLineInfoBasedOnPLPC(line, pn, pnl);
        pnl.setPackingNoteLineNonConfList(mapSoilCountLineNonConfToPackingNoteLineNonConf(rejectReasonAction, line, pnl));
        pdPackingNoteLine.updateQuantitiesOnPNLForSoilCountRejects(pnl);
    }

    /**
     * For the combined action the quantities of action 1 and action 2 rows are added, e.g. {1: [3,
     * 2], 2: [4]} gives 9; for any other action only that action's rows count, so the same map
     * gives 4 for action 2. The map must contain the requested action, which holds because lines
     * are filtered on that key before reaching here.
     */
    private static int getSumOfRejectedQuantities(SoilCountLineWSRejectedDTO line, int rejectReasonAction) {
        if (rejectReasonAction == COMBINED_PACKING_NOTE_ACTION) {
            return line.getSoilCountLineNonConfPerActionMap().entrySet().stream()
                    .filter(entry -> entry.getKey() == 1 || entry.getKey() == 2)
                    .flatMap(entry -> entry.getValue().stream())
                    .mapToInt(SoilCountLineNonConf::getQuantity)
                    .sum();
        } else {
            return line.getSoilCountLineNonConfPerActionMap().get(rejectReasonAction).stream().mapToInt(SoilCountLineNonConf::getQuantity).sum();
        }
    }

    /**
     * Returns the first line of the packing note with the same product, size and finishing method
     * IDs, or null; later duplicates are ignored.
     */
    private static PackingNoteLine getExistingPackingNoteLine(PackingNote pn, SoilCountLineWSRejectedDTO line) {
        return pn.getAllPackingNoteLines().stream().filter(pnl -> pnl.getProduct().getID() == line.getProduct().getID() && pnl.getSizeDefinition().getID() == line.getSizeDefinition().getID() && pnl.getFinishingMethod().getID() == line.getFinishingMethod().getID()).findFirst().orElse(null);
    }

    /**
     * New lines are flagged 'I' and take their quantities from the action's reject sum; the
     * product-list lookup may then replace the product and set custom code and description. Only
     * action 2 lines carry the free-of-charge reason; the constants 1 and 21 are set as given.
     */
    private PackingNoteLine generatePackingNoteLine(SoilCountLineWSRejectedDTO line, PackingNote pn, int action, ReasonCode serviceExceptionFoCReasonCode) throws ServerArchipelException {
        PackingNoteLine pnl = new PackingNoteLine();
        pnl.setPackingNote(pn);
        pnl.setDbFlag('I');
        pnl.setProduct(line.getProduct());
        pnl.setSizeDefinition(line.getSizeDefinition());
        pnl.setFinishingMethod(line.getFinishingMethod());
        pnl.setPutUpType(1);
        int quantity = getSumOfRejectedQuantities(line, action);
        pnl.setVariationAmount(quantity);
        pnl.setToBeDeliveredAmount(quantity);
        fillPackingNoteLineInfoBasedOnPLPC(line, pn, pnl);
        setNoChargePrevRejected(line, pnl);
        pnl.setOrigin(21);
        pnl.setFreeOfChargeReason(action == 2 ? serviceExceptionFoCReasonCode : null);
        pnl.setPackingNoteLineNonConfList(mapSoilCountLineNonConfToPackingNoteLineNonConf(action, line, pnl));
        return pnl;
    }

    /**
     * The product list per customer is looked up for the packing note's delivery date and
     * customer; the generator's delivered-amount and COG steps run even when no entry is found,
     * receiving null.
     */
    private void fillPackingNoteLineInfoBasedOnPLPC(SoilCountLineWSRejectedDTO line, PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCInfo(pn.getDeliveryDate(), pn.getCustomer().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID());
        if (plpc != null) {
            pnl.setProduct(plpc.getProduct());
            pnl.setCustomCode(plpc.getCustomCode());
            pnl.setCustomDesc(plpc.getCustomDescription());
        }
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.calculateDeliveredAmountForPNL(pn, pnl, plpc);
        packingNoteGenerator.checkCOGandSetDelCOGQty(pnl, plpc);
    }

    /**
     * Same lookup as fillPackingNoteLineInfoBasedOnPLPC but without
     * calculateDeliveredAmountForPNL, so the negative delivered amount set by
     * createCorrectionTicketLine is not recalculated here.
     */
    private void fillCorrectionTicketPackingNoteLineInfoBasedOnPLPC(SoilCountLineWSRejectedDTO line, PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCInfo(pn.getDeliveryDate(), pn.getCustomer().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID());
        if (plpc != null) {
            pnl.setProduct(plpc.getProduct());
            pnl.setCustomCode(plpc.getCustomCode());
            pnl.setCustomDesc(plpc.getCustomDescription());
        }
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.checkCOGandSetDelCOGQty(pnl, plpc);
    }

    /**
     * The free-of-charge quantity is action 2 rejects only, even on a combined line; e.g. action 2
     * rows of 1 and 2 give 3. Lines with no action 2 rejects keep whatever value the packing note
     * line already had.
     */
    private static void setNoChargePrevRejected(SoilCountLineWSRejectedDTO line, PackingNoteLine pnl) {
        var freeOfChargeList = line.getSoilCountLineNonConfPerActionMap().get(2);
        if (ABSCollectionsUtils.isNotEmpty(freeOfChargeList)) {
            var freeOfChargeQty = freeOfChargeList.stream().mapToInt(SoilCountLineNonConf::getQuantity).sum();
            pnl.setNoChargePrevRejected(freeOfChargeQty);
        }
    }

    /**
     * Converts the rejects of the given action, or of actions 1 and 2 together for the combined
     * action, into packing note line non-conformances; callers replace the line's list with the
     * result.
     */
    private static List<PackingNoteLineNonConf> mapSoilCountLineNonConfToPackingNoteLineNonConf(int rejectReasonAction, SoilCountLineWSRejectedDTO line, PackingNoteLine pnl) {
        if (rejectReasonAction == COMBINED_PACKING_NOTE_ACTION) {
            return line.getSoilCountLineNonConfPerActionMap().entrySet().stream()
                    .filter(entry -> entry.getKey() == 1 || entry.getKey() == 2)
                    .flatMap(entry -> entry.getValue().stream())
                    .map(soilCountLineNonConf -> mapToPackingNoteLineNonConf(pnl, soilCountLineNonConf))
                    .collect(Collectors.toList());
        } else {
            return line.getSoilCountLineNonConfPerActionMap().get(rejectReasonAction).stream().map(soilCountLineNonConf -> mapToPackingNoteLineNonConf(pnl, soilCountLineNonConf)).collect(Collectors.toList());
        }
    }

    /**
     * A stored non-conformance with the same reason is updated by adding the new quantity, e.g. 5
     * stored plus 3 rejected gives 8, flagged 'U'; otherwise a new one flagged 'I' is built from
     * the line's ID with the reason and quantity.
     */
    private static PackingNoteLineNonConf mapToPackingNoteLineNonConf(PackingNoteLine pnl, SoilCountLineNonConf soilCountLineNonConf) {
        var packingNoteLineNonConf = getPackingNoteLineNonConfIfExists(pnl, soilCountLineNonConf);
        if (packingNoteLineNonConf == null) {
            //create new PackingNoteLineNonConf
            packingNoteLineNonConf = new PackingNoteLineNonConf(pnl.getID());
            packingNoteLineNonConf.setDbFlag('I');
            packingNoteLineNonConf.setRejectReason(soilCountLineNonConf.getRejectReason());
            packingNoteLineNonConf.setQuantity(soilCountLineNonConf.getQuantity());
            return packingNoteLineNonConf;
        }
        //update existing PackingNoteLineNonConf
        packingNoteLineNonConf.setDbFlag('U');
        packingNoteLineNonConf.setQuantity(packingNoteLineNonConf.getQuantity() + soilCountLineNonConf.getQuantity());
        return packingNoteLineNonConf;

    }

    /**
     * Matches a non-conformance whose ID equals the packing note line's ID and whose reject reason
     * ID is the same. In generatePackingNoteLine and createCorrectionTicketLine the list is
     * assigned only after this mapping, so any match comes from a list the line already had.
     */
    private static PackingNoteLineNonConf getPackingNoteLineNonConfIfExists(PackingNoteLine pnl, SoilCountLineNonConf soilCountLineNonConf) {
        if (ABSCollectionsUtils.isEmpty(pnl.getPackingNoteLineNonConfList())) {
            return null;
        }
        return pnl.getPackingNoteLineNonConfList().stream().filter(nonConf -> nonConf.getID() == pnl.getID() && nonConf.getRejectReason().getID() == soilCountLineNonConf.getRejectReason().getID()).findFirst().orElse(null);
    }

    /**
     * Unlike rejection packing notes, a new correction ticket is always built per invoice business
     * unit, created with all its lines and then passed straight to
     * deliveryService.processDeliveryNote for the current plant.
     */
    private void generateAndProcessCorrectionTickets(SoilCount soilCount, List<SoilCountLineWSRejectedDTO> noDeliveryLines,
                                                     TransportArticle defaultTransportArticle, long deliveryPointID,
                                                     PlantDepartment defaultPlantDepartmentForSession) throws ServerArchipelException {
        if (noDeliveryLines.isEmpty()) {
            return;
        }

        Map<Long, List<SoilCountLineWSRejectedDTO>> linesByInvoiceBU = groupLinesByInvoiceBU(soilCount, noDeliveryLines);

        for (var entry : linesByInvoiceBU.entrySet()) {
            PackingNote pn = generateCorrectionTicketForRejects(soilCount, entry.getKey(),
                    entry.getValue().get(0).getInternalProcessingBUID(), defaultTransportArticle,
                    deliveryPointID, defaultPlantDepartmentForSession);
            List<PackingNoteLine> packingNoteLines = new ArrayList<>();
            for (var line : entry.getValue()) {
                packingNoteLines.add(createCorrectionTicketLine(line, pn));
            }
            pn.setAllPackingNoteLines(packingNoteLines);
            pdPackingNote.create(pn);
            deliveryService.processDeliveryNote(null, pn, getCurrentPlant(), true, false);
        }
    }

    /**
     * For each line, the customer's activities give business units for the product under the
     * process business unit: index 0 is the internal processing unit, index 1 the invoice unit, so
     * at least two entries are needed. A positive internal ID is stored on the line; lines whose
     * list is null are left out of every group and get no note. HashMap keeps no fixed order
     * across invoice units.
     */
    private Map<Long, List<SoilCountLineWSRejectedDTO>> groupLinesByInvoiceBU(SoilCount soilCount, List<SoilCountLineWSRejectedDTO> lines) throws ServerArchipelException {
        Map<Long, List<SoilCountLineWSRejectedDTO>> linesByInvoiceBU = new HashMap<>();
        for (var line : lines) {
            List<BusinessUnit> businessUnitList = pdCustomerActivities.getInternalAndInvBUForProduct(soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), line.getProduct().getID(), soilCount.getProcessBusinessUnit().getID());
            if (businessUnitList != null) {
                var internalProcessingBUID = businessUnitList.get(0).getID();
                if (internalProcessingBUID > 0) {
                    line.setInternalProcessingBUID(internalProcessingBUID);
                }
                var invoiceBUID = businessUnitList.get(1).getID();
                if (linesByInvoiceBU.containsKey(invoiceBUID)) {
                    var linesPerBU = linesByInvoiceBU.get(invoiceBUID);
                    linesPerBU.add(line);
                } else {
                    List<SoilCountLineWSRejectedDTO> linesPerBU = new ArrayList<>();
                    linesPerBU.add(line);
                    linesByInvoiceBU.put(invoiceBUID, linesPerBU);
                }
            }
        }
        return linesByInvoiceBU;
    }

    /**
     * Correction tickets use the count date for production, delivery, original date and end of
     * use, with status code "20" of type "PN" resolved through the server cache.
     */
    private PackingNote generateCorrectionTicketForRejects(SoilCount soilCount, long invoiceBUID,
                                                           long internalProcessingBUID, TransportArticle defaultTransportArticle,
                                                           long deliveryPointID, PlantDepartment defaultPlantDepartmentForSession) throws ServerArchipelException {
        var pn = new PackingNote();
        long customerID = soilCount.getDistributionPoint().getDepartment().getCustomer().getID();
        pn.setProductionDate(soilCount.getCountDate());
        pn.setDeliveryDate(soilCount.getCountDate());
        pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getCurrentLocale())));
        pn.setDistributionPoint(soilCount.getDistributionPoint());
        // The distribution point object is shared with the soil count, so filling in a missing
        // department or customer here changes the soil count's copy too.
        if (pn.getDistributionPoint().getDepartment() == null) {
            pn.getDistributionPoint().setDepartment(new Department());
        }
        if (pn.getDistributionPoint().getDepartment().getCustomer() == null) {
            pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
        }
        pn.setRemark(REJECTION_STRING);
        pn.setReferenceNumber(REJECTION_STRING);
        pn.setProcessBU(soilCount.getProcessBusinessUnit());
        pn.setPlantDepartment(defaultPlantDepartmentForSession);
        pn.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
        pn.setInvoiceBU(new BusinessUnit(invoiceBUID));
        pn.setTransportArticle(defaultTransportArticle);
        pn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        // The route is calculated only after dates, distribution point, business units and
        // delivery point are set on the note.
        deliveryService.calculateRouteOnPackingNote(pn);
        pn.setSequenceNumber((byte) 1);
        pn.setOccupancy((short) 100);
        pn.setOrigin(3);
        pn.setOriginalDate(soilCount.getCountDate());
        pn.setEndDateForUse(soilCount.getCountDate());
        return pn;
    }

    /**
     * Makes sure the process business unit has a plant, resolving the plant ID through the
     * BUSINESSUNIT table when missing and storing it on the unit itself. Returns that plant's
     * departments, loading them from the database when the plant holds none in memory.
     */
    private List<PlantDepartment> getProcessBUPlantDept(BusinessUnit processBU) throws ServerArchipelException {
        if (processBU.getPlant() == null) {
            var idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", processBU.getID());
            processBU.setPlant(new Plant(idPlant));
        }
        List<PlantDepartment> processBUPlantDept = processBU.getPlant().getAllPlantDepartments();
        if (processBUPlantDept == null || processBUPlantDept.isEmpty()) {
            long plantID = processBU.getPlant().getID();
            List<PlantDepartment> plantDepartmentList = pdPlantDepartment.loadAll(plantID);
            processBUPlantDept = plantDepartmentList;
        }
        return processBUPlantDept;
    }

    /**
     * Rejection packing notes use status code "10" of type "PN" and take delivery date, production
     * date, packing deadline, route, route control and stop from the delivery info, so they follow
     * the next valid delivery found by getDeliveryInfo. The stop number is 0 when no stop was
     * found, and the free-of-charge reason is null for chargeable and combined notes.
     */
    private PackingNote generateOwnPackingNoteForRejects(SoilCount soilCount, Long invoiceBUID, long internalProcessingBUID, ReasonCode serviceExceptionFoCReasonCode, TransportArticle defaultTransportArticle, long deliveryPointID, PlantDepartment defaultPlantDepartmentForSession, DeliveryInfo deliveryInfo) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getCurrentLocale())));
        pn.setDistributionPoint(soilCount.getDistributionPoint());
        pn.setRemark(REJECTION_STRING);
        pn.setReferenceNumber(REJECTION_STRING);
        pn.setProcessBU(soilCount.getProcessBusinessUnit());
        pn.setPlantDepartment(defaultPlantDepartmentForSession);
        pn.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
        pn.setInvoiceBU(new BusinessUnit(invoiceBUID));
        pn.setTransportArticle(defaultTransportArticle);
        pn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        pn.setDeliveryDate(deliveryInfo.getDeliveryDate());
        pn.setProductionDate(deliveryInfo.getProductionDate());
        pn.setDeadline(deliveryInfo.getPackingDeadline());
        pn.setRoute(deliveryInfo.getRoute());
        pn.setRouteControl(deliveryInfo.getRouteControl());
        pn.setStop(deliveryInfo.getStop());
        pn.setStopNumber(deliveryInfo.getStop() != null ? deliveryInfo.getStop().getStopNumber() : 0);
        pn.setSequenceNumber((byte) 1);
        pn.setOccupancy((short) 100);
        pn.setOrigin(21);
        pn.setOriginalDate(pn.getDeliveryDate());
        pn.setEndDateForUse(pn.getDeliveryDate());
        pn.setFreeOfChargeReason(serviceExceptionFoCReasonCode);
        return pn;

    }

    //create correction ticket
    private PackingNoteLine createCorrectionTicketLine(SoilCountLineWSRejectedDTO soilCountLineDTO, PackingNote pn) throws ServerArchipelException {
        // The delivered amount is the negated sum of action 0 rejects, e.g. rows of 2 and 3 give
        // -5; this method sets no to-be-delivered or variation amount, and attaches the line to
        // its packing note only after the product-list step.
        PackingNoteLine pnl = new PackingNoteLine();
        pnl.setDbFlag('I');
        pnl.setProduct(soilCountLineDTO.getProduct());
        pnl.setSizeDefinition(soilCountLineDTO.getSizeDefinition());
        pnl.setFinishingMethod(soilCountLineDTO.getFinishingMethod());
        pnl.setPutUpType(1);
        pnl.setDeliveredAmount(-1 * soilCountLineDTO.getSoilCountLineNonConfPerActionMap().get(0).stream().mapToInt(SoilCountLineNonConf::getQuantity).sum());
        fillCorrectionTicketPackingNoteLineInfoBasedOnPLPC(soilCountLineDTO, pn, pnl);
        pnl.setOrigin(3);
        pnl.setPackingNote(pn);
        pnl.setPackingNoteLineNonConfList(mapSoilCountLineNonConfToPackingNoteLineNonConf(0, soilCountLineDTO, pnl));
        return pnl;
    }

    //helper methods
    private List<SoilCountLineWSRejectedDTO> mapSoilCountLineWSDTOsToSoilCountLineWSRejectedDTOs(List<SoilCountLineWSDTO> soilCountLineWSDTOs) throws ServerArchipelException {
        // Converts workstation DTOs into reject DTOs with product, size and finishing method as
        // persistent objects. Rejects are grouped by the action of their reject reason and
        // totalled, e.g. rows with actions 0 and 2 and quantities 1 and 4 give {0: [1], 2: [4]}
        // and a total of 5.
        if (ABSCollectionsUtils.isEmpty(soilCountLineWSDTOs)) {
            return new ArrayList<>();
        }
        List<SoilCountLineWSRejectedDTO> soilCountLineWSRejectedDTOList = new ArrayList<>();
        for (var soilCountLineWSDTO : soilCountLineWSDTOs) {
            var soilCountLineWSRejectedDTO = new SoilCountLineWSRejectedDTO();
            soilCountLineWSRejectedDTO.setProduct(productMapper.getPOFromResource(soilCountLineWSDTO.getProduct()));
            soilCountLineWSRejectedDTO.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(soilCountLineWSDTO.getSizeDefinition()));
            soilCountLineWSRejectedDTO.setFinishingMethod(finishingMethodMapper.getPOFromResource(soilCountLineWSDTO.getFinishingMethod()));
            var nonConfLines = soilCountLineNonConfMapper.getPersistentObjectsFromResources(soilCountLineWSDTO.getSoilCountLineNonConfList(), LoadActions.NO_ACTION);
            soilCountLineWSRejectedDTO.setSoilCountLineNonConfPerActionMap(nonConfLines.stream().collect(Collectors.groupingBy(scl -> scl.getRejectReason().getAction())));
            soilCountLineWSRejectedDTO.setCountRejected(nonConfLines.stream().mapToInt(SoilCountLineNonConf::getQuantity).sum());
            soilCountLineWSRejectedDTOList.add(soilCountLineWSRejectedDTO);
        }
        return soilCountLineWSRejectedDTOList;
    }


    //private methods
    private SoilCount mergeCountsInSoilCountLines(List<SoilCountLineWSDTO> soilCountLineWSDTOs) throws ServerArchipelException {
        // Each DTO becomes a soil count line carrying its workstation counts while its workstation
        // row is zeroed; then all counts are added to the stored lines in one call. The in-memory
        // typed-reject figure is set back to 0 afterwards, so later processing of these objects
        // reads 0 there, and rejects are handled separately from the DTOs.
        List<SoilCountLine> soilCountLineList = new ArrayList<>();
        for (var soilCountLineWSDTO : soilCountLineWSDTOs) {
            soilCountLineList.add(processSoilCountLineWS(soilCountLineWSDTO));
        }
        pdSoilCountLine.addCountsInSoilCountLines(soilCountLineList);
        soilCountLineList.forEach(scl -> scl.setRejectedTyped(0));
        return loadSoilCount(soilCountLineList);
    }

    private SoilCount loadSoilCount(List<SoilCountLine> soilCountLineList) throws ServerArchipelException {
        // The soil count is found from the first line alone and every line of the list is attached
        // to it, so the list must be non-empty. The distribution point's related data is loaded
        // last because processCounts reads its department and customer.
        long soilCountID = helperService.getFirstID("SOILCOUNTLINE", "SOILCOUNT_ID", "SOILCOUNTLINE_ID", soilCountLineList.get(0).getID());
        SoilCount soilCount = new SoilCount(soilCountID);
        pdSoilCount.loadInfo(soilCount);
        soilCount.setAllSoilLines(soilCountLineList);
        pdDistributionPoint.loadRelatedInfo(soilCount.getDistributionPoint());
        return soilCount;
    }

    private SoilCountLine processSoilCountLineWS(SoilCountLineWSDTO soilCountLineWSDTO) throws ServerArchipelException {
        //return SoilCountLine
        SoilCountLine soilCountLine = addCountsToSoilCountLine(soilCountLineWSDTO);
        // The workstation row is zeroed as soon as its counts are taken, so a later save from the
        // same workstation starts from zero.
        resetCountsInSoilCountWS(soilCountLineWSDTO);
        return soilCountLine;
    }

    /**
     * Rewrites the workstation row with zero keypad and abused counts and every reject row at
     * quantity 0, keeping the rows themselves; a row ID of 0 or less would make
     * createOrUpdateSoilCountLineWS create a new zeroed row instead.
     */
    private void resetCountsInSoilCountWS(SoilCountLineWSDTO soilCountLineWSDTO) throws ServerArchipelException {
        var soilCountLineWS = new SoilCountLineWS(soilCountLineWSDTO.getSoilCountLineWSID());
        soilCountLineWS.setCountKeyPad(0);
        soilCountLineWS.setCountAbused(0);
        soilCountLineWS.setWorkstation(new Workstation(soilCountLineWSDTO.getWorkstationID()));
        soilCountLineWS.setSoilcountLine(new SoilCountLine(soilCountLineWSDTO.getSoilCountLineID()));
        soilCountLineWS.setSoilCountLineNonConfList(soilCountLineNonConfMapper.getPersistentObjectsFromResources(soilCountLineWSDTO.getSoilCountLineNonConfList(), LoadActions.NO_ACTION));
        soilCountLineWS.getSoilCountLineNonConfList().forEach(lineNonConf -> lineNonConf.setQuantity(0));
        createOrUpdateSoilCountLineWS(soilCountLineWS);
    }

    /**
     * Only the counted, abused and typed-rejected figures come from the DTO; loadMinimalInfo then
     * fills in the rest of the line.
     */
    private SoilCountLine addCountsToSoilCountLine(SoilCountLineWSDTO soilCountLineWSDTO) throws ServerArchipelException {
        var soilCountLine = new SoilCountLine(soilCountLineWSDTO.getSoilCountLineID());
        soilCountLine.setCounted(soilCountLineWSDTO.getCountKeyPad());
        soilCountLine.setAbused(soilCountLineWSDTO.getCountAbused());
        soilCountLine.setRejectedTyped(soilCountLineWSDTO.getCountRejected());
        pdSoilCountLine.loadMinimalInfo(soilCountLine);
        return soilCountLine;
    }

    /**
     * Searches forward from tomorrow for a delivery date whose route stop gives a usable
     * production date. Each round asks for the next delivery date after the last one found, looks
     * up the customer's route stop on it and derives the production date from the route's packing
     * day. The loop stops once no route stop is found or the dates are valid; the production date
     * then stays at the last value computed, today if none was.
     */
    private DeliveryInfo getDeliveryInfo(long customerID, long departmentID, long deliveryPointID) throws ServerArchipelException {
        var deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date nextDeliveryDate;
        Date productionDate = Date.valueOf(LocalDate.now());
        LocalDate initialDate = LocalDate.now();
        RouteStop routeStop;

        // Each round starts the day after the previously found date, so a rejected date is never
        // returned again.
        do {
            nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(Date.valueOf(initialDate.plusDays(1)), customerID, departmentID, -1, true, -1L, true);
            initialDate = nextDeliveryDate.toLocalDate();

            routeStop = deliverySchemeProcedures.getRouteStopForCustomer(nextDeliveryDate, customerID, deliveryPointID, null, 0L);

            if (routeStop != null) {
                productionDate = calculateProductionDate(nextDeliveryDate, getPackingDay(routeStop));
            }
        } while (isNextDeliveryDateInvalid(productionDate, nextDeliveryDate, routeStop));

        var deliveryInfo = new DeliveryInfo();
        if (routeStop != null) {
            // A stop is only looked up when a route control already exists for the route on that
            // date; -1 is passed for the contact person when the route stop has none.
            RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeStop.getRoute().getID(), nextDeliveryDate);
            if (rc != null) {
                Stop stop = pdStop.getStopForCustomerForRoute(rc.getID(), customerID, deliveryPointID, routeStop.getContactPerson() != null ? routeStop.getContactPerson().getID() : -1, routeStop.getDeliveryFee(), routeStop.getID());
                deliveryInfo.setStop(stop);
            }
            deliveryInfo.setRoute(routeStop.getRoute());
            deliveryInfo.setPackingDeadline(routeStop.getRoute().getPackingDeadLine());
        }
        deliveryInfo.setDeliveryDate(nextDeliveryDate);
        deliveryInfo.setProductionDate(productionDate);

        return deliveryInfo;
    }

    /**
     * The route's packing day is used when set, otherwise its driving day; both are day IDs cast
     * to int.
     */
    private static int getPackingDay(RouteStop routeStop) {
        return (int) (routeStop.getRoute().getPackingDay() != null ? routeStop.getRoute().getPackingDay().getID() : routeStop.getRoute().getDrivingDay().getID());
    }

    /**
     * A date is rejected when a route stop exists and the production date lies before today, lies
     * after the delivery date, or is today with the route's packing deadline already reached. E.g.
     * production today, deadline 14:00 and now 15:30 gives invalid, and the search moves on.
     */
    private static boolean isNextDeliveryDateInvalid(Date productionDate, Date nextDeliveryDate, RouteStop routeStop) {
        return routeStop != null && (ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), productionDate) > 0 || ABSDateUtils.compareSQLDates(productionDate, nextDeliveryDate) > 0 || ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), productionDate) == 0 && ABSDateUtils.compareTimes(routeStop.getRoute().getPackingDeadLine(), Time.valueOf(LocalTime.now())) <= 0);
    }

    /**
     * Production falls on the packing weekday on or before the delivery date: packing day 3 with
     * delivery on day 5 gives -2, two days earlier; packing day 6 with delivery on day 2 gives 4,
     * which becomes -3. A packing day of 0 or less yields today.
     */
    private static Date calculateProductionDate(Date deliveryDate, int packingDay) {
        if (packingDay > 0) {
            int dayDifference = packingDay - ABSDateUtils.getABSDayOfWeek(deliveryDate);
            return ABSDateUtils.getDatePlusDays(deliveryDate, dayDifference > 0 ? dayDifference - 7 : dayDifference);
        }
        return Date.valueOf(LocalDate.now());
    }
}
