package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    private PDARTransactionType pdARTransactionType;
    private PDCustomerBillingInfo pdCustomerBillingInfo;

    /**
     * Moves the given AR transactions to the new bill-to debtor and sets the pay-by customer of
     * the given invoice headers to the new debtor's pay-by customer. Either id list may be null or
     * empty, in which case its update is skipped. Returns the new debtor or null.
     */
    public Customer updateForTransferBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceHeaderIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Customer cust = null;
        Customer c = null;
       
        long paybyCustOfNewDebtor_id = -1;
        try {
            /*
             * first check if the new debtor exists and load its pay-by customer
             */

            String sqlStatement = " select c.customernumber, c.name, cbi.paybycustomer_link_id \n" +
                                         "  from customer c, customerbillinginfo cbi \n" +
                                         " where c.customer_id = ? \n" +
                                     "   and c.customer_id = cbi.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newDebtorID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                cust = new Customer(newDebtorID);
                idx = 1;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                paybyCustOfNewDebtor_id = rs.getLong(idx++);
            }

            // Without a customer row for the new debtor nothing is updated and null is returned.
            if (cust == null) {
                return null;  // no customer -> stop process
            }
            
            String artransactionIDList = "(";
           
            if (arTransactionIDs != null && !arTransactionIDs.isEmpty()) {
                DbUtils.close(rs, stmt);
                /*
                 * update the ARTransactions if any - for all found arTransactionIDs
                 */
                 Iterator it = arTransactionIDs.iterator();
                StringBuilder artransactionIDListSB = new StringBuilder();

                 while (it.hasNext()) {
                      artransactionIDListSB.append(((Long) it.next()).toString() + ",");
                  }
                 artransactionIDList += artransactionIDListSB.toString();
                 // Drops the trailing comma and closes the list, e.g. "(5,7," becomes "(5,7)".
                 // Only reached with a non-empty list, so there is always a comma to drop.
                 artransactionIDList = artransactionIDList.substring(0, artransactionIDList.length() -1) + ")";

                 // The ids are joined into the IN list as text; only the three values before it
                 // are bound. For ids 5 and 7 the list becomes "(5,7)".
                 sqlStatement = "update artransaction set billtocustomer_link_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" +
                                               " where artransaction_id in " + artransactionIDList;

             
                 stmt = con.prepareStatement(sqlStatement);
                 idx = 1;

                 stmt.setLong(idx++, newDebtorID);
                 stmt.setLong(idx++, getSysUserID()); 
                 stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

                 stmt.executeUpdate();
             }

             /*
              * update all invoiceheaderextrainfo too!!!
              */
           StringBuilder ihIDList = new StringBuilder("(");
             
           if (invoiceHeaderIDs != null && !invoiceHeaderIDs.isEmpty()) {
                DbUtils.close(rs, stmt);
                /*
                 * update the InvoiceHeader if any
                 */
                 Iterator it = invoiceHeaderIDs.iterator();

                 while (it.hasNext()) {
                     ABSStringUtils.concatenateStringsToStringBuilder(ihIDList, new String[]{((Long) it.next()).toString(), ","});
                 }
                 // Same trimming as for the AR list: "(12,13," becomes "(12,13)".
                 String ihIDListString = ihIDList.toString().substring(0, ihIDList.toString().length() -1) + ")";

               sqlStatement = "   update invoiceheaderextrainfo ihe \n      set ihe.paybycustomer_link_id = ? " +
                    "    where ihe.invoiceheader_id in " + ihIDListString;
               
                 stmt = con.prepareStatement(sqlStatement);

                 // A pay-by link of 0 or less, including the -1 kept when no row set it and the 0
                 // getLong gives for a null column, is written as NULL.
                 if (paybyCustOfNewDebtor_id <= 0) {
                     stmt.setNull(1, Types.NUMERIC);
                 } else {
                     stmt.setLong(1, paybyCustOfNewDebtor_id);
                 }             
                 
                 stmt.executeUpdate();
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // c is never assigned, so a handled SQLException always returns null.
            return c;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

    /**
     * Each customer gets its billing info and currency loaded. The reference number is compared as
     * text against REMITIDENTIFICATION.
     */
    public ArrayList getARTransactionViaReferenceNumber(long referenceNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /**
         * Returns a list of Customers who are corresponding with an
         * artransaction which has the given reference number. Filter for
         * current business unit.
         */
        ArrayList all = new ArrayList();

        try {
            long bu_ID = getSession().getCurrentBusinessUnit().getID();

            String sqlStatement =
                    " select distinct(a.billtocustomer_link_id) " +
                    "  from artransaction a where a.businessunit_id = " + bu_ID + " and a.remitidentification = ? "
                    + "   order by a.billtocustomer_link_id ";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "" + referenceNumber);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long billtocustomer_link_id = rs.getLong(1);

                Customer cust = new Customer(billtocustomer_link_id);
                genericLoadInfo(cust);

                CustomerBillingInfo cbi = new CustomerBillingInfo(cust.getID());
                genericLoadInfo(cbi);
                cust.setCustomerBillingInfo(cbi);

                genericLoadInfo(cust.getCurrency());

                all.add(cust);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Counts only AR transactions with delivery customer equal to customerID and export status 0
     * or 1.
     */
    public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       boolean result = false;
       String sqlStatement =  "  select count(1)" +
                              "     from artransaction art" +
                              "    where art.deltocustomer_link_id = ?" +
                              "      and art.exportstatus >= 0 and art.exportstatus < 2 ";
       try {
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, customerID);

          rs = stmt.executeQuery();
          if (rs.next()) {
              result = rs.getLong(1) > 0;
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return result;
      } finally {
          DbUtils.close(rs, stmt);
      }
      return result;
    }



    /**
     * Returns the number of open AR transactions billed to the customer; 0 also when an
     * SQLException is handled.
     */
    public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       int result = 0;
       String sqlStatement =  "select count(1) "+
                              " from ARTRANSACTION AR " +
                              "where AR.ISOPEN_YN = 'Y' " +
                              "  and AR.BILLTOCUSTOMER_LINK_ID = ?";
       try {
          stmt = con.prepareStatement(sqlStatement);
           int i = 1;
          stmt.setLong(i++, customerID);
          rs = stmt.executeQuery();
          if (rs.next()) {
              result = rs.getInt(1);
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return result;
      } finally {
          DbUtils.close(rs, stmt);
      }
      return result;


    }

    public List<ARTransaction> getOpenARTransactionsIdList(long customerID)throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      List<ARTransaction> openARTransactionsList = new ArrayList<ARTransaction>();

      String sqlStatement =  "select AR.ARTRANSACTION_ID, " +
                                    "      AR.INVOICEHEADER_ID, " +
                                    "      AR.INVOICENUMBER, " +
                                    "      AR.AMOUNT " +
                                   " from ARTRANSACTION AR " +
                                   "where AR.ISOPEN_YN = 'Y' " +
                                   "  and AR.BILLTOCUSTOMER_LINK_ID = ?";
        try {
          stmt = con.prepareStatement(sqlStatement);
           int i = 1;
          stmt.setLong(i++, customerID);

          rs = stmt.executeQuery();
          while (rs.next()) {
            int index = 1;
            ARTransaction openARTransaction = new ARTransaction(rs.getLong(index++));
            long invoiceHeaderID = rs.getLong(index++);
            // A null invoice header id is kept as no invoice header rather than an id of 0.
            if (!rs.wasNull()) {
              openARTransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            } else {
                openARTransaction.setInvoiceHeader(null);
            }
            openARTransaction.setInvoiceNumber(rs.getLong(index++));
            openARTransaction.setAmount(rs.getDouble(index++));

            openARTransactionsList.add(openARTransaction);
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return openARTransactionsList;
      } finally {
          DbUtils.close(rs, stmt);
      }

      return openARTransactionsList;


    }

    /**
     * True when the AR transaction is on no statement line, or when it is on one whose earliest
     * invoice date lies within the invoice's discount days of today.
     */
    private boolean invoiceInEarlyPaymentTerm(long artransactionID, long invoiceheaderID) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       boolean result = false;

       String sqlStatement = "select s.statementline_id " +
                              " from statementline  s, artransaction a " +
                              " where a.artransaction_id = ? and s.artransaction_id = a.artransaction_id ";

       //not on statement yet -> in early paymentterm
       try {
           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           stmt.setLong(i++, artransactionID);
           
           rs = stmt.executeQuery();

          if (!rs.next()) {
              result = true;
          } else {

              // Closed before the statement variable is reused, so the finally block only closes
              // the second query's objects.
              rs.close();
              stmt.close();

              /* on a statement: early term when the days between today and the
              first invoice date of the statement are within the discount days
              */
              sqlStatement = "select s.statementline_id " +
                              " from statementline  s, artransaction a, invoiceheaderextrainfo ihei " +
                              " where a.artransaction_id = ? and a.invoiceheader_id = ?" +
                              " and s.artransaction_id = a.artransaction_id" +
                              " and ihei.invoiceheader_id = a.invoiceheader_id" +
                              " and getdatediff(?, (select min(i.invoicedate) from invoiceheader i "+
                                  "  where i.invoiceheader_id = s.invoiceheader_id) )"+
                                " <= ihei.discountdays";
              
              stmt = con.prepareStatement(sqlStatement);
              i = 1;
              stmt.setLong(i++, artransactionID);
              stmt.setLong(i++, invoiceheaderID);
              stmt.setDate(i++, new Date(System.currentTimeMillis()));
              rs = stmt.executeQuery();

              if (rs.next()) {
                // Statement line ids are taken to be positive, so any row found means within the
                // discount days.
                result = rs.getLong(1) > 0;
              }
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return result;
      } finally {
          DbUtils.close(rs, stmt);
      }


      return result;
    }

  

  
    /**
     * returns id if arTransaction filled exists in the database
     * , -1 if not found
     */
    @Override
    public long getUnique(ARTransaction po) throws ServerArchipelException
    {
        ARTransaction ar = po;
        if(ar == null){
           return  -1;
        }

        long id = -1;

        Connection con = Transaction.getConnection();
        PreparedStatement  stmt = null;
        ResultSet rs = null;
        try {
                        String sqlStatement = "SELECT A.ARTRANSACTION_ID \n"
                                    + "FROM ARTRANSACTION A \n"
                                    + "WHERE A.BUSINESSUNIT_ID = ? \n"
                                    + "      AND A.BILLTOCUSTOMER_LINK_ID = ? \n"
                                    + "      AND A.ARTRANSACTIONDATE = ? \n"
                                    + "      AND A.DEBITCREDIT = ? \n"
                                    + "      AND A.ARTRANSACTIONTYPE_ID = ? \n"
                                    + "      AND A.REMITIDENTIFICATION = ? \n"
                                    + "      AND A.INVOICENUMBER = ? \n";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Every key field must be set; a null business unit, customer or type would fail here
            // before the query runs.
            stmt.setLong(idx++, ar.getBusinessUnit().getID());
            stmt.setLong(idx++, ar.getBillToCustomerLinK().getID());
            stmt.setDate(idx++, ar.getArtransactionDate());
            stmt.setString(idx++, ar.getDebitCredit());
            stmt.setLong(idx++, ar.getARTransactionType().getID());
            stmt.setString(idx++, ar.getRemitIdentification());
            stmt.setLong(idx++, ar.getInvoiceNumber());

            rs = stmt.executeQuery();
            if (rs.next()) {
                id = rs.getLong(1);
                // A null id counts as not found, the same as no row.
                if(rs.wasNull()){
                    id = -1;
                }

            }
        } catch (SQLException ex) {
              ExceptionHandlerServer.handle(ex);
              return id;
        } finally {
                DbUtils.close(rs, stmt);
        }

        return id;
    }

  

    /**
     * Used when a payment is entered: finds the invoice header for the given
     * invoice number and document type, together with its open AR transaction,
     * its debtor and pay-by customer. With filterForBU 0 only invoices of the
     * business units of the current user's group are found.
     */

    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long invoiceNr, int documentType, long buID, boolean loadArtrans, int filterForBU)      throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceHeader ih = null;
        ARTransaction ar = null;
        boolean isPayByCust = true;

        // Open debit AR rows of this type are left out of the outer join below.
        long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("D", 2);

        try {
            String sqlStatement = " SELECT IH.INVOICEHEADER_ID, \n"
                                    + "       IH.INVOICEBUSINESSUNIT_ID,\n"
                                    + "       COALESCE((AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT), IH.PAYTHISAMOUNT),\n"
                                    + "       IHE.PAYBYCUSTOMER_LINK_ID,\n"
                                    + "       CU.CUSTOMER_ID,\n"
                                    + "       CU.defaultbusinessunit_id,\n"
                                    + "       ih.deltocustomer_link_id delto,\n"
                                    + "       DELTO.defaultbusinessunit_id,\n"
                                    + "       AR.ARTRANSACTION_ID,\n"
                                    + "       IH.PREBILLAMOUNT ,\n"
                                    + "       IHE.DISCOUNTDAYS,\n"
                                    + "       IHE.PAYMENTDISCOUNT,"
                                    + "       AR.ISOPEN_YN ,      \n"      // existing and open AR
                                    + "   (CASE\n"
                                    + "             WHEN (SELECT COUNT(SL.ARTRANSACTION_ID)\n"
                                    + "                     FROM STATEMENTLINE SL,\n"
                                    + "                          ARTRANSACTION AR_STATEMENTLINE\n"
                                    + "                    WHERE SL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                                    + "                      AND AR_STATEMENTLINE.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n"
                                    + "                      AND AR_STATEMENTLINE.ISOPEN_YN = 'Y'\n"
                                    + "                      AND AR_STATEMENTLINE.DEBITCREDIT = 'D'\n"
                                    + "                      AND AR.ARTRANSACTION_ID IS NULL) > 0 THEN\n"
                                    + "              'Y'\n"
                                    + "             ELSE\n"
                                    + "              'N'\n"
                                    + "       END) isOpenArOnStatementLine \n"
                                    + "   FROM INVOICEHEADER IH\n"
                                    + "         LEFT OUTER JOIN ARTRANSACTION AR on (AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID AND AR.ISOPEN_YN = 'Y' AND AR.DEBITCREDIT = 'D' AND AR.ARTRANSACTIONTYPE_ID <> "+arTransactionTypeID+" ) \n"
                                    + "         LEFT OUTER JOIN customer DELTO on ih.deltocustomer_link_id = DELTO.customer_id\n"
                                    + "        , CUSTOMER CU, CUSTOMERBILLINGINFO CBI\n"
                                    + "        , INVOICEHEADEREXTRAINFO IHE  \n" ;

                // The user group subquery adds one parameter ahead of the invoice number; the same
                // filterForBU check must guard the extra setLong further down, or every later
                // index shifts.
                if (filterForBU == 0) {
                    sqlStatement += " ,  (SELECT BUPUG.BUSINESSUNIT_ID\n" +
                                    "                               FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
                                    "                                    USERGROUP                 UG,\n" +
                                    "                                    SYSTEMUSER                SU\n" +
                                    "                              WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
                                    "                                AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
                                    "                                AND SU.SYSTEMUSER_ID = ?) BUFORCURRENTUSER ";
                }

                            sqlStatement += " WHERE IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
                                    "     AND IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" +
                                    "     AND CU.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
                                    "     AND IH.INVOICENUMBER = ? \n" +
                                    "     AND IH.DOCUMENTTYPE = ?  \n";

                            // An invoice is visible when its business unit, its bill-to customer's
                            // default business unit, or the pay-by customer's default business
                            // unit is one of the business units of the current user's group.
                            if (filterForBU == 0) {
                                sqlStatement += "  AND (IH.INVOICEBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR CU.DEFAULTBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR\n" +
                                        "       (SELECT CC.DEFAULTBUSINESSUNIT_ID\n" +
                                        "           FROM CUSTOMER CC\n" +
                                        "          WHERE CC.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) = BUFORCURRENTUSER.BUSINESSUNIT_ID)";
                            }

                            // With several matching headers only the first row is read, so the
                            // highest invoice header id wins.
                            sqlStatement += "   order by IH.Invoiceheader_Id desc ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            /*
            * filter on the current businessunit(s) of the current user!
            *
            */
           if (filterForBU == 0) {
               stmt.setLong(idx++, getSession().getSysUserProfile().getID());
           }
            stmt.setLong(idx++, invoiceNr);
            stmt.setInt(idx++, documentType);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);
                if (rs.wasNull() == false) {
                    // Reading restarts at column 2 because column 1 held the invoice header id;
                    // from here on idx must follow the select list exactly, one step per column,
                    // in both branches.
                    idx = 2;
                    ih = new InvoiceHeader(id);
                    long invBU = rs.getLong(idx++);
                    if (rs.wasNull() == false) {
                        ih.setInvoiceBusinessUnit(new BusinessUnit(invBU));
                    }
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    long payBy_id = rs.getLong(idx++);
                    long debtor_id = -1;

                    // The debtor id is read from the CUSTOMER_ID column either way; the null check
                    // only records whether a pay-by customer exists, so the later pay-by lookup
                    // runs only when IHE.PAYBYCUSTOMER_LINK_ID was not null.
                    if (rs.wasNull()) {
                        debtor_id = rs.getLong(idx++);
                        isPayByCust = false;
                    } else {
                        debtor_id = rs.getLong(idx++);
                    }

                    ih.setDebtor(new Debtor(debtor_id));
                    //set default bu of the debtor/customer
                    ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++))); 
                    
                    long delto_id = rs.getLong(idx++);
                    if (rs.wasNull() == false) {
                        ih.setCustomer(new Customer(delto_id));
                        //set default bu of the customer
                         ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                    }else{
                        // Skips the delivery customer's default business unit column when there is
                        // no delivery customer, so the AR transaction id stays at the right index.
                        idx++;
                    }
                    long arTransactionID = rs.getLong(idx++);
                    
                    if ( documentType == 1) {
                        // This wasNull refers to ARTRANSACTION_ID just read; with the outer join,
                        // no open debit AR row for the invoice means the invoice counts as already
                        // paid.
                        if (rs.wasNull()) {
                            ih.setAlreadyPaid(true); //paid
                        } else {
                            ih.setAlreadyPaid(false);
                        }
                    } else if (documentType == 2) {
                        checkStatementForApply(ih);
                    }

                    ih.setPreBilledAmount(rs.getDouble(idx++));
                    ih.setPaymentDiscountDays(rs.getInt(idx++));
                    ih.setPaymentDiscount(rs.getInt(idx++));
                    ih.setDocumentType(documentType);

                    // getLong returns 0 for a null ARTRANSACTION_ID, so 0 here means no open AR
                    // transaction was joined; the early term check and load only run for a real
                    // row.
                    if (arTransactionID != 0) {
                        boolean isInvoiceInEarlyPaymentTerm = invoiceInEarlyPaymentTerm(arTransactionID, ih.getID());
                        ih.setNotLastFinalInvoice(isInvoiceInEarlyPaymentTerm);
                    }

                    // aggregate to return
                    ar = new ARTransaction(arTransactionID);

                    if (arTransactionID != 0 && loadArtrans) { //'loadign of this arTransaction ONLY required when artransactionID set
                        load(ar);
                    }

                    //is now set, through the complexity above
                    ar.setInvoiceHeader(ih);


                    //add current status of AR for the Invoice
                    ar.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                    ar.setIsOpenArOnStatementLine("Y".equalsIgnoreCase(rs.getString(idx++)));

                    // Both customer lookups below reuse the connection, so this result set and
                    // statement are closed before the statement is prepared again.
                    DbUtils.close(rs, stmt);

                    /**
                     * get the customers info
                     */
                            String sqlStatementForDebtor = "SELECT CU.CUSTOMER_ID, CU.CUSTOMERNUMBER, CU.NAME, CUR.CURRENCY_ID, CUR.INVOICEAMOUNTDECIMALS, CU.PAYMENTTYPE, CU.defaultbusinessunit_id " +
                                                    "  FROM CUSTOMER CU , CURRENCY CUR" +
                                                    " WHERE CU.CUSTOMER_ID = ? " +
                                                    "   AND CU.CURRENCY_ID = CUR.CURRENCY_ID";
                            
                            stmt = con.prepareStatement(sqlStatementForDebtor);
                    
                             // When there is a pay-by customer the same statement runs twice,
                             // first for the pay-by customer and then for the debtor.
                             if (isPayByCust) {
                                stmt.setLong(1, payBy_id);
                                idx = 1;
                                rs = stmt.executeQuery();

                                if (rs.next()) {
                                    ih.setPayByCustomer(new Customer(rs.getLong(idx++)));
                                    ih.getPayByCustomer().setNumber(rs.getLong(idx++));
                                    ih.getPayByCustomer().setName(rs.getString(idx++));
                                    ih.getPayByCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                                    ih.getPayByCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                                    ih.getPayByCustomer().setPaymentType(rs.getInt(idx++));
                                    ih.getPayByCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                                }
                            }

                            //set debtor data as well that we possibly have if paybycust is linked
                            stmt.setLong(1, debtor_id);
                            idx = 1;
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                                ih.getDebtor().setNumber(rs.getLong(idx++));
                                ih.getDebtor().setName(rs.getString(idx++));
                                ih.getDebtor().setCurrency(new Currency(rs.getLong(idx++)));
                                ih.getDebtor().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                                ih.getDebtor().setPaymentType(rs.getInt(idx++));
                                ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                            }

                            // the debtor is its own debtor when it has customer billing info
                            ih.getDebtor().setOwnDebtor(pdCustomerBillingInfo.existsCBIForCustomer(ih.getDebtor().getID()));

                            //sluit statements
                                DbUtils.close(rs, stmt);

                if (documentType == 2 && loadArtrans) {  //documenttype equals statement
                        ar.setArTansactionsForPayments(findPaymentsForStatement(invoiceNr));
                    }

                    return ar;
                }

            } else {
                // No invoice header matches this number and document type.
                return null; //to ensure an update is not possible (see any actionOnTransaction)

            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return ar;
        } finally {
            DbUtils.close(rs, stmt);
           
        }
        
        // Reached when the first column held a null invoice header id, or after an SQLException
        // was handled; ar is still null unless the exception came after it was built.
        return ar;  // return null
    }
   
}
