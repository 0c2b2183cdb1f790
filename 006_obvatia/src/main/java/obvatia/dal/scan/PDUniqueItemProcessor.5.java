package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic{
	
	private PDUniqueItem pdUniqueItem;
    private PDCustomer pdCustomer;
	private PDStop pdStop;


	private ContractService contractService;
	
	protected AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getScansAndCountsPerCustomer(SelectionCriteria conditions) throws ServerArchipelException
	{
		// The connection comes from the current Transaction and is never closed here; only the
		// result set and statement are closed, in the finally block and between the two queries.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long customerID = -1;
		long distributionPointID = -1;
		long deliveryPointID = -1;
		Date dateOfNextDelivery = null;
		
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
		long processingPlantDepartmentID = -1;
		long internalPlantID = -1;
		long internalBusinessUnitID = -1;
		long internalPlantDepartmentID = -1;
		SelectionCriteria.ConditionObject co = null;
		int plantDepartmentSelection = 0;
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
				
				// Selection mode 4 applies only when an internal plant is given without an
				// internal plant department. It is passed to the helpers that build and bind the
				// plant department filter, so both must see the same value.
				plantDepartmentSelection = ((internalPlantID != -1) && (internalPlantDepartmentID == -1)) ? 4 : plantDepartmentSelection;
			}
		}

		Date today = Date.valueOf(LocalDate.now());

		// This is the lower bound for inscans. With MAXCOMPLETENESSDAYS = 14 it lies 14 days
		// before today.
		Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);
		
		// When the caller gives no delivery date, it is taken from the delivery scheme, starting
		// from today for the customer and delivery point.
		if (dateOfNextDelivery == null)
			dateOfNextDelivery = deliverySchemesProcedures.getNextDeliveryDateInclMovedInStops(today, customerID, -1, -1, false, -1, deliveryPointID);
		
		// With no delivery date there is nothing to count against, so an empty list is returned
		// and no query runs.
		if (dateOfNextDelivery == null){
			return Collections.emptyList();
		}
		
		// The weekday of the delivery date is bound later as the day number when the customer
		// delivery scheme is checked.
		int dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);		
		
		int index = 1;
		ArrayList al = null;
		HashMap<Long,DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint = null;
		boolean useInlineViews = true;
		
		try {
			
			// The flags passed here decide which placeholders the ScansIN statement contains. The
			// bind sequence after the first query must follow the same flags in the same order.
			String statementScansIN = getSqlScansIn(true, hasInternalCalc, skipDepositStockItems, deliveryPointID, checkOnCustomerDeliveryScheme, false);
			String statementScansOUT = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false, useInlineViews);
			String statementCountsIn = PDUniqueItemHelper.getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP", false, useInlineViews, ssNODELIVERYOFREJECTS);
			String statementCountsOut = PDUniqueItemHelper.getSqlCountsOut(true, hasInternalCalc, "DEP", useInlineViews);
			String statementScansOUTAndIN = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true,useInlineViews);
			String statementScansOUTPool = PDUniqueItemHelper.getSqlScansOutPool(hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, useInlineViews);
			// This subquery is used only when inline views are off. Its placeholder order is:
			// packing note status, delivery date, the plant department filter, the business unit,
			// and the internal business unit when internal calculation is on.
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
				
									
			// This is the counts-in statement built in pool mode. Its result column is read as
			// poolScansIn and added to the derived scans-in.
			String statementPOOLScansIn = PDUniqueItemHelper.getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP", true,useInlineViews,ssNODELIVERYOFREJECTS);
			
			index = 1;
			
				
			if(useInlineViews) {
				// V_DLVDISTRIBDEPART joins two sets. ln 1 holds distribution points at their own
				// delivery point. ln 2 holds distribution points whose wearers have stock at a
				// different delivery point, found through the wearer, the locker or the garment
				// dispenser. Each set binds the customer ID once.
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
				// This view binds the packing note status and then the delivery date. Both values
				// come right after the two customer IDs of the first view.
				String sqlInLineViewsPackingNote = "V_PACKINGNOTE AS\r\n" + 
						" (select PN2.PACKINGNOTE_ID, PN2.DISTRIBUTIONPOINT_ID,DELIVERYPOINT_ID\r\n" + 
						"    from PACKINGNOTE PN2\r\n" + 
						"   where PN2.STATUS_ID = ?\r\n" + 
						"     and PN2.ORIGIN = 2\r\n" + 
						"     and PN2.DELIVERYDATE = ? )";
				
				// This view binds the customer, the processing business unit and, with internal
				// calculation, the internal business unit. The bind sequence below follows this
				// order.
				String sqlinlineViewProd = "V_CUSTACTPRODUCT as \r\n" + 
						" (select CA.PROCESSBUSINESSUNIT_ID, P.PRODUCT_ID\r\n" + 
						"    from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P \r\n" + 
						"   where CA.CUSTOMER_ID = ?\r\n" + 
						"     and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
						"     and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \r\n" + 
						"     and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" + 
						(hasInternalCalc ? "  and CA.INTERNALPROCESSINGBU_ID = ?) ": ") "); 
				
				StringBuffer sqlStatement = new StringBuffer(sqlInlineViewGeneral).append(", \n").append(sqlInLineViewsPackingNote).append(", \n").append(sqlinlineViewProd).append("\n");
				
				// The select-list subqueries are bound in the order they are appended: countsIN,
				// countsOUT, scansOUT, scansOUTANDIN, scansOUTPOOL, statementPOOLScansIn.
				// Reordering them means reordering the binds as well.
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
									 .append(distributionPointID > 0 ? " and " : " ")
									 .append(deliveryPointID > 0 ? " DELIVERYPOINT_ID = ? \n" : " ");
				// From here every setXxx call must match the placeholder order of the text built
				// above. One missing or extra bind shifts all later values onto the wrong
				// parameters.
				stmt = con.prepareStatement(sqlStatement.toString());
				index = 1;
				// These two customer IDs fill the two branches of V_DLVDISTRIBDEPART.
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
				// These fill the status and delivery date of V_PACKINGNOTE.
				stmt.setLong(index++, statusPackingNoteInProgress);				
				stmt.setDate(index++, dateOfNextDelivery);
				// These fill V_CUSTACTPRODUCT. The internal business unit is bound only when its
				// placeholder was generated.
				stmt.setLong(index++, customerID);	
				stmt.setLong(index++, processingBusinessUnitID);
				if (hasInternalCalc)
					stmt.setLong(index++, internalBusinessUnitID);
				// The countsIN subquery starts here. The extra value 3 is bound only when
				// NODELIVERYOFREJECTS is 1, because only then does the helper add that
				// placeholder.
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 5);
				if (ssNODELIVERYOFREJECTS == 1) 
					stmt.setInt(index++, 3);
				
				// The plant department filter takes the department when one is given (above 0) and
				// the plant otherwise. Internal calculation switches to the internal IDs.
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
				// These three dates are the placeholders that follow the plant filter in the
				// counts subqueries.
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);
				stmt.setDate(index++, dateOfNextDelivery);

				// The helper binds the plant department filter and returns the next free index.
				// The returned index must be used, because the number of values depends on the
				// selection mode.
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
				
				// The pool counts-in subquery binds its date, the values 1, 7 and 5, and then the
				// plant or department ID, chosen the same way as before.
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

				// These last binds match the optional WHERE clause. Each ID is bound only when it
				// is above 0, as in the text.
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
				// The non-inline statement repeats the packing note status and date inside each
				// subquery, because here there is no shared view.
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
				// The customer ID and the optional point IDs belong to the outer WHERE clause,
				// after all select-list subqueries.
				stmt.setLong(index++, customerID);
				if (distributionPointID > 0)
					stmt.setLong(index++, distributionPointID);
				if (deliveryPointID > 0)
					stmt.setLong(index++, deliveryPointID);
			}
			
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
			// The fetch size only sets the starting capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			index = 1;
			while (rs.next()) {
				// The column order is fixed by the select list: ln, the nine point and department
				// columns, the six counts, and last the other-department count.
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

				Date dDate = dateOfNextDelivery;
				dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
				// Delivery dates and route stops are cached per delivery point, so points that
				// share a delivery point reuse one lookup.
				if(dto == null) {
					try {
						// A lookup failure leaves dto null, and the row then falls back to the
						// date of next delivery.
						dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());  					  
					}catch(ServerArchipelException e) {
						// without route information the date of next delivery is used
					}				
					nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
				}
				dDate = dto == null ? dateOfNextDelivery : dto.getDeliveryDate();		
				// Scans-in is derived from the scans. For example, 10 out, 3 out-and-in and 2 in
				// the pool give 5. A negative result is set to 0, and the pool scans-in are then
				// added, so 5 + 1 = 6.
				long scansIN = scansOut - scansOutAndIn - scansOutPool;
				if (scansIN < 0) scansIN = 0;
				scansIN += poolScansIn;
					// The scans-in value passed includes scansOutAndIn again. With the numbers
					// above that is 3 + 6 = 9.
					scanAndCount = new ScanAndCount(distributionPoint, countsIn, countsOut, scansOutAndIn + scansIN,
						scansOut, dDate, dto);
				
				Stop stop = pdStop.getStopForCustomerForDate(customerID, dDate,false, distributionPoint.getDeliveryPoint().getID(), -1);
				if (stop != null) {
					stop.setCustomer(new Customer(customerID));
					pdCustomer.loadInfo(stop.getCustomer());
				}
				scanAndCount.setStop(stop);
				// An element equal to this one is removed before adding, so the last row for it
				// stays in the list.
				if(al.contains(scanAndCount))
					al.remove(scanAndCount);
				 al.add(scanAndCount);
				
				// The index continues after the six counts, so this reads the final column,
				// scansOUT_OTHER_DEP.
				scansOutOtherDep = rs.getLong(index++);			
				if(scansOutOtherDep > 0){
					scansAndCountsPerCustomerOtherDep = getScansAndCountsPerCustomerOtherDep(customerID, dateOfNextDelivery, distributionPoint.getDeliveryPoint().getID(),
													distributionPoint.getID(), statusPackingNoteInProgress, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID,
													processingPlantID, processingBusinessUnitID, internalPlantID, internalBusinessUnitID,
													nextDeliveryDatePerDeliveryPoint);
					if ( scansAndCountsPerCustomerOtherDep != null && !scansAndCountsPerCustomerOtherDep.isEmpty() ){
						ScanAndCount scOther;
						for (Object o1:scansAndCountsPerCustomerOtherDep) {
							scOther =(ScanAndCount)o1;
							// Entries from the other-department lookup are added only when no
							// equal entry is already in the list.
							if(!al.contains(scOther)){
								al.add(scOther);
							}
								
						}
					}						
				}
			}
			// The first result set and statement are closed before the same variables are reused
			// for the ScansIN query.
			DbUtils.close(rs, stmt);
			
			// ScansINs
			long scansIn = 0;
			stmt = con.prepareStatement(statementScansIN);
			index = 1;
			// This bind sequence follows the flags given to getSqlScansIn. The LSTCUSTOM and
			// customer-scheme values are bound only when those modules or settings added their
			// placeholders, and the delivery point only when it is above 0.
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
			// Inscans older than the completeness window are bounded by this date.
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
			while (rs.next()) {
				index = 1;
				distributionPoint = new DistributionPoint();

				// The ScansIN columns come in a different order from the first query: distribution
				// point first, then department, then delivery point, then the count.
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

				// When an equal entry already exists, its counts are added into the new object.
				// The old entry is removed, so each point appears once, carrying the summed
				// counts.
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
			// On an SQL error the handler is called and the method returns null, not an empty
			// list.
			al = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
}
