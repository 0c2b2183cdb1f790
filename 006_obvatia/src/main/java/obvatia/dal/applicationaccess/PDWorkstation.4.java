package obvatia.dal.applicationaccess;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.applicationaccess.WorkstationOutClBatch;
import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.peripheralagent.RemotePeripheralAgentUse;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.SignalLightsSet;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.peripheralagent.PDRemotePeripheralAgentUse;
import obvatia.dal.uhf.PDHFReaderConfiguration;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation>  {
	
	private PDHFReaderConfiguration pdHFReaderConfiguration;
	private PDWorkstationOutClBatch pdWorkstationOutClBatch;

	private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;

	@Override
	public void loadInfo(PreparedStatement stmt, Workstation obj) throws Exception {
		Workstation ws = obj;
		// One counter serves both the parameter index and the column index: after binding the ID
		// it is 2, so the first result column read is column 2, and column 1 of the select list is
		// never read here.
		int idx = 1;
		stmt.setLong(idx++, ws.getID());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Every read below advances idx, so the order of these reads must match the column
				// order of the select statement exactly; inserting or dropping a column in one
				// place without the other shifts every later value.
				ws.setPlant(new Plant(rs.getLong(idx++)));
				ws.setCode(rs.getString(idx++));
				ws.setDescription(rs.getString(idx++));
				ws.setDelNoteReqEmployeeNumber("Y".equals(rs.getString(idx++)));
			    ws.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ws.setDelNoteHistoryConsult(rs.getInt(idx++));
				ws.setDelNoteAllowAllProducts("Y".equals(rs.getString(idx++)));
				ws.setDelNoteAddForCounting("Y".equals(rs.getString(idx++)));
				ws.setDelNoteAddFromDelStd("Y".equals(rs.getString(idx++)));
				ws.setDateLastUsed(rs.getDate(idx++));
				ws.setDelNoteRecordWeight("Y".equals(rs.getString(idx++)));
				ws.setWeightChangePast("Y".equals(rs.getString(idx++)));
				ws.setWeightChangeDate("Y".equals(rs.getString(idx++)));
				ws.setWeightCreateInPastWeek("Y".equals(rs.getString(idx++)));
				ws.setWeightRecEmployeeNo("Y".equals(rs.getString(idx++)));
				ws.setWeightSoil("Y".equals(rs.getString(idx++)));
				ws.setWeightOnlyProcessing("Y".equals(rs.getString(idx++)));
				ws.setPrintSoilReceptionTicket("Y".equals(rs.getString(idx++)));
				ws.setAutoConfCustChange("Y".equals(rs.getString(idx++)));
				ws.setDefaultSoilWeighingType(rs.getInt(idx++));
				ws.setAutoConfCaptureWeight("Y".equals(rs.getString(idx++)));
				ws.setSoilCountMethod(rs.getInt(idx++));
				// getLong returns 0 for SQL NULL, so wasNull is checked right after the read to
				// tell a missing reference apart from ID 0; the same pattern is used for each
				// optional reference below.
				long id = rs.getLong(idx++);
				if (rs.wasNull())
					ws.setPlantDepartment(null);
				else
					ws.setPlantDepartment(new PlantDepartment(id));
				ws.setAutomaticAddPrefix("Y".equals(rs.getString(idx++)));
				ws.setTouchScreenConnected("Y".equals(rs.getString(idx++)));
				ws.setStartClientMaximized("Y".equals(rs.getString(idx++)));
				ws.setSystemUserID(rs.getLong(idx++));
				ws.setTimestamp(rs.getTimestamp(idx++));
				ws.setAddOutscans(rs.getInt(idx++));
				// toUpperCase throws if the column is NULL, so this column must never be NULL.
				// Values other than N, Y or B (after upper-casing) match no case and leave the
				// previous setting untouched.
				String wsOutscanPoolItems = rs.getString(idx++).toUpperCase();
				switch (wsOutscanPoolItems) {
					case "N":
						ws.setOutscanPoolItems(0);
						break;
					case "Y":
						ws.setOutscanPoolItems(1);
						break;
					case "B":
						ws.setOutscanPoolItems(2);
						break;
				}
				ws.setConfirmClosingClient("Y".equals(rs.getString(idx++)));
				ws.setPrintOrderForm(rs.getInt(idx++));
				ws.setAllowScanContainers("Y".equals(rs.getString(idx++)));
				ws.setAllowFreeOfChargeDeliv("Y".equals(rs.getString(idx++)));
				ws.setKeyboardScannerAttached("Y".equals(rs.getString(idx++)));
				ws.setPrintContainerSticker("Y".equals(rs.getString(idx++)));
				ws.setMultiReadScannerAttached("Y".equals(rs.getString(idx++)));
				ws.setCreateDelScanAtInscan("Y".equals(rs.getString(idx++)));
				ws.setCurrentBatchNo(rs.getString(idx++));
				ws.setCurrentBatchWeight(rs.getDouble(idx++));		
				ws.setTimezone(rs.getString(idx++));
				ws.setDelNotePrintAndProcessing(rs.getInt(idx++));		
				ws.setDefaultDeptNo(rs.getLong(idx++));
				ws.setDefaultWeighingCategCode(rs.getString(idx++));
				ws.setPrintCrSticker("Y".equals(rs.getString(idx++)));
				ws.setFinalizingPackingNotes("Y".equals(rs.getString(idx++)));	
				long idStockroom = rs.getLong(idx++);
				if (rs.wasNull())
					ws.setStockRoom(null);
				else
					ws.setStockRoom(new StockRoom(idStockroom));				
				ws.setDelNoteAllowDeliveryVariations("Y".equals(rs.getString(idx++)));
				ws.setIPAddress(rs.getString(idx++));
				ws.setPortNumber(rs.getInt(idx++));
				ws.setPutUpDocuments(rs.getInt(idx++));

				ws.setOutscanORPacks(rs.getInt(idx++));
				// Only the exact value 1 counts as true; any other number, and NULL (read as 0),
				// gives false.
				ws.setAllowCopyDeliveryNote(rs.getInt(idx++) == 1);
			    ws.setDelNoteAllPlantDepartments(rs.getInt(idx++));
			    
				long idSignal = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setSignalLightsSet(null);
				} else {
					ws.setSignalLightsSet(new SignalLightsSet(idSignal));
				}

				long idReportServ = rs.getLong(idx++);
				if (rs.wasNull())
					ws.setReportServerCluster(null);
				else
					ws.setReportServerCluster(new ReportServerCluster(idReportServ));
				
				ws.setConfirmMultiReadScans(rs.getInt(idx++) == 1? true : false);
				ws.setTagValidationInterval(rs.getLong(idx++));
				ws.setTagValidationMaxBatchSize(rs.getLong(idx++));				
				ws.setMinimumTimeStableTagCount(rs.getLong(idx++));				

				ws.setMultiReadOperationMode(rs.getInt(idx++));			    
				long idSpecialScan = rs.getLong(idx++);
				if (rs.wasNull())
					ws.setLastUsedSpecialScan(null);
				else
					ws.setLastUsedSpecialScan(new SpecialScan(idSpecialScan));					
				ws.setSpecialScanStartup(rs.getInt(idx++));				
				
    			ws.setDigitalOutputPortNumber(rs.getInt(idx++));
    			ws.setDigitalOutputCardNumber(rs.getInt(idx++));
    			ws.setDigitalOutputChannelNumber(rs.getInt(idx++));

    			ws.setSocketProtocol(rs.getInt(idx++));
    			
    			ws.setGarmentBatchScan(rs.getInt(idx++));	
    			ws.setCloseBatch(rs.getByte(idx++));	
    			ws.setAllowCreateBatch(rs.getByte(idx++));	
    			ws.setPrintSortList(rs.getInt(idx++));	
    			ws.setPrintClientDeliveryNote(rs.getInt(idx++)); 
    			
    			ws.setPrintCompiledDelList(rs.getInt(idx++));
    			ws.setPrintCustomerSticker(rs.getInt(idx++));
    			
    			ws.setDelProductFromCPL("Y".equals(rs.getString(idx++)));
    			ws.setDelCirculatingInventories("Y".equals(rs.getString(idx++)));
                ws.setUhfClearScreenDelayTime(rs.getInt(idx++)); 
                
    			ws.setImageSize(rs.getInt(idx++));	
    			ws.setWebCamDriverName(rs.getString(idx++));
    			ws.setWebCamDeviceName(rs.getString(idx++));
    			
    			ws.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.get(rs.getInt(idx++)));
    			
    			ws.setUnattendedUHFScanStation("Y".equals(rs.getString(idx++)));
    			ws.setShowAtUHFMonitor("Y".equals(rs.getString(idx++)));

    			long idUhfConcentrator = rs.getLong(idx++);
    			if (rs.wasNull())
    				ws.setUhfConcentrator(null);
    			else
    				ws.setUhfConcentrator(new UHFConcentrator(idUhfConcentrator));				
    		
    			long idUnattendedTransactType = rs.getLong(idx++);
    			if (rs.wasNull()) 
    				ws.setUnattendedScanTransactType(null);
    			else
    				ws.setUnattendedScanTransactType(new TransactionType(idUnattendedTransactType));		
    			
    			long idUnattendedTransactTypeknt = rs.getLong(idx++);
    			if (rs.wasNull()) 
    				ws.setUnattendedScanTransactTypeKnt(null);
    			else
    				ws.setUnattendedScanTransactTypeKnt(new TransactionType(idUnattendedTransactTypeknt));		
    			
    			long idProductionProcessBuffer = rs.getLong(idx++);
    			if (rs.wasNull()) 
    				ws.setProductionProcessBuffer(null);
    			else
    				ws.setProductionProcessBuffer(new ProductionProcessBuffer(idProductionProcessBuffer));		

    			ws.setRsSortingIPAddress(rs.getString(idx++));

    			// Port, rack and error box numbers are kept as nullable integers, so a NULL column
    			// stays null instead of becoming 0.
    			int number = rs.getInt(idx++);
    			if (rs.wasNull())
    				ws.setRsSortingPortNumber(null);
    			else
    				ws.setRsSortingPortNumber(number);	
    			
    			number = rs.getInt(idx++);
    			if (rs.wasNull())
    				ws.setRsSortingRackNumber(null);
    			else
    				ws.setRsSortingRackNumber(number);
    			
    			number = rs.getInt(idx++);
    			if (rs.wasNull())
    				ws.setRsSortingErrorBoxNumber(null);
    			else
    				ws.setRsSortingErrorBoxNumber(number);			
    			
				ws.setAutoCloseReportScr("Y".equals(rs.getString(idx++)));
    			ws.setDelNoteAllowAddProducts(rs.getInt(idx++));
    			String plcIPAddres = rs.getString(idx++);
    			if(rs.wasNull()) {
    				ws.setPlcIPAddress(null);
    			} else {
    				ws.setPlcIPAddress(plcIPAddres);
    			}

    			// When the column is NULL the PLC port is not set at all, so whatever value the
    			// object already holds is kept.
    			int plcPortNumber = rs.getInt(idx++);
    			if(!rs.wasNull()) {    				
    				ws.setPlcPortNumber(plcPortNumber);
    			}
    			
    			ws.setHideMPDNCancelButton("Y".equals(rs.getString(idx++)));
    			ws.setHideMPDNEmailButton("Y".equals(rs.getString(idx++)));
    			ws.setHideMPDNAssignlButton("Y".equals(rs.getString(idx++)));
    			ws.setOperatingSystem(rs.getString(idx++));
    			ws.setOsArchitecture(rs.getInt(idx++));
    			
    			ws.setMaxMemory(rs.getLong(idx++));
    			long idLocalPrintServer = rs.getLong(idx++);
    			if (rs.wasNull())
    				ws.setLocalPrintServer(null);
    			else
    				ws.setLocalPrintServer(new LocalPrintServer(idLocalPrintServer));
				ws.setAutoPrintCntSticker(rs.getInt(idx++) == 1 ? true : false);
				ws.setPrintStrapLabel("Y".equals(rs.getString(idx++)));
				ws.setPrintParkNote("Y".equals(rs.getString(idx++)));
				ws.setContainerStickerPrintMoment(rs.getInt(idx++));
				ws.setContainerScanMoment(rs.getInt(idx++));
				ws.setWeightCaptureMoment(rs.getInt(idx++));

				long idPeripheralAgent = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setPeripheralAgent(null);
				} else {
					ws.setPeripheralAgent(new PeripheralAgent(idPeripheralAgent));
				}

    			// The batch object is only a stub holding the workstation reference; loadDetails
    			// fills it through genericLoadInfo when it is present.
    			if(pdWorkstationOutClBatch.existsWorkstationOutClBatchForWorkstation(ws.getID())) {
					WorkstationOutClBatch workstationOutClBatch = new WorkstationOutClBatch();
					workstationOutClBatch.setWorkstation(new Workstation(ws.getID()));
    				ws.setWorkstationOutClBatch(workstationOutClBatch);
    			}
    			// The extra-info object is always created, so loadDetails can load it without a
    			// null check.
    			ws.setWorkstationExtraInfo(new WorkstationExtraInfo(ws.getID()));
			} else {
				// 1403: no data found
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}	
	/**
	 * Runs after loadInfo and relies on the references it created: optional ones are null-checked,
	 * but the business unit and extra info are loaded unconditionally because loadInfo always sets
	 * them.
	 */
	@Override
	public void loadDetails(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;
		ws.setComportConfigurations(genericLoadAll(ws.getID(), ComportConfiguration.class));
		ws.setFormPrintConfigurations(genericLoadAll(ws.getID(), FormPrintConfiguration.class));
		ws.setWorkstationUHFReaders(genericLoadAll(ws.getID(), WorkstationUHFReader.class));
		ws.setWorkstationLabelPrinters(genericLoadAll(ws.getID(), WorkstationPrinter.class));
		ws.setPrinterPerWorkstation(genericLoadAll(ws.getID(), PrinterPerWorkstation.class));

		ws.setHfReaderConfiguration(pdHFReaderConfiguration.findHFConfigurationForWorkstation(ws));
		
		if (ws.getStockRoom()!=null)
		{
			// The stock room gets a full genericLoad, while the other references only get
			// genericLoadInfo.
			genericLoad(ws.getStockRoom());
		}
		
		if (ws.getSignalLightsSet() != null) {
			genericLoadInfo(ws.getSignalLightsSet());
		}
		
		genericLoadInfo(ws.getBusinessUnit());
		
		if (ws.getReportServerCluster() != null) {
			genericLoadInfo(ws.getReportServerCluster());
		}		

		if (ws.getLocalPrintServer() != null) {
			genericLoadInfo(ws.getLocalPrintServer());
		}

		ws.setWorkstationSpecialScans(genericLoadAll(ws.getID(), WorkstationSpecialScans.class));
		
		if (ws.getPlantDepartment() != null) {
			genericLoadInfo(ws.getPlantDepartment());			
		}
		
		if (ws.getPlant() != null) {
			genericLoadInfo(ws.getPlant());			
		}

		if (ws.getUhfConcentrator() != null) {
			genericLoadInfo(ws.getUhfConcentrator());			
		}
		
		if (ws.getUnattendedScanTransactType() != null) {
			genericLoadInfo(ws.getUnattendedScanTransactType());			
		}
		
		if (ws.getUnattendedScanTransactTypeKnt() != null) {
			genericLoadInfo(ws.getUnattendedScanTransactTypeKnt());			
		}
		
		if (ws.getProductionProcessBuffer() != null) {
			genericLoadInfo(ws.getProductionProcessBuffer());			
		}

		if (ws.getWorkstationOutClBatch() != null) {
			genericLoadInfo(ws.getWorkstationOutClBatch());
		}
		genericLoadInfo(ws.getWorkstationExtraInfo());
		
		List<RemotePeripheralAgentUse> rpaList = pdRemotePeripheralAgentUse.getRemotePeripheralAgentUseDetails(ws.getID());
		ws.setRemotePeripheralAgentUseList(rpaList);
		
		// Must run last, because it summarises the printer lists loaded above.
		fillDummyFields(ws);

	}

	/**
	 * Builds display-only summaries: a single printer gives its own name or code, more than one
	 * gives "multiple". With no label printers the code and description are set to null; with no
	 * printers per workstation the name is left unchanged. The -1 ID marks the DTO as a summary,
	 * not a stored record.
	 */
	private void fillDummyFields(Workstation ws) {

		if(ws.getPrinterPerWorkstation() != null && !ws.getPrinterPerWorkstation().isEmpty()) {
			if( ws.getPrinterPerWorkstation().size() > 1) {
					ws.setPrinterPerWorkstationName("multiple");
			} else if (ws.getPrinterPerWorkstation().get(0) != null) {
				ws.setPrinterPerWorkstationName(ws.getPrinterPerWorkstation().get(0).getPrinterName());
			}
		}
		
		if(ws.getWorkstationLabelPrinters() != null && !ws.getWorkstationLabelPrinters().isEmpty()) {
			if (ws.getWorkstationLabelPrinters().size() > 1) {		
				ws.setLabelPrinterCodeDesc(new DTOCode (-1L, "multiple","multiple"));
			} else if (ws.getWorkstationLabelPrinters().get(0) != null) {
				ws.setLabelPrinterCodeDesc(new DTOCode (-1L, ws.getWorkstationLabelPrinters().get(0).getCode(),
						                                    ws.getWorkstationLabelPrinters().get(0).getDescription()));
			}
		} else {
			ws.setLabelPrinterCodeDesc(new DTOCode (-1L, null, null));
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Columns.
		if (property.equals("workstation_id")) {
			return "a.workstation_id";
		}
		if (property.equals("plant")) {
			return "a.plant_id";
		}
		if (property.equals("businessunit")) {
			return "a.businessunit_id";
		}
		if (property.equals("code")) {
			return "a.code";
		}
		if (property.equals("description")) {
			return "a.description";
		}
		if (property.equals("peripheralagent")) {
			return "a.peripheralagent_id";
		}

		// Foreign tables (dependencies).
		if (property.equals("bu_description")) {
			return "b.description";
		}
		if (property.equals("bu_code")) {
			return "b.code";
		}
		if (property.equals("plant_name")) {
			return "c.name";
		}
		if ("tubmanagement".equals(property))
			return "wei.tubmanagement";
		if ("garmentbatchsortdisplaybox".equals(property))
			return "wei.garmentbatchsortdisplaybox";
		if ("garmentbatchsortmode".equals(property))
			return "wei.garmentbatchsortmode";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Returns -1 for a non-positive ID or when no row matches. A matching row with a NULL
	 * department yields 0, since wasNull is not checked. Database errors go to the exception
	 * handler, and the value found so far is returned.
	 */
	public long getPlantDepartmentIdForWorkstation(long workstationId) throws ServerArchipelException {
		if (workstationId <= 0) {
			return -1;
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		long plantDepartmentId = -1;
		
		try {
			conn = Transaction.getConnection();

			String sqlStatement = "SELECT w.plantdepartment_id " + 
						   	      "FROM workstation w " +
							      "WHERE w.workstation_id = ?";
			
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationId);
			
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				plantDepartmentId = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		
		return plantDepartmentId;
	}
	
	public long getLastCandidateWorkstationIdentifier(Locale locale) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res", locale);
		
		String sqlSelect = null;
		// Suggests the next numeric code: the highest code that parses as a number, plus one.
		// Non-numeric codes count as 0, so codes "3", "7" and "AB" give 8, and a table with no
		// numeric codes gives 1.
		sqlSelect = "select MAX(case ISNUMERIC(code) WHEN 1 THEN to_number(code) ELSE 0 END)+1 from workstation";
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		long lastWorkstationNumber = 0;
		
		try {
			conn = Transaction.getConnection();
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelect);
			
			// rs can have only one row.
			if (rs.next()) {
				lastWorkstationNumber = rs.getLong(1);
			} else {
		    	throw new ExhaustedResultSetException(res.getString("No_data_found"));				
			}
		} catch	(Exception ex) {
			throw ex;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastWorkstationNumber;
	}

	/**
	 * Looks up by code without searching settings by computer name.
	 */
	public PersistentObject getWorkstation(String code) throws ServerArchipelException {
		return getWorkstation(code, false);
	}
	
	/**
	 * Passes false as the third argument of the three-argument overload.
	 */
	public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return getWorkstation(code, searchSettingsByComputerName, false);
	}
	
}
