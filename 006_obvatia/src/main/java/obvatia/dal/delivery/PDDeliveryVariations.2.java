package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Repository that loads DeliveryVariations rows with their product, size, finishing method, plant
 * department, price and optional calculated quantities in one query, then fills in details per
 * row.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDDistributionPoint pdDistributionPoint;

    private PDSizeDefinition pdSizeDefinition;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds one SELECT whose extra columns and bind parameters depend on the flags, the modules
     * and the "magic" conditions in sc. The column read order and the bind order below must both
     * follow the order in which these pieces are appended. Returns null if an SQLException is
     * handled before the list is created.
     */
    public ArrayList getCollection(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ArrayList al = null;

        long pnid = 0;
        long cnid = 0;

        long languageID = getSession().getCurrentLanguage().getID();
        boolean calculateAvgQty = false;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        // The average-quantity setting is read only outside conversion sessions and only when a
        // business unit is set. A failure here is only logged and leaves the average columns off.
        if (!getSession().isConversion()) {
            try {
                if (getSession().getCurrentBusinessUnit() != null) {
                    calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        try {
            String sqlStatement = "";
            // Prepared once and reused for every row when the billing-method setting is on. It
            // maps a delivery variation to the customer of its distribution point's department.
            String sqlStatement1 = "select d.customer_id\n" +
                    "  from deliveryvariations dv, distributionpoint dp, department d\n" +
                    " where dp.distributionpoint_id = dv.distributionpoint_id\n" +
                    "   and dp.department_id = d.department_id\n" +
                    "   and dv.deliveryvariations_id = ?";
            stmt1 = con.prepareStatement(sqlStatement1);
            // Status id of processed packing notes ("PN" code "30"). It is bound into the scrutiny
            // subselect only.
            long statusPNProcessed = appServerCache.getStatusID("PN",
                    "30", getSession().getLocale());
            long workstationId = getSession().getWorkstationID();
            SelectionCriteria.ConditionObject co = null;
            // "coloredPlantDepartment" only switches on the plant comparison. It is removed from
            // sc so getSQLWhere does not turn it into SQL. Without a workstation, or with no plant
            // on its department, the plant id stays -1 and every row is marked as the same plant.
            co = sc.getConditionForField("coloredPlantDepartment");
            long plantIdOfWorkstationPlantDepartment = -1;
            if (co != null) {
                sc.removeCondition(co);
                if (workstationId > 0) {
                    sqlStatement = "SELECT pd.plant_id \n" +
                            "FROM workstation w, plantdepartment pd \n" +
                            "WHERE w.workstation_id = ? \n" +
                            "      AND w.plantdepartment_id = pd.plantdepartment_id ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, workstationId);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        plantIdOfWorkstationPlantDepartment = rs.getLong(1);
                        if (rs.wasNull()) {
                            plantIdOfWorkstationPlantDepartment = -1;
                        }
                    }
                    rs.close();
                    stmt.close();
                }
            }
            sqlStatement =
                "SELECT DV.DELIVERYVARIATIONS_ID, " +
                "DV.PACKINGNOTE_ID, " +
                "DV.DISTRIBUTIONPOINT_ID, " +
                "DV.PRODUCT_ID, " +
                "DV.SIZEDEFINITION_ID, " +
                "DV.FINISHINGMETHOD_ID, " +
                "DV.DELIVERYDATE, " +
                "DV.ORIGIN, " +
                "DV.AMOUNT, " +
                "DV.FIXEDAMOUNT, " +
                "DV.REFERENCE, " +
                "DV.PROCESSED, " +
                "DV.CAUSENOTE_ID, " +
                "DV.UPDATERENTQTY, " +
                "DV.ADJUSTMENTREASON_ID, " +
                "DV.SYSTEMUSER_ID, " +
                "DV.TIMESTAMP, " +
                " DV.ENDDATE, " +
                "DV.SOILCOUNTSUBTYPE, " +
                " P.CODE, " +
                getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                " SD.CODE, " +
                getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + ", " +
                " FM.CODE, " +
                getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) +
                ", " +
                " P.PACKINGSEQUENCE, " +
                " PS.SEQUENCENUMBER, DV.weborderline_id, " +
                " (select wo.webordernumber from weborder wo where wo.weborder_id = (select wol.weborder_id from weborderline wol where wol.weborderline_id=DV.WEBORDERLINE_ID))\n" +
                " ,dv.plantdepartment_id, pd.code, pd.description,  \n" +
                " dv.oldplantdepartment_id, opd.code, opd.description,  " +
                "dv.reasonCode_id, dv.chargeStartDate, dv.soilCountDate, dv.addtoexistingpn, " +
                "dv.cleanroombatch_id, dv.processbusinessunit_id, dv.internalprocessingbu_id, dv.productconversioncpl_id, " +
                " (select pc.status\r\n" +
                "    from productconversion pc, \r\n" +
                "         productconversioncpl pccpl\r\n" +
                "   where pccpl.productconversion_id = pc.productconversion_id\r\n" +
                "     and pccpl.productconversioncpl_id = dv.productconversioncpl_id) ";

            // These columns are added only when both the caller asks for them and the
            // SHOWAVGDELQTY setting is on. The read loop tests the same two flags to decide
            // whether to consume them. The count window is 24 * 7 = 168 days back from the
            // delivery date.
            if (bIntcalculateAvgQty && calculateAvgQty) {
                sqlStatement += getSqlSubSelectDelQty() +
                        "       (select count(distinct b.deliverydate)" +
                        "           from deliveryhistory b" +
                        "          where b.distributionpoint_link_id =" +
                        "                DV.Distributionpoint_Id" +
                        "            and b.deliverydate >= DV.Deliverydate - 24 * 7" +
                        "            and b.deliverydate <= DV.Deliverydate) noDeliveries ";
            }
            // "CalcDelOnPN" carries a packing note id. Its placeholder is the first ? in the
            // statement, so it is bound first. The condition is removed so it does not also reach
            // getSQLWhere.
            boolean calcDelOnPN = false;
            Object calcDelOnPNPackingNote = null;
            if (sc != null) {
                co = sc.getConditionForField("CalcDelOnPN");
                if (co != null) {
                    calcDelOnPN = true;
                    calcDelOnPNPackingNote = co.getValue();
                    sqlStatement += " , " +
                            "(select sum (pnl.tobedeliveredAmount) " +
                            " from packingnoteline pnl where ";
                    sqlStatement += " pnl.packingnote_id = ? and ";
                    sqlStatement += " pnl.product_id = dv.product_id and " +
                            " pnl.sizedefinition_id = dv.sizedefinition_id and " +
                            " pnl.finishingmethod_id = dv.finishingmethod_id) ";
                    sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));
                }
            }
            // Both date placeholders in the customer-product-list subselect are bound to today.
            // The subselect returns "<id> <chargewashes>" as one string, which is split again when
            // the row is read.
            sqlStatement += ", (select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD " +
                    "  where PLPD.PRODUCT_ID = DV.PRODUCT_ID " +
                    "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                    "\t\t AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID   " +
                    "\t AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID )," +
                    "     (select PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG " +
                    "      from deliveryvariations dv2, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                    "      where dv2.PRODUCT_ID = PLPC.PRODUCT_ID AND dv2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND dv2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE " +
                    "AND PLPC.DATEINACTIVE > ? AND dv2.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID and dv2.deliveryvariations_id = dv.deliveryvariations_id) ";
            sqlStatement +=
                    " , " +
                            "pd.plant_id";
            // The scrutiny columns add two binds: the processed status, then the number of days in
            // the window. That number is 7 times the week setting, so 4 weeks gives 28 days.
            if (hasScrutiny()) {
                sqlStatement +=
                        ",  DV.scrutinystatus " +
                                ",         (select sum(rqa.quantity)" +
                                "           from rentalqtyadjustment rqa, productlistperdistribpoint plpd" +
                                "          where rqa.adjustmentdate <= DV.deliverydate" +
                                "            and rqa.origin <> 2" +
                                "            and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id" +
                                "            and plpd.distributionpoint_id = DV.distributionpoint_id" +
                                "            and plpd.product_id = DV.product_id" +
                                "            and plpd.sizedefinition_id =DV.sizedefinition_id" +
                                "            and plpd.finishingmethod_id=DV.finishingmethod_id)" +
                                ",         (SELECT  /*+ index( PN XSPEEDPACKINGNOTE)*/ " +
                                "            SUM(PNL.DELIVEREDAMOUNT) " +
                                "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " +
                                "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                                "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                                "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                                "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                                "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                                "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                                "            AND PN.STATUS_ID = ?" +
                                "            and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?)" +
                                "                                        and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate))" +
                                "            and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
            }

            // This subselect adds a column but no bind. The condition is removed so it does not
            // reach getSQLWhere.
            boolean fromDeliveryVariations = false;
            if (sc != null) {
                co = sc.getConditionForField("fromDeliveryVariations");
                if (co != null) {
                    fromDeliveryVariations = true;
                    sqlStatement += ", (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                            "            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" +
                            "                  AND PLPD.DISTRIBUTIONPOINT_ID = dv.distributionpoint_id   \n" +
                            "                  AND PLPD.PRODUCT_ID = DV.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID   \n" +
                            "                  AND R.ADJUSTMENTDATE <= DV.DELIVERYDATE) ";
                    sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));
                }
            }
            // The plant id bind for PACKINGPRODUCTSEQUENCE always comes after the scrutiny binds
            // and before every WHERE bind.
            sqlStatement = sqlStatement +
                    " ,(SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = DV.PRODUCT_ID AND PPS.PLANT_ID = ?) PACKINGPRODUCTSEQUENCE ";
            // specificPutupYype is 2 when the customer list forces put-up type 2, or when it
            // defers (0) to a product put-up type of 2. Otherwise it is 0. It is the last column,
            // which the loop reads without advancing idx.
            sqlStatement = sqlStatement +
                    " , PUIS.TYPE " +
                    " , (SELECT CASE\r\n" +
                    "                 WHEN PLPC.SPECIFICPUTUPTYPE = 2 or\r\n" +
                    "                      (PLPC.SPECIFICPUTUPTYPE = 0 and P.PUTUPTYPE = 2) THEN\r\n" +
                    "                  2\r\n" +
                    "                 else\r\n" +
                    "                  0\r\n" +
                    "               END\r\n" +
                    "          FROM DELIVERYVARIATIONS DV3\r\n" +
                    "          JOIN PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "            ON dv3.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
                    "           AND dv3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\r\n" +
                    "           AND dv3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" +
                    "           AND SYSDATE  >= PLPC.DATEACTIVE\r\n" +
                    "           AND PLPC.DATEINACTIVE > SYSDATE\r\n" +
                    "          JOIN DISTRIBUTIONPOINT DP\r\n" +
                    "            ON dv3.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                    "          JOIN DEPARTMENT DEP\r\n" +
                    "            ON DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
                    "           AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" +
                    "         WHERE DV3.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID) AS specificPutupYype" +
                    " FROM DELIVERYVARIATIONS DV " +
                    " left outer join plantdepartment pd on dv.plantdepartment_id=pd.plantdepartment_id " +
                    " left outer join plantdepartment opd on dv.oldplantdepartment_id=opd.plantdepartment_id " +
                    ", PRODUCT P LEFT OUTER JOIN PRODUCTUNIQUEITEMSERVICE PUIS ON P.PRODUCT_ID = PUIS.PRODUCT_ID, PRODUCTSIZE PS, " +
                    "SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                    " WHERE " +
                    (filterPNnull ? " nvl(DV.PACKINGNOTE_ID, 0) = 0 AND " : "") + (filterProcessed ? " DV.PROCESSED = 'N' AND " : "") +
                    "       DV.PRODUCT_ID = P.PRODUCT_ID AND DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND " +
                    "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    " AND " +
                    "       PS.PRODUCT_ID = P.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  ";

            // Keeps positive amounts, and negative amounts only when the packing note's
            // to-be-delivered total can absorb them. For example, a total of 5 with amount -3 is
            // kept, and -6 is not. If that total is null the sum is null and the row is dropped.
            boolean outstandingAmount = false;
            Object outstandingAmountPackingNote = null;
            if (sc != null) {
                co = sc.getConditionForField("OutstandingAmount");
                if (co != null) {
                    outstandingAmount = true;
                    outstandingAmountPackingNote = co.getValue();
                    sqlStatement += " and (DV.AMOUNT > 0 OR " +
                            " (DV.AMOUNT < 0 AND " +
                            " (select (sum(pnl.tobedeliveredAmount) )" +
                            "   from packingnoteline pnl where " +
                            " pnl.packingnote_id = ? and pnl.product_id = dv.product_id and " +
                            " pnl.sizedefinition_id = dv.sizedefinition_id and " +
                            " pnl.finishingmethod_id = dv.finishingmethod_id)" +
                            "+ dv.amount >= 0) ) ";
                    sc.removeCondition(sc.getConditionForField("OutstandingAmount"));
                }
            }
            // The cast assumes the condition value is a Boolean.
            boolean isCalledFromDashboard = false;
            if (sc != null) {
                co = sc.getConditionForField("isCalledFromDashboard");
                if (co != null) {
                    isCalledFromDashboard = (Boolean) co.getValue();
                    sc.removeCondition(sc.getConditionForField("isCalledFromDashboard"));
                }
            }
            // Without the dashboard flag, rows are limited to the current business unit as either
            // the processing or the internal processing unit. This adds two binds.
            if (hasInternalCalc && !isCalledFromDashboard) {
                sqlStatement += " and (DV.PROCESSBUSINESSUNIT_ID = ? or DV.INTERNALPROCESSINGBU_ID = ?) ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            // Packing sequence first, then code and size sequence, so rows come out in packing
            // order.
            sqlStatement = sqlStatement.concat(" ORDER BY P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, SD.CODE, FM.CODE");
            stmt = con.prepareStatement(sqlStatement);
            // The bind order mirrors the placeholder order in the text: CalcDelOnPN, the two
            // dates, the scrutiny pair, the plant, the outstanding amount, the business unit pair,
            // then the sc values.
            int bindIndex = 1;
            if (calcDelOnPN) {
                stmt.setObject(bindIndex++, calcDelOnPNPackingNote);
            }
            stmt.setDate(bindIndex++, Date.valueOf(LocalDate.now()));
            stmt.setDate(bindIndex++, Date.valueOf(LocalDate.now()));
            if (hasScrutiny()) {
                stmt.setLong(bindIndex++, statusPNProcessed);
                stmt.setLong(bindIndex++, 7L * getWeekAvgQtyPerDaySystemSetting());
            }
            // Assumes the session has a business unit with a plant. Otherwise this call fails
            // before the query runs.
            stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            if (outstandingAmount) {
                stmt.setObject(bindIndex++, outstandingAmountPackingNote);
            }
            if (hasInternalCalc && !isCalledFromDashboard) {
                stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
            }
            if (sqlWhere != null) {
                doBindVariables(bindIndex, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            Date today = Date.valueOf(LocalDate.now());
            boolean hasScrutiny = hasScrutiny();
            // Columns 1 to 27 are fixed. From 28 on, idx walks the optional columns, and every
            // branch must consume exactly the same count whether or not the value is null.
            while (rs.next()) {
                long id = rs.getLong(1);
                DeliveryVariations dv = new DeliveryVariations();
                dv.setID(id);
                pnid = rs.getLong(2);
                // A null or non-positive packing note id leaves the packing note unset.
                if (!rs.wasNull() && pnid > 0) {
                    dv.setPackingNote(new PackingNote(pnid));
                }
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                Product product = new Product(rs.getLong(4));
                product.setCode(rs.getString(20));
                product.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(21)));
                int productPackingSequence = rs.getInt(26);
                product.setPackingSequence(productPackingSequence);
                dv.setProduct(product);
                ProductSize size = new ProductSize(rs.getLong(5));
                size.setCode(rs.getString(22));
                size.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
                size.setSequenceNumber(rs.getShort(27));
                dv.setSizeDefinition(size);
                FinishingMethod fin = new FinishingMethod(rs.getLong(6));
                fin.setCode(rs.getString(24));
                fin.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(25)));
                dv.setFinishingMethod(fin);
                dv.setDeliveryDate(rs.getDate(7));
                dv.setOrigin(rs.getInt(8));
                dv.setAmount(rs.getInt(9));
                dv.setFixedAmount("Y".equals(rs.getString(10)));
                dv.setReference(rs.getString(11));
                dv.setProcessed("Y".equals(rs.getString(12)));
                cnid = rs.getLong(13);
                if (!rs.wasNull() && cnid > 0) {
                    dv.setCauseNote(new PackingNote(cnid));
                    // A cause note that fails to load is dropped rather than failing the whole
                    // list.
                    try {
                        genericLoadInfo(dv.getCauseNote());
                    } catch (Exception ex) {
                        dv.setCauseNote(null);
                    }
                }
                dv.setUpdateRentQty("Y".equals(rs.getString(14)));

                long id15 = rs.getLong(15);
                if (!rs.wasNull()) {
                    dv.setAdjustmentReason(new ReasonCode(id15));
                    genericLoadInfo(dv.getAdjustmentReason());
                }

                dv.setSystemUserID(rs.getLong(16));
                dv.setTimestamp(rs.getTimestamp(17));
                dv.setEndDate(rs.getDate(18));
                dv.setSoilCountSubType(rs.getInt(19));
                int idx = 28;

                // Column 28 is the web order line and 29 is its order number. The number is read
                // only when the line exists, and is skipped otherwise.
                long weborderLineID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    long webOrderNumber = rs.getLong(idx++);
                    dv.setWebOrderLine(new WebOrderLine(weborderLineID));
                    dv.getWebOrderLine().setWebOrder(new WebOrder(-1));
                    dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
                } else {
                    idx++;
                }

                // Plant department and old plant department each take three columns (id, code,
                // description). Both columns after a null id are skipped.
                long idPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                    dv.getPlantDepartment().setCode(rs.getString(idx++));
                    dv.getPlantDepartment().setDescription(rs.getString(idx++));
                }

                long idOldPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                    dv.getOldPlantDepartment().setCode(rs.getString(idx++));
                    dv.getOldPlantDepartment().setDescription(rs.getString(idx++));
                }

                long reasonCodeId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                    genericLoadInfo(dv.getReasonCode());
                }
                dv.setChargeStartDate(rs.getDate(idx++));
                dv.setSoilCountDate(rs.getDate(idx++));
                dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setCleanroomBatch( new CleanroomBatch(id));
                } else {
                    dv.setCleanroomBatch( null);
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setProcessingBusinessUnit(fillBusinessUnitInfo(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setInternalBusinessUnit(fillBusinessUnitInfo(id));
                }

                // Column 43 is the conversion line and 44 is its conversion status. The remark is
                // fetched with a separate query per row.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setProductConversionCPL(new ProductConversionCPL(id));
                    String remark=(String)selectOneColumnGeneric("select PCCPL.REMARK\r\n" + 
                    		"  from PRODUCTCONVERSIONCPL PCCPL\r\n" + 
                    		" where PCCPL.PRODUCTCONVERSIONCPL_ID = " + id );
                    dv.getProductConversionCPL().setRemark(remark);
                    int status=rs.getInt(idx++);
                    if (!rs.wasNull()) {
                    	dv.getProductConversionCPL().setProductConversion(new ProductConversion());
                    	dv.getProductConversionCPL().getProductConversion().setStatus(status);
                    }
                } else {
                    idx++;
                }

                // Integer division: 50 delivered over 4 deliveries gives an average of 12. With
                // zero deliveries no average is set.
                if (bIntcalculateAvgQty && calculateAvgQty) {
                    int delQty = rs.getInt(idx++);
                    int nrDeliv = rs.getInt(idx++);
                    if (nrDeliv > 0) {
                        dv.setAvgDeliveredQty(delQty / nrDeliv);
                    }
                }
                if (calcDelOnPN) {
                    dv.setDelOnPNL(rs.getInt(idx++));
                    // Net quantity is what the packing note still has to deliver plus this
                    // variation's amount.
                    dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());
                }
                dv.setCountSequence(rs.getShort(idx++));

                // holds "<productlistpercustomer id> <charge washes only for cog>"
                String commonField = rs.getString(idx++);
                // When no active customer list entry matches the exact size, the price is looked
                // up in the entry for the size-star definition. This happens only when no positive
                // price is already set.
                if (commonField != null && commonField.trim().length() > 0) {
                    // Splits "<id> <chargewashes>" at the first space.
                    long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
                    int chargeWashes = Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1, commonField.length()).toString());
                    ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);
                    setDeliveryVariationPrice(dv, chargeWashes, prices);
                } else if ((dv.getPrice() == null || dv.getPrice() <= 0) && dv.getDistributionPoint().getID() > 0 && dv.getProduct().getID() > 0 && dv.getFinishingMethod().getID() > 0) {
                    long customerId = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                    long sizeStarID = pdSizeDefinition.getSizeStarID();
                    long plpcId = customerId > 0 ? pdProductListPerCustomer.getActiveProductListPerCustomerID(customerId, dv.getProduct().getID(),
                            sizeStarID, dv.getFinishingMethod().getID()) : -1;
                    if (plpcId > 0) {
                        int chargeWashesSizeStar = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpcId);
                        ArrayList prices = pdProductListPerCustomer.getPrices(plpcId, dv.getProduct().getID(),
                                sizeStarID, dv.getFinishingMethod().getID(), today);
                        setDeliveryVariationPrice(dv, chargeWashesSizeStar, prices);
                    }
                }
                long plantId = rs.getLong(idx++);
                // A null plant or an unknown workstation plant counts as the same plant.
                if (!rs.wasNull() && plantIdOfWorkstationPlantDepartment >= 0) {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
                } else {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
                }
                if (hasScrutiny) {
                    dv.setScrutinyStatus(rs.getInt(idx++));
                    dv.setPermanentCircInv(rs.getInt(idx++));
                    int weekAvgQtyPerDay = getWeekAvgQtyPerDaySystemSetting();
                    // The delivered sum is divided by the number of weeks. For example, 30 over 4
                    // weeks rounds to 8. With a setting of 0 the column is skipped.
                    if (weekAvgQtyPerDay != 0) {
                        dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(idx++) / weekAvgQtyPerDay));
                    } else {
                        idx++;
                    }
                }
                if (fromDeliveryVariations) {
                    dv.setRqaDTO(rs.getInt(idx++));
                }
                int plantSpecificProductSequence = rs.getInt(idx++);
                boolean existsPlantSpecificProductSequence = !rs.wasNull();
                // A positive plant-specific packing sequence replaces the product's general one.
                if (existsPlantSpecificProductSequence && plantSpecificProductSequence > 0) {
                    dv.getProduct().setPackingSequence(plantSpecificProductSequence);
                }
                dv.getProduct().setUniqueItemService(new ProductUniqueItemService(dv.getProduct().getID()));
                dv.getProduct().getUniqueItemService().setType(rs.getInt(idx++));
                dv.setProductPutupTypeBulk(rs.getInt(idx) == 2);
                // The customer lookup runs once per row. rs1 is closed here only when the billing
                // method is computed, and the finally block closes whatever is left.
                if (isShowDelVarBillingMethodSystemSetting()) {
                    long customerID = -1;
                    stmt1.setLong(1, dv.getID());
                    rs1 = stmt1.executeQuery();
                    if (rs1.next()) {
                        customerID = rs1.getLong(1);
                    }
                    if (dv.getProduct() != null && dv.getSizeDefinition() != null && dv.getFinishingMethod() != null
                            && dv.getDeliveryDate() != null && customerID != -1) {
                        try {
                            int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID, dv.getProduct().getID(),
                                    dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());
                            dv.setBillingMethod(billingMethod);
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handle(ex);
                        }
                        DbUtils.close(rs1);
                    }
                }
                al.add(dv);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs1, stmt1);
        }
        return al;
    }

}
