package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.truckload.TruckLoadRouteStatus;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * This service is responsible for operations from Truck Load Manager page
 *
 */
@Service
public class TruckLoadService extends GenericService {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDStop pdStop;
	private PDPackingNote pdPackingNote;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDTruckLoad pdTruckLoad;	
	private PDRouteControl pdRouteControl;
	
	/**
	 * Link a packing note to a route control
	 * 
	 * @param packingNoteID
	 * @param routeControlID
	 * @throws ServerArchipelException
	 */
	public void linkPackingNoteToRoute(long packingNoteID, long routeControlID) throws ServerArchipelException {

		// Check if there is a stop for this customer on this routeControl
		Stop stop = pdStop.getStopToMovePackingNoteToRouteControl(packingNoteID, routeControlID);

		// if a stop does not exist, create a stop for this packing note and route
		// control
		if (stop == null) {
			// A customer with no stop on the target route gets a new one, so the notes below
			// always have a stop to link to.
			stop = createStop(packingNoteID, routeControlID);
		}

		// The original route must be read before relinking, because linking replaces it. 0 or less
		// means the note had no route, and then no move-out is counted.
		long originalRouteControlID = getOriginalRouteControlIDForPackingNote(packingNoteID);
		// Other notes sharing a container on the original route move along with it. This keeps a
		// container from being split across routes.
		List<Long> packingNoteList = getPackingNotesToBeLinkedToRouteControl(packingNoteID, originalRouteControlID);

		pdPackingNote.linkPackingNotesToRouteAndStop(packingNoteList, routeControlID, stop);

		// update route extra info: nr of container move out for original route
		// control
		if (originalRouteControlID > 0) {
			pdRouteControlExtraInfo.updateNrContainersMoveOut(packingNoteID, originalRouteControlID);
		}

		// update route extra info: nr of container move in for new route control
		pdRouteControlExtraInfo.updateNrContainersMoveIn(packingNoteID, routeControlID);
	}

