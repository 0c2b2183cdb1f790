/*
 * Persists exchange carts in EXCHANGECART and answers the delivery screens' questions about them.
 * The single-row methods share one column order: COLUMNS drives the CREATE, STORE and LOAD
 * statements, and readRow and bindRow walk that order by parameter index. The private select runs
 * every joined query. It adds the optional criteria after its own positional parameters, so their
 * bind indexes continue from the last explicit one. getCustomersForDate builds on
 * getExchangeCartsForCustomerAndDay: it turns the carts into distinct customer IDs and loads each
 * customer's delivery schemes.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ExchangeCart;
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
import obvatia.bl.delivery.Container;
import obvatia.bl.customer.Customer;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import java.sql.Date;
import java.util.List;
import java.util.Locale;

/**
 * Exchange carts (table EXCHANGECART): containers exchanged full for empty at a distribution
 * point; a cart's ID is its container's ID.
 */
@Repository
public class PDExchangeCart extends PersistenceDelegate<ExchangeCart> {

	/**
	 * The order here is binding order: readRow reads and bindRow writes these three columns in
	 * exactly this sequence, so reordering one without the other shifts every value.
	 */
	private static final String COLUMNS = "DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDExchangeCart() {
		// CREATE has four placeholders: the cart ID first, then the three COLUMNS. STORE puts the
		// ID last, after the same three columns.
		CREATE = "insert into EXCHANGECART (EXCHANGECART_ID, " + COLUMNS + ") values (" + getParams(4) + ")";
		STORE = "update EXCHANGECART set DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECART_ID = ?";
		LOAD = "select " + COLUMNS + " from EXCHANGECART where EXCHANGECART_ID = ?";
		REMOVE = "delete from EXCHANGECART where EXCHANGECART_ID = ?";
	}

	@Override
	public ArrayList<ExchangeCart> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The connection comes from the current transaction and is not closed here; only the
		// result set and statement are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ExchangeCart> list = new ArrayList<>();
		try {
			// The constant true condition "0 = 0" lets the optional criteria clause always be
			// appended with " and ", whether or not it is the first condition.
			String sqlStatement = "select EXCHANGECART_ID, " + COLUMNS + " from EXCHANGECART where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EXCHANGECART_ID");
			// Variables are bound only when criteria produced a where clause; with no criteria the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so the remaining COLUMNS start at index 2, unlike loadInfo,
				// where they start at 1.
				ExchangeCart obj = new ExchangeCart(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to the server exception handler, and whatever rows were read so far are
			// still returned below if the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a criteria property to its column. For example "distributionPoint.id" becomes
		// DISTRIBUTIONPOINT_ID, and "timestamp" becomes TIMESTAMP.
		if ("id".equals(property)) {
			return "EXCHANGECART_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCart obj) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD selects only COLUMNS, so the ID is bound here and not read back; the object
			// already holds it.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403, not as an empty
			// object.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ExchangeCart obj, int idx) throws SQLException {
		// Only the distribution point's ID is set. A NULL column gives ID 0 because getLong
		// returns 0 for NULL.
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The stored user and time come from the caller and the clock, not from the object. Whatever
	 * SYSTEMUSER_ID and TIMESTAMP it holds are ignored. Returns the next free parameter index.
	 */
	private int bindRow(PreparedStatement stmt, ExchangeCart obj, long sysUserID, int idx) throws SQLException {
		// A missing distribution point is written as SQL NULL typed NUMERIC, rather than as ID 0.
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCart obj, long sysUserID) throws Exception {
		// No new ID is drawn. The caller must set the cart's ID before creating it, and a second
		// create with the same ID writes a second row with that ID or fails, depending on the
		// table's constraints.
		long id = obj.getID();
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCart obj, long sysUserID) throws Exception {
		// Binding from index 1 fills the three columns and returns 4, which is the placeholder of
		// the where clause's EXCHANGECART_ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no cart has this ID; it fails the same way as loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	/** Exchange cart actions: delivering clean carts (1) or picking up soiled carts (2). */
	static final long ACTION_DELIVERY = 1;
	static final long ACTION_PICKUP = 2;

	/**
	 * fromWhere must begin with "from" and end inside a where clause, because criteria are
	 * appended with " and ". The params fill the first placeholders in order.
	 */
	private List<ExchangeCart> select(String fromWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExchangeCart> list = new ArrayList<>();
		try {
			// Prefixes each column with the alias: "DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID,
			// TIMESTAMP" becomes "EC.DISTRIBUTIONPOINT_ID, EC.SYSTEMUSER_ID, EC.TIMESTAMP". The
			// distinct keeps a cart once when a join yields it several times.
			String sqlStatement = "select distinct EC.EXCHANGECART_ID, EC." + COLUMNS.replace(", ", ", EC.") + " " + fromWhere;
			// A null criteria object is allowed here, unlike in getCollection, and means no extra
			// condition.
			String sqlWhere = sc != null ? getSQLWhere(sc) : null;
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EC.EXCHANGECART_ID");
			int idx = 1;
			for (Object p : params) {
				stmt.setObject(idx++, p);
			}
			if (sqlWhere != null) {
				// Criteria variables continue after the explicit ones. With one param, idx is 2
				// here, so the first criteria value binds to placeholder 2.
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ExchangeCart ec = new ExchangeCart(rs.getLong(1));
				readRow(rs, ec, 2);
				list.add(ec);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException {
		// The cart ID is the container ID, so looking up the container's ID is enough.
		return BillingSql.exists("select 1 from EXCHANGECART where EXCHANGECART_ID = ?", containerID);
	}

	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The exchange carts at the customer's distribution points. */
	public List<ExchangeCart> getExchangeCartsForCustomer(long customerID) throws ServerArchipelException {
		// Joins cart, distribution point and department to reach the customer. No criteria are
		// applied.
		return select("from EXCHANGECART EC, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = EC.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and D.CUSTOMER_ID = ?", null, customerID);
	}

	/** The exchange carts scheduled for the action (1 delivery, 2 pick up) matching the criteria (on EC, the schedule ECS and the department D). */
	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction) throws ServerArchipelException {
		// The action is the only explicit parameter; the criteria may name columns of EC, ECS, DP
		// or D.
		return select("from EXCHANGECART EC, EXCHANGECARTSCHEDULE ECS, DISTRIBUTIONPOINT DP, DEPARTMENT D where ECS.EXCHANGECART_ID = EC.EXCHANGECART_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = EC.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and ECS.ACTION = ?", sc, exchangeCartAction);
	}

	/** The exchange carts that come back clean (returned without use), those scheduled for pick up, matching the criteria. */
	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria sc) throws ServerArchipelException {
		// Same query as getExchangeCartsForCustomerAndDay with the action fixed to ACTION_PICKUP.
		return select("from EXCHANGECART EC, EXCHANGECARTSCHEDULE ECS, DISTRIBUTIONPOINT DP, DEPARTMENT D where ECS.EXCHANGECART_ID = EC.EXCHANGECART_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = EC.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and ECS.ACTION = ?", sc, ACTION_PICKUP);
	}

	/**
	 * The customers with exchange carts scheduled for the action matching the criteria, each with
	 * its delivery schemes; the pseudo condition "selectedDate" is not a column and is left out.
	 * The dialog name only tells which screen asks and does not change the result.
	 */
	public List<DTOCustomerPerExchangeCarts> getCustomersForDate(SelectionCriteria sc, long exchangeCartAction, String dialogName) throws ServerArchipelException {
		// The condition is removed from the caller's own criteria object, so the caller sees it
		// gone after this call.
		if (sc != null && sc.getConditionForField("selectedDate") != null) {
			sc.removeCondition(sc.getConditionForField("selectedDate"));
		}
		List<Long> customerIDs = new ArrayList<>();
		for (ExchangeCart ec : getExchangeCartsForCustomerAndDay(sc, exchangeCartAction)) {
			// One extra query per cart resolves its customer through distribution point and
			// department.
			long customerID = BillingSql.longValue("select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and DP.DISTRIBUTIONPOINT_ID = ?",
					ec.getDistributionPoint().getID());
			// Keeps each customer once, in the order its first cart appears. The list lookup is
			// linear, so the work grows with carts times customers.
			if (!customerIDs.contains(customerID)) {
				customerIDs.add(customerID);
			}
		}
		List<DTOCustomerPerExchangeCarts> result = new ArrayList<>();
		for (Long customerID : customerIDs) {
			Customer customer = new Customer(customerID);
			// Each customer in the result is a new object holding only its ID and its delivery
			// schemes.
			customer.setAllDeliverySchemes(new ArrayList<>(pdCustomerDeliveryScheme.loadAll(customerID, true)));
			DTOCustomerPerExchangeCarts dto = new DTOCustomerPerExchangeCarts(customerID);
			dto.setCustomer(customer);
			result.add(dto);
		}
		return result;
	}

	/** The number of the distribution point's exchange carts counted in on the pick up date whose container has the stay (container stay type 2). */
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distributionPointID, Date pickUpDate, int exchangeCartStay) throws ServerArchipelException {
		// Counts each cart once even if it has several matching cycle rows. The cart is joined to
		// its container by the shared ID.
		long count = BillingSql.longValue("select count(distinct EC.EXCHANGECART_ID) from EXCHANGECART EC, EXCHANGECARTCYCLE ECC, CONTAINER C where ECC.EXCHANGECART_ID = EC.EXCHANGECART_ID"
				+ " and C.CONTAINER_ID = EC.EXCHANGECART_ID and EC.DISTRIBUTIONPOINT_ID = ? and ECC.PICKUPDATE = ? and ECC.COUNTEDIN > 0 and C.STAY_ID = ?",
				distributionPointID, pickUpDate, appServerCache.getStayID(2, exchangeCartStay, Locale.getDefault()));
		// The count is returned keyed by the distribution point, so a zero count still yields a
		// result.
		return new DTONumber(distributionPointID, count);
	}
}
