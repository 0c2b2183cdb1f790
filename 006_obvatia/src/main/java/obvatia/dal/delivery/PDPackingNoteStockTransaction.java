/*
 * Reads and writes PACKINGNOTESTOCKTRANSACTION rows, each tying a quantity to a packing note line.
 * The constructor sets the CREATE, STORE, LOAD and REMOVE texts. The create, store and loadInfo
 * methods bind or read through bindRow and readRow in COLUMNS order, and getCollection adds an
 * optional criteria filter. A separate query checks whether any row refers to a given line.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteStockTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteStockTransaction extends PersistenceDelegate<PackingNoteStockTransaction> {

	/**
	 * Here the line reference comes first, unlike in the details table. readRow, bindRow and STORE
	 * follow this order.
	 */
	private static final String COLUMNS = "PACKINGNOTELINE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDPackingNoteStockTransaction() {
		// The count 5 is the key plus the four COLUMNS entries.
		CREATE = "insert into PACKINGNOTESTOCKTRANSACTION (PACKINGNOTESTOCKTRANSACTION_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		// bindRow fills 1 to 4, so the key is bound at 5.
		STORE = "update PACKINGNOTESTOCKTRANSACTION set PACKINGNOTELINE_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTESTOCKTRANSACTION_ID = ?";
		LOAD = "select " + COLUMNS + " from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTESTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTESTOCKTRANSACTION_ID = ?";
	}

	@Override
	public ArrayList<PackingNoteStockTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteStockTransaction> list = new ArrayList<>();
		try {
			// The 0 = 0 term lets an optional clause be appended with " and ".
			String sqlStatement = "select PACKINGNOTESTOCKTRANSACTION_ID, " + COLUMNS + " from PACKINGNOTESTOCKTRANSACTION where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PACKINGNOTESTOCKTRANSACTION_ID");
			// Values are bound only when getSQLWhere returned a clause.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key, so readRow starts at 2.
				PackingNoteStockTransaction obj = new PackingNoteStockTransaction(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other names map by rule; for example, "packingNoteLine.id" becomes PACKINGNOTELINE_ID
		// and "quantity" becomes QUANTITY.
		if ("id".equals(property)) {
			return "PACKINGNOTESTOCKTRANSACTION_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteStockTransaction obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised with vendor code 1403 rather than leaving obj unfilled.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			// The passed-in statement is left open for its owner.
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, PackingNoteStockTransaction obj, int idx) throws SQLException {
		// Only the id is wrapped; a NULL column reads as 0 and yields a line with id 0.
		obj.setPackingNoteLine(new PackingNoteLine(rs.getLong(idx++)));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns 6 when reading starts at 2, and 5 when it starts at 1.
		return idx;
	}

	/**
	 * Binds the four values from idx onward and returns the next free index. The user id and the
	 * current time replace the object's own fields.
	 */
	private int bindRow(PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID, int idx) throws SQLException {
		// A missing line binds SQL NULL typed NUMERIC.
		stmt.setObject(idx++, obj.getPackingNoteLine() != null ? (Object) obj.getPackingNoteLine().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID) throws Exception {
		// The key is fetched before binding and becomes the return value.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTESTOCKTRANSACTION");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// If no row matched the key, the same error as for a missing row on load is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Passes BillingSql.exists a query returning one row per stock transaction of the line, bound
	 * to packingNoteLineID.
	 */
	public boolean existsPackingNoteSTockTransaction(long packingNoteLineID) throws ServerArchipelException {
		return obvatia.dal.billing.BillingSql.exists("select 1 from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTELINE_ID = ?", packingNoteLineID);
	}
}
