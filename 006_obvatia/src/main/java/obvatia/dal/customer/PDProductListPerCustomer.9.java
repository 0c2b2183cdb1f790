package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
{
  
   /**
    * Loads the customer's product list lines that overlap the invoice period, limited to
    * activities invoiced by the session's current business unit. Returns a raw list of line
    * objects, or an empty list when the query fails and the handler does not rethrow.
    */
   public ArrayList getPLPCToInvoice(Customer cust, Date startDate, Date endDate, long plantLanguageID, long buId, boolean justForSubscription, ArrayList customerActivities, Date endDateInArrearPeriod, boolean corectionsOnly) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = null;

      // A null or empty activity list means every activity of the customer is included. Otherwise
      // the EXISTS clause gains an IN list with one placeholder per activity.
      boolean isInvoicedPerActivity = (customerActivities != null && !customerActivities.isEmpty());
      // The PUIS.TYPE column is appended last so that the positions of all earlier columns do not
      // depend on this flag.
      boolean hasUniqueItemServiceModule = this.hasUniqueItemServiceModule();
      try
      {
         // The two literal 0 columns reserve result positions that are read by position, so
         // columns must not be inserted or removed before them. The coalesce yields the DATEACTIVE
         // of the customer's next line for the same product, size and finishing that starts on or
         // after this line's DATEINACTIVE. If there is none, it falls back to a following line for
         // the same product on the '*' size. The sub-select on process business unit takes the
         // fifth parameter, and the date test keeps a line that is active on the start date or
         // that starts within the period.
         sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEACTIVE, PLPC.DATEINACTIVE, PLPC.CODEUNIQUELY, " +
                        "PLPC.SOILWEIGHT, PLPC.ONSITEINVENTORYCOUNT, PLPC.RENTPRICEPERFREQUENCY, " +
                        "PLPC.CHANGESPERWEEK, PLPC.PERCENTAGEAFTERDEPRECIATION, " +
                        "PLPC.BILLINGMETHOD, PLPC.SOILCOUNTMETHOD, PLPC.SRCMETHOD, PLPC.CLEANCOUNT, PLPC.SRCPERCENTAGESOILCOUNT, " +
                        "PLPC.SRCPERCENTAGEINVENTORY, PLPC.SRCQUANTITY, PLPC.SRCFREQUENCY, " +
                        "PLPC.CHARGEOVERUSE, PLPC.CHARGESTOCKROOMINVENTORY, PLPC.MINIMUMTURNAROUND, " +
                        "PLPC.MINIMUMQUANTITY, PLPC.QTYFREEOFCHARGE, " +
                        "PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION, PLPC.CUSTOMBUNDLESIZE, " +
                        "PLPC.DELAYEDEVENEXCHANGE, 0, PLPC.INVENTORYBILLINGTYPE, " +
                        "PLPC.MINIMUMFREQUENCY, PLPC.DELIVERREPLACEMENTQTY, " +
                        "PLPC.RESIDUALVALUESCHEME_ID, PLPC.SUPPRESSONPACKINGREPORTS, 0, " +
                        "PLPC.PRODUCT_ID, PRODUCT.CODE, " + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", PRODUCT.TYPEOFMERCHANDISE, " +
                        "PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID," +
                        "PLPC.SIZEDEFINITION_ID, SD.CODE, " + getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                        "PLPC.FINISHINGMETHOD_ID, FM.CODE, " + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
                        "PRODUCT.PRODUCTGROUP_ID, PGPC.CUSTOMCODE, PG.CODE, PGPC.CUSTOMDESCRITPION, " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + ", " +
                        "PRODUCT.INVOICECOLUMN, PRODUCT.SHORTDESCRIPTION, " +
                        "PLPC.SEASONTYPE_ID, PLPC.CHARGERENTINACTIVESEASON, PG.ACTIVITY_ID, PLPC.CHARGEWASHESPACK, PLPC.QUANTITYRETURNED, PLPC.FREEQTYFREQUENCY, " +
                        "plpc.DEPOSITSTOCKCHARGEPERCENTAGE, PLPC.CHARGEWASHESONLYFORCOG, " +
                        "PRODUCT.MODEL, PRODUCT.PARENTPRODUCT_ID, PLPC.DEEDELIVERYSCHEME_ID, DEE.CODE, DEE.FREQUENCY, DEE.OFFSETWEEK, FM.PRICEFACTOR, "+
                        "PLPC.AUTOREPLACEMENTDIFFERENCE, PLPC.PRICEUSAGE, PLPC.INVOICEFREQRELATEDRENTPRICE, PLPC.INVWASHBASEDONSOIL, " +
                        "coalesce((select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2\n" +
                        "          where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                        "            and PLPC2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                        "            and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                        "             and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n" +
                        " \t\t\t\t\t\t and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                        "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n" +
                        "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                        "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                        "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                        "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                        "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))," +
                        "    (select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2, SIZEDEFINITION sz2 \n" +
                        "           where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                        "              and PLPC2.SIZEDEFINITION_ID = SZ2.SIZEDEFINITION_ID \n" +
                        "              and SZ2.CODE = '*' \n" +
                        "              and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                        "              and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n" +
                        "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                        "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n" +
                        "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                        "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                        "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                        "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                        "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))) " + 
                        ", PLPC.SRCCHARGERENT, PLPC.IMAGECARE ,FM.WASHTYPE  , PLPC.CHARGESERVICECOSTS, PLPC.CHARGESERVICECOSTSFOR   " + 
                        ", PLPC.STRAIGHTEVENEXCHANGE " +  
                        " , (select min(CUSTOMERACTIVITIES.processbusinessunit_id)     from CUSTOMERACTIVITIES   where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID     and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?     and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID)" + 
                        ", PLPC.SRCPERCENTAGEBILLEDQTY" + 
                        ", PLPC.CONTRACTPURCHASEORDER_ID " +
                        ", PLPC.CHARGEEXCESS, PLPC.CHARGERENTNORETURNPOOLAFTERWKS" + 
                        ", PRODUCT.UNIQUEPOOLITEM" + 
                        ", PLPC.BUDGETUSAGE, PLPC.CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID, SALESCUSTBUDGETDEFINITION_ID, PLPC.BM4ALLOWSALES" + 
                        ", PLPC.NOTCHARGEOUTSTANDINGLOANS, PLPC.RENTBUSINESSUNIT_ID " +  
                        ", PLPC.DEPRECIATIONLOSSSCHEME_ID, PLPC.SHOWFOCRENTONINVOICE" + 
                        ", PLPC.BM1FIXEDWEARERS " + 
                        ", PLPC.REMARK, PLPC.PRINTREMARKONINVOICE" + 
                        ", PRODUCT.CUSTOMGARMENTCHARGE" + 
                        ", PLPC.ALLOWRETURNTOSTOCK " + 
                        ", PLPC.SRCPERCENTAGEDELIVEREDQTY" + 
                        ", PLPC.BM1RENTCPWMAX " + 
                        (hasUniqueItemServiceModule ? ", PUIS.TYPE " : "") +
                        "from PRODUCTLISTPERCUSTOMER PLPC " +
                        "left outer join DELIVERYSCHEME DEE " + 
                        "  on (plpc.DEEDELIVERYSCHEME_ID = DEE.DELIVERYSCHEME_ID), " +
                        " PRODUCT " + 
                        (hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : "") +
                        ", SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG " +
                        "where PLPC.CUSTOMER_ID = ? " +
                        "and ((PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?) or (PLPC.DATEACTIVE >= ? and PLPC.DATEACTIVE <= ?)) " +
                        "and PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                        "and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                        "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                        "and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID " +
                        "and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID " +
                        "and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                        "and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID ";
         // Placeholders are appended in the same order in which they are bound below. Changing
         // this order shifts every later parameter index.
         sqlStatement += isInvoicedPerActivity ? (" and CUSTOMERACTIVITIES.ACTIVITY_ID in " + this.addMarksInSQLStatement(customerActivities.size()) + " ) ") : " ) "; 
         // Subscription runs keep only lines without changes per week and with the billing method
         // bound below as 1.
         sqlStatement += (justForSubscription ? " and PLPC.CHANGESPERWEEK = 'N' AND PLPC.BILLINGMETHOD = ? " : "");
         // Correction runs keep only lines with frequency-related rent prices and inventory
         // billing type 0, with the billing method bound below as 3.
         sqlStatement += (corectionsOnly ? " and PLPC.INVOICEFREQRELATEDRENTPRICE = 'Y' AND PLPC.INVENTORYBILLINGTYPE = 0 AND PLPC.BILLINGMETHOD = ? " : "");
         // Sorting by product code and then DATEINACTIVE places consecutive periods of the same
         // product next to each other.
         sqlStatement += "order by PRODUCT.code, PLPC.DATEINACTIVE ";
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         // language parameters of the four description sub-selects
         stmt.setLong(index++, cust.getLanguage().getID());
         stmt.setLong(index++, cust.getLanguage().getID());
         stmt.setLong(index++, cust.getLanguage().getID());
         stmt.setLong(index++, cust.getLanguage().getID());
         // Fills the business unit placeholder in the process business unit sub-select. It comes
         // from the session, not from buId.
         stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
         stmt.setLong(index++, cust.getID());
         // The first two dates match a line active on the start date: DATEACTIVE <= start and
         // DATEINACTIVE >= start.
         stmt.setDate(index++, startDate);
         stmt.setDate(index++, startDate);
         // The next pair matches a line that starts inside the period: start <= DATEACTIVE <= end.
         stmt.setDate(index++, startDate);
         stmt.setDate(index++, endDate);
         // Business unit of the EXISTS clause on customer activities.
         stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
         // One activity ID per IN placeholder, in iteration order.
         if (isInvoicedPerActivity) {
            for (Iterator cua = customerActivities.iterator(); cua.hasNext(); ) {
               stmt.setLong(index++, ((CustomerActivities)cua.next()).getActivity().getID()); 
            }
         }
         if (justForSubscription) {
        	 // Must stay after the activity IDs, because this placeholder is appended after the IN
        	 // list.
        	 stmt.setInt(index++, 1);
         }
         if(corectionsOnly) {
        	 // Bound last because the corrections filter is appended after the subscription
        	 // filter. When both flags are set, 1 is bound before 3.
        	 stmt.setInt(index++, 3);
         }
         
         // Prices are not loaded here (false). Without an arrears end date, the invoice end date
         // is passed in its place.
         return getPLPCFromRS(stmt, cust, startDate, endDate, plantLanguageID, false, buId, endDateInArrearPeriod != null ? endDateInArrearPeriod : endDate, false);
      }
      catch (SQLException e)
      {
         // If the handler returns instead of throwing, control falls through to the empty list
         // below.
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         // rs stays null in this method because the result set is read inside getPLPCFromRS.
         DbUtils.close(rs, stmt);
      }
      return new ArrayList();
   }  
   
   /**
    * Variant with no start date and no business unit (-1), which does load prices.
    */
   private ArrayList getPLPCFromRS(PreparedStatement stmt, Customer cust, Date invoiceEndDate, long plantLanguageID) throws SQLException, ServerArchipelException
   {
	   return getPLPCFromRS(stmt, cust, null, invoiceEndDate, plantLanguageID, true, -1, null);
   }
   
   private ArrayList getPLPCFromRS(PreparedStatement stmt, Customer cust, Date startDate, Date invoiceDate, long plantLanguageID, boolean loadPrices, long buId, Date endDateInArrearPeriod) throws SQLException, ServerArchipelException
  {
	   // Passes true for the last flag, whereas getPLPCToInvoice passes false.
	   return getPLPCFromRS(stmt, cust, startDate, invoiceDate, plantLanguageID, loadPrices, buId, endDateInArrearPeriod, true);
   }
}
