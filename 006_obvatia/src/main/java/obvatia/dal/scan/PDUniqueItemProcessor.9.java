package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {

	protected AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This method returns a list of scans and counts for customers on a
	 *  RouteControl. It consists of ScanAndCount objects, which have a
	 *  relationship with Stop objects.
	 */
	public List getScansAndCountsPerRoute(SelectionCriteria conditions) throws ServerArchipelException {
		Connection connection = Transaction.getConnection();
		PreparedStatement statement = null;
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
			// A failure to read the status is only logged. The value -1 is then bound as the
			// status, so in-progress packing notes will not match.
			statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
		}
		
		// Only a DEPOSITSTOCKINCC value of exactly 1 skips deposit stock items.
		boolean skipDepositStockItems = depositStockInCc == 1;
		long routeControlID = -1;
		Date routeDate = null;
		// Any DELIVERYDETERMINATION value other than 1 turns on the delivery scheme check, which
		// adds one extra day-number bind below.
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
		// For example, with MAXCOMPLETENESSDAYS 30 and today 2024-03-31, the minimum inscan date
		// is 2024-03-01, counting back from today rather than from the route date.
		Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);

		// routeDate stays null if no ROUTE_DATE condition was given, and the result of
		// getABSDayOfWeek then depends on that helper.
		int dayNo = ABSDateUtils.getABSDayOfWeek(routeDate);
		// This is always true, so the else branch that builds a hinted single query never runs.
		// Its bind sequence must still be kept consistent if the flag is changed.
		boolean useInlineViews = true;
		ArrayList scanAndCountList = null;
		try {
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
				String sqlInlineViewRouteGeneral = "with VIEW1_STOPDLVPNTCUST as \n" + 
				" (select STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.DEFAULTBUSINESSUNIT_ID, STOP.DELIVERYPOINT_ID, CUSTOMER.CUSTOMER_ID, \n" +
				"         STOP.STOP_ID,  STOP.STATUS,  STOP.ROUTECONTROL_ID, stop.Customer_Link_Id, DELIVERYPOINT.code, DELIVERYPOINT.description \n" +
				"    from STOP \n" + 
				"    left outer join DELIVERYPOINT \n" +
				"      on STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID, CUSTOMER \n" +
				"   where STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" + 
				"     and STOP.ROUTECONTROL_ID = ? \n" +
				"     and STOP.STATUS IN ( 0 , 3 )) ";
				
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
				
				String sqlInlineViewPackingNote = "view4_packingnote AS \n" +
				" (SELECT PN2.PACKINGNOTE_ID, PN2.STOP_ID, PN2.DISTRIBUTIONPOINT_ID, PN2.DELIVERYPOINT_ID,  PN2.DELIVERYDATE \n" +
				"    FROM PACKINGNOTE PN2, view1_StopDlvPntCust view1 \n" +
				"   WHERE PN2.STATUS_ID = ? \n" +
				"     AND PN2.ORIGIN = 2 \n" +
				"     AND (PN2.STOP_ID = view1.STOP_ID OR \n" +
				"         PN2.DELIVERYDATE = \n" +
				"         TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS'))) ";
				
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
			// Every value below is bound strictly by position, so the order of these calls has to
			// match the order of the "?" markers in the assembled SQL. The markers run through the
			// WITH views first, then the select-list subqueries, then the main WHERE clause. Any
			// change to a helper's SQL or to a flag that adds or drops a marker must be mirrored
			// here, or the binds shift.
			if (useInlineViews) {
				// Inline views.
				statement.setLong(index++,routeControlID);
				statement.setLong(index++,processingBusinessUnitID);
				statement.setLong(index++, statusPackingNoteInProgress);
				statement.setDate(index++, routeDate);
				statement.setLong(index++,routeControlID);
				
				// From here on, the binds feed the countsIN subquery built by getSqlCountsIn.
				statement.setDate(index++, routeDate);
				statement.setInt(index++, 1);
				statement.setInt(index++, 5);
	            // The extra value 3 is bound only when NODELIVERYOFREJECTS is 1, which matches the
	            // flag passed to getSqlCountsIn. Both sides must agree on that condition, or the
	            // marker count changes.
	            if (ssNODELIVERYOFREJECTS == 1) {
	            	 statement.setInt(index++, 3);
	            }
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
				// A plant department id, when positive, takes precedence over the plant id. The -1
				// that stands for "not selected" falls through to the plant id, which may itself
				// be -1.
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
				
				// The six helper calls bind the three getSqlScansOut occurrences in select-list
				// order. The scansOutAndIn sum comes first (its getSqlScansIn part is bound inline
				// above), then scansOutAndInOnly, then scansOUT. Each call returns the next free
				// index, so each receives the previous return value.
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
				if (hasInternalCalc) {
					statement.setLong(index++, internalBusinessUnitID);
				}
			}
			else {
				// Without inline views, the positional order follows the select list. Each
				// subquery binds its own status and business units, and the main WHERE clause
				// takes the route control and business units at the end.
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
				// This is the main WHERE clause of the non-view query: the route control first,
				// then the default business unit (only without internal calc), then the activity
				// business unit, and finally the internal unit when that module is on.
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
			// getFetchSize is only a driver hint and can be 0. It serves here only as an initial
			// capacity.
			scanAndCountList = new ArrayList(resultSet.getFetchSize());
			while (resultSet.next()) {
				index = 1;
				Stop stop = new Stop();
				stop.setStopNumber(resultSet.getInt(index++));
				stop.setCustomer(new Customer());
				stop.getCustomer().setNumber(resultSet.getLong(index++));
				stop.getCustomer().setName(resultSet.getString(index++));
				stop.setRouteControl(new RouteControl(routeControlID));
				
				long delPointID = resultSet.getLong(index++);
				// The delivery point comes from a left outer join, so its id can be null. In that
				// case the code and description columns are skipped by advancing the index twice,
				// which keeps the later columns aligned.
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
				// The first scansIn column already includes scansOutAndIn. When scansOUT exceeds
				// scansOutAndInOnly, that difference is also counted as scanned in. For example,
				// scansIn 10, scansOut 8 and scansOutAndInOnly 5 give 13. When the difference is
				// zero or negative, scansIn is left unchanged.
				scansIn = scansOut - scansOutAndInOnly > 0 ? scansIn + scansOut - scansOutAndInOnly : scansIn;
				// Pool scans are always added on top, after the correction above.
				scansIn = scansIn + poolScansIn;
				stop.getCustomer().setID(resultSet.getLong(index++));
				stop.setID(resultSet.getLong(index++));
				stop.setSatisfacSurvey(false);
				// Find out if the stop has a container associated with it, by querying its packing notes.
				stop.setContainerNumber(null);
				index = 1;
				// The statement is prepared once and reused for every stop, so its parameters are
				// cleared for each stop before binding. It uses origin 2 and the in-progress
				// status.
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
					// MAX returns SQL NULL when no packing note matches, and getLong then yields
					// 0. wasNull resets the container number so that "0" is never stored.
					stop.setContainerNumber("" + deliveryNoteResultSet.getLong(index++));
					if (deliveryNoteResultSet.wasNull()) {
						stop.setContainerNumber(null);
					}
					// A count above 1 means the stop has more than one in-progress packing note.
					// That result is stored through setSatisfacSurvey.
					boolean hasMore = deliveryNoteResultSet.getLong(index++) > 1;
					if (deliveryNoteResultSet.wasNull()) {
						hasMore = false;
					}
					stop.setSatisfacSurvey(hasMore);
				}
				scanAndCountList.add(new ScanAndCount(stop, countsIn, countsOut, scansIn, scansOut));
			}
		} catch (SQLException e) {
			// SQL errors go to the handler. If the handler returns instead of throwing, the method
			// can return null or a partly filled list.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both pairs are closed in finally. The packing-note result set is reassigned for each
			// stop, so only the last one is closed here.
			DbUtils.close(resultSet,statement);
			DbUtils.close(deliveryNoteResultSet, deliveryNoteStatement);
		}
		return scanAndCountList;
	}
	
}
