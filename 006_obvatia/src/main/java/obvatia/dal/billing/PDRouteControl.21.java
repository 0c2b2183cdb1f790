package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPARouteControlDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

    ///////////////////////////////////////////////////
    //////////	LO DTO SOLO	X BPA    \\\\\\\\\\\\\\\\\\
    ///////////////////////////////////////////////////

    public List<BPARouteControlDTO> getRouteControlsForBPAPackByStop(
            long plantID, long date, long plantDepartmentID) throws ServerArchipelException {

        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BPARouteControlDTO> routeControlsList = new ArrayList<>();
        int index = 1;

        try {
            // Returns one row per route control of the plant on the given driving date.
            // PERC_PACKED is packed over to-deliver quantity summed per route control, rounded to
            // 2 decimals, with 0 when nothing is to be delivered to avoid a division by zero; for
            // example 30 packed of 40 gives 75. When plantDepartmentID > 0 the to-deliver subquery
            // also matches the department, but the packed subquery does not.
            sqlStatement = "select Z.ROUTECONTROL_ID,\r\n" + "       RTC.PACKINGDEADLINE,\r\n"
                    + "       RTC.INVOICESGENERATED,\r\n" + "       R.ROUTENUMBER,\r\n" + "       R.ROUTECODE,\r\n"
                    + "       R.DESCRIPTION,\r\n" + "       DEP.DESCRIPTION DEPOT,\r\n"
                    + ((plantDepartmentID > 0) ?
                    "       case\r\n" + "         when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n"
                            + "          100\r\n"
                            + "         when RCBPD.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n"
                            + "          99\r\n" + "         else\r\n" + "          Z.PERC_PACKED\r\n"
                            + "       end,\r\n" + "       RCBPD.BULKPACKINGSTATUS,\r\n" :
                    "       case\r\n" + "         when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n" + "          100\r\n"
                            + "         when RCE.BULKPACKINGSTATUS = ? and Z.PERC_PACKED = 100 then\r\n"
                            + "          99\r\n" + "         else\r\n" + "          Z.PERC_PACKED\r\n"
                            + "       end,\r\n" + "       RCE.BULKPACKINGSTATUS,\r\n")
                    + "       SU.FULLNAME\r\n" + "  from (select Q.ROUTECONTROL_ID,\r\n"
                    + "               case sum(Q.TODELIVERQTY)\r\n" + "                 when 0 then\r\n"
                    + "                  0\r\n" + "                 else\r\n"
                    + "                  ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n"
                    + "               end PERC_PACKED\r\n" + "          from (select X.ROUTECONTROL_ID,\r\n"
                    + "                       X.CUSTOMER_ID,\r\n" + "                       X.PRODUCT_ID,\r\n"
                    + "                       X.SIZEDEFINITION_ID,\r\n"
                    + "                       X.FINISHINGMETHOD_ID,\r\n"
                    + "                       NVL((select sum(RB.QUANTITYTOBEPACKED)\r\n"
                    + "                             from ROUTECONTROLBULKPACKSTOP RB\r\n"
                    + "                             join STOP S\r\n"
                    + "                               on S.STOP_ID = RB.STOP_ID\r\n"
                    + "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n"
                    + "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n"
                    + "                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n"
                    + "                              and RB.SIZEDEFINITION_LINK_ID =\r\n"
                    + "                                  X.SIZEDEFINITION_ID\r\n"
                    + "                              and RB.FINISHINGMETHOD_ID =\r\n" + ((plantDepartmentID > 0) ?
                    "                                        X.FINISHINGMETHOD_ID\r\n"
                            + "                                    and RB.PLANTDEPARTMENT_ID =\r\n"
                            + "                                        X.PLANTDEPARTMENT_ID),\r\n"
                    : "                                        X.FINISHINGMETHOD_ID),\r\n") + "                           0) TODELIVERQTY,\r\n"
                    + "                       NVL((select sum(RB.QUANTITYPACKED)\r\n"
                    + "                             from ROUTECONTROLBULKPACKSTOP RB\r\n"
                    + "                             join STOP S\r\n"
                    + "                               on S.STOP_ID = RB.STOP_ID\r\n"
                    + "                            where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n"
                    + "                              and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n"
                    + "                              and S.CUSTOMER_LINK_ID = X.CUSTOMER_ID\r\n"
                    + "                              and RB.SIZEDEFINITION_LINK_ID =\r\n"
                    + "                                  X.SIZEDEFINITION_ID\r\n"
                    + "                              and RB.FINISHINGMETHOD_ID =\r\n"
                    + "                                  X.FINISHINGMETHOD_ID),\r\n"
                    + "                           0) PACKEDQTY\r\n" + "                  from (select RC.ROUTECONTROL_ID,\r\n"
                    + "                               C.CUSTOMER_ID,\r\n"
                    + "                               PNL.PRODUCT_ID,\r\n"
                    + "                               PNL.SIZEDEFINITION_ID,\r\n"
                    + "                               PNL.FINISHINGMETHOD_ID\r\n"
                    + ((plantDepartmentID > 0) ? "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t ,PN.PLANTDEPARTMENT_ID\r\n" : "")
                    + "                          from ROUTECONTROL RC\r\n"
                    + "                          join PACKINGNOTE PN\r\n"
                    + "                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                    + "                           and PN.STATUS_ID <> ?\r\n"
                    + "                          join PACKINGNOTELINE PNL\r\n"
                    + "                            on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                    + "                          join PRODUCT P\r\n"
                    + "                            on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n"
                    + "                          join DISTRIBUTIONPOINT DP\r\n"
                    + "                            on DP.DISTRIBUTIONPOINT_ID =\r\n"
                    + "                               PN.DISTRIBUTIONPOINT_ID\r\n"
                    + "                          join DEPARTMENT D\r\n"
                    + "                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
                    + "                          join CUSTOMER C\r\n"
                    + "                            on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
                    + "                         where PNL.PUTUPTYPE in (?, ?)\r\n"
                    + "                           and RC.DRIVINGDATE = ?\r\n"
                    + "                           and RC.PLANT_ID = ?\r\n" + ((plantDepartmentID > 0) ?
                    "                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "")
                    + "                         group by RC.ROUTECONTROL_ID,\r\n"
                    + "                                  C.CUSTOMER_ID,\r\n"
                    + "                                  PNL.PRODUCT_ID,\r\n"
                    + "                                  PNL.SIZEDEFINITION_ID,\r\n"
                    + "                                  PNL.FINISHINGMETHOD_ID\r\n"
                    + ((plantDepartmentID > 0) ? "                                 ,PN.PLANTDEPARTMENT_ID\r\n" : "")
                    + "                                  ) X) Q\r\n"
                    + "         group by Q.ROUTECONTROL_ID) Z\r\n" + "  join ROUTECONTROL RTC\r\n"
                    + "    on RTC.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n"
                    + "   and RTC.SETTLEMENTSTATUS = ?\r\n" + "  join ROUTE R\r\n"
                    + "    on R.ROUTE_ID = RTC.ROUTE_ID\r\n" + "  left outer join DEPOT DEP\r\n"
                    + "    on DEP.DEPOT_ID = R.DEPOT_ID\r\n" + ((plantDepartmentID > 0) ?
                    "  left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n"
                            + "    on RCBPD.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n"
                            + "   and RCBPD.PLANTDEPARTMENT_ID = ?"
                    : "  left outer join ROUTECONTROLEXTRAINFO RCE\r\n"
                    + "    on RCE.ROUTECONTROL_ID = Z.ROUTECONTROL_ID\r\n") + "  left join SYSTEMUSER SU\r\n"
                    + ((plantDepartmentID > 0) ? "    on SU.SYSTEMUSER_ID = RCBPD.BULKPACKEDSYSTEMUSER_ID\r\n"
                    : "    on SU.SYSTEMUSER_ID = RCE.BULKPACKEDSYSTEMUSER_ID\r\n")
                    + " order by RTC.PACKINGDEADLINE - TRUNC(RTC.PACKINGDEADLINE), -- minus trunc to ignore the year in sorting  \r\n"
                    + "          R.ROUTENUMBER\r\n";

            // Placeholder order must follow the text order of the SQL, which changes with
            // plantDepartmentID: three status values in the select list, the packing-note status,
            // two put-up types, driving date, plant, the department filter only when
            // plantDepartmentID > 0, settlement status, then the department join key only when
            // plantDepartmentID > 0. Adding a "?" anywhere means moving the matching bind to the
            // same position.
            stmt = con.prepareStatement(sqlStatement);

            // bulk packing status values used in the percentage case expression
            if (plantDepartmentID > 0) {
                // Both branches bind the same three statuses because each case expression has the
                // same shape; only the table it reads (RCBPD or RCE) differs. The first two map
                // the percentage to 100 and the third caps a computed 100 at 99.
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 2);
            } else {
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 2);
            }
            // Binds the packing-note status excluded by "PN.STATUS_ID <> ?", so notes in that
            // status contribute no lines.
            stmt.setLong(index++,
                    appServerCache.getStatusID("PN", "40",
                            this.getSession().getLocale()));

            // put-up types
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(date));
            stmt.setLong(index++, plantID);

            // Filters packing notes to the department; it must come before the settlement status
            // because the WHERE of the innermost subquery precedes the outer join in the text.
            if (plantDepartmentID > 0)
                stmt.setLong(index++, plantDepartmentID);

            // settlement status
            stmt.setInt(index++, 1);

            // Second use of plantDepartmentID, for the RCBPD join condition; it is the last
            // placeholder, so index is not advanced.
            if (plantDepartmentID > 0)
                stmt.setLong(index, plantDepartmentID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                BPARouteControlDTO bpaRouteControl = new BPARouteControlDTO();
                bpaRouteControl.setRouteControlId(rs.getLong(index++));

                // packingDeadline
                java.sql.Timestamp ts = rs.getTimestamp(index++);
                // Stores the deadline as an HHMM integer, e.g. 14:05 becomes 1405.
                bpaRouteControl.setPackingDeadline(
                        ABSServerUtils.getHourOfDay(ABSDateUtils.fromTimestampToDate(ts)) * 100 + ABSServerUtils
                                .getMinute(ABSDateUtils.fromTimestampToDate(ts)));
                bpaRouteControl.setInvoicesGeneratedStatus(rs.getInt(index++));
                bpaRouteControl.setRouteNumber(rs.getInt(index++));
                bpaRouteControl.setRouteCode(rs.getString(index++));
                bpaRouteControl.setRouteDescription(rs.getString(index++));
                bpaRouteControl.setDepotDescription(rs.getString(index++));

                // The percentage may carry two decimals; getShort drops the fraction, so 99.75
                // becomes 99.
                bpaRouteControl.setPackedPercent(rs.getShort(index++));
                // The status and user name come from an outer join; with no matching row getInt
                // gives 0 and getString gives null.
                bpaRouteControl.setBulkPackingStatus(rs.getInt(index++));

                bpaRouteControl.setBulkPackingUserName(rs.getString(index));
                routeControlsList.add(bpaRouteControl);
            }
        } catch (Exception ex) {
            // All exceptions go through the shared handler, so on failure the list gathered so far
            // is returned only if the handler does not throw.
            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return routeControlsList;
    }

    /**
     * Looks up an existing route control for the route and driving date and copies its ID,
     * invoice-generation status and packing status into the passed object. When no row matches,
     * the object is left unchanged, so callers can tell by its ID whether one exists. Only the
     * first row is read if several match.
     */
    public void checkRouteControlAlreadyCreatedAndLoadInfo(RouteControl routeControl) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlString = "select RC.ROUTECONTROL_ID, " + "\t\t\t RC.INVOICESGENERATED, "
                + "\t\t\t RC.PACKINGSTATUS " + "\tfrom ROUTECONTROL RC  " + "where RC.ROUTE_ID = ?"
                + "    and RC.DRIVINGDATE = ? ";

        try {
            stmt = con.prepareStatement(sqlString);

            int idx = 1;

            stmt.setLong(idx++, routeControl.getRoute().getID());
            stmt.setDate(idx, routeControl.getDrivingDate());

            rs = stmt.executeQuery();

            if (rs.next()) {
                routeControl.setID(rs.getLong(1));
                routeControl.setInvoicesGenStatus(rs.getInt(2));
                routeControl.setPackingstatus(rs.getInt(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the driver of the route control that owns the route transaction, matched by employee
     * number against DRIVERNUMBER; null when there is no transaction, no driver number or no
     * matching employee.
     */
    public Employee getDriverEmployeeFromRouteControl(long routeTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee driver = null;

        try {
            String sqlStatement = "select EMP.EMPLOYEE_ID, EMP.EMPLOYEENUMBER, EMP.NAME "
                    + " from ROUTECONTROL RC  " + "join ROUTETRANSACTION RT  "
                    + "  on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + "  join EMPLOYEE EMP  "
                    + "  on EMP.EMPLOYEENUMBER = RC.DRIVERNUMBER"
                    + " where RT.ROUTETRANSACTION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeTransactionID);

            rs = stmt.executeQuery();

            int idx = 1;

            if (rs.next()) {
                driver = new Employee(rs.getLong(idx++));
                driver.setEmployeeNumber(rs.getLong(idx++));
                driver.setName(rs.getString(idx));

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return driver;
    }

    /**
     * Marks the given route controls as settled in one statement. A null or empty list does
     * nothing, which also keeps the IN clause from being built with zero values.
     */
    public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin)
            throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(routeControlIDs)) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // SETTLEMENTSTATUS is written only when settlementStatus > 0 and SETTLEMENTORIGIN only
            // when settlementOrigin >= 0, so 0 and -1 respectively leave those columns untouched.
            // The binds below must test the same conditions to keep placeholders aligned.
            String sqlStatement = "update ROUTECONTROL " + "                  set "
                    + ((settlementStatus > 0) ? "SETTLEMENTSTATUS = ?, " : " ") + "                       "
                    + ((settlementOrigin >= 0) ? "SETTLEMENTORIGIN = ?, " : " ") + "                       "
                    + "SYSTEMUSER_ID = ?, " + "                       "
                    + "TIMESTAMP = ?,                        AUTOMATICRTAPPROVAL = ?                 where "
                    + prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", routeControlIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            if (settlementStatus > 0) {
                stmt.setLong(idx++, settlementStatus);
            }

            if (settlementOrigin >= 0) {
                stmt.setInt(idx++, settlementOrigin);
            }

            // User, time and the automatic-approval flag set to 1 are always written.
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setInt(idx++, 1);

            // The IDs are bound in list order after the fixed values, matching the placeholders
            // the split IN condition generated for routeControlIDs.size() entries.
            for (Long rcID : routeControlIDs) {
                stmt.setLong(idx++, rcID);
            }

            stmt.executeUpdate();

        } catch (SQLException ex) {
            // Only SQLException is routed to the handler; other runtime exceptions propagate to
            // the caller.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the route control for the same route exactly seven days after the given one's original
     * driving date, limited to the session's current plant. Returns null when none exists; if
     * several match, the first row returned is used.
     */
    public RouteControl getRouteControlForNextWeek(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RC.ROUTECONTROL_ID " + " from ROUTECONTROL RC"
                    + " where (RC.ROUTE_ID, RC.ORIGINALDRIVINGDATE) in"
                    + "       (select RC2.ROUTE_ID, RC2.ORIGINALDRIVINGDATE + 7"
                    + "          from ROUTECONTROL RC2" + "         where RC2.ROUTECONTROL_ID = ?)"
                    + "   and RC.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            return new RouteControl(rs.getLong(1));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

}
