/*
 * Drives a packing note through its delivery lifecycle: processing, parking, packing, manual
 * creation, containers, lines, unique bundle scans and consignment note generation. Each public
 * method hands persistence to the data-access fields and returns a lightweight PackingNote,
 * usually built from its ID rather than fully loaded. Most mutations finish with
 * updatePackingNoteInProgress, which writes the status and copies the returned timestamp and
 * system user onto the note sent back. Manual creation runs buildManualDeliveryNote, then
 * fillManualDeliveryNoteDetailsBasedOnDTO, determineDeliveryInfo and
 * fillDeliveryInfoOnPackingNote, and persists only at the end.
 */
package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.CreateManualDeliveryNoteDTO;
import obvatia.rest.client.dtos.PackingNoteDeliveryInfoDTO;
import obvatia.rest.client.entities.ProcessPackingNoteResponse;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DeliveryProcesses implements MethodObject, IABSInjectable {

	/**
	 * Data-access objects for notes, lines and containers; the public methods below delegate every
	 * database write to these.
	 */
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private DeliveryService deliveryService;
	private PDCustomer pdCustomer;
	private PDTransportArticle pdTransportArticle;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDProduct pdProduct;
	private AppServerCache appServerCache;
	private PDUniqueBundle pdUniqueBundle;

	public PackingNote processDeliveryNote(PackingNote packingNote) throws ServerArchipelException {

		// Delivered quantities are stored before deliveryService runs, so it works on the amounts
		// the caller just entered.
		pdPackingNoteLine.updateDeliveredQuantities(packingNote.getAllPackingNoteLines());

		return deliveryService.processDeliveryNote(null, packingNote, getCurrentPlant(), false, true);
	}

	public void parkPackingNote(long packingNoteID, List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		// Marks the note as parked and saves the line quantities in the same call; nothing is
		// returned to the caller.
		pdPackingNote.parkPackingNote(packingNoteID);
		pdPackingNoteLine.updateDeliveredQuantities(packingNoteLines);
	}

	public PackingNote createManualDeliveryNote(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		// The note is fully assembled in memory first; pdPackingNote.create is the only persisting
		// step.
		PackingNote manualPackingNote = buildManualDeliveryNote(manualDeliveryNoteDTO);
		pdPackingNote.create(manualPackingNote);
		return manualPackingNote;
	}

	public PackingNote createPackingNoteContainer(PackingNoteContainer packingNoteContainer, long packingNoteID) throws ServerArchipelException {
		// The parent ID must be set before create so the new container row is linked to this note.
		packingNoteContainer.setPackingNoteID(packingNoteID);
		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.loadInfo(packingNote);

		pdPackingNoteContainer.create(packingNoteContainer);

		// Runs after the insert so the adjusted colli count includes the new container.
		pdPackingNote.autoAdjustNumberOfColli(packingNote.getID());
		updatePackingNoteInProgress(packingNote);

		packingNote.addPackingNoteContainer(packingNoteContainer);

		return packingNote;
	}

	public PackingNote updatePackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
		// The owning note is looked up from the container ID, so the caller need not supply it.
		PackingNote packingNote = pdPackingNoteContainer.getPackingNoteForContainer(packingNoteContainer.getID());
		packingNoteContainer.setPackingNoteID(packingNote.getID());

		pdPackingNoteContainer.store(packingNoteContainer);
		updatePackingNoteInProgress(packingNote);

		return packingNote;
	}

	public PackingNote removePackingNoteContainer(long packingNoteContainerID) throws ServerArchipelException {

		PackingNoteContainer packingNoteContainer = pdPackingNoteContainer.getPackingNoteContainerMinimalInfo(packingNoteContainerID);
		// The sequence is read before removal because the row no longer exists afterwards.
		long packingNoteContainerSequence = packingNoteContainer.getSequenceNumber();

		pdPackingNoteContainer.remove(packingNoteContainerID);

		// The removed container's sequence is passed so the remaining containers of the same note
		// can be updated relative to it.
		pdPackingNoteContainer.updatePackingNoteContainersSequences(packingNoteContainer.getPackingNoteID(), packingNoteContainerSequence);
		PackingNote packingNote = new PackingNote(packingNoteContainer.getPackingNoteID());
		pdPackingNote.autoAdjustNumberOfColli(packingNote.getID());
		updatePackingNoteInProgress(packingNote);

		// Reloads the containers after the removal so the response shows the updated set and
		// sequences.
		packingNote.setAllPNContainers(pdPackingNoteContainer.loadAll(packingNote.getID()));
		return packingNote;
	}

	public long generateConsignmentForPackingNote(PackingNote packingNote) throws ServerArchipelException {

		// Returns -1 when no consignment note needs printing, when generation yields none, or when
		// a ServerArchipelException is handled below.
		if (deliveryService.checkConsignmentNotesForPrinting(Arrays.asList(packingNote)).isEmpty()) {
			return -1L;
		} else {
			try {
				Customer customer = new Customer(packingNote.getCustomer().getID());
				pdCustomer.loadInfo(customer);
				// With consignment note level 2 and department number 7, both range bounds become
				// 7; any other level passes -1 for both.
				long depNumber = customer.getConsignmentNoteLevel() == 2
						? packingNote.getDepartment().getNumber()
						: -1;
				List<ConsignmentNote> consNotes = deliveryService.generateConsignmentNoteForCustomer(null,
						packingNote.getDeliveryDate(), customer, null, null, depNumber, depNumber, null, null, null, true, packingNote.getReferenceNumber(),
						null);

				// Only the first generated note's number is returned.
				return consNotes.isEmpty() ? -1L : consNotes.get(0).getNoteNumber();

			} catch (ServerArchipelException e) {
				// The exception is handled and swallowed here, so callers see only -1 and never
				// the error.
				ExceptionHandlerServer.handle(e, "", "", false, true);
				return -1L;
			}
		}
	}

	private PackingNote buildManualDeliveryNote(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		PackingNote packingNote = fillManualDeliveryNoteDetailsBasedOnDTO(manualDeliveryNoteDTO);

		// Fields that the DTO does not carry are filled with defaults, the session's plant
		// department and the current user's employee.
		TransportArticle defaultTransportArticle = pdTransportArticle.getDefaultTransportArticle();
		packingNote.setTransportArticle(defaultTransportArticle);

		packingNote.setSequenceNumber((byte) 1);
		packingNote.setOccupancy((short) 100);
		// The production date is today in the JVM default time zone.
		packingNote.setProductionDate(Date.valueOf(LocalDate.now()));
		PlantDepartment plantDepartment = new PlantDepartment(ServerSessionMgr.getCurrentSession().getCurrentPlantDepartmentID());
		packingNote.setPlantDepartment(plantDepartment);

		packingNote.setOrigin(1);
		// The status ID is resolved through the cache from the pair "PN" and "10".
		packingNote.setStatus(new Status(appServerCache.getStatusID("PN", "10", Locale.getDefault())));
		packingNote.setEmployee(getCurrentSystemUser().getEmployee());

		return packingNote;
	}

	private PackingNote fillManualDeliveryNoteDetailsBasedOnDTO(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote();

		// The same converted date also becomes the end date for use and the original date below.
		Date deliveryDate = ABSDateUtils.fromLongToDate(manualDeliveryNoteDTO.getDeliveryDate());
		packingNote.setDeliveryDate(deliveryDate);

		packingNote.setDistributionPoint(new DistributionPoint(manualDeliveryNoteDTO.getDistributionPointID()));
		// The delivery point is derived from the distribution point, then the DTO's customer is
		// attached to it.
		DeliveryPoint deliveryPoint = pdDeliveryPoint.getDeliveryPointForDistribPoint(manualDeliveryNoteDTO.getDistributionPointID());
		deliveryPoint.setCustomer(new Customer(manualDeliveryNoteDTO.getCustomerID()));
		packingNote.setDeliveryPoint(deliveryPoint);

		// Invoicing goes to the customer's default business unit; processing goes to the current
		// one.
		BusinessUnit invoiceBU = pdCustomer.getCustomerDefaultBU(manualDeliveryNoteDTO.getCustomerID());
		packingNote.setInvoiceBU(invoiceBU);
		packingNote.setProcessBU(getCurrentBusinessUnit());

		packingNote.setEndDateForUse(deliveryDate);
		packingNote.setOriginalDate(deliveryDate);

		Optional<PackingNoteDeliveryInfoDTO> deliveryInfoOptional = determineDeliveryInfo(manualDeliveryNoteDTO);

		deliveryInfoOptional.ifPresent(deliveryInfo -> {
			// Route data is applied only when its planned out date equals the requested delivery
			// date; otherwise the note has no route fields.
			if (deliveryInfo.getPlannedOutDate() == manualDeliveryNoteDTO.getDeliveryDate()) {

				fillDeliveryInfoOnPackingNote(deliveryInfo, packingNote);
			}
		});
		return packingNote;
	}

	private Optional<PackingNoteDeliveryInfoDTO> determineDeliveryInfo(CreateManualDeliveryNoteDTO manualDeliveryNoteDTO) throws ServerArchipelException {
		PackingNoteDeliveryInfoDTO noteDeliveryInfo = manualDeliveryNoteDTO.getNoteDeliveryInfo();
		// A null delivery info is treated as not a regular delivery day.
		boolean isDeliveryDay = noteDeliveryInfo != null && noteDeliveryInfo.isRegularDeliveryDay();

		// Info that already has a route ID is used as given; on a regular day without one, the
		// route data is looked up; on any other day the result is empty.
		if (isDeliveryDay && noteDeliveryInfo.getPlannedOutRouteID() > 0) {
			return Optional.of(noteDeliveryInfo);
		} else if (isDeliveryDay) {
			PackingNoteDeliveryInfoDTO pnDeliveryInfo = pdUniqueItemRoute.getPackingNoteDeliveryInfo(manualDeliveryNoteDTO.getCustomerID(),
					manualDeliveryNoteDTO.getDistributionPointID(), manualDeliveryNoteDTO.getDepartmentID(), 1,
					ABSDateUtils.fromLongToDate(manualDeliveryNoteDTO.getDeliveryDate()), manualDeliveryNoteDTO.getDeliveryPointID());

			return Optional.of(pnDeliveryInfo);
		} else {
			return Optional.empty();
		}
	}

	private static void fillDeliveryInfoOnPackingNote(PackingNoteDeliveryInfoDTO deliveryInfoDTO, PackingNote packingNote) {
		// Each value is copied only when valid: IDs must be above 0, while stop number 0 is
		// accepted. Example: route ID 0 with stop number 0 sets only the stop number.
		if (deliveryInfoDTO.getPlannedOutRouteID() > 0) {
			packingNote.setRoute(new Route(deliveryInfoDTO.getPlannedOutRouteID()));
		}

		if (deliveryInfoDTO.getPlannedOutRouteStopNumber() > -1) {
			packingNote.setStopNumber(deliveryInfoDTO.getPlannedOutRouteStopNumber());
		}

		if (deliveryInfoDTO.getPlannedOutStopID() > 0) {
			packingNote.setStop(new Stop(deliveryInfoDTO.getPlannedOutStopID()));
		}

		if (deliveryInfoDTO.getPlannedOutRouteControlID() > 0) {
			packingNote.setRouteControl(new RouteControl(deliveryInfoDTO.getPlannedOutRouteControlID()));
		}
	}

	/*
	 * Updates packing note status to In Progress and sets systemUserID and timestamp to the returned values (on packing
	 * note object)
	 */
	public void updatePackingNoteInProgress(PackingNote packingNote) throws ServerArchipelException {
		// Copying the returned timestamp and user keeps the in-memory note matching the values the
		// database now holds.
		POUpdateInfo info = pdPackingNote.updatePackingNoteStatusInProgress(packingNote.getID());
		packingNote.setTimestamp(info.getTimestamp());
		packingNote.setSystemUserID(info.getSystemUserID());
	}

	// PN lines
	public PackingNote createPackingNoteLines(List<PackingNoteLine> packingNoteLines, long packingNoteID) throws ServerArchipelException {
		// Packing sequences for all lines are fetched in one call; each line's product must have
		// an entry in this map.
		Map<Long, Integer> productPackingSequences = pdProduct.getPackingSequencesFromPNLs(packingNoteLines);

		PackingNote packingNote = new PackingNote(packingNoteID);

		// Every line below shares this note object, which carries only its ID and delivery date.
		packingNote.setDeliveryDate(pdPackingNote.getDeliveryDate(packingNoteID));

		for (PackingNoteLine pnl : packingNoteLines) {
			pnl.getProduct().setPackingSequence(productPackingSequences.get(pnl.getProduct().getID()).intValue());
			pnl.setPackingNote(packingNote);
			// create returns the new row ID, which is written back onto the line in the response.
			pnl.setID(pdPackingNoteLine.create(pnl));
		}

		// The status changes only if some line has a delivered amount above 0; an empty list
		// leaves the status untouched.
		if (packingNoteLines.stream().anyMatch(packingNoteLine -> packingNoteLine.getDeliveredAmount() > 0)) {
			updatePackingNoteInProgress(packingNote);
		}

		packingNote.setAllPackingNoteLines(packingNoteLines);

		return packingNote;
	}

	public PackingNote scanUniqueBundleOnPackingNote(long uniqueBundleID, long packingNoteID, PackingNoteLine packingNoteLine)
			throws ServerArchipelException, ScanException {
		PackingNote packingNote = new PackingNote(packingNoteID);

		pdPackingNote.load(packingNote);
		packingNoteLine.setPackingNote(packingNote);

		UniqueBundle uniqueBundle = new UniqueBundle(uniqueBundleID);
		pdUniqueBundle.loadInfo(uniqueBundle);

		// A ScanProcesses bean is fetched on every call and must be initialized before the scan.
		ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
		scanProcesses.initialize(null);
		packingNoteLine = scanProcesses.processScanUniqueBundleOnDeliveryNote(uniqueBundle, packingNoteLine, packingNote);

		// The status is updated on the note held by the line the scan returns, not on the note
		// loaded above.
		updatePackingNoteInProgress(packingNoteLine.getPackingNote());

		return buildPackingNoteResponseForProcessScan(packingNoteLine);
	}

	private static PackingNote buildPackingNoteResponseForProcessScan(PackingNoteLine packingNoteLine) {
		// The response carries only the note's ID, timestamp, user and status plus the single
		// scanned line.
		PackingNote packingNoteResponse = new PackingNote(packingNoteLine.getPackingNote().getID());
		packingNoteResponse.setTimestamp(packingNoteLine.getPackingNote().getTimestamp());
		packingNoteResponse.setSystemUserID(packingNoteLine.getPackingNote().getSystemUserID());
		packingNoteResponse.setStatus(packingNoteLine.getPackingNote().getStatus());

		packingNoteResponse.addPackingNoteLine(packingNoteLine);
		return packingNoteResponse;
	}

	public PackingNote unlinkUniqueBundleFromPackingNoteLine(long uniqueBundleID, long packingNoteLineID) throws ServerArchipelException {
		pdUniqueBundle.unlinkUniqueBundleFromPackingNote(uniqueBundleID);

		// The owning note ID is resolved from the PACKINGNOTELINE table using the line ID; it is
		// used for the status update and returned.
		PackingNote packingNote = new PackingNote(HelperService.getIDByCode("PACKINGNOTELINE", "PACKINGNOTELINE_ID", "PACKINGNOTE_ID",
				Long.valueOf(packingNoteLineID)));

		pdPackingNoteLine.unlinkUniqueBundleFromPackingNoteLine(packingNoteLineID, uniqueBundleID);
		pdPackingNoteLine.deleteManuallyAddedPackingNoteLinesWithZeroAmount(packingNoteLineID);

		updatePackingNoteInProgress(packingNote);

		return packingNote;
	}

	public ProcessPackingNoteResponse packPackingNote(long packingNoteID, PackingNote packingNote) throws ServerArchipelException {
		
		// Quantities are saved before the status changes, so the packed status never applies to
		// stale amounts.
		pdPackingNoteLine.updateDeliveredQuantities(packingNote.getAllPackingNoteLines());

		// The packed status ID is resolved from the pair "PN" and "25"; the packingNoteID
		// argument, not the note object's ID, is used for these writes.
		long statusID = appServerCache.getStatusID("PN", "25", Locale.getDefault());
		pdPackingNote.updatePackingNoteStatus(packingNoteID, statusID);
		// Passing false clears the in-process flag for the current workstation on this note.
		pdPackingNote.updateInProcessAtWorkstation(packingNoteID, getCurrentWorkstation().getID(), false);

		return pdPackingNote.getPackingNoteDeliveryDetails(packingNoteID);
	}

}
