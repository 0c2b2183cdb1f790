/*
 * Maps CustomerProcessListDetail objects to rows of CUSTOMERPROCESSLISTDETAIL, each linking one
 * batch job content to one customer process list. The standard create, store, load and
 * criteria-based collection calls share readRow and bindRow, which follow the order of COLUMNS.
 * Two further lookups search by a list and content pair, and by criteria limited to the contents
 * of one batch job. The batch job search binds the batch job ID ahead of the criteria values.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CustomerProcessList;
import obvatia.bl.scan.CustomerProcessListDetail;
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
import obvatia.dal.billing.BillingSql;

@Repository
public class PDCustomerProcessListDetail extends PersistenceDelegate<CustomerProcessListDetail> {

	/**
	 * Column order shared by readRow, bindRow, the SQL templates and both extra queries.
	 */
	private static final String COLUMNS = "BATCHJOBCONTENT_ID, CUSTOMERPROCESSLIST_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerProcessListDetail() {
		// Five placeholders: the new ID, then the four COLUMNS. STORE has the ID last.
		CREATE = "insert into CUSTOMERPROCESSLISTDETAIL (CUSTOMERPROCESSLISTDETAIL_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERPROCESSLISTDETAIL set BATCHJOBCONTENT_ID = ?, CUSTOMERPROCESSLIST_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPROCESSLISTDETAIL_ID = ?";
		LOAD = "select " + COLUMNS + " from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?";
		REMOVE = "delete from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?";
	}

	@Override
	public ArrayList<CustomerProcessListDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerProcessListDetail> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets criteria be appended with and in every case.
			String sqlStatement = "select CUSTOMERPROCESSLISTDETAIL_ID, " + COLUMNS + " from CUSTOMERPROCESSLISTDETAIL where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CUSTOMERPROCESSLISTDETAIL_ID");
			if (sqlWhere != null) {
				// Only a non-null clause has placeholders to bind.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerProcessListDetail obj = new CustomerProcessListDetail(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read before the failure are returned. Only the
			// result set and statement are closed here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Example: id maps to CUSTOMERPROCESSLISTDETAIL_ID, and systemuserid maps to SYSTEMUSERID,
		// so a plain property must match its column name apart from case.
		if ("id".equals(property)) {
			return "CUSTOMERPROCESSLISTDETAIL_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProcessListDetail obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised with vendor code 1403, as in store.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, CustomerProcessListDetail obj, int idx) throws SQLException {
		// Both references are read without a wasNull check, so a SQL NULL yields an object with ID
		// 0 rather than null.
		obj.setBatchJobContent(new BatchJobContent(rs.getLong(idx++)));
		obj.setCustomerProcessList(new CustomerProcessList(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds from idx and returns idx + 4. A null content or list becomes SQL NULL, the user comes
	 * from the argument, and TIMESTAMP is the current time.
	 */
	private int bindRow(PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getBatchJobContent() != null ? (Object) obj.getBatchJobContent().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomerProcessList() != null ? (Object) obj.getCustomerProcessList().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID) throws Exception {
		// The ID is taken first for placeholder 1, and the columns follow from 2.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPROCESSLISTDETAIL");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID) throws Exception {
		// bindRow returns 5, the where-clause position of the ID. Zero rows updated raises vendor
		// code 1403.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The detail linking the content to the process list, or null. */
	public CustomerProcessListDetail getCustomerProcessListDetail(long customerProcessListID, long batchJobContentID) throws ServerArchipelException {
		// If several details link the same pair, the row the database returns first is used, since
		// no order is given.
		return BillingSql.first("select CUSTOMERPROCESSLISTDETAIL_ID, " + COLUMNS + " from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLIST_ID = ? and BATCHJOBCONTENT_ID = ?", rs -> {
			CustomerProcessListDetail d = new CustomerProcessListDetail(rs.getLong(1));
			readRow(rs, d, 2);
			return d;
		}, customerProcessListID, batchJobContentID);
	}

	/** The details of the batch job's contents matching the criteria. */
	public ArrayList getCollection(SelectionCriteria sc, long batchJobID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerProcessListDetail> list = new ArrayList<>();
		try {
			// The batch job filter already opens the where clause, so no 0 = 0 is needed before
			// the criteria.
			String sqlStatement = "select CUSTOMERPROCESSLISTDETAIL_ID, " + COLUMNS + " from CUSTOMERPROCESSLISTDETAIL where BATCHJOBCONTENT_ID in"
					+ " (select C.BATCHJOBCONTENT_ID from BATCHJOBCONTENT C where C.BATCHJOB_ID = ?)";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CUSTOMERPROCESSLISTDETAIL_ID");
			// The batch job ID takes placeholder 1, so the criteria values are bound from index 2.
			stmt.setLong(1, batchJobID);
			if (sqlWhere != null) {
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerProcessListDetail d = new CustomerProcessListDetail(rs.getLong(1));
				readRow(rs, d, 2);
				list.add(d);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
