/*
 * Persists stock count schedules and answers the count-day and order queries built on them. The
 * base PersistenceDelegate runs the CREATE, STORE, LOAD and REMOVE statements set in the
 * constructor and calls create, store and loadInfo to bind them; create and store then write the
 * STOCKCOUNTSCHEDULE_LINK row on the same connection, and the after-create and after-store hooks
 * replace the day rows and the distribution point and device children. The other public methods
 * run their own queries on Transaction.getConnection(), turning schedules, internet orders and
 * packing notes into StockCountOrder, Day, Department or DTO lists for a customer or date, several
 * of them shaped by system settings and modules.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.delivery.StockCountScheduleDay;
import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.bl.delivery.StockCountScheduleMobileDevice;
import obvatia.bl.delivery.StockCountScheduleWeb;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. The five collaborator fields are assigned nowhere in
 * this class body, so they must be populated before any method that reads them runs: the web
 * schedule overview, delivery date calculation, and every module or setting check.
 */
@Repository
public class PDStockCountSchedule extends PersistenceDelegate<StockCountSchedule> {

	/**
	 * createLink binds both the link row's own key and its schedule reference to the schedule ID,
	 * so a link row always shares its schedule's ID. CUSTOMER_LINK_ID receives the schedule's
	 * customer ID.
	 */
	private static final String CREATELINK = "insert into STOCKCOUNTSCHEDULE_LINK(STOCKCOUNTSCHEDULE_LINK_ID, STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, " +
			"                            CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Matches link rows by STOCKCOUNTSCHEDULE_ID rather than by the link's own key. storeLink
	 * binds code, description, customer, user, timestamp and then the schedule ID, in that order.
	 * A schedule that has no link row updates nothing and raises no error.
	 */
	private static final String STORELINK = "update STOCKCOUNTSCHEDULE_LINK set CODE = ?, " +
			"    DESCRIPTION = ?, " +
			"    CUSTOMER_LINK_ID = ?, " +
			"    SYSTEMUSER_ID = ?, " +
			"    TIMESTAMP = ? where STOCKCOUNTSCHEDULE_ID = ? ";

	/**
	 * Joins DAY so each row carries DAYNUMBER next to DAY_ID. loadStockCountScheduleDays reads the
	 * five columns by position, so reordering the select list shifts every value it sets.
	 */
	private static final String LOAD_STOCKCOUNTSCHEDULEDAYS = "select STOCKCOUNTSCHEDULEDAY.DAY_ID, DAY.DAYNUMBER, STOCKCOUNTSCHEDULEDAY.DELIVERYDAY_ID, STOCKCOUNTSCHEDULEDAY.ORDERINGDEADLINE,  " +
			"STOCKCOUNTSCHEDULEDAY.COMPULSORYORDERDAY from STOCKCOUNTSCHEDULEDAY, DAY where  STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID = ? and " +
			"       STOCKCOUNTSCHEDULEDAY.DAY_ID = DAY.DAY_ID ";

	/**
	 * Parameter positions are fixed by storeStockCountScheduleDays: schedule, count day, delivery
	 * day, user, timestamp, ordering deadline, compulsory flag.
	 */
	private static final String ADD_STOCKCOUNTSCHEDULEDAY = "insert into STOCKCOUNTSCHEDULEDAY(STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID, SYSTEMUSER_ID, TIMESTAMP, ORDERINGDEADLINE, COMPULSORYORDERDAY) " +
			"    values (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Runs before every rewrite of the day rows, so storing days replaces the whole set rather
	 * than merging into it.
	 */
	private static final String REMOVEALL_STOCKCOUNTSCHEDULEDAYS = "delete from STOCKCOUNTSCHEDULEDAY where STOCKCOUNTSCHEDULE_ID = ? ";

	/**
	 * Tells getAllSchedulesForCustomer whether the web user has department assignments; that
	 * answer switches on the department filters and the extra binds in its query.
	 */
	private PDWEBUserCustomer pdWEBUserCustomer;

	/**
	 * Supplies the route number and description that setDeliveryInfo copies onto each order.
	 */
	private PDRoute pdRoute;

	/**
	 * Gives the plant time zone that decides which calendar date counts as today for a web user.
	 */
	private PDWEBUser pdWebUser;

