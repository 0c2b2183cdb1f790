package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    	/**
		 * Move all the not filled work order lines and emblem lines to a purchase request
		 * @param stockReservationPerGradeID
		 * @param purchaseRequestID
		 * @param priority
		 * @return number of updated work order lines and emblem lines
		 */
		public int updatePurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID, int priority) throws ServerArchipelException {
	    	// A line qualifies when it has no purchase order line yet, or its purchase order line
	    	// is closed without receipt or fully received/cancelled, and it is reserved against
	    	// the given stock reservation in a work order that is neither completed nor cancelled.
	    	long statusIDCompletedPO, statusIDCancelledPO, statusIDCompletedWO, statusIDCancelledWO;
	    	int i, rowsUpdWOL, rowsUpdWOLE;
	    	rowsUpdWOL = rowsUpdWOLE = 0;
	        String sqlStatement;
	        Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			
			try {

				// The status codes are resolved to ids once per call so both updates compare
				// against the same values; "40"/"50" are the completed and cancelled purchase
				// order statuses, "30"/"40" the completed and cancelled work order statuses.
				statusIDCompletedPO = appServerCache.getStatusID("PO", "40", getSession().getLocale());
				statusIDCancelledPO = appServerCache.getStatusID("PO", "50", getSession().getLocale());
				statusIDCompletedWO = appServerCache.getStatusID("WO", "30", getSession().getLocale());
				statusIDCancelledWO = appServerCache.getStatusID("WO", "40", getSession().getLocale());
				
	        	// update work order line
	    		sqlStatement =
				" UPDATE WORKORDERLINE" +
				" SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
				" WHERE (nvl(PURCHASEORDERLINE_ID, 0) = 0 OR PURCHASEORDERLINE_ID in " +
				"        (SELECT DISTINCT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER " +  
				"         WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND " + 
				"         WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " + 
				"             ( " +
				"               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) " +
 				"               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 " + 
                "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 " + 
                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
                "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0  " +
                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
                "             ) " +
				"         ) " + 
				"        ) AND " +
				"        WORKORDERLINE_ID IN " +
				" (SELECT WORKORDERLINERESERVATION.WORKORDERLINE_ID" +
				"         FROM WORKORDERLINERESERVATION join workorderline wol_progress on  wol_progress.workorderline_id=WORKORDERLINERESERVATION.Workorderline_Id" +
				" join workorder wo on wo.workorder_id=wol_progress.workorder_id" +
				"        WHERE STOCKRESERVATIONPERGRADE_ID = ? " + 
				" and WORKORDERLINERESERVATION.WORKORDERLINE_ID=WORKORDERLINE.WORKORDERLINE_ID" +
				" and wo.status_id not in (?,?)" +
				" ) ";
	    			
	    		// priority equals:
				// 1: only work order lines whose reason code has inventory trigger 6
				// 2: only work order lines whose reason code has another inventory trigger
				// other value: no filter on the reason code
				if (priority > 0 && priority <= 2) {
					// The inventory trigger value 6 is concatenated into the SQL rather than
					// bound; only the operator changes with priority, so the statement text has
					// two filtered variants plus the unfiltered one.
					sqlStatement += "   AND REASONCODE_ID IN " +
									"       (SELECT RC.REASONCODE_ID " +
				                    "          FROM REASONCODE RC " +
									"         WHERE RC.INVENTORYTRIGGER" + (priority == 1 ? " = " : " != ") + "6" + 
									"         ) ";
				}
				// Placeholder order must match the SQL text: 3 SET values, PO status pair, the
				// DELIVERFROM value, two more PO status pairs, the reservation id, then the WO
				// status pair. The priority filter adds no placeholders, so the count stays at 13
				// either way.
				stmt = con.prepareStatement(sqlStatement); i = 1;
	    		stmt.setLong(i++, purchaseRequestID);
	    		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
	    		stmt.setLong(i++, getSession().getSysUserProfile().getID());
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		// Binds WORKORDER.DELIVERFROM; a line under a completed or cancelled purchase
	    		// order is only taken back when it still has open quantity and its work order
	    		// delivers from 2.
	    		stmt.setLong(i++, 2L);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, stockReservationPerGradeID);
	    		stmt.setLong(i++, statusIDCompletedWO);
	    		stmt.setLong(i++, statusIDCancelledWO);
				rowsUpdWOL = stmt.executeUpdate();
				// Closed here before the statement variable is reused; the finally block only
				// closes the last one.
				stmt.close();

				// update work order line emblem
				sqlStatement =
					" UPDATE WORKORDERLINEEMBLEM" +
					" SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
					" WHERE (nvl(WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID, 0) = 0 OR WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID in " +
					" 		(SELECT DISTINCT PURCHASEORDERLINE.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER, WORKORDERLINE " +
					" 		 WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND " + 
					" 		 WORKORDERLINEEMBLEM.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND " + 
					" 		 WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID AND " +
					"               ( " +
					"               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) " +
	 				"               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 " + 
	                "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 " + 
	                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
	                "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0  " +
	                "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) " +
	                "               )) " +
					" 		) " +
					" 		AND WORKORDERLINEEMBLEM.WORKORDERLINEEMBLEM_ID IN " +
					" 		(SELECT WORKORDERLINEEMBLEM_ID FROM WORKORDERLINEEMBLEMRESERVATION " +
					" 		WHERE STOCKRESERVATIONPERGRADE_ID = ? ) ";
	    			
				// priority equals:
				// 1: only emblem lines of work order lines whose reason code has inventory trigger 6
				// 2: only emblem lines of work order lines whose reason code has another inventory trigger
				// other value: no filter on the reason code
				if (priority > 0 && priority <= 2) {
					sqlStatement += "   AND WORKORDERLINE_ID IN " +
									"       (SELECT WOL.WORKORDERLINE_ID " +
				                    "          FROM WORKORDERLINE WOL, REASONCODE RC " +
				                    "         WHERE WOL.REASONCODE_ID = RC.REASONCODE_ID AND RC.INVENTORYTRIGGER" + (priority == 1 ? " = " : " != ") + "6" + 
									"         ) ";
				}
				// Same order as the work order line update minus the trailing work order status
				// pair, which this statement does not have: 11 placeholders in all.
				stmt = con.prepareStatement(sqlStatement); i = 1;
	    		stmt.setLong(i++, purchaseRequestID);
	    		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
	    		stmt.setLong(i++, getSession().getSysUserProfile().getID());
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, 2L);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, statusIDCompletedPO);
	    		stmt.setLong(i++, statusIDCancelledPO);
	    		stmt.setLong(i++, stockReservationPerGradeID);
				rowsUpdWOLE = stmt.executeUpdate();

	    	} catch (Exception e) {
				// Every failure, including a cache lookup or SQL error, goes to the server
				// exception handler; whether the caller sees an exception depends on that handler.
				ExceptionHandlerServer.handle(e);			
			} finally  {
				try {
					DbUtils.close(stmt);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);			
				}
			}
			
			// When an exception is handled the counts already set are still returned, e.g. 4 work
			// order lines and 0 emblem lines gives 4 if the second update failed.
			return rowsUpdWOL + rowsUpdWOLE;
		}

		/**
		 * Link the work order lines and emblem lines of a purchase request to a purchase order line
		 * and clear their purchase request
		 * @param purchaseRequestID
		 * @param purchaseOrderLineID
		 */
		public void updatePurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
	        String sqlStatement;
	        Timestamp today;
	        // Uses the transaction's connection and does not commit, so both updates become
	        // visible together with the rest of the caller's transaction.
	        Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			
			try {
				// One timestamp is shared by both updates so the work order lines and their emblem
				// lines carry the same change time.
				today = Timestamp.valueOf(LocalDateTime.now());

	        	// update work order line
	    		sqlStatement =
				" UPDATE WORKORDERLINE" +
				" SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
				" WHERE PURCHASEREQUEST_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, purchaseOrderLineID);
	    		// Clearing the purchase request id means the rows no longer match this request
	    		// after the call, so a second call with the same request id updates nothing.
	    		stmt.setNull(2, Types.NUMERIC);
	    		stmt.setTimestamp(3, today);
	    		stmt.setLong(4, getSession().getSysUserProfile().getID());
	    		stmt.setLong(5, purchaseRequestID);
				// The row count is not checked; a request with no linked lines leaves both tables
				// unchanged without error.
				stmt.executeUpdate();
				// The first statement is closed before the variable is reassigned; the finally
				// block closes only the second.
				DbUtils.close(stmt);

				// update work order line emblem
				sqlStatement =
				" UPDATE WORKORDERLINEEMBLEM" +
				" SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
				" WHERE PURCHASEREQUEST_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, purchaseOrderLineID);
	    		stmt.setNull(2, Types.NUMERIC);
	    		stmt.setTimestamp(3, today);
	    		stmt.setLong(4, getSession().getSysUserProfile().getID());
	    		stmt.setLong(5, purchaseRequestID);
				stmt.executeUpdate();

	    	} catch (Exception e) {
				ExceptionHandlerServer.handle(e);			
			} finally  {
				try {
					DbUtils.close(stmt);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);			
				}
			}
		}
	}
