package obvatia.dal.scan;

import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {

    private ContractService contractService;

	private ArrayList getScansAndCountsPerCustomerOtherDep(long customerID, Date dateOfNextDelivery, long deliveryPointID, long distributionPointID,
	            long statusPackingNoteInProgress, boolean hasInternalCalc, long processingPlantDepartmentID, long internalPlantDepartmentID,
	            long processingPlantID, long processingBusinessUnitID, long internalPlantID, long internalBusinessUnitID, 
	            HashMap<Long, DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint) throws ServerArchipelException {
				
    // noCase stays 0 unless internal calculation uses an internal plant that has no internal plant
    // department, which gives 4. The same value is passed to every SQL and bind helper so the
    // generated text and the bound variables stay in step.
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
    	
    	  String sqlScansOut = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, noCase, false, false);
		  
    	String statementScansOUTAndIN = PDUniqueItemHelper.getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, noCase, true, false);
    	  
      // Count columns are fixed at 0. Only scansOUT and scansOUTANDIN come from subqueries, and
      // the reading loop relies on this exact column order.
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
			
			// This appended clause must stay in step with the conditional setLong for
			// internalBusinessUnitID in the main binding block.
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
			
			int index = 1;
			
			// scansOUT
			stmt.setLong(index++, statusPackingNoteInProgress);
			// The scansOUT subquery comes first in the SELECT list, so its placeholders are bound
			// first: status, then the delivery date three times, then the plant-department filter,
			// the processing unit and, with internal calculation, the internal unit. This order
			// must match the SQL the helper builds for that subquery.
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
			// Main query placeholders follow the subqueries in textual order: packing note status
			// and delivery date in the IN list, then delivery point, excluded distribution point
			// and unit. The internal unit is bound only when its AND clause was appended.
			stmt.setDate(index++, dateOfNextDelivery);
			stmt.setLong(index++, deliveryPointID); 
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, processingBusinessUnitID);
			if (hasInternalCalc) {stmt.setLong(index++, internalBusinessUnitID);}
			// The plant-department filter text is appended after the unit conditions, so its
			// variables are bound last here, unlike inside the subqueries.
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
				// Columns are read by position, so they must follow the SELECT order exactly: nine
				// descriptive columns, then countsIN, countsOUT, scansIN, scansOUT and
				// scansOUTANDIN.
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
	         // The map is shared with the caller and caches one lookup per delivery point. A null
	         // result is stored too, so a failed or empty lookup is not repeated for later rows of
	         // the same point.
	         dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
	         if (dto == null) {
	        	 // A lookup failure is swallowed and leaves dto null, which makes the row fall
	        	 // back to dateOfNextDelivery.
	        	 try {
	        	   dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());
	        	 } catch (ServerArchipelException sae) {
	        	 	  // just ignore !
	          }
	         nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
	         }
	         
	         dDate = (dto == null) ? dateOfNextDelivery : dto.getDeliveryDate();
	
		       // The scans-in value passed on is scansIn plus scansOutAndIn. Since scansIn is
		       // always 0 here, it equals scansOutAndIn, e.g. 0 + 7 = 7.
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
      // The returned list keeps the rows gathered before the failure, unless the handler throws.
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    
    return dipList;
		
   }
   
   public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(SelectionCriteria conditions) throws ServerArchipelException {
      Connection                con          = Transaction.getConnection();
      PreparedStatement         stmt         = null; 
      ResultSet                 rs           = null;
      ArrayList<DTOScansAndCountsPerRouteDate> al    = null;
      long                      plantId      = -1; 
      Date                      routeDate    = null;
      
      // Without criteria, routeDate stays null and plantId stays -1, and both are still bound to
      // the query.
      if (conditions != null) {
     	 SelectionCriteria.ConditionObject co = null;
        // parameters 
        co = conditions.getConditionForField("ROUTE_DATE");
        if (co != null) {
           routeDate = (Date)co.getValue();
        }
        co = conditions.getConditionForField("PROCESSING_PLANT_ID");
        if (co != null) {
        	// Assumes the value of PROCESSING_PLANT_ID is a Long; another type throws
        	// ClassCastException, which the catch below handles.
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
       // getFetchSize is only a driver hint, not a row count, so it serves just as the initial
       // capacity.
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
    	// On any failure the caller receives null rather than a partial list, unless the handler
    	// throws.
    	al = null;
       ExceptionHandlerServer.handle(e);
     }
     finally {
       DbUtils.close(rs, stmt);
     }
     return al;   
   }
   
   
}
