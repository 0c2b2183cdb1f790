/*
 * Stores the tags read in a UHF multiread session into a scan batch, then runs the multiread
 * database procedure for one sub-batch. validateAndProcessBatch builds a parameter map and splits
 * the scan events into container tags and product tags. It stores each group through scanService,
 * updates the reader status when anything was stored, and finally calls the procedure and collects
 * its results. The same parameter map is passed to both the storing step and the procedure call.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.UhfService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultiReadScanEventDTO;
import obvatia.rest.client.dtos.MultireadProcedureResultDTO;
import obvatia.rest.client.dtos.MultireadProcessValidateParamsDTO;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MultireadScanProcessing implements MethodObject, IABSInjectable {

    /* Relatii catre baza de date */
    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private PDUHFReaderStatus pdUHFReaderStatus;

    /* Relatii catre alte servicii */
    private UhfService uhfService;
    private ScanService scanService;

    /**
     * Returns null when nothing was stored, unless the operation type is PROCESS_ONLY. In that
     * case the procedure still runs on whatever the sub-batch already holds. The storing step is
     * called through runThroughProxy(this), not directly.
     */
    public MultireadProcedureResultDTO validateAndProcessBatch(long multireadScanBatchID, MultireadProcessValidateParamsDTO processValidateParams) throws ServerArchipelException {
        //initializam mapul de parametri ce va fi trimis ca parametru in functie
        Map<String, String> params = configureMultiReadParameters(processValidateParams);

        //Salvam toate scanarile efectuate in cadrul sesiunii uhf
        final boolean batchBundlesCreated = runThroughProxy(this).createMultiReadScanBatches(multireadScanBatchID, processValidateParams, params);
        if (!batchBundlesCreated && processValidateParams.getOperationType() != MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type) {
            return null;
        }

        /* Rulam procedura multiread pentru sub-batch-ul curent */
        return executeMultiReadProcedure(multireadScanBatchID, processValidateParams, params);
    }

    /**
     * A non-positive configuration ID skips the update. Any exception is logged and swallowed, so
     * a reader status failure never aborts the batch processing that called it.
     */
    private void updateStatusForAttendedUhfReaderConfiguration(long uhfReaderConfigurationId, int status) {
        if (uhfReaderConfigurationId <= 0L) {
            return;
        }
        try {
            UHFReaderStatus uhfReaderStatus = pdUHFReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
            uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLog("Updating status for attended reader configuration failed on ID: " + uhfReaderConfigurationId + " with exception "
                    + ex.getMessage());
        }
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean createMultiReadScanBatchBundlesForProducts(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, Map<String, String> params) {
        // Stays null when params is null or has no PRIMARYID key; the maps built by
        // configureMultiReadParameters only ever hold INSCANDATE.
        String containerPrimaryId = null;
        if (params != null) {
            containerPrimaryId = params.get("PRIMARYID");
        }
        try {
            boolean batchHasContent = false;
            for (String idCode : idCodes) {
                // The service call is placed before the || so that it runs for every idCode. With
                // the operands swapped, short-circuiting would skip every code after the first one
                // that created content.
                batchHasContent = scanService
                        .createMultiReadScanBatchContentsForNonVirtualBundles(multiReadScanBatchID, subBatchNumber, idCode,
                                containerPrimaryId)
                        || batchHasContent;
            }
            return batchHasContent;
        } catch (Exception ex) {
            ExceptionHandlerServer
                    .addToLog("Creating scan batch content for bundle failed for multiread scan batch " + multiReadScanBatchID + " with exception " + ex.getMessage());
            return false;
        }
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean createMultiReadScanBatchContentKnt(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, Map<String, String> params) {
        boolean batchHasContent = false;
        for (String idCode : idCodes) {
            // Same ordering as the product loop: the call sits left of || so that each container
            // code is saved. Unlike the product variant, exceptions here are not caught and reach
            // the caller.
            batchHasContent = scanService.createMultiReadScanBatchContentKnt(multiReadScanBatchID, subBatchNumber, idCode) || batchHasContent;
        }
        return batchHasContent;
    }

    private static Map<String, String> configureMultiReadParameters(MultireadProcessValidateParamsDTO processValidateParams) {
        Map<String, String> params = new HashMap<>();
        // Only the soil scan dialog gets an INSCANDATE entry. Every other dialog gets an empty
        // map.
        if ("MultireadSoilScan".equals(processValidateParams.getDialogCode())) {
            params.put("INSCANDATE", String.valueOf(processValidateParams.getPickupDate()));
        }
        return params;
    }

    private MultireadProcedureResultDTO executeMultiReadProcedure(long multireadScanBatchID, MultireadProcessValidateParamsDTO processValidateParams,
                                                                  Map<String, String> params) throws ServerArchipelException {
        MultireadProcedureResultDTO resultDTO = new MultireadProcedureResultDTO();
        int procedureResult = pdMultiReadScanBatch.doMultiReadProcedure(
                getScreenTypeByDialogName(processValidateParams.getDialogCode()),
                multireadScanBatchID, processValidateParams.getSubBatchNumber(), processValidateParams.getOperationType(), params);
        // Any result of 0 or more loads the procedure's outcome for this batch and sub-batch. A
        // negative result, e.g. -1, returns an otherwise empty DTO that carries only that code.
        if (procedureResult > -1) {
            resultDTO = scanService.extractMultireadInscanProcedureResults(multireadScanBatchID, processValidateParams.getSubBatchNumber());
        }
        resultDTO.setMultireadProcedureResult(procedureResult);
        return resultDTO;
    }

    private static int getScreenTypeByDialogName(String dialogCode) {
        int i;
        // A switch on a null String throws NullPointerException. Since this runs after the scans
        // are stored, an unknown or null dialog code fails only after the batch contents were
        // already saved.
        switch (dialogCode) {
            case "MultireadSoilScan":
                i = 2;
                break;
            case "ConfirmPacking":
                i = 3;
                break;
            case "ConfirmContainerPacking":
                i = 3;
                break;
            default:
                throw new IllegalArgumentException("Screen not yet implemented");
        }
        return i;
    }

    private boolean createMultiReadScanBatches(long multireadScanBatchID, MultireadProcessValidateParamsDTO processValidateParams, Map<String, String> params) {
        if (ABSCollectionsUtils.isEmpty(processValidateParams.getScanEvents())) {
            return false;
        }
        // partitioningBy always yields both the true and false keys, so the two lists below are
        // never null, only possibly empty.
        Map<Boolean, List<String>> groupedIDCodesPerType = processValidateParams.getScanEvents().stream()
                .collect(Collectors.partitioningBy(
                        MultiReadScanEventDTO::isContainerTag,
                        Collectors.mapping(MultiReadScanEventDTO::getIdCode, Collectors.toList())));

        List<String> containersIDCodes = groupedIDCodesPerType.get(true);
        List<String> productsIDCodes = groupedIDCodesPerType.get(false);

        boolean batchBundlesCreated = false;
        // Container tags are stored only when the current session's workstation allows container
        // scans; otherwise they are dropped without notice.
        if (!ABSCollectionsUtils.isEmpty(containersIDCodes) && ServerSessionMgr.getCurrentSession().getWorkstation().isAllowScanContainers()) {
            //Salvam toate scanarile de CONTAINERE efectuate in cadrul sesiunii uhf
            batchBundlesCreated =  createMultiReadScanBatchContentKnt(containersIDCodes, multireadScanBatchID, processValidateParams.getSubBatchNumber(), params);
        }

        if (!ABSCollectionsUtils.isEmpty(productsIDCodes)) {
            //Salvam toate scanarile de produse/dispozitive efectuate in cadrul sesiunii uhf
            batchBundlesCreated = createMultiReadScanBatchBundlesForProducts(productsIDCodes, multireadScanBatchID, processValidateParams.getSubBatchNumber(), params) || batchBundlesCreated;
        }

        // The status value 1 is sent only after at least one tag was stored.
        if (batchBundlesCreated) {
            //actualizam status-ul cititorului
            updateStatusForAttendedUhfReaderConfiguration(processValidateParams.getUhfReaderConfigurationID(), 1);
        }
        return batchBundlesCreated;
    }
}
