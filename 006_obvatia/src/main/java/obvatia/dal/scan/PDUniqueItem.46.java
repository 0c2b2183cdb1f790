package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.wof.UniqueItemValidationDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.wof.response.WorkOrderFulfillmentModificationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * Copy modifications from WEARERINVENTORYMODIFICATION to UNIQUEITEMMODIFICATION.
     *
     * @param uniqueItemID    Unique item whose modifications are to be updated for the nonpool
     * @param wearerInventoryID Wearer inventory with smartbarcode
     */
    public void insertModificationsFromNonUniqueItemForSmartBarcode(long uniqueItemID, long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtInsert = null;
        ResultSet rs = null;
        try {
            String sqlSelectStatement =
                    "select WIM.MODIFICATION_ID, WIM.SEQUENCENUMBER " +
                            "     from WEARERINVENTORYMODIFICATION WIM " +
                            "    where WIM.WEARERINVENTORY_ID = ?";
            String sqlInsertStatement =
                    "insert into UNIQUEITEMMODIFICATION " +
                            "  (UNIQUEITEM_ID, " +
                            "   MODIFICATION_ID, " +
                            "   SEQUENCENUMBER, " +
                            "   SYSTEMUSER_ID, " +
                            "   timestamp) " +
                            "   values " +
                            "  (?, ?, ?, ?, ?)";

            stmt = con.prepareStatement(sqlSelectStatement);
            int index = 1;
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();

            stmtInsert = con.prepareStatement(sqlInsertStatement);
            // Each modification row of the wearer inventory becomes one UNIQUEITEMMODIFICATION row
            // with the same modification ID and sequence number. No source rows means nothing is
            // inserted.
            while (rs.next()) {
                index = 1;
                stmtInsert.setLong(index++, uniqueItemID);
                stmtInsert.setLong(index++, rs.getLong(1));
                // The sequence number is read as a short and widened to long for the insert.
                // Values outside the short range would not survive the read.
                stmtInsert.setLong(index++, rs.getShort(2));
                stmtInsert.setLong(index++, getSysUserID());
                // LocalDateTime.now() is evaluated per row, so rows inserted in one call can carry
                // slightly different timestamps.
                stmtInsert.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmtInsert.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            // The insert statement is closed separately because it is not covered by the rs/stmt
            // pair above.
            DbUtils.close(stmtInsert);
        }
    }

    /**
     * Does the selected unique item actually have a related work order replacement?
     *
     * @param uniqueItemID ID of the unique item
     * @return true or false
     */
    public boolean existsWorkOrderReplacementForUniqueItem(long uniqueItemID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement =
                    "select UI.REPLACEMENTWORKORDER_ID " +
                            "  from UNIQUEITEM UI " +
                            " where UI.UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            // A NULL REPLACEMENTWORKORDER_ID is read as 0 and gives false. An unknown unique item
            // also gives false.
            if (rs.next()) {
                result = rs.getLong(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * get number of flagged articles for a wearerinventory ID
     *
     * @param wearerInventoryID the requested wearerinventory ID
     * @param flag              flag ID, only 7 or 4 are counted
     * @return number of flagged articles for the wearerinventory ID
     */
    public int getNumberOfFlaggedUniqueItems(long wearerInventoryID, int flag) throws ServerArchipelException {
        // Any flag other than 7 or 4 returns 0 without querying the database.
        if (!(flag == 7 || flag == 4)) return 0;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int nrOfItems = 0;

        try {
            // count(distinct) keeps an item that carries the same flag more than once from being
            // counted twice. Items charged for loss are excluded.
            String sqlStatement = "select count(distinct UINP.UNIQUEITEM_ID) " +
                    "  from UNIQUEITEMNONPOOL UINP " +
                    "  join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                    "  join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                    " where UIF.FLAG_ID = ? " +
                    "   and UINP.WEARERINVENTORY_ID = ?" +
                    "   and UINP.CHARGEDFORLOSS = 'N'";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, flag);
            stmt.setLong(idx, wearerInventoryID);
            rs = stmt.executeQuery();

            if (rs.next())
                nrOfItems = rs.getInt(1);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nrOfItems;
    }

    /**
     * get a UniqueItem by primary ID or secondary ID code. Depending on the DatabaseSetting: the BUSinessUnit of the UniqueItem is checked
     * or not. When a SecondaryID is used, the related PrimaryID should be shown while showing the lines from the issue or wof.
     *
     * @param idCode the IDCode as a string
     * @return the DTO with attributes for the UniqueItem
     */
    public UniqueItemValidationDTO getUniqueItemByIDCodeForIssue(String idCode) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemValidationDTO uniqueitem = new UniqueItemValidationDTO();

        // These flags are read once, before the SQL is built. Both query strings and both bindings
        // depend on the same combination.
        boolean isOverAllUniqueGarmentID =  databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        long businessUnitID = getSession().getCurrentBusinessUnit().getID();

        String selectString = "select A.UNIQUEITEM_ID, A.POOLITEM ";

        // With the CENTRALSTOCK module the business unit ID is not passed in the query,
        // so that items of other business units can be found as well.
        String sqlForPrimaryID =
                selectString +
                        ", B.SECONDARYID\n" +
                        " from UNIQUEITEM A left outer join SECONDARYUNIQUEITEM B on A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" +
                        "  where A.PRIMARYID = ? " +
                        " and A.POOLITEM <> 3" +
                        (!isOverAllUniqueGarmentID && !systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK) ? " and A.BUSINESSUNIT_ID = ? " : "");

        String sqlForSecondaryID =
                selectString +
                        ", A.PRIMARYID " +
                        " from UNIQUEITEM A join SECONDARYUNIQUEITEM B on B.UNIQUEITEM_ID = A.UNIQUEITEM_ID\n" +
                        "  where B.SECONDARYID = ? " +
                        " and A.POOLITEM <> 3" +
                        (!isOverAllUniqueGarmentID && !systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK) ? " and B.BUSINESSUNIT_ID = ? " : "");
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(sqlForPrimaryID);
            int index = 1;
            stmt.setString(index++, idCode);
            // The business unit parameter is bound only under the same condition that appended
            // "BUSINESSUNIT_ID = ?" to the SQL. Both checks must stay identical, or the parameter
            // count will not match the placeholders.
            if (!isOverAllUniqueGarmentID && !systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)){
                stmt.setLong(index, businessUnitID);
            }
            rs = stmt.executeQuery();
            boolean isPrimaryFound = rs.next();

            // When no item carries this code as its primary ID, the same code is tried as a
            // secondary ID. The first result set and statement are closed before the second query
            // is prepared, so only one pair is open when the finally block runs.
            if (!isPrimaryFound) {
                DbUtils.close(rs, stmt);
                stmt = conn.prepareStatement(sqlForSecondaryID);
                index = 1;
                stmt.setString(index++, idCode);
                // This repeats the condition used when building sqlForSecondaryID. Here the
                // business unit is checked on SECONDARYUNIQUEITEM, not on UNIQUEITEM.
                if (!isOverAllUniqueGarmentID && !systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK)){
                    stmt.setLong(index, businessUnitID);
                }
                rs = stmt.executeQuery();
            }

            // Short-circuit order matters here. When the primary lookup hit, the cursor is already
            // on its row and must not be advanced. Otherwise rs belongs to the secondary query and
            // still needs its first next().
            if (isPrimaryFound || rs.next()) {
                index = 1;
                uniqueitem.setPrimary(isPrimaryFound);
                uniqueitem.setUniqueItemID(rs.getLong(index++));
                uniqueitem.setPoolItem(rs.getInt(index++));
                // The third selected column changes meaning with the query used. After a primary
                // hit it is B.SECONDARYID, which is null when no secondary row exists. After a
                // secondary hit it is A.PRIMARYID.
                if (isPrimaryFound) {
                    uniqueitem.setPrimaryCode(idCode);
                    uniqueitem.setSecondaryCode(rs.getString(index));
                } else {
                    uniqueitem.setPrimaryCode(rs.getString(index));
                    uniqueitem.setSecondaryCode(idCode);
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, false);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // When neither lookup matches, the DTO is returned as constructed, with no ID or codes
        // set. Callers therefore get an empty DTO, never null.
        return uniqueitem;
    }

    /**
     * Get all registered modifications for the UniqueItem
     *
     * @param uniqueItemID ID of the unique item
     * @return a DTO list of modifications for the unique item
     */
    public List<WorkOrderFulfillmentModificationDTO> getAllModificationsForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderFulfillmentModificationDTO> uniqueItemModificationList = new ArrayList<>();

        try {
            con = Transaction.getConnection();
            String sqlStatement = " select UIM.MODIFICATION_ID,\n" +
                    "       NVL((" + getCFsDescriptionSubSelect("M.MODIFICATION_ID", "MODIFICATION") + "), M.CODE),\n" +
                    "       UIM.SEQUENCENUMBER\n" +
                    "  from UNIQUEITEMMODIFICATION UIM\n" +
                    "  join MODIFICATION M\n" +
                    "    on M.MODIFICATION_ID = UIM.MODIFICATION_ID\n" +
                    " where UIM.UNIQUEITEM_ID = ?\n" +
                    " order by UIM.SEQUENCENUMBER";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The language ID is bound first because the description sub-select comes before the
            // WHERE clause and takes the first parameter. The unique item ID is the second. If the
            // NVL translation is missing, the modification code is used instead.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, uniqueItemID);

            rs = stmt.executeQuery();
            // Rows arrive ordered by SEQUENCENUMBER, so the list keeps that order. An item without
            // modifications yields an empty list.
            while (rs.next()) {
                index = 1;
                WorkOrderFulfillmentModificationDTO modification = new WorkOrderFulfillmentModificationDTO();
                modification.setModificationID(rs.getLong(index++));
                modification.setModificationDescription(rs.getString(index++));
                modification.setSequenceNumber(rs.getShort(index));
                uniqueItemModificationList.add(modification);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemModificationList;
    }

    /**
     * Returns a unique item for a specified id code
     *
     * @param scannedIDCode primary / secondary id code
     * @return UniqueItem. null if not found
     */
    public UniqueItem getUniqueItemForPAL(String scannedIDCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" +
                    "       UI.PRIMARYID,\r\n" +
                    "       UI.RELATEDCUSTOMER_ID,\r\n" +
                    "       UI.PRODUCT_ID,\r\n" +
                    "       UI.SIZEDEFINITION_ID,\r\n" +
                    "       UI.STAY_ID,\r\n" +
                    "       UI.PREVSTAY_ID,\r\n" +
                    "       UI.STATUS_ID,\r\n" +
                    "       UI.CUSTOMEROWNED,\r\n" +
                    "       UI.POOLITEM,\r\n" +
                    "       UIFI.FIRSTISSUEDATE,\r\n" +
                    "       UIFI.QUALITYGRADE_ID\r\n" +
                    "  from UNIQUEITEM UI\r\n" +
                    "  left outer join SECONDARYUNIQUEITEM SUI\r\n" +
                    "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    "  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" +
                    "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    " where UI.PRIMARYID = ?\r\n" +
                    "    or SUI.SECONDARYID = ?";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(index++, scannedIDCode);
            stmt.setString(index, scannedIDCode);

            rs = stmt.executeQuery();
            // Several rows can match the OR on primary and secondary ID. Only the first is used,
            // and null is returned when nothing matches.
            if (!rs.next())
                return null;

            return retrieveUniqueItemFromResultSet(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after the exception handler returns without throwing.
        return null;
    }

    /**
     * This method retrieve a UniqueItem object (including a fixed info object) from a ResultSet
     *
     * @param rs result set positioned on the row to read
     * @return UniqueItem object
     */
    private UniqueItem retrieveUniqueItemFromResultSet(ResultSet rs) throws SQLException {
        // Columns are read by position. Every query passed in must select these twelve columns in
        // exactly this order, as getUniqueItemForPAL and getAllUniqueItemsForMatCarryUnit do.
        int index = 1;
        // The item is always built as a UniqueItemPool, whatever the POOLITEM column holds.
        UniqueItem uniqueItem = new UniqueItemPool(rs.getLong(index++));
        uniqueItem.setPrimaryID(rs.getString(index++));
        uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
        uniqueItem.setProduct(new Product(rs.getLong(index++)));
        uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        uniqueItem.setStay(new Stay(rs.getLong(index++)));
        // wasNull distinguishes a NULL PREVSTAY_ID from a stored 0, because getLong returns 0 for
        // both. A null column leaves the previous stay unset.
        long id = rs.getLong(index++);
        if (!rs.wasNull())
            uniqueItem.setPrevStay(new Stay(id));
        uniqueItem.setStatus(new Status(rs.getLong(index++)));
        uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
        uniqueItem.setPoolItem(rs.getInt(index++));
        // A fixed info object is always attached, even when the outer join found no
        // UNIQUEITEMFIXEDINFO row. In that case the first issue date stays null and no quality
        // grade is set.
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
        id = rs.getLong(index);
        if (!rs.wasNull())
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));

        return uniqueItem;
    }

    /**
     * Returns a list of unique items for a given mat carry unit id
     *
     * @param matCarryUnitID mat-carry-unit id
     * @return list of UniqueItem
     */
    public List<UniqueItem> getAllUniqueItemsForMatCarryUnit(long matCarryUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<UniqueItem> uniqueItems = new ArrayList<>();

        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" +
                    "       UI.PRIMARYID,\r\n" +
                    "       UI.RELATEDCUSTOMER_ID,\r\n" +
                    "       UI.PRODUCT_ID,\r\n" +
                    "       UI.SIZEDEFINITION_ID,\r\n" +
                    "       UI.STAY_ID,\r\n" +
                    "       UI.PREVSTAY_ID,\r\n" +
                    "       UI.STATUS_ID,\r\n" +
                    "       UI.CUSTOMEROWNED,\r\n" +
                    "       UI.POOLITEM,\r\n" +
                    "       UIFI.FIRSTISSUEDATE,\r\n" +
                    "       UIFI.QUALITYGRADE_ID\r\n" +
                    "  from UNIQUEITEM UI\r\n" +
                    "  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" +
                    "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    "  join MATCARRYUNITCONTENTS MCUC\r\n" +
                    "    on (UI.UNIQUEITEM_ID = MCUC.UNIQUEITEM_LINK_ID and\r\n" +
                    "       MCUC.CONTAINER_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, matCarryUnitID);

            rs = stmt.executeQuery();
            // Each row is mapped with the same positional reader. The join on CONTAINER_ID limits
            // the rows to the contents of this carry unit, and an empty unit returns an empty
            // list.
            while (rs.next()) {
                uniqueItems.add(retrieveUniqueItemFromResultSet(rs));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }

    /**
     * Returns an unique item for a specified id code specificcaly for PAL Scan Info
     * This method just fills some other values besides normal uniq item data
     *
     * @param scannedIDCode primary / secondary id code
     * @return UniqueItem. null if not found
     */
    public UniqueItem getUniqueItemForPALScanInfo(String scannedIDCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID,\r\n" +
                    "       UI.PRIMARYID,\r\n" +
                    "       UI.RELATEDCUSTOMER_ID,\r\n" +
                    "       UI.PRODUCT_ID,\r\n" +
                    "       UI.SIZEDEFINITION_ID,\r\n" +
                    "       UI.STAY_ID,\r\n" +
                    "       UI.PREVSTAY_ID,\r\n" +
                    "       UI.STATUS_ID,\r\n" +
                    "       UI.CUSTOMEROWNED,\r\n" +
                    "       UI.POOLITEM,\r\n" +
                    "       UIFI.FIRSTISSUEDATE,\r\n" +
                    "       UIFI.QUALITYGRADE_ID,\r\n" +
                    "       P.CODE,\r\n" +
                    "       PD.DESCRIPTION,\r\n" +
                    "       SD.CODE,\r\n" +
                    "       QGD.DESCRIPTION\r\n" +
                    "  from UNIQUEITEM UI\r\n" +
                    "  left outer join SECONDARYUNIQUEITEM SUI\r\n" +
                    "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    "  left outer join UNIQUEITEMFIXEDINFO UIFI\r\n" +
                    "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    "  left outer join QUALITYGRADE_DESC QGD\r\n" +
                    "    on (QGD.QUALITYGRADE_ID = UIFI.QUALITYGRADE_ID and QGD.LANGUAGE_ID = ?)\r\n" +
                    "  join SIZEDEFINITION SD\r\n" +
                    "    on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\r\n" +
                    "  join PRODUCT P\r\n" +
                    "    on P.PRODUCT_ID = UI.PRODUCT_ID\r\n" +
                    "  left outer join PRODUCT_DESC PD\r\n" +
                    "    on (PD.PRODUCT_ID = UI.PRODUCT_ID and PD.LANGUAGE_ID = ?)\r\n" +
                    " where UI.PRIMARYID = ?\r\n" +
                    "    or SUI.SECONDARYID = ?";


            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders in the SQL text: the QGD language first, then
            // the PD language, then the code twice, once for the primary ID and once for the
            // secondary ID.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setString(index++, scannedIDCode);
            stmt.setString(index, scannedIDCode);

            rs = stmt.executeQuery();
            // The OR on primary and secondary ID can match more than one row. Only the first row
            // is mapped and the rest are ignored. No rows means null.
            if (!rs.next())
                return null;

            return retrieveUniqueItemScanInfoFromResultSet(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * This method retrieve a UniqueItem object for Scan Info from a ResultSet
     *
     * @param rs result set positioned on the row to read
     * @return UniqueItem object
     */
    private UniqueItem retrieveUniqueItemScanInfoFromResultSet(ResultSet rs) throws SQLException {
        int index = 1;
        // This mirrors retrieveUniqueItemFromResultSet for the first twelve columns. It then reads
        // four more, as selected by getUniqueItemForPALScanInfo, and builds a UniqueItemNonPool
        // instead.
        UniqueItem uniqueItem = new UniqueItemNonPool(rs.getLong(index++));
        uniqueItem.setPrimaryID(rs.getString(index++));
        uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
        uniqueItem.setProduct(new Product(rs.getLong(index++)));
        uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        uniqueItem.setStay(new Stay(rs.getLong(index++)));
        long id = rs.getLong(index++);
        if (!rs.wasNull())
            uniqueItem.setPrevStay(new Stay(id));
        uniqueItem.setStatus(new Status(rs.getLong(index++)));
        uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
        uniqueItem.setPoolItem(rs.getInt(index++));
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
        id = rs.getLong(index++);
        if (!rs.wasNull())
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));

        uniqueItem.getProduct().setCode(rs.getString(index++));
        // PD is outer-joined on the session language, so the description is null when no
        // translation exists in that language.
        uniqueItem.getProduct().setDescription(rs.getString(index++));
        uniqueItem.getSizeDefinition().setCode(rs.getString(index++));
        // The quality grade description is read only when a grade ID was present. Otherwise column
        // 16 is skipped. It is the last column, so index is not advanced after it.
        if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null)
            uniqueItem.getUniqueItemFixedInfo().getQualityGrade().setDescription(rs.getString(index));

        return uniqueItem;
    }

    /**
     * Try to find the unique item by id code
     *
     * @param idCode primary / secondary id code
     * @param plantID plant whose business units are searched
     * @param routeControlBulkPackingID route control bulk packing the item must match
     * @return UniqueItem with ID and related customer, null if not found
     */
    public UniqueItem getUniqueItemByCodeForPlant(String idCode, long plantID, long routeControlBulkPackingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem uniqueItem = null;

        int index = 1;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID, UI.RELATEDCUSTOMER_ID\r\n" +
                    "  from UNIQUEITEM UI\r\n" +
                    "  join BUSINESSUNIT BU\r\n" +
                    "    on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID\r\n" +
                    "  join ROUTECONTROLBULKPACKING RCBP\r\n" +
                    "    on (UI.PRODUCT_ID = RCBP.PRODUCT_LINK_ID and\r\n" +
                    "       UI.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID\r\n" +
                    (systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYPICKUPSCANCHECKFM")
                            ? "       and UI.FINISHINGMETHOD_ID = RCBP.FINISHINGMETHOD_ID)\r\n" : ")") +
                    "  left outer join SECONDARYUNIQUEITEM SUI\r\n" +
                    "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    " where (UI.PRIMARYID = ?\r\n" +
                    "    or SUI.SECONDARYID = ?)\r\n" +
                    "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\r\n" +
                    "   and UI.BUSINESSUNIT_ID in\r\n" +
                    "       (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            // Bind order is: the code for the primary ID, the code for the secondary ID, the bulk
            // packing ID, then the plant ID.
            stmt.setString(index++, idCode);
            stmt.setString(index++, idCode);
            stmt.setLong(index++, routeControlBulkPackingID);
            stmt.setLong(index, plantID);

            rs = stmt.executeQuery();
            // Only the first matching row is used. The result carries just the ID and the related
            // customer, and is null when nothing matches.
            if (rs.next()) {
                index = 1;
                uniqueItem = new UniqueItemPool(rs.getLong(index++));
                uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItem;
    }

}
