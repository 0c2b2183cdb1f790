package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository that builds and runs one aggregate query per call, returning scan and count totals
 * per route control for a route date. Module flags and system settings are read on every call, so
 * the SQL shape and the number of bind parameters can differ between calls.
 */
@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {
	private PDUniqueItem pdUniqueItem;

	protected AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns one DTO per route control ID that has stops. The caller must supply ROUTE_DATE in
	 * the conditions, because it is used for the weekday and bound many times. On any failure
	 * inside the query block the result is null, not an empty list, so callers must handle both.
	 */
	public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(
			long routeControlIDs[], SelectionCriteria conditions)
			throws ServerArchipelException {

		if (ABSCollectionsUtils.isEmpty(Arrays.asList(routeControlIDs))) {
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

		// If the status lookup fails, the error is only logged and the query still runs with -1
		// bound wherever the in-progress packing note status is expected.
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
		// Only the value 1 disables the customer delivery scheme check. Any other value, including
		// an unset one, enables it and adds the weekday bind further down.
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

				// An internal plant given without an internal department selects mode 4, which is
				// not in the list above. Every other case keeps the initial 0, and the value is
				// passed unchanged to the helper's SQL and bind routines.
				plantDepartmentSelection = (internalPlantID != -1L
						&& (internalPlantDepartmentID == -1L) ? 4
						: plantDepartmentSelection);
			}
		}

		StringBuffer sqlStatementForViews = new StringBuffer("");

		boolean useInLineViewsForRouteDate = true;// set this flag according to
													// information available

		java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
		// Oldest in-scan date still counted: today minus MAXCOMPLETENESSDAYS, so with a setting of
		// 30 only scans from the last 30 days qualify.
		java.sql.Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today,
				(-maxCompletenessDays));
		// The weekday is derived from routeDate, so a missing ROUTE_DATE condition reaches this
		// call as null.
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
			// Both branches produce the same seven result columns in the same order. The reading
			// loop below depends on that order by position.
			sqlStatement = useInLineViewsForRouteDate ? sqlStatementForViews
					.toString() : sqlStatement;

			// From here on, every setXxx call must follow the order in which "?" placeholders
			// appear in the final SQL text. The fragments from PDUniqueItemHelper and
			// getSqlScansIn carry their own placeholders, so any change to a fragment or its flags
			// needs the matching change here.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// bind route control ids for in clause
			if (useInLineViewsForRouteDate) {
				// bind route control ids for in clause
				for (int i = 0; i < routeControlIDs.length; i++) {
					// In the inline view form the route control IN list sits inside the first WITH
					// view, so its IDs are the first parameters. In the other form the IN list is
					// in the trailing WHERE clause, and the IDs are bound last.
					stmt.setLong(index++, routeControlIDs[i]);
				}
				// bind processing business unit for customer activities view
				stmt.setLong(index++, processingBusinessUnitID);

				// Parameters for the packing note view follow the customer activities view,
				// matching the order in which the WITH clauses are appended.
				stmt.setLong(index++, statusPackingNoteInProgress);
				stmt.setDate(index++, routeDate);

				// These literal values fill placeholders in the counts-in fragment. The third
				// value is bound only when NODELIVERYOFREJECTS is 1, the same setting passed when
				// that fragment was built, so the count stays in step.
				stmt.setInt(index++, 1);

				stmt.setInt(index++, 5);
				if (ssNODELIVERYOFREJECTS == 1)
					stmt.setInt(index++, 3);

				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				}
				if (!hasInternalCalc) {
					// A department ID greater than 0 takes precedence over the plant ID. Only one
					// of the two is ever bound, so the fragment has exactly one placeholder here.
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

				// Status values for the item state checks. With the LSTCUSTOM module, three more
				// values follow, so the fragment built under that module has three extra
				// placeholders.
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
				// The minimum in-scan date is bound twice between two route date binds. The
				// weekday number is added only when the delivery scheme check is active, because
				// only then does the fragment contain that placeholder.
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
				// With internal calculation, the internal business unit replaces the processing
				// one at this position. The parameter count is the same either way.
				if (hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitID);
				} else {
					stmt.setLong(index++, processingBusinessUnitID);
				}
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
				// Without inline views, the fragments are built with useInLineViewsForRouteDate
				// false, so they contain their own subqueries. That is why the packing note
				// status, route date and business unit values appear again in this sequence, and
				// why internal calculation binds both business units here.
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
				// The last argument is passed as the literal false, matching how this branch's
				// fragments were generated.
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
				// Unlike the inline view branch, internal calculation binds both the processing
				// and the internal business unit here, adding one parameter.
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
					// The IDs are bound last, matching the IN list that is appended at the end of
					// the WHERE clause.
					stmt.setLong(index++, routeControlIDs[i]);
				}
			}
		// execute sql.....
			rs = stmt.executeQuery();
			long scansOutAndIn = 0L;
			long scansIn = 0L;
			// The fetch size serves only as the initial capacity hint. The list grows as rows are
			// read.
			al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read by position: route control ID, countsIN, countsOUT, scansOUT,
				// scansINAndOut, scansIN, poolScansIn.
				index = 1;
				dto = new DTOScansAndCountsPerRouteDate(rs.getLong(index++));
				dto.setCountsIn(rs.getLong(index++));
				dto.setCountsOut(rs.getLong(index++));
				dto.setScansOut(rs.getLong(index++));				
				scansOutAndIn = rs.getLong(index++);				
				// add all scans IN to get the overall scans IN
				scansIn = rs.getLong(index++) + rs.getLong(index++);				
				// Total scans in = scansIN + poolScansIn + scansINAndOut + any scans out not
				// matched by a same-customer in-scan, never negative. Example: 4 + 2 + 3 + max(5 -
				// 3, 0) = 11. With scansOut at 2, the last term is 0 and the total is 9.
				dto.setScansIn(scansIn
						+ scansOutAndIn
						+ (dto.getScansOut() - scansOutAndIn > 0 ? (dto
								.getScansOut() - scansOutAndIn) : 0L));

				al.add(dto);
			}
		} catch (Exception e) {
			// Any exception, including a bind count mismatch, discards rows already read and makes
			// the method return null after the handler runs.
			al = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed here. The connection comes from
			// Transaction and is left open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
}
