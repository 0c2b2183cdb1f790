package obvatia.dal.garment;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

// Queries and loaders for wearer employments: lookups for embroidery lettering, LCT transaction handling,
// budget and delivery point reads, and the export and upload selections for the ABS standard interface.
@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {
    private PDWearerInventory pdWearerInventory;

    private PDCustomer pdCustomer;

    private PDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Returns the distinct emblem template IDs from the given list that have at least one type-2
     * line with embroidery lettering 'Y' (case-insensitive). Errors go to ExceptionHandlerServer,
     * and the list collected so far is returned.
     */
    public ArrayList checkForEmbroideryLettering(ArrayList IDs) throws ServerArchipelException {
        // check if there are product with embroidery lettering
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement = "SELECT distinct(etl.emblemtemplate_id)" +
                    " FROM emblemtemplateline etl" +
                    " WHERE etl.emblemtemplate_id IN ( " + getParams(IDs.size()) + " )" +
                    " AND upper(etl.embroiderylettering) = 'Y'" +
                    " AND etl.emblemtype = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 0;

            // IDs fill placeholders 1..n, in list order. The emblem type is bound last at n+1, so
            // with 3 IDs the type goes to index 4. Every element must be a Long or the cast fails.
            for (int i = 0; i < IDs.size(); i++) {
                index++;
                stmt.setLong(index, (Long) IDs.get(i));
            }
            index++;

            // Only emblem template lines of type 2 count. The type is bound after the ID list
            // because it sits after the IN clause in the SQL.
            stmt.setInt(index, 2);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Creates a wearer employment (sequence number 1) for the wearer and books the product in its wearer inventory.
     *
     *
     * @param customerID
     * @param wearer
     * @param productID
     * @param transactionCode
     * @return true if product found, otherwise a ServerArchipelException is thrown
     */
    public boolean createWearerEmploymentForLctTransaction(long customerID, Wearer wearer, long productID, Date deliveryDate, String transactionCode) throws ServerArchipelException {

        // 1. get Wearer Employment information
        WearerEmployment weareremployment = new WearerEmployment(-1);

        weareremployment.setWearer(wearer);
        // Sequence number 1 is the one the update path searches for, so later LCT transactions
        // find this employment again.
        weareremployment.setSequenceNumber((short) 1);

        // set once the product is found in the ProductListPerCustomer
        boolean plpcFound = false;

        // The distribution point is loaded before its delivery point is read below.
        long distibutionPointID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);

        weareremployment.setDistributionPoint(new DistributionPoint(distibutionPointID));
        genericLoadInfo(weareremployment.getDistributionPoint());

        // GarmentDispenser and deliveryPoint for wearerEmployment
        // check garmentdisenser
        long gdID = getGarmentDispenserForLctTransaction(customerID);

        // -1 is the "no dispenser" value from getGarmentDispenserForLctTransaction.
        if (gdID == -1) {
            // no dispenser: use the delivery point of the distribution point
            weareremployment.setDeliveryPoint(weareremployment.getDistributionPoint().getDeliveryPoint());
        } else {
            weareremployment.setGarmentDispenser(new GarmentDispenser(gdID));
            genericLoadInfo(weareremployment.getGarmentDispenser());
        }

        // create wearerEmployment
        create(weareremployment);

        //2. load ProductListPerCustomer 
        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);

        // The inventory needs the ID assigned by create, so it is booked only after the employment
        // exists. A product missing from the customer's list ends in an exception, so the method
        // never returns false.
        if (plpc != null) {
            // create or update the wearer inventory
            pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(weareremployment.getID(),
                    productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);
            plpcFound = true;
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
        }
        return plpcFound;

    }

    /**
     * Updates the link of the wearer's sequence-1 employment with the transaction code, current
     * user and time, then creates or updates the inventory line for the product. If the wearer has
     * no such employment, it delegates to createWearerEmploymentForLctTransaction. Returns true
     * only when the customer's product list holds the product. A missing product raises
     * Not_imported_Reason4, which is passed to ExceptionHandlerServer like any other error.
     */
    public boolean updateWearerEmploymentForLctTransaction(long customerID, long wearerID, long productID, Date deliveryDate, String transactionCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        boolean plpcFound = false;

        try {
            // update wearersearchname, system user and timestamp of the link

            sqlStatement = "UPDATE WEAREREMPLOYMENT_LINK WL" +
                    " SET WL.WEARERSEARCHNAME = ?, WL.SYSTEMUSER_ID = ?, WL.TIMESTAMP = ?" +
                    " WHERE WL.WEAREREMPLOYMENT_ID = " +
                    "(SELECT WE.WEAREREMPLOYMENT_ID" +
                    " FROM WEAREREMPLOYMENT WE, WEARER W" +
                    " WHERE WE.WEARER_ID=W.WEARER_ID AND WE.SEQUENCENUMBER = 1" +
                    " AND W.WEARER_ID = ? )  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, transactionCode);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wearerID);

            // Zero rows updated is not an error here; it is only logged. The SELECT below decides
            // whether an employment exists.
            int nrRows = stmt.executeUpdate();
            logger.debug("updateWearerEmploymentForLctTransaction, updated WEAREREMPLOYMENT_LINK for WEARER_ID=" + wearerID + ". NR rows updated = " + nrRows);

            // get WearerEmploymentID
            String sqlString = "SELECT WE.WEAREREMPLOYMENT_ID" +
                    " FROM WEAREREMPLOYMENT WE, WEARER W" +
                    " WHERE WE.WEARER_ID = W.WEARER_ID" +
                    " AND WE.SEQUENCENUMBER = 1";

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("W.WEARER_ID", 1, wearerID, 9);

            // A missing row becomes -1, which sends the wearer down the create path below. The
            // lookup matches only sequence number 1, the same number that create gives a new
            // employment.
            long id = (ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1));

            if (id == -1) {
                Wearer w = new Wearer(wearerID);
                genericLoadInfo(w);
                // No sequence-1 employment exists yet, so one is created together with its
                // inventory. The wearer is loaded first because create needs its details.
                return createWearerEmploymentForLctTransaction(customerID, w, productID, deliveryDate, transactionCode);
            } else {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);

                if (plpc != null) {
                    // Create OR Update WearerInventory
                    pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(id,
                            productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);

                    plpcFound = true;
                } else {
                    throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        return plpcFound;
    }

    /**
     * Returns the garment dispenser for the customer, or -1 when there is none. The caller treats
     * -1 as "deliver to the distribution point's delivery point".
     */
    public long getGarmentDispenserForLctTransaction(long customerID) throws ServerArchipelException {
        long id = -1;

        // nvl turns "no dispenser" into -1, and MAX picks the highest dispenser ID when the
        // customer has several. Only customers with a CUSTOMERGARMENTDISPENSER row are matched.
        String sqlString = "SELECT nvl(MAX(GD.GARMENTDISPENSER_ID), -1)" +
                "   FROM CUSTOMER C" +
                "   LEFT OUTER JOIN" +
                "(GARMENTDISPENSER GD" +
                "   JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID)" +
                " ON GD.CUSTOMER_ID = C.CUSTOMER_ID, CUSTOMERGARMENTDISPENSER CG" +
                "  WHERE C.CUSTOMER_ID = CG.CUSTOMER_ID ";

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("C.CUSTOMER_ID", 1, customerID, 9);

        // get GarmentDispenser
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

        return id;
    }

    /**
     * Returns null when the employment does not exist, or when its wearer is not active today
     * (dateactive..dateinactive, both inclusive).
     */
    public WearerEmployment loadWEBudgetInfo(long wempID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerEmployment weareremployment = null;

        try {
            // GetActualWearerBudget is called once per returned field (actualbudget,
            // actualreserved) with today as both dates. The due date is year-of-week plus one,
            // taken from the budget change date, or from today when that is null. With
            // addannualbudget 0 the day and month come from the wearer's active date; otherwise
            // the date is the first of January. Example: change date in week-year Y and a wearer
            // active since the 15th of March give the 15th of March, Y+1.
            String sqlStatement =
                "select we.weareremployment_id,\n" +
                "       wf.wearerfunction_id,\n" +
                "       wf.annualwearerbudget,\n" +
                "       we.garmentsbudgetchangedate,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualbudget,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualreserved,\n" +
                "       case\n" +
                "         when we.garmentsbudgetchangedate is null then\n" +
                "            (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,\n" +
                "                                    getMonthAsVarchar(w.dateactive),\n" +
                "                                    getDayAsVarchar(w.dateactive))\n" +
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,'1','1')\n" +
                "            end)      \n" +
                "         else\n" +
                "           (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,\n" +
                "                                 getMonthAsVarchar(w.dateactive),\n" +
                "                                 getDayAsVarchar(w.dateactive))\n" +
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,'1','1')\n" +
                "            end)\n" +
                "       end duedate\n" +
                "  from wearer w, weareremployment we, wearerfunction wf\n" +
                " where w.wearer_id = we.wearer_id\n" +
                "   and we.wearerfunction_id = wf.wearerfunction_id\n" +
                "   and sysdate between w.dateactive and w.dateinactive\n" +
                "   and we.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);

            rs = stmt.executeQuery();
            int idx = 1;
            if ((rs.next())) {
                long id = rs.getLong(idx++);
                weareremployment = new WearerEmployment(id);

                // wasNull must follow this getLong directly, because getLong returns 0 for a NULL
                // function ID.
                id = rs.getLong(idx++);

                // check for function
                if (rs.wasNull()) {
                    weareremployment.setWearerFunction(null);

                } else {
                    weareremployment.setWearerFunction(new WearerFunction(id));
                }

                // the annual budget is only read when there is a function
                if (weareremployment.getWearerFunction() != null) {

                    weareremployment.getWearerFunction().setAnnualWearerBudget(rs.getInt(idx++));
                    weareremployment.setAnnualBudgetIncrease(weareremployment.getWearerFunction().getAnnualWearerBudget());
                } else {
                    // With no function the budget column is skipped, so the later columns keep
                    // their positions: change date 4, actual 5, reserved 6, due date 7.
                    idx++;
                }

                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                weareremployment.setActualBudget(rs.getInt(idx++));
                weareremployment.setReservedBudget(rs.getInt(idx++));
                weareremployment.setAnnualBudgetDueDate(rs.getDate(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return weareremployment;
    }

    public long getMainCustomerDeliveryPointID(long wearerEmpID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Precedence is garment dispenser, then delivery point, then locker. Only the first
            // non-null link is used, even if others are set.
            String sqlStatement = "select \n" +
                    "  (case \n" +
                    "  when w.garmentdispenser_id is not null then \n" +
                    "\n" +
                    "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, garmentdispenser gd where dp.deliverypoint_id = gd.deliverypoint_id \n" +
                    "            and w.garmentdispenser_id = gd.garmentdispenser_id)\n" +
                    "  when w.deliverypoint_id is not null then \n" +
                    "          (select dp.maincustomerdeliverypoint_id from deliverypoint dp where dp.deliverypoint_id = w.deliverypoint_id )\n" +
                    "  \n" +
                    "  when w.locker_id is not null then\n" +
                    "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, locker l where l.deliverypoint_id = dp.deliverypoint_id and l.locker_id = w.locker_id)           \n" +
                    "            \n" +
                    "            \n" +
                    "  end )\n" +
                    "from weareremployment w \n" +
                    "where w.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx, wearerEmpID);

            rs = stmt.executeQuery();
            if ((rs.next())) {
                long id = rs.getLong(1);

                // no main customer delivery point found
                if (rs.wasNull()) {
                    // A row with a NULL result and a missing row both give -1, so callers cannot
                    // tell them apart.
                    return -1;
                }

                return id;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return -1;
    }

    /**
     * Employment IDs of the customer's active, non-pool-dummy wearers at dispensers whose code
     * lies between minGD and maxGD (string comparison, both inclusive). Ordered by wearer number.
     */
    public List<Long> getWEForABSStandardInitialUpload(long customerID, String minGD, String maxGD, int selectedInterfaceType,
            int selectedSeqNo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
        // The same date bounds both ends: a wearer is active from dateactive inclusive until
        // dateinactive exclusive.
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "select we.weareremployment_id \n" +
                    "  from weareremployment we, wearer w, garmentdispenser gd, customergarmentdispenser cgd \n" +
                    " where we.wearer_id = w.wearer_id \n" +
                    "   and w.customer_id = ? \n" +
                    "   and we.garmentdispenser_id is not null \n" +
                    "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                    "   and gd.code >= ? \n" +
                    "   and gd.code <= ?" +
                    "    and w.dateactive <= ? \n" +
                    "   and w.dateinactive > ? \n" +
                    "   and cgd.customer_id = w.customer_id" +
                    "    and cgd.interface = ? and cgd.sequencenumber = ? " +
                    "\t\tand GD.SEQUENCENUMBER = ?" +
                    "    and w.dummyforpool = 'N' " +
                    "order by w.wearernumber ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, minGD);
            stmt.setString(index++, maxGD);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            stmt.setInt(index++, selectedInterfaceType);
            stmt.setInt(index++, selectedSeqNo);
            // The selected sequence number is bound twice: for the customer dispenser link and for
            // the dispenser itself.
            stmt.setInt(index, selectedSeqNo);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Pool item IDs for the customer's dispensers in the code range, ordered by product code, size
     * code and primary ID. Either issue-date bound may be null to leave that side open.
     */
    public List<Long> getPoolItemForExportGarments(long customerID, String minGD, String maxGD, Date fromIssueDate,
            Date toIssueDate, int selectedInterfaceType, int selectedSeqNo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "select ui.uniqueitem_id \n" +
                    "  from uniqueitem          ui, \n" +
                    "       uniqueitemfixedinfo uif, \n" +
                    "       distributionpoint   dp, \n" +
                    "       department          d, \n" +
                    "       weareremployment    we, \n" +
                    "       garmentdispenser    gd, \n" +
                    "\t\t\t\tcustomergarmentdispenser cgd," +
                    "        product p, \n" +
                    "       sizedefinition sd \n" +
                    " where ui.uniqueitem_id = uif.uniqueitem_id \n" +
                    "   and ui.poolitem = ? \n" +
                    "   and ui.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and dp.department_id = d.department_id \n" +
                    "   and d.customer_id = ?\n" +
                    "   and ui.businessunit_id = ? \n" +
                    "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                    "   and we.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and gd.code >= ? \n" +
                    "   and gd.code <= ? \n" +

                    (fromIssueDate != null ? "   and uif.lastissuedate >= ? \n" : "") +
                    (toIssueDate != null ? "   and uif.lastissuedate <= ? \n" : "") +
                    "   and cgd.interface = ?" +
                    "    and cgd.sequencenumber = ?" +
                    "    and gd.sequencenumber = ?" +

                    "    and ui.product_id = p.product_id \n" +
                    "   and ui.sizedefinition_id = sd.sizedefinition_id \n" +
                    " order by p.code, sd.code, ui.primaryid";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Binds poolitem = 1, so only pool items are returned.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            // The items are limited to the session's current business unit.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++, minGD);
            stmt.setString(index++, maxGD);
            // The issue-date placeholders exist only when their dates are non-null. Binding them
            // conditionally, in the same order as the SQL, keeps the later indexes aligned.
            if (fromIssueDate != null) {
                stmt.setDate(index++, fromIssueDate);
            }
            if (toIssueDate != null) {
                stmt.setDate(index++, toIssueDate);
            }
            stmt.setInt(index++, selectedInterfaceType);
            stmt.setInt(index++, selectedSeqNo);
            stmt.setInt(index++, selectedSeqNo);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Builds detached UniqueItemNonPool objects holding only the exported fields. The nested
     * employment, wearer, dispenser, product, size and inventory objects are new and carry no IDs.
     */
    public List<UniqueItemNonPool> getGarmentsInCirculationForABSStandardInitExport(long customerID, String minGDCode,
            String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned, int selectedInterfaceType,
            int selectedSeqNo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The SQL text depends on fromIssueDate, includeAssigned and selectedSeqNo. The binds
            // below must follow the placeholder order that this builder produces.
            String sqlStatement = getSqlStatementForGarmentsInCirculationForABSStandardInitExport(fromIssueDate, includeAssigned, selectedSeqNo);

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, minGDCode);
            stmt.setString(index++, maxGDCode);
            stmt.setLong(index++, selectedInterfaceType);
            stmt.setLong(index++, selectedSeqNo);
            stmt.setLong(index++, selectedSeqNo);
            // Two binds of the same date, as the current-date pair of the built SQL.
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            // Only fromIssueDate decides whether both issue dates are bound, so toIssueDate is
            // bound whenever fromIssueDate is set. includeAssigned adds "30" next to "20", one
            // placeholder more.
            if (fromIssueDate != null) {
                if (!includeAssigned) {
                    stmt.setString(index++, "20");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                } else {
                    stmt.setString(index++, "20");
                    stmt.setString(index++, "30");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                }
            } else if (!includeAssigned) {
                stmt.setString(index++, "20");
            } else {
                stmt.setString(index++, "20");
                stmt.setString(index++, "30");
            }

            rs = stmt.executeQuery();

            List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
            UniqueItemNonPool ui;
            // Columns are read by fixed position 1..19, so any column added to or reordered in the
            // builder's select list must be mirrored here.
            while (rs.next()) {
                ui = new UniqueItemNonPool();
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
                // Flags are true only for an exact "Y". Null or any other value reads as false.
                ui.getWearerEmployment().getWearer().setDummyForPool("Y".equals(rs.getString(9)));
                ui.getWearerEmployment().getWearer().setSearchName(rs.getString(11));
                ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(16));
                ui.setProduct(new Product());
                ui.setSizeDefinition(new SizeDefinition());
                ui.getProduct().setCode(rs.getString(2));
                ui.setPrimaryID(rs.getString(3));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
                ui.getSizeDefinition().setCode(rs.getString(5));
                ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
                ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
                ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(13));
                ui.getWearerEmployment().getGarmentDispenser().setUseSecondaryID("Y".equals(rs.getString(19)));
                ui.setWashesTotal(rs.getInt(7));
                ui.setSecondaryID(rs.getString(8));
                ui.setGarmentSequenceNumber(rs.getInt(10));
                ui.setWearerInventory(new WearerInventory());
                ui.getWearerInventory().setPersonalizedGarment("Y".equals(rs.getString(12)));
                ui.getProduct().setLegacyProductCode(rs.getString(14));
                ui.getSizeDefinition().setLegacySizeCode(rs.getString(15));
                ui.setCustomerOwned("Y".equals(rs.getString(17)));
                ui.setPoolItem(rs.getInt(18));
                all.add(ui);
            }

            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only after an exception was handled, so callers get null here but an empty list
        // when no rows match.
        return null;

    }
}
