package obvatia.dal.garment;
import obvatia.bl.contract.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/*
 * Persistence delegate for work orders.
 */
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    private static final String INSERT_WORKORDERSPLIT = "insert into WORKORDERSPLIT( "
            + "WORKORDERSPLIT_ID,"
            + "PARENTWORKORDER_ID, "
            + " CHILDWORKORDER_ID,"
            + " SYSTEMUSER_ID," + "TIMESTAMP ) values (" + getParams(5) + ") ";

    private static final String UPDATE_WORKORDERSPLIT = "update WORKORDERSPLIT set "
            + " PARENTWORKORDER_ID=?,"
            + " CHILDWORKORDER_ID= ?, "
            + " SYSTEMUSER_ID = ?,"
            + " TIMESTAMP = ? where WORKORDERSPLIT_ID = ? ";

    private static final String REMOVE_WORKORDERSPLIT = "delete from WORKORDERSPLIT where WORKORDERSPLIT_ID= ? ";

    private ContractService contractService;
    private DeliveryService deliveryService;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDWearerEmployment pdWearerEmployment;
    private PDCustomer pdCustomer;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDEmployee pdEmployee;
    private PDStockQuantity pdStockQuantity;
    private PDStockRoom pdStockRoom;
    private PDStockRoomServicingBU pdStockRoomServicingBU;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDBusinessUnit pdBusinessUnit;
    private PDOrderPriority pdOrderPriority;
    private PDSysUserProfile pdSysUserProfile;
    private PDWEBUser pdWebUser;
    private PDReasonCode pdReasonCode;
    private PDAddress pdAddress;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDRoute pdRoute;
    private PDDepot pdDepot;
    private PDPlant pdPlant;
    private PDWearer pdWearer;
    private PDSizeDefinition pdSizeDefinition;
    private ServerVersionCheckMgr serverVersionCheckMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private final String selectForLineNumber = getSelectForLineNumberStatement();

    private PDPackingNote pdPackingNote;
    private PDCustomerActivities pdCustomerActivities;

    public PDWorkOrder() throws Exception {

        CREATE = "insert into WORKORDER ("
                + "WORKORDER_ID, "
                + "WORKORDERNUMBER, "
                + "WEAREREMPLOYMENT_LINK_ID, "
                + "STATUS_ID,"
                + "BUSINESSUNIT_ID,"
                + "ROUTE_ID,"
                + "REQUESTDATE,"
                + "ENTRYDATE,"
                + "NEEDEDDATE,"
                + "EXPECTEDCOMPLETEDATE, "
                + "COMPLETIONDATE,"
                + "REFERENCENUMBER,"
                + "REMARK,"
                + "CUSTOMEROWNED,"
                + "BILLTOCUSTOMERRELATED, "
                + "DELIVERFROM,"
                + "ALLOWPHASEDELIVERY,"
                + "LABELSPRINTED,"
                + "EMBLEMPICKLISTPRINTED,"
                + "PICKLISTPRINTED, "
                + "CUSTOMER_LINK_ID,"
                + "SYSTEMUSER_ID,"
                + "TIMESTAMP,"
                + "ORDERED,"
                + "ORIGIN,"
                + "PICKDATE,"
                + "PICKUSER_ID,"
                + "AVAILABILITY,"
                + "CREDITWORKORDER_ID,"
                + "INVOICEHEADER_ID,"
                + "DIRECTINVOICE, "
                + "INVOICEBUSINESSUNIT_ID, "
                + "DISTRIBUTIONPOINT_LINK_ID,"
                + "AXAPTAVKONR, "
                + "EXPORTED, "
                + "EXPORTDATE, "
                + "SLADELIVERYDATE, "
                + "REASONCODE_ID, "
                + "STARTRENTFROM, "
                + "STARTRENTDATE, "
                + "PLANTDEPARTMENT_ID, "
                + "CREATIONUSER_ID, "
                + "WEBUSER, "
                + "REPLACEMENT, "
                + "WORKORDERPRINTED, "
                + "ACTIVATEREPLACEMENTFLAG, "
                + "SALESPRICEDEFINED, "
                + "INPROCESSATWORKSTATION_ID, "
                + "INPROCESSSTARTED, "
                + "CREATIONTIMESTAMP, "
                + "DIALOG_ID, "
                + "PROCESSINGSTOCKROOM_ID, "
                + "WORKORDERPICKED, "
                + "DRIVERSALES, "
                + "TRUCK_ID, "
                + "DRIVEREMPLOYEE_ID, "
                + "ROUTECONTROL_ID, "
                + "STOP_ID, "
                + "ROUTESTOP_ID, "
                + "EXPECTEDMOUNTINGDATE, "
                + "MOUNTINGDATE, "
                + "CONFIRMATIONDATE, "
                + "MOUNTINGORDER_ID, "
                + "MOUNTINGORDERSALES, "
                + "STOPNUMBER, "
                + "RESERVATIONTIMESTAMP, "
                + "SALESEMPLOYEE1_ID, "
                + "SALESEMPLOYEE2_ID, "
                + "LASTPRINTED_DATE, "
                + "LASTPRINTEDSYSTEMUSER_ID, "
                + "FIXEDSTOCKROOM, "
                + "EXPRESSORDER, "
                + "AVAILABILITYTIMESTAMP , "
                + "WEBSALESNOTE, "
                + "MOVEDWEAREREMPLOYMENTLINK_ID, "
                + "ORDERPRIORITY_ID, "
                + "WOREFERENCENUMBER_ID, "
                + "SALESNOTEREADYFORINVOICING, "
                + "EXTERNALPRINTTIMESTAMP, "
                + "INTERNALPROCESSINGBU_ID, "
                + "SUBTYPE ,"
                + "DEBTOR_ID, " // Link to debtor
                + "CONTACTPERSON_ID, " // Link to contact person
                + "COMMUNICATIONMETHOD_ID, " // Link to communication method
                + "OFFER, " // Is WorkOrder offer
                + "BLOCKED, " // Is WorkOrder blocked
                + "BLOCKEDFORINVOICING, "
                + "ALLOWPARTIALINVOICING, "
                + "EXTERNALREMARK, "
                + "DISCOUNTPERCENTAGE, " // Discount percentage
                + "RESPLAUNDRYEMPLOYEE_ID, " // Resp. laundry employee
                + "SHIPMENTTYPE_ID, " // Link to shipment type
                + "DELIVERYTERM_ID,  " // Link to delivery term
                + "APPROVALUSER_ID, "
                + "APPROVALTIMESTAMP, "
                + "OPPORTUNITY, "
                + "THEORETICALWEIGHT, "
                + "TRANSPORTCOSTS, "
                + "ADDEDTOITEMPICKINGPOOL, "
                + "ADDTOPICKINGPOOLUSER_ID, "
                + "ADDTOPICKINGPOOLTIMESTAMP, "
                + "DELFROMPICKINGPOOLUSER_ID, "
                + "DELFROMPICKINGPOOLTIMESTAMP, "
                + "APPROVEDBYCUSTOMER, "
                + "EXECUTEDBY, "
                + "STOCKROOMTRANSFERTIMESTAMP, "
                + "INTERNALSHIPPINGDATE, "
                + "SHIPTO, "
                + "SHIPTOSTOCKROOM_ID, "
                + "DELIVERYPOINT_LINK_ID, "
                + "MINSPECIALGRADE_ID, "
                + "DIRECTSALESHANDLINGCHARGEPERC, "
                + "SALESWEARERS "
                + ") values ("
                + getParams(113) + ")";

        STORE = "update WORKORDER set "
                + "WORKORDERNUMBER=?, "
                + "WEAREREMPLOYMENT_LINK_ID=?, "
                + "STATUS_ID=?,"
                + "BUSINESSUNIT_ID=?,"
                + "ROUTE_ID=?,"
                + "REQUESTDATE=?,"
                + "ENTRYDATE=?,"
                + "NEEDEDDATE=?,"
                + "EXPECTEDCOMPLETEDATE=?, "
                + "COMPLETIONDATE=?,"
                + "REFERENCENUMBER=?,"
                + "REMARK=?,"
                + "CUSTOMEROWNED=?,"
                + "BILLTOCUSTOMERRELATED=?, "
                + "DELIVERFROM=?,"
                + "ALLOWPHASEDELIVERY=?,"
                + "LABELSPRINTED=?,"
                + "EMBLEMPICKLISTPRINTED=?, "
                + "PICKLISTPRINTED=?,"
                + "CUSTOMER_LINK_ID=?,"
                + "SYSTEMUSER_ID=?,"
                + "TIMESTAMP=?,"
                + "ORDERED=?, "
                + "ORIGIN=?,"
                + "PICKDATE=?,"
                + "PICKUSER_ID=?,"
                + "AVAILABILITY= ?,"
                + "CREDITWORKORDER_ID=?,"
                + "INVOICEHEADER_ID=?,"
                + "DIRECTINVOICE=?,"
                + "INVOICEBUSINESSUNIT_ID = ?,"
                + "DISTRIBUTIONPOINT_LINK_ID = ?, "
                + "AXAPTAVKONR = ?, "
                + "EXPORTED = ?, "
                + "EXPORTDATE = ?, "
                + "SLADELIVERYDATE = ?, "
                + "REASONCODE_ID = ?, "
                + "STARTRENTFROM = ?, "
                + "STARTRENTDATE = ?, "
                + "PLANTDEPARTMENT_ID = ?, "
                + "CREATIONUSER_ID = ?, "
                + "WEBUSER = ?, "
                + "REPLACEMENT = ?, "
                + "WORKORDERPRINTED = ?, "
                + "ACTIVATEREPLACEMENTFLAG = ?, "
                + "SALESPRICEDEFINED = ?, "
                + "INPROCESSATWORKSTATION_ID = ?, "
                + "INPROCESSSTARTED = ?, "
                // CREATIONTIMESTAMP and DIALOG_ID are set on create only
                + "PROCESSINGSTOCKROOM_ID = ?, "
                + "WORKORDERPICKED = ?, "
                + "DRIVERSALES = ?, "
                + "TRUCK_ID = ?, "
                + "DRIVEREMPLOYEE_ID = ?, "
                + "ROUTECONTROL_ID = ?, "
                + "STOP_ID = ?, "
                + "ROUTESTOP_ID = ?, "
                + "EXPECTEDMOUNTINGDATE = ?, "
                + "MOUNTINGDATE = ?, "
                + "CONFIRMATIONDATE = ?, "
                + "MOUNTINGORDER_ID = ?, "
                + "MOUNTINGORDERSALES = ?, "
                + "STOPNUMBER = ?, "
                + "RESERVATIONTIMESTAMP = ?, "
                + "SALESEMPLOYEE1_ID = ?, "
                + "SALESEMPLOYEE2_ID = ?, "
                + "LASTPRINTED_DATE = ?, "
                + "LASTPRINTEDSYSTEMUSER_ID = ?, "
                + "FIXEDSTOCKROOM = ?, "
                + "EXPRESSORDER = ?, "
                + "AVAILABILITYTIMESTAMP = ?, "
                + "WEBSALESNOTE = ? , "
                + "MOVEDWEAREREMPLOYMENTLINK_ID = ? , "
                + "ORDERPRIORITY_ID = ?, "
                + "WOREFERENCENUMBER_ID = ?, "
                + "SALESNOTEREADYFORINVOICING = ? , "
                + "EXTERNALPRINTTIMESTAMP = ?, "
                + "INTERNALPROCESSINGBU_ID = ?, "
                + "SUBTYPE = ? , "
                + "DEBTOR_ID = ?, " // Link to debtor
                + "CONTACTPERSON_ID = ?, " // Link to contact person
                + "COMMUNICATIONMETHOD_ID = ?, " // Link to communication method
                + "OFFER = ?, " // Is WorkOrder offer
                + "BLOCKED = ?, " // Is WorkOrder blocked
                + "BLOCKEDFORINVOICING = ?, "
                + "ALLOWPARTIALINVOICING = ?, "
                + "EXTERNALREMARK = ?, "
                + "DISCOUNTPERCENTAGE = ?, " // Discount percentage
                + " RESPLAUNDRYEMPLOYEE_ID = ?, " // Resp. laundry employee
                + "SHIPMENTTYPE_ID = ?, " // Link to shipment type
                + "DELIVERYTERM_ID = ? , " // Link to delivery term
                + "APPROVALUSER_ID = ?, "
                + "APPROVALTIMESTAMP = ?, "
                 + "OPPORTUNITY = ? , "
                 + "THEORETICALWEIGHT = ?, "
                 + "TRANSPORTCOSTS = ?, "
                 + "ADDEDTOITEMPICKINGPOOL = ?,  "
                 + "ADDTOPICKINGPOOLUSER_ID = ?, "
                 + "ADDTOPICKINGPOOLTIMESTAMP = ?, "
                 + "DELFROMPICKINGPOOLUSER_ID = ?, "
                 + "DELFROMPICKINGPOOLTIMESTAMP = ?, "
                 + "APPROVEDBYCUSTOMER = ?,  "
                 + "EXECUTEDBY = ?, "
                 + "STOCKROOMTRANSFERTIMESTAMP = ?,  "
                 + "INTERNALSHIPPINGDATE = ?, "
                 + "SHIPTO = ?, "
                 + "SHIPTOSTOCKROOM_ID = ?, "
                 + "DELIVERYPOINT_LINK_ID = ?, "
                 + "MINSPECIALGRADE_ID = ?, "
                 + "DIRECTSALESHANDLINGCHARGEPERC = ?, "
                 + "SALESWEARERS = ? "
                 + "where WORKORDER_ID = ? ";

        REMOVE = "delete from WORKORDER where WORKORDER_ID = ? ";

        // 'for update' - lock row
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDER where WORKORDER_ID = ? for update ";

        TABLENAME = "WORKORDER";
        TABLENAME_ID = "WORKORDER_ID";

        this.additionalColumnsByRowNum = new Object[][]{
            {1, "A.status_id"},

            {
                4, 6, 5, "r.route_id"
            },

            {6, "r.drivingday_id"},

            {
                15, 7, 8, 33, "A.customer_link_id"
            },

            {
                33, "stm.serviceteam_id"
            },
            {
                32, 9, 10, "dpoint.distributionpoint_id"
            },

            {
                9, 10, "dept2.department_id"
            },
            {
                9, 10, 64, 65, 120, 66, "A.weareremployment_link_id"
            },
            {
                9, 10, "dp1.distributionpoint_id"
            },

            {
                9, 10, "dept1.department_id"
            },

            {
                26, "a.businessunit_id"
            },

            {
                31, "a.invoicebusinessunit_id"
            },

            {
                35, 36, "a.reasoncode_id"
            },

            {
                39, 40, "a.plantdepartment_id"
            },

            {
                50, 51, "SR.MANAGEDBYBU_ID"
            },

            {
                51, "pl.plant_id"
            },

            {
                55, 56, 57, "A.MOVEDWEAREREMPLOYMENTLINK_ID"
            },
            {
                58, 59, 60, 61, 62, "A.ORDERPRIORITY_ID"
            },

            {
                64, 65, 120, 66, "C.wearer_id"
            },
            {
                64, 65, "C.DATEINACTIVE"
            },
            {
                71, 72, "A.DRIVEREMPLOYEE_ID"
            },
            {
                73, 74, "A.TRUCK_ID"
            },
            {
                78, 79, "A.woreferencenumber_id"
            },
            {
                80,
                "a.internalprocessingbu_id"
            },
            { // for debtor
                82, 
                83, 
                "A.DEBTOR_ID"
            },
            { // for deliveryterm
                84, 
                85,
                "A.DELIVERYTERM_ID"
            },
            { // for shipmenttype
                86, 
                87, 
                "A.SHIPMENTTYPE_ID"
            },
            { // for contactperson
                88, 
                89, 
                "A.CONTACTPERSON_ID"
            },
            { // for communicationtype
                92, 
                93, 
                "A.COMMUNICATIONMETHOD_ID"
            },
            // PO_PurchaseOrderNumber
            {
                109,
                110,
                111,
                112,
                113,
                "poh.purchaseorderheader_id"
            }
        };
    }

    @Override
    protected void actionsBeforeCreatePO(WorkOrder workOrder) throws ServerArchipelException {
        if (workOrder.getAllWorkOrderLines() != null && !workOrder.getAllWorkOrderLines().isEmpty()) {

            if (hasInternalCalc()) {
                if ((workOrder.getOrigin() == 2 || workOrder.getOrigin() == 1)
                        && workOrder.getCustomer() != null) {
                    BusinessUnit internalBU;
                    // Look up by customer, first product and business unit
                    internalBU = pdCustomerActivities.getInternalBUForProduct(workOrder.getCustomer().getID(),
                            ((WorkOrderLine) workOrder.getAllWorkOrderLines().get(0)).getProduct().getID(),
                            workOrder.getBusinessUnit().getID());
                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = pdCustomerActivities.getInternalBUForProduct(workOrder.getCustomer().getID(),
                                ((WorkOrderLine) workOrder.getAllWorkOrderLines().get(0)).getProduct().getID(),
                                -1L);
                    }
                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = getSession().getCurrentBusinessUnit();
                    }
                    workOrder.setInternalProcessingBU(internalBU);
                }
            }
            if (hasTrade()) {
                if (workOrder.getOrigin() == 4
                        && workOrder.getCustomer() != null) {
                    long invoiceBUId;
                    // Look up by customer, first product and business unit
                    invoiceBUId = pdCustomerActivities.getInvoiceBUForCustProduct(workOrder.getCustomer().getID(),
                            ((WorkOrderLine) workOrder.getAllWorkOrderLines().get(0)).getProduct().getID(),
                            workOrder.getBusinessUnit().getID());
                    if (invoiceBUId <= 0) {
                        invoiceBUId = pdCustomerActivities.getInvoiceBUForProduct(workOrder.getCustomer().getID(),
                                ((WorkOrderLine) workOrder.getAllWorkOrderLines().get(0)).getProduct().getID());
                    }
                    if (invoiceBUId <= 0) {
                        invoiceBUId = getSession().getCurrentBusinessUnit().getID();
                    }

                    workOrder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBUId));
                }
            }
        }
    }

    @Override
    protected void actionsAfterCreatePO(WorkOrder wo) throws ServerArchipelException {
        pdWorkOrderLine.createAllLines(wo);

        updateWorkOrderExecutedBy(wo.getID());
    }

    @Override
    protected void actionsAfterStorePO(WorkOrder obj) throws ServerArchipelException {
		WorkOrder wo = obj;
        genericStoreAll(wo.getID(), wo.getAllWorkOrderLines());
        updateWorkOrderExecutedBy(wo.getID());
    }

    /**
     * Logs the WORKORDERLINERESERVATION rows of the given work order and then
     * deletes them.
     */
    public boolean removeReservationsForCompletedOrders(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " SELECT WO.WORKORDERNUMBER, WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.WORKORDERLINE_ID, WOLR.SEQUENCENUMBER, WOLR.STOCKTYPE, WOLR.QUANTITY "
                    + " FROM WORKORDERLINERESERVATION WOLR JOIN WORKORDERLINE WOL ON WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID "
                    + " JOIN WORKORDER WO ON WO.WORKORDER_ID = WOL.WORKORDER_ID AND WO.WORKORDER_ID = ? ";
            // delete WOL reservations that are for this work order
            String sqlStatement2 = "  DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID IN "
                    + "(sELECT  WOL. WORKORDERLINE_ID  FROM WORKORDERLINE WOL JOIN WORKORDER WO ON "
                    + "WO.WORKORDER_ID = WOL.WORKORDER_ID WHERE WO.WORKORDER_ID = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            stmt2 = con.prepareStatement(sqlStatement2);
            stmt2.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            long woNumber = 0;
            long srgID = 0;
            long wolID = 0;
            long seqNr = 0;
            long stockType = 0;
            long qty = 0;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                woNumber = rs.getLong(idx++);
                srgID = rs.getLong(idx++);
                wolID = rs.getLong(idx++);
                seqNr = rs.getLong(idx++);
                stockType = rs.getLong(idx++);
                qty = rs.getLong(idx);
                ExceptionHandlerServer.addToLog("  Reservations for Work order cancelled/completed will be removed. More details below:");
                ExceptionHandlerServer.addToLog(" workordernumber, stockreservationpergrade_id, workorderline_id, sequencenumber, stocktype, quantity: " + woNumber
                        + ", " + srgID + ", " + wolID + ", " + seqNr + ", " + stockType + ", " + qty);
            }
            int rowsDeleted = stmt2.executeUpdate();
            ExceptionHandlerServer.addToLog(" Deleted " + rowsDeleted + " rows from WOLReservations table");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmt2);
        }

        return true;
    }

    private ArrayList getStatusStrFromCondition(SelectionCriteria criteria,
            String condStatus,
            String statusCode, boolean removeCond) {
        if (criteria == null) {
            return null;
        }
        SelectionCriteria.ConditionObject condition = criteria.getConditionForField(condStatus);
        ArrayList conditionValues = null;
        if (condition != null) {
            conditionValues = new ArrayList();
            String strAND = "";
            String strOR = "";
            if ((Boolean) condition.getValue()) {
                strOR = " (s.code = '" + statusCode + "')";
            } else {
                strAND = "( s.code <> '" + statusCode + "')";
            }
            conditionValues.add(strOR);
            conditionValues.add(strAND);

            if (removeCond) {
                criteria.removeCondition(condition);
            }
        }
        return conditionValues;
    }
}
