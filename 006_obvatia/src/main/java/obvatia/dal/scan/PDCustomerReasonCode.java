/*
 * Maps CustomerReason objects to rows of CUSTOMERREASONCODE, each linking a customer to a reason
 * code, and offers bulk operations on those links. The standard create, store, load and collection
 * calls share readRow and bindRow, which follow the order of COLUMNS. Further methods list the
 * customers that have links, returned as partly filled Customer objects, and save a whole list of
 * links by creating or storing each one. Others delete or test links with -1 as a wildcard, using
 * BillingSql for the single statements.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.CustomerReason;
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
public class PDCustomerReasonCode extends PersistenceDelegate<CustomerReason> {

	/**
	 * Column order shared by readRow, bindRow and the SQL templates.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerReasonCode() {
		// Five placeholders: the new ID, then the four COLUMNS. STORE has the ID last.
		CREATE = "insert into CUSTOMERREASONCODE (CUSTOMERREASONCODE_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERREASONCODE set CUSTOMER_ID = ?, REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERREASONCODE_ID = ?";
		LOAD = "select " + COLUMNS + " from CUSTOMERREASONCODE where CUSTOMERREASONCODE_ID = ?";
		REMOVE = "delete from CUSTOMERREASONCODE where CUSTOMERREASONCODE_ID = ?";
	}

	@Override
	public ArrayList<CustomerReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerReason> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets criteria be appended with and whether or not any exist.
			String sqlStatement = "select CUSTOMERREASONCODE_ID, " + COLUMNS + " from CUSTOMERREASONCODE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CUSTOMERREASONCODE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerReason obj = new CustomerReason(rs.getLong(1));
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
			// Example: id maps to CUSTOMERREASONCODE_ID, and timestamp maps to TIMESTAMP.
			return "CUSTOMERREASONCODE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerReason obj) throws Exception {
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
	int readRow(ResultSet rs, CustomerReason obj, int idx) throws SQLException {
		// No wasNull check is made here, so a SQL NULL reference gives an object with ID 0.
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setReasonCode(new ReasonCode(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds from idx and returns idx + 4. A null customer or reason code becomes SQL NULL, the
	 * user comes from the argument, and TIMESTAMP is the current time.
	 */
	private int bindRow(PreparedStatement stmt, CustomerReason obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getReasonCode() != null ? (Object) obj.getReasonCode().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerReason obj, long sysUserID) throws Exception {
		// The ID is taken first for placeholder 1, and the columns follow from 2.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERREASONCODE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerReason obj, long sysUserID) throws Exception {
		// bindRow returns 5, the where-clause position of the ID. Zero rows updated raises vendor
		// code 1403.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Customers linked to reason codes, criteria on CUSTOMERREASONCODE (alias CRC) or CUSTOMER (alias C). */
	public ArrayList<Customer> getAllCustomersForReasonCode(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> list = new ArrayList<>();
		try {
			// The distinct keeps a customer with several reason codes to one entry, and rows come
			// ordered by customer number.
			String sqlStatement = "select distinct C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from CUSTOMER C, CUSTOMERREASONCODE CRC where CRC.CUSTOMER_ID = C.CUSTOMER_ID";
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
				// Only ID, number and name are filled. The number is read with getLong here, while
				// the rag reason lookup reads the same column as a string.
				Customer customer = new Customer(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));
				list.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Creates the new links of the list and stores the others. */
	public void updateCustomerReasonCodes(ArrayList customerReasonCodes) throws ServerArchipelException {
		// A null list saves nothing.
		if (customerReasonCodes == null) {
			return;
		}
		for (Object o : customerReasonCodes) {
			// Each element must be a CustomerReason; any other type fails on the cast.
			CustomerReason cr = (CustomerReason) o;
			// An ID of 0 or below marks a link not yet saved. The new ID is written back, so a
			// second call stores the link instead of inserting it again.
			if (cr.getID() <= 0) {
				cr.setID(create(cr));
			} else {
				store(cr);
			}
		}
	}

	/** Removes the links of the customer to the reason code; -1 stands for every customer or every reason code. */
	public void deleteCustomerReasonCodes(long customerID, long reasonCodeID) throws ServerArchipelException {
		// Each ID is bound twice, once for the -1 test and once for the column. Example: (5, -1)
		// removes all links of customer 5, (-1, 7) removes all links to reason code 7, and (-1,
		// -1) removes every row.
		BillingSql.update("delete from CUSTOMERREASONCODE where (? = -1 or CUSTOMER_ID = ?) and (? = -1 or REASONCODE_ID = ?)", customerID, customerID, reasonCodeID, reasonCodeID);
	}

	/** True when the customer is linked to the reason code, or to any reason code when reasonCodeID is -1. */
	public boolean isCustomerReasonForCustomer(long customerID, long reasonCodeID) throws ServerArchipelException {
		// Only the reason code accepts -1. customerID is always compared directly, so -1 finds
		// only rows stored with that ID.
		return BillingSql.exists("select 1 from CUSTOMERREASONCODE where CUSTOMER_ID = ? and (? = -1 or REASONCODE_ID = ?)", customerID, reasonCodeID, reasonCodeID);
	}
}
