package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the collaborator fields below are used without any null check, so they
 * must be set before any method is called.
 */
@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic
{
	/**
	 * Fixed timestamp handed to the trigger call in triggerAfterInsertInBatch when the database
	 * company is not one of the LST/LSS codes.
	 */
	private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

    private PDUniqueItem  pdUniqueItem;
    private ScanService   scanService;
    protected AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr    systemSettingsAndModulesMgr;
    private DatabaseSettingsCache          databaseSettingsCache;

	/**
	 * Inserts, for each map key, as many copies as its Integer value, plus one UNIQUEITEM_LINK row
	 * per copy. A value of zero or less adds nothing for that key; an empty map runs empty batches
	 * and returns an empty list. Exceptions go to ExceptionHandlerServer.handle instead of
	 * propagating directly.
	 */
	public List<? extends UniqueItem> generateUniqueItemInBatch(Map<? extends UniqueItem, Integer> uniqueItemQtyMap) throws ServerArchipelException
	{
        // The connection belongs to the current Transaction and is shared with getTableNextID
        // below; this method must not close or commit it.
        Connection con = Transaction.getConnection();
		PreparedStatement stmt     = null;
		PreparedStatement stmtLink = null;
        List<UniqueItem> uiList = new ArrayList<>();

        try
        {
            // The user ID is read once and stamped on every item and link row in the batch.
            long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();

			stmt     = con.prepareStatement(pdUniqueItem.getCreateDeclaration());
			// RAGGEDITEM_ID is always inserted as null here; createLink fills the remaining
			// placeholders.
			stmtLink = con.prepareStatement("insert into UNIQUEITEM_LINK(" + 
					                        "UNIQUEITEM_LINK_ID, UNIQUEITEM_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP) " + 
					                         "values ( ?, ?, null, ?, ? ) ");

			for ( Map.Entry<? extends UniqueItem, Integer> uniqueItemEntry : uniqueItemQtyMap.entrySet() )
			{
				for (int i = 0; i < uniqueItemEntry.getValue() ; i++)
				{
					// Each unit gets its own copy, so a key with quantity 3 yields three distinct
					// objects with three distinct IDs rather than one object added three times.
					UniqueItem uniqueItem = (UniqueItem) uniqueItemEntry.getKey().makeCopy();
					// IDs are fetched one by one before the batch runs, so each row already has
					// its final key when bound.
					uniqueItem.setID(pdUniqueItem.getTableNextID(Transaction.getConnection(), "UNIQUEITEM"));

                    // The fixed info is copied as well and takes the item's own ID, so item and
                    // fixed info share one key and no copy shares fixed info with the template
                    // key.
                    UniqueItemFixedInfo uniqueItemFixedInfo = (UniqueItemFixedInfo) uniqueItem.getUniqueItemFixedInfo().makeCopy();
                    uniqueItemFixedInfo.setID(uniqueItem.getID());
                    uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

					// A new primary ID is generated per unit, scoped to the item's business unit.
					uniqueItem.setPrimaryID(scanService.generateIdCodeBU(1, uniqueItem.getBusinessUnit().getID(), uniqueItem.getBusinessUnit().getCode()));
					// Parameter 1 is the item ID; createStatement binds the rest starting at index
					// 2, so the declaration's column order must match.
					int index = 1;
					stmt.setLong(index++, uniqueItem.getID());
					PDUniqueItem.createStatement(stmt, sysUserID, true, index, uniqueItem);
					PDUniqueItem.createLink(stmtLink, uniqueItem, sysUserID);
					// This runs after the row has been bound, so the incremented number lands on
					// the returned object, not on the batched row. Example: a key with sequence 5
					// and quantity 3 returns items with 5, 6 and 7.
					if (uniqueItem instanceof UniqueItemNonPool)
					    ((UniqueItemNonPool)uniqueItem).setGarmentSequenceNumber (((UniqueItemNonPool)uniqueItem).getGarmentSequenceNumber() + i);
                    uiList.add(uniqueItem);
					stmt.addBatch();
					stmtLink.addBatch();
				}
			}
			// Item rows run before link rows because each link row carries the UNIQUEITEM_ID of an
			// item in this batch.
			stmt.executeBatch();
			stmtLink.executeBatch();
            // Post-insert processing runs only after both batches have executed, on the full list
            // of copies.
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
        // The list holds the copies in insertion order, with IDs and primary IDs set.
        return uiList;
	}

    /**
     * Builds one of three query shapes. The caller binds parameters by position, and the
     * placeholder count depends on the flags: hasLSTCustom adds three, hasInternalCalc adds two in
     * the per-customer and plain branches but the inline-view branch uses one either way,
     * checkOnCustomerDeliverySchemes adds one or two, and deliveryPointId > 0 adds one in the
     * per-customer branch only. Any change to a fragment must keep the caller's bind order in
     * step.
     */
    private String getSqlScansIn(boolean perCustomer, boolean hasInternalCalc, boolean skipDepositStockItems, long deliveryPointId, boolean checkOnCustomerDeliverySchemes, boolean useInlineViews)
    {
        String     sql              = "";
        final boolean hasLSTCustom    = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
        if  (perCustomer)
        {
            // Per-customer shape: counts distinct items per distribution point, department and
            // resolved delivery point for one customer.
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
            // With internal calculation the item must belong to a product activity processed by
            // the given business units; otherwise it is filtered by its own business unit.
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

            // Stay numbers 30 to 99 form the candidate range, always excluding 36, and 37 too when
            // deposit stock is skipped. A null planned delivery date counts as due in this shape
            // only.
            sql = sql + "                     AND UI.STAY_ID = STAY.STAY_ID \n" +
                        "                     AND STAY.STAYTYPE = ? \n" +
                        "                     AND UI.STATUS_ID IN (?, ?) \n" +
                        "                     AND (UI.STAY_ID = ? \n " +
                               (hasLSTCustom ? " or (UI.STAY_ID = ? and UI.STATUS_ID in(?, ?)) " : "") +
                        "                         OR \n" +
                        "                         ((UI.PLANNEDDELIVERYDATE <= ? or UI.PLANNEDDELIVERYDATE  is null) AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 and STAY.LOCATION <> 2 \n";
            if (skipDepositStockItems)
                sql = sql + "                          AND STAY.STAYNR <> 37 \n";
            sql = sql + "                          AND STAY.STAYNR <> 36)\n" +
                        "                         )\n" +
                        "                     AND (UI.LASTINSCANDATE >= ? OR NVL(UI.LASTINSCANDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') or STAY.STAYNR = 32)\n" +
                        "               )\n";
            // The delivery scheme check is joined inside the per-customer query and takes both
            // customer ID and day ID.
            if (checkOnCustomerDeliverySchemes)
                sql = sql + "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = ?\n" +
                            "               AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n";

            // A null or 01/01/0001 flag start date means no flag; the wearer or the employment
            // being unflagged is enough.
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
            // Inline-view shape: a parenthesised scalar subquery meant to sit inside a select list
            // that supplies the alias view1. The opening parenthesis is closed only by the final
            // fragment appended after this block.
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
            // Both variants end with "))"/")" to close the scalar subquery; this branch binds only
            // the internal processing business unit.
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
            // Plain shape: a count query that relies on an outer alias named stop, supplied by the
            // caller's surrounding query.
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
            // Same product-activity filter as the per-customer shape, correlated on the stop's
            // customer instead of the wearer's.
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
     * Returns 0 when the stay cannot be resolved, after logging only, so callers see 0 instead of
     * an exception.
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
     * Expects columns 1 to 9 in this order: product ID, code and description, then finishing
     * method, then size definition. Descriptions are tagged with the session's current language.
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
     * Status code "30" of type "UI"; returns 0 after logging if not found.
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
     * Runs the per-item post-insert trigger only for the LST/LSS companies or when RENTBASEDONMAX
     * is active, and never when the BDE module is present.
     */
    private void triggerAfterInsertInBatch(List<UniqueItem> uiList) throws ServerArchipelException
    {
		boolean isLindstrom = isCustomer(CustomerCode.LST) || isCustomer(CustomerCode.LSS);
		boolean hasRENTBASEDONMAX = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONMAX);
		boolean isBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        if ((isLindstrom || hasRENTBASEDONMAX) &&
                ! isBDE)
        {
            // Only items that are in circulation and not customer-owned are passed on, each with a
            // count of 1.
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
     * Case-insensitive match of the company short name against the customer code.
     */
    private boolean isCustomer(CustomerCode code)
    {
        return code.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    }
}
