package obvatia.dal.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDWearerEmployment pdWearerEmployment;

    public int updateFinishingMethodForWearerEmployment(long wearerEmployment_id,
                                                        long product_id,
                                                        long size_id,
                                                        long sizeStar_id,
                                                        long finishingMethod_id,
                                                        long flagID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        Date today = Date.valueOf(LocalDate.now());
        String sqlStatement = null;
        try {
            ArrayList ids = new ArrayList();
            sqlStatement = "select u.uniqueitem_id from uniqueitem u, uniqueitemnonpool p "+
                "where p.weareremployment_id = ? and u.uniqueitem_id = p.uniqueitem_id and u.product_id = ? " +
                (size_id != sizeStar_id ? "  and u.sizedefinition_id = ? " : "") ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmployment_id);
            stmt.setLong(2, product_id);
            if (size_id != sizeStar_id) {
                stmt.setLong(3, size_id);
            }
            rs = stmt.executeQuery();
            // Each id is collected before the update so the same set can be counted and given a
            // scan afterwards; the update below re-applies the same filter and does not use this
            // list.
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }

            if (!ids.isEmpty()) {
                // The exists subquery repeats the select filter, so the rows changed are the rows
                // just read, as long as nothing changes them in between within this transaction.
                stmtUpd = con.prepareStatement("update uniqueitem set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
                        " where exists (select u.uniqueitem_id " +
                                "                from uniqueitem u, uniqueitemnonpool p " +
                                "                where p.weareremployment_id = ? and " +
                                "                       u.uniqueitem_id = p.uniqueitem_id and " +
                                "                       u.uniqueitem_id = uniqueitem.uniqueitem_id and " +
                                "                       u.product_id = ? " +
                                "                       " + (size_id != sizeStar_id ? "  and u.sizedefinition_id = ? " : "") + ")");

                stmtUpd.setLong(1, finishingMethod_id);
                stmtUpd.setLong(2, getSysUserID());
                stmtUpd.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                stmtUpd.setLong(4, wearerEmployment_id);
                stmtUpd.setLong(5, product_id);
                // The size parameter is bound only when the size clause was added, so the
                // placeholder count matches the SQL text in both forms.
                if (size_id != sizeStar_id) {
                    stmtUpd.setLong(6, size_id);
                }
                stmtUpd.executeUpdate();
            }
            // The count is the number of matched items, not the row count returned by
            // executeUpdate; with no match it is 0 and no scans are made.
            countUpdated = ids.size();

            Iterator it = ids.iterator();
            // Transaction type 80 is used for every scan recorded by this method and by the pool
            // variant.
            long transactionTypeID = 80L;
            WearerEmployment we = new WearerEmployment(wearerEmployment_id);
            // The wearer employment is loaded once and shared by every item, since all matched
            // items belong to it.
            pdWearerEmployment.loadRelatedInfo(we);
            while (it.hasNext()) {
                long id = (Long) it.next();
                UniqueItemNonPool ui = new UniqueItemNonPool(id);
                loadInfo(ui);
                genericLoadInfo(ui);
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(id);
                genericLoadInfo(uif);
                ui.setUniqueItemFixedInfo(uif);
                ui.setWearerEmployment(we);
                //update flag
                if (flagID != -1L) {
                    try {
                        UniqueItemFlag uiflag = new UniqueItemFlag(flagID);
                        uiflag.setUniqueItemID(id);
                        uiflag.setStartDate(today);
                        genericCreate(uiflag);
                    } catch (Exception ignore) {
                    }
                }
                // The first attempt calls genericCreate with false; if it throws, the scan is
                // rebuilt after one second and created again with the one-argument call. A second
                // failure is not caught and leaves this loop.
                try {
                    Scan scan = ui.makeScan(this.getSession().toUserSession(), transactionTypeID);
                    scan.setReasonCode(null);
                    genericCreate(scan, false);
                } catch (Exception ex){
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e){}
                    Scan scan = ui.makeScan(this.getSession().toUserSession(), transactionTypeID);
                    scan.setReasonCode(null);
                    genericCreate(scan);
                }
            }
        } catch (SQLException e) {
            // Only SQLException is passed to the handler here; other exceptions from the loop
            // reach the caller.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                DbUtils.close(stmtUpd);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return countUpdated;
    }

    public int updateFinishingMethodFoUniqueItemPool(long distributionPointID,
                                                     long productID,
                                                     long sizeID,
                                                     long sizeStarID,
                                                     long finishingMethodID,
                                                     long customerRelatedID,
                                                     boolean skipDistributionPointCheck) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        String sqlStatement = "";
        try {
            List<Long> uniqueItemIds = new ArrayList<Long>();
            sqlStatement = buildSqlSelectForUniqueItemList(sizeID, sizeStarID, customerRelatedID, skipDistributionPointCheck);
            stmt = con.prepareStatement(sqlStatement);
            setPreparedStatementUniqueItemParameters(stmt, distributionPointID, productID, sizeID, sizeStarID, customerRelatedID, skipDistributionPointCheck);
            rs = stmt.executeQuery();
            while (rs.next()) {
                uniqueItemIds.add(rs.getLong(1));
            }
            if (!uniqueItemIds.isEmpty()) {
                // update uniqueItems in list
                int lowerBound = 0;
                // Updates are sent in chunks so the IN list stays under 1000 entries. With 2500
                // ids the ranges are [0,999), [999,1998) and [1998,2500). Each chunk holds at most
                // 999 ids.
                int upperBound = uniqueItemIds.size() >= 1000 ? 999 : uniqueItemIds.size();
                boolean finished = false;
                do {
                    sqlStatement = "update uniqueitem set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
                            "where uniqueitem_id in (";
                    StringBuffer sb = new StringBuffer(sqlStatement);
                    // One placeholder per id in [lowerBound, upperBound); the trailing ", " is cut
                    // off before the list is closed.
                    for (int k = lowerBound; k<upperBound; k++) {
                        sb.append("?, ");
                    }
                    sqlStatement = sb.toString().substring(0, sb.toString().length() - 2) + ")";

                    // A new statement is prepared for each chunk, because the number of
                    // placeholders depends on the chunk size.
                    stmtUpd = con.prepareStatement(sqlStatement);
                    int index = 1;
                    stmtUpd.setLong(index++, finishingMethodID);
                    stmtUpd.setLong(index++, getSysUserID());
                    stmtUpd.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    for (int k = lowerBound; k<upperBound; k++) {
                        stmtUpd.setLong(index++, uniqueItemIds.get(k));
                    }
                    stmtUpd.executeUpdate();
                    // prepare indexes for the next chunk
                    if (upperBound == uniqueItemIds.size()) {
                        finished = true;
                    } else {
                        lowerBound = upperBound;
                        upperBound = uniqueItemIds.size() >= lowerBound + 1000 ?  lowerBound + 999 : uniqueItemIds.size();
                    }
                } while (!finished);
            }
            // As in the non-pool method, the result is the number of matched ids and does not
            // depend on how many rows each update changed.
            countUpdated = uniqueItemIds.size();
            Iterator it = uniqueItemIds.iterator();
            long transactionTypeID = 80L;
            while (it.hasNext()) {
                long id = (Long) it.next();
                UniqueItemPool ui = new UniqueItemPool(id);
                loadInfo(ui);
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(id);
                genericLoadInfo(uif);
                ui.setUniqueItemFixedInfo(uif);
                // Each scan is tied to the distribution point passed in, even when
                // skipDistributionPointCheck let the select match items from other distribution
                // points.
                ui.setDistributionPoint(new DistributionPoint(distributionPointID));
                try {
                    Scan scan = ui.makeScan(this.getSession().toUserSession(), transactionTypeID);
                    scan.setReasonCode(null);
                    genericCreate(scan, false);
                } catch (Exception ex) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {}
                    Scan scan = ui.makeScan(this.getSession().toUserSession(), transactionTypeID);
                    scan.setReasonCode(null);
                    genericCreate(scan);
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                DbUtils.close(stmtUpd);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return countUpdated;
    }

    private static String buildSqlSelectForUniqueItemList(long sizeID, long sizeStarID, long customerRelatedID, boolean skipDistributionPointCheck) {
        // The optional clauses here must match the optional bindings in
        // setPreparedStatementUniqueItemParameters in number and in order. Adding a clause in one
        // place without the other shifts every later parameter.
        return " select UI.UNIQUEITEM_ID\n" +
                "   from UNIQUEITEM UI\n" +
                "  where UI.POOLITEM = ?\n" +
                (skipDistributionPointCheck ? "" : "    and UI.DISTRIBUTIONPOINT_ID = ?\n") +
                "    and UI.PRODUCT_ID = ?\n" +
                (sizeID != sizeStarID ? "   and UI.SIZEDEFINITION_ID = ?\n" : "") +
                "    and (UI.STATUS_ID = ? or UI.STATUS_ID = ?)\n" +
                "    and UI.RELATEDCUSTOMER_ID is not null" +
                (customerRelatedID > 0L ? "   and UI.RELATEDCUSTOMER_ID = ?" : "");
    }

    private void setPreparedStatementUniqueItemParameters(PreparedStatement stmt,
                                                          long distributionPointID,
                                                          long productID,
                                                          long sizeID,
                                                          long sizeStarID,
                                                          long customerRelatedID,
                                                          boolean skipDistributionPointCheck) throws SQLException, ServerArchipelException {
        int index = 1;
        // The first placeholder is POOLITEM, fixed to 1, so only pool items are selected.
        stmt.setInt(index++, 1);
        if (!skipDistributionPointCheck) {
            stmt.setLong(index++, distributionPointID);
        }
        stmt.setLong(index++, productID);
        if (sizeID != sizeStarID) {
            stmt.setLong(index++, sizeID);
        }
        // The two status placeholders receive the ids of the "UI" statuses "20" and "30", looked
        // up for the session locale.
        stmt.setLong(index++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        stmt.setLong(index++, appServerCache.getStatusID("UI", "30", getSession().getLocale()));
        // The customer is bound only when customerRelatedID is positive, the same condition that
        // adds its clause.
        if (customerRelatedID > 0L) {
            stmt.setLong(index, customerRelatedID);
        }
    }

    public boolean uniqueItemNonPoolExists(long uniqueItemID) throws ServerArchipelException {
        return uniqueItemNonPoolExists(uniqueItemID, -1L, -1L);
    }

    /**
     * The wearer and customer join applies only when both numbers differ from -1; if either is -1,
     * only the item id is checked. Any error is passed to the handler and then counts as not
     * found.
     */
    public boolean uniqueItemNonPoolExists(long uniqueItemID, long customerNumber, long wearerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT UNIQUEITEM_ID FROM UNIQUEITEMNONPOOL UINP ";
            if (customerNumber != -1L && wearerNumber != -1L) {
                sql += " ,\n" +
                        "       WEAREREMPLOYMENT  WE,\n" +
                        "       WEARER            W,\n" +
                        "       CUSTOMER_LINK     CL\n" +
                        " WHERE UINP.UNIQUEITEM_ID = ?\n" +
                        "   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
                        "   AND WE.WEARER_ID = W.WEARER_ID\n" +
                        "   AND W.WEARERNUMBER = ?\n" +
                        "   AND CL.CUSTOMER_ID = W.CUSTOMER_ID\n" +
                        "   AND CL.CUSTOMERNUMBER = ? ";
            } else {
                sql += " WHERE  UINP.UNIQUEITEM_ID = ? ";
            }
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, uniqueItemID);
            if (customerNumber != -1L && wearerNumber != -1L) {
                stmt.setLong(2, wearerNumber);
                stmt.setLong(3,customerNumber);
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public long getUniqueItemID(String barcodeStr) throws ServerArchipelException {
        return getUniqueItemID(barcodeStr, true);
    }

    public long getUniqueItemID(String barcodeStr, boolean checkBusinessUnit) throws ServerArchipelException {
        return getUniqueItemID(barcodeStr, checkBusinessUnit, false, true, true);
    }

    public long getUniqueItemID(String idCodeStr,
                                boolean checkBusinessUnit,
                                boolean checkForTemporaryID,
                                boolean checkForPrimaryID,
                                boolean checkForSecondaryID)
                                 throws ServerArchipelException {
        // This overload ignores the three check flags passed in and always uses temporary false,
        // primary true and secondary true with buId -1.
        return getUniqueItemID(idCodeStr, checkBusinessUnit, false, true, true, -1L);
    }

    public long getUniqueItemID(String barcodeStr, long buId) throws ServerArchipelException {
        return getUniqueItemID(barcodeStr, true, false, true, true, buId);
    }

    public long getUniqueItemID(String idCodeStr,
                                boolean checkBusinessUnit,
                                boolean checkForTemporaryID,
                                boolean checkForPrimaryID,
                                boolean checkForSecondaryID,
                                long buId,
                                boolean orPackContents)
                                 throws ServerArchipelException {
        return getUniqueItemID(idCodeStr, checkBusinessUnit, checkForTemporaryID, checkForPrimaryID,
                checkForSecondaryID, buId, orPackContents, false);
    }

    public long getUniqueItemID(String idCodeStr,
                                boolean checkBusinessUnit,
                                boolean checkForTemporaryID,
                                boolean checkForPrimaryID,
                                boolean checkForSecondaryID,
                                long buId,
                                boolean orPackContents,
                                boolean internalBU)
                                 throws ServerArchipelException {
        return getUniqueItemID(idCodeStr, checkBusinessUnit, checkForTemporaryID, checkForPrimaryID,
                checkForSecondaryID, buId, orPackContents, internalBU, false);
    }

    /**
     * Looks up a unique item by its primary id.
     * @return uniqueitem id and businessunit id, or -1/-1 if nothing was found
     * @throws obvatia.exceptions.ServerArchipelException
     */
    private DTONumber checkForPrimaryID(String idCodeStr,
                            boolean checkBusinessUnit,
                            long buId,
                            boolean orPackContents,
                            boolean internalBU,
                            boolean returnFirstItemFromStock)
                            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Rows are ordered by IDCODESEQUENCENUMBER, and with internalBU the current business unit
        // comes first (CURENTBU 1 before 2). Only the first row is used.
        String sqlStatement = "select UI.UNIQUEITEM_ID, UI.BUSINESSUNIT_ID\n";
        if(internalBU){
            // This placeholder comes before the primary id, so the current business unit is bound
            // first when internalBU is set.
            sqlStatement += ",DECODE(UI.BUSINESSUNIT_ID, ?, 1, 2) CURENTBU\n";
        }
        sqlStatement += "from UNIQUEITEM UI where UI.PRIMARYID = ?\n";

        // With internalBU the business unit filter is left out, even when checkBusinessUnit is
        // true; the ordering then puts the current unit first.
        if(checkBusinessUnit){
              if(!internalBU)
                sqlStatement +="and UI.BUSINESSUNIT_ID = ?\n";
        } else if(orPackContents){
              sqlStatement +="and UI.BUSINESSUNIT_ID in (select ORDBU.DELIVERTOBUSINESSUNIT_ID from ORDELIVERBUSINESSUNIT ORDBU where ORDBU.ORBUSINESSUNIT_ID = ?)\n";
        }
        if(internalBU)
            sqlStatement = sqlStatement + "order by CURENTBU, IDCODESEQUENCENUMBER " + (returnFirstItemFromStock ? "desc" : "asc");
        else
            sqlStatement += "order by IDCODESEQUENCENUMBER " + (returnFirstItemFromStock ? "desc" : "asc");
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (internalBU)
               stmt.setLong(idx ++,getSession().getCurrentBusinessUnit().getID());
            stmt.setString(idx ++ , idCodeStr);
            // The condition must match the clauses added above. A negative buId falls back to the
            // current business unit.
            if((checkBusinessUnit && !internalBU) || orPackContents){
                if(buId < 0)
                    stmt.setLong(idx ,getSession().getCurrentBusinessUnit().getID());
                else
                    stmt.setLong(idx ,buId);
            }
            rs = stmt.executeQuery();
            if (rs.next())
                return new DTONumber(rs.getLong(1), rs.getLong(2));
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new DTONumber(-1L,-1L);
    }

    private DTONumber checkForSecondayID(String idCodeStr,
                            boolean checkBusinessUnit,
                            boolean orPackContents,
                            boolean internalBU)
                            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Unlike the primary lookup, the business unit parameter here is always the current one
        // and has no ordering by sequence number.
        String sqlStatement = "SELECT SI.UNIQUEITEM_ID, SI.BUSINESSUNIT_ID " ;
        if(internalBU){
            sqlStatement += ",DECODE(SI.BUSINESSUNIT_ID, ?, 1, 2) curentBU ";
        }
        sqlStatement += " FROM SECONDARYUNIQUEITEM SI WHERE SI.SECONDARYID = ? ";


        if(checkBusinessUnit){
            if(!internalBU)
                sqlStatement +=" AND SI.BUSINESSUNIT_ID = ? ";
        } else if(orPackContents){
            sqlStatement += " AND SI.BUSINESSUNIT_ID IN (SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID   FROM ORDELIVERBUSINESSUNIT ORDBU   WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
        }

        if(internalBU)
            sqlStatement += " ORDER BY curentBU";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (internalBU)
               stmt.setLong(idx ++,getSession().getCurrentBusinessUnit().getID());
            stmt.setString(idx ++ , idCodeStr);
            if((checkBusinessUnit && !internalBU) || orPackContents)
                stmt.setLong(idx ,getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next())
                return new DTONumber(rs.getLong(1), rs.getLong(2));// uniqueitem id and businessunit id
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new DTONumber(-1L,-1L);
    }

    /**
     * A match on either the primary or the secondary column counts. When several rows match,
     * whichever comes first is returned.
     */
    private static long checkForRaggedID(String idCodeStr) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT RI.RAGGEDITEM_ID FROM RAGGEDITEM RI WHERE RI.PRIMARYID = ? OR RI.SECONDARYID = ? ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCodeStr);
            stmt.setString(2, idCodeStr);
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1L;
            return rs.getLong(1);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    /**
     * @param idCodeStr String  the id code to check for as primary, secondary or ragged id
     * @param checkBusinessUnit boolean     do we need to check business unit
     * @param checkForTemporaryID boolean   if true, primary id matches are ordered by sequence number descending
     * @param checkForPrimaryID boolean  do we need to check for primaryid
     * @param checkForSecondaryID boolean   do we need to check for secondaryid
     * @param buId long     if >=0 used as business unit for the primary id check, else current business unit
     * @param orPackContents boolean  do we need to check wether uniqueitem belongs to ITS
     * @param internalBU boolean - return UI on internal BU disregarding on its existing on external BU's
     * @param checkForRaggedID boolean - should check for any RaggedID code (if found - returns ID of the ragged item)
     * @return long uniqueitem_id, or -1 if nothing was found
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public long getUniqueItemID(String idCodeStr,
                                boolean checkBusinessUnit,
                                boolean checkForTemporaryID,
                                boolean checkForPrimaryID,
                                boolean checkForSecondaryID,
                                long buId,
                                boolean orPackContents,
                                boolean internalBU,
                                boolean checkForRaggedID)
                                 throws ServerArchipelException {
        long uId = -1L;
        long raggedID;
        DTONumber dtoUiIDBuID = new DTONumber(-1L, -1L);

        try {
    // check in uniqueitem
            if( orPackContents )
                checkBusinessUnit = false; //Do not compare with passed BU

            if (checkForPrimaryID) {
                dtoUiIDBuID = checkForPrimaryID(idCodeStr, checkBusinessUnit, buId, orPackContents, internalBU, checkForTemporaryID);
                if (dtoUiIDBuID.getID() > 0){
                    uId = dtoUiIDBuID.getID();
                }
                // This also compares when nothing was found (-1); uId is then still -1 and is
                // returned only if a business unit id could equal -1.
                if (getSession().getCurrentBusinessUnit().getID() == dtoUiIDBuID.getNumber()){
                    return uId; //shortcut - we found UI in current BU as priritet top check
                }
            }

            // A secondary match replaces a primary match only if it is in the current business
            // unit. Otherwise it is used only when no primary match exists.
            if (checkForSecondaryID) {
                dtoUiIDBuID = checkForSecondayID(idCodeStr, checkBusinessUnit, orPackContents, internalBU);
                if (dtoUiIDBuID.getID() > 0) {
                    if (getSession().getCurrentBusinessUnit().getID() == dtoUiIDBuID.getNumber()){
                        uId = dtoUiIDBuID.getID();
                        return uId; // we found UI in current BU as priritet top check
                    }
                    if (uId == -1L) {
                        uId = dtoUiIDBuID.getID();
                    }
                }

            }

            if (!checkForRaggedID)
                return uId;

            // A ragged item found here takes priority over any unique item found above, and its id
            // is returned in place of the unique item id.
            raggedID = checkForRaggedID(idCodeStr);
            if (raggedID <= 0L)
                return uId;
            return raggedID;
        } catch (Exception e) {
            // Any failure, including one from the session lookup, is handled and reported to the
            // caller as -1, the same value as not found.
            ExceptionHandlerServer.handle(e);
            return -1L;
        }
    }
}
