package obvatia.dal.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for {@link obvatia.bl.scan.UniqueItem UniqueItem}. A
 * {@code PersistenceDelegate PD} is responsible for persisting and retrieving
 * business objects.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDUniqueItemFlag pdUniqueItemFlag;

    /**
     * Updates the lease-related residual value fields of a UniqueItem.
     *
     * @param ui the UniqueItem to store
     * @throws ServerArchipelException if something goes wrong
     */
    public void updateResidualValueForLease(UniqueItem ui)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String statement = "update uniqueitem "
                    + "	set residualvalueamount = ?, residualvalue = ?, "
                    + "      customerowned = ?, leaseweeks = ?, lastsqleasedate = ?,"
                    + "      systemuser_id = ?, timestamp = ? " + "	where uniqueitem_id = ?";
            stmt = con.prepareStatement(statement);
            stmt.setDouble(1, ui.getResidualValueAmount());
            stmt.setDouble(2, ui.getResidualValue());
            // customerowned is stored as "Y" or "N". getUniqueItemsForBuyOut reads it back by
            // comparing with "Y", so any other stored value reads as false.
            stmt.setString(3, ui.isCustomerOwned() ? "Y" : "N");
            if (ui.getLeaseWeeks() == null) {
                stmt.setNull(4, Types.NUMERIC);
            } else {
                stmt.setInt(4, ui.getLeaseWeeks());
            }
            // A null lease date or null lease weeks is written as SQL NULL, which clears the
            // stored value rather than keeping it.
            if (ui.getLastSQLeaseDate() == null) {
                stmt.setNull(5, Types.DATE);
            } else {
                stmt.setDate(5, ui.getLastSQLeaseDate());
            }
            stmt.setLong(6, getSysUserID());
            // The row timestamp is set from the application server clock, not the database clock.
            stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(8, ui.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // A failure while closing the statement goes to the same handler as a failure of the
            // update itself.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Loads all UniqueItems out on lease for a buy-out report.
     *
     * @param customerID     the buy-out report belongs to
     * @param allDepartments flag indicating whether to include all departments
     * @param minDepartment  if not all departments, lowest number to include
     * @param maxDepartment  if not all departments, highest number to include
     * @param allWearers     flag indicating whether to include all wearers
     * @param minWearer      if not all wearers, lowest wearerNumber to include
     * @param maxWearer      if not all wearers, highest wearerNumber to include
     * @param allEmployments flag indicating whether to include all
     *                       employments
     * @param minEmployment  if not all employments, lowest sequenceNumber to
     *                       include
     * @param maxEmployment  if not all employments, highest sequenceNumber
     *                       to include
     * @param allFunctions   flag indicating whether to include all
     *                       functions
     * @param minFunction    if not all functions, lowest code to include
     * @param maxFunction    if not all functions, highest code to include
     * @param allProducts    flag indicating whether to include all products
     * @param minProduct     if not all products, lowest code to include
     * @param maxProduct     if not all products, highest code to include
     * @param allFinishing   flag indicating whether to include all
     *                       finishingMethods
     * @param minFinishing   if not all finishingmethods, lowest code to
     *                       include
     * @param maxFinishing   if not all finishingmethods, highest code to
     *                       include
     * @param allFlags       flag indicating whether to include all flags
     * @param minFlag        if not all flags, lowest code to include
     * @param maxFlag        if not all flags, highest code to include
     * @return ArrayList containing all UniqueItems out on lease, or null if
     * something goes wrong
     * @throws ServerArchipelException if something goes wrong
     */
    public ArrayList getAllForLeaseBuyOutReport(long customerID, boolean allDepartments,
                                                long minDepartment, long maxDepartment, boolean allWearers, long minWearer,
                                                long maxWearer, boolean allEmployments, int minEmployment,
                                                int maxEmployment, boolean allFunctions, String minFunction, String maxFunction,
                                                boolean allProducts, String minProduct, String maxProduct, boolean allFinishing,
                                                String minFinishing, String maxFinishing, boolean allFlags, String minFlag,
                                                String maxFlag) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemNonPool ui;
        WearerEmployment we;
        boolean onlyNonPool;
        int index, i;

        try {
            con = Transaction.getConnection();
            // Set to true by the wearer, employment and function filters, which only the join over
            // the current wearer employment can express. When true, none of the union parts are
            // added.
            onlyNonPool = false;
            String sqlTables = "uniqueitem a, uniqueitemnonpool b, uniqueitemfixedinfo uif, weareremployment c, wearer d ";
            String sqlWhere = "where a.leaseweeks is not null and a.uniqueitem_id = b.uniqueitem_id and a.uniqueitem_id = uif.uniqueitem_id and b.weareremployment_id "
                    + " = c.weareremployment_id " + " and c.wearer_id = d.wearer_id and d.customer_id = ? ";
            if (!allDepartments) {
                sqlTables += ",department f,distributionpoint dip";
                sqlWhere += "and c.distributionpoint_id = dip.distributionpoint_id "
                        + "and dip.department_id = f.department_id "
                        + "and f.departmentnumber >= ? and f.departmentnumber <= ? ";
            }
            if (!allWearers) {
                onlyNonPool = true;
                sqlWhere += " and d.wearernumber >= ? and d.wearernumber <= ? ";
            }
            if (!allEmployments) {
                onlyNonPool = true;
                sqlWhere += "and c.sequencenumber >= ? and c.sequencenumber <= ? ";
            }
            if (!allFunctions) {
                onlyNonPool = true;
                sqlTables += ",wearerfunction g ";
                sqlWhere += "and c.wearerfunction_id = g.wearerfunction_id and g.code >= ? and g.code <= ? ";
            }
            if (!allProducts) {
                sqlTables += ",product p ";
                sqlWhere += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
            }
            if (!allFinishing) {
                sqlTables += ",finishingmethod fin ";
                sqlWhere += "and a.finishingmethod_id = fin.finishingmethod_id "
                        + "and fin.code >= ? and fin.code <= ? ";
            }
            if (!allFlags) {
                sqlTables += ",uniqueitemflag i, flag j ";
                sqlWhere += " and a.uniqueitem_id = i.uniqueitem_id " + " and i.flag_id = j.flag_id"
                        + " and j.code >= ? and j.code <= ?";
            }
            String sqlStatement = "select distinct a.uniqueitem_id, a.product_id, "
                    + "a.sizedefinition_id, a.finishingmethod_id,a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount" + " from "
                    + sqlTables + sqlWhere;

            // Pool items and linked items have no wearer, employment or function, so those filters
            // cannot be applied to them. As soon as any of those three filters is active, only the
            // first branch over the current wearer employment is queried.
            if (!onlyNonPool) {

                // pool items by distribution point
                sqlTables = "uniqueitem a, uniqueitemfixedinfo uif, distributionpoint b, department c ";
                sqlWhere = "where a.leaseweeks is not null and a.poolitem = 1 and a.uniqueitem_id = uif.uniqueitem_id and a.distributionpoint_id = b.distributionpoint_id and b.department_id = c.department_id and c.customer_id = ? ";
                if (!allDepartments) {
                    sqlWhere += "and c.departmentnumber >= ? and c.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables += ",product p ";
                    sqlWhere += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables += ",finishingmethod fin ";
                    sqlWhere += "and a.finishingmethod_id = fin.finishingmethod_id " + "and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables += ",uniqueitemflag i, flag j ";
                    sqlWhere += " and a.uniqueitem_id = i.uniqueitem_id " + " and i.flag_id = j.flag_id" + " and j.code >= ? and j.code <= ?";
                }
                // The parts are combined with union all, so duplicates across parts are kept.
                // DISTINCT only removes duplicates inside a single part, which the flag join can
                // produce when an item has several flags in range.
                sqlStatement += "union all select distinct a.uniqueitem_id, a.product_id, "
                        + "a.sizedefinition_id, a.finishingmethod_id,a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount" + " from "
                        + sqlTables + sqlWhere;

                // non-pool items by last distribution point link
                sqlTables = "uniqueitem a, uniqueitemfixedinfo uif, distributionpoint_link b, department_link c ";
                sqlWhere = "where a.leaseweeks is not null and a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and a.lastdistributionpoint_link_id = b.distributionpoint_link_id and b.department_link_id = c.department_link_id and c.customer_link_id = ? ";
                if (!allDepartments) {
                    sqlWhere += "and c.departmentnumber >= ? and c.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables += ",product p ";
                    sqlWhere += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables += ",finishingmethod fin ";
                    sqlWhere += "and a.finishingmethod_id = fin.finishingmethod_id " + "and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables += ",uniqueitemflag i, flag j ";
                    sqlWhere += " and a.uniqueitem_id = i.uniqueitem_id " + " and i.flag_id = j.flag_id" + " and j.code >= ? and j.code <= ?";
                }
                sqlStatement += "union all select distinct a.uniqueitem_id, a.product_id, "
                        + "a.sizedefinition_id, a.finishingmethod_id,a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount" + " from "
                        + sqlTables + sqlWhere;

                // non-pool items by last wearer employment link
                sqlTables = "uniqueitem a, uniqueitemfixedinfo uif , weareremployment_link c, distributionpoint_link d, department_link e ";
                sqlWhere = "where a.leaseweeks is not null and a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and a.lastweareremployment_link_id "
                        + " = c.weareremployment_link_id " + " and c.distributionpoint_link_id = d.distributionpoint_link_id and d.department_link_id = e.department_link_id and e.customer_link_id = ? ";
                if (!allDepartments) {
                    sqlWhere += "and e.departmentnumber >= ? and e.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables += ",product p ";
                    sqlWhere += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables += ",finishingmethod fin ";
                    sqlWhere += "and a.finishingmethod_id = fin.finishingmethod_id " + "and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables += ",uniqueitemflag i, flag j ";
                    sqlWhere += " and a.uniqueitem_id = i.uniqueitem_id " + " and i.flag_id = j.flag_id" + " and j.code >= ? and j.code <= ?";
                }
                sqlStatement += "union all select distinct a.uniqueitem_id, a.product_id, "
                        + "a.sizedefinition_id, a.finishingmethod_id,a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount" + " from "
                        + sqlTables + sqlWhere;

                // non-pool items linked only by related customer
                sqlTables = "uniqueitem a, uniqueitemfixedinfo uif ";
                // nvl maps a null link to 0, so this part takes only items that have neither a
                // last wearer employment link nor a last distribution point link. That keeps them
                // apart from the two link-based parts above.
                sqlWhere = "where a.leaseweeks is not null and a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and nvl(a.lastweareremployment_link_id, 0) = 0 "
                        + " and nvl(a.lastdistributionpoint_link_id, 0) = 0 and a.relatedcustomer_id = ? ";
                if (!allProducts) {
                    sqlTables += ",product p ";
                    sqlWhere += "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables += ",finishingmethod fin ";
                    sqlWhere += "and a.finishingmethod_id = fin.finishingmethod_id " + "and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables += ",uniqueitemflag i, flag j ";
                    sqlWhere += " and a.uniqueitem_id = i.uniqueitem_id " + " and i.flag_id = j.flag_id" + " and j.code >= ? and j.code <= ?";
                }
                sqlStatement += "union all select distinct a.uniqueitem_id, a.product_id, "
                        + "a.sizedefinition_id, a.finishingmethod_id,a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount" + " from "
                        + sqlTables + sqlWhere;
            }

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, customerID);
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
            // The parameters must be bound in the same order as the placeholders appear in the SQL
            // text. The first branch takes the customer, then the department, wearer, employment,
            // function, product, finishing and flag ranges. Each union part that follows takes
            // only the customer, department, product, finishing and flag ranges. Adding a filter
            // to one part without adding its bind at the matching position shifts every later
            // placeholder.
            if (!onlyNonPool) {
                // the three union parts that are filtered by department
                for (i = 1; i <= 3; i++) {
                    stmt.setLong(index++, customerID);
                    if (!allDepartments) {
                        stmt.setLong(index++, minDepartment);
                        stmt.setLong(index++, maxDepartment);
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
                }
                // The last union part matches on relatedcustomer_id and has no department filter,
                // so it binds no department range. With every filter active it takes 7 parameters,
                // against 9 for each of the three parts above.
                stmt.setLong(index++, customerID);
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
            }
            rs = stmt.executeQuery();
            // The fetch size is only used as the starting capacity of the list. It does not limit
            // how many rows are read.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Every row becomes a UniqueItemNonPool, including rows that come from the
                // pool-item union part. Each item gets a placeholder WearerEmployment and Wearer
                // that carry only the requested customer.
                ui = new UniqueItemNonPool(rs.getLong(1));
                ui.setProduct(new Product(rs.getLong(2)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                ui.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                ui.setWashesTotal(rs.getInt(5));

                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(6));
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(7));
                // Flags are loaded with one extra query per row, so the cost grows with the number
                // of items returned.
                ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(ui.getID(), true));

                we = new WearerEmployment();
                ui.setWearerEmployment(we);
                we.setWearer(new Wearer());
                we.getWearer().setCustomer(new Customer(customerID));
                ui.setResidualValue(rs.getDouble(8));
                ui.setResidualValueAmount(rs.getDouble(9));
                al.add(ui);
            }
            // An empty list means no matching items were found. Null is only returned after a
            // failure has been passed to the exception handler, which may also throw.
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the UniqueItems that can be bought out, either for a wearer
     * inventory or for a product list per customer.
     *
     * @param plpc the product list per customer, used when no wearer inventory is given
     * @param wi   the wearer inventory
     * @return ArrayList of UniqueItems, or null if neither argument is given
     * @throws Exception if something goes wrong
     */
    public ArrayList getUniqueItemsForBuyOut(ProductListPerCustomer plpc, WearerInventory wi) throws Exception {
        // With neither argument there is nothing to select by, so null is returned before a
        // connection is taken.
        if (plpc == null && wi == null) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList items = null;
        UniqueItem ui;
        UniqueItemFixedInfo uifi;
        WearerEmployment we;
        long id;
        // Both status IDs are looked up in the cache by type "UI" and code. The second one is only
        // passed on in the product-list case.
        long statusUICirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
        long statusUIStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());

        try {
            // The wearer inventory takes precedence when both arguments are given.
            if (wi != null) {
                stmt = prepareGetUniqueItemsForBuyOut(con, wi, statusUICirc);
            } else if (plpc != null) {
                stmt = prepareGetUniqueItemsForBuyOut(con, plpc, statusUICirc, statusUIStock);
            }
            rs = stmt.executeQuery();
            items = new ArrayList<>();
            while (rs.next()) {
                // first column tells a non-pool item (2) from a pool item
                if (rs.getInt(1) == 2) {
                    ui = new UniqueItemNonPool(rs.getLong(6));
                    we = new WearerEmployment(rs.getLong(4));
                    we.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                    ((UniqueItemNonPool) ui).setWearerEmployment(we);
                } else {
                    ui = new UniqueItemPool(rs.getLong(6));
                    ((UniqueItemPool) ui).setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                }
                ui.setProduct(new Product(rs.getLong(5)));
                ui.setPrimaryID(rs.getString(7));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(8)));

                uifi = new UniqueItemFixedInfo();
                ui.setUniqueItemFixedInfo(uifi);
                uifi.setLastIssueDate(rs.getDate(9));
                uifi.setReasonCode(new ReasonCode(rs.getLong(10)));
                uifi.setDaysInCircPrevIssue(rs.getInt(11));
                uifi.setEndDateFullRent(rs.getDate(12));
                ui.setResidualValue(rs.getDouble(13));
                ui.setResidualValueAmount(rs.getDouble(14));
                ui.setCustomerOwned("Y".equals(rs.getString(15)));
                // getLong returns 0 for SQL NULL, so wasNull is checked to leave the related
                // customer unset instead of creating one with ID 0.
                id = rs.getLong(16);
                if (!rs.wasNull()) {
                    ui.setRelatedCustomer(new Customer(id));
                }
                uifi.setCurrency(new Currency(rs.getLong(17)));
                id = rs.getLong(18);
                if (!rs.wasNull()) {
                    uifi.setStockRoomLocation(new StockRoomLocation(id));
                }
                ui.setStatus(new Status(rs.getLong(19)));
                id = rs.getLong(20);
                // A stock room is only attached when a stock room location was read in column 18.
                // A stock room ID without a location is dropped.
                if (!rs.wasNull() && uifi.getStockRoomLocation() != null) {
                    uifi.getStockRoomLocation().setStockRoom(new StockRoom(id));
                }
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(21)));
                // A null finishing method leaves the field unset. Size definition and currency are
                // always set, even when the column reads 0.
                id = rs.getLong(22);
                if (!rs.wasNull()) {
                    ui.setFinishingMethod(new FinishingMethod(id));
                }
                items.add(ui);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return items;
    }


}
