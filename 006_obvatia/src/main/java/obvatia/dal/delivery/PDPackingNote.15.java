package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for packing notes. Builds and runs the queries for
 * packing notes and bundle packing note lines tied to route controls.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns the customer-specific bundle size for the product, size and finishing method active
     * on deliveryDate. Returns 0 when no active row has bundle put-up type, or when an exception
     * is handled.
     */
    private int getPLPCCustomBundleSize(final long customerID, final long productID, final long sizeID, final long finMethID, final Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            boolean putUpTypeBundle = false;
            final String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.specificputuptype, p.putuptype, plpc.custombundlesize "
                    + "from productlistpercustomer plpc, product p "
                    + "where plpc.customer_id = ? "
                    + "      and plpc.product_id = ? "
                    + "      and plpc.sizedefinition_id = ? "
                    + "      and plpc.finishingmethod_id = ? "
                    + "      and plpc.dateactive <= ? "
                    + "      and plpc.dateinactive >= ? "
                    + "      and p.product_id = plpc.product_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finMethID);
            // The same date is bound as both bounds, so a row qualifies when dateactive <= date <=
            // dateinactive, both ends inclusive.
            stmt.setDate(5, deliveryDate);
            stmt.setDate(6, deliveryDate);
            rs = stmt.executeQuery();
            // the first row whose put-up type is bundle gives the custom bundle size
            while (rs.next()) {
                long plpcPutUpType = rs.getInt(1);
                long productPutUpType = rs.getInt(2);
                int customBundle = rs.getInt(3);

                // A specific put-up type of 0 means none is set for this customer, so the
                // product's own put-up type decides. Any non-zero value overrides it. For example,
                // a specific type of 0 with a product type of 3 is a bundle, while a specific type
                // of 5 with a product type of 3 is not.
                if (plpcPutUpType == 0L) {
                    putUpTypeBundle = productPutUpType == 3L;
                } else {
                    putUpTypeBundle = plpcPutUpType == 3L;
                }

                if (putUpTypeBundle) {
                    return customBundle;
                }
            }
            return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Only routes whose getBundleTagsFlatw() is non-zero are queried. The others contribute
     * nothing to the result.
     */
    public ArrayList getBundlePackingNotesForRouteControls(final ArrayList routes, final String minPlantDep, final String maxPlantDep) throws ServerArchipelException {
        ArrayList all = new ArrayList();
        Iterator it = routes.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl) it.next();
            if (rc.getRoute().getBundleTagsFlatw() != 0) {
                all.addAll(getBundlePackingNotesForRouteControl(rc, minPlantDep, maxPlantDep));
            }
        }
        return all;
    }

    /**
     * Returns one PackingNoteLine per bundle line (put-up type 3) of the route control, each with
     * its own PackingNote built from the row. Lines of the same note therefore get separate
     * PackingNote objects. Returns null if an SQLException is handled.
     */
    public ArrayList getBundlePackingNotesForRouteControl(RouteControl rc, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT H.PACKINGNOTE_ID, H.NOTENUMBER, H.PLANTDEPARTMENT_ID, PD.CODE, "
                    + "    dp.distributionpoint_id, dp.distributionpointnumber, d.department_id, d.departmentnumber, "
                    + "    C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.PAYMENTMETHOD, C.VISITADDRESS_ID, "
                    + "   l.packingnoteline_id, l.standardamount, l.tobedeliveredamount, "
                    + "   l.product_id, p.code p_code, " + getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT") + " p_desc, p.packingamount, "
                    + "   l.sizedefinition_id, s.code s_code, " + getCFsDescriptionSubSelect("L.SIZEDEFINITION_ID", "SIZEDEFINITION") + " s_desc, "
                    + "    l.finishingmethod_id, f.code, " + getCFsDescriptionSubSelect("L.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " f_desc, "
                    + "   (select ps.packingamount from productsize ps "
                    + "     where ps.product_id = l.product_id "
                    + "      and ps.sizedefinition_id = l.sizedefinition_id) ps_bundle, "
                    + "    h.deliverydate, h.stopnumber "
                    + "FROM PACKINGNOTE H, PLANTDEPARTMENT PD, "
                    + "     DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, "
                    + "     packingnoteline l, product p, sizedefinition s, finishingmethod f "
                    + "WHERE H.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
                    + "       AND PD.CODE >= ? AND PD.CODE <= ? "
                    + "      AND H.ROUTECONTROL_ID = ? "
                    + "       AND H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                    + "       AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
                    + "       AND D.CUSTOMER_ID = C.CUSTOMER_ID "
                    + "       and l.packingnote_id = H.PACKINGNOTE_ID "
                    + "      and l.putuptype = ? "
                    + "      and l.product_id = p.product_id "
                    + "      and l.sizedefinition_id = s.sizedefinition_id "
                    + "      and l.finishingmethod_id = f.finishingmethod_id";
            stmt = con.prepareStatement(sqlStatement);
            // The first three placeholders belong to the language-dependent description
            // subselects, which come before the WHERE clause in the text. The plant department
            // range and the route control follow them as 4 to 6.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setString(4, minPlantDep);
            stmt.setString(5, maxPlantDep);
            stmt.setLong(6, rc.getID());
            // 3 is the bundle put-up type. The line is given the same value below.
            stmt.setInt(7, 3);
            ArrayList al = new ArrayList();
            PackingNote pn;
            DistributionPoint dp;
            PlantDepartment pd;
            Department d;
            Customer c;
            long pnID = -1;
            PackingNoteLine pl;
            Product p;
            SizeDefinition s;
            FinishingMethod f;
            rs = stmt.executeQuery();
            while (rs.next()) {
                pnID = rs.getLong(1);
                pn = new obvatia.bl.delivery.PackingNote(pnID);
                pn.setNoteNumber(rs.getLong(2));
                pd = new PlantDepartment(rs.getLong(3));
                pd.setCode(rs.getString(4));
                pn.setPlantDepartment(pd);
                dp = new DistributionPoint(rs.getLong(5));
                dp.setDistributionPointNumber(rs.getLong(6));
                d = new Department(rs.getLong(7));
                d.setNumber(rs.getLong(8));
                c = new Customer(rs.getLong(9));
                c.setNumber(rs.getLong(10));
                c.setName(rs.getString(11));
                c.setPaymentMethod(rs.getInt(12));
                c.setVisitAddress(new Address(rs.getLong(13)));
                d.setCustomer(c);
                dp.setDepartment(d);
                pn.setDistributionPoint(dp);
                // rc is loaded again for every row, although it does not change inside the loop.
                genericLoad(rc);
                pn.setRouteControl(rc);
                pn.setDeliveryDate(rs.getDate(28));
                pn.setStopNumber(rs.getInt(29));
                pl = new PackingNoteLine(rs.getLong(14));
                pl.setStandardAmount(rs.getInt(15));
                pl.setToBeDeliveredAmount(rs.getInt(16));
                p = new Product(rs.getLong(17));
                p.setCode(rs.getString(18));
                p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(19)));
                p.setPackingAmount(rs.getShort(20));
                s = new SizeDefinition(rs.getLong(21));
                s.setCode(rs.getString(22));
                s.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(23)));
                f = new FinishingMethod(rs.getLong(24));
                f.setCode(rs.getString(25));
                f.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(26)));
                pl.setPutUpType(3);
                // This is the bundle size from productsize, used as the default. It is overridden
                // only by a customer-specific size greater than 1, so a result of 0 (no bundle
                // row) or 1 keeps the productsize value.
                pl.setUpdateRentQty(rs.getInt(27)); // bundle qty in ps
                pl.setProduct(p);
                pl.setSizeDefinition(s);
                pl.setFinishingMethod(f);
                pl.setPackingNote(pn);
                // load qty from productlistspercustomer
                int plpcBundleSize = getPLPCCustomBundleSize(c.getID(), p.getID(), s.getID(), f.getID(), pn.getDeliveryDate());
                if (plpcBundleSize > 1) {
                    pl.setUpdateRentQty(plpcBundleSize);
                }
                al.add(pl);
            }
            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Concatenates the notes of each route control in list order. Each route keeps its own stop
     * number sort.
     */
    public ArrayList getPackingNotesForRouteControls(final List<RouteControl> routes, final String minPlantDep, final String maxPlantDep, final boolean showOnlyFromInternalBU) throws ServerArchipelException {
        ArrayList all = new ArrayList();
        Iterator it = routes.iterator();
        while (it.hasNext()) {
            RouteControl rc = (RouteControl) it.next();
            all.addAll(getPackingNotesForRouteControl(rc, minPlantDep, maxPlantDep, showOnlyFromInternalBU));
        }
        return all;
    }

    /**
     * Builds one PackingNote per row, skipping notes linked to a customer packing note. The
     * columns are read by a running index, so the reads must follow the select list of
     * prepareSQLForPackingNotesForRouteControl exactly, including the two load optimizer columns
     * that are selected only when that module is present.
     */
    public ArrayList getPackingNotesForRouteControl(final RouteControl rc, final String minPlantDep, final String maxPlantDep, final boolean showOnlyFromInternalBU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = prepareSQLForPackingNotesForRouteControl(minPlantDep, maxPlantDep);
            if (showOnlyFromInternalBU)
                sqlStatement += " and PN.INTERNALPROCESSINGBU_ID = ? ";
            // A flag of 1 sorts by ascending stop number. Any other value sorts descending.
            if (rc.getRoute().getPutUpReportPerCustomer() == 1) {
                sqlStatement += " order by PN.STOPNUMBER ";
            } else {
                sqlStatement += " order by PN.STOPNUMBER DESC";
            }
            // Placeholders are numbered in text order: the min code, then the max code, each
            // present only when non-null, then the route control, then the optional business unit.
            // The binds below must follow the same order and the same null checks.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            if (minPlantDep != null)
                stmt.setString(idx++, minPlantDep);
            if (maxPlantDep != null)
                stmt.setString(idx++, maxPlantDep);
            stmt.setLong(idx++, rc.getID());
            if (showOnlyFromInternalBU)
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            ArrayList al = new ArrayList();
            PackingNote pn;
            rs = stmt.executeQuery();
            while (rs.next()) {
                pn = new PackingNote();
                idx = 1;
                pn.setNoteNumber(rs.getLong(idx++));
                // underlying objects
                pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
                pn.setStopNumber(rs.getInt(idx++));
                pn.setRoute(rc.getRoute());
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.getCustomer().setDelnoteForBulkputupItems(rs.getInt(idx++));
                pn.getCustomer().setLanguage(new Language());
                pn.getCustomer().getLanguage().setCode(rs.getString(idx++));
                pn.getCustomer().getLanguage().setTranslateDescription("Y".equals(rs.getString(idx++)));
                pn.setStraightEvenReturn("Y".equals(rs.getString(idx++)));
                pn.setID(rs.getLong(idx++));
                // The skip happens before the remaining columns are read. This is harmless only
                // because idx is reset to 1 for every row.
                if (isLinkedToCustomerPackingNote(pn.getID()))
                    continue;
                pn.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(idx++)));
                pn.getCustomer().setName(rs.getString(idx++));
                // hasLoadOptimizer() is checked again here and must give the same answer as when
                // the SQL was built. Otherwise every later column shifts by two.
                if(hasLoadOptimizer()) {
                    if (pn.getCustomer() != null) {
                        pn.getCustomer().setAutoLoadPacking("Y".equals(rs.getString(idx++)));
                        pn.getCustomer().setPrintLoadOptimizerDocument(rs.getByte(idx++));
                    } else {
                        idx += 2;
                    }
                    // Lines are loaded eagerly only for customers with auto load packing on and
                    // the load optimizer document flag equal to 1.
                    if (pn.getCustomer().isAutoLoadPacking() && pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
                    	pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
                }

                // underlying objects
                pn.setStatus(new Status(rs.getLong(idx++)));
                genericLoadInfo(pn.getStatus());
                pn.setTimestamp(rs.getTimestamp(idx++));
                pn.setOrigin(rs.getInt(idx++));
                // This is the last column, so idx is not advanced.
                pn.setDeliveryDate(rs.getDate(idx));	
                al.add(pn);
            }
            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The result decides which columns are selected and read, so it must not change between
     * building and reading a query.
     */
    private boolean hasLoadOptimizer( ) {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
    }

    /**
     * The cancelled (40) and pre-packing note (60) status IDs are looked up and inlined as
     * numbers, so neither status is ever returned. The placeholders for the min and max codes
     * appear only when those arguments are non-null, and the caller must bind the parameters to
     * match. The text ends without ORDER BY so callers can append further conditions first.
     */
    public String prepareSQLForPackingNotesForRouteControl(String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());     
        String sqlStatement =
        		"select PN.NOTENUMBER,PN.ROUTECONTROL_ID,PN.STOPNUMBER,\n" +
        		         "C.CUSTOMER_ID, C.DELNOTEFORBULKPUTUPITEMS, L.CODE, L.TRANSLATEDESCRIPTION, PN.STRAIGHTEVENRETURN, PN.PACKINGNOTE_ID,\n" +
        		         "C.SUPPRESSPRINTDELNOTE, C.NAME\n" +
        		         ((hasLoadOptimizer()) ? ", C.AUTOLOADPACKING, C.PRINTLOADOPTIMIZERDOCUMENT,\n" : ",\n") +
        		         "PN.STATUS_ID, PN.TIMESTAMP, PN.ORIGIN, PN.DELIVERYDATE \n" +
                         "from PACKINGNOTE PN, PLANTDEPARTMENT PD, DISTRIBUTIONPOINT DP, DEPARTMENT DEP,CUSTOMER C, LANGUAGES L\n" +
                         "where PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n"
                + ((minPlantDep != null) ? "and PD.CODE >= ?\n" : "\n")
                + ((maxPlantDep != null) ? "and PD.CODE <= ?\n" : "\n");
        sqlStatement += "and PN.ROUTECONTROL_ID = ? and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                         "and DEP.CUSTOMER_ID = C.CUSTOMER_ID AND C.LANGUAGE_ID = L.LANGUAGE_ID\n" +
                         "and PN.STATUS_ID not in (" + statusIDCANCELLED + ", " + statusIDPREPACKINGNOTE + ")\n";
        return sqlStatement;
    }

    /**
     * Has a single placeholder, the route control ID. The last column counts the containers of
     * each packing note. Cancelled and pre-packing notes are excluded in the same way as in the
     * route control query.
     */
    public String prepareSQLForPackingNotesForPackingAssistant() throws ServerArchipelException {
        long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale());        
        String sqlStatement =
        		" select PN.NOTENUMBER, C.CUSTOMER_ID, C.DELNOTEFORBULKPUTUPITEMS, "
        			+" L.CODE, L.TRANSLATEDESCRIPTION, PN.STRAIGHTEVENRETURN, PN.PACKINGNOTE_ID, C.SUPPRESSPRINTDELNOTE, C.NAME, "
        			+" (select count(*) from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) "
        		+" from PACKINGNOTE PN, PLANTDEPARTMENT PD, DISTRIBUTIONPOINT DP, DEPARTMENT DEP,CUSTOMER C, LANGUAGES L "
        		+" where PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
        		+" AND PN.ROUTECONTROL_ID = ? AND "
        		+" PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
        		+" DEP.CUSTOMER_ID = C.CUSTOMER_ID AND C.LANGUAGE_ID = L.LANGUAGE_ID AND "
        		+" PN.status_id not in (" + statusIDCANCELLED + ", " + statusIDPREPACKINGNOTE + ") ";
        return sqlStatement;
    }
}
