/*
 * Reads and writes workstation configuration rows in the WORKSTATION table and several related
 * tables over the JDBC connection of the current Transaction. The constructor fills the CREATE,
 * STORE, LOAD and REMOVE templates inherited from PersistenceDelegate, and create, store and
 * loadInfo bind or read those templates' placeholders strictly by position, so each template and
 * its method must change together. On insert, the before hook fills in a default timezone and
 * plant department. The after hooks then write child collections, the HF reader configuration, the
 * out-cl batch and the extra-info row, which loadDetails reads back before fillDummyFields derives
 * printer summary texts. The other public methods are separate queries and updates; most pass any
 * exception to ExceptionHandlerServer and return an empty, zero, false or null default if that
 * call returns.
 */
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
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.WorkstationOutClBatch;
import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.peripheralagent.RemotePeripheralAgentUse;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSResourceBundle;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.DTOOrLabelsPerWorkstation;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.bl.session.ServerSessionMgr;
import java.sql.SQLTimeoutException;
import obvatia.bl.POCodeDescription;
import obvatia.bl.pwb.WorkstationBoxPosition;
import java.util.HashMap;
import java.util.Map;
import obvatia.dto.inwatec.DTOInwatecValidationInfo;
import obvatia.dto.pa.PAPrinterDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import java.util.Set;
import java.util.stream.Collectors;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.Printer;
import obvatia.dto.WorkstationDTO;
import obvatia.dto.msl.reponse.MSLPrintingInfoResponseDTO;
import obvatia.rest.dtos.WorkstationResponseDTO;

