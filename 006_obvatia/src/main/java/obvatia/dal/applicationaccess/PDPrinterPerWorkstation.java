/*
 * Stores the printer names of a workstation as its child rows under the PDPOChild base class. The
 * constructor gives that base class the insert, update and delete SQL, plus REMOVE_ALL for every
 * row of one workstation. read fills an object from a SELECT row and is shared by load and
 * loadAll. create and store bind the parent workstation ID that the base class passes in.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The printers, by name, that a workstation prints its documents on.
 */
@Repository
public class PDPrinterPerWorkstation extends PDPOChild<PrinterPerWorkstation> {

	private static final String SELECT = "select PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME from PRINTERPERWORKSTATION";

	public PDPrinterPerWorkstation() {
		super("insert into PRINTERPERWORKSTATION (PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME) values (" + getParams(3) + ")",
				"update PRINTERPERWORKSTATION set WORKSTATION_ID = ?, PRINTERNAME = ? where PRINTERPERWORKSTATION_ID = ?",
				"delete from PRINTERPERWORKSTATION where PRINTERPERWORKSTATION_ID = ?");
		// Deletes every printer row of the workstation given as the parameter.
		REMOVE_ALL = "delete from PRINTERPERWORKSTATION where WORKSTATION_ID = ?";
	}

	private static PrinterPerWorkstation read(ResultSet rs, PrinterPerWorkstation obj) throws SQLException {
		obj.setID(rs.getLong(1));
		obj.setWorkstationID(rs.getLong(2));
		obj.setPrinterName(rs.getString(3));
		// Empty is true exactly when the name is NULL, and every object read gets the flag ' '.
		obj.setEmpty(obj.getPrinterName() == null);
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(PrinterPerWorkstation obj) throws ServerArchipelException {
		// SqlRunner.first yields the object read, or null when no row matches. The no-row case
		// goes to ExceptionHandlerServer.handle as an SQLException with vendor code 1403.
		if (SqlRunner.first(SELECT + " where PRINTERPERWORKSTATION_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<PrinterPerWorkstation> loadAll(long parentID) throws ServerArchipelException {
		// A new object is built for each row, ordered by printer name.
		return SqlRunner.list(SELECT + " where WORKSTATION_ID = ? order by PRINTERNAME", rs -> read(rs, new PrinterPerWorkstation()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PrinterPerWorkstation obj, long sysUserID) throws Exception {
		// The new ID and the parent ID are both set on the object, so it matches the inserted row.
		long id = getTableNextID(Transaction.getConnection(), "PRINTERPERWORKSTATION");
		obj.setID(id);
		obj.setWorkstationID(parentID);
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		stmt.setString(3, obj.getPrinterName());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PrinterPerWorkstation obj, long sysUserID) throws Exception {
		// The row gets the parentID passed in, whatever workstation ID the object itself holds; an
		// update that matches no row raises vendor code 1403.
		stmt.setLong(1, parentID);
		stmt.setString(2, obj.getPrinterName());
		stmt.setLong(3, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The parent of a row is its workstation.
		return ((PrinterPerWorkstation) po).getWorkstationID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Identifies the row in messages by its ID.
		return "PrinterPerWorkstation " + po.getID();
	}

}
