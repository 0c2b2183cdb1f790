package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fills the given item in place from one row; when no row matches, uni is left unchanged. The
     * inner joins require the employment, wearer, customer, product, size and fixed info rows all
     * to exist.
     */
    public void loadRagInBatchUniqueItem(UniqueItemNonPool uni) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;

        try {
            // The select list order is the order the idx++ reads below depend on; inserting a
            // column means adjusting every later read.
            String sqlStatement = "select ui.PRIMARYID, " +
                    "      we.WEAREREMPLOYMENT_ID, " +
                    "      w.WEARER_ID, " +
                    "      w.WEARERNUMBER, " +
                    "      w.FULLNAME, " +
                    "      c.CUSTOMER_ID, " +
                    "      c.CUSTOMERNUMBER, " +
                    "      c.NAME, " +
                    "      p.PRODUCT_ID, " +
                    "      p.CODE," + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID())) + ", " +
                    "       sd.SIZEDEFINITION_ID, " +
                    "      sd.CODE, " +
                    "      ui.STATUS_ID, " +
                    "      ui.PREVSTATUS_ID, " +
                    "      ui.STAY_ID, " +
                    "      ui.PREVSTAY_ID, " +
                    "      uifi.ENDDATEFULLRENT " +
                    " from UNIQUEITEM ui " +
                    " join UNIQUEITEMNONPOOL uinp on uinp.UNIQUEITEM_ID = ui.UNIQUEITEM_ID " +
                    " join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = uinp.WEAREREMPLOYMENT_ID " +
                    " join WEARER w on w.WEARER_ID = we.WEARER_ID " +
                    " join CUSTOMER c on c.CUSTOMER_ID = w.CUSTOMER_ID " +
                    " join PRODUCT p on p.PRODUCT_ID = ui.PRODUCT_ID " +
                    " join SIZEDEFINITION sd on sd.SIZEDEFINITION_ID = ui.SIZEDEFINITION_ID " +
                    " join UNIQUEITEMFIXEDINFO uifi on uifi.UNIQUEITEM_ID = ui.UNIQUEITEM_ID " +
                    "where ui.UNIQUEITEM_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx, uni.getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                // set uniqueItem data
                idx = 1;
                uni.setPrimaryID(rs.getString(idx++));

                // set wearer Employment data
                uni.getWearerEmployment().setID(rs.getLong(idx++));

                // set wearer data
                uni.getWearerEmployment().getWearer().setID(rs.getLong(idx++));
                uni.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                uni.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));

                // set customer data
                uni.getWearerEmployment().getWearer().getCustomer().setID(rs.getLong(idx++));
                uni.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(idx++));
                uni.getWearerEmployment().getWearer().getCustomer().setName(rs.getString(idx++));

                // set product data
                uni.setProduct(new Product(rs.getLong(idx++)));
                uni.getProduct().setCode(rs.getString(idx++));
                // Only the description in the session's current language is loaded, so the product
                // ends up with exactly one description.
                ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('X',
                        getSession().getCurrentLanguage(),
                        rs.getString(idx++)));
                uni.getProduct().setAllDescriptions(allDescriptions);

                // set size definition
                uni.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                uni.getSizeDefinition().setCode(rs.getString(idx++));

                // set status
                uni.setStatus(new Status(rs.getLong(idx++)));

                // set prev status
                long idPrevStatus = rs.getLong(idx++);
                // wasNull is needed because getLong returns 0 for SQL null; a null previous status
                // becomes a null reference rather than a Status with ID 0.
                if (rs.wasNull()) {
                    uni.setPrevStatus(null);
                } else {
                    uni.setPrevStatus(new Status(idPrevStatus));
                }

                // set stay
                uni.setStay(new Stay(rs.getLong(idx++)));

                // set prev stay
                long idPrevStay = rs.getLong(idx++);
                if (rs.wasNull()) {
                    uni.setPrevStay(null);
                } else {
                    uni.setPrevStay(new Stay(idPrevStay));
                }

                // set unique item fixed info
                uni.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                uni.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(idx++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    public UniqueItem getUniqueItemByIDCodeForRA(long wearerInventoryID, long stopID, String idCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem ui = null;
        int index = 1;

        try {
            // Only items in the processing business unit of the customer activity for the
            // inventory's product group are searched, where that customer is the one linked to the
            // stop.
            String sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
                    "  from UNIQUEITEM UI\r\n" +
                    "  left outer join SECONDARYUNIQUEITEM SUI\r\n" +
                    "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
                    " where UI.BUSINESSUNIT_ID =\r\n" +
                    "       (select CA.PROCESSBUSINESSUNIT_ID\r\n" +
                    "          from CUSTOMERACTIVITIES CA\r\n" +
                    "          join PRODUCTGROUP PG\r\n" +
                    "            on CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                    "          join PRODUCT P\r\n" +
                    "            on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" +
                    "          join WEARERINVENTORY WI\r\n" +
                    "            on WI.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                    "         where WI.WEARERINVENTORY_ID = ?\r\n" +
                    "           and CA.CUSTOMER_ID =\r\n" +
                    "               (select CUSTOMER_LINK_ID from STOP S where S.STOP_ID = ?))\r\n" +
                    "   and (UI.PRIMARYID = ? or SUI.SECONDARYID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, wearerInventoryID);
            stmt.setLong(index++, stopID);
            stmt.setString(index++, idCode);
            // The same idCode is bound twice, once for PRIMARYID and once for SECONDARYID, so an
            // item matches on either code.
            stmt.setString(index  , idCode);

            rs = stmt.executeQuery();
            // Only the first row is used; when several items match, which one is returned depends
            // on row order, which the query leaves unspecified. Null when nothing matches.
            if (rs.next()) {
                ui = new UniqueItemNonPool(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ui;
    }

    public List<DTOUniqueItemToBeProcessedRouteReturns> getUniqueItemsDTOForStatusUpdate(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItems = new ArrayList();
        int index;

        try {
            // ISSUEDATE is the latest issue date of the non-unique items of the same wearer
            // inventory, so every row of one inventory carries the same value.
            String sqlStatement = "select distinct (UI.UNIQUEITEM_ID), " +
                    "      UI.PRIMARYID, " +
                    "      UINF.REASONCODE_ID, " +
                    "      W.DATEINACTIVE, " +
                    "      WI.DATEINACTIVE, " +
                    "     (select max(NONUI.ISSUEDATE) " +
                    "        from NONUNIQUEITEM NONUI " +
                    "       where NONUI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID) as ISSUEDATE, " +
                    "      UI.REPLACEMENTWORKORDER_ID " +
                    " from UNIQUEITEM UI " +
                    " join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                    " join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID " +
                    " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
                    " join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
                    " join UNIQUEITEMFIXEDINFO UINF on UINF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                    "where UINP.WEARERINVENTORY_ID = ? " +
                    "  and UI.STATUS_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, wearerInventoryID);
            // Only items with UI status code "70" are returned.
            stmt.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOUniqueItemToBeProcessedRouteReturns dto = new DTOUniqueItemToBeProcessedRouteReturns();
                dto.setID(rs.getLong(index++));
                dto.setUniqueItemPrimaryID(rs.getString(index++));
                dto.setWearerInventoryID(wearerInventoryID);
                // getLong yields 0 for a null REASONCODE_ID, and the date getters yield null for
                // null columns.
                dto.setReasonCodeID(rs.getLong(index++));
                dto.setWearerEndDate(rs.getDate(index++));
                dto.setWearerInventoryEndDate(rs.getDate(index++));
                dto.setIssueDate(rs.getDate(index++));
                // -1 when no replacement work order is linked
                long idReplacementWorkOrder = rs.getLong(index++);
                dto.setReplacementWorkOrderID(rs.wasNull() ? -1 : idReplacementWorkOrder);

                uniqueItems.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }

    public void updateStayAndStatusForUniqueItem(long uniqueItemID, long stayID, long statusID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "update UNIQUEITEM\r\n" +
                    "   set PREVSTAY_ID      = STAY_ID, " +
                    "       STAY_ID          = ?, " +
                    "       STAYCHANGEDATE   = ?, " + (statusID > 0 ?
                    " PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ?, " : "") +
                    "       LASTSCANDATE     = ?, " +
                    "       SYSTEMUSER_ID    = ?, " +
                    "       TIMESTAMP        = ? " +
                    " where UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, stayID);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // The bind count must match the SQL text: 6 parameters without a status, 8 with one,
            // so this test has to stay identical to the one used while building the statement.
            if (statusID > 0) {
                stmt.setLong(index++, statusID);
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            }

            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param uniqueItemId
     * @return UniqueItemDTO
     * @throws ServerArchipelException
     */
    public UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // When no row exists the DTO still comes back with a null id code, systemUserId -1 and a
        // null timestamp.
        long systemUserId = -1;
        Timestamp timestamp = null;
        String primaryId = null;
        UniqueItemDTO uniqueItemDto = new UniqueItemDTO();

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select PRIMARYID, SYSTEMUSER_ID, TIMESTAMP \n" +
                    "\t from UNIQUEITEM \n" +
                    " where UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx, uniqueItemId);

            rs = stmt.executeQuery();

            // idx is still 1 after the bind, so the reads go to columns 1, 2 and 3 in select
            // order.
            if (rs.next()) {
                primaryId = rs.getString(idx++);
                systemUserId = rs.getLong(idx++);
                timestamp = rs.getTimestamp(idx);
            }

            uniqueItemDto.setIdCode(primaryId);
            uniqueItemDto.setSystemUserId(systemUserId);
            uniqueItemDto.setTimestampObj(timestamp);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemDto;
    }

    public boolean existsSecondaryUniqueItem(String IdCode) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "select S.UNIQUEITEM_ID" +
                    " from SECONDARYUNIQUEITEM S" +
                    " where S.SECONDARYID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IdCode);

            rs = stmt.executeQuery();

            // Any matching row counts; the number of rows is not checked.
            if (!rs.next()) return false;

            return true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // A query failure is reported as "does not exist" once the handler returns.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param productID
     * @return true if the product has a unique item service of type 1
     * @throws ServerArchipelException
     */
    public boolean isProductOfTypeService(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = "select 1 \r\n"
                    + "  from PRODUCTUNIQUEITEMSERVICE PUIS \r\n"
                    + " where PUIS.PRODUCT_ID = ? \r\n"
                    + "   and PUIS.TYPE = 1 \r\n";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, productID);

            rs = stmt.executeQuery();

            // True when at least one row for the product has TYPE 1.
            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only after the handler has dealt with an exception.
        return false;
    }

    /**
     * @param flagIDs
     * @return
     * @throws ServerArchipelException
     */
    public int getNoOfUniqueItemsFlagged(List<Long> flagIDs, long wearerInventoryID, java.sql.Date invoiceDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Read once and used both for the SQL text and for the binds, so the optional join,
            // the optional STAYNR clause and the two extra parameters always appear together.
            int ssChargeLossUsingStay = getSSChargeLossUsingStay();

            String sqlStatement = "select count(distinct UINP.UNIQUEITEM_ID) " +
                    "  from UNIQUEITEMNONPOOL UINP " +
                    " left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                    " left join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
                    + (ssChargeLossUsingStay == 1 ? "  left join STAY S on UI.STAY_ID = S.STAY_ID" : "")
                    + " where UINP.WEARERINVENTORY_ID = ? " +
                    "  and " + prepareConditionsForSqlInSplitted("UIF.FLAG_ID", flagIDs, flagIDs.size()) +
                    "\t and UIF.STARTDATE <= ?" +
                    "\t and UI.CUSTOMEROWNED = ?" +
                    "  and UI.STATUS_ID = ?"
                    + (ssChargeLossUsingStay == 1 ? " and S.STAYNR between ? and ?" : "") +
                    "\t and UINP.CHARGEDFORLOSS = ?" +
                    "\t and UINP.FREEEXTRAGARMENT = ?";

            int idx = 1;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, wearerInventoryID);
            stmt.setDate(idx++, invoiceDate);
            stmt.setString(idx++, "N");
            // Status code "20" is treated as in-circulation, the same lookup
            // getNoOfUniqueItemsWithDecreaseAndReplacementFlag names inCirculationStatusID.
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
            // These two binds must stay in step with the optional STAYNR clause; when the setting
            // is 1 the stay range 20 to 29 sits between the status and CHARGEDFORLOSS parameters,
            // so changing the order in either place shifts every later parameter.
            if (ssChargeLossUsingStay == 1) {
                stmt.setInt(idx++, 20);
                stmt.setInt(idx++, 29);
            }
            stmt.setString(idx++, "N");
            stmt.setString(idx, "N");

            rs = stmt.executeQuery();

            if (rs.next())
                return rs.getInt(1);
            else
                return 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /**
     * Returns 0 when the setting cannot be read; the error is only logged, so callers fall back to
     * counting without the stay range.
     */
    private int getSSChargeLossUsingStay() {
        int ssChargeLossUsingStay = 0;
        try {
            ssChargeLossUsingStay = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSUSINGSTAY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting " + "CHARGELOSSUSINGSTAY");
        }
        return ssChargeLossUsingStay;
    }

    public void checkUniqueItemHasStatusAssignedAndWONotComplete(long uniqueItemID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Throws when the item has UI status code 30 and the work order on its latest issue
            // history row (highest ASSIGNDATE) has a WO status code below 30.
            String sqlStatement = "select 1 " +
                    " from ISSUEHISTORY IH " +
                    " join WORKORDER WO " +
                    "   on IH.WORKORDER_ID = WO.WORKORDER_ID " +
                    " join STATUS S " +
                    "   on WO.STATUS_ID = S.STATUS_ID " +
                    "  and S.CODE < 30 " +
                    "  and S.STATUSTYPE = 'WO' " +
                    "where IH.UNIQUEITEM_LINK_ID = " +
                    "      (select UI.UNIQUEITEM_ID " +
                    "         from UNIQUEITEM UI " +
                    "         join STATUS ST " +
                    "           on UI.STATUS_ID = ST.STATUS_ID " +
                    "          and ST.CODE = 30 " +
                    "          and ST.STATUSTYPE = 'UI' " +
                    "        where UI.UNIQUEITEM_ID = ?) " +
                    "  and IH.ASSIGNDATE = " +
                    "      (select max(IHMAX.ASSIGNDATE) " +
                    "         from ISSUEHISTORY IHMAX " +
                    "         where IHMAX.UNIQUEITEM_LINK_ID = IH.UNIQUEITEM_LINK_ID)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1,uniqueItemID);

            rs = stmt.executeQuery();

            // The exception thrown here is raised inside the try block, so it is passed to
            // ExceptionHandlerServer.handle like any other failure rather than leaving the method
            // directly.
            if(rs.next()){
                throw new ServerArchipelException(getResourceBundle().getString("msgUiAssignedAndWONotComplete"));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts the in-circulation unique items of the wearer inventory carrying a replacement,
     * before-replacement or decrease flag.
     *
     * @param wearerInventoryID
     * @param free
     * @return
     * @throws ServerArchipelException
     */
    public int getNoOfUniqueItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, boolean free) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int ret = 0;

        try {

            Flag replacementFlag = appServerCache.getAutoFlag(4);
            Flag beforeReplacementFlag = appServerCache.getAutoFlag(20);
            Flag decreaseFlag = appServerCache.getAutoFlag(7);

            // With no auto flag configured there is nothing to match, so 0 is returned without
            // querying.
            if (replacementFlag == null
                    && decreaseFlag == null
                    && beforeReplacementFlag == null) {

                return ret;
            }

            long inCirculationStatusID = appServerCache.getStatusID("UI", "20", getSession().getLocale());
            String freeValue = free ? "'Y'" : "'N'";
            // A missing auto flag is replaced by -1 so the IN list keeps three entries; at least
            // one flag is real because the all-null case returned 0 above.
            long replacementFlagID = replacementFlag == null ? -1 : replacementFlag.getID();
            long beforeReplacementFlagID = beforeReplacementFlag == null ? -1 : beforeReplacementFlag.getID();
            long decreaseFlagID = decreaseFlag == null ? -1 : decreaseFlag.getID();

            // Values are concatenated into the text rather than bound; only longs and the fixed
            // 'Y'/'N' literal are inserted here.
            String sqlStatement = " select count(distinct UINP.UNIQUEITEM_ID) \r\n" +
                    "   from UNIQUEITEMNONPOOL UINP \r\n" +
                    "  join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID \r\n" +
                    "  join UNIQUEITEMFLAG UIF on UINP.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID \r\n" +
                    " where UINP.WEARERINVENTORY_ID = " + wearerInventoryID + " \r\n" +
                    "   and UIF.FLAG_ID in (" + replacementFlagID + "," + beforeReplacementFlagID + "," + decreaseFlagID + ") \r\n" +
                    "   and UI.STATUS_ID = " + inCirculationStatusID + "\r\n" +
                    "   and UINP.FREEEXTRAGARMENT = " + freeValue + "\r\n";

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            if (rs.next())
                ret = rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    public List<Long> getAllUniqueItemsForPrimaryIDAndCurrentBU(String idCode)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> duplicateIDCodes = new ArrayList<>();
        // Returns every item sharing the primary ID within the session's business unit, ordered by
        // IDCODESEQUENCENUMBER; an empty list means no match.
        String sqlStatement = "select UI.UNIQUEITEM_ID"
                + " from UNIQUEITEM UI"
                + " where UI.PRIMARYID = ?"
                + " and UI.BUSINESSUNIT_ID = ?\n"
                + "order by IDCODESEQUENCENUMBER";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setString(idx++, idCode);
            stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                duplicateIDCodes.add(rs.getLong(1));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return duplicateIDCodes;
    }

}
