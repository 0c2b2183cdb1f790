/*
 * Maps LABELPRINTER rows to LabelPrinter objects, keeping the plant and label print engine as
 * nullable ID references that are rebuilt as objects carrying only the ID. read and bind define
 * the column layout once, and loading, listing, inserting and updating all share them. A column
 * added to SELECT, CREATE and STORE must therefore be added to both methods in the same position.
 * Beyond CRUD, printers are resolved through WORKSTATIONPRINTER: the workstation's first printer,
 * and the printer it uses for a given label layout, falling back to entries that have no layout.
 * Every write records the saving user and the current time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrintEngine;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.bl.plant.Plant;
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
 * The label printers of the plants and how labels reach them (a print file, a printer name or a network address).
 */
@Repository
public class PDLabelPrinter extends PersistenceDelegate<LabelPrinter> {

	/**
	 * Read by position: the ID is in column 1, then read consumes the ten remaining columns in
	 * exactly this order.
	 */
	private static final String SELECT = "select LABELPRINTER_ID, CODE, DESCRIPTION, PLANT_ID, LABELPRINTENGINE_ID, GENERATEPRINTFILE, PRINTERNAME, IPADDRESS, PORTNUMBER, SYSTEMUSER_ID, TIMESTAMP from LABELPRINTER";

	public PDLabelPrinter() {
		// Eleven placeholders: the ID, then the ten columns bind fills from index 2.
		CREATE = "insert into LABELPRINTER (LABELPRINTER_ID, CODE, DESCRIPTION, PLANT_ID, LABELPRINTENGINE_ID, GENERATEPRINTFILE, PRINTERNAME, IPADDRESS, PORTNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update LABELPRINTER set CODE = ?, DESCRIPTION = ?, PLANT_ID = ?, LABELPRINTENGINE_ID = ?, GENERATEPRINTFILE = ?, PRINTERNAME = ?, IPADDRESS = ?, PORTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELPRINTER_ID = ?";
		LOAD = SELECT + " where LABELPRINTER_ID = ?";
		REMOVE = "delete from LABELPRINTER where LABELPRINTER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelPrinter obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException instead of returning a half-filled printer.
			if (!rs.next()) {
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
	static void read(ResultSet rs, LabelPrinter obj) throws SQLException {
		// Column 1, the ID, is already set on the object, so reading starts at 2.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		// A NULL or non-positive PLANT_ID or LABELPRINTENGINE_ID gives a null reference; otherwise
		// an object holding only that ID, with nothing else loaded.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setLabelPrintEngine(readID(rs, index++) > 0 ? new LabelPrintEngine(rs.getLong(index - 1)) : null);
		// A NULL GENERATEPRINTFILE reads as 0, and so does a NULL PORTNUMBER below.
		obj.setGeneratePrintFile(rs.getInt(index++));
		obj.setPrinterName(rs.getString(index++));
		obj.setIpAddress(rs.getString(index++));
		obj.setPortNumber(rs.getInt(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// wasNull separates a NULL column from a stored 0, which getLong cannot.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Non-positive IDs become SQL NULL, mirroring readID's -1 for NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(LabelPrinter obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, LabelPrinter obj, long sysUserID) throws Exception {
		// The ID comes from the table's next-ID source and is set on the object before the insert
		// runs.
		long id = getTableNextID(Transaction.getConnection(), "LABELPRINTER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelPrinter obj, long sysUserID) throws Exception {
		// bind sets the ten SET columns from index 1 and returns 11, the index of the ID in the
		// where clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no printer has this ID.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, LabelPrinter obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		// A missing plant or engine becomes -1, which setID writes as NULL.
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		setID(stmt, index++, obj.getLabelPrintEngine() == null ? -1 : obj.getLabelPrintEngine().getID());
		stmt.setInt(index++, obj.getGeneratePrintFile());
		stmt.setString(index++, obj.getPrinterName());
		stmt.setString(index++, obj.getIpAddress());
		stmt.setInt(index++, obj.getPortNumber());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP always gets the current time, whatever the object holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<LabelPrinter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<LabelPrinter> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<LabelPrinter> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// orderBy goes into the SQL text unbound, so it must be a column expression.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				// Binding only when a where clause exists keeps the bound values in step with the
				// placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LabelPrinter obj = new LabelPrinter(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors go to the shared handler; the statement and result set are closed in finally
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private LabelPrinter readPrinter(ResultSet rs) throws SQLException {
		// Row mapper for SqlRunner: builds the printer from the ID in column 1, then fills the
		// rest through read.
		LabelPrinter printer = new LabelPrinter(rs.getLong(1));
		read(rs, printer);
		return printer;
	}

	/**
	 * The first printer of the workstation (lowest code), with its code and description.
	 */
	public void load(WorkstationPrinter workstationPrinter) throws ServerArchipelException {
		// Only the first row by printer code is used; the mapper fills the given object in place,
		// and the value returned by first is dropped. The ID set is that of the WORKSTATIONPRINTER
		// row, while the code and description come from the label printer. The object must already
		// carry a workstation.
		SqlRunner.first("select W.WORKSTATIONPRINTER_ID, L.LABELPRINTER_ID, L.CODE, L.DESCRIPTION from WORKSTATIONPRINTER W "
				+ "join LABELPRINTER L on L.LABELPRINTER_ID = W.LABELPRINTER_ID where W.WORKSTATION_ID = ? order by L.CODE", rs -> {
					workstationPrinter.setID(rs.getLong(1));
					workstationPrinter.setLabelPrinter(new LabelPrinter(rs.getLong(2)));
					workstationPrinter.setCode(rs.getString(3));
					workstationPrinter.setDescription(rs.getString(4));
					return workstationPrinter;
				}, workstationPrinter.getWorkstation().getID());
	}

	/**
	 * The printer of the workstation for the label layout: one set up for the layout, else one set
	 * up for any layout; null when there is none.
	 */
	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException {
		// Example: workstation 5 has rows (printer 12, layout 3) and (printer 8, no layout). For
		// layout 3, a row with layout 3 exists, so the layout-free row is excluded and the minimum
		// printer ID is 12. For layout 4, no row has layout 4, so the layout-free row counts and
		// the result is 8. When several rows match, the lowest printer ID wins. Parameters follow
		// the placeholders: the workstation, then the layout twice.
		return SqlRunner.first(SELECT + " where LABELPRINTER_ID = (select min(W.LABELPRINTER_ID) from WORKSTATIONPRINTER W "
				+ "where W.WORKSTATION_ID = ? and (W.LABELLAYOUT_ID = ? or (W.LABELLAYOUT_ID is null and not exists (select 1 from "
				+ "WORKSTATIONPRINTER X where X.WORKSTATION_ID = W.WORKSTATION_ID and X.LABELLAYOUT_ID = ?))))", this::readPrinter,
				workstationID, labelLayoutID, labelLayoutID);
	}

	public boolean isAnyLabelPrinterDefined(SelectionCriteria sc) throws ServerArchipelException {
		// Reads every matching printer only to test whether at least one came back.
		return !getCollection(sc).isEmpty();
	}

	public ArrayList<LabelPrinter> getAllLabelPrintersForPlant(long plantID) throws ServerArchipelException {
		// Rows are ordered by code and copied into a new ArrayList to fit the return type.
		return new ArrayList<>(SqlRunner.list(SELECT + " where PLANT_ID = ? order by CODE", this::readPrinter, plantID));
	}

}
