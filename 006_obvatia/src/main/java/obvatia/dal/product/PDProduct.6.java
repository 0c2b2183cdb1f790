package obvatia.dal.product;

import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        Object cacheKey = null;
        boolean isCachedTransaction = false;
        try {
            isCachedTransaction = Transaction.isCaching();
            /* See if it was cached */
            if (isCachedTransaction) {
                // The key combines the element class and product ID, so lists for different
                // products never share an entry in cache 4.
                cacheKey = "#" + ProductModificationGroup.class + "#" + productID + "#";
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                    return (ArrayList) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        try {
            stmtLoadAll = con.prepareStatement(
                    "select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP " + " from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER");
            stmtLoadAll.setLong(1, productID);
            rs = stmtLoadAll.executeQuery();

            ArrayList<ProductModificationGroup> productModifGroups = new ArrayList<>();
            ProductModificationGroup pmg = new ProductModificationGroup(-1L);
            while (rs.next()) {
                // The sequence is read before the detail lookup and applied afterwards, so copying
                // details onto pmg cannot leave it with another sequence number.
                short realSequence = rs.getShort(3);
                pmg = new ProductModificationGroup(rs.getLong(2));
                pmg.setProductID(productID);
                try {
                    // With details, fields come from the application server cache; without them,
                    // only the generic info for ModificationGroup is loaded.
                    if (loadDetails) {
                        ModificationGroup mg = this.appServerCache.getModificationGroup(pmg.getID());
                        // A group missing from the application server cache is still returned,
                        // just without modifications, code or repair types.
                        if (mg != null) {
                            pmg.setModifications(mg.getModifications());
                            pmg.setCode(mg.getCode());
                            pmg.setRepairType(mg.getRepairType());
                            pmg.setRepairTypeCOG(mg.getRepairTypeCOG());
                            pmg.setUnconfirmedFlag(mg.getUnconfirmedFlag());
                        }
                    } else {
                        this.genericLoadInfo(pmg, ModificationGroup.class);
                    }
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
                pmg.setSequenceNumber(realSequence);
                pmg.setSystemUserID(rs.getLong(4));
                pmg.setTimestamp(rs.getTimestamp(5));
                productModifGroups.add(pmg);
            }

            // The cache write is gated on the last row's product ID; when no rows were read, pmg
            // is still the -1 placeholder, so an empty result is never cached and the next call
            // queries again.
            addProductModificationGroupToCache(cacheKey, isCachedTransaction, productModifGroups, pmg);
            return productModifGroups;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handleWithLogOnly(sqle, "");
            }
        }
    }

    private void addProductModificationGroupToCache(Object cacheKey, boolean isCachedTransaction, ArrayList<ProductModificationGroup> productModifGroups, ProductModificationGroup pmg) {
        try {
            // A non-positive product ID means the list came from no real row, which keeps empty
            // results out of the cache.
            if (isCachedTransaction && pmg.getProductID() > 0) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, productModifGroups);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
    }

    /**
     * Replaces the product's whole set of groups: existing rows are deleted, then each entry is
     * inserted in list order.
     */
    public void storeAllModificationGroups(long productID, ArrayList allModificationGroups) throws ServerArchipelException {
        // A null or empty list returns before the delete, so it cannot be used to clear a
        // product's groups.
        if (allModificationGroups == null || allModificationGroups.size() < 1) {
            return;
        }
        // One timestamp and user ID are taken up front, so every row inserted in this call carries
        // the same values.
        java.sql.Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;

        try {
            stmtCreate = con.prepareStatement(
                    "insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) " + " values (?, ?, ?, ?, ?)");
            stmtRemove = con.prepareStatement("delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?");
            stmtRemove.setLong(1, productID);
            stmtRemove.executeUpdate();
            Iterator it = allModificationGroups.iterator();
            while (it.hasNext()) {
                ProductModificationGroup pmg = (ProductModificationGroup) it.next();
                // Null entries are skipped rather than inserted.
                if (pmg != null) {
                    stmtCreate.setLong(1, productID);
                    stmtCreate.setLong(2, pmg.getID());
                    stmtCreate.setShort(3, pmg.getSequenceNumber());
                    stmtCreate.setLong(4, sysUserID);
                    stmtCreate.setTimestamp(5, sysDate);

                    stmtCreate.executeUpdate();
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

}