	/**
	 * Get the original Route Control ID for a given packing note.
	 * 
	 * @param packingNoteID
	 * @return the ID of the original route control ID for the given packing note
	 * @throws ServerArchipelException
	 */
	public long getOriginalRouteControlIDForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Reads ROUTECONTROL_ID from the PACKINGNOTE row.
		return HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ROUTECONTROL_ID", Long.valueOf(packingNoteID));
	}

	/**
	 * If there are other packing notes linked to the same container and route
	 * control, they need to be linked to the new route control as well
	 * 
	 * @param packingNoteID
	 * @param routeControlID
	 * @return the given packing note ID followed by the other linked packing note IDs
	 * @throws ServerArchipelException
	 */
	private List<Long> getPackingNotesToBeLinkedToRouteControl(long packingNoteID, long routeControlID)
			throws ServerArchipelException {
		List<Long> packingNoteList = new ArrayList<Long>();
		// The given note is always first in the list, followed by the other notes linked to it.
		packingNoteList.add(packingNoteID);
		packingNoteList.addAll(
				pdPackingNote.getOtherPackingNotesLinkedToContainerAndRouteControl(packingNoteID, routeControlID));

		return packingNoteList;
	}

	/**
	 * Create a Stop for Customer, Route Control and Packing Note
	 * 
	 * @param packingNoteID
	 * @param routeControlID
	 * @return Stop
	 * @throws ServerArchipelException
	 */
	private Stop createStop(long packingNoteID, long routeControlID) throws ServerArchipelException {
		// A stop for a note moved by hand takes fixed defaults, including stop type 4. The
		// delivery fee comes from the CHARGEDELIVERYFEE setting and the customer and delivery
		// point come from the note.
		Stop stop = new Stop();
		stop.setRouteControl(new RouteControl(routeControlID));
		stop.setCustomer(new Customer(pdPackingNote.getCustomerForPackingNote(packingNoteID)));
		stop.setRouteListInstructions(null);
		stop.setStatus(0);
		stop.setDeliveryFee(systemSettingsAndModulesMgr.getIntSettingValue("CHARGEDELIVERYFEE"));
		stop.setContainerNumber(null);
		stop.setServices(0);
		stop.setUnloadingStatus(1);
		stop.setSortingStatusBag(1);
		stop.setScrutinyStatus(11);
		stop.setDeliveryPoint(new DeliveryPoint(getDeliveryPointForPackingNote(packingNoteID)));
		stop.setStopType(4);
		stop.setEmailStatusCNTUsageRpt(0);
		stop.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
		stop.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));

		pdStop.create(stop);
		return stop;
	}

	public long getDeliveryPointForPackingNote(long packingNoteID) throws ServerArchipelException {
		return HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "DELIVERYPOINT_ID", Long.valueOf(packingNoteID));
	}

	/**
	 * Unlinks a packing note from a route control to which it was already linked.
	 * Also updates nr of containers move out on route control extra info
	 * 
	 * @param packingNoteID
	 * @throws ServerArchipelException
	 */
	public void unlinkPackingNoteFromRoute(long packingNoteID) throws ServerArchipelException {
		// This method updates move_out
		pdRouteControlExtraInfo.updateNrContainersMoveOut(packingNoteID,
				getOriginalRouteControlIDForPackingNote(packingNoteID));
		// Move-out is updated before the unlink, while the note still points at its route.
		pdPackingNote.unlinkPackingNoteFromRoute(packingNoteID);
	}

	/**
	 * For given delivery date, return the routes details with their computed status.
	 * 
	 * @param deliveryDateNumber
	 * @param showLoadedRoutes
	 * @return List<TruckLoadRouteDetails>
	 * @throws ServerArchipelException
	 */
	public List<TruckLoadRouteDetails> getRoutesDetailsPerDeliveryDay(long deliveryDateNumber,
			boolean showLoadedRoutes) throws ServerArchipelException {
		List<TruckLoadRouteDetails> routesInfoList = pdTruckLoad.getRoutesDetailsPerDeliveryDay(deliveryDateNumber);

		// Compute and set the status for each route
		routesInfoList.stream().forEach(routeDTO -> routeDTO.setStatus(calculateStatusForRoute(routeDTO)));

		// filter to show ONLY routes that are in packing/packed/loading status
		if (!showLoadedRoutes) {
			// Hiding loaded routes also hides departed ones, leaving packing, packed and loading.
			Predicate<TruckLoadRouteDetails> wasNotLoadedYet = routeDTO -> routeDTO.getStatus() != TruckLoadRouteStatus.LOADED
					&& routeDTO.getStatus() != TruckLoadRouteStatus.DEPARTED;
			routesInfoList = routesInfoList.stream().filter(wasNotLoadedYet).collect(Collectors.toList());
		}

		return routesInfoList;
	}

	/**
	 * Compute status for a route
	 * 
	 * @param routeDetails
	 * @return TruckLoadRouteStatus
	 */
	private static TruckLoadRouteStatus calculateStatusForRoute(TruckLoadRouteDetails routeDetails) {
		// The checks run in priority order: departed, then loaded, then loading, then packed, then
		// packing. -999 means there is no route-control start time. A start time that differs from
		// the planned route start counts as departed, whatever the load status. Example: start 480
		// against planned 480 is not departed, but start 495 is.
		if (routeDetails.getRouteControlStartTime() != -999L
				&& routeDetails.getRouteControlStartTime() != routeDetails.getRouteStartTime()) {
			return TruckLoadRouteStatus.DEPARTED;
		} else if (routeDetails.getTruckLoadStatus() == 3) {
			return TruckLoadRouteStatus.LOADED;
		} else if (routeDetails.getTruckLoadStatus() == 2
				|| routeDetails.getTruckLoadStatus() == 4) {
			return TruckLoadRouteStatus.LOADING;
		} else if (routeDetails.getPackingStatus() == 4) {
			return TruckLoadRouteStatus.PACKED;
		} else {
			return TruckLoadRouteStatus.PACKING;
		}
	}

	/**
	 * Reopen the truck by updating the route control extra info and, when the
	 * route assistant android module is present, the route control
	 * 
	 * @param routeControlID
	 * @throws ServerArchipelException
	 */
	public void reopenTruck(long routeControlID) throws ServerArchipelException {
		pdRouteControlExtraInfo.updateRouteControlExtraInfoForReopenTruck(routeControlID);

		// The route control itself is reopened only when the route assistant android module is
		// present. Otherwise only the extra info changes.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID)) {
			pdRouteControl.updateRouteControlForReopenTruck(routeControlID);
		}

	}

	/**
	 * Get route details for a specific route
	 * 
	 * @param routeControlID
	 * @return TruckLoadRouteDetails
	 * @throws ServerArchipelException
	 */
	public TruckLoadRouteDetails getRouteDetails(long routeControlID) throws ServerArchipelException {
		TruckLoadRouteDetails routeInfo = pdTruckLoad.getRouteDetails(routeControlID);
		routeInfo.setStatus(calculateStatusForRoute(routeInfo));

		return routeInfo;
	}

	/**
	 * Get Packing note containers for a specific route.
	 * 
	 * @param routeControlID
	 * @param showOnlyPacked
	 * @return List<TruckLoadManagerPNContainer>
	 * @throws ServerArchipelException
	 */
	public List<TruckLoadManagerPNContainer> getPackingNoteContainersPerRoute(long routeControlID,
			boolean showOnlyPacked) throws ServerArchipelException {
		List<TruckLoadManagerPNContainer> packingNoteContainersPerRoute = pdTruckLoad
				.getPackingNoteContainersPerRoute(routeControlID, showOnlyPacked);

		// This step changes the weights of the loaded list in place.
		computeContainerWeight(packingNoteContainersPerRoute);

		return packingNoteContainersPerRoute;
	}

	/**
	 * Container weight is the sum of containers weights from packing note lines +
	 * the tare weights for the containers added on packing note.
	 * 
	 * Add tare weight only once per unique container (container table)
	 * 
	 * @param containerList
	 */
	private static void computeContainerWeight(List<TruckLoadManagerPNContainer> containerList) {

		// Tare is added once per container primary ID, on its first entry in list order. For
		// example, two rows share one container, with weights 10 and 5 and tare 3. They become 13
		// and 5, so the total counts the tare once.
		Set<String> processedUniqueContainers = new HashSet<>();

		for (TruckLoadManagerPNContainer container : containerList) {

			if (container.getContainerPrimaryID() != null) {
				addTareWeightOncePerUniqueContainer(processedUniqueContainers, container);
			} else {
				addTareWeightForEachNonUniqueContainer(container);
			}
		}
	}

	/**
	 * Add tareWeight for each container that is not part of the container table
	 * 
	 * @param container
	 */
	private static void addTareWeightForEachNonUniqueContainer(TruckLoadManagerPNContainer container) {
		// Add tare weight for each container that is not part of the container table
		container.setWeight(container.getWeight() + container.getTareWeight());
	}

	/**
	 * Add tareWeight once per unique container e.g. from container table
	 * 
	 * @param processedUniqueContainers
	 * @param container
	 */
	private static void addTareWeightOncePerUniqueContainer(Set<String> processedUniqueContainers,
			TruckLoadManagerPNContainer container) {
		if (!processedUniqueContainers.contains(container.getContainerPrimaryID())) {
			// Add tare weight once per unique container e.g. part of container table
			container.setWeight(container.getWeight() + container.getTareWeight());

			processedUniqueContainers.add(container.getContainerPrimaryID());
		}
	}

}
