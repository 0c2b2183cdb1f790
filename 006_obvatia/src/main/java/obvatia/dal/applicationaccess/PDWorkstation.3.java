package obvatia.dal.applicationaccess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.PersistenceDelegate;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {

    @Override
    public void store(PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {
        Workstation ws = obj;

        // Every set call advances this counter, so each value lands by position. Inserting,
        // removing or reordering a line here shifts every later column and must match the SQL text
        // exactly.
        int index = 1;

        // Plant and business unit are required here. A null plant or business unit throws before
        // anything is executed.
        stmt.setLong(index++, ws.getPlant().getID());
        stmt.setString(index++, ws.getCode());
        stmt.setString(index++, ws.getDescription());
        // Most boolean flags are stored as "Y"/"N" text. The few bound through setInt as 1/0 must
        // keep that form, since the two encodings are not interchangeable per column.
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

        // Optional references are written as SQL NULL when absent. Calling getID() on a missing
        // reference would throw instead.
        if (ws.getPlantDepartment() != null) {
            stmt.setLong(index++, ws.getPlantDepartment().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        stmt.setString(index++, (ws.isAutomaticAddPrefix() ? "Y" : "N"));
        stmt.setString(index++, (ws.isTouchScreenConnected() ? "Y" : "N"));
        stmt.setString(index++, (ws.isStartClientMaximized() ? "Y" : "N"));
        stmt.setLong(index++, sysUserID);
        // The modification time comes from the application clock at bind time, not from the
        // database.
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
        // The increment is kept outside the switch so later parameter positions stay fixed
        // whichever case ran.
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
        stmt.setInt(index++, ws.getPutUpDocuments());
        stmt.setString(index++, ws.getIPAddress());
        stmt.setInt(index++, ws.getPortNumber());
        stmt.setInt(index++, ws.getOutscanORPacks());
        // This flag and the others bound through setInt use 1/0 rather than "Y"/"N".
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
        // These two values are bound as single bytes, so the column receives only the byte range.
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
        // The preference must be set. Its option number is stored, not the object itself.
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

        // The sorting port, rack and error box are nullable integers. Unboxing a null would throw,
        // so each is checked first.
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

        int rows = stmt.executeUpdate();

        // No row was updated
        if (rows == 0) {
            // Zero rows means no record had this ID, so the update is raised as an error rather
            // than passing silently. The code 1403 is the one the rest of the system is given to
            // recognise this case.
            throw new SQLException("", "", 1403);
        }
    }
}