	/**
	 * Element 1 of its locale and time zone list names the zone the server clock is read in by the
	 * web schedule overview.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Source of the module check and of the REPLENISHDELCANBETODAY and REPLENISHMENTCOMPULSORY
	 * settings. The order queries read REPLENISHMENTCOMPULSORY on every call, and its value
	 * changes both the SQL select list and the way rows are read.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * With this module, getCustomerOrdersPerCountDateDetails,
	 * getReceivedAndNotExpectedStockCountOrders and getReceivedWrongDay take the device from the
	 * internet order's own MOBILEDEVICE_ID instead of the schedule's devices.
	 * getExpectedStockCountOrders then reads a device code and description whatever the device
	 * count, null values included.
	 */
	private boolean hasPDAPERLInterface() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.PDAPERLINTERFACE);
	}

	/**
	 * Returns the setting, defaulting to true. A failure while reading it is logged and also gives
	 * true, so a missing setting lets a computed delivery date fall on today.
	 */
	private boolean replenishDelCanBeToday() {
		boolean ssReplenishDelCanBeToday = true;
		try {
			ssReplenishDelCanBeToday = systemSettingsAndModulesMgr.getBooleanSettingValue("REPLENISHDELCANBETODAY");
		} catch (Exception e) {
			ssReplenishDelCanBeToday = true;
			ExceptionHandlerServer.addToLog("Error when retrieving system setting REPLENISHDELCANBETODAY");
		}

		return ssReplenishDelCanBeToday;
	}

	/**
	 * Sets the SQL the base class prepares for create, store, load and remove. Parameter order is
	 * part of the contract: CREATE lists the key first to match create(), STORE puts it last to
	 * match store(), and LOAD returns it as column 1, which loadInfo skips.
	 */
	public PDStockCountSchedule() {
		CREATE = "insert into STOCKCOUNTSCHEDULE (stockcountschedule_id, customer_id, code, description, packoncountday, replenishmenttype, " +
				"deliverydaydetermination, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKCOUNTSCHEDULE set customer_id = ?, code = ?, description = ?, packoncountday = ?, replenishmenttype = ?, deliverydaydetermination = ?," +
				"	systemuser_id = ?, timestamp = ? " +
				"  where stockcountschedule_id = ?";
		LOAD = "select stockcountschedule_id, customer_id, code, description, packoncountday, replenishmenttype, deliverydaydetermination, systemuser_id " +
				"	, timestamp from STOCKCOUNTSCHEDULE where stockcountschedule_id = ? ";
		REMOVE = "delete from STOCKCOUNTSCHEDULE where stockcountschedule_id = ?";
		// FOR UPDATE keeps the schedule row locked by this transaction until it commits or rolls
		// back.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Binds the nine STORE parameters from the schedule, stamping the given user and the
	 * application server's current time. It then updates the link row through the same connection,
	 * so both writes share one transaction. Days and child lists are not written here;
	 * actionsAfterStorePO writes them.
	 */
	@Override
	public void store(PreparedStatement stmt, StockCountSchedule obj, long sysUserID) throws Exception {
		StockCountSchedule scs = obj;
		int idx = 1;
		stmt.setLong(idx++, scs.getCustomer().getID());
		stmt.setString(idx++, scs.getCode());
		stmt.setString(idx++, scs.getDescription());
		// The pack flag is stored as 'Y' or 'N'. Readers treat only an exact 'Y' as true, so any
		// other stored value loads as false.
		if (scs.isPackOnCountDay())
			stmt.setString(idx++, "Y");
		else
			stmt.setString(idx++, "N");
		stmt.setInt(idx++, scs.getReplenishmentType());
		stmt.setInt(idx++, scs.getDeliveryDayDetermination());
		stmt.setLong(idx++, sysUserID);

		// The timestamp comes from the application server's clock, not the database's.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No updated row means no schedule has this ID. The SQLException with vendor code 1403
		// stops the method before the link row is touched.
		if (rows==0)
			throw new SQLException("", "", 1403);

		// now store the link record
		PreparedStatement stmtLink = null;
		try {
			// Prepared on stmt's own connection, so the link update joins the schedule update's
			// transaction.
			stmtLink = stmt.getConnection().prepareStatement(STORELINK);
			storeLink(stmtLink, scs, sysUserID);
		} finally {
			if (stmtLink != null)
				stmtLink.close();
		}
	}

	/**
	 * Selects schedules matching the criteria, or all schedules when getSQLWhere returns null.
	 * Each schedule's day rows come from a separate query. If an exception occurs before the list
	 * is created, the handled exception leaves the result null.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, DESCRIPTION, PACKONCOUNTDAY, REPLENISHMENTTYPE, SYSTEMUSER_ID, TIMESTAMP " +
					" FROM STOCKCOUNTSCHEDULE ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// do bind variables only if criteria is specified
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the list's initial capacity; the list grows as rows arrive.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				StockCountSchedule scs = new StockCountSchedule(id);
				scs.setCustomer(new Customer(rs.getLong(idx++)));
				scs.setCode(rs.getString(idx++));
				scs.setDescription(rs.getString(idx++));
				scs.setPackOnCountDay("Y".equals(rs.getString(idx++)));
				scs.setReplenishmentType(rs.getInt(idx++));
				scs.setSystemUserID(rs.getLong(idx++));
				scs.setTimestamp(rs.getTimestamp(idx++));
				// Runs one more query per schedule, so a result of n schedules costs n + 1 round
				// trips.
				scs.setAllStockCountScheduleDays(loadStockCountScheduleDays(Transaction.getConnection(), scs.getID()));
				al.add(scs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Runs the base class's LOAD statement for obj's ID and fills every field except the ID, then
	 * replaces its day rows from the database. A missing row raises an SQLException with vendor
	 * code 1403.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StockCountSchedule obj) throws Exception {
		ResultSet rs = null;
		try {
			StockCountSchedule scs = obj;
			stmt.setLong(1, scs.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column 1 is the ID the object already holds, so reading starts at column 2.
			int idx = 2;
			scs.setCustomer(new Customer(rs.getLong(idx++)));
			scs.setCode(rs.getString(idx++));
			scs.setDescription(rs.getString(idx++));
			scs.setPackOnCountDay("Y".equals(rs.getString(idx++)));
			scs.setReplenishmentType(rs.getInt(idx++));
			scs.setDeliveryDayDetermination(rs.getInt(idx++));
			scs.setSystemUserID(rs.getLong(idx++));
			scs.setTimestamp(rs.getTimestamp(idx++));
			scs.setAllStockCountScheduleDays(loadStockCountScheduleDays(Transaction.getConnection(), scs.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the customer in place, then replaces the distribution point and device lists with rows
	 * keyed by the schedule ID. The casts assume genericLoadAll returns ArrayLists of the
	 * requested classes.
	 */
	@Override
	public void loadDetails(StockCountSchedule obj) throws ServerArchipelException {
		StockCountSchedule scs = obj;
		genericLoadInfo(scs.getCustomer());
		scs.setAllStockCountScheduleDist((ArrayList<StockCountScheduleDist>)genericLoadAll(scs.getID(), StockCountScheduleDist.class));
		scs.setAllStockCountScheduleDevices((ArrayList<StockCountScheduleMobileDevice>)genericLoadAll(scs.getID(), StockCountScheduleMobileDevice.class));
	}

	/**
	 * New schedules get the same child handling as updated ones: days, distribution points and
	 * devices are written by the store hook.
	 */
	@Override
	public void actionsAfterCreatePO(StockCountSchedule obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
	}

	/**
	 * Runs after the main row is written. The day rows are deleted and reinserted from the
	 * object's list, then the distribution point and device lists go through genericStoreAll keyed
	 * by the schedule ID.
	 */
	@Override
	public void actionsAfterStorePO(StockCountSchedule obj) throws ServerArchipelException {
		StockCountSchedule scs = obj;
		storeStockCountScheduleDays(scs.getID(), scs.getAllStockCountScheduleDays());
		genericStoreAll(scs.getID(), scs.getAllStockCountScheduleDist());
		genericStoreAll(scs.getID(), scs.getAllStockCountScheduleDevices());
	}

	/**
	 * Allocates the next ID, binds the nine CREATE parameters and inserts the schedule, then
	 * inserts the link row on the same connection. The new ID is returned and also set on obj.
	 */
	@Override
	public long create(PreparedStatement stmt, StockCountSchedule obj, long sysUserID) throws Exception {
		StockCountSchedule scs = obj;
		long id = 0;
		// The ID is fetched before the insert, so it can be bound as the key and reused for the
		// link row.
		id = getTableNextID(Transaction.getConnection(), "STOCKCOUNTSCHEDULE");
		int idx = 1;
		stmt.setLong(idx++, id);
		// Set on obj before the insert, because createLink reads cc.getID() for both of its key
		// columns.
		obj.setID(id);
		stmt.setLong(idx++, scs.getCustomer().getID());
		stmt.setString(idx++, scs.getCode());
		stmt.setString(idx++, scs.getDescription());
		if (scs.isPackOnCountDay())
			stmt.setString(idx++, "Y");
		else
			stmt.setString(idx++, "N");
		stmt.setInt(idx++, scs.getReplenishmentType());
		stmt.setInt(idx++, scs.getDeliveryDayDetermination());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// execute is used here, so no row count is checked, unlike store.
		stmt.execute();
		// now store the link record
		PreparedStatement stmtLink = null;
		try {
			stmtLink = stmt.getConnection().prepareStatement(CREATELINK);
			createLink(stmtLink, scs, sysUserID);
		} finally {
			if (stmtLink != null)
				stmtLink.close();
		}
		return id;
	}

	/**
	 * Returns each department that owns a distribution point listed in any of the customer's
	 * schedules, once each because of DISTINCT. Each Department is then filled by genericLoad, one
	 * load per department. On error the method returns whatever list was built, or null.
	 */
	public ArrayList<Department> getAllDeptForCustomer(long customer_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> al = null;
		try {
			String sqlStatement = "SELECT DISTINCT dp.department_id " +
					" FROM STOCKCOUNTSCHEDULE A, STOCKCOUNTSCHEDULEDIST B , distributionpoint dp " +
					" WHERE A.CUSTOMER_ID = ? " +
					" AND A.STOCKCOUNTSCHEDULE_ID = B.STOCKCOUNTSCHEDULE_ID " +
					" and dp.distributionpoint_id = b.distributionpoint_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer_id);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Department dep = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				dep = new Department(id);
				genericLoad(dep);
				al.add(dep);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	/**
	 * Returns departments whose distribution points belong to the customer's schedules with a code
	 * between min and max inclusive (string comparison) and a day row for day_id, ordered by count
	 * sequence. DISTINCT applies to the department and sequence pair, so a department reached
	 * through two different sequences appears twice.
	 */
	public ArrayList getAllDeptScheduledForCustomer(long customer_id, String minStockCountSchedule, String maxStockCountSchedule, long day_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " SELECT DISTINCT dp.department_id , B.COUNTSEQUENCE  " +
					" FROM STOCKCOUNTSCHEDULE A, STOCKCOUNTSCHEDULEDIST B, STOCKCOUNTSCHEDULEDAY C , distributionpoint dp " +
					" WHERE A.CUSTOMER_ID = ? AND A.STOCKCOUNTSCHEDULE_ID = B.STOCKCOUNTSCHEDULE_ID" +
					" AND   A.CODE >= ? AND A.CODE <= ?" +
					" AND    A.STOCKCOUNTSCHEDULE_ID = C.STOCKCOUNTSCHEDULE_ID " +
					" AND C.DAY_ID = ?   and dp.distributionpoint_id = b.distributionpoint_id " +
					" ORDER BY B.COUNTSEQUENCE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer_id);
			stmt.setString(2, minStockCountSchedule);
			stmt.setString(3, maxStockCountSchedule);
			stmt.setLong(4, day_id);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				Department dep = new Department(id);
				genericLoad(dep);
				al.add(dep);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads one schedule's day rows in the column order of LOAD_STOCKCOUNTSCHEDULEDAYS. An empty
	 * list means the schedule has no days; null comes from the catch once the handler has run.
	 */
	private ArrayList loadStockCountScheduleDays(Connection con, long stockCountScheduleID)
			throws ServerArchipelException {
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try {
			stmtLoadAll = con.prepareStatement(LOAD_STOCKCOUNTSCHEDULEDAYS);
			stmtLoadAll.setLong(1, stockCountScheduleID);
			rs = stmtLoadAll.executeQuery();
			ArrayList days = new ArrayList();
			while (rs.next()) {
				StockCountScheduleDay scsd = new StockCountScheduleDay();

				scsd.setDay(new Day(rs.getLong(1)));
				scsd.getDay().setDayNumber(rs.getByte(2));
				// The delivery day gets only its ID; unlike the count day, no day number is loaded
				// for it.
				scsd.setDeliveryDay(new Day(rs.getLong(3)));
				scsd.setOrderingDeadline(rs.getTime(4));
				// The compulsory flag stays an int here; the web and order readers treat only 1 as
				// true.
				scsd.setCompulsoryorderday(rs.getInt(5));
				days.add(scsd);
			}
			return days;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			try {
				if (stmtLoadAll != null)
					stmtLoadAll.close();
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Replaces all day rows of a schedule: delete first, then one insert per list entry. A null
	 * list stops after the delete, leaving the schedule with no days. Every inserted row shares
	 * one timestamp taken on entry. Only SQLException is caught, so an entry without a day or
	 * delivery day throws out of the method.
	 */
	private void storeStockCountScheduleDays(long stockCountScheduleID, ArrayList days) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Taken once, so all rows written in one call carry the same timestamp.
		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());

		try {
			stmt = con.prepareStatement(REMOVEALL_STOCKCOUNTSCHEDULEDAYS);
			stmt.setLong(1, stockCountScheduleID);
			stmt.execute();
			// The delete statement is closed before the variable is reused for the insert, so it
			// is not left open when finally closes the later statement.
			DbUtils.close(stmt);
			if (days == null)
				return;
			stmt = con.prepareStatement(ADD_STOCKCOUNTSCHEDULEDAY);
			StockCountScheduleDay scsd;
			for (Iterator it = days.iterator(); it.hasNext(); ) {
				scsd = (StockCountScheduleDay) it.next();
				stmt.setLong(1, stockCountScheduleID);
				stmt.setLong(2, scsd.getDay().getID());
				stmt.setLong(3, scsd.getDeliveryDay().getID());
				// The user comes from getSysUserID, not from the sysUserID the base class passed
				// to store or create.
				stmt.setLong(4, getSysUserID());
				stmt.setTimestamp(5, sysDate);
				stmt.setTime(6, scsd.getOrderingDeadline());
				stmt.setInt(7, scsd.getCompulsoryorderday());
				stmt.execute();
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Maps criteria property names to SQL expressions for getSQLWhere. The qualified names expect
	 * the surrounding query to alias CUSTOMER as CUST, DEPARTMENT as DEPT, DISTRIBUTIONPOINT as
	 * DIP, INTERNETORDER as IO and BUSINESSUNIT as BU. Any other property throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			// Left unqualified, which fits getCollection's single-table query.
			case "customer_id":
				return "CUSTOMER_ID";
			case "CUST_NUMBER":
				return "CUST.CUSTOMERNUMBER";
			case "CUST_NAME":
				return "CUST.NAME";
			case "DEPT_NUMBER":
				return "DEPT.DEPARTMENTNUMBER";
			case "DEPT_DESC":
				return "DEPT.DESCRIPTION";
			case "CONSPOINT_NUMBER":
				return "DIP.DISTRIBUTIONPOINTNUMBER";
			case "CONSPOINT_DESC":
				return "DIP.DESCRIPTION";
			case "STATUS":
				return "IO.STATUS";
			case "TIME":
				return "IO.TIMESTAMP";
            case "BUSINESS_UNIT_CODE":
                return "BU.CODE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Lists the distinct combinations of count day, delivery day and compulsory flag used by the
	 * customer's schedules, leaving out the schedule with the given ID. Passing -1 keeps every
	 * schedule, and then neither the extra clause nor its second placeholder is added. On error
	 * the result is null.
	 */
	public ArrayList getScheduledDays(long customerID, long stockCountScheduleID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList days = new ArrayList();
		try {
			con = Transaction.getConnection();
			String sqlStatement = " SELECT DISTINCT STOCKCOUNTSCHEDULEDAY.DAY_ID, STOCKCOUNTSCHEDULEDAY.DELIVERYDAY_ID, STOCKCOUNTSCHEDULEDAY.COMPULSORYORDERDAY " +
					" FROM STOCKCOUNTSCHEDULE, STOCKCOUNTSCHEDULEDAY " +
					"  WHERE STOCKCOUNTSCHEDULE.CUSTOMER_ID = ? AND  STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID ";
			if (stockCountScheduleID != -1) {
				sqlStatement += " AND STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID <> ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, stockCountScheduleID);
			} else {
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockCountScheduleDay scsd = new StockCountScheduleDay();

				scsd.setDay(new Day(rs.getLong(1)));
				scsd.setDeliveryDay(new Day(rs.getLong(2)));
				scsd.setCompulsoryorderday(rs.getInt(3));
				days.add(scsd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return days;
	}

	/**
	 * True when another schedule of the same customer, with a replenishment type other than 1, has
	 * a day row for dayID and lists the given distribution point. stockCountScheduleID is excluded
	 * unless it is -1, so a schedule being edited does not match itself. Errors are handled and
	 * give false.
	 */
	public boolean isDistribuionPointAlreadyScheduled(long customerID, long stockCountScheduleID, long distribPointID, long dayID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean deptAlreadyScheduletForDay = false;
		try {
			con = Transaction.getConnection();
			String sqlStatement = " SELECT * FROM STOCKCOUNTSCHEDULE, STOCKCOUNTSCHEDULEDAY  "+
                                " WHERE STOCKCOUNTSCHEDULE.CUSTOMER_ID = ? AND  "+
                                " STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID AND  "+
                                " STOCKCOUNTSCHEDULEDAY.DAY_ID = ? AND  "+
                                " STOCKCOUNTSCHEDULE.REPLENISHMENTTYPE != 1 AND  "+
                                " EXISTS  "+
                                " (SELECT * FROM STOCKCOUNTSCHEDULEDIST WHERE "+
                                " STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID AND  "+
                                " DISTRIBUTIONPOINT_ID = ? ) ";
			// The fourth placeholder exists only when a schedule is excluded, so both bind paths
			// must stay in step with the SQL.
			if (stockCountScheduleID != -1) {
				sqlStatement += " AND STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID <> ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, dayID);
				stmt.setLong(3, distribPointID);
				stmt.setLong(4, stockCountScheduleID);
			} else {
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, dayID);
				stmt.setLong(3, distribPointID);
			}
			rs = stmt.executeQuery();
			if (rs.next())
				deptAlreadyScheduletForDay = true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			return deptAlreadyScheduletForDay;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return deptAlreadyScheduletForDay;
	}

	/**
	 * Distinct count days across the customer's schedules that list at least one distribution
	 * point, ordered by day number, with the number set on each Day. On error the result is null
	 * or partly filled.
	 */
	public ArrayList<Day> getAllCountDaysForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Day> al = null;
		try {
			String sqlStatement = "select distinct DAY.DAY_ID, DAY.DAYNUMBER from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY, DAY where " +
					"SCS.CUSTOMER_ID = ? and SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and SCSDAY.DAY_ID = DAY.DAY_ID and exists " +
					"(select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID)  ORDER BY DAY.DAYNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			al = new ArrayList<Day>(rs.getFetchSize());
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				al.add(day);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Passing -1 turns off the replenishment type filter in the three-argument overload.
	 */
	public ArrayList getAllSchedulesForCustomerForDay(long customerID, long dayID) throws ServerArchipelException {
		return getAllSchedulesForCustomerForDay(customerID, dayID, -1);
	}

	/**
	 * Returns the customer's schedules that count on the given day and list at least one
	 * distribution point, with only ID, code, description and pack flag set. dayID is compared
	 * with DAY.DAYNUMBER, not with DAY_ID. A negative replenishmentType drops the type filter and
	 * its placeholder.
	 */
	public ArrayList getAllSchedulesForCustomerForDay(long customerID, long dayID, int replenishmentType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select SCS.STOCKCOUNTSCHEDULE_ID, SCS.CODE, SCS.DESCRIPTION, SCS.PACKONCOUNTDAY from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY" +
					", DAY where SCS.CUSTOMER_ID = ? and SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and SCSDAY.DAY_ID = DAY.DAY_ID and " +
					"DAY.DAYNUMBER = ? and exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID)";
			if (replenishmentType >= 0)
				sqlStatement += " and SCS.REPLENISHMENTTYPE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// idx keeps the optional third bind in step with the optional SQL clause.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, dayID);
			if (replenishmentType >= 0)
				stmt.setInt(idx++, replenishmentType);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				StockCountSchedule scs = new StockCountSchedule(rs.getLong(1));
				scs.setCode(rs.getString(2));
				scs.setDescription(rs.getString(3));
				scs.setPackOnCountDay("Y".equals(rs.getString(4)));
				al.add(scs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Type 1 schedules of the customer that list at least one distribution point, ordered by
	 * description, with only ID, code and description set.
	 */
	public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StockCountSchedule> data = null;
        try {
            String sqlStatement = "select t.stockcountschedule_id, t.code, t.description \n" +
                                    "from STOCKCOUNTSCHEDULE t \n" +
                                    "WHERE t.customer_id = ? \n" +
                                    "      AND t.replenishmenttype = 1\n" +
                                    "      AND EXISTS (SELECT 1 FROM stockcountscheduledist scsd WHERE scsd.stockcountschedule_id = t.stockcountschedule_id) \n" +
                                    "ORDER BY t.description ASC ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            data = new ArrayList<>(rs.getFetchSize());
            StockCountSchedule scs = null;
            while (rs.next()) {
                idx = 1;
                scs = new StockCountSchedule(rs.getLong(idx++));
                scs.setCode(rs.getString(idx++));
                scs.setDescription(rs.getString(idx++));
                data.add(scs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

	/**
	 * Builds the web overview for one customer: one row per type 0 schedule and count date, within
	 * a window of one date per DAY row starting at the web user's current plant date, with
	 * distribution point counts per order status. When the web user has departments, the counts
	 * and the schedule list are narrowed to them: four web-user placeholders go into the counts
	 * and two more at the end. Rows with nothing to count are dropped.
	 */
	public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(long customerID, long languageID, long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StockCountScheduleWeb> al = null;
        try {
        	// This one flag shapes both the SQL text and the bind list, so both read the same
        	// value.
        	boolean hasDepartments = pdWEBUserCustomer.hasWEBUserDepartments(webUserID, customerID);
			/* Determine time in web user plant timezone. */
			String plantTimeZone = pdWebUser.getPlantTimezoneForWebUser(webUserID);
			// Element 1 of the settings list is the database time zone ID.
			String zoneId = String.valueOf(databaseSettingsCache.getDatabaseSettingsLocaleAndTimezone().get(1));
			// The server's wall-clock time is treated as a time in the database settings zone and
			// shifted to the plant zone. SHORT_IDS lets abbreviations such as EST resolve. For
			// example, 23:30 in UTC becomes 01:30 the next day in a UTC+2 plant, so the plant date
			// is a day later.
			ZonedDateTime zonedDateTime = LocalDateTime.now().atZone(ZoneId.of(zoneId, ZoneId.SHORT_IDS));
			zonedDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of(plantTimeZone, ZoneId.SHORT_IDS));
			// Only the date part is kept. It anchors the count-date window and the standard
			// delivery line check.
			Date dateInWebuserPlantTimezone = Date.valueOf(zonedDateTime.toLocalDate());

			// The derived table d turns the plant date into one date per DAY row: day_id 1 gives
			// the date itself, day_id 7 gives the date plus six. getabsdaynumber(countdate) =
			// scsd.day_id keeps the schedule days that fall on each date. The third column adds
			// deliveryday_id minus day_id to the count date; day_id 5 with deliveryday_id 1 gives
			// the count date minus 4.
			String sqlStatement = "select d.countdate, " +
					" (select dd.description " +
					"       from day_desc dd " +
					" where " +
					" dd.day_id = scsd.day_id " +
					"   and dd.language_id = ? " +
					"       ), " +
					" d.countdate + scsd.deliveryday_id - scsd.day_id, " +
					" (select dd.description " +
					"       from day_desc dd " +
					" where " +
					" dd.day_id = scsd.deliveryday_id " +
					"   and dd.language_id = ? " +
					"       ), scs.code, scs.description, scs.stockcountschedule_id, scsd.day_id, scsd.compulsoryorderday, "+
					"(select count(1) " +
					"   from stockcountscheduledist scsdpt, " +
					"        distributionpoint      dip, " +
					"        department             dpt " +
						(hasDepartments ? 
					"        ,webuserdepartment      wdep, " +
					"        webusercustomer        wcust " : " ") +
					" where dip.distributionpoint_id = scsdpt.distributionpoint_id " +
					"    and dpt.department_id = dip.department_id " +
					"    and dpt.customer_id = scs.customer_id " +
					"    and scsdpt.stockcountschedule_id = scs.stockcountschedule_id "+
						(hasDepartments ? 
					"    and wdep.department_id = dpt.department_id	" +
					"    and wcust.webusercustomer_id = wdep.webusercustomer_id 	"+
					"    and wcust.webuser_id = ? " : " ") +
					"    and dpt.active = 'Y' " +
					"    and dip.active = 'Y' " +
					"    and exists" +
					"  (select 1 " +
					"           from productlistperdistribpoint plpd " +
					"          where plpd.distributionpoint_id = dip.distributionpoint_id)" +
					") diptstobecounted, " +
					"(select count(1)" +
					"  from internetorder io, stockcountscheduledist scsdip " +
						(hasDepartments ? 
							",			DISTRIBUTIONPOINT      DIP,\n" +
							"       DEPARTMENT             DPT,\n" +
							"       WEBUSERDEPARTMENT      WDEP,\n" +
							"       WEBUSERCUSTOMER        WCUST " : " ") +
					" where scsdip.distributionpoint_id = io.distributionpoint_link_id " +
					"    and io.status = 1 " +
					"    and io.orderdate = d.countdate " +
					"    and scsdip.stockcountschedule_id = scs.stockcountschedule_id "+
						(hasDepartments ?
							"		 and DIP.DISTRIBUTIONPOINT_ID = SCSDIP.DISTRIBUTIONPOINT_ID\n" +
							"		 and DPT.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
							"	   and DPT.CUSTOMER_ID = SCS.CUSTOMER_ID\n" +
							"		 and WDEP.DEPARTMENT_ID = DPT.DEPARTMENT_ID\n" +
							"		 and WCUST.WEBUSERCUSTOMER_ID = WDEP.WEBUSERCUSTOMER_ID\n" +
							"		 and WCUST.WEBUSER_ID = ? " : " ") +
					"    and exists  " +
					"(select 1 " +
					"           from productlistperdistribpoint plpd " +
					"          where plpd.distributionpoint_id =     " +
					"                scsdip.distributionpoint_id)" +
					") diptsnotcounted," +
					"(select count(1)  " +
					"   from internetorder io, stockcountscheduledist scsdip " +
						(hasDepartments ? 
							",			DISTRIBUTIONPOINT      DIP,\n" +
							"       DEPARTMENT             DPT,\n" +
							"       WEBUSERDEPARTMENT      WDEP,\n" +
							"       WEBUSERCUSTOMER        WCUST " : " ") +
					" where scsdip.distributionpoint_id = io.distributionpoint_link_id " +
						(hasDepartments ?
							"		 and DIP.DISTRIBUTIONPOINT_ID = SCSDIP.DISTRIBUTIONPOINT_ID\n" +
							"		 and DPT.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
							"	   and DPT.CUSTOMER_ID = SCS.CUSTOMER_ID\n" +
							"		 and WDEP.DEPARTMENT_ID = DPT.DEPARTMENT_ID\n" +
							"		 and WCUST.WEBUSERCUSTOMER_ID = WDEP.WEBUSERCUSTOMER_ID\n" +
							"		 and WCUST.WEBUSER_ID = ? " : " ") +
					"    and io.status = 2 " +
					"    and io.orderdate = d.countdate " +
					"    and scsdip.stockcountschedule_id = scs.stockcountschedule_id"+
					"    and exists  "+
					"(select 1 " +
					"           from productlistperdistribpoint plpd " +
					"          where plpd.distributionpoint_id =   " +
					"                scsdip.distributionpoint_id)" +
					") diptscounted,  " +
					"(select count(1) " +
					"   from internetorder io, stockcountscheduledist scsdip " +
						(hasDepartments ? 
							",			DISTRIBUTIONPOINT      DIP,\n" +
							"       DEPARTMENT             DPT,\n" +
							"       WEBUSERDEPARTMENT      WDEP,\n" +
							"       WEBUSERCUSTOMER        WCUST " : " ") +
					" where scsdip.distributionpoint_id = io.distributionpoint_link_id " +
					"    and io.status = 3 " +
					"    and io.orderdate = d.countdate " +
					"    and scsdip.stockcountschedule_id = scs.stockcountschedule_id "+
						(hasDepartments ?
							"		 and DIP.DISTRIBUTIONPOINT_ID = SCSDIP.DISTRIBUTIONPOINT_ID\n" +
							"		 and DPT.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
							"	   and DPT.CUSTOMER_ID = SCS.CUSTOMER_ID\n" +
							"		 and WDEP.DEPARTMENT_ID = DPT.DEPARTMENT_ID\n" +
							"		 and WCUST.WEBUSERCUSTOMER_ID = WDEP.WEBUSERCUSTOMER_ID\n" +
							"		 and WCUST.WEBUSER_ID = ? " : " ") +
					"    and exists " +
					"(select 1 " +
					"           from productlistperdistribpoint plpd " +
					"          where plpd.distributionpoint_id = " +
					"                scsdip.distributionpoint_id)" +
					") diptsconfirmed, " +
					" scsd.orderingdeadline, " +
					" (select max(io.extendedorderdeadline) " +
					"          from internetorder          io,  " +
					"               stockcountscheduledist scsdip " +
					"         where scsdip.distributionpoint_id = io.distributionpoint_link_id " +
					"           and io.status in (1,2) " +
					"           and io.orderdate = d.countdate " +
					"           and scsdip.stockcountschedule_id = scs.stockcountschedule_id " +
					"           and exists " +
					"          (select 1 " +
					"                  from productlistperdistribpoint plpd " +
					"                 where plpd.distributionpoint_id = scsdip.distributionpoint_id)" +
					") extendeddeadline " +
					" from (select trunc(?) + day_id - 1 countdate " +
					"         from day " +
					"        order by day_id) d," +
					"      stockcountschedule scs, " +
					"      stockcountscheduleday scsd " +
					" where scsd.stockcountschedule_id = scs.stockcountschedule_id " +
					"       and scs.customer_id = ? " +
					"       and scs.replenishmenttype = 0 " +
					"       and getabsdaynumber(countdate) = scsd.day_id \r\n" +
					" AND EXISTS (SELECT 1 \n" +
					"          FROM standarddeliveryline sdl, productlistperdistribpoint plpd, stockcountscheduledist scsdist \n" +
					"         WHERE sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n" +
					"           AND scsdist.distributionpoint_id = plpd.distributionpoint_id \n" +
					"           AND scsdist.stockcountschedule_id = scs.stockcountschedule_id \n" +
					"           AND (sdl.dateinactive > ? AND sdl.dateactive <= ?)) \n" +
						(!hasDepartments ? "" : "     AND EXISTS (SELECT 1 FROM stockcountscheduledist d, distributionpoint dip \r\n" +
					"                  WHERE d.stockcountschedule_id = scs.stockcountschedule_id \r\n" +
					"                        AND d.distributionpoint_id = dip.distributionpoint_id \r\n" +
					"                        AND dip.department_id IN (SELECT wd.department_id FROM webuserdepartment wd, webusercustomer wc \r\n" +
					"                                                  WHERE wd.webusercustomer_id = wc.webusercustomer_id \r\n" +
					"                                                        AND wc.webuser_id = ? \r\n" +
					"                                                        AND wc.customer_id = ?) \r\n" +
					"                 ) \r\n") +
					" order by d.countdate, scs.code";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            // One web-user bind for each department-filtered count subquery, in select-list order.
            if (hasDepartments) {
	            stmt.setLong(idx++, webUserID);
	            stmt.setLong(idx++, webUserID);
	            stmt.setLong(idx++, webUserID);
	            stmt.setLong(idx++, webUserID);
            }
            // Fills trunc(?) in the derived table that produces the count dates.
            stmt.setDate(idx++, dateInWebuserPlantTimezone);
            stmt.setLong(idx++, customerID);
            // The standard delivery line must be active on the plant date: dateinactive after it
            // and dateactive on or before it.
            stmt.setDate(idx++, dateInWebuserPlantTimezone);
            stmt.setDate(idx++, dateInWebuserPlantTimezone);
            // These fill the trailing department filter, web user first, then customer.
            if (hasDepartments) {
				stmt.setLong(idx++, webUserID);
				stmt.setLong(idx, customerID);
			}
            rs = stmt.executeQuery();
            al = new ArrayList<StockCountScheduleWeb>(rs.getFetchSize());

			// IDs start at a fixed seed and rise by one per row, so each returned object has a
			// distinct ID; the real schedule ID goes to setScheduleID.
			long dummyId = 171236;
            while (rs.next()) {
                idx = 1;
                StockCountScheduleWeb scs = new StockCountScheduleWeb(dummyId++);
                Date countDate = rs.getDate(idx++);
				scs.setCountDate(countDate);
                scs.setCountDay(rs.getString(idx++));
				Date deliveryDate = rs.getDate(idx++);
				// A delivery date before the count date belongs to the following week, so seven
				// days are added. Count date minus 4 thus becomes count date plus 3.
				if (ABSDateUtils.compareSQLDates(countDate, deliveryDate) > 0)
					deliveryDate = ABSDateUtils.getDatePlusDays(deliveryDate, 7);
                scs.setDeliveryDate(deliveryDate);
                scs.setDeliveryDay(rs.getString(idx++));
                scs.setCode(rs.getString(idx++));
                scs.setDescription(rs.getString(idx++));
                scs.setScheduleID(rs.getLong(idx++));
                scs.setDayID(rs.getLong(idx++));
				// Only 1 marks a compulsory order day.
				int complusoryOrderDay = rs.getInt(idx++);
                scs.setComplusoryOrderDay(complusoryOrderDay == 1);
                // diptstobecounted counts active distribution points of active departments that
                // have a product list. The next three columns count orders on the count date with
                // status 1, 2 and 3 for the schedule's distribution points.
                scs.setDeptsToBeCalculated(rs.getInt(idx++));
                idx++; // skip diptsnotcounted, it is derived below
                scs.setDeptsCounted(rs.getInt(idx++));
                scs.setDeptsConfirmed(rs.getInt(idx++));
                // Derived as to-be-counted minus counted minus confirmed: 10 points with 3 counted
                // and 2 confirmed give 5 not counted.
                scs.setDeptsNotCounted(scs.getDeptsToBeCalculated() - scs.getDeptsCounted() - scs.getDeptsConfirmed());
    			// Both deadlines come back as timestamps and keep only their time of day. A null
    			// leaves that property unset.
    			Timestamp ioOrderingDeadline = rs.getTimestamp(idx++);
    			if (ioOrderingDeadline != null) {
                    scs.setOrderingDeadline(new Time(ioOrderingDeadline.getTime()));
				}
                Timestamp ioExtendedOrderingDeadline = rs.getTimestamp(idx++);
                if (ioExtendedOrderingDeadline != null) {
                    scs.setExtendedOrderingDeadline(new Time(ioExtendedOrderingDeadline.getTime()));
                }

                // Schedules with no distribution point to count are not shown.
                if (scs.getDeptsToBeCalculated() > 0){
                    al.add(scs);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	/**
	 * Lists the distribution points expected to send a count on date. It covers active departments
	 * of customers active on that date and processed by the current business unit, in type 0
	 * schedules whose day matches date. Points whose order for the date already has status 3 or a
	 * PDA export status above 0 are left out. Each row gets status 1, and the ID of any existing
	 * order for the date.
	 */
	public List<StockCountOrder> getExpectedStockCountOrders(SelectionCriteria sc, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StockCountOrder> al = null;
		String sqlFilterCriteria = null;
		try {
			// Read once, so the optional compulsory and contact columns in the SQL and the reads
			// below agree.
			int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
			// The ABSDateUtils day number of date, bound to scday.day_id and passed on to
			// setDeliveryInfo.
			int daynr = ABSDateUtils.getABSDayOfWeek(date);
			// A criteria object with no conditions adds no filter and no binds.
			if (sc != null && sc.getNoConditions() > 0) {
				sqlFilterCriteria = getSQLWhere(sc);
			}

			// Each internet order subquery here must find at most one order per distribution point
			// and date, because a scalar subquery cannot return more rows.
			String sqlStatement =
					"SELECT cust.customernumber, cust.name, dept.departmentnumber, dept.description, dip.distributionpoint_id, dip.distributionpointnumber, dip.description, \n" +
							" cust.customer_id, " +
							"       (  select count(1) " +
							"            from mobiledevice md, stockcountdevice scd " +
							"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
							"             and md.mobiledevice_id = scd.mobiledevice_id), " +
							"       (  select min(md.code) " +
							"            from mobiledevice md, stockcountdevice scd " +
							"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
							"             and md.mobiledevice_id = scd.mobiledevice_id), " +
							"       (  select min(md.description) " +
							"            from mobiledevice md, stockcountdevice scd " +
							"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
							"             and md.mobiledevice_id = scd.mobiledevice_id), " +
							"       scs.packoncountday, scday.orderingdeadline, " +
							"       scs.deliverydaydetermination, scday.DELIVERYDAY_ID, " +
							"(SELECT DD.DESCRIPTION FROM DAY_DESC DD WHERE DD.DAY_ID = scday.DELIVERYDAY_ID AND DD.LANGUAGE_ID = ?) " +
							"      , scs.code, scs.description, " +
							(ssReplenishmentCompulsory == 1 ? " scday.compulsoryorderday,\n" +
									getContactPersonDetailsSql() + ",\n" : "") +
							"       (select internetorder_id from internetorder where orderdate = ? and distributionpoint_link_id = dip.distributionpoint_id), " +
							"       (select extendedorderdeadline from internetorder where orderdate = ? and distributionpoint_link_id = dip.distributionpoint_id), " +
							"       (select skippedorder from internetorder where orderdate = ? and distributionpoint_link_id = dip.distributionpoint_id), " +
							"       (select pdaexportstatus from internetorder where orderdate = ? and distributionpoint_link_id = dip.distributionpoint_id), " +
							"       bu.code, " +
							"       bu.description " +
							" FROM CUSTOMER CUST, DEPARTMENT DEPT, DISTRIBUTIONPOINT DIP, STOCKCOUNTSCHEDULE SCS ," +
							"STOCKCOUNTSCHEDULEDIST SCDIST, STOCKCOUNTSCHEDULEDAY SCDAY, BUSINESSUNIT BU " +
							"WHERE scs.replenishmenttype = 0 " +
							"AND scday.day_id = ? " +
							"AND scday.stockcountschedule_id = scs.stockcountschedule_id " +
							"AND scdist.stockcountschedule_id = scs.stockcountschedule_id " +
							"AND scdist.distributionpoint_id = dip.distributionpoint_id " +
							"AND dept.customer_id = cust.customer_id " +
							"AND dept.active = 'Y' " +
							"and dip.active = 'Y' " +
							"and cust.defaultbusinessunit_id = bu.businessunit_id " +
							"and (exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
							"and dept.department_id = dip.department_id " +
							"AND cust.dateactive  <= ? " +
							"AND cust.dateinactive > ? " +
							"AND not exists (select distributionpoint_link_id  " +
							" from internetorder  " +
							"where orderdate = ? AND (status = 3 OR PDAEXPORTSTATUS > 0) " +
							" AND distributionpoint_link_id = dip.distributionpoint_id) " +
							(sqlFilterCriteria != null ? " AND " + sqlFilterCriteria + " " : "") +
							"ORDER BY cust.name, dept.departmentnumber, dip.distributionpointnumber";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order follows the SQL: language for the delivery day description, four order
			// dates for the order subqueries, day number, business unit, then the customer active
			// window and the final NOT EXISTS date.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, daynr);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			// Criteria binds follow the ten fixed ones, so they start at position 11.
			if (sqlFilterCriteria != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				// Starts with ID -1; it is replaced below only when an order already exists for
				// the date.
				StockCountOrder sco = new StockCountOrder(-1L);
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setStatus(1);
				sco.setCustomerID(rs.getLong(idx++));
				long mobileCount = rs.getLong(idx++);
				// Code and description are read when the module is on or exactly one device is
				// attached. With several devices and no module, an ID-0 DTOCodeDesc marks the row;
				// with none, nothing is set. Skipping two columns keeps later reads aligned.
				if (hasPDAPERLInterface() || mobileCount == 1) {
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				} else {
					if (mobileCount > 1)
						sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					// omit the rest of the mobile fields
					idx += 2;
				}
				sco.setPackOnCountDay("Y".equals(rs.getString(idx++)));
				sco.setOrderingDeadline(rs.getTime(idx++));
				int deliveryDayDetermination = rs.getInt(idx++);
				int deliveryDayID = rs.getInt(idx++);
				String deliveryDay = rs.getString(idx++);
				// Delivery day and date are set only when the schedule's determination is 1;
				// otherwise the three columns are read and ignored.
				if (deliveryDayDetermination == 1) {
					setDeliveryInfo(date, daynr, sco, deliveryDayID, deliveryDay);
				}
				sco.setScheduleCode(rs.getString(idx++));
				sco.setScheduleDescription(rs.getString(idx++));
				if (ssReplenishmentCompulsory == 1) {
					// These four columns exist only when the setting is 1, matching the SQL built
					// above.
					int compulsoryOrderDate = rs.getInt(idx++);
					sco.setCompulsoryOrderDate(compulsoryOrderDate == 1);
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				long internetOrderId = rs.getLong(idx++);
				// getLong returns 0 for NULL, so only an existing order replaces the -1 ID.
				if (internetOrderId > 0L)
					sco.setID(internetOrderId);
				sco.setExtendedOrderDeadline(rs.getTime(idx++));
				sco.setSkippedOrder(rs.getInt(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				al.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Sets the delivery day name and date from the count date: same day number means the same date
	 * when packing on the count day, otherwise a week later. An earlier day number wraps into next
	 * week, and a later one stays in this week. Route fields come from pdRoute.
	 */
	private void setDeliveryInfo(Date date, int daynr, StockCountOrder sco, int deliveryDayID, String deliveryDay) throws ServerArchipelException {
		sco.setDeliveryDay(deliveryDay);
		// Today comes from the JVM clock, not from date.
		Date today = Date.valueOf(LocalDate.now());
		if (deliveryDayID == daynr) {
			if (sco.isPackOnCountDay())
				sco.setDeliveryDate(date);
			else
				sco.setDeliveryDate(ABSDateUtils.getDatePlusDays(date, 7));
		} else if (deliveryDayID < daynr) {
			// Count day 5 with delivery day 2 gives 7 + 2 - 5 = 4 days after the count date.
			sco.setDeliveryDate(ABSDateUtils.getDatePlusDays(date, 7 + deliveryDayID - daynr));
		} else
			sco.setDeliveryDate(ABSDateUtils.getDatePlusDays(date, deliveryDayID - daynr));

		// When delivery today is not allowed, a date that lands on today moves forward a week,
		// whichever branch produced it.
		if (!replenishDelCanBeToday() &&
				sco.getDeliveryDate().equals(today)) {
			sco.setDeliveryDate(ABSDateUtils.getDatePlusDays(today, 7));
		}
		// if we have route number
		DTORouteInfo routeInfo = pdRoute.getScheduledRouteInfoForStockCount(sco, deliveryDayID, date);
		// Route fields stay unset when no scheduled route is found.
		if (routeInfo != null) {
			sco.setRouteNumber(String.valueOf(routeInfo.getRouteNumber()));
			sco.setRouteDescription(routeInfo.getRouteDescription());
		}
	}

	/**
	 * Loads one internet order and its schedule data, joined to the schedule day that matches
	 * orderDate's day number. Returns null when no such row exists or an error is handled before
	 * the first row is read.
	 */
	public StockCountOrder getCustomerOrdersPerCountDateDetails(long internetOrderId, Date orderDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockCountOrder sco = null;
		try {
			// With the module, device columns come from the order's own device ID. Otherwise they
			// summarise the schedule's devices: a count, then the minimum code and the minimum
			// description.
			String sqlMobileDevice = hasPDAPERLInterface() ? " (select count(1) from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
					" (select md.code from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
					" (select md.description from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " :
					"       (  select count(1) " +
							"            from mobiledevice md, stockcountdevice scd " +
							"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
							"             and md.mobiledevice_id = scd.mobiledevice_id), " +
							"       (  select min(md.code) " +
							"            from mobiledevice md, stockcountdevice scd " +
							"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
							"             and md.mobiledevice_id = scd.mobiledevice_id), " +
							"       (  select min(md.description) " +
							"            from mobiledevice md, stockcountdevice scd " +
							"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
							"             and md.mobiledevice_id = scd.mobiledevice_id), ";
			String sqlStatement = "SELECT io.internetorder_id, cust.customernumber, cust.name, dep.departmentnumber, dep.description, " +

					"       dip.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"       io.timestamp, scs.packoncountday, dep.customer_id, " + sqlMobileDevice +
					"       io.pdaexportstatus, io.status, io.extendedorderdeadline, io.skippedorder" +
					" FROM internetorder io, distributionpoint dip, department dep, customer cust, " +
					"     stockcountschedule scs, stockcountscheduledist scdep, stockcountscheduleday scday " +
					"WHERE io.internetorder_id = ? AND " +
					"      io.distributionpoint_link_id = dip.distributionpoint_id AND " +
					"      dip.department_id = dep.department_id AND " +
					"      dep.customer_id = cust.customer_id AND " +
					"      dip.distributionpoint_id = scdep.distributionpoint_id AND " +
					"      scdep.stockcountschedule_id = scday.stockcountschedule_id AND " +
					"      scday.day_id = ? AND " +
					"      scdep.stockcountschedule_id = scs.stockcountschedule_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, internetOrderId);
			// The day number of orderDate chooses which schedule day row joins.
			stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(orderDate));
			rs = stmt.executeQuery();
			// Only the first matching row is used, even if the order's distribution point is in
			// several schedules for that day.
			if (rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay("Y".equals(rs.getString(idx++)));
				sco.setCustomerID(rs.getLong(idx++));
				long mobileCount = rs.getLong(idx++);
				// Here the full device info is set only when the count is exactly 1, whether or
				// not the module is on.
				if (mobileCount == 1) {
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				} else {
					if (mobileCount > 1)
						sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					// omit the rest of the mobile fields
					idx += 2;
				}

				sco.setPDAExportStatus(rs.getInt(idx++));
				sco.setStatus(rs.getInt(idx++));
				sco.setExtendedOrderDeadline(rs.getTime(idx++));
				sco.setSkippedOrder(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sco;
	}

	/**
	 * Lists status 3 orders for date from type 0 schedules counting that day, excluding orders
	 * that already have a packing-note delivery variation. Three UNION ALL branches label rows: 2
	 * when confirmed by the ordering deadline with no matching packing note, 5 when confirmed
	 * after it, and 4 when a matching packing note, created before the order, exists. Unless
	 * onlyReceived, the not-expected orders are appended.
	 */
	public List<StockCountOrder> getReceivedAndNotExpectedStockCountOrders(SelectionCriteria sc, Date date, boolean onlyReceived) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StockCountOrder> al = null;
		String sqlFilterCriteria = null;
		try {
			int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
			int daynr = ABSDateUtils.getABSDayOfWeek(date);
			// Concatenated into the SQL as a literal rather than bound, so it adds no placeholder.
			long pnStatusCancelled = appServerCache.getStatusID("PN", "40", ServerSessionMgr.getCurrentSession().getLocale());
			// Fills the ? = 'N' test inside the packing note delivery date fragment.
			String replenishmentToday = replenishDelCanBeToday() ? "Y" : "N";
			if (sc != null && sc.getNoConditions() > 0) {
				sqlFilterCriteria = getSQLWhere(sc);
			}
			// Default device columns summarise the devices attached to the schedule.
			String sqlMobileDevice = "       (  select count(1) " +
					"            from mobiledevice md, stockcountdevice scd " +
					"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
					"             and md.mobiledevice_id = scd.mobiledevice_id), " +
					"       (  select min(md.code) " +
					"            from mobiledevice md, stockcountdevice scd " +
					"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
					"             and md.mobiledevice_id = scd.mobiledevice_id), " +
					"       (  select min(md.description) " +
					"            from mobiledevice md, stockcountdevice scd " +
					"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
					"             and md.mobiledevice_id = scd.mobiledevice_id), ";
			// With the module, the device columns describe the order's own device instead.
			if (hasPDAPERLInterface())
				sqlMobileDevice = " (select count(1) from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
						" (select md.code from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
						" (select md.description from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), ";
			// TO_CHAR compares times of day as HH24:MI:SS strings, which sort like times. A
			// confirmation at 09:15:00 on the order date against a 10:00:00 deadline passes the
			// first branch; at 10:05:00 it falls into the second.
			String sqlStatement = "SELECT io.internetorder_id, cust.customernumber, cust.name, dept.departmentnumber, dept.description, dip.distributionpoint_id, dip.distributionpointnumber, dip.description, \n" +
					"io.timestamp, scs.packoncountday, 2, dept.customer_id, " + sqlMobileDevice +
					"				scday.orderingdeadline ,  io.pdaexportstatus " +
					"      , scs.deliverydaydetermination, scday.DELIVERYDAY_ID, " +
					"(SELECT DD.DESCRIPTION FROM DAY_DESC DD WHERE DD.DAY_ID = scday.DELIVERYDAY_ID AND DD.LANGUAGE_ID = ?) " +
					"      , scs.code, scs.description, " +
					(ssReplenishmentCompulsory == 1 ? "scday.compulsoryorderday,\n" + getContactPersonDetailsSql() + ",\n" : "") +
					"  io.extendedorderdeadline, io.skippedorder, " +
					"  bu.code, " +
					"  bu.description " +
					"FROM INTERNETORDER IO, " +
					"                DISTRIBUTIONPOINT DIP, " +
					"                DEPARTMENT DEPT, " +
					"                CUSTOMER CUST, " +
					"                STOCKCOUNTSCHEDULE SCS, " +
					"                STOCKCOUNTSCHEDULEDIST SCDIST, " +
					"                STOCKCOUNTSCHEDULEDAY SCDAY, " +
					"                BUSINESSUNIT BU " +
					"WHERE io.orderdate = ? " +
					"and io.status = 3 " +
					"AND io.distributionpoint_link_id = dip.distributionpoint_id " +
					"AND dip.department_id = dept.department_id " +
					"AND dept.customer_id = cust.customer_id " +
					"AND cust.defaultbusinessunit_id = bu.businessunit_id " +
					"AND (exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
					"and dip.distributionpoint_id = scdist.distributionpoint_id " +
					"AND scdist.stockcountschedule_id = scday.stockcountschedule_id " +
					"AND scday.day_id = ? " +
					"AND scdist.stockcountschedule_id = scs.stockcountschedule_id " +
					"AND SCS.REPLENISHMENTTYPE = 0 " +
					"and (io.confirmationtimestamp is null OR " +
					"      scday.orderingdeadline is null OR " +
					"      (TRUNC(io.confirmationtimestamp) < TRUNC(io.orderdate) OR " +
					" 	 (TRUNC(io.confirmationtimestamp) = TRUNC(io.orderdate) AND " +
					"      nvl(scday.orderingdeadline, io.confirmationtimestamp) is not null AND " +
					"      TO_CHAR(io.confirmationtimestamp, 'HH24:MI:SS') <= TO_CHAR(scday.orderingdeadline, 'HH24:MI:SS')))) " +

					//the internet order is taken into account only when neither packing note, nor gross proposal was generated
					//for that distribution point for that date
					"AND not exists (SELECT 1 " +
					" FROM internetorderline iol, deliveryvariations dv " +
					" WHERE (dv.deliveryvariations_id = iol.deliveryvariations_id AND " +
					" nvl(dv.packingnote_id, 0) > 0 AND " +
					" iol.internetorder_id = io.internetorder_id )) " +
					"AND  not exists (select 1 from packingnote pn " +
					"where (dip.distributionpoint_id = pn.distributionpoint_id AND " +
					"pn.productiondate >= ? AND\n " +
					getSqlPackingNoteDeliveryDate() +
					" and pn.origin = 0 " +
					" AND pn.status_id <> " + pnStatusCancelled + " " +
					" and pn.creationtimestamp < io.timestamp " +
					"AND pn.creationtimestamp IS NOT NULL)) " +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria + " " : "") +
					"UNION ALL " +
					"SELECT io.internetorder_id, cust.customernumber, cust.name, dept.departmentnumber, dept.description, dip.distributionpoint_id, dip.distributionpointnumber, dip.description, \n" +
					"io.timestamp, scs.packoncountday, 5, dept.customer_id, " + sqlMobileDevice +
					"				scday.orderingdeadline ,  io.pdaexportstatus " +
					"      , scs.deliverydaydetermination, scday.DELIVERYDAY_ID, " +
					"(SELECT DD.DESCRIPTION FROM DAY_DESC DD WHERE DD.DAY_ID = scday.DELIVERYDAY_ID AND DD.LANGUAGE_ID = ?) " +
					"      , scs.code, scs.description, " +
					(ssReplenishmentCompulsory == 1 ? "scday.compulsoryorderday,\n" + getContactPersonDetailsSql() + ",\n" : "") +
					"  io.extendedorderdeadline, io.skippedorder, bu.code, bu.description " +
					"FROM INTERNETORDER IO, " +
                    "                DISTRIBUTIONPOINT DIP, " +
                    "                DEPARTMENT DEPT, " +
                    "                CUSTOMER CUST, " +
                    "                STOCKCOUNTSCHEDULE SCS, " +
                    "                STOCKCOUNTSCHEDULEDIST SCDIST, " +
                    "                STOCKCOUNTSCHEDULEDAY SCDAY, " +
                    "                BUSINESSUNIT BU " +
                    "WHERE io.orderdate = ? " +
                    "and io.status = 3 " +
                    "AND io.distributionpoint_link_id = dip.distributionpoint_id " +
                    "AND dip.department_id = dept.department_id " +
                    "AND dept.customer_id = cust.customer_id " +
                    "AND cust.defaultbusinessunit_id = bu.businessunit_id " +
                    "AND (exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
                    "and dip.distributionpoint_id = scdist.distributionpoint_id " +
                    "AND scdist.stockcountschedule_id = scday.stockcountschedule_id " +
                    "AND scday.day_id = ? " +
                    "AND scdist.stockcountschedule_id = scs.stockcountschedule_id " +
                    "AND SCS.REPLENISHMENTTYPE = 0 " +
                    "and (io.confirmationtimestamp is not null AND " +
                    "(TRUNC(io.confirmationtimestamp) > TRUNC(io.orderdate) OR " +
                    "	(TRUNC(io.confirmationtimestamp) = TRUNC(io.orderdate) AND " +
                    "    nvl(scday.orderingdeadline, io.confirmationtimestamp) is not null AND " +
                    "    TO_CHAR(io.confirmationtimestamp, 'HH24:MI:SS') > TO_CHAR(scday.orderingdeadline, 'HH24:MI:SS')))) " +

                    "AND not exists (SELECT 1 " +
                    " FROM internetorderline iol, deliveryvariations dv " +
                    " WHERE (dv.deliveryvariations_id = iol.deliveryvariations_id AND " +
                    " nvl(dv.packingnote_id, 0) > 0 AND " +
                    " iol.internetorder_id = io.internetorder_id )) " +
                    "AND  not exists (select 1 from packingnote pn " +
                    "where (dip.distributionpoint_id = pn.distributionpoint_id AND " +
                    "pn.productiondate >= ? AND " +
					getSqlPackingNoteDeliveryDate() +
                    " and pn.origin = 0 " +
                    " AND pn.status_id <> " + pnStatusCancelled + " " +
                    " and pn.creationtimestamp < io.timestamp " +
					"AND pn.creationtimestamp IS NOT NULL)) " +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria + " " : "") +
					"UNION ALL " +
					"SELECT io.internetorder_id, cust.customernumber, cust.name, dept.departmentnumber, dept.description, dip.distributionpoint_id, dip.distributionpointnumber, dip.description, \n" +
					"io.timestamp, scs.packoncountday, 4, dept.customer_id, " + sqlMobileDevice +
					"				scday.orderingdeadline ,  io.pdaexportstatus " +
					"      , scs.deliverydaydetermination, scday.DELIVERYDAY_ID, " +
					"(SELECT DD.DESCRIPTION FROM DAY_DESC DD WHERE DD.DAY_ID = scday.DELIVERYDAY_ID AND DD.LANGUAGE_ID = ?) " +
					"      , scs.code, scs.description, " +
					(ssReplenishmentCompulsory == 1 ? "scday.compulsoryorderday,\n" + getContactPersonDetailsSql() + ",\n" : "") +
					"  io.extendedorderdeadline, io.skippedorder,   bu.code,   bu.description " +
					"FROM INTERNETORDER IO, " +
					"                DISTRIBUTIONPOINT DIP, " +
					"                DEPARTMENT DEPT, " +
					"                CUSTOMER CUST, " +
					"                STOCKCOUNTSCHEDULE SCS, " +
					"                STOCKCOUNTSCHEDULEDIST SCDIST, " +
					"                STOCKCOUNTSCHEDULEDAY SCDAY, " +
					"                BUSINESSUNIT BU " +
					"WHERE io.orderdate = ? " +
					"AND io.status = 3 " +
					"AND io.distributionpoint_link_id = dip.distributionpoint_id " +
					"AND dip.department_id = dept.department_id " +
					"AND dept.customer_id = cust.customer_id " +
					"AND cust.defaultbusinessunit_id = bu.businessunit_id " +
					"AND (exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
					"and dip.distributionpoint_id = scdist.distributionpoint_id " +
					"AND scdist.stockcountschedule_id = scday.stockcountschedule_id " +
					"AND scday.day_id = ? " +
					"AND scdist.stockcountschedule_id = scs.stockcountschedule_id " +
					"AND SCS.REPLENISHMENTTYPE = 0 " +
					"and not exists (SELECT 1 " +
					" FROM internetorderline iol, deliveryvariations dv " +
					" WHERE (dv.deliveryvariations_id = iol.deliveryvariations_id AND " +
					" nvl(dv.packingnote_id, 0) > 0 AND " +
					" iol.internetorder_id = io.internetorder_id )) " +
					"AND exists (select 1 from packingnote pn " +
					"where (dip.distributionpoint_id = pn.distributionpoint_id AND " +
					"pn.productiondate >= ? AND "+
					getSqlPackingNoteDeliveryDate() +
					" and pn.origin = 0 " +
					" AND pn.status_id <> " + pnStatusCancelled + " " +
					" and pn.creationtimestamp < io.timestamp " +
					"AND pn.creationtimestamp IS NOT NULL)) " +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria + " " : "");
			// Each branch has six placeholders, in order: language, order date, business unit, day
			// number, packing note production date and the today flag inside the delivery date
			// fragment. The criteria binds follow.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, daynr);
			stmt.setDate(idx++, date);
			stmt.setString(idx++, replenishmentToday);
			if(sqlFilterCriteria != null) {
				doBindVariables(idx, stmt, sc);
				// doBindVariables does not return the next position, so idx is advanced by the
				// number of criteria binds before the next branch starts.
				idx += sc.getNoOfConditionsUsedToBindVariables();
			}
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, daynr);
			stmt.setDate(idx++, date);
			stmt.setString(idx++, replenishmentToday);
			if(sqlFilterCriteria != null) {
				doBindVariables(idx, stmt, sc);
				idx += sc.getNoOfConditionsUsedToBindVariables();
			}
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, daynr);
			stmt.setDate(idx++, date);
			stmt.setString(idx++, replenishmentToday);
			if(sqlFilterCriteria!=null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			StockCountOrder sco = null;
			while(rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay("Y".equals(rs.getString(idx++)));
				// The status is the branch literal: 2, 5 or 4.
				sco.setStatus(rs.getInt(idx++));
				sco.setCustomerID(rs.getLong(idx++));
				long mobileCount = rs.getLong(idx++);
				// Full device info only when the count is exactly 1; several devices give an ID-0
				// marker.
				if (mobileCount == 1) {
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				} else {
					if (mobileCount > 1)
						sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					// omit the rest of the mobile fields
					idx += 2;
				}
				sco.setOrderingDeadline(rs.getTime(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				int deliveryDayDetermination = rs.getInt(idx++);
				int deliveryDayID = rs.getInt(idx++);
				String deliveryDay = rs.getString(idx++);
				if(deliveryDayDetermination == 1) {
					setDeliveryInfo(date, daynr, sco, deliveryDayID, deliveryDay);
				}
				sco.setScheduleCode(rs.getString(idx++));
				sco.setScheduleDescription(rs.getString(idx++));
				if(ssReplenishmentCompulsory == 1) {
					int compulsoryOrderDate = rs.getInt(idx++);
					sco.setCompulsoryOrderDate(compulsoryOrderDate == 1);
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				sco.setExtendedOrderDeadline(rs.getTime(idx++));
				sco.setSkippedOrder(rs.getInt(idx++));
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				al.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Appended after the finally block, so the received rows come first.
		if(!onlyReceived)
			al.addAll(getNotExpectedStockCountOrders(sc, date));
		return al;
	}

	/**
	 * Lists status 3 orders confirmed on date for an earlier order date. Each order joins the
	 * schedule day whose DAYNUMBER equals GETDAYNUMBER of its order date, with no replenishment
	 * type filter. Every row gets status 5.
	 */
	public List<StockCountOrder> getReceivedWrongDay(SelectionCriteria sc, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StockCountOrder> al = null;
		String sqlFilterCriteria = null;

		try {
			int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
			int daynr = ABSDateUtils.getABSDayOfWeek(date);
			if(sc != null && sc.getNoConditions() > 0) {
				sqlFilterCriteria = getSQLWhere(sc);
			}
			String sqlMobileDevice = "       (  select count(1) " +
					"            from mobiledevice md, stockcountdevice scd " +
					"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
					"             and md.mobiledevice_id = scd.mobiledevice_id), " +
					"       (  select min(md.code) " +
					"            from mobiledevice md, stockcountdevice scd " +
					"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
					"             and md.mobiledevice_id = scd.mobiledevice_id), " +
					"       (  select min(md.description) " +
					"            from mobiledevice md, stockcountdevice scd " +
					"           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
					"             and md.mobiledevice_id = scd.mobiledevice_id), ";
			if (hasPDAPERLInterface())
				sqlMobileDevice = " (select count(1) from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
						" (select md.code from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
						" (select md.description from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), ";
			String sqlStatement = "SELECT io.internetorder_id, cust.customernumber, cust.name, dept.departmentnumber, dept.description, dip.distributionpoint_id, dip.distributionpointnumber," +
					" dip.description, \n" +
					"io.timestamp, scs.packoncountday, dept.customer_id, " + sqlMobileDevice +
					"				scday.orderingdeadline ,  io.pdaexportstatus " +
					"      , scs.deliverydaydetermination, scday.DELIVERYDAY_ID, " +
					"(SELECT DD.DESCRIPTION FROM DAY_DESC DD WHERE DD.DAY_ID = scday.DELIVERYDAY_ID AND DD.LANGUAGE_ID = ?) " +
					"      , scs.code, scs.description, " +
					(ssReplenishmentCompulsory == 1 ? "scday.compulsoryorderday,\n" + getContactPersonDetailsSql() + ",\n" : "") +
					"  io.extendedorderdeadline, io.skippedorder, " +
					"  bu.code, " +
					"  bu.description " +
					"FROM INTERNETORDER IO, " +
					"                DISTRIBUTIONPOINT DIP, " +
					"                DEPARTMENT DEPT, " +
					"                CUSTOMER CUST, " +
					"                STOCKCOUNTSCHEDULE SCS, " +
					"                STOCKCOUNTSCHEDULEDIST SCDIST, " +
					"                STOCKCOUNTSCHEDULEDAY SCDAY, " +
					"                DAY D, " +
					"                BUSINESSUNIT BU " +
					"WHERE trunc(io.confirmationtimestamp) = ? " +
					"AND io.status = 3 " +
					"AND io.distributionpoint_link_id = dip.distributionpoint_id " +
					"AND dip.department_id = dept.department_id " +
					"AND dept.customer_id = cust.customer_id " +
					"AND cust.defaultbusinessunit_id = bu.businessunit_id " +
					"AND" +
					"(exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
					"and dip.distributionpoint_id = scdist.distributionpoint_id " +
					"AND scdist.stockcountschedule_id = scday.stockcountschedule_id " +
					"and SCDAY.DAY_ID = D.DAY_ID " +
					"and D.DAYNUMBER = GETDAYNUMBER(IO.ORDERDATE) " +
					"and scdist.stockcountschedule_id = scs.stockcountschedule_id " +
					"AND io.orderdate < ? " +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria : "");
			// Binds in order: language, the confirmation date, business unit, then date again as
			// the exclusive upper bound for the order date.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(idx++, date);
			if(sqlFilterCriteria!=null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			StockCountOrder sco = null;
			while(rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay("Y".equals(rs.getString(idx++)));
				sco.setStatus(5);
				sco.setCustomerID(rs.getLong(idx++));
				long mobileCount = rs.getLong(idx++);
				if (mobileCount == 1) {
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				} else {
					if (mobileCount > 1)
						sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					// omit the rest of the mobile fields
					idx += 2;
				}
				sco.setOrderingDeadline(rs.getTime(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				int deliveryDayDetermination = rs.getInt(idx++);
				int deliveryDayID = rs.getInt(idx++);
				String deliveryDay = rs.getString(idx++);
				if(deliveryDayDetermination == 1) {
					// setDeliveryInfo gets date and its day number, the confirmation date, not the
					// order date.
					setDeliveryInfo(date, daynr, sco, deliveryDayID, deliveryDay);
				}
				sco.setScheduleCode(rs.getString(idx++));
				sco.setScheduleDescription(rs.getString(idx++));
				if(ssReplenishmentCompulsory == 1) {
					int compulsoryOrderDate = rs.getInt(idx++);
					sco.setCompulsoryOrderDate(compulsoryOrderDate == 1);
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				sco.setExtendedOrderDeadline(rs.getTime(idx++));
				sco.setSkippedOrder(rs.getInt(idx++));
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				al.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Lists status 3 orders for date whose distribution point is in no type 0 schedule counting
	 * that day and has no origin 0 packing note produced on or after date. Every row gets status
	 * 3. Pack flag, devices and delivery info are not read.
	 */
	public List<StockCountOrder> getNotExpectedStockCountOrders(SelectionCriteria sc, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Starts as an empty list, so the result is never null, even when the query fails.
		List<StockCountOrder> al = new ArrayList<>();
		String sqlFilterCriteria = null;
		try {
			int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
			int daynr = ABSDateUtils.getABSDayOfWeek(date);
			if(sc != null && sc.getNoConditions() > 0) {
				sqlFilterCriteria = getSQLWhere(sc);
			}

			String sqlStatement = "SELECT io.internetorder_id, cust.customernumber, cust.name, dept.departmentnumber, dept.description, dip.distributionpoint_id, dip.distributionpointnumber, dip.description, io.timestamp, " +
					"dept.customer_id, \n" +
					(ssReplenishmentCompulsory == 1 ? getContactPersonDetailsSql() + ",\n" : "") +
					" io.pdaexportstatus, bu.code, bu.description " +
					"FROM CUSTOMER CUST, " +
                    "DEPARTMENT DEPT, " +
                    "DISTRIBUTIONPOINT DIP, " +
                    "INTERNETORDER IO, " +
                    "BUSINESSUNIT BU " +
                    "WHERE io.orderdate = ? " +
                    "AND io.status = 3 " +
                    "AND io.distributionpoint_link_id = dip.distributionpoint_id " +
                    "AND dip.department_id = dept.department_id " +
					"AND dept.customer_id = cust.customer_id " +
					"AND cust.defaultbusinessunit_id = bu.businessunit_id " +
					"AND " +
					"(exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
					"and not exists (SELECT distributionpoint_id FROM packingnote " +
					"                 WHERE productiondate >= ? AND origin = 0 " +
					"                AND distributionpoint_id = dip.distributionpoint_id) " +
					"AND not exists (SELECT scsdep.stockcountschedule_id\n" +
					"  FROM stockcountscheduledist scsdep, stockcountscheduleday scsday, stockcountschedule scd\n" +
					" WHERE scsday.day_id = ?\n" +
					"   AND scd.stockcountschedule_id = scsdep.stockcountschedule_id\n" +
					"   AND scd.replenishmenttype = 0\n" +
					"   AND scsday.stockcountschedule_id = scsdep.stockcountschedule_id\n" +
					"   AND scsdep.distributionpoint_id = dip.distributionpoint_id) " +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Binds in order: order date, business unit, packing note production date, day number,
			// then any criteria.
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, daynr);
			if(sqlFilterCriteria != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			StockCountOrder sco = null;
			while(rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setStatus(3);
				sco.setTime(rs.getTimestamp(idx++));
				sco.setCustomerID(rs.getLong(idx++));
				if (ssReplenishmentCompulsory == 1) {
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				sco.setPDAExportStatus(rs.getInt(idx++));
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				al.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the last changing user and timestamp of one schedule row while locking it.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select systemuser_id, timestamp from STOCKCOUNTSCHEDULE where stockcountschedule_id = ? for update";
	}

	/**
	 * True when the customer has at least one type 0 schedule. Errors are handled and give false.
	 */
	public boolean existsStockCountScheduleForCustomer(long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			con = Transaction.getConnection();
			String sql = "select sc.stockcountschedule_id from stockcountschedule sc where sc.customer_id = ? and sc.replenishmenttype = 0";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// Returning here still closes the result set and statement in finally.
			if (!rs.next())
				return false;
			exists = true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return exists;
	}

	/**
	 * Returns the nearest date, today or later, that is a count day of the customer's schedules
	 * that list distribution points. A negative replenismentType drops the type filter. Example:
	 * today is day number 4 and the schedules count on days 2 and 5; day 5 gives this week's date,
	 * day 2 next week's, and the earlier one, this week's day 5, is returned. Returns null when
	 * there are no days.
	 */
	public Date getNextCountDateForCustomer(long customerID, int replenismentType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date date = null;
		try {
			String sqlStatement = "select distinct DAY.DAY_ID, DAY.DAYNUMBER from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY," +
					" DAY where SCS.CUSTOMER_ID = ? and SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and " +
					"SCSDAY.DAY_ID = DAY.DAY_ID and exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID) ";
			if (replenismentType >= 0)
				sqlStatement += " and SCS.REPLENISHMENTTYPE = ? ";
			sqlStatement += "ORDER BY DAY.DAYNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			if (replenismentType >= 0)
				stmt.setInt(2, replenismentType);
			rs = stmt.executeQuery();
			Date today = Date.valueOf(LocalDate.now());
			// Day number, week number and year of today drive the Calendar placement below; the
			// year is the one the current week belongs to.
			int currentDayNumber = ABSDateUtils.getABSDayOfWeek(today);
			int currentWeek = ABSDateUtils.getWeekNumber(today);
			int weeksInyear = ABSDateUtils.getWeeksInYear(today);
			int currentYear = ABSDateUtils.getYearNumberOfWeek(today);
			// One Calendar is reused for every row; each branch sets year, week and weekday again
			// before reading the time.
			Calendar cal = ABSCalendar.getInstance();
			Date selectedDate = null;
			while(rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				// Count days at or after today's number fall in the current week, earlier ones in
				// the next week.
				if(currentDayNumber <= day.getDayNumber()) {
					cal.set(Calendar.YEAR, currentYear);
					// ABS day 7 is Sunday, which falls into the next week when weeks start on Sunday
					if (day.getDayNumber() == 7 && cal.getFirstDayOfWeek() == Calendar.SUNDAY)
						cal.set(Calendar.WEEK_OF_YEAR, currentWeek + 1);
					else
						cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
					cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day.getDayNumber()));
					selectedDate = new Date(cal.getTimeInMillis());
					// Keeps the earliest candidate on or after today; candidates before today are
					// ignored.
					if(date == null && ABSDateUtils.compareSQLDates(selectedDate, today) >= 0)
						date = selectedDate;
					else if(ABSDateUtils.compareSQLDates(selectedDate, today) >= 0 &&
							ABSDateUtils.compareSQLDates(selectedDate, date) < 0)
						date = selectedDate;
				} else {
					cal.set(Calendar.YEAR, currentYear);
					// In the last week of the year, the next week is week 1 of the following year:
					// week 52 of 52 rolls to week 1.
					if(currentWeek == weeksInyear) {
						cal.set(Calendar.YEAR, currentYear + 1);
						cal.set(Calendar.WEEK_OF_YEAR, 1);
					} else {
						cal.set(Calendar.WEEK_OF_YEAR, currentWeek + 1);
						cal.set(Calendar.YEAR, currentYear);
					}
					cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day.getDayNumber()));
					selectedDate = new Date(cal.getTimeInMillis());
					if(date == null && ABSDateUtils.compareSQLDates(selectedDate, today) >= 0)
						date = selectedDate;
					else if(ABSDateUtils.compareSQLDates(selectedDate, today) >= 0 &&
							ABSDateUtils.compareSQLDates(selectedDate, date) < 0)
						date = selectedDate;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return date;
	}

	/**
	 * One DTO per schedule of the customer. Seven scalar subqueries give the delivery day for
	 * day_id 1 to 7, and with showCountDeadlinesToCust seven more give the ordering deadlines.
	 * Each subquery must find at most one day row per schedule.
	 */
	public ArrayList<LAReplenishmentScheduleDTO> getReplenishmentScheduleForCustomerLA(long customerID, boolean showCountDeadlinesToCust) throws ServerArchipelException {
		ArrayList<LAReplenishmentScheduleDTO> list = new ArrayList<>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sql = "select s.stockcountschedule_id replenishmentschedule_id,\n" +
					"       s.customer_id,\n" +
					"       s.code,\n" +
					"       s.description,\n" +
					"       s.replenishmenttype,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 1) mo,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 2) tu,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 3) we,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 4) th,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 5) fr,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 6) sa,\n" +
					"       (select D.DELIVERYDAY_ID\r\n" +
					" 				 from STOCKCOUNTSCHEDULEDAY D\r\n" +
					"				where D.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID\r\n" +
					"  				and D.DAY_ID = 7) su\n" +
					(showCountDeadlinesToCust ? "\t     ,(select d.orderingdeadline\n" +
							"\t\t\t\t\t  from stockcountscheduleday d\n" +
							"          where d.stockcountschedule_id = s.stockcountschedule_id \t\t\t\t\t   and d.day_id=1) modl,\r\n" +
						"       (select d.orderingdeadline\n \t\t" +
							"\t\t\tfrom stockcountscheduleday d\n" +
							"          where d.stockcountschedule_id = s.stockcountschedule_id\n" +
							"            and d.day_id=2) tudl,\r\n" +
							"       (select d.orderingdeadline\n" +
							"\t\t\t\t\t  from stockcountscheduleday d\n" +
							"          where d.stockcountschedule_id = s.stockcountschedule_id\n" +
							"            and d.day_id=3) wedl,\r\n" +
							"       (select d.orderingdeadline\n" +
							"\t\t\t\t\t\tfrom stockcountscheduleday d\n" +
							"\t\t\t\t\t where d.stockcountschedule_id = s.stockcountschedule_id\n" +
							"\t\t\t\t\t\t and d.day_id=4) thdl,\r\n" +
							"       (select d.orderingdeadline\n" +
							"\t\t\t\t\t\tfrom stockcountscheduleday d\n \t\t\t\t   where d.stockcountschedule_id = s.stockcountschedule_id\n" +
							"\t\t\t\t\t\t and d.day_id=5) frdl,\r\n" +
							"       (select d.orderingdeadline\n" +
							"\t\t\t\t\t\tfrom stockcountscheduleday d\n" +
							"\t\t\t\t\t where d.stockcountschedule_id = s.stockcountschedule_id\n \t\t\t\t\t" +
							"\t\t and d.day_id=6) sadl,\r\n" +
							"       (select d.orderingdeadline\n" +
							"\t\t\t\t\t\tfrom stockcountscheduleday d\n" +
							"\t\t\t\t\t where d.stockcountschedule_id = s.stockcountschedule_id" +
							"\n\t\t\t\t\t\tand d.day_id=7) sudl\r\n" : "") +
					"  from stockcountschedule s\n" +
					" where s.customer_id = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int index = 1;
			LAReplenishmentScheduleDTO replenishmentScheduleDTO = null;
			while(rs.next()) {
				index = 1;
				replenishmentScheduleDTO = new LAReplenishmentScheduleDTO();
				replenishmentScheduleDTO.setReplenishmentScheduleId(rs.getLong(index++));
				replenishmentScheduleDTO.setCustomerId(rs.getLong(index++));
				replenishmentScheduleDTO.setCode(rs.getString(index++));
				replenishmentScheduleDTO.setDescription(rs.getString(index++));
				replenishmentScheduleDTO.setReplenishmentType(rs.getInt(index++));
				// A missing day row reads as 0, so that day's flag is false and its delivery day
				// 0.
				int deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setMonday(deliveryDayID > 0);
				replenishmentScheduleDTO.setMondayDeliveryDay(deliveryDayID);
				deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setTuesday(deliveryDayID > 0);
				replenishmentScheduleDTO.setTuesdayDeliveryDay(deliveryDayID);
				deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setWednesday(deliveryDayID > 0);
				replenishmentScheduleDTO.setWednesdayDeliveryDay(deliveryDayID);
				deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setThursday(deliveryDayID > 0);
				replenishmentScheduleDTO.setThursdayDeliveryDay(deliveryDayID);
				deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setFriday(deliveryDayID > 0);
				replenishmentScheduleDTO.setFridayDeliveryDay(deliveryDayID);
				deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setSaturday(deliveryDayID > 0);
				replenishmentScheduleDTO.setSaturdayDeliveryDay(deliveryDayID);
				deliveryDayID = rs.getInt(index++);
				replenishmentScheduleDTO.setSunday(deliveryDayID > 0);
				replenishmentScheduleDTO.setSundayDeliveryDay(deliveryDayID);
				// The deadline columns exist only under this same flag, so they are read only
				// then.
				if(showCountDeadlinesToCust) {
					replenishmentScheduleDTO.setMondayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
					replenishmentScheduleDTO.setTuesdayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
					replenishmentScheduleDTO.setWednesdayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
					replenishmentScheduleDTO.setThursdayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
					replenishmentScheduleDTO.setFridayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
					replenishmentScheduleDTO.setSaturdayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
					replenishmentScheduleDTO.setSundayDeadline(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
				}
				list.add(replenishmentScheduleDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * One DTO per distribution point row of the customer's schedules, with its count sequence.
	 */
	public ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDeptForCustomerLA(long customerID) throws ServerArchipelException {
		ArrayList<LAReplenishmentScheduleDeptDTO> list = new ArrayList<>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sql = "select sd.stockcountscheduledist_id replscheddepartment_id,\n" +
					"       s.customer_id,\n" +
					"       sd.stockcountschedule_id replenishmentschedule_id,\n" +
					"       sd.distributionpoint_id,\n" +
					"       sd.countsequence\n" +
					"  from stockcountscheduledist sd,\n" +
					"       stockcountschedule s\n" +
					" where s.customer_id = ? AND s.stockcountschedule_id = sd.stockcountschedule_id";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int index = 1;
			LAReplenishmentScheduleDeptDTO replenishmentScheduleDTO = null;
			while(rs.next()) {
				index = 1;
				replenishmentScheduleDTO = new LAReplenishmentScheduleDeptDTO();
				replenishmentScheduleDTO.setReplenishmentScheduleDeptId(rs.getLong(index++));
				replenishmentScheduleDTO.setCustomerId(rs.getLong(index++));
				replenishmentScheduleDTO.setReplenishmentScheduleId(rs.getLong(index++));
				replenishmentScheduleDTO.setDistributionPointId(rs.getLong(index++));
				replenishmentScheduleDTO.setCountsequence(rs.getLong(index++));
				list.add(replenishmentScheduleDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Before the schedule row is deleted, its link row is kept but detached: the schedule
	 * reference is set to null and stamped with the current user and time.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STOCKCOUNTSCHEDULE_LINK set STOCKCOUNTSCHEDULE_ID = null, SYSTEMUSER_ID = ? "
					+ ", TIMESTAMP = ? where STOCKCOUNTSCHEDULE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Updates the link row through the transaction's connection with the session user.
	 */
	public void storeLink(StockCountSchedule cc) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), cc, getSysUserID());
	}

	/**
	 * Prepares STORELINK on con and handles any failure through ExceptionHandlerServer instead of
	 * declaring SQLException.
	 */
	public void storeLink(Connection con, StockCountSchedule cc, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(STORELINK);
			storeLink(stmt, cc, sysUserID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds STORELINK's six parameters and executes. The statement is closed here, so callers
	 * cannot reuse it. Zero updated rows is not reported.
	 */
	public void storeLink(PreparedStatement stmt, StockCountSchedule cc, long sysUserID) throws SQLException {
			stmt.setString(1, cc.getCode());
			stmt.setString(2, cc.getDescription());
			stmt.setLong(3, cc.getCustomer().getID());
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(6, cc.getID());
			stmt.executeUpdate();
			stmt.close();
	}

	/**
	 * Inserts the link row through the transaction's connection with the session user.
	 */
	public void createLink(StockCountSchedule cc) throws ServerArchipelException {
		createLink(Transaction.getConnection(), cc, getSysUserID());
	}

	/**
	 * Prepares CREATELINK on con and handles any failure through ExceptionHandlerServer.
	 */
	public void createLink(Connection con, StockCountSchedule cc, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATELINK);
			createLink(stmt, cc, sysUserID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds the schedule ID twice, as link key and schedule reference, then executes and closes
	 * the statement it was given.
	 */
	public void createLink(PreparedStatement stmt, StockCountSchedule cc, long sysUserID) throws SQLException {
			stmt.setLong(1, cc.getID());
			stmt.setLong(2, cc.getID());
			stmt.setString(3, cc.getCode());
			stmt.setString(4, cc.getDescription());
			stmt.setLong(5, cc.getCustomer().getID());
			stmt.setLong(6, sysUserID);
			stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
			stmt.close();
	}

	/**
	 * Inserts an internet order, with status 1 and PDA export status 2, for every distribution
	 * point in schedules that have the device with this code at the plant and count on orderDate's
	 * day number. Points that already have an order on orderDate are skipped. IDs come from
	 * seq_internetorder and timestamps from the database sysdate.
	 */
	public void updateOrdersPendingRequestInsertInternetOrders(long plantID, String mobileDeviceCode, Date orderDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int daynr = ABSDateUtils.getABSDayOfWeek(orderDate);
		try {
			String sqlStatement = "insert into internetorder\r\n" +
					"  (internetorder_id,\r\n" +
					"   orderdate,\r\n" +
					"   status,\r\n" +
					"   distributionpoint_link_id,\r\n" +
					"   systemuser_id,\r\n" +
					"   timestamp,\r\n" +
					"   pdaexportstatus,\r\n" +
					"   mobiledevice_id)\r\n" +
					"  select seq_internetorder.nextval,\r\n" +
					"         ?,\r\n" +
					"         1," +
					"         ssd.distributionpoint_id,\r\n" +
					"         ?,\r\n" +
					"         sysdate, " +
					"         2,\r\n" +
					"         m.mobiledevice_id\r\n" +
					"    from stockcountschedule     ss,\r\n" +
					"         stockcountdevice       sd,\r\n" +
					"         mobiledevice           m,\r\n" +
					"         stockcountscheduledist ssd,\r\n" +
					"         stockcountscheduleday  sday\r\n" +
					"   where sd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					"     and sd.mobiledevice_id = m.mobiledevice_id\r\n" +
					"     and m.code = ?\r\n" +
					"     and m.plant_id = ?\r\n" +
					"     and ssd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					"     and sday.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					"     and sday.day_id = ?\r\n" +
					"     and not exists\r\n" +
					"   (select 1\r\n" +
					"            from internetorder io\r\n" +
					"           where io.orderdate = ?\r\n" +
					"             and io.distributionpoint_link_id = ssd.distributionpoint_id)";
			// Binds in order: order date, user, device code, plant, day number, then order date
			// again for the NOT EXISTS check.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, orderDate);
			stmt.setLong(2, getSysUserID());
			stmt.setString(3, mobileDeviceCode);
			stmt.setLong(4, plantID);
			stmt.setInt(5, daynr);
			stmt.setDate(6, orderDate);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Resets orders on orderDate with a PDA export status below 3, for distribution points in
	 * schedules with this device and day, to status 1 and PDA export status 2. It also assigns
	 * them the device. The device subquery must find at most one device per code and plant.
	 */
	public void updateOrdersPendingRequestUpdateInternetOrders(long plantID, String mobileDeviceCode, Date orderDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		int daynr = ABSDateUtils.getABSDayOfWeek(orderDate);

		try {
			String sqlStatement = "update internetorder i\r\n" +
					"   set i.status          = 1,\r\n" +
					"        i.pdaexportstatus = 2, " +

					"        i.mobiledevice_id = (select md.mobiledevice_id from mobiledevice md where md.code = ? and md.plant_id = ?),\r\n" +
					"       i.systemuser_id   = ?,\r\n" +
					"       i.timestamp       = sysdate\r\n" +
					" where i.orderdate = ?\r\n" +
					"   and i.pdaexportstatus < 3 " +
					"   and i.distributionpoint_link_id in\r\n" +
					"       (select ssd.distributionpoint_id\r\n" +
					"          from stockcountschedule     ss,\r\n" +
					"               stockcountdevice       sd,\r\n" +
					"               mobiledevice           m,\r\n" +
					"               stockcountscheduledist ssd,\r\n" +
					"               stockcountscheduleday  sday\r\n" +
					"         where sd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					"           and sd.mobiledevice_id = m.mobiledevice_id\r\n" +
					"           and m.code = ?\r\n" +
					"           and m.plant_id = ?\r\n" +
					"           and ssd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					"           and sday.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					"           and sday.day_id = ?)";
			stmt = con.prepareStatement(sqlStatement);
			// Device code and plant appear twice: once for the device assigned, once for the
			// schedule filter.
			stmt.setString(1, mobileDeviceCode);
			stmt.setLong(2, plantID);
			stmt.setLong(3, getSysUserID());
			stmt.setDate(4, orderDate);
			stmt.setString(5, mobileDeviceCode);
			stmt.setLong(6, plantID);
			stmt.setInt(7, daynr);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Lists orders for date with PDA export status 1 or 2, processed by the current business unit,
	 * joined to schedules counting that day of any replenishment type. The status comes from the
	 * order itself, and the device from the order's device ID.
	 */
	public List<StockCountOrder> getPDAPERLStockCountOrders(SelectionCriteria sc, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StockCountOrder> al = null;
		String sqlFilterCriteria = null;
		try{
			int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
			int daynr = ABSDateUtils.getABSDayOfWeek(date);
			if(sc != null && sc.getNoConditions() > 0) {
				sqlFilterCriteria = getSQLWhere(sc);
			}

			String sqlStatement = "select IO.INTERNETORDER_ID, CUST.CUSTOMERNUMBER,\n" +
					"       CUST.NAME,\n" +
					"       DEPT.DEPARTMENTNUMBER,\n" +
					"       DEPT.DESCRIPTION,\n" +
					"       DIP.DISTRIBUTIONPOINT_ID,\n" +
					"       DIP.DISTRIBUTIONPOINTNUMBER,\n" +
					"       DIP.DESCRIPTION,\n" +
					"  IO.TIMESTAMP, SCS.PACKONCOUNTDAY, IO.STATUS, CUST.CUSTOMER_ID,\n" +
					"       (select count(1)\n" +
					"          from MOBILEDEVICE MD\n" +
					"         where MD.MOBILEDEVICE_ID = IO.MOBILEDEVICE_ID),\n" +
					"       (select MD.CODE\n" +
					"          from MOBILEDEVICE MD\n" +
					"         where MD.MOBILEDEVICE_ID = IO.MOBILEDEVICE_ID),\n" +
					"       (select MD.DESCRIPTION\n" +
					"          from MOBILEDEVICE MD\n" +
					"         where MD.MOBILEDEVICE_ID = IO.MOBILEDEVICE_ID),\n" +
					"				SCDAY.ORDERINGDEADLINE,\n" +
					"  IO.PDAEXPORTSTATUS       , SCS.DELIVERYDAYDETERMINATION, SCDAY.DELIVERYDAY_ID, " +
					"(select DD.DESCRIPTION from DAY_DESC DD where DD.DAY_ID = SCDAY.DELIVERYDAY_ID and DD.LANGUAGE_ID = ?)\n" +
					"      , SCS.CODE, SCS.DESCRIPTION,\n" +
					(ssReplenishmentCompulsory == 1 ? " SCDAY.COMPULSORYORDERDAY,\n" + getContactPersonDetailsSql() + ",\n" : "") +
					"  IO.EXTENDEDORDERDEADLINE, IO.SKIPPEDORDER,\n" +
					"  BU.CODE,\n" +
					"  BU.DESCRIPTION\n" +
					"  from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEPT, CUSTOMER CUST,\n" +
					" STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDIST SCDIST, STOCKCOUNTSCHEDULEDAY SCDAY, BUSINESSUNIT BU \n" +
					" where IO.PDAEXPORTSTATUS in (1,2)\n" +
					"   and IO.ORDERDATE = ? and (exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID))\n" +
					"   and DIP.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_LINK_ID\n" +
					"   and DEPT.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
					"   and DIP.DISTRIBUTIONPOINT_ID = SCDIST.DISTRIBUTIONPOINT_ID\n" +
					"   and SCDIST.STOCKCOUNTSCHEDULE_ID = SCDAY.STOCKCOUNTSCHEDULE_ID\n" +
					"   and SCDAY.DAY_ID = ?\n" +
					"   and SCDIST.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID\n" +
					"   and CUST.CUSTOMER_ID = DEPT.CUSTOMER_ID\n" +
					"   and CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx= 1;
			// Binds in order: language, order date, business unit, day number, then the criteria
			// starting at position 5.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, daynr);
			doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			StockCountOrder sco = null;
			while(rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay("Y".equals(rs.getString(idx++)));
				sco.setStatus(rs.getInt(idx++));
				sco.setCustomerID(rs.getLong(idx++));
				long mobileCount = rs.getLong(idx++);
				if (mobileCount == 1) {
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				} else {
					if (mobileCount > 1)
						sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					// omit the rest of the mobile fields
					idx += 2;
				}
				sco.setOrderingDeadline(rs.getTime(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				int deliveryDayDetermination = rs.getInt(idx++);
				int deliveryDayID = rs.getInt(idx++);
				String deliveryDay = rs.getString(idx++);
				if (deliveryDayDetermination == 1) {
					setDeliveryInfo(date, daynr, sco, deliveryDayID, deliveryDay);
				}
				sco.setScheduleCode(rs.getString(idx++));
				sco.setScheduleDescription(rs.getString(idx++));
				if (ssReplenishmentCompulsory == 1) {
					int compulsoryOrderDate = rs.getInt(idx++);
					sco.setCompulsoryOrderDate(compulsoryOrderDate == 1);
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				sco.setExtendedOrderDeadline(rs.getTime(idx++));
				sco.setSkippedOrder(rs.getInt(idx++));
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				al.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Moves orders from PDA export status 1 to 2 when their customer's default business unit is
	 * the session's current one; orders of other business units are untouched.
	 */
	public void cancelPendingRequest() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update internetorder i\r\n" +
					"   set i.pdaexportstatus = 2\r\n" +
					" where i.pdaexportstatus = 1\r\n" +
					"   and exists\r\n" +
					" (select 1\r\n" +
					"          from distributionpoint dp, department d, customer c\r\n" +
					"         where i.distributionpoint_link_id = dp.distributionpoint_id\r\n" +
					"           and d.department_id = dp.department_id\r\n" +
					"           and c.customer_id = d.customer_id\r\n" +
					"           and c.defaultbusinessunit_id = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * True when any delivery variation referenced by the order's lines, as primary or secondary
	 * variation, is marked processed 'Y'. Errors give false.
	 */
	public boolean existsDeliveryVariationProcessedForIO(long internetOrderID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isProcessed = false;
		try {
			con = Transaction.getConnection();
			String sql = "SELECT DV.DELIVERYVARIATIONS_ID FROM DELIVERYVARIATIONS DV WHERE DV.PROCESSED = 'Y' AND DV.DELIVERYVARIATIONS_ID "+
			  "IN (SELECT IOL.DELIVERYVARIATIONS_ID FROM INTERNETORDERLINE IOL WHERE IOL.INTERNETORDER_ID = ? UNION "+
			  "SELECT IOL.SECONDARYDELIVERYVAR_ID FROM INTERNETORDERLINE IOL WHERE IOL.INTERNETORDER_ID = ?)";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, internetOrderID);
			stmt.setLong(2, internetOrderID);
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return isProcessed;
			}
			isProcessed = true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isProcessed;
	}

	/**
	 * Mirror of getNextCountDateForCustomer: returns the latest count date on or before today.
	 * Days up to today's number are placed in the current week, later ones in the previous week.
	 * Example: today is day number 4 with days 2 and 5; day 2 gives this week's date and day 5
	 * last week's, so this week's day 2 wins.
	 */
	public Date getMostRecentCountDateForCustomer(long customerID, int replenismentType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date date = null;

		try {
			String sqlStatement = "select distinct DAY.DAY_ID, DAY.DAYNUMBER from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY, DAY where "+
					"SCS.CUSTOMER_ID = ? and SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and SCSDAY.DAY_ID = DAY.DAY_ID and exists "+
					"(select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID) ";
			if(replenismentType >= 0) {
				sqlStatement += " and SCS.REPLENISHMENTTYPE = ? ";
			}
			sqlStatement += "ORDER BY DAY.DAYNUMBER DESC";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			if (replenismentType >= 0)
				stmt.setInt(2, replenismentType);
			rs = stmt.executeQuery();
			Date today = Date.valueOf(LocalDate.now());
			int currentDayNumber = ABSDateUtils.getABSDayOfWeek(today);
			int currentWeek = ABSDateUtils.getWeekNumber(today);
			// Weeks in the previous year, taken from the date a week ago, so week 1 can step back
			// to the last week of that year.
			int weeksInLastyear = ABSDateUtils.getWeeksInYear(ABSDateUtils.getDatePlusDays(today, -7));
			int currentYear = ABSDateUtils.getYearNumberOfWeek(today);
			Calendar cal = ABSCalendar.getInstance();
			Date selectedDate = null;
			while(rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				if(currentDayNumber >= day.getDayNumber()) {
					cal.set(Calendar.YEAR, currentYear);
					cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
					cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day.getDayNumber()));
					selectedDate = new Date(cal.getTimeInMillis());
					// Keeps the latest candidate on or before today; later candidates are ignored.
					if(date == null && ABSDateUtils.compareSQLDates(selectedDate, today) <= 0)
						date = selectedDate;
					else if(ABSDateUtils.compareSQLDates(selectedDate, today) <= 0 &&
							ABSDateUtils.compareSQLDates(selectedDate, date) > 0)
						date = selectedDate;
				} else {
					// In week 1, the previous week is the last week of the previous year.
					if(currentWeek == 1) {
						cal.set(Calendar.YEAR, currentYear - 1);
						cal.set(Calendar.WEEK_OF_YEAR, weeksInLastyear);
					} else {
						cal.set(Calendar.WEEK_OF_YEAR, currentWeek - 1);
						cal.set(Calendar.YEAR, currentYear);
					}
					cal.set(Calendar.DAY_OF_WEEK, ABSDateUtils.fromABSToJavaDayOfWeek(day.getDayNumber()));
					selectedDate = new Date(cal.getTimeInMillis());
					if(date == null && ABSDateUtils.compareSQLDates(selectedDate, today) <= 0)
						date = selectedDate;
					else if(ABSDateUtils.compareSQLDates(selectedDate, today) <= 0 &&
							ABSDateUtils.compareSQLDates(selectedDate, date) > 0)
						date = selectedDate;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return date;
	}

	/**
	 * Lists distribution points of active departments of customers active on date, processed by
	 * the current business unit. They must sit in no schedule counting that day, belong to a
	 * department with no delivery day for it, and carry a product whose customer list uses soil
	 * count method 1. Sums of the date's soil count lines set status and flags.
	 */
	public List<StockCountOrder> getSoiledCounts(SelectionCriteria sc, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StockCountOrder> al = null;
		String sqlFilterCriteria = null;
		try {
			int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
			int daynr = ABSDateUtils.getABSDayOfWeek(date);
			if(sc != null && sc.getNoConditions() > 0) {
				sqlFilterCriteria = getSQLWhere(sc);
			}

			String sqlStatement = "select cust.customer_id,\r\n" +
					"       cust.customernumber,\r\n" +
					"       cust.name,\r\n" +
					"       dept.departmentnumber,\r\n" +
					"       dept.description,\r\n" +
					"       dip.distributionpoint_id,\r\n" +
					"       dip.distributionpointnumber,\r\n" +
					"       dip.description, \n" +
					(ssReplenishmentCompulsory == 1 ? getContactPersonDetailsSql() + ",\n" : "") +
					"      (select sum(sl.countkeypad)\r\n" +
					"          from soilcount sc, soilcountline sl\r\n" +
					"         where sc.soilcount_id = sl.soilcount_id\r\n" +
					"           and sc.distributionpoint_link_id = dip.distributionpoint_id\r\n" +
					"           and sc.countdate = ?) cnt,\r\n" +
					"       (select sum(sl.countrejected)\r\n" +
					"          from soilcount sc, soilcountline sl\r\n" +
					"         where sc.soilcount_id = sl.soilcount_id\r\n" +
					"           and sc.distributionpoint_link_id = dip.distributionpoint_id\r\n" +
					"           and sc.countdate = ?) cntReject,\r\n" +
					"       (select sum(sl.countshortage)\r\n" +
					"          from soilcount sc, soilcountline sl\r\n" +
					"         where sc.soilcount_id = sl.soilcount_id\r\n" +
					"           and sc.distributionpoint_link_id = dip.distributionpoint_id\r\n" +
					"           and sc.countdate = ?) cntShortage,\r\n" +
					"       (select sum(sl.countabused)\r\n" +
					"          from soilcount sc, soilcountline sl\r\n" +
					"         where sc.soilcount_id = sl.soilcount_id\r\n" +
					"           and sc.distributionpoint_link_id = dip.distributionpoint_id\r\n" +
					"           and sc.countdate = ?) cntAbused, \r\n" +
					"				bu.code,\r\n" +
					"				bu.description\r\n" +
					"  FROM CUSTOMER CUST, DEPARTMENT DEPT, DISTRIBUTIONPOINT DIP, BUSINESSUNIT BU\r\n" +
					" where dept.customer_id = cust.customer_id\r\n" +
					"   and dept.active = 'Y'\r\n" +
					"   and dip.department_id = dept.department_id\r\n" +
					"   and dip.active = 'Y'\r\n" +
					"   and cust.dateactive <= ? and cust.dateinactive > ?" +
					"   and cust.defaultbusinessunit_id = bu.businessunit_id" +
					"   and not exists\r\n" +
					" (select 1\r\n" +
					"          from stockcountschedule     scs,\r\n" +
					"               stockcountscheduledist scsd,\r\n" +
					"               stockcountscheduleday  scday\r\n" +
					"         where scsd.stockcountschedule_id = scs.stockcountschedule_id\r\n" +
					"           and scsd.distributionpoint_id = dip.distributionpoint_id\r\n" +
					"           and scday.stockcountschedule_id = scs.stockcountschedule_id\r\n" +
					"           and scday.day_id = ?)\r\n" +
					"   and not exists (select 1\r\n" +
					"          from deliveryday dd\r\n" +
					"         where dd.department_id = dept.department_id\r\n" +
					"           and dd.day_id = ?)\r\n" +
					"   and exists\r\n" +
					" (select 1\r\n" +
					"          from productlistperdistribpoint plpd, productlistpercustomer plpc\r\n" +
					"         where plpc.customer_id = cust.customer_id\r\n" +
					"           and plpc.soilcountmethod = 1\r\n" +
					"           and plpd.distributionpoint_id = dip.distributionpoint_id\r\n" +
					"           and plpd.product_id = plpc.product_id)\r\n" +
					"and exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)\n" +
					(sqlFilterCriteria != null ? " and " + sqlFilterCriteria : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Four dates fill the soil count sums, two the customer active window; then the day
			// number twice and the business unit.
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, daynr);
			stmt.setInt(idx++, daynr);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if(sqlFilterCriteria != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			StockCountOrder sco = null;
			while(rs.next()) {
				idx = 1;
				sco = new StockCountOrder();
				sco.setCustomerID(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				if(ssReplenishmentCompulsory == 1) {
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				// A NULL sum reads as 0, so a point without soil count lines for the date gets
				// status 1 and all flags false.
				int cnt = rs.getInt(idx++);
				if(cnt > 0) {
					// Any counted keypad quantity marks the point soiled, with status 2.
					sco.setStatus(2);
					sco.setSoiled(true);
				} else {
					sco.setStatus(1);
				}
				int cntReject = rs.getInt(idx++);
				sco.setReject(cntReject > 0);
				int cntShortage = rs.getInt(idx++);
				sco.setShortage(cntShortage > 0);
				int cntAbused = rs.getInt(idx++);
				sco.setAbused(cntAbused > 0);
				sco.setType(1);
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				al.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Distinct count days of the customer's type 0 schedules, ordered by day number. Unlike
	 * getAllCountDaysForCustomer, schedules without distribution points still count.
	 */
	public List<Day> getAllStockCountDaysForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Day> al = null;
		try {
			String sqlStatement = "select distinct DAY.DAY_ID, DAY.DAYNUMBER from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY, " +
					"DAY where SCS.CUSTOMER_ID = ? and SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and SCSDAY.DAY_ID = " +
					"DAY.DAY_ID and SCS.REPLENISHMENTTYPE = 0 " +
					" ORDER BY DAY.DAYNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while(rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				al.add(day);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Three scalar subqueries giving name, phone and mobile of the department's contact person.
	 * The query must alias DEPARTMENT as DEPT, callers add the trailing comma, and readers take
	 * the three columns in this order.
	 */
	private String getContactPersonDetailsSql() {
		return	"(select CP.NAME\r\n" +
				"  from CONTACTPERSON CP\r\n" +
				" where CP.CONTACTPERSON_ID = DEPT.CONTACTPERSON_ID), \r\n" +
				"(select CP.PHONE\r\n" +
				"  from CONTACTPERSON CP\r\n" +
				" where CP.CONTACTPERSON_ID = DEPT.CONTACTPERSON_ID), \r\n" +
				"(select CP.MOBILEPHONE\r\n" +
				"  from CONTACTPERSON CP\r\n" +
				" where CP.CONTACTPERSON_ID = DEPT.CONTACTPERSON_ID) ";
	}

	/**
	 * Lists orders for orderDate, processed by the current business unit, with at least one line
	 * whose delivery variation has a packing note. Each row is marked as packing note generated,
	 * and its status comes from getStockCountStatus, one extra query per row.
	 */
	public List<StockCountOrder> getAllProcessedInternetOrders(SelectionCriteria sc, Date orderDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StockCountOrder> stockCountOrders = new ArrayList<>();
		String sqlFilterCriteria = null;
		// Read outside the try, so failures here propagate instead of being handled.
		int ssReplenishmentCompulsory = systemSettingsAndModulesMgr.getIntSettingValue("REPLENISHMENTCOMPULSORY");
		if(sc != null && sc.getNoConditions() > 0) {
			sqlFilterCriteria = getSQLWhere(sc);
		}
		try {
			String sqlStatement =
					"select CUST.CUSTOMER_ID,\r\n" +
							"       CUST.CUSTOMERNUMBER,\r\n" +
							"       CUST.NAME,\r\n" +
							"       DEPT.DEPARTMENTNUMBER,\r\n" +
							"       DEPT.DESCRIPTION,\r\n" +
							"       DIP.DISTRIBUTIONPOINT_ID,\r\n" +
							"       DIP.DISTRIBUTIONPOINTNUMBER,\r\n" +
							"       DIP.DESCRIPTION,\r\n" +
							(ssReplenishmentCompulsory == 1 ? getContactPersonDetailsSql() + "," : "") +
					"       IO.EXTENDEDORDERDEADLINE,\r\n" +
							"       IO.SKIPPEDORDER,\r\n" +
							"       IO.PDAEXPORTSTATUS,\r\n" +
							"       IO.TIMESTAMP, \r\n" +
							"       IO.INTERNETORDER_ID, \r\n" +
							"				BU.CODE, \r\n " +
							"				BU.DESCRIPTION \r\n " +
							"    from INTERNETORDER IO\r\n" +
							" join DISTRIBUTIONPOINT DIP\r\n" +
							"   on DIP.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_LINK_ID\r\n" +
							" join DEPARTMENT DEPT\r\n" +
							"   on DEPT.DEPARTMENT_ID = DIP.DEPARTMENT_ID\r\n" +
							" join CUSTOMER CUST\r\n" +
							"   on CUST.CUSTOMER_ID = DEPT.CUSTOMER_ID" +
							" join BUSINESSUNIT BU\r\n" +
							"		on CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
							" where IO.ORDERDATE = ?\r\n" +
							" and (exists (select 1 from CUSTOMERACTIVITIES CA where CA.PROCESSBUSINESSUNIT_ID = ? and CA.CUSTOMER_ID = CUST.CUSTOMER_ID)) " +
							" and exists\r\n" +
							" (select 1\r\n" +
							"          from DELIVERYVARIATIONS DV\r\n" +
							"         where DV.PACKINGNOTE_ID > 0\r\n" +
							"           and DV.DELIVERYVARIATIONS_ID in\r\n" +
					"               ((select IOL.DELIVERYVARIATIONS_ID\r\n" +
							"                  from INTERNETORDERLINE IOL\r\n" +
							"                 where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)))" +
							(sqlFilterCriteria != null ? " and " + sqlFilterCriteria : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, orderDate);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			if(sqlFilterCriteria != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			while(rs.next()) {
				idx = 1;
				StockCountOrder sco = new StockCountOrder();
				sco.setCustomerID(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				if (ssReplenishmentCompulsory == 1) {
					sco.setContactPersonName(rs.getString(idx++));
					sco.setContactPersonPhone(rs.getString(idx++));
					sco.setContactPersonMobile(rs.getString(idx++));
				}
				sco.setExtendedOrderDeadline(rs.getTime(idx++));
				sco.setSkippedOrder(rs.getInt(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackingNoteGenerated(true);
				sco.setInternetOrder(new InternetOrder(rs.getLong(idx++)));
				// The stock count status is derived from the packing notes tied to this order.
				sco.setStatus(getStockCountStatus(sco.getInternetOrder().getID(), orderDate));
				sco.setBusinessUnitCode(rs.getString(idx++));
				sco.setBusinessUnitDescription(rs.getString(idx));
				stockCountOrders.add(sco);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockCountOrders;
	}

	/**
	 * Collects the distinct packing note statuses for the order's delivery variations with a
	 * delivery date on or after orderDate, then maps them to a status. None gives 0. Any status
	 * other than processed or cancelled gives 6. All cancelled gives 8. Processed mixed only with
	 * cancelled gives 7. Example: processed and cancelled together give 7.
	 */
	private int getStockCountStatus(long internetOrderID, Date orderDate) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Status IDs are looked up by code for each call; the rules below compare these IDs,
			// never the codes.
			long pnProcessedStatus = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			long pnCancelledStatus = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			con = Transaction.getConnection();
			String sqlStatement = "select PN.STATUS_ID\r\n" +
					"              from PACKINGNOTE PN, DELIVERYVARIATIONS DV\r\n" +
					"             where PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\r\n" +
					"               and DV.DELIVERYVARIATIONS_ID in\r\n" +
					"                   (select IOL.DELIVERYVARIATIONS_ID\r\n" +
					"                      from INTERNETORDERLINE IOL, INTERNETORDER IO\r\n" +
					"                     where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID\r\n" +
					"                       and IO.INTERNETORDER_ID = ?)\r\n" +
					"               and PN.DELIVERYDATE >= ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, internetOrderID);
			stmt.setDate(2, orderDate);
			rs = stmt.executeQuery();
			List <Integer> result = new ArrayList<>();
			while(rs.next()) {
				Integer pnStatus = rs.getInt(1);
				// Duplicates are dropped, so the rules below see each status once.
				if(!result.contains(pnStatus)) {
					result.add(pnStatus);
				}
			}

			if(result.isEmpty()) {
				return 0;
			} else {
				// The Integer statuses are unboxed and widened, so they compare numerically with
				// the long IDs.
				boolean shouldBeStarted = result.stream()
						.anyMatch(status -> status != pnCancelledStatus &&
								status != pnProcessedStatus);
				if (shouldBeStarted) {
					return 6;
				}
				boolean shouldBeCancelled = result.stream()
						.allMatch(status -> status == pnCancelledStatus);
				if(shouldBeCancelled) {
					return 8;
				}
				boolean shouldBeCompleted = result.stream()
						.anyMatch(status -> status == pnProcessedStatus);
				if(!shouldBeCompleted) {
					return 0;
				}
				return 7;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Returns the standard delivery amount for the product list entry on an active line at
	 * sysdate, inclusive at both ends. The delivery day used is that of one of the customer's
	 * schedule day rows for dayID. Returns -1 when no amount is found or an error is handled.
	 */
	public int getStandardDeliveryQuantityForDeliveryDay(int dayID, long customerID, long plpdID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// ROWNUM <= 1 takes one delivery day even when several schedules have a row for dayID;
			// with no ORDER BY, which one is not fixed.
			String sqlStatement = "select SDA.AMOUNT\r\n" +
					"  from STANDARDDELIVERYAMOUNT SDA, STANDARDDELIVERYLINE SDL\r\n" +
					" where SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID\r\n" +
					"   and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n" +
					"   and SDL.DATEACTIVE <= sysdate\r\n" +
					"   and SDL.DATEINACTIVE >= sysdate\r\n" +
					"   and SDA.DAY_ID = (select SCSD.DELIVERYDAY_ID\r\n" +
					"                       from STOCKCOUNTSCHEDULEDAY SCSD\r\n" +
					"                      where SCSD.STOCKCOUNTSCHEDULE_ID in\r\n" +
					"                            (select SCS.STOCKCOUNTSCHEDULE_ID\r\n" +
					"                               from STOCKCOUNTSCHEDULE SCS\r\n" +
					"                              where SCS.CUSTOMER_ID = ?)\r\n" +
					"                        and SCSD.DAY_ID = ?\r\n" +
					"                        and ROWNUM <= 1)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpdID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index, dayID);
			rs = stmt.executeQuery();
			// No matching amount gives -1 rather than 0, so callers can tell a missing amount from
			// a zero amount.
			if (!rs.next()) {
				return -1;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * SQL fragment for the packing note delivery date. With pack on count day it is the order
	 * date; otherwise it is DETERMINE_DELIVERY_DATE's result, moved to sysdate + 7 when that
	 * equals sysdate and the bound flag is 'N'. It holds one placeholder and needs aliases SCS,
	 * IO, CUST, SCDAY, DEPT and DIP.
	 */
	private String getSqlPackingNoteDeliveryDate(){
		return "PN.DELIVERYDATE = (case\n" +
				"                 when SCS.PACKONCOUNTDAY = 'Y' then IO.ORDERDATE\n" +
				"                 else\n" +
				"                  (case\n" +
				"                    when DETERMINE_DELIVERY_DATE(CUST.CUSTOMER_ID,\n" +
				"                                                 SCDAY.DAY_ID,\n" +
				"                                                 SCS.STOCKCOUNTSCHEDULE_ID,\n" +
				"                                                 -1,\n" +
				"                                                 DEPT.DEPARTMENTNUMBER,\n" +
				"                                                 DEPT.DEPARTMENTNUMBER,\n" +
				"                                                 -1,\n" +
				"                                                 IO.ORDERDATE,\n" +
				"                                                 DIP.DISTRIBUTIONPOINT_ID,\n" +
				"                                                 1) = sysdate and ? = 'N' then\n" +
				"                     sysdate + 7\n" +
				"                    else\n" +
				"                     DETERMINE_DELIVERY_DATE(CUST.CUSTOMER_ID,\n" +
				"                                             SCDAY.DAY_ID,\n" +
				"                                             SCS.STOCKCOUNTSCHEDULE_ID,\n" +
				"                                             -1,\n" +
				"                                             DEPT.DEPARTMENTNUMBER,\n" +
				"                                             DEPT.DEPARTMENTNUMBER,\n" +
				"                                             -1,\n" +
				"                                             IO.ORDERDATE,\n" +
				"                                             DIP.DISTRIBUTIONPOINT_ID,\n" +
				"                                             1)\n" +
				"                  end)\n" +
				"               end)";
	}
}
