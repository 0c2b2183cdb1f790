package obvatia.dal.pwb;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	public void setPackingNoteForClientDeliveryNotes(long packingnoteID,long batchID,long customerID,long distributionpointID,long deliverypointID,long processbusinessunitID,long internalprocessingbuID,int presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        //RDN in status processed (30)
        java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
        // The status id is looked up before the statement is built because it is bound as the
        // packing note status to exclude in the update.
        long statusPNProcessed = appServerCache.getStatusID("PN","30", getSession().getLocale());
        try {
            //processing of client delivery note records not asigned yet and resp. in status not processed
        	String sqlStatement = "update clientdeliverynote" +
        			"    set packingnote_id = ?," +
        			"        systemuser_id = ?," +
        			"        timestamp = ?" +
        			"  where clientdeliverynote_id in" +
        			"        (select cdn.clientdeliverynote_id" +
        			"           from clientdeliverynote cdn" +
					"          left outer join packingnote pn\n" + 
					"             on cdn.packingnote_id = pn.packingnote_id," +
        			"           client c" +
        			"           left outer join(clientresident cr" +
        			"           join(departmentroom dr" +
        			"           join distributionpoint dp1" +
        			"             on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id" +
        			"           left outer join(clientprivateperson cpp" +
        			"           join distributionpoint dp2" +
        			"             on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id" +
        			"          where cdn.client_link_id = c.client_id" +
        			"            and cdn.batch_id = ?" +
        			"            and cdn.customer_link_id = ?" +
        			"            and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ?" +
        			"            and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ?" +
        			"            and cdn.processbusinessunit_id = ? " +
        			((internalprocessingbuID > 0)?
        			"           and cdn.internalprocessingbu_id = ? ":
        			"           and cdn.internalprocessingbu_id is null ") +
        			"           and (cdn.packingnote_id is null or\n" +
					"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
					"           and (nvl((select pb.closed\n" + 
					"                      from presortbatch pb\n" + 
					"                     where pb.batch_id = cdn.batch_id\n" + 
					"                       and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y'" + 
					"                  or nvl((select pb.rdncreated" +  
        			"                           from presortbatch pb" +  
        			"                          where pb.batch_id = cdn.batch_id" +  
        			"                           and pb.presortnumber = cdn.presortnumber), 1) = 1" +  
        			"                  or cdn.presortnumber = ?)) ";
        	// The placeholder count depends on internalprocessingbuID: with an id above zero there
        	// is one extra "?" for internalprocessingbu_id, otherwise the SQL tests for null. The
        	// binding below must follow the same condition, or every later index shifts by one.
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
            stmt.setLong(idx++, packingnoteID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);            
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processbusinessunitID);
            // This must stay in step with the ternary in the SQL text. Eleven placeholders are
            // bound when the id is above zero and ten when it is not.
            if (internalprocessingbuID > 0)
            	stmt.setLong(idx++, internalprocessingbuID);
            // Rows already attached to a packing note in the processed status are excluded, so
            // reassigning never moves notes off a processed RDN. Rows with no packing note at all
            // pass through the null branch.
            stmt.setLong(idx++,statusPNProcessed);
            // A row qualifies if its presort batch is closed, has its RDN created, has no
            // presortbatch row (both nvl defaults pass), or matches this presortnumber. So an open
            // batch can only be claimed through its own presort number.
            stmt.setInt(idx++,presortnumber);
            stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }// end setPackingNoteForClientDeliveryNotes

	/**
	 * This selects client delivery notes with exactly the same rules as
	 * setPackingNoteForClientDeliveryNotes. If one method's filter changes, the other must change
	 * too, or the two will tag different row sets.
	 */
	public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(java.sql.Date deliveryDate,long routeID,int stopNumber,long routecontrolID,long stopID,long batchID,long customerID,long distributionpointID,long deliverypointID,long processbusinessunitID,long internalprocessingbuID,int presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        //RDN in status processed (30)
        java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
        long statusPNProcessed = appServerCache.getStatusID("PN","30", getSession().getLocale());
        try {
            //processing of client delivery note records not asigned yet and resp. in status not processed
        	String sqlStatement = "update clientdeliverynote" +
        			"    set deliverydate  \t= ?," +
					"        route_id      \t= ?," +
					"        stopnumber    \t= ?," +
					"        routecontrol_id = ?," +
					"        stop_id    \t\t\t= ?," +
					"        systemuser_id \t= ?," +
					"        timestamp     \t= ?" +
        			"  where clientdeliverynote_id in" +
        			"        (select cdn.clientdeliverynote_id" +
        			"           from clientdeliverynote cdn" +
					"          left outer join packingnote pn\n" + 
					"             on cdn.packingnote_id = pn.packingnote_id," +
        			"           client c" +
        			"           left outer join(clientresident cr" +
        			"           join(departmentroom dr" +
        			"           join distributionpoint dp1" +
        			"             on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id" +
        			"           left outer join(clientprivateperson cpp" +
        			"           join distributionpoint dp2" +
        			"             on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id" +
        			"          where cdn.client_link_id = c.client_id" +
        			"            and cdn.batch_id = ?" +
        			"            and cdn.customer_link_id = ?" +
        			"            and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ?" +
        			"            and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ?" +
        			"            and cdn.processbusinessunit_id = ? " +
        			((internalprocessingbuID > 0)?
        			"           and cdn.internalprocessingbu_id = ? ":
        			"           and cdn.internalprocessingbu_id is null ") +
        			"           and (cdn.packingnote_id is null or\n" +
					"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
					"           and (nvl((select pb.closed" + 
					"                   from presortbatch pb" + 
					"                  where pb.batch_id = cdn.batch_id" + 
					"                    and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y'" +
					"                 or nvl((select pb.rdncreated" +  
        			"                   from presortbatch pb" +  
        			"                  where pb.batch_id = cdn.batch_id" +  
        			"                    and pb.presortnumber = cdn.presortnumber), 1) = 1" +
        			"                 or cdn.presortnumber = ?)) ";
        	// The bind layout is the same as in setPackingNoteForClientDeliveryNotes, with the
        	// five SET values in front. The filter part keeps the same internalprocessingbuID rule
        	// for its optional placeholder.
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
            stmt.setDate(idx++, deliveryDate);
            // A value of zero or less stands for "no route" and is written as SQL NULL rather than
            // 0. The same applies to the stop number, route control and stop below.
            if (routeID > 0){
            	stmt.setLong(idx++, routeID);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }
            if (stopNumber > 0){
            	stmt.setInt(idx++, stopNumber);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }
            if (routecontrolID > 0){
            	stmt.setLong(idx++, routecontrolID);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }            
            if (stopID > 0){
            	stmt.setLong(idx++, stopID);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }            
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);            
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processbusinessunitID);
            if (internalprocessingbuID > 0)
            	stmt.setLong(idx++, internalprocessingbuID);
            stmt.setLong(idx++,statusPNProcessed);
            stmt.setInt(idx++,presortnumber);
            stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }// end setDeliveryDateAndRouteInfoForClientDeliveryNotes	

    /**
     * This copies the delivery date onto the packing note linked to the given client delivery
     * note. If that note has no packing note, the subquery yields null and no row is updated.
     */
    public void syncDeliveryDateWithResidentialDeliveryNote(long  clientdeliverynoteID, java.sql.Date newDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            //sync of delivery date with associated Residential Delivery Note (RDN) 
        	String sqlStatement = "UPDATE packingnote n \n" +
        			"SET n.deliverydate = ?, n.systemuser_id = ?, n.timestamp = ? \n" +
        			"WHERE n.packingnote_id = (SELECT cdn.packingnote_id FROM clientdeliverynote cdn \n" +
        			"                          WHERE cdn.clientdeliverynote_id = ?) ";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setDate(idx++, newDeliveryDate);
        	stmt.setLong(idx++, getSysUserID());
        	stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(idx++, clientdeliverynoteID);
        	stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }// end syncDeliveryDateWithResidentialDeliveryNote	

    /**
     * Rows are distinct per packing note and customer. A packing note shared by notes of two
     * customers is therefore returned twice, once for each customer.
     */
    public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID,int presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<PackingNote> rdns = new ArrayList<PackingNote>();
        String sqlStatement = null;
        try {
            sqlStatement = "select distinct pn.packingnote_id, pn.notenumber, cdn.customer_link_id" +
            "\n  from clientdeliverynote cdn, " +
            "\n       packingnote pn" +
            "\n where cdn.batch_id = ?\n" + 
            (presortnumber > 0? "   and cdn.presortnumber = ?\n" : "")  +
            "   and cdn.packingnote_id = pn.packingnote_id";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, batchID);
            if (presortnumber > 0) stmt.setInt(index++,presortnumber);            
            rs = stmt.executeQuery();
            PackingNote pn = null;
            while (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                // Only the customer id is filled in. The distribution point and department are
                // empty placeholders that exist only to carry the customer.
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(3)));
                rdns.add(pn);
            }
            return rdns;                       	 
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null rather than an empty list when the handler does not rethrow.
            return null;
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    /**
     * As in the batch variant, route, stop number, route control and stop ids of zero or less are
     * stored as NULL.
     */
    public void updateDelDateAndRouteInfo(long cdnID,java.sql.Date newDate,long routeID,int stopnr,long routecontrolID,long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update CLIENTDELIVERYNOTE" +
                "    set DELIVERYDATE  \t= ?," +
				"       ROUTE_ID      \t= ?," +
				"       STOPNUMBER    \t= ?," +
				"       ROUTECONTROL_ID = ?," +
				"       STOP_ID    \t\t\t= ?," +
				"       SYSTEMUSER_ID \t= ?," +
				"       TIMESTAMP     \t= ?" +
    			"  where CLIENTDELIVERYNOTE_ID = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
            stmt.setDate(idx++, newDate);
            if (routeID > 0){
            	stmt.setLong(idx++,routeID);
            } else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopnr > 0){
            	stmt.setInt(idx++,stopnr);
            }else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            if (routecontrolID > 0){
            	stmt.setLong(idx++,routecontrolID);
            }else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopID > 0){
            	stmt.setLong(idx++,stopID);
            }else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++,getSysUserID());
            stmt.setTimestamp(idx++,java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++,cdnID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    } //end updateDelDateAndRouteInfo
    
    /**
     * Calling with -1 closes every still-open note of the batch, whatever its presort number.
     */
    public void updateClosingDate(long batchID) throws ServerArchipelException {
    	updateClosingDate(batchID,-1);
    }    
    
    public void updateClosingDate(long batchID, long presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update clientdeliverynote cdn" +
                                "\n   set cdn.closingdate = ?" +
                                "\n where cdn.batch_id = ?" +
                                "\n   and cdn.closingdate is null";
            // The text and the binding below both depend on presortnumber > 0 and must change
            // together.
            if(presortnumber > 0) {
            	sqlStatement += " and cdn.presortnumber = ?";
            }        	
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(idx++, batchID); 
        	if(presortnumber > 0) {
        		stmt.setLong(idx++, presortnumber);
        	}
            int numberOfUpdates = stmt.executeUpdate();
    		if (numberOfUpdates >0){
    			ExceptionHandlerServer.addToLogOnly("A number of " + numberOfUpdates + " client delivery notes have been updated for closing date!");
    		}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    } //end updateClosingDate
    
    
    /**
     * This moves all notes from current_stop_id to new_stop_id. rc must not be null and must have
     * a route.
     */
    public void updateClientDeliveryNotesForMoveStop(long current_stop_id, long new_stop_id, RouteControl rc, int pos, java.sql.Date newDate) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement  = null;
        try {
        	sqlStatement = "update clientdeliverynote set stop_id = ?, routecontrol_id = ?, stopnumber = ?, " +
        					"route_id = ?, systemuser_id = ?, timestamp = ? ";
        	// A null newDate leaves the delivery dates as they are. The optional placeholder comes
        	// before the WHERE id, so the binding order must match.
        	if (newDate != null){
        		sqlStatement += ", deliverydate = ? ";
        	}
        	sqlStatement += "where stop_id = ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++, new_stop_id);
        	stmt.setLong(idx++, rc.getID());
        	// pos is an int written with setLong into stopnumber, and widening it is lossless.
        	stmt.setLong(idx++, pos);
        	stmt.setLong(idx++, rc.getRoute().getID());
        	stmt.setLong(idx++, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	if (newDate != null){
        		stmt.setDate(idx++, newDate);
        	}
        	stmt.setLong(idx++,current_stop_id);
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }        
    
    public void updateClientDeliveryNotesForCancelStop(long stop_id) throws ServerArchipelException {
    	// This is a raw list because the list overload casts each element to Stop.
    	ArrayList stopList = new ArrayList();
    	stopList.add(new Stop(stop_id));
    	updateClientDeliveryNotesForCancelStop(stopList);
    }
    
    public void updateClientDeliveryNotesForCancelStop(ArrayList stopList) throws ServerArchipelException {
    	// An empty list returns early, because "in ()" would be invalid SQL.
    	if (stopList == null || stopList.isEmpty()){
    		return;
    	}
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;	        
        String sqlStatement  = null;
        try {
        	// Cancelling clears the route links to NULL but sets stopnumber to 0, not NULL.
        	sqlStatement = "update clientdeliverynote set stop_id = null, routecontrol_id = null, stopnumber = 0, route_id = null, " +
        					"systemuser_id = ?, timestamp = ? " +
        					"where stop_id in (" + getParams(stopList.size()) + ")";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(2, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	for (int i = 0;i<stopList.size();i++){
        		// Stop ids start at index 3, after the user id and timestamp. getParams must
        		// produce exactly stopList.size() placeholders.
        		stmt.setLong(i + 3, ((Stop)stopList.get(i)).getID());
        	}
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	try {
        		DbUtils.close(stmt);
        	} catch (Exception e) {
        		ExceptionHandlerServer.handle(e);
        	}
        }    	
    }

    /**
     * updates clientdeliverynote record for stop position
     * @param stop_id
     * @param pos
     * @throws ServerArchipelException
     */
    public void updateClientDeliveryNotesForStopNumber(long stop_id,int pos) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;	        
        String sqlStatement  = null;
        try {
        	sqlStatement = "update clientdeliverynote set stopnumber = ?," +
        					"systemuser_id = ?," +
        					"timestamp = ? " +
        					"where stop_id = ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setInt(1,pos);
        	stmt.setLong(2, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(4,stop_id);
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	try {
        		DbUtils.close(stmt);
        	} catch (Exception e) {
        		ExceptionHandlerServer.handle(e);
        	}
        }    	
    }
    
    /**
     * updates customerspecific clientdeliverynote records of a route and delivery date without stop for the stop information as specified
     * @param customer_link_id identifier of customer
     * @param route_id identifier of route
     * @param deliverydate delivery date of the records to update
     * @param stopnumber actual stopnumber for new stop
     * @param routecontrol_id id of actual routecontrol record
     * @throws ServerArchipelException
     */
    public int updateClientDeliveryNotesForCustomerRouteDate(long customer_link_id,long route_id,java.sql.Date deliverydate,long stop_id, long routecontrol_id, int stopnumber,long deliverypoint_id) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;	        
        String sqlStatement  = null;
        int result = 0;
        try {
			sqlStatement = "update clientdeliverynote\r\n"
					+ "   set stop_id         = ?,\r\n"
					+ "       routecontrol_id = ?,\r\n"
					+ "       stopnumber      = ?,\r\n"
					+ "       systemuser_id   = ?,\r\n"
					+ "       timestamp       = ?\r\n"
					+ " where clientdeliverynote_id in      \r\n"
					+ "       (select cdn.clientdeliverynote_id\r\n"
					+ "          from clientdeliverynote cdn, deliverypoint delp\r\n"
					+ "         where cdn.deliverydate = ?\r\n"
					+ "           and cdn.route_id = ?\r\n"
					+ "           and nvl(cdn.stop_id, 0) = 0\r\n"
					+ "           and delp.deliverypoint_id =\r\n"
					+ "               (select dp.deliverypoint_id\r\n"
					+ "                  from clientresident    cr,\r\n"
					+ "                       departmentroom    de,\r\n"
					+ "                       department        d,\r\n"
					+ "                       distributionpoint dp\r\n"
					+ "                 where cdn.client_link_id = cr.client_id\r\n"
					+ "                   and cr.departmentroom_id = de.departmentroom_id\r\n"
					+ "                   and de.department_id = d.department_id\r\n"
					+ "                   and de.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n"
					+ "                union \r\n"
					+ "                select cp.deliverypoint_id\r\n"
					+ "                  from clientprivateperson cp\r\n"
					+ "                 where cdn.client_link_id = cp.client_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n"
					+ (deliverypoint_id != -1 ? "and delp.deliverypoint_id = ?)":")");              
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++,stop_id);
        	stmt.setLong(idx++,routecontrol_id);
        	stmt.setInt(idx++,stopnumber);
        	stmt.setLong(idx++,getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(idx++,java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setDate(idx++,deliverydate);
        	stmt.setLong(idx++,route_id);
        	// The two customer binds go to the two branches of the union, in the order they
        	// appear.
        	stmt.setLong(idx++,customer_link_id);
        	stmt.setLong(idx++,customer_link_id);
        	if (deliverypoint_id != -1){
        		stmt.setLong(idx++,deliverypoint_id);
        	}
        	result = stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }
}
