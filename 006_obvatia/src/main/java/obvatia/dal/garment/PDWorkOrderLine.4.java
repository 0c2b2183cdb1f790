package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.Modification;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
	
	private static final String ADD_MODIFICATION =
		"insert into WORKORDERLINEMODIFICATION( WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values " 
		+"("+getParams(5)+") " ;

	
	/**
	 * Binds every column in one fixed order, so the SQL text this statement was prepared from must
	 * list its columns in exactly this order. On create the new ID is bound first. On store the ID
	 * is bound last, for the WHERE clause. Adding a column means adding one bind here at the same
	 * position as in both statements.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		WorkOrderLine workorderline = (WorkOrderLine)po;
		if (createOperation) {
			// The ID is taken before the insert runs and is written back into the object, so the
			// object carries its new ID even if the statement later fails.
			id = getNextWorkOrderLineID();
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, workorderline.getProduct().getID());
 		stmt.setLong(index++, workorderline.getSizeDefinition().getID());
 		stmt.setLong(index++, workorderline.getFinishingMethod().getID());
 		stmt.setLong(index++, workorderline.getRequestedGrade().getID());
 		stmt.setLong(index++, workorderline.getReasonCode().getID());
 		stmt.setInt(index++, workorderline.getQuantityOrdered());
 		stmt.setDate(index++, workorderline.getCompletionDate());
 		stmt.setString(index++, workorderline.isCodeUniquely() ? "Y" : "N");
 		stmt.setString(index++, workorderline.getInstructions());
 		stmt.setInt(index++, workorderline.getQuantityFilled());
 		stmt.setInt(index++, workorderline.getQuantityPendingOrder());
 		stmt.setInt(index++, workorderline.getQuantityCancelled());
 		stmt.setLong(index++, sysUserID);
 		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
 		if (workorderline.getPurchaseOrderLine() == null) {
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		} else {
 			stmt.setLong(index++, workorderline.getPurchaseOrderLine().getID());
 		}
 		if (workorderline.getEmblemTemplate() == null) {
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		} else {
 			stmt.setLong(index++, workorderline.getEmblemTemplate().getID());
 		}
 		stmt.setInt(index++, workorderline.getQuantityPicked());
 		stmt.setDate(index++, workorderline.getExpectedDate());
 		stmt.setInt(index++, workorderline.getQuantitySubstitute());
 		stmt.setDouble(index++, workorderline.getSalesPrice());
 		stmt.setInt(index++, workorderline.getQuantityToBeCredited());
 		stmt.setInt(index++, workorderline.getQuantityReturned());
 		stmt.setDate(index++, workorderline.getSLADeliveryDate());
 		stmt.setInt(index++, workorderline.getWearerGarmentBudgetValue());
 		stmt.setDouble(index++, workorderline.getDiscount());
 		stmt.setString(index++, workorderline.isSalesItem() ? "Y" : "N");
 		stmt.setString(index++, workorderline.isStartService() ? "Y" : "N");
 		stmt.setString(index++, workorderline.isToBeMounted() ? "Y" : "N");
 		stmt.setInt(   index++, workorderline.getQtyFirstDelivery());
 		stmt.setInt(   index++, workorderline.getQtyMounted());
 		if (workorderline.getRentalQuantityAdjustment() == null)
 			stmt.setNull(   index++, java.sql.Types.NUMERIC);
 		else
 			stmt.setLong(   index++, workorderline.getRentalQuantityAdjustment().getID());
 		if (workorderline.getSalesEmployee1() != null)
 			stmt.setLong(   index++, workorderline.getSalesEmployee1().getID());
 		else
 			stmt.setNull(   index++, java.sql.Types.NUMERIC);
 		if (workorderline.getSalesEmployee2() != null)
 			stmt.setLong(   index++, workorderline.getSalesEmployee2().getID());
 		else
 			stmt.setNull(   index++, java.sql.Types.NUMERIC);
 		stmt.setLong(		index++, workorderline.getReplaceOption());
		if(workorderline.getOldWearerInventory()!= null){
			stmt.setLong(	index++, workorderline.getOldWearerInventory().getID());
		}else{
			stmt.setNull(	index++, java.sql.Types.NUMERIC);
		}
		
		stmt.setInt( index++, workorderline.getAvailability());
		stmt.setInt( index++, workorderline.getSalesPriceOrigin());
		stmt.setInt( index++, workorderline.getManualPriceChange());
		stmt.setInt( index++, workorderline.getQuantityPhaseIn());
		if(workorderline.getPhaseInWearerInventory() != null){
			stmt.setLong(index++, workorderline.getPhaseInWearerInventory().getID());
		}else{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(index++, workorderline.getExecutedBy());
		if (workorderline.getDefaultSupplier() != null) {
			stmt.setLong(index++, workorderline.getDefaultSupplier().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(index++, workorderline.getInitialIssued());
		stmt.setInt(index++, workorderline.getPrewash());
 		stmt.setDate(index++, workorderline.getInternalShippingDate());
 		// A replenishment sequence number of zero or below is stored as NULL, not as 0.
 		if (workorderline.getReplenishmentSequenceNumber() > 0)
 			stmt.setInt(index++, workorderline.getReplenishmentSequenceNumber());
 		else
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		// A POL sequence number of zero or below is stored as NULL, the same way as the
 		// replenishment sequence number.
 		if (workorderline.getPolSequenceNumber() > 0)
 			stmt.setInt(index++, workorderline.getPolSequenceNumber());
 		else
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		stmt.setDate(index++, workorderline.getStartRentDate());
 		stmt.setInt(index++, workorderline.getApprovalStatus());
 		stmt.setInt(index++, workorderline.getMaxInventoryIncrease());
 		stmt.setTimestamp(index++, workorderline.getAvailabilityTimestamp());
 		if (workorderline.getSalesWearer() != null) {
 			stmt.setLong(index++, workorderline.getSalesWearer().getID());
 		} else {
 			stmt.setNull(index++, java.sql.Types.NUMERIC);
 		}
		
		// On store, the object's own ID is bound after all data columns. It fills the last
		// placeholder, which must be the WHERE condition on the line ID.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		// an update that touched no row is reported with vendor code 1403
		if (! createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Returns 0 on store, because an ID is only generated on create.
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		WorkOrderLine workorderline = (WorkOrderLine)po;
		return workorderline.getWorkOrder().getID();
	}
	
	@Override
	public String getErrorMessage(PersistentObject po) {
		WorkOrderLine workorderline = (WorkOrderLine)po;
		return workorderline.toString();
	}


	/**
	 * Loads every modification of one line, joined with MODIFICATION to get EXECUTEDBY and CODE. A
	 * modification whose MODIFICATION row is missing is left out by the join. The query has no
	 * ORDER BY, so rows come back in whatever order the database returns them.
	 */
	public ArrayList<WorkOrderLineModification> loadAllModifications(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs= null;
		ArrayList<WorkOrderLineModification> all = new ArrayList<WorkOrderLineModification>();
		try {
			stmtLoadAll = con.prepareStatement(
					"select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, " +
					"W.TIMESTAMP, M.EXECUTEDBY, M.CODE " +
					"from WORKORDERLINEMODIFICATION W, MODIFICATION M " +
					"where W.WORKORDERLINE_ID = ? AND W.MODIFICATION_ID = M.MODIFICATION_ID");
			stmtLoadAll.setLong(1, workOrderLineID);
			rs = stmtLoadAll.executeQuery(); 
			WorkOrderLineModification pmg;
			while (rs.next()) {
				pmg = new WorkOrderLineModification(rs.getLong(2));
				// Fills the remaining fields from the Modification data for this ID. The fields
				// set below are then written over that data from the link row.
				genericLoadInfo(pmg, Modification.class);
				pmg.setSequenceNumber(rs.getShort(3));
				pmg.setSystemUserID(rs.getLong(4));
				pmg.setTimestamp(rs.getTimestamp(5));
				pmg.setExecutedBy(rs.getInt(6));
				pmg.setCode(rs.getString(7));
				all.add(pmg);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs,stmtLoadAll);
		}
		// Returns an empty list when the line has no modifications.
		return all;
	}

	/**
	 * Inserts one modification row at the given sequence number. The current user and the current
	 * time are recorded with it.
	 */
	public void createWorkOrderLineModification(long workOrderLineId, short sequenceNumber, long modificationId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = ADD_MODIFICATION;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++, workOrderLineId);
			stmt.setLong(  idx++, modificationId);
			stmt.setShort(  idx++, sequenceNumber);
			stmt.setLong(  idx++, getSysUserID());
			stmt.setTimestamp( idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Changes which modification sits at a given sequence number of a line. If no row has that
	 * sequence number, nothing is changed and no error is raised.
	 */
	public void updateWorkOrderLineModification(long workOrderLineId, short sequenceNumber, long modificationId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE workorderlinemodification wolm \n" + "SET wolm.modification_id = ?, wolm.systemuser_id = ?, wolm.timestamp = ?\n" + "WHERE wolm.workorderline_id = ? AND wolm.sequencenumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++, modificationId);
			stmt.setLong(  idx++, getSysUserID());
			stmt.setTimestamp(  idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(  idx++, workOrderLineId);
			stmt.setShort(  idx++, sequenceNumber);
			stmt.executeUpdate();
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	

	/**
	 * Looks up one modification by line ID and sequence number. Returns null when no row matches.
	 * If several rows match, only the first is used.
	 */
	public WorkOrderLineModification getUniqueWorkOrderLineModification(long workOrderLineId, short sequenceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLineModification workOrderLineModification = null;
		try {
			String sqlStatement = 	"SELECT wolm.modification_id, wolm.systemuser_id, wolm.timestamp \n" +
									"FROM Workorderlinemodification wolm \n" +
									"WHERE wolm.workorderline_id = ? \n" +
									"      AND wolm.sequencenumber = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++, workOrderLineId);
			stmt.setShort(  idx++, sequenceNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				workOrderLineModification = new WorkOrderLineModification(rs.getLong(idx++));
				workOrderLineModification.setSequenceNumber(sequenceNumber);
				workOrderLineModification.setSystemUserID(rs.getLong(idx++));
				workOrderLineModification.setTimestamp(rs.getTimestamp(idx++));
				// Marks the loaded object with DB flag 'X' so callers can tell it came from this
				// lookup.
				workOrderLineModification.setDbFlag('X');
			}
        } catch (Exception sqle) {
        	ExceptionHandlerServer.handle(sqle);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return workOrderLineModification;
	}

	
	/**
	 * Replaces the whole modification list of a line. All existing rows are deleted first, then
	 * every non-null entry is inserted again with one shared user and timestamp. An empty or null
	 * list therefore leaves the line with no modifications.
	 */
	public void storeAllModifications(long workOrderLineID, ArrayList allModifications) throws ServerArchipelException {
		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try {
			stmtCreate = con.prepareStatement(ADD_MODIFICATION);
			stmtRemove = con.prepareStatement("delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?");
			stmtRemove.setLong(1, workOrderLineID);
			stmtRemove.execute();
			// This return comes after the delete, so passing no modifications still clears the
			// existing ones.
			if (allModifications == null || allModifications.size() < 1) return;
			Iterator it = allModifications.iterator();
			WorkOrderLineModification pmg;
			while (it.hasNext()) {
				pmg = (WorkOrderLineModification)it.next();
				// Null entries in the list are skipped and do not stop the loop.
				if (pmg != null) {
					stmtCreate.setLong(1, workOrderLineID);
					stmtCreate.setLong(2, pmg.getID());
					stmtCreate.setShort(3, pmg.getSequenceNumber());
					stmtCreate.setLong(4, sysUserID);
					stmtCreate.setTimestamp(5, sysDate);
					stmtCreate.execute();
				}
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtRemove);
		}
	}
	
	
	/**
	 * Adds to the filled quantity instead of replacing it. For example, 3 filled plus quantity 2
	 * gives 5. A negative quantity lowers the count. Calling this twice adds the amount twice.
	 */
	public void updateQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        try {
        	String  sqlStatement =	" UPDATE WORKORDERLINE" +
        							" SET" +
        							" WORKORDERLINE.QUANTITYFILLED = WORKORDERLINE.QUANTITYFILLED + ?, " + 
									" WORKORDERLINE.TIMESTAMP = ?," +
									" WORKORDERLINE.SYSTEMUSER_ID = ? " +
									" WHERE" +
		         					" WORKORDERLINE.WORKORDERLINE_ID = ? ";
        	stmt = con.prepareStatement(sqlStatement );
            stmt.setInt(1, quantity);
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            // The user ID comes from the session profile here, while the other methods use
            // getSysUserID().
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong( 4, workOrderLineID);
            stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing errors are passed to the same handler, so they do not go past the finally
			// block as unhandled exceptions.
			try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }			
		}
	}

	
	/**
	 * A purchase order ID of -1 and the default false and 0 values are passed to the full
	 * overload.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID) throws ServerArchipelException {
		return loadAllForIssue(parentID, purchaseOrderLineID, -1l, false, 0);
	}

	/**
	 * Same as the shorter overload, but with the given purchase order ID.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID) throws ServerArchipelException {
		return loadAllForIssue(parentID, purchaseOrderLineID, purchaseOrderID, false, 0);
	}
	
}
