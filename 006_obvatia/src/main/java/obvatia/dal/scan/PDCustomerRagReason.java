/*
 * Maps CustomerRagReason objects to rows of CUSTOMERRAGREASON, each linking a customer to a rag
 * reason, and offers bulk operations on those links. The standard create, store, load and
 * collection calls share readRow and bindRow, which follow the order of COLUMNS. Further methods
 * list the customers that have links and save a whole list of links by creating or storing each
 * one. Others delete or test links with -1 as a wildcard, using BillingSql for the single
 * statements.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.scan.CustomerRagReason;
import obvatia.bl.scan.RagReason;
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
import obvatia.dto.customer.DTOCustomerForRagReason;

@Repository
public class PDCustomerRagReason extends PersistenceDelegate<CustomerRagReason> {

	/**
	 * Column order shared by readRow, bindRow and the SQL templates.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, RAGREASON_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerRagReason() {
		// Five placeholders: the new ID, then the four COLUMNS. STORE has the ID last.
		CREATE = "insert into CUSTOMERRAGREASON (CUSTOMERRAGREASON_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERRAGREASON set CUSTOMER_ID = ?, RAGREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERRAGREASON_ID = ?";
		LOAD = "select " + COLUMNS + " from CUSTOMERRAGREASON where CUSTOMERRAGREASON_ID = ?";
		REMOVE = "delete from CUSTOMERRAGREASON where CUSTOMERRAGREASON_ID = ?";
	}

	@Override
	public ArrayList<CustomerRagReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerRagReason> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets criteria be appended with and whether or not any exist.
			String sqlStatement = "select CUSTOMERRAGREASON_ID, " + COLUMNS + " from CUSTOMERRAGREASON where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CUSTOMERRAGREASON_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerRagReason obj = new CustomerRagReason(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned. Only the result set and
			// statement are closed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			// Example: id maps to CUSTOMERRAGREASON_ID, and timestamp maps to TIMESTAMP.
			return "CUSTOMERRAGREASON_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRagReason obj) throws Exception {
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
	int readRow(ResultSet rs, CustomerRagReason obj, int idx) throws SQLException {
		// No wasNull check is made here, so a SQL NULL reference gives an object with ID 0.
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setRagReason(new RagReason(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds from idx and returns idx + 4. A null customer or reason becomes SQL NULL, the user
	 * comes from the argument, and TIMESTAMP is the current time.
	 */
	private int bindRow(PreparedStatement stmt, CustomerRagReason obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getRagReason() != null ? (Object) obj.getRagReason().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRagReason obj, long sysUserID) throws Exception {
		// The ID is taken first for placeholder 1, and the columns follow from 2.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERRAGREASON");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRagReason obj, long sysUserID) throws Exception {
		// bindRow returns 5, the where-clause position of the ID. Zero rows updated raises vendor
		// code 1403.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Customers linked to rag reasons, criteria on CUSTOMERRAGREASON (alias CRR) or CUSTOMER (alias C); the customer's ID is the row's ID. */
	public ArrayList<DTOCustomerForRagReason> getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCustomerForRagReason> list = new ArrayList<>();
		try {
			// The distinct keeps a customer with several rag reasons to one entry, and rows come
			// ordered by customer number.
			String sqlStatement = "select distinct C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from CUSTOMER C, CUSTOMERRAGREASON CRR where CRR.CUSTOMER_ID = C.CUSTOMER_ID";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by C.CUSTOMERNUMBER");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The customer number is read as a string here.
				DTOCustomerForRagReason dto = new DTOCustomerForRagReason(rs.getLong(1));
				dto.setCustomerNumber(rs.getString(2));
				dto.setCustomerName(rs.getString(3));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Creates the new links of the list and stores the others. */
	public void updateCustomerRagReasons(ArrayList customerRagReasons) throws ServerArchipelException {
		// A null list saves nothing.
		if (customerRagReasons == null) {
			return;
		}
		for (Object o : customerRagReasons) {
			// Each element must be a CustomerRagReason; any other type fails on the cast.
			CustomerRagReason crr = (CustomerRagReason) o;
			// An ID of 0 or below marks a link not yet saved. The new ID is written back, so a
			// second call stores the link instead of inserting it again.
			if (crr.getID() <= 0) {
				crr.setID(create(crr));
			} else {
				store(crr);
			}
		}
	}

	/** Removes the links of the customer to the rag reason; -1 stands for every customer or every reason. */
	public void deleteCustomerRagReasons(long customerID, long ragReasonID) throws ServerArchipelException {
		// Each ID is bound twice, once for the -1 test and once for the column. Example: (5, -1)
		// removes all links of customer 5, (-1, 7) removes all links to reason 7, and (-1, -1)
		// removes every row.
		BillingSql.update("delete from CUSTOMERRAGREASON where (? = -1 or CUSTOMER_ID = ?) and (? = -1 or RAGREASON_ID = ?)", customerID, customerID, ragReasonID, ragReasonID);
	}

	/** True when the customer is linked to the rag reason, or to any rag reason when ragReasonID is -1. */
	public boolean isCustomerRagReasonForCustomer(long customerID, long ragReasonID) throws ServerArchipelException {
		// Only the reason accepts -1. customerID is always compared directly, so -1 finds only
		// rows stored with that ID.
		return BillingSql.exists("select 1 from CUSTOMERRAGREASON where CUSTOMER_ID = ? and (? = -1 or RAGREASON_ID = ?)", customerID, ragReasonID, ragReasonID);
	}
}
