/*
 * Persists the serial devices assigned to a workstation in COMPORTCONFIGURATION as children of the
 * workstation, with insert, update and delete statements passed to PDPOChild and REMOVE_ALL keyed
 * on WORKSTATION_ID. Reads go through SELECT, whose outer join keeps configurations without a
 * device, and read attaches a SerialDevice only when the row has one. create and store share bind,
 * which writes the workstation and device columns from a given start index and returns the next
 * free index.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The serial devices (scales, sorting systems) attached to the com ports of a workstation.
 */
@Repository
public class PDComportConfiguration extends PDPOChild<ComportConfiguration> {

	/**
	 * The left outer join keeps configurations with no device; for them the three device columns
	 * come back NULL.
	 */
	private static final String SELECT = "select C.COMPORTCONFIGURATION_ID, C.SERIALDEVICE_ID, S.DEVICETYPE, S.BRANDTYPE from COMPORTCONFIGURATION C "
			+ "left outer join SERIALDEVICE S on S.SERIALDEVICE_ID = C.SERIALDEVICE_ID";

	public PDComportConfiguration() {
		// getParams(3) supplies the placeholders for the three inserted columns.
		super("insert into COMPORTCONFIGURATION (COMPORTCONFIGURATION_ID, WORKSTATION_ID, SERIALDEVICE_ID) values (" + getParams(3) + ")",
				"update COMPORTCONFIGURATION set WORKSTATION_ID = ?, SERIALDEVICE_ID = ? where COMPORTCONFIGURATION_ID = ?",
				"delete from COMPORTCONFIGURATION where COMPORTCONFIGURATION_ID = ?");
		REMOVE_ALL = "delete from COMPORTCONFIGURATION where WORKSTATION_ID = ?";
	}

	private static ComportConfiguration read(ResultSet rs, ComportConfiguration obj) throws SQLException {
		obj.setID(rs.getLong(1));
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing device apart; without
		// the check every configuration would get a device with ID 0.
		long deviceID = rs.getLong(2);
		if (!rs.wasNull()) {
			SerialDevice device = new SerialDevice(deviceID);
			device.setDevicetype(rs.getString(3));
			device.setBrandtype(rs.getString(4));
			obj.setSerialDevice(device);
		}
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(ComportConfiguration obj) throws ServerArchipelException {
		if (SqlRunner.first(SELECT + " where C.COMPORTCONFIGURATION_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<ComportConfiguration> loadAll(long parentID) throws ServerArchipelException {
		// Configurations of the workstation come back in order of their ID.
		return SqlRunner.list(SELECT + " where C.WORKSTATION_ID = ? order by C.COMPORTCONFIGURATION_ID", rs -> read(rs, new ComportConfiguration()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ComportConfiguration obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COMPORTCONFIGURATION");
		obj.setID(id);
		stmt.setLong(1, id);
		// The ID takes placeholder 1, so bind starts at 2 for workstation and device.
		bind(stmt, parentID, obj, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ComportConfiguration obj, long sysUserID) throws Exception {
		// bind fills workstation at 1 and device at 2 and returns 3, the WHERE placeholder that
		// receives the configuration ID.
		stmt.setLong(bind(stmt, parentID, obj, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, ComportConfiguration obj, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		// A missing device, or one with an ID of 0 or less, is stored as NULL instead of as a
		// number.
		if (obj.getSerialDevice() != null && obj.getSerialDevice().getID() > 0) {
			stmt.setLong(index++, obj.getSerialDevice().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ComportConfiguration " + po.getID();
	}

}
