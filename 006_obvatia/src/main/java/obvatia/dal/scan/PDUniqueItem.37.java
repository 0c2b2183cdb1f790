package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    
    /**
     * Builds the per-GACUSTOMERPRODUCT ID query from up to six union branches. The lockerFeedScan
     * mode decides which branches are used: 1 uses primary IDs only, 2 uses secondary IDs only, 0
     * and 3 use both. Any value above 0 also adds the LOCKERID and THISDELIVERY columns. Each
     * branch binds its own customer placeholder, so the caller must set the customer ID once per
     * branch appended. For example, mode 0 needs 4 bindings, and mode 3 with the
     * temporary-assignment module needs 6.
     */
    private StringBuilder getSqlStatementForUniqueItemsPerGA(int lockerFeedScan, int lockerFeedDays, String lockerFeedTime) {
        String union = "union\r\n";
        // Branches that have no locker still emit null LOCKERID and null THISDELIVERY when
        // lockerFeedScan > 0. Every union member must return the same number of columns in the
        // same order.
        String sqlStatementNonPoolPrimaryId = "select A.GACUSTOMERPRODUCT_ID," + ((lockerFeedScan > 0) ? " null LOCKERID, null THISDELIVERY, " : "") + " \t\t\tU.PRIMARYID ID\r\n" + "  from UNIQUEITEM        U,\r\n" + "       DISTRIBUTIONPOINT DP,\r\n" + "       DEPARTMENT        D,\r\n"
                        + "       GACUSTOMERPRODUCT A\r\n" + " where DP.DISTRIBUTIONPOINT_ID = U.DISTRIBUTIONPOINT_ID\r\n" + "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + "   and U.POOLITEM = 1\r\n"
                        + "   and A.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n"
                        + "   and D.CUSTOMER_ID = ?\r\n";
        String sqlStatementNonPoolSecondaryId = "select A.GACUSTOMERPRODUCT_ID," + ((lockerFeedScan > 0) ? " null LOCKERID, null THISDELIVERY, " : "") + " \t\t\tSU.SECONDARYID ID\r\n" + "  from UNIQUEITEM          U,\r\n" + "       SECONDARYUNIQUEITEM SU,\r\n" + "       DISTRIBUTIONPOINT   DP,\r\n" + "       DEPARTMENT          D,\r\n"
                        + "       GACUSTOMERPRODUCT   A\r\n" + " where DP.DISTRIBUTIONPOINT_ID = U.DISTRIBUTIONPOINT_ID\r\n" + "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + "   and SU.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + "   and U.POOLITEM = 1\r\n"
                        + "   and A.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n"
                        + "   and D.CUSTOMER_ID = ?\r\n";
        // The left outer join is attached to WEAREREMPLOYMENT alone, so WE must stay directly
        // before it in the from list. Its ON clause may only reference WE and LO.
        String sqlStatementPoolPrimaryId = "select A.GACUSTOMERPRODUCT_ID," + ((lockerFeedScan > 0) ? " LO.LOCKER_ID LOCKERID " + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, false, lockerFeedTime) : "") + " \t\t\tU.PRIMARYID ID\r\n"
                        + "  from UNIQUEITEM U, UNIQUEITEMNONPOOL UNP, WEAREREMPLOYMENT WE\r\n" + ((lockerFeedScan > 0) ? "  left outer join LOCKER LO\r\n" + "    on WE.LOCKER_ID = LO.LOCKER_ID" : "") + ", WEARER W, GACUSTOMERPRODUCT A\r\n"
                        + " where UNP.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + "   and WE.WEAREREMPLOYMENT_ID = UNP.WEAREREMPLOYMENT_ID\r\n" + "   and W.WEARER_ID = WE.WEARER_ID\r\n" + "   and U.POOLITEM = 2\r\n"
                        + "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n"
                        + ((lockerFeedScan > 0) ? "   and LO.LOCKERTRACKINGIDLINK_ID is not null\r\n" : "") + "   and W.CUSTOMER_ID = ?\r\n";
        String sqlStatementPoolSecondaryId = "select A.GACUSTOMERPRODUCT_ID," + ((lockerFeedScan > 0) ? " LO.LOCKER_ID LOCKERID " + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, true, lockerFeedTime) : "") + " \t\t\tSU.SECONDARYID ID\r\n"
                        + "  from UNIQUEITEM          U,\r\n" + "       SECONDARYUNIQUEITEM SU,\r\n" + "       UNIQUEITEMNONPOOL   UNP,\r\n" + "       WEAREREMPLOYMENT    WE\r\n" + ((lockerFeedScan > 0) ? "  left outer join LOCKER LO\r\n" + "    on WE.LOCKER_ID = LO.LOCKER_ID" : "")
                        + ", WEARER W, GACUSTOMERPRODUCT A\r\n" + " where UNP.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + "   and WE.WEAREREMPLOYMENT_ID = UNP.WEAREREMPLOYMENT_ID\r\n" + "   and W.WEARER_ID = WE.WEARER_ID\r\n"
                        + "   and SU.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + "   and U.POOLITEM = 2\r\n" + "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n"
                        + "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + ((lockerFeedScan > 0) ? "   and LO.LOCKERTRACKINGIDLINK_ID is not null\r\n" : "") + "   and W.CUSTOMER_ID = ?\r\n";

        // The temporary-assignment branches always carry the locker columns. They are only
        // appended for modes 1, 2 or 3, where every other branch carries those columns too.
        String sqlStatementTemporaryPoolPrimaryId = "select A.GACUSTOMERPRODUCT_ID,\r\n" + " \t\t\tL.LOCKER_ID LOCKERID " + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, false, lockerFeedTime) + "       U.PRIMARYID\r\n"
                        + "  from WEARERTEMPASSIGNMENT WTA,\r\n" + "       WEAREREMPLOYMENT     WEMP,\r\n" + "       LOCKER               L,\r\n" + "       UNIQUEITEM           U,\r\n" + "       WEARER               W,\r\n" + "       GACUSTOMERPRODUCT    A\r\n"
                        + " where WTA.RETURNFROMWEARERDATE is null\r\n" + "   and WTA.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + "   and WEMP.LOCKER_ID = L.LOCKER_ID\r\n" + "   and WTA.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID\r\n"
                        + "   and WEMP.WEARER_ID = W.WEARER_ID\r\n" + "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n"
                        + "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + "   and W.CUSTOMER_ID = ? \r\n";
        String sqlStatementTemporaryPoolSecondaryId = "select A.GACUSTOMERPRODUCT_ID,\r\n" + " \t\t\tL.LOCKER_ID LOCKERID " + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, true, lockerFeedTime) + "       SUI.SECONDARYID\r\n"
                        + "  from WEARERTEMPASSIGNMENT WTA,\r\n" + "       WEAREREMPLOYMENT     WEMP,\r\n" + "       LOCKER               L,\r\n" + "       UNIQUEITEM           U,\r\n" + "       WEARER               W,\r\n" + "       GACUSTOMERPRODUCT    A,\r\n"
                        + "       SECONDARYUNIQUEITEM SUI\r\n" + " where WTA.RETURNFROMWEARERDATE is null\r\n" + "   and WTA.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + "   and WEMP.LOCKER_ID = L.LOCKER_ID\r\n"
                        + "   and WTA.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID\r\n" + "   and WEMP.WEARER_ID = W.WEARER_ID\r\n" + "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n"
                        + "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + "   and SUI.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + "   and W.CUSTOMER_ID = ? \r\n";
        // The order by uses the column aliases of the first union branch. LOCKERID is only sorted
        // on when that column exists, which is when lockerFeedScan > 0.
        String sqlOrderBy = " order by GACUSTOMERPRODUCT_ID" + ((lockerFeedScan > 0) ? ", LOCKERID\r\n" : "");
        StringBuilder sqlStatement = new StringBuilder();
        // The branches are chained so that exactly one "union" separates each pair. Modes 0 and 3
        // join the primary and secondary groups with an extra union, while mode 1 ends after the
        // primary group.
        if (lockerFeedScan != 2)
        {
            sqlStatement.append(sqlStatementNonPoolPrimaryId).append(union).append(sqlStatementPoolPrimaryId);
            if (lockerFeedScan != 1)
                sqlStatement.append(union);
        }
        if (lockerFeedScan != 1)
            sqlStatement.append(sqlStatementNonPoolSecondaryId).append(union).append(sqlStatementPoolSecondaryId);
        // Temporary-assignment branches are added only when that module is licensed. Each one
        // starts with its own union because at least one group is always present before it.
        if(hasTempAssignPoolGarments()) {
            if (lockerFeedScan == 1 ||lockerFeedScan == 3)
                sqlStatement.append(union).append(sqlStatementTemporaryPoolPrimaryId);
            if (lockerFeedScan == 2 ||lockerFeedScan == 3)
                sqlStatement.append(union).append(sqlStatementTemporaryPoolSecondaryId);
        }
        sqlStatement.append(sqlOrderBy);

        return sqlStatement;
    }
    private boolean hasTempAssignPoolGarments() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.TEMPASSIGNPOOLGARMENTS);
    }
    /**
     * Returns the THISDELIVERY column fragment, including its leading comma and trailing comma, or
     * an empty string when lockerFeedScan is 0. The fragment refers to alias U, so it only fits
     * branches that name UNIQUEITEM as U.
     */
    private String getSqlStatementThisDeliveryForGA(int lockerFeedScan, int lockerFeedDays, boolean isSecondary, String lockerFeedTime) {
        // With lockerFeedDays 0 the delivery date is always today. Otherwise the date moves
        // forward once the cutoff time has passed. For example, with lockerFeedTime '14:00' and
        // lockerFeedDays 1, a run at 13:59 looks at today and a run at 15:30 looks at tomorrow.
        // The comparison is textual, so lockerFeedTime must use the zero-padded HH24:MI form.
        String sqlStatementDeliveryDate = (lockerFeedDays == 0) ? "trunc(sysdate)" : "(case \r\n" + "         when TO_CHAR(sysdate, 'HH24:MI') < '" + lockerFeedTime + "' then\r\n" + "          trunc(sysdate)\r\n" + "         else \r\n" + "          trunc(sysdate) + " + lockerFeedDays + "\r\n" + "       end)";
        // The column is 'Y' when the item was scanned on a packing note for that delivery date
        // whose status code is 30, and 'N' otherwise. In mode 3, secondary-ID rows get 'S' instead
        // of 'Y', so the reader can tell which ID matched.
        String sqlStatementThisDelivery = (lockerFeedScan > 0) ? ", \t\t\t(case\r\n" + "         when (select count(*)\r\n" + "                 from DELIVERYSCAN DS, PACKINGNOTE PN, STATUS S\r\n" + "                where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
                        + "                  and DS.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID\r\n" + "                  and PN.DELIVERYDATE = " + sqlStatementDeliveryDate + "\r\n" + "                  and PN.STATUS_ID = S.STATUS_ID\r\n" + "                  and S.CODE = 30) > 0 then\r\n" + ((lockerFeedScan == 3 && isSecondary) ? "'S'" : "'Y'")
                        + "\r\n" + "         else\r\n" + "          'N'\r\n" + "       end) THISDELIVERY,\r\n" : "";
        return sqlStatementThisDelivery;
    }

    /**
     * Returns the product of a unique item, or -1 when no row is found or the handler swallows the
     * error.
     */
    public long getProductForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long prodID = -1;

        try {
            String sqlStatement = "select ui.product_id" + " from uniqueitem ui" + " where ui.uniqueitem_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uniqueItemID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                prodID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return prodID;

    }

    /**
     * Returns the UNIQUEITEM IDs, as Long, of the non-pool items on every employment of the wearer
     * with that number at that customer. The list is empty when nothing matches.
     */
    public ArrayList getNonPoolItemsLinkedToWearerForExportABSStandard(long wearerNumber, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList items = new ArrayList();

        try {
            String sqlStatement = "select uinp.uniqueitem_id \n" + "  from uniqueitemnonpool uinp, wearer w, weareremployment we \n" + " where uinp.weareremployment_id = we.weareremployment_id \n" + "   and we.wearer_id = w.wearer_id \n" + "   and w.wearernumber = ? \n"
                            + "   and w.customer_id = ? \n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, wearerNumber);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long uinpid = rs.getLong(1);

                items.add(Long.valueOf(uinpid));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return items;

    }

    /**
     * Links a replacement work order to the unique item and stamps the current system user and
     * time.
     */
    public Timestamp updateReplacementWoForUI(long replacementWOID, long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Nanoseconds are cleared so the returned value matches what is stored at second
        // precision. Callers can then compare it with the row's timestamp.
        Timestamp time = Timestamp.valueOf(LocalDateTime.now());
        time.setNanos(0);

        try {
            String sqlStatement = "update uniqueitem ui" + "  set ui.replacementworkorder_id = ?, ui.systemuser_id = ?, ui.timestamp = ?" + "  where ui.uniqueitem_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, replacementWOID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, time);
            stmt.setLong(index++, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        // The time is returned even when no row matched the ID or the update failed and was
        // handled.
        return time;

    }

    /**
     * Returns a flat list that holds the size code and then the finishing method code, for example
     * [size, fm]. The list is empty when the item or either of its references is missing.
     */
    public ArrayList getSizeAndFinishingMethodCodes(long uiID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList codes = new ArrayList();

        try {
            String sqlStatement = "select sd.code, fm.code\n" + "  from uniqueitem ui, sizedefinition sd, finishingmethod fm\n" + " where ui.sizedefinition_id = sd.sizedefinition_id\n" + "   and ui.finishingmethod_id = fm.finishingmethod_id\n"
                            + "   and ui.uniqueitem_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uiID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                String sCode = rs.getString(1);
                String fmCode = rs.getString(2);

                codes.add(sCode);
                codes.add(fmCode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return codes;

    }

    // ///////////////
    // RA Section
    // ///////////////
    /**
     * getAllGartmentIDsForRA gets the primary and secondary IDs of the non-pool items of the customers stopped at
     * by the given route controls, together with their customer and wearer inventory IDs
     * 
     * @param routeControlList
     * @return ArrayList<GarmentIDDTO>, or null if the list is empty or a database error occurs
     */
    public ArrayList<GarmentIDDTO> getAllGartmentIDsForRA(List<RouteControl> routeControlList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<GarmentIDDTO> list = null;
        String sqlStatement = null;
        String sqlStatement1 = null;

        try {
            // An empty or null list returns null rather than an empty list. This also keeps "in
            // ()" out of the SQL, which would be invalid.
            if (routeControlList == null || routeControlList.size() < 1)
                return null;

            // Only the wearer's employment with sequencenumber 1 is joined, so each non-pool item
            // appears for one employment only.
            sqlStatement = "select x.customer_id, \n" // 1
                            + "       x.wearerinventory_id, \n" // 2
                            + "       y.id\n" // 3
                            + "from   (select  w.customer_id,\n" // 1
                            + "                un.wearerinventory_id, \n" // 2
                            + "                un.uniqueitem_id\n" // 3
                            + "         from   uniqueitemnonpool un\n" + "         join   weareremployment we\n" + "         on     we.weareremployment_id = un.weareremployment_id and we.sequencenumber=1\n" + "         join   wearer w\n" + "         on     w.wearer_id = we.wearer_id\n"
                            + "         where  exists (select s.customer_link_id\n" + "                 from   stop s \n" + "                 where  s.routecontrol_id in ";

            // The union all yields one row for the primary ID and one more for each secondary ID
            // of the same item. A garment with two secondary IDs therefore gives three rows.
            sqlStatement1 = " and    s.customer_link_id = w.customer_id)) x\n" + "join   (select u.uniqueitem_id, u.primaryid id\n" + "        from   uniqueitem u\n" + "        union all\n"
                            + "        select su.uniqueitem_id, su.secondaryid id\n" + "        from   secondaryuniqueitem su) y\n" + "on     y.uniqueitem_id = x.uniqueitem_id\n" + " order by x.customer_id, \n" + "       x.wearerinventory_id";

            // The route control IDs are numeric and are written straight into the SQL as "(1, 2,
            // 3)". The closing parenthesis is added after the last element, which is detected by
            // position rather than by hasNext.
            StringBuilder routeControlIDs = new StringBuilder("(");
            Iterator<RouteControl> it = routeControlList.iterator();
            int index = 1;
            while (it.hasNext()) {
                RouteControl cust = it.next();
                ABSStringUtils.concatenateStringsToStringBuilder(routeControlIDs, cust.getID() + ((index == routeControlList.size()) ? ")" : ", "));
                index++;
            }

            sqlStatement = sqlStatement + routeControlIDs.toString() + sqlStatement1;

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint. The list still grows with every
            // row.
            list = new ArrayList<GarmentIDDTO>(rs.getFetchSize());
            GarmentIDDTO gIDDTO;

            while (rs.next()) {
                gIDDTO = new GarmentIDDTO();
                gIDDTO.setCustomerID(rs.getLong(1));
                gIDDTO.setWearerInventoryID(rs.getLong(2));
                gIDDTO.setIdCode(rs.getString(3));
                list.add(gIDDTO);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * 
     * @param IDCode
     * @param businessUnitID
     * @return boolean - true if there is a unique item of pool type 3 which primary ID is IDCode and which business unit
     *         delivers to the business unit with that businessUnitID
     * @throws ServerArchipelException
     */
    public boolean existsUIforDisconnectORPacks(String IDCode, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;
        try {
            // Pool type 3 is bound as a parameter. The business unit check accepts any item whose
            // business unit delivers to the given one through ORDELIVERBUSINESSUNIT.
            final String sqlStatement = "select count(ui.uniqueitem_id) from uniqueitem ui \n" + "where ui.poolitem = ? \n" + "and ui.businessunit_id in (select ordbu.orbusinessunit_id from ordeliverbusinessunit ordbu where"
                            + " ordbu.delivertobusinessunit_id = ?)\n" + "and ui.primaryid = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 3L);
            stmt.setLong(index++, businessUnitID);
            stmt.setString(index++, IDCode);
            rs = stmt.executeQuery();

            if (rs.next())
                exists = rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }

    /**
     * 
     * @param IDCode
     * @param packingNoteID
     * @return boolean - true if there is a unique item which is pool or nonpool and which primary ID is IDCode that is not contained
     *         in a unique item of pool type 3 scanned on the packing note with that packingNoteID
     * @throws ServerArchipelException
     */
    public boolean existsUIforPoolNonPool(String IDCode, long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;
        try {
            // Counts items of pool types 1 and 2 with this primary ID. An item is skipped when it
            // is part of the contents of a type 3 item scanned on this packing note, so it only
            // counts when it was scanned on its own.
            final String sqlStatement = "select count(ui.uniqueitem_id) from uniqueitem ui \n" + " where ui.poolitem IN (?,?) \n" + "   and ui.primaryid = ?   "+
				" and not exists (select 1   \t\t\t\t\t\t\t\t\t\t" +
				"from deliveryscan dsa   \t\t\t\t\t\t\t\t\t\t" +
				"join uniqueitem uia   \t\t\t\t\t\t\t\t\t\t" +
				"  on dsa.uniqueitem_link_id = uia.uniqueitem_id   \t\t\t\t\t\t\t\t\t\t" +
				"join uniqueorpackcontents uop    \t\t\t\t\t\t\t\t\t" +
				"  on uop.uniqueitem_id = uia.uniqueitem_id   \t\t\t\t\t\t\t\t\t\t" +
				"join uniqueorpackuniquecontents c     \t\t\t\t\t\t\t\t\t\t" +
				"on c.uniqueorpackcontents_id = uop.uniqueorpackcontents_id  \t\t\t\t\t\t\t\t\t" +
				" where dsa.packingnote_id = ?    \t\t\t\t\t\t\t\t\t" +
				" and c.uniqueitem_id = ui.uniqueitem_id    \t\t\t\t\t\t\t\t\t" +
				" and uia.poolitem = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The bindings follow the placeholder order: the two pool types, the ID code, the
            // packing note, then the pool type of the containing item.
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, 2L);
            stmt.setString(index++, IDCode);
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, 3L);

            rs = stmt.executeQuery();

            if (rs.next())
                exists = rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }

}
