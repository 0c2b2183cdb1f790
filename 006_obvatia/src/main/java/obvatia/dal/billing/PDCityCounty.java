/*
 * Persists cities and counties, each a name with a tax authority code, in CITYCOUNTY through the
 * generic delegate, and finds one by its code. The constructor builds the SQL, and loadInfo reads
 * one row by ID. create and store share createOrStore, which binds the columns in TABLE_FIELDS
 * order, with the new ID first on insert and the existing ID last on update.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CityCounty;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDCityCounty extends PersistenceDelegate<CityCounty> {

	public PDCityCounty() {
		// The ID comes first, then two data columns and two audit columns, five in all to match
		// getParams(5).
		TABLE_FIELDS = "CITYCOUNTY_ID, NAME, TAXAUTHORITYCODE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CITYCOUNTY";
		TABLENAME_ID = "CITYCOUNTY_ID";
		LOAD = "select " + TABLE_FIELDS + " from CITYCOUNTY where CITYCOUNTY_ID = ?";
		CREATE = "insert into CITYCOUNTY (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CITYCOUNTY set NAME = ?, TAXAUTHORITYCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CITYCOUNTY_ID = ?";
		REMOVE = "delete from CITYCOUNTY where CITYCOUNTY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CITYCOUNTY where CITYCOUNTY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CityCounty po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has that ID, an SQLException with vendor code 1403 is thrown and po
				// stays unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CityCounty po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same four columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CityCounty po, int idx) throws SQLException {
		po.setName(rs.getString(idx++));
		po.setTaxAuthorityCode(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Reading from 2 returns 6, the index just past TIMESTAMP.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CityCounty po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The next ID is drawn and set on po before binding, so create returns it and the
			// caller's object carries it.
			id = getTableNextID(Transaction.getConnection(), "CITYCOUNTY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, po.getName());
		stmt.setString(idx++, po.getTaxAuthorityCode());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP always gets the current local time, and SYSTEMUSER_ID gets the sysUserID
		// argument rather than po's value.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// The fifth placeholder, the WHERE, takes the existing ID after the four SET values.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that matched no row throws vendor code 1403; for an insert the row count
			// is not checked.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only name and taxAuthorityCode map to columns; any other property gives null.
		switch (property) {
		case "name":
			return "NAME";
		case "taxAuthorityCode":
			return "TAXAUTHORITYCODE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CityCounty po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CityCounty po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the city or county with that tax authority code, or null */
	public CityCounty getCityCountyByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException {
		// Returns whatever row BillingSql.first gets first; if several rows share a code, no ORDER
		// BY decides which one that is.
		return BillingSql.first("select " + TABLE_FIELDS + " from CITYCOUNTY where TAXAUTHORITYCODE = ?", rs -> {
			CityCounty cityCounty = new CityCounty(rs.getLong(1));
			readDataIntoObject(rs, cityCounty, 2);
			return cityCounty;
		}, taxAuthorityCode);
	}
}
