/*
 * Converts size definitions between the business object and its REST resource by copying code,
 * description, user ID and timestamp. Going out, the description falls back to the text in the
 * current session's language when the object has none.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SizeDefinitionResource;

import org.springframework.stereotype.Service;

@Service
public class SizeDefinitionMapper implements GenericMapper<SizeDefinitionResource, SizeDefinition> {

    @Override
    public void updateResourceFromPO(SizeDefinitionResource sizeDefinitionResource, SizeDefinition sizeDefinition) throws ServerArchipelException{
        sizeDefinitionResource.setCode(sizeDefinition.getCode());
        // Needs a current server session whenever the size definition's own description is null.
        sizeDefinitionResource.setDescription(getDescription(sizeDefinition));
        sizeDefinitionResource.setSystemUserID(sizeDefinition.getSystemUserID());
        sizeDefinitionResource.setTimestamp(sizeDefinition.getTimestamp());
    }

    // Falls back to the description in the current session's language
    private static String getDescription(SizeDefinition sizeDefinition){
        return sizeDefinition.getDescription()!=null?sizeDefinition.getDescription():sizeDefinition.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
    }
    
    @Override
    public void updatePOFromResource(SizeDefinition sizeDefinition, SizeDefinitionResource sizeDefinitionResource) throws ServerArchipelException{
        sizeDefinition.setCode(sizeDefinitionResource.getCode());
        // The description received, possibly session-language text sent out earlier, becomes the
        // object's own description.
        sizeDefinition.setDescription(sizeDefinitionResource.getDescription());
        sizeDefinition.setSystemUserID(sizeDefinitionResource.getSystemUserID());
        sizeDefinition.setTimestamp(sizeDefinitionResource.getTimestamp());
    }

}
