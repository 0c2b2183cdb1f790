package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	// Returns the route transactions that match the given route, device transaction and creation timestamp sets
	public List<TransactionDTO> getTransactionsAlreadyUploaded(Set<Long> routeIDs, Set<Long> deviceTransactionIDs,
					Set<Long> creationTimestamps, double raVersion) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TransactionDTO> result = new ArrayList<>();
		// Each clause holds one placeholder per set element, and the binding loops below must walk
		// the sets in the same order as the clauses: route IDs, then device transaction IDs, then
		// timestamps.
		String inRouteControlClause = prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeIDs.size());
		String inDeviceTransactionClause = prepareConditionsForSqlInSplitted("RT.DEVICETRANSACTION_ID",
						deviceTransactionIDs.size());
		String inCreationTimestampClause = prepareConditionsForSqlInSplitted("RT.PDACREATIONTIMESTAMP",
						creationTimestamps.size());
		// The three IN lists are matched independently, so a row matches any combination of a
		// listed route, device transaction and timestamp, not only the triples that came together
		// in the upload.
		String sqlStatement = "select RT.ROUTECONTROL_ID, RT.DEVICETRANSACTION_ID, RT.PDACREATIONTIMESTAMP\n"
						+ "  from ROUTETRANSACTION RT\n"
						+ " where " + inRouteControlClause
						+ "   and " + inDeviceTransactionClause
						+ "   and " + inCreationTimestampClause;
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Iterator<Long> it = routeIDs.iterator();
			while (it.hasNext()) {
				stmt.setLong(index++, it.next().longValue());
			}
			it = deviceTransactionIDs.iterator();
			while (it.hasNext()) {
				stmt.setLong(index++, it.next().longValue());
			}
			it = creationTimestamps.iterator();
			while (it.hasNext()) {
				// Timestamps are converted with the RA version so the bound value matches the
				// format stored for that mobile app version; the read-back below uses the same
				// version for the reverse conversion.
				stmt.setTimestamp(index++,
								ABSMobileUtils.fromLongToTimestampForMobile(it.next().longValue(), MobileAppCode.RA, raVersion));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				TransactionDTO transaction = new TransactionDTO();
				transaction.setRouteID(rs.getLong(idx++));
				transaction.setTransactionDtoID(rs.getLong(idx++));
				// idx is not incremented here because this is the last column read.
				transaction.setCreationTimestamp(ABSMobileUtils.fromTimestampToLongForMobile(rs.getTimestamp(idx),
								MobileAppCode.RA, raVersion));
				result.add(transaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// On error the handler is called and the rows gathered so far, possibly none, are
		// returned.
		return result;
	}

	/**
	 * Returns true only when a row with processed status 2 exists for the same route control, stop
	 * or customer link, device transaction and type.
	 */
	public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int raTransactionType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1"
							+ "\n  from ROUTETRANSACTION RT"
							+ "\n where RT.ROUTECONTROL_ID = ?"
							+ "\n"
							+ (routeTransaction.getStop() != null ? "and RT.STOP_ID = ? "
											: "and RT.CUSTOMER_LINK_ID = ? ")
							+ "\n   and RT.DEVICETRANSACTION_ID = ?"
							+ "\n   and RT.ROUTETRANSACTIONTYPE_ID = ? "
							+ "\n   and RT.PROCESSEDSTATUS = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeTransaction.getRouteControl().getID());
			stmt.setLong(index++, (routeTransaction.getStop() != null ? routeTransaction.getStop().getID()
							: routeTransaction.getCustomerLink().getID()));
			stmt.setLong(index++, routeTransaction.getDeviceTransaction_ID());
			stmt.setLong(index++, raTransactionType);
			// Processed status 2 is the value that updateRouteTransactionStatusAsProcessed writes.
			stmt.setLong(index++, 2L);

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

	/**
	 * Counts type 804 transactions on the route control whose NUMBERVALUE2 is 0; it stays 0 when
	 * no row is read.
	 */
	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement = "select count(1) "
							+ "  from ROUTETRANSACTION RT "
							+ " where RT.ROUTECONTROL_ID = ? "
							+ "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
							+ "   and RT.NUMBERVALUE2 = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, 804L);
			stmt.setLong(index++, 0);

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

	/**
	 * Returns NUMBERVALUE3 of the first approved (status 1) transaction of the given type for the
	 * stop, or 0 when none matches or the query fails. With several matches, the row chosen is
	 * whichever the database returns first.
	 */
	public long getRouteControlFromRouteTransaction(long stopId, long routeTypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select  rt.numbervalue3\n" + "  from routetransaction rt, routetransactiontype rtt\n"
							+ " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
							+ "   and rtt.routetransactiontype_id = ?\n"
							+ "   and rt.stop_id = ?\n"
							+ "   and rt.approvalstatus = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeTypeId);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Same lookup as getRouteControlFromRouteTransaction with type 202, but it returns the
	 * transaction's own ID rather than NUMBERVALUE3; 0 means none found.
	 */
	public long getRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select  rt.routetransaction_id\n"
							+ "  from routetransaction rt, routetransactiontype rtt\n"
							+ " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
							+ "   and rtt.routetransactiontype_id = ?\n"
							+ "   and rt.stop_id = ?\n"
							+ "   and rt.approvalstatus = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, 202L);
			stmt.setLong(2, stopId);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteCheckInCounts dto = null;
		boolean hasUNIQUEITEMSERVICE = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);

		try {
			con = Transaction.getConnection();
			String sqlStatement = getSqlStatementForTabsCountsForRouteCheckInScreen();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first seven placeholders all take the route control ID: invoice adjustments,
			// orders, contract adjustments, two for soil counts (soil ticket and the RCINFO
			// driving date), stops and web orders. Adding or removing a subselect in the SQL
			// builder means changing this count.
			for (int i = 0; i < 7; i++)
				stmt.setLong(idx++, routeControlID);
			// The eighth placeholder exists only when the service count subselect was appended, so
			// this flag must match the module check inside the SQL builder; a mismatch leaves a
			// parameter unbound or binds one too many.
			if (hasUNIQUEITEMSERVICE) {
				stmt.setLong(idx, routeControlID);
			}

			rs = stmt.executeQuery();

			// When no row is returned, or the query fails and the handler returns, the DTO stays
			// null and callers receive null rather than zero counts.
			if (rs.next()) {
				idx = 1;
				dto = new DTORouteCheckInCounts();
				dto.setNoOfInvoiceAdjustments(rs.getInt(idx++));
				dto.setNoOfOrders(rs.getInt(idx++));
				dto.setNoOfContractAdjustments(rs.getInt(idx++));
				dto.setNoOfSoilCounts(rs.getInt(idx++));
				dto.setNoOfStops(rs.getInt(idx++));
				dto.setNoOfWebOrders(rs.getInt(idx++));
				// The result columns follow the subselect order in the SQL: the seventh column is
				// present only with the module, and the sixth is the web order count from
				// WORKORDERLINE.
				if (hasUNIQUEITEMSERVICE) {
					dto.setNoOfServices(rs.getInt(idx));
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	public boolean isAllowedApprovedRejected() throws ServerArchipelException {

		boolean ssUSEROUTECHECKINSCREEN = systemSettingsAndModulesMgr.getBooleanSettingValue("USEROUTECHECKINSCREEN");

		int ssINVOICELINEADJAPPROVERULE = systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE");

		// Both settings must hold: the check-in screen is in use and the invoice line adjustment
		// approve rule is 1.
		return ssUSEROUTECHECKINSCREEN && (ssINVOICELINEADJAPPROVERULE == 1);

	}

	private String getSqlStatementForTabsCountsForRouteCheckInScreen() throws ServerArchipelException {
		// The work order status ID is concatenated into the SQL instead of bound, so it does not
		// count toward the placeholders bound by the caller.
		long statusWOWaitingForApproval = appServerCache.getStatusID("WO", "3", getSession().getLocale());
		// if the system allows approve/reject, count pending adjustments only
		String showPendingAdjustmentsOnlyCriteria;
		// With approve/reject allowed, only invoice adjustments with approval status 0 are
		// counted; otherwise all of them are.
		if (isAllowedApprovedRejected()) {
			showPendingAdjustmentsOnlyCriteria = " and RT.APPROVALSTATUS = 0";
		} else {
			showPendingAdjustmentsOnlyCriteria = "";
		}

		return "select (select count(1)\n"
						+ fromAndWhereForCountOfInvoiceAdjustments() + showPendingAdjustmentsOnlyCriteria
						+ ") as NOOFINVOICEADJUSTMENTS,\n"
						+ "       (select count(1)\n"
						+ "          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT\n"
						+ "         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
						+ "           and RTT.ROUTETRANSACTIONCATEGORY_ID = 2\n"
						+ "           and RTT.ALLOWMANUALAPPROVAL_YN = 'Y'\n"
						+ "           and RT.ROUTECONTROL_ID = ?\n"
						+ "           and RT.APPROVALSTATUS = 0) as NOOFORDERS,\n"
						+ "       (select count(1)\n"
						+ "          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT\n"
						+ "         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
						+ "           and RTT.ROUTETRANSACTIONCATEGORY_ID = 4\n"
						+ "           and RT.ROUTECONTROL_ID = ?\n"
						+ "           and RT.APPROVALSTATUS = 0) as NOOFCONTRACTADJUSTMENTS,\n"
						+ "       (select count(1)\n"
						+ "          from SOILTICKETLINE STL join SOILTICKET ST on ST.SOILTICKET_ID = STL.SOILTICKET_ID\n"
						+ "          join STOP on STOP.STOP_ID = ST.STOP_ID\n"
						+ "         where STOP.REASONCODE_ID is null\n"
						+ "           and ST.PROCESSED <> 'Y'\n"
						+ "           and ST.ROUTECONTROL_ID = ?\n"
						+ "         and (with RCINFO as (select RC.DRIVINGDATE\n"
						+ "                                from ROUTECONTROL RC\n"
						+ "                               where RC.ROUTECONTROL_ID = ?)\n"
						+ "          select PLPC.AUTOSOIL\n"
						+ "            from PRODUCTLISTPERCUSTOMER PLPC, RCINFO\n"
						+ "           where PLPC.CUSTOMER_ID = ST.CUSTOMER_ID\n"
						+ "             and STL.PRODUCT_ID = PLPC.PRODUCT_ID\n"
						+ "             and STL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
						+ "             and STL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
						+ "             and PLPC.DATEACTIVE <= RCINFO.DRIVINGDATE\n"
						+ "           order by PLPC.DATEACTIVE desc\n"
						+ "           fetch next 1 ROWS only) = 0\n"
						+ "        ) as NOOFSOILCOUNTS,\n"
						+ "       (select count(1)\n"
						+ "          from ROUTECONTROL RC join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
						+ "          join REASONCODE RCODE on RCODE.REASONCODE_ID = S.REASONCODE_ID\n"
						+ "          join ROUTETRANSACTION RT on RT.STOP_ID = S.STOP_ID\n"
						+ "         where RC.ROUTECONTROL_ID = ?\n"
						+ "           and RCODE.CANCELINVOICE = 4\n"
						+ "           and S.STATUS != 1\n"
						+ "           and RT.NUMBERVALUE3 = 0\n"
						+ "           and RT.ROUTETRANSACTIONTYPE_ID = 202 \n"
						+ "           and exists\n"
						+ "         (select 1\n"
						+ "                  from INVOICEHEADER IH\n"
						+ "                 where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"
						+ "                   and IH.DELTOCUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)),\n"
						+ "       (select count(WOL.WORKORDERLINE_ID)\n"
						+ "          from WORKORDER WO join WORKORDERLINE WOL on WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
						+ "          join STOP S on S.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID\n"
						+ "          join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n"
						+ "         where WO.ORIGIN = 3\n"
						+ "           and WO.STATUS_ID = " + statusWOWaitingForApproval + "\n"
						+ "           and S.STATUS in (0,3)\n"
						+ "           and RC.ROUTECONTROL_ID = ?)"
						+ " \n"
						+ (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE)
										? "       , (select count(1)\n"
										+ "          from ROUTETRANSACTION RT, ROUTETRANSACTIONTYPE RTT\n"
										+ "         where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
										+ "           and RTT.ROUTETRANSACTIONCATEGORY_ID = 10\n"
										+ "           and RT.ROUTECONTROL_ID = ?\n"
										+ "           and RT.APPROVALSTATUS = 0) as NOOFSERVICEITEMS \n"
										: "")
						+ "from DUAL\n";
	}

	/**
	 * Contributes the first placeholder of the counts query (S.ROUTECONTROL_ID). Type 707 is left
	 * out of the invoice adjustment count.
	 */
	private static String fromAndWhereForCountOfInvoiceAdjustments() {
		return "  from ROUTETRANSACTION RT\n"
						+ "  join ROUTETRANSACTIONTYPE RTT\n"
						+ "    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n"
						+ "  join STOP S\n"
						+ "    on RT.STOP_ID = S.STOP_ID\n"
						+ "  left outer join INVOICELINE IL\n"
						+ "    on RT.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ " where RTT.ROUTETRANSACTIONCATEGORY_ID = 1 "
						+ "   and RT.ROUTETRANSACTIONTYPE_ID != 707 "
						+ "   and S.ROUTECONTROL_ID = ?\n";
	}

	public List<RouteTransaction> getApprovedUIServiceTransactions(long routeControlID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<RouteTransaction> routeUIServiceTransactions = new ArrayList<>();
		try {
			String sqlStatement = " select RT.ROUTETRANSACTION_ID, "
							+ " RT.CUSTOMER_LINK_ID, "
							+ "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, "
							+ "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, "
							+ "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID), "
							+ " RT.ROUTETRANSACTIONTYPE_ID, "
							+ getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE",
											String.valueOf("?")) + ", "
							+ "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), "
							+ " RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.ROUTE_ID,  "
							+ " RT.PDACREATIONTIMESTAMP,  "
							+ " RT.STRINGVALUE1,  "
							+ " RT.STRINGVALUE2,  "
							+ " RT.STRINGVALUE3,  "
							+ " RT.NUMBERVALUE1,  "
							+ " RT.NUMBERVALUE2,  "
							+ " RT.NUMBERVALUE3,  "
							+ " RT.NUMBERVALUE4,  "
							+ " RT.NUMBERVALUE5 "
							+ " from ROUTETRANSACTION RT, ROUTECONTROL RC "
							+ " where  RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
							+ " and RT.ROUTECONTROL_ID = ? "
							+ " and RT.APPROVALSTATUS = ? "
							+ " and RT.PROCESSEDSTATUS = ? "
							+ " and RT.ROUTETRANSACTIONTYPE_ID between ? and ? "
							+ " order by RT.PDACREATIONTIMESTAMP asc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The binding order follows the SQL text: language, route control, approval status 1,
			// processed status 0, then types 850 to 856 inclusive.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 850);
			stmt.setInt(index++, 856);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				// Reads columns in select order. The stop is built only to carry its number, and
				// the customer link takes its number and name from CUSTOMER, looked up by the link
				// ID.
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
				routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
				routeTransaction.getCustomerLink().setName(rs.getString(index++));
				routeTransaction.setStop(new Stop());
				routeTransaction.getStop().setStopNumber(rs.getInt(index++));
				routeTransaction.setRouteTransactionType(new RouteTransactionType(rs.getLong(index++)));
				routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
				routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
				routeTransaction.setRouteControl(new RouteControl(rs.getLong(index++)));
				routeTransaction.getRouteControl().setDrivingDate(rs.getDate(index++));
				routeTransaction.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				routeTransaction.setPdaCreationTimestamp(rs.getObject(index++, LocalDateTime.class));
				routeTransaction.setStringValue1(rs.getString(index++));
				routeTransaction.setStringValue2(rs.getString(index++));
				routeTransaction.setStringValue3(rs.getString(index++));
				// getLong returns 0 for SQL NULL, so an empty number value cannot be told apart
				// from a stored 0.
				routeTransaction.setNumberValue1(rs.getLong(index++));
				routeTransaction.setNumberValue2(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index));

				routeUIServiceTransactions.add(routeTransaction);
			}

		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			// After handling a SQL error, the rows read so far are returned.
			return routeUIServiceTransactions;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeUIServiceTransactions;
	}

	public void updateRouteTransactionStatusAsProcessed(long routeTransID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		// One timestamp is used for both the processed time and the audit timestamp, so the two
		// columns match exactly.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement = " update ROUTETRANSACTION RT "
							+ " set RT.PROCESSEDSTATUS     = ?, "
							+ " \t\tRT.PROCESSEDBYUSER_ID  = ?, "
							+ " \t\tRT.PROCESSEDTIMESTAMP  = ?, "
							+ " \t\tRT.SYSTEMUSER_ID       = ?, "
							+ " \t\tRT.TIMESTAMP           = ? "
							+ " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// Status 2 marks the row as processed. The current user is written as both the
			// processing user and the last-modifying system user.
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, routeTransID);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(null, stmt);
		}
	}
}
