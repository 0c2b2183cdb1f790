/*
 * Manages which finishing methods a product allows, stored as PRODUCTFINISHINGMETHOD rows keyed by
 * product and finishing method, as PDPOChild child rows of a product. Reads join FINISHINGMETHOD
 * for the code and active flag and map rows through one shared reader. The loadAll overloads build
 * on each other: the plain list, then filtering by the customer's wash prices and attaching
 * finishing method charges through PDSpecialCharge. Further queries serve the web product list,
 * special charges per pair and expiration days. Removing a pair deletes its special charge rows
 * first.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.PDPOChild;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The finishing methods of a product (PRODUCTFINISHINGMETHOD, keyed by PRODUCT_ID and
 * FINISHINGMETHOD_ID): the ID of a product finishing method is the finishing method's. The special
 * charges that come with one are in SPECIALCHARGEPERPRODUCTFM.
 */
@Repository
public class PDProductFinishingMethod extends PDPOChild<ProductFinishingMethod> {

	/**
	 * Used only when loadAll is asked for charges, and must be set before that call.
	 */
	private PDSpecialCharge pdSpecialCharge;

	/**
	 * The column order here is what read expects: finishing method ID, code, product ID, active
	 * flag, user, timestamp.
	 */
	private static final String SELECT = "select PFM.FINISHINGMETHOD_ID, FM.CODE, PFM.PRODUCT_ID, FM.ACTIVE, PFM.SYSTEMUSER_ID, PFM.TIMESTAMP"
			+ " from PRODUCTFINISHINGMETHOD PFM join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID";

	public PDProductFinishingMethod() {
		super("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update PRODUCTFINISHINGMETHOD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
				"delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
		REMOVE_ALL = "delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductFinishingMethod po, long sysUserID) throws Exception {
		// The parent product ID is bound first because the insert lists PRODUCT_ID before
		// FINISHINGMETHOD_ID; the object's own ID is the finishing method's.
		BillingSql.bind(stmt, parentID, po.getID(), sysUserID, PDRowSupport.now());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductFinishingMethod po, long sysUserID) throws Exception {
		// Only the user and timestamp change. The two keys come last for the where clause, so an
		// unknown pair raises vendor code 1403.
		BillingSql.bind(stmt, sysUserID, PDRowSupport.now(), parentID, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ProductFinishingMethod po) throws SQLException {
		// Product ID, then finishing method ID, matching the delete's where clause; removing an
		// absent pair deletes nothing.
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.execute();
	}

	@Override
	public void load(ProductFinishingMethod po) throws ServerArchipelException {
		// Looks the pair up by the object's product, or -1 when it has none. When no row matches,
		// the object is left unchanged and no error is raised.
		ProductFinishingMethod loaded = BillingSql.first(SELECT + " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = ?", this::read, getParentID(po), po.getID());
		if (loaded != null) {
			po.setCode(loaded.getCode());
			po.setActive(loaded.isActive());
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public ArrayList<ProductFinishingMethod> loadAll(long productID) throws ServerArchipelException {
		return loadAll(productID, false, false);
	}

	/**
	 * The product's finishing methods by code, only the active ones when onlyActive, only those
	 * used for emblems when onlyEmblemDefault.
	 */
	public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean onlyEmblemDefault) throws ServerArchipelException {
		// The flag filters are added to the SQL text only when asked for, so the product ID is the
		// single bound value.
		return BillingSql.list(SELECT + " where PFM.PRODUCT_ID = ?" + (onlyActive ? " and FM.ACTIVE = 'Y'" : "") + (onlyEmblemDefault ? " and FM.EMBLEMDEFAULT = 'Y'" : "")
				+ " order by FM.CODE", this::read, productID);
	}

	/**
	 * As loadAll, with the finishing method charges (FINISHINGMETHODCHARGE) when loadCharges; with a
	 * customer only the finishing methods priced for the product (and size when > 0) in the
	 * customer's wash price lists.
	 */
	public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean loadCharges, long customerID, long sizeDefinitionID)
			throws ServerArchipelException {
		// Starts from the product's list, with the active filter if requested and no emblem
		// filter.
		ArrayList<ProductFinishingMethod> list = loadAll(productID, onlyActive, false);
		if (customerID > 0) {
			ArrayList<ProductFinishingMethod> priced = new ArrayList<>();
			for (ProductFinishingMethod pfm : list) {
				// sizeDefinitionID is bound twice. At 0 or below the size test is true, so any
				// priced size counts; at 12 only price rows for size 12 count. A method with no
				// such price row in any of the customer's price lists is dropped.
				if (BillingSql.exists("select 1 from GENERALWASHPRICE GWP join PRICELISTPERCUSTOMER PLC on PLC.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID"
						+ " where PLC.CUSTOMER_ID = ? and GWP.PRODUCT_ID = ? and GWP.FINISHINGMETHOD_ID = ? and (? <= 0 or GWP.SIZEDEFINITION_ID = ?)", customerID, productID,
						pfm.getID(), sizeDefinitionID, sizeDefinitionID)) {
					priced.add(pfm);
				}
			}
			// Without a customer, meaning an ID of 0 or below, the list is left unfiltered.
			list = priced;
		}
		if (loadCharges) {
			for (ProductFinishingMethod pfm : list) {
				// Charges are loaded by finishing method ID through PDFinishingMethod's query, so
				// they are the method's own charges and the same for every product.
				pfm.setSpecialCharges(pdSpecialCharge.loadRelatedChildren(PDFinishingMethod.LOAD_FINISHINGMETHODCHARGE, pfm.getID(), "obvatia.bl.billing.SpecialCharge"));
			}
		}
		return list;
	}

	public List<ProductFinishingMethod> getAllProductFinishingMethods(long productID) throws ServerArchipelException {
		return loadAll(productID);
	}

	public boolean existsFinMethodSize(long productID, long finishingMethodID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?", productID, finishingMethodID);
	}

	/** The product's first finishing method by code, or null. */
	public FinishingMethod getFirstFinMethod(long productID) throws ServerArchipelException {
		ArrayList<ProductFinishingMethod> all = loadAll(productID);
		// The order comes from loadAll's sort by code, so this is the method with the lowest code,
		// inactive ones included, returned as its FinishingMethod type.
		return all.isEmpty() ? null : all.get(0);
	}

	public void removeProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		// The pair's special charges are deleted before the pair itself, so no charge rows are
		// left behind for a removed pair.
		BillingSql.update("delete from SPECIALCHARGEPERPRODUCTFM where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?", productID, finishingMethodID);
		BillingSql.update("delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?", productID, finishingMethodID);
	}

	/** @return the days a sterile item of the product with the finishing method stays usable, 0 when not set */
	public int getExpirationDays(long productID, long finishingMethodID) throws ServerArchipelException {
		// The long result is narrowed to int.
		return (int) BillingSql.longValue("select EXPIRATIONDAYS from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?", productID, finishingMethodID);
	}

	public List<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, int chargeType) throws ServerArchipelException {
		// Charges billed per piece of rent are included.
		return loadRelatedSpecialCharges(productID, finishingMethodID, chargeType, true);
	}

