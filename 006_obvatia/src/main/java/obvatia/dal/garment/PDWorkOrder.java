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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import java.sql.SQLException;
import obvatia.bl.ABSModules;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.Employee;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.exceptions.NoDataFoundException;
import java.util.stream.Collectors;
import obvatia.dto.DTONumber;
import obvatia.util.ABSDateUtils;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import obvatia.bl.HelperService;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ProcessCancelledException;
import java.math.BigDecimal;
import obvatia.util.SelectionCriteria.ConditionObject;
import obvatia.bl.garment.WearerInventoryMovement;
import obvatia.dto.garment.DTOIncreaseOfInventory;
import java.time.LocalDate;
import java.util.Arrays;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dto.garment.DTOWoReplacement;
import java.util.HashSet;
import java.util.Set;
import java.util.Locale;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.ProductGroup;
import java.sql.CallableStatement;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.util.ABSStringUtils;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscWoas;
import obvatia.bl.garment.VCreatePickListRscWops;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.garment.WorkOrderSplit;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.Depot;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.garment.VCreatePickList;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.bl.garment.DTOFinancialInputFields;
import obvatia.bl.wof.WorkOrderValidationInfoDTO;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.dto.wof.response.WorkOrderResponseDTO;
import obvatia.exceptions.WorkOrderLockedAtOtherWorkstationException;
import java.text.MessageFormat;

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
                            workOrder.getAllWorkOrderLines().get(0).getProduct().getID(),
                            workOrder.getBusinessUnit().getID());
                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = pdCustomerActivities.getInternalBUForProduct(workOrder.getCustomer().getID(),
                                workOrder.getAllWorkOrderLines().get(0).getProduct().getID(),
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
                            workOrder.getAllWorkOrderLines().get(0).getProduct().getID(),
                            workOrder.getBusinessUnit().getID());
                    if (invoiceBUId <= 0) {
                        invoiceBUId = pdCustomerActivities.getInvoiceBUForProduct(workOrder.getCustomer().getID(),
                                workOrder.getAllWorkOrderLines().get(0).getProduct().getID());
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

  public ArrayList getCollectionForLeanliftExport(long[] poWO) {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    WearerEmployment we = null;
    Wearer w = null;
    StringBuilder ids = new StringBuilder("");

    for (int i = 0; i < poWO.length; i++) {
      ids.append(String.valueOf(poWO[i]) + ", ");
    }
    // the trailing -1 keeps the IN list valid when no ids are given
    ids.append("-1");

    try {
      String sqlStatement = "select coalesce(c.legacycustomernumber, to_char(c.customernumber)), " +
          "        coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber))," +
          "        w.wearernumber, wo.workordernumber," +
          "        coalesce(p.legacyproductcode, p.code), " +
          "        pd.description, " +
          "        coalesce(s.legacysizecode, s.code)," +
          "        (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), "  +
          "        coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))" +
          "          from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl" +
          "          where wolx.workorderline_id = wolrx.workorderline_id and" +
          "                wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and" +
          "                sq.stockroomlocation_id = srl.stockroomlocation_id and" +
          "                wolx.workorder_id = wo.workorder_id" +
          "          group by wolx.workorder_id), rpad(' ', 24)), w.remark " +
          "  from workorder wo, weareremployment we, wearer w, customer c, distributionpoint dip, department dep," +
          "        workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, " +
          "        qualitygrade q, product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s" +
          "  where wo.weareremployment_link_id = we.weareremployment_id and" +
          "        we.wearer_id = w.wearer_id and" +
          "        w.customer_id = c.customer_id and" +
          "        we.distributionpoint_id = dip.distributionpoint_id and" +
          "        dip.department_id = dep.department_id and" +
          "        wo.workorder_id = wol.workorder_id and" +
          "        wol.workorderline_id = wolr.workorderline_id and" +
          "        wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and" +
          "        srpg.qualitygrade_id = q.qualitygrade_id and" +
          "        wol.product_link_id = p.product_id and" +
          "        wol.sizedefinition_link_id = s.sizedefinition_id and" +
          "        p.recordpassivestock = 'Y' and" +
          "        p.active = 'Y' and" +
          "        p.volumeunits > 0 and" +
          "        wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0 AND wo.WorkOrder_ID IN ("+ids.toString()+")" +
          "  group by wo.workorder_id, " +
          "        c.legacycustomernumber, c.customernumber," +
          "        dep.legacydepartmentcode, dep.departmentnumber, " +
          "        w.wearernumber, wo.workordernumber," +
          "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment, w.remark" +
          " union all" +
          " select coalesce(c.legacycustomernumber, to_char(c.customernumber)), " +
          "        coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)), " +
          "        0, wo.workordernumber, " +
          "        coalesce(p.legacyproductcode, p.code), " +
          "        pd.description, " +
          "        coalesce(s.legacysizecode, s.code)," +
          "        (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), " +
          "        coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))" +
          "          from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl" +
          "          where wolx.workorderline_id = wolrx.workorderline_id and" +
          "                wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and" +
          "                sq.stockroomlocation_id = srl.stockroomlocation_id and" +
          "                wolx.workorder_id = wo.workorder_id" +
          "          group by wolx.workorder_id), rpad(' ', 24)),'' " +
          "  from workorder wo, distributionpoint dip, department dep, customer c," +
          "        workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, " +
          "        qualitygrade q,  product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s" +
          "  where nvl(wo.weareremployment_link_id, 0) = 0 and" +
          "        wo.distributionpoint_link_id = dip.distributionpoint_id and" +
          "        dip.department_id = dep.department_id and" +
          "        dep.customer_id = c.customer_id and" +
          "        wo.workorder_id = wol.workorder_id and" +
          "        wol.workorderline_id = wolr.workorderline_id and" +
          "        wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and" +
          "        srpg.qualitygrade_id = q.qualitygrade_id and" +
          "        wol.product_link_id = p.product_id and" +
          "        wol.sizedefinition_link_id = s.sizedefinition_id and"+
          "        p.recordpassivestock = 'Y' and" +
          "        p.active = 'Y' and" +
          "        p.volumeunits > 0 and" +
          "        wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0  AND wo.WorkOrder_ID IN ("+ids.toString()+")" +
          "  group by wo.workorder_id, " +
          "        c.legacycustomernumber, c.customernumber," +
          "        dep.legacydepartmentcode, dep.departmentnumber, " +
          "        wo.workordernumber," +
          "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment" +
          " order by 1, 2, 3, 4, 5, 7 " +
          "        ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      rs = stmt.executeQuery();
      while (rs.next()) {
        WorkOrder wo = new WorkOrder();
        wo.setCustomer(new Customer());
        wo.getCustomer().setLegacyCustomerNumber(rs.getString(1));
        wo.setDepartment(new Department());
        wo.getDepartment().setLegacyDepartmentCode(rs.getString(2));
        we = new WearerEmployment(rs.getLong(3));
        wo.setWorkOrderNumber(rs.getLong(4));
        wo.setLineNumber(rs.getString(5));
        wo.setRemark(rs.getString(6));
        wo.setWebUserName(rs.getString(7));
        wo.setReplacement("N".equals(rs.getString(8)));
        wo.setDeliverFrom(rs.getLong(9));
        wo.getCustomer().setLegalName(rs.getString(10));
        w = new Wearer();
        w.setRemark(rs.getString(11));
        we.setWearer(w);
        wo.setWearerEmployment(we);
        al.add(wo);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, "");
      }
    }
    return al;
  }

  private String getStatusSelectSQL(ArrayList statusArrays, int relOperator) {
    String sqlConditionStatuses = "";
    // operator 10 joins with OR and uses the first entry of each status array, any other with AND and the second
    int idx = relOperator == 10 ? 0 : 1;
    String relOpStr = relOperator == 10 ? " OR " : " AND ";
    Iterator it = statusArrays.iterator();
    ArrayList statusArray = null;
    while (it.hasNext()) {
      statusArray = (ArrayList) it.next();
      if (statusArray != null && !"".equals(statusArray.get(idx))) {
        if (!"".equals(sqlConditionStatuses)) {
          sqlConditionStatuses = sqlConditionStatuses.concat(relOpStr);
        }
        sqlConditionStatuses = sqlConditionStatuses.concat((String)statusArray.get(idx));
      }
    }
    return sqlConditionStatuses;
  }


	public ArrayList getMountingOrdersForStatusControl(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			int idx;
			byte retrieveDataOption = 0;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc
						.getConditionForField("retrieveDataOption");
				if (co != null) {
					retrieveDataOption = (Byte) co.getValue();
					sc.removeCondition(co);
				}
			}
			Language lang = getSession().getCurrentLanguage();
			BusinessUnit bu = getSession().getCurrentBusinessUnit();

			logger.debug("getMountingOrdersForStatusControl: buID={} ,sc={}",
					bu.getID(), sc);

			String sqlColumns = " A.WORKORDER_ID,\r\n"
					+ "                       A.WORKORDERNUMBER,\r\n"
					+ "                       A.NEEDEDDATE,\r\n"
					+ "                       A.EXPECTEDCOMPLETEDATE,\r\n"
					+ "                       A.REFERENCENUMBER,\r\n"
					+ "                       A.AVAILABILITY,\r\n"
					+ "                       A.ORIGIN,\r\n"
					+ "                       A.WORKORDERPRINTED,\r\n"
					+ "                       A.DELIVERFROM,\r\n"
					+ "                       A.EXPECTEDMOUNTINGDATE,\r\n"
					+ "                       A.MOUNTINGDATE,\r\n"
					+ "                       A.CONFIRMATIONDATE,\r\n"
					+ "                       A.COMPLETIONDATE,\r\n"
					+ "                       A.CREATIONUSER_ID,\r\n"
					+ "                       A.SYSTEMUSER_ID,\r\n"
					+ "                       A.TIMESTAMP,\r\n"
					+ "                       A.REASONCODE_ID,\r\n"
					+ "                       RC.CODE,\r\n"
					+ "                       (select RCDESC.DESCRIPTION\r\n"
					+ "                          from REASONCODE_DESC RCDESC\r\n"
					+ "                         where RCDESC.REASONCODE_ID = RC.REASONCODE_ID\r\n"
					+ "                           and RCDESC.LANGUAGE_ID = ?) rcdesc,\r\n"
					+ "                       A.CUSTOMER_LINK_ID,\r\n"
					+ "                       CUSTOMER.CUSTOMERNUMBER,\r\n"
					+ "                       CUSTOMER.NAME,\r\n"
					+ "                       CUSTOMER.SERVICETEAM_ID,\r\n"
					+ "                       STM.CODE stmcode,\r\n"
					+ "                       STM.DESCRIPTION,\r\n"
					+ "                       A.DISTRIBUTIONPOINT_LINK_ID,\r\n"
					+ "                       P.DISTRIBUTIONPOINTNUMBER,\r\n"
					+ "                       P.DESCRIPTION pdesc,\r\n"
					+ "                       P.DEPARTMENT_ID,\r\n"
					+ "                       DEPT2.DEPARTMENTNUMBER,\r\n"
					+ "                       DEPT2.DESCRIPTION deptdesc,\r\n"
					+ "                       A.STATUS_ID,\r\n"
					+ "                       S.STATUSTYPE,\r\n"
					+ "                       S.CODE scode,\r\n"
					+ "                       (select STDESC.DESCRIPTION\r\n"
					+ "                          from STATUS_DESC STDESC\r\n"
					+ "                         where STDESC.STATUS_ID = S.STATUS_ID\r\n"
					+ "                           and STDESC.LANGUAGE_ID = ?) stdesc,\r\n"
					+ "                       A.ROUTE_ID,\r\n"
					+ "                       R.ROUTENUMBER,\r\n"
					+ "                       R.DESCRIPTION rdesc,\r\n"
					+ "                       R.DRIVINGDAY_ID,\r\n"
					+ "                       (select DDESC.DESCRIPTION\r\n"
					+ "                          from DAY_DESC DDESC\r\n"
					+ "                         where DDESC.DAY_ID = R.DRIVINGDAY_ID\r\n"
					+ "                           and DDESC.LANGUAGE_ID = ?) daydesc,\r\n"
					+ "                       A.PLANTDEPARTMENT_ID,\r\n"
					+ "                       PLD.CODE pldcode,\r\n"
					+ "                       PLD.DESCRIPTION plddesc,\r\n"
					+ "                       (select min(WOL.WORKORDERLINE_ID)\r\n"
					+ "                          from WORKORDERLINE WOL\r\n"
					+ "                         where WOL.WORKORDER_ID = A.WORKORDER_ID\r\n"
					+ "                           and WOL.PURCHASEORDERLINE_ID is not null) wol,\r\n"
					+ "                       A.BILLTOCUSTOMERRELATED,\r\n"
					+ "                       A.CUSTOMEROWNED,\r\n"
					+ "                       A.ALLOWPHASEDELIVERY,\r\n"
					+ "                       A.STOPNUMBER,\r\n"
					+ "                       A.PROCESSINGSTOCKROOM_ID,\r\n"
					+ "                       SR.CODE srcode,\r\n"
					+ "                       SR.NAME srname,\r\n"
					+ "                       BU2.BUSINESSUNIT_ID,\r\n"
					+ "                       BU2.CODE bu2code,\r\n"
					+ "                       PL.PLANT_ID,\r\n"
					+ "                       PL.CODE plcode,\r\n"
					+ "                       CR.RANKING,\r\n"
					+ "                       A.WORKORDERPICKED,\r\n"
					+ "                       A.OPPORTUNITY,\r\n"
					+ "                       ADDRESS1.ADDRESS_ID,\r\n"
					+ "                       ADDRESS1.STREET,\r\n"
					+ "                       ADDRESS1.STREET2,\r\n"
					+ "                       ADDRESS1.ZIPCODE,\r\n"
					+ "                       ADDRESS1.CITY ";

			String sqlFromWhere = " FROM WORKORDER a \n"
					+ "     LEFT OUTER JOIN route r ON a.route_id = r.route_id \n"
					+ "     LEFT OUTER JOIN ( customer     "
					+ "\t\t\t\t\t\t\t\t\t\t LEFT OUTER JOIN customerranking cr on customer.customerranking_id = cr.customerranking_id   "
					+ "\t\t\t\t\t\t\t\t\t\t) ON A.customer_link_id = customer.customer_id \n"
					+ "     LEFT OUTER JOIN serviceteam stm ON customer.serviceteam_id = stm.serviceteam_id \n"
					+ "     LEFT OUTER JOIN distributionpoint p ON a.distributionpoint_link_id = p.distributionpoint_id \n"
					+ "     LEFT OUTER JOIN department dept2 ON dept2.department_id = p.department_id \n"
					+ "     LEFT OUTER JOIN plantdepartment pld ON a.plantdepartment_id = pld.plantdepartment_id \n"
					+ "     LEFT OUTER JOIN (stockroom sr join (businessunit bu2 join plant pl on bu2.plant_id = pl.plant_id ) on sr.managedbybu_id = bu2.businessunit_id) ON a.processingstockroom_id = sr.stockroom_id \n"
					+ "  left outer join (select wo1.workorder_id,\n"
					+ "                          a1.address_id,\n"
					+ "                          a1.street,\n"
					+ "                          a1.street2,\n"
					+ "                          a1.zipcode,\n"
					+ "                          a1.city\n"
					+ "                     from address                a1,\n"
					+ "                          distributionpoint      dip1,\n"
					+ "                          distributionpoint_link dipl1,\n"
					+ "                          deliverypoint          dp1,\n"
					+ "                          workorder              wo1\n"
					+ "                    where wo1.distributionpoint_link_id =\n"
					+ "                          dipl1.distributionpoint_link_id\n"
					+ "                      and dipl1.distributionpoint_id =\n"
					+ "                          dip1.distributionpoint_id\n"
					+ "                      and dip1.deliverypoint_id = dp1.deliverypoint_id\n"
					+ "                      and dp1.deliveryaddress_id = a1.address_id\n"
					+ "                      and wo1.origin in (10, 11)\n"
					+ "                      ) address1 on address1.workorder_id = A.workorder_id\n"
					+ "     , STATUS s, REASONCODE rc, businessunit bu \n"
					+ "WHERE a.status_id = s.status_id \n"
					+ "      AND a.reasoncode_id = rc.reasoncode_id \n"
					+ "      AND a.businessunit_id = bu.businessunit_id AND \n";

			String condition1 = " a.businessunit_id = ? \n";
			String condition2 = " EXISTS (SELECT 1 FROM stockroomsservicingbu srb, stockroom stk \n"
					+ "                   WHERE srb.stockroom_id = stk.stockroom_id \n"
					+ "                         AND stk.managedbybu_id = ? \n"
					+ "                         AND srb.businessunit_id = a.businessunit_id) AND ((EXISTS (SELECT 1 FROM stockroom WHERE a.processingstockroom_id = stockroom.stockroom_id AND stockroom.managedbybu_id = ? )) or a.processingstockroom_id is null)\n";

			switch (retrieveDataOption) {
			case 1:
				sqlFromWhere += condition2;
				break;
			case 2:
				sqlFromWhere += condition1;
				break;
			default:
				sqlFromWhere += "(" + condition1 + " OR " + condition2 + ")";
				break;
			}

			ArrayList statusArrays = new ArrayList(8);
			String sqlConditionStatusesAND = "";
			String sqlConditionStatusesOR = "";

			// get the statuses that must be retrieved according to the
			// select criteria
			statusArrays.add(getStatusStrFromCondition(sc, "statusnew", "10",
					true)); // new: 10
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress",
					"20", true)); // in progress: 20
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress",
					"15", true)); // in progress: 15
			statusArrays.add(getStatusStrFromCondition(sc, "statuswithpriority",
					"25", true)); // priority: 25
			statusArrays.add(getStatusStrFromCondition(sc, "statuscomplete",
					"30", true)); // complete: 30
			statusArrays.add(getStatusStrFromCondition(sc, "statuscancelled",
					"40", true)); // cancelled: 40
			statusArrays.add(getStatusStrFromCondition(sc,
					"statusWaitingForApproval", "05", true)); // Waiting For
																// Approval: 05
			statusArrays.add(getStatusStrFromCondition(sc,
					"statusNotAvailable", "12", true)); // Not Available:12

			sqlConditionStatusesOR = getStatusSelectSQL(statusArrays, 10); // OR
			sqlConditionStatusesAND = getStatusSelectSQL(statusArrays, 9);

			if (!"".equals(sqlConditionStatusesOR))
				sqlFromWhere += (" AND ( " + sqlConditionStatusesOR + ")");

			if (!"".equals(sqlConditionStatusesAND))
				sqlFromWhere += (" AND ( " + sqlConditionStatusesAND + ")");

			SelectionCriteria.ConditionObject co = null;

			if (sc != null) {
				co = sc.getConditionForField("stockroomsel");
				if (co != null) {
					long stockRoomID = (Long) co.getValue();

					sqlFromWhere += (" AND ( (A.PROCESSINGSTOCKROOM_ID = "
							+ stockRoomID
							+ ")"
							+ "        OR        (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 AND "
							+ "            exists (select 1 from workorderline wl , workorderlinereservation wolr, "
							+ "                           stockreservationpergrade srg , stockdefinitionperitem sdi "
							+ "             where wl.workorder_id = a.workorder_id "
							+ "                   and wolr.workorderline_id  = wl.workorderline_id "
							+ "                    and wolr.stockreservationpergrade_id  = srg.stockreservationpergrade_id "
							+ "                   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id "
							+ "                   and  sdi.stockroom_id = " + stockRoomID + ")         )      ) ");

					sc.removeCondition(co);
				}

				co = sc.getConditionForField("wo_deptnumber");
				String stmp = "";
				if (co != null) {
					// the number is passed as a literal with quotes doubled to keep the SQL literal intact
					stmp = " AND "
							+ getOneWhereClause("wo_deptnumber",
									"dept2.departmentnumber",
									co.getRelOperator(), "'"
											+ co.getValue().toString().replace("'", "''") + "'");
					sc.removeCondition(co);
					sqlFromWhere += stmp;
				}

				co = sc.getConditionForField("wo_deptname");
				stmp = "";
				if (co != null) {
					// quotes in the name are doubled to keep the SQL literal intact
					stmp = " AND "
							+ getOneWhereClause("wo_deptname",
									"dept2.description",
									co.getRelOperator(), "'"
											+ co.getValue().toString().replace("'", "''") + "'");
					sc.removeCondition(co);
					sqlFromWhere += stmp;
				}
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlFromWhere = sqlFromWhere.concat(" AND " + sqlWhere);
			String sqlStatement = "select " + sqlColumns + sqlFromWhere;
			logger.debug("getMountingOrdersForStatusControl: sqlStatement={}",
					sqlStatement);
			String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc,
					sqlFromWhere, "", "A.WORKORDER_ID", this, sqlStatement);

			stmt = con.prepareStatement(sqlToEx);

			idx = 1;
			if (!isCountSelect(sc)) {
				stmt.setLong(idx++, lang.getID()); // now bind reasoncode
													// description
				stmt.setLong(idx++, lang.getID());
				stmt.setLong(idx++, lang.getID());
			}

			switch (retrieveDataOption) {
			case 1:
				stmt.setLong(idx++, bu.getID());
				stmt.setLong(idx++, bu.getID());
				break;
			case 2:
				stmt.setLong(idx++, bu.getID());
				break;
			default:
				stmt.setLong(idx++, bu.getID());
				stmt.setLong(idx++, bu.getID());
				stmt.setLong(idx++, bu.getID());
				break;
			}

			// Now bind all variables
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			WorkOrder workorder = null;
			long id = -1;
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;

			}
			while (rs.next()) {
				idx = 1;

				workorder = new WorkOrder(rs.getLong(idx++));
				workorder.setWorkOrderNumber(rs.getLong(idx++));
				workorder.setNeededDate(rs.getDate(idx++));
				workorder.setExpectedCompleteDate(rs.getDate(idx++));
				workorder.setReferenceNumber(rs.getString(idx++));
				workorder.setAvailability(rs.getInt(idx++));
				workorder.setOrigin(rs.getInt(idx++));
				workorder.setWorkOrderPrinted("Y".equals(rs.getString(idx++)));
				workorder.setDeliverFrom(rs.getLong(idx++));
				workorder.setExpectedMountingDate(rs.getDate(idx++));
				workorder.setMountingDate(rs.getDate(idx++));
				workorder.setConfirmationDate(rs.getDate(idx++));
				workorder.setCompletionDate(rs.getDate(idx++));
				workorder.setCreationUserID(rs.getLong(idx++));
				workorder.setSystemUserID(rs.getLong(idx++));
				workorder.setTimestamp(rs.getTimestamp(idx++));
				workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				workorder.getReasonCode().setCode(rs.getString(idx++));
				workorder.getReasonCode().addDescription(
						new DescriptionObject(
								'X', lang, rs
										.getString(idx++)));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setCustomer(new Customer(id));
					workorder.getCustomer().setNumber(rs.getLong(idx++));
					workorder.getCustomer().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				if (workorder.getCustomer() != null) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						workorder.getCustomer().setServiceTeam(
								new ServiceTeam(id));
						workorder.getCustomer().getServiceTeam()
								.setCode(rs.getString(idx++));
						workorder.getCustomer().getServiceTeam()
								.setDescription(rs.getString(idx++));
					} else {
						idx++;
						idx++;
					}
				} else {
					idx++; // serviceteam id
					idx++; // code
					idx++; // description
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					// we have a distributionpoint. So we have to set department
					// as well.
					workorder.setDistributionPoint(new DistributionPoint(id));
					workorder.getDistributionPoint().setDistributionPointNumber(
							rs.getLong(idx++));
					workorder.getDistributionPoint().setDescription(
							rs.getString(idx++));
				} else {
					workorder.setDistributionPoint(null);
					idx++;
					idx++;
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDepartment(new Department(id));
					workorder.getDepartment()
							.setNumber(rs.getLong(idx++));
					workorder.getDepartment().setDescription(
							rs.getString(idx++));
				} else {
					workorder.setDepartment(null);
					idx++; // number
					idx++; // description
				}

				workorder.setStatus(new Status(rs.getLong(idx++)));
				workorder.getStatus().setStatusType(rs.getString(idx++));
				workorder.getStatus().setCode(rs.getString(idx++));
				workorder.getStatus().addDescription(
						new DescriptionObject(
								'X', lang, rs
										.getString(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setRoute(new Route(id));
					workorder.getRoute().setRouteNumber(rs.getInt(idx++));
					workorder.getRoute().setDescription(rs.getString(idx++));
					workorder.getRoute()
							.setDrivingDay(new Day(rs.getLong(idx++)));
					workorder.getRoute().getDrivingDay().addDescription(
							new DescriptionObject(
									'X', lang,
									rs.getString(idx++)));
				} else {
					idx++; // routenumber
					idx++; // description
					idx++; // drivingday
					idx++; // description
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setPlantDepartment(new PlantDepartment(id));
					workorder.getPlantDepartment()
							.setCode(rs.getString(idx++));
					workorder.getPlantDepartment().setDescription(
							rs.getString(idx++));
				} else {
					workorder.setPlantDepartment(null);
					idx++;
					idx++; // code, and description
				}

				id = rs.getLong(idx++);
				workorder.setExistPurchaseOrder(!rs.wasNull());
				workorder.setBillToCustomerRelated("Y".equals(rs
						.getString(idx++)));
				workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
				int stopNr = rs.getInt(idx++);
				if (!rs.wasNull()) {
					workorder.setStopNumber(Integer.valueOf(stopNr));
				} else {
					workorder.setStopNumber(null);
				}
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					StockRoom sr = new StockRoom(stockRoomID);

					sr.setCode(rs.getString(idx++));
					sr.setName(rs.getString(idx++));

					stockRoomID = rs.getLong(idx++);
					BusinessUnit bu2 = new BusinessUnit(stockRoomID);
					bu2.setCode(rs.getString(idx++));
					stockRoomID = rs.getLong(idx++);
					Plant plant = new Plant(stockRoomID);
					plant.setCode(rs.getString(idx++));
					bu2.setPlant(plant);
					sr.setManagedByBU(bu2);
					workorder.setProcessingStockRoom(sr);
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}

				String ranking = rs.getString(idx++);
				if (!rs.wasNull() && workorder.getCustomer() != null) {
					workorder.getCustomer().setCustomerRanking(
							new CustomerRanking(-1));
					workorder.getCustomer().getCustomerRanking()
							.setRanking(ranking);
				}

				workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
				workorder.setOpportunity(rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDeliveryAddress(new Address(id));
					workorder.getDeliveryAddress().setStreet(rs.getString(idx++));
					workorder.getDeliveryAddress().setStreet2(rs.getString(idx++));
					workorder.getDeliveryAddress().setZipCode(rs.getString(idx++));
					workorder.getDeliveryAddress().setCity(rs.getString(idx++));
				} else {
					idx += 4;
				}

				if (workorder.getOrigin() == 10) {
					// Hence for the workorder, we will have to retrieve the
					// pick lists
					ArrayList woPickList = getPickListsForWorkOrder(
							workorder.getID(), null);
					for (int i = 0; i < woPickList.size(); i++) {
						PickList pl = (PickList) woPickList.get(i);
						if (pl.getStatus().getID() == appServerCache
								.getStatusID("PL",
										"60",
										getSession().getLocale())) {
							workorder
									.setHistoryPickListNumbers((workorder
											.getHistoryPickListNumbers() == null ? ""
											: workorder
													.getHistoryPickListNumbers())
											+ pl.getPicklistNumber() + ", ");
						} else {
							workorder
									.setActivePickListNumbers((workorder
											.getActivePickListNumbers() == null ? ""
											: workorder
													.getActivePickListNumbers())
											+ pl.getPicklistNumber() + ", ");
						}

					}
					if (workorder.getHistoryPickListNumbers() != null)
						workorder.setHistoryPickListNumbers(workorder
								.getHistoryPickListNumbers().substring(0,
										workorder.getHistoryPickListNumbers()
												.length() - 2)); // Remove the
																	// last
																	// comma.
					if (workorder.getActivePickListNumbers() != null)
						workorder.setActivePickListNumbers(workorder
								.getActivePickListNumbers().substring(0,
										workorder.getActivePickListNumbers()
												.length() - 2)); // Remove the
																	// last
																	// comma.

				}

				al.add(workorder);
			} // end while
			return al;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

    public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        Language language = getSession().getCurrentLanguage();
        long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOWorkOrderSalesNotesTable> al = null;
        PreparedStatement stmtCentral = null;
        ResultSet rsCentral = null;
        ArrayList<DTOWorkOrderSalesNotesTable> alCentral = null;
        boolean fromsalesnote = false;
        boolean justSalesOrCreditNotes = false;
        boolean BUOrInvoiceBU = false;
        int settingEmblemsOnSalesNote = 0;
        boolean hasSalesForce = false;
        boolean forPickListNumber = false;

        String cols = "";
        try{
        	settingEmblemsOnSalesNote = systemSettingsAndModulesMgr.getIntSettingValue("EMBLEMSONSALESNOTE");
        }catch(Exception e){
        	ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        hasSalesForce = (systemSettingsAndModulesMgr.hasModule(ABSModules.SALESFORCE));

        if ((sc != null) && (sc.getConditionForField("justSalesOrCreditNotes") != null)) {
            justSalesOrCreditNotes = true;
            sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
        }
        if ((sc != null) && (sc.getConditionForField("pl.picklistnumber") != null)) {
			forPickListNumber = true;
        }
        long wearerID = -1;
        if ((sc != null) && (sc.getConditionForField("wearer") != null)) {
            wearerID = ((Long)sc.getConditionForField("wearer").getValue()).longValue();
        }

        boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);
        fromsalesnote = (sc != null && sc.getConditionForField("fromsalesnote") != null);

        try {
            // the rows are read back by column position below
            String sqlStatement = "SELECT A.WORKORDER_ID,A.WORKORDERNUMBER,A.WEAREREMPLOYMENT_LINK_ID,A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,"
                    + "A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,A.REFERENCENUMBER, A.REMARK,"
                    + "A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM,A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,"
                    + "A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,A.CUSTOMER_LINK_ID,A.SYSTEMUSER_ID,A.TIMESTAMP, S.CODE,"
                    + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC , "
                    + ((!fromsalesnote) ? "B.SEQUENCENUMBER, " : "0, ")
                    + "R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, A.PICKDATE, A.PICKUSER_ID, ";
            cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, ";
            if (fromsalesnote) {
                cols = " null, null, null, ";
            }
            sqlStatement += cols;

            sqlStatement += " R.drivingday_id, "
                    + getCFsDescriptionSubSelect("r.drivingday_id", "day")
                    + ", customer.name,A.INVOICEHEADER_ID ,invoiceheader.invoicenumber, A.distributionpoint_link_id,"
                    + " dpoint.description, dpoint.distributionpointnumber,   p.department_id, dept.departmentnumber, dept.description, "
                    + " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, "
                    + (justSalesOrCreditNotes
                            ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, "
                            : "0 as creditnn, ")
                    + " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber,  A.REASONCODE_ID, RC.CODE, "
                    + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", "" + language.getID())
                    + ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED,  A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES ,"
                    + " (SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID), A.STOPNUMBER ,"
                    + " A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 ,"
                    + " A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 ,"
                    + " A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID , A.AVAILABILITY, A.DRIVERSALES ";

            cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
            if (fromsalesnote) {
                cols = ", null, null ";
            }
            sqlStatement += cols;

            sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER , S.STATUSTYPE, S.FACTORYDESCRIPTION , A.AVAILABILITYTIMESTAMP,"
                    + " RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID, "
                    + " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE  || ';' || P.CODE"
                    + "\n          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P"
                    + "\n         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID "
                    + "\n           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) ,"
                    + " A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";
            if ((sc != null) && (sc.getConditionForField("fromsalesnote") != null)) {
                sqlStatement +=
                        ", PACK_TRADE.GetSalesOrderLinesTotalAmount(A.WORKORDER_ID) solTotalAmount" +
                                ", PACK_TRADE.GetSalesOrdLinesTotalDisc(A.WORKORDER_ID) solTotalDisc";
                if (settingEmblemsOnSalesNote==1){
                		sqlStatement += ", PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(A.WORKORDER_ID) solEmblemTotalAmount" +
                							", nvl(PACK_TRADE.GetSalesOrdLinesEmbTotDisc(A.WORKORDER_ID,"+plantID +
                							"),0) solEmblemTotalDiscount";
                }
                sqlStatement +=
					", CR.CODE, CR.DECIMALS , opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , " +
					getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID())
					+ " ";

                if (hasSalesForce)
                	sqlStatement += ", A.OPPORTUNITY ";
                fromsalesnote = true;
                sc.removeCondition(sc.getConditionForField("fromsalesnote"));
            }
            sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID " +
        (hasTrade()?
             ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor where debtor.customer_id=a.debtor_id),\n" +
                 "   A.CONTACTPERSON_ID,\n" +
                    "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id)," +
                    "A.COMMUNICATIONMETHOD_ID, (SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), " +
			        getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", "" + language.getID())
			        + " ,A.SHIPMENTTYPE_ID, (SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), " +
                    getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", "" + language.getID())
                    + " , A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), " +
			        getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", "" + language.getID())
                    + " , A.TRANSPORTCOSTS, nvl(PACK_TRADE.GetSalesOrderTransportCosts(A.WORKORDER_ID,"+plantID+"),0) solTransportCosts"
					: "")
                    + ", A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ";

            // get invoice status
            if(hasTrade() && fromsalesnote){
                sqlStatement +=", (SELECT COUNT(1) " +
                		"FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
                		"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID" +
                		" AND WOL.WORKORDER_ID = A.WORKORDER_ID" +
                		" AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), " +    //have empty invoice line
                		"(SELECT COUNT(1) " +
                		"FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
                		"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID" +
                		" AND WOL.WORKORDER_ID = A.WORKORDER_ID" +
                		" AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) "; // have invoice
            }
            if(fromsalesnote && sc.getVisibleColumns()!=null && sc.getVisibleColumns().contains(58)){
					sqlStatement +=" , (SELECT "+(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
							" picklistnumber   FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id   FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO,        WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S  WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE <> '40' AND S.CODE <> '60'   AND PLO.BASELINETYPE = B.ORIGIN    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID    AND WOL.WORKORDER_ID = B.WORKORDER_ID " +
							(isOracle112Compatible() ? "" : "order by picklistnumber desc") +
							") x    where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
			} else {
					sqlStatement +=" ,null ";
			}

            if(fromsalesnote && sc.getVisibleColumns()!=null && sc.getVisibleColumns().contains(61)){
				sqlStatement +=" , (SELECT "+(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
						" picklistnumber   FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id   FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO,        WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S  WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE = '60'   AND PLO.BASELINETYPE = B.ORIGIN    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID    AND WOL.WORKORDER_ID = B.WORKORDER_ID " +
						(isOracle112Compatible() ? "" : "order by picklistnumber desc") +
						") x    where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
			} else {
				sqlStatement +=" ,null ";
			}

            if(hasTrade() && fromsalesnote){
                sqlStatement += ", a.DIRECTSALESHANDLINGCHARGEPERC";
                sqlStatement += ", a.SALESWEARERS";
            }
            sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP";
            sqlStatement += "," + getSqlForCreatedBy();
            sqlStatement += " FROM WORKORDER A     left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";
            sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";
            if (fromsalesnote) {
                sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )";
            }
            else
            {
                sqlStatement += "    left outer join customer ";
            }
            sqlStatement += "on A.customer_link_id = customer.customer_id ";

            if (fromsalesnote || filterOnPriorityCode) {
            	sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
            }

            sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id ";
            if (!fromsalesnote) {
                sqlStatement += "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID     left outer join            ( weareremployment BB left outer join wearer C                             on BB.wearer_id = C.wearer_id )           on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ";
            }
            sqlStatement += "    left outer join (  distributionpoint_link dpoint left outer join               ( distributionpoint p left outer join department dept                     on dept.department_id = p.department_id )                   on dpoint.distributionpoint_id = p.distributionpoint_id )     on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ";
            if(forPickListNumber){
                sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
            }
            sqlStatement += ", STATUS S, REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

            if ((sc != null) && (sc.getConditionForField("BUOrInvoiceBU") != null)) {
                BUOrInvoiceBU = true;
                sqlStatement += " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
                sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
            }
            if ((sc != null) && (sc.getConditionForField("all_notes") != null)) {
                sqlStatement += " and (A.ORIGIN = 6 OR A.ORIGIN = 7 ) ";
                sc.removeCondition(sc.getConditionForField("all_notes"));
            }

            StringBuilder statusCodeConditions = new StringBuilder();
            Date completedDate = buildConditionsForStatusCode(sc, statusCodeConditions);

            if (statusCodeConditions.length() > 0)
                sqlStatement += " and (  " + statusCodeConditions.toString() + "  ) ";
            SelectionCriteria.ConditionObject co = null;

            if ((sc != null) && (sc.getConditionForField("salEmp1.number") != null)) {
                co = sc.getConditionForField("salEmp1.number");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.getRelOperator(), co.getValue().toString()) + " ) ";
                    sc.removeCondition(sc.getConditionForField("salEmp1.number"));
                }
            }

            if ((sc != null) && (sc.getConditionForField("salEmp1.name") != null)) {
                co = sc.getConditionForField("salEmp1.name");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
                    sc.removeCondition(sc.getConditionForField("salEmp1.name"));
                }
            }

            if ((sc != null) && (sc.getConditionForField("salEmp2.number") != null)) {
                co = sc.getConditionForField("salEmp2.number");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.getRelOperator(), co.getValue().toString()) + " ) ";
                    sc.removeCondition(sc.getConditionForField("salEmp2.number"));
                }
            }

            if ((sc != null) && (sc.getConditionForField("salEmp2.name") != null)) {
                co = sc.getConditionForField("salEmp2.name");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND " + getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
                    sc.removeCondition(sc.getConditionForField("salEmp2.name"));
                }
            }
            //To show SalesNotes that contain a particular product
            Object webSearchProduct = null;
            if ((sc != null) && (sc.getConditionForField("webSearchProduct") != null)) {
                co = sc.getConditionForField("webSearchProduct");
                if (co != null) {
                    webSearchProduct = co.getValue();
                    sqlStatement += "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n          FROM WORKORDERLINE WOL"+
							"\n         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID" +
							"\n          AND WOL.PRODUCT_LINK_ID = ?)";
                    sc.removeCondition(sc.getConditionForField("webSearchProduct"));
                }
            }

            setRetrieveDataOption((byte) 0);
            if (sc != null){
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    setRetrieveDataOption(((Byte) co.getValue()).byteValue());
                    sc.removeCondition(co);
                }
            }

            // skip retrievedataoption condition
            boolean skipRetrieveDataOption = false;
            if (sc != null) {
            	co = sc.getConditionForField("skipRetrieveDataOption");
            	if(co != null){
            		skipRetrieveDataOption = (Boolean)co.getValue();
            		sc.removeCondition(co);
            	}
            }

            if(!skipRetrieveDataOption)
            	sqlStatement += (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2 ?
                        " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)" +
                        "  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                        : " AND A.businessunit_id = ? ");

            int notesInvoiceStatus = -1;
            if (sc != null) {
                co = sc.getConditionForField("notesInvoiceStatus");
                if(co != null){
                	notesInvoiceStatus = ((Integer) co.getValue()).intValue();
                    sc.removeCondition(co);
                }
            }

            if(forPickListNumber){
            	sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID" +
							"    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID" +
							"    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'" +
							"    AND PLO.BASELINETYPE = A.ORIGIN" +
							"    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID" +
							"    AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, language.getID());
            stmt.setLong(i++, language.getID());

            if (BUOrInvoiceBU) {
            	stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }

            if (completedDate != null)
                stmt.setDate(i++, completedDate);

            if (webSearchProduct != null)
                stmt.setObject(i++, webSearchProduct);

            if(!skipRetrieveDataOption){
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                if (getRetrieveDataOption() == 1)
                    stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }

            if (sqlWhere != null)
                doBindVariables(i++, stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            //In case of WorkOrders by employee we need to add sales stock rooms
            if (wearerID > 0 && hasCentralStock()) {
    	        String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE " +
    	        " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE " +
    	        " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID " +
    	        " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
    	        " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " +
    	        " AND P.PLANT_ID = BU.PLANT_ID " +
    	        " AND WE.WEARER_ID = ?";

    	        stmtCentral = con.prepareStatement(sqlStatementCentral);
    	        stmtCentral.setLong(1, wearerID);
    	        rsCentral = stmtCentral.executeQuery();
    	        alCentral = new ArrayList<>();
    	        while (rsCentral.next()) {
    	        	//WORKORDER_ID, STOCKROOM_ID, STOCKROOM_CODE, STOCKROOM_NAME, BUSINESSUNIT_ID, BUSINESSUNIT_CODE, PLANT_ID, PLANT_CODE
    	        	int j = 1;
    	        	DTOWorkOrderSalesNotesTable wo = new DTOWorkOrderSalesNotesTable(rsCentral.getLong(j++));
    	        	// stockroom id is not used
    	        	j++;
    	        	wo.setProcessingStockRoomCode(rsCentral.getString(j++));
    	        	wo.setProcessingStockRoomName(rsCentral.getString(j++));
    	        	alCentral.add(wo);
    	        }
    	        rsCentral.close();
    	        stmtCentral.close();
            }

            while (rs.next()) {
                long id = rs.getLong(1);
                DTOWorkOrderSalesNotesTable workorder = new DTOWorkOrderSalesNotesTable(id);
                workorder.setWorkOrderNumber(rs.getLong(2));
                long id5 = rs.getLong(5);
                if (!rs.wasNull())
                    workorder.setBusinessUnitID(id5);
                long id6 = rs.getLong(6);
                if (!rs.wasNull())
                    workorder.setRouteID(id6);
                workorder.setRequestDate(rs.getDate(7));
                workorder.setEntryDate(rs.getDate(8));
                workorder.setNeededDate(rs.getDate(9));
                workorder.setExpectedCompleteDate(rs.getDate(10));
                workorder.setCompletionDate(rs.getDate(11));
                workorder.setReferenceNumber(rs.getString(12));
                workorder.setRemark(rs.getString(13));
                workorder.setDeliverFrom(rs.getLong(16));
                workorder.setPickListPrinted("Y".equals(rs.getString(20)));
                long id21 = rs.getLong(21);
                if (!rs.wasNull()) {
                    workorder.setCustomerName(rs.getString(38));
                    workorder.setCustomerID(id21);
                }
                workorder.setSystemUserID(rs.getLong(22));
                workorder.setTimestamp(rs.getTimestamp(23));
                workorder.setStatusCode(rs.getString(24));
                if (workorder.getRouteID() > 0) {
                    workorder.setRouteNumber(rs.getInt(27));
                    long d = rs.getLong(36);
                    DTOCodeDesc dto = new DTOCodeDesc(d);
                    dto.setDescription(rs.getString(37));
                    workorder.setDTODrivingDay(dto);
                }

                workorder.setOrigin(rs.getInt(30));
                rs.getLong(39);
                if (!rs.wasNull()) {
                    workorder.setInvoiceHeaderNumber(rs.getLong(40));
                }

                //Added the distribution point section
                long id41 = rs.getLong(41);
                if (!rs.wasNull()) {
                	DTOCodeDesc distrib = new DTOCodeDesc(id41);
                	distrib.setDescription(rs.getString(42));
                	distrib.setCode(String.valueOf(rs.getLong(43)));
                	workorder.setDTODistributionPoint(distrib);

                	//Added department section
                	long id44 = rs.getLong(44);
                	if(!rs.wasNull()) {
                		DTOCodeDesc d = new DTOCodeDesc(id44);
                		d.setCode(String.valueOf(rs.getLong(45)));
                		d.setDescription(rs.getString(46));
                		workorder.setDTODepartment(d);
                    }
               	} else {
               		workorder.setDTODistributionPoint(null);
                }

                workorder.setDirectInvoice("Y".equals(rs.getString(47)));
                rs.getLong(48);
                if (justSalesOrCreditNotes && !rs.wasNull())
                    workorder.setCreditWorkOrderNumber(rs.getLong(49));
                long id29 = rs.getLong(50);
                if (!rs.wasNull())
                    workorder.setInvoiceBusinessUnitID(id29);
                if(workorder.getCustomerName()!=null){
                    workorder.setCustomerNumber(rs.getLong(51));
                }
                DTOCodeDesc d = new DTOCodeDesc(rs.getLong(52));
                d.setCode(rs.getString(53));
                d.addDescription(new DescriptionObject('X', language, rs.getString(54)));
                workorder.setDTOReasonCode(d);
                workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
                rs.getLong(58);
                if (!rs.wasNull()) {
                    workorder.setMountingOrderNumber(rs.getLong(60));
                }
                workorder.setMountingOrderSales("Y".equals(rs.getString(59)));
                rs.getLong(62);
                if (!rs.wasNull()) {
                    String salEmployee = rs.getString(63);
                    int pos = salEmployee.lastIndexOf("*");
                    long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
                    String salName = salEmployee.substring(pos+1);
                    workorder.setSalesEmployee1Name(salName);
                    workorder.setSalesEmployee1Number(salNumber);
                }
                //getSalesEmployee2
                rs.getLong(64);
                if (!rs.wasNull()) {
                    String salEmployee = rs.getString(65);
                    int pos = salEmployee.lastIndexOf("*");
                    long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
                    String salName = salEmployee.substring(pos+1);
                    workorder.setSalesEmployee2Name(salName);
                    workorder.setSalesEmployee2Number(salNumber);
                }
                workorder.setAvailability(rs.getInt(68));
                workorder.setDriverSales(("Y".equalsIgnoreCase(rs.getString(69))));

                //Add processing stock room in case we have central stockroom
                if (alCentral != null && !alCentral.isEmpty()) {
    	            int index = alCentral.indexOf(workorder);
    	            if (index >= 0) {
    	            	//It has a central stockroom, find it
    	            	DTOWorkOrderSalesNotesTable wo = alCentral.get(index);
    	            	workorder.setProcessingStockRoomName(wo.getProcessingStockRoomName());
    	            	workorder.setProcessingStockRoomCode(wo.getProcessingStockRoomCode());
    	            	alCentral.remove(index);
    	            }
                }

                workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
                // processing stockroom id, then "code;name;managing BU id;BU code;plant code"
                int idx = 78;
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                	String stockroomDetails = rs.getString(idx++);
                	int pos1 = stockroomDetails.indexOf(';');
                	int pos2 = stockroomDetails.indexOf(';', pos1 + 1);
                	workorder.setProcessingStockRoomCode(stockroomDetails.substring(0, pos1));
                	workorder.setProcessingStockRoomName(stockroomDetails.substring(pos1 + 1, pos2));
                	int pos3 = stockroomDetails.indexOf(';', pos2 + 1);
                	workorder.setProcessingStockRoomManagedByBUID(Long.parseLong(stockroomDetails.substring(pos2 +1, pos3)));
                } else {
                    idx++;
                }
                idx++;
                long opId = rs.getLong(idx++);
                if (rs.wasNull())
                    workorder.setDTOOrderPriority(null);
                else
                    workorder.setDTOOrderPriority(new DTOOrderPriority(opId));
                long woRefId =  rs.getLong(idx++);
                if (rs.wasNull())
                	workorder.setDTOWorkOrderReferenceNumber(null);
                else
                	workorder.setDTOWorkOrderReferenceNumber(new DTOCodeDesc(woRefId));
                if(workorder.getDTOWorkOrderReferenceNumber()!=null){
                	workorder.getDTOWorkOrderReferenceNumber().setCode(String.valueOf(rs.getLong(idx++)));
    	            workorder.getDTOWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
                }else{
                	idx++;
                	idx++;
                }

                double totalAmount = 0;
                if (fromsalesnote) {
                    //DISCOUNTS on Sales order lines Start
                    double solTotalAmount = rs.getDouble(idx++);
                    double solTotalDisc = rs.getDouble(idx++);

                    double solEmblemTotalAmount = 0;
                    double solEmblemTotalDiscount = 0;
                    if(settingEmblemsOnSalesNote==1){
    	                solEmblemTotalAmount = rs.getDouble(idx++);
    	                solEmblemTotalDiscount = rs.getDouble(idx++);
                    }
                    //DISCOUNTS on Sales order lines End

                    //Set the total Amount, including discounts and emblems
                    totalAmount = (solTotalAmount - solTotalDisc) + (solEmblemTotalAmount - solEmblemTotalDiscount);

                    workorder.setTotalNetAmount(totalAmount);

                    //Add currency code and decimals for the correct sales note total decimals format
                    if(workorder.getCustomerName()!=null){
                        workorder.setCustomerCurrencyCode(rs.getString(idx++));
                        workorder.setCustomerCurrencyDecimals(rs.getInt(idx++));
                    }else{
                        idx++;
                        idx++;
                    }
                    if(workorder.getDTOOrderPriority() != null) {
    	                workorder.getDTOOrderPriority().setCode(rs.getString(idx++));
    		            workorder.getDTOOrderPriority().setSequenceNumber(rs.getShort(idx++));
    		            workorder.getDTOOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
    		            workorder.getDTOOrderPriority().setPriorityColor(rs.getString(idx++));
    		            workorder.getDTOOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                    } else {
                    	idx++;
                    	idx++;
                    	idx++;
                    	idx++;
                    	idx++;
                    }
                    if (hasSalesForce)
                    	workorder.setOpportunity(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }
                workorder.setOffer("Y".equals(rs.getString(idx++)));
                workorder.setBlocked("Y".equals(rs.getString(idx++)));

                id = rs.getLong(idx++);
                boolean hasDebtor = false;
                if (!rs.wasNull()) {
                    hasDebtor = true;
                }
                double woTransportCosts = 0;
                double solTransportCosts = 0;

                if(hasTrade()){
                    if(hasDebtor){
                        String debtorDetails = rs.getString(idx++);
                        if(!rs.wasNull()){
                            int pos1 = debtorDetails.indexOf('*');
                            workorder.setDebtorName(debtorDetails.substring(0, pos1));
                            long debtorNumber = ABSNumberUtils.toLong(debtorDetails.substring(pos1 + 1), 0);
                            workorder.setDebtorNumber(debtorNumber);
                        }
                    }else{
                        idx++;
                    }
                    // contact person
                    id = rs.getLong(idx++);
                    if(!rs.wasNull()){
                        String ccDetails = rs.getString(idx++);
                        int pos1 = ccDetails.indexOf('*');
                        int  ccNumber = ABSNumberUtils.toInt(ccDetails.substring(pos1 + 1), 0);
                        workorder.setContactPersonNumber(ccNumber);
                        workorder.setContactPersonName(ccDetails.substring(0, pos1));
                    }
                    else idx++;

                    //added comm method
    				id = rs.getLong(idx++);
    				if(!rs.wasNull()){
    					DTOCodeDesc commMethod = new DTOCodeDesc(id, rs.getString(idx++));
    					DescriptionObject descObj = new DescriptionObject();
    					descObj.setLanguage(getSession().getCurrentLanguage());
    					descObj.setDescription((rs.getString(idx++)));
    					commMethod.addDescription(descObj);
    	                workorder.setDTOCommunicationMethod(commMethod);
    				}else{
    					idx++;
    					idx++;
    				}
    				//added shipmenttype
    				id = rs.getLong(idx++);
    				if(!rs.wasNull()){
    				    DTOCodeDesc shipmentType = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(),rs.getString(idx++));
                        workorder.setDTOShipmentType(shipmentType);
    				}else{
    					idx++;
    					idx++;
    				}
    				//added deliveryterm
    				id = rs.getLong(idx++);
    				if(!rs.wasNull()){
    					DTOCodeDesc deliveryT = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(),rs.getString(idx++));
                        workorder.setDTODeliveryTerms(deliveryT);
    				}else{
    					idx++;
    					idx++;
    				}

                    woTransportCosts = rs.getDouble(idx++);
                    solTransportCosts = rs.getDouble(idx++);
                }
    			double woDiscountPercentage = rs.getDouble(idx++);
                id = rs.getLong(idx++);//RESPLAUNDRYEMPLOYEE_ID

    			//Set direct sales handling charge
                //Set calculated total amount
    			if (hasTrade() && fromsalesnote){
                    boolean noInvoices = rs.getInt(idx++)>0;
                    boolean invoices = rs.getInt(idx++)>0;

                    //Set invoice status code
                    int invoiceStatus = -1;
                    if (!invoices)
                    	invoiceStatus = 0;
                    else{
                    	if (noInvoices)
                    		invoiceStatus = Integer.parseInt("1");
                    	else{
                    		if (workorder.getStatusCode().equals("30"))
                    			invoiceStatus = Integer.parseInt("2");
                    		else
                    			invoiceStatus = Integer.parseInt("1");
                    	}
                    }
                    workorder.setInvoiceStatus(invoiceStatus);

                    //If we have each or all in some options, we have to discard those that do not match
                    if (notesInvoiceStatus != -1 && notesInvoiceStatus != invoiceStatus)
                    	continue;

                    workorder.setActivePickListNumbers(rs.getString(idx++));
                    workorder.setHistoryPickListNumbers(rs.getString(idx++));
                    workorder.setDirectSalesHandlingChargePerc(rs.getDouble(idx++));
                    double directSalesHandlingCharge = (totalAmount * workorder.getDirectSalesHandlingChargePerc())/100;
                    workorder.setDirectSalesHandlingCharge(directSalesHandlingCharge);
                    //Calculate correct total amount
                    double woGeneralOrderDiscount = (totalAmount * woDiscountPercentage)/100;

                    totalAmount = (totalAmount - woGeneralOrderDiscount) + directSalesHandlingCharge;
                    totalAmount = totalAmount + (woTransportCosts == -999 ? solTransportCosts : woTransportCosts);
                    workorder.setTotalNetAmount(totalAmount);
                    workorder.setSalesWearers("Y".equals(rs.getString(idx++)));
                    //Get creator user and timestamp
                    workorder.setCreationUserID(rs.getLong(idx++));
                    workorder.setCreationTimestamp(rs.getTimestamp(idx++));
                    workorder.setCreatedBy(rs.getString(idx++));

                    al.add(workorder);
    			} else {
    	                //Get creator user and timestamp
    	                workorder.setActivePickListNumbers(rs.getString(idx++));
    	                workorder.setHistoryPickListNumbers(rs.getString(idx++));
    	                workorder.setCreationUserID(rs.getLong(idx++));
    	                workorder.setCreationTimestamp(rs.getTimestamp(idx++));
    	                workorder.setCreatedBy(rs.getString(idx++));
    	                al.add(workorder);
    			}
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
            	DbUtils.close(rs, stmt);
            	DbUtils.close(rsCentral,stmtCentral);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

	private Date buildConditionsForStatusCode(SelectionCriteria sc, StringBuilder statusCodeConditions) {
		Date completedDate = null;
		if (sc != null) {
			//criterias Status 10 = new
			addConditionForStatusCode(statusCodeConditions, sc, "status_new", "  S.CODE = '10' ");
			// criterias Status 15, 20, 25 = in progress
			addConditionForStatusCode(statusCodeConditions, sc, "status_inprogress", " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'");
			SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("completeddate");
			if (co != null) {
				completedDate = (Date) co.getValue();
			}
			//criterias Status 30 = cmpl
			addConditionForStatusCode(statusCodeConditions, sc, "status_completed", " (S.CODE = '30'" + (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")");
			//criterias Status 40 = cancelled
			addConditionForStatusCode(statusCodeConditions, sc, "status_cancelled", " S.CODE = '40'");
			//criterias Status 05 = Wait for approval
			addConditionForStatusCode(statusCodeConditions, sc, "status_waitForApprove", " S.CODE = '05' ");

		}
		return completedDate;
	}
 	public ArrayList getCollectionForStatusControl(SelectionCriteria sc, boolean onlyApproved) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmtPopulateWOSC = null;
		PreparedStatement stmtDept = null;

		ResultSet rs = null;
		ArrayList al = null;

		boolean hasAxapta = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTAWORKORDER);

		try {
			// reset the selected customer ID
			setCustomerSelID(-1);

			VisibleColumns visibleColumns = getShowColumns(","); 

			ArrayList rsList = getResultWO(sc, onlyApproved, visibleColumns, hasAxapta);

			String sqlStatement = (String) rsList.get(0);
			stmtPopulateWOSC = con.prepareStatement(sqlStatement);

			String sqlWhere = null;
			if (rsList != null && rsList.size() > 1 ) {
				sqlWhere = (String) rsList.get(1);
			}

			int i = 1;

			stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());
			stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());
			if (getRetrieveDataOption() == 0 || getRetrieveDataOption() == 2) {
				stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			}

			if (getDateSelect() != 1) {
				stmtPopulateWOSC.setDate(i++, getDateFrom());
				stmtPopulateWOSC.setDate(i++, getDateTo());
			}
			if (!onlyApproved) {
				stmtPopulateWOSC.setLong(i++, getSession().getSysUserProfile().getID());
			}
			long customerSelID = getCustomerSelID();
			if (customerSelID > 0) {
				stmtPopulateWOSC.setLong(i++, customerSelID);
				stmtPopulateWOSC.setLong(i++, customerSelID);
			}
			if (sqlWhere != null) {
				doBindVariables(i++, stmtPopulateWOSC, sc);
			}
			String sqlStatementDept = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,"
					+"D.DEPARTMENTNUMBER,D.DESCRIPTION from "
					+"CUSTOMER_LINK C,DEPARTMENT_LINK D, "
					+"DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W "
					+"where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID "
					+"AND  D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID "
					+"AND DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID "
					+"AND W.WEAREREMPLOYMENT_LINK_ID = ? ";

			stmtDept = con.prepareStatement(sqlStatementDept);

			rs = stmtPopulateWOSC.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			long existSubst = getExistSubst();

			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				WorkOrder workorder = new WorkOrder(id);

				// when criteria substitutes are used, skip the rows whose substitute count
				// (column index + 41) does not match the criterion
				if (!(existSubst == 0 || ( rs.getInt(index + 41) > 0 && existSubst == 1))

						&& !(existSubst == 2 && rs.getInt(index + 41) <= 0)) {
					continue; //do not add the order in collection
				}

				workorder.setWorkOrderNumber(rs.getLong(index++));
				workorder.setNeededDate(rs.getDate(index++));
				workorder.setExpectedCompleteDate(rs.getDate(index++));

				Status s = new Status(rs.getLong(index++));
				s.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				s.setCode(rs.getString(index + 19));

				workorder.setStatus(s);

				long routeID = rs.getLong(index++);

				if (!rs.wasNull()) {
					Route r = new Route(routeID);
					r.setRouteNumber(rs.getInt(index++));

					r.setDescription(rs.getString(index++));
					Day d = new Day(rs.getLong(index++));
					d.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
					r.setDrivingDay(d);

					workorder.setRoute(r);
				} else {
					index = index + 4;
				}

				long customerID = rs.getLong(index++);

				if (!rs.wasNull()) {
					Customer c = new Customer(customerID);
					c.setNumber(rs.getLong(index++));
					c.setName(rs.getString(index++));
					workorder.setCustomer(c);
				} else {
					index = index + 2;
				}

				long wearerEmploymentID = rs.getLong(index + 5);
				if (!rs.wasNull()) {
					WearerEmployment we = new WearerEmployment(wearerEmploymentID);

					Wearer wearer = new Wearer();
					long wearerID = rs.getLong(index++);
					if (!rs.wasNull()) {
						wearer.setID(wearerID);
						wearer.setRemark(rs.getString(index + 25));
						if(hasAxapta) {
							wearer.setDateInactive(rs.getDate(index + 62));
						} else {
							wearer.setDateInactive(rs.getDate(index + 61));
						}
					}

					wearer.setWearerNumber(rs.getLong(index++));
					wearer.setFullName(rs.getString(index++));

					we.setWearer(wearer);
					workorder.setWearerEmployment(we);
					Department dep = getDepartment(workorder.getWearerEmployment().getID());
					if (workorder.getCustomer() == null && dep != null) {
						workorder.setCustomer(dep.getCustomer());
					}

				} else {
					index = index + 3;
				}

				workorder.setSystemUserID(rs.getLong(index++));
				workorder.setTimestamp(rs.getTimestamp(index++));

				++index;

				workorder.setLabelsPrinted("Y".equals(rs.getString(index++)));
				workorder.setPickListPrinted("Y".equals(rs.getString(index++)));
				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));
				workorder.setEmblemPickListPrinted("Y".equals(rs.getString(index++)));
				workorder.setDeliverFrom(rs.getLong(index++));

				++index; //Skip status code, read above

				workorder.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				workorder.setOrdered("Y".equals(rs.getString(index++)));
				workorder.setReferenceNumber(rs.getString(index++));
				workorder.setOrigin(rs.getInt(index++));
				workorder.setExistPurchaseOrder(rs.getInt(index++) > 0);
				workorder.getBusinessUnit().setCode(rs.getString(index++));

				workorder.setRequestDate(rs.getDate(index++));
				workorder.setEntryDate(rs.getDate(index++));
				workorder.setCompletionDate(rs.getDate(index++));
				workorder.setPickDate(rs.getDate(index++));

				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));

				workorder.setRemark(rs.getString(index++));
				workorder.setBillToCustomerRelated("Y".equals(rs.getString(index++)));
				workorder.setCustomerOwned("Y".equals(rs.getString(index++)));

				++index; //Skip wearer remark, read above

				workorder.setAvailability(rs.getInt(index++));
				workorder.setExistSubstitutes(rs.getInt(index++) > 0);
				workorder.setDirectInvoice("Y".equals(rs.getString(index++)));

				long invoiceBusinessUnitID = rs.getLong(index++);
				if (!rs.wasNull()) {

					workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
					workorder.getInvoiceBusinessUnit().setCode(rs.getString(index++));
				} else {
					workorder.setInvoiceBusinessUnit(null);
					++index; //Skip Inv BU Code
				}

				long distributionPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					workorder.setDistributionPoint(new DistributionPoint(distributionPointID));
					workorder.getDistributionPoint().setDescription(rs.getString(index++));
				} else {
					workorder.setDistributionPoint(null);
					++index; //Skip DP Description
				}

				if (workorder.getCustomer() != null) {
					long serviceTeamID = rs.getLong(index++);
					if (!rs.wasNull()) {
						workorder.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
						workorder.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						workorder.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
					} else {
						index += 2;
					}
				} else {
					index += 3;
				}

				workorder.setAxaptaVKONr(rs.getString(index++));
				workorder.setExported("Y".equals(rs.getString(index++)));
				workorder.setExportDate(rs.getDate(index++));
				workorder.setSLADeliveryDate(rs.getDate(index++));

				workorder.setReasonCode(new ReasonCode(rs.getLong(index++)));
				workorder.getReasonCode().setCode(rs.getString(index++));
				workorder.getReasonCode().setInventoryTrigger(rs.getInt(index++));
				workorder.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

				workorder.setStartRentFrom(rs.getInt(index++));
				workorder.setStartRentDate(rs.getDate(index++));

                if (hasAxapta) {
                    workorder.setLineNumber(rs.getString(index++));
                } else {
                    workorder.setLineNumber("");
                }
				long idDept = rs.getLong(index++);
				if (rs.wasNull()) {
					workorder.setPlantDepartment(null);
					index = index + 2;
				} else {
					PlantDepartment pld = new PlantDepartment(idDept);
					pld.setCode(rs.getString(index++));
					pld.setDescription(rs.getString(index++));
					workorder.setPlantDepartment(pld);
				}

				workorder.setCreationUserID(rs.getLong(index++));
				workorder.setWebUserName(rs.getString(index++));
				workorder.setReplacement("Y".equals(rs.getString(index++)));

				workorder.setWorkOrderPrinted("Y".equals(rs.getString(index++)));
				long distributionPointLinkID = rs.getLong(index++);
				if (!rs.wasNull()) {
					DistributionPoint dp = new DistributionPoint(distributionPointLinkID);
					Department d = new Department(rs.getLong(index++));
					d.setNumber(rs.getLong(index++));
					d.setDescription(rs.getString(index++));
					dp.setDepartment(d);
					if (workorder.getWearerEmployment() != null) {
						workorder.getWearerEmployment().setDistributionPoint(dp);
					}
				} else {
					++index;
					++index;  // Skip department columns
					++index;
					if (!rs.wasNull()) {
						Department d = new Department(rs.getLong(index++));
						d.setNumber(rs.getLong(index++));
						d.setDescription(rs.getString(index++));
						if (workorder.getDistributionPoint() != null) {
							workorder.getDistributionPoint().setDepartment(d);
						}
					}
				}

                long idProcessingStockRoom;
                if (hasAxapta){
                    idProcessingStockRoom = rs.getLong(79);
                    index = 80;
                } else {
                    idProcessingStockRoom = rs.getLong(78);
                    index = 79;
                }
				if (!rs.wasNull()) {

					StockRoom sr = new StockRoom(idProcessingStockRoom);
					workorder.setProcessingStockRoom(sr);
					sr.setRegisterPickingForWorkorder("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForSalesNote("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForGeneralPool("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForCustomerPool("Y".equals(rs.getString(index++)));
					sr.setRegisterPickingForStockDeliver("Y".equals(rs.getString(index++)));

				} else {
					index = index + 5;
				}
				workorder.setDriverSales("Y".equals(rs.getString(index++)));

				long idDriverEmployee = rs.getLong(index++);
				if (!rs.wasNull()) {

					workorder.setDriverEmployee(new Employee(idDriverEmployee));
					workorder.getDriverEmployee().setEmployeeNumber(rs.getLong(index++));
					workorder.getDriverEmployee().setName(rs.getString(index++));

				} else {
					index = index + 2;
				}

				long idTruck = rs.getLong(index++);
				if (!rs.wasNull()) {
					workorder.setTruck(new Truck(idTruck));
					workorder.getTruck().setCode(rs.getString(index++));
					workorder.getTruck().setDescription(rs.getString(index++));
				} else {
					index = index + 2;
				}

				if (workorder.getProcessingStockRoom() != null) {
					workorder.getProcessingStockRoom().setCode(rs.getString(index++));
					workorder.getProcessingStockRoom().setName(rs.getString(index++));
				} else {
					++index; // skip processing stock room code
					++index; // skip processing stock room name
				}

				int stopNr = rs.getInt(index++);
				if (!rs.wasNull()) {
					workorder.setStopNumber(stopNr);
				} else {
					workorder.setStopNumber(null);
				}
				workorder.setActivePickListNumbers(rs.getString(index++));
				workorder.setHistoryPickListNumbers(rs.getString(index++));

				workorder.setWorkOrderPicked("Y".equals(rs.getString(index++)));
				workorder.setReservationTimestamp(rs.getTimestamp(index++));

				workorder.setLastPrintedDate(rs.getDate(index++));
				workorder.setLastPrintedSystemUserID(rs.getLong(index++));

				workorder.setRanking(rs.getString(index++));
				workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index++)));
				workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index++)));
	
				if (workorder.getProcessingStockRoom() != null) {

					long managedBuID = rs.getLong(index++);
					if (!rs.wasNull()) {
						BusinessUnit bu = new BusinessUnit(managedBuID);
						bu.setCode(rs.getString(index++));

						managedBuID = rs.getLong(index++);
						if (!rs.wasNull()) {
							Plant plant = new Plant(managedBuID);
							plant.setCode(rs.getString(index++));
							bu.setPlant(plant);
						} else {
							++index;
						}

						workorder.getProcessingStockRoom().setManagedByBU(bu);
					} else {
						++index;
						++index;
						++index;
					}
				} else {
					++index;
					++index;
					++index;
					++index;
				}
				workorder.setAvailabilityTimestamp(rs.getTimestamp(index++));

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
					String numberName = rs.getString(index++);

					if (!rs.wasNull() && !numberName.isEmpty()) {
						String[] result = numberName.split("&");
						workorder.getMovedWearerEmploymentLink().setWearerNumber(Long.parseLong(result[0]));
						workorder.getMovedWearerEmploymentLink().setWearerName(result[1]);
						workorder.setMovedCustomerNumber(Long.parseLong(result[2])); //customer number for the moved wearer
					}
				} else {
					index++;
				}

				long opId = rs.getLong(index++);

				if (rs.wasNull()) {
					workorder.setOrderPriority(null);
				} else {
					workorder.setOrderPriority(new OrderPriority(opId));
				}
				
				if (visibleColumns.isShowColumnOrderPriority()) {
					if (workorder.getOrderPriority() != null) {
						workorder.getOrderPriority().setCode(rs.getString(index++));
						workorder.getOrderPriority().setSequenceNumber(rs.getShort(index++));
						workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index++)));
						workorder.getOrderPriority().setPriorityColor(rs.getString(index++));
						workorder.getOrderPriority().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					} else {
						index++;
						index++;
						index++;
						index++;
						index++;
					}	
				}
				al.add(workorder);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtPopulateWOSC != null) {
					stmtPopulateWOSC.close();
				}
				if (stmtDept != null) {
					stmtDept.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

    // Builds the work order select statement from the selection criteria; the used conditions are removed from sc.
    private VisibleColumns getShowColumns(String columns) {
        return new VisibleColumns(columns);
    }

    private ArrayList getResultWO(SelectionCriteria sc, boolean onlyApproved, VisibleColumns visibleColumns, boolean hasAxapta)
            throws ServerArchipelException {
        SelectionCriteria.ConditionObject co;
        String sqlWhere;
        Iterator it;
        String sqlActPickListNumberSubSelect = "";
        String sqlHistPickListNumberSubSelect = "";

        ArrayList rsList = new ArrayList();
        //system has ax module
        if (getSession().getCurrentBusinessUnit() != null)
            hasAxapta = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTAWORKORDER);
        // get from DB ;mega query ahead!!!       
        try {
            if (sc != null) {
                //get operations between dates
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    setRetrieveDataOption((Byte) co.getValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDate");
                if (co != null) {
                    setDateSelect((Integer) co.getValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateFrom");
                if (co != null) {
                    setDateFrom((Date) co.getValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateTo");
                if (co != null) {
                    setDateTo((Date) co.getValue());
                    sc.removeCondition(co);
                }
            }
            if (visibleColumns.isShowColumnPickListAct()) {
                sqlActPickListNumberSubSelect = " ,( SELECT " 
                        + ( isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                        + "  FROM   "
                        + "(SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                        + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
                        + " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID"
                        + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID"
                        + " AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE'"
                        + " AND PL.STATUS_ID=S.STATUS_ID"
                        + " AND S.STATUSTYPE = 'PL'"
                        + " AND S.CODE <> '40'"
                        + " AND S.CODE <> '60'"
                        + " AND PLO.BASELINETYPE=B.ORIGIN"
                        + " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID"
                        + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " 
                        + (isOracle112Compatible() ? "" : "order by picklistnumber" ) + ") x "
                        + "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
                        + " group by A.WORKORDER_ID) ";
            }
            if (visibleColumns.isShowColumnPickListHist()) {
                sqlHistPickListNumberSubSelect = " ,( SELECT " 
                        + ( isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                        + "  FROM   "
                        + "(SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                        + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
                        + " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID"
                        + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID"
                        + " AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE'"
                        + " AND PL.STATUS_ID=S.STATUS_ID"
                        + " AND S.STATUSTYPE = 'PL'"
                        + " AND S.CODE = '60'"
                        + " AND PLO.BASELINETYPE=B.ORIGIN"
                        + " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID"
                        + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " 
                        + (isOracle112Compatible() ? "" : "order by picklistnumber" ) + ") x "
                        + "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
                        + " group by A.WORKORDER_ID) ";
            }

            StringBuffer sqlStatement = new StringBuffer();
            sqlStatement.append(
                        "select A.workorder_id "
                            + ", A.workordernumber"
                            + ", A.neededdate "
                            + ", A.expectedcompletedate "
                            + ", A.status_id"
                            + ", " + getCFsDescriptionSubSelect("A.status_id", "status")
                            + ", r.route_id"
                            + ", r.routenumber"
                            + ", r.description"
                            + ", r.drivingday_id"
                            + ", " + getCFsDescriptionSubSelect("r.drivingday_id", "day")
                            + ", customer.customer_id"
                            + ", customer.customernumber"
                            + ", customer.name"
                            + ",C.wearer_id"
                            + ", B.WEARERNUMBER"
                            + ", B.WEARERNAME"
                            + ", A.SYSTEMUSER_ID"
                            + ",A.TIMESTAMP"
                            + ", B.WEAREREMPLOYMENT_LINK_ID "
                            + ",A.labelsprinted "
                            + ", A.picklistprinted "
                            + ", A.ALLOWPHASEDELIVERY"
                            + ", A.emblempicklistprinted "
                            + ", A.deliverfrom"
                            + ", s.code"
                            + ", A.businessunit_id"
                            + ", a.ordered"
                            + ", a.referencenumber"
                            + ", a.origin"
                            + ", (select count(wol.workorderline_id) from workorderline wol where wol.workorder_id = a.workorder_id and wol.purchaseorderline_id is not null)"
                            + ", (select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)"
                            + ", a.requestdate,a.entrydate,a.completiondate,a.pickdate,a.allowphasedelivery,A.REMARK,  a.billtocustomerrelated, a.customerowned, C.remark"
                            + ", a.availability"
                            + ", (select sum(wol.QUANTITYSUBSTITUTE) from workorderline wol where wol.workorder_id = a.workorder_id) "
                            + ",a.directinvoice"
                            + ", a.invoicebusinessunit_id "
                            + ", (select bu2.code from businessunit bu2 where bu2.businessunit_id = a.invoicebusinessunit_id)"
                            + ", a.distributionpoint_link_id"
                            + ", dpoint.description"
                            + ",  stm.serviceteam_id"
                            + ", stm.code"
                            + ", stm.description"
                            + ",  A.AXAPTAVKONR"
                            + ", A.EXPORTED"
                            + ", A.EXPORTDATE"
                            + ", A.SLADELIVERYDATE"
                            + ", A.REASONCODE_ID"                            
                            + ", (select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID)"
                            + ", (select RC.INVENTORYTRIGGER from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID)"
                            + ", " + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", "" + getSession().getCurrentLanguage().getID())
                            + ",A.STARTRENTFROM"
                            + ", A.STARTRENTDATE "
                            + ((hasAxapta) ? " , " + selectForLineNumber : "")
                            + ", a.plantdepartment_id"
                            + ", pld.code"
                            + ", pld.description"
                            + ", a.creationuser_id"
                            + ", a.webuser"
                            + ", a.replacement "
                            + ", a.workorderprinted"
                            + ",   dp1.distributionpoint_id"
                            + ", dept1.department_id"
                            + ",dept1.departmentnumber"
                            + ",dept1.description "
                            + ",  dpoint.distributionpoint_id"
                            + ", dept2.department_id"
                            + ",dept2.departmentnumber"
                            + ",dept2.description  "
                            + ", c.dateinactive  "
                            + ", a.processingstockroom_id  "
                            + ", SR.REGISTERPICKINGFORWORKORDER  "
                            + ", SR.REGISTERPICKINGFORSALESNOTE  "
                            + ", SR.REGISTERPICKINGFORGENERALPOOL  "
                            + ", SR.REGISTERPICKINGFORCUSTOMERPOOL  "
                            + ", SR.REGISTERPICKINGFORSTOCKDELIVER  "
                            + ", A.DRIVERSALES"
                            + ", A.DRIVEREMPLOYEE_ID"
                            + ", E.EMPLOYEENUMBER"
                            + ", E.NAME"
                            + ", A.TRUCK_ID"
                            + ", T.CODE"
                            + ", T.DESCRIPTION  "
                            + ", SR.CODE"
                            + ", SR.NAME "
                            + ", A.STOPNUMBER "
                            + sqlActPickListNumberSubSelect
                            + sqlHistPickListNumberSubSelect
                            + " , A.WORKORDERPICKED"
                            + ", A.RESERVATIONTIMESTAMP  "
                            + ", A.LASTPRINTED_DATE"
                            + ", A.LASTPRINTEDSYSTEMUSER_ID "
                            + ",(select cr.ranking from customerranking cr "
                            + " where cr.customerranking_id = customer.customerranking_id)"
                            + ", a.fixedstockroom, a.expressorder"
                            + ", bu3.businessunit_id, bu3.code"
                            + ", pl.plant_id, pl.code "
                            + ", A.AVAILABILITYTIMESTAMP"
                            + ", A.MOVEDWEAREREMPLOYMENTLINK_ID "
                            + ", (select movedWE.Wearernumber || '&'|| movedWE.Wearername || '&'|| c.customernumber\n"
                                + "from weareremployment_link movedWE ,\n"
                                + "distributionpoint dp,department d, customer c \n"
                                + "where dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n"
                                + "and d.department_id = dp.department_id\n"
                                + "and c.customer_id = d.customer_id\n"
                                + "and movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id) \n"
                            + ", A.ORDERPRIORITY_ID "
                            + ((visibleColumns.isShowColumnOrderPriority()) ? ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , "
                            + getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + getSession().getCurrentLanguage().getID()) : " ")
                            + "from workorder A         "
                            + "left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID          "
                            + "left outer join TRUCK T on A.TRUCK_ID = T.TRUCK_ID "
                            + (visibleColumns.isShowColumnOrderPriority() ? " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id " : " ")
                            + "        "
                            + "left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id "
                            + "        left outer join route r on A.route_id = r.route_id"
                            + "         left outer join customer on A.customer_link_id = customer.customer_id"
                            + "         left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id"
                            + "         left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id"
                            + "         left outer join weareremployment_link B"
                            + "             on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID"
                            + "         left outer join"
                            + "                ( weareremployment BB left outer join wearer C"
                            + "                                            on BB.wearer_id = C.wearer_id )"
                            + "             on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID"
                            + "         left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id    " + " left outer join (  distributionpoint_link dpoint left outer join "
                            + "              ( distributionpoint p left outer join department dept2"
                            + "                    on dept2.department_id = p.department_id )"
                            + "                  on dpoint.distributionpoint_id = p.distributionpoint_id )"
                            + "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id"
                            + "     left outer join"
                            + "      (weareremployment_link wel left outer join"
                            + "         (distributionpoint_link dp_link left outer join"
                            + "            ( distributionpoint dp1 left outer join department dept1"
                            + "        on dept1.department_id = dp1.department_id )"
                            + "       on dp1.distributionpoint_id = dp_link.distributionpoint_id)"
                            + "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)"
                            + "     on A.weareremployment_link_id = wel.weareremployment_link_id"
                            + "      "
                            + ", status s where A.status_id = s.status_id and s.statustype = 'WO' and "
                            + ((getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) ? //work orders of the business units serviced by the stockrooms of this business unit
                                            " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)"
                                            + "  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                                            : //work orders for one business unit
                                            "a.businessunit_id = ? "));
            String selectDateFilter = "";
            switch (getDateSelect()) {
                case 2:
                    selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
                    break;
                case 3:
                    selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
                    break;
                case 4:
                    selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
                    break;
                case 5:
                    selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
                    break;
                case 6:
                    selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
                    break;
                default: //no date selected, so between dates is not part of the select
                    break;
            }
            sqlStatement.append(selectDateFilter);
            //change logic if the divergent values for one parameter come and exclude value from in, that is in not in
            ArrayList statusIn = new ArrayList();
            ArrayList statusNotIn = new ArrayList();
            ArrayList originIn = new ArrayList();
            ArrayList originNotIn = new ArrayList();
            
            if (onlyApproved) {
                statusNotIn = addValueToArray(statusNotIn, "05", null);
                originNotIn = addValueToArray(originNotIn, 7, null);
            } else {
                statusIn = addValueToArray(statusIn, "05", statusNotIn);
                //only business units of the user's group
                sqlStatement.append(" and exists (select d.businessunit_id"
                        + " from businessunitsperusergroup d ,systemuser e "
                        + "where  d.businessunit_id = a.businessunit_id "
                        + "and d.usergroup_id = e.usergroup_id "
                        + "and e.systemuser_id = ? )");
            }
            //work with selected status condition
            ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
            ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
            ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
            ArrayList statusesWithPriority =  getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
            ArrayList statusesComplete =  getStatusStrFromCondition(sc, "statuscomplete", "30", true);
            ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);
            
            //change logic if the divergent values for one parameter come and exclude value from in, that is in not in
            if (statusesNew != null) {
                if (!"".equals(statusesNew.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "10", null);
                }
                if (!"".equals(statusesNew.get(0))) {
                    statusIn = addValueToArray(statusIn, "10", statusNotIn);
                }
            }
            if (statusesInProgress != null) {
                if (!"".equals(statusesInProgress.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "20", null);
                }
                if (!"".equals(statusesInProgress.get(0))) {
                    statusIn = addValueToArray(statusIn, "20", statusNotIn);
                }
            }
            if (statusesPicked != null) {
                if (!"".equals(statusesPicked.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "15", null);
                }
                if (!"".equals(statusesPicked.get(0))) {
                    statusIn = addValueToArray(statusIn, "15", statusNotIn);
                }
            }
            if (statusesWithPriority != null) {
                if (!"".equals(statusesWithPriority.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "25", null);
                }
                if (!"".equals(statusesWithPriority.get(0))) {
                    statusIn = addValueToArray(statusIn, "25", statusNotIn);
                }
            }
            if (statusesComplete != null) {
                if (!"".equals(statusesComplete.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "30", null);
                }
                if (!"".equals(statusesComplete.get(0))) {
                    statusIn = addValueToArray(statusIn, "30", statusNotIn);
                }
            }
            if (statusesCancelled != null) {
                if (!"".equals(statusesCancelled.get(1))) {
                    statusNotIn = addValueToArray(statusNotIn, "40", null);
                }
                if (!"".equals(statusesCancelled.get(0))) {
                    statusIn = addValueToArray(statusIn, "40", statusNotIn);
                }
            }
            //drop the excluded values from the included ones
            if (statusNotIn != null && !statusNotIn.isEmpty() && statusIn != null && !statusIn.isEmpty()) {
                for (int i = 0; i < statusNotIn.size(); i++) {
                    int index = statusIn.indexOf(statusNotIn.get(i));
                    if (index >= 0) {
                        statusIn.remove(index);
                    }
                }
            }
            if (statusIn != null && !statusIn.isEmpty()) {
                sqlStatement.append(" AND s.code in ( ");
                for (int i = 0; i < statusIn.size(); i++) {
                    sqlStatement.append("'" + statusIn.get(i) + "', ");
                }
                sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                        .append(") ");
            } else if (statusNotIn != null && !statusNotIn.isEmpty()) {
                sqlStatement.append(" AND s.code not in ( ");
                for (int i = 0; i < statusNotIn.size(); i++) {
                    sqlStatement.append("'" + statusNotIn.get(i) + "', ");
                }
                sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                        .append(") ");
            }
            SelectionCriteria.ConditionObject codept = null;
            SelectionCriteria.ConditionObject cosubst = null;
            setExistSubst(0);
            if (sc != null) {
                co = sc.getConditionForField("stockroomsel"); //Special situation that works with selected stockroom
                if (co != null) {
                    long stockRoomID = ((Long) co.getValue()).longValue();
                    sqlStatement.append(" and a.processingstockroom_id=" + stockRoomID + " ");
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("nostockdeliv");
                if (co != null)
                {
                    originNotIn = addValueToArray(originNotIn, 8, null);
                    originNotIn = addValueToArray(originNotIn, 9, null);
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("stockdeliv");
                if (co != null)
                {
                    sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)");
                    originIn = addValueToArray(originIn, 8, originNotIn);
                    originIn = addValueToArray(originIn, 9, originNotIn);
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("allgarmsel");
                if (co != null)
                {
                    sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("custsel");
                if (co != null)
                {
                    setCustomerSelID((Long) co.getValue());
                    sqlStatement.append(" and( a.customer_link_id = ? or dept2.customer_id = ? )");
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("poolselection");
                if (co != null)
                {
                    sqlStatement.append(
                            " and   ( nvl(a.weareremployment_link_id, 0) = 0 "
                            + "and (a.origin not in ( 6 , 7))) ");
                    sc.removeCondition(co);
                }
                    //only stock replenishment
                    co = sc.getConditionForField("stockReplenishmentSelection");
                    if (co != null) {
                        sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
                        sc.removeCondition(co);
                    }
                codept = sc.getConditionForField("wo_deptnumber");
                String stmp = "";
                if (codept != null) {

                    stmp = " AND ( "
                            + getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.getRelOperator(), codept.getValue().toString())
                            + "";
                    if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.getRelOperator(), codept.getValue().toString())
                            + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                codept = sc.getConditionForField("wo_deptname");
                stmp = "";
                if (codept != null) {

                    stmp = " AND ( "
                            + getOneWhereClause("wo_deptname", "dept1.description", codept.getRelOperator(), "'" + codept.getValue().toString().replace("'", "''") + "'")
                            + "";
                    if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptname", "dept2.description", codept.getRelOperator(), "'" + codept.getValue().toString().replace("'", "''") + "'")
                            + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                cosubst = sc.getConditionForField("existSubstitutes");
                if (cosubst != null) {
                    if ("Y".equals(cosubst.getValue().toString())) {
                        setExistSubst(1);
                    }
                    if ("N".equals(cosubst.getValue().toString())) {
                        setExistSubst(2);
                    }
                    sc.removeCondition(cosubst);
                }
                //filter for Driving Day
                co = sc.getConditionForField("DRIVINGDAY");
                if (co != null) {
                    // quotes are doubled so the value stays inside the SQL literal
                    sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION) "
                            + " LIKE UPPER('" + co.getValue().toString().replace("'", "''") + "%') AND LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " )");
                    sc.removeCondition(co);
                }
                //add condition by origin for union or exception       
                it = sc.getConditions().iterator();
                ArrayList toRemove = new ArrayList();
                while (it.hasNext()) {
                    co = (SelectionCriteria.ConditionObject) it.next();
                    //add origins
                    if ("origin".equals(co.getField()) && co.getBoolOperator() == 9) {
                        if (co.getRelOperator() == 1) {
                            originIn = addValueToArray(originIn, co.getValue().toString(), null);
                            toRemove.add(co);
                        }
                        if (co.getRelOperator() == 2) {
                            originNotIn = addValueToArray(originNotIn, co.getValue().toString(), originIn);
                            toRemove.add(co);
                        }
                    }
                }
                //first remove "origin" condition from sc
                if (toRemove != null && !toRemove.isEmpty()) {
                    it = toRemove.iterator();
                    while (it.hasNext()) {
                        sc.removeCondition((SelectionCriteria.ConditionObject) it.next());
                    }
                }
                //drop the excluded values from the included ones
                if (originNotIn != null && !originNotIn.isEmpty()
                        && originIn != null && !originIn.isEmpty()) {
                    for (int i = 0; i < originNotIn.size(); i++) {
                        int index = originIn.indexOf(originNotIn.get(i));
                        if (index >= 0) {
                            originIn.remove(index);
                        }
                    }
                }
                if (originIn != null && !originIn.isEmpty()) {
                    sqlStatement.append(" AND a.origin in ( ");
                    for (int i = 0; i < originIn.size(); i++) {
                        sqlStatement.append(toOriginLiteral(originIn.get(i)) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                            .append(") ");
                } else if (originNotIn != null && !originNotIn.isEmpty()) {
                    sqlStatement.append(" AND a.origin not in ( ");
                    for (int i = 0; i < originNotIn.size(); i++) {
                        sqlStatement.append(toOriginLiteral(originNotIn.get(i)) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length())
                            .append(") ");
                }
            }
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement.append(" AND " + sqlWhere);
            }
            rsList.add(sqlStatement.toString());            
            if (sqlWhere != null) {
                rsList.add(sqlStatement.toString());                
            }
        } catch (Exception e) {            
            ExceptionHandlerServer.handle(e);                        
            return null;
        }
        return rsList;
    }

    private static String toOriginLiteral(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

  private ArrayList addValueToArray(ArrayList dest, Object value, ArrayList notIn) {
      if (dest != null) {
        if (dest.contains(value))
          return dest;
        if (notIn != null && ! notIn.isEmpty() && notIn.contains(value))
            return dest;
        dest.add(value);
      }
      return dest;
  }
 
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
      return getCollection(sc, getSession().getCurrentLanguage());
  }
  
  public ArrayList getCollection(SelectionCriteria sc, Language language) throws ServerArchipelException {
	  return getCollection(sc, language, false);
  }

  public ArrayList getCollection(SelectionCriteria sc, Language language,boolean countOnly) throws ServerArchipelException {
	  Connection con = Transaction.getConnection();

	  if (language == null)
		  language = getSession().getCurrentLanguage();

	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList al = null;
	  PreparedStatement stmtCentral = null;
	  ResultSet rsCentral = null;
	  ArrayList alCentral = null;
	  boolean fromsalesnote = false;
	  boolean justSalesOrCreditNotes = false;
	  boolean BUOrInvoiceBU = false;
	  int settingEmblemsOnSalesNote = 0;
	  boolean hasSalesForce = false;
	  boolean forPickListNumber = false;
	  
	  String cols = "";
	  
	  try {
	    settingEmblemsOnSalesNote = systemSettingsAndModulesMgr.getIntSettingValue("EMBLEMSONSALESNOTE");
	  } catch (Exception e) {
	    ExceptionHandlerServer.handleWithLogOnly(e, "");
	  }
	  hasSalesForce = systemSettingsAndModulesMgr.hasModule(ABSModules.SALESFORCE);
	  if (sc != null) {
	    if (sc.getConditionForField("justSalesOrCreditNotes") != null) {
	      justSalesOrCreditNotes = true;
	      sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
	    }
	  }
	  if (sc != null) {
	    if (sc.getConditionForField("pl.picklistnumber") != null) {
	      forPickListNumber = true;
	    }
	  }
    long wearerID = -1;
    if (sc != null) {
      if (sc.getConditionForField("wearer") != null) {
        wearerID = ((Long)sc.getConditionForField("wearer").getValue()).longValue();
      }
    }
    boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);
    
    fromsalesnote = (sc != null && sc.getConditionForField("fromsalesnote") != null);  
      
	  try {
	    String sqlStatement = "";

      if (countOnly)
        sqlStatement = "SELECT COUNT(1) ";
      else {
        sqlStatement = "SELECT A.WORKORDER_ID," +
                            "A.WORKORDERNUMBER," +

                            "A.WEAREREMPLOYMENT_LINK_ID," +
                            "A.STATUS_ID," +
                            "A.BUSINESSUNIT_ID," +
                            "A.ROUTE_ID," +
                            "A.REQUESTDATE," +
                            "A.ENTRYDATE," +
                            "A.NEEDEDDATE," +

                            "A.EXPECTEDCOMPLETEDATE," +
                            "A.COMPLETIONDATE," +
                            "A.REFERENCENUMBER," +
                            "A.REMARK," +
                            "A.CUSTOMEROWNED," +

                            "A.BILLTOCUSTOMERRELATED," +
                            "A.DELIVERFROM," +
                            "A.ALLOWPHASEDELIVERY," +
                            "A.LABELSPRINTED," +
                            "A.EMBLEMPICKLISTPRINTED," +
                            
                            "A.PICKLISTPRINTED," +
                            
                            "A.CUSTOMER_LINK_ID," +
                            "A.SYSTEMUSER_ID," +
                            "A.TIMESTAMP, " + 
                            
                            "S.CODE," +
                            PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC , " +
                            (!fromsalesnote ? "B.SEQUENCENUMBER, " : "0, ") +
                            "R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, A.PICKDATE, A.PICKUSER_ID, ";
        
        cols = "C.WEARER_ID, C.WEARERNUMBER, "
                            + "C.FULLNAME, ";
		    if (fromsalesnote)
		      cols = " null, null, null, ";
		    
		    sqlStatement += cols;
	      sqlStatement += " R.drivingday_id, "
	                            + PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") + ", customer.name," +
	                            "A.INVOICEHEADER_ID ,invoiceheader.invoicenumber, A.distributionpoint_link_id, " +
	                            "dpoint.description, dpoint.distributionpointnumber, " + 
	                              "p.department_id, dept.departmentnumber, dept.description, " +                                
	                            " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, " 
	                            + (justSalesOrCreditNotes ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, " : "0 as creditnn, ")
	                            + " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, " +
	                            " A.REASONCODE_ID, RC.CODE, " + 
	                            getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", "" + language.getID()) + ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, " +
	                            " A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , (SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID), " +
	                            " A.STOPNUMBER , A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 , " +
	                            " A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 , A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID , " +
	                            " A.AVAILABILITY, A.DRIVERSALES ";
        cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
        if (fromsalesnote)
          cols = ", null, null ";
        sqlStatement += cols;

	      sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER , S.STATUSTYPE, S.FACTORYDESCRIPTION , A.AVAILABILITYTIMESTAMP, " +
	                      "RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID, " +
	                      " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE "
	                      + " || ';' || P.CODE\n" +
	                      "         FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
	                      "        WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n" +
	                      "          AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) , " +
	                      "A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";

        if (sc != null) {
          if (sc.getConditionForField("fromsalesnote") != null) {
            sqlStatement += ", (SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) " +
                            " * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)) " +
                         "   FROM WORKORDERLINE WOL" +
                         "  WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ";

            if (settingEmblemsOnSalesNote == 1) {
              sqlStatement += ", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n" +
                "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
                "          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n" +
                "          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n" +
                "          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n" +
                "          AND WOLE.PRODUCT_ID IS NOT NULL\n" +
                "          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ";
            }
            sqlStatement += ", CR.CODE, CR.DECIMALS ," +
                            " opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , " +
                            getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID()) + " " ;
            if (hasSalesForce) {
              sqlStatement += ", A.OPPORTUNITY ";
            }
            fromsalesnote = true;
            sc.removeCondition(sc.getConditionForField("fromsalesnote"));
          }
        }
      }
        sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID "
                        + (hasTrade() ? ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor where debtor.customer_id=a.debtor_id),\n" +
                          "   A.CONTACTPERSON_ID,\n" +
                          "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id),A.COMMUNICATIONMETHOD_ID, " +
                          "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), "
                        + getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", "" + language.getID())
                        + " ,A.SHIPMENTTYPE_ID, "
                        + "(SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), "
                        + getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", "" + language.getID())
                        + " , A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), "
                        + getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", "" + language.getID()) + " , A.THEORETICALWEIGHT, A.TRANSPORTCOSTS" : ""
                        ) + ", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID , "
                            + getSqlForCreatedBy();

        if (hasTrade()) {
          if (fromsalesnote) {
            sqlStatement += ", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
                       + "WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), "
                       + "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
                       + "WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ";
          }
        }
        
        if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(58)) {
          sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                      + "  FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                      + "  FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO, "
                      + "       WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S "
                      + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
                      + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                      + "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'"
                      + "  AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE <> '40' AND S.CODE <> '60' "
                      + "  AND PLO.BASELINETYPE = B.ORIGIN "
                      + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                      + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
                      + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
                      + ") x "
                      + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
        } else {
          sqlStatement += " ,null ";
        }
        
        if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)) {
          sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
                      + "  FROM   (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
                      + "  FROM PICKLIST           PL,        PICKLISTLINE       PLL,        PICKLISTLINEORIGIN PLO, "
                      + "       WORKORDERLINE      WOL,        WORKORDER          B,        STATUS S "
                      + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
                      + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                      + "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'"
                      + "  AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE = '60' "
                      + "  AND PLO.BASELINETYPE = B.ORIGIN "
                      + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                      + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
                      + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
                      + ") x "
                      + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id group by A.WORKORDER_ID) ";
        } else {
          sqlStatement += " ,null ";
        }    
        
        sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";
        
	      sqlStatement += " FROM WORKORDER A " +
	                        "     left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";

	      sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";

	      
	      if (fromsalesnote) {
	        sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )on A.customer_link_id = customer.customer_id ";
	      } else {
	        sqlStatement += "    left outer join customer on A.customer_link_id = customer.customer_id ";
	      }

        if (fromsalesnote || filterOnPriorityCode) {
          sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
        }

	      sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id ";

	      if (! fromsalesnote) {
	        sqlStatement += "    left outer join weareremployment_link B "
	                        + "on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID " +
	                        "    left outer join " +
	                        "           ( weareremployment BB left outer join wearer C " +
	                        "                            on BB.wearer_id = C.wearer_id " +
	                        "          ) " +
	                        "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ";
	      }

	      sqlStatement += "    left outer join (  " +
	                                            "distributionpoint_link dpoint left outer join " +
	                                            "              ( distributionpoint p left outer join department dept " +
	                                            "                    on dept.department_id = p.department_id " +
	                                            "              )" +
	                                            "                  on dpoint.distributionpoint_id = p.distributionpoint_id " +
	                                            ")" +
	                                            "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ";
  
	      if (forPickListNumber) {
	        sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";	        
	      }
	      
	      sqlStatement += ", STATUS S, REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";
	      
	      if (sc != null) {
	        if (sc.getConditionForField("BUOrInvoiceBU") != null) {
	          BUOrInvoiceBU = true;
	          sqlStatement += " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
	          sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
	        }
	      }
        if (sc != null) {
          if (sc.getConditionForField("all_notes") != null) {
            sqlStatement += " and (A.ORIGIN = 6 OR A.ORIGIN = 7 ) ";
            sc.removeCondition(sc.getConditionForField("all_notes"));
          }
        }      
	      Date tmpDate = null;
	      StringBuilder conditionSQL = new StringBuilder();
	      tmpDate = buildConditionsForStatusCode(sc, conditionSQL);
	      if (conditionSQL.length() > 0) {
          sqlStatement += " and (  " + conditionSQL.toString() + "  ) ";
	      }

        SelectionCriteria.ConditionObject co = null;
        if (sc != null) {
          if (sc.getConditionForField("salEmp1.number") != null) {
           co = sc.getConditionForField("salEmp1.number");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.getRelOperator(), "'" + co.getValue().toString().replace("'", "''") + "'") + " ) ";
            sc.removeCondition(sc.getConditionForField("salEmp1.number"));
           }
          }
        }
        if (sc != null) {
         if (sc.getConditionForField("salEmp1.name") != null) {
           co = sc.getConditionForField("salEmp1.name");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
            sc.removeCondition(sc.getConditionForField("salEmp1.name"));
           }
         }
        }
        
        if (sc != null) {
          if (sc.getConditionForField("salEmp2.number") != null) {
           co = sc.getConditionForField("salEmp2.number");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.getRelOperator(), "'" + co.getValue().toString().replace("'", "''") + "'") + " ) ";
            sc.removeCondition(sc.getConditionForField("salEmp2.number"));
           }
          }
        }
        if (sc != null) {
         if (sc.getConditionForField("salEmp2.name") != null) {
           co = sc.getConditionForField("salEmp2.name");
           if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = "
            + getSession().getCurrentBusinessUnit().getPlant().getID() + " AND "
            + getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.getRelOperator(), "'" + co.getValue().toString().toUpperCase().replace("'", "''") + "' )");
            sc.removeCondition(sc.getConditionForField("salEmp2.name"));
           }
         }
        }
        Object webSearchProductValue = null;
        if (sc != null) {
          if (sc.getConditionForField("webSearchProduct") != null) {
            co = sc.getConditionForField("webSearchProduct");
            if (co != null) {
              sqlStatement += 
                "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                "          FROM WORKORDERLINE WOL\n" +
                "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                "          AND WOL.PRODUCT_LINK_ID = ?)";
              webSearchProductValue = co.getValue();
              sc.removeCondition(sc.getConditionForField("webSearchProduct"));
            }
          }
        }
        setRetrieveDataOption((byte) 0);
        if (sc != null) {
          co = sc.getConditionForField("retrieveDataOption");
          if (co != null) {
            setRetrieveDataOption(((Byte)co.getValue()).byteValue());
            sc.removeCondition(co);
          }
        }
        boolean skipRetrieveDataOption = false;
        if (sc != null) {
          co = sc.getConditionForField("skipRetrieveDataOption");
          if (co != null) {
            skipRetrieveDataOption = ((Boolean)co.getValue()).booleanValue();
            sc.removeCondition(co);
          }
        }
        if (!skipRetrieveDataOption)
            sqlStatement += ((getRetrieveDataOption() == 0) || (getRetrieveDataOption() == 2) ? " AND A.businessunit_id = ? " : " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) "
            + " AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)");

	      int notesInvoiceStatus = -1;
        if (sc != null) {
         co = sc.getConditionForField("notesInvoiceStatus");
         if (co != null) {
          notesInvoiceStatus = (Integer) co.getValue();
          sc.removeCondition(co);
         }
        }
	      
        if (forPickListNumber) {
         sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "
         + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
         + "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
         + "   AND PLO.BASELINETYPE = A.ORIGIN "
         + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
         + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
     }
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere) ;

        stmt = con.prepareStatement(sqlStatement);

        int paramIndex = 1;

        // set the parameters for the 2 subdescriptions
        if (!countOnly) {
          for (int i = 0; i < 2; i++) {
            stmt.setLong(paramIndex++, language.getID());
          }
        }

        if (BUOrInvoiceBU) {
          stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
        }
        if (tmpDate != null)
          stmt.setDate(paramIndex++, tmpDate);
        if (webSearchProductValue != null)
          stmt.setObject(paramIndex++, webSearchProductValue);
        if (!skipRetrieveDataOption) {
          stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
          if (getRetrieveDataOption() == 1)
            stmt.setLong(paramIndex++, getSession().getCurrentBusinessUnit().getID());
        }
        if (sqlWhere != null) {
          doBindVariables(paramIndex++, stmt, sc);
        }
	    rs = stmt.executeQuery();
	    al = new ArrayList(rs.getFetchSize());
      
	    if (wearerID > 0)
	      if (hasCentralStock()) {
	        String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE "
	        + " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE "
          + " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
	        + " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
	        + " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
	        + " AND P.PLANT_ID = BU.PLANT_ID "
          + " AND WE.WEARER_ID = ?";
	        stmtCentral = con.prepareStatement(sqlStatementCentral);
	        stmtCentral.setLong(1, wearerID);
	        rsCentral = stmtCentral.executeQuery();
	        alCentral = new ArrayList();
	        while (rsCentral.next()) {
	          int colIndex = 1;
            WorkOrder wo = new WorkOrder(rsCentral.getLong(colIndex++));
            wo.setProcessingStockRoom(new StockRoom(rsCentral.getLong(colIndex++))); 
            wo.getProcessingStockRoom().setCode(rsCentral.getString(colIndex++));
            wo.getProcessingStockRoom().setName(rsCentral.getString(colIndex++));
            wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rsCentral.getLong(colIndex++))); 
            wo.getProcessingStockRoom().getManagedByBU().setCode(rsCentral.getString(colIndex++));
            wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rsCentral.getLong(colIndex++))); 
            wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rsCentral.getString(colIndex++));
	          alCentral.add(wo);	          
	        }
	        rsCentral.close();
	        stmtCentral.close();
	      }      

      while (rs.next()) {
      	if (countOnly) {
      	  int cnt = rs.getInt(1);
      	  al.add(cnt);
      	  break;
      	}
          long id = rs.getLong(1);
		  WorkOrder workorder = new WorkOrder(id);
		  workorder.setWorkOrderNumber(rs.getLong(2));
          long employmentId = rs.getLong(3);
          if (rs.wasNull())
              workorder.setWearerEmployment(null);
          else
              workorder.setWearerEmployment(new WearerEmployment(employmentId));
          
          long statusId = rs.getLong(4);
          if (rs.wasNull())
              workorder.setStatus(null);
          else
              workorder.setStatus(new Status(statusId));

          long businessUnitId = rs.getLong(5);
          if (rs.wasNull())
              workorder.setBusinessUnit(null);
          else
              workorder.setBusinessUnit(new BusinessUnit(businessUnitId));

          long routeId = rs.getLong(6);
          if (rs.wasNull())
              workorder.setRoute(null);
          else
              workorder.setRoute(new Route(routeId));
          
		  workorder.setRequestDate(rs.getDate(7));
		  workorder.setEntryDate(rs.getDate(8));
		  workorder.setNeededDate(rs.getDate(9));
		  workorder.setExpectedCompleteDate(rs.getDate(10));
		  workorder.setCompletionDate(rs.getDate(11));          
		  workorder.setReferenceNumber(rs.getString(12));
		  workorder.setRemark(rs.getString(13));
	      workorder.setCustomerOwned("Y".equals(rs.getString(14)));
	      workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
	      workorder.setDeliverFrom(rs.getLong(16));
	      workorder.setAllowPhasedDelivery("Y".equals(rs.getString(17)));
	      workorder.setLabelsPrinted("Y".equals(rs.getString(18)));
	      workorder.setEmblemPickListPrinted("Y".equals(rs.getString(19)));
	      
	      workorder.setPickListPrinted("Y".equals(rs.getString(20)));
	      
          long customerId = rs.getLong(21);
          if (!rs.wasNull()) {
              Customer c = new Customer(customerId);
		      c.setName(rs.getString(38));
		      workorder.setCustomer(c);
          }
		  workorder.setSystemUserID(rs.getLong(22));
          workorder.setTimestamp(rs.getTimestamp(23));

          workorder.getStatus().setCode(rs.getString(24));
          workorder.getStatus().setAllDescriptions(language, rs.getString(25));  
	      if (workorder.getWearerEmployment() != null) {
	        workorder.getWearerEmployment().setSequenceNumber(rs.getShort(26));
	      }
          if (workorder.getRoute() != null) {
              workorder.getRoute().setRouteNumber(rs.getInt(27));
              workorder.getRoute().setDescription(rs.getString(28));
              Day d = new Day(rs.getLong(36));
              d.setAllDescriptions(language, rs.getString(37));
              workorder.getRoute().setDrivingDay(d);
          }
          
  		  workorder.setOrdered("Y".equals(rs.getString(29)));
	      workorder.setOrigin(rs.getInt(30));
	      workorder.setPickDate(rs.getDate(31));
	      workorder.setPickUserID(rs.getLong(32));

          if (workorder.getWearerEmployment() != null) {
            if (!rs.wasNull()) {
              workorder.getWearerEmployment().setWearer(new Wearer(rs.getLong(33)));
              workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(34));              
              workorder.getWearerEmployment().getWearer().setFullName(rs.getString(35));
              workorder.getWearerEmployment().getWearer().setSearchName(rs.getString(70));
              workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(71));
            } else {
              workorder.getWearerEmployment().setWearer(null);
            }
          }
          long ihID = rs.getLong(39);
          if (!rs.wasNull()) {
        	  InvoiceHeader ih = new InvoiceHeader(ihID);
        	  ih.setInvoiceNumber(rs.getLong(40));
        	  workorder.setInvoiceHeader(ih);
          }          
          long distributionPointId = rs.getLong(41);
          if (!rs.wasNull()) {
              workorder.setDistributionPoint(new DistributionPoint(distributionPointId));
              workorder.getDistributionPoint().setDescription(rs.getString(42));
              workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(43));
              long departmentId = rs.getLong(44);
              if (!rs.wasNull()) {
                Department d = new Department(departmentId);
                d.setNumber(rs.getLong(45));
                d.setDescription(rs.getString(46));
                workorder.getDistributionPoint().setDepartment(d);
              }
          } else {
              workorder.setDistributionPoint(null);
          }
          workorder.setDirectInvoice("Y".equals(rs.getString(47)));
          long creditedWOID = rs.getLong(48);
          if (justSalesOrCreditNotes) {
            if (!rs.wasNull()) {
              workorder.setCreditWorkOrder(new WorkOrder(creditedWOID));
              workorder.getCreditWorkOrder().setWorkOrderNumber(rs.getLong(49));
            }
          }
          long invoiceBusinessUnit = rs.getLong(50);
          if (!rs.wasNull())
            workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
          
          if (workorder.getCustomer() != null)
              workorder.getCustomer().setNumber(rs.getLong(51));

          workorder.setReasonCode(new ReasonCode(rs.getLong(52)));
          workorder.getReasonCode().setCode(rs.getString(53));
          workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(54)));
          workorder.setStartRentFrom(rs.getInt(55));
          workorder.setStartRentDate(rs.getDate(56));
          workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
          
          long mountingOrder = rs.getLong(58);
          if (!rs.wasNull()) {
        	  WorkOrder wo = new WorkOrder(mountingOrder);
        	  wo.setWorkOrderNumber(rs.getLong(60));
              workorder.setMountingOrder(wo);
          }
          
          workorder.setMountingOrderSales("Y".equals(rs.getString(59)));
          
          int stopNr = rs.getInt(61);
          if (!rs.wasNull()) {
            workorder.setStopNumber(stopNr);
          } else {
        	  workorder.setStopNumber(null);
          }
          
          long salEmployee1ID = rs.getLong(62);
          if (!rs.wasNull()) {
        	  // value is "<employee number>*<name>"
        	  String salEmployee = rs.getString(63);
        	  int pos = salEmployee.lastIndexOf("*");
        	  long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
        	  String salName = salEmployee.substring(pos+1);
        	  workorder.setSalesEmployee1(new Employee(salEmployee1ID));
        	  workorder.getSalesEmployee1().setEmployeeNumber(salNumber);
        	  workorder.getSalesEmployee1().setName(salName);
          }
          
          long salEmployee2ID = rs.getLong(64);
          if (!rs.wasNull()) {
        	  String salEmployee = rs.getString(65);
        	  int pos = salEmployee.lastIndexOf("*");
        	  long salNumber = ABSNumberUtils.toLong(salEmployee.substring(0, pos), 0);
        	  String salName = salEmployee.substring(pos+1);
        	  workorder.setSalesEmployee2(new Employee(salEmployee2ID));
        	  workorder.getSalesEmployee2().setEmployeeNumber(salNumber);
        	  workorder.getSalesEmployee2().setName(salName);
          }
          
          workorder.setLastPrintedDate(rs.getDate(66));
          workorder.setLastPrintedSystemUserID(rs.getLong(67));
          workorder.setAvailability(rs.getInt(68));
          workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));
	      workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(72)));
	      workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(73)));
	      
	      if (alCentral != null && ! alCentral.isEmpty()) {
	        int index = -1;
	        if ((index = alCentral.indexOf(workorder)) >= 0) {
	          WorkOrder wo = (WorkOrder)alCentral.get(index);
	          workorder.setProcessingStockRoom(wo.getProcessingStockRoom());
	          alCentral.remove(index);
	        }
	      }
	      workorder.getStatus().setStatusType(rs.getString(74));
	      workorder.getStatus().setFactoryDescription(rs.getString(75));
	      workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
	      int columnIndex = 77;
          workorder.getReasonCode().setInventoryTrigger(rs.getInt(columnIndex++));
          long idProcessingStockroom = rs.getLong(columnIndex++);
          if (! rs.wasNull()) {
            // details are "code;name;managedByBU id;BU code;plant code"
            workorder.setProcessingStockRoom(new StockRoom(idProcessingStockroom));
            String stockroomDetails = rs.getString(columnIndex++);
            int pos1 = stockroomDetails.indexOf(';');
            workorder.getProcessingStockRoom().setCode(stockroomDetails.substring(0, pos1));
            int pos2 = stockroomDetails.indexOf(';', pos1+1);
            workorder.getProcessingStockRoom().setName(stockroomDetails.substring(pos1+1, pos2));
            int pos3 = stockroomDetails.indexOf(';', pos2+1);
            workorder.getProcessingStockRoom().setManagedByBU(new BusinessUnit(Long.parseLong(stockroomDetails.substring(pos2+1, pos3))));
            int pos4 = stockroomDetails.indexOf(';', pos3+1);
            workorder.getProcessingStockRoom().getManagedByBU().setCode(stockroomDetails.substring(pos3+1, pos4));
            workorder.getProcessingStockRoom().getManagedByBU().setPlant(new Plant());
            workorder.getProcessingStockRoom().getManagedByBU().getPlant().setCode(stockroomDetails.substring(pos4+1));
          } else {
            columnIndex++;
          }
          workorder.setReplacement("Y".equals(rs.getString(columnIndex++)));
          long orderPriorityId = rs.getLong(columnIndex++);
          if (rs.wasNull()) {
            workorder.setOrderPriority(null);
          } else {
            workorder.setOrderPriority(new OrderPriority(orderPriorityId));
          }
          long woRefId = rs.getLong(columnIndex++);
          if (rs.wasNull()) {
            workorder.setWorkOrderReferenceNumber(null);
          } else {
            workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(woRefId));
          }
          if (workorder.getWorkOrderReferenceNumber() != null) {
            workorder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(columnIndex++));
            workorder.getWorkOrderReferenceNumber().setDescription(rs.getString(columnIndex++));
          } else {
            columnIndex++;
            columnIndex++;
          }
          if (fromsalesnote) {
            double totalAmount = rs.getDouble(columnIndex++);
            double totalEmblemAmount = 0;
            if (settingEmblemsOnSalesNote == 1) {
              totalEmblemAmount = rs.getDouble(columnIndex++);
            }
            double totalNetAmount = totalAmount + totalEmblemAmount;
            workorder.setTotalNetAmount(totalNetAmount);
            if (workorder.getCustomer() != null) {
              workorder.getCustomer().setCurrency(new Currency());
              workorder.getCustomer().getCurrency().setCode(rs.getString(columnIndex++));
              workorder.getCustomer().getCurrency().setDecimals(rs.getInt(columnIndex++));
            } else {
              columnIndex++;
              columnIndex++;
            }
            if (workorder.getOrderPriority() != null) {
              workorder.getOrderPriority().setCode(rs.getString(columnIndex++));
              workorder.getOrderPriority().setSequenceNumber(rs.getShort(columnIndex++));
              workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
              workorder.getOrderPriority().setPriorityColor(rs.getString(columnIndex++));
              workorder.getOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(columnIndex++)));
            } else {
              columnIndex++;
              columnIndex++;
              columnIndex++;
              columnIndex++;
              columnIndex++;
            }
            
            if (hasSalesForce) {
              workorder.setOpportunity(rs.getString(columnIndex++));
            }
          }
        workorder.setOffer("Y".equals(rs.getString(columnIndex++)));
        workorder.setBlocked("Y".equals(rs.getString(columnIndex++)));
        id = rs.getLong(columnIndex++);
        if (!rs.wasNull())
          workorder.setDebtor(new Customer(id));
        if (hasTrade()) {
          if (workorder.getDebtor() != null) {
            String debtorDetails = rs.getString(columnIndex++);
            if (!rs.wasNull()) {
              int pos1 = debtorDetails.indexOf('*');
              workorder.getDebtor().setName(debtorDetails.substring(0, pos1));
              long debtorNumber = ABSNumberUtils.toLong(debtorDetails.substring(pos1+1), 0);
              workorder.getDebtor().setNumber(debtorNumber);
            }
          } else {
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setContactPerson(new ContactPerson(id));
          if (workorder.getContactPerson() != null) {
            String ccDetails = rs.getString(columnIndex++);
            int pos1 = ccDetails.indexOf('*');
            workorder.getContactPerson().setName(ccDetails.substring(0, pos1));
            int ccNumber = ABSNumberUtils.toInt(ccDetails.substring(pos1+1), 0);
            workorder.getContactPerson().setContactPersonNumber(ccNumber);
          } else {
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setCommunicationMethod(new CommunicationMethod(id));
          if (workorder.getCommunicationMethod() != null) {
            workorder.getCommunicationMethod().setCode(rs.getString(columnIndex++));
            DescriptionObject descObj = new DescriptionObject();
            descObj.setLanguage(getSession().getCurrentLanguage());
            descObj.setDescription(rs.getString(columnIndex++));            
            workorder.getCommunicationMethod().addDescription(descObj);
          } else {
            columnIndex++;
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setShipmentType(new ShipmentType(id));
          if (workorder.getShipmentType() != null) {
            workorder.getShipmentType().setCode(rs.getString(columnIndex++));
            workorder.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(columnIndex++));
          } else {
            columnIndex++;
            columnIndex++;
          }
          id = rs.getLong(columnIndex++);
          if (!rs.wasNull())
            workorder.setDeliveryTerms(new DeliveryTerm(id));
          if (workorder.getDeliveryTerms() != null) {
            workorder.getDeliveryTerms().setCode(rs.getString(columnIndex++));
            workorder.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(columnIndex++));
          } else {
            columnIndex++;
            columnIndex++;
          }
          double weight = rs.getDouble(columnIndex++);
          if (!rs.wasNull())
            workorder.setTheoreticalWeight(weight);
          else 
            workorder.setTheoreticalWeight(-999);
          double transportCost = rs.getDouble(columnIndex++);
          if (!rs.wasNull())
            workorder.setTransportCosts(transportCost);
          else
            workorder.setTransportCosts(-999);
        }
        workorder.setBlockedForInvoicing("Y".equals(rs.getString(columnIndex++)));
        workorder.setAllowPartialInvoicing("Y".equals(rs.getString(columnIndex++)));
        workorder.setExternalRemark(rs.getString(columnIndex++));
        workorder.setDiscountPercentage(rs.getDouble(columnIndex++));
        id = rs.getLong(columnIndex++);
        if (!rs.wasNull())
          workorder.setRespLaundryEmployee(new Employee(id));
        workorder.setCreatedBy(rs.getString(columnIndex++));
        if (hasTrade()) {
          if (fromsalesnote) {
            boolean noInvoices = rs.getInt(columnIndex++) > 0;
            boolean invoices = rs.getInt(columnIndex++) > 0;
            int invoiceStatus = -1;
            if (! invoices) {
              invoiceStatus = 0;
            } else if (noInvoices) {
              invoiceStatus = Integer.parseInt("1");
            } else {
              if (workorder.getStatus().getCode().equals("30")) {
                invoiceStatus = Integer.parseInt("2");
              } else {
                invoiceStatus = Integer.parseInt("1");
              }
            }
            workorder.setInvoiceStatus(invoiceStatus);
            if (notesInvoiceStatus == -1 || notesInvoiceStatus == invoiceStatus) {
              workorder.setActivePickListNumbers(rs.getString(columnIndex++));
              workorder.setHistoryPickListNumbers(rs.getString(columnIndex++));
              workorder.setCreationUserID(rs.getLong(columnIndex++));
              workorder.setCreationTimestamp(rs.getTimestamp(columnIndex++));
              al.add(workorder);
            }
          } else {
            workorder.setActivePickListNumbers(rs.getString(columnIndex++));
            workorder.setHistoryPickListNumbers(rs.getString(columnIndex++));
            workorder.setCreationUserID(rs.getLong(columnIndex++));
            workorder.setCreationTimestamp(rs.getTimestamp(columnIndex++));
            al.add(workorder);
          }
        } else {
          workorder.setActivePickListNumbers(rs.getString(columnIndex++));
          workorder.setHistoryPickListNumbers(rs.getString(columnIndex++));
          workorder.setCreationUserID(rs.getLong(columnIndex++));
          workorder.setCreationTimestamp(rs.getTimestamp(columnIndex++));
          al.add(workorder);
        }
      }   
	  } catch (SQLException e) {
	    ExceptionHandlerServer.handle(e);
	  } finally {
	    try {
	    	DbUtils.close(rs, stmt);
	    	if (rsCentral!=null) rsCentral.close();
	    	if (stmtCentral!=null) stmtCentral.close();
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
    }
	  return al;
  }

    private class DTOForCollectionForWeb {
        private String sqlStatement;
        private String sqlWhere;
        private SelectionCriteria selectionCriteria;

        public DTOForCollectionForWeb(String sqlStatement, String sqlWhere, SelectionCriteria selectionCriteria) {
            this.sqlStatement = sqlStatement;
            this.sqlWhere = sqlWhere;
            this.selectionCriteria = selectionCriteria;
        }

        public String getSqlStatement() {
            return sqlStatement;
        }

        public String getSqlWhere() {
            return sqlWhere;
        }

        public SelectionCriteria getSelectionCriteria() {
            return selectionCriteria;
        }
    }

    private boolean hasCentralStock() {
        boolean hasCentralStock = false;
        try {
            hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasCentralStock;
    }

    public Integer getCountCollectionForWeb(SelectionCriteria sc, WebLanguagesDTO webLanguagesDTO, long customerID, long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Integer result = 0;
        try {
            boolean fromApprovalScreen = sc.getConditionForField("garmentordersapproval") != null;
            Date completedDate = sc.getConditionForField("completeddate") != null ? (Date) sc.getConditionForField("completeddate").getValue() : null;
            boolean onlyCount = true;
            DTOForCollectionForWeb dtoForCollectionForWeb = getSqlStatementForCollectionForWeb(sc, webUserID, customerID, onlyCount);
            stmt = con.prepareStatement(dtoForCollectionForWeb.getSqlStatement());
            setStmtForCollectionForWeb(dtoForCollectionForWeb, webLanguagesDTO, webUserID, stmt, fromApprovalScreen, completedDate, onlyCount);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int cnt = rs.getInt(1);
                result = cnt;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<WorkOrder> getCollectionForWeb(SelectionCriteria sc, WebLanguagesDTO webLanguagesDTO, long customerID, long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
        try {
            boolean fromApprovalScreen = sc.getConditionForField("garmentordersapproval") != null;
            Date completedDate = sc.getConditionForField("completeddate") != null ? (Date) sc.getConditionForField("completeddate").getValue() : null;
            boolean onlyCount = false;
            DTOForCollectionForWeb dtoForCollectionForWeb = getSqlStatementForCollectionForWeb(sc, webUserID, customerID, onlyCount);
            stmt = con.prepareStatement(dtoForCollectionForWeb.getSqlStatement());
            setStmtForCollectionForWeb(dtoForCollectionForWeb, webLanguagesDTO, webUserID, stmt, fromApprovalScreen, completedDate, onlyCount);
            rs = stmt.executeQuery();
            while (rs.next()) {
                readFromRSForWeb(new Language(webLanguagesDTO.getWebUserLanguageID()), rs, workOrders);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }

    private void readFromRSForWeb(Language language, ResultSet rs, List<WorkOrder> workOrders) throws SQLException {

        int idx = 1;
        long id = rs.getLong(idx++);
        WorkOrder workorder = new WorkOrder(id);
        workorder.setWorkOrderNumber(rs.getLong(idx++));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setWearerEmployment(new WearerEmployment(id));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setStatus(new Status(id));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setBusinessUnit(new BusinessUnit(id));
        id = rs.getLong(idx++);
        if (!rs.wasNull())
            workorder.setRoute(new Route(id));
        workorder.setRequestDate(rs.getDate(idx++));
        workorder.setEntryDate(rs.getDate(idx++));
        workorder.setNeededDate(rs.getDate(idx++));
        workorder.setExpectedCompleteDate(rs.getDate(idx++));
        workorder.setCompletionDate(rs.getDate(idx++));
        workorder.setReferenceNumber(rs.getString(idx++));
        workorder.setRemark(rs.getString(idx++));
        workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
        workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));
        workorder.setDeliverFrom(rs.getLong(idx++));
        workorder.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
        workorder.setLabelsPrinted("Y".equals(rs.getString(idx++)));
        workorder.setEmblemPickListPrinted("Y".equals(rs.getString(idx++)));
        workorder.setPickListPrinted("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);//customer link
        if (!rs.wasNull()) {
            Customer customer = new Customer(id);
            customer.setName(rs.getString(idx++));
            workorder.setCustomer(customer);
        } else {
            idx++;
        }
        workorder.setSystemUserID(rs.getLong(idx++));
        workorder.setTimestamp(rs.getTimestamp(idx++));
        workorder.getStatus().setCode(rs.getString(idx++));//status code
        String statusDesc = rs.getString(idx++);//status description
        workorder.getStatus().setStatusType(rs.getString(idx++));//status type
        if (statusDesc == null) {
            statusDesc = rs.getString(idx++);//factory description
        } else {
            idx++;
        }
        workorder.getStatus().addDescription(new DescriptionObject('X', null, statusDesc));
        if (workorder.getWearerEmployment() != null) {
            workorder.getWearerEmployment().setSequenceNumber(rs.getShort(idx++));
        } else {
            idx++;
        }

        //route info
        if (workorder.getRoute() != null) {
            workorder.getRoute().setRouteNumber(rs.getInt(idx++));
            workorder.getRoute().setDescription(rs.getString(idx++));
            Day day = new Day(rs.getLong(idx++));
            day.setAllDescriptions(language, rs.getString(idx++));
            workorder.getRoute().setDrivingDay(day);
        } else {
            idx = idx + 4; // skip the route columns
        }
        workorder.setOrdered("Y".equals(rs.getString(idx++)));

        workorder.setOrigin(rs.getInt(idx++));
        workorder.setPickDate(rs.getDate(idx++));
        workorder.setPickUserID(rs.getLong(idx++));

        if (workorder.getWearerEmployment() != null) {
            workorder.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
            workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
            workorder.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
            workorder.getWearerEmployment().getWearer().setFirstName((rs.getString(idx++)));
            workorder.getWearerEmployment().getWearer().setSearchName((rs.getString(idx++)));
            workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
        } else {
            idx = idx + 5;
        }

        long invoiceHeaderID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            InvoiceHeader invoiceHeader = new InvoiceHeader(invoiceHeaderID);
            invoiceHeader.setInvoiceNumber(rs.getLong(idx++));
            workorder.setInvoiceHeader(invoiceHeader);
        } else {
            idx++;
        }

        long distributionPointID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            workorder.setDistributionPoint(new DistributionPoint(distributionPointID));
            workorder.getDistributionPoint().setDescription(rs.getString(idx++));
            workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));

            //department of the distribution point
            long departmentID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                Department department = new Department(departmentID);
                department.setNumber(rs.getLong(idx++));
                department.setDescription(rs.getString(idx++));
                workorder.getDistributionPoint().setDepartment(department);

            } else {
                idx = idx + 2;
            }
        } else {
            workorder.setDistributionPoint(null);
            idx += 5;//5 times null
        }
        workorder.setDirectInvoice("Y".equals(rs.getString(idx++)));
        long invoiceBusinessUnit = rs.getLong(idx++);
        if (!rs.wasNull()) {
            workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
        }
        workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        workorder.getReasonCode().setCode(rs.getString(idx++));
        workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
        workorder.setStartRentFrom(rs.getInt(idx++));
        workorder.setStartRentDate(rs.getDate(idx++));
        workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
        long mountingOrder = rs.getLong(idx++);
        if (!rs.wasNull()) {
            WorkOrder mountingWorkOrder = new WorkOrder(mountingOrder);
            mountingWorkOrder.setWorkOrderNumber(rs.getLong(idx++));
            workorder.setMountingOrder(mountingWorkOrder);
        } else {
            idx++;
        }
        workorder.setMountingOrderSales("Y".equals(rs.getString(idx++)));
        int stopNr = rs.getInt(idx++);
        if (!rs.wasNull())
            workorder.setStopNumber(stopNr);
        workorder.setLastPrintedDate(rs.getDate(idx++));
        workorder.setLastPrintedSystemUserID(rs.getLong(idx++));
        workorder.setAvailability(rs.getInt(idx++));
        workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
        workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)));
        workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(idx++)));
        workorder.setAvailabilityTimestamp(rs.getTimestamp(idx++));
        int iApprovedByCustomer = rs.getInt(idx++);
        workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
        workorder.setiApprovedByCustomer(iApprovedByCustomer);
        workorder.setWebOrderApprovalDate(rs.getTimestamp(idx++));
        workorder.setWebOrderApprovalUser(rs.getString(idx++));
        workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(idx++));
        workorder.setWebOrderCancelUser(rs.getString(idx++));
        workorder.setWebUserName(rs.getString(idx++));
        workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
        if (workorder.getCustomer() != null) {
            long custNr = rs.getLong(idx++);
            workorder.getCustomer().setNumber(custNr);
            String searchName = rs.getString(idx);
            workorder.getCustomer().setSearchName(searchName);
        }
        workOrders.add(workorder);
    }

    private DTOForCollectionForWeb getSqlStatementForCollectionForWeb(SelectionCriteria sc, long webUserID, long customerID, boolean onlyCount) throws ServerArchipelException {
        String sqlStatement = "";
        if (onlyCount) {
            sqlStatement = "SELECT COUNT(1) ";
        } else {
            sqlStatement = "SELECT A.WORKORDER_ID," +
                    "A.WORKORDERNUMBER," +
                    "A.WEAREREMPLOYMENT_LINK_ID," +
                    "A.STATUS_ID," +
                    "A.BUSINESSUNIT_ID," +
                    "A.ROUTE_ID," +
                    "A.REQUESTDATE," +
                    "A.ENTRYDATE," +
                    "A.NEEDEDDATE," +
                    "A.EXPECTEDCOMPLETEDATE," +
                    "A.COMPLETIONDATE," +
                    "A.REFERENCENUMBER, " +
                    "A.REMARK," +
                    "A.CUSTOMEROWNED," +
                    "A.BILLTOCUSTOMERRELATED," +
                    "A.DELIVERFROM," +
                    "A.ALLOWPHASEDELIVERY," +
                    "A.LABELSPRINTED," +
                    "A.EMBLEMPICKLISTPRINTED," +
                    "A.PICKLISTPRINTED," +
                    "A.CUSTOMER_LINK_ID," +
                    "customer.name," +
                    "A.SYSTEMUSER_ID," +
                    "A.TIMESTAMP, " +
                    "S.CODE," +
                    getCFsDescriptionSubSelectForWeb("A.STATUS_ID", "STATUS") + " AS STATUSDESC , " +
                    "S.STATUSTYPE, S.FACTORYDESCRIPTION , " +
                    "B.SEQUENCENUMBER, " +
                    "R.ROUTENUMBER," +
                    "R.DESCRIPTION," +
                    "R.drivingday_id, " +
                    getCFsDescriptionSubSelectForWeb("r.drivingday_id", "day") + ", " +
                    "A.ORDERED," +
                    "A.ORIGIN, " +
                    "A.PICKDATE, " +
                    "A.PICKUSER_ID, " +
                    "C.WEARER_ID, " +
                    "C.WEARERNUMBER, " +
                    "C.FULLNAME, " +
                    "C.FIRSTNAME, " +
                    "C.SEARCHNAME, " +
                    "C.CUSTOMEREMPLOYEENUMBER, " +
                    "A.INVOICEHEADER_ID ," +
                    "invoiceheader.invoicenumber, " +
                    "BB.DISTRIBUTIONPOINT_ID, " +
                    "dpoint.description, " +
                    "dpoint.distributionpointnumber, " +
                    "  p.department_id, " +
                    "dept.departmentnumber, " +
                    "dept.description, " +
                    "A.DIRECTINVOICE, " +
                    " A.INVOICEBUSINESSUNIT_ID, " +
                    "A.REASONCODE_ID, " +
                    "RC.CODE, " +
                    getCFsDescriptionSubSelectForWeb("A.REASONCODE_ID", "REASONCODE") + "," +
                    "A.STARTRENTFROM, " +
                    "A.STARTRENTDATE, " +
                    "A.WORKORDERPICKED, " +
                    "A.MOUNTINGORDER_ID, " +
                    "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)," +
                    "A.MOUNTINGORDERSALES , " +
                    "A.STOPNUMBER, " +
                    "A.LASTPRINTED_DATE, " +
                    "A.LASTPRINTEDSYSTEMUSER_ID, " +
                    "A.AVAILABILITY, " +
                    "A.DRIVERSALES, " +
                    "A.FIXEDSTOCKROOM, " +
                    "A.EXPRESSORDER ," +
                    "A.AVAILABILITYTIMESTAMP, " +
                    "A.APPROVEDBYCUSTOMER, " +
                    "A.WEBORDERAPPROVALDATE, " +
                    "A.WEBORDERAPPROVALUSER, " +
                    "WEBORDERCANCELTIMESTAMP, " +
                    "A.WEBORDERCANCELUSER, " +
                    "A.WEBUSER, " +
                    "RC.INVENTORYTRIGGER, " +
                    "customer.Customernumber, " +
                    "customer.searchName";
        }
        sqlStatement = sqlStatement + " FROM WORKORDER A" +
                "     left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID" +
                "     left outer join customer on A.customer_link_id = customer.customer_id" +
                "  left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id" +
                "     left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID" +
                "     left outer join            ( weareremployment BB left outer join wearer C                             on BB.wearer_id = C.wearer_id )           on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID" +
                "     left outer join (  distributionpoint_link dpoint left outer join               ( distributionpoint p left outer join department dept                     on dept.department_id = p.department_id )                   on dpoint.distributionpoint_id = p.distributionpoint_id )     on BB.distributionpoint_id = dpoint.distributionpoint_link_id" +
                " , STATUS S, REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

        StringBuilder statusCodeConditions = new StringBuilder();
        Date completedDate = null;
        if (sc != null) {
            addConditionForStatusCode(statusCodeConditions, sc, "status_new", "  S.CODE = '10' ");
            addConditionForStatusCode(statusCodeConditions, sc, "status_inprogress", " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'");
            SelectionCriteria.ConditionObject condition = sc.getAndRemoveCondition("completeddate");
            if (condition != null) {
                completedDate = (Date) condition.getValue();
            }
            addConditionForStatusCode(statusCodeConditions, sc, "status_completed", " (S.CODE = '30'" + (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")");
            addConditionForStatusCode(statusCodeConditions, sc, "status_cancelled", " (S.CODE = '40' )");
            addConditionForStatusCode(statusCodeConditions, sc, "status_waitForApprove", " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER != 1) ");
            addConditionForStatusCode(statusCodeConditions, sc, "status_waitForCustomerApprove", " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER = 1) ");
            addConditionForStatusCode(statusCodeConditions, sc, "status_waitSupervisorApprove", "  S.CODE = '3' ");

            if (sc.getConditionForField("garmentordersapproval") != null) {
                String sqlApprovalScreen = " and A.APPROVEDBYCUSTOMER = ? and CUSTOMER.CUSTOMER_ID in" +
                        "        (select WUC.CUSTOMER_ID " +
                        "          from WEBUSERCUSTOMER WUC " +
                        "         where WUC.WEBUSER_ID = ? " +
                        "           and (WUC.WORKORDERAPPROVER = ? or" +
                        "               (WUC.WORKORDERAPPROVER = ? and A.Webuser = (select LOGINNAME from WEBUSER where WEBUSER_ID = ?))))";
                addConditionForStatusCode(statusCodeConditions, sc, "garmentordersapproval", "  S.CODE = '05' " + sqlApprovalScreen);

            }
            SelectionCriteria.ConditionObject andConditionsWebUser = sc.getAndRemoveCondition("webSearchProduct");
            if (andConditionsWebUser != null) {
                sqlStatement += " AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                        "          FROM WORKORDERLINE WOL\n" +
                        "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                        "          AND WOL.PRODUCT_LINK_ID = " + Long.parseLong(String.valueOf(andConditionsWebUser.getValue()).trim()) + ")";
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSearchCustomerNumber");
            if (andConditionsWebUser != null) {
                sqlStatement += " " + getBooleanOperator(andConditionsWebUser.getBoolOperator()) + " "
                        + getOneWhereClause("", "CUSTOMER.CUSTOMERNUMBER"
                        , andConditionsWebUser.getRelOperator(), "" + (andConditionsWebUser.getValue()), true);
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSearchCustomerSearchName");
            if (andConditionsWebUser != null) {
                sqlStatement += " " + getBooleanOperator(andConditionsWebUser.getBoolOperator()) + " "
                        + getOneWhereClause("", "CUSTOMER.SEARCHNAME"
                        , andConditionsWebUser.getRelOperator(), "" + (andConditionsWebUser.getValue()), true);
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSearchCreatingWebUser");
            if (andConditionsWebUser != null) {
                sqlStatement += " " + getBooleanOperator(andConditionsWebUser.getBoolOperator()) + " "
                        + getOneWhereClause("", "A.WEBUSER"
                        , andConditionsWebUser.getRelOperator(), "" + (andConditionsWebUser.getValue()), true);
            }
            andConditionsWebUser = sc.getAndRemoveCondition("webSupervisor");
            if (andConditionsWebUser != null) {
                // the login name is placed inside SQL quotes, so embedded quotes are doubled
                String supervisorLoginName = String.valueOf(andConditionsWebUser.getValue()).replace("'", "''");
                sqlStatement += " AND exists (select 1 from webusercustomer wuc, webuser wu where " +
                        " wuc.customer_id = A.customer_link_id" +
                        "\r\n   and wuc.webuser_id = wu.webuser_id" +
                        "\r\n   and wu.loginname = '" + supervisorLoginName + "'" +
                        "   and (wuc.workorderapprover = 2 or\r\n" +
                        "       (wuc.workorderapprover = 1 " + "and A.webuser = '" + supervisorLoginName + "'))) and S.CODE = '05' AND " +
                        "A.APPROVEDBYCUSTOMER in (1,2)";
            }
        }
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        if (statusCodeConditions.length() > 0) {
            sqlStatement += " and (  " + statusCodeConditions.toString() + "  ) ";
        }
        if (customerID != -1L && webUserID != -1L) {
            List<Long> departmentsIds = getDepartmentsForWebCustomer(customerID, webUserID);
            if (departmentsIds != null) {
                int numberOfDepartments = departmentsIds.size();
                if (numberOfDepartments != 0) {
                    sqlStatement = sqlStatement.concat(" and DEPT.DEPARTMENT_ID in ( ");
                    for (int department = 0; department < numberOfDepartments - 1; department++) {
                        sqlStatement = sqlStatement.concat(departmentsIds.get(department) + " , ");
                    }
                    sqlStatement = sqlStatement.concat(departmentsIds.get(numberOfDepartments - 1) + " ) \n");
                }
            }
        }
        return new DTOForCollectionForWeb(sqlStatement, sqlWhere, sc);
    }
	
	
	
	

 

	
	
	
	
	
	/**
	 * 
	 * @param dtoForCollectionForWeb
	 * @param webLanguagesDTO
	 * @param webUserID
	 * @param stmt
	 * @param fromApprovesalScreen
	 * @param completedDate
	 * @param onlyCount
	 * @throws SQLException
	 */
	
	private void setStmtForCollectionForWeb(final DTOForCollectionForWeb dtoForCollectionForWeb, WebLanguagesDTO webLanguagesDTO, long webUserID, PreparedStatement stmt, boolean fromApprovesalScreen,
			Date completedDate, boolean onlyCount) throws SQLException {
		int idx=1;
		
		if (!onlyCount) {
		stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
		stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
		

		}
		
		
		if (completedDate != null) {
			stmt.setDate(idx++, completedDate);
		}
		
		if (dtoForCollectionForWeb.getSqlWhere() != null) {
			doBindVariables(idx++, stmt, dtoForCollectionForWeb.getSelectionCriteria());
		}
		
		if (fromApprovesalScreen) {
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, webUserID);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx, webUserID);
		}
		
	}
	
	
	/**
	 * Return the department for the current WebUser and Customer.
	 * 
	 * @param customerID
	 * @param webUserID
	 * @return List with ID of departments
	 * @throws ServerArchipelException
	 */
	
	private List<Long> getDepartmentsForWebCustomer(long customerID, long webUserID) throws ServerArchipelException {
		
		String sqlStatement = "select WD.DEPARTMENT_ID \n" +
							  "  from WEBUSERDEPARTMENT WD, DEPARTMENT D, WEBUSERCUSTOMER WUC \n" +
							  " where WD.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
							  "   and WUC.WEBUSERCUSTOMER_ID = WD.WEBUSERCUSTOMER_ID \n" +
							  "   and WUC.CUSTOMER_ID = ? \n" +
							  "   and WUC.WEBUSER_ID = ?";
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> al = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			if(customerID != -1){
			stmt.setLong(1, customerID);
			}
			if(webUserID != -1){
			stmt.setLong(2, webUserID);
			}
			rs = stmt.executeQuery();
			
			al = new ArrayList<Long>(rs.getFetchSize());
			while (rs.next()) {
				long departmentID = rs.getLong(1);
				al.add(departmentID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
			DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return al;
	}
	
	
	
	

	
	
	

	private void addConditionForStatusCode(StringBuilder statusCode,
			SelectionCriteria sc, String fieldName, String sqlCondition) {
		
		SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition(fieldName);
		
		if (co != null && "Y".equals(co.getValue())) {
			if (statusCode.length() > 0) {
				statusCode.append(" OR");
			}
			statusCode.append(sqlCondition);
		}
	}
	
	
	@Deprecated
	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrder obj) throws Exception {
		loadInfo(stmt, obj, false);
	}
	
	/**
	 * This method loads the information for the workorder and its childs
	 * from the result set
	 */
	public void loadInfo(PreparedStatement stmt, PersistentObject po, boolean hasAxapta)
			throws Exception {
		long id2;
		long id3;
		long id4;
		long id5;
		long id6;
		WorkOrder workorder = (WorkOrder) po;
		stmt.setLong(1, workorder.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				rs = reload(stmt, workorder);
			}
			workorder.setWorkOrderNumber(rs.getLong(2));
			id3 = rs.getLong(3);
			if (rs.wasNull()) {
				workorder.setWearerEmployment(null);
			} else {
				workorder.setWearerEmployment(new WearerEmployment(id3));
			}
			id4 = rs.getLong(4);
			if (rs.wasNull()) {
				workorder.setStatus(null);
			} else {
				workorder.setStatus(new Status(id4));
			}
			id5 = rs.getLong(5);
			if (rs.wasNull()) {
				workorder.setBusinessUnit(null);
			} else {
				workorder.setBusinessUnit(new BusinessUnit(id5));
			}
			id6 = rs.getLong(6);
			if (rs.wasNull()) {
				workorder.setRoute(null);
			} else {
				workorder.setRoute(new Route(id6));
			}
			workorder.setRequestDate(rs.getDate(7));
			workorder.setEntryDate(rs.getDate(8));
			workorder.setNeededDate(rs.getDate(9));
			workorder.setExpectedCompleteDate(rs.getDate(10));
			workorder.setCompletionDate(rs.getDate(11));
			workorder.setReferenceNumber(rs.getString(12));
			workorder.setRemark(rs.getString(13));
			workorder.setCustomerOwned("Y".equals(rs.getString(14)));
			workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
			workorder.setDeliverFrom(rs.getLong(16));
			workorder.setAllowPhasedDelivery("Y".equals(rs.getString(17)));
			workorder.setLabelsPrinted("Y".equals(rs.getString(18)));
			workorder.setEmblemPickListPrinted("Y".equals(rs.getString(19)));
			workorder.setPickListPrinted("Y".equals(rs.getString(20)));
			id2 = rs.getLong(21);
			if (rs.wasNull()) {
				workorder.setCustomer(null);
			} else {
				workorder.setCustomer(new Customer(id2));
			}
			workorder.setSystemUserID(rs.getLong(22));
			workorder.setTimestamp(rs.getTimestamp(23));
			workorder.setOrdered("Y".equals(rs.getString(24)));
			workorder.setOrigin(rs.getInt(25));
			workorder.setPickDate(rs.getDate(26));
			workorder.setPickUserID(rs.getLong(27));
			workorder.setAvailability(rs.getInt(28));
			id2 = rs.getLong(29);
			if (rs.wasNull()) {
				workorder.setCreditWorkOrder(null);
			} else {
				workorder.setCreditWorkOrder(new WorkOrder(id2));
			}
			
			long ihID = rs.getLong(30);
			if (!rs.wasNull()) {
				InvoiceHeader ih = new InvoiceHeader(ihID);
				ih.setInvoiceNumber(pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(ihID));
				workorder.setInvoiceHeader(ih);
			}
			
			workorder.setDirectInvoice("Y".equals(rs.getString(31)));
			id2 = rs.getLong(32);
			if (rs.wasNull()) {
				workorder.setInvoiceBusinessUnit(null);
			} else {
				workorder.setInvoiceBusinessUnit(new BusinessUnit(id2));
			}

			id2 = rs.getLong(33);
			if (rs.wasNull()) {
				workorder.setDistributionPoint(null);
			} else {
				workorder.setDistributionPoint(new DistributionPoint(id2));
			}

			workorder.setAxaptaVKONr(rs.getString(34));
			workorder.setExported("Y".equals(rs.getString(35)));
			workorder.setExportDate(rs.getDate(36));
			workorder.setSLADeliveryDate(rs.getDate(37));
			workorder.setReasonCode(new ReasonCode(rs.getLong(38)));
			workorder.setStartRentFrom(rs.getInt(39));
			workorder.setStartRentDate(rs.getDate(40));
			id2 = rs.getLong(41);

			
			if (rs.wasNull()) {
				workorder.setPlantDepartment(null);
			} else {
				workorder.setPlantDepartment(new PlantDepartment(id2));
			}
			
			workorder.setCreatedBy(rs.getString(42));
			workorder.setWebUserName(rs.getString(43));
			workorder.setReplacement("Y".equals(rs.getString(44)));
			workorder.setWorkOrderPrinted("Y".equals(rs.getString(45)));
			workorder.setActivateReplacementFlag(rs.getInt(46));
			workorder.setSalesPriceDefined("Y".equals(rs.getString(47)));
			workorder.setInProcessAtWorkStation(new Workstation(rs.getLong(48)));
			if (rs.wasNull()) {
				workorder.setInProcessAtWorkStation(null); // because instantiation =>
														// you get an obj anyway
			}
			workorder.setInProcessStarted(rs.getTimestamp(49));
			
			if (rs.wasNull()) {
				workorder.setInProcessStarted(null);
			}
			
			id2 = rs.getLong(50);
			if (rs.wasNull()) {
				workorder.setProcessingStockRoom(null);
			} else {
				workorder.setProcessingStockRoom(new StockRoom(id2));
			}
			workorder.setWorkOrderPicked("Y".equals(rs.getString(51)));
			workorder.setDriverSales("Y".equals(rs.getString(52)));
			long idTemp = rs.getLong(53);
			
			if (rs.wasNull()) {
				workorder.setTruck(null);
			} else {
				workorder.setTruck(new Truck(idTemp));
			}
			
			idTemp = rs.getLong(54);
			if (rs.wasNull()) {
				workorder.setDriverEmployee(null);
			} else {
				workorder.setDriverEmployee(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(55);
			if (rs.wasNull()) {
				workorder.setRouteControl(null);
			} else {
				workorder.setRouteControl(new RouteControl(idTemp));
			}
			
			idTemp = rs.getLong(56);
			if (rs.wasNull()) {
				workorder.setStop(null);
			} else {
				workorder.setStop(new Stop(idTemp));
			}
			
			idTemp = rs.getLong(57);
			if (rs.wasNull()) {
				workorder.setRouteStop(null);
			} else {
				workorder.setRouteStop(new RouteStop(idTemp));
			}
			
			workorder.setExpectedMountingDate(rs.getDate(58));
			workorder.setMountingDate(rs.getDate(59));
			workorder.setConfirmationDate(rs.getDate(60));
			
			idTemp = rs.getLong(61);
			if (!rs.wasNull()) {
				workorder.setMountingOrder(new WorkOrder(idTemp));
			} else {
				workorder.setMountingOrder(null);
			}
			
			workorder.setMountingOrderSales("Y".equals(rs.getString(62)));
			
			int stopNr = rs.getInt(63);
			
			if (!rs.wasNull()) {
				workorder.setStopNumber(stopNr);
			} else {
				workorder.setStopNumber(null);
			}
			
			workorder.setReservationTimestamp(rs.getTimestamp(64));
			
			idTemp = rs.getLong(65);
			
			if (rs.wasNull()) {
				workorder.setSalesEmployee1(null);
			} else {
				workorder.setSalesEmployee1(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(66);
			
			if (rs.wasNull()) {
				workorder.setSalesEmployee2(null);
			} else {
				workorder.setSalesEmployee2(new Employee(idTemp));
			}
			
			workorder.setLastPrintedDate(rs.getDate(67));
			
			workorder.setLastPrintedSystemUserID(rs.getLong(68));;
			workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(69)));
			workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(70)));
			workorder.setAvailabilityTimestamp(rs.getTimestamp(71));
			
			int index = 72;
			workorder.setWebSalesNote(rs.getInt(index++));
			long id = rs.getLong(index++);		
			if (!rs.wasNull()) {
				workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setOrderPriority(new OrderPriority(id));
			}

			id = rs.getLong(index++);
			if (workorder.getCustomer() != null && !rs.wasNull()) {
				workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
			}
			
			workorder.setSalesNoteReadyForInvoicing(rs.getInt(index++));
			
			workorder.setExternalPrintTimestamp(rs.getTimestamp(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setInternalProcessingBU(new BusinessUnit(id));
			}
			
			workorder.setSubType(rs.getInt(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setDebtor(new Customer(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setContactPerson(new ContactPerson(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setCommunicationMethod(new CommunicationMethod(id));
			}
			
			workorder.setOffer("Y".equals(rs.getString(index++)));
			workorder.setBlocked("Y".equals(rs.getString(index++)));
			workorder.setBlockedForInvoicing("Y".equals(rs.getString(index++)));
			workorder.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
			workorder.setExternalRemark(rs.getString(index++));
			
			
			workorder.setDiscountPercentage(rs.getDouble(index++));

			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setRespLaundryEmployee(new Employee(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setShipmentType(new ShipmentType(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setDeliveryTerms(new DeliveryTerm(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setApprovalUser(new SysUserProfile(id));
			}
			workorder.setApprovalTimestamp(rs.getTimestamp(index++));
			
			workorder.setOpportunity(rs.getString(index++));
			
			workorder.setCreationTimestamp(rs.getTimestamp(index++));
			workorder.setCreationUserID(rs.getLong(index++));
			
			double weight = rs.getDouble(index++);
			if (!rs.wasNull()) {
				workorder.setTheoreticalWeight(weight);
			} else {
				workorder.setTheoreticalWeight(-999.0);
			}
			
			double transportCost = rs.getDouble(index++);
			if (!rs.wasNull()) {
				workorder.setTransportCosts(transportCost);
			} else {
				workorder.setTransportCosts(-999.0);
			}
			
			workorder.setAddedToItemPickingPool(rs.getInt(index++));
			workorder.setAddToPickingPoolUserID(rs.getLong(index++));
			workorder.setAddToPickingPoolTimeStamp(rs.getTimestamp(index++));
			workorder.setDelFromPickingPoolUserID(rs.getLong(index++));
			workorder.setDelFromPickingPoolTimestamp(rs.getTimestamp(index++));
			
			int iApprovedByCustomer = rs.getInt(index++);
			workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
			workorder.setiApprovedByCustomer(iApprovedByCustomer);
			
			workorder.setExecutedBy(rs.getInt(index++));
			
			workorder.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
			
			workorder.setInternalShippingDate(rs.getDate(index++));
			
			workorder.setShipTo(rs.getInt(index++));
			long shipToStockroomID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorder.setShipToStockroom(null);
			} else {
				workorder.setShipToStockroom(new StockRoom(shipToStockroomID));
			}
			
			long deliveryPointLinkID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorder.setDeliveryPointLink(null);
			} else {
				workorder.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
			}
			
			if (hasAxapta) {
				workorder.setLineNumber(rs.getString(index++));
			} else {
				workorder.setLineNumber("");
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				workorder.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPriorityCode(rs.getString(index++));
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
            	descObj.setDescription(rs.getString(index++));
            	workorder.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPriorityColor(rs.getString(index++));
			} else {
				index++;
			}
			if (workorder.getDtoInternalPO() != null) {
				workorder.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
			} else {
				index++;
			}
			workorder.setWebOrderApprovalUser(rs.getString(index++));
			workorder.setWebOrderApprovalDate(rs.getTimestamp(index++));
			workorder.setWebOrderCancelUser(rs.getString(index++));
			workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(index++));
			workorder.setDirectSalesHandlingChargePerc(rs.getDouble(index++));

			
			workorder.setSalesWearers("Y".equals(rs.getString(index++)));
			
			workorder.setDeliveryAddress(getDeliveryAddressFormWorkOrder(workorder));
			
			workorder.setHasEmblemTemplate(hasEmblemTemplate(workorder));
			
			workorder.setPoh(pdPurchaseOrderHeader.getMinPurchaseOrderInfo(workorder.getID()));
			
			
			if (hasTrade()) {
				
				boolean noInvoices = rs.getInt(index++) > 0;
			
				boolean invoices = rs.getInt(index++) > 0;
				
				String statusCode = rs.getString(index++);
				int invoiceStatus = -1;
				
				if (!invoices) {
					invoiceStatus = 0;
						
				} else {
					if (noInvoices) {
						invoiceStatus = Integer.parseInt("1");
						
					} else {
						if ("30".equals(statusCode)) {
							invoiceStatus = Integer.parseInt("2");
						} else {
							invoiceStatus = Integer.parseInt("1");
						}
					}
				}
				
				workorder.setInvoiceStatus(invoiceStatus);
			}
			
		} finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadInfo(WorkOrder obj, boolean logNoDataFoundException) throws ServerArchipelException {
		boolean hasAxapta = false;

		try {
			hasAxapta = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTAWORKORDER);
		} catch (Exception ex) {
			hasAxapta = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		String sql 
		=  "SELECT A.WORKORDER_ID,\r\n" + 
				"       A.WORKORDERNUMBER,\r\n" + 
				"       A.WEAREREMPLOYMENT_LINK_ID,\r\n" + 
				"       A.STATUS_ID,\r\n" + 
				"       A.BUSINESSUNIT_ID,\r\n" + 
				"       A.ROUTE_ID,\r\n" + 
				"       A.REQUESTDATE,\r\n" + 
				"       A.ENTRYDATE,\r\n" + 
				"       A.NEEDEDDATE,\r\n" + 
				"       A.EXPECTEDCOMPLETEDATE,\r\n" + 
				"       A.COMPLETIONDATE,\r\n" + 
				"       A.REFERENCENUMBER,\r\n" + 
				"       A.REMARK,\r\n" + 
				"       A.CUSTOMEROWNED,\r\n" + 
				"       A.BILLTOCUSTOMERRELATED,\r\n" + 
				"       A.DELIVERFROM,\r\n" + 
				"       A.ALLOWPHASEDELIVERY,\r\n" + 
				"       A.LABELSPRINTED,\r\n" + 
				"       A.EMBLEMPICKLISTPRINTED,\r\n" + 
				"       A.PICKLISTPRINTED,\r\n" + 
				"       A.CUSTOMER_LINK_ID,\r\n" + 
				"       A.SYSTEMUSER_ID,\r\n" + 
				"       A.TIMESTAMP,\r\n" + 
				"       A.ORDERED,\r\n" + 
				"       A.ORIGIN,\r\n" + 
				"       A.PICKDATE,\r\n" + 
				"       A.PICKUSER_ID,\r\n" + 
				"       A.AVAILABILITY,\r\n" + 
				"       A.CREDITWORKORDER_ID,\r\n" + 
				"       A.INVOICEHEADER_ID,\r\n" + 
				"       A.DIRECTINVOICE,\r\n" + 
				"       A.INVOICEBUSINESSUNIT_ID,\r\n" + 
				"       A.DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
				"       A.AXAPTAVKONR,\r\n" + 
				"       A.EXPORTED,\r\n" + 
				"       A.EXPORTDATE,\r\n" + 
				"       A.SLADELIVERYDATE,\r\n" + 
				"       A.REASONCODE_ID,\r\n" + 
				"       A.STARTRENTFROM,\r\n" + 
				"       A.STARTRENTDATE,\r\n" + 
				"       A.PLANTDEPARTMENT_ID,\r\n" + 
				getSqlForCreatedBy()+",\r\n" + 
				"\t\t\t\tA.WEBUSER,\r\n" + 
				"       A.REPLACEMENT,\r\n" + 
				"       A.WORKORDERPRINTED,\r\n" + 
				"       A.ACTIVATEREPLACEMENTFLAG,\r\n" + 
				"       A.SALESPRICEDEFINED,\r\n" + 
				"       A.INPROCESSATWORKSTATION_ID,\r\n" + 
				"       A.INPROCESSSTARTED,\r\n" + 
				"       A.PROCESSINGSTOCKROOM_ID,\r\n" + 
				"       A.WORKORDERPICKED,\r\n" + 
				"       A.DRIVERSALES,\r\n" + 
				"       A.TRUCK_ID,\r\n" + 
				"       A.DRIVEREMPLOYEE_ID,\r\n" + 
				"       A.ROUTECONTROL_ID,\r\n" + 
				"       A.STOP_ID,\r\n" + 
				"       A.ROUTESTOP_ID,\r\n" + 
				"       A.EXPECTEDMOUNTINGDATE,\r\n" + 
				"       A.MOUNTINGDATE,\r\n" + 
				"       A.CONFIRMATIONDATE,\r\n" + 
				"       A.MOUNTINGORDER_ID,\r\n" + 
				"       A.MOUNTINGORDERSALES,\r\n" + 
				"       A.STOPNUMBER,\r\n" + 
				"       A.RESERVATIONTIMESTAMP,\r\n" + 
				"       A.SALESEMPLOYEE1_ID,\r\n" + 
				"       A.SALESEMPLOYEE2_ID,\r\n" + 
				"       A.LASTPRINTED_DATE,\r\n" + 
				"       A.LASTPRINTEDSYSTEMUSER_ID,\r\n" + 
				"       A.FIXEDSTOCKROOM,\r\n" + 
				"       A.EXPRESSORDER,\r\n" + 
				"       A.AVAILABILITYTIMESTAMP,\r\n" + 
				"       A.WEBSALESNOTE,\r\n" + 
				"       A.MOVEDWEAREREMPLOYMENTLINK_ID,\r\n" + 
				"       A.ORDERPRIORITY_ID,\r\n" + 
				"       STM.SERVICETEAM_ID,\r\n" + 
				"       A.WOREFERENCENUMBER_ID,\r\n" + 
				"       A.SALESNOTEREADYFORINVOICING,\r\n" + 
				"       A.EXTERNALPRINTTIMESTAMP,\r\n" + 
				"       A.INTERNALPROCESSINGBU_ID,\r\n" + 
				"       A.SUBTYPE,\r\n" + 
				"       A.DEBTOR_ID,\r\n" + 
				"       A.CONTACTPERSON_ID,\r\n" + 
				"       A.COMMUNICATIONMETHOD_ID,\r\n" + 
				"       A.OFFER,\r\n" + 
				"       A.BLOCKED,\r\n" + 
				"       A.BLOCKEDFORINVOICING,\r\n" + 
				"       A.ALLOWPARTIALINVOICING,\r\n" + 
				"       A.EXTERNALREMARK,\r\n" + 
				"       A.DISCOUNTPERCENTAGE,\r\n" + 
				"       A.RESPLAUNDRYEMPLOYEE_ID,\r\n" + 
				"       A.SHIPMENTTYPE_ID,\r\n" + 
				"       A.DELIVERYTERM_ID,\r\n" + 
				"       A.APPROVALUSER_ID,\r\n" + 
				"       A.APPROVALTIMESTAMP,\r\n" + 
				"       A.OPPORTUNITY,\r\n" + 
				"       A.CREATIONTIMESTAMP,\r\n" + 
				"       A.CREATIONUSER_ID,\r\n" + 
				"       A.THEORETICALWEIGHT,\r\n" + 
				"       A.TRANSPORTCOSTS,\r\n" + 
				"       A.ADDEDTOITEMPICKINGPOOL,\r\n" + 
				"       A.ADDTOPICKINGPOOLUSER_ID,\r\n" + 
				"       A.ADDTOPICKINGPOOLTIMESTAMP,\r\n" + 
				"       A.DELFROMPICKINGPOOLUSER_ID,\r\n" + 
				"       A.DELFROMPICKINGPOOLTIMESTAMP,\r\n" + 
				"       A.APPROVEDBYCUSTOMER,\r\n" + 
				"       A.EXECUTEDBY,\r\n" + 
				"       A.STOCKROOMTRANSFERTIMESTAMP,\r\n" + 
				"       A.INTERNALSHIPPINGDATE,\r\n" + 
				"       A.SHIPTO,\r\n" + 
				"       A.SHIPTOSTOCKROOM_ID,\r\n" + 
				"       A.DELIVERYPOINT_LINK_ID,\n" + 
				(hasAxapta ? selectForLineNumber + "," : "") + " \t\t" + 
				"  POH.PURCHASEORDERHEADER_ID,\r\n" + 
				"       POHOP.SEQUENCENUMBER,\r\n" + 
				"       POHOP.PRIORITYCODE,\n" +
				getCFsDescriptionSubSelect("poh.orderpriority_id", "orderpriority", "" + getSession().getCurrentLanguage().getID()) + 
				", \t\t\tPOHOP.PRIORITYCOLOR,\r\n" + 
				"       POHOP.PURCHASECATEGORY, "+
				"      A.WEBORDERAPPROVALUSER, A.WEBORDERAPPROVALDATE, A.WEBORDERCANCELUSER, A.WEBORDERCANCELTIMESTAMP," + 
				" A.DIRECTSALESHANDLINGCHARGEPERC, A.SALESWEARERS ";
		 if(hasTrade()) {
			 sql += ", (select count(1)\r\n" + 
				"          from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL\r\n" + 
				"         where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" + 
				"           and WOL.WORKORDER_ID = A.WORKORDER_ID\r\n" + 
				"           and NVL(GSH.INVOICEHEADER_ID, 0) = 0),\r\n" + 
				"       (select count(1)\r\n" + 
				"          from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL\r\n" + 
				"         where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" + 
				"           and WOL.WORKORDER_ID = A.WORKORDER_ID\r\n" + 
				"           and NVL(GSH.INVOICEHEADER_ID, 0) > 0),\r\n" + 
				"       S.CODE";
		 }
		 sql +=" FROM WORKORDER A\r\n" + 
				"  LEFT OUTER JOIN CUSTOMER\r\n" + 
				"  LEFT OUTER JOIN SERVICETEAM STM\r\n" + 
				"    ON CUSTOMER.SERVICETEAM_ID = STM.SERVICETEAM_ID ON\r\n" + 
				" A.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n" + 
				"  LEFT JOIN PURCHASEORDERHEADER POH\r\n" + 
				"    ON trim (TRANSLATE(A.REFERENCENUMBER, '0123456789', ' ')) is null\n " + 
				"   and POH.PURCHASEORDERNUMBER = TO_NUMBER(REPLACE(A.REFERENCENUMBER, ' ', ''))\n" + 
				"  LEFT JOIN ORDERPRIORITY POHOP\r\n" + 
				"    ON POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID\r\n";
		 if(hasTrade()) {
			 sql += "  left join STATUS S on S.STATUS_ID = A.STATUS_ID \r\n";
		 }
		 sql += " WHERE WORKORDER_ID = ?\n";
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql);
			loadInfo(stmt, obj, hasAxapta);
		} catch (SQLException ndfex) {
			if (ndfex.getErrorCode() == 1403) {
				if (logNoDataFoundException) {
					ExceptionHandlerServer.handle(ndfex);
				} else {
					throw new NoDataFoundException(
							"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
				}
			} else {
				ExceptionHandlerServer.handle(ndfex);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void loadDetails(WorkOrder po) throws ServerArchipelException {
		loadDetails(po, false, -1);
	}

	public void loadDetailsForIssue(WorkOrder po) throws ServerArchipelException {
		loadDetails(po, true, -1);
	}

	public void loadDetailsForIssue(WorkOrder po, long purchaseOrderLineID) throws ServerArchipelException {
		loadDetails(po, true, purchaseOrderLineID, false, -1, false, 0);
	}

	public void loadDetailsForIssue(WorkOrder po, boolean linked, long purchaseOrderLineID, long purchaseOrderID, int poReceiveOption) throws ServerArchipelException {
		loadDetails(po, true, purchaseOrderLineID, false, purchaseOrderID, linked, poReceiveOption);
		if (po.getWorkOrderReferenceNumber() != null) {
			genericLoadInfo(po.getWorkOrderReferenceNumber());
		}
	}

	public void loadDetailsForSales(WorkOrder po) throws ServerArchipelException {
		loadDetails(po, false, -1, true, -1, false, 0);
	}

	private void loadDetails(WorkOrder po, boolean forIssue, long purchaseOrderLineID
			) throws ServerArchipelException {
		loadDetails(po, forIssue, purchaseOrderLineID, false, -1, false, 0);
	}

	private void loadDetails(WorkOrder po, boolean forIssue, long purchaseOrderLineID, boolean forSales, 
			long purcahseOrderID, boolean linked, int poReceiveOption) throws ServerArchipelException {
		
		WorkOrder workorder = po;
		if (!forIssue) {
			workorder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workorder.getID(), false, false, forSales, true));
		} else {
			loadInfo(po);
			workorder.setAllWorkOrderLines(
					pdWorkOrderLine.loadAllForIssue(workorder.getID(), purchaseOrderLineID, purcahseOrderID, linked, poReceiveOption)
			);
		}

		if (workorder.getWearerEmployment() != null) {
			try {
				pdWearerEmployment.loadWithoutWearerInventories(workorder.getWearerEmployment());
				genericLoad(workorder.getWearerEmployment().getWearer());
			} catch (NoDataFoundException e) {
				WearerEmploymentLink wel = new WearerEmploymentLink(workorder.getWearerEmployment().getID());
				genericLoad(wel);
				Wearer w = new Wearer();
				w.setWearerNumber(wel.getWearerNumber());
				w.setSearchName(wel.getWearerSearchName());
				w.setFullName(wel.getWearerName());
				workorder.getWearerEmployment().setWearer(w);
			}
		}

		genericLoad(workorder.getStatus());

		if (workorder.getRoute() != null) {
			genericLoadInfo(workorder.getRoute());
			genericLoadInfo(workorder.getRoute().getDrivingDay());
		}

		if (workorder.getWearerEmployment() != null) {
			workorder.setDepartment(getDepartment(workorder.getWearerEmployment().getID()));
		}

		// some CustomerMinimalInfoForWO loaders
		if (workorder.getCustomer() != null) {
			workorder.setCustomer(
					pdCustomer.getCustomerMinimalInfoForWO(workorder.getCustomer().getID())
			);
			if (workorder.getCustomer() != null && workorder.getCustomer().getServiceTeam() != null) {
				genericLoadInfo(workorder.getCustomer().getServiceTeam());
			}
			if (workorder.getDTOServiceTeam() != null && workorder.getDTOServiceTeam().getID() > 0) {
				genericLoadInfo(new ServiceTeam(workorder.getDTOServiceTeam().getID()));
			}
		} else {
			if (workorder.getDepartment() != null && workorder.getDepartment().getCustomer() != null) {
				workorder.setCustomer(
						pdCustomer.getCustomerMinimalInfoForWO(workorder.getDepartment().getCustomer().getID())
				);
			}
			if (workorder.getCustomer() != null && workorder.getCustomer().getServiceTeam() != null) {
				genericLoadInfo(workorder.getCustomer().getServiceTeam());
			}
		}

		if (workorder.getDistributionPoint() != null) {
			genericLoad(workorder.getDistributionPoint());
			genericLoadInfo(workorder.getDistributionPoint().getDepartment());
		}

		if (workorder.getCreditWorkOrder() != null) {
			load(workorder.getCreditWorkOrder());
		}

		if (workorder.getCreditWorkOrder() != null) {
			load(workorder.getCreditWorkOrder());
		}

		if (forIssue && workorder.getInProcessAtWorkStation() != null) {
			genericLoadInfo(workorder.getInProcessAtWorkStation());
		}

		if (!forIssue) {
			if (workorder.getTruck() != null) {
				genericLoadInfo(workorder.getTruck());
			}

			if (workorder.getDriverEmployee() != null) {
				genericLoadInfo(workorder.getDriverEmployee());
			}

			if (workorder.getRouteControl() != null) {
				genericLoadInfo(workorder.getRouteControl());
			}

			if (workorder.getStop() != null) {
				genericLoadInfo(workorder.getStop());
			}

			if (workorder.getRouteStop() != null) {
				genericLoadInfo(workorder.getRouteStop());
			}
		}

		if (workorder.getProcessingStockRoom() != null) {
			genericLoad(workorder.getProcessingStockRoom());
		}

		if (workorder.getSalesEmployee1() != null && workorder.getSalesEmployee1().getID() > 0) {
			genericLoadInfo(workorder.getSalesEmployee1());
		}

		if (workorder.getSalesEmployee2() != null && workorder.getSalesEmployee2().getID() > 0) {
			genericLoadInfo(workorder.getSalesEmployee2());
		}

		if (workorder.getCreationUserID() > 0) {
			workorder.setEmployee(
					getEmployeeNameNumber(workorder.getCreationUserID(), workorder.getID())
			);
		}

		if (workorder.getCustomer() != null && workorder.getCustomer().getCustomerRanking() != null) {
			workorder.setRanking(workorder.getCustomer().getCustomerRanking().getRanking());
		}

		if (workorder.getOrderPriority() != null) {
			genericLoad(workorder.getOrderPriority());
		}

		if (workorder.getBusinessUnit() != null) {
			genericLoadInfo(workorder.getBusinessUnit());
		} else if (workorder.getDTOBusinessUnit() != null) {
			genericLoadInfo(new BusinessUnit(workorder.getDTOBusinessUnit().getID()));
		}
		
		if (workorder.getInvoiceBusinessUnit() != null) {
			genericLoadInfo(workorder.getInvoiceBusinessUnit());
		} else if (workorder.getDTOInvoiceBusinessUnit() != null) {
			genericLoadInfo(new BusinessUnit(workorder.getDTOInvoiceBusinessUnit().getID()));
		}

		if (workorder.getPlantDepartment() != null) {
			genericLoadInfo(workorder.getPlantDepartment());
		}

		if (workorder.getWorkOrderReferenceNumber() != null) {
			genericLoadInfo(workorder.getWorkOrderReferenceNumber());
		}

		if (workorder.getInternalProcessingBU() != null) {
			genericLoadInfo(workorder.getInternalProcessingBU());
		}

		if (workorder.getDebtor() != null) {
			workorder.setDebtor(
					pdCustomer.getCustomerMinimalInfoForWO(workorder.getDebtor().getID())
			);
		}

		if (workorder.getContactPerson() != null) {
			genericLoadInfo(workorder.getContactPerson());
		}

		if (workorder.getCommunicationMethod() != null) {
			genericLoadInfo(workorder.getCommunicationMethod());
		}


		if (workorder.getRespLaundryEmployee() != null) {
			genericLoadInfo(workorder.getRespLaundryEmployee());
		}

		if (workorder.getShipmentType() != null) {
			genericLoadInfo(workorder.getShipmentType());
		}

		if (workorder.getDeliveryTerms() != null) {
			genericLoadInfo(workorder.getDeliveryTerms());
		}

		long empID = pdSysUserProfile.getEmployeeByID(workorder.getSystemUserID());
		if (empID > 0)
			workorder.setSystemUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));

		if (workorder.getApprovalUser() != null) {
			workorder.getApprovalUser().setName(pdSysUserProfile.getUserNameByID(workorder.getApprovalUser().getID(),false));
			workorder.getApprovalUser().setFullName(pdSysUserProfile.getUserNameByID(workorder.getApprovalUser().getID(),true));
			empID = pdSysUserProfile.getEmployeeByID(workorder.getApprovalUser().getID());
			if (empID > 0)
				workorder.setApprovalUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));
		}

		if (workorder.getWebUserName() != null) {
			long sysUserID = pdWebUser.getSystemUserByWebUser(workorder.getWebUserName());
			if (sysUserID > 0) {
				empID = pdSysUserProfile.getEmployeeByID(sysUserID);
				if (empID > 0)
					workorder.setWebUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));
			}
		}

		if (workorder.getCustomer() != null && workorder.getCustomer().getOrderingStockRoom() != null) {
			try {
				genericLoadInfo(workorder.getCustomer().getOrderingStockRoom(), false);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			} 
		}

		if(workorder.getReasonCode() != null) {
			try {
				genericLoadInfo(workorder.getReasonCode(), false);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			}
		}
		
		//  whether a new or in-progress packing note is linked to the order
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE)
				&& systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE) ) {
			workorder.setAnyNewInProgressPNLinked(pdPackingNote.hasPnNewInProgressLinked(workorder.getID()));
		}
		
		//  requested quality grades of all lines for status 05 or 3
		if (workorder.getStatus().getCode().equals("05") 
				|| workorder.getStatus().getCode().equals("3")) {
			workorder.setQualityGrades(
					workorder.getAllWorkOrderLines().stream()
						.map(wol -> wol.getRequestedGrade().getCode())
						.distinct()
						.sorted()
						.collect(Collectors.joining(","))
			);
		}
		
	}

    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        long id = 0;
        WorkOrder workorder = (WorkOrder) po;
        /*
         * order of prepared statements same as statement creation
         */
        int index = 1;
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "WORKORDER");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        stmt.setLong(index++, computeWorkOrderNumber(workorder));
        // wearerEmployment
        if (workorder.getWearerEmployment() != null) {
            stmt.setLong(index++, workorder.getWearerEmployment().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // status
        if (workorder.getStatus() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getStatus().getID());
        }
        // businessUnit
        if (workorder.getBusinessUnit() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getBusinessUnit().getID());
        }
        // route
        if (workorder.getRoute() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getRoute().getID());
        }
        // requestedDate
        stmt.setDate(index++, workorder.getRequestDate());
        // entryDate
        stmt.setDate(index++, workorder.getEntryDate());
        // neededDate
        stmt.setDate(index++, workorder.getNeededDate());
        // expectedCompleteDate
        if (workorder.getExpectedCompleteDate() != null) {
            stmt.setDate(index++, workorder.getExpectedCompleteDate());
        } else {
            stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        }
        // completeDate
        stmt.setDate(index++, workorder.getCompletionDate());
        // referenceNumber
        stmt.setString(index++, workorder.getReferenceNumber());
        // remark
        stmt.setString(index++, workorder.getRemark());
        // customerOwned
        stmt.setString(index++, workorder.isCustomerOwned() ? "Y" : "N");
        // billtocustomerrelated
        stmt.setString(index++, workorder.isBillToCustomerRelated() ? "Y" : "N");
        // deliverFrom
        stmt.setLong(index++, workorder.getDeliverFrom());
        // allowPhasedDelivery
        stmt.setString(index++, workorder.isAllowPhasedDelivery() ? "Y" : "N");
        // labelsPrinted
        stmt.setString(index++, workorder.isLabelsPrinted() ? "Y" : "N");
        // emblemPickListPrinted
        stmt.setString(index++, workorder.isEmblemPickListPrinted() ? "Y" : "N");
        // pickListPrinted
        stmt.setString(index++, workorder.isPickListPrinted() ? "Y" : "N");
        // customer
        if (workorder.getCustomer() != null) {
            stmt.setLong(index++, workorder.getCustomer().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // systemUserID
        stmt.setLong(index++, sysUserID);
        // timeStamp
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // orderd
        stmt.setString(index++, workorder.isOrdered() ? "Y" : "N");
        // Origin
        stmt.setInt(index++, workorder.getOrigin());
        //PickDate
        stmt.setDate(index++, workorder.getPickDate());
        //PickUser
        stmt.setLong(index++, workorder.getPickUserID());
        //Availability
        stmt.setInt(index++, workorder.getAvailability());

        // creditWorkOrder
        if (workorder.getCreditWorkOrder() != null) {
            stmt.setLong(index++, workorder.getCreditWorkOrder().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        // invoiceHeader
        if (workorder.getInvoiceHeader() != null) {
            stmt.setLong(index++, workorder.getInvoiceHeader().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // DirectInvoice
        stmt.setString(index++, workorder.isDirectInvoice() ? "Y" : "N");
        //invoiceBusinessUnit
        if (workorder.getInvoiceBusinessUnit() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getInvoiceBusinessUnit().getID());
        }
        //Distributionpoint
        if (workorder.getDistributionPoint() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getDistributionPoint().getID());
        }
        //AXAPTA VKO NUMMER
        stmt.setString(index++, workorder.getAxaptaVKONr());
        //Exported
        stmt.setString(index++, workorder.isExported()?"Y":"N");
        //ExportDate
        stmt.setDate(index++, workorder.getExportDate());
        //SLADeliveryDate
        stmt.setDate(index++, workorder.getSLADeliveryDate());
        //Reasondcode
        stmt.setLong(index++, workorder.getReasonCode().getID());
        //StartRentFrom
        stmt.setInt(index++, workorder.getStartRentFrom());
        //StartRentDate
        stmt.setDate(index++, workorder.getStartRentDate());
        //PlantDepartment
        if (workorder.getPlantDepartment() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getPlantDepartment().getID());
        }
        // creationUserID
        if (createOperation) {
            stmt.setLong(index++, sysUserID);
        } else {
            stmt.setLong(index++, workorder.getCreationUserID());
        }

        //WebUserNAme
        stmt.setString(index++, workorder.getWebUserName());
        //Replacement
        stmt.setString(index++, workorder.isReplacement() ? "Y" : "N");
        //WorkOrderPrinted
        stmt.setString(index++, workorder.isWorkOrderPrinted()?"Y":"N");
        //ActivateReplacementFlag
        stmt.setInt(index++, workorder.getActivateReplacementFlag());
        //SalesPriceDefined
        stmt.setString(index++, workorder.isSalesPriceDefined()?"Y":"N");
        //InProcessAtWorkStation
        if (workorder.getInProcessAtWorkStation() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getInProcessAtWorkStation().getID());
        }
        //InProcessStarted
        if (workorder.getInProcessStarted() == null) {
            stmt.setNull(index++, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++,workorder.getInProcessStarted());
        }
        //Version
        if (createOperation) {
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // dialogID
            if (workorder.getDialogID() == 0) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setLong(index++, workorder.getDialogID());
            }
        }
        //ProcessingStockRoom
        if (workorder.getProcessingStockRoom() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getProcessingStockRoom().getID());
        }
        //WorkOrderPicked
        stmt.setString(index++, workorder.isWorkOrderPicked() ? "Y" : "N");
        //DriverSales
        stmt.setString(index++, workorder.isDriverSales() ? "Y" : "N");
        //Truck
        if (workorder.getTruck() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getTruck().getID());
        }
        //DriverEmployee
        if (workorder.getDriverEmployee() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getDriverEmployee().getID());
        }
        //RouteControl
        if (workorder.getRouteControl() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getRouteControl().getID());
        }
        //Stop
        if (workorder.getStop() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getStop().getID());
        }
        //RouteStop
        if (workorder.getRouteStop() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getRouteStop().getID());
        }
        //ExpectedMountingDate
        stmt.setDate(index++, workorder.getExpectedMountingDate());
        //MountingDate
        stmt.setDate(index++, workorder.getMountingDate());
        //ConfirmationDate
        stmt.setDate(index++, workorder.getConfirmationDate());
        //MountingOrder
        if (workorder.getMountingOrder() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getMountingOrder().getID());
        }
        //MountingOrderSales
        stmt.setString(index++, workorder.isMountingOrderSales()?"Y":"N");
        //StopNumber
        if (workorder.getStopNumber() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, workorder.getStopNumber());
        }
        //ReservationTimestamp
        if (workorder.getReservationTimestamp() == null) {
            stmt.setNull(index++, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, workorder.getReservationTimestamp());
        }
        //SalesEmployee1
        if (workorder.getSalesEmployee1() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getSalesEmployee1().getID());
        }
         //SalesEmployee2
        if (workorder.getSalesEmployee2() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++,workorder.getSalesEmployee2().getID());
        }
         //LastPrintedDate
        stmt.setDate(index++, workorder.getLastPrintedDate());
        //LastPrintedSystemUserid
        stmt.setLong(index++, workorder.getLastPrintedSystemUserID());
        //FixedStockroom
        stmt.setString(index++, workorder.isFixedStockRoom() ? "Y" : "N");
        //ExpressOrder
        stmt.setString(index++, workorder.isExpressOrder() ? "Y" : "N");
        //Availabilitytimestamp
        if (workorder.getAvailabilityTimestamp() == null) {
            stmt.setNull(index++, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, workorder.getAvailabilityTimestamp());
        }
        //WebSalesNote
        stmt.setInt(index++, workorder.getWebSalesNote());
        //MovedWearerEmploymentLink
        if (workorder.getMovedWearerEmploymentLink() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, workorder.getMovedWearerEmploymentLink().getID());
        }
        if (workorder.getOrderPriority() != null) {
            stmt.setLong(index++, workorder.getOrderPriority().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (workorder.getWorkOrderReferenceNumber() != null) {
            stmt.setLong(index++, workorder.getWorkOrderReferenceNumber().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, workorder.getSalesNoteReadyForInvoicing());
        stmt.setTimestamp(index++, workorder.getExternalPrintTimestamp());
        if (workorder.getInternalProcessingBU() != null) {
            stmt.setLong(index++, workorder.getInternalProcessingBU().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, workorder.getSubType());
        if(workorder.getDebtor() != null) {
            stmt.setLong(index++, workorder.getDebtor().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if(workorder.getContactPerson() != null) {
            stmt.setLong(index++, workorder.getContactPerson().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if(workorder.getCommunicationMethod() != null) {
            stmt.setLong(index++, workorder.getCommunicationMethod().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, workorder.isOffer() ? "Y" : "N");
        stmt.setString(index++, workorder.isBlocked() ? "Y" : "N");
        stmt.setString(index++, workorder.isBlockedForInvoicing() ? "Y" : "N");
        stmt.setString(index++, workorder.isAllowPartialInvoicing() ? "Y" : "N");
        stmt.setString(index++, workorder.getExternalRemark());
        stmt.setDouble(index++, workorder.getDiscountPercentage());
        if(workorder.getRespLaundryEmployee() != null) {
            stmt.setLong(index++, workorder.getRespLaundryEmployee().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        if(workorder.getShipmentType() != null) {
            stmt.setLong(index++, workorder.getShipmentType().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if(workorder.getDeliveryTerms() != null) {
            stmt.setLong(index++, workorder.getDeliveryTerms().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if(workorder.getApprovalUser() != null) {
            stmt.setLong(index++, workorder.getApprovalUser().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setTimestamp(index++, workorder.getApprovalTimestamp());
        stmt.setString(index++, workorder.getOpportunity());
        // theoretical weight and transport costs are left empty on creation
        if (createOperation) {
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, workorder.getTheoreticalWeight());
            stmt.setDouble(index++, workorder.getTransportCosts());
        }

        stmt.setInt(index++, workorder.getAddedToItemPickingPool());
        stmt.setLong(index++, workorder.getAddToPickingPoolUserID());
        stmt.setTimestamp(index++, workorder.getAddToPickingPoolTimeStamp());
        stmt.setLong(index++, workorder.getDelFromPickingPoolUserID());
        stmt.setTimestamp(index++, workorder.getDelFromPickingPoolTimestamp());

        stmt.setInt(index++, workorder.isApprovedByCustomer() ? 2 : workorder.getiApprovedByCustomer() == 1 ? 1 : 0 );
        stmt.setInt(index++, workorder.getExecutedBy());
        stmt.setTimestamp(index++, workorder.getStockroomTransferTimeStamp());

        stmt.setDate(index++, workorder.getInternalShippingDate());

        stmt.setInt(index++, workorder.getShipTo());
        if(workorder.getShipToStockroom() != null) {
            stmt.setLong(index++, workorder.getShipToStockroom().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        if(workorder.getDeliveryPointLink() != null) {
            stmt.setLong(index++, workorder.getDeliveryPointLink().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        if(workorder.getSpecialGrade() != null) {
            stmt.setLong(index++, workorder.getSpecialGrade().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        stmt.setDouble(index++, workorder.getDirectSalesHandlingChargePerc());
        // salesWearers
        stmt.setString(index++, workorder.isSalesWearers()?"Y":"N");

        if (!createOperation) {
            stmt.setLong(index, po.getID());
        }
        int rows = stmt.executeUpdate();
        /*
         * an update that touched no row means the record was not found
         */
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
    
    public DTONumber getDepartmentPrepared(PreparedStatement stmt,long wearerEmploymentLinkID) throws ServerArchipelException {
        ResultSet rs = null;
        try {
            stmt.setLong(1, wearerEmploymentLinkID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                DTONumber cust = new DTONumber(id, rs.getLong(2), rs.getString(3));
                return cust;
            } else {
                return null;
            }
        } catch (Exception ex) {
             ExceptionHandlerServer.handle(ex);
             return null;
        } finally {
            try {
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
    
    public Department getDepartment(long wearerEmploymentLinkID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {          
            String sqlStatement = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION from CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W "
                    + "where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID"
                    + " AND  D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID"
                    + " AND DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID"
                    + " AND W.WEAREREMPLOYMENT_LINK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentLinkID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                Customer cust = new Customer(id);
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                Department dep = new Department(rs.getLong(4));
                dep.setNumber(rs.getLong(5));
                dep.setDescription(rs.getString(6));
                dep.setCustomer(cust);
                return dep;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
	
	@Override
	public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean oneRecordFound = false;

		long filterForStockroomManagedByBU = -1;
		long filterForBUorStockroomManagedByBU = -1;
		boolean filterForOnlySalesAndCreditNotes = false;
		boolean filterForNotSalesAndCreditNotes = false;
		boolean filterForSalesOnly = false;
		boolean filterForNotStockDeliveryAndInternalPO = false;

		@SuppressWarnings("unchecked")
		List<Object> possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
		@SuppressWarnings("unchecked")
		List<Object> possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");

		SelectionCriteria.ConditionObject cond = sc.getConditionForField("typeOfGarment");
		int typeOfGarments = -1;
		if (cond != null) {
			typeOfGarments = ((Integer) cond.getValue()).intValue();
			sc.removeCondition(cond);
		}
		try {
			con = Transaction.getConnection();

			String sqlColumns = "SELECT A.WORKORDER_ID, A.WORKORDERNUMBER workNumber, A.STATUS_ID, S.CODE, " 
			+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + ", A.REQUESTDATE requestDate, A.ENTRYDATE entryDate, A.NEEDEDDATE neededDate, " 
			+ "A.EXPECTEDCOMPLETEDATE expDate, A.COMPLETIONDATE complDate, A.REFERENCENUMBER refNumber, DELIVERFROM, C.NAME, WE.WEARERNAME, " 
			+ "C.CUSTOMERNUMBER, A.DISTRIBUTIONPOINT_LINK_ID,DEP.DEPARTMENT_LINK_ID,A.ROUTE_ID,A.CUSTOMER_LINK_ID, " 
			+ "A.INVOICEBUSINESSUNIT_ID, A.ORIGIN," 
			+ " A.PROCESSINGSTOCKROOM_ID, " + "A.BUSINESSUNIT_ID,"
					// wo reference number info
			+ "A.WOREFERENCENUMBER_ID, " + "WREF.REFERENCENUMBER, " + "WREF.DESCRIPTION, "
			+ "A.ALLOWPHASEDELIVERY, A.ALLOWPARTIALINVOICING, " + "A.DISCOUNTPERCENTAGE ";

			String sqlTables = " FROM WORKORDER A "
					+ "left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
					+ " left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID "
					+ " left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID "
					+ " left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID, " + " STATUS S ";

			String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID ";

			switch (typeOfGarments) {
				case 1:
					sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
					break;
				case 2:
					sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
					break;
			}

			if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
				sqlWhereStatement += (" AND " + prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size()));
			}
			if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
				sqlWhereStatement += (" AND " + prepareConditionsForSqlInSplitted("A.ORIGIN", possibleOrigins.size()));
			}

			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForStockroomManagedByBU");
				if (co != null) {
					filterForStockroomManagedByBU = ((Long) co.getValue()).longValue();
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForBUorStockroomManagedByBU");
				if (co != null) {
					filterForBUorStockroomManagedByBU = ((Long) co.getValue()).longValue();
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForOnlySalesAndCreditNotes");
				if (co != null) {
					filterForOnlySalesAndCreditNotes = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotSalesAndCreditNotes");
				if (co != null) {
					filterForNotSalesAndCreditNotes = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForSalesOnly");
				if (co != null) {
					filterForSalesOnly = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}

			long receivePOID = 0;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForReceivePurchaseOrder");
				if (co != null) {
					receivePOID = ((Long) co.getValue()).longValue();
					sc.removeCondition(co);
				}
			}
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotStockDeliveryAndInternalPO");
				if (co != null) {
					filterForNotStockDeliveryAndInternalPO = "Y".equals(co.getValue());
					sc.removeCondition(co);
				}
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND " + sqlWhere);

			}
			if (filterForStockroomManagedByBU != -1) {
				sqlWhereStatement = sqlWhereStatement
						.concat(" AND        (SELECT MANAGEDBYBU_ID "
								+ "           FROM STOCKROOM "
								+ "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
			}
			if (filterForBUorStockroomManagedByBU != -1) {
				sqlWhereStatement = sqlWhereStatement
						.concat(" AND (A.BUSINESSUNIT_ID = ? OR "
								+ "       (SELECT MANAGEDBYBU_ID "
								+ "           FROM STOCKROOM "
								+ "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");
			}
			if (filterForOnlySalesAndCreditNotes) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
			}
			if (filterForNotSalesAndCreditNotes) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}
			if (filterForNotStockDeliveryAndInternalPO) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}
			
			if (receivePOID > 0) {
				sqlWhereStatement = sqlWhereStatement.concat(" AND "
						+ "(EXISTS (SELECT 1 FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL "
						+ " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID "
						+ " AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID " + " AND POL.QUANTITYORDERED - "
						+ "POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 " + "  AND WOL.QUANTITYORDERED - "
						+ "WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0  "
						+ " AND POL.PURCHASEORDERHEADER_ID = ?) " + "OR " + "EXISTS (SELECT 1 "
						+ "  FROM WORKORDERLINEPURCHORDLINE WOLPOL, " + "      WORKORDERLINE             WOL,  "
						+ "      PURCHASEORDERLINE         POL " + " WHERE WOL.WORKORDERLINE_ID = "
						+ "WOLPOL.WORKORDERLINE_ID " + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID "
						+ "   AND POL.PURCHASEORDERLINE_ID = " + "WOLPOL.PURCHASEORDERLINE_ID "
						+ "   AND POL.PURCHASEORDERHEADER_ID = ? "
						+ "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0 "
						+ "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - "
						+ "WOL.QUANTITYCANCELLED > 0)) ");
			}
			
			String sqlStatement = sqlColumns + sqlTables + sqlWhereStatement;
			String orderByColumn = "workNumber";
			if (sqlWhere.indexOf("A.REFERENCENUMBER >=") >= 0) {
				orderByColumn = "refNumber";
			}
			if (sqlWhere.indexOf("A.REQUESTDATE >=") >= 0) {
				orderByColumn = "requestDate";
			} else if (sqlWhere.indexOf("A.ENTRYDATE >=") >= 0) {
				orderByColumn = "entryDate";
			} else
				if (sqlWhere.indexOf("A.NEEDEDDATE >=") >= 0) {
					orderByColumn = "neededDate";
				} else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=") >= 0) {
					orderByColumn = "expDate";
				} else if (sqlWhere.indexOf("A.COMPLETIONDATE >=") >= 0) {
					orderByColumn = "complDate";
				}
			sqlStatement = sqlStatement.concat(" ORDER BY " + orderByColumn);
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
				for (int j = 0; j < possibleStatuses.size(); j++) {
					stmt.setString(index++, (String) possibleStatuses.get(j));
				}
			}
			if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
				for (int j = 0; j < possibleOrigins.size(); j++) {
					stmt.setInt(index++, ((Integer) possibleOrigins.get(j)).intValue());
				}
			}
			
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			
			if (sc != null) {
				index += sc.getNoConditions();
			}
			if (filterForStockroomManagedByBU != -1) {
				stmt.setLong(index++, filterForStockroomManagedByBU);
			}
			if (filterForBUorStockroomManagedByBU != -1) {
				stmt.setLong(index++, filterForBUorStockroomManagedByBU);
				stmt.setLong(index++, filterForBUorStockroomManagedByBU);
			}
			// origins 6 and 7: sales and credit notes
			if (filterForOnlySalesAndCreditNotes) {
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 7);
			}
			if (filterForNotSalesAndCreditNotes) {
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 7);
			}
			// origins 8 and 9: stock delivery and internal purchase order
			if (filterForNotStockDeliveryAndInternalPO) {
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
			}
			if (receivePOID > 0) {
				stmt.setLong(index++, receivePOID);
				stmt.setLong(index++, receivePOID);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				oneRecordFound = true;
				WorkOrder workOrder = new WorkOrder(rs.getLong(1));

				workOrder.setWorkOrderNumber(rs.getLong(2));
				Status status = new Status(rs.getLong(3));
				status.setCode(rs.getString(4));
				status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(5)));
				workOrder.setStatus(status);

				String customerName = rs.getString(13);
				if (!rs.wasNull()) {
					Customer customerLink = new Customer();
					customerLink.setName(customerName);
					customerLink.setNumber(rs.getLong(15));
					Department deptLink = new Department();
					deptLink.setCustomer(customerLink);
					workOrder.setDepartment(deptLink);
					workOrder.setCustomer(customerLink);
				}
				String wearerName = rs.getString(14);
				if (!rs.wasNull()) {
					Wearer wearer = new Wearer();
					wearer.setFullName(wearerName);
					WearerEmployment weLink = new WearerEmployment();
					weLink.setWearer(wearer);
					workOrder.setWearerEmployment(weLink);
				}
				workOrder.setRequestDate(rs.getDate(6));
				workOrder.setEntryDate(rs.getDate(7));
				workOrder.setNeededDate(rs.getDate(8));
				workOrder.setExpectedCompleteDate(rs.getDate(9));
				workOrder.setCompletionDate(rs.getDate(10));
				workOrder.setReferenceNumber(rs.getString(11));
				workOrder.setDeliverFrom(rs.getInt(12));
				long id16 = rs.getLong(16);
				if (!rs.wasNull()) {
					workOrder.setDistributionPoint(new DistributionPoint(id16));
					workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));
				} else {
					workOrder.setDistributionPoint(null);
				}
				long id18 = rs.getLong(18);
				if (!rs.wasNull()) {
					workOrder.setRoute(new Route(id18));
				} else {
					workOrder.setRoute(null);
				}
				if (workOrder.getCustomer() != null) {
					workOrder.getCustomer().setID(rs.getLong(19));
					StockRoom sr = pdStockRoom.getOrderingStockRoomForCustomer(workOrder.getCustomer().getID());
					if (sr != null) {
						workOrder.getCustomer().setOrderingStockRoom(sr);
					}
				}
				long id20 = rs.getLong(20);
				if (!rs.wasNull()) {
					workOrder.setInvoiceBusinessUnit(new BusinessUnit(id20));
				}

				workOrder.setOrigin(rs.getInt(21));

				long id22 = rs.getLong(22);
				if (!rs.wasNull()) {
					workOrder.setProcessingStockRoom(new StockRoom(id22));
				}
				
				long id = rs.getLong(23);
				if (!rs.wasNull()) {
					workOrder.setBusinessUnit(new BusinessUnit(id));
				}

				long id24 = rs.getLong(24);
				if (!rs.wasNull()) {
					workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id24));
					workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
					workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
				}

				workOrder.setAllowPhasedDelivery("Y".equals(rs.getString(27)));
				workOrder.setAllowPartialInvoicing("Y".equals(rs.getString(28)));
				workOrder.setDiscountPercentage(rs.getDouble(29));
				
				genericLoadInfo(workOrder.getBusinessUnit());
				if (workOrder.getProcessingStockRoom() != null) {
					genericLoadInfo(workOrder.getProcessingStockRoom());
					genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU());
					genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
				}
				
				al.add(workOrder);
			}
			/*
			 * if no records found, certain error cases are handled
			 */
			if (!oneRecordFound && sqlWhere.indexOf("A.WORKORDERNUMBER = ?") >= 0) {
				String errorMsg = "";
				try {
					StringBuffer newSql = new StringBuffer();
					newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, " 
					+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")+ ", A.ORIGIN");
					int noOfCond = sc.getNoConditions();
					int saveIndexWorkOrderNumber = 0;
					for (int i = 0; i < noOfCond; i++) {
						if (sc.getField(i).equals("workOrderNumber")) {
							saveIndexWorkOrderNumber = i;
						} else {
							newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
						}
					}
					if (filterForStockroomManagedByBU != -1) {
						newSql.append(", (SELECT MANAGEDBYBU_ID "
								+ "  FROM STOCKROOM "
								+ " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
					}
					if (filterForBUorStockroomManagedByBU != -1) {
						newSql.append(", A.BUSINESSUNIT_ID, "
								+ " (SELECT MANAGEDBYBU_ID "
								+ "  FROM STOCKROOM "
								+ " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
					}
					String newSqlTables = " FROM WORKORDER A, STATUS S ";
					String newSqlWhere = " WHERE S.STATUS_ID = A.STATUS_ID and "
							+ getDBColumnByProperty("workOrderNumber") + " = ? ";
					newSql.append(newSqlTables + newSqlWhere);

					DbUtils.close(stmt);
					stmt = con.prepareStatement((newSql.toString()));
					stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
					stmt.setObject(2, sc.getValue(saveIndexWorkOrderNumber));
					rs = stmt.executeQuery();

					if (rs.next()) {
						long wearerEmploymentLinkID = rs.getLong(1);
						if (rs.wasNull()) {
							wearerEmploymentLinkID = -1;
						}
						int originFound = rs.getInt(4);
						String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound); 
						if (typeOfGarments == 2 && wearerEmploymentLinkID == -1) {
							if (originFound != 8
									&& originFound != 6
									&& originFound != 7
									&& originFound != 9) {
								errorMsg += "\n -  "
										+ getResourceBundle().getString(
												"msgWorkOrder1");
							} else {
								errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19")
										+ " " + strOriginFound + ", "
										+ getResourceBundle().getString("msgWorkOrder20");
							}
						} else if (typeOfGarments == 1 && wearerEmploymentLinkID != -1) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder2");
						}
						
						String statusCode = rs.getString(2);
						String statusDescr = rs.getString(3);
						if (!ABSCollectionsUtils.isEmpty(possibleStatuses) && !possibleStatuses.contains(statusCode)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
						}
						if (!ABSCollectionsUtils.isEmpty(possibleOrigins) && !possibleOrigins.contains(originFound)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound;
						}
						if (filterForNotStockDeliveryAndInternalPO && (originFound == 9 || originFound == 8)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", "
									+ getResourceBundle().getString("msgWorkOrder20");
						}
						int posToTakeObject = 5;
						for (int i = 0; i < noOfCond; i++) {
							if (i != saveIndexWorkOrderNumber) {
								if (sc.getField(i).equals("deliverFrom")) {
									int wantedDeliverFrom = ((Long) sc
											.getValue(i)).intValue();
									int realDeliverFrom = rs
											.getInt(posToTakeObject);
									if (wantedDeliverFrom != realDeliverFrom
											&& sc.getRelOperator(i) == 1
											|| wantedDeliverFrom == realDeliverFrom
											&& sc.getRelOperator(i) == 2) {
										if (wantedDeliverFrom == 2
												&& sc.getRelOperator(i) == 1
												|| wantedDeliverFrom == 1
												&& sc.getRelOperator(i) == 2) {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder3");
										} else {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder4");
										}
									}
								} else if (sc.getField(i).equals("code")) {
									String realStatusCode = rs
											.getString(posToTakeObject);
									if (!realValueMatchWantedValue(sc
											.getRelOperator(i), sc.getValue(i),
											realStatusCode)) {
										if (realStatusCode.equals("40")) {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder14");
										} else if (realStatusCode
												.equals("05")) {
											errorMsg += "\n -  "
													+ getResourceBundle()
															.getString(
																	"msgWorkOrder15");
										} else {
											errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
										}
									}
								} else if (sc.getField(i).equals("businessUnit")) {
									int wantedBU_ID = ((Long) sc.getValue(i)).intValue();
									long realBU_ID = rs.getLong(posToTakeObject);

									if (wantedBU_ID != realBU_ID
											&& sc.getRelOperator(i) == 1
											|| wantedBU_ID == realBU_ID
													&& sc.getRelOperator(i) == 2) {
										errorMsg += "\n -  "
												+ getResourceBundle()
														.getString(
																"msgWorkOrder16");
									}
								} else if (sc.getField(i).equals("origin")) {
									int origin = ((BigDecimal) rs.getObject(posToTakeObject)).intValue();
									int originSearch = ABSNumberUtils.toInt(sc.getValue(i), -1);
									if (origin == originSearch && origin == 10) {
										errorMsg += "\n -  " + 
										getResourceBundle().getString("msgPDProduct13") + " "
										+ getDBColumnByProperty(sc.getField(i)) + ":10 "
										+ getResourceBundle().getString("Status_type_")
										+ getServerResourceBundle().getString("msgMountingOrder");
									} else if (origin == originSearch && origin == 11) {
										errorMsg += "\n -  " + 
										getResourceBundle().getString("msgPDProduct13") + " "
										+ getDBColumnByProperty(sc.getField(i)) + ":11 "
										+ getResourceBundle().getString("Status_type_")
										+ getServerResourceBundle().getString("msgMountingOrder");
									} else if (origin == 6
											|| origin == 7) {
										errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales");
									} else if (origin != originSearch && originSearch == 10) {
										errorMsg += "\n -  " 
										+ getServerResourceBundle().getString("msgThisIsWorkOrder");
									}
								} else {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + " "
											+ getDBColumnByProperty(sc.getField(i)) + ":"
											+ rs.getObject(posToTakeObject);
								}
								posToTakeObject++;
							}
						}
						if (filterForStockroomManagedByBU != -1L) {
							long managedByBuId = rs.getLong(posToTakeObject++);
							if (managedByBuId != filterForStockroomManagedByBU) {
								errorMsg += "\n -  "
										+ getResourceBundle().getString(
												"msgWorkOrder17");
							}
						}
						if (filterForBUorStockroomManagedByBU != -1L) {
							long buId = rs.getLong(posToTakeObject++);
							long managedByBuId = rs.getLong(posToTakeObject++);
							if (buId != filterForBUorStockroomManagedByBU
									&& managedByBuId != filterForBUorStockroomManagedByBU) {
								errorMsg += "\n -  "
										+ getResourceBundle().getString(
												"msgWorkOrder18");
							}
						}
						if (filterForOnlySalesAndCreditNotes
								&& (originFound != 6
										&& originFound != 7)) {
							errorMsg += "\n -  " + getResourceBundle().getString("msgCreditSales");
						}
						if (filterForSalesOnly
								&& originFound != 6) {
							errorMsg += "\n -  "
									+ getResourceBundle().getString(
											"msgNotSales");
						}
						if (filterForNotSalesAndCreditNotes
								&& (originFound == 6 || originFound == 7)) {
							errorMsg += String.format("%n -  %s %s", getResourceBundle().getString("msgWorkOrder19"), strOriginFound);
						}

					} else {
						errorMsg = "\n - "
								+ getResourceBundle().getString(
										"msgPDCustomer16");
					}
				} catch (Exception exx) {
					ExceptionHandlerServer.handle(exx);
				}
				throw new WarningException(errorMsg, "");
			}
		} catch (ProcessCancelledException pce) {
			// nop
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			al = null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	private long computeWorkOrderNumber(WorkOrder workorder) throws ServerArchipelException {
		// -999: the workorder number is to be generated by the application
		if (workorder.getWorkOrderNumber() != -999L)
			return workorder.getWorkOrderNumber();

		long workOrderNumber = workorder.getWorkOrderNumber();
		Connection con = Transaction.getConnection();
		try {
			String buCode = workorder.getBusinessUnit().getCode();

			// for a sales order with the TRADE and UNFCUSTOM modules, the number
			// comes from the sequence of the BU that manages the processing stockroom
			if (workorder.getOrigin() == 6) {
				boolean hasTRADE = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
				boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
				if (hasTRADE && hasUNFCUSTOM) {
					if (workorder.getProcessingStockRoom() != null
							&& workorder.getProcessingStockRoom().getID() > 0) {
						long managedByBuId = ((BigDecimal) HelperService.getObjectByCode("STOCKROOM", "MANAGEDBYBU_ID",
								1, new String[] { "STOCKROOM_ID" },
								new Object[] { workorder.getProcessingStockRoom().getID() })).longValue();
						buCode = getBusinessUnitCode(managedByBuId);
					}
				}
			}
			if (buCode == null || "".equals(buCode)) {
				buCode = getBusinessUnitCode(workorder.getBusinessUnit().getID());
				workorder.getBusinessUnit().setCode(buCode);
			}

			workorder.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" + buCode));
			workOrderNumber = workorder.getWorkOrderNumber();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return workOrderNumber;
	}
	
	private static String getBusinessUnitCode(long buId) throws ServerArchipelException {
		return (String) HelperService.getObjectByCode("BUSINESSUNIT", "CODE", 1,
				new String[] {"BUSINESSUNIT_ID"}, new Object[] {buId});
	}

    public List dynamicGetCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        List al = null;

        boolean oneRecordFound = false;
        long filterForStockroomManagedByBU = -1;
        long filterForBUorStockroomManagedByBU = -1;
        boolean filterForOnlySalesAndCreditNotes = false;
        boolean filterForNotSalesAndCreditNotes = false;
        boolean filterForSalesOnly = false;
        boolean filterForNotStockDeliveryAndInternalPO = false;
        List<Object> possibleStatuses = sc.getValuesForFieldAndDelete("possibleStatuses");
        List<Object> possibleOrigins = sc.getValuesForFieldAndDelete("possibleOrigins");

        ConditionObject cond = sc.getConditionForField("typeOfGarment");
        int typeOfGarments = -1;
        if (cond != null) {
            typeOfGarments = ((Integer) cond.getValue()).intValue();
            sc.removeCondition(cond);
        }
        try {
            con = Transaction.getConnection();

            String fixedColumns = "A.WORKORDER_ID, A.WORKORDERNUMBER workNumber, A.STATUS_ID, S.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
                    + ", A.REQUESTDATE requestDate, A.ENTRYDATE entryDate, A.NEEDEDDATE neededDate, A.EXPECTEDCOMPLETEDATE expDate, A.COMPLETIONDATE complDate" + ", A.REFERENCENUMBER refNumber, DELIVERFROM, C.NAME, WE.WEARERNAME, C.CUSTOMERNUMBER, A.DISTRIBUTIONPOINT_LINK_ID,DEP.DEPARTMENT_LINK_ID,A.ROUTE_ID,A.CUSTOMER_LINK_ID, A.INVOICEBUSINESSUNIT_ID, A.ORIGIN, A.PROCESSINGSTOCKROOM_ID, A.BUSINESSUNIT_ID"
                    + ",A.WOREFERENCENUMBER_ID, WREF.REFERENCENUMBER, WREF.DESCRIPTION, A.ALLOWPHASEDELIVERY, A.ALLOWPARTIALINVOICING, A.DISCOUNTPERCENTAGE ";
            String sqlTables = " FROM WORKORDER A left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
                    + " left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID "
                    + " left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID "
                    + " left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID";

            sqlTables = sqlTables.concat("        left outer join route r on A.route_id = r.route_id "
                    + "        left outer join customer on A.customer_link_id = customer.customer_id "
                    + "    left outer join (  distributionpoint_link dpoint left outer join "
                    + "              ( distributionpoint p left outer join department dept2 "
                    + "                    on dept2.department_id = p.department_id ) "
                    + "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) "
                    + "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id "
                    + "    left outer join "
                    + "     (weareremployment_link wel left outer join "
                    + "        (distributionpoint_link dp_link left outer join "
                    + "           ( distributionpoint dp1 left outer join department dept1 "
                    + "        on dept1.department_id = dp1.department_id ) "
                    + "       on dp1.distributionpoint_id = dp_link.distributionpoint_id) "
                    + "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id) "
                    + "     on A.weareremployment_link_id = wel.weareremployment_link_id ");
            sqlTables = sqlTables.concat(" ,  STATUS S ");
            String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID ";

            // must build in the sql this properties
            switch (typeOfGarments) {
                case 1:
                    sqlWhereStatement = sqlWhereStatement + " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
                    break;
                case 2:
                    sqlWhereStatement = sqlWhereStatement + " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
                    break;
            }

            if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {

                sqlWhereStatement = sqlWhereStatement
                        + " AND "
                        + prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size());
            }

            if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
                sqlWhereStatement = sqlWhereStatement
                        + " AND "
                        + prepareConditionsForSqlInSplitted("A.ORIGIN",
                        possibleOrigins.size());
            }

            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForStockroomManagedByBU");
                if (co != null) {
                    filterForStockroomManagedByBU = ((Long) co.getValue())
                            .longValue();
                    sc.removeCondition(co);
                }
            }

            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForBUorStockroomManagedByBU");
                if (co != null) {
                    filterForBUorStockroomManagedByBU = ((Long) co.getValue())
                            .longValue();
                    sc.removeCondition(co);
                }
            }

            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForOnlySalesAndCreditNotes");
                if (co != null) {
                    filterForOnlySalesAndCreditNotes = "Y".equals(co.getValue());
                    sc.removeCondition(co);
                }
            }

            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForNotSalesAndCreditNotes");
                if (co != null) {
                    filterForNotSalesAndCreditNotes = "Y".equals(co.getValue());
                    sc.removeCondition(co);
                }
            }

            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForSalesOnly");
                if (co != null) {
                    filterForSalesOnly = "Y".equals(co.getValue());
                    sc.removeCondition(co);
                }
            }

            long receivePOID = 0;
            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForReceivePurchaseOrder");
                if (co != null) {
                    receivePOID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
            }

            if (sc != null) {
                ConditionObject co = sc
                        .getConditionForField("filterForNotStockDeliveryAndInternalPO");
                if (co != null) {
                    filterForNotStockDeliveryAndInternalPO = "Y".equals(co.getValue());
                    sc.removeCondition(co);
                }
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlWhereStatement = sqlWhereStatement.concat(" AND " + sqlWhere);
            }

            if (filterForStockroomManagedByBU != -1) {
                sqlWhereStatement = sqlWhereStatement
                        .concat(" AND "
                                + "       (SELECT MANAGEDBYBU_ID"
                                + "           FROM STOCKROOM"
                                + "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
            }

            if (filterForBUorStockroomManagedByBU != -1) {
                sqlWhereStatement = sqlWhereStatement
                        .concat(" AND ("
                                + "     A.BUSINESSUNIT_ID = ? OR "
                                + "       (SELECT MANAGEDBYBU_ID"
                                + "           FROM STOCKROOM"
                                + "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");
            }

            if (filterForOnlySalesAndCreditNotes) {
                sqlWhereStatement = sqlWhereStatement
                        .concat(" AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
            }

            if (filterForNotSalesAndCreditNotes) {
                sqlWhereStatement = sqlWhereStatement
                        .concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
            }

            if (filterForNotStockDeliveryAndInternalPO) {
                sqlWhereStatement = sqlWhereStatement
                        .concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
            }

            if (receivePOID > 0) {
                sqlWhereStatement = sqlWhereStatement
                        .concat(" AND (EXISTS (SELECT 1 FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL "
                                + " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID "
                                + " AND POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0"
                                + "   AND WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0  "
                                + "   AND POL.PURCHASEORDERHEADER_ID = ?) OR EXISTS (SELECT 1"
                                + "   FROM WORKORDERLINEPURCHORDLINE WOLPOL,"
                                + "       WORKORDERLINE             WOL, "
                                + "       PURCHASEORDERLINE         POL "
                                + " WHERE WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID   "
                                + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID   "
                                + "   AND POL.PURCHASEORDERLINE_ID = WOLPOL.PURCHASEORDERLINE_ID   "
                                + "   AND POL.PURCHASEORDERHEADER_ID = ?   "
                                + "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0   "
                                + "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED > 0)) ");
            }

            String sqlStatement = sqlTables + sqlWhereStatement;
            String orderByColumn = "workNumber";

            if (sqlWhere.indexOf("A.REFERENCENUMBER >=") >= 0) {
                orderByColumn = "refNumber";
            }
            if (sqlWhere.indexOf("A.REQUESTDATE >=") >= 0) {
                orderByColumn = "requestDate";
            } // entry date condition
            else if (sqlWhere.indexOf("A.ENTRYDATE >=") >= 0) {
                orderByColumn = "entryDate";
            } // needed date
            else if (sqlWhere.indexOf("A.NEEDEDDATE >=") >= 0) {
                orderByColumn = "neededDate";
            } // exp receive date
            else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=") >= 0) {
                orderByColumn = "expDate";
            } // receive date
            else if (sqlWhere.indexOf("A.COMPLETIONDATE >=") >= 0) {
                orderByColumn = "complDate";
            }

            if (!PersistenceDelegate.isCountSelect(sc)) {
                sqlStatement = sqlStatement.concat(" ORDER BY " + orderByColumn);
            }

            sc.setOrderedColumns(null);

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc,
                    sqlStatement, fixedColumns, "A.WORKORDER_ID", this);

            stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            int index = 1;

            if (!PersistenceDelegate.isCountSelect(sc)) {
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            }
            
            if (!ABSCollectionsUtils.isEmpty(possibleStatuses)) {
                for (int j = 0; j < possibleStatuses.size(); j++) {
                    stmt.setString(index++, (String) possibleStatuses.get(j));
                }
            }

            if (!ABSCollectionsUtils.isEmpty(possibleOrigins)) {
                for (int j = 0; j < possibleOrigins.size(); j++) {
                    stmt.setInt(index++, (Integer) possibleOrigins.get(j));
                }
            }

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            doBindRowLoadVariables(stmt, sc);

            if (sc != null) {
                index = index + sc.getNoConditions();
            }

            if (filterForStockroomManagedByBU != -1) {
                stmt.setLong(index++, filterForStockroomManagedByBU);
            }

            if (filterForBUorStockroomManagedByBU != -1) {
                stmt.setLong(index++, filterForBUorStockroomManagedByBU);
                stmt.setLong(index++, filterForBUorStockroomManagedByBU);
            }

            if (filterForOnlySalesAndCreditNotes) {
                stmt.setInt(index++, 6);
                stmt.setInt(index++, 7);
            }

            if (filterForNotSalesAndCreditNotes) {
                stmt.setInt(index++, 6);
                stmt.setInt(index++, 7);
            }

            if (filterForNotStockDeliveryAndInternalPO) {
                stmt.setInt(index++, 8);
                stmt.setInt(index++, 9);
            }

            if (receivePOID > 0) {
                stmt.setLong(index++, receivePOID);
                stmt.setLong(index++, receivePOID);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
            } else {

                while (rs.next()) {
                    oneRecordFound = true;
                    WorkOrder workOrder = new WorkOrder(rs.getLong(1));
                    workOrder.setWorkOrderNumber(rs.getLong(2));
                    Status status = new Status(rs.getLong(3));
                    status.setCode(rs.getString(4));
                    status.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(5)));
                    workOrder.setStatus(status);
                    String customerName = rs.getString(13);
                    if (!rs.wasNull()) {
                        Customer customerLink = new Customer();
                        customerLink.setName(customerName);
                        customerLink.setNumber(rs.getLong(15));
                        Department deptLink = new Department();
                        deptLink.setCustomer(customerLink);
                        workOrder.setDepartment(deptLink);
                        workOrder.setCustomer(customerLink);
                    }
                    String wearerName = rs.getString(14);
                    if (!rs.wasNull()) {
                        Wearer wearer = new Wearer();
                        wearer.setFullName(wearerName);
                        WearerEmployment weLink = new WearerEmployment();
                        weLink.setWearer(wearer);
                        workOrder.setWearerEmployment(weLink);
                    }

                    workOrder.setRequestDate(rs.getDate(6));
                    workOrder.setEntryDate(rs.getDate(7));
                    workOrder.setNeededDate(rs.getDate(8));
                    workOrder.setExpectedCompleteDate(rs.getDate(9));
                    workOrder.setCompletionDate(rs.getDate(10));
                    workOrder.setReferenceNumber(rs.getString(11));
                    workOrder.setDeliverFrom(rs.getInt(12));
                    long id16 = rs.getLong(16);
                    if (!rs.wasNull()) {
                        workOrder.setDistributionPoint(new DistributionPoint(id16));
                        workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));
                    } else {
                        workOrder.setDistributionPoint(null);
                    }
                    
                    long id18 = rs.getLong(18);
                    if (!rs.wasNull()) {
                        workOrder.setRoute(new Route(id18));
                    } else {
                        workOrder.setRoute(null);
                    }
                    if (workOrder.getCustomer() != null) {
                        workOrder.getCustomer().setID(rs.getLong(19));
                        StockRoom sr = pdStockRoom.getOrderingStockRoomForCustomer(workOrder.getCustomer().getID());
                        if(sr != null)
                        workOrder.getCustomer().setOrderingStockRoom(sr);
                    }
                    
                    long id20 = rs.getLong(20);
                    if (!rs.wasNull()) {
                        workOrder.setInvoiceBusinessUnit(new BusinessUnit(id20));
                    }
                    workOrder.setOrigin(rs.getInt(21));

                    long id22 = rs.getLong(22);
                    if (!rs.wasNull()) {
                        workOrder.setProcessingStockRoom(new StockRoom(id22));
                    }
                    long id = rs.getLong(23);
                    if (!rs.wasNull()) {
                        workOrder.setBusinessUnit(new BusinessUnit(id));
                    }
                    long id24 = rs.getLong(24);
                    if (!rs.wasNull()) {
                        workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id24));
                        workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
                        workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
                    }
                    workOrder.setAllowPhasedDelivery("Y".equals(rs.getString(27)));
                    workOrder.setAllowPartialInvoicing("Y".equals(rs.getString(28)));
                    workOrder.setDiscountPercentage(rs.getDouble(29));
                    
                    genericLoadInfo(workOrder.getBusinessUnit());
                    if (workOrder.getProcessingStockRoom() != null) {
                        genericLoadInfo(workOrder.getProcessingStockRoom());
                        genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU());
                        genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
                    }

                    al.add(workOrder);
                }

                // nothing found for a work order number: find out why and report it as a warning
                if ((oneRecordFound == false) && sqlWhere.indexOf("A.WORKORDERNUMBER = ?") >= 0) {
                    String errorMsg = "";
                    try {
                        StringBuffer newSql = new StringBuffer();
                        newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, "
                                + PersistenceDelegate.getCFsDescriptionSubSelect(
                                        "A.STATUS_ID", "STATUS") + ", A.ORIGIN");
                        int noOfCond = sc.getNoConditions();
                        int saveIndexWorkOrderNumber = 0;
                        
                        for (int i = 0; i < noOfCond; i++) {
                            if (sc.getField(i).equals("workOrderNumber")) {
                                saveIndexWorkOrderNumber = i;
                            } else {
                                newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
                            }
                        }
                        if (filterForStockroomManagedByBU != -1) {
                            newSql.append(", (SELECT MANAGEDBYBU_ID   FROM STOCKROOM  WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
                        }
                        if (filterForBUorStockroomManagedByBU != -1) {
                            newSql.append(", A.BUSINESSUNIT_ID,  (SELECT MANAGEDBYBU_ID   FROM STOCKROOM  WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
                        }
                        
                        String newSqlTables = " FROM WORKORDER A, STATUS S ";
                        String newSqlWhere = " WHERE S.STATUS_ID = A.STATUS_ID and "
                                + getDBColumnByProperty("workOrderNumber") + " = ? ";
                        newSql.append(newSqlTables + newSqlWhere);
                        DbUtils.close(stmt);
                        stmt = con.prepareStatement(newSql.toString());
                        stmt.setLong(1, getSession().getCurrentLanguage().getID());
                        stmt.setObject(2, sc.getValue(saveIndexWorkOrderNumber));

                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            // wearerEmploymentLinkID -1 means NULL
                            long wearerEmploymentLinkID = rs.getLong(1);
                            if (rs.wasNull()) {
                                wearerEmploymentLinkID = -1;
                            }
                            int originFound = rs.getInt(4);
                            String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound);
                            if ((typeOfGarments == 2)
                                    && (wearerEmploymentLinkID == -1)) {
                                if ((originFound == 8) || (originFound == 6)
                                        || (originFound == 7) || (originFound == 9)) {
                                    errorMsg = errorMsg + "\n -  "
                                            + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", "
                                            + getResourceBundle().getString("msgWorkOrder20");
                                } else {
                                    errorMsg = errorMsg + "\n -  "
                                            + getResourceBundle().getString("msgWorkOrder1");
                                }
                            } else if ((typeOfGarments == 1)
                                    && (wearerEmploymentLinkID != -1)) {
                                errorMsg = errorMsg + "\n -  "
                                        + getResourceBundle().getString("msgWorkOrder2");
                            }
                            String statusCode = rs.getString(2);
                            String statusDescr = rs.getString(3);
                            if ((possibleStatuses != null)
                                    && (!possibleStatuses.contains(statusCode))) {
                                errorMsg = errorMsg + "\n -  "
                                        + getResourceBundle().getString("msgWorkOrder13")
                                        + " " + statusDescr;
                            }

                            if ((possibleOrigins!=null) && !possibleOrigins.contains(originFound)) {
                                errorMsg = errorMsg + "\n -  "
                                        + getResourceBundle().getString("msgWorkOrder19")
                                        + " " + strOriginFound;
                            }

                            if (filterForNotStockDeliveryAndInternalPO
                                    && ((originFound == 9) || (originFound == 8))) {
                                errorMsg = errorMsg + "\n -  "
                                        + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", "
                                        + getResourceBundle().getString("msgWorkOrder20");
                            }

                            int posToTakeObject = 5;
                            for (int i = 0; i < noOfCond; i++) {
                                if (i == saveIndexWorkOrderNumber) {
                                    continue;
                                }
                                if (sc.getField(i).equals("deliverFrom")) {
                                    int wantedDeliverFrom = ((Long) sc.getValue(i)).intValue();
                                    int realDeliverFrom = rs.getInt(posToTakeObject);
                                    if (((wantedDeliverFrom != realDeliverFrom) && (sc.getRelOperator(i) == 1))
                                            || ((wantedDeliverFrom == realDeliverFrom) && (sc.getRelOperator(i) == 2))) {
                                        if (((wantedDeliverFrom == 2) && (sc.getRelOperator(i) == 1))
                                                || ((wantedDeliverFrom == 1) && (sc.getRelOperator(i) == 2))) {
                                            errorMsg = errorMsg + "\n -  "
                                                    + getResourceBundle().getString("msgWorkOrder3");
                                        } else {
                                            errorMsg = errorMsg + "\n -  "
                                                    + getResourceBundle().getString("msgWorkOrder4");
                                        }
                                    }
                                } else if (sc.getField(i).equals("code")) {
                                    String realStatusCode = rs.getString(posToTakeObject);
                                    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i),
                                            realStatusCode)) {
                                        if (realStatusCode.equals("40")) {
                                            errorMsg = errorMsg + "\n -  "
                                                    + getResourceBundle().getString("msgWorkOrder14");
                                        } else if (realStatusCode.equals("05")) {
                                            errorMsg = errorMsg + "\n -  "
                                                    + getResourceBundle().getString("msgWorkOrder15");
                                        } else {
                                            errorMsg = errorMsg + "\n -  "
                                                    + getResourceBundle().getString("msgWorkOrder13")
                                                    + " " + statusDescr;
                                        }
                                    }
                                } else if (sc.getField(i).equals("businessUnit")) {
                                    int wantedBU_ID = ((Long) sc.getValue(i)).intValue();
                                    long realBU_ID = rs.getLong(posToTakeObject);
                                    if (((wantedBU_ID != realBU_ID) && (sc.getRelOperator(i) == 1))
                                            || ((wantedBU_ID == realBU_ID) && (sc.getRelOperator(i) == 2))) {
                                        errorMsg = errorMsg + "\n -  "
                                                + getResourceBundle().getString("msgWorkOrder16");
                                    }
                                } else if (sc.getField(i).equals("origin")) {
                                    int origin = ((BigDecimal)rs.getObject(posToTakeObject)).intValue();
                                    int originSearch = ABSNumberUtils.toInt(sc.getValue(i),-1);
                                    if (origin == originSearch && origin == 10 ) {
                                        errorMsg = errorMsg + "\n -  "
                                                + getResourceBundle().getString("msgPDProduct13") + " "
                                                + getDBColumnByProperty(sc.getField(i))
                                                + ":10 "
                                                + getResourceBundle().getString("Status_type_")
                                                + getServerResourceBundle().getString("msgMountingOrder");
                                    } else if (origin == originSearch && origin == 11 ) {
                                        errorMsg = errorMsg + "\n -  "
                                                + getResourceBundle().getString("msgPDProduct13") + " "
                                                + getDBColumnByProperty(sc.getField(i))
                                                + ":11 "
                                                + getResourceBundle().getString("Status_type_")
                                                + getServerResourceBundle().getString("msgMountingOrder");
                                    } else if (origin == 6 || origin == 7) {
                                        errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales");
                                    } else if ( origin != originSearch 
                                            && originSearch == 10 ) {
                                        errorMsg = errorMsg + "\n -  "
                                                + getServerResourceBundle().getString("msgThisIsWorkOrder");
                                    }
                                    
                                } else {
                                    errorMsg = errorMsg + "\n -  "
                                            + getResourceBundle().getString("msgPDProduct13") + " "
                                            + getDBColumnByProperty(sc.getField(i))
                                            + ":"
                                            + rs.getObject(posToTakeObject);
                                }
                                posToTakeObject++;
                            }
                            if (filterForStockroomManagedByBU != -1) {
                                long managedByBuId = rs.getLong(posToTakeObject++);
                                if (managedByBuId != filterForStockroomManagedByBU) {
                                    errorMsg = errorMsg + "\n -  "
                                            + getResourceBundle().getString("msgWorkOrder17");
                                }
                            }
                            if (filterForBUorStockroomManagedByBU != -1) {
                                long buId = rs.getLong(posToTakeObject++);
                                long managedByBuId = rs.getLong(posToTakeObject++);
                                if ((buId != filterForBUorStockroomManagedByBU)
                                        && (managedByBuId != filterForBUorStockroomManagedByBU)) {
                                    errorMsg = errorMsg + "\n -  "
                                            + getResourceBundle().getString("msgWorkOrder18");
                                }
                            }
                            if (filterForOnlySalesAndCreditNotes
                                    && ((originFound != 6) && (originFound != 7))) {

                                errorMsg = errorMsg + "\n -  "
                                        + getResourceBundle().getString("msgCreditSales");
                            }
                            if (filterForSalesOnly && originFound != 6) {
                                errorMsg = errorMsg + "\n -  "
                                        + getResourceBundle().getString("msgNotSales");
                            }
                        } else {
                            errorMsg = "\n - "
                                    + getResourceBundle().getString("msgPDCustomer16");
                        }
                    } catch (Exception exx) {
                        ExceptionHandlerServer.handle(exx);
                    }
                    throw new WarningException(errorMsg, "");
                }
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;

    }


	public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		
		try
		{						
			// Εάν η εντολή εργασίας έχει 1 τουλάχιστον γραμμή, η οποία όσον αφορά στην ποσότητα είναι αδιενέργητη
            // THEN Ανανέωσε το WORKORDER.STATUS_ID στο «Μερικώς Εκτελεσμένα»
			String sqlStatement = " SELECT WORKORDERLINE_ID " 
								+ " FROM WORKORDERLINE  "
								+ " WHERE WORKORDERLINE.QUANTITYFILLED + WORKORDERLINE.QUANTITYCANCELLED < WORKORDERLINE.QUANTITYORDERED  "
								+ " AND WORKORDERLINE.WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			
			rs = stmt.executeQuery();
			
			if ( rs.next() && rs.getLong(1) > 0 )
			{
				long newStatusId = appServerCache.getStatusID("WO", "20", getSession().getLocale());
				
				boolean shouldResetExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, newStatusId);

				
				sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?,  " 
							+ " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+	(shouldResetExportedFlag ? 
									(", EXPORTED = 'N' ")
									: " "
								)
							+" WHERE WORKORDER_ID = ? "
							+ " AND (STATUS_ID  = ? or STATUS_ID  = ?) ";
				
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				
				stmt.setLong(1, newStatusId);
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(3, getSession().getSysUserProfile().getID());				
				stmt.setLong(4, workOrderID);
				stmt.setLong(5, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
				stmt.setLong(6, appServerCache.getStatusID("WO", "15", getSession().getLocale()));
								
				stmt.execute();
			}
			else
			{				
				// όλες οι γραμμές της εντολής εργασίας έχουν εκτελεστεί ή ακυρωθεί
				updateWorkOrderStatusToCompleted( workOrderID );
			}
						
			
			//===========================================================================================
			sqlStatement = " SELECT WORKORDER.STATUS_ID FROM WORKORDER WHERE WORKORDER.WORKORDER_ID = ? ";
			
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			
			rs = stmt.executeQuery();
			
			if ( rs.next() )
				return rs.getLong(1);
			else
				return -1;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	public void changeMountingOrderStatusToCompleted(long workOrderID, Date completionDate, boolean updateLinesToo) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{						
			long statusID = appServerCache.getStatusID("MO", "30", getSession().getLocale());
			String sqlStatement = " UPDATE WORKORDER  "
					+ "SET STATUS_ID  = ?,"   
					+ " COMPLETIONDATE = ?, MOUNTINGDATE = ?, CONFIRMATIONDATE = ?, "
					+	"     TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx=1;			
			stmt.setLong(idx++, statusID);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);

			stmt.execute();

			if(updateLinesToo)
			{
				DbUtils.close(stmt);
				sqlStatement =  "UPDATE WORKORDERLINE \n" +
						"SET COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
						"WHERE WORKORDER_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setDate(idx++, completionDate);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, workOrderID);

				stmt.executeUpdate();
			}

		}		

		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	
	public void changeMountingOrderStatusToNotApproved(long workOrderID, Date newExpectedMountingDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{						
			long statusID = appServerCache.getStatusID("MO", "05", getSession().getLocale());
			
			String sqlStatement = " UPDATE WORKORDER "
								+ " SET STATUS_ID  = ?, "
								+ (newExpectedMountingDate!=null ? "   EXPECTEDMOUNTINGDATE = ?, NEEDEDDATE = ?, ROUTE_ID = NULL, ROUTESTOP_ID = NULL, ROUTECONTROL_ID = NULL, " : " ")
								+ "     TIMESTAMP = ?,      SYSTEMUSER_ID = ? "
								+ " WHERE WORKORDER_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, statusID);
			if(newExpectedMountingDate!=null)
			{
				stmt.setDate(idx++, newExpectedMountingDate);
				stmt.setDate(idx++, newExpectedMountingDate);
			}
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			
			stmt.execute();
					
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	

	
	public void updateWorkOrderStatusToCancel(long workOrderID) throws ServerArchipelException 
	{
		updateWorkOrderStatusToCancel(workOrderID, false);
	}
	
	
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder) throws ServerArchipelException
	{
		updateWorkOrderStatusToCancel(workOrderID, isMountingOrDismountingOrder, -1);
	}
	
	/**
	 * Update ΤΗΣ ΓΡΑΜΜΗΣ ΤΟΣΑ όσα ποσότητη δε διενεργήθη [QUANTITYORDERED – QUANTITYFILLED]
	 * 
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder, long webUserId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		ResultSet rs = null;
		
		try
		{						
			String sqlStatement = "update WORKORDERLINE set "										   
								+ (isMountingOrDismountingOrder 
										? (" WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED, ")
										: " WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED, ")
								+ " \t\t\tTIMESTAMP = ?, \t\t\t\tSYSTEMUSER_ID = ? "
								+ " where WORKORDERLINE.WORKORDER_ID = ? "
								+ "\t\tand WORKORDERLINE.QUANTITYORDERED > WORKORDERLINE.QUANTITYFILLED ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSysUserID());
			stmt.setLong(3, workOrderID);			

			stmt.execute();
			//=========================================================================================================
			
			long qtyFilled = getQuantityFilledForWO(Arrays.asList(workOrderID));
			
			long statusID = getStatusID(isMountingOrDismountingOrder, qtyFilled);
									
			boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusID);
			
			sqlStatement = " update WORKORDER "
							+ "\t\t set STATUS_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " 
							+ 	(!isMountingOrDismountingOrder && qtyFilled > 0 ? " , COMPLETIONDATE = ? " : " ")
							+ 	(changeExportedFlag ? ", EXPORTED = 'N' " : " ")
							+ 	(webUserId > 0 ? ", WEBORDERCANCELUSER = (select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = ?) , WEBORDERCANCELTIMESTAMP = ? " : " ")
							+ "  where WORKORDER_ID = ? ";
			
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			int indx = 1;
			stmt.setLong(indx++, statusID);
			stmt.setTimestamp(indx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(indx++, getSysUserID());
			if(!isMountingOrDismountingOrder && qtyFilled > 0)
				stmt.setDate(indx++, Date.valueOf(LocalDate.now()) );
			if(webUserId > 0)
			{
				stmt.setLong(indx++, webUserId);
				stmt.setTimestamp(indx++, Timestamp.valueOf(LocalDateTime.now()));
			}
			stmt.setLong(indx, workOrderID);
			
			stmt.execute();
			//=========================================================================================================

			DbUtils.close(stmt);
			
			if(isMountingOrDismountingOrder)
				return;
			
			int ssMAKECIRCEQUALTOMAXONCHANGEMAX = systemSettingsAndModulesMgr.getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
			final long MAKECIRCEQUALTOMAXONCHANGEMAXON = 1;
			
			/* Εάν το «QUANTITYCANCELLED» στη γραμμή της εντολής είναι > 0 
			 * ΤΟΤΕ Αναζήτησε όλες τις προϋποθέσεις του ορίσματος -1… 
			*/
			sqlStatement = "select WORKORDERLINE_ID, QUANTITYCANCELLED "
					+ "  from WORKORDERLINE "
					+ " where WORKORDER_ID = ? "
					+ "   and QUANTITYCANCELLED > 0 ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);			
			rs = stmt.executeQuery();
			
			while ( rs.next() )
			{
				long workOrderLineID = rs.getLong(1);
				int qtyCancelled = rs.getInt(2);
				
				pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced( workOrderID, -1, -1, true);
				
				disconnectCancelReplacementWorkOrder(workOrderID, workOrderLineID, qtyCancelled);
			}
			
			// αν η ρύθμιση MAKECIRC=MAXONCHANGEMAX είναι ενεργή, μείωσε την αύξηση του μέγιστου αποθέματος
			if(ssMAKECIRCEQUALTOMAXONCHANGEMAX == MAKECIRCEQUALTOMAXONCHANGEMAXON)
				updateWIReduceMaxInventoryIncrease(workOrderID, -1);
			
			updateItemFlagsForSubstitute(workOrderID);
			
			deleteWOLReplacementForWO(workOrderID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	public void createNewWearerInventoryMovement(DTOIncreaseOfInventory dtoIOI) throws ServerArchipelException
	{		
		WearerInventoryMovement wiMovement = new WearerInventoryMovement();

		wiMovement.setWearerInventoryID(dtoIOI.getWearerInventoryID());		
		wiMovement.setMovementDate(Date.valueOf(LocalDate.now()));
		wiMovement.setMaxInventory(dtoIOI.getNextMaxInventory());
		wiMovement.setCircInventory(dtoIOI.getPreviousCircInventory());
		wiMovement.setChangesPerWeek(dtoIOI.getNextChangesPerWeek());
		wiMovement.setPrevMaxInventory(dtoIOI.getPreviousMaxInventory());
		wiMovement.setPrevCircInventory(dtoIOI.getPreviousCircInventory());
		wiMovement.setPrevChangesPerWeek(dtoIOI.getPreviousChangesPerWeek());
		wiMovement.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		wiMovement.setCreationSystemUserID(getSysUserID());
		wiMovement.setBillingType(0);
		wiMovement.setTemporaryRentStop((short) 0);		
		wiMovement.setSystemUserID(getSysUserID());
		wiMovement.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));

		genericCreate(wiMovement);			
	}
	
	
	public void resetWIMaxInventoryForCancelIncreaseWO(DTOIncreaseOfInventory dtoIOI) throws ServerArchipelException
	{		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		
		try
		{								
			String sqlStatement ="update WEARERINVENTORY WI "
						+ "  set WI.MAXINVENTORY = ?, "
						+ "      WI.CHANGESPERWEEK = ?,  "   
						+ " \t\tWI.TIMESTAMP = ?, \t\t\t\tWI.SYSTEMUSER_ID = ? "
						+ "\twhere WI.WEARERINVENTORY_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;			
			stmt.setInt(idx++, dtoIOI.getNextMaxInventory());
			stmt.setInt(idx++, dtoIOI.getNextChangesPerWeek());
			
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());			
			stmt.setLong(idx, dtoIOI.getWearerInventoryID());
				
			stmt.executeUpdate();			
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	
	public List<DTOIncreaseOfInventory> getDtoIncreaseOfInventoryList(long workOrderID, long workOrderLineID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		Date currentDate = Date.valueOf(LocalDate.now());
		
		List<DTOIncreaseOfInventory> dtoIOIList = new ArrayList<>();	
		
		try
		{								
			String sqlStatement ="select WOL.WORKORDERLINE_ID, "
								+ "      WI.WEARERINVENTORY_ID, "
								+ "      WI.MAXINVENTORY PREVIOUSMAXINVENTORY, "
								+ "      WI.CIRCINVENTORY PREVIOUSCIRCINVENTORY, "
								+ "      WI.CHANGESPERWEEK PREVIOUSCHANGESPERWEEK, "
								+ "      (WI.MAXINVENTORY - WOL.QUANTITYORDERED + WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) NEXTMAXINVENTORY, "
								+ "      case "
								+ "        when WI.OLD_CHANGESPERWEEK is not null then "
								+ "         WI.OLD_CHANGESPERWEEK "
								+ "        else "
								+ "         WI.CHANGESPERWEEK "
								+ "      end NEXTCHANGESPERWEEK "
								+ " from WORKORDER WO "
								+ " join WORKORDERLINE WOL "
								+ "   on WOL.WORKORDER_ID = WO.WORKORDER_ID "
								+ " join WEAREREMPLOYMENT WE "
								+ "   on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID "
								+ " join WEARERINVENTORY WI "
								+ "   on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
								+ "  and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
								+ "  and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
								+ "  and WI.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID "
								+ "where " + (workOrderID > 0 ? "WOL.WORKORDER_ID = ?" : "WOL.WORKORDERLINE_ID = ?")
								+ "   and WOL.MAXINVENTORYINCREASE > 0 "
								+ "  and WO.REPLACEMENT = 'N' "
								+ "  and WO.ORIGIN = ? "
								+ "  and WI.DATEACTIVE <= ? "
								+ "  and WI.DATEINACTIVE > ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, (workOrderID > 0 ? workOrderID : workOrderLineID));
			stmt.setInt(idx++, 1);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
				
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				DTOIncreaseOfInventory dtoIOI = new DTOIncreaseOfInventory();
				int index=1;
				dtoIOI.setWorkOrderLineID(rs.getLong(index++));
				dtoIOI.setWearerInventoryID(rs.getLong(index++));
				dtoIOI.setPreviousMaxInventory(rs.getInt(index++));
				dtoIOI.setPreviousCircInventory(rs.getInt(index++));
				dtoIOI.setPreviousChangesPerWeek(rs.getInt(index++));
				dtoIOI.setNextMaxInventory(rs.getInt(index++));
				dtoIOI.setNextChangesPerWeek(rs.getInt(index));
				
				dtoIOIList.add(dtoIOI);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return dtoIOIList;
	}
	
	
	private long getStatusID(boolean isMountingOrDismountingOrder, long qtyFilled) throws ServerArchipelException
	{
		long statusID;
		
		if (isMountingOrDismountingOrder)
			statusID = appServerCache.getStatusID("MO", "40", getSession().getLocale());
		else
		{
			if (qtyFilled > 0)
				statusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
			else
				statusID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
		}
		return statusID;
	}

	
	/**
	 *  Μειώνει σε μία ενημέρωση το MAXINVENTORY και το TEMPORARYMAXINVENTORY κατά το MAXINVENTORYINCREASE των γραμμών
	 *  
	 * @param workOrderID
	 * @throws ServerArchipelException
	 */
	public void updateWIReduceMaxInventoryIncrease(long workOrderID, long workOrderLineID) throws ServerArchipelException
	{		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;	
		
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try
		{								
			String sqlStatement = "merge into WEARERINVENTORY WI\n"
								+ "using (select WI.WEARERINVENTORY_ID, WOL.MAXINVENTORYINCREASE\n"
								+ "         from WEARERINVENTORY WI\n"
								+ "         join WORKORDER WO\n"
								+ "           on WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n"
								+ "         join WORKORDERLINE WOL\n"
								+ "           on WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
								+ "        where WO.WORKORDER_ID = ?\n"
								+ (workOrderLineID > 0 ? " and WOL.WORKORDERLINE_ID = ?\n" : " ")
								+ "          and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n"
								+ "          and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n"
								+ "          and WI.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n"
								+ "          and WI.DATEACTIVE <= ?\n"
								+ "          and WI.DATEINACTIVE > ?) CALCQUERY\n"
								+ "on (WI.WEARERINVENTORY_ID = CALCQUERY.WEARERINVENTORY_ID)\n"
								+ "when matched then\n"
								+ "update\n"
								+ "     set WI.MAXINVENTORY  = case \n"
								+ "           when WI.MAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE > 0 then WI.MAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE\n"
								+ "           else 0\n"
								+ "           end,    \n"
								+ " \t\t\t\tWI.TEMPORARYMAXINVENTORY = case \n"
								+ " \t\t\t\t\twhen WI.TEMPORARYMAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE > 0 then WI.TEMPORARYMAXINVENTORY - CALCQUERY.MAXINVENTORYINCREASE\n"
								+ " \t\t\t\t\telse 0\n"
								+ " \t\t\t\t\tend\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx=1;
			stmt.setLong(idx++, workOrderID);
			if (workOrderLineID > 0)
				stmt.setLong(idx++, workOrderLineID);			
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
				
			stmt.executeUpdate();			
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
    
    public List<WorkOrderLine> getAmountsCollection( long wearerEmplID )  throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLine> wolList = null;
        
        try{
            String sqlStatement = "SELECT C.WORKORDERLINE_ID,C.REASONCODE_ID,C.QUANTITYORDERED," +
                                  "C.QUANTITYFILLED,C.QUANTITYCANCELLED," +
                                  "B.INVENTORYTRIGGER,C.PRODUCT_LINK_ID,C.SIZEDEFINITION_LINK_ID, C.FINISHINGMETHOD_ID," +
                                  "A.workordernumber,S.STATUS_ID,S.CODE  FROM WORKORDER A," +
                                  "REASONCODE B,WORKORDERLINE C,STATUS S WHERE A.WEAREREMPLOYMENT_LINK_ID = ? " +
                                  "AND S.STATUS_ID = A.STATUS_ID AND S.CODE <> ? " +
                                  "AND S.CODE <> ? AND A.WORKORDER_ID = C.WORKORDER_ID " +
                                  "AND B.REASONCODE_ID = C.REASONCODE_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerEmplID );
            // status codes excluded from the result
            stmt.setString( 2, "40" );
            stmt.setString( 3, "30" );
            rs = stmt.executeQuery();    
            
            wolList = new ArrayList<WorkOrderLine>();
            while (rs.next()) {
                long id = rs.getLong(1);
                WorkOrderLine line = new WorkOrderLine(id);

                line.setReasonCode(new ReasonCode(rs.getLong(2)));
                line.setQuantityOrdered(rs.getInt(3));
                line.setQuantityFilled(rs.getInt(4));
                line.setQuantityCancelled(rs.getInt(5));
                line.getReasonCode().setInventoryTrigger(rs.getInt(6));
                line.setProduct(new Product(rs.getLong(7)));
                line.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
                line.setFinishingMethod ( new FinishingMethod( rs.getLong(9) ) );
                line.setWorkOrder(new WorkOrder(-1L));  
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
                line.getWorkOrder().setStatus(new Status(rs.getLong(11)));  
                line.getWorkOrder().getStatus().setCode(rs.getString(12));
                wolList.add(line);
            }
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        
        return wolList;
    }
    
    
    public long countWorkOrdersOnWearer( long wearerID )  throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String sqlStatement = "SELECT count(*) FROM WORKORDER A,WEAREREMPLOYMENT B "
                                + "WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerID );

            rs = stmt.executeQuery();
            if ( !rs.next() )
               return 0L;

            return rs.getLong(1);
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return 0L; 
    }
    

    public boolean existWorkOrdersOnWearer( long wearerID )  throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement = "SELECT 1 FROM WORKORDER A,WEAREREMPLOYMENT B "
                                + "WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? AND ROWNUM < 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerID );

            rs = stmt.executeQuery();
            if ( !rs.next() )
            {
               return false;
            }
            return true;
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return false;
    }
    
    
    
    public boolean shouldResetExportedFlagOnChangeOfStatus(long workOrderID, long newStatusId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean changeExportedFlag = false;
        
        boolean hasWmuSales = systemSettingsAndModulesMgr.hasModule(ABSModules.WMUWEBSALES);
        
        try{
            if ( hasWmuSales ) {
                int websalesnote = 0;
                long wStatusId = -1;
                int wOrigin = -1;
                boolean wExported = false;
                
                String sql = "SELECT w.websalesnote, w.status_id, w.origin, w.exported FROM workorder w WHERE w.workorder_id = ?";
                
                stmt = con.prepareStatement(sql);
                stmt.setLong( 1, workOrderID );
                rs = stmt.executeQuery();
                if ( rs.next() ) {
                    websalesnote = rs.getInt(1);
                    wStatusId = rs.getLong(2);
                    wOrigin = rs.getInt(3);
                    wExported = "Y".equalsIgnoreCase( rs.getString(4) );
                }
                stmt.close();
                
                if ( 
                        wOrigin == 6 
                        && wStatusId != newStatusId 
                        && (websalesnote == 1 || websalesnote == 2) 
                        && wExported ) 
                {
                    changeExportedFlag = true;
                }
            }
            
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }

        return changeExportedFlag;
    }


    public void updateItemFlagsForReplacement(long replacementWorkOrderID) throws ServerArchipelException{
        pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1,replacementWorkOrderID,-1,false,
        														1 ,Date.valueOf(LocalDate.now()), false, true );
    }
    
    
    public void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            long statusWoCompleted = appServerCache.getStatusID("WO","30",getSession().getLocale());
            boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusWoCompleted );
            String sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?, " + " TIMESTAMP = ?, SYSTEMUSER_ID = ?, COMPLETIONDATE = ? " +  
            						( changeExportedFlag ? ", EXPORTED = 'N' " : " " ) + " WHERE WORKORDER_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong( 1, statusWoCompleted );
            stmt.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
            stmt.setLong( 3, getSession().getSysUserProfile().getID() );
            stmt.setDate( 4, Date.valueOf(LocalDate.now()) );
            stmt.setLong( 5, workOrderID );
            stmt.execute();
            stmt.close();
            sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ? and quantitycancelled > 0";
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong( 1, workOrderID );
            rs = stmt.executeQuery();
            while (rs.next()){
                long workorderlineID = rs.getLong(1);
                int qty = rs.getInt(2);
                disconnectCancelReplacementWorkOrder(workOrderID, workorderlineID, qty);
            }
            stmt.close(); 
            updateItemFlagsForReplacement(workOrderID);
            updateItemFlagsForSubstitute(workOrderID);
            
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
    }
    

    public void updateWorkOrderPrinted(long workOrderID) throws ServerArchipelException {
    
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try{
            String sqlStatement = "update WORKORDER WO set WO.WORKORDERPRINTED = ?, "
                + "WO.LASTPRINTED_DATE = ?, WO.LASTPRINTEDSYSTEMUSER_ID = ?, WO.SYSTEMUSER_ID = ?, "
                + "WO.TIMESTAMP = ? where WO.WORKORDER_ID = ? ";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setString( index++, "Y" );
            stmt.setDate( index++, Date.valueOf( LocalDate.now() ) );
            stmt.setLong( index++, getSysUserID() );
            stmt.setLong( index++, getSysUserID() );
            stmt.setTimestamp( index++, Timestamp.valueOf(LocalDateTime.now()) );
            stmt.setLong( index, workOrderID );
            stmt.executeUpdate();
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (stmt);
        }
    }
        
    protected void updateItemFlagsForSubstitute(long workOrderID) throws ServerArchipelException{
        pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(workOrderID,-1,-1);
        pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(workOrderID,-1,-1);
    }
    
    public Status getWorkOrderStatus(long workOrderID) throws ServerArchipelException {    
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            String sqlStatement = " SELECT STATUS_ID  from WORKORDER "
                + "WHERE WORKORDER_ID = ? " ;
    
            stmt = con.prepareStatement(sqlStatement);    
            stmt.setLong ( 1, workOrderID );  
            rs = stmt.executeQuery();

            Status status = null;
            if (rs.next()) { 
                status = new Status (rs.getLong(1));
                genericLoadInfo(status);
            }
            return status;
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return null;
    }
    
    /**
     * Check whether there is an outstanding work order for the same wearer, product,
     * product size definition and product finishing method.
     */
    public boolean existsOutstandingWorkOrders(long wearerEmploymentID,long productID,long sizeDefinitionID,long finishingMethodID)   throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement = "select COUNT(*) from WORKORDERLINE WL, WORKORDER W, STATUS S " +
                                  "where WL.WORKORDER_ID = W.WORKORDER_ID and W.WEAREREMPLOYMENT_LINK_ID = ? and WL.PRODUCT_LINK_ID = ? " +
                                  "and WL.SIZEDEFINITION_LINK_ID = ? and WL.FINISHINGMETHOD_ID = ? and W.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'WO' and S.CODE <> 05";
                                
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, wearerEmploymentID);
            stmt.setLong( 2, productID);
            stmt.setLong( 3, sizeDefinitionID);
            stmt.setLong( 4, finishingMethodID);
            
            rs = stmt.executeQuery();                           
            if (rs.next()) {
                return(rs.getInt(1) != 0);                
            }            
            else{
                throw (new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")));
            }
            
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close (rs, stmt);
        }
        return false;
    }

    /**
     * @see PersistenceDelegate#getDBColumnByProperty property
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("wearer")) {
            return "C.WEARER_ID";
        } else if (property.equals("wearerNumber")) {
            return "C.WEARERNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("customerEmployeeNumber")) {
            return "C.CUSTOMEREMPLOYEENUMBER";
        } else if (property.equals("workOrderNumber")) {
            return "A.WORKORDERNUMBER";
        } else if (property.equals("code")) {
            return "S.CODE";
        } else if (property.equals("type")) {
            return "S.STATUSTYPE";
        } else if (property.equals("customer_link_id")) {
            return "A.CUSTOMER_LINK_ID";
        } else if (property.equals("requestDate")) {
            return "A.REQUESTDATE";
        } else if (property.equals("entryDate")) {
            return "A.ENTRYDATE";
        } else if (property.equals("neededDate")) {
            return "A.NEEDEDDATE";
        } else if (property.equals("expectedCompleteDate")) {
            return "A.EXPECTEDCOMPLETEDATE";
        } else if (property.equals("completionDate")) {
            return "A.COMPLETIONDATE";
        } else if (property.equals("businessUnit")) {
            return "A.BUSINESSUNIT_ID";
        } else if (property.equals("wearerEmployment")) {
            return "A.WEAREREMPLOYMENT_LINK_ID";
        } else if (property.equals("referenceNumber")) {
            return "A.REFERENCENUMBER";
        } else if (property.equals("deliverFrom")) {
            return "A.DELIVERFROM";
        } else if (property.equals("APPROVALTIMESTAMP")) {
            return "A.APPROVALTIMESTAMP";
        } else if (property.equals("customernumber")) {
            return "(select C.CUSTOMERNUMBER\n" +
                    "                          from CUSTOMER C\n" +
                    "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)";
        } else if (property.equals("ordered")) {
            return "A.ORDERED";
        } else if (property.equals("origin")) {
            return "A.ORIGIN";
        } else if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        } else if("bucode".equals(property)){
            return "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID)";        
        } else if(property.equals("status")) {
            return "A.STATUS_ID"; 
        } else if (property.equals("customerLinkId")) {
            return "A.CUSTOMER_LINK_ID";
        } else if (property.equals("ROUTENUMBER")) {
            return "R.ROUTENUMBER";
        } else if (property.equals("DRIVINGDAY")) {
            return "R.DRIVINGDAY_ID";
        } else if (property.equals("wearerNumber")) {
            return "C.WEARERNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("remark")) {
            return "A.REMARK";
        } else if (property.equals("completionDate")) {
            return "A.COMPLETIONDATE";
        } else if (property.equals("name")) {
            return "(select C.NAME\n" +
                    "                          from CUSTOMER C\n" +
                    "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)";
        } else if (property.equals("emblemPickListPrinted")) {
            return "A.EMBLEMPICKLISTPRINTED";
        } else if (property.equals("entryDate")) {
            return "A.ENTRYDATE";
        } else if (property.equals("referenceNumber")) {
            return "A.REFERENCENUMBER";
        } else if (property.equals("requestDate")) {
            return "A.REQUESTDATE";
        } else if (property.equals("labelsPrinted")) {
            return "A.LABELSPRINTED";
        } else if (property.equals("pickListPrinted")) {
            return "A.PICKLISTPRINTED";
        } else if (property.equals("allowPhasedDelivery")) {
            return "A.ALLOWPHASEDELIVERY";
        } else if (property.equals("billToCustomerRelated")) {
            return "A.BILLTOCUSTOMERRELATED";
        } else if (property.equals("customerOwned")) {
            return "A.CUSTOMEROWNED";
        } else if (property.equals("availability")) {
            return "A.AVAILABILITY";
        } else if (property.equals("directinvoice")) {
            return "A.DIRECTINVOICE";
        } else if (property.equals("invoicebusinessunit")) {
            return "(select BU2.CODE from BUSINESSUNIT BU2 where BU2.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID)";
        } else if (property.equals("invoiceheader_id")) {
            return "A.INVOICEHEADER_ID";
        } else if(property.equals("invoicenumber")){
            return "INVOICEHEADER.INVOICENUMBER";
        } else if (property.equals("axaptaVKONr")) {
            return "A.AXAPTAVKONR";
        } else if (property.equals("exported")) {
            return "A.EXPORTED";
        } else if (property.equals("exportDate")) {
            return "A.EXPORTDATE";
        } else if (property.equals("slaDeliveryDate")) {
            return "A.SLADELIVERYDATE";
        } else if("serviceTeamCode".equals(property)) {
            return "STM.CODE";
        } else if("serviceTeamDesc".equals(property)) {
            return "STM.DESCRIPTION";
        } else if("lineNumber".equals(property)) {
            return selectForLineNumber;
        } else if("reasonCode".equals(property)) {
            return "(select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID)";
        } else if(property.equals("startrentfrom")) {
            return "A.STARTRENTFROM";
        } else if(property.equals("startrentdate")) {
            return "A.STARTRENTDATE";
        } else if(property.equals("plantdeptcode")) {
            return "A.PLANTDEPARTMENT_ID";
        } else if(property.equals("webuser")) {
            return "A.WEBUSER";                          
        } else if(property.equals("replacement")) {
            return "A.REPLACEMENT"; 
        } else if("wearerempl_wearernumber".equals(property)) {
            return "WEL.WEARERNUMBER";
        } else if("wearerempl_wearername".equals(property)) {
            return "WEL.WEARERSEARCHNAME";
        } else if("wearerempl_wearerremark".equals(property)) {
            return "C.REMARK";
        } else if("wearerempl_wearerdateinactive".equals(property)) {
            return "B.DATEINACTIVE";
        } else if("wo_deptnumber".equals(property)) {
            return "DEPTNR";
        } else if("wo_deptname".equals(property)) {
            return "DEPTNAME";
        } else if(property.equals("existSubstitutes")) {
            return "existSubstitutes";
        } else if(property.equals("workorderprinted")) {
            return "workorderprinted";
        } else if (property.equals("sequenceNumber")) {
            return "WEL.SEQUENCENUMBER";
        } else if (property.equals("driverSales")) {
            return "A.DRIVERSALES";
        } else if (property.equals("number")) {
            return "E.EMPLOYEENUMBER";
        } else if ("Employee.NAME".equals(property)) {
            return "E.NAME";
        } else if ("Truck.CODE".equals(property)) {
            return "T.CODE";
        } else if (property.equals("description")) {
            return "T.DESCRIPTION";
        } else if ("StockRoom.CODE".equals(property)) {
            return "SR.CODE";
        } else if ("StockRoom.NAME".equals(property)) {
            return "SR.NAME";
        } else if ("StatusDesc".equals(property)) {
            return "STATUSDESC";
        } else if (property.equals("directinvoice")) {
            return "A.DIRECTINVOICE";
        } else if ("dpoint.distributionpointnumber".equals(property)) {
            return "DPOINT.DISTRIBUTIONPOINTNUMBER";
        } else if ("dpoint.description".equals(property)) {
            return "DPOINT.DESCRIPTION";
        } else if ("creditnn".equals(property)) {
            return "CREDITNN";
        } else if ("dept.departmentnumber".equals(property)) {
            return "DEPT.DEPARTMENTNUMBER";
        } else if ("dept.description".equals(property)) {
            return "DEPT.DESCRIPTION";
        } else if ("mountingnn".equals(property)) {
            return " (select M.WORKORDERNUMBER from WORKORDER M "
                        + " where M.MOUNTINGORDER_ID = A.WORKORDER_ID ) ";
        } else if (property.equals("expectedmountingdate")) {
            return "A.EXPECTEDMOUNTINGDATE";
        } else if (property.equals("mountingdate")) {
            return "A.MOUNTINGDATE";
        } else if (property.equals("confirmationdate")) {
            return "A.CONFIRMATIONDATE";
        } else if (property.equals("type")) {
            return "S.STATUSTYPE";
        } else if (property.equals("WORKORDER_ID")) {
            return "A.WORKORDER_ID";
        } else if (property.equals("routecontrol")) {
            return "A.ROUTECONTROL_ID";
        } else if ("plantDeptCode".equals(property)) {
            return " (select PLD.CODE from PLANTDEPARTMENT PLD "
                        + "where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) ";
        } else if ("plantDeptDesc".equals(property)) {
            return " (select PLD.DESCRIPTION from PLANTDEPARTMENT PLD "
                        + "where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) ";
        } else if (property.equals("RESERVATIONTIMESTAMP")) {
            return "A.RESERVATIONTIMESTAMP";
        } else if (property.equals("processingstockroom_id")) {
            return "A.PROCESSINGSTOCKROOM_ID";
        } else if (property.equals("lastprinted_date")) {
            return "A.LASTPRINTED_DATE";
        } else if (property.equals("lastprintedsystemuser_id")) {
            return "A.LASTPRINTEDSYSTEMUSER_ID";
        } else if ("username".equals(property)) {
            return "SYSU.USERNAME";
        } else if ("ranking".equals(property)) {
            return "(select CR.RANKING from CUSTOMERRANKING CR where "
                    + "CR.CUSTOMERRANKING_ID = CUSTOMER.CUSTOMERRANKING_ID)";
        } else if (property.equals("fixedstockroom")) {
            return "A.FIXEDSTOCKROOM";
        } else if (property.equals("expressorder")) {
            return "A.EXPRESSORDER";
        } else if (property.equals("webSalesNote")) {
            return "A.WEBSALESNOTE";
        } else if("ProcessingBUCode".equals(property)) {
            return "BU3.CODE";
        } else if("ProcessingBUPlantCode".equals(property)) {
            return "PL.CODE";
        } else if("ALLSTOCKROOMS".equals(property)) {
            return "all";
        } else if (property.equals("webSearchProduct")) {
            return "all";
        } else if (property.equals("ORDERPRIORITY_CODE")) {
            return "OPR.PRIORITYCODE";
        } else if (property.equals("REFERENCENUMBER_NUMBER")) {
            return "WORN.REFERENCENUMBER";
        } else if (property.equals("REFERENCENUMBER_DESC")) {
            return "WORN.DESCRIPTION";
        } else if (property.equals("OPPORTUNITY")) {
            return "A.OPPORTUNITY";
        } else if (property.equals("DEBTOR_NAME")) {
            return "DEBTOR.NAME";
        } else if (property.equals("DEBTOR_NUMBER")) {
            return "DEBTOR.CUSTOMERNUMBER";
        } else if (property.equals("CONTACTPERS_NAME")) {
            return "CP.NAME";
        } else if (property.equals("CONTACTPERS_NUMBER")) {
            return "CP.CONTACTPERSONNUMBER";
        } else if (property.equals("BLOCK")) {
            return "A.BLOCKED";
        } else if (property.equals("OFFER")) {
            return "A.OFFER";
        } else if (property.equals("COMMUNICATION_METHOD_CODE")) {
            return "(select CM.CODE from COMMUNICATIONMETHOD CM "
                             + "where CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID)";
        } else if (property.equals("COMMUNICATION_METHOD_DESC")) {
            return getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID" ,
                    "COMMUNICATIONMETHOD" , "" + getSession().getCurrentLanguage().getID());
        } else if (property.equals("SHIPMENT_TYPE_CODE")) {
            return "(select ST.CODE from SHIPMENTTYPE ST where ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID)";
        } else if (property.equals("SHIPMENT_TYPE_DESC")) {
            return getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID" ,
                    "SHIPMENTTYPE" , "" + getSession().getCurrentLanguage().getID());
        } else if (property.equals("DELIVERY_TERMS_CODE")) {
            return "(select DT.CODE from DELIVERYTERM DT where DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID)";
        } else if (property.equals("DELIVERY_TERMS_DESC")) {
            return getCFsDescriptionSubSelect("A.DELIVERYTERM_ID" ,
                    "DELIVERYTERM" , "" + getSession().getCurrentLanguage().getID());
        } else if (property.equals("ADDEDTOITEMPICKINGPOOL")) {
        	return "A.ADDEDTOITEMPICKINGPOOL";
        } else if ("pl.picklistnumber".equals(property)) {
        	return "PL.PICKLISTNUMBER";
        } else if (property.equals("creationtimestamp")) {
            return "trunc(A.CREATIONTIMESTAMP)";
        } else if (property.equals("creationuser_id")) {
            return getSqlForCreatedBy();
        }  else if (property.equals("PRIORITY_CODE")) {
            return "OPR.PRIORITYCODE";
        } else if (property.equals("SEQUENCENUMBER")) {
            return "OPR.SEQUENCENUMBER";
        } else if (property.equals("APPROVALUSERNAME")) {
            return "APPROVALU.USERNAME";
        } else if (property.equals("APPROVALFULLUSERNAME")) {
        	return "APPROVALU.FULLNAME";
        } else if (property.equals("street")) {
        	return "ADDRESS1.STREET";
        } else if (property.equals("street2")) {
        	return "ADDRESS1.STREET2";
        }  else if (property.equals("zipCode")) {
        	return "ADDRESS1.ZIPCODE";
        } else if (property.equals("city")) {
        	return "ADDRESS1.CITY";
        } else if (property.equals("APPROVEDBYCUSTOMER")) {
        	return "A.APPROVEDBYCUSTOMER";
        } else if(property.equals("INTERNALSHIPPINGDATE")) {
        	return "A.INTERNALSHIPPINGDATE";
        } else if(property.equals("INTERNAL_PO_PRIORITY_CODE")) {
            return "POHOP.PRIORITYCODE";
        } else if(property.equals("INTERNAL_PO_PRIORITY_NUMBER")) {
            return "POHOP.SEQUENCENUMBER";
        } else if(property.equals("fullName")) {
            return "C.FULLNAME";
        } else if(property.equals("FROMSTOCK")) {
            return "A.DELIVERFROM";
        } else if(property.equals("DepotCode")) {
        	return "(select D.CODE from DEPOT D, ROUTE R where D.DEPOT_ID = R.DEPOT_ID and R.ROUTE_ID = A.ROUTE_ID)";
        } else if(property.equals("DEPOTDESC")) {
        	return "(select D.DESCRIPTION from DEPOT D, ROUTE R where D.DEPOT_ID = R.DEPOT_ID and R.ROUTE_ID = A.ROUTE_ID)";
        } else if(property.equals("WEBORDERAPPROVALDATE")) {
        	return "A.WEBORDERAPPROVALDATE";
        } else if(property.equals("webOrderApprovalUser")) {
        	return "A.WEBORDERAPPROVALUSER";
        } else if(property.equals("CHAIN_CODE")) {
			return "(select CH.CODE\n" +
						"\tfrom CHAIN CH, CUSTOMER C\n" +
						"\t\twhere C.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
						"\t\tand C.CHAIN_ID = CH.CHAIN_ID)";
		}
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    private String getSqlForCreatedBy(){
    	return "(case\r\n" + 
    			"  when A.WEBUSER is not null then\r\n" + 
    			"   A.WEBUSER\r\n" + 
    			"  when A.DRIVEREMPLOYEE_ID is not null then\r\n" + 
    			"   (select E.NAME\r\n" + 
    			"      from EMPLOYEE E\r\n" + 
    			"     where A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID)\r\n" + 
    			"  when (select SU.EMPLOYEE_ID\r\n" + 
    			"  from SYSTEMUSER SU, EMPLOYEE E\r\n" + 
    			"  where SU.SYSTEMUSER_ID = A.CREATIONUSER_ID\r\n" + 
    			"   and SU.EMPLOYEE_ID = E.EMPLOYEE_ID) is not null then\r\n" + 
    			"   (select E.NAME\r\n" + 
    			"  from SYSTEMUSER SU, EMPLOYEE E\r\n" + 
    			"  where SU.SYSTEMUSER_ID = A.CREATIONUSER_ID\r\n" + 
    			"   and SU.EMPLOYEE_ID = E.EMPLOYEE_ID)\r\n" + 
    			"  else\r\n" + 
    			"   (select SU.FULLNAME\r\n" + 
    			"      from SYSTEMUSER SU\r\n" + 
    			"     where SU.SYSTEMUSER_ID = A.CREATIONUSER_ID)\r\n" + 
    			"end)";
    }

	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(long purchaseOrderLineID, int ssUpdateEddOnConfirmPO)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2 ||
										ssUpdateEddOnConfirmPO == 3);
		
		String sqlStatement = "with WOLIST as\n" +
		" (select D.WORKORDER_ID\n" +
	    "    from WORKORDERLINE D\r\n" + 
	    "   where D.PURCHASEORDERLINE_ID = ?\n" +
	    "  union\r\n" + 
	    "  select D.WORKORDER_ID\r\n" + 
	    "    from WORKORDERLINE D, WORKORDERLINEPURCHORDLINE WOLPOL\r\n" + 
	    "   where WOLPOL.WORKORDERLINE_ID = D.WORKORDERLINE_ID\r\n" + 
	    "     and WOLPOL.PURCHASEORDERLINE_ID = ?)\r\n" +
	    "select W.WORKORDER_ID,\n" +        
		"       max(WOL.EXPECTEDDATE),\n" +
		"       (select C.PREWASHFORGARMENTS\n" +
		"          from CUSTOMER C\n" +
		"         where C.CUSTOMER_ID = W.CUSTOMER_LINK_ID) CUSTOMERPREWASH\n" +
		"  from WORKORDER W, WOLIST, WORKORDERLINE WOL\n" +
		" where WOLIST.WORKORDER_ID = W.WORKORDER_ID\n" +
		"   and W.WORKORDER_ID = WOL.WORKORDER_ID\n" +
		"   and W.STATUS_ID not in (? ,?)\n" +
		"   and W.CUSTOMER_LINK_ID is not null\n" +
		"   and W.ORIGIN not in (?,?,?)\n" +
		"\t\tand WOL.EXPECTEDDATE <> ?\n" +
		((checkWoDeliverFrom)? " and W.DELIVERFROM = ?\n" : "") +
		" group by W.WORKORDER_ID, W.CUSTOMER_LINK_ID\n";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, purchaseOrderLineID);
			stmt.setLong(index++, purchaseOrderLineID);
			stmt.setLong(index++, appServerCache.getStatusID(
					"WO", "40",
					getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStatusID(
					"WO", "30",
					getSession().getLocale()));
			stmt.setInt(index++, 8);
			stmt.setInt(index++, 9);
			stmt.setInt(index++, 12);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			if (checkWoDeliverFrom){
				if(ssUpdateEddOnConfirmPO == 2){
					stmt.setLong(index++, 2L);
				} else if(ssUpdateEddOnConfirmPO == 3){
					stmt.setLong(index++, 1L);
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (rs.getDate(2) != null) {
					index = 1;
					WorkOrder wo = new WorkOrder();
					wo.setID(rs.getLong(index++));
					wo.setExpectedCompleteDate(rs.getDate(index++));
					int prewash = rs.getInt(index++);
					if (!rs.wasNull()){
						wo.setCustomer(new Customer());
						wo.getCustomer().setPreWashForGarments(prewash);
					}
					workOrders.add(wo);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return workOrders;
	}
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
	
	/**
	 * Sets the availability of all work orders processed in stockrooms managed by the current business unit to 0,
	 * and sets the availability of the lines of the business unit's open work orders to 0.
	 * @throws ServerArchipelException
	 * 
	 */
	public void updateAvailability() throws ServerArchipelException 
	{ 
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
	    int rows = 0;
		try {
			/* cache statusses */				
			long statusIDCancel          = appServerCache.getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted       = appServerCache.getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = appServerCache.getStatusID("WO", "05", getSession().getLocale());
						
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
						
			String sqlStatement = "UPDATE WORKORDER WO "
								+ "SET WO.AVAILABILITY = ?, "
								+ "WO.AVAILABILITYTIMESTAMP = ? "
								+ "WHERE WO.PROCESSINGSTOCKROOM_ID IN (SELECT STOCKROOM_ID FROM STOCKROOM WHERE MANAGEDBYBU_ID = ?) "
								+ " AND WO.AVAILABILITY <> ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 0);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(4, 0);
			
			rows = stmt.executeUpdate();			
			stmt.close(); 
			
		
			sqlStatement = "UPDATE WORKORDERLINE WOL "
					+"SET WOL.AVAILABILITY = 0, "
			+"WOL.AVAILABILITYTIMESTAMP = ? WHERE "		
			+" \tWOL.WORKORDER_ID IN (SELECT WO.WORKORDER_ID FROM WORKORDER WO  "
										+"\t\t\t\t\t\t\t\t\t\t\t\tWHERE WO.BUSINESSUNIT_ID = ? "
										+"\t\t\t\t\t\t\t\t\t\t\t\tAND WO.STATUS_ID NOT IN ("+statusIDCancel+ ", " + statusIDCompleted +", " + statusIDWaitingForApproval + ")"
										+"\t\t\t\t\t\t\t\t\t\t\t) AND WOL.AVAILABILITY <> 0 ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
		
			rows = stmt.executeUpdate();			
			stmt.close(); 					
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {				
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}						
	}
	
	public boolean hasSubstitutes(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantitysubstitute > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;	
	}

	public boolean hasQtyFilled(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityfilled > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean hasQtyReturned(long workOrderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityreturned > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	

	public WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, long productID, long sizeID,
			long finishingMethodID, boolean fixedStockRoom, DTOWoReplacement dto) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long statusID = appServerCache.getStatusID("WO", dto.isWaitingForApproval() ? "05" : "10", getSession().getLocale()); 		
		int replacementWO = 1;
		try {
			replacementWO = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "REPLACEMENTWORKORDER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting REPLACEMENTWORKORDER");			
		}

		try {
			String sqlStatement = "select a.workorder_id "
							 + "from workorder a "
							 + "where a.businessunit_id = ? "
							 + "and a.weareremployment_link_id = ? "
							 + "and a.status_id = ? "
							 + "and a.ordered = 'N' "
							 + "and a.customerowned = ? "
							 + "and a.billtocustomerrelated = ? "
							 + "and a.deliverfrom = ? "
							 + "and a.reasoncode_id = ? "
							 + "and a.orderpriority_id = ? "
							 + "and a.activateReplacementFlag = ? "
							 + (dto.getWorkOrderReferenceNumberID() > 0 ? " and a.woreferencenumber_id = ? " : " and a.woreferencenumber_id is null ")
							 + "and " + ((replacementWO != 4) ? " not " : " ") + " exists (select * " 
							 + "from workorderline b " 
							 + "where b.workorder_id = a.workorder_id " 
							 + "and b.product_link_id = ? "
							 + "and b.sizedefinition_link_id = ? "
							 + "and b.finishingmethod_id = ? "
							 + "and b.reasoncode_id " + ((replacementWO != 4) ? " <> " : " = ") + " ? ) "
							 + ((dto.getStockroomID() != -1L) ? " and a.processingstockroom_id = ? " : "")
							 + (hasCentralStock() ? "and a.fixedstockroom = ? and a.expressorder = ? " : "")
							 + "order by a.workorder_id desc ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, dto.getBusinessUnit() != null ? dto.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, wearerEmploymentID);
			stmt.setLong(index++, statusID);
			stmt.setString(index++, dto.isCustomerOwned() ? "Y" : "N");
			stmt.setString(index++, dto.isCustomerRelated() ? "Y" : "N");
			stmt.setInt(index++, dto.getDeliverFrom());
			stmt.setLong(index++, dto.getReasonCode().getID());
			stmt.setLong(index++, dto.getPriorityID());
			stmt.setInt(index++, dto.getActivateFlag());
			if (dto.getWorkOrderReferenceNumberID() > 0) {
				stmt.setLong(index++, dto.getWorkOrderReferenceNumberID());
			}
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, dto.getReasonCode().getID());
			if (dto.getStockroomID() != -1L)
				stmt.setLong(index++, dto.getStockroomID());
			if (hasCentralStock()) {
				stmt.setString(index++, fixedStockRoom ? "Y" : "N");
				stmt.setString(index++, dto.isExpressOrder() ? "Y" : "N");
			}

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			WorkOrder workorder = new WorkOrder(rs.getLong(1));
			load(workorder);
			return workorder;
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	} 
	
	public void setLinesToInvoiced(List workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

		try {
			if (workOrders == null || workOrders.isEmpty())
				return;
		
		boolean hasWmuSales = systemSettingsAndModulesMgr.hasModule(ABSModules.WMUWEBSALES);		
		
			String sqlStatement = "update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			(hasWmuSales ? ", EXPORTED = (CASE WHEN origin = 6 AND websalesnote = 1 " + 
			             "             THEN 'N' ELSE exported END) " : " ") + 
					 "where WORKORDER_ID = ? and Invoiceheader_Id is null ";

			stmt = con.prepareStatement(sqlStatement);

			for (Iterator it = workOrders.iterator(); it.hasNext();) {
				WorkOrder workOrder = (WorkOrder) it.next();

				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID() > 0 ? getSysUserID() : getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, workOrder.getID());
				stmt.executeUpdate();
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
    /**
     *  Disconnects all uniques from the corresponding cancelled replacement work order; including the <i>buffer</i>
     *  Sets FLAG = DELETED
     */
    public void disconnectCancelReplacementWorkOrder(long workorderID, long workorderlineID, int qtyCancelled) throws ServerArchipelException
    {
    	Flag flag = null;
    	try
    	{
    		flag = appServerCache.getAutoFlag(4);
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    	}
    	if (flag == null)
    		return;
    	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		int counter = 0;
		Set<Long> wearerInventories = new HashSet<Long>();
		
		try
		{
			WorkOrder wo = new WorkOrder( workorderID );
			loadInfo( wo );

			String sqlStatement = "select B.UNIQUEITEM_ID, " +
			                      "\t\t\t\tA.WEARERINVENTORY_ID " +
			                      "\t from UNIQUEITEMNONPOOL A, " +
			                      "\t\t\t\tUNIQUEITEMFLAG B, " +
			                      "\t\t\t\tWORKORDER C, " +
			                      "\t\t\t\tWORKORDERLINE D " +
			                      "\twhere C.WORKORDER_ID = ? " +
			                      "\t\tand C.WORKORDER_ID = D.WORKORDER_ID " +
												(workorderlineID > 0 ? " and D.WORKORDERLINE_ID = "+" " +workorderlineID : "") +
			                      "\t\tand A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID " +
			                      "\t\tand A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
			                      "\t\tand B.FLAG_ID = ? " +
			                      ( wo.isReplacement() ? " and B.STARTDATE = ? " : " " ) +
			                      "order by B.STARTDATE desc ";

			String sqlStatement2 = "update UNIQUEITEMNONPOOL " +
			                       "\t\tset REPLACEMENTWORKORDERLINE_ID = null, " +
			                       "\t\t\t\tSYSTEMUSER_ID = ?, " +
			                       "\t\t\t\tTIMESTAMP = ? "+
			                       "\twhere UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt.setLong( 1, workorderID );
			stmt.setLong( 2, flag.getID() );
			if ( wo.isReplacement() )
			{
				stmt.setDate( 3, ABSDateUtils.getABSMaxDate());
			}
			rs = stmt.executeQuery();

			if ( wo.isReplacement() ) { qtyCancelled = 0; } // canceled all for replacement work orders

			while ( rs.next() && (( qtyCancelled > 0 && counter < qtyCancelled ) || qtyCancelled == 0) )
			{
				long uniqueItemID = rs.getLong( 1 );
				long wearerInventoryID = rs.getLong( 2 );
				wearerInventories.add( wearerInventoryID );
				stmt2.setLong( 1, getSysUserID() );
				stmt2.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
				stmt2.setLong( 3, uniqueItemID );
				stmt2.executeUpdate();
				
				UniqueItemFlag uif = new UniqueItemFlag( flag.getID() );
				uif.setDbFlag( 'D' );
				ArrayList flags = new ArrayList();
				flags.add( uif );
				genericStoreAll( uniqueItemID, flags );

				counter++;
			}

			stmt.close();
			stmt2.close();

			sqlStatement = "select A.NONUNIQUEITEM_ID, " +
			                      "\t\t\t\tA.WEARERINVENTORY_ID " +
			                      "\t from NONUNIQUEITEM A, " +
			                      "\t\t\t\tWORKORDER C, " +
			                      "\t\t\t\tWORKORDERLINE D " +
			                      "where C.WORKORDER_ID = ? " +
			                      "\t and C.WORKORDER_ID = D.WORKORDER_ID " +
													(workorderlineID > 0 ? " and D.WORKORDERLINE_ID = "+workorderlineID : "")  +										
			                      "\t and A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID " +
			                      "\t and A.FLAG_ID = ? " +
			                      "order by A.FLAGSTARTDATE desc";


			sqlStatement2 = "update NONUNIQUEITEM " +
			                       "   set REPLACEMENTWORKORDERLINE_ID = null, "       +
			                       "       FLAG_ID                     = null, "       +
			                       "       FLAGSTARTDATE               = null, "       +
			                       "       SYSTEMUSER_ID               = ?, "          +
			                       "       TIMESTAMP                   = ? "           +
			                       " where NONUNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement( sqlStatement );
			stmt2 = con.prepareStatement( sqlStatement2 );
			stmt.setLong( 1, workorderID );
			stmt.setLong( 2, flag.getID() );
			rs = stmt.executeQuery();
			while ( rs.next() && (( qtyCancelled > 0 && counter < qtyCancelled ) || qtyCancelled == 0) )
			{
				long nonUniqueItemID = rs.getLong( 1 );
				long wearerInventoryID = rs.getLong( 2 );
				wearerInventories.add( wearerInventoryID );
				stmt2.setLong( 1, getSysUserID() );
				stmt2.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
				stmt2.setLong( 3, nonUniqueItemID );
				stmt2.executeUpdate();
				counter++;
			}

			stmt.close();
			stmt2.close();

			/*
			 * UPDATE THE WEARER INVENTORY IF MAXINVENTORY < CIRCINVENTORY
			 */
			if ( !wearerInventories.isEmpty() )
			{
				StringBuffer inClause = new StringBuffer();
				boolean first = true;
				for ( Long wearerInventoryID : wearerInventories )
				{
					if ( !first ) { inClause.append( ", " ); }
					else          { first = false; }

					inClause.append( wearerInventoryID );
				}
				if ( inClause.length() > 0 )
				{
					String sqlStatement3 = "update WEARERINVENTORY " +
					                       "\t\tset MAXINVENTORY = CIRCINVENTORY, " +
					                       "\t\t\t\tSYSTEMUSER_ID = ?, " +
					                       "\t\t\t\tTIMESTAMP     = ? " +
					                       "\twhere WEARERINVENTORY_ID in ( "+inClause+" ) " +
					                       "\t  and MAXINVENTORY < CIRCINVENTORY ";
					stmt3 = con.prepareStatement( sqlStatement3 );
					stmt3.setLong( 1, getSysUserID() );
					stmt3.setTimestamp( 2, Timestamp.valueOf(LocalDateTime.now()) );
					stmt3.executeUpdate();
					stmt3.close();
				}
			}
		}
		catch (Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
		}
		finally
		{
			DbUtils.close( rs, stmt );
			DbUtils.close( stmt2 );
			DbUtils.close( stmt3 );
		}
	}
	
    /**
	 * Returns true if an open work order line exists for the wearer employment, product, size definition
	 * and finishing method of the given wearer inventory, ignoring completed and cancelled work orders.
	 * @param wi
	 * @return true if such a work order line exists
	 * @throws ServerArchipelException
	 */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException 
	{
		return existsWorkOrderLine(wi, true);
	}		
		
	public boolean existsWorkOrderLine(WearerInventory wi, boolean checkWorkOrderStatus) throws ServerArchipelException 
	{
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
				
		try {
			sqlStatement = "select 1\n"
						+"  from workorderline wol\n"
						+" where wol.product_link_id = ?\n"
						+"   and wol.sizedefinition_link_id = ?\n"
						+"   and wol.finishingmethod_id = ?\n"
						+"   and ((wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) > 0)\n"
						+"   and wol.workorder_id in \n"
						+"       (select wo.workorder_id\n"
						+"          from workorder wo\n"
						+"         where wo.weareremployment_link_id = ?\n";

		if(checkWorkOrderStatus)	{
		sqlStatement += 
			  "           and wo.status_id not in\n"
			 +"               (select s.status_id\n"
			 +"                  from status s\n"
			 +"                 where s.statustype = 'WO'\n"
			 +"                   and s.code in (?, ?)))";
		}
		else {
			sqlStatement += ")";
		}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wi.getProduct().getID());
			stmt.setLong(2, wi.getSizeDefinition().getID());
			stmt.setLong(3, wi.getFinishingMethod().getID());
			stmt.setLong(4, wi.getWearerEmployment().getID());

			if(checkWorkOrderStatus) {
				stmt.setString(5, "30");
				stmt.setString(6, "40");
			}
			rs = stmt.executeQuery();			
			if (!rs.next()) {
				return false;
			} else {				
				return true;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}
	    finally {			
			DbUtils.close(rs, stmt);
		}
	}		
	
	
	public ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select DISTINCT W.WORKORDERNUMBER "
				+ "from WORKORDERLINE WL, WORKORDER W, STATUS ,  WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, "
				+ " SIZEDEFINITION_LINK S_L, SIZEDEFINITION S, PRODUCT_LINK P_L, PRODUCT P "
				+ "where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and "
				+ " WE.WEAREREMPLOYMENT_ID = ? and P_L.PRODUCT_ID = P.PRODUCT_ID and "
				+  " WL.WORKORDER_ID = W.WORKORDER_ID and WL.PRODUCT_LINK_ID = P_L.PRODUCT_LINK_ID "
				+ "and P.PRODUCT_ID = ? and WL.SIZEDEFINITION_LINK_ID = S_L.SIZEDEFINITION_LINK_ID "
				+ "and S_L.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and S.SIZEDEFINITION_ID = ? and ";
			if(finishingMethodID != -1) 
				sqlStatement += "WL.FINISHINGMETHOD_ID = ? and ";
			sqlStatement += "W.STATUS_ID = STATUS.STATUS_ID "     
				+   "and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('10','15','20','25') and " 
				+" (WL.QUANTITYORDERED - WL.QUANTITYFILLED - WL.QUANTITYCANCELLED) > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			if(finishingMethodID != -1) 
				stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();			
			al = new ArrayList(rs.getFetchSize());

			while(rs.next()) {				
				al.add(rs.getLong(1));
			}
			
			return al;
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	
	
	public long getStatusID(long workOrderID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select STATUS_ID from WORKORDER where WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return -1;
	}

	public long findWOByNumberForAxapta(long woNumber, String plantCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			stmt = con.prepareStatement(
					"select workorder_id " +
					"	from workorder wo, businessunit b, plant p " +
					"	where wo.businessunit_id = b.businessunit_id and " +
					"				b.plant_id = p.plant_id and " +
					"				wo.workordernumber = ? and p.code = ?");
			
			stmt.setLong(1, woNumber);
			stmt.setString(2, plantCode);

			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				// no row found
				throw new SQLException("", "", 1403);
			}

			long id = rs.getLong(1);
			
			if (rs.next()) {
				// more than one row found
				throw new SQLException("", "", 1422);
			}
			
			return id;

		} catch (Exception e) {
			if (e instanceof SQLException && ((SQLException)e).getErrorCode() == 1403) {
				return -1;
			} else if (e instanceof SQLException && ((SQLException)e).getErrorCode() == 1422) {
				return -999;
			} else {
				ExceptionHandlerServer.handle(e);
				return 0;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long findWOByNumberAndBusinessUnit(long woNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long id = -1;
		
		try {
			stmt = con.prepareStatement(
					"SELECT T.WORKORDER_ID FROM WORKORDER T \n"	+
					"WHERE T.WORKORDERNUMBER = ? AND T.BUSINESSUNIT_ID = ?");
			
			stmt.setLong(1, woNumber);
			stmt.setLong(2, businessUnitID);

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				id = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			id = -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return id;
	}

	public ArrayList getWorkOrderInfoToExportToAxapta(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList woInfo = null;
		ArrayList woLines = null;
		
		boolean first = true;
		
		try {
			String sqlStatement = 
					"select wo.workordernumber,  plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, " +
					"				(select pd.code " +
					"					from weareremployment we, distributionpoint dip, department dep, plantdepartment pd " +
					"					where wo.weareremployment_link_id = we.weareremployment_id and " +
					"								we.distributionpoint_id = dip.distributionpoint_id and " +
					"								dip.department_id = dep.department_id and " +
					"								dep.plantdepartment_id = pd.plantdepartment_id " +
					"				union  " +
					"				select pd.code " +
					"					from distributionpoint dip, department dep, plantdepartment pd " +
					"					where wo.distributionpoint_link_id = dip.distributionpoint_id and " +
					"								dip.department_id = dep.department_id and " +
					"								dep.plantdepartment_id = pd.plantdepartment_id) PlantDepDepartemnt,  " +
					"				pd.code PlantDepCustomer, p.code, s.code, "  +
					"       coalesce((select m.code " +
					"					from workorderlinemodification wolm, modification m  " +
					"					where wolm.modification_id = m.modification_id and " +
					"								wolm.sequencenumber = 3 and " +
					"								wol.workorderline_id = wolm.workorderline_id), '0'), " +
					"				sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) " +
					"	from workorder wo left outer join (customer c left outer join plantdepartment pd  " +
					"																														on c.plantdepartment_id = pd.plantdepartment_id) " +
					"																														on wo.customer_link_id = c.customer_id  " +
					"										left outer join route r on wo.route_id = r.route_id " +
					"                  left outer join serviceteam sv on sv.serviceteam_id = c.serviceteam_id,  " + 
					"				workorderline wol, businessunit b, plant, product p, sizedefinition s, reasoncode rc " +
					"	where wo.workorder_id = wol.workorder_id and " +
					"				wo.businessunit_id = b.businessunit_id and " +
					"				b.plant_id = plant.plant_id and " +
					"				wol.product_link_id = p.product_id and " +
					"				wol.sizedefinition_link_id = s.sizedefinition_id and " +
					"				wol.reasoncode_id = rc.reasoncode_id and " +
					"				wo.workorder_id = ? " +
					"	group by wo.workordernumber, plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, pd.code, " +
					"				p.code, s.code, wol.workorderline_id, wo.weareremployment_link_id, wo.distributionpoint_link_id " +
					" order by p.code, s.code "  ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			
			rs = stmt.executeQuery();
			
			woInfo = new ArrayList(9);
			
			while (rs.next()) {
				
				if (first) {
					
					first = false;
					
					woInfo.add(0, String.valueOf(rs.getLong(1)));
					woInfo.add(1, rs.getString(2));
					woInfo.add(2, rs.getString(3));
					long customerNo = rs.getLong(4);
					if (rs.wasNull()) {
						woInfo.add(3, "");
						woInfo.add(4, "");
					} else {
						woInfo.add(3, String.valueOf(customerNo));
						woInfo.add(4, rs.getString(5));
					}
					long routeNo = rs.getLong(6);
					if (rs.wasNull()) {
						woInfo.add(5, "");
					} else {
						woInfo.add(5, String.valueOf(routeNo));
					}
					
					String serviceTeamCode = rs.getString(7);
					if (rs.wasNull()) {
						woInfo.add(6, "");
					} else {
						woInfo.add(6, serviceTeamCode);
					}
					
					String plantDep = rs.getString(8);
					if (rs.wasNull()) {
						plantDep = rs.getString(9);
						if (rs.wasNull()) {
							plantDep = "";
						}
					}
					
					woInfo.add(7, plantDep);
					
					woLines = new ArrayList();
					woInfo.add(8, woLines);
				}
				
				ArrayList woLineInfo = new ArrayList(4);
				woLineInfo.add(0, rs.getString(10));
				woLineInfo.add(1, rs.getString(11));
				woLineInfo.add(2, rs.getString(12));
				woLineInfo.add(3, String.valueOf(rs.getInt(13)));
				
				woLines.add(woLineInfo);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return woInfo;
	}

	public void updateWorkOrderAfterExportToAxapta(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement(
					"update workorder  " +
					"set exported = ?, exportdate = ?, systemuser_id = ?, timestamp = ? " +
					(wo.getDeliverFrom() == 2 ? ", deliverfrom = ? " : "") +
					" where workorder_id = ?");
			
			int i=1;
			stmt.setString(i++, "Y");
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			
			if (wo.getDeliverFrom() == 2) {
				stmt.setLong(i++, 1);
			}
			stmt.setLong(i++, wo.getID());
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt); } catch (Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
	}	
	
	public void fillPlantDepartment(Department dep) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select B.CODE,B.DESCRIPTION from DEPARTMENT A, PLANTDEPARTMENT B where A.DEPARTMENT_ID = ? " +
			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dep.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				dep.setPlantDepartment(new PlantDepartment());
				dep.getPlantDepartment().setCode(rs.getString(1));
				dep.getPlantDepartment().setDescription(rs.getString(2));
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public void fillPlantDepartment(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select B.CODE,B.DESCRIPTION from CUSTOMER A, PLANTDEPARTMENT B where A.CUSTOMER_ID = ? " +
			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				cust.setPlantDepartment(new PlantDepartment());
				cust.getPlantDepartment().setCode(rs.getString(1));
				cust.getPlantDepartment().setDescription(rs.getString(2));
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @param expectedCompletedDate if null then do not update
	 */
	public int updateWorkOrderFromAxapta(long woID, String woAxaptaVKONr, Date slaDeliveryDate,
			Date expectedCompletedDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rows = 0;
		
		try {
			stmt = con.prepareStatement(
					"update workorder  " +
					"set axaptavkonr = ?, sladeliverydate = ?, " +
					(expectedCompletedDate != null ? "expectedcompletedate = ?, " : "") +
					"     systemuser_id = ?, timestamp = ?  " +
					"where workorder_id = ?");
			
			int i=1;
			stmt.setString(i++, woAxaptaVKONr);
			stmt.setDate(i++, slaDeliveryDate);
			if (expectedCompletedDate != null) {
				stmt.setDate(i++, expectedCompletedDate);
			}
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, woID);
			rows = stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt); } catch (Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
		
		return rows;
	}	

	/**
	 * Returns the numbers of the wearer's work orders that hold the given item and are neither completed nor cancelled.
	 */
	public ArrayList getOutstandingWO(
			long wempID, long productID, long sizeDefinitionID, long finMethodID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String statusInClause = "" + appServerCache.getStatusID("WO",
					"30", getSession().getLocale());
			
			statusInClause = statusInClause + "," +
					appServerCache.getStatusID("WO",
							"40", getSession().getLocale());
			
			String sqlStatement = "select wo.workordernumber from workorder wo, workorderline wol " +
					"where wo.weareremployment_link_id = ? and wo.workorder_id = wol.workorder_id " +
					"and wol.product_link_id = ? and wol.sizedefinition_link_id = ? and ";
			
			if (finMethodID != -1) {
				sqlStatement = sqlStatement + "wol.finishingmethod_id = ? and ";
			}
			
			sqlStatement = sqlStatement + 
					"wo.status_id not in (" + statusInClause + ")";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wempID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			if (finMethodID != -1) {
				stmt.setLong(4, finMethodID);
			}
			rs = stmt.executeQuery();

			ArrayList result = new ArrayList();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	

	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					"select pd.plantdepartment_id from plantdepartment pd, businessunit bu " +
					"where pd.plant_id = bu.plant_id " +
					"      and bu.businessunit_id = ? " +
					"      and pd.UseOnInternetWorkOrder = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, businessUnitID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return new PlantDepartment(rs.getLong(1));
			}
			
			DbUtils.close(rs, stmt);
			
			sqlStatement = 
					"select pd.plantdepartment_id from workstation ws, plantdepartment pd, businessunit bu " +
					"where ws.workstation_id = ? " +
					"      and ws.plantdepartment_id = pd.plantdepartment_id " +
					"      and pd.plant_id = bu.plant_id " +
					"      and bu.businessunit_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, workstationID);
			stmt.setLong(idx++, businessUnitID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return new PlantDepartment(rs.getLong(1));
			}
			
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Loads the reason code, replacement flag, rent start and inventory trigger of a work order.
	 */
	public WorkOrder getMinimumInfoForReplacement(long woID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;
		
		try {
			String sqlStatement = 
					"select wo.reasoncode_id, wo.activatereplacementflag, wo.startrentfrom, " + 
					"       rc.inventorytrigger from workorder wo, reasoncode rc " +
					"where wo.workorder_id = ? " +
					"      and wo.reasoncode_id = rc.reasoncode_id";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				wo = new WorkOrder(woID);
				wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wo.setActivateReplacementFlag(rs.getInt(idx++));
				wo.setStartRentFrom(rs.getInt(idx++));
				wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return wo;
	}	

	public void updateRouteForMovedRouteStop(
			long fromRouteID, long toRouteID, long customerID, Date startDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			
			String sqlStatement = 
					" update workorder " + 
					"   set route_id = ?, systemuser_id = ?, timestamp = ? " +
					" where status_id not in (?, ?) "  +
					"   and route_id = ? " +
					"   and customer_link_id = ? " +
					"   and neededdate >= ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, toRouteID);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, appServerCache.getStatusID("WO",
					"30", getSession().getLocale()));
			stmt.setLong(i++, appServerCache.getStatusID("WO",
					"40", getSession().getLocale()));
			stmt.setLong(i++, fromRouteID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, startDate);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt); } catch (Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
	}	

	/**
	 * @return true if there is at least one open WO
	 */
	public boolean existsOpenWorkOrdersForEmployment(long wearerEmploymentID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					"select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n" + 
					" from workorder wo, status s, workorderline wol, reasoncode rc \n" + 
					" where wo.workorder_id = wol.workorder_id \n" + 
					"       and wo.status_id = s.status_id \n" + 
					"       and s.code <> ? and s.code <> ? \n" +
					"       and wo.weareremployment_link_id = ? \n" +
					"       and wol.reasoncode_id = rc.reasoncode_id \n " ;
					
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setString(idx++, "40");
			stmt.setString(idx++, "30");
			stmt.setLong(idx++, wearerEmploymentID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getDouble(1) > 0;
			}
			
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}	
	

	public boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long woCancelledStatusID = appServerCache.getStatusID(
				"WO", "40",
				Locale.getDefault());
		
		long woCompletedStatusID = appServerCache.getStatusID(
				"WO", "30",
				Locale.getDefault());
		
		try {
			String sqlStatement = getSQLSelectForOpenWorkOrders() +
					"      and rc.inventorytrigger != ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, woCancelledStatusID);
			stmt.setLong(idx++, woCompletedStatusID);
			stmt.setLong(idx++, wearerEmploymentID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethID);
			stmt.setInt(idx++, 5); 

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getDouble(1) > 0;
			}
			
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
 
  public ArrayList getAllWorkOrdersForMoveUniqueItems(long destEmploymentID, long productID, long sizeID, long destFinMethodID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();

    try
    {
      String sqlStatement = 
      "select wo.workorder_id, wol.workorderline_id, wol.quantityordered - wol.quantityfilled - wol.quantitycancelled, wo.processingstockroom_id  \n" +
      " from workorder wo, status s, workorderline wol \n" +
      " where wo.workorder_id = wol.workorder_id \n" +
      "       and wo.status_id = s.status_id \n" +
      "       and s.code <> ? and s.code <> ? \n" +
      "       and wo.weareremployment_link_id = ? \n" +
      "       and wol.product_link_id = ? \n" +
      "       and wol.sizedefinition_link_id = ? \n" +
      "       and wol.finishingmethod_id = ? \n" +
      "       and wol.quantityordered - wol.quantityfilled - wol.quantitycancelled > 0 \n" +
      "       and not exists( \n" +
      "           select ui.uniqueitem_id from uniqueitemnonpool ui where ui.replacementworkorderline_id = wol.workorderline_id \n" +
      "       ) \n" +
      "       and not exists( \n" +
      "           select nui.nonuniqueitem_id from nonuniqueitem nui where nui.replacementworkorderline_id = wol.workorderline_id \n" +
      "       ) \n" +
      " order by wo.workorder_id, wol.workorderline_id ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setString(idx++, "40");
      stmt.setString(idx++, "30");
      stmt.setLong(idx++, destEmploymentID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, destFinMethodID);
      rs = stmt.executeQuery();

      WorkOrder wo = null;
      WorkOrderLine wol = null;
      long prevWOID = -1;

      while(rs.next())
      {
        idx = 1;
        long id = rs.getLong(idx++);
        if(id != prevWOID)
        {
          prevWOID = id;
          wo = new WorkOrder(id);
        }

        wol = new WorkOrderLine(rs.getLong(idx++));
        wol.setQuantityPendingOrder(rs.getInt(idx++));

        long srID = rs.getLong(idx++);

        if(wo != null)
        {
          if(!rs.wasNull())
          {
            wo.setProcessingStockRoom(new StockRoom(srID));
            genericLoadInfo(wo.getProcessingStockRoom());
          }
          else
            wo.setProcessingStockRoom(null);
          wol.setWorkOrder(wo);
        }
        result.add(wol);
    }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return result;
  }


  public boolean existsMultipleWorkOrdersInProgress(long workOrderID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement = "select count(*), " +
      "      sum(DECODE(WOL.PRODUCT_LINK_ID, " +
      "                 (select WI.PRODUCT_ID " +
      "                    from WEARERINVENTORY WI " +
      "                   where WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID), " +
      "                 1, " +
      "                 0)), " +
      "      sum(DECODE(WOL.SIZEDEFINITION_LINK_ID, " +
      "                 (select WI.SIZEDEFINITION_ID " +
      "                    from WEARERINVENTORY WI " +
      "                   where WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID), " +
      "                 1, " +
      "                 0)) " +
      " from WORKORDER WO " +
      " join WORKORDERLINE WOL " +
      "   on WO.WORKORDER_ID = WOL.WORKORDER_ID " +
      " join STATUS S " +
      "   on WO.STATUS_ID = S.STATUS_ID " +
      "where S.CODE != ? " +
      "  and S.CODE != ? " +
      "  and (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) < WOL.QUANTITYORDERED " +
      "  and WO.WORKORDER_ID in " +
      "      (select WO.WORKORDER_ID " +
      "         from WORKORDER WO " +
      "         join WORKORDERLINE WOL " +
      "           on WO.WORKORDER_ID = WOL.WORKORDER_ID " +
      "          and WOL.OLDWEARERINVENTORY_ID = " +
      "              (select WOL.OLDWEARERINVENTORY_ID " +
      "                 from WORKORDER WO " +
      "                 join WORKORDERLINE WOL " +
      "                   on WO.WORKORDER_ID = WOL.WORKORDER_ID " +
      "                where WO.WORKORDER_ID = ? and rownum = 1))";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, "30");
      stmt.setString(index++, "40");
      stmt.setLong(index, workOrderID);

      rs = stmt.executeQuery();
      if(!rs.next())
        return false;
      else
      {
        // has more than 1 workorder In Progress  (not closed or completed) and at least 1 has either product or size different for the same wearerinventory.
        return rs.getInt(1) > 1 && (rs.getInt(2) > 0 || rs.getInt(3) > 0);
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }




  public boolean isIncreasedOfMaxInventoryWO(long workOrderID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
      "select 1 " +
      " from WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI " +
      "where WO.WORKORDER_ID = ? " +
      "  and WOL.WORKORDER_ID = WO.WORKORDER_ID " +
      "  and WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID " +
      "  and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID " +
      "  and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID " +
      "  and WO.REPLACEMENT = 'N' " +
      "  and WO.ORIGIN = ? " +
      "  and WOL.QUANTITYORDERED < WI.MAXINVENTORY " +
      "  and ROWNUM < 2";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setInt(idx++, 1);

      rs = stmt.executeQuery();
      return rs.next();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  
  
  public ArrayList getWorkOrdersForLindstromPoC(long custID, long wearerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtWearer = null;
    PreparedStatement stmtWO = null;
    PreparedStatement stmtWOL = null;
    ResultSet rsWearer = null;
    ResultSet rsWO = null;
    ResultSet rsWOL = null;
    ArrayList listWearerEmp = null;
    try
    {
      //Wearer, WearerEmploymet, WorkOrderLine, WorkOrder
      
      String sqlStatementWearer =
      "select  \n" +
      "   w.wearer_id, wel.weareremployment_link_id, \n" +
      "   w.wearernumber, w.fullname, w.firstname, d.departmentnumber ,\n" +
      "   dp.distributionpointnumber, wf.wearerfunction_id, wf.code, lo.locker_id, lo.locker,   lo.bank, ga.garmentdispenser_id, ga.code  \n" +
      "from   wearer w, weareremployment we      \n" +
      "      left outer join locker lo on we.locker_id=lo.locker_id \n" +
      "      left outer join garmentdispenser ga on ga.garmentdispenser_id = we.garmentdispenser_id       \n" +
      "      left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n" +
      "    , weareremployment_link wel,  distributionpoint dp, department d \n" +
      "where\n" +
      "     we.wearer_id = w.wearer_id and wel.weareremployment_id = we.weareremployment_id      \n" +
      "     and we.distributionpoint_id = dp.distributionpoint_id and d.department_id = dp.department_id \n" +
      "     and d.customer_id = w.customer_id \n" +
      "     and  w.customer_id =? ";
      
      if(wearerID != -1){
          sqlStatementWearer = sqlStatementWearer + " and w.wearer_id = ? ";
      }
      else{
          sqlStatementWearer = sqlStatementWearer + " order by w.wearernumber";
      }
      
      String sqlStatementWO =
      " select wok.workorder_id, wok.workordernumber, wok.requestdate OrderDate,"
      +"          wok.referencenumber, wok.remark OrderRemark, \n"
      +"          wok.neededdate DeliveryDate,wok.expectedcompletedate ScheduledDelivery , \n"
      +"            st.status_id, st.code           \n"
      + "        from workorder wok, status st , customer_link cl, customer c \n"
      + "        where  \n"
      + "          wok.status_id = st.status_id and st.statustype = 'WO' and st.code <> '30' and st.code <> '40' and\n"
      + "          cl.customer_link_id = wok.customer_link_id and\n"
      + "          c.customer_id = cl.customer_id and \n"
      + "          c.customer_id = ? and  wok.weareremployment_link_id = ? \n"
      + "         order by wok.workordernumber  ";
      
      //this is the select statement
      stmtWO = con.prepareStatement(sqlStatementWO);
      //this is the 1st parameter
      stmtWO.setLong(1, custID);
      
      stmtWOL = con.prepareStatement("  select wokli.workorderline_id,\n"
      + "   prdlk.code ProdNr,     \n"
      + "  finishingmethod.code FinMethCode, szlk.code SizeCode, \n"
      + " ( wokli.quantityordered-wokli.quantitycancelled ) qOrder, wokli.quantityfilled qDone,\n"
      + " ( wokli.quantityordered-wokli.quantityfilled-wokli.quantitycancelled) qOpen  \n"
      + " from\n"
      + "  workorderline wokli   \n"
      + "    left outer join finishingmethod on wokli.finishingmethod_id = finishingmethod.finishingmethod_id\n"
      + "    left outer join sizedefinition_link szlk on wokli.sizedefinition_link_id = szlk.sizedefinition_link_id\n"
      + "    left outer join product_link prdlk on wokli.product_link_id = prdlk.product_link_id where wokli.workorder_id = ? \n");
      
      //this is the select statement
      stmtWearer = con.prepareStatement(sqlStatementWearer);
      //this is the 1st parameter
      stmtWearer.setLong(1, custID);

      if(wearerID != -1){
          stmtWearer.setLong(2, wearerID);
      }
      rsWearer = stmtWearer.executeQuery();
      listWearerEmp = new ArrayList(rsWearer.getFetchSize());
      while(rsWearer.next()){
          WearerEmployment we = new WearerEmployment(rsWearer.getLong(2));
          Wearer wearer = new Wearer(rsWearer.getLong(1));
          //read wearer details
          wearer.setWearerNumber(rsWearer.getLong(3));
          wearer.setFullName(rsWearer.getString(4));
          wearer.setFirstName(rsWearer.getString(5));
          //read wearer employment details
          we.setDistributionPoint(new DistributionPoint());
          we.getDistributionPoint().setDistributionPointNumber(rsWearer.getLong(7));
          we.getDistributionPoint().setDepartment(new Department());
          we.getDistributionPoint().getDepartment().setNumber(rsWearer.getLong(6));
          
          long id8 = rsWearer.getLong(8);
          if(!rsWearer.wasNull()){
              we.setWearerFunction(new WearerFunction(id8));
              we.getWearerFunction().setCode(rsWearer.getString(9));
          }
          
          long id10 = rsWearer.getLong(10);
          if(!rsWearer.wasNull()){
              we.setLocker(new Locker(id10));
              we.getLocker().setLocker(rsWearer.getString(11));
              we.getLocker().setBank(rsWearer.getString(12));
          }
          
          long id13 = rsWearer.getLong(13);
          if(!rsWearer.wasNull()){
              we.setGarmentDispenser(new GarmentDispenser(id13));
              we.getGarmentDispenser().setCode(rsWearer.getString(14));
          }
          
          we.setWearer(wearer);
          
          // read work order details
          stmtWO.setLong(2, we.getID());
          if(rsWO != null) rsWO.close();
          rsWO = stmtWO.executeQuery();

          ArrayList woList = new ArrayList();
          
          while(rsWO.next())
          {
              WorkOrder wo = new WorkOrder(rsWO.getLong(1));
              wo.setWorkOrderNumber(rsWO.getLong(2));
              wo.setRequestDate(rsWO.getDate(3));
              wo.setReferenceNumber(rsWO.getString(4));
              wo.setRemark(rsWO.getString(5));
              wo.setNeededDate(rsWO.getDate(6));
              wo.setExpectedCompleteDate(rsWO.getDate(7));            
              
              Status s = new Status(rsWO.getLong(8));
              s.setCode(rsWO.getString(9));
              wo.setStatus(s);
              // read work order lines
              stmtWOL.setLong(1, wo.getID());
              if(rsWOL != null) rsWOL.close();
              rsWOL = stmtWOL.executeQuery();

              wo.setAllWorkOrderLines(null);
              ArrayList woLinesList = new ArrayList();
              while(rsWOL.next()){
                  WorkOrderLine wol = new WorkOrderLine(rsWOL.getLong(1));
                  wol.setProduct(new Product());
                  wol.getProduct().setCode(rsWOL.getString(2));
                  // read product influence
                  wol.setFinishingMethod(new FinishingMethod());
                  wol.getFinishingMethod().setCode(rsWOL.getString(3));
                  wol.setSizeDefinition(new SizeDefinition());
                  wol.getSizeDefinition().setCode(rsWOL.getString(4));
                  //read qty ordered, filled and currently open
                  wol.setQuantityOrdered(rsWOL.getInt(5));
                  wol.setQuantityFilled(rsWOL.getInt(6));
                  wol.setQuantityReturned(rsWOL.getInt(7));
                  woLinesList.add(wol);
              }
              wo.setAllWorkOrderLines(woLinesList);            
              woList.add(wo);
          }
          
          if(woList != null && !woList.isEmpty()){
              we.setWorkOrderList(woList);
          }
          if(we.getWorkOrderList()!= null && !we.getWorkOrderList().isEmpty()){
              listWearerEmp.add(we);
          }
        }
      
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        if(rsWO != null) rsWO.close();
        if(stmtWO != null) stmtWO.close();
        if(rsWearer != null) rsWearer.close();
        if(stmtWearer != null) stmtWearer.close();
        if(rsWOL != null) rsWOL.close();
        if(stmtWOL != null) stmtWOL.close();
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return listWearerEmp;
  }


  public int confirmWorkOrderForPickListLine(long pickListID, int pickListOrigin) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int noOfRecs = 0;


    try
    {
      long statusMOProgress = appServerCache.getStatusID("MO", "20", getSession().getLocale());
      long statusWOPicked = appServerCache.getStatusID("WO", "15", getSession().getLocale());
      long statusWO = statusWOPicked;

      String sqlStatement =
        "UPDATE WORKORDER\n" +
        "   SET WORKORDER.WORKORDERPICKED = 'Y', " +
        "       WORKORDER.SYSTEMUSER_ID   = ?, " +
        "       WORKORDER.TIMESTAMP       = ?, " +
        "       WORKORDER.STATUS_ID = DECODE (ORIGIN, 10, " + statusMOProgress + ", " + statusWO + ") WHERE WORKORDER.WORKORDER_ID IN " +
        " (" +
        "      (SELECT DISTINCT WO.WORKORDER_ID " +
        "          FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL, WORKORDER WO " +
        "          WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
        "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
        "          AND PLL.PICKLIST_ID = ? " +
        "           AND UPPER(PLO.BASELINETABLE) = UPPER(?) " +
        "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
        "           AND PLO.BASELINETYPE = WO.ORIGIN " +
        "       ) " +
        " UNION " +
        "       (SELECT DISTINCT WO.WORKORDER_ID " +
        "          FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO " +
        "          WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID " +
        "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
        "          AND PLLAS.PICKLIST_ID = ? " +
        "           AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) " +
        "           AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
        "           AND PLOAS.BASELINETYPE = WO.ORIGIN " +
        "         ) " +
        "     ) ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

      stmt.setLong(idx++, pickListID);
      stmt.setString(idx++, "WORKORDERLINE");

      stmt.setLong(idx++, pickListID);
      stmt.setString(idx++, "WORKORDERLINE");

      noOfRecs = stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }

    return noOfRecs;
  }

  public ArrayList getLinesForSalesNoteConfirmMountingOrder(long workOrderID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList data = new ArrayList();

    try
    {
      String sqlStatement =
      "SELECT L.WORKORDERLINE_ID, L.PRODUCT_LINK_ID, L.SIZEDEFINITION_LINK_ID, L.REQUESTEDGRADE_ID, L.REASONCODE_ID, \n" +
      "       L.QUANTITYMOUNTED, L.SALESITEM, L.SALESPRICE, L.STARTSERVICE, L.TOBEMOUNTED, L.QUANTITYFIRSTDELIVERY, \n" +
      "       L.FINISHINGMETHOD_ID, L.QUANTITYORDERED, L.SALESEMPLOYEE1_ID, L.SALESEMPLOYEE2_ID, L.rentalqtyadjustment_id \n" +
      "FROM WORKORDERLINE L \n" +
      "WHERE L.WORKORDER_ID = ? \n" +
      "      AND L.SALESITEM = 'Y' ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, workOrderID);

      rs = stmt.executeQuery();
      WorkOrderLine wol = null;

      while(rs.next())
      {
        idx = 1;
        wol = new WorkOrderLine(rs.getLong(idx++));

        wol.setProduct(new Product(rs.getLong(idx++)));
        wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
        wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        wol.setQtyMounted(rs.getInt(idx++));
        wol.setSalesItem("Y".equals(rs.getString(idx++)));
        wol.setSalesPrice(rs.getDouble(idx++));
        wol.setStartService("Y".equals(rs.getString(idx++)));
        wol.setToBeMounted("Y".equals(rs.getString(idx++)));
        wol.setQtyFirstDelivery(rs.getInt(idx++));

        wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

        wol.setQuantityOrdered(rs.getInt(idx++));

        long id;
        id = rs.getLong(idx++);
        if (!rs.wasNull())
          wol.setSalesEmployee1(new Employee(id));
        else
          wol.setSalesEmployee1(null);

        id = rs.getLong(idx++);
        if (!rs.wasNull())
          wol.setSalesEmployee2(new Employee(id));
        else
          wol.setSalesEmployee2(null);

        id = rs.getLong(idx++);
        if (!rs.wasNull())
          wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
        data.add(wol);
      }

    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return data;
  }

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

	/**
	 * Check all the work order with status 'WAiting for mounting' to see if the
	 * quantity on stock is now sufficient. If it is sufficient set the status
	 * to new and make the reservations
	 * 
	 * @param plantProcess
	 *            to know the current plant
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void checkMountOrderAvailability(PlantProcess plantProcess)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int checkMAdvance = 0;

		DeliverySchemeProcedures dsp = Main
				.getBean(DeliverySchemeProcedures.class);
		logger
				.debug(
						"checkMountOrderAvailability: getSession().getCurrentBusinessUnit().getID() = {}",
						getSession().getCurrentBusinessUnit().getID());

		ScheduledProcessLogFile log = new ScheduledProcessLogFile(
				getServerResourceBundle().getString("processCheckMOAvailability"),
				ABSStringUtils.getTimestampToString(Timestamp
						.valueOf(LocalDateTime.now())), "", 3,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess
						.getPlant()));

		try {
			// Get system setting CHECKMOUNTINGINADVANCE to know how many days advance to check
			try {

				checkMAdvance = systemSettingsAndModulesMgr
						.getIntSettingValue(
								plantProcess.getPlant(),
								"CHECKMOUNTINGINADVANCE");

			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			// We link to the STOCKROOM of V_WAITINGMOUNTINGORDER so that only
			// orders whose processing stockroom is managed by a business unit
			// of the current plant are checked
			String selectStr;

			selectStr = "SELECT V.WORKORDER_ID, V.STATUS_ID, V.WORKORDERNUMBER, V.DELIVERFROM, V.CODESTATUS, "
					+ " V.CUSTOMER_LINK_ID, V.DISTRIBUTIONPOINT_LINK_ID, V.BILLTOCUSTOMERRELATED, V.PROCESSINGSTOCKROOM_ID, "
					+ " V.BUSINESSUNIT_ID "
					+ " FROM V_WAITINGMOUNTINGORDER V, STOCKROOM S "
					+ " WHERE V.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
					+ " AND S.MANAGEDBYBU_ID IN (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?) "
					+ "AND V.NEEDEDDATE <= (SELECT ? + ? FROM DUAL) "
					+ " ORDER BY V.WORKORDERNUMBER ASC ";

			stmt = con.prepareStatement(selectStr);
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setInt(3, checkMAdvance);

			// Execute the statement
			rs = stmt.executeQuery();

			// Get the status id from the application cache.
			long statusWaitingId = appServerCache.getStatusID("MO", "05",
					getSession().getLocale());

			long statusNotAvailableId = appServerCache.getStatusID("MO", "12",
					getSession().getLocale());
			
			long statusNewId = appServerCache.getStatusID("MO", "10",
					getSession().getLocale());

			ReserveProductSizeGradeOnStock reserveProduct = Main
					.getBean(ReserveProductSizeGradeOnStock.class);
			reserveProduct.initialize(getSession().getCurrentBusinessUnit()
					.getPlant());

			String msg = "";

			// For each mounting order check if sufficient quantity is available
			// on the mounting order stockroom
			while (rs.next()) {
				long woId = rs.getLong(1);
				WorkOrder wo = new WorkOrder(woId);

				wo.setWorkOrderNumber(rs.getLong(3));
				wo.setStatus(new Status(rs.getLong(2)));
				wo.setDeliverFrom(rs.getLong(4));
				wo.getStatus().setCode(rs.getString(5));

				wo.setCustomer(new Customer(rs.getLong(6)));
				wo.setDistributionPoint(new DistributionPoint(rs.getLong(7)));
				wo
						.setBillToCustomerRelated(("Y".equals(rs.getString(8))));
				
				long mountingOrderStockroomId = rs.getLong(9);
				wo.setProcessingStockRoom(new StockRoom(mountingOrderStockroomId));
				
				long idBusinessUnit = rs.getLong(10);
				if (!rs.wasNull()) {
					wo.setBusinessUnit(new BusinessUnit(idBusinessUnit));
				}
				
				log.addMessageLine("");
				log.addMessageLine(getServerResourceBundle().getString(
						"msgAvailabilityMO") + " " + wo.getWorkOrderNumber() + " "
						+ getServerResourceBundle().getString("msgCheceked"));

				// Load the distributionpoint as not all info is retrieved here
				genericLoadInfo(wo.getDistributionPoint());

				// load the ordered lines to check availability on stock
				List l = genericLoadAll(woId, WorkOrderLine.class);

				if (l != null) {
					Iterator it = l.iterator();
					boolean available = true;
					// for each order line check if sufficient quantity
					// available
					while (it.hasNext()) {
						WorkOrderLine wol = (WorkOrderLine) it.next();

						if (wol.getProduct().isRecordPassiveStock()
								&& wol.getProduct().getDeliverFromOnPickListRSCMO() == 1) {
							// Check if the stockquantity is sufficient
							int qty = pdStockQuantity
									.getAvailableStockQuantityForMounting(wol
											.getProduct().getID(), wol
											.getSizeDefinition().getID(), wol
											.getRequestedGrade().getPriority(), wo
											.isCustomerOwned(),
											(wo.getCustomer() != null ? wo
													.getCustomer().getID() : -1),
											wo.isBillToCustomerRelated(),
											mountingOrderStockroomId);

							logger
									.debug(
											"checkMountOrderAvailability: pdStockQuantity.getAvailableStockQuantityForMounting()={}",
											qty);

							if (qty < wol.getQuantityOrdered()) {
								available = false;
								break;
							}

						}
					}
					msg = getServerResourceBundle().getString("msgStatusMO") + " "
							+ wo.getWorkOrderNumber() + " "
							+ getServerResourceBundle().getString("msgSet") + " ";

					// If it is available, set status on new and make the
					// reservations
					if (available) {
						updateMountingOrderStatus(wo.getID(), statusNewId);

						wo.setStatus(new Status(statusNewId));
						wo.getStatus().setCode("10");

						it = l.iterator();

						while (it.hasNext()) {
							WorkOrderLine wol = (WorkOrderLine) it.next();

							// Check if p.d. stock
							if (wol.getProduct().isRecordPassiveStock()
									&& wol.getProduct().getDeliverFromOnPickListRSCMO() == 1) {
								try {
									reserveProduct.makeWorkOrderLineReservation(
											wol, wo);
								} catch (Exception ex) {

									log.addMessageLine("error " + ex
											.getMessage());
								}
							}
						}

						log.addMessageLine(msg
								+ getServerResourceBundle().getString("msgNew")
								+ getServerResourceBundle().getString("msgReservations"));

						// Reload the order to get its route
						
						load(wo);

							// if no route get the route for the customer based
							// on the
							// neededdate and the delivery point.
							if (wo.getRoute() == null) {

								RouteStop rst = dsp
										.getRouteStopForCustomer(wo
												.getNeededDate(), wo
												.getCustomer().getID(), wo
												.getDistributionPoint()
												.getDeliveryPoint().getID());

								if (rst != null) {
									wo.setRouteStop(rst);
									wo.setRoute(rst.getRoute());

									store(wo);

									msg = getServerResourceBundle().getString(
											"msgMountingOrderRoute")
											+ " "
											+ rst.getRoute().getRouteNumber()
											+ ", "
											+ getServerResourceBundle().getString(
													"Stop")
											+ " "
											+ rst.getStopNumber();
									log.addMessageLine(msg);

								} else {
									msg = getServerResourceBundle().getString(
											"msgMountingOrderNoRoute");
									log.addMessageLine(msg);
								}

							}
					} else {
						// Not available: an order that is waiting is set
						// to not available
						if (wo.getStatus().getID() == statusWaitingId) {
							updateMountingOrderStatus(wo.getID(),
									statusNotAvailableId);
						}
						log.addMessageLine(msg
								+ getServerResourceBundle().getString(
										"msgNotAvailable"));
					}
				}
			}

		} catch (Exception e) {

			log.addMessageLine("error " + e.getMessage());
			ExceptionHandlerServer.handle(e);

		} finally {
			try {
				log.end();
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Remove the link between the given stop and its cancelled work orders
	 * 
	 * @param stopID
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void unlinkCancelledWOFromStop(long stopID)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the
		// obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long woStatusID = appServerCache.getStatusID("WO", "40", getSession()
				.getLocale());

		try {
			String sqlStatement = " UPDATE WORKORDER "
					+ "    SET STOP_ID = NULL, "
					+ "        SYSTEMUSER_ID = ?, "
					+ "        TIMESTAMP = ? "
					+ "  WHERE STOP_ID = ? AND STATUS_ID = ? ";

			// Set the arguments
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++,
					Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, woStatusID);
			// Execute the statement
			rs = stmt.executeQuery();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Set the status of the mounting order
	 * 
	 * @param workOrderID
	 * @param StatusID
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void updateMountingOrderStatus(long workOrderID, long StatusID)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?, "
					+ " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDER_ID = ?  ";

			// Set the arguments
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, StatusID);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);

			// Execute the statement
			stmt.execute();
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
	 * Update orders for a move to a new wearer employment: the route of the
	 * order is cleared and the emblem templates of its lines are removed.
	 * 
	 * @param workOrders
	 * @param newWE
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void updateWorkOrdersForMoveWearerEmployment(
			ArrayList workOrders, WearerEmployment newWE)
			throws ServerArchipelException {

		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		PreparedStatement stmtUpdateWorkOrderLine = null;
		
		WorkOrder wo = null;
		Iterator it = workOrders.iterator();
		try {
			
			String sqlStatementUpdateWorkOrderLine = "update workorderline wol\n"
				+ "   set wol.emblemtemplate_id = null\n"
				+ " where wol.emblemtemplate_id is not null\n"
				+ "   and wol.workorder_id = ?";
			
			stmtUpdateWorkOrderLine = con.prepareStatement(sqlStatementUpdateWorkOrderLine);

			while (it.hasNext()) {
				wo = (WorkOrder) it.next();
				String sqlStatement = " update workorder wo\n" + "   set wo.movedweareremploymentlink_id = wo.weareremployment_link_id,\n"
						+ "       wo.route_id                     = null";
				if (newWE.getID() != -1) { // -1: no new wearer employment to link
					sqlStatement +=
								",\n       wo.weareremployment_link_id     = ?";
					// In case the work order is a customer order
					if (wo.getCustomer() != null) {
						sqlStatement += ",\n       wo.customer_link_id     = ?";
					}
				}

				sqlStatement += "\n where wo.workorder_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				
				
				int idx = 1;
				if (newWE.getID() != -1) {
					stmt.setLong(idx++, newWE.getID());
					// In case the work order is a customer order
					if (wo.getCustomer() != null) {
						stmt.setLong(idx++, newWE.getWearer().getCustomer().getID());
					}
				}
				stmt.setLong(idx++, wo.getID());
				
				stmt.execute();
				
				// close the statement before preparing the next one
				DbUtils.close(stmt);
				
				stmtUpdateWorkOrderLine.setLong(1, wo.getID());
				
				stmtUpdateWorkOrderLine.execute();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtUpdateWorkOrderLine);
		}

	}

	/**
	 * Get the current status of a work order related to its number and  the mailcenter Origin the order. If no Status found
returns the code of the stockoom on the idStockRoom from parameter.
	 * 
	 * @param workOrderNumber
	 * @param origin
	 * @param stockRoomID
	 * @return Status
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			
			String sqlStatement = " SELECT A.STATUS_ID, B.CODE, A.WORKORDERNUMBER , S.CODE "
				+ "\tFROM WORKORDER A, STATUS B, STOCKROOM S "
				+ " WHERE A.STATUS_ID = B.STATUS_ID "
				+ " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
				+ "\tAND A.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID "
				+ " AND A.REFERENCENUMBER = ? "
				+ " AND A.ORIGIN = ? "
				+ " AND A.PROCESSINGSTOCKROOM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, String.valueOf(workOrderNumber));
			stmt.setInt(2, origin);
			stmt.setLong(3, stockRoomID);
			// Execute the statement
			rs = stmt.executeQuery();

			Status status = null;
			if (rs.next()) {
				status = new Status(rs.getLong(1));
				status.setCode(rs.getString(2));
				status.setLegacyStatusCode(String.valueOf(rs.getLong(3)));
				status.setFactoryDescription(rs.getString(4));
			} else {
				if (stockRoomID != 0) {
					rs.close();
					stmt.close();
					sqlStatement = " SELECT S.CODE FROM STOCKROOM S WHERE S.STOCKROOM_ID  = ? ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, stockRoomID);
					// Execute the statement
					rs = stmt.executeQuery();
					if (rs.next()) {
						status = new Status(-1);
						status.setFactoryDescription(rs.getString(1));
					}
				}
			}
			return status;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * With given ArrayList of route control ids , get all orders linked to these route controls which are to be printed for the given origin
	 * 
	 * @param routeControlIds
	 * @param woOrigin
	 * @return ArrayList
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public ArrayList<Long> getAllOrdersToPrintForRouteStatusControls(
			ArrayList routeControlIds, int woOrigin)
			throws ServerArchipelException {
		ArrayList<Long> data = new ArrayList<>();
		if (routeControlIds != null && !routeControlIds.isEmpty()) {
			// Attempt to obtain a connection. Since this is code you will
			// run on an application server, the connection will probably
			// be from a data source. Note that this is from the obvatia.dal.Transaction
			// class, not java.sql.
			Connection con = Transaction.getConnection();

			// Create a statement. You should use a prepared statement
			// because there may be parameter arguments. Again, note that
			// this is a java.sql interface.

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// build the list of parameters
				StringBuffer sqlIn = new StringBuffer();
				for (int i = 0; i < routeControlIds.size(); i++) {
					sqlIn.append(
							(Long) routeControlIds.get(i) +
							((i < routeControlIds.size() - 1) ? ", " : " "));
				}

				String sqlStatement = "select distinct wo.workorder_id \n" +
						"from workorder wo, routecontrol rc, route r , distributionpoint dp, stop s\n" +
						"where wo.routecontrol_id = rc.routecontrol_id \n" +
						"      and rc.route_id = r.route_id \n" +
						"      and rc.routecontrol_id in (" + sqlIn
						+ ") \n" + "      and wo.distributionpoint_link_id = dp.distributionpoint_id\n"
						+ "      and ( (nvl(s.deliverypoint_id, 0) = 0) or  dp.deliverypoint_id = s.deliverypoint_id)\n"
						+ "      and s.routecontrol_id = rc.routecontrol_id \n";

				switch (woOrigin) {
					case 6:	sqlStatement += " and wo.origin = 6 and r.printsalesnotes = 'Y' and wo.driversales = 'N' and wo.mountingordersales = 'N' " ;
					break;
					case 10: sqlStatement += " and wo.origin = 10 and r.printmountingorder = 'Y' " ; 
					break;
					case 11: sqlStatement += " and wo.origin = 11 and r.printdismountingorder = 'Y' " ; 
					break;
					default:
				}
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				while (rs.next()) {
					data.add(rs.getLong(1));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
		        DbUtils.close(rs, stmt);
		    }
  
		}
		return data;

	}
	
	/**
	 * With customer delivery point & route ID & needed date, 
	 * get all mounting orders, dismounting orders and orders of origin 6 with status new
	 * which are not linked to a route control and not added to the item picking pool
	 * 
	 * @param customerID
	 * @param deliverypointID
	 * @param routeID
	 * @param drivingDate
	 * 
	 * @return ArrayList of the orders found
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public ArrayList getAllOrdersToLinkToRouteStatusControl(
			long customerID, long deliverypointID, long routeID, Date drivingDate)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the
		// obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList<>();
		try {
			String sqlStatement = "select wo.workorder_id \n" +
					"from workorder wo, status st, distributionpoint dp, department d \n" +
					"where wo.Origin in (10, 11) \n" +
					"      and nvl(wo.routecontrol_id, 0) = 0\n" +
					"      and wo.status_id = st.status_id and st.statustype = 'MO' and st.code = '10' \n" +
					"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
					"      and dp.department_id = d.department_id \n" +
					"      and d.customer_id = ? \n" +
					(deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n"	: "") +
					"      and wo.route_id = ? \n" +
					"      and wo.NEEDEDDATE = ? \n" +
					"      and wo.addedtoitempickingpool = ? \n"+
					"union all \n" +
					"select wo.workorder_id \n" +
					"from workorder wo, status st, distributionpoint dp, department d \n" +
					"where wo.Origin = 6 \n" +
					"      and nvl(wo.routecontrol_id, 0) = 0 \n" +
					"      and wo.status_id = st.status_id and st.statustype = 'WO' and st.code = '10' \n" +
					"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
					"      and dp.department_id = d.department_id \n" +
					"      and d.customer_id = ? \n" +
					(deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n"
							: "") +
					"      and wo.route_id = ? \n" +
					"      and wo.neededdate = ? \n" +
					"      and wo.driversales = 'N' \n" +
					"      and wo.mountingordersales = 'N' "+
					"      and wo.addedtoitempickingpool = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (deliverypointID > 0)
				stmt.setLong(idx++, deliverypointID);
			stmt.setLong(idx++, routeID);
			stmt.setDate(idx++, drivingDate);
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, customerID);
			if (deliverypointID > 0)
				stmt.setLong(idx++, deliverypointID);
			stmt.setLong(idx++, routeID);
			stmt.setDate(idx++, drivingDate);
			stmt.setInt(idx++, 0);
			rs = stmt.executeQuery();

			WorkOrder wo = null;
			while (rs.next()) {
				wo = new WorkOrder(rs.getLong(1));
				loadInfo(wo);
				data.add(wo);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
	        DbUtils.close(rs, stmt);
	    }
		return data;
	}


    public ArrayList getCollectionFromVCreatePickListRscWoas(long routeControlId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        QuantityDTO quantityDTO = new QuantityDTO(-1L);

        try {
            String sqlString =
                    " SELECT PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,  " +
                            " CODEUNIQUELY, WORKORDERLINE_ID, SUM( QUANTITY ),   " +
                            " PRODUCT_CODE, SIZE_DEFINITION_CODE, " +
                            " WORKORDER_ID, WORKORDERNUMBER, ORIGIN " +
                            " FROM V_CREATEPICKLIST_RSC_WOAS   WHERE ROUTECONTROL_ID = ? " +
                            " GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, " +
                            " CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDERLINE_ID, WORKORDER_ID, WORKORDERNUMBER, ORIGIN " +
                            " ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, " +
                            " CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDER_ID, WORKORDERLINE_ID ";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeControlId);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            VCreatePickListRscWoas vcplRscWoas = new VCreatePickListRscWoas();
            long crtProductID = -1;
            long crtSizeDefinitionID = -1;
            long crtFinishingMethodID = -1;
            boolean crtUniquelyCoded = false;
            long prevProductID = -1;
            long prevSizeDefinitionID = -1;
            long prevFinishingMethodID = -1;
            boolean prevUniquelyCoded = false;
            while (rs.next()) {
                crtProductID = rs.getLong(1);
                crtSizeDefinitionID = rs.getLong(2);
                crtFinishingMethodID = rs.getLong(3);
                crtUniquelyCoded = "Y".equals(rs.getString(4));
                if (crtProductID == prevProductID &&
                        crtSizeDefinitionID == prevSizeDefinitionID &&
                        crtFinishingMethodID == prevFinishingMethodID &&
                        crtUniquelyCoded == prevUniquelyCoded) {
                    quantityDTO = new QuantityDTO(rs.getLong(5));
                    quantityDTO.setQuantity(rs.getInt(6));
                    quantityDTO.setOrigin(rs.getInt(11));
                    vcplRscWoas.getWorkOrderLineIDs().add(quantityDTO);
                    vcplRscWoas.setQuantity(vcplRscWoas.getQuantity() + rs.getInt(6));
                } else {
                    vcplRscWoas = new VCreatePickListRscWoas();
                    vcplRscWoas.setProduct(new Product(rs.getLong(1)));
                    vcplRscWoas.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                    vcplRscWoas.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                    vcplRscWoas.setCodeUniquely("Y".equals(rs.getString(4)));
                    if (vcplRscWoas.getWorkOrderLineIDs() == null)
                        vcplRscWoas.setWorkOrderLineIDs(new ArrayList());
                    quantityDTO = new QuantityDTO(rs.getLong(5));
                    quantityDTO.setQuantity(rs.getInt(6));
                    quantityDTO.setOrigin(rs.getInt(11));
                    vcplRscWoas.getWorkOrderLineIDs().add(quantityDTO);
                    vcplRscWoas.setQuantity(rs.getInt(6));

                    vcplRscWoas.getProduct().setCode(rs.getString(7));
                    vcplRscWoas.getSizeDefinition().setCode(rs.getString(8));

                    vcplRscWoas.setWorkOrder(new WorkOrder(rs.getLong(9)));
                    vcplRscWoas.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
                    vcplRscWoas.getWorkOrder().setOrigin(rs.getInt(11));

                    prevProductID = crtProductID;
                    prevSizeDefinitionID = crtSizeDefinitionID;
                    prevFinishingMethodID = crtFinishingMethodID;
                    prevUniquelyCoded = crtUniquelyCoded;

                    al.add(vcplRscWoas);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getCollectionFromVCreatePickListRscWops(long routeControlId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        long crtSrpgID = -1;
        long crtStockType = -1;
        long prevSrpgID = -1;
        long prevStockType = -1;
        QuantityDTO quantityDTO = new QuantityDTO(-1L);
        try {
            String sqlString =
                    " SELECT STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID,   " +
                            " SUM( QUANTITY ), PRODUCT_ID, SIZEDEFINITION_ID,  " +
                            " PRODUCT_CODE, SIZE_DEFINITION_CODE, QUALITYGRADE_ID, " +
                            " QUALITY_GRADE_CODE, WORKORDER_ID, WORKORDERNUMBER, " +
                            " ORIGIN, MAX(DELFROMACTIVE), " +
                            " STOCKROOM_ID, TRUCKSTOCKROOM_ID  FROM V_CREATEPICKLIST_RSC_WOPS   " +
                            " WHERE ROUTECONTROL_ID = ? " +
                            " GROUP BY PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, " +
                            " SIZE_DEFINITION_CODE, STOCKTYPE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN, WORKORDERLINE_ID, " +
                            " QUALITYGRADE_ID, QUALITY_GRADE_CODE, STOCKROOM_ID, TRUCKSTOCKROOM_ID  " +
                            " ORDER BY PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, " +
                            " SIZE_DEFINITION_CODE, STOCKTYPE, WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE ";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, routeControlId);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            VCreatePickListRscWops vcplRscWops = null;
            while (rs.next()) {
                crtSrpgID = rs.getLong(1);
                crtStockType = rs.getLong(2);

                if (crtSrpgID == prevSrpgID &&
                        crtStockType == prevStockType) {
                    quantityDTO = new QuantityDTO(rs.getLong(3));
                    quantityDTO.setQuantity(rs.getInt(4));
                    quantityDTO.setOrigin(rs.getInt(13));
                    vcplRscWops.getWorkOrderLineIDs().add(quantityDTO);
                    vcplRscWops.setQuantity(vcplRscWops.getQuantity() + rs.getInt(4));
                    vcplRscWops.setDelFromActive(vcplRscWops.getDelFromActive() + rs.getInt(14));
                } else {
                    vcplRscWops = new VCreatePickListRscWops();
                    vcplRscWops.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
                    vcplRscWops.setStockType(rs.getInt(2));
                    if (vcplRscWops.getWorkOrderLineIDs() == null)
                        vcplRscWops.setWorkOrderLineIDs(new ArrayList());
                    quantityDTO = new QuantityDTO(rs.getLong(3));
                    quantityDTO.setQuantity(rs.getInt(4));
                    quantityDTO.setOrigin(rs.getInt(13));
                    vcplRscWops.getWorkOrderLineIDs().add(quantityDTO);
                    vcplRscWops.setQuantity(rs.getInt(4));

                    vcplRscWops.setProduct(new Product(rs.getLong(5)));
                    vcplRscWops.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                    vcplRscWops.getProduct().setCode(rs.getString(7));
                    vcplRscWops.getSizeDefinition().setCode(rs.getString(8));
                    vcplRscWops.setQualityGrade(new QualityGrade(rs.getLong(9)));
                    vcplRscWops.getQualityGrade().setCode(rs.getString(10));

                    vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(11)));
                    vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
                    vcplRscWops.getWorkOrder().setOrigin(rs.getInt(13));

                    vcplRscWops.setDelFromActive(rs.getInt(14));


                    vcplRscWops.setStockroom_id(rs.getLong(15));
                    vcplRscWops.setTruckstockroom_id(rs.getLong(16));

                    prevSrpgID = crtSrpgID;
                    prevStockType = crtStockType;

                    al.add(vcplRscWops);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public int updateWorkOrderForTruckLoadList(ArrayList workOrderLineForUpdateIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int noOfRecs = 0;

        try {
            String sqlStatement =
                    "UPDATE WORKORDER    SET WORKORDER.PICKLISTPRINTED = 'Y',         " +
                            " WORKORDER.SYSTEMUSER_ID   = ?,         " +
                            " WORKORDER.TIMESTAMP       = ?   " +
                            " WHERE WORKORDER.WORKORDER_ID IN        ( SELECT DISTINCT WO.WORKORDER_ID  " +
                            " FROM WORKORDERLINE WOL, WORKORDER WO  " +
                            " WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID" +
                            " AND " + prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineForUpdateIDs) + " ) ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            noOfRecs = stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }

        return noOfRecs;
    }


    /**
     * Check if exists any truck load operation for route
     *
     * @param routeControlId RouteControl ID
     */
    public boolean hasTruckLoadForRoute(long routeControlId) {
        int recs = 0;

        String sql =
                "select  "
                        + " ( select count (*) "
                        + "FROM V_CREATEPICKLIST_RSC_WOAS "
                        + "WHERE ROUTECONTROL_ID = " + routeControlId + ")"
                        + " +  ( select count (*) "
                        + "FROM V_CREATEPICKLIST_RSC_WOPS "
                        + "WHERE ROUTECONTROL_ID = " + routeControlId + ")"
                        + " +  ( select count (*) "
                        + "FROM V_CREATEPICKLIST_RSC_PNAS "
                        + "WHERE ROUTECONTROL_ID = " + routeControlId + ")"
                        + " +  ( select count (*) "
                        + "FROM V_CREATEPICKLIST_RSC_PNPS "
                        + "WHERE ROUTECONTROL_ID = " + routeControlId + ")"
                        + " from dual";

        try {
            recs = ((BigDecimal) selectOneColumnGeneric(sql)).intValue();
        } catch (ServerArchipelException e) {
            recs = 0;
        }

        return recs > 0;
    }

    public ArrayList<PickList> getPickListsForWorkOrder(long workOrderID, ArrayList<Long> pickListStatuses) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PickList> res = new ArrayList<PickList>();

        String plStatuses = null;

        try {
            if (pickListStatuses != null && !pickListStatuses.isEmpty()) {
                plStatuses = pickListStatuses.toString();
                plStatuses = plStatuses.replace("[", "(").replaceFirst("]", ")");
            }

            String sqlStatement =
                    "SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n" +
                            "  FROM picklist           pl, \n" +
                            "       picklistline       pll, \n" +
                            "       picklistlineorigin plo, \n" +
                            "       workorderline      wol, \n" +
                            "\t\t\t\tworkorder \t\t\t\t wo \t\n" +
                            " WHERE pl.picklist_id = pll.picklist_id \n" +
                            "   AND pll.picklistline_id = plo.picklistline_id \n" +
                            "   AND UPPER(plo.baselinetable) = 'WORKORDERLINE' \n" +
                            "   AND plo.baselinetable_link_id = wol.workorderline_id \n" +
                            "   AND wol.workorder_id = wo.workorder_id AND plo.baselinetype = wo.origin \n" +
                            "   AND wo.workorder_id = ? \n" +
                            (plStatuses != null ? (" AND pl.status_id in " + plStatuses) : "") +
                            "union \n" +
                            "SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n" +
                            "  FROM picklist             pl, \n" +
                            "       picklistlineas       pll, \n" +
                            "       picklistlineoriginas plo, \n" +
                            "       workorderline        wol, \n" +
                            "       workorder            wo   \n" +
                            " WHERE pl.picklist_id = pll.picklist_id \n" +
                            "   AND pll.picklistlineas_id = plo.picklistlineas_id \n" +
                            "   AND UPPER(plo.baselinetable) = 'WORKORDERLINE' \n" +
                            "   AND plo.baselinetable_link_id = wol.workorderline_id \n" +
                            "   AND wol.workorder_id = wo.workorder_id AND plo.baselinetype = wo.origin \n" +
                            "   AND wo.workorder_id = ? \n" +
                            (plStatuses != null ? (" AND pl.status_id in " + plStatuses) : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long id = rs.getLong(1);
                PickList pl = new PickList(id);
                pl.setPicklistNumber(rs.getLong(2));
                long statusID = rs.getLong(3);
                if (!rs.wasNull()) {
                    pl.setStatus(new Status(statusID));
                }
                res.add(pl);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return res;
    }


    public boolean hasLocationsForCreatingPickList(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;

        try {
            String sqlStatement = " SELECT COUNT(*)  " +
                    " FROM WORKORDER                WO,   " +
                    "    WORKORDERLINE            WOL,   " +
                    "    WORKORDERLINERESERVATION WOLR,   " +
                    "    STOCKRESERVATIONPERGRADE SRG WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID   " +
                    " AND WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID   " +
                    " AND SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID   " +
                    " AND WO.WORKORDER_ID = ?  " +
                    " AND NOT EXISTS (SELECT 1      " +
                    "   FROM STOCKROOMLOCATION SL, LOCATIONTYPE L, STOCKQUANTITY SQ     " +
                    "    WHERE L.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID       " +
                    "   AND L.PICKINGLOCATION = 'Y'       " +
                    "   AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID       " +
                    "   AND SQ.STOCKRESERVATIONPERGRADE_ID =               SRG.STOCKRESERVATIONPERGRADE_ID) ";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            if (rs.next())
                if (rs.getLong(1) == 0)
                    ret = true;
                else
                    ret = false;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    public WorkOrder getWorkOrderForApparelCenter(WorkOrder wo,int step) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                    " SELECT WO.WORKORDERNUMBER, WO.WEAREREMPLOYMENT_LINK_ID, RC.CODE " +
                            " FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU " +
                            " WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                            "  AND WO.WORKORDER_ID = ? "+
                            "   AND EXISTS (SELECT 1 " +
                            "   FROM WORKORDERLINE WOL  " +
                            " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
                            "    AND (COALESCE( " +
                            "             (SELECT PPS.FULFILLMENTGROUP " +
                            "                FROM PLANTPRODUCTSETTINGS PPS " +
                            "               WHERE PPS.PLANT_ID = BU.PLANT_ID " +
                            "                 AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), " +
                            "               (SELECT P.FULFILLMENTGROUP  " +
                            "                 FROM PRODUCT P " +
                            "                WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) " +
                            ")" ;

            if (step == 2)
                sqlStatement = sqlStatement +
                        "  AND EXISTS (SELECT 1 " +
                        "   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE  " +
                        " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
                        "    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                        "    AND WOLE.ATTACHMENTBY = 2)";

            if (step == 1)
                sqlStatement = sqlStatement+ " AND RC.CODE IN ('11', '28')";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wo.getID());

            rs = stmt.executeQuery();

            if (rs.next()){
                 wo.getReasonCode().setCode(rs.getString(3));
                 return wo;
            }
            else
                return null;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getQtyFirstServed(long workOrderID, long buID, long woNumber, Date dateNeeded, long productID, long sizeDefinitionID, long finMetID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int sum = 0;

        try {

            String sqlStatement =
                    "SELECT SUM(B.QUANTITYORDERED - B.QUANTITYFILLED - B.QUANTITYCANCELLED) " +
                            "FROM WORKORDER A,WORKORDERLINE B WHERE A.WORKORDER_ID <> ? AND A.BUSINESSUNIT_ID = ? AND A.DELIVERFROM = ? AND A.AVAILABILITY = ? " +
                            "AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND A.WORKORDERNUMBER < ?)) AND B.WORKORDER_ID = A.WORKORDER_ID " +
                            "AND B.PRODUCT_LINK_ID = ? AND B.SIZEDEFINITION_LINK_ID = ? AND B.FINISHINGMETHOD_ID =? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            stmt.setLong(2, buID);
            stmt.setLong(3, 2);
            stmt.setInt(4, 1);
            stmt.setDate(5, dateNeeded);
            stmt.setDate(6, dateNeeded);
            stmt.setLong(7, woNumber);
            stmt.setLong(8, productID);
            stmt.setLong(9, sizeDefinitionID);
            stmt.setLong(10, finMetID);

            rs = stmt.executeQuery();

            rs.next();
            sum = rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return sum;
    }
    public ArrayList getWorkOrdersForAvailability()
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList al = new ArrayList();
        try {

            long statusIDCancel = appServerCache.getStatusID("WO", "40", getSession().getLocale());
            long statusIDCompleted = appServerCache.getStatusID("WO", "30", getSession().getLocale());
            long statusIDWaitingForApproval = appServerCache.getStatusID("WO", "05", getSession().getLocale());

            // unavailable work orders of the current business unit that are not cancelled, completed or waiting for approval
            String sqlStatement = "select A.WORKORDER_ID,\n" +
                                   "A.WORKORDERNUMBER,\n" +
                                   "A.STATUS_ID,\n" +
                                   "A.BUSINESSUNIT_ID,\n" +
                                   "A.NEEDEDDATE,\n" +
                                   "A.CUSTOMEROWNED,\n" +
                                   "A.BILLTOCUSTOMERRELATED,\n" +
                                   "A.DELIVERFROM,\n" +
                                   "A.ALLOWPHASEDELIVERY,\n" +
                                   "A.CUSTOMER_LINK_ID,\n" +
                                   "A.AVAILABILITY,\n" +
                                   "A.PROCESSINGSTOCKROOM_ID,\n" +
                                   "A.ORIGIN\n" +
                                   "from WORKORDER A join STOCKROOM SR on SR.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID and SR.MANAGEDBYBU_ID = ? \n" +
                                   "where A.AVAILABILITY = 0\n" +
                                   "and A.DELIVERFROM = 2\n" +
                                   "and A.STATUS_ID not in (" + statusIDCancel + ", " + statusIDCompleted + ", " + statusIDWaitingForApproval + ")\n" +
                                   "and exists\n" +
                                   "\t(select 1 from WORKORDERLINE C, PRODUCT P where C.WORKORDER_ID = A.WORKORDER_ID and C.PRODUCT_LINK_ID = P.PRODUCT_ID and P.RECORDPASSIVESTOCK = 'Y')\n" +
                                   "and A.ORIGIN <> 11\n" +
                                   "order by A.ALLOWPHASEDELIVERY, A.NEEDEDDATE, A.WORKORDERNUMBER";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                i = 1;
                WorkOrder wo = new WorkOrder(rs.getLong(i++));
                wo.setWorkOrderNumber(rs.getLong(i++));
                wo.setStatus(new Status(rs.getLong(i++)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                wo.setNeededDate(rs.getDate(i++));
                wo.setCustomerOwned("Y".equals(rs.getString(i++)));
                wo.setBillToCustomerRelated("Y".equals(rs.getString(i++)));
                wo.setDeliverFrom(rs.getInt(i++));
                wo.setAllowPhasedDelivery("Y".equals(rs.getString(i++)));
                long custId = rs.getLong(i++);
                if (!rs.wasNull()) wo.setCustomer(new Customer(custId));
                wo.setAvailability(rs.getInt(i++));
                long procStockroomId = rs.getLong(i++);
                if (!rs.wasNull()) wo.setProcessingStockRoom(new StockRoom(procStockroomId));
                wo.setOrigin(rs.getInt(i));
                al.add(wo);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public boolean updateWOExpectedCompleteDate(long woID, boolean updateOnlyIfChanged)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select max(wol.expecteddate) from workorderline  wol"
                                    + " where wol.expecteddate <> ?"
                                    + " and wol.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, ABSDateUtils.getABSMaxDate());
            stmt.setLong(2, woID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            Date date = rs.getDate(1);
            if (date == null) return false;

            sqlStatement = " update workorder \n"
                + "    set expectedcompletedate = ? "
                + ",         systemuser_id        = ?, "
                + "         timestamp            = ? "
                + "   where workorder_id = ? "
                + (updateOnlyIfChanged?" and expectedcompletedate <> ? ":"");
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, woID);
            if (updateOnlyIfChanged) stmt.setDate(5, date);
            int rowsUpdated = stmt.executeUpdate();
            if (!updateOnlyIfChanged || rowsUpdated != 1) return false;

            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean updateWOInternalShippingDate(long woID, boolean updateOnlyIfChanged)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select max(wol.internalshippingdate) from workorderline  wol"
                                    + " where wol.internalshippingdate <> ?"
                                    + " and wol.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, ABSDateUtils.getABSMaxDate());
            stmt.setLong(2, woID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            Date date = rs.getDate(1);
            if (date == null) return false;

            sqlStatement = " update workorder \n"
                + "    set internalshippingdate = ? "
                + ",         systemuser_id        = ?, "
                + "         timestamp            = ? "
                + "   where workorder_id = ? "
                + (updateOnlyIfChanged?" and internalshippingdate <> ? ":"");
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, woID);
            if (updateOnlyIfChanged) stmt.setDate(5, date);
            int rowsUpdated = stmt.executeUpdate();
            if (!updateOnlyIfChanged || rowsUpdated != 1) return false;

            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the IDs of the mounting work orders (origin 10) of the given
     * route control and stop whose customer is the stop's customer.
     */
    public ArrayList getMountingOrdersToMove(long routeControlID, long stopID)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "SELECT WO.WORKORDER_ID FROM WORKORDER WO, STOP S\n" +
                                    "WHERE WO.ORIGIN = ? AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? AND S.STOP_ID = WO.STOP_ID AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 10);
            stmt.setLong(2, routeControlID);
            stmt.setLong(3, stopID);
            rs = stmt.executeQuery();
            while (rs.next()) al.add(rs.getLong(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public List<DTONumber> updateMountingAndSalesOrdersToMove(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        List<DTONumber> woList = new ArrayList();
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN\n" +
                                  "from WORKORDER WO, STOP S\n" +
                                  "where WO.ORIGIN in ( 10, 6)\n" +
                                  "and WO.ROUTECONTROL_ID = ?\n" +
                                  "and WO.STOP_ID = ?\n" +
                                  "and S.STOP_ID = WO.STOP_ID\n" +
                                  "and WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID\n";

            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, oldRSCID);
            stmt.setLong(idx, oldStopID);
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                woList.add(new DTONumber(rs.getLong(idx++), rs.getInt(idx)));
            }

            sqlStatement = "update WORKORDER WO set\n" +
                           "WO.ROUTECONTROL_ID = ? ,\n" +
                           "WO.ROUTE_ID = ? ,\n" +
                           "WO.STOP_ID = ? ,\n" +
                           "WO.STOPNUMBER = ? ,\n" +
                           "WO.NEEDEDDATE = ?\n" +
                           "where WO.ORIGIN in ( 10, 6, 11)\n" +
                           "and WO.ROUTECONTROL_ID = ?\n" +
                           "and WO.STOP_ID = ?\n" +
                           "and WO.STOP_ID in (select S.STOP_ID from STOP S where WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, newRC.getID());
            stmt.setLong(i++, newRC.getRoute().getID());
            stmt.setLong(i++, newStopID);
            stmt.setInt(i++, 0);
            stmt.setDate(i++, newRC.getDrivingDate());
            stmt.setLong(i++, oldRSCID);
            stmt.setLong(i++, oldStopID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return woList;
    }

    public Map<Long, List<DTONumber>> getMountingAndSalesOrdersPerStop(List<Stop> stopList) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Map<Long, List<DTONumber>> workOrdersPerStop = new HashMap();
        try {
            String sqlStatement = "select WO.STOP_ID, WO.WORKORDER_ID, WO.ORIGIN\n" +
                                  "from WORKORDER WO\n" +
                                  "join STOP S on S.STOP_ID = WO.STOP_ID\n" +
                                  "where WO.ROUTECONTROL_ID = ?\n" +
                                  "and WO.ORIGIN in (10, 6)\n" +
                                  "and " + prepareConditionsForSqlInSplitted("WO.STOP_ID", stopList.size()) +
                                  "\nand WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stopList.get(0).getRouteControl().getID());
            for (Stop stop : stopList) {
                stmt.setLong(idx++, stop.getID());
            }
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                Long stopID = rs.getLong(idx++);
                List<DTONumber> woList = workOrdersPerStop.get(stopID);
                if (woList == null) {
                    woList = new ArrayList();
                    workOrdersPerStop.put(stopID, woList);
                }
                woList.add(new DTONumber(rs.getLong(idx++), rs.getInt(idx)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrdersPerStop;
    }

    public void updateMountingAndSalesOrdersForMovedStop(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update WORKORDER WO set WO.ROUTECONTROL_ID = ?, WO.ROUTE_ID = ?, WO.STOP_ID = ?, WO.STOPNUMBER = ?, WO.NEEDEDDATE = ?\n" +
                                  "where WO.ORIGIN in (10, 6, 11)\n" +
                                  "and WO.ROUTECONTROL_ID = ?\n" +
                                  "and WO.STOP_ID = ?\n" +
                                  "and WO.STOP_ID in (select S.STOP_ID from STOP S where S.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID)";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newRC.getID());
            stmt.setLong(idx++, newRC.getRoute().getID());
            stmt.setLong(idx++, newStopID);
            stmt.setInt(idx++, 0);
            stmt.setDate(idx++, newRC.getDrivingDate());
            stmt.setLong(idx++, oldRSCID);
            stmt.setLong(idx, oldStopID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updateWorkOrdersForCancelStop(stopList);
    }

    public void updateWorkOrdersForCancelStop(ArrayList stopList) throws ServerArchipelException
    {
        if (stopList == null || stopList.isEmpty()) return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "UPDATE WORKORDER " +
                           "SET STOP_ID     = NULL," +
                           " ROUTECONTROL_ID = NULL," +
                           " STOPNUMBER      = 0," +
                           " ROUTE_ID        = NULL," +
                           " SYSTEMUSER_ID   = ?," +
                           " TIMESTAMP       = ?" +
                           " WHERE STOP_ID   in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            for (int i = 0; i < stopList.size(); i++) {
                stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateWorkOrdersForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            sqlStatement = "UPDATE WORKORDER " +
                           "SET STOP_ID     = ?," +
                           " ROUTECONTROL_ID = ?," +
                           " STOPNUMBER      = ?," +
                           " ROUTE_ID        = ?," +
                           " SYSTEMUSER_ID   = ?," +
                           " TIMESTAMP       = ?, " +
                           "NEEDEDDATE \t\t = ?, " +
                           "ROUTESTOP_ID    = ? ";
            sqlStatement += " WHERE STOP_ID   = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, newStopID);
            stmt.setLong(idx++, rc.getID());
            stmt.setLong(idx++, stopnr);
            stmt.setLong(idx++, rc.getRoute().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, rc.getDrivingDate());
            if (routeStopID > 0) stmt.setLong(idx++, routeStopID);
            else stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, oldStopID);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public boolean isSalesNoteFromTruckLoad(long workOrderID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try
        {
            String sqlStatement = " SELECT P.PICKLISTNUMBER "+
                                    " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P "+
                                    " WHERE WOL.WORKORDER_ID = ?   "+
                                    "\t\t\tAND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "+
                                    "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                                    "        AND PLO.BASELINETABLE = ? "+
                                    "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                                    "        AND PL.PICKLIST_ID = P.PICKLIST_ID "+
                                    "        AND PLO.BASELINETYPE = ? "+
                                    "        AND P.ORIGIN = ? "+
                                    "  UNION "+
                                    "   SELECT P.PICKLISTNUMBER "+
                                    "   FROM PICKLISTLINEORIGINAS PLO, WORKORDERLINE WOL, PICKLISTLINEAS PL, PICKLIST P "+
                                    "   WHERE WOL.WORKORDER_ID = ? "+
                                    "         AND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "+
                                    "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                                    "         AND PLO.BASELINETABLE = ? "+
                                    "         AND PL.PICKLISTLINEAS_ID = PLO.PICKLISTLINEAS_ID "+
                                    "         AND PL.PICKLIST_ID = P.PICKLIST_ID "+
                                    "         AND PLO.BASELINETYPE = ? "+
                                    "         AND P.ORIGIN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();
            if(rs.next())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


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

	public void deleteWOLReplacementForWO(long woID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement =
					"DELETE FROM WORKORDERLINEREPLACEMENT WOLR WHERE WOLR.WORKORDERLINE_ID IN "
							+ "      (SELECT WOL.WORKORDERLINE_ID"
							+ "        FROM WORKORDER WO, WORKORDERLINE WOL"
							+ "        WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID"
							+ "\t\t\t\tAND WO.REPLACEMENT = 'Y'"
							+ "        AND WO.WORKORDER_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);

			stmt.executeUpdate();
			stmt.close();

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
	 * Retrieve the processing stockroom of a workorder.
	 * 
	 * @param workorder_id
	 *            the identifier of a workorder
	 * @return the identifier of the procesing stockroom of the workorder or -1
	 *         if the workorder has none
	 * @throws ServerArchipelException
	 */
	public long getProcessingStockroom(long workorder_id)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long result = -1;
		try {
			String sqlStatement = "select W.PROCESSINGSTOCKROOM_ID  from "
					+ " WORKORDER W  where WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorder_id);
			rs = stmt.executeQuery();

			rs.next();
			result = rs.getLong(1);

			if (rs.wasNull()) {
				result = -1;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public void insertUpdateWorkOrderSplit(PersistentObject po,
			boolean createOperation) throws ServerArchipelException {
		WorkOrderSplit wos = (WorkOrderSplit) po;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();

			stmt = conn
					.prepareStatement(createOperation ? INSERT_WORKORDERSPLIT
							: "update WORKORDERSPLIT set "
									+ " PARENTWORKORDER_ID=?,"
									+ " CHILDWORKORDER_ID= ?, "
									+ " SYSTEMUSER_ID = ?,"
									+ " TIMESTAMP = ?" + " where "
									+ "WORKORDERSPLIT_ID = ? ");

			long id = 0;
			int i = 1;
			if (createOperation) {
				id = getTableNextID(Transaction.getConnection(),
						"WORKORDERSPLIT");
				stmt.setLong(i++, id);
				po.setID(id);
			} else {
				id = wos.getID();
			}
			long sysUserID = getSysUserID();

			stmt.setLong(i++, wos.getParentWorkOrder().getID());
			stmt.setLong(i++, wos.getChildWorkOrder().getID());
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			if (!createOperation) {
				stmt.setLong(i++, id);
			}

			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void removeWorkOrderSplit(long wosID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();

			stmt = conn
					.prepareStatement("delete from WORKORDERSPLIT where WORKORDERSPLIT_ID= ? ");
			stmt.setLong(1, wosID);

			int rows = stmt.executeUpdate();
			if (rows == 0) {
				// nothing deleted: report as not found
				throw new SQLException("", "", 1403);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList<WorkOrder> getWOSplitPerWorkOrder(long parentWO_ID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrder> al = new ArrayList<WorkOrder>();
		try {
			String sqlStatement = " SELECT WOSP.WORKORDERSPLIT_ID, "
					+ "WOSP.CHILDWORKORDER_ID CHILD1, "
					+ "W2.CHILDWORKORDER_ID CHILD2 "
					+ " FROM  WORKORDERSPLIT WOSP "
					+ " LEFT OUTER JOIN WORKORDERSPLIT W2 ON W2.PARENTWORKORDER_ID = WOSP.CHILDWORKORDER_ID "
					+ " WHERE  WOSP.PARENTWORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentWO_ID);

			rs = stmt.executeQuery();

			StringBuffer woIDs = new StringBuffer("(");
			long woNoParentID = 0;
			while (rs.next()) {
				woNoParentID = 0;
				woIDs.append(rs.getLong(2) + ",");
				long woID2 = rs.getLong(3);
				if (rs.wasNull()) {

					woNoParentID = rs.getLong(2);
					break;

				} else {
					woNoParentID = woID2;
					woIDs.append(rs.getLong(3) + ",");
				}
				// read next child
				rs.close();
				stmt.setLong(1, woID2);
				rs = stmt.executeQuery();

			}

			if (woIDs.length() > 1) {
				woIDs = woIDs.delete(woIDs.length() - 1, woIDs.length())
						.append(")");
			}

			rs.close();
			stmt.close();

			if (woIDs.length() > 1) {
				sqlStatement = " SELECT A.WORKORDER_ID, A.WORKORDERNUMBER,"
						+ " A.STATUS_ID, A.NEEDEDDATE, A.EXPECTEDCOMPLETEDATE, "
						+ " A.REMARK," + " A.SYSTEMUSER_ID, A.TIMESTAMP, "
						+ PersistenceDelegate.getCFsDescriptionSubSelect(
								"A.STATUS_ID", "STATUS") + " AS STATUSDESC "
						+ "  FROM WORKORDER A " + " WHERE A.WORKORDER_ID IN "
						+ woIDs;

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSession().getCurrentLanguage().getID());

				rs = stmt.executeQuery();
				while (rs.next()) {
					int i = 1;
					WorkOrder wo = new WorkOrder(rs.getLong(i));
					wo.setDirectInvoice((rs.getLong(i++) == woNoParentID ? false
							: true));
					wo.setWorkOrderNumber(rs.getLong(i++));
					wo.setStatus(new Status(rs.getLong(i++)));
					wo.setNeededDate(rs.getDate(i++));
					wo.setExpectedCompleteDate(rs.getDate(i++));
					wo.setRemark(rs.getString(i++));
					wo.setSystemUserID(rs.getLong(i++));
					wo.setTimestamp(rs.getTimestamp(i++));

					wo.getStatus().setAllDescriptions(
							getSession().getCurrentLanguage(),
							rs.getString(i++));

					al.add(wo);
				}

			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	public WorkOrder splitWorkOrder(WorkOrder woParent, String remark, Date neededDate)
			throws ServerArchipelException {
		WorkOrder woChild = null;
		PreparedStatement stmtEmblem = null;
		PreparedStatement stmtWolr = null;

		Connection con = Transaction.getConnection();
		try {
			long statusNew = appServerCache.getStatusID("WO", "10",
					getSession().getLocale());
			long statusCompleted = appServerCache.getStatusID("WO", "30",
					getSession().getLocale());
			Date currentDate = Date.valueOf(LocalDate.now());

			List<WorkOrderLine> wolParent = ABSCollectionsUtils
					.cloneList(woParent.getAllWorkOrderLines());

			// copy header , no lines
			woChild = (WorkOrder) woParent.makeCopyWithoutLines();

			woChild.setAllWorkOrderLines(null);

			// set new status and remark
			woChild.setStatus(new Status(statusNew));
			woChild.setWorkOrderNumber(-999L);
			woChild.setRemark(remark);
			if (woChild.getBusinessUnit().getCode() == null) {
				genericLoadInfo(woChild.getBusinessUnit());
			}
			woChild.setNeededDate(neededDate);
			ArrayList wolChildL = new ArrayList();
			// go thru lines and set quantities
			if (!wolParent.isEmpty()) { // if heder has lines
				String updateWOLEmblem = "UPDATE WORKORDERLINEEMBLEM WOLE "
						+ "SET WOLE.WORKORDERLINE_ID = ? "
						+ "WHERE WOLE.WORKORDERLINE_ID = ? ";

				String updateWOLReservation = "UPDATE WORKORDERLINERESERVATION WOLR "
						+ "SET WOLR.WORKORDERLINE_ID = ? "
						+ "WHERE WOLR.WORKORDERLINE_ID = ? ";

				stmtEmblem = con.prepareStatement(updateWOLEmblem);
				stmtWolr = con.prepareStatement(updateWOLReservation);

				for (WorkOrderLine wol : wolParent) {
					if (wol.getQuantityOrdered() > (wol.getQuantityCancelled() + wol
							.getQuantityFilled())) { // if statement for parent
						// wo
						// order line

						wol.setQuantityOrdered(wol.getQuantityOrdered()
								- wol.getQuantityCancelled()
								- wol.getQuantityFilled());

						// remove not needed
						// data
						wol.setQuantityCancelled(0);
						wol.setQuantityFilled(0);

						wolChildL.add(wol);
					}

				} // close for wolParent,
			}
			woChild.setID(create(woChild));

			// store children WOL
			if (!wolChildL.isEmpty()) {
				for (Iterator it = wolChildL.iterator(); it.hasNext();) {
					WorkOrderLine wol = (WorkOrderLine) it.next();
					long oldId = wol.getID();
					wol.setWorkOrder(woChild);
					wol.setID(genericCreate(wol));

					long newID = wol.getID();

					stmtEmblem.setLong(1, newID);
					stmtEmblem.setLong(2, oldId);
					stmtEmblem.executeUpdate();

					stmtWolr.setLong(1, newID);
					stmtWolr.setLong(2, oldId);
					stmtWolr.executeUpdate();

				}
			}

			// store parent WOL and WO
			if (wolParent != null) {
				for (Iterator it = woParent.getAllWorkOrderLines().iterator(); it
						.hasNext();) {
					WorkOrderLine wol = (WorkOrderLine) it.next();
					if (wol.getQuantityOrdered() > (wol.getQuantityCancelled() + wol
							.getQuantityFilled())) {
						wol.setQuantityCancelled(wol.getQuantityOrdered()
								- wol.getQuantityFilled());
						wol.setPurchaseOrderLine(null);
						wol.setCompletionDate(currentDate);
						wol.setDbFlag('U');
					} else {
						wol.setDbFlag('X');
					}

				}

			}
			woParent.setStatus(new Status(statusCompleted));
			woParent.setCompletionDate(currentDate);
			woParent.updateSystemUserAndTimestampFromPOUpdateInfo(getPOUpdateInfo(woParent
					.getID()));
			this.store(woParent);

			WorkOrderSplit wos = new WorkOrderSplit();
			wos.setParentWorkOrder(woParent);
			wos.setChildWorkOrder(woChild);
			this.insertUpdateWorkOrderSplit(wos, true);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				if (stmtEmblem != null) {
					stmtEmblem.close();
				}
				if (stmtWolr != null) {
					stmtWolr.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return woChild;
	}

	private String getSQLForReplacementWOLs() {

		return "    from WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI, WEARERINVENTORY OLDWI"
				+ "    where WO.WORKORDER_ID = ? "
				+ "     and WOL.WORKORDER_ID = WO.WORKORDER_ID "
				+ "     and WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
				+ "     and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
				+ "     and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
				+ "     and OLDWI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID ";
	}

	private String getSQLForReplacementWOLsOldWIOnly() {

		return "    from workorder wo, workorderline wol, wearerinventory oldwi"
				+ "    where wo.workorder_id = ? "
				+ "     and wol.workorder_id = wo.workorder_id "
				+ "     and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}

	public void updateReplacementWOLs(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
			Flag beforeAutoReplacementFlag = appServerCache.getAutoFlag(20);

			int activateReplacementFlag = 0;

			String sqlStatement = "" +
					"   select wo.activateReplacementFlag " +
					"     from workorder wo " +
					"   where wo.workorder_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,workOrderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				activateReplacementFlag = rs.getInt(1);
			}
			DbUtils.close(rs,stmt);

			sqlStatement =    "   update wearerinventory w " +
								"     set w.maxinventory = 0, w.maxfreeofcharge = 0, w.dateinactive = greatest(trunc(sysdate), w.dateactive), " +
								"         w.systemuser_id = ?, w.timestamp = ? " +
								"   where w.wearerinventory_id in ( " +
								"      select wi.wearerinventory_id " +
											getSQLForReplacementWOLs() +
								" and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
								"         and wi.circinventory = 0 " +
								"         and wi.freeofchargeqty = 0 " +
								"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.execute();

			DbUtils.close(stmt);

			sqlStatement = "   update wearerinventory w " +
					"     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, " +
					"         w.systemuser_id = ?, w.timestamp = ? " +
					"   where w.wearerinventory_id in ( " +
					"      select wi.wearerinventory_id " +
								getSQLForReplacementWOLs() +
					" and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
					"         and (wi.circinventory != 0 or wi.freeofchargeqty != 0) " +
					"      ) ";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.executeUpdate();

			DbUtils.close(stmt);

			sqlStatement = "   update wearerinventory w " +
								"\t\t\tset w.qtytobereturnedreplacement = 0, " +
								"         w.systemuser_id = ?, w.timestamp = ? " +
								"   where w.wearerinventory_id in ( " +
								"      select oldwi.wearerinventory_id " +
											getSQLForReplacementWOLs() +
								"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.executeUpdate();

			DbUtils.close(stmt);

			sqlStatement =    "   update wearerinventory w " +
								"     set w.maxinventory = NVL(w.old_maxinventory, w.circinventory), " +
								"         w.temporarymaxinventory = NVL(w.old_maxinventory, w.circinventory), " +
								"         w.maxfreeofcharge = w.freeofchargeqty, " +
								"         w.repl_stilltobecharged = null, " +
								"         w.systemuser_id = ?, w.timestamp = ? " +
								"   where w.wearerinventory_id in ( " +
								"      select oldwi.wearerinventory_id " +
											getSQLForReplacementWOLs() +
								"             and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
								"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, workOrderID);

			stmt.executeUpdate();

			DbUtils.close(stmt);

			sqlStatement =    "  select uif.uniqueitem_id " +
								"     from uniqueitemflag uif " +
								"  where uif.flag_id in (?,?) " +
								"     and uif.uniqueitem_id in ( " +
								"      select uinp.uniqueitem_id " +
								"        from uniqueitemnonpool uinp " +
								"       where (uinp.wearerinventory_id, uinp.replacementworkorderline_id) in ( " +
								"          select oldwi.wearerinventory_id, wol.workorderline_id " +
											  getSQLForReplacementWOLsOldWIOnly() +
								"         ) " +
								"      ) " + (activateReplacementFlag != 1 ? "     and uif.startdate = ? " : "");

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
			stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1);
			stmt.setLong(index++, workOrderID);

			if(activateReplacementFlag != 1) {
				stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			}
			rs = stmt.executeQuery();

			ArrayList uniqueItemsIds = new ArrayList();
			long uiId = -1;
			while (rs.next()) {
				uiId = rs.getLong(1);
				if(!rs.wasNull()) {
					uniqueItemsIds.add(uiId);
				}
			}
			DbUtils.close(rs, stmt);

			if(!uniqueItemsIds.isEmpty()) {
				sqlStatement = "  delete uniqueitemflag uif " +
								"  where " +
								"   ((uif.flag_id = ? " +
								(activateReplacementFlag != 1 ? "  and uif.startdate = ? " : "") +
								" )  or (uif.flag_id = ?)" +
								"    )" +
								(!uniqueItemsIds.isEmpty() ? "   AND   " + prepareConditionsForSqlInSplitted("uif.uniqueitem_id", uniqueItemsIds.size()) : " ");



				stmt = con.prepareStatement(sqlStatement);

				index = 1;

				stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
				if(activateReplacementFlag != 1) {
					stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
				}
				stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1);

				for (int i = 0; i < uniqueItemsIds.size(); i++) {
					stmt.setLong(index++, (long)uniqueItemsIds.get(i));
				}

				stmt.executeUpdate();

				DbUtils.close(stmt);

				sqlStatement = "  update uniqueitemnonpool uinp " +
									 "     set uinp.replacementworkorderline_id = null, " +
									 "         uinp.systemuser_id = ?, uinp.timestamp = ? " +
									 "  where " + prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueItemsIds.size());

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

				for (int i = 0; i < uniqueItemsIds.size(); i++) {
					stmt.setLong(index++, (long)uniqueItemsIds.get(i));
				}

				stmt.executeUpdate();

				DbUtils.close(stmt);

			}

			sqlStatement =    "  update nonuniqueitem nui " +
								"     set nui.flag_id = null, nui.flagstartdate = null, nui.replacementworkorderline_id = null, " +
								"         nui.systemuser_id = ?, nui.timestamp = ? " +
								"   where nui.flag_id in (?,?) " +
								"     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
								"          select oldwi.wearerinventory_id, wol.workorderline_id " +
											  getSQLForReplacementWOLsOldWIOnly() +
								"      ) " + (activateReplacementFlag != 1 ? "     and nui.flagstartdate = ? " : "");

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
			stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1);
			stmt.setLong(index++,workOrderID);

			if(activateReplacementFlag != 1) {
				stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			}

			stmt.executeUpdate();

			DbUtils.close(stmt);

			Flag autoQuitFlag = appServerCache.getAutoFlag(24);

			sqlStatement = "  update nonuniqueitem nui set nui.replacementworkorderline_id = null, " +
				"         nui.systemuser_id = ?, nui.timestamp = ? " +
				"   where nui.flag_id = ? " +
				"     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
				"          select oldwi.wearerinventory_id, wol.workorderline_id " +
				getSQLForReplacementWOLsOldWIOnly() +
				"      ) ";

			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, autoQuitFlag != null ? autoQuitFlag.getID() : -1);
			stmt.setLong(index,workOrderID);

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * This method reads information about a replacement work order and returns an ArrayList containing the following:
	 *
	 * a1|a2|a3
	 * a1 is the circulating inventory of the old wearer inventory;
	 * a2 is the returned qty of the old wearer inventory;
	 * a3 is the circulating inventory of the new wearer inventory;
	 *
	 * The list is empty if no replacement line is found.
	 */
	public ArrayList<Long> getInfoAboutReplacementWO( long workOrderID ) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList<Long> al = new ArrayList<>();

		try {
			String sqlStatement = " select OLDWI.CIRCINVENTORY, OLDWI.RETURNEDQTY, WI.CIRCINVENTORY " + getSQLForReplacementWOLs() ;

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, workOrderID );

			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 1;
				al.add(rs.getLong(idx++)) ;
				al.add(rs.getLong(idx++)) ;
				al.add(rs.getLong(idx++)) ;
			}

		}

		catch ( Exception e ) {
			ExceptionHandlerServer
					.handle( e );
		}
		finally {
			DbUtils.close( rs,
					stmt );
		}

		return al;
	}

	/**
	 * This method returns the sum of the quantities reserved by the other work order lines in the BU of the current user
	 * on the stock reservations of the given work order line
	 */
	public int getQtyTotalReservedOthers( long workOrderLineID, boolean unquelyCoded, ArrayList workOrderIds, Date dateNeeded, boolean higherPrio ) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasPSPOOS = systemSettingsAndModulesMgr.hasModule( ABSModules.PSPOOS );

		int sum = 0;

		//the work order ids are split into comma separated lists of at most maxasize ids each
		int maxasize = 999;
		int asize = 1;
		if (workOrderIds != null) {
			asize = (int) (Math.floor((double) workOrderIds.size() / maxasize) + 1.0);
		}
		StringBuffer[] aWoIdsList = new StringBuffer[asize];
		if (workOrderIds != null && !workOrderIds.isEmpty()) {
			int carraycnt = 0;
			int cnt = 0;
			StringBuffer woIdsList = new StringBuffer();
			for (int i = 0; i < workOrderIds.size(); i++) {
				if (cnt >= maxasize) {
					carraycnt++;
					cnt = 0;
					woIdsList = new StringBuffer();
				}
				woIdsList.append((cnt == 0 ? "" : ", ") + workOrderIds.get(i));
				aWoIdsList[carraycnt] = woIdsList;
				cnt++;
			}
		}

		try {
			long statusIDCancel = appServerCache.getStatusID( "WO", "40", getSession().getLocale() );
			long statusIDCompleted = appServerCache.getStatusID( "WO", "30", getSession().getLocale() );
			long statusIDWaitingForApproval = appServerCache.getStatusID( "WO", "05", getSession().getLocale() );

			String sqlStatement =
					"SELECT SUM(C.QUANTITY)" +
							" FROM " +
							" (SELECT DISTINCT SRPG1.STOCKRESERVATIONPERGRADE_ID\n" +
							"          FROM STOCKRESERVATIONPERGRADE SRPG1,\n" +
							"               STOCKRESERVATIONPERGRADE SRPG2,\n" +
							"               WORKORDERLINERESERVATION WOLR\n" +
							"         WHERE SRPG2.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" +
							"           AND SRPG1.STOCKDEFINITIONPERITEM_ID = SRPG2.STOCKDEFINITIONPERITEM_ID\n" +
							"           AND WOLR.WORKORDERLINE_ID = ?) T," +
							"WORKORDER A, " +
							"WORKORDERLINE B, " +
							"WORKORDERLINERESERVATION C, " +
							"STOCKROOM S " +
							" WHERE " +
							" A.WORKORDER_ID = B.WORKORDER_ID " +
							" AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID" +
							" AND T.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID " +
							" AND B.WORKORDERLINE_ID <> ? " +
							" AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
							" AND S.MANAGEDBYBU_ID = ? " +
							" AND A.DELIVERFROM = ? " +
							" AND A.STATUS_ID NOT IN (" +
							statusIDCancel + ", " +
							statusIDCompleted + ", " +
							statusIDWaitingForApproval +
							")" +

							" AND (A.ORIGIN <> 6 OR (A.DRIVERSALES = 'N' AND A.MOUNTINGORDERSALES = 'N') ) " +
							" AND (A.AVAILABILITY <> ? OR A.ALLOWPHASEDELIVERY = 'Y') ";

			//add the Work Order Filter if any
			if(workOrderIds!=null && !workOrderIds.isEmpty()) {
				sqlStatement += " AND (";
				StringBuffer sbuf = new StringBuffer(sqlStatement);
				for (int i = 0; i < asize; i++) {
					if (i > 0) {
						sbuf.append(" OR ");
					}
					sbuf.append("A.WORKORDER_ID IN (" + aWoIdsList[i] + ") ");
				}
				sbuf.append(")");
				sqlStatement = sbuf.toString();
			}

			sqlStatement += " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID ";

			if ( !unquelyCoded ){
				sqlStatement += " AND C.STOCKTYPE = ? ";
			}

			//add date filter for prio if higher prio parameter is true
			if(higherPrio){
				sqlStatement += " AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND B.WORKORDERLINE_ID < ?)) ";
			}

			if ( hasPSPOOS ){
				sqlStatement += " AND (NOT exists\n" +
						"        (SELECT osp.status\n" +
						"           FROM outofserviceproduct osp\n" +
						"          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
						"                T.stockreservationpergrade_id\n" +
						"            AND osp.sequencenumber =\n" +
						"                (SELECT max(osp.sequencenumber)\n" +
						"                   FROM outofserviceproduct osp\n" +
						"                  WHERE osp.stockreservationpergrade_id =\n" +
						"                        T.stockreservationpergrade_id)) OR not exists\n" +
						"        (SELECT sa.oosrestriction_id\n" +
						"           FROM stockroomoosactions sa\n" +
						"          WHERE sa.stockroom_id = S.stockroom_id\n" +
						"            AND sa.oosaction_id =  ?\n" +
						"            AND sa.oosrestriction_id = ?)) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, workOrderLineID);
			stmt.setLong(i++, workOrderLineID);
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(i++, 2L);
			stmt.setInt(i++, 4);
			if ( !unquelyCoded){
				stmt.setInt(i++, 1);
			}

			//set the needed date and work order line parameters of the priority filter
			if(higherPrio){
				stmt.setDate(i++, dateNeeded);
				stmt.setDate(i++, dateNeeded);
				stmt.setLong(i++, workOrderLineID);
			}

			if(hasPSPOOS){
				stmt.setLong(i++, 1L);
				stmt.setLong(i++, 4L);
				stmt.setLong(i++, 2L);
			}

			rs = stmt.executeQuery();

			rs.next();
			sum = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sum;

	}

	public void updateWorkOrderAvailability(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET AVAILABILITY  = ?, " +
					"AVAILABILITYTIMESTAMP = ?, " +
					" TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
					" WHERE WORKORDER_ID = ?  ";


			DbUtils.close( stmt );
			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong(1, wo.getAvailability());
			stmt.setTimestamp(2, wo.getAvailabilityTimestamp());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, getSession().getSysUserProfile().getID() );
			stmt.setLong(5, wo.getID() );

			stmt.execute();

		}
		catch ( Exception e ) {
			ExceptionHandlerServer
					.handle( e );
		}
		finally {
			DbUtils.close( rs,
					stmt );
		}
	}
  @Override
  public String getDBColumnNameByIndex(int i)
  {
    String sReturn = "";
    String sPickListNumber = " ( select " +
      (isOracle112Compatible() ? "listagg(X.PICKLISTNUMBER, ', ') within group (order by PICKLISTNUMBER desc)" : "stragg(X.PICKLISTNUMBER") +
      " PICKLISTNUMBER " +
      "  from " +
      "  (select distinct PL.PICKLISTNUMBER, B.ORIGIN, B.WORKORDER_ID " +
      " from PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
      " where PL.PICKLIST_ID=PLL.PICKLIST_ID and PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID " +
      "and upper(PLO.BASELINETABLE)='WORKORDERLINE' and PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = 'PL' " +
      "and S.CODE <> '40' and S.CODE <> '60' and PLO.BASELINETYPE=B.ORIGIN and PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID=B.WORKORDER_ID " +
      (isOracle112Compatible() ? "" : "order by PICKLISTNUMBER desc") +
      ") x " +
      "  where X.ORIGIN = A.ORIGIN and X.WORKORDER_ID = A.WORKORDER_ID " +
      "group by A.WORKORDER_ID) ";

    String sHistPickListNumber = " ( select " +
      (isOracle112Compatible() ? "listagg(X.PICKLISTNUMBER, ', ') within group (order by PICKLISTNUMBER desc)" : "stragg(X.PICKLISTNUMBER") +
      " PICKLISTNUMBER " +
      "  from " +
      "  (select distinct PL.PICKLISTNUMBER, B.ORIGIN, B.WORKORDER_ID " +
      " from PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
      " where PL.PICKLIST_ID = PLL.PICKLIST_ID and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
      "and upper(PLO.BASELINETABLE) ='WORKORDERLINE' and PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' " +
      "and S.CODE = '60' and PLO.BASELINETYPE = B.ORIGIN and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = B.WORKORDER_ID " +
      (isOracle112Compatible() ? "" : "order by PICKLISTNUMBER desc") +
      ") X " +
      "  where X.ORIGIN = A.ORIGIN and X.WORKORDER_ID = A.WORKORDER_ID" +
      " group by A.WORKORDER_ID) ";

    String sCustomerRanking = "(select CR.RANKING\n" +
      "          from CUSTOMERRANKING CR\n" +
      "         where CR.CUSTOMERRANKING_ID = CUSTOMER.CUSTOMERRANKING_ID)";

    String sLineNumber = "case\n" +
      "         when A.WEAREREMPLOYMENT_LINK_ID is not null then\n" +
      "          coalesce((select PD.CODE\n" +
      "                     from WEAREREMPLOYMENT  WE,\n" +
      "                          DISTRIBUTIONPOINT DIP,\n" +
      "                          DEPARTMENT        D\n" +
      "                     left outer join PLANTDEPARTMENT PD\n" +
      "                       on D.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                    where A.WEAREREMPLOYMENT_LINK_ID =\n" +
      "                          WE.WEAREREMPLOYMENT_ID\n" +
      "                      and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
      "                      and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID),\n" +
      "                   (select PD.CODE\n" +
      "                      from WEAREREMPLOYMENT  WE,\n" +
      "                           DISTRIBUTIONPOINT DIP,\n" +
      "                           DEPARTMENT        D,\n" +
      "                           CUSTOMER          C\n" +
      "                      left outer join PLANTDEPARTMENT PD\n" +
      "                        on C.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                     where A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
      "                       and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
      "                       and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
      "                       and D.CUSTOMER_ID = C.CUSTOMER_ID))\n" +
      "         when A.DISTRIBUTIONPOINT_LINK_ID is not null then\n" +
      "          coalesce((select PD.CODE\n" +
      "                     from DISTRIBUTIONPOINT DIP, DEPARTMENT D\n" +
      "                     left outer join PLANTDEPARTMENT PD\n" +
      "                       on D.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                    where A.DISTRIBUTIONPOINT_LINK_ID =\n" +
      "                          DIP.DISTRIBUTIONPOINT_ID\n" +
      "                      and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID),\n" +
      "                   (select PD.CODE\n" +
      "                      from DISTRIBUTIONPOINT DIP, DEPARTMENT D, CUSTOMER C\n" +
      "                      left outer join PLANTDEPARTMENT PD\n" +
      "                        on C.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "                     where A.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
      "                       and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
      "                       and D.CUSTOMER_ID = C.CUSTOMER_ID))\n" +
      "         when A.CUSTOMER_LINK_ID is not null then\n" +
      "          (select PD.CODE\n" +
      "             from CUSTOMER C\n" +
      "             left outer join PLANTDEPARTMENT PD\n" +
      "               on C.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
      "            where A.CUSTOMER_LINK_ID = C.CUSTOMER_ID)\n" +
      "         else\n" +
      "          ''\n" +
      "       end";

    String sDepartmentNumber = "coalesce(DEPT2.DEPARTMENTNUMBER, DEPT1.DEPARTMENTNUMBER, null)";
    String sDepartmentName = "coalesce(DEPT2.DESCRIPTION, DEPT1.DESCRIPTION, null)";

    String sSubstitutes =
      "(select sum(WOL.QUANTITYSUBSTITUTE)\n" +
      "          from WORKORDERLINE WOL\n" +
      "         where WOL.WORKORDER_ID = A.WORKORDER_ID)";

    switch (i)
    {
      case 0: { break; }
      case 1: { sReturn = "S.CODE"; break; }
      case 2: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.NEEDEDDATE"); break; }
      case 3: { sReturn = "A.EXPECTEDCOMPLETEDATE"; break; }
      case 4: { sReturn = "R.ROUTENUMBER"; break; }
      case 5: { sReturn = "R.DESCRIPTION"; break; }
      case 6: { sReturn = getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", "" + getSession().getCurrentLanguage().getID()); break; }
      case 7: { sReturn = "(select C.CUSTOMERNUMBER\n" +
          "                          from CUSTOMER C\n" +
          "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)"; break; }
      case 8: { sReturn = "(select C.NAME\n" +
          "                          from CUSTOMER C\n" +
          "                         where C.CUSTOMER_ID = A.CUSTOMER_LINK_ID)"; break; }
      case 9: { sReturn = sDepartmentNumber; break; }
      case 10: { sReturn = sDepartmentName; break; }
      case 11: { sReturn = "A.SYSTEMUSER_ID"; break; }
      case 12: { sReturn = "A.TIMESTAMP"; break; }
      case 13: {
          sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? "A.DELIVERFROM" : null);
           break;
        }
      case 14: { sReturn = "A.ORDERED"; break; }
      case 15: { sReturn = "A.REFERENCENUMBER"; break; }
      case 17: { sReturn = "A.ENTRYDATE"; break; }
      case 18: { sReturn = "A.REQUESTDATE"; break; }
      case 19: { sReturn = "A.COMPLETIONDATE"; break; }
      case 20: { sReturn = "A.CUSTOMEROWNED"; break; }
      case 21: { sReturn = "A.BILLTOCUSTOMERRELATED"; break; }
      case 22: { sReturn = "A.ALLOWPHASEDELIVERY"; break; }
      case 23: { sReturn = "A.LABELSPRINTED"; break; }
      case 24: { sReturn = "A.EMBLEMPICKLISTPRINTED"; break; }
      case 26: { sReturn = "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID)"; break; }
      case 27: { sReturn = "A.REMARK"; break; }
      case 28: { sReturn = "A.AVAILABILITY"; break; }
      case 29: { sReturn = sSubstitutes; break; }
      case 30: { sReturn = "A.DIRECTINVOICE"; break; }
      case 31: { sReturn = "(select BU2.CODE from BUSINESSUNIT BU2 where BU2.BUSINESSUNIT_ID = A.INVOICEBUSINESSUNIT_ID)"; break; }
      case 32: { sReturn = "DPOINT.DESCRIPTION"; break; }
      case 33: { sReturn = "STM.CODE"; break; }
      case 34: { sReturn = "STM.DESCRIPTION"; break; }
      case 35: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : "(select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID)"); break; }
      case 36: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID() + "")); break; }
      case 37: { sReturn = "A.STARTRENTFROM"; break; }
      case 38: { sReturn = "A.STARTRENTDATE"; break; }
      case 39: { sReturn = " (select PLD.CODE from PLANTDEPARTMENT PLD where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) "; break; }
      case 40: { sReturn = " (select PLD.DESCRIPTION from PLANTDEPARTMENT PLD where PLD.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID) "; break; }
      case 41: { sReturn = "A.CREATIONUSER_ID"; break; }
      case 42: { sReturn = "A.WEBUSER"; break; }
      case 43: { sReturn = "A.REPLACEMENT"; break; }
      case 44: { sReturn = "A.WORKORDERPRINTED"; break; }
      case 45: { sReturn = sPickListNumber; break; }
      case 46: { sReturn = "A.LASTPRINTED_DATE"; break; }
      case 47: { sReturn = "A.LASTPRINTEDSYSTEMUSER_ID"; break; }
      case 48: { sReturn = "SR.CODE"; break; }
      case 49: { sReturn = "SR.NAME"; break; }
      case 50: { sReturn = "BU3.CODE"; break; }
      case 51: { sReturn = "PL.CODE"; break; }
      case 52: { sReturn = "A.FIXEDSTOCKROOM"; break; }
      case 53: { sReturn = "A.EXPRESSORDER"; break; }
      case 54: { sReturn = "A.AVAILABILITYTIMESTAMP"; break; }
      case 55: { sReturn = "MOVEDWE.WEARERNUMBER"; break; }
      case 56: { sReturn = "MOVEDWE.WEARERNAME"; break; }
      case 57: { sReturn = "MOVEDCUST.CUSTOMERNUMBER"; break; }
      case 58: { sReturn = "OPR.SEQUENCENUMBER"; break; }
      case 59: { sReturn = "OPR.PRIORITYCODE"; break; }
      case 60: { sReturn = getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID","ORDERPRIORITY",getSession().getCurrentLanguage().getID() +""); break; }
      case 61: { sReturn = "OPR.ACTIVE"; break; }
      case 62: { sReturn = "OPR.PRIORITYCOLOR"; break; }
      case 63: { sReturn = sCustomerRanking; break; }
      case 64: { sReturn = "WEL.WEARERNUMBER"; break; }
      case 65: { sReturn = "WEL.WEARERNAME"; break; }
      case 66: { sReturn = "C.REMARK"; break; }
      case 67: { sReturn = "A.AXAPTAVKONR"; break; }
      case 68: { sReturn = "A.EXPORTED"; break; }
      case 69: { sReturn = "A.EXPORTDATE"; break; }
      case 70: { sReturn = ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.DRIVERSALES"); break; }
      case 71: { sReturn = "E.EMPLOYEENUMBER"; break; }
      case 72: { sReturn = "E.NAME"; break; }
      case 73: { sReturn = "(select T.CODE from TRUCK T where T.TRUCK_ID = A.TRUCK_ID )"; break; }
      case 74: { sReturn = "(select T.DESCRIPTION from TRUCK T where T.TRUCK_ID = A.TRUCK_ID )"; break; }
      case 75: { sReturn = "A.SLADELIVERYDATE"; break; }
      case 76: { sReturn = sLineNumber; break; }
      case 77: { sReturn = "A.RESERVATIONTIMESTAMP"; break; }
      case 78: { sReturn = "(select WORN.REFERENCENUMBER from WOREFERENCENUMBER WORN where WORN.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID)"; break; }
      case 79: { sReturn = "(select WORN.DESCRIPTION from WOREFERENCENUMBER WORN where WORN.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID)"; break; }
      case 80: { sReturn = "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = A.INTERNALPROCESSINGBU_ID)"; break; }
      case 82: { sReturn = "(select DEBTOR.NAME from CUSTOMER DEBTOR where DEBTOR.CUSTOMER_ID = A.DEBTOR_ID)"; break; }
      case 83: { sReturn = "(select DEBTOR.CUSTOMERNUMBER from CUSTOMER DEBTOR where DEBTOR.CUSTOMER_ID = A.DEBTOR_ID)"; break; }
      case 84: { sReturn = "(select DT.CODE from DELIVERYTERM DT where DT.DELIVERYTERM_ID = A.DELIVERYTERM_ID)"; break; }
      case 85: { sReturn = this.getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", getSession().getCurrentLanguage().getID() +""); break; }
      case 86: { sReturn = "(select ST.CODE from SHIPMENTTYPE ST where ST.SHIPMENTTYPE_ID = A.SHIPMENTTYPE_ID)"; break; }
      case 87: { sReturn = this.getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", getSession().getCurrentLanguage().getID() +""); break; }
      case 88: { sReturn = "(select CP.NAME from CONTACTPERSON CP where A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)"; break;}
      case 89: { sReturn = "(select CP.CONTACTPERSONNUMBER from CONTACTPERSON CP where A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)"; break;}
      case 92: { sReturn = "(select CM.CODE from COMMUNICATIONMETHOD CM where CM.COMMUNICATIONMETHOD_ID = A.COMMUNICATIONMETHOD_ID)"; break;}
      case 93: { sReturn = this.getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", getSession().getCurrentLanguage().getID() +"");  break;}
      case 94: { sReturn = "A.OPPORTUNITY"; break; }
      case 95: { sReturn = "A.ADDEDTOITEMPICKINGPOOL"; break; }
      case 106: { sReturn = sHistPickListNumber; break; }
      case 107: { sReturn = "A.APPROVEDBYCUSTOMER"; break; }
      case 109: { sReturn = "POHOP.SEQUENCENUMBER"; break; }
      case 110: { sReturn = "POHOP.PRIORITYCODE"; break; }
      case 111: { sReturn = getCFsDescriptionSubSelect("POH.ORDERPRIORITY_ID","ORDERPRIORITY",getSession().getCurrentLanguage().getID() +""); break; }
      case 112: { sReturn = "POHOP.PRIORITYCOLOR"; break; }
      case 113: { sReturn = "POHOP.PURCHASECATEGORY"; break; }
      case 114: { sReturn = "A.INTERNALSHIPPINGDATE"; break; }
      case 115: { sReturn = "(select distinct 1\n" +
          "  from WORKORDERLINE WOL, WORKORDERLINEMODIFICATION WOLM\n" +
          " where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID\n" +
          "   and WOL.WORKORDER_ID = A.WORKORDER_ID)"; break; }
      case 120: { sReturn = "C.FIRSTNAME"; break; }
      case 123: { sReturn = "A.DELIVERFROM"; break; }
      case 124: { sReturn = getSqlForCreatedBy(); break; }
      case 126: { sReturn = "CH.CODE"; break; }
      case 127: { sReturn = "CH.NAME"; break; }
      default:
      {
        sReturn = "";
        break;
      }
    }
    return sReturn;
  }


  public ArrayList getWorkOrdersForSRG(long stokReservationPerGradeID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
      String sqlString =
        " select distinct wol.workorder_id from stockreservationpergrade srg, workorderlinereservation wolr, workorderline wol, workorder wo, status s " +
          " where   srg.stockreservationpergrade_id=wolr.stockreservationpergrade_id " +
          " and wolr.workorderline_id=wol.workorderline_id " +
          " and wol.workorder_id=wo.workorder_id " +
          " and wo.status_id=s.status_id " +
          " and srg.stockreservationpergrade_id = ? " +
          " and wo.deliverfrom= 2 and s.statustype='WO' " +
          " and s.code in ('10', '20', '25' ) " +
          " order by wol.workorder_id desc";

      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, stokReservationPerGradeID);

      rs = stmt.executeQuery();

      al = new ArrayList();
      while (rs.next())
      {
        WorkOrder wo = new WorkOrder();
        wo.setID(rs.getLong(1));
        al.add(wo);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	private String getSqlStatementWOForDynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, int tabNr,
			boolean isCallFromDashBoard) throws ServerArchipelException {
		try {
			// Retrieve search criteria Retrieve Mode and Custom Search Dates
			if (sc != null) {

				// Get retrieveDataOption condition object
				SelectionCriteria.ConditionObject co = sc.getConditionForField("retrieveDataOption");
				if (co != null) {
					// Set retrieveDataOption value
					setRetrieveDataOption(((Byte) co.getValue()).byteValue());

					// Remove retrieveDataOption condition object
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("selectDate");
				if (co != null) {
					setDateSelect(((Integer) co.getValue()).intValue());
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("selectDateFrom");
				if (co != null) {
					setDateFrom((java.sql.Date) co.getValue());
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("selectDateTo");
				if (co != null) {
					setDateTo((java.sql.Date) co.getValue());
					sc.removeCondition(co);
				}
			}

			// Build SQL statement
			StringBuffer sqlStatement = new StringBuffer();
			sqlStatement.append(
					// Base table with LEFT OUTER JOIN for the processing stockroom
					" from WORKORDER A " + "        left outer join STOCKROOM SR "
							+ "on SR.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID ");

			// Add LEFT OUTER JOIN for retrieving employeeCode field
			if (sc.getVisibleColumns().contains(72)
					|| sc.getVisibleColumns().contains(71)) {
				sqlStatement.append("  left outer join EMPLOYEE E " + "on E.EMPLOYEE_ID =  A.DRIVEREMPLOYEE_ID ");
			}

			// Add JOIN for retrieving businessUnitCode and plantCode field
			if (sc.getVisibleColumns().contains(26)
					|| sc.getVisibleColumns().contains(50)
					|| sc.getVisibleColumns().contains(51)) {
				sqlStatement.append(
						" join BUSINESSUNIT BU3 " + "on BU3.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID"
								+ "\tjoin PLANT PL " + "on BU3.PLANT_ID = PL.PLANT_ID ");
			}

			if (sc.getVisibleColumns().contains(97)
					|| sc.getVisibleColumns().contains(96)) {
				sqlStatement.append(
						" left outer join SYSTEMUSER APPROVALU on APPROVALU.SYSTEMUSER_ID = A.APPROVALUSER_ID ");
			}

			// Left outer join needed for getting the creation user
			if (sc.getVisibleColumns().contains(41)) {
				sqlStatement.append(" left outer join SYSTEMUSER SYSU on SYSU.SYSTEMUSER_ID = A.CREATIONUSER_ID ");
			}

			// Left outer join needed for the orderPriority
			boolean priorityUsedAsSelectionCriteria = sc.getConditionForField("PRIORITY_CODE") != null
					|| sc.getConditionForField("SEQUENCENUMBER") != null;
			if (priorityUsedAsSelectionCriteria || (sc.getVisibleColumns().contains(58))
					|| sc.getVisibleColumns().contains(61)
					|| sc.getVisibleColumns().contains(59)
					|| sc.getVisibleColumns().contains(62)
					|| sc.getVisibleColumns().contains(60)) {
				sqlStatement
						.append(" left outer join ORDERPRIORITY OPR on OPR.ORDERPRIORITY_ID = A.ORDERPRIORITY_ID ");
			}

			// Left outer join needed for the orderPriority on purchase order
			boolean poPriorityUsedAsSelectionCriteria = sc.getConditionForField("INTERNAL_PO_PRIORITY_CODE") != null
					|| sc.getConditionForField("INTERNAL_PO_PRIORITY_NUMBER") != null;

			if (poPriorityUsedAsSelectionCriteria
					|| (sc.getVisibleColumns().contains(109))
					|| sc.getVisibleColumns().contains(110)
					|| sc.getVisibleColumns().contains(111)
					|| sc.getVisibleColumns().contains(112)
					|| sc.getVisibleColumns().contains(113)) {
				sqlStatement.append(
						" left join PURCHASEORDERHEADER POH on to_char(POH.PURCHASEORDERNUMBER) = A.REFERENCENUMBER "
                                + " left join ORDERPRIORITY POHOP " + "on POHOP.ORDERPRIORITY_ID = POH.ORDERPRIORITY_ID "
						);
			}

			// Left outer join needed for getting routeNumber
			boolean routeUsedAsSelectionCriteria = sc.getConditionForField("ROUTENUMBER") != null
					|| sc.getConditionForField("DRIVINGDAY") != null;
			if (routeUsedAsSelectionCriteria || sc.getVisibleColumns().contains(4)
					|| sc.getVisibleColumns().contains(5)
					|| sc.getVisibleColumns().contains(6)) {
				sqlStatement.append("  left outer join ROUTE R " + "on R.ROUTE_ID = A.ROUTE_ID ");
			}

			// Add LEFT OUTER JOIN needed to get servicceTeamCode field
			if ((sc.getVisibleColumns().contains(20))
					|| sc.getVisibleColumns().contains(15)
					|| sc.getVisibleColumns().contains(33)
					|| sc.getVisibleColumns().contains(34)
					|| sc.getVisibleColumns().contains(63)
					|| sc.getConditionForField("serviceTeamCode") != null
					|| sc.getConditionForField("serviceTeamDesc") != null) {
				sqlStatement.append(
						" left outer join CUSTOMER on CUSTOMER.CUSTOMER_ID = A.CUSTOMER_LINK_ID  "
								+ " left outer join SERVICETEAM STM on STM.SERVICETEAM_ID = CUSTOMER.SERVICETEAM_ID ");
			}

			// Add LEFT OUTER JOIN for retrieving wearerCode field
			if (sc.getVisibleColumns().contains(65)
					|| sc.getVisibleColumns().contains(120)
					|| sc.getVisibleColumns().contains(64)
					|| sc.getVisibleColumns().contains(66)
					|| getTabNr() == 3) {
				sqlStatement.append("   left outer join WEAREREMPLOYMENT BB on BB.WEAREREMPLOYMENT_ID = A.WEAREREMPLOYMENT_LINK_ID "
								+ "\t\tleft outer join WEARER C on C.WEARER_ID = BB.WEARER_ID");
			}

			// Add LEFT OUTER JOIN for Plant Department Number and Description
			if (sc.getVisibleColumns().contains(39)
					|| sc.getVisibleColumns().contains(40)) {
				sqlStatement.append(
						"        left outer join PLANTDEPARTMENT PLD on A.PLANTDEPARTMENT_ID = PLD.PLANTDEPARTMENT_ID ");
			}

			// Add LEFT OUTER JOIN for retrieving distributionPointCode field
			if (sc.getVisibleColumns().contains(32)
					|| sc.getVisibleColumns().contains(9)
					|| sc.getVisibleColumns().contains(10)
					|| getTabNr() == 3) {
				sqlStatement.append(
						"    left outer join DISTRIBUTIONPOINT_LINK DPOINT " 
								+	"on DPOINT.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID "
								+"    left outer join DISTRIBUTIONPOINT P " 
								+	   "on P.DISTRIBUTIONPOINT_ID = DPOINT.DISTRIBUTIONPOINT_ID "
								+ "\t\t left outer join DEPARTMENT DEPT2 "
								+     		 "on DEPT2.DEPARTMENT_ID = P.DEPARTMENT_ID ");
			}
			
			// Add LEFT OUTER JOIN for retrieving the wearer's distribution point and department
			if (sc.getVisibleColumns().contains(9)
					|| sc.getVisibleColumns().contains(10)
					|| sc.getVisibleColumns().contains(64)
					|| sc.getVisibleColumns().contains(65)
					|| sc.getVisibleColumns().contains(120)
					|| sc.getVisibleColumns().contains(66)) {
				sqlStatement.append(
						"    left outer join WEAREREMPLOYMENT_LINK WEL " 
								+ "on WEL.WEAREREMPLOYMENT_LINK_ID = A.WEAREREMPLOYMENT_LINK_ID "
								+"    left outer join DISTRIBUTIONPOINT_LINK DP_LINK " 
								+	   "on DP_LINK.DISTRIBUTIONPOINT_LINK_ID = WEL.DISTRIBUTIONPOINT_LINK_ID "
								+ "\t\t left outer join DISTRIBUTIONPOINT DP1 "
								+     		 "on DP1.DISTRIBUTIONPOINT_ID = DP_LINK.DISTRIBUTIONPOINT_ID "
								+ "\t\t left outer join DEPARTMENT DEPT1 "
								+     		 "on DEPT1.DEPARTMENT_ID = DP1.DEPARTMENT_ID ");
			}

			if (sc.getVisibleColumns().contains(57)
					|| sc.getVisibleColumns().contains(56)
					|| sc.getVisibleColumns().contains(55)) {
				sqlStatement.append(
						"    left outer join WEAREREMPLOYMENT_LINK MOVEDWE\n" +
						"    on MOVEDWE.WEAREREMPLOYMENT_LINK_ID = A.MOVEDWEAREREMPLOYMENTLINK_ID\n" +

						"  left outer join DISTRIBUTIONPOINT DP\n" +
						"    on DP.DISTRIBUTIONPOINT_ID = " +
						"MOVEDWE.DISTRIBUTIONPOINT_LINK_ID\n" +

						"  left outer join DEPARTMENT D\n" +
						"    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +

						"  left outer join CUSTOMER MOVEDCUST\n" +
						"    on MOVEDCUST.CUSTOMER_ID = D.CUSTOMER_ID");
			}

			// Add LEFT OUTER JOIN for retrieving chainCode field
			if (sc.getVisibleColumns().contains(126)
					|| sc.getVisibleColumns().contains(127)) {
				sqlStatement.append(
						" left outer join CUSTOMER CUSTCH on CUSTCH.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
								+ "  left outer join CHAIN CH on CUSTCH.CHAIN_ID = CH.CHAIN_ID ");
			}

			// Add needed join for reference to selection criteria
			sqlStatement.append(", STATUS S " + "where A.STATUS_ID = S.STATUS_ID " + "and S.STATUSTYPE = 'WO' ");

			// Apply date select filter of RetrieveMode
			String selectDateFilter = "";
			switch (getDateSelect()) {
				case 2: // Entry Date
					selectDateFilter = " and ? <= A.ENTRYDATE and A.ENTRYDATE <= ? ";
					break;
				case 3: // Needed Date
					selectDateFilter = " and ? <= A.NEEDEDDATE and A.NEEDEDDATE <= ? ";
					break;
				case 4: // Request Date
					selectDateFilter = " and ? <= A.REQUESTDATE and A.REQUESTDATE <= ? ";
					break;
				case 5: // Shipping Date
					selectDateFilter = " and ? <= A.INTERNALSHIPPINGDATE and A.INTERNALSHIPPINGDATE <= ? ";
					break;
				case 6: // Expected Complete Date
					selectDateFilter = " and ? <= A.EXPECTEDCOMPLETEDATE and A.EXPECTEDCOMPLETEDATE <= ? ";
					break;
			}
			sqlStatement.append(selectDateFilter);

			// Status and origin values collected for the "in" / "not in" conditions
			ArrayList statusIn = new ArrayList();
			ArrayList statusNotIn = new ArrayList();
			ArrayList originIn = new ArrayList();
			ArrayList originNotIn = new ArrayList();

			if (onlyApproved) {
				statusNotIn = addValueToArray(statusNotIn, "05", null);
				originNotIn = addValueToArray(originNotIn, 7, null);
			} else {
				if (tabNr == 7) {

					statusIn = addValueToArray(statusIn, "05", statusNotIn);
					sqlStatement.append(" and A.APPROVEDBYCUSTOMER = 1");
				} else {
					statusIn = addValueToArray(statusIn, "05", statusNotIn);
					sqlStatement.append(" and A.APPROVEDBYCUSTOMER != 1");
				}

				sqlStatement.append(
						" and exists " +
								"(select D.BUSINESSUNIT_ID " +
								"from BUSINESSUNITSPERUSERGROUP D ,SYSTEMUSER E" +
								" where  " +
								"D.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID and " +
								"D.USERGROUP_ID = E.USERGROUP_ID and " +
								"E.SYSTEMUSER_ID = ? )");
			}

			// Add remaining conditions
			ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew",
					"10", true);
			ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress",
					"20", false);
			ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress",
					"15", true);
			ArrayList statusesWithPriority = getStatusStrFromCondition(sc,
					"statuswithpriority", "25",
					true);
			ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete",
					"30", true);
			ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled",
					"40", true);
			if (statusesNew != null) {
				if (!"".equals(statusesNew.get(1))) {
					statusNotIn = addValueToArray(statusNotIn, "10", null);
				}
				if (!"".equals(statusesNew.get(0))) {
					statusIn = addValueToArray(statusIn, "10", statusNotIn);
				}
			}

			if (statusesInProgress != null) {
				if (!"".equals(statusesInProgress.get(1))) {
					statusNotIn = addValueToArray(
							statusNotIn, "20", null);
				}
				if (!"".equals(statusesInProgress.get(0))) {
					statusIn = addValueToArray(
							statusIn, "20", statusNotIn);
				}
			}

			if (statusesPicked != null) {
				if (!"".equals(statusesPicked.get(1))) {
					statusNotIn = addValueToArray(statusNotIn, "15", null);
				}
				if (!"".equals(statusesPicked.get(0))) {
					statusIn = addValueToArray(statusIn, "15", statusNotIn);
				}
			}

			if (statusesWithPriority != null) {
				if (!"".equals(statusesWithPriority.get(1))) {
					statusNotIn = addValueToArray(statusNotIn,
							"25", null);
				}
				if (!"".equals(statusesWithPriority.get(0))) {
					statusIn = addValueToArray(statusIn,
							"25", statusNotIn);
				}
			}

			if (statusesComplete != null) {
				if (!"".equals(statusesComplete.get(1))) {
					statusNotIn = addValueToArray(statusNotIn,
							"30", null);
				}
				if (!"".equals(statusesComplete.get(0))) {
					statusIn = addValueToArray(statusIn,
							"30", statusNotIn);
				}
			}

			if (statusesCancelled != null) {
				if (!"".equals(statusesCancelled.get(1))) {
					statusNotIn = addValueToArray(statusNotIn,
							"40", null);
				}
				if (!"".equals(statusesCancelled.get(0))) {
					statusIn = addValueToArray(statusIn,
							"40", statusNotIn);
				}
			}

			//If both statusIn and statusNotIn have values, removes from statusIn 
			//all the ones that are also present in statusNotIn
			if (statusNotIn!=null && !statusNotIn.isEmpty() && statusIn!=null && !statusIn.isEmpty()) {
				for (int i=0; i<statusNotIn.size(); i++) {
					int index = statusIn.indexOf(statusNotIn.get(i));
					if (index >= 0) {
						statusIn.remove(index);
					}
				}
			}

			if (statusIn != null && !statusIn.isEmpty()) {
				sqlStatement.append(" and ").append(prepareConditionsForSqlInSplitted("S.CODE", statusIn, statusIn.size()));
			} else if (statusNotIn != null && !statusNotIn.isEmpty()) {
				sqlStatement.append(" and ").append(getEquivalentINStatement("S.CODE", statusNotIn, false, false));
			}

			SelectionCriteria.ConditionObject codept = null;
			SelectionCriteria.ConditionObject cosubst = null;

			setExistSubst(0);
			if (sc != null) {

				// Retrieve stockroomID condition
				SelectionCriteria.ConditionObject co = sc.getConditionForField("stockroomsel");
				if (co != null) {
					long stockRoomID = ((Long) co.getValue()).longValue();
					sqlStatement.append(" and A.PROCESSINGSTOCKROOM_ID=" + stockRoomID + " ");

					// Remove condition stockRoomID
					sc.removeCondition(co);
				}
				// hide stock deliveries
				co = sc.getConditionForField("nostockdeliv");
				if (co != null) {
					originNotIn = addValueToArray(originNotIn, 8, null);
					originNotIn = addValueToArray(originNotIn, 9, null);
					sc.removeCondition(co);
				}
				// only stock deliveries - hide wearer deliveries
				co = sc.getConditionForField("stockdeliv");
				if (co != null) {
					sqlStatement.append(" and (nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0)");
					originIn = addValueToArray(originIn, 8, originNotIn);
					originIn = addValueToArray(originIn, 9, originNotIn);
					sc.removeCondition(co);
				}

				// only garm deliveries
				co = sc.getConditionForField("allgarmsel");
				if (co != null) {
					sqlStatement.append(
							" and  nvl2(A.WEAREREMPLOYMENT_LINK_ID , "
									+ "6" + ", A.ORIGIN ) = "
									+ "6");
					sc.removeCondition(co);
				}

				SelectionCriteria.ConditionObject coCustSel = sc.getConditionForField("custsel");
				if (coCustSel != null) {
					sqlStatement.append(
							" and( A.CUSTOMER_LINK_ID = ? or  DEPT2.CUSTOMER_ID =  ? )");
				}

				sqlStatement.append(buildSqlConditionForBusinessUnitID(isCallFromDashBoard));

				// only picking pool
				co = sc.getConditionForField("poolselection");
				if (co != null) {
					sqlStatement.append(" and  "
							+ " (A.WEAREREMPLOYMENT_LINK_ID is null and (A.ORIGIN not in ( "
							+ "6" + " , "
							+ "7" + " , "
							+ "12" + "))) ");
					sc.removeCondition(co);
				}

				// only stock replenishment pool
				co = sc.getConditionForField("stockReplenishmentSelection");
				if (co != null) {
					sqlStatement.append(
							" and (A.WEAREREMPLOYMENT_LINK_ID is null and A.ORIGIN = "
									+ "12" + ") ");
					sc.removeCondition(co);
				}

				codept = sc.getConditionForField("wo_deptnumber");
				String stmp = "";
				if (codept != null) {
					stmp = " and ( "
							+ getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.getRelOperator(),
									codept.getValue().toString());

					if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
						stmp = stmp + " and ";
					} else {
						stmp = stmp + " or ";
					}

					stmp = stmp
							+ getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.getRelOperator(), codept.getValue().toString())
							+ " ) ";

					sc.removeCondition(codept);
					sqlStatement.append(stmp);
				}

				codept = sc.getConditionForField("wo_deptname");
				stmp = "";
				if (codept != null) {
					stmp = " and ( "
							+ getOneWhereClause("wo_deptname", "dept1.description", codept.getRelOperator(),
									"'" + codept.getValue().toString().replace("'", "''") + "'");

					if (codept.getRelOperator() == 13 || codept.getRelOperator() == 14) {
						stmp = stmp + " and ";
					} else {
						stmp = stmp + " or ";
					}

					stmp = stmp + getOneWhereClause("wo_deptname", "dept2.description", codept.getRelOperator(),
							"'" + codept.getValue().toString().replace("'", "''") + "'") + " ) ";

					sc.removeCondition(codept);
					sqlStatement.append(stmp);
				}

				// existing substitutes
				cosubst = sc.getConditionForField("existSubstitutes");
				if (cosubst != null) {
					if ("Y".equals(cosubst.getValue().toString())) {
						setExistSubst(1);
					}
					if ("N".equals(cosubst.getValue().toString())) {
						setExistSubst(2);
					}
					sc.removeCondition(cosubst);
				}

				// Retrieve driving day condition
				co = sc.getConditionForField("DRIVINGDAY");
				if (co != null) {
					sqlStatement.append(
							" and R.DRIVINGDAY_ID in " + "(select DAY_ID from DAY_DESC where upper(DESCRIPTION) "
									+ " like " + "upper('" + co.getValue().toString().replace("'", "''") + "%') and LANGUAGE_ID = "
									+ getSession().getCurrentLanguage().getID() + " )");
					sc.removeCondition(co);
				}

				// and origin not in / in
				Iterator it = sc.getConditions().iterator();
				ArrayList toRemove = new ArrayList();
				while (it.hasNext()) {
					co = (SelectionCriteria.ConditionObject) it.next();
					if ("origin".equals(co.getField()) && co.getBoolOperator() == 9) {
						if (co.getRelOperator() == 1) {
							originIn = addValueToArray(originIn, co.getValue().toString(), null);
							toRemove.add(co);
						}
						if (co.getRelOperator() == 2) {
							originNotIn = addValueToArray(originNotIn, co.getValue().toString(), originIn);
							toRemove.add(co);
						}
					}

				}

				if (toRemove != null && !toRemove.isEmpty()) {
					it = toRemove.iterator();
					while (it.hasNext()) {
						sc.removeCondition((SelectionCriteria.ConditionObject) it.next());
					}
				}
				
				//If both originIn and originNotIn have values, removes from originIn 
				//all the ones that are also present in originNotIn
				if (originNotIn!=null && !originNotIn.isEmpty() && originIn!=null && !originIn.isEmpty()) {
					for (int i=0; i<originNotIn.size(); i++) {
						int index = originIn.indexOf(originNotIn.get(i));
						if (index >= 0) {
							originIn.remove(index);
						}
					}
				}
				
				if (originIn != null && !originIn.isEmpty()) {
					sqlStatement.append(" and ")
							.append(prepareConditionsForSqlInSplitted("A.ORIGIN", originIn, originIn.size()));
				} else if (originNotIn != null && !originNotIn.isEmpty()) {
					sqlStatement.append(" and ").append(getEquivalentINStatement("A.ORIGIN", originNotIn, false, false));
				}

				// pick list number
				co = sc.getConditionForField("pl.picklistnumber");
				if (co != null) {
					sqlStatement.append(
							" and 0 < (select count(1) "
									+ "          from WORKORDERLINE      WOL, "
									+ "               PICKLISTLINEORIGIN PLO, "
									+ "               PICKLISTLINE       PLL, "
									+ "               PICKLIST           PL "
									+ "         where PL.PICKLIST_ID = PLL.PICKLIST_ID "
									+ "           and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
									+ "           and upper(PLO.BASELINETABLE) = 'WORKORDERLINE' "
									+ "           and PLO.BASELINETYPE = A.ORIGIN "
									+ "           and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
									+ "           and WOL.WORKORDER_ID = A.WORKORDER_ID ");
					sqlStatement.append(" and " + getOneWhereClause("pl.picklistnumber", "pl.picklistnumber", co.getRelOperator(), co.getValue().toString()) + ")");
					sc.removeCondition(co);
				}

				// work orders added to the item picking pool ("Y" -> 1, otherwise 0)
				co = sc.getConditionForField("ADDEDTOITEMPICKINGPOOL");
				if (co != null) {
					sqlStatement.append(" AND " + getOneWhereClause("ADDEDTOITEMPICKINGPOOL",
							"A" + "." + "ADDEDTOITEMPICKINGPOOL", co.getRelOperator(),
							"Y".equals(co.getValue().toString()) ? "1" : "0"));
					sc.removeCondition(co);
				}

			}

			SelectionCriteria copySC = null;
			Object osc = sc.makeCopy();
			if (osc instanceof SelectionCriteria) {
				copySC = (SelectionCriteria) osc;
			}
			if (copySC != null && copySC.getConditionForField("custsel") != null) {
				copySC.removeCondition(sc.getConditionForField("custsel"));
			}
			String sqlWhere = getSQLWhere(copySC);
			if (sqlWhere != null) {
				sqlStatement.append(" and " + sqlWhere);
			}
			
			return sqlStatement.toString();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "";
		}
	}
	
	private String buildSqlConditionForBusinessUnitID(boolean isCallFromDashBoard){
		if(isCallFromDashBoard)
			return "";
		String result = " and ";
		if (getRetrieveDataOption() == 0 || getRetrieveDataOption() == 2) {
			result += "A.BUSINESSUNIT_ID = ? ";
		} else {
			result += " A.BUSINESSUNIT_ID = any (select SSBU.BUSINESSUNIT_ID " +
					         "         from STOCKROOMSSERVICINGBU SSBU, STOCKROOM SR2 " + 
					        "        where SSBU.STOCKROOM_ID = SR2.STOCKROOM_ID " + 
					         "          and SR2.MANAGEDBYBU_ID = ?) " + 
					        "and A.PROCESSINGSTOCKROOM_ID = any (select STOCKROOM.STOCKROOM_ID " + 
					         "         from STOCKROOM " + 
					         "        where STOCKROOM.MANAGEDBYBU_ID = ?)";
		}
		return result;
	}
	
	public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr)
			throws ServerArchipelException {
		 setTabNr(tabNr);
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		Long poNumber = 0L;
		boolean isCallFromDashBoard = false;
		boolean showWOlinkedPO = false;
		
		try {
			if (sc.getConditionForField("PONumber") != null) {
				poNumber = (Long) sc.getConditionForField("PONumber").getValue();
				showWOlinkedPO = true;
				sc.removeCondition(sc.getConditionForField("PONumber"));
			}
			if (sc.getConditionForField("isCallFromDashBoard") != null) {
				isCallFromDashBoard = (Boolean) sc.getConditionForField("isCallFromDashBoard").getValue();
				sc.removeCondition(sc.getConditionForField("isCallFromDashBoard"));
			}
			String sqlStatement = getSqlStatementWOForDynamicGetCollection(sc, onlyApproved, getTabNr(), isCallFromDashBoard);

			if (tabNr == 7)
				setTabNr(0);

			SelectionCriteria.ConditionObject co = sc.getConditionForField("custsel");
			long customerID = -999;
			if (co != null) {
				customerID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			SelectionCriteria.ConditionObject conditionForField = sc.getConditionForField("APPROVEDBYCUSTOMER");
			if (conditionForField != null) {
				if ("true".equals(conditionForField.getValue())) {
					conditionForField.setValue("2");
				} else {
					conditionForField.setValue("0");
				}
			}

			if (showWOlinkedPO) {
				sqlStatement += "and A.WORKORDER_ID in     (select distinct A.WORKORDER_ID\n"
						+ "                          from WORKORDER           A,\n"
						+ "                               WORKORDERLINE       B,\n"
						+ "                               PURCHASEORDERLINE POL,\n"
						+ "                               PURCHASEORDERHEADER POH\n"
						+ "                         where A.WORKORDER_ID = B.WORKORDER_ID\n"
						+ "                           and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
						+ "                           and B.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n"
						+ "                           and POH.PURCHASEORDERNUMBER = ?\n"
						+ "                        union\n"
						+ "                        select distinct A.WORKORDER_ID\n"
						+ "                          from WORKORDER A, WORKORDERLINE B\n"
						+ "                          join WORKORDERLINEPURCHORDLINE WOLPOL\n"
						+ "                            on B.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID,\n"
						+ "                         PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n"
						+ "                         where A.WORKORDER_ID = B.WORKORDER_ID\n"
						+ "                           and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
						+ "                           and WOLPOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\n"
						+ "                           and POH.PURCHASEORDERNUMBER = ?\n"
						+ "                        union\n"
						+ "                        select distinct A.WORKORDER_ID\n"
						+ "                          from WORKORDER A, WORKORDERLINE B\n"
						+ "                          left outer join WORKORDERLINEEMBLEM E\n"
						+ "                          left outer join WORKORDERLINEEMBLEMPOLINE WOLEPOL\n"
						+ "                            on WOLEPOL.WORKORDERLINEEMBLEM_ID = E.WORKORDERLINEEMBLEM_ID on\n"
						+ "                         E.WORKORDERLINE_ID = B.WORKORDERLINE_ID,\n"
						+ "                         PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH\n"
						+ "                         where A.WORKORDER_ID = B.WORKORDER_ID\n"
						+ "                           and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
						+ "                           and POL.PURCHASEORDERLINE_ID = coalesce(E.PURCHASEORDERLINE_ID, WOLEPOL.PURCHASEORDERLINE_ID)\n"
						+ "                           and POH.PURCHASEORDERNUMBER = ? )   ";
			}

			String sqlWhere = getSQLWhere(sc);

			boolean[] columns = getVisibleColumns(sc, 128);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);


			String sqlFixedColumns = "A.WORKORDER_ID, A.WORKORDERNUMBER, A.PROCESSINGSTOCKROOM_ID,  A.ORIGIN, A.BLOCKED, " + 
					"A.OFFER, A.SUBTYPE, A.ORDERED, A.PICKLISTPRINTED, A.ALLOWPHASEDELIVERY, " + 
					"A.WORKORDERPICKED, A.CREATIONUSER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.APPROVALUSER_ID,  " + 
					"A.APPROVALTIMESTAMP, A.EXECUTEDBY, A.STOCKROOMTRANSFERTIMESTAMP, A.INTERNALSHIPPINGDATE, A.WEBORDERAPPROVALUSER, " + 
					"A.WEBORDERAPPROVALDATE, A.REPLACEMENT ";
			
			
			sqlFixedColumns += ",  (select 1\n" + 
							"          from WORKORDERLINE WOL\n" + 
							"         where WOL.WORKORDER_ID = A.WORKORDER_ID\n" + 
							"           and WOL.EMBLEMTEMPLATE_ID is not null\n" + 
							"           and ROWNUM = 1) EMBLEMTEMPLATE ";
			
			

			if (getTabNr() != 0 && getTabNr() != 1) {
				if (!sc.getVisibleColumns().contains(102)
						&& !sc.getVisibleColumns().contains(99)
						&& !sc.getVisibleColumns().contains(100)
						&& !sc.getVisibleColumns().contains(101)) {
					sqlFixedColumns += ", -1 as ADDRESS_ID";
				} else {
					sqlFixedColumns += ", " + getAddressSubquery(getTabNr());
				}
			}

			if (getTabNr() != 0 && getTabNr() != 1) {
				
				sqlFixedColumns += ",A.STATUS_ID, S.CODE, SR.MANAGEDBYBU_ID, SR.REGISTERPICKINGFORWORKORDER, SR.REGISTERPICKINGFORSALESNOTE, SR.REGISTERPICKINGFORGENERALPOOL, SR.REGISTERPICKINGFORCUSTOMERPOOL, SR.REGISTERPICKINGFORSTOCKDELIVER, A.DELIVERFROM, A.EXPORTED\n";
				
				sqlFixedColumns += ", (select case\n"
						+ "                                 when NVL(max(PURCHASEORDERINFO.PURCHASEORDERNUMBER), 0) =\n"
						+ "                                      NVL(min(PURCHASEORDERINFO.PURCHASEORDERNUMBER), 0) then\n"
						+ "                                  max(PURCHASEORDERINFO.PURCHASEORDERNUMBER)\r\n"
						+ "                                 else\n" + "                                  -1\n"
						+ "                               end\n"
						+ "                          from (select PO.PURCHASEORDERNUMBER\n"
						+ "                                  from PURCHASEORDERHEADER PO\n"
						+ "                                 where exists\n"
						+ "                                 (select 1\n"
						+ "                                          from PURCHASEORDERLINE PL,\n"
						+ "                                               WORKORDERLINE     WL\n"
						+ "                                          left outer join WORKORDERLINEPURCHORDLINE WOLPOL\n"
						+ "                                            on WOLPOL.WORKORDERLINE_ID =\n"
						+ "                                               WL.WORKORDERLINE_ID\n"
						+ "                                         where A.WORKORDER_ID = WL.WORKORDER_ID\n"
						+ "                                           and (WL.PURCHASEORDERLINE_ID =\n"
						+ "                                               PL.PURCHASEORDERLINE_ID or\n"
						+ "                                               WOLPOL.PURCHASEORDERLINE_ID =\n"
						+ "                                               PL.PURCHASEORDERLINE_ID)\n"
						+ "                                           and PO.PURCHASEORDERHEADER_ID =\n"
						+ "                                               PL.PURCHASEORDERHEADER_ID)) PURCHASEORDERINFO) PURCHASEORDERNUMBER";
			} else {
				sqlFixedColumns += ", A.DRIVERSALES, A.REASONCODE_ID, (select RC.CODE from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID), "
						+ getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID()
						+ "");

				sqlFixedColumns += ",  (select RC.INVENTORYTRIGGER from REASONCODE RC where RC.REASONCODE_ID = A.REASONCODE_ID), A.NEEDEDDATE, (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = A.WORKORDER_ID and WOL.APPROVALSTATUS = 2 and ROWNUM = 1) PARTIALLYAPPROVED";
				
				if (sc.getVisibleColumns().contains(125)){
						sqlFixedColumns += ", (select LISTAGG(WOLQG.CODE, ',') "
								+ "WITHIN group(order by WOLQG.CODE)\n" + "from (select distinct QG.CODE\n"
								+ "      from WORKORDERLINE WOL join QUALITYGRADE QG on WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\n"
								+ "      where WOL.WORKORDER_ID = A.WORKORDER_ID) WOLQG)";
				} else {
					sqlFixedColumns += ", ''";
				}
			}

			// prepare the sql
			sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns, "A.WORKORDER_ID", this);

			// execute
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);

			if (getDateSelect() != 1) {
				stmt.setDate(index++, getDateFrom());
				stmt.setDate(index++, getDateTo());
			}
			
			if (!onlyApproved) {
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
			}

			if (customerID != -999) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
			}
			
			if (!isCallFromDashBoard && (getRetrieveDataOption() == 0 || getRetrieveDataOption() == 2)) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			

			if (showWOlinkedPO) {
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
			}

			doBindRowLoadVariables(stmt, sc);
			stmt.setFetchSize(500);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			if (isCountSelect(sc) && rs.next()) {
				al.add(rs.getLong(1));
				return al;
			}

			// avoid reading address, route, stockroom for the same id
			Map<Long, Address> addressesMap = new HashMap<Long, Address>();
			Map<Long, Route> routesMap = new HashMap<Long, Route>();
			Map<Long, DTORoute> dtoRoutesMap = new HashMap<Long, DTORoute>();
			Map<Long, Depot> depotsMap = new HashMap<Long, Depot>();
			Map<Long, StockRoom> stockroomsMap = new HashMap<Long, StockRoom>();

			while (rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				WorkOrder wo = new WorkOrder(id);
				wo.setWorkOrderNumber(rs.getLong(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					if (stockroomsMap.containsKey(id))
						wo.setProcessingStockRoom(stockroomsMap.get(id));
					else {
						StockRoom stockRoom = new StockRoom(id);
						genericLoadInfo(stockRoom);
						wo.setProcessingStockRoom(stockRoom);
						stockroomsMap.put(id, stockRoom);
					}
				}
				
				wo.setOrigin(rs.getInt(index++));
				wo.setBlocked("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setOffer("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setSubType(rs.getInt(index++));
				wo.setOrdered("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(index++)));

				wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(index++)));

				wo.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setCreationUserID(rs.getLong(index++));
				wo.setSystemUserID(rs.getLong(index++));
				wo.setTimestamp(rs.getTimestamp(index++));
				id = rs.getLong(index++);

				if (!rs.wasNull()) {
					SysUserProfile approvalUser = new SysUserProfile(id);
					approvalUser.setName(pdSysUserProfile.getUserNameByID(id,false));
					approvalUser.setFullName(pdSysUserProfile.getUserNameByID(id,true));
					wo.setApprovalUser(approvalUser);
				}

				wo.setApprovalTimestamp(rs.getTimestamp(index++));
				wo.setExecutedBy(rs.getInt(index++));
				wo.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
				wo.setInternalShippingDate(rs.getDate(index++));
				wo.setWebOrderApprovalUser(rs.getString(index++));
				wo.setWebOrderApprovalDate(rs.getTimestamp(index++));
				wo.setReplacement("Y".equalsIgnoreCase(rs.getString(index++)));
				wo.setHasEmblemTemplate(rs.getInt(index++)>0);
				
				if (getTabNr() != 0 && getTabNr() != 1) {
					id = rs.getLong(index++);
					if (!rs.wasNull() && id > 0) {
						if (!addressesMap.containsKey(id)) {
							Address deliveryAddress = new Address(id);
							pdAddress.loadInfo(deliveryAddress);
							wo.setDeliveryAddress(deliveryAddress);
							addressesMap.put(id, deliveryAddress);
						} else {
							wo.setDeliveryAddress(addressesMap.get(id));
						}
					}
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					wo.setDTOStatus(new DTOCodeDesc(rs.getLong(index++)));
					wo.getDTOStatus().setCode(rs.getString(index++));
					if (wo.getProcessingStockRoom() != null) {
						wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(index++)));
						wo.getProcessingStockRoom().setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(index++)));
						
					} else {
						index += 6;
					}
					
					wo.setDeliverFrom(rs.getLong(index++));
					wo.setExported("Y".equalsIgnoreCase(rs.getString(index++)));
					// PO
					long purchaseOrderNumber = rs.getLong(index++);
					if (!rs.wasNull()) {
						PurchaseOrderHeader pohForDisplay = new PurchaseOrderHeader();
						pohForDisplay.setPurchaseOrderNumber(purchaseOrderNumber);
						wo.setPoh(pohForDisplay);
					}
					wo.setExistPurchaseOrder(wo.getPoh() != null);
				} else {
					wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(index++)));
					wo.setReasonCode(new ReasonCode(rs.getLong(index++)));
					wo.getReasonCode().setCode(rs.getString(index++));
					DescriptionObject desc = new DescriptionObject();
					desc.setLanguage(getSession().getCurrentLanguage());
					desc.setDescription(rs.getString(index++));
					wo.getReasonCode().addDescription(desc);
					wo.getReasonCode().setInventoryTrigger(rs.getInt(index++));
					wo.setNeededDate(rs.getDate(index++));
					wo.setPartiallyApproved(rs.getInt(index++)>0);
					wo.setQualityGrades(rs.getString(index++));
				}

				if (extraColumns[0]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						index++;
					else
						wo.setStatus(new Status(rs.getLong(index++)));
				}

				if (extraColumns[1]) {
					long routeID = rs.getLong(index++);
					if (!rs.wasNull()) {
						if (getTabNr() != 0 && getTabNr() != 1) {
							wo.setDTORoute(new DTORoute(routeID));
						} else {
							wo.setRoute(new Route(routeID));
						}
					}
				}

				if (extraColumns[2]) {
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getRoute() != null)
							wo.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
						else
							index++;
					}

					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTORoute() != null)
							wo.getDTORoute().setDrivingDay(new DTOCodeDesc(rs.getLong(index++)));
						else
							index++;
					}
				}
				
				if (extraColumns[3]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						if (getTabNr() == 0 || getTabNr() == 1 || getTabNr() == 7)
							wo.setCustomer(new Customer(id));
						if (getTabNr() != 0 && getTabNr() != 1 && getTabNr() != 7) {
							wo.setDTOCustomer(new DTONumber(id));
						}
					}
				}

				if (extraColumns[4]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTOServiceTeam(new DTOCodeDesc(rs.getLong(index++)));
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null) {
							wo.getCustomer().setServiceTeam(new ServiceTeam(rs.getLong(index++)));
						} else
							index++;
					}
				}

				if (extraColumns[5]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTODistributionPoint(new DTOCodeDesc(rs.getLong(index++)));
					else
						wo.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				}

				if (extraColumns[6]) {
					id = rs.getLong(index++);
					if (getTabNr() == 0) {
						if (!rs.wasNull()) {
							if (wo.getDistributionPoint() != null) {
								wo.getDistributionPoint().setDepartment(new Department(id));
							}
						}
					} else if (!rs.wasNull()) {
						wo.setDTODepartmentPerDistribPoint(new DTONumber(id));
					}
				}

				if (extraColumns[7]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOWearerEmployment(new DTOWearerEmployment(id));
						}
					} else {
						if (!rs.wasNull()) {
							wo.setWearerEmployment(new WearerEmployment(id));
						}
					}
				}

				if (extraColumns[8]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull() && wo.getDTOWearerEmployment() != null) {
							wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(id));
						}
					} else {
						if (!rs.wasNull() && wo.getWearerEmployment() != null) {
							wo.getWearerEmployment().setDistributionPoint(new DistributionPoint(id));
						}
					}
				}

				if (extraColumns[9]) {
					if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment()!=null 
							&& wo.getWearerEmployment().getDistributionPoint()!=null) {						
						wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));												
					} else
						index++;

				}

				if (extraColumns[10]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOBusinessUnit(new DTOCodeDesc(id));
						}
					} else {
						if (!rs.wasNull()) {
							wo.setBusinessUnit(new BusinessUnit(id));
						}
					}
				}

				if (extraColumns[11]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(id));
						}
					} else {
						if (!rs.wasNull()) {
							wo.setInvoiceBusinessUnit(new BusinessUnit(id));
						}
					}
				}

				if (extraColumns[12]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOReasonCode(new DTOReasonCode(rs.getLong(index++)));
					} else {
						index++;
					}
				}

				if (extraColumns[13]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTOPlantDepartment(new DTOCodeDesc(rs.getLong(index++)));
					else
						wo.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
				}

				if (extraColumns[14]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						index++;
					else if (wo.getProcessingStockRoom() != null)
						wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(index++)));
					else
						index++;
				}

				if (extraColumns[15]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null)
						wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rs.getLong(index++)));
					else
						index++;
				}

				if (extraColumns[16]) {
					long movedWE = rs.getLong(index++);
					if (!rs.wasNull())
						wo.setMovedWearerEmploymentLink(new WearerEmploymentLink(movedWE));
				}

				if (extraColumns[17]) {
					wo.setOrderPriority(new OrderPriority(rs.getLong(index++)));
				}

				if (extraColumns[18]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null) {
							wo.getDTOWearerEmployment().setDTOWearer(new DTOWearer(rs.getLong(index++)));
						} else {
							index++;
						}
					} else {
						if (wo.getWearerEmployment() != null) {
							wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(index++)));
						} else {
							index++;
						}
					}
				}

				if (extraColumns[19]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
							wo.getDTOWearerEmployment().getDTOWearer().setDateInactive(rs.getDate(index++));
						} else {
							index++;
						}
					} else {
						index++;
					}
				}

				if (extraColumns[20]) {
					id = rs.getLong(index++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull())
							wo.setDTODriverEmployee(new DTONumber(id));
					} else {
						if (!rs.wasNull())
							wo.setDriverEmployee(new Employee(id));
					}
				}

				if (extraColumns[21]) {
					if (getTabNr() != 0 && getTabNr() != 1)
						wo.setDTOTruck(new DTOCodeDesc(rs.getLong(index++)));
					else
						wo.setTruck(new Truck(rs.getLong(index++)));
				}
				
				if (extraColumns[22]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
					}
				}
				
				if (extraColumns[23]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setInternalProcessingBU(new BusinessUnit(id));
					}
				}
				
				if (extraColumns[24]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setDebtor(new Customer(id));
					}
				}
				
				if (extraColumns[25]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setDeliveryTerms(new DeliveryTerm(id));
					}
				}
				
				if (extraColumns[26]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setShipmentType(new ShipmentType(id));
					}
				}
				
				if (extraColumns[27]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setContactPerson(new ContactPerson(id));
					}
				}
				
				if (extraColumns[28]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setCommunicationMethod(new CommunicationMethod(id));
					}
				}
				
				if (extraColumns[29]) {
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						wo.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
					}
				}

				// Normal fields
				DescriptionObject descObj = new DescriptionObject();

				if (columns[1]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOStatus() != null)
						wo.getDTOStatus().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getStatus() != null)
						wo.getStatus().setCode(rs.getString(index++));
					else
						index++;
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[2]) {
						wo.setNeededDate(rs.getDate(index++));
					}
				}
				if (columns[3]) {
					wo.setExpectedCompleteDate(rs.getDate(index++));
				}

				if (columns[4]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTORoute() != null)
						wo.getDTORoute().setNumber(rs.getInt(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)
						wo.getRoute().setRouteNumber(rs.getInt(index++));
					else
						index++;
				}

				if (columns[5]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTORoute() != null)
						wo.getDTORoute().setDescription(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)
						wo.getRoute().setDescription(rs.getString(index++));
					else
						index++;
				}
				if (columns[6]) {
					descObj = new DescriptionObject();
					descObj.setLanguage(getSession().getCurrentLanguage());
					descObj.setDescription(rs.getString(index++));
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTORoute() != null)
						wo.getDTORoute().getDrivingDay().addDescription(descObj);
					if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)
						wo.getRoute().getDrivingDay().addDescription(descObj);
				}
				if (columns[7]) {
					if (getTabNr() != 0 && getTabNr() != 1 && getTabNr() != 7 && wo.getDTOCustomer() != null)
						wo.getDTOCustomer().setNumber(rs.getLong(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1 || getTabNr() == 7) && wo.getCustomer() != null)
						wo.getCustomer().setNumber(rs.getLong(index++));
					else
						index++;
				}

				if (columns[8]) {
					if (getTabNr() != 0 && getTabNr() != 7 && wo.getDTOCustomer() != null)
						wo.getDTOCustomer().setName(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 7) && wo.getCustomer() != null)
						wo.getCustomer().setName(rs.getString(index++));
					else
						index++;
				}

				if (columns[9]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null)
							wo.getDTODepartmentPerDistribPoint().setNumber(rs.getLong(index++));
						else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null)
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setNumber(rs.getLong(index++));
						else
							index++;
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null)
							wo.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
						else if (wo.getWearerEmployment() != null
								&& wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null)
							wo.getWearerEmployment().getDistributionPoint().getDepartment()
									.setNumber(rs.getLong(index++));
						else
							index++;
					}

				}
				if (columns[10]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null)
							wo.getDTODepartmentPerDistribPoint().setName(rs.getString(index++));
						else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null)
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setName(rs.getString(index++));
						else
							index++;
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null)
							wo.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
						else if (wo.getWearerEmployment() != null
								&& wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null)
							wo.getWearerEmployment().getDistributionPoint().getDepartment()
									.setDescription(rs.getString(index++));
						else
							index++;
					}
				}
				if (columns[11]) {
					wo.setSystemUserID(rs.getLong(index++));
				}
				if (columns[12]) {
					wo.setTimestamp(rs.getTimestamp(index++));
				}
				if (columns[13] && (getTabNr() == 0 || getTabNr() == 1)) {

					wo.setDeliverFrom(rs.getInt(index++));
				}
				if (columns[14]) {
					wo.setOrdered("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[15]) {
					wo.setReferenceNumber(rs.getString(index++));
				}

				if (columns[17]) {
					wo.setEntryDate(rs.getDate(index++));
				}
				if (columns[18]) {
					wo.setRequestDate(rs.getDate(index++));
				}

				if (columns[19]) {
					wo.setCompletionDate(rs.getDate(index++));
				}
				if (columns[20]) {
					wo.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(index++)));

				}
				if (columns[21]) {
					wo.setBillToCustomerRelated("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[22]) {
					wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[23]) {
					wo.setLabelsPrinted("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[24]) {
					wo.setEmblemPickListPrinted("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[26]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOBusinessUnit() != null)
						wo.getDTOBusinessUnit().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getBusinessUnit() != null)
						wo.getBusinessUnit().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[27]) {
					wo.setRemark(rs.getString((index++)));
				}
				if (columns[28]) {
					wo.setAvailability(rs.getInt(index++));
				}
				
				if (columns[29]) {
					wo.setExistSubstitutes(rs.getInt(index++)>0);
				}
				
				if (columns[30]) {
					wo.setDirectInvoice("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[31]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOInvoiceBusinessUnit() != null)
						wo.getDTOInvoiceBusinessUnit().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getInvoiceBusinessUnit() != null)
						wo.getInvoiceBusinessUnit().setCode(rs.getString(index++));
					else
						index++;
				}

				if (columns[32]) {
					String desc = rs.getString(index++);

					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTODistributionPoint() != null)
						wo.getDTODistributionPoint().setDescription(desc);
					if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDistributionPoint() != null)
						wo.getDistributionPoint().setDescription(desc);
				}

				if (columns[33]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null)
							wo.getDTOServiceTeam().setCode(rs.getString(index++));
						else
							index++;

					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null)
							wo.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						else
							index++;
					}
				}

				if (columns[34]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null)
							wo.getDTOServiceTeam().setDescription(rs.getString(index++));
						else
							index++;

					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null)
							wo.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
						else
							index++;
					}
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[35]) {
						if (wo.getDTOReasonCode() != null)
							wo.getDTOReasonCode().setCode(rs.getString(index++));
						else
							index++;
					}

					if (columns[36]) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						if (wo.getDTOReasonCode() != null)
							wo.getDTOReasonCode().addDescription(descObj);
					}
				}

				if (columns[37]) {
					wo.setStartRentFrom(rs.getInt(index++));
				}
				
				if (columns[38]) {
					wo.setStartRentDate(rs.getDate(index++));
				}

				if (columns[39]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null)
							wo.getDTOPlantDepartment().setCode(rs.getString(index++));
						else
							index++;
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null)
							wo.getPlantDepartment().setCode(rs.getString(index++));
						else
							index++;
					}
				}

				if (columns[40]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null)
							wo.getDTOPlantDepartment().setDescription(rs.getString(index++));
						else
							index++;
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null)
							wo.getPlantDepartment().setDescription(rs.getString(index++));
						else
							index++;
					}
				}
				
				if (columns[41]) {
					wo.setCreationUserID(rs.getLong(index++));
				}
				
				if (columns[42]) {
					wo.setWebUserName(rs.getString(index++));
				}
				
				if (columns[43]) {
					wo.setReplacement("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[44]) {
					wo.setWorkOrderPrinted("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[45]) {
					wo.setActivePickListNumbers(rs.getString(index++));
				}
				if (columns[46]) {
					wo.setLastPrintedDate(rs.getDate(index++));
				}
				if (columns[47]) {
					wo.setLastPrintedSystemUserID(rs.getLong(index++));
				}
				if (columns[48]) {
					if (wo.getProcessingStockRoom() != null)
						wo.getProcessingStockRoom().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[49]) {
					if (wo.getProcessingStockRoom() != null)
						wo.getProcessingStockRoom().setName(rs.getString(index++));
					else
						index++;
				}
				if (columns[50]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null) {
						wo.getProcessingStockRoom().getManagedByBU().setCode(rs.getString(index++));
					} else
						index++;
				}
				if (columns[51]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null
							&& wo.getProcessingStockRoom().getManagedByBU().getPlant() != null) {
						wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rs.getString(index++));
					} else
						index++;
				}
				if (columns[52]) {
					wo.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[53]) {
					wo.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index++)));
				}
				if (columns[54]) {
					wo.setAvailabilityTimestamp(rs.getTimestamp(index++));
				}

				if (columns[55]) {
					if (wo.getMovedWearerEmploymentLink() != null)
						wo.getMovedWearerEmploymentLink().setWearerNumber(rs.getLong(index++));
					else
						index++;
				}
				if (columns[56]) {
					if (wo.getMovedWearerEmploymentLink() != null)
						wo.getMovedWearerEmploymentLink().setWearerName(rs.getString(index++));
					else
						index++;
				}

				if (columns[57]) {
					Long custNr = rs.getLong(index++);
					if (!rs.wasNull())
						wo.setMovedCustomerNumber(custNr);

				}
				if (columns[58]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setSequenceNumber(rs.getShort(index++));
					else
						index++;
				}
				if (columns[59]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[60]) {
					if (wo.getOrderPriority() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						wo.getOrderPriority().addDescription(descObj);
					} else
						index++;
				}
				if (columns[61]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index++)));
					else
						index++;
				}
				if (columns[62]) {
					if (wo.getOrderPriority() != null)
						wo.getOrderPriority().setPriorityColor(rs.getString(index++));
					else
						index++;
				}
				if (columns[63]) {
					wo.setRanking(rs.getString(index++));
				}

				if (columns[64]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setNumber(rs.getLong(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
					} else {
						index++;
					}
				}

				if (columns[65]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFullName(rs.getString(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFullName(rs.getString(index++));
					} else {

						index++;
					}
				}

				if (columns[66]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setRemark(rs.getString(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setRemark(rs.getString(index++));
					} else {
						index++;
					}

				}

				if (columns[67]) {
					wo.setAxaptaVKONr(rs.getString(index++));
				}

				if (columns[68]) {
					wo.setExported("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[69]) {
					wo.setExportDate(rs.getDate(index++));
				}

				if (getTabNr() != 0 && getTabNr() != 1 && columns[70]) {
					wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(index++)));
				}

				if (columns[71]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTODriverEmployee() != null)
						wo.getDTODriverEmployee().setNumber(rs.getLong(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null)
						wo.getDriverEmployee().setEmployeeNumber(rs.getLong(index++));
					else
						index++;
				}

				if (columns[72]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTODriverEmployee() != null)
						wo.getDTODriverEmployee().setName(rs.getString(index++));

					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null)
						wo.getDriverEmployee().setName(rs.getString(index++));
					else
						index++;
				}

				if (columns[73]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOTruck() != null)
						wo.getDTOTruck().setCode(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null)
						wo.getTruck().setCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[74]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOTruck() != null)
						wo.getDTOTruck().setDescription(rs.getString(index++));
					else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null)
						wo.getTruck().setDescription(rs.getString(index++));
					else
						index++;
				}

				if (columns[75]) {
					wo.setSLADeliveryDate(rs.getDate(index++));
				}
				
				if (columns[76]) {
					wo.setLineNumber(rs.getString(index++));
				}
				
				if (columns[77]) {
					wo.setReservationTimestamp(rs.getTimestamp(index++));
				}
				
				if (columns[78]) {
					if (wo.getWorkOrderReferenceNumber() != null)
						wo.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(index++));
					else
						index++;
				}
				
				if (columns[79]) {
					if (wo.getWorkOrderReferenceNumber() != null)
						wo.getWorkOrderReferenceNumber().setDescription(rs.getString(index++));
					else
						index++;
				}
				
				if (columns[80]) {
					if (wo.getInternalProcessingBU() != null) {
						wo.getInternalProcessingBU().setCode(rs.getString(index++));
					} else {
						index++;
					}
				}
								
				if (columns[82]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setName(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[83]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setNumber(rs.getLong(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[84]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setCode(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[85]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[86]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setCode(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[87]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[88]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setName(rs.getString(index++));
					} else {
						index++;
					}					
				}
				
				if (columns[89]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setContactPersonNumber(rs.getInt(index++));
					} else {
						index++;
					}					
				}
				if (columns[92]) {
					if (wo.getCommunicationMethod() != null) {
						wo.getCommunicationMethod().setCode(rs.getString(index++));
					} else {
						index++;
					}
				}
				if (columns[93]) {
					if (wo.getCommunicationMethod() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						wo.getCommunicationMethod().addDescription(descObj);
					}else {
						index++;
					}					
				}
				
				if (columns[94]) {
					wo.setOpportunity(rs.getString(index++));
				}
				if (columns[95]) {
					wo.setAddedToItemPickingPool(rs.getInt(index++));
				}
				if (columns[106]) {
					wo.setHistoryPickListNumbers(rs.getString(index++));
				}
				if (columns[107]) {
					int iApprovedByCustomer = rs.getInt(index++);
					wo.setApprovedByCustomer(iApprovedByCustomer == 2);
					wo.setiApprovedByCustomer(iApprovedByCustomer);
				}
				
				if (columns[109]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
					else
						index++;
				}
				if (columns[110]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPriorityCode(rs.getString(index++));
					else
						index++;
				}
				if (columns[111]) {
					if (wo.getDtoInternalPO() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(index++));
						wo.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
					} else
						index++;
				}
				if (columns[112]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPriorityColor(rs.getString(index++));
					else
						index++;
				}
				if (columns[113]) {
					if (wo.getDtoInternalPO() != null)
						wo.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
					else
						index++;
				}
				
				if(columns[114]){
				wo.setInternalShippingDate(rs.getDate(index++));
				}
				
				if(columns[115]){					
				rs.getInt(index++);
				wo.setHasModifications(!rs.wasNull());
				}
				
				if (columns[120]) {
					if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOWearerEmployment() != null
							&& wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFirstName(rs.getString(index++));
					} else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null
							&& wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
					} else {
						index++;
					}
				}
				if (columns[124]) {
					wo.setCreatedBy(rs.getString(index++));
				}
				if (columns[126]) {
					wo.setChainCode(rs.getString(index++));
				}
				if (columns[127]) {
					wo.setChainName(rs.getString(index++));
				}
				
				// Find routes
				if (wo.getRoute() != null) {
					if (!routesMap.containsKey(wo.getRoute().getID())) {
						pdRoute.load(wo.getRoute());
						routesMap.put(wo.getRoute().getID(), wo.getRoute());
					} else {
						wo.setRoute(routesMap.get(wo.getRoute().getID()));
					}
				}
				// Get the depots
				if (wo.getDTORoute() != null) {
					Route route = new Route(wo.getDTORoute().getID());
					if (routesMap.containsKey(route.getID())) {
						wo.getDTORoute().setDepot(routesMap.get(route.getID()).getDepot());
					} else if (dtoRoutesMap.containsKey(route.getID())) {
						wo.getDTORoute().setDepot(dtoRoutesMap.get(route.getID()).getDepot());
					} else {
						pdRoute.loadInfo(route);
						if (route.getDepot() != null) {
							if (depotsMap.containsKey(route.getDepot().getID())) {
								wo.getDTORoute().setDepot(depotsMap.get(route.getDepot().getID()));
							} else {
								Depot depot = new Depot(route.getDepot().getID());
								pdDepot.loadInfo(depot);
								wo.getDTORoute().setDepot(depot);
								depotsMap.put(depot.getID(), depot);
							}
						}
						dtoRoutesMap.put(route.getID(), wo.getDTORoute());
					}
				}

				al.add(wo);

			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(long plantID, Timestamp maxCreationTimestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTONumber> data = null;
		try {
			String sqlStatement =
				"SELECT w.workorder_id, w.workordernumber \n" + 
				"FROM workorder w, status s \n" +
				"WHERE w.status_id = s.status_id \n" + 
				"      AND w.processingstockroom_id IN (SELECT sr.stockroom_id FROM businessunit bu, stockroom sr \n" + 
				"                                       WHERE sr.managedbybu_id = bu.businessunit_id AND bu.plant_id = ?) \n" + 
				"      AND w.origin <> ? AND w.origin <> ? \n" + 
				"      AND s.code IN (?, ?, ?, ?) AND s.statustype = ? \n" + 
				"      AND w.creationtimestamp <= ? \n"+ 
				"      AND w.externalprinttimestamp IS NULL \n" + 
				"      AND (w.origin= ? or (? <> COALESCE( (SELECT cr.ranking FROM customer cu, customerranking cr \n" + 
				"                           WHERE cu.customer_id = w.customer_link_id AND cu.customerranking_id = cr.customerranking_id) \n" + 
				"                         , '-')) \n" + 
				"          ) \n" + 
				"ORDER BY w.workordernumber";
			stmt = con.prepareStatement(sqlStatement);
			// Bind variables.
			int idx = 1;
			stmt.setLong(idx++, plantID);
			// origins to exclude
			stmt.setInt(idx++, 7);
			stmt.setInt(idx++, 11);
			// status codes
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "05");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");
			stmt.setString(idx++, "WO");
			stmt.setTimestamp(idx++, maxCreationTimestamp);
			stmt.setInt(idx++, 6);
			stmt.setString(idx++, "ITM");
			// Execute sql query.
			rs = stmt.executeQuery();
			data = new ArrayList<DTONumber>();
			while (rs.next()) {
				idx = 1;
				data.add(new DTONumber(rs.getLong(idx++), rs.getLong(idx++)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}


	public ArrayList getPickedLocationsForWorkOrder(long workOrderID, int origin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList locationList = null;
		try {
			String sqlStatement =
				" SELECT PLLO.STOCKROOMLOCATION_ID " +
				"  FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINELOCATION PLLO " +
				"  WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
				"    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
				"    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
				"    AND PLO.BASELINETYPE = ? " +
				"    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
				"    AND PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
				"    AND WOL.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setInt(idx++, origin);
			stmt.setLong(idx++, workOrderID);

			rs = stmt.executeQuery();
			locationList = new ArrayList();
			while (rs.next()) {
				idx = 1;
				locationList.add(Long.valueOf(rs.getString(idx++)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return locationList;
	}


	public WorkOrder getWorkOrderForPushOrder(long workorderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"SELECT WO.WORKORDERNUMBER, WO.BUSINESSUNIT_ID, WO.PROCESSINGSTOCKROOM_ID, " +
				"       C.DEFAULTBUSINESSUNIT_ID, C.ORDERINGSTOCKROOM_ID, " +
				"       WO.REASONCODE_ID, C.CUSTOMER_ID, WO.STATUS_ID, WO.EXPECTEDCOMPLETEDATE " +
				"FROM WORKORDER WO, CUSTOMER C " +
				"WHERE WO.CUSTOMER_LINK_ID=C.CUSTOMER_ID AND WO.WORKORDER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorderID);
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return null;
			}
			else {
				int idx = 1;
				WorkOrder wo = new WorkOrder(workorderID);
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				long idStock = rs.getLong(idx++);
				if (rs.wasNull()) {
					wo.setProcessingStockRoom(null);
				}
				else {
					wo.setProcessingStockRoom(new StockRoom(idStock));
				}
				wo.setCustomer(new Customer());
				wo.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				idStock = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wo.getCustomer().setOrderingStockRoom(new StockRoom(idStock));
				}
				wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wo.getCustomer().setID(rs.getLong(idx++));
				wo.setStatus(new obvatia.bl.delivery.Status(rs.getLong(idx++)));

				wo.setExpectedCompleteDate(rs.getDate(idx++));

				return wo;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException {
		long customerNo = -1;
		String sqlString =
			" SELECT C.CUSTOMERNUMBER FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workOrderID), 9);
		customerNo =
			ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),
				-1);

		return customerNo;
	}


	/**
	 * Does ABS have InternalCalc module?
	 */
	public boolean hasInternalCalc() {
		boolean hasInternalCalc = false;

		try {
			hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		}
		catch (Exception e) {
			hasInternalCalc = false;
		}

		return hasInternalCalc;
	}

	/**
	 * Returns true if the pick list has been created for the work order.
	 *
	 * @param woID
	 * @throws ServerArchipelException
	 */
	public boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException {
		long picklistNumber = -1;
		String sqlString =
			"select " + 
			"(SELECT MAX(PL.PICKLISTNUMBER) \n" + 
			"          FROM PICKLIST           PL, \n" + 
			"                PICKLISTLINE       PLL, \n" + 
			"                PICKLISTLINEORIGIN PLO, \n" + 
			"                WORKORDERLINE      WOL \n" + 
			"          WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID \n" + 
			"            AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID \n" + 
			"            AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' \n" + 
			"            AND PLO.BASELINETYPE = A.ORIGIN \n" + 
			"            AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID \n" + 
			"            AND WOL.WORKORDER_ID = A.WORKORDER_ID) \n" + 
			"   from workorder a \n" + 
			"  where 1 = 1 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("A.WORKORDER_ID", 1, Long.valueOf(woID), 9);
		picklistNumber =
			ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),
				-1);

		return picklistNumber > 0;
	}

	public boolean isWOBillToCustomerRelated(long woLineID) throws ServerArchipelException {
		String billToCustomerRelated = null;
		String sqlString =
			" SELECT WO.BILLTOCUSTOMERRELATED FROM WORKORDERLINE WOL, WORKORDER WO " +
			" WHERE WO.WORKORDER_ID=WOL.WORKORDER_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WOL.WORKORDERLINE_ID", 1, Long.valueOf(woLineID), 9);
		billToCustomerRelated =
			(String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

		return "Y".equals(billToCustomerRelated);
	}

	public boolean hasEmblemAttachedAC(long workorder_id) throws ServerArchipelException {
		boolean ret = false;
		String sqlStatement =
			" SELECT count(*) " +
			" FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU " +
			" WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
			"   AND EXISTS (SELECT 1 " +
			"   FROM WORKORDERLINE WOL " +
			"  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
			"    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP " +
			"                    FROM PLANTPRODUCTSETTINGS PPS " +
			"                   WHERE PPS.PLANT_ID = BU.PLANT_ID AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), " +
			"                  (SELECT P.FULFILLMENTGROUP " +
			"                     FROM PRODUCT P " +
			"                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID) " +
			"                  ) IN (1, 3) " +
			"        ) " +
			"    ) ";
		sqlStatement =
			sqlStatement +
			" AND EXISTS (SELECT 1 " +
			"   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE " +
			"  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
			"    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
			"    AND WOLE.ATTACHMENTBY = 2)";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);
		ret =
			ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc),
				0) > 0;

		return ret;
	}

	public void updateWorkOrderTransportCostAndWeight(long woID, double weight, double transportCost)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Prepare sql statement.
			String sqlStatement =
				"update WORKORDER " + "set THEORETICALWEIGHT = ?, TRANSPORTCOSTS = ? " + "where WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// Bind variables.
			int idx = 1;
			stmt.setDouble(idx++, weight);
			stmt.setDouble(idx++, transportCost);
			stmt.setLong(idx++, woID);

			// Execute sql query.
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Persist web order workorder updated status to APPROVED By Customer
	 *
	 * @param wo                 a valid web-order workorder
	 * @param webUserName        a valid web-user
	 * @throws ServerArchipelException
	 */
	public void updateWOApprovedByWEBSupervisor(WorkOrder wo, String webUserName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp today = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement =
				" update WORKORDER WO " +
				"   set WO.STATUS_ID         = ?, " +
				"       WO.APPROVEDBYCUSTOMER   = ?, " +
				"       WO.WEBORDERAPPROVALUSER = ?, " +
				"       WO.WEBORDERAPPROVALDATE = ?, " +
				"       WO.SYSTEMUSER_ID     = ?, " +
				"       WO.TIMESTAMP         = ? " +
				" where WO.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, wo.getStatus().getID());
			stmt.setInt(index++, 2);
			stmt.setString(index++, webUserName);
			stmt.setTimestamp(index++, today);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, today);
			stmt.setLong(index++, wo.getID());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * @return true if it has the Trade module
	 */
	private boolean hasTrade() {
		boolean hasTrade = false;
		try {
			hasTrade = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasTrade;
	}

	public void loadWorkOrderMinimalInfo(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select wo.workordernumber\n" + "from workorder wo\n" + "where wo.workorder_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wo.getID());
			rs = stmt.executeQuery();
			if (rs.next() == true) {
				wo.setWorkOrderNumber(rs.getLong(1));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void updateWorkOrdersPickingPool(SelectionCriteria sc, int addedToPickingPool)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement =
				"update workorder a set a.addedtoitempickingpool = ? " +
				(addedToPickingPool == 0 ?
					", a.delfrompickingpooluser_id = ?, a.delfrompickingpooltimestamp = ? " :
					", a.addtopickingpooluser_id = ?, a.addtopickingpooltimestamp = ? ") +
				"where ";

			// Holds where clause to be used for the sc conditions binding, too!
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// bind variables
			int idx = 1;
			stmt.setInt(idx++, addedToPickingPool);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			// execute sql statement
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long qty = 0;
		try {
			String statement =
				"select sum(wol.quantityordered - wol.quantitycancelled - wol.quantityfilled) " +
					"  from workorder     wo, " +
					"       workorderline wol, " +
					"       status        s," +
					(uiId > 0 ? " uniqueitem ui, " : "") +
					"       qualitygrade  qg " +
					" where wo.workorder_id = wol.workorder_id " +
					(uiId > 0 ?
						"and wol.product_link_id = ui.product_id and wol.sizedefinition_link_id = ui.sizedefinition_id and ui.uniqueitem_id = ? " :
						" and wol.product_link_id = ? and wol.sizedefinition_link_id = ? ") +
					"   and wol.requestedgrade_id = qg.qualitygrade_id " +
					"   and qg.priority <= ? " +
					(uiId > 0 ?
						"   and wo.processingstockroom_id = ? " : // For unique items the stock room is taken
						"   and wo.businessunit_id in (select ssbu.businessunit_id from stockroom sr, stockroomsservicingbu ssbu where sr.stockroom_id = ssbu.stockroom_id and sr.managedbybu_id = ?) ") + // For non-unique items the business unit is taken
					"   and wo.status_id = s.status_id " +
					"   and s.code in (?, ?, ?, ?) " +
					(uiId > 0 ? "   and (ui.relatedcustomer_id is null or ui.relatedcustomer_id = wo.customer_link_id) " : "");

			stmt = conn.prepareStatement(statement);
			int idx = 1;
			if (uiId > 0) {
				stmt.setLong(idx++, uiId);
			}
			else {
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, sizeDefinitionId);
			}
			stmt.setInt(idx++, qgPriority);
			stmt.setLong(idx++, srOrBuId);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "15");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");

			// execute sql statement
			rs = stmt.executeQuery();
			if (rs.next()) {
				qty = rs.getLong(1);
			}
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return qty;
	}

	public long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId, int qualityGradePriority, long uniqueItemId) throws ServerArchipelException {
		Connection connection = Transaction.getConnection();
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		long quantity = 0;
		try {
			String statement =
				"select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved)\n" +
					"  from stockreservationpergrade srg,\n" +
					"       stockdefinitionperitem   sdi,\n" +
					(uniqueItemId > 0 ? "       uniqueitem               ui,\n" : "") +
					"       qualitygrade             qg\n" +
					" where " +
					(uniqueItemId > 0 ? "ui.uniqueitem_id = ? and\n" : "") +
					"   sdi.stockroom_id = ?\n" +
					"   and sdi.product_id = " + (uniqueItemId > 0 ? "ui.product_id\n" : "?\n") +
					"   and sdi.sizedefinition_id = " + (uniqueItemId > 0 ? "ui.sizedefinition_id\n" : "?\n") +
					"   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n" +
					"   and qg.priority <= ?\n" +
					"   and srg.qualitygrade_id = qg.qualitygrade_id";
			preparedStatement = connection.prepareStatement(statement);
			int index = 1;
			if (uniqueItemId > 0) {
				preparedStatement.setLong(index++, uniqueItemId);
			}
			preparedStatement.setLong(index++, stockroomId);
			if (uniqueItemId <= 0) {
				preparedStatement.setLong(index++, productId);
				preparedStatement.setLong(index++, sizeDefinitionId);
			}
			preparedStatement.setInt(index++, qualityGradePriority);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				quantity = resultSet.getLong(1);
			}
		}
		catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		}
		finally {
			try {
				if (resultSet != null) resultSet.close();
				if (preparedStatement != null) preparedStatement.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return quantity;
	}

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
    public long getQuantityFilledForWO(List<Long> workOrderIDs)
            throws ServerArchipelException {
        long quantityFilled = 0;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement;

            sqlStatement = " select sum (WOL.QUANTITYFILLED) "
                    + "from WORKORDERLINE WOL "
                    + "where "
                    + prepareConditionsForSqlInSplitted(
                    "WOL.WORKORDER_ID", workOrderIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (!workOrderIDs.isEmpty()) {
                for (Long workOrderID : workOrderIDs) {
                    stmt.setLong(index++, workOrderID);
                }
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                quantityFilled = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return quantityFilled;
    }

    public boolean checkPurchaseOrderForCancel(ArrayList sdoIDs)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean hasSentEmail = false;
        try {
            sqlStatement =
                    " select 1 "
                            + "  from workorder wo "
                            + " where "
                            + prepareConditionsForSqlInSplitted(
                            "wo.workordernumber", sdoIDs.size())
                            + "          and (wo.status_id in ("
                            + getParams(4)
                            + ") or "
                            + "       (wo.status_id = ? and wo.workorderpicked = ? ) "
                            + "       )  ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (!sdoIDs.isEmpty()) {
                Iterator it = sdoIDs.iterator();
                while (it.hasNext()) {
                    stmt.setLong(index++, ((Long) it.next()).longValue());
                }
            }

            long statusPicked =
                    appServerCache.getStatusID(
                            "WO", "15", getSession().getLocale());
            long statusInProgress =
                    appServerCache.getStatusID(
                            "WO", "20", getSession().getLocale());
            long statusInProgressWithPrio =
                    appServerCache.getStatusID(
                            "WO", "25", getSession().getLocale());
            long statusCompleted =
                    appServerCache.getStatusID(
                            "WO", "30", getSession().getLocale());
            long statusNew =
                    appServerCache.getStatusID("WO", "10", getSession().getLocale());

            stmt.setLong(index++, statusPicked);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusInProgressWithPrio);
            stmt.setLong(index++, statusCompleted);
            stmt.setLong(index++, statusNew);
            stmt.setString(index++, "Y");

            rs = stmt.executeQuery();

            if (rs.next()) {
                hasSentEmail = true;
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasSentEmail;

    }

    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate) throws ServerArchipelException {
        return calculateDefaultDeliveryDate(stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, true, -1);
    }

    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(
            long stockRoomID,
            long customerID,
            long wearerID,
            long businessUnitID,
            long lminimumFutureDate,
            boolean includePODeliveryTerms,
            long departmentID)
            throws ServerArchipelException {

        Date minimumFutureDate = ABSDateUtils.fromLongToDate(lminimumFutureDate);
        Date today = Date.valueOf(LocalDate.now());

        minimumFutureDate = (minimumFutureDate != null) ? minimumFutureDate : today;
        Date defaultDeliveryDate = null;
        int settingNUMBEROFPREWASHDAYS = 0;
        long addDays = 0;

        int serviceDays = 0;
        int custPreWashForGarments = 0;
        int poDeliveryTerm = 0;

        int nonBusinessDays = 0;
        int dayNo = 0;
        int logisticalDays = 0;
        int defaultRequestedDeliveryDays = 0;

        // first check if you have the EXTENDEDCUSTOMERSERVICE module
        boolean hasEXTENDEDCUSTOMERSERVICE =
                systemSettingsAndModulesMgr.hasModule(
                        ABSModules.EXTENDEDCUSTOMERSERVICE);

        try {

            long plantOfStockRoom = pdStockRoom.getPlantForStockroom(stockRoomID);
            try {
                defaultRequestedDeliveryDays = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
            } catch (ServerArchipelException e) {
                // keep 0 when the setting cannot be read
            }

            settingNUMBEROFPREWASHDAYS = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantOfStockRoom), "NUMBEROFDAYSFORPREWASH");

            StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);
            serviceDays = srbu != null ? srbu.getServiceDays() : 0;
            poDeliveryTerm = includePODeliveryTerms && srbu != null ? srbu.getPoDeliveryTerm() : 0;

            custPreWashForGarments = ABSNumberUtils.toInt(HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 1, new String[]{"CUSTOMER_id"}, new Long[]{customerID}), 0);

            if (serviceDays == 0) {
                addDays = defaultRequestedDeliveryDays;
            } else {
                addDays =
                        serviceDays
                                + poDeliveryTerm
                                + (custPreWashForGarments == 1 ? settingNUMBEROFPREWASHDAYS : 0);

                long plantOfBu = pdBusinessUnit.getPlantIdForBusinessUnitId(businessUnitID);
                ArrayList dates =
                        pdNonBusinessDay.getNonBusinessDatesForCustomer(
                                customerID,
                                ABSDateUtils.getYearNumber(minimumFutureDate),
                                minimumFutureDate,
                                plantOfBu);

                for (int k = 1; k <= addDays; k++) {
                    Iterator it = dates.iterator();
                    while (it.hasNext()) {
                        Date nbd = (Date) it.next();

                        if (ABSDateUtils.compareSQLDates(
                                nbd, ABSDateUtils.getDatePlusDays(minimumFutureDate, k))
                                == 0) {
                            nonBusinessDays++;
                        }
                    }
                }

                addDays = addDays + nonBusinessDays;
                Date dateTemp =
                        ABSDateUtils.getDatePlusDays(minimumFutureDate, (int) addDays);
                dayNo = ABSDateUtils.getABSDayOfWeek(dateTemp);

                logisticalDays = 0;
                switch (dayNo) {
                    case 1:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0;
                        break;
                    case 2:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0;
                        break;
                    case 3:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0;
                        break;
                    case 4:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0;
                        break;
                    case 5:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0;
                        break;
                    case 6:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0;
                        break;
                    case 7:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0;
                        break;
                }

                addDays = addDays + logisticalDays;
            } // serviceDays != 0

        } catch (ServerArchipelException e) {
            ExceptionHandler.addToLog(
                    "Err. on calculateDefaultDeliveryDate: "
                            + e.getMessage()
                            + ABSStringUtils.getPrintStackTrace(0, -1));
        }
        try {

            if (hasEXTENDEDCUSTOMERSERVICE && lminimumFutureDate != -999L) {
                lminimumFutureDate =
                        ABSDateUtils.fromDateToLong(
                                ABSDateUtils.getDatePlusDays(
                                        ABSDateUtils.fromLongToDate(lminimumFutureDate),
                                        (int) addDays));
            }

            DeliverySchemeProcedures deliverySchemeProcedures =
                    Main.getBean(DeliverySchemeProcedures.class);
            if (!includePODeliveryTerms) {
                defaultDeliveryDate =
                        contractService.getNextDeliveryDate(
                                deliverySchemeProcedures,
                                wearerID,
                                ABSDateUtils.fromLongToDate(lminimumFutureDate),
                                customerID,
                                departmentID,
                                2, true);
            } else {
                defaultDeliveryDate =
                        deliveryService.getNeededDateForWOrkOrderGeneration(
                                lminimumFutureDate,
                                customerID,
                                departmentID,
                                2,
                                true,
                                wearerID,
                                (int) addDays);
            }

        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        logger.debug("calculateDefaultDeliveryDate: crt BU = {} ," +
                        " input params:" +
                        " stockRoomID= {}" +
                        " customerID= {}" +
                        " wearerID= {}" +
                        " businessUnitID= {}" +
                        " lminimumFutureDate={}" +
                        " departmentID={}" +
                        " defaultDeliveryDate={}" +
                        " poDeliveryTerm={}" +
                        " serviceDays={}" +
                        " custPreWashForGarments={}" +
                        " settingNUMBEROFPREWASHDAYS= {}" +
                        " dayNo= {}" +
                        " logisticalDays= {}"
                , getSession().getCurrentBusinessUnit(), stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, departmentID, defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);

        return new DTOWorkOrderDelivery(-1, defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments
                , settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);
    }

    public void updateWorkOrderRemark(long wo_id, String remark)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    " UPDATE workorder wo "
                            + " SET wo.remark = ?, "
                            + "wo.systemuser_id = ?, "
                            + "wo.timestamp = ? "
                            + " WHERE wo.workorder_id = ?  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, remark);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, wo_id);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private ABSResourceBundle getServerResourceBundle() {
        return getResourceBundle("ServerMessages_Res");
    }

    public WorkOrder getMinimumInfoForAvailability(long workOrderLineId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {
            String sqlStatement =
                    "select wo.workorder_id,\n" +
                            "       wo.weareremployment_link_id,\n" +
                            "       cl.customer_id,\n" +
                            "       c.customertype\n" +
                            "  from workorderline wol,\n" +
                            "\t\t\t\tworkorder wo left outer join\n" +
                            "       customer_link cl left outer join customer c on cl.customer_id = c.customer_id\n" +
                            "       on wo.customer_link_id = cl.customer_link_id\n" +
                            " where wo.workorder_id = wol.workorder_id\n" +
                            "   and wol.workorderline_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, workOrderLineId);

            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx2 = 1;
                wo = new WorkOrder(rs.getLong(idx2++));

                long id = rs.getLong(idx2++);
                if (!rs.wasNull()) {
                    wo.setWearerEmployment(new WearerEmployment(id));
                }

                id = rs.getLong(idx2++);
                if (!rs.wasNull()) {
                    wo.setCustomer(new Customer(id));
                    wo.getCustomer().setCustomerType(rs.getInt(idx2++));
                } else {
                    idx2++;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    private Date getDateFrom() {
        return getSessionVariable("dateFrom", (Date) null);
    }

    private void setDateFrom(Date dateFrom) {
        setSessionVariable("dateFrom", dateFrom);
    }

    private Date getDateTo() {
        return getSessionVariable("dateTo", (Date) null);
    }

    private void setDateTo(Date dateTo) {
        setSessionVariable("dateTo", dateTo);
    }

    private int getExistSubst() {
        return getSessionVariableIntegerType("existSubst", 0);
    }

    void setExistSubst(int existSubst) {
        setSessionVariable("existSubst", existSubst);
    }

    long getCustomerSelID() {
        return getSessionVariableLongType("customerSelID", -1L);
    }

    void setCustomerSelID(long customerSelID) {
        setSessionVariable("customerSelID", customerSelID);
    }

    private int getTabNr() {
        return getSessionVariableIntegerType("tabNr", 0);
    }

    private void setTabNr(int tabNr) {
        setSessionVariable("tabNr", tabNr);
    }

    private byte getRetrieveDataOption() {
        return getSessionVariableByteType("retrieveDataOption", (byte) 0);
    }

    private void setRetrieveDataOption(byte retrieveDataOption) {
        setSessionVariable("retrieveDataOption", retrieveDataOption);
    }

    private int getDateSelect() {
        return getSessionVariableIntegerType("dateSelect", 1);
    }

    private void setDateSelect(int dateSelect) {
        setSessionVariable("dateSelect", dateSelect);
    }

    private String getSelectForLineNumberStatement() {
        String sqlAlterSession = "  case \n"
                + "  when a.weareremployment_link_id is not null then \n"
                + "    coalesce( \n"
                + "      (select pd.code  \n"
                + "        from weareremployment we, distributionpoint dip, \n"
                + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
                + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id), \n"
                + "      (select pd.code  \n"
                + "        from weareremployment we, distributionpoint dip, department d, \n"
                + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
                + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id and \n"
                + "              d.customer_id = c.customer_id) \n"
                + "    ) \n"
                + "  when a.distributionpoint_link_id is not null then \n"
                + "    coalesce( \n"
                + "      (select pd.code  \n"
                + "        from distributionpoint dip, \n"
                + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id), \n"
                + "      (select pd.code  \n"
                + "        from distributionpoint dip, department d, \n"
                + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
                + "              dip.department_id = d.department_id and \n"
                + "              d.customer_id = c.customer_id) \n"
                + "    ) \n"
                + "  when a.customer_link_id is not null then \n"
                + "      (select pd.code \n"
                + "        from customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
                + "        where a.customer_link_id = c.customer_id) \n"
                + "  else '' \n"
                + "  end ";        return sqlAlterSession;
    }

    public void updateWorkOrderInvoiceBusinessUnit(
            long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            String sqlStatement =
                    "update WORKORDER \n" +
                    "set INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                    "where WORKORDER_ID = ? ";

            int index = 1;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, invoiceBusinessUnitId);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, workorderId);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public Plant getPlantForWOProcessingStockroom(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Plant plant = null;

        try {
            String sqlStatement =
                    " SELECT BU.PLANT_ID "
                            + "  FROM WORKORDER WO, STOCKROOM SR, BUSINESSUNIT BU "
                            + " WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID "
                            + "  AND SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
                            + "  AND WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                plant = new Plant(rs.getLong(1));
                genericLoadInfo(plant);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plant;
    }

    public double getSalesOrderLinesTotalNetAmount(long woID)
            throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall("{ ? = call PACK_TRADE.GetSalesOrderLinesTotalNetAmt(?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);

            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    public double getSalesOrderLinesEmblemTotalNetAmount(long woID)
            throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall(
                            "{? = call PACK_TRADE.GetSalesOrdLinesEmbTotNetAmt( ?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);

            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    public double getSalesOrderTotalVAT(long woID, long plantID)
            throws ServerArchipelException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalVAT(?, ?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

            stmt.execute();

            result = stmt.getDouble(1);
        } catch (SQLException e) {
            // no records found?
            if (e.getErrorCode() == 1403) // orcl error num. 0 recs retrieved
            // for this query
            {
                return 0D;
            }

        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    public double getSalesOrderTotalNetAmount(long woID, long plantID)
            throws ServerArchipelException, SQLException {
        CallableStatement stmt = null;
        Connection conn = null;
        double result = 0;
        try {
            conn = Transaction.getConnection();
            stmt =
                    conn.prepareCall(
                            "{? = call PACK_TRADE.GetSalesOrderTotalNetAmount(?, ?)}");
            int idx = 1;

            stmt.registerOutParameter(idx++, Types.DOUBLE);

            stmt.setLong(idx++, woID);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

            stmt.execute();
            result = stmt.getDouble(1);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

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

	// Subquery selecting the delivery address of work order A for the given tab
	private String getAddressSubquery(int tabNr) {
		if (tabNr == 2 || tabNr == 3)
			return "(select D.DELIVERYADDRESS_ID from DELIVERYPOINT D where D.DELIVERYPOINT_ID = F_GETDELIVERYPOINTWO(A.WORKORDER_ID))";
		if (tabNr == 4)
			return "  (select A1.ADDRESS_ID\n"
					+ "  from ADDRESS                A1,\n"
					+ "       DISTRIBUTIONPOINT      DIP1,\n"
					+ "       DISTRIBUTIONPOINT_LINK DIPL1,\n"
					+ "       DELIVERYPOINT          DP1,\n"
					+ "       WORKORDER              WO1\n"
					+ " where WO1.DISTRIBUTIONPOINT_LINK_ID = DIPL1.DISTRIBUTIONPOINT_LINK_ID\n"
					+ "   and DIPL1.DISTRIBUTIONPOINT_ID = DIP1.DISTRIBUTIONPOINT_ID\n"
					+ "   and DIP1.DELIVERYPOINT_ID = DP1.DELIVERYPOINT_ID\n"
					+ "   and DP1.DELIVERYADDRESS_ID = A1.ADDRESS_ID\n"
					+ "   and WO1.ORIGIN = 2\n"
					+ "   and WO1.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "   and (select CL1.CUSTOMER_ID from CUSTOMER_LINK CL1 where CL1.CUSTOMER_LINK_ID = WO1.CUSTOMER_LINK_ID) is not null\n"
					+ " )";
		if (tabNr == 5)
			return "  (select A1.ADDRESS_ID\n"
					+ "  from ADDRESS       A1,\n"
					+ "       STOCKROOM     S1,\n"
					+ "       CUSTOMER      C1,\n"
					+ "       CUSTOMER_LINK CL1,\n"
					+ "       WORKORDER     WO1\n"
					+ " where WO1.CUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID\n"
					+ "   and CL1.CUSTOMER_ID = C1.CUSTOMER_ID\n"
					+ "   and C1.ORDERINGSTOCKROOM_ID = S1.STOCKROOM_ID\n"
					+ "   and S1.DELIVERYADDRESS_ID = A1.ADDRESS_ID\n"
					+ "   and WO1.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "   and WO1.ORIGIN in (8, 9)\n"
					+ " )";
		if (tabNr == 6)
			return "  (select A1.ADDRESS_ID\n"
					+ "  from ADDRESS       A1,\n"
					+ "       STOCKROOM     S1,\n"
					+ "       WORKORDER     WO1\n"
					+ " where WO1.PROCESSINGSTOCKROOM_ID = S1.STOCKROOM_ID\n"
					+ "   and S1.DELIVERYADDRESS_ID = A1.ADDRESS_ID\n"
					+ "   and WO1.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "   and WO1.ORIGIN = 12\n"
					+ " )";
		return "";
	}

	public Address getDeliveryAddressFormWorkOrder(WorkOrder workOrder) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		ResultSet rs = null;
		Address address = null;

		switch (workOrder.getOrigin()) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, DELIVERYPOINT DP, WORKORDER WO\n"
					+ "  left outer join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n"
					+ " where DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and DP.DELIVERYPOINT_ID = (case\n"
					+ "         when WO.ORIGIN = ? then\n"
					+ "          (select DIP.DELIVERYPOINT_ID\r\n"
					+ "             from DISTRIBUTIONPOINT DIP, DISTRIBUTIONPOINT_LINK DIPL\n"
					+ "            where DIP.DISTRIBUTIONPOINT_ID = DIPL.DISTRIBUTIONPOINT_ID\n"
					+ "              and DIPL.DISTRIBUTIONPOINT_LINK_ID =\n"
					+ "                  WO.DISTRIBUTIONPOINT_LINK_ID)\n"
					+ "         when WO.ORIGIN in (?, ?, ?, ?) then\n"
					+ "          COALESCE(WE.DELIVERYPOINT_ID,\n"
					+ "                   (select L.DELIVERYPOINT_ID\n"
					+ "                      from LOCKER L\n"
					+ "                     where L.LOCKER_ID = WE.LOCKER_ID),\n"
					+ "                   (select GD.DELIVERYPOINT_ID\n"
					+ "                      from GARMENTDISPENSER GD\n"
					+ "                     where GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID))\n"
					+ "         else\n" + "          0\n" + "       end)";
			break;
		case 2:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS                A,\n" + "       DISTRIBUTIONPOINT      DIP,\n"
					+ "       DISTRIBUTIONPOINT_LINK DIPL,\n" + "       DELIVERYPOINT          DP,\n"
					+ "       WORKORDER              WO\n" + " where WO.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID\n"
					+ "   and DIPL.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
					+ "   and DIP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n"
					+ "   and DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.ORIGIN = ?\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and (select CL.CUSTOMER_ID\n" + "          from CUSTOMER_LINK CL\n"
					+ "         where CL.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID) is not null";
			break;
		case 8:
		case 9:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, CUSTOMER C, CUSTOMER_LINK CL, WORKORDER WO\n"
					+ " where WO.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\n"
					+ "   and CL.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "   and C.ORDERINGSTOCKROOM_ID = S.STOCKROOM_ID\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and WO.ORIGIN in (?, ?)";
			break;
		case 10:
		case 11:
			sqlStatement = "select \r\n"
					+ "                                         A1.ADDRESS_ID,\r\n"
					+ "                                         A1.CITY,\r\n"
					+ "                                         A1.STREET,\r\n"
					+ "                                         A1.STREET2,\r\n"
					+ "                                         A1.ZIPCODE\r\n"
					+ "                                    from ADDRESS                A1,\r\n"
					+ "                                         DISTRIBUTIONPOINT      DIP1,\r\n"
					+ "                                         DISTRIBUTIONPOINT_LINK DIPL1,\r\n"
					+ "                                         DELIVERYPOINT          DP1,\r\n"
					+ "                                         WORKORDER              WO1\r\n"
					+ "                                   where WO1.DISTRIBUTIONPOINT_LINK_ID =\r\n"
					+ "                                         DIPL1.DISTRIBUTIONPOINT_LINK_ID\r\n"
					+ "                                     and DIPL1.DISTRIBUTIONPOINT_ID =\r\n"
					+ "                                         DIP1.DISTRIBUTIONPOINT_ID\r\n"
					+ "                                     and DIP1.DELIVERYPOINT_ID =\r\n"
					+ "                                         DP1.DELIVERYPOINT_ID\r\n"
					+ "                                     and DP1.DELIVERYADDRESS_ID =\r\n"
					+ "                                         A1.ADDRESS_ID\r\n"
					+ "   \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand WO1.WORKORDER_ID = ?"
					+ "                                     and WO1.ORIGIN =? \n";
			break;
			case 12:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, WORKORDER WO\n"
					+ " where WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and WO.ORIGIN = ?";
			break;
		default:
			break;
		}

		if (sqlStatement.isEmpty())
			return null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			switch (workOrder.getOrigin()) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 5);
				break;
			case 2:
				stmt.setInt(index++, 2);
				stmt.setLong(index++, workOrder.getID());
				break;
			case 8:
			case 9:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				break;
			case 10:
			case 11:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, workOrder.getOrigin());
				break;
			case 12:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 12);
				break;
			default:
				break;
			}
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				address = new Address(rs.getLong(index++));
				address.setCity(rs.getString(index++));
				address.setStreet(rs.getString(index++));
				address.setStreet2(rs.getString(index++));
				address.setZipCode(rs.getString(index++));
				return address;
			} else
				return null;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------- function hasEmblemTemplate starts
	public boolean hasEmblemTemplate(WorkOrder workOrder) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "select 1\n"
				+ "  from WORKORDERLINE WOL\n"
				+ " where WOL.WORKORDER_ID = ?\n"
				+ "   and NVL(WOL.EMBLEMTEMPLATE_ID, 0) > 0\n"
				+ "   and ROWNUM = 1";
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrder.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks whether WorkOrder has open workOrder_lines
	 * 
	 * @param workOrderID
	 * @return true if an open line with remaining quantity exists, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasOpenWOL(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1 \n" + "  from WORKORDERLINE WOL \n"
					+ " where WOL.WORKORDER_ID = ? \n" + "   and WOL.APPROVALSTATUS = ? \n"
					+ "   and WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.setInt(2, 0);
			stmt.setInt(3, 0);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks whether WorkOrder has approved workOrder_lines
	 * 
	 * @param workOrderID
	 * @return true if an approved line exists, false otherwise
	 * @throws ServerArchipelException
	 */
	public boolean hasApprovedWOL(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1 \n" + "  from WORKORDERLINE WOL \n"
					+ " where WOL.WORKORDER_ID = ? \n" + "   and WOL.APPROVALSTATUS > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public WorkOrder getWOInfoForPOExportPOS(long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder workorder = null;

		try {
			String sqlStatement = "select wol.workorder_id from workorderline wol where wol.purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);

			rs = stmt.executeQuery();
			while (rs.next() && workorder == null) {
				idx = 1;
				workorder = new WorkOrder(rs.getLong(idx++));
				if (workorder != null) {
					loadInfo(workorder);
					pdBusinessUnit.loadInfo(workorder.getBusinessUnit());
					pdPlant.loadInfo(workorder.getBusinessUnit().getPlant());
					pdAddress.loadInfo(workorder.getBusinessUnit().getPlant().getAddress());
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return workorder;

	}

	public boolean isAllowPartiallyInvoiceing(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select wo.allowpartialinvoicing from workorder wo where wo.workorder_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return ("Y".equals(rs.getString(1)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------------------- function
	// getFinancialInputFields starts
	/**
	 * @param workOrderID
	 *            - ID of the workOrder
	 * @param deliveryTermID
	 *            - ID of the deliveryTerm
	 * @return DTOFinancialInputFields
	 * @throws ServerArchipelException
	 */
	public DTOFinancialInputFields getFinancialInputFields(long workOrderID, long deliveryTermID)
			throws ServerArchipelException {
		DTOFinancialInputFields dtoFinancialInputFields = new DTOFinancialInputFields();

		dtoFinancialInputFields.setSalesOrderLinesTotalAmount(getSalesOrderLinesTotalAmount(workOrderID));
		dtoFinancialInputFields.setSalesOrderLinesTotalDiscount(getSalesOrderLinesTotalDiscount(workOrderID));
		dtoFinancialInputFields.setSalesOrderLinesEmblemTotalAmount(getSalesOrderLinesEmblemTotalAmount(workOrderID));
		dtoFinancialInputFields.setSalesOrderLinesEmblemTotalDiscount(getSalesOrderLinesEmblemTotalDiscount(workOrderID,
				-1));
		dtoFinancialInputFields.setSalesOrderLinesWeight(getSalesOrderLinesWeight(workOrderID));
		dtoFinancialInputFields.setSalesOrderTransportCost(getSalesOrderTransportCosts(workOrderID, -1));
		dtoFinancialInputFields.setSalesOrderTotalVAT(getSalesOrderTotalVAT(workOrderID, -1));
		dtoFinancialInputFields
				.setSalesOrderDeliveryTermUnitPrice(getSalesOrderDeliveryTermUnitPrice(deliveryTermID,
						dtoFinancialInputFields.getSalesOrderLinesWeight(), Date.valueOf(LocalDate.now())));

		return dtoFinancialInputFields;
	}

	public ArrayList<WorkOrder> getWorkOrdersForPrintingWithGarmentPickListReport(long businessUnitId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		ArrayList<WorkOrder> al = new ArrayList<>();
		try {

			long statusIDNew = appServerCache.getStatusID("WO", "10", getSession().getLocale());
			Date currentDate = Date.valueOf(LocalDate.now());
			String sqlStatement = "select A.WORKORDERNUMBER, A.TIMESTAMP\r\n" + "  from WORKORDER A \r\n"
					+ " inner join STOCKROOM PRCST on A.PROCESSINGSTOCKROOM_ID = PRCST.STOCKROOM_ID\r\n"
					+ " inner join BUSINESSUNIT BU on PRCST.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\r\n"
					+ " where BU.BUSINESSUNIT_ID = ?\r\n" + "   and A.STATUS_ID = ?\r\n"
					+ "   and A.ORDERED = 'N'\r\n" + "   and TRUNC(A.TIMESTAMP) = TRUNC(?)\r\n"
					+ " order by A.TIMESTAMP desc\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitId);
			stmt.setLong(2, statusIDNew);
			stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkOrder wo = new WorkOrder();
				wo.setWorkOrderNumber(rs.getLong(1));
				al.add(wo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
    public boolean existsCOGItemReplacedByWorkOrder(long workOrderID, long wearerEmploymentID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select 1 " + "  from UNIQUEITEM UI "
                    + "  join UNIQUEITEMNONPOOL UINP" + "     on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                    + " where UI.REPLACEMENTWORKORDER_ID = ? " + "   and UINP.WEAREREMPLOYMENT_ID = ? "
                    + "   and UI.CUSTOMEROWNED = ? " + "   and ROWNUM < 2 ";

            // filter by workOrderID
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            // filter by weareremploymentID
            stmt.setLong(2, wearerEmploymentID);

            // filter by customerOwned
            stmt.setString(3, "Y");

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
	
    public boolean isReplacementWorkOrder(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select 1 " + "  from WORKORDER WO "
                    + " where WO.WORKORDER_ID = ? " + "   and WO.REPLACEMENT = ? ";

            // filter by workOrderID
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            // filter by replacement true
            stmt.setString(2, "Y");

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
	
    public void updateWorkOrderFromWebClientX(long workOrderID, String status, boolean rejectedRemark) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update WORKORDER WO \n" + "   set WO.STATUS_ID         = ?, \n"
                    + "       WO.APPROVALUSER_ID   = ?, \n" + "       WO.APPROVALTIMESTAMP = ?, \n"
                    + "       WO.SYSTEMUSER_ID     = ?, \n" 
                    + "       WO.TIMESTAMP         = ? \n" + (rejectedRemark ? "\t\t\t\t, WO.REMARK            = ?  \n" : "") + 
                    " where WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, appServerCache.getStatusID("WO", status, getSession().getLocale()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            if (rejectedRemark)
                stmt.setString(index++,"Rejected");
            stmt.setLong(index++, workOrderID);
            stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
	
    public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) " + "  from WORKORDER WO"
                    + " where WO.INVOICEHEADER_ID = ? " + "   and WO.ORIGIN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            stmt.setInt(index++, 6);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return rs.getInt(1) > 0;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

  public List<WorkOrder> getReplacementWorkOrdersForNonUniqueItems(
      final long wearerInventoryID)
      throws ServerArchipelException {
    final List<WorkOrder> result = new ArrayList<>();
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement = "select distinct WO.WORKORDER_ID, WO.DELIVERFROM, WO.WORKORDERNUMBER\r\n" + 
              "  from NONUNIQUEITEM NU\r\n" + 
              "  join WORKORDERLINE WOL\r\n" + 
              "    on (NU.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID)\r\n" + 
              "  join WORKORDER WO\r\n" + 
              "    on (WOL.WORKORDER_ID = WO.WORKORDER_ID)\r\n" + 
              " where NU.WEARERINVENTORY_ID = ?\r\n" + 
              "   and WO.STATUS_ID in (?, ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, this.appServerCache.getStatusID("WO", "10",
          getSession().getLocale()));
      stmt.setLong(3, this.appServerCache.getStatusID("WO", "05",
          getSession().getLocale()));
      rs = stmt.executeQuery();
      while (rs.next()) {
        final long id = rs.getLong(1);
        if (!rs.wasNull()) {
          WorkOrder wo = new WorkOrder(id);
          wo.setDeliverFrom(rs.getLong(2));
          wo.setWorkOrderNumber(rs.getLong(3));
          result.add(wo);
        }
      }
      return result;
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return new ArrayList<>();
  }

  public WorkOrderResponseDTO getWorkOrderInfoForWOF(final long workOrderID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrderResponseDTO workOrderResponse = new WorkOrderResponseDTO();
    try {
      final String sqlStatement = "select WO.WORKORDER_ID,\n" +
          "       C.NAME,\n" +
          "       WE.WEARERNAME,\n" +
          "       WO.REMARK,\n" +
          "       WO.WEAREREMPLOYMENT_LINK_ID,\n" +
          "       WO.ORIGIN,\n" +
          "       WO.SUBTYPE,\n" +
          "       WO.ALLOWPHASEDELIVERY\n" +
          "  from WORKORDER WO\n" +
          "  left outer join CUSTOMER_LINK C\n" +
          "    on WO.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID\n" +
          "  left outer join WEAREREMPLOYMENT_LINK WE\n" +
          "    on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID\n" +
          " where WO.WORKORDER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index, workOrderID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        workOrderResponse.setWorkOrderID(rs.getLong(index++));
        workOrderResponse.setCustomerName(rs.getString(index++));
        workOrderResponse.setWearerName(rs.getString(index++));
        workOrderResponse.setWorkOrderRemark(rs.getString(index++));
        if (rs.getLong(index++) > 0) {
          workOrderResponse.setWorkOrderType(1);
          // skip ORIGIN and SUBTYPE
          index += 2;
        } else {
          workOrderResponse.setWorkOrderType(WorkOrder.getWorkOrderTypeNotLinkedToWearerEmployment(rs.getInt(index++), rs.getInt(index++), workOrderResponse.getCustomerName() != null));
        }
        workOrderResponse.setAllowPhaseDelivery("Y".equals(rs.getString(index)));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return workOrderResponse;
  }

  public WorkOrderValidationInfoDTO getWorkOrderValidationInfo(final long workOrderNumber) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrderValidationInfoDTO workOrderValidationInfo = new WorkOrderValidationInfoDTO();
    try {
      final String sqlStatement = "select WO.WORKORDER_ID,\n" +
          "       WO.INPROCESSATWORKSTATION_ID,\n" +
          "       WO.STATUS_ID,\n" +
          "\t\t\t\tWO.PROCESSINGSTOCKROOM_ID,\n" +
          "       (select S.MANAGEDBYBU_ID\n" +
          "          from STOCKROOM S\n" +
          "         where S.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID),\n" +
          "       (select S.REGISTERPICKINGFORWORKORDER\n" +
          "          from STOCKROOM S\n" +
          "         where S.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID),\n" +
          "       WO.DELIVERFROM,\n" +
          "       WO.ORIGIN, \n" +
          "       (select S.REGISTERPICKINGFROMSTOCK\n" +
          "          from STOCKROOM S\n" +
          "         where S.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID)\n" +
          "  from WORKORDER WO\n" +
          " where WO.WORKORDERNUMBER = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index, workOrderNumber);
      rs = stmt.executeQuery();
      if (rs.next()) {
        workOrderValidationInfo.setWorkOrderID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingWorkstationID(rs.getLong(index++));
        workOrderValidationInfo.setStatusID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingStockroomID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingStockroomManagedByBUID(rs.getLong(index++));
        workOrderValidationInfo.setProcessingStockroomRegisterPickingForWO("Y".equals(rs.getString(index++)));
        workOrderValidationInfo.setDeliverFrom(rs.getInt(index++));
        workOrderValidationInfo.setOrigin(rs.getInt(index++));
        workOrderValidationInfo.setProcessingStockroomRegisterPickingFromStock("Y".equals(rs.getString(index)));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return workOrderValidationInfo;
  }
  /**
   * Loads the data after approval for the given {@link WorkOrder}.
   * 
   * @param wo        the {@link WorkOrder} whose data are loaded.
   * @param languages the web user languages used for the status description
   */
  public void loadWODataAfterApproval(WorkOrder wo, WebLanguagesDTO languages) throws ServerArchipelException {
	  Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          String sqlStatement = "select WO.STATUS_ID, "+
                     "       S.CODE, " +
                      getCFsDescriptionSubSelectForWeb("WO.STATUS_ID", "STATUS") +
                     ","+
                     "       S.FACTORYDESCRIPTION, "+
                     "       WO.APPROVEDBYCUSTOMER, "+
                     "       WO.WEBORDERAPPROVALUSER, "+
                     "       WO.WEBORDERAPPROVALDATE "+
              "  from WORKORDER WO, STATUS S "+
              " where S.STATUS_ID = WO.STATUS_ID"+
              "		and WO.WORKORDER_ID = ? ";
        
          stmt = con.prepareStatement(sqlStatement);
          int idx = 1;
          stmt.setLong(idx++, languages.getWebUserLanguageID());
          stmt.setLong(idx++, languages.getWebUserPlantLanguageID());        
          stmt.setLong(idx++, wo.getID());
          rs = stmt.executeQuery();
          if (rs.next()) {
              idx = 1;
              wo.setStatus(new Status(rs.getLong(idx++)));
              wo.getStatus().setCode(rs.getString(idx++));
              String statusDesc = rs.getString(idx++);
              if (statusDesc == null) {
                  statusDesc = rs.getString(idx++);
              } else {
                  idx++; // skip next column (factory descr.), if not null.
              }
              wo.getStatus().addDescription(new DescriptionObject('X', null, statusDesc));
              wo.setiApprovedByCustomer(rs.getInt(idx++));
              wo.setWebOrderApprovalUser(rs.getString(idx++));
              wo.setWebOrderApprovalDate(rs.getTimestamp(idx++));
          }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
  }
  /**
   * Fetches the open work orders, including those in progress, for a given wearer inventory.
   * 
   * @param wearerInventoryID the wearer inventory ID
   * @return the open work orders
   * @throws ServerArchipelException
   */
  public List<WorkOrder> getOpenWorkOrdersForWearerInventory(final long wearerInventoryID) throws ServerArchipelException {
    final List<WorkOrder> result = new ArrayList<>();
    final Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    final List<String> statusWoListParameter = buildStatusWorkOrderListParameter(true);
    try {
      sqlStatement = "select distinct wo.WORKORDER_ID, wol.WORKORDERLINE_ID, ANOTHER_WO_LINE.EXISTING, wo.WORKORDERNUMBER, wo.DELIVERFROM, "
                   + "wo.PICKLISTPRINTED, wo.WORKORDERPICKED, wo.STATUS_ID, st.CODE "
                   + "        from WORKORDER wo "
                   + "        join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
                   + "        join WEARERINVENTORY wi on wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID "
                   + "        join WORKORDERLINE wol on wol.WORKORDER_ID = wo.WORKORDER_ID "
                   + "         and wol.PRODUCT_LINK_ID = wi.PRODUCT_ID "
                   + "         and wol.SIZEDEFINITION_LINK_ID = wi.SIZEDEFINITION_ID "
                   + "         and wol.FINISHINGMETHOD_ID = wi.FINISHINGMETHOD_ID "
                   + "   left join (select wol.WORKORDER_ID, wol.WORKORDERLINE_ID, 1 as EXISTING "
                   + "                from WORKORDERLINE wol "
                   + "                join WORKORDER wo on wo.WORKORDER_ID = wol.WORKORDER_ID "
                   + "               where QUANTITYORDERED > QUANTITYFILLED + QUANTITYCANCELLED) ANOTHER_WO_LINE "
                   + "           on ANOTHER_WO_LINE.WORKORDER_ID = wol.WORKORDER_ID "
                   + "         and ANOTHER_WO_LINE.WORKORDERLINE_ID <> wol.WORKORDERLINE_ID "
                   + " join STATUS st on st.STATUS_ID = wo.STATUS_ID"
                   + " where st.STATUSTYPE = 'WO' "
                   + "  and " + prepareConditionsForSqlInSplitted("st.CODE", statusWoListParameter, statusWoListParameter.size())
                   + "   and wi.WEARERINVENTORY_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int idx = 1;
        final WorkOrder workOrder = new WorkOrder(rs.getLong(idx++));
        final long workOrderLineID = rs.getLong(idx++);
        // EXISTING is only read to check whether another open line exists
        rs.getInt(idx++);
        workOrder.setWorkOrderLineNotLastAndOnlyOneID(!rs.wasNull() ? workOrderLineID : -1L);
        workOrder.setWorkOrderNumber(rs.getLong(idx++));
        workOrder.setDeliverFrom(rs.getLong(idx++));
        workOrder.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setStatus(new Status(rs.getLong(idx++)));
        workOrder.getStatus().setCode(rs.getString(idx++));

        result.add(workOrder);
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  /**
   * Retrieves the open work orders for a customer whose wearer inventory is still active after a given date.
   * 
   * @param customerID the customer ID
   * @param inactiveDate the date the wearer inventory must be active after
   * @param includeWorkorderInProgress whether work orders in progress are included
   * @return the open work orders
   * @throws ServerArchipelException
   */
  public List<WorkOrder> getOpenWorkOrdersForCustomer(final long customerID, final Date inactiveDate, final boolean includeWorkorderInProgress) throws ServerArchipelException {
    final List<WorkOrder> result = new ArrayList<>();
    final Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    final List<String> statusWoListParameter = buildStatusWorkOrderListParameter(includeWorkorderInProgress);
    try {
      sqlStatement = "select distinct wo.WORKORDER_ID, wo.WORKORDERNUMBER, wo.DELIVERFROM, "
                   + "wo.PICKLISTPRINTED, wo.WORKORDERPICKED, wo.STATUS_ID, st.CODE "
                   + " from WORKORDER wo "
                   + " join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
                   + " join WEARERINVENTORY wi on wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID "
                   + " join WORKORDERLINE wol on wol.WORKORDER_ID = wo.WORKORDER_ID "
                   + "  and wol.PRODUCT_LINK_ID = wi.PRODUCT_ID "
                   + "  and wol.SIZEDEFINITION_LINK_ID = wi.SIZEDEFINITION_ID "
                   + "  and wol.FINISHINGMETHOD_ID = wi.FINISHINGMETHOD_ID "
                   + " join WEARER w on w.WEARER_ID = we.WEARER_ID "
                   + " join STATUS st on st.STATUS_ID = wo.STATUS_ID"
                   + " where st.STATUSTYPE = 'WO' "
                   + "  and " + prepareConditionsForSqlInSplitted("st.CODE", statusWoListParameter, statusWoListParameter.size())
                   + "   and wi.DATEINACTIVE > ?"
                   + "   and w.CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, inactiveDate);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int idx = 1;
        final WorkOrder workOrder = new WorkOrder(rs.getLong(idx++));
        workOrder.setWorkOrderNumber(rs.getLong(idx++));
        workOrder.setDeliverFrom(rs.getLong(idx++));
        workOrder.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
        workOrder.setStatus(new Status(rs.getLong(idx++)));
        workOrder.getStatus().setCode(rs.getString(idx++));

        result.add(workOrder);
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Checks if work order has inactive wearer inventory item(s).
   * 
   * @param workOrderID
   * @return <code>true</code> if WearerInventory ID exists. Otherwise <code>false</code>.
   * @throws ServerArchipelException
   */
  public boolean hasInactiveWearerInventory(final long workOrderID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement = "select wi.WEARERINVENTORY_ID "
                                + " from WORKORDER wo "
                                + " join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID "
                                + " join WEARERINVENTORY wi on wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID "
                                + " join WORKORDERLINE wol on wol.WORKORDER_ID = wo.WORKORDER_ID "
                                + "  and wol.PRODUCT_LINK_ID = wi.PRODUCT_ID "
                                + "  and wol.SIZEDEFINITION_LINK_ID = wi.SIZEDEFINITION_ID "
                                + "  and wol.FINISHINGMETHOD_ID = wi.FINISHINGMETHOD_ID, "
                                + "      STATUS s where wo.STATUS_ID = s.STATUS_ID and s.STATUSTYPE = 'WO' and s.CODE in ('05', '10') "
                                + "  and wo.WORKORDER_ID = ? "
                                + "  and wi.DATEINACTIVE < ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrderID);
      stmt.setDate(2, Date.valueOf(LocalDate.now()));
      rs = stmt.executeQuery();
      return rs.next();
    } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return false;
  }

	/**
	 * Retrieves all delivery notes (Packing note ID's) for a given list of sales
	 * note (work order) ID's.
	 * 
	 * @param salesNoteIDs
	 * @return <salesNoteID, deliveryNoteIDs[]>
	 * @throws ServerArchipelException
	 */
	public Map<Long, List<Long>> getDeliveryNotesIDsPerSalesNote(final Set<Long> salesNoteIDs) throws ServerArchipelException {
		if ((salesNoteIDs == null) || (salesNoteIDs.isEmpty())) {
			return null;
		}
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<Long>> result = new HashMap<>();
		final String sqlStatement = "select PN.SALESNOTE_ID, PN.PACKINGNOTE_ID\r\n" + 
				"  from PACKINGNOTE PN\r\n" + 
				" where " + prepareConditionsForSqlInSplitted("PN.SALESNOTE_ID", salesNoteIDs.size());
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			final Iterator<Long> itr = salesNoteIDs.iterator();
			while (itr.hasNext()) {
		          stmt.setLong(idx++, itr.next());
		    }
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				final long salesNoteID = rs.getLong(1); 
				final long deliveryNoteID = rs.getLong(2);
				result.computeIfAbsent(salesNoteID, v -> new ArrayList<>()).add(deliveryNoteID);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
  /**
   * Gets the reference number from work order for a given list of packing note IDs
   * 
   * @param packingNoteIDs
   * @return work order reference number
   * @throws ServerArchipelException
   */
  public String getReferenceNumberForInvoice(final List<Long> packingNoteIDs) throws ServerArchipelException {
    if ((packingNoteIDs == null) || (packingNoteIDs.isEmpty())) {
      return null;
      }
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;

    try {
      String sqlStatement = null;
      
      sqlStatement = "select WO.REFERENCENUMBER "
              + "  from WORKORDER WO "
              + " inner join PACKINGNOTE PN "
              + "    on PN.SALESNOTE_ID = WO.WORKORDER_ID "
              + " where WO.REFERENCENUMBER is not null "
              + " and " + getEquivalentINStatement("PN.PACKINGNOTE_ID", packingNoteIDs, false);
    
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getString(1);
        }
    } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return result;
  }

	/**
	 * Counts the work orders, which are not started or in progress for a specific DTOProductListPerCustomer
	 * 
	 * @param dtoPLPC
	 * @return DTOTwoIntegers for NotStarted and InProgress WorkOrders (for a specific DTOProductListPerCustomer)
	 * @throws ServerArchipelException
	 */
	public DTOTwoIntegers countWorkOrdersNotStartedOrInProgress(final DTOProductListPerCustomer dtoPLPC)
			throws ServerArchipelException {
		final DTOTwoIntegers dtoTwoIntegers = new DTOTwoIntegers();
		dtoTwoIntegers.setValue1(countWONotStartedOrInProgress(dtoPLPC, true));
		dtoTwoIntegers.setValue2(countWONotStartedOrInProgress(dtoPLPC, false));
		return dtoTwoIntegers;
	}

	private int countWONotStartedOrInProgress(final DTOProductListPerCustomer dtoPLPC, final boolean isNotStartedStatus)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final long sizeStarId = this.pdSizeDefinition.getSizeStarID();
		final long statusIDPickedWO = this.appServerCache.getStatusID("WO", "15",
				getSession().getLocale());
		final long statusIDNewWO = this.appServerCache.getStatusID("WO", "10",
				getSession().getLocale());
		final long statusIDCompletedWO = this.appServerCache.getStatusID("WO", "30",
				getSession().getLocale());

		try {
			String sqlStatement = " select count(*) "
					+ " from PRODUCTLISTPERCUSTOMER PLPC "
					+ " join WORKORDER WO "
					+ "  on PLPC.CUSTOMER_ID = WO.CUSTOMER_LINK_ID "
					+ " join WORKORDERLINE WOL "
					+ "  on WO.WORKORDER_ID = WOL.WORKORDER_ID "
					+ "  and WOL.PRODUCT_LINK_ID = PLPC.PRODUCT_ID "
					+ (dtoPLPC.getSizeDefinitionID() != sizeStarId
					? " and WOL.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID "
					: "")
					+ "  and WOL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
					+ " where PLPC.CUSTOMER_ID = ? "
					+ "  and PLPC.PRODUCT_ID = ? "
					+ "  and PLPC.SIZEDEFINITION_ID = ? "
					+ "  and PLPC.FINISHINGMETHOD_ID = ? "
					+ (isNotStartedStatus ? " and WO.STATUS_ID < ? "
							: " and WO.STATUS_ID > ? and WO.STATUS_ID < ? ");

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dtoPLPC.getCustomerID());
			stmt.setLong(idx++, dtoPLPC.getProductID());
			stmt.setLong(idx++, dtoPLPC.getSizeDefinitionID());
			stmt.setLong(idx++, dtoPLPC.getFinishingMethodID());
			if (isNotStartedStatus) {
				stmt.setLong(idx++, statusIDPickedWO);
				// Not Started = Status < Picked
			} else {
				stmt.setLong(idx++, statusIDNewWO);
				stmt.setLong(idx++, statusIDCompletedWO);
				// In Progress = Status > New and Status < Completed
			}

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    public void updateWorkOrderStatusForFacilityServices(long workOrderID, boolean shorted) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long statusWoCompleted = appServerCache.getStatusID("WO", "30", getSession().getLocale());
            long statusWoInProgress = appServerCache.getStatusID("WO", "20", getSession().getLocale());
            String sqlStatement = 
            		 "update WORKORDER W\r\n"
            		+ "   set W.STATUS_ID      = ?,\r\n"
            		+ "       W.COMPLETIONDATE = ?,\r\n"
            		+ "       W.TIMESTAMP      = ?,\r\n"
            		+ "       W.SYSTEMUSER_ID  = ?\r\n"
            		+ " where W.WORKORDER_ID = ?\r\n"
            		+ (!shorted ? 
                      "   and not exists\r\n"
            		+ " (select 1\r\n"
            		+ "          from WORKORDERLINE WOL\r\n"
            		+ "         where WOL.WORKORDER_ID = W.WORKORDER_ID\r\n"
            		+ "           and WOL.COMPLETIONDATE = ?)\r\n" 
            		: "");
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, shorted ? statusWoInProgress:statusWoCompleted);
            stmt.setDate(index++,  shorted ? ABSDateUtils.getABSMaxDate() : Date.valueOf(LocalDate.now()));
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, workOrderID);
            if (!shorted)
                stmt.setDate(index, ABSDateUtils.getABSMaxDate());                
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getStartRentForWorkOrderID(long woID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WO.STARTRENTFROM from WORKORDER WO where WO.WORKORDER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, woID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            else
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                "select WS.WORKSTATION_ID, WS.CODE, WS.DESCRIPTION\n" +
                "  from WORKORDER WO\n" +
                "  join WORKSTATION WS on WO.INPROCESSATWORKSTATION_ID = WS.WORKSTATION_ID\n" +
                " where WO.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i, woID);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            Workstation ws = new Workstation(rs.getLong(i++));
            ws.setCode(rs.getString(i++));
            ws.setDescription(rs.getString(i));
            return ws;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                "select 1\n" +
                "  from WORKORDER WO\n" +
                "  join WORKSTATION WS on WO.INPROCESSATWORKSTATION_ID = WS.WORKSTATION_ID\n" +
                " where " + prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", woIDList.size()) + 
                " and WS.WORKSTATION_ID <> ?\n" +
                " and rownum = 1";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            for (Long woId : woIDList)
                stmt.setLong(i++, woId);
            
            stmt.setLong(i++, getSession().getWorkstation().getID());
            rs = stmt.executeQuery();
            return (rs.next());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getWorkOrderActivateReplacementFlagValue(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Long workOrderCompletedStatusId = appServerCache.getStatusID("WO",
        		"30", getSession().getLocale());
        Long workOrderCancelledStatusId = appServerCache.getStatusID("WO",
        		"40", getSession().getLocale());
        
        try {
            String sqlStatement = 
                "select WO.ACTIVATEREPLACEMENTFLAG\n" +
                "  from WORKORDER WO\n" +
                " where exists\n" +
                "       (select 1\n" +
                "        from WORKORDERLINE WOL\n" +
                "        where WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
                "        and WOL.OLDWEARERINVENTORY_ID = ?) and WO.STATUS_ID <> ALL ("
                + workOrderCompletedStatusId +", "
                + workOrderCancelledStatusId +")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            else
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Update the status from code 10 to 'In progress' for the given work orders
     * that still have unfilled lines.
     *
     * @param workOrderIDList
     * @throws ServerArchipelException
     */
    public void updateStatusToInProgressForWOList(List<Long> workOrderIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = 
                "update WORKORDER WO\n" +
                "set WO.STATUS_ID = " + appServerCache.getStatusID("WO", "20", getSession().getLocale()) +
                ", SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                "where " + prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", workOrderIDList.size()) + "\n" +
                " and WO.STATUS_ID = " + appServerCache.getStatusID("WO", "10", getSession().getLocale()) + "\n" +
                " and exists (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID and WOL.QUANTITYFILLED < WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < workOrderIDList.size(); i++) {
                stmt.setLong(idx++, workOrderIDList.get(i));
            }

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Update the status to 'Completed' for the given work orders.
     *
     * @param workOrderIDList
     * @throws ServerArchipelException
     */
    public void updateStatusToCompletedForWOList(List<Long> workOrderIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = 
                "update WORKORDER WO\n" +
                "set WO.STATUS_ID = " + appServerCache.getStatusID("WO", "30", getSession().getLocale()) +
                ", COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                "where " + prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", workOrderIDList.size()) + "\n" +
                " and not exists (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID and WOL.QUANTITYFILLED < WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED )";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < workOrderIDList.size(); i++) {
                stmt.setLong(idx++, workOrderIDList.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    public String getSQLSelectForOpenWorkOrders() {
        return 
            "select sum(WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\r\n" + 
            "  from WORKORDER WO, WORKORDERLINE WOL, REASONCODE RC\r\n" + 
            " where WO.WORKORDER_ID = WOL.WORKORDER_ID\r\n" + 
            "   and WO.STATUS_ID <> ? \r\n" + 
            "   and WO.STATUS_ID <> ? \r\n" + 
            "   and WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" + 
            "   and WOL.PRODUCT_LINK_ID = ?\r\n" + 
            "   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
            "   and WOL.FINISHINGMETHOD_ID = ?\r\n" + 
            "   and WOL.REASONCODE_ID = RC.REASONCODE_ID\r\n";
    }

    public int getSumOfQtyFromOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long woCancelledStatusID = appServerCache.getStatusID("WO", "40", Locale.getDefault());
        long woCompletedStatusID = appServerCache.getStatusID("WO", "30", Locale.getDefault());

        try {
            String sqlStatement = getSQLSelectForOpenWorkOrders();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, woCancelledStatusID);
            stmt.setLong(idx++, woCompletedStatusID);
            stmt.setLong(idx++, wearerEmploymentID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finMethID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            else
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updateWorkOrderListAtWorkstation(List<Long> workorderIDs, boolean release) throws ServerArchipelException {
        if (workorderIDs == null || workorderIDs.isEmpty()) return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "update WORKORDER set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?\n" +
                    " where WORKORDER_ID in " + addMarksInSQLStatement(workorderIDs.size()) + "\n";
            if (release) 
            	sqlStatement += "and INPROCESSATWORKSTATION_ID = ?";
            else
            	sqlStatement += "and (INPROCESSATWORKSTATION_ID is null or INPROCESSATWORKSTATION_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if (release) {
                stmt.setNull(idx++, Types.NUMERIC);
                stmt.setNull(idx++, Types.TIMESTAMP);                
            } else {
               stmt.setLong(idx++, getSession().getWorkstation().getID());
               stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            }

            for (long workOrderID : workorderIDs) {
                stmt.setLong(idx++, workOrderID);
            }
            stmt.setLong(idx, getSession().getWorkstation().getID());
            int noWoUpdated = stmt.executeUpdate();
            if (!release && noWoUpdated < workorderIDs.size()) {
                DbUtils.close(stmt);
                stmt = con.prepareStatement(
                    "select WO.WORKORDERNUMBER from WORKORDER WO\n" +
                    "where WO.WORKORDER_ID in" + addMarksInSQLStatement(workorderIDs.size()) + "\n" +
                    "and WO.INPROCESSATWORKSTATION_ID <> ?");
                idx = 1;
                for (long workOrderID : workorderIDs) {
                    stmt.setLong(idx++, workOrderID);
                }
                stmt.setLong(idx, getSession().getWorkstation().getID());
                rs = stmt.executeQuery();
                List<String> woNumberList = new ArrayList<>();
                while (rs.next()) {
                    woNumberList.add(rs.getString(1));
                }
                String message = getServerResourceBundle().getString("msgWorkOrdersLockedAtOtherWorkstation") + "\n" + 
                        MessageFormat.format(getServerResourceBundle().getString("msgBlockedWorkOrders"), woNumberList.stream().collect(Collectors.joining(",")));
                throw new WorkOrderLockedAtOtherWorkstationException(message);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Check if one of the given work orders is already invoiced.
     * If true, return a list of the relative DTO's workOrderID/workOrderNumbers.
     * @param workorderIDs
     * @return (List of workorderIDs, workorderNUmbers)
     * @throws ServerArchipelException
     */
    public List<DTONumber> getInvoicedWorkOrderList(List<Long> workorderIDs) throws ServerArchipelException {
        List<DTONumber> invoicedWOList = new ArrayList<>();
        if (workorderIDs == null || workorderIDs.isEmpty()) return invoicedWOList;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.WORKORDERNUMBER from WORKORDER WO\n" +
                    "where WO.INVOICEHEADER_ID is not null\n" +
                    "and WO.WORKORDER_ID in " + addMarksInSQLStatement(workorderIDs.size());

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (long workOrderID : workorderIDs) {
                stmt.setLong(idx++, workOrderID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                invoicedWOList.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoicedWOList;
    }

    /**
     * Read the validated work orders.
     * Selection criteria:
     *     employment
     *     not cancelled
     *     not completed
     * Returning: WORKORDER_ID, CUSTOMER_ID, PROCESSINGSTOCKROOM_ID
     *
     */
    public ArrayList<WorkOrder> getValidatedWorkOrders(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<WorkOrder> workOrders = new ArrayList<>();

        try {

            sqlStatement =
                "select WO.WORKORDER_ID, WO.CUSTOMER_LINK_ID, WO.PROCESSINGSTOCKROOM_ID\r\n" + 
                "  from WORKORDER WO\r\n" + 
                " where WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" + 
                "   and WO.STATUS_ID <> ?\r\n" + 
                "   and WO.STATUS_ID <> ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, wearerEmploymentID);
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                WorkOrder workOrder = new WorkOrder(rs.getLong(index++));
                workOrder.setCustomer(new Customer(rs.getLong(index++)));
                long stockRoomID = rs.getLong(index);
                workOrder.setProcessingStockRoom(!rs.wasNull() ? new StockRoom(stockRoomID) : null);
                workOrders.add(workOrder);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }


    /**
     * Returns a list of open workorders of this wearer. 
     * If the flag 'includeWorkorderInProgress' is true, work orders
     * with an in-progress status are loaded and returned as well.
     * @throws ServerArchipelException 
     */
    public List<WorkOrder> getOpenWorkOrders(long wearerID, boolean includeWorkorderInProgress) throws ServerArchipelException {
    	List<WorkOrder> result = new ArrayList<>();
    	
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        List<String> statusWoListParameter = buildStatusWorkOrderListParameter(includeWorkorderInProgress);
        
        try {

            sqlStatement =
            		"select wo.WORKORDER_ID, wo.WORKORDERNUMBER, wo.DELIVERFROM, wo.PICKLISTPRINTED, wo.WORKORDERPICKED, wo.STATUS_ID, st.CODE " +
            				" from WORKORDER wo " +
            				" join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID " +
            				" join STATUS st on st.STATUS_ID = wo.STATUS_ID" +
            				" where st.STATUSTYPE = 'WO' " +
            				"  and " + prepareConditionsForSqlInSplitted("st.CODE", statusWoListParameter, statusWoListParameter.size()) +
            				"  and we.WEARER_ID = ?";
                    
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID); 
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                WorkOrder workOrder = new WorkOrder(rs.getLong(idx++));
                workOrder.setWorkOrderNumber(rs.getLong(idx++));
                workOrder.setDeliverFrom(rs.getLong(idx++));
                workOrder.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
                workOrder.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
                workOrder.setStatus(new Status(rs.getLong(idx++)));
                workOrder.getStatus().setCode(rs.getString(idx++));
            	result.add(workOrder);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


	private List<String> buildStatusWorkOrderListParameter(boolean includeWorkorderInProgress) {
        List<String> statusWoListParameter = new ArrayList<>(Status.usedForNewWorkOrder());
        if (includeWorkorderInProgress)
        	statusWoListParameter.addAll(new ArrayList<String>(Status.usedForInProgressWorkOrder()));
		return statusWoListParameter;
	}
}
