package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private DatabaseSettingsCache databaseSettingsCache;
	
	// Loads the delivery scans without a packing note, grouped by customer, department, distribution
	// point and delivery point, together with their delivery and route details.
	public synchronized ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria conditions) throws ServerArchipelException {
		// The method is synchronized on the delegate. Callers therefore run one after another on
		// this instance.
		ArrayList<DTODeliveryScan> ret = new ArrayList<>();
	
		boolean hasOutscanNoDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		String customerCode = databaseSettingsCache.getCompanyShortName();
		
		boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(customerCode)
				|| CustomerCode.EUP.getCode().equalsIgnoreCase(customerCode)
				|| CustomerCode.URM.getCode().equalsIgnoreCase(customerCode);
		long routeId = -1;
		long customerId = -1;
		Date drivingDate = null;
		long processingPlantID = -1;
		long processingBusinessUnitID = -1;
		long internalPlantID = -1;
		long internalBusinessUnitID = -1;
		boolean isProcessingPlantDepartment = true;
		long plantDepartmentID = -1;
		Boolean showFromCurrentPlant = null;
		boolean isScheduledProcessGenerateGarmentDN = false;
		long scheduledProcessGenerateGarmentDNPlantId = -1;
		long routeControlID = -1;
		boolean isIncludeFuture = false;
		// Every condition is optional. Ids left at -1 or 0 and a null date or flag switch their
		// filters off. Each value is cast to its expected wrapper type, so a condition stored with
		// another type fails with a ClassCastException.
		if(conditions != null){
			SelectionCriteria.ConditionObject co = null;
			co = conditions.getConditionForField("BDN_ROUTE_ID");
			if(co != null){
				routeId = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_CUSTOMER_ID");
			if(co != null){
				customerId = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_DATE");
			if(co != null){
				drivingDate = (Date)co.getValue();
			}
			co = conditions.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
			if(co != null){
				processingBusinessUnitID = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_PROCESSING_PLANT_ID");
			if(co != null){
				processingPlantID = ((Long)co.getValue()).longValue();
			}
			// The internal plant and business unit are read only when the internal calculation
			// module is present, and only then are their filter and bind added.
			if(hasInternalCalc){
				co = conditions.getConditionForField("BDN_INTERNAL_PLANT_ID");
				if(co != null){
					internalPlantID = ((Long)co.getValue()).longValue();
				}
				co = conditions.getConditionForField("BDN_INTERNAL_BUSINESSUNIT_ID");
				if(co != null){
					internalBusinessUnitID = ((Long)co.getValue()).longValue();
				}
			}
			co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING");
			if(co != null){
				isProcessingPlantDepartment = ((Boolean)co.getValue()).booleanValue();
			}
			
			co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_ID");
			if(co != null){
				plantDepartmentID = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_SHOW_CURRENT_PLANT");
			if(co != null){
				showFromCurrentPlant = ((Boolean)co.getValue());
			}
			
			co = conditions.getConditionForField("SCHEDULED_PROCESS_GENERATE_GARMENT_DN");
			if(co != null){
				isScheduledProcessGenerateGarmentDN = ((Boolean)co.getValue()).booleanValue();
			}
			
			
			co = conditions.getConditionForField("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID");
			if(co != null){
				scheduledProcessGenerateGarmentDNPlantId = ((Long)co.getValue()).longValue();
			}
			
			co = conditions.getConditionForField("BDN_ROUTE_CONTROL_ID");
			if(co!=null) {
				routeControlID = ((Long)co.getValue()).longValue();
			}
			
			co = conditions.getConditionForField("BDN_INCLUDE_FUTURE");
			if(co!=null) {
				isIncludeFuture = ((Boolean)co.getValue()).booleanValue();
			}
		}
		
		// Statuses 0 and 2 count as normal pieces. With the outscan module off, every
		// not-delivered total is a constant 0, so the column layout stays the same.
		String sqlTotalNumberOfPieces = ", count(case when D.OUTSCANNODELIVERY in (0, 2) then 1 end) TOTALNUMBEROFPIECES \n";
		String sqlTotalNotDelivered = ", 0 TOTALNOTDELIVERED \n";
		String sqlNotDeliveredCOG = ", 0 TOTALNOTDELIVEREDCOG \n";

		if(hasOutscanNoDelivery){
			sqlTotalNotDelivered = ", count(case when D.OUTSCANNODELIVERY not in (0, 2) then 1 end) TOTALNOTDELIVERED \n";
		}
		// For these customers, pieces count as not delivered only when the unique or ragged item
		// is not customer owned. Customer owned items with status 8 are counted separately as COG.
		// This overrides the module-based count above.
		if(isCustomerEUT){
			sqlTotalNotDelivered = ", count(case when d.outscannodelivery not in (0, 2) " +
											"and (('N' =\r\n" + 
											"                            (select UI.CUSTOMEROWNED\r\n" + 
											"                                 from UNIQUEITEM UI\r\n" + 
											"                                where UI.UNIQUEITEM_ID = D.UNIQUEITEM_LINK_ID)) or\r\n" + 
											"                            ('N' =\r\n" + 
											"                            (select RI.CUSTOMEROWNED\r\n" + 
											"                                 from RAGGEDITEM RI\r\n" + 
											"                                where RI.RAGGEDITEM_ID = D.UNIQUEITEM_LINK_ID))) then 1 end) TotalNotDelivered \n"; 
			sqlNotDeliveredCOG = ", count(case when d.outscannodelivery = 8 " +
											"and (('Y' =\r\n" + 
											"                            (select UI.CUSTOMEROWNED\r\n" + 
											"                                 from UNIQUEITEM UI\r\n" + 
											"                                where UI.UNIQUEITEM_ID = D.UNIQUEITEM_LINK_ID)) or\r\n" + 
											"                            ('Y' =\r\n" + 
											"                            (select RI.CUSTOMEROWNED\r\n" + 
											"                                 from RAGGEDITEM RI\r\n" + 
											"                                where RI.RAGGEDITEM_ID = D.UNIQUEITEM_LINK_ID))) then 1 end) TotalNotDeliveredCOG \n";		
		}
		
		String sqlWithDeliveryDate="";
		String sqlColumnsDeliveryDate ="";
		String sqlJoinDeliveryDate ="";
		if(drivingDate!=null) {
			sqlWithDeliveryDate = "with STOPINFO as ( \n" +
								"select distinct CUSTOMER_LINK_ID, \n" + 
								"                DELIVERYPOINT_ID, \n" + 
								"                max(ROUTESTOP_ID) over(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) ROUTESTOP_ID, \n" + 
								"                min(STOP_ID) keep(DENSE_RANK first order by ROUTESTOP_ID nulls last) over(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) STOP_ID, \n" + 
								"                RC.ROUTECONTROL_ID, \n" + 
								"                ROUTE.ROUTE_ID, \n" + 
								"                ROUTE.ROUTENUMBER, \n" + 
								"                ROUTE.DESCRIPTION, \n" +
								"          \t\t\t (select RINFO.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RINFO where RINFO.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) TLSTATUS \n" +
								"  from STOP, ROUTECONTROL RC, ROUTE, BUSINESSUNIT \n" + 
								" where STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" + 
								"   and RC.ROUTE_ID = ROUTE.ROUTE_ID \n" + 
								"   and RC.DRIVINGDATE = ? \n" + 
								"   and STOP.STATUS in (?, ?) \n" + 
								"   and ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID \n" +
								"\t\tand BUSINESSUNIT.BUSINESSUNIT_ID = ? \n" +
								"   and exists\r\n" + 
								"   (select *\r\n" + 
								"\t\tfrom CUSTOMERDELIVERYDAY\r\n" + 
								"\t\twhere CUSTOMERDELIVERYDAY.CUSTOMER_ID = CUSTOMER_LINK_ID\r\n" + 
								"\t\tand CUSTOMERDELIVERYDAY.DAY_ID = ?\r\n" + 
								"\t\tand CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?)\n" +
								")\n";
			sqlColumnsDeliveryDate = "       ,SF.STOP_ID, \n" + 
								"       S.STOPNUMBER, \n" + 
								"       SF.ROUTECONTROL_ID, \n" + 
								"       SF.ROUTE_ID, \n" + 
								"       SF.ROUTENUMBER, \n" + 
								"       SF.DESCRIPTION, \n" + 
								"\t\t\t\tSF.TLSTATUS, \n" +
								"       (select RS.SOILTICKETS from ROUTESTOP RS where RS.ROUTESTOP_ID = SF.ROUTESTOP_ID) SOILTICKETS \n";
			// A scan matches the stop of its own delivery point. Failing that, it matches the
			// customer's stop that has no delivery point, but only when no stop exists for that
			// exact delivery point.
			sqlJoinDeliveryDate = "left outer join STOPINFO SF on SF.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID  \n" + 
								"      and (SF.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID  \n" + 
								"      or (SF.DELIVERYPOINT_ID is null and not exists (select 1 from STOPINFO where CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID and DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID) )) \n" + 
								" left outer join STOP S on S.STOP_ID = SF.STOP_ID \n";
		}
		// The filter mode is 0 when a specific department is given. It is 6 for the current plant,
		// 7 for the processing side and 4 for the internal side, and -1 when no filter applies at
		// all. In that last case neither the SQL nor the binds for the department filter are
		// added.
		int plantDepartmentSelection = 0;
		String sqlDepartments = "";
		if(plantDepartmentID > 0L){
			plantDepartmentSelection = 0;
		}else if(showFromCurrentPlant != null){
			if(showFromCurrentPlant.booleanValue()){
				plantDepartmentSelection = 6;
			}else if(isProcessingPlantDepartment){
				plantDepartmentSelection = 7;
			}else{
				plantDepartmentSelection = 4;
			}
		}else{
			plantDepartmentSelection = -1;
		}

		if(plantDepartmentSelection != -1){
			sqlDepartments = PDUniqueItemHelper.getSqlForPlantDepartmentFilter("D.PLANTDEPARTMENT_ID", hasInternalCalc, plantDepartmentID, plantDepartmentID, plantDepartmentSelection);
		}else{
			sqlDepartments = " ";
		}
		
		String sqlBusinessUnits = " and D.BUSINESSUNIT_ID = ? ";
		String sqlInternalBusinessUnit = (hasInternalCalc ? " and D.INTERNALPROCESSINGBU_ID = ? " : "");
		String sqlPlantId = "";
		// BU is joined whenever the plant or business unit filter needs the plant of the scan's
		// business unit.
		if(isScheduledProcessGenerateGarmentDN || routeControlID>0) {
			sqlPlantId = "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = D.BUSINESSUNIT_ID";
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			DescriptionObjectPDHelper pdDescriptionObject = (DescriptionObjectPDHelper) 
					Main.getBean(DescriptionObjectPDHelper.class);
			pdDescriptionObject.initialize("TRANSPORTARTICLE_DESC");
			// A scan belongs here only while it has no packing note. Scans are grouped by
			// distribution point, customer, delivery point and the effective date, which is the
			// route control's driving date when there is one and the planned date otherwise.
			String sqlStatement = 
					(drivingDate != null ? sqlWithDeliveryDate : "")+
							retrieveSelectBasedOnUsage(isScheduledProcessGenerateGarmentDN, 1) +
         				"select C.CUSTOMER_ID, \n" + 
         				"       C.CUSTOMERNUMBER, \n" + 
         				"       C.NAME, \n" + 
         				"       DEP.DEPARTMENT_ID, \n" + 
         				"       DEP.DEPARTMENTNUMBER, \n" + 
         				"       DEP.DESCRIPTION, \n" + 
         				"       DP.DISTRIBUTIONPOINT_ID, \n" + 
         				"       DP.DISTRIBUTIONPOINTNUMBER, \n" + 
         				"       DP.DESCRIPTION, \n" + 
         				"       DELP.DELIVERYPOINT_ID, \n" + 
         				"       DELP.CODE, \n" + 
         				"       DELP.DESCRIPTION, \n" + 
         				"       ADR.ADDRESS_ID, \n" + 
         				"       ADR.STREET, \n" + 
         				"       ADR.ZIPCODE, \n" + 
         				"       ADR.CITY, \n" + 
         				"       TA.TRANSPORTARTICLE_ID, \n" + 
         				"       TA.CODE, \n" + 
         				getCFsDescriptionSubSelect("TA.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE") +" TADESC,  \n" + 
         				"       DS.PLANNEDDELIVERYDATE, \n" + 
         				"       DS.TOTALNUMBEROFPIECES, \n" + 
         				"       DS.TOTALNOTDELIVERED, \n" +
         				"       DS.TOTALNOTDELIVEREDCOG \n" + 
         				(drivingDate != null ? sqlColumnsDeliveryDate : "") +
         				retrieveSelectBasedOnUsage(isScheduledProcessGenerateGarmentDN, 2) +
         				" from (select D.DISTRIBUTIONPOINT_LINK_ID, \n" + 
         				"               D.CUSTOMER_LINK_ID, \n" + 
         				"               D.DELIVERYPOINT_LINK_ID, \n" + 
         				"               nvl(RC2.DRIVINGDATE, D.PLANNEDDELIVERYDATE) PLANNEDDELIVERYDATE \n" + 
         				 sqlTotalNumberOfPieces + sqlTotalNotDelivered + sqlNotDeliveredCOG+
        				 "                  from DELIVERYSCAN D left outer join ROUTECONTROL RC2 on RC2.ROUTECONTROL_ID = D.ROUTECONTROL_ID \n"+
         				 (isScheduledProcessGenerateGarmentDN || routeControlID > 0 ?sqlPlantId: "")+
         				"                 where nvl(D.PACKINGNOTE_ID, 0) = 0 \n" + 
         				(isScheduledProcessGenerateGarmentDN ? " and BU.PLANT_ID = ?" : isInvoiceGenerationProcessing(routeControlID, sqlBusinessUnits)) + 
         				sqlInternalBusinessUnit +
         				sqlDepartments +
         				"\n"+
         				"\t\t\t\t\t\tgroup by D.DISTRIBUTIONPOINT_LINK_ID, \n" + 
         				"                  D.CUSTOMER_LINK_ID, \n" + 
         				"                  D.DELIVERYPOINT_LINK_ID, \n" + 
         				"                  NVL(RC2.DRIVINGDATE, D.PLANNEDDELIVERYDATE)) DS \n" + 
         				"  join DISTRIBUTIONPOINT DP \n" + 
         				"           left outer join STANDARDDELIVERY STD \n" + 
         				"                                   join TRANSPORTARTICLE TA \n" + 
         				"                                     on STD.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID \n" + 
         				"                                        and STD.SEQUENCENUMBER = (select min(STD1.SEQUENCENUMBER) \n" + 
         				"                                                                  from STANDARDDELIVERY STD1 \n" + 
         				"                                                                  where STD1.DISTRIBUTIONPOINT_ID = STD.DISTRIBUTIONPOINT_ID) \n" + 
         				"             on DP.DISTRIBUTIONPOINT_ID = STD.DISTRIBUTIONPOINT_ID \n" + 
         				"    on DP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" + 
         				"  join DEPARTMENT DEP \n" + 
         				"    on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID \n" + 
         				"  join DELIVERYPOINT DELP join ADDRESS ADR on ADR.ADDRESS_ID = DELP.DELIVERYADDRESS_ID \n" + 
         				"    on DELP.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" + 
         				"  join CUSTOMER C \n" + 
         				"    on C.CUSTOMER_ID = DS.CUSTOMER_LINK_ID \n" +
         				(drivingDate!=null? sqlJoinDeliveryDate :"")+
         				retrieveSelectBasedOnUsage(isScheduledProcessGenerateGarmentDN, 3) +
         				(customerId > 0 ? " where DS.CUSTOMER_LINK_ID = ?\n" : "");
			
			// This where comes after the optional customer filter. If both were present, the text
			// would carry two where keywords, so any change to the tail clauses must keep the
			// conjunctions consistent.
			if(isIncludeFuture && isScheduledProcessGenerateGarmentDN) {
				sqlStatement+=" where DS.PLANNEDDELIVERYDATE is not null\n ";
			}
			
			// The route control filter uses SF, which exists only when a driving date was given.
			// It picks and or where depending on whether the future-date clause already opened a
			// where.
			if(drivingDate!=null && routeControlID>0) {
				sqlStatement+=(isIncludeFuture && isScheduledProcessGenerateGarmentDN ? " and " :" where ")+
						 " SF.ROUTECONTROL_ID = ?\n";
			}
         				
         	sqlStatement += " order by C.CUSTOMER_ID, DEP.DEPARTMENT_ID, DP.DISTRIBUTIONPOINT_ID, DELP.DELIVERYPOINT_ID";		 
			// Bind order must follow the order of the placeholders in the assembled SQL: the
			// STOPINFO block first, then anything the usage-specific select adds, then the
			// language for the description subselect, then the business unit or plant filter, the
			// internal unit, the department filter, the customer and finally the route control.
			// Adding a placeholder anywhere in the text means adding its bind at the matching
			// point here.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			
			// These six values fill the STOPINFO block in order: driving date, the two accepted
			// stop statuses, the business unit whose plant owns the route, the day of week derived
			// from the driving date, and the merchandise type.
			if(drivingDate != null){
				stmt.setDate(idx++, drivingDate);
				stmt.setInt(idx++, 0);
				stmt.setInt(idx++, 3);
				stmt.setLong(idx++, processingBusinessUnitID);
				stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(drivingDate));
				stmt.setInt(idx++, 2); //garments type of merchandise
			}
			if(isScheduledProcessGenerateGarmentDN) {
				stmt.setDate(idx++, ABSDateUtils.getTruncSysdate());
				stmt.setDate(idx++, ABSDateUtils.getTruncSysdate()); //same as current date
				stmt.setLong(idx++, scheduledProcessGenerateGarmentDNPlantId);
				stmt.setInt(idx++, 2); //garments type of merchandise
			}
			stmt.setLong(idx++, languageID);
			if(isScheduledProcessGenerateGarmentDN) {
				stmt.setLong(idx++, scheduledProcessGenerateGarmentDNPlantId);
			}else {
				stmt.setLong(idx++, processingBusinessUnitID);
			}
			if(hasInternalCalc){
				stmt.setLong(idx++, internalBusinessUnitID);
			}
			
			if(plantDepartmentSelection != -1){
				idx = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, idx, plantDepartmentSelection, hasInternalCalc, plantDepartmentID, plantDepartmentID, 
																					processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			
			if(customerId > 0){
				stmt.setLong(idx++, customerId);
			}
			
			if(drivingDate != null && routeControlID>0) {
				stmt.setLong(idx++, routeControlID);
			}
			
			rs = stmt.executeQuery();
			// The first prevDtoDs is an empty placeholder. Its customer id is not above zero, so
			// the first group change never emits it.
			DTODeliveryScan prevDtoDs = new DTODeliveryScan();
			boolean equalDates = false;
			while(rs.next()){
				DTODeliveryScan dtoDs = new DTODeliveryScan();
				idx = 1;
				dtoDs.setCustomer(new CustomerLink(rs.getLong(idx++)));
				dtoDs.getCustomer().setCustomerNumber(rs.getLong(idx++));
				dtoDs.getCustomer().setName(rs.getString(idx++));
				dtoDs.setDepartment(new DepartmentLink(rs.getLong(idx++)));
				dtoDs.getDepartment().setDepartmentNumber(rs.getLong(idx++));
				dtoDs.getDepartment().setDescription(rs.getString(idx++));
				dtoDs.setDistributionPoint(new DistributionPointLink(rs.getLong(idx++)));
				dtoDs.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				dtoDs.getDistributionPoint().setDescription(rs.getString(idx++));
				dtoDs.setDeliveryPoint(new DeliveryPointLink(rs.getLong(idx++)));
				dtoDs.getDeliveryPoint().setCode(rs.getString(idx++));
				dtoDs.getDeliveryPoint().setDescription(rs.getString(idx++));
				dtoDs.setDeliveryAddress(new Address(rs.getLong(idx++)));
				dtoDs.getDeliveryAddress().setStreet(rs.getString(idx++));
				dtoDs.getDeliveryAddress().setZipCode(rs.getString(idx++));
				dtoDs.getDeliveryAddress().setCity(rs.getString(idx++));

				dtoDs.getDistributionPoint().setDepartmentLink(dtoDs.getDepartment());
				dtoDs.getDistributionPoint().setDeliveryPoint(dtoDs.getDeliveryPointFromDeliveryPointLink());
				dtoDs.getDepartment().setCustomerLink(dtoDs.getCustomer());

				long transportArticleId = rs.getLong(idx++);
				// When there is no transport article, its code and description columns are
				// skipped, so that the later column positions stay aligned.
				if(!rs.wasNull()){
					dtoDs.setTransportArticle(new TransportArticle(transportArticleId));
					dtoDs.getTransportArticle().setCode(rs.getString(idx++));
					dtoDs.getTransportArticle().setDescription(rs.getString(idx++));
				}else{
					idx += 2;
				}
				dtoDs.setPlannedDelDate(rs.getDate(idx++));
				dtoDs.setQtyTotal(rs.getInt(idx++));
				dtoDs.setQtyNotDelivered(rs.getInt(idx++));
				dtoDs.setQtyNotDeliveredCOG(rs.getInt(idx++));

				// Rows arrive ordered by customer, department, distribution point and delivery
				// point, so a change in any of the four ids marks the start of a new group. The
				// finished group in prevDtoDs is emitted before it is replaced, which only works
				// because of that order by clause.
				if(prevDtoDs.getCustomer().getID() != dtoDs.getCustomer().getID() 
						|| prevDtoDs.getDepartment().getID() != dtoDs.getDepartment().getID() 
						|| prevDtoDs.getDistributionPoint().getID() != dtoDs.getDistributionPoint().getID() 
						|| prevDtoDs.getDeliveryPoint().getID() != dtoDs.getDeliveryPoint().getID()){
					equalDates = ABSDateUtils.compareSQLDates(drivingDate, prevDtoDs.getNextDelDate()) == 0;
					// A group is kept when no driving date was given, or when its next delivery
					// date equals the driving date and either no route filter is set or its route
					// matches the filtered route id.
					if(prevDtoDs.getCustomer().getID() > 0
							&& (drivingDate == null ||
									(routeId <= 0 && equalDates) ||
									(prevDtoDs.getRoute() != null && routeId == prevDtoDs.getRoute().getID() && equalDates))){
						ret.add(prevDtoDs);
					}
					// The copy starts with all totals at zero, because the per-row accumulation
					// below adds this row's quantities back in. Without the reset, the first row
					// of every group would be counted twice.
					prevDtoDs = (DTODeliveryScan)dtoDs.makeCopy();
					prevDtoDs.setQtyNotDelivered(0);
					prevDtoDs.setQtyNotDeliveredCOG(0);
					prevDtoDs.setQtyTotal(0);
					// The stop and route columns are read only on the first row of a group. That
					// is the only place idx moves past the base columns, so the extra columns must
					// stay last in the select list and in this order.
					if(drivingDate != null || isScheduledProcessGenerateGarmentDN) {
						long stopId = rs.getLong(idx++);
						if(!rs.wasNull()){
							prevDtoDs.setNextDelDate(drivingDate);
							Stop stop = new Stop(stopId);
							stop.setStopNumber(rs.getInt(idx++));
							prevDtoDs.setStop(stop);
							prevDtoDs.setRouteControl(new RouteControl(rs.getLong(idx++)));
							Route deliveryRoute = new Route(rs.getLong(idx++));
							deliveryRoute.setRouteNumber(rs.getInt(idx++));
							deliveryRoute.setDescription(rs.getString(idx++));
							prevDtoDs.getRouteControl().setRoute(deliveryRoute); 
							prevDtoDs.getRouteControl().setDrivingDate(drivingDate);
							prevDtoDs.getRouteControl().setRouteControlExtraInfo(new RouteControlExtraInfo());						
							// In the scheduled garment run this column carries a driving date.
							// Otherwise it carries the truck load status, so the same position is
							// read with a different type depending on the mode.
							if(isScheduledProcessGenerateGarmentDN) {
								prevDtoDs.getRouteControl().setDrivingDate(rs.getDate(idx++));
							}else {
								prevDtoDs.getRouteControl().getRouteControlExtraInfo().setTruckLoadStatus(rs.getInt(idx++));
							}
							
							prevDtoDs.setNumberDispatchCards(rs.getInt(idx++));
						}
					}
					else{
						setDeliveryScanDeliveryInfo(processingPlantID, prevDtoDs);
					}
				}
				// Each row is one planned date within the group. Rows with no date are counted
				// apart. The rest are sorted into late, due or future by comparing them with the
				// group's next delivery date. For example, with next date the 10th, a row planned
				// for the 12th counts as future and one planned for the 8th counts as late.
				if(dtoDs.getPlannedDelDate() == null){
					prevDtoDs.setQtyNoDate(prevDtoDs.getQtyNoDate() + dtoDs.getQtyTotal());
				}else{
					switch(ABSDateUtils.compareSQLDates(prevDtoDs.getNextDelDate(), dtoDs.getPlannedDelDate())){
					case -1:
						prevDtoDs.setQtyFuture(prevDtoDs.getQtyFuture() + dtoDs.getQtyTotal());
						break;
					case 0:
						prevDtoDs.setQtyDelDate(prevDtoDs.getQtyDelDate() + dtoDs.getQtyTotal());
						break;
					case 1:
						prevDtoDs.setQtyLate(prevDtoDs.getQtyLate() + dtoDs.getQtyTotal());
						break;
					default:
						break;
					}
				}
				prevDtoDs.setQtyNotDelivered(prevDtoDs.getQtyNotDelivered() + dtoDs.getQtyNotDelivered());
				prevDtoDs.setQtyNotDeliveredCOG(prevDtoDs.getQtyNotDeliveredCOG() + dtoDs.getQtyNotDeliveredCOG());
				prevDtoDs.setQtyTotal(prevDtoDs.getQtyTotal() + dtoDs.getQtyTotal());
			}
			// The last group never meets a following group change, so it goes through the same
			// keep test after the loop.
			equalDates = ABSDateUtils.compareSQLDates(drivingDate, prevDtoDs.getNextDelDate()) == 0;
			if(prevDtoDs.getCustomer().getID() > 0
					&& (drivingDate == null ||
							(routeId <= 0 && equalDates) ||
							(prevDtoDs.getRoute() != null && routeId == prevDtoDs.getRoute().getID() && equalDates))){
				ret.add(prevDtoDs);
			}
		} catch (SQLException e) {
			// On a database error the result is null, not a partial list, so callers must handle
			// null.
			ret = null;
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
}
