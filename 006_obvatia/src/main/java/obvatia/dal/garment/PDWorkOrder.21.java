package obvatia.dal.garment;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    // ------------------- WORKORDER ---------------------------

    public WorkOrder loadInfoForConfirmMountingOrder(long workOrderID, boolean loadLines) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select wo.workorder_id, wo.workordernumber, wo.customerowned, \n"
                    + "       wo.businessunit_id, bu.code, wo.expectedmountingdate, wo.completiondate, \n"
                    + "       wo.confirmationdate, wo.mountingdate, wo.processingstockroom_id, \n"
                    + "       wo.route_id, wo.routecontrol_id, \n"
                    + "       wo.distributionpoint_link_id, dip.distributionpointnumber, dip.description, \n"
                    + "       dip.remarkonpackingnote, dip.remarkondeliverynote, dip.packremarkenddate, dip.deliverremarkenddate, \n"
                    + "       dip.deliverypoint_id, dp.code, dp.description, \n"
                    + "       dip.department_id, d.departmentnumber, d.description, d.occupancy, \n"
                    + "       d.customer_id, c.customernumber, c.name, c.chargewashfirstissue, c.currency_id, wo.stop_id, wo.orderpriority_id, "
                    + "       c.directinvsalesnotes \n"
                    + "from workorder wo, businessunit bu, distributionpoint dip, department d, customer c, deliverypoint dp \n"
                    + "where wo.workorder_id = ? \n"
                    + "      and wo.distributionpoint_link_id = dip.distributionpoint_id \n"
                    + "      and dip.department_id = d.department_id \n"
                    + "      and d.customer_id = c.customer_id \n"
                    + "      and dip.deliverypoint_id = dp.deliverypoint_id \n"
                    + "      and wo.businessunit_id = bu.businessunit_id ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            long id = -1;
            if (rs.next()) {
                idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setCustomerOwned("Y".equals(rs.getString(idx++)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wo.getBusinessUnit().setCode(rs.getString(idx++));
                wo.setExpectedMountingDate(rs.getDate(idx++));
                wo.setCompletionDate(rs.getDate(idx++));
                wo.setConfirmationDate(rs.getDate(idx++));
                wo.setMountingDate(rs.getDate(idx++));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wo.setRoute(new Route(id));
                } else {
                    wo.setRoute(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wo.setRouteControl(new RouteControl(id));
                } else {
                    wo.setRouteControl(null);
                }
                wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wo.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                wo.getDistributionPoint().setDescription(rs.getString(idx++));
                wo.getDistributionPoint().setRemarkOnPackingNote(rs.getString(idx++));
                wo.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(idx++));
                wo.getDistributionPoint().setPackRemarkEndDate(rs.getDate(idx++));
                wo.getDistributionPoint().setDeliverRemarkEndDate(rs.getDate(idx++));
                wo.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                wo.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
                wo.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(idx++));
                wo.setDepartment(new Department(rs.getLong(idx++)));
                wo.getDepartment().setNumber(rs.getLong(idx++));
                wo.getDepartment().setDescription(rs.getString(idx++));
                wo.getDepartment().setOccupancy(rs.getShort(idx++));
                wo.setCustomer(new Customer(rs.getLong(idx++)));
                wo.getCustomer().setNumber(rs.getLong(idx++));
                wo.getCustomer().setName(rs.getString(idx++));
                wo.getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
                wo.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                long stopId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wo.setStop(new Stop(stopId));
                }
                long opId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    wo.setOrderPriority(null);
                } else {
                    wo.setOrderPriority(new OrderPriority(opId));
                }
                wo.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
            }
            if (wo != null && loadLines) {
                wo.setAllWorkOrderLines(new ArrayList());
                DbUtils.close(rs, stmt);
                sqlStatement = "select MIN(wol.workorderline_id), SUM(wol.quantitymounted), \n"
                        + "       wol.product_link_id, p.code, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, \n"
                        + "       wol.sizedefinition_link_id, s.code, \n"
                        + "       wol.finishingmethod_id, f.code, SUM(wol.quantityfirstdelivery), wol.salesitem \n"
                        + "from workorderline wol, product p, sizedefinition s, finishingmethod f \n"
                        + "where wol.workorder_id = ? \n"
                        + "      and wol.product_link_id = p.product_id \n"
                        + "      and wol.sizedefinition_link_id = s.sizedefinition_id \n"
                        + "      and wol.finishingmethod_id = f.finishingmethod_id \n"
                        + "group by p.code, wol.product_link_id, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, \n"
                        + "         wol.sizedefinition_link_id, s.code, wol.finishingmethod_id, f.code, wol.salesitem \n"
                        + "order by p.code, wol.product_link_id, wol.sizedefinition_link_id, wol.finishingmethod_id ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setLong(idx++, workOrderID);
                rs = stmt.executeQuery();
                WorkOrderLine wol = null;
                while (rs.next()) {
                    idx = 1;
                    wol = new WorkOrderLine(rs.getLong(idx++));
                    wol.setQtyMounted(rs.getInt(idx++));
                    wol.setProduct(new Product(rs.getLong(idx++)));
                    wol.getProduct().setCode(rs.getString(idx++));
                    wol.getProduct().setPackingSequence(rs.getInt(idx++));
                    wol.getProduct().setPackingAmount(rs.getShort(idx++));
                    wol.getProduct().setPack("Y".equals(rs.getString(idx++)));
                    wol.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                    wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                    wol.getProduct().setTheoreticalWeight(rs.getDouble(idx++));
                    wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                    wol.getSizeDefinition().setCode(rs.getString(idx++));
                    wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                    wol.getFinishingMethod().setCode(rs.getString(idx++));
                    wol.setQtyFirstDelivery(rs.getInt(idx++));
                    wol.setSalesItem("Y".equals(rs.getString(idx++)));
                    wo.getAllWorkOrderLines().add(wol);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /**
     * Loads a minimum set of information for updating the OnSiteInventory. It
     * simply loads all the non-zero mounted workorderlines, filling only the
     * id, product, size definition, finishing method and mounted quantity.
     */
    public ArrayList getLinesForUpdatingOnSiteInventory(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        try {
            String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, \n"
                    + "       WOL.QUANTITYMOUNTED \n"
                    + "FROM WORKORDERLINE WOL \n"
                    + "WHERE WOL.WORKORDER_ID = ? \n"
                    + "      AND WOL.QUANTITYMOUNTED > 0 ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            WorkOrderLine wol = null;
            while (rs.next()) {
                idx = 1;
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setQtyMounted(rs.getInt(idx++));
                data.add(wol);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return data;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    public POUpdateInfo updateIssueAtWorkstation(WorkOrder workorder, boolean release) throws ServerArchipelException {
        return updateIssueAtWorkstation(workorder, release, true);
    }

    public POUpdateInfo updateIssueAtWorkstation(WorkOrder workorder, boolean release, boolean updateTimestamp) throws ServerArchipelException {
        if (workorder == null) {
            return null;
        }
        return updateIssueAtWorkstation(workorder.getID(), release, updateTimestamp);
    }

    public POUpdateInfo updateIssueAtWorkstation(long workorderID, boolean release) throws ServerArchipelException {
        return updateIssueAtWorkstation(workorderID, release, true);
    }

    public POUpdateInfo updateIssueAtWorkstation(long workorderID, boolean release, boolean updateTimestamp) throws ServerArchipelException {
        POUpdateInfo poUpdateInfo = null;
        if (workorderID < 0) {
            return poUpdateInfo;
        }
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update WORKORDER set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?  "
                    + (updateTimestamp ? ", TIMESTAMP = ?, SYSTEMUSER_ID = ? " : "")
                    + " WHERE WORKORDER_ID = ? ";
            // a release only clears the claim held by the current workstation
            if (release) {
                sqlStatement += " and INPROCESSATWORKSTATION_ID = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (release) {
                stmt.setNull(idx++, Types.NUMERIC);
                stmt.setNull(idx++, Types.TIMESTAMP);
            } else {
                stmt.setLong(idx++, getSession().getWorkstation().getID());
                stmt.setTimestamp(idx++, timestamp);
            }
            if (updateTimestamp) {
                stmt.setTimestamp(idx++, timestamp);
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            }
            stmt.setLong(idx++, workorderID);
            if (release) {
                stmt.setLong(idx++, getSession().getWorkstation().getID());
            }
            stmt.executeUpdate();
            poUpdateInfo = new POUpdateInfo(getSysUserID(), timestamp);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return poUpdateInfo;
        } finally {
            DbUtils.close(stmt);
        }
        return poUpdateInfo;
    }

    public boolean isWorkOrderOnPicklist(long workorder_id) throws ServerArchipelException {
        CallableStatement stmt = null;
        try {
            Connection conn = Transaction.getConnection();
            stmt = conn.prepareCall("{? = call isworkorderonpicklist( ? )}");
            stmt.registerOutParameter(1, java.sql.Types.CHAR);
            stmt.setLong(2, workorder_id);
            stmt.execute();
            return "Y".equals(stmt.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(stmt);
        }
    }

    public boolean isStockroomRegisterPickingFlag(long workorder_id, String setting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            // the column name cannot be bound as a parameter, so it must be a plain identifier
            if (!setting.matches("[A-Za-z0-9_$#]+")) {
                throw new IllegalArgumentException("Invalid stockroom setting: " + setting);
            }
            String sqlStatement = "SELECT S. " + setting.toUpperCase() + " "
                    + "FROM STOCKROOM S, WORKORDER W "
                    + " WHERE W.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
                    + " AND WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorder_id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if ("Y".equals(rs.getString(1))) {
                    result = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


}
