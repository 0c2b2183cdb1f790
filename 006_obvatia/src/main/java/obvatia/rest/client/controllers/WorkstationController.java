/*
 * Exposes workstations under /client/workstations: listing them for a business unit, looking one
 * up by code or by numeric ID, and creating one. Lookups map persistent objects to
 * WorkstationResource through WorkstationMapper. The by-code lookup then enriches the resource
 * with a multi-read UHF reader flag, but only when the UHFREADER module is present, and with
 * peripheral agents from ApplicationAccessService. Create stores the mapped object, then writes
 * the new ID and the plant department ID back onto the request resource, which it returns.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.uhf.PDWorkstationUHFReader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PlantDepartmentResource;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.rest.client.mappers.WorkstationMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/workstations")
@AbsTransactional
public class WorkstationController implements GenericController {

    private PDWorkstation pdWorkstation;
    private PDWorkstationUHFReader pdWorkstationUHFReader;
    private WorkstationMapper workstationMapper;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private ApplicationAccessService applicationAccessService;

    @GetMapping
    public List<WorkstationResource> getWorkstationsForBusinessUnit(@RequestParam long businessUnitID) throws ServerArchipelException {
        return workstationMapper.getResourcesFromPersistentObjects(pdWorkstation.getWorkstationsPerBusinessUnit(businessUnitID));
    }

    /**
     * The literal "code:" prefix separates this route from /{workstationID}, which binds an int.
     */
    @GetMapping("/code:{workstationCode}")
    public WorkstationResource getWorkstationByCode(@PathVariable String workstationCode) throws ServerArchipelException {
        // Mapping happens first, so the enrichment steps below work on the resource, not on the
        // persistent object.
        WorkstationResource workstation = workstationMapper.getResourceFromPO(pdWorkstation.getWorkstationForResource(workstationCode));
        // Without the UHF reader module, this query is skipped and the flag keeps whatever value
        // the mapper gave it.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.UHFREADER)) {
            workstation.setMultiReadUHFDeviceAttached(pdWorkstationUHFReader.areMultiReadUHFReadersAttachedToWorkstation(workstation.getId()));
        }
        // Called for every by-code lookup, regardless of the module check, and it fills the
        // resource in place before it is returned.
        applicationAccessService.fillPeripheralAgentsForWorkstation(workstation);
        return workstation;
    }

    @PostMapping
    @AbsTransactional(doCommit = true)
    public WorkstationResource createWorkstation(@RequestBody WorkstationResource workstationResource) throws ServerArchipelException {
        // create returns the generated ID, which the response needs because the incoming resource
        // does not carry it yet.
        long id = pdWorkstation.create(workstationMapper.getPOFromResource(workstationResource));
        workstationResource.setId(id);
        // Only the ID is set on this PlantDepartmentResource. Its other fields stay at their
        // defaults.
        PlantDepartmentResource plantDepartment = new PlantDepartmentResource();
        // The plant department is read back from storage by the new workstation ID, instead of
        // being taken from the request.
        plantDepartment.setId(pdWorkstation.getPlantDepartmentIdForWorkstation(id));
        workstationResource.setPlantDepartment(plantDepartment);
        return workstationResource;
    }

    /**
     * loadWorkstationDetails defaults to false when the query parameter is absent, so a plain GET
     * /{id} loads only the basic info.
     */
    @GetMapping("/{workstationID}")
    public WorkstationResource getWorkstationByID(@PathVariable int workstationID, @RequestParam(defaultValue = "false") boolean loadWorkstationDetails) throws ServerArchipelException {
        // A Workstation carrying just the ID is created, and loadInfo and loadDetails then fill
        // this same object in place.
        Workstation workstation = new Workstation(workstationID);
        pdWorkstation.loadInfo(workstation);
        if (loadWorkstationDetails)
            pdWorkstation.loadDetails(workstation);
        return workstationMapper.getResourceFromPO(workstation);
    }
}
