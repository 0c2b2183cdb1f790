package obvatia.dal.garment;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate class for Workorder data access logic.
 * Manages all data access logic for Workorder.
 */
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private ServerVersionCheckMgr serverVersionCheckMgr;

    public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select wo.workorder_id,\n" + "       wo.workordernumber,\n" + "       coalesce((select b3.code\n" + "                  from stockroom s2, businessunit b3\n" + "                 where wo.processingstockroom_id = s2.stockroom_id\n"
                + "                   and s2.managedbybu_id = b3.businessunit_id),\n" + "                (select b4.code\n" + "                   from businessunit b4\n" + "                  where wo.businessunit_id = b4.businessunit_id)),\n"
                + "       ibu.code,\n" + "       distp.distributionpointnumber,\n" + "       dep.departmentnumber,\n" + "       c.customernumber,\n" + "       wo.entrydate,\n" + "       wo.completiondate,\t\t\t\tc.name, c.legacycustomernumber \n" + "  from workorder         wo,\n"
                + "       businessunit      ibu,\n" + "       distributionpoint distp,\n" + "       department        dep,\n" + "       customer        c\n" + " where wo.invoicebusinessunit_id = ibu.businessunit_id\n"
                + "   and wo.distributionpoint_link_id = distp.distributionpoint_id\n" + "   and distp.department_id = dep.department_id\n" + "   and dep.customer_id = c.customer_id\n"
                + "   and ((wo.processingstockroom_id is not null and exists\n" + "        (select 1\n" + "            from stockroom s, businessunit b\n" + "           where s.managedbybu_id = b.businessunit_id\n" + "             and b.plant_id = ?\n"
                + "             and s.stockroom_id = wo.processingstockroom_id)) or\n" + "       (wo.processingstockroom_id is null and exists\n" + "        (select 1\n" + "            from businessunit b2\n"
                + "           where wo.businessunit_id = b2.businessunit_id\n" + "             and b2.plant_id = ?)))\n" + "   and wo.status_id = (select s.status_id\n" + "                         from status s\n"
                + "                        where s.statustype = ?\n" + "                          and s.code = ?)\n" + "   and (wo.origin = ? or wo.origin = ?)\n" + "   and wo.pdfarchived = ?\n";

        try {
            //get WO headers
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "WO");
            stmt.setString(index++, "30");
            stmt.setLong(index++, 6L);
            stmt.setLong(index++, 7L);
            stmt.setString(index++, "N");
            rs = stmt.executeQuery();

            WorkOrder order = null;

            while (rs.next()) {
                index = 1;
                order = new WorkOrder(rs.getLong(index++));
                order.setWorkOrderNumber(rs.getLong(index++));

                BusinessUnit businessUnit = new BusinessUnit();
                businessUnit.setCode(rs.getString(index++));
                order.setBusinessUnit(businessUnit);

                BusinessUnit invoiceBusinessUnit = new BusinessUnit();
                invoiceBusinessUnit.setCode(rs.getString(index++));
                order.setInvoiceBusinessUnit(invoiceBusinessUnit);

                DistributionPoint distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                Department department = new Department();
                department.setNumber(rs.getLong(index++));
                Customer customer = new Customer();
                customer.setNumber(rs.getLong(index++));
                department.setCustomer(customer);
                distributionPoint.setDepartment(department);
                order.setDistributionPoint(distributionPoint);

                order.setRequestDate(rs.getDate(index++));
                order.setConfirmationDate(rs.getDate(index++));

                customer.setName(rs.getString(index++));
                customer.setLegacyCustomerNumber(rs.getString(index++));

                //export to Saperion
                process.exportSalesNote(sendReportsFromServer, order);

                //mark as PDF archived
                updateColumn("workorder", "pdfarchived", order.getID(), "Y");

                Transaction.commit();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * @param wo WorkOrder
     * @throws ServerArchipelException
     */
    public void updateWorkOrderStatus(WorkOrder wo) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = " UPDATE WORKORDER SET status_id  = ? , TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE WORKORDER_ID = ?  ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wo.getStatus().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());

            stmt.setLong(4, wo.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Marks the given AC work orders as ordered and sets their delivery origin to 1.
     *
     * @param woACIDs list of the AC work orders.
     * @throws ServerArchipelException
     */
    public void updateWorkOrderForAC(ArrayList woACIDs) throws ServerArchipelException {
        if (woACIDs != null && !woACIDs.isEmpty()) {
            final Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String woACIDsList = "(";
                final StringBuffer sbuf = new StringBuffer(woACIDsList);
                final Iterator it = woACIDs.iterator();
                while (it.hasNext()) {
                    final WorkOrder wo = (WorkOrder) it.next();
                    sbuf.append(String.valueOf(wo.getID())).append(",");
                }
                // removing last ,
                woACIDsList = sbuf.substring(0, (sbuf.toString().length() - 1)) + ")";

                final String sqlStatement = " UPDATE WORKORDER WO \n"
                    + " SET WO.ORDERED = 'Y', WO.DELIVERFROM = 1,  TIMESTAMP = ?, SYSTEMUSER_ID = ? \n" + " WHERE WO.WORKORDER_ID IN " + woACIDsList;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.executeUpdate();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    protected boolean isOracle112Compatible() {
        return serverVersionCheckMgr.isOracleVersionGreaterOrEqualWith(11, 2);
    }

    /**
     * Update the field OPPORTUNITY of WORKORDER with the string passed as parameter.
     *
     * @param result the work orders to update
     * @param opportunity the new opportunity value
     * @throws ServerArchipelException
     */
    public void updateOpportunity(List<WorkOrder> result, String opportunity) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "UPDATE WORKORDER WO SET WO.OPPORTUNITY = ?, WO.TIMESTAMP = ?, WO.SYSTEMUSER_ID = ? WHERE WO.WORKORDER_ID IN ";
        String coditionStr = null;
        try {
            if (result != null && !result.isEmpty()) {
                coditionStr = this.addMarksInSQLStatement(result.size());
                sqlStatement = sqlStatement + coditionStr;
                stmt = con.prepareStatement(sqlStatement);

                int idx = 1;
                stmt.setString(idx++, opportunity);
                stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());

                for (int i = 0; i < result.size(); i++) {
                    stmt.setLong(idx++, result.get(i).getID());
                }
                stmt.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Returns the needed date for a work order associated to a specific work order line
     *
     * @param workOrderLineID the work order line
     * @return the needed date of its work order, or null if not found
     * @throws ServerArchipelException
     */
    public Date getWorkOrderNeededDate(long workOrderLineID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date woNeededDate = null;

        try {
            final String sqlStatement = "select wo.neededdate \n" + "  from workorder wo, workorderline wol \n" + " where wo.workorder_id = wol.workorder_id\n" + "    and wol.workorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                woNeededDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woNeededDate;
    }

    /**
     * Returns the first needed date of the open work orders linked to a specific stock reservation per grade, for slow movers.
     *
     * @param stockReservationPerGradeID the stock reservation per grade
     * @return the earliest needed date, or null if none
     * @throws ServerArchipelException
     */
    public Date getFirstNeededDateForSlowMovers(long stockReservationPerGradeID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        long statusIDPOCompleted = appServerCache.getStatusID("PO", "40", getSession().getLocale());
        long statusIDPOCancelled = appServerCache.getStatusID("PO", "50", getSession().getLocale());

        long statusIDWONew = appServerCache.getStatusID("WO", "10", getSession().getLocale());
        long statusIDWOInProgress = appServerCache.getStatusID("WO", "20", getSession().getLocale());
        long statusIDWOInProgressPrio = appServerCache.getStatusID("WO", "25", getSession().getLocale());

        try {
            final String sqlStatement = "select min(wo.neededdate) "
        //====================== Work orders
                + "  from workorder wo, workorderline wol "
                // Purchase order lines
                + "  left outer join purchaseorderline pol "
                // Purchase orders
                + "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id "
                // Link with purchase orders
                + "       on (pol.purchaseorderline_id = wol.purchaseorderline_id or pol.purchaseorderline_id in "
                + "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id)), "
                // Reservations
                + " workorderlinereservation wolr "

        //====================== Link between workorders and reservations
                + " where wo.workorder_id = wol.workorder_id "
                + "   and wol.workorderline_id = wolr.workorderline_id "
                + "   and wolr.stockreservationpergrade_id = ? "

        //====================== Only for details not completely filled or cancelled
                + "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled "
                + "   and wo.deliverfrom = 2 "

        //====================== Only for work orders which are new and in progress
                + "   and wo.status_id in (?, ?, ?) "

        //====================== Only for work orders which are linked to a disconnected purchase order
                + "   and ((nvl(wol.PURCHASEORDERLINE_ID, 0) = 0 and (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0) "
                + "       or po.status_id in (?, ?) "
                + "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) "
                + "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDWONew);
            stmt.setLong(idx++, statusIDWOInProgress);
            stmt.setLong(idx++, statusIDWOInProgressPrio);
            stmt.setLong(idx++, statusIDPOCompleted);
            stmt.setLong(idx++, statusIDPOCancelled);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean isWorkOrderCompletelyPicked(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = true;
        try {

            String sqlStatement = null;

            sqlStatement = "select sum(nvl((select wol.quantityordered - wol.quantityfilled -  wol.quantitycancelled " + "          from workorderline wol where wol.workorderline_id = t.workorderline_id) - "
                + "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) "
                + "          from picklist pl, picklistline pll, picklistlineorigin plo " + "         where pll.picklist_id = pl.picklist_id "
                + "           and plo.picklistline_id = pll.picklistline_id " + "           and plo.baselinetype = t.origin " + "           and plo.baselinetable = ? "
                + "           and plo.baselinetable_link_id = t.workorderline_id " + "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0)) "
                + "  from v_createpicklist t " + " where t.workorder_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            stmt.setLong(index++, workOrderID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1) == 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;

    }

    public boolean canPartiallyPickWO(VCreatePickList vcpl) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;
        try {

            String sqlStatement = null;

            sqlStatement = "select count(1) " + "  from v_createpicklist t " + " where t.STOCKTYPE = ? " + "  and t.STOCKRESERVATIONPERGRADE_ID = ? " + "  and t.ORIGIN in "
                + "(1, 2, 3, 4, 5, 6, 8, 9) " + "  and t.ALLOWPHASEDELIVERY = 'N' "
                + " and nvl((select wol.quantityordered - wol.quantityfilled -  wol.quantitycancelled " + "          from workorderline wol where wol.workorderline_id = t.workorderline_id) - "
                + "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) "
                + "          from picklist pl, picklistline pll, picklistlineorigin plo " + "         where pll.picklist_id = pl.picklist_id "
                + "           and plo.picklistline_id = pll.picklistline_id " + "           and plo.baselinetype = t.origin " + "           and plo.baselinetable = ? "
                + "           and plo.baselinetable_link_id = t.workorderline_id " + "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0) > 0 ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setInt(index++, vcpl.getStockType());
            stmt.setLong(index++, vcpl.getStockReservationPerGrade().getID());
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");

            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1) == 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;

    }

    /**
     * Resets the picked flag of a work order that is on a picklist but not completely picked.
     */
    public void updateWOPicked(long woId) throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";

        try {

            if (!isWorkOrderOnPicklist(woId) || isWorkOrderCompletelyPicked(woId))
                return;

            sqlStatement = "update workorder wo " + "   set wo.workorderpicked = 'N', wo.timestamp = ?, wo.systemuser_id = ? " + " where wo.workorder_id = ? " + "   and wo.status_id in "
                + "(select s.status_id from status s where s.statustype = ? and s.code in (?, ?)) " + "   and (select count(1) " + "          from workorderline      wol, "
                + "               picklistlineorigin plo, " + "               picklistline       pll, " + "               picklist           pl "
                + "         where wo.workorder_id = wol.workorder_id " + "           and wol.workorderline_id = plo.baselinetable_link_id " + "           and plo.baselinetype = wo.origin "
                + "           and plo.baselinetable = ? " + "           and plo.picklistline_id = pll.picklistline_id " + "           and pll.picklist_id = pl.picklist_id "
                + "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?))) = 0";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, woId);
            stmt.setString(idx++, "WO");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setString(idx++, "PL");
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "50");
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Returns the move-items-into-transit setting of the work order's processing stockroom, or -1 if not found.
     */
    public int getStockMoveItemsIntoTransit(long workorder_id) throws ServerArchipelException {
        int ret = -1;

        String sqlString = " select s.moveitemsintotransit from workorder wo, stockroom s where wo.processingstockroom_id=s.stockroom_id ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("wo.workorder_id", 1, Long.valueOf(workorder_id), 9);
        Object obj = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
        ret = ABSNumberUtils.toInt(obj, -1);

        return ret;
    }

    /**
     * Returns the work order with the given number for the shipment list. If it only exists for another
     * business unit, a work order with ID -1 carrying that business unit's code is returned.
     *
     * @param woNumber the work order number
     * @param businessUnitId the business unit, or -2 to check the business units serviced by the stockroom
     * @param stockRoomId the stockroom
     * @return the work order, or null if not found
     */
    public WorkOrder getWOForShipmentList(long woNumber, long businessUnitId, long stockRoomId) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            final String supplementaryCheckOnBU = "       CASE\n" + "         WHEN WO.BUSINESSUNIT_ID IN\n" + "              (SELECT SRBU.BUSINESSUNIT_ID\n" + "                 FROM STOCKROOMSSERVICINGBU SRBU\n" + "                WHERE SRBU.STOCKROOM_ID = ?) THEN\n" + "          'Y'\n"
                + "         ELSE\n" + "          'N'\n" + "       END CASE,";
            stmt = con
                .prepareStatement("SELECT WO.WORKORDER_ID,\n"
                    + "       WO.BUSINESSUNIT_ID,\n"
                    + (businessUnitId == -2 ? supplementaryCheckOnBU : "'Y', ")
                    + "       (SELECT BU.CODE\n"
                    + "          FROM BUSINESSUNIT BU\n"
                    + "         WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID),\n"
                    + "       WO.ALLOWPHASEDELIVERY,\n"
                    + "       WO.ORIGIN,\n"
                    + "       WO.STATUS_ID\n"
                    + "  FROM WORKORDER WO\n"
                    + " WHERE WO.WORKORDERNUMBER = ? ");
            int idx = 1;

            if (businessUnitId == -2) {
                stmt.setLong(idx++, stockRoomId);
            }
            stmt.setLong(idx++, woNumber);

            rs = stmt.executeQuery();
            String wrongBUCode = null;
            while (rs.next()) {
                if ((businessUnitId == -2 && "Y".equals(rs.getString(3))) || rs.getLong(2) == businessUnitId) {
                    wo = new WorkOrder(rs.getLong(1));
                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                    idx = 4;
                    wo.getBusinessUnit().setCode(rs.getString(idx++));
                    wo.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
                    wo.setOrigin(rs.getInt(idx++));
                    wo.setStatus(new Status(rs.getLong(idx++)));
                    genericLoadInfo(wo.getStatus());
                    return wo;
                } else {
                    wrongBUCode = rs.getString(4);
                }
            }
            if (wrongBUCode != null) {
                wo = new WorkOrder(-1L);
                wo.setBusinessUnit(new BusinessUnit());
                wo.getBusinessUnit().setCode(wrongBUCode);
                return wo;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    public void updateWorkOrderExecutedBy(long workOrderID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        try {
            final String sqlStatement = " update workorder woupd "
                + "   set woupd.executedby = "
                + "       (select nvl(max(wol.executedby), 1) "
                + "          from workorderline wol "
                + "         where wol.workorder_id = woupd.workorder_id) "
                + " where woupd.workorder_id = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

}
