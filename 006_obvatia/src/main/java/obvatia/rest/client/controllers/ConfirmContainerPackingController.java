/*
 * Serves the container-packing screen: each endpoint maps client resources to persistent objects
 * with the mappers, delegates to ContainerPackingProcesses or a PD data class, and maps the
 * results back into resources. Endpoints that change data carry @AbsTransactional(doCommit =
 * true), while the read endpoints rely on the class-level annotation. Several endpoints take the
 * first entry of the posted packing note list, so callers must send at least one note.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.ContainerPackingProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dtos.delivery.ConsignmentNoteGenerationInfo;
import obvatia.dtos.delivery.ContainerPackingDTO;
import obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ConsignmentNoteGenerationInfoDTO;
import obvatia.rest.client.dtos.ContainerPackingInfo;
import obvatia.rest.client.dtos.ContainerPackingNoteLineInfo;
import obvatia.rest.client.dtos.ContainerPackingProcessingDetails;
import obvatia.rest.client.dtos.PackingNoteAndWeighingDetailsDTO;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteContainerMapper;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/confirmContainerPacking")
@AbsTransactional
public class ConfirmContainerPackingController implements GenericController {
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private ContainerPackingProcesses containerPackingProcesses;
    private PackingNoteLineMapper packingNoteLineMapper;
    private PackingNoteContainerMapper packingNoteContainerMapper;
    private PackingNoteMapper packingNoteMapper;

    @PostMapping("/updateDeliveredAmount")
    @AbsTransactional(doCommit = true)
    public void updateDeliveredQuantity(@RequestBody ContainerPackingNoteLineInfo containerPackingNoteLineInfo) throws ServerArchipelException {
        // The posted lines are mapped with LoadActions.NO_ACTION, and their delivered quantities
        // are saved before any bulk handling.
        List<PackingNoteLine> packingNoteLines = packingNoteLineMapper.getPersistentObjectsFromResources(containerPackingNoteLineInfo.getPackingNoteLines(), LoadActions.NO_ACTION);
        pdPackingNoteLine.updateDeliveredQuantities(packingNoteLines);

        // getContainerPackingInfo must be present in the request; the line quantities of the
        // linked packing notes are updated from the bulk note only when the request carries one.
        if (containerPackingNoteLineInfo.getContainerPackingInfo().getBulkPackingNote() != null) {
            containerPackingProcesses.updatePackingNotesLinesQuantities(packingNoteMapper.getPOFromResource(containerPackingNoteLineInfo.getContainerPackingInfo().getBulkPackingNote()),
                    packingNoteMapper.getPersistentObjectsFromResources(containerPackingNoteLineInfo.getContainerPackingInfo().getPackingNotes(), LoadActions.NO_ACTION));
        }
    }

    @PostMapping("/confirmContainerPack")
    @AbsTransactional(doCommit = true)
    public ContainerPackingProcessingDetails confirmContainerPack(@RequestBody ContainerPackingInfo containerPackingInfo) throws ServerArchipelException {
        PackingNote bulkPackingNote = packingNoteMapper.getPOFromResource(containerPackingInfo.getBulkPackingNote());
        PackingNoteContainer pnc = packingNoteContainerMapper.getPOFromResource(containerPackingInfo.getPackingNoteContainer());
        List<PackingNote> packingNotes = packingNoteMapper.getPersistentObjectsFromResources(containerPackingInfo.getPackingNotes(), LoadActions.NO_ACTION);
        // The DTO carries the container, the bulk note, the packed notes and the client's
        // theoretical weight and employee ID; the weight-override user is set separately because
        // the constructor does not take it.
        ContainerPackingDTO containerPackingDTO = new ContainerPackingDTO(pnc, bulkPackingNote,
                packingNotes, containerPackingInfo.getContainerTheoreticalWeight(), containerPackingInfo.getEmployeeID());
        containerPackingDTO.setWeightOverrideSystemUserID(containerPackingInfo.getWeightOverrideSystemUserID());
        ConsignmentNoteGenerationInfo consignmentNoteGenerationInfo = containerPackingProcesses.processContainerPacking(containerPackingDTO);

        ContainerPackingProcessingDetails response = new ContainerPackingProcessingDetails();
        // When processContainerPacking returns null, the response leaves its consignment note
        // information unset.
        if (consignmentNoteGenerationInfo != null) {
            ConsignmentNoteGenerationInfoDTO consignmentNoteGenerationInfoDto = new ConsignmentNoteGenerationInfoDTO();
            consignmentNoteGenerationInfoDto.setConsignmentNoteLevel(consignmentNoteGenerationInfo.getConsignmentNoteLevel());
            consignmentNoteGenerationInfoDto.setGeneratedConsignmentNoteNumberList(consignmentNoteGenerationInfo.getGeneratedConsignmentNoteNumberList());
            Map<String, List<PackingNote>> consignmentNoteGenerationNotesToBeApproved = consignmentNoteGenerationInfo.getConsignmentNoteGenerationNotesToBeApproved();
            // The keys come from an existing map, so Collectors.toMap cannot meet a duplicate key;
            // each key's list of packing notes is converted to resources with NO_ACTION.
            consignmentNoteGenerationInfoDto.setConsignmentNoteGenerationNotesToBeApproved(consignmentNoteGenerationNotesToBeApproved.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            entry -> packingNoteMapper.getResourcesFromPersistentObjects(entry.getValue(), LoadActions.NO_ACTION))));
            response.setConsignmentNoteGenerationInfo(consignmentNoteGenerationInfoDto);
        }
        // Delivery details are read for the first posted packing note only; an empty list throws
        // IndexOutOfBoundsException here, after processContainerPacking has already run.
        response.setProcessPackingNoteResponse(pdPackingNote.getPackingNoteDeliveryDetails(packingNotes.get(0).getID()));
        return response;
    }

    @PostMapping("/updateContainerPackingInfo")
    @AbsTransactional(doCommit = true)
    public ContainerPackingInfo updateContainerPackingInfo(@RequestBody ContainerPackingInfo containerPackingInfo) throws ServerArchipelException {
        PackingNote bulkPackingNote = packingNoteMapper.getPOFromResource(containerPackingInfo.getBulkPackingNote());
        PackingNoteContainer pnc = packingNoteContainerMapper.getPOFromResource(containerPackingInfo.getPackingNoteContainer());
        List<PackingNote> packingNotes = packingNoteMapper.getPersistentObjectsFromResources(containerPackingInfo.getPackingNotes(), LoadActions.NO_ACTION);
        // This path takes neither a weight nor an employee from the request, so the DTO gets 0.0
        // and -1.
        ContainerPackingDTO containerPackingDTO = new ContainerPackingDTO(pnc, bulkPackingNote, packingNotes, 0.0, -1L);
        containerPackingProcesses.updateContainerPackingInfo(containerPackingDTO);
        // The posted object is changed in place and returned: container, bulk note and notes are
        // replaced by the DTO's state after the update, and its other fields echo what the client
        // sent.
        containerPackingInfo.setPackingNoteContainer(packingNoteContainerMapper.getResourceFromPO(containerPackingDTO.getPackingNoteContainer()));
        containerPackingInfo.setBulkPackingNote(packingNoteMapper.getResourceFromPO(containerPackingDTO.getBulkPackingNote()));
        containerPackingInfo.setPackingNotes(packingNoteMapper.getResourcesFromPersistentObjects(containerPackingDTO.getPackingNotes(), LoadActions.NO_ACTION));
        return containerPackingInfo;
    }

    @GetMapping("/{noteNumber}/packingNoteAndWeighingDetails")
    public PackingNoteAndWeighingDetailsDTO getPackingNoteDetails(@PathVariable long noteNumber) throws ServerArchipelException {
        PackingNoteAndWeighingDetailsDTO packingNoteAndWeighingDetailsDTO = new PackingNoteAndWeighingDetailsDTO();
        PackingNote packingNote = pdPackingNote.getPackingNoteForResource(noteNumber, false);
        // An unknown note number yields an empty DTO rather than an error, so the client has to
        // check whether a packing note is present.
        if (packingNote == null) {
            return packingNoteAndWeighingDetailsDTO;
        }
        // The containers are attached before mapping so that the returned resource includes them.
        packingNote.setAllPNContainers(pdPackingNote.getAllPNContainers(packingNote.getID(), false));
        packingNoteAndWeighingDetailsDTO.setPackingNote(packingNoteMapper.getResourceFromPO(packingNote));
        // The ID is read back from the mapped resource, which is the note loaded above; the three
        // flags are copied from the weight-details query.
        PackingNoteLinesProductWeightDetailsDTO packingNoteLinesProductWeightDetailsDTO = pdPackingNote.getPackingNoteLinesProductWeightDetails(packingNoteAndWeighingDetailsDTO.getPackingNote().getId());
        packingNoteAndWeighingDetailsDTO.setPackingNoteWithoutLines(packingNoteLinesProductWeightDetailsDTO.isPackingNoteWithoutLines());
        packingNoteAndWeighingDetailsDTO.setTheoreticalWeightDefinedForAllProducts(packingNoteLinesProductWeightDetailsDTO.isTheoreticalWeightDefinedForAllProducts());
        packingNoteAndWeighingDetailsDTO.setWeighingCategoryDefinedForAllProducts(packingNoteLinesProductWeightDetailsDTO.isWeighingCategoryDefinedForAllProducts());
        return packingNoteAndWeighingDetailsDTO;
    }

    @GetMapping("/{containerID}/containerPackingInfo")
    public ContainerPackingInfo getContainerPackingInfo(@PathVariable long containerID) throws ServerArchipelException {
        // Unlike the update and scan endpoints, this response also fills in the future packing
        // note and the already-packed flag.
        ContainerPackingDTO containerPackingDTO = containerPackingProcesses.getContainerPackingInfo(containerID);
        ContainerPackingInfo containerPackingInfo = new ContainerPackingInfo();
        containerPackingInfo.setPackingNoteContainer(packingNoteContainerMapper.getResourceFromPO(containerPackingDTO.getPackingNoteContainer()));
        containerPackingInfo.setBulkPackingNote(packingNoteMapper.getResourceFromPO(containerPackingDTO.getBulkPackingNote()));
        containerPackingInfo.setPackingNotes(packingNoteMapper.getResourcesFromPersistentObjects(containerPackingDTO.getPackingNotes(), LoadActions.NO_ACTION));
        containerPackingInfo.setFuturePackingNote(packingNoteMapper.getResourceFromPO(containerPackingDTO.getFuturePackingNote()));
        containerPackingInfo.setContainerAlreadyPacked(containerPackingDTO.isContainerAlreadyPacked());
        return containerPackingInfo;
    }

    @PostMapping("/updatePackingNotesStatusInProgress")
    @AbsTransactional(doCommit = true)
    public void updatePackingNotesStatusInProgress(@RequestBody ContainerPackingInfo containerPackingInfo) throws ServerArchipelException {
        // With a bulk note, every packing note linked to it is set in progress; otherwise only the
        // first posted note is, so the list must not be empty.
        if (containerPackingInfo.getBulkPackingNote() != null) {
            pdPackingNote.updatePackingNoteStatusInProgressForPackingNotesLinkedToBulk(containerPackingInfo.getBulkPackingNote().getId());
        } else {
            pdPackingNote.updatePackingNoteStatusInProgress(containerPackingInfo.getPackingNotes().get(0).getId());
        }
    }

    @PatchMapping("/{packingNoteContainerID}/updateWeighingInfo")
    @AbsTransactional(doCommit = true)
    public void updateWeighingInfo(@PathVariable long packingNoteContainerID, @RequestBody PackingNoteContainerResource packingNoteContainerResource) throws ServerArchipelException {
        // The container to update is taken from the mapped request body.
        pdPackingNoteContainer.updatePackingNoteContainerWeighingInfo(packingNoteContainerMapper.getPOFromResource(packingNoteContainerResource));
    }

    @PostMapping("/unlockPackingNotesFromWorkstation")
    @AbsTransactional(doCommit = true)
    public void unlockPackingNotesFromWorkstation() throws ServerArchipelException {
        // The workstation ID is taken from the current server session, not from the request.
        pdPackingNote.unlockPNsInProcessAtWorkstation(ServerSessionMgr.getCurrentSession().getWorkstationID());
    }

    @PostMapping("/parkPackingNotes")
    @AbsTransactional(doCommit = true)
    public void parkPackingNotes(@RequestBody ContainerPackingInfo containerPackingInfo) throws ServerArchipelException {
        // The request object is passed on as it is, without being mapped to persistent objects
        // first.
        containerPackingProcesses.parkPackingNotes(containerPackingInfo);
    }

    @PostMapping("/generateConsignmentNote")
    @AbsTransactional(doCommit = true)
    public ConsignmentNoteGenerationInfo generateConsignmentNote(@RequestBody List<PackingNoteResource> approvedPackingNotes) throws ServerArchipelException {
        // Takes the notes the client approved, which is the kind of list confirmContainerPack
        // returns per key for approval, and returns the domain result as it is, without mapping it
        // to a DTO.
        List<PackingNote> packingNotes = packingNoteMapper.getPersistentObjectsFromResources(approvedPackingNotes, LoadActions.NO_ACTION);
        return containerPackingProcesses.generateConsignmentNotes(packingNotes, true);
    }

    @PostMapping("/scanAlreadyPackedContainer")
    @AbsTransactional(doCommit = true)
    public ContainerPackingInfo scanAlreadyPackedContainer(@RequestBody PackingNoteContainerResource packingNoteContainerResource) throws ServerArchipelException {
        // The container is mapped from the body and handed to scanAlreadyPackedContainer; only the
        // container, the bulk note and the packing notes are copied into the response.
        ContainerPackingDTO containerPackingDTO = containerPackingProcesses.scanAlreadyPackedContainer(packingNoteContainerMapper.getPOFromResource(packingNoteContainerResource));
        ContainerPackingInfo containerPackingInfo = new ContainerPackingInfo();
        containerPackingInfo.setPackingNoteContainer(packingNoteContainerMapper.getResourceFromPO(containerPackingDTO.getPackingNoteContainer()));
        containerPackingInfo.setBulkPackingNote(packingNoteMapper.getResourceFromPO(containerPackingDTO.getBulkPackingNote()));
        containerPackingInfo.setPackingNotes(packingNoteMapper.getResourcesFromPersistentObjects(containerPackingDTO.getPackingNotes(), LoadActions.NO_ACTION));
        return containerPackingInfo;
    }
}
