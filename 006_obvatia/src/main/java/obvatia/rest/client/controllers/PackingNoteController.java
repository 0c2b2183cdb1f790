package obvatia.rest.client.controllers;

import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
import obvatia.rest.client.controllers.aspect.CheckPackingNotePermissionToUpdate;
import obvatia.rest.client.dtos.CreateManualDeliveryNoteDTO;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.entities.ProcessPackingNoteResponse;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.client.mappers.WorkstationMapper;
import obvatia.rest.controllers.GenericController;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is in charge of providing endpoints for retrieval and processing functionality of {@link PackingNote}s
 */
@RestController
@RequestMapping("/client/packingNotes")
@AbsTransactional
public class PackingNoteController implements GenericController {

	private PDPackingNote pdPackingNote;
	
	private DeliveryProcesses deliveryProcesses;
	private DeliveryService deliveryService;
	
	private PackingNoteMapper packingNoteMapper;
	private PackingNoteLineMapper packingNoteLineMapper;
	private WorkstationMapper workstationMapper;
	
	/**
	 * This service retrieves a packing note using its number
	 * The parameters dictates if the the containers scanned on each packing note line must be loaded
	 * @param noteNumber the packing note's number
	 * @param loadContainers (default is false), if true the containers scanned on each packing note line will be populated into each packing note line
	 * @return a {@link PackingNoteResource} with all it's child entities for the client to process containes and load the process packing screen
	 * @throws ServerArchipelException
	 */
	@GetMapping("/number:{noteNumber}")
	public PackingNoteResource getPackingNote(@PathVariable long noteNumber,@RequestParam(defaultValue = "false") boolean loadContainers) throws ServerArchipelException{
		// loadContainers defaults to false, so scanned containers per line are only populated when
		// the client asks for them.
		return packingNoteMapper.getResourceFromPO(pdPackingNote.getPackingNoteForResource(noteNumber, loadContainers));

	}
	
	/**
	 * This service processes a packing note and generates a consignment for it
	 * This service calls the {@link DeliveryProcesses} method {@link DeliveryProcesses#processDeliveryNote(PackingNote)}
	 * @param packingNoteID the packing note resource's database ID
	 * @param packingNoteResource {@link PackingNoteResource} representing the packing note resource to be processed
	 * @return a {@link ProcessPackingNoteResponse} representing the details of the processed packing note
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{packingNoteID}/process")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public ProcessPackingNoteResponse processPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException{

		// The note returned by processDeliveryNote replaces the mapped one, and that returned
		// instance is what the consignment is generated from.
		PackingNote packingNote = packingNoteMapper.getPOFromResource(packingNoteResource);
		packingNote = deliveryProcesses.processDeliveryNote(packingNote);
		// Delivery details are read by the path ID after processing, so they reflect what
		// processDeliveryNote has just written in this transaction.
		ProcessPackingNoteResponse response = pdPackingNote.getPackingNoteDeliveryDetails(packingNoteID);
		// The consignment number is set last; if consignment generation throws, the whole
		// committed transaction fails and no response is returned.
		response.setConsignmentNoteNumber(deliveryProcesses.generateConsignmentForPackingNote(packingNote));
		return response;
	}
	
	/**
	 * This service parks a packing note
	 * @param packingNoteID the packing node resource's database ID
	 * @param packingNoteResource {@link PackingNoteResource} representing the packing note resource to be processed
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{packingNoteID}/park")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public void parkPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException {
		// Only the lines from the body are used when parking; the rest of the resource is ignored
		// apart from the timestamp and permission checks.
		deliveryProcesses.parkPackingNote(packingNoteID, packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteResource.getPackingNoteLines(), LoadActions.NO_ACTION));
	}
	
	/**
	 * This service locks a packing note to the current session's workstation
	 * @param packingNoteID the packing note resource's database ID
	 * @return the {@link WorkstationResource} that the packing note has been locked to
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{packingNoteID}/lock")
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public WorkstationResource lockPackingNoteToWorkstation(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// Locks to the workstation of the current server session, not one supplied by the client,
		// so the caller cannot lock a note to another workstation.
		return workstationMapper.getResourceFromPO(pdPackingNote.updateInProcessAtWorkstation(packingNoteID, ServerSessionMgr.getCurrentSession().getWorkstationID(), true));
	}

	/**
	 * This service unlocks a packing note form the workstation that it is locked to
	 * @param packingNoteID the packing note resource's database ID
	 * @return the {@link WorkstationResource} returned by the unlock update
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{packingNoteID}/unlock")
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public WorkstationResource unlockPackingNoteFromWorkstation(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// Same update as locking with the flag set to false; the current session's workstation ID
		// is still passed.
		return workstationMapper.getResourceFromPO(pdPackingNote.updateInProcessAtWorkstation(packingNoteID, ServerSessionMgr.getCurrentSession().getWorkstationID(), false));
	}
	
	/**
	 * This service creates a manual {@link PackingNote}
	 * @param manualDeliveryNoteDTO {@link CreateManualDeliveryNoteDTO} representing the {@link PackingNote} to be created
	 * @param response {@link HttpServletResponse} - will be used to set the status of the resonse
	 * @return a {@link PackingNoteResource} representing the created manual packing note
	 * @throws ServerArchipelException
	 */
	@PostMapping
	@AbsTransactional(doCommit = true)
	public PackingNoteResource createManualDeliveryNote(@RequestBody CreateManualDeliveryNoteDTO manualDeliveryNoteDTO, HttpServletResponse response) throws ServerArchipelException{
		// There is no @CheckPOTimestamp here because the note does not exist yet.
		PackingNote manualDeliveryNote = deliveryProcesses.createManualDeliveryNote(manualDeliveryNoteDTO);
		// The status is set by hand to 201 Created because the method returns a body rather than a
		// ResponseEntity.
		response.setStatus(HttpStatus.CREATED.value());
		return packingNoteMapper.getResourceFromPO(manualDeliveryNote);
	}
	
	/**
	 * This service cancels a packing note
	 * @param packingNoteID the packing note database ID
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{packingNoteID}/cancel")
	@AbsTransactional(doCommit = true)
	public void cancelPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// The single ID is wrapped in a one-element list because the service cancels notes in
		// bulk; no permission or timestamp check runs on this endpoint.
		deliveryService.cancelPackingNotes(null, List.of(new DTOPackingNote(packingNoteID)), false, "ConfirmPacking");
	}
	
	/**
	 * This service packs a packing note
	 * @param packingNoteID the packing note database ID
	 * @param packingNoteResource {@link PackingNoteResource} representing the packing note resource to be processed
	 * @return  a {@link ProcessPackingNoteResponse} representing the details of the packed packing note
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{packingNoteID}/pack")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public ProcessPackingNoteResponse packPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException {
        // The service call builds and returns the response itself, unlike processing, where the
        // controller assembles the delivery details.
        return deliveryProcesses.packPackingNote(packingNoteID, packingNoteMapper.getPOFromResource(packingNoteResource));
	}

	/**
	 * This service moves a packing note from one delivery date to now be delivered on the selected packing note's delivery date
	 * @throws ServerArchipelException
	 */
	@PostMapping("/{bulkPackingNoteID}/updateDeliveryDate")
	@AbsTransactional(doCommit = true)
	public void updateDeliveryDateAndRoute(@PathVariable(name = "bulkPackingNoteID") long bulkPackingNoteID,
	                                       @RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// The note identified by packingNoteID takes the delivery date and route of the bulk note
		// in the path.
		pdPackingNote.updatePackingNoteDeliveryDateAndRoute(bulkPackingNoteID, packingNoteID);
	}
}
