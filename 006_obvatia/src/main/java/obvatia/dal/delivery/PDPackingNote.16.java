package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private PDWEBUserCustomer pdWebUserCustomer;
    private PDBusinessUnit pdBusinessUnit;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns the customer's packing notes with status code 30 for the web view, newest note
     * number first. Notes of origin 7 and notes hidden from the invoice appendix are excluded.
     * Returns null if an error was handled.
     */
    public ArrayList<PackingNote> getPackingNotesForWeb(SelectionCriteria sc, long webUserID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            List<Long> departmentIDsForWebUserAndCustomer = pdWebUserCustomer.getIDsOfDepartmentsForWebUserAndCustomer(webUserID, customerID);

            String invHeadNo = null;
            int relOperator = -1;

            String sqlStatement = "select a.notenumber,\n" +
                    "       a.deliverydate,\n" +
                    "       a.origin,\n" +
                    "       (select count(pnc.packingnote_id)\n" +
                    "          from packingnotecontainer pnc\n" +
                    "         where pnc.packingnote_id = a.packingnote_id),\n" +
                    "       a.numberofcolli,\n" +
                    "       (select sum(pnc.grossweight - pnc.tareweight)\n" +
                    "          from packingnotecontainer pnc\n" +
                    "         where pnc.packingnote_id = a.packingnote_id),\n" +
                    "       dep.description,\n" +
                    "       dep.departmentnumber,\n" +
                    "       dp.description,\n" +
                    "       dp.code,\n" +
                    "       dip.distributionpointnumber,\n" +
                    "       dip.description,\n" +
                    "       a.packingnote_id,\n" +
                    "\t\t\t\t(select count(distinct vlines.invoicenumber)\n" +
                    "          from (select distinct ih.invoicenumber, pnl.packingnote_id\n" +
                    "                  from packingnoteline pnl, invoiceheader ih\n" +
                    "                 where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
                    "                union all\n" +
                    "                select distinct ih.invoicenumber, pnc.packingnote_id\n" +
                    "                  from packingnotecontainer pnc, invoiceheader ih\n" +
                    "                 where pnc.invoiceheader_id = ih.invoiceheader_id) vlines\n" +
                    "         where vlines.packingnote_id = a.packingnote_id),\n" +
                    "       (select min(vlines2.invoicenumber)\n" +
                    "          from (select ih.invoicenumber, pnl.packingnote_id\n" +
                    "                  from packingnoteline pnl, invoiceheader ih\n" +
                    "                 where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
                    "                union all\n" +
                    "                select ih.invoicenumber, pnc.packingnote_id\n" +
                    "                  from packingnotecontainer pnc, invoiceheader ih\n" +
                    "                 where pnc.invoiceheader_id = ih.invoiceheader_id) vlines2\n" +
                    "         where vlines2.packingnote_id = a.packingnote_id),\n" +
                    "       (select cn.consignmentnotenumber\n" +
                    "          from consignmentnote cn\n" +
                    "         where cn.consignmentnote_id = a.consignmentnote_id)\n" +
                    "  from packingnote       a,\n" +
                    "       distributionpoint dip,\n" +
                    "       department        dep,\n" +
                    "       deliverypoint     dp\n" +
                    " where a.distributionpoint_id = dip.distributionpoint_id\n" +
                    "   and dip.department_id = dep.department_id\n" +
                    "   and a.deliverypoint_id = dp.deliverypoint_id\n" +
                    "   and dep.customer_id = ?\n" +
                    "   and a.status_id = (select s.status_id \n" +
                    "                           from status s \n" +
                    "                          where s.statustype='PN' and s.code='30')\n" +
                    "   and a.origin <> 7\n" +
                    "   and a.showoninvoiceappendix <> 'N'\n";
            // The department restriction applies only when the web user has departments for this
            // customer. An empty or null list shows every department of the customer.
            if (departmentIDsForWebUserAndCustomer != null && !departmentIDsForWebUserAndCustomer.isEmpty())
                sqlStatement += " and " + prepareConditionsForSqlInSplitted("DEP.DEPARTMENT_ID", departmentIDsForWebUserAndCustomer, departmentIDsForWebUserAndCustomer.size());

            if (sc != null && sc.getConditionForField("invoiceNumber") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("invoiceNumber");
                if (co != null) {
                    invHeadNo = (String) co.getValue();
                    relOperator = co.getRelOperator();
                    // Operator 15 adds a suffix LIKE, 3 a greater-than comparison, and 1 an exact
                    // match against any invoice linked to the note through its lines or
                    // containers.
                    if (co.getRelOperator() == 15) {
                        sqlStatement += "and exists \n" +
                                "   (select distinct vlines3.invoicenumber\n" +
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" +
                                "                       from packingnoteline pnl, invoiceheader ih\n" +
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
                                "                     union all\n" +
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" +
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" +
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" +
                                "              where vlines3.packingnote_id = a.packingnote_id  and vlines3.invoicenumber like ?)\n";
                    } else if (co.getRelOperator() == 3) {
                        sqlStatement += "and exists \n" +
                                "   (select distinct vlines3.invoicenumber\n" +
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" +
                                "                       from packingnoteline pnl, invoiceheader ih\n" +
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
                                "                     union all\n" +
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" +
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" +
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" +
                                "              where vlines3.packingnote_id = a.packingnote_id  and vlines3.invoicenumber > ?)\n";
                    } else if (co.getRelOperator() == 1) {
                        sqlStatement += "and ? in \n" +
                                "   (select distinct vlines3.invoicenumber\n" +
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" +
                                "                       from packingnoteline pnl, invoiceheader ih\n" +
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
                                "                     union all\n" +
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" +
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" +
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" +
                                "              where vlines3.packingnote_id = a.packingnote_id)\n";
                    }
                    // The invoice number condition is handled by the dedicated subqueries above.
                    // It is removed so getSQLWhere does not also turn it into a generic column
                    // condition.
                    sc.removeCondition(co);
                }
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            sqlStatement += " order by a.notenumber desc";

            // Binding order is the customer first, then the optional invoice number, then the
            // generic criteria, matching the order the SQL was built.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            if (invHeadNo != null) {
                if (relOperator == 15) {
                    // Operator 15 becomes LIKE '%value', a suffix match. For example, "123"
                    // matches invoice "A0123".
                    stmt.setString(idx++, "%" + invHeadNo);
                } else {
                    stmt.setString(idx++, invHeadNo);
                }
            }
            if (sqlWhere != null) {
                doBindVariables(idx++, stmt, sc);
            }

            ArrayList<PackingNote> al = new ArrayList<PackingNote>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                PackingNote pn = new PackingNote();
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setOrigin(rs.getInt(idx++));

                // If the note has containers, the container count replaces the stored number of
                // colli.
                int noOfPNCs = rs.getInt(idx++);
                long noOfColli = rs.getLong(idx++);
                if (noOfPNCs > 0) {
                    pn.setNumberOfColli(noOfPNCs);
                } else {
                    pn.setNumberOfColli(noOfColli);
                }

                pn.setCorrectedNoteNumber(rs.getLong(idx++));

                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));

                pn.setDeliveryPoint(new DeliveryPoint());
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));

                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.setID(rs.getLong(idx++));

                // A single linked invoice is shown by its number, none as an empty string, and
                // several as "<Multiple>". The count covers invoices reached through both lines
                // and containers.
                long noOfInvoices = rs.getLong(idx++);
                String invNumber = rs.getString(idx++);
                if (noOfInvoices == 1) {
                    pn.setReferenceNumber(invNumber);
                } else if (noOfInvoices == 0) {
                    pn.setReferenceNumber("");
                } else if (noOfInvoices > 1) {
                    pn.setReferenceNumber("<Multiple>");
                }


                // The consignment note number is set only when the note is on a consignment note.
                // Otherwise the property is left untouched.
                long consignmentNoteNumber = rs.getLong(idx++);
                if (!rs.wasNull())
                    pn.setConsignmentNoteNr(consignmentNoteNumber);

                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Errors are passed to the handler and the caller receives null instead of a list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Moves every open packing note (status code below '30') of the route control to the given
     * date, then returns their IDs. Both statements use the same filter, so the returned IDs are
     * the updated notes.
     */
    public List<Long> getDeliveryNotesOnCompleteSettlement(long routeControlID, Date routeControlDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<Long> result = new ArrayList<>();
        ResultSet rs = null;

        String sqlStatement = "";
        try {
            //update it
            sqlStatement = "update packingnote set deliverydate = ?, " +
                    "daynumber = ?, systemuser_id = ?, timestamp = ?, year = ?, week = ? " +
                    " where routecontrol_id = ? " +
                    " and status_id in (select status_id from status where statustype = 'PN' and code < '30') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, routeControlDate);
            // The day, year and week are derived from the same route control date so they stay
            // consistent with deliverydate.
            stmt.setInt(2, ABSDateUtils.getABSDayOfWeek(routeControlDate));
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setInt(5, ABSDateUtils.getYearNumberOfWeek(routeControlDate));
            stmt.setInt(6, ABSDateUtils.getWeekNumber(routeControlDate));
            stmt.setLong(7, routeControlID);
            stmt.executeUpdate();

            //then select them
            sqlStatement = "select packingnote_id from packingnote " +
                    " where routecontrol_id = ? " +
                    " and status_id in (select status_id from status where statustype = 'PN' and code < '30') ";
            // The update statement is closed before it is replaced; otherwise only the select
            // statement would be closed in finally.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // Errors are handled without rethrowing, so the caller gets the IDs collected so far,
            // possibly an empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Returns customer packing notes not yet on a consignment note, filtered by the given ranges
     * and settings. A minDepartmentNr or deliveryPointID or routeID of -1, or a null minDelPoint,
     * disables that filter. Returns null if an error was handled.
     */
    public List<PackingNote> getNotesForConsignment(long customerID,
                                                    java.sql.Date toDate, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint,
                                                    int consNoteLevel,
                                                    boolean onDeliveryDateOnly,
                                                    long deliveryPointID, long routeID, String pnReferenceNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int consNoteProcedure = 1;
        int bulkOnConsNote = 0;
        int consNotePerBU = 0;

        // Each setting is read on its own. A failure is only logged and the default stays:
        // procedure 1, bulk notes excluded (0), and no business unit filter (0).
        try {
            consNotePerBU = systemSettingsAndModulesMgr.getIntSettingValue("CONSNOTEPERBU");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        try {
            bulkOnConsNote = systemSettingsAndModulesMgr.getIntSettingValue("BULKONCONSIGNMENTNOTE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        try {
            consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        try {
            String sqlStatement = "select " +
                    "PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.STATUS_ID, PN.REFERENCENUMBER, PN.DELIVERYDATE, " +
                    "DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, " +
                    "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.CUSTOMER_ID, DEP.DESCRIPTION, " +
                    "PN.ROUTE_ID, PN.STOPNUMBER , DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION ," +
                    " DP.CONSIGNMENTNOTETOEMAIL, DEP.CONSIGNMENTNOTETOEMAIL, PN.PROCESSBUSINESSUNIT_ID " +
                    "from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYPOINT DP " +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and " +
                    "DEP.CUSTOMER_ID = ? and PN.STATUS_ID in (?, ?, ?, ?) and ";
            // Procedures 2 and 4, or an explicit request, restrict to the exact delivery date.
            // Procedure 1 also takes all earlier undelivered notes up to toDate. Other procedures
            // add no date filter.
            if (onDeliveryDateOnly || consNoteProcedure == 2 || consNoteProcedure == 4) {
                sqlStatement += "PN.DELIVERYDATE = ? and ";
            } else if (!onDeliveryDateOnly && consNoteProcedure == 1) {
                sqlStatement += "PN.DELIVERYDATE <= ? and ";
            }
            sqlStatement += " PN.CONSIGNMENTNOTE_ID is null " +
                    " and PN.CORRECTCONSIGNMENTNOTE = ? " +
                    " and not exists (select 1" +
                    "            from PACKINGNOTE CN" +
                    "           where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID" +
                    "             and CN.CORRECTCONSIGNMENTNOTE = ?) " +
                    ((minDepartmentNr != -1) ?
                            " and DEP.DEPARTMENTNUMBER >= ? and " +
                                    "DEP.DEPARTMENTNUMBER <= ? " : "") +
                    ((minDelPoint != null) ? " and DP.CODE >= ? and " +
                            "DP.CODE <= ? " : "") +
                    ((consNotePerBU == 1 || consNotePerBU == 2) ? " and PN.PROCESSBUSINESSUNIT_ID = ? " : "") +
                    ((deliveryPointID != -1) ? " and PN.DELIVERYPOINT_ID = ? " : "") +
                    ((bulkOnConsNote == 0) ? " and PN.BULKPACKINGNOTE_ID is null " : "") +
                    ((routeID != -1) ? " and PN.ROUTE_ID = ? " : "") +
                    ((pnReferenceNumber != null && !"".equals(pnReferenceNumber)) ? " and PN.REFERENCENUMBER = ? " : "") +
                    ((pnReferenceNumber != null && "".equals(pnReferenceNumber)) ? " and (PN.REFERENCENUMBER = '' or PN.REFERENCENUMBER is null) " : "");

            // The rows are locked with FOR UPDATE so they can be assigned to a consignment note
            // within the caller's transaction. With consignment level 3, notes are grouped by
            // delivery point code first.
            sqlStatement +=
                    " order by " + ((consNoteLevel == 3) ? " DP.CODE, " : "") +
                            " DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER for update of PN.PACKINGNOTE_ID";

            stmt = con.prepareStatement(sqlStatement);

            // Values must be bound in the same order the optional clauses were appended above. The
            // bulk-packing-note clause and the empty-reference clause take no parameter, so they
            // have no bind step.
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // These are the packing note statuses with codes 30, 20, 10 and 25, matching the four
            // placeholders in the IN list.
            stmt.setLong(idx++, appServerCache.getStatusID(
                    "PN", "30", getSession().getLocale() ));
            stmt.setLong(idx++, appServerCache.getStatusID(
                    "PN", "20", getSession().getLocale() ));
            stmt.setLong(idx++, appServerCache.getStatusID(
                    "PN", "10", getSession().getLocale() ));
            stmt.setLong(idx++,  appServerCache.getStatusID(
                    "PN", "25", getSession().getLocale() ));

            // The date is bound for exactly the cases that added a delivery-date clause above:
            // procedure 1, 2 or 4, or onDeliveryDateOnly. Any other procedure without
            // onDeliveryDateOnly has neither the clause nor the bind. Change both places together
            // or the placeholders shift.
            if (onDeliveryDateOnly || consNoteProcedure == 2
                    || consNoteProcedure == 1 || consNoteProcedure == 4) {
                stmt.setDate(idx++, toDate);
            }
            // The first flag is PN.CORRECTCONSIGNMENTNOTE = 0 for the note itself. The second
            // excludes notes that already have a correction note with the flag set to 1.
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 1);

            if (minDepartmentNr != -1) {
                stmt.setLong(idx++, minDepartmentNr);
                stmt.setLong(idx++, maxDepartmentNr);
            }
            if (minDelPoint != null) {
                stmt.setString(idx++, minDelPoint);
                stmt.setString(idx++, maxDelPoint);
            }
            if (consNotePerBU == 1 || consNotePerBU == 2) {
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if (deliveryPointID != -1) {
                stmt.setLong(idx++, deliveryPointID);
            }
            if (routeID != -1) {
                stmt.setLong(idx++, routeID);
            }
            if (pnReferenceNumber != null && !"".equals(pnReferenceNumber)) {
                // This is the last possible placeholder, so idx is not advanced.
                stmt.setString(idx, pnReferenceNumber);
            }
            List<PackingNote> al = new ArrayList<>();
            rs = stmt.executeQuery();


            PackingNote pn = null;
            while (rs.next()) {
                idx = 1;
                pn = new PackingNote(rs.getLong(idx++));
                pn.setNoteNumber(rs.getLong(idx++));

                // A null reference number is stored as an empty string.
                pn.setStatus(new Status(rs.getLong(idx++)));
                String pnReference = rs.getString(idx++);
                if (!rs.wasNull())
                    pn.setReferenceNumber(pnReference);
                else
                    pn.setReferenceNumber("");

                pn.setDeliveryDate(rs.getDate(idx++));

                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));

                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                pn.setRoute(new Route(rs.getLong(idx++)));
                // wasNull refers to the ROUTE_ID just read. A null route leaves the note without a
                // Route rather than a Route with ID 0.
                if (rs.wasNull())
                    pn.setRoute(null);

                pn.setStopNumber(rs.getInt(idx++));

                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                pn.getDeliveryPoint().setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
                pn.getDistributionPoint().getDepartment().setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
                // This is the last column, PROCESSBUSINESSUNIT_ID, read without advancing idx. The
                // ID is resolved to code and description through a separate lookup for every row.
                pn.setProcessBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx)));
                al.add(pn);
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }
}
