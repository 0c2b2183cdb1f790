package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.InvTransXML;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDUniqueItemLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

    /**
     * The PD for wearer employments.
     */
    private PDWearerEmployment pdWearerEmployment;

    private PDUniqueItemLink pdUniqueItemLink;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Returns wearerNumber if it is free for the customer. Otherwise, when defWearer is 1, it
     * returns the first free number not in wearersList, and for any other value a number from
     * getMinMaxWearerNumber raised above the list maximum. An exception is handled and the current
     * value is returned.
     */
    public long getFirstFreeWearerPerCustomerNumber(long custID, long wearerNumber, int defWearer, ArrayList wearersList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long wearerNr = wearerNumber;

        try {
            String sqlStatement = "select WEARER_ID, WEARERNUMBER, FULLNAME  from WEARER W \n" +
                    "     where  W.CUSTOMER_ID = ?" +
                    "     AND W.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, custID);
            stmt.setLong(2, wearerNumber);

            rs = stmt.executeQuery();

            // A hit means the requested number is already taken for this customer, so a
            // replacement is worked out. With no hit, the requested number is returned unchanged.
            if (rs.next()) {
                DbUtils.close(rs, stmt);
                long wearerNrMax = -1;
                // The list is built as ",n1,,n2," with every number wrapped in commas, so a single
                // number can be matched by searching for ",n,".
                StringBuilder notInWearers = new StringBuilder("");
                if (wearersList != null && !wearersList.isEmpty()) {
                    // When a list is given, the requested number is dropped, so a failed lookup
                    // below is not silent.
                    wearerNr = -1;
                    for (int i = 0; i < wearersList.size(); i++) {
                        InvTransXML invTrans = (InvTransXML) wearersList.get(i);
                        ABSStringUtils.concatenateStringsToStringBuilder(notInWearers, new String[]{"," + invTrans.getWearerNr(), ","});
                        if (wearerNrMax < invTrans.getWearerNr())
                            wearerNrMax = invTrans.getWearerNr();
                    }
                }
                if (defWearer == 1) {
                    wearerNr = getFirstFreeWearerNumber(custID, notInWearers.toString());
                } else {
                    wearerNr = getMinMaxWearerNumber(custID, true);
                    // The number is moved past the highest number already in the list. For
                    // example, a database result of 5 with list numbers up to 8 gives 9.
                    if (wearerNr <= wearerNrMax)
                        wearerNr = wearerNrMax + 1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerNr;
    }


    /**
     * Finds the wearer by customer and number and either updates it or creates a placeholder "BAG"
     * wearer. The employment is then updated or created for the product, and the result of that
     * employment call is returned.
     */
    public boolean createOrStoreWearerForLtcTransaction(long customerID, long wearerNumber, String productCode, String transactionNumber, Date deliveryDate) throws ServerArchipelException {
        long wearerID = 0;
        String languageCode = getSession().getCurrentLanguage().getCode();
        languageCode = languageCode.toLowerCase();
        boolean plpcFound = false;
        try {
            wearerID = HelperService.getIDByCode("WEARER",
                    "WEARER_ID", "CUSTOMER_ID",
                    customerID, "WEARERNUMBER",
                    wearerNumber);
        } catch (Exception ex) {
            wearerID = 0;
        }
        Wearer wearer = new Wearer(wearerID);
        // Get product info.
        long productID = -1;
        try {
            productID = HelperService.getIDByCode("Product",
                    "CODE",
                    "PRODUCT_ID",
                    productCode);
        } catch (ServerArchipelException sae) {
            // An unknown product code stops the import before any wearer is stored or created.
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("Not_imported_Reason3"), sae);
        }
        if (wearerID > 0) {
            this.load(wearer);
            wearer.setSearchName(transactionNumber); // set last transaction number.
            // Setting the inactive date to the maximum date makes an existing wearer active again.
            wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
            store(wearer);
            plpcFound = pdWearerEmployment.updateWearerEmploymentForLctTransaction(customerID, wearerID, productID, deliveryDate, transactionNumber);
        } else {
// Create NEW Wearer and WearerEmployment.
            wearer.setCustomer(new Customer(customerID));
            wearer.setWearerNumber(wearerNumber);
            wearer.setFullName(String.valueOf(wearerNumber));
            wearer.setSearchName(transactionNumber); // last transaction number
            wearer.setDateActive(deliveryDate);
            wearer.setSex('M');
            // The first name "BAG" marks these wearers. Both the export query and the bag-contents
            // check select on it.
            wearer.setFirstName("BAG");
            create(wearer);
            plpcFound = pdWearerEmployment.createWearerEmploymentForLctTransaction(customerID, wearer, productID, deliveryDate, transactionNumber);
        }
        return plpcFound;
    }


    /**
     * Each row gives [note number, delivery date, search name, primary ID, product code]. If any
     * rows exist, one extra final element holds the list of unique item link IDs, so callers must
     * treat the last element differently. An empty list is returned when nothing is found.
     */
    public ArrayList getCollectionExportLCTTransaction(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList(); // important return a empty list not null !!
        ArrayList dto = null;
        ArrayList uniqueIDs = new ArrayList(); // List with Unique Item link ID's.
        try {
            String sqlString = "select pn.notenumber, pn.deliverydate, wel.wearersearchname, ui.primaryid, p.code, ds.uniqueitem_link_id\n" +
                    "  from packingnote      pn,\n" +
                    "       deliveryscan     ds,\n" +
                    "       weareremployment we,\n" +
                    "       weareremployment_link wel,\n" +
                    "       wearer           w,\n" +
                    "       uniqueitem       ui,\n" +
                    "       product          p\n" +
                    " where pn.packingnote_id = ?\n" +
                    "   and pn.packingnote_id = ds.packingnote_id\n" +
                    "   and ds.weareremployment_link_id = we.weareremployment_id\n" +
                    "   and ds.weareremployment_link_id = wel.weareremployment_link_id\n" +
                    "   and we.wearer_id = w.wearer_id\n" +
                    "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
                    "   and ds.product_link_id = p.product_id\n" +
                    "   and upper(w.firstname) = 'BAG'";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, packingNoteID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                dto = new ArrayList();
                dto.add(rs.getLong(index++));
                dto.add(rs.getDate(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                uniqueIDs.add(rs.getLong(index++));
                result.add(dto);
            }
            if (!uniqueIDs.isEmpty())
                result.add(uniqueIDs); // Add all unique link id's at the end of collection
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    /**
     * Lowers circulation counts for the given unique items, deletes inventory rows that drop to
     * zero, then stamps today as the inactive date on wearers whose employments have no inventory
     * left. The steps share one connection and must run in this order.
     */
    public void updateDeleteWearerAndInventoriesLCTTransaction(ArrayList uniqueLinkIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Both subqueries bind the same IDs, so the statement takes 2 * n parameters: IDs 1..n
        // fill the count subquery and n+1..2n fill the outer IN list. With 3 IDs, index 1 and 4
        // both get the first ID.
        String inClause = prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueLinkIDs.size());
        String sqlStatement = "update wearerinventory wi set wi.circinventory = wi.circinventory - " +
                "(select count(*) from uniqueitemnonpool uinp " +
                "where uinp.wearerinventory_id = wi.wearerinventory_id and " +
                inClause + ") " +

                "where wi.wearerinventory_id in " +
                "(select distinct wearerinventory_id from uniqueitemnonpool uinp " +
                "where " + inClause + ") ";

        try {
            stmt = con.prepareStatement(sqlStatement);

            // Each ID is bound twice in one pass, at position i+1 for the count subquery and at
            // i+1+n for the outer IN list, which keeps the two lists in the same order.
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
                stmt.setLong(i + 1 + uniqueLinkIDs.size(), (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            // The circulation counts have to be lowered before this call, because the count
            // subquery reads uniqueitemnonpool rows that this call may change.
            ArrayList inventoryIDs = pdUniqueItemLink.updateForLCTTransaction(uniqueLinkIDs);

            String inClauseWI = prepareConditionsForSqlInSplitted("wi.wearerinventory_id", inventoryIDs.size());
            sqlStatement = "select distinct wi.weareremployment_id from wearerinventory wi " +
                    "where " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);

            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }

            rs = stmt.executeQuery();

            ArrayList employmentIDs = new ArrayList();
            while (rs.next()) {
                employmentIDs.add(Long.valueOf(rs.getLong(1)));
            }

            rs.close();
            stmt.close();

            String inClauseWE = prepareConditionsForSqlInSplitted("we.weareremployment_id", employmentIDs.size());
            // This delete reuses the IN clause built for the inventory IDs, so its parameters are
            // bound from inventoryIDs again and not from employmentIDs.
            sqlStatement = "delete from wearerinventory wi where wi.circinventory = 0 and " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();

            // A wearer is made inactive only when one of the listed employments has no inventory
            // rows left. That makes the earlier delete of zero-circulation rows a precondition for
            // this step.
            sqlStatement = "update wearer w set w.dateinactive = ? where w.wearer_id in (select distinct we.wearer_id\n" +
                    "  from weareremployment we\n" +
                    " where 0 = (select count(wi.wearerinventory_id)\n" +
                    "              from wearerinventory wi\n" +
                    "             where wi.weareremployment_id = we.weareremployment_id\n" +
                    "             ) and " + inClauseWE + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, new Date(System.currentTimeMillis()));
            for (int i = 0; i < employmentIDs.size(); i++) {
                // Binding starts at 2 because parameter 1 is the inactive date.
                stmt.setLong(i + 2, (Long) employmentIDs.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Returns the wearer only if it exists for the fixed customer, is still active after today, is
     * a "BAG" wearer and has at least one inventory row below its maximum. Every other case raises
     * a separate message.
     */
    public Wearer validateItemForIssueBagContentsScan(ABSResourceBundle res, String IDCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;
        Date today = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "  select wearer_id, w.dateinactive, w.firstname, w.searchname, " +
                    " ( select count('A') " +
                    " from wearerinventory wi, weareremployment we " +
                    " where we.wearer_id=w.wearer_id " +
                    " and wi.weareremployment_id=we.weareremployment_id " +
                    " and wi.maxinventory > wi.circinventory ) " +
                    "    from wearer w, customer c " +
                    "    where w.customer_id = c.customer_id " +
                    "\t\tand w.wearernumber = ? " +
                    "\t\tand c.searchname= ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setString(idx++, IDCode);
            // Hardcoded customer search name.
            stmt.setString(idx++, "KLM");

            rs = stmt.executeQuery();

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                Date dateInactive = rs.getDate(2);
                wearer.setSearchName(rs.getString(4));
                // A wearer counts as active only while its inactive date is strictly later than
                // today.
                if (ABSDateUtils.compareSQLDates(dateInactive, today) > 0) {
                    if ("BAG".equals(rs.getString(3))) {
                        int inv = rs.getInt(5);
                        // Null is also treated as nothing left to issue.
                        if (rs.wasNull() || inv == 0) {
                            throw new ServerArchipelException(getResourceBundle().getString("msgBagAlreadyIssued"));
                        }
                        // else OK.
                    } else {
                        throw new ServerArchipelException(getResourceBundle().getString("msgWererNotRecognised"));
                    }
                } else {
                    throw new ServerArchipelException(getResourceBundle().getString("msgNoBagContentsFound"));
                }
            } else {
                throw new ServerArchipelException(getResourceBundle().getString("msgBagNotFoundForCustomer"));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearer;
    }

    /**
     * Method returns the ID of a wearer by wearer number. If wearer not found then it returns -1
     *
     * @param customerID   - long
     * @param wearerNumber - long
     * @return long
     */
    public long getWearerByNumber(long customerID, long wearerNumber) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WEARER.WEARER_ID\n" +
                    "  from WEARER\n" +
                    "  where WEARER.CUSTOMER_ID = ?\n" +
                    "  and   WEARER.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, wearerNumber);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }


    /**
     * Returns null straight away for a null personal number, and also when no row matches.
     * useWearerIDField chooses the column: 0 matches the wearer number, and any other value
     * matches the customer employee number.
     */
    public Wearer getWearerByNumberGD(long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException {

        if (personalNumber == null) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "SELECT W.WEARER_ID, W.DATEINACTIVE, W.WEARERNUMBER \n" +
                    "  FROM WEARER W, CUSTOMER C\n" +
                    " WHERE W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    ((useWearerIDField == 0) ?
                            "   AND W.WEARERNUMBER = ?\n" :
                            "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n"
                    ) +
                    "   AND C.CUSTOMERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            // A Long is bound as a number and anything else is cast to String, so other types make
            // the cast fail.
            if (personalNumber instanceof Long) {
                stmt.setLong(1, ((Long) personalNumber).longValue());
            } else {
                stmt.setString(1, (String) personalNumber);
            }
            stmt.setLong(2, customerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                wearer.setDateInactive(rs.getDate(2));
                wearer.setWearerNumber(rs.getLong(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    protected boolean isModuleWearerGarmentBudget() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }

    private boolean hasModuleBudgetProtection() {
        return  systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    }


    //
// Method to change the password of a Wearer
//
    public void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update WEARER set PASSWORD = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? where WEARER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The timestamp and system user are written together with the new value on every
            // change.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Only the encrypted form of the password is stored.
            stmt.setString(idx++, ABSCripto.encryptPassword(newPassword));
            stmt.setTimestamp(idx++, now);
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, wearerId);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }//change Wearer password


    public void changeWearerEmail(long wearerId, String newEmail) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update wearer set emailaddress = ?, timestamp = ?, systemuser_id = ? where wearer_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            Timestamp now = new Timestamp(System.currentTimeMillis());
            stmt.setString(idx++, newEmail);
            stmt.setTimestamp(idx++, now);
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, wearerId);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }//change Wearer emailAddress

    private boolean hasModuleLossChargePercentage() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
    }

}
