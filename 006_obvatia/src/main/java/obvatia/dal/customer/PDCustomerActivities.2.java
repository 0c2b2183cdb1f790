package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities>
{

	// Services to do multiple operations in DB
    
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
    
    
    
    @Override
    public ArrayList<CustomerActivities> getCollection(SelectionCriteria sc)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerActivities> al = null;

        try
        {
            long filterFrecuencyId = -1;
            long filterPerActivitiesPerInvoiceID = -1;
            
            boolean orderByCutOffDate = false;
            SelectionCriteria.ConditionObject co = null;
            // These pseudo-conditions are read and removed from the criteria before getSQLWhere
            // runs, so they are never turned into column filters; getDBColumnByProperty has no
            // mapping for them and would throw.
            if (sc != null)
            {
                // Get the value for filter by invoice
                co = sc.getConditionForField("filterPerActivitiesPerInvoice");

                if (co != null)
                {
                    // A condition with a null value leaves the filter at -1, which disables it
                    // because only values greater than 0 are applied.
                    filterPerActivitiesPerInvoiceID = (co.getValue() != null ? ((Long)co.getValue()).longValue() : -1);
                    sc.removeCondition(co);
                }

                // Get the value for filter by frecuency
                co = sc.getConditionForField("invoiceperactivity");

                if (co != null)
                {
                    filterFrecuencyId = (co.getValue() != null ? ((Long)co.getValue()).longValue() : -1);
                    sc.removeCondition(co);
                }
                
                // Get the value for orderByCutOFFDate
                co = sc.getConditionForField("orderByCutOFFDate");

                if (co != null)
                {
                    // Ordering by cut-off date applies only when the value is Boolean true; a null
                    // or false value keeps the default ordering.
                    orderByCutOffDate = (co.getValue() != null && ((Boolean)co.getValue()).booleanValue() ? true : false);
                    sc.removeCondition(co);
                }                
            }
            
            
            String sqlStatement = 
                        "select A.CUSTOMER_ID, " + 
                        "       A.ACTIVITY_ID, " +
                        "       A.PROCESSBUSINESSUNIT_ID, " +
                        "       B.CODE, " +
                        "       B.DESCRIPTION, " +
                        "       A.INVOICEBUSINESSUNIT_ID, " +
                        "       C.CODE, " +
                        "       C.DESCRIPTION, " +
                        "       A.SYSTEMUSER_ID, " +
                        "       A.TIMESTAMP, " +
                        "       A.CUTOFFDATE, " +
                        "       A.FINALINVOICECREATED, " + 
                        "       A.INVOICEFREQUENCY_ID, " +  
                        "       A.SEPARATEINVOICE, " +
                        "       A.INCLUDENOTACTIVITYRELCHARGES, " +
                        "       A.FROMDATEINADVANCE, " +
                        "       A.TODATEINADVANCE, " +
                        // One sales employee
                        "       A.SALESEMPLOYEE1_ID, " + 
                        "       E1.EMPLOYEENUMBER, " +  
                        "       E1.NAME, " +  
                        // Other sales employee                        
                        "       A.SALESEMPLOYEE2_ID, " + 
                        "       E2.EMPLOYEENUMBER, " +
                        "       E2.NAME, " +
                        "       A.ACTIVITYREFERENCE, " +  
                        "       A.INTERNALPROCESSINGBU_ID, " + 
                        "       D.CODE, " + 
                        "       D.DESCRIPTION, " + 
                        "       A.ALLOWALLINTERNALBU" +
                        " from CUSTOMERACTIVITIES A " +
                        "     left outer join employee e1 on a.salesemployee1_id = e1.employee_id " +
                        "     left outer join employee e2 on a.salesemployee2_id = e2.employee_id " + 
                        "     left outer join BUSINESSUNIT D on A.INTERNALPROCESSINGBU_ID = D.BUSINESSUNIT_ID " + 
                        "     , BUSINESSUNIT B, BUSINESSUNIT C" +                        
                        " where A.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID" +
                        " and A.INVOICEBUSINESSUNIT_ID = C.BUSINESSUNIT_ID ";

            
            // In case we need to filter by activity per invoice.
            if (filterPerActivitiesPerInvoiceID > 0)
            {
            	// If the customer does not split invoices per activity, all its activities are kept.
                sqlStatement += " AND (" + 
                                "   (select cu.splitinvoicesperactivity from customer cu where cu.customer_id = a.customer_id)" +
                	            " = 'N' " +
                	            "    OR " +
                	            "  ( EXISTS (SELECT 1 FROM ACTIVITYPERINVOICE API \n " +
							    "                  WHERE API.INVOICEHEADER_ID = " + filterPerActivitiesPerInvoiceID + " AND \n " +
							    "                        API.ACTIVITY_ID = A.ACTIVITY_ID)" +
								"   )  " +
	                            ")";

            }
                
            // Filter by invoice frequency only when it is greater than 0
            if (filterFrecuencyId > 0)
            {
                // The id is a long, so concatenating it into the SQL text adds only digits.
                sqlStatement += " AND (A.INVOICEFREQUENCY_ID = " + filterFrecuencyId + ")";
            }
                
            
            // Get the where clause based on the selection criteria
            String sqlWhere = getSQLWhere(sc);
            // The extra where text is appended after the fixed joins and optional filters, so it
            // must begin without a leading AND; the text before it ends with a space or a closing
            // parenthesis.
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat("and " + sqlWhere);

            // The default order puts rows with INCLUDENOTACTIVITYRELCHARGES = 'Y' first ('Y' sorts
            // after 'N' descending), then by cut-off date and process business unit code.
            sqlStatement = ( orderByCutOffDate == false ? sqlStatement.concat("order by A.INCLUDENOTACTIVITYRELCHARGES desc, A.CUTOFFDATE asc, B.CODE asc") :
                                                           sqlStatement.concat("order by A.CUTOFFDATE asc") );
            
            // We prepare the statement
            stmt = con.prepareStatement(sqlStatement);

            // We apply the bind variables when defined in the criteria
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();
            // getFetchSize is used only as the initial capacity; the list grows as rows are added.
            al = new ArrayList<CustomerActivities>(rs.getFetchSize());
                
            while (rs.next())
            {
                // Columns are read strictly by position through idx, so every read below must
                // match the select list order; adding or moving a column in the query shifts all
                // later reads.
                int idx = 1;

                long id = rs.getLong(idx++);
                
                CustomerActivities custAct = new CustomerActivities();

                Customer cust = new Customer(id);
                genericLoadInfo(cust);
                custAct.setCustomer(cust);

                Activity activity = new Activity();
                activity.setID(rs.getLong(idx++));
                genericLoad(activity);
                custAct.setActivity(activity);

                BusinessUnit processedBU = new BusinessUnit();
                processedBU.setID(rs.getLong(idx++));
                processedBU.setCode(rs.getString(idx++));
                processedBU.setDescription(rs.getString(idx++));
                custAct.setProcessBusinessUnit(processedBU);

                BusinessUnit invoicedBU = new BusinessUnit();
                invoicedBU.setID(rs.getLong(idx++));
                invoicedBU.setCode(rs.getString(idx++));
                invoicedBU.setDescription(rs.getString(idx++));
                custAct.setInvoiceBusinessUnit(invoicedBU);

                custAct.setSystemUserID(rs.getLong(idx++));

                custAct.setTimestamp(rs.getTimestamp(idx++));

                custAct.setCutOffDate(rs.getDate(idx++));
                custAct.setFinalInvoiceCreated("Y".equals(rs.getString(idx++)));

                long idInvoiceFrequency = rs.getLong(idx++);
                // wasNull must be checked right after getLong, because getLong returns 0 for a SQL
                // null; a null frequency stays null instead of becoming an id of 0.
                custAct.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(idInvoiceFrequency));

                //////// END INVOICE FREQUENCY //////////////////

                custAct.setSeparateInvoice("Y".equals(rs.getString(idx++)));
                custAct.setIncludeNotActivityRelCharges("Y".equals(rs.getString(idx++)));
                custAct.setFromDateInAdvance(rs.getDate(idx++));
                custAct.setToDateInAdvance(rs.getDate(idx++));

                ////// Load the Sales Employee 1 //////////////////////
                long emplId = rs.getLong(idx++);
                // A null SALESEMPLOYEE1_ID yields no Employee object, and the branch below relies
                // on that to decide whether to read or skip the next two columns.
                custAct.setSalesEmployee1(rs.wasNull()?null:new Employee(emplId));

                if(custAct.getSalesEmployee1() != null)
                {
                    custAct.getSalesEmployee1().setEmployeeNumber(rs.getLong(idx++));
                    custAct.getSalesEmployee1().setName(rs.getString(idx++));
                }
                else
                {
                    // When sales employee 1 is null its number and name columns are skipped, so
                    // idx still points at SALESEMPLOYEE2_ID; dropping these increments would
                    // misalign every later column.
                    idx++;
                    idx++;
                }
                
                
                ////// Load the Sales Employee 2 //////////////////////
                emplId = rs.getLong(idx++);
                custAct.setSalesEmployee2(rs.wasNull()?null:new Employee(emplId));

                if(custAct.getSalesEmployee2() != null)
                {
                    custAct.getSalesEmployee2().setEmployeeNumber(rs.getLong(idx++));
                    custAct.getSalesEmployee2().setName(rs.getString(idx++));
                }
                else
                {
                    // Same skip for sales employee 2: the two unread columns keep idx aligned with
                    // ACTIVITYREFERENCE.
                    idx++;
                    idx++;
                }
                
                custAct.setActivityReference(rs.getString(idx++));
                
                
                long internalProcessingBUID = rs.getLong(idx++);
                // The internal processing business unit is a left outer join, so its id may be
                // null; in that case the field is left unset.
                if (!rs.wasNull())
                {
                    BusinessUnit internalProcessingBU = new BusinessUnit(internalProcessingBUID);
                 
                    internalProcessingBU.setCode(rs.getString(idx++));
                    internalProcessingBU.setDescription(rs.getString(idx++));
                   
                    custAct.setInternalProcessingBU(internalProcessingBU);
                }
                else
                {
                    // Skips the code and description of the internal processing business unit when
                    // its id is null, keeping idx aligned with ALLOWALLINTERNALBU.
                    idx++;
                    idx++;
                }

                custAct.setAllowAllInternalBU("Y".equals(rs.getString(idx++)));
                
                // Plant departments are loaded per row only when both INTERNALCALC and BATCHJOB
                // modules are present; otherwise the list is left as it is.
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && 
                		systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB))
                {
                	custAct.setPlantDeptList(pdPlantDeptPerCustAct.getPlantDepartmentsPerCustAct(custAct));
                }				

                al.add(custAct);
                
            }
        }
        catch (Exception e)
        {
            // On failure the handler is called and the method returns al, which is still null if
            // the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }






	/**
	 * Remove the selected object(s).
	 * 
     * @param id
     * @param activity_id
     * @param processbusinessunit_id
	 * @throws ServerArchipelException
	 */
	public void removeCustomerActivities(long id, long activity_id, long processbusinessunit_id) throws ServerArchipelException
	{
        // The flag is read before the delete, because once the row is gone the previous
        // INCLUDENOTACTIVITYRELCHARGES value can no longer be looked up.
        boolean doActionsAfterRemove = isPreviousIncludeNotactivityRelCharges(id, activity_id, processbusinessunit_id);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			stmt = con.prepareStatement(REMOVE);

            stmt.setLong(1, id);
            stmt.setLong(2, activity_id);
            stmt.setLong(3, processbusinessunit_id);
			
			int rows = stmt.executeUpdate();
			// A delete that matches no row is reported as an SQLException with vendor code 1403
			// and passed to the exception handler.
			if (rows == 0)
				throw new SQLException("", "", 1403);
            
			// Only when the removed row had INCLUDENOTACTIVITYRELCHARGES = 'Y' is the flag handed
			// over to another activity of the same customer and business unit.
			if (doActionsAfterRemove)
			    actionsAfterRemovePO(id, processbusinessunit_id);
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}






    /**
     * @param id
     * @param activity_id
     * @param processbusinessunit_id
     * @return
     * @throws ServerArchipelException
     */
    public boolean isPreviousIncludeNotactivityRelCharges(long id, long activity_id, long processbusinessunit_id) throws ServerArchipelException
    {
        // The three ids are longs concatenated into the SQL, so only digits enter the statement
        // text.
        String sql = 
		            " SELECT INCLUDENOTACTIVITYRELCHARGES " + 
		            " FROM CUSTOMERACTIVITIES " + 
		            " WHERE CUSTOMER_ID = " + id + 
		            " AND ACTIVITY_ID = " + activity_id + 
		            " AND PROCESSBUSINESSUNIT_ID = " + processbusinessunit_id;	
        
        // Returns false when no row matches or when the column holds anything other than 'Y'.
        return ("Y".equals( selectOneColumnGeneric(sql) ));
    }



    
    
    
    /**
     * @param id
     * @param processbusinessunit_id
     * @throws ServerArchipelException
     */
    public void actionsAfterRemovePO(long id, long processbusinessunit_id) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            // Sets the flag on the activity with the highest ACTIVITY_ID left for the customer and
            // process business unit; if none remain the subselect gives null and no row is
            // updated.
            String sqlStatement = 
                        " UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'Y'" +
                        "  WHERE CUSTOMER_ID = ? " +
                        "  AND PROCESSBUSINESSUNIT_ID = ? " +
                        "  AND ACTIVITY_ID = ( SELECT MAX(CA.ACTIVITY_ID) " +
                        "  FROM CUSTOMERACTIVITIES CA " +
                        "  WHERE CA.CUSTOMER_ID = ? " + 
                        "  AND CA.PROCESSBUSINESSUNIT_ID =? )";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, id);
            stmt.setLong(2, processbusinessunit_id);
            stmt.setLong(3, id);
            stmt.setLong(4, processbusinessunit_id);

            int rows = stmt.executeUpdate();

            logger.debug("UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'Y' for " + rows + " rows");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }



    
    
    
    @Override
    public String getDBColumnByProperty(String property) 
    {
        // Maps criteria property names to query columns. Names are case-sensitive, and the sales
        // employee keys are upper case while the others are lower case; an unknown name throws
        // IllegalArgumentException.
        if ("customer_id".equals(property))
            return "A.CUSTOMER_ID";
        else if ("activity_id".equals(property))
            return "A.ACTIVITY_ID";        
        else if ("processbusinessunit".equals(property))
            return "A.PROCESSBUSINESSUNIT_ID";
        else if ("invoicebusinessunit".equals(property))
            return "A.INVOICEBUSINESSUNIT_ID";
        else if (property.equals("cutoffdate"))
            return "A.CUTOFFDATE";
        else if (property.equals("finalinvoicecreated"))
            return "A.FINALINVOICECREATED";
        else if (property.equals("invoicefrequency_id"))
            return "A.INVOICEFREQUENCY_ID";  
        else if (property.equals("separateinvoice"))
            return "A.SEPARATEINVOICE"; 
        else if (property.equals("includenotactivityrelcharges"))
            return "A.INCLUDENOTACTIVITYRELCHARGES"; 
        else if (property.equals("includenotactivityrelcharges"))
            return "A.INCLUDENOTACTIVITYRELCHARGES"; 
        else if (property.equals("fromdateinadvance"))
            return "A.FROMDATEINADVANCE"; 
        else if (property.equals("todateinadvance"))
            return "A.TODATEINADVANCE"; 
        else if (property.equals("SALESEMPLOYEE1_ID"))
            return "A.SALESEMPLOYEE1_ID"; 
        else if (property.equals("SALESEMPLOYEE1_NUMBER"))
            return "E1.EMPLOYEENUMBER"; 
        else if (property.equals("SALESEMPLOYEE1_NAME"))
            return "E1.NAME"; 
        else if (property.equals("SALESEMPLOYEE2_ID"))
            return "A.SALESEMPLOYEE2_ID"; 
        else if (property.equals("SALESEMPLOYEE2_NUMBER"))
            return "E2.EMPLOYEENUMBER"; 
        else if (property.equals("SALESEMPLOYEE2_NAME"))
            return "E2.NAME"; 
        else         
            throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    
    
    
    
    
    
    /**
     * Loads the first CustomerActivity of a Customer, ordered by activity code.
     *
     * @param customerID
     *            The id of the {@link Customer} object.
     * @return The first {@link CustomerActivities} found, or null if none.
     * @throws ServerArchipelException
     */
    public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // Ordering by activity code decides which row counts as first; only that row is read.
            String sqlStatement = "select A.ACTIVITY_ID, A.PROCESSBUSINESSUNIT_ID" + (" from CUSTOMERACTIVITIES A, ACTIVITY B where A.ACTIVITY_ID = B.ACTIVITY_ID AND A.CUSTOMER_ID = ? ORDER BY B.CODE ");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (!rs.next())
                return null;
            
            CustomerActivities customerActivities = new CustomerActivities();

            customerActivities.setCustomer(new Customer(customerID));
            customerActivities.setActivity(new Activity(rs.getLong(1)));
            customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
            
            // Only the key fields are set here, and loadInfo fills in the rest of the object.
            loadInfo(customerActivities);

            return customerActivities;

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }


    
    
    
    /**
     * Loads the active activities of a customer. 
     *
     * @param customerID The id of the {@link Customer}.
     * @param languages 
     * @return The collection of {@link Activity} found.
     */
    public ArrayList<Activity> getAllActiveActivitiesPerCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList<Activity> al = new ArrayList<Activity>();

        try
        {
        	
            String sqlStatement = 
            			"select A.ACTIVITY_ID, B.CODE, " + 
            				    getCFsDescriptionSubSelectForWeb("A.ACTIVITY_ID", "ACTIVITY") + 
            				    " from CUSTOMERACTIVITIES A, ACTIVITY B" +
            				    " where A.ACTIVITY_ID = B.ACTIVITY_ID " + 
            				    "AND A.CUSTOMER_ID = ? " +
            				    "AND B.ACTIVE='Y' ORDER BY B.CODE ";
            
            stmt = con.prepareStatement(sqlStatement);
            
			// The description subselect holds the first two placeholders, so the two language ids
			// must be bound before the customer id.
			stmt.setLong(1, languages.getWebUserLanguageID());
			stmt.setLong(2, languages.getWebUserPlantLanguageID());
            stmt.setLong(3, customerID);
            
            rs = stmt.executeQuery();
            while (rs.next())
            {
                rs.getLong(1);
                Activity activity = new Activity(rs.getLong(1));

                activity.setCode(rs.getString(2));
                
                String description = rs.getString(3);
                // The description gets no language object and type 'X'; it was already resolved by
                // the subselect for the web user's languages.
                activity.addDescription(new DescriptionObject('X', null, description));
                al.add(activity);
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
     * Loads the active activities of a list of customers. 
     *
     * @param customerIDs The list of {@link Customer} IDs.
     * @param webLanguagesDTO 
     * @return The collection of {@link Activity} found.
     */
    public List<Activity> getAllActiveActivitiesPerCustomers(List<Long> customerIDs, WebLanguagesDTO webLanguagesDTO) 
    																	throws ServerArchipelException
    {
    	// A null or empty list returns early, because an empty IN () list is not valid SQL.
    	if (customerIDs == null || customerIDs.isEmpty())
    		return Collections.emptyList();
    	
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        

        try
        {
        	
            // distinct collapses an activity shared by several customers into one row.
            String sqlStatement = 
            			"select distinct A.ACTIVITY_ID, B.CODE, " + 
            				    getCFsDescriptionSubSelectForWeb("A.ACTIVITY_ID", "ACTIVITY") + 
            				    "  from CUSTOMERACTIVITIES A, ACTIVITY B" +
            				    " where A.ACTIVITY_ID = B.ACTIVITY_ID " + 
            				    "AND A.CUSTOMER_ID in (" + getParams(customerIDs.size()) + ") " +
            				    "AND B.ACTIVE='Y' ORDER BY B.CODE ";
            
            
    		// Bind order follows the SQL text: the two language ids from the description
    		// subselect, then one placeholder for each customer id, in list order.
    		int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            
			stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

			// A null element in customerIDs would throw on longValue; this is not caught, because
			// the catch below handles only SQLException.
			for (Long l:customerIDs)
				stmt.setLong(idx++, l.longValue());
            
            rs = stmt.executeQuery();
            List<Activity> al = new ArrayList<Activity>(rs.getFetchSize());
            while (rs.next())
            {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', null, rs.getString(3)));
                al.add(activity);
            }
            
            return al;
		} 
		catch (SQLException e) 
		{
			ExceptionHandlerServer.handle(e);
			// On an SQL error the caller gets an empty list, so no rows and a failed query look
			// the same.
			return Collections.emptyList();
		} 
		finally 
		{
            DbUtils.close(rs, stmt);
        }
    }

    
    
    
    
    
    
    /**
     * Loads all the activities of a customer. 
     *
     * @param customerID 
     * @return The collection of {@link Activity} found.
     */
    public List<Activity> getAllCustomerActivities(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Activity> al = null;

        try
        {
            String sqlStatement = "select A.ACTIVITY_ID, B.CODE, " + 
                                        getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY") + 
                                        " from CUSTOMERACTIVITIES A, ACTIVITY B" +
                                        " where A.ACTIVITY_ID = B.ACTIVITY_ID " + 
                                        "and A.CUSTOMER_ID = ? " +
                                        "ORDER BY B.CODE ";
            
            stmt = con.prepareStatement(sqlStatement);
            // The subselect placeholder comes first, so the session language id is bound before
            // the customer id.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, customerID);
            
            rs = stmt.executeQuery();
            al = new ArrayList<Activity>(rs.getFetchSize());
            
            while (rs.next())
            {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                al.add(activity);
            }
            
            return al;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been handled, so callers get null on failure instead
        // of an empty list.
        return null;
    }
    
}
