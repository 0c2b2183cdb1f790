/*
 * Links reader configurations to workstations through WORKSTATIONUHFREADER rows, each carrying its
 * workstation as parent. As a PDPOChild it hands its insert, update and delete strings to the
 * super constructor, then adds LOAD and REMOVE_ALL, which removes every row of one workstation.
 * create takes the parent ID to fill WORKSTATION_ID, while store, load and loadAll never write
 * that column, so store cannot move a reader to another workstation. read maps the four FIELDS
 * columns and is shared by load and loadAll.
 */
package obvatia.dal.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The UHF reader configurations attached to a workstation (WORKSTATIONUHFREADER, parent
 * WORKSTATION_ID).
 */
@Repository
public class PDWorkstationUHFReader extends PDPOChild<WorkstationUHFReader> {

	/**
	 * Column order that read() expects; LOAD and loadAll select these columns, which leave out
	 * WORKSTATION_ID.
	 */
	private static final String FIELDS = "WORKSTATIONUHFREADER_ID, UHFREADERCONFIGURATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDWorkstationUHFReader() {
		super("insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, WORKSTATION_ID, UHFREADERCONFIGURATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update WORKSTATIONUHFREADER set UHFREADERCONFIGURATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONUHFREADER_ID = ?",
				"delete from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID = ?");
		LOAD = "select " + FIELDS + " from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID = ?";
		REMOVE_ALL = "delete from WORKSTATIONUHFREADER where WORKSTATION_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationUHFReader po, long sysUserID) throws Exception {
		// The new ID is returned but not set on po here; the insert binds the parent ID second, as
		// WORKSTATION_ID.
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONUHFREADER");
		BillingSql.bind(stmt, id, parentID, po.getUhfReaderConfigurationID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationUHFReader po, long sysUserID) throws Exception {
		// parentID is not bound; the update changes only the configuration, the user and the time.
		BillingSql.bind(stmt, po.getUhfReaderConfigurationID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()), po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(WorkstationUHFReader po) throws ServerArchipelException {
		// Unlike the loadInfo of the other delegates, a missing row raises no error and po keeps
		// its values; the ID is not copied because po already holds it.
		WorkstationUHFReader loaded = BillingSql.first(LOAD, this::read, po.getID());
		if (loaded != null) {
			po.setUhfReaderConfigurationID(loaded.getUhfReaderConfigurationID());
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public ArrayList<WorkstationUHFReader> loadAll(long workstationID) throws ServerArchipelException {
		// Readers come back in ascending ID order, so the list is stable between calls.
		return BillingSql.list("select " + FIELDS + " from WORKSTATIONUHFREADER where WORKSTATION_ID = ? order by WORKSTATIONUHFREADER_ID", this::read, workstationID);
	}

	private WorkstationUHFReader read(ResultSet rs) throws SQLException {
		// Columns follow FIELDS: ID, configuration ID, system user, time.
		WorkstationUHFReader reader = new WorkstationUHFReader(rs.getLong(1));
		reader.setUhfReaderConfigurationID(rs.getLong(2));
		reader.setSystemUserID(rs.getLong(3));
		reader.setTimestamp(rs.getTimestamp(4));
		return reader;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The reader does not know its workstation; storeAll passes the workstation ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WorkstationUHFReader " + po.getID();
	}

	/**
	 * Whether a reader of type multi (SINGLEMULTI = 'M') is attached to the workstation.
	 */
	public boolean areMultiReadUHFReadersAttachedToWorkstation(long workstationID) throws ServerArchipelException {
		// True as soon as one attached reader's configuration has SINGLEMULTI 'M'.
		return BillingSql.exists("select 1 from WORKSTATIONUHFREADER WUR join UHFREADERCONFIGURATION URC"
				+ " on URC.UHFREADERCONFIGURATION_ID = WUR.UHFREADERCONFIGURATION_ID where WUR.WORKSTATION_ID = ? and URC.SINGLEMULTI = 'M'", workstationID);
	}

	/**
	 * The unattended scan transaction types of the plant's workstations shown at the UHF monitor.
	 */
	public ArrayList<Long> getTransactionTypesShownAtUhfMonitor(long plantID) throws ServerArchipelException {
		// Distinct, non-null IDs sorted ascending; workstations without an unattended scan type
		// are left out.
		return BillingSql.list("select distinct UNATTENDEDSCANTRANSACTTYPE_ID from WORKSTATION where PLANT_ID = ? and SHOWATUHFMONITOR = 'Y'"
				+ " and UNATTENDEDSCANTRANSACTTYPE_ID is not null order by 1", rs -> rs.getLong(1), plantID);
	}
}
