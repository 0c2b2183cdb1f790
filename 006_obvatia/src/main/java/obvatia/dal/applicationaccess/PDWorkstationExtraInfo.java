/*
 * Keeps one row of extra settings per workstation in WORKSTATIONEXTRAINFO, keyed by the
 * workstation's own ID rather than an ID of its own. The constructor gives the PersistenceDelegate
 * base class its statements. read and bind map the same columns both ways, storing the two
 * simulate-inscan flags as Y or N and a missing machine as NULL.
 * getWorkstationCodeForSimulateInscanForPlant looks those flags up across all workstations of a
 * plant.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * More settings of a workstation; the row has the ID of the workstation.
 */
@Repository
public class PDWorkstationExtraInfo extends PersistenceDelegate<WorkstationExtraInfo> {

	/**
	 * Column 1 is the workstation ID; read takes the rest from index 2 on.
	 */
	private static final String SELECT = "select WORKSTATION_ID, PLANTDEPARTMENTMACHINE_ID, ALLOWCHANGEGDNDELDATE, SIMULATEINSCANGARMENTS, SIMULATEINSCANRESIDENTIAL, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONEXTRAINFO";

	public PDWorkstationExtraInfo() {
		CREATE = "insert into WORKSTATIONEXTRAINFO (WORKSTATION_ID, PLANTDEPARTMENTMACHINE_ID, ALLOWCHANGEGDNDELDATE, SIMULATEINSCANGARMENTS, SIMULATEINSCANRESIDENTIAL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update WORKSTATIONEXTRAINFO set PLANTDEPARTMENTMACHINE_ID = ?, ALLOWCHANGEGDNDELDATE = ?, SIMULATEINSCANGARMENTS = ?, SIMULATEINSCANRESIDENTIAL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?";
		LOAD = SELECT + " where WORKSTATION_ID = ?";
		REMOVE = "delete from WORKSTATIONEXTRAINFO where WORKSTATION_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationExtraInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException with error code 1403, as in store.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, WorkstationExtraInfo obj) throws SQLException {
		int index = 2;
		// readID moves index past the machine column, so index - 1 reads it again; NULL, or an ID
		// of 0 or less, gives no machine.
		obj.setPlantDepartmentMachine(readID(rs, index++) > 0 ? new PlantDepartmentMachine(rs.getLong(index - 1)) : null);
		// Read as a plain int with no NULL check, so a NULL column reads as 0.
		obj.setAllowChangeGDNDelDate(rs.getInt(index++));
		// Only the exact text Y counts as true; N, NULL or any other text reads as false.
		obj.setSimulateInscanGarments("Y".equals(rs.getString(index++)));
		obj.setSimulateInscanResidential("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for SQL NULL, so wasNull is what turns an absent ID into -1.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less are written as NULL, so a null machine, passed in as -1, is stored as
		// NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(WorkstationExtraInfo obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationExtraInfo obj, long sysUserID) throws Exception {
		// No ID is generated: the row takes the ID already set on the object, the workstation's,
		// so the caller must set it before create.
		stmt.setLong(1, obj.getID());
		// After the ID at 1, bind fills machine 2, the delivery date setting 3, garments 4,
		// residential 5, system user 6 and timestamp 7.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationExtraInfo obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 6 and returns 7, the where placeholder for the workstation ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, WorkstationExtraInfo obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getPlantDepartmentMachine() == null ? -1 : obj.getPlantDepartmentMachine().getID());
		stmt.setInt(index++, obj.getAllowChangeGDNDelDate());
		// Always Y or N, never NULL, so read gets back the same boolean.
		stmt.setString(index++, obj.isSimulateInscanGarments() ? "Y" : "N");
		stmt.setString(index++, obj.isSimulateInscanResidential() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at binding time; the object keeps its old timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The code of the plant's workstation that simulated inscans are made on, for garments or for
	 * residential items; empty when the plant has none.
	 */
	public String getWorkstationCodeForSimulateInscanForPlant(long plantID, boolean garments) throws ServerArchipelException {
		// Only one of two fixed column names is joined into the SQL, chosen by garments. The order
		// by W.CODE makes the result the lowest code in the database's sort order; for example, if
		// A2 and B1 are both flagged, A2 is returned.
		String code = SqlRunner.first("select W.CODE from WORKSTATION W join WORKSTATIONEXTRAINFO E on E.WORKSTATION_ID = W.WORKSTATION_ID "
				+ "where W.PLANT_ID = ? and " + (garments ? "E.SIMULATEINSCANGARMENTS" : "E.SIMULATEINSCANRESIDENTIAL") + " = 'Y' order by W.CODE",
				rs -> rs.getString(1), plantID);
		return code == null ? "" : code;
	}

}
