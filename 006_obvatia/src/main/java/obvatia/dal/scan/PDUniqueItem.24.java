package obvatia.dal.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;



@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    public ArrayList getItemsForRecordLostCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {

            // Only non-pool, in-circulation items without lease weeks (null counts as 0) that are
            // not customer owned, belonging to wearers of the given customer. The inner joins drop
            // items with no fixed info or currency row.
            String sqlStatement = "select A.UNIQUEITEM_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID,  " +
                             "E.FIRSTISSUEDATE, E.DAYSINCIRCPREVISSUE, " +
                             "E.LASTISSUEDATE, C.WEAREREMPLOYMENT_ID,   " +
                             "A.WASHESTOTAL, E.CURRENCY_ID, F.DECIMALS, P.CODE, A.PRIMARYID from UNIQUEITEM A, UNIQUEITEMNONPOOL " +
                             "B, WEAREREMPLOYMENT C, WEARER D, UNIQUEITEMFIXEDINFO E, CURRENCY F, " +
                             "PRODUCT P where A.POOLITEM = ? and " +
                             "nvl(A.LEASEWEEKS, 0) = 0 and A.STATUS_ID = ? and A.CUSTOMEROWNED = 'N' and " +
                             "A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and " +
                             "C.WEARER_ID = D.WEARER_ID AND D.CUSTOMER_ID = ? and A.UNIQUEITEM_ID = E.UNIQUEITEM_ID AND  E.UNIQUEITEM_ID = "
                             + " B.UNIQUEITEM_ID and E.CURRENCY_ID = F.CURRENCY_ID AND P.PRODUCT_ID = A.PRODUCT_ID " ;

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // 2 marks a non-pool item in POOLITEM. The pool queries below use poolitem = 1.
            stmt.setInt(index++, 2); // so IS NOT a pool item
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(1));
                uniqueItemNonPool.setProduct(new Product(rs.getLong(2)));
                uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                // getLong returns 0 for SQL NULL. wasNull must be checked right after reading
                // column 4 so a missing finishing method leaves the field unset instead of
                // pointing at ID 0.
                long fmID = rs.getLong(4);
                
                if (!rs.wasNull()){
                    uniqueItemNonPool.setFinishingMethod(new FinishingMethod(fmID));
                }
                
                uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemNonPool.getID()));

                uniqueItemNonPool.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(5));
                // getInt returns 0 when the column is null, so a missing value cannot be told
                // apart from zero days.
                uniqueItemNonPool.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(6));
                uniqueItemNonPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(7));

                uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(8)));

                uniqueItemNonPool.setWashesTotal(rs.getInt(9));
                uniqueItemNonPool.getUniqueItemFixedInfo().setCurrency(new Currency(rs.getLong(10)));
                uniqueItemNonPool.getUniqueItemFixedInfo().getCurrency().setDecimals(rs.getInt(11));
                uniqueItemNonPool.getProduct().setCode(rs.getString(12));
                uniqueItemNonPool.setPrimaryID(rs.getString(13));
                al.add(uniqueItemNonPool);
            }


        } catch (Exception e) {
            // Errors go to the shared handler. If it does not rethrow, the caller gets whatever
            // rows were added before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Returns in-circulation non-pool items of the customer's dispensers on the given interface
     * that carry a flag asking for recall from the dispenser, with a flag start date today or
     * earlier. distinct removes duplicates from multiple matching flags.
     */
    public List<String> getNonPoolItemsForUnimat (SelectionCriteria sc, long custId, int interfaceI) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //get Status IN CIRC
        long statusIDInCirc = getStatusInCirculationID();
        
        //get current date
        Date today = Date.valueOf(LocalDate.now());

        ArrayList<String> items = new ArrayList<>();

        try {

            String sqlStatement = "select distinct u.primaryID, gd.code, d.secondaryid from uniqueitem u " +
                    " left outer join SECONDARYUNIQUEITEM d on u.uniqueitem_id = d.uniqueitem_id " +
                    " , uniqueitemnonpool uip, weareremployment we, garmentdispenser gd, flag f, uniqueitemflag uif " +
                    " where u.uniqueitem_id = uip.uniqueitem_id and u.status_id = ? and uip.weareremployment_id = we.weareremployment_id " +
                    "and gd.customer_id = ? " +
                    " and  we.garmentdispenser_id = gd.garmentdispenser_id and  uif.uniqueitem_id = u.uniqueitem_id and uif.flag_id = f.flag_id " +
                    "and f.recallitemfromgarmdisp = 'Y' and uif.startdate <= ?  and GD.INTERFACE = ? ";

            // getSQLWhere returns null when the criteria add nothing. The same null check must
            // guard both the concatenation and the binding.
            String sqlWhere = (getSQLWhere(sc));
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // the ordering has to follow the extra conditions
            sqlStatement = sqlStatement.concat("order by u.primaryid ");

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, statusIDInCirc);
            stmt.setLong(index++, custId);
            stmt.setDate(index++, today);
            stmt.setInt(index++, interfaceI);

            if (sqlWhere != null) {
                // Every placeholder added by getSQLWhere must be bound after the four fixed
                // parameters, so doBindVariables starts at the current index. Binding in any other
                // order shifts every value onto the wrong placeholder.
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();

            //is there any more data?
            while (rs.next()) {
                items.add(rs.getString(1));
                items.add(rs.getString(2));
                String secID = rs.getString(3);
                if (rs.wasNull()) {
                    items.add("");
                } else {
                    items.add(secID);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return items;

    }


    public String getDateFormatted (Date date) {
        
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Example: 5 March 2024 becomes "20240305".
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd"); 
        return fmt.format(date);
      
    }

    /**
     * Returns in-circulation non-pool items of the customer's dispensers on the given interface
     * whose stay is "at customer".
     */
    public List<String> getNonPoolItemsForUnimatCheckIn (SelectionCriteria sc, long custId, int interfaceI) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //get Status IN CIRC
        long statusIDInCirc = getStatusInCirculationID();
        long stayOutscanID = getStayAtCustomerID();

        ArrayList<String> items = new ArrayList<>();

        try {

            String sqlStatement = "select distinct u.primaryID, u.lastoutscandate, gd.code, d.secondaryid " +
                    " from uniqueitem u " +
                    " left outer join SECONDARYUNIQUEITEM d on u.uniqueitem_id = d.uniqueitem_id, "+
                    " uniqueitemnonpool uinp, weareremployment we, garmentdispenser gd " +
                    " where u.uniqueitem_id = uinp.uniqueitem_id and " +
                    " u.status_id = ? and " +
                    " uinp.weareremployment_id = we.weareremployment_id " +
                    " and GD.INTERFACE = ? " +
                    " and gd.customer_id = ?" +
                    " and u.stay_id = ? " +
                    " and we.garmentdispenser_id = gd.garmentdispenser_id ";


            String sqlWhere = (getSQLWhere(sc));
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The order of these four binds must match the placeholders above: status, interface,
            // customer, stay. It differs from the order used in getNonPoolItemsForUnimat.
            stmt.setLong(index++, statusIDInCirc);
            stmt.setInt(index++, interfaceI);
            stmt.setLong(index++, custId);
            stmt.setLong(index++,stayOutscanID);

            if (sqlWhere != null) {
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();

            Date outscanDate;
            String sSecID;

            //is there any more data?
            while (rs.next()) {
                items.add(rs.getString(1)); //primary ID
                items.add(rs.getString(3)); //garment dispenser code
                outscanDate = rs.getDate(2);
                if (outscanDate != null) {
                    items.add(getDateFormatted(rs.getDate(2))); //outscan date
                } else {
                    items.add("");
                }

                sSecID = rs.getString(4);
                if (rs.wasNull()) {
                    items.add("");
                } else {
                    items.add(sSecID);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return items;

    }

    public void updateToCleanInGarmDisp(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        long stayOutScanID = getStayAtCustomerID();
        // 1 and 22 are passed through as they stand to look up the stay written to the items.
        long stayCleanID = appServerCache.getStayID(1, 22, this.getSession().getLocale());

        try {

            // "for update" locks the selected item rows for the current transaction. Other
            // sessions then cannot change their stay while this loop rewrites it.
            String sqlStatement = " select u.uniqueitem_id from uniqueitem u " +
                    " , uniqueitemnonpool uinp, weareremployment we, garmentdispenser gd " +
                    "where u.uniqueitem_id = uinp.uniqueitem_id and uinp.weareremployment_id = we.weareremployment_id and gd.customer_id = ? " +
                    " and u.stay_id = ?" +
                    " and we.garmentdispenser_id = gd.garmentdispenser_id  for update of u.stay_id";
            
            // One update per selected row; every row gets the same stay, user and a fresh
            // timestamp. If nothing matches, no update runs.
            String sqlStatementUpdate = "UPDATE UNIQUEITEM SET STAY_ID = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE UNIQUEITEM_ID = ?";
            
            stmtUpd = con.prepareStatement(sqlStatementUpdate);
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, stayOutScanID);
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                //change stay to clean in garment dispenser - update per item
                stmtUpd.setLong(1, stayCleanID);
                // The timestamp is taken again for each row, so items updated in one call can
                // carry slightly different times.
                stmtUpd.setLong(2, getSysUserID());
                stmtUpd.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                stmtUpd.setLong(4, rs.getLong(1));
                stmtUpd.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }

    }

    /**
     * uniqueItemType 1 selects non-pool items through the wearer joins. Any other value selects
     * pool items related to the customer. Each all* flag drops its range filter along with its
     * binds, so the placeholders and setters must stay in the same order.
     */
    public ArrayList getAllUniqueItemsForConversionItemsOwned(long cust_id, long businessunit_id, int uniqueItemType, String convertFrom, String minProductCode, String maxProductCode, boolean allProducts, String minSizeCode, String maxSizeCode, boolean allSizes, String minFinMethCode, String maxFinMethCode, boolean allFinMethods, long minWearerNr, long maxWearerNr, boolean allWearers, String minWearerFunctionCode, String maxWearerFunctionCode, boolean allWearerFunctions, boolean onlyActiveWearers) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = Date.valueOf(LocalDate.now());
        ArrayList items = new ArrayList();
        UniqueItemPool uip;
        UniqueItemNonPool uinp;

        try {
            String sqlStatement = "select ui.uniqueitem_id " +
                    "from uniqueitem ui left outer join finishingmethod f on ui.finishingmethod_id = f.finishingmethod_id, " +
                    "     product p, sizedefinition s ";
            if (uniqueItemType == 1) {
                sqlStatement += "     , uniqueitemnonpool uinp " +
                        "     , weareremployment we left outer join wearerfunction wf on wf.wearerfunction_id = we.wearerfunction_id " +
                        "     , wearer w ";
            }
            sqlStatement += "where ui.product_id = p.product_id " +
                    "      and ui.sizedefinition_id = s.sizedefinition_id " +
                    "      and ui.businessunit_id = ? " +
                    "      and ui.customerowned = ? ";
            if (!allProducts) {
                sqlStatement += "      and p.code >= ? and p.code <= ? ";
            }
            if (!allSizes) {
                sqlStatement += "      and s.code >= ? and s.code <= ? ";
            }
            if (!allFinMethods) {
                // The finishing method is outer-joined. Filtering on f.code excludes items without
                // a finishing method whenever a range is given.
                sqlStatement += "      and f.code >= ? and f.code <= ? ";
            }
            if (uniqueItemType == 1) {
                // The status IDs are concatenated as numbers rather than bound, so they add no
                // placeholders to the index count.
                sqlStatement += "     and (ui.status_id = " + getStatusInCirculationID() + " or ui.status_id = " + getStatusAssignedID() + ") " +
                        "     and ui.uniqueitem_id = uinp.uniqueitem_id " +
                        "     and uinp.weareremployment_id = we.weareremployment_id " +
                        "     and we.wearer_id = w.wearer_id " +
                        "     and w.customer_id = ? ";
                if (!allWearers) {
                    sqlStatement += "     and w.wearernumber >= ? and w.wearernumber <= ? ";
                }
                if (!allWearerFunctions) {
                    sqlStatement += "     and wf.code >= ? and wf.code <= ? ";
                }
                if (onlyActiveWearers) {
                    // A wearer counts as active when today falls in [dateactive, dateinactive). A
                    // null dateinactive fails the comparison and excludes the wearer.
                    sqlStatement += "     and w.dateactive <= ? and w.dateinactive > ? ";
                }
            } else {
                sqlStatement += "     and ui.status_id = " + getStatusInCirculationID() + " " +
                        "     and ui.poolitem = 1 " +
                        "     and ui.relatedcustomer_id = ? ";
            }
            sqlStatement += "order by  ";
            if (uniqueItemType == 1) {
                sqlStatement += "      w.wearernumber, ";
            }
            sqlStatement += "      p.code, s.code, f.code, ui.primaryid ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, businessunit_id);
            stmt.setString(index++, convertFrom);
            if (!allProducts) {
                stmt.setString(index++, minProductCode);
                stmt.setString(index++, maxProductCode);
            }
            if (!allSizes) {
                stmt.setString(index++, minSizeCode);
                stmt.setString(index++, maxSizeCode);
            }
            if (!allFinMethods) {
                stmt.setString(index++, minFinMethCode);
                stmt.setString(index++, maxFinMethCode);
            }
            if (uniqueItemType == 1) {
                stmt.setLong(index++, cust_id);
                if (!allWearers) {
                    stmt.setLong(index++, minWearerNr);
                    stmt.setLong(index++, maxWearerNr);
                }
                if (!allWearerFunctions) {
                    stmt.setString(index++, minWearerFunctionCode);
                    stmt.setString(index++, maxWearerFunctionCode);
                }
                if (onlyActiveWearers) {
                    stmt.setDate(index++, today);
                    stmt.setDate(index++, today);
                }
            } else {
                stmt.setLong(index++, cust_id);
            }

            rs = stmt.executeQuery();
            uip = null;
            uinp = null;
            while (rs.next()) {
                if (uniqueItemType == 1) {
                    uinp = new UniqueItemNonPool(rs.getLong(1));
                    load(uinp);
                    this.genericLoadInfo(uinp);
                    items.add(uinp);
                } else {
                    uip = new UniqueItemPool(rs.getLong(1));
                    load(uip);
                    // Pool items may have no distribution point, so its department is loaded only
                    // when the point exists.
                    if (uip.getDistributionPoint() != null) {
                        genericLoadInfo(uip.getDistributionPoint());
                        genericLoadInfo(uip.getDistributionPoint().getDepartment());
                    }
                    items.add(uip);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return (items);
    }


    public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> ret = null;
        String sqlStatement =
                "select UI.UNIQUEITEM_ID \n" +
                "from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" +
                "where UINP.WEARERINVENTORY_ID = ? \n" +
                "      and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n";
        try {
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerInventoryID);

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint. The list still grows to the actual row
            // count.
            ret = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    public List<UniqueItemNonPool> getAllUniqueItemsPerWearerInvForMBYO(long wInvID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemNonPool> uniqueItemsList = new ArrayList<>();
        // The binds below must match the helper's placeholder order: inventory ID, two status IDs,
        // then the customer-owned flag. Items already linked in UNIQUEITEMMBYO are excluded.
        String sqlStatement = getAllUniqueItemsPerWearerInvSQL(true, true); // in status assigned or in circulation and CustomerOwned = N
        sqlStatement += "and not exists\r\n" + 
        		" (select 1\r\n" + 
        		"          from UNIQUEITEMMBYO UM\r\n" + 
        		"         where UM.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)";
        

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, wInvID);
            stmt.setLong(index++, appServerCache.getStatusID("UI","30", this.getSession().getLocale())); // Assigned
            stmt.setLong(index++, appServerCache.getStatusID("UI", "20", this.getSession().getLocale())); //In circ
            stmt.setString(index, "N");

            rs = stmt.executeQuery();

            uniqueItemsList = getUniqueItemsListFromResultSet(rs);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uniqueItemsList;
    }


    /**
     * Each row becomes a fully loaded non-pool item, including its fixed info. This costs several
     * loads per row.
     */
    private List<UniqueItemNonPool> getUniqueItemsListFromResultSet(ResultSet rs) throws SQLException, ServerArchipelException {

        List<UniqueItemNonPool> uniqueItemsList = new ArrayList<>(rs.getFetchSize());

        while (rs.next()) {
            UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(1));
            this.loadInfo(ui);
            this.loadDetails(ui);
            this.genericLoadInfo(ui);
            ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
            this.genericLoadInfo(ui.getUniqueItemFixedInfo());
            uniqueItemsList.add(ui);
        }
        return uniqueItemsList;
    }

    public List<UniqueItemNonPool> getAllUniqueItemsForMoveWearerInventory(long wInvID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemNonPool> uniqueItemsList = new ArrayList<>();
        // With both flags false, only the inventory ID placeholder exists, so only one value is
        // bound.
        String sqlStatement = getAllUniqueItemsPerWearerInvSQL(false, false); // in all customers stock
        
        // Locks the item rows so they cannot change while the inventory is moved within this
        // transaction.
        sqlStatement = sqlStatement + " for update of UI.UNIQUEITEM_ID ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, wInvID);

            rs = stmt.executeQuery();

            uniqueItemsList = getUniqueItemsListFromResultSet(rs);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uniqueItemsList;
    }

    /**
     * The placeholders appear in this order: inventory ID, then two statuses if assignedOrInCirc
     * is true, then the customer-owned flag if checkCOG is true. Callers bind in that order.
     */
    private String getAllUniqueItemsPerWearerInvSQL(boolean assignedOrInCirc, boolean  checkCOG) {
        String sqlStatement = "select UI.UNIQUEITEM_ID " +
                "\t from UNIQUEITEMNONPOOL UINP, " +
                "\t\t\t\tUNIQUEITEM UI " +
                "\twhere UINP.WEARERINVENTORY_ID = ? " +
                "\t\tand UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ";
        if (assignedOrInCirc) {
            sqlStatement = sqlStatement + " and UI.STATUS_ID in (?, ?) ";
        }
        if (checkCOG) {
            sqlStatement = sqlStatement + " and UI.CUSTOMEROWNED = ? ";
        }
        return sqlStatement;
    }

    public List<IUniqueItem> getAllUniqueItemsPerWearerInvIncludingRaggedItems(long wInvID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<IUniqueItem> al = new ArrayList<>();

        try {

            // The first column tags each row: 'Y' for a unique item ID and 'N' for a ragged item
            // ID. The IDs come from different tables, so the tag decides which type is built.
            // union all keeps every row.
            String sqlStatement =
                " select 'Y', UI.UNIQUEITEM_ID " +
                "   from UNIQUEITEMNONPOOL UINP, " +
                "         UNIQUEITEM UI " +
                "  where UINP.WEARERINVENTORY_ID = ? " +
                "    and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                "    and UI.STATUS_ID in (?, ?) " +
                "    and UI.CUSTOMEROWNED = ? " +
                " union all " +
                " select 'N', RI.RAGGEDITEM_ID  \r\n" +
                " from RAGGEDITEM RI  , WEARERINVENTORY WI\r\n" +
                " where RI.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID\r\n" +
                " and WI.WEARERINVENTORY_ID = ? \r\n" +
                " and RI.CUSTOMEROWNED = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, wInvID);
            stmt.setLong(index++, appServerCache.getStatusID("UI","30", this.getSession().getLocale())); // Assigned
            stmt.setLong(index++, appServerCache.getStatusID("UI", "20", this.getSession().getLocale())); // In Circ
            stmt.setString(index++, "N");
            // The inventory ID and "N" are bound a second time for the ragged item half of the
            // union.
            stmt.setLong(index++, wInvID);
            stmt.setString(index++, "N");

            rs = stmt.executeQuery();

            while (rs.next()) {
            	
            	boolean uniqueItem = "Y".equals(rs.getString(1));
            	if (uniqueItem) {
            		UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(2));
            		this.genericLoadInfo(ui);
                	al.add(ui);
            	} 
            	else {
                	RaggedItem ui = new RaggedItem(rs.getLong(2));
                	this.genericLoadInfo(ui);
                	al.add(ui);
            	}
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

}
