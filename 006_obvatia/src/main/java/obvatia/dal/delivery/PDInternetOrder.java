package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.dal.billing.BillingSql;
import java.util.List;
import java.util.Locale;

@Repository
public class PDInternetOrder extends PersistenceDelegate<InternetOrder> {

	/**
	 * This column order is shared by CREATE, STORE, readRow, bindRow and select; change them
	 * together.
	 */
	private static final String COLUMNS = "ORDERDATE, DISTRIBUTIONPOINT_LINK_ID, STATUS, WEBUSER_ID, EXTENDEDORDERDEADLINE, SYSTEMUSER_ID, TIMESTAMP";

	public PDInternetOrder() {
		// Eight placeholders: the ID, then the seven COLUMNS.
		CREATE = "insert into INTERNETORDER (INTERNETORDER_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		STORE = "update INTERNETORDER set ORDERDATE = ?, DISTRIBUTIONPOINT_LINK_ID = ?, STATUS = ?, WEBUSER_ID = ?, EXTENDEDORDERDEADLINE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDER_ID = ?";
		LOAD = "select " + COLUMNS + " from INTERNETORDER where INTERNETORDER_ID = ?";
		REMOVE = "delete from INTERNETORDER where INTERNETORDER_ID = ?";
	}

	@Override
	public ArrayList<InternetOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InternetOrder> list = new ArrayList<>();
		try {
			String sqlStatement = "select INTERNETORDER_ID, " + COLUMNS + " from INTERNETORDER where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by INTERNETORDER_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InternetOrder obj = new InternetOrder(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "INTERNETORDER_ID";
		}
		// The distribution point is stored in DISTRIBUTIONPOINT_LINK_ID, which the generic rule
		// below would not produce; "date" likewise maps to ORDERDATE.
		if ("distributionPoint.id".equals(property) || "distributionPoint".equals(property)) {
			return "DISTRIBUTIONPOINT_LINK_ID";
		}
		if ("date".equals(property)) {
			return "ORDERDATE";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternetOrder obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, InternetOrder obj, int idx) throws SQLException {
		obj.setDate(rs.getDate(idx++));
		// getLong gives 0 for SQL NULL, so a missing distribution point or web user loads as 0.
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setStatus(rs.getInt(idx++));
		obj.setWebUserID(rs.getLong(idx++));
		obj.setExtendedOrderDeadline(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, InternetOrder obj, long sysUserID, int idx) throws SQLException {
		stmt.setDate(idx++, obj.getDate());
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStatus());
		stmt.setLong(idx++, obj.getWebUserID());
		stmt.setTimestamp(idx++, obj.getExtendedOrderDeadline());
		stmt.setLong(idx++, sysUserID);
		// The row always takes the current time and the caller's sysUserID, not the values held by
		// obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, InternetOrder obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "INTERNETORDER");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InternetOrder obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The order comes with its lines. */
	@Override
	public void loadDetails(InternetOrder obj) throws ServerArchipelException {
		obj.setInternetOrderLines(getLines(obj.getID()));
	}

	/** The counted quantities, statuses and minimum stocks of the order's lines are stored with it. */
	@Override
	protected void actionsAfterStorePO(InternetOrder obj) throws ServerArchipelException {
		// Lines are only updated by ID: a line with no row matches nothing and is not inserted,
		// and a null list leaves the lines as they are.
		if (obj.getInternetOrderLines() == null) {
			return;
		}
		for (InternetOrderLine line : obj.getInternetOrderLines()) {
			// The lines get getSysUserID, not the sysUserID handed to store.
			BillingSql.update("update INTERNETORDERLINE set QUANTITY = ?, STATUS = ?, MINSTOCK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDERLINE_ID = ?",
					line.getQuantity(), line.getStatus(), line.getMinStock(), getSysUserID(), new Timestamp(System.currentTimeMillis()), line.getID());
		}
	}

	/** Internet order (stock count) statuses: new (1), counted (2), confirmed (3), processed (4). */
	public static final int NEW = 1;
	/**
	 * The queries compare with "< PROCESSED" and "< CONFIRMED", so the numbers must keep this
	 * ascending order.
	 */
	public static final int COUNTED = 2;
	public static final int CONFIRMED = 3;
	public static final int PROCESSED = 4;

	/** The orders of a customer (alias IO, with its distribution point DP and department D). */
	private static final String OF_CUSTOMER = " from INTERNETORDER IO, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_LINK_ID"
			+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?";
	/** The web user sees the orders of the departments linked to him (-1: all departments). */
	private static final String OF_WEBUSER = " and (? = -1 or exists (select 1 from WEBUSERDEPARTMENT W where W.WEBUSER_ID = ? and W.DEPARTMENT_ID = D.DEPARTMENT_ID))";

	/**
	 * fromWhere must start with " from" and give INTERNETORDER the alias IO, since the replace
	 * prefixes every later column with "IO.". Queries built from OF_CUSTOMER, OF_WEBUSER and
	 * OF_SCHEDULE bind the customer, then the web user twice, then the schedule twice, in that
	 * order.
	 */
	private ArrayList<InternetOrder> select(String fromWhere, Object... params) throws ServerArchipelException {
		return BillingSql.list("select IO.INTERNETORDER_ID, IO." + COLUMNS.replace(", ", ", IO.") + fromWhere, rs -> {
			InternetOrder io = new InternetOrder(rs.getLong(1));
			readRow(rs, io, 2);
			return io;
		}, params);
	}

	/**
	 * set must hold no placeholders, as its values are written into the SQL.
	 */
	private int update(String set, String fromWhere, Object... params) throws ServerArchipelException {
		// SYSTEMUSER_ID and TIMESTAMP come before fromWhere's placeholders, so they are bound
		// first: params {5} become {sysUserID, now, 5}.
		Object[] all = new Object[params.length + 2];
		all[0] = getSysUserID();
		all[1] = new Timestamp(System.currentTimeMillis());
		System.arraycopy(params, 0, all, 2, params.length);
		// The subquery lets fromWhere join other tables while only INTERNETORDER rows are changed;
		// the updated row count is returned.
		return BillingSql.update("update INTERNETORDER set " + set + ", SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDER_ID in (select IO.INTERNETORDER_ID" + fromWhere + ")", all);
	}

	public ArrayList<InternetOrder> getConfirmedOrders(long customerID, long webUserID) throws ServerArchipelException {
		return select(OF_CUSTOMER + OF_WEBUSER + " and IO.STATUS = ? order by IO.ORDERDATE", customerID, webUserID, webUserID, CONFIRMED);
	}

	public ArrayList<InternetOrder> getNotProcessedForDistrPoint(long distributionPointID) throws ServerArchipelException {
		return select(" from INTERNETORDER IO where IO.DISTRIBUTIONPOINT_LINK_ID = ? and IO.STATUS < ? order by IO.ORDERDATE", distributionPointID, PROCESSED);
	}

	public boolean existsPendingWebOrdersForWebuser(long webUserID) throws ServerArchipelException {
		// Pending means new or counted.
		return BillingSql.exists("select 1 from INTERNETORDER where WEBUSER_ID = ? and STATUS in (?, ?)", webUserID, NEW, COUNTED);
	}

	/** The departments with an order on the count date that the web user sees. */
	public ArrayList<Department> getAllDepartmentsForInternetOrderDate(long customerID, long webUserID, Date countDate) throws ServerArchipelException {
		return BillingSql.list("select distinct D.DEPARTMENT_ID" + OF_CUSTOMER + OF_WEBUSER + " and IO.ORDERDATE = ? order by D.DEPARTMENT_ID", rs -> new Department(rs.getLong(1)),
				customerID, webUserID, webUserID, countDate);
	}

	/** Number and name of the customers the web user counted but did not confirm yet, to warn him at log off. */
	public ArrayList<String> getCountedInternetOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
		// Each entry is "number name": 1042 and "Ward A" give "1042 Ward A".
		return BillingSql.list("select distinct C.CUSTOMERNUMBER, C.NAME from INTERNETORDER IO, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C"
				+ " where DP.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_LINK_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and IO.WEBUSER_ID = ?"
				+ " and IO.STATUS = ? order by C.CUSTOMERNUMBER", rs -> rs.getLong(1) + " " + rs.getString(2), webUserID, COUNTED);
	}

