/*
 * Persists a product's sizes as child rows of the product in PRODUCTSIZE, where the parent is
 * PRODUCT_ID and the size's own ID is its SIZEDEFINITION_ID. Nothing is generated on insert.
 * Inserts and updates go through the statement-based child methods, while the single-row remove
 * and load run their own queries. Most reads share SELECT, which joins SIZEDEFINITION for the size
 * code, and read, which maps its 13 columns by position. Optional filters are passed as -1 (or at
 * most 0 in getProductSizeFromCPL) and disabled inside the SQL itself, so each such value is bound
 * twice. Booleans that are written are read back as "Y" flags.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PDPOChild;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The sizes of a product (PRODUCTSIZE, keyed by PRODUCT_ID and SIZEDEFINITION_ID): a product size's ID
 * is the ID of its size definition.
 */
@Repository
public class PDProductSize extends PDPOChild<ProductSize> {

	/**
	 * Inner join, so a product size without a matching SIZEDEFINITION row is not returned. read
	 * depends on this exact column order.
	 */
	private static final String SELECT = "select PS.SIZEDEFINITION_ID, S.CODE, S.LEGACYSIZECODE, PS.PRODUCT_ID, PS.SEQUENCENUMBER, PS.PACKINGAMOUNT, PS.SIZEBILLINGGROUP_ID,"
			+ " PS.THEORETICALWEIGHT, PS.SQUAREMETERS, PS.ACTIVE, PS.SPECIALSIZE, PS.SYSTEMUSER_ID, PS.TIMESTAMP"
			+ " from PRODUCTSIZE PS join SIZEDEFINITION S on S.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID";

	/**
	 * Source of size descriptions when loadAll is asked for them.
	 */
	private PDSizeDefinition pdSizeDefinition;

