package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseDistributionPointDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for distribution points: reads them with their departments, customers,
 * stock count and allocation status, and the web user's active distribution points.
 */
@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint>
{
   
    private PDWEBUserCustomer pdWEBUserCustomer;
    
	/**
	 * Returns every distribution point of departments owned by the given customers, optionally
	 * limited to active departments and to department descriptions containing departemntDesc,
	 * ignoring case. On an exception, the handler is called and the method returns null, or a
	 * partly filled list if rows were already read.
	 */
	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs, String departemntDesc, boolean onlyFromActiveDepartment) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> al = null;
		try
		{
			String sqlStatement = 
            "SELECT DIP.DISTRIBUTIONPOINT_ID,\n" +
            "       DIP.DISTRIBUTIONPOINTNUMBER,\n" +
            "       DIP.DESCRIPTION,\n" +
            "       DIP.DEPARTMENT_ID,\n" +
            "       DIP.DELIVERYPOINT_ID,\n" +
            "       DIP.PROOFOFVISITBARCODE,\n" +
            "       DIP.DRIVERINSTRUCTION,\n" +
            "       DIP.ACTIVE,\n" +
			"\t\t\t\tD.DEPARTMENTNUMBER,\n" +
			"\t\t\t\tD.DESCRIPTION,\n" +
			"\t\t\t\tD.CUSTOMER_ID\n" +
            "  FROM DISTRIBUTIONPOINT DIP, DEPARTMENT D\n" +
            " WHERE DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
            "   AND " + prepareConditionsForSqlInSplitted("D.CUSTOMER_ID", customerIDs, customerIDs.size()) +
            (onlyFromActiveDepartment ? " AND D.ACTIVE = 'Y'  ": " ") +
			(departemntDesc != null ? " and UPPER(d.description) like UPPER(?)" : ""); 
			 
			stmt = con.prepareStatement(sqlStatement);
			if (departemntDesc != null)
			{
				// Wrapping the text in % makes the LIKE a substring match; any % or _ inside
				// departemntDesc still acts as a wildcard.
				stmt.setString(1, "%" + departemntDesc + "%");
			}
			rs = stmt.executeQuery();
    
			al = new ArrayList<DistributionPoint>();
			int idx = 1;
			 while(rs.next())
			 {
			    idx = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(idx ++));
				dip.setDistributionPointNumber(rs.getLong(idx ++));
				dip.setDescription(rs.getString(idx ++));
				dip.setDepartment(new Department(rs.getLong(idx ++)));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx ++)));
				dip.setProofOfVisitBarcode(rs.getString(idx ++));
				dip.setDriverInstruction(rs.getString(idx ++));
				dip.setActive("Y".equals(rs.getString(idx ++)));
				dip.getDepartment().setNumber(rs.getLong(idx ++));
				dip.getDepartment().setDescription(rs.getString(idx ++));
				// The last column is read without incrementing, because it is the final one; any
				// new column added after it would need idx++ here.
				dip.getDepartment().setCustomer(new Customer(rs.getLong(idx)));
			    al.add(dip);	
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
		return al;
	}
	
	/**
	 * Lists active consumption points whose department is active for one customer. The list is
	 * created before the query, so a failure still yields a list, possibly empty.
	 */
	public  ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(long customerID) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<LAConsumptionPointDTO> al = new ArrayList<LAConsumptionPointDTO>();
	    try 
	    {			
	    	String sqlStatement = 
	    		"select dp.distributionpoint_id conspoint_id,\n" +
	    		"       d.customer_id,\n" +
	    		"       dp.department_id,\n" +
	    		"       d.departmentnumber,\n" +
	    		"       d.description departmentname,\n" +
	    		"       dp.distributionpointnumber conspointnumber,\n" +
	    		"       dp.description conspointname,\n" +
	    		"       to_char(d.departmentnumber,'FM00000') || to_char(dp.distributionpointnumber,'FM000') Scan_ID_Code,\n" +
	    		"       d.bulkdeliveriesdept isbulkdepartmentYN,\n" +
	    		"       d.occupancy\n" +
	    		" from distributionpoint dp, \n" +
	    		"      department d\n" +
	    		"where d.department_id = dp.department_id\n" +
	    		"  and dp.active='Y'\n" +
	    		"  and d.active='Y'\n" +
	    		"  and d.customer_id = ?";
	    	
		    stmt = conn.prepareStatement(sqlStatement);
		    stmt.setLong(1, customerID);
		    rs = stmt.executeQuery();
		    while (rs.next())
		    {
		    	int index = 1;
		        LAConsumptionPointDTO consumptionPoint = new LAConsumptionPointDTO();
		        consumptionPoint.setConsumptionPointID(rs.getLong(index++));
		        consumptionPoint.setCustomerID(rs.getLong(index++));
		        consumptionPoint.setDepartmentID(rs.getLong(index++));
		        consumptionPoint.setDepartmentNumber(rs.getLong(index++));
		        consumptionPoint.setDepartmentName(rs.getString(index++));
		        consumptionPoint.setConsumptionPointNumber(rs.getLong(index++));
		        consumptionPoint.setConsumptionPointName(rs.getString(index++));
		        consumptionPoint.setScanIDCode(rs.getString(index++));
		        // The bulk flag is compared ignoring case, unlike the ACTIVE checks elsewhere,
		        // which compare exactly with 'Y'.
		        consumptionPoint.setBulkDepartmentYN("Y".equalsIgnoreCase(rs.getString(index++)));
		        consumptionPoint.setOccupancy(rs.getInt(index));
		        al.add(consumptionPoint);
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
		return al;
	}
	
	/**
	 * Resolves the distribution point of a unique item through its wearer employment. Only the
	 * first row is used, and the result is null when the item has no such link.
	 */
	public DistributionPoint getDistributionPointForUniqueItemCRBL(long uniqueItemID) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DistributionPoint dip = null;
        try
        {
            String sqlStatement =
                "select dp.distributionpoint_id\n" +
                "  from distributionpoint dp, uniqueitemnonpool ui, weareremployment we\n" +
                " where we.weareremployment_id = ui.weareremployment_id\n" +
                "   and we.distributionpoint_id = dp.distributionpoint_id\n" +
                "   and ui.uniqueitem_id =\n" +
                "       (select ui.uniqueitem_id\n" +
                "          from uniqueitem ui\n" +
                "         where ui.uniqueitem_id = ?)\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) 
            {
                dip = new DistributionPoint(rs.getLong(1));
                // The point is loaded in full while the result set is still open, before the
                // finally block closes it.
                this.load(dip);
            }
            return dip;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally 
        {
            DbUtils.close(rs, stmt);
        }
        return dip;
    }
    
    /**
     * The result is untyped. When a match exists, it holds exactly two elements: index 0 is the
     * loaded DistributionPoint and index 1 is its Customer. With no match it is empty, and if
     * several points share the department, only the first is returned.
     */
    public ArrayList getDistributionPointAndCustomerForDeliveryPoint(long departmentID) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection(); 
        PreparedStatement stmt = null; 
        ResultSet rs = null; 
        ArrayList result = null;
        try
        {
            String sqlStatement = "select dp.distributionpoint_id, d.customer_id\n" +
                "  from department d, distributionpoint dp\n" +
                " where d.department_id = dp.department_id\n" +
                "   and d.department_id = ?\n";
            stmt = conn.prepareStatement(sqlStatement); 
            stmt.setLong(1, departmentID);
            rs = stmt.executeQuery(); 
            result = new ArrayList();
            if (rs.next()) 
            {
                DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                this.load(dip);
                result.add(dip);
                Customer c = new Customer(rs.getLong(2));
                result.add(c);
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
        return result;
    }
    
    /**
     * Parameters are bound by position: three order-date subselects, then the schedule id, then
     * the order date again for the EXISTS filter, then web user id and customer id. Either
     * web-user branch appended below holds exactly those last two placeholders, so the binding
     * order stays the same whichever branch is taken.
     */
    public ArrayList<DepartmentStockForWeb> getDistribPointsForWebStockCount(long stockCountID, long customerID, long webUserID, Date orderdate) throws ServerArchipelException
    {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DepartmentStockForWeb> al = new ArrayList<DepartmentStockForWeb>();
		try
		{
			Connection con = Transaction.getConnection();
			 String sqlStatement = 
		        "select dep.department_id," +
		            "       dp.distributionpoint_id," +
		            "       dep.departmentnumber," +
		            "       dep.description," +
		            "       dep.occupancy," +
		            "       dp.distributionpointnumber," +
		            "       dp.description," +
		            "       (select io.status" +
		            "           from internetorder io" +
		            "          where io.distributionpoint_link_id = dp.distributionpoint_id" +
		            "           and io.orderdate = ?) orderStatus," +
		    		"       (select io.EXTENDEDORDERDEADLINE from internetorder io where io.orderdate = ?" +
		    		"       \t\t     and io.distributionpoint_link_id = dp.distributionpoint_id) extendedorderdeadline, " +
		            "       (select io.skippedorder" +
		            "           from internetorder io" +
		            "          where io.distributionpoint_link_id = dp.distributionpoint_id" +
		            "           and io.orderdate = ?) skippedorder," +
		            " scsd.countsequence" +
		            "  from department dep, stockcountscheduledist scsd, distributionpoint dp" +
		            "  where dp.distributionpoint_id = scsd.distributionpoint_id" +
		            "  and dp.department_id = dep.department_id" +
		            "  and dp.active = 'Y'" +
		            "  and scsd.stockcountschedule_id = ?" +
		            "  and exists" +
		            "  (select 1" +
		            "           from internetorder io" +
		            "          where io.orderdate = ?" +
		            "            and io.distributionpoint_link_id = dp.distributionpoint_id" +
		            "            and exists" +
		            "          (select 1" +
		            "                   from internetorderline iol" +
		            "                  where iol.internetorder_id = io.internetorder_id))" +
		            "    and exists" +
		            "  (select 1" +
		            "           from productlistperdistribpoint plpd" +
		            "          where plpd.distributionpoint_id = dp.distributionpoint_id)\n";
		        // When the web user has departments for this customer, results are limited to
		        // those departments. Otherwise the NOT EXISTS clause returns every department only
		        // when the user has no department rows for the customer; with webUserID 0 or
		        // below, no such rows are matched, so nothing is excluded.
		        if(webUserID > 0 && pdWEBUserCustomer.hasWEBUserDepartments(webUserID, customerID)){
		        	sqlStatement += "   and dep.department_id in\n" +
		            "       (select wud.department_id\n" +
		            "          from webuserdepartment wud, webusercustomer wuc\n" +
		            "         where wud.webusercustomer_id = wuc.webusercustomer_id\n" +
		            "           and wuc.webuser_id = ?\n" +
		            "           and wuc.customer_id = ?)\n";
		        }
		        else
		        {
		        	sqlStatement += "   and not exists\n" + 
		            	" (select wud.department_id\n" +
		            	"          from webuserdepartment wud, webusercustomer wuc\n" +
		            	"         where wud.webusercustomer_id = wuc.webusercustomer_id\n" +
		            	"           and wuc.webuser_id = ?\n" +
		            	"           and wuc.customer_id = ?)\n";
		        }
		        sqlStatement +=  "      ORDER BY scsd.countsequence, dp.distributionpointnumber";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, orderdate);
			stmt.setDate(2, orderdate);
			stmt.setDate(3, orderdate);
			stmt.setLong(4, stockCountID);
			stmt.setDate(5, orderdate);
			stmt.setLong(6, webUserID);
			stmt.setLong(7, customerID);
			rs = stmt.executeQuery(); 
			int ID = 1;

			while (rs.next()) 
            {
                // The column index restarts at 1 for each row, while ID keeps counting across
                // rows, so IDs are 1, 2, 3 in result order.
                int idx = 1;
                DepartmentStockForWeb dep = new DepartmentStockForWeb();
                dep.setID(ID++);
				dep.setDepartmentID(rs.getLong(idx++));
                dep.setDistributionPointID(rs.getLong(idx++));
                dep.setDepartmentNumber(rs.getLong(idx++));
                dep.setDepartmentDescription(rs.getString(idx++));
                dep.setOccupancy(rs.getInt(idx++));
                dep.setDistributionNumber(rs.getLong(idx++));
                dep.setDistributionDescription(rs.getString(idx++));
                // A null order status means no internet order exists for that date. Status and
                // description are then left unset, and the local -1 goes nowhere else.
                int sta = rs.getInt(idx++);
                if (rs.wasNull()) 
                {
                    sta = -1;
                } 
                else
                {
                    dep.setStatus(sta);
                    // The description key is built from the numeric status, so status 3 looks up
                    // "internetOrderStatus_3"; each status the database can return needs a
                    // matching entry in the bundle.
                    dep.setStatusDescription(getResourceBundle("WebApplicationResources_Res").getString("internetOrderStatus_" + sta));
                }
                dep.setOrderingExtendedDeadlineTime(rs.getTime(idx++));
                // A null skippedorder reads as 0 and counts as not skipped; only the value 1 marks
                // the order as skipped.
                dep.setSkipped(rs.getInt(idx++) == 1);
                al.add(dep);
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
		return al;
    }
    
    public  ArrayList<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus(long customerID, long stockCountScheduleId, Date allocationDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<DepartmentStockForWeb> al = null;	  
	    String statusToDo = getResourceBundle("WebApplicationResources_Res").getString("column.allocatedeliveries.statusToDo");
		String statusInProgress = getResourceBundle("WebApplicationResources_Res").getString("column.allocatedeliveries.statusInProgress");
		String statusDone = getResourceBundle("WebApplicationResources_Res").getString("column.allocatedeliveries.statusDone");
	    try 
	    {
            String sqlStatement =
            "select DIP.DISTRIBUTIONPOINT_ID," +
            "       DIP.DISTRIBUTIONPOINTNUMBER," +
            "       DIP.DESCRIPTION," +
            "       DIP.DEPARTMENT_ID," +
            "       DEP.DEPARTMENTNUMBER," +
            "       DEP.DESCRIPTION," +
            "\t\t\t\tDEP.BULKDELIVERIESDEPT, " +
            "\t\t\t\tAL.WEBUSER_ID, " +
            "       W.LOGINNAME," +
            "       AL.status," +
            "       SCSD.stockcountschedule_id" +
            "   from DISTRIBUTIONPOINT      DIP," +
            "       DEPARTMENT             DEP," +
            "       STOCKCOUNTSCHEDULEDIST SCSD " +
            " left join ALLOCATIONSTATUS AL" +
            "    on AL.stockcountschedule_link_id = SCSD.stockcountschedule_id" +
            "    and al.distributionpoint_link_id = scsd.distributionpoint_id" +
            "     and al.allocationdate = ?" +
            "    left join WEBUSER W" +
            "    on AL.WEBUSER_ID = W.Webuser_Id" +
            "   and AL.distributionpoint_link_id = SCSD.distributionpoint_id" +
            " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
            "   and DIP.distributionpoint_id = SCSD.distributionpoint_id" +
            "   and DIP.ACTIVE = 'Y'" +
            "   and DEP.CUSTOMER_ID = ?" +
            "   and DEP.ACTIVE = 'Y' ";
        	if (stockCountScheduleId > 0) 
        	{
        	    // Two placeholders are added here, both bound to the same schedule id below. Only
        	    // this branch orders by count sequence, and column 11 is read only when this
        	    // branch was taken.
        	    sqlStatement += " and scsd.stockcountschedule_id = ? " +
        	    " and exists " +
        	    "(select 1 " +
        	    "         from stockcountscheduledist scsd " +
        	    "        where scsd.stockcountschedule_id = ? " +
        	    "          and scsd.distributionpoint_id = dip.distributionpoint_id)" +
        	    " order by scsd.countsequence";
        	}
        	else
        	{
        	    sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";
        	}
            
    		stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The allocation date binds first because it sits in the LEFT JOIN condition, which
            // comes before the customer filter in the WHERE clause.
            stmt.setDate(idx++, allocationDate);
            stmt.setLong(idx++, customerID);
            if (stockCountScheduleId > 0) 
            {
            	stmt.setLong(idx++, stockCountScheduleId);
                stmt.setLong(idx++, stockCountScheduleId);
            }
		    rs = stmt.executeQuery();
			  
			// The list is pre-sized from the driver's fetch size, which is only a capacity hint
			// and not a row count.
			al = new ArrayList<DepartmentStockForWeb>(rs.getFetchSize());
			while(rs.next())
			{
				DepartmentStockForWeb dip = new DepartmentStockForWeb();
				dip.setDistributionPointID(rs.getLong(1));
				dip.setDistributionNumber(rs.getLong(2));
				dip.setDistributionDescription(rs.getString(3));
				dip.setDepartmentID(rs.getLong(4));
				dip.setDepartmentNumber(rs.getLong(5));
				dip.setDepartmentDescription(rs.getString(6));
				dip.setBulkDeliveriesDept("Y".equals(rs.getString(7)));
				dip.setWebUserId(rs.getLong(8));
				dip.setWebUserLoginName(rs.getString(9));
				// A distribution point with no allocation row reads a null status as 0 and is
				// shown as to do. A status above 2 gets no description.
				dip.setStatus(rs.getInt(10));
				if(dip.getStatus() > 0)
				{
					if(dip.getStatus() == 1)
					{
						dip.setStatusDescription(statusInProgress);
					}
					if(dip.getStatus() == 2)
					{
						dip.setStatusDescription(statusDone);
					}
				}
				else
				{				
					dip.setStatusDescription(statusToDo);
				}
				if (stockCountScheduleId > 0) 
            	{
					dip.setStockCountScheduleId(rs.getLong(11));
            	}			
				al.add(dip);	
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
		return al;
	}
    
    /**
     * Fills the DTO with the user's active distribution points and returns their ids in the same
     * order. The points come from active departments, or from the user's default dispense point
     * even if its department is inactive. They are limited to the user's assigned departments, or
     * to all departments of a customer with no assignments.
     */
    public List<Long> getAllActiveDistrPointIdsAndUpdateWebUser(ItemDispenseWebUserDTO webUserDTO) throws ServerArchipelException
    {
        List<ItemDispenseDistributionPointDTO> activeDistrPoints = new ArrayList<ItemDispenseDistributionPointDTO>();
        List<Long> distributionPointIds = new ArrayList<Long>();
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try 
        { 
            String sqlStatement = 
                    "select DIP.DISTRIBUTIONPOINT_ID, WUC.CUSTOMER_ID, DIP.DESCRIPTION \r\n" + 
                    "  from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, WEBUSERCUSTOMER WUC, WEBUSER WU \r\n" + 
                    " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \r\n" + 
                    "   and DEP.CUSTOMER_ID = WUC.CUSTOMER_ID \r\n" + 
                    "   and ((exists (select 1 \r\n" + 
                    "                   from WEBUSERDEPARTMENT WUD \r\n" + 
                    "                  where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID \r\n" + 
                    "                    and WUD.DEPARTMENT_ID = DEP.DEPARTMENT_ID)) or \r\n" + 
                    "       (not exists \r\n" + 
                    "        (select 1 \r\n" + 
                    "            from WEBUSERDEPARTMENT WUD \r\n" + 
                    "           where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID))) \r\n" + 
                    "   and DIP.ACTIVE = ? \r\n" + 
                    "   and (DEP.ACTIVE = ? OR WU.ITEMDISPENSEDEFAULTDP_ID = DIP.DISTRIBUTIONPOINT_ID) \r\n" + 
                    "   and WUC.WEBUSER_ID = ? \r\n" + 
                    "   AND WU.WEBUSER_ID = WUC.WEBUSER_ID \r\n" + 
                    " order by DIP.DISTRIBUTIONPOINT_ID, DIP.DESCRIPTION \r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, String.valueOf('Y'));
            stmt.setString(2, String.valueOf('Y'));
            stmt.setLong(3, webUserDTO.getWebUserID());
            rs = stmt.executeQuery();
            while(rs.next())
            {
                ItemDispenseDistributionPointDTO distrPoint = new ItemDispenseDistributionPointDTO();
                distrPoint.setId(rs.getLong(1));
                distrPoint.setCustomerId(rs.getLong(2));
                distrPoint.setDescription(rs.getString(3));
                activeDistrPoints.add(distrPoint);
                distributionPointIds.add(distrPoint.getId());
            }
            // The DTO's list is replaced only after all rows are read; on an exception it keeps
            // its previous list, while the returned ids may be partial.
            webUserDTO.setDistributionPointList(activeDistrPoints);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return distributionPointIds;
    }
    
}
