/*
 * Maps StandardDeliveryAmntDetails objects to their table rows, each tied to one standard delivery
 * line. create, store and the batch insert createAll share bind, which sets the seven non-key
 * columns in TABLE_FIELDS order. loadInfo and loadAllStandardDeliveryAmntDetails share
 * readDataIntoObject, which reads all eight columns, key included. getDeliveryDaysBasedOnSDL reads
 * the same rows by week day for a customer's product.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The amounts per day and item of standard delivery lines (STANDARDDELIVERYAMNTDETAILS).
 */
@Repository
public class PDStandardDeliveryAmntDetails extends PersistenceDelegate<StandardDeliveryAmntDetails> {

	public PDStandardDeliveryAmntDetails() {
		TABLE_FIELDS = "STANDARDDELIVERYAMNTDETAILS_ID, STANDARDDELIVERYLINE_ID, ITEMNUMBER, QUANTITY, INSTRUCTIONS, DAY_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYAMNTDETAILS_ID = ?";
		// getParams(8) must match the eight TABLE_FIELDS columns.
		CREATE = "insert into STANDARDDELIVERYAMNTDETAILS (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update STANDARDDELIVERYAMNTDETAILS set STANDARDDELIVERYLINE_ID = ?, ITEMNUMBER = ?, QUANTITY = ?, INSTRUCTIONS = ?, DAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where STANDARDDELIVERYAMNTDETAILS_ID = ?";
		REMOVE = "delete from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYAMNTDETAILS_ID = ?";
	}

	/**
	 * The new key comes from getTableNextID, is written back to obj and is bound as parameter 1.
	 * bind fills parameters 2 to 8, taking the line ID from obj, so obj must hold a standard
	 * delivery line.
	 */
	@Override
	public long create(PreparedStatement stmt, StandardDeliveryAmntDetails obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERYAMNTDETAILS");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj.getStandardDeliveryLine().getID(), obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	/**
	 * Binding from 1 makes bind return 8, the index of the where-clause key. An update that
	 * touches no row raises an SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, StandardDeliveryAmntDetails obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj.getStandardDeliveryLine().getID(), obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The line ID is passed separately so that createAll can bind the line ID its caller gives.
	 * Returns the next free index.
	 */
	private int bind(PreparedStatement stmt, long standardDeliveryLineID, StandardDeliveryAmntDetails obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, standardDeliveryLineID);
		stmt.setInt(idx++, obj.getItemNumber());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setString(idx++, obj.getInstructions());
		stmt.setLong(idx++, obj.getDayID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Reading starts at column 1, unlike the standard delivery loader, because readDataIntoObject
	 * here also sets the ID.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StandardDeliveryAmntDetails obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads a row of TABLE_FIELDS from the given column on, the id column included.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, StandardDeliveryAmntDetails obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(idx++)));
		obj.setItemNumber(rs.getInt(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setInstructions(rs.getString(idx++));
		obj.setDayID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Returns one line's details ordered by day ID, then item number. No rows gives an empty list,
	 * as does an exception that ExceptionHandlerServer.handle does not rethrow.
	 */
	public ArrayList<StandardDeliveryAmntDetails> loadAllStandardDeliveryAmntDetails(long standardDeliveryLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StandardDeliveryAmntDetails> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYLINE_ID = ? order by DAY_ID, ITEMNUMBER");
			stmt.setLong(1, standardDeliveryLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StandardDeliveryAmntDetails details = new StandardDeliveryAmntDetails();
				readDataIntoObject(rs, details, 1);
				result.add(details);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Inserts the amount details of the standard delivery line on the given connection; the caller
	 * handles a failure.
	 */
	public void createAll(Connection con, long standardDeliveryLineID, List<StandardDeliveryAmntDetails> details) throws SQLException {
		// Null or empty input inserts nothing and prepares no statement.
		if (details == null || details.isEmpty()) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			// One prepared insert is reused for every detail, and the user ID is read once. Each
			// row gets its own key from getTableNextID on the same connection, and each detail
			// gets that ID plus a line stub for standardDeliveryLineID, replacing any line it
			// held. An SQLException stops the loop with the earlier rows already inserted and goes
			// to the caller.
			stmt = con.prepareStatement(CREATE);
			long sysUserID = getSysUserID();
			for (StandardDeliveryAmntDetails detail : details) {
				long id = getTableNextID(con, "STANDARDDELIVERYAMNTDETAILS");
				detail.setID(id);
				detail.setStandardDeliveryLine(new StandardDeliveryLine(standardDeliveryLineID));
				stmt.setLong(1, id);
				bind(stmt, standardDeliveryLineID, detail, sysUserID, 2);
				stmt.executeUpdate();
			}
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The week days (1 Monday .. 7 Sunday) with a standard delivery amount for the customer's
	 * product, size and finishing method, in day order.
	 */
	public List<Integer> getDeliveryDaysBasedOnSDL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> result = new ArrayList<>();
		try {
			// distinct with order by DAYNUMBER gives each week day once, in ascending order, and
			// only quantities above 0 count. The customer is matched through the line's customer
			// product list, while product, size and finishing method come from the distribution
			// point product list.
			stmt = con.prepareStatement("select distinct D.DAYNUMBER from STANDARDDELIVERYAMNTDETAILS SDAD "
					+ " join DAY D on D.DAY_ID = SDAD.DAY_ID "
					+ " join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = SDAD.STANDARDDELIVERYLINE_ID "
					+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
					+ " where PLPC.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? "
					+ " and SDAD.QUANTITY > 0 order by D.DAYNUMBER");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
