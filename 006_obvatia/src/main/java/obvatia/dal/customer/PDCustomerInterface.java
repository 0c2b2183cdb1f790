package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Customer rows of the CRM interface (CUSTOMERINTERFACE), read by the CRM system.
 */
@Repository
public class PDCustomerInterface implements IPersistenceDelegateBasic {

	/**
	 * Moves the customer's interface row to the plant, e.g. after a business unit transfer.
	 */
	public void updatePlantForCustomer(String plantCode, long customerNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Rows are matched by CUSTOMERNUMBER, so every row with that number moves. Only
			// TIMESTAMP is refreshed, not SYSTEMUSER_ID. If no row matches, nothing changes and no
			// error is raised.
			stmt = Transaction.getConnection().prepareStatement("update CUSTOMERINTERFACE set PLANTCODE = ?, TIMESTAMP = ? where CUSTOMERNUMBER = ?");
			stmt.setString(1, plantCode);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, customerNumber);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
