/*
 * Maps rows of table REPAIRTYPE to RepairType objects and keeps their translated descriptions in
 * REPAIRTYPE_DESC through a DescriptionObjectPDHelper. Each load path reads the main row and then
 * the descriptions of that type, and create and store write the descriptions after the main row,
 * so the two tables change together. The helper is bound to its table in postConstruct, which must
 * run before any load or store. The named queries build on select, which adds the descriptions to
 * every type it returns.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDRepairType extends PersistenceDelegate<RepairType> {

	/**
	 * The column order shared by CREATE, STORE, LOAD, readRow and bindRow; CATEGORY comes after
	 * TIMESTAMP in all of them.
	 */
	private static final String COLUMNS = "DEFAULTFOR, DEFAULTTIME, CODE, SYSTEMUSER_ID, TIMESTAMP, CATEGORY";

	/**
	 * Reads and writes the description rows of each repair type, keyed by its ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDRepairType(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// Seven placeholders: the new ID followed by the six columns of COLUMNS.
		CREATE = "insert into REPAIRTYPE (REPAIRTYPE_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		STORE = "update REPAIRTYPE set DEFAULTFOR = ?, DEFAULTTIME = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CATEGORY = ? where REPAIRTYPE_ID = ?";
		LOAD = "select " + COLUMNS + " from REPAIRTYPE where REPAIRTYPE_ID = ?";
		REMOVE = "delete from REPAIRTYPE where REPAIRTYPE_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Binds the helper to the REPAIRTYPE_DESC table; Spring runs this after constructor
		// injection, before the bean is used.
		pdDescriptionObject.initialize("REPAIRTYPE_DESC");
	}

	@Override
	public ArrayList<RepairType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RepairType> list = new ArrayList<>();
		try {
			String sqlStatement = "select REPAIRTYPE_ID, " + COLUMNS + " from REPAIRTYPE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by REPAIRTYPE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairType obj = new RepairType(rs.getLong(1));
				readRow(rs, obj, 2);
				// Descriptions take one more query per type, so a collection of n types costs n +
				// 1 queries.
				obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "REPAIRTYPE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairType obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
			// Descriptions are read only after the main row is found; a missing row leaves through
			// the 1403 exception first.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, RepairType obj, int idx) throws SQLException {
		// Reads the six values in COLUMNS order and returns the next index, 7 when started at 1.
		obj.setDefaultFor(rs.getInt(idx++));
		obj.setDefaultTime(rs.getInt(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		obj.setCategory(rs.getInt(idx++));
		return idx;
	}

	/**
	 * Binds in the same order as the STORE set list, so started at 1 it returns 7, the key
	 * placeholder.
	 */
	private int bindRow(PreparedStatement stmt, RepairType obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getDefaultFor());
		stmt.setInt(idx++, obj.getDefaultTime());
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		// The write time is the current clock and the user is the caller's, not those on the
		// object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(idx++, obj.getCategory());
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, RepairType obj, long sysUserID) throws Exception {
		// The new key is fetched before binding and fills placeholder 1.
		long id = getTableNextID(Transaction.getConnection(), "REPAIRTYPE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		// Descriptions are written under the new ID after the insert, so they refer to an existing
		// repair type.
		pdDescriptionObject.storeDescriptions(id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RepairType obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		// Reached only when the update hit a row; a missing row throws before any description is
		// written.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	private ArrayList<RepairType> select(String where, Object... params) throws ServerArchipelException {
		// First collects the types with their main columns, then loads descriptions for each in a
		// second pass.
		ArrayList<RepairType> list = BillingSql.list("select REPAIRTYPE_ID, " + COLUMNS + " from REPAIRTYPE where " + where, rs -> {
			RepairType rt = new RepairType(rs.getLong(1));
			readRow(rs, rt, 2);
			return rt;
		}, params);
		for (RepairType rt : list) {
			try {
				// An SQLException while loading one type's descriptions goes to
				// ExceptionHandlerServer.handle instead of leaving the method directly.
				rt.setAllDescriptions(pdDescriptionObject.loadDescriptions(rt.getID()));
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}

	/** The repair types that are the default for something (DEFAULTFOR set). */
	public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException {
		// DEFAULTFOR above 0 selects the types that are a default for something; inactive ones are
		// left out.
		return select("DEFAULTFOR > 0 and ACTIVE = 'Y' order by CODE");
	}

	/** The active repair types added automatically, for the business unit (or for all units) and for the item's customer (or any customer). */
	public ArrayList getAllAutoAddRepairTypes(long uniqueItemID, long businessUnitID) throws ServerArchipelException {
		// A type with no business unit link applies to every unit, while a linked type must be
		// linked to this unit. CUSTOMER_ID must be null or equal the related customer of the item.
		return select("ACTIVE = 'Y' and AUTOADD = 'Y' and (CUSTOMER_ID is null or CUSTOMER_ID = (select UI.RELATEDCUSTOMER_ID from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?))"
				+ " and (not exists (select 1 from REPAIRTYPESPERBU B where B.REPAIRTYPE_ID = REPAIRTYPE.REPAIRTYPE_ID)"
				+ " or exists (select 1 from REPAIRTYPESPERBU B where B.REPAIRTYPE_ID = REPAIRTYPE.REPAIRTYPE_ID and B.BUSINESSUNIT_ID = ?)) order by CODE", uniqueItemID, businessUnitID);
	}

	/** The active repair types of the repair pointer, linked to the business unit. */
	public ArrayList<RepairType> getCollectionForRepairPointer(long businessUnitID) throws ServerArchipelException {
		// Unlike the automatic-add query, a type without any business unit link is not returned
		// here.
		return select("ACTIVE = 'Y' and REPAIRPOINTER = 'Y' and exists (select 1 from REPAIRTYPESPERBU B where B.REPAIRTYPE_ID = REPAIRTYPE.REPAIRTYPE_ID and B.BUSINESSUNIT_ID = ?) order by CODE",
				businessUnitID);
	}

	/** The active repair types of the category. */
	public ArrayList getCollectionForCombo(int category) throws ServerArchipelException {
		return select("ACTIVE = 'Y' and CATEGORY = ? order by CODE", category);
	}

	/** The active repair types of the category for the selection type. */
	public ArrayList getCollectionForCombo(int category, Integer selection) throws ServerArchipelException {
		return select("ACTIVE = 'Y' and CATEGORY = ? and SELECTIONTYPE = ? order by CODE", category, selection);
	}

	/** The active repair types of the repair usage in their usage sequence. */
	public List<RepairType> getRepairTypesForComboByRepairUsage(int repairUsage) throws ServerArchipelException {
		return select("ACTIVE = 'Y' and REPAIRUSAGE = ? order by USAGESEQUENCENUMBER, CODE", repairUsage);
	}

	/** True when a repair type matches the criteria (usage, usage sequence number and the ID to leave out). */
	public boolean isUsageSequenceNumberAlreadyUsed(SelectionCriteria sc) throws ServerArchipelException {
		// Loads the full collection, descriptions included, only to test whether it is empty.
		return !getCollection(sc).isEmpty();
	}
}
