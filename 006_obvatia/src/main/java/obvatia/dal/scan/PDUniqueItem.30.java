package obvatia.dal.scan;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDStatus pdStatus;

    private PDUniqueORPack pdUniqueORPack;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Looks up a scanned primary ID and runs every validation for scanning it into a pack. Returns
     * null when an SQLException occurs, after it is handled. Every rejection is a
     * ServerArchipelException carrying a resource-bundle message. packageType 6 adds the OR pack
     * columns and checks. allowPackContents 2 or 3 accepts wearer-related non-pool items.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String iDCode, int packageType, long packContentsID, byte allowPackContents, boolean useForMultiScan,
                                                              long parentPackID, long packID, boolean checkPackContents) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemScanInfo result = null;
        long sysUserID = 0;
        boolean primary = true;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        long uniqueID = -1;
        long languageID = getSession().getCurrentLanguage().getID();
        int ssPackLabelPrinting = 0;
        // The double assignment stores the session business unit ID once; it is bound twice in the
        // query below.
        long currentBuID = currentBuID = getSession().getCurrentBusinessUnit().getID();
        try {
            // A failure to read the setting is only logged, and it falls back to 0. In that case
            // the "sterilized already scanned" rejection further down never fires.
            ssPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
        } catch (Exception e1) {
            ExceptionHandlerServer.handleWithLogOnly(e1, "");
            ssPackLabelPrinting = 0;
        }

        try {
            conn = Transaction.getConnection();
            // Column positions are read by index below. Positions 18 and 19 only exist when
            // packageType is 6, and CUSTOMEROWNED moves from 18 to 20 in that case. Adding a
            // column anywhere shifts every later index.
            String selectString = "SELECT A.UNIQUEITEM_ID ,A.BUSINESSUNIT_ID, A.STATUS_ID, A.STAY_ID , S.CODE, ST.STAYNR, \n" +
                    "         A.PREVSTAY_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID,\n" +
                    "         PRODUCT.CODE\n"
                    + ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", A.POOLITEM, B.CODE , " + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) +
                    ", A.EXPIRATIONDATE, A.FINISHINGMETHOD_ID,PRODUCT.ACTIVE " + (packageType == 6 ? ", UOP.TREATMENTTYPE_ID, TT.CODE" : "") + ", A.CUSTOMEROWNED "
                    + "  FROM UNIQUEITEM A, STATUS S, STAY ST, PRODUCT, BUSINESSUNIT B" + (packageType == 6 ? ", UNIQUEORPACK UOP LEFT OUTER JOIN TREATMENTTYPE TT ON UOP.TREATMENTTYPE_ID=TT.TREATMENTTYPE_ID\n" : "") + " WHERE A.STATUS_ID = S.STATUS_ID\n" +
                    "   AND A.STAY_ID = ST.STAY_ID\n" +
                    "   AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID\n" +
                    "   AND A.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n" + (packageType == 6 ? "   AND A.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID\n" : "") +
                    "   AND A.PRIMARYID = ? " +
                    " \tAND (A.BUSINESSUNIT_ID = ? OR A.BUSINESSUNIT_ID IN (SELECT C.DELIVERTOBUSINESSUNIT_ID FROM ORDELIVERBUSINESSUNIT C WHERE C.ORBUSINESSUNIT_ID = ? ))";
            stmt = conn.prepareStatement(selectString);

            int index = 1;
            stmt.setString(index++, iDCode);
            stmt.setLong(index++, currentBuID);
            stmt.setLong(index++, currentBuID);
            rs = stmt.executeQuery();
            // SQLState code 1403 signals "no row found". It is routed to the SQLException handler
            // below, so an unknown ID ends with a null result rather than a message.
            if (!rs.next())
                throw new SQLException("", "", 1403);

            uniqueID = rs.getLong(1);

            UniqueItem ui = null;
            long wearerEmpl = 0;
            long distributionPoint = 0;

            int poolValue = rs.getInt(12);
            long stayID = -1;
            // Pool value 0 is rejected as still in stock. Values 1, 2 and 3 are the only ones that
            // produce a UniqueItem below. Any other value ends in the "pool item not allowed"
            // rejection.
            if (poolValue == 0)
                throw new ServerArchipelException(getResourceBundle().getString("msgItemStillStock"), getResourceBundle().getString("msgItemStillStock"));

            if (!pdUniqueORPack.validateUIStatusIfUIIsPackContent(uniqueID))
                throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackOfUniqueItemIs"), getResourceBundle().getString("msgStatusOfPackOfUniqueItemIs"));

            // The stay check is skipped for value 3. Values 1 and 2 are rejected when they already
            // sit in the stay returned by the cache for (1, 35).
            if (poolValue != 3) {
                stayID = appServerCache.getStayID(1, 35, getSession().getLocale());

                if (rs.getLong(4) == stayID) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgItemAlreadyAssembled"), getResourceBundle().getString("msgItemAlreadyAssembled"));
                }
            }
            if ("N".equalsIgnoreCase(rs.getString(17))) {
                throw new ServerArchipelException(getResourceBundle().getString("msgProductIsInactive"), getResourceBundle().getString("msgProductIsInactive"));

            }
            // only Pool, Non-Pool and Packs
            if (poolValue == 1 || poolValue == 3 || poolValue == 2) {
                ui = new UniqueItemPool(uniqueID);
                load(ui);
            }

            // A pool item that is tied to a customer is refused when allowPackContents is 0 or 2.
            if (ui == null || (poolValue == 1 && ui.getRelatedCustomer() != null && (allowPackContents == 0 || allowPackContents == 2))) {
                throw new ServerArchipelException(getResourceBundle().getString("msgPoolItemNptAllowed"), getResourceBundle().getString("msgPoolItemNptAllowed"));
            }
            if (poolValue == 2) {
                // If no wearer row exists, the non-pool item passes with customer, wearer
                // employment and distribution point left at 0.
                stmt2 = conn.prepareStatement("SELECT W.CUSTOMER_ID, UIN.WEAREREMPLOYMENT_ID, WE.DISTRIBUTIONPOINT_ID FROM UNIQUEITEMNONPOOL UIN, WEAREREMPLOYMENT WE, WEARER W WHERE UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND WE.WEARER_ID = W.WEARER_ID AND UIN.UNIQUEITEM_ID = ?");
                stmt2.setLong(1, uniqueID);
                rs2 = stmt2.executeQuery();
                if (rs2.next()) {
                    if (allowPackContents == 2 || allowPackContents == 3) {
                        ui.setRelatedCustomer(new Customer(rs2.getLong(1)));
                        wearerEmpl = rs2.getLong(2);
                        distributionPoint = rs2.getLong(3);
                    } else {
                        throw new ServerArchipelException(getResourceBundle().getString("msgNotWearerRelated"), getResourceBundle().getString("msgNotWearerRelated"));
                    }
                }
                DbUtils.close(rs2, stmt2);
            }
            // Only value-3 items can be scanned as OR packs. They must also belong to the current
            // business unit itself; the delivery units accepted by the main query are not enough.
            if (packageType == 6) {
                //check if pack or RUI
                if (poolValue != 3)
                    throw new ServerArchipelException(getResourceBundle().getString("msgNotAnORPack"), getResourceBundle().getString("msgNotAnORPack"));

                long uniqueItemBU = rs.getLong(2);
                if (uniqueItemBU != getSession().getCurrentBusinessUnit().getID()) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgBelongsToBU") + " " + rs.getString(13), getResourceBundle().getString("msgBelongsToBU") + " " + rs.getString(13));
                }
                long uiStatusID = rs.getLong(3);
                // Statuses are resolved by type "OR" plus code, because the IDs differ per
                // database. Code 20 is treated as assembled and code 30 as sterilized.
                Status statusAssembled = new Status();
                statusAssembled.setStatusType("OR");
                statusAssembled.setCode("20");
                pdStatus.loadByUniqueIndex(statusAssembled);

                // Status Sterilized
                Status statusSterilized = new Status();
                statusSterilized.setStatusType("OR");
                statusSterilized.setCode("30");
                pdStatus.loadByUniqueIndex(statusSterilized);

                // With PACKLABELPRINTING set to 2, a pack that is already sterilized is rejected
                // outright. The check runs before the general status check, which would otherwise
                // accept it.
                if ((ssPackLabelPrinting == 2) && (uiStatusID == statusSterilized.getID()))
                    throw new ServerArchipelException("ItemSterilizedAllreadyScanned");

                if ((uiStatusID != statusAssembled.getID()) && (uiStatusID != statusSterilized.getID()))
                    throw new ServerArchipelException(getResourceBundle().getString("msgStatusOfPackIs") + " " + rs.getString(14), getResourceBundle().getString("msgStatusOfPackIs") + " " + rs.getString(14));
                // An expiration date on or before today counts as expired.
                if (ABSDateUtils.compareSQLDates(rs.getDate(15), Date.valueOf(LocalDate.now())) <= 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgPackExpired"), getResourceBundle().getString("msgPackExpired"));
                }

                // Compares the sterile flag of the parent pack's product with that of the scanned
                // sub-pack. If parentPackID matches nothing, there is no row and no check is made.
                String sterileCompatibleSQL = "SELECT PORP.STERILE, SONPORP.STERILE, SONPACK.STATUS_ID"
                        + " FROM PRODUCTORPACK PORP, UNIQUEITEM PACK, PRODUCTORPACK SONPORP, UNIQUEITEM SONPACK"
                        + " WHERE PORP.PRODUCT_ID = PACK.PRODUCT_ID"
                        + " AND PACK.UNIQUEITEM_ID = ? AND SONPACK.PRODUCT_ID = SONPORP.PRODUCT_ID AND SONPACK.UNIQUEITEM_ID = ? ";

                PreparedStatement sterileCompatibleSTMT = null;
                ResultSet sterileCompatibleRS = null;
                try {
                    sterileCompatibleSTMT = conn.prepareStatement(sterileCompatibleSQL);

                    sterileCompatibleSTMT.setLong(1, parentPackID);
                    sterileCompatibleSTMT.setLong(2, uniqueID);
                    sterileCompatibleRS = sterileCompatibleSTMT.executeQuery();
                    if (sterileCompatibleRS.next()) {
                        int sterileParent = sterileCompatibleRS.getInt(1);
                        int sterileSonPack = sterileCompatibleRS.getInt(2);
                        long statusSterileSonPack = sterileCompatibleRS.getLong(3);
                        // A non-sterile parent needs a sterile sub-pack that has already been
                        // sterilized. A sterile parent must not receive a sterile sub-pack that is
                        // already sterilized.
                        if ((sterileParent == 0) && (sterileSonPack == 1) && (statusSterileSonPack != statusSterilized.getID())) {
                            throw new ServerArchipelException(getResourceBundle().getString("msgPackNotSterilized"), "");
                        } else if ((sterileParent == 1) && (sterileSonPack == 1) && (statusSterileSonPack == statusSterilized.getID())) {
                            throw new ServerArchipelException(getResourceBundle().getString("msgPackAlreadytSterilized"), "");
                        }
                    }
                } finally {
                    try {
                        if (sterileCompatibleRS != null)
                            sterileCompatibleRS.close();
                        if (sterileCompatibleSTMT != null)
                            sterileCompatibleSTMT.close();
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }

            }

            if (!useForMultiScan) {

                // Stay code 20 is required for a single scan. Stay number 20 additionally triggers
                // an immediate in-scan of the item, inside the same transaction and before the
                // pack contents check.
                if (!rs.getString(5).equals("20")) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgItemNotInCirculation"), "");
                }
                if (rs.getInt(6) == 20) {
                    ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
                    scanProcedures.initialize(null);
                    scanProcedures.processInScan(ui, null, false, null, null, 0);
                }

                // The contents check tries four lookups in order. First the item's product and
                // size must match the given contents row. If not, a match on another row of the
                // same pack is an error. Next it tries the row's alternatives. Finally, an
                // alternative on another row is again an error, and no match anywhere means the
                // product is not allowed in the pack.
                if (checkPackContents) {
                    //Verify if item fits the pack contents
                    stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI " +
                            "INNER JOIN PACKCONTENTS PC ON UI.PRODUCT_ID = PC.PRODUCT_ID AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " +
                            "WHERE UI.PRIMARYID = ? AND PC.PACKCONTENTS_ID = ? ");
                    stmt2.setString(1, iDCode);
                    stmt2.setLong(2, packContentsID);
                    rs2 = stmt2.executeQuery();
                    if (!rs2.next()) {
                        DbUtils.close(rs2, stmt2);
                        stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI " +
                                "INNER JOIN PACKCONTENTS PC ON UI.PRODUCT_ID = PC.PRODUCT_ID AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " +
                                "WHERE UI.PRIMARYID = ? AND PC.PACK_ID = ? ");
                        stmt2.setString(1, iDCode);
                        stmt2.setLong(2, packID);
                        rs2 = stmt2.executeQuery();
                        if (rs2.next())
                            throw new ServerArchipelException(getResourceBundle().getString("msgProductDefinedForDifferentRow"), "");
                        else {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI " +
                                    ",PACKCONTENTS PC,PACKCONTENTSALTERNATIVE PCA " +
                                    "WHERE PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID AND  UI.PRODUCT_ID = PCA.PRODUCT_ID " +
                                    "AND  UI.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID " +
                                    "AND UI.PRIMARYID = ? AND PC.PACKCONTENTS_ID = ? ");
                            stmt2.setString(1, iDCode);
                            stmt2.setLong(2, packContentsID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                DbUtils.close(rs2, stmt2);
                                stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI " +
                                        ",PACKCONTENTS PC,PACKCONTENTSALTERNATIVE PCA " +
                                        "WHERE PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID AND  UI.PRODUCT_ID = PCA.PRODUCT_ID " +
                                        "AND  UI.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID " +
                                        "AND UI.PRIMARYID = ? AND PC.PACK_ID = ? ");
                                stmt2.setString(1, iDCode);
                                stmt2.setLong(2, packID);
                                rs2 = stmt2.executeQuery();
                                if (rs2.next())
                                    throw new ServerArchipelException(getResourceBundle().getString("msgProductDefinedForDifferentRow"), "");
                                else
                                    throw new ServerArchipelException(getResourceBundle().getString("msgProductNotContentsOrAlternatives"), "");
                            }

                        }
                    }
                }
            }
            result = new UniqueItemScanInfo();
            result.setId(uniqueID);
            result.setStatusID(rs.getLong(3));
            result.setStayID(rs.getLong(4));
            result.setPrevStayID(rs.getLong(7));
            result.setProductID(rs.getLong(8));
            result.setSizeID(rs.getLong(9));
            result.setProductCode(rs.getString(10));
            result.setProductDescription(rs.getString(11));
            result.setPrimaryID(iDCode);
            long finishingMethod = rs.getLong(16);
            // A NULL finishing method is reported as -1, not 0.
            if (rs.wasNull())
                result.setFinishingMethodID(-1);
            else
                result.setFinishingMethodID(finishingMethod);

            ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
            scanProcedures.initialize(null);
            scanProcedures.addUI(ui);
            // The 32 is the dialog argument passed to the flag lookup.
            List flagList = scanProcedures.getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uniqueID, 32);
            result.setFlags(flagList);

            // This is the index of the last fixed column. The customer-owned flag is read one
            // position past it.
            int lastIndex = 17;
            if (packageType == 6) {
                result.setTreatmentTypeID(rs.getLong(18));    /* Returning TreatmentType only when scanning a pack */
                result.setTreatmentTypeCode(rs.getString(19));
                lastIndex = 19;
            }
            result.setPoolItemValue(poolValue);
            // Only value 2 counts as non-pool. Values 1 and 3 are both reported as pool items.
            result.setPoolItem(poolValue == 2 ? false : true);

            // ui cannot be null here, because the null case was rejected above.
            if (ui.getRelatedCustomer() != null) {
                result.setCustomerID(ui.getCustomer().getID());
            }

            if (poolValue == 2) {
                result.setCustomerOwned("Y".equals(rs.getString(lastIndex + 1)));
                result.setWearerConsID(wearerEmpl);
                result.setDepartmentID(distributionPoint);
            }

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex, true);
            result = null;
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }

        return result;

    }

    /*
 * 1. read the individual unique item setting for the actual number of washes on this item, and
 *    return this.
 */
    public int getActualNumberOfWashes(long uniqueItemID) throws
            ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        int noOfWashes = 0;

        try {

            conn = Transaction.getConnection();
            /* get the unique item specific noOfWashes */
            sqlString = "select ui.washestotal from uniqueitem ui where ui.uniqueitem_id = ?";
            stmt = conn.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                noOfWashes = rs.getInt(1);
            }
            DbUtils.close(rs, stmt);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noOfWashes;
    }

    /**
     * Keeps the older signature by passing false as the extra final argument.
     */
    public long getUniqueItemID(String idCodeStr, boolean checkBusinessUnit,boolean checkForTemporaryID, boolean checkForPrimaryID,
                                boolean checkForSecondaryID, long buId) throws ServerArchipelException {
        return getUniqueItemID(idCodeStr, checkBusinessUnit, checkForTemporaryID, checkForPrimaryID, checkForSecondaryID, buId, false);
    }
    
    /**
     * Clears the loss-charge flag on both the unique non-pool and the non-unique items of one
     * wearer inventory. The two updates run on the shared transaction connection, so committing is
     * left to the caller.
     */
    public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatementUINP = " UPDATE UNIQUEITEMNONPOOL UINP SET UINP.CHARGEDFORLOSS = 'N' WHERE UINP.WEARERINVENTORY_ID = ? ";
            String sqlStatementNUI = " UPDATE NONUNIQUEITEM NUI SET NUI.CHARGEDFORLOSS = 'N' WHERE NUI.WEARERINVENTORY_ID = ? ";

            stmt = con.prepareStatement(sqlStatementUINP);
            stmt.setLong(1, wearerInventoryID);
            stmt.executeUpdate();
            // The first statement is closed before its variable is reused; the finally block only
            // closes the second one.
            stmt.close();
            stmt = con.prepareStatement(sqlStatementNUI);
            stmt.setLong(1, wearerInventoryID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /* Validate the IDChipCode: returns the wearer employment of the non-pool item, or -1 */
    public long validateChipCodeForIssuebagContentsScan(long businessUnitID, String IDCode) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long wearerEmploymentID = -1;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "select uinp.weareremployment_id from uniqueitemnonpool uinp, uniqueitem ui where ui.uniqueitem_id = uinp.uniqueitem_id and ui.businessunit_id = ? and ui.primaryid = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            stmt.setString(2, IDCode);
            rs = stmt.executeQuery();
            // Only the first matching row is used. If nothing matches, or an error is handled, the
            // result stays -1.
            if (rs.next()) {
                wearerEmploymentID = rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerEmploymentID;
    }
    
}
