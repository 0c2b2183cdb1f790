/*
 * Maps rows of LTXSORTSESSIONLOCATION, the locations a sort session holds, to
 * LTXSortSessionLocation objects and back. The constructor fills the SQL strings of the
 * PersistenceDelegate base. create, store and loadInfo bind or run those strings, and
 * readDataIntoObject is the one column reader that both loadInfo and the list query use. The two
 * extra queries go through LTXSORTSESSIONLOCCONTENTS, which links locations to clients. One picks
 * the active locations a client may use; the other removes the session's empty locations together
 * with their contents rows.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSessionLocation extends PersistenceDelegate<LTXSortSessionLocation> {

	public PDLTXSortSessionLocation() {
		// This column order is the order create binds, readDataIntoObject reads and
		// getTableFields("SSL") selects. Adding or moving a column means changing all of them, and
		// the count passed to getParams as well.
		TABLE_FIELDS = "LTXSORTSESSIONLOCATION_ID, ITEMSINLOCATION, LTXSORTSESSION_ID, LTXSORTINGSTATIONLOCATION_ID, POSITIONCODE, ROWCODE, SORTSTRING, STATUS, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LTXSORTSESSIONLOCATION (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ?";
		STORE = "update LTXSORTSESSIONLOCATION set ITEMSINLOCATION = ?, LTXSORTSESSION_ID = ?, LTXSORTINGSTATIONLOCATION_ID = ?, POSITIONCODE = ?, ROWCODE = ?, SORTSTRING = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSIONLOCATION_ID = ?";
		REMOVE = "delete from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ?";
		TABLENAME = "LTXSORTSESSIONLOCATION";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortSessionLocation obj, long sysUserID) throws Exception {
		// The new ID is set on obj before binding, so the inserted row, the returned value and the
		// caller's object all carry the same ID.
		obj.setID(getTableNextID(Transaction.getConnection(), "LTXSORTSESSIONLOCATION"));
		BillingSql.bind(stmt, obj.getID(), obj.getItemsInLocation(), PDRowSupport.id(obj.getLtxSortSession()), PDRowSupport.id(obj.getLtxSortingStationLocation()), obj.getPositionCode(), obj.getRowCode(), obj.getSortString(), obj.getStatus(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortSessionLocation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getItemsInLocation(), PDRowSupport.id(obj.getLtxSortSession()), PDRowSupport.id(obj.getLtxSortingStationLocation()), obj.getPositionCode(), obj.getRowCode(), obj.getSortString(), obj.getStatus(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ID is not in the table. This method and loadInfo both report
		// that with an SQLException carrying vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortSessionLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LTXSortSessionLocation obj, int idx) throws SQLException {
		// Reads ten columns from idx on, in TABLE_FIELDS order, and returns the index after the
		// last one: 1 in, 11 out. A caller can then go on reading further columns of a wider row.
		obj.setID(rs.getLong(idx++));
		obj.setItemsInLocation(rs.getInt(idx++));
		obj.setLtxSortSession(PDRowSupport.ref(rs, idx++, LTXSortSession::new));
		obj.setLtxSortingStationLocation(PDRowSupport.ref(rs, idx++, LTXSortingStationLocation::new));
		obj.setPositionCode(rs.getString(idx++));
		obj.setRowCode(rs.getString(idx++));
		obj.setSortString(rs.getString(idx++));
		obj.setStatus(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The locations of the session in use (status 1) for the client; for clients not taking part
	 * in laundry services the shared locations (without client) as well.
	 */
	public ArrayList<LTXSortSessionLocation> getCollectionForProcessSortDeviceScan(long ltxSortSessionID, long clientID, boolean isLaundryServicesParticipant)
			throws ServerArchipelException {
		// With isLaundryServicesParticipant true the optional clause is empty, so only locations
		// whose contents name the client are returned. With false, locations that have no contents
		// row at all are added. Either way the SQL has exactly two placeholders, bound to the
		// session ID and the client ID, and rows come sorted by SORTSTRING.
		return BillingSql.list("select " + getTableFields("SSL") + " from LTXSORTSESSIONLOCATION SSL where SSL.LTXSORTSESSION_ID = ? and SSL.STATUS = 1"
				+ " and (exists (select 1 from LTXSORTSESSIONLOCCONTENTS C where C.LTXSORTSESSIONLOCATION_ID = SSL.LTXSORTSESSIONLOCATION_ID and C.CLIENT_ID = ?)"
				+ (isLaundryServicesParticipant ? "" : " or not exists (select 1 from LTXSORTSESSIONLOCCONTENTS C where C.LTXSORTSESSIONLOCATION_ID = SSL.LTXSORTSESSIONLOCATION_ID)")
				+ ") order by SSL.SORTSTRING", rs -> {
					LTXSortSessionLocation location = new LTXSortSessionLocation();
					readDataIntoObject(rs, location, 1);
					return location;
				}, ltxSortSessionID, clientID);
	}

	/** Frees (deletes) the locations of the session that received no items. */
	public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
		// Contents are deleted first because their subquery finds the empty locations. Deleting
		// the locations first would leave their contents rows behind with nothing left to match.
		BillingSql.update("delete from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCATION_ID in (select LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCATION"
				+ " where LTXSORTSESSION_ID = ? and ITEMSINLOCATION = 0)", ltxSortSessionID);
		BillingSql.update("delete from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = ? and ITEMSINLOCATION = 0", ltxSortSessionID);
	}
}
