package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void storeAllModificationsUpdateStock(UniqueItem uniqueitem, List allModifications,
                                                 long noOfExistingModifications)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtAdjustSQ = null;
        int idx;

        // Placeholders are bound by position: two deltas, user, timestamp, product, size,
        // stockroom, customer-owned flag, grade, an optional customer id, then the location. Any
        // change to the text here or to the clauses appended below must keep every binding block
        // in step.
        String STOCK_QUANTITY = "update stockquantity set qtyunique = qtyunique + ?,  qtyuniquewithmodifications = qtyuniquewithmodifications + ?, systemuser_id = ?, timestamp = ?  where stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n  from stockreservationpergrade srpg, stockdefinitionperitem sdi\n where srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n   and sdi.product_id = ?\n   and sdi.sizedefinition_id = ?\n   and sdi.stockroom_id = ?\n   and sdi.customerowned = ?\n   and srpg.qualitygrade_id = ? ";

        try {
            //customer
            if (uniqueitem.getRelatedCustomer() != null) {
                // A customer placeholder is added only for a related customer, so the location
                // index moves from 10 to 11. The binding blocks skip the customer value under the
                // same condition.
                STOCK_QUANTITY += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                // Without a related customer, rows with a null or zero customer id are matched, so
                // customer-specific stock rows are never adjusted for such an item.
                STOCK_QUANTITY += " and nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            // Closes the subselect. It must return at most one reservation row, or the "="
            // comparison fails at run time.
            STOCK_QUANTITY += ") and stockroomlocation_id = ? ";

            stmtAdjustSQ = con.prepareStatement(STOCK_QUANTITY);

            // Existing modifications mean the item is currently counted in
            // qtyuniquewithmodifications rather than in qtyunique.
            boolean qtyReflectedOnWithModifications = false;
            if (noOfExistingModifications > 0) {
                qtyReflectedOnWithModifications = true;
            }

            // The item belongs in the "with modifications" bucket as soon as one new modification
            // is not stock with standard size. Modifications that all keep the standard size leave
            // it in the plain bucket.
            boolean qtyShoulReflectOnWithModifications = false;
            if (allModifications != null) {
                for (Object modification : allModifications) {
                    UniqueItemModification um = (UniqueItemModification) modification;
                    if (!um.isStockWithStandardSize()) {
                        qtyShoulReflectOnWithModifications = true;
                        break;
                    }
                }
            }

            // All modifications were removed. An item counted with modifications goes back, for
            // example qtyunique +1 and qtyuniquewithmodifications -1. Without a location or grade,
            // no stock row can be addressed, so nothing is adjusted.
            if (allModifications == null || allModifications.size() < 1) {
                if (qtyReflectedOnWithModifications &&
                        uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null && uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {

                    idx = 1;
                    stmtAdjustSQ.setLong(idx++, 1);
                    stmtAdjustSQ.setLong(idx++, -1);
                    stmtAdjustSQ.setLong(idx++, this.getSession().getSysUserProfile().getID());
                    stmtAdjustSQ.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                    stmtAdjustSQ.setLong(idx++, uniqueitem.getProduct().getID());
                    stmtAdjustSQ.setLong(idx++, uniqueitem.getSizeDefinition().getID());
                    stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                    stmtAdjustSQ.setString(idx++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                    stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
                    // customer
                    if (uniqueitem.getRelatedCustomer() != null) {
                        stmtAdjustSQ.setLong(idx++, (uniqueitem.getRelatedCustomer().getID()));
                    }
                    //location
                    stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());

                    stmtAdjustSQ.executeUpdate();
                }
            } else {
                // Both the stock room location and the quality grade are dereferenced when
                // binding, so a missing one skips the adjustment entirely.
                if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null && uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {

                    // we have to adjust stockquantities, as we have added or removed modifications !!
                    if (qtyShoulReflectOnWithModifications && !qtyReflectedOnWithModifications) {

                        idx = 1;
                        stmtAdjustSQ.setLong(idx++, -1);
                        stmtAdjustSQ.setLong(idx++, 1);
                        stmtAdjustSQ.setLong(idx++, this.getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(idx++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
                        // customer
                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(idx++, (uniqueitem.getRelatedCustomer().getID()));
                        }
                        //location
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());

                        stmtAdjustSQ.executeUpdate();
                    }

                    // This is the reverse move. The remaining modifications all keep the standard
                    // size, but the item was counted with modifications, so qtyunique +1 and
                    // qtyuniquewithmodifications -1.
                    if (!qtyShoulReflectOnWithModifications && qtyReflectedOnWithModifications) {

                        idx = 1;
                        stmtAdjustSQ.setLong(idx++, 1);
                        stmtAdjustSQ.setLong(idx++, -1);
                        stmtAdjustSQ.setLong(idx++, this.getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(idx++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
                        // customer
                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(idx++, (uniqueitem.getRelatedCustomer().getID()));
                        }
                        //location
                        stmtAdjustSQ.setLong(idx++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());

                        stmtAdjustSQ.executeUpdate();
                    }
                }
            }

        } catch (Exception sqle) {
            // Every failure, including a null pointer from a missing product or size, is passed to
            // the handler rather than thrown directly. Whether the caller sees an exception
            // depends on that handler.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // Only the statement is closed. The connection belongs to the transaction and stays
            // open.
            try {
                if (stmtAdjustSQ != null) {
                    stmtAdjustSQ.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the item's modification rows: all existing rows are deleted first, then the current
     * list is inserted. An empty or null list therefore leaves the item with no modification rows.
     */
    public void storeAllModifications(UniqueItem uniqueitem) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();

        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;
        try {
            stmtCreate = con.prepareStatement("insert into UNIQUEITEMMODIFICATION (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
            stmtRemove = con.prepareStatement("delete from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?");
            stmtRemove.setLong(1, uniqueitem.getID());
            stmtRemove.executeUpdate();

            if (uniqueitem.getAllUniqueItemModifications() != null && uniqueitem.getAllUniqueItemModifications().size() >= 1) {
                UniqueItemModification uim;
                for (Iterator it = uniqueitem.getAllUniqueItemModifications().iterator(); it.hasNext(); ) {
                    uim = (UniqueItemModification) it.next();
                    // Null entries and entries with id -1 are skipped, so they are dropped from
                    // storage by the delete above.
                    if (uim != null && uim.getID() != -1) {
                        stmtCreate.setLong(1, uniqueitem.getID());
                        stmtCreate.setLong(2, uim.getID());
                        stmtCreate.setShort(3, uim.getSequenceNumber());
                        stmtCreate.setLong(4, sysUserID);
                        // Each row gets its own current time, so rows written in one call can
                        // differ slightly in timestamp.
                        stmtCreate.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));

                        stmtCreate.executeUpdate();
                    }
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
            } catch (Exception e) {
            }
        }
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, false);
    }

    /**
     * searches for a BU containing a certain unique id
     *
     * @param IDCode the primary or secondary unique id to look for
     * @return a bu id, 0 if more than one BU is found, or -1 if no BU is found
     */
    public long getUniqueItemBUByIDCode(String IDCode) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The same code can appear as a primary id and as a secondary id. DISTINCT on the (code,
        // BU) pair leaves one row per business unit, so two rows always mean two different BUs.
        String strSQL = "SELECT DISTINCT K.A, K.B FROM \n" +
                "(\n" +
                "SELECT t1.primaryid as A, t1.businessunit_id as B\n" +
                "FROM uniqueitem t1\n" +
                "WHERE t1.primaryid=?\n" +
                "\n" +
                "UNION ALL\n" +
                "\n" +
                "SELECT t2.secondaryid as A, t2.businessunit_id as B\n" +
                "FROM secondaryuniqueitem t2\n" +
                "WHERE t2.secondaryid=?\n" +
                ") K";
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(strSQL);
            stmt.setString(1, IDCode);
            stmt.setString(2, IDCode);

            rs = stmt.executeQuery();

            // Only the first two rows are read. One row gives its BU, a second row gives 0, and no
            // row gives -1.
            if (rs.next()) {
                long buID = rs.getLong(2);
                if (rs.next()) {
                    return 0;
                } else {
                    return buID;
                }
            } else {
                return -1;
            }

        } catch (SQLException e) {
            // SQL errors are logged and reported as -1, the same result as "not found".
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, false);
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag,
                                            boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false);
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag,
                                            boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, false);
    }

    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag,
                                                        boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode,
                checkForORBU, -1L);
    }

    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag,
                                                        boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode,
                                                        boolean checkForORBU, long pnCustomerID) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU,
                pnCustomerID, false, null);

    }

    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag,
                                                        boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode,
                                                        boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess,
                                                        Plant plantProcessForIndaut) throws ServerArchipelException {

        String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
        // Set to the current BU id only when the current plant is an internal processing BU.
        // Otherwise -1 is passed on.
        long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1L;
        boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
        // The search is limited to the current BU unless an overall unique garment id is requested
        // or the central stock module is active.
        boolean checkForCurrentBU = true;
        if (isOverAllUniqueGarmentID || hasCentralStock)
            checkForCurrentBU = false;

        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode,
                checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut,
                internalBusinessUnitID, hasCentralStock, checkForCurrentBU);
    }

    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag,
                                                        boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode,
                                                        boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess,
                                                        Plant plantProcessForIndaut, long internalBusinessUnitID,
                                                        boolean hasCentralStock, boolean checkForCurrentBU) throws ServerArchipelException {

        // This overload passes true for allowUniqueItemsInStock and checkOnlyForItemsInCirculation
        // and false for checkOnlyORPack.
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode,
                checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut,
                internalBusinessUnitID, hasCentralStock, checkForCurrentBU,
                true, true, false);
    }

    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag,
                                                        boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode,
                                                        boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess,
                                                        Plant plantProcessForIndaut, long internalBusinessUnitID,
                                                        boolean hasCentralStock, boolean checkForCurrentBU,
                                                        boolean allowUniqueItemsInStock, boolean checkOnlyForItemsInCirculation,
                                                        boolean checkOnlyORPack) throws ServerArchipelException {
        // This overload passes -1 as the scan type.
        return this.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode,
                checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut, internalBusinessUnitID,
                hasCentralStock, checkForCurrentBU, allowUniqueItemsInStock, checkOnlyForItemsInCirculation,
                checkOnlyORPack, -1);
    }

    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag,
                                                        boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode,
                                                        boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess,
                                                        Plant plantProcessForIndaut, int scanType) throws ServerArchipelException {

        // This computes the same derived BU, central stock and current-BU flags as the overload
        // without a scan type, but forwards the given scanType instead of -1.
        String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
        long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1L;
        boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
        boolean checkForCurrentBU = true;
        if (isOverAllUniqueGarmentID || hasCentralStock)
            checkForCurrentBU = false;

        return this.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode,
                checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut, internalBusinessUnitID,
                hasCentralStock, checkForCurrentBU, true, true, false, scanType);
    }

}
