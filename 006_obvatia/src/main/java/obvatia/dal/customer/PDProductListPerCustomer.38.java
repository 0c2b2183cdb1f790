package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDStockRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDStockRoom pdStockRoom;

    public ArrayList getCollectionForProductConversion(long customerID, long productID, long sizeDefinitionID, long finishingMethodId, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProductListPerCustomer> data = null;
        try {
            ProductListPerCustomer plpc = null;
            // Column 1 only drives ORDER BY and is skipped when reading rows. Rows whose size code
            // is '*' sort as 0 and come before rows with a specific size (1). The order among rows
            // with the same key is left to the database.
            String sqlStatement = "SELECT (case when s.code = '*' then 0 else 1 end), "
                    + "plpc.productlistpercustomer_id, fm.code, S.CODE \n"
                    + "FROM productlistpercustomer plpc, finishingmethod fm, sizedefinition s \n"
                    + "WHERE plpc.customer_id = ? \n"
                    + "      and plpc.product_id = ? \n"
                    + ((sizeDefinitionID > 0) ? " and plpc.sizedefinition_id = ? \n" : "")
                    + ((finishingMethodId > 0) ? " and plpc.finishingmethod_id = ? \n" : "")
                    + "      and plpc.finishingmethod_id = fm.finishingmethod_id \n"
                    + "      and plpc.sizedefinition_id = s.sizedefinition_id \n"
                    + "      and plpc.dateactive <= ? \n"
                    + "      and plpc.dateinactive > ? \n"
                    + "ORDER BY 1 ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            // The size and finishing-method filters are added only for ids above 0, so 0 or a
            // negative id means "any". Each bind here must stay in step with the matching
            // conditional fragment in the SQL, or every later placeholder shifts.
            if (sizeDefinitionID > 0) {
                stmt.setLong(idx++, sizeDefinitionID);
            }
            if (finishingMethodId > 0) {
                stmt.setLong(idx++, finishingMethodId);
            }
            // The same date fills both bounds, giving the window dateactive <= date <
            // dateinactive. A row whose dateinactive equals the date is already excluded.
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint. The list grows as rows are added.
            data
                    = new ArrayList<ProductListPerCustomer>(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                // Skips the sort-key column, so reading starts at the id in column 2.
                ++idx;
                plpc
                        = new ProductListPerCustomer(rs.getLong(idx++));
                // The codes are set after loadInfo, so the codes from this query are the ones
                // kept. This relies on loadInfo leaving non-null finishing method and size
                // definition objects on plpc.
                loadInfo(plpc);
                plpc.getFinishingMethod().setCode(rs.getString(idx++));
                plpc.getSizeDefinition().setCode(rs.getString(idx++));
                data.add(plpc);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Updates this product's row for every customer whose default business unit belongs to the
     * plant, not for a single customer. Rows for customers whose default business unit is in
     * another plant are left untouched.
     */
    public void updateForPlantSpecificSettings(long plantID, long productID, int putUpType, long washProcessID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement
                = " UPDATE PRODUCTLISTPERCUSTOMER PLPC "
                + "SET PLPC.WASHINGPROCESS_ID = ?, "
                + "     PLPC.SPECIFICPUTUPTYPE = ?, "
                + "     PLPC.SYSTEMUSER_ID \t\t = ?, "
                + "     PLPC.TIMESTAMP \t\t\t   = ? "
                + "WHERE PLPC.PRODUCT_ID = ? "
                + "AND PLPC.CUSTOMER_ID in (select CT.Customer_Id from customer CT,businessunit BU "
                + "where CT.Defaultbusinessunit_Id = BU.Businessunit_Id "
                + "AND BU.Plant_Id = ?)";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, washProcessID);
            stmt.setInt(index++, putUpType);
            // Each updated row is stamped with the session user and the current local time.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, productID);
            stmt.setLong(index++, plantID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public ProductListPerCustomer getInfoPDAProductListPerCustomer(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc = null;
        try {
            // Only the two dates are copied onto the returned object. The id column is selected
            // but not set on it.
            plpc = new ProductListPerCustomer();
            String sqlStatement
                    = " select PRODUCTLISTPERCUSTOMER_ID , DATEACTIVE, DATEINACTIVE  from PRODUCTLISTPERCUSTOMER "
                    + " where PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                plpc.setDateActive(rs.getDate(2));
                plpc.setDateInactive(rs.getDate(3));
            } else {
                // No matching id gives null rather than an empty object.
                return null;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkExistingPLPC) throws ServerArchipelException {
        return pdStockRoom.getDefaultStockroomForPLPC(customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC);
    }

    public ProductListPerCustomer loadPLPCminInfo(long plpc_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc = null;
        // This flag controls three things that must agree: the extra SERVICE_QTY column, the outer
        // join to PRODUCTUNIQUEITEMSERVICE, and the four extra binds. Changing one without the
        // others breaks the placeholder count or the column positions.
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        try {
            String sqlStatement
                    = "SELECT plpc.productlistpercustomer_id,\n"
                    + "       p.product_id, p.code, "
                    + getCFsDescriptionSubSelect("p.PRODUCT_ID", "product", "?")
                    + ", p.typeofmerchandise, \n"
                    + "        fm.finishingmethod_id, fm.code,\n"
                    + getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", "?")
                    + ", \n"
                    + "        sz.sizedefinition_id, sz.CODE,\n"
                    + getCFsDescriptionSubSelect("sz.SIZEDEFINITION_ID", "sizedefinition", "?")
                    + ", \n"
                    + "        plpc.dateactive \n"
                    + (hasUniqueItemServiceModule ? ", CASE WHEN PUIS.PRODUCT_ID >0 THEN (select count(ui.UNIQUEITEM_ID) \r\n"
                    + "          from UNIQUEITEM UI, PRODUCTUNIQUEITEMSERVICE PUIS2 \r\n"
                    + "         where UI.PRODUCT_ID = PUIS2.PRODUCT_ID \r\n"
                    + "           and PUIS2.PRODUCT_ID = PLPC.PRODUCT_ID \r\n"
                    + "           and UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \r\n"
                    + "           and UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \r\n"
                    + "           and UI.RELATEDCUSTOMER_ID = PLPC.CUSTOMER_ID \r\n"
                    + "           and PUIS2.TYPE = 1 \r\n"
                    + "            and UI.STATUS_ID in (?, ?)  \r\n"
                    + "           and PLPC.DATEACTIVE <= TRUNC(?)  and PLPC.DATEINACTIVE >= TRUNC(?) ) \r\n"
                    + "  ELSE -1 END SERVICE_QTY \r\n" : "")
                    + "  FROM  PRODUCTLISTPERCUSTOMER PLPC \n"
                    + (hasUniqueItemServiceModule ? "  LEFT OUTER JOIN PRODUCTUNIQUEITEMSERVICE PUIS ON PUIS.PRODUCT_ID = PLPC.PRODUCT_ID"
                            + "  AND PUIS.TYPE= 1, " : ", ")
                    + "       PRODUCT                P,\n"
                    + "       FINISHINGMETHOD        FM,\n"
                    + "       SIZEDEFINITION         SZ\n"
                    + " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID  = ? \n"
                    + "   and PLPC.PRODUCT_ID  = P.PRODUCT_ID \n"
                    + "   and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID \n"
                    + "   and PLPC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // There are three language binds, one per description sub-select: product, finishing
            // method, then size, in that order.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            if (hasUniqueItemServiceModule) {
                // The two status ids for unique-item codes "20" and "30" fill the STATUS_ID IN
                // list. Items in any other status are not counted.
                stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
                stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
                // Both bounds use today's date, truncated in SQL. Here dateinactive is inclusive
                // (>=), unlike the exclusive bound in getCollectionForProductConversion.
                stmt.setDate(idx++, Date.valueOf(java.time.LocalDate.now()));
                stmt.setDate(idx++, Date.valueOf(java.time.LocalDate.now()));
            }
            // The plpc id is the last placeholder, so idx is not advanced.
            stmt.setLong(idx, plpc_id);
            rs = stmt.executeQuery();

            // SERVICE_QTY is -1 when the product has no type-1 unique-item service row. Otherwise
            // it is the count of matching items, which may be 0.
            if (rs.next()) {
                idx = 1;
                plpc = new ProductListPerCustomer(rs.getLong(idx++));
                plpc.setProduct(new Product(rs.getLong(idx++)));
                plpc.getProduct().setCode(rs.getString(idx++));
                plpc.getProduct().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

                plpc.getFinishingMethod().setCode(rs.getString(idx++));
                plpc.getFinishingMethod().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));

                plpc.getSizeDefinition().setCode(rs.getString(idx++));
                plpc.getSizeDefinition().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                plpc.setDateActive(rs.getDate(idx++));
                if (hasUniqueItemServiceModule) {
                    // SERVICE_QTY is the last column and exists only when the module is active.
                    plpc.setServiceQty(rs.getInt(idx));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    public StockRoom getDefaultStockroomCodeAndName(long stockroomID) throws ServerArchipelException {
        return pdStockRoom.getCodeAndName(stockroomID);
    }

    public ProductListPerCustomer getPLPCForInvoiceLineAdjust(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Both date bounds are inclusive here. If several rows match, only the first one
            // returned is used.
            String sqlStatement
                    = " SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DEEDELIVERYSCHEME_ID \n"
                    + "                         FROM PRODUCTLISTPERCUSTOMER PLPC \n"
                    + "                             WHERE PLPC.CUSTOMER_ID = ? AND \n"
                    + "                                   PLPC.PRODUCT_ID = ? AND \n"
                    + "                                   PLPC.SIZEDEFINITION_ID = ? AND \n"
                    + "                                   PLPC.FINISHINGMETHOD_ID= ? AND \n"
                    + "                                   PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, drivingDate);
            stmt.setDate(index++, drivingDate);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the id and the DEE delivery scheme id are filled. Everything else on the
                // object stays at its default.
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                plpc.setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(2)));
                return plpc;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Picks the finishing method and size to use for a customer/product. There is no date filter,
     * so inactive list rows count too.
     */
    public ProductListPerCustomer getPLPCForLctTransaction(long customerID, long productID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc = null;
        try {
            // Rank 1 rows are list entries with a real size that the product also has in
            // PRODUCTSIZE. Rank 2 rows are '*' entries, resolved to the product's size with the
            // lowest sequence number other than '*' itself.
            String sqlStatement
                    = "SELECT FM.FINISHINGMETHOD_ID, PLPC.SIZEDEFINITION_ID, 1 "
                    + "  FROM PRODUCTLISTPERCUSTOMER PLPC, "
                    + "       PRODUCT                P, "
                    + "       SIZEDEFINITION         SD, "
                    + "       FINISHINGMETHOD        FM, "
                    + "       PRODUCTSIZE            PS "
                    + " WHERE PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                    + "    AND PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                    + "    AND P.PRODUCT_ID = PLPC.PRODUCT_ID "
                    + "    AND SD.CODE <> '*'"
                    + "    AND PS.PRODUCT_ID = PLPC.PRODUCT_ID "
                    + "    AND PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "
                    + "    AND PLPC.CUSTOMER_ID = ? "
                    + "    AND PLPC.PRODUCT_ID = ? "
                    + " UNION "
                    + "SELECT FM.FINISHINGMETHOD_ID, PS.SIZEDEFINITION_ID, 2 "
                    + "  FROM PRODUCTLISTPERCUSTOMER PLPC, "
                    + "       PRODUCT                P, "
                    + "       SIZEDEFINITION         SD, "
                    + "       FINISHINGMETHOD        FM, "
                    + "       PRODUCTSIZE            PS "
                    + " WHERE PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                    + "          AND PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                    + "    AND P.PRODUCT_ID = PS.PRODUCT_ID "
                    + "\t\tAND P.PRODUCT_ID = PLPC.PRODUCT_ID "
                    + "    AND SD.CODE = '*'"
                    + "    AND PS.SEQUENCENUMBER = "
                    + "       (SELECT MIN(PS_MIN.SEQUENCENUMBER) "
                    + "          FROM PRODUCTSIZE PS_MIN "
                    + "         WHERE PS_MIN.PRODUCT_ID = P.PRODUCT_ID "
                    + "         AND PS_MIN.SIZEDEFINITION_ID <> SD.SIZEDEFINITION_ID "
                    + "       )"
                    + "    AND PLPC.CUSTOMER_ID = ? "
                    + "    AND PLPC.PRODUCT_ID = ? "
                    + " ORDER BY 3 ";
            // ORDER BY 3 makes a real-size entry win over a wildcard one. Only the first row is
            // read.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            // The UNION repeats the customer/product pair, so binds 3 and 4 repeat binds 1 and 2.
            stmt.setLong(3, customerID);
            stmt.setLong(4, productID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The id is -1 because the result describes a size/finishing-method choice rather
                // than one stored list row.
                plpc = new ProductListPerCustomer(-1L);
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(1)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    //returns a PLPC of the customer with the same shortcountcode but another product/fm/size combination
    //it is used to check if the shortcountcode the user wants to use is unique
    public ProductListPerCustomer getPLPCWithSameShortCountCode(long customerID, String shortCountCode,
            long productID, long sizeID, long fmID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc = null;
        try {
            // Matching on the short count code is exact and ignores the active dates. It uses the
            // product_link and sizedefinition_link tables for the product and size codes.
            String sqlStatement
                    = "select plpc.productlistpercustomer_id, p.product_id, p.code, s.sizedefinition_id, s.code, fm.finishingmethod_id, fm.code  \n"
                    + "from productlistpercustomer plpc, product_link p, sizedefinition_link s, finishingmethod fm\n"
                    + " where plpc.customer_id = ?\n"
                    + "   and plpc.shortcountcode = ?\n"
                    + "   and (plpc.product_id <> ? or plpc.sizedefinition_id <> ? or\n"
                    + "       plpc.finishingmethod_id <> ?)\n"
                    + "   and plpc.product_id = p.product_id\n"
                    + "   and s.sizedefinition_id = plpc.sizedefinition_id\n"
                    + "   and plpc.finishingmethod_id = fm.finishingmethod_id";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, shortCountCode);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, fmID);
            rs = stmt.executeQuery();
            // Only the first conflicting row is returned. Null means no other combination of this
            // customer uses the code.
            if (rs.next()) {
                index = 1;
                plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.getProduct().setCode(rs.getString(index++));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.getSizeDefinition().setCode(rs.getString(index++));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.getFinishingMethod().setCode(rs.getString(index++));
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    /**
     * Clears the customerrelated flag on all of the customer's list rows that have it set to 'Y',
     * stamping the user and time. Rows already at 'N' keep their old stamp.
     */
    public void updateCustomerRelated(long customerID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            stmt = conn.prepareStatement(
                    "update productlistpercustomer plpc \n"
                    + "set plpc.customerrelated = 'N', plpc.systemuser_id = ?, plpc.timestamp = ?\n"
                    + " where plpc.customerrelated = 'Y' \n"
                    + "and plpc.customer_id = ? ");
            stmt.setLong(1, sysUserID);
            stmt.setTimestamp(2, timestamp);
            stmt.setLong(3, customerID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The short code is compared case-insensitively by upper-casing both sides, within the window
     * dateactive <= today < dateinactive. A null shortCode fails at toUpperCase before any query
     * runs.
     */
    public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "SELECT plpc.shortcountcode,\n"
                + "       plpc.product_id,\n"
                + "       plpc.sizedefinition_id,\n"
                + "       plpc.finishingmethod_id\n"
                + "  FROM productlistpercustomer plpc\n"
                + " WHERE plpc.dateactive <= ? and plpc.dateinactive > ? and\n"
                + "  upper(plpc.shortcountcode) = ?";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setString(index++, shortCode.toUpperCase());
            rs = stmt.executeQuery();
            // No active match gives null. With several matches, only the first row returned is
            // used.
            if (!rs.next()) {
                return null;
            }
            index = 1;
            DTOSelectProductSizeFinMethod dto = new DTOSelectProductSizeFinMethod();
            // The short code comes back as stored, so its case may differ from the input.
            dto.setShortCode(rs.getString(index++));
            dto.setProductID(rs.getLong(index++));
            dto.setSizeID(rs.getLong(index++));
            dto.setFinishingMethodID(rs.getLong(index++));
            return dto;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

}
