package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPoolDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDSizeDefinition pdSizeDefinition;

    public List<UniqueItemNonPoolDTO> getReportParamsForNotScannedProductsReport(boolean allRoutes, long minRoute, long maxRoute,
            boolean allCustomers, long minCustNo, long maxCustNo, boolean allDepartments, long minDepartment, long maxDepartment,
            boolean allWearers, long minWearer, long maxWearer, boolean allProductGroups, String minProductGroup, String maxProductGroup,
            boolean allProducts, String minProduct, String maxProduct, boolean allSizes, String minSize, String maxSize,
            boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag, String maxFlag,
            boolean allStays, String minStay, String maxStay, boolean allChains, String minChainCode, String maxChainCode,
            Date notScannedAfterDate, long businessUnitID, String statusCode) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlTables = "UNIQUEITEM             UI,\n"
                    + "       UNIQUEITEMNONPOOL      UINP,\n"
                    + "       UNIQUEITEMFIXEDINFO    UIF,\n"
                    + "       WEAREREMPLOYMENT       WE,\n"
                    + "       WEARER                 W, \n"
                    + "       CUSTOMER               C,\n"
                    + "       STATUS                 ST\n";

            String sqlWhere = "WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"
                    + "   AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n"
                    + "   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n"
                    + "   AND WE.WEARER_ID = W.WEARER_ID\n"
                    + "   AND W.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "   AND UI.POOLITEM = ?\n"
                    + "   AND (UI.LASTSCANDATE < ? OR UI.LASTSCANDATE IS NULL)\n"
                    + "   AND UI.BUSINESSUNIT_ID = ?\n"
                    + "   AND UI.STATUS_ID = ST.STATUS_ID\n"
                    + "   AND ST.STATUSTYPE = 'UI'\n"
                    + "   AND ST.CODE = ?\n";


            String sqlSelection = "";
            if (!allCustomers) {
                sqlSelection = sqlSelection + " AND C.CUSTOMERNUMBER >= ? AND C.CUSTOMERNUMBER <= ? ";
            }

            if (!allChains) {
                sqlSelection = sqlSelection + " AND exists (select 1 from chain ch where ch.chain_id = C.chain_id and ch.code >= ? and ch.code <= ?) ";
            }

            sqlWhere = sqlWhere + sqlSelection;

            String sqlOrder = "ORDER BY W.CUSTOMER_ID,\n"
                    + "         UI.PRODUCT_ID,\n"
                    + "         UI.SIZEDEFINITION_ID,\n"
                    + "         UI.FINISHINGMETHOD_ID\n";

            // Department and distribution point are joined whenever either the department filter
            // or the route filter is active. With both filters off, neither table is added, and
            // items are not restricted by distribution point.
            if (!allDepartments) {
                if (!allRoutes) {
                    sqlTables = sqlTables + ", department d, distributionpoint dip ";
                    sqlWhere = sqlWhere + "and we.distributionpoint_id = dip.distributionpoint_id and "
                            + "F_ROUTEFILTER(C.customer_id, dip.deliverypoint_id, ?, ?) = 1 and "
                            + "dip.department_id = d.department_id and d.departmentnumber >= ? and d.departmentnumber <= ? and "
                            + "d.customer_id = c.customer_id ";
                } else {
                    sqlTables = sqlTables + ", department d, distributionpoint dip ";
                    sqlWhere = sqlWhere + "and we.distributionpoint_id = dip.distributionpoint_id and "
                            + "dip.department_id = d.department_id and d.departmentnumber >= ? and d.departmentnumber <= ? and "
                            + "d.customer_id = c.customer_id ";
                }
            } else {
                if (!allRoutes) {
                    sqlTables = sqlTables + ", department d, distributionpoint dip ";
                    sqlWhere = sqlWhere + "and we.distributionpoint_id = dip.distributionpoint_id and "
                            + "F_ROUTEFILTER(C.customer_id, dip.deliverypoint_id, ?, ?) = 1 and "
                            + "dip.department_id = d.department_id and "
                            + "d.customer_id = c.customer_id ";

                }
            }

            if (!allWearers) {
                sqlWhere = sqlWhere + " and w.wearernumber >= ? and w.wearernumber <= ? ";
            }

            // This gives four combinations. Product group and product each add a pair of range
            // placeholders. The binding block below must follow the same branch structure so the
            // placeholder count matches.
            if (!allProductGroups) {
                if (!allProducts) {
                    sqlTables = sqlTables + ", productgroup pg, product p ";
                    sqlWhere = sqlWhere + "and ui.product_id = p.product_id and p.productgroup_id = pg.productgroup_id and "
                            + "pg.code >= ? and pg.code <= ? and p.code >= ? and p.code <= ? ";
                } else {
                    sqlTables = sqlTables + ", productgroup pg, product p ";
                    sqlWhere = sqlWhere + "and ui.product_id = p.product_id and p.productgroup_id = pg.productgroup_id and "
                            + "pg.code >= ? and pg.code <= ? ";
                }
            } else {
                if (!allProducts) {
                    sqlTables = sqlTables + ", product p ";
                    sqlWhere = sqlWhere + "and ui.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
            }

            if (!allSizes) {
                sqlTables = sqlTables + ", sizedefinition sd ";
                sqlWhere = sqlWhere + "and ui.SIZEDEFINITION_ID = sd.SIZEDEFINITION_ID and sd.code >= ? and sd.code <= ? ";
            }

            if (!allFinishing) {
                sqlTables = sqlTables + ", finishingmethod fin ";
                sqlWhere = sqlWhere + "and ui.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
            }

            if (!allFlags) {
                // Here EXISTS is used instead of a join, so an item with several matching flags
                // still yields one row.
                sqlWhere += "   and exists((select 1\n"
                        + "                from UNIQUEITEMFLAG UIFLG\n"
                        + "                join FLAG FLG\n"
                        + "                  on UIFLG.FLAG_ID = FLG.FLAG_ID\n"
                        + "               where UIFLG.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                        + "                 and FLG.CODE >= ?\n"
                        + "                 and FLG.CODE <= ?\n"
                        + "                 and UIFLG.STARTDATE <= ?))\n";
            }

            if (!allStays) {
                sqlTables = sqlTables + ", stay ";
                sqlWhere = sqlWhere + "and ui.stay_id = stay.stay_id and stay.staynr >= ? and stay.staynr <= ? ";
            }

            // DISTINCT removes duplicate rows that the optional joins could produce for one item.
            // The select list subquery returns at most one value per item, so it adds no rows.
            String sqlStatement ="SELECT DISTINCT UI.UNIQUEITEM_ID,\n" +
"                UI.PRODUCT_ID,\n" +
"                UI.SIZEDEFINITION_ID,\n" +
"                UI.FINISHINGMETHOD_ID,\n" +
"                UI.WASHESTOTAL,\n" +
"                UIF.DAYSINCIRCPREVISSUE,\n" +
"                UIF.LASTISSUEDATE,\n" +
"                UI.RESIDUALVALUE,\n" +
"                UI.RESIDUALVALUEAMOUNT,\n" +
"                UIF.ENDDATEFULLRENT,\n" +
"                UIF.FIRSTISSUEDATE,\n" +
"                W.CUSTOMER_ID,\n" +
"                UIF.HISTREPLACEMENTPRICEFIRSTISSUE,\n" +
"                UIF.HISTREPLACEMENTPRICELASTISSUE,\n" +
"                (select NVL(min(FLG.CODE), '')\n" +
"                   from UNIQUEITEMFLAG UIFLG\n" +
"                   join FLAG FLG\n" +
"                     on UIFLG.FLAG_ID = FLG.FLAG_ID\n" +
"                  where UIFLG.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n";
            
            
            // This range does not check STARTDATE, unlike the EXISTS filter. The displayed flag
            // may therefore be one that has not started yet.
            if(!allFlags){
            sqlStatement +="                    and FLG.CODE >= ?\n" +
"                    and FLG.CODE <= ?\n";
            }
            sqlStatement += ")\n";
            
            // The pieces are joined with no separator. sqlTables ends in a newline or space, and
            // every sqlWhere fragment ends in a space or newline, which keeps the keywords apart.
            sqlStatement += "                FROM " + sqlTables + sqlWhere + sqlOrder;


            stmt = con.prepareStatement(sqlStatement);

            // The flag filter of the select list subquery comes first in the statement
            int index = 1;
            // The two flag placeholders of the select list subquery come before every WHERE
            // placeholder, so they are bound first. If allFlags is false, the flag range is
            // therefore bound twice: here and again for the EXISTS filter further down.
            if (!allFlags) {
                stmt.setString(index++, minFlag);
                stmt.setString(index++, maxFlag);
            }
            // POOLITEM 2 selects non-pool items, the ones linked to a wearer through
            // UNIQUEITEMNONPOOL. Together with the next three values this fills the four fixed
            // placeholders of the base WHERE clause, in that order.
            stmt.setInt(index++, 2);
            stmt.setDate(index++, notScannedAfterDate);
            stmt.setLong(index++, businessUnitID);
            stmt.setString(index++, statusCode);

            if (!allCustomers) {
                stmt.setLong(index++, minCustNo);
                stmt.setLong(index++, maxCustNo);
            }

            if (!allChains) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }

            // Both route filters in the WHERE clause put the F_ROUTEFILTER placeholders before the
            // department number range. So routes must be bound before departments, even though the
            // department branch is tested first when the SQL is built.
            if (!allRoutes) {
                stmt.setLong(index++, minRoute);
                stmt.setLong(index++, maxRoute);
            }

            if (!allDepartments) {
                stmt.setLong(index++, minDepartment);
                stmt.setLong(index++, maxDepartment);
            }

            if (!allWearers) {
                stmt.setLong(index++, minWearer);
                stmt.setLong(index++, maxWearer);
            }

            if (!allProductGroups) {
                if (!allProducts) {
                    stmt.setString(index++, minProductGroup);
                    stmt.setString(index++, maxProductGroup);
                    stmt.setString(index++, minProduct);
                    stmt.setString(index++, maxProduct);
                } else {
                    stmt.setString(index++, minProductGroup);
                    stmt.setString(index++, maxProductGroup);
                }
            } else {
                if (!allProducts) {
                    stmt.setString(index++, minProduct);
                    stmt.setString(index++, maxProduct);
                }
            }

            if (!allSizes) {
                stmt.setString(index++, minSize);
                stmt.setString(index++, maxSize);
            }

            if (!allFinishing) {
                stmt.setString(index++, minFinishing);
                stmt.setString(index++, maxFinishing);
            }

            // The flag EXISTS filter takes three values: min code, max code and a start date. The
            // date is today, so only flags whose STARTDATE is today or earlier count.
            if (!allFlags) {
                stmt.setString(index++, minFlag);
                stmt.setString(index++, maxFlag);
                // This uses the server's local date. A flag that starts later today still counts,
                // because the comparison is on date only.
                stmt.setDate(index++,  java.sql.Date.valueOf(LocalDate.now()));
            }

            if (!allStays) {
                stmt.setString(index++, minStay);
                stmt.setString(index++, maxStay);
            }

            rs = stmt.executeQuery();

            // The fetch size only sizes the initial capacity. A fetch size of 0 is valid here,
            // because the list grows as rows are added.
            List<UniqueItemNonPoolDTO> al = new ArrayList<UniqueItemNonPoolDTO>(rs.getFetchSize());
            while (rs.next()) {
                // The column order must match the select list exactly: 15 columns, ending with the
                // flag code from the subquery.
                int idx = 1;
                UniqueItemNonPoolDTO ui;
                ui = new UniqueItemNonPoolDTO(rs.getLong(idx++));
                ui.setProductID(rs.getLong(idx++));
                ui.setSizeDefinitionID(rs.getLong(idx++));
                ui.setFinishingMethodID(rs.getLong(idx++));
                ui.setWashesTotal(rs.getInt(idx++));
                ui.setDaysInCircPrevIssue(rs.getInt(idx++));
                ui.setLastIssueDate(rs.getDate(idx++));
                ui.setResidualValue(rs.getDouble(idx++));
                ui.setResidualValueAmount(rs.getDouble(idx++));
                ui.setEndDateFullRent(rs.getDate(idx++));
                ui.setFirstIssueDate(rs.getDate(idx++));
                ui.setCustomerID(rs.getLong(idx++));
                ui.setHistReplacementPriceFirstUse(rs.getDouble(idx++));
                ui.setHistReplacementPriceLastUse(rs.getDouble(idx++));
                // This is null or empty when the item has no flag in range.
                ui.setUniqueItemFlagCode(rs.getString(idx++));
                al.add(ui);
            }
            return al;
        } catch (Exception ex) {
            // On any failure this method returns null, not an empty list, so callers must check
            // for null.
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // Only the result set and statement are closed. The connection comes from Transaction
            // and stays open for the surrounding transaction.
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Counts leased non-pool items in circulation of the customer, per residual value amount.
     * Each entry holds the item count and the residual value amount.
     */
    public ArrayList getLeaseGarmentsToInvoice(long customerID, long productID, long sizeDefID, long finMethodID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        ArrayList al = new ArrayList();

        try {
            long sizeStarID = pdSizeDefinition.getSizeStarID();

            // Rows are grouped per wearer employment and residual value amount. The same amount
            // can therefore appear in several entries, one per wearer employment.
            String sqlStatement = "select count(distinct A.UNIQUEITEM_ID), "
                    + "A.RESIDUALVALUEAMOUNT, A.PRODUCT_ID , A.SIZEDEFINITION_ID , C.WEAREREMPLOYMENT_ID  "
                    + "from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, WEARER D where "
                    + "A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and "
                    + "A.STATUS_ID = ? and "
                    + "A.BUSINESSUNIT_ID = ? and "
                    + "A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND "
                    + "B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and "
                    + "C.WEARER_ID = D.WEARER_ID AND "
                    + "D.CUSTOMER_ID = ? and "
                    + "A.PRODUCT_ID = ? and "
                    + (sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "")
                    + "A.FINISHINGMETHOD_ID = ? group by A.RESIDUALVALUEAMOUNT, C.WEAREREMPLOYMENT_ID, A.PRODUCT_ID, "
                    + "A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The value 2 selects non-pool (wearer-linked) items. The pool variant below uses 1.
            stmt.setInt(index++, 2);
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            // This must mirror the condition used to build the SQL. Otherwise the placeholder
            // count no longer matches.
            if (sizeDefID != sizeStarID) {
                stmt.setLong(index++, sizeDefID);
            }
            stmt.setLong(index++, finMethodID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int noOfLostItems = rs.getInt(1);
                double residualValueAmount = rs.getDouble(2);
                // Groups with a residual value of zero or less are skipped, so the result holds
                // only entries that carry an amount.
                if (noOfLostItems > 0 && residualValueAmount > 0) {
                    ArrayList lostLeaseInfo = new ArrayList();
                    // Each entry is a two-element list: index 0 is the Integer count, and index 1
                    // is the Double residual value amount.
                    lostLeaseInfo.add(noOfLostItems);
                    lostLeaseInfo.add(residualValueAmount);
                    al.add(lostLeaseInfo);
                }
            }

        } catch (Exception e) {
            // The error is handled here and not rethrown from this block. The list gathered up to
            // that point, possibly empty, is still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /*
     * Sets the residual value of the customer's leased items in circulation to 0,
     * marks them as customer owned and clears the lease weeks.
     */
    public void updateResidualValueForLease(int itemType, long customerID, long productID, long sizeDefID, long finMethodID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sizeStarID = pdSizeDefinition.getSizeStarID();

        try {
            String sqlStatement;
            sqlStatement = "update UNIQUEITEM set "
                    + "RESIDUALVALUEAMOUNT = ?, "
                    + "RESIDUALVALUE = ?, "
                    + "CUSTOMEROWNED = ?, "
                    + "    LEASEWEEKS = ?, "
                    + "     systemuser_id = ?, "
                    + "timestamp = ? where "
                    + "UNIQUEITEM_ID IN  ";

            // itemType chooses how items are tied to the customer: 2 through the wearer, 1 through
            // distribution point and department. Any other value leaves the statement ending in
            // "IN ", which the database cannot parse.
            if (itemType == 2) {
                sqlStatement = sqlStatement + "( SELECT a.UNIQUEITEM_ID from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, WEARER D where "
                        + "A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and "
                        + "A.STATUS_ID = ? and "
                        + "A.BUSINESSUNIT_ID = ? and "
                        + "A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND "
                        + "B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and "
                        + "C.WEARER_ID = D.WEARER_ID AND "
                        + "D.CUSTOMER_ID = ? and "
                        + "A.PRODUCT_ID = ? and "
                        + (sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "")
                        + "A.FINISHINGMETHOD_ID = ?  ) ";
            } else if (itemType == 1) {

                sqlStatement = sqlStatement + "( SELECT a.UNIQUEITEM_ID from UNIQUEITEM A, DISTRIBUTIONPOINT E, DEPARTMENT D where "
                        + "A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and "
                        + "A.STATUS_ID = ? and "
                        + "A.BUSINESSUNIT_ID = ? and "
                        + "A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and "
                        + "E.DEPARTMENT_ID = D.DEPARTMENT_ID and "
                        + "D.CUSTOMER_ID = ? and "
                        + "A.PRODUCT_ID = ? and "
                        + (sizeDefID != sizeStarID ? "  A.SIZEDEFINITION_ID = ? and " : "")
                        + "A.FINISHINGMETHOD_ID = ?  ) ";
            }


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first six values fill the SET clause. The rest fill the subquery in order.
            stmt.setDouble(index++, 0);  //Set RESIDUALVALUEAMOUNT to 0
            stmt.setLong(index++, 0);
            stmt.setString(index++, "Y");
            // Clearing LEASEWEEKS takes these items out of the "LEASEWEEKS IS NOT NULL" selection.
            // A second run of this update, or of the matching count query, will no longer find
            // them.
            stmt.setNull(index++, java.sql.Types.NUMERIC);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // itemType is bound as the POOLITEM value, so it must be one of the values checked
            // above.
            stmt.setInt(index++, itemType);
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            if (sizeDefID != sizeStarID) {
                stmt.setLong(index++, sizeDefID);
            }
            stmt.setLong(index++, finMethodID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close failures are handled here too, so an error during cleanup does not escape the
            // finally block.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /*
     * Pool items are not linked to the customer through a wearer, so the items are found
     * through their distribution point at a department of the customer.
     */
    public ArrayList getLeaseNONGarmentsToInvoice(long customerID, long productID, long sizeDefID, long finMethodID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        ArrayList al = new ArrayList();

        // This lookup runs before the try block. Any exception it throws reaches the caller
        // directly instead of going through ExceptionHandlerServer.
        long statusIDInCirc = getStatusInCirculationID();
        try {

            long sizeStarID = pdSizeDefinition.getSizeStarID();

            // Unlike the wearer variant, this query is not grouped per wearer employment. It gives
            // one entry per residual value amount, product and size.
            String sqlStatement = "select count(distinct A.UNIQUEITEM_ID), "
                    + "A.RESIDUALVALUEAMOUNT,  A.PRODUCT_ID , A.SIZEDEFINITION_ID  "
                    + "from UNIQUEITEM A, DISTRIBUTIONPOINT E, DEPARTMENT D where "
                    + "A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and "
                    + "A.STATUS_ID = ? and "
                    + "A.BUSINESSUNIT_ID = ? and "
                    + "A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and "
                    + "E.DEPARTMENT_ID = D.DEPARTMENT_ID and "
                    + "D.CUSTOMER_ID = ? and "
                    + "A.PRODUCT_ID = ? and  "
                    + (sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "")
                    + "A.FINISHINGMETHOD_ID = ? group by A.RESIDUALVALUEAMOUNT, "
                    + "A.PRODUCT_ID , A.SIZEDEFINITION_ID  ";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The value 1 selects pool items, which are matched through their distribution point.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, statusIDInCirc);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            // This must mirror the condition used to build the SQL, so the placeholder count
            // matches.
            if (sizeDefID != sizeStarID) {
                stmt.setLong(index++, sizeDefID);
            }
            stmt.setLong(index++, finMethodID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int noOfLostItems = rs.getInt(1);
                double residualValueAmount = rs.getDouble(2);
                // Each entry is [Integer count, Double residual value amount]. Groups with no
                // positive amount are dropped.
                if (noOfLostItems > 0 && residualValueAmount > 0) {
                    ArrayList lostLeaseInfo = new ArrayList();
                    lostLeaseInfo.add(noOfLostItems);
                    lostLeaseInfo.add(residualValueAmount);
                    al.add(lostLeaseInfo);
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
