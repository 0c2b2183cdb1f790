/*
 * Stores active stock locations of ACTIVESTOCKLOCATION through the PersistenceDelegate flow. It
 * also answers the warehouse queries built on them: locations by section or unique ID, route
 * reservations, counts of mats to put away, and the search for a free location that fits an item.
 * Every query that returns full locations selects the ID and then COLUMNS, and turns each row into
 * an object through readWithID and readRow, so those select lists must stay in step with COLUMNS.
 * After a create, the location's day and delivery-scheme links are stored through the two delegate
 * fields. Session-scoped queries use the current business unit from getSession().
 */
package obvatia.dal.scan;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ActiveStockLocation;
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
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDActiveStockLocation extends PersistenceDelegate<ActiveStockLocation> {

	/**
	 * Nine columns; prefixed and every select list read by readWithID depend on this exact text,
	 * including the ", " separators.
	 */
	private static final String COLUMNS = "LOCATION, SECTION, ACTIVE, MULTIPLESTORAGEALLOWED, UNIQUEID, PRIORITY, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocation() {
		// Ten placeholders: the ID first, then the nine COLUMNS values.
		CREATE = "insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update ACTIVESTOCKLOCATION set LOCATION = ?, SECTION = ?, ACTIVE = ?, MULTIPLESTORAGEALLOWED = ?, UNIQUEID = ?, PRIORITY = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATION_ID = ?";
		LOAD = "select " + COLUMNS + " from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?";
	}

	@Override
	public ArrayList<ActiveStockLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ActiveStockLocation> list = new ArrayList<>();
		try {
			String sqlStatement = "select ACTIVESTOCKLOCATION_ID, " + COLUMNS + " from ACTIVESTOCKLOCATION where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ACTIVESTOCKLOCATION_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocation obj = new ActiveStockLocation(rs.getLong(1));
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
			return "ACTIVESTOCKLOCATION_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocation obj) throws Exception {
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
	int readRow(ResultSet rs, ActiveStockLocation obj, int idx) throws SQLException {
		obj.setLocation(rs.getString(idx++));
		obj.setSection(rs.getString(idx++));
		// Only the text "Y" counts as true; "N", any other text or NULL reads as false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setMultipleStorageAllowed("Y".equals(rs.getString(idx++)));
		obj.setUniqueID(rs.getString(idx++));
		obj.setPriority(rs.getInt(idx++));
		// The business unit is wrapped without a null check, so a NULL column gives a reference
		// with ID 0.
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the nine COLUMNS values from idx on and returns the next free index. Booleans are
	 * written as "Y" or "N" to match readRow; the user comes from the argument and the timestamp
	 * from the clock.
	 */
	private int bindRow(PreparedStatement stmt, ActiveStockLocation obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getLocation());
		stmt.setString(idx++, obj.getSection());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isMultipleStorageAllowed() ? "Y" : "N");
		stmt.setString(idx++, obj.getUniqueID());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocation obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATION");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocation obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 9 and returns 10, the position of the ID in STORE's where
		// clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Used in this class only by actionsAfterCreatePO, to store the location's day and
	 * delivery-scheme links.
	 */
	private PDActiveStockLocationDay pdActiveStockLocationDay;
	private PDActiveStockLocationDelScheme pdActiveStockLocationDelScheme;

	@Override
	protected void actionsAfterCreatePO(ActiveStockLocation obj) throws ServerArchipelException {
		// Both link sets are keyed by obj.getID(), so this step needs the location's ID in place;
		// days are stored before delivery schemes.
		pdActiveStockLocationDay.storeAll(obj.getID(), obj.getAllDays(), getSysUserID());
		pdActiveStockLocationDelScheme.storeAll(obj.getID(), obj.getAllDelSchemes(), getSysUserID());
	}

	public List<String> getActiveStockSections() throws ServerArchipelException {
		// Returns the distinct, non-null sections of the current business unit, sorted by name;
		// locations without a section are left out.
		return BillingSql.list("select distinct SECTION from ACTIVESTOCKLOCATION where BUSINESSUNIT_ID = ? and SECTION is not null order by SECTION",
				rs -> rs.getString(1), getSession().getCurrentBusinessUnit().getID());
	}

	public List<ActiveStockLocation> getActiveStockLocationsBySection(String section) throws ServerArchipelException {
		// Matches the section exactly within the current business unit and orders the result by
		// location code.
		return BillingSql.list("select ACTIVESTOCKLOCATION_ID, " + COLUMNS + " from ACTIVESTOCKLOCATION where SECTION = ? and BUSINESSUNIT_ID = ? order by LOCATION",
				this::readWithID, section, getSession().getCurrentBusinessUnit().getID());
	}

	/**
	 * Row mapper for selects that list the ID and then the COLUMNS values, as every full-location
	 * query in this class does.
	 */
	private ActiveStockLocation readWithID(ResultSet rs) throws SQLException {
		ActiveStockLocation asl = new ActiveStockLocation(rs.getLong(1));
		readRow(rs, asl, 2);
		return asl;
	}

	/** Frees the locations occupied by the route of the unique item's planned outgoing route. */
	public void removeOccupiyingRoute(long uniqueItemID) throws ServerArchipelException {
		// The item's location is cleared only when no other unique item still sits there. The item
		// ID is bound twice: once to find its location and once to exclude the item itself from
		// the check. For example, with items 7 and 8 in one location, a call for 7 leaves the
		// location marked as occupied.
		BillingSql.update("update ACTIVESTOCKLOCATION set OCCUPIEDBYROUTE_ID = null where ACTIVESTOCKLOCATION_ID = (select ACTIVESTOCKLOCATION_ID from UNIQUEITEM where UNIQUEITEM_ID = ?)"
				+ " and not exists (select 1 from UNIQUEITEM U where U.ACTIVESTOCKLOCATION_ID = ACTIVESTOCKLOCATION.ACTIVESTOCKLOCATION_ID and U.UNIQUEITEM_ID <> ?)", uniqueItemID, uniqueItemID);
	}

	public ActiveStockLocation getSectionAndLocation(long activeStockLocationID) throws ServerArchipelException {
		// Fills only the ID, section and location; every other field of the returned object keeps
		// its default.
		return BillingSql.first("select ACTIVESTOCKLOCATION_ID, SECTION, LOCATION from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?", rs -> {
			ActiveStockLocation asl = new ActiveStockLocation(rs.getLong(1));
			asl.setSection(rs.getString(2));
			asl.setLocation(rs.getString(3));
			return asl;
		}, activeStockLocationID);
	}

	public ActiveStockLocation getActiveStockLocationByUniqueID(String uniqueID) throws ServerArchipelException {
		// The lookup has no business-unit limit and no order by, so if several units share a
		// unique ID, the database decides which row comes first.
		return BillingSql.first("select ACTIVESTOCKLOCATION_ID, " + COLUMNS + " from ACTIVESTOCKLOCATION where UNIQUEID = ?", this::readWithID, uniqueID);
	}

	public ActiveStockLocation getActiveStockLocationByUniqueIDForCurrentBU(String uniqueID, long businessUnitID) throws ServerArchipelException {
		// Same lookup, limited to the given business unit instead of the session's.
		return BillingSql.first("select ACTIVESTOCKLOCATION_ID, " + COLUMNS + " from ACTIVESTOCKLOCATION where UNIQUEID = ? and BUSINESSUNIT_ID = ?", this::readWithID, uniqueID, businessUnitID);
	}

	/** The active location holding the pool mat, or null. */
	public ActiveStockLocation getActiveStockLocationsForPoolMat(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.first("select L.ACTIVESTOCKLOCATION_ID, " + prefixed("L") + " from ACTIVESTOCKLOCATION L, UNIQUEITEM U where U.UNIQUEITEM_ID = ? and L.ACTIVESTOCKLOCATION_ID = U.ACTIVESTOCKLOCATION_ID",
				this::readWithID, uniqueItemID);
	}

	private static String prefixed(String alias) {
		// Puts the alias before the first name and after every ", ", so prefixed("L") gives
		// "L.LOCATION, L.SECTION, …, L.TIMESTAMP". The alias is needed where a joined table has
		// columns of the same name.
		return alias + "." + COLUMNS.replace(", ", ", " + alias + ".");
	}

	/** The first location reserved for the return route, or null. */
	public ActiveStockLocation getReservedLocationForRetourRoute(long routeID) throws ServerArchipelException {
		// A location qualifies only while it is active and holds no unique item; ties in priority
		// are broken by section and then by location.
		return BillingSql.first("select L.ACTIVESTOCKLOCATION_ID, " + prefixed("L") + " from ACTIVESTOCKLOCATION L, ACTIVESTOCKLOCATIONRESERVE R"
				+ " where R.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID and R.ROUTE_ID = ? and L.ACTIVE = 'Y'"
				+ " and not exists (select 1 from UNIQUEITEM U where U.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID) order by L.PRIORITY, L.SECTION, L.LOCATION",
				this::readWithID, routeID);
	}

	/** Mats still to put away for the route control: the open quantity of its bulk deliveries. */
	public int determineTheExpectedMatsToBePutAway(long routeControlID) throws ServerArchipelException {
		// coalesce turns the sum over no deliveries into 0. For example, requested 10, delivered 6
		// and substituted 1 leaves 3 mats. A NULL in any of the three columns makes that row's
		// difference NULL, and sum skips it.
		return (int) BillingSql.longValue("select coalesce(sum(QUANTITYREQUESTED - QUANTITYDELIVERED - QUANTITYSUBSTITUTED), 0) from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ?",
				routeControlID);
	}

	/** Mats already stored in a location occupied by the route. */
	public int determineTheMatsAlreadyInHive(long routeID) throws ServerArchipelException {
		// Counts the unique items in locations marked as occupied by the route; rows in
		// ACTIVESTOCKLOCATIONRESERVE play no part here.
		return (int) BillingSql.longValue("select count(*) from UNIQUEITEM U, ACTIVESTOCKLOCATION L where U.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID and L.OCCUPIEDBYROUTE_ID = ?",
				routeID);
	}

	/** Reserves free active locations of the current business unit for the route, best priority first. */
	public void reserveStockLocations(long routeID, int quantity) throws ServerArchipelException {
		// Zero or a negative quantity reserves nothing and skips the query.
		if (quantity <= 0) {
			return;
		}
		// A free location is active, in the session's business unit, not occupied by a route, not
		// reserved for any route and holding no unique item.
		List<Long> free = BillingSql.list("select L.ACTIVESTOCKLOCATION_ID from ACTIVESTOCKLOCATION L where L.ACTIVE = 'Y' and L.BUSINESSUNIT_ID = ? and L.OCCUPIEDBYROUTE_ID is null"
				+ " and not exists (select 1 from ACTIVESTOCKLOCATIONRESERVE R where R.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID)"
				+ " and not exists (select 1 from UNIQUEITEM U where U.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID) order by L.PRIORITY, L.SECTION, L.LOCATION",
				rs -> rs.getLong(1), getSession().getCurrentBusinessUnit().getID());
		// The loop stops at whichever runs out first: asking for 5 with 3 free locations inserts 3
		// reservations and reports no shortfall. Each insert is a separate update with its own
		// timestamp.
		for (int i = 0; i < quantity && i < free.size(); i++) {
			BillingSql.update("insert into ACTIVESTOCKLOCATIONRESERVE (ACTIVESTOCKLOCATION_ID, ROUTE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
					free.get(i), routeID, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		}
	}

	/**
	 * The free active location of the business unit, best priority first, that may hold the
	 * customer's product in the size: a location with contents defined must list them, a location
	 * holding items already must allow multiple storage, and a location bound to delivery schemes
	 * or days must share one with the item's standard delivery lines. schemesIn lists those lines
	 * ("(12,15)"), daysIn their day numbers ("(1,3)"); an empty text means none. The locations
	 * carry no measures, so the width and length of the item do not narrow the choice.
	 */
	public ActiveStockLocation getAvailableActiveStockLocation(long businessUnitID, long customerID, long productID, long sizeDefinitionID, int width, int length,
			String schemesIn, String daysIn) throws ServerArchipelException {
		List<Long> lines = numbers(schemesIn);
		List<Long> days = numbers(daysIn);
		// With an empty schemesIn, only locations bound to no delivery scheme qualify, and daysIn
		// works the same way for days. Otherwise BillingSql.marks supplies the placeholders for
		// the numbers. The sort puts the lowest PRIORITY first, then section, then location.
		String sql = "select L.ACTIVESTOCKLOCATION_ID, " + prefixed("L") + " from ACTIVESTOCKLOCATION L where L.ACTIVE = 'Y' and L.BUSINESSUNIT_ID = ?"
				+ " and (not exists (select 1 from ACTIVESTOCKLOCATIONCONTENT C where C.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID)"
				+ " or exists (select 1 from ACTIVESTOCKLOCATIONCONTENT C where C.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID"
				+ " and (C.CUSTOMER_ID is null or C.CUSTOMER_ID = ?) and (C.PRODUCT_ID is null or C.PRODUCT_ID = ?) and (C.SIZEDEFINITION_ID is null or C.SIZEDEFINITION_ID = ?)))"
				+ " and (L.MULTIPLESTORAGEALLOWED = 'Y' or not exists (select 1 from UNIQUEITEM U where U.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID))"
				+ " and (not exists (select 1 from ACTIVESTOCKLOCATIONDELSCHEME S where S.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID)"
				+ (lines.isEmpty() ? "" : " or exists (select 1 from ACTIVESTOCKLOCATIONDELSCHEME S, STANDARDDELIVERYLINE SDL where S.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID"
						+ " and SDL.DELIVERYSCHEME_ID = S.DELIVERYSCHEME_ID and SDL.STANDARDDELIVERYLINE_ID in (" + BillingSql.marks(lines) + "))") + ")"
				+ " and (not exists (select 1 from ACTIVESTOCKLOCATIONDAY D where D.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID)"
				+ (days.isEmpty() ? "" : " or exists (select 1 from ACTIVESTOCKLOCATIONDAY D, DAY where D.ACTIVESTOCKLOCATION_ID = L.ACTIVESTOCKLOCATION_ID"
						+ " and DAY.DAY_ID = D.DAY_ID and DAY.DAYNUMBER in (" + BillingSql.marks(days) + "))") + ")"
				+ " order by L.PRIORITY, L.SECTION, L.LOCATION";
		// The parameter order must follow the placeholders: business unit, then customer, product
		// and size for the content test, then the line IDs, then the day numbers. For example
		// "(12,15)" and "(1,3)" add 12, 15, 1 and 3 after the first four.
		List<Object> params = new ArrayList<>(List.of(businessUnitID, customerID, productID, sizeDefinitionID));
		params.addAll(lines);
		params.addAll(days);
		return BillingSql.first(sql, this::readWithID, params.toArray());
	}

	/** The numbers of a list text such as "(1,3)"; none for an empty text. */
	private static List<Long> numbers(String list) {
		List<Long> result = new ArrayList<>();
		if (list != null) {
			// Parentheses are removed and the rest is split at commas, so "(1, 3)" gives 1 and 3,
			// while "()" or "" gives nothing. Blank pieces are skipped; a non-numeric piece throws
			// NumberFormatException.
			for (String n : list.replace("(", "").replace(")", "").split(",")) {
				if (!n.trim().isEmpty()) {
					result.add(Long.valueOf(n.trim()));
				}
			}
		}
		return result;
	}
}
