/*
 * Maps rows of the DELIVERYLOAD table to DeliveryLoad objects and back. readRow and bindRow keep
 * the column order of COLUMNS in one place for the CREATE, STORE, LOAD and REMOVE statements set
 * in the constructor and for getCollection. The other public queries serve delivery scanning: they
 * find lots by date, customer, delivery point or status, and test whether a lot's details still
 * expect items by comparing TODELIVERQUANTITY with the count of DELIVERYLOADDETAILSCAN rows.
 * updateDeliveryLoadStatus closes a lot once nothing remains open. Most lookups go through select,
 * which reuses readRow, and pass bind values to BillingSql in the order of their ? markers.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.scan.DeliveryLoad;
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
import obvatia.dal.billing.BillingSql;
import obvatia.dto.scan.DTODeliveryLotMonitor;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.util.List;

@Repository
public class PDDeliveryLoad extends PersistenceDelegate<DeliveryLoad> {

	/**
	 * The order of these columns fixes the JDBC indexes used by readRow and bindRow and the
	 * placeholder order of STORE, so adding or moving a column means changing all of them
	 * together.
	 */
	private static final String COLUMNS = "CODE, DELIVERYPOINT_ID, DELIVERYDATE, SEQUENCENUMBER, STATUS, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDDeliveryLoad() {
		// Nine placeholders: the new DELIVERYLOAD_ID first, then the eight columns of COLUMNS, so
		// the count must stay one more than the column count.
		CREATE = "insert into DELIVERYLOAD (DELIVERYLOAD_ID, " + COLUMNS + ") values (" + getParams(9) + ")";
		// The SET list follows COLUMNS exactly, so bindRow starting at index 1 fills it and
		// returns 9, the index of the WHERE key.
		STORE = "update DELIVERYLOAD set CODE = ?, DELIVERYPOINT_ID = ?, DELIVERYDATE = ?, SEQUENCENUMBER = ?, STATUS = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYLOAD_ID = ?";
		// Selects COLUMNS without the ID, which the caller already holds, so loadInfo reads from
		// index 1.
		LOAD = "select " + COLUMNS + " from DELIVERYLOAD where DELIVERYLOAD_ID = ?";
		REMOVE = "delete from DELIVERYLOAD where DELIVERYLOAD_ID = ?";
	}

	@Override
	public ArrayList<DeliveryLoad> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryLoad> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets the criteria clause be appended with a plain " and "
			// whether or not there is one.
			String sqlStatement = "select DELIVERYLOAD_ID, " + COLUMNS + " from DELIVERYLOAD where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by DELIVERYLOAD_ID");
			// Binding runs only when a clause was added; with no criteria the statement has no
			// markers to fill.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so readRow starts at 2.
				DeliveryLoad obj = new DeliveryLoad(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed; the connection belongs to the current
			// Transaction and stays open for later calls.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Checked first because the bare property id has no ".id" suffix and would otherwise map
		// to ID. Other examples: deliveryPoint.id gives DELIVERYPOINT_ID, status gives STATUS.
		if ("id".equals(property)) {
			return "DELIVERYLOAD_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoad obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// When no row has the ID, an SQLException is raised so the caller never receives an
			// object left unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, DeliveryLoad obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		// getLong returns 0 for SQL NULL, so an absent delivery point or customer is read as a
		// reference with ID 0 rather than null.
		obj.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setSequenceNumber(rs.getString(idx++));
		obj.setStatus(rs.getInt(idx++));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read, e.g. 2 + 8 = 10 when called after the ID.
		return idx;
	}

	/**
	 * Writes the eight COLUMNS values from idx and returns the next free index. References go
	 * through setObject with Types.NUMERIC so a null reference becomes SQL NULL; SYSTEMUSER_ID
	 * comes from the caller and TIMESTAMP is the current time, not the object's own timestamp.
	 */
	private int bindRow(PreparedStatement stmt, DeliveryLoad obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setObject(idx++, obj.getDeliveryPoint() != null ? (Object) obj.getDeliveryPoint().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setString(idx++, obj.getSequenceNumber());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoad obj, long sysUserID) throws Exception {
		// The key is drawn before the insert and returned to the caller; it is not set on obj
		// here.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYLOAD");
		stmt.setLong(1, id);
		// Index 2 because marker 1 holds the new key.
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoad obj, long sysUserID) throws Exception {
		// bindRow from 1 returns 9, the marker of WHERE DELIVERYLOAD_ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no lot has this ID; the same SQLException as in loadInfo is
		// raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Status of a delivery load (lot) still being delivered; a closed lot has status 2. */
	private static final int OPEN = 1;
	/**
	 * closeLot writes CLOSED; the in-progress, open-lot and check-point lookups below filter on
	 * OPEN, so a closed lot drops out of them.
	 */
	private static final int CLOSED = 2;
	/** Counts the scans registered on a detail row (alias DLD). */
	private static final String SCANNED = "(select count(*) from DELIVERYLOADDETAILSCAN DLDS where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID)";

	/**
	 * Maps a row that starts with DELIVERYLOAD_ID followed by COLUMNS, the shape select produces.
	 */
	private DeliveryLoad readWithID(ResultSet rs) throws SQLException {
		DeliveryLoad dl = new DeliveryLoad(rs.getLong(1));
		readRow(rs, dl, 2);
		return dl;
	}

	/**
	 * Shared query for whole lots: where is a condition fragment whose ? markers are filled by
	 * params in order. Rows come sorted by CODE then SEQUENCENUMBER, so a caller that keeps only
	 * the first row gets the lowest code.
	 */
	private ArrayList<DeliveryLoad> select(String where, Object... params) throws ServerArchipelException {
		return BillingSql.list("select DELIVERYLOAD_ID, " + COLUMNS + " from DELIVERYLOAD where " + where + " order by CODE, SEQUENCENUMBER", this::readWithID, params);
	}

	/**
	 * Converts the long date callers pass into the Date bound against DELIVERYDATE.
	 */
	private static Date date(long date) {
		return ABSDateUtils.fromLongToDate(date);
	}

	/**
	 * Returns complete open lots of the date, not only their codes.
	 */
	public ArrayList<DeliveryLoad> getDeliveryLoadCodesInProgress(long deliveryDate) throws ServerArchipelException {
		return select("DELIVERYDATE = ? and STATUS = ?", date(deliveryDate), OPEN);
	}

	/**
	 * Sequence numbers of the open lots with the given code on the date, sorted as the column
	 * sorts.
	 */
	public ArrayList<String> getDeliveryLoadSequenceNumberInProgress(long deliveryDate, String code) throws ServerArchipelException {
		return BillingSql.list("select SEQUENCENUMBER from DELIVERYLOAD where DELIVERYDATE = ? and CODE = ? and STATUS = ? order by SEQUENCENUMBER",
				rs -> rs.getString(1), date(deliveryDate), code, OPEN);
	}

	/** True when an open lot of the delivery point for the date still expects items of the wearer inventory. */
	public boolean existsOpenLot(long deliveryDate, long deliveryPointID, long wearerInventoryID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from DELIVERYLOAD DL, DELIVERYLOADDETAIL DLD where DLD.DELIVERYLOAD_ID = DL.DELIVERYLOAD_ID and DL.DELIVERYDATE = ?"
				+ " and DL.DELIVERYPOINT_ID = ? and DLD.WEARERINVENTORY_ID = ? and DL.STATUS = ?", date(deliveryDate), deliveryPointID, wearerInventoryID, OPEN);
	}

	/**
	 * The update runs whatever the lot's current status; the user is taken from getSysUserID and
	 * the timestamp is the current time.
	 */
	public void closeLot(long deliveryLoadID) throws ServerArchipelException {
		BillingSql.update("update DELIVERYLOAD set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYLOAD_ID = ?",
				CLOSED, getSysUserID(), new Timestamp(System.currentTimeMillis()), deliveryLoadID);
	}

	/** Fills the detail rows of the delivery load through the database package that builds them. */
	public void callInitializeDeliveryLoad(long deliveryLoadID) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// JDBC escape syntax for a stored procedure call with the lot ID as its one IN
			// parameter.
			stmt = Transaction.getConnection().prepareCall("{call PACK_DELIVERYLOAD.INITIALIZEDELIVERYLOAD(?)}");
			stmt.setLong(1, deliveryLoadID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The lots matching the monitor's filter: delivery period, customer and delivery point (-1: any) and status (0: any). */
	public List<DeliveryLoad> getDeliveryLotList(DTODeliveryLotMonitor dto) throws ServerArchipelException {
		// Each filter value is bound twice, once for its wildcard test and once for the column.
		// For example, customer ID -1 makes (-1 = -1 or ...) true and keeps every customer, while
		// 42 leaves CUSTOMER_ID = 42. BETWEEN includes both the from and the to date.
		return select("DELIVERYDATE between ? and ? and (? = -1 or CUSTOMER_ID = ?) and (? = -1 or DELIVERYPOINT_ID = ?) and (? = 0 or STATUS = ?)",
				dto.getFromDate(), dto.getToDate(), dto.getCustomerID(), dto.getCustomerID(), dto.getDeliveryPointID(), dto.getDeliveryPointID(), dto.getStatus(), dto.getStatus());
	}

	/**
	 * Distinct customers with any lot on the date, whatever its status, filled with number and
	 * name and sorted by customer number.
	 */
	public ArrayList<Customer> getDeliveryLoadCustomers(long deliveryDate) throws ServerArchipelException {
		return BillingSql.list("select distinct C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from DELIVERYLOAD DL, CUSTOMER C where C.CUSTOMER_ID = DL.CUSTOMER_ID and DL.DELIVERYDATE = ?"
				+ " order by C.CUSTOMERNUMBER", rs -> {
					Customer c = new Customer(rs.getLong(1));
					c.setNumber(rs.getLong(2));
					c.setName(rs.getString(3));
					return c;
				}, date(deliveryDate));
	}

	/**
	 * Only the delivery point IDs are filled, one per distinct point with a lot of the customer on
	 * the date.
	 */
	public ArrayList<DeliveryPoint> getDeliveryPointsForCustomer(long deliveryDate, long customerID) throws ServerArchipelException {
		return BillingSql.list("select distinct DELIVERYPOINT_ID from DELIVERYLOAD where DELIVERYDATE = ? and CUSTOMER_ID = ? order by DELIVERYPOINT_ID",
				rs -> new DeliveryPoint(rs.getLong(1)), date(deliveryDate), customerID);
	}

	/**
	 * No status filter, so open and closed lots are both returned.
	 */
	public ArrayList<DeliveryLoad> getDeliveryLoadCodes(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
		return select("DELIVERYDATE = ? and CUSTOMER_ID = ? and DELIVERYPOINT_ID = ?", date(deliveryDate), customerID, deliveryPointID);
	}

	/** The delivery load itself; its details for the temporary garment assignment are read through PDDeliveryLoadDetail. */
	public DeliveryLoad getDeliveryLoadDetailsForTempGarmentAssignment(long deliveryLoadID) throws ServerArchipelException {
		// Looked up by key, so there is at most one row; an unknown ID returns null.
		ArrayList<DeliveryLoad> loads = select("DELIVERYLOAD_ID = ?", deliveryLoadID);
		return loads.isEmpty() ? null : loads.get(0);
	}

	/** The delivery load with its customer and delivery point. */
	public DeliveryLoad getDeliveryLoadCustomerDetails(long deliveryLoadID) throws ServerArchipelException {
		// Same query as the lookup it delegates to; the customer and delivery point carry only
		// their IDs, as readRow builds them.
		return getDeliveryLoadDetailsForTempGarmentAssignment(deliveryLoadID);
	}

	/** True when the load's detail matching the item's product and size has all its quantity scanned. */
	public boolean isAllQuantityDelivered(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
		// Negates the existence of a matching detail whose quantity exceeds its scan count. For
		// example, a detail with quantity 3 and 3 scans fails 3 > 3, so no row is found and the
		// result is true. The result is also true when no detail matches the item's product and
		// size at all, and with several matching details it is true only when all of them are
		// full.
		return !BillingSql.exists("select 1 from DELIVERYLOADDETAIL DLD, WEARERINVENTORY WI, UNIQUEITEM UI where DLD.DELIVERYLOAD_ID = ? and UI.UNIQUEITEM_ID = ?"
				+ " and WI.WEARERINVENTORY_ID = DLD.WEARERINVENTORY_ID and WI.PRODUCT_ID = UI.PRODUCT_ID and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " and DLD.TODELIVERQUANTITY > " + SCANNED, deliveryLoadID, uniqueItemID);
	}

	/** True when no detail of the load still expects items. */
	public boolean isDeliveryLoadCompleted(long deliveryLoadID) throws ServerArchipelException {
		// A load with no detail rows counts as completed.
		return !BillingSql.exists("select 1 from DELIVERYLOADDETAIL DLD where DLD.DELIVERYLOAD_ID = ? and DLD.TODELIVERQUANTITY > " + SCANNED, deliveryLoadID);
	}

	/** The open load whose details already hold a scan of the item, or null. */
	public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
		// When several open loads hold a scan of the item, the first by code and sequence number
		// is returned.
		ArrayList<DeliveryLoad> loads = select("STATUS = ? and DELIVERYLOAD_ID in (select DLD.DELIVERYLOAD_ID from DELIVERYLOADDETAIL DLD, DELIVERYLOADDETAILSCAN DLDS"
				+ " where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID and DLDS.UNIQUEITEM_ID = ?)", OPEN, uniqueItemID);
		return loads.isEmpty() ? null : loads.get(0);
	}

	/** The open load with a detail for the wearer inventory, or null. */
	public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID) throws ServerArchipelException {
		ArrayList<DeliveryLoad> loads = select("STATUS = ? and DELIVERYLOAD_ID in (select DLD.DELIVERYLOAD_ID from DELIVERYLOADDETAIL DLD where DLD.WEARERINVENTORY_ID = ?)",
				OPEN, wearerInventoryID);
		return loads.isEmpty() ? null : loads.get(0);
	}

	/** True when the open load detail of the wearer inventory still expects more items than scanned, the item itself not counted. */
	public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException {
		// Scans of the item itself are left out of the count, so re-checking an item already
		// scanned on the detail does not count against it. For example, quantity 2 with scans of
		// this item and one other gives a count of 1, and 2 > 1 makes the result true. Any open
		// load with such a detail is enough.
		return BillingSql.exists("select 1 from DELIVERYLOADDETAIL DLD, DELIVERYLOAD DL where DL.DELIVERYLOAD_ID = DLD.DELIVERYLOAD_ID and DL.STATUS = ? and DLD.WEARERINVENTORY_ID = ?"
				+ " and DLD.TODELIVERQUANTITY > (select count(*) from DELIVERYLOADDETAILSCAN DLDS where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID and DLDS.UNIQUEITEM_ID <> ?)",
				OPEN, wearerInventoryID, uniqueItemID);
	}

	/** Closes the load once no detail expects items any more; an incomplete load stays open. */
	public void updateDeliveryLoadStatus(long deliveryLoadID) throws ServerArchipelException {
		// Completion is checked first so an incomplete load keeps its OPEN status; the check and
		// the update run as separate statements.
		if (isDeliveryLoadCompleted(deliveryLoadID)) {
			closeLot(deliveryLoadID);
		}
	}
}
