package obvatia.dal.garment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

 @Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {


	
	public void updatePriceAndDiscount(WorkOrderLine wol) throws ServerArchipelException {

		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		String sqlStatement;
		
		try {
			
			sqlStatement = 	" UPDATE WORKORDERLINE SET " + 
							" SALESPRICE = ?," + 
							"  DISCOUNTPERCENTAGE= ?," + 
							"  WORKORDERLINE.TIMESTAMP = ?," +
							"  WORKORDERLINE.SYSTEMUSER_ID = ? " + 
							" WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setDouble(1, wol.getSalesPrice());
			stmt.setDouble(2, wol.getDiscount());
			// Each update stamps the current server time and the session user on the line.
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setLong(5, wol.getID());

			stmt.execute();
			
		} catch (Exception e) {
			// Errors go to the central handler. If it does not rethrow, the method returns
			// normally without updating.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public int getParentOrigin(long wolID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// Stays -1 when the line or its work order does not exist.
		int origin = -1;
		
		try {
			
			 sqlStatement = " select wo.origin " + 
						"  from workorderline wol, workorder wo " + 
						"  where wol.workorder_id = wo.workorder_id " + 
						"  and wol.workorderline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				origin = rs.getInt(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return origin;
	}
	
	
	public ArrayList getWorkOrderLinesForMountingOrder(long pickListLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList result = new ArrayList();

		try {

			// Only origins 10 and 6 on pick lists of origin 2 are returned. The origin's
			// BASELINETYPE must equal the work order origin, so a line is not matched through an
			// origin of the other type.
			String sqlStatement = 	" SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYFIRSTDELIVERY, WOL.REASONCODE_ID, WO.WORKORDER_ID,  "
									+ "\t\t\t\tWO.ORIGIN, WOL.QUANTITYORDERED, WOL.QUANTITYCANCELLED "
									+ " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO , PICKLISTLINE PL, PICKLIST P "
									+ " WHERE PLO.PICKLISTLINE_ID = ?"
									+ "         AND PLO.BASELINETABLE = ?"
									+ "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID"
									+ "         AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID"
									+ "         AND PL.PICKLIST_ID = P.PICKLIST_ID"
									+ "         AND PLO.BASELINETYPE = WO.ORIGIN"
									+ "         AND WO.ORIGIN IN( 10, 6 )   "
									+ "\t\t\tAND P.ORIGIN =  2"
									+ "        AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
									+ " ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, pickListLineID);

			stmt.setString(idx++, "WORKORDERLINE");

			rs = stmt.executeQuery();

			WorkOrderLine wol = null;

			while (rs.next()) {
				wol = new WorkOrderLine();

				int index = 1;

				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
				wol.setWorkOrder(new WorkOrder(rs.getLong(index++)));
				wol.getWorkOrder().setOrigin(rs.getInt(index++));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));

				result.add(wol);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public ArrayList getWOLsForRegisterStockMovements(long woID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList result = new ArrayList();

		try {

			// The first column comes from the truck through an outer join and may be NULL when the
			// route control has no matching truck.
			String sqlStatement = "select t.stockroomlocation_id, "
									+ "       pl.stockreservationpergrade_id, "
									+ "       wol.workorderline_id, "
									+ "       wol.quantityfirstdelivery, "
									+ "       wol.reasoncode_id, "
									+ "       wol.codeuniquely, "
									+ "\t\t\t\twol.salesitem,"
									+ "\t\t\t\twol.quantitymounted "
									+ "  from workorder wo, workorderline wol, picklistlineorigin po, picklistline pl, route r, routecontrol rc "
									+ "  left outer join truck t on t.code = rc.truckcode "
									+ "                         and t.plant_id = rc.plant_id "
									+ " where wo.workorder_id = ? "
									+ "   and wol.workorder_id = wo.workorder_id "
									+ "   and rc.routecontrol_id = wo.routecontrol_id "
									+ "   and r.route_id = rc.route_id "
									+ "   and po.baselinetype = 10"
									+ "   and po.baselinetable_link_id=wol.workorderline_id "
									+ "   and po.baselinetable='WORKORDERLINE' "
									+ "   and pl.picklistline_id = po.picklistline_id ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;


			stmt.setLong(idx++, woID);

			rs = stmt.executeQuery();
			
			WorkOrderLine wol = null;

			while (rs.next()) {
				
				wol = new WorkOrderLine();

				int index = 1;

				long locID = rs.getLong(index++);
				// With no truck location the size definition stays unset, rather than being built
				// from 0.
				if (!rs.wasNull()){
					wol.setSizeDefinition(new SizeDefinition(locID));
				}
				// This object carries the stock reservation per grade ID selected in the second
				// column.
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				
				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
	
				// Any value other than Y or y, including NULL, gives false.
				wol.setCodeUniquely("Y".equalsIgnoreCase(rs.getString(index++)));
				wol.setSalesItem("Y".equalsIgnoreCase(rs.getString(index++)));
				wol.setQtyMounted(rs.getInt(index++));
				
				result.add(wol);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException {
		
		// A null or empty list returns false without a query, since an empty IN list is not valid
		// SQL.
		if (pohIDs == null || pohIDs.isEmpty()) {
			return false;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement =
					"   select count(1) " + 
					"    from workorderline wol, purchaseorderline pol, purchaseorderheader poh " +
					"   where wol.purchaseorderline_id = pol.purchaseorderline_id " +
					"     and pol.purchaseorderheader_id = poh.purchaseorderheader_id " +
					"     and poh.purchaseorderheader_id in (" + getParams(pohIDs.size()) + ") ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			Iterator it = pohIDs.iterator();
			while(it.hasNext()) {
				stmt.setLong(index++, (Long)it.next());
			}
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			
			// COUNT always returns one row, so any matching work order line gives true.
			return (rs.getInt(1) != 0);
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the query fails and the handler does not rethrow.
		return false;
	}
	
	public ArrayList getPurchaseWorkOrderLinesWebSrv(long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try {

			String sqlStatement = "select w.workorderline_id"
									+ " from workorderline w" 
									+ " where w.purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, purchaseOrderLineID);
			
			rs = stmt.executeQuery();
			WorkOrderLine line;

			while (rs.next()) {
				line = new WorkOrderLine();
				line.setID(rs.getLong(1));
				al.add(line);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}
	
	public int updateIssuedQuantitiesForActiveStockPicking(long pickListID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		int noOfRecs = 0;

		try {
			
			// origin 10 takes the first delivery quantity, any other origin the ordered minus the cancelled quantity
			String sqlStatement = 	" UPDATE WORKORDERLINE WOL  " + 
									" SET  " + 
									" WOL.QUANTITYFILLED = DECODE(" +  
									"                       (SELECT WO.ORIGIN FROM WORKORDER WO WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID), 10," +
									"                         WOL.QUANTITYFIRSTDELIVERY, (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) " +
									") " + 
									" WHERE WOL.WORKORDERLINE_ID IN " + 
									" (SELECT WOL.WORKORDERLINE_ID "
									+ " FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO "
									+ "    WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID " 
									+ "  AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
									+ " AND PLLAS.PICKLIST_ID = ? "
									+ "   AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) "
									+ "   AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
									+ "   AND PLOAS.BASELINETYPE = WO.ORIGIN "
									+ ")  ";
													

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			
			stmt.setLong(idx++, pickListID);			
			stmt.setString(idx++, "WORKORDERLINE");
			
			// Returns the number of lines whose filled quantity was set. It stays 0 when the pick
			// list has no work order line origins.
			noOfRecs = stmt.executeUpdate();

			logger.debug(" UPDATE WOL FOR ACTIVE STOCK, rows updated = " + noOfRecs);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

		return noOfRecs;
	}
	
	public ArrayList getSRGForPickedSN(long woID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList result = new ArrayList();

		try {

			// Only origins of type 6 are read, and only the first matching row is kept. The
			// parameter is bound to the work order line ID.
			String sqlStatement = "select pl.stockreservationpergrade_id, po.qtypicked "
									+ "  from  workorderline wol, picklistlineorigin po, picklistline pl "
									+ " where  po.baselinetype = 6"
									+ "   and po.baselinetable_link_id=wol.workorderline_id "
									+ "   and po.baselinetable='WORKORDERLINE' "
									+ "   and pl.picklistline_id = po.picklistline_id "
									+ "   and wol.workorderline_id = ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;


			stmt.setLong(idx++, woID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Each entry is a two-element list: the SRG ID as Long, then the picked quantity
				// as Integer. An empty result means no type 6 origin exists.
				ArrayList result1 = new ArrayList(2);

				result1.add(Long.valueOf(rs.getLong(1)));
				result1.add(Integer.valueOf(rs.getInt(2)));
				result.add(result1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, ArrayList possibleStatuses) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		boolean result = false;

		try {

			// With a null status list, links to pick lists of any status count. Otherwise the
			// STATUS join restricts the pick list status to the given codes of type PL.
			String sqlStatement = " SELECT COUNT(*) " + 
									" FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P " +
									(possibleStatuses != null ? ", STATUS S " : "") +
									" WHERE WOL.WORKORDERLINE_ID = ?" +
									"         AND PLO.BASELINETABLE = ?"
									+ "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID" 
									+ "         AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID" 
									+ "         AND PL.PICKLIST_ID = P.PICKLIST_ID " +
									(possibleStatuses != null ? " AND S.STATUS_ID = P.STATUS_ID AND S.STATUSTYPE='PL' AND " +  prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size())  : "");
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			
			// Binding order must follow the SQL: line ID, table name, then one code per status.
			stmt.setLong(idx++, workOrderLineID);
			stmt.setString(idx++, "WORKORDERLINE");

			if (possibleStatuses != null) {
				for (int i = 0; i < possibleStatuses.size(); i++) {
					stmt.setString(idx++, "" + possibleStatuses.get(i));	
				}
			}
			
			rs = stmt.executeQuery();

			rs.next();
			if (rs.getInt(1) > 0) {
				result = true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public WorkOrderLine getStockDeliveryLine(long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		WorkOrderLine wol = null; 
		try {

			// The requested grade is loaded only for its priority. Lines qualify when their
			// requested grade has that priority or a higher one.
			QualityGrade qq = new QualityGrade(qualityGradeID);
			genericLoadInfo(qq);

			String sqlStatement = 	" SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, Q.PRIORITY " + 
									" FROM WORKORDERLINE WOL, QUALITYGRADE Q " + 
									" WHERE  WOL.WORKORDER_ID = ? " +
									" AND WOL.PRODUCT_LINK_ID = ? " + 
									" AND WOL.SIZEDEFINITION_LINK_ID = ? " + 
									" AND WOL.REQUESTEDGRADE_ID = Q.QUALITYGRADE_ID " + 
									" AND Q.PRIORITY >= ? " + 
									" ORDER BY Q.PRIORITY ASC";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setInt(idx++, qq.getPriority());
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;

				wol.setID(rs.getLong(index++));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null when no line of this work order, product and size has a qualifying grade.
		return wol;
	}

	/**
	 * Για κάθε WOL του πίνακα γίνεται refresh το QUANTITYFILLED
	 * 
	 * @param workOrderLineIDs ο πίνακας των WOL για τους οποίους κάνουμε refresh το QUANTITYFILLED
	 * @return ο αριθμός των WOL που υπέστησαν refresh
	 * @throws ServerArchipelException
	 */
	public int updateQtyFilledForActiveStock(ArrayList workOrderLineIDs) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		int noOfRecs = 0;

		try {
			
			String sqlStatement = 	" UPDATE WORKORDERLINE WOL" +
									" SET WOL.QUANTITYFILLED = " +
									" (SELECT NVL(SUM(PLLOAS.QTYTOPICK-PLLOAS.QTYPICKED), 0)" +
									" FROM PICKLISTLINEORIGINAS PLLOAS " +   
									"   WHERE " + prepareConditionsForOptimizedSqlIn("PLLOAS.BASELINETABLE_LINK_ID", workOrderLineIDs) +    
									"     AND PLLOAS.BASELINETABLE='WORKORDERLINE' " +
									"     AND PLLOAS.BASELINETYPE=6" +
									"  ) " +
									"WHERE " + prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineIDs);

			stmt = con.prepareStatement(sqlStatement);

			// Returns the number of work order lines updated, or 0 if the update fails and the
			// handler does not rethrow.
			noOfRecs = stmt.executeUpdate();

			logger.debug(" UPDATE WOL.QUANTITYFILLED FOR ACTIVE STOCK, rows updated = " + noOfRecs);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

		return noOfRecs;
	}
	
	public void removeWorkOrderlineReservationsForWOL(long workOrderLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		PreparedStatement stmtUpdate = null;

		ResultSet rs = null;

		try {
			// get the STOCKRESERVATIONPERGRADE_ID of workorderlinereservations for this workorderline-------------------------------
			String sqlSrg = 	  "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SUM(WOLR.QUANTITY) \n"
								+ "FROM WORKORDERLINERESERVATION WOLR \n"
								+ "WHERE WOLR.WORKORDERLINE_ID = ? \n"
								+ "GROUP BY WOLR.STOCKRESERVATIONPERGRADE_ID,WOLR.STOCKTYPE  ";

			stmt = con.prepareStatement(sqlSrg);

			stmt.setLong(1, workOrderLineID);		
			rs = stmt.executeQuery();
			
			// reset mark
			int previousType = 0;
			while (rs.next()) {
				
				// change in STOCKTYPE
				int type = rs.getInt(2);
				// The update statement is prepared again only when STOCKTYPE differs from the
				// previous row, because the type decides which SRG column is reduced. Rows of one
				// type reuse the same statement. previousType starts at 0, so a first row of type
				// 1 or 2 always prepares one.
				if (previousType != type) {
					String sqlQuantity = "UPDATE STOCKRESERVATIONPERGRADE SRG SET ";
					// Type 1 reduces the non-unique reserved quantity and type 2 the unique one.
					// Any other type reduces the unique-with-modification quantity.
					if (type == 1) {
						sqlQuantity += " SRG.QTYNONUNIQUERESERVED = SRG.QTYNONUNIQUERESERVED - ? \n";
					} else if (type == 2) {
						sqlQuantity += " SRG.QTYUNIQUERESERVED = SRG.QTYUNIQUERESERVED - ? \n";
					} else {
						sqlQuantity += " SRG.QTYUNIQUEWIITHMODIFRESERVED = SRG.QTYUNIQUEWIITHMODIFRESERVED - ? \n";
					}
					sqlQuantity +=	" WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?  ";
						
					// The statement built for the previous type is closed before it is replaced,
					// so only one update statement is open at a time.
					DbUtils.close(stmtUpdate); 
					stmtUpdate = con.prepareStatement(sqlQuantity);
						
					previousType = type;
				}
				
				// The quantity is the sum over all reservations of this line for one SRG and stock
				// type. Two reservations of 3 and 5 on the same SRG and type reduce it by 8 in one
				// update.
				stmtUpdate.setInt(1, rs.getInt(3));
				stmtUpdate.setLong(2, rs.getLong(1));
				stmtUpdate.executeUpdate();

			// END of get the STOCKRESERVATIONPERGRADE_ID of workorderlinereservations for this workorderline ========================
			} 
			
			// The SRG quantities must be reduced before the delete, because the delete removes the
			// rows they are read from. The result set and select statement are closed here so the
			// variable can hold the delete statement.
			DbUtils.close(rs, stmt);
			
			// remove the reservations of the workorderline
			String sqlStatement = 	"DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderLineID);
			stmt.executeUpdate();
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpdate);
		}
	}
	
	public long getParentWONumber(long wolID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// -1 means no parent work order was found for the line.
		long woNumber = -1;
		
		try {
			
			 sqlStatement = " select wo.workordernumber " + 
						"  from workorderline wol, workorder wo " + 
						"  where wol.workorder_id = wo.workorder_id " + 
						"  and wol.workorderline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				woNumber = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return woNumber;
	}
	
	public long getParentWOID(long wolID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		// -1 means no parent work order was found for the line.
		long woID = -1;
		
		try {
			
			 sqlStatement = " select wo.workorder_id " + 
						"  from workorderline wol, workorder wo " + 
						"  where wol.workorder_id = wo.workorder_id " + 
						"  and wol.workorderline_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				woID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return woID;
	}
	
}
