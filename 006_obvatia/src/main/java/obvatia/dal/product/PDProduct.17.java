package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
	private PDProductGroupPerCustomer			pdProductGroupPerCustomer;

	public void createOrStoreEmblemProduct(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
		EmblemProduct eProduct = (EmblemProduct)obj;

		PreparedStatement stmt = null;
		int index = 1;
		try
		{
			// createOrStore true inserts a new row and false updates the existing one. PRODUCT_ID
			// is the first parameter in the insert and the last in the update, so the running
			// index keeps every later value at the right position in both statements.
			stmt = conn.prepareStatement(createOrStore ? 

												 "insert into EMBLEMPRODUCT" +
												 "(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) " +
												 " values (?, ?, ?, ?, ?, ?, ?)" : 
												 
												 "update EMBLEMPRODUCT " +
												 " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?, " +
												 "     BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
												 " where PRODUCT_ID = ?");		

			// The insert binds the product id first. The update binds it last, after the
			// timestamp.
			if (createOrStore)
				stmt.setLong(index++, eProduct.getID());		
			
			stmt.setInt(index++, eProduct.getEmblemType());		
			
			// A missing font, text color or border color is stored as SQL NULL rather than as an
			// id. Each branch still advances the index exactly once.
			if (eProduct.getFont() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, eProduct.getFont().getID());		
			
			if (eProduct.getTextColor() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, eProduct.getTextColor().getID());		

			if (eProduct.getBorderColor() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, eProduct.getBorderColor().getID());		
			
			stmt.setLong(index++, sysUserID);		
			// The timestamp comes from the application server's local clock, not from the
			// database.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					
			if (!createOrStore)
				stmt.setLong(index++, eProduct.getID());		
			
			stmt.executeUpdate();
		}
		finally{
			DbUtils.close(stmt);
		}
	
	}
	
	public void removeEmblemProduct(Connection conn, PersistentObject obj) throws Exception {
		EmblemProduct eProduct = (EmblemProduct)obj;
		
		// The text color id is read before any delete runs.
		long textColorID = eProduct.getTextColor() == null ? -1L : eProduct.getTextColor().getID();

		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("delete from EMBLEMPRODUCT where PRODUCT_ID = ?");		
			stmt.setLong(1, eProduct.getID());		
			stmt.executeUpdate();
			
			// delete also the text color of the emblem, if it has one
			if (eProduct.getTextColor() != null)
			{
				// The first statement is closed before the variable is reused, because the finally
				// block only closes the statement held last.
				stmt.close();
				stmt = conn.prepareStatement("delete from color where color_id = ?");
				stmt.setLong(1, textColorID);		
				stmt.executeUpdate();
			}
		}
		finally{
			DbUtils.close(stmt);
		}
	
	}

	/**
	 * When a product has moved to another product group, customers who have the product in their
	 * product list are given a row in the new group. If the group's activity changed, their
	 * customer activities are copied from the old activity to the new one.
	 */
	protected void createPgpcAndCustomerActivities(Product product) throws ServerArchipelException
	{
		getSession().getSysUserProfile().getObjectID();
		
		long newPGID = product.getProductGroup().getID();
		long newActivityID = -1;
		long oldActivityID = -1;
		long oldPGID = -1; 

		// haal zowel oude PG id als oude activity id op , omdat dat altijd bij elkaar horen
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = Transaction.getConnection();
			// en query om oude PG id op te halen uit PRODUCT
			String sqlStatement = 						 
				" SELECT PG.PRODUCTGROUP_ID, PG.ACTIVITY_ID " +               
				" from PRODUCT, PRODUCTGROUP PG " +                                
				" WHERE PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID" ;    
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			
			// If the product row is not found, oldPGID stays -1. The work then goes on unless the
			// new group id is also -1.
			if(rs.next())
			{
				oldPGID = rs.getLong(1);
				oldActivityID = rs.getLong(2);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// The product group did not change, so there is nothing to synchronise.
			if (oldPGID == newPGID)
				return;
			
			// haal het nieuwe activity id op
			sqlStatement = " select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?"; 
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, newPGID);	
			rs = stmt.executeQuery();
			
			// If the new group has no row, newActivityID stays -1, which always differs from any
			// real old activity.
			if(rs.next())
			{
				newActivityID = rs.getLong(1);
			}
			DbUtils.close(rs, stmt);

			// lees alle PGPC behorende tot oude pg en niet tot nieuwe, en die een product bevatten (met ofwel product_id =, of parentproduct)
			sqlStatement = "select PGPC.CUSTOMER_ID" +
                           "  from PRODUCTGROUPPERCUSTOMER PGPC" +
                           " where PGPC.PRODUCTGROUP_ID = ?" +
                           "   and not exists (select X.PRODUCTGROUP_ID" +
                           "                     from PRODUCTGROUPPERCUSTOMER X" +
                           "                    where X.PRODUCTGROUP_ID = ?" +
                           "                      and X.CUSTOMER_ID = PGPC.CUSTOMER_ID)" +
                           "   and exists (select distinct X.PRODUCT_ID" +
                           "                 from PRODUCTLISTPERCUSTOMER X" +
                           "                where X.CUSTOMER_ID = PGPC.CUSTOMER_ID" +
                           "                  and (X.PRODUCT_ID = ? or exists (select PRODUCT_ID" +
                           "                                                     from PRODUCT" +
                           "                                                    where PARENTPRODUCT_ID = ?" +
                           "                                                      and PRODUCT_ID != PARENTPRODUCT_ID)))" ;
			// Parameters: 1 is the old group, 2 is the new group that the customer must not have
			// yet, and 3 and 4 are the product id, matched directly or as a parent product.
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, oldPGID);	
			stmt.setLong(2, newPGID);	
			stmt.setLong(3, product.getID());
			stmt.setLong(4, product.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				long customerID = rs.getLong(1);

				// klant bestaat al in nieuwe PG
				if (pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPGID, customerID))
					continue;
					
				ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
				pg.setProductGroup(new ProductGroup(newPGID));
				pg.setCustomer(new Customer(customerID));
				// Rows created in the new group always start active.
				pg.setActive(true);
				try  // an error here is only logged, the remaining customers are still processed
				{
					genericCreate(pg, false);
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() + " " + newPGID + "/" + customerID);
				}
			}
			DbUtils.close(rs, stmt);

			
			// nu ook customerActivities synchroniseren als activity is gewijzigd
			// haal per klant in de nieuwe PG de gegevens binnen de oude activity op
			if (oldActivityID != newActivityID)
			{		
				// This takes the business units, cut-off date and invoice frequency from the
				// customer's old activity. It selects only customers in the new group that do not
				// yet have the new activity, and whose process business unit also supports the new
				// activity.
				sqlStatement = "select  newPGPC.CUSTOMER_ID, oldCA.PROCESSBUSINESSUNIT_ID , oldCA.INVOICEBUSINESSUNIT_ID, oldCA.CUTOFFDATE, oldCA.INVOICEFREQUENCY_ID " +    
				 			 "FROM PRODUCTGROUPPERCUSTOMER newPGPC, CUSTOMERACTIVITIES oldCA " +                                 
							 " WHERE newPGPC.CUSTOMER_ID = oldCA.CUSTOMER_ID AND oldCA.ACTIVITY_ID = ? " +  
							 " and newPGPC.PRODUCTGROUP_ID = ? " +   
							 " and  NOT EXISTS " +                                                                                
							 " (SELECT x.ACTIVITY_id from CUSTOMERACTIVITIES x " +                                                          
							 " WHERE x.ACTIVITY_ID = ? AND  " +                                                                     
							 " x.CUSTOMER_ID = newPGPC.CUSTOMER_ID  ) " +                                                           
							 " AND  EXISTS (SELECT newBUA.ACTIVITY_id from BUSINESSUNITACTIVITIES newBUA  " +                                       
							 " WHERE newBUA.ACTIVITY_ID = ?" +  
							 " AND  newBUA.BUSINESSUNIT_ID = oldCA.PROCESSBUSINESSUNIT_ID) " ;      
				
				// Parameters: 1 is the old activity, 2 is the new group, and 3 and 4 are the new
				// activity, used for the not-exists and the business unit check.
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, oldActivityID);	
				stmt.setLong(2, newPGID);	
				stmt.setLong(3, newActivityID);	
				stmt.setLong(4, newActivityID);	
				rs = stmt.executeQuery();
				while (rs.next())
				{
					CustomerActivities cua = new CustomerActivities();
					cua.setActivity(new Activity(newActivityID));
					cua.setCustomer(new Customer(rs.getLong(1)));
					cua.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
					cua.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(3)));
					// A copied activity always starts without a final invoice, whatever state the
					// old one had.
					cua.setFinalInvoiceCreated(false);
					cua.setCutOffDate(rs.getDate(4));
					cua.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(5)));

					try	// an error here is ignored, the remaining customers are still processed
					{
						genericCreate(cua, false);
					}
					catch (Exception ex){}
				}
				DbUtils.close(stmt);
				DbUtils.close(rs);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try 
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}

	}
	
	/**
	 * Forwards with excludeGarments set to false.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID,
													poolItem,
													codeUniquely,
													onlyCleanCount,
													false,
													filterForSalesOnly);			
	}

	/**
	 * Fixes poolItem and excludeGarments to false and passes -1 for filterForSalesOnly, while
	 * keeping the distribution point and delivery date.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, Date delDate) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, 
											   false, 
											   codeUniquely, 
											   onlyCleanCount, 
											   false,
											   processingBusinessUnitId, 
											   internalBusinessUnitId,
											   distrPointId,
											   delDate,
											   -1);			
	}
		
	/**
	 * Fixes poolItem to true and excludeGarments to false, with -1 for filterForSalesOnly.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException
	{
		return 	getGarmentsAndNonGarmentsPerCustomer(customerID, 
													 true, 
													 codeUniquely, 
													 onlyCleanCount,
													 false,
													 -1);			
	}

	/**
	 * Fixes poolItem to true and excludeGarments to false, with -1 for filterForSalesOnly, and
	 * keeps both business unit ids.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, 
											   true, 
											   codeUniquely, 
											   onlyCleanCount,
											   false,
											   processingBusinessUnitId, 
											   internalBusinessUnitId,											   
											   -1);			
	}
	
	/**
	 * Passes -1 for both business unit ids.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, int filterForSalesOnly) throws ServerArchipelException
	{
		return 	getGarmentsAndNonGarmentsPerCustomer(customerID, 
													 poolItem, 
													 codeUniquely,
													 onlyCleanCount,
													 excludeGarments,
													 -1L, 
													 -1L, 
													 filterForSalesOnly);			
	}

	/**
	 * Passes -1 for the distribution point and null for the delivery date.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, long processingBusinessUnitId, long internalBusinessUnitId, int filterForSalesOnly) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, 
												    poolItem, 
												    codeUniquely, 
												    onlyCleanCount, 
													excludeGarments,
												    processingBusinessUnitId, 
												    internalBusinessUnitId, 
												    -1L, 
												    null,
												    filterForSalesOnly);			
	}	
}
