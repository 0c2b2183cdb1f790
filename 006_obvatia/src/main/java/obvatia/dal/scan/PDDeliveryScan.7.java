package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>{
	  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public int updateDeliveryScansForRejectedOutscanSortBatch (UniqueItem uniqueItem, DeliveryScan ds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rows = 0;
		try{
			long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
			String sqlStatement = null;

			// Resets at most one of today's scan rows for this item in the batch job's plant
			// department (rownum = 1); a state of 3 becomes 2, any other value except 0 and 2
			// becomes 0. Rows already at 0 or 2 are not matched, so calling twice changes nothing
			// the second time.
			sqlStatement = " UPDATE DELIVERYSCAN DS SET DS.OUTSCANNODELIVERY = DECODE ( DS.OUTSCANNODELIVERY, 3, 2, 0 )  ,TIMESTAMP = ?, SYSTEMUSER_ID = ?, DS.SCANTIMESTAMP = ?  WHERE TRUNC (DS.SCANTIMESTAMP) = ?  AND DS.UNIQUEITEM_LINK_ID = ?  AND DS.PLANTDEPARTMENT_ID = ?  AND DS.OUTSCANNODELIVERY NOT IN (0, 2)  AND rownum = 1";
			stmt = con.prepareStatement(sqlStatement);	

			// Index for PreparedStatement.setXXX()
			int idx = 1;
			java.sql.Timestamp executionTime = java.sql.Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(idx++,executionTime);
			stmt.setLong(idx++, getSysUserID());
			// SCANTIMESTAMP is overwritten with the passed scan time, while the WHERE clause still
			// matches on the row's old scan day.
			stmt.setTimestamp(idx++, ds.getScanTimeStamp()); 
			stmt.setDate(idx++, ABSDateUtils.getTruncSysdate());
			stmt.setLong(idx++, uniqueItem.getID());
			stmt.setLong(idx++, plantDepID);
			
			rows = stmt.executeUpdate();
			// The read-back runs only when a row changed, so on zero rows the passed scan keeps
			// its own timestamp and state.
			if (rows > 0) {
				DbUtils.close(stmt);
				// Takes today's newest scan row for the item, not necessarily the row just
				// updated, and copies its timestamp and state into the passed scan.
				String sqlString = " select DS.SCANTIMESTAMP, DS.OUTSCANNODELIVERY  from DELIVERYSCAN DS  WHERE TRUNC (DS.SCANTIMESTAMP) = ?  AND DS.UNIQUEITEM_LINK_ID = ?  AND DS.PLANTDEPARTMENT_ID = ?  order by SCANTIMESTAMP desc";
				stmt = con.prepareStatement(sqlString);
				idx = 1;
				stmt.setDate(idx++, ABSDateUtils.getTruncSysdate());
				stmt.setLong(idx++, uniqueItem.getID());
				stmt.setLong(idx++, plantDepID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					ds.setScanTimeStamp(rs.getTimestamp(1));
					ds.setOutScanNoDelivery(rs.getInt(2));
				}
			}
			logger.debug("updated deliveryscans for unique item "+uniqueItem.getPrimaryID()+": "+rows+" rows");
		} catch (Exception e){
				ExceptionHandlerServer.handle(e);
		}finally{
				DbUtils.close(rs, stmt);
		}
		// Returns 0 both when nothing matched and when the handler swallowed an exception.
		return rows;
	}
	
	/**
	 * Links the passed delivery scans to the packing note, locking each scan row first.
	 */
	public void updatePNDeliveryScans(ArrayList deliveryScans, long packingNoteID, boolean chargeWashingUpdate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; PreparedStatement stmtUpd1 = null; PreparedStatement stmtUpd2 = null;
		// The module flag decides whether a batch-number predicate and its extra bind variable
		// exist, so the lock and the first update must use the same flag value when binding.
		boolean hasCleanroomBatchesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
		String sqlStatement = null;
		// A null list is logged with a stack trace and ignored rather than raised.
		if (deliveryScans == null) {
			ExceptionHandlerServer.addToLogOnly(" updatePNDeliveryScans, deliveryScans was null for packingNoteID="+packingNoteID+", please check...\n");
			ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPrintStackTrace(0, -1));
			return;
		}
		try {
			
			//important index hint
			sqlStatement = "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan DS \n" +
						   "set DS.packingnote_id = ?, DS.timestamp = ?, DS.SYSTEMUSER_ID = ? \n" +
						   "where DS.businessunit_id = ? \n" +
						   "   and DS.uniqueitem_link_id = ? \n" +
						   "   and DS.scantimestamp = ? \n" +
						   "   and nvl(DS.packingnote_id,0)=0 \n" + ( hasCleanroomBatchesModule ? ("   and nvl(DS.batchnumber,0) = nvl(?,0) \n") : "");
						   
			stmtUpd1 = con.prepareStatement(sqlStatement);
			String sqlStatement1 = "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan \n" +
						    "set packingnote_id = ?, timestamp = ?, SYSTEMUSER_ID = ?, chargewashing = 'N' \n" +
						    "where businessunit_id = ?  \n" +
						    "   and uniqueitem_link_id = ? \n" +
						    "   and scantimestamp = ? ";
			stmtUpd2 = con.prepareStatement(sqlStatement1);
			// Locks the unassigned scan row before it is updated. NOWAIT makes a row held by
			// another session fail at once instead of blocking, and the failure goes to the
			// exception handler.
			String sqlLockStmt = "select /*+ index(DS, XPKDELIVERYSCAN) */ DS.PACKINGNOTE_ID,DS.TIMESTAMP,DS.SYSTEMUSER_ID from deliveryscan DS \n" +
						 "where DS.businessunit_id = ? \n" +
						 "   and DS.uniqueitem_link_id = ? \n" +
						 "   and DS.scantimestamp = ? \n" +
						 "   and nvl(ds.packingnote_id, 0) = 0 \n" + ( hasCleanroomBatchesModule ? ("   and nvl(DS.batchnumber,0) = nvl(?,0) \n") : "") +
						 "   for update nowait ";

			stmt = con.prepareStatement(sqlLockStmt);
			DeliveryScan ds = null;
			for (Iterator it = deliveryScans.iterator(); it.hasNext();) {
				ds = (DeliveryScan) it.next();
				
				// Index for PreparedStatement.setXXX()
				int idx = 1;
				// A scan without its own business unit falls back to the session's current one;
				// the same fallback is repeated in both updates so all three statements address
				// the same row.
				stmt.setLong(idx++, ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx++, ds.getUniqueItemLink().getID());
				// Milliseconds are stripped so the value matches the stored scan timestamp; an
				// unstripped value would match no row.
				stmt.setTimestamp(idx++, removeMilliseconds(ds.getScanTimeStamp()));
				
				if ( hasCleanroomBatchesModule ) {
					// A missing batch number binds as 0, matching nvl(batchnumber,0) on the SQL
					// side.
					stmt.setLong(idx++, ABSNumberUtils.toLong(ds.getBatchNumber(), 0L));
				}
				ResultSet sqlRes = stmt.executeQuery();
				// No locked row means the scan is already on a packing note or does not exist; it
				// is skipped silently.
				if (sqlRes.next()) {
					long dbPackingNoteId = sqlRes.getLong(1);
					// The lock query only returns rows whose packing note is null or 0, so this
					// check can only fire for a stored 0 that differs from packingNoteID. It then
					// reports the row's last user and timestamp as a concurrent change.
					if (!sqlRes.wasNull()) {
						if (dbPackingNoteId != packingNoteID) {
							POUpdateInfo updateInfo = new POUpdateInfo(sqlRes.getLong(3), sqlRes.getTimestamp(2));
							throw new RecordChangedException(updateInfo);
						}
					}
					// The first update keeps the existing chargewashing value. It is used when the
					// scan is charge-washing or when no charge-washing update is requested.
					// Otherwise the second update also sets chargewashing to 'N'.
					if (ds.isChargeWashing() || !chargeWashingUpdate) { // Perform this update if we don't need to touch the
																		// charge_washing_field
						// Index for PreparedStatement.setXXX()
						int index = 1;
						stmtUpd1.setLong(index++, packingNoteID);
						stmtUpd1.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd1.setLong(index++, getSysUserID());
						stmtUpd1.setLong(index++, ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
						stmtUpd1.setLong(index++, ds.getUniqueItemLink().getID());
						stmtUpd1.setTimestamp(index++, removeMilliseconds(ds.getScanTimeStamp()));
						if ( hasCleanroomBatchesModule ) {
							stmtUpd1.setLong(index++, ABSNumberUtils.toLong(ds.getBatchNumber(), 0L));
						}
						stmtUpd1.executeUpdate();						
					}
					else {
						// Index for PreparedStatement.setXXX()
						int index = 1;
						stmtUpd2.setLong(index++, packingNoteID);
						stmtUpd2.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd2.setLong(index++, getSysUserID());
						stmtUpd2.setLong(index++, ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
						stmtUpd2.setLong(index++, ds.getUniqueItemLink().getID());
						stmtUpd2.setTimestamp(index++, removeMilliseconds(ds.getScanTimeStamp()));
						// Unlike the first update, this one does not filter on a null packing note
						// or on the batch number, so it relies on the lock query having checked
						// the row.
						stmtUpd2.executeUpdate();						
					}

				}
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
				if (stmtUpd1 != null) {
					stmtUpd1.close();
				}
				if (stmtUpd2 != null) {
					stmtUpd2.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 *  Delete deliver scans with packing note null and uniqueitem.
	 * @param uniqueitemID
	 */
	public void removeDeliveryScanNoPackingNote(long uniqueitemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			// Only scans without a packing note are removed; scans already assigned stay.
			String sqlStatement = "delete FROM DELIVERYSCAN where PACKINGNOTE_ID is null and UNIQUEITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, uniqueitemID);
			stmt.executeUpdate();
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	public void deleteDeliveryScanForBatch(long uniqueitemID, String batchNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "delete from DELIVERYSCAN "+
								  " where BATCHNUMBER = ? "+
								  "   and UNIQUEITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setString(1, batchNumber);
			stmt.setLong(2, uniqueitemID);
			stmt.executeUpdate();
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	public void deleteDeliveryscanDuplicates(long pnID, long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			// Removes unassigned scans of an item that already has an earlier wearer-linked scan
			// on the given packing note; the later, unassigned copies count as duplicates.
			String sqlStatement = "delete  from deliveryscan ds \n"+
								  "where\n"+
								  " ds.packingnote_id is null \n"+
								  " and ds.uniqueitem_link_id in \n"+
								  " (select dsc.uniqueitem_link_id \n"+
								  "    from deliveryscan dsc \n"+
								  "   where dsc.packingnote_id = ? \n"+
								  ( uniqueItemID > 0 ? ("     and dsc.uniqueitem_link_id = ? \n") : "")+
								  "     and dsc.weareremployment_link_id is not null \n" +
								  "      and dsc.scantimestamp < ds.scantimestamp) \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			if (uniqueItemID > 0 ) {
				stmt.setLong(2, uniqueItemID);
			}
			int rowsDeleted = stmt.executeUpdate();
			// Closing early is harmless; closing it again in finally is expected to be tolerated
			// by DbUtils.
			stmt.close();
			if (rowsDeleted > 0) {
				logger.debug("DELIVERYSCAN.deleteDeliveryDay: deleted " + rowsDeleted + " rows.");
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	/**
	 * For gd scan out / receiving selecting zero or more selection chriteria 
	 * 
	 * @param sc selection criteria
	 * @return ArrayList collection of DeliveryScan vo's found, NULL if the query failed
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForGDTransSendToGD(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; ResultSet rs = null; ArrayList al = null;
		try {
			String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, ui.washestotal,\n" +
					   "       p.product_id, p.code,\n" +
					   "       sd.sizedefinition_id, sd.code,\n" +
		   		   	   "       we.weareremployment_id,\n" +
			   		   "       w.wearernumber, w.fullname,\n"+
		   		   	   "       (select gd.code from garmentdispenser gd where gd.garmentdispenser_id = we.garmentdispenser_id)\n"+
					   "  from deliveryscan        ds,\n"+
					   "       weareremployment    we,\n"+
					   "       wearer              w,\n"+
					   "       uniqueitem          ui,\n"+
					   "       product             p,\n"+
					   "       sizedefinition      sd\n"+
					   " where ds.weareremployment_link_id = we.weareremployment_id\n" +
		   		   	   "   and we.wearer_id = w.wearer_id\n" +
					   "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +		   
					   "   and ds.product_link_id = p.product_id\n" +
					   "   and ds.sizedefinition_link_id = sd.sizedefinition_id\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The criteria text is appended after the fixed joins, and its bind variables are
				// set only when a where clause exists, so the two must stay in step.
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere);
			}
			stmt =  con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
			rs = stmt.executeQuery();
			// Fetch size is only an initial capacity hint here; the list still grows as rows are
			// read.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				DeliveryScan deliveryscan = new DeliveryScan();
				int index = 1;
				UniqueItemLink uil = new UniqueItemLink(rs.getLong(index++));
				uil.setPrimaryID(rs.getString(index++));
				deliveryscan.setUniqueItemLink(uil);
				// The item's washestotal column is stored in the not-delivered total.
				deliveryscan.setTotalNotDelivered(rs.getInt(index++));
				ProductLink pl = new ProductLink(rs.getLong(index++));
				pl.setCode(rs.getString(index++));
				deliveryscan.setProductLink(pl);
				SizeDefinitionLink sdl = new SizeDefinitionLink(rs.getLong(index++));
				sdl.setCode(rs.getString(index++));
				deliveryscan.setSizeDefinitionLink(sdl);
				long weID = rs.getLong(index++);
				if (rs.wasNull()) {
					deliveryscan.setWearerEmploymentLink(null);
					// Skips wearer number and name so the dispenser code is still read from its
					// own column.
					index += 2;
				}
				else {
					WearerEmploymentLink wel = new WearerEmploymentLink(weID);
					wel.setWearerNumber(rs.getLong(index++));
					wel.setWearerName(rs.getString(index++));
					deliveryscan.setWearerEmploymentLink(wel);
				}
				String gdCode = rs.getString(index++);
				if (rs.wasNull()) {
					deliveryscan.setTransportArticleCode(null);
				}
				else {
					deliveryscan.setTransportArticleCode(gdCode);
				}
				al.add(deliveryscan);
			}
		} catch (Exception e) {
			 ExceptionHandlerServer.handle(e);
		} finally {
			 DbUtils.close(rs, stmt);
		}
		return al;
	}

	public DeliveryScan getOldestDSnotOnDN(String workstationCode, long buID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryScan ds = null;
		try{
			String sqlStatement = "select * from V_TSPACKING v\n" +
								  " where v.scanstation = ?\n" +
								  "   and v.businessunit_id = ?\n" +
								  "   and rownum < 2 ";
			// With the workstation setting at 0, the lookup is limited to the workstation's plant
			// department and needs one extra bind variable, set under the same condition below.
			if (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0) {
				sqlStatement += "   and v.plantdepartment_id = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// Index for PreparedStatement.setXXX()
			int index = 1;
			stmt.setString(index++, workstationCode);
			stmt.setLong(index++, buID);
			
			if (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0) {
				stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 of the view is used as both the scan ID and the unique item ID.
				ds = new DeliveryScan(rs.getLong(1)); // UniqueItem ID 
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(1))); 
				ds.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
				ds.setScanTimeStamp(rs.getTimestamp(3));
				ds.setDepartmentLink(new DepartmentLink(rs.getLong(4)));
			}
		} catch (Exception e){
				 ExceptionHandlerServer.handle(e);
		}finally{
				try {
					DbUtils.close(rs, stmt);
					if (ds != null) {
						// Details are loaded only after the statement is closed, and only when a
						// row was found.
						loadInfo(ds);
					}
				} catch (Exception e) {
					 ExceptionHandlerServer.handle(e);
				}
		}
		return ds;
	}
	
	public void updateDS_Outscannodelivery (long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpd = null;
		try{
			String sqlStatement = "update deliveryscan ds set \n" +
								  "ds.outscannodelivery = ?\n" +
								  "where ds.businessunit_id = ? and ds.uniqueitem_link_id = ? and ds.scantimestamp = ?";
			
			stmtUpd = con.prepareStatement(sqlStatement);
			// Index for PreparedStatement.setXXX()
			int index = 1;
			stmtUpd.setInt(index++, value);
			stmtUpd.setLong(index++, buID);
			// dsID is bound as the unique item link ID, not as a scan row ID.
			stmtUpd.setLong(index++, dsID);
			stmtUpd.setTimestamp(index++, scanTimestamp); 
			stmtUpd.executeUpdate();
		} catch (Exception e){
				 ExceptionHandlerServer.handle(e);
		}finally{
				try {
					if (stmtUpd != null) {
						stmtUpd.close();
					}
				} catch (Exception e) {
					 ExceptionHandlerServer.handle(e);
				}
		}
	}
	/**
	 * Checks if a record exists for the passed parameters
	 */
	public boolean existsDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID,String IDCode) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; ResultSet rs = null; 
		try{
			String sqlStatement = "select count(ds.uniqueitem_link_id) from deliveryscan ds, packingnote pn, uniqueitem ui\n" +
								  "where ds.packingnote_id = pn.packingnote_id\n" +
								  "and ds.uniqueitem_link_id = ui.uniqueitem_id\n" + 
								  "and pn.packingnote_id = ? \n" +
								  "and ui.primaryid = ? ";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, packingNoteID);
			stmt.setString(2, IDCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// True when at least one scan of the item with this primary ID is on the packing
				// note; no row or an error gives false.
				return rs.getLong(1) > 0;
			}
		} catch (Exception e){
				ExceptionHandlerServer.handle(e);
		}finally{
				DbUtils.close(rs, stmt);
		}
		return false;
	}
	
}
