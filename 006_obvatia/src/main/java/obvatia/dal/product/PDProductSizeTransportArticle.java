/*
 * Narrows the shared PRODUCTTRANSPORTARTICLE access of PDProductTransportArticle to product sizes:
 * saving passes the lines straight through, and the max-cart check passes plant -1, so only rows
 * without a plant count.
 */
package obvatia.dal.product;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The transport articles of a product size (PRODUCTTRANSPORTARTICLE with SIZEDEFINITION_ID, no plant).
 */
@Repository
public class PDProductSizeTransportArticle implements IPersistenceDelegateBasic {

	private PDProductTransportArticle pdProductTransportArticle;

	public void saveTransportArticlesPerProductSize(List<?> lines) throws ServerArchipelException {
		pdProductTransportArticle.save(lines);
	}

	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return pdProductTransportArticle.existsMaxCart(-1, productID, sizeDefinitionID);
	}
}
