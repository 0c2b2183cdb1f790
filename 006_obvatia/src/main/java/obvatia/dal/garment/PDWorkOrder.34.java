package obvatia.dal.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private PDCustomer pdCustomer;
    private PDWearer pdWearer;

    /** Persistence delegate based on a PL/SQL procedure */
    public double getSalesOrderTotalGrossAmount(long woID, long plantID) throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalGrossAmount(?, ?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }

        return result;
    }

    public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTheoreticalWeight(?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTransportCosts(?, ?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date cycleEndDate) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetDeliveryTermUnitPrice(?, ?, ?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.setDouble(idx++, weight);
            stmt.setDate(idx++, cycleEndDate);
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesTotalAmount(?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } catch (Exception e) {
            Transaction.rollback();
            ExceptionHandlerServer.handle(e);
            result = 0;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    /**
     * To get the Sales Order total discount amount.
     *
     * @param woID
     *            Work order ID
     * @return Sales order total discount
     * @throws ServerArchipelException
     */
    public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesTotalDisc(?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    /**
     * To get the Sales Order emblem total amount.
     *
     * @param woID
     *            Work order ID
     * @return emblem total amount
     * @throws ServerArchipelException
     */
    public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotDisc(?, ?)}");

            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.execute();
            result = stmt.getDouble(1);
        } catch (SQLException ex) {
            // NULL data error code
            if (ex.getErrorCode() == 1403) {
                result = 0;
            }
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return result;
    }

    /**
     * Check if there is a push order containing this stock item.
     */

    public WorkOrder checkPushOrder(long uiID) throws ServerArchipelException {
        String sqlStatement =
                "select wo.workorder_id, wo.workordernumber\n, wo.status_id" + "   from stocktransferheader     sth,\n" +
                        "       workorder               wo,\n" + "       stocktransferline       stl,\n" +
                        "       stocktransferuniqueitem stu,\n" + "       uniqueitem              ui,\n" +
                        "       stockroom               s\n" + " where sth.stockdeliveryworkorder_id = wo.workorder_id\n" +
                        "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n" +
                        "   and stu.stocktransferline_id = stl.stocktransferline_id\n" +
                        "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n \tand s.stockroom_id=wo.processingstockroom_id" +
                        "    and ui.uniqueitem_id = ? \tand stu.accepted = 'N' ";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uiID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            WorkOrder wo = new WorkOrder(rs.getLong(1));
            wo.setWorkOrderNumber(rs.getLong(2));
            wo.setStatus(new Status(rs.getLong(3)));
            return wo;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param customerID
     *            If not greater than 0, query only orders without customer
     */
    public WorkOrder getReplenishmentWorkOrderNew(long stockRoomID, long customerID, boolean customerOwned,
                                                  boolean forMinStockQty) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {
            long statusIDNew = appServerCache.getStatusID("WO", "10", this.getSession().getLocale());
            //@formatter:off
            String sqlStatement = "";
            if (forMinStockQty)
                sqlStatement = "with DATES as\n" +
                        " (select TRUNC(?, 'iw') as WEEK_START_DATE,\n" +
                        "         (TRUNC(?, 'iw') + 6) as WEEK_END_DATE\n" +
                        "    from DUAL)";

            sqlStatement += " select WO.WORKORDER_ID, WO.REASONCODE_ID, WO.PROCESSINGSTOCKROOM_ID \n" +
                    "  from WORKORDER WO, STOCKROOM SR " + (forMinStockQty ? ", DATES\n" : "\n") +
                    " where WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n" +
                    "   and WO.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID\n" +
                    "\t\tand WO.CUSTOMEROWNED = ?\n" +
                    (customerID > 0 ? " and WO.CUSTOMER_LINK_ID = ?\n" : " and WO.CUSTOMER_LINK_ID is null\n")+
                    "   and WO.ORIGIN = ?\n" +
                    "   and WO.DELIVERFROM = ?\n" +
                    "   and WO.STATUS_ID = ?\n" +
                    "\t\tand SR.STOCKROOM_ID = ?\n"
                    + (forMinStockQty ?" and WO.REQUESTDATE between DATES.WEEK_START_DATE " +
                            "and DATES.WEEK_END_DATE" :
                    " order by WO.REQUESTDATE desc");
            //@formatter:on
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (forMinStockQty){
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            }
            stmt.setString(index++, customerOwned ? "Y" : "N");
            if (customerID > 0)
                stmt.setLong(index++, customerID);
            stmt.setInt(index++, 12);
            stmt.setLong(index++, 3L);
            stmt.setLong(index++, statusIDNew);
            stmt.setLong(index++ , stockRoomID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wo;
    }

    public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long polID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoad = null;
        ResultSet rs = null;

        ArrayList<WorkOrderLine> workorderlines = null;
        //@formatter:off
        String sqlStatement = "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n" +
                "  FROM PURCHASEORDERLINEDETAIL   POLD,\r\n" +
                "       PURCHASEORDERLINE         POL,\r\n" +
                "       BACKORDERPURCHASEORDERWOL BOPO,\r\n" +
                "       BACKORDEREXECUTIONWOL     BOE,\r\n" +
                "       BACKORDERWOL              BOL,\r\n" +
                "       WORKORDERLINE             WOL,\r\n" +
                "       WORKORDER                 WO\r\n" +
                " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n" +
                "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\r\n" +
                "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" +
                "   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID\r\n" +
                "   AND BOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" +
                "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" +
                "   AND POL.PURCHASEORDERLINE_ID = ?\r\n" +
                "\r\n" +
                "UNION\r\n" +
                "\r\n" +
                "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n" +
                "  FROM PURCHASEORDERLINEDETAIL    POLD,\r\n" +
                "       PURCHASEORDERLINE          POL,\r\n" +
                "       BACKORDERPURCHASEORDERWOLE BOPOE,\r\n" +
                "       BACKORDEREXECUTIONWOLE     BOEE,\r\n" +
                "       BACKORDERWOLE              BOLE,\r\n" +
                "       WORKORDERLINE              WOL,\r\n" +
                "       WORKORDERLINEEMBLEM        WOLE,\r\n" +
                "       WORKORDER                  WO\r\n" +
                " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n" +
                "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPOE.PURCHASEORDERLINEDETAIL_ID\r\n" +
                "   AND BOPOE.BACKORDEREXECUTIONWOLE_ID = BOEE.BACKORDEREXECUTIONWOLE_ID\r\n" +
                "   AND BOEE.BACKORDERWOLE_ID = BOLE.BACKORDERWOLE_ID\r\n" +
                "   AND BOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID\r\n" +
                "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" +
                "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" +
                "   AND POL.PURCHASEORDERLINE_ID = ?";
        //@formatter:on

        try {
            stmtLoad = con.prepareStatement(sqlStatement);
            int i = 1;
            stmtLoad.setLong(i++, polID);
            stmtLoad.setLong(i++, polID);
            rs = stmtLoad.executeQuery();
            workorderlines = new ArrayList<>();

            while (rs.next()) {
                int idx = 1;
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));
                this.loadInfo(wo);
                if (wo.getWearerEmployment() != null)
                    wo.getWearerEmployment()
                            .setWearer(this.pdWearer
                                    .getWearerInfoFromWearerEmployment(wo.getWearerEmployment().getID()));
                if (wo.getCustomer() != null)
                    this.pdCustomer.loadCustomerShortInfo(wo.getCustomer());
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                this.genericLoad(wol);
                wol.setWorkOrder(wo);
                workorderlines.add(wol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmtLoad != null)
                    stmtLoad.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return workorderlines;
    }
}
