package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Counts the unique items expected for one delivery, per product and per kind of stay. It also
 * counts what is already scanned and adds variations, standard deliveries and clean counts.
 */
@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {

    private PDUniqueItem pdUniqueItem;
    private PDBusinessUnit pdBusinessUnit;
    protected AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Exactly one of customerID, departmentID or routeID is meant to be set; -1 means unset, and
     * they are checked in that order. dateOfNextDelivery is bound into almost every query.
     */
    public List getExpectedUniqueItems(Date dateOfNextDelivery, long customerID, long departmentID, long routeID, 
                                       boolean showAllInOutscanSortBatch, String batchNumber, long processingBusinessUnitID,
                                       long processingPlantDepartmentID, 
                                       long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, 
                                       boolean isGarmentBatchSort) throws ServerArchipelException {
        List arrayWithAllProducts = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable expectedProducts = new Hashtable();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);        
        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
        // The internal plant is looked up only with internal calculation; otherwise it is -1.
        long internalPlantID = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitID) : -1L;
        long rcID = -1;
        if (routeID != -1) {
            // The route control is the one for this route on the delivery date. rcID stays -1
            // without a route, which also drops the route control filter on packing notes.
            rcID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID",
                                             routeID, "DRIVINGDATE", dateOfNextDelivery); // rc ID
        }
        long statusPackingNoteInProgress = -1;
        try {
            // A failed lookup is only logged and leaves -1, so the queries still run with -1 as
            // the status.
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
        int ssINCLUDEINSCANPOOLINCC = getIntValueForSystemSetting("INCLUDEINSCANPOOLINCC");
        int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        int compCheckOnUnique = getIntValueForSystemSetting("COMPCHECKNONUNIQUE");
        int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
        boolean hasCLEANROOMBATCHES = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);        
        int numberOfWantedStays = 0;
        // 0 = PLUSMAINTENANCE, 1 = MAINTENANCE, 2 = REWASH, 3 = LATE, 4 = ASSIGNED, 5 = PIECESINOUTSCAN, 6 = PIECESINDELIVERYSCAN
        long[] expectedStaysID = null;
        if ((batchNumber != null) && (!batchNumber.isEmpty())) {
            // The first five slots are inscan, repair, rewash, late and the stay looked up with 1
            // and 10. The zeros after them are only slot placeholders and are never bound as
            // stays.
            expectedStaysID = new long[] { getStayInscanID(), getStayRepairID(), getStayRewashID(), getStayLateID(),
                                           appServerCache.getStayID(1, 10,
                                                                    ServerSessionMgr.getCurrentSession().getLocale()), 0, 0, 0, 0, 0, 0 };
        } else {
            expectedStaysID = new long[] { getStayInscanID(), getStayRepairID(), getStayRewashID(), getStayLateID(),
                                           appServerCache.getStayID(1, 10,
                                                                    ServerSessionMgr.getCurrentSession().getLocale()), 0, 0, 0 };
        }
        numberOfWantedStays = expectedStaysID.length;
        boolean skipDepositStockItems = (depositStockInCc == 1);
        // For example, with MAXCOMPLETENESSDAYS at 14, items last inscanned more than 14 days
        // before today drop out. Items never inscanned are kept through the year 1 default in the
        // SQL.
        Date minimumInscanDate = Date.valueOf(LocalDate.now().minusDays(maxCompletenessDays));
        int dayNo = 0;
        // Without a delivery date the day number stays 0.
        if (dateOfNextDelivery != null) {
            dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
        }
        // A processing unit of 0 or less falls back to the session's current business unit.
        long businessUnitId =
            (processingBusinessUnitID > 0 ? processingBusinessUnitID : ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
        int deliveryDateDetermination = -1;
        try {
            deliveryDateDetermination =
                systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
        }
        // The customer delivery day check is skipped only when DELIVERYDETERMINATION is 1. A
        // failed read leaves -1, so the check stays on.
        boolean checkOnCustomerDeliveryScheme = (deliveryDateDetermination != 1);
        String sqlPoolWhere = ""; // to store the subquery for items which are in a batch in the cleanroom and not inscanned in progress
        String sqlPoolTables = "";
        try {
            String sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, COUNT(UNIQUEITEM.UNIQUEITEM_ID) noIN \n";
            String sqlTables = "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON \n" +
            "              (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n     , UNIQUEITEM \n";
            sqlPoolTables = sqlTables;
            String sqlWhere =
            " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID \n" + "       and UNIQUEITEM.POOLITEM = ? \n";
            // The pool WHERE starts from the base condition, before the business unit filter, and
            // gets its own CB.BUSINESSUNIT_ID filter instead.
            sqlPoolWhere = sqlWhere;
            if (hasInternalCalc) {
                sqlWhere =
                        sqlWhere + "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg \n" + "                   WHERE ca.customer_id = WEARER.CUSTOMER_ID \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                        "  AND ca.processbusinessunit_id = ? " + (internalBusinessUnitID != -1 ? "  AND " : " OR ") + " ca.internalprocessingbu_id = ? \n ) \n";
            } else {
                sqlWhere = sqlWhere + "       AND UNIQUEITEM.BUSINESSUNIT_ID = ? \n";
            }
            String sqlWhereAddition =
                "       AND UNIQUEITEM.STATUS_ID in ( ?,  ?) \n" + "       AND (UNIQUEITEM.LASTINSCANDATE >= ? OR nvl(UNIQUEITEM.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
                "       and not exists (SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id \n" +
                "                       and fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = UNIQUEITEM.UNIQUEITEM_ID) \n";
            sqlWhere = sqlWhere + sqlWhereAddition;
            sqlPoolWhere = sqlPoolWhere + " and cb.businessunit_id =? " + sqlWhereAddition;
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
            String sqlStatement =
                sqlColumns + sqlTables + sqlWhere + " AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ?  AND UNIQUEITEM.STAY_ID = ? ";
            String sqlStatementLatePieces = sqlColumns + sqlTables + sqlWhere;
            // the last stays are not counted in the loop below but by the separate queries that follow it
            int substractWantedStays = ((batchNumber != null) && !batchNumber.isEmpty()) ? 6 : 3;
            // With clean room batches and INCLUDEINSCANPOOLINCC set to 1, pool items in inscanned
            // clean room batches are added to the non-pool counts through UNION ALL. The outer
            // query sums both per product.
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
                String sqlQueryForPool = sqlColumns + sqlPoolTables + sqlPoolWhere + groupBy;
                String sqlTotalQuery =
                    "SELECT TT.PRODUCT_ID, TT.CODE, TT.DESCRIPTION, sum(TT.NOIN) from ( " + sqlQueryForPool +
                    " union all " + sqlStatement + groupBy + " ) TT group by TT.PRODUCT_ID, TT.CODE, TT.DESCRIPTION";
                stmt = con.prepareStatement(sqlTotalQuery);
            } else {
                stmt = con.prepareStatement(sqlStatement + groupBy);
            }
            int crtStay;
            // The statement is prepared once and re-executed with new bind values per stay. This
            // works only because every pass binds the same number of parameters in the same order
            // as the placeholders in the SQL text.
            for (crtStay = 0; crtStay < (numberOfWantedStays - substractWantedStays); crtStay++) {
                // get number of inscanned items per product and per stay
                if (crtStay != 3) { // skip late
                    int index = 1; // needed for all flows

                    // In the pool variant the pool query comes first in the UNION ALL text. Its
                    // placeholders must therefore be bound before the non-pool ones, in the exact
                    // order they appear in sqlPoolWhere.
                    if (hasCLEANROOMBATCHES && ssINCLUDEINSCANPOOLINCC == 1) {
                        stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
                        stmt.setInt(index++, 1); // UNIQUEITEM.POOLITEM = ?
                        stmt.setLong(index++, businessUnitId); // cb.businessunit_id = ?
                        // For the assigned stay (slot 4), unless the LSTCUSTOM module is present,
                        // both status placeholders get the assigned status, so only assigned items
                        // count. All other stays accept in-circulation or assigned.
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
                        // These three values fill the CB.BATCHSTATUS not in (?, ?, ?) list. Its
                        // arity must stay three to match the SQL built above.
                        stmt.setInt(index++, 10); // CB.BATCHSTATUS not in ( ?,
                        stmt.setInt(index++, 3); // CB.BATCHSTATUS not in ( ?,
                        stmt.setInt(index++, 2); // CB.BATCHSTATUS not in ( ?,
                        // Only one of customer, department or route narrows the pool. The bound
                        // value must follow the same precedence as the branch that built
                        // sqlPoolWhere, or the placeholder count will not match.
                        if (customerID != -1) { // either customerID or departmentID or routeID
                            stmt.setLong(index++, customerID);
                        } else if (departmentID != -1) {
                            stmt.setLong(index++, departmentID);
                        } else if (routeID != -1) {
                            // The route branch of the pool subquery has three placeholders, the
                            // two stop statuses and then the route control ID, in that order. rcID
                            // is -1 when no route was given, but this branch runs only when
                            // routeID is set.
                            stmt.setInt(index++, 0); // ST.STATUS in (?, ?)
                            stmt.setInt(index++, 3); // ST.STATUS in (?, ?)
                            stmt.setLong(index++, rcID); // RC.ROUTECONTROL_ID = ?
                        }
                    }

                    // Non-pool bindings start here. In the plain variant index is still 1; in the
                    // pool variant it continues after the pool parameters.
                    stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID());
                    stmt.setInt(index++, 2); // UNIQUEITEM.POOLITEM = ?
                    // With internal calculation the EXISTS subquery has two business unit
                    // placeholders. The second falls back to the processing unit when no internal
                    // unit is given; in that case the SQL joins them with OR instead of AND.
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
                    // Bind order mirrors the string built for the same branch: the selection key
                    // first, then the day ID only when the delivery scheme check was added, then
                    // the two flag start dates.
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
                        // In the route branch the route control ID comes before the stop statuses,
                        // because the EXISTS subquery text lists STOP.ROUTECONTROL_ID before
                        // STOP.STATUS.
                        stmt.setLong(index++, rcID);
                        stmt.setInt(index++, 0); // STOP.STATUS IN (?,?)
                        stmt.setInt(index++, 3); // STOP.STATUS IN (?,?)
                        if (checkOnCustomerDeliveryScheme) {
                            stmt.setInt(index++, dayNo);
                        }
                        stmt.setDate(index++, dateOfNextDelivery); // WEARER.FLAGSTARTDATE > ?
                        stmt.setDate(index++, dateOfNextDelivery); // WEAREREMPLOYMENT.FLAGSTARTDATE > ?
                    }
                    // These two are bound last because sqlStatement appends the planned delivery
                    // date and stay conditions after the whole WHERE clause.
                    stmt.setDate(index++, dateOfNextDelivery); // UNIQUEITEM.PLANNEDDELIVERYDATE <= ?
                    stmt.setLong(index++, expectedStaysID[crtStay]);
                    rs = stmt.executeQuery();
                    // get from result set all rows for from a stay for a product and add them to the return array
                    countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
                }
            } // end for

            // The late query reuses slot 3 so its counts land in the LATE column.
            crtStay = 3; // pieces into late
            DbUtils.close(stmt);
            // pieces into late
            stmt =
                    con.prepareStatement(sqlStatementLatePieces + " AND UNIQUEITEM.STAY_ID = ? " + groupBy);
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
            // Unlike the loop, late items always accept in-circulation or assigned status, with no
            // special case for LSTCUSTOM.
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
            // expectedStaysID[3] is the late stay, the fourth element of the array literal.
            stmt.setLong(index++, expectedStaysID[crtStay]);
            rs = stmt.executeQuery();
            // get from result set all rows for from a stay for a product and add them to the return array
            countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
            DbUtils.close(stmt);
            // other pieces
            sqlStatement =
                    sqlColumns + sqlTables + ", STAY " + sqlWhere + "       AND UNIQUEITEM.PLANNEDDELIVERYDATE <= ? \n" +
                    "       AND UNIQUEITEM.STAY_ID = STAY.STAY_ID \n" + "       AND STAY.STAYTYPE = ? \n" +
                    "       AND STAY.STAYNR >= 33 AND STAY.STAYNR <= 99 \n" +
                    "       AND STAY.STAYNR <> 36 \n" + (skipDepositStockItems ? "       AND STAY.STAYNR <> 37 " : " "); // skip deposit stock items
            // Garment batch sorting excludes items that already have a scan of type 0 in a garment
            // batch whose status is below 4. The two values are bound after the stay type, in the
            // same order.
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
            // This binds the planned delivery date placeholder, which comes after the shared WHERE
            // clause and before STAY.STAYTYPE.
            stmt.setDate(indexN++, dateOfNextDelivery);
            stmt.setInt(indexN++, 1); // STAY.STAYTYPE = ?
            if (isGarmentBatchSort) {
                stmt.setInt(indexN++, 0);
                stmt.setInt(indexN++, 4);
            }
            rs = stmt.executeQuery();
            // Slot 5 collects the items in the other stays.
            countNoOfProductsPerWantedStay(rs, expectedProducts, 5, numberOfWantedStays);
            stmt.close();
            // returns of the current delivery (delivery scans)
            sqlColumns =
                    " PRODUCT.PRODUCT_ID, PRODUCT.CODE , (SELECT PRODUCT_DESC.DESCRIPTION FROM PRODUCT_DESC WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                    "    AND PRODUCT_DESC.LANGUAGE_ID = ?) PRODUCT_DESC_DESCRIPTION , COUNT( UNIQUEITEM.UNIQUEITEM_ID) \n";
            sqlTables = "FROM PRODUCT, DELIVERYSCAN, UNIQUEITEM \n";
            // A delivery scan counts only when it has no packing note, or when its packing note
            // has origin 2, has the in-progress status and matches the scan's distribution and
            // delivery point. If the status lookup failed, -1 is bound for that status.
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
            // With no customer, department or route control, sqlColumns never receives a SELECT
            // prefix. Callers are expected to pass one of them.
            if (customerID != -1) { // either customerID or departmentID or routeID
                sqlColumns =
                        "SELECT /* --+index(deliveryscan XSP4DELIVERYSCAN) */ \n" + sqlColumns; // hint for optimizing the request
                // The outer join lets scans of items without a wearer employment still match. The
                // WEAREREMPLOYMENT_LINK_ID IS NULL alternative below keeps them.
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
            
            
            // When internal calculation is active and no selection was made, selection 4 is used
            // if an internal plant is known but no internal plant department was given.
            if (hasInternalCalc && plantDepartmentSelection == 0) {
                plantDepartmentSelection = ((internalPlantID != -1) && (internalPlantDepartmentID == -1)) ? 4 : plantDepartmentSelection;
            }                
            // The helper appends the plant department filter. The helper's binder below must be
            // called with the same selection and IDs, so the placeholders it adds line up.
            sqlWhere += PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, 
                    internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);
            sqlStatement =
                    sqlColumns + sqlTables + sqlWhere + " \n  GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            indexN = 1;
            stmt.setLong(indexN++,
                         ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()); // PRODUCT_DESC.LANGUAGE_ID = ?
            stmt.setLong(indexN++, getStatusInCirculationID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setLong(indexN++, pdUniqueItem.getStatusAssignedID()); // UNIQUEITEM.STATUS_ID in ( ?,  ?)
            stmt.setLong(indexN++, pdUniqueItem.getStayAtCustomerID()); // UNIQUEITEM.STAY_ID = ?
            // The second business unit placeholder exists only with internal calculation. Its
            // value falls back to the processing unit, and the SQL then uses OR.
            stmt.setLong(indexN++, businessUnitId);
            if (hasInternalCalc) {
                stmt.setLong(indexN++, internalBusinessUnitID != -1 ? internalBusinessUnitID : businessUnitId);
            }
            stmt.setLong(indexN++, statusPackingNoteInProgress);
            // This mirrors the condition that added PN2.DELIVERYDATE to the SQL; the two must stay
            // in sync.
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
            // Slots 8 to 10 exist only when a batch number is given; the stay arrays are then 11
            // slots long. Each call fills one slot with the number passed alongside it.
            if ((batchNumber != null) && !batchNumber.isEmpty()) {
                getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 8, 6);
                getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 9, 5);
                getNoDeliveryCount(stmt, con, rs, departmentID, expectedProducts, numberOfWantedStays, 10, 4);
            }

            // add items to incomplete against system settings
            if (compCheckOnUnique == 0 && showAllInOutscanSortBatch) {
                // add departmental delivery variations, independent of plant department
                rs.close();
                stmt.close(); // close previous pstmt
                sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(DV.AMOUNT) \n";
                sqlTables =
                        "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC \n" +
                        "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                        "     , DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT, DEPARTMENT \n";
                // Variations with origin 2 to 8, except 5, are summed. Negative amounts that
                // update rent quantity are skipped, as are variations already processed without a
                // packing note.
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
                sqlWhere +=
                        "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg \n" +
                        "                   WHERE ca.customer_id = DEPARTMENT.CUSTOMER_ID \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = PRODUCT.productgroup_id \n" +
                        "                         AND ca.processbusinessunit_id = ?";
                // The internal unit condition is added only when an internal unit was given; the
                // binds below use the same test. Unlike the scan queries there is no OR fallback.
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
                // These are the packing note delivery date and then the variation cutoff date, in
                // the order they appear in the SQL.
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
                    stmt.setLong(indexN++, routeID);
                }
                rs = stmt.executeQuery();
                // get from result set all rows for from a stay for a product and add them to the return array
                countNoOfProductsPerWantedStay(rs, expectedProducts, 7, numberOfWantedStays);
                rs.close();
                stmt.close();

                // standard deliveries for which no finalized packing note exists
                int dayId = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);

                sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, SUM(SVA.amount) \n";
                sqlTables =
                        "FROM PRODUCT LEFT OUTER JOIN PRODUCT_DESC " +
                        "             ON (PRODUCT.PRODUCT_ID = PRODUCT_DESC.PRODUCT_ID AND PRODUCT_DESC.LANGUAGE_ID = ? ) \n" +
                        "     , standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV \n" +
                        "     , PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT \n";
                // A standard delivery amount counts only while no finalized packing note with a
                // positive standard amount exists for that product and distribution point on or
                // before the delivery date. A failed status lookup leaves -1 bound for the
                // finalized status.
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
                stmt.setInt(indexN++, dayId);
                // This binds the finalized status, not the in-progress status used by the other
                // packing note checks.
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

            // Compcheck value 0 or 2 adds unprocessed delivery variations and clean counts. Value
            // 2 restricts the variations to soil count subtype 7.
            if (compCheckOnUnique == 0 || compCheckOnUnique == 2) {
                rs.close();
                // rs is closed here; this relies on the earlier steps always having left a result
                // set.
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
                // When NODELIVERYOFREJECTS is 1, soil count subtype 3 is excluded; its bind
                // follows the origins.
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
                    if (internalPlantDepartmentID > 0) {
                        sqlWhere += " \n       AND DV.PLANTDEPARTMENT_ID = ? ";
                    } else {
                        sqlWhere += 
                            " \n       AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
                    }
                } else if (processingPlantDepartmentID > 0) {
                    sqlWhere += " \n       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
                }else if (plantDepartmentSelection != 3) {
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
                // This mirrors the plant department branch above: the internal plant department or
                // plant, then the processing plant department, then the processing plant.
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
                // This query binds the processingBusinessUnitID argument itself, not the session
                // fallback used by the other queries.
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
                // Unprocessed variations go into slot 0, the PLUSMAINTENANCE column.
                countNoOfProductsPerWantedStay(rs, expectedProducts, 0, numberOfWantedStays);


                // add clean count (we insert it at the delivery scans line, which is as well only for the current delivery date)
                stmt.close(); // close previous pstmt
                // Clean counts add the regular and the COG quantities. They are placed in the
                // delivery scan slot 6 because both refer to the current delivery date.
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
            // The totals array is one shorter than the stay array: 10 with a batch number, 7
            // without. The loop below sums slots 0 to numberOfWantedStays - 2.
            if ((batchNumber != null) && !batchNumber.isEmpty()) {
                totalNrsOfItems = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            } else {
                totalNrsOfItems = new int[] { 0, 0, 0, 0, 0, 0, 0 };
            }
            Product crtProduct = null;
            int[] nrsOfItems = null;
            Iterator it = expectedProducts.keySet().iterator();
            // Each row is a pair of the product and its count array. The count array is the same
            // object stored in expectedProducts, not a copy.
            while (it.hasNext()) {
                crtProduct = (Product) it.next();
                List oneDataRow = new ArrayList(2);
                oneDataRow.add(crtProduct);
                nrsOfItems = (int[]) expectedProducts.get(crtProduct);
                oneDataRow.add(nrsOfItems);
                // The last slot is never summed into the totals; for example, with 8 slots only
                // slots 0 to 6 are summed.
                for (int k = 0; k < numberOfWantedStays - 1; k++) {
                    //k:0=PLUSMAINTENANCE, 1=MAINTENANCE, 2=REWASH, 3=LATE, 4=ASSIGNED
                    totalNrsOfItems[k] += nrsOfItems[k];
                }
                arrayWithData.add(oneDataRow);
            }
            expectedProducts = null;
            // The result is a two-element list: the rows, then the totals array.
            arrayWithAllProducts = new ArrayList(2);
            arrayWithAllProducts.add(arrayWithData);
            arrayWithAllProducts.add(totalNrsOfItems);
        } catch (SQLException se) {
            // After a handled SQLException, arrayWithAllProducts is still null and the method
            // returns null.
            ExceptionHandlerServer.handle(se);
        } finally {
            // The statement and result set of the last executed query are closed here; earlier
            // ones were closed as the method went along.
            DbUtils.close(rs, stmt);
        }
        return arrayWithAllProducts;
    }
}