	/**
	 * The special charges that come with the product's finishing method of the charge type (all
	 * types when 0); without those charged per piece of rent when includePerPieceRent is false.
	 */
	public List<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, int chargeType, boolean includePerPieceRent) throws ServerArchipelException {
		// chargeType is bound twice. At 0 the type test is true for every row; any other value
		// keeps only that CHARGETYPE. The per piece rent filter is part of the SQL text, not a
		// bound value.
		return BillingSql.list("select SC.SPECIALCHARGE_ID, SC.CODE from SPECIALCHARGEPERPRODUCTFM X join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = X.SPECIALCHARGE_ID"
				+ " where X.PRODUCT_ID = ? and X.FINISHINGMETHOD_ID = ? and (? = 0 or X.CHARGETYPE = ?)" + (includePerPieceRent ? "" : " and X.PERPIECERENT = 'N'")
				+ " order by SC.CODE", rs -> {
					SpecialCharge charge = new SpecialCharge(rs.getLong(1));
					charge.setCode(rs.getString(2));
					return charge;
				}, productID, finishingMethodID, chargeType, chargeType);
	}

	/**
	 * The finishing methods of the product for the web: those the customer's product list has for
	 * the size (or the size star), described in the web user's language.
	 */
	public ArrayList<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeDefinitionID, WebLanguagesDTO languages, long sizeStarID)
			throws ServerArchipelException {
		// The description subselect comes before the where clause, so its two language IDs are
		// bound first, followed by customer, product, size and size star. distinct merges a method
		// listed under both the size and the size star.
		return BillingSql.list("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, " + getCFsDescriptionSubSelectForWeb("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
				+ " from PRODUCTLISTPERCUSTOMER PLPC join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID in (?, ?) order by FM.CODE", rs -> {
					ProductFinishingMethod fm = new ProductFinishingMethod(rs.getLong(1));
					fm.setCode(rs.getString(2));
					fm.setDescription(rs.getString(3));
					// Only the product's ID is set, and it comes from the argument, not from the
					// row.
					fm.setProduct(new Product(productID));
					return fm;
				}, languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), customerID, productID, sizeDefinitionID, sizeStarID);
	}

	/** The product finishing methods of the products in the customer's product list. */
	public List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID) throws ServerArchipelException {
		// A pair is kept when the customer's product list names the same product and finishing
		// method. Results are grouped by product, then sorted by code.
		return BillingSql.list(SELECT + " where exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PFM.PRODUCT_ID"
				+ " and PLPC.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID) order by PFM.PRODUCT_ID, FM.CODE", this::read, customerID);
	}

	private ProductFinishingMethod read(ResultSet rs) throws SQLException {
		// Reads the SELECT columns in order; any active value other than 'Y', null included, gives
		// false.
		ProductFinishingMethod fm = new ProductFinishingMethod(rs.getLong(1));
		fm.setCode(rs.getString(2));
		fm.setProduct(new Product(rs.getLong(3)));
		fm.setActive("Y".equals(rs.getString(4)));
		fm.setSystemUserID(rs.getLong(5));
		fm.setTimestamp(rs.getTimestamp(6));
		return fm;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// A method with no product gives -1 as its parent.
		Product product = ((ProductFinishingMethod) po).getProduct();
		return product == null ? -1 : product.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Identifies the entry by its code rather than its ID.
		return "ProductFinishingMethod " + ((ProductFinishingMethod) po).getCode();
	}
}
