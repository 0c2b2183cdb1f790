/*
 * Maps DELIVERYLOADDETAIL rows to DeliveryLoadDetail objects. Each row is a line of a delivery
 * load that names a wearer inventory line, a quantity to deliver, a sort position and an optional
 * route. readRow and bindRow hold the column order used by the CREATE, STORE, LOAD and REMOVE
 * statements and by getCollection. The scan-side queries pick the detail that should take a
 * scanned unique item, matching it by its wearer inventory line or by that line's product and
 * size; a detail counts as open while TODELIVERQUANTITY exceeds its count of
 * DELIVERYLOADDETAILSCAN rows. registerTemporaryAssignment adds such a scan row, which lowers the
 * open quantity the other queries see, and records the item against a wearer employment.
 */
package obvatia.dal.scan;

import obvatia.bl.delivery.Route;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.DeliveryLoad;
import obvatia.bl.scan.DeliveryLoadDetail;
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
import obvatia.util.ABSDateUtils;
import java.util.List;

@Repository
public class PDDeliveryLoadDetail extends PersistenceDelegate<DeliveryLoadDetail> {

	/**
	 * Seven columns; readRow, bindRow, STORE and the D.-prefixed queries all depend on this order.
	 */
	private static final String COLUMNS = "DELIVERYLOAD_ID, WEARERINVENTORY_ID, TODELIVERQUANTITY, SORTPOSITION, ROUTE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDDeliveryLoadDetail() {
		// Eight placeholders: the new DELIVERYLOADDETAIL_ID followed by the seven columns.
		CREATE = "insert into DELIVERYLOADDETAIL (DELIVERYLOADDETAIL_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		// bindRow from 1 ends at 8, the marker of the WHERE key.
		STORE = "update DELIVERYLOADDETAIL set DELIVERYLOAD_ID = ?, WEARERINVENTORY_ID = ?, TODELIVERQUANTITY = ?, SORTPOSITION = ?, ROUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYLOADDETAIL_ID = ?";
		LOAD = "select " + COLUMNS + " from DELIVERYLOADDETAIL where DELIVERYLOADDETAIL_ID = ?";
		REMOVE = "delete from DELIVERYLOADDETAIL where DELIVERYLOADDETAIL_ID = ?";
	}

	@Override
	public ArrayList<DeliveryLoadDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryLoadDetail> list = new ArrayList<>();
		try {
			// 0 = 0 lets any criteria clause follow with " and "; the ID is column 1, so readRow
			// starts at 2 below.
			String sqlStatement = "select DELIVERYLOADDETAIL_ID, " + COLUMNS + " from DELIVERYLOADDETAIL where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by DELIVERYLOADDETAIL_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryLoadDetail obj = new DeliveryLoadDetail(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The connection from Transaction is left open; only the statement resources are
			// released.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Without this check the bare id would become ID. Examples: wearerInventory.id gives
		// WEARERINVENTORY_ID, route.id gives ROUTE_ID.
		if ("id".equals(property)) {
			return "DELIVERYLOADDETAIL_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoadDetail obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An ID with no row raises an SQLException instead of returning an empty object.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, DeliveryLoadDetail obj, int idx) throws SQLException {
		// The delivery load and wearer inventory are built from getLong even when the column is
		// NULL, which reads as 0.
		obj.setDeliveryLoad(new DeliveryLoad(rs.getLong(idx++)));
		obj.setWearerInventory(new WearerInventory(rs.getLong(idx++)));
		obj.setToDeliverQuantity(rs.getInt(idx++));
		obj.setSortPosition(rs.getString(idx++));
		// wasNull must follow this getLong directly, since it reports on the last column read. It
		// turns a NULL ROUTE_ID into a null route instead of a route with ID 0.
		long routeID = rs.getLong(idx++);
		obj.setRoute(rs.wasNull() ? null : new Route(routeID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Null references bind SQL NULL through setObject with Types.NUMERIC; TIMESTAMP is always set
	 * to now and SYSTEMUSER_ID to the caller's user.
	 */
	private int bindRow(PreparedStatement stmt, DeliveryLoadDetail obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getDeliveryLoad() != null ? (Object) obj.getDeliveryLoad().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWearerInventory() != null ? (Object) obj.getWearerInventory().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getToDeliverQuantity());
		stmt.setString(idx++, obj.getSortPosition());
		stmt.setObject(idx++, obj.getRoute() != null ? (Object) obj.getRoute().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoadDetail obj, long sysUserID) throws Exception {
		// The new key goes into marker 1 and is returned; bindRow then fills markers 2 to 8.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYLOADDETAIL");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoadDetail obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID does not exist.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private DeliveryLoadDetail readWithID(ResultSet rs) throws SQLException {
		DeliveryLoadDetail d = new DeliveryLoadDetail(rs.getLong(1));
		readRow(rs, d, 2);
		return d;
	}

	public List<DeliveryLoadDetail> getDeliveryLoadDetails(long deliveryLoadID) throws ServerArchipelException {
		// All details of the load, in SORTPOSITION order, whatever their scanned quantity.
		return BillingSql.list("select DELIVERYLOADDETAIL_ID, " + COLUMNS + " from DELIVERYLOADDETAIL where DELIVERYLOAD_ID = ? order by SORTPOSITION", this::readWithID, deliveryLoadID);
	}

	/**
	 * The details of the lots of the delivery date that expect the item with the ID code, for
	 * the lot code and sequence number when given (null or empty: any).
	 */
	public List<DeliveryLoadDetail> getDeliveryLots(String idCode, long deliveryDate, String deliveryLotCode, String sequenceNumber) throws ServerArchipelException {
		// Null arguments become an empty string, so null and empty are bound as one value. Each is
		// bound twice, once for the wildcard test and once for the column comparison.
		String lot = deliveryLotCode != null ? deliveryLotCode : "";
		String sequence = sequenceNumber != null ? sequenceNumber : "";
		// The replace prefixes every column after the first with the detail alias, and the literal
		// D. covers the first. For example, "DELIVERYLOAD_ID, WEARERINVENTORY_ID" becomes
		// "D.DELIVERYLOAD_ID, D.WEARERINVENTORY_ID"; the prefix is needed because DELIVERYLOAD
		// shares names such as DELIVERYLOAD_ID and TIMESTAMP. Details match the item found by
		// PRIMARYID through product and size, and scanned quantity is not checked.
		return BillingSql.list("select D.DELIVERYLOADDETAIL_ID, D." + COLUMNS.replace(", ", ", D.") + " from DELIVERYLOADDETAIL D, DELIVERYLOAD DL, WEARERINVENTORY WI, UNIQUEITEM UI"
				+ " where DL.DELIVERYLOAD_ID = D.DELIVERYLOAD_ID and DL.DELIVERYDATE = ? and WI.WEARERINVENTORY_ID = D.WEARERINVENTORY_ID and UI.PRIMARYID = ?"
				+ " and WI.PRODUCT_ID = UI.PRODUCT_ID and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID and (? = '' or DL.CODE = ?) and (? = '' or DL.SEQUENCENUMBER = ?)"
				+ " order by DL.CODE, DL.SEQUENCENUMBER, D.SORTPOSITION", this::readWithID,
				ABSDateUtils.fromLongToDate(deliveryDate), idCode, lot, lot, sequence, sequence);
	}

	/** The detail of the load expecting the item (same product and size) that still has quantity open, or null. */
	public DeliveryLoadDetail getDeliveryLoadDetailForConfirmSortPosition(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
		// Of several open matching details, the lowest SORTPOSITION wins. For example, details at
		// positions 01 (2 of 2 scanned) and 02 (1 of 3) yield the one at 02; when all are full the
		// result is null.
		return BillingSql.first("select D.DELIVERYLOADDETAIL_ID, D." + COLUMNS.replace(", ", ", D.") + " from DELIVERYLOADDETAIL D, WEARERINVENTORY WI, UNIQUEITEM UI"
				+ " where D.DELIVERYLOAD_ID = ? and UI.UNIQUEITEM_ID = ? and WI.WEARERINVENTORY_ID = D.WEARERINVENTORY_ID and WI.PRODUCT_ID = UI.PRODUCT_ID"
				+ " and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID and D.TODELIVERQUANTITY > (select count(*) from DELIVERYLOADDETAILSCAN S where S.DELIVERYLOADDETAIL_ID = D.DELIVERYLOADDETAIL_ID)"
				+ " order by D.SORTPOSITION", this::readWithID, deliveryLoadID, uniqueItemID);
	}

	public long getRouteIDForDeliveryLoadDetail(long deliveryLoadDetailID) throws ServerArchipelException {
		// Reads the single ROUTE_ID of the detail; what comes back for a missing detail or a NULL
		// route is decided by BillingSql.longValue.
		return BillingSql.longValue("select ROUTE_ID from DELIVERYLOADDETAIL where DELIVERYLOADDETAIL_ID = ?", deliveryLoadDetailID);
	}

	/**
	 * The detail of the load for the wearer employment's inventory line of the item's product and
	 * size that still has quantity open, or null.
	 */
	public DeliveryLoadDetail getOpenDeliveryLoadDetailForWearerEmployment(long deliveryLoadID, long wearerEmploymentID, long uniqueItemID) throws ServerArchipelException {
		// Same open-quantity and product-and-size rule as
		// getDeliveryLoadDetailForConfirmSortPosition, narrowed to inventory lines of the one
		// wearer employment.
		return BillingSql.first("select D.DELIVERYLOADDETAIL_ID, D." + COLUMNS.replace(", ", ", D.") + " from DELIVERYLOADDETAIL D, WEARERINVENTORY WI, UNIQUEITEM UI"
				+ " where D.DELIVERYLOAD_ID = ? and WI.WEAREREMPLOYMENT_ID = ? and UI.UNIQUEITEM_ID = ? and WI.WEARERINVENTORY_ID = D.WEARERINVENTORY_ID"
				+ " and WI.PRODUCT_ID = UI.PRODUCT_ID and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " and D.TODELIVERQUANTITY > (select count(*) from DELIVERYLOADDETAILSCAN S where S.DELIVERYLOADDETAIL_ID = D.DELIVERYLOADDETAIL_ID)"
				+ " order by D.SORTPOSITION", this::readWithID, deliveryLoadID, wearerEmploymentID, uniqueItemID);
	}

	/**
	 * Registers the pool item as delivered on the detail of the load and assigns it temporarily
	 * to the wearer employment from now (an open assignment until the garment comes back).
	 */
	public void registerTemporaryAssignment(long deliveryLoadDetailID, long uniqueItemID, long wearerEmploymentID) throws ServerArchipelException {
		// One timestamp serves as scan time, issue date and audit timestamp, so both rows carry
		// the same moment.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The scan row is inserted first. From then on the detail's scan count is one higher, so
		// the open-quantity queries see one item fewer outstanding.
		BillingSql.update("insert into DELIVERYLOADDETAILSCAN (DELIVERYLOADDETAILSCAN_ID, DELIVERYLOADDETAIL_ID, UNIQUEITEM_ID, SCANTIMESTAMP) values (?, ?, ?, ?)",
				getTableNextID("DELIVERYLOADDETAILSCAN"), deliveryLoadDetailID, uniqueItemID, now);
		// ISSUETOWEARERDATE is the same now, and the assignment row gets its key from
		// getTableNextID like the scan row.
		BillingSql.update("insert into WEARERTEMPASSIGNMENT (WEARERTEMPASSIGNMENT_ID, UNIQUEITEM_LINK_ID, WEAREREMPLOYMENT_ID, ISSUETOWEARERDATE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?)", getTableNextID("WEARERTEMPASSIGNMENT"), uniqueItemID, wearerEmploymentID, now, getSysUserID(), now);
	}

	/**
	 * The detail of the load for the item: the one of its wearer inventory line, else one of the
	 * same product and size still open; null when neither exists.
	 */
	public DeliveryLoadDetail getDeliveryLoadDetailByDeliveryLoadAndUniqueItem(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
		// First choice: a detail on the item's own wearer inventory line, with no check of open
		// quantity; when there are several, the lowest SORTPOSITION is taken.
		DeliveryLoadDetail detail = BillingSql.first("select D.DELIVERYLOADDETAIL_ID, D." + COLUMNS.replace(", ", ", D.") + " from DELIVERYLOADDETAIL D, UNIQUEITEM UI"
				+ " where D.DELIVERYLOAD_ID = ? and UI.UNIQUEITEM_ID = ? and D.WEARERINVENTORY_ID = UI.WEARERINVENTORY_ID order by D.SORTPOSITION",
				this::readWithID, deliveryLoadID, uniqueItemID);
		// Fallback: the first open detail of the same product and size, or null.
		return detail != null ? detail : getDeliveryLoadDetailForConfirmSortPosition(deliveryLoadID, uniqueItemID);
	}

	/** @return whether the load has a detail for the wearer inventory line that still has quantity open */
	public boolean acceptUniqueItemForOutscan(long deliveryLoadID, long wearerInventoryID) throws ServerArchipelException {
		// A detail whose quantity is fully scanned fails the comparison, so it does not accept the
		// item.
		return BillingSql.exists("select 1 from DELIVERYLOADDETAIL D where D.DELIVERYLOAD_ID = ? and D.WEARERINVENTORY_ID = ?"
				+ " and D.TODELIVERQUANTITY > (select count(*) from DELIVERYLOADDETAILSCAN S where S.DELIVERYLOADDETAIL_ID = D.DELIVERYLOADDETAIL_ID)",
				deliveryLoadID, wearerInventoryID);
	}
}
