/*
 * Maps GRIDCOLUMN rows to GridColumn objects as children of a grid, keyed by GRID_ID. read builds
 * each column with a Grid that holds only the parent ID. bind writes the shared columns for both
 * create and store, so the order of the statement columns and of bind must stay in step. loadAll
 * lists columns by name, and getGridColumnByName looks one up inside a grid.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridColumn;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The columns of a grid, by name.
 */
@Repository
public class PDGridColumn extends PDPOChild<GridColumn> {

	private static final String SELECT = "select GRIDCOLUMN_ID, GRID_ID, NAME, SYSTEMUSER_ID, TIMESTAMP from GRIDCOLUMN";

	public PDGridColumn() {
		super("insert into GRIDCOLUMN (GRIDCOLUMN_ID, GRID_ID, NAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update GRIDCOLUMN set GRID_ID = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GRIDCOLUMN_ID = ?",
				"delete from GRIDCOLUMN where GRIDCOLUMN_ID = ?");
		// Removing all columns of a grid keys on GRID_ID, the parent ID that getParentID reads
		// from the column's grid.
		REMOVE_ALL = "delete from GRIDCOLUMN where GRID_ID = ?";
	}

	private static GridColumn read(ResultSet rs, GridColumn obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		// The grid is a stub carrying only its ID.
		obj.setGrid(new Grid(rs.getLong(index++)));
		obj.setName(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(GridColumn obj) throws ServerArchipelException {
		if (SqlRunner.first(SELECT + " where GRIDCOLUMN_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			// A null from first means no column has the ID; it is passed on as an SQLException
			// with vendor code 1403.
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<GridColumn> loadAll(long parentID) throws ServerArchipelException {
		// Sorted by NAME, not by ID.
		return SqlRunner.list(SELECT + " where GRID_ID = ? order by NAME", rs -> read(rs, new GridColumn()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, GridColumn obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "GRIDCOLUMN");
		obj.setID(id);
		// The column is tied to the parent grid before binding, so getParentID works on it
		// afterwards.
		obj.setGrid(new Grid(parentID));
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, GridColumn obj, long sysUserID) throws Exception {
		// bind fills 1 to 4 and returns 5, the placeholder of GRIDCOLUMN_ID; when no row is
		// updated, an SQLException follows.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, GridColumn obj, long sysUserID, int index) throws SQLException {
		// The parent ID passed in is written, not the grid held by the object.
		stmt.setLong(index++, parentID);
		stmt.setString(index++, obj.getName());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Requires the column's grid to be set; read and create both set it.
		return ((GridColumn) po).getGrid().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "GridColumn " + po.getID();
	}

	/**
	 * The column of the grid with this name, null when there is none.
	 */
	public GridColumn getGridColumnByName(String name, long gridID) throws ServerArchipelException {
		// Searches only inside one grid, so a column with the same name in another grid does not
		// match.
		return SqlRunner.first(SELECT + " where GRID_ID = ? and NAME = ?", rs -> read(rs, new GridColumn()), gridID, name);
	}

}
