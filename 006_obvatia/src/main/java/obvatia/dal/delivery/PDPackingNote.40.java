package obvatia.dal.delivery;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteMinInfoDTO;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.tla.TLAContainerDetailsDTO;
import obvatia.dto.tla.TLAPackingNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

/**
 * Data access for packing notes. Every method takes the connection from the current Transaction
 * and closes only its own statement and result set, so commit and rollback stay with the caller.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote>
{
	private PDPlant pdPlant;
	
	/**
	 * Returns null when no note with this number exists or when its origin is 3, 6 or 12. Those
	 * three origins are excluded by every query here that filters on ORIGIN.
	 */
	public TLAPackingNoteDTO getPackingNoteByNumberForTLA(long noteNumber) throws ServerArchipelException
    {
		// The number of containers is counted in a subquery. Counting through a join would repeat
		// the header row once per container.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        TLAPackingNoteDTO packingNote = null;
        
        try {
        	sqlStatement = "select PN.ROUTECONTROL_ID,\r\n" + 
        					"       S.CODE,\r\n" + 
        					"       RC.DRIVINGDATE,\r\n" + 
        					"       PN.TRUCKLOADTIMESTAMP,\r\n" + 
        					"       PN.TRUCKLOADEDBY,\r\n" + 
        					"       C.NAME,\r\n" + 
        					"       DP.DESCRIPTION,\r\n" + 
        					"       (select count(distinct PNC.CONTAINER_ID)\r\n" + 
        					"          from PACKINGNOTECONTAINER PNC\r\n" + 
        					"         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) as NUMBEROFCONTAINERS\r\n" + 
        					"  from PACKINGNOTE PN\r\n" + 
        					"  join STATUS S\r\n" + 
        					"    on PN.STATUS_ID = S.STATUS_ID\r\n" + 
        					"  join DELIVERYPOINT DP\r\n" + 
        					"    on PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" + 
        					"  join CUSTOMER C\r\n" + 
        					"    on C.CUSTOMER_ID = DP.CUSTOMER_ID\r\n" + 
        					"  left outer join ROUTECONTROL RC\r\n" + 
        					"    on PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
        					" where PN.NOTENUMBER = ?\r\n" +
        					"   and PN.ORIGIN not in (?, ?, ?)";
        	// The placeholders are bound in order: the note number first, then the three excluded
        	// origins.
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	stmt.setLong(index++, noteNumber);
        	stmt.setInt(index++, 3);
    		stmt.setInt(index++, 6);
    		stmt.setInt(index, 12);
        	rs = stmt.executeQuery();
        	if(rs.next()) {
        		index = 1;
        		packingNote = new TLAPackingNoteDTO();
        		// The route control is a left outer join, so a note without a route still comes
        		// back. getLong reads a null ROUTECONTROL_ID as 0.
        		packingNote.setRouteControlID(rs.getLong(index++));
        		packingNote.setStatusCode(rs.getString(index++));
        		packingNote.setDrivingDate(rs.getDate(index++));
        		packingNote.setTruckLoadTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
        		packingNote.setTruckLoadedBy(rs.getString(index++));
        		packingNote.setCustomerName(rs.getString(index++));
        		packingNote.setDeliveryPointDesc(rs.getString(index++));
        		packingNote.setNumberOfContainers(rs.getInt(index));
        	}
	    } catch (Exception e) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close(rs, stmt);
		}    
        return packingNote;		
	}
	
	/**
	 * routeControlID -1 means "no route". Notes are then matched by a delivery date in the last
	 * week and by not yet being truck-loaded, instead of by route.
	 */
	public List<PackingNote> getPackingNotesLinkedToContainer (long containerID, long routeControlID) throws ServerArchipelException
    { 
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        List<PackingNote> packingNoteList = new ArrayList<>();
        int index = 1;
        
        try {
            // The SQL text and the second bind below branch on the same routeControlID. The
            // parameter count therefore stays at two either way.
            sqlStatement = "select PN.PACKINGNOTE_ID,\r\n" + 
            				"       PN.ROUTECONTROL_ID,\r\n" + 
            				"       PN.NOTENUMBER,\r\n" + 
            				"       S.STATUS_ID,\r\n" + 
            				"       S.CODE\r\n" + 
            				"  from PACKINGNOTE PN, STATUS S, PACKINGNOTECONTAINER PNC\r\n" +
            				" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
            				"   and PNC.CONTAINER_ID = ?\r\n" + 
            				(routeControlID > -1 ?
            				"   and PN.ROUTECONTROL_ID = ?\r\n" : 
            				" and PN.DELIVERYDATE >= (? - 7) and PN.TRUCKLOADTIMESTAMP is null\r\n") +
            				"   and PN.STATUS_ID = S.STATUS_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, containerID);
            // For the -1 case, the bound value is today's date. The database subtracts 7 days from
            // it, so a call on the 15th accepts delivery dates from the 8th on.
            if(routeControlID == -1) 
            	stmt.setDate(index, new java.sql.Date(System.currentTimeMillis()));
            else
            	stmt.setLong(index, routeControlID);
            rs = stmt.executeQuery(); 
        
            while (rs.next()) { 
                PackingNote packingNote = new PackingNote(); 
                // index is reset for each row because it was used above for binding.
                index = 1;
                packingNote = new PackingNote(rs.getLong(index++));
                packingNote.setRouteControl(new RouteControl(rs.getLong(index++)));
                packingNote.setNoteNumber(rs.getLong(index++));
                packingNote.setStatus(new Status(rs.getLong(index++)));
                packingNote.getStatus().setCode(rs.getString(index++));
                packingNoteList.add(packingNote);
            }     
        } catch (Exception e) { 
            ExceptionHandlerServer.handle( e );
        } finally { 
            DbUtils.close(rs, stmt);
        } 
        return packingNoteList; 
    }
	
	/**
	 * Returns true if at least one note on this stop of this route, for this customer, has status
	 * code 10 or 20. Origins 3, 6 and 12 are not counted.
	 */
	public boolean arePackingNotesNewOrInProgressForCustomerOnRouteControl(long stopNumber, long customerID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The status IDs are resolved from their codes through the cache, using the session
		// locale.
		long statusPN = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
		String sqlStatement = null;
		try {
			sqlStatement = "select count(1) "
                    + "  from PACKINGNOTE PN, STOP ST "
                    + " where PN.ROUTECONTROL_ID = ? " 
                    + "   and PN.STOP_ID = ST.STOP_ID "
                    + "   and ST.STOPNUMBER = ? "
                    + "   and ST.CUSTOMER_LINK_ID = ? "
                    + "   and PN.STATUS_ID in (?, ?) " 
                    + "   and PN.ORIGIN not in (?, ?, ?)";
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, stopNumber);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, statusPN);
			stmt.setLong(index++, statusInProgress);
			stmt.setInt(index++, 3);
    		stmt.setInt(index++, 6);
    		stmt.setInt(index, 12);
			rs = stmt.executeQuery();
			// A count query always yields one row, so the emptiness check is only a guard. The
			// answer comes from the count itself.
			if (!rs.next())
				return false;
			else
				return rs.getLong(1)>0 ? true : false;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Stamps every note that has this container, is on this route and has status code 30 or 25 as
	 * truck-loaded. Only notes with no truck-load timestamp yet are touched, so an earlier load
	 * time is never overwritten.
	 */
	public void updatePackingNotesLinkedToContainerAndTruckLoadNotStarted (long containerID, long routeControlID) throws ServerArchipelException
    { 
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 1;
        
        try {
            // The outer alias PN is reused inside the subquery. The inner PN refers to the
            // subquery's own PACKINGNOTE, not the row being updated.
            sqlStatement = " update PACKINGNOTE PN" + 
            		"    set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ?" + 
            		"  where PN.PACKINGNOTE_ID in" + 
            		"        (select PN.PACKINGNOTE_ID" + 
            		"           from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, STATUS S" + 
            		"          where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID" + 
            		"            and PNC.CONTAINER_ID = ?" + 
            		"            and PN.TRUCKLOADTIMESTAMP is null" + 
            		"            and PN.STATUS_ID = S.STATUS_ID" + 
            		"            and (S.CODE = ? or S.CODE = ?)" + 
            		"            and PN.ORIGIN not in (?, ?, ?)"
            		+ "            and PN.DELIVERYDATE >= ? - 7"
            		+ "            and PN.ROUTECONTROL_ID = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            // now() is read twice, so TRUCKLOADTIMESTAMP and TIMESTAMP can differ by a tiny
            // amount.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // TRUCKLOADEDBY takes the same system user ID as SYSTEMUSER_ID.
            stmt.setLong(index++, this.getSysUserID());
            stmt.setLong(index++, containerID);
            stmt.setString(index++, "30");
            stmt.setString(index++, "25");
            stmt.setInt(index++, 3);
    		stmt.setInt(index++, 6);
    		stmt.setInt(index++, 12);
    		// Only notes with a delivery date no older than seven days before today qualify.
    		stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
    		stmt.setLong(index, routeControlID);
            stmt.execute();
        } catch (Exception e) { 
            ExceptionHandlerServer.handle( e );
        } finally { 
            DbUtils.close(rs, stmt);
        }
    }
	
	/**
	 * Stamps a single note as truck-loaded, unless it already has a truck-load timestamp. In that
	 * case nothing changes.
	 */
	public void updatePackingNotesTruckLoad (long packingNoteID) throws ServerArchipelException
    { 
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 1;
        
        try {
            sqlStatement = " update PACKINGNOTE PN " +
            		"    set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ? " +
            		"  where PN.PACKINGNOTE_ID = ? " +
            		"\t\t and PN.TRUCKLOADTIMESTAMP is null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setLong(index++, packingNoteID);
            stmt.execute();
        } catch (Exception e) { 
            ExceptionHandlerServer.handle( e );
        } finally { 
            DbUtils.close(rs, stmt);
        }
    }
	
	/**
	 * Counts the distinct containers over all packing note rows with this note number. Rows
	 * without a container are ignored.
	 */
	public int getNumberOfTotalContainersForTLA(long noteNumber) throws ServerArchipelException
    { 
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        
        try {
            sqlStatement = "select count(distinct PNC.CONTAINER_ID)\r\n" + 
            			   "  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
            			   " where PN.NOTENUMBER = ?\r\n" + 
            			   	"\t\tand PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
            			   "    and PNC.CONTAINER_ID is not null\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);
            rs = stmt.executeQuery();
            // A count always returns a row, so this return is normally the one taken. After a
            // handled exception the method returns 0.
            if(rs.next())
            	return rs.getInt(1);
        } catch (Exception e) { 
            ExceptionHandlerServer.handle( e );
            return 0;
        } finally { 
            DbUtils.close(rs, stmt);
        }
        return 1;
    }
	
	/**
	 * Stamps as truck-loaded every note on this route that contains this container and has exactly
	 * one container in the stay from getStayID(2, 20). Returns the number of rows updated, or 0
	 * after a handled exception.
	 */
	public int updatePackingNotesThatHaveOnlyThisContainerLeftToOutscan(long containerID, long routeControlID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        String sqlStatement = null;
        int index = 1;
        
        try {
            // The innermost select picks the notes on this route that hold the container. The
            // grouped join then counts, per note, how many of its containers are in the given
            // stay. Only notes where that count is 1 are updated.
            sqlStatement = " update PACKINGNOTE PN\r\n" + 
            		"   set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ?\r\n" + 
            		" where PN.PACKINGNOTE_ID in\r\n" + 
            		"       (select PN1.PACKINGNOTE_ID\r\n" + 
            		"          from PACKINGNOTE PN1\r\n" + 
            		"          join (select PNC.PACKINGNOTE_ID as PNID,\r\n" + 
            		"                      count(PNC.PACKINGNOTE_ID) as NUMBER_CONTAINERS\r\n" + 
            		"                 from PACKINGNOTECONTAINER PNC\r\n" + 
            		"                 join CONTAINER C\r\n" + 
            		"                   on C.CONTAINER_ID = PNC.CONTAINER_ID\r\n" + 
            		"                  and C.STAY_ID = ?\r\n" + 
            		"                where PNC.PACKINGNOTE_ID in\r\n" + 
            		"                      (select PNC1.PACKINGNOTE_ID\r\n" + 
            		"                         from PACKINGNOTECONTAINER PNC1\r\n" + 
            		"                         join PACKINGNOTE PN2\r\n" + 
            		"                           on PN2.PACKINGNOTE_ID = PNC1.PACKINGNOTE_ID\r\n" + 
            		"                          and PN2.ROUTECONTROL_ID = ?\r\n" + 
            		"                        where PNC1.CONTAINER_ID = ?)\r\n" + 
            		"                group by PNC.PACKINGNOTE_ID) SEL\r\n" + 
            		"            on SEL.PNID = PN1.PACKINGNOTE_ID\r\n" + 
            		"         where SEL.NUMBER_CONTAINERS = 1)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, this.getSysUserID());
            // The bind order must follow the SQL: the four set values, then stay, route and
            // container.
            stmt.setLong(index++, appServerCache.getStayID(2, 20, this.getSession().getLocale()));
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, containerID);
            return stmt.executeUpdate();          
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e );
        } finally {
            // No result set is opened here, so only the statement is closed.
            DbUtils.close(stmt);
        }
        return 0;
    }
	
	/**
	 * Lists container rows for loading checks, either for one note number or, when noteNumber is
	 * 0, for a whole customer on the route.
	 */
	public List<TLAContainerDetailsDTO> getContainerDetailsForTLA(long routeControlID, long customerID, long noteNumber, boolean hasKNT) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TLAContainerDetailsDTO> containerDetailList = new ArrayList<>();
        long statusPacked = appServerCache.getStatusID("PN", "25", this.getSession().getLocale());
        long statusProcessed = appServerCache.getStatusID("PN", "30", this.getSession().getLocale());
        int index = 1;
        
        try {
        	// The bind sequence below must match getContainerDetailsSQL exactly. With hasKNT, a
        	// second block of parameters follows the first, including the same stay ID three
        	// times.
        	String sqlStatement = getContainerDetailsSQL(hasKNT, noteNumber);
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
        	// The second language is the one of the plant of the session's current business unit,
        	// beside the user's own language.
        	stmt.setLong(index++, pdPlant.getLanguageFromPlantID(this.getSession().getCurrentBusinessUnit().getPlant().getID()).getID());
        	stmt.setLong(index++, routeControlID);
        	stmt.setLong(index++, statusPacked);
        	stmt.setLong(index++, statusProcessed);
        	stmt.setInt(index++, 3);
    		stmt.setInt(index++, 6);
    		stmt.setInt(index++, 12);
        	// noteNumber 0 switches the filter parameter to customerID. The SQL builder receives
        	// the same noteNumber, so both must agree on the meaning of 0.
        	if(noteNumber != 0) 
        		stmt.setLong(index++, noteNumber);
        	else
        		stmt.setLong(index++, customerID);
        	if (hasKNT) {
        		stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
	        	stmt.setLong(index++, pdPlant.getLanguageFromPlantID(this.getSession().getCurrentBusinessUnit().getPlant().getID()).getID());
	        	// This stay ID is looked up with the JVM default locale, not the session locale
	        	// used elsewhere.
	        	long stayID = appServerCache.getStayID(2, 61, Locale.getDefault());
	        	stmt.setLong(index++, stayID);
	        	stmt.setLong(index++, stayID);
	        	stmt.setLong(index++, stayID);
	        	stmt.setLong(index++, routeControlID);
	        	stmt.setLong(index++, statusPacked);
	        	stmt.setLong(index++, statusProcessed);
	        	stmt.setInt(index++, 3);
	    		stmt.setInt(index++, 6);
	    		stmt.setInt(index++, 12);
	        	if(noteNumber != 0) 
	        		stmt.setLong(index++, noteNumber);
	        	else
	        		stmt.setLong(index++, customerID);
        	}
        	rs = stmt.executeQuery();
        	while (rs.next()) {
        		index = 1;
        		TLAContainerDetailsDTO containerDetails = new TLAContainerDetailsDTO();
        		containerDetails.setDeliveryNoteNr(rs.getString(index++));
        		containerDetails.setContainerID(rs.getString(index++));
        		containerDetails.setContainerType(rs.getString(index++));
        		containerDetails.setPackingDepartment(rs.getString(index++));
        		// Only an exact "Y" counts as true. Null or any other value gives false.
        		containerDetails.setLoaded("Y".equals(rs.getString(index++)));
        		containerDetails.setNoteLoadingIncomplete("Y".equals(rs.getString(index++)));
        		containerDetailList.add(containerDetails);
        	}
        } catch (Exception e) { 
            ExceptionHandlerServer.handle( e );
        } finally { 
            DbUtils.close(rs, stmt);
        }
        return containerDetailList;
	}
	
	/**
	 * Finds today's origin-17 note with status 20 for the curtain's distribution point and
	 * business unit. Only the production date's day is compared.
	 */
	public PackingNote getPackingNoteForUniqueCurtain (UniqueCurtain uniqueCurtain) throws ServerArchipelException {
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.SYSTEMUSER_ID, PN.TIMESTAMP\r\n" + 
            					  "  from PACKINGNOTE PN\r\n" + 
            					  " where PN.ORIGIN = ?\r\n" + 
            					  "   and PN.DISTRIBUTIONPOINT_ID = ?\r\n" + 
            					  "   and PN.PROCESSBUSINESSUNIT_ID = ?\r\n" + 
            					  "   and PN.STATUS_ID = ?\r\n" + 
            					  "   and TRUNC(PN.PRODUCTIONDATE) = TRUNC(sysdate)\r\n" + 
            					  " order by PN.PACKINGNOTE_ID desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 17);
            stmt.setLong(index++, uniqueCurtain.getDistributionPoint().getID());
            stmt.setLong(index++, uniqueCurtain.getBusinessUnit().getID());
            stmt.setLong(index, appServerCache.getStatusID("PN", "20",
            							this.getSession().getLocale()));
            rs = stmt.executeQuery();
            if(!rs.next())
            	return null;
            else {
            	index = 1;
            	PackingNote pn = new PackingNote(rs.getLong(index++));
            	pn.setNoteNumber(rs.getLong(index++));
            	pn.setSystemUserID(rs.getLong(index++));
            	pn.setTimestamp(rs.getTimestamp(index));
            	return pn;
            }
        } catch (Exception e) { 
        	ExceptionHandlerServer.handle( e );
        } finally { 
            DbUtils.close(rs, stmt);
        }
        return null;
	}

	/**
	 * Like the previous lookup, but the note must also contain this unique curtain. Production
	 * dates from today onward are accepted, not only today's.
	 */
	public PackingNoteMinInfoDTO getPackingNoteForRegisterUniqueCurtainScan (UniqueCurtain uniqueCurtain) throws ServerArchipelException {
    	Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE " + 
					  "  from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC" + 
					  " where PN.ORIGIN = ? " + 
					  "   and PN.DISTRIBUTIONPOINT_ID = ? " + 
					  "   and PN.PROCESSBUSINESSUNIT_ID = ? " + 
					  "   and PN.STATUS_ID = ? " + 
					  "   and TRUNC(PN.PRODUCTIONDATE) >= TRUNC(sysdate) " + 
					  "   and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID " + 
					  "   and PNC.UNIQUECURTAIN_ID = ? "
					  + " order by PN.PACKINGNOTE_ID desc ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 17);
            stmt.setLong(index++, uniqueCurtain.getDistributionPoint().getID());
            stmt.setLong(index++, uniqueCurtain.getBusinessUnit().getID());
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20",
            							this.getSession().getLocale()));
            stmt.setLong(index, uniqueCurtain.getID());
            rs = stmt.executeQuery();
            if(!rs.next())
            	return null;
            else {
            	index = 1;
            	PackingNoteMinInfoDTO pn = new PackingNoteMinInfoDTO();
            	pn.setPackingNoteID(rs.getLong(index++));
            	pn.setNoteNumber(rs.getLong(index++));
            	pn.setDeliveryDate(rs.getDate(index));
            	return pn;
            }
        } catch (Exception e) { 
        	ExceptionHandlerServer.handle( e );
        } finally { 
            DbUtils.close(rs, stmt);
        }
        return null;
	}
}
