package obvatia.bl.scan;

import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The steps after the tags of a multi-read batch were registered, each done by the database
 * package PACK_MULTIREAD on the whole batch: completing the out scan or the receive scan of the
 * bundles read, the up phase, and the processing of a checked stack.
 */
@Service
public class MultiReadScanBatchProcessing {

	/**
	 * All work is done by the database package on the batch ID; these methods pass values through
	 * unchanged.
	 */
	private PDMultiReadScanBatch pdMultiReadScanBatch;

	/**
	 * @param result the operator's verdict on the stack of the size
	 * @return the ID of the packing note made for the stack; negative: an error code
	 */
	public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException {
		// A negative value is an error code and not a packing note ID, so test the sign before
		// using it.
		return pdMultiReadScanBatch.doStackCheckProcessing(multiReadScanBatchID, stackSize, result);
	}

	/** @return the result code of completing the out scan of the bundles of the batch */
	public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
		// The meaning of the result code is defined by PACK_MULTIREAD, not here.
		return pdMultiReadScanBatch.doCompleteBundleOutscan(multiReadScanBatchID);
	}

	/** @return the result code of completing the receive scan of the bundles of the batch */
	public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatch.doCompleteBundleReceiveScan(multiReadScanBatchID);
	}

	/** @return the result code of the up phase of the batch */
	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatch.doUpPhaseProcessing(multiReadScanBatchID);
	}
}
