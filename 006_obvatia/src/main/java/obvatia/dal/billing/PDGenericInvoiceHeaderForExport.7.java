package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate
{

  /**
   * Formats the date as day then month, each zero-padded to two digits, with no separator. The 5th
   * of March gives "0503".
   */
  private static String getDDMM(Date dt)
  {
    String result = "";
    Calendar cal = ABSCalendar.getInstance();
    cal.setTime(new java.util.Date(dt.getTime()));
    result = ABSStringUtils.LeftPad(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2,'0');
    result = result + ABSStringUtils.LeftPad(String.valueOf(ABSDateUtils.getMonthNumber(dt)),2,'0');
    return result;
  }

  /**
   * Returns null rather than an empty list when size is zero or negative. Callers must check for
   * null before using the result.
   */
  private ArrayList getZeroFilledDoubleArrayList(int size)
  {
    if(size <= 0)
      return null;

    ArrayList al = new ArrayList(size);

    for(int i=0;i<size;i++)
      al.add(new Double(0));

    return al;
  }

  /**
   * Changes list of Departments so that each group of up to four department rooms has its own record in list.
   */
  private ArrayList rearrangeDockets(ArrayList dockets)
  {
    ArrayList newDockets = new ArrayList();
    Department dep;
    Department newDep;
    List al;
    Iterator it = dockets.iterator();
    while(it.hasNext())
    {
      dep = (Department)it.next();
      al = make4ElementsArrays(dep.getAllDepartmentRooms());
      Iterator itx = al.iterator();
      while(itx.hasNext())
      {
        newDep =(Department)dep.makeCopy();
        newDep.setDistributionPoints(null);
        newDep.setSortAddress((String)itx.next());
        newDockets.add(newDep);
      }
    }
    return newDockets;
  }

  /**
   * Concatenates the strings of the list in groups of four.
   */
  private static List make4ElementsArrays(List al)
  {
    ArrayList result = new ArrayList();
    String el = "";
    int idx = 0;
    Iterator it = al.iterator();
    while(it.hasNext())
    {
      // A group is flushed just before its fifth element is appended. This is why the check skips
      // index 0.
      if((idx != 0) && ((idx % 4) == 0))
      {
        result.add(el);
        el = "";
      }
      el = el + (String)it.next();
      idx++;
    }
    result.add(el);
    return result;
  }

  public List<InvoiceHeader> getInvoicesForItella(long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx;
    String sqlStatement;
    List<InvoiceHeader> invoices = new ArrayList();
    long statusID = -1L;
    try
    {
      // Looks up the status id with type "IN" and code "2". If no row matches, statusID stays -1
      // and is still bound into the main query below.
      sqlStatement = " select s.status_id " +
                     "   from status s " +
                     "  where s.statustype = ? " +
                     "    and s.code = ? ";
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setString(idx++,"IN");
      stmt.setString(idx++,"2");
      rs = stmt.executeQuery();
      if(rs.next())
        statusID = rs.getLong(1);
      // This statement is closed here because stmt and rs are reassigned next. The finally block
      // only closes the last pair.
      DbUtils.close(rs,stmt);

      // The select-list order must match the idx-based reads in the loop below. Adding, removing
      // or reordering a column shifts every later getter. Only headers without a parent, or that
      // are their own parent, are selected.
      sqlStatement = 
        
        "  select ih.invoiceheader_id, " + 
        "         ih.invoiceNumber, " + 
        "         (select edi.requisitionnumber from invoiceheaderediinfo edi where edi.invoiceheader_id = ih.invoiceheader_id), " + 
        "         ih.PayThisAmount, " + 
        "         (select cu.code from currency cu where cu.currency_id = ih.currency_id), " + 
        "         (select ihe.PaymentTermsDueDate from invoiceheaderextrainfo ihe where ihe.invoiceheader_id = ih.invoiceheader_id), " + 
        "         ih.InvoiceDate, " + 
        "         ih.contactpersonname, " + 
        "         bu.VatNumber, " + 
        "         (select co.code from country co where co.country_id = cust.country_id), " + 
        "         cust.EMail, " + 
        "         cust.Extraname1, " + 
        "         cust.PhoneNo, " + 
        "         cust.VatNumber, " + 
        "         cust.Name, " + 
        "         cust.Extraname2, " + 
        "         cust.PaymentType, " + 
        "         cust.customernumber, " + 
        "         cad.Street, " + 
        "         cad.ZipCode, " + 
        "         cad.City, " + 
        "         cbi.ibanno, " + 
        "         cbi.bankaccount, " + 
        "         c.customer_id, " + 
        "         l.language_id, " + 
        "         l.code, " + 
        "         c.invoicecopies, " + 
        "         ih.parentinvoiceheader_id, " + 
        "         (select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = ih.invoicefrequency_id) " + 
        "    from invoiceheader          ih, " + 
        "         businessunit           bu, " + 
        "         customer               cust, " + 
        "         address                cad, " + 
        "         customerbillinginfo    cbi, " + 
        "         customer               c, " + 
        "         languages              l " + 
        "   where ih.deltocustomer_link_id = c.customer_id " + 
        "     and c.language_id = l.language_id " + 
        "     and bu.businessunit_id = ih.invoicebusinessunit_id " + 
        "     and cust.customer_id = ih.billtocustomer_link_id " + 
        "     and cbi.customer_id = cust.customer_id " + 
        "     and cad.address_id = cust.invoiceaddress_id " + 
        "     and bu.plant_id = ? " + 
        "     and ih.invoiceheader_id in ( " + 
        "          select ih.invoiceheader_id " + 
        "            from invoiceheader ih " + 
        "           where ih.invoicebusinessunit_id in ( " + 
        "                 select bu.businessunit_id " + 
        "                   from businessunit bu " + 
        "                  where bu.plant_id = ? " + 
        "                 ) " + 
        "             and ih.billtocustomer_link_id in ( " + 
        "                 select cb.customer_id " + 
        "                   from customerbillinginfo cb " + 
        "                  where cb.printinvoice = ? " + 
        "                 ) " + 
        "             and ih.documenttype = ? " + 
        "             and ih.status_id = ? " + 
        "             and ih.exportitella is null " + 
        "             and ((ih.parentinvoiceheader_id is null) or " + 
        "                 (ih.parentinvoiceheader_id = ih.invoiceheader_id)) " + 
        "        ) ";
      // Bind order follows the placeholders: plant twice (outer join and inner subquery),
      // printinvoice = 2, documenttype = 1, then the status id.
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setLong(idx++,plantID);
      stmt.setLong(idx++,plantID);
      stmt.setLong(idx++,2L);
      stmt.setLong(idx++,1L);
      stmt.setLong(idx++,statusID);
      rs=stmt.executeQuery();
      // The object graph is built before the first row and rebuilt after each add. This gives
      // every list element its own instances. Reusing one graph across rows would make all entries
      // alias the last row. One spare graph is left unused after the final row.
      InvoiceHeader ih = new InvoiceHeader();
      Debtor cust = new Debtor();
      Address cad = new Address();
      CustomerBillingInfo cbi = new CustomerBillingInfo();
      InvoiceFrequency ifr = new InvoiceFrequency();
      // The debtor and bill-to customer are deliberately the same Debtor instance.
      ih.setBillToCustomer(cust);// for avoiding of NullPointerException
      ih.setDebtor(cust);
      ih.setInvoiceBusinessUnit(new BusinessUnit());
      ih.setCurrency(new Currency());
      ih.setContactPerson(new ContactPerson());
      ih.setInvoiceFrequency(ifr);
      cust.setInvoiceAddress(cad);
      cust.setCountry(new Country());
      cust.setCustomerBillingInfo(cbi);
      Customer custForPrint = new Customer();
      ih.setCustomer(custForPrint);
      custForPrint.setLanguage(new Language());
      while(rs.next())
      {
        idx=1;
        ih.setID(rs.getLong(idx++));
        ih.setInvoiceNumber(rs.getLong(idx++));
        ih.setRequisitionNumber(rs.getString(idx++));
        ih.setPayThisAmount(rs.getLong(idx++));
        ih.getCurrency().setCode(rs.getString(idx++));
        ih.setPaymentTermsDueDate(rs.getDate(idx++));
        ih.setInvoiceDate(rs.getDate(idx++));
        ih.getContactPerson().setName(rs.getString(idx++));
        ih.getInvoiceBusinessUnit().setVatNumber(rs.getString(idx++));
        cust.getCountry().setCode(rs.getString(idx++));
        cust.setEMail(rs.getString(idx++));
        cust.setExtraname1(rs.getString(idx++));
        cust.setPhoneNo(rs.getString(idx++));
        cust.setVatNumber(rs.getString(idx++));
        cust.setName(rs.getString(idx++));
        cust.setExtraname2(rs.getString(idx++));
        cust.setPaymentType(rs.getInt(idx++));
        cust.setNumber(rs.getLong(idx++));
        cad.setStreet(rs.getString(idx++));
        String zipCode = rs.getString(idx++);
        // A NULL zip code is stored as an empty string. Other NULL string columns are passed
        // through as null.
        if (rs.wasNull())
        {
          cad.setZipCode("");
        }
        else
        {
          cad.setZipCode(zipCode);
        }
        cad.setCity(rs.getString(idx++));
        cbi.setIbanno(rs.getString(idx++));
        cbi.setBankAccount(rs.getString(idx++));
        custForPrint.setID(rs.getLong(idx++));
        custForPrint.getLanguage().setID(rs.getLong(idx++));
        custForPrint.getLanguage().setCode(rs.getString(idx++));
        custForPrint.setInvoiceCopies(rs.getInt(idx++));
        // getLong returns 0 for a NULL parent id. Here that 0 is stored as is, unlike
        // getInvoicesForExportToPDF, which stores -999.
        ih.setParentInvoiceHeaderID(rs.getLong(idx++));
        ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));
        invoices.add(ih);
        ih = new InvoiceHeader();
        cust = new Debtor();
        cad = new Address();
        cbi = new CustomerBillingInfo();
        ifr = new InvoiceFrequency();
        ih.setBillToCustomer(cust);// for avoiding of NullPointerException
        ih.setDebtor(cust);
        ih.setInvoiceBusinessUnit(new BusinessUnit());
        ih.setCurrency(new Currency());
        ih.setContactPerson(new ContactPerson());
        ih.setInvoiceFrequency(ifr);
        cust.setInvoiceAddress(cad);
        cust.setCountry(new Country());
        cust.setCustomerBillingInfo(cbi);
        custForPrint = new Customer();
        ih.setCustomer(custForPrint);
        custForPrint.setLanguage(new Language());
      }
    }
    catch(Exception e)
    {
      // Any exception, including SQL errors, is handed to ExceptionHandlerServer. If that handler
      // returns, the rows read so far are returned.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // Closes whichever result set and statement were opened last.
      DbUtils.close(rs,stmt);
    }
    return invoices;
  }

  /**
   * Unlike getInvoicesForItella, this query does not join billing info or the invoice address and
   * does not filter on printinvoice. The Debtor's Address and CustomerBillingInfo stay empty.
   */
  public List<InvoiceHeader> getInvoicesForExportToPDF(long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx;
    String sqlStatement;
    long statusID = -1L;
    List<InvoiceHeader> invoices = new ArrayList();
    try
    {

      // Same status lookup as getInvoicesForItella. A missing row leaves -1 bound as the status.
      sqlStatement = " select s.status_id " +
                     "   from status s " +
                     "  where s.statustype = ? " +
                     "    and s.code = ? ";
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setString(idx++,"IN");
      stmt.setString(idx++,"2");
      rs = stmt.executeQuery();
      if(rs.next())
        statusID = rs.getLong(1);
      DbUtils.close(rs,stmt);

      // Column order must match the sequential reads below. The parent id is the third column
      // here, not near the end as in the Itella query.
      sqlStatement = "select ih.invoiceheader_id, ih.invoiceNumber, ih.parentinvoiceheader_id,\n" +
                     "         c.customer_id,\n" +
                     "         l.language_id,\n" +
                     "         l.code,\n" +
                     "         c.invoicecopies,\n" +
                     "         (select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = ih.invoicefrequency_id),\n" +
                     "         (select co.code from country co where co.country_id = cust.country_id),\n" +
                     "         cust.EMail,\n" +
                     "         cust.Extraname1,\n" +
                     "         cust.PhoneNo,\n" +
                     "         cust.VatNumber,\n" +
                     "         cust.Name,\n" +
                     "         cust.Extraname2,\n" +
                     "         cust.PaymentType,\n" +
                     "         cust.customernumber\n" +
                     "  from invoiceheader ih, businessunit bu, customer c, languages l,\n" +
                     "         customer               cust\n" +
                     " where bu.businessunit_id = ih.invoicebusinessunit_id\n" +
                     "   and bu.plant_id = ?\n" +
                     "   and ih.deltocustomer_link_id = c.customer_id\n" +
                     "   and cust.customer_id = ih.billtocustomer_link_id\n" +
                     "   and c.language_id = l.language_id" +
                     "    and ih.documenttype = ?\n" +
                     "   and ih.status_id = ?\n" +
                     "   and ih.exportitella is null\n" +
                     "   and ((ih.parentinvoiceheader_id is null) or\n" +
                     "       (ih.parentinvoiceheader_id = ih.invoiceheader_id))";
      // Bind order is plant, documenttype = 1, then the status id.
      stmt = con.prepareStatement(sqlStatement);
      idx=1;
      stmt.setLong(idx++, plantID);
      stmt.setLong(idx++,1L);
      stmt.setLong(idx++,statusID);
      rs = stmt.executeQuery();
      InvoiceHeader ih = null;
      while(rs.next())
      {
        idx=1;
        long id = rs.getLong(idx++);
        // A fresh graph is created per row, so entries never share objects. Only the debtor is
        // set, not the bill-to customer.
        ih = new InvoiceHeader(id);
        ih.setInvoiceBusinessUnit(new BusinessUnit());
        InvoiceFrequency ifr = new InvoiceFrequency();
        ih.setInvoiceFrequency(ifr);
        Customer custForPrint = new Customer();
        ih.setCustomer(custForPrint);
        custForPrint.setLanguage(new Language());
        Debtor cust = new Debtor();
        Address cad = new Address();
        CustomerBillingInfo cbi = new CustomerBillingInfo();
        cust.setInvoiceAddress(cad);
        cust.setCountry(new Country());
        cust.setCustomerBillingInfo(cbi);
        ih.setDebtor(cust);
        ih.setInvoiceNumber(rs.getLong(idx++));
        long parentInvoiceID = rs.getLong(idx++);
        // wasNull must be called right after the getLong it refers to. A NULL parent is stored as
        // -999 so it can be told apart from a real id.
        ih.setParentInvoiceHeaderID(rs.wasNull()?-999L:parentInvoiceID);
        custForPrint.setID(rs.getLong(idx++));
        custForPrint.getLanguage().setID(rs.getLong(idx++));
        custForPrint.getLanguage().setCode(rs.getString(idx++));
        custForPrint.setInvoiceCopies(rs.getInt(idx++));
        ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));
        cust.getCountry().setCode(rs.getString(idx++));
        cust.setEMail(rs.getString(idx++));
        cust.setExtraname1(rs.getString(idx++));
        cust.setPhoneNo(rs.getString(idx++));
        cust.setVatNumber(rs.getString(idx++));
        cust.setName(rs.getString(idx++));
        cust.setExtraname2(rs.getString(idx++));
        cust.setPaymentType(rs.getInt(idx++));
        cust.setNumber(rs.getLong(idx++));
        invoices.add(ih);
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
    return invoices;
  }

  /**
   * Only builds the SQL text; parameters are bound by the caller. With grouping, there are five
   * placeholders: header id, two excluded line types, the required line type and the required
   * subtype. Without grouping, there are six: the line type used in the price CASE comes first,
   * then header id, three excluded line types and the excluded subtype.
   */
  public String prepareSelectForProteus_A(boolean reasonCodeGroupped)
  {
    // The grouped variant takes price, amount and quantity from issue history summed per
    // reason-code prefix, cost center, week, year and header. The plain variant uses the invoice
    // line and cost report values.
    String sql = "select IL.INVOICELINE_ID,\n" +
                 "       CRI.COSTCENTER_LINK_ID,\n" +
                 "       0,\n" +
                 "       IL.CODE,\n" +
                 (reasonCodeGroupped ?
                  "       CRINFO.IHIST_PRICE,\n" :
                  "       case\n" +
                  "         when IL.INVOICELINETYPE_ID = ? then\n" +
                  "           IL.AMOUNT / IL.BILLEDQTY\n" +
                  "         else\n" +
                  "           IL.PRICE\n" +
                  "       end,\n") +
                 "       IL.DISCOUNTPERCENTAGE,\n" +
                 ( reasonCodeGroupped ?
                   "       CRINFO.IHIST_AMOUNT,\n" :
                   "       IL.AMOUNT,\n") +
                 "       (select min(DEP.DEPARTMENTNUMBER)\n" +
                 "          from DEPARTMENT DEP\n" +
                 "         where DEP.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID),\n" +
                 "       CRI.YEAR,\n" +
                 "       CRI.WEEK,\n" +
                 ( reasonCodeGroupped ?
                   "       CRINFO.IHIST_QTY,\n" :
                   "       CRI.QUANTITY,\n") +
                 "       IL.INVOICELINETYPE_ID,\n" +
                 "       IL.INVOICELINESUBTYPE,\n" +
                 "       ILP.PRODUCT_LINK_ID,\n" +
                 "       ILP.SIZEDEFINITION_LINK_ID,\n" +
                 "       ILP.FINISHINGMETHOD_ID,\n" +
                 ( reasonCodeGroupped ?
                   "       CRINFO.RCC,\n" :
                   "       null,\n") +
                 "       CRI.YEAR * 100 + CRI.WEEK,\n" +
                 ( reasonCodeGroupped ?
                   "       0\n" :
                   "       1\n") +
                 "  from INVOICELINE IL\n" +
                 "  left outer join INVOICELINEPRODUCT ILP\n" +
                 "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                 ( reasonCodeGroupped ?
                   "  left outer join (select SUBSTR(RC.CODE, 0, 2) RCC,\n" +
                   "                          sum(IHIST.AMOUNT) / sum(IHIST.QUANTITY) IHIST_PRICE,\n" +
                   "                          sum(IHIST.QUANTITY) IHIST_QTY,\n" +
                   "                          sum(IHIST.AMOUNT) IHIST_AMOUNT,\n" +
                   "                          IHIST.INCIRCWEEK WEEK,\n" +
                   "                          IHIST.INCIRCYEAR year,\n" +
                   "                          DIP.COSTCENTER_ID,\n" +
                   "                          IHIST.INVOICEHEADER_ID\n" +
                   "                     from ISSUEHISTORY      IHIST,\n" +
                   "                          DISTRIBUTIONPOINT DIP,\n" +
                   "                          REASONCODE        RC,\n" +
                   "                          CUSTOMER          C\n" +
                   "                    where C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID\n" +
                   "                      and IHIST.DISTRIBUTIONPOINT_LINK_ID =\n" +
                   "                          DIP.DISTRIBUTIONPOINT_ID\n" +
                   "                      and IHIST.REASONCODE_ID = RC.REASONCODE_ID\n" +
                   "                      and ISSUESTATUS = 0\n" +
                   "                      and RC.ALLOWPREPCHARGES = 'Y'\n" +
                   "                    group by RC.CODE,\n" +
                   "                             DIP.COSTCENTER_ID,\n" +
                   "                             IHIST.INCIRCWEEK,\n" +
                   "                             IHIST.INCIRCYEAR,\n" +
                   "                             IHIST.INVOICEHEADER_ID) CRINFO\n" +
                   "    on CRINFO.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" :
                   "") +
                 "     , COSTREPORTINFO CRI\n" +
                 " where " +
                 ( reasonCodeGroupped ?
                   "CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID and\n" :
                   "") +
                 "       IL.INVOICELINE_ID = CRI.INVOICELINE_ID\n" +
                 ( reasonCodeGroupped ?
                   "   and CRINFO.WEEK = CRI.WEEK\n" +
                   "   and CRINFO.YEAR = CRI.YEAR\n" :
                   "") +
                 "   and IL.INVOICEHEADER_ID = ?\n" +
                 "   and IL.INVOICELINETYPE_ID <> ?\n" +
                   "   and IL.INVOICELINETYPE_ID <> ?\n" +
                 ( reasonCodeGroupped ?
                   "   and IL.INVOICELINETYPE_ID = ?\n" :
                   "   and IL.INVOICELINETYPE_ID <> ?") +
                 ( reasonCodeGroupped ?
                   "   and IL.INVOICELINESUBTYPE = ?\n" :
                   "   and IL.INVOICELINESUBTYPE <> ?") +
                 "   and IL.EXTEND = 'Y'\n";
        // The last selected column is 0 for the grouped form and 1 for the plain form, so readers
        // can tell which variant produced a row. The column before it is year * 100 + week, so
        // week 7 of year Y sorts as Y*100 + 7.
        return sql;
  }
}
