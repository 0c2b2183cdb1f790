package obvatia.rest.client.controllers.scan;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultireadScanProcessing;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultireadProcedureResultDTO;
import obvatia.rest.client.dtos.MultireadProcessValidateParamsDTO;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest Controller for Multiread Batch related items.
 */
@RestController
@RequestMapping("/client/multiReadScanBatch")
@AbsTransactional
public class MultiReadScanBatchController implements GenericController {

    /**
     * No injection annotation or constructor sets this field in the class as shown, so every
     * endpoint below relies on it being assigned from outside before a request arrives.
     */
    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private MultireadScanProcessing multireadScanProcessing;


    /**
     * Create MultiRead batch.
     *
     * @param packingNoteID the packing note id
     * @return the multiread batch persistent id
     * @throws ServerArchipelException the server archipel exception
     */
    @PostMapping
    @AbsTransactional(doCommit = true)
    public long createMultiReadScanBatch(@RequestBody long packingNoteID) throws ServerArchipelException {
        // The batch is stamped with the business unit and workstation of the calling session, not
        // values from the request body, so two clients posting the same packing note still get
        // separate batches tied to their own sessions.
        MultiReadScanBatch multireadScanBatch = new MultiReadScanBatch();
        multireadScanBatch.setBusinessUnit(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit());
        multireadScanBatch.setWorkstation(ServerSessionMgr.getCurrentSession().getWorkstation());
        // Zero or a negative id means no packing note; the batch is then created without one
        // rather than pointing at a packing note that cannot exist.
        if (packingNoteID > 0) {
            multireadScanBatch.setPackingNote(new PackingNote(packingNoteID));
        }
        // Returns the persistent id assigned on creation; the client passes it as the path
        // variable to the other endpoints of this controller.
        return pdMultiReadScanBatch.createInfo(multireadScanBatch);
    }

    /**
     * Delete multiread batch.
     *
     * @param multiReadScanBatchID the multiread batch id
     * @throws ServerArchipelException the server archipel exception
     */
    @DeleteMapping("/{multiReadScanBatchID}")
    @AbsTransactional(doCommit = true)
    public void deleteMultiReadScanBatch(@PathVariable long multiReadScanBatchID) throws ServerArchipelException {
        // Runs inside a committing transaction, so the removal is persisted when the method
        // returns without an exception.
        pdMultiReadScanBatch.remove(multiReadScanBatchID);
    }

    /**
     * Validate and process Multiread batch.
     *
     * @param multireadScanBatchID  the multiread batch id
     * @param processValidateParams the process and validate parameters
     * @return the procedure result
     * @throws ServerArchipelException the server archipel exception
     */
    @PostMapping("/{multireadScanBatchID}/validateAndProcessBatch")
    @AbsTransactional(doCommit = true)
    public MultireadProcedureResultDTO validateAndProcessBatch(@PathVariable long multireadScanBatchID,
                                                               @RequestBody MultireadProcessValidateParamsDTO processValidateParams) throws ServerArchipelException {
        // Validation and processing are delegated together, so both happen within the one
        // committing transaction opened for this request.
        return multireadScanProcessing.validateAndProcessBatch(multireadScanBatchID, processValidateParams);
    }

    /**
     * Complete bundle outscan.
     *
     * @param multireadScanBatchID the multiread scan batch id
     */
    @PostMapping("/{multireadScanBatchID}/completeBundleOutscan")
    @AbsTransactional(doCommit = true)
    public void doCompleteBundleOutscan(@PathVariable long multireadScanBatchID) throws ServerArchipelException {
        pdMultiReadScanBatch.doCompleteBundleOutscan(multireadScanBatchID);
    }

    /**
     * Start up phase processing.
     *
     * @param multireadScanBatchID the multiread scan batch id
     */
    @PostMapping("/{multireadScanBatchID}/startUpPhaseProcessing")
    @AbsTransactional(doCommit = true)
    public void doStartUpPhaseProcessing(@PathVariable long multireadScanBatchID) throws ServerArchipelException {
        // The endpoint path says start-up phase while the call is doUpPhaseProcessing; the names
        // differ, so search for both when tracing this flow.
        pdMultiReadScanBatch.doUpPhaseProcessing(multireadScanBatchID);
    }
}
