package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    /**
     * Sets two flags on the given invoice: statementGenerated, and alreadyPaid only when no
     * statement was generated. Nothing is returned; SQL errors go to the server exception handler.
     */
    public void checkStatementForApply(InvoiceHeader ih) throws ServerArchipelException {
        PreparedStatement stmtLine = null;
        ResultSet rsStmt = null;
        PreparedStatement stmtLine2 = null;
        ResultSet rsStmt2 = null;
        try {
            Connection con = Transaction.getConnection();

            /* statement counts as generated if any statementline of the invoice is a credit */
            String sqlStatementLine = " select count(stl.debitcredit)\n" +
                    "  from statementline stl \n" +
                    " where stl.invoiceheader_id = ? \n" +
                    "and stl.debitcredit = 'C' ";
            
            stmtLine = con.prepareStatement(sqlStatementLine);
            stmtLine.setLong(1, ih.getID());
            
            rsStmt = stmtLine.executeQuery();
            if (rsStmt.next()) {
                // With count(), the query always returns exactly one row, so this branch always
                // runs; a count of zero sets the flag to false.
                ih.setStatementGenerated(rsStmt.getInt(1) >= 1);
            }
            
            if (!ih.isStatementGenerated()) {
                
                /* invoice counts as already paid if any transaction of its statementlines is closed */
                sqlStatementLine = "select count(a.artransaction_id) \n" +
                        "  from statementline stl, artransaction a\n" +
                        " where stl.invoiceheader_id = ? \n" +
                        "   and a.artransaction_id = stl.artransaction_id   \n" +
                        "   and a.Isopen_Yn = 'N' ";

                stmtLine2 = con.prepareStatement(sqlStatementLine);
                stmtLine2.setLong(1, ih.getID());
                rsStmt2 = stmtLine2.executeQuery();
                if(rsStmt2.next()) {
                    ih.setAlreadyPaid(rsStmt2.getInt(1) >= 1);
                }
            }
            return;
        }
        catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        }
        finally {
            // Both pairs are closed even if the second query never ran; in that case they are
            // still null when closed.
            DbUtils.close(rsStmt, stmtLine);
            DbUtils.close(rsStmt2, stmtLine2);
        }
    }
    
    /**
     * find all debit transactions from statement for this invoicenr not payed
     * @param invoiceNr
     * @return
     * @throws ServerArchipelException
     */
    public List<ARTransaction> findPaymentsForStatement(long invoiceNr) throws ServerArchipelException {

        // Stays null until the first row is read, so an invoice with no open debit statementlines
        // yields null rather than an empty list. Callers must check for null.
        List<ARTransaction> payments = null;
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlDebits = "select sl.artransaction_id, sl.amount \n" +
                   "from invoiceheader ih , statementline sl, artransaction ar\n" +
                   "where sl.invoiceheader_id = ih.invoiceheader_id\n" +
                   "and ar.debitcredit = 'D'\n" +
                   "and sl.artransaction_id  = ar.artransaction_id\n" +
                   "and ar.Isopen_Yn = 'Y' \n" +
                   "and ih.invoicenumber = ?";
            stmt = con.prepareStatement(sqlDebits);
            stmt.setLong(1, invoiceNr);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ARTransaction arDebit = new ARTransaction(rs.getLong(1));
                // load fills the rest of the transaction from its id. The applied amount is set
                // after it so the statementline amount is not overwritten by loaded values.
                load(arDebit);
                arDebit.setAppliedAmount(rs.getDouble(2)); //This is the amount taken from statement.
                if (payments == null) {
                    payments = new ArrayList<ARTransaction>();
                }
                payments.add(arDebit);
            }

            return payments;
        }
        catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            // On an SQL error the rows collected so far, or null, are returned after the handler
            // runs.
            return payments;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    
    /**
     * Lists the open debit transactions that a credit transaction is still applied to, one per
     * cash application not yet unapplied. The description is in the session language, and the
     * query also appends the original-transaction check.
     */
    public ArrayList getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList ar = new ArrayList();
        try {
            String sqlStatement = "select distinct A.ARTRANSACTION_ID,\n" +
                    "                A.ORIGINALTRANSACTION_ID,\n" +
                    "                ART.ARTRANSACTIONTYPE_ID,\n" + "                ART.TYPENUMBER,\n" +
                    "                ARTD.DESCRIPTION,\n" + "                ART.PREDEFINED,\n" +
                    "                A.INVOICENUMBER,\n" + "                A.ARTRANSACTIONDATE,\n" +
                    "                CU.CUSTOMER_ID,\n" + "                CU.CUSTOMERNUMBER,\n" +
                    "                CU.NAME,\n" + "                R.ROUTE_ID,\n" +
                    "                R.ROUTENUMBER,\n" + "                A.AMOUNT,\n" +
                    "                A.DEBITCREDIT,\n" + "                CA.AMOUNT,\n" +
                    "                CA.APPLYDATE,\n" + "                CA.CASHAPPLICATION_ID\n" +
                    "  from ARTRANSACTION A\n" +
                    "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID\n" +
                    "  left outer join ARTRANSACTIONTYPE_DESC ARTD on ARTD.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                    "                                             and ARTD.LANGUAGE_ID = ?\n" +
                    "  join ARTRANSACTIONTYPE ART on A.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n" +
                    "  join CUSTOMER CU on A.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
                    "  join CASHAPPLICATION CA on CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                    " where CA.CREDITARTRANSACTION_ID = ? \n" + " and CA.UNAPPLIED_YN = 'N' \n" +
                    " and A.DEBITCREDIT = 'D' \n";
            // The appended fragment must end with whitespace or a newline, since "order by" is
            // concatenated straight after it.
            sqlStatement = sqlStatement + getOriginalTransactionIDCheck();
            sqlStatement =
                    sqlStatement + "order by A.ORIGINALTRANSACTION_ID, ART.ARTRANSACTIONTYPE_ID, A.ARTRANSACTION_ID";
            stmt = con.prepareStatement(sqlStatement);

            // Parameter order follows the placeholders: the language id for the outer join on
            // descriptions comes first, then the credit transaction id.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, arTransactionID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                ARTransaction arTrans = new ARTransaction(rs.getLong(idx++));
                arTrans.setOriginalArtransaction(rs.getLong(idx++));
                ARTransactionType arTransType = new ARTransactionType(rs.getLong(idx++));
                arTransType.setTypeNumber(rs.getInt(idx++));
                arTransType.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                arTransType.setPredefined("Y".equals(rs.getString(idx++)));

                arTrans.setARTransactionType(arTransType);
                arTrans.setInvoiceNumber(rs.getLong(idx++));
                arTrans.setArtransactionDate(rs.getDate(idx++));
                CustomerLink cu = new CustomerLink(rs.getLong(idx++));
                arTrans.setBillToCustomerLinK(cu);
                cu.setCustomerNumber(rs.getLong(idx++));
                cu.setName(rs.getString(idx++));
                // Route id and route number are read in that order into the DTO. wasNull refers to
                // the route number column, so a transaction without a route keeps no route object,
                // even though one was built.
                DTORoute route = new DTORoute(rs.getLong(idx++), rs.getInt(idx++));
                if (!rs.wasNull()) {
                    arTrans.setRoute(route);
                }

                arTrans.setAmount(rs.getDouble(idx++));

                arTrans.setDebitCredit(rs.getString(idx++));
                arTrans.setAppliedAmount(rs.getDouble(idx++));
                arTrans.setLastApplyDate(rs.getDate(idx++));
                arTrans.setCashApplicationID(rs.getLong(idx++));

                ar.add(arTrans);

            }

        }  catch (SQLException ex) {
             // Returns null on an SQL error, not an empty list, so callers must tell failure apart
             // from "no rows".
             ExceptionHandlerServer.handle(ex); return null;
        }finally {
            DbUtils.close(rs, stmt);
        }
        
        return ar;
    }
    
    /**
     * Adds invAmount to the amount of every given transaction (ARTransaction or Long id).
     */
    public void updateAmountForOpenDiference(double invAmount, ArrayList openDiffs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update artransaction \n" + "set artransaction.amount = artransaction.amount + ?\n" +
                    "where artransaction.artransaction_id in (?";
            // The first iteration only counts elements to build one "?" per id. The opening "(?"
            // already covers the first, so an empty list runs no statement at all.
            Iterator itVar = openDiffs.iterator();
            if (!itVar.hasNext()) {
            } else {
                itVar.next();
                StringBuilder sqlStatementSB = new StringBuilder();
                while (itVar.hasNext()) {
                    itVar.next();
                    sqlStatementSB.append(",?");
                }
                sqlStatement = sqlStatement + sqlStatementSB.toString() + ")";

                stmt = con.prepareStatement(sqlStatement);
                Iterator itValue = openDiffs.iterator();

                // Parameter 1 is the amount. Ids start at 2, so for three ids the statement is "in
                // (?,?,?)" with parameters 2 to 4.
                stmt.setDouble(1, invAmount);
                int i = 2;
                while (itValue.hasNext()) {
                    Object o1 = itValue.next();
                    // Elements that are neither ARTransaction nor Long are bound as -1, so they
                    // match no row but still take a placeholder.
                    long arId = -1;
                    if (o1 instanceof ARTransaction) {
                        arId = ((ARTransaction)o1).getID();
                    } else if (o1 instanceof Long) {
                        arId = ((Long)o1).longValue();
                    }
                    stmt.setLong(i, arId);
                    ++i;
                }

                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    
 /**
  * Returns the id of a transaction with the same details, otherwise -1;
  * the remit identification is only compared when one is given.
  * @param buID
  * @param transDate
  * @param custID
  * @param transTypeID
  * @param invoiceNR
  * @param remit
  * @param debCred
  * @return
  * @throws ServerArchipelException
  */
    public long verifyIfAnyOtherTransactionExist(long buID, Date transDate, long custID,
                                                 long transTypeID, long invoiceNR, String remit,
                                                 String debCred) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select a.artransaction_id\n" + "from artransaction a\n" + "where a.businessunit_id = ?\n" +
                    "and a.artransactiondate = ?\n" + "and a.billtocustomer_link_id = ?\n"
                    + "and a.debitcredit = ? \n" + "and a.artransactiontype_id = ?\n" +
                    "and a.invoicenumber = ?\n";
                 // The remit condition and its binding must use the same test. Otherwise the
                 // placeholder count and the bound values drift apart. A null or empty remit
                 // leaves the remit out of the comparison.
                 if(remit!=null && !"".equals(remit)){
                sqlStatement += "and (a.remitidentification = ? )\n";
            }
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, buID);
            stmt.setDate(index++, transDate);
            stmt.setLong(index++, custID);
            stmt.setString(index++, debCred);
            stmt.setLong(index++, transTypeID);
            stmt.setLong(index++, invoiceNR);
             if(remit!=null && !"".equals(remit))
                 stmt.setString(index++, remit);

            rs = stmt.executeQuery();
            // Only the first matching id is returned. If there are duplicates, which one comes
            // back is not fixed, because there is no order by.
            if (!rs.next()) {
                return -1;
            } else {
                return rs.getLong(1);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally  {
            DbUtils.close(rs, stmt);
        }
    }
    
    
    /***
     * Verify if exists any other transaction with the same details and return the id, otherwise return -1;
     * @param buID
     * @param transTypeID
     * @param debCred
     * @param originalTrans_ID
     * @return
     * @throws ServerArchipelException 
     */
    public long verifyIfAnyOtherTransactionExist(long buID, 
                                                 long transTypeID,
                                                 String debCred, long originalTrans_ID) throws ServerArchipelException {
        // Matches on original transaction instead of date, customer and invoice. Returns -1 both
        // when nothing matches and after an SQL error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select a.artransaction_id\n" + "    from artransaction a\n" +
                    "   where a.businessunit_id = ?\n" + "     and a.debitcredit = ?\n" +
                    "     and a.artransactiontype_id = ?\n" + 
                    "     and a.originaltransaction_id = ? ";
            
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, buID);
            stmt.setString(index++, debCred);
            stmt.setLong(index++, transTypeID);
            stmt.setLong(index++, originalTrans_ID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            } else {
                return rs.getLong(1);
            }

        }  catch (SQLException e) {
            ExceptionHandlerServer.handle(e); return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }




 /**
  * Builds the AR transaction list from the criteria. Some named conditions are turned into fixed
  * SQL and removed from sc before the generic where clause is generated, so they are not bound
  * twice.
  */
 public ArrayList getARTransSimpleCollection(
                                    SelectionCriteria sc
                                    ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList al = null;
        
        long billToOrPayByCustID = -1;
        boolean isUsedForDelToCustomer = false;
        
        try
        {
           if (sc != null) {
                // getAndRemove takes the customer id out of the criteria because it is
                // concatenated into the SQL as a number, not bound. The DelToCustomerLink
                // condition stays in sc and is bound later.
                SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("debtorOrPayByCust");
                if (co != null) {
                    // The condition value must be a Long, otherwise the cast throws.
                    billToOrPayByCustID = (Long)co.getValue();
                }
                
                SelectionCriteria.ConditionObject delToCustomer = sc.getConditionForField("DelToCustomerLink");
                if (delToCustomer != null) {
                    isUsedForDelToCustomer = true;
                }
                
            }
            
            String sqlStatement = 
            "SELECT A.ARTRANSACTION_ID,\n" + 
            "       A.BUSINESSUNIT_ID,\n" +
            "       A.PROCESSBUSINESSUNIT_ID,\n" +
            "       A.ARTRANSACTIONDATE,\n" +
            "       A.REMITIDENTIFICATION,\n" +
            "       A.BILLTOCUSTOMER_LINK_ID,\n" +
            "       A.DELTOCUSTOMER_LINK_ID,\n" +
            "       A.AMOUNT,\n" + 
            "       A.TOTALAPPLIEDAMOUNT, \n" + 
            "       A.PAYMENTTYPE,\n" + 
            "       A.INVOICENUMBER,\n" +
            "       A.Debitcredit,\n" + 
            "       A.ARTRANSACTIONTYPE_ID,\n" +
            "       C.TYPENUMBER,\n" + 
            "       A.Arbalance_Id,        A.REMARK,   \n" +
            "       A.SYSTEMUSER_ID,\n" + 
            "       A.TIMESTAMP, \n" +

            getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + 
            " DESCR, \n" +

            "       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID),\n" +
            "       (SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID), \n" +
           "      A.ORIGINALTRANSACTION_ID ,                    \n"+
           " CASE\n" +
           "             WHEN (A.DEBITCREDIT = 'C' AND\n" +
           "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
           "                      FROM CASHAPPLICATION CA\n" +
           "                     WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
           "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
           "              'Y'\n" +
           "             WHEN (A.DEBITCREDIT = 'D' AND\n" +
           "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
           "                      FROM CASHAPPLICATION CA\n" +
           "                     WHERE CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
           "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
           "              'Y'\n" +
           "             ELSE\n" +
           "              'N'\n" +
           "       END existsAppliedCashApplication       , CASE \n" +
           "             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
           "                     FROM CREDITCARDTRANSACTION CCT \n" +
           "                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
           "                      AND CCT.STATUS IN (1, 3)) > 0 THEN \n" +
           "              'Y' \n" +
           "             ELSE \n" +
           "              'N' \n" +
           "       END existcreditcardtransaction   "+       
            "FROM ARTRANSACTION A     "+
             "  ,ARTRANSACTIONTYPE C "+
                    ((billToOrPayByCustID > -1) ? (" ,CUSTOMER_LINK CL1 left outer join CUSTOMERBILLINGINFO CUSTBI on CL1.CUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID ") : " ") + 
            " WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID \n" +              
                    (billToOrPayByCustID > -1 ? "  AND A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID   AND (CL1.CUSTOMER_ID = " + billToOrPayByCustID + " or ( A.Invoiceheader_Id is null " : " ");
            
            // These branches close the "(CL1.CUSTOMER_ID = x or ( A.Invoiceheader_Id is null"
            // opened above. With a delivery-to condition, the inner group holds only the
            // null-invoice test. Otherwise it also requires the pay-by customer, e.g. id 42 gives
            // "... is null and CustBI.Paybycustomer_Link_Id = 42 ) )".
            if (isUsedForDelToCustomer && billToOrPayByCustID > -1) {
                   sqlStatement += " ) )";    
            } else if (billToOrPayByCustID > -1) {
                   sqlStatement = sqlStatement + " and CustBI.Paybycustomer_Link_Id = " + billToOrPayByCustID + " ) ) ";    
            }
            
            if(sc!=null){
                // Only field 0 is examined. Each of these shortcuts applies only when it is the
                // first condition in sc, and after removal the next condition moves up and may
                // match a later check.
                if(("open").equals(sc.getField(0))){
                  sqlStatement += " and A.ISOPEN_YN='Y' ";
                  sc.removeCondition("open", 1, "null", 9);
                }
            }
            if(sc!=null){
                if(("closed").equals(sc.getField(0))){
                  sqlStatement += " and A.ISOPEN_YN='N' ";
                  sc.removeCondition("closed", 1, "null", 9);
                }
            }
            
            if(sc!=null){
                if(("applied_payments").equals(sc.getField(0))){
                  // Applied payments are original credits that are not type 2 and are either
                  // non-predefined or predefined type 5, plus the specific type-2 credit
                  // combination that follows.
                  sqlStatement += " and ((A.DEBITCREDIT = 'C' and\r\n" + 
                  "       A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID and\r\n" + 
                  "       C.TYPENUMBER != 2 and\r\n" + 
                  "       (C.PREDEFINED <> 'Y' or (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5))) or\r\n" + 
                  "       (C.TYPENUMBER = 2 and A.ORIGIN = 20 and A.DEBITCREDIT = 'C' and\r\n" + 
                  "       A.PAYMENTTYPE = 14 and A.ARTRANSACTIONTYPE_ID = 6 ))";
                  sc.removeCondition("applied_payments", 1, "null", 9);
                }
            }
            
            if(sc!=null){
                if(("exists_cash_application").equals(sc.getField(0))){
                  sqlStatement += " and exists (select 1\r\n" + 
                  "                  from CASHAPPLICATION CA\r\n" + 
                  "                 where CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\r\n" + 
                  "                   and CA.UNAPPLIED_YN = 'N') ";
                  sc.removeCondition("exists_cash_application", 1, "null", 9);
                }
            }

            // getSQLWhere runs on the criteria left after the removals. Binding starts at 1
            // because every value added earlier is inlined, not bound.
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null )
                sqlStatement = sqlStatement.concat(" AND " +sqlWhere);
            
             sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");

            stmt = con.prepareStatement(sqlStatement);
            
            if( sqlWhere != null)
                doBindVariables(1, stmt, sc);

            rs = stmt.executeQuery(); 

            // The list is created only after the query succeeds, so an SQL error before this point
            // returns null from the catch.
            al = new ArrayList();
            ARTransaction artransaction = null;
            int idx=1;
            
            while (rs.next()){
                idx = 1;
                long id = rs.getLong(idx++);
                
                artransaction = new ARTransaction(id); 
                artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));
                artransaction.setProcessBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                long delToCustomerId = rs.getLong(idx++);
                // A null delivery-to link gives no CustomerLink instead of one with id 0.
                artransaction.setDelToCustomerLink(!rs.wasNull() ? new CustomerLink(delToCustomerId) : null);
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                
                long arBalanceID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    artransaction.setARBalance(new ARBalance(arBalanceID));
                }
                artransaction.setRemark(rs.getString(idx++));
                artransaction.setSystemUserID(rs.getLong(idx++));
                artransaction.setTimestamp(rs.getTimestamp(idx++));
                
                ArrayList allDescriptions = new ArrayList(); 
                // The read order must match the select list. This column is the description
                // subselect, followed by the business unit code and description, then the original
                // id and the two Y/N flags.
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // These columns carry no open difference. The fields are reset so that no stale
                // value remains on the object.
                artransaction.setOpenDifference(null);
                artransaction.setAmountOpenDifference(0.0);
                artransaction.getDTOBusinessUnit().setCode(rs.getString(idx++));
                artransaction.getDTOBusinessUnit().setDescription(rs.getString(idx++));
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                // The applied flag is 'Y' when a credit has an active cash application as the
                // credit side, or a debit has one as the debit side.
                artransaction.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                // The credit card flag is 'Y' when at least one linked card transaction has status
                // 1 or 3.
                artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                
                al.add(artransaction);

            }
        }
        catch(SQLException e) 
        { 
            ExceptionHandlerServer.handle(e); return al;
        } 
        finally  {
            DbUtils.close(rs, stmt);
        }

        return al;    
    }
 
}
