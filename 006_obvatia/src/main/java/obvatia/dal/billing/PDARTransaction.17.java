package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

    /**
     * Builds the SQL that lists open debit AR transactions for one customer, for use when applying
     * cash. The query is the UNION of four parts. Parts 1 and 1.1 cover transactions linked to an
     * invoice header: part 1 matches the invoice's pay-by customer and part 1.1 matches the
     * bill-to customer. Parts 2 and 3 cover transactions with no invoice header: part 2 is for
     * bill-to customers whose debtor differs from the customer, and part 3 joins customer billing
     * info and matches either the bill-to or the pay-by customer. The method only returns text,
     * and the caller binds the parameters.
     */
    private String getSqlARTransactionsForOpenChargesInApplyCash(final long invoiceHeaderID, final String sqlWhere) {
        // The same sqlAnd is appended to all four parts, so any placeholders it carries appear
        // four times. The caller binds per part, in text order: that part's own customer
        // placeholders first, then sqlAnd's. With invoiceHeaderID > 0 and no other placeholders,
        // the order is customer, header, customer, header, customer, header, customer, customer,
        // header. That is nine values: five customer values, because part 3 has two, and four
        // header values. With invoiceHeaderID <= 0 it is only the five customer values.
        String sqlAnd =
                getAndArTransactionType2Check("ART") +
                (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "") +
                (sqlWhere != null ? " AND " + sqlWhere : "");

        // The language id is written into the SQL text as a number, not bound as a parameter, so
        // it adds no placeholder to the bind order. As a long it needs no quoting. The SQL text
        // therefore differs per session language.
        long len = this.getSession().getCurrentLanguage().getID();
        // UNION matches columns by position, not by name. Every part must list the same number of
        // columns, in the same order, with compatible types. The outer SELECT * and the ORDER BY
        // on X.ARTRANSACTIONDATE rely on the names from part 1. When adding or moving a column,
        // change all four parts together.
        String sql =
                          " SELECT *\n" +
                          "  FROM (\n" +
                          "        -- PART 1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n" +
                          "        SELECT /*+INDEX(A XIE4ARTRANSACTION)*/\n" +
                          "         A.ARTRANSACTION_ID,\n" +
                          "          A.ARTRANSACTIONDATE,\n" +
                          "          A.DEBITCREDIT,\n" +
                          "          A.CURRENCY_ID,\n" +
                          "          (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "             FROM CURRENCY\n" +
                          "            WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "          A.AMOUNT,\n" +
                          "          A.INVOICENUMBER,\n" +
                          "          A.TOTALAPPLIEDAMOUNT,\n" +
                          "          A.ISOPEN_YN,\n" +
                          "          A.ARTRANSACTIONTYPE_ID,\n" +
                          "          ART.TYPENUMBER,\n" +
                          "          (SELECT DESCRIPTION\n" +
                          "             FROM ARTRANSACTIONTYPE_DESC\n" +
                          "            WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                  A.ARTRANSACTIONTYPE_ID\n" +
                          "              AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "          DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "          DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "          DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "          A.ROUTE_ID,\n" +
                          "          (SELECT ROUTE.ROUTENUMBER\n" +
                          "             FROM ROUTE\n" +
                          "            WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "          BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "          BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "          BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "          A.INVOICEHEADER_ID,\n" +
                          "          IHEXTR.PAYMENTDISCOUNT,\n" +
                          "          IHEXTR.DISCOUNTDAYS,\n" +
                          "          IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n" +
                          "          (SELECT PB.CUSTOMERNUMBER\n" +
                          "             FROM CUSTOMER_LINK PB\n" +
                          "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n" +
                          "          (SELECT PB.NAME\n" +
                          "             FROM CUSTOMER_LINK PB\n" +
                          "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n" +
                          "          A.PROCESSBUSINESSUNIT_ID,\n" +
                          "          (SELECT PL.CODE FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "          (SELECT PL.NAME FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "          A.BUSINESSUNIT_ID,\n" +
                          "          (CASE\n" +
                          "            WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                    FROM STATEMENTLINE S\n" +
                          "                   WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "             (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "               WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                 AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                 AND GETDATEDIFF(SYSDATE,\n" +
                          "                                 (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                    FROM INVOICEHEADER I\n" +
                          "                                   WHERE I.INVOICEHEADER_ID = S.INVOICEHEADER_ID)) >\n" +
                          "                     IHEI.DISCOUNTDAYS)\n" +
                          "            ELSE\n" +
                          "             -1\n" +
                          "          END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "          A.ORIGINALTRANSACTION_ID,\n" +
                          "          A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND IHEXTR.PAYBYCUSTOMER_LINK_ID = ? -- SELECT INVOICES OF THAT HAVE THIS CUSTOMER AS PAY BY\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n" +
                          "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          "        UNION\n" +
                          "        -- PART 1.1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n" +
                          "        SELECT A.ARTRANSACTION_ID,\n" +
                          "               A.ARTRANSACTIONDATE,\n" +
                          "               A.DEBITCREDIT,\n" +
                          "               A.CURRENCY_ID,\n" +
                          "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "                  FROM CURRENCY\n" +
                          "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "               A.AMOUNT,\n" +
                          "               A.INVOICENUMBER,\n" +
                          "               A.TOTALAPPLIEDAMOUNT,\n" +
                          "               A.ISOPEN_YN,\n" +
                          "               A.ARTRANSACTIONTYPE_ID,\n" +
                          "               ART.TYPENUMBER,\n" +
                          "               (SELECT DESCRIPTION\n" +
                          "                  FROM ARTRANSACTIONTYPE_DESC\n" +
                          "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                       A.ARTRANSACTIONTYPE_ID\n" +
                          "                   AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "               A.ROUTE_ID,\n" +
                          "               (SELECT ROUTE.ROUTENUMBER\n" +
                          "                  FROM ROUTE\n" +
                          "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "               A.INVOICEHEADER_ID,\n" +
                          "               IHEXTR.PAYMENTDISCOUNT,\n" +
                          "               IHEXTR.DISCOUNTDAYS,\n" +
                          "               IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n" +
                          "               (SELECT PB.CUSTOMERNUMBER\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n" +
                          "               (SELECT PB.NAME\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n" +
                          "               A.PROCESSBUSINESSUNIT_ID,\n" +
                          "               (SELECT PL.CODE\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "               (SELECT PL.NAME\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "               A.BUSINESSUNIT_ID,\n" +
                          "               (CASE\n" +
                          "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                         FROM STATEMENTLINE S\n" +
                          "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "                  (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                      AND GETDATEDIFF(SYSDATE,\n" +
                          "                                      (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                         FROM INVOICEHEADER I\n" +
                          "                                        WHERE I.INVOICEHEADER_ID =\n" +
                          "                                              S.INVOICEHEADER_ID)) >\n" +
                          "                          IHEI.DISCOUNTDAYS)\n" +
                          "                 ELSE\n" +
                          "                  -1\n" +
                          "               END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "               A.ORIGINALTRANSACTION_ID,\n" +
                          "               A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND BCL.CUSTOMER_ID = ?            -- SELECT INVOICES OF THIS BILL TO CUSTOMER OR\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n" +
                          "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          "        UNION\n" +
                          "        -- PART 2 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS NOT A BILL TO\n" +
                          "        SELECT A.ARTRANSACTION_ID,\n" +
                          "               A.ARTRANSACTIONDATE,\n" +
                          "               A.DEBITCREDIT,\n" +
                          "               A.CURRENCY_ID,\n" +
                          "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "                  FROM CURRENCY\n" +
                          "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "               A.AMOUNT,\n" +
                          "               A.INVOICENUMBER,\n" +
                          "               A.TOTALAPPLIEDAMOUNT,\n" +
                          "               A.ISOPEN_YN,\n" +
                          "               A.ARTRANSACTIONTYPE_ID,\n" +
                          "               ART.TYPENUMBER,\n" +
                          "               (SELECT DESCRIPTION\n" +
                          "                  FROM ARTRANSACTIONTYPE_DESC\n" +
                          "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                       A.ARTRANSACTIONTYPE_ID\n" +
                          "                   AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "               A.ROUTE_ID,\n" +
                          "               (SELECT ROUTE.ROUTENUMBER\n" +
                          "                  FROM ROUTE\n" +
                          "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "               A.INVOICEHEADER_ID,\n" +
                          "               0 PAYMENTDISCOUNT,\n" +
                          "               0 DISCOUNTDAYS,\n" +
                          "               NULL PAYBY_CUSTOMER_ID,\n" +
                          "               NULL PAYBY_CUSTOMERNUMBER,\n" +
                          "               NULL PAYBY_NAME,\n" +
                          "               A.PROCESSBUSINESSUNIT_ID,\n" +
                          "               (SELECT PL.CODE\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "               (SELECT PL.NAME\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "               A.BUSINESSUNIT_ID,\n" +
                          "               (CASE\n" +
                          "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                         FROM STATEMENTLINE S\n" +
                          "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "                  (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                      AND GETDATEDIFF(SYSDATE,\n" +
                          "                                      (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                         FROM INVOICEHEADER I\n" +
                          "                                        WHERE I.INVOICEHEADER_ID =\n" +
                          "                                              S.INVOICEHEADER_ID)) >\n" +
                          "                          IHEI.DISCOUNTDAYS)\n" +
                          "                 ELSE\n" +
                          "                  -1\n" +
                          "               END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "               A.ORIGINALTRANSACTION_ID,\n" +
                          "               A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n" +
                          "         CUSTOMER BC,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND BCL.CUSTOMER_ID = ? -- SELECT FROM THIS BILL TO CUSTOMER\n" +
                          "           AND BC.CUSTOMER_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND BC.DEBTOR_ID <> BC.CUSTOMER_ID -- NOT A BILL TO\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          "        UNION\n" +
                          "        -- PART 3 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER,  CUSTOMER IS A BILL TO\n" +
                          "        SELECT A.ARTRANSACTION_ID,\n" +
                          "               A.ARTRANSACTIONDATE,\n" +
                          "               A.DEBITCREDIT,\n" +
                          "               A.CURRENCY_ID,\n" +
                          "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "                  FROM CURRENCY\n" +
                          "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "               A.AMOUNT,\n" +
                          "               A.INVOICENUMBER,\n" +
                          "               A.TOTALAPPLIEDAMOUNT,\n" +
                          "               A.ISOPEN_YN,\n" +
                          "               A.ARTRANSACTIONTYPE_ID,\n" +
                          "               ART.TYPENUMBER,\n" +
                          "               (SELECT DESCRIPTION\n" +
                          "                  FROM ARTRANSACTIONTYPE_DESC\n" +
                          "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                       A.ARTRANSACTIONTYPE_ID\n" +
                          "                   AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "               A.ROUTE_ID,\n" +
                          "               (SELECT ROUTE.ROUTENUMBER\n" +
                          "                  FROM ROUTE\n" +
                          "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "               A.INVOICEHEADER_ID,\n" +
                          "               0 PAYMENTDISCOUNT,\n" +
                          "               0 DISCOUNTDAYS,\n" +
                          "               CBI.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n" +
                          "               (SELECT PB.CUSTOMERNUMBER\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n" +
                          "               (SELECT PB.NAME\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n" +
                          "               A.PROCESSBUSINESSUNIT_ID,\n" +
                          "               (SELECT PL.CODE\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "               (SELECT PL.NAME\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "               A.BUSINESSUNIT_ID,\n" +
                          "               (CASE\n" +
                          "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                         FROM STATEMENTLINE S\n" +
                          "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "                  (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                      AND GETDATEDIFF(SYSDATE,\n" +
                          "                                      (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                         FROM INVOICEHEADER I\n" +
                          "                                        WHERE I.INVOICEHEADER_ID =\n" +
                          "                                              S.INVOICEHEADER_ID)) >\n" +
                          "                          IHEI.DISCOUNTDAYS)\n" +
                          "                 ELSE\n" +
                          "                  -1\n" +
                          "               END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "               A.ORIGINALTRANSACTION_ID,\n" +
                          "               A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID,\n" +
                          "         CUSTOMERBILLINGINFO CBI, CUSTOMER_LINK BCL,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND A.BILLTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID -- INNER JOIN WITH CUSTOMER BILLING INFO\n" +
                          "           AND (BCL.CUSTOMER_ID = ? OR -- SELECT FROM THIS BILL TO CUSTOMER\n" +
                          "               CBI.PAYBYCUSTOMER_LINK_ID = ?) -- SELECT ROWS FOR PAY BY\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          ") X\n" +
                          " ORDER BY X.ARTRANSACTIONDATE\n"
                          ;

        // The returned text has no trailing semicolon and ends after the ORDER BY clause, so it is
        // ready to be prepared as a single statement.
        return sql;
    }
}