	public ArrayList<InternetOrder> getDetailCollection(Date date, long customerID, long fromDepartmentNo, long toDepartmentNo, boolean blank, boolean stockLines, boolean orderLines,
			long webUserID, boolean calculateTotals, long reportRunID) throws ServerArchipelException {
		// The single date is both ends of the period.
		return getDetailCollection(date, date, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines, webUserID, calculateTotals, reportRunID);
	}

	/**
	 * The customer's orders of the period for the departments with numbers in the range that the
	 * web user sees; blank keeps only the ones not counted yet, stockLines and orderLines keep
	 * the orders with lines of that type (0 stock, 1 order). The totals and the report run are
	 * the caller's concern.
	 */
	public ArrayList<InternetOrder> getDetailCollection(Date fromDate, Date toDate, long customerID, long fromDepartmentNo, long toDepartmentNo, boolean blank, boolean stockLines,
			boolean orderLines, long webUserID, boolean calculateTotals, long reportRunID) throws ServerArchipelException {
		// Both flags or neither add no filter; a single flag keeps the orders with at least one
		// line of that type.
		String lineTypes = stockLines && orderLines ? "" : stockLines ? " and exists (select 1 from INTERNETORDERLINE L where L.INTERNETORDER_ID = IO.INTERNETORDER_ID and L.TYPE = 0)"
				: orderLines ? " and exists (select 1 from INTERNETORDERLINE L where L.INTERNETORDER_ID = IO.INTERNETORDER_ID and L.TYPE = 1)" : "";
		// Both between ranges include their ends; blank adds a fixed status test with no
		// placeholder.
		return select(OF_CUSTOMER + OF_WEBUSER + " and IO.ORDERDATE between ? and ? and D.DEPARTMENTNUMBER between ? and ?" + (blank ? " and IO.STATUS = " + NEW : "") + lineTypes
				+ " order by IO.ORDERDATE, D.DEPARTMENTNUMBER", customerID, webUserID, webUserID, fromDate, toDate, fromDepartmentNo, toDepartmentNo);
	}

