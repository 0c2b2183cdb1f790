/*
 * Reads and updates PICKLISTLINELOCATION rows, each naming a stockroom location and the quantity
 * picked there, for the PersistenceDelegate base class; create always throws, so rows cannot be
 * inserted through it. loadInfo and getUnique share read, which fills everything except the ID
 * from columns 2 to 5 of COLUMNS. The ID comes either from the object already being loaded or, in
 * getUnique, from column 1.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The stockroom locations a pick list line is picked from (PICKLISTLINELOCATION), with the
 * quantity picked there. The rows are made by the pick list generation.
 */
@Repository
public class PDPickListLineLocation extends PersistenceDelegate<PickListLineLocation> {

	/**
	 * read takes columns 2 to 5 by position, so reordering this list means changing read as well.
	 */
	private static final String COLUMNS = "PICKLISTLINELOCATION_ID, STOCKROOMLOCATION_ID, QTYPICKED, SYSTEMUSER_ID, TIMESTAMP";

	public PDPickListLineLocation() {
		LOAD = "select " + COLUMNS + " from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
		STORE = "update PICKLISTLINELOCATION set STOCKROOMLOCATION_ID = ?, QTYPICKED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINELOCATION_ID = ?";
		REMOVE = "delete from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
		TABLENAME = "PICKLISTLINELOCATION";
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineLocation obj, long sysUserID) throws Exception {
		// No CREATE statement is set, so every create call ends in this exception.
		throw new UnsupportedOperationException("Pick list line locations are created with their pick list line");
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineLocation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getStockRoomLocation()), obj.getQtyPicked(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column 1, the ID, is skipped because obj already carries the ID used as the key.
			read(rs, obj);
		}
	}

	private PickListLineLocation read(ResultSet rs, PickListLineLocation obj) throws SQLException {
		obj.setStockRoomLocation(PDRowSupport.ref(rs, 2, StockRoomLocation::new));
		obj.setQtyPicked(rs.getInt(3));
		obj.setSystemUserID(rs.getLong(4));
		obj.setTimestamp(rs.getTimestamp(5));
		return obj;
	}

	/**
	 * The location of the pick list line at the stockroom location, or null; with forUpdate the
	 * row stays locked for the caller that changes it.
	 */
	public PickListLineLocation getUnique(long pickListLineID, long stockRoomLocationID, boolean forUpdate) throws ServerArchipelException {
		// The ID is taken from column 1 to build the object before read fills the other fields;
		// first keeps only one row.
		return BillingSql.first("select " + COLUMNS + " from PICKLISTLINELOCATION where PICKLISTLINE_ID = ? and STOCKROOMLOCATION_ID = ?" + (forUpdate ? " for update" : ""),
				rs -> read(rs, new PickListLineLocation(rs.getLong(1))), pickListLineID, stockRoomLocationID);
	}
}
