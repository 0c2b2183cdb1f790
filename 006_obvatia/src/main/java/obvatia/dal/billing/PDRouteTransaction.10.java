package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

	/**
	 * Sets status 2 on every row of the invoice header whose type lies between 701 and 706
	 * inclusive, skipping rows already at status 3 so their error state is not overwritten. Zero
	 * matching rows is not an error.
	 */
	public void updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		// The same user ID and one timestamp fill both the processed columns and the audit
		// columns, so they stay equal on every updated row.
		long	sysUserID	= getSysUserID();
		java.sql.Timestamp	timestamp	= new java.sql.Timestamp(System.currentTimeMillis());

		try {
			String	sqlStatement	= " update ROUTETRANSACTION RT " + 
								" set RT.PROCESSEDSTATUS     = ?, " +  
								" \t\tRT.PROCESSEDBYUSER_ID  = ?, " + 
								" \t\tRT.PROCESSEDTIMESTAMP  = ?, " + 
								" \t\tRT.SYSTEMUSER_ID       = ?, " +
								" \t\tRT.TIMESTAMP           = ? " +
								" where RT.INVOICEHEADER_ID = ? " +
								"    and RT.PROCESSEDSTATUS != 3 " +
								"   and RT.ROUTETRANSACTIONTYPE_ID >= 701 " +
								"   and RT.ROUTETRANSACTIONTYPE_ID <= 706";


			stmt	= conn.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, invoiceHeaderID);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Updates one row by ID with any caller-given status and message; an unknown ID updates
	 * nothing and raises no error.
	 */
	public void updateRouteTransactionStatusAsProcessedWithErrorMessage(long routeTransID, String errorMessage, int transactionStatus) throws ServerArchipelException {
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		long	sysUserID	= getSession().getSysUserProfile().getID();
		java.sql.Timestamp	timestamp	= java.sql.Timestamp.valueOf(LocalDateTime.now());

		try {
			String	sqlStatement	= " update ROUTETRANSACTION RT " + 
								" set RT.PROCESSEDSTATUS     = ?, " +  
								" \t\tRT.PROCESSEDBYUSER_ID  = ?, " + 
								" \t\tRT.PROCESSEDTIMESTAMP  = ?, " + 
								" \t\tRT.SYSTEMUSER_ID       = ?, " +
								" \t\tRT.TIMESTAMP           = ?, " +
								"\t\t\tRT.PROCESSERRORMESSAGE = ? " +
								" where RT.ROUTETRANSACTION_ID = ? ";


			stmt	= conn.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setInt(index++, transactionStatus);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setString(index++, errorMessage);
			stmt.setLong(index++, routeTransID);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Counts type 752 rows for the device transaction, stop and route control; a zero count and a
	 * handled SQL error both yield false.
	 */
	public boolean existsApplyPaymentTransaction(long deviceTransactionID, long stopID, long routeControlID) throws ServerArchipelException {
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		try {
			String sqlStatement = "select count(1)\n" +
			                      "  from ROUTETRANSACTION RT\n" +
			                      " where RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
			                      "   and RT.DEVICETRANSACTION_ID = ?\n" +
			                      "   and RT.STOP_ID = ?\n" +
			                      "   and RT.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// Uses the literal index 1 and fixed positions 2 to 4, so the four binds must stay in
			// the order of the WHERE clause.
			stmt.setLong(index, 752L);
			stmt.setLong(2, deviceTransactionID);
			stmt.setLong(3, stopID);
			stmt.setLong(4, routeControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1) > 0;
			} else {
				return false;
			}
		} catch (SQLException se){
			ExceptionHandlerServer.handle(se);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Returns rows of type 360 for the route control with approval status 1 and processed status
	 * 0; the inner joins drop rows lacking a customer link or route control. The list is empty,
	 * not null, when nothing matches or a handled error occurs.
	 */
	public List<RouteTransaction> getApprovedOneOffTransactions(long routeControlID) throws ServerArchipelException {
		
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		List<RouteTransaction> approvedOneOffTransactions = new ArrayList<>();
	
		try {
		
			String sqlStatement = "select RT.ROUTETRANSACTION_ID as RT_ID,\r\n" + 
					"       RT.NUMBERVALUE12       as DISTRIBID,\r\n" + 
					"       RT.NUMBERVALUE3        as PRODID,\r\n" + 
					"       RT.NUMBERVALUE4        as SIZEID,\r\n" + 
					"       RT.NUMBERVALUE5        as FMID,\r\n" + 
					"       RT.NUMBERVALUE1        as QTY,\r\n" + 
					"       RT.CUSTOMER_LINK_ID    as CUST_ID,\r\n" + 
					"       CL.CUSTOMERNUMBER      as CUST_NR,\r\n" + 
					"       RT.ROUTECONTROL_ID     as RC_ID,\r\n" + 
					"       RC.DRIVINGDATE         as RC_DRIVINGDATE\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					"  join CUSTOMER_LINK CL\r\n" + 
					"    on CL.CUSTOMER_LINK_ID = RT.CUSTOMER_LINK_ID\r\n" + 
					"  join ROUTECONTROL RC\r\n" + 
					"    on RC.ROUTECONTROL_ID = RT.ROUTECONTROL_ID\r\n" + 
					" where RT.ROUTECONTROL_ID = ?\r\n" + 
					"   and RT.APPROVALSTATUS = ?\r\n" + 
					"   and RT.PROCESSEDSTATUS = ?\r\n" + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = ?";
			stmt	= con.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setLong(index++, routeControlID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 360);
	
			rs	= stmt.executeQuery();
	
			while (rs.next()) {
				// Column reads go by position, so the order of setters must match the SELECT list:
				// ID, NUMBERVALUE12, 3, 4, 5, 1, customer link, customer number, route control,
				// driving date.
				index	= 1;
				RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
				routeTransaction.setNumberValue12(rs.getLong(index++));
				routeTransaction.setNumberValue3(rs.getLong(index++));
				routeTransaction.setNumberValue4(rs.getLong(index++));
				routeTransaction.setNumberValue5(rs.getLong(index++));
				routeTransaction.setNumberValue1(rs.getLong(index++));
				
				CustomerLink customerLink = new CustomerLink(rs.getLong(index++));
				customerLink.setCustomerNumber(rs.getLong(index++));
				
				RouteControl routeControl = new RouteControl(rs.getLong(index++));
				// Last column, read without increment; a new column appended to the SELECT needs
				// index++ here.
				routeControl.setDrivingDate(rs.getDate(index));

				routeTransaction.setCustomerLink(customerLink);
				routeTransaction.setRouteControl(routeControl);
				
				approvedOneOffTransactions.add(routeTransaction);
			}

		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return approvedOneOffTransactions;
	}
	
	/**
	 * An empty list returns before building SQL, so no statement is ever run with an empty
	 * condition.
	 */
	public void updateRouteTransactionsStatusAsProcessed(List<Long> transactionsID) throws ServerArchipelException {
		
		if (transactionsID.isEmpty()) {
			return;
		}
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		long	sysUserID	= getSession().getSysUserProfile().getID();
		java.sql.Timestamp	timestamp	= java.sql.Timestamp.valueOf(LocalDateTime.now());

		try {
			String	sqlStatement	= " update ROUTETRANSACTION RT " + 
								" \t set RT.PROCESSEDSTATUS     = ?, " +  
								" \t\t\t RT.PROCESSEDBYUSER_ID  = ?, " + 
								" \t\t\t RT.PROCESSEDTIMESTAMP  = ?, " + 
								" \t\t\t RT.SYSTEMUSER_ID       = ?, " +
								" \t\t\t RT.TIMESTAMP           = ? " +
								"  where " + prepareConditionsForSqlInSplitted(
										"RT.ROUTETRANSACTION_ID", 
										transactionsID, 
										transactionsID.size());


			stmt	= conn.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index, timestamp);

			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
		
	}
	
	
	/**
	 * Returns the first category 2, type 306 row for the stop and wearer inventory, or null when
	 * there is none or a handled error occurs. With several matches, which row comes first is not
	 * fixed, since there is no ORDER BY.
	 */
	public RouteTransaction getDecreaseWearerInventoryTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
	
		try {
		
			String sqlStatement = "select RC.DRIVINGDATE, RT.ROUTETRANSACTION_ID, RT.DEVICETRANSACTION_ID, RT.ROUTECONTROL_ID, RT.STOP_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.WEARER_ID, RT.WEARERINVENTORY_ID, \r\n" + 
					"                RT.INVOICEHEADER_ID, RT.INVOICELINE_ID, RT.REASONCODE_ID, RT.DATEVALUE1, RT.DATEVALUE2, RT.DATEVALUE3, RT.DATEVALUE4, RT.DATEVALUE5, RT.STRINGVALUE1, RT.STRINGVALUE2, RT.STRINGVALUE3, \r\n" + 
					"                RT.STRINGVALUE4, RT.STRINGVALUE5, RT.STRINGVALUE6, RT.STRINGVALUE7, RT.STRINGVALUE8, RT.STRINGVALUE9, RT.STRINGVALUE10,  \r\n" + 
					"                RT.NUMBERVALUE1, RT.NUMBERVALUE2, RT.NUMBERVALUE3, RT.NUMBERVALUE4, RT.NUMBERVALUE5, RT.NUMBERVALUE6, RT.NUMBERVALUE7, RT.NUMBERVALUE8, RT.NUMBERVALUE9, RT.NUMBERVALUE10, \r\n" + 
					"                RT.NUMBERVALUE11, RT.NUMBERVALUE12, RT.NUMBERVALUE13, RT.NUMBERVALUE14, RT.NUMBERVALUE15, RT.NUMBERVALUE16, \r\n" + 
					"                RT.DOUBLEVALUE1, RT.DOUBLEVALUE2, RT.DOUBLEVALUE3, RT.DOUBLEVALUE4, RT.DOUBLEVALUE5, RT.DOUBLEVALUE6, RT.DOUBLEVALUE7, RT.DOUBLEVALUE8, RT.DOUBLEVALUE9, RT.DOUBLEVALUE10, \r\n" + 
					"                RT.DOUBLEVALUE11, RT.DOUBLEVALUE12, RT.DOUBLEVALUE13, RT.DOUBLEVALUE14, RT.DOUBLEVALUE15, RT.DOUBLEVALUE16, RT.DOUBLEVALUE17, RT.DOUBLEVALUE18, RT.DOUBLEVALUE19, RT.DOUBLEVALUE20, \r\n" + 
					"                RT.APPROVALSTATUS, RT.CREATIONSYSTEMUSER_ID, RT.APPROVEDBYSYSTEMUSER_ID, RT.IMPORTEDTIMESTAMP, RT.PDACREATIONTIMESTAMP, RT.APPROVALTIMESTAMP, \r\n" + 
					"                RT.MOBILEDEVICE_ID, RT.MASTERROUTETRANSACTION_ID, RT.PLPC_ID, RT.OLDPLPC_ID,  \r\n" + 
					"                RT.SIGNATUREIMAGE, RT.PROCESSEDBYUSER_ID, RT.PROCESSEDTIMESTAMP, RT.PROCESSEDSTATUS, RT.PROCESSERRORMESSAGE, RT.WORKORDERNUMBER, RT.CUSTOMER_LINK_ID, RT.SYSTEMUSER_ID, RT.TIMESTAMP, RT.IMAGE1\r\n" + 
					"  from ROUTETRANSACTION RT\r\n" + 
					"  join ROUTETRANSACTIONTYPE RTT\r\n" + 
					"    on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\r\n" + 
					"  join ROUTECONTROL RC\r\n" + 
					"    on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					" where RTT.ROUTETRANSACTIONCATEGORY_ID = ?\r\n" + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = ?\r\n" + 
					"   and RT.STOP_ID = ?\r\n" + 
					"   and RT.WEARERINVENTORY_ID = ?";
			stmt	= con.prepareStatement(sqlStatement);
	
			int	index	= 1;
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 306L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);
	
			rs	= stmt.executeQuery();
	
			if (rs.next()) {
				index	= 1;
				// DRIVINGDATE is the first column, so the row mapper starts reading at index 2 and
				// the fields after it must follow the order the mapper expects.
				Date drivingDate = rs.getDate(index++);
				
				RouteTransaction routeTransaction = getRouteTransactionLineFromRS(rs, index);
				// The mapper is relied on to attach a RouteControl; the date from the join is
				// copied onto it here.
				routeTransaction.getRouteControl().setDrivingDate(drivingDate);
				
				return routeTransaction;
			}
	
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * The list holds ROUTETRANSACTIONTYPE_ID values, one per matching row, duplicates included,
	 * read as int.
	 */
	public List<Integer> getRouteTransactionIDsForStopAndWearerInventory(long stopID, long wearerInventoryID) throws ServerArchipelException {

		Connection	con	= Transaction.getConnection();
		ResultSet	rs	= null;
		PreparedStatement	stmt	= null;
		List<Integer> routeTransactionIDs = new ArrayList<>();

		try {

			String	sqlStatement	= "select RT.ROUTETRANSACTIONTYPE_ID\r\n" + 
								"  from ROUTETRANSACTION RT\r\n" + 
								" where RT.STOP_ID = ?\r\n" + 
								"   and RT.WEARERINVENTORY_ID = ?\r\n";
			stmt	= con.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);

			rs	= stmt.executeQuery();

			while (rs.next()) {
				routeTransactionIDs.add(rs.getInt(1));
			}

		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeTransactionIDs;
	}
	
	/**
	 * Checks for a category 1, type 703 row on the stop and wearer inventory; the join on the type
	 * table means a type without a type-table row is never counted.
	 */
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "select count(1) " +
								" from ROUTETRANSACTION RT " +
								" join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID" +
								" where RTT.ROUTETRANSACTIONCATEGORY_ID = ? "+
								"  and RT.ROUTETRANSACTIONTYPE_ID = ? " +
								"  and RT.STOP_ID = ? " +
								"  and RT.WEARERINVENTORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 703L);
			stmt.setLong(index++, stopID);
			stmt.setLong(index, wearerInventoryID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1) > 0;
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Any approved (status 1) row of type 304 or 305 counts; ROWNUM = 1 limits the scan to one
	 * row, so the result is just whether a first row exists.
	 */
	public boolean existsApprovedExchangeAdjustmentTransaction(long routeControlId, long stopId, long wearerInventoryId) throws ServerArchipelException {
		ResultSet	rs	= null;
		Connection	con	= Transaction.getConnection();
		PreparedStatement	stmt	= null;
		boolean existsApprovedExchangeAdjustmentTransaction = false;
		try {

			String	sqlStatement	= "select RT.ROUTETRANSACTION_ID " +
										" from ROUTETRANSACTION RT " +
										" where RT.ROUTECONTROL_ID = ? " +
										"  and RT.STOP_ID = ? " +
										"  and RT.WEARERINVENTORY_ID = ? " + 
										"  and RT.ROUTETRANSACTIONTYPE_ID in (304, 305) " + 
										"   and RT.APPROVALSTATUS = 1 " +
										"  and ROWNUM = 1";

			stmt	= con.prepareStatement(sqlStatement);

			int	index	= 1;
			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, stopId);
			stmt.setLong(index, wearerInventoryId);

			rs	= stmt.executeQuery();
			
			existsApprovedExchangeAdjustmentTransaction = rs.next();

		} catch (Exception se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsApprovedExchangeAdjustmentTransaction;
	}
	
	/**
	 * Marks as status 3, with a fixed error message, every status-0 row of the route control whose
	 * ROUTECONTROL_ID, DEVICETRANSACTION_ID and PDACREATIONTIMESTAMP match another row with a
	 * lower ROUTETRANSACTION_ID. The lowest ID in each group is never changed, so rerunning the
	 * update leaves the first copy untouched.
	 */
	public void setProcessStatusForDuplicatesTransaction(long routeControlId) throws ServerArchipelException {
		
		Connection	conn	= Transaction.getConnection();
		PreparedStatement	stmt	= null;

		try {
			// Marks every received transaction of the route control that repeats an earlier one
			// (same ROUTECONTROL_ID, DEVICETRANSACTION_ID and PDACREATIONTIMESTAMP) as an error
			String	sqlStatement	= "update ROUTETRANSACTION OUTRT\r\n" + 
								"   set OUTRT.PROCESSEDSTATUS     = ?,\r\n" + 
								"       OUTRT.PROCESSERRORMESSAGE = ?, \r\n" +
								" \t\t\t OUTRT.SYSTEMUSER_ID       = ?, " +
								" \t\t\t OUTRT.TIMESTAMP           = ? " +
								" where OUTRT.ROUTECONTROL_ID = ?\r\n" + 
								"  and OUTRT.PROCESSEDSTATUS = ? \r\n" + 
								"   and exists\r\n" + 
								" (select MINTRX.FIRSTTRXID,\r\n" + 
								"               MINTRX.ROUTECONTROL_ID,\r\n" + 
								"               MINTRX.DEVICETRANSACTION_ID,\r\n" + 
								"               MINTRX.PDACREATIONTIMESTAMP\r\n" + 
								"          from (select min(INNRT.ROUTETRANSACTION_ID) " + 
								"                OVER(partition by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP " +
								"                     order by INNRT.ROUTECONTROL_ID, INNRT.DEVICETRANSACTION_ID, INNRT.PDACREATIONTIMESTAMP) as FIRSTTRXID,\r\n" + 
								"                       INNRT.ROUTECONTROL_ID,\r\n" + 
								"                       INNRT.DEVICETRANSACTION_ID,\r\n" + 
								"                       INNRT.PDACREATIONTIMESTAMP\r\n" + 
								"                  from ROUTETRANSACTION INNRT,\r\n" + 
								"                       (select ROUTECONTROL_ID,\r\n" + 
								"                               DEVICETRANSACTION_ID,\r\n" + 
								"                               PDACREATIONTIMESTAMP,\r\n" + 
								"                               count(*)\r\n" + 
								"                          from ROUTETRANSACTION \r\n" +
								"                         where ROUTECONTROL_ID = ? \r\n" +
								"                         group by ROUTECONTROL_ID,\r\n" + 
								"                                  DEVICETRANSACTION_ID,\r\n" + 
								"                                  PDACREATIONTIMESTAMP\r\n" + 
								"                        having count(*) > 1) MORETRX\r\n" + 
								"                 where INNRT.ROUTECONTROL_ID = MORETRX.ROUTECONTROL_ID\r\n" + 
								"                   and INNRT.DEVICETRANSACTION_ID =\r\n" + 
								"                       MORETRX.DEVICETRANSACTION_ID\r\n" + 
								"                   and INNRT.PDACREATIONTIMESTAMP =\r\n" + 
								"                       MORETRX.PDACREATIONTIMESTAMP) MINTRX\r\n" + 
								"         where OUTRT.ROUTETRANSACTION_ID > MINTRX.FIRSTTRXID\r\n" + 
								"           and OUTRT.ROUTECONTROL_ID = MINTRX.ROUTECONTROL_ID\r\n" + 
								"           and OUTRT.DEVICETRANSACTION_ID = MINTRX.DEVICETRANSACTION_ID\r\n" + 
								"           and OUTRT.PDACREATIONTIMESTAMP = MINTRX.PDACREATIONTIMESTAMP)";

			// The statement binds eight parameters in text order: four SET values, then the outer
			// ROUTECONTROL_ID and PROCESSEDSTATUS, then the ROUTECONTROL_ID inside the MORETRX
			// subquery; reordering the SQL means reordering these binds.
			stmt	= conn.prepareStatement(sqlStatement);
			int	index	= 1;
			
			stmt.setLong(index++, 3L);
			stmt.setString(index++, "Duplicate routeTransaction row:same ROUTECONTROL_ID, DEVICETRANSACTION_ID, PDACREATIONTIMESTAMP exists. Set status error");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));

			stmt.setLong(index++, routeControlId);
			// Only rows still at status 0 are touched, so rows already processed or already
			// flagged keep their status.
			stmt.setLong(index++, 0L);
			
			// Restricts the grouping subquery to the same route control so counts are not built
			// over the whole table.
			stmt.setLong(index, routeControlId);
			
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * True when a type 804 row with NUMBERVALUE3 above 0 refers to the unique item through
	 * NUMBERVALUE1 and was stamped within the last 14 days. The join also requires the unique item
	 * row to exist.
	 */
	public boolean isRouteTransactionProcessed(long uniqueitemID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		String sqlStatement = "select 1 " +
		                      " from ROUTETRANSACTION RT " +
		                      " join UNIQUEITEM UI " +
		                      "   on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1" +
		                      " where RT.TIMESTAMP > ? " +
		                      "   and RT.NUMBERVALUE1 = ? " +   
		                      "  and RT.NUMBERVALUE3 > 0 " +
		                      "  and RT.ROUTETRANSACTIONTYPE_ID = ?";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The cutoff is taken from the server clock at call time, e.g. a call at noon on the
			// 20th covers rows stamped after noon on the 6th.
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now().minusDays(14)));
			stmt.setLong(idx++, uniqueitemID);
			stmt.setLong(idx, 804L);
			
			rs = stmt.executeQuery(); 

			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
		
	}
	
}
