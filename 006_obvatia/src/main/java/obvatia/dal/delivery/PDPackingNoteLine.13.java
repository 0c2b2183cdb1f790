package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for packing note lines: loading lines and their related details,
 * computing amounts, updating delivered quantities and checking weighing
 * categories and export information.
 */
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {
    private PDSizeDefinition pdSizeDefinition;
    private PDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Loads list of contents for specified packing note line.
     */
    public ArrayList getAllORPackingNoteLineContents(long packingNoteLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;
        try {
            String sqlStatement = "select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY \n" +
                    "from PACKINGNOTELINECONTENT PNLC,PRODUCT P\n" +
                    "where PNLC.PACKINGNOTELINE_ID = ?\n" +
                    "and P.Product_Id = PNLC.Product_Id\n" +
                    "and P.Packtype = 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows with every row read.
            list = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents object = new PackContents();
                object.setProduct(new Product(rs.getLong(1)));
                object.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                object.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                object.setAmount(rs.getInt(4));
                list.add(object);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // If the query fails the handler is called and null is returned when it does not throw, so
        // callers may get null rather than an empty list.
        return list;
    }


    /**
     * Load info about selected packing note line.
     */
    public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rs = null;
        PackingNoteLine resultPNL = null;
        boolean found = false;
        long sizeFound = -1;

        String sqlStatement =
                "SELECT pnl.deliveredcogqty, pnl.deliveredamount, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " +
                        "d.customer_id, pn.deliverydate " +
                        "FROM packingnoteline pnl, packingnote pn, distributionpoint dp, department d " +
                        "WHERE pnl.packingnote_id = pn.packingnote_id AND pn.distributionpoint_id = dp.distributionpoint_id " +
                        "AND dp.department_id = d.department_id AND pnl.packingnoteline_id = ?";
        try {
            try {
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, pnlID);
                rs = stmt.executeQuery();
                // The star size is fetched before the row is read so the fallback query can use it
                // without another round trip inside the result handling.
                long sizeStarID = pdSizeDefinition.getSizeStarID();
                if (rs.next()) {
                    int index = 1;
                    resultPNL = new PackingNoteLine();
                    resultPNL.setDeliveredCogQty(rs.getInt(index++));
                    resultPNL.setDeliveredAmount(rs.getInt(index++));
                    long productID = rs.getLong(index++);// pnl.product_id
                    long sizeID = rs.getLong(index++); // pnl.sizedefinition_id
                    long finMetID = rs.getLong(index++); // pnl.finishingmethod_id

                    long customerID = rs.getLong(index++); // d.customer_id
                    java.sql.Date deliveryDate = rs.getDate(index++); // pn.deliverydate

                    // The first result set and statement are closed before the PLPC query reuses
                    // rs, so the finally block only has the PLPC resources left to release.
                    rs.close();
                    stmt.close();
                    stmtPLPC = con.prepareStatement("select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG from PRODUCTLISTPERCUSTOMER "
                            + "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ");

                    // The product list entry has to be active on the delivery date.
                    stmtPLPC.setLong(1, customerID);
                    stmtPLPC.setLong(2, productID);
                    stmtPLPC.setLong(3, sizeID);
                    stmtPLPC.setLong(4, finMetID);
                    stmtPLPC.setDate(5, deliveryDate);
                    stmtPLPC.setDate(6, deliveryDate);
                    rs = stmtPLPC.executeQuery();
                    if (rs.next()) {
                        found = true;
                        sizeFound = sizeID;
                    } else {
                        // fall back to the "star" size definition
                        rs.close();
                        // The PLPC statement is re-executed with only the size parameter replaced;
                        // customer, product, finishing method and both dates stay bound from the
                        // first attempt.
                        stmtPLPC.setLong(3, sizeStarID);
                        rs = stmtPLPC.executeQuery();
                        if (rs.next()) {
                            found = true;
                            sizeFound = sizeStarID;
                        }
                    }
                    // When neither the exact size nor the star size matches, the line is returned
                    // without a product list entry or prices, so priceCOG and price keep their
                    // defaults.
                    if (found) {
                        // rs here is whichever query matched last, so column 1 and 2 belong to the
                        // exact-size row or the star-size row.
                        ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                        genericLoadInfo(plpc);
                        plpc.setChargeWashesOnlyForCOG(rs.getInt(2));
                        ArrayList prices = null;
                        // get PLPC prices
                        prices = pdProductListPerCustomer.getPrices(plpc.getID(), productID, sizeFound, finMetID, deliveryDate);
                        // Index 0 is read as the COG price and index 1 as the normal price; a list
                        // with fewer than two entries would fail here and be passed to the
                        // exception handler.
                        if (prices != null && !prices.isEmpty()) {
                            resultPNL.setPriceCOG((Double) prices.get(0));
                            resultPNL.setPrice((Double) prices.get(1));
                        }
                        resultPNL.setProductListPerCustomer(plpc);
                    }
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtPLPC != null)
                    stmtPLPC.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Null is returned when no packing note line matches the ID.
        return resultPNL;
    }


    /**
     * Sums the standard amount and the delivered amount of the packing note lines for the given
     * distribution point, delivery date, product, size definition and finishing method, leaving out
     * packing notes with status code 40.
     */
    public int[] computePrevStdAndNormAmounts(long distributionPointId, long productId, long sizeId, long finishingMethodId, java.sql.Date stockCountDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The array order follows the select columns, so index 0 is the standard amount and index
        // 1 the delivered amount.
        int[] ret = new int[2];  // 0 - standardamount, 1- deliveredamount
        try {
            String sqlStatement = "SELECT SUM(l.standardamount), SUM(l.deliveredamount) \n" +
                    "FROM packingnote n, status s, packingnoteline l \n" +

                    "WHERE n.packingnote_id = l.packingnote_id \n" +
                    "      AND n.status_id = s.status_id \n" +
                    "      AND n.distributionpoint_id = ? \n" +
                    "      AND n.deliverydate = ? \n" +
                    "      AND s.statustype = ? AND s.code <> ? \n" +
                    "      AND l.product_id = ? \n" +
                    "      AND l.sizedefinition_id = ? \n" +
                    "      AND l.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionPointId);
            stmt.setDate(idx++, stockCountDate);
            // Only statuses of type PN are joined, and packing notes whose status code is 40 are
            // left out of the sums.
            stmt.setString(idx++, "PN");
            stmt.setString(idx++, "40");
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeId);
            stmt.setLong(idx++, finishingMethodId);
            rs = stmt.executeQuery();
            // An aggregate query always returns one row; when nothing matches the sums are null
            // and getInt reads them as 0, so the result is {0, 0}.
            if (rs.next()) {
                idx = 1;
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = rs.getInt(idx++);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }


    /**
     * Returns TRUE if the PN has no delivered amount and no container gross weight, else returns FALSE.
     */
    public boolean isPackingNoteEmpty(long pnID) throws ServerArchipelException {
        int count = -1;
        // The outer join keeps a packing note that has no lines, so its container weight is still
        // counted; with no lines and no containers both NVLs give 0 and the note counts as empty.
        String sqlString = " SELECT NVL(  SUM (PNL.DELIVEREDAMOUNT), 0 )  " +
                "\t\t\t\t+  " +
                "\t\t\t\tNVL ( ( SELECT SUM (PNC.GROSSWEIGHT)  FROM PACKINGNOTECONTAINER PNC WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID ), 0)" +
                "  FROM   PACKINGNOTE PN, PACKINGNOTELINE PNL " +
                " WHERE  PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID(+) " +
                " AND PN.PACKINGNOTE_ID = " + pnID +
                " GROUP BY PN.PACKINGNOTE_ID";

        // A packing note that does not exist yields no row, which converts to -1 and so is not
        // reported as empty.
        count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString), -1);
        return count == 0;
    }


    /**
     * Updates deliveredAmount for specified PackingNoteLine object.
     */
    public void updateDeliveredQty(boolean isLOG, int qty, long pnlID, boolean updateByAdding) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = null;
            // Adding mode increments the stored quantities by qty; otherwise they are overwritten
            // with qty.
            if (updateByAdding) {
                sqlStatement = "update packingnoteline pnl set " +
                        (isLOG ? "" : "deliveredCogQty = deliveredCogQty + ?, ") +
                        "deliveredamount = deliveredamount + ?, actualdelivery = actualdelivery + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where pnl.packingnoteline_id = ? ";
            } else {
                sqlStatement = "update packingnoteline pnl set " +
                        (isLOG ? "" : "deliveredCogQty = ?, ") +
                        "deliveredamount = ?, actualdelivery = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where pnl.packingnoteline_id = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The COG parameter is bound only when its placeholder exists, keeping every later
            // parameter index aligned with the statement text.
            if (!isLOG) {
                stmt.setInt(index++, qty);
            }
            // The same qty is written to both deliveredamount and actualdelivery.
            stmt.setInt(index++, qty);
            stmt.setInt(index++, qty);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, pnlID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Returns the codes of the products on the specified PackingNotes that have no WeighingCategory.
     */
    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> products = new ArrayList<String>();

        // Null or empty input returns an empty list without opening a statement.
        if (packingNotes == null || packingNotes.isEmpty()) {
            return new ArrayList<String>();
        }

        try {
            String sqlStatement = "select distinct p.code,\n" +
                    "       p.weighingcategory_id\n" +
                    "from packingnoteline pnl,product p\n" +
                    "where pnl.product_id = p.product_id\n" +
                    "      and pnl.packingnote_id in ( ";
            StringBuilder sqlStatementSB = new StringBuilder();
            // The IDs are written straight into the IN list as numbers; an empty list was already
            // returned above, so the list is never "in ( )".
            for (int i = 0; i < packingNotes.size(); i++) {
                sqlStatementSB.append(packingNotes.get(i).longValue());
                if (i < packingNotes.size() - 1) {
                    sqlStatementSB.append(",");
                }
            }
            sqlStatement += sqlStatementSB.toString() + ")";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                String code = rs.getString(1);
                // read the weighing category only to check it for null
                rs.getLong(2);
                if (rs.wasNull()) {
                    products.add(code);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return products;
    }

    /**
     * Loads list of lines for the PackingNote needed for Container Shipping.
     */
    public List<PackingNoteLine> loadLinesForContainerShipping(long packingNoteID, boolean checkProductAndProductSizeWeights) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> list = new ArrayList<PackingNoteLine>();

        try {
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID,\r\n" +
                    "       PNL.PRODUCT_ID,\r\n" +
                    "       PNL.SIZEDEFINITION_ID,\r\n" +
                    "       PNL.FINISHINGMETHOD_ID,\r\n" +
                    "       PNL.DELIVEREDAMOUNT,\r\n" +
                    "       P.WEIGHINGCATEGORY_ID,\r\n" +
                    getTheoreticalWeightStatement(checkProductAndProductSizeWeights) +
                    "  from PACKINGNOTELINE PNL\r\n" +
                    "  join PRODUCT P\r\n" +
                    "    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    " where PNL.PACKINGNOTE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                // A null weighing category is read by getLong as 0, so the category object gets ID
                // 0 rather than being left null.
                packingNoteLine.getProduct().setWeighingCategory(new WeighingCategory(rs.getLong(idx++)));	// WeighingCategory can actually be null
                // The theoretical weight column is stored as the line amount; a missing
                // PRODUCTSIZE row gives null, which getDouble reads as 0.
                packingNoteLine.setAmount(rs.getDouble(idx++));
                list.add(packingNoteLine);
            }
            // Returning inside the try still runs the finally block, so the result set and
            // statement are closed before the list is handed back.
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQLException; callers then get an empty list.
        return new ArrayList<PackingNoteLine>();
    }

    /**
     * Returns the sub-select that reads the theoretical weight of a packing note line as column WEIGHT.
     */
    private static String getTheoreticalWeightStatement(boolean checkProductAndProductSizeWeights) {
        // With the check enabled, a product size weight of 0 is replaced by the product weight;
        // for example PS weight 0 and product weight 1.2 gives 1.2, while PS weight 0.8 gives 0.8.
        if (checkProductAndProductSizeWeights) {
            // product size weight, falling back to the product weight when it is 0
            return "(select DECODE(PS.THEORETICALWEIGHT,\r\n" +
                    "                      0,\r\n" +
                    "                      P.THEORETICALWEIGHT,\r\n" +
                    "                      PS.THEORETICALWEIGHT)\r\n" +
                    "          from PRODUCTSIZE PS\r\n" +
                    "         where PS.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                    "           and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID) WEIGHT\r\n";
        } else {
            // product size weight only
            return "(select PRODSIZE.THEORETICALWEIGHT\r\n" +
                    "          from PRODUCTSIZE PRODSIZE\r\n" +
                    "         where PNL.PRODUCT_ID = PRODSIZE.PRODUCT_ID\r\n" +
                    "           and PRODSIZE.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID) WEIGHT\r\n";
        }
    }


    /**
     * Creates list of PackingNoteLine elements with a mat finishing code for specified RouteControl records, with
     * their stop, customer, product, invoice and route details.
     */
    public List<PackingNoteLine> getLinesForExportMatSortInfoPositek(List<RouteControl> routes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> al = new ArrayList<PackingNoteLine>();
        try {
            // Rows come only from stops with status 0, 3 or 4 and from products whose finishing
            // code is marked as mat ('Y'); the sort order groups them by driving date, route and
            // stop.
            String sqlStatement = "select pcl.packingnoteline_id,\n" +
                    "       pc.packingnote_id,\n" +
                    "       s.stop_id,\n" +
                    "       s.stopnumber,\n" +
                    "       c.customer_id,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       prod.product_id,\n" +
                    "       prod.code,\n" +
                    getCFsDescriptionSubSelect("prod.product_id", "product", getSession().getCurrentLanguage().getID() + "") +
                    "       , sz.sizedefinition_id,\n" +
                    "       sz.code,\n" +
                    getCFsDescriptionSubSelect("sz.sizedefinition_id", "sizedefinition", getSession().getCurrentLanguage().getID() + "") +
                    "       , fm.finishingmethod_id,\n" +
                    "       fm.code,\n" +
                    getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + "") + ", pcl.tobedeliveredamount      " +
                    ",  ih.invoiceheader_id,\n" +
                    "       ih.invoicenumber, \n" +
                    "       pg.productgroup_id,\n" +
                    "       a.activity_id,\n" +
                    "       a.code, " +
                    "            rc.routecontrol_id,\n" +
                    "            rc.drivingdate,\n" +
                    "             rc.originaldrivingdate,\n" +
                    "             rc.route_id, r.routenumber,  r.description" +
                    "   from routecontrol rc\n" +
                    "  left outer join invoiceheader ih on ih.routecontrol_id =\n" +
                    "                                      rc.routecontrol_id,\n" +
                    " route r, customer_link c, stop s,\n" +
                    " packingnote pc, packingnoteline pcl,\n" +
                    " finishingcode fc, product prod,\n" +
                    " finishingmethod fm, sizedefinition sz, productgroup pg, activity a \n" +
                    " where s.routecontrol_id = rc.routecontrol_id\n" +
                    "   and (s.status in (0, 3, 4))\n" +
                    "   and pc.stop_id = s.stop_id\n" +
                    "   and pcl.packingnote_id = pc.packingnote_id\n" +
                    "   and pcl.product_id = prod.product_id\n" +
                    "   and pcl.finishingmethod_id = fm.finishingmethod_id\n" +
                    "   and pcl.sizedefinition_id = sz.sizedefinition_id\n" +
                    "   and fc.finishingcode_id = prod.finishingcode_id\n" +
                    "   and fc.matfinishingcode = 'Y' \n" +
                    "   and rc.route_id = r.route_id\n" +
                    "   and c.customer_id = s.customer_link_id\n" +
                    "   and prod.productgroup_id = pg.productgroup_id \n" +
                    "   and pg.activity_id = a.activity_id " +
                    "   and " + prepareConditionsForSqlInSplitted("rc.routecontrol_id", routes.size()) + "" +
                    "   order by rc.drivingdate,\n" +
                    "          r.routenumber,\n" +
                    "          s.stopnumber desc,\n" +
                    "          c.customernumber,\n" +
                    "          pc.notenumber desc,\n" +
                    "          prod.code,\n" +
                    "          sz.code,\n" +
                    "          fm.code\n";
            stmt = con.prepareStatement(sqlStatement);
            // The number of placeholders produced by prepareConditionsForSqlInSplitted must match
            // routes.size(); each route control ID is bound in order starting at 1.
            for (int i = 0; i < routes.size(); i++) {
                stmt.setLong(i + 1, routes.get(i).getID());
            }
            rs = stmt.executeQuery();
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().setStopNumber(rs.getInt(idx++));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(idx++));
                pnl.getPackingNote().getStop().getCustomer().setName(rs.getString(idx++));
                pnl.setProduct(new Product(rs.getLong(idx++)));
                pnl.getProduct().setCode(rs.getString(idx++));
                pnl.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pnl.getSizeDefinition().setCode(rs.getString(idx++));
                pnl.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pnl.getFinishingMethod().setCode(rs.getString(idx++));
                pnl.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setToBeDeliveredAmount(rs.getInt(idx++));
                // The invoice header comes from a left outer join, so a null ID means the route
                // control has no invoice and the header is set to null.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pnl.setInvoiceHeader(new InvoiceHeader(id));
                    pnl.getInvoiceHeader().setInvoiceNumber(rs.getLong(idx++));
                } else {
                    pnl.setInvoiceHeader(null);
                    // skip the invoice number column
                    idx++;
                }

                pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(idx++));

                pnl.getPackingNote().setRouteControl(new RouteControl(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().setDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setOriginalDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                pnl.getPackingNote().getRouteControl().getRoute().setDescription(rs.getString(idx++));
                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled exception; callers then get an empty list.
        return new ArrayList<PackingNoteLine>();
    }


}
