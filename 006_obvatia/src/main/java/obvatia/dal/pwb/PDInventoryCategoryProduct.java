package obvatia.dal.pwb;

import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The products of an inventory category (INVENTORYCATEGORYPRODUCT).
 */
@Repository
public class PDInventoryCategoryProduct implements IPersistenceDelegateBasic {

	/**
	 * Both lists read these two columns through read, in this order.
	 */
	private static final String PRODUCT = "select P.PRODUCT_ID, P.CODE from PRODUCT P";

	public List<Product> loadAll(long inventoryCategoryID) throws ServerArchipelException {
		return BillingSql.list(PRODUCT + " join INVENTORYCATEGORYPRODUCT ICP on ICP.PRODUCT_ID = P.PRODUCT_ID where ICP.INVENTORYCATEGORY_ID = ? order by P.CODE",
				this::read, inventoryCategoryID);
	}

	/**
	 * The products of the customer's residential rent (of the tax group when taxGroupID > 0) that
	 * no inventory category of the customer with the same use for invoicing holds yet; those of
	 * the category itself included.
	 */
	public ArrayList<Product> getAllAvailableProductsPerInventoryCategory(long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing)
			throws ServerArchipelException {
		// taxGroupID is bound twice. With 0 or less the first test is true and no tax group filter
		// applies. Excluding the category's own ID keeps its current products in the list.
		return BillingSql.list(PRODUCT + " where P.PRODUCT_ID in (select PRODUCT_ID from RESIDENTIALRENT where CUSTOMER_ID = ?) and (? <= 0 or P.TAXGROUP_ID = ?)"
				+ " and not exists (select 1 from INVENTORYCATEGORYPRODUCT ICP join INVENTORYCATEGORY IC on IC.INVENTORYCATEGORY_ID = ICP.INVENTORYCATEGORY_ID"
				+ " where ICP.PRODUCT_ID = P.PRODUCT_ID and IC.CUSTOMER_ID = ? and IC.USEFORINVOICING = ? and IC.INVENTORYCATEGORY_ID <> ?) order by P.CODE",
				this::read, customerID, taxGroupID, taxGroupID, customerID, useForInvoicing, inventoryCategoryID);
	}

	/**
	 * Copies the products of one category to another (first removing those of the target when
	 * eraseProducts); products the target customer's other categories with the same use for
	 * invoicing already hold are skipped and reported.
	 */
	public void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID, long toInventoryCategoryID, long toCustomerID,
			boolean eraseProducts, int useForInvoicing) throws ServerArchipelException {
		// Emptying the target first means the present check below finds nothing, and every product
		// not held elsewhere is added again.
		if (eraseProducts) {
			BillingSql.update("delete from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ?", toInventoryCategoryID);
		}
		List<Product> products = loadAll(fromInventoryCategoryID);
		if (pl != null) {
			// The bar counts every source product, skipped or not, since each pass increments it
			// once.
			pl.setNoOfUnitsBar(products.size());
		}
		for (Product product : products) {
			boolean usedElsewhere = BillingSql.exists("select 1 from INVENTORYCATEGORYPRODUCT ICP join INVENTORYCATEGORY IC on IC.INVENTORYCATEGORY_ID = ICP.INVENTORYCATEGORY_ID"
					+ " where ICP.PRODUCT_ID = ? and IC.CUSTOMER_ID = ? and IC.USEFORINVOICING = ? and IC.INVENTORYCATEGORY_ID <> ?",
					product.getID(), toCustomerID, useForInvoicing, toInventoryCategoryID);
			boolean present = BillingSql.exists("select 1 from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ?",
					toInventoryCategoryID, product.getID());
			// A product held by another category with the same option is only reported, even when
			// the target already has it.
			if (usedElsewhere) {
				if (pl != null) {
					pl.setWarningMessage(product.getCode());
				}
			} else if (!present) {
				// IDs come from the sequence here, not from getTableNextID.
				BillingSql.update("insert into INVENTORYCATEGORYPRODUCT (INVENTORYCATEGORYPRODUCT_ID, INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (SEQ_INVENTORYCATEGORYPRODUCT.nextval, ?, ?, ?, ?)", toInventoryCategoryID, product.getID(), PDRowSupport.sysUserID(), PDRowSupport.now());
			}
			if (pl != null) {
				pl.incrementBar();
			}
		}
	}

	public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException {
		// True when any category at all holds the product.
		return BillingSql.exists("select 1 from INVENTORYCATEGORYPRODUCT where PRODUCT_ID = ?", productID);
	}

	private Product read(ResultSet rs) throws SQLException {
		Product product = new Product(rs.getLong(1));
		product.setCode(rs.getString(2));
		return product;
	}
}
