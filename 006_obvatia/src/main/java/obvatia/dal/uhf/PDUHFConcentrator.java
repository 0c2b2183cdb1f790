/*
 * Keeps the UHF concentrators of the plants in UHFCONCENTRATOR: code, description, host name and
 * HTTP port, the ACCESSIBLEFROMCENTRAL flag and the optional plant. create and store bind the flag
 * as "Y" or "N" and a missing plant as NULL, and readDataIntoObject turns both back, so an object
 * survives a store and reload. The other methods run direct SQL by code, by plant code or by
 * concentrator ID, outside the generic create and store path.
 */
package obvatia.dal.uhf;

import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The UHF concentrators (UHFCONCENTRATOR) of the plants, which serve the UHF readers of their
 * workstations.
 */
@Repository
public class PDUHFConcentrator extends PersistenceDelegate<UHFConcentrator> {

	public PDUHFConcentrator() {
		TABLE_FIELDS = "UHFCONCENTRATOR_ID, CODE, DESCRIPTION, HOSTNAME, HTTPPORTNUMBER, ACCESSIBLEFROMCENTRAL, PLANT_ID";
		CREATE = "insert into UHFCONCENTRATOR (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from UHFCONCENTRATOR where UHFCONCENTRATOR_ID = ?";
		STORE = "update UHFCONCENTRATOR set CODE = ?, DESCRIPTION = ?, HOSTNAME = ?, HTTPPORTNUMBER = ?, ACCESSIBLEFROMCENTRAL = ?, PLANT_ID = ?"
				+ " where UHFCONCENTRATOR_ID = ?";
		REMOVE = "delete from UHFCONCENTRATOR where UHFCONCENTRATOR_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFConcentrator obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "UHFCONCENTRATOR"));
		// Seven values for the seven placeholders of CREATE, in TABLE_FIELDS order; a concentrator
		// with no plant is written with a NULL PLANT_ID.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getDescription(), obj.getHostName(), obj.getHttpPortNumber(),
				obj.isAccessibleFromCentral() ? "Y" : "N", obj.getPlant() == null ? null : obj.getPlant().getID());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UHFConcentrator obj, long sysUserID) throws Exception {
		// Same values as create but without the leading ID; the ID goes last to fill the where
		// clause of STORE.
		BillingSql.bind(stmt, obj.getCode(), obj.getDescription(), obj.getHostName(), obj.getHttpPortNumber(),
				obj.isAccessibleFromCentral() ? "Y" : "N", obj.getPlant() == null ? null : obj.getPlant().getID(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFConcentrator obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UHFConcentrator obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setHostName(rs.getString(idx++));
		// A NULL port reads as 0 through getInt.
		obj.setHttpPortNumber(rs.getInt(idx++));
		// Any value other than "Y", NULL included, reads as false.
		obj.setAccessibleFromCentral("Y".equals(rs.getString(idx++)));
		// wasNull must be asked right after getLong, which returns 0 for NULL; it tells a missing
		// plant from a real one, and a found plant is an object holding only its ID.
		long plantID = rs.getLong(idx++);
		obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
		return idx;
	}

	/**
	 * Records where the concentrator with the code can be reached now.
	 */
	public void updateHostNameAndPort(String uhfConcentratorCode, String hostName, int port) throws ServerArchipelException {
		// Matches by CODE, not ID, and does not check the row count, so an unknown code changes
		// nothing and raises no error.
		BillingSql.update("update UHFCONCENTRATOR set HOSTNAME = ?, HTTPPORTNUMBER = ? where CODE = ?", hostName, port, uhfConcentratorCode);
	}

	public int getNumberOfConcentratorOnPlant(String plantCode) throws ServerArchipelException {
		// Counts the concentrators whose plant has this code; the count is cast from long to int.
		return (int) BillingSql.longValue("select count(*) from UHFCONCENTRATOR C join PLANT P on P.PLANT_ID = C.PLANT_ID where P.CODE = ?", plantCode);
	}

	/**
	 * The workstation readers whose reader configuration is served by the concentrator.
	 */
	public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long uhfConcentratorID) throws ServerArchipelException {
		return BillingSql.list("select WUR.WORKSTATIONUHFREADER_ID, WUR.UHFREADERCONFIGURATION_ID from WORKSTATIONUHFREADER WUR"
				+ " join UHFREADERCONFIGURATION URC on URC.UHFREADERCONFIGURATION_ID = WUR.UHFREADERCONFIGURATION_ID"
				+ " where URC.UHFCONCENTRATOR_ID = ?", rs -> {
					// Each reader holds only its own ID and its reader configuration ID; nothing
					// else of the reader or its workstation is loaded.
					WorkstationUHFReader reader = new WorkstationUHFReader(rs.getLong(1));
					reader.setUhfReaderConfigurationID(rs.getLong(2));
					return reader;
				}, uhfConcentratorID);
	}
}
