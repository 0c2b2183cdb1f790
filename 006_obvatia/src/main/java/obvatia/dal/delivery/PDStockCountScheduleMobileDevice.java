/*
 * Links mobile devices to a stock count schedule in STOCKCOUNTDEVICE. Each row is keyed by the
 * schedule and device IDs together and has no ID of its own. The PDPOChild base prepares the
 * insert, update and delete given to the constructor. create, store and remove bind them with
 * BillingSql.bind in placeholder order, and loadAll reads a schedule's devices back.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.StockCountScheduleMobileDevice;
import obvatia.dal.PDPOChild;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * The mobile devices a stock count schedule (STOCKCOUNTSCHEDULE_ID) is counted with: link rows of
 * STOCKCOUNTDEVICE, the ID of each child being that of its mobile device.
 */
@Repository
public class PDStockCountScheduleMobileDevice extends PDPOChild<StockCountScheduleMobileDevice> {

	public PDStockCountScheduleMobileDevice() {
		// The update binds user and time before the two key columns, so store passes its values in
		// that order.
		super("insert into STOCKCOUNTDEVICE (STOCKCOUNTSCHEDULE_ID, MOBILEDEVICE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update STOCKCOUNTDEVICE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKCOUNTSCHEDULE_ID = ? and MOBILEDEVICE_ID = ?",
				"delete from STOCKCOUNTDEVICE where STOCKCOUNTSCHEDULE_ID = ? and MOBILEDEVICE_ID = ?");
		REMOVE_ALL = "delete from STOCKCOUNTDEVICE where STOCKCOUNTSCHEDULE_ID = ?";
	}

	@Override
	public ArrayList<StockCountScheduleMobileDevice> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by device ID; each child's ID is its device's ID.
		return BillingSql.list("select MOBILEDEVICE_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKCOUNTDEVICE where STOCKCOUNTSCHEDULE_ID = ? order by MOBILEDEVICE_ID",
				rs -> {
					StockCountScheduleMobileDevice device = new StockCountScheduleMobileDevice(rs.getLong(1));
					device.setSystemUserID(rs.getLong(2));
					device.setTimestamp(rs.getTimestamp(3));
					return device;
				}, parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, StockCountScheduleMobileDevice obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, parentID, obj.getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// No new ID is made: the device ID serves as the child's ID.
		return obj.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, StockCountScheduleMobileDevice obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), parentID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero rows means the schedule has no link to this device.
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, StockCountScheduleMobileDevice obj) throws SQLException {
		BillingSql.bind(stmt, parentID, obj.getID());
		// Fails when the pair had no link row, as store does.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The device does not hold its schedule; storeAll passes the parent ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Names the device by its ID, since the object carries no schedule.
		return "StockCountScheduleMobileDevice " + po.getID();
	}
}
