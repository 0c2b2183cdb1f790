/*
 * Reads customers for dynamic, column-selectable tables. dynamicGetCollection removes a few
 * pseudo-conditions from the SelectionCriteria and builds a FROM and WHERE over CUSTOMER and many
 * joined lookup tables. PersistenceDelegateHelper builds the select list from the visible-column
 * flags; the code then binds the language ids and where-clause values. It returns either a single
 * count or one Customer per customer id, filling only the fields whose columns were selected.
 * getDBColumnNameByIndex gives the SQL expression for each logical column index, and a selected
 * column's result-set position is its rank among the visible flags plus the fixed leading columns.
 * The CustomerDetailsTableRowHelper that defines those indexes must be set before either method
 * runs, and as a Spring prototype bean each container lookup gets its own instance.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerColIdx;
import obvatia.bl.customer.CustomerDetailsTableRowHelper;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOAddress;
import obvatia.dto.customer.DTOCustomerBillIingInfo;
import obvatia.dto.customer.DTOMasterAccount;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This object works as {@link IDynamicSqlHelper} for the dynamic Customer tables.
 *
 */
@Service
@Scope("prototype")
public class CustomerTablePDHelper implements IDynamicSqlHelper, MethodObject {

    /**
     * Defines the logical column index of every customer column. It is used by both the query
     * builder and the row reader, so it must be set through setRowHelper before
     * dynamicGetCollection or getDBColumnNameByIndex is called, or both methods fail on the first
     * index lookup.
     */
    private CustomerDetailsTableRowHelper rowHelper;

