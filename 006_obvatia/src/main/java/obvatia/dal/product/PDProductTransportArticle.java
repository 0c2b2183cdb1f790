/*
 * Reads and replaces PRODUCTTRANSPORTARTICLE rows, each tying a product, optionally a size and
 * optionally a plant to a transport article with a maximum quantity and a max-cart flag. Every
 * query compares coalesce(column, -1) with the argument, so -1 selects the rows where that column
 * is null. The public per-product methods pass -1 for plant and size, and the package-level
 * articles, existsMaxCart and save also serve PDProductSizeTransportArticle.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * The transport articles (carts, bags) a product travels in, with the maximum quantity per article
 * (PRODUCTTRANSPORTARTICLE): per product, per product size, and both again per plant (PLANT_ID set).
 */
@Repository
public class PDProductTransportArticle implements IPersistenceDelegateBasic {

	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		return articles(-1, productID, -1);
	}

	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return articles(-1, productID, sizeDefinitionID);
	}

	public void saveTransportArticlesPerProduct(List<?> lines) throws ServerArchipelException {
		save(lines);
	}

	public boolean existsMaxCartTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		return existsMaxCart(-1, productID, -1);
	}

	/**
	 * The articles of the plant (none: -1) for the product and size (none: -1), by article.
	 */
	ArrayList<ProductTransportArticle> articles(long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Example: articles(-1, 42, 7) returns rows with PLANT_ID null, PRODUCT_ID 42 and
		// SIZEDEFINITION_ID 7; with size -1 it returns only rows whose size is null, not all sizes
		// of product 42.
		return BillingSql.list("select PRODUCTTRANSPORTARTICLE_ID, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXQUANTITY, MAXCART"
				+ " from PRODUCTTRANSPORTARTICLE where coalesce(PLANT_ID, -1) = ? and PRODUCT_ID = ? and coalesce(SIZEDEFINITION_ID, -1) = ? order by TRANSPORTARTICLE_ID", rs -> {
					ProductTransportArticle article = new ProductTransportArticle(rs.getLong(1));
					article.setPlant(PDRowSupport.ref(rs, 2, Plant::new));
					article.setProduct(PDRowSupport.ref(rs, 3, Product::new));
					article.setSizeDefinition(PDRowSupport.ref(rs, 4, SizeDefinition::new));
					article.setTransportArticle(PDRowSupport.ref(rs, 5, TransportArticle::new));
					article.setMaxQuantity(rs.getInt(6));
					// MAXCART is a 'Y' flag; null or any other value reads as false.
					article.setMaxCart("Y".equals(rs.getString(7)));
					return article;
				}, plantID, productID, sizeDefinitionID);
	}

	/** Whether one of the articles of the plant, product and size is the maximum cart. */
	boolean existsMaxCart(long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// True as soon as one matching row has MAXCART = 'Y'; plant and size use the same
		// -1-means-null matching as articles.
		return BillingSql.exists("select 1 from PRODUCTTRANSPORTARTICLE where coalesce(PLANT_ID, -1) = ? and PRODUCT_ID = ? and coalesce(SIZEDEFINITION_ID, -1) = ?"
				+ " and MAXCART = 'Y'", plantID, productID, sizeDefinitionID);
	}

	/**
	 * Replaces the articles of every plant, product and size the lines are for by the lines.
	 */
	void save(List<?> lines) throws ServerArchipelException {
		// Distinct (plant, product, size) keys of the lines, with missing parts as -1; two lines
		// for the same owner give one key, so each group is deleted only once.
		Set<List<Long>> owners = new LinkedHashSet<>();
		for (Object o : lines) {
			// A list element of another type fails here with ClassCastException, before any row is
			// deleted.
			ProductTransportArticle a = (ProductTransportArticle) o;
			owners.add(List.of(idOrNone(a.getPlant()), idOrNone(a.getProduct()), idOrNone(a.getSizeDefinition())));
		}
		// All deletes run before any insert, so a group is replaced as a whole and the new rows
		// are not removed again; an empty list deletes and inserts nothing.
		for (List<Long> owner : owners) {
			BillingSql.update("delete from PRODUCTTRANSPORTARTICLE where coalesce(PLANT_ID, -1) = ? and PRODUCT_ID = ? and coalesce(SIZEDEFINITION_ID, -1) = ?",
					owner.get(0), owner.get(1), owner.get(2));
		}
		for (Object o : lines) {
			ProductTransportArticle a = (ProductTransportArticle) o;
			// Row IDs come from SEQ_PRODUCTTRANSPORTARTICLE, and the system user is taken from
			// PDRowSupport rather than passed in.
			BillingSql.update("insert into PRODUCTTRANSPORTARTICLE (PRODUCTTRANSPORTARTICLE_ID, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXQUANTITY, MAXCART,"
					+ " SYSTEMUSER_ID, TIMESTAMP) values (SEQ_PRODUCTTRANSPORTARTICLE.nextval, ?, ?, ?, ?, ?, ?, ?, ?)", PDRowSupport.id(a.getPlant()), PDRowSupport.id(a.getProduct()),
					PDRowSupport.id(a.getSizeDefinition()), PDRowSupport.id(a.getTransportArticle()), a.getMaxQuantity(), a.isMaxCart(), PDRowSupport.sysUserID(), PDRowSupport.now());
		}
	}

	private static long idOrNone(PersistentObject po) {
		// -1 stands for a missing reference, matching the coalesce(..., -1) comparisons of the
		// delete.
		return po == null ? -1 : po.getID();
	}
}
