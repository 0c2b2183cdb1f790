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
import obvatia.bl.ABSModules;
import obvatia.bl.garment.Flag;
import obvatia.dto.scan.DTOUniqueItemForMBYO;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
import java.time.LocalDateTime;
import java.util.Arrays;
import obvatia.bl.HelperService;
import obvatia.util.ABSDateUtils;
import java.util.Hashtable;
import java.util.Iterator;
import obvatia.dto.scan.DTOUniqueItemForAutoReplacementFlag;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ScanAndCount;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.util.SelectionCriteria;
import java.util.HashMap;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.scan.UniqueItemFixedInfo;
import java.util.Map;
import java.util.stream.Collectors;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {
    /**
     * Fixed timestamp passed to pdUniqueItem.triggerAfterInsertOrUpdateOrDelete when the company
     * check in triggerAfterInsertInBatch fails. It is parsed once when the class loads.
     */
    private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

    /**
     * Companion delegate for unique items. It supplies the assigned, in-circulation and
     * at-customer IDs, auto flags, the create statement text, next table IDs and the after-insert
     * triggers used here.
     */
    private PDUniqueItem pdUniqueItem;
    /**
     * Maps a business unit ID to its plant ID for the plant-department filters in
     * getExpectedUniqueItems.
     */
    private PDBusinessUnit pdBusinessUnit;
    /**
     * Loads customer details onto the stops found while building per-customer ScanAndCount rows.
     */
    private PDCustomer pdCustomer;
    /**
     * Finds a customer's stop for a date and delivery point when per-customer ScanAndCount rows
     * are built.
     */
    private PDStop pdStop;
    /**
     * Supplies getSizeStarID, the size that getScansAndCountsPerDistributionPoint treats as a
     * product-list entry covering all sizes.
     */
    private PDSizeDefinition pdSizeDefinition;
    /**
     * Resolves the next delivery date and route stop per delivery point in the per-customer
     * scans-and-counts methods. Its exceptions are swallowed there and the requested date is used
     * instead.
     */
    private ContractService contractService;
    /**
     * Generates the primary ID codes of the items created in generateUniqueItemInBatch.
     */
    private ScanService scanService;

    /**
     * Cache of status, stay and auto-flag IDs. Lookups here pass a type and code (or 1 and a stay
     * number) together with the session locale.
     */
    protected AppServerCache appServerCache;

    /**
     * Reports installed modules and reads integer system settings. These answers decide which SQL
     * fragments get built, and so how many placeholders each statement has.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Provides the company short name that isCustomer compares against.
     */
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * Lists the items of the plant that have the assigned status, startrentfrom 4 or 0, and a last
     * issue date on or before today. Each row is paired with the customer found through the wearer
     * employment chain and mapped into a DTOUniqueItemCustomer built straight from the result set.
     */
    public List<DTOUniqueItemCustomer> getItemsInCirculation(PlantProcess plantProcess) throws ServerArchipelException {

        List<DTOUniqueItemCustomer> uniqueItemInCirculationList = new ArrayList<DTOUniqueItemCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Joins item to non-pool record, wearer employment, distribution point, department and
            // customer to give each item its customer. The business unit ties the item to a plant,
            // and uniqueitemfixedinfo supplies the last issue date. The placeholders, in order,
            // are status, two startrentfrom values, plant and date.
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

            // The status comes from pdUniqueItem.getStatusAssignedID(). The two startrentfrom
            // values are matched with IN, so an item with either value qualifies.
            int idx = 1;
            stmt.setLong(idx++, pdUniqueItem.getStatusAssignedID());
            stmt.setInt(idx++, 4);
            stmt.setInt(idx++, 0);
            stmt.setLong(idx++, plantProcess.getPlant().getID());
            // Today's date is read at call time, so an item issued today still matches
            // lastissuedate <= today.
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                uniqueItemInCirculationList.add(new DTOUniqueItemCustomer(rs));
            }
        } catch (SQLException e) {
            // If handle returns instead of throwing, the rows read so far are returned, so a
            // failure part-way through yields a shorter list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemInCirculationList;
    }

    /**
     * Lists, for the plant of plantProcess, each non-pool item whose wearer inventory belongs to a
     * season with an active season type and whose customer has seasonautoflagallowed = 'Y'. Each
     * row also carries the start dates of the two given flags on that item (null when the item
     * lacks the flag) and the season-type description in the session language. Rows are ordered by
     * season code and mapped into DTOUniqueItemSeasonFlag objects.
     */
    public List<DTOUniqueItemSeasonFlag> getSeasonFlagItems(PlantProcess plantProcess, long flagStartOfSeasonID, long flagEndOfSeasonID) throws ServerArchipelException {

        List<DTOUniqueItemSeasonFlag> uniqueItemWithSeasonFlagList = new ArrayList<DTOUniqueItemSeasonFlag>();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The two scalar sub-selects hold the first two placeholders, so flagStartOfSeasonID
            // must be bound before flagEndOfSeasonID. Four values are bound below, one for each
            // visible placeholder, so the description fragment from
            // PersistenceDelegate.getCFsDescription brings no placeholder of its own.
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

            // Bind order is start flag, end flag, plant, then the excluded stay.
            long plantID = plantProcess.getPlant().getID();
            int idx = 1;
            stmt.setLong(idx++, flagStartOfSeasonID);
            stmt.setLong(idx++, flagEndOfSeasonID);
            stmt.setLong(idx++, plantID);
            // The excluded stay is looked up with 1 and 37 and the session locale. A failed lookup
            // raises ServerArchipelException out of this method, because only SQLException is
            // caught below.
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
     * Tells whether the item has at least one scan in the inscan, repair, rewash or checkpoint
     * stay with a timestamp later than its LASTOUTSCANDATE. Any exception goes to the handler, and
     * if handle returns the answer is false, the same as finding no such scan.
     */
    public boolean hasRecentScansAfterOutscan(long uniqueItemID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The four stay IDs are read before the try block. A helper that fails to find its stay
        // logs the failure and returns 0, so 0 is bound for that stay and the call does not fail.
        long stayInscanID = getStayInscanID();
        long stayRepairID = getStayRepairID();
        long stayRewashID = getStayRewashID();
        long stayCheckPointID = getStayCheckpointScanID();

        try {
            // A scan taken exactly at LASTOUTSCANDATE does not count because the comparison is
            // strict. If LASTOUTSCANDATE is null, the comparison is unknown for every scan, so no
            // row matches and the method returns false.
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
            // One row is enough. The query selects the constant 1, so no scan data is fetched.
            if (rs.next())
                return true;
        } catch (Exception e) {
            // This catches every Exception, so a runtime error inside the block is also reported
            // as false once handle returns.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * The stay helpers share one pattern: appServerCache.getStayID(1, n, locale) with a fixed n
     * per helper, ServerArchipelException logged through handleWithLogOnly, and 0 returned so that
     * callers can keep binding. This helper asks for 30.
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

    /**
     * Same pattern as getStayInscanID, with 33.
     */
    private long getStayCheckpointScanID() {
        try {
            return appServerCache.getStayID(
                    1, 33, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    /**
     * Same pattern as getStayInscanID, with 32.
     */
    private long getStayRepairID() {
        try {
            return appServerCache.getStayID(
                    1, 32, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    /**
     * Same pattern as getStayInscanID, with 31.
     */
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
     * Builds UniqueItemNonPool objects for the items planned out on the route control's route with
     * a planned delivery date on or before rc.getOriginalDrivingDate(). Items must have status
     * type 'UI' and code '20', the same pair getStatusInCirculationID looks up. Each item is
     * filled from one joined row with product, size, finishing method, wearer employment, wearer
     * and customer. It is kept only when getGarmentPutupType reports a bundle put-up for that
     * customer, product, size and finishing method on the driving date.
     */
    public List<UniqueItemNonPool> getBundleGarmentsForRouteControl(RouteControl rc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // The description sub-select from PersistenceDelegate.getCFsDescriptionSubSelect sits
            // in the column list, ahead of every WHERE placeholder, so the language ID is bound
            // first. Its value comes back as column 24, p_desc. The column numbers read below
            // follow this select list position by position.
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
            // After the language come the route ID for uir.plannedoutroute_id, the inclusive upper
            // date for ui.planneddeliverydate, and then the status type and code.
            stmt.setLong(1, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
            stmt.setLong(2, rc.getRoute().getID());
            stmt.setDate(3, rc.getOriginalDrivingDate());
            stmt.setString(4, "UI");
            stmt.setString(5, "20");

            List<UniqueItemNonPool> al = new ArrayList<UniqueItemNonPool>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column 1 serves both as the item ID and as the key of the UniqueItemRoute built
                // below for the same item.
                long id = rs.getLong(1);
                UniqueItemNonPool uinp = new UniqueItemNonPool(id);
                // 2 is the value the non-pool queries in getExpectedUniqueItems bind for
                // UNIQUEITEM.POOLITEM, and every row here comes from uniqueitemnonpool.
                uinp.setPoolItem(2);
                uinp.setPrimaryID(rs.getString(2));  // als 2. feld ausgewählt
                Product p = new Product(rs.getLong(3));
                p.setCode(rs.getString(4));
                p.setPackingAmount(rs.getShort(5));
                FinishingCode fc = new FinishingCode(rs.getLong(6));
                fc.setCode(rs.getString(7));
                p.setFinishingCode(fc);
                // The description is stored with type 'X' in the session language, the same way
                // getPLPCFromRS stores product descriptions.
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

                // The planned route and date are taken from the route control rather than read
                // from uniqueitemroute, so every item gets rc's route and
                // rc.getOriginalDrivingDate().
                UniqueItemRoute uir = new UniqueItemRoute(id);
                uir.setPlannedOutRoute(rc.getRoute());
                uir.setPlannedOutDate(rc.getOriginalDrivingDate());
                uinp.setUniqueItemRoute(uir);

                WearerEmployment we = new WearerEmployment(rs.getLong(13));
                we.setSequenceNumber(rs.getShort(14));
                Wearer w = new Wearer(rs.getLong(15));
                w.setWearerNumber(rs.getLong(16));
                w.setFullName(rs.getString(17));

                // Only ID, number, payment method, visit address ID and name are set on the
                // customer. Other fields keep their defaults.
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
                // This runs one extra query per item row on the same connection while rs is still
                // open. The raw list holds a Boolean at index 0 and an Integer at index 1 when a
                // bundle is found, and is empty otherwise.
                List plpcInfo = getGarmentPutupType(c.getID(), p.getID(), size.getID(), fm.getID(), rc.getOriginalDrivingDate());
                // An empty list (no bundle, or a handled SQL error) leaves isBundle false and
                // packingAmount 0, so the item is dropped.
                if (plpcInfo != null && !plpcInfo.isEmpty()) {
                    isBundle = (Boolean) plpcInfo.get(0);
                    packingAmount = (Integer) plpcInfo.get(1);
                }
                // PLPC lookup OK, we have the bundle flag in isBundle

                if (isBundle) {
                    // a custom bundle size overrides the packing amount
                    if (packingAmount > 1) {
                        // Example: a product-size packing amount of 10 was stored earlier. A
                        // custom bundle size of 6 replaces it with 6, while a custom size of 0 or
                        // 1 leaves 10 in place.
                        uinp.setRepairsTotal(packingAmount);
                    }
                    al.add(uinp);
                }
            }

            // Items come back in query order. The list is empty when no row has a bundle put-up.
            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when handle returns after an SQLException.
        return Collections.emptyList();
    }

    /**
     * Returns the stop number of the route control's stop whose customer link resolves, through
     * customer_link, to the given customer. With several such stops the first row returned wins.
     * With none it returns 0, which is also the result after a handled SQLException.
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

            // The stop number is read as an int from the first row only.
            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;

    }


    /**
     * Decides whether a customer's product-list entry makes a garment a bundle. The effective
     * put-up type is the entry's specificputuptype, or the product's putuptype when the entry
     * holds 0; the value 3 marks a bundle. Entries for the exact size are tried first, and only
     * when none is active on the date are entries with size code '*' tried. The result is [true,
     * custombundlesize] for the first bundle entry found, otherwise an empty list.
     */
    private static List getGarmentPutupType(long customerID, long productID, long sizeID, long finMethID, Date originalDrivingDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List result = new ArrayList(2);
        try {

            // 1st approach, full check customer, product, size, finishing method
            boolean putUpTypeBundle = false;
            // The date must fall within [dateactive, dateinactive] with both ends inclusive, so
            // the same originalDrivingDate is bound twice.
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
                // Both put-up columns are read with getInt and widened to long. A null column
                // reads as 0, so a null specificputuptype falls back to the product's value.
                long plpcPutUpType = rs.getInt(1); // 0 is inherited from product
                long productPutUpType = rs.getInt(2);
                customBundle = rs.getInt(3);

                // Examples: entry 0 with product 3 is a bundle. Entry 2 with product 3 is not,
                // because a non-zero entry value overrides the product.
                if (plpcPutUpType == 0)
                    putUpTypeBundle = productPutUpType == 3;
                else
                    putUpTypeBundle = plpcPutUpType == 3;

                // here recognize bundles only
                if (putUpTypeBundle) break; // first bundle wins
            }

            // With several exact-size entries only the first bundle entry counts. If entries exist
            // but none is a bundle, atLeastOne blocks the '*' fallback and an empty list comes
            // back.
            if (putUpTypeBundle) {
                // we only break, if we found a bundle, so putUpTypeBundle is true
                result.add(0, true);
                result.add(1, customBundle);
                return result;
            }

            // no entry for the exact size: fall back to the entry with size code '*'
            if (!atLeastOne)
            {
                // Same filters as the first query except size, which must be the definition whose
                // code is '*'. The size value is dropped from the parameter list, so the dates
                // move up one position.
                sqlStatement = "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p, sizedefinition s " +
                        "where plpc.customer_id = ? " +
                        "      and plpc.product_id = ? " +
                        "      and plpc.sizedefinition_id = s.sizedefinition_id and s.code ='*'" +
                        "      and plpc.finishingmethod_id = ? " +
                        "      and plpc.dateactive <= ? " +
                        "      and plpc.dateinactive >= ? " +
                        "      and p.product_id = plpc.product_id ";
                // Closing the first statement also closes its result set, so rs can be reassigned
                // without leaving it open.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, finMethID);
                stmt.setDate(4, originalDrivingDate);
                stmt.setDate(5, originalDrivingDate);

                rs = stmt.executeQuery();

                while (rs.next())
                {

                    // Same put-up rule as the exact-size pass. Here the first bundle row returns
                    // at once with its own custom bundle size.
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
            // Empty when neither pass found a bundle. The caller treats that as not a bundle.
            return result;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when handle returns after an SQLException.
        return Collections.emptyList();
    }

    /**
     * Finds the item whose active stock location equals the one on the bulk-packing row with the
     * given ID. Which table holds that row depends on BPAPACKBYSTOP. Only the ID is loaded,
     * wrapped in a UniqueItemPool. With several matching items the loop keeps the last row, and
     * with none, or after a handled SQLException, the result is null.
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
            // Each row overwrites ui, so with several items at the stock location the last row
            // returned wins.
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

    /**
     * Picks one of two single-placeholder queries. Both bind the same ID at position 1.
     */
    private String getUniqueItemForRouteControlBulkPackingQuery() throws ServerArchipelException {
        // Any non-zero BPAPACKBYSTOP selects ROUTECONTROLBULKPACKSTOP, and 0 selects
        // ROUTECONTROLBULKPACKING. A failed setting read is raised as ServerArchipelException.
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

	/**
	 * Counts a customer's non-pool items of one product, reached through wearer inventory, wearer
	 * employment and wearer. The sizes argument chooses the size filter. Null filters on
	 * sizeDefinitionID, an empty list applies no size filter, and a non-empty list excludes every
	 * listed size, in which case sizeDefinitionID is ignored. Returns 0 when no row comes back or
	 * after a handled SQLException.
	 */
	public static int countItemsInCirc(long customerID, long productID, long sizeDefinitionID, List<Long> sizes) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			 String sqlStatement = "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID "
					 + "AND WR.CUSTOMER_ID = ? "
				     + "AND UI.PRODUCT_ID = ? " ;
			// a null list filters on one size, a non-empty list excludes the listed sizes
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				// Example: sizes [5, 7] appends 'NOT IN (?, ?)', with one placeholder per element
				// joined by ', '. The values are bound later in list order.
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			// Closes the derived table opened by 'FROM (' in every case, after any size clause.
			sqlStatement = sqlStatement + ")"; 

		stmt = con.prepareStatement(sqlStatement);
		
		int index = 1; 
		
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, productID);

		// Binding mirrors the text: customer, product, then either sizeDefinitionID or the listed
		// sizes. These branches must stay in step with the ones that built the SQL.
		if (sizes == null) {
			stmt.setLong(index++, sizeDefinitionID);
		} else {
			if (!sizes.isEmpty()) {
				for (int i = 0; i < sizes.size(); i++) {
					stmt.setLong(index++, sizes.get(i));
				}
			}
		}
		
		rs = stmt.executeQuery();
		// COUNT(*) always yields one row, so this 0 branch only guards an empty result.
		if (!rs.next()) {return 0;}
		return rs.getInt(1);
		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Applies the customer, product and size filtering of countItemsInCirc and also requires the
	 * item's fixed info to satisfy GETDATEDIFF(SYSDATE, ENDDATEFULLRENT) > flagDelay * 7. Example:
	 * flagDelay 3 needs a difference above 21. Returns 0 when no row comes back or after a handled
	 * SQLException.
	 */
	public static int countItemsBeyondLifetime(long customerID, long productID, long sizeDefinitionID, int flagDelay, List<Long> sizes) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
              // The fixed-info join brings in ENDDATEFULLRENT. The multiplication by 7 happens in
              // SQL, not in Java.
              String sqlStatement = 
                    "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID " 
		             + "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
					 + "AND WR.CUSTOMER_ID = ? "
					 + "AND UI.PRODUCT_ID = ? "
					 + "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 ";
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			sqlStatement = sqlStatement + ")";

			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1; 
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			// The delay is the third placeholder, after customer and product and before any size
			// placeholders.
			stmt.setInt(index++, flagDelay);
			if (sizes == null) {
				stmt.setLong(index++, sizeDefinitionID);
			} else {
				if (!sizes.isEmpty()) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++, sizes.get(i));
					}
				}
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {return 0;}
			return rs.getInt(1);
		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts the items of countItemsBeyondLifetime that already carry flag flagID with a start
	 * date on or before SYSDATE. The size rules match countItemsInCirc, with sizeID as the
	 * single-size value. countItemsToBeFlagged uses the same filters with a NOT EXISTS on the flag
	 * in place of this join.
	 */
	public static int countItemsFlagged(long customerID, long productID, long sizeID, long flagID, int flagDelay, List<Long> sizes) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// The flag table is joined rather than tested with EXISTS, so every matching
			// UNIQUEITEMFLAG row of an item adds to the count.
			String sqlStatement = 
				      "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMFLAG UIF "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID "
					 + "AND WR.CUSTOMER_ID = ? "
				     + "AND UI.PRODUCT_ID = ? "
				     + "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
					 + "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 "
				     + "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
		             + "AND UIF.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
		             + "AND UIF.FLAG_ID = ?" + "\tAND UIF.STARTDATE <= SYSDATE ";
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			sqlStatement = sqlStatement + ")";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1; 
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, flagDelay);
			// Bind order is customer, product, delay, flag ID, then sizes. The delay comes before
			// the flag because GETDATEDIFF precedes UIF.FLAG_ID in the text.
			stmt.setLong(index++, flagID);
			if (sizes == null) {
				stmt.setLong(index++, sizeID);
			} else {
				if (!sizes.isEmpty()) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++, sizes.get(i));
					}
				}
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {return 0;}
			return rs.getInt(1);
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Counts the items beyond flagDelay * 7 of ENDDATEFULLRENT that have no active flag flagID,
	 * where active means a start date on or before SYSDATE. A flag row with a future start date
	 * does not count as present, so such items are still counted. The size rules match
	 * countItemsInCirc. It catches every Exception, not only SQLException, before handing it to
	 * handle and returning 0.
	 */
	public static int countItemsToBeFlagged(long customerID, long productID, long sizeDefinitionID, long flagID, int flagDelay, List<Long> sizes) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Without the flag join each item gives one row, so the count is a count of distinct
			// items.
			String sqlStatement = 
				      "SELECT COUNT(*) FROM " 
		             + "(SELECT NP.UNIQUEITEM_ID FROM UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEM UI "
		             + "WHERE " 
		             + "NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " 
		             + "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " 
		             + "AND WR.WEARER_ID = WE.WEARER_ID " 
		             + "AND UI.UNIQUEITEM_ID=NP.UNIQUEITEM_ID "
					 + "AND WR.CUSTOMER_ID = ? " 
					 + "AND UI.PRODUCT_ID = ? "
					 + "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID " 
					 + "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 " 
					 + "AND NOT EXISTS (SELECT UIF.UNIQUEITEM_ID FROM UNIQUEITEMFLAG UIF WHERE UIF.FLAG_ID=? AND UIF.UNIQUEITEM_ID=NP.UNIQUEITEM_ID AND UIF.STARTDATE <=SYSDATE) ";	      
			if (sizes == null) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID = ? ";
			} else if (!sizes.isEmpty()) {
				sqlStatement = sqlStatement + "AND UI.SIZEDEFINITION_ID NOT IN (";
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < sizes.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(result,
							new String[] { i == 0 ? "" : ", ", "?" });
				}
				sqlStatement = sqlStatement + result.toString() + ")";
			}
			sqlStatement = sqlStatement + ")";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1; 
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setInt(index++, flagDelay);
			// The flag ID binds into the NOT EXISTS sub-select, which comes after the delay and
			// before the size clause.
			stmt.setLong(index++, flagID);
			if (sizes == null) {
				stmt.setLong(index++, sizeDefinitionID);
			} else {
				if (!sizes.isEmpty()) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++, sizes.get(i));
					}
				}
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {return 0;}
			return rs.getInt(1);
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0; 
		}finally{
			DbUtils.close(rs, stmt);
		}
	}	
	
	/**
	 * Collects the IDs of items charged for loss in each given wearer inventory and leaves out
	 * items with status code '80'. An invoiceLineID above 0 keeps only items whose loss-charge
	 * invoice line is that line. onlyReplacedItems with a non-null invoiceDate also requires an
	 * auto-replacement or auto-decrease flag starting on or before that date. IDs are appended per
	 * wearer inventory, in list order.
	 */
	public List<Long> getRagInBatchItemList(List<Long> wearerInventoryList, boolean onlyReplacedItems, Date invoiceDate, long invoiceLineID) throws ServerArchipelException {
		// An empty list, as judged by ABSCollectionsUtils.isEmpty, returns Collections.emptyList()
		// without touching the database. Callers cannot add to that list.
		if(ABSCollectionsUtils.isEmpty(wearerInventoryList)){
			return Collections.emptyList();
		}
		List<Long> result = new ArrayList<>();
        Flag autoReplacementFlag = null;
        Flag autoDecreaseFlag = null;
        if (onlyReplacedItems) {
			// Auto flags are read whenever onlyReplacedItems is set, but they are bound only when
			// invoiceDate is also non-null. That is the same condition
			// getRagInBatchItemListSqlStmt uses to add the flag join.
			List<Flag> flagsFromCache = 
					Arrays.asList(appServerCache.getAutoFlag(4), 
	        				appServerCache.getAutoFlag(7),
	        				appServerCache.getAutoFlag(16));

			// Index 0 becomes the auto-replacement flag and index 1 the auto-decrease flag.
			autoReplacementFlag = flagsFromCache.get(0);
			autoDecreaseFlag = flagsFromCache.get(1);
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
        	// The SQL is built once and re-executed for each wearer inventory with fresh
        	// parameters.
        	String sqlStatement = getRagInBatchItemListSqlStmt(onlyReplacedItems, invoiceDate, invoiceLineID);
        	stmt = con.prepareStatement(sqlStatement);
            // Each pass restarts index at 1 and rebinds every placeholder. Re-executing the
            // statement closes the previous ResultSet, so only the last one is left for the
            // finally block.
            for (long wiID : wearerInventoryList) {
            	int index = 1;
            	stmt.setLong(index++, wiID);
            	// status code of the items to leave out
            	stmt.setString(index ++, "80");
            	// This uses the same test as the SQL builder (invoiceLineID > 0), so the
            	// placeholder exists exactly when this bind happens.
            	if(invoiceLineID>0){
            		stmt.setLong(index ++, invoiceLineID);
            	}	
            	// Binds the two flag IDs for 'uf.flag_id in (?, ?)' and the invoice date for
            	// 'uf.startdate <= ?'. These are the last three placeholders of the text.
            	if (onlyReplacedItems && invoiceDate != null) {
            		stmt.setLong(index ++, autoReplacementFlag.getID());
            		stmt.setLong(index ++, autoDecreaseFlag.getID());
            		stmt.setDate(index , invoiceDate);
                 }
                rs = stmt.executeQuery();
                 while (rs.next()) {
                     result.add(rs.getLong(1));
                 }
            }
        }catch(SQLException ex){
        	// If handle returns, the IDs collected for the earlier wearer inventories are
        	// returned.
        	ExceptionHandlerServer.handle(ex);
        	return result;
        }finally{
        	DbUtils.close(rs, stmt);
        }
        return result;
	}
	
	/**
	 * Builds the query for getRagInBatchItemList. Placeholders in text order: wearer inventory,
	 * excluded status code, loss-charge invoice line (when invoiceLineID > 0), then two flag IDs
	 * and a start date (when onlyReplacedItems and invoiceDate != null). DISTINCT over ID, primary
	 * ID and sequence number returns each item once even when several flag rows match.
	 */
	private String getRagInBatchItemListSqlStmt(boolean onlyReplacedItems, Date invoiceDate, long invoiceLineID) {
		String sqlStatement  = 
				"select DISTINCT uinp.uniqueitem_id, ui.primaryid, ui.idcodesequencenumber "
				+ "\tfrom uniqueitemnonpool uinp, uniqueitem ui, status s ";
		
		// uniqueitemfixedinfo is joined only when an invoice line is given, since only that filter
		// needs losschargeinvoiceline_id.
		if(invoiceLineID>0){
			sqlStatement += ", uniqueitemfixedinfo uifi ";
		}
		// The flag table is added under exactly the condition the caller uses to bind the flag
		// values.
		if (onlyReplacedItems && invoiceDate != null) {
			sqlStatement += ", uniqueitemflag uf ";
		}
		sqlStatement += "\twhere ui.uniqueitem_id = uinp.uniqueitem_id "
	                + "       and uinp.wearerinventory_id = ? "
	                + "       and s.status_id = ui.status_id "
					+ "\t\t\t\tand uinp.chargedforloss = 'Y' "
					+ "       and s.code != ? ";
	    if(invoiceLineID>0){
			sqlStatement += "and uifi.uniqueitem_id = UI.UNIQUEITEM_ID   and uifi.losschargeinvoiceline_id = ? ";
		}
		if (onlyReplacedItems && invoiceDate != null) {
	            sqlStatement += " and UF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
	                + "and uf.flag_id in (?, ?) "
	                + "       and uf.startdate <= ? ";
	     }
		
		// With the SMARTBARCODES module the IDs are ordered by primary ID and sequence number.
		// Otherwise the database decides the order.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)){
	            sqlStatement += " order by ui.primaryid, ui.idcodesequencenumber ";
		}
		return sqlStatement;
	}	

	/**
	 * Returns the IDs of the wearer inventory's items that are in circulation and whose
	 * LOSSCHARGEDATE is strictly before lossChargeDateTill. Items with a null loss-charge date
	 * never match. If handle returns after an SQLException, the IDs read so far are returned.
	 */
	public List<Long> getRagInBatchItemList(WearerInventory wearerInventory, Date lossChargeDateTill) throws ServerArchipelException{
		List<Long> result = new ArrayList<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
	        // The fixed-info join supplies LOSSCHARGEDATE. The three placeholders are wearer
	        // inventory, status and date.
	        String sqlStatement = "select UINP.UNIQUEITEM_ID "
	                   + "                   from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
	                   + "                  where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
	                   + "                    and UINP.WEARERINVENTORY_ID = ? "
	                   + "                    and UI.STATUS_ID = ? "
	                   + "                    and UIFI.LOSSCHARGEDATE < ?";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, wearerInventory.getID());
	        stmt.setLong(2, getStatusInCirculationID());
	        stmt.setDate(3, lossChargeDateTill);
	        rs = stmt.executeQuery();
	        while(rs.next()){
	        	result.add(rs.getLong(1));
	        }
		}catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return result;
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
    /**
     * Looks up status type 'UI' with code '20'. After a logged lookup failure it returns 0, so the
     * queries then bind 0 as the status.
     */
    private long getStatusInCirculationID() {
        try {
            return appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
            return 0;
        }
    }

    /**
     * Lists the MBYO records of every invoice line of the invoice header, joined to their items
     * for primary ID and pool flag. Each row becomes a DTOUniqueItemForMBYO read from the result
     * set.
     */
    public List<DTOUniqueItemForMBYO> getRagInBatchForMBYOItemList(long invoiHeaderID) throws ServerArchipelException {
        List<DTOUniqueItemForMBYO> result = new ArrayList<>();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select UIMBYO.UNIQUEITEM_LINK_ID, UI.PRIMARYID, UI.POOLITEM\t"
                    + "       from UNIQUEITEMMBYO UIMBYO\t"
                    + "       join INVOICELINE IL on IL.INVOICELINE_ID = UIMBYO.INVOICELINE_ID\t"
                    + "       join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UIMBYO.UNIQUEITEM_LINK_ID "
                    + "       where IL.INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiHeaderID);
            rs = stmt.executeQuery();
            while(rs.next()){
                result.add(new DTOUniqueItemForMBYO(rs));
            }
        }catch(SQLException ex){
            ExceptionHandlerServer.handle(ex);
            return result;
        }finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Returns the IDs of the wearer inventory's items that are charged for loss, not
     * customer-owned and not in stock (status type 'UI', code '10'). With onlyReplacedItems and a
     * non-null invoiceDate, only items flagged auto-replacement or auto-decrease from a date on or
     * before invoiceDate qualify. Here the flags come from pdUniqueItem.getAutoFlag, not from
     * appServerCache.
     */
    public List<Long> getMakeCOGFromCompleteSettlementItemList(long wearerInventoryID, boolean onlyReplacedItems, Date invoiceDate) throws ServerArchipelException {
    	List<Long> result = new ArrayList<>();
    	Connection con = Transaction.getConnection();
    	String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs =null;
		Flag autoReplacementFlag = null;
        Flag autoDecreaseFlag = null;
        // The flags are fetched only when both conditions hold, the same test that chooses the
        // flag variant of the SQL.
        if (onlyReplacedItems && invoiceDate != null) {
			autoReplacementFlag = pdUniqueItem.getAutoFlag(4);
			autoDecreaseFlag = pdUniqueItem.getAutoFlag(7);
        }
    	try{
    		// Both SQL variants end with the status placeholder, so the in-stock ID is bound last
    		// in either branch. The flag placeholders sit between the wearer inventory and the
    		// status.
    		if (onlyReplacedItems && invoiceDate != null) {
    			sqlStatement = "select UINP.UNIQUEITEM_ID\t" 
    		            + "            from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UF\t"
    		            + "           where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
    		            + "             and UINP.WEARERINVENTORY_ID = ? "
    		            + "             and UI.CUSTOMEROWNED = 'N' "
    		            + "             and UI.UNIQUEITEM_ID = UF.UNIQUEITEM_ID "
    		            + "             and UF.FLAG_ID in (?, ?) "
    		            + "             and UF.STARTDATE <= ? "
    		            + "             and UINP.CHARGEDFORLOSS = 'Y' "
    		            + "             and UI.STATUS_ID <> ?";
    		}else{
    	    	sqlStatement ="select UINP.UNIQUEITEM_ID \t" 
    	                + "            from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\t"
    	                + "           where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
    	                + "            and UINP.WEARERINVENTORY_ID = ? "
    	                + "            and UI.CUSTOMEROWNED = 'N' "
    	                + "            and UINP.CHARGEDFORLOSS = 'Y' "
    	                + "             and UI.STATUS_ID <> ? ";
    	    	
    		}
    		stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setLong(index ++, wearerInventoryID);
        	if (onlyReplacedItems && invoiceDate != null) {
        		stmt.setLong(index ++, autoReplacementFlag.getID());
        		stmt.setLong(index ++, autoDecreaseFlag.getID());
        		stmt.setDate(index ++, invoiceDate);
        	}
        	stmt.setLong(index, getStatusInStockID());
        	rs = stmt.executeQuery();
        	
        	while(rs.next()){
        		result.add(rs.getLong(1));
        	}
    	} catch (SQLException ex) {
    		ExceptionHandlerServer.handle(ex);
			return result;
		}finally{
			DbUtils.close(rs, stmt);
		}
    	return result;
    }
    
    /**
     * Looks up status type 'UI' with code '10'. After a logged lookup failure it returns 0.
     */
    private long getStatusInStockID() {
        try {
            return appServerCache.getStatusID("UI", "10", ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
            return 0;
        }
    }

    /**
     * Deletes every UNIQUEITEMFLAG row for the item and flag. Deleting nothing is allowed, and the
     * update count is not checked.
     */
    public void removeUniqueItemAutoReplacementFlag(long uniqueItemID, long autoReplacementFlagID) throws ServerArchipelException{
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs =null;
         try{
	         stmt = con.prepareStatement("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?");
	         stmt.setLong(1, uniqueItemID);
	         stmt.setLong(2, autoReplacementFlagID);
	         stmt.executeUpdate();
         }catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return;
		} finally{
      		DbUtils.close(rs, stmt);
      	}
    }

    /**
     * Overwrites RETURNEDQTY with noItems rather than adding to it, and stamps the session user
     * and the current time on the row. An unknown wearer inventory ID updates nothing and raises
     * no error.
     */
    public void updateWearerInventoryReturnedQty(int noItems, long wearerInventoryID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
	        stmt = con.prepareStatement("update WEARERINVENTORY set RETURNEDQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?");
	        stmt.setInt(1, noItems);
	        stmt.setLong(2, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
	        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
	        stmt.setLong(4, wearerInventoryID);
	        stmt.executeUpdate();
       }catch(SQLException ex){
    		ExceptionHandlerServer.handle(ex);
    		return;
    	}finally{
    		DbUtils.close(rs, stmt);
    	}
    }

    /**
     * Computes, per product, how many items are expected for the next delivery of a customer, a
     * department or a route. The filters are checked in that order and -1 means unset. Counts go
     * into slots of an int array. Slots 0 to 4 hold items per stay and status, with slot 3 for
     * late items. Slot 5 holds other stays, slot 6 delivery scans and clean counts, and slot 7
     * delivery variations and standard deliveries; with a batch number, slots 8 to 10 hold
     * out-scans without delivery. The result is [rows, totals], where rows are [Product, int[]]
     * pairs.
     */
    public List getExpectedUniqueItems(Date dateOfNextDelivery, long customerID, long departmentID, long routeID, 
                                       boolean showAllInOutscanSortBatch, String batchNumber, long processingBusinessUnitID,
                                       long processingPlantDepartmentID, 
                                       long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, 
                                       boolean isGarmentBatchSort) throws ServerArchipelException {
        // Stays null until the end of the try block, so a handled SQLException makes the method
        // return null.
        List arrayWithAllProducts = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Maps Product to its int[] of slots. countNoOfProductsPerWantedStay adds into it, and
        // rows of one product merge only if their Product keys compare equal.
        Hashtable expectedProducts = new Hashtable();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);        
        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
        // -1 marks "no internal plant" when the INTERNALCALC module is absent.
        long internalPlantID = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitID) : -1L;
        long rcID = -1;
        // Looks up the route control of the route on dateOfNextDelivery by route ID and driving
        // date. rcID stays -1 when no route is given.
        if (routeID != -1) {
            rcID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID",
                                             routeID, "DRIVINGDATE", dateOfNextDelivery); // rc ID
        }
        // Looks up the packing-note status IDs for type 'PN' with codes '20' and '30'. A failed
        // lookup is logged and leaves -1.
        long statusPackingNoteInProgress = -1;
        try {
            statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }
        long statusPackingNoteFinalized = -1;
        try {
            statusPackingNoteFinalized = appServerCache.getStatusID("PN", "30", ServerSessionMgr.getCurrentSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }
        // Settings are read through getIntValueForSystemSetting, which falls back to 0 when a read
        // fails.
        int ssINCLUDEINSCANPOOLINCC = getIntValueForSystemSetting("INCLUDEINSCANPOOLINCC");
        int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        int compCheckOnUnique = getIntValueForSystemSetting("COMPCHECKNONUNIQUE");
        int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
        boolean hasCLEANROOMBATCHES = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);        
        int numberOfWantedStays = 0;
        // 0 = PLUSMAINTENANCE, 1 = MAINTENANCE, 2 = REWASH, 3 = LATE, 4 = ASSIGNED, 5 = PIECESINOUTSCAN, 6 = PIECESINDELIVERYSCAN
        long[] expectedStaysID = null;
        // The stay array sizes the slot arrays: 11 entries with a batch number, 8 otherwise.
        // Entries 0 to 4 hold the inscan, repair, rewash and late stays and the stay that
        // getStayInStockroomID also reads. The zeros only reserve slots for queries that do not
        // filter by a bound stay.
        if ((batchNumber != null) && (!batchNumber.isEmpty())) {
            expectedStaysID = new long[] { getStayInscanID(), getStayRepairID(), getStayRewashID(), getStayLateID(),
                                           appServerCache.getStayID(1, 10,
                                                                    ServerSessionMgr.getCurrentSession().getLocale()), 0, 0, 0, 0, 0, 0 };
        } else {
            expectedStaysID = new long[] { getStayInscanID(), getStayRepairID(), getStayRewashID(), getStayLateID(),
                                           appServerCache.getStayID(1, 10,
                                                                    ServerSessionMgr.getCurrentSession().getLocale()), 0, 0, 0 };
        }
        // The slot count drives the array length in countNoOfProductsPerWantedStay, so every
        // product array has 8 or 11 entries.
        numberOfWantedStays = expectedStaysID.length;
        boolean skipDepositStockItems = (depositStockInCc == 1);
        // Example: with MAXCOMPLETENESSDAYS 14, items last inscanned more than 14 days before
        // today drop out, unless their last inscan date is null.
        Date minimumInscanDate = Date.valueOf(LocalDate.now().minusDays(maxCompletenessDays));
        int dayNo = 0;
        // dayNo stays 0 when no delivery date is given. It feeds only the CUSTOMERDELIVERYDAY day
        // filter.
        if (dateOfNextDelivery != null) {
            dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
        }
        // A processing business unit above 0 wins. Otherwise the session's current business unit
        // is used for the business-unit placeholders below.
        long businessUnitId =
            (processingBusinessUnitID > 0 ? processingBusinessUnitID : ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
        int deliveryDateDetermination = -1;
        try {
            deliveryDateDetermination =
                systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
        }
        // Unless DELIVERYDETERMINATION is 1, wearer queries also need a CUSTOMERDELIVERYDAY row
        // (not type 'P', merchandise type 2) for the weekday of the delivery, which adds the dayNo
        // placeholder.
        boolean checkOnCustomerDeliveryScheme = (deliveryDateDetermination != 1);
        String sqlPoolWhere = ""; // to store the subquery for items which are in a batch in the cleanroom and not inscanned in progress
        String sqlPoolTables = "";
        try {
            // Column 4 is the count read by countNoOfProductsPerWantedStay. Every query in this
            // method must keep product ID, code, description and count in positions 1 to 4.
            String sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, COUNT(UNIQUEITEM.UNIQUEITEM_ID) noIN \n";
            String sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON \n" +
            "              (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n     , UNIQUEITEM \n";
            // The pool query starts from the same columns and tables before the wearer tables are
            // added, because pool items are not tied to wearers.
            sqlPoolTables = sqlTables;
            String sqlWhere =
            " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n" + "       and UNIQUEITEM.POOLITEM = ? \n";
            sqlPoolWhere = sqlWhere;
            // With INTERNALCALC the business-unit check goes through the customer activities of
            // the product group. When an internal business unit is given both units must match
            // (AND); when it is not, either may match (OR), and the same unit is bound twice. The
            // sub-select names WEARER, which only the customer, department and route branches add
            // to the tables.
            if (hasInternalCalc) {
                sqlWhere =
                        sqlWhere + "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg \n" + "                   WHERE ca.customer_id = WEARER.CUSTOMER_ID \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                        "  AND (ca.processbusinessunit_id = ? " + (internalBusinessUnitID != -1 ? "  AND " : " OR ") + " ca.internalprocessingbu_id = ?) \n ) \n";
            } else {
                sqlWhere = sqlWhere + "       AND UNIQUEITEM.BUSINESSUNIT_ID = ? \n";
            }
            // Shared by the pool and non-pool queries. An item needs one of two statuses, a last
            // inscan date no older than the minimum (or a null date), and no flag with
            // includeincompletnesscheck 'N' that has started by the delivery date.
            String sqlWhereAddition =
                "       AND UNIQUEITEM.STATUS_ID in ( ?,  ?) \n" + "       AND (UNIQUEITEM.LASTINSCANDATE >= ? OR nvl(UNIQUEITEM.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
                "       and not exists (SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id \n" +
                "                       and fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = UNIQUEITEM.UNIQUEITEM_ID) \n";
            sqlWhere = sqlWhere + sqlWhereAddition;
            // The pool variant filters on the clean-room batch's business unit instead of the
            // item's.
            sqlPoolWhere = sqlPoolWhere + " and cb.businessunit_id =? " + sqlWhereAddition;
            // Exactly one of customer, department and route adds the wearer tables and filters.
            // The flag-start tests let through a wearer or employment whose flag starts after the
            // delivery date or that has no flag start date.
            if (customerID != -1) { // get all wearers at the given customer
                sqlTables = sqlTables + "     , UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER";
                sqlWhere =
                        sqlWhere + "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" + "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n" +
                        "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n" +
                        "       AND WEARER.CUSTOMER_ID = ? \n" +
                        (checkOnCustomerDeliveryScheme ?
                         "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = WEARER.CUSTOMER_ID \n" +
                         "   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") +
                        "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                        "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) ";
            } else if (departmentID != -1) { // get all wearers at the given department
                // The department branch left-joins the flags of wearer and employment with
                // includeincompletnesscheck 'N'. Left joins do not remove rows.
                sqlTables =
                        sqlTables + ", UNIQUEITEMNONPOOL \n" + ", WEAREREMPLOYMENT left outer join flag f2 on f2.flag_id = WEAREREMPLOYMENT.flag_id and f2.includeincompletnesscheck = 'N' \n" +
                        ", WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' \n" +
                        ", DISTRIBUTIONPOINT, DEPARTMENT \n";
                sqlWhere = sqlWhere + "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                "        AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n" +
                "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n" +
                "       AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n" + "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                (checkOnCustomerDeliveryScheme ? "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = DEPARTMENT.CUSTOMER_ID \n" +
                 "   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") +
                "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) \n";
            } else if (routeID != -1) { // get all wearers which are on the given route
                // For a route, an item qualifies if its customer has a stop on the route control
                // with one of the two bound statuses, and that stop's route stop has no delivery
                // point or one equal to the delivery point of the employment or of its locker.
                sqlTables = sqlTables + ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, WEARER \n";
                sqlWhere =
                        sqlWhere + "        and exists (\n" + "        select 1 from STOP\n" + "         LEFT outer JOIN(ROUTESTOP\n" + "         LEFT OUTER JOIN DELIVERYPOINT\n" +
                        "         ON ROUTESTOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID) ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER\n" +
                        "        WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\n" + "        and WEARER.CUSTOMER_ID=CUSTOMER.CUSTOMER_ID\n" +
                        "        and (nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 OR\n" +
                        "         (( select locker.DELIVERYPOINT_ID from locker where locker.locker_id = WEAREREMPLOYMENT.locker_id)  = ROUTESTOP.DELIVERYPOINT_ID) OR\n"
                        + "         WEAREREMPLOYMENT.DELIVERYPOINT_ID = ROUTESTOP.DELIVERYPOINT_ID)\n" + "         AND STOP.ROUTECONTROL_ID = ? \n" +
                        "         AND STOP.STATUS IN (?,?) ) \n" +
                        "       AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                        "       AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID \n" +
                        "       AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID \n" +
                        (checkOnCustomerDeliveryScheme ?
                         "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = WEARER.CUSTOMER_ID \n" +
                         "   AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") +
                        "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
                        "       AND (nvl(WEAREREMPLOYMENT.FLAGSTARTDATE, to_date('01/01/0001', 'dd/mm/yyyy')) = to_date('01/01/0001', 'dd/mm/yyyy') or WEAREREMPLOYMENT.FLAGSTARTDATE > ? ) \n";
            } // if
            String groupBy = " group by PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION ";
            // The per-stay query adds to the shared filters a planned delivery on or before the
            // date and the stay bound in each loop pass.
            String sqlStatement =
                sqlColumns + sqlTables + sqlWhere + " AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ?  AND UNIQUEITEM.STAY_ID = ? ";
            // Late pieces use the same filters without the planned-delivery-date condition. The
            // stay is appended when the late statement is prepared.
            String sqlStatementLatePieces = sqlColumns + sqlTables + sqlWhere;
            // the last stays are not counted in the loop below but by the separate queries that follow it
            int substractWantedStays = ((batchNumber != null) && !batchNumber.isEmpty()) ? 6 : 3;
            // With CLEANROOMBATCHES and INCLUDEINSCANPOOLINCC 1, pool items inscanned into a
            // clean-room batch for this customer, department or route are added through UNION ALL,
            // and the outer query sums NOIN per product. The pool half comes first in the text, so
            // its values are bound first in each pass.
            if (hasCLEANROOMBATCHES && ssINCLUDEINSCANPOOLINCC == 1) {
                // union the pool query and the non-pool query into one statement
                sqlPoolTables =
                        sqlPoolTables + ", CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CRBC, CLEANROOMBATCHCUSTOMER CC ";
                sqlPoolWhere =
                        sqlPoolWhere + "  and UNIQUEITEM.STAY_ID = ? " + // inscan stay for pool batches
                                       "and CB.CLEANROOMBATCH_ID = CRBC.CLEANROOMBATCH_ID " + "and CRBC.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID " +
                                       "and CRBC.CLEANROOMBATCHCUSTOMER_ID = CC.CLEANROOMBATCHCUSTOMER_ID " + "and UNIQUEITEM.DISTRIBUTIONPOINT_ID = CC.DISTRIBUTIONPOINT_LINK_ID " +
                                       "and CRBC.INSCANRECORD_ID is not null " +  // item has to be inscanned
                                       "and CC.DELIVERYDATE <= ? " +          // skip inscans for future delivery dates in pool
                                       "and CB.BATCHSTATUS not in (?, ?, ?) ";
                if (customerID != -1) {
                    // get all wearers at the given customer
                    sqlPoolWhere =
                            sqlPoolWhere + " and CC.DISTRIBUTIONPOINT_LINK_ID in " + "( select DP.DISTRIBUTIONPOINT_ID from DEPARTMENT DT, DISTRIBUTIONPOINT DP " +
                            "where DT.DEPARTMENT_ID = DP.DEPARTMENT_ID and DT.CUSTOMER_ID = ?)";
                } else if (departmentID != -1) {
                    // get all wearers at the given department
                    sqlPoolWhere =
                            sqlPoolWhere + " and CC.DISTRIBUTIONPOINT_LINK_ID in " + "(  select DP.DISTRIBUTIONPOINT_ID from DEPARTMENT DT, DISTRIBUTIONPOINT DP " +
                            "where DT.DEPARTMENT_ID = DP.DEPARTMENT_ID and DP.DEPARTMENT_ID = ?)";
                } else if (routeID != -1) {
                    // get all departments which are on the given route
                    sqlPoolWhere =
                            sqlPoolWhere + " and exists (" + "select 1 " + "                  from ROUTECONTROL      RC, " +
                            "                       STOP              ST, " + "                       CUSTOMER          C, " +
                            "                       DEPARTMENT        DT, " +
                            "                       DISTRIBUTIONPOINT DP " +
                            "                 where RC.ROUTE_ID = CC.DELIVERYROUTE_ID " + "                   and RC.DRIVINGDATE >= CC.DELIVERYDATE " +
                            "                   and ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                            "                   and ST.CUSTOMER_LINK_ID = C.CUSTOMER_ID " + "                   and DT.CUSTOMER_ID = C.CUSTOMER_ID " +
                            "                   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID " +
                            "                   and DP.DISTRIBUTIONPOINT_ID = CC.DISTRIBUTIONPOINT_LINK_ID " +
                            "                   and ST.STATUS in (?, ?) " + "                   and NVL(ST.DELIVERYPOINT_ID, DP.DELIVERYPOINT_ID) = DP.DELIVERYPOINT_ID " +
                            "                   and RC.ROUTECONTROL_ID = ?) ";
                }
                // The pool half gets its own GROUP BY inside the union, so both halves return
                // product rows that the outer query sums.
                String sqlQueryForPool = sqlColumns + sqlPoolTables + sqlPoolWhere + groupBy;
                String sqlTotalQuery =
                    "SELECT TT.PRODUCT_ID, TT.CODE, TT.DESCRIPTION, sum(TT.NOIN) from ( " + sqlQueryForPool +
                    " union all " + sqlStatement + groupBy + " ) TT group by TT.PRODUCT_ID, TT.CODE, TT.DESCRIPTION";
                stmt = con.prepareStatement(sqlTotalQuery);
            } else {
                stmt = con.prepareStatement(sqlStatement + groupBy);
            }
            int crtStay;
            // The upper bound is numberOfWantedStays minus substractWantedStays, which is 5 either
            // way (8 - 3 or 11 - 6). The passes therefore cover stays 0 to 4 with 3 skipped, and
            // late and the later slots get their own queries afterwards.
            for (crtStay = 0; crtStay < (numberOfWantedStays - substractWantedStays); crtStay++) {
                // get number of inscanned items per product and per stay
                if (crtStay != 3) { // skip late
                    int index = 1; // needed for all flows

                    if (hasCLEANROOMBATCHES && ssINCLUDEINSCANPOOLINCC == 1) {
                        stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
                        stmt.setInt(index++, 1); // UNIQUEITEM.POOLITEM = ?
                        stmt.setLong(index++, businessUnitId); // cb.businessunit_id = ?
                        // Without LSTCUSTOM both status placeholders of the stay-4 pass carry the
                        // assigned status, so only assigned items count in slot 4. With LSTCUSTOM
                        // the in-circulation and assigned statuses both count.
                        if (crtStay == 4 && !systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM)) {
                            stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
                        } else {
                            stmt.setLong(index++,
                                    getStatusInCirculationID());
                        }
                        stmt.setLong(index++, pdUniqueItem.getStatusAssignedID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
                        stmt.setDate(index++, minimumInscanDate); // UNIQUEITEM.LASTINSCANDATE >= ?
                        stmt.setDate(index++, dateOfNextDelivery); // z.startdate <= ?
                        stmt.setLong(index++, expectedStaysID[crtStay]);
                        stmt.setDate(index++, dateOfNextDelivery); // CC.DELIVERYDATE <= ? (the pooldeliverydate)
                        stmt.setInt(index++, 10); // CB.BATCHSTATUS not in ( ?,
                        stmt.setInt(index++, 3); // CB.BATCHSTATUS not in ( ?,
                        stmt.setInt(index++, 2); // CB.BATCHSTATUS not in ( ?,
                        if (customerID != -1) { // either customerID or departmentID or routeID
                            stmt.setLong(index++, customerID);
                        } else if (departmentID != -1) {
                            stmt.setLong(index++, departmentID);
                        } else if (routeID != -1) {
                            stmt.setInt(index++, 0); // ST.STATUS in (?, ?)
                            stmt.setInt(index++, 3); // ST.STATUS in (?, ?)
                            stmt.setLong(index++, rcID); // RC.ROUTECONTROL_ID = ?
                        }
                    }

                    // Non-pool part. With the union it is bound after the pool values; otherwise
                    // it starts at position 1. index carries on from the pool binds.
                    stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
                    stmt.setInt(index++, 2); // UNIQUEITEM.POOLITEM = ?
                    if (hasInternalCalc) {
                        stmt.setLong(index++, businessUnitId);
                        stmt.setLong(index++, internalBusinessUnitID != -1 ? internalBusinessUnitID : businessUnitId);
                    } else {
                        stmt.setLong(index++, businessUnitId); // UNIQUEITEM.BUSINESSUNIT_ID = ?
                    }
                    // for the assigned stay, a different status is needed
                    if (crtStay == 4 && !systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM)) {
                        stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
                    } else {
                        stmt.setLong(index++,
                                getStatusInCirculationID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
                    }
                    stmt.setLong(index++, pdUniqueItem.getStatusAssignedID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
                    stmt.setDate(index++, minimumInscanDate); // UNIQUEITEM.LASTINSCANDATE >= ?
                    stmt.setDate(index++, dateOfNextDelivery); // Z.STARTDATE <= ?
                    if (customerID != -1) { // either customerID or departmentID or routeID
                        stmt.setLong(index++, customerID);
                        if (checkOnCustomerDeliveryScheme) {
                            stmt.setInt(index++, dayNo); // DAY_ID = ?
                        }
                        stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                        stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
                    } else if (departmentID != -1) {
                        stmt.setLong(index++, departmentID);
                        if (checkOnCustomerDeliveryScheme) {
                            stmt.setInt(index++, dayNo); // day id
                        }
                        stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                        stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
                    } else if (routeID != -1) {
                        stmt.setLong(index++, rcID);
                        stmt.setInt(index++, 0); // STOP.STATUS IN (?,?)
                        stmt.setInt(index++, 3); // STOP.STATUS IN (?,?)
                        if (checkOnCustomerDeliveryScheme) {
                            stmt.setInt(index++, dayNo);
                        }
                        stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                        stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
                    }
                    // These are the last two placeholders of sqlStatement: planned delivery on or
                    // before the delivery date, and the stay of this pass.
                    stmt.setDate(index++, dateOfNextDelivery); // UNIQUEITEM.PLANNEDDELIVERYDATE <= ?
                    stmt.setLong(index++, expectedStaysID[crtStay]);
                    rs = stmt.executeQuery();
                    // get from result set all rows for from a stay for a product and add them to the return array
                    countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
                }
            } // end for

            // Slot 3 is filled here with late pieces, counted without the planned-delivery-date
            // filter.
            crtStay = 3; // pieces into late
            // Closing the loop statement releases its last result set before the late statement
            // replaces it.
            DbUtils.close(stmt);
            // pieces into late
            stmt =
                    con.prepareStatement(sqlStatementLatePieces + " AND UNIQUEITEM.STAY_ID = ? " + groupBy);
            // Same bind sequence as the non-pool loop part minus the planned delivery date, with
            // the late stay ID bound last.
            int index = 1;
            stmt.setLong(index++,
                         ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
            stmt.setInt(index++, 2); // UNIQUEITEM.POOLITEM = ?
            if (hasInternalCalc) {
                stmt.setLong(index++, businessUnitId);
                stmt.setLong(index++, internalBusinessUnitID != -1 ? internalBusinessUnitID : businessUnitId);
            } else {
                stmt.setLong(index++, businessUnitId); // UNIQUEITEM.BUSINESSUNIT_ID = ?
            }
            stmt.setLong(index++, getStatusInCirculationID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setLong(index++, pdUniqueItem.getStatusAssignedID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setDate(index++, minimumInscanDate); // UNIQUEITEM.LASTINSCANDATE >= ?
            stmt.setDate(index++, dateOfNextDelivery); // Z.STARTDATE <= ?
            if (customerID != -1) { // either customerID or departmentID or routeID
                stmt.setLong(index++, customerID);
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo); // day id
                }
                stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
            } else if (departmentID != -1) {
                stmt.setLong(index++, departmentID);
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo); // day id
                }
                stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
            } else if (routeID != -1) {
                stmt.setLong(index++, rcID);
                stmt.setInt(index++, 0); // STOP.STATUS IN (?,?)
                stmt.setInt(index++, 3); // STOP.STATUS IN (?,?)
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo);
                }
                stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
            }
            stmt.setLong(index++, expectedStaysID[crtStay]);
            rs = stmt.executeQuery();
            // get from result set all rows for from a stay for a product and add them to the return array
            countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
            // The next query counts items in stay type 1 (bound) with stay numbers 33 to 99,
            // except 36 and, when DEPOSITSTOCKINCC is 1, also 37. The result goes to slot 5.
            DbUtils.close(stmt);
            // other pieces
            sqlStatement =
                    sqlColumns + sqlTables + ", STAY " + sqlWhere + "       AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ? \n" +
                    "       AND UNIQUEITEM.STAY_ID = STAY.STAY_ID \n" + "       AND STAY.STAYTYPE = ? \n" +
                    "       AND STAY.STAYNR >= 33 AND STAY.STAYNR <= 99 \n" +
                    "       AND STAY.STAYNR <> 36 \n" + (skipDepositStockItems ? "       AND STAY.STAYNR <> 37 " : " "); // skip deposit stock items
            // For garment batch sort, items scanned into a garment batch whose status is below the
            // bound limit are left out. Scan type and batch-status limit are the last two values.
            if (isGarmentBatchSort) {
                sqlStatement = sqlStatement +
                    "   AND NOT EXISTS (SELECT 1 FROM GARMENTBATCHSCAN GBS, GARMENTBATCH GB \n" +
                    "                     WHERE GBS.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                    "                     AND GB.GARMENTBATCH_ID = GBS.GARMENTBATCH_ID \n" +
                    "                     AND GBS.SCANTYPE = ? \n" + "                     AND GB.BATCHSTATUS < ? \n)";
            }
            sqlStatement = sqlStatement + groupBy;
            stmt = con.prepareStatement(sqlStatement);
            int indexN = 1;
            stmt.setLong(indexN++,
                         ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
            stmt.setInt(indexN++, 2); // UNIQUEITEM.POOLITEM = ?
            if (hasInternalCalc) {
                stmt.setLong(indexN++, businessUnitId);
                stmt.setLong(indexN++, internalBusinessUnitID != -1 ? internalBusinessUnitID : businessUnitId);
            } else {
                stmt.setLong(indexN++, businessUnitId); // UNIQUEITEM.BUSINESSUNIT_ID = ?
            }
            stmt.setLong(indexN++, getStatusInCirculationID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setLong(indexN++, pdUniqueItem.getStatusAssignedID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setDate(indexN++, minimumInscanDate); // UNIQUEITEM.LASTINSCANDATE >= ?
            stmt.setDate(indexN++, dateOfNextDelivery); // Z.STARTDATE <= ?
            if (customerID != -1) { // either customerID or departmentID or routeID
                stmt.setLong(indexN++, customerID);
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(indexN++, dayNo); // day id
                }
                stmt.setDate(indexN++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                stmt.setDate(indexN++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
            } else if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(indexN++, dayNo); // day id
                }
                stmt.setDate(indexN++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                stmt.setDate(indexN++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
            } else if (routeID != -1) {
                stmt.setLong(indexN++, rcID);
                stmt.setInt(indexN++, 0); // STOP.STATUS IN (?,?)
                stmt.setInt(indexN++, 3); // STOP.STATUS IN (?,?)
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(indexN++, dayNo);
                } // day id
                stmt.setDate(indexN++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                stmt.setDate(indexN++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
            }
            // Planned delivery on or before dateOfNextDelivery. This placeholder follows the
            // wearer filters in the text.
            stmt.setDate(indexN++, dateOfNextDelivery);
            stmt.setInt(indexN++, 1); // STAY.STAYTYPE = ?
            if (isGarmentBatchSort) {
                stmt.setInt(indexN++, 0);
                stmt.setInt(indexN++, 4);
            }
            rs = stmt.executeQuery();
            // Slot 5 holds the other-stays count.
            countNoOfProductsPerWantedStay(rs, expectedProducts, 5, numberOfWantedStays);
            stmt.close();
            // returns of the current delivery (delivery scans)
            sqlColumns =
                    " PRODUCT.PRODUCT_ID, PRODUCT.CODE , (SELECT PRODUCT_DESC.DESCRIPTION FROM PRODUCT_DESC WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                    "    AND PRODUCT_DESC.LANGUAGE_ID = ?) PRODUCT_DESC_DESCRIPTION , COUNT( UNIQUEITEM.UNIQUEITEM_ID) \n";
            // Delivery-scan query for slot 6. It counts items now in the at-customer stay whose
            // delivery scan has outscannodelivery 0 or 2 and either no packing note or an
            // in-progress origin-2 packing note for the same distribution and delivery point. The
            // packing-note date is checked only for a customer or a department, and the route
            // control only when rcID is set.
            sqlTables = "FROM PRODUCT, DELIVERYSCAN, UNIQUEITEM \n";
            sqlWhere =
            " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n" + "       AND (UNIQUEITEM.STATUS_ID = ? OR UNIQUEITEM.STATUS_ID = ?) \n" +
            "       AND UNIQUEITEM.STAY_ID = ? \n" + "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
            "       and  (DELIVERYSCAN.outscannodelivery = 0 or DELIVERYSCAN.outscannodelivery = 2 ) " +
            "       AND (DELIVERYSCAN.BUSINESSUNIT_ID = ? " + (hasInternalCalc ? (internalBusinessUnitID != -1 ? " AND " : " OR ") +
            " DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ?" : "") + " ) \n" +
            "       AND ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n" +
            "             (SELECT 0 from DUAL "
            + "               UNION ALL \n" + "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
            "              WHERE PN2.ORIGIN = 2 \n" +
            "                    AND PN2.STATUS_ID = ? \n" +
            "                    AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID \n" +
            "                    AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n"
            // the packing note delivery date is only checked for a customer or a department
            + (customerID == -1 && departmentID == -1 ? "" :
               "\t AND PN2.DELIVERYDATE = ? \n") +
            (rcID != -1 ? " and pn2.routecontrol_id = ? " : " ") + ") \n           )\n";
            // The SELECT keyword is prefixed only inside these three branches, tested on
            // customerID, departmentID and rcID. For the customer, scans without a wearer
            // employment still count, and a null planned delivery date counts because it becomes
            // 01/01/0001.
            if (customerID != -1) { // either customerID or departmentID or routeID
                sqlColumns =
                        "SELECT /* --+index(deliveryscan XSP4DELIVERYSCAN) */ \n" + sqlColumns; // hint for optimizing the request
                sqlTables =
                        sqlTables + " left outer join UNIQUEITEMNONPOOL "
                         + " \t\tjoin WEAREREMPLOYMENT " +
                         "\t\t\t\t\tjoin WEARER on WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
                         " \t\ton UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
                         " on UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID ";

                sqlWhere =
                        sqlWhere + "       AND DELIVERYSCAN.CUSTOMER_LINK_ID = ? \n" + "       AND " + "DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID " +
                        "\n       AND (DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID or DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID is NULL) " +
                        "       AND coalesce( deliveryscan.planneddeliverydate, to_date('01/01/0001','dd/mm/yyyy') ) <= ? \n        " +
                        "        ";
            } else if (departmentID != -1) { // either customerID or departmentID or routeID
                // The department is reached through the scan's distribution point, not the
                // employment's.
                sqlColumns = "SELECT \n" + sqlColumns;
                sqlTables =
                        sqlTables + " left outer join UNIQUEITEMNONPOOL " +
                        "\t\t\tjoin WEAREREMPLOYMENT on UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
                        " on " + "UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID, " +
                        "DISTRIBUTIONPOINT ";

                sqlWhere =
                        sqlWhere + "       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                        "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n" +
                        "       AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                        "       AND (DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID or DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID is NULL) \n" +
                        "       AND coalesce( DELIVERYSCAN.planneddeliverydate, to_date('01/01/0001','dd/mm/yyyy') ) <= ? \n";
            } else if (rcID != -1) { // either customerID or departmentID or routeID
                // For a route, a scan counts if its customer has a stop with status 0 or 3 on the
                // route control whose route stop has no delivery point or the scan's one, and the
                // scan's own route control drives on or before the date.
                sqlColumns = "SELECT " + sqlColumns;
                sqlTables = sqlTables + ", ROUTECONTROL \n";
                sqlWhere +=
                        "   and exists\n" + " (select 1 " + "           from STOP " +
                        "           LEFT outer JOIN(ROUTESTOP " +
                        "           LEFT OUTER JOIN DELIVERYPOINT " +
                        "             ON ROUTESTOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID) ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER " +
                        "          WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " +
                        "            and DELIVERYSCAN.Customer_Link_Id = CUSTOMER.CUSTOMER_ID " +
                        "            and (nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 OR " +
                        "                DELIVERYSCAN.DELIVERYPOINT_LINK_ID = " +
                        "                ROUTESTOP.DELIVERYPOINT_ID) " + "            AND STOP.ROUTECONTROL_ID = ? " +
                        "            AND STOP.STATUS IN (0, 3)) " + "    AND ROUTECONTROL.ROUTECONTROL_ID=DELIVERYSCAN.ROUTECONTROL_ID " +
                        "    AND ROUTECONTROL.DRIVINGDATE <= ? ";
            } // fi rc
            
            
            // With INTERNALCALC and no explicit selection, an internal plant without an internal
            // plant department switches the plant-department filter to case 4.
            if (hasInternalCalc && plantDepartmentSelection == 0) {
                plantDepartmentSelection = ((internalPlantID != -1) && (internalPlantDepartmentID == -1)) ? 4 : plantDepartmentSelection;
            }                
            // Both the SQL helper and bindVariablesForPlantDepartmentFilter get the same
            // selection, so the placeholder count and the binds agree.
            sqlWhere += PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, 
                    internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);
            sqlStatement =
                    sqlColumns + sqlTables + sqlWhere + " \n  GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order: language, two statuses, the at-customer stay, business unit (plus the
            // internal one with INTERNALCALC), packing-note status, the optional packing-note date
            // and route control, the filter value with its date, and finally the plant-department
            // values.
            indexN = 1;
            stmt.setLong(indexN++,
                         ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
            stmt.setLong(indexN++, getStatusInCirculationID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setLong(indexN++, pdUniqueItem.getStatusAssignedID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setLong(indexN++, pdUniqueItem.getStayAtCustomerID()); // UNIQUEITEM.STAY_ID = ?
            stmt.setLong(indexN++, businessUnitId);
            if (hasInternalCalc) {
                stmt.setLong(indexN++, internalBusinessUnitID != -1 ? internalBusinessUnitID : businessUnitId);
            }
            stmt.setLong(indexN++, statusPackingNoteInProgress);
            if (customerID != -1 || departmentID != -1) {
                stmt.setDate(indexN++, dateOfNextDelivery); // PN2.DELIVERYDATE = ?
            }
            if (rcID != -1) {
                stmt.setLong(indexN++, rcID);
            } // pn2.routecontrol_id = ?
            if (customerID != -1) { // either customerID or departmentID or routeID
                stmt.setLong(indexN++, customerID);
                stmt.setDate(indexN++, dateOfNextDelivery); // planneddeliverydate <= ?
            } else if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
                stmt.setDate(indexN++, dateOfNextDelivery); // planneddeliverydate <= ?
            } else if (rcID != -1) {
                stmt.setLong(indexN++, rcID);
                stmt.setDate(indexN++, dateOfNextDelivery); // ROUTECONTROL.DRIVINGDATE <= ?
            }
            indexN = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, indexN, plantDepartmentSelection,
                    hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID,
                    ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            // get from result set all rows for from a stay for a product and add them to the return array
            countNoOfProductsPerWantedStay(rs, expectedProducts, 6, numberOfWantedStays);
            // With a batch number, slots 8, 9 and 10 get out-scans without delivery for
            // outscannodelivery 6, 5 and 4. Each call closes the statement passed in and runs its
            // own.
            if ((batchNumber != null) && !batchNumber.isEmpty()) {
                getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 8, 6);
                getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 9, 5);
                getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 10, 4);
            }

            // add items to incomplete against system settings
            if (compCheckOnUnique == 0 && showAllInOutscanSortBatch) {
                // add departmental delivery variations, independent of plant department
                rs.close();
                // With COMPCHECKNONUNIQUE 0 and showAllInOutscanSortBatch, slot 7 gets delivery
                // variations of origin 2 to 8 except 5, then standard deliveries of the weekday
                // with no finalized packing-note line carrying a standard amount. Negative
                // variations that update the rent quantity, and processed ones without a packing
                // note, are excluded.
                stmt.close(); // close previous pstmt
                sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";
                sqlTables =
                        "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC \n" +
                        "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                        "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";
                sqlWhere =
                        " WHERE PRODUCT.PRODUCT_ID = DV.PRODUCT_ID \n" +
                        "       AND ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                        "             (SELECT 0 from DUAL " + "               UNION ALL \n" +
                        "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                        "              WHERE PN2.ORIGIN = 2 \n" + "                    AND PN2.STATUS_ID = ? \n" +
                        "                    AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
                        "                    AND PN2.DELIVERYDATE = ?) \n" +
                        "           ) \n" + "       AND DV.DELIVERYDATE <= ? \n" +
                        "       AND DV.ORIGIN between 2 and 8 \n" +
                        "       and DV.ORIGIN <> 5 \n" +
                        "       AND DV.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                        "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                        "       AND not (DV.Amount < 0 AND DV.UpdateRentQty = 'Y') \n" +
                        "       and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";
                // Customer activities must process the product group in the business unit. The
                // internal processing unit is added only when one is given, and the bind below
                // follows the same test.
                sqlWhere +=
                        "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg \n" +
                        "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                        "                         AND ca.processbusinessunit_id = ?";
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    sqlWhere += "                         AND ca.internalprocessingbu_id = ?";
                }
                sqlWhere += ") \n";
                if (customerID != -1) {
                    // get all wearers at the given customer
                    sqlWhere = sqlWhere + "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
                } else if (departmentID != -1) {
                    // get all wearers at the given department
                    sqlWhere = sqlWhere + "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
                } else if (routeID != -1) {
                    // get all departments which are on the given route
                    sqlWhere =
                            sqlWhere + "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) \n";
                }
                sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
                stmt = con.prepareStatement(sqlStatement);
                indexN = 1;
                stmt.setLong(indexN++,
                             ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
                stmt.setLong(indexN++, statusPackingNoteInProgress);
                stmt.setDate(indexN++, dateOfNextDelivery);
                stmt.setDate(indexN++, dateOfNextDelivery);
                stmt.setLong(indexN++, businessUnitId);
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    stmt.setLong(indexN++, internalBusinessUnitID);
                }
                if (customerID != -1) {
                    stmt.setLong(indexN++, customerID);
                } else if (departmentID != -1) {
                    stmt.setLong(indexN++, departmentID);
                } else if (routeID != -1) {
                    // The route filter here goes through ROUTESTOP by routeID, so every customer
                    // with a route stop on the route counts, whatever stops exist on the day.
                    stmt.setLong(indexN++, routeID);
                }
                rs = stmt.executeQuery();
                // get from result set all rows for from a stay for a product and add them to the return array
                countNoOfProductsPerWantedStay(rs, expectedProducts, 7, numberOfWantedStays);
                rs.close();
                stmt.close();

                // standard deliveries for which no finalized packing note exists
                int dayId = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);

                // Sums the standard delivery amounts per product for the ABS weekday of the
                // delivery date.
                sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(SVA.amount) \n";
                sqlTables =
                        "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                        "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                        "     , standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV \n" +
                        "     , PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT \n";
                // A standard delivery line counts only while no finalized packing note for the
                // same distribution point, dated on or before the date, carries a standard amount
                // for that product.
                sqlWhere =
                        "where svl.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID \n" +
                        "      AND PD.DISTRIBUTIONPOINT_ID = SV.distributionpoint_id \n" +
                        "      AND SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID \n" +
                        "      AND SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID \n" +
                        "      AND SV.distributionpoint_id = DISTRIBUTIONPOINT.distributionpoint_id \n" +
                        "      AND SVA.Day_Id = ? \n" +
                        "      AND PD.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                        "      AND NOT exists (select 1 from packingnote PN ,Packingnoteline PNL \n" +
                        "                      where PNL.Product_Id = PD.PRODUCT_ID \n" +
                        "                            AND PNL.STANDARDAMOUNT > 0 \n" +
                        "                            AND PNL.Packingnote_Id = PN.Packingnote_Id \n" +
                        "                            AND PN.STATUS_ID = ? \n" +
                        "                            AND PN.Deliverydate <= ? \n" +
                        "                            AND PN.Distributionpoint_Id = SV.Distributionpoint_Id \n" +
                        "                      ) \n";

                if (customerID != -1) {
                    sqlTables = sqlTables + ", DEPARTMENT \n";
                    sqlWhere =
                            sqlWhere + "      and DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id \n" +
                            "      and DEPARTMENT.customer_id = ? \n";
                } else if (departmentID != -1) {
                    sqlWhere = sqlWhere + "      and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
                } else if (routeID != -1) {
                    sqlTables = sqlTables + ", DEPARTMENT \n";
                    sqlWhere =
                            sqlWhere + "      AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                            "      AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
                }
                sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
                stmt = con.prepareStatement(sqlStatement);

                indexN = 1;
                stmt.setLong(indexN++,
                             ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
                // Bind order: language, weekday, finalized status, date, then the filter value.
                stmt.setInt(indexN++, dayId);
                stmt.setLong(indexN++, statusPackingNoteFinalized);
                stmt.setDate(indexN++, dateOfNextDelivery);
                if (customerID != -1) {
                    stmt.setLong(indexN++, customerID);
                } else if (departmentID != -1) {
                    stmt.setLong(indexN++, departmentID);
                } else if (routeID != -1) {
                    stmt.setLong(indexN++, routeID);
                }
                rs = stmt.executeQuery();
                // get from result set all rows for from a stay for a product and add them to the return array
                countNoOfProductsPerWantedStay(rs, expectedProducts, 7, numberOfWantedStays);
            } // fi

            // With COMPCHECKNONUNIQUE 0 or 2, slot 0 gets unprocessed delivery variations with a
            // positive amount from the two bound origins, and slot 6 then gets clean counts. With
            // 2, only variations of soil-count subtype 7 count. With NODELIVERYOFREJECTS 1,
            // subtype 3 is excluded.
            if (compCheckOnUnique == 0 || compCheckOnUnique == 2) {
                rs.close();
                stmt.close(); // close previous pstmt
                // delivery variations not yet processed
                sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";
                sqlTables =
                        "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                        "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ?) \n" +
                        "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";
                sqlWhere =
                        " WHERE PRODUCT.PRODUCT_ID = DV.PRODUCT_ID \n" +
                        "       AND ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                        "             (SELECT 0 from DUAL " + "               UNION ALL \n" +
                        "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                        "              WHERE PN2.ORIGIN = 2 \n" + "                    AND PN2.STATUS_ID = ? \n" +
                        "                    AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
                        "                    AND PN2.DELIVERYDATE = ?) \n" +
                        "           ) \n" + "       AND DV.DELIVERYDATE <= ? \n" + "       AND DV.AMOUNT > 0 \n" +
                        "       and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n" + "       and (DV.ORIGIN = ? or DV.ORIGIN = ?) \n";
                if (ssNODELIVERYOFREJECTS == 1) {
                    sqlWhere = sqlWhere + "       and DV.SOILCOUNTSUBTYPE <> ? \n";
                }
                if (compCheckOnUnique == 2) {
                    sqlWhere = sqlWhere + " AND (DV.SOILCOUNTSUBTYPE = ?) \n";
                }
                sqlWhere +=
                        " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                        " AND DV.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n";
                // The parameters order must be also in the same sequence
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    // The plant-department clause follows a cascade: an internal business unit
                    // (its plant department, else its plant), then a processing plant department,
                    // then any selection other than 3 (a plant compare), else no clause. The binds
                    // at the end follow the same cascade.
                    if (internalPlantDepartmentID > 0) {
                        sqlWhere += " \n       AND DV.PLANTDEPARTMENT_ID = ? ";
                    } else {
                        sqlWhere += 
                            " \n       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
                    }
                } else if (processingPlantDepartmentID > 0) {
                    sqlWhere += " \n       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
                }else if (plantDepartmentSelection != 3) {
                    // Selections 0 and 1 keep '=', selection 2 uses '!=' so that variations from
                    // other plants count, and selection 3 skips the clause.
                    String operation = " = ";                    
                    if (plantDepartmentSelection == 1) {
                        operation = " = ";
                    } else if (plantDepartmentSelection == 2) {
                        operation = " != ";
                    }
                    sqlWhere += 
                        " \n AND ( \n" +
                        "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
                        "    OR \n  (? " + operation + 
                        " (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n     )";
                }
                sqlWhere +=
                        "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg \n" +
                        "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                        "                         AND ca.processbusinessunit_id = ?";
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    sqlWhere += "                         AND ca.internalprocessingbu_id = ?";
                }
                sqlWhere += ") \n";
                if (customerID != -1) {
                    // get all wearers at the given customer
                    sqlWhere = sqlWhere + "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
                } else if (departmentID != -1) {
                    // get all wearers at the given department
                    sqlWhere = sqlWhere + "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
                } else if (routeID != -1) {
                    // get all departments which are on the given route
                    sqlWhere =
                            sqlWhere + "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
                }
                sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
                stmt = con.prepareStatement(sqlStatement);
                indexN = 1;
                stmt.setLong(indexN++,
                             ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
                stmt.setLong(indexN++, statusPackingNoteInProgress);
                stmt.setDate(indexN++, dateOfNextDelivery);
                stmt.setDate(indexN++, dateOfNextDelivery);
                stmt.setInt(indexN++, 1); // ORIGIN
                stmt.setInt(indexN++, 5); // ORIGIN
                if (ssNODELIVERYOFREJECTS == 1) {
                    stmt.setInt(indexN++, 3); // SoilcountSubtype
                }
                if (compCheckOnUnique == 2) {
                    stmt.setInt(indexN++, 7); // SoilcountSubtype
                }
                // Same cascade as the SQL above: one value, or none when the selection is 3.
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    if (internalPlantDepartmentID > 0) {
                        stmt.setLong(indexN++, internalPlantDepartmentID);
                    } else {
                        stmt.setLong(indexN++, internalPlantID);
                    }
                } else if (processingPlantDepartmentID > 0) {
                    stmt.setLong(indexN++, processingPlantDepartmentID);
                } else if (plantDepartmentSelection != 3) {
                    stmt.setLong(indexN++, processingPlantID);
                }
                // processingBusinessUnitID is bound as passed here. businessUnitId, which falls
                // back to the session's unit, is not used in this query.
                stmt.setLong(indexN++, processingBusinessUnitID);
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    stmt.setLong(indexN++, internalBusinessUnitID);
                }
                if (customerID != -1) {
                    stmt.setLong(indexN++, customerID);
                } else if (departmentID != -1) {
                    stmt.setLong(indexN++, departmentID);
                } else if (routeID != -1) {
                    stmt.setLong(indexN++, routeID);
                }
                rs = stmt.executeQuery();
                // Unprocessed variations add to slot 0, together with the inscan counts.
                countNoOfProductsPerWantedStay(rs, expectedProducts, 0, numberOfWantedStays);


                // add clean count (we insert it at the delivery scans line, which is as well only for the current delivery date)
                stmt.close(); // close previous pstmt
                // Clean-count quantity plus quantityCOG per product, for deliveries on or before
                // the date with no packing note or an in-progress one. It adds to slot 6 together
                // with the delivery scans.
                sqlColumns =
                        "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n";
                sqlTables =
                        "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                        "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ?) \n" +
                        "     , CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT, DEPARTMENT \n";
                sqlWhere =
                        "WHERE PRODUCT.PRODUCT_ID = CCD.PRODUCT_ID \n" +
                        "      AND ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
                        "             (SELECT 0 from DUAL " + "               UNION ALL \n" +
                        "              SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                        "              WHERE PN2.ORIGIN = 2 \n" +
                        "                    AND PN2.STATUS_ID = ? \n" +
                        "                    AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n" +
                        "                    AND PN2.DELIVERYDATE = ?) \n" +
                        "           ) \n" + "      AND CCD.DELIVERYDATE <= ? \n" +
                        "      AND CCD.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID \n" +
                        "      AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                        "      AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                  FROM customeractivities ca, productgroup pg, product p \n" +
                        "                  WHERE ca.customer_id = DEPARTMENT.customer_id \n" +
                        "                        AND ca.activity_id = pg.activity_id \n" +
                        "                        AND pg.productgroup_id = p.productgroup_id \n" +
                        "                        AND p.product_id = CCD.product_id \n" +
                        "                        AND ca.processbusinessunit_id = ? " +
                        (hasInternalCalc && internalBusinessUnitID != -1 ?
                         "                        AND ca.internalprocessingbu_id = ? " : "") + "                  ) \n";
                if (customerID != -1) {
                    // get all wearers at the given customer
                    sqlWhere = sqlWhere + "       AND DEPARTMENT.CUSTOMER_ID = ? \n";
                } else if (departmentID != -1) {
                    // get all wearers at the given department
                    sqlWhere = sqlWhere + "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = ? \n";
                } else if (routeID != -1) {
                    // get all departments which are on the given route
                    sqlWhere +=
                            "       AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID \n" +
                            "       AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ?) \n";
                }
                sqlStatement = sqlColumns + sqlTables + sqlWhere + groupBy;
                stmt = con.prepareStatement(sqlStatement);
                indexN = 1;
                stmt.setLong(indexN++,
                             ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
                stmt.setLong(indexN++, statusPackingNoteInProgress);
                stmt.setDate(indexN++, dateOfNextDelivery);
                stmt.setDate(indexN++, dateOfNextDelivery);
                // Unlike the variation query above, this one binds businessUnitId, which may be
                // the session's unit.
                stmt.setLong(indexN++, businessUnitId);
                if (hasInternalCalc && internalBusinessUnitID != -1) {
                    stmt.setLong(indexN++, internalBusinessUnitID);
                }
                if (customerID != -1) {
                    stmt.setLong(indexN++, customerID);
                } else if (departmentID != -1) {
                    stmt.setLong(indexN++, departmentID);
                } else if (routeID != -1) {
                    stmt.setLong(indexN++, routeID);
                }
                rs = stmt.executeQuery();
                // get from result set all rows for from a stay for a product and add them to the return array
                countNoOfProductsPerWantedStay(rs, expectedProducts, 6, numberOfWantedStays);
            }

            // calculate [return[0] for each product
            if (expectedProducts == null || expectedProducts.keySet() == null) {
                return Collections.EMPTY_LIST;
            }

            List arrayWithData = new ArrayList();
            int[] totalNrsOfItems = null;
            // Totals have one entry fewer than the slot arrays (10 with a batch number, 7
            // without), so the last slot, 10 or 7, is never totalled.
            if ((batchNumber != null) && !batchNumber.isEmpty()) {
                totalNrsOfItems = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            } else {
                totalNrsOfItems = new int[] { 0, 0, 0, 0, 0, 0, 0 };
            }
            Product crtProduct = null;
            int[] nrsOfItems = null;
            // Hashtable iteration order is unspecified, so rows are not sorted by product.
            Iterator it = expectedProducts.keySet().iterator();
            while (it.hasNext()) {
                crtProduct = (Product) it.next();
                List oneDataRow = new ArrayList(2);
                oneDataRow.add(crtProduct);
                nrsOfItems = (int[]) expectedProducts.get(crtProduct);
                oneDataRow.add(nrsOfItems);
                for (int k = 0; k < numberOfWantedStays - 1; k++) {
                    //k:0=PLUSMAINTENANCE, 1=MAINTENANCE, 2=REWASH, 3=LATE, 4=ASSIGNED
                    totalNrsOfItems[k] += nrsOfItems[k];
                }
                arrayWithData.add(oneDataRow);
            }
            expectedProducts = null;
            // Result shape: index 0 is the list of [Product, int[]] rows and index 1 is the totals
            // array.
            arrayWithAllProducts = new ArrayList(2);
            arrayWithAllProducts.add(arrayWithData);
            arrayWithAllProducts.add(totalNrsOfItems);
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arrayWithAllProducts;
    }

    /**
     * Logs a failed setting read and returns 0, so callers treat an unreadable setting like the
     * value 0.
     */
    public int getIntValueForSystemSetting(String settingName) {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(settingName);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting " + settingName);
            return 0;
        }
    }

    /**
     * Same pattern as getStayInscanID, with 36.
     */
    private long getStayLateID() {
        try {
            return appServerCache.getStayID(1, 36, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
            return 0;
        }
    }



    /**
     * Adds each row's count from column 4 to slot crtStay of the product's array, creating a
     * zero-filled array of numberOfWantedStays entries for a product seen first. Example: a
     * product with 3 in slot 0 from the inscan pass and 2 from the delivery variations ends with 5
     * in slot 0.
     */
    private void countNoOfProductsPerWantedStay(ResultSet rs, Hashtable expectedProducts, int crtStay,
                                                int numberOfWantedStays) throws SQLException {
        while (rs.next()) {
            Product product = new Product(rs.getLong(1));
            product.setCode(rs.getString(2));
            product.addDescription(new DescriptionObject(' ',
                    ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(3)));
            int nrItems = rs.getInt(4);
            int[] nrsOfItems;
            // A new Product is built for every row, so finding the existing array depends on
            // Product equality for equal IDs. For an existing key, put replaces only the value.
            if (expectedProducts.containsKey(product)) {
                nrsOfItems = (int[]) expectedProducts.get(product);
            } else {
                nrsOfItems = new int[numberOfWantedStays];
                for (int j = 0; j < numberOfWantedStays; j++) {
                    nrsOfItems[j] = 0;
                }
            }
            nrsOfItems[crtStay] += nrItems;
            expectedProducts.put(product, nrsOfItems);
        }
    }

    /**
     * Counts, per product, the items scanned out without delivery in the current business unit
     * and adds them to the slot crtStay of expectedProducts. A departmentID of -1 means no
     * department filter.
     */
    private void getNoDeliveryCount(PreparedStatement stmt, Connection con, ResultSet rs, long departmentID,
                                    Hashtable expectedProducts, int numberOfWantedStays, int crtStay,
                                    int outscanNoDelivery) throws SQLException {
        // Closes the caller's statement first. The reassigned stmt and rs are local, so the
        // caller's variables still point at the closed objects.
        stmt.close();
        // The language ID is concatenated into the text rather than bound, so it adds no
        // placeholder.
        String sqlColumns =
                "PRODUCT.PRODUCT_ID, "
                        + "PRODUCT.CODE,   "
                        + "(SELECT PRODUCT_DESC.DESCRIPTION      " + "FROM PRODUCT_DESC     "
                        + "WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID      "
                        + " AND PRODUCT_DESC.LANGUAGE_ID = "
                        + ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()
                        + "  " + ") "
                        + "PRODUCT_DESC_DESCRIPTION,  "
                        + "COUNT(distinct UNIQUEITEM.UNIQUEITEM_ID) ";
        String sqlTables = "FROM PRODUCT , UNIQUEITEM, DELIVERYSCAN ";
        // outscanNoDelivery 4 selects items in the late stay, which is bound. Other values select
        // items whose stay equals their previous stay. Only scans in the session's current
        // business unit without a packing note count.
        String sqlWhere =
                " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID" + " AND UNIQUEITEM.STATUS_ID = ?" + " AND "
                        + (outscanNoDelivery == 4
                        ? " UNIQUEITEM.STAY_ID = ? " : " UNIQUEITEM.STAY_ID = UNIQUEITEM.PREVSTAY_ID ")
                        + " AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID"
                        + " AND DELIVERYSCAN.BUSINESSUNIT_ID = ? AND NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) = 0 ";
        // outscanNoDelivery reaches the SQL only in the department branch, where the scan must
        // carry that value and no later scan in the same business unit may carry a different one.
        // Without a department, values 6 and 5 run the same query and fill slots 8 and 9 with
        // equal counts.
        if (departmentID != -1) {
            // optimizer hint for the department filtered query
            sqlColumns = "SELECT --+index(deliveryscan XSP2DELIVERYSCAN) \n" + sqlColumns;
            sqlTables += ", UNIQUEITEMNONPOOL, " + "WEAREREMPLOYMENT, "
                    + "DISTRIBUTIONPOINT ";
            sqlWhere += " AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID "
                    + "AND   UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
                    + "AND  WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
                    + "AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = ? "
                    + "AND  DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID "
                    + "AND  DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
                    + "   AND DELIVERYSCAN.OUTSCANNODELIVERY = ?   "
                    + " AND DELIVERYSCAN.UNIQUEITEM_LINK_ID NOT IN "
                    + "      (SELECT D.UNIQUEITEM_LINK_ID         "
                    + " FROM DELIVERYSCAN D         WHERE D.TIMESTAMP > DELIVERYSCAN.TIMESTAMP "
                    + "          AND D.OUTSCANNODELIVERY <> ?           AND D.BUSINESSUNIT_ID = DELIVERYSCAN.BUSINESSUNIT_ID)";
        } else {
            sqlColumns = "SELECT " + sqlColumns;
        }
        String sqlStatement = sqlColumns + sqlTables + sqlWhere + " GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";
        try {
            // Bind order: in-circulation status, the late stay (only for 4), business unit, then
            // for a department the department ID and outscanNoDelivery twice.
            stmt = con.prepareStatement(sqlStatement);
            int indexN = 1;
            stmt.setLong(indexN++, getStatusInCirculationID());
            if (outscanNoDelivery == 4) {
                stmt.setLong(indexN++, getStayLateID());
            }
            stmt.setLong(indexN++, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
            if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
                stmt.setInt(indexN++, outscanNoDelivery);
                stmt.setInt(indexN++, outscanNoDelivery);
            }
            rs = stmt.executeQuery();
            countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Selects, for the plant of the given process, the customer product lines that are
     * marked for auto-replacement after lifetime.
     */
    public List<DTOUniqueItemForAutoReplacementFlag> getItemsForPutAutoReplacementFlag(PlantProcess plantProcess)
            throws ServerArchipelException {

        List<DTOUniqueItemForAutoReplacementFlag> result = new ArrayList<>();
        // declaration section
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Returns one row per distinct customer, product, size, finishing method,
            // residual-value weeks and flag delay. "order by 1, 4, 5 desc" sorts by customer ID,
            // then product ID, then size ID descending.
            String sqlStatement = "select distinct B.CUSTOMER_ID, "
                    + "                                 B.CUSTOMERNUMBER, "
                    + "                                 B.NAME, "
                    + "                                 A.PRODUCT_ID, "
                    + "                                 A.SIZEDEFINITION_ID, "
                    + "                                 D.CALCULATIONWEEKS, "
                    + "                                 E.CODE, "
                    + "                                 F.CODE, "
                    + "                                 A.FINISHINGMETHOD_ID, "
                    + "                                 D.FLAGDELAY\t"
                    + "                   from PRODUCTLISTPERCUSTOMER A,\t"
                    + "                        CUSTOMER B,\t"
                    + "                        BUSINESSUNIT C,\t"
                    + "                        RESIDUALVALUESCHEME D,\t"
                    + "                        PRODUCT E,\t"
                    + "                        SIZEDEFINITION F\t"
                    + "                  where A.AUTOREPLAFTERLIFETIME = 'Y'"
                    + "\t\t                  and A.CUSTOMER_ID = B.CUSTOMER_ID"
                    + "\t\t                  and B.DEFAULTBUSINESSUNIT_ID = C.BUSINESSUNIT_ID"
                    + "\t\t                  and A.RESIDUALVALUESCHEME_ID = D.RESIDUALVALUESCHEME_ID"
                    + "\t\t                  and A.PRODUCT_ID = E.PRODUCT_ID"
                    + "\t\t                  and A.SIZEDEFINITION_ID = F.SIZEDEFINITION_ID"
                    + "\t\t                  and C.PLANT_ID = ?"
                    + "\t\t                order by 1, 4, 5 desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantProcess.getPlant().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new DTOUniqueItemForAutoReplacementFlag(rs));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Selects the items that must be put in delay automatically.
     *
     * @param dtoUniqueItemForAutoReplacementFlag customer product line to check
     * @param checkForSizeDefinition whether the size definition is part of the filter
     * @return the IDs of the matching items
     * @throws ServerArchipelException
     */
    public List<Long> getItemsForFlagDelay(DTOUniqueItemForAutoReplacementFlag dtoUniqueItemForAutoReplacementFlag
            , boolean checkForSizeDefinition)
            throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        // declaration section
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The helper's SQL fixes the placeholder order and the binds follow it: customer,
            // in-circulation status, product, optional size, finishing method, flag delay, today
            // and calculation weeks.
            stmt = con.prepareStatement(PDUniqueItemHelper.getSqlForUi(checkForSizeDefinition));
            int idx = 1;
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getCustomerID());
            // The status comes from pdUniqueItem.getStatusInCirculationID, not from this class's
            // helper of the same name.
            stmt.setLong(idx++, pdUniqueItem.getStatusInCirculationID());
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getProductID());
            if (checkForSizeDefinition) {
                stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getSizeID());
            } else {
                // Without the size filter no size value is bound, so the later values move up
                // one position.
            }
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getFmID());
            stmt.setInt(idx++, dtoUniqueItemForAutoReplacementFlag.getFlagDelay());
            // Today as java.sql.Date, read at call time.
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setInt(idx, dtoUniqueItemForAutoReplacementFlag.getCalcWeeks());
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Selects the items that must be put in delay automatically, based on the auto-replacement percentage.
     *
     * @param dtoUniqueItemForAutoReplacementFlag customer product line to check
     * @param checkForSizeDefinition whether the size definition is part of the filter
     * @return the IDs of the matching items
     * @throws ServerArchipelException
     */
    public List<Long> getItemsForFlagWithDelayAutoReplacePerc(DTOUniqueItemForAutoReplacementFlag dtoUniqueItemForAutoReplacementFlag
            , boolean checkForSizeDefinition)
            throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        // declaration section
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Four values with checkForSizeDefinition and three without: customer, product,
            // optional size and flag delay.
            stmt = con.prepareStatement(PDUniqueItemHelper.getSqlForUiAndAutoReplacePerc(checkForSizeDefinition));
            int idx = 1;
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getCustomerID());
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getProductID());
            if (checkForSizeDefinition) {
                stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getSizeID());
            } else {
                // No size value is bound here either, so the flag-delay value directly follows
                // the product.
            }
            stmt.setInt(idx++, dtoUniqueItemForAutoReplacementFlag.getFlagDelay());
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
	
	/**
	 * Builds ScanAndCount rows per distribution point and delivery point of one customer for the
	 * next delivery. A main query returns, per row of view V_DLVDISTRIBDEPART, counts in and out,
	 * scans out, scans out-and-in, pool scans out and pool scans in. A second query adds scans in,
	 * merged into matching rows. Each row gets its delivery date and route stop from
	 * contractService, cached per delivery point, and the customer's stop for that date.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getScansAndCountsPerCustomer(SelectionCriteria conditions) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long customerID = -1;
		long distributionPointID = -1;
		long deliveryPointID = -1;
		Date dateOfNextDelivery = null;
		
		// DeliverySchemeProcedures comes from the Spring context through Main.getBean, not from a
		// field.
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
		int depositStockInCC = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
		int deliveryDateDetermination = getIntValueForSystemSetting("DELIVERYDETERMINATION");
		int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
		
		long statusPackingNoteInProgress = -1;
		try{
			statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale());
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Error reading status in progress!");
		}

		boolean skipDepositStockItems = depositStockInCC == 1;
		
		boolean checkOnCustomerDeliveryScheme = deliveryDateDetermination != 1;
		
		long processingPlantID = -1;
		long processingBusinessUnitID = -1;
		// processingPlantDepartmentID is not read from the conditions here and stays -1.
		long processingPlantDepartmentID = -1;
		long internalPlantID = -1;
		long internalBusinessUnitID = -1;
		long internalPlantDepartmentID = -1;
		SelectionCriteria.ConditionObject co = null;
		int plantDepartmentSelection = 0;
		// Absent conditions leave the IDs at -1 and the date null. The casts assume the condition
		// values are Long and Date.
		if (conditions != null) {
			co = conditions.getConditionForField("CUSTOMER_ID");
			if (co != null)
				customerID = (Long) co.getValue();

			co = conditions.getConditionForField("DELIVERY_POINT_ID");
			if (co != null)
				deliveryPointID = (Long) co.getValue();

			co = conditions.getConditionForField("DISTRIBUTION_POINT_ID");
			if (co != null)
				distributionPointID = (Long) co.getValue();

			co = conditions.getConditionForField("NEXT_DELIVERY_DATE");
			if (co != null)
				dateOfNextDelivery = (Date) co.getValue();
			
			co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
			if (co != null)
				processingBusinessUnitID = (Long) co.getValue();

			co = conditions.getConditionForField("PROCESSING_PLANT_ID");
			if (co != null)
				processingPlantID = (Long) co.getValue();
			
			if (hasInternalCalc) {
				co = conditions.getConditionForField("INTERNAL_PLANT_ID");
				if (co != null)
					internalPlantID = (Long) co.getValue();
				
				co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
				if (co != null)
					internalBusinessUnitID = (Long) co.getValue();
				
				co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
				if (co != null)
					internalPlantDepartmentID = (Long) co.getValue();	
				
				// Selection 4 means an internal plant without an internal plant department.
				// Otherwise the selection stays 0.
				plantDepartmentSelection = ((internalPlantID != -1) && (internalPlantDepartmentID == -1)) ? 4 : plantDepartmentSelection;
			}
		}

		Date today = Date.valueOf(LocalDate.now());

		// Same window as elsewhere: today minus MAXCOMPLETENESSDAYS.
		Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);
		
		// Without NEXT_DELIVERY_DATE the date comes from the customer's delivery scheme, including
		// moved stops, counted from today for the given delivery point.
		if (dateOfNextDelivery == null)
			dateOfNextDelivery = deliverySchemesProcedures.getNextDeliveryDateInclMovedInStops(today, customerID, -1, -1, false, -1, deliveryPointID);
		
		// With no delivery date nothing can be compared, so an immutable empty list is returned
		// before any SQL runs.
		if (dateOfNextDelivery == null){
			return Collections.emptyList();
		}
		
		int dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);		
		
		int index = 1;
		ArrayList al = null;
		HashMap<Long,DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint = null;
		// Always true here, so the WITH form is built and bound.
		boolean useInlineViews = true;
		
		try {
			
			// getSqlScansIn(true, ...) builds the grouped per-customer scans-in query that runs
			// after the main one. The other strings are scalar subqueries embedded in the main
			// select.
			String statementScansIN = getSqlScansIn(true, hasInternalCalc, skipDepositStockItems, deliveryPointID, checkOnCustomerDeliveryScheme, false);
			String statementScansOUT = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false, useInlineViews);
			String statementCountsIn = PDUniqueItemHelper.getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP", false, useInlineViews, ssNODELIVERYOFREJECTS);
			String statementCountsOut = PDUniqueItemHelper.getSqlCountsOut(true, hasInternalCalc, "DEP", useInlineViews);
			String statementScansOUTAndIN = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true,useInlineViews);
			String statementScansOUTPool = PDUniqueItemHelper.getSqlScansOutPool(hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, useInlineViews);
			// Scans out at another department's distribution point for the same delivery point.
			// Only the plain query embeds this text; the inline query selects the literal 0
			// instead.
			String statementOtherDepartment = " SELECT COUNT(distinct DELIVERYSCAN.uniqueitem_link_id) \n"
									+ " FROM DELIVERYSCAN, distributionpoint dip2 \n"
									+ " WHERE ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n"
									+ "         (select 0 from dual \n"
									+ "           UNION ALL \n";
									if( useInlineViews )
										statementOtherDepartment +=
									  "   select V_PACKINGNOTE.PACKINGNOTE_ID \n" +
									  " from V_PACKINGNOTE \n" + 
									  "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID  \n" +
									  " and  V_PACKINGNOTE.DELIVERYPOINT_ID =   DELIVERYSCAN.DELIVERYPOINT_LINK_ID  )" ;
									else
										statementOtherDepartment +=
									  "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
									+ "          WHERE PN2.STATUS_ID = ? \n"
									+ "                AND PN2.ORIGIN = 2 \n"
									+ "                AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID \n"
									+ "                AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n"
									+ "                AND PN2.DELIVERYDATE = ?) \n";
									
									statementOtherDepartment +=
									"        )\n";

									if( useInlineViews )
										statementOtherDepartment +=
									"       AND deliveryscan.deliverypoint_link_id = V_DLVDISTRIBDEPART.DELIVERYPOINT_ID \n"
									+ "       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = dip2.distributionpoint_id \n"
									+ "       AND dip2.deliverypoint_id <> V_DLVDISTRIBDEPART.DELIVERYPOINT_ID \n" ;
									else
										statementOtherDepartment +=
									"       AND deliveryscan.deliverypoint_link_id = Delp.DELIVERYPOINT_ID \n"
									+ "       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = dip2.distributionpoint_id \n"
									+ "       AND dip2.deliverypoint_id <> Delp.DELIVERYPOINT_ID \n" ;

									statementOtherDepartment +=
										PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection)
									+ "       AND DELIVERYSCAN.BUSINESSUNIT_ID = ? \n";
									if (hasInternalCalc)
										statementOtherDepartment += "       AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ? \n";
				
									
			String statementPOOLScansIn = PDUniqueItemHelper.getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP", true,useInlineViews,ssNODELIVERYOFREJECTS);
			
			index = 1;
			
				
			if(useInlineViews) {
				// V_DLVDISTRIBDEPART lists the customer's distribution points with a delivery
				// point. Branch ln 1 uses the distribution point's own delivery point. Branch ln 2
				// adds the customer's other delivery points that a wearer employment at the
				// distribution point, with positive circulating plus free-of-charge inventory,
				// resolves to: its own delivery point, else its locker's, else its garment
				// dispenser's. The customer is bound once per branch.
				String sqlInlineViewGeneral = "with V_DLVDISTRIBDEPART AS\r\n" + 
						" (          select 1                           ln, \n" + 
						"         DELP.DELIVERYPOINT_ID,\r\n" + 
						"         DIP.DISTRIBUTIONPOINT_ID,\r\n" + 
						"         DEP.DEPARTMENT_ID,\r\n" + 
						"         DEP.DEPARTMENTNUMBER,\r\n" + 
						"         DEP.DESCRIPTION             DEP_DESCRIPTION,\r\n" + 
						"         DIP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
						"         DIP.DESCRIPTION             DIP_DESCRIPTION,\r\n" + 
						"         DELP.CODE,\r\n" + 
						"         DELP.DESCRIPTION            DELP_DESCRIPTION,\r\n" + 
						"         DELP.CUSTOMER_ID\r\n" + 
						"    from DEPARTMENT DEP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DELP\r\n" + 
						"   where DEP.CUSTOMER_ID = ?\r\n" + 
						"     and DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\r\n" + 
						"     and DIP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID\r\n" + 
						"     and DELP.CUSTOMER_ID = DEP.CUSTOMER_ID\r\n" + 
						"    and DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n" +
						" union all \n" + 
						" select 2                           ln, \n" + 
						"   DELP.DELIVERYPOINT_ID,  \n" + 
						"   DIP.DISTRIBUTIONPOINT_ID, \n" + 
						"  DEP.DEPARTMENT_ID, \n" + 
						"   DEP.DEPARTMENTNUMBER, \n" + 
						"   DEP.DESCRIPTION             DEP_DESCRIPTION, \n" + 
						"   DIP.DISTRIBUTIONPOINTNUMBER, \n" + 
						"   DIP.DESCRIPTION             DIP_DESCRIPTION, \n" + 
						"   DELP.CODE, \n" + 
						" DELP.DESCRIPTION            DELP_DESCRIPTION, DELP.CUSTOMER_ID from DEPARTMENT        DEP, \n" + 
						" DISTRIBUTIONPOINT DIP, \n" + 
						" DELIVERYPOINT     DELP \n" + 
						" where DEP.CUSTOMER_ID = ?  \n" + 
						" and DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n" + 
						" and DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n" + 
						"  and exists ( select 1 from  weareremployment  we, wearerinventory   wi \n" + 
						"     where we.weareremployment_id = wi.weareremployment_id \n" + 
						"      and we.distributionpoint_id = dip.distributionpoint_id \n" + 
						" and (wi.circinventory + wi.freeofchargeqty) > 0 \n" + 
						" and delp.deliverypoint_id = \n" + 
						"     coalesce(we.deliverypoint_id, \n" + 
						"              (select l.deliverypoint_id \n" + 
						"                 from locker l \n" + 
						"                where we.locker_id = l.locker_id), \n" + 
						"              (select gd.deliverypoint_id \n" + 
						"                 from garmentdispenser gd \n" + 
						"                where we.garmentdispenser_id = gd.garmentdispenser_id))) \n" + 
						" and dip.deliverypoint_id <> delp.deliverypoint_id )\n";
				// In-progress origin-2 packing notes for the delivery date. The status and date
				// are bound right after the two customer IDs.
				String sqlInLineViewsPackingNote = "V_PACKINGNOTE AS\r\n" + 
						" (select PN2.PACKINGNOTE_ID, PN2.DISTRIBUTIONPOINT_ID,DELIVERYPOINT_ID\r\n" + 
						"    from PACKINGNOTE PN2\r\n" + 
						"   where PN2.STATUS_ID = ?\r\n" + 
						"     and PN2.ORIGIN = 2\r\n" + 
						"     and PN2.DELIVERYDATE = ? )";
				
				// Products whose product group belongs to an activity of the customer processed by
				// the processing business unit, and with INTERNALCALC also by the internal one.
				String sqlinlineViewProd = "V_CUSTACTPRODUCT as \r\n" + 
						" (select CA.PROCESSBUSINESSUNIT_ID, P.PRODUCT_ID\r\n" + 
						"    from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P \r\n" + 
						"   where CA.CUSTOMER_ID = ?\r\n" + 
						"     and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
						"     and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \r\n" + 
						"     and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" + 
						(hasInternalCalc ? "  and CA.INTERNALPROCESSINGBU_ID = ?) ": ") "); 
				
				StringBuffer sqlStatement = new StringBuffer(sqlInlineViewGeneral).append(", \n").append(sqlInLineViewsPackingNote).append(", \n").append(sqlinlineViewProd).append("\n");
				
				// The column order is fixed for the reader below: ln, nine point and department
				// columns, six counts, then the scansOUT_OTHER_DEP literal.
				sqlStatement.append(" select ln,DELIVERYPOINT_ID,DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, \n" +
						"        DEPARTMENTNUMBER, DEP_DESCRIPTION, DISTRIBUTIONPOINTNUMBER, \n" +
						"        DIP_DESCRIPTION, CODE, DELP_DESCRIPTION  , \n ")
							.append("\n (" + statementCountsIn + ") countsIN, \r\n")
							.append("\n (" + statementCountsOut + ") countsOUT, \r\n")
							.append("\n (" + statementScansOUT + ") scansOUT, \r\n")
							.append("\n (" + statementScansOUTAndIN + ") scansOUTANDIN, \r\n")
							.append("\n (" + statementScansOUTPool + ") scansOUTPOOL, \r\n")
							.append("\n (" + statementPOOLScansIn + ") statementPOOLScansIn, \r\n")
							.append("\n 0 scansOUT_OTHER_DEP \r\n")
							.append("   FROM V_DLVDISTRIBDEPART \n");
				// the WHERE clause is only generated when a distribution point or a delivery point is given
				sqlStatement.append((distributionPointID <= 0 && deliveryPointID <= 0) ? " " : " where ")
									 .append(distributionPointID > 0 ? " DISTRIBUTIONPOINT_ID = ? \n" : " ")
									 .append(distributionPointID > 0 && deliveryPointID > 0 ? " and " : " ")
									 .append(deliveryPointID > 0 ? " DELIVERYPOINT_ID = ? \n" : " ");
				stmt = con.prepareStatement(sqlStatement.toString());
				index = 1;
				// Placeholders bind strictly in text order: the customers of the two view
				// branches, the packing-note view, the product view, the values of each embedded
				// subquery in the order appended, and last the optional distribution and delivery
				// point. A placeholder added to any helper fragment shifts every later value.
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, statusPackingNoteInProgress);				
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setLong(index++, customerID);	
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 5);
				if (ssNODELIVERYOFREJECTS == 1) 
					stmt.setInt(index++, 3);
				
				if (!hasInternalCalc) {
					if(processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else 
						stmt.setLong(index++, processingPlantID);
				}
				else {
					if(internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else 
						stmt.setLong(index++, internalPlantID);
				}
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);

				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, 
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				
				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID,
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID,
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 7);
				stmt.setInt(index++, 5);
				if (!hasInternalCalc) {
					if(processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else 
						stmt.setLong(index++, processingPlantID);
				}
				else {
					if(internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else 
						stmt.setLong(index++, internalPlantID);
				}

				// Distribution point comes before delivery point, as the where clause appends
				// them. Example: with both given the text reads "where DISTRIBUTIONPOINT_ID = ?
				// and DELIVERYPOINT_ID = ?".
				if (distributionPointID > 0)
					stmt.setLong(index++, distributionPointID);
				if (deliveryPointID > 0)
					stmt.setLong(index++, deliveryPointID);
			}else {
				String sqlStatement = " SELECT DELP.DELIVERYPOINT_ID, DIP.DISTRIBUTIONPOINT_ID, DEP.DEPARTMENT_ID, \n" +
									"        DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DIP.DISTRIBUTIONPOINTNUMBER, \n" +
									"        DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION  , \n" +
									"  (" + statementCountsIn + ") countsIN \n" +
									" , \n" +
									"  (" + statementCountsOut + ") countsOUT \n" +
									" , \n" +
									"  (" + statementScansOUT + ") scansOUT \n" +
									" , \n" +
									"  (" + statementScansOUTAndIN + ") scansOUTANDIN \n" +
									" , \n" +
									"  (" + statementScansOUTPool + ") scansOUTPOOL \n" +
									" , \n" +
									"  (" + statementPOOLScansIn + ") statementPOOLScansIn \n" +
									" , \n" +
									"  (" + statementOtherDepartment + ") scansOUT_OTHER_DEP \n" + 
									" FROM DEPARTMENT DEP, DELIVERYPOINT DELP, \n" + 
									" (select * from DISTRIBUTIONPOINT iDIP where  iDIP.DEPARTMENT_ID=2937) DIP \n" + 
									" WHERE DEP.CUSTOMER_ID = ? \n" +
									" AND DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n" +
									"       AND DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID  \n" +
									"       AND DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n" +
									(distributionPointID > 0 ? " AND DIP.DISTRIBUTIONPOINT_ID = ? \n" : " ") +
									(deliveryPointID > 0 ? " AND DIP.DELIVERYPOINT_ID = ? \n" : " ");
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 5);
				if (ssNODELIVERYOFREJECTS == 1) 
					stmt.setInt(index++, 3);				
				if (hasInternalCalc) {
					stmt.setLong(index++, processingBusinessUnitID);
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if(processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else 
						stmt.setLong(index++, processingPlantID);
				}
				else {
					if(internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else 
						stmt.setLong(index++, internalPlantID);
				}
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc) 
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, 
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, 
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, 
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 7);
				stmt.setInt(index++, 5);
				
				if (hasInternalCalc) {
					stmt.setLong(index++, processingBusinessUnitID);
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if(processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else 
						stmt.setLong(index++, processingPlantID);
				}
				else {
					if(internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else 
						stmt.setLong(index++, internalPlantID);
				}
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, dateOfNextDelivery);

				index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, 
						processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				stmt.setLong(index++, customerID);
				if (distributionPointID > 0)
					stmt.setLong(index++, distributionPointID);
				if (deliveryPointID > 0)
					stmt.setLong(index++, deliveryPointID);
			}
			
			// Rows of the main query are mapped first. Scans in come from the second query and are
			// merged afterwards.
			rs = stmt.executeQuery();
			ScanAndCount scanAndCount = null;
			Customer cust = new Customer(customerID);
			nextDeliveryDatePerDeliveryPoint = new HashMap<Long,DTORouteDeliveryDateInfo>(); 
			DTORouteDeliveryDateInfo dto = null;
			ArrayList scansAndCountsPerCustomerOtherDep = null;
			DistributionPoint distributionPoint = null;
			long countsIn = 0;
			long countsOut = 0;
			long scansOut = 0;
			long scansOutAndIn = 0;
			long scansOutOtherDep = 0;
			long scansOutPool = 0;
			long poolScansIn = 0;
			// getFetchSize only sizes the initial capacity, and the list grows as needed.
			al = new ArrayList(rs.getFetchSize());
			index = 1;
			while (rs.next()) {
				// index restarts for each row, and the first column, ln, is read and discarded.
				index = 1;
				// skip the ln column
				rs.getInt(index++);
				
				distributionPoint = new DistributionPoint();
				distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				distributionPoint.setID(rs.getLong(index++));
				distributionPoint.setDepartment(new Department(rs.getLong(index++)));
				distributionPoint.getDepartment().setNumber(rs.getLong(index++));
				distributionPoint.getDepartment().setDescription(rs.getString(index++));
				distributionPoint.setDistributionPointNumber(rs.getLong(index++));
				distributionPoint.setDescription(rs.getString(index++));
				distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
				distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
				countsIn = rs.getLong(index++);
				countsOut = rs.getLong(index++);
				scansOut = rs.getLong(index++);
				scansOutAndIn = rs.getLong(index++);
				scansOutPool = rs.getLong(index++);
				poolScansIn = rs.getLong(index++);

				distributionPoint.getDepartment().setCustomer(cust);

				// dDate starts as the requested date and is replaced by the route's delivery date
				// for this delivery point when one is found.
				Date dDate = dateOfNextDelivery;
				dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
				if(dto == null) {
					// Errors from contractService are swallowed and leave dto null. The null is
					// stored in the map for the delivery point as well.
					try {
						dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());  					  
					}catch(ServerArchipelException e) {
						// without route information the date of next delivery is used
					}				
					nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
				}
				dDate = dto == null ? dateOfNextDelivery : dto.getDeliveryDate();		
				// Scans in are scans out minus out-and-in minus pool scans out, clamped at 0, plus
				// pool scans in. Example: scansOut 10, scansOutAndIn 6 and scansOutPool 1 give 3;
				// with poolScansIn 2 that becomes 5, and the ScanAndCount gets 6 + 5 = 11 as scans
				// in and 10 as scans out.
				long scansIN = scansOut - scansOutAndIn - scansOutPool;
				if (scansIN < 0) scansIN = 0;
				scansIN += poolScansIn;
					scanAndCount = new ScanAndCount(distributionPoint, countsIn, countsOut, scansOutAndIn + scansIN,
						scansOut, dDate, dto);
				
				// The stop is looked up for the customer on dDate at this delivery point. When one
				// is found, its customer is replaced by a fresh one loaded through pdCustomer.
				Stop stop = pdStop.getStopForCustomerForDate(customerID, dDate,false, distributionPoint.getDeliveryPoint().getID(), -1);
				if (stop != null) {
					stop.setCustomer(new Customer(customerID));
					pdCustomer.loadInfo(stop.getCustomer());
				}
				scanAndCount.setStop(stop);
				// An entry equal to the new ScanAndCount, by its equals, is removed first, so the
				// latest row replaces it.
				if(al.contains(scanAndCount))
					al.remove(scanAndCount);
				 al.add(scanAndCount);
				
				// Read after the object is stored. In the inline query this column is the literal
				// 0, so the other-department lookup runs only when the plain query supplies a
				// positive value.
				scansOutOtherDep = rs.getLong(index++);			
				if(scansOutOtherDep > 0){
					scansAndCountsPerCustomerOtherDep = getScansAndCountsPerCustomerOtherDep(customerID, dateOfNextDelivery, distributionPoint.getDeliveryPoint().getID(),
													distributionPoint.getID(), statusPackingNoteInProgress, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID,
													processingPlantID, processingBusinessUnitID, internalPlantID, internalBusinessUnitID,
													nextDeliveryDatePerDeliveryPoint);
					if ( scansAndCountsPerCustomerOtherDep != null && !scansAndCountsPerCustomerOtherDep.isEmpty() ){
						ScanAndCount scOther;
						// Other-department rows are appended only if no equal entry is present
						// yet.
						for (Object o1:scansAndCountsPerCustomerOtherDep) {
							scOther =(ScanAndCount)o1;
							if(!al.contains(scOther)){
								al.add(scOther);
							}
								
						}
					}						
				}
			}
			// Closes the main query before the scans-in query reuses rs and stmt.
			DbUtils.close(rs, stmt);
			
			// ScansINs
			long scansIn = 0;
			// The bind order mirrors getSqlScansIn(true, ...): customer, business unit(s), stay
			// type 1, in-circulation and assigned status, late stay, the LSTCUSTOM triple, planned
			// date, minimum inscan date, optional customer and weekday, the three flag dates, and
			// the optional delivery point.
			stmt = con.prepareStatement(statementScansIN);
			index = 1;
			stmt.setLong(index++, customerID);
			if (hasInternalCalc) {
				stmt.setLong(index++, processingBusinessUnitID);
				stmt.setLong(index++, internalBusinessUnitID);
			}
			else
				stmt.setLong(index++, processingBusinessUnitID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getStatusInCirculationID());
			stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
			stmt.setLong(index++, getStayLateID());
			if(hasLSTCustom) {
				stmt.setLong(index++, getStayInStockroomID());
				stmt.setLong(index++, getStatusInCirculationID());
				stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
			}
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, minimumInscanDate);
			if(checkOnCustomerDeliveryScheme) {
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, dayNo);
			}
						
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);		
			if(deliveryPointID > 0)
				stmt.setLong(index++, deliveryPointID);
			
			rs = stmt.executeQuery();
			// Columns here start with the distribution point, unlike the main query, which starts
			// with ln and the delivery point.
			while (rs.next()) {
				index = 1;
				distributionPoint = new DistributionPoint();

				distributionPoint.setID(rs.getLong(index++));
				distributionPoint.setDistributionPointNumber(rs.getLong(index++));
				distributionPoint.setDescription(rs.getString(index++));
				distributionPoint.setDepartment(new Department(rs.getLong(index++)));
				distributionPoint.getDepartment().setNumber(rs.getLong(index++));
				distributionPoint.getDepartment().setDescription(rs.getString(index++));
				distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
				distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
				scansIn = rs.getLong(index++); 

				distributionPoint.getDepartment().setCustomer(cust);

				Date dDate = dateOfNextDelivery;
				dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
				if(dto == null) {
					try {
						dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());  					  
					}catch(ServerArchipelException e) {
						// without route information the date of next delivery is used
					}				
					nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
				}
				dDate = dto == null ? dateOfNextDelivery : dto.getDeliveryDate();
				scanAndCount = new ScanAndCount(distributionPoint, 0, 0, scansIn, 0, dDate, dto);

				// An equal entry from the main query is removed and its four counters are added
				// into the new object, which then goes to the end of the list. Example: a main row
				// with countsIN 4 and scansIN 3, plus 5 scans in here, ends with countsIN 4 and
				// scansIN 8.
				int idx = al.indexOf(scanAndCount);
				if (idx >= 0) {
					ScanAndCount sc2 = (ScanAndCount) al.get(idx);
					al.remove(sc2);
					scanAndCount.setCountsIN(sc2.getCountsIN() + scanAndCount.getCountsIN());
					scanAndCount.setCountsOUT(sc2.getCountsOUT() + scanAndCount.getCountsOUT());
					scanAndCount.setScansIN(sc2.getScansIN() + scanAndCount.getScansIN());
					scanAndCount.setScansOUT(sc2.getScansOUT() + scanAndCount.getScansOUT());
				}
				
				Stop stop = pdStop.getStopForCustomerForDate(customerID, dDate, false, distributionPoint.getDeliveryPoint().getID(), -1);
				if (stop != null) {
					stop.setCustomer(new Customer(customerID));
					pdCustomer.loadInfo(stop.getCustomer());
				}
				scanAndCount.setStop(stop);
				al.add(scanAndCount);
			}

			
		} catch (SQLException e) {
			// A handled SQLException makes the result null rather than a shorter list.
			al = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds ScanAndCount rows for scans at the given delivery point that belong to distribution
	 * points other than distributionPointID, grouped per distribution point. Counts in, counts out
	 * and plain scans in are selected as 0. Scans out and scans out-and-in come from the helper
	 * subqueries. Delivery dates come from the shared per-delivery-point map, which this method
	 * also fills.
	 */
	private ArrayList getScansAndCountsPerCustomerOtherDep(long customerID, Date dateOfNextDelivery, long deliveryPointID, long distributionPointID,
	            long statusPackingNoteInProgress, boolean hasInternalCalc, long processingPlantDepartmentID, long internalPlantDepartmentID,
	            long processingPlantID, long processingBusinessUnitID, long internalPlantID, long internalBusinessUnitID, 
	            HashMap<Long, DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint) throws ServerArchipelException {
				
    // noCase is passed to the helpers as the plant-department selection. It is 0 unless case 4
    // applies.
    int noCase = 0;
    
		// case 4: internal calculation with an internal plant but without an internal plant department
		if (hasInternalCalc && internalPlantID != -1 && internalPlantDepartmentID == -1) {
			noCase = 4;
		}	
		
		ArrayList dipList = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
    try {
    	
    	  // Same helper as the main method, without inline views, because this query refers to the
    	  // tables directly.
    	  String sqlScansOut = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, noCase, false, false);
		  
    	String statementScansOUTAndIN = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, noCase, true, false);
    	  
      String sqlStatement =" SELECT DELP.DELIVERYPOINT_ID, \n" + 
			"        DIP.DISTRIBUTIONPOINT_ID, \n" + 
			"        DEP.DEPARTMENT_ID, \n" + 
			"        DEP.DEPARTMENTNUMBER, \n" + 
			"        DEP.DESCRIPTION, \n" + 
			"        DIP.DISTRIBUTIONPOINTNUMBER, \n" + 
			"        DIP.DESCRIPTION, \n" + 
			"        DELP.CODE, \n" + 
			"        DELP.DESCRIPTION, \n" +	
			"        0 as countsIN, \n" + // countsIN not needed here
		    "        0 as countsOUT, \n" + // countsOUT not needed here !
			"        0 as scansIN, \n" +
		    " ( " + sqlScansOut + " ) scansOUT , \n" +
	        " ( " + statementScansOUTAndIN + " ) scansOUTANDIN" +
		    " FROM DELIVERYSCAN, \n" +
		    "      department        dep, \n" + 
			"      distributionpoint dip, \n" +
			"      deliverypoint     delp \n" +
			" WHERE ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n" +
			"         (select 0 from dual \n" + 
			"          UNION ALL \n" + 
			"         SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" + 
			"               AND PN2.ORIGIN = 2 \n" +
			"               AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.Distributionpoint_Link_Id \n" + 
			"               AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.deliverypoint_link_id \n" + 
			"               AND PN2.DELIVERYDATE = ?) \n" +
			"       ) \n" + 
			"       and dep.department_id = dip.department_id \n" + 	  			
			"       and dip.distributionpoint_id = DELIVERYSCAN.Distributionpoint_Link_Id \n" +
			"       and deliveryscan.deliverypoint_link_id = delp.deliverypoint_id \n" +
			"       AND deliveryscan.deliverypoint_link_id = ? \n" +
			"       and DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID <> ? \n" +  
			"       AND DELIVERYSCAN.BUSINESSUNIT_ID = ? \n";   
			
			if (hasInternalCalc) {
				sqlStatement += "       AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ? \n";
			}
			
			sqlStatement += PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, noCase);
			
			sqlStatement += " group by DELP.DELIVERYPOINT_ID,\n" + 
							"          DIP.DISTRIBUTIONPOINT_ID,\n" +								
							"          DEP.DEPARTMENT_ID,\n" + 
							"          DEP.CUSTOMER_ID,\n" + 
							"          DEP.DEPARTMENTNUMBER,\n" + 
							"          DEP.DESCRIPTION,\n" + 
							"          DIP.DISTRIBUTIONPOINTNUMBER,\n" + 
							"          DIP.DESCRIPTION,\n" + 
							"          DELP.CODE,\n" + 
							"          DELP.DESCRIPTION";			
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Values bind in text order: the scansOUT subquery, the scansOUTANDIN subquery, then
			// the main where clause with its plant-department filter. The existing labels below
			// mark these three groups.
			int index = 1;
			
			// scansOUT
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, noCase, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, processingBusinessUnitID);
			if (hasInternalCalc) {stmt.setLong(index++, internalBusinessUnitID);}
			
			// scansOUTANDIN
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setDate(index++, dateOfNextDelivery);
			index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, noCase, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, processingBusinessUnitID);
			if (hasInternalCalc) {stmt.setLong(index++, internalBusinessUnitID);}
			
			// main sql statement
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setDate(index++, dateOfNextDelivery);
			// The delivery point must match and the distribution point must differ.
			stmt.setLong(index++, deliveryPointID); 
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, processingBusinessUnitID);
			if (hasInternalCalc) {stmt.setLong(index++, internalBusinessUnitID);}
			index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, noCase, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
			
			DTORouteDeliveryDateInfo dto = null;
			DistributionPoint distributionPoint = null;
			ScanAndCount scanAndCount = null;
			long countsIn = 0;
			long countsOut = 0;
			long scansIn = 0;
			long scansOut = 0;
			long scansOutAndIn = 0;
		 
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
	         distributionPoint = new DistributionPoint();
	         distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
	         distributionPoint.setID(rs.getLong(index++));
	         distributionPoint.setDepartment(new Department(rs.getLong(index++)));
	         distributionPoint.getDepartment().setNumber(rs.getLong(index++));
	         distributionPoint.getDepartment().setDescription(rs.getString(index++));
	         distributionPoint.setDistributionPointNumber(rs.getLong(index++));
	         distributionPoint.setDescription(rs.getString(index++));
	         distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
	         distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
	         distributionPoint.getDepartment().setCustomer(new Customer(customerID));
	         countsIn                    = rs.getLong(index++);
	         countsOut                   = rs.getLong(index++);       
	         scansIn                     = rs.getLong(index++);
	         scansOut                    = rs.getLong(index++);
	         scansOutAndIn               = rs.getLong(index++);

	         // Deliver at a date = a date where a route stops at a distributionpoint !!!
	         Date dDate =  dateOfNextDelivery;
	         dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
	         if (dto == null) {
	        	 try {
	        	   dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());
	        	 } catch (ServerArchipelException sae) {
	        	 	  // just ignore !
	          }
	         nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
	         }
	         
	         // Falls back to the requested date when no route information was found.
	         dDate = (dto == null) ? dateOfNextDelivery : dto.getDeliveryDate();
	
		       // Scans in here are scansIn, which the select fixes at 0, plus scans out-and-in.
		       scanAndCount = new ScanAndCount(distributionPoint
	                                      , countsIn
	                                      , countsOut
	                                      , (scansIn + scansOutAndIn)
	                                      , scansOut
	                                      , dDate
	                                      , dto
	                                      );
		   dipList.add(scanAndCount);
		 }  
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    
    return dipList;
		
   }
   
   /**
    * Lists the route controls of a plant on a driving date with route, depot, driver and truck
    * data. The driver name is that of the employee whose number equals the route control's
    * drivernumber in the same plant or with WORKSPOT 1, else the route's driver. The truck code is
    * the route control's truck in the plant, else the route's truck. Any exception makes the
    * result null.
    */
   public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(SelectionCriteria conditions) throws ServerArchipelException {
      Connection                con          = Transaction.getConnection();
      PreparedStatement         stmt         = null; 
      ResultSet                 rs           = null;
      ArrayList<DTOScansAndCountsPerRouteDate> al    = null;
      long                      plantId      = -1; 
      Date                      routeDate    = null;
      
      // Without conditions the date stays null and the plant -1. A null date equals nothing in
      // SQL, so no rows come back.
      if (conditions != null) {
     	 SelectionCriteria.ConditionObject co = null;
        // parameters 
        co = conditions.getConditionForField("ROUTE_DATE");
        if (co != null) {
           routeDate = (Date)co.getValue();
        }
        co = conditions.getConditionForField("PROCESSING_PLANT_ID");
        if (co != null) {
        	plantId = ((Long) co.getValue()).longValue();
        }
     }
    
     try {
        String sqlStatement           = "SELECT rc.routecontrol_id, rc.packingstatus, rc.soilcountstatus, rc.drivingdate, rc.originaldrivingdate, rc.packingdeadline \n" + 
                                        "       , rc.route_id, r.routenumber, r.description \n" +
                                        "       , d.code \n" + 
                                        "       , COALESCE((SELECT e2.name FROM employee e2 WHERE e2.employeenumber = rc.drivernumber  AND ( e2.plant_id = rc.plant_id OR e2.WORKSPOT = 1 )), e.name) \n" +
                                        "       , COALESCE((SELECT t2.code FROM truck t2 WHERE t2.code = rc.truckcode AND t2.plant_id = rc.plant_id), t.code) \n" + 
                                        "FROM routecontrol rc \n" + 
                                        "     , route r LEFT OUTER JOIN employee e ON r.driver_id = e.employee_id \n" + 
                                        "               LEFT OUTER JOIN depot d ON r.depot_id = d.depot_id \n" + 
                                        "               LEFT OUTER JOIN truck t ON r.truck_id = t.truck_id \n" + 
                                        "WHERE rc.route_id = r.route_id \n" + 
                                        "      AND rc.drivingdate = ? \n" + 
                                        "      AND rc.plant_id = ? ";
       
       stmt = con.prepareStatement(sqlStatement);
       int idx = 1;
       stmt.setDate(idx++, routeDate);
       stmt.setLong(idx++, plantId);
       
       rs = stmt.executeQuery();
       DTOScansAndCountsPerRouteDate dto = null;
       // getFetchSize only sizes the initial capacity.
       al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());
       while(rs.next()) {
          idx = 1;
          // routecontrol variables
          dto = new DTOScansAndCountsPerRouteDate(rs.getLong(idx++));
          dto.setPackingStatus(rs.getInt(idx++));
          dto.setSoilCountStatus(rs.getInt(idx++));
          dto.setDrivingDate(rs.getDate(idx++));
          dto.setOriginalDrivingDate(rs.getDate(idx++));
          dto.setPackingDeadline(rs.getTime(idx++));
          //route variables
          dto.setRouteId(rs.getLong(idx++));
          dto.setRouteNumber(rs.getLong(idx++));
          dto.setRouteDescription(rs.getString(idx++));
          // depot variables
          dto.setDepotCode(rs.getString(idx++));
          // driver variables
          dto.setDriverName(rs.getString(idx++));
          // truck variables
          dto.setTruckCode(rs.getString(idx++));
               
          al.add(dto);
       }
     }
     catch(Exception e) {
    	al = null;
       ExceptionHandlerServer.handle(e);
     }
     finally {
       DbUtils.close(rs, stmt);
     }
     return al;   
   }

	/**
	 * Aggregates counts and scans per route control for the given route-control IDs on ROUTE_DATE.
	 * Every figure is a sum of per-stop scalar subqueries grouped by route control. Returns an
	 * empty list for no IDs and null after any handled exception.
	 */
	public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(
			long routeControlIDs[], SelectionCriteria conditions)
			throws ServerArchipelException {

		// With no IDs there is no IN list to build, so nothing is queried.
		if (routeControlIDs == null || routeControlIDs.length == 0) {
			return Collections.emptyList();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		ArrayList<DTOScansAndCountsPerRouteDate> al = null;
		DTOScansAndCountsPerRouteDate dto = null;
		boolean hasLSTCustom = systemSettingsAndModulesMgr
				.hasModule(ABSModules.LSTCUSTOM);
		boolean hasInternalCalc = systemSettingsAndModulesMgr
				.hasModule(ABSModules.INTERNALCALC);

		int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
		int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
		int deliveryDateDetermination = getIntValueForSystemSetting("DELIVERYDETERMINATION");
		int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");

		long statusPackingNoteInProgress = -1L;

		try {
			statusPackingNoteInProgress = this.appServerCache.getStatusID(
					"PN", "20", ServerSessionMgr.getCurrentSession()
							.getLocale());
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1,
					"Error reading status in progress!");
		}

		// if skipdepositingstockitems=1 then skip StockIn Counts for deposit
		// items, otherwise don't.
		boolean skipDepositStockItems = (depositStockInCc == 1 ? true : false);
		boolean checkOnCustomerDeliveryScheme = (deliveryDateDetermination == 1 ? false
				: true);

		Date routeDate = null;
		long processingPlantID = -1L, processingBusinessUnitID = -1L, processingPlantDepartmentID = -1L;
		long internalPlantID = -1L, internalBusinessUnitID = -1L, internalPlantDepartmentID = -1L;
		int plantDepartmentSelection = 0; // 0=none,
											// 1=processingPlantDepartment,
											// 2=internalPlantDepartment,
											// 3=baseConditionsForPD;

		/**
		 * this section analyzes the selection conditions.
		 */
		if (conditions != null) {
			SelectionCriteria.ConditionObject co = null;
			co = conditions.getConditionForField("ROUTE_DATE");
			if (co != null)
				routeDate = (Date) (co.getValue());

			co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
			if (co != null)
				processingBusinessUnitID = ((Long) (co.getValue())).longValue();

			co = conditions.getConditionForField("PROCESSING_PLANT_ID");
			if (co != null)
				processingPlantID = ((Long) (co.getValue())).longValue();

			co = conditions
					.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
			if (co != null)
				processingPlantDepartmentID = ((Long) (co.getValue()))
						.longValue();

			if (hasInternalCalc) {
				co = conditions.getConditionForField("INTERNAL_PLANT_ID");
				if (co != null)
					internalPlantID = ((Long) (co.getValue())).longValue();

				co = conditions
						.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
				if (co != null)
					internalBusinessUnitID = ((Long) (co.getValue()))
							.longValue();

				co = conditions
						.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
				if (co != null)
					internalPlantDepartmentID = ((Long) (co.getValue()))
							.longValue();

				// Selection 4 means an internal plant without an internal plant department.
				plantDepartmentSelection = (internalPlantID != -1L
						&& (internalPlantDepartmentID == -1L) ? 4
						: plantDepartmentSelection);
			}
		}

		StringBuffer sqlStatementForViews = new StringBuffer("");

		// Always true, so the WITH form built from viewRoutDt1_StopCustomer through
		// view6_stopAndRouteStop is used.
		boolean useInLineViewsForRouteDate = true;// set this flag according to
													// information available

		java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
		java.sql.Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today,
				(-maxCompletenessDays));
		// dayNo only feeds the CUSTOMERDELIVERYDAY filter of the scans-in subquery.
		int dayNo = ABSDateUtils.getABSDayOfWeek(routeDate);
		String sqlStatement = null;
		
		try {
			/**
			 * preparations for statement for COUNTS IN - ROUTE DATE
			 */
			String statementCountsIn = PDUniqueItemHelper.getSqlCountsIn(false,
					hasInternalCalc, processingPlantDepartmentID,
					internalPlantDepartmentID, "CUSTOMER", false,
					useInLineViewsForRouteDate, ssNODELIVERYOFREJECTS);
			
			
			/**
			 * preparations for statement for COUNTS OUT - ROUTE DATE
			 */
			String statementCountsOut = PDUniqueItemHelper.getSqlCountsOut(
					false, hasInternalCalc, "CUSTOMER",
					useInLineViewsForRouteDate);
			
			
			/**
			 * preparations for statement for SCANS OUT - ROUTE DATE
			 */
			String statementScansOUT = PDUniqueItemHelper.getSqlScansOut(false,
					hasInternalCalc, processingPlantDepartmentID,
					internalPlantDepartmentID, plantDepartmentSelection, false,
					useInLineViewsForRouteDate);

			/**
			 * preparations for statement for SCANS IN and OUT for same customer
			 * - ROUTE DATE
			 */
			String statementScansOutAndIn = PDUniqueItemHelper.getSqlScansOut(
					false, hasInternalCalc, processingPlantDepartmentID,
					internalPlantDepartmentID, plantDepartmentSelection, true,
					useInLineViewsForRouteDate);

			/**
			 * preparations for statement for SCANS IN (only for IN)- ROUTE DATE
			 */
			String statementScansIN = getSqlScansIn(false, hasInternalCalc,
					skipDepositStockItems, -1L, checkOnCustomerDeliveryScheme,
					useInLineViewsForRouteDate);

			/**
			 * preparations for statement for view for POOL SCANS IN (only for
			 * IN)- ROUTE DATE
			 */
			String statementPOOLScansIn = PDUniqueItemHelper.getSqlCountsIn(
					false, hasInternalCalc, processingPlantDepartmentID,
					internalPlantDepartmentID, "CUSTOMER", true,
					useInLineViewsForRouteDate, ssNODELIVERYOFREJECTS);

			/********************************************************************
			 * Define output columns and prepare statements for first part
			 * query.........
			 ********************************************************************/
			

			if (useInLineViewsForRouteDate) {
				/**
				 * routecontrol view for route date
				 */
				String sqlInlineViewRouteDateGeneral = "WITH viewRoutDt1_StopCustomer AS \n (select /*+index(routestop XPKROUTESTOP)*/  \n"
						+ "   STOP.STOP_ID          AS STOP_ID, \n"
						+ "   STOP.ROUTECONTROL_ID  AS ROUTECONTROL_ID, \n"
						+ "   STOP.CUSTOMER_LINK_ID AS CUSTOMER_LINK_ID, \n"
						+ "   STOP.DELIVERYPOINT_ID AS DELIVERYPOINT_ID, \n"
						+ "   STOP.STATUS           AS STATUS, \n"
						+ "   CUSTOMER.CUSTOMER_ID  AS CUSTOMER_ID \n"
						+ "    FROM STOP \n"
						+ "    LEFT OUTER JOIN DELIVERYPOINT \n"
						+ "      ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID \n"
						+ "    LEFT OUTER JOIN ROUTESTOP \n"
						+ "      ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID \n"
						+ "    JOIN CUSTOMER \n"
						+ "      ON CUSTOMER.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID \n"
						+ " WHERE "
						+ PDUniqueItem.prepareConditionsForSqlInSplitted(
								"STOP.ROUTECONTROL_ID", routeControlIDs.length)
						+ ") ";

				/**
				 * CustomerActivities view for route date
				 */
				String sqlInlineViewsCustomerActivities = " view3_CustomerActivities AS \n"
						+ " (SELECT ca.customer_id, p.product_id, \n"
						+ "  ca.processbusinessunit_id, ca.internalprocessingbu_id \n"
						+ "    FROM customeractivities       ca, \n"
						+ "         productgroup             pg, \n"
						+ "         product                  p, \n"
						+ "         viewRoutDt1_StopCustomer view1 \n"
						+ "   WHERE ca.activity_id = pg.activity_id \n"
						+ "     AND pg.productgroup_id = p.productgroup_id \n"
						+ "     AND ca.processbusinessunit_id = ? \n"
						+ "     AND ca.customer_id =view1.CUSTOMER_ID) ";

				/**
				 * Packing Note view for route date
				 */
				String sqlInlineViewPackingNote = " view4_packingnote AS \n"
						+ " (SELECT PN2.PACKINGNOTE_ID, \n"
						+ "         PN2.STOP_ID, \n"
						+ "         PN2.DISTRIBUTIONPOINT_ID, \n"
						+ "         PN2.DELIVERYPOINT_ID, \n"
						+ "         PN2.DELIVERYDATE \n"
						+ "    FROM PACKINGNOTE PN2, viewRoutDt1_StopCustomer view1\r\n"
						+ "   WHERE PN2.STATUS_ID = ? \n"
						+ "     AND PN2.ORIGIN = 2 \n"
						+ "     AND PN2.STOP_ID = view1.STOP_ID ) ";

				/**
				 * Stop view for route date
				 */
				String sqlInlineViewStop = "view5_stop AS\r\n"
						+ " (select s2.deliverypoint_id,\r\n"
						+ "         s2.stop_id,\r\n"
						+ "         s2.routestop_id,\r\n"
						+ "         s2.customer_link_id,\r\n"
						+ "         s2.routecontrol_id\r\n"
						+ "    FROM STOP s2, viewRoutDt1_StopCustomer view1\r\n"
						+ "   where s2.routecontrol_id = view1.ROUTECONTROL_ID\r\n"
						+ "     AND s2.customer_link_id = view1.Customer_Link_Id) ";

				/**
				 * Stop and Routestop join view for route date
				 */
				String sqlInlineViewStopAndRoutestop = " view6_stopAndRouteStop AS\r\n"
						+ " (SELECT s2.deliverypoint_id,\r\n"
						+ "         rs2.routestop_id,\r\n"
						+ "         s2.customer_link_id,\r\n"
						+ "         s2.routecontrol_id\r\n"
						+ "    FROM view5_stop s2, routestop rs2\r\n"
						+ "   where s2.routestop_id = rs2.routestop_id)";

				// Construct WITH statement for all views - routedate
				sqlStatementForViews.append(sqlInlineViewRouteDateGeneral)
						.append(", \n").append(sqlInlineViewsCustomerActivities)
						.append(", \n").append(sqlInlineViewPackingNote)
						.append(", \n").append(sqlInlineViewStop).append(", \n")
						.append(sqlInlineViewStopAndRoutestop).append(" \n");

				// main statement
				sqlStatementForViews.append(
						"select view1.ROUTECONTROL_ID, \n")
						// counts in all
						.append("       sum(("
								+ statementCountsIn
								+ ") ) countsIN  , \n ")
						// counts out
						.append(" SUM((" + statementCountsOut + ") ) countsOUT  , \n ")
						// scans out
						.append(" SUM( ("
								+ statementScansOUT
								+ ") ) scansOUT  , \n ")
						// scans IN and scans Out for same customer
						.append(" ( \n   SUM( ("
								+ statementScansOutAndIn
								+ ") )  ) scansINAndOut, \n ")
						.append(" (  SUM( ("
								+ statementScansIN
								+ ") )  ) scansIN, \n")
						// in pool
						.append(" SUM( ("
								+ statementPOOLScansIn
								+ ") ) poolScansIn \n")
						.append("  from viewRoutDt1_StopCustomer view1 \n")
						.append("  GROUP BY view1.ROUTECONTROL_ID \n");

			} else {
				// single statement without inline views, grouped by route control
				sqlStatement = " select /*+index(routestop XPKROUTESTOP)*/\n"
						+ "  STOP.ROUTECONTROL_ID  , \n"
						// counts in all
						+ "  SUM( ("
								+ statementCountsIn
								+ ") ) countsIN \n"
								+ " , \n"
								// counts out
						+ "  SUM( ("
								+ statementCountsOut
								+ ") ) countsOUT \n"
								+ " , \n"
								// scans out
						+ "  SUM( ("
								+ statementScansOUT
								+ ") ) scansOUT \n"
								+ " , \n"
								// scans IN and scans Out for same customer
						+ "  ( \n   SUM( ("
								+ statementScansOutAndIn
								+ ") ) \n )"
								+ " scansINAndOut, \n  (  SUM((" + statementScansIN
								+ ") ) \n ) scansIN, \n"
								// in pool
								+ " SUM( ("
								+ statementPOOLScansIn
								+ ") ) poolScansIn \n"
								+ "FROM STOP LEFT OUTER JOIN DELIVERYPOINT ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID "
								+ "         LEFT OUTER JOIN ROUTESTOP "
								+ " ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID \n"
								+ "      JOIN CUSTOMER\n"
								+ "    ON CUSTOMER.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID \n"
								+ "WHERE  \n "

						+ // routecontrols
								PDUniqueItem.prepareConditionsForSqlInSplitted(
										"STOP.ROUTECONTROL_ID",
										routeControlIDs.length) + " \n"

						+ "GROUP BY STOP.ROUTECONTROL_ID";
			}
			sqlStatement = useInLineViewsForRouteDate ? sqlStatementForViews
					.toString() : sqlStatement;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// bind route control ids for in clause
			if (useInLineViewsForRouteDate) {
				// bind route control ids for in clause
				for (int i = 0; i < routeControlIDs.length; i++) {
					// One value per route control for the IN list from
					// prepareConditionsForSqlInSplitted. The view that uses it is the first text
					// in the WITH form, so the IDs are the first values.
					stmt.setLong(index++, routeControlIDs[i]);
				}
				// bind processing business unit for customer activities view
				stmt.setLong(index++, processingBusinessUnitID);

				// In-progress packing-note status for view4_packingnote. The values after it
				// belong to the helper-built subqueries in select-list order.
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, routeDate);

				stmt.setInt(index++, 1);

				stmt.setInt(index++, 5);
				if (ssNODELIVERYOFREJECTS == 1)
					stmt.setInt(index++, 3);

				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else
						stmt.setLong(index++, processingPlantID);
				} else {
					if (internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else
						stmt.setLong(index++, internalPlantID);
				}

				// bind values for scan date check in sql statement
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);

				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				}

				// bind variables for scans out for same customer statement
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						true, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);

				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						false, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);

				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						true, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);

				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						false, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);

				// From here the scans-in subquery from getSqlScansIn(false, ...) is bound: stay
				// type 1, the two statuses, late stay and the LSTCUSTOM triple. Then come the
				// planned date and the minimum inscan date twice, because nvl(LASTINSCANDATE, ?)
				// >= ? lets a null inscan date pass.
				stmt.setInt(index++, 1);
				stmt.setLong(index++, getStatusInCirculationID());
				stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
				stmt.setLong(index++, getStayLateID());

				if (hasLSTCustom) {
					stmt.setLong(index++, getStayInStockroomID());
					stmt.setLong(index++, getStatusInCirculationID());
					stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());

				}

				// bind variables for count in
				stmt.setDate(index++, routeDate);
				// Second copy of the minimum date for the nvl comparison. Then follow the flag
				// date, the weekday, and routeDate four times for the nvl flag-date tests, so
				// wearers or employments without a flag start date pass.
				stmt.setDate(index++, minimumInscanDate);
				stmt.setDate(index++, minimumInscanDate);
				stmt.setDate(index++, routeDate);
				if (checkOnCustomerDeliveryScheme)
					stmt.setInt(index++, dayNo);

				// bind variables for scans in
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				// bind variables for scans in
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				} else {
					stmt.setLong(index++, processingBusinessUnitID);
				}
				// The remaining values belong to the pool scans-in subquery, the last one in the
				// select list.
				stmt.setDate(index++, routeDate);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 7);
				stmt.setInt(index++, 5);
				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else
						stmt.setLong(index++, processingPlantID);
				} else {
					if (internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else
						stmt.setLong(index++, internalPlantID);
				}
			} else {// ELSE: Inline Views not selected
				// Single-statement form. The subqueries come first, and the route-control IDs, in
				// the WHERE at the end, are bound last.
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, routeDate);

				stmt.setInt(index++, 1);

				stmt.setInt(index++, 5);
				if (ssNODELIVERYOFREJECTS == 1)
					stmt.setInt(index++, 3);

				if (hasInternalCalc) {
					stmt.setLong(index++, processingBusinessUnitID);
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else
						stmt.setLong(index++, processingPlantID);
				} else {
					if (internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else
						stmt.setLong(index++, internalPlantID);
				}
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, routeDate);

				stmt.setDate(index++, routeDate);

				stmt.setLong(index++, processingBusinessUnitID);

				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				}
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						true, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						false);

				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						false, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						false);

				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						true, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						false);

				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(
						false, stmt, index, statusPackingNoteInProgress,
						routeDate, processingBusinessUnitID,
						internalBusinessUnitID, plantDepartmentSelection,
						hasInternalCalc, internalPlantDepartmentID,
						processingPlantDepartmentID, processingPlantID,
						internalPlantID, ServerSessionMgr.getCurrentSession()
								.getCurrentBusinessUnit().getPlant().getID(),
						false);

				stmt.setInt(index++, 1);
				stmt.setLong(index++, getStatusInCirculationID());
				stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
				stmt.setLong(index++, getStayLateID());
				if (hasLSTCustom) 
				{
					stmt.setLong(index++, getStayInStockroomID());
					stmt.setLong(index++, getStatusInCirculationID());
					stmt.setLong(index++, pdUniqueItem.getStatusAssignedID());
				}
				// bind variables for count in
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, minimumInscanDate);
				stmt.setDate(index++, minimumInscanDate);
				stmt.setDate(index++, routeDate);
				if (checkOnCustomerDeliveryScheme)
					stmt.setInt(index++, dayNo);

				// bind variables for scans in
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				// bind variables for scans in
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				if (hasInternalCalc) {
					stmt.setLong(index++, processingBusinessUnitID);
					stmt.setLong(index++, internalBusinessUnitID);
				} else {
					stmt.setLong(index++, processingBusinessUnitID);
				}
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, routeDate);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 7);
				stmt.setInt(index++, 5);
				if (hasInternalCalc) {
					stmt.setLong(index++, processingBusinessUnitID);
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0)
						stmt.setLong(index++, processingPlantDepartmentID);
					else
						stmt.setLong(index++, processingPlantID);
				} else {
					if (internalPlantDepartmentID > 0)
						stmt.setLong(index++, internalPlantDepartmentID);
					else
						stmt.setLong(index++, internalPlantID);
				}
				// bind route control ids for in clause
				for (int i = 0; i < routeControlIDs.length; i++) {
					stmt.setLong(index++, routeControlIDs[i]);
				}
			}
		// execute sql.....
			rs = stmt.executeQuery();
			long scansOutAndIn = 0L;
			long scansIn = 0L;
			al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());

			while (rs.next()) {
				index = 1;
				dto = new DTOScansAndCountsPerRouteDate(rs.getLong(index++));
				dto.setCountsIn(rs.getLong(index++));
				dto.setCountsOut(rs.getLong(index++));
				dto.setScansOut(rs.getLong(index++));				
				// Columns 6 and 7, scans in and pool scans in, are read left to right by the two
				// getLong calls in the next statement.
				scansOutAndIn = rs.getLong(index++);				
				// add all scans IN to get the overall scans IN
				scansIn = rs.getLong(index++) + rs.getLong(index++);				
				// Overall scans in = scans in + pool scans in + scans out-and-in + the part of
				// scans out not covered by out-and-in. Example: scansOut 8, scansOutAndIn 5,
				// scansIN 4 and poolScansIn 1 give 5 + 5 + 3 = 13.
				dto.setScansIn(scansIn
						+ scansOutAndIn
						+ (dto.getScansOut() - scansOutAndIn > 0 ? (dto
								.getScansOut() - scansOutAndIn) : 0L));

				al.add(dto);
			}
		} catch (Exception e) {
			al = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
  
  /**
   * Builds ScanAndCount rows per customer product-list line (product, finishing method, size) for
   * one distribution point and delivery point on the next delivery date. Seven grouped queries run
   * in turn: counts in, counts out, scans in, pool scans in, scans out-and-in, pool scans out and
   * scans out. Each one updates the entry found by PDUniqueItemHelper.getScanAndCountWithSamePLPC
   * or adds a new one. Rows with a zero count are skipped.
   */
  public List getScansAndCountsPerDistributionPoint(SelectionCriteria conditions)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
    int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
    int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
    long statusPackingNoteInProgress = -1;
    
    try {
      statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20",
                                                                ServerSessionMgr.getCurrentSession().getLocale());
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
    }
    
    // When DEPOSITSTOCKINCC is 1, the scans-in query also excludes stay number 37.
    boolean skipDepositStockItems = (depositStockInCc == 1);
    Date minimumInscanDate =
      Date.valueOf(LocalDate.now().minusDays(maxCompletenessDays));
    
    Date dateOfNextDelivery = null;
    int dayNo = 0;
    
    // The '*' size ID lets a product-list line without a specific size stand for every size
    // definition.
    long sizeStarID = pdSizeDefinition.getSizeStarID();
    
    long customerID = -1;
    long deliveryPointID = -1;
    long distributionPointID = -1;
    long processingPlantID = -1;
    long processingBusinessUnitID = -1;
    long processingPlantDepartmentID = -1;
    long internalPlantID = -1;
    long internalBusinessUnitID = -1;
    long internalPlantDepartmentID = -1;
    
    if (conditions != null) {
      SelectionCriteria.ConditionObject co = null;
      co = conditions.getConditionForField("CUSTOMER_ID");
      if (co != null) {
        customerID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("DISTRIBUTION_POINT_ID");
      if (co != null) {
        distributionPointID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("DELIVERY_POINT_ID");
      if (co != null) {
        deliveryPointID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("NEXT_DELIVERY_DATE");
      if (co != null) {
        dateOfNextDelivery = ((Date)co.getValue());
      }
      if (dateOfNextDelivery != null) {
        dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
      }
      
      co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
      if (co != null) {
        processingBusinessUnitID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("PROCESSING_PLANT_ID");
      if (co != null) {
        processingPlantID = ((Long)co.getValue()).longValue();
      }
      
      co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
      if (co != null) {
        processingPlantDepartmentID = ((Long)co.getValue()).longValue();
      }
      
      if (hasInternalCalc) {
        co = conditions.getConditionForField("INTERNAL_PLANT_ID");
        if (co != null) {
          internalPlantID = ((Long)co.getValue()).longValue();
        }
        
        co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
        if (co != null) {
          internalBusinessUnitID = ((Long)co.getValue()).longValue();
        }
        
        co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
        if (co != null) {
          internalPlantDepartmentID = ((Long)co.getValue()).longValue();
        }
      }
    }
    int deliveryDateDetermination = -1;
    try {
      deliveryDateDetermination =
        systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
    }
    
    try {
      // Unless DELIVERYDETERMINATION is 1, scans in also need a CUSTOMERDELIVERYDAY row for the
      // weekday.
      boolean checkOnCustomerDelivery = (deliveryDateDetermination != 1);
      // getPLPCFromRS reads columns 1 to 9. Each query appends its count as column 10, and all
      // except pool scans in add PRODUCT.Uniquepoolitem as column 11.
      String sqlStatementColumns =
        "SELECT PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, \n" +
        "       PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, \n" +
        "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, \n";
      // Three language placeholders come first, one per description join, each bound with the
      // session language.
      String sqlStatementTables =
        " FROM PRODUCTLISTPERCUSTOMER PLPC \n" +
        "      , PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ? \n" +
        "      , SIZEDEFINITION LEFT OUTER JOIN SIZEDEFINITION_DESC ON  SIZEDEFINITION_DESC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and LANGUAGE_ID = ? \n" +
        "      , FINISHINGMETHOD LEFT OUTER JOIN FINISHINGMETHOD_DESC ON FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and LANGUAGE_ID = ? \n" +
        "      , ";
      // A '*' line pairs with every size definition that has no own line for the product and
      // finishing method with dateactive on or before the date. A line with a real size pairs only
      // with that size. Two merchandise types are excluded, and a line must be active on the date
      // with dateinactive strictly later.
      String sqlStatementWhere =
        " where PLPC.CUSTOMER_ID = ? \n" +
        "       and PLPC.DATEACTIVE <= ? \n" +
        "       AND PLPC.DATEINACTIVE > ? \n" +
        "       AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
        "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
        "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
        "       AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
        "       AND ( (PLPC.SIZEDEFINITION_ID = ? \n" +
        "              and \n" +
        "              not exists (select PLPC2.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC2 where \n" +
        "                          PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID AND \n" +
        "                          PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID AND \n" +
        "                          PLPC2.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND \n" +
        "                          PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND \n" +
        "                          PLPC2.DATEACTIVE <= ?) \n" +
        "             ) \n" +
        "            or \n" +
        "             (PLPC.SIZEDEFINITION_ID != ? and " +
        "PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
        "           ) \n";
      // With INTERNALCALC the line's product must belong to an activity processed by both the
      // processing and the internal business unit. These two values follow the size placeholders.
      if (hasInternalCalc) {
        sqlStatementWhere +=
            "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
            "                   FROM customeractivities ca, productgroup pg, product p \n" +
            "                   WHERE ca.customer_id = PLPC.CUSTOMER_ID \n" +
            "                         AND ca.activity_id = pg.activity_id \n" +
            "                         AND pg.productgroup_id = p.productgroup_id \n" +
            "                         AND p.product_id = PLPC.PRODUCT_ID \n" +
            "                         AND ca.processbusinessunit_id = ? \n" +
            "                         AND ca.internalprocessingbu_id = ?) \n";
        }
      // The where text ends in AND, so each query appends its own conditions directly.
      sqlStatementWhere += "       AND ";
      
      // Uniquepoolitem is grouped on because it is selected next to the count.
      String sqlStatementGroupBY =
        " GROUP BY PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION \n" +
        "          , PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION \n" +
        "          , SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, PRODUCT.Uniquepoolitem \n";
      String sqlStatementOrderBY = " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";
      
      // Counts in are positive delivery variations from the two bound origins for the distribution
      // point, with no packing note or an in-progress origin-2 one. Subtype 7 is always excluded,
      // and subtype 3 too when NODELIVERYOFREJECTS is 1.
      String sqlCountsIN =
        sqlStatementColumns +
        "SUM(DV.AMOUNT) countsIN, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYVARIATIONS DV \n" +
        sqlStatementWhere +
        " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
        "                AND PN2.DELIVERYDATE = ?) \n" +
        "         ) \n" +
        "       AND DV.DELIVERYDATE <= ? \n" +
        "       AND DV.AMOUNT > 0 \n" +
        "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n";
      if(ssNODELIVERYOFREJECTS == 1) {
        sqlCountsIN += "       AND DV.SOILCOUNTSUBTYPE <> ? \n";
      }
      sqlCountsIN += 
        "  AND DV.SOILCOUNTSUBTYPE <> ? " +
        "and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";
      // Built like sqlCountsIN; the plant department filter is added below for both
      String sqlPoolScansIN =
        sqlStatementColumns +
        " SUM(DV.AMOUNT) poolScansIN \n" +
        sqlStatementTables +
        " DELIVERYVARIATIONS DV \n" +
        sqlStatementWhere +
        " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
        "                AND PN2.DELIVERYDATE = ?) \n" +
        "         ) \n" +
        "       AND DV.DELIVERYDATE <= ? \n" +
        "       AND DV.AMOUNT > 0 \n" +
        "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND ((DV.ORIGIN = ? AND DV.SOILCOUNTSUBTYPE = ?) OR DV.ORIGIN = ?) \n";
      //hasInternalCalc is false
      if(!hasInternalCalc) {
        // Plant-department filter shared by counts in and pool scans in. Each query gets one value
        // for it, bound last.
        if(processingPlantDepartmentID > 0) {
          sqlCountsIN += 
            "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 " +
            "OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";
          sqlPoolScansIN += 
            "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 " +
            "OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";
        } else {
          sqlCountsIN += 
            " AND ( \n" +
            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
            "    OR \n" +
            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
            "     ) \n";
          sqlPoolScansIN += 
            " AND ( \n" +
            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
            "    OR \n" +
            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
            "     ) \n";
        }
      } else {//hasInternalCalc is true
        if(internalPlantDepartmentID > 0) {
          sqlCountsIN += "       AND DV.PLANTDEPARTMENT_ID = ? \n";
          sqlPoolScansIN += "       AND DV.PLANTDEPARTMENT_ID = ? \n";
        } else {
          sqlCountsIN += "       AND (? = (SELECT pd.plant_id " + 
                         "FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
          sqlPoolScansIN += "       AND (? = (SELECT pd.plant_id " + 
                            "FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
        }
      }
      sqlCountsIN += sqlStatementGroupBY + sqlStatementOrderBY;
      sqlPoolScansIN += sqlStatementGroupBY + sqlStatementOrderBY;
      
      // Counts out are clean-count quantity plus quantityCOG for the distribution point. There is
      // no plant-department filter.
      String sqlCountsOUT =
        sqlStatementColumns +
        "(SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG)) countsOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " CLEANCOUNTDELIVERY CCD \n" +
        sqlStatementWhere +
        " (nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "          UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n" +
        "                AND PN2.DELIVERYDATE = ?) \n" +
        "       ) \n" +
        "       AND CCD.DELIVERYDATE <= ? \n" +
        "       AND CCD.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND CCD.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND CCD.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND CCD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        sqlStatementGroupBY +
        sqlStatementOrderBY;
      
      // Scans in counts distinct non-pool items of employments at the distribution point whose
      // own, locker or dispenser delivery point is the given one. The item must be in the business
      // unit, in a stay of type 1 with status in circulation or assigned, and either in the late
      // stay or planned on or before the date in stay number 30 to 99 other than 36. LSTCUSTOM
      // also admits the stockroom stay.
      String sqlScansIN =
        sqlStatementColumns +
        " COUNT(DISTINCT UINP.UNIQUEITEM_ID) scansIN, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " UNIQUEITEMNONPOOL UINP \n" +
        "      , UNIQUEITEM UI " +
        (checkOnCustomerDelivery ? ", customerdeliveryday cdd \n" : "") +
        "      , WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' \n" +
        "      , STAY \n" +
        "      , WEAREREMPLOYMENT WEMP left outer join (LOCKER left outer join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) \n" +
        "                                  on LOCKER.LOCKER_ID = WEMP.LOCKER_ID \n" +
        "                              left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on " +
        "GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) \n" +
        "                                  on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID \n" +
        "                              left outer join flag f2 on f2.flag_id = WEMP.flag_id and f2.includeincompletnesscheck = 'N' \n" +
        sqlStatementWhere +
        " UI.BUSINESSUNIT_ID = ? \n" +
        "       AND UI.STAY_ID = STAY.STAY_ID \n" +
        "       AND STAY.STAYTYPE = ? \n" +
        "       AND UI.STATUS_ID in (?, ?) \n" +
        "       AND (UI.STAY_ID = ? \n" +
        "              OR \n" +
        "            (UI.PLANNEDDELIVERYDATE <= ? \n" +
        "             AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n" +
        (skipDepositStockItems ? "             AND STAY.STAYNR <> 37 \n" :
                                 "") +
        "             AND STAY.STAYNR <> 36) \n" +
        (hasLSTCustom ? " or (STAY.STAY_ID = ? and UI.STATUS_ID in( ?,?))" :
                        "") +
        "           ) \n" +
        "       AND UI.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND UI.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" +
        "       AND UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
        "       AND WEMP.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND (WEMP.DELIVERYPOINT_ID = ? OR DP2.DELIVERYPOINT_ID = ? OR DP3.DELIVERYPOINT_ID = ?) \n" +
        "       AND (UI.LASTINSCANDATE >= ? OR nvl(UI.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
        "       AND not exists " +
        "(SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id and \n" +
        "                       fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = ui.uniqueitem_id) \n" +
        (checkOnCustomerDelivery ?
           "       AND cdd.customer_id = ? \n" +
           "       AND cdd.deliverytype <> 'P' \n" +
           "       AND cdd.typeofmerchadise = 2 \n" +
           "       AND cdd.day_id = ? \n" :
           "") +
        "       AND WEMP.WEARER_ID = WEARER.WEARER_ID \n" +
        "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
        "       AND (nvl(WEMP.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEMP.FLAGSTARTDATE > ? ) \n" +
        sqlStatementGroupBY +
        sqlStatementOrderBY;
      
      // Selection 4 when an internal plant is given without an internal plant department. It
      // drives the delivery-scan plant filters.
      int plantDepartmentSelection = 0;
      if (internalPlantID != -1 && internalPlantDepartmentID == -1) {
        plantDepartmentSelection = 4;
      }
      // Scans out counts distinct items on delivery scans with outscannodelivery 0 or 2 at this
      // delivery and distribution point for the line, in the business unit, planned on or before
      // the date. Binding the date into NVL(planneddeliverydate, ?) lets a null planned date pass.
      String sqlScansOUT =
        sqlStatementColumns +
        "COUNT(DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYSCAN DS \n" +
        sqlStatementWhere +
        " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN =  2\n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYDATE = ? " +
        "\n" +
        ") \n" +
        "       ) \n" +
        PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", 
                                                          hasInternalCalc, 
                                                          internalPlantDepartmentID, 
                                                          processingPlantDepartmentID, 
                                                          plantDepartmentSelection) + "\n" +
        (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
        "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
        "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
        "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
        "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 )" +
        "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
        "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
        "       AND DS.BUSINESSUNIT_ID=? \n" +
        sqlStatementGroupBY + sqlStatementOrderBY;
      
      // Scans out-and-in keeps the scans whose item's previous stay has stay number 30 or more.
      // This query has no outscannodelivery condition.
      String sqlScansOUT_IN =
        sqlStatementColumns +
        " COUNT(distinct ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYSCAN DS \n" +
        ", uniqueitem uitm, STAY PR \n" +
        sqlStatementWhere +
        " (nvl(DS.PACKINGNOTE_ID, 0) IN " +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYDATE = ? " +
        "\n" +
        ") \n" +
        "       ) \n" +
        PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", 
                                                          hasInternalCalc, 
                                                          internalPlantDepartmentID, 
                                                          processingPlantDepartmentID, 
                                                          plantDepartmentSelection) + "\n" +
        (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
        "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
        "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
        "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
        "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND DS.Uniqueitem_Link_Id = uitm.uniqueitem_id \n" +
        "       AND uitm.Prevstay_Id = PR.STAY_ID \n" +
        "       AND PR.STAYNR >= 30 \n" +
        "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
        "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
        "       AND DS.BUSINESSUNIT_ID=? \n" +
        sqlStatementGroupBY + sqlStatementOrderBY;
      // Pool scans out is the scans-out query limited to scans without a wearer employment.
      String sqlScansOUTPOOL =
        sqlStatementColumns +
        "COUNT( DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYSCAN DS \n" +
        sqlStatementWhere +
        " nvl(DS.WEAREREMPLOYMENT_LINK_ID, 0) = 0 AND " +
        " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN =  2\n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYDATE = ? " +
        "\n" +
        ") \n" +
        "       ) \n" +
        PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", 
                                                          hasInternalCalc, 
                                                          internalPlantDepartmentID, 
                                                          processingPlantDepartmentID, 
                                                          plantDepartmentSelection) + "\n" +
        (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
        "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
        "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
        "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
        "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 )" +
        "         AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
        "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
        "       AND DS.BUSINESSUNIT_ID=? \n" +
        sqlStatementGroupBY + sqlStatementOrderBY;
      
      // al exists from here, so an exception caught later returns the rows collected so far.
      al = new ArrayList();
      // get countsIN
      stmt = con.prepareStatement(sqlCountsIN);
      int index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      // The next eight values belong to the shared where clause: customer, the date twice, the two
      // merchandise types, the '*' size ID, the date and the '*' size ID again. Every query below
      // opens with this same sequence.
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, distributionPointID);
      // The two origins for counts in, then the optional subtype 3, the always-excluded subtype 7,
      // and the plant-department value.
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 5);
      if(ssNODELIVERYOFREJECTS == 1){
        stmt.setInt(index++, 3);
      }
      stmt.setInt(index++, 7);
      if(!hasInternalCalc) {
        if(processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else {
          stmt.setLong(index++, processingPlantID);
        }
      } else {
        if(internalPlantDepartmentID > 0) {
          stmt.setLong(index++, internalPlantDepartmentID);
        } else {
          stmt.setLong(index++, internalPlantID);
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Counts in create the first ScanAndCount objects, which later queries find again by
        // product-list line.
        long countsIn = rs.getLong(10);
        if (countsIn == 0) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          new ScanAndCount(plpc, countsIn, 0L, 0L, 0L);
        scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
        al.add(scanAndCount);
      }
      stmt.close();
      
      // get countsOUT
      stmt = con.prepareStatement(sqlCountsOUT);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, distributionPointID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long countsOut = rs.getLong(10);
        if (countsOut == 0) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        // Without a counts-in entry for the line, a new ScanAndCount starts with counts out only.
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, countsOut, 0L, 0L);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          scanAndCount.setCountsOUT(countsOut);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansIN
      stmt = con.prepareStatement(sqlScansIN);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      // For scans in, the item's business unit follows the shared values, then stay type 1.
      stmt.setLong(index++, processingBusinessUnitID);
      stmt.setInt(index++, 1);
      stmt.setLong(index++, getStatusInCirculationID());
      stmt.setLong(index++, getStatusAssignedID());
      stmt.setLong(index++, getStayLateID());
      stmt.setDate(index++, dateOfNextDelivery);
      if (hasLSTCustom) {
        stmt.setLong(index++, getStayInStockroomID());
        stmt.setLong(index++, getStatusInCirculationID());
        stmt.setLong(index++, getStatusAssignedID());
      }
      // The delivery point is bound three times, for the employment's, the locker's and the
      // dispenser's delivery point.
      stmt.setLong(index++, distributionPointID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setDate(index++, minimumInscanDate);
      stmt.setDate(index++, dateOfNextDelivery);
      if (checkOnCustomerDelivery) {
        stmt.setLong(index++, customerID);
      }
      if (checkOnCustomerDelivery) {
        stmt.setInt(index++, dayNo);
      }
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansIn = rs.getLong(10);
        if (scansIn == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, 0L, scansIn, 0L);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          scanAndCount.setScansIN(scansIn);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get poolScansIn
      stmt = con.prepareStatement(sqlPoolScansIN);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
                                            .getCurrentLanguage()
                                            .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
                                            .getCurrentLanguage()
                                            .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
                                            .getCurrentLanguage()
                                            .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, distributionPointID);
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 7);
      stmt.setInt(index++, 5);
      if(!hasInternalCalc) {
        if(processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else {
          stmt.setLong(index++, processingPlantID);
        }
      } else {
        if(internalPlantDepartmentID > 0) {
          stmt.setLong(index++, internalPlantDepartmentID);
        } else {
          stmt.setLong(index++, internalPlantID);
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        long poolScansIn = rs.getLong(10);
        if (poolScansIn <= 0) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, 0L, poolScansIn, 0L);
          // Pool scans in always mark the line as a unique pool item and add to any scans in
          // already present.
          scanAndCount.setProductUniquePoolItem(true);
          al.add(scanAndCount);
        } else {
          scanAndCount.setScansIN(scanAndCount.getScansIN() + poolScansIn);
          scanAndCount.setProductUniquePoolItem(true);
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansOut-in
      stmt = con.prepareStatement(sqlScansOUT_IN);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                       index, 
                                                                       plantDepartmentSelection, 
                                                                       hasInternalCalc, 
                                                                      internalPlantDepartmentID, 
                                                                      processingPlantDepartmentID, 
                                                                      processingPlantID, 
                                                                      internalPlantID, 
                                                                      ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, distributionPointID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, processingBusinessUnitID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansOUT_In = rs.getLong(10);
        if (scansOUT_In == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount =
            new ScanAndCount(plpc, 0L, 0L, scansOUT_In, 0L, scansOUT_In);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          // For a product that is not a unique pool item, scans out-and-in also count as scans in.
          // Both fields accumulate.
          if (!scanAndCount.isProductUniquePoolItem()) {
            scanAndCount.setScansIN(scanAndCount.getScansIN() + scansOUT_In);
          }
          scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOUT_In);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansOutPool (outscans without a wearer employment)
      stmt = con.prepareStatement(sqlScansOUTPOOL);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                       index, 
                                                                       plantDepartmentSelection, 
                                                                       hasInternalCalc, 
                                                                       internalPlantDepartmentID, 
                                                                       processingPlantDepartmentID, 
                                                                       processingPlantID, 
                                                                       internalPlantID, 
                                                                       ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, distributionPointID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, processingBusinessUnitID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansOutPool = rs.getLong(10);
        if (scansOutPool == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount =
              new ScanAndCount(plpc, 0L, 0L, scansOutPool, 0L, scansOutPool);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          // For an existing entry, pool scans out raise only the out-and-in figure. A new entry
          // takes the value in the scans-in position and as the sixth argument.
          scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOutPool);
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansOUT
      stmt = con.prepareStatement(sqlScansOUT);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                       index, 
                                                                       plantDepartmentSelection, 
                                                                       hasInternalCalc, 
                                                                       internalPlantDepartmentID, 
                                                                       processingPlantDepartmentID, 
                                                                       processingPlantID, 
                                                                       internalPlantID, 
                                                                       ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, distributionPointID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, processingBusinessUnitID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansOut = rs.getLong(10);
        if (scansOut == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, 0L, scansOut, scansOut);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          scanAndCount.setScansOUT(scansOut);
          // Scans in gain the scans out not covered by out-and-in. Example: 4 scans in plus 3
          // out-and-in gave 7 with out-and-in 3, and pool scans out raised out-and-in to 4; scans
          // out of 6 then add 2, giving 9.
          scanAndCount.setScansIN(scanAndCount.getScansIN() +
                                  (scanAndCount.getScansOUT() -
                                   scanAndCount.getScansOUTandIn() > 0 ?
                                   scanAndCount.getScansOUT() -
                                   scanAndCount.getScansOUTandIn() : 0));
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	/**
	 * This method returns a list of scans and counts for customers on a
	 *  RouteControl. It consists of ScanAndCount objects, which have a
	 *  relationship with Stop objects.
	 */
	public List getScansAndCountsPerRoute(SelectionCriteria conditions) throws ServerArchipelException {
		Connection connection = Transaction.getConnection();
		PreparedStatement statement = null;
		// Prepared once and re-executed for each stop to read that stop's packing notes.
		PreparedStatement deliveryNoteStatement = null;
		ResultSet resultSet = null;
		ResultSet deliveryNoteResultSet = null;
		boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
		int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
		int deliveryDateDetermination = getIntValueForSystemSetting("DELIVERYDETERMINATION");
		int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
		long statusPackingNoteInProgress = -1;
		
		try {
			statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
		}
		
		boolean skipDepositStockItems = depositStockInCc == 1;
		long routeControlID = -1;
		Date routeDate = null;
		boolean checkOnCustomerDeliveryScheme = deliveryDateDetermination != 1;
		long processingPlantID = -1;
		long processingBusinessUnitID = -1;
		long processingPlantDepartmentID = -1;
		long internalPlantID = -1;
		long internalBusinessUnitID = -1;
		long internalPlantDepartmentID = -1;
		int plantDepartmentSelection = 0; // No selection has been made in the Departments section
		if (conditions != null) {
			SelectionCriteria.ConditionObject condition = null;
			condition = conditions.getConditionForField("ROUTE_CONTROL_ID");
			if (condition != null)
				routeControlID = (Long)condition.getValue();
			condition = conditions.getConditionForField("ROUTE_DATE");
			if (condition != null)
				routeDate = (Date)condition.getValue();
			condition = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
			if (condition != null)
				processingBusinessUnitID = ((Long)condition.getValue()).longValue();
			condition = conditions.getConditionForField("PROCESSING_PLANT_ID");
			if (condition != null)
				processingPlantID = (Long)condition.getValue();
			condition = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
			if (condition != null)
				processingPlantDepartmentID = (Long)condition.getValue();
			if (hasInternalCalc) {
				condition = conditions.getConditionForField("INTERNAL_PLANT_ID");
				if (condition != null)
					internalPlantID = (Long)condition.getValue();
				condition = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
				if (condition != null)
					internalBusinessUnitID = ((Long)condition.getValue()).longValue();
				condition = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
				if (condition != null)
					internalPlantDepartmentID = (Long)condition.getValue();
				// Check if there's a selection between the Department fields.
				if (internalPlantID != -1 && internalPlantDepartmentID == -1)
					plantDepartmentSelection = 4;
			}
		}
		
		Date today = Date.valueOf(LocalDate.now());
		Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);

		int dayNo = ABSDateUtils.getABSDayOfWeek(routeDate);
		boolean useInlineViews = true;
		ArrayList scanAndCountList = null;
		try {
			// For one stop, returns the highest note number and the number of packing notes with
			// the given origin and status for the processing business unit, plus the internal one
			// with INTERNALCALC. As an aggregate query it always returns one row.
			String sqlStatementDeliveryNote = 
				"SELECT MAX(n.notenumber), COUNT(n.notenumber) \n" +
				"FROM packingnote n \n" +
				"WHERE n.stop_id = ? \n" +
				"      AND n.origin = ? \n" +
				"      AND n.status_id = ? \n" +
				"      AND n.processbusinessunit_id = ? \n";
			if (hasInternalCalc) {
				sqlStatementDeliveryNote = sqlStatementDeliveryNote +
				"      AND n.internalprocessingbu_id = ?";
			}
			deliveryNoteStatement = connection.prepareStatement(sqlStatementDeliveryNote);
			String statementCountsIn = PDUniqueItemHelper.getSqlCountsIn(false, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "CUSTOMER", false, useInlineViews, ssNODELIVERYOFREJECTS);
			String statementCountsOut = PDUniqueItemHelper.getSqlCountsOut(false, hasInternalCalc, "CUSTOMER", useInlineViews);
			String statementScansOUT = PDUniqueItemHelper.getSqlScansOut(false, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false, useInlineViews);
			String statementScansOutAndIn = PDUniqueItemHelper.getSqlScansOut(false, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true, useInlineViews);
			String statementScansIN = getSqlScansIn(false, hasInternalCalc, skipDepositStockItems, -1, checkOnCustomerDeliveryScheme, useInlineViews);
			String statementPOOLScansIn = PDUniqueItemHelper.getSqlCountsIn(false, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "CUSTOMER", true, useInlineViews, ssNODELIVERYOFREJECTS);
			
			StringBuffer sqlStatementForViews = new StringBuffer("");
			String sqlStatement = "";
			
			if (useInlineViews) {
				// VIEW1 holds the route control's stops with status 0 or 3, with their customer
				// and delivery point. The other views build on it, so the route-control ID is the
				// first value.
				String sqlInlineViewRouteGeneral = "with VIEW1_STOPDLVPNTCUST as \n" + 
				" (select STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.DEFAULTBUSINESSUNIT_ID, STOP.DELIVERYPOINT_ID, CUSTOMER.CUSTOMER_ID, \n" +
				"         STOP.STOP_ID,  STOP.STATUS,  STOP.ROUTECONTROL_ID, stop.Customer_Link_Id, DELIVERYPOINT.code, DELIVERYPOINT.description \n" +
				"    from STOP \n" + 
				"    left outer join DELIVERYPOINT \n" +
				"      on STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID, CUSTOMER \n" +
				"   where STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" + 
				"     and STOP.ROUTECONTROL_ID = ? \n" +
				"     and STOP.STATUS IN ( 0 , 3 )) ";
				
				// view2 keeps the customer activities of stop customers that the processing
				// business unit processes. view3 expands them to products.
				String sqlInlineViewsCustomerActivities = " view2_CustomerActivities AS \n" +
				" (SELECT ca.processbusinessunit_id, ca.activity_id, ca.customer_id, ca.internalprocessingbu_id \n" +
				"    FROM customeractivities ca \n" +
				"    join view1_StopDlvPntCust view1 \n" +
				"      ON ca.customer_id = view1.customer_ID \n" +
				"   where ca.processbusinessunit_id = ?  ), \n" +
				" view3_CustomerActivities AS \n" +
				" (SELECT ca.processbusinessunit_id, ca.activity_id, p.product_id,  ca.customer_id, ca.internalprocessingbu_id \n" +
				"    FROM view2_CustomerActivities ca, productgroup pg, product p \n" +
				"   WHERE ca.activity_id = pg.activity_id  \n" +
				"     AND pg.productgroup_id = p.productgroup_id ) ";
				
				// In-progress origin-2 packing notes that belong to a stop of the route or are
				// dated on the route date.
				String sqlInlineViewPackingNote = "view4_packingnote AS \n" +
				" (SELECT PN2.PACKINGNOTE_ID, PN2.STOP_ID, PN2.DISTRIBUTIONPOINT_ID, PN2.DELIVERYPOINT_ID,  PN2.DELIVERYDATE \n" +
				"    FROM PACKINGNOTE PN2, view1_StopDlvPntCust view1 \n" +
				"   WHERE PN2.STATUS_ID = ? \n" +
				"     AND PN2.ORIGIN = 2 \n" +
				"     AND (PN2.STOP_ID = view1.STOP_ID OR \n" +
				"         PN2.DELIVERYDATE = \n" +
				"         TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS'))) ";
				
				// view5 repeats the route control as a placeholder, which is bound as the fifth
				// value.
				String sqlInlineViewStop = "view5_stop AS \n" +
				" (select s2.DELIVERYPOINT_ID, s2.routecontrol_id, s2.customer_link_id, s2.stop_id, s2.routestop_id \n" +
				"    FROM STOP s2, view1_StopDlvPntCust view1 \n" +
				"   where s2.routecontrol_id = ? \n" +
				"     AND s2.customer_link_id = view1.Customer_Link_Id) ";
				
				String sqlInlineViewStopAndRoutestop = "view6_stopAndRouteStop AS \n" +
				" (SELECT s2.deliverypoint_id, s2.Customer_Link_Id, s2.routecontrol_id, rs2.routestop_id \n" +
				"    FROM view5_stop s2, routestop rs2 \n" +
				"   where s2.routestop_id = rs2.routestop_id) ";
				sqlStatementForViews.append(sqlInlineViewRouteGeneral).append(", \n").append(sqlInlineViewsCustomerActivities).append(", \n").append(sqlInlineViewPackingNote).append(", \n").append(sqlInlineViewStop).append(", \n").append(sqlInlineViewStopAndRoutestop).append(" \n");

				// The scansOutAndIn column is the sum of the scans-in and scans-out-and-in
				// subqueries, and scansOutAndInOnly repeats the latter alone. The reader below
				// relies on both.
				sqlStatementForViews.append("SELECT  VIEW1.STOPNUMBER, VIEW1.CUSTOMERNUMBER, VIEW1.NAME \n , VIEW1.DELIVERYPOINT_ID,  VIEW1.CODE, VIEW1.DESCRIPTION,  \n")
				.append(" ( " + statementCountsIn + " ) countsIN, \n ")
				.append(" ( " + statementCountsOut + " ) countsOUT, \n ")
				.append(" ( " + statementScansIN + " ) +  (" + statementScansOutAndIn + " ) scansOutAndIn, \n ")
				.append("\n ( " + statementScansOutAndIn + " ) scansOutAndInOnly, \n")
				.append("\n ( " + statementScansOUT + " ) scansOUT, \n")
				.append(" ( " + statementPOOLScansIn + " ) poolScansIN, \n")
				.append(" VIEW1.CUSTOMER_ID, VIEW1.STOP_ID ")
				.append(" from view1_StopDlvPntCust view1 ")
				.append(" WHERE ")
				.append(hasInternalCalc ? " " : " view1.DEFAULTBUSINESSUNIT_ID = ? OR  ")
				.append(" EXISTS (SELECT 1 \n          FROM view2_CustomerActivities ca \n")
				.append("         WHERE ca.customer_id = view1.CUSTOMER_ID ")
				.append(hasInternalCalc ? "AND  ca.internalprocessingbu_id  = ? )" : " ) ");
			}
			else {
				sqlStatement =
				" SELECT   /*+ ordered use_nl(routestop customer ) \n" +
				"           index(stop XIF1STOP) \n" +
				"           index(customer XPKCUSTOMER) \n" +
				"       */ \n" +
				"  STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n" +
				" , STOP.DELIVERYPOINT_ID  , (select dp.code from deliverypoint dp where dp.deliverypoint_id = stop.deliverypoint_id) " + "\n" +
				" , (select dp.description from deliverypoint dp where dp.deliverypoint_id = stop.deliverypoint_id) " + "\n" +
				" , \n" +
				"  ( " + statementCountsIn + " ) countsIN \n" +
				" , \n" +
				"  ( " + statementCountsOut + " ) countsOUT \n" +
				" , \n" +
				"  ( \n" +
				"  ( " + statementScansIN + " ) \n" +
				"   + \n" +
				"   ( " + statementScansOutAndIn + " ) \n" +
				" ) scansOutAndIn \n" +
				" , \n" +
				"   ( " + statementScansOutAndIn + " ) scansOutAndInOnly, \n" +
				" ( " + statementScansOUT + " ) scansOUT, \n" +
				" ( " + statementPOOLScansIn + " ) poolScansIN \n" +
				" , CUSTOMER.CUSTOMER_ID, STOP.STOP_ID \n" +
				" FROM STOP LEFT OUTER JOIN DELIVERYPOINT ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID, CUSTOMER \n" +
				" WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" +
				"       AND STOP.ROUTECONTROL_ID = ? " +
				"       AND STOP.STATUS IN (0, 3) \n" +
				"       AND ( " + (hasInternalCalc ? " " : " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR \n") +
				"           EXISTS (SELECT 1 FROM customeractivities ca WHERE ca.customer_id = CUSTOMER.CUSTOMER_ID \n" +
				"                   AND ca.processbusinessunit_id = ? \n" +
				(hasInternalCalc ? " AND ca.internalprocessingbu_id = ? \n" : "") + 
				"                  )\n" +
				"           )";
			}
			
			statement = connection.prepareStatement(useInlineViews ? sqlStatementForViews.toString() : sqlStatement);
			int index = 1;
			if (useInlineViews) {
				// Inline views.
				statement.setLong(index++,routeControlID);
				statement.setLong(index++,processingBusinessUnitID);
				statement.setLong(index++, statusPackingNoteInProgress);
				statement.setDate(index++, routeDate);
				statement.setLong(index++,routeControlID);
				
				// Values from here belong to the embedded subqueries in select-list order: counts
				// in, counts out, scans in with out-and-in, out-and-in alone, scans out, pool
				// scans in, then the main WHERE.
				statement.setDate(index++, routeDate);
				statement.setInt(index++, 1);
				statement.setInt(index++, 5);
	            if (ssNODELIVERYOFREJECTS == 1) {
	            	 statement.setInt(index++, 3);
	            }
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0) {
						statement.setLong(index++, processingPlantDepartmentID);
					} else {
						statement.setLong(index++, processingPlantID);
					}
				} else {
					if (internalPlantDepartmentID > 0) {
						statement.setLong(index++, internalPlantDepartmentID);
					} else {
						statement.setLong(index++, internalPlantID);
					}
				}
				
				statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
				// Binds the scans-in subquery inside the scansOutAndIn column: stay type,
				// statuses, late stay, the LSTCUSTOM triple, planned date, the minimum inscan date
				// twice, flag date, weekday, four flag-date values and the business unit.
				statement.setInt(index++, 1);
				statement.setLong(index++, getStatusInCirculationID());
            	statement.setLong(index++, getStatusAssignedID());
            	statement.setLong(index++, getStayLateID());
    			if (hasLSTCustom) {
    				statement.setLong(index++, getStayInStockroomID());
    	            statement.setLong(index++, getStatusInCirculationID());
    	        	statement.setLong(index++, getStatusAssignedID());
    			}
    			statement.setDate(index++, routeDate);
            	statement.setDate(index++, minimumInscanDate);
            	statement.setDate(index++, minimumInscanDate);
            	statement.setDate(index++, routeDate);
            	if (checkOnCustomerDeliveryScheme) {
            		statement.setInt(index++, dayNo);
            	}
            	statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				} 
				else {
					statement.setLong(index++, processingBusinessUnitID);
				}
				
				// Six helper calls cover the three embedded scans-out subqueries: out-and-in twice
				// and scans out once. The helper advances index by however many values each needs.
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(true, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(false, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(true, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(false, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(true, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(false, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);

				
				statement.setDate(index++, routeDate);
				statement.setInt(index++, 1);
				statement.setInt(index++, 7);
				statement.setInt(index++, 5);
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0) {
						statement.setLong(index++, processingPlantDepartmentID);
					} else {
						statement.setLong(index++, processingPlantID);
					}
				} else {
					if (internalPlantDepartmentID > 0) {
						statement.setLong(index++, internalPlantDepartmentID);
					} else {
						statement.setLong(index++, internalPlantID);
					}
				}
				// WHERE clause of the main query.
				if (!hasInternalCalc)
					statement.setLong(index++, processingBusinessUnitID);
				// Main WHERE: the default business unit without INTERNALCALC, the internal
				// processing unit with it. The processing business unit itself already filters
				// view2.
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
			}
			else {
				statement.setLong(index++, statusPackingNoteInProgress);
				statement.setDate(index++, routeDate);
				statement.setInt(index++, 1);
				statement.setInt(index++, 5);
	            if (ssNODELIVERYOFREJECTS == 1) {
	            	 statement.setInt(index++, 3);
	            }
				if (hasInternalCalc) {
					statement.setLong(index++, processingBusinessUnitID);
					statement.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0) {
						statement.setLong(index++, processingPlantDepartmentID);
					} else {
						statement.setLong(index++, processingPlantID);
					}
				} else {
					if (internalPlantDepartmentID > 0) {
						statement.setLong(index++, internalPlantDepartmentID);
					} else {
						statement.setLong(index++, internalPlantID);
					}
				}
				
				statement.setLong(index++, statusPackingNoteInProgress);
				statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				statement.setLong(index++, processingBusinessUnitID);
				
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
				statement.setInt(index++, 1);
				statement.setLong(index++, getStatusInCirculationID());
            	statement.setLong(index++, getStatusAssignedID());
            	statement.setLong(index++, getStayLateID());
    			if (hasLSTCustom) {
    				statement.setLong(index++, getStayInStockroomID());
    	            statement.setLong(index++, getStatusInCirculationID());
    	        	statement.setLong(index++, getStatusAssignedID());
    			}
    			statement.setDate(index++, routeDate);
            	statement.setDate(index++, minimumInscanDate);
            	statement.setDate(index++, minimumInscanDate);
            	statement.setDate(index++, routeDate);
            	if (checkOnCustomerDeliveryScheme) {
            		statement.setInt(index++, dayNo);
            	}
            	statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				statement.setDate(index++, routeDate);
				if (hasInternalCalc) {
					statement.setLong(index++, processingBusinessUnitID);
					statement.setLong(index++, internalBusinessUnitID);
				} else
					statement.setLong(index++, processingBusinessUnitID);
				
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(true, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(false, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(true, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(false, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(true, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
				index = PDUniqueItemHelper.bindVariablesForRouteScanOutColumn(false, statement, index, statusPackingNoteInProgress, routeDate, processingBusinessUnitID, internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);

				
	
				statement.setLong(index++, statusPackingNoteInProgress);
				statement.setDate(index++, routeDate);
				statement.setInt(index++, 1);
				statement.setInt(index++, 7);
				statement.setInt(index++, 5);
				if (hasInternalCalc) {
					statement.setLong(index++, processingBusinessUnitID);
					statement.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					if (processingPlantDepartmentID > 0) {
						statement.setLong(index++, processingPlantDepartmentID);
					} else {
						statement.setLong(index++, processingPlantID);
					}
				} else {
					if (internalPlantDepartmentID > 0) {
						statement.setLong(index++, internalPlantDepartmentID);
					} else {
						statement.setLong(index++, internalPlantID);
					}
				}
				// The plain form binds the route control after all subqueries, then the business
				// units of its closing WHERE.
				statement.setLong(index++, routeControlID);
				if (!hasInternalCalc) {
					statement.setLong(index++, processingBusinessUnitID);
				}
				statement.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
				
			}
			
			resultSet = statement.executeQuery();
			
			long scansOut = 0;
			long scansIn = 0;
			long countsIn = 0;
			long countsOut = 0;
			long scansOutAndInOnly = 0;
			long poolScansIn = 0;
			// getFetchSize only sizes the initial capacity.
			scanAndCountList = new ArrayList(resultSet.getFetchSize());
			while (resultSet.next()) {
				index = 1;
				Stop stop = new Stop();
				stop.setStopNumber(resultSet.getInt(index++));
				stop.setCustomer(new Customer());
				stop.getCustomer().setNumber(resultSet.getLong(index++));
				stop.getCustomer().setName(resultSet.getString(index++));
				stop.setRouteControl(new RouteControl(routeControlID));
				
				// A null delivery point skips the code and description columns so that the later
				// indexes stay aligned.
				long delPointID = resultSet.getLong(index++);
				if (!resultSet.wasNull()) {
					DeliveryPoint deliveryPoint = new DeliveryPoint(delPointID);
					deliveryPoint.setCode(resultSet.getString(index++));
					deliveryPoint.setDescription(resultSet.getString(index++));
					stop.setRouteStop(new RouteStop());
					stop.getRouteStop().setDeliveryPoint(deliveryPoint);
				} else {
					index++;
					index++;
				}
				
				countsIn = resultSet.getLong(index++);
				countsOut = resultSet.getLong(index++);
				scansIn = resultSet.getLong(index++);
				scansOutAndInOnly = resultSet.getLong(index++);
				scansOut = resultSet.getLong(index++);
				poolScansIn = resultSet.getLong(index++);
				// Scans in = the scansOutAndIn column (scans in plus out-and-in) + scans out
				// beyond out-and-in alone + pool scans in. Example: 4 + 3 = 7; scans out 5 minus 3
				// adds 2, and pool 1 gives 10.
				scansIn = scansOut - scansOutAndInOnly > 0 ? scansIn + scansOut - scansOutAndInOnly : scansIn;
				scansIn = scansIn + poolScansIn;
				stop.getCustomer().setID(resultSet.getLong(index++));
				stop.setID(resultSet.getLong(index++));
				stop.setSatisfacSurvey(false);
				// Find out if the stop has a container associated with it, by querying its packing notes.
				stop.setContainerNumber(null);
				index = 1;
				// Parameters are cleared and rebound for each stop. Origin 2 and the in-progress
				// status select the stop's packing notes.
				deliveryNoteStatement.clearParameters();
				deliveryNoteStatement.setLong(index++, stop.getID());
				deliveryNoteStatement.setInt(index++, 2);
				deliveryNoteStatement.setLong(index++, statusPackingNoteInProgress);
				deliveryNoteStatement.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc) {
					deliveryNoteStatement.setLong(index++, internalBusinessUnitID);
				}
				
				deliveryNoteResultSet = deliveryNoteStatement.executeQuery();
				if (deliveryNoteResultSet.next()) {
					index = 1;
					// MAX is NULL when the stop has no matching note, and wasNull then resets the
					// container number to null. Otherwise the highest note number becomes the
					// container number as text.
					stop.setContainerNumber("" + deliveryNoteResultSet.getLong(index++));
					if (deliveryNoteResultSet.wasNull()) {
						stop.setContainerNumber(null);
					}
					// More than one packing note sets the satisfac-survey flag. COUNT is never
					// NULL, so the wasNull test keeps hasMore as computed.
					boolean hasMore = deliveryNoteResultSet.getLong(index++) > 1;
					if (deliveryNoteResultSet.wasNull()) {
						hasMore = false;
					}
					stop.setSatisfacSurvey(hasMore);
				}
				// Each stop row becomes one ScanAndCount. The stop carries the route control, the
				// customer and the optional delivery point.
				scanAndCountList.add(new ScanAndCount(stop, countsIn, countsOut, scansIn, scansOut));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(resultSet,statement);
			DbUtils.close(deliveryNoteResultSet, deliveryNoteStatement);
		}
		return scanAndCountList;
	}

	/**
	 * For each template item in the map, creates as many copies as its Integer value and inserts
	 * them with one JDBC batch for UNIQUEITEM and one for UNIQUEITEM_LINK, then returns the
	 * created items. Each copy gets a fresh table ID, a fixed-info copy with the same ID and a
	 * primary ID from scanService.generateIdCodeBU for its business unit. A value of 0 or less
	 * creates nothing for that template.
	 */
	public List<? extends UniqueItem> generateUniqueItemInBatch(Map<? extends UniqueItem, Integer> uniqueItemQtyMap) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
		PreparedStatement stmt     = null;
		PreparedStatement stmtLink = null;
        List<UniqueItem> uiList = new ArrayList<>();

        try
        {
            long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();

			stmt     = con.prepareStatement(pdUniqueItem.getCreateDeclaration());
			stmtLink = con.prepareStatement("insert into UNIQUEITEM_LINK(" + 
					                        "UNIQUEITEM_LINK_ID, UNIQUEITEM_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP) " + 
					                         "values ( ?, ?, null, ?, ? ) ");

			for ( Map.Entry<? extends UniqueItem, Integer> uniqueItemEntry : uniqueItemQtyMap.entrySet() )
			{
				for (int i = 0; i < uniqueItemEntry.getValue() ; i++)
				{
					// Each copy comes from makeCopy on the template. The cast back to UniqueItem
					// holds because every key is a UniqueItem.
					UniqueItem uniqueItem = (UniqueItem) uniqueItemEntry.getKey().makeCopy();
					// getTableNextID is called with Transaction.getConnection() once per copy, so
					// IDs are drawn one at a time.
					uniqueItem.setID(pdUniqueItem.getTableNextID(Transaction.getConnection(), "UNIQUEITEM"));

                    // The fixed info gets the item's new ID because item and fixed info share one
                    // key.
                    UniqueItemFixedInfo uniqueItemFixedInfo = (UniqueItemFixedInfo) uniqueItem.getUniqueItemFixedInfo().makeCopy();
                    uniqueItemFixedInfo.setID(uniqueItem.getID());
                    uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

					uniqueItem.setPrimaryID(scanService.generateIdCodeBU(1, uniqueItem.getBusinessUnit().getID(), uniqueItem.getBusinessUnit().getCode()));
					int index = 1;
					stmt.setLong(index++, uniqueItem.getID());
					// The item ID is bound at position 1. createStatement continues from index 2,
					// and createLink fills the link row with the item and the user.
					PDUniqueItem.createStatement(stmt, sysUserID, true, index, uniqueItem);
					PDUniqueItem.createLink(stmtLink, uniqueItem, sysUserID);
					// Non-pool copies raise their garment sequence number by i after their rows
					// have been bound. Example: from a template holding 4 with quantity 3, the
					// returned objects get 4, 5 and 6.
					if (uniqueItem instanceof UniqueItemNonPool)
					    ((UniqueItemNonPool)uniqueItem).setGarmentSequenceNumber (((UniqueItemNonPool)uniqueItem).getGarmentSequenceNumber() + i);
                    uiList.add(uniqueItem);
					stmt.addBatch();
					stmtLink.addBatch();
				}
			}
			// Items are inserted before links. No commit happens here; both batches run on the
			// transaction's connection.
			stmt.executeBatch();
			stmtLink.executeBatch();
            // Triggers run only after both batches succeed. On an exception, handle is called and
            // the list built so far is returned if handle returns.
            triggerAfterInsertInBatch(uiList);
        }
        catch (Exception e)
        {  ExceptionHandlerServer.handle(e);   }
        finally
        {
            DbUtils.close(stmt);
            DbUtils.close(stmtLink);
			// Не се close Connection!
        }
        return uiList;
	}

    /**
     * Builds the scans-in SQL in three forms. perCustomer gives a query grouped per distribution
     * point, department and delivery point of one customer. Otherwise it returns a scalar COUNT
     * subquery correlated with the outer stop, against views view1, view5 and view6 when
     * useInlineViews is set, or against STOP directly. Module and setting flags add placeholders,
     * so callers bind in the order the text lays them out.
     */
    private String getSqlScansIn(boolean perCustomer, boolean hasInternalCalc, boolean skipDepositStockItems, long deliveryPointId, boolean checkOnCustomerDeliverySchemes, boolean useInlineViews)
    {
        String     sql              = "";
        final boolean hasLSTCustom    = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
        if  (perCustomer)
        {
            // An employment's delivery point is its locker's, else its garment dispenser's, else
            // its own, as the COALESCE further down resolves it.
            sql = " SELECT WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n" +
                  "       , DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n" +
                  "       , dpy.deliverypoint_id, dpy.code, dpy.description \n" +
                  "       , COUNT(distinct UINP.UNIQUEITEM_ID) \n" +
                  "  FROM UNIQUEITEMNONPOOL UINP\n" +
                  "       , WEARER, WEAREREMPLOYMENT WEMP, deliverypoint dpy \n" +
                  "       , distributionpoint dip, department dep \n" +
                  " WHERE UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" +
                  "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                  "   AND dip.department_id = dep.department_id \n" +
                  "   AND WEMP.WEARER_ID = WEARER.WEARER_ID\n" +
                  "   AND WEARER.CUSTOMER_ID = ?\n" +
                  "   AND EXISTS (SELECT --+index(ui XPKUNIQUEITEM) \n" +
                  "                   1\n" +
                  "               FROM UNIQUEITEM UI, STAY\n" +
                  "               WHERE UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" ;
            // With INTERNALCALC the product's activity must be processed by both business units.
            // Otherwise the item's own business unit must match.
            if (hasInternalCalc)
                sql = sql + "       AND EXISTS (SELECT ca.processbusinessunit_id \n"+
                            "                   FROM customeractivities ca, productgroup pg, product p \n" +
                            "                   WHERE ca.customer_id = WEARER.customer_id \n" +
                            "                         AND ca.activity_id = pg.activity_id \n" +
                            "                         AND pg.productgroup_id = p.productgroup_id \n" +
                            "                         AND p.product_id = UI.PRODUCT_ID \n" +
                            "                         AND ca.processbusinessunit_id = ? \n" +
                            "                         AND ca.internalprocessingbu_id = ?) \n";
           else
                sql = sql + "                     AND UI.BUSINESSUNIT_ID = ? \n";

            // An item counts if it is in the late stay, or with LSTCUSTOM in the stockroom stay
            // with an allowed status, or planned on or before the date (or unplanned) in stay
            // number 30 to 99 at a location other than 2, excluding 36.
            sql = sql + "                     AND UI.STAY_ID = STAY.STAY_ID \n" +
                        "                     AND STAY.STAYTYPE = ? \n" +
                        "                     AND UI.STATUS_ID IN (?, ?) \n" +
                        "                     AND (UI.STAY_ID = ? \n " +
                               (hasLSTCustom ? " or (UI.STAY_ID = ? and UI.STATUS_ID in(?, ?)) " : "") +
                        "                         OR \n" +
                        "                         ((UI.PLANNEDDELIVERYDATE <= ? or UI.PLANNEDDELIVERYDATE  is null) AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 and STAY.LOCATION <> 2 \n";
            if (skipDepositStockItems)
                sql = sql + "                          AND STAY.STAYNR <> 37 \n";
            // Items in stay number 32 count whatever their last inscan date is, and a null inscan
            // date also passes.
            sql = sql + "                          AND STAY.STAYNR <> 36)\n" +
                        "                         )\n" +
                        "                     AND (UI.LASTINSCANDATE >= ? OR NVL(UI.LASTINSCANDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') or STAY.STAYNR = 32)\n" +
                        "               )\n";
            if (checkOnCustomerDeliverySchemes)
                sql = sql + "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = ?\n" +
                            "               AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n";

            // The wearer and employment flag tests are OR-ed here, so one of them having no flag
            // start date, or one after the date, is enough.
            sql = sql + "\n" +
                        "   AND NOT EXISTS (SELECT /*+index(z XIF1UNIQUEITEMFLAG)*/ \n" +
                        "         Z.UNIQUEITEM_ID\n" +
                        "          FROM UNIQUEITEMFLAG Z, FLAG FL\n" +
                        "         WHERE Z.FLAG_ID = FL.FLAG_ID\n" +
                        "           AND FL.INCLUDEINCOMPLETNESSCHECK = 'N'\n" +
                        "           AND Z.STARTDATE <= ?\n" +
                        "           AND Z.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID)\n" +
                        "   AND ((NVL(WEARER.FLAGSTARTDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') OR WEARER.FLAGSTARTDATE > ?)\n" +
                        "   or (NVL(WEMP.FLAGSTARTDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') OR WEMP.FLAGSTARTDATE > ?))\n" +
                        "   AND COALESCE( COALESCE( (SELECT LOCKER.DELIVERYPOINT_ID FROM LOCKER WHERE LOCKER.LOCKER_ID = WEMP.LOCKER_ID), \n" +
                        "                           (SELECT GARMENTDISPENSER.DELIVERYPOINT_ID FROM GARMENTDISPENSER WHERE  GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID) )\n" +
                        "                 , WEMP.DELIVERYPOINT_ID) = dpy.deliverypoint_id \n " +
                        ((deliveryPointId > 0) ? "   and dpy.deliverypoint_id = ? \n" : "") +
                        " GROUP BY WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n" +
                        "          , DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n" +
                        "          , dpy.deliverypoint_id, dpy.code, dpy.description ";
        }
        else
        if (useInlineViews)
        {
            // Inline form, one COUNT per stop row of view1. A stop without a delivery point counts
            // items whose resolved delivery point is not served by another stop of the same
            // customer and route control. A stop with a delivery point counts items resolved to
            // it. Only the lowest stop ID per customer and delivery point counts, so duplicate
            // stops do not count items twice.
            sql = " (select /*+index(WEMP XIF683WEAREREMPLOYMENT) index(UINP XIF2UNIQUEITEMNONPOOL) index(UI XPKUNIQUEITEM)*/ \n" +
                  "     COUNT(UINP.UNIQUEITEM_ID) \n" +
                  "     from uniqueitemnonpool uinp \n" +
                  "     join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id \n" +
                  "     join weareremployment wemp on wemp.weareremployment_id = uinp.weareremployment_id \n" +
                  "     left outer join locker on locker.locker_id = wemp.locker_id \n" +
                  "     left outer join GARMENTDISPENSER on GARMENTDISPENSER.GARMENTDISPENSER_ID = wemp.GARMENTDISPENSER_ID \n" +
                  "     join wearer on wemp.wearer_id = wearer.wearer_id, stay  \n" +
                  "     where wearer.customer_id = view1.customer_link_id \n" +
                  "         AND ui.stay_id = stay.stay_id \n" +
                  "         AND STAY.STAYTYPE = ?  \n" +
                  "         AND UI.STATUS_ID in (?, ?) \n" +
                  "         AND (UI.STAY_ID = ? OR  \n" +
                  (hasLSTCustom ? " (UI.STAY_ID = ? and UI.STATUS_ID in (?, ?)) or " : "") +
                  "           (UI.PLANNEDDELIVERYDATE <= ? AND \n" +
                  "                STAY.STAYNR >= 30 AND STAY.STAYNR <= 99  \n" +
                  ((skipDepositStockItems ) ? "  AND STAY.STAYNR <> 37 \n" : "") +
                  "            AND STAY.STAYNR <> 36)) \n" +
                  "        AND view1.STATUS IN (0, 3) \n" +
                  "        AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n" +
                  "         (select 1 \n" +
                  "              FROM view6_stopAndRouteStop s2 \n" +
                  "             WHERE s2.customer_link_id = view1.Customer_Link_Id \n" +
                  "              and s2.routecontrol_id = view1.ROUTECONTROL_ID \n" +
                  "              AND s2.deliverypoint_id = NVL(NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID),  wemp.DELIVERYPOINT_ID)))               OR \n" +
                  "              NVL(NVL(locker.DELIVERYPOINT_ID,  GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID) = view1.DELIVERYPOINT_ID) \n" +
                  "              and not exists   (select 1  FROM view5_stop s3 \n" +
                  "                  where s3.routecontrol_id = view1.ROUTECONTROL_ID \n" +
                  "                    and s3.customer_link_id = view1.Customer_Link_Id \n" +
                  "                    and ((view1.DELIVERYPOINT_ID is null and s3.DELIVERYPOINT_ID is null) or \n" +
                  "                        (view1.DELIVERYPOINT_ID = s3.deliverypoint_id)) \n" +
                  "                    AND s3.stop_id < view1.stop_id) \n" +
                  "            AND (nvl(UI.LASTINSCANDATE,?) >=  ? ) \n" +
                  "            and not exists  (SELECT --+index(z XIF1UNIQUEITEMFLAG) \n" +
                  "                  Z.UNIQUEITEM_ID \n" +
                  "                   FROM UNIQUEITEMFLAG Z, flag fl \n" +
                  "                  WHERE z.flag_id = fl.flag_id \n" +
                  "                    and fl.includeincompletnesscheck = 'N' \n" +
                  "                    and Z.STARTDATE <= ? \n" +
                  "                    and z.uniqueitem_id = ui.uniqueitem_id) \n" +
                  ((checkOnCustomerDeliverySchemes) ?
                          "        and exists (select /*+index(cdd XPKCUSTOMERDELIVERYDAY)*/ \n" +
                          "              1 \n" +
                          "               from customerdeliveryday cdd \n" +
                          "              where cdd.customer_id = view1.customer_link_id \n" +
                          "                and cdd.deliverytype <> 'P' \n" +
                          "                and cdd.typeofmerchadise = 2 \n" +
                          "                and cdd.day_id = ?)\n" : "") +
                  "         and ((nvl(WEARER.FLAGSTARTDATE, ? ) >=  ? ) or (nvl(WEMP.FLAGSTARTDATE,?) >=? )) \n";
            // The final business-unit clause also closes the parenthesis that opens the inline
            // subquery, in either branch.
            if (hasInternalCalc)
                sql = sql + "  AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                            "         FROM view3_CustomerActivities ca \n" +
                            "        WHERE ca.customer_id = view1.customer_id \n" +
                            "          AND ca.product_id = UI.PRODUCT_ID \n" +
                            "         AND ca.internalprocessingbu_id = ?)) \n";
            else
                sql = sql + " AND UI.BUSINESSUNIT_ID = ?) \n";

        }
        else {
            // Plain form with the same rules, correlated with the outer query's STOP and looking
            // up other stops in STOP directly.
            sql =   " select /*+index(WEMP XIF683WEAREREMPLOYMENT) index(UINP XIF2UNIQUEITEMNONPOOL) index(UI XPKUNIQUEITEM)*/ \n" +
                    "   COUNT(UINP.UNIQUEITEM_ID) \n" +
                    " from uniqueitemnonpool uinp\n" +
                    "       join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id \n" +
                    "       join weareremployment wemp on wemp.weareremployment_id = uinp.weareremployment_id \n" +
                    "       left outer join locker on locker.locker_id = wemp.locker_id\n" +
                    "       left outer join GARMENTDISPENSER on GARMENTDISPENSER.GARMENTDISPENSER_ID = wemp.GARMENTDISPENSER_ID \n" +
                    "       join wearer on wemp.wearer_id = wearer.wearer_id \n" +
                    "       , stay \n" +
                    " where wearer.customer_id = stop.customer_link_id\n" +
                    "       AND ui.stay_id = stay.stay_id\n" +
                    "        AND STAY.STAYTYPE = ? \n" +
                    "       AND UI.STATUS_ID in (?, ?) \n" +
                    "       AND (UI.STAY_ID = ? " +
                     (hasLSTCustom ? " or (UI.STAY_ID = ? and UI.STATUS_ID in (?, ?) ) " : "") +
                    " OR (UI.PLANNEDDELIVERYDATE <= ? \n" +
                    "                               AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n" +
                    (skipDepositStockItems ? "                               AND STAY.STAYNR <> 37 \n" : "") +
                    "                               AND STAY.STAYNR <> 36) \n" +
                    "           ) \n" +
                    "       AND STOP.STATUS IN (0, 3) \n" +
                    "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
                    "                AND \n" +
                    "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n" +
                    "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
                    "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
                    "                                AND s2.routestop_id = rs2.routestop_id \n" +
                    "                                AND s2.deliverypoint_id = NVL( NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID)) \n" +
                    "             ) \n" +
                    "            OR \n" +
                    "        NVL( NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID) = STOP.DELIVERYPOINT_ID \n" +
                    "       ) \n" +
                    "       and not exists (select 1 FROM STOP s2 \n" +
                    "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
                    "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
                    "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
                    "                                       or \n" +
                    "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
                    "                                    ) \n" +
                    "                                AND s2.stop_id < stop.stop_id \n" +
                    "                       )" +
                    "       AND ( nvl(UI.LASTINSCANDATE, ?) >= ? ) \n" +
                    "       and not exists (SELECT --+index(z XIF1UNIQUEITEMFLAG) \n" +
                    "                          Z.UNIQUEITEM_ID \n" +
                    "                       FROM UNIQUEITEMFLAG Z, flag fl \n" +
                    "                       WHERE z.flag_id = fl.flag_id \n" +
                    "                             and fl.includeincompletnesscheck = 'N' \n" +
                    "                             and Z.STARTDATE <= ? \n" +
                    "                             and z.uniqueitem_id = ui.uniqueitem_id) \n" +
                    ((checkOnCustomerDeliverySchemes) ?
                            "        and exists (select /*+index(cdd XPKCUSTOMERDELIVERYDAY)*/\n" +
                                    "              1\n" +
                                    "               from customerdeliveryday cdd\n" +
                                    "              where cdd.customer_id = stop.customer_link_id\n" +
                                    "                and cdd.deliverytype <> 'P'\n" +
                                    "                and cdd.typeofmerchadise = 2\n" +
                                    "                and cdd.day_id = ?)\n" : "") +
                    "       and (( nvl( WEARER.FLAGSTARTDATE, ? ) >= ? ) \n" +
                    "       or ( nvl( WEMP.FLAGSTARTDATE, ? ) >= ? )) \n";
            // Same business-unit rule as the per-customer form, correlated on the stop's customer.
            if (hasInternalCalc)
                sql = sql + "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                            "                   FROM customeractivities ca, productgroup pg, product p \n" +
                            "                         where ca.customer_id = stop.customer_link_id\n \n" +
                            "                         AND ca.activity_id = pg.activity_id \n" +
                            "                         AND pg.productgroup_id = p.productgroup_id \n" +
                            "                         AND p.product_id = UI.PRODUCT_ID \n" +
                            "                         AND ca.processbusinessunit_id = ? \n" +
                            "                         AND ca.internalprocessingbu_id = ?) \n";
            else
                sql = sql + "       AND UI.BUSINESSUNIT_ID = ? \n";
        }

        return sql;
    }

    /**
     * Same pattern as getStayInscanID, with 10.
     */
    private long getStayInStockroomID ()
    {
        try
        {
            return appServerCache.getStayID(1, 10, ServerSessionMgr.getCurrentSession().getLocale());
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
            return 0L;
        }
    }

    /**
     * Maps columns 1 to 9 of a per-line query into a ProductListPerCustomer with product,
     * finishing method and size, each with a description of type 'X' in the session language.
     */
    private ProductListPerCustomer getPLPCFromRS(ResultSet rs) throws SQLException
    {
        ProductListPerCustomer plpc = new ProductListPerCustomer ();
        plpc.setProduct(new Product(rs.getLong(1)));
        plpc.getProduct().setCode(rs.getString(2));
        plpc.getProduct().addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(3)));
        plpc.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
        plpc.getFinishingMethod().setCode(rs.getString(5));
        plpc.getFinishingMethod().addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(6)));
        plpc.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
        plpc.getSizeDefinition().setCode(rs.getString(8));
        plpc.getSizeDefinition().addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(9)));
        return plpc;
    }

    /**
     * Looks up status type 'UI' with code '30'. The distribution-point and route queries use it as
     * the assigned status, and it returns 0 after a logged lookup failure.
     */
    public long getStatusAssignedID ()
    {
        try
        {   return appServerCache.getStatusID("UI", "30", ServerSessionMgr.getCurrentSession().getLocale()); }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
            return 0L;
        }
    }

    /**
     * After a batch insert, runs pdUniqueItem's per-item insert trigger for items in circulation
     * that are not customer-owned. It runs only when the company check matches CustomerCode LST or
     * LSS, or the RENTBASEDONMAX module is present, and the BDE module is absent. The
     * company-specific trigger is used when the company check matches; otherwise the generic one
     * runs with DEFAULT_TIMESTAMP.
     */
    private void triggerAfterInsertInBatch(List<UniqueItem> uiList) throws ServerArchipelException
    {
		boolean isLindstrom = isCustomer(CustomerCode.LST) || isCustomer(CustomerCode.LSS);
		boolean hasRENTBASEDONMAX = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONMAX);
		boolean isBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        if ((isLindstrom || hasRENTBASEDONMAX) &&
                ! isBDE)
        {
            // getStatusInCirculationID runs once per item inside the filter. A failed lookup gives
            // 0, which then matches no item status unless an item's status ID is 0.
            List<UniqueItem> uiForSQMaxList = uiList.stream()
                        .filter(ui -> ui.getStatus().getID() == this.getStatusInCirculationID()
                                && !ui.isCustomerOwned())
                        .collect(Collectors.toList());

            for (UniqueItem uniqueItem : uiForSQMaxList)
			{
				if (isLindstrom)
					pdUniqueItem.triggerAfterInsertOrUpdateOrDeleteForLinstrom(uniqueItem.getID(), 1);
				else
					pdUniqueItem.triggerAfterInsertOrUpdateOrDelete		      (uniqueItem.getID(), 1, DEFAULT_TIMESTAMP);
            }
        }
    }
    /**
     * Case-insensitive comparison of the code with the company short name from
     * databaseSettingsCache.
     */
    private boolean isCustomer(CustomerCode code)
    {
        return code.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    }

}
