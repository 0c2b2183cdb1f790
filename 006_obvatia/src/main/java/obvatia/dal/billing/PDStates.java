/*
 * Maps rows of the STATES table to States objects for the generic persistence base class, which
 * runs the SQL strings set in the constructor. LOAD, CREATE and STORE all follow the column order
 * of TABLE_FIELDS, and readDataIntoObject reads that same order from a given index, so lookups by
 * tax authority code reuse it. Writes go through one binding method that puts the new ID first for
 * an insert and the existing ID last for an update. Loading details adds one tax group per tax
 * type from the state's tax definitions.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDStates extends PersistenceDelegate<States> {

	public PDStates() {
		// Changing this column order means changing CREATE, STORE, readDataIntoObject and
		// createOrStore together, since each binds or reads by position.
		TABLE_FIELDS = "STATES_ID, CODE, NAME, SPLITTAXONINVOICE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "STATES";
		TABLENAME_ID = "STATES_ID";
		LOAD = "select " + TABLE_FIELDS + " from STATES where STATES_ID = ?";
		CREATE = "insert into STATES (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update STATES set CODE = ?, NAME = ?, SPLITTAXONINVOICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATES_ID = ?";
		REMOVE = "delete from STATES where STATES_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STATES where STATES_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, States po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403 instead of leaving po
				// partly filled.
				throw new SQLException("", "", 1403);
			}
			// Index 2 because column 1 is the ID, which po already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, States po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, States po, int idx) throws SQLException {
		po.setCode(rs.getString(idx++));
		po.setName(rs.getString(idx++));
		// Any value other than "Y", null included, reads as false.
		po.setSplitTaxOnInvoice("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the first unread index, so a caller can read extra columns selected after
		// TABLE_FIELDS.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, States po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// po gets its new ID before the insert runs, so it keeps that ID even if executeUpdate
			// fails.
			id = getTableNextID(Transaction.getConnection(), "STATES");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getName());
		stmt.setString(idx++, po.isSplitTaxOnInvoice() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken from the server clock on every write, not from po.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update checks the row count; zero rows means the ID no longer exists.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Stays 0 for an update.
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "code":
			return "CODE";
		case "name":
			return "NAME";
		case "splitTaxOnInvoice":
			return "SPLITTAXONINVOICE";
		default:
			// Properties without a column here, such as the ID or system user, give null.
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, States po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, States po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the state with that tax authority code, or null */
	public States getStateByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from STATES where TAXAUTHORITYCODE = ?", rs -> {
			States states = new States(rs.getLong(1));
			readDataIntoObject(rs, states, 2);
			return states;
		}, taxAuthorityCode);
	}

	/** Loads the state's tax group per tax type from its tax definitions. */
	@Override
	public void loadDetails(States states) throws ServerArchipelException {
		Map<Integer, TaxGroup> rates = new HashMap<>();
		for (Object[] row : BillingSql.list("select ILT.TAXTYPE, TD.TAXGROUP_ID from TAXDEFINITION TD join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = TD.INVOICELINETYPE_ID "
				+ "where TD.STATES_ID = ?", rs -> new Object[] { rs.getInt(1), rs.getLong(2) }, states.getID())) {
			// Each tax group is loaded with its own query; a tax type that appears twice keeps the
			// group of the last row read.
			TaxGroup taxGroup = new TaxGroup((Long) row[1]);
			genericLoadInfo(taxGroup);
			rates.put((Integer) row[0], taxGroup);
		}
		// The state gets a new map, empty when it has no tax definitions.
		states.setTaxRatesPerTaxType(rates);
	}
}
