/*
 * Converts packing note containers between the business object and its REST resource, in both
 * directions. Scalar fields are copied straight across, while the container and container type go
 * through their own mappers. The weighing category travels as a bare ID, and the weighing
 * timestamp travels as a long. Several fields are copied only when the source has a value, so
 * those fields in the target can keep what they already held.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteContainerMapper implements GenericMapper<PackingNoteContainerResource,PackingNoteContainer>{

    
    /**
     * Used in both directions to convert the nested container, and called only when the source
     * side has one.
     */
    private ContainerMapper containerMapper;
    
    private ContainerTypeMapper containerTypeMapper;
    
    
    @Override
    public void updateResourceFromPO (PackingNoteContainerResource packingNoteContainerResource, PackingNoteContainer packingNoteContainer) throws ServerArchipelException{
        // A null container leaves the resource's container as it was rather than clearing it, so a
        // reused resource keeps its earlier value.
        if (packingNoteContainer.getContainer()!=null)packingNoteContainerResource.setContainer(containerMapper.getResourceFromPO(packingNoteContainer.getContainer()));
        packingNoteContainerResource.setSequenceNumber(packingNoteContainer.getSequenceNumber());
        if(packingNoteContainer.getContainerType()!=null) packingNoteContainerResource.setContainerType(containerTypeMapper.getResourceFromPO(packingNoteContainer.getContainerType()));
        // Only the category's ID is sent. The reverse direction rebuilds a WeighingCategory from
        // that ID when the ID is greater than zero.
        if(packingNoteContainer.getWeighingCategory()!=null) packingNoteContainerResource.setWeighingCategoryID(packingNoteContainer.getWeighingCategory().getID());
        packingNoteContainerResource.setGrossWeight(packingNoteContainer.getGrossWeight());
        packingNoteContainerResource.setTareWeight(packingNoteContainer.getTareWeight());
        packingNoteContainerResource.setWeightDecimals(packingNoteContainer.getWeightDecimals());
        packingNoteContainerResource.setWeighingSequenceNr(packingNoteContainer.getWeighingSequencenr());
        packingNoteContainerResource.setWeighingTimestamp(ABSDateUtils.fromTimestampToLong(packingNoteContainer.getWeighingTimestamp()));
        packingNoteContainerResource.setPackingNoteID(packingNoteContainer.getPackingNoteID());
        packingNoteContainerResource.setSystemUserID(packingNoteContainer.getSystemUserID());
        packingNoteContainerResource.setTimestamp(packingNoteContainer.getTimestamp());
    }

    
    @Override
    public void updatePOFromResource (PackingNoteContainer packingNoteContainer, PackingNoteContainerResource packingNoteContainerResource) throws ServerArchipelException{
        if (packingNoteContainerResource.getContainer()!=null)packingNoteContainer.setContainer(containerMapper.getPOFromResource(packingNoteContainerResource.getContainer()));
        packingNoteContainer.setSequenceNumber(packingNoteContainerResource.getSequenceNumber());
        if (packingNoteContainerResource.getContainerType()!=null)packingNoteContainer.setContainerType(containerTypeMapper.getPOFromResource(packingNoteContainerResource.getContainerType()));
        // An ID of zero or below leaves the note's category unchanged. Otherwise a new
        // WeighingCategory is built from the ID alone, carrying no other category data.
        if(packingNoteContainerResource.getWeighingCategoryID()>0)packingNoteContainer.setWeighingCategory(new WeighingCategory(packingNoteContainerResource.getWeighingCategoryID()));
        packingNoteContainer.setGrossWeight(packingNoteContainerResource.getGrossWeight());
        packingNoteContainer.setTareWeight(packingNoteContainerResource.getTareWeight());
        packingNoteContainer.setWeightDecimals(packingNoteContainerResource.getWeightDecimals());
        packingNoteContainer.setWeighingSequencenr(packingNoteContainerResource.getWeighingSequenceNr());
        // A weighing timestamp of zero or below counts as absent and does not overwrite the
        // existing value. For example, 0 keeps the old timestamp.
        if (packingNoteContainerResource.getWeighingTimestamp()>0)packingNoteContainer.setWeighingTimestamp(ABSDateUtils.fromLongToTimestamp(packingNoteContainerResource.getWeighingTimestamp()));
        packingNoteContainer.setPackingNoteID(packingNoteContainerResource.getPackingNoteID());
        packingNoteContainer.setSystemUserID(packingNoteContainerResource.getSystemUserID());
        packingNoteContainer.setTimestamp(packingNoteContainerResource.getTimestamp());
    }
    
}
