package obvatia.rest.client.controllers;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPackingNotePermissionToUpdate;
import obvatia.rest.client.entities.PackingNoteLineResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/packingNoteLines")
@AbsTransactional
public class PackingNoteLineController implements GenericController {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	
	private PackingNoteLineMapper packingNoteLineMapper;
	private PackingNoteMapper packingNoteMapper;
	
	private DeliveryProcesses deliveryProcesses;
	
	/**
	 * This service retrieves all packing note lines for a packing note
	 * @param packingNoteID the packing note database ID
	 * @param multireadScanBatchID the multiread scan batch ID; if -1 (default) the lines of the packing note are loaded instead
	 * @return a list of {@link PackingNoteLineResource}
	 * @throws ServerArchipelException
	 */
	@GetMapping
	public List<PackingNoteLineResource> getPackingNoteLines(@RequestParam long packingNoteID, @RequestParam(defaultValue = "-1") long multireadScanBatchID) throws ServerArchipelException {
		// -1 is the default and means no multiread batch; any other value ignores packingNoteID
		// and loads lines by batch instead.
		if(multireadScanBatchID == -1) {
			return packingNoteLineMapper.getResourcesFromPersistentObjects(pdPackingNoteLine.getPackingNoteLines(packingNoteID));
		}
		else {
			return packingNoteLineMapper.getResourcesFromPersistentObjects(pdPackingNoteLine.getPackingNoteLinesAndMultireadScans(multireadScanBatchID));
		}
	}
	
	/**
	 * This service creates additional packing lines for a packing note
	 * @param packingNoteLineResources {@link PackingNoteLineResource} representing the packing note lines to create
	 * @param packingNoteID the packing note's database ID
	 * @return a {@link PackingNoteResource} representing the packing note that was amended
	 * @throws ServerArchipelException 
	 */
	@PostMapping
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource createPackingNoteLines(@RequestBody List<PackingNoteLineResource> packingNoteLineResources, @RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// NO_ACTION means only the line data from the request is mapped; no related entities are
		// loaded from the database.
		List<PackingNoteLine> packingNoteLines = packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteLineResources, LoadActions.NO_ACTION);
		PackingNote packingNote = deliveryProcesses.createPackingNoteLines(packingNoteLines, packingNoteID);
		return packingNoteMapper.getResourceFromPO(packingNote);
	}
	
	/**
	 * This service marks how much has been delivered for each packing note line for a packing note
	 * @param packingNoteLineResources the {@link PackingNoteLineResource} to be processed
	 * @param packingNoteID the packing note's database ID
	 * @return a {@link PackingNoteResource} representing the packing note that was amended
	 * @throws ServerArchipelException
	 */
	@PostMapping("/updateDeliveredAmount")
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource updateDeliveredQuantityOnPackingNoteLines(@RequestBody List<PackingNoteLineResource> packingNoteLineResources, @RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// The note is built from its ID alone; its update info is filled in by one of the two
		// branches below before it is returned.
		PackingNote packingNote = new PackingNote(packingNoteID);
		List<PackingNoteLine> packingNoteLines = packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteLineResources, LoadActions.NO_ACTION);
		// Quantities are saved before the in-progress check, so they are stored even when no line
		// has anything delivered.
		pdPackingNoteLine.updateDeliveredQuantities(packingNoteLines);
		// The note is only marked in progress when at least one line has a positive delivered
		// amount; an empty list or all-zero amounts take the else branch.
		if(!packingNoteLines.isEmpty() && packingNoteLines.stream().anyMatch(pnl -> pnl.getDeliveredAmount() > 0)){
			deliveryProcesses.updatePackingNoteInProgress(packingNote);
		}
		else{
			// With no delivery recorded, the note's current user and timestamp are read back so
			// the client has the latest values for its next timestamp-checked update.
			POUpdateInfo pnUpdateInfo = pdPackingNote.getPOUpdateInfo(packingNoteID);
			packingNote.setSystemUserID(pnUpdateInfo.getSystemUserID());
			packingNote.setTimestamp(pnUpdateInfo.getTimestamp());
		}
		// The response carries only the lines from the request, not every line stored on the note.
		packingNote.setAllPackingNoteLines(packingNoteLines);
		return packingNoteMapper.getResourceFromPO(packingNote);
	}
}
