/*
 * Converts packing note lines between the business object and its REST resource, in both
 * directions. Product, size definition and finishing method go through their own mappers, and the
 * amounts, quantities, user ID and timestamp are copied field for field. No field is guarded by a
 * null or zero check, so every mapped field of the target is overwritten.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteLineResource;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteLineMapper implements GenericMapper<PackingNoteLineResource,PackingNoteLine>{

    /**
     * Each of these mappers is called once per direction for every line converted.
     */
    private ProductMapper productMapper;
    private SizeDefinitionMapper sizeDefinitionMapper;
    private FinishingMethodMapper finishingMethodMapper;
    
    @Override
    public void updateResourceFromPO (PackingNoteLineResource packingNoteLineResource, PackingNoteLine packingNoteLine) throws ServerArchipelException{
        // The nested product is passed to the product mapper with no null check here, so handling
        // of a line without a product lies with that mapper.
        packingNoteLineResource.setProduct(productMapper.getResourceFromPO(packingNoteLine.getProduct()));
        packingNoteLineResource.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(packingNoteLine.getSizeDefinition()));
        packingNoteLineResource.setFinishingMethod(finishingMethodMapper.getResourceFromPO(packingNoteLine.getFinishingMethod()));
        // The amount and quantity fields from here through the scanned quantity are copied as they
        // are, with no unit or rounding conversion.
        packingNoteLineResource.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount());
        packingNoteLineResource.setDeliveredAmount(packingNoteLine.getDeliveredAmount());
        packingNoteLineResource.setScannedBundles(packingNoteLine.getScannedBundles());
        packingNoteLineResource.setBundleQty(packingNoteLine.getBundleQty());
        packingNoteLineResource.setCorrectedDelivery(packingNoteLine.getCorrectedDelivery());
        packingNoteLineResource.setVariationAmount(packingNoteLine.getVariationAmount());
        packingNoteLineResource.setStandardAmount(packingNoteLine.getStandardAmount());
        packingNoteLineResource.setScannedQty(packingNoteLine.getScannedQty());
        packingNoteLineResource.setSystemUserID(packingNoteLine.getSystemUserID());
        packingNoteLineResource.setTimestamp(packingNoteLine.getTimestamp());
    }

    
    @Override
    public void updatePOFromResource (PackingNoteLine packingNoteLine, PackingNoteLineResource packingNoteLineResource) throws ServerArchipelException{
        // Every field is set from the resource, so a field left at its default in the resource
        // overwrites the line's current value.
        packingNoteLine.setProduct(productMapper.getPOFromResource(packingNoteLineResource.getProduct()));
        packingNoteLine.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(packingNoteLineResource.getSizeDefinition()));
        packingNoteLine.setFinishingMethod(finishingMethodMapper.getPOFromResource(packingNoteLineResource.getFinishingMethod()));
        packingNoteLine.setToBeDeliveredAmount(packingNoteLineResource.getToBeDeliveredAmount());
        packingNoteLine.setDeliveredAmount(packingNoteLineResource.getDeliveredAmount());
        packingNoteLine.setScannedBundles(packingNoteLineResource.getScannedBundles());
        packingNoteLine.setBundleQty(packingNoteLineResource.getBundleQty());
        packingNoteLine.setCorrectedDelivery(packingNoteLineResource.getCorrectedDelivery());
        packingNoteLine.setVariationAmount(packingNoteLineResource.getVariationAmount());
        packingNoteLine.setStandardAmount(packingNoteLineResource.getStandardAmount());
        packingNoteLine.setScannedQty(packingNoteLineResource.getScannedQty());
        packingNoteLine.setSystemUserID(packingNoteLineResource.getSystemUserID());
        packingNoteLine.setTimestamp(packingNoteLineResource.getTimestamp());
    }
    
}
