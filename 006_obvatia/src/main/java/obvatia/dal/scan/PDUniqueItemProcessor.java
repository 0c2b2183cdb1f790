package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.scan.DTOUniqueItemCustomer;
import obvatia.dto.scan.DTOUniqueItemSeasonFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {
    private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

    private PDUniqueItem pdUniqueItem;
    private PDBusinessUnit pdBusinessUnit;
    private PDCustomer pdCustomer;
    private PDStop pdStop;
    private PDSizeDefinition pdSizeDefinition;
    private ContractService contractService;
    private ScanService scanService;

    protected AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * Returns the items in the assigned status at the plant whose rent start is 4 or 0 and whose
     * last issue date is today or earlier, each with its customer.
     */
    public List<DTOUniqueItemCustomer> getItemsInCirculation(PlantProcess plantProcess) throws ServerArchipelException {

        List<DTOUniqueItemCustomer> uniqueItemInCirculationList = new ArrayList<DTOUniqueItemCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select a.uniqueitem_id, a.primaryid, e.customernumber, e.name, e.customer_id " +
                    " from uniqueitem a, uniqueitemnonpool b, weareremployment w, distributionpoint c, " +
                    "       department d, customer e, businessunit f, uniqueitemfixedinfo uifi " +
                    " where a.uniqueitem_id = b.uniqueitem_id " +
                    "   and a.uniqueitem_id = uifi.uniqueitem_id " +
                    "	  and b.weareremployment_id = w.weareremployment_id " +
                    "	  and w.distributionpoint_id = c.distributionpoint_id " +
                    "		and c.department_id = d.department_id " +
                    "		and d.customer_id = e.customer_id " +
                    "		and a.businessunit_id = f.businessunit_id " +
                    "		and a.status_id = ? " +
                    "   and a.startrentfrom in (?, ?) " +
                    "   and f.plant_id = ? " +
                    "   and uifi.lastissuedate <= ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, pdUniqueItem.getStatusAssignedID());
            stmt.setInt(idx++, 4);
            stmt.setInt(idx++, 0);
            stmt.setLong(idx++, plantProcess.getPlant().getID());
            // The comparison uses the server's current local date, so items issued later today are
            // included.
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                uniqueItemInCirculationList.add(new DTOUniqueItemCustomer(rs));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemInCirculationList;
    }

    /**
     * Lists items at the plant whose customer allows automatic season flagging and whose season
     * type is active, ordered by season code. The two sub-selects return the start dates of the
     * given start-of-season and end-of-season flags, or null if the item has no such flag.
     */
    public List<DTOUniqueItemSeasonFlag> getSeasonFlagItems(PlantProcess plantProcess, long flagStartOfSeasonID, long flagEndOfSeasonID) throws ServerArchipelException {

        List<DTOUniqueItemSeasonFlag> uniqueItemWithSeasonFlagList = new ArrayList<DTOUniqueItemSeasonFlag>();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select uinp.uniqueitem_id, s.season_id, s.code, ui.stay_id, "
                    + "  (select uif.startdate from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id "
                    + "                               and uif.flag_id = ? ),"
                    + " (select uif.startdate from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id "
                    + "                               and uif.flag_id = ? ), "
                    + " seasontype_desc.description "
                    + "	from uniqueitem ui, uniqueitemnonpool uinp, wearerinventory wi, season s, seasontype st "
                    + PersistenceDelegate.getCFsDescription("st.seasontype_id", "seasontype", ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID())
                    + "     , weareremployment we, wearer w, customer c, businessunit bu "
                    + " 	where uinp.wearerinventory_id = wi.wearerinventory_id "
                    + "		and wi.season_id = s.season_id "
                    + "		and st.seasontype_id = s.seasontype_id "
                    + "		and st.active = 'Y' "
                    + "		and uinp.weareremployment_id = we.weareremployment_id "
                    + "   and we.wearer_id = w.wearer_id "
                    + "   and w.customer_id = c.customer_id "
                    + "		and c.seasonautoflagallowed = 'Y' "
                    + "   and uinp.uniqueitem_id = ui.uniqueitem_id "
                    + "   and bu.businessunit_id = ui.businessunit_id "
                    + "   and bu.plant_id = ? "
                    // items in the excluded stay are left out
                    + "   and ui.stay_id != ? "
                    + " order by s.code ";
            stmt = con.prepareStatement(sqlStatement);

            long plantID = plantProcess.getPlant().getID();
            int idx = 1;
            stmt.setLong(idx++, flagStartOfSeasonID);
            stmt.setLong(idx++, flagEndOfSeasonID);
            stmt.setLong(idx++, plantID);
            // The excluded stay is resolved on each call from the session locale. The two
            // arguments identify the stay in the application cache.
            stmt.setLong(idx, appServerCache.getStayID(1, 37, ServerSessionMgr.getCurrentSession().getLocale()));

            rs = stmt.executeQuery();
            while (rs.next()) {

                uniqueItemWithSeasonFlagList.add(new DTOUniqueItemSeasonFlag(rs));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemWithSeasonFlagList;
    }

    /**
     * Returns true when the item has an inscan, repair, rewash or checkpoint scan later than its
     * last outscan. Any exception is handed to the handler and the method returns false.
     */
    public boolean hasRecentScansAfterOutscan(long uniqueItemID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The stay IDs are read before the try, and a missing one becomes 0. A 0 ID just matches
        // no scans, so that stay is left out instead of the query failing.
        long stayInscanID = getStayInscanID();
        long stayRepairID = getStayRepairID();
        long stayRewashID = getStayRewashID();
        long stayCheckPointID = getStayCheckpointScanID();

        try {
            String sqlStatement = "select 1 " +
                    "  from SCAN S " +
                    "  join UNIQUEITEM UI " +
                    "    on S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID" +
                    " where S.STAY_ID in (?, ?, ?, ?) " +
                    "   and S.UNIQUEITEM_LINK_ID = ? " +
                    "   and S.SCANTIMESTAMP > UI.LASTOUTSCANDATE ";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, stayInscanID);
            stmt.setLong(index++, stayRepairID);
            stmt.setLong(index++, stayRewashID);
            stmt.setLong(index++, stayCheckPointID);
            stmt.setLong(index, uniqueItemID);

            rs = stmt.executeQuery();
            if (rs.next())
                return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * The four stay lookups below differ only in the cache key. Each one logs and falls back to 0
     * instead of throwing.
     */
    private long getStayInscanID() {
        try {
            return appServerCache.getStayID(
                    1, 30, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayCheckpointScanID() {
        try {
            return appServerCache.getStayID(
                    1, 33, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayRepairID() {
        try {
            return appServerCache.getStayID(
                    1, 32, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayRewashID() {
        try {
            return appServerCache.getStayID(
                    1, 31, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    /**
     * Returns the bundle garments planned for this route control's route with a planned delivery
     * date on or before its original driving date. Each one is built directly from one wide row,
     * with no further loads.
     */
    public List<UniqueItemNonPool> getBundleGarmentsForRouteControl(RouteControl rc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, " +
                    "        ui.product_id, p.code, p.packingamount, p.finishingcode_id," +
                    "        (select fc.finishingcode from finishingcode fc where fc.finishingcode_id = p.finishingcode_id) finishingcode," +
                    "        ui.sizedefinition_id, s.code, ps.packingamount, " +
                    "        ui.finishingmethod_id, fm.code, " +
                    "        uinp.weareremployment_id, we.sequencenumber, w.wearer_id, w.wearernumber, w.fullname, " +
                    "        c.customer_id, c.customernumber, c.paymentmethod, c.visitaddress_id, c.name, " +
                    "        uinp.wearerinventory_id, " +
                    PersistenceDelegate.getCFsDescriptionSubSelect("ui.product_id", "PRODUCT") + " p_desc " +
                    "from uniqueitem ui, uniqueitemnonpool uinp, uniqueitemroute uir, status st, " +
                    "      product p, sizedefinition s, productsize ps, finishingmethod fm, " +
                    "      weareremployment we, wearer w, customer c " +
                    "where " +
                    "      ui.uniqueitem_id = uinp.uniqueitem_id and " +
                    "      ui.uniqueitem_id = uir.uniqueitem_id " +
                    "      and uir.plannedoutroute_id = ? " +
                    "      and ui.planneddeliverydate <= ? " +
                    "      and ui.status_id = st.status_id and st.statustype = ? and st.code = ? " +
                    "      and ui.product_id = p.product_id " +
                    "      and ui.sizedefinition_id = s.sizedefinition_id " +
                    "      and ui.product_id = ps.product_id " +
                    "      and ui.sizedefinition_id = ps.sizedefinition_id " +
                    "      and ui.finishingmethod_id = fm.finishingmethod_id " +
                    "      and uinp.weareremployment_id = we.weareremployment_id " +
                    "      and w.wearer_id = we.wearer_id " +
                    "      and w.customer_id = c.customer_id";
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 belongs to the description sub-select placed in the select list, so it
            // comes before the where-clause parameters. Adding a select-list parameter would shift
            // every index after it.
            stmt.setLong(1, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            stmt.setLong(2, rc.getRoute().getID());
            stmt.setDate(3, rc.getOriginalDrivingDate());
            // The status is matched on its type and code rather than on an ID.
            stmt.setString(4, "UI");
            stmt.setString(5, "20");

            List<UniqueItemNonPool> al = new ArrayList<UniqueItemNonPool>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                UniqueItemNonPool uinp = new UniqueItemNonPool(id);
                // This item is marked with pool-item value 2.
                uinp.setPoolItem(2);
                uinp.setPrimaryID(rs.getString(2));  // als 2. feld ausgewählt
                Product p = new Product(rs.getLong(3));
                p.setCode(rs.getString(4));
                p.setPackingAmount(rs.getShort(5));
                FinishingCode fc = new FinishingCode(rs.getLong(6));
                fc.setCode(rs.getString(7));
                p.setFinishingCode(fc);
                // Column 24 is the description sub-select aliased p_desc, the last column. The
                // column numbers below follow the select list order exactly.
                p.addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(24)));
                uinp.setProduct(p);
                SizeDefinition size = new SizeDefinition(rs.getLong(8));
                size.setCode(rs.getString(9));
                uinp.setSizeDefinition(size);
                // packing amount of the product size
                uinp.setRepairsTotal(rs.getInt(10));
                FinishingMethod fm = new FinishingMethod(rs.getLong(11));
                fm.setCode(rs.getString(12));
                uinp.setFinishingMethod(fm);

                UniqueItemRoute uir = new UniqueItemRoute(id);
                uir.setPlannedOutRoute(rc.getRoute());
                uir.setPlannedOutDate(rc.getOriginalDrivingDate());
                uinp.setUniqueItemRoute(uir);

                WearerEmployment we = new WearerEmployment(rs.getLong(13));
                we.setSequenceNumber(rs.getShort(14));
                Wearer w = new Wearer(rs.getLong(15));
                w.setWearerNumber(rs.getLong(16));
                w.setFullName(rs.getString(17));

                Customer c = new Customer(rs.getLong(18));
                c.setNumber(rs.getLong(19));
                c.setPaymentMethod(rs.getInt(20));
                c.setVisitAddress(new Address(rs.getLong(21)));
                c.setName(rs.getString(22));
                w.setCustomer(c);

                we.setWearer(w);
                uinp.setWearerEmployment(we);
                uinp.setWearerInventory(new WearerInventory(rs.getLong(23)));

                // the stop number of the customer serves as garment sequence number
                uinp.setGarmentSequenceNumber(getStopNumber(rc.getID(), c.getID()));

                // only garments with put-up type bundle are returned
                boolean isBundle = false;
                int packingAmount = 0;
                List plpcInfo = getGarmentPutupType(c.getID(), p.getID(), size.getID(), fm.getID(), rc.getOriginalDrivingDate());
                if (plpcInfo != null && !plpcInfo.isEmpty()) {
                    isBundle = (Boolean) plpcInfo.get(0);
                    packingAmount = (Integer) plpcInfo.get(1);
                }
                // PLPC lookup OK, we have the bundle flag in isBundle

                if (isBundle) {
                    // a custom bundle size overrides the packing amount
                    if (packingAmount > 1) {
                        uinp.setRepairsTotal(packingAmount);
                    }
                    al.add(uinp);
                }
            }

            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only after a handled SQLException, and it returns an empty immutable
        // list instead of a partial one.
        return Collections.emptyList();
    }

    /**
     * Returns the stop number of the customer on the given route control. It returns 0 when there
     * is no stop or a query fails, and only the first row counts if the customer has several
     * stops.
     */
    private static int getStopNumber(long routeControlID, long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select t.stopnumber from stop t, customer_link cl " +
                            "where t.routecontrol_id = ? " +
                            "   and t.customer_link_id = cl.customer_link_id " +
                            "   and cl.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            // no stop for the customer on this route control
            if (!rs.next())
                return 0;

            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;

    }


    /**
     * Looks up how a garment is put up for one customer, product, size and finishing method on the
     * driving date. Returns [true, custom bundle size] only when a bundle put-up type is found,
     * and an empty list when none is found or a query fails.
     */
    private static List getGarmentPutupType(long customerID, long productID, long sizeID, long finMethID, Date originalDrivingDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List result = new ArrayList(2);
        try {

            // 1st approach, full check customer, product, size, finishing method
            boolean putUpTypeBundle = false;
            String sqlStatement =
                    "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p " +
                            "where plpc.customer_id = ? " +
                            "      and plpc.product_id = ? " +
                            "      and plpc.sizedefinition_id = ? " +
                            "      and plpc.finishingmethod_id = ? " +
                            "      and plpc.dateactive <= ? " +
                            "      and plpc.dateinactive >= ? " +
                            "      and p.product_id = plpc.product_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finMethID);
            stmt.setDate(5, originalDrivingDate);
            stmt.setDate(6, originalDrivingDate);

            rs = stmt.executeQuery();
            int customBundle = 0;
            boolean atLeastOne = false;
            while (rs.next()) {
                atLeastOne = true;
                long plpcPutUpType = rs.getInt(1); // 0 is inherited from product
                long productPutUpType = rs.getInt(2);
                customBundle = rs.getInt(3);

                // A specific put-up type of 0 inherits the product's own put-up type. Put-up type
                // 3 is the only value treated as a bundle.
                if (plpcPutUpType == 0)
                    putUpTypeBundle = productPutUpType == 3;
                else
                    putUpTypeBundle = plpcPutUpType == 3;

                // here recognize bundles only
                if (putUpTypeBundle) break; // first bundle wins
            }

            // The flag is true only if the loop broke on a bundle row. Otherwise it holds the last
            // row's non-bundle result.
            if (putUpTypeBundle) {
                // we only break, if we found a bundle, so putUpTypeBundle is true
                result.add(0, true);
                result.add(1, customBundle);
                return result;
            }

            // no entry for the exact size: fall back to the entry with size code '*'
            if (!atLeastOne)
            {
                sqlStatement = "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p, sizedefinition s " +
                        "where plpc.customer_id = ? " +
                        "      and plpc.product_id = ? " +
                        "      and plpc.sizedefinition_id = s.sizedefinition_id and s.code ='*'" +
                        "      and plpc.finishingmethod_id = ? " +
                        "      and plpc.dateactive <= ? " +
                        "      and plpc.dateinactive >= ? " +
                        "      and p.product_id = plpc.product_id ";
                // The first statement is closed before it is reassigned. Otherwise only the second
                // statement would reach the finally block.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, finMethID);
                stmt.setDate(4, originalDrivingDate);
                stmt.setDate(5, originalDrivingDate);

                // The first result set is replaced without being closed here, so only this second
                // one is closed in the finally block.
                rs = stmt.executeQuery();

                while (rs.next())
                {

                    long plpcPutUpType = rs.getInt(1);
                    long productPutUpType = rs.getInt(2);
                    int anySizeCustomBundle = rs.getInt(3);

                    if (plpcPutUpType == 0)
                        putUpTypeBundle = productPutUpType == 3;
                    else
                        putUpTypeBundle = plpcPutUpType == 3;

                    // here recognize bundles only
                    if (putUpTypeBundle) {
                        result.add(0, true);
                        result.add(1, anySizeCustomBundle);
                        return result;
                    }
                }
            }
            // This is reached with an empty list when nothing qualifies as a bundle. Callers then
            // see the same thing as for an unknown combination.
            return result;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /**
     * If several items share the stock location, the last row read wins. Null is returned when
     * there is none.
     */
    public UniqueItem getUniqueItemForRouteControlBulkPacking(long routeControlBulkPackingID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem ui = null;

        try {
            String sqlStatement = getUniqueItemForRouteControlBulkPackingQuery();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlBulkPackingID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ui = new UniqueItemPool(rs.getLong(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ui;
    }

    private String getUniqueItemForRouteControlBulkPackingQuery() throws ServerArchipelException {
        // The BPAPACKBYSTOP system setting decides whether the ID passed in is a bulk-pack stop ID
        // or a bulk-packing ID. Any non-zero value selects the per-stop table.
        boolean packByStop = systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP") != 0;
        String sqlStatement;
        if (packByStop)
            sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
                    "  from UNIQUEITEM UI, ROUTECONTROLBULKPACKSTOP RCBPS\r\n" +
                    " where RCBPS.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID\r\n" +
                    "   and RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?\r\n";
        else
            sqlStatement = "select UI.UNIQUEITEM_ID\r\n" +
                    "  from UNIQUEITEM UI, ROUTECONTROLBULKPACKING RCBP\r\n" +
                    " where RCBP.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID\r\n" +
                    "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?\r\n";
        return sqlStatement;
    }

}
