package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // -1 means "no filter". Any id of 0 or more adds a CUSTOMER_LINK join and placeholders to
        // the query.
        long billToOrPayByCustID = -1;
        long custID = -1;
        boolean useDellToCustomer = false;
        try {
            // see if pay by is included
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("debtorOrPayByCust");
                if (co != null) {
                    // The value is cast to Long, so a condition holding any other type throws
                    // ClassCastException.
                    billToOrPayByCustID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("customer");
                if (co != null) {
                    custID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
            }

            // use_dell_to_customer case
            if (sc != null && sc.getConditionForField("use_dell_to_customer") != null) {
                useDellToCustomer = true;
                sc.removeCondition("use_dell_to_customer", 1, "true", 9);
            }

            String sqlStmtDateNull = "";
            String sqlStmtDateNotNull = "";
            String sqlStmtBillToOrPayByCust = "";

            String sqlStatement =
                    "SELECT A.ARTRANSACTION_ID, "
                            + "       A.BUSINESSUNIT_ID, "
                            + "       A.ARTRANSACTIONDATE, "
                            + "       A.BILLTOCUSTOMER_LINK_ID, "
                            + "       A.AMOUNT, "
                            + "       A.TOTALAPPLIEDAMOUNT, "
                            + "       A.PAYMENTTYPE, "
                            + "       A.INVOICEHEADER_ID, "
                            + "       A.INVOICENUMBER, "
                            + "       A.Debitcredit, "
                            + "       A.ARTRANSACTIONTYPE_ID, ";
            // This branch covers transactions with an invoice header, and its due date comes from
            // INVOICEHEADEREXTRAINFO. The open parenthesis from
            // buildSqlConditionForUseDelToCustomer1 is closed by the literal " or
            // IHE.PAYBYCUSTOMER_LINK_ID = ?) ".
            sqlStmtDateNotNull = sqlStatement +
                    "       IHE.PAYMENTTERMSDUEDATE PAYTERMSDUEDATE, "
                    + "       A.SYSTEMUSER_ID, "
                    + "       A.TIMESTAMP"
                    + "   FROM ARTRANSACTION A, INVOICEHEADEREXTRAINFO IHE,  ARTRANSACTIONTYPE ART "
                    + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                    + "  WHERE IHE.INVOICEHEADER_ID = A.INVOICEHEADER_ID and   ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                    + getAndArTransactionType2Check("ART")
                    + getOriginalTransactionIDCheck()
                    + (billToOrPayByCustID > -1 ? buildSqlConditionForUseDelToCustomer1(useDellToCustomer) + " or IHE.PAYBYCUSTOMER_LINK_ID = ?) " : "")
                    + (custID > -1 ? buildSqlConditionForUseDelToCustomer2(useDellToCustomer) + " and CL1.CUSTOMER_ID = ? " : "");
            // This branch covers transactions without an invoice, so it selects a null due date to
            // keep the column list union-compatible with the invoiced branch.
            sqlStmtDateNull = sqlStatement +
                    "       null PAYTERMSDUEDATE, "
                    + "       A.SYSTEMUSER_ID, "
                    + "       A.TIMESTAMP"
                    + "   FROM ARTRANSACTION A , ARTRANSACTIONTYPE ART, CUSTOMERBILLINGINFO CUSTBI"
                    + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                    + "  WHERE A.INVOICEHEADER_ID IS NULL and "
                    + "        ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                    + getAndArTransactionType2Check("ART")
                    + getOriginalTransactionIDCheck()
                    + "    and A.BILLTOCUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID"
                    + (billToOrPayByCustID > -1 ? " AND A.BILLTOCUSTOMER_LINK_ID = ? " : "")
                    + (custID > -1 ? " and (A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID OR CUSTBI.PAYBYCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID or A.DELTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID) and CL1.CUSTOMER_ID = ? " : "");
            // This extra branch adds uninvoiced transactions whose customer billing info names the
            // requested customer as pay-by customer.
            if (billToOrPayByCustID > -1) {
                sqlStmtBillToOrPayByCust = " union " +
                        sqlStatement +
                        "       NULL PAYTERMSDUEDATE," +
                        "       A.SYSTEMUSER_ID," +
                        "       A.TIMESTAMP" +
                        "  FROM ARTRANSACTION" +
                        "       A," +
                        "       ARTRANSACTIONTYPE" +
                        "   ART," +
                        "       CUSTOMERBILLINGINFO" +
                        " CUSTBI" +
                        " WHERE A.INVOICEHEADER_ID IS NULL" +
                        "   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID" +
                        getAndArTransactionType2Check("ART") +
                        getOriginalTransactionIDCheck() +
                        "   AND A.BILLTOCUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID" +
                        "   AND CUSTBI.PAYBYCUSTOMER_LINK_ID = ?  ";
            } else {
                sqlStmtBillToOrPayByCust = "";
            }
            // From here on, sqlStatement is reused to collect the trailing filters that are
            // appended to every branch.
            sqlStatement = "";

            // Only the condition at position 0 is checked, so "open" or "closed" is recognised
            // only when it is the first field.
            if (sc != null && "open".equals(sc.getField(0))) {
                sqlStatement += " and A.ISOPEN_YN = 'Y' ";
                sc.removeCondition("open", 1, "null", 9);
            }
            if (sc != null && "closed".equals(sc.getField(0))) {
                sqlStatement += " and A.ISOPEN_YN = 'N' ";
                sc.removeCondition("closed", 1, "null", 9);
            }
            // avoid children of a consolidated entries
            if (sc != null && sc.getConditionForField("not_child_consolid") != null) {
                sqlStatement +=
                        " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 " +
                                "OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
                sc.removeCondition("not_child_consolid", 1, "null", 9);
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStmtDateNotNull += sqlStatement;
            sqlStmtDateNull += sqlStatement;
            if (billToOrPayByCustID > -1)
                sqlStmtBillToOrPayByCust += sqlStatement;
            // Each branch of the union gets the same open, closed, consolidation and criteria
            // filters, so their placeholders are repeated once per branch and must be bound once
            // per branch.
            sqlStatement = (sqlStmtDateNotNull + "\n union \n" + sqlStmtDateNull +
                    sqlStmtBillToOrPayByCust).concat(" order by ARTRANSACTIONDATE ");


            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in the order they appear in the final text. The first branch
            // takes bill-to and pay-by, then the customer id, then the criteria values. Later
            // branches repeat their customer ids and criteria in the same pattern.
            int idx = 1;
            int condNo = 0;
            // Conditions with relational operator 13 or 14 are not counted here, so they are taken
            // to bind no value. condNo is how far idx has to move past the first branch's criteria
            // values.
            if (sc != null && sc.getNoConditions() > 0) {
                for (int i = 0; i < sc.getNoConditions(); ++i) {
                    if (sc.getRelOperator(i) != 14 &&
                            sc.getRelOperator(i) != 13)
                        condNo++;
                }
            }

            // Both values go to the first branch's "(bill-to = ? or pay-by = ?)" condition from
            // buildSqlConditionForUseDelToCustomer1.
            if (billToOrPayByCustID > -1) {
                stmt.setLong(idx++, billToOrPayByCustID);
                stmt.setLong(idx++, billToOrPayByCustID);
            }
            if (custID > -1)
                stmt.setLong(idx++, custID);
            if (condNo > 0)
                doBindVariables(idx, stmt, sc);
            // doBindVariables takes idx by value, so idx is moved forward here by the number of
            // values it bound.
            idx += condNo;
            if (billToOrPayByCustID > -1) {
                stmt.setLong(idx++, billToOrPayByCustID);
            }

            if (custID > -1)
                stmt.setLong(idx++, custID);

            if (billToOrPayByCustID > -1) {
                stmt.setLong(idx++, billToOrPayByCustID);
            }

            if (condNo > 0)
                doBindVariables(idx, stmt, sc);

            rs = stmt.executeQuery();
            al = getArrayListFromRS(rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * When hasUNFCUSTOM() is true, the filter on original transactions is left out and reversal or
     * derived rows are included.
     */
    private String getOriginalTransactionIDCheck() {
        return hasUNFCUSTOM() ? "" : " and A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID ";
    }

    /**
     * When hasUNFCUSTOM() is true, type number 2 is not excluded.
     */
    private String getAndArTransactionType2Check(String arTransactionTypeAlias) {
        return hasUNFCUSTOM() ? "" : (" and " + arTransactionTypeAlias + ".TYPENUMBER <> 2 ");
    }

    private String getOrArTransactionType2Check(String arTransactionTypeAlias) {
        return hasUNFCUSTOM() ? (" or " + arTransactionTypeAlias + ".TYPENUMBER = 2 ") : "";
    }

    /**
     * The returned fragment leaves a parenthesis open. The caller has to close it after appending
     * the pay-by alternative.
     */
    private String buildSqlConditionForUseDelToCustomer1(boolean useDellToCustomer) {
        if (useDellToCustomer) {
            return " and (COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = ? ";
        } else {
            return " and (A.BILLTOCUSTOMER_LINK_ID = ? ";
        }
    }

    /**
     * Without the flag, a customer matches on bill-to, pay-by or delivery-to. With the flag, it
     * matches only on delivery-to, falling back to bill-to.
     */
    private String buildSqlConditionForUseDelToCustomer2(boolean useDellToCustomer) {
        if (useDellToCustomer) {
            return " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID ";
        } else {
            return " and (A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID or IHE.PAYBYCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID or A.DELTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID) ";
        }
    }

    /**
     * Columns are read by position, so the SELECT lists of every query that feeds this method must
     * keep this exact column order: 13 columns.
     */
    private static ArrayList getArrayListFromRS(ResultSet rs) throws SQLException {
        ArrayList result = new ArrayList();
        while (rs.next()) {
            int idx = 1;
            long id = rs.getLong(idx++);
            ARTransaction artransaction = new ARTransaction(id);
            artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            artransaction.setArtransactionDate(rs.getDate(idx++));
            artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
            artransaction.setAmount(rs.getDouble(idx++));
            artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
            artransaction.setPaymenttype(rs.getInt(idx++));
            // wasNull tells a missing invoice header apart from id 0. getLong returns 0 for SQL
            // NULL.
            long invoiceHeaderId = rs.getLong(idx++);
            if (!rs.wasNull())
                artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
            artransaction.setInvoiceNumber(rs.getLong(idx++));
            artransaction.setDebitCredit(rs.getString(idx++));
            artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
            // read some other fields
            if (artransaction.getInvoiceHeader() != null)
                ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(idx++));
            else
                idx++;
            artransaction.setSystemUserID(rs.getLong(idx++));
            artransaction.setTimestamp(rs.getTimestamp(idx));
            result.add(artransaction);
        }
        return result;
    }

    /**
     * This variant always restricts the result to open, non-child transactions, and it matches
     * customers on delivery-to first.
     */
    public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        long custID = -1;
        List<ARTransaction> al = new ArrayList<ARTransaction>();
        PreparedStatement stmt = null;
        try {
            // see if customer is included
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("customer");
                if (co != null) {
                    custID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
            }
            // webrci case
            String sqlStatement = getSqlStmtForARTransForAragingControlForWebRCI(sc, custID);

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            int condNo = 0;
            if (sc != null && sc.getNoConditions() > 0) {
                for (int i = 0; i < sc.getNoConditions(); ++i) {
                    if (sc.getRelOperator(i) != 14 && sc.getRelOperator(i) != 13)
                        condNo++;
                }
            }

            // Two values are bound in order: the first branch's COALESCE(delivery-to, bill-to)
            // placeholder, then its CUSTOMER_ID placeholder.
            if (custID > -1) {
                stmt.setLong(idx++, custID);
                stmt.setLong(idx++, custID);
            }

            if (condNo > 0) {
                doBindVariables(idx, stmt, sc);
            }
            idx += condNo;
            // This fills the second branch's CUSTOMER_ID placeholder, which comes before that
            // branch's criteria values.
            if (custID > -1) {
                stmt.setLong(idx++, custID);
            }
            if (condNo > 0) {
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = getArrayListFromRS(rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The text between the SELECT and FROM clauses must keep the column order that
     * getArrayListFromRS expects.
     */
    private String getSqlStmtForARTransForAragingControlForWebRCI(SelectionCriteria sc, long custID) {
        String beginSqlStatement =
                "SELECT A.ARTRANSACTION_ID, "
                        + "       A.BUSINESSUNIT_ID, "
                        + "       A.ARTRANSACTIONDATE, "
                        + "       A.BILLTOCUSTOMER_LINK_ID, "
                        + "       A.AMOUNT, "
                        + "       A.TOTALAPPLIEDAMOUNT, "
                        + "       A.PAYMENTTYPE, "
                        + "       A.INVOICEHEADER_ID, "
                        + "       A.INVOICENUMBER, "
                        + "       A.Debitcredit, "
                        + "       A.ARTRANSACTIONTYPE_ID, ";
        String sqlStmtDateNotNull = beginSqlStatement +
                "       IHE.PAYMENTTERMSDUEDATE PAYTERMSDUEDATE, "
                + "       A.SYSTEMUSER_ID, "
                + "       A.TIMESTAMP"
                + "  from ARTRANSACTION A, INVOICEHEADEREXTRAINFO IHE,  ARTRANSACTIONTYPE ART "
                + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                + " where IHE.INVOICEHEADER_ID = A.INVOICEHEADER_ID and ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                + getAndArTransactionType2Check("ART")
                + getOriginalTransactionIDCheck()
                + " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = ? "
                + (custID > -1 ? " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID   and CL1.CUSTOMER_ID = ? " : "");
        String sqlStmtDateNull = beginSqlStatement +
                "       null PAYTERMSDUEDATE, "
                + "       A.SYSTEMUSER_ID, "
                + "       A.TIMESTAMP"
                + "  from ARTRANSACTION A , ARTRANSACTIONTYPE ART "
                + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                + " where A.INVOICEHEADER_ID IS NULL and ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                + getAndArTransactionType2Check("ART")
                + getOriginalTransactionIDCheck()
                + (custID > -1 ? " and A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID and CL1.CUSTOMER_ID = ? " : "");
        // The open and consolidation filters are fixed here rather than taken from sc. Both
        // branches share this tail, so the criteria values appear twice.
        String endSqlStatement = " and A.ISOPEN_YN = 'Y' and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) endSqlStatement = endSqlStatement.concat(" and " + sqlWhere);

        sqlStmtDateNotNull += endSqlStatement;
        sqlStmtDateNull += endSqlStatement;

        return sqlStmtDateNotNull + "\n union \n" + sqlStmtDateNull +
                " order by ARTRANSACTIONDATE ";
    }

    /**
     * Checks whether any AR transaction matches the given criteria.
     */
    public boolean existsARTransactions(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        // This query only tests whether a count is above zero. A result with no rows leaves the
        // method returning false.
        String sqlStatement = " SELECT count(*) FROM ARTRANSACTION A WHERE ";
        try {
            // remit_null case
            if (sc != null && sc.getConditionForField("remit_null") != null) {
                // nvl maps both NULL and a single blank to ' ', so either one counts as having no
                // remittance identification.
                sqlStatement += "nvl(A.REMITIDENTIFICATION, ' ') = ' ' ";
                sc.removeCondition("remit_null", 1, "null", 9);
                sqlStatement += " AND ";
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            // The remit_null clause has no placeholder, so the criteria values are bound starting
            // at position 1.
            if (sqlWhere != null) {
                doBindVariables(1, stmt, sc);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = (rs.getLong(1) > 0);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
