package obvatia.dal.delivery;

import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PADeliveryDayDTO;
import obvatia.dto.pa.PAPackingNScanResponseDTO;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Database access for packing notes: auto-replacement checks, scan and PA lookups,
 * status checks, language lookup, updates and the list of upcoming delivery days.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote>{

	private PDPackingNoteLine pdPackingNoteLine;
	
	/**
	 * Returns true when a non-cleanroom note with the same distribution point, original delivery
	 * date, origin and plant department already holds auto-replacement quantity for this product.
	 */
	public boolean isAutoReplacementAlreadyProcessed(PackingNote packingNote, ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			// Status code "40" is the cancelled packing note status; its ID is concatenated into
			// the SQL rather than bound.
			long cancellStatusID = this.appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
			
			// A note counts as already processed when it is not cancelled and has an
			// auto-replacement line for the product, or when its bulk note is not cancelled and it
			// has such a line, even if the note itself is cancelled.
			sqlStatement = "select 1\r\n" + 
					       "  from PACKINGNOTE PN\r\n" +
         				   " where PN.DISTRIBUTIONPOINT_ID = ?\r\n" +
         				   "   and PN.ORIGINALDELIVERYDATE = ?\r\n" +
         				   "   and PN.ORIGIN = ?\r\n" +
         				   "   and PN.CLEANROOMBATCH = 'N'\r\n" +
         				   "   and PN.PLANTDEPARTMENT_ID = ?\r\n" +
         				   "   and (case\r\n" +
         				   "         when PN.STATUS_ID <> " + cancellStatusID + " and exists\r\n" +
         				   "          (select 1\r\n" +
         				   "                 from PACKINGNOTELINE PNL\r\n" +
         				   "                where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
         				   "                  and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ?" + 
         				   "                  and PNL.AUTOREPLACEMENTQTY > 0) then\r\n" +
         				   "          1\r\n" +
         				   "         when (exists (select 1\r\n" +
         				   "                         from PACKINGNOTE PKNT\r\n" +
         				   "                        where PKNT.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" +
         				   "                          and PKNT.STATUS_ID <> "+ cancellStatusID + ") and exists\r\n" + 
         				   "               (select 1\r\n" +
         				   "                  from PACKINGNOTELINE PNL\r\n" +
         				   "                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
         				   "                   and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ?" +
         				   "                   and PNL.AUTOREPLACEMENTQTY > 0)) then\r\n" +
         				   "          1\r\n" +
         				   "         else\r\n" +
         				   "          0\r\n" +
         				   "       end) = 1";
         				   
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, packingNote.getDistributionPoint().getID());
			stmt.setDate(index++, packingNote.getOriginalDate());
			stmt.setInt(index++, packingNote.getOrigin());
			stmt.setLong(index++, packingNote.getPlantDepartment().getID());
			// The product, size and finishing method triple is bound twice, once for each EXISTS
			// branch of the CASE, so the placeholder order must follow the SQL text.
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			
			rs = stmt.executeQuery();
			
			index = 1;
			
			if (rs.next()) {
				return true;
			}
			
		}catch(SQLException e) {
			// An SQL error is passed to the handler and, if it returns, the method answers false.
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}
	
	public PAPackingNScanResponseDTO getPackingNoteInfoForScanPA(String packingNoteNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPackingNScanResponseDTO packingNScanResponseDTO = null;
		
		try {
			String sqlStatement1 = "select S.CODE," 
					+ "\r\n       PN.PLANTDEPARTMENT_ID,"
					+ "\r\n       (case"
					+ "\r\n         when PN.TRANSPORTARTICLE_ID is not null then"
					+ "\r\n          TA2.DESCRIPTION"
					+ "\r\n         else"
					+ "\r\n          TA.DESCRIPTION"
					+ "\r\n       end) as TRANSPORTARTICLE_DESC,"
					+ "\r\n       PN.TIMESTAMP,"
					+ "\r\n       E.NAME,"
					+ "\r\n       (select *"
					+ "\r\n          from (select C.PRIMARYID"
					+ "\r\n                  from PACKINGNOTECONTAINER PNC, CONTAINER C"
					+ "\r\n                 where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ "\r\n                   and PNC.CONTAINER_ID = C.CONTAINER_ID"
					+ "\r\n                 order by PNC.TIMESTAMP desc)"
					+ "\r\n         where ROWNUM = 1) as CONTAINERPRIMARYID,"
					+ "\r\n       PN.ROUTECONTROL_ID"
					+ "\r\n  from PACKINGNOTE PN"
					+ "\r\n  join STATUS S"
					+ "\r\n    on PN.STATUS_ID = S.STATUS_ID"
					+ "\r\n  join STANDARDDELIVERY ST"
					+ "\r\n    on PN.DISTRIBUTIONPOINT_ID = ST.DISTRIBUTIONPOINT_ID"
					+ "\r\n  join TRANSPORTARTICLE_DESC TA"
					+ "\r\n    on ST.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID"
					+ "\r\n  left outer join EMPLOYEE E"
					+ "\r\n    on E.EMPLOYEE_ID = PN.PARKEDBYEMPLOYEE_ID"
					+ "\r\n  left outer join TRANSPORTARTICLE_DESC TA2"
					+ "\r\n    on PN.TRANSPORTARTICLE_ID = TA2.TRANSPORTARTICLE_ID"
					+ "\r\n where PN.NOTENUMBER = ?";
			
			stmt = con.prepareStatement(sqlStatement1);
			
			int index = 1;
			
			long packingNoteNr = 0;
			
			try{
				packingNoteNr = Long.parseLong(packingNoteNumber);
				// A number that parses but does not print back the same, such as "0042" or "+42",
				// is treated as no match rather than as note 42.
				if (!(String.valueOf(packingNoteNr).equals(packingNoteNumber))) {
					return null;
				}
			}catch(NumberFormatException e) {
				return packingNScanResponseDTO;
			}
			
			stmt.setLong(index++, packingNoteNr);
			
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				index = 1;
				packingNScanResponseDTO = new PAPackingNScanResponseDTO();
				packingNScanResponseDTO.setStatus(rs.getString(index++));
				packingNScanResponseDTO.setPlantDepartmentID(rs.getLong(index++));
				packingNScanResponseDTO.setTransportArticle(rs.getString(index++));
				packingNScanResponseDTO.setDnTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
				packingNScanResponseDTO.setEmployeeName(rs.getString(index++));
				packingNScanResponseDTO.setDefaultContainerNumber(rs.getString(index++));
				
				long routeControlId = rs.getLong(index++);
				
				// A missing route control comes back from getLong as 0, so the note is still
				// returned but flagged with an error code.
				if (routeControlId <= 0) {
					packingNScanResponseDTO.setErrorCode("ERR_PN_009");
				}
				
				// The DTO is only created when a note row exists, so a null result means "not a
				// packing note" to the caller.
				packingNScanResponseDTO.setPackingNote(true);
			}
			
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		
		return packingNScanResponseDTO;
	}
	
	public PAPackingNoteDTO getPackingNoteInfoForPASA(long packingNoteNumber, int ssPaDayToShow) throws ServerArchipelException { 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPackingNoteDTO pn = null;
		String sqlStatement = null;
		
		try {
			//firstly, retrieve the packing note
			sqlStatement = "select pn.packingnote_id, "
					+ "       pn.notenumber, "
					+ ((ssPaDayToShow == 0) ? "       pn.deliverydate, " :  "       pn.productiondate, ")
					+ "       pn.parkedbyemployee_id, "
					+ "       r.packingdeadline,"
					+ "\t\t\t\trc.packingdeadline,"
					+ "       pn.pnremark, "
					+ "       r.routenumber, "
					+ "       r.description, "
					+ "       s.code, "
					+ "       c.customer_id, "
					+ "       c.name "
					+ "  from packingnote       pn, "
					+ "       route             r, "
					+ "       status            s, "
					+ "       distributionpoint dp, "
					+ "       department        d, "
					+ "       customer          c, " 
					+ "       routecontrol      rc "
					+ " where pn.notenumber = ? " // 1
					+ "   and pn.route_id = r.route_id "
					+ "   and pn.status_id = s.status_id "
					+ "   and pn.distributionpoint_id = dp.distributionpoint_id "
					+ "   and dp.department_id = d.department_id "
					+ "   and d.customer_id = c.customer_id "
					+ "   and pn.routecontrol_id = rc.routecontrol_id";       
					
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, packingNoteNumber);
			
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				
				int index = 1;
				
				pn = new PAPackingNoteDTO();
				
				pn.setId(rs.getLong(index++));
				pn.setNoteNumber(rs.getLong(index++));
				pn.setPackingNoteDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				pn.setPackingNoteDayType((ssPaDayToShow == 0) ? "D" : "P");
				pn.setParkedByEmployeeId(rs.getLong(index++));
				
				Timestamp routePackingDeadline = rs.getTimestamp(index++);
				Timestamp routeControlPackingDeadline = rs.getTimestamp(index++);
				
				// A route-control deadline of exactly 00:00, or none at all, counts as unset, so
				// the route's own deadline is used instead; any other time on the route control
				// wins.
				if (getHoursFromTimestamp(routeControlPackingDeadline) == 0 && getMinutesFromTimestamp(routeControlPackingDeadline) == 0) {
					pn.setPackingDeadLine(ABSDateUtils.fromTimestampToLong(routePackingDeadline));
				}else{
					pn.setPackingDeadLine(ABSDateUtils.fromTimestampToLong(routeControlPackingDeadline));
				}
				
				pn.setRemark(rs.getString(index++));
				pn.setRouteNumber(rs.getLong(index++));
				pn.setRouteDescription(rs.getString(index++));
				pn.setStatus(rs.getString(index++));				
				pn.setCustomerID(rs.getLong(index++));
				pn.setCustomerName(rs.getString(index++));				
				// The lines are loaded with the status code just read, so this must stay after the
				// status is set.
				pn.setPackingNoteLineList(this.pdPackingNoteLine.getPackingNoteLinesForPASA(pn.getId(), pn.getCustomerID(), pn.getStatus()));
				pn.setSsPaDayToShow(ssPaDayToShow);
			}
		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		
		return pn;
		
	}
	
	/**
	 * A null timestamp gives 0, so together with the minutes helper it looks like a midnight
	 * value.
	 */
	private static int getHoursFromTimestamp(Timestamp t){
	    if(t == null) {
	    	return 0;
	    }
		Calendar c =ABSCalendar.getInstance();
		c.setTimeInMillis(t.getTime());
	    return c.get(Calendar.HOUR_OF_DAY);
	}
	
	private static int getMinutesFromTimestamp(Timestamp t){
		
		if(t == null) {
	    	return 0;
	    }
	    Calendar c =ABSCalendar.getInstance();
		c.setTimeInMillis(t.getTime());
	    return c.get(Calendar.MINUTE);
	}
	
	public boolean isPackingNoteNewOrInProgress(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		// Codes "10" and "20" are the new and in-progress statuses that this check accepts.
		long statusPN = this.appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
		long statusInProgress = this.appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
		
		String sqlStatement = null;

		try {
			sqlStatement = "select 1 "
				         + "  from packingnote pn "
				         + " where pn.packingnote_id = ? "
				         + "   and pn.status_id in (? , ?) ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, statusPN);
			stmt.setLong(3, statusInProgress);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			
			// This walks from note to distribution point, department and customer to reach the
			// customer's language; a break anywhere in the chain returns null.
			sqlStatement = "select l.language_id, l.code, l.description, l.translatedescription\r\n" + 
					"  from languages l\r\n" + 
					" where l.language_id =\r\n" + 
					"       (select c.language_id\r\n" + 
					"          from customer c\r\n" + 
					"         where c.customer_id =\r\n" + 
					"               (select d.customer_id\r\n" + 
					"                  from department d\r\n" + 
					"                 where d.department_id =\r\n" + 
					"                       (select dp.department_id\r\n" + 
					"                          from distributionpoint dp\r\n" + 
					"                         where dp.distributionpoint_id =\r\n" + 
					"                               (select pn.distributionpoint_id\r\n" + 
					"                                  from packingnote pn\r\n" + 
					"                                 where pn.packingnote_id = ?))))";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return null;
			}
			
			Language l = new Language(rs.getLong(1));
			l.setCode(rs.getString(2));
			l.setDescription(rs.getString(3));
			// Only the exact value "Y" turns translation on; null or any other value turns it off.
			l.setTranslateDescription("Y".equals(rs.getString(4)));
			
			return l;
			
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	public void updatePackingNoteParkedBy(PAPackingNoteDTO pn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = 
					"update packingnote " + 
					"   set parkedbyemployee_id = ?, " + 
					"   employee_id = ?"+
					" where notenumber = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// -999 marks "no employee": both the parked-by and the employee column are then
			// cleared to NULL; otherwise both get the same ID.
			if (pn.getParkedByEmployeeId() != -999) {
				stmt.setLong(index++, pn.getParkedByEmployeeId());
				stmt.setLong(index++, pn.getParkedByEmployeeId());
			}else {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			
			// This matches by note number, not by ID, so every row with that number is updated.
			stmt.setLong(index++, pn.getNoteNumber());
			
			stmt.executeUpdate();
			
		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt);
		}
		
	}
	
	public void updatePackingNoteLinesDeliveredAmount(long packingNoteID, int value) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			// Every line of the note gets the same delivered amount; a note ID with no match
			// updates nothing.
			sqlStatement = "update PACKINGNOTELINE PNL\r\n" + 
					       "   set PNL.DELIVEREDAMOUNT = ?\r\n" + 
					       " where PNL.PACKINGNOTE_ID =\r\n" +
					       "       (select PN.PACKINGNOTE_ID\r\n" + 
					       "          from PACKINGNOTE PN\r\n" + 
					       "         where PN.PACKINGNOTE_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setInt(index++, value);
			stmt.setLong(index++, packingNoteID);
			
			stmt.executeUpdate();
			
		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt);
		}
		
	}
	
	public List<PADeliveryDayDTO> getDeliveryDaysForPA(long packingDepartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<PADeliveryDayDTO> delieryDayList = new ArrayList<PADeliveryDayDTO>();
		
		long statusCancelled = this.appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
		
		try {
			
			// Only the first four distinct driving dates from today onwards are returned, in
			// ascending order; ROWNUM is applied outside the ordered subquery so the limit takes
			// the earliest dates.
			String sqlStatement = "select DRIVINGDATE, COLOR" + 
				    "\r\n  from (select distinct RC.DRIVINGDATE, D.COLOR" + 
				    "\r\n          from PACKINGNOTE PN, day D, ROUTECONTROL RC" + 
				    "\r\n         where RC.DRIVINGDATE >= TRUNC(sysdate)" + 
				    "\r\n           and PN.DAYNUMBER = D.DAYNUMBER" + 
				    "\r\n           and PN.PLANTDEPARTMENT_ID = ?" + 
				    "\r\n           and PN.STATUS_ID != ?" + 
				    "\r\n           and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" + 
				    "\r\n         order by DRIVINGDATE asc)" + 
				    "\r\n where ROWNUM <= 4" + 
				    "\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, packingDepartmentID);
			stmt.setLong(index++, statusCancelled);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				index = 1;
				PADeliveryDayDTO paDeliveryDayDTO = new PADeliveryDayDTO();
				paDeliveryDayDTO.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));
				paDeliveryDayDTO.setDayColor(rs.getString(index++));
				// Each day is filled with its percentages while the cursor is still open, which
				// means one extra query per row, at most four.
				this.getDeliveryPercentagesForPA(paDeliveryDayDTO, packingDepartmentID);
				delieryDayList.add(paDeliveryDayDTO);
			}
			
		}catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		
		return delieryDayList;
	}
	

}
