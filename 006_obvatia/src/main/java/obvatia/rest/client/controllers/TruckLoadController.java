/*
 * Serves the client's truck-loading screens under /client/truckLoad: moving packing notes and
 * containers between routes, counting unlinked or unloaded items, listing delivery days and
 * routes, and closing or reopening a truck. Each method forwards its request parameters in one
 * call to one of four collaborators and returns that result untouched. PDTruckLoad answers most
 * queries, and TruckLoadService handles linking, unlinking, reopening and route details.
 * PDConsignmentNote supplies consignment note IDs, and TruckLoadCloseProcesses performs the close.
 * The controller holds no state of its own beyond these references, so no call depends on an
 * earlier one here.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.bl.delivery.TruckLoadCloseProcesses;
import obvatia.bl.delivery.TruckLoadService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.DeliveryDayInfo;
import obvatia.rest.client.dtos.truckload.DeliveryNoteDetailsForMoveContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerRouteInfo;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;
import obvatia.rest.client.dtos.truckload.UnlinkedContainersAndNotesInfo;
import obvatia.rest.client.dtos.truckload.UnlinkedNote;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/truckLoad")
@AbsTransactional
public class TruckLoadController implements GenericController {

    /**
     * Used for linking, unlinking, reopening and the per-route and per-day route details.
     */
    private TruckLoadService truckLoadService;
    /**
     * Read-side source for note details, possible visits, counts, delivery days and unlinked
     * notes.
     */
    private PDTruckLoad pdTruckLoad;
    private PDConsignmentNote pdConsignmentNote;
    private TruckLoadCloseProcesses truckLoadCloseProcesses;

    /**
     * linkToRoute is passed through unchanged, so the same endpoint serves both the linked and the
     * unlinked variant of the lookup.
     */
    @GetMapping("/deliveryNoteDetailsForMoveContainer")
    public DeliveryNoteDetailsForMoveContainer getDeliveryNoteDetailsForMoveContainer(@RequestParam long packingNoteID,
                                                                                      @RequestParam boolean linkToRoute) throws ServerArchipelException {
        return pdTruckLoad.getDeliveryNoteDetailsForMoveContainer(packingNoteID, linkToRoute);
    }

    /**
     * All four query values go to the DAL in this order. Because the IDs are primitive longs, a
     * missing parameter is rejected by Spring before this method runs, rather than arriving as
     * null.
     */
    @GetMapping("/possibleVisitsForMove")
    public List<TruckLoadManagerRouteInfo> getPossibleVisitsForMoveContainer(@RequestParam long customerID,
                                                                             @RequestParam long deliveryPointID,
                                                                             @RequestParam long packingNoteID,
                                                                             @RequestParam boolean planned) throws ServerArchipelException {
        return pdTruckLoad.getPossibleVisitsForMoveContainer(customerID, deliveryPointID, packingNoteID, planned);
    }

    /**
     * Reverses linkNoteToRoute for one packing note. Only the note ID is needed, so the route it
     * leaves is determined below this layer.
     */
    @PostMapping("/unlinkPackingNoteFromRoute")
    @AbsTransactional(doCommit = true)
    public void unlinkPackingNoteFromRoute(@RequestParam long packingNoteID) throws ServerArchipelException {
        truckLoadService.unlinkPackingNoteFromRoute(packingNoteID);
    }

    /**
     * Attaches a packing note to the route identified by routeControlID. This changes data, hence
     * the committing transaction.
     */
    @PostMapping("/linkNoteToRoute")
    @AbsTransactional(doCommit = true)
    public void linkPackingNoteToRoute(@RequestParam long packingNoteID, @RequestParam long routeControlID) throws ServerArchipelException {
        truckLoadService.linkPackingNoteToRoute(packingNoteID, routeControlID);
    }

    @GetMapping("/numberOfUnlinkedContainersAndNotes")
    public UnlinkedContainersAndNotesInfo getNumberOfUnlinkedContainersAndNotes() throws ServerArchipelException{
        return pdTruckLoad.getNumberOfUnlinkedContainersAndNotes();
    }

    /**
     * Returns a bare int count for one route rather than a DTO.
     */
    @GetMapping("/numberOfPartiallyLoadedNotes")
    public int getNumberOfPartiallyLoadedNotes(@RequestParam long routeControlID) throws ServerArchipelException {
        return pdTruckLoad.getNumberOfPartiallyLoadedNotes(routeControlID);
    }

    @GetMapping("/deliveryDays")
    public List<DeliveryDayInfo> getDeliveryDays() throws ServerArchipelException {
        return pdTruckLoad.getDeliveryDays();
    }

    @GetMapping("/packingNoteContainers")
    public List<TruckLoadManagerPNContainer> getPackingNoteContainersPerRoute(@RequestParam long routeControlID,
                                                                              @RequestParam boolean showOnlyPacked) throws ServerArchipelException {
        return truckLoadService.getPackingNoteContainersPerRoute(routeControlID, showOnlyPacked);
    }

    /**
     * Yields only the consignment note IDs for the route, as Long values, not full note objects.
     */
    @GetMapping("/consignmentNotes")
    public List<Long> getConsignmentNotes(@RequestParam long routeControlID) throws ServerArchipelException {
        return pdConsignmentNote.getConsignmentNotesForRouteControl(routeControlID);
    }

    @GetMapping("/unlinkedNotes")
    public List<UnlinkedNote> getUnlinkedNotes() throws ServerArchipelException {
        return pdTruckLoad.getUnlinkedNotes();
    }

    /**
     * deliveryDate arrives as a long and is handed to the service unchanged. showLoaded decides
     * whether loaded routes are included in the result.
     */
    @GetMapping("/routesPerDeliveryDay")
    public List<TruckLoadRouteDetails> getRoutesDetailsPerDeliveryDay(@RequestParam long deliveryDate,
                                                                @RequestParam boolean showLoaded) throws ServerArchipelException {
        return truckLoadService.getRoutesDetailsPerDeliveryDay(deliveryDate, showLoaded);
    }

    /**
     * Unlike numberOfPartiallyLoadedNotes, this returns a DTO that carries counts for both notes
     * and containers.
     */
    @GetMapping("/numberOfNotLoadedNotesOrContainers")
    public NumberOfNotesAndContainersDTO getNumberOfNotLoadedNotesOrContainers(@RequestParam long routeControlID) throws ServerArchipelException {
        return pdTruckLoad.getNumberOfNotLoadedNotesOrContainers(routeControlID);
    }

    /**
     * A state change like the other POST endpoints, so it carries doCommit = true; the response DTO
     * of TruckLoadCloseProcesses reports a truck that was closed already.
     */
    @PostMapping("/closeTruck")
    @AbsTransactional(doCommit = true)
    public TruckLoadCloseResponseDTO closeTruckLoad(@RequestParam long routeControlID) throws ServerArchipelException {
        return truckLoadCloseProcesses.closeTruckLoad(routeControlID);
    }

    /**
     * Counterpart of closeTruck. It returns nothing, so the client learns of success only from the
     * absence of an error.
     */
    @PostMapping("/reopenTruck")
    @AbsTransactional(doCommit = true)
    public void reopenTruck(@RequestParam long routeControlID) throws ServerArchipelException {
        truckLoadService.reopenTruck(routeControlID);
    }

    /**
     * Returns the same TruckLoadRouteDetails type as routesPerDeliveryDay, but for a single route
     * chosen by routeControlID.
     */
    @GetMapping("/routeDetails")
    public TruckLoadRouteDetails getRouteDetails(@RequestParam long routeControlID) throws ServerArchipelException {
        return truckLoadService.getRouteDetails(routeControlID);
    }
}
