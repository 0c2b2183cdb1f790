package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private PDNonBusinessDay pdNonBusinessDay;

    private PDOrderPriority pdOrderPriority;

    private PDReasonCode pdReasonCode;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * creates new WO based on the input items for the Replenishment
     *
     * @param wo
     * @return
     * @throws ServerArchipelException
     */
    public WorkOrder createWOReplenishment(WorkOrder wo) throws ServerArchipelException {
        try {

            long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();

            if (reasonCodeID <= 0) {
                throw new Exception("Please define at least one reason code as stock replenishment reason.");
            }

            long statusNew = appServerCache.getStatusID("WO", "10", getSession().getLocale());
            Date currentDate = Date.valueOf(LocalDate.now());
            Date firstBusinessDate = pdNonBusinessDay.getFirstBusinessDateForStockroom(wo.getProcessingStockRoom().getID(), currentDate);
            OrderPriority orderPriority;
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);

            wo.setReasonCode(new ReasonCode(reasonCodeID));
            wo.setStatus(new Status(statusNew));
            wo.setOrigin(12);
            wo.setDeliverFrom(3L);
            wo.setAllowPhasedDelivery(true);
            wo.setRequestDate(currentDate);
            wo.setEntryDate(currentDate);
            wo.setNeededDate(firstBusinessDate);
            wo.setExpectedCompleteDate(firstBusinessDate);
            wo.setOrderPriority(orderPriority);
            wo.setWorkOrderNumber(-999);

            long woID = create(wo);
            wo.setID(woID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return wo;
    }

    /**
     * creates a work order for the input internal purchase order
     *
     * @param con
     * @param requestedDate
     * @param purchaseOrder
     * @param stockRoomID
     * @param reasonCodeID
     * @param statusID
     * @param buID
     * @param idCust
     * @param remark
     * @param supplierDefaultDeliveryDays
     * @param exportDate
     * @param priorityID
     * @param shipTo
     * @param shipToStockroomID
     * @param deliveryPointLinkID
     * @return
     * @throws ServerArchipelException
     * @throws SQLException
     */
    public WorkOrder createWOForInternalPO(Connection con, Date requestedDate, long purchaseOrder,
            long stockRoomID, long reasonCodeID, long statusID, long buID,
            long idCust, String remark, int supplierDefaultDeliveryDays, Date exportDate, long priorityID,
            int shipTo, long shipToStockroomID, long deliveryPointLinkID) throws ServerArchipelException, SQLException {

        WorkOrder wo = new WorkOrder();

        Date today = Date.valueOf(LocalDate.now());

        wo.setStatus(new Status(statusID));

        BusinessUnit bu = new BusinessUnit(buID);
        genericLoadInfo(bu);
        wo.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" + bu.getCode()));

        wo.setOrigin(8);
        wo.setDeliverFrom(2L);

        Date requestDate = exportDate;
        wo.setRequestDate(requestDate);
        wo.setEntryDate(today);

        Date neededDate = ABSDateUtils.getMaxDateAcceptNull(requestedDate,
                ABSDateUtils.getMaxDateAcceptNull(ABSDateUtils.getDatePlusDays(exportDate, supplierDefaultDeliveryDays),
                        ABSDateUtils.getDatePlusDays(today, supplierDefaultDeliveryDays)));

        long orderuserId = -1;
        String sqlString = " SELECT POH.ORDERUSER_ID FROM PURCHASEORDERHEADER POH WHERE 1 = 1 ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("POH.PURCHASEORDERNUMBER", 1, purchaseOrder, 9);
        orderuserId = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

        wo.setNeededDate(neededDate);
        wo.setExpectedCompleteDate(ABSDateUtils.getABSMaxDate());
        wo.setCompletionDate(ABSDateUtils.getABSMaxDate());
        wo.setOrigin(8);
        wo.setBusinessUnit(new BusinessUnit(buID));
        wo.setReferenceNumber(String.valueOf(purchaseOrder));
        wo.setCustomerOwned(false);
        wo.setBillToCustomerRelated(false);
        wo.setDeliverFrom(2L);
        wo.setCreationUserID(orderuserId > -1 ? orderuserId : getSysUserID());
        wo.setReplacement(false);
        wo.setWorkOrderPrinted(false);
        wo.setActivateReplacementFlag(0);
        if (idCust != -1) {
            wo.setCustomer(new Customer(idCust));
        }
        if (stockRoomID != -1) {
            wo.setProcessingStockRoom(new StockRoom(stockRoomID));
        }
        if (reasonCodeID != -1) {
            wo.setReasonCode(new ReasonCode(reasonCodeID));
        }
        wo.setRemark(remark);
        wo.setOrderPriority(new OrderPriority(priorityID));

        wo.setShipTo(shipTo);
        if (shipToStockroomID > 0) {
            wo.setShipToStockroom(new StockRoom(shipToStockroomID));
        }
        if (deliveryPointLinkID > 0) {
            wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
        }

        create(wo);
        return wo;
    }

    /**
     * after a PO was confirmed, we have to update the processing wo expected
     * date of all its lines which are related to a the input PO line, if
     * advanced purchasing is used
     *
     * @param purchaseOrderLineID
     * @param ssUpdateEddOnConfirmPO
     * @throws ServerArchipelException
     */
    public void updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(
            long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Date maxWOLExpectedDate = null;
        Date woExpectedDate = null;
        Plant woPlant = null;
        long workorderID = 0;
        long plantID = 0;
        int defaultServiceDays = 0;
        int prewashDays = 0;
        int woCustomerPrewash = 0;
        boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3);
        boolean hasEXTENDEDCUSTOMERSERVICE = false;

        try {
            String sqlStatement = "SELECT WORKORDER.WORKORDER_ID,\n"
                + "       MAX(WORKORDERLINE.EXPECTEDDATE),\n"
                + "       (SELECT BU.PLANT_ID\n"
                + "          FROM BUSINESSUNIT BU\n"
                + "         WHERE BU.BUSINESSUNIT_ID =\n"
                + "               (SELECT NVL(S.MANAGEDBYBU_ID, 0)\n"
                + "                  FROM STOCKROOM S\n"
                + "                 WHERE S.STOCKROOM_ID = WORKORDER.PROCESSINGSTOCKROOM_ID)) PLANTID,\n"
                + "       (SELECT C.PREWASHFORGARMENTS\n"
                + "          FROM CUSTOMER C\n"
                + "         WHERE C.CUSTOMER_ID = WORKORDER.CUSTOMER_LINK_ID) CUSTOMERPREWASH\n"
                + "  FROM WORKORDER, WORKORDERLINE "
                + " WHERE WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID   "
                + " AND WORKORDERLINE.EXPECTEDDATE <> ?   "
                + " AND WORKORDER.WORKORDER_ID IN (SELECT WO.WORKORDER_ID"
                + "   FROM PURCHASEORDERLINEDETAIL   POLD,\n"
                + "       BACKORDERPURCHASEORDERWOL BOPO,\n"
                + "       BACKORDEREXECUTIONWOL     BOE,\n"
                + "       BACKORDERWOL              BO,\n"
                + "       WORKORDERLINE             WOL,\n"
                + "       WORKORDER                 WO\n"
                + " WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n"
                + "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n"
                + "   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n"
                + "   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                + "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n"
                + "   AND WO.STATUS_ID <> ?\n"
                + "   AND WO.STATUS_ID <> ?\n"
                + "   AND WO.CUSTOMER_LINK_ID IS NOT NULL "
                + "   AND WO.ORIGIN <> ? "
                + "   AND WO.ORIGIN <> ? "
                + "   AND WO.ORIGIN <> ? "
                + (checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                + "   AND POLD.PURCHASEORDERLINE_ID = ?) \n"
                + " GROUP BY WORKORDER.WORKORDER_ID, WORKORDER.PROCESSINGSTOCKROOM_ID,  WORKORDER.CUSTOMER_LINK_ID\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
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

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                workorderID = rs.getLong(index++);
                maxWOLExpectedDate = rs.getDate(index++);
                plantID = rs.getLong(index++);
                woCustomerPrewash = rs.getInt(index++);

                woPlant = getPlantForWOProcessingStockroom(workorderID);
                if (woPlant != null) {
                    hasEXTENDEDCUSTOMERSERVICE = 
                            systemSettingsAndModulesMgr.hasModuleForPlant(woPlant.getCode(), ABSModules.EXTENDEDCUSTOMERSERVICE);
                }
                if (hasEXTENDEDCUSTOMERSERVICE) {
                    //consider the WO expected date as being the max of the related WOLs
                    woExpectedDate = maxWOLExpectedDate;
                    //in case of Extended module, update the Shipping date for internal PO for current Work Order
                    updateWOInternalShippingDate(workorderID, false);
                } else {
                    defaultServiceDays = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "DEFAULTSERVICEDAYS");
                    prewashDays = 0;
                    if (woCustomerPrewash == 1) {
                        prewashDays = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "PREWASHFORGARMENTS");
                    }

                    woExpectedDate = ABSDateUtils.getDatePlusDays(maxWOLExpectedDate, defaultServiceDays + prewashDays);
                }
                updateExpectedDate(workorderID, woExpectedDate);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * updates the expected delivery date (processing) date of the input work
     * order
     *
     * @param workOrderID
     * @param expectedDeliveryDate
     * @throws ServerArchipelException
     */
    public void updateExpectedDate(long workOrderID, Date expectedDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDER SET EXPECTEDCOMPLETEDATE = ?, WORKORDER.TIMESTAMP = ?, WORKORDER.SYSTEMUSER_ID = ? "
                + " WHERE WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, expectedDeliveryDate);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, workOrderID);

            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * gets the latest work order by the input order number
     *
     * @param workOrderNumber
     * @return
     * @throws ServerArchipelException
     */
    public WorkOrder getWorkOrderByNumber(long workOrderNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WorkOrder wo = null;

        try {
            String sqlStatement = ""
                    + " select WO.WORKORDER_ID \r\n"
                    + "    from WORKORDER WO \r\n"
                    + "   where WO.WORKORDERNUMBER = ? \r\n"
                    + "   order by WO.WORKORDER_ID desc \r\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wo = new WorkOrder(rs.getLong(1));
                load(wo);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /**
     * checks if the input work order has been issued completely
     *
     * @param workOrderID
     * @return
     * @throws ServerArchipelException
     */
    public boolean isWorkOrderShipped(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            String sqlStatement = " select count(1)\n"
                    + "  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI\n"
                    + " where UIFI.ISSUEDBYWORKORDER_ID = ?\n"
                    + "   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                    + "   and (UI.STAY_ID <> ? or exists\n"
                    + "        (select 1\n"
                    + "           from DELIVERYSCAN DS\n"
                    + "          where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
                    + "            and NVL(DS.PACKINGNOTE_ID, 0) = ?\n"
                    + "            and DS.SCANTIMESTAMP >= UIFI.LASTISSUEDATE))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            stmt.setLong(2, appServerCache.getStayID(1, 20, getSession().getLocale()));
            stmt.setInt(3, 0);

            rs = stmt.executeQuery();

            rs.next();
            result = rs.getInt(1) == 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * gets the work order for the work station based on related shipping scans
     *
     * @param workstationID
     * @return
     * @throws ServerArchipelException
     */
    public WorkOrder getWorkOrderForShippingStockroomWS(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WorkOrder wo = null;

        try {
            String sqlStatement = ""
                    + " select WOL.WORKORDER_ID \n"
                    + "  from STOCKROOMSHIPPINGSCAN SSS, WORKORDERLINE WOL \n"
                    + " where SSS.WORKSTATION_ID = ? \n"
                    + "   and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wo = new WorkOrder(rs.getLong(1));
                load(wo);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }
    
        /**
     * this is used to get ship to information for the input back order line
     *
     * @param backOrderWOL
     * @return
     * @throws ServerArchipelException
     */
    public WorkOrder getWorkOrderShipToInfoForBOWOL(long backOrderWOL) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n"
                    + "  from WORKORDER WO, WORKORDERLINE WOL, BACKORDERWOL BO \n"
                    + " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
                    + "   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID \n"
                    + "   and BO.BACKORDERWOL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, backOrderWOL);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                wo = new WorkOrder(rs.getLong(index++));
                wo.setOrigin(rs.getInt(index++));
                wo.setShipTo(rs.getInt(index++));
                long shipToStockroomID = rs.getLong(index++);
                if (rs.wasNull()) {
                    wo.setShipToStockroom(null);
                } else {
                    wo.setShipToStockroom(new StockRoom(shipToStockroomID));
                }
                long deliveryPointID = rs.getLong(index++);
                if (rs.wasNull()) {
                    wo.setDeliveryPointLink(null);
                } else {
                    wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /**
     * this is used to get ship to information for the input back order line
     * emblem
     *
     * @param backOrderWOLE
     * @return
     * @throws ServerArchipelException
     */
    public WorkOrder getWorkOrderShipToInfoForBOWOLE(long backOrderWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n"
                    + "  from WORKORDER           WO, \n"
                    + "       WORKORDERLINE       WOL, \n"
                    + "       WORKORDERLINEEMBLEM WOLE, \n"
                    + "       BACKORDERWOLE       BO \n"
                    + " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
                    + "   and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID \n"
                    + "   and WOLE.WORKORDERLINEEMBLEM_ID = BO.WORKORDERLINEEMBLEM_ID \n"
                    + "   and BO.BACKORDERWOLE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, backOrderWOLE);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                wo = new WorkOrder(rs.getLong(index++));
                wo.setOrigin(rs.getInt(index++));
                wo.setShipTo(rs.getInt(index++));
                long shipToStockroomID = rs.getLong(index++);
                if (rs.wasNull()) {
                    wo.setShipToStockroom(null);
                } else {
                    wo.setShipToStockroom(new StockRoom(shipToStockroomID));
                }
                long deliveryPointID = rs.getLong(index++);
                if (rs.wasNull()) {
                    wo.setDeliveryPointLink(null);
                } else {
                    wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /**
     * updates the deliver from of the input wo
     *
     * @param workOrderID
     * @param deliverFrom
     * @throws ServerArchipelException
     */
    public void updateWorkOrderDeliverFromToStock(long workOrderID, long deliverFrom) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update WORKORDER WO \n"
                    + " set WO.DELIVERFROM = ?\n"
                    + " where WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, deliverFrom);
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * update the status of the input wo to APP
     *
     * @param workOrderID
     * @throws ServerArchipelException
     */
    public void updateWorkOrderStatusToApproved(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update WORKORDER WO \n"
                    + "   set WO.STATUS_ID         = ?, \n"
                    + "       WO.APPROVALUSER_ID   = ?, \n"
                    + "       WO.APPROVALTIMESTAMP = ?, \n"
                    + "       WO.SYSTEMUSER_ID     = ?, \n"
                    + "       WO.TIMESTAMP         = ? \n"
                    + " where WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
}
