package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.issueworkordersinbatch.DTOWorkOrderLineSelectionFilter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.issueworkordersinbatch.DTOIssueWorkOrdersInBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {
	
	public List<WorkOrderLine> getWOLForIssueWorkOrdersInBatch(SelectionCriteria sc, boolean personalizeGarments) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		List<WorkOrderLine> wolList = new ArrayList<>();
		Date now = Date.valueOf(LocalDate.now());
		try {
			// The business unit filter in the FROM text is switched on only when the criteria
			// carry a managedByBU condition.
			boolean manageByBUFilter = (sc != null && sc.getConditionForField("managedByBU") != null ? true : false);			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();			
			// The delivery point, department and wearer joins are added only for personalized
			// garments. The personalized select columns depend on those joins.
			dtoSelectionFilter.setManageByBUFilter(manageByBUFilter).setProductFilter(true)
							  .setSizeFilter(true).setFmFilter(true).setGradeFilter(true).setCustomerFilter(true)
							  .setDeliveryPointFilter(personalizeGarments).setDepartmentFilter(personalizeGarments)
							  .setWearerFilter(personalizeGarments)
							  .setLoad(true);
						
			StringBuilder sb = new StringBuilder();
			sb.append("select WOL.WORKORDERLINE_ID,\n")
			  .append("       WOL.PRODUCT_LINK_ID, P.CODE, P.RECORDPASSIVESTOCK,\n")
			  .append("       WOL.SIZEDEFINITION_LINK_ID, SZ.CODE,\n")
			  .append("       WOL.FINISHINGMETHOD_ID, FM.CODE,\n")
			  .append("       WOL.REQUESTEDGRADE_ID,\n")
			  .append("       WOL.REASONCODE_ID,\n")
			  .append("       WOL.QUANTITYORDERED,\n")
			  .append("       WOL.QUANTITYFILLED,\n")
			  .append("       WOL.QUANTITYCANCELLED,\n")
			  .append("       (select QA.STOCKVALUATIONMETHOD\n")
			  .append("          from QUALITYGRADE QA\n")
			  .append("         where QA.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID) STOCKVALUATIONMETHOD,\n")			  
			  .append("       WO.WORKORDER_ID,\n")
			  .append("       WO.WORKORDERNUMBER,\n")
			  .append("       WO.WEAREREMPLOYMENT_LINK_ID,\n")
			  .append("       WO.CUSTOMER_LINK_ID,\n")
			  .append("       CUSTOMER.FLATRATEDTYPECHARGE,\n")
			  .append("       CUSTOMER.CUSTOMERNUMBER,\n")
			  .append("       CUSTOMER.CUSTOMERRELATED,\n")
			  .append("       CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID,\n")
			  .append("       WO.DELIVERFROM,\n")
			  .append("       WO.STARTRENTFROM,\n")
			  .append("       WO.DISTRIBUTIONPOINT_LINK_ID,\n")
			  .append("       case\n")
			  .append("         when WO.DISTRIBUTIONPOINT_LINK_ID is not null then\n")
			  .append("          (select DIP.DEPARTMENT_ID\n")
			  .append("             from DISTRIBUTIONPOINT DIP\n")
			  .append("            where DIP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)\n")
			  .append("         else\n")
			  .append("          null\n")
			  .append("       end DEPARTMENTID,\n")
			  .append("       case\n")
			  .append("         when WO.DISTRIBUTIONPOINT_LINK_ID is not null then\n")
			  .append("          (select DEP.DEPARTMENTNUMBER\n")
			  .append("             from DISTRIBUTIONPOINT DIP join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n")
			  .append("            where DIP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID)\n")
			  .append("         else\n")
			  .append("          null\n")
			  .append("       end DEPARTMENTNUMBER,\n")
			  .append(" WO.NEEDEDDATE, WO.REPLACEMENT \n")
			  .append(personalizeGarments ? ", WE.WEARER_ID, W.WEARERNUMBER, " + 
							                "DISTRP.DISTRIBUTIONPOINT_ID, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, " + 
							                "WE.DELIVERYPOINT_ID, " +
							                "L.LOCKER_ID, L.DELIVERYPOINT_ID, " + 
							                "GD.DELIVERYPOINT_ID\n" : "" )
			  .append(getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter));
			
			// These two conditions are taken out of sc so that getSQLWhere and doBindVariables do
			// not turn them into ordinary column filters. Both must be present, because their
			// values are cast and unboxed directly.
			SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("customerOwned");
			boolean isCustomerOwned = (Boolean)co.getValue();
			
			co = sc.getAndRemoveCondition("relatedCustomer");
			long customerRelatedID = (Long)co.getValue();
			
			if (isCustomerOwned) {
				sb.append("and PLPC.AUTOMATICSALES = 'Y'\n");
			}
			else {
				if (customerRelatedID > 0L) {
					sb.append("and PLPC.CUSTOMERRELATED = 'Y'\n")
					  .append(personalizeGarments ? "and PLPC.AUTOMATICSALES = 'N'\n" : "" );
				}
				else {			     	
			     	// A null flag counts as 'N', so products without a flag are still included
			     	// here.
			     	sb.append("and nvl(PLPC.CUSTOMERRELATED, 'N') = 'N'\n");
			     	// This line has no trailing newline, but every later append starts with a
			     	// space, so the words do not run together.
			     	sb.append("and nvl(PLPC.AUTOMATICSALES, 'N') = 'N'");
				}				
			}
			
			if (customerRelatedID > 0L) {
				// CUSTOMERRELATED chooses which customer id column is compared with the related
				// id. 1 and 0 both use CUSTOMER_ID, and 2 to 5 use the debtor, master account,
				// common or other id. Any other value makes DECODE return null, so the row never
				// matches.
				sb.append(" and DECODE(CUSTOMER.CUSTOMERRELATED,\n")
				  .append("1,\n")
				  .append("              CUSTOMER.CUSTOMER_ID,\n")
				  .append("2,\n")
				  .append("              CUSTOMER.DEBTOR_ID,\n")
				  .append("3,\n")
				  .append("              CUSTOMER.MASTERACCOUNT_ID,\n")
				  .append("4,\n")
				  .append("              CUSTOMER.COMMONCUSTOMER_ID,\n")
				  .append("5,\n")
				  .append("              CUSTOMER.OTHERCUSTOMER_ID,\n")
				  .append("0,\n")
				  .append("              CUSTOMER.CUSTOMER_ID) = ?");
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sb.append(" and ").append(sqlWhere);
			}
			
			String sqlStatement = sb.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			// Rows are fetched from the driver 100 at a time, which cuts round trips on large
			// batches.
			stmt.setFetchSize(100);
						
			idx = 1;
			// The FROM text from getSQLFromForIssueWorkOrdersInBatch is appended before any extra
			// condition, so its four date placeholders come first in the statement. All four get
			// today's date, and they must be bound before anything appended after it.
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			
			if (customerRelatedID > 0L) {
				// This binds the DECODE placeholder. It goes after the four dates and before the
				// criteria variables because that is the order in which the text was appended to
				// sb.
				stmt.setLong(idx++, customerRelatedID);
			}	
			
			if (sc != null) {				
				doBindVariables(idx, stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// Now, read the resultset:
			while (rs.next()) {
				wolList.add(readWorkOrderLineForIssueWorkOrderInBatch(personalizeGarments, rs));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wolList;
	}
	
	private WorkOrderLine readWorkOrderLineForIssueWorkOrderInBatch(boolean personalizeGarments, ResultSet rs) throws SQLException {
		int idx = 1;
		long distributionPointID;
		long departmentId;
		long departmentNumber;
		
		// Columns are read strictly by position, so this order must follow the select list built
		// in getWOLForIssueWorkOrdersInBatch. That includes the optional personalized columns at
		// the end.
		WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
		wol.setProduct(new Product(rs.getLong(idx++)));
		wol.getProduct().setCode(rs.getString(idx++));
		wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
		wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		wol.getSizeDefinition().setCode(rs.getString(idx++));
		wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		wol.getFinishingMethod().setCode(rs.getString(idx++));
		wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
		wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
		wol.setQuantityOrdered(rs.getInt(idx++));
		wol.setQuantityFilled(rs.getInt(idx++));
		wol.setQuantityCancelled(rs.getInt(idx++));		
		wol.getRequestedGrade().setStockValuationMethod(rs.getInt(idx++));
		wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
		wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
		wol.getWorkOrder().setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		
		// Read the customer:
		long customerId = rs.getLong(idx++);
		// getLong returns 0 for a SQL null, so wasNull is what tells a missing customer apart.
		if (!rs.wasNull()) {
			wol.getWorkOrder().setCustomer(new Customer(customerId));
			wol.getWorkOrder().getCustomer().setFlatRatedTypeCharge("Y".equals(rs.getString(idx++)));
			wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));
			wol.getWorkOrder().getCustomer().setCustomerRelated(rs.getInt(idx++));
			wol.getWorkOrder().getCustomer().setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++))); 
		}
		else {
			// Skip the four customer columns
			idx += 4;
		}
		wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
		wol.getWorkOrder().setStartRentFrom(rs.getInt(idx++));
		distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			wol.getWorkOrder().setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		departmentId = rs.getLong(idx++);
		// A department is created only when the distribution point yielded one. DEPARTMENTNUMBER
		// is null in the same case, because both come from the same subselect.
		if (!rs.wasNull()) {
			wol.getWorkOrder().setDepartment(new Department(departmentId));
		}
		departmentNumber = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// This is reached only when a number was read. That happens only when the department
			// was set just above.
			wol.getWorkOrder().getDepartment().setNumber(departmentNumber);
		}
		wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
		wol.getWorkOrder().setReplacement("Y".equals(rs.getString(idx++)));
		// These columns exist only when the query was built with personalizeGarments true. The
		// flag passed here must match the one used to build the query.
		if (personalizeGarments) {
			wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
			wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
			// This is the same Customer object as the work order's, and it is null when the work
			// order has no customer.
			wol.getWorkOrder().getWearerEmployment().getWearer().setCustomer(wol.getWorkOrder().getCustomer());
			wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
			wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
			wol.getWorkOrder().getWearerEmployment().getDistributionPoint().getDepartment().setCustomer(wol.getWorkOrder().getCustomer());
			long deliveryPointId = rs.getLong(idx++);
			if (!rs.wasNull()) {
				wol.getWorkOrder().getWearerEmployment().setDeliveryPoint(new DeliveryPoint(deliveryPointId));
			}
			else {
				// Check at locker level:
				long lockerId = rs.getLong(idx++);
				deliveryPointId = rs.getLong(idx++);
				// getLong turns a null locker id into 0, so a value above 0 means the wearer
				// employment has a locker.
				if (lockerId > 0L) {
					wol.getWorkOrder().getWearerEmployment().setLocker(new Locker(lockerId));
					wol.getWorkOrder().getWearerEmployment().getLocker().setDeliveryPoint(new DeliveryPoint(deliveryPointId));
				}
				else {
					// Check at garment dispenser level:
					deliveryPointId = rs.getLong(idx);
					if (!rs.wasNull()) {
						wol.getWorkOrder().getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
						wol.getWorkOrder().getWearerEmployment().getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(deliveryPointId));
					}
				}
			}
		}
		
		return wol;
	}
	
	public void updateWorkOrderLinesQtyFilledInBatch(List<WorkOrderLine> woLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		int idx;
		
		try {			
			// One prepared statement is reused for every line, and each line is queued with
			// addBatch.
			String sqlStatement = " update WORKORDERLINE WOL set WOL.QUANTITYFILLED = ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ? "
								  + " where WOL.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;

			for (WorkOrderLine wol : woLines) {
				// idx is reset for each line because every line fills the same four placeholders.
				idx = 1;
				stmt.setInt(idx++, wol.getQuantityFilled());
				stmt.setLong(idx++, getSysUserID());
				// Each line gets its own timestamp, taken when it is queued rather than when the
				// batch runs.
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wol.getID());
				stmt.addBatch();
			}
			// All queued updates are sent in a single executeBatch call. With an empty list
			// nothing is queued.
			stmt.executeBatch();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public List<DTOIssueWorkOrdersInBatchDetails> getWorkOrderLineListForDetailsScreen(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		List<DTOIssueWorkOrdersInBatchDetails> wolList = new ArrayList<>();
		DTOIssueWorkOrdersInBatchDetails wol;
		Date now = Date.valueOf(LocalDate.now());
		try {
			// This marker condition is removed only so that it stays out of the generated where
			// clause. Only its presence matters.
			boolean isCustomerOwned = (sc != null && sc.getAndRemoveCondition("filterForCustomerOwned") != null ? true : false);			
			boolean isPersonalizedGarmentsWO = false;
			SelectionCriteria.ConditionObject co = null;
			co = sc.getConditionForField("wearerEmployment");
			if (co != null) {
				// Operator 14 marks work orders for personalized garments
				isPersonalizedGarmentsWO = (co.getRelOperator() == 14);
			}
			
			co = sc.getAndRemoveCondition("customerRelated");
			// -1 means no related customer, which turns off both the customer id columns and the
			// DECODE filter.
			long customerRelatedID = -1L;
			if (co != null) {
				customerRelatedID = (Long)co.getValue();
			}
			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();			
			// The wearer filter is on only for personalized work orders. For pool work orders a
			// different FROM text is used.
			dtoSelectionFilter.setManageByBUFilter(true).setCustomerFilter(true)							  
							  .setDeliveryPointFilter(true).setDepartmentFilter(true).setWearerFilter(isPersonalizedGarmentsWO)
							  .setLoad(true);
						
			String withSQLStatement = "select WOL.WORKORDERLINE_ID,\n" +
					                  "         WO.WORKORDERNUMBER,\n" +
					                  "         WO.REQUESTDATE,\n" +
					                  "         CUSTOMER.CUSTOMERNUMBER,\n" +
					                  "         SR.CODE as STOCKROOMCODE,\n" +
					                  "         SR.NAME as STOCKROOMNAME,\n" +
					                  "         CUSTOMER.NAME,\n" +
					                  (customerRelatedID > 0L ? 
					                  "         CUSTOMER.CUSTOMERRELATED,\n" +
					                  "         CUSTOMER.CUSTOMER_ID,\n" +
					                  "         CUSTOMER.DEBTOR_ID,\n" +
					                  "         CUSTOMER.MASTERACCOUNT_ID,\n" +
					                  "         CUSTOMER.COMMONCUSTOMER_ID,\n" +
					                  "         CUSTOMER.OTHERCUSTOMER_ID,\n" : "") +
					                  (isPersonalizedGarmentsWO ? 
					                  "W.WEARERNUMBER, W.FULLNAME,\n" : "") +
					                  "         WO.ENTRYDATE,\n" +
					                  "         WO.NEEDEDDATE,\n" +
					                  "         WO.EXPECTEDCOMPLETEDATE,\n" +
					                  "         WO.REFERENCENUMBER,\n" +
					                  "         WO.PROCESSINGSTOCKROOM_ID,\n" +
					                  "         WO.BUSINESSUNIT_ID,\n" +
					                  "         WO.STATUS_ID,\n" +
					                  "         WOL.WORKORDER_ID,\n" +
					                  "         WOL.QUANTITYORDERED   as QUANTITYORDERED,\n" +
					                  "         WOL.QUANTITYCANCELLED as QUANTITYCANCELLED,\n" +
					                  "         WOL.QUANTITYFILLED    as QUANTITYFILLED,\n" +
					                  "         RC.CODE               as REASONCODE,\n" +
					                  getCFsDescriptionSubSelect("WOL.REASONCODE_ID", "REASONCODE") + 
					                		                 "as RCDESC,\n" +
					        			"\t\t\t\t\tDP.CODE as DELIVERYPOINTCODE,\n" +
					        			"\t\t\t\t\tDP.DESCRIPTION as DELIVERYPOINTDESC,\n" +
					        			"\t\t\t\t\tD.DEPARTMENTNUMBER as DEPARTMENTNUMBER,\n" +
					        			"\t\t\t\t\tD.DESCRIPTION as DEPARTMENTDESC\n" +
					                  (isPersonalizedGarmentsWO ? 
					                    getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter) : getSQLFromForIssuePoolWorkOrdersInBatch());

			if (isCustomerOwned) {
				withSQLStatement = withSQLStatement + "and PLPC.AUTOMATICSALES = 'Y'\n";
			}
			else {
				if (customerRelatedID > 0L) {
					withSQLStatement = withSQLStatement + "and PLPC.CUSTOMERRELATED = 'Y'\n" +
							                               (isPersonalizedGarmentsWO ? 
							                               "and PLPC.AUTOMATICSALES = 'N'\n" : "" );
				}
				else {					
					withSQLStatement = withSQLStatement + "and nvl(PLPC.CUSTOMERRELATED, 'N') = 'N'\n";
					withSQLStatement = withSQLStatement + "and nvl(PLPC.AUTOMATICSALES, 'N') = 'N'";
				}				
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				withSQLStatement = withSQLStatement + " AND " + sqlWhere;
			}
			
			// The filtered lines are wrapped in a WITH block named WOLD. The outer query can then
			// join STATUS and BUSINESSUNIT and filter on the customer id columns by their WOLD
			// names.
			String sqlStatement = "with WOLD as (";
			sqlStatement = sqlStatement + withSQLStatement;
			sqlStatement = sqlStatement + ")\n" + 
									      "select WOLD.WORKORDERNUMBER,\n" +
			                              "       WOLD.REQUESTDATE,\n" + 
			                              "       WOLD.CUSTOMERNUMBER,\n" + 
			                              "       WOLD.NAME,\n" +
			                              (isPersonalizedGarmentsWO ? 
			                              "       WOLD.WEARERNUMBER,\n" + 
			                              "       WOLD.FULLNAME,\n" : "" ) + 			                              
			                              "       WOLD.QUANTITYORDERED,\n" +
			                              "       WOLD.QUANTITYFILLED,\n" + 
			                              "       WOLD.QUANTITYCANCELLED,\n" + 
			                              "       WOLD.ENTRYDATE,\n" + 
			                              "       WOLD.NEEDEDDATE,\n" + 
			                              "       WOLD.EXPECTEDCOMPLETEDATE,\n" + 
			                              "       WOLD.REFERENCENUMBER,\n" + 
			                              "       BU.CODE,\n" +
			                              "       BU.DESCRIPTION,\n" + 
			                              "       WOLD.STOCKROOMCODE,\n" + 
			                              "       WOLD.STOCKROOMNAME,\n" + 
			                              "       S.CODE,\n" +
			                              getCFsDescriptionSubSelect("WOLD.STATUS_ID", "STATUS") + ",\n" +
			                              "       WOLD.DEPARTMENTNUMBER,\n" + 
			                              "       WOLD.DEPARTMENTDESC,\n" +
			                              "       WOLD.DELIVERYPOINTCODE,\n" +
			                              "       WOLD.DELIVERYPOINTDESC,\n" +
			                              "       WOLD.REASONCODE,\n" + 
			                              "       WOLD.RCDESC\n" +
			                              "  from WOLD\n" +
			                              "  join STATUS S\n" + 
			                              "    on S.STATUS_ID = WOLD.STATUS_ID\n" +
			                              "  join BUSINESSUNIT BU\n" + 
			                              "    on BU.BUSINESSUNIT_ID = WOLD.BUSINESSUNIT_ID\n";			
			
			if (customerRelatedID > 0L) {
				sqlStatement = sqlStatement + " where DECODE(WOLD.CUSTOMERRELATED,\n" +
				                              "1,\n" +
				                              "              WOLD.CUSTOMER_ID,\n" +
				                              "2,\n" +
				                              "              WOLD.DEBTOR_ID,\n" +
				                              "3,\n" +
				                              "              WOLD.MASTERACCOUNT_ID,\n" +
				                              "4,\n" +
				                              "              WOLD.COMMONCUSTOMER_ID,\n" +
				                              "5,\n" +
				                              "              WOLD.OTHERCUSTOMER_ID,\n" +
				                              "0,\n" +
				                              "              WOLD.CUSTOMER_ID) = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			// The reason code description subselect sits in the inner select list, ahead of the
			// FROM text. Its language placeholder is therefore the first one in the statement.
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			
			if (sc != null) {				
				doBindVariables(idx, stmt, sc);
				// doBindVariables does not return the next index, so idx is moved on by the number
				// of conditions it bound. The placeholders after it then line up.
				idx = idx + sc.getNoOfConditionsUsedToBindVariables();
			}
			// This language id belongs to the status description subselect in the outer select.
			// The outer select follows the whole WITH block, so this placeholder comes after every
			// criteria variable.
			stmt.setLong(idx, this.getSession().getCurrentLanguage().getID());
			
			if (customerRelatedID > 0L) {
				// The outer DECODE filter is the last text in the statement, so its id is bound
				// last.
				idx ++;
				stmt.setLong(idx, customerRelatedID);
			}
						
			rs = stmt.executeQuery();
																												
			// Now, read the resultset:
			while (rs.next()) {				
				// Columns are read by position in the order of the outer select, not the inner
				// one.
				idx = 1;
				wol = new DTOIssueWorkOrdersInBatchDetails();
				
				wol.setWorkOrderNumber(rs.getLong(idx++));
				wol.setRequestedDate(rs.getDate(idx++));
				wol.setCustomerNumber(rs.getLong(idx++));
				wol.setCustomerName(rs.getString(idx++));
				// The wearer number and name sit between the customer name and the quantities only
				// in the personalized variant.
				if (isPersonalizedGarmentsWO) {
					wol.setWearerNumber(rs.getLong(idx++));
					wol.setWearerName(rs.getString(idx++));
				}
				wol.setQtyOrdered(rs.getInt(idx++));
				wol.setQtyFilled(rs.getInt(idx++));
				wol.setQtyCancelled(rs.getInt(idx++));
				wol.setEntryDate(rs.getDate(idx++));
				wol.setNeededDate(rs.getDate(idx++));
				wol.setExpectedCompletionDate(rs.getDate(idx++));
				wol.setReferenceNumber(rs.getString(idx++));
				wol.setBusinessUnitCode(rs.getString(idx++));
				wol.setBusinessUnitDescription(rs.getString(idx++));
				wol.setStockroomCode(rs.getString(idx++));
				wol.setStockroomDescription(rs.getString(idx++));
				wol.setStatusCode(rs.getString(idx++));
				wol.setStatusDescription(rs.getString(idx++));
				wol.setDepartmentNumber(rs.getLong(idx++));
				wol.setDepartmentDescription(rs.getString(idx++));
				wol.setDeliveryPointCode(rs.getString(idx++));
				wol.setDeliveryPointDesc(rs.getString(idx++));
				wol.setReasonCode(rs.getString(idx++));
				// This is the last column, so idx is not advanced.
				wol.setReasonCodeDesc(rs.getString(idx));

				wolList.add(wol);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wolList;
	}
}
