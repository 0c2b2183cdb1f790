/*
 * Reads and writes the per-delivery-day auto soil quantities of a customer product line in
 * AUTOSOILQUANTITY, on the connection of the current Transaction. Single rows go through the
 * PersistenceDelegate statements set in the constructor, with bind and readDataIntoObject keeping
 * the column order of TABLE_FIELDS after the ID. storeAutoSoilQuantities replaces a line's whole
 * set by deleting and reinserting, and recreateAutoSoilQuantities builds a zero set from day IDs
 * before calling it. updateAutosoil recomputes one quantity from the summed rental quantity and
 * writes it to every row of the line.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDAutoSoilQuantity extends PersistenceDelegate<AutoSoilQuantity> {

	public PDAutoSoilQuantity() {
		// The ID comes first and the other five columns follow in the order bind writes and
		// readDataIntoObject reads them, so reordering here means changing both.
		TABLE_FIELDS = "AUTOSOILQUANTITY_ID, PRODUCTLISTPERCUSTOMER_ID, DAY_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from AUTOSOILQUANTITY where AUTOSOILQUANTITY_ID = ?";
		CREATE = "insert into AUTOSOILQUANTITY (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update AUTOSOILQUANTITY set PRODUCTLISTPERCUSTOMER_ID = ?, DAY_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AUTOSOILQUANTITY_ID = ?";
		REMOVE = "delete from AUTOSOILQUANTITY where AUTOSOILQUANTITY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from AUTOSOILQUANTITY where AUTOSOILQUANTITY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, AutoSoilQuantity obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the caller's object carries it.
		long id = getTableNextID(Transaction.getConnection(), "AUTOSOILQUANTITY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// ID is parameter 1, so bind starts at 2 and fills parameters 2 to 6.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AutoSoilQuantity obj, long sysUserID) throws Exception {
		// For the update bind fills parameters 1 to 5 and returns 6, the where-clause ID.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update count of 0 means no row has this ID; it is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, AutoSoilQuantity obj, long sysUserID, int idx) throws SQLException {
		// A missing product line or day is written as SQL NULL rather than failing.
		if (obj.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		}
		if (obj.getDay() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDay().getID());
		}
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		// Every write stamps the row with the current time and the acting user, on create and
		// store alike.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AutoSoilQuantity obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, already known, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, AutoSoilQuantity obj, int idx) throws SQLException {
		long productListPerCustomerID = rs.getLong(idx++);
		// wasNull is checked straight after getLong because getLong gives 0 for NULL; this way a
		// NULL key becomes a null reference, not an object with ID 0.
		obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		long dayID = rs.getLong(idx++);
		obj.setDay(rs.wasNull() ? null : new DeliveryDay(dayID));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread column index, 7 when starting at 2, so a caller can read further
		// columns.
		return idx;
	}

	/**
	 * Reads one full row whose first column is AUTOSOILQUANTITY_ID.
	 */
	private AutoSoilQuantity readRow(ResultSet rs) throws SQLException {
		AutoSoilQuantity obj = new AutoSoilQuantity(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	public ArrayList<AutoSoilQuantity> loadAutoSoilQuantities(long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AutoSoilQuantity> result = new ArrayList<>();
		try {
			// Rows come ordered by DAY_ID; a plpcID with no rows gives an empty list.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ? order by DAY_ID");
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public void removeAutoSoilQuantities(long plpcID) throws ServerArchipelException {
		removeRecords("AUTOSOILQUANTITY", "PRODUCTLISTPERCUSTOMER_ID", plpcID);
	}

	/**
	 * Replaces the auto soil quantities of the customer product line.
	 */
	public void storeAutoSoilQuantities(long plpcID, List<AutoSoilQuantity> quantities) throws ServerArchipelException {
		// Deleting first makes the new list a full replacement; a null list therefore leaves the
		// line with no quantities at all.
		removeAutoSoilQuantities(plpcID);
		if (quantities == null) {
			return;
		}
		for (AutoSoilQuantity quantity : quantities) {
			// Each given object is changed in place to point at plpcID, whatever line it had,
			// before it is inserted.
			quantity.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
			createInfo(quantity);
		}
	}

	/**
	 * Gives the customer product line one auto soil quantity of 0 per delivery day (day IDs),
	 * replacing its current ones.
	 */
	public void recreateAutoSoilQuantities(long plpcID, List<Byte> dayIDs) throws ServerArchipelException {
		List<AutoSoilQuantity> quantities = new ArrayList<>();
		// dayIDs must not be null; each Byte is unboxed and used both as the DeliveryDay ID and as
		// its day number.
		for (Byte dayID : dayIDs) {
			DeliveryDay day = new DeliveryDay(dayID);
			day.setDayNumber(dayID);
			AutoSoilQuantity quantity = new AutoSoilQuantity();
			quantity.setDay(day);
			quantity.setQuantity(0);
			quantities.add(quantity);
		}
		storeAutoSoilQuantities(plpcID, quantities);
	}

	/**
	 * True when the customer product line has more than one auto soil quantity and all of them
	 * are 0.
	 */
	public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(long plpcID) throws ServerArchipelException {
		List<AutoSoilQuantity> quantities = loadAutoSoilQuantities(plpcID);
		// The size check makes an empty or single-row set false, even though allMatch alone is
		// true for an empty list.
		return quantities.size() > 1 && quantities.stream().allMatch(q -> q.getQuantity() == 0);
	}

	/**
	 * The quantity to soil per delivery: the auto soil percentage of the total rental quantity of
	 * the customer product line, rounded.
	 */
	public int getAutoSoilQuantity(long plpcID, double autoSoilPercentage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl turns the sum over no rows into 0, so a line without distribution point rows
			// yields quantity 0.
			stmt = con.prepareStatement("select nvl(sum(PLPD.RENTALQUANTITY), 0) from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.PRODUCTLISTPERCUSTOMER_ID = ?");
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The percentage is in whole percent units, hence the division by 100. Example:
				// total 45 at 10 percent gives 4.5, which Math.round makes 5.
				return (int) Math.round(rs.getInt(1) * autoSoilPercentage / 100);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Recalculates the auto soil quantities of the customer product line of the distribution
	 * point line from its auto soil percentage.
	 */
	public void updateAutosoil(long plpdpID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks that no line was found; the query only matches lines with AUTOSOIL 'Y', so for
		// others nothing is updated.
		long plpcID = -1;
		double percentage = 0;
		try {
			stmt = con.prepareStatement("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.AUTOSOILPERCENTAGE from PRODUCTLISTPERCUSTOMER PLPC "
					+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ " where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ? and PLPC.AUTOSOIL = 'Y'");
			stmt.setLong(1, plpdpID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				plpcID = rs.getLong(1);
				percentage = rs.getDouble(2);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (plpcID < 0) {
			return;
		}
		// The one computed quantity is written to every row of the line, whatever its day.
		int quantity = getAutoSoilQuantity(plpcID, percentage);
		try {
			stmt = con.prepareStatement("update AUTOSOILQUANTITY set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?");
			stmt.setInt(1, quantity);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, plpcID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes the auto soil quantities of the customer's product lines for the delivery day.
	 */
	public void removeASQOnDeleteCustomerDeliveryDay(long customerID, long dayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The subquery limits the delete to this customer's product lines, so the same day on
			// other customers' lines stays.
			stmt = con.prepareStatement("delete from AUTOSOILQUANTITY where DAY_ID = ? and PRODUCTLISTPERCUSTOMER_ID in "
					+ " (select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)");
			stmt.setLong(1, dayID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
