package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.issueworkordersinbatch.DTOPurchaseInfo;
import obvatia.bl.issueworkordersinbatch.DTOWorkOrderLineSelectionFilter;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> 
{	
	private PDSizeDefinition pdSizeDefinition;
	
	/**
	 * Method to get the list of customer for the work order lines.
	 * @param sc
	 * @return List<Customer>
	 * @throws ServerArchipelException
	 */
	public List<Customer> getCustomersLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Customer> customerList = new ArrayList<>();
		
		try
		{	
			// The BU flag tells the shared FROM builder to add the joins that the "managedByBU"
			// condition refers to; without them the appended WHERE text would name tables that are
			// not in the query.
			boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(true);
			
			// The FROM builder already opens a WHERE clause, which is why the criteria are
			// appended with " AND ".
			String sqlSelect = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME\n" + 
							   getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
			
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            // Grouping on every selected column turns one row per work order line into one row per
            // distinct customer.
            String sqlGroupBy = " group by CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME";
            
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            
            int idx = 1;
            // With no criteria there are no placeholders to bind; only a non-null sc adds WHERE
            // text.
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				idx = 1;
				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx));
				
				customerList.add(customer);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return customerList;
	}
	
	/**
	 * Method to get the list of delivery points for the work order lines.
	 * @param sc
	 * @return List<DeliveryPoint>
	 * @throws ServerArchipelException
	 */
	public List<DeliveryPoint> getDeliveryPointsLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DeliveryPoint> deliveryPointList = new ArrayList<>();
		
		try
		{	
			boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
			
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(true)
				.setDeliveryPointFilter(true);
			
			String sqlSelect = "select DP.DELIVERYPOINT_LINK_ID, DP.CODE, DP.DESCRIPTION\n" + 
    					       getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
            
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            String sqlGroupBy = " group by DP.DELIVERYPOINT_LINK_ID, DP.CODE, DP.DESCRIPTION";
            
            stmt = con.prepareStatement(sqlSelect+sqlGroupBy);
            
            int idx = 1;
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				idx = 1;
				DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(idx++));
				deliveryPoint.setCode(rs.getString(idx++));
				deliveryPoint.setDescription(rs.getString(idx));
				
				deliveryPointList.add(deliveryPoint);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return deliveryPointList;
	}

	/**
	 * Method to get the list of Departments for the work order lines.
	 * @param sc
	 * @return List<Department>
	 * @throws ServerArchipelException
	 */
    public List<Department> getDepartmentsLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Department> departmentList = new ArrayList<>();
        
        try
        {   
            // Each join is added only when the matching criterion exists, so the department list
            // can be narrowed by customer or delivery point without always joining those tables.
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint") != null;
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(customerFilter)
				.setDeliveryPointFilter(deliveryPointFilter)
				.setDepartmentFilter(true);
			
			String sqlSelect = "select D.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION\n" + 
    					       getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
            
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            String sqlGroupBy = " group by D.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION";
            
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            
            int idx = 1;
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            while(rs.next())
            {
            	idx = 1;
                Department department = new Department(rs.getLong(idx++));
                department.setNumber(rs.getLong(idx++));
                department.setDescription(rs.getString(idx));
                
                departmentList.add(department);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return departmentList;
    }

	/**
	 * Method to get the list of Wearers for the work order lines.
	 * @param sc
	 * @return List<Wearer>
	 * @throws ServerArchipelException
	 */
    public List<Wearer> getWearersLinkedToWorkOrders(SelectionCriteria sc) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Wearer> wearerList = new ArrayList<>();
        
        try
        {   
            boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint") != null;
            boolean customerFilter = sc != null && sc.getConditionForField("customer_link_id") != null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department") != null;
            
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(customerFilter)
				.setDeliveryPointFilter(deliveryPointFilter)
				.setDepartmentFilter(departmentFilter)
				.setWearerFilter(true);
			
			String sqlSelect = "select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME\n" + 
    					       getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
                		
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
        	   sqlSelect += " AND " + sqlWhere;
            
            String sqlGroupBy = " group by W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME";
            
            stmt = con.prepareStatement(sqlSelect + sqlGroupBy);
            
            int idx = 1;
            if (sc != null)
            	doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            while(rs.next())
            {
            	idx = 1;
                Wearer wearer = new Wearer(rs.getLong(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx));
                
                wearerList.add(wearer);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return wearerList;
    }
    
    /**
     * Method to add the filled quantity of each work order line to its QUANTITYFILLED.
     * @param woLines
     * @throws ServerArchipelException
     */
    public void updateWorkOrderLinesQtyFilledInBatchForIssuePool(List<WorkOrderLine> woLines) throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			// The statement adds to the stored quantity rather than overwriting it, so each line
			// must appear only once per call or it is counted twice; getQuantityFilled() here
			// carries the amount just issued, not the total.
			String sqlStatement  = " update WORKORDERLINE WOL set WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ? " 
								 + " where WOL.WORKORDERLINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			for (WorkOrderLine wol : woLines)
			{
				idx = 1;
				stmt.setInt(idx++, wol.getQuantityFilled());
				stmt.setLong(idx++, getSysUserID());
				// Each row gets its own timestamp, so rows in one batch can differ by a few
				// milliseconds.
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wol.getID());
				stmt.addBatch();
			}
			
			// An empty list runs an empty batch and changes nothing.
			stmt.executeBatch();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
    }
    
    /**
     * Method to get the label layout info for the list of work order we want to process.
     * @param sc
     * @return Map<Long, DTONumber>
     * @throws ServerArchipelException
     */
	public Map<Long, DTONumber> getLabelLayoutForIssueWorkOrdersInBatchForPersonalizedGarments(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, DTONumber> labelLayoutPerWorkOrderLine = new HashMap<>();
		Date now = Date.valueOf(LocalDate.now());

		try 
		{
			boolean manageByBUFilter = sc != null && sc.getConditionForField("managedByBU") != null;
            boolean deliveryPointFilter = sc != null && sc.getConditionForField("deliveryPoint") != null;
            boolean departmentFilter = sc != null && sc.getConditionForField("department") != null;
            
			DTOWorkOrderLineSelectionFilter dtoSelectionFilter = new DTOWorkOrderLineSelectionFilter();
			dtoSelectionFilter
				.setManageByBUFilter(manageByBUFilter)
				.setCustomerFilter(true)
				.setDeliveryPointFilter(deliveryPointFilter)
				.setDepartmentFilter(departmentFilter)
				.setWearerFilter(true)
				.setLoad(true);
						
			String withSQLStatement =  "select WE.WEAREREMPLOYMENT_ID,\n         " +
									   "WE.WEARERFUNCTION_ID,\n         " + 
									   "PLPC.CODELABELLAYOUT_ID     as PLPC_CODELABELLAYOUT_ID,\n         " +
									   "CUSTOMER.CODELABELLAYOUT_ID as CUST_COELABELLAYOUT_ID,\n         " +
									   "PLPC.NAMELABELLAYOUT_ID     as PLPC_NAMELABELLAYOUT_ID,\n         " +
									   "CUSTOMER.NAMELABELLAYOUT_ID as CUST_NAMELABELLAYOUT_ID,\n         " +
									   "WOL.PRODUCT_LINK_ID,\n         " +
									   "WOL.SIZEDEFINITION_LINK_ID,\n         " +
									   "WOL.FINISHINGMETHOD_ID\n" +
									   getSQLFromForIssueWorkOrdersInBatch(dtoSelectionFilter);
			
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				withSQLStatement += " AND " + sqlWhere;
			
			// The CTE gathers one row per matching work order line; the outer join to
			// WEARERFUNCTION lets a missing function fall through to the product list and then the
			// customer layout, ending at 0 when none of them is set.
			String sqlSelect = "with WOLABELINFO as (" + withSQLStatement + ")\n" +
							   "select WI.WEARERINVENTORY_ID,\n" +
			                   "       COALESCE(WF.CODELABELLAYOUT_ID, WOLABELINFO.PLPC_CODELABELLAYOUT_ID, WOLABELINFO.CUST_COELABELLAYOUT_ID, 0),\n" +
			                   "       COALESCE(WF.NAMELABELLAYOUT_ID, WOLABELINFO.PLPC_NAMELABELLAYOUT_ID, WOLABELINFO.CUST_NAMELABELLAYOUT_ID, 0)\n" +
			                   "  from WOLABELINFO\n" +
			                   "  left outer join WEARERFUNCTION WF\n" +
			                   "    on WF.WEARERFUNCTION_ID = WOLABELINFO.WEARERFUNCTION_ID\n" +
			                   "  join WEARERINVENTORY WI\n" +
			                   "    on WI.WEAREREMPLOYMENT_ID = WOLABELINFO.WEAREREMPLOYMENT_ID\n" +
			                   "   and WI.PRODUCT_ID = WOLABELINFO.PRODUCT_LINK_ID\n" +
			                   "   and WI.SIZEDEFINITION_ID = WOLABELINFO.SIZEDEFINITION_LINK_ID\n" +
			                   "   and WI.FINISHINGMETHOD_ID = WOLABELINFO.FINISHINGMETHOD_ID";
			
			stmt = con.prepareStatement(sqlSelect);
			
			int idx = 1;
			// The four date parameters precede the criteria's own placeholders because
			// getSQLFromForIssueWorkOrdersInBatch with setLoad(true) contributes them ahead of the
			// WHERE text; binding the criteria first would shift every later index.
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			
			if (sc != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				// Keyed by wearer inventory; if two work order lines hit the same inventory row,
				// the later row read overwrites the earlier one.
				labelLayoutPerWorkOrderLine.put(rs.getLong(idx++), new DTONumber(rs.getLong(idx++), rs.getLong(idx)));
			}
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return labelLayoutPerWorkOrderLine;
	}

	/** 
	 * Method to get the label layout info for the list of work order we want to process for the pool only.
	 * @param sc
	 * @return Map<DTOProductListPerCustomer, DTONumber>
	 * @throws ServerArchipelException
	 */
	public Map<DTOProductListPerCustomer, DTONumber> getLabelLayoutForIssueWorkOrdersInBatchForPool(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<DTOProductListPerCustomer, DTONumber> labelLayoutPerPLPC = new HashMap<>();

		try 
		{
			// The layout falls back from the product list entry to the customer, then to the pool
			// layout, then 0; the pool subquery must return at most one row or the database raises
			// an error.
			String sqlSelect =
				"select CUSTOMER.CUSTOMER_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID,\n" +
				" COALESCE(PLPC.CODELABELLAYOUT_ID,\n" +
                "                CUSTOMER.CODELABELLAYOUT_ID,\n" +
                "                (select LL.LABELLAYOUT_ID\n" +
                "                   from LABELLAYOUT LL\n" +
                "                  where LL.USEDFORPOOL = 'Y'),\n" +
                "                0)\n" +
                "  from WORKORDERLINE WOL\n" +
                "  join WORKORDER WO\n" +
                "    on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
                "  join STOCKROOM SR\n" +
                "    on WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n" +
                "  left outer join CUSTOMER\n" +
                "    on WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n" +
                "  left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
                "    on (PLPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and\n" +
                "       PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID and\n" +
                "       PLPC.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID and\n" +
                "       PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and\n" +
                "       (PLPC.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID or\n" + 
                "       (PLPC.SIZEDEFINITION_ID = " + getSpecialSizeStarID() + " and not exists\n" + 
                "        (select 1\n" + 
                "             from PRODUCTLISTPERCUSTOMER PLPC1\n" + 
                "            where PLPC1.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID\n" +
                "              and PLPC1.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" + 
                "              and PLPC1.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" + 
                "              and PLPC1.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" + 
                "              and PLPC1.DATEACTIVE <= ?\n" + 
                "              and PLPC1.DATEINACTIVE >= ?))))\n" +
                getFixedWhereClauseForIssueInBatch();

			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlSelect += " AND " + sqlWhere;

			stmt = con.prepareStatement(sqlSelect);
			
			int idx = 1;
			// Four dates, in the order they appear: the active range of the outer join, then the
			// active range inside the NOT EXISTS subquery. They must be bound before the
			// criteria's placeholders.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			
			if (sc != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				// All keys share the same constructor ID, so map identity rests on the four fields
				// set below; duplicates of the same customer, product, size and finishing method
				// collapse into one entry.
				DTOProductListPerCustomer dtoProductListPerCustomer = new DTOProductListPerCustomer(1L);
				dtoProductListPerCustomer.setCustomerID(rs.getLong(idx++));
				dtoProductListPerCustomer.setProductID(rs.getLong(idx++));
				dtoProductListPerCustomer.setSizeDefinitionID(rs.getLong(idx++));
				dtoProductListPerCustomer.setFinishingMethodID(rs.getLong(idx++));
 				labelLayoutPerPLPC.put(dtoProductListPerCustomer, new DTONumber(rs.getLong(idx++)));
			}
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return labelLayoutPerPLPC;
	}

	/**
	 * Method to get the purchase info for the work order lines
	 * @param wolIdList
	 * @return Map<Long,DTOPurchaseInfo>
	 * @throws ServerArchipelException
	 */
    public Map<Long,DTOPurchaseInfo> getPurchaseInfoForWOL(List<Long> wolIdList) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, DTOPurchaseInfo> purchaseInfoPerWOL = new HashMap<>();

		try 
		{
			
			String sqlSelect =
				"select POL.PURCHASEORDERLINE_ID,\n" +
				"       POL.PURCHASEPRICE,\n" +
				"       POH.SUPPLIER_ID,\n" +
				"       POH.CURRENCY_ID,\n" +
                "       WOL.WORKORDERLINE_ID\n" +
                "  from WORKORDERLINE WOL, PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n" +
                " where " + prepareConditionsForSqlInSplitted("WOL.WORKORDERLINE_ID", wolIdList.size()) +
                "\n   and POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" +
                "   and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID";
			
			stmt = con.prepareStatement(sqlSelect);
			
			int idx = 1;
			for(int i = 0; i < wolIdList.size(); i++)
				stmt.setLong(idx++, wolIdList.get(i));
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				DTOPurchaseInfo purchaseInfo = new DTOPurchaseInfo();
				purchaseInfo.setPurchaseOrderLineId(rs.getLong(idx++));
				purchaseInfo.setPrice(rs.getDouble(idx++));
				purchaseInfo.setSupplierId(rs.getLong(idx++));
				purchaseInfo.setCurrencyId(rs.getLong(idx++));
 				// Lines without a purchase order line are dropped by the inner joins, so callers
 				// must expect IDs that are missing from the map.
 				purchaseInfoPerWOL.put(rs.getLong(idx), purchaseInfo);
			}
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return purchaseInfoPerWOL;
	}
    
	/**
	 * Returns the ID of the special "star" size definition, or -1 if it cannot be determined.
	 */
	private long getSpecialSizeStarID() 
	{
		// -1 is the fallback when the lookup throws; the error is only logged, so the pool query
		// still runs without a star match.
		long specialSizeID = -1;
        try
        {
            specialSizeID = pdSizeDefinition.getSizeStarID();
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
		return specialSizeID;
	}

	/**
	 * Checks whether open replacement work order lines for the wearer inventory, with another product, size
	 * or finishing method, order more than nothing but less than the circulating inventory.
	 */
	public boolean checkIfThereIsAPartialReplacementWithAnotherWI(long wearerInventoryID, long productID, long sizeID, long finishingMethodID, long circulatingInventory) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try 
		{
			// Only open replacement lines count: ones still partly unfilled, on orders whose
			// status code is not 30 or 40, and for a different product, size or finishing method
			// than the one given.
			String sqlSelect = "select sum(WOL.QUANTITYORDERED)\r\n"+
			                    "  from WORKORDERLINE WOL, WORKORDER WO, STATUS S\r\n"+
			                    " where WOL.OLDWEARERINVENTORY_ID = ?\r\n"+
			                    "   and (WOL.PRODUCT_LINK_ID != ? or WOL.SIZEDEFINITION_LINK_ID != ? or\r\n"+
			                    "       WOL.FINISHINGMETHOD_ID != ?)\r\n"+
			                    "   and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"+
			                    "   and WO.REPLACEMENT = 'Y'\r\n"+
			                    "   and (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) < WOL.QUANTITYORDERED\r\n"+
			                    "   and WO.STATUS_ID = S.STATUS_ID\r\n"+
			                    "   and S.CODE not in (30, 40)";

			stmt = con.prepareStatement(sqlSelect);
			
			int index = 1;
			stmt.setLong(index++, wearerInventoryID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, finishingMethodID);
			
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			
			// SUM over no rows gives one NULL row, which getInt reads as 0, so having no open
			// lines returns false.
			int totalOrderedQtyForReplace = rs.getInt(1);
			// True only for a partial replacement: at least one piece ordered but fewer than
			// circulatingInventory. For example, with 5 in circulation, 2 ordered gives true while
			// 5 gives false.
			return totalOrderedQtyForReplace > 0 && totalOrderedQtyForReplace < circulatingInventory;
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}

		return false;
	}
}
