package obvatia.dal.applicationaccess;
import obvatia.bl.POCodeDescription;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.WorkstationBoxPosition;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation>
{
	/**
	 * Used to read the UHF monitor time window per plant. The two time-last-scan methods fail with
	 * a NullPointerException if it is not set.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	public POCodeDescription getWorkstationCodeAndDescription(long workstationID) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try
		{
			sqlStatement = "select W.CODE, W.DESCRIPTION\n" + 
							"  from WORKSTATION W where W.WORKSTATION_ID = ?";
			
			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workstationID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				idx = 1;
				String code = rs.getString(idx++);
				String description = rs.getString(idx);			
				return new POCodeDescription(workstationID, code, description);
			}
			else
				throw new SQLException("", "", 1403);
		}
		catch (SQLException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only if the exception handler returns instead of throwing.
		return null;
	}

	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException
	{
		// Passing -1 counts every workstation of the plant.
		return getNoOfWorkstationsWithPaterNoster(plantID, -1);
	}
	
	public int getNoOfWorkstationsWithPaterNoster(long plantID, long workstationID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = "select count(ws.workstation_id) " +
				"  from workstation ws, comportconfiguration cc, serialdevice sd " +
				" where ws.workstation_id = cc.workstation_id " +
				"   and cc.serialdevice_id = sd.serialdevice_id " +
				"   and sd.brandtype = ? " +
				"   and ws.plant_id = ? " +
				(workstationID >= 0 ? "   and ws.workstation_id = ? " : "");
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "PNTechnico");
			stmt.setLong(2, plantID);
			if (workstationID >= 0)
				stmt.setLong(3, workstationID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
		// Returned only when the query failed and the handler did not throw. A count query always
		// yields one row otherwise.
		return -1;
	}

	public void updateWorkstationMenuSettings(
			long workstationId,
			boolean startAbssoluteMaximized, 
			int autoOpenLastUsedDialogUponStart,
			boolean confirmClosingAbssolute, 
			boolean autoCloseReportSelection) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		
		try
		{
			String sqlStatement = "UPDATE workstation w \n" +
								  "SET w.startclientmaximized = ?, w.preferenceopenlastused = ?, w.confirmclosingclient = ?, w.autoclosereportscr = ? \n" +
								  "    , w.systemuser_id = ?, w.timestamp = ? \n" +
								  "WHERE w.workstation_id = ? \n"; 
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Flags are stored as 'Y' or 'N'. The user ID and timestamp of the change are written
			// along with the settings.
			stmt.setString(idx++, startAbssoluteMaximized ? "Y" : "N");
			stmt.setInt(idx++, autoOpenLastUsedDialogUponStart);
			stmt.setString(idx++, confirmClosingAbssolute ? "Y" : "N");
			stmt.setString(idx++, autoCloseReportSelection ? "Y" : "N");
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, workstationId);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Collects only those workstations, that are not sterilizers.
	 * @throws ServerArchipelException
	 */
	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException
	{
		ArrayList<Workstation> workstations = new ArrayList<Workstation>();
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = "SELECT W.workstation_id, W.Ipaddress, W.Portnumber\n" +
							  "  FROM WORKSTATION W\n" +
							  " WHERE W.Socketprotocol = ?\n" +
							  " AND W.Businessunit_Id = ? " +
							  "   AND NOT EXISTS\n" +
							  " (SELECT 1 FROM STERILIZER S WHERE S.Workstation_Id = W.Workstation_Id)";
		
		try
		{			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Socket protocol value 6 selects TCP.
			stmt.setLong(idx++, 6L); //TCP
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while(rs.next())
			{
				Workstation w = new Workstation(rs.getLong(1));
				w.setIPAddress(rs.getString(2));
				w.setPortNumber(rs.getInt(3));
				workstations.add(w);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
		
		return workstations;
	}
	
	/**
	 * Collects only those workstations, that are active sterilizers.
	 * @throws ServerArchipelException
	 */
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException
	{
		ArrayList<Workstation> workstations = new ArrayList<Workstation>();
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = "SELECT W.workstation_id, W.Ipaddress, W.Portnumber\n" +
							  "  FROM WORKSTATION W\n" +
							  " WHERE W.Socketprotocol = ?\n" +
							  " AND W.Businessunit_Id = ? " +
							  "   AND EXISTS\n" +
							  " (SELECT 1 FROM STERILIZER S WHERE S.Workstation_Id = W.Workstation_Id AND S.ACTIVE = 'Y')";
		
		try
		{			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, 6L); //TCP
			// Results are limited to the session's current business unit, so a session without one
			// fails here and the handler takes over.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while(rs.next())
			{
				Workstation w = new Workstation(rs.getLong(1));
				w.setIPAddress(rs.getString(2));
				w.setPortNumber(rs.getInt(3));
				workstations.add(w);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
		
		return workstations;
	}
	
	public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		
		HashMap<Integer, WorkstationBoxPosition> res = new HashMap<Integer, WorkstationBoxPosition>();
		WorkstationBoxPosition wbp = null;		
		
		try
		{
			sqlStatement = 
					"select wbp.boxnumber, wbp.rownumber, wbp.position, wbp.systemuser_id, wbp.timestamp \n" +
					" from WORKSTATIONBOXPOSITION wbp where wbp.workstation_id = ?" +
					(boxNumber >= 0 ? " and wbp.boxnumber = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workstationID);
			if(boxNumber >= 0)
				stmt.setInt(idx++, boxNumber);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				wbp = new WorkstationBoxPosition(workstationID);
				
				idx = 1;
				wbp.setBoxNumber(rs.getInt(idx++));
				wbp.setRowNumber(rs.getInt(idx++));
				wbp.setPosition(rs.getInt(idx++));
				wbp.setSystemUserID(rs.getLong(idx++));
				wbp.setTimestamp(rs.getTimestamp(idx++));
				
				// The map is keyed by box number, so a later row for the same box replaces an
				// earlier one.
				res.put(Integer.valueOf(wbp.getBoxNumber()), wbp);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return res;
	}
	
	/**
	 * Merges three sources in a fixed order: unattended workstations tied to a concentrator,
	 * attended workstations with a scan of this type, and attended workstations with a
	 * production-process scan for the plant. The order decides which row wins when a workstation
	 * appears twice.
	 */
	public List<Workstation> getWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID) throws ServerArchipelException
	{
		List<Workstation> workstations = new ArrayList<>();
		addUnatendedWorkstationsByMultiReadTransactionType(transactionTypeID, plantID, workstations);
		addAtendedWorkstationsByMultiReadTransactionType(transactionTypeID, plantID, workstations);
		addAtendedWorkstationsByProductionProcess(plantID, workstations);
		return workstations;
	}
	
	private void addUnatendedWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID, List<Workstation> workstations) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "SELECT W.WORKSTATION_ID,\n" +
				"       W.CODE,\n" + 
				"       W.DESCRIPTION,\n" + 
				"       UC.UHFCONCENTRATOR_ID,\n" + 
				"       UC.HOSTNAME,\n" + 
				"       UC.HTTPPORTNUMBER,\n" + 
				"       UC.ACCESSIBLEFROMCENTRAL\n" + 
				"  FROM WORKSTATION W, UHFCONCENTRATOR UC\n" + 
				" WHERE W.UHFCONCENTRATOR_ID IS NOT NULL\n" + 
				"   AND UC.UHFCONCENTRATOR_ID = W.UHFCONCENTRATOR_ID\n" + 
				"   AND W.PLANT_ID = ?\n" + 
				"   AND W.SHOWATUHFMONITOR = 'Y'\n" + 
				"   AND W.UNATTENDEDSCANTRANSACTTYPE_ID = ?\n"; 
		
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1 , plantID);
			stmt.setLong(2 , transactionTypeID);
			rs = stmt.executeQuery();
			addWorkstationByTransactionTypeForUHFMonitor(workstations, rs);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
	}
	
	private void addAtendedWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID, List<Workstation> workstations) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "SELECT DISTINCT W.WORKSTATION_ID,\n" +
				"                W.CODE,\n" + 
				"                W.DESCRIPTION,\n" + 
				"                null UHFCONCENTRATOR_ID,\n" + 
				"                null HOSTNAME,\n" + 
				"                null HTTPPORTNUMBER,\n" + 
				"                'N' ACCESSIBLEFROMCENTRAL\n" + 
				"  FROM SCAN S\n" + 
				"  JOIN WORKSTATION W\n" + 
				"    ON W.CODE = S.SCANSTATION\n" + 
				" WHERE S.SCANTIMESTAMP > SYSDATE - 1\n" + 
				"   AND W.SHOWATUHFMONITOR = 'Y'\n" + 
				"   AND W.UHFCONCENTRATOR_ID IS NULL\n" + 
				"   AND W.PLANT_ID = ?\n" + 
				"   AND S.TRANSACTIONTYPE_ID = ?\n";
		
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1 , plantID);
			stmt.setLong(2 , transactionTypeID);
			rs = stmt.executeQuery();
			addWorkstationByTransactionTypeForUHFMonitor(workstations, rs);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
	}
	
	private void addAtendedWorkstationsByProductionProcess(long plantID, List<Workstation> workstations) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "SELECT DISTINCT W.WORKSTATION_ID,\n" +
				"                W.CODE,\n" + 
				"                W.DESCRIPTION,\n" + 
				"                null UHFCONCENTRATOR_ID,\n" + 
				"                null HOSTNAME,\n" + 
				"                null HTTPPORTNUMBER,\n" + 
				"                'N' ACCESSIBLEFROMCENTRAL\n" + 
				"  FROM PRODUCTIONPROCESSSCAN S\n" + 
				"  JOIN WORKSTATION W\n" + 
				"    ON W.CODE = S.SCANSTATION\n" + 
				" WHERE S.SCANDATE >= trunc(SYSDATE) - 1\n" + 
				"\t\tand S.PLANT_ID = ?\n" + 
				"   AND W.SHOWATUHFMONITOR = 'Y'\n" + 
				"   AND W.UHFCONCENTRATOR_ID IS NULL\n";
		
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1 , plantID);
			rs = stmt.executeQuery();
			addWorkstationByTransactionTypeForUHFMonitor(workstations, rs);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
	}
	
	/**
	 * Reads rows whose first seven columns are, in order: workstation ID, code, description,
	 * concentrator ID, host name, HTTP port and the accessible-from-central flag. All three
	 * callers select exactly this column order.
	 */
	private void addWorkstationByTransactionTypeForUHFMonitor(List<Workstation> workstations, ResultSet rs) throws SQLException
	{
		while(rs.next())
		{
			int index = 1;
			Workstation w = new Workstation(rs.getLong(index++));
			w.setCode(rs.getString(index++));
			w.setDescription(rs.getString(index++));
			// For the attended queries the concentrator columns are null. getLong and getInt then
			// return 0, so the workstation gets a concentrator with ID 0, no host name, port 0 and
			// not accessible from central.
			UHFConcentrator uc = new UHFConcentrator(rs.getLong(index++));
			uc.setHostName(rs.getString(index++));
			uc.setHttpPortNumber(rs.getInt(index++));
			uc.setAccessibleFromCentral("Y".equalsIgnoreCase(rs.getString(index++)));
			w.setUhfConcentrator(uc);
			
			// The three queries can return the same workstation more than once. The contains check
			// keeps the first row found, so the unattended concentrator data wins over the
			// attended rows that carry null concentrator columns.
			if(!workstations.contains(w))
				workstations.add(w);
		}
	}

	public Map<Workstation, Integer> getTimeLastScanUhfMonitorStandardScan(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException
	{
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		Connection con = Transaction.getConnection();
		Map<Workstation, Integer> minutesScannedPerWorkstation = new HashMap<>();
		// The time window setting is concatenated into the SQL as hours: "sysdate - 3 / 24" looks
		// back three hours. The difference of two Oracle dates is in days, so multiplying by 24 *
		// 60 and truncating gives whole minutes; a scan 0.05 days ago is reported as 72.
		String sql = "select w.workstation_id, trunc((sysdate - max(s.scantimestamp)) * 24 * 60) minutes_ago \n" + 
					 "  from scan s  \n" + 
					 "  join workstation w \n" + 
					 "    on w.code = s.scanstation \n" + 
					 " where s.scantimestamp > sysdate - " + systemSettingUhfMonitorGraphTimeWindow + " / 24 \n" + 
					 "   and s.transactiontype_ID = ?\n" +
					 "   and " + prepareConditionsForSqlInSplitted("w.workstation_id", workstations.size()) + "\n" +
					 "   group by w.workstation_id";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, transactionTypeID);
			for (Workstation workstation : workstations)
			{
				// Each workstation ID is bound after the transaction type, in list order, so the
				// list order must match the placeholder order from
				// prepareConditionsForSqlInSplitted.
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The key is a new Workstation built from the ID alone, so a caller's lookup with
				// its own Workstation objects finds it only if Workstation equality is by ID.
				// Workstations with no scan in the window get no entry at all.
				minutesScannedPerWorkstation.put(new Workstation(rs.getInt(1)), rs.getInt(2));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
		return minutesScannedPerWorkstation;
	}
	
	public Map<Workstation, Integer> getTimeLastScanUhfMonitorProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException
	{
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		Map<Workstation, Integer> minutesScannedPerWorkstation = new HashMap<>();
		// Same minutes-ago calculation as the standard-scan query, but with no transaction type
		// filter. The workstation IDs therefore start at placeholder 1.
		String sql = "select w.workstation_id, trunc((sysdate - max(s.scantimestamp)) * 24 * 60) minutes_ago \n" + 
					"  from productionprocessscan s \n" + 
					"  join workstation w \n" + 
					"    on w.code = s.scanstation \n" + 
					" where s.scantimestamp > sysdate - " + systemSettingUhfMonitorGraphTimeWindow + " / 24 \n" + 
					"   and " + prepareConditionsForSqlInSplitted("w.workstation_id", workstations.size()) + "\n" + 
					" group by w.workstation_id";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			int index = 1;
			for (Workstation workstation : workstations)
			{
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				minutesScannedPerWorkstation.put(new Workstation(rs.getInt(1)), rs.getInt(2));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception f)
			{
				ExceptionHandlerServer.handle(f);
			}
		}
		return minutesScannedPerWorkstation;
	}
	
}
