/*
 * Serves the transport articles of one product size at one plant. It passes plant, product and
 * size definition straight to PDProductTransportArticle, which does all the reading and writing.
 * Saving hands the whole list on unchanged, and the max cart check takes the same three keys as
 * the read.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The transport articles of a product size at a plant (PRODUCTTRANSPORTARTICLE with PLANT_ID and
 * SIZEDEFINITION_ID).
 */
@Repository
public class PDPlantProductSizeTranspArticle implements IPersistenceDelegateBasic {

	/**
	 * The only state of the class. Every method forwards to this delegate, so it must be set
	 * before any call.
	 */
	private PDProductTransportArticle pdProductTransportArticle;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		return pdProductTransportArticle.articles(plantID, productID, sizeDefinitionID);
	}

	public void saveTransportArticlesPerPlantProductSize(List<?> lines) throws ServerArchipelException {
		pdProductTransportArticle.save(lines);
	}

	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		return pdProductTransportArticle.existsMaxCart(plantID, productID, sizeDefinitionID);
	}
}
