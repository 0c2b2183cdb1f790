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
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Implements persistence operations for PackingNote
 * objects.
 *
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    /**
     * Builds and runs the packing note search, returning PackingNote objects, or a single Long
     * when the criteria ask for a count. Some conditions are taken out of sc and turned into
     * hand-written SQL with their own placeholders, so the bind order further down must follow the
     * order in which they are appended here. When a note number search finds nothing, a second
     * query looks up that note and a WarningException carries the reasons.
     */
    public ArrayList getDynamicCollectionForSearchField(SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        boolean oneRecordFound = false;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlFilterProcessBUAndInternalBU = "";//empty
        try {
            con = Transaction.getConnection();

            // The result loop reads these by position, for example 6 is the status description, 13
            // is SCODE, 27 is D.DESCRIPTION and 28 to 30 are the delivery point. Inserting or
            // reordering a column shifts every later index.
            String fixedColumns =
                      "A.PACKINGNOTE_ID, "
                    + "A.NOTENUMBER, "
                    + "A.PRODUCTIONDATE, "
                    + "A.DELIVERYDATE, "
                    + "A.STATUS_ID, "
                    + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID))
                    + ", D.DISTRIBUTIONPOINT_ID, "
                    + "D.DISTRIBUTIONPOINTNUMBER, "
                    + "C.DEPARTMENT_ID, "
                    + "C.DEPARTMENTNUMBER, "
                    + "B.CUSTOMER_ID, "
                    + "B.NAME, "
                    + "S.CODE SCODE, "
                    + "A.ORIGIN, "
                    + "A.REFERENCENUMBER, "
                    + "C.DESCRIPTION CDESCR, "
                    + "A.FREEOFCHARGEREASON_ID, "
                    + "B.CUSTOMERNUMBER, "
                    + "A.PROCESSBUSINESSUNIT_ID, "
                    + "A.INTERNALPROCESSINGBU_ID, "
                    + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBUCODE, "
                    + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBUCODE, "
                    + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID) PROCESSBUDESCR, "
                    + "(SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID) INTERNALBUDESCR, "
                    + "A.INVOICEBUSINESSUNIT_ID, "
                    + "(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID) INTVOICEBU, "
                    + "D.DESCRIPTION, "
                    + "H.DELIVERYPOINT_ID, "
                    + "H.CODE DPCODE, "
                    + "H.DESCRIPTION DPDESCR, "
                    + "A.BULKPACKINGNOTE_ID, "
                    + "A.CONSIGNMENTNOTE_ID, "
                    + "C.CONSIGNMENTNOTENUMBER, "
                    + "B.CONSIGNMENTNOTELEVEL, "
                    + "B.ACTIVE, "
                    + "B.DATEINACTIVE ";

            StringBuilder sqlTables =
                    new StringBuilder(" FROM PACKINGNOTE A left join CONSIGNMENTNOTE  C on C.CONSIGNMENTNOTE_ID = A.CONSIGNMENTNOTE_ID   left outer join EMPLOYEE F on A.EMPLOYEE_ID = F.EMPLOYEE_ID "
                            + ", CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S"
                            + ", DELIVERYPOINT H  "
                    );

            StringBuilder sqlWhereStatement =
                    new StringBuilder(" WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = B.CUSTOMER_ID AND S.STATUS_ID = A.STATUS_ID AND H.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID "
            );


            // One placeholder per status, bound first with setString, so possibleStatuses must
            // hold Strings.
            if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
                sqlWhereStatement.append(" AND " + prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size()));
            }

            // Bound right after the statuses with setInt, so possibleOrigins must hold Integers.
            if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
                sqlWhereStatement.append(" AND " + prepareConditionsForSqlInSplitted("A.ORIGIN", possibleOrigins.size()));
            }

            SelectionCriteria.ConditionObject co1 = null;
            SelectionCriteria.ConditionObject co2 = null;
            co1 = sc.getConditionForField("processBU");
            co2 = sc.getConditionForField("internalProcessingBU");

            // Only when both conditions are present are they merged into one OR filter. They are
            // removed from sc so that getSQLWhere does not emit or bind them a second time. If
            // only one is present it stays in sc.
            if (co1 != null && co2 != null) {
                sqlFilterProcessBUAndInternalBU = " AND ( A.PROCESSBUSINESSUNIT_ID = ? OR  A.INTERNALPROCESSINGBU_ID = ? ) ";
                //this filters  should be skiped from sc
                sc.removeCondition(co1);
                sc.removeCondition(co2);
                sqlWhereStatement.append(sqlFilterProcessBUAndInternalBU);
            }

            long acceptedProcessBU = -1;
            long acceptedInternalProcessingBU = -1;
            long acceptedInvoiceBU = -1;

            java.sql.Date refDate = null;

            SelectionCriteria.ConditionObject co = null;
            co = sc.getConditionForField("filterAcceptedProcessBU");
            // The cast throws if the value is not a Long. A value of 0 or less leaves the
            // condition in sc and adds no filter, but the variable still holds that value.
            if (co != null && ((acceptedProcessBU = (Long) co.getValue()) > 0)) {
                sc.removeCondition(co);
                sqlWhereStatement.append(" AND A.PROCESSBUSINESSUNIT_ID = ? ");
            }

            co = sc.getConditionForField("filterAcceptedInternalProcessingBU");
            if (co != null && ((acceptedInternalProcessingBU = (Long) co.getValue()) > 0)) {
                sc.removeCondition(co);
                sqlWhereStatement.append(" AND A.INTERNALPROCESSINGBU_ID = ? ");
            }

            co = sc.getConditionForField("filterAcceptedInvoiceBU");
            if (co != null && ((acceptedInvoiceBU = (Long) co.getValue()) > 0)) {
                sc.removeCondition(co);
                sqlWhereStatement.append(" AND A.INVOICEBUSINESSUNIT_ID = ? ");
            }

            co = sc.getConditionForField("filterForHistoryConsult");
            if (co != null) {
                refDate = (java.sql.Date) co.getValue();
                sc.removeCondition(co);
                // Notes with status codes 10 or 20 pass only if their delivery date is on or after
                // refDate. Notes with any other status always pass.
                sqlWhereStatement.append(" AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )");
            }

            long filterForProcessingOrInvoiceingBU = -1;
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {

                // The condition is removed even when its value is 0 or less. In that case no
                // filter is added and the variable stays at -1.
                if (((Long) co.getValue()) > 0) {
                    filterForProcessingOrInvoiceingBU = (Long) co.getValue();
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingBU > 0) {
                sqlWhereStatement.append(" AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ");
            }

            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
                // A null value is ignored here, so the filter stays off. The condition is still
                // removed from sc.
                if (co.getValue() != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long) co.getValue();
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                sqlWhereStatement.append(" AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ? ) ");
            }

            Object plantDepartmentId = null;
            co = sc.getConditionForField("plantDepartment");
            if (co != null) {
                // A null plant department is dropped from sc without adding any filter.
                if (co.getValue() != null) {
                    plantDepartmentId = co.getValue();
                    sqlWhereStatement.append(" AND A.PLANTDEPARTMENT_ID = ? ");
                }
                sc.removeCondition(co);
            }

            // The generic conditions come last in the WHERE clause, so their placeholders follow
            // all the hand-built ones.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlWhereStatement = sqlWhereStatement.append(" AND " + sqlWhere);
            }

            // Adds the extra tables and their join conditions for visible columns 12 and 13. These
            // two calls must stay in step.
            addToTables(sc, sqlTables);
            addToWhere(sc, sqlWhereStatement);

            StringBuilder sqlStatement = new StringBuilder();
            sqlStatement.append(sqlTables);
            sqlStatement.append(sqlWhereStatement);

            sqlStatement = sqlStatement.append(" ORDER BY A.NOTENUMBER ");

            // Ordering in sc is cleared before the dynamic SQL is built, leaving ORDER BY
            // A.NOTENUMBER as the only sort.
            sc.setOrderedColumns(null);
            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement.toString(), fixedColumns, "A.PACKINGNOTE_ID", this);

            int i;
            // The cursor is scrollable and read only.
            stmt =
                    con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            //binding variables
            int startBindingPosition = 1;

            //binding status conditions if it's the case
            if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
                for (i = 0; i < possibleStatuses.size(); i++) {

                    stmt.setString(startBindingPosition++, (String) possibleStatuses.get(i));
                }
            }

            //binding origin conditions if it's the case
            if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
                for (i = 0; i < possibleOrigins.size(); i++) {
                    stmt.setInt(startBindingPosition++, (Integer) possibleOrigins.get(i));
                }
            }

            //bindind variables for statement info BU processBU and internal processBU
            startBindingPosition = setParametersForBuInfo(stmt, sqlFilterProcessBUAndInternalBU, acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, refDate, startBindingPosition);

            //binding variables for the processing / invoicing BU filters
            startBindingPosition = setParametersForFiltersForProcessingBu(stmt, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU, startBindingPosition);

            //binding plant department filter if it's the case
            if (plantDepartmentId != null) {
                stmt.setObject(startBindingPosition++, plantDepartmentId);
            }

            //binding variables if it's case
            if (sqlWhere != null) {
                // This runs only when sqlWhere is non-null, which matches the case where its
                // conditions were appended.
                doBindVariables(startBindingPosition, stmt, sc);
            }

            //binding row load variables
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();

            // The fetch size is used only as an initial capacity.
            al = new ArrayList(rs.getFetchSize());
            PackingNote packingNote;

            // In a count select, the first column of the single row is the count.
            if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }

            Customer customer;

            while (rs.next()) {
                long id = rs.getLong(1);//obj.PACKINGNOTE_ID

                packingNote = new PackingNote(id);
                packingNote.setNoteNumber((long) rs.getLong(2));//obj.noteNumber,
                packingNote.setProductionDate((java.sql.Date) rs.getDate(3));//obj.productionDate,
                packingNote.setDeliveryDate((java.sql.Date) rs.getDate(4));//obj.deliveryDate,

                Status status = new Status(rs.getLong(5));//obj.status_id
                // The description comes from the language-specific subselect at column 6, tagged
                // with the session language.
                status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));//obj.status.description
                status.setCode(rs.getString(13));//obj.status.code
                packingNote.setStatus(status);


                DistributionPoint dp = new DistributionPoint((long) rs.getLong(7));//obj.distributionPoint.ID
                dp.setDistributionPointNumber((long) rs.getLong(8));//obj.distributionPoint.distributionPointNumber
                dp.setDescription(rs.getString(27));//obj.distributionPoint.dstributionPointDescription
                Department department = new Department((long) rs.getLong(9));//obj.distributionPoint.department.ID
                department.setNumber(rs.getLong(10));//obj.distributionPoint.department.departmentNumber
                customer = new Customer((long) rs.getLong(11));//obj.distributionPoint.customer.ID
                customer.setName(rs.getString(12));//obj.distributionPoint.customer.customerName

                department.setCustomer(customer);
                dp.setDepartment(department);
                packingNote.setDistributionPoint(dp);
                packingNote.setOrigin((Integer) rs.getInt(14));//obj.origin
                packingNote.setReferenceNumber(rs.getString(15));//obj.referenceNumber

                // The department description comes from C.DESCRIPTION, aliased CDESCR.
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(16));//obj.department.description

                DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(28));
                deliveryPoint.setCode(rs.getString(29));
                deliveryPoint.setDescription(rs.getString(30));
                packingNote.setDeliveryPoint(deliveryPoint);

                setPackingNoteInfoAsResultSet(rs, customer, packingNote);
                al.add(packingNote);
                oneRecordFound = true;
            }

            //check if a search was performed on NoteNumber field and determine the error message

            int noOfCond;
            int saveIndexPackingNoteNumber = 0; //save packingNotenumber index position

            // A second query runs only for an empty result from a search that included an exact
            // note number match. It looks that note up without the status, origin and BU filters,
            // so the message can say which filter excluded it.
            if (!oneRecordFound && sqlWhere != null && (sqlWhere.indexOf("A.NOTENUMBER = ?") >= 0)) {

                StringBuilder errorMsg = new StringBuilder("");

                try {
                    String newSql = "SELECT distinct S.CODE, "
                            + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()))
                            + ", s.factorydescription, A.ORIGIN, A.PROCESSBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, A.INVOICEBUSINESSUNIT_ID, A.DELIVERYDATE ";

                    noOfCond = sc.getNoConditions();

                    StringBuilder result = new StringBuilder("");

                    // Finds where the note number value sits among the conditions in sc and
                    // appends any extra select columns to result.
                    saveIndexPackingNoteNumber = determineIndexOfPackingNoteNumber(sc, noOfCond, saveIndexPackingNoteNumber, result);
                    newSql = newSql + result.toString(); //put resules from result buffer in newSql

                    String newSqlTables =
                            " FROM PACKINGNOTE A, CUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S ";
                    String newSqlWhere =
                            " WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = B.CUSTOMER_ID AND S.STATUS_ID = A.STATUS_ID and "
                            + getDBColumnByProperty("noteNumber") + " = ? ";

                    newSql = newSql + newSqlTables + newSqlWhere;
                    // The first statement is closed before the variable is reused. The finally
                    // block closes only the last one.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql);
                    // The value is taken from sc at the position found above, not from a fixed
                    // index.
                    stmt.setObject(1, sc.getValue(saveIndexPackingNoteNumber));
                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        String statusCode = rs.getString(1);
                        String statusDescr = rs.getString(2);
                        statusDescr = setStatusDescriptionForRs(rs, statusDescr);

                        Integer origin = rs.getInt(4);
                        buildErrorMessageForPossibleStatuses(possibleStatuses, errorMsg, statusCode, statusDescr);

                        buildErrorMessageByBusinessUnitConditions(possibleOrigins, rs, acceptedProcessBU, acceptedInternalProcessingBU, acceptedInvoiceBU, errorMsg, origin);

                        buildErrorMessageByFilters(rs, sqlFilterProcessBUAndInternalBU, refDate, filterForProcessingOrInvoiceingBU, filterForProcessingOrInvoiceingOrInternalBU, errorMsg);

                        setErrorMessageForAllConditionTypes(sc, rs, errorMsg, noOfCond, saveIndexPackingNoteNumber, statusDescr);

                    } else {
                        // No note has this number at all.
                        errorMsg = new StringBuilder("\n - " + getResourceBundle().getString("msgPDCustomer16"));

                    }
                } catch (Exception exx) {
                    // A failure while building the message is handled here, and the warning is
                    // still thrown with whatever was built so far.
                    ExceptionHandlerServer.handle(exx);
                }

                // This is raised only on the empty note number path. Callers get the explanation
                // instead of an empty list.
                throw new WarningException(errorMsg.toString(), "");
            }

        } catch (ProcessCancelledException pce) {
            // a cancelled process returns the records loaded so far
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Any other failure returns null, not a partial list.
            al = null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    private void addToTables(SelectionCriteria sc, StringBuilder sqlTables) {
        ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
        if (visibleColumns.contains(12)) {
            sqlTables.append(", PLANTDEPARTMENT I ");
        }
        if (visibleColumns.contains(13)) {
            sqlTables.append(", TRANSPORTARTICLE J ");
        }

    }

    private void addToWhere(SelectionCriteria sc, StringBuilder sqlWhere) {
        ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
        if (visibleColumns.contains(12)) {
            sqlWhere.append(" AND A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID ");
        }

        if (visibleColumns.contains(13)) {
            sqlWhere.append(" AND A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ");
        }
    }

}
