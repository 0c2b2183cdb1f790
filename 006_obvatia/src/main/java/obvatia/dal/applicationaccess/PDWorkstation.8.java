package obvatia.dal.applicationaccess;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.RestAppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.WorkstationDTO;
import obvatia.dto.msl.reponse.MSLPrintingInfoResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.dtos.WorkstationResponseDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data-access methods that read workstation records, their printing setup and
 * related lookups from the database.
 */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {
	/**
	 * Used only by loadWorkstations to resolve business units by id.
	 */
	private RestAppServerCache restAppServerCache;

	/**
	 * Checks if a label printer is configured for the passed workstation
	 *
	 * @param wsID the workstation id
	 * @return true a label printer exist in the workstationprinter table
	 * otherwise return false
	 * @throws ServerArchipelException if any error occurs
	 */
	public boolean hasLabelPrinterInWorkstation(long wsID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Only existence matters, so the query selects a constant. The inner joins mean a
		// workstation printer row without a matching label printer does not count.
		String sql = "select 1\n" +
				"  from WORKSTATION WS\n" +
				" inner join WORKSTATIONPRINTER WSP\n" +
				"    on WSP.WORKSTATION_ID = WS.WORKSTATION_ID\n" +
				" inner join LABELPRINTER LP\n" +
				"    on LP.LABELPRINTER_ID = WSP.LABELPRINTER_ID\n" +
				" where WS.WORKSTATION_ID = ?";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, wsID);
			rs = stmt.executeQuery();
			// The result is true as soon as one row exists, however many label printers are
			// linked.
			return rs.next();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// False is returned only if the handler returns instead of throwing.
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists every workstation that has a plant department, with the id, code, description and
	 * plant department needed at login.
	 */
	public List<WorkstationDTO> getAllWorkstationsForLogin() throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkstationDTO> data = new ArrayList<>();
		try {
			// The inner join on PLANTDEPARTMENT leaves out workstations without a plant
			// department. Rows are ordered by workstation code.
			String sqlStatement = "select WS.WORKSTATION_ID, WS.CODE, WS.DESCRIPTION, WS.PLANTDEPARTMENT_ID\r\n"
					+ "  from WORKSTATION WS\r\n"
					+ "  join PLANTDEPARTMENT PD\n"
					+ "    on WS.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n"
					+ " order by WS.CODE";
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// The constructor takes id, code and description in the order of the first three
				// selected columns.
				WorkstationDTO workstationDTO = new WorkstationDTO(rs.getLong(index++), rs.getString(index++), rs.getString(index++));
				// getLong returns 0 for a null plant department id, although the join already
				// excludes such rows.
				workstationDTO.setPlantDepartmentID(rs.getLong(index));
				data.add(workstationDTO);
			}
		}
		catch (SQLException ex) {
			// After a handled SQL error, the rows collected so far are still returned.
			ExceptionHandlerServer.handle(ex, "");
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	/**
	 * Retrieves workstation and printing information needed for an MSL print job.
	 *
	 * @param workstationID workstation currently connected to as passed to the MSL
	 * @param dialogCode dialog code as passed to the MSL
	 * @param reportName report name as passed to the MSL
	 * @return a record with all additional information
	 * @throws ServerArchipelException if any error occurs
	 */
	public MSLPrintingInfoResponseDTO getPrintingInfoForMSL(long workstationID, String dialogCode, String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		MSLPrintingInfoResponseDTO mslPrintingInfoResponseDTO = null;
		try {
			// REPORTINFO is left outer joined, so a row comes back whenever the workstation
			// exists, even if it has no form print configuration for this dialog and report. In
			// that case the dialog code and report name are null and preview is false. If the
			// workstation id matches nothing, the method returns null.
			String sqlStatement = "with REPORTINFO as\r\n"
					+ " (select D.CODE, PD.RPTFILENAME, FC.PREVIEW, FC.WORKSTATION_ID\r\n" +
					"    from FORMPRINTCONFIGURATION FC, PREDEFINEDREPORT PD, DIALOGS D\r\n" +
					"   where PD.PREDEFINEDREPORT_ID = FC.PREDEFINEDREPORT_ID\r\n" +
					"     and PD.DIALOG_ID = D.DIALOG_ID\r\n" +
					"     and FC.WORKSTATION_ID = ?\r\n" +
					"     and D.CODE = ?\r\n" +
					"     and PD.RPTFILENAME = ?)\r\n" +
					"select WS.CODE,\r\n" +
					"       BU.CODE,\r\n" +
					"       LPS.HOSTNAME,\r\n" +
					"       LPS.WEBSRVPORTNUMBER,\r\n" +
					"       LPS.DESCRIPTION,\r\n" +
					"       RI.CODE,\r\n" +
					"       RI.RPTFILENAME,\r\n" +
					"       RI.PREVIEW\r\n" +
					"  from WORKSTATION WS\r\n" +
					"  join BUSINESSUNIT BU\r\n" +
					"    on WS.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
					"  left outer join LOCALPRINTSERVER LPS\r\n" +
					"    on WS.LOCALPRINTSERVER_ID = LPS.LOCALPRINTSERVER_ID\r\n" +
					"  left outer join REPORTINFO RI\r\n" +
					"    on WS.WORKSTATION_ID = RI.WORKSTATION_ID\r\n" +
					" where WS.WORKSTATION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, workstationID);
			stmt.setString(index++, dialogCode);
			stmt.setString(index++, reportName);
			// The statement has four placeholders: the first three filter the REPORTINFO subquery,
			// and the fourth filters the outer query. The same workstation id is therefore bound
			// twice, and the binding order must follow the order of the question marks in the
			// text.
			stmt.setLong(index, workstationID);
			rs = stmt.executeQuery();
			// Only the first row is read. Several configurations matching the same dialog code and
			// report name would give several rows, and the rest are ignored.
			if (rs.next()) {
				index = 1;
				mslPrintingInfoResponseDTO = new MSLPrintingInfoResponseDTO();
				mslPrintingInfoResponseDTO.setWsCode(rs.getString(index++));
				mslPrintingInfoResponseDTO.setBuCode(rs.getString(index++));
				mslPrintingInfoResponseDTO.setHostName(rs.getString(index++));
				mslPrintingInfoResponseDTO.setWebSrvPort(rs.getString(index++));
				mslPrintingInfoResponseDTO.setPrinterName(rs.getString(index++));
				mslPrintingInfoResponseDTO.setDialogCode(rs.getString(index++));
				mslPrintingInfoResponseDTO.setReportName(rs.getString(index++));
				// Preview is true only for the exact value "Y"; null or any other value gives
				// false.
				mslPrintingInfoResponseDTO.setPreview("Y".equals(rs.getString(index++)));
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return mslPrintingInfoResponseDTO;
	}

	/**
	 * @return <host>:<port>
	 */
	public String getLocalPrintServerDetailsForWS(long currentWorkstationID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The empty string is returned when no print server is linked, and also after a handled
		// exception.
		String result = "";
		try {
			String sqlStatement = "select LPS.HOSTNAME, LPS.WEBSRVPORTNUMBER\n" +
					"  from LOCALPRINTSERVER LPS\n" +
					"  join WORKSTATION W\n" +
					"    on LPS.LOCALPRINTSERVER_ID = W.LOCALPRINTSERVER_ID\n" +
					"   and W.WORKSTATION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, currentWorkstationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// getInt returns 0 for a null port, so a server without a port gives a value such
				// as "printhost:0". A workstation with no local print server gives no row, and the
				// method returns the empty string.
				result = rs.getString(1) + ":" + rs.getInt(2);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "");
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Loads the basic flags of every workstation in one business unit. The list is empty when none
	 * match, and it holds the rows read so far after a handled error.
	 */
	public List<Workstation> getWorkstationsPerBusinessUnit(long businessUnitID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Workstation> workstations = new ArrayList<>();
		try {
			String sqlStatement = "select WORKSTATION_ID,\n" +
					"       CODE,\n" +
					"       DESCRIPTION,\n" +
					"       TOUCHSCREENCONNECTED,\n" +
					"       CONFIRMCLOSINGCLIENT,\n" +
					"       DELNOTEHISTORYCONSULT,\n" +
					"       DELNOTEALLPLANTDEPARTMENTS,\n" +
					"       ALLOWSCANCONTAINERS,\n" +
					"       DELNOTERECORDWEIGHT\n" +
					"  from WORKSTATION\n" +
					" where BUSINESSUNIT_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				Workstation workstation = new Workstation();
				workstation.setID(rs.getLong(index++));
				workstation.setCode(rs.getString(index++));
				workstation.setDescription(rs.getString(index++));
				workstation.setTouchScreenConnected("Y".equals(rs.getString(index++)));
				workstation.setConfirmClosingClient("Y".equals(rs.getString(index++)));
				// These two columns are read as integers, while the Y/N columns around them are
				// compared with "Y".
				workstation.setDelNoteHistoryConsult(rs.getInt(index++));
				workstation.setDelNoteAllPlantDepartments(rs.getInt(index++));
				// The business unit is built from the method argument, since the where clause
				// guarantees every row belongs to it.
				workstation.setBusinessUnit(new BusinessUnit(businessUnitID));
				workstation.setAllowScanContainers("Y".equals(rs.getString(index++)));
				workstation.setDelNoteRecordWeight("Y".equals(rs.getString(index)));
				workstations.add(workstation);
			}
			return workstations;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "");
			return workstations;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the full workstation setup for a workstation code, including its local print server
	 * and form print configurations.
	 */
	public Workstation getWorkstationForResource(String workstationCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The id stays -1 when no workstation has this code, so callers can tell a missing
		// workstation from a loaded one. The code is set from the argument because it is not among
		// the selected columns.
		Workstation workstation = new Workstation(-1L);
		workstation.setCode(workstationCode);
		try {
			String sqlStatement = "select W.WORKSTATION_ID,\n" +
					"       W.DESCRIPTION,\n" +
					"       W.TOUCHSCREENCONNECTED,\n" +
					"       W.CONFIRMCLOSINGCLIENT,\n" +
					"       W.DELNOTEHISTORYCONSULT,\n" +
					"       W.DELNOTEALLPLANTDEPARTMENTS,\n" +
					"       W.ALLOWSCANCONTAINERS,\n" +
					"       W.DELNOTERECORDWEIGHT,\n" +
					"       W.CONTAINERSCANMOMENT,\n" +
					"       W.WEIGHTCAPTUREMOMENT,\n" +
					"       W.DELNOTEALLOWADDPRODUCTS,\n" +
					"       W.BUSINESSUNIT_ID,\n" +
					"       W.PLANTDEPARTMENT_ID,\n" +
					"       PD.DESCRIPTION,\n" +
					"       W.PRINTPARKNOTE,\n" +
					"       W.CONTAINERSTICKERPRINTMOMENT,\n" +
					"       W.PRINTCONTAINERSTICKER,\n" +
					"       W.DELNOTEPRINTANDPROCESS,\n" +
					"       LPS.HOSTNAME,\n" +
					"       LPS.WEBSRVPORTNUMBER,\n" +
					"       LPS.PROTOCOL,\n" +
					"       W.PRINTSOILRECEPTIONTICKET,\n" +
					"       W.AUTOCONFCAPTUREWEIGHT,\n" +
					"       W.WEIGHSOIL,\n" +
					"       W.AUTOCONFCUSTCHANGE,\n" +
					"       W.DEFAULTSOILWEIGHINGTYPE,\n" +
					"       W.SOILCOUNTMETHOD,\n" +
					"       W.MULTIREADOPERATIONMODE,\n" +
					"       W.TAGVALIDATIONINTERVAL,\n" +
					"       W.TAGVALIDATIONMAXBATCHSIZE,\n" +
					"       W.CONFIRMMULTIREADSCANS,\n" +
					"       W.MINIMUMTIMESTABLETAGCOUNT,\n" +
					"       W.UHFCLEARSCREENDELAYTIME,\n" +
					"       W.OUTSCANPOOLITEMS,\n" +
					"       W.DELNOTERECEMPLOYEENO,\n" +
					"       W.KEYBOARDSCANNERATTACHED\n" +
					"  from WORKSTATION W\n" +
					"  join PLANTDEPARTMENT PD\n" +
					"    on W.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" +
					"  left outer join LOCALPRINTSERVER LPS\n" +
					"    on W.LOCALPRINTSERVER_ID = LPS.LOCALPRINTSERVER_ID\n" +
					" where W.CODE = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				workstation.setID(rs.getLong(index++));
				workstation.setDescription(rs.getString(index++));
				workstation.setTouchScreenConnected("Y".equals(rs.getString(index++)));
				workstation.setConfirmClosingClient("Y".equals(rs.getString(index++)));
				workstation.setDelNoteHistoryConsult(rs.getInt(index++));
				workstation.setDelNoteAllPlantDepartments(rs.getInt(index++));
				workstation.setAllowScanContainers("Y".equals(rs.getString(index++)));
				workstation.setDelNoteRecordWeight("Y".equals(rs.getString(index++)));
				workstation.setContainerScanMoment(rs.getInt(index++));
				workstation.setWeightCaptureMoment(rs.getInt(index++));
				workstation.setDelNoteAllowAddProducts(rs.getInt(index++));
				workstation.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				// The inner join on PLANTDEPARTMENT means a workstation without a plant department
				// returns no row, so the default with id -1 is returned.
				PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(index++));
				plantDepartment.setDescription(rs.getString(index++));
				workstation.setPlantDepartment(plantDepartment);
				workstation.setPrintParkNote("Y".equals(rs.getString(index++)));
				workstation.setContainerStickerPrintMoment(rs.getInt(index++));
				workstation.setPrintContainerSticker("Y".equals(rs.getString(index++)));
				workstation.setDelNotePrintAndProcessing(rs.getInt(index++));
				// A print server object is always attached. Without a linked server, the hostname
				// and protocol are null and the port is 0 from getInt.
				LocalPrintServer localPrintServer = new LocalPrintServer();
				localPrintServer.setHostname(rs.getString(index++));
				localPrintServer.setWebsrvPort(rs.getInt(index++));
				localPrintServer.setProtocol(rs.getString(index++));
				workstation.setLocalPrintServer(localPrintServer);
				workstation.setPrintSoilReceptionTicket("Y".equals(rs.getString(index++)));
				workstation.setAutoConfCaptureWeight("Y".equals(rs.getString(index++)));
				// This runs a second query on the same transaction connection while this result
				// set is still open. It is placed before the WEIGHSOIL read but does not move the
				// column index.
				workstation.setFormPrintConfigurations(getFormPrintConfigurations(workstationCode));
				workstation.setWeightSoil("Y".equals(rs.getString(index++)));
				workstation.setAutoConfCustChange("Y".equals(rs.getString(index++)));
				workstation.setDefaultSoilWeighingType(rs.getInt(index++));
				workstation.setSoilCountMethod(rs.getInt(index++));
				workstation.setMultiReadOperationMode(rs.getInt(index++));
				workstation.setTagValidationInterval(rs.getLong(index++));
				workstation.setTagValidationMaxBatchSize(rs.getLong(index++));
				// Confirm multi-read scans is true only for the numeric value 1; a null column
				// reads as 0 and gives false.
				workstation.setConfirmMultiReadScans(rs.getInt(index++) == 1);
				workstation.setMinimumTimeStableTagCount(rs.getLong(index++));
				workstation.setUhfClearScreenDelayTime(rs.getInt(index++));
				// The helper reads OUTSCANPOOLITEMS at the current index, and the post-increment
				// moves the index past it. Columns read after this call depend on that single
				// step.
				configureOutscanPoolItemsForWorkstation(rs, index++, workstation);
				workstation.setDelNoteReqEmployeeNumber("Y".equals(rs.getString(index++)));
				workstation.setKeyboardScannerAttached("Y".equals(rs.getString(index)));
			}
			return workstation;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "");
			return workstation;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the workstation code together with its id, plant, business unit and plant department
	 * ids.
	 */
	public WorkstationResponseDTO getWorkstationDetailsForRest(String workstationCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkstationResponseDTO workstation = new WorkstationResponseDTO();
		workstation.setWsCode(workstationCode);
		try {
			String sqlStatement = "select WS.WORKSTATION_ID,\n" +
					"       WS.PLANT_ID,\n" +
					"       WS.BUSINESSUNIT_ID,\n" +
					"       WS.PLANTDEPARTMENT_ID\n" +
					"  from WORKSTATION WS\n" +
					" where WS.CODE = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			// The fields stay unset when the code is unknown; only the workstation code passed in
			// is filled.
			if (rs.next()) {
				int index = 1;
				workstation.setWsID(rs.getLong(index++));
				// getLong turns null ids into 0.
				workstation.setPlantID(rs.getLong(index++));
				workstation.setBuID(rs.getLong(index++));
				workstation.setPlantDepID(rs.getLong(index));
			}
		}
		catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, "");
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return workstation;
	}

	/**
	 * Loads the workstations with the given ids, in whatever order the database returns them.
	 */
	public List<Workstation> loadWorkstations(List<Long> workstationIDs) throws ServerArchipelException {
		// A null or empty id list returns a new empty list without touching the database.
		if (workstationIDs == null || workstationIDs.isEmpty()) {
			return new ArrayList<>();
		}
		List<Workstation> workstations = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select WS.WORKSTATION_ID,\n" +
					"       WS.CODE,\n" +
					"       WS.DESCRIPTION,\n" +
					"       WS.BUSINESSUNIT_ID,\n" +
					"       WS.PLANTDEPARTMENT_ID,\n" +
					"       PD.CODE,\n" +
					"       PD.DESCRIPTION,\n" +
					"       WS.DELNOTEALLOWADDPRODUCTS,\n" +
					"       WS.DELNOTEPRINTANDPROCESS,\n" +
					"       WS.DELNOTEALLPLANTDEPARTMENTS,\n" +
					"       WS.DELNOTEHISTORYCONSULT,\n" +
					"       WS.OUTSCANPOOLITEMS,\n" +
					"       WS.PRINTCRSTICKER,\n" +
					"       WS.ALLOWSCANCONTAINERS,\n" +
					"       WS.CREATEDELSCANATINSCAN,\n" +
					"       WS.DELNOTEALLOWDELVARIATIONS,\n" +
					"       WS.DELNOTEADDFORCOUNTING,\n" +
					"       WS.DELNOTEADDFROMDELSTD,\n" +
					"       WS.DELNOTERECORDWEIGHT,\n" +
					"       WS.SYSTEMUSER_ID,\n" +
					"       WS.TIMESTAMP\n" +
					"  from WORKSTATION WS\n" +
					"  left outer join BUSINESSUNIT BU\n" +
					"    on BU.BUSINESSUNIT_ID = WS.BUSINESSUNIT_ID\n" +
					"  left outer join PLANTDEPARTMENT PD\n" +
					"    on WS.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID";
			// The list is already known to be non-empty here, so a where clause is always
			// appended. The split condition is built from the ids themselves rather than bound as
			// parameters.
			sqlStatement += !workstationIDs.isEmpty() ?
					" where " + prepareConditionsForSqlInSplitted("WORKSTATION_ID", workstationIDs, workstationIDs.size())
					: "";
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				Workstation ws = new Workstation(rs.getLong(idx++));
				ws.setCode(rs.getString(idx++));
				ws.setDescription(rs.getString(idx++));
				BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
				// The business unit object comes from the cache by id, and the plant is taken from
				// that cached object, not from this query.
				ws.setBusinessUnit(restAppServerCache.getBusinessUnit(bu.getID()));
				ws.setPlant(ws.getBusinessUnit().getPlant());
				PlantDepartment pd = new PlantDepartment(rs.getLong(idx++));
				pd.setCode(rs.getString(idx++));
				pd.setDescription(rs.getString(idx++));
				ws.setPlantDepartment(pd);
				ws.setDelNoteAllowAddProducts(rs.getInt(idx++));
				ws.setDelNotePrintAndProcessing(rs.getInt(idx++));
				ws.setDelNoteAllPlantDepartments(rs.getInt(idx++));
				ws.setDelNoteHistoryConsult(rs.getInt(idx++));
				// As in the single-workstation load, the helper consumes exactly one column at
				// idx.
				configureOutscanPoolItemsForWorkstation(rs, idx++, ws);
				ws.setPrintCrSticker(rs.getBoolean(idx++));
				ws.setAllowScanContainers(rs.getBoolean(idx++));
				ws.setCreateDelScanAtInscan(rs.getBoolean(idx++));
				ws.setDelNoteAllowDeliveryVariations(rs.getBoolean(idx++));
				ws.setDelNoteAddForCounting(rs.getBoolean(idx++));
				ws.setDelNoteAddFromDelStd(rs.getBoolean(idx++));
				ws.setDelNoteRecordWeight(rs.getBoolean(idx++));
				ws.setSystemUserID(rs.getLong(idx++));
				// TIMESTAMP is the last column, so idx is not incremented.
				ws.setTimestamp(rs.getTimestamp(idx));
				workstations.add(ws);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return workstations;
	}

	/**
	 * Lists the form print configurations of the workstation with this code, each carrying its
	 * dialog code, report file name, printer name, preview flag and copy count.
	 */
	public List<FormPrintConfiguration> getFormPrintConfigurations(String workstationCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FormPrintConfiguration> formPrintConfigurationList = new ArrayList<>();
		try {
			// NVL takes the printer configured on the form and falls back to the workstation's
			// printer name. PRINTERPERWORKSTATION is left outer joined per workstation, so each
			// row of it for the workstation repeats every form configuration once.
			String sqlStatement = "select D.CODE,\n" +
					"       PR.RPTFILENAME,\n" +
					"       NVL(P.NAME, PW.PRINTERNAME),\n" +
					"       FPC.PREVIEW,\n" +
					"       FPC.NUMBEROFCOPIES\n" +
					"  from FORMPRINTCONFIGURATION FPC\n" +
					"  join WORKSTATION W\n" +
					"    on FPC.WORKSTATION_ID = W.WORKSTATION_ID\n" +
					"  left outer join PRINTER P\n" +
					"    on FPC.PRINTER_ID = P.PRINTER_ID\n" +
					"  left outer join PRINTERPERWORKSTATION PW\n" +
					"    on PW.WORKSTATION_ID = W.WORKSTATION_ID\n" +
					"  join PREDEFINEDREPORT PR\n" +
					"    on FPC.PREDEFINEDREPORT_ID = PR.PREDEFINEDREPORT_ID\n" +
					"  join DIALOGS D\n" +
					"    on PR.DIALOG_ID = D.DIALOG_ID\n" +
					" where W.CODE = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				FormPrintConfiguration formPrintConfiguration = new FormPrintConfiguration();
				int index = 1;
				Dialogs dialogs = new Dialogs();
				dialogs.setCode(rs.getString(index++));
				PredefinedReport predefinedReportSettings = new PredefinedReport();
				predefinedReportSettings.setDialogs(dialogs);
				predefinedReportSettings.setRptFileName(rs.getString(index++));
				formPrintConfiguration.setPredefinedReportSettings(predefinedReportSettings);
				Printer printer = new Printer();
				printer.setName(rs.getString(index++));
				formPrintConfiguration.setPrinter(printer);
				formPrintConfiguration.setPreview("Y".equals(rs.getString(index++)));
				// getInt returns 0 when NUMBEROFCOPIES is null.
				formPrintConfiguration.setNumberOfCopies(rs.getInt(index));
				formPrintConfigurationList.add(formPrintConfiguration);
			}
			return formPrintConfigurationList;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "");
			return formPrintConfigurationList;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

}
