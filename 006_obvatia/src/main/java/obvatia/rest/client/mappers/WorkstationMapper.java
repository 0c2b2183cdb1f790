/*
 * Copies workstation settings between the domain Workstation and the WorkstationResource sent over
 * REST, in both directions. updateResourceFromPO fills the resource from the domain object, and
 * updatePOFromResource does the reverse. Nested values (business unit, plant department, local
 * print server, form print configurations) are converted by the injected sibling mappers rather
 * than copied directly. On the way in, the plant is not taken from the resource but looked up from
 * the business unit through pdPlant. The plant department machine travels only as an ID held
 * inside the workstation's extra info.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.BusinessUnitResource;
import obvatia.rest.client.entities.WorkstationResource;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service so that it can be injected where workstations are converted.
 */
@Service
public class WorkstationMapper implements GenericMapper<WorkstationResource, Workstation> {

    /**
     * Sibling mappers for the nested objects; each one converts a single nested type in both
     * directions.
     */
    private BusinessUnitMapper businessUnitMapper;
    private PlantDepartmentMapper plantDepartmentMapper;
    private LocalPrintServerMapper localPrintServerMapper;
    private FormPrintConfigurationMapper formPrintConfigurationMapper;
    /**
     * Used only by updatePOFromResource, to find the plant that belongs to the resource's business
     * unit ID.
     */
    private PDPlant pdPlant;

    /**
     * Overwrites each listed resource property with the workstation's value; nested objects become
     * freshly built resources from the sibling mappers.
     */
    @Override
    public void updateResourceFromPO(WorkstationResource resource, Workstation workstation) throws ServerArchipelException {
        resource.setCode(workstation.getCode());
        resource.setDescription(workstation.getDescription());
        resource.setTouchscreen(workstation.isTouchScreenConnected());
        resource.setBusinessUnit(businessUnitMapper.getResourceFromPO(workstation.getBusinessUnit()));
        resource.setPlantDepartment(plantDepartmentMapper.getResourceFromPO(workstation.getPlantDepartment()));
        resource.setConfirmClosingClient(workstation.isConfirmClosingClient());
        resource.setDelNoteHistoryConsult(workstation.getDelNoteHistoryConsult());
        resource.setDelNoteAllPlantDepartments(workstation.getDelNoteAllPlantDepartments());
        resource.setAllowScanContainers(workstation.isAllowScanContainers());
        resource.setDelNoteRecordWeight(workstation.isDelNoteRecordWeight());
        resource.setDelNoteAllowAddProducts(workstation.getDelNoteAllowAddProducts());
        resource.setPrintParkNote(workstation.isPrintParkNote());
        resource.setDelNotePrintAndProcess(workstation.getDelNotePrintAndProcessing());
        resource.setLocalPrintServer(localPrintServerMapper.getResourceFromPO(workstation.getLocalPrintServer()));
        // The whole list is converted in one call, so the resource's previous list is replaced
        // rather than merged.
        resource.setFormPrintConfigurationList(formPrintConfigurationMapper.getResourcesFromPersistentObjects(workstation.getFormPrintConfigurations()));
        resource.setContainerStickerPrintMoment(workstation.getContainerStickerPrintMoment());
        resource.setPrintContainerSticker(workstation.isPrintContainerSticker());
        resource.setContainerScanMoment(workstation.getContainerScanMoment());
        resource.setWeightCaptureMoment(workstation.getWeightCaptureMoment());
        // Both links are checked because either the extra info or its machine may be absent. When
        // either is null, setPlantDepartmentMachineID is not called, so the resource keeps
        // whatever ID it already held.
        if(workstation.getWorkstationExtraInfo() != null && workstation.getWorkstationExtraInfo().getPlantDepartmentMachine() != null) {
            resource.setPlantDepartmentMachineID(workstation.getWorkstationExtraInfo().getPlantDepartmentMachine().getID());
        }
        resource.setKeyboardScannerAttached(workstation.isKeyboardScannerAttached());
        resource.setPrintSoilReceptionTicket(workstation.isPrintSoilReceptionTicket());
        resource.setWeightSoil(workstation.isWeightSoil());
        resource.setAutoConfCaptureWeight(workstation.isAutoConfCaptureWeight());
        resource.setAutoConfCustChange(workstation.isAutoConfCustChange());
        resource.setDefaultSoilWeighingType(workstation.getDefaultSoilWeighingType());
        resource.setSoilCountMethod(workstation.getSoilCountMethod());
        resource.setMultiReadOperationMode(workstation.getMultiReadOperationMode());
        resource.setTagValidationInterval(workstation.getTagValidationInterval());
        resource.setTagValidationMaxBatchSize(workstation.getTagValidationMaxBatchSize());
        resource.setConfirmMultiReadScans(workstation.isConfirmMultiReadScans());
        resource.setMinimumTimeStableTagCount(workstation.getMinimumTimeStableTagCount());
        resource.setUhfClearScreenDelayTime(workstation.getUhfClearScreenDelayTime());
        resource.setOutscanPoolItems(workstation.getOutscanPoolItems());
        resource.setDelNoteReqEmployeeNumber(workstation.isDelNoteReqEmployeeNumber());
        // The system user ID and timestamp are copied out here and copied back in
        // updatePOFromResource, so a round trip carries both values.
        resource.setSystemUserID(workstation.getSystemUserID());
        resource.setTimestamp(workstation.getTimestamp());
    }

