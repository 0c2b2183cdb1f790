package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities>
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDBusinessUnitActivities pdBusinessUnitActivities;

	
	public int addNotDefinedCustActiv(long productGroupID, long activID, long prevActivID) throws ServerArchipelException
	{
		int processStatus = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCustActiv = null;
		ResultSet rs = null;
		ResultSet rsCustActiv = null;
		try
		{
			String sqlStatement = "select PGC.CUSTOMER_ID, CA.ACTIVITY_ID \n" +
	                "   from  PRODUCTGROUPPERCUSTOMER PGC\n" +
	                "   LEFT OUTER JOIN \n" +
	                "        CUSTOMERACTIVITIES CA ON PGC.CUSTOMER_ID = CA.CUSTOMER_ID AND CA.ACTIVITY_ID = ? \n" +
	                "   where PGC.PRODUCTGROUP_ID = ? and nvl(ca.activity_id, 0) = 0  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activID);
			stmt.setLong(2, productGroupID);
			rs = stmt.executeQuery();
			
			String sqlStatementCUSTACTIV = "select processbusinessunit_id from customeractivities ca where ca.activity_id = ? and ca.customer_id = ?   ";
			stmtCustActiv = con.prepareStatement(sqlStatementCUSTACTIV);
			// prevActivID is bound once. Only the customer parameter changes per row.
			stmtCustActiv.setLong(1, prevActivID);
						
			// The outer query lists customers of the product group that have no CUSTOMERACTIVITIES
			// row for activID yet. The LEFT JOIN plus the nvl filter keeps only the missing ones.
			while (rs.next())
			{
				long custID = rs.getLong(1);
				// The value is read only so that wasNull can test whether the join found no row.
				rs.getLong(2);
				if (rs.wasNull())
				{
					stmtCustActiv.setLong(2, custID);
					// Closes the previous customer's result set before the statement is executed
					// again.
					if (rsCustActiv != null)
						rsCustActiv.close();
					
					rsCustActiv = stmtCustActiv.executeQuery();
					while (rsCustActiv.next())
					{
						/** Check if activity is defined for BU !
						 * Otherwise ask for new definition in old activity */
						if (!pdBusinessUnitActivities.existsBUActivityForBUandActivity(rsCustActiv.getLong(1), activID))
						{
							/** Report that activity is in old BU, that is not defined for new Act */
							return 2;
						}
						
						// Copies the row of the previous activity, including its other loaded
						// fields, and stores it again under activID.
						CustomerActivities caOldActiv = new CustomerActivities();
						caOldActiv.setActivity(new Activity(prevActivID));
						caOldActiv.setCustomer(new Customer(custID));
						caOldActiv.setProcessBusinessUnit(new BusinessUnit(rsCustActiv.getLong(1)));
						load(caOldActiv);
						caOldActiv.setActivity(new Activity(activID));
						
						try
						{
							// Status 1 is set before create. A failing create is only logged, so 1
							// can be returned even if every create failed.
							processStatus = 1; // update is correct!
							create(caOldActiv);
						}
						catch (Exception e)
						{
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
					}
				}
			}
			return processStatus;
		}
		catch (Exception e)
		{
			// 3 means an unexpected error, 1 means at least one copy was attempted, and 0 means
			// nothing was copied.
			processStatus = 3; // Oooops! Exception !!!
			ExceptionHandlerServer.handle(e);
			return processStatus;
		}
		finally
		{
			DbUtils.close(rs, stmt);
			DbUtils.close(rsCustActiv, stmtCustActiv);
		}
	}

	public void updateInvoiceFrequencyForCustomer(long customerID, long invoiceFrequencyID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE CUSTOMERACTIVITIES "
					+ "    SET INVOICEFREQUENCY_ID = ?, "
					+"SYSTEMUSER_ID = ?,  TIMESTAMP = ? "
					+ "  WHERE CUSTOMER_ID = ? "
					+ "    AND INVOICEFREQUENCY_ID <> ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceFrequencyID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, invoiceFrequencyID);
			stmt.executeUpdate();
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
	 * Combinable only when no other row of the customer shares the invoice BU and frequency, has a
	 * different cut-off date and is not invoiced separately. The row for the given process BU and
	 * activity is excluded.
	 */
	public boolean isActivitiyPerCustomerCombinable(long customerID,
			long processBusinessUnitID, long activityID, long invoiceBUId,
			long invoiceFrequencyID, Date cutOffDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = " SELECT COUNT(A.ACTIVITY_ID) "
					+ "FROM CUSTOMERACTIVITIES A "
					+ " WHERE A.CUSTOMER_ID = ? "
					// Other combinations in activity should be from the same invoice businessunit
					+ " AND A.INVOICEBUSINESSUNIT_ID = ? "
					// Other combinations in activity should have the same invoice frequency
					+ "AND A.INVOICEFREQUENCY_ID = ? "
					+ "AND A.CUTOFFDATE <> ? "
					// And this one should not exist in the combinations registered
				    + " AND (A.CUSTOMER_ID, A.PROCESSBUSINESSUNIT_ID, A.ACTIVITY_ID) NOT IN "
				    + "   ( SELECT CA.CUSTOMER_ID, CA.PROCESSBUSINESSUNIT_ID, CA.ACTIVITY_ID FROM CUSTOMERACTIVITIES CA "
				    + "     WHERE CA.CUSTOMER_ID = ? "
				    + "     AND CA.PROCESSBUSINESSUNIT_ID = ? "
				    + "     AND  CA.ACTIVITY_ID = ? ) "
				    // And only activities not registered for separate invoices
				    + "     AND A.SEPARATEINVOICE='N' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceBUId);
			stmt.setLong(3, invoiceFrequencyID);
			stmt.setDate(4, cutOffDate);
			stmt.setLong(5, customerID);
			stmt.setLong(6, processBusinessUnitID);
			stmt.setLong(7, activityID);
			rs = stmt.executeQuery();
			// COUNT always returns one row, so this branch is only a guard.
			if (!rs.next())
				return false;

			return (rs.getInt(1) == 0);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Any handled error makes the answer false.
		return false;
	}
	
	
	public InvoiceFrequency getDefaultInvoiceFrequency(Connection conn, long customerID) throws ServerArchipelException
	{
		String sql = " SELECT C.INVOICEFREQUENCY_ID "
				+ "FROM CUSTOMER C "
				+ "WHERE C.CUSTOMER_ID = " + customerID;
		// A missing value gives -1. Frequencies 0 and 200 are not used directly and are replaced
		// by the lowest frequency of the plant for document type 1, if the plant has one.
		long invoiceFrequencyID = ABSNumberUtils.toInt(selectOneColumnGeneric(conn, sql), -1);
		if (invoiceFrequencyID == 0 || invoiceFrequencyID == 200)
		{
			sql = "SELECT MIN(PIF.INVOICEFREQUENCY_ID) "
					+ "FROM PLANTINVOICEFREQUENCY PIF "
					+ " WHERE PLANT_ID= " + getSession().getCurrentBusinessUnit().getPlant().getID()
					+ " AND PIF.DOCUMENTTYPE =  1 AND PIF.INVOICEFREQUENCY_ID <> 0 AND PIF.INVOICEFREQUENCY_ID <> 200";
			long plantInvoiceFrequencyID = ABSNumberUtils.toInt(selectOneColumnGeneric(conn, sql), -1);
			// If the plant has no usable frequency, the customer's 0 or 200 is kept.
			invoiceFrequencyID = (plantInvoiceFrequencyID > -1 ? plantInvoiceFrequencyID: invoiceFrequencyID);
		}
		// Returns null only when the customer row has no frequency.
		if (invoiceFrequencyID > -1)
			return new InvoiceFrequency(invoiceFrequencyID);
		else
			return null;
	}
	
	public Date getDefaultCutOffDate(long customerID, long businessUnitID) throws ServerArchipelException
	{
		boolean hasInvoicePerActivity = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
		try
		{
			if (hasInvoicePerActivity)
			{
				// Only the first activity found is used, so its cut-off date becomes the default
				// for the customer and BU.
				ArrayList al = getAllActivitiesInvoicedByBU(customerID, businessUnitID, false);
				if (al!=null && !al.isEmpty())
				{
					for (Iterator it = al.iterator(); it.hasNext();)
					{
						CustomerActivities ca = (CustomerActivities) it.next();
						return ca.getCutOffDate();
					}	
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// The fallback is yesterday, used when the module is off, no activity exists, or an error
		// occurred.
		return ABSDateUtils.getDatePlusDays(java.sql.Date.valueOf(LocalDate.now()),-1);
	}
	
	public boolean isDefinedCustomerActivityPerPlant(long custId, long activityId, long prBUID, long plantID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// A value of 0 or less for activityId or prBUID leaves that condition out. The
			// parameter indexes below follow the same tests, so the two must change together.
			String sqlStatement = 
				"select 1\n" +
				"  from CUSTOMERACTIVITIES CA\n" +
				"  join BUSINESSUNIT BU\n" +
				"    on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
				" where CA.CUSTOMER_ID = ?\n" +
				((activityId > 0)? "   and CA.ACTIVITY_ID = ?\n" : "" ) +
				"   and BU.PLANT_ID = ?\n " +
				((prBUID > 0)? "   and CA.PROCESSBUSINESSUNIT_ID <> ? " : "" );
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0)
				stmt.setLong(idx++, activityId);
			stmt.setLong(idx++, plantID);
			if (prBUID > 0)
				stmt.setLong(idx++, prBUID);

			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * When checkDefaultBU is set, the row must also involve the session's current BU as process,
	 * internal or invoice BU.
	 */
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, boolean checkDefaultBU) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long currentBUID = getSession().getCurrentBusinessUnit().getID();

		try
		{
			String sqlStatement = 
				"select 1 from CUSTOMERACTIVITIES \n" +
				" where customer_id = ? \n" +
				((activityId > 0)? "   and activity_id = ? \n" : "" ) +
				"   and processbusinessunit_id = ? \n" +
				((intBUId > 0)? "   and internalprocessingbu_id = ? \n" : "" ) +
				((checkDefaultBU)? " and (processbusinessunit_id = ? or internalprocessingbu_id = ? or invoicebusinessunit_id = ?) " : "" );
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0)
				stmt.setLong(idx++, activityId);

			stmt.setLong(idx++, prBUId);
			if (intBUId > 0)
				stmt.setLong(idx++, intBUId);
			
			if (checkDefaultBU)
			{
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * intBUId and invBUId of 0 or less mean any value. prBUId is always required.
	 */
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, long invBUId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = 
				"select 1 from CUSTOMERACTIVITIES " +
				" where customer_id = ? " + 
				((activityId > 0)? "   and activity_id = ? " : "" ) +
				"   and processbusinessunit_id = ? " +
				((intBUId > 0)? "   and internalprocessingbu_id = ? " : "" ) +
				((invBUId > 0)? "   and invoicebusinessunit_id = ? " : "" );
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0)
				stmt.setLong(idx++, activityId);

			stmt.setLong(idx++, prBUId);
			if (intBUId > 0)
				stmt.setLong(idx++, intBUId);
			if (invBUId > 0)
				stmt.setLong(idx++, invBUId);

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True when the activity of the customer is invoiced by some BU other than invBUID. A prBUID
	 * of -1 skips excluding that process BU.
	 */
	public boolean isInvoicedIntoOneInvBU(long custId, long activityId, long invBUID, long prBUID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = 
				"  select CA.customer_id from CUSTOMERACTIVITIES CA" +
				"    where CA.customer_id = ?" +
				"    and CA.activity_id = ?" +
				"    and CA.invoicebusinessunit_id <> ? ";
				// Only -1 disables this filter. Unlike the methods above, 0 would still be bound.
				if(prBUID != -1)
					sqlStatement += " and CA.PROCESSBUSINESSUNIT_ID <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custId);
			stmt.setLong(2, activityId);
			stmt.setLong(3, invBUID);
			if(prBUID != -1)
				stmt.setLong(4, prBUID);
			
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	// Updates the customers in batches of up to 900 ids per IN list
	public void updateCustomerActivities(ArrayList customersIDs, java.sql.Date invoiceDate, long currentBU_ID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			if(customersIDs!= null && !customersIDs.isEmpty())
			{	
				String sqlStatement1 = "update customeractivities cua set cua.cutoffdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
				"where cua.invoicebusinessunit_id = ? and cua.cutoffdate <= ? and " +
				"      cua.customer_id in (? ";
		
				String sqlStatement = null;	
				Iterator itVar = customersIDs.iterator();
				Iterator itValue = customersIDs.iterator();
			
				// Runs size/900 + 1 rounds, and each round binds at most 900 ids. For example,
				// 1800 ids give three rounds of 900, 900 and 0, and the third round returns at
				// once because itVar has no element left. Oracle limits an IN list to 1000 items.
				for (int k = 0; k <= (customersIDs.size()/900); k++)
				{
					sqlStatement = sqlStatement1;
					// itVar only counts placeholders and itValue only binds values. Both walk the
					// same list in step, so the placeholder count and the bound id count always
					// match.
					if (!itVar.hasNext())
						return;
					itVar.next();
					int j=1;
					StringBuilder sb = new StringBuilder(sqlStatement);
					while (itVar.hasNext() && j<900)
					{
						itVar.next();
						ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{",?"});
						j++;
					}
		
					ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{")"});
					sqlStatement = sb.toString();
					logger.debug("sqlStatement = " + sqlStatement);
		
					stmt = con.prepareStatement(sqlStatement);
					stmt.setDate(1, invoiceDate);
					stmt.setLong(2, getSysUserID());
					stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(4, currentBU_ID);
					stmt.setDate(5, invoiceDate);
					// Customer ids start at parameter 6, after the five fixed parameters of the
					// SET and WHERE clauses. Each element must be a Long, or the cast throws and
					// the whole call fails as ServerArchipelException.
					int i = 6;
					for (j = 0; (itValue.hasNext()) && (j<900); j++)
					{
						long customerID = ((Long) itValue.next()).longValue();
						stmt.setLong(i, customerID);
						i++;
					}
					stmt.executeUpdate();
					// Closes each round's statement before the next prepare. The finally block
					// only closes the last one.
					stmt.close();
				}
			}
		}
		catch (Exception e)
		{
			// Unlike the other methods here, failures are rethrown, so a caller sees an error even
			// if some batches already ran.
			throw new ServerArchipelException(e.getMessage(), e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * This method is used by Print queue
	 * It is needed to know with which Invoice BU the customer is invoiced (for residential waste invoices),
	 * in the case when we have several enlistments, invoiced from different invoice BU-s. In that case we should
	 * print the residential labels only for enlistments, that belong to the BU, invoiced with minimum invoice BU code !
	 */
  	public long getInvoicedBUForPrintQueueResidentialLabels(long customerID, long processBusinessUnitID)
  	throws ServerArchipelException
  	{
		long invoicedBusinessUnitID = -1;

		String sqlString = " select min(A.INVOICEBUSINESSUNIT_ID) " +
				" from CUSTOMERACTIVITIES A " +
				" WHERE 1 = 1 ";
		
		SelectionCriteria sc = new SelectionCriteria();
		// The smallest invoice BU id is taken for the customer and process BU. It is -1 when no
		// row exists.
		sc.addCondition("A.CUSTOMER_ID ", 1, Long.valueOf(customerID), 9);
		sc.addCondition("A.PROCESSBUSINESSUNIT_ID ", 1, Long.valueOf(processBusinessUnitID), 9);

		// toInt narrows the id to an int before it is returned as long.
		invoicedBusinessUnitID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
    	return invoicedBusinessUnitID;
  	}
  	
  	public long getProcessBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException
  	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  		long result = -1;
  		try
  		{
  			stmt = con.prepareStatement("select ca.processbusinessunit_id from weighingcategory w, customeractivities ca " +
  									    "where w.activity_id = ca.activity_id and " +
  										"     ca.customer_id = ? and " +
  										"     w.weighingcategory_id = ?");
  			stmt.setLong(1, customerID);
  			stmt.setLong(2, weighingCategoryID);
  			rs = stmt.executeQuery();
  			// If several activities match, only the first row returned is used. The order is not
  			// defined.
  			if (rs.next())
  				result = rs.getLong(1);
  		}
  		catch (Exception e)
  		{
  			ExceptionHandlerServer.handle(e);
  			return result;
  		}
  		finally
  		{
  			DbUtils.close(rs, stmt);
  		}
  		return result;
  	}

  	public boolean isInvoicedByDifferentBU(long custId, long invBUID) throws ServerArchipelException
  	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  		try
  		{
  			String sqlStatement = "select 1 from customeractivities ca where ca.customer_id = ? and ca.invoicebusinessunit_id <> ? ";
  			stmt = con.prepareStatement(sqlStatement);
  			stmt.setLong(1, custId);
  			stmt.setLong(2, invBUID);
  			rs = stmt.executeQuery();
  			if (!rs.next())
  				return false;
  			return true;
  		}
  		catch (Exception e)
  		{
  			ExceptionHandlerServer.handle(e);
  		}
  		finally
  		{
  			DbUtils.close(rs, stmt);
  		}
  		return false;
  	}
  	
  	public CustomerActivities getCustomerActivityIncludeNotRelated(long customerID) throws ServerArchipelException
  	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
  		try
  		{
  			String sqlStatement = "select activity_id, processbusinessunit_id  from CUSTOMERACTIVITIES  where customer_id = ? and INCLUDENOTACTIVITYRELCHARGES = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
  			stmt.setLong(1, customerID);
  			rs = stmt.executeQuery();
  		    // Only the first row flagged INCLUDENOTACTIVITYRELCHARGES = 'Y' is returned. Null
  		    // means there is no such row or an error was handled.
  		    if (!rs.next())
  		        return null;
  		    
		    CustomerActivities customerActivities = new CustomerActivities();
		    customerActivities.setCustomer(new Customer(customerID));
		    customerActivities.setActivity(new Activity(rs.getLong(1)));
		    customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
		    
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
	
	
	public BusinessUnit getInternalBUForProduct(long customerID, long productID) throws ServerArchipelException
	{
		// -1 is passed for the third argument of the overload.
		return getInternalBUForProduct(customerID, productID, -1);
	}
}
