/*
 * Stores customers' billing comments in CUSTOMERBILLINGCOMMENT, keyed by customer ID and type
 * together. createOrStore binds the same seven values for insert and update, because CREATE lists
 * its columns in STORE's marker order with the key pair last. Besides the generic hooks, the class
 * checks whether a comment exists, picks today's invoice comment and joins today's comment texts
 * into one string.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * A customer has at most one billing comment of each type, so a comment's ID is the ID of its
 * customer and rows are found by customer and type.
 */
@Repository
public class PDCustomerBillingComment extends PersistenceDelegate<CustomerBillingComment> {

	/**
	 * LOAD and STORE match on both key columns; LOAD returns CUSTOMER_ID in column 1 and TYPE in
	 * column 2.
	 */
	public PDCustomerBillingComment() {
		TABLE_FIELDS = "CUSTOMER_ID, TYPE, DESCRIPTION, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CUSTOMERBILLINGCOMMENT";
		TABLENAME_ID = "CUSTOMER_ID";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = ?";
		CREATE = "insert into CUSTOMERBILLINGCOMMENT (DESCRIPTION, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, TYPE) values ("
				+ getParams(7) + ")";
		STORE = "update CUSTOMERBILLINGCOMMENT set DESCRIPTION = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ? and TYPE = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBillingComment po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			// The type must be set on po before loading, since it fills the second key marker.
			stmt.setInt(2, po.getType());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerBillingComment po, int idx) throws SQLException {
		// Reading from 2 starts with TYPE, so po's type is reread from the row; the six columns
		// take the index to 8.
		po.setType(rs.getInt(idx++));
		po.setDescription(rs.getString(idx++));
		po.setStartDate(rs.getDate(idx++));
		po.setEndDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private long createOrStore(PreparedStatement stmt, CustomerBillingComment po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		stmt.setString(idx++, po.getDescription());
		stmt.setDate(idx++, po.getStartDate());
		stmt.setDate(idx++, po.getEndDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key pair fills the last two markers in both statements; for an insert the caller's
		// ID is used as given, and no new ID is drawn.
		stmt.setLong(idx++, po.getID());
		stmt.setInt(idx++, po.getType());
		int rows = stmt.executeUpdate();
		// Only an update that matches no row fails, with vendor code 1403; create returns the
		// customer ID it was given.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return po.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBillingComment po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBillingComment po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public boolean checkIfCustomerBillingCommentExists(long customerBillingCommentID, int type) throws ServerArchipelException {
		// The first argument is a customer ID; the result is true when that customer has a comment
		// of the given type.
		return BillingSql.exists("select 1 from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = ?",
				customerBillingCommentID, type);
	}

	/** @return the customer's invoice comment (type 1) valid today, or null */
	public CustomerBillingComment loadInvoiceComment(long customerID) throws ServerArchipelException {
		// A missing start or end date leaves the comment open on that side. Among several valid
		// comments the latest start date comes first, and BillingSql.first keeps that row.
		return BillingSql.first("select " + TABLE_FIELDS + " from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = 1 "
				+ "and (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?) order by STARTDATE desc", rs -> {
					CustomerBillingComment comment = new CustomerBillingComment(rs.getLong(1));
					readDataIntoObject(rs, comment, 2);
					return comment;
				}, customerID, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
	}

	/** @return the text of the customer's comments valid today, one per line, for the printed invoice; "" when none */
	public String getDescriptionForStralfors(long customerID) throws ServerArchipelException {
		// Comments of every type are included, ordered by type.
		List<String> lines = BillingSql.list("select DESCRIPTION from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? "
				+ "and (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?) order by TYPE",
				rs -> rs.getString(1), customerID, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// Null and empty descriptions are skipped and the rest are joined with newlines. For
			// example, rows A, null, empty and B give A and B on two lines.
			if (line != null && !line.isEmpty()) {
				text.append(text.length() == 0 ? "" : "\n").append(line);
			}
		}
		return text.toString();
	}
}