	public ArrayList<InternetOrder> getDetailCollectionForReport(Date fromDate, Date toDate, long customerID, long fromDepartmentNo, long toDepartmentNo, boolean blank,
			boolean stockLines, boolean orderLines, long webUserID, long reportRunID) throws ServerArchipelException {
		return getDetailCollection(fromDate, toDate, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines, webUserID, false, reportRunID);
	}

	/** Removes the customer's counts of past dates that were never confirmed. */
	public void deleteObsoleteData(long customerID) throws ServerArchipelException {
		// Below CONFIRMED means new or counted; only dates before today are taken.
		String orders = "select IO.INTERNETORDER_ID" + OF_CUSTOMER + " and IO.ORDERDATE < ? and IO.STATUS < ?";
		Date today = new Date(System.currentTimeMillis());
		// The lines go first, while their orders still exist, so no line is left pointing at a
		// removed order.
		BillingSql.update("delete from INTERNETORDERLINE where INTERNETORDER_ID in (" + orders + ")", customerID, today, CONFIRMED);
		BillingSql.update("delete from INTERNETORDER where INTERNETORDER_ID in (" + orders + ")", customerID, today, CONFIRMED);
	}

	private int deleteOrders(String where, Object... params) throws ServerArchipelException {
		String orders = "select IO.INTERNETORDER_ID" + OF_CUSTOMER + where;
		BillingSql.update("delete from INTERNETORDERLINE where INTERNETORDER_ID in (" + orders + ")", params);
		// Returns the number of orders removed, not of lines.
		return BillingSql.update("delete from INTERNETORDER where INTERNETORDER_ID in (" + orders + ")", params);
	}

	/**
	 * scheduleID is bound twice: -1 keeps every distribution point, any other value only those of
	 * the schedule.
	 */
	private static final String OF_SCHEDULE = " and (? = -1 or DP.DISTRIBUTIONPOINT_ID in (select SCD.DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST SCD where SCD.STOCKCOUNTSCHEDULE_ID = ?))";

	/** Removes the customer's orders of the count date that are not processed, of the schedule's distribution points, that the web user sees. */
	public void deleteNotProcessedForCustomer(long customerID, long scheduleID, long webUserID, Date countDate) throws ServerArchipelException {
		// Below PROCESSED also takes confirmed orders, unlike deleteNotConfirmedForCustomer.
		deleteOrders(OF_WEBUSER + OF_SCHEDULE + " and IO.ORDERDATE = ? and IO.STATUS < " + PROCESSED, customerID, webUserID, webUserID, scheduleID, scheduleID, countDate);
	}

