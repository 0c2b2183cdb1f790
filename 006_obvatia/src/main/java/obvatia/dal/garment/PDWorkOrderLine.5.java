package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

// subclasses the PDPOChild class, implementing all the basic functionality of managing the persistent objects WorkOrderLine.
@Repository
public class PDWorkOrderLine  extends PDPOChild<WorkOrderLine> {
	
	private PDCustomer pdCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads work order lines for issue with their product, size, finishing, grade, reason, emblem,
	 * purchase order line and sales wearer data. A value of -1 for purchaseOrderLineID or
	 * purchaseOrderID means that filter is absent. The result is null if an SQLException is
	 * handled before the list is created.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = this.getSelectAllForIssue(purchaseOrderLineID != -1, purchaseOrderID != -1, linked, poReceiveOption);
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(2, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(3, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(4, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(5, this.getSession().getCurrentLanguage().getID());
			int idx = 6;
			if (poReceiveOption != 1 && !linked && purchaseOrderLineID != -1l) {
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			}
			// Placeholder numbering follows the SQL text from getSelectAllForIssue: positions 1 to
			// 5 take the session language, and the purchase order line ID comes before parentID
			// only when poReceiveOption is not 1, linked is false and a line ID is given, so these
			// conditions must stay in step with the ones that build that SQL.
			stmtLoadAll.setLong(idx++, parentID);
			if (purchaseOrderLineID != -1l) {
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			} else if (purchaseOrderID != -1) {
				// The purchase order ID is bound to fixed position 7 rather than idx; that matches
				// only while the earlier optional line-ID parameter is absent, which holds here
				// because this branch runs only when purchaseOrderLineID is -1.
				stmtLoadAll.setLong(7, purchaseOrderID);
			}
			
			rs = stmtLoadAll.executeQuery();				
			al = new ArrayList();
			while (rs.next()) {
				int i = 1;
				// Columns are read strictly by position through the running counter i, so every
				// read, including the skips below, must match the select list order exactly.
				long id = rs.getLong(i++);
				WorkOrderLine workorderline = new WorkOrderLine(id);
				
				// rs.wasNull() refers to the column just read, so each nullable ID is checked
				// right after its getLong, before any other column is fetched.
				long id2 = rs.getLong(i++);
				if (rs.wasNull()) {
					workorderline.setWorkOrder(null);
				} else {
					workorderline.setWorkOrder(new WorkOrder(id2));
				}
				
				workorderline.setProduct(new Product(rs.getLong(i++)));
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				
				long id5 = rs.getLong(i++);
				if (rs.wasNull()) {
					workorderline.setFinishingMethod(null);
				} else {
					workorderline.setFinishingMethod(new FinishingMethod(id5));
				}
				
				workorderline.setRequestedGrade(new QualityGrade(rs.getLong(i++)));
				
				long id7 = rs.getLong(i++);
				if (rs.wasNull()) {
					workorderline.setReasonCode(null);
				} else {
					workorderline.setReasonCode(new ReasonCode(id7));
				}
				workorderline.setQuantityOrdered(rs.getInt(i++));
				
				workorderline.setCompletionDate(rs.getDate(i++));
				
				java.sql.Date startRentDate = rs.getDate(i++);
				if (!rs.wasNull()) {
					workorderline.setStartRentDate(startRentDate);
				}
				
				workorderline.setCodeUniquely("Y".equals(rs.getString(i++)));
				workorderline.setInstructions(rs.getString(i++));
				workorderline.setQuantityFilled(rs.getInt(i++));
				workorderline.setQuantityPendingOrder(rs.getInt(i++));
				workorderline.setQuantityCancelled(rs.getInt(i++));
				workorderline.setSystemUserID(rs.getLong(i++));
				workorderline.setTimestamp(rs.getTimestamp(i++));
				workorderline.getProduct().setCode(rs.getString(i++));
				workorderline.getProduct().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                workorderline.getSizeDefinition().setCode(rs.getString(i++));
				workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                // The finishing method and reason code are dereferenced here without a null check,
                // so these reads assume the IDs read earlier were not null for every row returned.
                workorderline.getFinishingMethod().setCode(rs.getString(i++));
				workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                workorderline.getRequestedGrade().setCode(rs.getString(i++));
				workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
				workorderline.getRequestedGrade().setPriority(rs.getInt(i++));
                workorderline.getReasonCode().setCode(rs.getString(i++));
				workorderline.getReasonCode().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(i++)));
				workorderline.getReasonCode().setInventoryTrigger(rs.getInt(i++));

				// emblem template
				long emblemTemplateID = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));		
					workorderline.getEmblemTemplate().setCode(rs.getString(i++));		
					workorderline.getEmblemTemplate().setPrintNameLabel("Y".equals(rs.getString(i++)));
				} else {
					// Without an emblem template the code and print-name-label columns are still
					// present, so two columns are skipped to keep i aligned.
					i += 2;
				}
				workorderline.setQuantityPicked(rs.getInt(i++));
				// Modifications and emblems are loaded through separate queries for each row while
				// this result set is still open.
				workorderline.setAllWorkOrderLineModification(this.loadAllModifications(workorderline.getID()));
				workorderline.setAllEmblems(this.genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
				
				// purchase order line: own link first, otherwise the linked one
				long polID = rs.getLong(i++);
				long wolpolID = rs.getLong(i++);
				// The line's own purchase order line link wins. A value of 0 or less, which is
				// also what getLong returns for SQL NULL, falls back to the linked line's ID, and
				// if both are 0 or less no purchase order line is set.
				if (polID > 0) {
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(polID));
					this.genericLoad(workorderline.getPurchaseOrderLine());
				} else if (wolpolID > 0) {
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(wolpolID));
					this.genericLoad(workorderline.getPurchaseOrderLine());
				} else {
					workorderline.setPurchaseOrderLine(null);
				}
				String uniqueItem = rs.getString(i++);
				// The unique-item flag is applied only when a purchase order line was resolved;
				// otherwise the column is read but discarded.
				if (uniqueItem != null && workorderline.getPurchaseOrderLine() != null) {
					workorderline.getPurchaseOrderLine().setUniqueitem("Y".equals(uniqueItem));
				}
				workorderline.getSizeDefinition().setLength(rs.getString(i++));
				long unfinishedSizeDefID = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
					workorderline.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(i++));
				} else {
					// Skips the unfinished size code column when there is no unfinished size
					// definition.
					i++;
				}
				workorderline.getProduct().setRecordPassiveStock("Y".equals(rs.getString(i++)));
				
				// Substitute and budget value picked up here.
				workorderline.setQuantitySubstitute(rs.getInt(i++));
				workorderline.setWearerGarmentBudgetValue(rs.getInt(i++));
				workorderline.setSalesPrice(rs.getDouble(i++));
				workorderline.setDiscount(rs.getDouble(i++));
				
				workorderline.getProduct().setAlternativeSizeReservation("Y".equals(rs.getString(i++)));
				workorderline.getProduct().setOrPackContentsAllowed(rs.getInt(i++));
				
				if (workorderline.getPurchaseOrderLine() != null) {
					// A value of 0 or less marks the purchase order line as received; without a
					// purchase order line the column is skipped.
					workorderline.getPurchaseOrderLine().setReceived(rs.getInt(i++) <= 0);
				} else {
					i++;
				}
					
				long swID = rs.getLong(i++);
				// A sales wearer is attached only for a positive ID; otherwise the field is left
				// untouched.
				if (swID > 0) {
					workorderline.setSalesWearer(new SalesWearer(swID));
					this.genericLoad(workorderline.getSalesWearer());
				}
				
				al.add(workorderline);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try { DbUtils.close(rs); if (stmtLoadAll != null) stmtLoadAll.close(); } catch (Exception e1) { ExceptionHandlerServer.handle(e1); }
		}
		return al;
	}

	
	/**
	 * Returns the distinct stockroom names that hold reservations for the work order line, or null
	 * rather than an empty list when there are none or an exception is handled.
	 */
	public ArrayList loadStockrooms(long workOrderLineID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {			
			String sqlStatement = "select distinct d.name from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, stockroom d "
			+ "where a.workorderline_id = ? and a.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.stockroom_id = d.stockroom_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (al == null) {
					al = new ArrayList();
				}
				al.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Returns one row list for each matching stock reservation, ordered by stockroom priority for
	 * the servicing business unit. Each row holds 14 values in a fixed order that callers rely on
	 * by index.
	 */
	public ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtPLPC = null;
		ResultSet rs = null;
		ResultSet rsPLPC = null;
		ArrayList al = new ArrayList();
		boolean plpcCustomerRelated = false;
		
		boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule(ABSModules.PSPOOS);
 
		try {			
			 
			// The star size is a fallback: the second half of the UNION matches the customer
			// product list on it when the line's exact size has no entry.
			long starSizeID =pdSizeDefinition.getSizeStarID();
			
			int indexPLPC = 1;
			boolean allowAlternativeSizes = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
			systemSettingsAndModulesMgr.getBooleanSettingValue("USESTOCKROOMPRIORITY"); 
			// prio_size 1 is an exact size match and 2 is a star-size match. Ordering by it means
			// only the first row is read, so an exact match takes precedence.
			String sqlStatementPLPC="select plpc.customerrelated, 1 as prio_size " + 
			"\tfrom productlistpercustomer plpc, workorderline wol  \n" + 
			"\twhere plpc.customer_id = ? and \n" + 
			"\t\t\t\tplpc.product_id = wol.product_link_id and \n" + 
			"\t\t\t\tplpc.sizedefinition_id = wol.sizedefinition_link_id and \n" + 
			"\t\t\t\tplpc.finishingmethod_id = wol.finishingmethod_id and \n" + 
			"\t\t\t\twol.workorderline_id = ? and \n" + 
			"\t\t\t\t? between plpc.dateactive and plpc.dateinactive " + 
			"UNION " + 
			"select plpc.customerrelated, 2 as prio_size " + 
			" from productlistpercustomer plpc, workorderline wol  \n" + 
			" where plpc.customer_id = ? and \n" + 
			"       plpc.product_id = wol.product_link_id and \n" + 
			"       plpc.sizedefinition_id = ? and \n" + 
			"       plpc.finishingmethod_id = wol.finishingmethod_id and \n" + 
			"       wol.workorderline_id = ? and \n" + 
			"       ? between plpc.dateactive and plpc.dateinactive ORDER BY prio_size";
			stmtPLPC = con.prepareStatement(sqlStatementPLPC);
			stmtPLPC.setLong(indexPLPC++,customerID);
			stmtPLPC.setLong(indexPLPC++, workOrderLineID);
			// Both date parameters use today, so only product list entries active on the current
			// date count.
			stmtPLPC.setDate(indexPLPC++, java.sql.Date.valueOf(LocalDate.now()));
			stmtPLPC.setLong(indexPLPC++,customerID);
			stmtPLPC.setLong(indexPLPC++, starSizeID);
			stmtPLPC.setLong(indexPLPC++, workOrderLineID);
			stmtPLPC.setDate(indexPLPC++, java.sql.Date.valueOf(LocalDate.now()));
			
			rsPLPC = stmtPLPC.executeQuery();
			if (rsPLPC.next()) {
				plpcCustomerRelated = "Y".equals(rsPLPC.getString(1));
			}
			String sqlStatement = "select g.code,"
			+"q2.code,(select sum(sq.qtyunique)+sum(sq.qtyuniquewithmodifications) "
			+ " from stockquantity sq,stockroomlocation sl, locationtype lt ";
			sqlStatement +=" where sq.stockreservationpergrade_id = b.stockreservationpergrade_id " 
			+ "and  sq.stockroomlocation_id = sl.stockroomlocation_id " 
			+ "and sl.stockroom_id = g.stockroom_id  " 
			+ "and sl.locationtype_id = lt.locationtype_id " 
			+ "and lt.pickinglocation ='Y' ";
			sqlStatement += "), b.qtynonunique, "
			+ "(select sum(quantity) from workorderlinereservation d where d.workorderline_id = a.workorderline_id and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype <> 1), "
			+ "(select sum(quantity) from workorderlinereservation d where d.workorderline_id = a.workorderline_id and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype = 1), size1.code, size1.unfinishedlength, c.customerowned ";
			sqlStatement += ", c.customer_id ";
			sqlStatement += ", DECODE ( C.SIZEDEFINITION_ID ,  "
			+ "(SELECT ASD.ALTERNATIVESIZEDEFINITION_ID "
			+ " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD  "
			+ "WHERE ASD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
			+ "AND  ASD.ALTERNATIVESIZEDEFINITION_ID = C.SIZEDEFINITION_ID "
			+ "AND  ASD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID ), "
			+ " 'Y',  'N' ) AS ALTERNATIVE_SIZE ";
			
			// When alternative sizes are not allowed, a constant 'N' stands in so that the column
			// count, and therefore the positional reads below, stay the same.
			if (allowAlternativeSizes) {
				sqlStatement += ", (select ps.standardlength from productsize ps where ps.product_id=c.product_id and ps.sizedefinition_id=c.sizedefinition_id ) ";
			} else {
				sqlStatement += ", 'N' ";
			}
			sqlStatement += ", (select sum(sq.qtynonunique) "
			+ " from stockquantity sq,stockroomlocation sl, locationtype lt "
			+ " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id "
			+ "and  sq.stockroomlocation_id = sl.stockroomlocation_id "
			+ "and sl.stockroom_id = g.stockroom_id  "
			+ "and sl.locationtype_id = lt.locationtype_id "
			+ "and lt.pickinglocation ='Y')";
			
			sqlStatement += " ,p.code, wolr.stocktype "; // productCode, stocktype
			
			sqlStatement += "from workorderline a, workorderlinereservation wolr, "
			+"stockreservationpergrade b, stockdefinitionperitem c, stockroom g, product p "
			+ ", workorder w left outer join customer on w.customer_link_id = customer.customer_id "
			+", qualitygrade q1, qualitygrade q2, stockroomsservicingbu f, sizedefinition size1 "
			+ "where a.workorderline_id = ? and "
			+"w.workorder_id = a.workorder_id and " 
			+ "a.workorderline_id = wolr.workorderline_id and wolr.stockreservationpergrade_id = b.stockreservationpergrade_id and "
			+ "b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.product_id = p.product_id  and " 
			+ "a.requestedgrade_id = q1.qualitygrade_id and b.qualitygrade_id = q2.qualitygrade_id and "
			+"((b.qualitygrade_id = a.requestedgrade_id) or (q1.priority > q2.priority)) and "
			+"f.businessunit_id = w.businessunit_id and f.stockroom_id = g.stockroom_id and c.stockroom_id = g.stockroom_id "
			+"and c.sizedefinition_id = size1.sizedefinition_id ";

			// If the product list entry is not customer-related, or none is found, only stock with
			// no customer and customerowned 'N' is eligible.
			if (!plpcCustomerRelated) {
				sqlStatement += " and nvl(c.customer_id, 0) = 0 and c.customerowned = 'N' "; // if PLPC is not customer related, customer-owned stock is not available
			} else {		
				int customerrelated=0;
				try {
					// If this lookup fails, the exception is handled and customerrelated stays 0,
					// which then behaves like the customer's own ID.
					customerrelated = pdCustomer.getCustomerRelatedValue(customerID);
				}catch(Exception e){
					ExceptionHandlerServer.handle(e);
				}
				 
				// the customer-owned stock must belong to the customer the related value points to
				switch(customerrelated) {
				case 0:
				case 1:
					sqlStatement +=" and ((c.customer_id =  customer.customer_id) "; 
					break;
				
				case 2:
					sqlStatement +=" and ((c.customer_id =  customer.debtor_id) "; 
					break;
					
				case 3:
					sqlStatement +=" and ((c.customer_id =  customer.masteraccount_id) "; 
					break;
				
				case 4:
					sqlStatement +=" and ((c.customer_id =  customer.commoncustomer_id) "; 
					break;
					
				case 5:
					sqlStatement +=" and ((c.customer_id =  customer.othercustomer_id) ";
					break;
				}
				// A negative value adds no customer condition at all.
				if (customerrelated>=0 ) {
					sqlStatement +=" or( nvl(c.customer_id, 0) = 0 and c.customerowned = 'N')) ";
				}
			}
			// Excludes reservations whose latest out-of-service record has the bound status only
			// where the stockroom has the bound action and restriction combination. The three
			// placeholders are bound after the work order line ID.
			if (hasPSPOOS) {				
	             sqlStatement +=" AND (NOT exists\n"
	                     + "        (SELECT osp.status\n"
	                     + "           FROM outofserviceproduct osp\n"
	                     + "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n"
	                     + "                b.stockreservationpergrade_id\n"
	                     + "            AND osp.sequencenumber =\n"
	                     + "                (SELECT max(osp.sequencenumber)\n"
	                     + "                   FROM outofserviceproduct osp\n"
	                     + "                  WHERE osp.stockreservationpergrade_id =\n"
	                     + "                        b.stockreservationpergrade_id)) OR not exists\n"
	                     + "        (SELECT sa.oosrestriction_id\n"
	                     + "           FROM stockroomoosactions sa\n"
	                     + "          WHERE sa.stockroom_id = c.stockroom_id\n"
	                     + "            AND sa.oosaction_id =  ?\n"
	                     + "            AND sa.oosrestriction_id = ?)) ";
			}
			
			sqlStatement += " group by g.code,\n" + 
					"         q2.code,\n" + 
					"         b.stockreservationpergrade_id,\n" + 
					"         wolr.stocktype,\n" + 
					"         b.qtynonunique,\n" + 
					"         size1.code,\n" + 
					"         size1.unfinishedlength,\n" + 
					"         c.customerowned,\n" + 
					"         c.customer_id,\n" + 
					"         C.SIZEDEFINITION_ID,\n" + 
					"         p.code,\n" + 
					"         f.priority,\n" + 
					"         g.stockroom_id,\n" + 
					"         a.workorderline_id,\n" + 
					"         A.SIZEDEFINITION_LINK_ID,\n" + 
					"         c.product_id";			
			
			sqlStatement +=" order by f.priority ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The work order line ID is always the first placeholder; the out-of-service values
			// follow only when the module is present, in the same order as they appear in the SQL.
			stmt.setLong(index++, workOrderLineID);
			if (hasPSPOOS) {
				// out-of-service status, action and restriction
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, 4L);
                stmt.setLong(index++, 2L);
	    	}
		   	rs = stmt.executeQuery();

			while (rs.next()) {				
				ArrayList record = new ArrayList();
				int idx = 1;
				record.add(rs.getString(idx++)); // stockroom code
				record.add(rs.getString(idx++)); // quality grade code
				record.add(Long.valueOf(rs.getLong(idx++)));	// unique quantity on picking locations
				record.add(Long.valueOf(rs.getLong(idx++)));	// non-unique quantity
				record.add(Long.valueOf(rs.getLong(idx++)));  // reserved, stock type other than 1
				record.add(Long.valueOf(rs.getLong(idx++)));  // reserved, stock type 1
				record.add(rs.getString(idx++)); //size code
				// unfinished length
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// customer owned
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// stock definition has a customer
				rs.getInt(idx++);
				// Only nullness matters here: the value read just before is discarded and only
				// whether the stock definition has a customer is recorded.
				record.add(Boolean.valueOf(!rs.wasNull()));
				// alternative size
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// standard length
				record.add(Boolean.valueOf("Y".equals(rs.getString(idx++))));
				// non-unique quantity on picking locations
				record.add(Long.valueOf(rs.getLong(idx++)));
				record.add(rs.getString(idx++)); // product code
				// This is the last column, so idx is not advanced.
				record.add(Integer.valueOf(rs.getInt(idx)));	// stock type
						
				al.add(record);

			}

			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both statements are closed in finally; the product list statement is already
			// exhausted by the time the main query runs.
			DbUtils.close(rsPLPC,stmtPLPC);
			DbUtils.close(rs, stmt);
		}
		return al;

	} 
	
	/**
	 * Reports whether any reservation of the work order line is in a quality grade with the given
	 * priority. Returns false if an exception is handled, including the no-row case, which cannot
	 * occur for count(*).
	 */
	public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {			
			String sqlStatement = "select count(*) from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and QG.PRIORITY = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			stmt.setInt(2, priorityID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			return rs.getInt(1) != 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
