package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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

/**
 * This class is the persistance delegate of the ProductListPerCustomer class
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> 
{
	/**
	 * This must be set before the budget protection and scan checks are used, or they fail with a
	 * NullPointerException.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This must be set before any query that binds the getSizeStarID value.
	 */
	private PDSizeDefinition pdSizeDefinition;

	public double getSoilWeight (long customerID, long productID, long sizeID, long finishingMethID) throws ServerArchipelException
	{
		String sqlStatement = 
                          "\tSELECT PLPC.SOILWEIGHT\r\n" + 
                          "  FROM PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
                          " WHERE PLPC.PRODUCT_ID = ?\r\n" + 
                          "   AND PLPC.SIZEDEFINITION_ID = ?\r\n" + 
                          "   AND PLPC.FINISHINGMETHOD_ID = ?\r\n" + 
                          "   AND PLPC.CUSTOMER_ID = ? ";
                          
		PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
		try 
		{		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			stmt.setLong(3, finishingMethID);
			stmt.setLong(4, customerID);
			
			rs = stmt.executeQuery();
			// Only the first matching row is read. If several rows match, which one wins depends
			// on the database's row order.
			if (rs.next()) 
			{
		        // A NULL SOILWEIGHT reads as 0 through getDouble, which cannot be told apart from
		        // the no-row result below.
		        return rs.getDouble(1);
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
		// Reached when no row matches or after a handled error.
		return 0D;
	}

	public boolean isSterilizationRequired(long customerID, long productID, long sizeID, long finishingMethID, boolean treatmentsPerSubcontractorNotDefined) throws ServerArchipelException 
	{
		// The query text depends on the flag. When it is true, only rows without a
		// TREATMENTSPERSUBCONTRACTOR_ID match; when it is false, only rows with one match. The
		// size condition accepts the exact size or the ID returned by getSizeStarID.
		String sqlStatement = 
			  "   select PLPC.STERILISATIONREQUIRED " +
			  "     from PRODUCTLISTPERCUSTOMER PLPC " +
			  "    where PLPC.PRODUCT_ID = ? " +
			  "      and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = ?)" +
		      "      and PLPC.FINISHINGMETHOD_ID = ? " +
		      "      and PLPC.CUSTOMER_ID = ? " +
		      (treatmentsPerSubcontractorNotDefined ? 
		    	  "      and PLPC.TREATMENTSPERSUBCONTRACTOR_ID is null" :
		    	  "      and PLPC.TREATMENTSPERSUBCONTRACTOR_ID is not null");

		PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        long sizeStarID = pdSizeDefinition.getSizeStarID();
		try 
		{		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			// The second size placeholder gets the getSizeStarID value, so a row defined for that
			// size also qualifies when no exact size row exists. If both exist, the first row the
			// database returns decides.
			stmt.setLong(3, sizeStarID);
			stmt.setLong(4, finishingMethID);
			stmt.setLong(5, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) 
			{
		        // Only the exact string "Y" counts as required. NULL or any other value gives
		        // false, and so do no matching row and a handled error.
		        return "Y".equals(rs.getString(1));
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
		return false;
	}

	public boolean hasWashPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        boolean hasPrice = false;

        try 
        {
        	// The package function is called through dual so that its scalar result comes back as
        	// a one-row result set.
        	sqlStatement = "" + 
        			"select pack_price.Wash_Price_Display(?, ?, ?, ?) from dual";

        	stmt = con.prepareStatement(sqlStatement);
          	stmt.setLong(1, customerID);
          	stmt.setLong(2, productID);
          	stmt.setLong(3, sizeDefinitionID);
          	stmt.setLong(4, finishingMethodID);
          	rs = stmt.executeQuery();
          	if (rs.next()) 
            {
        		// read the value so that wasNull() reports on it
        		rs.getDouble(1);
        		// A price of 0 still counts as having a price. Only a NULL result from
        		// Wash_Price_Display counts as no price.
        		if (!rs.wasNull())
            	{
        			hasPrice = true;
            	}
            }
        }
        catch(SQLException e) 
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return hasPrice;	
	}

	public boolean useChippingRateExchangeCart(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException 
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        boolean useChippingRate = false;

        try 
        {
        	sqlStatement = "" + 
        			"select PLPC.USECHIPPINGRATEEXCHCART\r\n" + 
        			"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
        			" where PLPC.PRODUCT_ID = ?\r\n" + 
        			"   and PLPC.SIZEDEFINITION_ID = ?\r\n" + 
        			"   and PLPC.FINISHINGMETHOD_ID = ?\r\n" + 
        			"   and PLPC.CUSTOMER_ID = ?\r\n" +
        			"\t\tand PLPC.DATEACTIVE <= sysdate\r\n" + 
        			"   and PLPC.DATEINACTIVE > sysdate";

        	stmt = con.prepareStatement(sqlStatement);
          	stmt.setLong(1, productID);
          	stmt.setLong(2, sizeDefinitionID);
          	stmt.setLong(3, finishingMethodID);
          	stmt.setLong(4, customerID);
          	rs = stmt.executeQuery();
          	if (rs.next()) 
            {
          		// A NULL column reads as 0 through getInt, so only a stored 1 enables the chipping
          		// rate. No active row also gives false.
          		useChippingRate = rs.getInt(1) == 1;
            }
        }
        catch(SQLException e) 
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return useChippingRate;
        
	}

	public ProductListPerCustomer getAdditionalInfoForSoilTicket(long productID, long sizeID, long finishingMethID, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		ProductListPerCustomer plpc = null;
		try 
		{		
		  String sqlStatement = "" + 
		  		"  select PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" + 
		  		"       PLPC.CODEUNIQUELY, \n" + 
		  		"       P.PRODUCT_ID, \n" + 
		  		"       P.TYPEOFMERCHANDISE \n" + 
		  		"  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P \n" + 
		  		" where PLPC.PRODUCT_ID = P.PRODUCT_ID \n" + 
		  		"   and PLPC.PRODUCT_ID = ? \n" + 
		  		"   and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = ?) \n" + 
		  		"   and PLPC.FINISHINGMETHOD_ID = ? \n" + 
		  		"   and PLPC.CUSTOMER_ID = ? \n" + 
		  		"   and PLPC.DATEACTIVE <= ? \n" + 
		  		"   and PLPC.DATEINACTIVE >= ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  int index = 1;
		  stmt.setLong(index++, productID);
		  stmt.setLong(index++, sizeID);
		  // The third placeholder is the alternative size accepted by the (SIZEDEFINITION_ID = ?
		  // or ...) condition.
		  stmt.setLong(index++, getSpecialSizeID());
		  stmt.setLong(index++, finishingMethID);
		  stmt.setLong(index++, customerID);
		  // Both bounds use today's date and are inclusive (>= on DATEINACTIVE). Other methods
		  // here compare against sysdate with a strict > on DATEINACTIVE, so a row ending today
		  // matches here but not there.
		  stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		  stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		  rs = stmt.executeQuery();
		  if (rs.next())
		  {
			  index = 1;
			  // Columns are read in SELECT order, so the index must follow the column list above.
			  plpc = new ProductListPerCustomer(rs.getLong(index++));
			  plpc.setCodeUniquely("Y".equals(rs.getString(index++)));
			  plpc.setProduct(new Product (rs.getLong(index++)));
			  plpc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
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
		
		// Returns null when no active row matches or when an error was handled.
		return plpc;
	}

	private boolean hasBudgetProtection()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	}

	private boolean hasBudgetProtectionMLP()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTIONMLP);
	}
	
	private boolean hasSpecialResidentialScansWithINV()
	{
		// Only the exact module value "INV" enables this. A null value gives false.
		return "INV".equals(systemSettingsAndModulesMgr.getModuleValue(ABSModules.SPECIALRESIDENTIALSCANS));
	}
	
	public ProductListPerCustomer getPLPCForSpecialScanProduct (long customerID, long productID) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		try 
	    {		
	      String sqlStatement = 
			    	  "select PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
			    	+ "       PLPC.SIZEDEFINITION_ID,\n"
			    	+ "       PLPC.FINISHINGMETHOD_ID\n"
			    	+ "  from PRODUCTLISTPERCUSTOMER PLPC\n"
			    	+ " where PLPC.SIZEDEFINITION_ID <> ?\n"
			    	+ "   and PLPC.PRODUCT_ID = ?\n"
			    	+ "   and PLPC.CUSTOMER_ID = ?\n"
			    	+ "   and PLPC.DATEACTIVE <= ?\n"
			    	+ "   and PLPC.DATEINACTIVE > ?\n"
			    	+ " order by PLPC.PRODUCTLISTPERCUSTOMER_ID desc";
	      stmt = con.prepareStatement(sqlStatement);
	      int index = 1;
	      stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
	      stmt.setLong(index++, productID);
		  stmt.setLong(index++, customerID);
		  // One date is bound to both bounds. DATEINACTIVE is compared strictly, so a row ending
		  // today is not active.
		  Date date = Date.valueOf(LocalDate.now());
		  stmt.setDate(index++, date);
		  stmt.setDate(index++, date);
	      rs = stmt.executeQuery();
	      if (rs.next())
	      {
	    	  index = 1;
	    	  plpc = new ProductListPerCustomer(rs.getLong(index++));
	    	  plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
	    	  plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
	    	  // The customer and product are filled from the arguments, since the query does not
	    	  // select them.
	    	  plpc.setCustomerID(customerID);
	    	  plpc.setProduct(new Product(productID));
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
	    return plpc;
	}
	
	public ProductListPerCustomer getProductListPerCustomerForLA (long customerID, ProductListPerDistributionPoint plpd) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;

		try 
	    {		
	      // The subquery on CODE = '*' must return at most one row, or the database raises an
	      // error. No ORDER BY is given, so when both the exact size and the '*' size match,
	      // either row may be the one read.
	      String sqlStatement = " select PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
	      					 "        PLPC.CUSTOMCODE,\r\n" + 
	      					 "        PLPC.CUSTOMDESCRIPTION,\r\n" + 
	      					 "        PLPC.ONSITEINVENTORYCOUNT\r\n" + 
	      					 "   from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
	      					 "  where PLPC.CUSTOMER_ID = ?\r\n" + 
	      					 "    and PLPC.PRODUCT_ID = ?\r\n" + 
	      					 "    and (PLPC.SIZEDEFINITION_ID = ?\r\n" + 
	      					 "    or PLPC.SIZEDEFINITION_ID = (select SIZEDEFINITION_ID\r\n" + 
	      					 "                  \t\t\t\t\t        from SIZEDEFINITION\r\n" + 
	      					 "                  \t\t\t\t\t       where CODE = '*'))\r\n" + 
	      					 "    and PLPC.FINISHINGMETHOD_ID = ?\r\n"; 

	      stmt = con.prepareStatement(sqlStatement);
	      int index = 1;
		  stmt.setLong(index++, customerID);
		  // The product, size definition and finishing method of the distribution point line must
		  // be set; a null one fails here, and the handler receives the exception.
		  stmt.setLong(index++, plpd.getProduct().getID());
		  stmt.setLong(index++, plpd.getSizeDefinition().getID());
		  stmt.setLong(index++, plpd.getFinishingMethod().getID());
	      rs = stmt.executeQuery();
	      if (rs.next())
	      {
	    	  index = 1;
	    	  plpc = new ProductListPerCustomer(rs.getLong(index++));
	    	  plpc.setCustomCode(rs.getString(index++));
	    	  plpc.setCustomDescription(rs.getString(index++));
	    	  // Only "Y" sets on-site inventory counting. NULL and any other value give false.
	    	  plpc.setOnSiteInventoryCount("Y".equals(rs.getString(index++)));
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
	    // Returns null when no row matches, whether or not the row is currently active. This query
	    // applies no date filter.
	    return plpc;
	}
	
	public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductListPerCustomer> plpcList = new ArrayList<> ();
		try 
	    {	
		  // Rows whose product has typeofmerchandise below 5 are always listed. Rows equal to 5
		  // are listed only in two cases: a standard row (flag 1) when the client has no
		  // CLIENTPRODFINISHINGMETHOD entry for the product, or a non-standard row (flag 0) whose
		  // finishing method has such an entry. Rows above 5 are never listed. The literals are
		  // bound below in that order: 5, 5, 1, 0.
		  String sqlStatement = " select PLPC.PRODUCTLISTPERCUSTOMER_ID,"
					+ "       PLPC.PRODUCT_ID,"
					+ "       PLPC.SIZEDEFINITION_ID,"
					+ "       PLPC.FINISHINGMETHOD_ID"
					+ "  from PRODUCTLISTPERCUSTOMER PLPC "
					+ "join product p on p.product_id=plpc.product_id, CLIENT C "
					+ "where SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE"
					+ "   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID"
					+ "   and C.CLIENT_ID = ? "
					+ "   and (\r\n"
					+ "   p.typeofmerchandise < ? or \r\n"
					+ "   ( p.typeofmerchandise = ? and \r\n"
					+ "   ( ( PLPC.CLIENTFILTERSTANDARD = ? and not exists\r\n"
					+ "        (select 1\r\n"
					+ "            from CLIENTPRODFINISHINGMETHOD CPFM\r\n"
					+ "           where CPFM.PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
					+ "             and CPFM.CLIENT_ID = C.CLIENT_ID)) or\r\n"
					+ "       (PLPC.CLIENTFILTERSTANDARD = ? and exists\r\n"
					+ "        (select 1\r\n"
					+ "            from CLIENTPRODFINISHINGMETHOD CPFM\r\n"
					+ "           where CPFM.PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
					+ "             and CPFM.CLIENT_ID = C.CLIENT_ID\r\n"
					+ "             and CPFM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID))\r\n"
					+ "             ) )\r\n" 
					+ "   )";
			
		  stmt = con.prepareStatement(sqlStatement);
		  int index = 1;
		  stmt.setLong(index++, clientID);
		  // These four binds must stay aligned with the placeholders in the typeofmerchandise and
		  // CLIENTFILTERSTANDARD conditions above.
		  stmt.setInt(index++, 5);
		  stmt.setInt(index++, 5);
		  stmt.setInt(index++, 1);
		  stmt.setInt(index++, 0);
		  rs = stmt.executeQuery();
      	  while(rs.next()) 
      	  {
      		index = 1;
      		ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
      		plpc.setProduct(new Product(rs.getLong(index++)));
      		plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      		plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
      		plpcList.add(plpc);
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
	    return plpcList;
	}

	public long getExistingStandardProduct (long customerID, long productID) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
	    {		
	      String sqlStatement = " select PLPC.PRODUCTLISTPERCUSTOMER_ID, nvl (crs.ClientFilterAssignProduct, 0) \r\n" + 
	    		                 "   from PRODUCTLISTPERCUSTOMER PLPC left outer join CustomerResidentialSettings crs on crs.customer_id = plpc.customer_id \r\n" + 
	    		                 "  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)" + 
	    		                 "    and PLPC.CUSTOMER_ID = ?\r\n" + 
	    		                 "    and PLPC.PRODUCT_ID = ?\r\n" + 
	    		                 "    and PLPC.CLIENTFILTERSTANDARD = ? ";

	      stmt = con.prepareStatement(sqlStatement);
	      int index = 1;
		  stmt.setLong(index++, customerID);
		  stmt.setLong(index++, productID);
		  // Restricts the lookup to the standard row (flag 1). The first row returned is used.
		  stmt.setInt(index++, 1);
	      rs = stmt.executeQuery();
	      // The second column is the customer's ClientFilterAssignProduct setting, read as 0 when
	      // the customer has no CustomerResidentialSettings row. The standard row's ID is returned
	      // only when that setting equals 2. Any other setting, no matching row, or a handled
	      // error gives -1.
	      if (rs.next() && rs.getLong(2) == 2)
	      {
	    	  return rs.getLong(1);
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
	    return -1;
	}

	public void removeStandardFromProduct(long plpcID) throws ServerArchipelException 
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try 
	    {		
		   // Clears the standard flag (sets it to 0) and stamps the current session user and local
		   // time on the row. No check is made that the ID exists; an unknown ID updates nothing.
		   String sqlStatement = "  update PRODUCTLISTPERCUSTOMER PLPC" +
				                 "   SET PLPC.CLIENTFILTERSTANDARD = ? , PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ?\n" +
		                         " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

		   stmt = con.prepareStatement(sqlStatement);
		   stmt.setInt(1, 0);
		   stmt.setLong(2, getSession().getSysUserProfile().getID());
		   stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		   stmt.setLong(4, plpcID);
		   stmt.executeUpdate();		   
	    }
	    catch(Exception e) 
	    {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally 
	    {
	      DbUtils.close(stmt);
	    }      	
	}

	public long getStandardFinishingMethodForCustomer (long customerID, long productID) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
	    {		
	      // Only active rows flagged as standard (1) are considered. If more than one exists, the
	      // first row returned is used.
	      String sqlStatement = " select PLPC.FINISHINGMETHOD_ID\n" + 
	                            "   from PRODUCTLISTPERCUSTOMER PLPC\n" +
	    		                "  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)\n" + 
	    		                "\t\t and PLPC.CUSTOMER_ID = ?\n" + 
	    		                "    and PLPC.PRODUCT_ID = ?\n" + 
	    		                "    and PLPC.CLIENTFILTERSTANDARD = ? ";

	      stmt = con.prepareStatement(sqlStatement);
	      int index = 1;
		  stmt.setLong(index++, customerID);
		  stmt.setLong(index++, productID);
		  stmt.setInt(index++, 1);
	      rs = stmt.executeQuery();
	      if (rs.next())
	      {
	    	  return rs.getLong(1);
	      }
	      else
	      {
	    	  // This exception is thrown inside the try, so the catch below receives it and passes
	    	  // it to ExceptionHandlerServer.handle like any other failure. The final return of -1
	    	  // is reached only if that handler returns normally.
	    	  throw new ServerArchipelException(getResourceBundle("ProductListPerCustomer_Res").getString("msgNotExistsStandardFM"), "");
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
	    return -1;
	}
	
	public long getSingleNotStandardProductFinishingMethod(long customerID, long productID) throws ServerArchipelException 
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		// Despite its name, this holds a FINISHINGMETHOD_ID, not a PRODUCTLISTPERCUSTOMER_ID. The
		// method returns -1 when there is no active non-standard row, 0 when there are two or
		// more, and otherwise the single row's finishing method.
		long plpcID = -1;
		try 
	    {		
	      // rownum < 3 fetches at most two rows, which is enough to tell "exactly one" from "more
	      // than one" without reading every non-standard row.
	      String sqlStatement = " select PLPC.FINISHINGMETHOD_ID \r\n" + 
	        		                 "   from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
	        		                 "  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)" + 
	        		                 "    and PLPC.CUSTOMER_ID = ?\r\n" + 
	        		                 "    and PLPC.PRODUCT_ID = ?\r\n" + 
	        		                 "    and PLPC.CLIENTFILTERSTANDARD = ? " +
	    		                     "\t\t and rownum < 3";

	      stmt = con.prepareStatement(sqlStatement);
	      int index = 1;
		  stmt.setLong(index++, customerID);
		  stmt.setLong(index++, productID);
		  // Flag 0 selects the non-standard rows only.
		  stmt.setInt(index++, 0);
	      rs = stmt.executeQuery();
	      if (rs.next())
	      {
	    	  plpcID = rs.getLong(1);
	      }
	      // a second row means there is no single non-standard finishing method
	      if (rs.next())
	      {
	    	  plpcID = 0;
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
	    return plpcID;
	}

	public void updateStandardForProduct(long plpcID) throws ServerArchipelException  
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
	    try 
	    {		
		   // Sets the standard flag to 1 with the same user and timestamp stamping. Nothing here
		   // clears the flag on other rows of the same customer and product, so a caller that
		   // wants a single standard row must call removeStandardFromProduct first.
		   String sqlStatement = "  update PRODUCTLISTPERCUSTOMER PLPC" +
				                 "   SET PLPC.CLIENTFILTERSTANDARD = ? , PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ?\n" +
		                         " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

		   stmt = con.prepareStatement(sqlStatement);
		   stmt.setInt(1, 1);
		   stmt.setLong(2, getSession().getSysUserProfile().getID());
		   stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		   stmt.setLong(4, plpcID);
		   stmt.executeUpdate();		   
	    }
	    catch(Exception e) 
	    {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally 
	    {
	      DbUtils.close(stmt);
	    }      	
	}

	public long getStandardFinishingMethodForClient(long clientID, long productID) throws ServerArchipelException 
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
	    {		
	      // The customer is resolved through CLIENT, so a client ID with no CLIENT row gives no
	      // result and leads to the not-found exception.
	      String sqlStatement = " select PLPC.FINISHINGMETHOD_ID\n" + 
	                            "   from PRODUCTLISTPERCUSTOMER PLPC, CLIENT C\n" +
	    		                "  where (SYSDATE BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE)\n" + 
	    		                "\t\t and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
	    		                "    and C.CLIENT_ID = ?\n" + 
	    		                "    and PLPC.PRODUCT_ID = ?\n" + 
	    		                "    and PLPC.CLIENTFILTERSTANDARD = ? ";

	      stmt = con.prepareStatement(sqlStatement);
	      int index = 1;
		  stmt.setLong(index++, clientID);
		  stmt.setLong(index++, productID);
		  stmt.setInt(index++, 1);
	      rs = stmt.executeQuery();
	      if (rs.next())
	      {
	    	  return rs.getLong(1);
	      }
	      else
	      {
	    	  // Like the customer variant, this is caught by the catch below. The -1 after the
	    	  // finally block is reached only if the handler does not rethrow.
	    	  throw new ServerArchipelException(getResourceBundle("ProductListPerCustomer_Res").getString("msgNotExistsStandardFM"), "");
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
	    return -1;
	}
}
