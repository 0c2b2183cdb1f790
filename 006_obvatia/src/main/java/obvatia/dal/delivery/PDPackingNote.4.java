package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    /**
     * Builds and runs the packing-note search; returns the notes ordered by note number, null
     * after a handled error, and the partly filled list if processing is cancelled. When a search
     * by note number finds nothing, it probes the note again and throws a WarningException listing
     * why it was filtered out.
     */
    @Override
    public List getCollectionForSearchField(SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        List<Object> possibleStatuses = null;
        List<Object> possibleOrigins = null;
        StringBuilder errorMsg = new StringBuilder("");
        long languageID = getSession().getCurrentLanguage().getID();
        // These pseudo-fields are taken out of the criteria here so that getSQLWhere never sees
        // them; they are bound separately as IN lists.
        possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
        possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");
        boolean oneRecordFound = false;
        String sqlFilterProcessBUAndInternalBU = "";
        
        try {
            con = Transaction.getConnection();
            String sqlStatement = "";
            sqlStatement +=
                        "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, "
                                + "A.DELIVERYDATE, A.STATUS_ID, "
                                + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID))
                                + ", D.DISTRIBUTIONPOINT_ID, D.DISTRIBUTIONPOINTNUMBER, "
                                + "DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, "
                                + "B.CUSTOMER_ID, B.NAME, S.CODE, A.ORIGIN, "
                                + "A.REFERENCENUMBER, DEP.DESCRIPTION, A.FREEOFCHARGEREASON_ID, "
                                + "B.CUSTOMERNUMBER, A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, "
                                + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBU, "
                                + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBU, "
                                + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBU, "
                                + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBU, "
                                + "A.INVOICEBUSINESSUNIT_ID, (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID) INTVOICEBU, "
                                + "D.DESCRIPTION, "
                                // delivery point
                                + "H.DELIVERYPOINT_ID, H.CODE, H.DESCRIPTION, "
                                + "A.BULKPACKINGNOTE_ID, "
                                + " A.CONSIGNMENTNOTE_ID, C.CONSIGNMENTNOTENUMBER, B.CONSIGNMENTNOTELEVEL, B.ACTIVE, B.DATEINACTIVE"
                                + " FROM PACKINGNOTE A" 
                                + " left join CONSIGNMENTNOTE  C on C.CONSIGNMENTNOTE_ID = A.CONSIGNMENTNOTE_ID "
                                + " , CUSTOMER B, DEPARTMENT DEP, DISTRIBUTIONPOINT D, STATUS S, "
                                + "DELIVERYPOINT H " + " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND "
                                + "D.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
                                + "DEP.CUSTOMER_ID = B.CUSTOMER_ID AND "
                                + "S.STATUS_ID = A.STATUS_ID AND " + 
                                "H.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID ";

            // The order in which the fragments are appended below must match the order of the
            // binders after prepareStatement: statuses, origins, processBU/internalBU pair,
            // accepted BUs, history date, processing-or-invoicing,
            // processing-or-invoice-or-internal, then the generic where clause. Changing one side
            // without the other shifts every placeholder.
            sqlStatement += buildStatementByStatusAndOrigins(possibleStatuses, possibleOrigins);
            
            SelectionCriteria.ConditionObject co1 = null;
            SelectionCriteria.ConditionObject co2 = null;

            co1 = sc.getConditionForField("processBU");
            co2 = sc.getConditionForField("internalProcessingBU");
            // Both conditions must be present; their own values are not bound, the two
            // placeholders receive the session's current business unit instead.
            if (co1 != null && co2 != null) {
                 sqlFilterProcessBUAndInternalBU = " AND ( A.PROCESSBUSINESSUNIT_ID = ? OR "
                         + " A.INTERNALPROCESSINGBU_ID = ? ) ";
                 // Remove bu conditions
                 sc.removeCondition(co1);
                 sc.removeCondition(co2);
                 // A non-empty sqlFilterProcessBUAndInternalBU is later the signal for
                 // setParametersForBuInfo to bind the two placeholders, so it must stay empty when
                 // this branch is skipped.
                 sqlStatement = sqlStatement.concat(sqlFilterProcessBUAndInternalBU);
             }
            long acceptedProcessBU = -1;
            long acceptedInternalProcessingBU = -1;
            long acceptedInvoiceBU = -1;
            Date refDate = null;
            SelectionCriteria.ConditionObject co = null;
            
            co = sc.getConditionForField("filterAcceptedProcessBU");
            if (co != null) {
                // A value of zero or less leaves the condition in the criteria, so it is then
                // handled by the generic where clause instead of this filter.
                if ((acceptedProcessBU = ((Long) co.getValue()).longValue()) > 0) {
                    sc.removeCondition(co);
                    sqlStatement += " AND A.PROCESSBUSINESSUNIT_ID = ? ";
                }
            }
            co = sc.getConditionForField("filterAcceptedInternalProcessingBU");
            if (co != null) {
                if ((acceptedInternalProcessingBU = ((Long) co.getValue()).longValue()) > 0) {
                    sc.removeCondition(co);
                    sqlStatement += " AND A.INTERNALPROCESSINGBU_ID = ? ";
                }
            }
            co = sc.getConditionForField("filterAcceptedInvoiceBU");
            if (co != null) {
                if ((acceptedInvoiceBU = ((Long) co.getValue()).longValue()) > 0) {
                    sc.removeCondition(co);
                    sqlStatement += " AND A.INVOICEBUSINESSUNIT_ID = ? ";
                }
            }
            
            co = sc.getConditionForField("filterForHistoryConsult");
            if (co != null) {
                    refDate = (Date)co.getValue();
                    sc.removeCondition(co);
                    // Notes whose status code is 10 or 20 are kept only if delivered on or after
                    // the reference date; all other statuses pass regardless of date.
                    sqlStatement += " AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )";
            }
            
            long filterForProcessingOrInvoiceingBU = -1;
            
            filterForProcessingOrInvoiceingBU = getFilterForProcessingOrInvoicingBuValue(sc,
                    filterForProcessingOrInvoiceingBU);
            sqlStatement = buildStatementForFilterForProcessingOrInvoicingBuValue(sqlStatement,
                    filterForProcessingOrInvoiceingBU);
            
            long filterForProcessingOrInvoiceingOrInternalBU = getFilterForProcessingOrInvoiceOrInternalBuValue(sc);
            sqlStatement = buildStatementForFilterForProcessingOrInvoiceOrInternalBuValue(sqlStatement,
                    filterForProcessingOrInvoiceingOrInternalBU);
            
            // The plant department id is appended as a literal, not a placeholder, so it consumes
            // no binding position; a non-numeric value makes Long.parseLong throw and the search
            // returns null.
            sqlStatement = addPlantDepartmentIdConditionToStatement(sc, sqlStatement);

            // Must run after all special conditions are removed, otherwise they would be rendered
            // and bound a second time.
            String sqlWhere = getSQLWhere(sc);
            sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
            sqlStatement += " ORDER BY A.NOTENUMBER ";
            
            // The scroll-insensitive type is needed by nothing in this method itself; rows are
            // only read forward.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            
            int startBindingPosition = 1;
            if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
                for (int i = 0; i < possibleStatuses.size(); i++) {
                    stmt.setString(startBindingPosition++, (String)possibleStatuses.get(i));
                }
            }
            if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
                for (int i = 0; i < possibleOrigins.size(); i++) {
                    stmt.setInt(startBindingPosition++, (Integer)possibleOrigins.get(i));
                }
            }
            
            startBindingPosition = setParametersForBuInfo(stmt, sqlFilterProcessBUAndInternalBU,
                    acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, refDate, startBindingPosition);
            
            startBindingPosition = setParametersForFiltersForProcessingBu(stmt,
                    filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU,
                    startBindingPosition);
            
            doBindVariablesForSearchGetCollection(sc, stmt, sqlWhere, startBindingPosition);

         
            rs = stmt.executeQuery();
            // The fetch size is just a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            // go through all search results
            while (rs.next()) {
                long id = rs.getLong(1);
                PackingNote pn = new PackingNote(id);
                pn.setNoteNumber(rs.getLong(2));
                pn.setProductionDate(rs.getDate(3));
                pn.setDeliveryDate(rs.getDate(4));
                Status status = new Status(rs.getLong(5));
                status.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(6)));
                // Column 13 is S.CODE; the result columns are read by position, so any change to
                // the select list above must renumber these indexes, including the ones read in
                // setPackingNoteInfoAsResultSet.
                status.setCode(rs.getString(13));
                pn.setStatus(status);
                DistributionPoint dp = new DistributionPoint(rs.getLong(7));
                dp.setDistributionPointNumber(rs.getLong(8));
                // Column 27 is D.DESCRIPTION and columns 28 to 30 are the delivery point, after
                // the business unit sub-selects.
                dp.setDescription(rs.getString(27));
                Department dep = new Department(rs.getLong(9));
                dep.setNumber(rs.getLong(10));
                Customer cust = new Customer(rs.getLong(11));
                cust.setName(rs.getString(12));
                dep.setCustomer(cust);
                dp.setDepartment(dep);
                pn.setDistributionPoint(dp);
                pn.setOrigin(rs.getInt(14));
                pn.setReferenceNumber(rs.getString(15));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(16));

                DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(28));
                deliveryPoint.setCode(rs.getString(29));
                deliveryPoint.setDescription(rs.getString(30));
                pn.setDeliveryPoint(deliveryPoint);
                
                setPackingNoteInfoAsResultSet(rs, cust, pn);
                al.add(pn);
                oneRecordFound = true;
            }
            // search by NoteNumber and no record found !
            if (oneRecordFound == false && sqlWhere != null && sqlWhere.indexOf("A.NOTENUMBER = ?") >= 0) {
                try {
                    String newSql = "SELECT distinct S.CODE, "
                            + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS",
                                    String.valueOf(getSession().getCurrentLanguage().getID())) 
                            + ", s.factorydescription"
                            + ", A.ORIGIN, "
                            + "A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, A.INVOICEBUSINESSUNIT_ID, A.DELIVERYDATE ";
                    // The probe selects, after the eight fixed columns, one column per remaining
                    // condition in criteria order, so column 9 onward lines up with conditions
                    // other than the note number; setErrorMessageForAllConditionTypes relies on
                    // that.
                    int noOfCond = sc.getNoConditions();
                    int saveIndexPackingNoteNumber = 0;
                    StringBuilder result = new StringBuilder("");
                    saveIndexPackingNoteNumber = determineIndexOfPackingNoteNumber(sc, noOfCond,
                            saveIndexPackingNoteNumber, result);
                    newSql += result.toString();
                    String newSqlTables =
                            " FROM PACKINGNOTE A, CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S ";
                    String newSqlWhere = " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND "
                            + "D.DEPARTMENT_ID = C.DEPARTMENT_ID AND "
                            + "C.CUSTOMER_ID = B.CUSTOMER_ID AND "
                            + "S.STATUS_ID = A.STATUS_ID and "
                            + getDBColumnByProperty("noteNumber") + " = ? ";
                    newSql = newSql + newSqlTables + newSqlWhere;
                    // The first statement is closed before reuse of the variable; the finally
                    // block then closes only the probe statement and result set.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql);
                    stmt.setObject(1, sc.getValue(saveIndexPackingNoteNumber));
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String statusCode = rs.getString(1);
                        String statusDescr = rs.getString(2);
                        // Falls back to the factory description in column 3 when the language
                        // description is empty.
                        statusDescr = setStatusDescriptionForRs(rs, statusDescr);
                        Integer origin = rs.getInt(4);

                        buildErrorMessageForPossibleStatuses(possibleStatuses, errorMsg, statusCode, statusDescr);
                        buildErrorMessageByBusinessUnitConditions(possibleOrigins, rs,
                                acceptedProcessBU, acceptedInternalProcessingBU,
                                acceptedInvoiceBU, errorMsg, origin);
                        buildErrorMessageByFilters(rs, sqlFilterProcessBUAndInternalBU,
                                refDate, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU,
                                errorMsg);
                        setErrorMessageForAllConditionTypes(sc, rs, errorMsg,
                                noOfCond, saveIndexPackingNoteNumber, statusDescr);
                    } else {
                        errorMsg =
                                new StringBuilder("\n - " + getResourceBundle().getString("msgPDCustomer16"));
                    }
                } catch (Exception exx) {
                    ExceptionHandlerServer.handle(exx);
                }
                // Thrown inside the outer try, so it reaches the generic catch, which hands it to
                // the exception handler and returns null.
                throw new WarningException(errorMsg.toString(), "");
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return (List)al;
    }
    
    public void doBindVariablesForSearchGetCollection(SelectionCriteria sc,
            PreparedStatement stmt, String sqlWhere, int startBindingPosition)
            throws SQLException {
        if (sqlWhere != null) {
            doBindVariables(startBindingPosition, stmt, sc);
        }
    }

    public String setStatusDescriptionForRs(ResultSet rs, String statusDescr)
            throws SQLException {
        // A blank or whitespace-only description counts as missing.
        if (statusDescr == null || "".equals(statusDescr.trim())) {
            statusDescr = rs.getString(3);
        }
        return statusDescr;
    }
    private void buildErrorMessageForPossibleStatuses(List<Object> possibleStatuses, StringBuilder errorMsg,
            String statusCode, String statusDescr) {
        // Status selection is not possible
        if ((possibleStatuses != null) && (!possibleStatuses.contains(statusCode))) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgWorkOrder13") +
                    " " + statusDescr);
        }
    }

    /**
     * Returns the index of the noteNumber condition, or the passed-in default when none exists,
     * and appends a column for every other condition to result. With conditions [customer,
     * noteNumber, status] it returns 1 and appends two columns.
     */
    public int determineIndexOfPackingNoteNumber(SelectionCriteria sc,
            int noOfCond, int saveIndexPackingNoteNumber, StringBuilder result) {
        for (int i = 0; i < noOfCond; i++) {
            if (sc.getField(i).equals("noteNumber")) {
                saveIndexPackingNoteNumber = i;
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(result,
                        new String[] { ", "
                        + getDBColumnByProperty(sc.getField(i)) });
            }
        }
        return saveIndexPackingNoteNumber;
    }

    private String addSqlWhereToStatement(String sqlStatement, String sqlWhere) {
        if (sqlWhere != null) {
            // sqlWhere is appended after the WHERE joins, so it always needs a leading AND.
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        return sqlStatement;
    }
    
    private String buildStatementForFilterForProcessingOrInvoiceOrInternalBuValue(String sqlStatement,
            long filterForProcessingOrInvoiceingOrInternalBU) {
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            sqlStatement +=
                     " AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ? ) ";
        }
        return sqlStatement;
    }

    public long getFilterForProcessingOrInvoiceOrInternalBuValue(SelectionCriteria sc) {
        long filterForProcessingOrInvoiceingOrInternalBU = -1;
        SelectionCriteria.ConditionObject co;
        // Unlike the other filters, this one is removed even when its value is null, and a
        // non-positive value is removed without adding any SQL.
        co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
        if (co != null) {
            if (co.getValue() != null) {
                filterForProcessingOrInvoiceingOrInternalBU = (Long) co.getValue();
            }
            sc.removeCondition(co);
        }
        return filterForProcessingOrInvoiceingOrInternalBU;
    }
    
    private String buildStatementForFilterForProcessingOrInvoicingBuValue(String sqlStatement,
            long filterForProcessingOrInvoiceingBU) {
        if (filterForProcessingOrInvoiceingBU > 0) {
            // Both placeholders receive the same business unit id; see
            // setParametersForFiltersForProcessingBu.
            sqlStatement += " AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
        }
        return sqlStatement;
    }

    private String buildStatementByStatusAndOrigins(List<Object> possibleStatuses, List<Object> possibleOrigins) {
        String sqlStatement = "";
        if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
            sqlStatement = " AND " + prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size());
        }
        
        if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
            sqlStatement += " AND " + prepareConditionsForSqlInSplitted("A.ORIGIN", possibleOrigins.size());
        }
        return sqlStatement;
    }
    
    public long getFilterForProcessingOrInvoicingBuValue(SelectionCriteria sc,
            long filterForProcessingOrInvoiceingBU) {
        SelectionCriteria.ConditionObject co;
        co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
        if (co != null) {
            // Throws a NullPointerException if the condition holds a null value; a non-positive
            // value is removed without effect.
            if (((Long) co.getValue()).longValue() > 0) {
                filterForProcessingOrInvoiceingBU = ((Long) co.getValue()).longValue();
            }
            sc.removeCondition(co);
        }
        return filterForProcessingOrInvoiceingBU;
    }
    
    /**
     * Binds the same id twice or three times to match the OR clauses built earlier; returns the
     * next free position.
     */
    public int setParametersForFiltersForProcessingBu(PreparedStatement stmt,
            long filterForProcessingOrInvoiceingBU, long filterForProcessingOrInvoiceingOrInternalBU,
            int startBindingPosition) throws SQLException {
        if (filterForProcessingOrInvoiceingBU > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBU);
        }
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBU);
        }
        return startBindingPosition;
    }

    public void setErrorMessageForAllConditionTypes(SelectionCriteria sc, ResultSet rs,
            StringBuilder errorMsg, int noOfCond, int saveIndexPackingNoteNumber,
            String statusDescr) throws SQLException {
        // Determine which condition is wrong
        // calculate column no for rs
        int posToTakeObject = 9;
        for (int i = 0; i < noOfCond; i++) {
            if (i != saveIndexPackingNoteNumber) {
                setErrorMessageByConditionType(sc, rs, errorMsg,
                        statusDescr, posToTakeObject, i);
                posToTakeObject++;
            }
        }
    }

    /**
     * Binds in the same order the clauses were appended in getCollectionForSearchField and returns
     * the next free position. A zero or negative accepted id binds nothing, matching the clause
     * being left out.
     */
    public int setParametersForBuInfo(PreparedStatement stmt, String sqlFilterProcessBUAndInternalBU,
            long acceptedProcessBU, long acceptedInternalProcessingBU, long acceptedInvoiceBU,
            Date refDate, int startBindingPosition) throws SQLException {
        if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
            stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(startBindingPosition++, getSession().getCurrentBusinessUnit().getID());
        }
        
        if (acceptedProcessBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedProcessBU);
        }
        if (acceptedInternalProcessingBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedInternalProcessingBU);
        }

        if (acceptedInvoiceBU > 0) {
            stmt.setLong(startBindingPosition++, acceptedInvoiceBU);
        }
        if (refDate != null) {
            stmt.setDate(startBindingPosition++, refDate);
        }
        return startBindingPosition;
    }

    public String addPlantDepartmentIdConditionToStatement(SelectionCriteria sc,
            String sqlStatement) {
        SelectionCriteria.ConditionObject co;
        co = sc.getConditionForField("plantDepartment");
        if (co != null) {
            if (co.getValue() != null) {
                long plantDepartmentId = Long.parseLong(String.valueOf(co.getValue()).trim());
                sqlStatement = sqlStatement + " AND A.PLANTDEPARTMENT_ID = " + plantDepartmentId;
            }
            sc.removeCondition(co);
        }
        return sqlStatement;
    }
}
