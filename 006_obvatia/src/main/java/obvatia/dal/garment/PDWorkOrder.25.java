package obvatia.dal.garment;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
        private PDWorkOrderLine pdWorkOrderLine;


        public void updateStockReservationsPerGradeForCancel(long workOrderID) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                //Cuando se cambia un pedido de linea a cancelado, se anulan todas las reservas
                PreparedStatement stmt2 = null;
                PreparedStatement stmt3 = null; // Borrar de workOrderLineReservation
                PreparedStatement stmt4 = null; // Líneas de picklist con cantidad recogida de la línea de pedido.
                PreparedStatement stmt5 = null; // Actualizar qtypicked del picklistline
                PreparedStatement stmt6 = null; // Actualizar qtypicked y qtycancelled de picklistlineorigin
                ResultSet rs = null;
                ResultSet rs1 = null;
                try {
                        //Esta select sirve tanto para el pedido de mova como para el pedido del producto intermedio.
                        String sqlStatement = "select a.workorderline_id," +
                                "a.stockreservationpergrade_id, a.stocktype, " +
                                "a.quantity,  p.code, s.code,  qg.code," +
                                "  w.origin, w.workorderpicked, r.registerpickingforsalesnote" +
                                " from workorderlinereservation a" +
                                "    join STOCKRESERVATIONPERGRADE SRG " +
                                "    on SRG.STOCKRESERVATIONPERGRADE_ID = A.STOCKRESERVATIONPERGRADE_ID " +
                                "  join STOCKDEFINITIONPERITEM SDI " +
                                "    on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                                "  join QUALITYGRADE QG " +
                                "    on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID, " +
                                " workorderline b," +
                                " product_link p, sizedefinition_link s, " +
                                " workorder w, stockroom r " +
                                " where a.workorderline_id = b.workorderline_id " +
                                " and b.product_link_id = p.product_link_id " +
                                " and s.sizedefinition_id = SDI.SIZEDEFINITION_ID " +
                                " and b.workorder_id = " +
                                " w.workorder_id and w.processingstockroom_id=r.stockroom_id " +
                                " and b.workorder_id = ? ";

                        String sqlStatement3;
                        sqlStatement3 = "delete from workorderlinereservation where workorderline_id = ? and stockreservationpergrade_id = ? and stocktype = ? ";
                        stmt3 = con.prepareStatement(sqlStatement3);

                        boolean notDecrease = isWorkOrderOnPicklist(workOrderID);
                        String sqlStatement4 = "select pll.picklistline_id, plo.picklistlineorigin_id \n" +
                                "from picklistline pll, \n" +
                                "picklistlineorigin plo, picklist pl,\n" +
                                "workorderline wol \n" +
                                "where pll.picklistline_id = plo.picklistline_id \n" +
                                "and lower(plo.baselinetable) = ? \n" +
                                "and pll.qtypicked > 0 \n" +
                                "and plo.baselinetable_link_id = wol.workorderline_id \n" +
                                "and wol.workorderline_id = ? and pll.picklist_id = pl.picklist_id and pl.status_id != ?";

                        stmt4 = con.prepareStatement(sqlStatement4);
                        stmt5 = con.prepareStatement("update picklistline pl set pl.qtypicked = 0 where pl.picklistline_id = ?");
                        stmt6 = con.prepareStatement("update picklistlineorigin plo set plo.qtypicked = 0, plo.qtycancelled = 0 where plo.picklistlineorigin_id = ?");

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, workOrderID);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                                //Update stockreservationpergrade
                                //Actualmente se reestablece el valor de las reservas como estaban antes del pedido
                                long workorderlineID = rs.getLong(1);
                                long stockReservID = rs.getLong(2);
                                int type = rs.getInt(3);
                                int quantity = rs.getInt(4);
                                int origin = rs.getInt(8);
                                Long qtyToReduceSRG = null;
                                boolean workOrderPicked = "Y".equals(rs.getString(9));
                                boolean registerPickingForSalesNote = "Y".equals(rs.getString(10));
                                String field = "";


                                switch ( type ) {
                                        case 1: {
                                                field = "qtynonuniquereserved";
                                                break;
                                        }
                                        case 2: {
                                                field = "qtyuniquereserved";
                                                break;
                                        }
                                        case 3: {
                                                field = "qtyuniquewiithmodifreserved";
                                                break;
                                        }
                                        default:
                                                break;
                                }

                                sqlStatement = "update stockreservationpergrade set " +
                                        field + " = greatest (0, " +
                                        field + " - ? ) " +
                                        "where stockreservationpergrade_id = ? ";
                                if (origin == 6 && !registerPickingForSalesNote && isWorkOrderOnPicklistForOrigin(workOrderID, 2)
                                        || origin == 6 && workOrderPicked || origin == 8 && workOrderPicked || origin == 9 && workOrderPicked) {

                                        qtyToReduceSRG = pdWorkOrderLine.getOutstandingQuantitiesForCancelWOL(workorderlineID);
                                        if (qtyToReduceSRG < 0) {
                                                qtyToReduceSRG = 0l;
                                        }
                                }

                                stmt2 = con.prepareStatement(sqlStatement);
                                stmt2.setLong(1, qtyToReduceSRG != null ? qtyToReduceSRG : quantity);
                                stmt2.setLong(2, stockReservID);

                                stmt2.execute();
                                stmt2.close();
                                //Borrar workOrderLineReservation
                                stmt3.setLong(1, workorderlineID);
                                stmt3.setLong(2, stockReservID);
                                stmt3.setInt(3, type);

                                stmt3.execute();
                                if (notDecrease) {
                                        stmt4.setString(1, "workorderline");
                                        stmt4.setLong(2, workorderlineID);
                                        stmt4.setLong(3, appServerCache.getStatusID("PL", "60", getSession().getLocale()));
                                        try {
                                                rs1 = stmt4.executeQuery();
                                                while (rs1.next()) {
                                                        stmt5.setLong(1, rs1.getLong(1));
                                                        stmt5.execute();

                                                        stmt6.setLong(1, rs1.getLong(2));
                                                        stmt6.execute();
                                                }
                                                // TODO ver como mostrar un informe con los albaranes afectados.
                                        } finally {
                                                try {
                                                        if (rs1 != null) {
                                                                rs1.close();
                                                        }
                                                } catch (final Exception ex) {
                                                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                                }
                                        }
                                }
                        }

                } catch (final SQLException e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        try {
                                DbUtils.close(stmt);
                                if (stmt2 != null)
                                        stmt2.close();
                                if (stmt3 != null)
                                        stmt3.close();
                                if (stmt4 != null)
                                        stmt4.close();
                                if (stmt5 != null)
                                        stmt5.close();
                                if (stmt6 != null)
                                        stmt6.close();
                                DbUtils.close(rs);
                        } catch (final Exception e) {
                                ExceptionHandlerServer.handle(e);
                        }
                }
        }

        /**
         * Obtiene las cantidades pendientes de las reservas por cada nota de picking no completada
         * asociada a las reservas de las órdenes de trabajo
         *
         * @param workOrderIDList example "1240,214,2125,25445,451"
         * @return Las columnas de cada registro son:
         * 0 - picklist_id
         * 1 - código de producto
         * 2 - código de talla
         * 3 - código de calidad
         * 4 - tipo de stock
         * 5 - cantidad pendiente
         * 6 - workOrder_id
         * @throws ServerArchipelException
         */
        public ArrayList<ArrayList> getLinesBeforeCancelWorkOrder(String workOrderIDList) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                ArrayList ret = new ArrayList();
                long statusIssuedCompleted = appServerCache.getStatusID("PL", "60", getSession().getLocale());
                String sqlStatement = "select t.picklist_id, p.code, sz.code, q.code, t.stocktype, t.ss, t.workorder_id " +
                        "from stockreservationpergrade srpg, stockdefinitionperitem sdi, product p, sizedefinition sz, qualitygrade q," +
                        "(select wo.workorder_id, pl.picklist_id, pll.stockreservationpergrade_id, pll.stocktype, sum(pllo.qtytopick - pllo.qtyissued) ss " +
                        "from workorder wo, workorderline wol, picklistlineorigin pllo, picklistline pll, picklist pl " +
                        "where wo.workorder_id=wol.workorder_id and wol.workorderline_id=pllo.baselinetable_link_id " +
                        "and pllo.baselinetable = 'WORKORDERLINE' and pllo.picklistline_id = pll.picklistline_id and pll.picklist_id = pl.picklist_id " +
                        "and wo.workorder_id in (" + workOrderIDList + ") and pl.status_id != ? group by wo.workorder_id, pl.picklist_id," +
                        "pll.stockreservationpergrade_id, pll.stocktype) t " +
                        "where srpg.stockreservationpergrade_id = t.stockreservationpergrade_id " +
                        "and srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id " +
                        "and sdi.product_id = p.product_id and sdi.sizedefinition_id = sz.sizedefinition_id " +
                        "and srpg.qualitygrade_id = q.qualitygrade_id order by t.picklist_id ";
                try {
                        // La lista se concatena en la SQL: solo se admiten identificadores numéricos
                        if (workOrderIDList != null && !workOrderIDList.matches("[0-9,\\s-]*")) {
                                throw new IllegalArgumentException("Invalid work order id list");
                        }
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, statusIssuedCompleted);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                                ArrayList line = new ArrayList();
                                int index = 1;
                                line.add(Long.valueOf(rs.getInt(index++)));
                                line.add(rs.getString(index++));
                                line.add(rs.getString(index++));
                                line.add(rs.getString(index++));
                                int stockType = rs.getInt(index++);
                                if (stockType == 1)
                                        line.add("Non Unique");
                                else if (stockType == 2)
                                        line.add("Unique");
                                else if (stockType == 3)
                                        line.add("Unique with modifications");
                                line.add(rs.getInt(index++));
                                line.add(rs.getLong(index++));
                                ret.add(line);
                        }

                } catch (final Exception e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        DbUtils.close(rs, stmt);
                }
                return (ret);
        }


        public ArrayList getWorkOrdersFromVCreatePickListRscWops(long stokReservationPerGradeID, int stocktypeID) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                ArrayList al = null;
                try {
                        final String sqlString = " SELECT WORKORDER_ID, WORKORDERNUMBER, ORIGIN, STOCKROOM_ID " +
                                " FROM V_CREATEPICKLIST_RSC_WOPS " +
                                "  WHERE STOCKRESERVATIONPERGRADE_ID = ? " +
                                " AND STOCKTYPE = ?";

                        stmt = con.prepareStatement(sqlString);

                        stmt.setLong(1, stokReservationPerGradeID);
                        stmt.setInt(2, stocktypeID);
                        rs = stmt.executeQuery();
                        al = new ArrayList();
                        VCreatePickListRscWops vcplRscWops = null;
                        while (rs.next()) {
                                vcplRscWops = new VCreatePickListRscWops();
                                vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(1)));
                                vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(2));
                                vcplRscWops.getWorkOrder().setOrigin(rs.getInt(3));
                                vcplRscWops.setStockroom_id(rs.getLong(4));
                                al.add(vcplRscWops);
                        }
                } catch (final Exception e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        DbUtils.close(rs, stmt);
                }
                return (al);
        }

        public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stop_id) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                ArrayList<String> al = null;
                try {
                        long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
                        long statusMOCancelled = appServerCache.getStatusID("MO", "40", getSession().getLocale());
                        long statusSNCancelled = appServerCache.getStatusID("WO", "40", getSession().getLocale());

                        final String sqlString = " select 1, pn.notenumber from Packingnote pn\n" +
                                "       where pn.status_id <> ? \n" +
                                "       and pn.picklistprinted = 'Y'\n" +
                                "       and pn.stop_id = ? \n" +
                                "       \n" +
                                "union\n\n" +
                                "select 2,wo.workordernumber from workorder wo\n" +
                                "       where wo.origin = ?\n" +
                                "       and wo.picklistprinted = 'Y' \n" +
                                "       and wo.stop_id = ? \n" +
                                "       and wo.status_id <> ? \n" +
                                "       \n" +
                                "union\n\n" +
                                "select 3,wo.workordernumber from workorder wo\n" +
                                "       where wo.origin = ? \n" +
                                "       and wo.picklistprinted = 'Y' \n" +
                                "       and wo.stop_id = ? \n" +
                                "       and wo.status_id <> ?";

                        stmt = con.prepareStatement(sqlString);

                        int idx = 1;
                        stmt.setLong(idx++, statusPNCancelled);
                        stmt.setLong(idx++, stop_id);
                        stmt.setInt(idx++, 10);
                        stmt.setLong(idx++, stop_id);
                        stmt.setLong(idx++, statusMOCancelled);
                        stmt.setInt(idx++, 6);
                        stmt.setLong(idx++, stop_id);
                        stmt.setLong(idx++, statusSNCancelled);
                        rs = stmt.executeQuery();
                        al = new ArrayList<String>();
                        String packNotes = null;
                        String mountingOrders = null;
                        String salesNotes = null;
                        while (rs.next()) {
                                int type = rs.getInt(1);
                                String number = rs.getString(2);
                                switch ( type ) {
                                        case 1: {
                                                if (packNotes == null)
                                                        packNotes = " " + number;
                                                else
                                                        packNotes = packNotes + ", " + number;
                                                break;
                                        }
                                        case 2: {
                                                if (mountingOrders == null)
                                                        mountingOrders = " " + number;
                                                else
                                                        mountingOrders = mountingOrders + ", " + number;
                                                break;
                                        }
                                        case 3: {
                                                if (salesNotes == null)
                                                        salesNotes = " " + number;
                                                else
                                                        salesNotes = salesNotes + ", " + number;
                                                break;
                                        }
                                        default:
                                                break;
                                }
                        }
                        al.add(packNotes);
                        al.add(mountingOrders);
                        al.add(salesNotes);
                } catch (final Exception e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        DbUtils.close(rs, stmt);
                }
                return (al);
        }

        public boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                boolean found = false;
                try {
                        long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
                        long statusWOCancelled = appServerCache.getStatusID("WO", "40", getSession().getLocale());
                        long statusSRCancelled = appServerCache.getStatusID("SR", "10", getSession().getLocale());

                        final String sqlString =
                                "select 1\n" +
                                        "\tfrom Packingnote pn\n" +
                                        " where pn.status_id <> ? \n" +
                                        "\t and pn.stop_id = ? \n" +
                                        "\t and pn.routecontrol_id = ?\n" +
                                        "union\n" +
                                        "\n" +
                                        "select 2\n" +
                                        "\tfrom workorder wo\n" +
                                        " where wo.stop_id = ?\n" +
                                        "\t and wo.status_id <> ?\n" +
                                        "   and wo.routecontrol_id = ?  union\n" +
                                        "\n" +
                                        "select 3\n" +
                                        "\tfrom straightevenreturn ser \n" +
                                        "\tleft outer join stop s on ser.stop_id = s.stop_id\n" +
                                        " where (ser.stop_id = ?  or\n" +
                                        "\t\t\t (ser.stop_id = null and ser.pickupdate < = ? and ser.status_id = ? and\n" +
                                        "\t\t\t ser.distributionpoint_id in\n" +
                                        "\t\t\t (select dp.distributionpoint_id\n" +
                                        "\t\t\t\tfrom distributionpoint dp, department dd , routestop r\n" +
                                        "\t\t\t\twhere dp.department_id = dd.department_id\n" +
                                        "\t\t\t\tand dd.customer_id = r.customer_id\n" +
                                        "\t\t\t\tand r.routestop_id = ?)))\n" +
                                        "\t\t\tand s.routecontrol_id = ? ";

                        stmt = con.prepareStatement(sqlString);
                        int idx = 1;
                        stmt.setLong(idx++, statusPNCancelled);
                        stmt.setLong(idx++, stop.getID());
                        stmt.setLong(idx++, stop.getRouteControl().getID());
                        stmt.setLong(idx++, stop.getID());
                        stmt.setLong(idx++, statusWOCancelled);
                        stmt.setLong(idx++, stop.getRouteControl().getID());
                        stmt.setLong(idx++, stop.getID());
                        stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
                        stmt.setLong(idx++, statusSRCancelled);
                        stmt.setLong(idx++, stop.getID());
                        stmt.setLong(idx++, stop.getRouteControl().getID());
                        rs = stmt.executeQuery();
                        found = rs.next();
                } catch (final Exception e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        DbUtils.close(rs, stmt);
                }
                return (found);
        }

        public void updateRouteStopForMovedRouteStop(long fromRouteStopID) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;

                try {
                        final String sqlStatement = " update workorder " +
                                "   set routestop_id = null, systemuser_id = ?, timestamp = ? " +
                                " where routestop_id = ? ";

                        stmt = con.prepareStatement(sqlStatement);
                        int i = 1;
                        stmt.setLong(i++, getSession().getSysUserProfile().getID());
                        stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
                        stmt.setLong(i++, fromRouteStopID);
                        stmt.executeUpdate();

                } catch (final Exception e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        try {
                                DbUtils.close(stmt);
                        } catch (Exception e) {
                                ExceptionHandlerServer.handle(e);
                        }
                }
        }

        public void updateWorkOrderForStopNumber(long stopID, int stopnr) throws ServerArchipelException {

                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                String sqlStatement = null;

                try {
                        sqlStatement = "update workorder set stopnumber = ?,systemuser_id = ?,timestamp = ? where stop_id = ? ";
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setInt(1, stopnr);
                        stmt.setLong(2, getSession().getSysUserProfile().getID());
                        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                        stmt.setLong(4, stopID);
                        stmt.executeUpdate();
                } catch (final SQLException e) {
                        ExceptionHandlerServer.handle(e);
                } finally {
                        DbUtils.close(stmt);
                }
        }

        public Employee getEmployeeNameNumber(long creationUserID, long workorderID) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                Employee emp = null;
                String sqlStatement = null;

                try {
                        sqlStatement = "select em.employee_id,em.employeenumber, em.name\n" +
                                "from workorder w, systemuser su\n" +
                                "     left outer join employee em on em.employee_id = su.employee_id\n" +
                                "where su.systemuser_id = w.creationuser_id\n" +
                                "and w.workorder_id = ?\n" +
                                "and w.creationuser_id = ? ";
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, workorderID);
                        stmt.setLong(2, creationUserID);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                                long empID = rs.getLong(1);
                                if (rs.wasNull()) return null;
                                emp = new Employee(empID);
                                emp.setEmployeeNumber(rs.getLong(2));
                                emp.setName(rs.getString(3));
                                return emp;
                        } else {
                                return emp;
                        }

                } catch (final SQLException e) {
                        ExceptionHandlerServer.handle(e);
                        return null;
                } finally {
                        DbUtils.close(rs, stmt);
                }
        }


        /**
         * Mira si en la picklistlineorigin esta workOrder con el origen pasado como parametro.
         *
         * @param workorderID
         * @param origin
         * @throws ServerArchipelException
         */
        public boolean isWorkOrderOnPicklistForOrigin(long workorderID, int origin) throws ServerArchipelException {
                final Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                Employee emp = null;
                String sqlStatement = null;

                try {

                        String sqlString =
                                " SELECT COUNT(*) " +
                                        "   FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, PICKLIST PL " +
                                        "  WHERE     PLO.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID " +
                                        "  AND PL.PICKLIST_ID=PLL.PICKLIST_ID AND " +
                                        "  UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
                                        "  AND PL.ORIGIN = ? " +
                                        "     AND EXISTS " +
                                        "  (SELECT 1 " +
                                        "           FROM WORKORDERLINE WOL " +
                                        "          WHERE WOL.WORKORDER_ID = ? " +
                                        "            AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID) ";

                        stmt = con.prepareStatement(sqlString);
                        stmt.setLong(1, origin);
                        stmt.setLong(2, workorderID);
                        rs = stmt.executeQuery();
                        if (rs.next()) {

                                return rs.getLong(1) > 0 ? true : false;
                        } else {
                                return false;
                        }

                } catch (final SQLException e) {
                        ExceptionHandlerServer.handle(e);
                        return false;
                } finally {
                        DbUtils.close(rs, stmt);
                }
        }

        /**
         * Verifica si el parte del orden de trabajo esta generado
         *
         * @param workorder_id
         * @return true si WORKORDERPRINTED es 'Y'
         * @throws ServerArchipelException
         */

        public boolean isWorkOrderPrinted(long workorder_id) throws ServerArchipelException {
                boolean ret = false;
                String sqlString = "SELECT WO.WORKORDERPRINTED FROM WORKORDER WO WHERE 1 = 1";
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);
                ret = "Y".equals(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc));

                return ret;
        }
}
