/*
 * Maps FORMPRINTCONFIGURATION rows, the print settings kept per workstation and predefined report,
 * to FormPrintConfiguration objects that are children of a workstation. read turns a SELECT row
 * into an object, and bind writes the shared columns for both create and store, so the column
 * order of the constructor's statements and of bind must stay in step. The optional report
 * reference goes through readID and setID, which map SQL NULL to -1 and back. The other queries
 * join reports, dialogs, workstations and print servers to tell whether a dialog prints locally
 * and to build the line lists for the print server.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.Printer;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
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
 * How a workstation prints the reports of the dialogs: preview or not, copies and printer.
 */
@Repository
public class PDFormPrintConfiguration extends PDPOChild<FormPrintConfiguration> {

	/**
	 * read walks this column order by position.
	 */
	private static final String SELECT = "select FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, PREDEFINEDREPORT_ID, PRINTERNAME, PREVIEW, NUMBEROFCOPIES, SYSTEMUSER_ID, TIMESTAMP from FORMPRINTCONFIGURATION";

	public PDFormPrintConfiguration() {
		// create binds the ID at 1 and calls bind from 2, while store calls bind from 1 and binds
		// the ID last; that is why the ID comes first in the insert and last in the update.
		super("insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, PREDEFINEDREPORT_ID, PRINTERNAME, PREVIEW, NUMBEROFCOPIES, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")",
				"update FORMPRINTCONFIGURATION set WORKSTATION_ID = ?, PREDEFINEDREPORT_ID = ?, PRINTERNAME = ?, PREVIEW = ?, NUMBEROFCOPIES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FORMPRINTCONFIGURATION_ID = ?",
				"delete from FORMPRINTCONFIGURATION where FORMPRINTCONFIGURATION_ID = ?");
		// REMOVE_ALL keys on WORKSTATION_ID, the same parent key that loadAll selects by and
		// getParentID returns.
		REMOVE_ALL = "delete from FORMPRINTCONFIGURATION where WORKSTATION_ID = ?";
	}

	private static FormPrintConfiguration read(ResultSet rs, FormPrintConfiguration obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setWorkstationID(rs.getLong(index++));
		// readID reads column 3 and moves index to 4, so getLong(index - 1) reads column 3 again;
		// a NULL or an ID of 0 or less leaves the report null.
		obj.setPredefinedReportSettings(readID(rs, index++) > 0 ? new PredefinedReport(rs.getLong(index - 1)) : null);
		obj.setPrinterName(rs.getString(index++));
		// Anything but "Y", NULL included, reads as no preview.
		obj.setPreview("Y".equals(rs.getString(index++)));
		obj.setNumberOfCopies(rs.getInt(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong gives 0 for NULL, so wasNull must be asked right after it; -1 then marks the
		// missing value.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less, among them the -1 of a missing report, are written as SQL NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void load(FormPrintConfiguration obj) throws ServerArchipelException {
		// A null from first means no row has the ID; it goes to ExceptionHandlerServer.handle as
		// an SQLException with vendor code 1403, the same code store throws.
		if (SqlRunner.first(SELECT + " where FORMPRINTCONFIGURATION_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<FormPrintConfiguration> loadAll(long parentID) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where WORKSTATION_ID = ? order by FORMPRINTCONFIGURATION_ID", rs -> read(rs, new FormPrintConfiguration()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, FormPrintConfiguration obj, long sysUserID) throws Exception {
		// The new ID and the parent workstation are set on the object before binding, so the
		// caller's object matches the inserted row.
		long id = getTableNextID(Transaction.getConnection(), "FORMPRINTCONFIGURATION");
		obj.setID(id);
		obj.setWorkstationID(parentID);
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, FormPrintConfiguration obj, long sysUserID) throws Exception {
		// With index 1, bind fills parameters 1 to 7 and returns 8, the placeholder of
		// FORMPRINTCONFIGURATION_ID in the where clause.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		// When no row is updated, the ID is not in the table, and this is raised as an
		// SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven columns after the ID, starting at index, and returns the next free index;
	 * from 2 in create they take 2 to 8, and the 9 returned goes unused. SYSTEMUSER_ID is the
	 * caller's sysUserID, and TIMESTAMP is always the server's current time, not the object's
	 * timestamp.
	 */
	private static int bind(PreparedStatement stmt, long parentID, FormPrintConfiguration obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		setID(stmt, index++, obj.getPredefinedReportSettings() == null ? -1 : obj.getPredefinedReportSettings().getID());
		stmt.setString(index++, obj.getPrinterName());
		stmt.setString(index++, obj.isPreview() ? "Y" : "N");
		stmt.setInt(index++, obj.getNumberOfCopies());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((FormPrintConfiguration) po).getWorkstationID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "FormPrintConfiguration " + po.getID();
	}

	/**
	 * Whether the workstation has a print configuration for a report of the dialog.
	 */
	public boolean checkDialogForLocalPrintServer(long workstationID, String dialogCode) throws ServerArchipelException {
		// The inner joins drop configurations without a report and reports without a dialog, so
		// only configurations linked to the dialog code count.
		return SqlRunner.exists("select 1 from FORMPRINTCONFIGURATION F join PREDEFINEDREPORT R on R.PREDEFINEDREPORT_ID = F.PREDEFINEDREPORT_ID "
				+ "join DIALOGS D on D.DIALOG_ID = R.DIALOG_ID where F.WORKSTATION_ID = ? and D.CODE = ?", workstationID, dialogCode);
	}

	/**
	 * Whether the workstation has a print configuration for the report of the dialog.
	 */
	public boolean hasReportAndDialogForLocalPrintServer(long workstationID, String dialogCode, String reportName) throws ServerArchipelException {
		// reportName is matched as a prefix: "INV" finds both "INV.rpt" and "INVLIST.rpt". A % or
		// _ inside reportName also acts as a wildcard.
		return SqlRunner.exists("select 1 from FORMPRINTCONFIGURATION F join PREDEFINEDREPORT R on R.PREDEFINEDREPORT_ID = F.PREDEFINEDREPORT_ID "
				+ "join DIALOGS D on D.DIALOG_ID = R.DIALOG_ID where F.WORKSTATION_ID = ? and D.CODE = ? and R.RPTFILENAME like ?", workstationID, dialogCode,
				reportName + "%");
	}

	/**
	 * Ends with a space so that lines can append either a further join or a where clause directly.
	 */
	private static final String SELECT_LINES = "select W.CODE, D.CODE, R.RPTFILENAME, F.PREVIEW, F.NUMBEROFCOPIES, F.PRINTERNAME "
			+ "from FORMPRINTCONFIGURATION F join WORKSTATION W on W.WORKSTATION_ID = F.WORKSTATION_ID "
			+ "join PREDEFINEDREPORT R on R.PREDEFINEDREPORT_ID = F.PREDEFINEDREPORT_ID join DIALOGS D on D.DIALOG_ID = R.DIALOG_ID ";

	/**
	 * Appends where to the joined select and binds the single value to it. Each row becomes a Line
	 * of workstation code, dialog code, report file, preview flag, copies and printer name, sorted
	 * by the three codes.
	 */
	private DTOListFormPrintConfiguration lines(String where, Object value) throws ServerArchipelException {
		DTOListFormPrintConfiguration list = new DTOListFormPrintConfiguration();
		list.getLines().addAll(SqlRunner.list(SELECT_LINES + where + " order by W.CODE, D.CODE, R.RPTFILENAME", rs -> new DTOListFormPrintConfiguration.Line(
				rs.getString(1), rs.getString(2), rs.getString(3), "Y".equals(rs.getString(4)), rs.getInt(5), rs.getString(6)), value));
		return list;
	}

	/**
	 * The configurations of the workstations that print on the print server.
	 */
	public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException {
		// The extra join to LOCALPRINTSERVER comes before the where and selects the configurations
		// of every workstation linked to the print server with this code.
		return lines("join LOCALPRINTSERVER L on L.LOCALPRINTSERVER_ID = W.LOCALPRINTSERVER_ID where L.CODE = ?", localPrintServerCode);
	}

	/**
	 * Gives the same lines, limited to one workstation by its ID.
	 */
	public DTOListFormPrintConfiguration getListFormPrintConfigurationForWorkStation(long workstationID) throws ServerArchipelException {
		return lines("where F.WORKSTATION_ID = ?", workstationID);
	}

}
