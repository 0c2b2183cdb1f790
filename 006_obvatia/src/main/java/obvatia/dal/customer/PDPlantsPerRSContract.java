/*
 * Replaces the set of plants linked to a route service contract in PLANTSPERRSCONTRACT, using the
 * current transaction's connection. Every existing link of the contract is deleted first, then one
 * row is inserted per plant, stamped with the current session's user and the current time. A null
 * list therefore leaves the contract with no plants linked.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantsPerRSContract implements IPersistenceDelegateBasic {


	/**
	 * Replaces the plants the route service contract is valid for.
	 */
	public void storeAll(long contractID, List<? extends PersistentObject> plants) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("delete from PLANTSPERRSCONTRACT where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			stmt.executeUpdate();
			// Nulled after closing so the finally block does not close the delete statement a
			// second time when a null list returns early.
			DbUtils.close(stmt);
			stmt = null;
			if (plants == null) {
				return;
			}
			stmt = con.prepareStatement("insert into PLANTSPERRSCONTRACT (CONTRACT_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			// Read once before the loop, so every inserted row carries the same user.
			long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
			for (PersistentObject plant : plants) {
				stmt.setLong(1, contractID);
				stmt.setLong(2, plant.getID());
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
