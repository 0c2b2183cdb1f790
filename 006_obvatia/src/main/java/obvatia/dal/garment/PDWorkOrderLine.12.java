package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

	private PDSizeDefinition pdSizeDefinition;

	@Override
	public String getDBColumnByProperty(String property) {

		if (property.equals("purchaseRequestID")) {

			return "PURCHASEREQUEST_ID";

		}

		else if (property.equals("customer_link_id")) {

			return "WO.CUSTOMER_LINK_ID";

		} else if (property.equals("customernumber")) {

			return "CUSTOMER.CUSTOMERNUMBER";

		} else if (property.equals("workOrderNumber")) {

			return "WO.WORKORDERNUMBER";

		} else if (property.equals("neededDate")) {

			return "WO.NEEDEDDATE";

		} else if (property.equals("referenceNumber")) {

			return "WO.REFERENCENUMBER";

		} else if (property.equals("deliverFrom")) {

			return "WO.DELIVERFROM";

		} else if (property.equals("status")) {

			return "WO.STATUS_ID";

		} else if (property.equals("origin")) {

			return "WO.ORIGIN";

		} else if (property.equals("WORKORDER")) {

			return "A.WORKORDER_ID";

		} else if (property.equals("product")) {

			return "PRODUCT_LINK_ID";

		} else if (property.equals("sizeDefinition")) {

			return "SIZEDEFINITION_LINK_ID";

		} else if (property.equals("qualityGrade")) {

			return "REQUESTEDGRADE_ID";

		} else if (property.equals("codeUniquely")) {

			return "CODEUNIQUELY";

		} else if (property.equals("processingstockroom_id")) {

			return "WO.PROCESSINGSTOCKROOM_ID";

		} else if (property.equals("APPROVALUSERNAME")) {

			return "SYSTEMUSER.USERNAME";

		} else if (property.equals("APPROVALFULLUSERNAME")) {

			return "SYSTEMUSER.FULLNAME";

		} else if (property.equals("purchaseOrder_id")) {

			return "POH.PURCHASEORDERHEADER_ID";

		} else if (property.equals("stockroom_id")) {

			return "POH.STOCKROOM_ID";

		} else if (property.equals("shipTo")) {

			return "POH.SHIPTO";

		} else if (property.equals("shipToStockRoom")) {

			return "POH.SHIPTOSTOCKROOM_ID";

		} else if (property.equals("PURCHASECATEGORY")) {

			return "POHOP.PURCHASECATEGORY";

		} else if (property.equals("product_id")) {

			return "WOL.PRODUCT_LINK_ID";

		} else if (property.equals("typeOfMerchandise")) {

			return "P.TYPEOFMERCHANDISE";

		} else if (property.equals("qualitygrade_id")) {

			return "WOL.REQUESTEDGRADE_ID";

		} else if (property.equals("prewash")) {

			return "PREWASH";

		}

		else if (property.equals("entryDate")) {

			return "WO.ENTRYDATE";

		} else if (property.equals("requestDate")) {

			return "WO.REQUESTDATE";

		} else if (property.equals("plantdeptcode")) {

			return "WO.PLANTDEPARTMENT_ID";

		}

		else if (property.equals("expectedCompleteDate")) {

			return "WO.EXPECTEDCOMPLETEDATE";

		} else if (property.equals("productCode")) {

			return "P.CODE";

		} else if (property.equals("quantityOrdered")) {

			return "WOL.QUANTITYORDERED";

		} else if (property.equals("quantityFilled")) {

			return "WOL.QUANTITYFILLED";

		} else if (property.equals("availability")) {

			return "WOL.AVAILABILITY";

		} else if (property.equals("managedByBU")) {
			
			return "SR.MANAGEDBYBU_ID";
	
		} else if (property.equals("businessUnit")) {

			return "WO.BUSINESSUNIT_ID";

		} else if (property.equals("wearerEmployment")) {

			return "WO.WEAREREMPLOYMENT_LINK_ID";

		} else if (property.equals("productGroupID")) {

			return "P.PRODUCTGROUP_ID";

		} else if (property.equals("sizeDefinition")) {

			return "WOL.SIZEDEFINITION_LINK_ID";

		} else if (property.equals("finishingMethod")) {

			return "WOL.FINISHINGMETHOD_ID";

		} else if (property.equals("processingstockroom_id")) {

			return "SR.STOCKROOM_ID";

		} else if (property.equals("deliveryPoint")) {

			return "DP.DELIVERYPOINT_LINK_ID";

		} else if (property.equals("department")) {

			return "D.DEPARTMENT_LINK_ID";

		} else if (property.equals("wearer_ID")) {

			return "W.WEARER_ID";
		} else if (property.equals("chainCode")) {

			return "(select CH.CODE\n" +
					"\tfrom CHAIN CH, CUSTOMER C\n" +
					"\t\twhere C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID\n" +
					"\t\tand C.CHAIN_ID = CH.CHAIN_ID)" ;
		} else if (property.equals("routeDay")) {

			return "(select DD.DESCRIPTION\n" +
					" from DAY_DESC DD, ROUTE R\n" +
					"\t\twhere R.ROUTE_ID = WO.ROUTE_ID\n" +
					"\t\tand R.DRIVINGDAY_ID = DD.DAY_ID\n" +
					"\t\tand DD.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ")" ;
		} else if (property.equals("HAS_MODIFICATIONS")) {

			return "(case when (select distinct 1\n" +
				"  from WORKORDERLINEMODIFICATION WOLM\n" +
				" where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID) > 0 then 'Y'\n" +
				" else 'N' end)";

		} else if (property.equals("routeNumber")) {

			return "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = WO.ROUTE_ID)" ;
		} else if (property.equals("statusCodeFilter")) {

			return "S.CODE";

		} else if (property.equals("requestDate")) {

			return "WO.REQUESTDATE";
		} else if (property.equals("hasEmblemTemplate")) {
			return "nvl2(WOL.EMBLEMTEMPLATE_ID, 'Y', 'N')";
		}

		else {

			throw new IllegalArgumentException("Wrong property : " + property);

		}

	}

	public ArrayList changeFinishingMethod(long dipID, long customerID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID)throws ServerArchipelException{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet        rs    = null;
		int countUpdated = 0;
		int countNotUpdated = 0;
		ArrayList result = null;

		try {

			// The first branch picks lines whose order has a wearer employment at the given
			// distribution point; the second picks lines with no wearer employment (null or 0) for
			// the customer. When sizeID equals sizeStarID the size filter is left out, so lines of
			// every size are selected.
			stmt = conn.prepareStatement(
				"select wl.workorderline_id " +
				"\tfrom workorder w, workorderline wl, weareremployment we " +
				"\twhere w.workorder_id = wl.workorder_id and " +
				"\t\t\t\tw.weareremployment_link_id = we.weareremployment_id and " +
				"\t\t\t\twe.distributionpoint_id = ? and " +
				"\t\t\t\twl.product_link_id = ? and " + ( sizeID != sizeStarID ?
				"\t\t\t\twl.sizedefinition_link_id = ? and " : "" ) +
				"\t\t\t\twl.finishingmethod_id = ? and " +
				"\t\t\t\tw.status_id in (?, ?) " +
				"union all " +
				"select wl.workorderline_id " +
				"\tfrom workorder w, workorderline wl " +
				"\twhere w.workorder_id = wl.workorder_id and " +
				"\t\t\t\tnvl(w.weareremployment_link_id, 0) = 0 and " +
				"\t\t\t\tw.customer_link_id = ? and " +
				"\t\t\t\twl.product_link_id = ? and " + ( sizeID != sizeStarID ?
				"\t\t\t\twl.sizedefinition_link_id = ? and " : "" ) +
				"\t\t\t\twl.finishingmethod_id = ? and " +
				"\t\t\t\tw.status_id in (?, ?)");

            stmtUpd = conn.prepareStatement(
            	"update workorderline " +
				"\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
				"\twhere workorderline_id = ?");

            int index = 1;

            // Binding order follows the placeholders in the union query, first branch then second;
            // each branch binds its size filter only when sizeID differs from sizeStarID, so the
            // index must advance the same way as the SQL text was built.
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, productID);
            if(sizeID != sizeStarID)
            	stmt.setLong(index++, sizeID);

            stmt.setLong(index++, sourceFinMethID);
            // Only orders whose status code is "10" or "20" are selected; both branches bind the
            // same pair.
            stmt.setLong(index++, appServerCache.getStatusID("WO", "10", this.getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("WO", "20", this.getSession().getLocale()));
            
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            if(sizeID != sizeStarID)
            	stmt.setLong(index++, sizeID);
            
            
            stmt.setLong(index++, sourceFinMethID);
            stmt.setLong(index++, appServerCache.getStatusID("WO", "10", this.getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("WO", "20", this.getSession().getLocale()));

            rs = stmt.executeQuery();

			// Each selected line is updated on its own so that one failing row does not stop the
			// rest.
			while(rs.next()){
				try{
                    stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, this.getSession().getSysUserProfile().getID());
					stmtUpd.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    stmtUpd.setLong(4, rs.getLong(1));
                    stmtUpd.executeUpdate();
                    countUpdated ++;            	
				}
				catch(Exception ex){
					// Any exception that is not an SQLException is thrown again unchanged.
					if(!(ex instanceof SQLException))
             			throw ex;
					
		            // If there is another WorkOrderLine with the same product, size, finishingmethod combination
		            // error code 1 will come back. 
					int exceptionCode = ((SQLException)ex).getErrorCode();
		            // Error code 1 is counted as not updated and the loop moves on; any other SQL
		            // error code is thrown again and ends the whole run.
		            if(exceptionCode == 1){
		            	countNotUpdated ++;
			            continue;
		            }
		            else{
           				throw ex;
		            }
				}
			}
			
			// The result holds two Integers: index 0 is the count of updated lines, index 1 is the
			// count skipped with error code 1.
			result = new ArrayList(2);
			result.add(countUpdated);
			result.add(countNotUpdated);
			
		} 
		catch (Exception e) {
	
	        // On failure the handler is called and the method returns null, because result is only
	        // set after the loop completes.
	        ExceptionHandlerServer.handle(e);
	        
		} finally {
			DbUtils.close(rs,stmt);
			DbUtils.close(stmtUpd);
		}

       	// Returns null if an exception was handled before the list was built.
       	return result;
        
	}
	
	public void updateSubstituteQuantity(long workOrderLineID, int quantity)throws ServerArchipelException{

        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		
        try{
            // The substitute quantity is reduced by the given quantity but never goes below 0; for
            // example 3 minus 5 gives 0, and 8 minus 5 gives 3.
            String sqlStatement = " UPDATE WORKORDERLINE SET" +
                    " WORKORDERLINE.QUANTITYSUBSTITUTE = " +
                                    "(case when WORKORDERLINE.QUANTITYSUBSTITUTE < ? " + 
                                    "then 0 " + 
                                    "else WORKORDERLINE.QUANTITYSUBSTITUTE - ? " + 
                                    "end), "+
                    "WORKORDERLINE.TIMESTAMP          = ?, " +
                    "WORKORDERLINE.SYSTEMUSER_ID      = ? " +
                    "WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, quantity);
            stmt.setInt(2, quantity);
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(4, this.getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);

            stmt.execute();
            
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            try{
            	DbUtils.close(stmt);
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }
	
	public WorkOrderLine getWorkOrderLineForReplacement(long workOrderID, long productID, long sizeID, long finishingMethodID, long reasonCodeID)throws ServerArchipelException{
		
        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		
        try{
            // A line is matched only when the order, product, size, finishing method and reason
            // code are all equal; only the first row returned is used.
            String sqlStatement = "select a.workorderline_id "
								+ "from workorderline a "
								+ "where a.workorder_id = ? "
								+ "and a.product_link_id = ? "
								+ "and a.sizedefinition_link_id = ? "
								+ "and a.finishingmethod_id = ? "
								+ "and a.reasoncode_id = ? "
								;
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, workOrderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, reasonCodeID);
            
            rs = stmt.executeQuery();
            
            // Returns null when no line matches, and also after an exception has been handled.
            if (!rs.next()) { // no record found
                return null;
            }

            WorkOrderLine pol = new WorkOrderLine(rs.getLong(1));
            load(pol);
            return pol;
            
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }finally{
        	DbUtils.close(rs,stmt );
        }		
		
	}
	
	
	public boolean isWorkOrderLineFromPLPC(long workOrderLineID) throws ServerArchipelException{
		
		long plpcId = getPlpcIdFromWorkOrderLineId(workOrderLineID);
		// getPlpcIdFromWorkOrderLineId returns -1 when no active entry is found or an error was
		// handled, so -1 means false here.
		if (plpcId > -1) {
			return true;
		}
		
		return false;
		
	}
	
	public long getPlpcIdFromWorkOrderLineId(long workOrderLineId) throws ServerArchipelException {
		return getPlpcIdFromWorkOrderLineId(workOrderLineId, false);
	}

	/**
	 * Priority 1 rows match the line's own size; priority 2 rows match the size bound from
	 * getSizeStarID. The final order by PRIORITY makes an exact size match win over the size-star
	 * entry.
	 */
	public long getPlpcIdFromWorkOrderLineId(long workOrderLineId, boolean checkForDebtor) throws ServerArchipelException {
		
        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		
        try{
            // Both branches keep only entries active today, meaning DATEACTIVE is on or before
            // today and DATEINACTIVE is on or after today.
            String sqlStatement = 
            	  "select PRODUCTLISTPERCUSTOMER_ID, PRIORITY\r\n" 
                + "  from (select PLPC.PRODUCTLISTPERCUSTOMER_ID, 1 PRIORITY\r\n"
                + "  from PRODUCTLISTPERCUSTOMER PLPC, WORKORDERLINE WOL, WORKORDER WO\r\n"
                + " where WOL.WORKORDERLINE_ID = ?\r\n"
                + "   and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
                + "   and PLPC.CUSTOMER_ID = " + getCustomerIDCondition(checkForDebtor) 
                + "   and WOL.PRODUCT_LINK_ID = PLPC.PRODUCT_ID\r\n"
                + "   and WOL.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID \r\n"
                + "   and WOL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n"
                + "   and PLPC.DATEACTIVE <= ?\r\n"
                + "   and PLPC.DATEINACTIVE >= ?\r\n"
                + "order by PLPC.DATEACTIVE desc)"
                + "union all\r\n"
                + "select PRODUCTLISTPERCUSTOMER_ID, PRIORITY \r\n"
                + "from (select PLPC.PRODUCTLISTPERCUSTOMER_ID, 2 PRIORITY\r\n"
                + "  from PRODUCTLISTPERCUSTOMER PLPC, WORKORDERLINE WOL, WORKORDER WO\r\n"
                + " where WOL.WORKORDERLINE_ID = ?\r\n"
                + "   and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
                + "   and PLPC.CUSTOMER_ID = " + getCustomerIDCondition(checkForDebtor)
                + "   and WOL.PRODUCT_LINK_ID = PLPC.PRODUCT_ID\r\n"
                + "   and PLPC.SIZEDEFINITION_ID = ?\r\n"
                + "   and WOL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n"
                + "   and PLPC.DATEACTIVE <= ?\r\n"
                + "   and PLPC.DATEINACTIVE >= ?\r\n"
                + "order by PLPC.DATEACTIVE desc)"
                + "order by PRIORITY";
            
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;

            // Parameters are bound in placeholder order: line, today, today for the first branch,
            // then line, size-star ID, today, today for the second branch.
            stmt.setLong(index++, workOrderLineId);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, workOrderLineId);
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            
            if (!rs.next()) { // no record found
                return result;
            }

            int resultIndex = 1;
            // Only the first row is read; when no row is found, or after an error, the result
            // stays -1.
            result = rs.getLong(resultIndex++);
            
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
        	DbUtils.close(rs,stmt);
        }
		
		return result;
	}

	/**
	 * With checkForDebtor, entries are matched against the debtor of the order's customer; without
	 * it, they are matched against the order's own customer. The returned text is inserted
	 * straight into the SQL.
	 */
	private String getCustomerIDCondition(boolean checkForDebtor) {
		return checkForDebtor 
				? 
				" (select CU.DEBTOR_ID\r\n" + 
				  "           from CUSTOMER CU\r\n" + 
				  "          where CU.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) "
					:
				" WO.CUSTOMER_LINK_ID\r\n";
	}
	
	public List getLinesToInvoiceForSalesCreditNotes(
			BusinessUnit invoiceBU,
			Customer customer,
			Date startDate,
			Date endDate,
			boolean tgForecastGen, 
			List customerActivities,
			boolean loadWOLE) throws ServerArchipelException {

		Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;

		// Filtering by activity is used only when a non-empty activity list is given; null and
		// empty lists both mean no activity filter.
		boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
		
		try {

			String sqlStatement = 
					"select WOL.WORKORDERLINE_ID, "
					+ "WOL.PRODUCT_LINK_ID, "
					+ "WOL.SIZEDEFINITION_LINK_ID, "
					+ "WOL.FINISHINGMETHOD_ID, "
					+ "WOL.QUANTITYFILLED, "
					+ "WOL.SALESPRICE, "
					+ " WO.WORKORDER_ID, "
					+ "WO.DISTRIBUTIONPOINT_LINK_ID, "
					+ "DIP.COSTCENTER_ID, "
					+ "WO.ORIGIN, "
					+ "WO.COMPLETIONDATE, "
					+ "WO.WORKORDERNUMBER, "
					+ "WOL.QUANTITYRETURNED, "
					+ "WO.REMARK, "
					+ "WOL.DISCOUNTPERCENTAGE, "
					+ "WO.BUSINESSUNIT_ID "
					+ (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "")  			        
			        + "," + this.getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", String.valueOf(this.getSession().getCurrentLanguage().getID()));

			sqlStatement += "from WORKORDER WO ";

			// With loadWOLE the left outer join keeps lines that have no emblem row; only emblem
			// rows with both a product and a size are joined.
			sqlStatement += ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL "
							+ ( loadWOLE ? 
								"left outer join WORKORDERLINEEMBLEM WOLE on " +  
								"(WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" 
								: "");

			sqlStatement += (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") 
							+ " where " 
							+ (isInvoicedPerActivity ? 
								" PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
								+ "and "
								+ " PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
								+ "and "
								+ " PG.ACTIVITY_ID in  " + addMarksInSQLStatement(customerActivities.size())
								+ " and " 
							 	: " ");

			// Orders flagged 0 must be completed on or after startDate; orders flagged 1 must be
			// needed on or before endDate. Both must be completed on or before endDate.
			sqlStatement +=
					((invoiceBU != null) ? " (WO.INVOICEBUSINESSUNIT_ID = ? or WO.BUSINESSUNIT_ID = ? or WO.INTERNALPROCESSINGBU_ID = ?) and " : "")
					+ (" WO.CUSTOMER_LINK_ID = ? and "
					+ " ((WO.SALESNOTEREADYFORINVOICING = ? and TRUNC(WO.COMPLETIONDATE) >= ?) or "
					+ "(WO.SALESNOTEREADYFORINVOICING = ? and WO.NEEDEDDATE <= ?)) and "
					+ " TRUNC(WO.COMPLETIONDATE) <= ? and ");

			// Already-invoiced orders are excluded, and the rows are locked with for update, only
			// when tgForecastGen is false.
			if (!tgForecastGen) {
				sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
			}

			// Lines from origin 6 are included only when their quantity filled is positive, and
			// lines from origin 7 only when their quantity returned is positive; AND binds tighter
			// than OR here.
			sqlStatement += "(WO.ORIGIN = ? "
							+ "AND WOL.QUANTITYFILLED > 0 "
							+ "OR WO.ORIGIN = ? "
							+ "AND WOL.QUANTITYRETURNED > 0) "
							+ "AND WO.STATUS_ID = ? "
							+ "AND WO.DIRECTINVOICE <> 'Y' "
							+ "AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
							+ "AND WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
							+ "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";

			if (!tgForecastGen) {
				sqlStatement += "for update of WO.WORKORDER_ID ";
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Placeholders must be bound in the same order as they appear in the SQL: activity IDs
			// first, then the three business unit slots, then the customer, dates and codes.
			if(isInvoicedPerActivity){
				for(Iterator it = customerActivities.iterator(); it.hasNext(); ){
	                CustomerActivities ca = (CustomerActivities)it.next();
					stmt.setLong(index++, ca.getActivity().getID());
				}
			}
			
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}
			stmt.setLong(index++, customer.getID());
			// These values fill the flag, date, origin and status placeholders in order: flag 0
			// with startDate, flag 1 with endDate, completion limit endDate, origins 6 and 7, and
			// the status with code "30".
			stmt.setLong(index++, 0);
			stmt.setDate(index++, startDate);
	        stmt.setLong(index++, 1);           
	        stmt.setDate(index++, endDate);
	        stmt.setDate(index++, endDate);
	        stmt.setInt(index++, 6);
	        stmt.setInt(index++, 7);
	        stmt.setLong(index++, appServerCache.getStatusID("WO", "30", this.getSession().getLocale()));

	        rs = stmt.executeQuery();
	        
	        return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);

		} 
		catch (SQLException e) {

			// Only SQLException is caught here; it yields an empty list, and any other exception
			// is passed on to the caller.
			ExceptionHandlerServer.handle(e);
			return new ArrayList();

		} finally {
			DbUtils.close(rs,stmt);
		}
	}
	
	public List getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU, Customer customer, long routeID, boolean tgForecastGen, boolean loadWOLE) throws ServerArchipelException{
		return getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer, routeID, tgForecastGen, loadWOLE, true);
	}
	
}
