/*
 * Keeps the label printers of a workstation as child rows of WORKSTATIONPRINTER, using the
 * PDPOChild base class with the workstation as parent. The constructor passes the insert, update
 * and delete texts to the base class and sets REMOVE_ALL to delete all rows of one workstation.
 * create and store take the parent ID as an argument and write it instead of the workstation the
 * object holds. Reading always goes through SELECT, which joins the label printer, so code and
 * description come from the printer row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The label printers a workstation may print on.
 */
@Repository
public class PDWorkstationPrinter extends PDPOChild<WorkstationPrinter> {

	/**
	 * Because of the inner join, load and loadAll do not return a row whose LABELPRINTER_ID is
	 * NULL or matches no printer.
	 */
	private static final String SELECT = "select W.WORKSTATIONPRINTER_ID, W.WORKSTATION_ID, W.LABELPRINTER_ID, L.CODE, L.DESCRIPTION, W.SYSTEMUSER_ID, W.TIMESTAMP from WORKSTATIONPRINTER W join LABELPRINTER L on L.LABELPRINTER_ID = W.LABELPRINTER_ID";

	public PDWorkstationPrinter() {
		super("insert into WORKSTATIONPRINTER (WORKSTATIONPRINTER_ID, WORKSTATION_ID, LABELPRINTER_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")",
				"update WORKSTATIONPRINTER set WORKSTATION_ID = ?, LABELPRINTER_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONPRINTER_ID = ?",
				"delete from WORKSTATIONPRINTER where WORKSTATIONPRINTER_ID = ?");
		REMOVE_ALL = "delete from WORKSTATIONPRINTER where WORKSTATION_ID = ?";
	}

	/**
	 * Unlike the other read methods, this one starts at 1 and sets the ID too, because loadAll
	 * passes in a new, empty object.
	 */
	private static WorkstationPrinter read(ResultSet rs, WorkstationPrinter obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setWorkstation(new Workstation(rs.getLong(index++)));
		obj.setLabelPrinter(readID(rs, index++) > 0 ? new LabelPrinter(rs.getLong(index - 1)) : null);
		// Code and description are the label printer's L.CODE and L.DESCRIPTION, not the
		// WORKSTATIONPRINTER columns that bind writes.
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		// Every object read gets the blank flag, in load and in loadAll alike.
		obj.setDbFlag(' ');
		return obj;
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void load(WorkstationPrinter obj) throws ServerArchipelException {
		// read returns the object it fills, so first gives null only when no row matched; that
		// case goes to ExceptionHandlerServer as an SQLException with code 1403.
		if (SqlRunner.first(SELECT + " where W.WORKSTATIONPRINTER_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<WorkstationPrinter> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by the label printer's code.
		return SqlRunner.list(SELECT + " where W.WORKSTATION_ID = ? order by L.CODE", rs -> read(rs, new WorkstationPrinter()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkstationPrinter obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONPRINTER");
		obj.setID(id);
		// The object's workstation is replaced by one with the parent ID, so getParentID
		// afterwards returns the ID that was inserted.
		obj.setWorkstation(new Workstation(parentID));
		stmt.setLong(1, id);
		// After the ID at 1, bind fills workstation 2, label printer 3, code 4, description 5,
		// system user 6 and timestamp 7.
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkstationPrinter obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 6 and returns 7, the where placeholder; because the workstation
		// column comes from parentID, a store with another parent moves the row to that
		// workstation.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, WorkstationPrinter obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		setID(stmt, index++, obj.getLabelPrinter() == null ? -1 : obj.getLabelPrinter().getID());
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at binding time; the object keeps its old timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Needs the object's workstation to be set; both read and create set it.
		return ((WorkstationPrinter) po).getWorkstation().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// For example, ID 42 gives "WorkstationPrinter 42".
		return "WorkstationPrinter " + po.getID();
	}

	public void removeWorkstationPrinter(long workstationID, long labelPrinterID) throws ServerArchipelException {
		// Deletes every row for the pair of workstation and printer, so duplicate rows are removed
		// as well.
		SqlRunner.update("delete from WORKSTATIONPRINTER where WORKSTATION_ID = ? and LABELPRINTER_ID = ?", workstationID, labelPrinterID);
	}

}
