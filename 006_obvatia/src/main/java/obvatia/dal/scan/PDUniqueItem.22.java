package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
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
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDSizeDefinition pdSizeDefinition;

    public void putFlagForQuitMat(long customerID, Date dt, long productID, long sizeID, long finID)  throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            long starSizeID = pdSizeDefinition.getSizeStarID();
            // A missing auto flag 13 gives -1, so the insert writes flag ID -1 and the not-exists
            // check compares against -1 too.
            long flagID = getAutoFlag(13) != null ? getAutoFlag(13).getID() : -1L;
            // The optional product, size and finishing conditions are appended only when their IDs
            // are above -1. The setLong calls below must test the same conditions in the same
            // order, or the placeholders shift.
            String sqlStatement = "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) " +
                    "select UI.UNIQUEITEM_ID, ?, ?, null, ?, ? from " +
                    "UNIQUEITEM UI, PRODUCT P, STATUS S where " +
                    "UI.RELATEDCUSTOMER_ID = ? AND " +
                    (productID > -1 ? " UI.PRODUCT_ID = ? AND " : "") +
                    (sizeID > -1 && (sizeID != starSizeID) ? " UI.SIZEDEFINITION_ID = ? AND " : "") +
                    (finID > -1 ? " UI.FINISHINGMETHOD_ID = ? AND " : "") +
                    " UI.PRODUCT_ID = P.PRODUCT_ID AND " +
                    "P.STOREACTIVESTOCKLOCATION = 'Y' AND " +
                    " UI.STATUS_ID = S.STATUS_ID AND " +
                    "(S.CODE = ? OR S.CODE = ?) AND not exists (select * from UNIQUEITEMFLAG UIF " +
                    "where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                    "and UIF.FLAG_ID = ?) ";
            // Parameters are bound by a running index because the number of placeholders depends
            // on which filters were added. Here it runs from 10 when no optional filter applies to
            // 13 when all three do.
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, flagID);
            stmt.setDate(i++, dt);
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(i++, customerID);
            if (productID > -1) {
                stmt.setLong(i++, productID);
            }
            if (sizeID > -1 && (sizeID != starSizeID)) {
                stmt.setLong(i++, sizeID);
            }
            if(finID > -1) {
                stmt.setLong(i++, finID);

            }
            // The codes here are bound in the order "30" then "20". This order has no effect,
            // because either code matches through the OR.
            stmt.setString(i++, "30");
            stmt.setString(i++, "20");
            stmt.setLong(i++, flagID);
            stmt.executeUpdate();
        } catch (Exception e) {
            // Errors, including those from executeUpdate, go to ExceptionHandlerServer and are not
            // rethrown here. The method declares ServerArchipelException, so the handler decides
            // whether the caller sees a failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public long countUniqueItemFlagForQuitMat(long customerID, Date dt, long productID, long sizeID, long finID)  throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        try {
            // Unlike putFlagForQuitMat, product and finishing method are always filtered, so -1
            // matches only rows whose ID is -1. Only the size filter is dropped, and only for the
            // star size.
            long starSizeID = pdSizeDefinition.getSizeStarID();
            // If auto flag 13 is missing, the flag ID is -1 and the not-exists clause then
            // excludes nothing in practice.
            long flagID = getAutoFlag(13) != null ? getAutoFlag(13).getID() : -1L;
            String sqlStatement = "select count(*) from UNIQUEITEM UI where " +
                    "UI.RELATEDCUSTOMER_ID = ? AND " +
                    " UI.PRODUCT_ID = ? AND " +
                    (sizeID != starSizeID ? " UI.SIZEDEFINITION_ID = ? AND " : "") +
                    " UI.FINISHINGMETHOD_ID = ? AND " +
                    " UI.STATUS_ID in (?, ?) AND not exists (select * from UNIQUEITEMFLAG UIF " +
                    "where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
                    "and UIF.FLAG_ID = ?) ";
            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            // Placeholder order must follow the SQL text: customer, product, optional size,
            // finishing method, the two status IDs, then the flag. Adding a condition means adding
            // its setLong at the matching position.
            if (sizeID != starSizeID) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, finID);
            // The status IDs for codes "20" and "30" are looked up in the cache for the "UI" type.
            // The query compares STATUS_ID directly instead of joining STATUS.
            stmt.setLong(i++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
            stmt.setLong(i++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
            stmt.setLong(i++, flagID);
            rs = stmt.executeQuery();
            // count(*) always returns exactly one row, so next() is not checked.
            rs.next();
            count = rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // On an error the handler runs and 0 is returned, which cannot be told apart from a real
        // count of zero.
        return count;
    }

    /**
     * Counts the customer's items of one product and size that have status code 20 or 30 in the
     * current business unit. An item with no finishing method, or with finishing method 0, matches
     * any finMethID. The item exceptID is left out, and so is any item whose stay has number 20.
     */
    public long countUniqueItemsInLaundry(long keyCustomer, long productID, long sizeID, long finMethID, long exceptID)  throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        try {
            String sqlStatement = "select count(*) from uniqueitem ui, status s, stay  where " +
                    "ui.relatedcustomer_id = ? and " +
                    "ui.product_id = ? and " +
                    "ui.sizedefinition_id = ? and " +
                    "(ui.finishingmethod_id = ? or nvl(ui.finishingmethod_id, 0) = 0) and " +
                    "ui.status_id = s.status_id and " +
                    "(s.code = ? or s.code = ?) and " +
                    "ui.stay_id = stay.stay_id and " +
                    "stay.staynr <> ? and " +
                    "ui.uniqueitem_id <> ? and " +
                    "ui.businessunit_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, keyCustomer);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finMethID);
            stmt.setString(5, "20");
            stmt.setString(6, "30");
            // Stay number 20 is bound as an int, while the status codes are bound as strings.
            stmt.setInt(7, 20);
            stmt.setLong(8, exceptID);
            // Limits the count to the business unit of the current session.
            stmt.setLong(9,getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            rs.next();
            count = rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return count;
    }

    /**
     * Finds the quit mat flagged unique items of the customers on the route of the given route control
     * that have not yet been delivered on an active stock outscan of that route control.
     * Each entry of the result is a list holding the UniqueItemPool, the lowest open packing note ID
     * of the customer and the lowest matching packing note line ID.
     * @param idRouteControl - RouteControl.routecontrol_id
     * @return the found entries, or null on error
     * @throws ServerArchipelException
     */
    public ArrayList getQuitMatUniqueItemsForActiveOutscan(long idRouteControl) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            // Without auto flag 13 the flag ID stays 0, so the join with UNIQUEITEMFLAG only
            // matches rows stored with flag ID 0.
            long flagID = 0;
            Flag flag = getAutoFlag(13);
            if (flag != null) {
                flagID = flag.getID();
            }
            // The two scalar subqueries take the lowest packing note ID, and the lowest packing
            // note line ID for the same product and size, among the customer's packing notes with
            // status code 10 or 20. They are bound separately as parameters 1 to 4.
            String sqlStatement = "select a.uniqueitem_id,a.primaryid,a.relatedcustomer_id,a.product_id, " +
                    "a.sizedefinition_id,a.finishingmethod_id,p.packingsequence," +
                    "(select min(pn.packingnote_id) from packingnote pn, distributionpoint dp, department dep, status s " +
                    "where pn.distributionpoint_id = dp.distributionpoint_id " +
                    "and dp.department_id = dep.department_id " +
                    "and dep.customer_id = a.relatedcustomer_id " +
                    "and pn.status_id = s.status_id " +
                    "and (s.code = ? or s.code = ?)), " +
                    "(select min(pnl.packingnoteline_id) " +
                    "from packingnote pn, distributionpoint dp, department dep, status s, packingnoteline pnl " +
                    "where pn.distributionpoint_id = dp.distributionpoint_id " +
                    "and dp.department_id = dep.department_id " +
                    "and dep.customer_id = a.relatedcustomer_id " +
                    "and pn.status_id = s.status_id " +
                    "and (s.code = ? or s.code = ?) " +
                    "and pn.packingnote_id = pnl.packingnote_id " +
                    "and pnl.product_id = a.product_id " +
                    "and pnl.sizedefinition_id = a.sizedefinition_id) " +
                    "from uniqueitem a , uniqueitemflag b, product p where " +
                    "a.businessunit_id = ? " +
                    "and a.customerowned = 'Y' " +
                    "and a.relatedcustomer_id is not null " +
                    "and a.activestocklocation_id is not null " +
                    " and a.uniqueitem_id = b.uniqueitem_id " +
                    "and b.flag_id = ? " +
                    "and b.startdate <= ? " +
                    "and a.product_id = p.product_id " +
                    "and exists (select * from routestop rs, routecontrol rc " +
                    "where rs.customer_id = a.relatedcustomer_id " +
                    "and rs.route_id = rc.route_id and rc.routecontrol_id = ?) " +
                    "and not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd " +
                    "where asdd.uniqueid = a.primaryid and asdd.activestocklocation_id = a.activestocklocation_id and " +
                    "asdd.activestockdelivery_id = asd.activestockdelivery_id " +
                    "and asd.routecontrol_id = ?) " +
                    "order by a.relatedcustomer_id,a.product_id,a.sizedefinition_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "10");
            stmt.setString(2, "20");
            stmt.setString(3, "10");
            stmt.setString(4, "20");
            stmt.setLong(5, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(6, flagID);
            // Only flags whose start date is today or earlier count. The date is taken from the
            // JVM's local clock.
            stmt.setDate(7,java.sql.Date.valueOf(LocalDate.now()));
            stmt.setLong(8,idRouteControl);
            stmt.setLong(9,idRouteControl);
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint for the list. A value of 0 gives an empty list
            // that grows as needed.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                ui.setPrimaryID(rs.getString(2));
                ui.setRelatedCustomer(new Customer(rs.getLong(3)));
                ui.setProduct(new Product(rs.getLong(4)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                long il = rs.getLong(6);
                // wasNull must be checked right after getLong(6), because getLong returns 0 for
                // SQL NULL. A missing finishing method becomes null, not a FinishingMethod with ID
                // 0.
                ui.setFinishingMethod(rs.wasNull()?null:new FinishingMethod(il));
                ui.getProduct().setPackingSequence(rs.getInt(7));
                ArrayList obj = new ArrayList();
                obj.add(ui);
                // If a customer has no matching open packing note, getLong returns 0, so the ID
                // stored here is 0 rather than null.
                obj.add (Long.valueOf(rs.getLong(8)));
                obj.add (Long.valueOf(rs.getLong(9)));
                al.add(obj);
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Gives the flagged items of one customer, product and size, each with its active stock
     * location section and location, for the given route control. It applies the same flag, start
     * date, route and not-yet-delivered rules as the overload above, but does not sort the result.
     * It returns null on error.
     */
    public ArrayList getQuitMatUniqueItemsForActiveOutscan(long idRouteControl, long idProduct, long idSizeDefinition, long
            idCustomer)  throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            long flagID = 0;
            Flag flag = getAutoFlag(13);
            if (flag != null) {
                flagID = flag.getID();
            }
            String sqlStatement = "select a.uniqueitem_id,a.primaryid,a.activestocklocation_id, " +
                    "loc.section,loc.location from " +
                    "uniqueitem a , uniqueitemflag b, activestocklocation loc where " +
                    "a.businessunit_id = ? " +
                    "and a.customerowned = 'Y' " +
                    "and a.relatedcustomer_id is not null " +
                    "and a.activestocklocation_id is not null " +
                    "and a.uniqueitem_id = b.uniqueitem_id " +
                    "and b.flag_id = ? " +
                    "and b.startdate <= ? " +
                    "and a.relatedcustomer_id = ? " +
                    "and a.product_id = ? " +
                    "and a.sizedefinition_id = ? " +
                    "and a.activestocklocation_id = loc.activestocklocation_id " +
                    "and exists (select * from routestop rs, routecontrol rc " +
                    "where rs.customer_id = a.relatedcustomer_id " +
                    "and rs.route_id = rc.route_id and rc.routecontrol_id = ?) " +
                    "and not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd " +
                    "where asdd.uniqueid = a.primaryid and asdd.activestocklocation_id = a.activestocklocation_id and " +
                    "asdd.activestockdelivery_id = asd.activestockdelivery_id " +
                    "and asd.routecontrol_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, flagID);
            stmt.setDate(3,java.sql.Date.valueOf(LocalDate.now()));
            stmt.setLong(4,idCustomer);
            stmt.setLong(5,idProduct);
            stmt.setLong(6,idSizeDefinition);
            stmt.setLong(7,idRouteControl);
            stmt.setLong(8,idRouteControl);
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
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Gives all items of the customer, product and size that are stored in an active stock
     * location, with no flag or route condition. Items on a delivery whose route control has
     * activestockcompleted other than 'Y' are left out. The result is sorted by location priority,
     * section and location, so the first entries are the preferred pick locations. It returns null
     * on error.
     */
    public ArrayList getUniqueItemsForActiveOutscanAlternativeProcedure(long idProduct, long idSizeDefinition, long idCustomer)  
    		throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "select a.uniqueitem_id,a.primaryid,a.activestocklocation_id, " +
                    "loc.section,loc.location from " +
                    "uniqueitem a , activestocklocation loc where " +
                    "a.businessunit_id = ? " +
                    "and a.activestocklocation_id is not null " +
                    "and a.relatedcustomer_id = ? " +
                    "and a.product_id = ? " +
                    "and a.sizedefinition_id = ? " +
                    "and a.activestocklocation_id = loc.activestocklocation_id " +
                    "and not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd, routecontrol rc " +
                    "where asdd.uniqueid = a.primaryid and asdd.activestocklocation_id = a.activestocklocation_id and " +
                    "asdd.activestockdelivery_id = asd.activestockdelivery_id and asd.routecontrol_id = rc.routecontrol_id and rc.activestockcompleted <> 'Y') " +
                    "order by loc.priority, loc.section, loc.location ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2,idCustomer);
            stmt.setLong(3,idProduct);
            stmt.setLong(4,idSizeDefinition);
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
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

}
