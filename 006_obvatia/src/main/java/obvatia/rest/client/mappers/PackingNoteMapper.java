/*
 * Converts a packing note, together with its child lines and containers, between the business
 * object and its REST resource. Going out, it also computes three derived values from the note and
 * from whether the customer packing note module is enabled: whether the note may be processed or
 * printed, whether it may be parked, and which action applies. The reverse direction does not read
 * these three values back. Child lists are converted in bulk through the line and container
 * mappers, and those mappers in turn call the product, size, finishing, container and container
 * type mappers.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteHelper;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteLineResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteMapper implements GenericMapper<PackingNoteResource, PackingNote> {

    /**
     * Queried for the customer packing note module on each outgoing mapping. The answer feeds the
     * process, print and action values.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private StatusMapper statusMapper;

    private WorkstationMapper workstationMapper;

    /**
     * Converts the child line list through its bulk list method in both directions.
     */
    private PackingNoteLineMapper packingNoteLineMapper;

    private PlantDepartmentMapper plantDepartmentMapper;

    /**
     * Converts the child container list through its bulk list method in both directions.
     */
    private PackingNoteContainerMapper packingNoteContainerMapper;

    private TransportArticleMapper transportArticleMapper;
    
    private DeliveryPointMapper deliveryPointMapper;
    
    private DistributionPointMapper distributionPointMapper;
    
    /**
     * Fills the resource from the note. Each nested reference goes through its mapper, and
     * business units and the parking employee are flattened to IDs.
     */
    @Override
    public void updateResourceFromPO (PackingNoteResource packingNoteResource, PackingNote packingNote) throws ServerArchipelException{
        packingNoteResource.setNoteNumber(packingNote.getNoteNumber());
        packingNoteResource.setStatus(statusMapper.getResourceFromPO(packingNote.getStatus()));
        packingNoteResource.setProductionDate(ABSDateUtils.fromDateToLong(packingNote.getProductionDate()));
        packingNoteResource.setDeliveryDate(ABSDateUtils.fromDateToLong(packingNote.getDeliveryDate()));
        packingNoteResource.setDeliveryPoint(deliveryPointMapper.getResourceFromPO(packingNote.getDeliveryPoint()));
        packingNoteResource.setPnRemark(packingNote.getPnRemark());
        // This value is derived from the note and the module check, not stored on the note.
        // updatePOFromResource never reads it, so a value sent by a client has no effect.
        packingNoteResource.setAllowedToBeProcessedOrPrinted(PackingNoteHelper.isAllowedToProcessOrPrint(packingNote, systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)));
        packingNoteResource.setAllowedToBeParked(PackingNoteHelper.isAllowedToBeParked(packingNote));
        // Uses the same helper and module flag as the process-or-print permission above.
        packingNoteResource.setAction(PackingNoteHelper.getPrintOrProcessAction(packingNote, systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)));
        packingNoteResource.setPlantDepartment(plantDepartmentMapper.getResourceFromPO(packingNote.getPlantDepartment()));
        // A missing business unit is sent as -1. The reverse direction maps that -1 back to no
        // business unit.
        packingNoteResource.setProcessBusinessUnitID(packingNote.getProcessBU()!=null?packingNote.getProcessBU().getID():-1);
        packingNoteResource.setInvoiceBusinessUnitID(packingNote.getInvoiceBU()!=null?packingNote.getInvoiceBU().getID():-1);
        packingNoteResource.setOrigin(packingNote.getOrigin());
        packingNoteResource.setInProcessAtWorkstation(workstationMapper.getResourceFromPO(packingNote.getInProcessAtWorkStation()));
        packingNoteResource.setTransportArticle(transportArticleMapper.getResourceFromPO(packingNote.getTransportArticle()));
        Employee parkedByEmployee = packingNote.getParkedByEmployee();
        // Without a parking employee the ID is not set, and the resource keeps whatever default it
        // holds.
        if (parkedByEmployee!=null)packingNoteResource.setParkedByEmployeeID(parkedByEmployee.getID());
        packingNoteResource.setDistributionPoint(distributionPointMapper.getResourceFromPO(packingNote.getDistributionPoint()));
        packingNoteResource.setSystemUserID(packingNote.getSystemUserID());
        packingNoteResource.setTimestamp(packingNote.getTimestamp());
        // A null line list is skipped, leaving the resource's line list as it was.
        List<PackingNoteLine> packingNoteLines = packingNote.getAllPackingNoteLines();
        if(packingNoteLines!=null)packingNoteResource.setPackingNoteLines(packingNoteLineMapper.getResourcesFromPersistentObjects(packingNoteLines));
        List<PackingNoteContainer> packingNoteContainers = packingNote.getAllPNContainers();
        if (packingNoteContainers!=null)packingNoteResource.setPackingNoteContainers(packingNoteContainerMapper.getResourcesFromPersistentObjects(packingNoteContainers));
        packingNoteResource.setCorrectedNoteNumber(packingNote.getCorrectedNoteNumber());
        packingNoteResource.setBulkPackingNoteID(packingNote.getBulkPackingNoteID());
        packingNoteResource.setContainerScanTimestamp(ABSDateUtils.fromTimestampToLong(packingNote.getContainerScanTimestamp()));
    }

    
    /**
     * Rebuilds the note from a resource. Business units are created from bare IDs, with -1 meaning
     * none; the parking employee is created from its bare ID, with 0 meaning none. The line and
     * container lists are replaced only when the resource carries them.
     */
    @Override
    public void updatePOFromResource (PackingNote packingNote, PackingNoteResource packingNoteResource) throws ServerArchipelException{
        packingNote.setNoteNumber(packingNoteResource.getNoteNumber());
        packingNote.setStatus(statusMapper.getPOFromResource(packingNoteResource.getStatus()));
        packingNote.setProductionDate(ABSDateUtils.fromLongToDate(packingNoteResource.getProductionDate()));
        packingNote.setDeliveryDate(ABSDateUtils.fromLongToDate(packingNoteResource.getDeliveryDate()));
        packingNote.setPnRemark(packingNoteResource.getPnRemark());
        packingNote.setPlantDepartment(plantDepartmentMapper.getPOFromResource(packingNoteResource.getPlantDepartment()));
        // A -1 ID from the outgoing direction produces no BusinessUnit object here.
        packingNote.setProcessBU(packingNoteResource.getProcessBusinessUnitID()!=-1?new BusinessUnit(packingNoteResource.getProcessBusinessUnitID()):null);
        // As with the process unit, only exactly -1 means none. A value of 0 or another negative
        // value still builds a BusinessUnit carrying that ID.
        packingNote.setInvoiceBU(packingNoteResource.getInvoiceBusinessUnitID()!=-1?new BusinessUnit(packingNoteResource.getInvoiceBusinessUnitID()):null);
        packingNote.setOrigin(packingNoteResource.getOrigin());
        packingNote.setInProcessAtWorkStation(workstationMapper.getPOFromResource(packingNoteResource.getInProcessAtWorkstation()));
        packingNote.setTransportArticle(transportArticleMapper.getPOFromResource(packingNoteResource.getTransportArticle()));
        // An ID of 0, which the outgoing direction leaves for a note without a parking employee,
        // produces no Employee object here.
        packingNote.setParkedByEmployee(packingNoteResource.getParkedByEmployeeID()>0?new Employee(packingNoteResource.getParkedByEmployeeID()):null);
        packingNote.setDistributionPoint(distributionPointMapper.getPOFromResource(packingNoteResource.getDistributionPoint()));
        packingNote.setDeliveryPoint(deliveryPointMapper.getPOFromResource(packingNoteResource.getDeliveryPoint()));
        packingNote.setSystemUserID(packingNoteResource.getSystemUserID());
        packingNote.setTimestamp(packingNoteResource.getTimestamp());
        List<PackingNoteLineResource> packingNoteLineResources = packingNoteResource.getPackingNoteLines();
        // Each line is rebuilt through PackingNoteLineMapper, which overwrites all of its fields
        // from the resource, including product, size definition and finishing method.
        if(packingNoteLineResources!=null) packingNote.setAllPackingNoteLines(packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteLineResources, LoadActions.NO_ACTION));
        List<PackingNoteContainerResource> packingNoteContainerResources = packingNoteResource.getPackingNoteContainers();
        if (packingNoteContainerResources!=null)packingNote.setAllPNContainers(packingNoteContainerMapper.getPersistentObjectsFromResources(packingNoteContainerResources, LoadActions.NO_ACTION));
        packingNote.setCorrectedNoteNumber(packingNoteResource.getCorrectedNoteNumber());
        packingNote.setBulkPackingNoteID(packingNoteResource.getBulkPackingNoteID());
        // Unlike the container's weighing timestamp, this value is converted with no
        // greater-than-zero check, so whatever fromLongToTimestamp returns for 0 is stored.
        packingNote.setContainerScanTimestamp(ABSDateUtils.fromLongToTimestamp(packingNoteResource.getContainerScanTimestamp()));
    }
    
    
}