/**
 * Registered as a Spring repository bean. Most workstation flags are stored as 'Y'/'N' text, but
 * copydelnote, confirmmultireadscans and autoPrintCntSticker are written as 1/0 integers, so any
 * new reader or writer of a flag column must use the encoding that create and store already use
 * for it.
 */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {

	private static final String MULTIPLE = "multiple";
	
	private static final String LOAD_COUNT_INFO = 
			"select COUNTDATE, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CURRENTBATCHWEIGHT\n" +
			"  from WORKSTATION\n" +
			" where WORKSTATION_ID = ?";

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
		// DAYTOTAL and BATCHTOTAL are the 30th and 31st columns and receive literal zeros. The
		// first getParams(29) placeholders therefore cover workstation_id through timestamp, and
		// the next 78 start at addoutscans. create binds exactly 29 + 78 = 107 values in this
		// column order, so adding a column means extending this list, the 78, and create at the
		// same position.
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
		// Binds every configurable column and puts the ID last. COUNTDATE, DAYTOTAL, BATCHTOTAL
		// and the client columns operatingsystem, osarchitecture and maxmemory are not in the
		// list, so saving a workstation keeps the counters written by updateCountInfo and the
		// values written by storeClientInfoWorkstation.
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

		// Column 1 is workstation_id and loadInfo skips it, reading from column 2 onward. The
		// order here is ipaddress, portnumber, putUpDocuments, which differs from STORE, and
		// loadInfo follows this order. The columns operatingsystem, osarchitecture and maxmemory
		// are read here although CREATE and STORE never write them.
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

	/**
	 * Collaborating delegates that must be set before use: pdPlantDepartment is needed by
	 * actionsBeforeCreatePO, pdHFReaderConfiguration by the after-store hook and loadDetails,
	 * pdWorkstationOutClBatch by the after-store hook and loadInfo, pdWorkstationSpecialScans by
	 * getWorkstationForSpecialScan, and pdRemotePeripheralAgentUse by loadDetails.
	 */
	private PDPlantDepartment pdPlantDepartment;
	private PDWorkstationSpecialScans pdWorkstationSpecialScans;
	private PDHFReaderConfiguration pdHFReaderConfiguration;
	private PDWorkstationOutClBatch pdWorkstationOutClBatch;
	private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
	
	/**
	 * systemSettingsAndModulesMgr supplies the per-plant UHFMONITORGRAPHTIMEWINDOW setting for the
	 * UHF monitor queries. restAppServerCache supplies the cached business units used by
	 * loadWorkstations.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private RestAppServerCache restAppServerCache;
	
	@Override
	protected void actionsAfterStorePO(Workstation obj) throws ServerArchipelException {
		// Runs after the WORKSTATION row has been written, so ws.getID() is the persisted key for
		// every dependent row saved below.
		Workstation ws = obj;
		
		// Each child collection is passed to genericStoreAll together with the parent ID, so the
		// child rows are linked to this workstation even when the list objects do not carry it
		// themselves.
		genericStoreAll(ws.getID(), ws.getComportConfigurations());
		genericStoreAll(ws.getID(), ws.getFormPrintConfigurations());
		genericStoreAll(ws.getID(), ws.getWorkstationUHFReaders());
		genericStoreAll(ws.getID(), ws.getWorkstationLabelPrinters());
		genericStoreAll(ws.getID(), ws.getPrinterPerWorkstation());
		genericStoreAll(ws.getID(), ws.getWorkstationSpecialScans());
		genericStoreAll(ws.getID(), ws.getRemotePeripheralAgentUseList());
		
		// The HF reader configuration is optional. A positive ID means it already exists and is
		// updated through pdHFReaderConfiguration; any other ID means it is inserted.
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
			// The back-reference is replaced with an ID-only Workstation so the batch row points
			// at this workstation, including right after create, when the ID has only just been
			// assigned.
			ws.getWorkstationOutClBatch().setWorkstation(new Workstation(ws.getID())); 
			// Whether to update or insert is decided by asking the database for an existing batch
			// row for this workstation, not by the child's own ID.
			if (pdWorkstationOutClBatch.existsWorkstationOutClBatchForWorkstation(ws.getID())) {
				genericStore(ws.getWorkstationOutClBatch());
			}
			else {
				genericCreate (ws.getWorkstationOutClBatch());
			}
		}
		
		// The extra-info object is dereferenced without a null check, so every Workstation that
		// reaches this hook must carry one; loadInfo always sets one.
		if (ws.getWorkstationExtraInfo().getID() > 0) {
			genericStore(ws.getWorkstationExtraInfo());
		}
		else {
			// The extra-info row shares the workstation's key. An unsaved one receives the parent
			// ID before insert, so after creating workstation 57, its extra-info row is also
			// inserted with ID 57.
			ws.getWorkstationExtraInfo().setID(ws.getID());
			this.genericCreate(ws.getWorkstationExtraInfo());
		}
	}
	
	@Override
	protected void actionsAfterCreatePO(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;

		// A newly created workstation has its children written exactly as on update; create has
		// already set the new ID on the object before this hook runs.
		actionsAfterStorePO(ws);
	}
	
	@Override
	protected void actionsBeforeCreatePO(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;

		// A missing timezone is copied from the plant after the plant's info has been loaded.
		// ws.getPlant() must therefore be non-null and hold a valid ID.
		if (ws.getTimezone() == null) {
			genericLoadInfo(ws.getPlant());
			ws.setTimezone(ws.getPlant().getTimezone());			
		}
		if (ws.getPlantDepartment() == null) {
			// get default plant department
			long plantDepID = pdPlantDepartment.getPlantDepartmentForWorstation(ws.getPlant().getID());
			if (plantDepID > -1) {
				ws.setPlantDepartment(new PlantDepartment(plantDepID));
			}
		}
	}	
	
	@Override
	public ArrayList<Workstation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The connection belongs to the current Transaction; only the statement and result set are
		// closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Workstation> al = null;
		
		try {
			// The base query ends in "where 1 = 1", so any criteria clause can be appended with a
			// plain AND.
			String sqlStatement = getSqlStatementForGetCollection();
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += "AND " + sqlWhere;
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Variables are bound only when getSQLWhere produced a clause; without one, the base
			// query has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			// The fetch size only sets the list's starting capacity and does not limit the rows
			// read.
			al = new ArrayList<Workstation>(rs.getFetchSize());
			
			while (rs.next()) {
				// Each row is mapped by extractWorkstationFromResultSet, whose column order must
				// follow getSqlStatementForGetCollection exactly.
				al.add(extractWorkstationFromResultSet(rs));
			}
		}
		catch (SQLException e) {
			// If the handler returns instead of throwing, al is null when the failure came before
			// the list was created, or partly filled when it came during iteration.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	private Workstation extractWorkstationFromResultSet (ResultSet rs) throws SQLException {
		// Reads one row of the collection query strictly by position and fills only list-level
		// fields. Related objects are shells holding an ID plus code or description, and a NULL
		// foreign key becomes ID 0 because getLong returns 0 for SQL NULL.
		int idx = 1;
		long id = rs.getLong(idx++);
		Workstation ws = new Workstation(id);
		ws.setCode(rs.getString(idx++));
		ws.setDescription(rs.getString(idx++));
		// Business unit ID, code and description come from the left-joined BUSINESSUNIT, so a
		// missing unit yields a shell with ID 0 and null texts.
		BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
		bu.setCode(rs.getString(idx++));
		bu.setDescription(rs.getString(idx++));
		ws.setBusinessUnit(bu);
		Plant plant = new Plant(rs.getLong(idx++));
		plant.setCode(rs.getString(idx++));
		plant.setName(rs.getString(idx++));
		ws.setPlant(plant);
		ws.setDateLastUsed(rs.getDate(idx++));
		// The delivery-note columns follow the collection query's order, which is not the order
		// used by CREATE or LOAD.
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
		// The department shell is always created here. loadInfo, by contrast, leaves the
		// department null when the column is NULL.
		PlantDepartment pd = new PlantDepartment(rs.getLong(idx++));
		pd.setCode(rs.getString(idx++));
		pd.setDescription(rs.getString(idx++));
		ws.setPlantDepartment(pd);
		ws.setAddOutscans(rs.getInt(idx++));
		// The helper reads the column at idx without advancing it, so the index is incremented
		// right after the call to stay aligned.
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
		// The signal lights set and report server cluster are built even when their foreign keys
		// are NULL, giving shells with ID 0.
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
		
		// The printer summary column holds '' when the workstation has no PRINTERPERWORKSTATION
		// rows, the single printer name when it has one, and 'multiple' when it has more.
		ws.setPrinterPerWorkstationName(rs.getString(idx++));
		
		// label printer code and description
		ws.setLabelPrinterCodeDesc(new DTOCode(-1, rs.getString(idx++), rs.getString(idx++)));
		
		ws.setTimezone(rs.getString(idx++));
		// A fresh extra-info object keyed by the workstation ID receives the WORKSTATIONEXTRAINFO
		// columns of the left join.
		ws.setWorkstationExtraInfo(new WorkstationExtraInfo (ws.getID()));
		ws.getWorkstationExtraInfo().setAllowChangeGDNDelDate(rs.getInt(idx++));
		String machineDesc = rs.getString(idx++);
		
		// wasNull refers to the machine description read just above; it is NULL when no machine is
		// linked, and then no PlantDepartmentMachine is attached.
		if (!rs.wasNull()) {
			PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine();
			plantDepartmentMachine.setMachine(new Machine());
			plantDepartmentMachine.getMachine().setDescription(machineDesc);
			ws.getWorkstationExtraInfo().setPlantDepartmentMachine(plantDepartmentMachine);
		}
		ws.getWorkstationExtraInfo().setSystemUserID(rs.getLong(idx++));
		// The last column is read with idx as it stands, with no further increment.
		ws.getWorkstationExtraInfo().setTimestamp(rs.getTimestamp(idx));

		return ws;
	}
	
	// maps the stored N / Y / B flag onto 0 / 1 / 2
	private void configureOutscanPoolItemsForWorkstation(ResultSet rs, int idx, Workstation ws) throws SQLException {
		// Reads the outscan pool flag at the given position without moving the caller's index.
		// Matching is exact and case-sensitive, unlike loadInfo, which upper-cases first, and any
		// other letter leaves the workstation's current value. The column must not be NULL,
		// because a switch on a null String throws NullPointerException.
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
    
        private String getSqlStatementForGetCollection() {
		// The column order is the contract with extractWorkstationFromResultSet. Every related
		// table is left-outer-joined, so a workstation with missing references still appears. The
		// three correlated subqueries summarise printers: a count of 0 gives '', 1 gives the
		// single printer name or label printer code or description, and more gives 'multiple',
		// matching the rule in fillDummyFields.
		String sql = "select A.WORKSTATION_ID,\n"
				+ "       A.CODE,\n"
				+ "       A.DESCRIPTION,\n"
				+ "       A.BUSINESSUNIT_ID,\n"
				+ "       BU.CODE,\n"
				+ "       BU.DESCRIPTION,\n"
				+ "       A.PLANT_ID,\n"
				+ "       P.CODE,\n"
				+ "       P.NAME,\n"
				+ "       A.DATELASTUSED,\n"
				+ "       A.DELNOTEPRINTANDPROCESS,\n"
				+ "       A.DELNOTERECEMPLOYEENO,\n"
				+ "       A.DELNOTEHISTORYCONSULT,\n"
				+ "       A.DELNOTEALLOWADDPRODUCTS,\n"
				+ "       A.DELNOTEALLOWDELVARIATIONS,\n"
				+ "       A.DELNOTEADDFORCOUNTING,\n"
				+ "       A.DELNOTEADDFROMDELSTD,\n"
				+ "       A.ALLOWSCANCONTAINERS,\n"
				+ "       A.DELNOTERECORDWEIGHT,\n"
				+ "       A.WEIGHCHANGEPAST,\n"
				+ "       A.WEIGHCHANGEDATE,\n"
				+ "       A.WEIGHCREATEINPASTWEEK,\n"
				+ "       A.WEIGHSOIL,\n"
				+ "       A.WEIGHONLYPROCESSING,\n"
				+ "       A.WEIGHRECEMPLOYEENO,\n"
				+ "       A.PRINTSOILRECEPTIONTICKET,\n"
				+ "       A.AUTOCONFCUSTCHANGE,\n"
				+ "       A.DEFAULTSOILWEIGHINGTYPE,\n"
				+ "       A.AUTOCONFCAPTUREWEIGHT,\n"
				+ "       A.SOILCOUNTMETHOD,\n"
				+ "       A.SYSTEMUSER_ID,\n"
				+ "       A.TIMESTAMP,\n"
				+ "       A.AUTOMATICADDPREFIX,\n"
				+ "       A.STARTCLIENTMAXIMIZED,\n"
				+ "       A.CONFIRMCLOSINGCLIENT,\n"
				+ "       A.PLANTDEPARTMENT_ID,\n"
				+ "       PD.CODE,\n"
				+ "       PD.DESCRIPTION,\n"
				+ "       A.ADDOUTSCANS,\n"
				+ "       A.OUTSCANPOOLITEMS,\n"
				+ "       A.PRINTORDERFORM,\n"
				+ "       A.ALLOWFREEOFCHARGEDELIVERY,\n"
				+ "       A.KEYBOARDSCANNERATTACHED,\n"
				+ "       A.MULTIREADSCANNERATTACHED,\n"
				+ "       A.PRINTCONTAINERSTICKER,\n"
				+ "       A.DEFAULTDEPTNO,\n"
				+ "       A.DEFAULTWEIGHINGCATEGCODE,\n"
				+ "       A.CREATEDELSCANATINSCAN,\n"
				+ "       A.PRINTCRSTICKER,\n"
				+ "       A.SIGNALLIGHTSSET_ID,\n"
				+ "       SLS.CODE,\n"
				+ "       SLS.DESCRIPTION,\n"
				+ "       A.SPECIFICREPORTSERVERCLUSTER_ID,\n"
				+ "       RSC.DESCRIPTION,\n"
				+ "       A.IMAGESIZE,\n"
				+ "       A.WEBCAMDEVICENAME,\n"
				+ "       A.WEBCAMDRIVERNAME,\n"
				+ "       A.PREFERENCEOPENLASTUSED,\n"
				+ "       A.UNATTENDEDUHFSCANSTATION,\n"
				+ "       A.UHFCONCENTRATOR_ID,\n"
				+ "       UC.CODE,\n"
				+ "       UC.DESCRIPTION,\n"
				+ "       A.UNATTENDEDSCANTRANSACTTYPE_ID,\n"
				+ "       TT.FACTORYDESCRIPTION,\n"
				+ "       A.SHOWATUHFMONITOR,\n"
				+ "       A.PRODUCTIONPROCESSBUFFER_ID,\n"
				+ "       PPB.CODE,\n"
				+ "       A.AUTOCLOSEREPORTSCR,\n"
				+ "       A.OPERATINGSYSTEM,\n"
				+ "       A.OSARCHITECTURE,\n"
				+ "       A.MAXMEMORY,\n"
				+ "       A.UNATTENDEDKNTSCANTRANSTYPE_ID,\n"
				+ "       TTKNT.FACTORYDESCRIPTION,\n"
				+ "       (select case (select count(*)\n" + "                   from PRINTERPERWORKSTATION PPW\n"
				+ "                  where PPW.WORKSTATION_ID = A.WORKSTATION_ID)\n" + "                 when 0 then\n"
				+ "                  ''\n" + "                 when 1 then\n"
				+ "                  (select PPW.PRINTERNAME\n"
				+ "                     from PRINTERPERWORKSTATION PPW\n"
				+ "                    where PPW.WORKSTATION_ID = A.WORKSTATION_ID)\n" + "                 else\n"
				+ "                  'multiple'\n" + "               end\n" + "          from DUAL)," + "\n"
				+ "       (select case (select count(*)\n" + "                   from WORKSTATIONPRINTER WP\n"
				+ "                  where WP.WORKSTATION_ID = A.WORKSTATION_ID)\n" + "                 when 0 then\n"
				+ "                  ''\n" + "                 when 1 then\n"
				+ "                  (select LP.CODE\n"
				+ "                     from LABELPRINTER LP\n"
				+ "                    where LP.LABELPRINTER_ID =\n"
				+ "                          (select WP2.LABELPRINTER_ID\n"
				+ "                             from WORKSTATIONPRINTER WP2\n"
				+ "                            where WP2.WORKSTATION_ID = A.WORKSTATION_ID))\n"
				+ "                 else\n" + "                  'multiple'\n" + "               end\n"
				+ "          from DUAL)," + "\n" + "       (select case (select count(*)\n"
				+ "                   from WORKSTATIONPRINTER WP\n"
				+ "                  where WP.WORKSTATION_ID = A.WORKSTATION_ID)\n" + "                 when 0 then\n"
				+ "                  ''\n" + "                 when 1 then\n"
				+ "                  (select LP.DESCRIPTION\n"
				+ "                     from LABELPRINTER LP\n"
				+ "                    where LP.LABELPRINTER_ID =\n"
				+ "                          (select WP2.LABELPRINTER_ID\n"
				+ "                             from WORKSTATIONPRINTER WP2\n"
				+ "                            where WP2.WORKSTATION_ID = A.WORKSTATION_ID))\n"
				+ "                 else\n" + "                  'multiple'\n" + "               end\n"
				+ "          from DUAL), \n" + "       A.TIMEZONE, \n"
				+ "       WEI.ALLOWCHANGEGDNDELDATE, \n" + "       (select M.DESCRIPTION\r\n"
				+ "          from MACHINE M\r\n" + "          join PLANTDEPARTMENTMACHINE PDM\r\n"
				+ "            on M.MACHINE_ID = PDM.MACHINE_ID\r\n"
				+ "         where WEI.PLANTDEPARTMENTMACHINE_ID = PDM.PLANTDEPARTMENTMACHINE_ID),"
				+ "       WEI.SYSTEMUSER_ID, \n" + "       WEI.TIMESTAMP \n" + "  from WORKSTATION A\n"
				+ "  left outer join BUSINESSUNIT BU\n" + "    on BU.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID\n"
				+ "  left outer join PLANT P\n" + "    on A.PLANT_ID = P.PLANT_ID\n"
				+ "  left outer join PLANTDEPARTMENT PD\n"
				+ "    on A.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n"
				+ "  left outer join SIGNALLIGHTSSET SLS\n"
				+ "    on A.SIGNALLIGHTSSET_ID = SLS.SIGNALLIGHTSSET_ID\n"
				+ "  left outer join REPORTSERVERCLUSTER RSC\n"
				+ "    on A.SPECIFICREPORTSERVERCLUSTER_ID = RSC.REPORTSERVERCLUSTER_ID\n"
				+ "  left outer join UHFCONCENTRATOR UC\n" + "    on A.UHFCONCENTRATOR_ID = UC.UHFCONCENTRATOR_ID\n"
				+ "  left outer join TRANSACTIONTYPE TT\n"
				+ "    on A.UNATTENDEDSCANTRANSACTTYPE_ID = TT.TRANSACTIONTYPE_ID\n"
				+ "  left outer join PRODUCTIONPROCESSBUFFER PPB\n"
				+ "    on A.PRODUCTIONPROCESSBUFFER_ID = PPB.PRODUCTIONPROCESSBUFFER_ID\n"
				+ "  left outer join TRANSACTIONTYPE TTKNT\n"
				+ "    on A.UNATTENDEDKNTSCANTRANSTYPE_ID = TTKNT.TRANSACTIONTYPE_ID\n"
				+ "  left outer join WORKSTATIONEXTRAINFO WEI \n"
				+ "    on WEI.WORKSTATION_ID = A.WORKSTATION_ID \n" + " where 1 = 1\n";

		return sql;
	}
    
    @Override
    public long create(PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {
        // Called with the statement prepared from CREATE; the order of the set calls below must
        // match that column list.
        Workstation ws = obj;
        long id = 0;


        // The key comes from the table's next-ID source and is stored on the object at once, so
        // the after-create hook and the caller both see it.
        id = getTableNextID(Transaction.getConnection(), ("WORKSTATION"));
        int idx = 1;
        stmt.setLong(idx++, id);
        obj.setID(id);

        // Plant and business unit are dereferenced without checks, so both must be set before
        // insert.
        stmt.setLong(idx++, ws.getPlant().getID());
        stmt.setString(idx++,  ws.getCode());
        stmt.setString(idx++,  ws.getDescription());
        // Boolean settings are stored as 'Y' or 'N' text; only the few columns noted at class
        // level use 1/0.
        stmt.setString(idx++,  ws.isDelNoteReqEmployeeNumber()?"Y":"N");
        stmt.setLong(idx++,  ws.getBusinessUnit().getID());
        stmt.setInt(idx++,  ws.getDelNoteHistoryConsult());
        stmt.setString(idx++,  ws.isDelNoteAllowAllProducts()?"Y":"N");
        stmt.setString(idx++,  ws.isDelNoteAddForCounting()?"Y":"N");
        stmt.setString(idx++,  ws.isDelNoteAddFromDelStd()?"Y":"N");
        stmt.setDate(idx++,  ws.getDateLastUsed());
        stmt.setString(idx++,  ws.isDelNoteRecordWeight()?"Y":"N");
        stmt.setString(idx++,  ws.isWeightChangePast()?"Y":"N");
        stmt.setString(idx++,  ws.isWeightChangeDate()?"Y":"N");
        stmt.setString(idx++,  ws.isWeightCreateInPastWeek()?"Y":"N");
        stmt.setString(idx++,  ws.isWeightRecEmployeeNo()?"Y":"N");
        stmt.setString(idx++,  ws.isWeightSoil()?"Y":"N");
        stmt.setString(idx++,  ws.isWeightOnlyProcessing()?"Y":"N");
        stmt.setString(idx++,  ws.isPrintSoilReceptionTicket()?"Y":"N");
        stmt.setString(idx++,  ws.isAutoConfCustChange()?"Y":"N");
        stmt.setInt(idx++,  ws.getDefaultSoilWeighingType());
        stmt.setString(idx++,  ws.isAutoConfCaptureWeight()?"Y":"N");
        stmt.setInt(idx++,  ws.getSoilCountMethod());
        // A missing department is written as SQL NULL. actionsBeforeCreatePO has normally already
        // filled in the plant's default.
        if(ws.getPlantDepartment() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++,  ws.getPlantDepartment().getID());
        stmt.setString(idx++,  ws.isAutomaticAddPrefix()?"Y":"N");
        stmt.setString(idx++,  ws.isTouchScreenConnected()?"Y":"N");
        stmt.setString(idx++,  ws.isStartClientMaximized()?"Y":"N");
        // Audit columns: the acting user passed in and the server's current local time.
        stmt.setLong(idx++,  sysUserID);
        stmt.setTimestamp(idx++,  Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(idx++,  ws.getAddOutscans());
        
        // Only options 0, 1 and 2 bind a value ('N', 'Y' or 'B'). idx is advanced after the
        // switch, so later placeholders keep their positions whatever the option.
        int wsOutscanPoolItems = ws.getOutscanPoolItems();
        switch(wsOutscanPoolItems){
            case 0: stmt.setString(idx, "N"); break;
            case 1: stmt.setString(idx, "Y"); break;
            case 2: stmt.setString(idx, "B"); break;
        }
        ++idx;
        
        
        stmt.setString(idx++,  ws.isConfirmClosingClient()?"Y":"N");
        stmt.setInt(idx++,  ws.getPrintOrderForm());
        stmt.setString(idx++,  ws.isAllowScanContainers()?"Y":"N");
        stmt.setString(idx++,  ws.isAllowFreeOfChargeDeliv()?"Y":"N");
        stmt.setString(idx++,  ws.isKeyboardScannerAttached()?"Y":"N");
        stmt.setString(idx++,  ws.isPrintContainerSticker()?"Y":"N");
        stmt.setString(idx++,  ws.isMultiReadScannerAttached()?"Y":"N");      
        stmt.setString(idx++,  ws.isCreateDelScanAtInscan()?"Y":"N");        
        // The current batch number and weight are written from the object, while DAYTOTAL and
        // BATCHTOTAL were set to literal zeros in the SQL itself.
        stmt.setString(idx++,  ws.getCurrentBatchNo());
        stmt.setDouble(idx++,  ws.getCurrentBatchWeight());
        stmt.setString(idx++,  ws.getTimezone());
        stmt.setInt(idx++,  ws.getDelNotePrintAndProcessing());
        stmt.setLong(idx++,  ws.getDefaultDeptNo());
        stmt.setString(idx++,  ws.getDefaultWeighingCategCode());
        stmt.setString(idx++,  ws.isPrintCrSticker()?"Y":"N");
        stmt.setString(idx++,  ws.getFinalizingPackingNotes()?"Y":"N");
        if(ws.getStockRoom() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, ws.getStockRoom().getID());
        stmt.setString(idx++,  ws.isDelNoteAllowDeliveryVariations()?"Y":"N");
        stmt.setInt(idx++,  ws.getPutUpDocuments());
        stmt.setString(idx++,  ws.getIPAddress());
        stmt.setInt(idx++,  ws.getPortNumber());
        stmt.setLong(idx++,  ws.getOutscanORPacks() );
        // copydelnote is written as 1 or 0, and loadInfo reads it back by comparing with 1.
        stmt.setInt(idx++, ws.isAllowCopyDeliveryNote() ? 1 : 0);
        stmt.setInt(idx++,  ws.getDelNoteAllPlantDepartments() );
        
        // Each optional reference is written as its ID, or as a NUMERIC NULL when it is absent;
        // the same pattern repeats for every reference below.
        if(ws.getSignalLightsSet() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, ws.getSignalLightsSet().getID());
        
        
        if(ws.getReportServerCluster() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, ws.getReportServerCluster().getID());
        
        // confirmmultireadscans also uses 1/0 rather than 'Y'/'N'.
        stmt.setInt(idx++, ws.isConfirmMultiReadScans() ? 1 : 0);
        
        stmt.setLong(idx++, ws.getTagValidationInterval());
        stmt.setLong(idx++, ws.getTagValidationMaxBatchSize());
        stmt.setLong(idx++, ws.getMinimumTimeStableTagCount());
        
        stmt.setInt(idx++, ws.getMultiReadOperationMode());
   
        
        if(ws.getLastUsedSpecialScan() != null ) {
            stmt.setLong(idx++, ws.getLastUsedSpecialScan().getID() );
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        
        stmt.setInt(idx++, ws.getSpecialScanStartup() );
        
        stmt.setInt(idx++, ws.getDigitalOutputPortNumber() );
        stmt.setInt(idx++, ws.getDigitalOutputCardNumber() );
        stmt.setInt(idx++, ws.getDigitalOutputChannelNumber() );

        stmt.setInt(idx++, ws.getSocketProtocol() );
        stmt.setInt(idx++, ws.getGarmentBatchScan() );
        // closeBatch and allowCreateBatch are single bytes, and loadInfo reads them with getByte.
        stmt.setByte(idx++, ws.getCloseBatch() );
        stmt.setByte(idx++, ws.getAllowCreateBatch() );        
                
        stmt.setInt(idx++, ws.getPrintSortList() );
        stmt.setInt(idx++, ws.getPrintClientDeliveryNote() );
        
        stmt.setInt(idx++, ws.getPrintCompiledDelList());
        stmt.setInt(idx++, ws.getPrintCustomerSticker());
                
        stmt.setString(idx++,  ws.isDelProductFromCPL()?"Y":"N");
        
        stmt.setString(idx++,  ws.isDelCirculatingInventories() ? "Y" : "N");
        
        stmt.setInt(idx++, ws.getUhfClearScreenDelayTime());

        stmt.setInt(idx++, ws.getImageSize());
        stmt.setString(idx++, ws.getWebCamDriverName());
        stmt.setString(idx++, ws.getWebCamDeviceName());
        // The enum value must be non-null. Its option number is stored, and loadInfo maps it back
        // through PreferenceReopenLastUsedEnum.get.
        stmt.setInt(idx++, ws.getPreferenceOpenLastUsed().getOptionNumber());
        
        stmt.setString(idx++, ws.isUnattendedUHFScanStation() ? "Y" : "N");
        stmt.setString(idx++, ws.isShowAtUHFMonitor() ? "Y" : "N");
        if(ws.getUhfConcentrator() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setLong(idx++, ws.getUhfConcentrator().getID());
        }
               
        if(ws.getUnattendedScanTransactType() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setLong(idx++, ws.getUnattendedScanTransactType().getID());
        }
        if(ws.getUnattendedScanTransactTypeKnt() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setLong(idx++, ws.getUnattendedScanTransactTypeKnt().getID());
        }
        if(ws.getProductionProcessBuffer() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setLong(idx++, ws.getProductionProcessBuffer().getID());
        }
        
        stmt.setString(idx++, ws.getRsSortingIPAddress()); 
        // The sorting port, rack and error box numbers are nullable wrappers, written as NULL when
        // unset.
        if(ws.getRsSortingPortNumber() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setInt(idx++, ws.getRsSortingPortNumber());
        }
        if(ws.getRsSortingRackNumber() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setInt(idx++, ws.getRsSortingRackNumber());
        }   
        
        if(ws.getRsSortingErrorBoxNumber() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        }else{
            stmt.setInt(idx++, ws.getRsSortingErrorBoxNumber());
        }   
        
        stmt.setString(idx++,  ws.isAutoCloseReportScr()?"Y":"N");
        stmt.setInt(idx++,  ws.getDelNoteAllowAddProducts());
        stmt.setString(idx++,  ws.getPlcIPAddress() );

        stmt.setInt(idx++,  ws.getPlcPortNumber());
        
        stmt.setString(idx++, ws.isHideMPDNCancelButton() ? "Y" : "N");
        stmt.setString(idx++, ws.isHideMPDNEmailButton() ? "Y" : "N");
        stmt.setString(idx++, ws.isHideMPDNAssignlButton() ? "Y" : "N");
        
        if(ws.getLocalPrintServer() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, ws.getLocalPrintServer().getID());
        }
        // autoPrintCntSticker is written as 1 or 0.
        stmt.setInt(idx++, ws.isAutoPrintCntSticker() ? 1 : 0);  
        
        stmt.setString(idx++, ws.isPrintStrapLabel() ? "Y" : "N"); 
        stmt.setString(idx++, ws.isPrintParkNote() ? "Y" : "N");
        
        stmt.setInt(idx++, ws.getContainerStickerPrintMoment());
        stmt.setInt(idx++, ws.getContainerScanMoment());
        stmt.setInt(idx++, ws.getWeightCaptureMoment());
        
        // The peripheral agent is the last value in the column list.
        if(ws.getPeripheralAgent() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, ws.getPeripheralAgent().getID());    
        }       
        
        stmt.execute();
        // The new key is returned, as already stored on ws.
        return ws.getID();
    }

    @Override
    public void store(PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {
        Workstation ws = obj;

        // Binds in STORE's order: every column except the key, then the key as the last
        // placeholder.
        int index = 1;

        stmt.setLong(index++, ws.getPlant().getID());
        stmt.setString(index++, ws.getCode());
        stmt.setString(index++, ws.getDescription());
        stmt.setString(index++, (ws.isDelNoteReqEmployeeNumber() ? "Y" : "N"));
        stmt.setLong(index++, ws.getBusinessUnit().getID());
        stmt.setInt(index++, ws.getDelNoteHistoryConsult());
        stmt.setString(index++, (ws.isDelNoteAllowAllProducts() ? "Y" : "N"));
        stmt.setString(index++, (ws.isDelNoteAddForCounting() ? "Y" : "N"));
        stmt.setString(index++, (ws.isDelNoteAddFromDelStd() ? "Y" : "N"));
        stmt.setDate(index++, ws.getDateLastUsed());
        stmt.setString(index++, (ws.isDelNoteRecordWeight() ? "Y" : "N"));
        stmt.setString(index++, (ws.isWeightChangePast() ? "Y" : "N"));
        stmt.setString(index++, (ws.isWeightChangeDate() ? "Y" : "N"));
        stmt.setString(index++, (ws.isWeightCreateInPastWeek() ? "Y" : "N"));
        stmt.setString(index++, (ws.isWeightRecEmployeeNo() ? "Y" : "N"));
        stmt.setString(index++, (ws.isWeightSoil() ? "Y" : "N"));
        stmt.setString(index++, (ws.isWeightOnlyProcessing() ? "Y" : "N"));
        stmt.setString(index++, (ws.isPrintSoilReceptionTicket() ? "Y" : "N"));
        stmt.setString(index++, (ws.isAutoConfCustChange() ? "Y" : "N"));
        stmt.setInt(index++, ws.getDefaultSoilWeighingType());
        stmt.setString(index++, (ws.isAutoConfCaptureWeight() ? "Y" : "N"));
        stmt.setInt(index++, ws.getSoilCountMethod());

        if (ws.getPlantDepartment() != null) {
            stmt.setLong(index++, ws.getPlantDepartment().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        stmt.setString(index++, (ws.isAutomaticAddPrefix() ? "Y" : "N"));
        stmt.setString(index++, (ws.isTouchScreenConnected() ? "Y" : "N"));
        stmt.setString(index++, (ws.isStartClientMaximized() ? "Y" : "N"));
        // Every save stamps the acting user and the current time, whatever else changed.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setInt(index++, ws.getAddOutscans());

        // Outscan pool items option is stored as a single-letter code
        switch (ws.getOutscanPoolItems()) {
            case 0:
                stmt.setString(index, "N");
                break;
            case 1:
                stmt.setString(index, "Y");
                break;
            case 2:
                stmt.setString(index, "B");
                break;
            default:
                break;
        }
        // Advanced outside the switch, so an option other than 0, 1 or 2 leaves its placeholder
        // unbound while later ones stay aligned.
        index++;

        stmt.setString(index++, (ws.isConfirmClosingClient() ? "Y" : "N"));
        stmt.setInt(index++, ws.getPrintOrderForm());
        stmt.setString(index++, (ws.isAllowScanContainers() ? "Y" : "N"));
        stmt.setString(index++, (ws.isAllowFreeOfChargeDeliv() ? "Y" : "N"));
        stmt.setString(index++, (ws.isKeyboardScannerAttached() ? "Y" : "N"));
        stmt.setString(index++, (ws.isPrintContainerSticker() ? "Y" : "N"));
        stmt.setString(index++, (ws.isMultiReadScannerAttached() ? "Y" : "N"));
        stmt.setString(index++, (ws.isCreateDelScanAtInscan() ? "Y" : "N"));
        stmt.setString(index++, ws.getCurrentBatchNo());
        stmt.setDouble(index++, ws.getCurrentBatchWeight());
        stmt.setString(index++, ws.getTimezone());
        stmt.setInt(index++, ws.getDelNotePrintAndProcessing());
        stmt.setLong(index++, ws.getDefaultDeptNo());
        stmt.setString(index++, ws.getDefaultWeighingCategCode());
        stmt.setString(index++, (ws.isPrintCrSticker() ? "Y" : "N"));
        stmt.setString(index++, (ws.getFinalizingPackingNotes() ? "Y" : "N"));

        if (ws.getStockRoom() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getStockRoom().getID());
        }

        stmt.setString(index++, (ws.isDelNoteAllowDeliveryVariations() ? "Y" : "N"));
        // STORE lists putUpDocuments before ipaddress and portnumber, unlike LOAD, which lists
        // them after.
        stmt.setInt(index++, ws.getPutUpDocuments());
        stmt.setString(index++, ws.getIPAddress());
        stmt.setInt(index++, ws.getPortNumber());
        stmt.setInt(index++, ws.getOutscanORPacks());
        stmt.setInt(index++, (ws.isAllowCopyDeliveryNote() ? 1 : 0));
        stmt.setInt(index++, ws.getDelNoteAllPlantDepartments());

        if (ws.getSignalLightsSet() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getSignalLightsSet().getID());
        }

        if (ws.getReportServerCluster() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getReportServerCluster().getID());
        }

        stmt.setInt(index++, (ws.isConfirmMultiReadScans() ? 1 : 0));
        stmt.setLong(index++, ws.getTagValidationInterval());
        stmt.setLong(index++, ws.getTagValidationMaxBatchSize());
        stmt.setLong(index++, ws.getMinimumTimeStableTagCount());
        stmt.setInt(index++, ws.getMultiReadOperationMode());

        if (ws.getLastUsedSpecialScan() != null) {
            stmt.setLong(index++, ws.getLastUsedSpecialScan().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        stmt.setInt(index++, ws.getSpecialScanStartup());
        stmt.setInt(index++, ws.getDigitalOutputPortNumber());
        stmt.setInt(index++, ws.getDigitalOutputCardNumber());
        stmt.setInt(index++, ws.getDigitalOutputChannelNumber());
        stmt.setInt(index++, ws.getSocketProtocol());
        stmt.setInt(index++, ws.getGarmentBatchScan());
        stmt.setByte(index++, ws.getCloseBatch());    
        stmt.setByte(index++, ws.getAllowCreateBatch());
        stmt.setInt(index++, ws.getPrintSortList());
        stmt.setInt(index++, ws.getPrintClientDeliveryNote());
        stmt.setInt(index++, ws.getPrintCompiledDelList());
        stmt.setInt(index++, ws.getPrintCustomerSticker());
        stmt.setString(index++, (ws.isDelProductFromCPL() ? "Y" : "N"));
        stmt.setString(index++, (ws.isDelCirculatingInventories() ? "Y" : "N"));
        stmt.setInt(index++, ws.getUhfClearScreenDelayTime());
        stmt.setInt(index++, ws.getImageSize());
        stmt.setString(index++, ws.getWebCamDriverName());
        stmt.setString(index++, ws.getWebCamDeviceName());
        stmt.setInt(index++, ws.getPreferenceOpenLastUsed().getOptionNumber());
        stmt.setString(index++, (ws.isUnattendedUHFScanStation() ? "Y" : "N"));
        stmt.setString(index++, (ws.isShowAtUHFMonitor() ? "Y" : "N"));

        if (ws.getUhfConcentrator() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getUhfConcentrator().getID());
        }

        if (ws.getUnattendedScanTransactType() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getUnattendedScanTransactType().getID());
        }

        if (ws.getUnattendedScanTransactTypeKnt() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getUnattendedScanTransactTypeKnt().getID());
        }

        if (ws.getProductionProcessBuffer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getProductionProcessBuffer().getID());
        }

        stmt.setString(index++, ws.getRsSortingIPAddress());

        if (ws.getRsSortingPortNumber() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, ws.getRsSortingPortNumber());
        }

        if (ws.getRsSortingRackNumber() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, ws.getRsSortingRackNumber());
        }

        if (ws.getRsSortingErrorBoxNumber() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, ws.getRsSortingErrorBoxNumber());
        }

        stmt.setString(index++, (ws.isAutoCloseReportScr() ? "Y" : "N"));
        stmt.setInt(index++, ws.getDelNoteAllowAddProducts());
        stmt.setString(index++, ws.getPlcIPAddress());
        stmt.setInt(index++, ws.getPlcPortNumber());
        stmt.setString(index++, (ws.isHideMPDNCancelButton() ? "Y" : "N"));
        stmt.setString(index++, (ws.isHideMPDNEmailButton() ? "Y" : "N"));
        stmt.setString(index++, (ws.isHideMPDNAssignlButton() ? "Y" : "N"));

        if (ws.getLocalPrintServer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getLocalPrintServer().getID());
        }

        stmt.setInt(index++, (ws.isAutoPrintCntSticker() ? 1 : 0));
        stmt.setString(index++, (ws.isPrintStrapLabel() ? "Y" : "N"));
        stmt.setString(index++, (ws.isPrintParkNote() ? "Y" : "N"));

        stmt.setInt(index++, ws.getContainerStickerPrintMoment());
        stmt.setInt(index++, ws.getContainerScanMoment());
        stmt.setInt(index++, ws.getWeightCaptureMoment());

        if (ws.getPeripheralAgent() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, ws.getPeripheralAgent().getID());
        }

        // The record's ID is the last parameter
        stmt.setLong(index, obj.getID());

        // A count of 0 means no WORKSTATION row has this ID. It is reported with vendor code 1403,
        // the same code loadInfo and getCountInfo use for a missing row.
        int rows = stmt.executeUpdate();

        // No row was updated
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }
    }

	@Override
	public void loadInfo(PreparedStatement stmt, Workstation obj) throws Exception {
		Workstation ws = obj;
		// The key is bound at position 1, which leaves idx at 2. Reading continues from that
		// value, so column 1 of LOAD (workstation_id) is skipped and plant_id is read first.
		int idx = 1;
		stmt.setLong(idx++, ws.getID());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			// LOAD selects by key, so there is at most one row.
			if (rs.next()) {
				ws.setPlant(new Plant(rs.getLong(idx++)));
				ws.setCode(rs.getString(idx++));
				ws.setDescription(rs.getString(idx++));
				// "Y".equals treats NULL and any text other than 'Y' as false.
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
				// For optional foreign keys, a NULL value gives a null reference and any other
				// value an ID-only shell.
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
				// Upper-cased first, so 'y' also matches. A NULL value throws NullPointerException
				// at toUpperCase, and a letter other than N, Y or B leaves the previous value.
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
				// Read in LOAD's order: ipaddress, portnumber, then putUpDocuments.
				ws.setIPAddress(rs.getString(idx++));
				ws.setPortNumber(rs.getInt(idx++));
				ws.setPutUpDocuments(rs.getInt(idx++));

				ws.setOutscanORPacks(rs.getInt(idx++));
				// copydelnote is true only when the stored integer is exactly 1.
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
				
				// confirmmultireadscans and autoPrintCntSticker, read further down, are likewise
				// true only for the value 1.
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

    			// One int is reused for three nullable wrappers; wasNull decides whether null or
    			// the number is stored.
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

    			// The PLC port is set only when the column has a value; a NULL leaves whatever the
    			// object already held.
    			int plcPortNumber = rs.getInt(idx++);
    			if(!rs.wasNull()) {    				
    				ws.setPlcPortNumber(plcPortNumber);
    			}
    			
    			ws.setHideMPDNCancelButton("Y".equals(rs.getString(idx++)));
    			ws.setHideMPDNEmailButton("Y".equals(rs.getString(idx++)));
    			ws.setHideMPDNAssignlButton("Y".equals(rs.getString(idx++)));
    			// Client information written by storeClientInfoWorkstation, not by store.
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

    			// Only a placeholder with a back-reference is attached when a batch row exists;
    			// loadDetails fills it through genericLoadInfo.
    			if(pdWorkstationOutClBatch.existsWorkstationOutClBatchForWorkstation(ws.getID())) {
					WorkstationOutClBatch workstationOutClBatch = new WorkstationOutClBatch();
					workstationOutClBatch.setWorkstation(new Workstation(ws.getID()));
    				ws.setWorkstationOutClBatch(workstationOutClBatch);
    			}
    			// An extra-info placeholder keyed by the workstation ID is always attached,
    			// because loadDetails and the after-store hook dereference it without checks.
    			ws.setWorkstationExtraInfo(new WorkstationExtraInfo(ws.getID()));
			} else {
				// 1403: no data found
				throw new SQLException("", "", 1403);
			}
		} finally {
			// Only the result set is closed here; the statement was passed in and stays with the
			// caller.
			DbUtils.close(rs);
		}
	}	
	@Override
	public void loadDetails(Workstation obj) throws ServerArchipelException {
		// Expects loadInfo to have run first, since it relies on the reference shells and the
		// extra-info placeholder that loadInfo sets.
		Workstation ws = obj;
		// Child lists are loaded by the workstation's ID, one generic load per child type.
		ws.setComportConfigurations(genericLoadAll(ws.getID(), ComportConfiguration.class));
		ws.setFormPrintConfigurations(genericLoadAll(ws.getID(), FormPrintConfiguration.class));
		ws.setWorkstationUHFReaders(genericLoadAll(ws.getID(), WorkstationUHFReader.class));
		ws.setWorkstationLabelPrinters(genericLoadAll(ws.getID(), WorkstationPrinter.class));
		ws.setPrinterPerWorkstation(genericLoadAll(ws.getID(), PrinterPerWorkstation.class));

		// The finder's result is stored as is; the after-store hook treats null as no HF
		// configuration.
		ws.setHfReaderConfiguration(pdHFReaderConfiguration.findHFConfigurationForWorkstation(ws));
		
		if (ws.getStockRoom()!=null)
		{
			// The stock room is fully loaded through genericLoad, while the other references only
			// get their info.
			genericLoad(ws.getStockRoom());
		}
		
		if (ws.getSignalLightsSet() != null) {
			genericLoadInfo(ws.getSignalLightsSet());
		}
		
		// Loaded without a null check, because loadInfo always sets a business unit shell.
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
		// Always present, because loadInfo always creates it.
		genericLoadInfo(ws.getWorkstationExtraInfo());
		
		List<RemotePeripheralAgentUse> rpaList = pdRemotePeripheralAgentUse.getRemotePeripheralAgentUseDetails(ws.getID());
		ws.setRemotePeripheralAgentUseList(rpaList);
		
		// Runs last because it summarises the printer lists loaded above.
		fillDummyFields(ws);

	}

	private void fillDummyFields(Workstation ws) {

		// Follows the same rule as the collection query: more than one printer gives "multiple"
		// and exactly one gives its name. A null or empty list leaves the name as it was.
		if(ws.getPrinterPerWorkstation() != null && !ws.getPrinterPerWorkstation().isEmpty()) {
			if( ws.getPrinterPerWorkstation().size() > 1) {
					ws.setPrinterPerWorkstationName("multiple");
			} else if (ws.getPrinterPerWorkstation().get(0) != null) {
				ws.setPrinterPerWorkstationName(ws.getPrinterPerWorkstation().get(0).getPrinterName());
			}
		}
		
		// For label printers, two or more give code and description "multiple", one gives its own
		// code and description, and none gives a DTOCode with null texts. In every case the ID is
		// -1.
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

	/**
	 * Translates criteria property names into columns of the collection query, using its aliases
	 * a, bu, p and wei, so the results only fit queries that define those aliases. Matching is
	 * exact and case-sensitive, and an unknown name throws IllegalArgumentException.
	 */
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
			return "bu.description";
		}
		if (property.equals("bu_code")) {
			return "bu.code";
		}
		if (property.equals("plant_name")) {
			return "p.name";
		}
		if ("tubmanagement".equals(property))
			return "wei.tubmanagement";
		if ("garmentbatchsortdisplaybox".equals(property))
			return "wei.garmentbatchsortdisplaybox";
		if ("garmentbatchsortmode".equals(property))
			return "wei.garmentbatchsortmode";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	public long getPlantDepartmentIdForWorkstation(long workstationId) throws ServerArchipelException {
		// A non-positive ID returns -1 without querying. A missing row also gives -1, while a NULL
		// department column gives 0, because getLong returns 0 for SQL NULL.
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
			// Failures go to the handler; if it returns, the -1 default is returned.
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
		// The bundle only provides the message for the no-row case.
		ABSResourceBundle res = ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res", locale);
		
		String sqlSelect = null;
		// Takes the largest numeric code plus one and counts non-numeric codes as 0. For codes
		// "3", "17" and "A1" the result is 18. On an empty table MAX is NULL, NULL + 1 is NULL,
		// and getLong returns 0.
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
			// Exceptions are rethrown unchanged; the finally block still closes the result set and
			// statement.
			throw ex;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastWorkstationNumber;
	}

	public PersistentObject getWorkstation(String code) throws ServerArchipelException {
		// A plain lookup by code, without the computer-name search.
		return getWorkstation(code, false);
	}
	
	public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return getWorkstation(code, searchSettingsByComputerName, false);
	}

    /**
     * Finds the workstation ID by code or, when searchSettingsByComputerName is true, by
     * description, comparing both in upper case, and then loads it through the inherited load.
     * When Transaction.isCaching() is true, results are kept in transaction cache 5.
     */
    public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName, boolean fromLogin) throws
            ServerArchipelException {
        // For code "ws01" and a false flag, the key is "#class
        // obvatia.dal.applicationaccess.PDWorkstation#ws01#false#", because concatenating a Class
        // uses its toString. Differently cased codes therefore get separate cache entries.
        Object cacheKey = "#" + PDWorkstation.class + "#" + code +
                "#" + searchSettingsByComputerName + "#";
        try {
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().
                    getCacheManager().getCache(5).
                    isCached(cacheKey)) {
                return (Workstation) ServerSessionMgr.getCurrentTransaction().
                        getCacheManager().
                        getCache(5).get(cacheKey);
            }
        } catch (Exception ex) {
            // A cache read failure is only logged, and the database lookup still runs.
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        try {
            long idWorkstation = 0;
            // Both sides are upper-cased, so "ws01" and "WS01" find the same row.
            if (searchSettingsByComputerName) {
                idWorkstation = HelperService.getIDByCode(
                        "WORKSTATION",
                        "upper(DESCRIPTION)",
                        "WORKSTATION_ID",
                        code.toUpperCase());
            } else {
                idWorkstation = HelperService.getIDByCode("WORKSTATION",
                                                           "upper(CODE)",
                                                           "WORKSTATION_ID",
                                                           code.toUpperCase());
            }
            Workstation ws = new Workstation(idWorkstation);

            // load fills the workstation from its ID through the base delegate before it is cached
            // and returned.
            load(ws);
            try {
                if (Transaction.isCaching()) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().
                            getCache(5).
                            addToCache(cacheKey, ws);
                }
                return ws;
            } catch (Exception ex1) {
                // A cache write failure is logged, and the loaded workstation is still returned.
                ExceptionHandlerServer.writeExceptionToLog(ex1, "");
                return ws;
            }

        } catch (java.lang.NullPointerException e) {
            // For example, a null code throws at toUpperCase, and the method returns null instead
            // of reporting an error.
            return null;
        } catch (ServerArchipelException sae) {
            // Domain exceptions pass through unchanged; any other failure goes to the handler with
            // a resource message.
            throw sae;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, getResourceBundle().getString(
                    "Fail_to_retrieve_the"));
        }
        return null;
    }

    public CountInfo getCountInfo(long workStationID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            // Reads the counting columns that store never writes and updateCountInfo maintains.
            stmt = conn.prepareStatement(
                    "select COUNTDATE, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CURRENTBATCHWEIGHT\n" +
                            "  from WORKSTATION\n" +
                            " where WORKSTATION_ID = ?");
            stmt.setLong(1, workStationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                CountInfo ci = new CountInfo();
                ci.setWorkStationID(workStationID);
                ci.setCountDate(rs.getDate(1));
                // The batch total is read as int and the day total as long, matching the setters
                // updateCountInfo uses for them.
                ci.setBatchTotal(rs.getInt(2));
                ci.setDayTotal(rs.getLong(3));
                ci.setCurrentBatchNo(rs.getString(4));
                ci.setCurrentBatchWeight(rs.getDouble(5));
                return ci;
            }
            // no row for this workstation
            throw new SQLException("", "", 1403);
        } catch (Exception ex) {
            // The missing-row SQLException thrown above is handled here like any other failure;
            // null is returned only if the handler returns.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    public void updateCountInfo(CountInfo ci) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // Rewrites all counting fields together with the audit columns. No row count is
            // checked, so an unknown workstation ID updates nothing without error.
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(
                    "update WORKSTATION\n" +
                            "   set COUNTDATE          = ?,\n" +
                            "       BATCHTOTAL         = ?,\n" +
                            "       DAYTOTAL           = ?,\n" +
                            "       SYSTEMUSER_ID      = ?,\n" +
                            "       timestamp          = ?,\n" +
                            "       CURRENTBATCHNO     = ?,\n" +
                            "       CURRENTBATCHWEIGHT = ?\n" +
                            " where WORKSTATION_ID = ?");

            stmt.setDate(1, ci.getCountDate());
            stmt.setInt(2, ci.getBatchTotal());
            stmt.setLong(3, ci.getDayTotal());
            stmt.setLong(4, getSysUserID());
            stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(6, ci.getCurrentBatchNo());
            stmt.setDouble(7, ci.getCurrentBatchWeight());
            stmt.setLong(8, ci.getWorkStationID());
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateDateLastUsed(long workstationID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("update WORKSTATION set DATELASTUSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?");
            // The date last used and the audit timestamp come from two separate now() calls.
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, workstationID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public boolean isSortingSystemAtached(long workstationID) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Connection con = Transaction.getConnection();

            String sqlStatement = null;
            // True when any COM port configuration of the workstation uses a serial device of type
            // "SRT".
            sqlStatement =
                    "select a.comportconfiguration_id from comportconfiguration a,serialdevice b where a.workstation_id = ? and a.serialdevice_id = b.serialdevice_id and b.devicetype = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.setString(2, "SRT");
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public String getFirstWorkstationCode(long plantID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            // Without ORDER BY, the "first" code is whichever row the database returns first.
            String sqlStatement = "select w.code from workstation w where w.plant_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            // A NULL code in that row is handled like having no workstation in the plant.
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            } else {
                // The first result set and statement are closed before the variables are reused,
                // so the finally block closes the second pair.
                DbUtils.close(rs, stmt);
                // Falls back to the smallest code across all plants. On an empty table, MIN
                // returns one row holding NULL, so null is returned rather than "".
                sqlStatement = "select min(w.code) from workstation w";
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return "";
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            // When the workstation has no label rows, SUM is NULL and getInt returns 0.
            String sqlStatement =
                    "select sum(orlw.quantity) from orlabelsperworkstation orlw " +
                            "where orlw.workstation_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "delete from orlabelsperworkstation orlw " +
                            "where orlw.workstation_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows) throws ServerArchipelException {
        // Passing -1 makes the upsert act on rows whose delivery point is NULL.
        updateORLabelsPerWorkstation(rows, -1);
    }

    public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        String sqlStatement = null;
        ResultSet rs = null;
        try {

            sqlStatement =
                    "select orlw.quantity from orlabelsperworkstation orlw\n" +
                            " where orlw.workstation_id = ? " +
                            "   and orlw.product_id = ? " +
                            "   and orlw.sizedefinition_id = ? " +
                            "   and orlw.finishingmethod_id = ? ";
            // A positive delivery point adds an equality filter, and any other value matches NULL.
            // The same choice in the select, the update and the insert keeps all three acting on
            // the same row.
            if (deliveryPointID > 0) {
                sqlStatement += " and orlw.deliverypoint_id = ?";
            } else {
                sqlStatement += " and orlw.deliverypoint_id is NULL";
            }
            // All three statements are prepared once and reused for every label, with
            // clearParameters before each use.
            stmt1 = con.prepareStatement(sqlStatement);

            sqlStatement =
                    "update orlabelsperworkstation orlw set orlw.quantity = ? , " +
                            "systemuser_id =?, " +
                            " timestamp =? " +
                            " where orlw.workstation_id = ? " +
                            "   and orlw.product_id = ? " +
                            "   and orlw.sizedefinition_id = ? " +
                            "   and orlw.finishingmethod_id = ? ";
            if (deliveryPointID > 0) {
                sqlStatement += " and orlw.deliverypoint_id = ?";
            } else {
                sqlStatement += " and orlw.deliverypoint_id is NULL";
            }

            stmt2 = con.prepareStatement(sqlStatement);

            sqlStatement =
                    "insert into orlabelsperworkstation orlw(workstation_id,product_id,sizedefinition_id,quantity,finishingmethod_id, systemuser_id, timestamp, deliverypoint_id) values (?,?,?,?,?,?,?,?)";
            stmt3 = con.prepareStatement(sqlStatement);

            // For each label, existing quantities are incremented and missing rows are inserted;
            // rows are never replaced or deleted here.
            for (DTOOrLabelsPerWorkstation label : rows) {
                //check if exists and update, else create
                int j = 1;

                stmt1.clearParameters();
                stmt1.setLong(j++, label.getWorkstationID());
                stmt1.setLong(j++, label.getProductID());
                stmt1.setLong(j++, label.getSizeDefinitionID());
                stmt1.setLong(j++, label.getFinishingMethodID());
                // This placeholder exists only when a positive delivery point was given, which
                // matches how the SQL was built.
                if (deliveryPointID > 0) {
                    stmt1.setLong(j++, deliveryPointID);
                }

                rs = stmt1.executeQuery();
                if (rs.next()) {
                    double quant = rs.getDouble(1);
                    //update
                    int index = 1;
                    stmt2.clearParameters();
                    // Quantities accumulate: an existing 3 plus a label quantity of 2 is stored as
                    // 5.
                    stmt2.setDouble(index++, quant + label.getQuantity());
                    // The acting user comes from the session's profile, not from getSysUserID.
                    stmt2.setLong(index++, this.getSession().getSysUserProfile().getID());
                    stmt2.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    stmt2.setLong(index++, label.getWorkstationID());
                    stmt2.setLong(index++, label.getProductID());
                    stmt2.setLong(index++, label.getSizeDefinitionID());
                    stmt2.setLong(index++, label.getFinishingMethodID());
                    if (deliveryPointID > 0) {
                        stmt2.setLong(index++, deliveryPointID);
                    }
                    stmt2.executeUpdate();
                } else {
                    //create
                    int index = 1;
                    stmt3.clearParameters();
                    stmt3.setLong(index++, label.getWorkstationID());
                    stmt3.setLong(index++, label.getProductID());
                    stmt3.setLong(index++, label.getSizeDefinitionID());
                    stmt3.setDouble(index++, label.getQuantity());
                    stmt3.setLong(index++, label.getFinishingMethodID());
                    stmt3.setLong(index++, this.getSession().getSysUserProfile().getID());
                    stmt3.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    // The insert always has eight placeholders, so the delivery point is bound as
                    // NULL when none was given.
                    if (deliveryPointID > 0) {
                        stmt3.setLong(index++, deliveryPointID);
                    } else {
                        stmt3.setNull(index++, Types.NUMERIC);
                    }
                    stmt3.executeUpdate();
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
                if (stmt3 != null) {
                    stmt3.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public ArrayList<SignalLightsPosition> getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<SignalLightsPosition> signalsComponents = new ArrayList<SignalLightsPosition>();
        try {
            // Selects the components of the workstation's signal lights set, ordered by position
            // and event. Flags are outer-joined, so a component without a flag still yields a row
            // with a NULL flag ID, and DISTINCT removes repeated combinations.
            sqlStatement =
                    "select distinct sc.position, sc.event, f.flag_id, f.code \n" +
                            "  from workstation    ws,\n" +
                            "       signallightsset  ss,\n" +
                            "       signallightssetcomponent sc   \n" +
                            "\t\t\t left outer join ( signallightssetcomponentflag scf \n" +
                            "       left outer join   flag   f on  f.flag_id = scf.flag_id)\n" +
                            "       on sc.signallightssetcomponent_id = scf.signallightssetcomponent_id\n" +
                            " where ws.signallightsset_id = ss.signallightsset_id\n" +
                            "   and ss.signallightsset_id = sc.signallightsset_id and ws.workstation_id = ? "
                            + " order by sc.position, sc.event";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            short positionPrev = 0;
            SignalLightsPosition slp = null;
            while (rs.next()) {
                // A new SignalLightsPosition is started whenever the row's position differs from
                // positionPrev.
                if (positionPrev != rs.getShort(1)) {
                    slp = new SignalLightsPosition();
                    slp.setPosition(rs.getShort(1));
                }
                slp.addEvents(rs.getInt(2));
                long flagID = rs.getLong(3);
                // A flag is attached only when the row carries a flag ID.
                if (!rs.wasNull()) {
                    slp.addFlags(new Flag(flagID, rs.getString(4)));
                }
                // The current position object is appended once for every row read.
                signalsComponents.add(slp);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return signalsComponents;
    }

    public ArrayList<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        ArrayList<Workstation> collection = new ArrayList<Workstation>();
        try {
            ArrayList ids = null;
            long plantID = -1;
            // "WHERE 0=0" lets every later filter be appended with AND.
            sqlStatement = "SELECT a.workstation_id, a.code, a.description FROM workstation a WHERE 0=0 ";

            if (sc != null) {
                //exclude selected rows
                SelectionCriteria.ConditionObject co = sc.getConditionForField("excludedItems");
                if (co != null) {
                    ids = (ArrayList) co.getValue();
                    sc.removeCondition(co);
                }
                if (ids != null && !ids.isEmpty()) {
                    sqlStatement += " AND " + prepareConditionsForSqlNotInSplitted("a.workstation_id", ids.size(), 999);
                }
                // The plant filter must be a Long and is used only when it is positive; it is
                // removed from the criteria for the same reason as the exclusions.
                co = sc.getConditionForField("plantID");
                if (co != null) {
                    plantID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
                if (plantID > 0) {
                    sqlStatement += " AND a.plant_id = ? ";
                }
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // The binding order mirrors the SQL: excluded IDs, then the plant, then the remaining
            // criteria starting at the next free index.
            int index = 1;
            if (ids != null) {
                for (Object id : ids) {
                    // Each excluded ID must be a Long, or the cast fails.
                    stmt.setLong(index++, (Long) id);
                }
            }
            if (plantID > 0) {
                stmt.setLong(index++, plantID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                Workstation ws = new Workstation(id);
                ws.setCode(rs.getString(idx++));
                ws.setDescription(rs.getString(idx++));
                collection.add(ws);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return collection;
    }

    public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        Workstation workStation = null;
        try {
            sqlStatement = "select ws.lastspecialscans_id, ws.specialscanstartup\n"
                    + "from workstation ws\n"
                    + "where ws.workstation_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            int idx = 1;
            long id = -1;
            if (rs.next()) {
                // Returns null when no workstation has this ID.
                workStation = new Workstation(workstationID);
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    // The full special scan is loaded only when lastspecialscans_id is not NULL.
                    workStation.setLastUsedSpecialScan(pdWorkstationSpecialScans.getSpecialScan(id));
                }
                workStation.setSpecialScanStartup(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workStation;
    }

    public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int idx = 1;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement("update WORKSTATION set LASTSPECIALSCANS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?");

            // A non-positive special scan ID clears the reference to NULL.
            if (specialScanID <= 0) {
                stmt.setNull(idx++, Types.NUMERIC);
            } else {
                stmt.setLong(idx++, specialScanID);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, workstationID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void unblockAllWOinProcessAtWorkstation(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Releases every work order marked as in process at this workstation by clearing both
            // the workstation reference and the start time.
            String sqlStatement = "update WORKORDER WO\n" +
                    "   set WO.INPROCESSATWORKSTATION_ID = ?, WO.INPROCESSSTARTED = ?\n" +
                    " where WO.INPROCESSATWORKSTATION_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            // The update is limited to 5 seconds. A timeout is only logged, while any other
            // failure goes to the handler.
            stmt.setQueryTimeout(5);
            int idx = 1;
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setNull(idx++, Types.TIMESTAMP);
            stmt.setLong(idx++, workstationID);
            stmt.executeUpdate();
        } catch (SQLTimeoutException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Query to release the workorder from the workstation timed out: " + ex.getMessage());
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            // True when any mobile device names this workstation as its packing-assistant
            // workstation.
            String sqlStatement
                    = "select md.mobiledevice_id "
                    + " from mobiledevice md "
                    + " where md.packingassistantworkstation_id = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
        return false;
    }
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
			// A missing row raises an SQLException with code 1403 inside the try block, so it is
			// handled, and null is returned if the handler returns.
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
		return null;
	}

	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException
	{
		// -1 drops the workstation filter and counts across the whole plant.
		return getNoOfWorkstationsWithPaterNoster(plantID, -1);
	}
	
	public int getNoOfWorkstationsWithPaterNoster(long plantID, long workstationID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Counts joined rows, not distinct workstations, so a workstation with two COM port
		// configurations on "PNTechnico" devices adds 2.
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
		// A COUNT query always yields a row, so -1 is reached only after a failure the handler did
		// not rethrow.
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
			// Writes only the client menu preferences plus the audit columns; the two booleans map
			// to 'Y'/'N' and the reopen option is stored as its number.
			String sqlStatement = "UPDATE workstation w \n" +
								  "SET w.startclientmaximized = ?, w.preferenceopenlastused = ?, w.confirmclosingclient = ?, w.autoclosereportscr = ? \n" +
								  "    , w.systemuser_id = ?, w.timestamp = ? \n" +
								  "WHERE w.workstation_id = ? \n"; 
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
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
		
		// Selects workstations with socket protocol 6 in the session's business unit that have no
		// STERILIZER row at all, active or not. Together with the sterilizer variant, which
		// requires ACTIVE = 'Y', a workstation with only an inactive sterilizer is returned by
		// neither method.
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
		
		// Only sterilizers flagged ACTIVE = 'Y' qualify; everything else matches the
		// non-sterilizer query.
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
			// A negative box number drops the box filter and returns every box of the workstation.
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
				
				// Entries are keyed by box number, so when several rows share a box, the row read
				// last is the one kept.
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
	
	public List<Workstation> getWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID) throws ServerArchipelException
	{
		// Collects from three sources in order: unattended stations, attended stations with recent
		// scans of the type, then stations with recent production process scans. A station already
		// in the list is skipped.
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
		
		// Unattended stations: a UHF concentrator is set, the station is shown at the UHF monitor,
		// and its unattended scan transaction type equals the given one.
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
		
		// Attended stations without a concentrator that recorded scans of the type within the last
		// 24 hours. The concentrator columns are filled with NULLs and 'N' so the shared reader
		// can map the rows.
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
		
		// Production process scans since the start of the previous day (trunc(SYSDATE) - 1). The
		// plant filter is on the scan row, and no transaction type is applied.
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
	
	private void addWorkstationByTransactionTypeForUHFMonitor(List<Workstation> workstations, ResultSet rs) throws SQLException
	{
		while(rs.next())
		{
			int index = 1;
			// The rows are read the same way for all three queries. NULL concentrator columns give
			// ID 0 and port 0 through getLong and getInt, so attended stations carry a
			// UHFConcentrator shell with ID 0.
			Workstation w = new Workstation(rs.getLong(index++));
			w.setCode(rs.getString(index++));
			w.setDescription(rs.getString(index++));
			UHFConcentrator uc = new UHFConcentrator(rs.getLong(index++));
			uc.setHostName(rs.getString(index++));
			uc.setHttpPortNumber(rs.getInt(index++));
			uc.setAccessibleFromCentral("Y".equalsIgnoreCase(rs.getString(index++)));
			w.setUhfConcentrator(uc);
			
			// Duplicates are detected with List.contains, so they depend on how Workstation.equals
			// compares instances.
			if(!workstations.contains(w))
				workstations.add(w);
		}
	}

	public Map<Workstation, Integer> getTimeLastScanUhfMonitorStandardScan(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException
	{
		// The window, in hours, is read per plant and concatenated into the SQL as a number; a
		// window of 12 filters on sysdate - 12/24, the last 12 hours.
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		Connection con = Transaction.getConnection();
		Map<Workstation, Integer> minutesScannedPerWorkstation = new HashMap<>();
		// Minutes since each workstation's latest scan, truncated: a last scan 90.7 minutes ago
		// gives 90. Workstations without scans in the window get no entry.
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
			// The transaction type fills the first placeholder, and the workstation IDs follow in
			// list order.
			stmt.setLong(index++, transactionTypeID);
			for (Workstation workstation : workstations)
			{
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Keys are new ID-only Workstation objects, so lookups with the caller's instances
				// depend on Workstation equality.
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
		// Same calculation over production process scans, with only the workstation IDs bound.
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		Map<Workstation, Integer> minutesScannedPerWorkstation = new HashMap<>();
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

	/**
	 * @return Graph values for unattended workstations: scans of the given
	 *         transaction type, counted in 24 intervals over the time window
	 *         configured for the plant.
	 * @throws ServerArchipelException
	 */
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValues(
			List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException {

		// The window setting is split into 24 buckets of window/24 hours each. Bucket 0 is the
		// newest, and a scan falls into bucket trunc(minutes ago / 60 / (window/24)).
		int systemSettingUhfMonitorGraphTimeWindow = systemSettingsAndModulesMgr
				.getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		List<ReaderViewWorkstationGraphValueDTO> graphValues = new ArrayList<ReaderViewWorkstationGraphValueDTO>();
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation = new HashMap<Workstation, List<ReaderViewWorkstationGraphValueDTO>>();

		// With a window of 12, a bucket is 0.5 h, so a scan 75 minutes ago goes to trunc(2.5) = 2,
		// reported as x value 24 - 2 = 22 and spanning 1.5 h to 1 h ago. The union adds a
		// zero-quantity row for every workstation and bucket 0 to 23, so empty buckets survive the
		// sum as 0. The bucket start and end times are shifted by the plant's timezonehrsdiff
		// hours.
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
			// Only the transaction type sits inside the scan subquery; the workstation IDs filter
			// the combined rows.
			stmt.setLong(index++, transactionTypeID);
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReaderViewWorkstationGraphValueDTO value = new ReaderViewWorkstationGraphValueDTO();
				value.setWorkStationID(rs.getInt(1));
				// The interval bounds are read as strings. The x value in column 2 is not stored,
				// but it sets the row order.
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

		// Rows are grouped per workstation ID; each list keeps the query order, ascending x value,
		// so the oldest bucket comes first.
		Set<Workstation> uniqueWS = graphValues.stream()
				.map(ReaderViewWorkstationGraphValueDTO::getWorkStationID)
				.map(Workstation::new)
				.collect(Collectors.toSet());
		for (Workstation w : uniqueWS) {
			graphPerWorkstation.put(w, graphValues.stream().filter(g -> g.getWorkStationID() == w.getID()).collect(Collectors.toList()));
		}

		return graphPerWorkstation;
	}
	
	/*------------------
	 * Unlike the generic one, this one counts production process scans and does not filter by transaction type.
	 * The time window is configured by system setting on plant level.
	 * ----------------*/
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException {

		// Same bucketing as the transaction-type version, but it counts production process scans
		// and binds only the workstation IDs.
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

	public void storeClientInfoWorkstation(long workstationID, String osSystem, long maxMemory, int osArchitecture)
			throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			// Writes the client columns that LOAD reads and that STORE and CREATE leave out, along
			// with the audit columns.
			stmt = conn.prepareStatement("update WORKSTATION w\n" + "   set w.operatingsystem = ?,\n"
					+ "       w.maxmemory       = ?,\n" + "       w.osarchitecture  = ?,\n"
					+ "       w.timestamp       = ?,\n" + "       w.systemuser_id   = ?\n"
					+ " where w.workstation_id = ?");
			int indx = 1;
			stmt.setString(indx++, osSystem);
			stmt.setLong(indx++, maxMemory);
			stmt.setInt(indx++, osArchitecture);
			stmt.setTimestamp(indx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(indx++, getSysUserID());
			stmt.setLong(indx++, workstationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	public boolean isWorkstationCodeValid(String workstationCode, long plantId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			// An exact, case-sensitive match on code. The plant filter is added only for a
			// positive plant ID, and the result is true when at least one row matches.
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
		return false;
	}

	
	public boolean isWorkstationCodeValid(String workstationCode) throws ServerArchipelException {
		// -1 drops the plant filter, so a code defined in any plant is accepted.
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
			// An unknown code, a NULL value and anything other than 'Y' all give false.
			String sqlStatement = "select W.ALLOWSCANCONTAINERS from WORKSTATION W WHERE W.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public List<Workstation> getServicedWorkstations(long localPrintServerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Workstation> resultCollection = new ArrayList<Workstation>();

		try {
			// Lists the workstations assigned to the given local print server, with ID, code and
			// description only.
			String sqlStatement = "select w.WORKSTATION_ID,w.CODE, w.DESCRIPTION from\tWORKSTATION w where w.LOCALPRINTSERVER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, localPrintServerID);

			rs = stmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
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
			// The inner join returns no row, and the method null, when the code is unknown or the
			// workstation has no specific cluster.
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
	
	public PAPrinterDTO getPrintingAndProcessingInfo(String wsCode, String dialogCode,
			String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPrinterDTO paPrinterDTO = null;
		
		try {
			// The business unit is inner-joined and the local print server outer-joined. A
			// workstation without a server gets ID 0 from getLong and a null hostname, while one
			// without a business unit yields null.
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
				// The web server port is read as text.
				paPrinterDTO.setWebSrvPort(rs.getString(index++));
				
				// A second query adds the dialog, report and preview settings. It leaves them
				// unset when no form print configuration matches, and its failures are handled on
				// their own, so the DTO is still returned.
				getWorkstationPrintFormForPA(paPrinterDTO, dialogCode, reportName);
				
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paPrinterDTO;
	}
	
	private PAPrinterDTO getWorkstationPrintFormForPA(PAPrinterDTO paPrinterDTO, String dialogCode, String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Matches a form print configuration by workstation code, dialog code and report file
			// name together.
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
				paPrinterDTO.setPreview("Y".equalsIgnoreCase(rs.getString(index++)));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paPrinterDTO;
	}
	


	public boolean existsLabelPrinterForCurtains(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Follows workstation, assigned label printer, print engine, layouts of that engine,
			// and finally layout type. It is true when any layout of the given type is reachable.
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
		// Returns up to three kinds of tagged rows: 1 when the code exists anywhere, 2 when it
		// exists in the plant, and 3 with its settings when it exists in the plant department.
		// ORDER BY 1 DESC processes them as 3, 2, 1.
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
			// The binding order follows the union: code, code, plant ID, department ID, code.
			stmt.setString(index++, workstationCode);
			stmt.setString(index++, workstationCode);
			stmt.setLong(index++, validationInfo.getPlantID());
			stmt.setLong(index++, validationInfo.getPlantDepartmentID());
			stmt.setString(index, workstationCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				int type = rs.getInt(index++);
				switch (type) {
				case 1:
					// index is already 2 after reading the tag, so this reads the workstation ID
					// column.
					validationInfo.setWorkstationID(rs.getLong(index));
					break;
				case 2:
					validationInfo.setWorkstationDefinedOnPlant(true);
					break;
				case 3:
					// Skips the constant 0 in column 2 and reads columns 3 to 7.
					index++;
					validationInfo.setWorkstationPrintContainerSticker("Y".equals(rs.getString(index++)));
					validationInfo.setWorkstationDelNoteRecordWeight("Y".equals(rs.getString(index++)));
					validationInfo.setWorkstationAllowScanContainers("Y".equals(rs.getString(index++)));
					validationInfo.setDefaultWeighingCategCode(rs.getString(index++));
					// A default category code with no matching weighing category leaves the
					// subquery NULL, and getInt returns 0.
					validationInfo.setWeighingCategoryID(rs.getInt(index));
					validationInfo.setWorkstationDefinedOnPlantDep(true);
					break;
				default:
					break;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return validationInfo;
	}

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
			return rs.next();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public List<WorkstationDTO> getAllWorkstationsForLogin() throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkstationDTO> data = new ArrayList<>();
		try {
			// The inner join drops workstations without a plant department. The list is ordered by
			// code.
			String sqlStatement = "select WS.WORKSTATION_ID, WS.CODE, WS.DESCRIPTION, WS.PLANTDEPARTMENT_ID\r\n"
					+ "  from WORKSTATION WS\r\n"
					+ "  join PLANTDEPARTMENT PD\n"
					+ "    on WS.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n"
					+ " order by WS.CODE";
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				WorkstationDTO workstationDTO = new WorkstationDTO(rs.getLong(index++), rs.getString(index++), rs.getString(index++));
				workstationDTO.setPlantDepartmentID(rs.getLong(index));
				data.add(workstationDTO);
			}
		}
		catch (SQLException ex) {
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
			// The report settings come from a WITH block filtered by workstation, dialog code and
			// report file name. Its outer join keeps the workstation when nothing matches, giving
			// null dialog and report and preview false.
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
			// The workstation ID fills both the first and the last placeholder, around the dialog
			// code and report name.
			stmt.setLong(index++, workstationID);
			stmt.setString(index++, dialogCode);
			stmt.setString(index++, reportName);
			stmt.setLong(index, workstationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				mslPrintingInfoResponseDTO = new MSLPrintingInfoResponseDTO();
				mslPrintingInfoResponseDTO.setWsCode(rs.getString(index++));
				mslPrintingInfoResponseDTO.setBuCode(rs.getString(index++));
				mslPrintingInfoResponseDTO.setHostName(rs.getString(index++));
				mslPrintingInfoResponseDTO.setWebSrvPort(rs.getString(index++));
				// The printer name is taken from the local print server's description.
				mslPrintingInfoResponseDTO.setPrinterName(rs.getString(index++));
				mslPrintingInfoResponseDTO.setDialogCode(rs.getString(index++));
				mslPrintingInfoResponseDTO.setReportName(rs.getString(index++));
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
		String result = "";
		try {
			// Returns "" when the workstation has no local print server. A NULL port reads as 0,
			// giving "host:0".
			String sqlStatement = "select LPS.HOSTNAME, LPS.WEBSRVPORTNUMBER\n" +
					"  from LOCALPRINTSERVER LPS\n" +
					"  join WORKSTATION W\n" +
					"    on LPS.LOCALPRINTSERVER_ID = W.LOCALPRINTSERVER_ID\n" +
					"   and W.WORKSTATION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, currentWorkstationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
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
				workstation.setDelNoteHistoryConsult(rs.getInt(index++));
				workstation.setDelNoteAllPlantDepartments(rs.getInt(index++));
				// The business unit shell is built from the parameter, not from a column.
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

	public Workstation getWorkstationForResource(String workstationCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Always returns a workstation. When nothing is found, or a failure is handled, it keeps
		// ID -1 and the given code.
		Workstation workstation = new Workstation(-1L);
		workstation.setCode(workstationCode);
		try {
			// The department is inner-joined, so a workstation without one is treated as not
			// found, while the local print server is optional.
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
				PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(index++));
				plantDepartment.setDescription(rs.getString(index++));
				workstation.setPlantDepartment(plantDepartment);
				workstation.setPrintParkNote("Y".equals(rs.getString(index++)));
				workstation.setContainerStickerPrintMoment(rs.getInt(index++));
				workstation.setPrintContainerSticker("Y".equals(rs.getString(index++)));
				workstation.setDelNotePrintAndProcessing(rs.getInt(index++));
				// A LocalPrintServer object is always attached; without a server it has a null
				// hostname and port 0.
				LocalPrintServer localPrintServer = new LocalPrintServer();
				localPrintServer.setHostname(rs.getString(index++));
				localPrintServer.setWebsrvPort(rs.getInt(index++));
				localPrintServer.setProtocol(rs.getString(index++));
				workstation.setLocalPrintServer(localPrintServer);
				workstation.setPrintSoilReceptionTicket("Y".equals(rs.getString(index++)));
				workstation.setAutoConfCaptureWeight("Y".equals(rs.getString(index++)));
				// A separate query loads the form print configurations by code; it does not move
				// this row's column index.
				workstation.setFormPrintConfigurations(getFormPrintConfigurations(workstationCode));
				workstation.setWeightSoil("Y".equals(rs.getString(index++)));
				workstation.setAutoConfCustChange("Y".equals(rs.getString(index++)));
				workstation.setDefaultSoilWeighingType(rs.getInt(index++));
				workstation.setSoilCountMethod(rs.getInt(index++));
				workstation.setMultiReadOperationMode(rs.getInt(index++));
				workstation.setTagValidationInterval(rs.getLong(index++));
				workstation.setTagValidationMaxBatchSize(rs.getLong(index++));
				workstation.setConfirmMultiReadScans(rs.getInt(index++) == 1);
				workstation.setMinimumTimeStableTagCount(rs.getLong(index++));
				workstation.setUhfClearScreenDelayTime(rs.getInt(index++));
				// The helper reads at the current index without advancing it, and index++ in the
				// argument moves past the column afterwards.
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

	public WorkstationResponseDTO getWorkstationDetailsForRest(String workstationCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Always returned with the code set; the four IDs are filled only when a workstation with
		// that code exists.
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
			if (rs.next()) {
				int index = 1;
				workstation.setWsID(rs.getLong(index++));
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

	public List<Workstation> loadWorkstations(List<Long> workstationIDs) throws ServerArchipelException {
		// A null or empty list returns a new empty list without touching the database.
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
			// No parameters are bound afterwards, so the condition built from the ID list must
			// carry the IDs itself.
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
				// The business unit comes from restAppServerCache and the plant from that unit, so
				// the unit must be available in the cache.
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
				// Outscan pool flag via the shared helper, which leaves the index to the caller's
				// idx++.
				configureOutscanPoolItemsForWorkstation(rs, idx++, ws);
				ws.setPrintCrSticker(rs.getBoolean(idx++));
				ws.setAllowScanContainers(rs.getBoolean(idx++));
				ws.setCreateDelScanAtInscan(rs.getBoolean(idx++));
				ws.setDelNoteAllowDeliveryVariations(rs.getBoolean(idx++));
				ws.setDelNoteAddForCounting(rs.getBoolean(idx++));
				ws.setDelNoteAddFromDelStd(rs.getBoolean(idx++));
				ws.setDelNoteRecordWeight(rs.getBoolean(idx++));
				ws.setSystemUserID(rs.getLong(idx++));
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

	public List<FormPrintConfiguration> getFormPrintConfigurations(String workstationCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FormPrintConfiguration> formPrintConfigurationList = new ArrayList<>();
		try {
			// The printer name is the configured printer's name, or otherwise the workstation's
			// PRINTERPERWORKSTATION name. The resulting Printer carries only that name.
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
