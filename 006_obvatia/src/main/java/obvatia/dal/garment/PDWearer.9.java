package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.dto.mua.request.RepairScanRequestDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

    /**
     * Returns the wearer's items whose primary ID (or, when useSecondaryId is set, also secondary
     * ID) matches the request code and whose inventory line is still active today. Descriptions
     * use the wearer's language and fall back to the customer's when missing. Returns an empty
     * list when nothing matches; errors go to ExceptionHandlerServer.
     */
    public List<UniqueItemNonPool> getUniqueItemForRepairScan(boolean useSecondaryId, RepairScanRequestDTO request, long wearerLanguageID, long customerLanguageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemNonPool> uniqueItemsForRepair = new ArrayList<UniqueItemNonPool>();
        try {
            // With isFullIDCode false, only the last five characters are compared: SUBSTR from
            // LENGTH - 4 for 5 characters, so for a 12-character code positions 8 to 12 must equal
            // the given value. A code shorter than five characters yields a start position of zero
            // or less and does not match a five-character key.
            String sqlStmtForSecondaryID = "union " +
                    "select UI.UNIQUEITEM_ID as UNIQUEITEM_ID," +
                    "\t\tSUI.SECONDARYID      as IDCODE, " +
                    "\tUI.STATUS_ID         as STATUS_ID, " +
                    "\tUI.PRODUCT_ID        as PRODUCT_ID, " +
                    "\tUI.SIZEDEFINITION_ID as SIZEDEFINITION_ID  " +
                    "  from SECONDARYUNIQUEITEM SUI, UNIQUEITEM UI " +
                    "  where UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID and " +
                    (request.isFullIDCode() ? " SUI.SECONDARYID = ?" : " SUBSTR(SUI.SECONDARYID, LENGTH(SUI.SECONDARYID) - 4, 5) = ?");

            // Placeholder order follows the text: the primary-ID code first, then the secondary-ID
            // code only when useSecondaryId adds the union branch, then the wearer ID. Adding a
            // '?' anywhere in this text shifts every bind index below.
            String sqlStatement = "with UNIQUEITEMSFORIDCODE as (" +
                    "select UI.UNIQUEITEM_ID as UNIQUEITEM_ID, " +
                    "        UI.PRIMARYID     as IDCODE, " +
                    "        UI.STATUS_ID     as STATUS_ID, " +
                    "        UI.PRODUCT_ID    as PRODUCT_ID, " +
                    "        UI.SIZEDEFINITION_ID as SIZEDEFINITION_ID  " +
                    "  from UNIQUEITEM UI where " +
                    (request.isFullIDCode() ? " UI.PRIMARYID = ? " : " SUBSTR(UI.PRIMARYID, LENGTH(UI.PRIMARYID) - 4, 5) = ?") +
                    (useSecondaryId ? sqlStmtForSecondaryID : "") + ")" +
                    "select UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID, UNIQUEITEMSFORIDCODE.STATUS_ID, UNIQUEITEMSFORIDCODE.IDCODE, UNIQUEITEMSFORIDCODE.PRODUCT_ID, " +
                    "coalesce (" +
                    "(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = " + wearerLanguageID + ")," +
                    " (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = " + customerLanguageID + ")" +
                    ")," +
                    " coalesce (" +
                    "(select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID =" + wearerLanguageID + ")," +
                    " \r\n       " +
                    " (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID =" + customerLanguageID + "))" +
                    "   from UNIQUEITEMSFORIDCODE, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARERINVENTORY WI " +
                    " where UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
                    "  and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                    "\t\tand WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
                    "\t\tand (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate) " +
                    "   and WE.WEARER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, request.getIdCode());
            if (useSecondaryId) {
                stmt.setString(index++, request.getIdCode());
            }
            // The wearer ID is always the last placeholder, so it takes whatever index is left
            // after the one or two code bindings: 2 without secondary IDs, 3 with them.
            stmt.setLong(index, request.getWearerID());
            rs = stmt.executeQuery();
            // Column order is UNIQUEITEM_ID, STATUS_ID, IDCODE, PRODUCT_ID, product description,
            // size description; the index walk below depends on that exact order. IDCODE can come
            // from the primary or the secondary ID, yet it is always stored as the primary ID.
            while (rs.next()) {
                index = 1;
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
                ui.setStatus(new Status(rs.getLong(index++)));
                ui.setPrimaryID(rs.getString(index++));
                Product product = new Product(rs.getLong(index++));
                product.setDescription(rs.getString(index++));
                ui.setProduct(product);
                // The size definition carries only its description here, since SIZEDEFINITION_ID
                // is not in the select list.
                SizeDefinition sd = new SizeDefinition();
                sd.setDescription(rs.getString(index));
                ui.setSizeDefinition(sd);
                uniqueItemsForRepair.add(ui);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemsForRepair;
    }

    /**
     * Loads the new-wearer data for the given wearer IDs. Because of the joins through employment,
     * distribution point and department, a wearer with several employments yields one DTO per
     * employment, and a wearer lacking any of those rows is left out.
     */
    public List<DTONewWearerForMUA> loadNewWearers(List<Long> wearerIDs) throws ServerArchipelException {
        List<DTONewWearerForMUA> listDTO = new ArrayList<DTONewWearerForMUA>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select  W.WEARER_ID, W.WEARERNUMBER, W.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.CRMCUSTOMERNUMBER, C.LANGUAGE_ID, "
                    + " D.DESCRIPTION, W.FULLNAME, W.EMAILADDRESS, W.EMAILSTATUS, W.PASSWORD"
                    + " from WEARER W join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID JOIN WEAREREMPLOYMENT WE ON WE.WEARER_ID = W.WEARER_ID "
                    + "JOIN DISTRIBUTIONPOINT DP ON DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\r\n"
                    + " JOIN DEPARTMENT D ON D.DEPARTMENT_ID = DP.DEPARTMENT_ID where "
                    + prepareConditionsForSqlInSplitted("W.WEARER_ID", wearerIDs, wearerIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                DTONewWearerForMUA dto = new DTONewWearerForMUA();
                dto.setWearerID(rs.getLong(index++));
                dto.setWearerNumber(rs.getLong(index++));
                dto.setCustomerID(rs.getLong(index++));
                dto.setCustomerNumber(rs.getLong(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setCustomerCRMNumber(rs.getString(index++));
                dto.setCustomerLanguageID(rs.getLong(index++));
                dto.setDepartmentDescription(rs.getString(index++));
                dto.setWearerFullName(rs.getString(index++));
                dto.setEmailAddress(rs.getString(index++));
                dto.setEmailStatus(rs.getInt(index++));
                // The stored password is kept encrypted; it is decrypted here so the DTO carries
                // the plain value.
                dto.setPassword(ABSCripto.decryptPassword(rs.getString(index)));
                listDTO.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return listDTO;
    }

    /**
     * Returns one replacement price per distinct customer, product, size and finishing method
     * among the first-sequence employments of the given customers. The price is computed by
     * PACK_PRICE.REPLACEMENT_PRICE at sysdate, not at minRouteDate.
     */
    public List<DTOCustomerProductSizeFinishingMethodPrice> getReplacementPricesForDistinctCustomerProductSizeFm(List<Long> customerIDList, java.sql.Date minRouteDate)
            throws ServerArchipelException {
        List<DTOCustomerProductSizeFinishingMethodPrice> prices = new ArrayList<DTOCustomerProductSizeFinishingMethodPrice>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Since WEARERINVENTORY is outer-joined, an employment with no qualifying inventory
            // still yields a row whose product, size and finishing method are null; getLong then
            // reads those as 0 in the DTO.
            String sqlStatement =
                    "select X.CUSTOMER_ID,\r\n" +
                    "       X.PRODUCT_ID,\r\n" +
                    "       X.SIZEDEFINITION_ID,\r\n" +
                    "       X.FINISHINGMETHOD_ID,\r\n" +
                    "       PACK_PRICE.REPLACEMENT_PRICE(X.CUSTOMER_ID,\r\n" +
                    "                                    X.PRODUCT_ID,\r\n" +
                    "                                    X.SIZEDEFINITION_ID,\r\n" +
                    "                                    X.FINISHINGMETHOD_ID,\r\n" +
                    "                                    sysdate) REPLACEPRICE\r\n" +
                    "  from (select W.CUSTOMER_ID,\r\n" +
                    "               WI.PRODUCT_ID,\r\n" +
                    "               WI.SIZEDEFINITION_ID,\r\n" +
                    "               WI.FINISHINGMETHOD_ID\r\n" +
                    "          from WEAREREMPLOYMENT WEMP\r\n" +
                    "          left outer join WEARERINVENTORY WI\r\n" +
                    "            on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" +
                    "           and ((WI.DATEINACTIVE > ?) or\r\n" +
                    "               (WI.DATEINACTIVE <= ? and WI.DATEINACTIVE >= ? and\r\n" +
                    "               (select sum(WI.CIRCINVENTORY)\r\n" +
                    "                    from WEARERINVENTORY WI\r\n" +
                    "                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0)),\r\n" +
                    "         WEARER W\r\n" +
                    "         where WEMP.WEARER_ID = W.WEARER_ID\r\n" +
                    "           and WEMP.SEQUENCENUMBER = 1\r\n" +
                    "           and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                    "           and ((W.DATEINACTIVE > ?) or\r\n" +
                    "               (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= ? and\r\n" +
                    "               (select sum(WI.CIRCINVENTORY)\r\n" +
                    "                    from WEARERINVENTORY WI\r\n" +
                    "                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n" +
                    "         group by W.CUSTOMER_ID,\r\n" +
                    "                  WI.PRODUCT_ID,\r\n" +
                    "                  WI.SIZEDEFINITION_ID,\r\n" +
                    "                  WI.FINISHINGMETHOD_ID) X\r\n";
            // The six placeholders all take minRouteDate: three in the inventory join condition
            // and three in the wearer filter. Each filter keeps rows that are inactive after that
            // date, or that are inactive on that date with circulating inventory still above zero.
            stmt = con.prepareStatement(sqlStatement);
            // we need to pass 6 times the route date
            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOCustomerProductSizeFinishingMethodPrice price = new DTOCustomerProductSizeFinishingMethodPrice();
                price.setCustomerID(rs.getLong(index++));
                price.setProductID(rs.getLong(index++));
                price.setSizeID(rs.getLong(index++));
                price.setFinishingMethodID(rs.getLong(index++));
                price.setPrice(rs.getDouble(index));
                prices.add(price);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return prices;
    }

    /**
     * Check if the wearer is a dummy for pool or not by querying the WEARER table.
     * 
     * @param wearerId
     * @return true if the wearer is a dummy or false in other cases.
     * @throws ServerArchipelException
     */
    public boolean isDummyForPoolByWearerId(long wearerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "select W.DUMMYFORPOOL \n" +
                    "  from WEARER W \n" +
                    "  where W.WEARER_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, wearerId);
            rs = stmt.executeQuery();
            // A missing wearer gives no row and falls through to false, the same result as a
            // wearer who is not a dummy.
            if (rs.next()) {
                // Only the flag value "Y", in any case, counts as true; null or any other value is
                // false.
                return "Y".equalsIgnoreCase(rs.getString(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Check if there is at least one dummy for pool wearer of the customer while
     * the customer has a garment dispenser with interface 5 or 6.
     * 
     * @param customerId
     * @return true if exist dummy wearer.
     * @throws ServerArchipelException
     */
    public boolean existDummyForPoolWearerGD(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "select W.WEARER_ID\r\n" +
                    "  from WEARER W\r\n" +
                    " where W.DUMMYFORPOOL = 'Y'\r\n" +
                    "   and W.CUSTOMER_ID = ?\r\n" +
                    "   and exists (select 1\r\n" +
                    "          from CUSTOMERGARMENTDISPENSER CGD\r\n" +
                    "         where CGD.CUSTOMER_ID = W.CUSTOMER_ID\r\n" +
                    "           and CGD.INTERFACE in (5, 6))\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, customerId);
            rs = stmt.executeQuery();
            // The first row is enough; the statement returns every matching wearer, but only
            // existence is checked.
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Retrieve the first active dummy for pool wearer of the customer that is
     * linked to a garment dispenser.
     * 
     * @param customerId
     * @return long WearerID, or -1 if there is none
     * @throws ServerArchipelException
     */
    public long getFirstPoolWearerID(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "select W.WEARER_ID \n" +
                    "  from WEARER W \n" +
                    "  join WEAREREMPLOYMENT WE \n" +
                    "    on WE.WEARER_ID = W.WEARER_ID \n" +
                    " where W.DUMMYFORPOOL = 'Y' \n" +
                    "   and W.DATEINACTIVE > SYSDATE \n" +
                    "   and WE.GARMENTDISPENSER_ID is not null \n" +
                    "   and W.CUSTOMER_ID = ? FETCH FIRST 1 ROWS ONLY";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, customerId);
            rs = stmt.executeQuery();
            // The wearer ID is read from column 1, reusing the bind index value. Without an ORDER
            // BY, "first" means whichever matching row the database returns first.
            if (rs.next()) {
                return rs.getLong(index);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Returns true when a matching row has the customer's no-charge-on-first-invoice flag for
     * emblems (prepOrEmblemCharge true) or prep (false) and the wearer has no install date. A
     * missing charges row or flag counts as 'N'. No matching row, or a wearer not active today,
     * gives false.
     */
    public boolean hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(long wearerEmploymentID, boolean prepOrEmblemCharge, boolean checkFirstServiceDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        boolean result = false;
        try {
            String sqlWhereClauseFirstServiceDate = "";
            if (checkFirstServiceDate) {
                // When the customer has no first service date, nvl compares against the ABS
                // maximum date instead, so the creation-date check then always passes.
                sqlWhereClauseFirstServiceDate = " and W.CREATIONDATE <= nvl(C.FIRSTSERVICEDATE, ?)";
            }
            String sqlStatement =
                    "select nvl(" +
                            (prepOrEmblemCharge ? "CGC.NOEMBLEMCHARGE1STINVOICE" : "CGC.NOPREPCHARGE1STINVOICE") + ", 'N') as NO_CHARGE_ON_1STINVOICE, " +
                            "                  nvl2(W.INSTALLDATE, 'N', 'Y') as NO_WEARER_INSTALLED " +
                            "             from WEAREREMPLOYMENT WE " +
                            "             join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
                            "             join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID " +
                            "        left join CUSTOMERGARMENTCHARGES CGC on CGC.CUSTOMER_ID = C.CUSTOMER_ID " +
                            "            where W.DATEACTIVE <= ? and ? <= W.DATEINACTIVE " +
                            "          " + sqlWhereClauseFirstServiceDate + " " +
                            "              and WE.WEAREREMPLOYMENT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

            // Bind order matches the text: today twice for the active window, then the optional
            // maximum date, then the employment ID.
            stmt.setDate(idx++, currentDate);
            stmt.setDate(idx++, currentDate);
            if (checkFirstServiceDate) {
                stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            }
            stmt.setLong(idx++, wearerEmploymentID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                // The 'Y'/'N' columns are read with getBoolean, which depends on the JDBC driver
                // converting these strings to booleans.
                boolean noChargeOn1stInvoice = rs.getBoolean(idx++);
                boolean notWearerInstalled = rs.getBoolean(idx++);

                // If the customer has several charges rows, one qualifying row is enough to make
                // the result true.
                if (noChargeOn1stInvoice && notWearerInstalled) {
                    result = true;
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sets the invoice date as install date on each wearer that has none yet and appears on a
     * positive, extended invoice line of this invoice with type 1 or 2. The adjusted amount
     * replaces the original amount when an adjustment reason is set. Wearers that already have an
     * install date are never changed.
     */
    public void updateWearerInstallDate(InvoiceHeader invoice) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update WEARER W_INSTALLDATE " +
                    "             set INSTALLDATE = ?, " +
                    "                 SYSTEMUSER_ID = ?, " +
                    "                 TIMESTAMP = ? " +
                    "           where INSTALLDATE is null " +
                    "             and exists (select 1 " +
                    "                           from INVOICELINE IL " +
                    "                           join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID " +
                    "                           join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
                    "                           join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID " +
                    "                            and WE.WEARER_ID = W_INSTALLDATE.WEARER_ID " +
                    "                          where IL.INVOICEHEADER_ID = ? " +
                    "                            and ILT.TYPE in (?,?) " +
                    "                            and IL.EXTEND = 'Y' " +
                    "                            and (case when IL.ADJUSTMENTREASON_ID is not null " +
                    "                                      then IL.ADJUSTEDAMOUNT " +
                    "                                      else IL.AMOUNT " +
                    "                                  end) > 0)";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, invoice.getInvoiceDate());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, invoice.getID());
            // invoice line types taken into account
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
