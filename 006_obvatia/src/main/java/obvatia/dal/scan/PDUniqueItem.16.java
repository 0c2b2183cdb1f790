package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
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
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDUniqueItemFlag pdUniqueItemFlag;

    public ArrayList getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList<>();
        long languageID = getSession().getCurrentLanguage().getID();
        boolean onlyFirstOne = false;
        // The onlyFirstOne condition is a control switch, not a column filter: it is removed from
        // the criteria before SQL is built, so getSQLWhere never sees it. The removal changes the
        // caller's SelectionCriteria object.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyFirstOne");
        if (co != null) {
            onlyFirstOne = (Boolean) co.getValue();
            sc.removeCondition(co);
        }
        try {
            String sqlStatement = "SELECT UNIQUEITEM_ID, PRIMARYID, POOLITEM, UNIQUEITEM.PRODUCT_ID, UNIQUEITEM.SIZEDEFINITION_ID"
                    + ", UNIQUEITEM.SYSTEMUSER_ID, UNIQUEITEM.TIMESTAMP, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION"
                    + ", SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, width, length from UNIQUEITEM "
                    + getCFsDescription("UNIQUEITEM.PRODUCT_ID", "PRODUCT")
                    + getCFsDescription("UNIQUEITEM.SIZEDEFINITION_ID", "SIZEDEFINITION")
                    + ", PRODUCT, SIZEDEFINITION where PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID and SIZEDEFINITION.SIZEDEFINITION_ID = UNIQUEITEM.SIZEDEFINITION_ID ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // The two placeholders bound here belong to the product and size description joins
            // built by getCFsDescription, which come before any selection placeholders; selection
            // variables therefore start at index 3.
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            if (sqlWhere != null) {
                doBindVariables(3, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                int poolItem = rs.getInt(3);
                long id = rs.getLong(1);
                UniqueItem uniqueItem;
                // A POOLITEM value of 2 marks a non-pool item; any other value, including 0 for a
                // database null, gives a pool item.
                if (poolItem == 2) {
                    uniqueItem = new UniqueItemNonPool(id);
                } else {
                    uniqueItem = new UniqueItemPool(id);
                }
                uniqueItem.setPrimaryID(rs.getString(2));
                uniqueItem.setPoolItem(poolItem);
                uniqueItem.setProduct(new Product(rs.getLong(4)));
                uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                uniqueItem.setSystemUserID(rs.getLong(6));
                uniqueItem.setTimestamp(rs.getTimestamp(7));
                uniqueItem.getProduct().setCode(rs.getString(8));
                uniqueItem.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(9)));
                uniqueItem.getSizeDefinition().setCode(rs.getString(10));
                uniqueItem.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(11)));
                uniqueItem.getSizeDefinition().setWidth(rs.getString(12));
                uniqueItem.getSizeDefinition().setLength(rs.getString(13));
                al.add(uniqueItem);
                // With onlyFirstOne, only the first row in database order is returned; the query
                // has no ORDER BY, so which row comes first is not fixed.
                if (onlyFirstOne) {
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are passed to the handler and the rows collected so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // "where 0 = 0" lets selection conditions always be appended with AND, whether or not
            // any exist.
            String sqlStatement = "SELECT count(distinct UNIQUEITEM.RELATEDCUSTOMER_ID) from UNIQUEITEM where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT count(distinct UNIQUEITEM.PRODUCT_ID) from UNIQUEITEM where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            long noOfProducts = rs.getLong(1);
            // A count above one distinct product is returned directly. Otherwise there are zero or
            // one products, and the count of distinct sizes is returned instead, e.g. one product
            // in three sizes gives 3.
            if (noOfProducts > 1) {
                return noOfProducts;
            }
            // The first statement is closed before it is reused; its result set is then replaced,
            // and only the last statement and result set are closed in finally.
            stmt.close();
            sqlStatement = "SELECT count(distinct UNIQUEITEM.SIZEDEFINITION_ID) from UNIQUEITEM where 0 = 0 ";
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            long flagID = 0;
            // Auto flag 13 excludes items that already carry it with a start date today or
            // earlier. If the flag is not found, id 0 is bound, which excludes only items that
            // have a flag with id 0.
            Flag flag = getAutoFlag(13);
            if (flag != null) {
                flagID = flag.getID();
            }
            String sqlStatement = "select a.uniqueitem_id, a.primaryid, b.activestocklocation_id, b.section, b.location from uniqueitem a, activestocklocation b where a.product_id = ? and a.sizedefinition_id = ? and a.activestocklocation_id = b.activestocklocation_id"
                    + " and not exists (select c.uniqueitem_id from uniqueitemflag c where  c.uniqueitem_id = a.uniqueitem_id and c.flag_id = ? and c.startdate <= ? )";
            // For a customer, only items related to that customer are expected; otherwise only
            // items with no related customer, where null counts as 0.
            if (customerID > 0) {
                sqlStatement += " and a.relatedcustomer_id = ? ";
            } else {
                sqlStatement += " and nvl(a.relatedcustomer_id, 0) = 0 ";
            }
            // Results are ordered by stock location priority, then section and location, so
            // callers get items in picking order.
            sqlStatement += " order by b.priority,b.section,b.location ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeID);
            stmt.setLong(3, flagID);
            stmt.setDate(4, Date.valueOf(LocalDate.now()));
            if (customerID > 0) {
                stmt.setLong(5, customerID);
            }
            rs = stmt.executeQuery();
            
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                ui.setPrimaryID(rs.getString(2));
                ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
                ui.getActiveStockLocation().setSection(rs.getString(4));
                ui.getActiveStockLocation().setLocation(rs.getString(5));
                al.add(ui);
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Unlike the other lookups, failures here and in the report return null rather than an
            // empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getAllForResValuePerWearerReport(String natAccountCode, String chainCode, long masterAccountID, long debtorID
            , long minCustNo, long maxCustNo, boolean allDepartments, long minDepartment, long maxDepartment, boolean allWearers
            , long minWearer, long maxWearer, boolean allEmployments, int minEmployment, int maxEmployment
            , boolean allFunctions, String minFunction, String maxFunction, boolean allProducts
            , String minProduct, String maxProduct, boolean allFinishing, String minFinishing, String maxFinishing
            , boolean allFlags, String minFlag, String maxFlag, boolean onlyInactiveWearers) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();


            // The optional joins below are appended to this comma-separated table list; each adds
            // one table alias used by the matching WHERE clause, so an alias added here must also
            // appear in the condition added with it.
            String sqlTables = "UNIQUEITEM             UI,\n"
                    + "       UNIQUEITEMNONPOOL      UINP,\n"
                    + "       UNIQUEITEMFIXEDINFO    UIF,\n"
                    + "       STATUS                 S,\n"
                    + "       WEAREREMPLOYMENT       WE,\n"
                    + "       WEARER                 W\n";

	// This WHERE text deliberately ends inside an open subquery on CUSTOMER; the customer-number
	// clause appended later supplies the closing parenthesis, so it must always be appended
	// exactly once.
	String sqlWhere = "WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"
                    + "   AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n"
                    + "   AND UI.STATUS_ID = S.STATUS_ID\n"
                    + "   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n"
                    + "   AND WE.WEARER_ID = W.WEARER_ID\n"
                    + "   AND W.CUSTOMER_ID IN (SELECT CUSTOMER.CUSTOMER_ID\n"
                    + "           FROM CUSTOMER CUSTOMER\n";

            String sqlSelection = "";
            if (natAccountCode != null) {
                sqlSelection = " WHERE CUSTOMER.NATIONALACCOUNT_ID =\n"
                        + "       (SELECT NA.NATIONALACCOUNT_ID\n"
                        + "          FROM NATIONALACCOUNT NA\n"
                        + "         WHERE NA.CODE = ?)";
            } else if (chainCode != null) {
                sqlSelection = " WHERE CUSTOMER.CHAIN_ID =\n"
                        + "       (SELECT CH.CHAIN_ID FROM CHAIN CH WHERE CH.CODE = ?)";
            } else if (masterAccountID > 0) {
                sqlSelection = " WHERE CUSTOMER.MASTERACCOUNT_ID =\n"
                        + "       (SELECT CUST.MASTERACCOUNT_ID\n"
                        + "          FROM CUSTOMER CUST\n"
                        + "         WHERE CUST.CUSTOMERNUMBER = ?)";
            } else if (debtorID > 0) {
                sqlSelection = " WHERE CUSTOMER.DEBTOR_ID =\n"
                        + "       (SELECT CUST.DEBTOR_ID\n"
                        + "          FROM CUSTOMER CUST\n"
                        + "         WHERE CUST.CUSTOMERNUMBER = ?)";
            }

            // With no group filter above, sqlSelection is empty and this range must open the
            // subquery's WHERE; otherwise it joins with AND. Both branches close the CUSTOMER
            // subquery, and each always adds two placeholders, whatever maxCustNo is.
            if (maxCustNo <= 0) {
                sqlSelection = sqlSelection + " WHERE CUSTOMER.CUSTOMERNUMBER >= ? AND CUSTOMER.CUSTOMERNUMBER <= ? )";
            } else {
                sqlSelection = sqlSelection + " AND CUSTOMER.CUSTOMERNUMBER >= ? AND CUSTOMER.CUSTOMERNUMBER <= ? )";
            }

            sqlWhere += sqlSelection;
            String sqlOrder = "ORDER BY UI.PRODUCT_ID,\n"
                    + "          UI.SIZEDEFINITION_ID,\n"
                    + "          UI.FINISHINGMETHOD_ID\n";

            if (!allDepartments) {
                sqlTables += ",department f,distributionpoint dip ";
                sqlWhere += "and we.distributionpoint_id = dip.distributionpoint_id and dip.department_id = f.department_id and f.departmentnumber >= ? and f.departmentnumber <= ? ";
            }
            if (!allWearers) {

                sqlWhere += " and w.wearernumber >= ? and w.wearernumber <= ? ";
            }
            if (!allEmployments) {

                sqlWhere += "and we.sequencenumber >= ? and we.sequencenumber <= ? ";
            }
            if (!allFunctions) {
                sqlTables += ",wearerfunction g ";
                sqlWhere += "and we.wearerfunction_id = g.wearerfunction_id and g.code >= ? and g.code <= ? ";
            }
            if (!allProducts) {
                sqlTables += ",product p ";
                sqlWhere += "and ui.product_id = p.product_id and p.code >= ? and p.code <= ? ";
            }
            if (!allFinishing) {
                sqlTables += ",finishingmethod fin ";
                sqlWhere += "and ui.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
            }
            if (!allFlags) {
                sqlTables += ",uniqueitemflag i, flag j ";
                sqlWhere += " and ui.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
            }

            if (onlyInactiveWearers) {
                sqlWhere += " and (w.dateactive > ? or w.dateinactive < ? ) ";
            }
	
        
            // DISTINCT is needed because the flag join can produce one row per matching flag for
            // the same item.
            String sqlStatement = "SELECT DISTINCT UI.UNIQUEITEM_ID,\n"
                    + "                UI.PRODUCT_ID,\n"
                    + "                UI.SIZEDEFINITION_ID,\n"
                    + "                UI.FINISHINGMETHOD_ID,\n"
                    + "                UI.WASHESTOTAL,\n"
                    + "                UIF.DAYSINCIRCPREVISSUE,\n"
                    + "                UIF.LASTISSUEDATE,\n"
                    + "                UI.RESIDUALVALUE,\n"
                    + "                UI.RESIDUALVALUEAMOUNT,\n"
                    + "                UIF.ENDDATEFULLRENT,\n"
                    + "                UIF.FIRSTISSUEDATE,"
                    + "                UIF.HISTREPLACEMENTPRICELASTISSUE,\n"
                    + "                UIF.HISTREPLACEMENTPRICEFIRSTISSUE,\n"
                    + "                S.STATUS_ID,"
                    + "                S.CODE,"
                    + "                W.CUSTOMER_ID "
                    + "                FROM " + sqlTables + sqlWhere + sqlOrder;

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // Bind order must match the order in which placeholders were appended to the SQL:
            // group filter, customer-number range, then the optional ranges in the same sequence
            // as the joins above. Only one group filter was put into the SQL (first of national
            // account, chain, master account, debtor), so these checks must bind just one value as
            // well.
            if (natAccountCode != null) {
                stmt.setString(index++, natAccountCode);
            }
            if (chainCode != null) {
                stmt.setString(index++, chainCode);
            }
            if (masterAccountID > 0) {
                stmt.setLong(index++, masterAccountID);
            }
            if (debtorID > 0) {
                stmt.setLong(index++, debtorID);
            }

            // The customer-number range always has two placeholders. When maxCustNo is 0 or less,
            // the minimum is bound again as the upper bound only if it is positive, e.g. minCustNo
            // 500 gives the range 500..500; with both at 0 the second placeholder is left unbound.
            stmt.setLong(index++, minCustNo);
            if (maxCustNo > 0) {
                stmt.setLong(index++, maxCustNo);
            } else {
                if (minCustNo > 0) {
                    stmt.setLong(index++, minCustNo);
                }
            }

            if (!allDepartments) {
                stmt.setLong(index++, minDepartment);
                stmt.setLong(index++, maxDepartment);
            }
            if (!allWearers) {
                stmt.setLong(index++, minWearer);
                stmt.setLong(index++, maxWearer);
            }

            if (!allEmployments) {
                stmt.setInt(index++, minEmployment);
                stmt.setInt(index++, maxEmployment);
            }
            if (!allFunctions) {
                stmt.setString(index++, minFunction);
                stmt.setString(index++, maxFunction);
            }
            if (!allProducts) {
                stmt.setString(index++, minProduct);
                stmt.setString(index++, maxProduct);
            }
            if (!allFinishing) {
                stmt.setString(index++, minFinishing);
                stmt.setString(index++, maxFinishing);
            }
            if (!allFlags) {
                stmt.setString(index++, minFlag);
                stmt.setString(index++, maxFlag);
            }
            // Both placeholders take today's date, so a wearer counts as inactive when it becomes
            // active after today or became inactive before today.
            if (onlyInactiveWearers) {
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            }


            rs = stmt.executeQuery();
            
            // getFetchSize is only a capacity hint for the list; it does not limit the rows read.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(idx++));
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ui.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                ui.setWashesTotal(rs.getInt(idx++));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(idx++));
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(idx++));
                // One extra flag query runs per row, so large reports issue as many flag loads as
                // items returned.
                ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(ui.getID(),true));
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                // Columns are read by a running index in SELECT order; adding or moving a selected
                // column means moving the matching read here.
                ui.setResidualValue(rs.getDouble(idx++));
                ui.setResidualValueAmount(rs.getDouble(idx++));
                ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(idx++));
                ui.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(idx++));
                ui.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(rs.getDouble(idx++));
                ui.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(rs.getDouble(idx++));
                ui.setStatus(new Status(rs.getLong(idx++)));
                ui.getStatus().setCode(rs.getString(idx++));
                ui.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));
                
                al.add(ui);
            }
            
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }



}
