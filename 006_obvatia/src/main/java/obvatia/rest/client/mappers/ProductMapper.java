/*
 * Converts products between the business object and its REST resource, delegating the product
 * group and weighing category to their own mappers. Going out, the description is the product's
 * own or, when that is null, its text in the current session's language. Coming in, the resource
 * description is stored as it is.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ProductResource;

import org.springframework.stereotype.Service;

@Service
public class ProductMapper implements GenericMapper<ProductResource, Product> {

    private ProductGroupMapper productGroupMapper;
    
    private WeighingCategoryMapper weighingCategoryMapper;

    @Override
    public void updateResourceFromPO(ProductResource productResource, Product product) throws ServerArchipelException {
        productResource.setCode(product.getCode());
        // Reading the description needs a current server session whenever the product has no
        // description of its own.
        productResource.setDescription(getDescription(product));
        productResource.setPackType(product.getPackType());
        productResource.setUniquePoolItem(product.isUniquePoolItem());
        productResource.setProductGroup(productGroupMapper.getResourceFromPO(product.getProductGroup()));
        productResource.setTheoreticalWeight(product.getTheoreticalWeight());
        productResource.setWeighingCategory(weighingCategoryMapper.getResourceFromPO(product.getWeighingCategory()));
        productResource.setSystemUserID(product.getSystemUserID());
        productResource.setTimestamp(product.getTimestamp());
    }

    // Falls back to the description in the current session's language
    private static String getDescription(Product product){
        return product.getDescription()!=null ? product.getDescription() : product.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
    }
    
    
    @Override
    public void updatePOFromResource(Product product, ProductResource productResource) throws ServerArchipelException {
        product.setCode(productResource.getCode());
        // A description sent out from the session-language text comes back here as the product's
        // own description. A round trip therefore fixes that language's text onto the product.
        product.setDescription(productResource.getDescription());
        product.setPackType(productResource.getPackType());
        product.setUniquePoolItem(productResource.isUniquePoolItem());
        // The product group and weighing category are rebuilt through their mappers and replace
        // the product's current ones.
        product.setProductGroup(productGroupMapper.getPOFromResource(productResource.getProductGroup()));
        product.setTheoreticalWeight(productResource.getTheoreticalWeight());
        product.setWeighingCategory(weighingCategoryMapper.getPOFromResource(productResource.getWeighingCategory()));
        product.setSystemUserID(productResource.getSystemUserID());
        product.setTimestamp(productResource.getTimestamp());
    }

}
