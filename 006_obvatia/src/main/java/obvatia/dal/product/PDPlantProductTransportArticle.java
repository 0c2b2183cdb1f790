/*
 * Serves the transport articles of a product at a plant without a size. It forwards to
 * PDProductTransportArticle with -1 as the size definition, and saving passes the list on
 * unchanged.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The transport articles of a product at a plant (PRODUCTTRANSPORTARTICLE with PLANT_ID, no size).
 */
@Repository
public class PDPlantProductTransportArticle implements IPersistenceDelegateBasic {

	/**
	 * Every method forwards to this delegate; the class keeps no other state.
	 */
	private PDProductTransportArticle pdProductTransportArticle;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		// Passes -1 as the size definition, the same value the max cart check below uses.
		return pdProductTransportArticle.articles(plantID, productID, -1);
	}

	public void saveTransportArticlesPerPlantProduct(List<?> lines) throws ServerArchipelException {
		pdProductTransportArticle.save(lines);
	}

	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		return pdProductTransportArticle.existsMaxCart(plantID, productID, -1);
	}
}
