package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void updateReplacementWOLs(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
			Flag beforeAutoReplacementFlag = appServerCache.getAutoFlag(20);

			int activateReplacementFlag = 0;

			String sqlStatement = "" +
					"   select wo.activateReplacementFlag " +
					"     from workorder wo " +
					"   where wo.workorder_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,workOrderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				activateReplacementFlag = rs.getInt(1);
			}
			DbUtils.close(rs,stmt);

			sqlStatement =    "   update wearerinventory w " +
								"     set w.maxinventory = 0, w.maxfreeofcharge = 0, w.dateinactive = greatest(trunc(sysdate), w.dateactive), " +
								"         w.systemuser_id = ?, w.timestamp = ? " +
								"   where w.wearerinventory_id in ( " +
								"      select wi.wearerinventory_id " +
											getSQLForReplacementWOLs() +
								" and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
								"         and wi.circinventory = 0 " +
								"         and wi.freeofchargeqty = 0 " +
								"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.execute();

			DbUtils.close(stmt);

			sqlStatement = "   update wearerinventory w " +
					"     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, " +
					"         w.systemuser_id = ?, w.timestamp = ? " +
					"   where w.wearerinventory_id in ( " +
					"      select wi.wearerinventory_id " +
								getSQLForReplacementWOLs() +
					" and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
					"         and (wi.circinventory != 0 or wi.freeofchargeqty != 0) " +
					"      ) ";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.executeUpdate();

			DbUtils.close(stmt);

			sqlStatement = "   update wearerinventory w " +
								"\t\t\tset w.qtytobereturnedreplacement = 0, " +
								"         w.systemuser_id = ?, w.timestamp = ? " +
								"   where w.wearerinventory_id in ( " +
								"      select oldwi.wearerinventory_id " +
											getSQLForReplacementWOLs() +
								"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.executeUpdate();

			DbUtils.close(stmt);

			sqlStatement =    "   update wearerinventory w " +
								"     set w.maxinventory = NVL(w.old_maxinventory, w.circinventory), " +
								"         w.temporarymaxinventory = NVL(w.old_maxinventory, w.circinventory), " +
								"         w.maxfreeofcharge = w.freeofchargeqty, " +
								"         w.repl_stilltobecharged = null, " +
								"         w.systemuser_id = ?, w.timestamp = ? " +
								"   where w.wearerinventory_id in ( " +
								"      select oldwi.wearerinventory_id " +
											getSQLForReplacementWOLs() +
								"             and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
								"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.executeUpdate();

			DbUtils.close(stmt);

			sqlStatement =    "  select uif.uniqueitem_id " +
								"     from uniqueitemflag uif " +
								"  where uif.flag_id in (?,?) " +
								"     and uif.uniqueitem_id in ( " +
								"      select uinp.uniqueitem_id " +
								"        from uniqueitemnonpool uinp " +
								"       where (uinp.wearerinventory_id, uinp.replacementworkorderline_id) in ( " +
								"          select oldwi.wearerinventory_id, wol.workorderline_id " +
											  getSQLForReplacementWOLsOldWIOnly() +
								"         ) " +
								"      ) " + (activateReplacementFlag != 1 ? "     and uif.startdate = ? " : "");

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
			stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1);
			stmt.setLong(index++, workOrderID);

			if(activateReplacementFlag != 1) {
				stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			}
			rs = stmt.executeQuery();

			ArrayList uniqueItemsIds = new ArrayList();
			long uiId = -1;
			while (rs.next()) {
				uiId = rs.getLong(1);
				if(!rs.wasNull()) {
					uniqueItemsIds.add(uiId);
				}
			}
			DbUtils.close(rs, stmt);

			if(!uniqueItemsIds.isEmpty()) {
				sqlStatement = "  delete uniqueitemflag uif " +
								"  where " +
								"   ((uif.flag_id = ? " +
								(activateReplacementFlag != 1 ? "  and uif.startdate = ? " : "") +
								" )  or (uif.flag_id = ?)" +
								"    )" +
								(!uniqueItemsIds.isEmpty() ? "   AND   " + prepareConditionsForSqlInSplitted("uif.uniqueitem_id", uniqueItemsIds.size()) : " ");



				stmt = con.prepareStatement(sqlStatement);

				index = 1;

				stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
				if(activateReplacementFlag != 1) {
					stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
				}
				stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1);

				for (int i = 0; i < uniqueItemsIds.size(); i++) {
					stmt.setLong(index++, (long)uniqueItemsIds.get(i));
				}

				stmt.executeUpdate();

				DbUtils.close(stmt);

				sqlStatement = "  update uniqueitemnonpool uinp " +
									 "     set uinp.replacementworkorderline_id = null, " +
									 "         uinp.systemuser_id = ?, uinp.timestamp = ? " +
									 "  where " + prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueItemsIds.size());

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

				for (int i = 0; i < uniqueItemsIds.size(); i++) {
					stmt.setLong(index++, (long)uniqueItemsIds.get(i));
				}

				stmt.executeUpdate();

				DbUtils.close(stmt);

			}

			sqlStatement =    "  update nonuniqueitem nui " +
								"     set nui.flag_id = null, nui.flagstartdate = null, nui.replacementworkorderline_id = null, " +
								"         nui.systemuser_id = ?, nui.timestamp = ? " +
								"   where nui.flag_id in (?,?) " +
								"     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
								"          select oldwi.wearerinventory_id, wol.workorderline_id " +
											  getSQLForReplacementWOLsOldWIOnly() +
								"      ) " + (activateReplacementFlag != 1 ? "     and nui.flagstartdate = ? " : "");

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
			stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1);
			stmt.setLong(index++,workOrderID);

			if(activateReplacementFlag != 1) {
				stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			}

			stmt.executeUpdate();

			DbUtils.close(stmt);

			Flag autoQuitFlag = appServerCache.getAutoFlag(24);

			sqlStatement = "  update nonuniqueitem nui set nui.replacementworkorderline_id = null, " +
				"         nui.systemuser_id = ?, nui.timestamp = ? " +
				"   where nui.flag_id = ? " +
				"     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
				"          select oldwi.wearerinventory_id, wol.workorderline_id " +
				getSQLForReplacementWOLsOldWIOnly() +
				"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, autoQuitFlag != null ? autoQuitFlag.getID() : -1);
			stmt.setLong(index,workOrderID);

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * This method reads information about a replacement work order and returns an ArrayList containing the following:
	 *
	 * a1|a2|a3
	 * a1 is the circulating inventory of the old wearer inventory;
	 * a2 is the returned qty of the old wearer inventory;
	 * a3 is the circulating inventory of the new wearer inventory;
	 *
	 * The list is empty if no replacement line is found.
	 */
	public ArrayList<Long> getInfoAboutReplacementWO( long workOrderID ) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList<Long> al = new ArrayList<>();

		try {
			String sqlStatement = " select OLDWI.CIRCINVENTORY, OLDWI.RETURNEDQTY, WI.CIRCINVENTORY " + getSQLForReplacementWOLs() ;

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, workOrderID );

			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 1;
				al.add(rs.getLong(idx++)) ;
				al.add(rs.getLong(idx++)) ;
				al.add(rs.getLong(idx++)) ;
			}

		}

		catch ( Exception e ) {
			ExceptionHandlerServer
					.handle( e );
		}
		finally {
			DbUtils.close( rs,
					stmt );
		}

		return al;
	}

	/**
	 * This method returns the sum of the quantities reserved by the other work order lines in the BU of the current user
	 * on the stock reservations of the given work order line
	 */
	public int getQtyTotalReservedOthers( long workOrderLineID, boolean unquelyCoded, ArrayList workOrderIds, Date dateNeeded, boolean higherPrio ) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule( ABSModules.PSPOOS );

		int sum = 0;

		//the work order ids are split into comma separated lists of at most maxasize ids each
		int maxasize = 999;
		int asize = 1;
		if (workOrderIds != null) {
			asize = (int) (Math.floor((double) workOrderIds.size() / maxasize) + 1.0);
		}
		StringBuffer[] aWoIdsList = new StringBuffer[asize];
		if (workOrderIds != null && !workOrderIds.isEmpty()) {
			int carraycnt = 0;
			int cnt = 0;
			StringBuffer woIdsList = new StringBuffer();
			for (int i = 0; i < workOrderIds.size(); i++) {
				if (cnt >= maxasize) {
					carraycnt++;
					cnt = 0;
					woIdsList = new StringBuffer();
				}
				woIdsList.append((cnt == 0 ? "" : ", ") + workOrderIds.get(i));
				aWoIdsList[carraycnt] = woIdsList;
				cnt++;
			}
		}

		try {
			long statusIDCancel = appServerCache.getStatusID( "WO", "40", getSession().getLocale() );
			long statusIDCompleted = appServerCache.getStatusID( "WO", "30", getSession().getLocale() );
			long statusIDWaitingForApproval = appServerCache.getStatusID( "WO", "05", getSession().getLocale() );

			String sqlStatement =
					"SELECT SUM(C.QUANTITY)" +
							" FROM " +
							" (SELECT DISTINCT SRPG1.STOCKRESERVATIONPERGRADE_ID\n" +
							"          FROM STOCKRESERVATIONPERGRADE SRPG1,\n" +
							"               STOCKRESERVATIONPERGRADE SRPG2,\n" +
							"               WORKORDERLINERESERVATION WOLR\n" +
							"         WHERE SRPG2.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" +
							"           AND SRPG1.STOCKDEFINITIONPERITEM_ID = SRPG2.STOCKDEFINITIONPERITEM_ID\n" +
							"           AND WOLR.WORKORDERLINE_ID = ?) T," +
							"WORKORDER A, " +
							"WORKORDERLINE B, " +
							"WORKORDERLINERESERVATION C, " +
							"STOCKROOM S " +
							" WHERE " +
							" A.WORKORDER_ID = B.WORKORDER_ID " +
							" AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID" +
							" AND T.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID " +
							" AND B.WORKORDERLINE_ID <> ? " +
							" AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
							" AND S.MANAGEDBYBU_ID = ? " +
							" AND A.DELIVERFROM = ? " +
							" AND A.STATUS_ID NOT IN (" +
							statusIDCancel + ", " +
							statusIDCompleted + ", " +
							statusIDWaitingForApproval +
							")" +

							" AND (A.ORIGIN <> 6 OR (A.DRIVERSALES = 'N' AND A.MOUNTINGORDERSALES = 'N') ) " +
							" AND (A.AVAILABILITY <> ? OR A.ALLOWPHASEDELIVERY = 'Y') ";

			//add the Work Order Filter if any
			if(workOrderIds!=null && !workOrderIds.isEmpty()) {
				sqlStatement += " AND (";
				StringBuffer sbuf = new StringBuffer(sqlStatement);
				for (int i = 0; i < asize; i++) {
					if (i > 0) {
						sbuf.append(" OR ");
					}
					sbuf.append("A.WORKORDER_ID IN (" + aWoIdsList[i] + ") ");
				}
				sbuf.append(")");
				sqlStatement = sbuf.toString();
			}

			sqlStatement += " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID ";

			if ( !unquelyCoded ){
				sqlStatement += " AND C.STOCKTYPE = ? ";
			}

			//add date filter for prio if higher prio parameter is true
			if(higherPrio){
				sqlStatement += " AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND B.WORKORDERLINE_ID < ?)) ";
			}

			if ( hasPSPOOS ){
				sqlStatement += " AND (NOT exists\n" +
						"        (SELECT osp.status\n" +
						"           FROM outofserviceproduct osp\n" +
						"          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
						"                T.stockreservationpergrade_id\n" +
						"            AND osp.sequencenumber =\n" +
						"                (SELECT max(osp.sequencenumber)\n" +
						"                   FROM outofserviceproduct osp\n" +
						"                  WHERE osp.stockreservationpergrade_id =\n" +
						"                        T.stockreservationpergrade_id)) OR not exists\n" +
						"        (SELECT sa.oosrestriction_id\n" +
						"           FROM stockroomoosactions sa\n" +
						"          WHERE sa.stockroom_id = S.stockroom_id\n" +
						"            AND sa.oosaction_id =  ?\n" +
						"            AND sa.oosrestriction_id = ?)) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, workOrderLineID);
			stmt.setLong(i++, workOrderLineID);
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(i++, 2L);
			stmt.setInt(i++, 4);
			if ( !unquelyCoded){
				stmt.setInt(i++, 1);
			}

			//set the needed date and work order line parameters of the priority filter
			if(higherPrio){
				stmt.setDate(i++, dateNeeded);
				stmt.setDate(i++, dateNeeded);
				stmt.setLong(i++, workOrderLineID);
			}

			if(hasPSPOOS){
				stmt.setLong(i++, 1L);
				stmt.setLong(i++, 4L);
				stmt.setLong(i++, 2L);
			}

			rs = stmt.executeQuery();

			rs.next();
			sum = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sum;

	}

	public void updateWorkOrderAvailability(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET AVAILABILITY  = ?, " +
					"AVAILABILITYTIMESTAMP = ?, " +
					" TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
					" WHERE WORKORDER_ID = ?  ";


			DbUtils.close( stmt );
			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong(1, wo.getAvailability());
			stmt.setTimestamp(2, wo.getAvailabilityTimestamp());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, getSession().getSysUserProfile().getID() );
			stmt.setLong(5, wo.getID() );

			stmt.execute();

		}
		catch ( Exception e ) {
			ExceptionHandlerServer
					.handle( e );
		}
		finally {
			DbUtils.close( rs,
					stmt );
		}
	}
}