    /**
     * Overwrites the workstation's properties with the resource's values; nested resources are
     * turned back into domain objects by the sibling mappers.
     */
    @Override
    public void updatePOFromResource(Workstation workstation, WorkstationResource resource) throws ServerArchipelException {
        workstation.setCode(resource.getCode());
        workstation.setDescription(resource.getDescription());
        workstation.setTouchScreenConnected(resource.isTouchscreen());
        workstation.setBusinessUnit(businessUnitMapper.getPOFromResource(resource.getBusinessUnit()));
        workstation.setPlantDepartment(plantDepartmentMapper.getPOFromResource(resource.getPlantDepartment()));
        // The plant is derived from the business unit rather than read from the resource. For
        // example, a business unit with ID 7 leads to pdPlant.getPlantForBusinessUnit(7), wrapped
        // in a new Plant. A null business unit sets the plant to null.
        BusinessUnitResource businessUnitRes = resource.getBusinessUnit();
        Plant plant = businessUnitRes != null ? new Plant(pdPlant.getPlantForBusinessUnit(businessUnitRes.getId())) : null;
        workstation.setPlant(plant);
        workstation.setConfirmClosingClient(resource.isConfirmClosingClient());
        workstation.setDelNoteHistoryConsult(resource.getDelNoteHistoryConsult());
        workstation.setDelNoteAllPlantDepartments(resource.getDelNoteAllPlantDepartments());
        workstation.setAllowScanContainers(resource.isAllowScanContainers());
        workstation.setDelNoteRecordWeight(resource.isDelNoteRecordWeight());
        workstation.setDelNoteAllowAddProducts(resource.getDelNoteAllowAddProducts());
        workstation.setPrintParkNote(resource.isPrintParkNote());
        workstation.setDelNotePrintAndProcessing(resource.getDelNotePrintAndProcess());
        workstation.setLocalPrintServer(localPrintServerMapper.getPOFromResource(resource.getLocalPrintServer()));
        // The form print configurations are converted with LoadActions.NO_ACTION, and the
        // resulting list replaces the workstation's current configurations.
        workstation.setFormPrintConfigurations(formPrintConfigurationMapper.getPersistentObjectsFromResources(resource.getFormPrintConfigurationList(), LoadActions.NO_ACTION));
        workstation.setContainerStickerPrintMoment(resource.getContainerStickerPrintMoment());
        workstation.setPrintContainerSticker(resource.isPrintContainerSticker());
        workstation.setContainerScanMoment(resource.getContainerScanMoment());
        workstation.setWeightCaptureMoment(resource.getWeightCaptureMoment());
        // Only a positive ID is applied; 0 or a negative ID leaves any existing machine link
        // untouched and does not clear it. For example, ID 12 sets a new
        // PlantDepartmentMachine(12).
        if(resource.getPlantDepartmentMachineID() > 0) {
            PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine(resource.getPlantDepartmentMachineID());
            // An existing extra info object is reused so that only its machine changes. A new one
            // is created only when the workstation has none yet.
            if (workstation.getWorkstationExtraInfo() != null) {
                workstation.getWorkstationExtraInfo().setPlantDepartmentMachine(plantDepartmentMachine);
            } else {
                WorkstationExtraInfo workstationExtraInfo = new WorkstationExtraInfo();
                workstationExtraInfo.setPlantDepartmentMachine(plantDepartmentMachine);
                workstation.setWorkstationExtraInfo(workstationExtraInfo);
            }
        }
        workstation.setKeyboardScannerAttached(resource.isKeyboardScannerAttached());
        workstation.setPrintSoilReceptionTicket(resource.isPrintSoilReceptionTicket());
        workstation.setWeightSoil(resource.isWeightSoil());
        workstation.setAutoConfCaptureWeight(resource.isAutoConfCaptureWeight());
        workstation.setAutoConfCustChange(resource.isAutoConfCustChange());
        workstation.setDefaultSoilWeighingType(resource.getDefaultSoilWeighingType());
        workstation.setSoilCountMethod(resource.getSoilCountMethod());
        workstation.setMultiReadOperationMode(resource.getMultiReadOperationMode());
        workstation.setTagValidationInterval(resource.getTagValidationInterval());
        workstation.setTagValidationMaxBatchSize(resource.getTagValidationMaxBatchSize());
        workstation.setConfirmMultiReadScans(resource.isConfirmMultiReadScans());
        workstation.setMinimumTimeStableTagCount(resource.getMinimumTimeStableTagCount());
        workstation.setUhfClearScreenDelayTime(resource.getUhfClearScreenDelayTime());
        workstation.setOutscanPoolItems(resource.getOutscanPoolItems());
        workstation.setDelNoteReqEmployeeNumber(resource.isDelNoteReqEmployeeNumber());
        workstation.setSystemUserID(resource.getSystemUserID());
        // Copied last, together with the system user ID, straight from the resource without any
        // check.
        workstation.setTimestamp(resource.getTimestamp());
    }
}
