package obvatia.dal.garment;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
	private PDFinishingMethod pdFinishingMethod;
	private PDReasonCode pdReasonCode;
	private PDQualityGrade pdQualityGrade;	
    private PDProductListPerCustomer pdProductListPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	public void updateWOLPurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// One timestamp is taken up front so both inserts record the same moment.
			Timestamp today = Timestamp.valueOf(LocalDateTime.now());
			// Every workorderlinepurchreq row of the request becomes one link to the purchase
			// order line, with the stock quantity copied from requestedstock. If the request has
			// no rows, nothing is inserted.
			String sqlStatement = "insert into workorderlinepurchordline(workorderlinepurchordline_id,"
					+ " workorderline_id,"
					+ " purchaseorderline_id,"
					+ " qtyorderedstock,"
					+ " qtyordereddirectissue,"
					+ " systemuser_id,"
					+ " timestamp) "
					+ "  (select seq_workorderlinepurchordline.nextval,"
					+ "           wolpr.workorderline_id,"
					+ "           ?,"
					+ "           wolpr.requestedstock,"
					+ "           0," // ordereddirectissue
					+ "           ?,"
					+ "           ?"
					+ "      from workorderlinepurchreq wolpr"
					+ "     where wolpr.purchaserequest_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, today);			
			stmt.setLong(4, purchaseRequestID);

			
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused; the finally block
			// closes only the second.
			DbUtils.close(stmt);

			sqlStatement = "insert into workorderlineemblempoline(workorderlineemblempoline_id,"
					+ " workorderlineemblem_id,"
					+ " purchaseorderline_id,"
					+ " qtyorderedstock,"
					+ " qtyordereddirectissue,"
					+ " systemuser_id,"
					+ " timestamp) "
					+ "  (select seq_workorderlineemblempoline.nextval,"
					+ "           wolepr.workorderlineemblem_id,"
					+ "           ?,"
					+ "           wolepr.requestedstock,"
					+ "           ?,"   //ordereddirectissue
					+ "           ?,"
					+ "           ?"
					+ "      from workorderlineembpurchreq wolepr"
					+ "     where wolepr.purchaserequest_id = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			// Type code 2 is java.sql.Types.NUMERIC. Direct-issue quantity is inserted as NULL for
			// emblem lines, while the workorderline insert above writes 0.
			stmt.setNull(2,2);				
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(4, today);			
			stmt.setLong(5, purchaseRequestID);						
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsUniqueWorkOrderLineForPR(long purchaseRequestID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select count(1)"
					+ " from workorderlinepurchreq wolpr, workorderline wol"
					+ " where wolpr.workorderline_id = wol.workorderline_id"
					+ " and wol.codeuniquely = 'Y'"
					+ " and wolpr.purchaserequest_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseRequestID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = rs.getInt(1);
				// Any count of 1 or more means at least one uniquely coded line is linked to the
				// request.
				if (i <= 0) {
					return false;
				}
				return true;				
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public int getDifferenceToPickForWorkOrderLine(long workOrderLineID, int stockType, long qgId, long srpgId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int toBePicked = 0;
		
		try {
			// The result is the view quantity minus what open pick list lines still hold: to pick
			// minus issued and both cancelled quantities. Pick lists with status codes 40 and 60
			// are not counted. For example, a quantity of 10 with 4 still open on pick lists gives
			// 6. The result can be negative if pick lists hold more than the view quantity.
			String sqlStatement = "select t.QUANTITY -"
					+ "        (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0)"
					+ "           from picklist pl, picklistline pll, picklistlineorigin plo"
					+ "          where pll.picklist_id = pl.picklist_id"
					+ "            and plo.picklistline_id = pll.picklistline_id"
					+ "            and plo.baselinetype = t.origin"
					+ "            and plo.baselinetable = ?" //Table workorderline
					+ "            and plo.baselinetable_link_id = t.workorderline_id"
					+ "            and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))"
					+ "            and pll.stocktype = t.STOCKTYPE"
					+ "            and pll.stockreservationpergrade_id = t.STOCKRESERVATIONPERGRADE_ID)"
					+ "   from v_createpicklist t"
					+ "  where t.workorderline_id = ?"
					+ "  and t.STOCKTYPE = ?"
					+ "  and t.QUALITYGRADE_ID = ?" 
					+ "  and t.STOCKRESERVATIONPERGRADE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "WORKORDERLINE");
			stmt.setString(index++, "PL");
			stmt.setString(index++, "40");
			stmt.setString(index++, "60");
			stmt.setLong(index++, workOrderLineID);
			stmt.setInt(index++, stockType);
			stmt.setLong(index++, qgId);
			stmt.setLong(index++, srpgId);
			rs = stmt.executeQuery();
			// If no view row matches, 0 is returned.
			if (rs.next()){
				toBePicked = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return toBePicked;
	}

	public ArrayList<Long> getWorkOrderLineIDs(SelectionCriteria sc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = null;

		try {
			String sqlStatement = "SELECT WORKORDERLINE_ID\n" + 
					"  FROM WORKORDERLINE A\n" + 
					" WHERE 0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			// Bind variables are applied only when a WHERE fragment was added, keeping
			// placeholders and values in step. WHERE 0 = 0 lets the fragment be appended with AND.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// The list is created only after the query has run, so a failure before this point
			// leaves the result null.
			result = new ArrayList<Long>();
			while (rs.next()) {
				result.add(rs.getLong(1));				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
						
		return result;
	}

	private void updateWorkOrderLineExecutedBy(long workOrderlineID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			//execution by modification if no modification then by size if zero then product execution by
			int execBy=1;
			//get execution by modification
			String sqlExec = "(select nvl(max(m.executedby), 1)" + 
					"    from workorderlinemodification wolm, modification m" + 
					"    where  wolm.workorderline_id =   " + workOrderlineID + 
					"   and m.modification_id = wolm.modification_id) " + 
					" union " + 
					"( " + 
					" select decode ( ps.executedby, 0 , greatest (sd.executedby, 1),  ps.executedby ) " + 
					" from workorderline wol, productsize ps, sizedefinition sd " + 
					" where wol.product_link_id=ps.product_id " + 
					" and ps.sizedefinition_id=wol.sizedefinition_link_id  " + 
					" and ps.sizedefinition_id=sd.sizedefinition_id " + 
					" and wol.workorderline_id =   " + workOrderlineID + " ) order by 1 desc ";
			// The union returns one row from the modifications and one from the size. Because
			// UNION removes duplicates and ORDER BY 1 DESC puts the larger value first, reading
			// the first row gives the higher of the two. For example, a modification maximum of 3
			// and a size value of 2 gives 3. A size executedby of 0 falls back to the size
			// definition's value, floored at 1. A missing or non-numeric result becomes 1.
			execBy = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlExec), 1);


			String sqlStatement = " update workorderline wolupd" + 
					"    set wolupd.executedby = ? " + 
					"  where wolupd.workorderline_id = ? " ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, execBy);
			stmt.setLong(2, workOrderlineID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public boolean linkedToPurchReqOrPurchOrder(long woID, long wolID, boolean checkPRLink, boolean checkPOLink, boolean checkBoth) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			//first check whether the WOL has PO or PR links
			String sqlStatement = "select max(nvl(wol.purchaseorderline_id, 0)), "
					+ " max(nvl(wol.purchaserequest_id, 0)) "
					+ " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id "
					+ (woID >= 0 ? " and wo.workorder_id = ? " : "")
					+ (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			if (woID >= 0) {
				stmt.setLong(i++, woID);
			}

			if (wolID >= 0) {
				stmt.setLong(i++, wolID);				
			}
						
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Without checkBoth, either requested link type is enough. With checkBoth, this
				// first pass returns true only when both the PO and the PR columns are set;
				// otherwise the link tables are checked next.
				if (!checkBoth) {
					if ((checkPOLink && rs.getLong(1) != 0) || (checkPRLink && rs.getLong(2) != 0)) {
						return true;
					}
				} else {
					if (rs.getLong(1) != 0 && rs.getLong(2) != 0) {
						return true;
					}
				}
				
			}
			// These are closed by hand because rs and stmt are reassigned. The finally block only
			// closes the last pair.
			rs.close();
			stmt.close();
			
			//then check PO and PR values inside workorderlinepurchordline and workorderlinepurchreq
			sqlStatement = "select (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), "
					+ " (select count(1) from workorderlinepurchreq wolpr where wolpr.workorderline_id = wol.workorderline_id) "
					+ " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id "
					+ (woID >= 0 ? " and wo.workorder_id = ? " : "")
					+ (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			
			stmt = con.prepareStatement(sqlStatement);
			i = 1;

			if (woID >= 0) {
				stmt.setLong(i++, woID);
			}

			if (wolID >= 0) {
				stmt.setLong(i++, wolID);				
			}
						
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (!checkBoth) {
					if ((checkPOLink && rs.getLong(1) != 0) || (checkPRLink && rs.getLong(2) != 0)) {
						return true;
					}
				} else {
					// With checkBoth, the answer of this second pass is final and both link tables
					// must have rows.
					if (rs.getLong(1) == 0 || rs.getLong(2) == 0) {
						return false;
					}
					return true;
				}				
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public WorkOrderLine getWOLForCancelPO(long workOrderID, long productID, long sizeDefinitionID, boolean codeUniquely, long qualityGradeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		WorkOrderLine wol = null;
		try {
			// The line's reason code must equal the work order's reason code. Only the first
			// matching row is used; null means none matched.
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED "
					+ " FROM WORKORDERLINE WOL, WORKORDER WO "
					+ " WHERE "
					+ " WOL.WORKORDER_ID = ? "
					+ " AND WOL.PRODUCT_LINK_ID = ? "
					+ " AND WOL.SIZEDEFINITION_LINK_ID = ? "
					+ " AND WOL.REASONCODE_ID = WO.REASONCODE_ID "
					+" AND WOL.WORKORDER_ID=WO.WORKORDER_ID "
					+" AND WOL.CODEUNIQUELY =? "
					+" AND WOL.REQUESTEDGRADE_ID = ?\t";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setString(idx++,codeUniquely?"Y":"N");
			stmt.setLong(idx++, qualityGradeID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				wol = new WorkOrderLine();
				int index=1;
				wol.setID(rs.getLong(index++));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityFilled(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}
	
	public long getProcessingBusinessUnitForWOL(long workOrderLineID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The value is -1 when the line, customer or customer activity join finds no row. When a
		// row exists, the internal processing business unit wins over the process business unit if
		// set.
		long buID = -1;
		try {
			String sqlStatement = " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) "
					+ " FROM WORKORDERLINE WOL, WORKORDER WO, CUSTOMER C, PRODUCT P, " 
					+ "      PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA "
					+ " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "			
					+ " AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
					+ " AND C.CUSTOMER_ID = CA.CUSTOMER_ID "
					//joins product and activity based on customer sales business unit
					+ " AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID "
					+ " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
					+ " AND PG.ACTIVITY_ID = A.ACTIVITY_ID "
					+ " AND A.ACTIVITY_ID = CA.ACTIVITY_ID "
					+ " AND WOL.WORKORDERLINE_ID = ? ";
							
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				buID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return buID;
	}

	public int calculateWOLPrewash(long woOrigin,Date wolExpectedDate, long customerID, long productID, long sizeDefinitionID
			,long finishingMethodID) throws ServerArchipelException {
	
		int wolPrewash = 0;
		int productPrewash = 0;
		// obtain the default preference permission for allowing the customer prewash 
		int prewashForGarments = systemSettingsAndModulesMgr.getIntSettingValue("PREWASHFORGARMENTS");
		boolean isPrewashForGarmentsDefault = systemSettingsAndModulesMgr.isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS"); 
		//check fot the customer id list per customer
		if (customerID > 0) {
			ProductListPerCustomer plpc = null;
			if(prewashForGarments != 0 || isPrewashForGarmentsDefault){
				try {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(wolExpectedDate, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
					
					//if found product list with customer
					if (plpc != null) {
						wolPrewash = plpc.getAllowPreWash();
					}
					// if notfound use the allowprewash field of table product if permitted 
					else {
						productPrewash = ABSNumberUtils.toInt(HelperService.getObjectByCode("PRODUCT",
								"ALLOWPREWASH", 1,
								new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
						return productPrewash;
					}
				}
				catch (ServerArchipelException e) {
					// A lookup failure is only logged, and the method falls through to return 0.
					ExceptionHandler.handleWithLogOnly(e, "");
				}	
			}
		}
		else {
			productPrewash = ABSNumberUtils.toInt(HelperService.getObjectByCode("PRODUCT",
							"ALLOWPREWASH", 1,
							new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
			return productPrewash;
		}
		return wolPrewash;
	}
	
	public long getBackOrderQtyForWOL(long wolID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long backOrderQty = 0;
		
		try {
			String sqlStatement = "SELECT SUM(bo.quantity) FROM backorderwol bo WHERE bo.workorderline_id = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				// SUM over no rows is NULL, which getLong reads as 0.
				backOrderQty = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return backOrderQty;
	}

	public boolean isWOLLinkedToPurchaseRequisition(long workOrderLineID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean linked = false;
		
		try {
			String sqlStatement = " SELECT COUNT(1) \n" + 
					"  FROM BACKORDERWOL            BO, \n" + 
					"       BACKORDEREXECUTIONWOL   BOE, \n" + 
					"       BACKORDERREQUISITIONWOL BOR \n" + 
					" WHERE BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID \n" + 
					"   AND BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID \n" + 
					"   AND BO.WORKORDERLINE_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			
			rs = stmt.executeQuery();

			// The line counts as linked only when a back order has an execution that has a
			// requisition; a back order alone is not enough.
			if (rs.next() && rs.getInt(1) > 0) {
				linked = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linked;
	}
	
	public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(PurchaseRequisition pr, WorkOrder wo, int qtyAdjustment, long replenishmentFinMethodID) throws ServerArchipelException {
		WorkOrderLine wol = null;
		
		try {
			wol = new WorkOrderLine();
			wol.setProduct(pr.getProduct());
			wol.setSizeDefinition(pr.getSizeDefinition());
			wol.setRequestedGrade(pr.getRequestedGrade());
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
			// The adjustment becomes the ordered quantity as given; a zero or negative value is
			// not checked here.
			wol.setQuantityOrdered(qtyAdjustment);
			wol.setReasonCode(wo.getReasonCode());
			wol.setWorkOrder(wo);
			
			// The sequence is one above the highest on the work order. A work order with no
			// sequence yet gives MAX NULL, read as 0, so the first is 1. Two concurrent creates
			// can read the same maximum.
			int replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
					
			//create wo line (stock replenishment)
			wol.setID(create(wol));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}
	
	public WorkOrderLine createWOLForReplenishment(WorkOrderLine wol) throws ServerArchipelException {
		try {
			long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();
			// This exception is caught by the catch below and passed to the handler. The line is
			// then returned without an id.
			if (reasonCodeID <= 0) {
				throw new Exception("Please define at least one reason code as stock replenishment reason.");
			}
			long replenishmentFinMethodID = pdFinishingMethod.getFinishingMethodIDForStockReplenishment();
			// Whatever grade the caller set is replaced by the high-priority grade, and the
			// finishing method and reason code are overridden too.
			QualityGrade gradeNew = pdQualityGrade.getQualityGradeForHighPriority(true, false);
			int replenishmentSeq = 0;
			
			replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
			wol.setRequestedGrade(gradeNew);
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
			wol.setReasonCode(new ReasonCode(reasonCodeID));
			
			//create wo line (stock replenishment)
			wol.setID(create(wol));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}
	
	public int getMaxReplenishmentSeq(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = " SELECT MAX(A.REPLENISHMENTSEQUENCENUMBER) "
				+ " FROM WORKORDERLINE A "
				+ " WHERE A.WORKORDER_ID = ? ";
		int replSeq = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (rs.next()){
				replSeq = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return replSeq;
	}


}
