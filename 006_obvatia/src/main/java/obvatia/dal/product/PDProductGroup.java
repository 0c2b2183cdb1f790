/*
 * Reads and writes product groups in PRODUCTGROUP, with their descriptions kept in
 * PRODUCTGROUP_DESC through a description helper. The constructor sets the insert, load, update
 * and delete statements. The base class prepares them and hands them to create, store and
 * loadInfo, which bind values in the exact column order of those statements. readDataIntoObject
 * maps a row back by that same order. Create and store write the row first and then the
 * descriptions under the same ID, and full loads read each group's descriptions separately.
 * Lighter queries build ID-and-code groups through minimal, some adding a description or a tax
 * group from extra columns.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Product groups with their turnover groups and defaults for new products.
 */
@Repository
public class PDProductGroup extends PersistenceDelegate<ProductGroup> {

	/**
	 * Description helper for this table. It is configured once in initialize and then used by
	 * every description load and store below.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Fills in the SQL texts the base class works with. TABLE_FIELDS lists 30 columns, which is
	 * why CREATE asks getParams for 30 placeholders. STORE sets the 29 non-key columns and takes
	 * PRODUCTGROUP_ID as its 30th parameter.
	 */
	public PDProductGroup(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "PRODUCTGROUP_ID, ACTIVE, ACTIVITY_ID, ADVANCETURNOVERGROUP_ID, CODE, CORRECTIONOVERDELIVERIES, CORRECTIONSHORTAGES, CORRECTIONSTURNOVERGROUP_ID, DEFACTIVE, DEFEXCLUDECORROVERDELIVERIES, DEFEXCLUDECORRSHORTAGES, DEFLEGACYCODE, INSERTALLPD, LEGACYPRODUCTGROUPCODE, LOSSTURNOVERGROUP_ID, PLANTDEPARTMENT_ID, PRICECHECK, RENTNOTRETTURNOVERGROUP_ID, RENTTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, TAXGROUP_ID, WASHCOGTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, ALLOWBUNDLESORT, FIXEDSTOCKROOM, PRODUCTGROUPBM6_ID, SOILRECEIVINGPLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRODUCTGROUP (" + TABLE_FIELDS + ") values (" + getParams(30) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
		STORE = "update PRODUCTGROUP set ACTIVE = ?, ACTIVITY_ID = ?, ADVANCETURNOVERGROUP_ID = ?, CODE = ?, CORRECTIONOVERDELIVERIES = ?, CORRECTIONSHORTAGES = ?, CORRECTIONSTURNOVERGROUP_ID = ?, DEFACTIVE = ?, DEFEXCLUDECORROVERDELIVERIES = ?, DEFEXCLUDECORRSHORTAGES = ?, DEFLEGACYCODE = ?, INSERTALLPD = ?, LEGACYPRODUCTGROUPCODE = ?, LOSSTURNOVERGROUP_ID = ?, PLANTDEPARTMENT_ID = ?, PRICECHECK = ?, RENTNOTRETTURNOVERGROUP_ID = ?, RENTTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, SALESTURNOVERGROUP_ID = ?, TAXGROUP_ID = ?, WASHCOGTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, ALLOWBUNDLESORT = ?, FIXEDSTOCKROOM = ?, PRODUCTGROUPBM6_ID = ?, SOILRECEIVINGPLANTDEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ?";
		REMOVE = "delete from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
		TABLENAME = "PRODUCTGROUP";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Passes the description table name to the helper once, after the container has built and
	 * injected this bean, so it is done before any repository method touches descriptions.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("PRODUCTGROUP_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ProductGroup obj, long sysUserID) throws Exception {
		// The new ID is drawn from getTableNextID before binding, because it is the first insert
		// column, it is the key for the descriptions and it is the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "PRODUCTGROUP"));
		// Values follow TABLE_FIELDS position by position, ending with the acting user and the
		// current time for SYSTEMUSER_ID and TIMESTAMP. Adding or moving a column means changing
		// TABLE_FIELDS, STORE, this call, store and readDataIntoObject together.
		BillingSql.bind(stmt, obj.getID(), obj.isActive(), PDRowSupport.id(obj.getActivity()), PDRowSupport.id(obj.getAdvanceTurnoverGroup()), obj.getCode(), obj.isCorrectionOverDeliveries(), obj.isCorrectionShortages(), PDRowSupport.id(obj.getCorrectionsTurnoverGroup()), obj.isDefActive(), obj.isDefExcludeCorrOverDeliveries(), obj.isDefExcludeCorrShortages(), obj.isDefLegacyCode(), obj.isInsertAllPD(), obj.getLegacyProductGroupCode(), PDRowSupport.id(obj.getLossTurnoverGroup()), PDRowSupport.id(obj.getPlantDepartment()), obj.getPriceCheck(), PDRowSupport.id(obj.getRentNotRetTurnoverGroup()), PDRowSupport.id(obj.getRentTurnoverGroup()), PDRowSupport.id(obj.getReplacementTurnoverGroup()), PDRowSupport.id(obj.getSalesTurnoverGroup()), PDRowSupport.id(obj.getTaxGroup()), PDRowSupport.id(obj.getWashCOGTurnoverGroup()), PDRowSupport.id(obj.getWashTurnoverGroup()), obj.isAllowBundleSort(), obj.isFixedStockroom(), PDRowSupport.id(obj.getProductGroupBM6()), PDRowSupport.id(obj.getSoilReceivingPlantDepartment()), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the row insert has run, keyed by the ID just
		// assigned.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductGroup obj, long sysUserID) throws Exception {
		// Same order as create minus the leading ID, which goes last here to fill the where clause
		// of STORE.
		BillingSql.bind(stmt, obj.isActive(), PDRowSupport.id(obj.getActivity()), PDRowSupport.id(obj.getAdvanceTurnoverGroup()), obj.getCode(), obj.isCorrectionOverDeliveries(), obj.isCorrectionShortages(), PDRowSupport.id(obj.getCorrectionsTurnoverGroup()), obj.isDefActive(), obj.isDefExcludeCorrOverDeliveries(), obj.isDefExcludeCorrShortages(), obj.isDefLegacyCode(), obj.isInsertAllPD(), obj.getLegacyProductGroupCode(), PDRowSupport.id(obj.getLossTurnoverGroup()), PDRowSupport.id(obj.getPlantDepartment()), obj.getPriceCheck(), PDRowSupport.id(obj.getRentNotRetTurnoverGroup()), PDRowSupport.id(obj.getRentTurnoverGroup()), PDRowSupport.id(obj.getReplacementTurnoverGroup()), PDRowSupport.id(obj.getSalesTurnoverGroup()), PDRowSupport.id(obj.getTaxGroup()), PDRowSupport.id(obj.getWashCOGTurnoverGroup()), PDRowSupport.id(obj.getWashTurnoverGroup()), obj.isAllowBundleSort(), obj.isFixedStockroom(), PDRowSupport.id(obj.getProductGroupBM6()), PDRowSupport.id(obj.getSoilReceivingPlantDepartment()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means there is no group with this ID. It is reported as an SQLException
		// with vendor code 1403, and the descriptions are then not written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductGroup obj) throws Exception {
		// LOAD has a single placeholder, the group ID.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same 1403 SQLException that store uses, rather than leaving
			// the object half-filled.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions come from a separate query after the result set is closed.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	/**
	 * Reads columns by position starting at idx and returns the index after the last one read.
	 * Starting at 1, the 30 columns are read and 31 is returned.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ProductGroup obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Flag columns become true only for exactly "Y". Null or any other value gives false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setActivity(PDRowSupport.ref(rs, idx++, Activity::new));
		obj.setAdvanceTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setCode(rs.getString(idx++));
		obj.setCorrectionOverDeliveries("Y".equals(rs.getString(idx++)));
		obj.setCorrectionShortages("Y".equals(rs.getString(idx++)));
		obj.setCorrectionsTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setDefActive("Y".equals(rs.getString(idx++)));
		obj.setDefExcludeCorrOverDeliveries("Y".equals(rs.getString(idx++)));
		obj.setDefExcludeCorrShortages("Y".equals(rs.getString(idx++)));
		obj.setDefLegacyCode("Y".equals(rs.getString(idx++)));
		obj.setInsertAllPD("Y".equals(rs.getString(idx++)));
		obj.setLegacyProductGroupCode(rs.getString(idx++));
		obj.setLossTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setPlantDepartment(PDRowSupport.ref(rs, idx++, PlantDepartment::new));
		// PRICECHECK is read as a number, not as a Y/N flag.
		obj.setPriceCheck(rs.getInt(idx++));
		obj.setRentNotRetTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setRentTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setReplacementTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setSalesTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setTaxGroup(PDRowSupport.ref(rs, idx++, TaxGroup::new));
		obj.setWashCOGTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setWashTurnoverGroup(PDRowSupport.ref(rs, idx++, TurnoverGroup::new));
		obj.setAllowBundleSort("Y".equals(rs.getString(idx++)));
		obj.setFixedStockroom("Y".equals(rs.getString(idx++)));
		obj.setProductGroupBM6(PDRowSupport.ref(rs, idx++, ProductGroupBM6::new));
		obj.setSoilReceivingPlantDepartment(PDRowSupport.ref(rs, idx++, PlantDepartment::new));
		// The last two columns are the audit pair written by create and store.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<ProductGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria there is no where clause and every group is returned, ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<ProductGroup> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PRODUCTGROUP" + (where == null ? "" : " where " + where) + " order by PRODUCTGROUP_ID");
			// Criteria values are bound only when a where clause was built from them.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					ProductGroup obj = new ProductGroup();
					readDataIntoObject(rs, obj, 1);
					// Each group's descriptions cost one more query, so this grows with the number
					// of rows.
					obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Failures go to the shared handler. If it returns instead of throwing, the groups
			// read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing in finally releases the statement on both the success and the failure path.
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Only the properties "code" and "active" map to a column, qualified with the table name. Any
	 * other name, including null, throws IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if ("code".equals(property)) {
			return "PRODUCTGROUP.CODE";
		} else if ("active".equals(property)) {
			return "PRODUCTGROUP.ACTIVE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/** The product group of the product with ID and code only, or null. */
	public ProductGroup getProductGroupForProduct(long productID) throws ServerArchipelException {
		// Joins through PRODUCT so the group is found from the product's PRODUCTGROUP_ID. minimal
		// fills only the ID and the code.
		return BillingSql.first("select PG.PRODUCTGROUP_ID, PG.CODE from PRODUCTGROUP PG join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where P.PRODUCT_ID = ?",
				rs -> minimal(rs), productID);
	}

	/** The group with ID, code and descriptions only, or null. */
	public ProductGroup getMinimalProductGroupInfo(long productGroupID) throws ServerArchipelException {
		ProductGroup group = BillingSql.first("select PRODUCTGROUP_ID, CODE from PRODUCTGROUP where PRODUCTGROUP_ID = ?", rs -> minimal(rs), productGroupID);
		// Descriptions are fetched only when the group exists, so a missing group costs one query
		// and yields null.
		if (group != null) {
			group.setAllDescriptions(getAllDescriptions(productGroupID));
		}
		return group;
	}

	public String getDescription(long productGroupID, long languageID) throws ServerArchipelException {
		return BillingSql.stringValue("select DESCRIPTION from PRODUCTGROUP_DESC where PRODUCTGROUP_ID = ? and LANGUAGE_ID = ?", productGroupID, languageID);
	}

	public Collection<DescriptionObject> getAllDescriptions(long productGroupID) throws ServerArchipelException {
		// An SQLException is passed to the handler. If the handler returns, the caller gets an
		// empty list rather than null.
		try {
			return pdDescriptionObject.loadDescriptions(productGroupID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		}
	}

	/** The active groups with their description in the language and their tax group. */
	public ArrayList<ProductGroup> getProductGroupsForExportToIndaut(long languageID) throws ServerArchipelException {
		// Left outer join keeps groups that have no description in the requested language; their
		// description comes back null. The language test sits in the join condition rather than
		// the where clause, because a where test on PGD would drop those groups. Only active
		// groups are listed, ordered by code.
		return BillingSql.list("select PG.PRODUCTGROUP_ID, PG.CODE, PGD.DESCRIPTION, PG.TAXGROUP_ID from PRODUCTGROUP PG left outer join PRODUCTGROUP_DESC PGD"
				+ " on PGD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PGD.LANGUAGE_ID = ? where PG.ACTIVE = 'Y' order by PG.CODE", rs -> {
					ProductGroup group = minimal(rs);
					group.setDescription(rs.getString(3));
					// Column 4 carries only the tax group's ID, so the tax group is a reference
					// holding just that ID.
					group.setTaxGroup(PDRowSupport.ref(rs, 4, TaxGroup::new));
					return group;
				}, languageID);
	}

	/** The special charges that apply to products of the group (SPECIALCHARGEPERPRODUCTGROUP). */
	public List<SpecialCharge> getSpecialChargesForProductGroup(long productGroupID) throws ServerArchipelException {
		// Each special charge is built from its ID alone.
		return BillingSql.list("select SPECIALCHARGE_ID from SPECIALCHARGEPERPRODUCTGROUP where PRODUCTGROUP_ID = ?", rs -> new SpecialCharge(rs.getLong(1)), productGroupID);
	}

	/** The groups of the products in the customer's product list, described in the web language. */
	public ArrayList<ProductGroup> getCollectionForCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException {
		// distinct is needed because the join yields one row per product in the customer's list,
		// so a group with three listed products would otherwise appear three times. The
		// description subselect sits in the select list ahead of the where clause, so the two
		// language IDs are bound before customerID.
		return BillingSql.list("select distinct PG.PRODUCTGROUP_ID, PG.CODE, " + getCFsDescriptionSubSelectForWeb("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
				+ " from PRODUCTGROUP PG join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCT_ID = P.PRODUCT_ID"
				+ " where PLPC.CUSTOMER_ID = ? order by PG.CODE", rs -> {
					ProductGroup group = minimal(rs);
					group.setDescription(rs.getString(3));
					return group;
				}, languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), customerID);
	}

	/**
	 * Shared row mapper for queries whose first two columns are the group ID and code.
	 */
	private static ProductGroup minimal(ResultSet rs) throws SQLException {
		ProductGroup group = new ProductGroup(rs.getLong(1));
		group.setCode(rs.getString(2));
		return group;
	}

	/** The whole product group of the product (with its descriptions), or null. */
	public ProductGroup getProductGroupInfoForProduct(long productID) throws ServerArchipelException {
		// readDataIntoObject reads by position, so the select list must keep TABLE_FIELDS order.
		ProductGroup group = BillingSql.first("select " + getTableFields("PG") + " from PRODUCTGROUP PG join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where P.PRODUCT_ID = ?",
				rs -> {
					ProductGroup pg = new ProductGroup();
					readDataIntoObject(rs, pg, 1);
					return pg;
				}, productID);
		if (group != null) {
			// Descriptions are added only when the product has a group, using the ID read from the
			// row.
			group.setAllDescriptions(getAllDescriptions(group.getID()));
		}
		return group;
	}
}
