package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service @Scope("prototype")
public class PricesPDHelper implements MethodObject {


  /**
   * Builds and runs a query to list the customers eligible for a price update,
   * filtered by business unit, market segment, chain, customer number, currency,
   * and price list settings.
   */
  public ArrayList getCustomersForPriceUpdate ( long businessUnitID,
                                                boolean allMarketSegments,
                                                String fromMarketSegmentCode,
                                                String toMarketSegmentCode,
                                                boolean allChains,
                                                String fromChainCode,
                                                String toChainCode,
                                                boolean allCustomers,
                                                long minCustomerNumber,
                                                long maxCustomerNumber,
                                                boolean applyCurrency,
                                                long currencyID,
                                                Date startDate,
                                                boolean updateMoreCustomerPriceListType,
                                                boolean allPriceIndexCodes,
                                                String  priceIndexCode,
                                                int  priceType ) throws ServerArchipelException
  {
    ArrayList                                 al              = null;
    Connection                                con             = null;
    PreparedStatement                         stmt            = null;
    ResultSet                                 rs              = null;
    String                                    sqlStatement    = null;

    con = Transaction.getConnection();

        // The same flag switches the joined table between PRICELISTPERCUSTOMER and MARKETSEGMENT,
        // so the market-segment range and the active-date check apply only when it is false.
        sqlStatement = "select distinct c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, c.CURRENCY_ID, c.CHAIN_ID "  +
                                       ( updateMoreCustomerPriceListType ? ", plc.PRICEUPDATELOCKDATE, plc.PRICELISTPERCUSTOMER_ID, plc.PRICETYPE, plc.PRICEINDEXCODE, plc.GENERALPRICELIST_ID " : "" ) +
                          " from CUSTOMER c left outer join CHAIN ch on c.chain_id = ch.chain_id,  V_CUSTOMERSPERBUSINESSUNITDI cb, " + 
                               ( updateMoreCustomerPriceListType ? "PRICELISTPERCUSTOMER plc " : "MARKETSEGMENT m " ) +                                                                                               
                         "where c.CUSTOMER_ID=cb.CUSTOMER_ID " +
                            "and c.ACTIVE='Y' " + 
                            ( !updateMoreCustomerPriceListType ? " and c.DATEACTIVE <= ? and c.DATEINACTIVE >= ? " : "" ) +
                            "and cb.BUSINESSUNIT_ID = ? " +
                               ( updateMoreCustomerPriceListType ? 
                                     " and plc.CUSTOMER_ID=c.CUSTOMER_ID and plc.PRICETYPE=? " + 
                                     ( priceIndexCode != null ? " and plc.PRICEINDEXCODE=? " : ( !allPriceIndexCodes ? " and plc.PRICEINDEXCODE is null " : "" ) )  :
                                     " and c.MARKETSEGMENT_ID=m.MARKETSEGMENT_ID " );

    // Segment codes are compared as strings, so the range is inclusive and follows the database
    // collation.
    if ( ! allMarketSegments && ! updateMoreCustomerPriceListType)
      sqlStatement += "and m.CODE>=? and m.CODE<=? ";
    // A currency ID of zero or less disables the filter even when applyCurrency is true; the
    // binding below repeats this test so the placeholders stay aligned.
    if ( applyCurrency && currencyID > 0L)
      sqlStatement += "and c.CURRENCY_ID = ? ";
    if ( ! allCustomers)
      sqlStatement += "and c.CUSTOMERNUMBER>=? and c.CUSTOMERNUMBER<=? ";
    // Customers without a chain have a null ch.CODE, so restricting chains excludes them.
    if ( ! allChains )
      sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
    // Only customer price lists not linked to a general price list are returned.
    sqlStatement += ( updateMoreCustomerPriceListType ? " and PLC.GENERALPRICELIST_ID is null " : "" );

     
    String orderby = " order by c.CUSTOMERNUMBER, c.NAME ";

    sqlStatement += orderby;

    try
    {
      /* Opsomming van de te behandelen klanten ======================================================================*/

      stmt = con.prepareStatement( sqlStatement);


      int next = 1;
      // The placeholder order here must match the order the SQL fragments were appended: two date
      // bounds (only in market-segment mode), business unit, then price type and optional index
      // code, then segment, currency, customer-number and chain ranges.
      if ( ! updateMoreCustomerPriceListType ) {//prepared statement parameters don't look the same
	stmt.setDate(next++, startDate);
	stmt.setDate(next++, startDate);
      }

      stmt.setLong(next++, businessUnitID);
      if ( updateMoreCustomerPriceListType) {
        stmt.setInt(next++,priceType);
        if ( priceIndexCode != null)
          stmt.setString(next++, priceIndexCode);
      }
      if ( ! allMarketSegments && ! updateMoreCustomerPriceListType) {       
        stmt.setString(next++, fromMarketSegmentCode);
        stmt.setString(next++, toMarketSegmentCode);
      }
      if ( applyCurrency && currencyID > 0L)
        stmt.setLong(next++, currencyID);
      if ( ! allCustomers) {
        stmt.setLong(next++, minCustomerNumber);
        stmt.setLong(next++, maxCustomerNumber);
      }
      if ( ! allChains) {
        stmt.setString(next++, fromChainCode);
        stmt.setString(next++, toChainCode);
      }

      rs = stmt.executeQuery();
      // The fetch size is used only as an initial capacity hint.
      al = new ArrayList( rs.getFetchSize() );

      while( rs.next() )
      {
        Customer c = new Customer();
        int idx = 1;

        c.setID( rs.getLong(idx++) );
        c.setNumber( rs.getLong(idx++) );
        c.setName( rs.getString(idx++) );
        c.setCurrency( new Currency( rs.getLong(idx++) ) );

        // CHAIN_ID may be null because of the left outer join on CHAIN; getLong returns 0 then, so
        // wasNull decides whether a Chain is attached.
        long chainID = rs.getLong( idx++ );
        if( ! rs.wasNull() )
        {
          c.setChain( new Chain( chainID ) );
        }
	// In price-list mode the five extra plc columns follow CHAIN_ID in the select list, so they
	// are read in that order into these setters.
	if ( updateMoreCustomerPriceListType ) {//extra data
          c.setLostDate( rs.getDate(idx++) );
	  c.setTransferId( rs.getLong(idx++) );
          c.setAssociationType( rs.getInt(idx++) );
          c.setLoadingProgram( rs.getString(idx++) );
          c.setSicCodeId( rs.getLong(idx++) );
        }

        al.add( c );
      }
    }
    catch( Exception ex )
    {
      // When an exception is handled here without rethrowing, al may still be null or partly
      // filled when returned.
      ExceptionHandlerServer.handle( ex );
    }
    finally
    {
      // The connection belongs to the Transaction, so only the result set and statement are closed
      // here.
      DbUtils.close(rs, stmt);
    }

    return al;
  }



}
