package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine>{

	/* 
	 * Recover list of work order lines for a purchase order line for purchase order confirmation and
	 * purchase order returns
	 */
	public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		WorkOrderLine wol;
		
		// Only values 2 and 3 add the extra DELIVERFROM filter to the query; any other value
		// leaves that condition and its placeholder out entirely.
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO==2 ||  ssUpdateEddOnConfirmPO==3);
		
		try {

			// The customer is a LEFT JOIN, but WO.CUSTOMER_LINK_ID IS NOT NULL keeps only work
			// orders that carry a customer link. The wearer employment join may still yield NULLs,
			// which the row reader handles.
			String sqlStatement = 
				"SELECT WOL.WORKORDERLINE_ID,\n" + 
				"       WOL.PREWASH,\n" + 
				"       P.PRODUCT_ID,\n" + 
				"       P.TYPEOFMERCHANDISE,\n" + 
				"       WO.WORKORDER_ID,\n" + 
				"       C.CUSTOMER_ID,\n" + 
				"       WE.WEAREREMPLOYMENT_ID,\n" + 
				"       WE.WEARER_ID,\n" + 
				"       WE.DISTRIBUTIONPOINT_ID,\n" + 
				"       (SELECT DEP.DEPARTMENT_ID\n" + 
				"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" + 
				"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + 
				"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" + 
				"       S.STOCKROOM_ID,\n" + 
			    "       WO.BUSINESSUNIT_ID\n" + 
				"  FROM PURCHASEORDERLINEDETAIL   POLD,\n" + 
				"       BACKORDERPURCHASEORDERWOL BOPO,\n" + 
				"       BACKORDEREXECUTIONWOL     BOE,\n" + 
				"       BACKORDERWOL              BO,\n" + 
				"       WORKORDERLINE             WOL,\n" + 
				"       PRODUCT                   P,\n" + 
				"       WORKORDER                 WO\n" + 
				"  LEFT JOIN CUSTOMER C\n" + 
				"    ON WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				"  LEFT JOIN WEAREREMPLOYMENT WE\n" + 
				"    ON WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,\n" + 
				"       STOCKROOM S, STOCKROOMSSERVICINGBU SRBU\n" + 
				" WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" + 
				"   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" + 
				"   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" + 
				"   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" + 
				"   AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
				"   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
				"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" + 
				"   AND WO.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID\n" + 
				"   AND WO.PROCESSINGSTOCKROOM_ID = SRBU.STOCKROOM_ID\n" + 
				"   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\n" + 
				"   AND WO.STATUS_ID <> ? "+
				"   AND WO.STATUS_ID <> ? "+
				"   AND WO.CUSTOMER_LINK_ID IS NOT NULL "+
				"   AND WO.ORIGIN <> ? "+ // customer service
				"   AND WO.ORIGIN <> ? "+ // intercompany
				"   AND WO.ORIGIN <> ? "+ // merchandise control
				(checkWoDeliverFrom?" AND WO.DELIVERFROM = ? ":"")+
				"   AND POLD.PURCHASEORDERLINE_ID = ? " ;

			// Placeholders are bound by position. The optional DELIVERFROM placeholder sits
			// between the origin filters and the purchase order line id, so the binds below must
			// follow that same order.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "40", this.getSession().getLocale()));
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "30", this.getSession().getLocale()));
			stmt.setInt(idx++, 8); // customer service
			stmt.setInt(idx++, 9); // intercompany
			stmt.setInt(idx++, 12); // merchandise control
			
			// A value of 2 binds DELIVERFROM = 2 and a value of 3 binds DELIVERFROM = 1. The
			// purchase order line id then moves to the next index in both cases.
			if(checkWoDeliverFrom){
				if(ssUpdateEddOnConfirmPO == 2){
					stmt.setLong(idx++, 2l);
				}else if(ssUpdateEddOnConfirmPO==3){
					stmt.setLong(idx++, 1l);
				}
			}
			stmt.setLong(idx++, purchaseOrderLineID);


			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position in the same order as the SELECT list, so adding or
				// reordering columns there means changing these reads.
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setPrewash(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				
				long customerID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what decides whether a customer is
				// attached.
				if(!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				
				long wemID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					// Wearer, distribution point and department are read without a NULL check, so
					// a missing value becomes an object with id 0.
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					// Skips the wearer, distribution point and department columns so that the
					// stock room id is still read from the right position.
					idx += 3;
				}
				long stockRoomID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		}
		catch (SQLException e) {
			// Only SQLException is caught here. If the handler returns instead of throwing, the
			// rows collected so far, possibly none, are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(long purchaseOrderLineID, long workorderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		WorkOrderLine wol;
		try {
			// Every table here is joined with an inner join, so only work orders that have a
			// customer, a wearer employment and a servicing stock room for their business unit
			// come back. Lines whose EXPECTEDDATE equals GETABSMAXDATE are excluded.
			String sqlStatement =
				" SELECT WOL.WORKORDERLINE_ID,\n" + 
				"       WO.WORKORDER_ID,\n" + 
				"       C.CUSTOMER_ID,\n" + 
				"       WE.WEAREREMPLOYMENT_ID,\n" + 
				"       WE.WEARER_ID,\n" + 
				"       WE.DISTRIBUTIONPOINT_ID,\n" + 
				"       (SELECT DEP.DEPARTMENT_ID\n" + 
				"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" + 
				"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + 
				"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" + 
				"       S.STOCKROOM_ID,\n" + 
				"       WO.BUSINESSUNIT_ID\n" + 
				"  FROM PURCHASEORDERLINE     POL,\n" + 
				"       WORKORDERLINE         WOL,\n" + 
				"       WORKORDER             WO,\n" + 
				"       CUSTOMER              C,\n" + 
				"       STOCKROOM             S,\n" + 
				"       STOCKROOMSSERVICINGBU SRBU,\n" + 
				"       WEAREREMPLOYMENT      WE\n" + 
				" WHERE POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" + 
				"   AND POL.PURCHASEORDERLINE_ID = ?\n" + 
				"   AND WO.WORKORDER_ID = ?\n" + 
				"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
				"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" + 
				"   AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 
				"   AND SRBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID\n" + 
				"   AND SRBU.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" + 
				"   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" + 
				"   AND WOL.EXPECTEDDATE <> GETABSMAXDATE\n" + 
				"   AND WO.STATUS_ID <> ?\n" + 
				"   AND WO.STATUS_ID <> ?\n" ;
						
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// The bind order is purchase order line, work order, then the two excluded statuses,
			// matching the placeholder order in the query.
			stmt.setLong(idx++, purchaseOrderLineID);
			stmt.setLong(idx++, workorderID);
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "40", this.getSession().getLocale()));
			stmt.setLong(idx++, appServerCache.getStatusID("WO", "30", this.getSession().getLocale()));

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				long customerID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				// Kept in step with the first reader so both methods map columns the same way.
				long wemID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					idx += 3;
				}
				long stockRoomID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}
	
	

	/* 
	 * Update the internal shipping date and expected delivery date for a work order line
	 */
	public void updateInternalShippingDateAndExpectedDeliveryDate(long workOrderLineID, Date isd, Date edd) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = " UPDATE WORKORDERLINE    " +
					" SET INTERNALSHIPPINGDATE = ?, " + 
					"\t\t\t\t EXPECTEDDATE = ?, " + 
					"        TIMESTAMP = ?, " + 
					"        SYSTEMUSER_ID = ? " + 
					" WHERE WORKORDERLINE_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, isd);
            stmt.setDate(2, edd);
            // The timestamp comes from the application server clock, not the database clock.
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, this.getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);            
            stmt.execute();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Errors while closing the statement also go to the exception handler.
			try {
				DbUtils.close(stmt);
			}
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }         
		}
		
	}

	/*
	 * Update the cancelled quantity for a work order line
	 */
	public void updateCancelledQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try {
			// The quantity is added to the stored cancelled quantity rather than replacing it. For
			// example, 2 already cancelled plus a quantity of 3 stores 5, and a negative quantity
			// lowers the total.
			String sqlStatement = 
				"UPDATE WORKORDERLINE \n" + 
				"   SET WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYCANCELLED + ?, \n" + 
				"       WORKORDERLINE.TIMESTAMP      = ?, \n" + 
				"       WORKORDERLINE.SYSTEMUSER_ID  = ? \n" + 
				" WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(index++, quantity);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(index++, workOrderLineID);

			stmt.execute();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Only the statement is closed here; the connection comes from Transaction and is left
			// open.
			DbUtils.close(stmt);
		}		
	}

	/*
	 * Get the ordered quantity for a work order line
	 */
	public int getOrderedQuantity(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int orderedQty = 0;
		try {
			// Returns ordered minus cancelled. For example, 12 ordered with 4 cancelled gives 8.
			String sqlStatement = " select WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED \n" +
                                  "  from WORKORDERLINE WOL \n" + 
                                  " where WOL.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderLineID);

			rs = stmt.executeQuery();
			// If no line matches the id, the result stays 0. A NULL result is also read as 0 by
			// getInt.
			if (rs.next()) {
				orderedQty = rs.getInt(1);
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return orderedQty;
	}

	/*
	 *  Recover a list of work order lines for replenishement for a purchase order header when ordering
	 *  at the stockroom level (AdvancedInventoryOptions.LOCATION=STOCKROOM)
	 */
	public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(long pohID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		WorkOrderLine wol;
		try {
			// Only merchandise control work orders are returned, and only those processed in the
			// same stock room as the purchase order header.
			String sqlStatement = "select WOL.WORKORDERLINE_ID \n" + 
					"  from PURCHASEORDERHEADER       POH, \n" + 
					"       PURCHASEORDERLINE         POL, \n" + 
					"       PURCHASEORDERLINEDETAIL   POLD, \n" + 
					"       BACKORDERPURCHASEORDERWOL BOPO, \n" + 
					"       BACKORDEREXECUTIONWOL     BOE, \n" + 
					"       BACKORDERWOL              BO, \n" + 
					"       WORKORDERLINE             WOL, \n" + 
					"       WORKORDER                 WO \n" + 
					" where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n" + 
					"   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID \n" + 
					"   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID \n" + 
					"   and BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID \n" + 
					"   and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID \n" + 
					"   and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" + 
					"   and WOL.WORKORDER_ID = WO.WORKORDER_ID \n" + 
					"   and WO.PROCESSINGSTOCKROOM_ID = POH.STOCKROOM_ID \n" + 
					"   and WO.ORIGIN = ? \n" + 
					"   and POH.PURCHASEORDERHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 12); // merchandise control
			stmt.setLong(index++, pohID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				wol = new WorkOrderLine(rs.getLong(index++));
				// loadInfo runs once for each row, so each returned line is fully loaded while the
				// result set is still open.
				loadInfo(wol);
				woLines.add(wol);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	/*
	 * Get the work order line for a work order, product and size for stockroom shipping.
	 * If there are more than one line for the work order, product and size then the returned work
	 * order line depends on the currently scanned items for the workstation. Increment to the next
	 * work order line if the required number of items are already scanned.
	 */
	public WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID, long productID, long sizeDefinitionID, long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A line qualifies while its ordered plus cancelled quantity is greater than the
			// number of scans already recorded for it on this workstation. For example, 5 ordered,
			// 0 cancelled and 5 scans means the line is full, so the next line is used.
			String sqlStatement =
				"select WOL.WORKORDERLINE_ID\r\n" + 
				"  from WORKORDERLINE WOL\r\n" + 
				" where WOL.WORKORDER_ID = ?\r\n" + 
				"   and WOL.PRODUCT_LINK_ID = ?\r\n" + 
				"   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
				"   and (WOL.QUANTITYORDERED + WOL.QUANTITYCANCELLED >\r\n" + 
				"       (select count(*)\r\n" + 
				"           from STOCKROOMSHIPPINGSCAN SSS\r\n" + 
				"          where SSS.WORKSTATION_ID = ?\r\n" + 
				"            and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID))\r\n" + 
				" order by WOL.WORKORDERLINE_ID";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, workstationID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return new WorkOrderLine(rs.getLong(1));
			}
			else {
				// Returns null when every matching line already has enough scans or no line
				// matches at all.
				return null;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing.
		return null;
	}

	/*
	 *  Update the expected delivery date of a work order line
	 */
	public void updateExpectedDate(long workOrderLineID, Date defaultDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Only EXPECTEDDATE is written here; TIMESTAMP and SYSTEMUSER_ID keep their previous
			// values.
			String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.EXPECTEDDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1,defaultDeliveryDate);
            stmt.setLong(2, workOrderLineID);
                        
            stmt.execute();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }         
		}
	}

	/* 
	 * Update the expected delivery date for all of the work order lines for a work order
	 */
	public void updateExpectedDateForAll(long workOrderID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			// Every line of the work order is updated whatever its status or quantities, and each
			// one is stamped with the current user and time.
			String sqlStatement = "update WORKORDERLINE WOL\r\n" + 
									"   set WOL.EXPECTEDDATE = ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ?\r\n" + 
									" where WOL.WORKORDER_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, this.getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			// This is the last placeholder, so the index is not incremented after it.
			stmt.setLong(i, workOrderID);
			stmt.execute();
			

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/*
	 * Update the internal shipping date of a work order line
	 */
	public void updateInternalShippingDate(long workOrderLineID, Date defaultDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only INTERNALSHIPPINGDATE is written here; the date passed in under the delivery
			// date parameter name goes to that column.
			String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.INTERNALSHIPPINGDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, defaultDeliveryDate);
			stmt.setLong(2, workOrderLineID);

			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

}
