package obvatia.dal.delivery;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote>{
	
	/**
	 * Checks whether the route control of the packing note is in bulk packing or truck loading.
	 * Returns true when the check fails.
	 */
	public boolean isPackingNoteBeingLoadedInTruck(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select count(1)\r\n" + 
					"  from PACKINGNOTE PN, ROUTECONTROLEXTRAINFO RCEI\r\n" + 
					" where PN.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n" + 
					"   and (RCEI.BULKPACKINGSTATUS = ? or RCEI.TRUCKLOADSTATUS in (?, ?))\r\n" + 
					"   and PN.PACKINGNOTE_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, packingNoteID);
			rs = stmt.executeQuery();

			// The count query always returns one row, so this is true only when at least one route
			// control matching the given bulk packing or truck load statuses is linked to the
			// note.
			return rs.next() && rs.getInt(1) > 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Any exception, not only SQLException, is passed to the handler and then answered
			// with true, so callers treat a failed check the same as a note being loaded.
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @param containerID
	 * @return Le dernier bp lié à un container.
	 * @throws ServerArchipelException
	 */
	public PackingNote getPackingNoteForContainerID(long containerID) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote pn = null;
		PackingNoteContainer pnc = null;
		int index = 1;
		
		try{
			String sqlStatement =  "select PNC.PACKINGNOTECONTAINER_ID,\r\n" + 
					"       PNC.GROSSWEIGHT,\r\n" + 
					"       PNC.TAREWEIGHT,\r\n" + 
					"       PNC.WEIGHTDECIMALS,\r\n" + 
					"       PN.PACKINGNOTE_ID,\r\n" + 
					"       PN.NOTENUMBER,\r\n" + 
					"       PN.DELIVERYDATE,\r\n" + 
					"       PN.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       D.DEPARTMENT_ID,\r\n" + 
					"       D.DEPARTMENTNUMBER,\r\n" + 
					"       D.DESCRIPTION,\r\n" + 
					"       C.CUSTOMER_ID,\r\n" + 
					"       C.NAME,\r\n" + 
					"       PN.PNREMARK,\r\n" + 
					"       PN.DELIVERYPOINT_ID,\r\n" + 
					"       DELP.CODE,\r\n" + 
					"       DELP.DESCRIPTION,\r\n" + 
					"       PN.TRANSPORTARTICLE_ID,\r\n" + 
					"       PN.CONTAINERSCANTIMESTAMP,\r\n" + 
					"       PN.BULKPACKINGNOTE_ID,\r\n" + 
					"       PN.INPROCESSATWORKSTATION_ID,\r\n" + 
					"       W.CODE,\r\n" + 
					"       W.DESCRIPTION\r\n" + 
					"  from PACKINGNOTECONTAINER PNC\r\n" + 
					"  join PACKINGNOTE PN\r\n" + 
					"    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"  join DISTRIBUTIONPOINT DP\r\n" + 
					"    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join DEPARTMENT D\r\n" + 
					"    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
					"  join CUSTOMER C\r\n" + 
					"    on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
					"  join DELIVERYPOINT DELP\r\n" + 
					"    on DELP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" + 
					"  left outer join WORKSTATION W\r\n" + 
					"    on W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID\r\n" + 
					" where PNC.CONTAINER_ID = ?\r\n" + 
					"   and PN.STATUS_ID in (?, ?)\r\n" + 
					" order by PN.CONTAINERSCANTIMESTAMP desc nulls last";
            
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, containerID);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
            stmt.setLong(index, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            rs = stmt.executeQuery();
            
			// Only the first row is read. The ordering by scan timestamp descending with nulls
			// last makes it the container's most recently scanned note; never-scanned notes are
			// taken only when none was scanned.
			if(rs.next()){
				index = 1;
				pnc = new PackingNoteContainer(rs.getLong(index++));
				pnc.setGrossWeight(rs.getDouble(index++));
				pnc.setTareWeight(rs.getDouble(index++));
				pnc.setWeightDecimals(rs.getInt(index++));
				pn = new PackingNote(rs.getLong(index++));
				pn.setNoteNumber((rs.getLong(index++)));
				pn.setDeliveryDate(rs.getDate(index++));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				pn.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
				pn.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));		
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
				pn.setPnRemark(rs.getString(index++));
				pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				pn.getDeliveryPoint().setCode(rs.getString(index++));
				pn.getDeliveryPoint().setDescription(rs.getString(index++));
				// The container is given the note's ID before it is attached, so both sides of the
				// link agree.
				pnc.setPackingNoteID(pn.getID());
				pn.addPackingNoteContainer(pnc);
				pn.setTransportArticle(new TransportArticle(rs.getLong(index ++)));
				pn.setContainerScanTimestamp(rs.getTimestamp(index++));
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing bulk packing
				// note from ID 0.
				long objectID = rs.getLong(index++);
                if(!rs.wasNull()){
                   pn.setBulkPackingNoteID(objectID);
                }
				// The workstation comes from a left outer join. Its code and description are read,
				// and a Workstation set, only when the note is in process at one; otherwise the
				// field stays unset.
				objectID = rs.getLong(index++);
                if(!rs.wasNull()){
                    Workstation workstation = new Workstation(objectID);
                    workstation.setCode(rs.getString(index++));
                    workstation.setDescription(rs.getString(index));
                    pn.setInProcessAtWorkStation(workstation);
                }				
			}
			
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is null when no note in either status is linked to the container, or when the query
		// failed and the handler returned.
		return pn;
	}
	
	/**
	 * Returns the packing notes linked to the bulk packing note, with their containers,
	 * ordered by container scan time.
	 */
	public List<PackingNote> getPackingNotesLinkedToBulkPackingNote(long bulkPackingNoteID) throws ServerArchipelException{
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> packingNotes = new ArrayList<PackingNote>();
		PackingNote pn = null;
		int index;
		String sqlStatement = null;
		
		try{
			sqlStatement = "select PN.PACKINGNOTE_ID,\r\n" + 
					"       PN.NOTENUMBER,\r\n" + 
					"       PN.DELIVERYDATE,\r\n" + 
					"       PN.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       PN.PNREMARK,\r\n" + 
					"       PN.DELIVERYPOINT_ID,\r\n" + 
					"       DELP.CODE,\r\n" + 
					"       DELP.DESCRIPTION,\r\n" + 
					"       D.DEPARTMENT_ID,\r\n" + 
					"       D.DEPARTMENTNUMBER,\r\n" + 
					"       D.DESCRIPTION,\r\n" + 
					"       C.CUSTOMER_ID,\r\n" + 
					"       C.NAME,\r\n" + 
					"       PN.TRANSPORTARTICLE_ID,\r\n" + 
					"       PN.CONTAINERSCANTIMESTAMP,\r\n" + 
					"       PN.INPROCESSATWORKSTATION_ID,\r\n" + 
					"       W.CODE,\r\n" + 
					"       W.DESCRIPTION\r\n" + 
					"  from PACKINGNOTE PN\r\n" + 
					"  join DISTRIBUTIONPOINT DP\r\n" + 
					"    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join DEPARTMENT D\r\n" + 
					"    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
					"  join CUSTOMER C\r\n" + 
					"    on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
					"  join DELIVERYPOINT DELP\r\n" + 
					"    on DELP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" + 
					"  left outer join WORKSTATION W\r\n" + 
					"    on W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID\r\n" + 
					" where PN.BULKPACKINGNOTE_ID = ?\r\n" + 
					" order by PN.CONTAINERSCANTIMESTAMP asc";
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            stmt.setLong(1, bulkPackingNoteID);
            rs = stmt.executeQuery();
            
            // Rows arrive in ascending container scan order and the list keeps that order.
            while (rs.next()) {
            	index = 1;
				pn = new PackingNote(rs.getLong(index++));
				pn.setNoteNumber((rs.getLong(index++)));
				pn.setDeliveryDate(rs.getDate(index++));
				pn.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				pn.setPnRemark(rs.getString(index++));
				pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				pn.getDeliveryPoint().setCode(rs.getString(index++));
				pn.getDeliveryPoint().setDescription(rs.getString(index++));
				pn.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
				pn.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));		
				pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
				pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
				pn.setTransportArticle(new TransportArticle(rs.getLong(index++)));
				pn.setContainerScanTimestamp(rs.getTimestamp(index++));
				// This is taken from the parameter rather than the row, because the query only
				// returns notes whose bulk packing note ID equals it.
				pn.setBulkPackingNoteID(bulkPackingNoteID);
				// getLong gives 0 for NULL, so wasNull decides whether a workstation exists. The
				// workstation columns are the last ones, so skipping them leaves nothing
				// misaligned.
				long workstationID = rs.getLong(index++);
                if(!rs.wasNull()){
                    Workstation workstation = new Workstation(workstationID);
                    workstation.setCode(rs.getString(index++));
                    workstation.setDescription(rs.getString(index++));
                    pn.setInProcessAtWorkStation(workstation);
                }	
				// This runs one more query per packing note, inside the open result set loop, so
				// the cost grows with the number of linked notes.
				pn.setAllPNContainers(getAllPNContainers(pn.getID(), false));
				packingNotes.add(pn);
            }
            
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
		}
        return packingNotes;
	}
	

	/**
	 * Tells whether the packing note has lines and whether all their products have
	 * a theoretical weight and a weighing category.
	 */
	public PackingNoteLinesProductWeightDetailsDTO getPackingNoteLinesProductWeightDetails(long packingNoteID) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNoteLinesProductWeightDetailsDTO dto = new PackingNoteLinesProductWeightDetailsDTO();
		int index;
		String sqlStatement = null;
		
		try{
			// The aggregate has no group by, so it always yields exactly one row. With no lines,
			// all three counts are 0, which makes both "defined for all" flags true while the note
			// is also flagged as without lines.
			sqlStatement = "select count(1),\r\n" + 
							"       count(case\r\n" + 
							"               when DECODE(PS.THEORETICALWEIGHT,\r\n" + 
							"                           0,\r\n" + 
							"                           P.THEORETICALWEIGHT,\r\n" + 
							"                           PS.THEORETICALWEIGHT) = 0 then\r\n" + 
							"                1\r\n" + 
							"             end) THEORETICAL_WEIGHT_NOT_DEFINED,\r\n" + 
							"       count(case\r\n" + 
							"               when P.WEIGHINGCATEGORY_ID is null then\r\n" + 
							"                1\r\n" + 
							"             end) WEIGHING_CATEGORY_NOT_DEFINED\r\n" + 
							"  from PACKINGNOTELINE PNL\r\n" + 
							"  join PRODUCT P\r\n" + 
							"    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
							"  join PRODUCTSIZE PS\r\n" + 
							"    on PS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
							"   and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
							" where PNL.PACKINGNOTE_ID = ?";
			
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
            	index = 1;
            	dto.setPackingNoteWithoutLines(rs.getInt(index++) == 0);
            	dto.setTheoreticalWeightDefinedForAllProducts(rs.getInt(index++) == 0);
            	// Each flag is true when its counter is 0. Example: 5 lines of which 1 lacks a
            	// weighing category gives counts 5, 0, 1, so the note has lines, weights are
            	// defined for all, and categories are not.
            	dto.setWeighingCategoryDefinedForAllProducts(rs.getInt(index) == 0);
            }
		} catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
        }
		
		return dto;
	}

	/**
	 * Returns the latest packing note of the container delivered today or later,
	 * with its status.
	 */
	public PackingNote getFuturePackingNoteByContainerID(long containerID) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote pn = null;
		int index;
		
		try {
			// A note qualifies when it is in status code 30 while the container has the first
			// stay, or in status code 20 while the container is anywhere but the second stay. In
			// both cases its delivery date must not be before today.
			String sqlStatement =  "select PN.PACKINGNOTE_ID, PN.STATUS_ID, S.CODE\r\n" + 
					"  from PACKINGNOTECONTAINER PNC\r\n" + 
					"  join CONTAINER C\r\n" + 
					"    on C.CONTAINER_ID = PNC.CONTAINER_ID\r\n" + 
					"  join PACKINGNOTE PN\r\n" + 
					"    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"  join STATUS S\r\n" + 
					"    on S.STATUS_ID = PN.STATUS_ID\r\n" + 
					" where PNC.CONTAINER_ID = ?\r\n" + 
					"   and ((S.CODE = '30' and C.STAY_ID = ?) or\r\n" + 
					"       (S.CODE = '20' and C.STAY_ID <> ?))\r\n" + 
					"   and PN.DELIVERYDATE >= ?\r\n" + 
					" order by PN.DELIVERYDATE desc";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			
			index = 1;
			stmt.setLong(index++, containerID);
			stmt.setLong(index++, appServerCache.getStayID(2, 20, getSession().getLocale()));
			stmt.setLong(index++, appServerCache.getStayID(2, 
					70, getSession().getLocale()));
			// Today's date from the server clock is bound as a date without time, so notes
			// delivered earlier today still qualify.
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();
			
			// Only the note with the latest delivery date is returned. It is null when nothing
			// qualifies or the query failed.
			if(rs.next()) {
				index = 1;
				pn = new PackingNote(rs.getLong(index++));
				pn.setStatus(new Status(rs.getLong(index++)));
				pn.getStatus().setCode(rs.getString(index));
			}
		
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return pn;
	}

	/**
	 * Copies delivery date, route, route control and stop of the packing note
	 * to all packing notes of the bulk packing note.
	 */
	public void updatePackingNoteDeliveryDateAndRoute(long bulkPackingNoteID, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index;
		String sqlStatement = null;
		
		try {
			// The source is the single given note, and the join condition only looks at the
			// target. Every note of the bulk packing note therefore receives the same values,
			// including the given note itself if it belongs to that bulk packing note. If the
			// given note does not exist, the source is empty and nothing is updated.
			sqlStatement = "       merge into PACKINGNOTE TARGET_PN\n" +
                    "       using (select PN.DELIVERYDATE,\n" +
                    "                     PN.ROUTE_ID,\n" +
                    "                     PN.ROUTECONTROL_ID,\n" +
                    "                     PN.STOP_ID,\n" +
                    "                     PN.STOPNUMBER\n" +
                    "                from PACKINGNOTE PN\n" +
                    "               where PN.PACKINGNOTE_ID = ?) SOURCE_PN\n" +
                    "       on (TARGET_PN.BULKPACKINGNOTE_ID = ?)\n" +
                    "       when matched then\n" +
                    "         update\n" +
                    "            set TARGET_PN.DELIVERYDATE    = SOURCE_PN.DELIVERYDATE,\n" +
                    "                TARGET_PN.ROUTE_ID        = SOURCE_PN.ROUTE_ID,\n" +
                    "                TARGET_PN.ROUTECONTROL_ID = SOURCE_PN.ROUTECONTROL_ID,\n" +
                    "                TARGET_PN.STOP_ID         = SOURCE_PN.STOP_ID,\n" +
                    "                TARGET_PN.STOPNUMBER      = SOURCE_PN.STOPNUMBER,\n" +
                    "                TARGET_PN.SYSTEMUSER_ID   = ?,\n" +
                    "                TARGET_PN.TIMESTAMP       = ?\n";

            stmt = con.prepareStatement(sqlStatement);     
            index = 1;
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, bulkPackingNoteID);
            stmt.setLong(index++, getSysUserID());
            // One timestamp is bound, so all updated rows get the same modification time.
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
            
            stmt.executeUpdate();
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Parks the packing notes of the bulk packing note, or the single packing note
	 * when no bulk packing note is given.
	 */
	public void parkPackingNotes(long bulkPackingNoteID, long packingNoteID, long packingNoteEmployeeID, long parkedByEmployeeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index;
		String sqlStatement = null;
		
		try {
			sqlStatement = "update PACKINGNOTE PN\n" +
                    "   set PN.STATUS_ID           = ?,\n" +
                    "       PN.EMPLOYEE_ID         = ?,\n" +
                    "       PN.PARKEDBYEMPLOYEE_ID = ?,\n" +
                    "       PN.SYSTEMUSER_ID       = ?,\n" +
                    "       PN.TIMESTAMP           = ?\n" +
                    " where " + (bulkPackingNoteID > 0L ? "PN.BULKPACKINGNOTE_ID = ?" : "PN.PACKINGNOTE_ID = ?");

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Parked notes get status code 20, looked up with the locale of the current server
            // session.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale()));
            // An employee ID of 0 or less clears the note's employee instead of storing the value.
            if(packingNoteEmployeeID > 0L) {
            	stmt.setLong(index++, packingNoteEmployeeID);
            } else {
            	stmt.setNull(index++, Types.NUMERIC);
            }
            stmt.setLong(index++, parkedByEmployeeID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, bulkPackingNoteID > 0L ? bulkPackingNoteID : packingNoteID);
            
            stmt.executeUpdate();
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Returns the customer's packing notes without consignment note, delivered from the
	 * given date, not delivered yet, and matching the customer's consignment note level.
	 */
	public List<PackingNote> getPackingNotesForConsignmentNoteGeneration(long customerID, Date deliveryDate,
			long departmentID, long deliveryPointID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> packingNotes = new ArrayList<PackingNote>();
		PackingNote pn = null;
		int index;
		String sqlStatement = null;
		try{
			// Notes are selected when no consignment note is linked (NULL or an ID of 0 or less),
			// the delivery date is on or after the given date, the origin is one of the listed
			// values, and the status is not code 40.
			sqlStatement = "select PN.PACKINGNOTE_ID,\r\n" +
					"       PN.NOTENUMBER,\r\n" + 
					"       PN.ORIGIN,\r\n" + 
					"       PN.STATUS_ID,\r\n" + 
					"       PN.ROUTE_ID,\r\n" + 
					"       PN.STOPNUMBER,\r\n" + 
					"       BU.BUSINESSUNIT_ID,\r\n" + 
					"       BU.CODE\r\n" + 
					"  from PACKINGNOTE PN\r\n" + 
					"  join DISTRIBUTIONPOINT DP\r\n" + 
					"    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join DEPARTMENT D\r\n" + 
					"    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
					"  join CUSTOMER C\r\n" + 
					"    on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
					"  join BUSINESSUNIT BU\r\n" + 
					"    on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID\r\n" + 
					" where C.CUSTOMER_ID = ?\r\n" + 
					"   and (PN.CONSIGNMENTNOTE_ID is null or PN.CONSIGNMENTNOTE_ID <= 0) " +
					"  and PN.DELIVERYDATE >= ?\r\n" + 
					"   and PN.ORIGIN in (0, 1, 2, 22)\r\n" + 
					"   and PN.STATUS_ID <> ?\r\n" + 
					"   and ((C.CONSIGNMENTNOTELEVEL = 1) or\r\n" + 
					"       (C.CONSIGNMENTNOTELEVEL = 2 and D.DEPARTMENT_ID = ?) or\r\n" + 
					"       (C.CONSIGNMENTNOTELEVEL = 3 and PN.DELIVERYPOINT_ID = ?))";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			
			index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, deliveryDate);
			// Unlike the other lookups, this status ID is resolved with the JVM default locale,
			// not the session locale.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", Locale.getDefault()));
			stmt.setLong(index++, departmentID);
			stmt.setLong(index, deliveryPointID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				pn = new PackingNote(rs.getLong(index++));
				pn.setNoteNumber(rs.getLong(index++));
				pn.setOrigin(rs.getInt(index++));
				pn.setStatus(new Status(rs.getLong(index++)));
				long routeID = rs.getLong(index++);
				// A NULL route leaves the note without a route, rather than a route with ID 0.
				if(!rs.wasNull())
				pn.setRoute(new Route(routeID));
				// getInt returns 0 for a NULL stop number, so a missing stop number cannot be told
				// apart from stop 0 here.
				pn.setStopNumber(rs.getInt(index++));
				pn.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				pn.getProcessBU().setCode(rs.getString(index));
				packingNotes.add(pn);
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// On a failed query, the notes read before the failure are returned after the handler has
		// run.
		return packingNotes;
	}

}