	public PDProductSize() {
		// CREATE takes PRODUCT_ID then SIZEDEFINITION_ID as the two key columns, and STORE and
		// REMOVE put the same two keys last in that order. REMOVE_ALL clears every size of one
		// product.
		super("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, PACKINGAMOUNT, SIZEBILLINGGROUP_ID, THEORETICALWEIGHT, SQUAREMETERS, ACTIVE, SPECIALSIZE,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")",
				"update PRODUCTSIZE set SEQUENCENUMBER = ?, PACKINGAMOUNT = ?, SIZEBILLINGGROUP_ID = ?, THEORETICALWEIGHT = ?, SQUAREMETERS = ?, ACTIVE = ?, SPECIALSIZE = ?,"
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				"delete from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?");
		REMOVE_ALL = "delete from PRODUCTSIZE where PRODUCT_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductSize po, long sysUserID) throws Exception {
		// No ID is generated: po.getID() must already hold the size definition ID and is returned
		// as is.
		BillingSql.bind(stmt, parentID, po.getID(), po.getSequenceNumber(), po.getPackingAmount(), PDRowSupport.id(po.getMySizeBillingGroup()), po.getTheoreticalWeight(),
				po.getSquareMeters(), po.isActive(), po.isSpecialSize(), sysUserID, PDRowSupport.now());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductSize po, long sysUserID) throws Exception {
		// The parent product ID and then the size ID are bound last to match the where clause of
		// STORE.
		BillingSql.bind(stmt, po.getSequenceNumber(), po.getPackingAmount(), PDRowSupport.id(po.getMySizeBillingGroup()), po.getTheoreticalWeight(), po.getSquareMeters(),
				po.isActive(), po.isSpecialSize(), sysUserID, PDRowSupport.now(), parentID, po.getID());
		// No updated row means this product has no such size, which is reported as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ProductSize po) throws SQLException {
		// Parent first, size second, matching REMOVE.
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.execute();
	}

	/** Removes the size from its product. */
	@Override
	public void remove(ProductSize po) throws ServerArchipelException {
		// Runs its own delete with the parent from getParentID, so a size with no product binds -1
		// as PRODUCT_ID.
		BillingSql.update("delete from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", getParentID(po), po.getID());
	}

	@Override
	public void load(ProductSize po) throws ServerArchipelException {
		// A size that is not found leaves po unchanged and raises no error.
		ProductSize loaded = getProductSize(getParentID(po), po.getID());
		if (loaded != null) {
			copy(loaded, po);
		}
	}

	@Override
	public ArrayList<ProductSize> loadAll(long productID) throws ServerArchipelException {
		// Every filter disabled: -1 for the IDs and false for the flags.
		return loadAll(productID, -1, -1, false, false, false, -1, -1);
	}

	public ArrayList<ProductSize> loadAll(long productID, long sizeDefinitionID, long sizeBillingGroupID, boolean excludeSizeStar, boolean onlyActive) throws ServerArchipelException {
		return loadAll(productID, sizeDefinitionID, sizeBillingGroupID, excludeSizeStar, onlyActive, false, -1, -1);
	}

	public ArrayList<ProductSize> loadAll(long productID, long sizeDefinitionID, long sizeBillingGroupID, boolean excludeSizeStar, boolean onlyActive, boolean withDescriptions)
			throws ServerArchipelException {
		return loadAll(productID, sizeDefinitionID, sizeBillingGroupID, excludeSizeStar, onlyActive, withDescriptions, -1, -1);
	}

	/**
	 * The sizes of the product in sequence: of one size and size billing group when given (not -1),
	 * without the size star when excludeSizeStar, only active ones when onlyActive, with their
	 * descriptions when withDescriptions, and for a customer (not -1) only the sizes of its product
	 * list (with the finishing method when not -1).
	 */
	public ArrayList<ProductSize> loadAll(long productID, long sizeDefinitionID, long sizeBillingGroupID, boolean excludeSizeStar, boolean onlyActive, boolean withDescriptions,
			long customerID, long finishingMethodID) throws ServerArchipelException {
		// Each optional filter has the form "? = -1 or column = ?", so the same value is bound
		// twice. For example, sizeDefinitionID -1 makes the first test true for every row, while
		// 12 keeps only size 12. Bind order: product, size twice, size billing group twice,
		// customer twice and finishing method twice, nine values in all. Star exclusion and the
		// active filter are added to the SQL text instead of being bound. The customer test needs
		// a product list row for the same product and size, and, when a finishing method is given,
		// for that method.
		ArrayList<ProductSize> sizes = BillingSql.list(SELECT + " where PS.PRODUCT_ID = ? and (? = -1 or PS.SIZEDEFINITION_ID = ?) and (? = -1 or PS.SIZEBILLINGGROUP_ID = ?)"
				+ (excludeSizeStar ? " and S.CODE <> '" + PDSizeDefinition.SIZE_STAR_CODE + "'" : "") + (onlyActive ? " and PS.ACTIVE = 'Y'" : "")
				+ " and (? = -1 or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PS.PRODUCT_ID"
				+ " and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and (? = -1 or PLPC.FINISHINGMETHOD_ID = ?))) order by PS.SEQUENCENUMBER", this::read,
				productID, sizeDefinitionID, sizeDefinitionID, sizeBillingGroupID, sizeBillingGroupID, customerID, customerID, finishingMethodID, finishingMethodID);
		// One description lookup per size, keyed by the size ID, since that is the size definition
		// ID.
		if (withDescriptions) {
			for (ProductSize size : sizes) {
				size.setAllDescriptions(pdSizeDefinition.getAllDescriptions(size.getID()));
			}
		}
		return sizes;
	}

	/** All sizes of the product by size ID. */
	public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
		// LinkedHashMap keeps the sequence order that loadAll returns.
		Map<Long, ProductSize> sizes = new LinkedHashMap<>();
		for (ProductSize size : loadAll(productID)) {
			sizes.put(size.getID(), size);
		}
		return sizes;
	}

	public List<ProductSize> getAllProductSizes(long productID) throws ServerArchipelException {
		return loadAll(productID);
	}

	/** The product size, or null. */
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return BillingSql.first(SELECT + " where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = ?", this::read, productID, sizeDefinitionID);
	}

	public boolean existsProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
	}

	/** @return the highest sequence number of the sizes of the size's product, 0 when it has none */
	public int getMaxSequenceNumber(ProductSize productSize) throws ServerArchipelException {
		// The product comes from the size's product reference, and the maximum is cast to int.
		return (int) BillingSql.longValue("select max(SEQUENCENUMBER) from PRODUCTSIZE where PRODUCT_ID = ?", PDRowSupport.id(productSize.getProduct()));
	}

	public short getSequenceOfProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		// The sequence number is narrowed to a short, the type read uses for SEQUENCENUMBER.
		return (short) BillingSql.longValue("select SEQUENCENUMBER from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
	}

	/** The sequence number of the size with the code of the product with the code, 0 when unknown. */
	public int getSequenceNumberForProductSizeWC(String productCode, String sizeCode) throws ServerArchipelException {
		// Looks the size up by product code and size code instead of by IDs, through both joins.
		return (int) BillingSql.longValue("select PS.SEQUENCENUMBER from PRODUCTSIZE PS join PRODUCT P on P.PRODUCT_ID = PS.PRODUCT_ID join SIZEDEFINITION S"
				+ " on S.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where P.CODE = ? and S.CODE = ?", productCode, sizeCode);
	}

	public void setAllProductSizesToInactive(long productID) throws ServerArchipelException {
		// Deactivates every size of the product in one update, stamping the acting user and the
		// current time.
		BillingSql.update("update PRODUCTSIZE set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?", getSysUserID(), PDRowSupport.now(), productID);
	}

	/** @return the number of pieces bundled (the packing amount) of the product size, 0 when unknown */
	public int getBundleSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select PACKINGAMOUNT from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
	}

	public double getWeightOfProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		return BillingSql.doubleValue("select THEORETICALWEIGHT from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
	}

	/** @return the size billing group of the product size, -1 when it has none */
	public long getSizeBillingGroupForProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		long id = BillingSql.longValue("select SIZEBILLINGGROUP_ID from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
		// Any value not above zero is returned as -1. So 0 becomes -1, while 7 stays 7.
		return id > 0 ? id : -1;
	}

	/** The size billing group of the product size, or null. */
	public SizeBillingGroup loadSizeBillingGroupForProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		// The inner join gives null when the product size has no size billing group. STANDARD
		// becomes true only for "Y".
		return BillingSql.first("select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD from SIZEBILLINGGROUP SBG join PRODUCTSIZE PS on PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID"
				+ " where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = ?", rs -> {
					SizeBillingGroup group = new SizeBillingGroup(rs.getLong(1));
					group.setCode(rs.getString(2));
					group.setStandard("Y".equals(rs.getString(3)));
					return group;
				}, productID, sizeDefinitionID);
	}

	/** Gives the product sizes of the size the size's size billing group. */
	public void updateSizeBillingGroupOfProductSize(SizeDefinition sizeDefinition) throws ServerArchipelException {
		// Keyed only by SIZEDEFINITION_ID, so every product that has this size gets the size's
		// billing group, not just one product.
		BillingSql.update("update PRODUCTSIZE set SIZEBILLINGGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_ID = ?",
				PDRowSupport.id(sizeDefinition.getSizeBillingGroup()), getSysUserID(), PDRowSupport.now(), sizeDefinition.getID());
	}

	/** The first size of the product in sequence other than the size star, or null. */
	public SizeDefinition getFirstSize(long productID, long sizeStarID) throws ServerArchipelException {
		// The size star is left out by ID here rather than by code, and the first row in sequence
		// is returned as a SizeDefinition.
		return BillingSql.first(SELECT + " where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID <> ? order by PS.SEQUENCENUMBER", this::read, productID, sizeStarID);
	}

	/** The sizes of the product the supplier delivers (without the size star). */
	public ArrayList<ProductSize> getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException {
		// exists keeps one row per size even when several supplier products of the supplier link
		// the same size.
		return BillingSql.list(SELECT + " where PS.PRODUCT_ID = ? and S.CODE <> '" + PDSizeDefinition.SIZE_STAR_CODE + "' and exists (select 1 from PRODUCTSIZEPERSUPPRODUCT PSSP"
				+ " join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = PSSP.SUPPLIERPRODUCT_ID where PSSP.PRODUCT_ID = PS.PRODUCT_ID"
				+ " and PSSP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and SP.SUPPLIER_ID = ?) order by PS.SEQUENCENUMBER", this::read, productID, supplierID);
	}

	/** The sizes of the product delivered through the supplier's aggregated supplier products. */
	public ArrayList<ProductSize> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException {
		// Reaches the supplier through aggregated supplier product size, aggregated supplier
		// product and supplier model.
		return BillingSql.list(SELECT + " where PS.PRODUCT_ID = ? and S.CODE <> '" + PDSizeDefinition.SIZE_STAR_CODE + "' and exists (select 1 from PRODUCTSIZEPERSUPPRODUCT PSSP"
				+ " join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSSP.AGGSUPPLIERPRODUCTSIZE_ID"
				+ " join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID join SUPPLIERMODEL SM on SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID"
				+ " where PSSP.PRODUCT_ID = PS.PRODUCT_ID and PSSP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and SM.SUPPLIER_ID = ?) order by PS.SEQUENCENUMBER",
				this::read, productID, supplierID);
	}

	/**
	 * The sizes of the product that can still be linked to the supplier product: not linked to
	 * another product of the supplier, and (when checking) not to this one already.
	 */
	public ArrayList<ProductSize> getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean checkAlreadyUsed)
			throws ServerArchipelException {
		// A size is excluded when the supplier already links it. With checkAlreadyUsed any such
		// link counts, including one to this supplier product. Without it, a link to this supplier
		// product is ignored, so its own sizes stay available.
		return BillingSql.list(SELECT + " where PS.PRODUCT_ID = ? and not exists (select 1 from PRODUCTSIZEPERSUPPRODUCT PSSP join SUPPLIERPRODUCT SP"
				+ " on SP.SUPPLIERPRODUCT_ID = PSSP.SUPPLIERPRODUCT_ID where PSSP.PRODUCT_ID = PS.PRODUCT_ID and PSSP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID"
				+ " and SP.SUPPLIER_ID = ? and (? = 'Y' or SP.SUPPLIERPRODUCT_ID <> ?)) order by PS.SEQUENCENUMBER", this::read,
				productID, supplierID, checkAlreadyUsed, supplierProductID);
	}

	/**
	 * The sizes of the product for the web: those in the customer's product list (all product sizes
	 * when the list has the size star), with descriptions in the web user's language;
	 * webUserSizeSelection 1 leaves out the size star.
	 */
	public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, WebLanguagesDTO languages, long sizeStarID, int webUserSizeSelection)
			throws ServerArchipelException {
		// The two language IDs are bound first because the description subselect precedes the
		// where clause. webUserSizeSelection 1 drops the size star, while any other value keeps
		// it. A product list row for the size star matches every size of the product. Only active
		// sizes are listed.
		return BillingSql.list("select PS.SIZEDEFINITION_ID, S.CODE, " + getCFsDescriptionSubSelectForWeb("S.SIZEDEFINITION_ID", "SIZEDEFINITION")
				+ " from PRODUCTSIZE PS join SIZEDEFINITION S on S.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where PS.PRODUCT_ID = ? and PS.ACTIVE = 'Y'"
				+ " and (? <> 1 or PS.SIZEDEFINITION_ID <> ?) and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PS.PRODUCT_ID"
				+ " and (PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)) order by PS.SEQUENCENUMBER", rs -> {
					ProductSize size = new ProductSize(rs.getLong(1));
					size.setCode(rs.getString(2));
					size.setDescription(rs.getString(3));
					return size;
				}, languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), productID, webUserSizeSelection, sizeStarID, customerID, sizeStarID);
	}

	/**
	 * The sizes of the product in the customer's product list active on the date, for the
	 * distribution point (or department) when given.
	 */
	public ArrayList<ProductSize> getProductSizeFromCPL(long customerID, long productID, long distributionPointID, long departmentID, Date date) throws ServerArchipelException {
		// The date must fall between DATEACTIVE and DATEINACTIVE inclusive. Here a distribution
		// point or department of 0 or less disables its test, so 0 means no such filter. With a
		// positive ID, the size must appear in a product list row linked to that distribution
		// point, or to a distribution point of that department.
		return BillingSql.list(SELECT + " where PS.PRODUCT_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PS.PRODUCT_ID"
				+ " and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE)"
				+ " and (? <= 0 or exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLPD join PRODUCTLISTPERCUSTOMER PLPC2 on PLPC2.PRODUCTLISTPERCUSTOMER_ID = PLPD.PRODUCTLISTPERCUSTOMER_ID"
				+ " where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPC2.PRODUCT_ID = PS.PRODUCT_ID and PLPC2.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID))"
				+ " and (? <= 0 or exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLPD join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				+ " join PRODUCTLISTPERCUSTOMER PLPC3 on PLPC3.PRODUCTLISTPERCUSTOMER_ID = PLPD.PRODUCTLISTPERCUSTOMER_ID where DP.DEPARTMENT_ID = ?"
				+ " and PLPC3.PRODUCT_ID = PS.PRODUCT_ID and PLPC3.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID)) order by PS.SEQUENCENUMBER", this::read,
				productID, customerID, date, distributionPointID, distributionPointID, departmentID, departmentID);
	}

	private ProductSize read(ResultSet rs) throws SQLException {
		// Columns follow SELECT. The product is an ID-only reference and the size billing group is
		// a reference built from column 7.
		ProductSize size = new ProductSize(rs.getLong(1));
		size.setCode(rs.getString(2));
		size.setLegacySizeCode(rs.getString(3));
		size.setProduct(new Product(rs.getLong(4)));
		size.setSequenceNumber(rs.getShort(5));
		size.setPackingAmount(rs.getLong(6));
		size.setMySizeBillingGroup(PDRowSupport.ref(rs, 7, SizeBillingGroup::new));
		size.setTheoreticalWeight(rs.getDouble(8));
		size.setSquareMeters(rs.getDouble(9));
		size.setActive("Y".equals(rs.getString(10)));
		size.setSpecialSize("Y".equals(rs.getString(11)));
		size.setSystemUserID(rs.getLong(12));
		size.setTimestamp(rs.getTimestamp(13));
		// Marks each size built here as one defined in PRODUCTSIZE.
		size.setProductSizeDefined(true);
		return size;
	}

	/**
	 * Copies every loaded field except the ID and product, which the lookup in load already
	 * matched.
	 */
	private static void copy(ProductSize from, ProductSize to) {
		to.setCode(from.getCode());
		to.setLegacySizeCode(from.getLegacySizeCode());
		to.setSequenceNumber(from.getSequenceNumber());
		to.setPackingAmount(from.getPackingAmount());
		to.setMySizeBillingGroup(from.getMySizeBillingGroup());
		to.setTheoreticalWeight(from.getTheoreticalWeight());
		to.setSquareMeters(from.getSquareMeters());
		to.setActive(from.isActive());
		to.setSpecialSize(from.isSpecialSize());
		to.setSystemUserID(from.getSystemUserID());
		to.setTimestamp(from.getTimestamp());
	}

	@Override
	protected long getParentID(PersistentObject po) {
		Product product = ((ProductSize) po).getProduct();
		// -1 when the size has no product. remove(po) binds this value as PRODUCT_ID.
		return product == null ? -1 : product.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Identifies the size by its code.
		return "ProductSize " + ((ProductSize) po).getCode();
	}
}