	/**
	 * Removes (deleteOrders) the customer's orders of the count date, or of the date on when
	 * futureDate, that are not confirmed; returns how many went, as text for the web user.
	 */
	public String deleteNotConfirmedForCustomer(long customerID, Date countDate, boolean deleteOrders, boolean futureDate, long scheduleID, long webUserID, Locale webUserLocale)
			throws ServerArchipelException {
		// With the flag off nothing is deleted and the text is "0".
		if (!deleteOrders) {
			return "0";
		}
		// futureDate also takes every later date; below CONFIRMED leaves confirmed and processed
		// orders in place.
		int deleted = deleteOrders(OF_WEBUSER + OF_SCHEDULE + " and IO.ORDERDATE " + (futureDate ? ">=" : "=") + " ? and IO.STATUS < " + CONFIRMED, customerID, webUserID, webUserID,
				scheduleID, scheduleID, countDate);
		// A null locale falls back to the default one.
		return String.format(webUserLocale != null ? webUserLocale : Locale.getDefault(), "%d", deleted);
	}

	/** The ordering deadline of the distribution point's count schedule on the day, as text (hh:mm), or null. */
	public String getOrderingDeadlineTimeForInternetOrder(long customerID, int day, long distributionPointID) throws ServerArchipelException {
		// min picks the earliest deadline when several of the customer's schedules cover the point
		// on that day; day is bound as DAY_ID.
		return BillingSql.stringValue("select min(SD.ORDERINGDEADLINE) from STOCKCOUNTSCHEDULEDIST SCD, STOCKCOUNTSCHEDULEDAY SD, STOCKCOUNTSCHEDULE S"
				+ " where SD.STOCKCOUNTSCHEDULE_ID = SCD.STOCKCOUNTSCHEDULE_ID and S.STOCKCOUNTSCHEDULE_ID = SCD.STOCKCOUNTSCHEDULE_ID and S.CUSTOMER_ID = ?"
				+ " and SCD.DISTRIBUTIONPOINT_ID = ? and SD.DAY_ID = ?", customerID, distributionPointID, day);
	}

	/** Puts the counted quantities of the department's distribution point for the count date back to nothing. */
	public void clearCountsForDepartment(long customerID, long departmentID, long distributionPointID, Date countDate) throws ServerArchipelException {
		// Only orders below CONFIRMED lose their quantities; the next step then puts the counted
		// orders of the point and date back to new.
		BillingSql.update("update INTERNETORDERLINE set QUANTITY = 0 where INTERNETORDER_ID in (select IO.INTERNETORDER_ID" + OF_CUSTOMER
				+ " and D.DEPARTMENT_ID = ? and IO.DISTRIBUTIONPOINT_LINK_ID = ? and IO.ORDERDATE = ? and IO.STATUS < ?)", customerID, departmentID, distributionPointID, countDate, CONFIRMED);
		update("STATUS = " + NEW, " from INTERNETORDER IO where IO.DISTRIBUTIONPOINT_LINK_ID = ? and IO.ORDERDATE = ? and IO.STATUS = " + COUNTED, distributionPointID, countDate);
	}

