package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	/**
	 * Status 0 and 3 are the stops counted as neither moved out nor cancelled.
	 */
	private static final String selectAllCustomerForNonMovedOutOrCancelledStopsForRouteControl = "SELECT DISTINCT S.CUSTOMER_LINK_ID FROM STOP S WHERE S.ROUTECONTROL_ID = ? AND S.STATUS IN (0,3) ";
	private static final String updateRouteControlWorkstationLock = "update routecontrol set    LOCKWORKSTATION_ID = ?, locktimestamp = ? where routecontrol_id = ?";
	
	private static final String selectInvoicesForAttaching = "SELECT IH.INVOICEHEADER_ID\n"
			+ "  FROM INVOICEHEADER IH\n"
			+ " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n"
			+ "   AND IH.DOCUMENTTYPE = ?\n"
			+ "   AND IH.INVOICETYPE = ?\n"
			+ "   AND IH.INVOICEDATE <= ?\n"
			+ "   AND IH.ROUTE_ID = ?\n"
			+ "   AND IH.STOP_ID IS NULL\n"
			+ "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";
	
	private static final String sqlQueryUpdateRouteControlPocketPcStatus = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = ?, " +
	" SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
	
	private static final String sqlQueryGetBusinessUnitIDForRouteControl = "select distinct bu.businessunit_id \n" + 
			"from routecontrol rc, customer c, businessunit bu, plant p \n" + 
			"where rc.route_id = ? \n" + 
			"and rc.plant_id = p.plant_id \n" +  
			"and bu.plant_id = p.plant_id \n" +  
			"and c.customer_id = ? \n";	
	
	private static final String sqlQueryUpdateRouteControlEmailCNTUsageRpt = "UPDATE routecontrol rc\n"
			+ "   set rc.emailstatuscntusagerpt = ?, \n"
			+ "       rc.systemuser_id = ?, \n"
			+ "       rc.timestamp =?  \n"
			+ " WHERE rc.routecontrol_id = ?";
	
	private static final String sqlQueryExistsPickUpContainersForThisDateAndCustomer = "SELECT COUNT(1)\r\n"
			+ "  FROM PICKEDUPCONTAINERS PC\r\n"
			+ "  JOIN STOP S\r\n"
			+ "    ON PC.STOP_ID = S.STOP_ID\r\n"
			+ "  JOIN ROUTECONTROL RC\r\n"
			+ "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
			+ " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n"
			+ "   AND RC.DRIVINGDATE = ?";

	private PDEmployee pdEmployee;
	
	private PDStop pdStop;

	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Returns all unique customers for the NON-Movedout or NON-cancelled stops for a route control
	 * @param routeControl
	 * @return List<Customer>
	 * @throws ServerArchipelException
	 */
	public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> list = null;
		String sqlStatement = null;
		try {
			sqlStatement = selectAllCustomerForNonMovedOutOrCancelledStopsForRouteControl;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControl.getID());
			rs = stmt.executeQuery();
			list = new ArrayList<Customer>();
			while (rs.next()) {
				Customer cust = new Customer();
				cust.setID(rs.getLong(1));
				list.add(cust);
			}
			// Returns customers holding only their ID; other fields are not loaded.
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing.
		return Collections.emptyList();
	}

	public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = updateRouteControlWorkstationLock;
			stmt = con.prepareStatement(sqlStatement);

			// Unlock clears both the workstation and the timestamp; lock stamps the current
			// session workstation and the current time.
			if (unlock) {
				stmt.setNull(1, Types.NUMERIC);
				stmt.setNull(2, Types.TIMESTAMP);
			} else {
				stmt.setLong(1, getSession().getWorkstation().getID());
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			}
			stmt.setLong(3, routeControlID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Assigns Invoices to the Route Control
	 * @param routeControl
	 * @param routeStop
	 * @throws ServerArchipelException
	 */
	public void assignManualInvoicesToRouteControl(RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		double totalCodPreBilled = 0.0;
		double totalCodPayThisAmnt = 0.0;
		double totalCodPlusAdj = 0.0;
		double totalCodMinusAdj = 0.0;
		double totalChargePreBilled = 0.0;
		double totalChargePayThisAmnt = 0.0;
		double totalChargePlusAdj = 0.0;
		double totalChargeMinusAdj = 0.0;
		try {
			final String sqlStatement = selectInvoicesForAttaching;
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Only invoices of document type 1, invoice type 2 and status code "1" that are dated
			// on or before the driving date, belong to this route and customer and have no stop
			// yet are attached, so each invoice is attached at most once.
			stmt.setLong(idx++, routeStop.getCustomer().getID());
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setDate(idx++, routeControl.getDrivingDate());
			stmt.setLong(idx++, routeControl.getRoute().getID());
			stmt.setString(idx++, "1"); // status code
			rs = stmt.executeQuery();
			while (rs.next()) {
				found = true;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
				genericLoad(ih);
				// The stop is built from the route stop's system user ID, and every invoice found
				// gets the same stop.
				Stop stop = new Stop(routeStop.getSystemUserID());
				genericLoad(stop);
				ih.setStop(stop);
				ih.setRouteControl(routeControl);
				genericStore(ih);
				// Payment method 1 feeds the COD totals and 2 the charge totals; any other method
				// attaches the invoice without touching totals. The pre-billed amount is added
				// both as pre-billed and as pay-this amount.
				if (routeStop.getCustomer().getPaymentMethod() == 1) {
					totalCodPreBilled += ih.getPreBilledAmount();
					totalCodPayThisAmnt += ih.getPreBilledAmount();
					totalCodPlusAdj += ih.getTotalPlusAdjustment();
					totalCodMinusAdj += ih.getTotalMinusAdjustment();
				}
				if (routeStop.getCustomer().getPaymentMethod() == 2) {
					totalChargePreBilled += ih.getPreBilledAmount();
					totalChargePayThisAmnt += ih.getPreBilledAmount();
					totalChargePlusAdj += ih.getTotalPlusAdjustment();
					totalChargeMinusAdj += ih.getTotalMinusAdjustment();
				}
			}
			// Totals are added to the freshly loaded route control only when at least one invoice
			// was attached, so nothing is reloaded otherwise; the new totals are not stored here.
			if (found) {
				this.load(routeControl);
				routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
				routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
				routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
				routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);
				routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
				routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
				routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
				routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Updates the pocket PC status of the given route controls
	 * @param routeControlIDs comma separated route control IDs
	 */
	public void updateRouteControlPocketPcStatus(String routeControlIDs, int pocketPCStatus) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			List<Long> ids = new ArrayList<>();
			if (routeControlIDs != null) {
				// Each comma separated part must be a number once trimmed; a blank part such as in
				// "1,,2" throws and is passed to the exception handler, so no row is updated.
				for (String id : routeControlIDs.split(",")) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
			// Null or no IDs leaves the table untouched, and no empty IN list is ever built.
			if (ids.isEmpty()) {
				return;
			}
			sqlStatement = sqlQueryUpdateRouteControlPocketPcStatus +
			" WHERE ROUTECONTROL_ID in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, pocketPCStatus);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			int index = 4;
			for (Long id : ids) {
				stmt.setLong(index++, id);
			}
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns a BusinessUnitID for a routecontrol and a customer
	 * @throws ServerArchipelException
	 */
	public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The driving date condition and its third parameter are added only when a date is
			// given, so both must change together.
			sqlStatement = sqlQueryGetBusinessUnitIDForRouteControl + (drivingDate != null ? 
					"and rc.drivingdate = ? \n" : "");			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			if (drivingDate != null) {
				stmt.setDate(3, drivingDate);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns -1 when no row matches; on error the handler runs first. The query has no join
		// to the customer table, so the customer ID only filters that table.
		return -1;
	}
	
	public void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			sqlStatement = sqlQueryUpdateRouteControlEmailCNTUsageRpt;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, value);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Compares the BDE code with the company short name, ignoring case.
	 */
	private boolean hasBDE() {
		return CustomerCode.BDE.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
	}
	
	public void updateEmailCNTUsageRpt(long routeControlID, boolean checkForStatusNotApplicable) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// with checkForStatusNotApplicable the status stays 0 when the stops' statuses add up to 0
			sqlStatement = "UPDATE routecontrol rc\r\n"
					+ "   SET rc.emailstatuscntusagerpt =\r\n"
					+ (checkForStatusNotApplicable
							? "       (case when\r\n"
							+ "        ? = (select sum(s.emailstatuscntusagerpt)\r\n"
							+ "               from stop s\r\n"
							+ "              where s.routecontrol_id = rc.routecontrol_id) then ? \r\n"
							+ "        else\r\n"
							: "")
					+ "        (select min(s.emailstatuscntusagerpt)\r\n"
					+ "           from stop s\r\n"
					+ "          where s.routecontrol_id = rc.routecontrol_id\r\n"
					+ "            and s.emailstatuscntusagerpt > ?) "
					+ (checkForStatusNotApplicable ? " end ), " : ", ")
					+ "       rc.systemuser_id = ?,\r\n"
					+ "       rc.timestamp =? \r\n"
					+ " WHERE rc.routecontrol_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
            // The two extra parameters exist only in the CASE branch; binding them otherwise
            // shifts every later index and fails the statement.
            if (checkForStatusNotApplicable) {
            	stmt.setInt(idx++, 0);
            	stmt.setInt(idx++, 0);
            }
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, routeControlID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	

    @Override
	protected void actionsBeforeCreatePO(RouteControl obj) throws ServerArchipelException {
		// A driver already set is kept; otherwise the route's default driver is used when there is
		// one.
		Employee driver = obj.getDriver();
		if (driver == null) {
			Employee routeDriver = pdEmployee.getDriverForRoute(obj.getRoute().getID());
			if (routeDriver != null) {
				obj.setDriver(routeDriver);
			}
		}
	}
	
	public boolean existsPickUpContainersForThisDateAndCustomer(Date collectionDate, long distrPointID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			sqlStatement = sqlQueryExistsPickUpContainersForThisDateAndCustomer;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distrPointID);
			stmt.setDate(2, collectionDate);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// COUNT always returns one row, so this is true when any picked up container
				// exists for that distribution point on the driving date.
				return (rs.getLong(1) > 0);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public void updatePackingStatusAfterPNReduce(ArrayList<Long> pnIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Route controls are picked through packing notes in the "PN" status with code "10",
			// and their packing status is set to 2.
			long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
			String sqlStatement = 
					"update ROUTECONTROL A\n" +
					"   set A.PACKINGSTATUS = ?, A.SYSTEMUSER_ID = ?, A.TIMESTAMP = ?\n" +
					" where A.ROUTECONTROL_ID in (select distinct PN.ROUTECONTROL_ID\n" +
					"                               from PACKINGNOTE PN\n" + 
					"                              where PN.STATUS_ID = ? and\n" + 
					prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size()) +
					")";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, statusPN);
			for (int i=0; i < pnIDs.size(); i++) {
				stmt.setLong(index++, pnIDs.get(i));
			}
			long rows = stmt.executeUpdate();
			logger.debug("updatePackingStatusAfterPNReduce, rows updated="+rows);
		} catch (Exception e) {
			// Errors are only logged and not thrown again, so the caller continues even if nothing
			// was updated.
			ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public ArrayList<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, Date deliveryDateDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A set, so the same route control reached through two different customers is added only
		// once.
		Set<RouteControl> al = new HashSet<>();
		long customerID = -1;
		long previousCustomerID = -1;
		try {
			// The ABS max date means no delivery date was chosen; then every route control driven
			// from today onward is taken instead of one exact date.
			boolean selectionByDeliveryDate = ABSDateUtils.compareSQLDates(deliveryDateDate, ABSDateUtils.getABSMaxDate()) != 0;
			String sqlStatement =
					" select C.CUSTOMER_ID, RC.ROUTECONTROL_ID \n" +
					"  from ROUTECONTROL RC, STOP S, ROUTE R, CUSTOMER C \n" +
					" where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID \n" +
					"   and RC.ROUTE_ID = R.ROUTE_ID \n" +
					"   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n";
			if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER <= ? \n"; 
				sqlStatement += "   and C.CUSTOMERNUMBER >= ? \n"; 
			}
			if (chainID > 0) {
				sqlStatement += "   and C.CHAIN_ID = ? \n"; 
			}
			if (masterAccountID > 0) {
				sqlStatement += "   and C.MASTERACCOUNT_ID = ? \n"; 
			}
			sqlStatement += 
					"   and S.STATUS not in (?, ?) \n" +
					"   and RC.ORIGINALDRIVINGDATE  " + (selectionByDeliveryDate ? "= ?" : ">= ?") + " \n" +
					"   and RC.INVOICESGENERATED = ? \n" +
					" order by C.CUSTOMER_ID, RC.ORIGINALDRIVINGDATE ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bound in the same order the conditions were appended: max for the upper bound first,
			// then min; both must be positive or the range is ignored.
			if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
				stmt.setLong(index++, maxCustomerNumber);
				stmt.setLong(index++, minCustomerNumber);
			}
			if (chainID > 0) {
				stmt.setLong(index++, chainID);
			}
			if (masterAccountID > 0) {
				stmt.setLong(index++, masterAccountID);
			}
			// Stops with status 1 or 2 are left out; only route controls with INVOICESGENERATED =
			// 1 qualify.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			if (selectionByDeliveryDate) {
				stmt.setDate(index++, deliveryDateDate);
			} else {
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
			stmt.setInt(index++, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				customerID = rs.getLong(index++);
				// only the first route control of each customer is taken
				if (previousCustomerID != -1 && customerID == previousCustomerID) continue; 
				RouteControl rc = new RouteControl(rs.getLong(index++));
				this.load(rc);
				rc.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(rc.getID()));
				al.add(rc);
				previousCustomerID = customerID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The set loses the ORDER BY order, so the returned list has no defined order even though
		// rows were read sorted by customer and driving date.
		return (ArrayList<RouteControl>) al.stream().collect(Collectors.toList());
	}	

	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns 0 when the stop is not found.
		int result = 0;
		try {
			stmt = con.prepareStatement("select RC.POCKETPCSTATUS " +
				"  from ROUTECONTROL RC, STOP S " +
				" where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID " +
				"   and S.STOP_ID = ? ");
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Several stops may have moved to this stop; the latest driving date among their route
		// controls wins, and null means none was found.
		String sql = "select max(rc.drivingdate) " + 
					" from routecontrol rc\r\n" + 
					" where rc.routecontrol_id in "
					+ "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Settled means settlement status 3.
		String sql = "select count(*)\r\n" + 
				"  from ROUTECONTROL RC\r\n" + 
				" where RC.ROUTECONTROL_ID = ?\r\n" + 
				"   and RC.SETTLEMENTSTATUS = ?\r\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, routeControlID);
			stmt.setInt(2, 3);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) > 0; 
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean isRouteControlSettledForWebX(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Here statuses 3 and 4 both count as settled.
		String sql = 
				"select 1 \n" +
				"  from ROUTECONTROL RC \n" +
				" where RC.ROUTECONTROL_ID = ? \n" + 
				"   and RC.SETTLEMENTSTATUS in (?, ?)\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, routeControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true; 
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}	
}
