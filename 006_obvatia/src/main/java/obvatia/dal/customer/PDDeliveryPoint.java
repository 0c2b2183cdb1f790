/*
 * Persists delivery points and answers the lookups around them: by customer and code, by
 * department, distribution point or wearer employment, by number ranges, and the GPS coordinates
 * used for route work. Single-row create, store and load go through the inherited
 * PersistenceDelegate flow, with bind and readDataIntoObject sharing the TABLE_FIELDS column
 * order. Most list queries run through select, which binds values by position and turns each row
 * into a DeliveryPoint with readRow; first reduces such a list to its first element. The remaining
 * queries use the BillingSql helpers, and loadDetails adds opening hours through
 * PDDeliveryPointOpeningHour.
 */
package obvatia.dal.customer;

import obvatia.dal.billing.BillingSql;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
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
public class PDDeliveryPoint extends PersistenceDelegate<DeliveryPoint> {

	public PDDeliveryPoint() {
		TABLE_FIELDS = "DELIVERYPOINT_ID, CODE, DESCRIPTION, ACTIVE, CUSTOMER_ID, DELIVERYADDRESS_ID, BREAKSTARTTIME, BREAKENDTIME, SIGNATUREBARCODE, SORTADDRESS, CONSIGNMENTNOTETOEMAIL, GPSLATITUDE, GPSLONGITUDE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
		CREATE = "insert into DELIVERYPOINT (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update DELIVERYPOINT set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, CUSTOMER_ID = ?, DELIVERYADDRESS_ID = ?, BREAKSTARTTIME = ?, BREAKENDTIME = ?, SIGNATUREBARCODE = ?, SORTADDRESS = ?, CONSIGNMENTNOTETOEMAIL = ?, GPSLATITUDE = ?, GPSLONGITUDE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ?";
		REMOVE = "delete from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT where DELIVERYPOINT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
		// The id comes from getTableNextID before the insert and is parameter 1; bind then fills
		// parameters 2 to 15.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
		// bind fills the 14 set parameters of STORE and returns 15 for the id in the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raise an SQLException with vendor code 1403, the same as loadInfo
			// when the row is missing.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, DeliveryPoint obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		// Customer and delivery address are optional; a missing one is written as a NUMERIC NULL,
		// which readDataIntoObject reads back as null through wasNull.
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getDeliveryAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDeliveryAddress().getID());
		}
		stmt.setTime(idx++, obj.getBreakStartTime());
		stmt.setTime(idx++, obj.getBreakEndTime());
		stmt.setString(idx++, obj.getSignatureBarcode());
		stmt.setString(idx++, obj.getSortAddress());
		// Flags are stored as 'Y' or 'N' and read back as true only for 'Y'.
		stmt.setString(idx++, obj.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setString(idx++, obj.getGpsLatitude());
		stmt.setString(idx++, obj.getGpsLongitude());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryPoint obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, DeliveryPoint obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		// getLong yields 0 for NULL, so wasNull decides between null and a reference. The Customer
		// and Address objects hold only their ids, which is why
		// getDeliveryPointWithDeliveryAddressDetails loads the address with genericLoadInfo.
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long deliveryAddressID = rs.getLong(idx++);
		obj.setDeliveryAddress(rs.wasNull() ? null : new Address(deliveryAddressID));
		obj.setBreakStartTime(rs.getTime(idx++));
		obj.setBreakEndTime(rs.getTime(idx++));
		obj.setSignatureBarcode(rs.getString(idx++));
		obj.setSortAddress(rs.getString(idx++));
		obj.setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
		obj.setGpsLatitude(rs.getString(idx++));
		obj.setGpsLongitude(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is DELIVERYPOINT_ID.
	 */
	private DeliveryPoint readRow(ResultSet rs) throws SQLException {
		DeliveryPoint obj = new DeliveryPoint(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The delegate through which loadDetails reads the opening hours.
	 */
	private PDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;

	@Override
	public void loadDetails(DeliveryPoint deliveryPoint) throws ServerArchipelException {
		// Sets on the point the list loadAll returns for its id, in place of whatever opening
		// hours it held.
		deliveryPoint.setOpeningHours(pdDeliveryPointOpeningHour.loadAll(deliveryPoint.getID()));
	}

	/**
	 * values are bound to placeholders 1, 2, ... in order through setObject. The SQL must select
	 * the columns in TABLE_FIELDS order with the id first, because readRow reads them that way.
	 * Failures go to ExceptionHandlerServer.handle, and the statement is closed in finally either
	 * way.
	 */
	private List<DeliveryPoint> select(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryPoint> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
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

	private DeliveryPoint first(List<DeliveryPoint> deliveryPoints) {
		return deliveryPoints.isEmpty() ? null : deliveryPoints.get(0);
	}

	/**
	 * The id of the customer's delivery point with the code, or -1.
	 */
	public long existsDeliveryPoint(long customerID, String code) throws ServerArchipelException {
		// The query has no order by, so if the customer has two points with the same code, the
		// database decides which id is returned.
		DeliveryPoint deliveryPoint = first(select("select " + getTableFields("DP") + " from DELIVERYPOINT DP where DP.CUSTOMER_ID = ? and DP.CODE = ?", customerID, code));
		return deliveryPoint == null ? -1 : deliveryPoint.getID();
	}

	/**
	 * True when the delivery point serves a distribution point of the customer in the department
	 * and distribution point number ranges.
	 */
	public boolean existsDeliveryPointForDistributionPoints(long deliveryPointID, long customerID, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo) throws ServerArchipelException {
		// The parameters arrive with the department range first, while getDeliveryPointsInRange
		// takes the distribution point range first, hence the reordering; contains compares the
		// boxed id with the Long values in the list.
		return getDeliveryPointsInRange(customerID, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode).contains(deliveryPointID);
	}

	/**
	 * The delivery points of the customer's distribution points whose numbers, and whose
	 * departments' numbers, lie in the ranges; a bound of -1 leaves that side open.
	 */
	public List<Long> getDeliveryPointsInRange(long customerID, long minDistributionPointNo, long maxDistributionPointNo, long minDepartmentCode,
			long maxDepartmentCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<>();
		try {
			// Each bound is used twice: once in the "? = -1" test, which switches its condition
			// off, and once in the comparison. distinct keeps a delivery point once when several
			// of its distribution points match.
			stmt = con.prepareStatement("select distinct DIP.DELIVERYPOINT_ID from DISTRIBUTIONPOINT DIP join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
					+ " where D.CUSTOMER_ID = ? and DIP.DELIVERYPOINT_ID is not null "
					+ " and (? = -1 or DIP.DISTRIBUTIONPOINTNUMBER >= ?) and (? = -1 or DIP.DISTRIBUTIONPOINTNUMBER <= ?) "
					+ " and (? = -1 or D.DEPARTMENTNUMBER >= ?) and (? = -1 or D.DEPARTMENTNUMBER <= ?)");
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// Binds in SQL order: the customer at 1, the minimum and maximum distribution point
			// numbers at 2 to 5, and the minimum and maximum department numbers at 6 to 9.
			// Example: a minimum of 10 and a maximum of -1 for distribution points select numbers
			// from 10 up, with no upper limit.
			for (long bound : new long[] { minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode }) {
				stmt.setLong(idx++, bound);
				stmt.setLong(idx++, bound);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The active delivery points of the distribution points of the department.
	 */
	public List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException {
		return select("select " + getTableFields("DP") + " from DELIVERYPOINT DP where DP.ACTIVE = 'Y' and DP.DELIVERYPOINT_ID in "
				+ " (select DIP.DELIVERYPOINT_ID from DISTRIBUTIONPOINT DIP where DIP.DEPARTMENT_ID = ?) order by DP.CODE", departmentID);
	}

	/**
	 * The delivery point of the distribution point, or null.
	 */
	public DeliveryPoint getDeliveryPointForDistribPoint(long distributionPointID) throws ServerArchipelException {
		return first(select("select " + getTableFields("DP") + " from DELIVERYPOINT DP join DISTRIBUTIONPOINT DIP on DIP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID where DIP.DISTRIBUTIONPOINT_ID = ?", distributionPointID));
	}

	/**
	 * The delivery point of the wearer employment, or null.
	 */
	public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		return first(select("select " + getTableFields("DP") + " from DELIVERYPOINT DP join WEAREREMPLOYMENT WE on WE.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID where WE.WEAREREMPLOYMENT_ID = ?", wearerEmploymentID));
	}

	/**
	 * The first active delivery point of the customer with its delivery address, for the route
	 * planning export; null when it has none.
	 */
	public DeliveryPoint getDeliveryPointForRoutePlanningInfoExport(long customerID) throws ServerArchipelException {
		// Only the active point with the lowest code is kept, and its address is loaded only when
		// it has one.
		DeliveryPoint deliveryPoint = first(select("select " + getTableFields("DP") + " from DELIVERYPOINT DP where DP.CUSTOMER_ID = ? and DP.ACTIVE = 'Y' order by DP.CODE", customerID));
		if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null) {
			genericLoadInfo(deliveryPoint.getDeliveryAddress());
		}
		return deliveryPoint;
	}

	/**
	 * The delivery point with its delivery address loaded, or null.
	 */
	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
		DeliveryPoint deliveryPoint = first(select("select " + getTableFields("DP") + " from DELIVERYPOINT DP where DP.DELIVERYPOINT_ID = ?", deliveryPointID));
		if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null) {
			genericLoadInfo(deliveryPoint.getDeliveryAddress());
		}
		return deliveryPoint;
	}

	/**
	 * The customer's first delivery point (lowest code).
	 * @throws ExhaustedResultSetException when the customer has none
	 */
	public DeliveryPoint getFirstDEliveryPoint(long customerID) throws ServerArchipelException {
		// Ordered by code, so first gives the point with the lowest code; the exception message
		// comes from the resource bundle key "No_data_found".
		DeliveryPoint deliveryPoint = first(select("select " + getTableFields("DP") + " from DELIVERYPOINT DP where DP.CUSTOMER_ID = ? order by DP.CODE", customerID));
		if (deliveryPoint == null) {
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		}
		return deliveryPoint;
	}

	/**
	 * The ids of the customer's delivery points.
	 */
	public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		// Full rows are read only to take their ids, which come out in code order.
		for (DeliveryPoint deliveryPoint : select("select " + getTableFields("DP") + " from DELIVERYPOINT DP where DP.CUSTOMER_ID = ? order by DP.CODE", customerID)) {
			result.add(deliveryPoint.getID());
		}
		return result;
	}

	/** The active delivery points of the customers. */
	public List<DeliveryPoint> getAllDeliveryPointsForRA(List<Long> customerIDs) throws ServerArchipelException {
		// With no ids, an empty list is returned without running a query.
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// BillingSql.marks supplies the placeholders for the in-list, and the ids are bound from
		// the array in list order; readRow needs TABLE_FIELDS to start with the id.
		return BillingSql.list("select " + TABLE_FIELDS + " from DELIVERYPOINT where ACTIVE = 'Y' and CUSTOMER_ID in (" + BillingSql.marks(customerIDs) + ")",
				this::readRow, customerIDs.toArray());
	}

	/** Hands the delivery points of a contact person who was replaced to the new contact person. */
	public void updateDeliveryPointForReplacedPerson(long replacedContactPersonID, long newContactPersonID) throws ServerArchipelException {
		// Every point of the replaced contact person moves in one statement; when none match,
		// nothing changes and no error is raised.
		BillingSql.update("update DELIVERYPOINT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", newContactPersonID, replacedContactPersonID);
	}

	/**
	 * Stores the coordinates the driver recorded (string values 1 and 2 of the transaction: latitude
	 * and longitude) on the delivery point, or on the visit address of the customer when no delivery point is given (-1).
	 */
	public void updateGPSCoordinates(long deliveryPointID, long customerID, RouteTransaction gpsTransaction) throws ServerArchipelException {
		// A positive delivery point id wins. Otherwise a positive customer id updates the visit
		// address found through CUSTOMER, and when neither id is positive nothing is written.
		// Example: (-1, 42, tx) sets the coordinates on the visit address of customer 42.
		if (deliveryPointID > 0) {
			BillingSql.update("update DELIVERYPOINT set GPSLATITUDE = ?, GPSLONGITUDE = ? where DELIVERYPOINT_ID = ?", gpsTransaction.getStringValue1(),
					gpsTransaction.getStringValue2(), deliveryPointID);
		} else if (customerID > 0) {
			BillingSql.update("update ADDRESS set LATITUDE = ?, LONGITUDE = ? where ADDRESS_ID = (select VISITADDRESS_ID from CUSTOMER where CUSTOMER_ID = ?)",
					gpsTransaction.getStringValue1(), gpsTransaction.getStringValue2(), customerID);
		}
	}

	/** Reads the stored coordinates of the delivery point into it. */
	public void loadGPSInfo(DeliveryPoint deliveryPoint) throws ServerArchipelException {
		// Only the two coordinate columns are read; the point's other fields stay as they are.
		String[] gps = BillingSql.first("select GPSLATITUDE, GPSLONGITUDE from DELIVERYPOINT where DELIVERYPOINT_ID = ?",
				rs -> new String[] { rs.getString(1), rs.getString(2) }, deliveryPoint.getID());
		// When the query gives no row, the point keeps the coordinates it already had.
		if (gps != null) {
			deliveryPoint.setGpsLatitude(gps[0]);
			deliveryPoint.setGpsLongitude(gps[1]);
		}
	}
}
