package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject
{
	private PDSizeBillingGroup pdSizeBillingGroup;
	private boolean hasUnderUse;
	private boolean hasPriceRatification;


	/**
	* Loads the changes-per-week prices of the rent type of the given product list
	* as CustomerRentPrice objects, or returns null when the list uses none of them.
	*/
	public ArrayList getAllCustomerChangesPerWeekPrices(ProductListPerCustomer plpc
	) throws ServerArchipelException
	{
		if ( !plpc.isChangesPerWeek() &&
			!plpc.isRentPriceFrequency() &&
			!plpc.isInvoiceFreqRelatedRentPrice() )
			return null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{
			String sqlStatement =
				"select " +
					"CUSTOMERRENTPRICE_ID, " +
					"PRICE, " +
					"STARTDATE, " +
					"CHANGESPERWEEK, " +
					"SYSTEMUSER_ID, " +
					"TIMESTAMP, " +
					"INVOICEFREQUENCYNUMBER, " +
					"CONTRACTCOEFFICIENT "+
					" , CREATIONUSER_ID \n"+
					" , CREATIONTIMESTAMP \n" +
					(hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "" ) +
					" , SIZEBILLINGGROUP_ID"+
					", MAXINVENTORY \n"+
				"from CUSTOMERRENTPRICE " +
				"where " +
					"PRODUCTLISTPERCUSTOMER_ID = ? and " +
					"TYPEOFRENT = ?" +
				(isSetPricePerChange() ? "" : " and CHANGESPERWEEK <> -1 ");

			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong( 1, plpc.getID() );
			stmt.setInt( 2, plpc.getRentType( hasUnderUse() ) );

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint, used here as the initial capacity; the list
			// still grows to hold every row.
			al = new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				byte column = 1;

				CustomerRentPrice crp =
					new CustomerRentPrice( rs.getLong( column++ ) );

				crp.setPrice( rs.getDouble( column++ ) );
				crp.setStartDate( rs.getDate( column++ ) );
				crp.setProductListPerCustomer( plpc );
				crp.setChangesPerWeek( rs.getShort( column++ ) );
				// The rent type is not selected; it is copied from the product list because the
				// query already filters on it.
				crp.setTypeOfRent( (byte) plpc.getRentType( hasUnderUse() ) );
				crp.setSystemUserID( rs.getLong( column++ ) );
				crp.setTimestamp( rs.getTimestamp( column++ ) );
				crp.setInvoiceFrequencyNumber( rs.getInt( column++ ) );
				crp.setCoefficient( rs.getDouble( column++ ) );

				crp.setCreationUserID( rs.getLong( column++ ) );
				crp.setCreationTimestamp( rs.getTimestamp( column++ ) );
				
				// Ratification columns sit between CREATIONTIMESTAMP and SIZEBILLINGGROUP_ID in
				// the select, so they must be read here, before the size billing group, or every
				// later column shifts by three.
				if ( hasPriceRatification() )
				{
					crp.setRatificationStartDate( rs.getDate( column++ ) );
					crp.setRatificationUserID( rs.getLong( column++ ) );
					crp.setRatificationTimestamp( rs.getTimestamp( column++ ) );
				}
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing size billing
				// group apart from an ID; without a group the field stays unset and no load
				// happens.
				long sizeBillingGroupID = rs.getLong(column++);
				if ( !rs.wasNull() )
				{
					crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(crp.getSizeBillingGroup());
				}
				crp.setMaxInventory(rs.getInt(column++));

				al.add( crp );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
		// Returns null when the query fails and ExceptionHandlerServer.handle does not rethrow,
		// and an empty list when no rows match.
		return al;
	}

	private ArrayList getAllCustomerRentPriceDiscounts(
		ProductListPerCustomer plpc, boolean price
	) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		String text = price ? "PRICE" : "DISCOUNT";
		int typeOfRent = plpc.getRentType( hasUnderUse() );
		// For rent types 7 and 1 the discount is looked up across both types at once, so the query
		// uses a fixed IN list and the type parameter is not bound.
		boolean specialDiscount = !price && (
							typeOfRent==7 ||
							typeOfRent==1
					  		);

		try
		{
			String sqlStatement =
			"select CUSTOMERRENT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
			" , CREATIONUSER_ID \n"+
			" , CREATIONTIMESTAMP \n" +
			(price ? " , CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID \n" : "" ) +
			(hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "" ) +
 			"from CUSTOMERRENT"+text+" "+
 			"where PRODUCTLISTPERCUSTOMER_ID = ? and "+(specialDiscount ? " TYPEOFRENT in (7, 1) " : " TYPEOFRENT = ? ");

 			if ( price )
			{
				// Only rows with zero changes per week are plain rent prices; the other rows
				// belong to the changes-per-week list.
				sqlStatement += " and CHANGESPERWEEK = 0";
			}

			stmt = con.prepareStatement( sqlStatement );

			int idx = 1;
			stmt.setLong( idx++, plpc.getID() );

			// The type parameter exists in the SQL only when the special discount IN list is not
			// used; binding it otherwise would reference a nonexistent placeholder.
			if ( !specialDiscount )
				stmt.setInt( idx++, typeOfRent );

			rs = stmt.executeQuery();

			al = new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				int index = 1;
				PersistentObject po = null;
				if ( price )
				{
					CustomerRentPrice crp =
						new CustomerRentPrice( rs.getLong( index++ ) );

					crp.setPrice( rs.getDouble( index++ ) );
					crp.setStartDate( rs.getDate( index++ ) );
					crp.setProductListPerCustomer( plpc );
					crp.setTypeOfRent( (byte) typeOfRent );
					// Price rows carry CONTRACTCOEFFICIENT and SIZEBILLINGGROUP_ID after the
					// creation columns, so the index skips 4 and 5 here and continues at 6; the
					// shared columns 4 and 5 are read by fixed position after the branch.
					index+=2;	// SYSTEMUSER_ID and TIMESTAMP are read below for both kinds
					crp.setCreationUserID(rs.getLong(index++));
					crp.setCreationTimestamp(rs.getTimestamp(index++));
					crp.setCoefficient(rs.getDouble(index++));
					long sizeBillingGroupID = rs.getLong(index++);
					if ( !rs.wasNull() )
					{
						crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
						pdSizeBillingGroup.load(crp.getSizeBillingGroup());
					}
					// In the price branch the ratification columns follow SIZEBILLINGGROUP_ID,
					// matching the select order where they come after the price-only columns;
					// moving either block in the SQL requires moving it here too.
					if ( hasPriceRatification() )
					{
						crp.setRatificationStartDate( rs.getDate( index++ ) );
						crp.setRatificationUserID( rs.getLong( index++ ) );
						crp.setRatificationTimestamp( rs.getTimestamp( index++ ) );
					}

					po=crp;
				}
				else
				{
					// Discount rows have no coefficient or size billing group columns, so
					// ratification fields start at column 8 rather than after them.
					CustomerRentDiscount crd =
						new CustomerRentDiscount( rs.getLong( 1 ) );

					crd.setDiscount( rs.getDouble( 2 ) );
					crd.setStartDate( rs.getDate( 3 ) );
					crd.setProductListPerCustomer( plpc );
					crd.setTypeOfRent( (byte) typeOfRent );
					crd.setCreationUserID(rs.getLong(6));
					crd.setCreationTimestamp(rs.getTimestamp(7));

					if ( hasPriceRatification() )
					{
						crd.setRatificationStartDate( rs.getDate( 8 ) );
						crd.setRatificationUserID( rs.getLong( 9 ) );
						crd.setRatificationTimestamp( rs.getTimestamp( 10) );
					}

					po=crd;
				}

				// Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP in both query shapes, so they
				// are read by fixed position for prices and discounts alike.
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				al.add( po );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
		return al;
	}

	/**
	 * Two prices count as the same slot when changes per week, max inventory and size billing
	 * group all match; both groups null also counts as a match. The invoice frequency number is
	 * compared only when checkFreq is set and the stored entry has rent type 8.
	 */
	private boolean isChangesPerWeekPriceFound( GenericRentPrice grp, ArrayList result, boolean checkFreq )
	{
		Iterator it = result.iterator();
		while ( it.hasNext() )
		{
			GenericRentPrice grp1 = (GenericRentPrice) it.next();
			if (
				grp1.getChangesPerWeek() == grp.getChangesPerWeek()
				&& grp1.getMaxInventory() == grp.getMaxInventory()
			        && (
				!checkFreq || grp1.getTypeOfRent() != 8 || grp1.getInvoiceFrequencyNumber() == grp.getInvoiceFrequencyNumber()
			    	)
				&&
			    	(
				(grp1.getSizeBillingGroup() != null) && (grp.getSizeBillingGroup() != null) && (grp1.getSizeBillingGroup().getID() == (grp.getSizeBillingGroup().getID()))
				||
				(grp1.getSizeBillingGroup() == null) && (grp.getSizeBillingGroup() == null)
			    	)
			  )
			  return true;
		}
		return false;
	}

	/**
	 * Builds the statement for general emblem prices, newest start date first; with a date only
	 * prices starting on or before that day qualify, because trunc drops the time part. Returns
	 * null if preparing fails and the handler does not rethrow, and the caller owns closing it.
	 */
	private PreparedStatement selectGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) 
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt= null;
		
		try
		{
			String sqlStatement =
				"select "+
				"GENERALEMBLEMPRICE_ID, "+
				"PRICE, "+
				"STARTDATE, "+
				"SYSTEMUSER_ID, "+
				"TIMESTAMP "+
				"from "+
				"  GENERALEMBLEMPRICE "+
				"where "+
				" GENERALPRICELIST_ID = ? and "+
				"   PRODUCT_ID = ? and "+
				"   SIZEDEFINITION_ID = ? "+
				(date != null ? " and trunc(STARTDATE) <= ? " : "")+
				"order by STARTDATE desc";
			stmt= con.prepareStatement(sqlStatement);
			
			int index= 1;
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, emblem.getProduct().getID());
			stmt.setLong(index++, emblem.getSizeDefinition().getID());
			if ( date != null )
				stmt.setDate(index++, date);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		return stmt;
	}

	private GenericPrice findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date
	) throws ServerArchipelException
	{	
		// An emblem line without a product cannot be priced from the general list, so null is
		// returned before any query.
		if ( emblem.getProduct() == null )
			return null;

		ResultSet rs   = null;
		PreparedStatement stmt = null;
		try
		{
			stmt = selectGeneralEmblemPrice( generalPriceList, emblem, date );
			if ( stmt == null )
				return null;
			// Because rows are ordered by STARTDATE descending, the first row is the price in
			// force on the given date.
			rs = stmt.executeQuery();			
			if ( !rs.next() )
				return null;
		
			GeneralEmblemPrice gep;
			GenericPrice po = null;

			gep = new GeneralEmblemPrice(rs.getLong(1));
			gep.setPrice(rs.getDouble(2));
			gep.setStartDate(rs.getDate(3));
			gep.setGeneralPriceList(generalPriceList);
			gep.setProduct(emblem.getProduct());
			gep.setSizeDefinition(emblem.getSizeDefinition());
			po=gep;

			po.setSystemUserID( rs.getLong( 4 ) );
			po.setTimestamp( rs.getTimestamp( 5 ) );
			
			return po;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Collects all prices starting on or before endDate, newest first, up to and including the
	 * first one that starts before date; that last row is the price already in force when the
	 * period begins. Example: with starts on 1 Mar, 1 Feb and 1 Jan and a period of 15 Feb to 31
	 * Mar, the 1 Mar and 1 Feb rows are returned and the 1 Jan row is never read.
	 */
	private ArrayList findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, 
		                                       Date date, Date endDate) 
	throws ServerArchipelException
	{	
		if ( emblem.getProduct() == null )
			return null;

		ResultSet rs   = null;
		PreparedStatement stmt = null;
		try
		{
			stmt = selectGeneralEmblemPrice( generalPriceList, emblem, endDate );
			// An empty list here means the statement could not be prepared, while null below means
			// the query itself failed.
			if ( stmt == null )
				return new ArrayList();
			rs = stmt.executeQuery();			
		
			GeneralEmblemPrice gep;
			GenericPrice po = null;

			ArrayList result = new ArrayList();
			boolean found = false;
			// The found test comes after rs.next, so one extra row may be fetched but is never
			// added.
			while (rs.next() && !found) 
			{
				gep = new GeneralEmblemPrice(rs.getLong(1));
				gep.setPrice(rs.getDouble(2));
				gep.setStartDate(rs.getDate(3));
				gep.setGeneralPriceList(generalPriceList);
				gep.setProduct(emblem.getProduct());
				gep.setSizeDefinition(emblem.getSizeDefinition());
				po=gep;

				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );
				
				result.add(po);
				if ( ABSDateUtils.compareSQLDates(gep.getStartDate(), date) < 0 )
					found = true;
			}
			return result;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date)
	throws ServerArchipelException
	{
		return findCustomerEmblemTemplatePrice( emblem, date, true );
	}

	private ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, Date endDate)
	throws ServerArchipelException
	{
		return findCustomerEmblemTemplatePrice( emblem, date, true, endDate );
	}
	/**
	 * The caller owns the returned statement and must close it. Without searchPriorTo no date is
	 * bound and all template prices are returned, newest first.
	 */
	private PreparedStatement selectCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
      PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try
		{
			String sqlStatement =
			       "select EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
			       "from EMBLEMTEMPLATEPRICE "+
			       "where EMBLEMTEMPLATE_ID = ? ";
			if ( searchPriorTo )
					sqlStatement += "and trunc(STARTDATE) <= ? ";
			sqlStatement += "order by STARTDATE desc ";

			stmt= con.prepareStatement(sqlStatement);

			int index= 1;
			
			stmt.setLong(index++, emblem.getID());
			if ( searchPriorTo )
				stmt.setDate(index++, date);
			return stmt;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		try
		{
			stmt = selectCustomerEmblemTemplatePrice(emblem, date, searchPriorTo);
			if ( stmt == null )
				return null;
         rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			EmblemTemplatePrice po= new EmblemTemplatePrice( rs.getLong(1) );
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID( rs.getLong( 4 ) );
			po.setTimestamp( rs.getTimestamp( 5 ) );
			return po;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, 
                                                    boolean searchPriorTo, Date endDate) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		ArrayList result = new ArrayList();
		try
		{
			// endDate bounds the query and date only stops the scan, so the rows span the whole
			// period plus the price in force at its start.
			stmt = selectCustomerEmblemTemplatePrice(emblem, endDate, searchPriorTo);
			if ( stmt == null )
				return result;
			rs = stmt.executeQuery();
		
			EmblemTemplatePrice po = null;
			boolean found = false;
			while (rs.next() && !found) {
				po= new EmblemTemplatePrice( rs.getLong(1) );
				po.setPrice(rs.getDouble(2));
				po.setStartDate(rs.getDate(3));
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				result.add(po);
				if ( ABSDateUtils.compareSQLDates(po.getStartDate(), date) < 0 )
					found = true;
			}
			return result;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads every price of the template regardless of start date, linking each to the template;
	 * the order follows the database, since the query has no order by.
	 */
	private ArrayList getAllCustomerEmblemTemplatePrices(EmblemTemplate emblem)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		ArrayList al= null;

		try
		{
			String sqlStatement =
				"select EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
				"from EMBLEMTEMPLATEPRICE "+
				"where EMBLEMTEMPLATE_ID = ? "
				;

			stmt= con.prepareStatement(sqlStatement);
		
			stmt.setLong(1, emblem.getID());
			rs= stmt.executeQuery();

			al= new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				PersistentObject po = null;
				EmblemTemplatePrice tep = new EmblemTemplatePrice( rs.getLong(1) );
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplate(emblem);
				po=tep;
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				al.add(po);
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date)
	throws ServerArchipelException
	{
		return findCustomerEmblemPrice( emblem, date, true );
	}

	private ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, Date endDate)
	throws ServerArchipelException
	{
		return findCustomerEmblemPrice( emblem, date, true, endDate );
	}
	/**
	 * This matches the template statement but reads per-line prices from EMBLEMTEMPLATELINEPRICE.
	 */
	private PreparedStatement selectCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
      PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try
		{
			String sqlStatement =
			       "select EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
			       "from EMBLEMTEMPLATELINEPRICE "+
			       "where EMBLEMTEMPLATELINE_ID = ? ";
			if ( searchPriorTo )
					sqlStatement += "and trunc(STARTDATE) <= ? ";
			sqlStatement += "order by STARTDATE desc ";

			stmt= con.prepareStatement(sqlStatement);

			int index= 1;
			
			stmt.setLong(index++, emblem.getID());
			if ( searchPriorTo )
				stmt.setDate(index++, date);
			return stmt;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		try
		{
			stmt = selectCustomerEmblemPrice(emblem, date, searchPriorTo);
			if ( stmt == null )
				return null;
         rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			EmblemTemplateLinePrice po= new EmblemTemplateLinePrice( rs.getLong(1) );
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID( rs.getLong( 4 ) );
			po.setTimestamp( rs.getTimestamp( 5 ) );
			return po;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, 
                                                    boolean searchPriorTo, Date endDate) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		ArrayList result = new ArrayList();
		try
		{
			// It uses the same cut-off as the template variant: all rows up to endDate, stopping
			// after the first one that starts before date.
			stmt = selectCustomerEmblemPrice(emblem, endDate, searchPriorTo);
			if ( stmt == null )
				return result;
			rs = stmt.executeQuery();
		
			EmblemTemplateLinePrice po = null;
			boolean found = false;
			while (rs.next() && !found) {
				po= new EmblemTemplateLinePrice( rs.getLong(1) );
				po.setPrice(rs.getDouble(2));
				po.setStartDate(rs.getDate(3));
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				result.add(po);
				if ( ABSDateUtils.compareSQLDates(po.getStartDate(), date) < 0 )
					found = true;
			}
			return result;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}



}
