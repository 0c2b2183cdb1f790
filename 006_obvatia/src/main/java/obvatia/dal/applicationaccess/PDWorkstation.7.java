package obvatia.dal.applicationaccess;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.inwatec.DTOInwatecValidationInfo;
import obvatia.dto.pa.PAPrinterDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * @return Graph values for unattended workstations: scans of the given
	 *         transaction type, counted in 24 intervals over the time window
	 *         configured for the plant.
	 * @throws ServerArchipelException
	 */
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValues(
			List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException {

		// The setting is the graph window in hours. It is spliced into the SQL text rather than
		// bound, and it is divided into 24 equal buckets. For example, a 48-hour window gives
		// 2-hour buckets.
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr
				.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		List<ReaderViewWorkstationGraphValueDTO> graphValues = new ArrayList<ReaderViewWorkstationGraphValueDTO>();
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation = new HashMap<Workstation, List<ReaderViewWorkstationGraphValueDTO>>();

		// Buckets count back from now. A scan 5h30 ago in a 48h window gives 330 minutes, then 5.5
		// hours, then 5.5/2 = 2.75, which truncates to bucket 2. That bucket's x_axis is 24-2 =
		// 22, spanning 6h to 4h ago, shifted by the plant's timezonehrsdiff. The union adds a zero
		// row for buckets 0..23 for every workstation, so sum(qty) yields all 24 points even with
		// no scans. Sorting by workstation and then x_axis keeps each workstation's points in time
		// order.
		String sql = "select z.workstation_id, \n" + "       24 - z.x_axis_value as x_axis_value, \n"
				+ "       sysdate - (z.x_axis_value + 1) * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - \n"
				+ "       z.timezonehrsdiff / 24 x_axis_interval_start_time, \n"
				+ "       sysdate - z.x_axis_value * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - z.timezonehrsdiff / 24 x_axis_interval_end_time, \n"
				+ "       sum(z.qty) qty \n" + "  from (select w.workstation_id, \n"
				+ "               p.timezonehrsdiff, \n"
				+ "               trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 /  \n"
				+ "                     (" + systemSettingUhfMonitorGraphTimeWindow + " / 24)) as x_axis_value, \n"
				+ "               count(*) qty \n" + "          from scan s \n" + "          join workstation w \n"
				+ "            on w.code = s.scanstation \n" + "          join plant p \n"
				+ "            on p.plant_id = w.plant_id \n" + "         where s.scantimestamp between sysdate - "
				+ systemSettingUhfMonitorGraphTimeWindow + " / 24 and sysdate \n"
				+ "           and s.transactiontype_id = ? \n" + "         group by w.workstation_id, \n"
				+ "                  p.timezonehrsdiff, \n"
				+ "                  trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 / \n" + "                        ("
				+ systemSettingUhfMonitorGraphTimeWindow + " / 24)) \n" + "        union\n"
				+ "        select w.workstation_id, p.timezonehrsdiff, y.x_axis_value, 0 qty \n"
				+ "          from workstation w \n" + "          join plant p \n"
				+ "            on p.plant_id = w.plant_id, "
				+ "(select rownum - 1 as x_axis_value \n" + "                  from dual \n"
				+ "                connect by rownum <= 24) y) z \n" + "  where "
				+ prepareConditionsForSqlInSplitted("z.workstation_id", workstations.size()) + "\n"
				+ "  group by z.workstation_id, z.timezonehrsdiff, z.x_axis_value \n" + "  order by 1, 2 \n";

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			int index = 1;
			// The transaction type placeholder comes before the workstation IN list in the SQL
			// text, so it must be bound first.
			stmt.setLong(index++, transactionTypeID);
			// The workstation IDs are bound in list order. Their count must equal the placeholder
			// count generated from workstations.size().
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReaderViewWorkstationGraphValueDTO value = new ReaderViewWorkstationGraphValueDTO();
				value.setWorkStationID(rs.getInt(1));
				value.setxAxisIntervalStartTime(rs.getString(3));
				value.setxAxisIntervalEndTime(rs.getString(4));
				value.setQuantity(rs.getInt(5));
				graphValues.add(value);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		// Rows are regrouped per workstation ID. A workstation with no rows at all gets no map
		// entry.
		Set<Workstation> uniqueWS = graphValues.stream()
				.map(ReaderViewWorkstationGraphValueDTO::getWorkStationID)
				.map(Workstation::new)
				.collect(Collectors.toSet());
		for (Workstation w : uniqueWS) {
			// The stream keeps the SQL order, so each list stays in x_axis order.
			graphPerWorkstation.put(w, graphValues.stream().filter(g -> g.getWorkStationID() == w.getID()).collect(Collectors.toList()));
		}

		return graphPerWorkstation;
	}
	
	/*------------------
	 * Unlike the generic one, this one counts production process scans and does not filter by transaction type.
	 * The time window is configured by system setting on plant level.
	 * ----------------*/
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException {

		// The window and bucket arithmetic are the same as in the transaction-type variant. The
		// only differences are the source table and the absence of a transaction type filter.
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr
				.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		List<ReaderViewWorkstationGraphValueDTO> graphValues = new ArrayList<ReaderViewWorkstationGraphValueDTO>();
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation = new HashMap<Workstation, List<ReaderViewWorkstationGraphValueDTO>>();

		String sql = "select z.workstation_id, \n" + "       24 - z.x_axis_value as x_axis_value, \n"
				+ "       sysdate - (z.x_axis_value + 1) * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - \n"
				+ "       z.timezonehrsdiff / 24 x_axis_interval_start_time, \n"
				+ "       sysdate - z.x_axis_value * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - z.timezonehrsdiff / 24 x_axis_interval_end_time, \n"
				+ "       sum(z.qty) qty \n" + "  from (select w.workstation_id, \n"
				+ "               p.timezonehrsdiff, \n"
				+ "               trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 / \n"
				+ "                     ( " + systemSettingUhfMonitorGraphTimeWindow + " / 24)) as x_axis_value, \n"
				+ "               count(*) qty \n" + "          from productionprocessscan s \n"
				+ "          join workstation w \n" + "            on w.code = s.scanstation \n"
				+ "          join plant p \n" + "            on p.plant_id = w.plant_id \n"
				+ "         where s.scantimestamp between sysdate - " + systemSettingUhfMonitorGraphTimeWindow
				+ " / 24 and sysdate \n" + "         group by w.workstation_id, \n"
				+ "                  p.timezonehrsdiff, \n"
				+ "                  trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 / \n" + "                        ("
				+ systemSettingUhfMonitorGraphTimeWindow + " / 24)) \n" + "        union \n"
				+ "        select w.workstation_id, p.timezonehrsdiff, y.x_axis_value, 0 qty \n"
				+ "          from workstation w \n" + "          join plant p \n"
				+ "            on p.plant_id = w.plant_id, " + "(select rownum - 1 as x_axis_value \n"
				+ "                  from dual \n" + "                connect by rownum <= 24) y) z \n"
				+ " where " + prepareConditionsForSqlInSplitted("z.workstation_id", workstations.size()) + "\n"
				+ " group by z.workstation_id, z.timezonehrsdiff, z.x_axis_value \n" + " order by 1, 2";

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			// Only the IN-list IDs are bound here, because this SQL has no transaction type
			// placeholder.
			int index = 1;
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReaderViewWorkstationGraphValueDTO value = new ReaderViewWorkstationGraphValueDTO();
				value.setWorkStationID(rs.getInt(1));
				value.setxAxisIntervalStartTime(rs.getString(3));
				value.setxAxisIntervalEndTime(rs.getString(4));
				value.setQuantity(rs.getInt(5));
				graphValues.add(value);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		Set<Workstation> uniqueWS = graphValues.stream()
				.map(ReaderViewWorkstationGraphValueDTO::getWorkStationID)
				.map(Workstation::new)
				.collect(Collectors.toSet());
		for (Workstation w : uniqueWS) {
			graphPerWorkstation.put(w, graphValues.stream().filter(g -> g.getWorkStationID() == w.getID()).collect(Collectors.toList()));
		}

		return graphPerWorkstation;
	}

	/**
	 * Records the client environment reported by the workstation, stamping it with the server's
	 * current time and the current system user.
	 */
	public void storeClientInfoWorkstation(long workstationID, String osSystem, long maxMemory, int osArchitecture)
			throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement("update WORKSTATION w\n" + "   set w.operatingsystem = ?,\n"
					+ "       w.maxmemory       = ?,\n" + "       w.osarchitecture  = ?,\n"
					+ "       w.timestamp       = ?,\n" + "       w.systemuser_id   = ?\n"
					+ " where w.workstation_id = ?");
			int indx = 1;
			stmt.setString(indx++, osSystem);
			stmt.setLong(indx++, maxMemory);
			stmt.setInt(indx++, osArchitecture);
			// The timestamp comes from the application server clock, not from the database
			// sysdate.
			stmt.setTimestamp(indx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(indx++, getSysUserID());
			stmt.setLong(indx++, workstationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			// Failures are handed to the handler and the update is skipped. The statement is still
			// closed in finally.
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Returns true if at least one workstation has this code. A plantId of zero or less drops the
	 * plant filter and matches any plant.
	 */
	public boolean isWorkstationCodeValid(String workstationCode, long plantId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select 1 \n" +
					"  from WORKSTATION  \n" +
					" where CODE = ? \n" +
					""+(plantId > 0 ? "   and PLANT_ID = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, workstationCode);
			if (plantId > 0) {
				stmt.setLong(idx, plantId);
			}
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception.
		return false;
	}

	
	/**
	 * A plantId of -1 means the code is checked across all plants.
	 */
	public boolean isWorkstationCodeValid(String workstationCode) throws ServerArchipelException {
		return isWorkstationCodeValid(workstationCode, -1);
	}
	
	/**
	 * 
	 * @param workstationCode
	 * @return is container tracking allowed on specific workstation (from workstation settings)
	 * @throws ServerArchipelException
	 */
	public boolean isContainerTracking(String workstationCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select W.ALLOWSCANCONTAINERS from WORKSTATION W WHERE W.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			// An unknown workstation code counts as no container tracking.
			if (!rs.next()) {
				return false;
			}
			// Only an exact "Y" enables tracking. Null, lowercase or other values count as
			// disabled.
			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Lists the workstations assigned to the given local print server. The list is empty if there
	 * are none or if an SQLException is handled.
	 */
	public List<Workstation> getServicedWorkstations(long localPrintServerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Workstation> resultCollection = new ArrayList<Workstation>();

		try {
			String sqlStatement = "select w.WORKSTATION_ID,w.CODE, w.DESCRIPTION from\tWORKSTATION w where w.LOCALPRINTSERVER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, localPrintServerID);

			rs = stmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				// The column index is reset for every row, because the mapping reads columns 1..3
				// in order.
				idx = 1;
				Workstation w = new Workstation(rs.getLong(idx++));
				w.setCode(rs.getString(idx++));
				w.setDescription(rs.getString(idx++));
				resultCollection.add(w);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultCollection;
	}
	



	/**
	 * Get the specific {@link ReportServerCluster} for a {@code Workstation} by
	 * the Workstations' Code, if there is any.
	 * 
	 * @param wsCode
	 * @return
	 * @throws ServerArchipelException
	 */

	public ReportServerCluster getSpecificReportServerCluster(String wsCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReportServerCluster rsc = null;
		try {
			String sqlStatement = "select rsc.reportservercluster_id,\n" + "       rsc.description,\n"
					+ "       rsc.reporttype,\n" + "       rsc.active,\n" + "       rsc.defaultservercluster\n"
					+ "  from reportservercluster rsc, workstation w\n"
					+ " where w.specificreportservercluster_id = rsc.reportservercluster_id\n"
					+ "   and w.code = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wsCode);

			rs = stmt.executeQuery();
			int idx = 0;
			if (rs.next()) {
				idx = 1;
				rsc = new ReportServerCluster(rs.getLong(idx++));
				rsc.setDescription(rs.getString(idx++));
				rsc.setReportType(rs.getInt(idx++));
				// Only "Y" counts as true for the active and default flags.
				rsc.setActive("Y".equals(rs.getString(idx++)));
				rsc.setDefaultServerCluster("Y".equals(rs.getString(idx++)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsc;
	}
	
	/**
	 * Returns null for an unknown workstation code. Otherwise the result holds the workstation,
	 * business unit and print server data, plus the form settings when a matching configuration
	 * exists.
	 */
	public PAPrinterDTO getPrintingAndProcessingInfo(String wsCode, String dialogCode,
			String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPrinterDTO paPrinterDTO = null;
		
		try {
			String sqlStatement =  
				"select WS.CODE,\n" +
				"       WS.DELNOTEPRINTANDPROCESS,\n" + 
				"       BU.CODE,\n" + 
				"       WS.LOCALPRINTSERVER_ID,\n" + 
				"       LPS.HOSTNAME,\n" + 
				"       LPS.WEBSRVPORTNUMBER\n" + 
				"  from WORKSTATION WS\n" + 
				"  join BUSINESSUNIT BU\n" + 
				"    on WS.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" + 
				"  left outer join LOCALPRINTSERVER LPS\n" + 
				"    on WS.LOCALPRINTSERVER_ID = LPS.LOCALPRINTSERVER_ID\n" + 
				" where WS.CODE = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, wsCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				paPrinterDTO = new PAPrinterDTO();
				paPrinterDTO.setWorkstationCode(rs.getString(index++));
				paPrinterDTO.setDelNotePrintAndProcess(rs.getInt(index++));
				paPrinterDTO.setBusinessUnitCode(rs.getString(index++));
				paPrinterDTO.setLocalPrintServerID(rs.getLong(index++));
				paPrinterDTO.setHostname(rs.getString(index++));
				paPrinterDTO.setWebSrvPort(rs.getString(index++));
				
				// This enriches the same DTO in place. Its returned value is not needed.
				getWorkstationPrintFormForPA(paPrinterDTO, dialogCode, reportName);
				
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paPrinterDTO;
	}
	
	/**
	 * Fills the dialog code, report name and preview flag only when the workstation has a form
	 * print configuration for this dialog and report file. If not, those fields are left
	 * untouched.
	 */
	private PAPrinterDTO getWorkstationPrintFormForPA(PAPrinterDTO paPrinterDTO, String dialogCode, String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select D.CODE, PD.RPTFILENAME, FC.PREVIEW\n" + 
					"  from FORMPRINTCONFIGURATION FC,\n" + 
					"       WORKSTATION            WS,\n" + 
					"       PREDEFINEDREPORT       PD,\n" + 
					"       DIALOGS                D\n" + 
					" where FC.WORKSTATION_ID = WS.WORKSTATION_ID\n" + 
					"   and PD.PREDEFINEDREPORT_ID = FC.PREDEFINEDREPORT_ID\n" + 
					"   and PD.DIALOG_ID = D.DIALOG_ID\n" + 
					"   and WS.CODE = ?\n" + 
					"   and D.CODE = ?"
					+ "   and PD.RPTFILENAME = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, paPrinterDTO.getWorkstationCode());
			stmt.setString(index++, dialogCode);
			stmt.setString(index++, reportName);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				paPrinterDTO.setDialogCode(rs.getString(index++));
				paPrinterDTO.setReportName(rs.getString(index++));
				// The preview flag is compared without regard to case, unlike the other flags in
				// this class.
				paPrinterDTO.setPreview("Y".equalsIgnoreCase(rs.getString(index++)));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paPrinterDTO;
	}
	


	/**
	 * True when any printer linked to the workstation runs an engine that supports a layout of the
	 * curtain label type. The join only proves such a combination exists.
	 */
	public boolean existsLabelPrinterForCurtains(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1\n" +
					"  from LABELPRINTER       LP,\n" + 
					"       LABELPRINTENGINE   LPE,\n" + 
					"       WORKSTATION        W,\n" + 
					"       WORKSTATIONPRINTER WSP,\n" + 
					"       LABELLAYOUT        LL,\n" + 
					"       LABELLAYOUTENGINE  LLE\n" +
					" where W.WORKSTATION_ID = ?\n" + 
					"   and W.WORKSTATION_ID = WSP.WORKSTATION_ID\n" + 
					"   and WSP.LABELPRINTER_ID = LP.LABELPRINTER_ID\n" + 
					"   and LP.LABELPRINTENGINE_ID = LPE.LABELPRINTENGINE_ID\n" + 
					"   and LPE.LABELPRINTENGINE_ID = LLE.LABELPRINTENGINE_ID\n" + 
					"   and LLE.LABELLAYOUT_ID = LL.LABELLAYOUT_ID\n" + 
					"   and LL.LABELTYPE = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, workstationID);
			// label type of curtain labels
			stmt.setLong(index, 8L);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	public DTOInwatecValidationInfo getWorkstationInfoForInwatec(String workstationCode, DTOInwatecValidationInfo validationInfo)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Each row is tagged with its kind: 1 means the code exists anywhere, 2 means it exists on
		// the given plant, and 3 means it exists on the given plant department and carries the
		// settings. Only the columns a row's tag needs are meaningful; the rest are placeholders.
		// Ordering by the tag descending processes the settings rows first.
		String sql = "select 1, W.WORKSTATION_ID, 'N', 'N', 'N', '', -1\n" + 
				"  from WORKSTATION W\n" + 
				" where W.CODE = ? \n" +
				"union all\n" + 
				"select 2, 0, 'N', 'N', 'N', '', -1\n" + 
				"  from WORKSTATION WS\n" + 
				" where WS.CODE = ? \n" + 
				"   and WS.PLANT_ID = ? \n" + 
				"union all\n" + 
				"select 3,\n" + 
				"       0,\n" + 
				"       WSS.PRINTCONTAINERSTICKER,\n" + 
				"       WSS.DELNOTERECORDWEIGHT,\n" + 
				"       WSS.ALLOWSCANCONTAINERS, \n" + 
				"       WSS.DEFAULTWEIGHINGCATEGCODE, \n" + 
				"       (select WCAT.WEIGHINGCATEGORY_ID from WEIGHINGCATEGORY WCAT where WCAT.CODE = WSS.DEFAULTWEIGHINGCATEGCODE) \n" + 
				"  from WORKSTATION WSS\n" + 
				" where WSS.PLANTDEPARTMENT_ID = ?\n" + 
				"   and WSS.CODE = ? " +
				" order by 1 desc \n";
		int index = 1; 
		try {
			stmt = con.prepareStatement(sql);
			// The bind order follows the placeholders: code, then code and plant, then department
			// and code.
			stmt.setString(index++, workstationCode);
			stmt.setString(index++, workstationCode);
			stmt.setLong(index++, validationInfo.getPlantID());
			stmt.setLong(index++, validationInfo.getPlantDepartmentID());
			stmt.setString(index, workstationCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Every row is read the same way, starting with its tag at column 1.
				int type = rs.getInt(index++);
				switch (type) {
				case 1:
					// If several workstations share the code, the last type-1 row read decides the
					// ID.
					validationInfo.setWorkstationID(rs.getLong(index));
					break;
				case 2:
					validationInfo.setWorkstationDefinedOnPlant(true);
					break;
				case 3:
					// Skips the placeholder ID column so that reading starts at the settings.
					index++;
					validationInfo.setWorkstationPrintContainerSticker("Y".equals(rs.getString(index++)));
					validationInfo.setWorkstationDelNoteRecordWeight("Y".equals(rs.getString(index++)));
					validationInfo.setWorkstationAllowScanContainers("Y".equals(rs.getString(index++)));
					validationInfo.setDefaultWeighingCategCode(rs.getString(index++));
					// When no weighing category matches the default code, the subquery returns
					// null and getInt yields 0.
					validationInfo.setWeighingCategoryID(rs.getInt(index));
					validationInfo.setWorkstationDefinedOnPlantDep(true);
					break;
				default:
					break;
				}
			}
		} catch (SQLException e) {
			// On an SQL error, the validation info is returned with only the rows read before the
			// failure applied.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return validationInfo;
	}
}
