/*
 * Maps LTXSORTINGSTATION rows (code and workstation) to LTXSortingStation objects through the SQL
 * strings the constructor gives the PersistenceDelegate base. The two lookups join a session's
 * locations with their contents rows to find the location a client was given.
 * loadRowCodeAndPositionCode writes the found codes into the scan info it receives.
 * checkSortSessionLocationForClient only answers whether such a location exists.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * LTX sorting stations, whose locations (rows and positions) take the items of one client each during a sort session.
 */
@Repository
public class PDLTXSortingStation extends PersistenceDelegate<LTXSortingStation> {

	public PDLTXSortingStation() {
		// create binds in this order and readDataIntoObject reads in this order, so all three must
		// change together. getParams(5) must match the number of columns.
		TABLE_FIELDS = "LTXSORTINGSTATION_ID, CODE, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LTXSORTINGSTATION (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LTXSORTINGSTATION where LTXSORTINGSTATION_ID = ?";
		STORE = "update LTXSORTINGSTATION set CODE = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGSTATION_ID = ?";
		REMOVE = "delete from LTXSORTINGSTATION where LTXSORTINGSTATION_ID = ?";
		TABLENAME = "LTXSORTINGSTATION";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortingStation obj, long sysUserID) throws Exception {
		// The ID is set on obj before binding, so the row, the return value and the object agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "LTXSORTINGSTATION"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), PDRowSupport.id(obj.getWorkstation()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortingStation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), PDRowSupport.id(obj.getWorkstation()), sysUserID, PDRowSupport.now(), obj.getID());
		// No row updated means the ID is unknown. This is reported with vendor code 1403, as
		// loadInfo does when no row is found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortingStation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LTXSortingStation obj, int idx) throws SQLException {
		// Five columns in TABLE_FIELDS order; the returned index is idx plus five, for example 1
		// becomes 6.
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setWorkstation(PDRowSupport.ref(rs, idx++, Workstation::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Fills the row and position code of the location the session gave the item's client, when it
	 * has one.
	 */
	public void loadRowCodeAndPositionCode(URIScanInfo usi, long ltxSortSessionID) throws ServerArchipelException {
		// The mapper writes the codes into usi itself, so the caller reads them from usi and the
		// returned value is not used. There is no order by: if more than one location of the
		// session holds the client, the query does not fix whose codes are taken.
		BillingSql.first("select SSL.ROWCODE, SSL.POSITIONCODE from LTXSORTSESSIONLOCATION SSL join LTXSORTSESSIONLOCCONTENTS C"
				+ " on C.LTXSORTSESSIONLOCATION_ID = SSL.LTXSORTSESSIONLOCATION_ID where SSL.LTXSORTSESSION_ID = ? and C.CLIENT_ID = ?", rs -> {
					usi.setRowCode(rs.getString(1));
					usi.setPositionCode(rs.getString(2));
					return usi;
				}, ltxSortSessionID, usi.getClientID());
	}

	/** Whether the session already gave the client a location. */
	public boolean checkSortSessionLocationForClient(long ltxSortSessionID, long clientID) throws ServerArchipelException {
		// Same join as loadRowCodeAndPositionCode and no STATUS filter, so a session location of
		// any status counts.
		return BillingSql.exists("select 1 from LTXSORTSESSIONLOCATION SSL join LTXSORTSESSIONLOCCONTENTS C"
				+ " on C.LTXSORTSESSIONLOCATION_ID = SSL.LTXSORTSESSIONLOCATION_ID where SSL.LTXSORTSESSION_ID = ? and C.CLIENT_ID = ?", ltxSortSessionID, clientID);
	}
}
