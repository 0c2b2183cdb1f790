/*
 * Maps CustomerProcessList objects to rows of CUSTOMERPROCESSLIST, each pairing a sorting colour
 * with a workstation. It also answers queries that link those lists through
 * CUSTOMERPROCESSLISTDETAIL to batch job contents and their departments. The standard create,
 * store, load and collection calls share readRow and bindRow, which keep the column order of
 * COLUMNS. The extra queries run through BillingSql. getCustomerProcessList reuses readRow on a
 * prefixed column list, and deleteCPLForBatchJobContent depends on running its two deletes in
 * order.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.CustomerProcessList;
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
import obvatia.bl.PersistentObject;
import obvatia.dal.billing.BillingSql;
import java.util.List;
import java.sql.Date;

@Repository
public class PDCustomerProcessList extends PersistenceDelegate<CustomerProcessList> {

	/**
	 * Column order shared by readRow, bindRow and the SQL templates; getCustomerProcessList also
	 * derives its prefixed column list from it.
	 */
	private static final String COLUMNS = "SORTINGCOLOR_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerProcessList() {
		// Five placeholders: the new ID first, then the four COLUMNS. STORE puts the ID last.
		CREATE = "insert into CUSTOMERPROCESSLIST (CUSTOMERPROCESSLIST_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERPROCESSLIST set SORTINGCOLOR_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPROCESSLIST_ID = ?";
		LOAD = "select " + COLUMNS + " from CUSTOMERPROCESSLIST where CUSTOMERPROCESSLIST_ID = ?";
		REMOVE = "delete from CUSTOMERPROCESSLIST where CUSTOMERPROCESSLIST_ID = ?";
	}

	@Override
	public ArrayList<CustomerProcessList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerProcessList> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets the criteria clause be appended with and, whether or not
			// one exists.
			String sqlStatement = "select CUSTOMERPROCESSLIST_ID, " + COLUMNS + " from CUSTOMERPROCESSLIST where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CUSTOMERPROCESSLIST_ID");
			if (sqlWhere != null) {
				// Only a non-null clause has placeholders to bind.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerProcessList obj = new CustomerProcessList(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned. Only the result set and
			// statement are closed; the connection from Transaction stays open.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Example: id maps to CUSTOMERPROCESSLIST_ID, and timestamp maps to TIMESTAMP.
		if ("id".equals(property)) {
			return "CUSTOMERPROCESSLIST_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProcessList obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised with vendor code 1403, matching store.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, CustomerProcessList obj, int idx) throws SQLException {
		// Calling wasNull after each getLong turns a SQL NULL reference into null rather than an
		// object with ID 0.
		long sortingColorID = rs.getLong(idx++);
		obj.setSortingcolor(rs.wasNull() ? null : new SortingColor(sortingColorID));
		long workstationID = rs.getLong(idx++);
		obj.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the four COLUMNS from idx and returns idx + 4. A missing colour or workstation is
	 * written as SQL NULL, the user comes from the argument, and TIMESTAMP is always the current
	 * time.
	 */
	private int bindRow(PreparedStatement stmt, CustomerProcessList obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getSortingcolor() != null ? (Object) obj.getSortingcolor().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWorkstation() != null ? (Object) obj.getWorkstation().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProcessList obj, long sysUserID) throws Exception {
		// The ID is taken first because it fills placeholder 1, with the columns from 2.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPROCESSLIST");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProcessList obj, long sysUserID) throws Exception {
		// bindRow returns 5, the where-clause position of the ID. Zero updated rows means the list
		// is gone and raises vendor code 1403.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Removes the content from the process lists, and the lists left without content. */
	public void deleteCPLForBatchJobContent(long batchJobContentID) throws ServerArchipelException {
		// Details go first so the second delete sees the lists they leave empty. That delete
		// removes every list without details, including lists that were already empty before this
		// call.
		BillingSql.update("delete from CUSTOMERPROCESSLISTDETAIL where BATCHJOBCONTENT_ID = ?", batchJobContentID);
		BillingSql.update("delete from CUSTOMERPROCESSLIST where not exists (select 1 from CUSTOMERPROCESSLISTDETAIL D where D.CUSTOMERPROCESSLIST_ID = CUSTOMERPROCESSLIST.CUSTOMERPROCESSLIST_ID)");
	}

	/** True when another process list holds a content of the department for the planned delivery date (one list per day). */
	public boolean existsAnotherCPL(long departmentID, long batchJobContentID, long cplDetailID, Date plannedDeliveryDate) throws ServerArchipelException {
		// Only details and contents are joined. The given content and the given detail are
		// excluded, so the caller's own entry does not count against it. The process list a detail
		// belongs to is not compared.
		return BillingSql.exists("select 1 from CUSTOMERPROCESSLISTDETAIL D, BATCHJOBCONTENT C where C.BATCHJOBCONTENT_ID = D.BATCHJOBCONTENT_ID and C.DEPARTMENT_ID = ?"
				+ " and C.PLANNEDDELIVERYDATE = ? and C.BATCHJOBCONTENT_ID <> ? and D.CUSTOMERPROCESSLISTDETAIL_ID <> ?", departmentID, plannedDeliveryDate, batchJobContentID, cplDetailID);
	}

	/** True when another list of the same workstation already uses the list's sorting colour. */
	public boolean existsColorPerWorkstation(PersistentObject po, boolean create) throws ServerArchipelException {
		CustomerProcessList cpl = (CustomerProcessList) po;
		if (cpl.getSortingcolor() == null) {
			return false;
		}
		// Without a workstation, -1 is bound, matching only rows stored with that ID.
		long workstationID = cpl.getWorkstation() != null ? cpl.getWorkstation().getID() : -1;
		// On create the list has no row yet, so -1 is bound in place of its ID. On update its own
		// row is excluded, so keeping its colour is not counted as a clash.
		return BillingSql.exists("select 1 from CUSTOMERPROCESSLIST where SORTINGCOLOR_ID = ? and WORKSTATION_ID = ? and CUSTOMERPROCESSLIST_ID <> ?",
				cpl.getSortingcolor().getID(), workstationID, create ? -1L : cpl.getID());
	}

	/** The newest process list holding a content of the department, or null. */
	public CustomerProcessList getCustomerProcessList(long departmentID) throws ServerArchipelException {
		// The replace prefixes every column with L., giving L.SORTINGCOLOR_ID, L.WORKSTATION_ID,
		// L.SYSTEMUSER_ID, L.TIMESTAMP, so readRow can read them from column 2 after the ID.
		// Descending ID order puts the list with the highest ID first.
		return BillingSql.first("select L.CUSTOMERPROCESSLIST_ID, L." + COLUMNS.replace(", ", ", L.") + " from CUSTOMERPROCESSLIST L where exists (select 1 from CUSTOMERPROCESSLISTDETAIL D, BATCHJOBCONTENT C"
				+ " where D.CUSTOMERPROCESSLIST_ID = L.CUSTOMERPROCESSLIST_ID and C.BATCHJOBCONTENT_ID = D.BATCHJOBCONTENT_ID and C.DEPARTMENT_ID = ?) order by L.CUSTOMERPROCESSLIST_ID desc", rs -> {
					CustomerProcessList cpl = new CustomerProcessList(rs.getLong(1));
					readRow(rs, cpl, 2);
					return cpl;
				}, departmentID);
	}

	/** The sorting colour of the process list holding the content, or null. */
	public SortingColor getSortingColorOfBJC(long batchJobContentID) throws ServerArchipelException {
		// When the content sits in several coloured lists, the query gives no order, so which
		// colour comes first is not fixed.
		return BillingSql.first("select L.SORTINGCOLOR_ID from CUSTOMERPROCESSLIST L, CUSTOMERPROCESSLISTDETAIL D where D.CUSTOMERPROCESSLIST_ID = L.CUSTOMERPROCESSLIST_ID"
				+ " and D.BATCHJOBCONTENT_ID = ? and L.SORTINGCOLOR_ID is not null", rs -> new SortingColor(rs.getLong(1)), batchJobContentID);
	}

	/**
	 * Returns each colour used by any process list once, in no set order; only the ID of each
	 * SortingColor is filled.
	 */
	public List<SortingColor> getUsedSortingColors() throws ServerArchipelException {
		return BillingSql.list("select distinct SORTINGCOLOR_ID from CUSTOMERPROCESSLIST where SORTINGCOLOR_ID is not null", rs -> new SortingColor(rs.getLong(1)));
	}
}
