/*
 * Persists stockroom location types in LOCATIONTYPE. create draws the next ID and inserts six
 * columns, store updates five of them by ID and fails when no row matches, and loadInfo fills an
 * object whose ID is already set. LOAD does not select the ID, so loadInfo reads the remaining
 * columns at fixed positions 1 to 5 instead of through a shared column reader.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LocationType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The types of stockroom locations (LOCATIONTYPE): a code, and whether items are picked from
 * locations of the type.
 */
@Repository
public class PDLocationType extends PersistenceDelegate<LocationType> {

	/**
	 * The order of the columns in CREATE and STORE must match the order of the values bound in
	 * create and store. The ID is the last parameter of STORE and the only one of LOAD and REMOVE.
	 */
	public PDLocationType() {
		CREATE = "insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, FACTORYDESCRIPTION, PICKINGLOCATION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select CODE, FACTORYDESCRIPTION, PICKINGLOCATION, SYSTEMUSER_ID, TIMESTAMP from LOCATIONTYPE where LOCATIONTYPE_ID = ?";
		STORE = "update LOCATIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, PICKINGLOCATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCATIONTYPE_ID = ?";
		REMOVE = "delete from LOCATIONTYPE where LOCATIONTYPE_ID = ?";
		TABLENAME = "LOCATIONTYPE";
	}

	@Override
	public long create(PreparedStatement stmt, LocationType obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so it goes into the insert as the first
		// value and is also returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "LOCATIONTYPE"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getFactoryDescription(), obj.isPickingLocation(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LocationType obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getFactoryDescription(), obj.isPickingLocation(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID does not exist, which is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LocationType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// CODE is column 1 because LOAD leaves the ID out, so these positions shift if a
			// column is put in front in LOAD.
			obj.setCode(rs.getString(1));
			obj.setFactoryDescription(rs.getString(2));
			// A location counts as a picking location only when the column holds "Y"; null or any
			// other value gives false.
			obj.setPickingLocation("Y".equals(rs.getString(3)));
			obj.setSystemUserID(rs.getLong(4));
			obj.setTimestamp(rs.getTimestamp(5));
		}
	}
}
