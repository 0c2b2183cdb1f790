/*
 * Reads and writes ACTIVESTOCKDELIVERY rows, each holding a requested, delivered and substituted
 * quantity of one product and size for a route control, and runs the route-level queries built on
 * them. The inherited CRUD path uses the SQL strings set in the constructor, and getCollection
 * also reads its rows through readRow, with bindRow filling the fifteen COLUMNS values. The custom
 * queries go through BillingSql helpers, and most of them map rows with readWithID. Route
 * maintenance resets the requested quantities of a route, adds the packing note lines on top
 * again, then drops rows left with no quantity. OPEN_QUANTITY defines "still open" for lookups,
 * completion checks and load status.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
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
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.dal.billing.BillingSql;
import java.sql.Date;
import java.util.List;

@Repository
public class PDActiveStockDelivery extends PersistenceDelegate<ActiveStockDelivery> {

	/**
	 * Shared by every select, insert and update here, so readRow and bindRow must keep exactly
	 * this column order; adding a column means changing all three together.
	 */
	private static final String COLUMNS = "CUSTOMER_LINK_ID, DELIVERFROM, FINISHINGMETHOD_ID, PACKINGNOTELINE_ID, PRODUCT_LINK_ID, QUANTITYDELIVERED, QUANTITYREQUESTED, QUANTITYSUBSTITUTED, RELATEDCUSTOMER_LINK_ID, ROUTECONTROL_ID, SIZEDEFINITION_LINK_ID, STOPNUMBER, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Maps the detail columns for getAllForActiveOutscanAlternativeProcedure, starting at result
	 * column 2.
	 */
	private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;

	/**
	 * The inherited CREATE, STORE, LOAD and REMOVE statements are set here. The 16 in getParams is
	 * the ID column plus the fifteen COLUMNS names. STORE puts the ID last, matching store, which
	 * binds 1 to 15 and then the ID at 16.
	 */
	public PDActiveStockDelivery() {
		CREATE = "insert into ACTIVESTOCKDELIVERY (ACTIVESTOCKDELIVERY_ID, " + COLUMNS + ") values (" + getParams(16) + ")";
		STORE = "update ACTIVESTOCKDELIVERY set CUSTOMER_LINK_ID = ?, DELIVERFROM = ?, FINISHINGMETHOD_ID = ?, PACKINGNOTELINE_ID = ?, PRODUCT_LINK_ID = ?, QUANTITYDELIVERED = ?, QUANTITYREQUESTED = ?, QUANTITYSUBSTITUTED = ?, RELATEDCUSTOMER_LINK_ID = ?, ROUTECONTROL_ID = ?, SIZEDEFINITION_LINK_ID = ?, STOPNUMBER = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERY_ID = ?";
		LOAD = "select " + COLUMNS + " from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
	}

	@Override
	public ArrayList<ActiveStockDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ActiveStockDelivery> list = new ArrayList<>();
		try {
			// "0 = 0" lets criteria be appended with " and " whether or not any exist.
			String sqlStatement = "select ACTIVESTOCKDELIVERY_ID, " + COLUMNS + " from ACTIVESTOCKDELIVERY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ACTIVESTOCKDELIVERY_ID");
			// Variables are bound only when criteria produced a where clause, since the plain
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so readRow starts at 2.
				ActiveStockDelivery obj = new ActiveStockDelivery(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Only rs and stmt are closed in finally; the connection comes from Transaction and is
			// left open here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a criteria property to its column, for example "relatedCustomer.id" to
		// RELATEDCUSTOMER_LINK_ID, "finishingMethod.id" to FINISHINGMETHOD_ID and "stopNumber" to
		// STOPNUMBER. The property must not be null, since endsWith is called on it.
		if ("id".equals(property)) {
			return "ACTIVESTOCKDELIVERY_ID";
		}
		// "routeControl.id" and the like name the reference column ROUTECONTROL_ID; customers, product and size definition use their _LINK_ID column
		String base = property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() : null;
		return base == null ? property.toUpperCase() : base + ("CUSTOMER".equals(base) || "RELATEDCUSTOMER".equals(base) || "PRODUCT".equals(base) || "SIZEDEFINITION".equals(base) ? "_LINK_ID" : "_ID");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDelivery obj) throws Exception {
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
	int readRow(ResultSet rs, ActiveStockDelivery obj, int idx) throws SQLException {
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setDeliverFrom(rs.getInt(idx++));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		obj.setPackingNoteLine(new PackingNoteLine(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setQuantityDelivered(rs.getInt(idx++));
		obj.setQuantityRequested(rs.getInt(idx++));
		obj.setQuantitySubstituted(rs.getInt(idx++));
		obj.setRelatedCustomer(new Customer(rs.getLong(idx++)));
		obj.setRouteControl(new RouteControl(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setStopNumber(rs.getInt(idx++));
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the fifteen COLUMNS values from idx and returns the next free index. A null reference
	 * becomes SQL NULL through setObject with Types.NUMERIC. SYSTEMUSER_ID comes from the caller,
	 * and TIMESTAMP is always the current time, never the object's own timestamp.
	 */
	private int bindRow(PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getDeliverFrom());
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPackingNoteLine() != null ? (Object) obj.getPackingNoteLine().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantityDelivered());
		stmt.setInt(idx++, obj.getQuantityRequested());
		stmt.setInt(idx++, obj.getQuantitySubstituted());
		stmt.setObject(idx++, obj.getRelatedCustomer() != null ? (Object) obj.getRelatedCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getRouteControl() != null ? (Object) obj.getRouteControl().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStopNumber());
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID) throws Exception {
		// The new ID is taken before the insert and bound at position 1, so the columns start at 2
		// and the caller gets the ID back.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKDELIVERY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row is reported as an error instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Quantity still to deliver, for example requested 10, delivered 6, substituted 3 gives 1
	 * open. A row counts as open only when this is above 0.
	 */
	private static final String OPEN_QUANTITY = "(QUANTITYREQUESTED - QUANTITYDELIVERED - QUANTITYSUBSTITUTED)";

	/** Resets the requested quantity of the per-route rows (DELIVERFROM 2); the packing note lines are added on top again afterwards. */
	public void updateQuantityRequested(long routeControlID) throws ServerArchipelException {
		// Only the requested quantity is zeroed; delivered and substituted quantities keep their
		// values, so rows with progress survive the later removal of zero rows.
		BillingSql.update("update ACTIVESTOCKDELIVERY set QUANTITYREQUESTED = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ? and DELIVERFROM = 2",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), routeControlID);
	}

	/** Removes the rows of the route that hold no quantity at all. */
	public void removeAllZeroQuantitiesPerRoute(long routeControlID) throws ServerArchipelException {
		// Applies to rows of any DELIVERFROM value, not only the per-route rows.
		BillingSql.update("delete from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and QUANTITYREQUESTED = 0 and QUANTITYDELIVERED = 0 and QUANTITYSUBSTITUTED = 0",
				routeControlID);
	}

	/** The first row of one of the route controls for the product and size (and customer when > 0) that still has quantity open. */
	public ActiveStockDelivery getDeliveryByProductSizeRoute(long productID, long sizeDefinitionID, long customerID, ArrayList routeControls) throws ServerArchipelException {
		// A null or empty list returns null before any SQL is built, since an empty IN list is not
		// valid SQL.
		if (routeControls == null || routeControls.isEmpty()) {
			return null;
		}
		// Rows with no customer also match a given customer. With customerID 0 or below the
		// customer filter and its placeholder are left out. Placeholders follow the order product,
		// size, customer when used, then one mark per route control. Ordering by ID returns the
		// oldest open row.
		String sql = "select ACTIVESTOCKDELIVERY_ID, " + COLUMNS + " from ACTIVESTOCKDELIVERY where PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and "
				+ OPEN_QUANTITY + " > 0" + (customerID > 0 ? " and (CUSTOMER_LINK_ID = ? or CUSTOMER_LINK_ID is null)" : "")
				+ " and ROUTECONTROL_ID in (" + BillingSql.marks(routeControls) + ") order by ACTIVESTOCKDELIVERY_ID";
		Object[] params = customerID > 0 ? BillingSql.params(routeControls, productID, sizeDefinitionID, customerID) : BillingSql.params(routeControls, productID, sizeDefinitionID);
		return BillingSql.first(sql, this::readWithID, params);
	}

	/** The first row of the route control that still has quantity open, whatever its product. */
	public ActiveStockDelivery getActiveStockForSubstitute(Long routeControlID) throws ServerArchipelException {
		// Ordered by stop number first, so the open row of the earliest stop comes back, with the
		// lowest ID on ties.
		return BillingSql.first("select ACTIVESTOCKDELIVERY_ID, " + COLUMNS + " from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and " + OPEN_QUANTITY
				+ " > 0 order by STOPNUMBER, ACTIVESTOCKDELIVERY_ID", this::readWithID, routeControlID);
	}

	/**
	 * Row mapper for selects that list ACTIVESTOCKDELIVERY_ID first and then COLUMNS.
	 */
	private ActiveStockDelivery readWithID(ResultSet rs) throws SQLException {
		ActiveStockDelivery asd = new ActiveStockDelivery(rs.getLong(1));
		readRow(rs, asd, 2);
		return asd;
	}

	/**
	 * The fifteen values printed on a mat label: customer number and name, product code and
	 * description, size code and description, packing note number and delivery date, route code,
	 * stop number, department number and name, distribution point number and name, and the
	 * packing note remark.
	 */
	public ArrayList getInfoForMatLabel(long customerID, long productID, long sizeDefinitionID, long packingNoteID) throws ServerArchipelException {
		// Product and size descriptions are taken in the session's current language.
		long languageID = getSession().getCurrentLanguage().getID();
		// The left joins hang off PACKINGNOTE, so a packing note without a route control, stop,
		// department or distribution point still yields a row with those values empty. No matching
		// customer, product, size or packing note yields no row at all.
		ArrayList<Object> info = BillingSql.first("select C.CUSTOMERNUMBER, C.NAME, P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
				+ ", S.CODE, " + getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))
				+ ", PN.NOTENUMBER, PN.DELIVERYDATE, R.CODE, RS.STOPNUMBER, D.DEPARTMENTNUMBER, D.NAME, DP.DISTRIBUTIONPOINTNUMBER, DP.NAME, PN.REMARK"
				+ " from CUSTOMER C, PRODUCT P, SIZEDEFINITION S, PACKINGNOTE PN"
				+ " left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " left join ROUTESTOP RS on RS.ROUTESTOP_ID = PN.ROUTESTOP_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID"
				+ " left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
				+ " where C.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and S.SIZEDEFINITION_ID = ? and PN.PACKINGNOTE_ID = ?", rs -> {
					ArrayList<Object> row = new ArrayList<>();
					for (int i = 1; i <= 15; i++) {
						Object value = rs.getObject(i);
						// SQL NULL values become empty strings so the label receives all fifteen
						// values, for example a missing route gives "" as the route code.
						row.add(value == null ? "" : value);
					}
					return row;
				}, customerID, productID, sizeDefinitionID, packingNoteID);
		// No matching row gives an empty list instead of null.
		return info == null ? new ArrayList<>() : info;
	}

	/** Route controls with rows to put up in bulk (DELIVERFROM 2), filtered by the criteria on the route control. */
	public ArrayList getAllForOutscanBulkByRoute(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BulkPutUpRouteView> list = new ArrayList<>();
		try {
			// DRIVINGDATE is selected only so distinct rows can be ordered by driving date; each
			// route control appears once.
			String sqlStatement = "select distinct RC.ROUTECONTROL_ID, RC.DRIVINGDATE from ROUTECONTROL RC, ACTIVESTOCKDELIVERY A where A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and A.DELIVERFROM = 2";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only the route control ID is read from each row.
				list.add(newRouteView(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private static BulkPutUpRouteView newRouteView(long routeControlID) {
		BulkPutUpRouteView view = new BulkPutUpRouteView(routeControlID);
		view.setRouteControlID(routeControlID);
		return view;
	}

	/** Adds the per-route rows for the packing note lines put up in bulk (put-up type 4) of the routes that have none yet. */
	public void addMissingActiveStockDeliveryForOutscanBulk(ArrayList<Long> routeList) throws ServerArchipelException {
		// A null list adds nothing.
		if (routeList == null) {
			return;
		}
		for (Long routeControlID : routeList) {
			// Amounts are the sum of standard and variation amount, for example lines of 5+1 and
			// 3+0 give 9 requested. Product and size pairs that already have a DELIVERFROM 2 row
			// on the route are skipped. Lines of one product and size with different finishing
			// methods form separate groups, and each group gets its own row.
			List<ActiveStockDelivery> missing = BillingSql.list("select L.PRODUCT_ID, L.SIZEDEFINITION_ID, L.FINISHINGMETHOD_ID, sum(L.STANDARDAMOUNT + L.VARIATIONAMOUNT)"
					+ " from PACKINGNOTE PN, PACKINGNOTELINE L where PN.ROUTECONTROL_ID = ? and L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and L.PUTUPTYPE = 4"
					+ " and not exists (select 1 from ACTIVESTOCKDELIVERY A where A.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and A.PRODUCT_LINK_ID = L.PRODUCT_ID"
					+ " and A.SIZEDEFINITION_LINK_ID = L.SIZEDEFINITION_ID and A.DELIVERFROM = 2)"
					+ " group by L.PRODUCT_ID, L.SIZEDEFINITION_ID, L.FINISHINGMETHOD_ID", rs -> {
						ActiveStockDelivery asd = new ActiveStockDelivery();
						asd.setProduct(new Product(rs.getLong(1)));
						asd.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
						asd.setFinishingMethod(new obvatia.bl.product.FinishingMethod(rs.getLong(3)));
						asd.setQuantityRequested(rs.getInt(4));
						return asd;
					}, routeControlID);
			// New rows get no customer, so their customer column is stored as NULL.
			for (ActiveStockDelivery asd : missing) {
				asd.setRouteControl(new RouteControl(routeControlID));
				asd.setDeliverFrom(2);
				asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
				asd.setID(create(asd));
			}
		}
	}

	/**
	 * Keeps the order of routeList and skips routes with no DELIVERFROM 2 rows; each route costs
	 * one query. A null list gives an empty result.
	 */
	public ArrayList<BulkPutUpRouteView> loadRoutesForOutscanBulkByRoute(ArrayList<Long> routeList) throws ServerArchipelException {
		ArrayList<BulkPutUpRouteView> views = new ArrayList<>();
		if (routeList == null) {
			return views;
		}
		for (Long routeControlID : routeList) {
			BulkPutUpRouteView view = loadRouteForOutscanBulkByRoute(routeControlID);
			if (view != null) {
				views.add(view);
			}
		}
		return views;
	}

	/** The view of the route control when it has rows to put up in bulk, else null. */
	public BulkPutUpRouteView loadRouteForOutscanBulkByRoute(long routeControlID) throws ServerArchipelException {
		// Only existence is checked; the view carries just the route control ID.
		return BillingSql.exists("select 1 from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and DELIVERFROM = 2", routeControlID) ? newRouteView(routeControlID) : null;
	}

	/** The bulk rows of the route, one per product, size and finishing method. */
	public ArrayList loadProductsForOutscanBulkByRoute(long routeControlID) throws ServerArchipelException {
		// Ordered by product and then size, so rows of one product stay together.
		return BillingSql.list("select ACTIVESTOCKDELIVERY_ID, " + COLUMNS + " from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and DELIVERFROM = 2 order by PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID",
				this::readWithID, routeControlID);
	}

	/**
	 * The route controls driving in the period that have rows; status 1 keeps the fully loaded
	 * ones (nothing open), status 2 the ones with quantity still open, any other value all.
	 */
	public ArrayList loadAllRoutesForFullLoadStatusControl(Date fromDate, Date toDate, int status) throws ServerArchipelException {
		// The sums cover all DELIVERFROM values of the route, so surplus on one row can offset
		// open quantity on another: open 2 and -2 give a sum of 0, and the route counts as fully
		// loaded. BETWEEN includes both boundary dates.
		String having = status == 1 ? " having sum(" + OPEN_QUANTITY + ") <= 0" : status == 2 ? " having sum(" + OPEN_QUANTITY + ") > 0" : "";
		return BillingSql.list("select A.ROUTECONTROL_ID from ACTIVESTOCKDELIVERY A, ROUTECONTROL RC where RC.ROUTECONTROL_ID = A.ROUTECONTROL_ID"
				+ " and RC.DRIVINGDATE between ? and ? group by A.ROUTECONTROL_ID" + having + " order by A.ROUTECONTROL_ID",
				rs -> newRouteView(rs.getLong(1)), fromDate, toDate);
	}

	/** Requested and delivered quantities per product group, as {product group id, requested, delivered} rows. */
	public ArrayList loadAllProductGroupsForFullLoadStatusControl(Date fromDate, Date toDate, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Object[]> rows = new ArrayList<>();
		// The group column's value lands in the row's ID. A routeControlID of -1 makes the query
		// filter on the period.
		for (Object o : sumsForFullLoadStatusControl("P.PRODUCTGROUP_ID", fromDate, toDate, -1, sc)) {
			ActiveStockDelivery asd = (ActiveStockDelivery) o;
			// Substituted sums are read but not carried into these rows.
			rows.add(new Object[] {asd.getID(), asd.getQuantityRequested(), asd.getQuantityDelivered()});
		}
		return rows;
	}

	public ArrayList loadAllProductsForFullLoadStatusControl(Date fromDate, Date toDate, SelectionCriteria sc) throws ServerArchipelException {
		// Sums per product and size over all route controls driving in the period.
		return sumsForFullLoadStatusControl(null, fromDate, toDate, -1, sc);
	}

	public ArrayList loadAllRouteProductsForFullLoadStatusControl(long routeControlID, SelectionCriteria sc) throws ServerArchipelException {
		// Sums per product and size for one route control. routeControlID must be above 0,
		// otherwise the period branch is taken with no dates.
		return sumsForFullLoadStatusControl(null, null, null, routeControlID, sc);
	}

	/**
	 * Sums the quantities per product and size (or per the given group column, whose value then
	 * becomes the ID of the returned rows), for the period or for one route control.
	 */
	private ArrayList<ActiveStockDelivery> sumsForFullLoadStatusControl(String groupColumn, Date fromDate, Date toDate, long routeControlID, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ActiveStockDelivery> list = new ArrayList<>();
		// The group expression is used for select, group by and order by alike, so the columns
		// read first follow it: one ID column for a group column, otherwise product then size.
		String group = groupColumn != null ? groupColumn : "A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID";
		try {
			// The join with PRODUCT drops rows whose product is missing from PRODUCT.
			String sqlStatement = "select " + group + ", sum(A.QUANTITYREQUESTED), sum(A.QUANTITYDELIVERED), sum(A.QUANTITYSUBSTITUTED)"
					+ " from ACTIVESTOCKDELIVERY A, ROUTECONTROL RC, PRODUCT P where RC.ROUTECONTROL_ID = A.ROUTECONTROL_ID and P.PRODUCT_ID = A.PRODUCT_LINK_ID"
					+ (routeControlID > 0 ? " and A.ROUTECONTROL_ID = ?" : " and RC.DRIVINGDATE between ? and ?");
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " group by " + group + " order by " + group);
			int idx = 1;
			// Fixed parameters are bound first and criteria continue from idx, matching their
			// order in the statement text.
			if (routeControlID > 0) {
				stmt.setLong(idx++, routeControlID);
			} else {
				stmt.setDate(idx++, fromDate);
				stmt.setDate(idx++, toDate);
			}
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				ActiveStockDelivery asd;
				// With a group column the row holds only the group ID; without one, product and
				// size are set and the ID is left unset.
				if (groupColumn != null) {
					asd = new ActiveStockDelivery(rs.getLong(i++));
				} else {
					asd = new ActiveStockDelivery();
					asd.setProduct(new Product(rs.getLong(i++)));
					asd.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				}
				asd.setQuantityRequested(rs.getInt(i++));
				asd.setQuantityDelivered(rs.getInt(i++));
				asd.setQuantitySubstituted(rs.getInt(i++));
				list.add(asd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Adds the quantities of the packing note lines (status 10 or 20) of the route whose product is
	 * kept on an active stock location to the per-route rows (DELIVERFROM 2), creating the rows
	 * that do not exist yet.
	 */
	public void addPackingNoteLinesToActiveStockDelivery(long routeControlID) throws ServerArchipelException {
		// Only packing notes whose status code is 10 or 20 and products flagged
		// STOREACTIVESTOCKLOCATION = 'Y' are summed, per product, size and finishing method.
		List<ActiveStockDelivery> lines = BillingSql.list("select L.PRODUCT_ID, L.SIZEDEFINITION_ID, L.FINISHINGMETHOD_ID, sum(L.STANDARDAMOUNT + L.VARIATIONAMOUNT)"
				+ " from PACKINGNOTE PN, PACKINGNOTELINE L, PRODUCT P, STATUS S where PN.ROUTECONTROL_ID = ? and L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and P.PRODUCT_ID = L.PRODUCT_ID and P.STOREACTIVESTOCKLOCATION = 'Y' and S.STATUS_ID = PN.STATUS_ID and S.CODE in ('10', '20')"
				+ " group by L.PRODUCT_ID, L.SIZEDEFINITION_ID, L.FINISHINGMETHOD_ID", rs -> {
					ActiveStockDelivery asd = new ActiveStockDelivery();
					asd.setProduct(new Product(rs.getLong(1)));
					asd.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					asd.setFinishingMethod(new obvatia.bl.product.FinishingMethod(rs.getLong(3)));
					asd.setQuantityRequested(rs.getInt(4));
					return asd;
				}, routeControlID);
		for (ActiveStockDelivery asd : lines) {
			// The update matches on product and size only, not on finishing method. For example,
			// after a reset to 0 a line sum of 7 makes the row's requested quantity 7. If no row
			// exists, two finishing-method groups of one product and size lead to one created row;
			// the second group's update then adds to it.
			int updated = BillingSql.update("update ACTIVESTOCKDELIVERY set QUANTITYREQUESTED = QUANTITYREQUESTED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " where ROUTECONTROL_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and DELIVERFROM = 2", asd.getQuantityRequested(),
					getSysUserID(), new Timestamp(System.currentTimeMillis()), routeControlID, asd.getProduct().getID(), asd.getSizeDefinition().getID());
			// A row is created only when no existing row took the quantity.
			if (updated == 0) {
				asd.setRouteControl(new RouteControl(routeControlID));
				asd.setDeliverFrom(2);
				asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
				asd.setID(create(asd));
			}
		}
	}

	/** True when no row of the route control put up in bulk (DELIVERFROM 2) still has quantity open. */
	public boolean isRouteCompleted(long routeControlID) throws ServerArchipelException {
		// A route with no DELIVERFROM 2 rows at all also counts as completed.
		return !BillingSql.exists("select 1 from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and DELIVERFROM = 2 and " + OPEN_QUANTITY + " > 0", routeControlID);
	}

	/** The full load row (DELIVERFROM 4) of the route control for the product and size, or null. */
	public ActiveStockDelivery getDeliveryByProductForPackers(long productID, long sizeDefinitionID, long routeControlID) throws ServerArchipelException {
		// With several matching rows, the one with the lowest ID is returned.
		return BillingSql.first("select ACTIVESTOCKDELIVERY_ID, " + COLUMNS + " from ACTIVESTOCKDELIVERY where PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?"
				+ " and ROUTECONTROL_ID = ? and DELIVERFROM = 4 order by ACTIVESTOCKDELIVERY_ID", this::readWithID, productID, sizeDefinitionID, routeControlID);
	}

	/** The details of the route control's rows reserved by the alternative (emergency) procedure, detail info 4. */
	public ArrayList<ActiveStockDeliveryDetail> getAllForActiveOutscanAlternativeProcedure(long routeControlID) throws ServerArchipelException {
		// The selected columns after column 1 must stay in the order the detail mapper reads from
		// column 2. Results are ordered by detail ID.
		return BillingSql.list("select D.ACTIVESTOCKDELIVERYDETAIL_ID, D.ACTIVESTOCKDELIVERY_ID, D.UNIQUEID, D.ACTIVESTOCKLOCATION_ID, D.DETAILINFO, D.SUBSTRPRODUCT_ID,"
				+ " D.SUBSTRSIZEDEFINITION_ID, D.SYSTEMUSER_ID, D.TIMESTAMP from ACTIVESTOCKDELIVERYDETAIL D, ACTIVESTOCKDELIVERY A"
				+ " where A.ACTIVESTOCKDELIVERY_ID = D.ACTIVESTOCKDELIVERY_ID and A.ROUTECONTROL_ID = ? and D.DETAILINFO = 4 order by D.ACTIVESTOCKDELIVERYDETAIL_ID", rs -> {
					ActiveStockDeliveryDetail detail = new ActiveStockDeliveryDetail(rs.getLong(1));
					pdActiveStockDeliveryDetail.readRow(rs, detail, 2);
					return detail;
				}, routeControlID);
	}
}
