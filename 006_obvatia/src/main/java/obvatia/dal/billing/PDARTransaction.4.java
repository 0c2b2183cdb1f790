package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.DTOActivityPerInvoice;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction>
                              implements IOpenAmountARTransaction {
    private PDCustomer pdCustomer;
    private PDARTransactionType pdARTransactionType;

    
    /**
     * Builds the second branch of a UNION, starting with " union ", so callers append it directly
     * after the first select. Its parameter markers come in the same order
     * bindVariablesCustomerFinancialDetails binds them: discount type id in the select list, then
     * the optional from date, the optional to date, the pay-by customer link id and the optional
     * business unit.
     */
    private String getSqlForInvoicesTabFromCustFinDetailForPayByCust(Date fromDate, Date toDate, long businessUnitID, 
                                                                     boolean selectOnlyInvoiceTransactions,
                                                                     boolean includePwbTransactions,
                                                                     boolean isCustomerDebtor,
                                                                     long webUserLanguageID, long webUserPlantLanguageID){
        // Returns an empty string for a customer that is not a debtor, so that customer's query
        // has no union branch and binds only one set of parameters.
        if (!isCustomerDebtor)
            return "";
        String sqlStatement = " union ";
        sqlStatement = sqlStatement + 
        "select a.artransaction_id, a.invoicenumber, a.totalappliedamount, a.amount, a.businessunit_id, a.billtocustomer_link_id, " + 
        " a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, " + 
        " a.artransactiontype_id, a.currency_id, " + 
        " a.route_id, a.paymenttype, a.remitidentification, null, a.remark, null, a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, ih.splitupcode, ih.splitupdescription, ih.deltocity, a1.typenumber, " +
        getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE",
                                   String.valueOf(this.getSession().getCurrentLanguage().getID()))+" DESCR, " +
         " (select C.CUSTOMERNUMBER from CUSTOMER C  where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID),\n"
        + " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID), (select c.invoiceamountdecimals from currency c where a.currency_id = c.currency_id) invoiceamountdecimals ";
        // The select list has to keep the same column count and order as the first branch of the
        // union. getDebitARTransactions reads it by position, so inserting a column shifts every
        // later index.
        sqlStatement = sqlStatement + ", (select c.debtor_id from customer c where c.customer_id = a.deltocustomer_link_id) " +
           "newDebtorID, (select ifg.invoicefrequencynumber from invoicefrequency ifg where ifg.invoicefrequency_id = ih.invoicefrequency_id) invoicefrequencynumber " +
               ", ihe.paymenttermsduedate "+
               ",(select r.Routenumber||'*'||r.drivingday_id||'*'||r.description from route r where r.route_id = a.route_id) routeinfo, " +
               "(select billTo.Customernumber from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToCustomernumber, " +
               " (select billTo.Name from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToName,\n"+
               " (select p.code from  businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"+
               "                                                            and  processedBU.Plant_Id = p.plant_id) plantCode, " + 
               "(select p.name from businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"+
               "                                                            and processedBU.Plant_Id = p.plant_id) plantName \n" +
               "       ,(select sum(ac.amount) \n" +
               "         from cashapplication c, artransaction ac, artransactiontype art \n" + 
               "         where ac.artransactiontype_id = ?\n" +
               "         and ac.artransaction_id = c.creditartransaction_id\n" +
               "         and c.debitartransaction_id = a.artransaction_id \n" +
               "         and c.unapplied_yn = 'N' ) discount," +
               "           a.isopen_yn, case (select count(ca.cashapplication_id)\n" + 
               "              from cashapplication ca\n" + 
               "             where ca.debitartransaction_id = a.artransaction_id\n" + 
               "               and ca.unapplied_yn = 'N') when 0 then 'N'\n" + 
               "               else 'Y' end, ih.documenttype,\n"+
               " IH.BILLTOCUSTOMER_LINK_ID, ihe.taxstatus "+
               //the following is for being able to retrieve the activities for reporting purposes
               //if there are more than one activities, I retrieve the first one 
               ( webUserLanguageID > 0 ? 
               ", \t\t\t\t(select ACTIVITY_DESC.LONGDESCRIPTION\r\n" +
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserLanguageID + "\r\n" + 
               "           and ROWNUM = 1),\r\n" + 
               "       (select ACTIVITY_DESC.LONGDESCRIPTION\r\n" + 
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserPlantLanguageID + "\r\n" + 
               "           and ROWNUM = 1),\r\n" + 
               "       (select DESCRIPTION\r\n" + 
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserLanguageID + "\r\n" + 
               "           and ROWNUM = 1),\r\n" + 
               "       (select DESCRIPTION\r\n" + 
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserPlantLanguageID + "\r\n" + 
               "           and ROWNUM = 1), " +
               "\t\t\t\t(select count(API.ACTIVITY_ID)\r\n" + 
               "          from ACTIVITYPERINVOICE API\r\n" + 
               "         where API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "         group by A.INVOICEHEADER_ID) NUMBEROFACTIVITIES "
               : "");
        sqlStatement = sqlStatement + 
        " from ARTRANSACTION A," +
        "        INVOICEHEADER IH,\n" + 
        "       INVOICEHEADEREXTRAINFO IHE,\n" + 
        "       ARTRANSACTIONTYPE A1";
        
        // Every optional condition ends in "and", so the fixed join conditions after it always
        // complete the where clause.
        sqlStatement = sqlStatement + " where ";
        if (fromDate != null)
            sqlStatement = sqlStatement + " a.artransactiondate >= ? and  "; 
        if (toDate != null)
            sqlStatement = sqlStatement +  " a.artransactiondate <= ? and  "; 
        // With no date range at all, only open transactions are returned. With either date given,
        // open and closed ones in the range are returned.
        if (fromDate == null && toDate == null)
            sqlStatement = sqlStatement + " a.isopen_yn = 'Y' and ";
        sqlStatement = sqlStatement + 
                  " ih.invoiceheader_id = a.invoiceheader_id  and " +
                  "ihe.invoiceheader_id = ih.invoiceheader_id  and " + 
                  "ihe.paybycustomer_link_id = ? and ";       
        // A value of -1 means all business units. The same sentinel decides whether
        // bindVariablesCustomerFinancialDetails binds the business unit parameter, so the two
        // checks must stay identical.
        if (businessUnitID != -1) 
           sqlStatement = sqlStatement + " a.businessunit_id = ? and  ";
        
        sqlStatement = sqlStatement + " a.artransactiontype_id = a1.artransactiontype_id and  a.debitcredit = 'D' and " +
               (
               selectOnlyInvoiceTransactions ? 
                        " a1.typenumber = 1 and " 
                                             : 
                        " a1.typenumber <> 4 " + getAndArTransactionType2Check("A1") + " and "
               )
               + 
                          " (a.parentartransaction_id is null or a.parentartransaction_id = a.artransaction_id)  ";
        sqlStatement = sqlStatement +    " and  a.originaltransaction_id = a.artransaction_id ";
        
        if (!includePwbTransactions) {
            sqlStatement = sqlStatement + " and a.client_link_id IS NULL ";
        }
        
        
        return sqlStatement;
    }

    /**
     * Returns debit transactions for the customer, plus those paid by this customer when it is a
     * debtor. The list is empty if a SQLException is handed to the exception handler without
     * rethrowing. With improvePerf set, rows are filled with lightweight DTOs instead of business
     * objects. The matching getters (DTO versus non-DTO) must then be used later in the loop.
     */
    public ArrayList getDebitARTransactions(long customerID, Date fromDate, Date toDate, 
                                            boolean allBusinessUnits, 
                                            boolean improvePerf,
                                            boolean selectOnlyInvoiceTransactions,
                                            boolean includePwbTransactions, 
                                            long    webUserID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
          boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerID);
          // A value of -1 is the "all business units" sentinel used by both the SQL builder and
          // the binder.
          long businessUnitID = allBusinessUnits ? -1 : getSession().getCurrentBusinessUnit().getID();           
          String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(fromDate, toDate, businessUnitID, 
              selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor, webUserID);
          stmt = con.prepareStatement(sqlStatement);
          // This id fills the first parameter of each branch, which is the discount sum subselect
          // in the select list. That is why it is bound before the where clause parameters.
          long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID( "C", 4 ); //discount     
          int idx = 1; 
          idx = bindVariablesCustomerFinancialDetails(stmt, customerID, fromDate, toDate, 
            businessUnitID, arTransactionTypeID, idx);
          // The union branch repeats the same parameter pattern, so it is bound a second time,
          // continuing from the index the first pass returned. For example, with both dates and
          // one business unit, the first pass binds 1 to 5 and this pass binds 6 to 10.
          if (isCustomerDebtor) {
                idx = bindVariablesCustomerFinancialDetails(stmt, customerID, fromDate, toDate, 
                    businessUnitID, arTransactionTypeID, idx);
          }           
          rs = stmt.executeQuery();
          long id = -1;            
          ARTransaction artrans = new ARTransaction(-1);
          ARTransaction artransaction = null;
          while(rs.next()){
              // Columns are read by position. Columns 15 and 17 are nulls in the union select and
              // are skipped here.
              artransaction = new ARTransaction(rs.getLong(1), null);
              artransaction.setInvoiceNumber(rs.getLong(2));
              artransaction.setTotalAppliedAmount(rs.getDouble(3));
              artransaction.setAmount(rs.getDouble(4));
              if (improvePerf)
                  artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(5), ""));
              else
                  artransaction.setBusinessUnit (new BusinessUnit( rs.getLong(5) ));
              if (improvePerf) 
                  artransaction.setBillToCustomerLinK(new DTOCustomer((rs.getLong(6))));
              else
                  artransaction.setBillToCustomerLinK( new CustomerLink(rs.getLong(6)));
             
              // getLong returns 0 for SQL NULL, so wasNull is what tells a missing delivery
              // customer from id 0. The same pattern is used for route, remit batch and invoice
              // header below.
              id = rs.getLong(7);
              if (!rs.wasNull() )
                if (improvePerf)
                    artransaction.setDelToCustomerLink(new DTOCustomer(id));
                else
                    artransaction.setDelToCustomerLink( new CustomerLink(id) );
              artransaction.setArtransactionDate(rs.getDate(8));
              artransaction.setDebitCredit(rs.getString(9));
              artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
              artransaction.setCurrency(new Currency(rs.getLong(11)));
              id = rs.getLong(12);
              if (!rs.wasNull())
                if (improvePerf)
                    artransaction.setRoute(new DTORoute(id, 0));
                else
                    artransaction.setRoute(new Route(id));
              artransaction.setPaymenttype(rs.getInt(13));
              artransaction.setRemitIdentification(rs.getString(14));
              artransaction.setRemark( rs.getString(16) );
              artransaction.setTimestamp(rs.getTimestamp(18));
              artransaction.setSystemUserID(rs.getLong(19));
              id = rs.getLong(20);
              if (!rs.wasNull())
                artransaction.setRemitBatch(new RemitBatch(id));
              id = rs.getLong(21);
              if (!rs.wasNull()) {
                  if (improvePerf) {
                      DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = 
                          new DTOInvoiceHeaderForCustomerFinancialDetails(id);
                      id = rs.getLong(22);
                      // A parent invoice header id of -1 stands for "no parent".
                      if (rs.wasNull())
                          invoiceHeader.setParentInvoiceHeaderID(-1);
                      else
                          invoiceHeader.setParentInvoiceHeaderID(id);
                      invoiceHeader.setSplitUpCode(rs.getString(23));
                      invoiceHeader.setSplitUpDesc(rs.getString(24));  
                      invoiceHeader.setCityAddress(rs.getString(25));
                      artransaction.setInvoiceHeader(invoiceHeader);
                  }
                  else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                    id = rs.getLong(22);
                    if (rs.wasNull())
                        ((InvoiceHeader)artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(-1);//parentinvoiceheaderid
                    else
                        ((InvoiceHeader)artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(id);//parentinvoiceheaderid
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).setSplitUpCode(rs.getString(23));
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).setSplitUpDesc(rs.getString(24));
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).setDeliveryAddress(new Address());
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).getDeliveryAddress().setCity(rs.getString(25));
                  }
              }  
              artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
              List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
              allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(27)));
              artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
              
              if (improvePerf) {
                  // Number and name are set only when column 7 was not null. Otherwise the
                  // delivery customer link does not exist.
                  if (artransaction.getDTODelToCustomerLink()!=null) {
                      artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));//delToCustomer
                      artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
                  }
              }
              else {
                  if (artransaction.getDelToCustomerLink()!=null) {
                      ((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(28));//delToCustomer
                      ((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(29));
                      // The new debtor id is read only on the non-DTO path. -999 marks a delivery
                      // customer that has no debtor.
                      id = rs.getLong(31);
                      if (rs.wasNull()){
                        artransaction.setNewDebtorID(-999);
                      }else{
                        artransaction.setNewDebtorID(id);    
                      }   
                  }
              }
              
              int noOfDecimals = rs.getInt(30);
              artransaction.getCurrency().setInvoiceAmountDecimals(noOfDecimals);

              // route info is "number*drivingDayId*description"
              if (improvePerf) {
                  if (artransaction.getDTORoute()!=null) {
                      // The route subselect concatenates number, driving day id and description
                      // with '*', for example "12*3*North loop". That gives number 12, day 3 and
                      // description "North loop". This is read only when column 12 gave a route,
                      // so the string is present. The description keeps any further '*'
                      // characters, because only the first two are split on.
                      String s = rs.getString(34);                      
                      int firstpoz = s.indexOf('*');
                      int secondpoz = s.indexOf('*', firstpoz + 1);
                      artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));   
                      artransaction.getDTORoute().setDrivingDay(new DTOCodeDesc(Long.parseLong(s.substring(firstpoz+1,secondpoz)), ""));
                      artransaction.getDTORoute().setDescription(s.substring(secondpoz+1, s.length()));
                  }   
              }
              else {
                  if (artransaction.getRoute()!=null) {
                      String s = rs.getString(34);                      
                      int firstpoz = s.indexOf('*');
                      int secondpoz = s.indexOf('*', firstpoz + 1);
                      ((Route)artransaction.getRoute()).setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));   
                      ((Route)artransaction.getRoute()).setDrivingDay(new Day(Long.parseLong(s.substring(firstpoz+1,secondpoz))));
                      ((Route)artransaction.getRoute()).setDescription(s.substring(secondpoz+1, s.length()));
                  }
              }
              // Bill-to number and name are columns 35 and 36 only when the bill-to link is set.
              // It always is, because it is created unconditionally above. The plant code, plant
              // name and discount that follow at 37 to 39 depend on idx having advanced past both
              // columns.
              idx = 35;
              if (improvePerf) {
                  if (artransaction.getDTOBillToCustomerLinK() != null){
                      artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
                      artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));
                  }
              }
              else {
                  if (artransaction.getBillToCustomerLinK() != null){
                      ((CustomerLink)artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
                      ((CustomerLink)artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++));
                  }
              }
              BusinessUnit processBusinessUnit = new BusinessUnit();
              artransaction.setProcessBusinessUnit(processBusinessUnit);
              processBusinessUnit.setPlant(new Plant());
              processBusinessUnit.getPlant().setCode(rs.getString(idx++));
              processBusinessUnit.getPlant().setName(rs.getString(idx++));

              // This reads column 39. The same value is set again from column 39 below.
              artransaction.setDiscount(rs.getDouble(idx++));
              artrans = artransaction;
              if (improvePerf) {
                  if (artrans.getDTOInvoiceHeader() != null) {
                      artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
                      artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                      artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
                      artrans.getDTOInvoiceHeader().setBillToCustomerID(rs.getLong(43));
                      artrans.getDTOInvoiceHeader().setTaxStatus(rs.getInt(44));
                  }
              }
              else {
                  if (artrans.getInvoiceHeader() != null) {
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceFrequency(new InvoiceFrequency());
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(33));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setDocumentType(rs.getInt(42));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setBillToCustomer(new Customer(rs.getLong(43)));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setTaxStatus(rs.getInt(44));
                  }
              }
              // Column 39 is the sum of the non-unapplied discount credits applied to this debit.
              // A NULL sum, meaning no discount, reads as 0.
              artrans.setDiscount(rs.getDouble(39));
              // Column 41 is 'Y' when at least one cash application against this debit has not
              // been unapplied.
              artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
              artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
              if (webUserID > 0) {
                  DTOActivityPerInvoice activityPerInvoice = new DTOActivityPerInvoice();
                  //take the first non-empty activity description: long description in the user's language,
                  //then in the plant's language, then the short description in the user's language,
                  //then in the plant's language
                  if (rs.getString(45)!=null && !rs.getString(45).isEmpty())
                      activityPerInvoice.setActivityDesc(rs.getString(45));
                  else
                      if (rs.getString(46)!=null && !rs.getString(46).isEmpty())
                          activityPerInvoice.setActivityDesc(rs.getString(46));
                      else
                          if (rs.getString(47)!=null && !rs.getString(47).isEmpty())
                              activityPerInvoice.setActivityDesc(rs.getString(47));
                          else
                              if (rs.getString(48)!=null && !rs.getString(48).isEmpty())
                                  activityPerInvoice.setActivityDesc(rs.getString(48));
                  // The count subselect yields NULL when the invoice has no activities, and that
                  // reads as 0.
                  activityPerInvoice.setNumberOfActivities(rs.getInt(49));
                  artrans.setActivityPerInvoice(activityPerInvoice);
              }
              al.add(artrans);
          }
        }catch(SQLException e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Only the result set and statement are closed. The connection belongs to the
            // surrounding Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Binds one branch's parameters in the order the SQL text places them and returns the next
     * free index, so a second call can continue for the union branch. The conditions on fromDate,
     * toDate and -1 must mirror the SQL builder exactly, or the parameters shift.
     */
    private int bindVariablesCustomerFinancialDetails(PreparedStatement stmt, long customerID, Date fromDate,
                                                      Date toDate, long businessUnitID,
                                                      long arTransactionTypeID, int idx) throws SQLException {
        stmt.setLong(idx++, arTransactionTypeID); //AC.ARTRANSACTIONTYPE_ID = ? to get the discount
        if (fromDate != null)
          stmt.setDate(idx++, fromDate); //A.ARTRANSACTIONDATE >= ?
        if (toDate != null)
          stmt.setDate(idx++, toDate); //A.ARTRANSACTIONDATE <= ?
        stmt.setLong(idx++, customerID); //customer link id = ?
        if (businessUnitID != -1)
          stmt.setLong(idx++, businessUnitID); //A.BUSINESSUNIT_ID = ?   
        return idx;
    }

}
