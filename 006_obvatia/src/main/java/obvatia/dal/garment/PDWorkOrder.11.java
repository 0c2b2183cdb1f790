package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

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

}
