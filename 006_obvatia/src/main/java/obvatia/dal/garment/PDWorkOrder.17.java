package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<>();
        boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3);

        try {
            String sqlStatement = "select wo.workorder_id, wo.processingstockroom_id, wo.customer_link_id, \n" + " (select we.wearer_id \n" + " from weareremployment we \n" + " where we.weareremployment_id = wo.weareremployment_link_id), wo.businessunit_id, \n" + " (select dp.department_id \n" + " from distributionpoint dp \n" + " where dp.distributionpoint_id = wo.distributionpoint_link_id), wo.origin, \n" + " wol.workorderline_id, wol.product_link_id, wol.prewash \n" + "from workorder wo, workorderline wol \n" + "where wo.workorder_id = wol.workorder_id \n" + "and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n" + "and wo.status_id <> ? \n" + "and wo.status_id <> ? \n" + "and wo.customer_link_id is not null \n" + "and wo.origin <> ? \n" + "and wo.origin <> ? \n" + "and wo.origin <> ? \n"
                    + (checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "") + " and wol.purchaseorderline_id = ? \n" + "union all \n" + "select wo.workorder_id, wo.processingstockroom_id, wo.customer_link_id, \n" + " (select we.wearer_id \n" + " from weareremployment we \n" + " where we.weareremployment_id = wo.weareremployment_link_id), wo.businessunit_id, \n" + " (select dp.department_id \n" + " from distributionpoint dp \n" + " where dp.distributionpoint_id = wo.distributionpoint_link_id), wo.origin, \n" + " wol.workorderline_id, wol.product_link_id, wol.prewash \n" + "from workorderlinepurchordline wolpol \n" + "join workorderline wol on wol.workorderline_id = wolpol.workorderline_id \n" + "join workorder wo on wo.workorder_id = wol.workorder_id \n" + "where wolpol.purchaseorderline_id = ? \n" + "and wol.purchaseorderline_id is null \n" + "and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n" + "and wo.status_id <> ? \n" + "and wo.status_id <> ? \n" + "and wo.customer_link_id is not null \n" + "and wo.origin <> ? \n" + "and wo.origin <> ? \n" + "and wo.origin <> ? \n"
                    + (checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "") + " order by 1";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
            stmt.setInt(index++, 8);
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    stmt.setLong(index++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(index++, 1L);
                }
            }
            stmt.setLong(index++, purchaseOrderLineID);

            // the second branch filters on the purchase order line first
            stmt.setLong(index++, purchaseOrderLineID);
            stmt.setLong(index++, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("WO", "30", getSession().getLocale()));
            stmt.setInt(index++, 8);
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    stmt.setLong(index++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(index++, 1L);
                }
            }

            rs = stmt.executeQuery();
            WorkOrder wo = null;
            long id = -1;
            WorkOrderLine wol;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                if (wo == null || id != wo.getID()) {
                    wo = new WorkOrder(id);
                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                        wo.setProcessingStockRoom(new StockRoom(id));
                    wo.setCustomer(new Customer(rs.getLong(index++)));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setWearerEmployment(new WearerEmployment());
                        wo.getWearerEmployment().setWearer(new Wearer(id));
                    }
                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setDistributionPoint(new DistributionPoint());
                        wo.getDistributionPoint().setDepartment(new Department(id));
                    }
                    wo.setOrigin(rs.getInt(index++));
                    workOrders.add(wo);
                } else {
                    // same work order as the previous row: skip its header columns
                    index += 6;
                }

                wol = new WorkOrderLine(rs.getLong(index++));
                wol.setProduct(new Product(rs.getLong(index++)));
                wol.setPrewash(rs.getInt(index++));
                if (wo.getAllWorkOrderLines() == null)
                    wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
                wo.getAllWorkOrderLines().add(wol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }

    public Date getFirstNeededDate(long stockReservationPerGradeID) throws ServerArchipelException {
        return getFirstNeededDate(stockReservationPerGradeID, false);
    }

    public Date getFirstNeededDate(long stockReservationPerGradeID, boolean usePriorities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long statusIDCompleted = appServerCache.getStatusID("PO", "40", getSession().getLocale());
        long statusIDCancelled = appServerCache.getStatusID("PO", "50", getSession().getLocale());

        try {
            sqlStatement = "SELECT MIN(NEEDEDDATE) from\n" + "(select NEEDEDDATE, wol.PURCHASEORDERLINE_ID\n" + "  FROM WORKORDER, WORKORDERLINE wol, WORKORDERLINERESERVATION wolr\n" + " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" + "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" + "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" + "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n"
                    + "union all\n" + "select NEEDEDDATE, wolpol.PURCHASEORDERLINE_ID\n" + "  FROM WORKORDER, WORKORDERLINE wol, workorderlinepurchordline wolpol, WORKORDERLINERESERVATION wolr\n" + " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" + "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" + "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" + "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n"
                    + "   AND wolpol.workorderline_id = wol.workorderline_id) x\n" + "   where\n" + "   nvl(x.PURCHASEORDERLINE_ID, 0) = 0 OR\n" + "       x.PURCHASEORDERLINE_ID IN\n" + "       (SELECT PURCHASEORDERLINE_ID\n" + "           FROM PURCHASEORDERLINE, PURCHASEORDERHEADER\n" + "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID =\n" + "                PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID\n" + "            AND (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) OR\n"
                    + "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" + "                PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 AND\n" + "                PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND\n" + "                PURCHASEORDERLINE.QUANTITYCANCELLED > 0 AND\n" + "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" + "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" + "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" + "                PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 AND\n"
                    + "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" + "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" + "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" + "                PURCHASEORDERLINE.QUANTITYRECEIVED > 0 AND\n" + "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" + "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" + "                PURCHASEORDERLINE.QUANTITYRECEIVED) <\n"
                    + "                (select sum(Quantity)\n" + "                     from WORKORDERLINERESERVATION\n" + "                    where STOCKRESERVATIONPERGRADE_ID = ?\n" + "                      AND WORKORDERLINE_ID in\n" + "                          (select wol1.workorderline_id\n" + "                             from workorderline wol1\n" + "                            where wol1.purchaseorderline_id =\n" + "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID\n" + "                           union\n"
                    + "                           select wolpol1.workorderline_id\n" + "                             from workorderlinepurchordline wolpol1\n" + "                            where wolpol1.purchaseorderline_id =\n" + "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID)) AND\n" + "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?))))";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            rs = stmt.executeQuery();

            if (!rs.next())
                return null;

            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    public void updateForPurchaseOrderApproval(long purchaseOrderLineID) throws ServerArchipelException {
        updateForPurchaseOrderApproval(purchaseOrderLineID, true);
    }

    public void updateForPurchaseOrderApproval(long purchaseOrderLineID, boolean ordered) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = " UPDATE WORKORDER SET ORDERED = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + " WHERE WORKORDER_ID in (select WORKORDER_ID from WORKORDERLINE where " + " PURCHASEORDERLINE_ID " + " = ? ) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, ordered ? "Y" : "N");
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, purchaseOrderLineID);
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

    public ArrayList getCancelAmounts(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = null;

        try {
            sqlStatement = "select sum(a.quantityordered-a.quantityfilled-a.quantitycancelled),a.purchaseorderline_id, b.recordpassivestock " + "from workorderline a, product b " + "where a.workorder_id = ? " + "and a.purchaseorderline_id is not null " + "and a.product_link_id = b.product_id " + "group by a.purchaseorderline_id, b.recordpassivestock ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            al = new ArrayList<>();

            // flat list of triples: open quantity, purchase order line id, record passive stock flag
            while (rs.next()) {
                int value = rs.getInt(1);
                if (value > 0) {
                    al.add(Integer.valueOf(value));
                    al.add(Long.valueOf(rs.getLong(2)));
                    al.add(rs.getString(3));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = null;

        try {
            sqlStatement = "select A.WORKORDER_ID, A.WORKORDERNUMBER from WORKORDER A where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat((" AND " + sqlWhere));
            }
            sqlStatement = sqlStatement.concat(" ORDER BY A.WORKORDERNUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getOutstandingWorkOrders(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = appServerCache.getStatusID("WO", "30", getSession().getLocale());

        try {
            sqlStatement = "select WORKORDER_ID, WORKORDERNUMBER, NEEDEDDATE from WORKORDER " + " where BUSINESSUNIT_ID = ? AND CUSTOMER_LINK_ID = ? AND STATUS_ID NOT IN (?, ?) order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, statusCancelledID);
            stmt.setLong(4, statusCompletedID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                workorder.setNeededDate(rs.getDate(3));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getOutstandingWOPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = appServerCache.getStatusID("WO", "30", getSession().getLocale());

        try {
            sqlStatement = "select WORKORDER_ID from WORKORDER " + " where WEAREREMPLOYMENT_LINK_ID = ? AND STATUS_ID NOT IN (?, ?) order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, statusCancelledID);
            stmt.setLong(3, statusCompletedID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getOutstandingWorkOrders(long customerID, long prodID, long sizeID, int customerSelection) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
        String customerField = "customer_id";
        switch (customerSelection) {
        case 0:
            customerField = "customer_id";
            break;
        case 1:
            customerField = "debtor_id";
            break;
        case 2:
            customerField = "masteraccount_id";
            break;
        case 3:
            customerField = "commoncustomer_id";
            break;
        case 4:
            customerField = "othercustomer_id";
            break;
        default:
            break;
        }

        try {
            sqlStatement = "  select distinct \t\t\t\t wo.workorder_id, \t\t\t\t wo.workordernumber,          w.wearernumber,\t\t\t\t c.customernumber     from workorder wo, workorderline wol, customer c, weareremployment we, wearer w    where wo.customer_link_id = c.customer_id      and wol.workorder_id = wo.workorder_id      and we.weareremployment_id = wo.weareremployment_link_id      and w.wearer_id = we.wearer_id      and c." + customerField
                    + " = ?      and c.active = ?      and wol.product_link_id = ?      and wo.status_id not in (?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, prodID);
            stmt.setLong(idx++, statusCancelledID);
            stmt.setLong(idx++, statusCompletedID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                WorkOrder workorder = new WorkOrder(rs.getLong(idx++));
                workorder.setWorkOrderNumber(rs.getLong(idx++));
                workorder.setDeliverFrom(rs.getLong(idx++));
                workorder.setCustomer(new Customer());
                workorder.getCustomer().setNumber(rs.getLong(idx++));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public List<Long> getOutstandingWorkOrdersForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        List<Long> workOrdersList = new ArrayList<>();
        long statusCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = appServerCache.getStatusID("WO", "30", getSession().getLocale());

        try {
            sql = " select WO.WORKORDERNUMBER from WORKORDER WO \n" + " where WO.DISTRIBUTIONPOINT_LINK_ID = ? \n" + " and WO.STATUS_ID not in (?, ?)";
            stmt = con.prepareStatement(sql);
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, statusCompletedID);
            stmt.setLong(index, statusCancelledID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                workOrdersList.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrdersList;
    }

}
