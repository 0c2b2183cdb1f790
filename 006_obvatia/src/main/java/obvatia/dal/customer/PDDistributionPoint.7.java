package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ProductionCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDProductionCustomer;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.ra.ConsumpPointProdDTO;
import obvatia.dto.ra.ConsumpPointProdDelDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> {

    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    private PDDialogFlexFieldHelper<DistributionPoint> dialogFlexFieldPDHelper;

    private PDProductionCustomer pdProductionCustomer;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    @Override
    public List<DistributionPoint> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DistributionPoint> list = new ArrayList<DistributionPoint>();
        DistributionPoint dp = null;
        // The two business unit placeholders in this base clause are always bound first, before
        // any optional filter, so the optional placeholders start at index 3.
        String sqlSelect = "select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, C.CUSTOMERNUMBER, C.NAME, D.DEPARTMENTNUMBER, D.DESCRIPTION, C.CUSTOMER_ID, D.DEPARTMENT_ID \n";
        String sqlFrom = " from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C \n";
        String sqlWhere =
                " where DP.DEPARTMENT_ID = D.DEPARTMENT_ID \n   and D.CUSTOMER_ID = C.CUSTOMER_ID \n   and (C.DEFAULTBUSINESSUNIT_ID = ? or exists \n        (select 1 \n           from CUSTOMERACTIVITIES CA \n          where CA.CUSTOMER_ID = C.CUSTOMER_ID \n            and CA.PROCESSBUSINESSUNIT_ID = ? \n         ))";

        // Each optional filter appends its placeholder here in a fixed order. The binding block
        // below must check the same fields in the same order, or the values land on the wrong
        // placeholders.
        if (sc != null) {
            SelectionCriteria.ConditionObject co = (SelectionCriteria.ConditionObject) sc
                    .getConditionForField("customer");
            if (co != null) {
                sqlWhere += " and C.CUSTOMER_ID = ? ";
            }

            co = (SelectionCriteria.ConditionObject) sc.getConditionForField("active");
            if (co != null) {
                sqlWhere += " and D.ACTIVE = ? and DP.ACTIVE= ? ";
            }

            co = (SelectionCriteria.ConditionObject) sc.getConditionForField("active_YN");
            if (co != null) {
                sqlWhere += " and C.ACTIVE = ? ";
            }

            co = (SelectionCriteria.ConditionObject) sc.getConditionForField("description");
            if (co != null) {
                sqlWhere += " and lower(DP.DESCRIPTION) like ? ";
            }

            co = (SelectionCriteria.ConditionObject) sc.getConditionForField("filterOnCleanroomBatchId");
            if (co != null) {
                sqlFrom += " , CLEANROOMBATCHCUSTOMER CRBCUST ";
                sqlWhere +=
                        " and CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID and CRBCUST.CLEANROOMBATCH_ID = ? ";
            }

            // This filter adds no placeholder, so the binding block has no matching step for it.
            co = (SelectionCriteria.ConditionObject) sc.getConditionForField("filterOnCustomerRelated");
            if (co != null) {
                sqlWhere += " and c.customerrelated > 2 ";
            }
        }

        String sqlStatement = sqlSelect + sqlFrom + sqlWhere;
        try {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Both business unit placeholders get the same ID. A customer matches through its
            // default business unit or through any activity row for that unit.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

            if (sc != null) {
                SelectionCriteria.ConditionObject co = (SelectionCriteria.ConditionObject) sc
                        .getConditionForField("customer");
                if (co != null) {
                    stmt.setLong(index++, (Long) co.getValue());
                }

                // Only the presence of the "active" condition matters. Its value is ignored, and
                // 'Y' is bound for both the department and the distribution point.
                co = (SelectionCriteria.ConditionObject) sc.getConditionForField("active");
                if (co != null) {
                    stmt.setString(index++, "Y");
                    stmt.setString(index++, "Y");
                }

                co = (SelectionCriteria.ConditionObject) sc.getConditionForField("active_YN");
                if (co != null) {
                    stmt.setString(index++, "Y");
                }

                co = (SelectionCriteria.ConditionObject) sc.getConditionForField("description");
                if (co != null) {
                    // Operator 11 builds a prefix match and 12 a contains match. For input "Ward"
                    // they give "ward%" and "%ward%". Any other operator gives an exact match on
                    // the lower-cased text, which still goes through LIKE, so '%' or '_' typed by
                    // the user act as wildcards.
                    if (co.getRelOperator() == 11) {
                        stmt.setString(index++, String.valueOf((Object) co.getValue()).toLowerCase() + "%");
                    } else if (co.getRelOperator() == 12) {
                        stmt.setString(index++, "%" + String.valueOf((Object) co.getValue()).toLowerCase() + "%");
                    } else {
                        stmt.setString(index++, String.valueOf((Object) co.getValue()).toLowerCase());
                    }
                }

                co = (SelectionCriteria.ConditionObject) sc.getConditionForField("filterOnCleanroomBatchId");
                if (co != null) {
                    stmt.setLong(index++, (Long) co.getValue());
                }

            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                dp = new DistributionPoint(rs.getLong(1));
                dp.setDistributionPointNumber(rs.getLong(2));
                dp.setDescription(rs.getString(3));

                Department dep = new Department();
                dep.setCustomer(new Customer());
                dep.getCustomer().setNumber(rs.getLong(4));
                dep.getCustomer().setName(rs.getString(5));
                dep.setNumber(rs.getLong(6));
                dep.setDescription(rs.getString(7));

                dep.getCustomer().setID(rs.getLong(8));
                dep.setID(rs.getLong(9));

                dp.setDepartment(dep);

                list.add(dp);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Returns -1 when no distribution point has this ID. A row with a null DELIVERYPOINT_ID gives
     * 0, because getLong maps SQL null to 0.
     */
    public long getDeliveryPointForDistributionPoint(long distributionPointId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long deliveryPointId = -1;

        try {
            String sqlStatement = "SELECT DIP.DELIVERYPOINT_ID \n" +
                    "FROM DISTRIBUTIONPOINT DIP \n" +
                    "WHERE DIP.DISTRIBUTIONPOINT_ID= ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointId);

            rs = stmt.executeQuery();

            if (rs.next()) deliveryPointId = rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return deliveryPointId;
    }

    /**
     * The UNION looks the code up both as a primary ID and as a secondary ID of a unique item, and
     * removes duplicate (ID, description) pairs. Only the first row is used, and the query has no
     * ORDER BY. If the code maps to more than one distribution point, which one is returned is not
     * fixed. Returns null when nothing matches.
     */
    public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "SELECT WE.DISTRIBUTIONPOINT_ID, DP.DESCRIPTION \n" +
                            "  FROM UNIQUEITEM        UI, \n" +
                            "       UNIQUEITEMNONPOOL UIN, \n" +
                            "       WEAREREMPLOYMENT  WE, \n" +
                            "       DISTRIBUTIONPOINT DP  \n" +
                            " WHERE UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID \n" +
                            "   AND UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
                            "   AND WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID    " +
                            "AND UI.PRIMARYID = ? \n" +
                            "    \n" +
                            "UNION    \n" +
                            "   \n" +
                            "SELECT WE.DISTRIBUTIONPOINT_ID, DP.DESCRIPTION  \n" +
                            "  FROM UNIQUEITEM        UI, \n" +
                            "       UNIQUEITEMNONPOOL UIN, \n" +
                            "       WEAREREMPLOYMENT  WE, \n" +
                            "       SECONDARYUNIQUEITEM SUI, \n" +
                            "       DISTRIBUTIONPOINT DP  \n" +
                            " WHERE UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID \n" +
                            "   AND UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
                            "   AND SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" +
                            "   AND WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID    " +
                            "AND SUI.SECONDARYID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, idCode);
            stmt.setString(2, idCode);

            rs = stmt.executeQuery();

            if (!rs.next()) return null;

            DistributionPoint dp = new DistributionPoint(rs.getLong(1));
            dp.setDescription(rs.getString(2));

            return dp;

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }

    }//end getDistributionPointForPrimaryOrSecondaryID(String idCode)

    /**
     * The background protection row takes the distribution point's ID. That ID exists only after
     * the create, which is why this runs in actionsAfterCreate.
     */
    @Override
    protected void actionsAfterCreate(DistributionPoint distributionPoint) throws ServerArchipelException {
        if (distributionPoint.getDistribPointBgProtection() != null) {
            distributionPoint.getDistribPointBgProtection().setID(distributionPoint.getID());
            genericCreate(distributionPoint.getDistribPointBgProtection(), DistribPointBgProtection.class);
        }
        dialogFlexFieldPDHelper.storeFlexFields(distributionPoint,
                "Distributionpoint");
        //extension Linen
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN) && distributionPoint.getInternalCustomerNo() > 0) {
            // The internal customer number is checked before the production customer is created.
            // The production customer is only created when the LINEN module is active and the
            // number is positive.
            checkIfInternalCustomerNumberExists(distributionPoint);
            ProductionCustomer productionCustomer = createProductionCustomer(distributionPoint);
            pdProductionCustomer.create(productionCustomer);
        }

    }

    /**
     * Unlike create, a store writes no production customer, even with the LINEN module active.
     */
    @Override
    protected void actionsAfterStore(DistributionPoint distributionPoint) throws ServerArchipelException {
        if (distributionPoint.getDistribPointBgProtection() != null) {
            genericStore(distributionPoint.getDistribPointBgProtection(), DistribPointBgProtection.class);
        }
        dialogFlexFieldPDHelper.storeFlexFields(distributionPoint,
                "Distributionpoint");
    }

    /**
     * Builds one DTO per standard delivery line, each with one delivery entry per
     * STANDARDDELIVERYAMOUNT row. An empty routeControlIDs returns an empty list without querying.
     * A null one would throw before any connection is taken.
     */
    public List<ConsumpPointProdDTO> getAllConsumptionPointProductsForRA(String routeControlIDs,
                                                                         Date routeDate,
                                                                         MobileDevice mobileDevice,
                                                                         List<Integer> weekNumberList) throws ServerArchipelException {

        List<ConsumpPointProdDTO> consumpPointProdDTOs = new ArrayList<>();

        // This guard avoids an empty "in ()" list, which would make the SQL invalid.
        if(routeControlIDs.isEmpty()) {
            return consumpPointProdDTOs;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean hasContractQuantityManagementModule =
                systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT);

        try {
            String sqlStatement =
                    "select SDL.STANDARDDELIVERYLINE_ID,\r\n" + "       DP.DISTRIBUTIONPOINT_ID,\r\n" +
                            "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                            "       PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
                            "       SDL.FIXEDRENTQUANTITY as BILLEDQTY,\r\n" +
                            "       sum(RQY.QUANTITY) as CIRCULATINGINVENTORY,\r\n" +
                            "       DS.FREQUENCY as DELIVERYFREQUENCY,\r\n" +
                            "       (case when exists (select 1\r\n" + "                 from RENTALQTYADJUSTMENT RQY2\r\n" +
                            "                where RQY2.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "                      PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                            "                  and RQY2.ADJUSTMENTDATE > ?) then 'Y'\r\n" +
                            "       else 'N' end) as FUTURECICHANGE,\r\n" +
                            "       (case when exists (select 1\r\n" + "                 from STANDARDDELIVERYLINE SDL2\r\n" +
                            "                where SDL2.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "                      PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                            "                  and SDL2.DATEACTIVE > ?) then 'Y'\r\n" +
                            "         else 'N' end) as FUTUREBQCHANGE,\r\n" + "       SDL.SEASON_ID,\r\n" +
                            "       SA.DAY_ID,\r\n" + "       SA.AMOUNT\r\n" + "  from DISTRIBUTIONPOINT DP\r\n" +
                            "  join DEPARTMENT D\r\n" + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
                            "  join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" +
                            "    on DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\r\n" +
                            "  join PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                            "    on (PLPD.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" +
                            "       PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and\r\n" +
                            "       (PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" +
                            "       PLPC.SIZEDEFINITION_ID =\r\n" +
                            "       (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')))" +
                            "  join STANDARDDELIVERYLINE SDL\r\n" +
                            "    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "       PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + "  join DELIVERYSCHEME DS\r\n" +
                            "    on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
                            "  left outer join RENTALQTYADJUSTMENT RQY\r\n" +
                            "    on (PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "       RQY.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                            " RQY.ADJUSTMENTDATE <= ? )\r\n" +
                            "  left outer join STANDARDDELIVERYAMOUNT SA\r\n" +
                            "    on (SA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID)\r\n" +
                            " where PLPC.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
                            "   and PLPC.PRODUCTLISTPERCUSTOMER_ID in (" +
                            pdProductListPerCustomer
                                    .getPlpcStatementForRA(true, routeControlIDs,
                                            mobileDevice.isLoadOffCycleCustomers()) +
                            ")   and SDL.DATEACTIVE <= ? \r\n" + "    and SDL.DATEINACTIVE > ? \r\n" +
                            " \t\tand (SDL.SEASON_ID is null or exists\r\n" + "        (select 1\r\n" +
                            "           from SEASONWEEK SW\r\n" +
                            "          where SW.SEASON_ID = SDL.SEASON_ID\r\n" + "            and " +
                            PersistenceDelegate
                                    .prepareConditionsForSqlInSplitted("SW.WEEKNUMBER", weekNumberList,
                                            weekNumberList.size()) + ") or not exists\r\n" +
                            "        (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID)) " +
                            "group by DP.DISTRIBUTIONPOINT_ID,\r\n" + "          PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                            "          PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
                            "          SDL.FIXEDRENTQUANTITY,\r\n" + "          DS.FREQUENCY,\r\n" +
                            "          SDL.STANDARDDELIVERYLINE_ID,\r\n" + "          SDL.SEASON_ID,\r\n" +
                            "          SA.DAY_ID,\r\n" + "          SA.AMOUNT\r\n" +
                            " order by DP.DISTRIBUTIONPOINT_ID,\r\n" +
                            "          PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                            "          PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
                            "          SDL.STANDARDDELIVERYLINE_ID";

            // Placeholders are bound in the order they appear in the text. First come the three
            // route-date placeholders in the select and the outer join: future CI change, future
            // BQ change, and the adjustment date. Next come the placeholders of the
            // getPlpcStatementForRA fragment. Last come DATEACTIVE and DATEINACTIVE. No parameter
            // is bound after DATEINACTIVE, so the season-week condition must not contain
            // placeholders.
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            // These two values and the off-cycle block below go to the placeholders of the
            // getPlpcStatementForRA fragment. The fragment's text changes with
            // isLoadOffCycleCustomers, so the extra binds here depend on the same flag.
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 3);

            if (mobileDevice.isLoadOffCycleCustomers()) {
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setLong(index++, mobileDevice.getID());
                stmt.setString(index++, "Y");
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 3);
            }

            stmt.setDate(index++, routeDate);
            stmt.setDate(index, routeDate);

            rs = stmt.executeQuery();

            // Rows come ordered with STANDARDDELIVERYLINE_ID last in the sort key. The left join
            // to STANDARDDELIVERYAMOUNT gives one row per day amount. Consecutive rows with the
            // same line ID are folded into one DTO, and only their DAY_ID and AMOUNT are added.
            // The -1 start value never equals a real line ID, so the first row always opens a new
            // DTO.
            long previousStandardDeliveryLineID = -1;
            while (rs.next()) {
                index = 1;
                long standardDeliveryLineID = rs.getLong(index++);
                if (previousStandardDeliveryLineID != standardDeliveryLineID) {
                    previousStandardDeliveryLineID = standardDeliveryLineID;
                    ConsumpPointProdDTO consumpPointProdDTO = new ConsumpPointProdDTO();
                    consumpPointProdDTO.setConsumptionPoint_id(rs.getLong(index++));
                    consumpPointProdDTO.setCustomerProduct_id(rs.getLong(index++));
                    consumpPointProdDTO.setPlpd_id(rs.getLong(index++));
                    consumpPointProdDTO.setBillingQuantity(rs.getInt(index++));
                    consumpPointProdDTO.setCirculatingInventory(rs.getInt(index++));
                    consumpPointProdDTO.setDeliveryFrequency(rs.getInt(index++));
                    consumpPointProdDTO.setFutureCIChange("Y".equals(rs.getString(index++)));
                    consumpPointProdDTO.setFutureBQChange("Y".equals(rs.getString(index++)));
                    // A null SEASON_ID reads as 0 here.
                    consumpPointProdDTO.setSeasonID(rs.getLong(index++));
                    // After the ten header columns, index is 11, which points at DAY_ID, with
                    // AMOUNT at 12.
                    addConsumpPointProdDel(rs, index, consumpPointProdDTO);
                    // The cap is the current circulating inventory plus the second value of the
                    // future adjustments. For example, 10 circulating plus 4 future gives 14. With
                    // no future data it stays 10, and without the module it is 0.
                    if (hasContractQuantityManagementModule) { // the maximum quantity that can be rented is set in the consumptionpoint product
                        DTOTwoIntegers futureRQAs =
                                pdRentalQuantityAdjustment.getFutureRentalQuantitiesForPLPD(consumpPointProdDTO.getPlpd_id());
                        consumpPointProdDTO.setMaxCircInventory(consumpPointProdDTO.getCirculatingInventory() +
                                ((futureRQAs != null) ? futureRQAs.getValue2() : 0));
                    } else {
                        consumpPointProdDTO.setMaxCircInventory(0);
                    }
                    consumpPointProdDTOs.add(consumpPointProdDTO);
                } else {
                    // Column 1 has already been read, so index is 2. Skipping 9 header columns
                    // reaches 11, the DAY_ID column, which matches the new-line branch. This must
                    // change if select columns are added or reordered.
                    index += 9;
                    // A line that is not new always follows its own DTO in the list, because of
                    // the sort order. So the last entry is the one to extend.
                    ConsumpPointProdDTO consumpPointProdDTO = consumpPointProdDTOs.get(consumpPointProdDTOs.size() - 1);
                    addConsumpPointProdDel(rs, index, consumpPointProdDTO);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return consumpPointProdDTOs;

        } finally {
            DbUtils.close(rs, stmt);
        }

        return consumpPointProdDTOs;
    }

    /**
     * index must point at the DAY_ID column, and AMOUNT is read from the next one. When a line has
     * no STANDARDDELIVERYAMOUNT row, both are SQL null and read as 0, so one entry with day 0 and
     * quantity 0 is still added. The PLPD ID and frequency are copied from the parent so that each
     * entry stands on its own.
     */
    private void addConsumpPointProdDel(ResultSet rs, int index, ConsumpPointProdDTO consumpPointProdDTO)
            throws SQLException {
        ConsumpPointProdDelDTO consumpPointProdDelDTO = new ConsumpPointProdDelDTO();
        consumpPointProdDelDTO.setPlpd_id(consumpPointProdDTO.getPlpd_id());
        consumpPointProdDelDTO.setDeliveryFrequency(consumpPointProdDTO.getDeliveryFrequency());
        consumpPointProdDelDTO.setDay_id(rs.getInt(index++));
        consumpPointProdDelDTO.setQuantity(rs.getInt(index));
        consumpPointProdDTO.getConsumpPointProdDelList().add(consumpPointProdDelDTO);
    }

    /**
     * Returns an empty string when the lookup fails and the handler does not rethrow. A missing
     * row raises ExhaustedResultSetException, which the catch passes to the same handler.
     */
    public String getDistributionPointDesc(long dpID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String desc = "";

        try {
            sqlStatement = "select dp.description\r\n" + "  from distributionpoint dp\r\n" +
                    " where dp.distributionpoint_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dpID);

            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            desc = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return desc;
    }
}
