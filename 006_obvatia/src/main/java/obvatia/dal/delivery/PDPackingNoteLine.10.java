package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

// Data access for packing note lines: product packing settings, bundle quantities,
// maximum cart quantities and average delivery calculations.
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    private PDProduct pdProduct;

    private PDSizeDefinition pdSizeDefinition;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public PackingNoteLine getProductPlantSettings(PackingNoteLine pnl, long dipID) throws ServerArchipelException {
        String customerCode = databaseSettingsCache.getCompanyShortName();
        boolean isCustomerANG = CustomerCode.ANG.getCode().equalsIgnoreCase(customerCode);
        boolean isCustomerSHL = CustomerCode.SHL.getCode().equalsIgnoreCase(customerCode);
        boolean isCustomerTLK = CustomerCode.TLK.getCode().equalsIgnoreCase(customerCode);
        boolean isCustomerCLU = CustomerCode.CLU.getCode().equalsIgnoreCase(customerCode);

        boolean hasLoadOptimiser = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);

        // These companies keep the older lookup, and none of the logic below applies to them.
        if (isCustomerANG || isCustomerSHL || isCustomerTLK || isCustomerCLU) {   // cfr old query
            return old_getProductPlantSettings(pnl, dipID);
        }

        // 1. Product - Plant settings.
        // 2. If special size for this customer: Specialsize /plant / product - Size Settings.
        // 3. If specialsize: Specialsize-product specific size settings.
        // 4. Else: Product specific size settings, default PackingAmount
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int bundleSize = 0;
        String sqlStatement = null;
        try {
            sqlStatement =
                    " select coalesce((select plantproductsettings.packingsequence from plantproductsettings where " +
                            "plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), " +
                            "product.packingsequence), " +
                            "productlistpercustomer.custombundlesize, " +
                            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and " +
                            "productsize.sizedefinition_id = ?), " +
                            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and " +
                            "productsize.sizedefinition_id = ?), " +
                            "coalesce((select plantproductsizesettings.packingamount" +
                            " from plantproductsizesettings where " +
                            "plantproductsizesettings.plant_id = ? and " +
                            "plantproductsizesettings.product_id = ? and " +
                            "plantproductsizesettings.sizedefinition_id = ?), -1)," +
                            "coalesce((select plantproductsizesettings.packingamount" +
                            " from plantproductsizesettings where " +
                            "plantproductsizesettings.plant_id = ? and " +
                            "plantproductsizesettings.product_id = ? and " +
                            "plantproductsizesettings.sizedefinition_id = ?), -1), " +
                            "product.packingamount, coalesce((select plantproductsettings.packinggroup " +
                            "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                            "plantproductsettings.product_id = product.product_id), product.packinggroup)," +
                            " coalesce((select plantproductsettings.packingproducttype " +
                            "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                            "plantproductsettings.product_id = product.product_id), product.packingproducttype)," +
                            " decode (customer.usesbundles, 'Y', 'Y', department.standardpackamount) usesbundles " +
                            "from product, productlistpercustomer, department, distributionpoint, customer " +
                            "where product.product_id = ? and " +
                            "productlistpercustomer.customer_id = department.customer_id and " +
                            "department.department_id = distributionpoint.department_id and " +
                            "distributionpoint.distributionpoint_id = ? and " +
                            "productlistpercustomer.product_id = product.product_id and " +
                            "productlistpercustomer.sizedefinition_id = ? and " +
                            "productlistpercustomer.finishingmethod_id = ? and " +
                            "productlistpercustomer.dateinactive >= ? and " +
                            "productlistpercustomer.dateactive <= ? and " +
                            "customer.customer_id = productlistpercustomer.customer_id";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Seventeen parameters bound in placeholder order: plant, line size, special size,
            // then plant/product/line size and plant/product/special size for the two plant size
            // lookups, plant twice for group and type, product, distribution point, list size,
            // finishing method, and today twice for the active window. Keep this order in step
            // with the SQL text.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());  // eerste vraagteken
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pnl.getFinishingMethod().getID());
            // Today is compared inclusively on both ends, so a list entry that becomes active or
            // inactive today still matches.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            // No row means no active customer product list entry for this size/finishing
            // method/distribution point today. The same statement is re-run with only the
            // second-size parameters (3, 9 and 14) swapped for the size-star id. Parameter 14 also
            // becomes the list lookup size, so the retry matches a size-star list entry instead of
            // the line size.
            if (!rs.next()) {
                // if we don't succeed for special size, retry with normal size
                index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());  // eerste vraagteken
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                rs = stmt.executeQuery();
                // Neither query found a list entry. The customer's bundle flag is now read by
                // distribution point alone, and then plant and product settings are read without
                // any customer join.
                if (!rs.next()) {
                    DbUtils.close(rs, stmt);
                    String customerUsesBundles = null;
                    sqlStatement = "select decode (C.USESBUNDLES, 'Y', 'Y', D.STANDARDPACKAMOUNT)\n" +
                            "               from DISTRIBUTIONPOINT DP\n" +
                            "               join DEPARTMENT D\n" +
                            "                 on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                            "               join CUSTOMER C\n" +
                            "                 on D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "              where DP.DISTRIBUTIONPOINT_ID = ?";
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    // The index is left at 1 on purpose, so it serves both as the only parameter
                    // position and as the result column read below.
                    stmt.setLong(index, dipID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        customerUsesBundles = rs.getString(index);
                    }

                    DbUtils.close(rs, stmt);

                    sqlStatement =
                            " select coalesce((select plantproductsettings.packingsequence from plantproductsettings where " +
                                    "plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), " +
                                    "product.packingsequence), " +
                                    "productsize.PACKINGAMOUNT, " +
                                    "coalesce((select plantproductsizesettings.packingamount" +
                                    " from plantproductsizesettings where " +
                                    "plantproductsizesettings.plant_id = ? and " +
                                    "plantproductsizesettings.product_id = ? and " +
                                    "plantproductsizesettings.sizedefinition_id = ?), -1), " +
                                    "product.packingamount, coalesce((select plantproductsettings.packinggroup " +
                                    "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                                    "plantproductsettings.product_id = product.product_id), product.packinggroup)," +
                                    " coalesce((select plantproductsettings.packingproducttype " +
                                    "from plantproductsettings where plantproductsettings.plant_id = ? and " +
                                    "plantproductsettings.product_id = product.product_id), product.packingproducttype)" +
                                    " from product, productsize " +
                                    "where product.product_id = ? and " +
                                    "productsize.product_id = product.product_ID and " +
                                    "productsize.sizedefinition_id = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());  // eerste vraagteken
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    rs = stmt.executeQuery();
                    // If the product has no productsize row for this size, pnl comes back
                    // unchanged apart from what was already set on it.
                    if (rs.next()) {
                        pnl.setPackingSequence(rs.getInt(1));
                        if("N".equals(customerUsesBundles) && hasLoadOptimiser){
                            //bundlesize altijd 1
                            pnl.setBundleQty(1);
                        } else {
                            // This fallback query has no customer columns, so the column map is
                            // different: 1 sequence, 2 product size amount, 3 plant size amount
                            // (-1 when no row), 4 product amount, 5 group, 6 product type. A plant
                            // value of 0 is accepted here, but a product size amount of 0 is not.
                            bundleSize = rs.getInt(3);
                            if (bundleSize >= 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                bundleSize = rs.getInt(2);
                                if (bundleSize > 0) {
                                    pnl.setBundleQty(bundleSize);
                                } else {
                                    pnl.setBundleQty(rs.getInt(4));
                                }
                            }
                        }
                        pnl.getProduct().setPackingGroup(rs.getInt(5));
                        pnl.getProduct().setPackingProductType(rs.getInt(6));
                    }
                    return pnl;
                }
            }
            // Reached when the first or the retry query returned a row. Column map: 1 sequence, 2
            // custom bundle size, 3 and 4 product size packing amounts for the line size and the
            // second size, 5 and 6 plant size packing amounts (-1 when no row), 7 product packing
            // amount, 8 group, 9 product type, 10 usesbundles.
            pnl.setPackingSequence(rs.getInt(1));
            String customerUsesBundles = rs.getString(10);
            // Only an explicit "N" from the customer/department decode forces 1, and only when the
            // load optimiser module is active. A null value falls through to the normal precedence
            // chain.
            if("N".equals(customerUsesBundles) && hasLoadOptimiser){
                //bundlesize altijd 1
                pnl.setBundleQty(1);
            } else {
                // Bundle quantity precedence: a positive customer bundle size wins. Next come the
                // plant size settings, where 0 counts as a valid value because only the -1 default
                // is rejected. Then positive product size amounts, then the product default.
                // Example: custom 0, plant size -1, plant second size 0 gives a bundle quantity of
                // 0.
                bundleSize = rs.getInt(2);
                if (bundleSize > 0) {
                    pnl.setBundleQty(bundleSize);
                } else {
                    bundleSize = rs.getInt(5);
                    if (bundleSize >= 0) {
                        pnl.setBundleQty(bundleSize);
                    } else {
                        bundleSize = rs.getInt(6);
                        if (bundleSize >= 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(3);
                            if (bundleSize > 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                bundleSize = rs.getInt(4);
                                if (bundleSize > 0) {
                                    pnl.setBundleQty(bundleSize);
                                } else {
                                    pnl.setBundleQty(rs.getInt(7));
                                }
                            }
                        }
                    }
                }
            }
            pnl.getProduct().setPackingGroup(rs.getInt(8));
            pnl.getProduct().setPackingProductType(rs.getInt(9));
            return pnl;
        } catch (Exception e) {
            // Any failure is passed to the handler, and pnl is returned as it stood at that point,
            // possibly partly filled.
            ExceptionHandlerServer.handle(e);
            return pnl;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void loadInfoRelatedToMaxCartQty(PackingNoteLine pnl, PackingNote pn, int settingProductTransportArticles) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // A transport article only takes part when the setting equals 1 and the note has one.
        // Otherwise -1 removes the odd-numbered branches from the union.
        long transportArticleID = (settingProductTransportArticles == 1 && pn.getTransportArticle() != null ? pn.getTransportArticle().getID() : -1);
        try {
            // A union with a priority number in column 1, ordered by that number, so the first row
            // is the most specific positive MAXCARTQTY. Each branch that is left out also removes
            // its parameters below, and the binding order must follow the branch order exactly.
            // Every branch filters MAXCARTQTY > 0, so no row means no limit is set and the product
            // is left unchanged.
            sqlStatement =
                    // 1. Per trans article
                    (transportArticleID > 0 ? "(select 1, PPSTA.MAXCARTQTY " +
                            "   from PLANTPRODUCTSIZETRANSPARTICLE PPSTA " +
                            "  where PPSTA.PLANT_ID = ? " +
                            "    and PPSTA.PRODUCT_ID = ? " +
                            "    and PPSTA.SIZEDEFINITION_ID = ? " +
                            "    and PPSTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PPSTA.MAXCARTQTY > 0)" +
                            "union all " : "") +
                    // 2. Per size en plant
                    "(select 2, PPSS.MAXCARTQTY " +
                    "   from PLANTPRODUCTSIZESETTINGS PPSS " +
                    "  where PPSS.PLANT_ID = ? " +
                    "    and PPSS.PRODUCT_ID = ? " +
                    "    and PPSS.SIZEDEFINITION_ID = ? " +
                    "    and PPSS.MAXCARTQTY > 0) union all " +
                    // 3. Per trans article en size ongeacht plant
                    (transportArticleID > 0 ? "(select 3, PSTA.MAXCARTQTY " +
                            "   from PRODUCTSIZETRANSPARTICLE PSTA " +
                            "  where PSTA.PRODUCT_ID = ? " +
                            "    and PSTA.SIZEDEFINITION_ID = ? " +
                            "    and PSTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PSTA.MAXCARTQTY > 0) union all  " : "") +
                    // 4. Per size
                    "(select 4, PS.MAXCARTQTY " +
                    "   from PRODUCTSIZE PS " +
                    "  where PS.PRODUCT_ID = ? " +
                    "    and PS.SIZEDEFINITION_ID = ? " +
                    "    and PS.MAXCARTQTY > 0) union all " +
                    // 5. Per trans article en plant
                    (transportArticleID > 0 ? "(select 5, PPTA.MAXCARTQTY " +
                            "   from PLANTPRODUCTTRANSPORTARTICLE PPTA " +
                            "  where PPTA.PLANT_ID = ? " +
                            "    and PPTA.PRODUCT_ID = ? " +
                            "    and PPTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PPTA.MAXCARTQTY > 0) union all  " : "") +
                    // 6. Per plant
                    "(select 6, PP.MAXCARTQTY " +
                    "   from PLANTPRODUCTSETTINGS PP " +
                    "  where PP.PLANT_ID = ? " +
                    "    and PP.PRODUCT_ID = ? " +
                    "    and PP.MAXCARTQTY > 0) union all " +
                    // 7. Per trans article
                    (transportArticleID > 0 ? "(select 7, PTA.MAXCARTQTY " +
                            "   from PRODUCTTRANSPORTARTICLE PTA " +
                            "  where PTA.PRODUCT_ID = ? " +
                            "    and PTA.TRANSPORTARTICLE_ID = ? " +
                            "    and PTA.MAXCARTQTY > 0) union all  " : "") +
                    // 8. Default
                    "(select 8, P.MAXCARTQTY " +
                    "   from PRODUCT P " +
                    "  where P.PRODUCT_ID = ? " +
                    "    and P.MAXCARTQTY > 0) order by 1 ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
            long productID = pnl.getProduct().getID();
            long sizeDefinitionID = pnl.getSizeDefinition().getID();

            if (transportArticleID > 0) {
                // 1. Per trans article
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            // 2. Per size en plant
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0) {
                // 3. Per trans article en size ongeacht plant
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            // 4. Per size
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0) {
                // 5. Per trans article en plant
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            // 6. Per plant
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            if (transportArticleID > 0) {
                // 7. Per trans article
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            // Parameter for branch 8, the product default.
            stmt.setLong(index++, productID);
            // 8. Default
            rs = stmt.executeQuery();
            if (rs.next()) {
                // odd sequence numbers come from the transport article tables
                boolean fromTransportArticleTables = (rs.getInt(1) % 2 != 0);
                int maxCartQty = rs.getInt(2);
                pnl.getProduct().setMaxCartQty(maxCartQty);
                // A bundle quantity of 0 is raised to 1 before dividing, so the division below
                // never sees zero. Note that this also changes the line's bundle quantity.
                if (pnl.getBundleQty() == 0) {
                    pnl.setBundleQty(1);
                }
                // The cart maximum is stored in bundles, using integer division. Example: 25
                // pieces with a bundle of 10 gives 2.
                pnl.getProduct().setMaxCartQty(pnl.getProduct().getMaxCartQty() / pnl.getBundleQty());
                if (transportArticleID > 0 && fromTransportArticleTables) {
                    pnl.setIgnoreVolumeFactorFromTransportArticle(true);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns lines from packing notes in status PN/30 for the customer between fromDate and
     * toDate, inclusive. Each line's product/size/finishing combination must have an average-based
     * standard delivery line active on toDate. Results are ordered by distribution point, product,
     * size, finishing method, then by day (stdBasedOn != 1) or by year and week (stdBasedOn == 1).
     */
    public List<PackingNoteLine> getAllLinesForAverageCalcDelStd(long customerID, Date fromDate, Date toDate, int stdBasedOn, int settingAvgBasedCalc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = "select PACKINGNOTE.DISTRIBUTIONPOINT_ID, PACKINGNOTELINE.PRODUCT_ID, " +
                    "PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, " +
                    (stdBasedOn == 1 ? " " : "PACKINGNOTE.DAYNUMBER, ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.YEAR, " : " ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.WEEK, " : " ") +
                    (settingAvgBasedCalc == 1 ? "PACKINGNOTELINE.DELIVEREDAMOUNT " : "PACKINGNOTELINE.TOBEDELIVEREDAMOUNT ") +
                    "from PACKINGNOTE, PACKINGNOTELINE, DISTRIBUTIONPOINT, DEPARTMENT, STATUS " +
                    "WHERE PACKINGNOTE.STATUS_ID = STATUS.STATUS_ID AND STATUS.STATUSTYPE = 'PN' " +
                    "AND STATUS.CODE = '30' AND " +
                    "PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                    "AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                    "AND DEPARTMENT.CUSTOMER_ID = ? " +
                    "AND PACKINGNOTE.DELIVERYDATE BETWEEN ? AND ? " +
                    "AND PACKINGNOTE.PACKINGNOTE_ID = PACKINGNOTELINE.PACKINGNOTE_ID " +
                    (settingAvgBasedCalc == 1 ? "AND PACKINGNOTELINE.DELIVEREDAMOUNT > 0 " : "AND PACKINGNOTELINE.TOBEDELIVEREDAMOUNT > 0 ") +
                    "AND EXISTS (SELECT STANDARDDELIVERYLINE.STANDARDDELIVERYLINE_ID " +
                    "FROM STANDARDDELIVERYLINE, PRODUCTLISTPERDISTRIBPOINT WHERE " +
                    "PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = PACKINGNOTE.DISTRIBUTIONPOINT_ID " +
                    "AND PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID " +
                    "AND PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID " +
                    "AND PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID " +
                    "AND STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID " +
                    "AND STANDARDDELIVERYLINE.AVERAGEBASEDSTANDARD = 'Y' " +
                    "AND STANDARDDELIVERYLINE.DATEACTIVE <= ? " +
                    "AND STANDARDDELIVERYLINE.DATEINACTIVE >= ?) " +
                    "ORDER BY PACKINGNOTE.DISTRIBUTIONPOINT_ID, PACKINGNOTELINE.PRODUCT_ID, " +
                    "PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, " +
                    (stdBasedOn == 1 ? " " : "PACKINGNOTE.DAYNUMBER ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.YEAR, " : " ") +
                    (stdBasedOn == 1 ? "PACKINGNOTE.WEEK " : " ");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            // toDate is bound twice, for the standard line's DATEACTIVE and DATEINACTIVE check.
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, toDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Placeholder objects with id -1 carry only the grouping keys and the amount. Only
                // the product is fully loaded.
                PackingNoteLine pnl = new PackingNoteLine(-1);
                pnl.setPackingNote(new PackingNote(-1));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                Product product = new Product(rs.getLong(index++));
                pdProduct.loadInfo(product);
                pnl.setProduct(product);
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                if (stdBasedOn != 1) {
                    pnl.getPackingNote().setDayNumber(rs.getInt(index++));
                } else {
                    pnl.getPackingNote().setYear(rs.getInt(index++));
                    pnl.getPackingNote().setWeek(rs.getInt(index++));
                }
                if (settingAvgBasedCalc == 1) {
                    pnl.setDeliveredAmount(rs.getInt(index++));
                } else {
                    pnl.setToBeDeliveredAmount(rs.getInt(index++));
                }
                result.add(pnl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure an empty list is returned, not null.
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


}
