package obvatia.dal.garment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.issueworkordersinbatch.DTOIssueWorkOrdersInBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Concrete DALObject for PDWorkOrderLine component.
 * @see obvatia.dal.PDPOChild
 *
 */
@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
	private static final String ADD_MODIFICATION = "insert into WORKORDERLINEMODIFICATION( WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ") ";
	
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	
	/**
	 * Adds the quantity to the quantity already filled rather than replacing it, so a repeated
	 * call counts twice. The completion date is overwritten each time.
	 */
	public void updateQuantityFilledAndCompletionDateForFacilityServices(final long workOrderLineID, final int quantity, final Date CompletionDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update WORKORDERLINE WOL\r\n" + 
					"   set WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?,\r\n" + 
					"       WOL.COMPLETIONDATE = ?,\r\n" + 
					"       WOL.SYSTEMUSER_ID  = ?,\r\n" + 
					"       WOL.TIMESTAMP      = ?\r\n" + 
					" where WOL.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, quantity);
			stmt.setDate(index++, CompletionDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, workOrderLineID);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	// Used for allowing replacements
	public WorkOrderLine getMinimumInfoForReplacementPerWol(long wolID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {
			String sqlStatement = "select WOL.REASONCODE_ID,\n" + 
					"       WO.ACTIVATEREPLACEMENTFLAG,\n" + 
					"       WO.STARTRENTFROM,\n" + 
					"       RC.INVENTORYTRIGGER\n" + 
					"  from WORKORDERLINE WOL join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + 
					"  join REASONCODE RC on WOL.REASONCODE_ID = RC.REASONCODE_ID\n" + 
					" where WOL.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			// Columns are read in the order of the select list, so that order and idx must change
			// together.
			if (rs.next()){
				int idx = 1;
				wol = new WorkOrderLine();
				wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				WorkOrder wo = new WorkOrder();
				wo.setActivateReplacementFlag(rs.getInt(idx++));
				wo.setStartRentFrom(rs.getInt(idx++));
				wol.setWorkOrder(wo);
				wol.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

	
	/**
	 * Inserts every line of the work order in one batch, then the modifications and emblems of
	 * those lines. Does nothing when the order has no line list.
	 */
	public void createAllLines(WorkOrder workOrder) throws ServerArchipelException {
		if (workOrder.getAllWorkOrderLines() == null) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE);
			for(WorkOrderLine workOrderLine : workOrder.getAllWorkOrderLines()){
				// Computed before the insert because the executed-by value is one of the columns
				// written.
				workOrderLine.setExecutedBy(calculateExecutedBy(workOrderLine));
				
				// Each line gets a fresh id here, before binding, because the modification rows
				// inserted afterwards refer to it.
				workOrderLine.setID(getNextWorkOrderLineID());

			    int index = 1;
				stmt.setLong(index++, workOrderLine.getID());
				stmt.setLong(index++, workOrder.getID());
				stmt.setLong(index++, workOrderLine.getProduct().getID());
				stmt.setLong(index++, workOrderLine.getSizeDefinition().getID());
				stmt.setLong(index++, workOrderLine.getFinishingMethod().getID());
				stmt.setLong(index++, workOrderLine.getRequestedGrade().getID());
				if (workOrderLine.getReasonCode() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getReasonCode().getID());
				}
				stmt.setInt(index++, workOrderLine.getQuantityOrdered());
				stmt.setDate(index++, workOrderLine.getCompletionDate());
				stmt.setString(index++, workOrderLine.isCodeUniquely() ? "Y" : "N");
				stmt.setString(index++, workOrderLine.getInstructions());
				stmt.setInt(index++, workOrderLine.getQuantityFilled());
				stmt.setInt(index++, workOrderLine.getQuantityPendingOrder());
				stmt.setInt(index++, workOrderLine.getQuantityCancelled());
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				if (workOrderLine.getPurchaseOrderLine() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getPurchaseOrderLine().getID());
				}
				if (workOrderLine.getEmblemTemplate() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getEmblemTemplate().getID());
				}
				stmt.setInt(index++, workOrderLine.getQuantityPicked());
				stmt.setDate(index++, workOrderLine.getExpectedDate());
				stmt.setInt(index++, workOrderLine.getQuantitySubstitute());
				stmt.setDouble(index++, workOrderLine.getSalesPrice());
				stmt.setInt(index++, workOrderLine.getQuantityToBeCredited());
				stmt.setInt(index++, workOrderLine.getQuantityReturned());
				stmt.setDate(index++, workOrderLine.getSLADeliveryDate());
				stmt.setInt(index++, workOrderLine.getWearerGarmentBudgetValue());
				stmt.setDouble(index++, workOrderLine.getDiscount());
				stmt.setString(index++, workOrderLine.isSalesItem() ? "Y" : "N");
				stmt.setString(index++, workOrderLine.isStartService() ? "Y" : "N");
				stmt.setString(index++, workOrderLine.isToBeMounted() ? "Y" : "N");
				stmt.setInt(index++, workOrderLine.getQtyFirstDelivery());
				stmt.setInt(index++, workOrderLine.getQtyMounted());
				if (workOrderLine.getRentalQuantityAdjustment() == null) {
					stmt.setNull(index++, Types.NUMERIC);
				} else {
					stmt.setLong(index++, workOrderLine.getRentalQuantityAdjustment().getID());
				}
				if (workOrderLine.getSalesEmployee1() != null){
					stmt.setLong(index++, workOrderLine.getSalesEmployee1().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				if (workOrderLine.getSalesEmployee2() != null){
					stmt.setLong(index++, workOrderLine.getSalesEmployee2().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setLong(index++, workOrderLine.getReplaceOption());
				if (workOrderLine.getOldWearerInventory() != null) {
					stmt.setLong(index++, workOrderLine.getOldWearerInventory().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setInt(index++, workOrderLine.getAvailability());
				stmt.setInt(index++, workOrderLine.getSalesPriceOrigin());
				stmt.setInt(index++, workOrderLine.getManualPriceChange());
				stmt.setInt(index++, workOrderLine.getQuantityPhaseIn());
				if (workOrderLine.getPhaseInWearerInventory() != null){
					stmt.setLong(index++, workOrderLine.getPhaseInWearerInventory().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setInt(index++, workOrderLine.getExecutedBy());
				if (workOrderLine.getDefaultSupplier() != null) {
					stmt.setLong(index++, workOrderLine.getDefaultSupplier().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setInt(index++, workOrderLine.getInitialIssued());
				stmt.setInt(index++, workOrderLine.getPrewash());
				stmt.setDate(index++, workOrderLine.getInternalShippingDate());
				// A sequence number of zero or less is stored as NULL rather than as a number.
				if (workOrderLine.getReplenishmentSequenceNumber() > 0) {
					stmt.setInt(index++, workOrderLine.getReplenishmentSequenceNumber());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				if (workOrderLine.getPolSequenceNumber() > 0) {
					stmt.setInt(index++, workOrderLine.getPolSequenceNumber());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.setDate(index++, workOrderLine.getStartRentDate());
				stmt.setInt(index++, workOrderLine.getApprovalStatus());
				stmt.setInt(index++, workOrderLine.getMaxInventoryIncrease());
				stmt.setTimestamp(index++, workOrderLine.getAvailabilityTimestamp());
				if (workOrderLine.getSalesWearer() != null) {
					stmt.setLong(index++, workOrderLine.getSalesWearer().getID());
				} else {
					stmt.setNull(index++, Types.NUMERIC);
				}
				stmt.addBatch();
			}
			stmt.executeBatch();
			// Runs only after the line batch so that the line ids the modification rows point to
			// already exist.
			actionsAfterCreateAllLines(workOrder);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

/**
* Gets the next id for a new WorkOrderLine object
*/
	private long getNextWorkOrderLineID() throws SQLException {
		// Any failure is turned into an SQLException so that the batch in createAllLines stops and
		// goes to its handler.
		try {
			return getTableNextID(Transaction.getConnection(), "WORKORDERLINE");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
	}

	/**
	 * Resolves the execution mode of a line; the result is always at least 1. If any of the first
	 * three modifications has EXECUTEDBY 2 the answer is 2, otherwise the product size value is
	 * used, falling back to the size definition value when the product size holds 0. Any value of
	 * 1 or less, no row, or a failure all give 1.
	 */
	private int calculateExecutedBy(WorkOrderLine workorderline) throws ServerArchipelException {
		PreparedStatement stmExecutedBy = null;
		ResultSet rs = null;
		String sqlExecutedByForProductSize = "select DECODE(PS.EXECUTEDBY, 0, GREATEST(SD.EXECUTEDBY, 1), PS.EXECUTEDBY)\n" +
											"from PRODUCTSIZE PS join SIZEDEFINITION SD on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
											"where PS.PRODUCT_ID = ?\n" +
											"and PS.SIZEDEFINITION_ID = ?\n";

		String sqlExecutedByWithModifications = "select case\n" +
												"         when (select max(M.EXECUTEDBY) from MODIFICATION M\n" +
												"                where M.MODIFICATION_ID in (?, ?, ?)) = 2 then 2\n" +
												"         else\n " +
												"         (" +
												sqlExecutedByForProductSize +
												")\n" +
												"       end\n" +
												"  from DUAL";
		try {
			Connection con = Transaction.getConnection();
			int idx = 1;
			if (workorderline.getAllWorkOrderLineModification() != null &&
			!workorderline.getAllWorkOrderLineModification().isEmpty()) {
				List<WorkOrderLineModification> modificationList = workorderline.getAllWorkOrderLineModification();
				stmExecutedBy = con.prepareStatement(sqlExecutedByWithModifications);
				// The modification query always has three slots; missing ones are bound to -1 so
				// the IN list stays valid. Modifications beyond the third are not considered.
				stmExecutedBy.setLong(idx++, modificationList.get(0).getID());
				stmExecutedBy.setLong(idx++, modificationList.size() > 1 ? modificationList.get(1).getID() : -1);
				stmExecutedBy.setLong(idx++, modificationList.size() > 2 ? modificationList.get(2).getID() : -1);
			} else {
				stmExecutedBy = con.prepareStatement(sqlExecutedByForProductSize);
			}
			// Product and size follow the modification ids in the combined query, or start at 1 in
			// the plain one, so idx continues from wherever the branch left it.
			stmExecutedBy.setLong(idx++ ,workorderline.getProduct().getID());
			stmExecutedBy.setLong(idx, workorderline.getSizeDefinition().getID());
			rs = stmExecutedBy.executeQuery();
			if (rs.next() && rs.getInt(1) > 1) {
				return rs.getInt(1);
			} else {
				return 1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 1;
		}
		finally {
			DbUtils.close(rs, stmExecutedBy);
		}
	}

	/**
	 * Writes one modification row per modification of each line, keeping its sequence number, then
	 * creates the emblem lines for all lines. Lines with a null modification list are skipped; an
	 * empty list adds nothing.
	 */
	private void actionsAfterCreateAllLines(WorkOrder workOrder) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCreateModification = null;
		try {
			List<WorkOrderLine> wolWithModifications = workOrder.getAllWorkOrderLines()
				.stream()
				.filter(wol -> wol.getAllWorkOrderLineModification() != null)
				.collect(Collectors.toList());

			if (!wolWithModifications.isEmpty()) {
				stmtCreateModification = con.prepareStatement(ADD_MODIFICATION);
				for (WorkOrderLine workorderline : wolWithModifications) {
					List<WorkOrderLineModification> wolModificationList = workorderline.getAllWorkOrderLineModification();
					for (WorkOrderLineModification wolModif : wolModificationList) {
						int i = 1;
						stmtCreateModification.setLong(i++, workorderline.getID());
						stmtCreateModification.setLong(i++, wolModif.getID());
						stmtCreateModification.setShort(i++, wolModif.getSequenceNumber());
						stmtCreateModification.setLong(i++, getSysUserID());
						stmtCreateModification.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
						stmtCreateModification.addBatch();
					}
				}
				stmtCreateModification.executeBatch();
			}
			pdWorkOrderLineEmblem.createAllLines(workOrder.getAllWorkOrderLines());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtCreateModification);
		}
	}

	/**
	 * Only the first matching row is used; when several lines refer to the same wearer inventory,
	 * which one is returned is not defined by the query.
	 */
	public WorkOrderLine getWorkOrderLineBasedOnOldWearerInventory(final long wearerInventoryID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.WORKORDER_ID\n" + 
					"          from WORKORDERLINE WOL\n" + 
					"         where WOL.OLDWEARERINVENTORY_ID = ?\n"; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if(rs.next()){
				wol = new WorkOrderLine(rs.getLong(1));
				wol.setWorkOrder(new WorkOrder(rs.getLong(2)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}
	
	public List<DTOIssueWorkOrdersInBatch> getProductsForIssueWorkOrdersInBatch(final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOIssueWorkOrdersInBatch> list = new ArrayList<>();
		java.sql.Date now = java.sql.Date.valueOf(LocalDate.now());;
		long languageID = getSession().getCurrentLanguage().getID();
		long stockroomID = -1;

		// Custom filtering required
		SelectionCriteria.ConditionObject co = sc.getConditionForField("processingstockroom_id");
		// Stockroom is read out of the criteria to drive the stock sub-select; a value of -1 or
		// less leaves that column and its parameter out.
		if (co != null) {
			stockroomID = (long) co.getValue();
		}

		try {
			String sqlWith = "with WORKORDERLINEINFO as (\n" + getSQLForIssueWorkOrdersInBatch(sc);
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlWith += " AND " + sqlWhere;
			sqlWith += ")\n";

			String sqlStatement = "select WORKORDERLINEINFO.PRODUCT_LINK_ID, WORKORDERLINEINFO.PRODCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.PRODUCT_LINK_ID", "PRODUCT") + ",WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID, WORKORDERLINEINFO.SDCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ",WORKORDERLINEINFO.FINISHINGMETHOD_ID, WORKORDERLINEINFO.FMCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ",WORKORDERLINEINFO.REQUESTEDGRADE_ID, WORKORDERLINEINFO.QGCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.REQUESTEDGRADE_ID", "QUALITYGRADE") + ",WORKORDERLINEINFO.PRODUCTGROUP_ID, WORKORDERLINEINFO.PGCODE,\n" + 
					getCFsDescriptionSubSelect("WORKORDERLINEINFO.PRODUCTGROUP_ID", "PRODUCTGROUP") + ",sum(WORKORDERLINEINFO.QUANTITYORDERED - WORKORDERLINEINFO.QUANTITYCANCELLED) as TOTAL\n" + 
					",sum(WORKORDERLINEINFO.QUANTITYFILLED) as FILLED\n" + 
					",WORKORDERLINEINFO.COG, WORKORDERLINEINFO.CUSTRELID\n" + 
					",(select CUST.CUSTOMERNUMBER from CUSTOMER CUST where CUST.CUSTOMER_ID = WORKORDERLINEINFO.CUSTRELID)\n" +
					",(select CUST.NAME from CUSTOMER CUST where CUST.CUSTOMER_ID = WORKORDERLINEINFO.CUSTRELID)\n" +
					(stockroomID > 0 ? 
						",(select sum(SQ.QTYNONUNIQUE) from STOCKDEFINITIONPERITEM SDI\n" + 
						"    join STOCKRESERVATIONPERGRADE SRG on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" + 
						"\t\t join STOCKQUANTITY SQ on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n" + 
						"  where SDI.STOCKROOM_ID = ?\n" + 
						"\t\tand SDI.PRODUCT_ID = WORKORDERLINEINFO.PRODUCT_LINK_ID\n" + 
						"\t\tand SDI.SIZEDEFINITION_ID = WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID\n" + 
						"\t\tand nvl(SDI.CUSTOMER_ID, -1) = WORKORDERLINEINFO.CUSTRELID\n" + 
						"\t\tand SDI.CUSTOMEROWNED = WORKORDERLINEINFO.COG\n" + 
						"\t\tand SRG.QUALITYGRADE_ID = WORKORDERLINEINFO.REQUESTEDGRADE_ID)\n"
					: ""
					) +
					"from WORKORDERLINEINFO\n" + 
					"group by WORKORDERLINEINFO.PRODUCT_LINK_ID,\n" + 
					"         WORKORDERLINEINFO.PRODCODE,\n" + 
					"         WORKORDERLINEINFO.SIZEDEFINITION_LINK_ID,\n" + 
					"         WORKORDERLINEINFO.SDCODE,\n" + 
					"         WORKORDERLINEINFO.FINISHINGMETHOD_ID,\n" + 
					"         WORKORDERLINEINFO.FMCODE,\n" + 
					"         WORKORDERLINEINFO.REQUESTEDGRADE_ID,\n" + 
					"         WORKORDERLINEINFO.QGCODE,\n" + 
					"         WORKORDERLINEINFO.PRODUCTGROUP_ID,\n" + 
					"         WORKORDERLINEINFO.PGCODE,\n" + 
					"         WORKORDERLINEINFO.COG,\n" + 
					"         WORKORDERLINEINFO.CUSTRELID";

			stmt = con.prepareStatement(sqlWith + sqlStatement);
			stmt.setFetchSize(100);
			int idx = 1;
			// Current date parameters of the inner query
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);

			if (sc != null) {
				doBindVariables(idx, stmt, sc);
				// Advances past every parameter the criteria bound, so the language ids that
				// follow land on the right placeholders.
				idx += sc.getNoOfConditionsUsedToBindVariables();
			}

			// Languages used in statement
			for (int i = 0; i < 5; i++) {
				stmt.setLong(idx++, languageID);
			}

			// The stockroom parameter exists only when the stock sub-select was added to the
			// statement, so it is bound only under the same condition.
			if (stockroomID > 0) {
				stmt.setLong(idx, stockroomID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				DTOIssueWorkOrdersInBatch product = new DTOIssueWorkOrdersInBatch();
				product.setProductId(rs.getLong(idx++));
				product.setProductCode(rs.getString(idx++));
				product.setProductDescription(rs.getString(idx++));
				product.setSizeId(rs.getLong(idx++));
				product.setSizeCode(rs.getString(idx++));
				product.setSizeDescription(rs.getString(idx++));
				product.setFinMethodId(rs.getLong(idx++));
				product.setFinMethodCode(rs.getString(idx++));
				product.setFinMethodDescription(rs.getString(idx++));
				product.setGradeId(rs.getLong(idx++));
				product.setGradeCode(rs.getString(idx++));
				product.setGradeDescription(rs.getString(idx++));
				product.setProductGroupId(rs.getLong(idx++));;
				product.setProductGroupCode(rs.getString(idx++));
				product.setProductGroupDescription(rs.getString(idx++));
				product.setTotal(rs.getInt(idx++));
				product.setFilled(rs.getInt(idx++));
				product.setTodo(product.getTotal() - product.getFilled());
				product.setCustomerOwned("Y".equals(rs.getString(idx++)));
				long customerRelatedID = rs.getLong(idx++);
				product.setCustomerRelatedID(customerRelatedID);
				// The customer number and name columns are always selected; when there is no
				// related customer they are skipped, so idx must still move by two to reach the
				// stock column.
				if (customerRelatedID > 0) {
					product.setRelatedCustomerNumber(rs.getLong(idx++));
					product.setRelatedCustomerName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				if (stockroomID > 0) {
					product.setAvailableStock(rs.getInt(idx));
				}
				list.add(product);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
