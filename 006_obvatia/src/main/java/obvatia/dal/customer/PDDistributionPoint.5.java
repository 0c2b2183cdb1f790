package obvatia.dal.customer;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for distribution points. Contains queries that look up distribution points by
 * route control, barcode, customer, delivery point, cost center, product list and delivery scan,
 * plus customer-based convenience overloads.
 */
@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> {

	/**
	 * Returns the active distribution points linked to the stops of a route control.
	 * Two queries are combined: the first one for stops linked to a route stop, the second one
	 * for stops without a route stop. Only stops with status 0 or 3 are taken into account.
	 * 
	 * @param routeControlID
	 * @param stop_id
	 *            the stop to restrict the result to, -1 for all stops
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(long routeControlID, long stop_id)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> al = null;

		try {
			String sqlStatement = "select distinct dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, dep.customer_id,"
					+ "        dep.description, dip.description, dip.deliverypoint_id "
					+ " from department dep, distributionpoint dip, stop, routestop "
					+ " where dep.department_id = dip.department_id and "
					+ " dep.active = ? and dip.active = ? and "
					+ " dep.customer_id = stop.customer_link_id and stop.ROUTECONTROL_ID = ? and "
					+ "       ( STOP.STATUS =  ?  or STOP.STATUS = ? ) and "
					+ " stop.routestop_id = routestop.routestop_id and"
					+ "        (stop.deliverypoint_id = dip.deliverypoint_id or nvl(stop.deliverypoint_id, ? ) = ?) ";
			// The stop filter is appended to each branch separately, because a clause after union
			// all would only restrict the second select.
			if (stop_id != -1) {
				sqlStatement += " and stop.stop_id = ? ";
			}
			// The second branch adds no routestop join, so stops without a route stop still
			// produce rows.
			sqlStatement += " union all "
					+ "select distinct dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, dep.customer_id,"
					+ "        dep.description, dip.description, dip.deliverypoint_id "
					+ " from department dep, distributionpoint dip, stop "
					+ " where dep.department_id = dip.department_id and"
					+ " dep.active = ? and dip.active = ? and "
					+ " dep.customer_id = stop.customer_link_id and stop.ROUTECONTROL_ID = ? and "
					+ "       ( STOP.STATUS = ?  or STOP.STATUS = ? ) and nvl(stop.routestop_id, ? ) = ? ";
			if (stop_id != -1) {
				sqlStatement += " and stop.stop_id = ? ";
			}
			// Sorting is by result column position: customer_id, then department number, then
			// distribution point number.
			sqlStatement += " order by 5, 4, 2 ";
			stmt = conn.prepareStatement(sqlStatement);
			// Placeholders are filled in text order across both union branches, so the binds below
			// must mirror the SQL exactly. With stop_id -1 there are 14 parameters; with a stop_id
			// there are 16.
			int i = 1;
			stmt.setString(i++, "Y");
			stmt.setString(i++, "Y");
			stmt.setLong(i++, routeControlID);
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 3L);
			// Binds the nvl default and its comparison value: stops with no delivery point become
			// 0 = 0 and match every active distribution point of the customer.
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 0L);
			if (stop_id != -1) {
				stmt.setLong(i++, stop_id);
			}

			// 2nd sql
			stmt.setString(i++, "Y");
			stmt.setString(i++, "Y");
			stmt.setLong(i++, routeControlID);
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 3L);
			// Binds the nvl default and its comparison value for the second branch: only stops
			// without a route stop pass, as nvl turns a null routestop_id into 0 and 0 = 0 holds.
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 0L);
			if (stop_id != -1) {
				// This is the last parameter of the union, so the index is not advanced; any bind
				// added after it must first change this to i++.
				stmt.setLong(i, stop_id);
			}
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint used as the starting capacity; the list grows as
			// needed.
			al = new ArrayList<DistributionPoint>(rs.getFetchSize());

			while (rs.next()) {
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				// skip duplicates
				if (al.contains(dip)) {
					continue;
				}
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDepartment(new Department(rs.getLong(3)));
				dip.getDepartment().setNumber(rs.getLong(4));
				dip.getDepartment().setCustomer(new Customer(rs.getLong(5)));
				dip.getDepartment().setDescription(rs.getString(6));
				dip.setDescription(rs.getString(7));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
				al.add(dip);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public DistributionPoint getDistributionPointForProofOfVisitBarcode(
			String barcode, boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DistributionPoint dip = null;

		try {
			sqlStatement = "select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, \n"
					+ "       d.department_id, d.departmentnumber, d.description, \n"
					+ "       c.customer_id, c.customernumber, c.name \n"
					+ "from distributionpoint dp, department d, customer c \n"
					+ "where dp.department_id = d.department_id \n"
					+ "      and d.customer_id = c.customer_id \n"
					+ (onlyActive ? "      and dp.active = 'Y' \n" : "")
					+ "      and dp.proofofvisitbarcode = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcode);
			rs = stmt.executeQuery();

			// Only the first matching row is read. If several distribution points share a barcode,
			// which one is returned depends on database order.
			if (rs.next()) {
				int idx = 1;
				dip = new DistributionPoint(rs.getLong(idx++));
				dip.setDistributionPointNumber(rs.getLong(idx++));
				dip.setDescription(rs.getString(idx++));
				dip.setDepartment(new Department(rs.getLong(idx++)));
				dip.getDepartment().setNumber(rs.getLong(idx++));
				dip.getDepartment().setDescription(rs.getString(idx++));
				dip.getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
				dip.getDepartment().getCustomer().setNumber(rs.getLong(idx++));
				dip.getDepartment().getCustomer().setName(rs.getString(idx++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any failure, including one while reading the row, yields null, the same as no match.
			dip = null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dip;
	}

	/**
	 * <p>
	 * Retrieve distributionpoints based on Customer ID and optional Deliverypoint ID.
	 * </p>
	 * 
	 * @param custID
	 * @param delivPointID
	 * @param onlyActive
	 * @param bLoadMore
	 * @throws ServerArchipelException
	 */
	public List<DistributionPoint> getDistributionPointForCustomerDelivPoint(
			long custID, long delivPointID, boolean onlyActive,
			boolean bLoadMore) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionPoint> resultArrayList = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION \n"
					+ "       , DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE \n"
					+ "       , DP.ACTIVE, DP.DELIVERYPOINT_ID, dpy.code, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER \n"
					+ "       , DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, DP.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION \n"
					+ "FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, deliverypoint dpy \n"
					+ "WHERE DP.DEPARTMENT_ID = D.DEPARTMENT_ID \n"
					+ "      AND D.CUSTOMER_ID = C.CUSTOMER_ID \n"
					+ "      AND C.CUSTOMER_ID = ? \n"
					+ "      AND dp.deliverypoint_id = dpy.deliverypoint_id \n"
					+ (delivPointID > 0 ? "      AND DP.DELIVERYPOINT_ID = ? \n"
							: " ");

			if (onlyActive) {
				sqlStatement = sqlStatement.concat("      AND DP.ACTIVE = 'Y' \n");
			}

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custID);
			// The condition must match the one used when building the SQL, or the parameter count
			// goes wrong.
			if (delivPointID > 0) {
				stmt.setLong(idx++, delivPointID);
			}
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<DistributionPoint>();
			DistributionPoint dp = null;

			while (rs.next()) {
				idx = 1;
				dp = new DistributionPoint(rs.getLong(idx++));
				dp.setDistributionPointNumber(rs.getLong(idx++));
				dp.setDescription(rs.getString(idx++));
				dp.setRemarkOnPackingNote(rs.getString(idx++));
				dp.setPackRemarkEndDate(rs.getDate(idx++));
				dp.setRemarkOnDeliveryNote(rs.getString(idx++));
				dp.setDeliverRemarkEndDate(rs.getDate(idx++));
				dp.setActive("Y".equals(rs.getString(idx++)));
				dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				dp.getDeliveryPoint().setCode(rs.getString(idx++));
				dp.setCostCenter(new CostCenter(rs.getLong(idx++)));
				dp.setLegacyDistributionPointNumber(rs.getString(idx++));
				dp.setSystemUserID(rs.getLong(idx++));
				dp.setTimestamp(rs.getTimestamp(idx++));
				dp.setDriverInstruction(rs.getString(idx++));

				dp.setDepartment(new Department(rs.getLong(idx++)));
				dp.getDepartment().setNumber(rs.getLong(idx++));
				dp.getDepartment().setDescription(rs.getString(idx++));

				// The extra loading issues further queries per row, so large customers get slower
				// with bLoadMore.
				if (bLoadMore) {
					genericLoadInfo(dp.getCostCenter());
					genericLoadInfo(dp.getDeliveryPoint());
				}

				resultArrayList.add(dp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * <p>
	 * get list of distribution points linked to a product list per customer object
	 * </p>
	 * 
	 * @param plpc
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistrPointsForPLPC(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ " where PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
					+ "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and "
					+ "PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// plpc must have a product, size definition and finishing method set; all four keys
			// are mandatory in the query.
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());

			rs = stmt.executeQuery();
			// The list is raw and holds DistributionPoint objects with only the id and cost center
			// filled.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setCostCenter(new CostCenter(rs.getLong(2)));
				al.add(dip);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * <p>
	 * Get all distributionpoints linked to costcenter
	 * </p>
	 * 
	 * @param costCenterID
	 * @param onlyActive
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistributionPointPerCostCenter(long costCenterID,
			boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION,  DP.DEPARTMENT_ID,  DP.ACTIVE,  DP.DELIVERYPOINT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION,  "
					+ " D.OCCUPANCY, D.STANDARDPACKAMOUNT, D.ACTIVE, D.LEGACYDEPARTMENTCODE "
					+ ", D.SORTADDRESS "
					+ " FROM DISTRIBUTIONPOINT DP , DEPARTMENT D "
					+ " WHERE DP.COSTCENTER_ID = ? AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ";

			if (onlyActive) {
				sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, costCenterID);

			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				DistributionPoint dp = new DistributionPoint(rs.getLong(1));
				dp.setDistributionPointNumber(rs.getLong(2));
				dp.setDescription(rs.getString(3));
				dp.setDepartment(new Department(rs.getLong(4)));
				dp.setActive("Y".equals(rs.getString(5)));
				dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));

				dp.getDepartment().setNumber(rs.getLong(7));
				dp.getDepartment().setDescription(rs.getString(8));
				dp.getDepartment().setOccupancy(rs.getShort(9));
				// A 'Y' flag maps to true; any other value, null included, becomes false.
				dp.getDepartment().setStandardPackAmount("Y".equals(rs.getString(10)));
				dp.getDepartment().setActive("Y".equals(rs.getString(11)));
				dp.getDepartment().setLegacyDepartmentCode(rs.getString(12));

				dp.getDepartment().setSortAddress(rs.getString(13));

				resultArrayList.add(dp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * 
	 * <p>
	 * Return all distribpoints for a delivery scan (both from existing packingnotes and packingnotes that will be generated later) based on
	 * customerID, routecontrolID, deliverypointID and driving date
	 * </p>
	 * 
	 * @param custID
	 * @param delivPointID
	 * @param drivingDate
	 * @param routecontrolId
	 * @param processingBusinessUnitId
	 * @throws ServerArchipelException
	 */
	public ArrayList getDistributionPointForDeliveryScan(long custID, long delivPointID, Date drivingDate, long routecontrolId,
			long processingBusinessUnitId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;

		String sqlStatement = null;

		try {

			// The packing note status with code 20 is looked up through the cache for the session
			// locale.
			long statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20",
					getSession().getLocale());

			// The delivery point is loaded once and the same instance is shared by every returned
			// distribution point.
			DeliveryPoint deliveryPoint = new DeliveryPoint(delivPointID);
			genericLoadInfo(deliveryPoint);

			sqlStatement = "select \n"
					+ "   distinct DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID, DIPL.DISTRIBUTIONPOINTNUMBER, DIPL.DESCRIPTION"
					+ "           , DIPL.DEPARTMENT_LINK_ID, DEPL.DEPARTMENTNUMBER, DIPL.DESCRIPTION \n" + "    FROM DELIVERYSCAN, routecontrol rc \n"
					+ "         , DISTRIBUTIONPOINT_LINK DIPL, DEPARTMENT_LINK DEPL \n"
					+ "   WHERE DELIVERYSCAN.routecontrol_id = rc.routecontrol_id \n" + "     and rc.drivingdate <= ? \n"
					+ (routecontrolId > 0 ? " and rc.route_id = (select route_id from routecontrol where routecontrol_id = ?) \n" : " ")
					+ "     AND ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n" + "           (select 0 from dual \n"
					+ "             UNION ALL \n"
					+ "            SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
					+ "                 AND PN2.ORIGIN = 2 \n"
					+ "                 AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.distributionpoint_link_id \n"
					+ "                 AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n"
					+ "                 AND PN2.DELIVERYDATE = ?) \n" + "         ) \n" + "     AND deliveryscan.businessunit_id = ? \n"
					+ "     and DELIVERYSCAN.CUSTOMER_LINK_ID = ? \n" + "     AND DELIVERYSCAN.DELIVERYPOINT_LINK_ID = ? \n"
					+ "     AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID \n"
					+ "     AND DIPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The driving date is bound twice, for the route date limit and for the packing note
			// delivery date, with the optional route control id in between.
			stmt.setDate(idx++, drivingDate);
			if (routecontrolId > 0) {
				stmt.setLong(idx++, routecontrolId);
			}
			stmt.setLong(idx++, statusPackingNoteInProgress);
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, processingBusinessUnitId);
			stmt.setLong(idx++, custID);
			stmt.setLong(idx++, delivPointID);

			rs = stmt.executeQuery();

			resultArrayList = new ArrayList(rs.getFetchSize());
			DistributionPoint dp = null;

			while (rs.next()) {
				idx = 1;
				dp = new DistributionPoint(rs.getLong(idx++));
				dp.setDistributionPointNumber(rs.getLong(idx++));
				dp.setDescription(rs.getString(idx++));
				dp.setDepartment(new Department(rs.getLong(idx++)));
				dp.getDepartment().setNumber(rs.getLong(idx++));
				dp.getDepartment().setDescription(rs.getString(idx++));
				dp.setDeliveryPoint(deliveryPoint);

				resultArrayList.add(dp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * 
	 * <p>
	 * Return the department that is linked to a distributionpoint, if exists.
	 * </p>
	 * 
	 * @param dipID
	 *            the id of the dip to return the department
	 * @return department ID of the department to which the dip is linked, -1 if not found
	 * @throws ServerArchipelException
	 */

	public long getDepartmentOfDistributionPoint(long dipID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned both when no row exists and when the handler swallows an error.
		long depID = -1;

		try {
			stmt = con.prepareStatement("select dip.department_id from distributionpoint dip " + " where  dip.distributionpoint_id = ?");

			stmt.setLong(1, dipID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				depID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return depID;
	}

	/**
	 * <p>
	 * Get all distibution points for delivery point
	 * </p>
	 * 
	 * @param deliveryPointID
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistributionPointsForDeliveryPoint(long deliveryPointID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long lastDip = -1;

		try {
			String sqlStatement = "SELECT DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n"
					+ "FROM DISTRIBUTIONPOINT DIP\n" + "WHERE DIP.DELIVERYPOINT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryPointID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(idx++));
				dip.setDistributionPointNumber(rs.getLong(idx++));
				dip.setDescription(rs.getString(idx++));

				al.add(dip);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs)
			throws ServerArchipelException {
		// Delegates without a department description filter and with the last flag off.
		return getAllDistributionPointsForCustomer(customerIDs, null, false);
	}

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs,
			String departemntDesc) throws ServerArchipelException {
		return getAllDistributionPointsForCustomer(customerIDs, departemntDesc, false);
	}

}
