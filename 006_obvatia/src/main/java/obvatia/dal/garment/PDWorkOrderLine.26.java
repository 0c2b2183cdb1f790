package obvatia.dal.garment;

import obvatia.bl.garment.DTOStockroomForWO;
import obvatia.bl.garment.DTOWorkOrderForWOPerProduct;
import obvatia.bl.garment.DTOWorkOrdersPerProduct;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.PDPOChild;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOStockroomLocation;
import obvatia.dto.garment.DTOWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    private PDPurchaseOrderHeader pdPurchaseOrderHeader;

    /**
     * Fills a work-orders-per-product DTO from the current result set row. The fixed
     * columns come first; the optional ones follow in order, read only where the
     * matching entry of {@code columns} is set.
     */
    private DTOWorkOrdersPerProduct fillDTOWorkOrdersPerProduct(ResultSet rs, boolean[] columns) throws SQLException {
        // JDBC column positions are 1-based; index advances once per read so each value stays
        // matched to its column.
        int index = 1;
        DTOWorkOrdersPerProduct dtoWorkOrdersPerProduct
                = new DTOWorkOrdersPerProduct(rs.getLong(index++));
        DTOWorkOrderForWOPerProduct dtoWorkOrder = dtoWorkOrdersPerProduct.getDtoWorkOrder();
        dtoWorkOrdersPerProduct.setStatus(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.getStatus().setCode(rs.getString(index++));
        long id;
        id = rs.getLong(index++);
        // wasNull applies to the getLong just made, so route, distribution point and customer stay
        // null when their id column is null instead of becoming a DTONumber with id 0.
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setRoute(new DTONumber(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setDistributionPoint(new DTONumber(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setCustomer(new DTONumber(id));
        }
        dtoWorkOrdersPerProduct.setOrderpriority(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setWorkOrderLineId(rs.getLong(index++));
        dtoWorkOrdersPerProduct.setProduct(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setSizeDefinition(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setFinishingMethod(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setWorkOrderLineReasonCode(new DTOCodeDesc(rs.getLong(index++)));
        dtoWorkOrdersPerProduct.setRequestedQualityGrade(new DTOCodeDesc(rs.getLong(index++)));
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            dtoWorkOrdersPerProduct.setStop(new DTONumber(id));
        }

        dtoWorkOrder.setWorkorderNumber(rs.getLong(index++));
        // Flag columns count as true only for an exact "Y"; any other value or null gives false.
        dtoWorkOrder.setWorkOrderBlocked("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderSubType(rs.getInt(index++));
        dtoWorkOrder.setWorkOrderOrdered("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderPickListPrinted("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkorderAllowPhaseDelivery("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderPicked("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkOrderDeliverFrom(rs.getLong(index++));
        dtoWorkOrder.setWorkOrderPrinted("Y".equals(rs.getString(index++)));
        dtoWorkOrder.setWorkorderOrigin(rs.getInt(index++));
        dtoWorkOrder.setDriverSales("Y".equals(rs.getString(index++)));
        dtoWorkOrdersPerProduct.setTimestamp(rs.getTimestamp(index++));
        dtoWorkOrdersPerProduct.setEmblemPicklistPrinted("Y".equals(rs.getString(index++)));
        dtoWorkOrdersPerProduct.setAddedToItemPickingPool(rs.getInt(index++));
        dtoWorkOrder.setWorkOrderReasonCodeId(rs.getInt(index++));
        dtoWorkOrder.setWorkOrderReasonCodeInventoryTrigger(rs.getInt(index++));
        long processingStockRoomId = rs.getLong(index++);

        // The six columns after the processing stockroom id are read only when that id is
        // non-null; otherwise index still has to step past them so every later column lines up.
        if (!rs.wasNull()) {
            DTOStockroomForWO processingStockRoom = new DTOStockroomForWO(processingStockRoomId);
            processingStockRoom.setRegisterPickingForWorkorder("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForSalesNote("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForGeneralPool("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForCustomerPool("Y".equals(rs.getString(index++)));
            processingStockRoom.setRegisterPickingForStockDeliver("Y".equals(rs.getString(index++)));
            processingStockRoom.setManagedByBUId(rs.getLong(index++));
            dtoWorkOrdersPerProduct.setProcessingStockroom(processingStockRoom);
        } else {
            // skip the stockroom picking flags and the managing business unit
            index += 6;
        }

        // Each optional column, when its flag is set, takes the next position in order; the select
        // list must add columns in exactly this flag order or every following read shifts onto the
        // wrong column.
        if (columns[0]) {
            dtoWorkOrdersPerProduct.getProduct().setCode(rs.getString(index++));
        }
        if (columns[1]) {
            dtoWorkOrdersPerProduct.getProduct().setDescription(rs.getString(index++));
        }
        if (columns[2]) {
            dtoWorkOrdersPerProduct.setQuantityOrdered(rs.getInt(index++));
        }
        // When set, this overwrites the work-order number already read from the fixed columns; the
        // later column wins.
        if (columns[3]) {
            dtoWorkOrder.setWorkorderNumber(rs.getLong(index++));
        }
        if (columns[4]) {
            dtoWorkOrder.setWorkorderOrigin(rs.getInt(index++));
        }
        // The customer number and name columns are consumed even when the customer id was null, so
        // the index advances either way and the values are simply dropped.
        if (columns[5]) {
            long number = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getCustomer() != null) {
                dtoWorkOrdersPerProduct.getCustomer().setNumber(number);
            }
        }
        if (columns[6]) {
            String name = rs.getString(index++);
            if (dtoWorkOrdersPerProduct.getCustomer() != null) {
                dtoWorkOrdersPerProduct.getCustomer().setName(name);
            }
        }
        if (columns[7]) {
            dtoWorkOrder.setWorkorderCreationTimestamp(rs.getTimestamp(index++));
        }
        if (columns[8]) {
            dtoWorkOrdersPerProduct.getSizeDefinition().setCode(rs.getString(index++));
        }
        if (columns[9]) {
            dtoWorkOrdersPerProduct.getSizeDefinition().setDescription(rs.getString(index++));
        }
        if (columns[10]) {
            dtoWorkOrdersPerProduct.getFinishingMethod().setCode(rs.getString(index++));
        }
        if (columns[11]) {
            dtoWorkOrdersPerProduct.getFinishingMethod().setDescription(rs.getString(index++));
        }
        // When set, this replaces the status code already read from the fixed columns.
        if (columns[12]) {
            dtoWorkOrdersPerProduct.getStatus().setCode(rs.getString(index++));
        }
        if (columns[13]) {
            dtoWorkOrdersPerProduct.getStatus().setDescription(rs.getString(index++));
        }
        if (columns[14]) {
            long depNumber = rs.getLong(index++);
            if (!rs.wasNull()) {
                // A department is created only from a non-null number; the description column can
                // also create it alone, so a row may carry a department with a name but no number.
                dtoWorkOrdersPerProduct.setDepartment(new DTONumber());
                dtoWorkOrdersPerProduct.getDepartment().setNumber(depNumber);
            }
        }
        if (columns[15]) {
            String depDesc = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getDepartment() == null) {
                    dtoWorkOrdersPerProduct.setDepartment(new DTONumber());
                }
                dtoWorkOrdersPerProduct.getDepartment().setName(depDesc);
            }
        }
        if (columns[16]) {
            long dipNumber = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getDistributionPoint() != null) {
                dtoWorkOrdersPerProduct.getDistributionPoint().setNumber(dipNumber);
            }
        }
        if (columns[17]) {
            String dipDesc = rs.getString(index++);
            if (dtoWorkOrdersPerProduct.getDistributionPoint() != null) {
                dtoWorkOrdersPerProduct.getDistributionPoint().setName(dipDesc);
            }
        }
        if (columns[18]) {
            long wearerNumber = rs.getLong(index++);
            if (!rs.wasNull()) {
                // The wearer is created on the first non-null wearer column with id -1 as a
                // placeholder, since the fixed columns give no wearer id; later wearer columns
                // fill the same object.
                if (dtoWorkOrdersPerProduct.getWearer() == null) {
                    dtoWorkOrdersPerProduct.setWearer(new DTOWearer(-1L));
                }
                dtoWorkOrdersPerProduct.getWearer().setNumber(wearerNumber);
            }
        }
        if (columns[19]) {
            String wearerName = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getWearer() == null) {
                    dtoWorkOrdersPerProduct.setWearer(new DTOWearer(-1L));
                }
                dtoWorkOrdersPerProduct.getWearer().setFullName(wearerName);
            }
        }
        if (columns[20]) {
            Date wearerDateInactive = rs.getDate(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getWearer() == null) {
                    dtoWorkOrdersPerProduct.setWearer(new DTOWearer(-1L));
                }
                dtoWorkOrdersPerProduct.getWearer().setDateInactive(wearerDateInactive);
            }
        }
        if (columns[21]) {
            dtoWorkOrdersPerProduct.setQuantityCancelled(rs.getInt(index++));
        }
        if (columns[22]) {
            dtoWorkOrdersPerProduct.setQuantityFilled(rs.getInt(index++));
        }
        // The product group has no id column here, so it is created with -1 and the code and
        // description are taken as they come, null included.
        if (columns[23]) {
            if (dtoWorkOrdersPerProduct.getProductGroup() == null) {
                dtoWorkOrdersPerProduct.setProductGroup(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getProductGroup().setCode(rs.getString(index++));
        }
        if (columns[24]) {
            if (dtoWorkOrdersPerProduct.getProductGroup() == null) {
                dtoWorkOrdersPerProduct.setProductGroup(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getProductGroup().setDescription(rs.getString(index++));
        }
        if (columns[25]) {
            dtoWorkOrdersPerProduct.getRequestedQualityGrade().setCode(rs.getString(index++));
        }
        if (columns[26]) {
            dtoWorkOrdersPerProduct.getRequestedQualityGrade().setDescription(rs.getString(index++));
        }
        if (columns[27]) {
            dtoWorkOrder.setWorkOrderNeededDate(rs.getDate(index++));
        }
        if (columns[28]) {
            dtoWorkOrder.setWorkOrderExpectedCompletionDate(rs.getDate(index++));
        }
        if (columns[29]) {
            dtoWorkOrder.setWorkorderCompletionDate(rs.getDate(index++));
        }
        if (columns[30]) {
            dtoWorkOrder.setWorkOrderReference(rs.getString(index++));
        }
        if (columns[31]) {
            dtoWorkOrdersPerProduct.getWorkOrderLineReasonCode().setCode(rs.getString(index++));
        }
        if (columns[32]) {
            dtoWorkOrdersPerProduct.getWorkOrderLineReasonCode().setDescription(rs.getString(index++));
        }
        // Row, location and area codes share one stockroom location with placeholder id -1; it is
        // created only when at least one of them is non-null.
        if (columns[33]) {
            String code = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getStockroomLocation() == null) {
                    dtoWorkOrdersPerProduct.setStockroomLocation(new DTOStockroomLocation(-1L));
                }
                dtoWorkOrdersPerProduct.getStockroomLocation().setRowCode(code);
            }
        }

        if (columns[34]) {
            String code = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getStockroomLocation() == null) {
                    dtoWorkOrdersPerProduct.setStockroomLocation(new DTOStockroomLocation(-1L));
                }
                dtoWorkOrdersPerProduct.getStockroomLocation().setLocationCode(code);
            }
        }

        if (columns[35]) {
            String code = rs.getString(index++);
            if (!rs.wasNull()) {
                if (dtoWorkOrdersPerProduct.getStockroomLocation() == null) {
                    dtoWorkOrdersPerProduct.setStockroomLocation(new DTOStockroomLocation(-1L));
                }
                dtoWorkOrdersPerProduct.getStockroomLocation().setAreaCode(code);
            }
        }

        if (columns[36]) {
            long routeNumber = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getRoute() != null) {
                dtoWorkOrdersPerProduct.getRoute().setNumber(routeNumber);
            }
        }
        if (columns[37]) {
            String routeDescription = rs.getString(index++);
            if (dtoWorkOrdersPerProduct.getRoute() != null) {
                dtoWorkOrdersPerProduct.getRoute().setName(routeDescription);
            }
        }
        if (columns[38]) {
            long stopNumber = rs.getLong(index++);
            if (dtoWorkOrdersPerProduct.getStop() != null) {
                dtoWorkOrdersPerProduct.getStop().setNumber(stopNumber);
            }
        }

        // This runs a separate lookup per row by the work-order id; any failure is only logged, so
        // the row is still returned and the existsPurchaseOrder flag keeps whatever value it had.
        try {
            PurchaseOrderHeader poh = pdPurchaseOrderHeader.getMinPurchaseOrderInfo(dtoWorkOrdersPerProduct.getID());
            dtoWorkOrder.setExistsPurchaseOrder(poh.getPurchaseOrderNumber() > 0L);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Counts above zero mean true; zero or a SQL null, which getInt returns as 0, mean false.
        if (columns[39]) {
            dtoWorkOrdersPerProduct.setHasModifications(rs.getInt(index++) > 0);
        }
        if (columns[40]) {
            dtoWorkOrdersPerProduct.setHasEmblemTemplate(rs.getInt(index++) > 0);
        }
        if (columns[41]) {
            dtoWorkOrdersPerProduct.setAvailability(rs.getInt(index++));
        }
        if (columns[42]) {
            dtoWorkOrdersPerProduct.setAvailabilityTimestamp(rs.getTimestamp(index++));
        }

        if (columns[43]) {

            // Chain and route day have no id column, so they are created on demand with -1 as the
            // id.
            if (dtoWorkOrdersPerProduct.getChain() == null) {
                dtoWorkOrdersPerProduct.setChain(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getChain().setCode(rs.getString(index++));
        }
        if (columns[44]) {
            if (dtoWorkOrdersPerProduct.getChain() == null) {
                dtoWorkOrdersPerProduct.setChain(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getChain().setDescription(rs.getString(index++));
        }
        if (columns[45]) {
            if (dtoWorkOrdersPerProduct.getRouteDay() == null) {
                dtoWorkOrdersPerProduct.setRouteDay(new DTOCodeDesc(-1L));
            }
            dtoWorkOrdersPerProduct.getRouteDay().setDescription(rs.getString(index++));
        }
        if (columns[46]) {
            // The last optional column is read without advancing index, which is harmless only
            // while no column follows it.
            dtoWorkOrder.setWorkorderRequestDate(rs.getDate(index));
        }
        return dtoWorkOrdersPerProduct;
    }
}
