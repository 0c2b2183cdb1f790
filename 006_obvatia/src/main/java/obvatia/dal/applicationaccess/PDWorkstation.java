package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.bl.product.Machine;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.SignalLightsSet;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.RestAppServerCache;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.peripheralagent.PDRemotePeripheralAgentUse;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.dal.uhf.PDHFReaderConfiguration;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {

	private static final String MULTIPLE = "multiple";
	
	private static final String LOAD_COUNT_INFO = 
			"select COUNTDATE, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CURRENTBATCHWEIGHT\n" +
			"  from WORKSTATION\n" +
			" where WORKSTATION_ID = ?";

	/**
	 * Updates the counters together with the user and timestamp. The parameter order is the set
	 * list followed by the workstation ID.
	 */
	private static final String STORE_COUNT_INFO =
			"update WORKSTATION\n" +
			"   set COUNTDATE          = ?,\n" +
			"       BATCHTOTAL         = ?,\n" +
			"       DAYTOTAL           = ?,\n" +
			"       SYSTEMUSER_ID      = ?,\n" +
			"       timestamp          = ?,\n" +
			"       CURRENTBATCHNO     = ?,\n" +
			"       CURRENTBATCHWEIGHT = ?\n" +
			" where WORKSTATION_ID = ?";

	public PDWorkstation() {
		// The first 29 parameters run up to timestamp. The two literal zeros fill DAYTOTAL and
		// BATCHTOTAL, so a new workstation starts with both counters at zero, and 78 parameters
		// follow for the rest. Adding a column means changing the column list and one of these
		// counts together.
		CREATE = 	"insert into WORKSTATION (workstation_id, plant_id, code, "+
					" description, delnoterecemployeeno "+
					"\t, businessunit_id, delnotehistoryconsult, delnoteallowallproducts, delnoteaddforcounting, delnoteaddfromdelstd"+
					", datelastused "+
					"\t, delnoterecordweight, weighchangepast, weighchangedate, weighcreateinpastweek, weighrecemployeeno, weighsoil "+ 
					"\t, weighonlyprocessing, printsoilreceptionticket, autoconfcustchange, defaultsoilweighingtype, autoconfcaptureweight, soilcountmethod" +
					", plantdepartment_id, automaticaddprefix, touchscreenconnected, startclientmaximized, systemuser_id "+
					"\t, timestamp, DAYTOTAL,BATCHTOTAL"+
					",addoutscans, outscanpoolitems, confirmclosingclient, printorderform, allowscancontainers "+ 
					"\t, allowfreeofchargedelivery, keyboardscannerattached, PRINTCONTAINERSTICKER, multireadscannerattached, createdelscanatinscan "+ 
					" , currentbatchno, currentbatchweight, timezone"+
					", delnoteprintandprocess, defaultdeptno, defaultweighingcategcode, printCrSticker, FinalizeDeliveryNote" +
					" , stockroom_id, delnoteallowdelvariations, putUpDocuments,"+
					"ipaddress, portnumber, outscanorpacks, copydelnote, delnoteallplantdepartments"+
					", signallightsset_id, specificreportservercluster_id "+
					", confirmmultireadscans, tagvalidationinterval, tagvalidationmaxbatchsize"+
					", minimumtimestabletagcount, multireadoperationmode, lastspecialscans_id, specialscanstartup, digitaloutputportnumber "+
					", digitaloutputcardnumber, digitaloutputchannelnumber, socketprotocol, garmentBatchScan, closeBatch"+
					", allowcreatebatch, printSortList, printClientDeliveryNote, printCompiledDelList, printCustomerSticker "+
					", deleteproductfromcpl, deletecirculatinginv, UHFCLEARSCREENDELAYTIME, imageSize, webCamDriverName, webCamDeviceName"+
					", preferenceOpenLastUsed, UNATTENDEDUHFSCANSTATION, SHOWATUHFMONITOR, UHFCONCENTRATOR_ID "+
					", UNATTENDEDSCANTRANSACTTYPE_ID, unattendedkntscantranstype_id, ProductionProcessBuffer_ID" +// prod process buffer
					", rsSortingIPAddress, rsSortingPortNumber, rsSortingRackNumber, rsSortingErrorBoxNumber, autoCloseReportScr "+//reportserverscanner options
					", delnoteallowaddproducts, plcIPAddress, plcPortNumber" +
				", hideMPDNCancelButton, hideMPDNEmailButton, hideMPDNAssignButton, LOCALPRINTSERVER_ID, autoPrintCntSticker "+
					", printStrapLabel, printparknote" +
				", containerstickerprintmoment, containerscanmoment, weightcapturemoment" +
				", peripheralagent_id"+
					") values ("+getParams(29)+",0,0,"+getParams(78)+") ";
		// Binding order follows this column list, with workstation_id as the last parameter.
		// DAYTOTAL and BATCHTOTAL are not written here; they change only through STORE_COUNT_INFO.
		STORE = 	"update WORKSTATION set plant_id = ?, code = ?, description = ?, "+ 
					" \tdelnoterecemployeeno = ?, businessunit_id = ?, delnotehistoryconsult = ?, "+ 
					"delnoteallowallproducts = ?, delnoteaddforcounting = ?, delnoteaddfromdelstd = ?, "+
					" \tdatelastused = ?, delnoterecordweight = ?, weighchangepast = ?, weighchangedate = ?, "+
					"weighcreateinpastweek = ?, weighrecemployeeno = ?, "+ 
					" \tweighsoil = ?, weighonlyprocessing = ?, printsoilreceptionticket = ?, "+
					"autoconfcustchange = ?, defaultsoilweighingtype = ?, autoconfcaptureweight = ?, "+
					"soilcountmethod = ?, plantdepartment_id = ?, automaticaddprefix = ?, "+
					"touchscreenconnected = ?, startclientmaximized = ?,  \tsystemuser_id = ?, "+
					"timestamp = ?, addoutscans = ?, outscanpoolitems = ?, confirmclosingclient = ?, printorderform = ?, "+ 
					" \tallowscancontainers = ?, allowfreeofchargedelivery = ?, keyboardscannerattached = ?, "+
					"PRINTCONTAINERSTICKER = ? ,  multireadscannerattached = ?, "+
					"createdelscanatinscan = ?, currentbatchno = ?, currentbatchweight = ?, timezone = ? , "+
					"delnoteprintandprocess = ?,  defaultdeptno = ? , defaultweighingcategcode = ?, printCrSticker = ? , "+
					"FinalizeDeliveryNote = ?, stockroom_id = ?, delnoteallowdelvariations = ?, putUpDocuments = ? , "+
					"ipaddress = ?, portnumber = ?, outscanorpacks = ?, copydelnote = ?, delnoteallplantdepartments = ?,  "+
					"signallightsset_id = ?, specificreportservercluster_id = ?, confirmmultireadscans = ?  , "+
					"tagvalidationinterval = ?, tagvalidationmaxbatchsize = ?, minimumtimestabletagcount = ?, "+
					"multireadoperationmode = ?, lastspecialscans_id = ?, specialscanstartup = ?, "+ 
					"digitaloutputportnumber = ?,  digitaloutputcardnumber = ?, "+
					"digitaloutputchannelnumber = ?, socketprotocol = ?, garmentBatchScan = ?, closeBatch = ?, allowcreatebatch = ?, "+
					"printSortList = ?, printClientDeliveryNote = ?,  printCompiledDelList = ?, printCustomerSticker = ?, "+
					"deleteproductfromcpl = ?, deletecirculatinginv = ?, UHFCLEARSCREENDELAYTIME = ?, imageSize = ?, "+
					"webCamDriverName = ?, webCamDeviceName = ?,  preferenceOpenLastUsed = ?, "+
					"UNATTENDEDUHFSCANSTATION = ?, SHOWATUHFMONITOR = ?, UHFCONCENTRATOR_ID = ?, "+
					"UNATTENDEDSCANTRANSACTTYPE_ID = ?, unattendedkntscantranstype_id = ?, ProductionProcessBuffer_ID = ? , "+
					"rsSortingIPAddress = ?, rsSortingPortNumber = ?, rsSortingRackNumber = ?, rsSortingErrorBoxNumber = ?, "+
					"autoclosereportscr = ?, delnoteallowaddproducts = ?, plcIPAddress = ?, plcPortNumber = ? , "+
					"hideMPDNCancelButton = ?, hideMPDNEmailButton = ?, hideMPDNAssignButton = ?, LOCALPRINTSERVER_ID = ?, "+
					"autoPrintCntSticker = ?, printStrapLabel = ?, printparknote = ?, containerstickerprintmoment = ? , "+ 
					"containerscanmoment = ?, weightcapturemoment = ?, peripheralagent_id = ? where workstation_id = ? ";

		// Also reads operatingsystem, osarchitecture and maxmemory, which neither CREATE nor STORE
		// writes.
		LOAD = 		"select workstation_id, plant_id, code, description, delnoterecemployeeno "+
					"\t, businessunit_id, delnotehistoryconsult, delnoteallowallproducts, delnoteaddforcounting, delnoteaddfromdelstd"+
					", datelastused "+
					"\t, delnoterecordweight, weighchangepast, weighchangedate, weighcreateinpastweek, weighrecemployeeno, weighsoil "+ 
					"\t, weighonlyprocessing, printsoilreceptionticket, autoconfcustchange, defaultsoilweighingtype, autoconfcaptureweight, soilcountmethod" +
					", plantdepartment_id, automaticaddprefix, touchscreenconnected, startclientmaximized, systemuser_id "+
					"\t, timestamp, addoutscans, outscanpoolitems, confirmclosingclient, printorderform"+
					", allowscancontainers "+ 
					"\t, allowfreeofchargedelivery, keyboardscannerattached, PRINTCONTAINERSTICKER, multireadscannerattached, createdelscanatinscan "+ 
					" , currentbatchno, currentbatchweight, timezone "+
					", delnoteprintandprocess, defaultdeptno, defaultweighingcategcode, printCrSticker, FinalizeDeliveryNote" +
					" , stockroom_id, delnoteallowdelvariations, ipaddress, portnumber, putUpDocuments, outscanorpacks, copydelnote, "+
					"delnoteallplantdepartments"+
					", signallightsset_id, specificreportservercluster_id "+
					", confirmmultireadscans, tagvalidationinterval, tagvalidationmaxbatchsize"+
					", minimumtimestabletagcount, multireadoperationmode, lastspecialscans_id, specialscanstartup, digitaloutputportnumber "+
					", digitaloutputcardnumber, digitaloutputchannelnumber, socketprotocol, garmentBatchScan, closeBatch"+
					", allowcreatebatch, printSortList, printClientDeliveryNote, printCompiledDelList, printCustomerSticker "+
					", deleteproductfromcpl, deletecirculatinginv, UHFCLEARSCREENDELAYTIME, imageSize, webCamDriverName, webCamDeviceName"+
					", preferenceOpenLastUsed, UNATTENDEDUHFSCANSTATION, SHOWATUHFMONITOR, UHFCONCENTRATOR_ID"+
					", UNATTENDEDSCANTRANSACTTYPE_ID, unattendedkntscantranstype_id, ProductionProcessBuffer_ID"+// prod process buffer 
					", rsSortingIPAddress, rsSortingPortNumber, rsSortingRackNumber, rsSortingErrorBoxNumber, autoclosereportscr"+//reportserverscanner options
					", delnoteallowaddproducts, plcIPAddress, plcPortNumber" +
				", hideMPDNCancelButton, hideMPDNEmailButton, hideMPDNAssignButton, operatingsystem, osarchitecture, maxmemory" +
				", LOCALPRINTSERVER_ID, autoPrintCntSticker, printStrapLabel, printparknote" +
				", containerstickerprintmoment, containerscanmoment, weightcapturemoment"+
				", peripheralagent_id"+
				" from WORKSTATION where workstation_id = ? ";
		
		REMOVE = "delete from WORKSTATION where workstation_id = ? ";		
	}

	private PDPlantDepartment pdPlantDepartment;
	private PDWorkstationSpecialScans pdWorkstationSpecialScans;
	private PDHFReaderConfiguration pdHFReaderConfiguration;
	private PDWorkstationOutClBatch pdWorkstationOutClBatch;
	private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private RestAppServerCache restAppServerCache;
	
	@Override
	protected void actionsAfterStorePO(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;
		
		genericStoreAll(ws.getID(), ws.getComportConfigurations());
		genericStoreAll(ws.getID(), ws.getFormPrintConfigurations());
		genericStoreAll(ws.getID(), ws.getWorkstationUHFReaders());
		genericStoreAll(ws.getID(), ws.getWorkstationLabelPrinters());
		genericStoreAll(ws.getID(), ws.getPrinterPerWorkstation());
		genericStoreAll(ws.getID(), ws.getWorkstationSpecialScans());
		genericStoreAll(ws.getID(), ws.getRemotePeripheralAgentUseList());
		
		if (ws.getHfReaderConfiguration() != null) {
			// check if exists
			if (ws.getHfReaderConfiguration().getID() > 0) {
				pdHFReaderConfiguration.updateHFConfigurationForWorkstation(ws);
			}
			else {
				genericCreate(ws.getHfReaderConfiguration());
			}
		}			
		
		if (ws.getWorkstationOutClBatch() != null) {
			// The batch gets a workstation reference carrying only the ID, which is all the store
			// needs; whether to update or insert is decided by a database lookup, not by the
			// batch's own ID.
			ws.getWorkstationOutClBatch().setWorkstation(new Workstation(ws.getID())); 
			if (pdWorkstationOutClBatch.existsWorkstationOutClBatchForWorkstation(ws.getID())) {
				genericStore(ws.getWorkstationOutClBatch());
			}
			else {
				genericCreate (ws.getWorkstationOutClBatch());
			}
		}
		
		if (ws.getWorkstationExtraInfo().getID() > 0) {
			genericStore(ws.getWorkstationExtraInfo());
		}
		else {
			// Extra info is one-to-one with the workstation and reuses its ID as its own key, so
			// an ID of 0 or below means no row exists yet.
			ws.getWorkstationExtraInfo().setID(ws.getID());
			this.genericCreate(ws.getWorkstationExtraInfo());
		}
	}
	
	@Override
	protected void actionsAfterCreatePO(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;

		// Children need the workstation ID, which exists only once the insert is done, so creation
		// reuses the store logic.
		actionsAfterStorePO(ws);
	}
	
	@Override
	protected void actionsBeforeCreatePO(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;

		if (ws.getTimezone() == null) {
			genericLoadInfo(ws.getPlant());
			ws.setTimezone(ws.getPlant().getTimezone());			
		}
		if (ws.getPlantDepartment() == null) {
			// get default plant department
			long plantDepID = pdPlantDepartment.getPlantDepartmentForWorstation(ws.getPlant().getID());
			// -1 means no default department was found for the plant; the department then stays
			// null.
			if (plantDepID > -1) {
				ws.setPlantDepartment(new PlantDepartment(plantDepID));
			}
		}
	}	
	
	@Override
	public ArrayList<Workstation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Workstation> al = null;
		
		try {
			String sqlStatement = getSqlStatementForGetCollection();
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The base statement is extended with "AND", so it must already end in a where
				// clause with trailing whitespace.
				sqlStatement += "AND " + sqlWhere;
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Variables are bound only when criteria produced a where clause; otherwise the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			// The fetch size is used only as the starting capacity; the list grows as rows are
			// read.
			al = new ArrayList<Workstation>(rs.getFetchSize());
			
			while (rs.next()) {
				al.add(extractWorkstationFromResultSet(rs));
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * Reads columns strictly by position. Every idx++ must match the select list of the collection
	 * statement, so inserting or reordering a column shifts every later read.
	 */
	private Workstation extractWorkstationFromResultSet (ResultSet rs) throws SQLException {
		int idx = 1;
		long id = rs.getLong(idx++);
		Workstation ws = new Workstation(id);
		ws.setCode(rs.getString(idx++));
		ws.setDescription(rs.getString(idx++));
		BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
		bu.setCode(rs.getString(idx++));
		bu.setDescription(rs.getString(idx++));
		ws.setBusinessUnit(bu);
		Plant plant = new Plant(rs.getLong(idx++));
		plant.setCode(rs.getString(idx++));
		plant.setName(rs.getString(idx++));
		ws.setPlant(plant);
		ws.setDateLastUsed(rs.getDate(idx++));
		ws.setDelNotePrintAndProcessing(rs.getInt(idx++));//delnoteprintandprocess
		ws.setDelNoteReqEmployeeNumber(rs.getBoolean(idx++));
		ws.setDelNoteHistoryConsult(rs.getInt(idx++));
		ws.setDelNoteAllowAddProducts(rs.getInt(idx++));
		ws.setDelNoteAllowDeliveryVariations(rs.getBoolean(idx++));
		ws.setDelNoteAddForCounting(rs.getBoolean(idx++));
		ws.setDelNoteAddFromDelStd(rs.getBoolean(idx++));
		ws.setAllowScanContainers(rs.getBoolean(idx++));
		ws.setDelNoteRecordWeight(rs.getBoolean(idx++));
		ws.setWeightChangePast(rs.getBoolean(idx++));
		ws.setWeightChangeDate(rs.getBoolean(idx++));
		ws.setWeightCreateInPastWeek(rs.getBoolean(idx++));
		ws.setWeightSoil(rs.getBoolean(idx++));
		ws.setWeightOnlyProcessing(rs.getBoolean(idx++));
		ws.setWeightRecEmployeeNo(rs.getBoolean(idx++));
		ws.setPrintSoilReceptionTicket(rs.getBoolean(idx++));
		ws.setAutoConfCustChange(rs.getBoolean(idx++));
		ws.setDefaultSoilWeighingType(rs.getInt(idx++));
		ws.setAutoConfCaptureWeight(rs.getBoolean(idx++));
		ws.setSoilCountMethod(rs.getInt(idx++));
		ws.setSystemUserID(rs.getLong(idx++));
		ws.setTimestamp(rs.getTimestamp(idx++));
		ws.setAutomaticAddPrefix(rs.getBoolean(idx++));
		ws.setStartClientMaximized(rs.getBoolean(idx++));
		ws.setConfirmClosingClient(rs.getBoolean(idx++));
		PlantDepartment pd = new PlantDepartment(rs.getLong(idx++));
		pd.setCode(rs.getString(idx++));
		pd.setDescription(rs.getString(idx++));
		ws.setPlantDepartment(pd);
		ws.setAddOutscans(rs.getInt(idx++));
		// The helper takes idx by value and does not advance it, so the position is stepped here.
		configureOutscanPoolItemsForWorkstation(rs, idx, ws);
		idx++;			
		ws.setPrintOrderForm(rs.getInt(idx++));
		ws.setAllowFreeOfChargeDeliv(rs.getBoolean(idx++));
		ws.setKeyboardScannerAttached(rs.getBoolean(idx++));
		ws.setMultiReadScannerAttached(rs.getBoolean(idx++));
		ws.setPrintContainerSticker(rs.getBoolean(idx++));
		ws.setDefaultDeptNo(rs.getLong(idx++));
		ws.setDefaultWeighingCategCode(rs.getString(idx++));
		ws.setCreateDelScanAtInscan(rs.getBoolean(idx++));
		ws.setPrintCrSticker(rs.getBoolean(idx++));
		SignalLightsSet sls = new SignalLightsSet(rs.getLong(idx++));
		sls.setCode(rs.getString(idx++));
		sls.setDescription(rs.getString(idx++));
		ws.setSignalLightsSet(sls);
		ReportServerCluster rsc = new ReportServerCluster(rs.getLong(idx++));
		rsc.setDescription(rs.getString(idx++));
		ws.setReportServerCluster(rsc);
		ws.setImageSize(rs.getInt(idx++));
		ws.setWebCamDeviceName(rs.getString(idx++));
		ws.setWebCamDriverName(rs.getString(idx++));
		
		ws.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.get(rs.getInt(idx++)));
		ws.setUnattendedUHFScanStation(rs.getBoolean(idx++));
		UHFConcentrator uc = new UHFConcentrator(rs.getLong(idx++));
		uc.setCode(rs.getString(idx++));
		uc.setDescription(rs.getString(idx++));
		// Both this and ttknt below go through setUnattendedScanTransactType, so the later value
		// is the one the workstation keeps.
		TransactionType tt = new TransactionType(rs.getLong(idx++));
		tt.setFactoryDescription(rs.getString(idx++));
		ws.setUnattendedScanTransactType(tt);
		ws.setShowAtUHFMonitor(rs.getBoolean(idx++));
		ProductionProcessBuffer ppb = new ProductionProcessBuffer(rs.getLong(idx++));
		ppb.setCode(rs.getString(idx++));
		ws.setProductionProcessBuffer(ppb);
		ws.setAutoCloseReportScr(rs.getBoolean(idx++));
		
		ws.setOperatingSystem(rs.getString(idx++));
		ws.setOsArchitecture(rs.getInt(idx++));
		ws.setMaxMemory(rs.getLong(idx++));
		
		TransactionType ttknt = new TransactionType(rs.getLong(idx++));
		ttknt.setFactoryDescription(rs.getString(idx++));
		ws.setUnattendedScanTransactType(ttknt);
		
		ws.setPrinterPerWorkstationName(rs.getString(idx++));
		
		// label printer code and description
		ws.setLabelPrinterCodeDesc(new DTOCode(-1, rs.getString(idx++), rs.getString(idx++)));
		
		ws.setTimezone(rs.getString(idx++));
		ws.setWorkstationExtraInfo(new WorkstationExtraInfo (ws.getID()));
		ws.getWorkstationExtraInfo().setAllowChangeGDNDelDate(rs.getInt(idx++));
		String machineDesc = rs.getString(idx++);
		
		// wasNull refers to the machine description column just read. A machine is attached only
		// when that column is not SQL NULL.
		if (!rs.wasNull()) {
			PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine();
			plantDepartmentMachine.setMachine(new Machine());
			plantDepartmentMachine.getMachine().setDescription(machineDesc);
			ws.getWorkstationExtraInfo().setPlantDepartmentMachine(plantDepartmentMachine);
		}
		ws.getWorkstationExtraInfo().setSystemUserID(rs.getLong(idx++));
		// This is the last column, so idx is not advanced.
		ws.getWorkstationExtraInfo().setTimestamp(rs.getTimestamp(idx));

		return ws;
	}
	
	// maps the stored N / Y / B flag onto 0 / 1 / 2
	private void configureOutscanPoolItemsForWorkstation(ResultSet rs, int idx, Workstation ws) throws SQLException {
		// Any value other than N, Y or B leaves the workstation's current setting unchanged.
		String outscanPoolItems = rs.getString(idx);
		switch (outscanPoolItems) {
		case "N": {
			ws.setOutscanPoolItems(0);
			break;
		}
		case "Y": {
			ws.setOutscanPoolItems(1);
			break;
		}
		case "B": {
			ws.setOutscanPoolItems(2);
			break;
		}
		default:
			break;
		}
	}
	
}
