package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.dto.pa.PADeliveryDayDTO;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    /**
     * Delivery days of the coming week for bulk packing, with the percentage of
     * completed routes per day. A plant department ID above 0 restricts the
     * result to that department.
     */
    public List<BPADeliveryDayDTO> getDeliveryDaysForBPA(String plantCode, long plantDepartmentID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // An empty list means no delivery days in the next seven days, from today to today plus 6,
        // matched the filters.
        List<BPADeliveryDayDTO> delieryDayList = new ArrayList<BPADeliveryDayDTO>();
        try {

            String sqlStatement = "";
            sqlStatement = "select Z.DRIVINGDATE,\r\n" +
                    "       ROUND(sum(case\r\n" +
                    "                   when Z.PERC_PACKED >= 100 then\r\n" +
                    "                    1\r\n" +
                    "                   else\r\n" +
                    "                    0\r\n" +
                    "                 end) / count(1) * 100,\r\n" +
                    "             1) PERC_ROUTES_COMPLETED,\r\n" +
                    "       Z.COLOR\r\n" +
                    "  from (select Q.DRIVINGDATE,\r\n" +
                    "               Q.ROUTECONTROL_ID,\r\n" +
                    "               case sum(Q.TODELIVERQTY)\r\n" +
                    "                 when 0 then\r\n" +
                    "                  0\r\n" +
                    "                 else\r\n" +
                    "                  case\r\n" +
                    ((plantDepartmentID > 0)
                            ? "                    when RCBPD.BULKPACKINGSTATUS in (?, ?) then\r\n"
                                    + "                     100\r\n"
                                    + "                    when RCBPD.BULKPACKINGSTATUS = ? and\r\n"
                                    + "                         ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2) = 100 then\r\n"
                                    + "                     99\r\n"
                            : "                    when RCE.BULKPACKINGSTATUS in (?, ?) then\r\n"
                                    + "                     100\r\n"
                                    + "                    when RCE.BULKPACKINGSTATUS = ? and\r\n"
                                    + "                         ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2) = 100 then\r\n"
                                    + "                     99")
                    + "                    else\r\n" +
                    "                     ROUND(sum(Q.PACKEDQTY) / sum(Q.TODELIVERQTY) * 100, 2)\r\n" +
                    "                  end\r\n" +
                    "               end PERC_PACKED,\r\n" +
                    "               Q.COLOR\r\n" +
                    "        \r\n" +
                    "          from (select X.DRIVINGDATE,\r\n" +
                    "                       X.ROUTECONTROL_ID,\r\n" +
                    "                       X.CUSTOMER_ID,\r\n" +
                    "                       X.PRODUCT_ID,\r\n" +
                    "                       X.SIZEDEFINITION_ID,\r\n" +
                    "                       X.FINISHINGMETHOD_ID,\r\n" +
                    "                       X.TODELIVERQTY,\r\n" +
                    "                       \r\n" +
                    "                       LEAST(X.TODELIVERQTY,\r\n" +
                    "                             NVL((select sum(NVL(RB.QUANTITYPACKED, 0))\r\n" +
                    "                                   from ROUTECONTROLBULKPACKING RB\r\n" +
                    "                                  where RB.ROUTECONTROL_ID = X.ROUTECONTROL_ID\r\n" +
                    "                                    and NVL(RB.CUSTOMER_LINK_ID, -1) =\r\n" +
                    "                                        NVL(X.CUSTOMER_ID, -1)\r\n" +
                    "                                    and RB.PRODUCT_LINK_ID = X.PRODUCT_ID\r\n" +
                    "                                    and RB.SIZEDEFINITION_LINK_ID =\r\n" +
                    "                                        X.SIZEDEFINITION_ID\r\n" +
                    "                                    and RB.FINISHINGMETHOD_ID =\r\n" +
                    ((plantDepartmentID > 0)
                            ? "                                        X.FINISHINGMETHOD_ID\r\n"
                                    + "                                    and RB.PLANTDEPARTMENT_ID =\r\n"
                                    + "                                        X.PLANTDEPARTMENT_ID),\r\n"
                            : "                                        X.FINISHINGMETHOD_ID),\r\n")
                    + "                                 0)) PACKEDQTY, -- exclude overdeliveries by taking the least of todeliver qty and packed qty  \r\n"
                    + "                       X.COLOR\r\n" + "                  from (select RC.DRIVINGDATE,\r\n"
                    + "                               RC.ROUTECONTROL_ID,\r\n"
                    + "                               case\r\n"
                    + "                                 when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n"
                    + "                                  C.CUSTOMER_ID\r\n"
                    + "                                 when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n"
                    + "                                  DECODE(C.CUSTOMERRELATED,\r\n"
                    + "                                         1,\r\n"
                    + "                                         C.CUSTOMER_ID,\r\n"
                    + "                                         2,\r\n"
                    + "                                         C.BILLTOCUSTOMER,\r\n"
                    + "                                         3,\r\n"
                    + "                                         C.MASTERACCOUNT_ID,\r\n"
                    + "                                         4,\r\n"
                    + "                                         C.COMMONCUSTOMER_ID,\r\n"
                    + "                                         5,\r\n"
                    + "                                         C.OTHERCUSTOMER_ID,\r\n"
                    + "                                         0,\r\n"
                    + "                                         null,\r\n"
                    + "                                         null)\r\n"
                    + "                                 else\r\n"
                    + "                                  null\r\n"
                    + "                               end CUSTOMER_ID,\r\n"
                    + "                               PNL.PRODUCT_ID,\r\n"
                    + "                               PNL.SIZEDEFINITION_ID,\r\n"
                    + "                               PNL.FINISHINGMETHOD_ID,\r\n"
                    + "                               sum(PNL.TOBEDELIVEREDAMOUNT) TODELIVERQTY,\r\n"
                    + "                               D.COLOR\r\n"
                    + ((plantDepartmentID > 0) ? "                              ,PN.PLANTDEPARTMENT_ID\r\n" : "")
                    + "                          from ROUTECONTROL RC\r\n"
                    + "                          join PACKINGNOTE PN\r\n"
                    + "                            on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                    + "                          join day D\r\n"
                    + "                            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n"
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
                    + "                          join PLANT PT\r\n"
                    + "                            on RC.PLANT_ID = PT.PLANT_ID\r\n"
                    + "                         where PT.CODE = ?\r\n"
                    + "                           and RC.DRIVINGDATE between trunc(sysdate) and trunc(sysdate) + 6\r\n"
                    + "                           and PNL.PUTUPTYPE in (2, 4)\r\n"
                    + "                           and RC.SETTLEMENTSTATUS = ?\r\n"
                    + ((plantDepartmentID > 0) ? "                           and PN.PLANTDEPARTMENT_ID = ?\r\n" : "")
                    + "                         group by RC.DRIVINGDATE,\r\n"
                    + "                                  RC.ROUTECONTROL_ID,\r\n"
                    + "                                  case\r\n"
                    + "                                    when P.BULKPACKINGACTIVESTOCKTYPE = 1 then\r\n"
                    + "                                     C.CUSTOMER_ID\r\n"
                    + "                                    when P.BULKPACKINGACTIVESTOCKTYPE = 2 then\r\n"
                    + "                                     DECODE(C.CUSTOMERRELATED,\r\n"
                    + "                                            1,\r\n"
                    + "                                            C.CUSTOMER_ID,\r\n"
                    + "                                            2,\r\n"
                    + "                                            C.BILLTOCUSTOMER,\r\n"
                    + "                                            3,\r\n"
                    + "                                            C.MASTERACCOUNT_ID,\r\n"
                    + "                                            4,\r\n"
                    + "                                            C.COMMONCUSTOMER_ID,\r\n"
                    + "                                            5,\r\n"
                    + "                                            C.OTHERCUSTOMER_ID,\r\n"
                    + "                                            0,\r\n"
                    + "                                            null,\r\n"
                    + "                                            null)\r\n"
                    + "                                    else\r\n"
                    + "                                     null\r\n"
                    + "                                  end,\r\n"
                    + "                                  PNL.PRODUCT_ID,\r\n"
                    + "                                  PNL.SIZEDEFINITION_ID,\r\n"
                    + "                                  PNL.FINISHINGMETHOD_ID,\r\n"
                    + "                                  D.COLOR\r\n"
                    + ((plantDepartmentID > 0) ? "        ,PN.PLANTDEPARTMENT_ID\r\n" : "")
                    + ") X) Q\r\n"
                    + ((plantDepartmentID > 0)
                            ? "          left outer join ROUTECONTROLBPPACKDEPT RCBPD\r\n"
                                    + "            on RCBPD.ROUTECONTROL_ID = Q.ROUTECONTROL_ID\r\n"
                                    + "   \t\t\t\tand RCBPD.PLANTDEPARTMENT_ID = ?"
                            : "          left outer join ROUTECONTROLEXTRAINFO RCE\r\n"
                                    + "            on RCE.ROUTECONTROL_ID = Q.ROUTECONTROL_ID\r\n")
                    + ((plantDepartmentID > 0)
                            ? "         group by Q.DRIVINGDATE, Q.ROUTECONTROL_ID, Q.COLOR, RCBPD.BULKPACKINGSTATUS) Z\r\n"
                            : "         group by Q.DRIVINGDATE, Q.ROUTECONTROL_ID, Q.COLOR, RCE.BULKPACKINGSTATUS) Z\r\n")
                    + " group by Z.DRIVINGDATE, Z.COLOR\r\n" + " order by Z.DRIVINGDATE";

            // The statement is assembled from one template with branches on plantDepartmentID > 0;
            // every branch that adds a ? must stay in step with the binding order below, or
            // parameters shift and the query fails or filters on the wrong values.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // bulk packing status values
            if (plantDepartmentID > 0) {
                // The first three placeholders are the bulk packing status CASE: 3 and 4 count a
                // route as 100 percent packed, and status 2 with every quantity packed is capped
                // at 99 so it is not shown as complete. Both branches bind the same values; only
                // the table they are read from differs.
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 2);
            } else {
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 2);
            }
            // Order after the status values: plant code, settlement status, then, only with a
            // department, the department filter inside the innermost select and the department on
            // the outer join.
            stmt.setString(index++, plantCode);
            stmt.setInt(index++, 1);
            if (plantDepartmentID > 0) {
                stmt.setLong(index++, plantDepartmentID);
                // The last department binding goes to the join condition on
                // ROUTECONTROLBPPACKDEPT, so the per-department status is read for the same
                // department the lines were filtered on. Dropping it leaves a placeholder unbound.
                stmt.setLong(index, plantDepartmentID);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                BPADeliveryDayDTO bpaDeliveryDayDTO = new BPADeliveryDayDTO();
                bpaDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
                // PERC_ROUTES_COMPLETED is rounded to one decimal in SQL but read as an int, so
                // the fraction is truncated; for example 2 of 3 routes gives 66.7, read as 66.
                bpaDeliveryDayDTO.setPercentage(rs.getInt(index++));
                bpaDeliveryDayDTO.setDayColor(rs.getString(index++));

                delieryDayList.add(bpaDeliveryDayDTO);
            }
        } catch (SQLException e) {
            // An SQLException is passed to the handler and is not rethrown here, so the method
            // then returns whatever rows were read before the failure, possibly an empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return delieryDayList;
    }

    /**
     * Used by step packing
     */
    public List<BPADeliveryDayDTO> getDeliveryDaysForStepPacking(long plantID, int packingStep)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BPADeliveryDayDTO> delieryDayList = new ArrayList<BPADeliveryDayDTO>();
        try {

            String sqlStatement = "";
            int index = 1;
            // Any packingStep other than 1 takes the step 2 query, and the bindings below must
            // follow the same choice.
            sqlStatement = (packingStep == 1)
                    ? getDeliveryDaysSQLForStep1()
                    : getDeliveryDaysSQLForStep2();
            stmt = con.prepareStatement(sqlStatement);
            if (packingStep == 1) {

                // Step 1 bindings in order: bulk packing TYPE for the total count, the same TYPE
                // for the packed count, plant ID, and the PACKINGSTATUS lower bound, which is
                // exclusive.
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 1);
                stmt.setLong(index++, plantID);
                stmt.setInt(index, 1);

            } else {

                // Step 2 bindings in order: the three stop TYPE values for the total count, the
                // same three for the packed count, plant ID, the TYPE in the not exists check, the
                // active stock type, the cancelled packing note status that is excluded, and
                // finally the PACKINGSTATUS lower bound.
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 2);
                stmt.setInt(index++, 3);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 2);
                stmt.setInt(index++, 3);
                stmt.setLong(index++, plantID);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 1);
                // The status ID is looked up by the session locale at call time, so a session must
                // be present.
                stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
                stmt.setInt(index, 1);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                BPADeliveryDayDTO bpaDeliveryDayDTO = new BPADeliveryDayDTO();
                bpaDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
                // PERCENTAGE is not rounded in SQL, so getInt truncates it; one of three routes
                // complete (33.33...) reads as 33.
                bpaDeliveryDayDTO.setPercentage(rs.getInt(index++));
                bpaDeliveryDayDTO.setDayColor(rs.getString(index));

                delieryDayList.add(bpaDeliveryDayDTO);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return delieryDayList;
    }

    /**
     * A route counts as completed (1) only when it has at least one bulk packing row of the bound
     * type and all of them have a quantity packed; a route with no such rows counts as 0 and still
     * lowers the day's percentage.
     */
    private String getDeliveryDaysSQLForStep1() {
        String sqlStatement;
        sqlStatement = "select X.DRIVINGDATE,\r\n"
                + "       (sum(X.COMPLETED) / count(X.ROUTECONTROL_ID) * 100) PERCENTAGE,\r\n"
                + "       X.COLOR\r\n" + "  from (select RC.DRIVINGDATE,\r\n"
                + "               RC.ROUTECONTROL_ID,\r\n" + "               D.COLOR,\r\n"
                + "               (select case\r\n" + "                         when TOTAL = 0 then\r\n"
                + "                          0\r\n" + "                         when PACKED / TOTAL < 1 then\r\n"
                + "                          0\r\n" + "                         else\r\n" + "                          1\r\n"
                + "                       end                  from (select (select count(RCBP.ROUTECONTROLBULKPACKING_ID)\r\n"
                + "                                  from ROUTECONTROLBULKPACKING RCBP\r\n"
                + "                                 where RCBP.ROUTECONTROL_ID =\r\n"
                + "                                       RC.ROUTECONTROL_ID\r\n"
                + "                                   and RCBP.TYPE = ?) TOTAL,\r\n"
                + "                               (select count(RCBP.ROUTECONTROLBULKPACKING_ID)\r\n"
                + "                                  from ROUTECONTROLBULKPACKING RCBP\r\n"
                + "                                 where RCBP.ROUTECONTROL_ID =\r\n"
                + "                                       RC.ROUTECONTROL_ID\r\n"
                + "                                   and RCBP.TYPE = ?\r\n"
                + "                                   and RCBP.QUANTITYPACKED is not null) PACKED\r\n"
                + "                          from DUAL)) COMPLETED\r\n" + "          from ROUTECONTROL RC\r\n"
                + "          join day D\r\n" + "            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n"
                + "         where RC.PLANT_ID = ?\r\n"
                + "           and RC.DRIVINGDATE between TRUNC(sysdate) and TRUNC(sysdate) + 6\r\n"
                + "           and exists (select 1\r\n"
                + "                  from PACKINGNOTE PN, PACKINGNOTELINE PNL\r\n"
                + "                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                + "                   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "                   and PNL.PUTUPTYPE in (2, 4))\r\n" + "           and RC.PACKINGSTATUS > ?) X\r\n"
                + " group by X.DRIVINGDATE, X.COLOR\r\n" + " order by X.DRIVINGDATE";
        return sqlStatement;
    }

    /**
     * Like step 1 but counted on ROUTECONTROLBULKPACKSTOP rows of three types. A route is included
     * when its bulk packing rows meet the exists check, or when it has no put-up line of the given
     * stock type on a packing note that is not in the excluded status.
     */
    private String getDeliveryDaysSQLForStep2() {
        String sqlStatement;
        sqlStatement = "select X.DRIVINGDATE,\r\n" + "       (sum(X.COMPLETED) / count(X.ROUTECONTROL_ID) * 100) PERCENTAGE,\r\n"
                + "       X.COLOR\r\n" + "  from (select RC.DRIVINGDATE,\r\n"
                + "               RC.ROUTECONTROL_ID,\r\n" + "               D.COLOR,\r\n"
                + "               (select case\r\n" + "                         when TOTAL = 0 then\r\n"
                + "                          0\r\n" + "                         when PACKED / TOTAL < 1 then\r\n"
                + "                          0\r\n" + "                         else\r\n" + "                          1\r\n"
                + "                       end\r\n" + "                  from (select (select count(RCBP.ROUTECONTROLBULKPACKSTOP_ID)\r\n"
                + "                                  from ROUTECONTROLBULKPACKSTOP RCBP\r\n"
                + "                                 where RCBP.ROUTECONTROL_ID =\r\n"
                + "                                       RC.ROUTECONTROL_ID\r\n"
                + "                                   and RCBP.TYPE in (?, ?, ?)) TOTAL,\r\n"
                + "                               (select count(RCBP.ROUTECONTROLBULKPACKSTOP_ID)\r\n"
                + "                                  from ROUTECONTROLBULKPACKSTOP RCBP\r\n"
                + "                                 where RCBP.ROUTECONTROL_ID =\r\n"
                + "                                       RC.ROUTECONTROL_ID\r\n"
                + "                                   and RCBP.TYPE in (?, ?, ?)\r\n"
                + "                                   and RCBP.QUANTITYPACKED is not null) PACKED\r\n"
                + "                          from DUAL)) COMPLETED\r\n" + "          from ROUTECONTROL RC\r\n"
                + "          join day D\r\n" + "            on GETDAYNUMBER(RC.DRIVINGDATE) = D.DAYNUMBER\r\n"
                + "         where RC.PLANT_ID = ?\r\n"
                + "           and RC.DRIVINGDATE between TRUNC(sysdate) and TRUNC(sysdate) + 6\r\n"
                + "           and (exists\r\n" + "                (select 1\r\n"
                + "                   from ROUTECONTROLBULKPACKING RCBP\r\n"
                + "                  where RCBP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "                    and not exists\r\n"
                + "                  (select 1\r\n" + "                           from ROUTECONTROLBULKPACKING RCBP2\r\n"
                + "                          where RCBP2.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "                            and RCBP.TYPE = ?\r\n"
                + "                            and RCBP2.QUANTITYPACKED is null)) or not exists\r\n"
                + "                (select 1\r\n" + "                   from PACKINGNOTELINE PNL, PRODUCT P, PACKINGNOTE PN\r\n"
                + "                  where PNL.PUTUPTYPE in (2, 4)\r\n"
                + "                    and P.PRODUCT_ID = PNL.PRODUCT_ID\r\n"
                + "                    and P.BULKPACKINGACTIVESTOCKTYPE = ?\r\n"
                + "                    and PN.STATUS_ID <> ?\r\n"
                + "                    and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                + "                    and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID))\r\n"
                + "           and RC.PACKINGSTATUS > ?) X\r\n" + " group by X.DRIVINGDATE, X.COLOR\r\n"
                + " order by X.DRIVINGDATE";
        return sqlStatement;
    }

    /**
     * Fills the packed and parked percentages on the given DTO for its delivery date and
     * department, excluding cancelled packing notes. Nothing is returned; on an SQL error the DTO
     * is left unchanged.
     */
    public void getDeliveryPercentagesForPA(PADeliveryDayDTO paDeliveryDayDTO, long packingDepartmentID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Status IDs come from the cache by code: 30 counts as processed, 20 together with a
        // parked employee counts as parked, and 40 is excluded from every count.
        long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        try {
            String sqlStatement = "select sum(case\r\n" + "             when PN.STATUS_ID = ? then\r\n"
                    + "              1\r\n" + "             else\r\n" + "              0\r\n"
                    + "           end) as PROCESSEDPN,\r\n"
                    + "       sum(case\r\n"
                    + "             when PN.PARKEDBYEMPLOYEE_ID is not null and PN.STATUS_ID = ? then\r\n"
                    + "              1\r\n" + "             else\r\n" + "              0\r\n"
                    + "           end) as PARKEDPN,\r\n" + "       count(PN.STATUS_ID) as TOTALNUMBER\r\n"
                    + "  from PACKINGNOTE PN\r\n" + " where PN.DELIVERYDATE = ?\r\n"
                    + "   and PN.PLANTDEPARTMENT_ID = ?\r\n" + "   and PN.STATUS_ID != ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, statusProcessed);
            stmt.setLong(index++, statusInProgress);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(paDeliveryDayDTO.getDeliveryDate()));
            stmt.setLong(index++, packingDepartmentID);
            stmt.setLong(index++, statusCancelled);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                float processedPackingNote = rs.getFloat(index++);
                float parkedPackingNotes = rs.getFloat(index++);
                // The aggregate always returns one row. With no matching notes the sums are null,
                // read as 0, and the count is 0, so the divisions below become float 0/0, which is
                // NaN.
                float totalPnNumber = rs.getFloat(index++);

                // Float division avoids integer truncation before rounding; for example 1
                // processed of 3 gives 33.33, rounded to 33.
                float packedPercent = processedPackingNote * 100 / totalPnNumber;
                float parkedPercent = parkedPackingNotes * 100 / totalPnNumber;
                // a share below one percent is shown as 1
                paDeliveryDayDTO
                        .setPackedPercent((packedPercent > 0 && packedPercent < 1) ? 1 : Math.round(packedPercent));
                paDeliveryDayDTO
                        .setParkedPercent((parkedPercent > 0 && parkedPercent < 1) ? 1 : Math.round(parkedPercent));

            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Get next packing note for a specific route.
     */
    public PAPackingNoteDTO getNextPackingNoteForPA(PARouteControlDTO selectedRouteControl,
            PASystemUserDTO currentSystemUser, int packOrderSetting) throws ServerArchipelException {
        // The lookup without a question is tried first; its result wins whenever it is not null.
        PAPackingNoteDTO packingNoteResponse = getNextPackingNoteNoQuestion(selectedRouteControl, currentSystemUser,
                packOrderSetting);

        if (packingNoteResponse != null) {
            return packingNoteResponse;
        }
        // nothing found without a question, fall back to the lookup with a question
        packingNoteResponse = getNextPackingNoteWithQuestion(selectedRouteControl, currentSystemUser, packOrderSetting);

        // May still be null when neither lookup finds a packing note.
        return packingNoteResponse;
    }

}
