/*
 * Answers whether a COSTCENTERSPECIALCHARGE row links a given cost center to a given customer
 * special charge.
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

import org.springframework.stereotype.Repository;

@Repository
public class PDCostCenterSpecialCharge implements IPersistenceDelegateBasic {


	/**
	 * True when the customer special charge applies to the cost center.
	 */
	public boolean existsCostCenterSpecialCharges(long costCenterID, long customerSpecialChargeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from COSTCENTERSPECIALCHARGE where COSTCENTER_ID = ? and CUSTOMERSPECIALCHARGE_ID = ?");
			stmt.setLong(1, costCenterID);
			stmt.setLong(2, customerSpecialChargeID);
			rs = stmt.executeQuery();
			// Any matching row is enough; the selected constant is never read.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing, so a failed query
		// counts as no link.
		return false;
	}
}
