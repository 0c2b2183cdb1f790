/*
 * Persists straight even return records. Each holds an expected and a returned quantity of a
 * product, size and finishing method at a distribution point, with a pick up date, a status of
 * type SR, and optionally a stop and a packing note line. The standard create, store and load
 * follow the fourteen COLUMNS through bindRow and readRow, and the select helper reuses readRow
 * for the many filtered queries. The other methods move records between stops, packing notes and
 * business units by status, turn a route control's outstanding records into DeliveryOrPickUp
 * lines, and write returned quantities back from those lines. Status IDs come from statusID
 * through appServerCache.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.LinkedStrEvenReturn;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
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
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.dal.billing.BillingSql;
import java.util.List;
import java.util.Locale;

@Repository
public class PDStraightEvenReturn extends PersistenceDelegate<StraightEvenReturn> {

	/**
	 * Used by getAllDeliveriesAndPickUps to fill each record's distribution point.
	 */
	private PDDistributionPoint pdDistributionPoint;

	/**
	 * Fourteen columns; CREATE adds the ID for fifteen placeholders, and STORE binds these
	 * fourteen, then the ID as the fifteenth.
	 */
	private static final String COLUMNS = "PICKUPDATE, QTYEXPECTED, DELIVERYSCHEME_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PACKINGNOTELINE_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QTYRETURNED, SIZEDEFINITION_ID, STATUS_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDStraightEvenReturn() {
		CREATE = "insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, " + COLUMNS + ") values (" + getParams(15) + ")";
		STORE = "update STRAIGHTEVENRETURN set PICKUPDATE = ?, QTYEXPECTED = ?, DELIVERYSCHEME_ID = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, PACKINGNOTELINE_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, QTYRETURNED = ?, SIZEDEFINITION_ID = ?, STATUS_ID = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STRAIGHTEVENRETURN_ID = ?";
		LOAD = "select " + COLUMNS + " from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?";
		REMOVE = "delete from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?";
	}

	@Override
	public ArrayList<StraightEvenReturn> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StraightEvenReturn> list = new ArrayList<>();
		try {
			// "0 = 0" lets a criteria clause be appended with " and ", or none at all.
			String sqlStatement = "select STRAIGHTEVENRETURN_ID, " + COLUMNS + " from STRAIGHTEVENRETURN where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by STRAIGHTEVENRETURN_ID");
			if (sqlWhere != null) {
				// Binds only when placeholders were appended.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				StraightEvenReturn obj = new StraightEvenReturn(rs.getLong(1));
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
			// Other properties follow the rule below, so "qtyReturned" maps to QTYRETURNED and
			// "stop.id" to STOP_ID.
			return "STRAIGHTEVENRETURN_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StraightEvenReturn obj) throws Exception {
		ResultSet rs = null;
		try {
			// The caller prepares and closes stmt, and only the result set is closed here. A
			// missing row throws with vendor code 1403, as store does.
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
	int readRow(ResultSet rs, StraightEvenReturn obj, int idx) throws SQLException {
		obj.setPickUpDate(rs.getDate(idx++));
		obj.setQtyExpected(rs.getInt(idx++));
		// Each reference becomes an object holding only its ID. An SQL NULL reads as ID 0 because
		// getLong returns 0, and a null quantity reads as 0 through getInt.
		obj.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		obj.setPackingNoteLine(new PackingNoteLine(rs.getLong(idx++)));
		obj.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setQtyReturned(rs.getInt(idx++));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setStatus(new Status(rs.getLong(idx++)));
		obj.setStop(new Stop(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID, int idx) throws SQLException {
		// The order must match COLUMNS; a swapped pair of like-typed columns would write one value
		// into the other without any error.
		stmt.setDate(idx++, obj.getPickUpDate());
		stmt.setInt(idx++, obj.getQtyExpected());
		// A missing reference is written as SQL NULL of type NUMERIC.
		stmt.setObject(idx++, obj.getDeliveryScheme() != null ? (Object) obj.getDeliveryScheme().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPackingNoteLine() != null ? (Object) obj.getPackingNoteLine().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProcessBusinessUnit() != null ? (Object) obj.getProcessBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQtyReturned());
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStatus() != null ? (Object) obj.getStatus().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStop() != null ? (Object) obj.getStop().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID is the caller's user and TIMESTAMP is the write time, not the values held
		// on obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
		// The ID is taken before the insert and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "STRAIGHTEVENRETURN");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// bindRow returns 15, the placeholder of STRAIGHTEVENRETURN_ID.
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Status type SR: outstanding (10), processed (20), cancelled (30). */
	private long statusID(String code) throws ServerArchipelException {
		// Each call looks the ID up again, passing the JVM's default locale.
		return appServerCache.getStatusID("SR", code, Locale.getDefault());
	}

	private ArrayList<StraightEvenReturn> select(String where, Object... params) throws ServerArchipelException {
		// The replace qualifies every column, so "PICKUPDATE, QTYEXPECTED, …" becomes
		// "SR.PICKUPDATE, SR.QTYEXPECTED, …" once "SR." is put before the first. The ID is column
		// 1, so readRow starts at 2, and params bind to the where clause in order.
		return BillingSql.list("select SR.STRAIGHTEVENRETURN_ID, SR." + COLUMNS.replace(", ", ", SR.") + " from STRAIGHTEVENRETURN SR where " + where, rs -> {
			StraightEvenReturn sr = new StraightEvenReturn(rs.getLong(1));
			readRow(rs, sr, 2);
			return sr;
		}, params);
	}

	/** True when records of the packing note's lines are still outstanding. */
	public boolean checkForOutstandingRecords(long packingNoteID) throws ServerArchipelException {
		// Joins through PACKINGNOTELINE because a record holds only its line, not the note.
		return BillingSql.exists("select 1 from STRAIGHTEVENRETURN SR, PACKINGNOTELINE L where L.PACKINGNOTELINE_ID = SR.PACKINGNOTELINE_ID and L.PACKINGNOTE_ID = ? and SR.STATUS_ID = ?",
				packingNoteID, statusID("10"));
	}

	/** The packing note is deleted: its records lose their packing note line and are outstanding again. */
	public void updateRecordsForDeletedPackingNote(long packingNoteID) throws ServerArchipelException {
		// The subquery finds the records through the note's lines, so this must run while those
		// lines still exist.
		BillingSql.update("update STRAIGHTEVENRETURN set PACKINGNOTELINE_ID = null, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID in"
				+ " (select L.PACKINGNOTELINE_ID from PACKINGNOTELINE L where L.PACKINGNOTE_ID = ?)", statusID("10"), getSysUserID(), new Timestamp(System.currentTimeMillis()), packingNoteID);
	}

	/** The stop with its customer and delivery point only. */
	public Stop getStopMinInfo(long stopID) throws ServerArchipelException {
		// Only these five fields are set; customer, delivery point and route control are objects
		// holding only their IDs.
		return BillingSql.first("select STOP_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, ROUTECONTROL_ID, STOPNUMBER from STOP where STOP_ID = ?", rs -> {
			Stop stop = new Stop(rs.getLong(1));
			stop.setCustomer(new obvatia.bl.customer.Customer(rs.getLong(2)));
			stop.setDeliveryPoint(new DeliveryPoint(rs.getLong(3)));
			stop.setRouteControl(new RouteControl(rs.getLong(4)));
			stop.setStopNumber(rs.getInt(5));
			return stop;
		}, stopID);
	}

	/**
	 * Limits records to the customer's distribution points through their departments. Its one
	 * placeholder is the customer ID, which binds last in every query that appends this clause.
	 */
	private static final String OF_CUSTOMER = " and SR.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D"
			+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)";

	public boolean existsOutstandingStraightEvenReturns(long customerID) throws ServerArchipelException {
		// Any outstanding record of the customer, whatever its stop or date.
		return BillingSql.exists("select 1 from STRAIGHTEVENRETURN SR where SR.STATUS_ID = ?" + OF_CUSTOMER, statusID("10"), customerID);
	}

	/** Outstanding records of the customer picked up at a stop of the route stop. */
	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
		// Binds route stop, status, then customer, matching the placeholder order.
		return BillingSql.exists("select 1 from STRAIGHTEVENRETURN SR, STOP S where S.STOP_ID = SR.STOP_ID and S.ROUTESTOP_ID = ? and SR.STATUS_ID = ?" + OF_CUSTOMER,
				routeStopID, statusID("10"), customerID);
	}

	public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			long deliverySchemeID) throws ServerArchipelException {
		// True only when an outstanding record matches all six keys exactly; none of them acts as
		// a wildcard.
		return BillingSql.exists("select 1 from STRAIGHTEVENRETURN SR where SR.PROCESSBUSINESSUNIT_ID = ? and SR.DISTRIBUTIONPOINT_ID = ? and SR.PRODUCT_ID = ? and SR.SIZEDEFINITION_ID = ?"
				+ " and SR.FINISHINGMETHOD_ID = ? and SR.DELIVERYSCHEME_ID = ? and SR.STATUS_ID = ?", businessUnitID, distributionPointID, productID, sizeDefinitionID, finishingMethodID,
				deliverySchemeID, statusID("10"));
	}

	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
		// Looks at records of every status.
		return BillingSql.exists("select 1 from STRAIGHTEVENRETURN SR, STOP S where S.STOP_ID = SR.STOP_ID and S.ROUTECONTROL_ID = ?", routeControlID);
	}

	/**
	 * The outstanding records of the route control's stops (the stop and distribution point when
	 * > 0), one delivery or pick up each; stops with a no-visit reason are left out unless
	 * allowed, and with checkOnPLPCEndDate so are products whose customer line ended before the
	 * driving date.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stopID, long distributionPointID, boolean allowReasonCodeOnStop, boolean checkOnPLPCEndDate)
			throws ServerArchipelException {
		ArrayList<DeliveryOrPickUp> lines = new ArrayList<>();
		// Each "? <= 0 or …" filter is bound twice with the same value, so 0 or less switches it
		// off. For example, stopID 0 with distributionPointID 55 gives every outstanding record of
		// the route control's stops at point 55.
		String where = "SR.STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?" + (allowReasonCodeOnStop ? "" : " and S.REASONCODE_ID is null") + ")"
				+ " and SR.STATUS_ID = ? and (? <= 0 or SR.STOP_ID = ?) and (? <= 0 or SR.DISTRIBUTIONPOINT_ID = ?)"
				+ (checkOnPLPCEndDate ? " and not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT D, ROUTECONTROL RC where DP.DISTRIBUTIONPOINT_ID = SR.DISTRIBUTIONPOINT_ID"
						+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and PLPC.CUSTOMER_ID = D.CUSTOMER_ID and PLPC.PRODUCT_ID = SR.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = SR.SIZEDEFINITION_ID"
						+ " and PLPC.FINISHINGMETHOD_ID = SR.FINISHINGMETHOD_ID and RC.ROUTECONTROL_ID = ? and PLPC.DATEINACTIVE < RC.DRIVINGDATE)" : "")
				+ " order by SR.STOP_ID, SR.PRODUCT_ID, SR.SIZEDEFINITION_ID";
		// The end-date check adds a seventh placeholder, the route control ID, so the two
		// parameter lists differ only by that last value.
		ArrayList<StraightEvenReturn> records = checkOnPLPCEndDate
				? select(where, routeControl.getID(), statusID("10"), stopID, stopID, distributionPointID, distributionPointID, routeControl.getID())
				: select(where, routeControl.getID(), statusID("10"), stopID, stopID, distributionPointID, distributionPointID);
		for (StraightEvenReturn sr : records) {
			DeliveryOrPickUp line = new DeliveryOrPickUp(sr.getID());
			line.setRouteControl(routeControl);
			// One stop query per record.
			line.setStop(getStopMinInfo(sr.getStop().getID()));
			// Fills the record's distribution point in place before it is handed to the line.
			pdDistributionPoint.loadInfo(sr.getDistributionPoint());
			line.setDistributionPoint(sr.getDistributionPoint());
			line.setProduct(sr.getProduct());
			line.setSizeDefinition(sr.getSizeDefinition());
			line.setFinishingMethod(sr.getFinishingMethod());
			line.setDeliveryScheme(sr.getDeliveryScheme());
			line.setPackingNoteLine(sr.getPackingNoteLine());
			line.setPickUpDate(sr.getPickUpDate());
			line.setQtyExpected(sr.getQtyExpected());
			line.setQtyReturned(sr.getQtyReturned());
			line.setProcessBusinessUnit(sr.getProcessBusinessUnit());
			// Each line carries exactly one linked record, the one it was built from.
			line.getLinkedStrEvenReturnRecords().add(new LinkedStrEvenReturn(sr));
			lines.add(line);
		}
		return lines;
	}

	/** Gives each line the soil count line of its distribution point with the same product, size and finishing method. */
	public ArrayList mixArrayListsSC(ArrayList lines, ArrayList soilCounts) throws ServerArchipelException {
		if (lines == null || soilCounts == null) {
			// Null lines give back null, and null soil counts leave the lines untouched.
			return lines;
		}
		for (Object o : lines) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) o;
			for (Object s : soilCounts) {
				SoilCount soilCount = (SoilCount) s;
				// Points are compared by ID; soil counts without a point or without lines are
				// skipped.
				if (soilCount.getDistributionPoint() == null || line.getDistributionPoint() == null || soilCount.getDistributionPoint().getID() != line.getDistributionPoint().getID()
						|| soilCount.getAllSoilLines() == null) {
					continue;
				}
				for (Object l : soilCount.getAllSoilLines()) {
					SoilCountLine scl = (SoilCountLine) l;
					// Product and size must be set on every line and soil line. Finishing methods
					// match when equal or when either side has none. When several soil lines
					// match, the last one checked stays on the line.
					if (scl.getProduct().getID() == line.getProduct().getID() && scl.getSizeDefinition().getID() == line.getSizeDefinition().getID()
							&& (scl.getFinishingMethod() == null || line.getFinishingMethod() == null || scl.getFinishingMethod().getID() == line.getFinishingMethod().getID())) {
						// Links the soil line back to its count before handing it to the line.
						scl.setSoilCount(soilCount);
						line.setSoilCountLine(scl);
					}
				}
			}
		}
		return lines;
	}

	/** Stores the returned quantities of the lines with a delivery scheme on their records, with the route control's stop. */
	public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList lines) throws ServerArchipelException {
		for (Object o : lines) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) o;
			for (Object r : line.getLinkedStrEvenReturnRecords()) {
				// Every linked record of a line gets the line's returned quantity. A line without
				// a stop binds null, and coalesce then keeps the record's current stop.
				BillingSql.update("update STRAIGHTEVENRETURN set QTYRETURNED = ?, STOP_ID = coalesce(?, STOP_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? where STRAIGHTEVENRETURN_ID = ?",
						line.getQtyReturned(), line.getStop() != null ? line.getStop().getID() : null, getSysUserID(), new Timestamp(System.currentTimeMillis()),
						((LinkedStrEvenReturn) r).getStraightEvenReturnID());
			}
		}
	}

	/** Stores the returned quantities of the lines that only have a packing note line. */
	public void updateAllPNLs(ArrayList lines) throws ServerArchipelException {
		for (Object o : lines) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) o;
			// Updates only the outstanding records of the line's packing note line, all with the
			// same quantity; each line must have a packing note line.
			BillingSql.update("update STRAIGHTEVENRETURN set QTYRETURNED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ? and STATUS_ID = ?", line.getQtyReturned(),
					getSysUserID(), new Timestamp(System.currentTimeMillis()), line.getPackingNoteLine().getID(), statusID("10"));
		}
	}

	/** Puts the customer's outstanding records of the delivery point picked up from the driving date on the stop. */
	public void updateRecordsForStop(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID) throws ServerArchipelException {
		// Null bounds mean no department range.
		updateRecordsForStopPerPlantDepartment(customerID, drivingDate, stopID, deliveryPoint, plantID, null, null);
	}

	/** As updateRecordsForStop, for the distribution points whose packing (plant) department code is in the range when given. */
	public void updateRecordsForStopPerPlantDepartment(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID, String minPackingDepartmentCode,
			String maxPackingDepartmentCode) throws ServerArchipelException {
		// The range applies only when both bounds are given; with either one null it is ignored.
		boolean range = minPackingDepartmentCode != null && maxPackingDepartmentCode != null;
		// The left join keeps departments without a plant department, and "PD.PLANT_ID is null"
		// lets them match any plant; with a range, "PD.CODE between" fails on their null code and
		// drops them. Outstanding records due on or before the driving date move even when already
		// on another stop, since STOP_ID is not tested.
		String sql = "update STRAIGHTEVENRETURN set STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUS_ID = ? and PICKUPDATE <= ? and DISTRIBUTIONPOINT_ID in"
				+ " (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D left join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = D.PLANTDEPARTMENT_ID"
				+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and (? = -1 or DP.DELIVERYPOINT_ID = ?) and (PD.PLANT_ID is null or PD.PLANT_ID = ?)"
				+ (range ? " and PD.CODE between ? and ?" : "") + ")";
		// -1 switches the delivery point filter off, so every delivery point of the customer
		// qualifies.
		long deliveryPointID = deliveryPoint != null ? deliveryPoint.getID() : -1;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (range) {
			// Parameters follow the placeholders: stop, user, time, status, date, customer, the
			// delivery point twice, plant, then the two bounds.
			BillingSql.update(sql, stopID, getSysUserID(), now, statusID("10"), drivingDate, customerID, deliveryPointID, deliveryPointID, plantID, minPackingDepartmentCode,
					maxPackingDepartmentCode);
		} else {
			BillingSql.update(sql, stopID, getSysUserID(), now, statusID("10"), drivingDate, customerID, deliveryPointID, deliveryPointID, plantID);
		}
	}

	/** The records picked up in the period for the customers, departments and distribution points in the number ranges, with the status code. */
	public ArrayList cleanUpPickUpQuantities(Date fromPickUpDate, Date toPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo,
			long minDistributionPointNo, long maxDistributionPointNo, String statusCode) throws ServerArchipelException {
		// Only reads and changes nothing. All number bounds are inclusive, and the status code is
		// resolved through statusID.
		return select("SR.PICKUPDATE between ? and ? and SR.STATUS_ID = ? and SR.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C"
				+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and C.CUSTOMERNUMBER between ? and ? and D.DEPARTMENTNUMBER between ? and ?"
				+ " and DP.DISTRIBUTIONPOINTNUMBER between ? and ?) order by SR.PICKUPDATE", fromPickUpDate, toPickUpDate, statusID(statusCode), minCustomerNo, maxCustomerNo,
				minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo);
	}

	/** Moves the stop's records processed by the one business unit to the other. */
	public void updateRecordsForChangeBU(long stopID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException {
		// Records of any status on that stop move; the stop's records under other units stay where
		// they are.
		BillingSql.update("update STRAIGHTEVENRETURN set PROCESSBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ? and PROCESSBUSINESSUNIT_ID = ?",
				toBusinessUnitID, getSysUserID(), new Timestamp(System.currentTimeMillis()), stopID, fromBusinessUnitID);
	}

	/**
	 * A stop that could not be delivered gives its outstanding returns back: they wait for the
	 * next stop again.
	 */
	public void updateStraightEvenReturnForUndeliverableStop(long stopID) throws ServerArchipelException {
		// Only outstanding records are released; records of other statuses keep the stop.
		BillingSql.update("update STRAIGHTEVENRETURN set STOP_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ? and STATUS_ID = ?", getSysUserID(),
				new Timestamp(System.currentTimeMillis()), stopID, statusID("10"));
	}

	/**
	 * The quantity of the product, size and finishing method still to pick up at the customer on
	 * the date: expected minus returned of the outstanding returns due by then that are not tied
	 * to another stop.
	 */
	public long getQtyToPick(long customerID, long stopID, long productID, long sizeDefinitionID, long finishingMethodID, java.util.Date date)
			throws ServerArchipelException {
		// A null QTYRETURNED counts as 0, and no rows gives 0. Records expecting 10 with 4
		// returned and 5 with none returned sum to 6 + 5 = 11, and a record with more returned
		// than expected lowers the total. The java.util.Date is passed as a java.sql.Date of the
		// same milliseconds.
		return BillingSql.longValue("select coalesce(sum(SR.QTYEXPECTED - coalesce(SR.QTYRETURNED, 0)), 0) from STRAIGHTEVENRETURN SR"
				+ " where SR.STATUS_ID = ? and SR.PRODUCT_ID = ? and SR.SIZEDEFINITION_ID = ? and SR.FINISHINGMETHOD_ID = ? and SR.PICKUPDATE <= ?"
				+ " and (SR.STOP_ID is null or SR.STOP_ID = ?)" + OF_CUSTOMER, statusID("10"), productID, sizeDefinitionID, finishingMethodID,
				new java.sql.Date(date.getTime()), stopID, customerID);
	}
}
