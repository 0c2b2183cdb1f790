/*
 * Maps invoice line types between the INVOICELINETYPE table and InvoiceLineType objects, and
 * answers the billing lookups built on them. The constructor fills the SQL strings of
 * PersistenceDelegate, and the statements prepared from them come back into loadInfo, create and
 * store. Every read path takes the ID from column 1 and hands the rest of the row to
 * readDataIntoObject from column 2. Yes/no properties are kept as "Y" and "N" strings, and a
 * missing turnover group as SQL NULL. Sub types, translated descriptions, special charges and
 * per-country tax groups are read from their own tables through BillingSql and genericLoadInfo.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineType extends PersistenceDelegate<InvoiceLineType> {

	public PDInvoiceLineType() {
		// The column order here is the contract for the whole class: the ID comes first, then the
		// order in which readDataIntoObject reads and createOrStore binds. A new column must be
		// added in all three places, and also to getParams(12) and STORE.
		TABLE_FIELDS = "INVOICELINETYPE_ID, TYPE, DESCRIPTION, FACTORYDESCRIPTION, TAXTYPE, TURNOVERGROUP_ID, INCLUDEINMINIMUMCALC, INCLUDEPOCHECK, REBILLADJUSTMENT, DEFINESPECIALCHARGE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINETYPE";
		TABLENAME_ID = "INVOICELINETYPE_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINETYPE where INVOICELINETYPE_ID = ?";
		// CREATE takes one placeholder per TABLE_FIELDS column, twelve in all, so the count must
		// follow the column list.
		CREATE = "insert into INVOICELINETYPE (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		// STORE sets the eleven non-ID columns and then takes the ID in the WHERE clause, which is
		// why createOrStore binds the ID last when it is not creating.
		STORE = "update INVOICELINETYPE set TYPE = ?, DESCRIPTION = ?, FACTORYDESCRIPTION = ?, TAXTYPE = ?, TURNOVERGROUP_ID = ?, INCLUDEINMINIMUMCALC = ?, INCLUDEPOCHECK = ?, REBILLADJUSTMENT = ?, DEFINESPECIALCHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETYPE_ID = ?";
		REMOVE = "delete from INVOICELINETYPE where INVOICELINETYPE_ID = ?";
		// Reads the last writer and write time of the row while locking it for the rest of the
		// transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPE where INVOICELINETYPE_ID = ? for update";
	}

	/**
	 * Runs LOAD for the object's ID and fills the object in place, sub types included. When no row
	 * matches, it throws an SQLException with the same code that createOrStore uses for an update
	 * that matched nothing.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineType po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
			// Sub types come from a second query through loadSubTypes, so a line type loaded by ID
			// carries its sub type list, unlike one read by getCollection.
			loadSubTypes(po);
		} finally {
			// Only the result set is closed here; the statement was handed in by the caller and is
			// left open.
			DbUtils.close(rs);
		}
	}

	/**
	 * The loadAll flag is ignored: both variants read the same columns and neither loads sub
	 * types.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineType po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineType po, int idx) throws SQLException {
		// Starting at idx 2, the eleven columns end with idx at 13, which is returned so a caller
		// can go on reading a wider row.
		po.setType(rs.getInt(idx++));
		po.setDescription(rs.getString(idx++));
		po.setFactoryDescription(rs.getString(idx++));
		po.setTaxType(rs.getInt(idx++));
		// getLong gives 0 for NULL, so wasNull, checked right after it, decides between no
		// turnover group and a group holding only its ID.
		long turnoverGroupID = rs.getLong(idx++);
		po.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		// Only an exact "Y" gives true; "N", NULL or any other text gives false.
		po.setIncludeInMinimumCalc("Y".equals(rs.getString(idx++)));
		po.setIncludePOCheck("Y".equals(rs.getString(idx++)));
		po.setRebillAdjustment("Y".equals(rs.getString(idx++)));
		po.setDefineSpecialCharge("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineType po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// On create, the next ID of the table is written into the object before anything is
			// bound, so the object carries the new ID even if the insert then fails.
			id = getTableNextID(Transaction.getConnection(), "INVOICELINETYPE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setInt(idx++, po.getType());
		stmt.setString(idx++, po.getDescription());
		stmt.setString(idx++, po.getFactoryDescription());
		stmt.setInt(idx++, po.getTaxType());
		// A null turnover group is written as SQL NULL, which readDataIntoObject reads back as
		// null.
		if (po.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTurnoverGroup().getID());
		}
		stmt.setString(idx++, po.isIncludeInMinimumCalc() ? "Y" : "N");
		stmt.setString(idx++, po.isIncludePOCheck() ? "Y" : "N");
		stmt.setString(idx++, po.isRebillAdjustment() ? "Y" : "N");
		stmt.setString(idx++, po.isDefineSpecialCharge() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the current local time, not the object's value, and sysUserID replaces
		// the stored user, so every create or store restamps the row.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// On store the twelfth parameter is the WHERE ID. On create the twelve parameters were the
		// ID plus the eleven columns.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row becomes the same SQLException as a failed load; the row
		// count of an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Store passes back 0, which store discards.
		return id;
	}

	/**
	 * Translates a property name to its column name. An unknown property, the ID included, gives
	 * null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "type":
			return "TYPE";
		case "description":
			return "DESCRIPTION";
		case "factoryDescription":
			return "FACTORYDESCRIPTION";
		case "taxType":
			return "TAXTYPE";
		case "turnoverGroup":
			return "TURNOVERGROUP_ID";
		case "includeInMinimumCalc":
			return "INCLUDEINMINIMUMCALC";
		case "includePOCheck":
			return "INCLUDEPOCHECK";
		case "rebillAdjustment":
			return "REBILLADJUSTMENT";
		case "defineSpecialCharge":
			return "DEFINESPECIALCHARGE";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<InvoiceLineType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where means the criteria produced no condition, so the statement is run without
		// binding any variables.
		String where = getSQLWhere(sc);
		// Rows come ordered by ID, and no sub types are loaded, unlike getAllInvoiceLineTypes.
		String sql = "select " + TABLE_FIELDS + " from INVOICELINETYPE" + (where == null ? "" : " where " + where) + " order by INVOICELINETYPE_ID";
		ArrayList<InvoiceLineType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceLineType po = new InvoiceLineType(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Shared by the single-row lookups. The where text must bring its own keyword, e.g. "where
	 * TYPE = ?", because it is appended right after the table name.
	 */
	private InvoiceLineType firstOf(String where, Object... params) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from INVOICELINETYPE " + where, rs -> {
			InvoiceLineType type = new InvoiceLineType(rs.getLong(1));
			readDataIntoObject(rs, type, 2);
			return type;
		}, params);
	}

	/** @return the line type with that type number, or null */
	public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException {
		return firstOf("where TYPE = ?", type);
	}

	/** @return the sub types of the line type, each with its turnover group */
	public List<InvoiceLineSubType> getInvoiceLineSubtypePerType(long invoiceLineTypeID) throws ServerArchipelException {
		// Sub types come ordered by sub type number, and each turnover group holds only its ID.
		return BillingSql.list("select INVOICELINESUBTYPE_ID, SUBTYPE, TURNOVERGROUP_ID from INVOICELINESUBTYPE where INVOICELINETYPE_ID = ? order by SUBTYPE",
				rs -> {
					InvoiceLineSubType subType = new InvoiceLineSubType(rs.getLong(1));
					subType.setSubtype(rs.getLong(2));
					// As in readDataIntoObject, wasNull right after getLong tells a NULL group
					// from a real ID.
					long tg = rs.getLong(3);
					subType.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(tg));
					return subType;
				}, invoiceLineTypeID);
	}

	/** @return the special charges linked to the line type */
	public ArrayList<SpecialCharge> getInvLineTypeSpecialCharges(int invoiceLineTypeID) throws ServerArchipelException {
		// After the link query, each charge is filled by its own genericLoadInfo call, so n linked
		// charges cost n further loads.
		ArrayList<SpecialCharge> charges = BillingSql.list("select SPECIALCHARGE_ID from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ?",
				rs -> new SpecialCharge(rs.getLong(1)), invoiceLineTypeID);
		for (SpecialCharge charge : charges) {
			genericLoadInfo(charge);
		}
		return charges;
	}

	/** @return the line type's description in that language, else its description */
	public String getDescriptionByType(int type, long languageID) throws ServerArchipelException {
		// The outer join keeps the line type when it has no description in that language, and
		// coalesce then falls back to the base description. A type number that matches no line
		// type gives no row.
		return BillingSql.stringValue("select coalesce(D.DESCRIPTION, T.DESCRIPTION) from INVOICELINETYPE T left outer join INVOICELINETYPE_DESC D "
				+ "on D.INVOICELINETYPE_ID = T.INVOICELINETYPE_ID and D.LANGUAGE_ID = ? where T.TYPE = ?", languageID, type);
	}

	/** @return the turnover group of the line type with that type number, or null */
	public TurnoverGroup getTurnoverGroupOfInvoiceLineType(int type) throws ServerArchipelException {
		InvoiceLineType lineType = getInvoiceLineTypeForType(type);
		// After the lookup the group holds only its ID; genericLoadInfo fills its other fields in
		// place before it is returned.
		if (lineType == null || lineType.getTurnoverGroup() == null) {
			return null;
		}
		genericLoadInfo(lineType.getTurnoverGroup());
		return lineType.getTurnoverGroup();
	}

	/** @return all line types, by type number */
	public ArrayList<InvoiceLineType> getAllInvoiceLineTypes() throws ServerArchipelException {
		ArrayList<InvoiceLineType> types = BillingSql.list("select " + TABLE_FIELDS + " from INVOICELINETYPE order by TYPE", rs -> {
			InvoiceLineType type = new InvoiceLineType(rs.getLong(1));
			readDataIntoObject(rs, type, 2);
			return type;
		});
		// Each line type costs one more sub type query.
		for (InvoiceLineType type : types) {
			loadSubTypes(type);
		}
		return types;
	}

	/**
	 * @return per sub type number the sub types of the line type with that type number (only that sub type when it is 0 or more),
	 *         with their descriptions in all languages
	 */
	public Map<Integer, InvoiceLineSubType> getInvoiceLineSubTypesWithDescriptions(int type, int subType) throws ServerArchipelException {
		Map<Integer, InvoiceLineSubType> subTypes = new HashMap<>();
		// The query gives one row per sub type and description. A sub type without descriptions
		// still appears once, with null LANGUAGE_ID and DESCRIPTION from the outer join.
		for (Object[] row : BillingSql.list("select S.INVOICELINESUBTYPE_ID, S.SUBTYPE, S.TURNOVERGROUP_ID, S.FACTORYDESCRIPTION, D.LANGUAGE_ID, D.DESCRIPTION "
				+ "from INVOICELINESUBTYPE S join INVOICELINETYPE T on T.INVOICELINETYPE_ID = S.INVOICELINETYPE_ID "
				+ "left outer join INVOICELINESUBTYPE_DESC D on D.INVOICELINESUBTYPE_ID = S.INVOICELINESUBTYPE_ID where T.TYPE = ? and (? < 0 or S.SUBTYPE = ?)",
				rs -> new Object[] { rs.getLong(1), rs.getInt(2), rs.getLong(3), rs.getString(4), rs.getLong(5), rs.getString(6) }, type, subType, subType)) {
			// Rows with the same sub type number share one object, created from the first such
			// row; later rows only add descriptions.
			InvoiceLineSubType lineSubType = subTypes.get((Integer) row[1]);
			if (lineSubType == null) {
				lineSubType = new InvoiceLineSubType((Long) row[0]);
				lineSubType.setSubtype((Integer) row[1]);
				// Inside the array a NULL turnover group arrives as 0 from getLong, so here 0
				// means no group, where the other readers use wasNull.
				lineSubType.setTurnoverGroup((Long) row[2] == 0 ? null : new TurnoverGroup((Long) row[2]));
				lineSubType.setDescription((String) row[3]);
				subTypes.put((Integer) row[1], lineSubType);
			}
			// A null description is the outer join's row for a sub type with no descriptions and
			// adds nothing.
			if (row[5] != null) {
				lineSubType.addDescription(new DescriptionObject(' ', new Language((Long) row[4]), (String) row[5]));
			}
		}
		return subTypes;
	}

	/** @return per line type number the tax group the country charges on it (INVOICELINETYPETAX), loaded */
	public HashMap<Integer, TaxGroup> getTaxGroupPerLineType(long countryID) throws ServerArchipelException {
		HashMap<Integer, TaxGroup> taxGroups = new HashMap<>();
		for (Object[] row : BillingSql.list("select T.TYPE, ILTT.TAXGROUP_ID from INVOICELINETYPETAX ILTT join INVOICELINETYPE T on T.INVOICELINETYPE_ID = ILTT.INVOICELINETYPE_ID "
				+ "where ILTT.COUNTRY_ID = ?", rs -> new Object[] { rs.getInt(1), rs.getLong(2) }, countryID)) {
			// Each tax group costs one genericLoadInfo load. If the country had two rows for the
			// same line type, the later one would replace the earlier in the map.
			TaxGroup taxGroup = new TaxGroup((Long) row[1]);
			genericLoadInfo(taxGroup);
			taxGroups.put((Integer) row[0], taxGroup);
		}
		return taxGroups;
	}

	/** Gives the line type its sub types. */
	public void loadSubTypes(InvoiceLineType lineType) throws ServerArchipelException {
		// Replaces whatever sub type list the object held with a fresh query by its ID.
		lineType.setSubType(getInvoiceLineSubtypePerType(lineType.getID()));
	}

	/** All invoice line types. */
	public List<InvoiceLineType> getAllInvoiceLineTypesForPDA() throws ServerArchipelException {
		// Returns the same columns as getAllInvoiceLineTypes, but ordered by ID and without
		// loading sub types.
		return BillingSql.list("select " + TABLE_FIELDS + " from INVOICELINETYPE order by INVOICELINETYPE_ID", rs -> {
			InvoiceLineType obj = new InvoiceLineType(rs.getLong(1));
			readDataIntoObject(rs, obj, 2);
			return obj;
		});
	}
}
