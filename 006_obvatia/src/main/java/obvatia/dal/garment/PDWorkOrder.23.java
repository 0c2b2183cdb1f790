package obvatia.dal.garment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscWoas;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * WorkOrder Persistance Delegator
 */

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {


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
}
