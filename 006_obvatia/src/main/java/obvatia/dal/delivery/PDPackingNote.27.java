package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     *	Loads the delivery notes that are to be sent by e-mail, either for the given plant
     * 	or, when packing note ids are given, for those packing notes.
     */
    public ArrayList<SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(long plantID, ArrayList params) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ArrayList<SendReportsByEmail.POEmailEntity> data = null;
        String inClause = null;
        int settingSendEmailDeliveryNote = 0;
        // Only the day part matters, because the SQL compares the delivery date with trunc of this
        // value.
        Date currentDate =  Date.valueOf(LocalDate.now());

        if (plantID < 0 && params == null)
            return null;

        // The plant setting is read only when no packing note ids are given. With explicit ids it
        // stays 0, so neither the date filter nor the stop status filter is added.
        if (params == null) {
            try {
                Plant plant = new Plant(plantID);
                genericLoadInfo(plant);
                settingSendEmailDeliveryNote = this.systemSettingsAndModulesMgr.getIntSettingValue(plant, "SENDEMAILDELIVERYNOTE");
            } catch (Exception e) {
                // If the plant or its setting cannot be loaded, the error is only logged. The
                // query then runs with the setting at 0, i.e. without the date or stop status
                // restriction.
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        try {
            if (params != null)
                inClause = prepareConditionsForSqlInSplitted("t.packingnote_id", params.size());
            sqlStatement = "SELECT t.packingnote_id, t.notenumber, t.customernumber, t.cu_name, t.cp_number, t.cp_name, t.cp_email, t.origin, t.deliverydate, t.StopStatus \n" +
                    "FROM  V_DELIVERYNOTES2SEND t \n";
            // A positive plant id filters by all business units of that plant and ignores any ids
            // in params. Otherwise the generated IN clause over the given ids is used.
            sqlStatement += "WHERE " + ((plantID > 0) ? " t.businessunit_id IN (SELECT bu.businessunit_id from businessunit bu WHERE bu.plant_id = ?) " : inClause) + " \n";
            // Setting 1 limits the result to today's delivery notes. Setting 2 or higher also
            // keeps only stops with status 2, so each level includes the one below it.
            if(settingSendEmailDeliveryNote > 0) {
            	// only delivery notes for the current day
            	sqlStatement += "AND t.deliverydate = trunc( ? ) \n";
            }
            if (settingSendEmailDeliveryNote > 1) {
            	// additionally only delivery notes of stops with status 2
            	sqlStatement += "AND t.StopStatus = 2 \n";
            }
            sqlStatement += "ORDER BY t.code, t.packingnote_id ";
            // Parameters are bound in the same order the conditions were appended: plant id or ids
            // first, then the date.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (plantID > 0) {
                stmt.setLong(idx++, plantID);
            } else {
	            for (int i=0; i < params.size(); i++)
	                 stmt.setLong(i+1, (Long) params.get(i));
	            idx = params.size();   
            }
            if (settingSendEmailDeliveryNote > 0)
            	stmt.setDate(idx++, currentDate);
            data = new ArrayList<>();
            long id;
            long noteNumber;
            long custNr;
            String custName;
            long cpNumber;
            String cpName;
            String email;
            int pnOrigin = -1;
            SendReportsByEmail.POEmailEntity pn = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The reads must follow the SELECT column order. Delivery date and stop status are
                // selected but not read here, so they must stay after origin.
                idx = 1;
                id = rs.getLong(idx++);
                noteNumber = rs.getLong(idx++);
                custNr = rs.getLong(idx++);
                custName = rs.getString(idx++);
                cpNumber = rs.getLong(idx++);
                cpName = rs.getString(idx++);
                email = rs.getString(idx++);
                pnOrigin = rs.getInt(idx++);
                pn = new SendReportsByEmail.POEmailEntity(id, noteNumber, custNr, custName, cpNumber, cpName, email, true, pnOrigin);
                data.add(pn);
            }
        } catch (Exception e) {
            // If the handler returns, data is null when the failure happened before the list was
            // created; otherwise it holds the rows read up to the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }


	/**
	 * True when the distribution point has at least one packing note on that delivery date whose
	 * PN status code is 10, 20 or 30.
	 */
	public boolean existsNewPackingNoteforDistribPoint(long distributionID, Date deliveryDate) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    ResultSet rs = null;
	    try {
			sqlStatement = 
	  		"  select 1\n" +
	  		"  from packingnote pn\n" +
	  		"  where pn.deliverydate = ?\n" +
	  		"   and pn.distributionpoint_id = ?\n" +
	  		"   and pn.status_id in (select s.status_id\n" +
	  		"                          from status s\n" +
	  		"                         where s.statustype = 'PN'\n" +
	  		"                           and code in (10,20,30))";
	      
	        
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setDate(1, deliveryDate);
	        stmt.setLong(2, distributionID);
	        
	        rs = stmt.executeQuery();
	        
	        
	        return rs.next();
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	    return false;
	}
    
    /**
     * True only when the department behind the note's distribution point has DELNOTETOEMAIL 'Y'.
     * If the note does not exist, reading the empty result fails and the error goes to the
     * handler.
     */
    public boolean getDepartmentEmailMayBeSent(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            sqlStatement = 
            "SELECT DT.DELNOTETOEMAIL\n" +
            "FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT\n" +
            "WHERE\n" +
            "PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND\n" +
            "DP.DEPARTMENT_ID = DT.DEPARTMENT_ID AND\n" +
            "PN.PACKINGNOTE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            
            rs = stmt.executeQuery();
            rs.next();
            result = "Y".equals(rs.getString(1));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

	/**
	 * A note number of 0 means every packing note of the stop is marked signed.
	 */
	public void updatePackingNoteSignature(long stopID) throws ServerArchipelException {
        updatePackingNoteSignature(stopID, 0L);
    }

	/**
	 * Marks the notes as signed by the current system user with the current time. A non-zero note
	 * number restricts the update to that note within the stop.
	 */
	public void updatePackingNoteSignature(long stopID, long packingNoteNumber) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            			" update packingnote pn " +
                       		"set pn.signed = ?, " +
	                   			"pn.systemuser_id = ?, " +
	                   			"pn.timestamp = ?, " +
	                   			"pn.deliverysignature_id = ? " +
	                     "where pn.stop_id = ?";
            // The extra condition and its parameter 6 are added together, so both checks must stay
            // in step.
            if (packingNoteNumber != 0)
            	sqlStatement += " and pn.notenumber = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, "Y");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, stopID);
            stmt.setLong(5, stopID);
            if (packingNoteNumber != 0)
            	stmt.setLong(6, packingNoteNumber);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
	
    /**
     * Looks up by note number, not by id. Only the first matching row is used, and null is
     * returned when there is none.
     */
    public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        ResultSet rs = null;
        try {
            sqlStatement =
            		"select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE,\n       PN.STATUS_ID, S.CODE,\n" + getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()))
                       + ",        PN.REMARK,\n       PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYPOINT_ID,\n       PN.PLANTDEPARTMENT_ID,\n       PN.PROCESSBUSINESSUNIT_ID,\n       PN.ROUTE_ID,\n" +
                         "       PN.SYSTEMUSER_ID,\n       PN.TIMESTAMP,\n       PN.NUMBEROFCOLLI,\n       PN.TOTALAMOUNT,\n       PN.WEIGHINGTICKET_ID,\n       PN.ORIGIN,\n" +
                         "       PN.ROUTECONTROL_ID,\n"
                       + "       DEP.DEPARTMENT_ID,\n       CU.CUSTOMER_ID,\n       CU.NAME,\n       CU.CUSTOMERNUMBER,\n       DEP.DEPARTMENTNUMBER,\n       DEP.DESCRIPTION,\n" +
                         "       DISTRIB.DISTRIBUTIONPOINTNUMBER,\n       DISTRIB.DESCRIPTION,\n       CU.DEBTOR_ID,\n       CU.COMMONCUSTOMER_ID,\n       CU.OTHERCUSTOMER_ID,\n" +
                         "       CU.CUSTOMERRELATED,\n"
                       + "       case\r\n" + 
							"         when PN.ORIGIN <> 22 then\r\n" + 
							"          (select sum(B.DELIVEREDAMOUNT * PROD.THEORETICALWEIGHT)\r\n" + 
							"             from PACKINGNOTE A, PACKINGNOTELINE B, PRODUCTSIZE PROD\r\n" + 
							"            where A.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
							"              and A.PACKINGNOTE_ID = B.PACKINGNOTE_ID\r\n" + 
							"              and B.PRODUCT_ID = PROD.PRODUCT_ID\r\n" + 
							"              and PROD.SIZEDEFINITION_ID = B.SIZEDEFINITION_ID)\r\n" + 
							"         else\r\n" + 
							"          (select sum((B.DELIVEREDAMOUNT + B.STOCKCOUNTQTY) *\r\n" + 
							"                      PROD.THEORETICALWEIGHT)\r\n" + 
							"             from PACKINGNOTE A, PACKINGNOTELINE B, PRODUCTSIZE PROD\r\n" + 
							"            where A.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
							"              and A.PACKINGNOTE_ID = B.PACKINGNOTE_ID\r\n" + 
							"              and B.PRODUCT_ID = PROD.PRODUCT_ID\r\n" + 
							"              and PROD.SIZEDEFINITION_ID = B.SIZEDEFINITION_ID)\r\n" + 
							"       end, "
                       + "      CU.DATEACTIVE,CU.DATEINACTIVE, CU.CONSIGNMENTNOTELEVEL, CU.CONSIGNMENTNOTETOEMAIL, DEP.CONSIGNMENTNOTETOEMAIL,"
                       + "\n       (select DP.CONSIGNMENTNOTETOEMAIL from DELIVERYPOINT DP where DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID),"
                       		+ "\n\t\t\t\tcase\n" + 
                       					"         when PN.ROUTECONTROL_ID is not null then\n" + 
                       					"          (select RCEI.TRUCKLOADSTATUS\n" + 
                       					"             from ROUTECONTROLEXTRAINFO RCEI\n" + 
                       					"            where RCEI.ROUTECONTROL_ID = PN.ROUTECONTROL_ID)\n" + 
                       					"         else\r\n"+
                       					"          (select RCEI.TRUCKLOADSTATUS\n" + 
                       					"             from ROUTECONTROL RC\n" + 
                       					"             join ROUTECONTROLEXTRAINFO RCEI\n" + 
                       					"               on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\n" + 
                       					"            where RC.ROUTE_ID = PN.ROUTE_ID\n" + 
                       					"              and RC.DRIVINGDATE = PN.DELIVERYDATE)\n" + 
                       					"       end\n"
                       + "from PACKINGNOTE PN, CUSTOMER CU, DEPARTMENT DEP, DISTRIBUTIONPOINT DISTRIB, STATUS S"
                       + "\nwhere PN.DISTRIBUTIONPOINT_ID = DISTRIB.DISTRIBUTIONPOINT_ID"
                       + "\n     and DISTRIB.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                       + "\n     and DEP.CUSTOMER_ID = CU.CUSTOMER_ID"
                       + "\n     and S.STATUS_ID =  PN.STATUS_ID"
                       + "\n     and PN.NOTENUMBER = ?";


            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteNumber);

            rs = stmt.executeQuery();
             
            int index = 1;
            
            if (rs.next()) { 
	            PackingNote note = new PackingNote(rs.getLong(index++));
	            note.setNoteNumber(rs.getLong(index++));
	            note.setDeliveryDate(rs.getDate(index++));
	            note.setStatus(new Status(rs.getLong(index++)));
	            note.getStatus().setCode(rs.getString(index++));
	            note.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
	            note.setRemark(rs.getString(index++));
	            note.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
	            note.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
	            note.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
	            note.setProcessBU(new BusinessUnit(rs.getLong(index++)));
	            long routeid = rs.getLong(index++);
	            // wasNull is checked so a NULL route leaves the note without a route instead of a
	            // route with id 0.
	            if( !rs.wasNull()) {
		            Route route = new Route(routeid);
		            note.setRoute(route);
	            }
	            note.setSystemUserID(rs.getLong(index++));
	            note.setTimestamp(rs.getTimestamp(index++));
	            note.setNumberOfColli(rs.getLong(index++));
	            note.setTotalAmount(rs.getDouble(index++));
	            long weighTicketId = rs.getLong(index++);
	            if( !rs.wasNull()) {
		            WeighingTicket weighingTicket = new WeighingTicket(weighTicketId);
		            note.setWeighingTicket(weighingTicket);
	            }
	            note.setOrigin(rs.getInt(index++));
	            // A route control object is always set. A NULL column gives id 0, but the extra
	            // info below can still be attached from the route and date lookup.
	            note.setRouteControl(new RouteControl(rs.getLong(index++)));
	            note.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
	            note.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
	            note.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
	            note.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
	            note.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
	            note.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
	            note.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
	            note.getDistributionPoint().setDescription(rs.getString(index++));
	            note.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(index++)));
	            long commonCustID = rs.getLong(index++);
	            if (!rs.wasNull())
	            	note.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(commonCustID));
	            long otherCustID = rs.getLong(index++);
	            if (!rs.wasNull())	
	            	note.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(otherCustID));
	           	// The calculated weight is NULL when the note has no lines, and getDouble then
	           	// yields 0.
	           	note.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(index++));
	            note.setTotalCalculatedWeight(rs.getDouble(index++));
	            note.getDistributionPoint().getDepartment().getCustomer().setDateActive(rs.getDate(index++));
	            note.getDistributionPoint().getDepartment().getCustomer().setDateInactive(rs.getDate(index++));
	            note.getDistributionPoint().getDepartment().getCustomer().setConsignmentNoteLevel(rs.getInt(index++));
	            note.getDistributionPoint().getDepartment().getCustomer().setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
	            note.getDistributionPoint().getDepartment().setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
	            note.getDeliveryPoint().setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
	            // This is the last column, so the index is not advanced.
	            int rcTruckLoadStatus = rs.getInt(index);
	            if( !rs.wasNull()) {
		            note.getRouteControl().setRouteControlExtraInfo(new RouteControlExtraInfo());
		            note.getRouteControl().getRouteControlExtraInfo().setTruckLoadStatus(rcTruckLoadStatus);
		        }	
	            return note; 
            } else {
            	return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return null;
    }
    
    /**
     * Negative ids are stored as NULL. The stop number is stored or nulled together with the stop
     * id, whatever its own value. The user and timestamp are always refreshed.
     */
    public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date delivDate, long stopID, long stopNumber, long routecontrolID, long routeID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
            			"update packingnote pn set \n" +
                       		"pn.deliverydate = ?, pn.stop_id = ?, pn.stopnumber = ?, pn.routecontrol_id = ?, pn.route_id = ?, pn.systemuser_id = ?, pn.timestamp = ?\n" +
                          	"where pn.packingnote_id = ?";

            stmt = conn.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, delivDate);
            if (stopID > -1) {
	            stmt.setLong(idx++, stopID);
	            stmt.setLong(idx++, stopNumber);
            } else {
	            stmt.setNull(idx++, Types.NUMERIC);
	            stmt.setNull(idx++, Types.NUMERIC);
            }
            if (routecontrolID > -1)
	            stmt.setLong(idx++, routecontrolID);
            else 
	            stmt.setNull(idx++, Types.NUMERIC);
            if (routeID > -1)
	            stmt.setLong(idx++, routeID);
            else 
	            stmt.setNull(idx++, Types.NUMERIC);
	            
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, packingNoteID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    /** 
     * Returns the oldest cut off date of the customer activities that belong to the product groups
     * of the products on the packing note, for the customer of the packing note and its process business unit.
     * Returns NULL if no cut off date is found.
     */
    
    public Date getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        try {
        	sqlStatement = 
		        "select min(ca.cutoffdate)\n" +
		        "from packingnote pn, packingnoteline pnl, productgroup pg, product p, customeractivities ca, distributionpoint dp, department dep\n" +
		        "where pnl.packingnote_id = pn.packingnote_id\n" +
		        "and pnl.product_id = p.product_id\n" +
		        "and p.productgroup_id = pg.productgroup_id\n" +
		        "and pg.activity_id = ca.activity_id\n" +
		        "and ca.customer_id = dep.customer_id \n" +
				"and dp.department_id = dep.department_id\n" +
				"and pn.distributionpoint_id = dp.distributionpoint_id\n" +
				"and ca.processbusinessunit_id = pn.processbusinessunit_id\n" +
				"and pn.packingnote_id = ? ";
        	
        	
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            // MIN always returns one row, so "no cut-off date" shows up as a NULL value, which the
            // wasNull check turns into null.
            if (rs.next()) {
            	Date date = rs.getDate(1);
            	if (rs.wasNull())
            		return null;
            	else
            		return date;
            } else
        		return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    	}

  /**
   * Sets the signed flag on all notes of the route control. Only rows whose flag differs are
   * touched, so notes that already have the wanted value keep their user and timestamp. Under SQL
   * comparison rules, rows with a NULL flag are not matched either.
   */
  public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {	  
      Connection con = Transaction.getConnection(); 
      PreparedStatement stmt=null;
      String sqlStatement=null;
      try {
    	  sqlStatement = "UPDATE packingnote pn\n" +
    			 "   SET pn.signed = ?, pn.timestamp = ?, pn.systemuser_id = ?\n" +
    			 " WHERE pn.routecontrol_id = ?\n" +
    			 "   AND pn.signed <> ?";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setString(1, signed ? "Y" : "N");
          stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
          // The user id comes from the session profile here, not from getSysUserID.
          stmt.setLong(3, getSession().getSysUserProfile().getID());
          stmt.setLong(4, routeControlID);
          stmt.setString(5, signed ? "Y" : "N");
          stmt.executeUpdate();
      }
      catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {			  
          DbUtils.close(stmt);
      }
  }

}
