/*
 * Maps mobile devices between MobileDevice objects and MOBILEDEVICE, and offers lookups around
 * them: by code within a plant, by ID, and the workstation code a device scans as at a stop. It
 * also locks a device row and calls a database procedure that exports a device's stock count.
 * create, store and the shared readDataIntoObject handle the fifteen columns in TABLE_FIELDS
 * order, with the plant and the packing workstation held as references built from their IDs. The
 * export runs on the transaction's connection and the lock lasts until the transaction ends, so
 * both belong inside the caller's transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Mobile devices (route assistants, stock counting terminals) of a plant.
 */
@Repository
public class PDMobileDevice extends PersistenceDelegate<MobileDevice> {

	/**
	 * CREATE and LOAD follow TABLE_FIELDS, and STORE lists the same columns without the ID, which
	 * it takes last. A column added here must be placed at the matching position in create, store
	 * and readDataIntoObject.
	 */
	public PDMobileDevice() {
		TABLE_FIELDS = "MOBILEDEVICE_ID, IPADDRESS, LOADOFFCYCLECUSTOMERS, PLANT_ID, PREVIEWROUTE, RADOUBLEVERSION, CODE, DESCRIPTION, LASTLOADSTARTTIMESTAMP, PACKINGASSISTANTWORKSTATION_ID, ROUTEASSISTANTVERSION, ROUTEASSISTANT, INITIALLOADREQUIRED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MOBILEDEVICE (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
		STORE = "update MOBILEDEVICE set IPADDRESS = ?, LOADOFFCYCLECUSTOMERS = ?, PLANT_ID = ?, PREVIEWROUTE = ?, RADOUBLEVERSION = ?, CODE = ?, DESCRIPTION = ?, LASTLOADSTARTTIMESTAMP = ?, PACKINGASSISTANTWORKSTATION_ID = ?, ROUTEASSISTANTVERSION = ?, ROUTEASSISTANT = ?, INITIALLOADREQUIRED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MOBILEDEVICE_ID = ?";
		REMOVE = "delete from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
		TABLENAME = "MOBILEDEVICE";
		// Query that locks the device row with for update and reads its last writer and timestamp;
		// it is supplied for the inherited persistence logic.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MOBILEDEVICE where MOBILEDEVICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, MobileDevice obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "MOBILEDEVICE"));
		// The plant and workstation references are bound as their IDs through PDRowSupport.id. The
		// fifteen values follow TABLE_FIELDS order, so the ID is first here but last in store.
		BillingSql.bind(stmt, obj.getID(), obj.getIPAddress(), obj.isLoadOffCycleCustomers(), PDRowSupport.id(obj.getPlant()), obj.isPreviewRoute(), obj.getRaDoubleVersion(), obj.getCode(), obj.getDescription(), obj.getLastLoadStartTimestamp(), PDRowSupport.id(obj.getPackingAssistantWorkstation()), obj.getRouteAssistantVersion(), obj.isRouteAssistant(), obj.isInitialLoadRequired(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MobileDevice obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getIPAddress(), obj.isLoadOffCycleCustomers(), PDRowSupport.id(obj.getPlant()), obj.isPreviewRoute(), obj.getRaDoubleVersion(), obj.getCode(), obj.getDescription(), obj.getLastLoadStartTimestamp(), PDRowSupport.id(obj.getPackingAssistantWorkstation()), obj.getRouteAssistantVersion(), obj.isRouteAssistant(), obj.isInitialLoadRequired(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means no device has this ID, raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MobileDevice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads fifteen columns from idx on, so idx 1 returns 16. The plant and workstation are
	 * rebuilt from their ID columns through PDRowSupport.ref, using the constructor passed in.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, MobileDevice obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setIPAddress(rs.getString(idx++));
		// Each flag column counts as true only when it holds "Y".
		obj.setLoadOffCycleCustomers("Y".equals(rs.getString(idx++)));
		obj.setPlant(PDRowSupport.ref(rs, idx++, Plant::new));
		obj.setPreviewRoute("Y".equals(rs.getString(idx++)));
		obj.setRaDoubleVersion(rs.getDouble(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setLastLoadStartTimestamp(rs.getTimestamp(idx++));
		obj.setPackingAssistantWorkstation(PDRowSupport.ref(rs, idx++, Workstation::new));
		obj.setRouteAssistantVersion(rs.getString(idx++));
		obj.setRouteAssistant("Y".equals(rs.getString(idx++)));
		obj.setInitialLoadRequired("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The device of the plant with the code, or null. */
	public MobileDevice getMobileDevice(String code, long plantID) throws ServerArchipelException {
		// The plant filter keeps devices with the same code in other plants out of the result.
		return BillingSql.first("select " + TABLE_FIELDS + " from MOBILEDEVICE where CODE = ? and PLANT_ID = ?", this::read, code, plantID);
	}

	public MobileDevice getMobileDeviceConfigurationForRA(long mobileDeviceID) throws ServerArchipelException {
		// Reuses LOAD with the row mapper, so an unknown ID yields the empty result of first
		// rather than the 1403 SQLException that loadInfo raises.
		return BillingSql.first(LOAD, this::read, mobileDeviceID);
	}

	/** Locks the device's row until the transaction ends. */
	public void lockMobileDeviceRecord(MobileDevice mobileDevice) throws ServerArchipelException {
		// The selected ID is thrown away. The query runs only for its for update lock, which makes
		// another transaction locking the same row wait until this one commits or rolls back.
		BillingSql.first("select MOBILEDEVICE_ID from MOBILEDEVICE where MOBILEDEVICE_ID = ? for update", rs -> rs.getLong(1), mobileDevice.getID());
	}

	/**
	 * The code of the workstation the device scans as at the stop: the scan station of the route's
	 * business unit registered for the device (MOBILEDEVICEWORKSTATION), or null.
	 */
	public String getWorkstationCodeForMobileDevice(long stopID, String mobileDeviceCode) throws ServerArchipelException {
		// STOP is joined on the stop parameter alone and ROUTE through it, so the stop only
		// supplies the business unit the workstation must belong to. The device is matched by code
		// with no plant filter.
		return BillingSql.stringValue("select W.CODE from MOBILEDEVICE MD join MOBILEDEVICEWORKSTATION MDW on MDW.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID"
				+ " join WORKSTATION W on W.WORKSTATION_ID = MDW.WORKSTATION_ID join STOP S on S.STOP_ID = ? join ROUTE R on R.ROUTE_ID = S.ROUTE_ID"
				+ " where MD.CODE = ? and W.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID", stopID, mobileDeviceCode);
	}

	/** Exports the stock count of the device to the BGG interface (database package). */
	public void callExportBGGStockCount(Plant plant, String mobileDeviceCode, String businessUnitCode, long countDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		// Only the callable statement is closed by try-with-resources; the connection belongs to
		// the transaction and stays open.
		try (CallableStatement stmt = con.prepareCall("{call PACK_BGG.EXPORTSTOCKCOUNT(?, ?, ?, ?)}")) {
			stmt.setLong(1, plant.getID());
			stmt.setString(2, mobileDeviceCode);
			stmt.setString(3, businessUnitCode);
			// countDate is taken as epoch milliseconds and turned into a java.sql.Date for the
			// procedure's date parameter.
			stmt.setDate(4, new Date(countDate));
			stmt.execute();
		} catch (Exception e) {
			// Any failure, SQL or other, goes to ExceptionHandlerServer.handle, which decides what
			// reaches the caller.
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Row mapper for the BillingSql lookups: a new device filled from column 1 in TABLE_FIELDS
	 * order.
	 */
	private MobileDevice read(ResultSet rs) throws SQLException {
		MobileDevice obj = new MobileDevice();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
