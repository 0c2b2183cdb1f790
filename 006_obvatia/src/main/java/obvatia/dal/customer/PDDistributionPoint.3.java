package obvatia.dal.customer;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint>
{
	private PDLabelLayout pdLabelLayout;
	private PDWEBUserCustomer pdWEBUserCustomer;
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID) throws ServerArchipelException
	{
	     return this.getAllActiveDistrPointsForCust(customerID,webUserID,false,false);
	}
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant) throws ServerArchipelException
	{
	     return this.getAllActiveDistrPointsForCust(customerID,webUserID,onlyBudgetRelevant,false);
	}
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription) throws ServerArchipelException
	{
	    // -1 for both department numbers means no department-number range.
	    return this.getAllActiveDistrPointsForCust(customerID,webUserID,onlyBudgetRelevant,sortOnDescription,-1,-1,false);	
	}
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription, boolean stockRelevant) throws ServerArchipelException
	{
	    return this.getAllActiveDistrPointsForCust(customerID,webUserID,onlyBudgetRelevant,sortOnDescription,-1,-1,stockRelevant);	
	}
	
	public ArrayList getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentId) throws ServerArchipelException
	{
		 // -1 for the cost center means no cost-center filter; only active points and departments
		 // are returned.
		 return this.getAllDistrPontsForCustomerAndDepartment(customerID, departmentId,-1,true);
	}
	
	/**
	 * Obtain a list of all distribution points for a specific customer and department
	 * @param customerID Customer identifier
	 * @param departmentId Department identifier
	 * @param costCenterID Cost center identifier
	 * @param activeOnly If true, only return active items
	 * @return A list of all distribution points for the customer and department.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentId,long costCenterID, boolean activeOnly) throws ServerArchipelException
	{
	    ArrayList al = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// A negative department, customer or cost center id means no filter on it. activeOnly
			// restricts both the distribution point and its department to ACTIVE = 'Y'.
			String sqlStatement = 
				"select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, CC.COSTCENTER_ID, CC.CODE,DIP.DELIVERYPOINT_ID "
					+ " FROM DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC "
					+ "WHERE DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
					+ "AND CC.COSTCENTER_ID = DIP.COSTCENTER_ID "
					+ (departmentId >= 0 ? "AND DIP.DEPARTMENT_ID = ? " : "")
					+ (activeOnly ? "AND DIP.ACTIVE = 'Y' " : "")
					+ (customerID >= 0 ? "AND DEP.CUSTOMER_ID = ?  " : "")
					+ (activeOnly ? "AND DEP.ACTIVE = 'Y' " : "")+(costCenterID>=0?" AND CC.COSTCENTER_ID = ?":"") 
					+ " order by DIP.DISTRIBUTIONPOINTNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order their clauses appear in the SQL: department,
			// then customer, then cost center. A negative id leaves out both the clause and its
			// bind.
			int idx = 1;
			if (departmentId >= 0)
				stmt.setLong(idx++, departmentId);
			if (customerID >= 0)
				stmt.setLong(idx++, customerID);
			if (costCenterID >= 0)
				stmt.setLong(idx++, costCenterID);
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint used as initial capacity; the list grows as rows
			// are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDescription(rs.getString(3));
				dip.setCostCenter(new CostCenter(rs.getLong(4)));
				dip.getCostCenter().setCode(rs.getString(5));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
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
	 * Obtain a list of all active distribution points for a specific customer and department
	 * that are visible to the web user
	 * @param customerID Customer identifier
	 * @param departmentId Department identifier
	 * @param webUserId Web user identifier
	 * @param costCenterId Cost center identifier
	 * @return A list of all distribution points for the customer and department.
	 * @throws ServerArchipelException
	 */
	public ArrayList<DistributionPoint> getAllDistrPontsForCustomerAndDepartmentForWeb(long customerID, long departmentId, long webUserId, 
			long costCenterId) throws ServerArchipelException
	{
	    ArrayList al = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// All four ids must be given since every placeholder is always bound. The last clause
			// limits departments to those linked to the web user for this customer, unless the
			// user has no department links at all, in which case every department qualifies.
			String sqlStatement = 
				"select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, cc.costcenter_id, cc.code \n" +
				"  from distributionpoint dp, webusercustomer wuc, department dpt, costcenter cc \n" +
				" where dpt.customer_id = wuc.customer_id\n"+
				"   and dp.department_id = dpt.department_id\n"+
				" and cc.costcenter_id = dp.costcenter_id"+
				"   and dpt.active = 'Y'\n"+
				"   and dp.active = 'Y'\n"+
				"   and wuc.customer_id = ?\n"+
				"   and wuc.webuser_id = ?\n"+
				"   and dpt.department_id = ?\n"+
				"   and cc.costcenter_id = ?\n"+
				"   and ((dpt.department_id in\n" +
				"       (select wd.department_id\n" +
				"            from webusercustomer wc, webuserdepartment wd\n" +
				"           where wd.webusercustomer_id = wc.webusercustomer_id\n" +
				"             and wc.customer_id = ?\n" +
				"             and wc.webuser_id = ?))\n" +
				"   or  (not exists (select 1\n" +
				"                      from webusercustomer wc, webuserdepartment wd\n" +
				"                     where wd.webusercustomer_id = wc.webusercustomer_id\n" +
				"                       and wc.customer_id = ?\n" +
				"                       and wc.webuser_id = ?)))\n";
				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Eight binds in SQL order: customer and web user for the outer join, department, cost
			// center, then customer and web user again for the IN subselect and once more for the
			// NOT EXISTS subselect.
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserId);
			stmt.setLong(idx++, departmentId);
			stmt.setLong(idx++, costCenterId);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserId);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserId);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDescription(rs.getString(3));
				dip.setCostCenter(new CostCenter(rs.getLong(4)));
				dip.getCostCenter().setCode(rs.getString(5));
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
 
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription, long fromDepartmentNo, long toDepartmentNo, boolean stockRelevant) throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<DistributionPoint> al = null;
		boolean hasDepartments;
		
		// This lookup runs before the try block, so its failure propagates directly instead of
		// going through the exception handler below.
		hasDepartments = pdWEBUserCustomer.hasWEBUserDepartments(webUserID,customerID);
	    try 
		{
	        String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.BULKDELIVERIESDEPT, DIP.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.STANDARDQTYDEFINITION, " +
	            "(SELECT CIO.ORDERSALESITEMS ||'&'|| CIO.ORDERGARMENTS ||'&'|| CIO.ORDERLINEN ||'&'|| CIO.MAINTAINSTOCKLEVELS ||'&'|| CIO.MAINTAINSTDDEL ||'&'|| CIO.GARMENTSUSEFUNCTIONS  FROM CUSTOMERINTERNETOPTIONS CIO WHERE CIO.CUSTOMER_ID = C.CUSTOMER_ID )" +
	            "from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC, CUSTOMER C " + 
	            " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DIP.COSTCENTER_ID = CC.COSTCENTER_ID"+
	            " and DIP.ACTIVE = 'Y' "+
				"and DEP.CUSTOMER_ID = ? "+
				"and DEP.CUSTOMER_ID = C.CUSTOMER_ID "+
				"and DEP.ACTIVE = 'Y' ";
			if (onlyBudgetRelevant)
			    sqlStatement += " AND CC.BUDGETRELEVANT = 'Y' ";
			// The web-user filter applies only when a real user is given and that user has
			// department rows for this customer; without any, every active department stays
			// visible. The same condition guards the bind below, so the two must change together.
			if (webUserID != -1 && hasDepartments)
				sqlStatement  += " and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST" +
				" where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
				" and WCUST.WEBUSER_ID = ?" +
				" and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID" +
				" and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
			// -1 leaves the department-number range open on that side; both bounds are inclusive.
			if(fromDepartmentNo != -1)
				sqlStatement  += " and DEP.DEPARTMENTNUMBER >= ? ";
			if(toDepartmentNo != -1)
				sqlStatement  += " and DEP.DEPARTMENTNUMBER <= ? ";
			if (stockRelevant)
			{
			 // With stockRelevant, a distribution point is kept only if its product list has an
			 // entry with ordering method 2, or one with ordering method 1 that has at least one
			 // norm stock amount.
			 sqlStatement += "and exists\n" +
			" (SELECT 1\n" +
			"          FROM productlistperdistribpoint plpd,\n" +
			"               product                    p,\n" +
			"               sizedefinition             s,\n" +
			"               finishingmethod            fm\n" +
			"         WHERE plpd.distributionpoint_id = DIP.Distributionpoint_Id\n" +
			"           AND plpd.product_id = p.product_id\n" +
			"           AND plpd.sizedefinition_id = s.sizedefinition_id\n" +
			"           AND plpd.finishingmethod_id = fm.finishingmethod_id\n" +
			"           AND ((plpd.orderingmethod = 2) OR\n" +
			"               ((plpd.orderingmethod = 1) AND\n" +
			"               (EXISTS (SELECT 1\n" +
			"                            FROM normstockamount n\n" +
			"                           WHERE n.productlistperdistribpoint_id =\n" +
			"                                 plpd.productlistperdistribpoint_id)))))\n";
			}
			if (sortOnDescription)
			    sqlStatement += " order by DEP.DESCRIPTION, DIP.DESCRIPTION ";
			else
			    sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1; 
			stmt.setLong(idx++, customerID);
			// Binds follow the order the optional clauses were appended: customer, web user,
			// from-number, to-number. Reordering the appends above without reordering these binds
			// shifts every later parameter.
			if (webUserID != -1 && hasDepartments)
				stmt.setLong(idx++, webUserID);
			if(fromDepartmentNo != -1)
				stmt.setLong(idx++, fromDepartmentNo);
			if(toDepartmentNo != -1)
				stmt.setLong(idx++, toDepartmentNo);
			rs = stmt.executeQuery();
			al = new ArrayList<DistributionPoint>(rs.getFetchSize());
			while (rs.next())
			{
			    DistributionPoint dip = new DistributionPoint(rs.getLong(1));
			    dip.setDistributionPointNumber(rs.getLong(2));
			    dip.setDescription(rs.getString(3));
			    dip.setDepartment(new Department(rs.getLong(4)));
			    dip.getDepartment().setNumber(rs.getLong(5));
			    dip.getDepartment().setDescription(rs.getString(6));
			    dip.getDepartment().setOccupancy(rs.getShort(7));
				dip.getDepartment().setBulkDeliveries("Y".equals(rs.getString(8)));
			    dip.setCostCenter(new CostCenter(rs.getLong(9)));
			    dip.getCostCenter().setCode(rs.getString(10));
			    dip.getCostCenter().setDescription(rs.getString(11));
			    dip.getDepartment().setCustomer(new Customer(rs.getLong(12)));
			    dip.getDepartment().getCustomer().setNumber(rs.getLong(13));
			    dip.getDepartment().getCustomer().setName(rs.getString(14));
			    dip.getDepartment().getCustomer().setStandardQtyDefinition(rs.getInt(15));
			    
			    CustomerInternetOptions co = new CustomerInternetOptions();
			    co.setID(dip.getDepartment().getCustomer().getID());
			    
			    // Column 16 concatenates six Y/N flags with '&', for example "Y&N&Y&Y&N&N" setting
			    // sales items, linen and stock levels. It is null when the customer has no
			    // internet-options row, and then the defaults of the new object stay in place.
			    String s = rs.getString(16);
			    // Interne opties zijn niet per se aanwezig. Dan blijven de standaard waarden staan.
			    if (!rs.wasNull())
			    {
				    String[] customerInternetOptions = s.split("&");
				    // String.split never returns null and always yields at least one element, so
				    // this guard does not protect the fixed indexes 0 to 5. Those rely on the
				    // subselect always concatenating six values joined by '&'.
				    if(customerInternetOptions != null && customerInternetOptions.length > 0)
				    { 
				    	co.setOrderSalesItems("Y".equals(customerInternetOptions[0]));
				    	co.setOrderGarments("Y".equals(customerInternetOptions[1]));
				    	co.setOrderLinen("Y".equals(customerInternetOptions[2]));
				    	co.setMaintainStockLevels("Y".equals(customerInternetOptions[3]));
				    	co.setMaintainStdDeliv("Y".equals(customerInternetOptions[4]));
				    	co.setGarmentsUseFunctions("Y".equals(customerInternetOptions[5]));
				    }
			    }
			    dip.getDepartment().getCustomer().setCustomerInternetOptions(co);
			    al.add(dip);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		} 
		return al;
	}
	
	public void loadDepartmentInfo(DistributionPoint dip) throws ServerArchipelException
	{
		if (dip == null) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// The cost center loaded here is the department's own cost center, not the
			// distribution point's; a department without one gets a null code from the subselect.
			String sqlStatement = 
				"select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,\n"
				+ "\t\t\t\tDEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.COSTCENTER_ID,\n"
				+ "\t\t\t\t(select CC.CODE from COSTCENTER CC where CC.COSTCENTER_ID = DEP.COSTCENTER_ID)\n"
				+ "from DISTRIBUTIONPOINT DIP join DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
				+ "where DIP.DISTRIBUTIONPOINT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dip.getID());
			rs = stmt.executeQuery();
			// An unknown id leaves dip unchanged, with no error.
			if (rs.next())
			{
				int idx = 1;
				dip.setDistributionPointNumber(rs.getLong(idx++));
				dip.setDescription(rs.getString(idx++));
				dip.setDepartment(new Department(rs.getLong(idx++)));
				dip.getDepartment().setNumber(rs.getLong(idx++));
				dip.getDepartment().setDescription(rs.getString(idx++));
				dip.getDepartment().setCostCenter(new CostCenter(rs.getLong(idx++)));
				// The last column uses idx without increment; keep it in step if columns are
				// added.
				dip.getDepartment().getCostCenter().setCode(rs.getString(idx));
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
		return;		
	}
	
	/**
	 * Vul een distributie-punt domeinobject met informatie uit de aan het dp
	 * gerelateerde domeinobjecten.
	 * @param dip 
	 * @throws ServerArchipelException
	 */
	public void loadRelatedInfo(DistributionPoint dip) throws ServerArchipelException
	{
		if (dip == null) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
            // The customer label layout is left-joined because it is optional; all other joins
            // require the department and customer to exist, so a point without them loads nothing.
            String sqlStatement = "  select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,\n"
	 				+ "         DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID,\n"
		            + "         CUST.CUSTOMERNUMBER, CUST.NAME, CUST.RETURNGARMENTS, CUST.CODELABELLAYOUT_ID,\n"
		            + "         LLCUSTCODE.CODE, LLCUSTCODE.DESCRIPTION, DIP.DELIVERYPOINT_ID,\n"
		            + "         CUST.GARMENTINSURANCE, CUST.DELNOTEFORBULKPUTUPITEMS, CUST.LANGUAGE_ID, CUST.VARIABLESERVICES,\n"
	 				+ "         DEP.ACTIVE, DIP.ACTIVE, CUST.ACTIVE, CUST.DATEACTIVE,\n"
	 				+ "         CUST.DATEINACTIVE, CUST.DEBTOR_ID, CUST.MARKETSEGMENT_ID \n" 
	 				+ "      from DISTRIBUTIONPOINT DIP\n"
	 				+ "    join DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
	 				+ "    join CUSTOMER CUST on DEP.CUSTOMER_ID = CUST.CUSTOMER_ID\n" 
					+ "    left outer join LABELLAYOUT LLCUSTCODE " 
					+ " on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID\n" 
	 				+ "   where DIP.DISTRIBUTIONPOINT_ID = ?";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dip.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
                int index = 1;
	 			dip.setDistributionPointNumber(rs.getLong(index++));
	 			dip.setDescription(rs.getString(index++));
	 			dip.setDepartment(new Department(rs.getLong(index++)));
	 			dip.getDepartment().setNumber(rs.getLong(index++));
	 			dip.getDepartment().setDescription(rs.getString(index++));
	 			dip.getDepartment().setCustomer(new Customer(rs.getLong(index++)));
	 			dip.getDepartment().getCustomer().setNumber(rs.getLong(index++));
	 			dip.getDepartment().getCustomer().setName(rs.getString(index++));
	 			dip.getDepartment().getCustomer().setReturnGarments(rs.getInt(index++));				
//	 			reference to label layout is not mandatory, so its values
			    // can be null.
	 			LabelLayout codeLabelLayout = null;
	 			// The layout id is read first so wasNull can tell a missing left-joined layout
	 			// from a present one. When it is missing, the code and description columns are
	 			// skipped by advancing the index by two, keeping later columns aligned.
	 			long id = rs.getLong(index++);
	 			if (!rs.wasNull())
	 			{
	 				codeLabelLayout = 
	 					new LabelLayout(id, rs.getString(index++),rs.getString(index++));
	 			}
	 			else
	 				index += 2;
	 			// A customer without its own code label layout falls back to the default layout
	 			// fetched with argument 1, so the customer never ends up with a null layout.
	 			if (codeLabelLayout == null)
	 				codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
	 			dip.getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
	 			dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				dip.getDepartment().getCustomer().setGarmentInsurance(rs.getInt(index++));
				dip.getDepartment().getCustomer().setDelnoteForBulkputupItems(rs.getInt(index++));
				dip.getDepartment().getCustomer().setLanguage(new Language(rs.getLong(index++)));
				dip.getDepartment().getCustomer().setVariableServices(rs.getInt(index++));
                dip.getDepartment().setActive("Y".equals(rs.getString(index++)));
                dip.setActive("Y".equals(rs.getString(index++)));
                dip.getDepartment().getCustomer().setActive("Y".equals(rs.getString(index++)));
                dip.getDepartment().getCustomer().setDateActive(rs.getDate(index++));
                dip.getDepartment().getCustomer().setDateInactive(rs.getDate(index++));
                dip.getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(index++)));
                // The last column is read with index rather than index++; any column added to the
                // select after MARKETSEGMENT_ID needs the increment restored here.
                dip.getDepartment().getCustomer().setMarketSegment(new MarketSegment(rs.getLong(index)));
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
		return;		
	}
		
}
