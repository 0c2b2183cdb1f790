/*
 * Reads and writes size definitions in SIZEDEFINITION, and keeps their language descriptions in
 * SIZEDEFINITION_DESC through the injected description helper. It also answers size queries that
 * join product sizes, customer product lists, stock and supplier tables. The constructor fills the
 * base class's SQL strings, and the base hands these back as prepared statements to create, store
 * and loadInfo. The full-row selects here read through readDataIntoObject, so they all share the
 * column order of TABLE_FIELDS. The ID of the size star is looked up on demand and kept in a field
 * for later calls.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Size definitions (SIZEDEFINITION); the size with code * (the size star) stands for any size.
 */
@Repository
public class PDSizeDefinition extends PersistenceDelegate<SizeDefinition> {

	/**
	 * Shared helper for the description table; initialize must point it at SIZEDEFINITION_DESC
	 * before any description is stored or loaded.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Cached ID of the size star, where -1 means not yet found; volatile makes an ID written by
	 * one thread visible to the others.
	 */
	private volatile long sizeStarID = -1;

	public PDSizeDefinition(DescriptionObjectPDHelper pdDescriptionObject) {
		// This column order is the order create binds and readDataIntoObject reads, so the three
		// must change together.
		TABLE_FIELDS = "SIZEDEFINITION_ID, CODE, LEGACYSIZECODE, SIZEBILLINGGROUP_ID, USEDFOREMBLEM, LENGTH, SORTADDRESS, STANDARDLENGTH, UNFINISHEDSIZEDEFINITION_ID, WIDTH, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(12) gives one placeholder per TABLE_FIELDS column, so the count must follow
		// any added column.
		CREATE = "insert into SIZEDEFINITION (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SIZEDEFINITION where SIZEDEFINITION_ID = ?";
		// The eleven set columns come first and the ID comes last, which is the order store binds
		// them in.
		STORE = "update SIZEDEFINITION set CODE = ?, LEGACYSIZECODE = ?, SIZEBILLINGGROUP_ID = ?, USEDFOREMBLEM = ?, LENGTH = ?, SORTADDRESS = ?, STANDARDLENGTH = ?, UNFINISHEDSIZEDEFINITION_ID = ?, WIDTH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_ID = ?";
		REMOVE = "delete from SIZEDEFINITION where SIZEDEFINITION_ID = ?";
		TABLENAME = "SIZEDEFINITION";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// Runs after construction and injection, so the helper knows its table before any
		// repository method uses it.
		pdDescriptionObject.initialize("SIZEDEFINITION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, SizeDefinition obj, long sysUserID) throws Exception {
		// The ID is taken before binding because it is the first insert value and also the key for
		// the descriptions and the link row written after.
		obj.setID(getTableNextID(Transaction.getConnection(), "SIZEDEFINITION"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getLegacySizeCode(), PDRowSupport.id(obj.getSizeBillingGroup()), obj.isUsedForEmblem(), obj.getLength(), obj.getSortAddress(), obj.isStandardLength(), PDRowSupport.id(obj.getUnfinishedSizeDefinition()), obj.getWidth(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only once the size row exists, under its new ID.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		// the link row that work order lines keep of the size, as the product writes its own
		BillingSql.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID) values (?, ?, ?)", obj.getID(), obj.getCode(), obj.getID());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SizeDefinition obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getLegacySizeCode(), PDRowSupport.id(obj.getSizeBillingGroup()), obj.isUsedForEmblem(), obj.getLength(), obj.getSortAddress(), obj.isStandardLength(), PDRowSupport.id(obj.getUnfinishedSizeDefinition()), obj.getWidth(), sysUserID, PDRowSupport.now(), obj.getID());
		// A zero update count means no row has this ID; the exception is thrown before
		// descriptions are written, so nothing is stored for a missing size.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeDefinition obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises an SQLException, so obj is never left filled with defaults as
			// if it had been found.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	/**
	 * Reads the columns in TABLE_FIELDS order starting at idx and returns the index after the last
	 * one, so a call from 1 returns 13. The two flags are true only for the exact text "Y"; null
	 * or any other value reads as false. Billing group and unfinished size become ID-only
	 * references through PDRowSupport.ref.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, SizeDefinition obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setLegacySizeCode(rs.getString(idx++));
		obj.setSizeBillingGroup(PDRowSupport.ref(rs, idx++, SizeBillingGroup::new));
		obj.setUsedForEmblem("Y".equals(rs.getString(idx++)));
		obj.setLength(rs.getString(idx++));
		obj.setSortAddress(rs.getString(idx++));
		obj.setStandardLength("Y".equals(rs.getString(idx++)));
		obj.setUnfinishedSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setWidth(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<SizeDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria selects every size. Bind variables are set only when a where clause was
		// added, which keeps the placeholder count in step with the SQL.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<SizeDefinition> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SIZEDEFINITION" + (where == null ? "" : " where " + where) + " order by SIZEDEFINITION_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					SizeDefinition obj = new SizeDefinition();
					readDataIntoObject(rs, obj, 1);
					// Descriptions are loaded per row, which costs one extra query for each size
					// returned.
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list filled so far is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	public static final String SIZE_STAR_CODE = "*";

	/** @return the ID of the size star (code *), -1 when there is none */
	public long getSizeStarID() throws ServerArchipelException {
		// Any non-positive cached value repeats the lookup, so every call queries again until a
		// star row exists. Once found, the ID is kept for the life of this repository, so a star
		// created or re-keyed later is not seen.
		if (sizeStarID <= 0) {
			long id = BillingSql.longValue("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", SIZE_STAR_CODE);
			// Any non-positive query result is stored as -1, the value documented for no star.
			sizeStarID = id > 0 ? id : -1;
		}
		return sizeStarID;
	}

	/** The special size, charged separately, is the size star. */
	public long getSpecialSizeID() throws ServerArchipelException {
		return getSizeStarID();
	}

	public String getSizeDefinitionCode(long sizeDefinitionID) throws ServerArchipelException {
		return BillingSql.stringValue("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", sizeDefinitionID);
	}

	public String getDescription(long sizeDefinitionID, long languageID) throws ServerArchipelException {
		return BillingSql.stringValue("select DESCRIPTION from SIZEDEFINITION_DESC where SIZEDEFINITION_ID = ? and LANGUAGE_ID = ?", sizeDefinitionID, languageID);
	}

	public Collection<DescriptionObject> getAllDescriptions(long sizeDefinitionID) throws ServerArchipelException {
		try {
			return pdDescriptionObject.loadDescriptions(sizeDefinitionID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		}
	}

	/** Fills only code and descriptions of the size. */
	public void loadSizeDefinitionCodeAndDescription(SizeDefinition size) throws ServerArchipelException {
		// Runs two separate queries; all other fields of size keep whatever they held before.
		size.setCode(getSizeDefinitionCode(size.getID()));
		size.setAllDescriptions(getAllDescriptions(size.getID()));
	}

	/** Marks the sizes the product has a product size for (including the size star's use). */
	public void loadProductAllSizeDefined(List<SizeDefinition> sizes, long customerID, long productID) throws ServerArchipelException {
		// All product-size IDs of the product are fetched once, and each given size is marked by
		// whether its ID is in that list; contains compares the boxed Long values by equals.
		List<Long> defined = BillingSql.list("select SIZEDEFINITION_ID from PRODUCTSIZE where PRODUCT_ID = ?", rs -> rs.getLong(1), productID);
		for (SizeDefinition size : sizes) {
			size.setProductSizeDefined(defined.contains(size.getID()));
		}
	}

	/**
	 * The sizes of the product when the customer's product list has the product with the size
	 * star: all its product sizes.
	 */
	public ArrayList<SizeDefinition> getAllSizesFromProductSizeWhenPlpcSizeStarExists(long customerID, long productID) throws ServerArchipelException {
		// Rows come back only when the customer's product list has a row for this product with the
		// size star's ID, and then the list is all of the product's sizes in PRODUCTSIZE sequence.
		// With no star the bound ID is -1.
		return BillingSql.list("select " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " where PS.PRODUCT_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PS.PRODUCT_ID"
				+ " and PLPC.SIZEDEFINITION_ID = ?) order by PS.SEQUENCENUMBER", this::read, productID, customerID, getSizeStarID());
	}

	/** The sizes of the customer's product list for the product active on the date. */
	public ArrayList<SizeDefinition> getAllSizesFromPlpcWhenSizeStarNotExists(long customerID, long productID, Date date) throws ServerArchipelException {
		// distinct collapses a size listed on several product-list rows. The between test includes
		// both ends, so a row matches on its DATEACTIVE and on its DATEINACTIVE day.
		return BillingSql.list("select distinct " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTLISTPERCUSTOMER PLPC on PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE order by S.CODE", this::read,
				customerID, productID, date);
	}

	/** The sizes of the product in stock at the stock room location. */
	public ArrayList<SizeDefinition> getAllStockRoomSize(long stockRoomLocationID, long productID) throws ServerArchipelException {
		// Through the three joins one size can appear under many stock quantities; distinct
		// reduces this to one row per size, ordered by code.
		return BillingSql.list("select distinct " + getTableFields("S") + " from SIZEDEFINITION S join STOCKDEFINITIONPERITEM SDI on SDI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID join STOCKQUANTITY SQ on SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID"
				+ " where SQ.STOCKROOMLOCATION_ID = ? and SDI.PRODUCT_ID = ? order by S.CODE", this::read, stockRoomLocationID, productID);
	}

	/**
	 * The sizes a product can be converted to: its product sizes, or for a customer (customerField
	 * naming the PRODUCTLISTPERCUSTOMER column that holds the customer) only those the customer
	 * has in its product list.
	 */
	public ArrayList<ProductSize> getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException {
		// customerField is spliced into the SQL text, so only a name made of word characters is
		// used. With no customer, a null field or any other text, such as one with a dot, the
		// product-size query runs instead. That branch orders by sequence number, while the
		// product-list branch orders by code.
		if (customerID <= 0 || customerField == null || !customerField.matches("\\w+")) {
			return BillingSql.list("select " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
					+ " where PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER", this::readProductSize, productID);
		}
		return BillingSql.list("select distinct " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTLISTPERCUSTOMER PLPC on PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " where PLPC." + customerField + " = ? and PLPC.PRODUCT_ID = ? order by S.CODE", this::readProductSize, customerID, productID);
	}

	private ProductSize readProductSize(ResultSet rs) throws SQLException {
		// The ProductSize is filled through the SizeDefinition row reader, so only size definition
		// columns are set on it.
		ProductSize size = new ProductSize();
		readDataIntoObject(rs, size, 1);
		return size;
	}

	/** The size of the product that the supplier product size is delivered as, or null. */
	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
		// The query has no order, so when several rows match, which one comes first is left to the
		// database.
		return BillingSql.first("select " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTSIZEPERSUPPRODUCT PSSP on PSSP.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " where PSSP.PRODUCT_ID = ? and PSSP.AGGSUPPLIERPRODUCTSIZE_ID = ?", this::read, productID, aggSupplierProductSizeID);
	}

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
		return BillingSql.list("select " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTSIZEPERSUPPRODUCT PSSP on PSSP.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " where PSSP.PRODUCT_ID = ? and PSSP.AGGSUPPLIERPRODUCTSIZE_ID = ? order by S.CODE", this::read, productID, aggSupplierProductSizeID);
	}

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException {
		// distinct is needed because one product size can map to several supplier sizes of the
		// same supplier product.
		return BillingSql.list("select distinct " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTSIZEPERSUPPRODUCT PSSP on PSSP.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSSP.AGGSUPPLIERPRODUCTSIZE_ID where PSSP.PRODUCT_ID = ? and ASPS.AGGSUPPLIERPRODUCT_ID = ?"
				+ " order by S.CODE", this::read, productID, aggSupplierProductID);
	}

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException {
		return BillingSql.list("select distinct " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTSIZEPERSUPPRODUCT PSSP on PSSP.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSSP.AGGSUPPLIERPRODUCTSIZE_ID"
				+ " join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID where PSSP.PRODUCT_ID = ? and ASP.SUPPLIERMODEL_ID = ?"
				+ " order by S.CODE", this::read, productID, supplierModelID);
	}

	/**
	 * The sizes of the customer's product list for the product that have no rent maximum per
	 * wearer (billing method 1, per piece per week) set.
	 */
	public List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long customerID, long productID) throws ServerArchipelException {
		// A null RENTMAXPERWEARER and a zero both count as no maximum, and only rows with
		// BILLINGMETHOD 1 are considered.
		return BillingSql.list("select distinct " + getTableFields("S") + " from SIZEDEFINITION S join PRODUCTLISTPERCUSTOMER PLPC on PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.BILLINGMETHOD = 1 and (PLPC.RENTMAXPERWEARER is null or PLPC.RENTMAXPERWEARER = 0)"
				+ " order by S.CODE", this::read, customerID, productID);
	}

	/** The size billing group of the size, or null. */
	public SizeBillingGroup loadSizeBillingGroupForSpecificSize(long sizeDefinitionID) throws ServerArchipelException {
		// The inner join yields no row, and so null, when the size has no billing group; STANDARD
		// reads as true only for "Y".
		return BillingSql.first("select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD from SIZEBILLINGGROUP SBG join SIZEDEFINITION S on S.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID"
				+ " where S.SIZEDEFINITION_ID = ?", rs -> {
					SizeBillingGroup group = new SizeBillingGroup(rs.getLong(1));
					group.setCode(rs.getString(2));
					group.setStandard("Y".equals(rs.getString(3)));
					return group;
				}, sizeDefinitionID);
	}

	/**
	 * Row mapper for the list queries above; it expects the full size columns from index 1 in
	 * TABLE_FIELDS order, as those queries select them with getTableFields("S").
	 */
	private SizeDefinition read(ResultSet rs) throws SQLException {
		SizeDefinition size = new SizeDefinition();
		readDataIntoObject(rs, size, 1);
		return size;
	}
}