    /**
     * Resource bundle read only by getDBColumnNameByIndex. Its texts for the transport article
     * columns are pasted into the SQL as quoted literals, so they must not contain a single quote.
     */
    private static final ABSResourceBundle res1 = ABSResourceBundle.getBundle("Customer_Res");
    /**
     * Builds the final SQL text and the visible-column flag array, and answers the two row-number
     * override queries, for this helper's class.
     */
    private final PersistenceDelegateHelper persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());
    /**
     * Customer persistence delegate used for the generic where clause and its bind variables, for
     * the minimal-info lookup of the other customer and for counting route stops per customer.
     */
    private PDCustomer pdCustomer;

    /**
     * True only for an index inside the flag array whose flag is set. A negative index, which a
     * row helper may return for a column it does not define, or one past the array end, gives
     * false instead of an array exception.
     */
    private boolean isColumnShown(int colIndex, boolean[] columns) {
        return ((colIndex >= 0) && (colIndex < columns.length) && columns[colIndex]);
    }

    /**
     * Normalizes a comma-separated id list for an SQL IN list. Each part is trimmed, parsed to a
     * long and printed again, so the text placed inside IN (...) consists only of numbers. For
     * example "3, 17,42" becomes "3, 17, 42".
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        // An empty part, as in "1,,2" or an empty input string, reaches Long.parseLong as "" and
        // throws NumberFormatException. That exception leaves the method and is caught by the
        // generic handler of dynamicGetCollection.
        for (String part : ids.split(",")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // A separator is written only once the builder already holds a number, so a single id
            // such as " 9 " yields just "9" with no leading comma.
            sb.append(Long.parseLong(part.trim()));
        }
        return sb.toString();
    }

    /**
     * Returns the index of the column by having the colIndex and visible columns
     *
     * @param colIndex is index of interest (restriction) on the "real" columns comming from the selection
     * @param columns boolean array that flags the visible columns
     * @param addPos number of columns before for example offset to id column
     * @return -1 if the column itself is not part of rs
     */
    private int getIdxColumnShown(int colIndex, boolean[] columns, int addPos) {
        // The same bounds and flag test as isColumnShown; an unselected or out-of-range column
        // yields -1 rather than a position.
        if ((colIndex >= 0) && (colIndex < columns.length) && columns[colIndex]) {
            int k = 0;
            // Counts the visible columns that come before colIndex and adds the offset. For
            // example, with flags [true, false, true, true], colIndex 3 and addPos 6, indices 0
            // and 2 are visible, k becomes 2, and the column sits at result-set position 8.
            for (int i = 0; i < colIndex; i++) {
                if (columns[i]) {
                    k++;
                }
            }
            return (k + addPos);
        } else {
            return -1;
        }
    }

    /**
     * Runs one customer query for a dynamic table. The boolean flags gate optional columns: joins
     * for EDI info and the subcontract partner, sold-to and bill-to for isMAL, the minimum invoice
     * amount to be reached, split invoices per activity, export delivery-note info, transport
     * label colour and the target account for isAMM. The result is either a one-element list with
     * the row count, for a count selection, or a list of Customer objects.
     */
    public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL,
            boolean hasMinInvoiceAmntToBeReached, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean isAMM, boolean hasEDIFaktUS,
            boolean hasContractPOSubcontractor) throws ServerArchipelException {

        // Starts as an empty list, so a handled exception still leaves the method returning a list
        // rather than null.
        ArrayList dataArray = new ArrayList();
        // The connection comes from the current Transaction and is not closed here; the finally
        // block releases only the result set and statement.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlTables = "";
        // Local switch that is true on every call; it gates the sales-employee joins in the SQL
        // and the reading of those columns in the row loop.
        boolean hasZipSalesEmpl = true;

        try {
            // "selectgarmentcustomers" is a marker condition rather than a column filter. When it
            // is present, only customers with a CUSTOMERDELIVERYDAY row of merchandise type 2 are
            // kept.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("selectgarmentcustomers");
            String sqlFiltersOnCustDelDays = null;
            Boolean filterForPWB = null;
            String switchBoardRestrictionBU = null;

            if (co != null) {
                sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))";
                // The marker is removed before getSQLWhere runs further down. This keeps it out of
                // the generic where clause and its bind variables, so the filter is applied only
                // through the fixed SQL built here. The three other pseudo-conditions below are
                // handled the same way.
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("filterForPWB");
            if (co != null) {
                // The value must be a Boolean, or the cast throws ClassCastException, which lands
                // in the generic catch. True later requires a CUSTOMERRESIDENTIALSETTINGS row and
                // false requires its absence.
                filterForPWB = (Boolean) co.getValue();
                sc.removeCondition(co);
            }

            // The field name is matched exactly as "sitchBoardRestriction". Its value is turned
            // into text and later parsed by toIdList as a comma-separated list of business unit
            // ids.
            co = sc.getConditionForField("sitchBoardRestriction");
            if (co != null) {
                switchBoardRestrictionBU = co.getValue().toString();
                sc.removeCondition(co);
            }

            String sqlFilterForBillToAccounts = null;
            // True keeps only customers that are their own debtor (CUSTOMER_ID = DEBTOR_ID), false
            // keeps only those billed through another customer. A null value inside the condition
            // would fail on booleanValue().
            co = sc.getConditionForField("filterForBillToAccounts");
            if (co != null) {
                Boolean filterForBillToAccountsValue = (Boolean) co.getValue();
                if (filterForBillToAccountsValue.booleanValue()) {
                    sqlFilterForBillToAccounts = " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
                } else {
                    sqlFilterForBillToAccounts = " AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID ";
                }
                sc.removeCondition(co);
            }


            // Whenever the ILN number column is visible, the payment type column is added to the
            // visible set as well, so both are selected and read together. This runs before the
            // where clause and the flag array are built, so the added column counts in every later
            // position calculation.
            if (sc.getVisibleColumns().contains(Integer.valueOf(rowHelper.getIdxIlnNumber())) && !sc.getVisibleColumns().contains(Integer.valueOf(rowHelper.getIdxPaymentType()))) {
                sc.getVisibleColumns().add(Integer.valueOf(this.rowHelper.getIdxPaymentType()));
            }
            // Asks pdCustomer to turn the remaining conditions into SQL. A null result means no
            // extra filtering; then doBindVariables is skipped below as well, which keeps the
            // placeholders and the bound values in step.
            String whereClause = pdCustomer.getSQLWhere(sc);
            sqlTables = " from CUSTOMER ";
            // Optional relations are joined as left outer joins, so a customer with no chain,
            // grade, state, internet options or billing info is still returned with NULL in those
            // columns. CBI is joined through the customer's DEBTOR_ID, so billing data comes from
            // the debtor account, and C1 is nested inside that join to reach the pay-by customer.
            String leftClause = " "
                    + "left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID "
                    + " left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID "
                    + " left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID "
                    + " left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID "
                    + " left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "
                    + " left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID "
                    + " left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID "
                    + " left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID "
                    + " left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID "
                    + " left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID "
                    + " left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID "
                    + " left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID "
                    + " left outer join ( "
                    + "CUSTOMERBILLINGINFO CBI "
                    + "left outer join CUSTOMER C1 on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID "
                    + ") on CUSTOMER.DEBTOR_ID = CBI.CUSTOMER_ID " +
                    " left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID "
                    + " left outer join FORMLAYOUT FL on FL.FORMLAYOUT_ID = CBI.CONSOLIDATEDINVOICELAYOUT_ID "
                    + " left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID "
                    + " left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
                    + " left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID "
                    + " left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID"
                    + " left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID "
                    + " left outer join EMPLOYEE SEMP on SEMP.EMPLOYEE_ID = CUSTOMER.SERVICEEMPLOYEE_ID "
                    + " left outer join CUSTOMER C2 ON CUSTOMER.CUSTOMER_ID=C2.CUSTOMER_ID "
                    + " left outer join CUSTOMER COMMON ON CUSTOMER.COMMONCUSTOMER_ID=COMMON.CUSTOMER_ID "
                    + " left outer join CUSTOMER OTHER ON CUSTOMER.OTHERCUSTOMER_ID = OTHER.CUSTOMER_ID";

            // The condition tests whether the row helper defines any sales-employee index above
            // zero, not whether those columns are visible. EMP1 and EMP2 are therefore joined
            // whenever the helper knows the columns, so their expressions in
            // getDBColumnNameByIndex can always be resolved.
            if (hasZipSalesEmpl && (rowHelper.getIdxSalesEmplNumber1() > 0 || rowHelper.getIdxSalesEmplNumber2() > 0
                    || rowHelper.getIdxSalesEmplName1() > 0 || rowHelper.getIdxSalesEmplName2() > 0)) {
                leftClause += " left outer join EMPLOYEE EMP1 on EMP1.EMPLOYEE_ID = CUSTOMER.SALESEMPLOYEE1_ID \n"
                        + " left outer join EMPLOYEE EMP2 on EMP2.EMPLOYEE_ID = CUSTOMER.SALESEMPLOYEE2_ID ";
            }
            // EDIINFO is joined only when the EDI feature flag is on and the EDI info code index
            // exists. The EDIINFO.* expressions in getDBColumnNameByIndex rely on this alias.
            if (hasEDIFaktUS && rowHelper.getIdxEdiInfoCode() > 0) {
                leftClause += " left outer join EDIINFO EDIINFO on EDIINFO.EDIINFO_ID = CUSTOMER.EDIINFO_ID \n";
            }
            // Because && binds tighter than ||, COMPETITOR is joined either for the subcontract
            // partner columns when the feature flag is on, or whenever the where clause filters on
            // COMPETITOR.CODE or COMPETITOR.NAME. That second case keeps such a filter valid even
            // without the feature flag.
            if (hasContractPOSubcontractor && (rowHelper.getIdxSubcontractPartnerCode() > 0 || rowHelper.getIdxSubcontractPartnerName() > 0) || sc.getConditionForField("COMPETITOR.CODE") != null || sc.getConditionForField("COMPETITOR.NAME") != null) {
                leftClause += " left outer join COMPETITOR COMPETITOR on COMPETITOR.COMPETITOR_ID = CUSTOMER.COMPETITOR_ID \n";
            }

            // the dashboard links contact persons by customer instead of the consignment contact person
            if (!rowHelper.isForDashboard()) {
                leftClause += " left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = CUSTOMER.CONSIGNMENTCONTACTPERSON_ID ";
            } else {
                leftClause += " left outer join CONTACTPERSON CP on CP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            }
            // The PROCESSINGBU alias joins the same default business unit column as BUSINESSUNIT;
            // it backs the separate processing BU code and description columns.
            leftClause += " left outer join BUSINESSUNIT PROCESSINGBU on PROCESSINGBU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID ";

            // The outer joins are appended straight after " from CUSTOMER ", so they all hang off
            // CUSTOMER before the comma-separated tables that follow.
            sqlTables += leftClause;

            //set tables
            sqlTables = sqlTables
                    + ", ADDRESS, BUSINESSUNIT, CUSTOMER A, CUSTOMER B, MARKETSEGMENT, "
                    + "SALESAREA,  CURRENCY, LANGUAGES, COMMUNICATIONMETHOD, "
                    + "COUNTRY, FORMLAYOUT DNL, FORMLAYOUT INVL, BUSINESSUNIT INVOICEBU ";

            //join tables on CUSTOMER
            String sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID and "
                    + "BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID  and "
                    + "A.CUSTOMER_ID = CUSTOMER.DEBTOR_ID and "
                    + "B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID  and "
                    + "MARKETSEGMENT.MARKETSEGMENT_ID = CUSTOMER.MARKETSEGMENT_ID and "
                    + "SALESAREA.SALESAREA_ID = CUSTOMER.SALESAREA_ID  and "
                    + "CURRENCY.CURRENCY_ID = CUSTOMER.CURRENCY_ID and "
                    + "LANGUAGES.LANGUAGE_ID = CUSTOMER.LANGUAGE_ID  and "
                    + "COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID = CUSTOMER.COMMUNICATIONMETHOD_ID  and "
                    + "CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID  and "
                    + "CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID  and "
                    + "CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID  and "
                    + "INVOICEBU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID ";

            // The delivery-day subquery begins with its own " AND ", so it can be appended
            // directly.
            if (sqlFiltersOnCustDelDays != null) {
                sqlWhere = sqlWhere.concat(sqlFiltersOnCustDelDays);
            }
            if (filterForPWB != null) {
                // Builds either " and exists (...)" or " and  not  exists (...)". The extra spaces
                // around "not" are just SQL whitespace.
                sqlWhere = sqlWhere.concat(" and " + (filterForPWB.booleanValue() ? "" : " not ") + " exists (select CRS.CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS CRS WHERE CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ) ");
            }

            if (switchBoardRestrictionBU != null) {
                // Joins the view VCB and limits its business unit to the parsed id list. A
                // customer linked to several of the listed units can yield several rows; DISTINCT
                // and the duplicate-id skip in the row loop reduce these to one customer.
                sqlWhere = sqlWhere.concat(" AND VCB.BUSINESSUNIT_ID IN (" + toIdList(switchBoardRestrictionBU) + ")");
                sqlWhere = sqlWhere.concat(" and VCB.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT VCB ");
            }
            // Appended after the other fixed filters and before the generic where clause; each of
            // these fragments carries its own leading AND.
            if (sqlFilterForBillToAccounts != null) {
                sqlWhere += sqlFilterForBillToAccounts;
            }

            if (whereClause != null) {
                // The generic clause is joined with " and ", so getSQLWhere must return a bare
                // condition without a leading keyword.
                sqlWhere += " and " + whereClause;

                //add tables referenced by the where clause
                if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
                    // Tables that the generic where clause refers to by prefix are added only when
                    // that prefix appears in its text. A condition on
                    // V_CUSTOMERSPERBUSINESSUNIT.BUSINESSUNIT_ID, for example, pulls in the view
                    // and its join to CUSTOMER.
                    sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
                    sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }

                if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }

                // Same pattern for the P alias; each alias adds its own table entry and its own
                // CUSTOMER_ID equality.
                if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
            }

            // Everything from FROM onward; the select list, including the fixed columns, is put in
            // front of it by the helper.
            String sqlStatement = sqlTables + sqlWhere;

            // the timestamp column is always selected
            if (!sc.getVisibleColumns().contains(Integer.valueOf(rowHelper.getIdxTimestamp()))) {
                // Adding the index to the visible set before the flags are built makes the
                // timestamp count in every later position calculation and lets the row loop always
                // read it.
                sc.getVisibleColumns().add(Integer.valueOf(rowHelper.getIdxTimestamp()));
            }

            //visible column flags
            boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 307);
            // fixed leading columns; visible columns start after them (see idxFixed)
            String fixedColumns = " DISTINCT  CUSTOMER.customer_id ,  "
                    + "CBI.CONSOLIDATEDINVOICE,  CUSTOMER.INVOICEADDRESS_ID ,  "
                    + " CUSTOMER.INSURANCEPRICETYPE, CUSTOMER.standardsbasedon ";

            // Combines the fixed leading columns, the expressions of the visible columns and the
            // FROM/WHERE text into one statement, with CUSTOMER.CUSTOMER_ID passed as the key
            // column. This object is passed as the IDynamicSqlHelper, the interface that declares
            // getDBColumnNameByIndex, the source of the column expressions.
            String sqlStr = persistenceDelegateHelper.prepareDynamicSqlWithOrderByAliases(sc, sqlStatement, fixedColumns, "customer.customer_id", null, null, 306, this);
            stmt = con.prepareStatement(sqlStr);
            // Asks the JDBC driver to fetch 300 rows per round trip; it is a hint and does not
            // limit the result.
            stmt.setFetchSize(300);

            // Bind positions are 1-based and are used in order: first the language ids for
            // select-list subqueries, then the generic where values, then the row-load values.
            // Each '?' in the generated SQL must receive exactly one value in the order it appears
            // there, so the order of these five checks must match the order of those columns in
            // the select list.
            int i = 1;
            // language ids for the user language descriptions
            if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxTransportArticleDesc(), columns)) {
                // Each description column carries a LANGUAGE_ID = ? placeholder in its expression.
                // It gets the current session language, so descriptions come back in the user's
                // language.
                stmt.setLong(i++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            }
            if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxDeliveryTermDesc(), columns)) {
                stmt.setLong(i++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            }
            if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxInvoiceFrequencyDesc(), columns)) {
                stmt.setLong(i++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            }
            if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxDeliverySchemeDesc(), columns)) {
                stmt.setLong(i++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            }
            if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxLossChargeGraceSchemeDescription(), columns)) {
                stmt.setLong(i++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            }

            // -- wheres
            if (whereClause != null) {
                // Where-clause values are bound starting at i, just after the language ids.
                // Passing the current counter is what keeps the two groups from overwriting each
                // other.
                pdCustomer.doBindVariables(i, stmt, sc);
            }
            // Binds the row-load values held in the SelectionCriteria after everything else, to
            // match their place at the end of the generated SQL.
            PersistenceDelegate.doBindRowLoadVariables(stmt, sc);

            // A SQLException here or during binding is handled by the catch blocks below, and the
            // finally block still closes the statement.
            rs = stmt.executeQuery();

            // A fresh list is created, so the result never holds anything from before the query.
            dataArray = new ArrayList();
            //count selection
            if (PersistenceDelegate.isCountSelect(sc)) {
                // A count query returns one row whose first column is the count; if the driver
                // returns no row, the list stays empty.
                boolean isOK = rs.next();
                if (isOK) {
                    dataArray.add(Long.valueOf(rs.getLong(1)));
                }
            } else {
                // Holds the id of the previous row. It starts at -1, which no real customer id is
                // expected to have, so the first row is never skipped.
                long prev_id = -1;
                // The fixed select list has five columns at positions 1 to 5: id,
                // consolidated-invoice flag, invoice address id, insurance price type and
                // standards-based-on. The first visible column therefore sits at position 6. For
                // example, the third visible column (k = 2) is read at 2 + 6 = 8.
                int idxFixed = 6;
                // colIdx resolves column positions from the same flags and the same offset. The
                // code treats its getters as 1-based positions, where a value not above zero means
                // the column was not selected.
                CustomerColIdx colIdx = new CustomerColIdx(rowHelper, columns, idxFixed);
                colIdx.setIdxColumnShown();

                while (rs.next()) {
                    // Only consecutive rows with the same id are skipped, so all rows of one
                    // customer must arrive next to each other. Rows that DISTINCT cannot merge
                    // arise, for example, from the dashboard join of every contact person of a
                    // customer.
                    if (prev_id == rs.getLong(1)) {
                        continue;
                    }
                    prev_id = rs.getLong(1);
                    // The flag is true only for a non-null "Y". A customer without a billing info
                    // row gets NULL from the outer join and therefore a consolidated-invoice flag
                    // of false.
                    String isConsolidatedInv = rs.getString(2);
                    boolean isConsInv = false;
                    if (!rs.wasNull()) {
                        isConsInv = isConsolidatedInv != null && "Y".equals(isConsolidatedInv);
                    }

                    Customer customer = new Customer(prev_id);
                    customer.setDTOCustomerBillingInfo(new DTOCustomerBillIingInfo(isConsInv));
                    // An invoice address id that is SQL NULL becomes a null DTO; otherwise a
                    // DTOCode is built with that id and an empty code, since no address text is
                    // selected.
                    long id5 = rs.getLong(3);
                    if (rs.wasNull()) {
                        customer.setDTOInvoiceAddress(null);
                    } else {
                        customer.setDTOInvoiceAddress(new DTOCode(id5, ""));
                    }
                    // getInt returns 0 for SQL NULL, so a missing insurance price type or
                    // standards-based-on value becomes 0.
                    customer.setInsurancePriceType(rs.getInt(4));
                    customer.setStandardsBasedOn(rs.getInt(5));

                    // The internal calculation percentages use -999 for SQL NULL instead of the 0
                    // that getDouble would return, so a missing value stays distinct from a real
                    // zero percent.
                    if (colIdx.getIdxInternalCalcLOG() > 0) {
                        double internalCalc = rs.getDouble(colIdx.getIdxInternalCalcLOG());
                        if (rs.wasNull()) {
                            customer.setInternalCalcPercentageLog(-999.);
                        } else {
                            customer.setInternalCalcPercentageLog(internalCalc);
                        }
                    }
                    if (colIdx.getIdxInternalCalcCOG() > 0) {
                        double internalCalc = rs.getDouble(colIdx.getIdxInternalCalcCOG());
                        if (rs.wasNull()) {
                            customer.setInternalCalcPercentageCog(-999.);
                        } else {
                            customer.setInternalCalcPercentageCog(internalCalc);
                        }
                    }

                    //VISIT ADDRESS
                    String visitAddressState = colIdx.getVisitAddressStateIdx() > 0 ? rs.getString(colIdx.getVisitAddressStateIdx()) : "";
                    // Each address part is read only when selected and is otherwise "". A
                    // DTOAddress is built when zip code, city, state, street or street 2 is
                    // selected; street 3 is read and passed on but is not in that check.
                    String visitAddressZipCode = colIdx.getVisitAddressZipCodeIdx() > 0 ? rs.getString(colIdx.getVisitAddressZipCodeIdx()) : "";
                    String visitAddressCity = colIdx.getVisitAddressCityIdx() > 0 ? rs.getString(colIdx.getVisitAddressCityIdx()) : "";
                    String visitAddressStreet = colIdx.getVisitAddressStreetIdx() > 0 ? rs.getString(colIdx.getVisitAddressStreetIdx()) : "";
                    String visitAddressStreet2 = colIdx.getVisitAddressStreet2Idx() > 0 ? rs.getString(colIdx.getVisitAddressStreet2Idx()) : "";
                    String visitAddressStreet3 = colIdx.getVisitAddressStreet3Idx() > 0 ? rs.getString(colIdx.getVisitAddressStreet3Idx()) : "";
                    // Fills the core customer fields in one call, so the argument order must match
                    // the method's parameter list exactly. Unselected columns get fixed defaults:
                    // -1 for the id and the standard quantity definition, "" for texts, null for
                    // dates and DTOs, 0 for the master-account usage and false for flags.
                    customer.setFieldsOnCustomer(
                            //====CUSTOMER====
                            colIdx.getIDIdx() > 0 ? rs.getLong(colIdx.getIDIdx()) : -1,
                            colIdx.getNameIdx() > 0 ? rs.getString(colIdx.getNameIdx()) : "",
                            colIdx.getPhoneIdx() > 0 ? rs.getString(colIdx.getPhoneIdx()) : "",
                            colIdx.getLegalNameIdx() > 0 ? rs.getString(colIdx.getLegalNameIdx()) : "",
                            colIdx.getFaxIdx() > 0 ? rs.getString(colIdx.getFaxIdx()) : "",
                            colIdx.getEmailIdx() > 0 ? rs.getString(colIdx.getEmailIdx()) : "",
                            colIdx.getDateActiveIdx() > 0 ? rs.getDate(colIdx.getDateActiveIdx()) : null,
                            colIdx.getDateInactiveIdx() > 0 ? rs.getDate(colIdx.getDateInactiveIdx()) : null,
                            colIdx.getActiveIdx() > 0 ? "Y".equals(rs.getString(colIdx.getActiveIdx())) : false,
                            colIdx.getRemarkIdx() > 0 ? rs.getString(colIdx.getRemarkIdx()) : "",
                            colIdx.getSICCodeIdx() > 0 ? rs.getString(colIdx.getSICCodeIdx()) : "",
                            colIdx.getSearchNameIdx() > 0 ? rs.getString(colIdx.getSearchNameIdx()) : "",
                            colIdx.getLegacyCustNrIdx() > 0 ? rs.getString(colIdx.getLegacyCustNrIdx()) : "",
                            colIdx.getOccFromStockCountIdx() > 0 ? ("Y".equals(rs.getString(colIdx.getOccFromStockCountIdx()))) : false,
                            colIdx.getDebtorNumberIdx() > 0 ? new DTOMasterAccount(0, rs.getLong(colIdx.getDebtorNumberIdx()), 0, 0) : null,
                            colIdx.getDefaultBUCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getDefaultBUCodeIdx())) : null,
                            colIdx.getMasterAccountNumberIdx() > 0 ? new DTOMasterAccount(0, rs.getLong(colIdx.getMasterAccountNumberIdx()), 0, 0) : null,
                            colIdx.getUseMasterAccountIdx() > 0 ? rs.getInt(colIdx.getUseMasterAccountIdx()) : 0,
                            colIdx.getMarketSegmentCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getMarketSegmentCodeIdx())) : null,
                            colIdx.getSalesAreaCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getSalesAreaCodeIdx())) : null,
                            colIdx.getCurrencyCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getCurrencyCodeIdx())) : null,
                            colIdx.getCountryCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getCountryCodeIdx())) : null,
                            colIdx.getLanguageCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getLanguageCodeIdx())) : null,
                            (colIdx.getVisitAddressZipCodeIdx() > 0
                            || colIdx.getVisitAddressCityIdx() > 0
                            || colIdx.getVisitAddressStateIdx() > 0
                            || colIdx.getVisitAddressStreetIdx() > 0
                            || colIdx.getVisitAddressStreet2Idx() > 0) ? new DTOAddress(visitAddressStreet, visitAddressZipCode, visitAddressCity, visitAddressState, visitAddressStreet2, visitAddressStreet3) : null,
                            colIdx.getLockerManagementIdx() > 0 ? ("Y".equals(rs.getString(colIdx.getLockerManagementIdx()))) : false,
                            colIdx.getUsesGarmentDispenserIdx() > 0 ? ("Y".equals(rs.getString(colIdx.getUsesGarmentDispenserIdx()))) : false,
                            colIdx.getCommunicationMethodCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getCommunicationMethodCodeIdx())) : null,
                            colIdx.getSoilCountIdx() > 0 ? ("Y".equals(rs.getString(colIdx.getSoilCountIdx()))) : false,
                            colIdx.getDeliveryNoteLayoutCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getDeliveryNoteLayoutCodeIdx())) : null,
                            colIdx.getCorrectShortagesIdx() > 0 ? ("Y".equals(rs.getString(colIdx.getCorrectShortagesIdx()))) : false,
                            colIdx.getStandardQtyDefinitionIdx() > 0 ? rs.getInt(colIdx.getStandardQtyDefinitionIdx()) : -1,
                            colIdx.getDefaultInvoiceBUCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getDefaultInvoiceBUCodeIdx())) : null,
                            (colIdx.getIdxConsignmentNoteContactPersonNumber() > 0 || colIdx.getIdxConsignmentNoteContactPersonName() > 0)
                            ? new ContactPerson((colIdx.getIdxConsignmentNoteContactPersonNumber() > 0) ? rs.getInt(colIdx.getIdxConsignmentNoteContactPersonNumber()) : -1,
                            (colIdx.getIdxConsignmentNoteContactPersonName() > 0) ? rs.getString(colIdx.getIdxConsignmentNoteContactPersonName()) : "") : null,
                            (colIdx.getIdxConsignmentNoteToEmail() > 0) && "Y".equals(rs.getString(colIdx.getIdxConsignmentNoteToEmail())),
                            colIdx.getDefaultProcessingBUCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getDefaultProcessingBUCodeIdx())) : null);
                    //====CUSTOMER====

                    if (isColumnShown(rowHelper.getIdxConsignmentNoteLayoutCode(), columns)) {
                        // From here on, visibility is tested through rowHelper and isColumnShown,
                        // while the position comes from the matching colIdx getter. Both work from
                        // the same flags and offset, so a column must be added to both
                        // CustomerColIdx and the row helper before it can be read this way.
                        customer.setDTOConsignmentNoteLayout(new DTOCode(0, rs.getString(colIdx.getConsignmentNoteLayoutCodeIdx())));
                    }
                    if (isColumnShown(rowHelper.getIdxConsignmentNoteLevel(), columns)) {
                        customer.setConsignmentNoteLevel(rs.getInt(colIdx.getConsignmentNoteLevelIdx()));
                    }
                    if (isColumnShown(rowHelper.getIdxInternetOrdering(), columns)) {
                        customer.setInternetOrdering("Y".equals(rs.getString(colIdx.getInternetOrderingIdx())));
                    }
                    if (isColumnShown(rowHelper.getIdxImportOccupancyHHT(), columns)) {
                        customer.setImportOccupancyHHT("Y".equals(rs.getString(colIdx.getImportOccupancyHHTIdx())));
                    }
                    if (isColumnShown(rowHelper.getIdxReturnLinen(), columns)) {
                        customer.setReturnLinen(rs.getInt(colIdx.getReturnLinenIdx()));
                    }
                    if (isColumnShown(rowHelper.getIdxReturnGarments(), columns)) {
                        customer.setReturnGarments(rs.getInt(colIdx.getReturnGarmentsIdx()));
                    }
                    if (isColumnShown(rowHelper.getIdxCodeGarmentsUniquely(), columns)) {
                        customer.setCodeGarmentsUniquely("Y".equals(rs.getString(colIdx.getIdxCodeGarmentsUniquely())));
                    }
                    if (isColumnShown(rowHelper.getIdxSystemUserID(), columns)) {
                        customer.setSystemUserID(rs.getLong(colIdx.getIdxSystemUserID()));
                    }
                    // Because the timestamp index was forced into the visible set before the flags
                    // were built, this branch runs for every non-count row.
                    if (isColumnShown(rowHelper.getIdxTimestamp(), columns)) {
                        customer.setTimestamp(rs.getTimestamp(colIdx.getIdxTimestamp()));
                    }
                    if (isColumnShown(rowHelper.getIdxSwingSuitDelivery(), columns)) {
                        customer.setSwingSuitDelivery("Y".equals(rs.getString(colIdx.getIdxSwingSuitDelivery())));
                    }
                    if (isColumnShown(rowHelper.getIdxPrintLoadOptimizerDocument(), columns)) {
                        // The integer value is narrowed to a byte; values outside -128 to 127
                        // would wrap around.
                        customer.setPrintLoadOptimizerDocument((byte) rs.getInt(colIdx.getIdxPrintLoadOptimizerDocument()));
                    }
                    if (isColumnShown(rowHelper.getIdxGarmentRentSpecification(), columns)) {
                        customer.setGarmentRentSpecification(rs.getInt(colIdx.getIdxGarmentRentSpecification()));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeRepairs(), columns)) {
                        customer.setChargeRepairs(rs.getInt(colIdx.getIdxChargeRepairs()));
                    }
                    if (isColumnShown(rowHelper.getIdxDaysNoPrepCharge(), columns)) {
                        // Day counts are narrowed to short, so values above 32767 would wrap to
                        // negative numbers.
                        customer.setDaysNoPrepCharge((short) rs.getInt(colIdx.getIdxDaysNoPrepCharge()));
                    }
                    if (isColumnShown(rowHelper.getIdxDaysSpecialGrade(), columns)) {
                        customer.setDaysSpecialGrade((short) rs.getInt(colIdx.getIdxDaysSpecialGrade()));
                    }
                    if (isColumnShown(rowHelper.getIdxFirstDaysGradeCode(), columns)) {
                        customer.setDTOFirstDaysGrade(new DTOCode(0, rs.getString(colIdx.getIdxFirstDaysGradeCode())));
                    }
                    if (isColumnShown(rowHelper.getIdxFirstIssueGradeCode(), columns)) {
                        // The DTOCode id here is the column index returned by rowHelper rather
                        // than a database id; the neighbouring grade codes use 0.
                        customer.setDTOFirstIssueGrade(new DTOCode(rowHelper.getIdxFirstIssueGradeCode(), rs.getString(colIdx.getIdxFirstIssueGradeCode())));
                    }
                    if (isColumnShown(rowHelper.getIdxQualityGradeCode(), columns)) {
                        customer.setDTOQualityGrade(new DTOCode(0, rs.getString(colIdx.getIdxQualityGradeCode())));
                    }
                    if (isColumnShown(rowHelper.getIdxServiceTeamCode(), columns)) {
                        customer.setDTOServiceTeam(new DTOCode(0, rs.getString(colIdx.getIdxServiceTeamCode())));
                    }
                    if (isColumnShown(rowHelper.getIdxCorrectOverDeliveries(), columns)) {
                        customer.setCorrectOverDeliveries("Y".equals(rs.getString(colIdx.getIdxCorrectOverDeliveries())));
                    }
                    if (isColumnShown(rowHelper.getIdxInvoiceLayoutCode(), columns)) {
                        customer.setDTOInvoiceLayout(new DTOCode(0, rs.getString(colIdx.getIdxInvoiceLayoutCode())));
                    }
                    if (isColumnShown(rowHelper.getIdxInvoiceCopies(), columns)) {
                        customer.setInvoiceCopies(rs.getInt(colIdx.getIdxInvoiceCopies()));
                    }
                    if (isColumnShown(rowHelper.getIdxMinimumInvoiceAmount(), columns)) {
                        customer.setMinimumInvoiceAmount(rs.getDouble(colIdx.getIdxMinimumInvoiceAmount()));
                    }
                    if (isColumnShown(rowHelper.getIdxTaxable(), columns)) {
                        customer.setTaxable("Y".equals(rs.getString(colIdx.getIdxTaxable())));
                    }
                    if (isColumnShown(rowHelper.getIdxPaymentMethod(), columns)) {
                        customer.setPaymentMethod(rs.getInt(colIdx.getIdxPaymentMethod()));
                    }
                    if (isColumnShown(rowHelper.getIdxPaymentType(), columns)) {
                        customer.setPaymentType(rs.getInt(colIdx.getIdxPaymentType()));
                    }
                    if (isColumnShown(rowHelper.getIdxStatesName(), columns)) {
                        customer.setStates(new States(0, rs.getString(colIdx.getIdxStatesName())));
                    }
                    if (isColumnShown(rowHelper.getIdxCountyTaxAuthorityName(), columns)) {
                        // From here on, positions are computed directly with getIdxColumnShown.
                        // For example, if twelve visible columns come before the county tax
                        // authority name, it is read at 12 + 6 = 18.
                        customer.setCountyTaxAuthority(new CityCounty(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCountyTaxAuthorityName(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCityTaxAuthorityName(), columns)) {
                        customer.setCityTaxAuthority(new CityCounty(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCityTaxAuthorityName(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxMarkingGarment(), columns)) {
                        customer.setMarkingGarment(rs.getString(getIdxColumnShown(rowHelper.getIdxMarkingGarment(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxInvoiceFrequencyId(), columns)) {
                        // The invoice frequency id is stored here as a DTONumber and read again
                        // further down as an int into an InvoiceFrequency object, so both
                        // representations are filled from the same column.
                        customer.setDTOInvoiceFrequency(new DTONumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxInvoiceFrequencyId(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCodeLabelLayoutDescription(), columns)) {
                        // Label layouts use the three-argument DTOCode with an empty code and the
                        // layout description as the third value, because only the description is
                        // selected.
                        customer.setDTOCodeLabelLayout(new DTOCode(0, "", rs.getString(getIdxColumnShown(rowHelper.getIdxCodeLabelLayoutDescription(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxNameLabelLayoutDescription(), columns)) {
                        customer.setDTONameLabelLayout(new DTOCode(0, "", rs.getString(getIdxColumnShown(rowHelper.getIdxNameLabelLayoutDescription(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowPrepChargePerTemplate(), columns)) {
                        customer.setAllowPrepChargePerTemplate("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowPrepChargePerTemplate(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxEmblemSpecification(), columns)) {
                        customer.setEmblemSpecification(rs.getInt(getIdxColumnShown(rowHelper.getIdxEmblemSpecification(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowNegativeStockCount(), columns)) {
                        customer.setAllowNegativeStockCount("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowNegativeStockCount(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxOutScanSort(), columns)) {
                        customer.setOutScanSort(rs.getInt(getIdxColumnShown(rowHelper.getIdxOutScanSort(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeWashFirstIssue(), columns)) {
                        customer.setChargeWashFirstIssue("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeWashFirstIssue(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowAutomaticSales(), columns)) {
                        customer.setAllowAutomaticSales("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowAutomaticSales(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCustomerRelated(), columns)) {
                        customer.setCustomerRelated(rs.getInt(getIdxColumnShown(rowHelper.getIdxCustomerRelated(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeResidualValue(), columns)) {
                        customer.setChargeResidualValue("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeResidualValue(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCustomersPerCluster(), columns)) {
                        customer.setDTOInvoiceCluster(new DTOCode(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCustomersPerCluster(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxRentPeriod(), columns)) {
                        customer.setRentPeriod(rs.getInt(getIdxColumnShown(rowHelper.getIdxRentPeriod(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxSplitInvoices(), columns)) {
                        customer.setSplitInvoices(rs.getInt(getIdxColumnShown(rowHelper.getIdxSplitInvoices(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxVatNumber(), columns)) {
                        customer.setVatNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxVatNumber(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxChainCode(), columns)
                            || isColumnShown(rowHelper.getIdxChainName(), columns)) {
                        // A Chain is built when either its code or its name is visible; the part
                        // that is not selected is "" and the id is 0 because no chain id is
                        // selected.
                        customer.setChain(new Chain(0,
                                (isColumnShown(rowHelper.getIdxChainCode(), columns)
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxChainCode(), columns, idxFixed))
                                : ""),
                                (isColumnShown(rowHelper.getIdxChainName(), columns)
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxChainName(), columns, idxFixed))
                                : "")
                        ));
                    }
                    if (isColumnShown(rowHelper.getIdxGarmentInsurance(), columns)) {
                        customer.setGarmentInsurance(rs.getInt(getIdxColumnShown(rowHelper.getIdxGarmentInsurance(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxIlnNumber(), columns)) {
                        customer.setIlnNumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxIlnNumber(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxUsesBundles(), columns)) {
                        customer.setUsesBundles("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxUsesBundles(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxExtraname1(), columns)) {
                        customer.setExtraname1(rs.getString(getIdxColumnShown(rowHelper.getIdxExtraname1(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxExtraname2(), columns)) {
                        customer.setExtraname2(rs.getString(getIdxColumnShown(rowHelper.getIdxExtraname2(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxScansOnDeliveryNote(), columns)) {
                        customer.setScansOnDeliveryNote(rs.getInt(getIdxColumnShown(rowHelper.getIdxScansOnDeliveryNote(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxAssociationType(), columns)) {
                        customer.setAssociationType(rs.getInt(getIdxColumnShown(rowHelper.getIdxAssociationType(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDirectInvDeliveries(), columns)) {
                        customer.setDirectInvDeliveries("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvDeliveries(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxDirectInvCleanWeights(), columns)) {
                        customer.setDirectInvCleanWeights("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvCleanWeights(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxDirectInvSoilWeights(), columns)) {
                        customer.setDirectInvSoilWeights("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvSoilWeights(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxDirectInvMinimumAmount(), columns)) {
                        customer.setDirectInvMinimumAmount(rs.getDouble(getIdxColumnShown(rowHelper.getIdxDirectInvMinimumAmount(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxUseCoverPage(), columns)) {
                        customer.setUseCoverPage("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxUseCoverPage(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxOrderSalesItems(), columns)
                            || isColumnShown(rowHelper.getIdxOrderGarments(), columns)
                            || isColumnShown(rowHelper.getIdxOrderLinen(), columns)
                            || isColumnShown(rowHelper.getIdxMaintainStockLevels(), columns)
                            || isColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns)) {
                        // If any of the five internet ordering option columns is selected but the
                        // internet ordering flag itself is not, internet ordering is set to true.
                        // A customer with selected option columns therefore reports internet
                        // ordering even when the flag was not read.
                        if (!isColumnShown(rowHelper.getIdxInternetOrdering(), columns)) {
                            customer.setInternetOrdering(true);
                        }
                        // Each option is true only when its column is selected, the value is not
                        // NULL and it equals "Y". A NULL from the outer join to
                        // CUSTOMERINTERNETOPTIONS, for a customer without options, gives false.
                        customer.setCustomerInternetOptions(new CustomerInternetOptions(
                                (isColumnShown(rowHelper.getIdxOrderSalesItems(), columns) && (rs.getString(getIdxColumnShown(rowHelper.getIdxOrderSalesItems(), columns, idxFixed))) != null)
                                ? "Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxOrderSalesItems(), columns, idxFixed)))
                                : false,
                                (isColumnShown(rowHelper.getIdxOrderGarments(), columns) && (rs.getString(getIdxColumnShown(rowHelper.getIdxOrderGarments(), columns, idxFixed))) != null)
                                ? "Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxOrderGarments(), columns, idxFixed)))
                                : false,
                                (isColumnShown(rowHelper.getIdxOrderLinen(), columns) && (rs.getString(getIdxColumnShown(rowHelper.getIdxOrderLinen(), columns, idxFixed))) != null)
                                ? "Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxOrderLinen(), columns, idxFixed)))
                                : false,
                                (isColumnShown(rowHelper.getIdxMaintainStockLevels(), columns) && (rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStockLevels(), columns, idxFixed))) != null)
                                ? "Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStockLevels(), columns, idxFixed)))
                                : false,
                                (isColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns) && (rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns, idxFixed))) != null)
                                ? "Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns, idxFixed)))
                                : false
                        ));
                    }
                    if (isColumnShown(rowHelper.getIdxBulkDelivery(), columns)) {
                        customer.setBulkDelivery("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxBulkDelivery(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxOwnedContainer(), columns)) {
                        customer.setOwnedContainer(rs.getInt(getIdxColumnShown(rowHelper.getIdxOwnedContainer(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxEdiMethod(), columns)) {
                        customer.setEdiMethod(rs.getInt(getIdxColumnShown(rowHelper.getIdxEdiMethod(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDelnoteForBulkputupItems(), columns)) {
                        customer.setDelnoteForBulkputupItems(rs.getInt(getIdxColumnShown(rowHelper.getIdxDelnoteForBulkputupItems(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxPasserByCustomer(), columns)) {
                        customer.setPasserByCustomer("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxPasserByCustomer(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxMISTurnoverSegmentCode(), columns)) {
                        customer.setDTOMISTurnoverSegment(new DTOCode(0, rs.getString(getIdxColumnShown(rowHelper.getIdxMISTurnoverSegmentCode(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxDepositStockAllowed(), columns)) {
                        customer.setDepositStockAllowed("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxDepositStockAllowed(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxSeasonAutoflagAllowed(), columns)) {
                        customer.setSeasonAutoflagAllowed("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxSeasonAutoflagAllowed(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxSignatureRequired(), columns)) {
                        customer.setSignatureRequired("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxSignatureRequired(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxWeeklyMinInvAmount(), columns)) {
                        customer.setWeeklyMinInvAmount("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxWeeklyMinInvAmount(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxOutscanconfirmwearerchng(), columns)) {
                        customer.setOutscanconfirmwearerchng("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxOutscanconfirmwearerchng(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxFlatRatedTypeCharge(), columns)) {
                        customer.setFlatRatedTypeCharge("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxFlatRatedTypeCharge(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxInscanBasedForecast(), columns)) {
                        customer.setInscanBasedForecast("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxInscanBasedForecast(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxLoadingProgram(), columns)) {
                        customer.setLoadingProgram(rs.getString(getIdxColumnShown(rowHelper.getIdxLoadingProgram(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDirectInvSalesNotes(), columns)) {
                        customer.setDirectInvSalesNotes("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvSalesNotes(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxDeliveryNoteWithPrices(), columns)) {
                        customer.setDeliveryNoteWithPrices("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliveryNoteWithPrices(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxAutoLoadPacking(), columns)) {
                        customer.setAutoLoadPacking("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxAutoLoadPacking(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxChargePreCharge(), columns)) {
                        customer.setChargePreCharge("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxChargePreCharge(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeRestockingFee(), columns)) {
                        customer.setChargeRestockingFee("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeRestockingFee(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeStockCharge(), columns)) {
                        customer.setChargeStockCharge("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeStockCharge(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxPlantDepartmentCode(), columns)) {
                        customer.setDTOPlantDepartment(new DTOCode(0, rs.getString(getIdxColumnShown(rowHelper.getIdxPlantDepartmentCode(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeLossCharge(), columns)) {
                        customer.setChargeLossCharge("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeLossCharge(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxNationalAccountCode(), columns)
                            || isColumnShown(rowHelper.getIdxNationalAccountName(), columns)) {
                        // NationalAccount takes the name before the code, the reverse of the Chain
                        // and StockRoom calls; missing parts are "".
                        customer.setNationalAccount(new NationalAccount(0,
                                (isColumnShown(rowHelper.getIdxNationalAccountName(), columns)
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxNationalAccountName(), columns, idxFixed))
                                : ""),
                                (isColumnShown(rowHelper.getIdxNationalAccountCode(), columns)
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxNationalAccountCode(), columns, idxFixed))
                                : "")
                        ));
                    }
                    if (isColumnShown(rowHelper.getIdxInheritMAPriceList(), columns)) {
                        customer.setInheritMaPriceList("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxInheritMAPriceList(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxRestrictOnMAProducts(), columns)) {
                        customer.setRestrictOnMAProducts("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxRestrictOnMAProducts(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeRepairCog(), columns)) {
                        customer.setChargeRepairCog(rs.getInt(getIdxColumnShown(rowHelper.getIdxChargeRepairCog(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxCompletnessCheckContainer(), columns)) {
                        customer.setCompletnessCheckContainer("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxCompletnessCheckContainer(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxAllocationMethod(), columns)) {
                        customer.setAllocationMethod(rs.getInt(getIdxColumnShown(rowHelper.getIdxAllocationMethod(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxCOGAllowedOnlyPLPC(), columns)) {
                        customer.setCOGAllowedOnlyPLPC("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxCOGAllowedOnlyPLPC(), columns, idxFixed))));
                    }

                    if (isColumnShown(rowHelper.getIdxCustomerRanking(), columns)) {
                        customer.setCustomerRanking(new CustomerRanking(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCustomerRanking(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCocNumber(), columns)) {
                        customer.setCocNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxCocNumber(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxPnNumber(), columns)) {
                        customer.setPnNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxPnNumber(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxCustomerType(), columns)) {
                        customer.setCustomerType(rs.getInt(getIdxColumnShown(rowHelper.getIdxCustomerType(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxOrderingStockRoomCode(), columns)
                            || isColumnShown(rowHelper.getIdxOrderingStockRoomName(), columns)) {
                        customer.setOrderingStockRoom(new StockRoom(0,
                                (isColumnShown(rowHelper.getIdxOrderingStockRoomCode(), columns)
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxOrderingStockRoomCode(), columns, idxFixed))
                                : ""),
                                (isColumnShown(rowHelper.getIdxOrderingStockRoomName(), columns)
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxOrderingStockRoomName(), columns, idxFixed))
                                : "")
                        ));
                    }

                    // Sold-to and bill-to are read only when the isMAL flag is set; otherwise
                    // those columns stay unset even if they are visible.
                    if (isMAL) {

                        if (isColumnShown(rowHelper.getIdxSoldToCustomer(), columns)) {
                            customer.setSoldToCustomer(rs.getString(getIdxColumnShown(rowHelper.getIdxSoldToCustomer(), columns, idxFixed)));
                        }
                        if (isColumnShown(rowHelper.getIdxBillToCustomer(), columns)) {
                            customer.setBillToCustomer(rs.getString(getIdxColumnShown(rowHelper.getIdxBillToCustomer(), columns, idxFixed)));
                        }
                    }

                    // The minimum invoice amount to be reached is read only when its feature flag
                    // is on; getDouble returns 0 for SQL NULL.
                    if (hasMinInvoiceAmntToBeReached && isColumnShown(rowHelper.getIdxMinInvoiceAmountToBeReached(), columns)) {
                        customer.setMinInvoiceAmountToBeReached(rs.getDouble(getIdxColumnShown(rowHelper.getIdxMinInvoiceAmountToBeReached(), columns, idxFixed)));
                    }

                    if (hasInvoicePerActivity && isColumnShown(rowHelper.getIdxSplitInvoicesPerActivity(), columns)) {
                        // Compared case-insensitively, so "y" also counts as true, unlike most
                        // flags here, which need an upper-case "Y".
                        customer.setSplitInvoicesPerActivity("Y".equalsIgnoreCase(rs.getString(getIdxColumnShown(rowHelper.getIdxSplitInvoicesPerActivity(), columns, idxFixed))));
                    }

                    // The billing info object was created for every customer at the start of the
                    // row, so it is always present at this point.
                    if (isColumnShown(rowHelper.getIdxCustomerBillingInfoPaymentTerms(), columns) && customer.getDTOCustomerBillingInfo() != null) {
                        customer.getDTOCustomerBillingInfo().setPaymentTerms(rs.getString(getIdxColumnShown(rowHelper.getIdxCustomerBillingInfoPaymentTerms(), columns, idxFixed)));
                    }

                    if (isColumnShown(rowHelper.getIdxServiceEmplNumber(), columns) || isColumnShown(rowHelper.getIdxServiceEmplName(), columns)) {
                        // One Employee object is shared by the service employee number and name,
                        // so it is created once if either column is selected, before either value
                        // is set.
                        customer.setServiceEmployee(new Employee());
                    }

                    if (isColumnShown(rowHelper.getIdxServiceEmplNumber(), columns)) {
                        customer.getServiceEmployee().setEmployeeNumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxServiceEmplNumber(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxServiceEmplName(), columns)) {
                        customer.getServiceEmployee().setName(rs.getString(getIdxColumnShown(rowHelper.getIdxServiceEmplName(), columns, idxFixed)));
                    }

                    if (isColumnShown(rowHelper.getIdxCRMCustomerNumber(), columns)) {
                        customer.setCrmCustomerNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxCRMCustomerNumber(), columns, idxFixed)));
                    }

                    if (isColumnShown(rowHelper.getIdxTaxExemptCode(), columns)) {
                        customer.setTaxExemptCode(rs.getString(getIdxColumnShown(rowHelper.getIdxTaxExemptCode(), columns, idxFixed)));
                    }

                    if (isColumnShown(rowHelper.getIdxPrintInvoice(), columns)) {
                        // Print invoice is written into the billing info object that was created
                        // earlier in the same row.
                        customer.getDTOCustomerBillingInfo().setPrintInvoice(rs.getInt(getIdxColumnShown(rowHelper.getIdxPrintInvoice(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxConsolidatedInvoiceLayoutCode(), columns) && customer.getDTOCustomerBillingInfo() != null) {
                        customer.getDTOCustomerBillingInfo().setConsolidatedInvoiceLayoutCode(rs.getString(getIdxColumnShown(rowHelper.getIdxConsolidatedInvoiceLayoutCode(), columns, idxFixed)));
                    }

                    // As in the join, this tests whether the sales-employee indexes are defined,
                    // not whether they are visible. When any is defined, both sales employee
                    // fields are set, to an Employee or to null, for every customer.
                    if (hasZipSalesEmpl && (rowHelper.getIdxSalesEmplNumber1() > 0 || rowHelper.getIdxSalesEmplNumber2() > 0
                            || rowHelper.getIdxSalesEmplName1() > 0 || rowHelper.getIdxSalesEmplName2() > 0)) {
                        if (rowHelper.getIdxSalesEmplNumber1() > 0 || rowHelper.getIdxSalesEmplName1() > 0) {
                            // An employee with id -1 is created whenever its number or name index
                            // is defined. For example, if only the name column is selected, the
                            // employee keeps id -1 and gets just the name.
                            customer.setSalesEmployee1(new Employee(-1)); //see below if number shall be set or not
                        } else {
                            customer.setSalesEmployee1(null);
                        }
                        if (customer.getSalesEmployee1() != null && isColumnShown(rowHelper.getIdxSalesEmplNumber1(), columns)) {
                            long empNr = rs.getLong(getIdxColumnShown(rowHelper.getIdxSalesEmplNumber1(), columns, idxFixed));
                            // A selected employee number that is SQL NULL, because the customer
                            // has no such sales employee, sets the whole employee to null. The
                            // name check that follows then sees null and skips the name.
                            if (rs.wasNull()) {
                                customer.setSalesEmployee1(null);
                            } else {
                                customer.getSalesEmployee1().setEmployeeNumber(empNr);
                            }
                        }
                        // The name is read only when the index is defined, the column is selected
                        // and the employee survived the NULL check above.
                        if (rowHelper.getIdxSalesEmplName1() > 0 && isColumnShown(rowHelper.getIdxSalesEmplName1(), columns) && customer.getSalesEmployee1() != null) {
                            customer.getSalesEmployee1().setName(rs.getString(getIdxColumnShown(rowHelper.getIdxSalesEmplName1(), columns, idxFixed)));
                        }

                        // The second sales employee follows the same rules as the first, using the
                        // EMP2 columns.
                        if (rowHelper.getIdxSalesEmplNumber2() > 0 || rowHelper.getIdxSalesEmplName2() > 0) {
                            customer.setSalesEmployee2(new Employee(-1)); //see below if number shall be set or not
                        } else {
                            customer.setSalesEmployee2(null);
                        }
                        if (customer.getSalesEmployee2() != null && isColumnShown(rowHelper.getIdxSalesEmplNumber2(), columns)) {
                            long empNr = rs.getLong(getIdxColumnShown(rowHelper.getIdxSalesEmplNumber2(), columns, idxFixed));
                            if (rs.wasNull()) {
                                customer.setSalesEmployee2(null);
                            } else {
                                customer.getSalesEmployee2().setEmployeeNumber(empNr);
                            }
                        }
                        if (rowHelper.getIdxSalesEmplName2() > 0 && isColumnShown(rowHelper.getIdxSalesEmplName2(), columns) && customer.getSalesEmployee2() != null) {
                            customer.getSalesEmployee2().setName(rs.getString(getIdxColumnShown(rowHelper.getIdxSalesEmplName2(), columns, idxFixed)));
                        }
                    }

                    // Export delivery-note info is read only with its feature flag on and is
                    // compared case-insensitively.
                    if (hasExportDelNoteInfo && isColumnShown(rowHelper.getIdxExportDelNoteInfo(), columns)) {
                        customer.setExportDelNoteInfo("Y".equalsIgnoreCase(rs.getString(getIdxColumnShown(rowHelper.getIdxExportDelNoteInfo(), columns, idxFixed))));
                    }
                    if (hasPrintTransportLabelsInAdv && isColumnShown(rowHelper.getIdxTransportLabel(), columns)) {
                        // The transport label column, CUSTOMER.LABELCOLOR in
                        // getDBColumnNameByIndex, is stored as the label colour.
                        customer.setLabelColor(rs.getString(getIdxColumnShown(rowHelper.getIdxTransportLabel(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDefaultBUDescription(), columns)) {
                        // The default BU code, if one was set through setFieldsOnCustomer, is kept
                        // while the description is added. A new DTOCode is built because the old
                        // one is only read, never changed. Without a selected code, the code stays
                        // null.
                        if (customer.getDTODefaultBU() == null) {
                            customer.setDTODefaultBU(new DTOCode(0, null, null));
                        }
                        customer.setDTODefaultBU(new DTOCode(0, customer.getDTODefaultBU().getCode(), rs.getString(getIdxColumnShown(rowHelper.getIdxDefaultBUDescription(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCommonCustomerNumber(), columns)) {
                        // The common customer is a bare Customer that carries only the number from
                        // the COMMON alias.
                        if (customer.getCommonCustomer() == null) {
                            customer.setCommonCustomer(new Customer());
                        }
                        customer.getCommonCustomer().setNumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxCommonCustomerNumber(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDeliveryTermCode(), columns)) {
                        // Code and description both go into one DeliveryTerm object; whichever is
                        // processed first creates it.
                        if (customer.getDeliveryTerm() == null) {
                            customer.setDeliveryTerm(new DeliveryTerm());
                        }
                        customer.getDeliveryTerm().setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliveryTermCode(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDeliveryTermDesc(), columns)) {
                        if (customer.getDeliveryTerm() == null) {
                            customer.setDeliveryTerm(new DeliveryTerm());
                        }
                        customer.getDeliveryTerm().setDescriptionUserLang(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliveryTermDesc(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowPartialInvoicing(), columns)) {
                        customer.setAllowPartialInvoicing("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowPartialInvoicing(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxTransportArticleCode(), columns)) {
                        TransportArticle tr = null;
                        // The code and description columns both write into the first
                        // TransportArticle of the list, creating a one-element list when there is
                        // none, so they end up on the same object.
                        if (customer.getTransportArticles() != null && !customer.getTransportArticles().isEmpty()) {
                            tr = (TransportArticle) customer.getTransportArticles().get(0);
                        } else {
                            customer.setTransportArticles(new ArrayList(1));
                            tr = new TransportArticle();
                            customer.getTransportArticles().add(tr);
                        }
                        tr.setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxTransportArticleCode(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxTransportArticleDesc(), columns)) {
                        TransportArticle tr = null;
                        if (customer.getTransportArticles() != null && !customer.getTransportArticles().isEmpty()) {
                            tr = (TransportArticle) customer.getTransportArticles().get(0);
                        } else {
                            customer.setTransportArticles(new ArrayList(1));
                            tr = new TransportArticle();
                            customer.getTransportArticles().add(tr);
                        }
                        tr.setDescriptionUserLang(rs.getString(getIdxColumnShown(rowHelper.getIdxTransportArticleDesc(), columns, idxFixed)));
                    }
                    // Writes the invoice frequency id column into the InvoiceFrequency number
                    // field as an int, next to the DTONumber set earlier; the description below
                    // goes into the same object.
                    if (isColumnShown(rowHelper.getIdxInvoiceFrequencyId(), columns)) {
                        if (customer.getInvoiceFrequency() == null) {
                            customer.setInvoiceFrequency(new InvoiceFrequency());
                        }
                        customer.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(getIdxColumnShown(rowHelper.getIdxInvoiceFrequencyId(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxInvoiceFrequencyDesc(), columns)) {
                        if (customer.getInvoiceFrequency() == null) {
                            customer.setInvoiceFrequency(new InvoiceFrequency());
                        }
                        customer.getInvoiceFrequency().setCustLanguageDescription(rs.getString(getIdxColumnShown(rowHelper.getIdxInvoiceFrequencyDesc(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDeliverySchemeCode(), columns)) {
                        DeliveryScheme ds = null;
                        // Delivery scheme code and description share the first DeliveryScheme of
                        // the list in the same way as the transport article. The SQL expression
                        // may yield "<multiple>" or NULL rather than a real code.
                        if (customer.getAllDeliverySchemes() != null && !customer.getAllDeliverySchemes().isEmpty()) {
                            ds = (DeliveryScheme) customer.getAllDeliverySchemes().get(0);
                        } else {
                            customer.setAllDeliverySchemes(new ArrayList(1));
                            ds = new DeliveryScheme();
                            customer.getAllDeliverySchemes().add(ds);
                        }
                        ds.setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliverySchemeCode(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxDeliverySchemeDesc(), columns)) {
                        DeliveryScheme ds = null;
                        if (customer.getAllDeliverySchemes() != null && !customer.getAllDeliverySchemes().isEmpty()) {
                            ds = (DeliveryScheme) customer.getAllDeliverySchemes().get(0);
                        } else {
                            customer.setAllDeliverySchemes(new ArrayList(1));
                            ds = new DeliveryScheme();
                            customer.getAllDeliverySchemes().add(ds);
                        }
                        ds.setDescriptionUserLang(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliverySchemeDesc(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxAutoApproveWebWorkOrder(), columns)) {
                        // Reuses the internet options object built for the ordering flags when
                        // there is one, so setting the auto-approve value does not replace those
                        // flags.
                        CustomerInternetOptions cio = customer.getCustomerInternetOptions();
                        if (cio == null) {
                            cio = new CustomerInternetOptions();
                        }
                        cio.setAutoApproveWebWorkOrder(rs.getInt(getIdxColumnShown(rowHelper.getIdxAutoApproveWebWorkOrder(), columns, idxFixed)));
                        customer.setCustomerInternetOptions(cio);
                    }
                    if (isColumnShown(rowHelper.getIdxMainOrderCutoffDate(), columns)) {
                        customer.setMainOrderCutOffDate(rs.getDate(getIdxColumnShown(rowHelper.getIdxMainOrderCutoffDate(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxMainOrderExpectedDeliveryDate(), columns)) {
                        customer.setMainOrderExpectedDeliveryDate(rs.getDate(getIdxColumnShown(rowHelper.getIdxMainOrderExpectedDeliveryDate(), columns, idxFixed)));
                    }

                    if (isAMM && isColumnShown(rowHelper.getIdxTargetAccount(), columns)) {
                        customer.setTargetAccount("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxTargetAccount(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxMainLockerCustomerType(), columns)) {
                        customer.setMainCustomerType(rs.getInt(getIdxColumnShown(rowHelper.getIdxMainLockerCustomerType(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxSortCustomer(), columns)) {
                        // The sort customer is read as an int and widened to long. It is set only
                        // when the subquery found a number; SQL NULL leaves it unset.
                        long sortID = rs.getInt(getIdxColumnShown(rowHelper.getIdxSortCustomer(), columns, idxFixed));
                        if (!rs.wasNull()) {
                            customer.setSortCustomer(new Customer());
                            customer.getSortCustomer().setNumber(sortID);
                        }
                    }
                    if (isColumnShown(rowHelper.getIdxCertificate(), columns)) {
                        customer.setCertificate(rs.getString(getIdxColumnShown(rowHelper.getIdxCertificate(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxCertifRecDate(), columns)) {
                        customer.setCertifRecDate(rs.getDate(getIdxColumnShown(rowHelper.getIdxCertifRecDate(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowChargeReturnRent(), columns)) {
                        // The allow-charge flags for return rent and minimum rent are read as
                        // bytes, not "Y"/"N" strings.
                        customer.setAllowChargeReturnRent(rs.getByte(getIdxColumnShown(rowHelper.getIdxAllowChargeReturnRent(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxReturnRentWeeks(), columns)) {
                        customer.setReturnRentWeeks(rs.getInt(getIdxColumnShown(rowHelper.getIdxReturnRentWeeks(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowChargeMinRent(), columns)) {
                        customer.setAllowChargeMinRent(rs.getByte(getIdxColumnShown(rowHelper.getIdxAllowChargeMinRent(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxMinRentWeeks(), columns)) {
                        customer.setMinRentWeeks(rs.getInt(getIdxColumnShown(rowHelper.getIdxMinRentWeeks(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxPrewashforgarments(), columns)) {
                        customer.setPreWashForGarments(rs.getInt(getIdxColumnShown(rowHelper.getIdxPrewashforgarments(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxLossChargeDays(), columns)) {
                        customer.setChargeLossUniquePoolDays(rs.getInt(getIdxColumnShown(rowHelper.getIdxLossChargeDays(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxLossChargeGraceSchemeCodes(), columns)) {
                        if (customer.getLossGraceScheme() == null) {
                            customer.setLossGraceScheme(new LossGraceScheme());
                        }
                        customer.getLossGraceScheme().setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxLossChargeGraceSchemeCodes(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxLossChargeGraceSchemeDescription(), columns)) {
                        customer.setLossGraceSchemeCurrentLanguageDesc(rs.getString(getIdxColumnShown(rowHelper.getIdxLossChargeGraceSchemeDescription(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxLossChargeTrigger(), columns)) {
                        customer.setLossChargeTrigger(rs.getInt(getIdxColumnShown(rowHelper.getIdxLossChargeTrigger(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxChargeLossForPool(), columns)) {
                        customer.setChargeLossForPoolItems(rs.getInt(getIdxColumnShown(rowHelper.getIdxChargeLossForPool(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxBonusPaidTo(), columns)) {
                        customer.setBonusPaidTo(rs.getInt(getIdxColumnShown(rowHelper.getIdxBonusPaidTo(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxBonusCustomerID(), columns)) {
                        // The bonus customer carries only the id read from BONUSCUSTOMER_ID;
                        // getLong returns 0 for SQL NULL.
                        Customer bonusCustomer = new Customer(rs.getLong(getIdxColumnShown(rowHelper.getIdxBonusCustomerID(), columns, idxFixed)));
                        customer.setBonusCustomer(bonusCustomer);
                    }

                    if (isColumnShown(rowHelper.getIdxOtherCustomer(), columns)) {
                        Customer otherCustomer = new Customer(rs.getLong(getIdxColumnShown(rowHelper.getIdxOtherCustomer(), columns, idxFixed)));
                        // A positive other-customer id is replaced by the result of
                        // getCustomerMinimalInfo. This runs one extra lookup for each such row; an
                        // id of 0, from SQL NULL, keeps the bare Customer.
                        if (otherCustomer.getID() > 0) {
                            otherCustomer = pdCustomer.getCustomerMinimalInfo(otherCustomer.getID());
                        }
                        customer.setOtherCustomer(otherCustomer);
                    }
                    if (isColumnShown(rowHelper.getIdxSecondLanguage(), columns)) {
                        // A NULL second language, meaning no matching LANGUAGES row, leaves it
                        // null; otherwise a Language carrying only the code is set.
                        String langCode = rs.getString(getIdxColumnShown(rowHelper.getIdxSecondLanguage(), columns, idxFixed));
                        if (rs.wasNull()) {
                            customer.setSecondLanguage(null);
                        } else {
                            Language lang = new Language();
                            lang.setCode(langCode);
                            customer.setSecondLanguage(lang);
                        }
                    }

                    if (isColumnShown(rowHelper.getIdxEdiInfoCode(), columns)
                            || isColumnShown(rowHelper.getIdxEdiInfoDescription(), columns)) {
                        // The EDIInfo gets id -1 because no EDI info id is selected; the part that
                        // is not selected is "".
                        customer.setEdiInfo(new EDIInfo(-1,
                                (isColumnShown(rowHelper.getIdxEdiInfoCode(), columns))
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxEdiInfoCode(), columns, idxFixed))
                                : "",
                                (isColumnShown(rowHelper.getIdxEdiInfoDescription(), columns))
                                ? rs.getString(getIdxColumnShown(rowHelper.getIdxEdiInfoDescription(), columns, idxFixed))
                                : ""));
                    }

                    // Every customer ends up with an EDIInfo, at least a placeholder with id -1,
                    // so the identifier setters below can always call getEdiInfo() without a null
                    // check.
                    if (customer.getEdiInfo() == null) {
                        customer.setEdiInfo(new EDIInfo(-1));
                    }

                    if (isColumnShown(rowHelper.getIdxIdentifier1(), columns)) {
                        customer.getEdiInfo().setIdentifier1(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier1(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxIdentifier2(), columns)) {
                        customer.getEdiInfo().setIdentifier2(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier2(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxIdentifier3(), columns)) {
                        customer.getEdiInfo().setIdentifier3(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier3(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxIdentifier4(), columns)) {
                        customer.getEdiInfo().setIdentifier4(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier4(), columns, idxFixed)));
                    }

                    if (isColumnShown(rowHelper.getIdxEdiValue1(), columns)) {
                        customer.setEdiValue1(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue1(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxEdiValue2(), columns)) {
                        customer.setEdiValue2(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue2(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxEdiValue3(), columns)) {
                        customer.setEdiValue3(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue3(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxEdiValue4(), columns)) {
                        customer.setEdiValue4(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue4(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxSubcontractor(), columns)) {
                        // The subcontractor value is read as text and parsed. A NULL or
                        // non-numeric value throws from Integer.parseInt, which ends the row loop
                        // through the generic catch.
                        customer.setSubcontractor(Integer.parseInt(rs.getString(getIdxColumnShown(rowHelper.getIdxSubcontractor(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxSubcontractPartnerCode(), columns)) {
                        // The code and name both write into one Competitor with id -1, which is
                        // created by whichever of the two comes first.
                        if (customer.getSubcontractPartner() == null) {
                            customer.setSubcontractPartner(new Competitor(-1));
                        }
                        customer.getSubcontractPartner().setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxSubcontractPartnerCode(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxSubcontractPartnerName(), columns)) {
                        if (customer.getSubcontractPartner() == null) {
                            customer.setSubcontractPartner(new Competitor(-1));
                        }
                        customer.getSubcontractPartner().setDescription(rs.getString(getIdxColumnShown(rowHelper.getIdxSubcontractPartnerName(), columns, idxFixed)));
                    }
                    if (isColumnShown(rowHelper.getIdxReceiveFromLaundryScan(), columns)) {
                        customer.setReceiveFromLaundryScan("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxReceiveFromLaundryScan(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxSendToLaundryScan(), columns)) {
                        customer.setSendToLaundryScan("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxSendToLaundryScan(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxAllowRecalcPlannedData(), columns)) {
                        customer.setAllowRecalcPlannedData(rs.getInt(getIdxColumnShown(rowHelper.getIdxAllowRecalcPlannedData(), columns, idxFixed)));
                    }

                    if (isColumnShown(rowHelper.getIdxFullPaymentOnDelivery(), columns) && customer.getDTOCustomerBillingInfo() != null) {
                        // Full payment on delivery is stored on the billing info object and is
                        // true only for "Y".
                        customer.getDTOCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxFullPaymentOnDelivery(), columns, idxFixed))));
                    }
                    if (isColumnShown(rowHelper.getIdxCustomGarmentCharge(), columns)) {
                        customer.setCustomGarmentCharge("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxCustomGarmentCharge(), columns, idxFixed))));
                    }

                    if (isColumnShown(rowHelper.getIdxEmailConsolidatedInvoice(), columns) && customer.getDTOCustomerBillingInfo() != null) {
                        // The e-mail consolidated invoice value is numeric; only 1 counts as true,
                        // and 0 or SQL NULL gives false.
                        customer.getDTOCustomerBillingInfo().setEmailConsolidatedInvoice(rs.getInt(getIdxColumnShown(rowHelper.getIdxEmailConsolidatedInvoice(), columns, idxFixed)) == 1);
                    }

                    if (isColumnShown(rowHelper.getIdxDefaultInvoiceBUDescription(), columns)) {
                        // Same pattern as the default BU: an existing invoice BU code from
                        // setFieldsOnCustomer is kept and the description is added in a new
                        // DTOCode.
                        if (customer.getDTODefaultInvoiceBU() == null) {
                            customer.setDTODefaultInvoiceBU(new DTOCode(0, null, null));
                        }
                        customer.setDTODefaultInvoiceBU(new DTOCode(0, customer.getDTODefaultInvoiceBU().getCode(), rs.getString(getIdxColumnShown(rowHelper.getIdxDefaultInvoiceBUDescription(), columns, idxFixed))));
                    }

                    if (isColumnShown(rowHelper.getIdxDefaultProcessingBUDescription(), columns)) {
                        // The processing BU description is stored on the internal BU DTO, keeping
                        // any code already set.
                        if (customer.getDtoInternalBU() == null) {
                            customer.setDtoInternalBU(new DTOCode(0, null, null));
                        }
                        customer.setDtoInternalBU(new DTOCode(0, customer.getDtoInternalBU().getCode(), rs.getString(getIdxColumnShown(rowHelper.getIdxDefaultProcessingBUDescription(), columns, idxFixed))));
                    }

                    if (isColumnShown(rowHelper.getIdxRouteStopCode(), columns)) {
                        customer.setRouteStopCode(rs.getString(getIdxColumnShown(rowHelper.getIdxRouteStopCode(), columns, idxFixed)));
                        // For each row with this column, countRouteStopCode runs a separate count.
                        // With more than one route stop, the single code returned by the SQL is
                        // replaced by the text "Multiple"; with one or none, the value read stays.
                        long routeStopCodeCounter = pdCustomer.countRouteStopCode(customer.getID());
                        if (routeStopCodeCounter > 1) {
                            customer.setRouteStopCode("Multiple");
                        }
                    }

                    if (isColumnShown(rowHelper.getIdxDeliverySchemeAndRoute(), columns)) {
                        customer.setDeliverySchemeAndRoute(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliverySchemeAndRoute(), columns, idxFixed)));
                    }

                    // Appends the finished customer; the list keeps the query's row order, minus
                    // the skipped duplicate ids.
                    if (!dataArray.add(customer)) {
                        return dataArray;
                    }
                }
            }

        } catch (SQLException sqlEx) {
            // A SQLException with error code 1722 is passed on as a WarningException carrying the
            // driver message and an empty second argument; all other SQL errors go to the central
            // handler.
            if (sqlEx.getErrorCode() == 1722) {
                throw new WarningException(sqlEx.getMessage(), "");
            } else {
                // Any other exception, such as a NumberFormatException from toIdList or from the
                // subcontractor parse, is also routed to ExceptionHandlerServer.
                ExceptionHandlerServer.handle(sqlEx);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement on every path, including after an exception. The
            // connection stays open because it belongs to the Transaction.
            DbUtils.close(rs, stmt);
        }
        // Reached only when no exception was rethrown. It returns the count or the customers
        // collected, or an empty list if the handlers returned without throwing.
        return dataArray;
    }

    /**
     * Maps a logical column index from the row helper to the SQL expression that selects it. The
     * expression is either a column with one of the aliases joined in dynamicGetCollection, or a
     * scalar subquery or function call. Comparisons run top to bottom and the first match wins, so
     * indexes must be distinct for each column to get its own expression.
     */
    @Override
    public String getDBColumnNameByIndex(int index) {
        // The id check stands on its own before the else-if chain, but since it returns, the
        // effect is the same as being first in the chain.
        if (index == rowHelper.getIdxId()) {
            return "CUSTOMER.CUSTOMER_ID";
        }
        if (index == rowHelper.getIdxNumber()) {
            return "CUSTOMER.CUSTOMERNUMBER";
        } else if (index == rowHelper.getIdxLegalName()) {
            return "CUSTOMER.LEGALNAME";
        } else if (index == rowHelper.getIdxSearchName()) {
            return " CUSTOMER.SEARCHNAME";
        } else if (index == rowHelper.getIdxName()) {
            return "CUSTOMER.NAME";
        } else if (index == rowHelper.getIdxVisitAddressZipCode()) {
            return "ADDRESS.ZIPCODE";
        } else if (index == rowHelper.getIdxVisitAddressCity()) {
            return "ADDRESS.CITY";
        } else if (index == rowHelper.getIdxVisitAddressStreet()) {
            return " ADDRESS.STREET";
        } else if (index == rowHelper.getIdxVisitAddressStreet2()) {
            return " ADDRESS.STREET2";
        } else if (index == rowHelper.getIdxVisitAddressState()) {
            return "  ADDRESS.STATE";
        } else if (index == rowHelper.getIdxPhoneNo()) {
            return "CUSTOMER.PHONENO";
        } else if (index == rowHelper.getIdxFaxNo()) {
            return "CUSTOMER.FAXNO";
            //Additional Selections
        } else if (index == rowHelper.getIdxEMail()) {
            return " CUSTOMER.EMAIL";
        } else if (index == rowHelper.getIdxDateActive()) {
            return " CUSTOMER.DATEACTIVE";
        } else if (index == rowHelper.getIdxDateInactive()) {
            return " CUSTOMER.DATEINACTIVE";
        } else if (index == rowHelper.getIdxSicCode()) {
            return " CUSTOMER.SICCODE";
        } else if (index == rowHelper.getIdxRemark()) {
            return " CUSTOMER.REMARK ";
        } //                List Columns
        else if (index == rowHelper.getIdxOccupancyFromStockCount()) {
            return " CUSTOMER.OCCUPANCYFROMSTOCKCOUNT ";
        } else if (index == rowHelper.getIdxLegacyCustomerNumber()) {
            return " CUSTOMER.LEGACYCUSTOMERNUMBER ";
        } else if (index == rowHelper.getIdxDefaultBUCode()) {
            return " BUSINESSUNIT.CODE ";
        } else if (index == rowHelper.getIdxDebtorNumber()) {
            // A is the CUSTOMER alias joined on DEBTOR_ID, so this returns the debtor's customer
            // number, not the customer's own number.
            return " A.CUSTOMERNUMBER ";
        } else if (index == rowHelper.getIdxUseMasterAccount()) {
            return " CUSTOMER.MASTERACCOUNT ";
        } else if (index == rowHelper.getIdxCustomerBillingInfoPaymentTerms()) {
            // PT is reached through the debtor's billing info, so the payment terms code is that
            // of the debtor account.
            return " PT.CODE ";
        } else if (index == rowHelper.getIdxServiceEmplNumber()) {
            return " SEMP.EMPLOYEENUMBER ";
        } else if (index == rowHelper.getIdxServiceEmplName()) {
            return " SEMP.NAME ";
        } else if (index == rowHelper.getIdxSoldToCustomer()) {
            return "  CUSTOMER.SOLDTOCUSTOMER ";
        } else if (index == rowHelper.getIdxBillToCustomer()) {
            return "  CUSTOMER.BILLTOCUSTOMER";
        } else if (index == rowHelper.getIdxMinInvoiceAmountToBeReached()) {
            return "CUSTOMER.MININVAMOUNTTOBEREACHED";
        } else if (index == rowHelper.getIdxSplitInvoicesPerActivity()) {
            return " CUSTOMER.SPLITINVOICESPERACTIVITY";
        } else if (index == rowHelper.getIdxCustomerType()) {
            return "CUSTOMER.customertype ";
        } else if (index == rowHelper.getIdxOrderingStockRoomCode()) {
            return " STOCKROOM.CODE ";
        } else if (index == rowHelper.getIdxOrderingStockRoomName()) {
            return "  STOCKROOM.NAME ";
        } else if (index == rowHelper.getIdxMasterAccountNumber()) {
            // When CUSTOMER.MASTERACCOUNT is 1 the column yields -1 instead of a number; otherwise
            // it shows the number of the master account customer B. For example, a customer with
            // MASTERACCOUNT 0 and master account number 1200 shows 1200.
            return "  (case (CUSTOMER.MASTERACCOUNT ) when 1 then -1\n"
                    + "                                                                else  B.CUSTOMERNUMBER  end)  ";
        } else if (index == rowHelper.getIdxMarketSegmentCode()) {
            return " MARKETSEGMENT.CODE";
        } else if (index == rowHelper.getIdxSalesAreaCode()) {
            return " SALESAREA.CODE ";
        } else if (index == rowHelper.getIdxCurrencyCode()) {
            return "CURRENCY.CODE ";
        } else if (index == rowHelper.getIdxCountryCode()) {
            return "COUNTRY.CODE ";
        } else if (index == rowHelper.getIdxLanguageCode()) {
            return "LANGUAGES.CODE";
            //Additional Information
        } else if (index == rowHelper.getIdxCommunicationMethodCode()) {
            return " COMMUNICATIONMETHOD.CODE ";
        } else if (index == rowHelper.getIdxSoilCount()) {
            return "CUSTOMER.SOILCOUNT";
        } else if (index == rowHelper.getIdxDeliveryNoteLayoutCode()) {
            // DNL and INVL are the two FORMLAYOUT aliases, for the delivery note and the invoice
            // layout.
            return "DNL.CODE";
        } else if (index == rowHelper.getIdxConsignmentNoteLayoutCode()) {
            // The unaliased FORMLAYOUT is outer-joined on the consignment note layout, so it is
            // the source of the consignment note layout code.
            return " FORMLAYOUT.CODE ";
        } else if (index == rowHelper.getIdxConsignmentNoteLevel()) {
            return " CUSTOMER.consignmentnotelevel ";
        } else if (index == rowHelper.getIdxInternetOrdering()) {
            return " CUSTOMER.INTERNETORDERING";
        } else if (index == rowHelper.getIdxImportOccupancyHHT()) {
            return " CUSTOMER.IMPORTOCCUPANCYHHT";
        } else if (index == rowHelper.getIdxReturnLinen()) {
            return " CUSTOMER.RETURNLINEN";
        } else if (index == rowHelper.getIdxReturnGarments()) {
            return " CUSTOMER.RETURNGARMENTS";
        } else if (index == rowHelper.getIdxCodeGarmentsUniquely()) {
            return " CUSTOMER.CODEGARMENTSUNIQUELY ";
        } else if (index == rowHelper.getIdxLockerManagement()) {
            return " CUSTOMER.LOCKERMANAGEMENT ";
        } else if (index == rowHelper.getIdxUsesGarmentDispenser()) {
            return "  CUSTOMER.USESGARMENTDISPENSER";
        } else if (index == rowHelper.getIdxSwingSuitDelivery()) {
            return "CUSTOMER.SWINGSUITDELIVERY";
        } else if (index == rowHelper.getIdxGarmentRentSpecification()) {
            return "CUSTOMER.GARMENTRENTSPECIFICATION";
        } else if (index == rowHelper.getIdxChargeRepairs()) {
            return " CUSTOMER.CHARGEREPAIRS";
        } else if (index == rowHelper.getIdxDaysNoPrepCharge()) {
            return " CUSTOMER.DAYSNOPREPCHARGE ";
        } else if (index == rowHelper.getIdxDaysSpecialGrade()) {
            return "CUSTOMER.DAYSSPECIALGRADE";
        } else if (index == rowHelper.getIdxFirstDaysGradeCode()) {
            // Q1, Q2 and Q3 are the QUALITYGRADE aliases for the first-days grade, the first-issue
            // grade and the quality grade.
            return "  Q1.CODE ";
        } else if (index == rowHelper.getIdxFirstIssueGradeCode()) {
            return "  Q2.CODE ";
        } else if (index == rowHelper.getIdxQualityGradeCode()) {
            return "  Q3.CODE ";
        } else if (index == rowHelper.getIdxServiceTeamCode()) {
            return " SERVICETEAM.CODE ";
            //Invoicing
        } else if (index == rowHelper.getIdxStandardQtyDefinition()) {
            return "  CUSTOMER.STANDARDQTYDEFINITION ";
        } else if (index == rowHelper.getIdxCorrectShortages()) {
            return "  CUSTOMER.CORRECTSHORTAGES ";
        } else if (index == rowHelper.getIdxCorrectOverDeliveries()) {
            return " CUSTOMER.CORRECTOVERDELIVERIES ";
        } else if (index == rowHelper.getIdxInvoiceLayoutCode()) {
            return "INVL.CODE";
        } else if (index == rowHelper.getIdxInvoiceCopies()) {
            return "  CUSTOMER.INVOICECOPIES ";
        } else if (index == rowHelper.getIdxMinimumInvoiceAmount()) {
            return "CUSTOMER.MINIMUMINVOICEAMOUNT";
        } else if (index == rowHelper.getIdxTaxable()) {
            return "CUSTOMER.TAXABLE";
        } else if (index == rowHelper.getIdxPaymentMethod()) {
            return "CUSTOMER.PAYMENTMETHOD";
        } else if (index == rowHelper.getIdxPaymentType()) {
            return " CUSTOMER.PAYMENTTYPE";
        } else if (index == rowHelper.getIdxStatesName()) {
            return "STATES.NAME ";
        } else if (index == rowHelper.getIdxCountyTaxAuthorityName()) {
            return " COUNTY.NAME";
        } else if (index == rowHelper.getIdxCityTaxAuthorityName()) {
            return "CITY.NAME ";
        } else if (index == rowHelper.getIdxMarkingGarment()) {
            return " CUSTOMER.CUSTOMERMARKINGGARMENT";
        } else if (index == rowHelper.getIdxInvoiceFrequencyId()) {
            return " CUSTOMER.INVOICEFREQUENCY_ID ";
        } else if (index == rowHelper.getIdxCustomersPerCluster()) {
            // Counts the customer's cluster links: with exactly one, the cluster code is shown;
            // with none, NULL; with two or more, the literal '<multiple>'. For example, a customer
            // in clusters A and B shows '<multiple>'.
            return " (case "
                    + "    WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 "
                    + "               WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) )  "
                    + "     THEN (SELECT CC.CODE FROM CUSTOMERCLUSTER CC, CUSTOMERSPERCLUSTER CPC2 "
                    + "               WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CC.CLUSTER_ID = CPC2.CLUSTER_ID) "
                    + "  WHEN   (0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 "
                    + "       WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) then null "
                    + "    ELSE '<multiple>'"
                    + "   END) ";
        } else if (index == rowHelper.getIdxSplitInvoices()) {
            return " CUSTOMER.SPLITINVOICES ";
        } else if (index == rowHelper.getIdxIlnNumber()) {
            return "CUSTOMER.ILNNUMBER";
        } else if (index == rowHelper.getIdxExtraname1()) {
            return " CUSTOMER.EXTRANAME1";
        } else if (index == rowHelper.getIdxExtraname2()) {
            return " CUSTOMER.EXTRANAME2";
        } else if (index == rowHelper.getIdxTaxExemptCode()) {
            return "CUSTOMER.TAXEXEMPTCODE ";
        } else if (index == rowHelper.getIdxRentPeriod()) {
            return " CUSTOMER.RENTPERIOD";
        } else if (index == rowHelper.getIdxVatNumber()) {
            return "  CUSTOMER.VATNUMBER  ";
            //Invoicing
        } else if (index == rowHelper.getIdxDirectInvDeliveries()) {
            return "CUSTOMER.DIRECTINVDELIVERIES";
        } else if (index == rowHelper.getIdxDirectInvCleanWeights()) {
            return "CUSTOMER.DIRECTINVCLEANWEIGHTS";
        } else if (index == rowHelper.getIdxDirectInvSoilWeights()) {
            return "CUSTOMER.DIRECTINVSOILWEIGHTS";
        } else if (index == rowHelper.getIdxDirectInvMinimumAmount()) {
            return "CUSTOMER.DIRECTINVMINIMUMAMOUNT";
        } else if (index == rowHelper.getIdxDirectInvSalesNotes()) {
            return "  CUSTOMER.DIRECTINVSALESNOTES ";
        } else if (index == rowHelper.getIdxCodeLabelLayoutDescription()) {
            return " LABELLAYOUT.DESCRIPTION ";
        } else if (index == rowHelper.getIdxNameLabelLayoutDescription()) {
            return " LABELLAYOUT2.DESCRIPTION  ";
        } else if (index == rowHelper.getIdxAllowPrepChargePerTemplate()) {
            return "CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE";
        } else if (index == rowHelper.getIdxEmblemSpecification()) {
            return "CUSTOMER.EMBLEMSPECIFICATION";
        } else if (index == rowHelper.getIdxAllowNegativeStockCount()) {
            return "  CUSTOMER.ALLOWNEGATIVESTOCKCOUNT";
        } else if (index == rowHelper.getIdxOutScanSort()) {
            return "  CUSTOMER.OUTSCANSORT";
        } else if (index == rowHelper.getIdxChargeWashFirstIssue()) {
            return " CUSTOMER.CHARGEWASHFIRSTISSUE ";
        } else if (index == rowHelper.getIdxAllowAutomaticSales()) {
            return "CUSTOMER.ALLOWAUTOMATICSALES";
        } else if (index == rowHelper.getIdxCustomerRelated()) {
            return "CUSTOMER.CUSTOMERRELATED ";
        } else if (index == rowHelper.getIdxChargeResidualValue()) {
            return " CUSTOMER.CHARGERESIDUALVALUE  ";
        } else if (index == rowHelper.getIdxSystemUserID()) {
            return " CUSTOMER.SYSTEMUSER_ID ";
        } else if (index == rowHelper.getIdxTimestamp()) {
            return " CUSTOMER.TIMESTAMP ";
        } else if (index == rowHelper.getIdxChainCode()) {
            return "CHAIN.CODE";
        } else if (index == rowHelper.getIdxGarmentInsurance()) {
            return " CUSTOMER.GARMENTINSURANCE ";
        } else if (index == rowHelper.getIdxActive()) {
            return " CUSTOMER.ACTIVE ";
        } else if (index == rowHelper.getIdxUsesBundles()) {
            return "CUSTOMER.USESBUNDLES ";
        } else if (index == rowHelper.getIdxScansOnDeliveryNote()) {
            return " CUSTOMER.SCANSONDELIVERYNOTE";
        } else if (index == rowHelper.getIdxAssociationType()) {
            return " CUSTOMER.ASSOCIATIONTYPE ";
        } else if (index == rowHelper.getIdxUseCoverPage()) {
            return " CUSTOMER.USECOVERPAGE ";
        } else if (index == rowHelper.getIdxOrderSalesItems()) {
            return "CUSTOMERINTERNETOPTIONS.ORDERSALESITEMS";
        } else if (index == rowHelper.getIdxOrderGarments()) {
            return "CUSTOMERINTERNETOPTIONS.ORDERGARMENTS";
        } else if (index == rowHelper.getIdxOrderLinen()) {
            return " CUSTOMERINTERNETOPTIONS.ORDERLINEN";
        } else if (index == rowHelper.getIdxMaintainStockLevels()) {
            return " CUSTOMERINTERNETOPTIONS.MAINTAINSTOCKLEVELS";
        } else if (index == rowHelper.getIdxMaintainStdDeliv()) {
            return " CUSTOMERINTERNETOPTIONS.MAINTAINSTDDEL";
        } else if (index == rowHelper.getIdxBulkDelivery()) {
            return "CUSTOMER.BULKPACKING";
        } else if (index == rowHelper.getIdxOwnedContainer()) {
            return "CUSTOMER.OWNEDCONTAINER ";
        } else if (index == rowHelper.getIdxEdiMethod()) {
            return "CUSTOMER.EDIMETHOD";
        } else if (index == rowHelper.getIdxDelnoteForBulkputupItems()) {
            return "  CUSTOMER.delnoteforbulkputupitems ";
        } else if (index == rowHelper.getIdxPasserByCustomer()) {
            return " CUSTOMER.PASSERBYCUSTOMER";
        } else if (index == rowHelper.getIdxMISTurnoverSegmentCode()) {
            return " MISTURNOVERSEGMENT.CODE";
        } else if (index == rowHelper.getIdxDepositStockAllowed()) {
            return " CUSTOMER.DEPOSITSTOCKALLOWED ";
        } else if (index == rowHelper.getIdxSeasonAutoflagAllowed()) {
            return "CUSTOMER.SEASONAUTOFLAGALLOWED";
        } else if (index == rowHelper.getIdxSignatureRequired()) {
            return "CUSTOMER.SIGNATUREREQUIRED";
        } else if (index == rowHelper.getIdxWeeklyMinInvAmount()) {
            return "CUSTOMER.Weeklymininvamount";
        } else if (index == rowHelper.getIdxOutscanconfirmwearerchng()) {
            return " CUSTOMER.outscanconfirmwearerchng";
        } else if (index == rowHelper.getIdxFlatRatedTypeCharge()) {
            return "CUSTOMER.flatratedtypecharge";
        } else if (index == rowHelper.getIdxInscanBasedForecast()) {
            return "customer.inscanbasedforecast";
        } else if (index == rowHelper.getIdxLoadingProgram()) {
            return "customer.loadingprogram";
        } else if (index == rowHelper.getIdxDeliveryNoteWithPrices()) {
            return " CUSTOMER.DELIVERYNOTEWITHPRICES ";
        } else if (index == rowHelper.getIdxAutoLoadPacking()) {
            return "CUSTOMER.AUTOLOADPACKING ";
        } else if (index == rowHelper.getIdxChargePreCharge()) {
            return "CUSTOMER.chargeprecharges";
        } else if (index == rowHelper.getIdxChargeRestockingFee()) {
            return "CUSTOMER.chargerestockingfee";
        } else if (index == rowHelper.getIdxChargeStockCharge()) {
            return "  CUSTOMER.chargestockcharge ";
        } else if (index == rowHelper.getIdxPlantDepartmentCode()) {
            return "PD.CODE";
        } else if (index == rowHelper.getIdxChargeLossCharge()) {
            return "CUSTOMER.CHARGELOSSCHARGE";
        } else if (index == rowHelper.getIdxNationalAccountName()) {
            return "NATIONALACCOUNT.NAME";
        } else if (index == rowHelper.getIdxInheritMAPriceList()) {
            return "CUSTOMER.INHERITMAPRICELIST";
        } else if (index == rowHelper.getIdxRestrictOnMAProducts()) {
            return "CUSTOMER.RESTRICTONMAPRODUCTS";
        } else if (index == rowHelper.getIdxChargeRepairCog()) {
            return "CUSTOMER.CHARGEREPAIRCOG";
        } else if (index == rowHelper.getIdxCompletnessCheckContainer()) {
            return "CUSTOMER.COMPLETNESSCHECKCONTAINER";
        } else if (index == rowHelper.getIdxAllocationMethod()) {
            return "CUSTOMER.ALLOCATIONMETHOD";
        } else if (index == rowHelper.getIdxCOGAllowedOnlyPLPC()) {
            return "CUSTOMER.cogallowedonlyplpc";
        } else if (index == rowHelper.getIdxCustomerRanking()) {
            return " CUSTOMERRANKING.RANKING";
        } else if (index == rowHelper.getIdxCocNumber()) {
            return " CUSTOMER.COCNUMBER ";
        } else if (index == rowHelper.getIdxPnNumber()) {
            return "CUSTOMER.PNNUMBER";
        } else if (index == rowHelper.getIdxWearerGarmentsBudget()) {
            return "CUSTOMER.USEWEARERGARMENTSBUDGET";
        } else if (index == rowHelper.getIdxCustomerBillingInfoConsolidateInvoice()) {
            // The consolidated-invoice flag is already one of the fixed leading columns; this
            // mapping lets it also be chosen as a visible column.
            return "CBI.CONSOLIDATEDINVOICE";
        } else if (index == rowHelper.getIdxChainName()) {
            return "CHAIN.NAME";
        } else if (index == rowHelper.getIdxNationalAccountCode()) {
            return " NATIONALACCOUNT.CODE ";
        } else if (index == rowHelper.getIdxConsolidatedInvoiceLayoutCode()) {
            return "FL.CODE";
        } else if (index == rowHelper.getIdxPrintInvoice()) {
            return " CBI.PRINTINVOICE ";
        } else if (index == rowHelper.getIdxSalesEmplNumber1()) {
            // EMP1 and EMP2 exist only when the sales-employee join was added, which happens
            // whenever the row helper defines any of those four indexes.
            return " EMP1.EMPLOYEENUMBER";
        } else if (index == rowHelper.getIdxSalesEmplName1()) {
            return " EMP1.NAME ";
        } else if (index == rowHelper.getIdxSalesEmplNumber2()) {
            return " EMP2.EMPLOYEENUMBER";
        } else if (index == rowHelper.getIdxSalesEmplName2()) {
            return "EMP2.NAME";
        } else if (index == rowHelper.getIdxExportDelNoteInfo()) {
            return "  CUSTOMER.EXPORTDELNOTEINFO";
        } else if (index == rowHelper.getIdxTransportLabel()) {
            return " CUSTOMER.LABELCOLOR";
        } else if (index == rowHelper.getIdxServiceEmplNumber()) {
            return " SEMP.EMPLOYEENUMBER ";
        } else if (index == rowHelper.getIdxServiceEmplName()) {
            return " SEMP.NAME ";
        } else if (index == rowHelper.getIdxCRMCustomerNumber()) {
            return " CUSTOMER.CRMCUSTOMERNUMBER ";
        } else if (index == rowHelper.getIdxDefaultInvoiceBUCode()) {
            // INVOICEBU is inner-joined on the default invoice business unit.
            return " INVOICEBU.CODE ";
        } else if (index == rowHelper.getIdxDefaultInvoiceBUDescription()) {
            return " INVOICEBU.DESCRIPTION";
        } else if (index == rowHelper.getIdxDefaultProcessingBUCode()) {
            return " PROCESSINGBU.CODE ";
        } else if (index == rowHelper.getIdxDefaultProcessingBUDescription()) {
            return " PROCESSINGBU.DESCRIPTION";
        } else if (index == rowHelper.getIdxConsignmentNoteContactPersonNumber()) {
            // CP is joined through the consignment contact person normally and through every
            // contact person of the customer on the dashboard, so these columns change meaning
            // with isForDashboard.
            return " CP.CONTACTPERSONNUMBER ";
        } else if (index == rowHelper.getIdxConsignmentNoteContactPersonName()) {
            return " CP.NAME ";
        } else if (index == rowHelper.getIdxConsignmentNoteToEmail()) {
            return " CUSTOMER.CONSIGNMENTNOTETOEMAIL";
        } else if (index == rowHelper.getIdxCommonCustomerNumber()) {
            // COMMON is the outer-joined CUSTOMER alias for COMMONCUSTOMER_ID; a customer without
            // one yields NULL.
            return " COMMON.CUSTOMERNUMBER";
        } else if (index == rowHelper.getIdxDefaultBUDescription()) {
            return " BUSINESSUNIT.DESCRIPTION";
        } else if (index == rowHelper.getIdxInternalCalcLOG()) {
            return " CUSTOMER.INTERNALCALCPERCENTAGELOG";
        } else if (index == rowHelper.getIdxInternalCalcCOG()) {
            return " CUSTOMER.INTERNALCALCPERCENTAGECOG";
        } else if (index == rowHelper.getIdxPrintLoadOptimizerDocument()) {
            return " CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT";
        } else if (index == rowHelper.getIdxDeliveryTermCode()) {
            // The delivery term code comes from a scalar subquery, so it needs no join and yields
            // NULL when the customer has no delivery term.
            return " (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID = CUSTOMER.DELIVERYTERM_ID) ";
        } else if (index == rowHelper.getIdxDeliveryTermDesc()) {
            // This subquery has a LANGUAGE_ID placeholder, which dynamicGetCollection fills with
            // the session language when the column is visible and the query is not a count.
            return " (SELECT DTS.DESCRIPTION FROM DELIVERYTERM DT, DELIVERYTERM_DESC DTS "
                    + "WHERE DT.DELIVERYTERM_ID = DTS.DELIVERYTERM_ID AND DTS.LANGUAGE_ID =  ? "
                    + " AND DT.DELIVERYTERM_ID = CUSTOMER.DELIVERYTERM_ID)";
        } else if (index == rowHelper.getIdxAllowPartialInvoicing()) {
            return " CUSTOMER.ALLOWPARTIALINVOICING";
        } else if (index == rowHelper.getIdxTransportArticleCode()) {
            // With exactly one linked transport article its code is shown, with none the bundle's
            // "all_text", and with more than one "multiple_text". Both texts are spliced in as
            // quoted SQL literals, so a single quote inside them would break the statement.
            return " (case "
                    + "    WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE Ct "
                    + "               WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) )  "
                    + "     THEN (SELECT TR.CODE FROM TRANSPORTARTICLE TR, CUSTOMERTRANSPORTARTICLE CT2 "
                    + "               WHERE CT2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND TR.TRANSPORTARTICLE_ID = CT2.TRANSPORTARTICLE_ID) "
                    + "  WHEN   (0 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE CT "
                    + "           WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) then '" + res1.getString("all_text") + "' "
                    + "  ELSE '" + res1.getString("multiple_text") + "'   END) ";
        } else if (index == rowHelper.getIdxTransportArticleDesc()) {
            // Works like the code column, but returns the description in the bound language and
            // the bundle's description-variant texts for none or many.
            return " (case "
                    + "    WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE Ct "
                    + "               WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) )  "
                    + "     THEN (SELECT TRD.DESCRIPTION FROM CUSTOMERTRANSPORTARTICLE CT2, "
                    + "               TRANSPORTARTICLE TR LEFT OUTER JOIN TRANSPORTARTICLE_DESC TRD ON TR.TRANSPORTARTICLE_ID = TRD.TRANSPORTARTICLE_ID "
                    + "               WHERE CT2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND TR.TRANSPORTARTICLE_ID = CT2.TRANSPORTARTICLE_ID AND TRD.LANGUAGE_ID = ?) "
                    + "  WHEN   (0 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE CT "
                    + "           WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) then '" + res1.getString("allDesc_text") + "' "
                    + "  ELSE '" + res1.getString("multipleDesc_text") + "'   END) ";
        } else if (index == rowHelper.getIdxInvoiceFrequencyNumber()) {
            // The invoice frequency number is looked up from the customer's INVOICEFREQUENCY_ID in
            // a scalar subquery aliased "if".
            return " (select if.invoicefrequencynumber from invoicefrequency if where if.invoicefrequency_id = customer.invoicefrequency_id) ";
        } else if (index == rowHelper.getIdxInvoiceFrequencyDesc()) {
            // The description is filtered by a LANGUAGE_ID placeholder that receives the session
            // language id.
            return " (select ifd.description from invoicefrequency_desc ifd where ifd.invoicefrequency_id = customer.invoicefrequency_id and ifd.language_id = ?) ";
        } else if (index == rowHelper.getIdxDeliverySchemeCode()) {
            // With no delivery scheme link the result is NULL. If any linked row has another link
            // of the same customer to a different scheme, the result is '<multiple>'. Otherwise
            // the one scheme's code is returned, with DISTINCT folding repeated links to the same
            // scheme into one row.
            return " (case\n"
                    + "                                  WHEN (0 = (SELECT COUNT(1)\n"
                    + "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
                    + "                                              WHERE CDS.CUSTOMER_ID =\n"
                    + "                                                    CUSTOMER.CUSTOMER_ID)) then\n"
                    + "                                   null\n"
                    + "                                  WHEN (0 < (SELECT COUNT(1)\n"
                    + "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
                    + "                                              WHERE CDS.CUSTOMER_ID =\n"
                    + "                                                    CUSTOMER.CUSTOMER_ID\n"
                    + "                                                AND EXISTS\n"
                    + "                                              (SELECT CDS1.DELIVERYSCHEME_ID\n"
                    + "                                                       FROM CUSTOMERDELIVERYSCHEME CDS1\n"
                    + "                                                      WHERE CDS1.DELIVERYSCHEME_ID <>\n"
                    + "                                                            CDS.DELIVERYSCHEME_ID\n"
                    + "                                                        AND CDS1.CUSTOMER_ID =\n"
                    + "                                                            CDS.CUSTOMER_ID)\n"
                    + "                                             \n"
                    + "                                             )) THEN\n"
                    + "                                   '<multiple>'\n"
                    + "                                  ELSE\n"
                    + "                                   (SELECT DISTINCT DS2.CODE\n"
                    + "                                      FROM DELIVERYSCHEME         DS2,\n"
                    + "                                           CUSTOMERDELIVERYSCHEME CDS2\n"
                    + "                                     WHERE CDS2.CUSTOMER_ID =\n"
                    + "                                           CUSTOMER.CUSTOMER_ID\n"
                    + "                                       AND DS2.DELIVERYSCHEME_ID =\n"
                    + "                                           CDS2.DELIVERYSCHEME_ID)\n"
                    + "                                END) ";
        } else if (index == rowHelper.getIdxDeliverySchemeDesc()) {
            // Uses the same none/multiple rules as the code column; for a single scheme it returns
            // the description in the language bound to the placeholder.
            return " (case\n"
                    + "                                  WHEN (0 = (SELECT COUNT(1)\n"
                    + "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
                    + "                                              WHERE CDS.CUSTOMER_ID =\n"
                    + "                                                    CUSTOMER.CUSTOMER_ID)) then\n"
                    + "                                   null\n"
                    + "                                  WHEN (0 < (SELECT COUNT(1)\n"
                    + "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
                    + "                                              WHERE CDS.CUSTOMER_ID =\n"
                    + "                                                    CUSTOMER.CUSTOMER_ID\n"
                    + "                                                AND EXISTS\n"
                    + "                                              (SELECT CDS1.DELIVERYSCHEME_ID\n"
                    + "                                                       FROM CUSTOMERDELIVERYSCHEME CDS1\n"
                    + "                                                      WHERE CDS1.DELIVERYSCHEME_ID <>\n"
                    + "                                                            CDS.DELIVERYSCHEME_ID\n"
                    + "                                                        AND CDS1.CUSTOMER_ID =\n"
                    + "                                                            CDS.CUSTOMER_ID)\n"
                    + "                                             \n"
                    + "                                             )) THEN\n"
                    + "                                   '<multiple>'\n"
                    + "                                  ELSE\n"
                    + "                                   (SELECT DISTINCT DSD.DESCRIPTION FROM CUSTOMERDELIVERYSCHEME CDS,\n"
                    + "                                     DELIVERYSCHEME DS LEFT OUTER JOIN DELIVERYSCHEME_DESC DSD ON DS.DELIVERYSCHEME_ID = DSD.DELIVERYSCHEME_ID\n"
                    + "                                     WHERE CDS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID AND DSD.LANGUAGE_ID = ?)\n"
                    + "                                   END) ";
        } else if (index == rowHelper.getIdxMainOrderCutoffDate()) {
            return "CUSTOMER.mainordercutoffdate ";
        } else if (index == rowHelper.getIdxMainOrderExpectedDeliveryDate()) {
            return "CUSTOMER.mainorderexpecteddeliverydate";
        } else if (index == rowHelper.getIdxTargetAccount()) {
            return "CUSTOMER.TARGETACCOUNT";
        } else if (index == rowHelper.getIdxMainLockerCustomerType()) {
            return "CUSTOMER.MAINCUSTOMERTYPE";
        } else if (index == rowHelper.getIdxSortCustomer()) {
            // The sort customer number is read through CUSTOMER_LINK using SORTCUSTOMER_ID;
            // dynamicGetCollection treats a NULL result as no sort customer.
            return "(select CU.CUSTOMERNUMBER from CUSTOMER_LINK CU where CU.CUSTOMER_ID = CUSTOMER.SORTCUSTOMER_ID)";
        } else if (index == rowHelper.getIdxCertificate()) {
            return "CUSTOMER.TAXEXEMPTCERTIFICATEDOCUMENT ";
        } else if (index == rowHelper.getIdxCertifRecDate()) {
            return "CUSTOMER.TAXEXEMPTCERTIFICATERECEIVED ";
        } else if (index == rowHelper.getIdxAllowChargeReturnRent()) {
            return "CUSTOMER.ALLOWCHARGERETURNRENT";
        } else if (index == rowHelper.getIdxReturnRentWeeks()) {
            return "CUSTOMER.RETURNRENTWEEKS";
        } else if (index == rowHelper.getIdxAllowChargeMinRent()) {
            return "CUSTOMER.ALLOWCHARGEMINRENT";
        } else if (index == rowHelper.getIdxMinRentWeeks()) {
            return "CUSTOMER.MINRENTWEEKS";
        } else if (index == rowHelper.getIdxAutoApproveWebWorkOrder()) {
            return "CUSTOMERINTERNETOPTIONS.AUTOAPPROVEWEBWORKORDER";
        } else if (index == rowHelper.getIdxPrewashforgarments()) {
            return "CUSTOMER.Prewashforgarments";
        } else if (index == rowHelper.getIdxLossChargeDays()) {
            return "CUSTOMER.CHARGELOSSUNIQUEPOOLDAYS";
        } else if (index == rowHelper.getIdxLossChargeTrigger()) {
            return "CUSTOMER.LOSSCHARGETRIGGER";
        } else if (index == rowHelper.getIdxLossChargeGraceSchemeCodes()) {
            // The loss grace scheme code comes from a scalar subquery on the customer's
            // LOSSGRACESCHEME_ID.
            return " (SELECT LGS.CODE\n"
                    + "  FROM LOSSGRACESCHEME LGS\n"
                    + " WHERE LGS.LOSSGRACESCHEME_ID = CUSTOMER.LOSSGRACESCHEME_ID)";
        } else if (index == rowHelper.getIdxLossChargeGraceSchemeDescription()) {
            // The description needs both scheme tables and a language placeholder, bound to the
            // session language.
            return "(SELECT LGSD.DESCRIPTION\n"
                    + "  FROM LOSSGRACESCHEME LGS, LOSSGRACESCHEME_DESC LGSD\n"
                    + " WHERE CUSTOMER.LOSSGRACESCHEME_ID = LGS.LOSSGRACESCHEME_ID\n"
                    + "   AND LGS.LOSSGRACESCHEME_ID = LGSD.LOSSGRACESCHEME_ID\n"
                    + "   AND LGSD.LANGUAGE_ID = ?)";
        } else if (index == rowHelper.getIdxChargeLossForPool()) {
            return "CUSTOMER.CHARGELOSSFORPOOLITEMS";
        } else if (index == rowHelper.getIdxBonus()) {
            return " CUSTOMER.BONUS";
        } else if (index == rowHelper.getIdxBonusCustomerID()) {
            return " CUSTOMER.BONUSCUSTOMER_ID";
        } else if (index == rowHelper.getIdxBonusInterval()) {
            return " CUSTOMER.BONUSINTERVAL";
        } else if (index == rowHelper.getIdxBonusPaidTo()) {
            return " CUSTOMER.BONUSPAIDTO";
        } else if (index == rowHelper.getIdxBonusPayable()) {
            return " CUSTOMER.BONUSPAYABLE";
        } else if (index == rowHelper.getIdxOtherCustomer()) {
            // Only the raw id is selected; dynamicGetCollection loads the other customer's minimal
            // info for positive ids.
            return " CUSTOMER.OTHERCUSTOMER_ID";
        } else if (index == rowHelper.getIdxSecondLanguage()) {
            // The second language code comes from LANGUAGES by id; it is NULL when no second
            // language is set.
            return " (SELECT L.CODE\n" +
                                    "FROM LANGUAGES L\n" +
                                    "WHERE L.LANGUAGE_ID = CUSTOMER.SECONDLANGUAGE_ID )";
        } else if (index == rowHelper.getIdxEdiInfoCode()) {
            // The EDIINFO alias exists only when the EDI feature flag is on and the EDI info code
            // index is above zero; these expressions assume that join.
            return "EDIINFO.CODE ";
        } else if (index == rowHelper.getIdxEdiInfoDescription()) {
            return "EDIINFO.DESCRIPTION ";
        } else if (index == rowHelper.getIdxIdentifier1()) {
            return "EDIINFO.IDENTIFIER1";
        } else if (index == rowHelper.getIdxIdentifier2()) {
            return "EDIINFO.IDENTIFIER2";
        } else if (index == rowHelper.getIdxIdentifier3()) {
            return "EDIINFO.IDENTIFIER3";
        } else if (index == rowHelper.getIdxIdentifier4()) {
            return "EDIINFO.IDENTIFIER4";
        } else if (index == rowHelper.getIdxEdiValue1()) {
            return "CUSTOMER.EDIVALUE1";
        } else if (index == rowHelper.getIdxEdiValue2()) {
            return "CUSTOMER.EDIVALUE2";
        } else if (index == rowHelper.getIdxEdiValue3()) {
            return "CUSTOMER.EDIVALUE3";
        } else if (index == rowHelper.getIdxEdiValue4()) {
            return "CUSTOMER.EDIVALUE4";
        } else if (index == rowHelper.getIdxSubcontractor()) {
            return "CUSTOMER.SUBCONTRACTOR";
        } else if (index == rowHelper.getIdxReceiveFromLaundryScan()) {
            return "CUSTOMER.RECEIVEFROMLAUNDRYSCAN";
        } else if (index == rowHelper.getIdxSendToLaundryScan()) {
            return "CUSTOMER.SENDTOLAUNDRYSCAN";
        } else if (index == rowHelper.getIdxAllowRecalcPlannedData()) {
            return "CUSTOMER.ALLOWRECALCPLANNEDDATA";
        } else if (index == rowHelper.getIdxSubcontractPartnerCode()) {
            // The COMPETITOR alias backs the subcontract partner columns and is joined under the
            // condition described in dynamicGetCollection, including where-clause filters on these
            // two expressions.
            return "COMPETITOR.CODE";
        } else if (index == rowHelper.getIdxSubcontractPartnerName()) {
            return "COMPETITOR.NAME";
        } else if (index == rowHelper.getIdxFullPaymentOnDelivery()) {
            return "CBI.FULLPAYMENTONDELIVERY";
        } else if (index == rowHelper.getIdxCustomGarmentCharge()) {
            return "CUSTOMER.CUSTOMGARMENTCHARGE";
        } else if (index == rowHelper.getIdxEmailConsolidatedInvoice()) {
            return "CBI.EMAILCONSOLIDATEDINVOICE";
        } else if (index == rowHelper.getIdxRouteStopCode()) {
            // Calls the database function GETROUTESTOPCODE for one of the customer's route stops,
            // with ROWNUM = 1 keeping the subquery to a single row. The reader replaces the value
            // with "Multiple" when the customer has more than one route stop.
            return " (select GETROUTESTOPCODE(ROUTESTOP_ID) from ROUTESTOP rs where rs.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and rownum = 1)";
        } else if (index == rowHelper.getIdxDeliverySchemeAndRoute()) {
            // Delegates the combined delivery scheme and route text to a database function called
            // with the customer id.
            return " getDeliverySchemeAndRouteCode(CUSTOMER.customer_id) ";
        } else if (index == rowHelper.getIdxVisitAddressStreet3()) {
            return " ADDRESS.STREET3";
        } else {
            // An index that matches none of the columns above gets an empty expression rather than
            // null.
            return "";
        }
    }

    /**
     * Lookup by property name is not supported here; only index-based lookup through
     * getDBColumnNameByIndex is.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        return null;
    }

    /**
     * Both row-number override queries are answered by the shared persistenceDelegateHelper rather
     * than by this class.
     */
    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride() {
        return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
    }

    /**
     * Delegates in the same way as the additional-columns override.
     */
    @Override
    public int[][] getDuplicateColumnsByRowNumOverride() {
        return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
    }

    /**
     * Returns the helper that defines the column indexes used by both the SQL and the row reader.
     */
    public CustomerDetailsTableRowHelper getRowHelper() {
        return rowHelper;
    }

    /**
     * Must be called before dynamicGetCollection or getDBColumnNameByIndex. Because the bean is
     * prototype-scoped, this setting belongs to this one instance only.
     */
    public void setRowHelper(CustomerDetailsTableRowHelper rowHelper) {
        this.rowHelper = rowHelper;
    }

}
