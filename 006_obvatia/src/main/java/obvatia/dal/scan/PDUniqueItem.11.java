package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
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

    /**
     * COUNT always returns one row, so the empty check is only a guard. A handled error returns 0.
     */
    public int getNoOfRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select count (*) from repairpointer rp"
                    + " where rp.uniqueitem_id = ? and rp.flag_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, flagID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Defaults to printing. The method returns true when no wearer inventory row matches, or when
     * PRINTNAMELABEL is null or anything other than "N".
     */
    public boolean isPrintNameLabelOnEmblemTemplateLevel(long productID, long sizeDefinitionID, long wearerEmploymentID)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            // The outer join keeps wearer inventory rows that have no emblem template. For such
            // rows the label column is null, which counts as "print".
            String sqlStatement = "SELECT PRINTNAMELABEL FROM WEARERINVENTORY W"
                    + " left outer join EMBLEMTEMPLATE E on W.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID "
                    + " WHERE W.PRODUCT_ID = ?"
                    + " AND W.SIZEDEFINITION_ID = ? AND W.WEAREREMPLOYMENT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefinitionID);
            stmt.setLong(3, wearerEmploymentID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return true;
            } else {
                rs.getString(1);

                if (rs.getString(1) == null || !"N".equals(rs.getString(1))) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only after a handled exception, in which case the result is false.
        return false;
    }

    /**
     * Fills business unit, plant, identifiers, issue dates, quality grade, ownership, pool flag
     * and finishing method from a single row. The inner joins require business unit, plant and
     * fixed info to exist, otherwise no row is returned.
     */
    public void loadInfoForPrintQueue(UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        con = Transaction.getConnection();

        try {
            String sqlStatement = "select BU.PLANT_ID, PLANT.CODE, PLANT.NAME, PLANT.LANGUAGE_ID,"
                    + " UI.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION,"
                    + " UI.PRIMARYID, SECUI.SECONDARYID,"
                    + " UIFIXEDINFO.FIRSTISSUEDATE, UIFIXEDINFO.LASTISSUEDATE,"
                    + " UIFIXEDINFO.ENDDATEFULLRENT,"
                    + " UINP.GARMENTSEQUENCENUMBER,"
                    + " UIFIXEDINFO.QUALITYGRADE_ID, QG.CODE,"
                    + " UI.CUSTOMEROWNED, UI.POOLITEM, UI.FINISHINGMETHOD_ID"
                    + " from UNIQUEITEM UI "
                    + "       left outer join SECONDARYUNIQUEITEM SECUI on UI.UNIQUEITEM_ID = SECUI.UNIQUEITEM_ID  "
                    + "        left outer join UNIQUEITEMNONPOOL UINP on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID ,"
                    + " BUSINESSUNIT BU, PLANT, UNIQUEITEMFIXEDINFO UIFIXEDINFO "
                    + "      left outer join QUALITYGRADE QG on UIFIXEDINFO.QUALITYGRADE_ID = QG.QUALITYGRADE_ID"
                    + " where UI.UNIQUEITEM_ID = ?"
                    + " and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID"
                    + " and BU.PLANT_ID = PLANT.PLANT_ID"
                    + " and UI.UNIQUEITEM_ID = UIFIXEDINFO.UNIQUEITEM_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem.getID());

            rs = stmt.executeQuery();

            // No row raises the same error code as Oracle's no-data-found case, which goes to the
            // central handler.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            // The business unit is set before its plant, because the plant setters below go
            // through getBusinessUnit().
            uniqueItem.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
            uniqueItem.getBusinessUnit().setPlant(new Plant(rs.getLong(1)));
            uniqueItem.getBusinessUnit().getPlant().setCode(rs.getString(2));
            uniqueItem.getBusinessUnit().getPlant().setName(rs.getString(3));
            uniqueItem.getBusinessUnit().getPlant().setLanguage(new Language(rs.getLong(4)));

            uniqueItem.getBusinessUnit().setCode(rs.getString(6));
            uniqueItem.getBusinessUnit().setDescription(rs.getString(7));

            uniqueItem.setPrimaryID(rs.getString(8));
            uniqueItem.setSecondaryID(rs.getString(9));
            uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
            uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(10));
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(11));
            uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(12));
            // The sequence number is applied only to non-pool items. getInt gives 0 when the
            // non-pool row is missing.
            if (uniqueItem instanceof UniqueItemNonPool) {
                ((UniqueItemNonPool) uniqueItem).setGarmentSequenceNumber(rs.getInt(13));
            }
            // wasNull must be checked straight after this read, before any other column is
            // fetched, or it reports on the wrong column.
            long qualityGradeID = rs.getLong(14);
            if (rs.wasNull()) {
                uniqueItem.getUniqueItemFixedInfo().setQualityGrade(null);
            } else {
                uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
                uniqueItem.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(15));
            }
            // Only the exact value "Y" counts as customer owned. Null or any other value counts as
            // false.
            uniqueItem.setCustomerOwned("Y".equals(rs.getString(16)));
            uniqueItem.setPoolItem(rs.getInt(17));
            long fmID = rs.getLong(18);
            if (!rs.wasNull()) {
                uniqueItem.setFinishingMethod(new FinishingMethod(fmID));
            } else {
                uniqueItem.setFinishingMethod(null);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Clears both the line reference in UNIQUEITEMNONPOOL and the work order reference in
     * UNIQUEITEM for every given ID, stamping the current user and time.
     */
    public void clearReplacementWorkOrder(List<Long> uniqueItemIDs) throws ServerArchipelException {
        // A null or empty list returns before any SQL is built, so the IN condition never has zero
        // placeholders.
        if (ABSCollectionsUtils.isEmpty(uniqueItemIDs)) {
            return;
        }
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();

            String sqlStatement = "UPDATE UNIQUEITEMNONPOOL SET REPLACEMENTWORKORDERLINE_ID = NULL,"
                    + " SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + " where " + prepareConditionsForSqlInSplitted("UNIQUEITEM_ID", uniqueItemIDs.size());

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            for (Long id : uniqueItemIDs) {
                stmt.setLong(i++, id);
            }
            stmt.executeUpdate();
            // Closed here because the variable is reassigned for the second update.
            DbUtils.close(stmt);

            sqlStatement = "UPDATE UNIQUEITEM SET REPLACEMENTWORKORDER_ID = NULL,"
                    + " SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + " where " + prepareConditionsForSqlInSplitted("UNIQUEITEM_ID", uniqueItemIDs.size());

            stmt = con.prepareStatement(sqlStatement);
            i = 1;
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));

            for (Long id : uniqueItemIDs) {
                stmt.setLong(i++, id);
            }
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the REPLACEMENTWORKORDERLINE_ID that was cleared. It returns -1 when the item has no
     * UNIQUEITEMNONPOOL row, when that column is already null, or on a handled error.
     */
    public long clearReplacementWorkOrder(long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long prevWorkOrderID = -1;

        try {
            con = Transaction.getConnection();

            String sqlStatement = "SELECT REPLACEMENTWORKORDERLINE_ID FROM UNIQUEITEMNONPOOL"
                    + " where UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);

            rs = stmt.executeQuery();
            // Both early returns leave UNIQUEITEM untouched, so REPLACEMENTWORKORDER_ID is cleared
            // only when a non-pool line reference existed.
            if (!rs.next()) {
                return -1;
            }
            prevWorkOrderID = rs.getLong(1);
            if (rs.wasNull()) {
                return -1;
            }
            sqlStatement = "UPDATE UNIQUEITEMNONPOOL SET REPLACEMENTWORKORDERLINE_ID = NULL,"
                    + " SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + " where UNIQUEITEM_ID = ? ";

            // The previous statement is closed before its variable is reused. The finally block
            // only closes the last one.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, uniqueItemID);
            stmt.executeUpdate();

            sqlStatement = "UPDATE UNIQUEITEM SET REPLACEMENTWORKORDER_ID = NULL,"
                    + " SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + " where UNIQUEITEM_ID = ? ";
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, uniqueItemID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return prevWorkOrderID;
    }

    public void clearPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        long prevWorkOrderID = -1;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE UNIQUEITEM SET planneddeliverydate = NULL,"
                    + " SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + " where UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Fetches noOfElements values from the named sequence in one round trip. CONNECT BY LEVEL
     * produces one row per requested value. Each value is left-padded with '0' to the given
     * length; for example, 42 with length 6 becomes "000042".
     */
    public List<String> getStringSequenceNextValArray(String seqName, int length, int noOfElements) throws Exception {
        List<String> arrSequenceIds = new ArrayList<>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();

            // The sequence name is concatenated into the SQL text, because a sequence cannot be
            // bound as a parameter.
            String sqlStatement = "select " + seqName + ".nextval  from DUAL "
                    + " connect by level <= ?";
            stmt = conn.prepareStatement(sqlStatement);

            stmt.setInt(1, noOfElements);
            rs = stmt.executeQuery();
            while (rs.next()) {
                arrSequenceIds.add(ABSStringUtils.LeftPad(rs.getString(1).trim(), length, '0'));
                if (logger.isDebugEnabled()) {
                    logger.debug("getStringSequenceNextValArray returns=" + rs.getString(1).trim());
                }
            }

        } catch (SQLException e) {
            // 2289 is the Oracle error for a missing sequence. It is reported with a dedicated
            // message, and whatever was collected so far is returned.
            if (e.getErrorCode() == 2289) {
                ExceptionHandlerServer.handle(e, "", this.getResourceBundle("ServerMessages_Res").getString("msgError_SEQ_NOT_FOUND"), true, true);
            } else {
                ExceptionHandlerServer.handle(e);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return arrSequenceIds;
    }

    /**
     * Returns an empty string when the handler does not rethrow.
     */
    public String getStringSequenceNextVal(String seqName) throws Exception {
        Connection conn = null;
        try {
            conn = Transaction.getConnection();
            return getStringSequenceNextVal(conn, seqName);
        } catch (SQLException e) {
            if (e.getErrorCode() == 2289) {
                ExceptionHandlerServer.handle(e, "", this.getResourceBundle("ServerMessages_Res").getString("msgError_SEQ_NOT_FOUND"), true, true);
            } else {
                ExceptionHandlerServer.handle(e);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return "";
    }

    public String getStringSequenceNextVal(Connection conn, String seqName) throws SQLException {
        // The numeric sequence value is returned unpadded as text.
        return "" + super.getSequenceNextVal(conn, seqName);
    }

    public void loadInfoForIssue(UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = getSqlStatementForIssueLoadInfo();

            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholder order in the built statement: the session
            // language ID first, then the unique item ID.
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, uniqueItem.getID());

            rs = stmt.executeQuery();

            // No row raises the same error code as Oracle's no-data-found case, which is then
            // passed to the central handler.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            index = 1;
            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

            // Reads the first column only so that wasNull reports whether the item has a quality
            // grade. The index is not advanced here, so the grade ID is read again below.
            rs.getLong(index);
            QualityGrade qualityGrade = null;
            if (!rs.wasNull()) {
                // The four reads advance the index over the grade ID, code, description and
                // priority. The else branch must skip the same number of columns so that later
                // reads stay aligned.
                qualityGrade = new QualityGrade(rs.getLong(index++));
                qualityGrade.setCode(rs.getString(index++));
                qualityGrade.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                qualityGrade.setPriority(rs.getInt(index++));
            } else {
                // skip the four quality grade columns
                index += 4;
            }

            uniqueItemFixedInfo.setQualityGrade(qualityGrade);
            uniqueItemFixedInfo.setTemporaryID("Y".equals(rs.getString(index++)));

            long stockroomLocationID = rs.getLong(index++);
            uniqueItemFixedInfo.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockroomLocationID));

            // Assumes the item already carries a Product. Only its code and description are filled
            // in here.
            uniqueItem.getProduct().setCode(rs.getString(index++));
            uniqueItem.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));

            // Stockroom ID and code are read only when a location exists. Otherwise the two
            // columns are skipped to keep the index aligned with the select list.
            if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                uniqueItemFixedInfo.getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(index++)));
                uniqueItemFixedInfo.getStockRoomLocation().getStockRoom().setCode(rs.getString(index++));
            } else {
                index += 2;
            }

            uniqueItemFixedInfo.setFirstIssueDate(rs.getDate(index++));
            uniqueItemFixedInfo.setLastIssueDate(rs.getDate(index++));
            uniqueItemFixedInfo.setNumberOfIssues(rs.getInt(index++));
            uniqueItemFixedInfo.setDaysInCircPrevIssue(rs.getInt(index++));
            uniqueItemFixedInfo.setDaysInStockPrevious(rs.getInt(index++));
            uniqueItemFixedInfo.setLastOnStockDate(rs.getDate(index++));

            uniqueItemFixedInfo.setHistReplacementPriceFirstUse(rs.getDouble(index++));
            uniqueItemFixedInfo.setHistReplacementPriceLastUse(rs.getDouble(index++));
            uniqueItemFixedInfo.setPurchaseDate(rs.getDate(index++));
            uniqueItemFixedInfo.setEndDateFullRent(rs.getDate(index++));
            uniqueItemFixedInfo.setPurchasePrice(rs.getDouble(index++));
            // getLong returns 0 for SQL NULL, so a missing supplier, currency, reason code or
            // invoice line yields an object with ID 0 rather than null.
            uniqueItemFixedInfo.setSupplier(new Supplier(rs.getLong(index++)));
            uniqueItemFixedInfo.setCurrency(new Currency(rs.getLong(index++)));
            uniqueItemFixedInfo.setReasonCode(new ReasonCode(rs.getLong(index++)));
            uniqueItemFixedInfo.setLossChargeInvoiceLine(new InvoiceLineProduct(rs.getLong(index++)));
            // This is the last column, so the index is not advanced.
            uniqueItemFixedInfo.setWearerInventoryCreditID(rs.getLong(index));

            return;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The column order here is the contract for loadInfoForIssue's index arithmetic. Adding,
     * removing or moving a column means updating the reads and the skip counts there.
     */
    private String getSqlStatementForIssueLoadInfo() {
        return """
                select UIFI.QUALITYGRADE_ID,
                       QG.CODE,
                """
                + getCFsDescriptionSubSelect("UIFI.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID()))
                + """
                ,
                       QG.PRIORITY,
                       UIFI.TEMPORARYID,
                       UIFI.STOCKROOMLOCATION_ID,
                       P.CODE,
                       PRODUCT_DESC.DESCRIPTION,
                       SRL.STOCKROOM_ID,
                       SR.CODE,
                       UIFI.FIRSTISSUEDATE,
                       UIFI.LASTISSUEDATE,
                       UIFI.NUMBEROFISSUES,
                       UIFI.DAYSINCIRCPREVISSUE,
                       UIFI.DAYSINSTOCKPREVIOUS,
                       UIFI.LASTONSTOCKDATE,
                       UIFI.HISTREPLACEMENTPRICEFIRSTISSUE,
                       UIFI.HISTREPLACEMENTPRICELASTISSUE,
                       UIFI.PURCHASEDATE,
                       UIFI.ENDDATEFULLRENT,
                       UIFI.PURCHASEPRICE,
                       UIFI.SUPPLIER_ID,
                       UIFI.CURRENCY_ID,
                       UIFI.REASONCODE_ID,
                       UIFI.LOSSCHARGEINVOICELINE_ID,
                       UIFI.WEARERINVENTORYCREDIT_ID
                  from UNIQUEITEMFIXEDINFO UIFI
                  left outer join STOCKROOMLOCATION SRL
                    on (SRL.STOCKROOMLOCATION_ID = UIFI.STOCKROOMLOCATION_ID)
                  left outer join STOCKROOM SR
                    on (SR.STOCKROOM_ID = SRL.STOCKROOM_ID)
                  left outer join QUALITYGRADE QG
                    on UIFI.QUALITYGRADE_ID = QG.QUALITYGRADE_ID, UNIQUEITEM UI, PRODUCT P
                """
                + getCFsDescription("P.PRODUCT_ID", "PRODUCT")
                + " where UIFI.UNIQUEITEM_ID = ?\n"
                + "   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                + "   and UI.PRODUCT_ID = P.PRODUCT_ID";
    }

    public long getUniqueItemIDCheckTemporary(String idCodeStr) throws ServerArchipelException {
        return getUniqueItemID(idCodeStr, true, true, true, true, -1L);
    }

}
