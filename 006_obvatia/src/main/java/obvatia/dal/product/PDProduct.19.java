package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    // clears every turnover group whose tax group differs from the product's tax group
    public void updateTurnoverGroups(Product po) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "SELECT TURNOVERGROUP.TAXGROUP_ID"+
                " FROM TURNOVERGROUP WHERE TURNOVERGROUP_ID = ?";
        try{
            // One statement serves all nine checks. Each executeQuery closes the previous result
            // set, so only the last one is left for the finally block to close.
            stmt = con.prepareStatement(sqlStatement);
            if (po.getRentTurnoverGroup() != null){
                stmt.setLong(1,po.getRentTurnoverGroup().getID());
                rs = stmt.executeQuery();
                // wasNull must come after getLong. A NULL column reads as 0, and only wasNull
                // tells it apart from a real id 0.
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setRentTurnoverGroup(null);
                }
            }

            if (po.getWashTurnoverGroup() != null){
                stmt.setLong(1,po.getWashTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setWashTurnoverGroup(null);
                }
            }

            if (po.getReplacementTurnoverGroup() != null){
                stmt.setLong(1,po.getReplacementTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setReplacementTurnoverGroup(null);
                }
            }

            if (po.getSalesTurnoverGroup() != null){
                stmt.setLong(1,po.getSalesTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setSalesTurnoverGroup(null);
                }
            }
            if (po.getLossTurnoverGroup() != null){
                stmt.setLong(1,po.getLossTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setLossTurnoverGroup(null);
                }
            }

            if (po.getAdvanceTurnoverGroup() != null){
                stmt.setLong(1,po.getAdvanceTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setAdvanceTurnoverGroup(null);
                }
            }

            if (po.getCorrectionsTurnoverGroup() != null){
                stmt.setLong(1,po.getCorrectionsTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setCorrectionsTurnoverGroup(null);
                }
            }

            if (po.getWashCOGTurnoverGroup() != null){
                stmt.setLong(1,po.getWashCOGTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setWashCOGTurnoverGroup(null);
                }
            }

            if (po.getLoanTurnoverGroup() != null){
                stmt.setLong(1,po.getLoanTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setLoanTurnoverGroup(null);
                }
            }

            if (po.getRentNotRetTurnoverGroup() != null){
                stmt.setLong(1,po.getRentNotRetTurnoverGroup().getID());
                rs = stmt.executeQuery();
                if (rs.next() &&
                        rs.getLong(1) != po.getTaxGroup().getID() &&
                        !rs.wasNull()){
                    po.setRentNotRetTurnoverGroup(null);
                }
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Copies the parent's product group to all its models, which are rows whose PARENTPRODUCT_ID
     * points here. The parent's own row is excluded, and every changed row is stamped with the
     * current user and time.
     */
    private void updateModelsPerProduct(Product po) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try{
            sqlStatement = "UPDATE PRODUCT set PRODUCTGROUP_ID = ?, "+
                    "systemuser_id = ?, timestamp = ? where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,po.getProductGroup().getID());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, po.getID());
            stmt.executeUpdate();
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    /**
     * Models are products whose PARENTPRODUCT_ID is this id, excluding the product's own row. If
     * the query fails, the method answers false.
     */
    public boolean hasModels(long productID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select COUNT(*) "+
                    " from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,productID);
            rs = stmt.executeQuery();
            if (rs.next()){
                int count = rs.getInt(1);
                return count != 0;
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * An item counts as in stock if any joined row has a non-zero on-hand, ordered or reserved
     * total. If the query fails, the method answers true, so callers treat the item as still
     * holding stock.
     */
    public boolean existItemsInStock(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT * FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C "
                + " WHERE product_id = ? and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID "
                + "AND (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 OR B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED <> 0 OR B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED <> 0)";
        try{
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Any row for the product counts. If the query fails, the method answers true, like
     * existItemsInStock.
     */
    public boolean existStandardLocations(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT * FROM STANDARDLOCATIONPERPRODUCT "
                + " WHERE PRODUCT_ID = ? ";
        try{
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Stock information is removed first. Then product links are detached by nulling their
     * product_id rather than deleted, and each is stamped with the current user and time.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException{
        deleteStockInfo(id);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try{
            // put to null all old links :
            String sqlStatement = "update product_link set product_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where product_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,getSysUserID());
            stmt.setTimestamp(2,java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3,id);
            stmt.executeUpdate();
            // Closed here because the variable is reused for the next statement. The finally block
            // only closes whichever statement was opened last.
            stmt.close();
            // delete the old-to-new item mappings pointing to this product :
            sqlStatement = "delete from olditemtonewitem where newproduct_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,id);
            stmt.executeUpdate();
            stmt.close();
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            try{
                DbUtils.close(stmt);
            } catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Only the value "Y" counts as true. NULL, any other value or a missing product all give
     * false.
     */
    public boolean isRecordPassiveStock(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select recordpassivestock " +
                    " from PRODUCT where PRODUCT_ID = ?";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return ("Y".equals(rs.getString(1)));
            } else {
                return false;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The product's own row is excluded, so a product keeps its own EAN on update. When no row
     * comes back, or on any error, the answer is false, meaning not unique.
     */
    public boolean isEANNumberUnique(long pID, long eanNo) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select count(*) from PRODUCT "
                    + "where PRODUCT_ID != ? and EANNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pID);
            stmt.setLong(2, eanNo);

            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt(1) == 0;
            }
            else {
                throw new ExhaustedResultSetException(
                        getResourceBundle().getString("No_data_found"));
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Gives 0 when the product is missing, the column is NULL or the query fails. Callers cannot
     * tell these cases apart from a real group 0.
     */
    public int getFulfillmentGroup(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select fulfillmentgroup " +
                    " from product where product_id = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Same rule as getFulfillmentGroup: 0 stands for missing, NULL or failure.
     */
    public int getTypeOfMerchandise(long itemID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
            sqlStatement = "select TYPEOFMERCHANDISE " +
                    "\tfrom PRODUCT  where PRODUCT_ID = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,itemID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists active unique-pool products that can be bundled, with one entry per size and finishing
     * method pair. Returns null if an SQLException happens before the list is created. Other
     * exception types are not caught here.
     */
    public ArrayList<BundleProduct> getAllBundleProducts(long inCustomerID, long inProductID, String inDescription, boolean unique) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BundleProduct> all = null;

        String sqlStatement = null;
        int sysSetting;
        try {
            sysSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
        } catch (Exception e) {
            // If the setting cannot be read, 1 is used, which keeps the minimum bundle size at 2.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            sysSetting = 1;
        }
        try {
            long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
            // The column order is fixed by the reads below: 8 is the product description, 9 is
            // fin_descr, 10 is pack, 11 is shortdescription, and 12 is custombundlesize, which is
            // present only with a customer. Adding a column means renumbering those reads.
            sqlStatement ="select a.product_id , a.code , d.sizedefinition_id ,d.code ,e.finishingmethod_id ,e.code , b.packingamount, "
                    + getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID()+"")+"," +
                    getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID()+"")+" fin_descr, a.pack ";
            sqlStatement +=",a.shortdescription ";
            if (inCustomerID > 0){
                sqlStatement +=",plpc.custombundlesize ";
            }
            sqlStatement += " from product a ,productsize b, productfinishingmethod c, sizedefinition d, finishingmethod e ";
            if (inCustomerID > 0){
                sqlStatement += ", productlistpercustomer plpc ";
            }
            // A product qualifies if it is marked as a pack, or if its packing amount reaches
            // tsize. With a customer, the customer's custom bundle size can also reach tsize.
            int tsize = 2;
            // setting value 2: a bundle may consist of a single piece
            if (sysSetting == 2 ){
                tsize = 1;
            }
            sqlStatement += "where a.active = 'Y' and a.product_id = b.product_id "+
                    "and a.product_id = c.product_id and b.sizedefinition_id = d.sizedefinition_id "+
                    "and c.finishingmethod_id = e.finishingmethod_id " +
                    ( inProductID > 0?" and a.product_id = "+inProductID:"") +
                    (inCustomerID > 0?
                            "and ((a.pack = 'Y') or (b.packingamount >= "+tsize+" or plpc.custombundlesize >= "+tsize+")) ":
                            "and ((a.pack = 'Y') or (b.packingamount >= "+tsize+")) ")+
                    "and a.uniquepoolitem = 'Y' "+
                    "and b.sizedefinition_id <> ? ";
            // The customer row must match the size exactly or use the "*" size, and it must be
            // active today. Both date parameters take today's date.
            if (inCustomerID > 0){
                sqlStatement +=" and plpc.customer_id = ? "+
                        "and plpc.product_id = a.product_id "+
                        " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "+
                        " and plpc.finishingmethod_id = c.finishingmethod_id " +
                        " and plpc.dateactive <= ? and plpc.dateinactive >= ? ";
            }
            // The description filter is a case-insensitive prefix match, because "%" is appended
            // when binding. An empty string adds no filter, but any non-null description still
            // switches the sort to shortdescription.
            boolean filterOnDescription = inDescription != null && !"".equals(inDescription);
            if (filterOnDescription) {
                sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
            }
            if (inDescription != null) {
                sqlStatement += " order by a.shortdescription ";
            } else {
                sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";

            }
            // Parameter positions follow the order of the placeholders. The "*" size is 1. The
            // customer, "*" size again and two dates are 2 to 5. The description is 6 with a
            // customer, or 2 without one.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,sizestar_id);
            if (inCustomerID > 0){
                stmt.setLong(2,inCustomerID);
                stmt.setLong(3,sizestar_id);
                stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
                stmt.setDate(5, java.sql.Date.valueOf(LocalDate.now()));
            }
            if (filterOnDescription) {
                stmt.setString(inCustomerID > 0 ? 6 : 2, inDescription + "%");
            }
            rs = stmt.executeQuery();
            all = new ArrayList<BundleProduct>();
            while (rs.next()){
                BundleProduct prod = new BundleProduct(rs.getLong(1));
                prod.setCode(rs.getString(2));
                prod.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(8)));

                ProductSize size = new ProductSize(rs.getLong(3));
                size.setCode(rs.getString(4));

                ProductFinishingMethod fin = new ProductFinishingMethod(rs.getLong(5));
                fin.setCode(rs.getString(6));
                fin.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(9)));

                size.setPackingAmount(rs.getLong(7));
                prod.setPack("Y".equals(rs.getString(10)));
                prod.setShortDescription(rs.getString(11));
                // A custom bundle size replaces the size's packing amount only when it is above 1.
                // A NULL column reads as 0, so the size's own packing amount is kept in that case.
                if (inCustomerID > 0){
                    if (rs.getLong(12) > 1){
                        size.setPackingAmount(rs.getLong(12));
                    }
                }
                prod.addProductSize(size);
                prod.addProductFinishingMethod(fin);
                // With unique set, duplicates are judged through contains and therefore by
                // BundleProduct's equality. The first row in sort order wins.
                if (!unique || (unique && !all.contains(prod))){
                    if(!all.add(prod)){
                        return all;
                    }
                }
            }
        } catch (SQLException e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }
}
