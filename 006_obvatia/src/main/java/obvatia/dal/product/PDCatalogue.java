/*
 * Lists the products linked to a catalogue through CATALOGUEPRODUCT, each carrying only its ID and
 * code.
 */
package obvatia.dal.product;

import obvatia.bl.product.Product;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Catalogues: lists of products (CATALOGUEPRODUCT) offered together.
 */
@Repository
public class PDCatalogue implements IPersistenceDelegateBasic {

	public ArrayList<Product> getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {
		// Results are sorted by product code, and the catalogue ID is the only bound value.
		return BillingSql.list("select P.PRODUCT_ID, P.CODE from PRODUCT P join CATALOGUEPRODUCT CP on CP.PRODUCT_ID = P.PRODUCT_ID where CP.CATALOGUE_ID = ? order by P.CODE", rs -> {
			Product product = new Product(rs.getLong(1));
			product.setCode(rs.getString(2));
			return product;
		}, catalogueID);
	}
}
