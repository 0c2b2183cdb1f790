/*
 * Lists the turnover groups linked to one special charge of a customer in
 * CUSTOMERSPECIALCHARGETOGDEF, fully loading each group through the delegate registered for
 * TurnoverGroup.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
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
public class PDCustomerSpecialChargeTogDef implements IPersistenceDelegateBasic {


	/**
	 * The turnover groups the customer special charge is restricted to.
	 */
	public List<TurnoverGroup> loadAll(long customerID, long customerSpecialChargeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come back ordered by group ID, and the result list keeps that order.
			stmt = con.prepareStatement("select TOGDEF.TURNOVERGROUP_ID from CUSTOMERSPECIALCHARGETOGDEF TOGDEF where TOGDEF.CUSTOMER_ID = ? and TOGDEF.CUSTOMERSPECIALCHARGE_ID = ? order by TOGDEF.TURNOVERGROUP_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerSpecialChargeID);
			rs = stmt.executeQuery();
			List<TurnoverGroup> result = new ArrayList<>();
			while (rs.next()) {
				TurnoverGroup group = new TurnoverGroup(rs.getLong(1));
				// Each row triggers one more load through the TurnoverGroup delegate, so n linked
				// groups cost n+1 queries.
				PersistenceDelegate.getPersistenceDelegateByPO(TurnoverGroup.class).loadInfo(group);
				result.add(group);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the handler returns instead of throwing, callers get an empty list, which looks the
		// same as a charge with no groups.
		return new ArrayList<>();
	}
}