	public void createLine(long internetOrderID, InternetOrderLine line) throws ServerArchipelException {
		long id = getTableNextID("INTERNETORDERLINE");
		// Twelve placeholders in the order of the column list; a null reference inserts NULL.
		BillingSql.update("insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDDELIVERYAMOUNT, STATUS,"
				+ " MINSTOCK, QUANTITY, TYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")", id, internetOrderID,
				line.getProduct() != null ? line.getProduct().getID() : null, line.getSizeDefinition() != null ? line.getSizeDefinition().getID() : null,
				line.getFinishingMethod() != null ? line.getFinishingMethod().getID() : null, line.getStandardDeliveryAmount(), line.getStatus(), line.getMinStock(), line.getQuantity(),
				line.getType(), getSysUserID(), new Timestamp(System.currentTimeMillis()));
		// The ID is set on the line only once the insert has returned.
		line.setID(id);
	}

	/** The order's distribution point with its department and that department's customer (number and name). */
	public void loadInternetOrderLineReferenceDetails(InternetOrder io) throws ServerArchipelException {
		// first is used only for its effect on io; with no row the distribution point is left as
		// it is. io's distribution point must not be null, as its ID is read for the parameter.
		BillingSql.first("select D.DEPARTMENT_ID, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where DP.DISTRIBUTIONPOINT_ID = ?"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID", rs -> {
					Department department = new Department(rs.getLong(1));
					Customer customer = new Customer(rs.getLong(2));
					customer.setNumber(rs.getLong(3));
					customer.setName(rs.getString(4));
					department.setCustomer(customer);
					io.getDistributionPoint().setDepartment(department);
					return io;
				}, io.getDistributionPoint().getID());
	}

	/** Puts the order back to new so it can be counted again. */
	public void resetStockCountOrder(long internetOrderID) throws ServerArchipelException {
		update("STATUS = " + NEW, " from INTERNETORDER IO where IO.INTERNETORDER_ID = ?", internetOrderID);
	}

	/** The confirmed orders become counted again (not confirmed). */
	public void revokeConfirmationPerInternetOrders(List<Long> internetOrderIDs, long webUserID) throws ServerArchipelException {
		for (Long id : internetOrderIDs) {
			// Only confirmed orders are changed; webUserID is written into the SQL as text.
			update("STATUS = " + COUNTED + ", WEBUSER_ID = " + webUserID, " from INTERNETORDER IO where IO.INTERNETORDER_ID = ? and IO.STATUS = " + CONFIRMED, id);
		}
	}

	public void updateExtendedOrderDeadline(ArrayList internetOrderIDs, long extendedDeadline) throws ServerArchipelException {
		for (Object id : internetOrderIDs) {
			// One statement per order; extendedDeadline is in milliseconds since the epoch, as
			// Timestamp takes it.
			BillingSql.update("update INTERNETORDER set EXTENDEDORDERDEADLINE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDER_ID = ?", new Timestamp(extendedDeadline),
					getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
		}
	}

	/** Stores the status and web user the web client set on the order. */
	public void updateInternetOrdersForWeb(InternetOrder io) throws ServerArchipelException {
		// Status and web user go into the SQL as numbers rather than as placeholders.
		update("STATUS = " + io.getStatus() + ", WEBUSER_ID = " + io.getWebUserID(), " from INTERNETORDER IO where IO.INTERNETORDER_ID = ?", io.getID());
	}

	/** The standard amount of the standard delivery line: the given one when set (> 0), else the line's own amount. */
	public int returnStdAmount(long standardDeliveryLineID, Date date, long customerID, long departmentID, int standardAmount) throws ServerArchipelException {
		// Zero or a negative amount falls through to the stored line's AMOUNT.
		if (standardAmount > 0) {
			return standardAmount;
		}
		return (int) BillingSql.longValue("select AMOUNT from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", standardDeliveryLineID);
	}

	/**
	 * Moves the lines of the distribution point's open orders of the product from the old to the
	 * new finishing method (the size or every size when sizeStarID names the size "*"); returns
	 * {lines moved, lines left because the new finishing method is on the order already}.
	 */
	public ArrayList<Integer> changeFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID, long oldFinishingMethodID, long newFinishingMethodID,
			long sizeStarID) throws ServerArchipelException {
		// Passing sizeStarID as sizeDefinitionID makes "? = ?" true and takes every size; only
		// orders below PROCESSED are touched.
		String lines = " from INTERNETORDERLINE L, INTERNETORDER IO where IO.INTERNETORDER_ID = L.INTERNETORDER_ID and IO.DISTRIBUTIONPOINT_LINK_ID = ? and IO.STATUS < ?"
				+ " and L.PRODUCT_ID = ? and (L.SIZEDEFINITION_ID = ? or ? = ?) and L.FINISHINGMETHOD_ID = ?";
		// A clash is an order that already has the product and size with the new finishing method;
		// moving the line would give that order a second such line.
		String clash = "exists (select 1 from INTERNETORDERLINE L2 where L2.INTERNETORDER_ID = L.INTERNETORDER_ID and L2.PRODUCT_ID = L.PRODUCT_ID"
				+ " and L2.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID and L2.FINISHINGMETHOD_ID = ?)";
		Object[] params = {distributionPointID, PROCESSED, productID, sizeDefinitionID, sizeDefinitionID, sizeStarID, oldFinishingMethodID, newFinishingMethodID};
		// params bind in the order of the placeholders in lines, then the clash's new finishing
		// method.
		int notMoved = (int) BillingSql.longValue("select count(*)" + lines + " and " + clash, params);
		// These are the count's parameters with newFinishingMethodID put in front for the set.
		int moved = BillingSql.update("update INTERNETORDERLINE set FINISHINGMETHOD_ID = ? where INTERNETORDERLINE_ID in (select L.INTERNETORDERLINE_ID" + lines + " and not " + clash + ")", newFinishingMethodID, distributionPointID, PROCESSED, productID, sizeDefinitionID, sizeDefinitionID, sizeStarID, oldFinishingMethodID,
				newFinishingMethodID);
		ArrayList<Integer> result = new ArrayList<>();
		// Index 0 holds the lines moved, index 1 the lines left.
		result.add(moved);
		result.add(notMoved);
		return result;
	}

	/** The customer's orders of the date (of the schedule's distribution points, -1 all) that the web user sees. */
	public ArrayList<InternetOrder> getOrdersForCustomerAndDate(long customerID, long scheduleID, long webUserID, Date orderDate) throws ServerArchipelException {
		return select(OF_CUSTOMER + OF_WEBUSER + OF_SCHEDULE + " and IO.ORDERDATE = ? order by D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", customerID, webUserID, webUserID,
				scheduleID, scheduleID, orderDate);
	}

	/** The customer's orders that are not processed yet and that the web user sees. */
	public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerID, long webUserID) throws ServerArchipelException {
		return select(OF_CUSTOMER + OF_WEBUSER + " and IO.STATUS < ? order by IO.ORDERDATE", customerID, webUserID, webUserID, PROCESSED);
	}

	/** The order of the distribution point on the date, or null. */
	public InternetOrder getOrderForDistributionPoint(long distributionPointID, Date orderDate) throws ServerArchipelException {
		// With several orders on that date, the one with the lowest ID is returned.
		ArrayList<InternetOrder> orders = select(" from INTERNETORDER IO where IO.DISTRIBUTIONPOINT_LINK_ID = ? and IO.ORDERDATE = ? order by IO.INTERNETORDER_ID",
				distributionPointID, orderDate);
		return orders.isEmpty() ? null : orders.get(0);
	}

	/** The lines of the order. */
	public ArrayList<InternetOrderLine> getLines(long internetOrderID) throws ServerArchipelException {
		return BillingSql.list("select INTERNETORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDDELIVERYAMOUNT, STATUS, MINSTOCK, QUANTITY, TYPE"
				+ " from INTERNETORDERLINE where INTERNETORDER_ID = ? order by INTERNETORDERLINE_ID", rs -> {
					InternetOrderLine line = new InternetOrderLine(rs.getLong(1));
					line.setProduct(new obvatia.bl.product.Product(rs.getLong(2)));
					line.setSizeDefinition(new obvatia.bl.product.SizeDefinition(rs.getLong(3)));
					// wasNull tells a missing finishing method (null) from ID 0; product and size
					// are not checked, so a null one loads as ID 0.
					long fm = rs.getLong(4);
					line.setFinishingMethod(rs.wasNull() ? null : new obvatia.bl.product.FinishingMethod(fm));
					int standard = rs.getInt(5);
					// A missing standard amount stays null rather than becoming 0.
					line.setStandardDeliveryAmount(rs.wasNull() ? null : standard);
					line.setStatus(rs.getInt(6));
					line.setMinStock(rs.getInt(7));
					line.setQuantity(rs.getInt(8));
					line.setType(rs.getInt(9));
					return line;
				}, internetOrderID);
	}

	/** Sets the status of the orders. */
	public void updateStatus(List<Long> internetOrderIDs, int status) throws ServerArchipelException {
		for (Long id : internetOrderIDs) {
			// The status is written into the SQL as a number, whatever the current one is.
			update("STATUS = " + status, " from INTERNETORDER IO where IO.INTERNETORDER_ID = ?", id);
		}
	}

	/** Sets the counted quantity of the order's line of the product and size; the order is counted. */
	public int updateCountedQuantity(long internetOrderID, String productCode, String sizeCode, int quantity) throws ServerArchipelException {
		// Product and size are matched by code: a code with no row matches no line, and a code on
		// several rows makes the subquery fail.
		int lines = BillingSql.update("update INTERNETORDERLINE set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDER_ID = ?"
				+ " and PRODUCT_ID = (select PRODUCT_ID from PRODUCT where CODE = ?) and SIZEDEFINITION_ID = (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?)",
				quantity, getSysUserID(), new Timestamp(System.currentTimeMillis()), internetOrderID, productCode, sizeCode);
		// The order moves from new to counted only when a line changed; other statuses stay as
		// they are.
		if (lines > 0) {
			update("STATUS = " + COUNTED, " from INTERNETORDER IO where IO.INTERNETORDER_ID = ? and IO.STATUS = " + NEW, internetOrderID);
		}
		return lines;
	}
}
