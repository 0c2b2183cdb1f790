package obvatia.dal.applicationaccess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {
    
        /**
         * Builds the base query for loading workstations. Every lookup is a left outer join, so a
         * workstation with a missing plant, business unit or other reference is still returned,
         * with nulls in those columns. The trailing "where 1 = 1" lets callers append "and ..."
         * conditions without checking whether a where clause already exists. Callers read the
         * result by column position, so the select list order must not change.
         */
        private String getSqlStatementForGetCollection() {
		// The three "(select case (select count(*) ...) from DUAL)" columns return an empty string
		// for no linked printer, the single printer's name or code or description for exactly one,
		// and the literal 'multiple' for two or more. For example, a workstation with two
		// WORKSTATIONPRINTER rows shows 'multiple' in both label printer columns. Each one-row
		// inner select relies on the count being exactly 1.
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
        Workstation ws = obj;
        long id = 0;


        // The key is taken from getTableNextID before binding and written back to obj, so the
        // caller holds the new ID even before execute() runs. This uses the connection of the
        // current Transaction, so it shares that transaction's scope.
        id = getTableNextID(Transaction.getConnection(), ("WORKSTATION"));
        int idx = 1;
        stmt.setLong(idx++, id);
        obj.setID(id);

        stmt.setLong(idx++, ws.getPlant().getID());
        stmt.setString(idx++,  ws.getCode());
        stmt.setString(idx++,  ws.getDescription());
        // Boolean flags are stored as "Y"/"N" strings in most columns. A few columns further down
        // store them as 1/0 integers instead, so each column's encoding must be matched.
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
        stmt.setLong(idx++,  ws.getPlantDepartment().getID());
        stmt.setString(idx++,  ws.isAutomaticAddPrefix()?"Y":"N");
        stmt.setString(idx++,  ws.isTouchScreenConnected()?"Y":"N");
        stmt.setString(idx++,  ws.isStartClientMaximized()?"Y":"N");
        stmt.setLong(idx++,  sysUserID);
        // The row timestamp is taken from the application server's local clock at bind time, not
        // from the database.
        stmt.setTimestamp(idx++,  Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(idx++,  ws.getAddOutscans());
        
        int wsOutscanPoolItems = ws.getOutscanPoolItems();
        // Only 0, 1 and 2 are mapped, to "N", "Y" and "B". Any other value leaves this parameter
        // unbound, so execute() fails for a missing parameter. The index is advanced after the
        // switch so the positions that follow stay aligned either way.
        switch(wsOutscanPoolItems){
            case 0: stmt.setString(idx, "N"); break;
            case 1: stmt.setString(idx, "Y"); break;
            case 2: stmt.setString(idx, "B"); break;
        }
        // The index is advanced here, outside the switch, because the case branches bind without
        // incrementing. Moving this into one branch would shift every later parameter by one.
        ++idx;
        
        
        stmt.setString(idx++,  ws.isConfirmClosingClient()?"Y":"N");
        stmt.setInt(idx++,  ws.getPrintOrderForm());
        stmt.setString(idx++,  ws.isAllowScanContainers()?"Y":"N");
        stmt.setString(idx++,  ws.isAllowFreeOfChargeDeliv()?"Y":"N");
        stmt.setString(idx++,  ws.isKeyboardScannerAttached()?"Y":"N");
        stmt.setString(idx++,  ws.isPrintContainerSticker()?"Y":"N");
        stmt.setString(idx++,  ws.isMultiReadScannerAttached()?"Y":"N");      
        stmt.setString(idx++,  ws.isCreateDelScanAtInscan()?"Y":"N");        
        stmt.setString(idx++,  ws.getCurrentBatchNo());
        stmt.setDouble(idx++,  ws.getCurrentBatchWeight());
        stmt.setString(idx++,  ws.getTimezone());
        stmt.setInt(idx++,  ws.getDelNotePrintAndProcessing());
        stmt.setLong(idx++,  ws.getDefaultDeptNo());
        stmt.setString(idx++,  ws.getDefaultWeighingCategCode());
        stmt.setString(idx++,  ws.isPrintCrSticker()?"Y":"N");
        stmt.setString(idx++,  ws.getFinalizingPackingNotes()?"Y":"N");
        // Optional references bind SQL NULL as NUMERIC when absent, so the column stays empty
        // rather than holding 0.
        if(ws.getStockRoom() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, ws.getStockRoom().getID());
        stmt.setString(idx++,  ws.isDelNoteAllowDeliveryVariations()?"Y":"N");
        stmt.setInt(idx++,  ws.getPutUpDocuments());
        stmt.setString(idx++,  ws.getIPAddress());
        stmt.setInt(idx++,  ws.getPortNumber());
        stmt.setLong(idx++,  ws.getOutscanORPacks() );
        // This flag is stored as 1/0, unlike the "Y"/"N" flags around it.
        stmt.setInt(idx++, ws.isAllowCopyDeliveryNote() ? 1 : 0);
        stmt.setInt(idx++,  ws.getDelNoteAllPlantDepartments() );
        
        if(ws.getSignalLightsSet() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, ws.getSignalLightsSet().getID());
        
        
        if(ws.getReportServerCluster() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, ws.getReportServerCluster().getID());
        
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
        // These two values are bound as single bytes.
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
        // getPreferenceOpenLastUsed() must be non-null, because its option number is read without
        // a check.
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
        // The port, rack and error box numbers are nullable boxed values. An absent value is
        // stored as NULL instead of failing on unboxing.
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
        // Stored as 1/0 rather than "Y"/"N".
        stmt.setInt(idx++, ws.isAutoPrintCntSticker() ? 1 : 0);  
        
        stmt.setString(idx++, ws.isPrintStrapLabel() ? "Y" : "N"); 
        stmt.setString(idx++, ws.isPrintParkNote() ? "Y" : "N");
        
        stmt.setInt(idx++, ws.getContainerStickerPrintMoment());
        stmt.setInt(idx++, ws.getContainerScanMoment());
        stmt.setInt(idx++, ws.getWeightCaptureMoment());
        
        if(ws.getPeripheralAgent() == null){
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, ws.getPeripheralAgent().getID());    
        }       
        
        // Returns the ID assigned above, not a key generated by the database.
        stmt.execute();
        return ws.getID();
    }
}
