/*
 * Reads the links between web users and customers: the departments a web user is limited to for a
 * customer, and whether that user's work orders need approval.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWEBUserCustomer implements IPersistenceDelegateBasic {


	/**
	 * The departments of the customer the web user is restricted to.
	 */
	public List<Long> getIDsOfDepartmentsForWebUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A web user with no WEBUSERDEPARTMENT rows for the customer gets an empty list, which
			// hasWEBUserDepartments reads as no restriction.
			stmt = con.prepareStatement("select WUD.DEPARTMENT_ID from WEBUSERDEPARTMENT WUD join WEBUSERCUSTOMER WUC on WUC.WEBUSERCUSTOMER_ID = WUD.WEBUSERCUSTOMER_ID "
					+ " where WUC.WEBUSER_ID = ? and WUC.CUSTOMER_ID = ? order by WUD.DEPARTMENT_ID");
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			List<Long> result = new ArrayList<>();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
			// The finally block still closes rs and stmt after this return.
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after a failure handed to ExceptionHandlerServer.
		return new ArrayList<>();
	}

	/**
	 * True when the web user is restricted to some departments of the customer.
	 */
	public boolean hasWEBUserDepartments(long webUserID, long customerID) throws ServerArchipelException {
		return !getIDsOfDepartmentsForWebUserAndCustomer(webUserID, customerID).isEmpty();
	}

	/**
	 * True when work orders the web user places for the customer need approval.
	 */
	public boolean isWorkorderApprovalRequired(long customerID, long webUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Parameters come customer first and web user second, the reverse of
			// getIDsOfDepartmentsForWebUserAndCustomer.
			stmt = con.prepareStatement("select WORKORDERAPPROVER from WEBUSERCUSTOMER where CUSTOMER_ID = ? and WEBUSER_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, webUserID);
			rs = stmt.executeQuery();
			// No link row, or any value other than "Y", means no approval.
			return rs.next() && "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
