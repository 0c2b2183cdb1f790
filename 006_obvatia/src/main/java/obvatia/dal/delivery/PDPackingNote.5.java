package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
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
    private PDCustomer pdCustomer;

    /**
     * Appends one line per violated filter. Column 5 of rs must hold the processing business unit,
     * column 6 the internal one and column 8 the delivery date.
     */
    private void buildErrorMessageByFilters(ResultSet rs, String sqlFilterProcessBUAndInternalBU, Date refDate,
            long filterForProcessingOrInvoiceingBU, long filterForProcessingOrInvoiceingOrInternalBU,
            StringBuilder errorMsg) throws SQLException {
        // The business unit check runs only when the filter string is not empty, and it fails only
        // when the current business unit matches neither the processing nor the internal unit.
        if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
            long realProcessingBusinessUnitID = rs.getLong(5);
            long realInternalBusinessUnitID = rs.getLong(6);
            if (getSession().getCurrentBusinessUnit().getID() != realProcessingBusinessUnitID && getSession().getCurrentBusinessUnit().getID() != realInternalBusinessUnitID) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote15"));
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote16"));
            }
        }
        if (refDate != null) {
            java.sql.Date pnDeliveryDate = rs.getDate(8);
            // Workstation history settings 1 and 2 give different messages for the same condition:
            // the note's delivery date is earlier than refDate.
            if (getSession().getWorkstation().getDelNoteHistoryConsult() == 1 && ABSDateUtils.compareSQLDates(pnDeliveryDate, refDate) < 0) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote18"));
            }
            if (getSession().getWorkstation().getDelNoteHistoryConsult() == 2 && ABSDateUtils.compareSQLDates(pnDeliveryDate, refDate) < 0) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote19"));
            }
        }
        // Any positive filter value adds its message without comparing it to the row.
        if (filterForProcessingOrInvoiceingBU > 0) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote23"));
        }
        if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote24"));
        }
    }

    /**
     * Checks the accepted business units against columns 5, 6 and 7 of rs. An accepted value of 0
     * or less disables that check.
     */
    private void buildErrorMessageByBusinessUnitConditions(List<Object> possibleOrigins, ResultSet rs,
            long acceptedProcessBU, long acceptedInternalProcessingBU, long acceptedInvoiceBU, StringBuilder errorMsg,
            Integer origin) throws SQLException {
        // Origins 0 and 22 are never reported, even when they are absent from possibleOrigins; a
        // null list disables the origin check entirely.
        if (possibleOrigins != null && !possibleOrigins.contains(origin) && 0 != origin
                && 22 != origin) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote14"));
        }
        if (acceptedProcessBU > 0L) {
            long realBusinessUnitID = rs.getLong(5);
            if (acceptedProcessBU != realBusinessUnitID) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote15"));
            }
        }
        if (acceptedInternalProcessingBU > 0L) {
            long realBusinessUnitID = rs.getLong(6);
            if (acceptedInternalProcessingBU != realBusinessUnitID) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote16"));
            }
        }
        if (acceptedInvoiceBU > 0L) {
            long realBusinessUnitID = rs.getLong(7);
            if (acceptedInvoiceBU != realBusinessUnitID) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote17"));
            }
        }
    }

    /**
     * Dispatches on the criterion field name. For the business unit, department and origin checks,
     * operator 1 reports a mismatch and operator 2 reports a match; other operator values add
     * nothing.
     */
    private void setErrorMessageByConditionType(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg,
            String statusDescr, int posToTakeObject, int i) throws SQLException {
        if (sc.getField(i).equals("deliveryDate")) {
            buildErrorMessageForDeliveryDate(sc, rs, errorMsg, posToTakeObject, i);
        } else if (sc.getField(i).equals("code")) {
            buildErrorMessageByStatusCode(sc, rs, errorMsg, statusDescr, posToTakeObject, i);
        } else if (sc.getField(i).equals("processBU")) {
            buildErrorMessageByPackingNoteBu(sc, rs, errorMsg, posToTakeObject, i);
        } else if (sc.getField(i).equals("internalProcessingBU")) {
            // The criterion value must be a Long, otherwise the cast throws ClassCastException; it
            // is narrowed to int before the comparison.
            int wantedBusinessUnitID = ((Long) sc.getValue(i)).intValue();
            long realBusinessUnitID = rs.getLong(posToTakeObject);
            if ((wantedBusinessUnitID != realBusinessUnitID && sc.getRelOperator(i) == 1) || (wantedBusinessUnitID == realBusinessUnitID && sc.getRelOperator(i) == 2)) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote16"));
            }
        } else if (sc.getField(i).equals("plantDepartment")) {
            int wantedID = ((Long) sc.getValue(i)).intValue();
            long realID = rs.getLong(posToTakeObject);
            if ((wantedID != realID && sc.getRelOperator(i) == 1) || (wantedID == realID && sc.getRelOperator(i) == 2)) {
                errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote7"));
            }
        } else if (sc.getField(i).equals("origin")) {
            // Unlike the other id criteria, origin is expected as an Integer.
            int wantedID = ((Integer) sc.getValue(i)).intValue();
            int realID = rs.getInt(posToTakeObject);
            if ((wantedID != realID && sc.getRelOperator(i) == 1) || (wantedID == realID && sc.getRelOperator(i) == 2)) {
                setErrorMessageByPackingNoteOrigin(errorMsg, realID);
            }
        } else {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDProduct13") + " "
                    + getDBColumnByProperty(sc.getField(i) + ":" + rs.getObject(posToTakeObject)));
        }
    }

    private void buildErrorMessageByPackingNoteBu(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg,
            int posToTakeObject, int i) throws SQLException {
        int wantedBusinessUnitID = ((Long) sc.getValue(i)).intValue();
        long realBusinessUnitID = rs.getLong(posToTakeObject);
        if ((wantedBusinessUnitID != realBusinessUnitID && sc.getRelOperator(i) == 1)
                || (wantedBusinessUnitID == realBusinessUnitID && sc.getRelOperator(i) == 2)) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote11"));
        }
    }

    private void buildErrorMessageByStatusCode(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg,
            String statusDescr, int posToTakeObject, int i) throws SQLException {
        String realStatusCode = rs.getString(posToTakeObject);
        // The comparison itself is delegated, so every relational operator it supports applies to
        // status codes.
        if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), realStatusCode)) {
            setErrorMessageByStatus(errorMsg, statusDescr, realStatusCode);
        }
    }

    private void buildErrorMessageForDeliveryDate(SelectionCriteria sc, ResultSet rs, StringBuilder errorMsg,
            int posToTakeObject, int i) throws SQLException {
        java.sql.Date wantedDeliveryDate = (java.sql.Date) sc.getValue(i);
        java.sql.Date realDeliveryDate = rs.getDate(posToTakeObject);
        // Only operator 4 is checked here, and only a real date strictly earlier than the wanted
        // one is reported.
        if (ABSDateUtils.compareSQLDates(realDeliveryDate, wantedDeliveryDate) == -1
                && sc.getRelOperator(i) == 4) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote1") + " "
                    + wantedDeliveryDate);
        }
    }

    /**
     * The status code is compared as text, so "40" and "040" are different codes; any unlisted
     * code falls back to the generic message with statusDescr. A null code throws
     * NullPointerException.
     */
    private void setErrorMessageByStatus(StringBuilder errorMsg, String statusDescr, String realStatusCode) {
        if (realStatusCode.equals("40")) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgWorkOrder14"));
        } else if (realStatusCode.equals("5")) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote2"));
        } else if (realStatusCode.equals("30")) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote3"));
        } else if (realStatusCode.equals("50")) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote4"));
        } else if (realStatusCode.equals("20")) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote5"));
        } else if (realStatusCode.equals("10")) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote6"));
        } else {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgWorkOrder13") + " "
                    + statusDescr);
        }
    }

    /**
     * Any origin not listed falls back to a generic message that includes the numeric value.
     */
    private void setErrorMessageByPackingNoteOrigin(StringBuilder errorMsg, int realID) {
        if (realID == 3) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote8"));
        } else if (realID == 5) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote9"));
        } else if (realID == 6) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote12"));
        } else if (realID == 7) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote13"));
        } else if (realID == 12) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote18"));
        } else if (realID == 4) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote19"));
        } else if (realID == 2) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote20"));
        } else if (realID == 10) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote21"));
        } else if (realID == 11) {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote22"));
        } else {
            errorMsg.append("\n -  " + getResourceBundle().getString("msgPDPackingNote10") + " "
                    + realID);
        }
    }

    /**
     * Reads columns 17 to 36 by fixed position into both objects; the query feeding it must keep
     * that layout.
     */
    public void setPackingNoteInfoAsResultSet(ResultSet rs, Customer customer, PackingNote packingNote)
            throws SQLException {
        // The bulk note id is left untouched on NULL rather than being set to 0.
        long bulkPackingNoteID = rs.getLong(31);
        if (!rs.wasNull()) {
            packingNote.setBulkPackingNoteID(bulkPackingNoteID);
        }
        long reasonCodeID = rs.getLong(17);
        if (!rs.wasNull()) {
            packingNote.setFreeOfChargeReason(new ReasonCode(reasonCodeID));
        }
        customer.setNumber(rs.getLong(18));
        packingNote.setProcessBU(new BusinessUnit(rs.getLong(19)));
        long internalBUID = rs.getLong(20);
        // A NULL internal unit is stored as null, and its code and description in columns 22 and
        // 24 are then skipped.
        if (rs.wasNull()) {
            packingNote.setInternalProcessingBU(null);
        } else {
            packingNote.setInternalProcessingBU(new BusinessUnit(internalBUID));
        }
        packingNote.getProcessBU().setCode(rs.getString(21));
        if (packingNote.getInternalProcessingBU() != null) {
            packingNote.getInternalProcessingBU().setCode(rs.getString(22));
        }
        packingNote.getProcessBU().setDescription(rs.getString(23));
        if (packingNote.getInternalProcessingBU() != null) {
            packingNote.getInternalProcessingBU().setDescription(rs.getString(24));
        }
        packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(25)));
        packingNote.getInvoiceBU().setCode(rs.getString(26));
        packingNote.setConsignmentNoteID(rs.getLong(32));
        packingNote.setConsignmentNoteNr(rs.getLong(33));
        customer.setConsignmentNoteLevel(rs.getInt(34));
        customer.setActive("Y".equals(rs.getString(35)));
        customer.setDateInactive(rs.getDate(36));
    }

    public ArrayList getCollectionForCancel(SelectionCriteria sc, boolean lockRecords) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean hasLoadOptimizer = hasLoadOptimizer();
        try {
            // Column positions are fixed: the loop below reads values by index (1 to 32, plus 33
            // and 34 when the load optimizer columns are added), so inserting or reordering a
            // column here shifts every later read.
            String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP ,A.SEQUENCENUMBER, A.ORIGINALDELIVERYDATE, A.invoicestatus, D.DISTRIBUTIONPOINTNUMBER, C.DEPARTMENT_ID,C.DEPARTMENTNUMBER,B.CUSTOMER_ID,B.CUSTOMERNUMBER,PD.CODE, B.DELIVERYNOTELAYOUT_ID,DEPOT.CODE, A.ORIGIN, A.ROUTECONTROL_ID, A.INPROCESSATWORKSTATION_ID "
                    + (hasLoadOptimizer ? ", B.AutoLoadPacking, B.printloadoptimizerdocument " : " ") +
                    "FROM PACKINGNOTE A  left outer join (ROUTE E left outer join DEPOT on E.DEPOT_ID = DEPOT.DEPOT_ID) on A.ROUTE_ID = E.ROUTE_ID AND E.ACTIVE = 'Y' , CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S,PLANTDEPARTMENT PD WHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID AND A.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID ";
            String sqlWhere = getSQLWhere(sc);
            sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
            // Newest notes come first because the rows are ordered by descending PACKINGNOTE_ID,
            // so callers that take the head of the list get the most recently created note.
            sqlStatement = sqlStatement.concat(" ORDER BY A.PACKINGNOTE_ID DESC ");
            // With lockRecords set, the selected PACKINGNOTE rows stay locked until the
            // surrounding transaction ends, so a caller that cancels the notes can rely on them
            // not changing underneath it.
            if (lockRecords) sqlStatement = sqlStatement + " FOR UPDATE OF A.NOTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when getSQLWhere produced a filter; with no filter the
            // statement has no placeholders to bind.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                PackingNote packingNote = new PackingNote(id);
                long idEmployee = rs.getLong(2);
                // getLong returns 0 for NULL, so wasNull must be checked right after the read and
                // before any other column is fetched.
                if (rs.wasNull()) {
                    packingNote.setEmployee(null);
                } else {
                    packingNote.setEmployee(new Employee(idEmployee));
                }
                packingNote.setNoteNumber(rs.getLong(3));
                packingNote.setProductionDate(rs.getDate(4));
                packingNote.setDeliveryDate(rs.getDate(5));
                packingNote.setRemark(rs.getString(6));
                packingNote.setStatus(new Status(rs.getLong(7)));
                packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(8)));
                packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
                packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(10)));
                packingNote.setTransportArticle(new TransportArticle(rs.getLong(11)));
                packingNote.setProcessBU(new BusinessUnit(rs.getLong(12)));
                packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(13)));
                long idRoute = rs.getLong(14);
                if (rs.wasNull()) {
                    packingNote.setRoute(null);
                } else {
                    packingNote.setRoute(new Route(idRoute));
                }
                packingNote.setCleanReturn("Y".equals(rs.getString(15)));
                packingNote.setDeadline(rs.getTime(16));
                packingNote.setSystemUserID(rs.getLong(17));
                packingNote.setTimestamp(rs.getTimestamp(18));
                packingNote.setSequenceNumber(rs.getByte(19));
                packingNote.setOriginalDate(rs.getDate(20));
                packingNote.setInvoiceStatus(rs.getInt(21));
                packingNote.setOrigin(rs.getInt(30));
                // Column 31 is ROUTECONTROL_ID; wasNull keeps a NULL from turning into a
                // RouteControl with id 0.
                long id31 = rs.getLong(31);
                if (rs.wasNull()) {
                    packingNote.setRouteControl(null);
                } else {
                    packingNote.setRouteControl(new RouteControl(id31));
                }
                packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(22));
                packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(23)));
                packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(24));
                packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(25)));
                packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(26));
                packingNote.getPlantDepartment().setCode(rs.getString(27));
                packingNote.getDistributionPoint().getDepartment().getCustomer().setDeliveryNoteLayout(new FormLayout(rs.getLong(28)));
                // The layout is loaded once per row, so a query returning many notes for the same
                // customer loads that customer's layout repeatedly.
                pdCustomer.loadDeliveryNoteLayout(packingNote.getDistributionPoint().getDepartment().getCustomer());
                // The depot code in column 29 comes from an outer join and is only attached when
                // the note has a route; a missing route leaves the depot unset rather than an
                // empty Depot.
                if (packingNote.getRoute() != null) {
                    packingNote.getRoute().setDepot(new Depot());
                    packingNote.getRoute().getDepot().setCode(rs.getString(29));
                }
                long idWS = rs.getLong(32);
                if (!rs.wasNull()) {
                    packingNote.setInProcessAtWorkStation(new Workstation(idWS));
                }

                // Columns 33 and 34 exist only when hasLoadOptimizer added them to the SELECT, so
                // both must use the same flag taken before the query was built.
                if (hasLoadOptimizer) {
                    if (packingNote.getCustomer() != null) {
                        packingNote.getCustomer().setAutoLoadPacking("Y".equals(rs.getString(33)));
                        packingNote.getCustomer().setPrintLoadOptimizerDocument(rs.getByte(34));
                    }
                    // Lines are loaded eagerly only for customers with automatic load packing
                    // whose document setting equals 1; every other note is returned without its
                    // lines.
                    if (packingNote.getCustomer().isAutoLoadPacking() && packingNote.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        packingNote.setAllPackingNoteLines(genericLoadAll(packingNote.getID(), PackingNoteLine.class));
                    }
                }

                al.add(packingNote);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

}
