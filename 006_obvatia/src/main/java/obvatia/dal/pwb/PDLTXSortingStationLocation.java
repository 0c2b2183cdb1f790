/*
 * Maps LTXSORTINGSTATIONLOCATION rows, the fixed row and position slots of a sorting station with
 * their codes, to LTXSortingStationLocation objects. The constructor sets the base class's SQL
 * strings; create, store, loadInfo and readDataIntoObject use them in the shared column order. Two
 * queries return only row and position codes as DTOSortingLocations through readCodes. One lists
 * the station's free slots; the other lists every slot of the station a session runs on, both in
 * row then position order.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortingStationLocation extends PersistenceDelegate<LTXSortingStationLocation> {

	public PDLTXSortingStationLocation() {
		// Column order shared by create, store (minus the ID) and readDataIntoObject; getParams(8)
		// must match the count.
		TABLE_FIELDS = "LTXSORTINGSTATIONLOCATION_ID, POSITION, ROW, LTXSORTINGSTATION_ID, ROWCODE, POSITIONCODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LTXSORTINGSTATIONLOCATION (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?";
		STORE = "update LTXSORTINGSTATIONLOCATION set POSITION = ?, ROW = ?, LTXSORTINGSTATION_ID = ?, ROWCODE = ?, POSITIONCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGSTATIONLOCATION_ID = ?";
		REMOVE = "delete from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?";
		TABLENAME = "LTXSORTINGSTATIONLOCATION";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortingStationLocation obj, long sysUserID) throws Exception {
		// The new ID is set on obj first, so the insert and the returned ID match.
		obj.setID(getTableNextID(Transaction.getConnection(), "LTXSORTINGSTATIONLOCATION"));
		// The station is bound as the plain ID from getLtxSortingStationID, not through
		// PDRowSupport.id like the references in the other delegates.
		BillingSql.bind(stmt, obj.getID(), obj.getPosition(), obj.getRow(), obj.getLtxSortingStationID(), obj.getRowCode(), obj.getPositionCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortingStationLocation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getPosition(), obj.getRow(), obj.getLtxSortingStationID(), obj.getRowCode(), obj.getPositionCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// Vendor code 1403 reports that no row had this ID.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortingStationLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LTXSortingStationLocation obj, int idx) throws SQLException {
		// Eight columns from idx on; 1 in gives 9 out.
		obj.setID(rs.getLong(idx++));
		obj.setPosition(rs.getInt(idx++));
		obj.setRow(rs.getInt(idx++));
		obj.setLtxSortingStationID(rs.getLong(idx++));
		obj.setRowCode(rs.getString(idx++));
		obj.setPositionCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The free locations of the station (not in use by an open session), first row and position
	 * first, as row and position codes.
	 */
	public ArrayList<DTOSortingLocations> getSortingstationLocationForSortDeviceScan(long ltxSortingStationID) throws ServerArchipelException {
		// Only a session location with status 1 blocks a slot. A slot referenced only by session
		// locations of another status is listed as free. Sorting by row then position gives row 1
		// position 1, row 1 position 2, then row 2 position 1.
		return BillingSql.list("select L.ROWCODE, L.POSITIONCODE from LTXSORTINGSTATIONLOCATION L where L.LTXSORTINGSTATION_ID = ?"
				+ " and not exists (select 1 from LTXSORTSESSIONLOCATION SSL where SSL.LTXSORTINGSTATIONLOCATION_ID = L.LTXSORTINGSTATIONLOCATION_ID and SSL.STATUS = 1)"
				+ " order by L.ROW, L.POSITION", this::readCodes, ltxSortingStationID);
	}

	/** The locations of the stations the session uses, with their codes. */
	public ArrayList<DTOSortingLocations> getAllSortingStationLocationsForDeviceScanInfo(long ltxSortSessionID) throws ServerArchipelException {
		// Finds the station through the session row and applies no status filter, so slots already
		// in use are listed along with free ones.
		return BillingSql.list("select L.ROWCODE, L.POSITIONCODE from LTXSORTINGSTATIONLOCATION L join LTXSORTSESSION S on S.LTXSORTINGSTATION_ID = L.LTXSORTINGSTATION_ID"
				+ " where S.LTXSORTSESSION_ID = ? order by L.ROW, L.POSITION", this::readCodes, ltxSortSessionID);
	}

	/**
	 * Reads columns 1 and 2 by position, so every query using it must select ROWCODE then
	 * POSITIONCODE first.
	 */
	private DTOSortingLocations readCodes(ResultSet rs) throws SQLException {
		DTOSortingLocations dto = new DTOSortingLocations();
		dto.setRowCode(rs.getString(1));
		dto.setPositionCode(rs.getString(2));
		return dto;
	}
}
