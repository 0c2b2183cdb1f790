/*
 * Picks up the current plant's tax batch-control records whose status is completed (3) or failed
 * (4) and settles the invoices they cover. Failed batches go first: their invoice headers and
 * route-control extra info are marked failed, and the batch is closed. For each completed batch,
 * the transaction logs are grouped by document number and each invoice is sorted into failed,
 * skipped or successful. Tax lines for the successful invoices are then rebuilt in a new
 * transaction. If that work throws, the batch is sent down the failed path. The failing invoice ID
 * stored on the VertexBatchControl object carries the error from the transactional step back to
 * its caller, and route finalization for pending taxation runs last.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.TaxAuthoritiesDTO;
import obvatia.bl.billing.VertexBatchControl;
import obvatia.bl.billing.VertexCalculateTaxService;
import obvatia.bl.billing.VertexTransactionLog;
import obvatia.bl.customer.Country;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineExtraInfo;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDVertexBatchControl;
import obvatia.dal.billing.PDVertexTransactionLog;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Scheduled-process service with no per-run state in its fields apart from the data-access and
 * service collaborators. Run state travels through method parameters and the VertexBatchControl
 * instances.
 */
@Service
public class ProcessImportVertexBCITaxResponse implements MethodObject, IScheduledProcessProcessor {

	/**
	 * Prefix of the error stored for an invoice whose logs do not share one accepted status,
	 * giving text such as "Mixed Tax status(es) : [2, 4]".
	 */
	public static final String MIXED_TAX_STATUSES_ERROR_MSG = "Mixed Tax status(es)";

	/**
	 * Two-space indent for log lines; it is doubled for detail lines written while one invoice is
	 * being processed.
	 */
	private static final String SPACE = "  ";

	private PDVertexBatchControl pdVertexBatchControl;

	private PDVertexTransactionLog pdVertexTransactionLog;

	private PDInvoiceHeader pdInvoiceHeader;

	private PDRouteControlExtraInfo pdRouteControlExtraInfo;

	private PDInvoiceLineTax pdInvoiceLineTax;

	private PDInvoiceLine pdInvoiceLine;

	private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;

	private PDRouteControl pdRouteControl;

	private PDStates pdStates;

	private PDCityCounty pdCityCounty;

	private PDCountry pdCountry;

	private PDRouteTransaction pdRouteTransaction;

	/**
	 * Used only on the distribution path, to reassign turnover groups and create AR details once
	 * taxes have been rebuilt.
	 */
	private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;

	/**
	 * Builds invoice-line tax records and tax invoice lines from the transaction logs; the boolean
	 * argument it receives differs between quotation (true) and distribution (false).
	 */
	private VertexCalculateTaxService vertexCalculateTaxService;

	/**
	 * Accepts any settings, so execute is never blocked by a configuration check.
	 */
	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile log) throws ServerArchipelException {
		return true;
	}

	/**
	 * One query fetches both status groups and they are split in memory. Failed batches are
	 * handled before completed ones, and route finalization runs even when both lists are empty.
	 */
	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessImportVertexBCITaxResponse_Res");

		// batch statuses: 3 = completed, 4 = failed
		ArrayList<Integer> validBatchStatusList = new ArrayList<>(2);
		validBatchStatusList.add(3);
		validBatchStatusList.add(4);

		SelectionCriteria sc = new SelectionCriteria();
		// Restricts the query to the two statuses in the list and to the current plant's ID.
		sc.addCondition("BATCHSTATUS", 17, validBatchStatusList, 9);
		sc.addEqualCondition("PLANT_ID", getCurrentPlant().getID());

		List<VertexBatchControl> vertexBatchControlList = pdVertexBatchControl.getCollection(sc);

		// A batch with any status other than 3 or 4 falls into neither list, so only these two
		// groups are processed.
		List<VertexBatchControl> vertexBatchControlListWithStatusFailed = filteredList(vertexBatchControlList, 4);
		if (!vertexBatchControlListWithStatusFailed.isEmpty()) {
			processVertexBatchControlLinesThatFailed(vertexBatchControlListWithStatusFailed, processingLog, plantProcess, res);
		}

		List<VertexBatchControl> vertexBatchControlListWithStatusCompleted = filteredList(vertexBatchControlList, 3);
		if (!vertexBatchControlListWithStatusCompleted.isEmpty()) {
			processVertexBatchControlLinesThatWereCompleted(vertexBatchControlListWithStatusCompleted, processingLog, plantProcess, res);
		}

		getBean(ProcessRouteFinalization.class).processPendingTaxationForRouteFinalization(processingLog);
	}

	/**
	 * Returns a new list that keeps the query order and is empty when no batch has the given
	 * status.
	 */
	private static List<VertexBatchControl> filteredList(List<VertexBatchControl> vertexBatchControlList, int status) {
		Predicate<VertexBatchControl> filterByStatus = vertexBatchControl -> vertexBatchControl.getBatchStatus() == status;
		return vertexBatchControlList.stream().filter(filterByStatus).collect(Collectors.toList());
	}

	/**
	 * Each batch is handled on its own. A ServerArchipelException for one batch is logged, sets
	 * the plant process status to 3, and the loop moves on to the next batch.
	 */
	public void processVertexBatchControlLinesThatFailed(List<VertexBatchControl> vertexBatchControlList, ScheduledProcessLogFile processingLog,
																 PlantProcess plantProcess, ABSResourceBundle res) throws ServerArchipelException {
		processingLog.addMessageLinePlusNewLine(res.getString("msgFailedBatches"));

		for (VertexBatchControl vbc : vertexBatchControlList) {
			try {
				addLogMessageForTypeOfBatch(processingLog, vbc, res);

				// Re-reads the status from the database, so a batch whose status moved away from 4
				// since the query is only logged and left alone.
				if (checkBatchStatus(processingLog, vbc, 4, res)) {
					// A null map means no per-invoice errors are written. The false flag makes the
					// single-batch step reset the invoice headers and, for distribution, the
					// settlement status.
					runThroughProxy(this).processVertexBatchControlLinesThatFailedForASingleVBCTransaction(vbc, processingLog, null,
							false, res);
				}
			} catch (ServerArchipelException e) {
				processingLog.addMessageLinePlusNewLine(res.getString("msgFailedToUpdateInvoiceWhenFailed"), 3);
				plantProcess.setStatus(3);
				ExceptionHandler.handle(e, "Failed to update invoice header tax status for vertex batch control with status failed!");
			}
		}
	}

	protected void addLogMessageForTypeOfBatch(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res)
			throws ServerArchipelException {
		String message = vbc.isDistributionBatch() ? res.getString("msgStartedBatchDistribution") : res.getString("msgStartedBatchQuotation");
		processingLog.addMessageLinePlusNewLine(MessageFormat.format(message, vbc.getBatchID()));
	}

	/**
	 * Runs in its own committed transaction, then closes the batch. It writes status 3 only for a
	 * distribution batch arriving from the completed flow, and 7 otherwise. Example: a
	 * distribution batch whose completed processing threw gets 3, while a quotation batch in the
	 * same case, or any batch from the failed list, gets 7.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void processVertexBatchControlLinesThatFailedForASingleVBCTransaction(VertexBatchControl vbc, ScheduledProcessLogFile processingLog,
																					 Map<String, String> failedVertexTransactionLogMap, boolean fromCompleteFlowJumpingToFailed,
																					 ABSResourceBundle res) throws ServerArchipelException {
		processVertexBatchControlLinesThatFailedForASingleVBC(vbc, processingLog, failedVertexTransactionLogMap, fromCompleteFlowJumpingToFailed,
				res);
		pdVertexBatchControl.updateVertexBatchControlStatus(vbc.getBatchID(),
				vbc.isDistributionBatch() && fromCompleteFlowJumpingToFailed ? 3 : 7);
	}

	/**
	 * Also called directly inside processCompleteBatchTransaction, with the failed-invoice map and
	 * a false flag, so it runs within that transaction. Distribution batches set route-control
	 * extra info to tax status 6 and quotation batches to 3.
	 */
	private void processVertexBatchControlLinesThatFailedForASingleVBC(VertexBatchControl vbc, ScheduledProcessLogFile processingLog,
																		   Map<String, String> failedVertexTransactionLogMap, boolean fromCompleteFlowJumpingToFailed,
																		   ABSResourceBundle res) throws ServerArchipelException {
		if (vbc.isDistributionBatch()) {
			if (!fromCompleteFlowJumpingToFailed) {
				// Skipped when coming from the completed flow. There, the caller has already
				// written the error onto the failing invoice header only, and the settlement
				// status is not reset.
				pdVertexBatchControl.updateInvoiceHeaderTaxStatusToFailed(vbc, "2");
				pdRouteControl.updateSettlementStatusNotStartedUsingTheBatchID(vbc.getBatchID());
				processingLog.addMessageLinePlusNewLine(res.getString("msgSettlementBackNotStarted"));
			}

			updateToFailed(vbc, 6, failedVertexTransactionLogMap);
			processingLog.addMessageLinePlusNewLine(res.getString("msgRCSetToFailed"));
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgSettledBatchComplete"), vbc.getBatchID()));
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCfailedSetToComplete"), vbc.getBatchID()));
		} else {
			if (!fromCompleteFlowJumpingToFailed) {
				pdVertexBatchControl.updateInvoiceHeaderTaxStatusToFailed(vbc, "1");
			}

			updateToFailed(vbc, 3, failedVertexTransactionLogMap);
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgUnsettledBatchFinalized"), vbc.getBatchID()));
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCfailed"), vbc.getBatchID()));
		}
	}

	/**
	 * An error updating route-control extra info is logged and swallowed so the per-invoice
	 * updates still run. A null or empty map skips the loop. The status computed per invoice
	 * equals the one callers pass in (6 for distribution, 3 for quotation).
	 */
	private void updateToFailed(VertexBatchControl vbc, int taxStatusFailed, Map<String, String> failedVertexTransactionLogMap) throws ServerArchipelException {
		try {
			pdRouteControlExtraInfo
					.updateRouteControlExtraInfoTaxStatus(vbc.getBatchID(), taxStatusFailed);
		} catch (Exception e) {
			ExceptionHandlerServer.writeExceptionToLog(e, "");
		}

		if (!CollectionUtils.isEmpty(failedVertexTransactionLogMap)) {
			for (Map.Entry<String, String> vtlEntry : failedVertexTransactionLogMap.entrySet()) {
				// Keys are document numbers held as text, e.g. "100234" becomes 100234L. A
				// non-numeric key throws NumberFormatException and stops the remaining entries.
				Long invoiceNr = Long.parseLong(vtlEntry.getKey());
				long invoiceHeaderID = pdInvoiceHeader.geInvoiceHeaderIDByNumber(invoiceNr);
				int taxStatus = vbc.isDistributionBatch() ? 6 : 3;
				String error = vtlEntry.getValue();
				pdInvoiceHeader.updateTaxStatusAndError(invoiceHeaderID, taxStatus, error);
			}
		}
	}


	/**
	 * Exceptions from the skip check or the log query are not caught per batch and propagate to
	 * execute. Only the tax-building step is guarded, inside processCompleteBatch.
	 */
	private void processVertexBatchControlLinesThatWereCompleted(List<VertexBatchControl> vertexBatchControlList,
                                                                    ScheduledProcessLogFile processingLog,
                                                                    PlantProcess plantProcess,
                                                                    ABSResourceBundle res) throws ServerArchipelException {
		processingLog.addMessageLinePlusNewLine(res.getString("msgCompleteBatches"));
		for (VertexBatchControl vbc : vertexBatchControlList) {
			addLogMessageForTypeOfBatch(processingLog, vbc, res);
			if (skipBatchPartiallyProcessedByBCI(vbc, res, processingLog)) {
				continue;
			}

			List<VertexTransactionLog> allVertexBatchTransactionLogList = getVertexTransactionLogList(vbc);
			// Yields one entry per invoice number. Null document numbers were already removed,
			// which matters because groupingBy rejects a null key.
			HashMap<String, List<VertexTransactionLog>> allVTLMap = (HashMap<String, List<VertexTransactionLog>>) allVertexBatchTransactionLogList.stream().collect(Collectors.groupingBy(VertexTransactionLog::getDocumentNumber));

			//map containing the Invoice number as key and the error text from its VTLs as value
			Map<String, String> failedVTLMap = new HashMap<>();
			//set containing the invoice numbers whose lines all have skipped status
			Set<String> invoiceNumberSkippedStatusSet = new HashSet<>();
			for (Map.Entry<String, List<VertexTransactionLog>> vtlEntry : allVTLMap.entrySet()) {
				extractFailedVertexTransactionLog(vtlEntry, failedVTLMap, invoiceNumberSkippedStatusSet);
			}

			//since we have a list of failed VTLs create a list of successfully processed VTLs
			HashMap<String, List<VertexTransactionLog>> successfullVTLMap = (HashMap<String, List<VertexTransactionLog>>) allVTLMap.clone();
			//filter the ones having the invoice id in the failed map
			successfullVTLMap.keySet().removeAll(failedVTLMap.keySet());
			//filter the ones having from the skipped map
			successfullVTLMap.keySet().removeAll(invoiceNumberSkippedStatusSet);

			// process the successful VTLs if there are any and it is a distribution batch, or if no VTL failed;
			// for quotation when there is any failed VTL don't process the successful ones!
			boolean hasToProcessSuccessfullVTL =
					(!successfullVTLMap.isEmpty() && vbc.isDistributionBatch()) || failedVTLMap.isEmpty();
			// Each invoice ends up in exactly one group: failed map, skipped set (every log has
			// status 3) or the successful map. Examples: a quotation batch with one failed invoice
			// gets false, so nothing is taxed. A distribution batch with failed and successful
			// invoices gets true. A batch with no failures gets true even when its successful map
			// is empty.
			processCompleteBatch(processingLog, vbc, successfullVTLMap, failedVTLMap, hasToProcessSuccessfullVTL, plantProcess, res);
		}
	}

	/**
	 * The DAO makes the decision. A skipped batch is logged at level 2 and its status is not
	 * changed here, so it matches the next run's query while it stays at 3.
	 */
	private boolean skipBatchPartiallyProcessedByBCI(VertexBatchControl vbc, ABSResourceBundle res, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
		boolean shouldSkipBatch = pdVertexTransactionLog.shouldSkipBatch(vbc.getBatchID());
		if (shouldSkipBatch) {
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCSkipped"), vbc.getBatchID()), 2);
		}
		return shouldSkipBatch;
	}

	/**
	 * Drops logs with a null document number or one ending in "LD", e.g. "100234LD"; an empty
	 * result gives an empty map downstream.
	 */
	protected List<VertexTransactionLog> getVertexTransactionLogList(VertexBatchControl vbc) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("BATCHID", 1, Long.valueOf(vbc.getBatchID()), 9);
		List<VertexTransactionLog> vertexTransactionLogList = pdVertexTransactionLog.getCollection(sc);
		vertexTransactionLogList = vertexTransactionLogList.stream().filter(vtl -> vtl.getDocumentNumber() != null && !vtl.getDocumentNumber().endsWith("LD")).collect(Collectors.toList());
		return vertexTransactionLogList;
	}


	/**
	 * Examples: statuses {4} take the first log's error text, or its root exception when the text
	 * is empty. {2} or {3} give no error. {2, 4}, or a single other status such as {1}, keep the
	 * mixed-status message and count as failed.
	 */
	private static void extractFailedVertexTransactionLog(Map.Entry<String, List<VertexTransactionLog>> vtlEntry, Map<String, String> failedVTLMap, Set<String> invoiceNumberSkippedStatusSet) {
		String invoiceNumber = vtlEntry.getKey();
		List<VertexTransactionLog> vtlList = vtlEntry.getValue();
		//set of the statuses found in all vtl lines for a specific invoice
		Set<Integer> vtlStatusSet = vtlList.stream().map(vtl -> vtl.getStatus()).collect(Collectors.toSet());
		String vtlError = MIXED_TAX_STATUSES_ERROR_MSG + " : " + vtlStatusSet;
		if (vtlStatusSet.size() == 1) {
			if (vtlStatusSet.contains(4)) {
				//if all the statuses are Failed get error from the first line
				vtlError = ABSStringUtils.isEmpty(vtlList.get(0).getErrorText()) ? vtlList.get(0).getRootException() : vtlList.get(0).getErrorText();
			} else if (vtlStatusSet.contains(2) || vtlStatusSet.contains(3)) {
				//all lines share one of these statuses, so the invoice has no error
				vtlError = null;
			}
		}

		//if error is not null than consider list of VTLs as failed
		if (vtlError != null) {
			failedVTLMap.put(invoiceNumber, vtlError);
		}
		// Invoices whose logs all have status 3 carry no error yet are recorded as skipped, so
		// they are neither taxed nor marked failed.
		if (vtlStatusSet.size() == 1 && vtlStatusSet.contains(3)) {
			invoiceNumberSkippedStatusSet.add(invoiceNumber);
		}
	}


	/**
	 * Catches any exception from the transactional step, including the RuntimeException it
	 * rethrows. If a failing invoice ID greater than zero was recorded on vbc, that header gets
	 * tax status 6 (distribution) or 3 (quotation) with the exception message. The failed flow
	 * then runs in a new transaction with the jump flag set, and the plant process status becomes
	 * 3.
	 */
	public void processCompleteBatch(ScheduledProcessLogFile processingLog, VertexBatchControl vbc,
										 Map<String, List<VertexTransactionLog>> successfullVertexTransactionLogMap,
										 Map<String, String> failedVertexTransactionLogMap, boolean hasToProcessSuccessfullVTL,
										 PlantProcess plantProcess, ABSResourceBundle res)
			throws ServerArchipelException {
		try {
			runThroughProxy(this).processCompleteBatchTransaction(processingLog, vbc,
					successfullVertexTransactionLogMap, failedVertexTransactionLogMap,
					hasToProcessSuccessfullVTL, plantProcess, res);
		} catch (Exception e) {
			// The ID stays at -1 when the failure came before any invoice header was loaded, so no
			// header is updated in that case.
			if (vbc.getFaillingInvoiceID() > 0) {
				if (vbc.isDistributionBatch()) {
					pdInvoiceHeader.updateTaxStatusAndError(vbc.getFaillingInvoiceID(),
							6, e.getMessage());
				} else {
					pdInvoiceHeader.updateTaxStatusAndError(vbc.getFaillingInvoiceID(),
							3, e.getMessage());
				}
			}

			runThroughProxy(this).processVertexBatchControlLinesThatFailedForASingleVBCTransaction(vbc, processingLog,
					null, true, res);
			plantProcess.setStatus(3);
			ExceptionHandlerServer.writeExceptionToLog(e, "");
		}
	}

	/**
	 * If a lock or the status recheck fails, this returns without writing any status, leaving the
	 * batch for a later run. Otherwise it taxes the successful invoices, marks the failed ones,
	 * and closes the batch with status 7, all in one new transaction.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void processCompleteBatchTransaction(ScheduledProcessLogFile processingLog, VertexBatchControl vbc,
													Map<String, List<VertexTransactionLog>> successfullVertexTransactionLogMap,
													Map<String, String> failedVertexTransactionLogMap, boolean hasToProcessSuccessfullVTL,
													PlantProcess plantProcess, ABSResourceBundle res)
			throws ServerArchipelException {

		if (!lockAndCheckShouldProcessBatch(processingLog, vbc, res)) {
			return;
		}

		if (hasToProcessSuccessfullVTL) {
			// -1 means no invoice has been reached yet. After each header loads, this holds that
			// header's ID, so an exception points at the invoice being processed.
			long faillingInvoiceID = -1;
			try {
				for (Map.Entry<String, List<VertexTransactionLog>> entry :
						successfullVertexTransactionLogMap.entrySet()) {
					Long invoiceNr = Long.parseLong(entry.getKey());
					InvoiceHeader invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceNr);
					List<VertexTransactionLog> vertexTransLogList = entry.getValue();

					faillingInvoiceID = invoiceHeader.getID();
					// Only the first log of the invoice decides this. Batch type 2 writes batch
					// status 7 without creating tax lines for this invoice, and the loop goes on.
					if (vertexTransLogList.get(0).getBatchType() == 2) {
						pdVertexBatchControl.updateVertexBatchControlStatus(vbc.getBatchID(),
								7);
					} else {
						processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgProcessingInvoice"), invoiceNr, invoiceHeader.getID()));
						// Loads the lines that both tax-building branches read through
						// invoiceHeader.getInvoiceLines().
						pdInvoiceHeader.loadInvoiceLinesForVertexBCITax(invoiceHeader, vbc.isDistributionBatch());
						if (vbc.isDistributionBatch()) {
							createInvoiceLineTaxFromBCIDistribution(processingLog, vbc, invoiceHeader, vertexTransLogList, res);
						} else {
							createInvoiceLineTaxFromBCIQuotation(processingLog, vbc, invoiceHeader, vertexTransLogList, res);
						}
					}
				}

				// The distribution branch catches its own errors and only records the invoice on
				// vbc. This check turns that record into a failure of the whole batch after every
				// invoice has been tried, whereas quotation errors are thrown straight out of the
				// loop.
				if (vbc.getFaillingInvoiceID() > 0) {
					faillingInvoiceID = vbc.getFaillingInvoiceID();
					throw new ServerArchipelException(MessageFormat.format(res.getString("msgInvoiceHeaderFailed"),
							vbc.getFaillingInvoiceID()));
				} else {
					updateRouteControlExtraInfoTaxStatus(processingLog, vbc, res);
					updateRouteControlAmounts(vbc);
					processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCCompleted"),
							vbc.getBatchID()));
				}
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.writeExceptionToLog(e, "");
				vbc.setFaillingInvoiceID(faillingInvoiceID);
				processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgError"), e.getMessage(), e.getOriginalMessage(), 3));
				processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCFailedToComplete"), vbc.getBatchID()), 3);
				// Rethrown as unchecked so that processCompleteBatch's catch runs the failed flow;
				// only the message of the checked exception is kept.
				throw new RuntimeException(e.getMessage());
			}
		}

		// Failed invoices are marked inside this same transaction with the jump flag false. Their
		// headers are reset, and for distribution batches the settlement status is reset too.
		if (!failedVertexTransactionLogMap.isEmpty()) {
			processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgBatchCompletedWithFailedLines"), vbc.getBatchID()));
			processVertexBatchControlLinesThatFailedForASingleVBC(vbc, processingLog, failedVertexTransactionLogMap, false, res);
		}

		// Written last, so this close is reached only when the lock check passed and no exception
		// escaped.
		pdVertexBatchControl.updateVertexBatchControlStatus(vbc.getBatchID(),
				7);
	}

	/**
	 * Only quotation batches recalculate the route control's prebill and pay-this amounts. The
	 * lookup is the same one lockRouteControl makes with true.
	 */
	private void updateRouteControlAmounts(VertexBatchControl vbc) throws ServerArchipelException {
		if (!vbc.isDistributionBatch()) {
			long routeControlID = pdRouteControl.getRouteControlForVBC(vbc.getBatchID(), false);
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(routeControlID, true);
		}
	}

	/**
	 * Checks in order: route control (quotation only), then the batch row, then whether the status
	 * is still 3. The first failure returns false without raising an error.
	 */
	private boolean lockAndCheckShouldProcessBatch(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
		if (lockRouteControl(processingLog, vbc, res)) {
			if (lockVertexBatchControl(processingLog, vbc, res)) {
				return checkBatchStatus(processingLog, vbc, 3, res);
			}
		}
		return false;
	}

	/**
	 * Only ResourceBusyException is turned into a logged false; any other exception propagates to
	 * the caller.
	 */
	private boolean lockVertexBatchControl(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res)
			throws ServerArchipelException {
		try {
			pdVertexBatchControl.lockAndGetUpdateInfo(vbc);
		} catch (ResourceBusyException e) {
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCLocked"),
					vbc.getBatchID()));
			return false;
		}
		return true;
	}

	/**
	 * Distribution batches skip this check and always pass it.
	 */
	private boolean lockRouteControl(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
		if (!vbc.isDistributionBatch()) {
			try {
				pdRouteControl.getRouteControlForVBC(vbc.getBatchID(), true);
			} catch (ResourceBusyException e) {
				processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgRouteControlLocked"),
						vbc.getBatchID()));
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the current status from the database rather than from vbc, and logs the actual value
	 * on a mismatch. It is called with 4 on the failed path and 3 on the completed path.
	 */
	private boolean checkBatchStatus(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, int validBatchStatus, ABSResourceBundle res) throws ServerArchipelException {
		int batchStatus = pdVertexBatchControl.getBatchStatus(vbc.getBatchID());
		if (validBatchStatus != batchStatus) {
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCStatusChanged"),
					vbc.getBatchID(),
					batchStatus));
			return false;
		}
		return true;
	}

	/**
	 * Uses 5 for distribution and 2 for quotation. A failure is logged at level 3 but does not
	 * fail the batch.
	 */
	private void updateRouteControlExtraInfoTaxStatus(ScheduledProcessLogFile processingLog,
														  VertexBatchControl vbc, ABSResourceBundle res) throws ServerArchipelException {
		int newTaxStatus = vbc.isDistributionBatch() ?
				5 : 2;
		try {
			pdRouteControlExtraInfo.updateRouteControlExtraInfoTaxStatus(vbc.getBatchID(), newTaxStatus);
		} catch (Exception e) {
			ExceptionHandlerServer.writeExceptionToLog(e, "");
			processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgErrorUpdatingRCE"), e.getMessage()), 3);
		}
	}

	/**
	 * The country is set on the customer first because getTaxAuthoritiesUS reads it later. Any
	 * exception is logged and the invoice ID is recorded on vbc instead of being rethrown, so the
	 * remaining invoices still run and the caller fails the batch afterwards.
	 */
	private void createInvoiceLineTaxFromBCIDistribution(ScheduledProcessLogFile processingLog,
																		 VertexBatchControl vbc,
																		 InvoiceHeader invoiceHeader,
																		 List<VertexTransactionLog> vertexTransLogList,
																		 ABSResourceBundle res)
			throws ServerArchipelException {

		try {
			invoiceHeader.getCustomer().setCountry(pdCountry.getCountryOfCustomer(invoiceHeader.getCustomer().getID()));
			// Snapshot taken before the old tax lines are deleted, for comparison with the total
			// after rebuilding.
			double totalTaxBeforeDistribution = getVAT(invoiceHeader.getID());
			checkIfInvoicesAreFromCurrentRoute(vbc, invoiceHeader, processingLog, res);
			// The route check only logs a warning; deletion goes ahead either way.
			deleteTaxLinesForInvoiceHeader(invoiceHeader);

			processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgDeletingTaxes"));
			//lines for tax-only adjustment products are taken out of tax processing before the new tax lines are created
			processInvoiceLineTypeProductVertexTaxOnly(invoiceHeader);

			vertexCalculateTaxService.createInvoiceLineTaxRecordsAfterBCI(invoiceHeader, vertexTransLogList, false);
			vertexCalculateTaxService.createInvoiceLinesForTaxAndUpdateInvoiceHeader(vbc.getBatchID(), invoiceHeader, false);

			processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgNewTaxesRecreated"));

			TaxAuthoritiesDTO taxAuthoritiesUS = getTaxAuthoritiesUS(invoiceHeader.getCustomer().getCountry(), vertexTransLogList, res);

			settlementAndSoilCountProcessing.updateTurnoverGroupForInvoiceLineWithLoadedTurnoverGroups(null, taxAuthoritiesUS, invoiceHeader);
			settlementAndSoilCountProcessing.createARDetails(invoiceHeader.getID(), (ArrayList<InvoiceLine>) invoiceHeader.getInvoiceLines(), getCurrentBusinessUnit(), true);
			processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgSettingTurnoverGroupsPerLines"));

			pdInvoiceHeader.updateTaxStatusAndError(invoiceHeader.getID(), 5, null);
			processingLog.addMessageLinePlusNewLine(SPACE + SPACE + res.getString("msgInvoiceTaxSuccessful"));

			double totalTaxAfterDistribution = getVAT(invoiceHeader.getID());
			// Exact comparison of the two sums. Example: 12.5 before and 12.75 after logs a
			// level-3 warning, but the invoice keeps tax status 5.
			if (totalTaxBeforeDistribution != totalTaxAfterDistribution) {
				processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgDifferentTaxesBeforeAndAfterDistribution"), totalTaxBeforeDistribution, totalTaxAfterDistribution), 3);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.writeExceptionToLog(e, "Error Processing invoice = " + invoiceHeader.getInvoiceNumber());
			processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgErrorProcessingInvoice"), invoiceHeader.getInvoiceNumber(), e.getMessage()), 3);
			vbc.setFaillingInvoiceID(invoiceHeader.getID());
		}
	}

	/**
	 * Route transactions are updated for the type-18 line IDs before those lines are deleted, and
	 * after the invoice's tax records are removed.
	 */
	private void deleteTaxLinesForInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		pdInvoiceLineTax.deleteTaxesForInvoiceHeader(invoiceHeader.getID());
		List<Long> invoiceLineIDs = pdInvoiceLine.getInvoiceLineIDsByType(invoiceHeader.getID(), 18L);
		pdRouteTransaction.updateRouteTransactionsForDeletedInvoiceTaxLines(invoiceLineIDs);
		pdInvoiceLine.deleteInvoiceLinesById(invoiceLineIDs);
	}

	/**
	 * Product lines with a null product are left unchanged. Only lines whose product the DAO flags
	 * as a tax-only adjustment are changed.
	 */
	private void processInvoiceLineTypeProductVertexTaxOnly(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		List<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();
		for (InvoiceLine invoiceLine : invoiceLines) {
			if (invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct) invoiceLine).getProduct() != null && pdVertexTransactionLog.isProductForTaxOnlyAdjustmentInd(((InvoiceLineProduct) invoiceLine).getProduct().getID())) {
				//set invoice line type to an unconfigured invoice line type so that it is no longer seen as Tax Only
				invoiceLine.setExtend(false);
				invoiceLine.getInvoiceLineType().setID(Integer.MAX_VALUE);
				// Only the EXTEND column is persisted. The line-type change above stays in memory
				// for the tax creation that follows.
				pdInvoiceLine.updateColumn("INVOICELINE", "INVOICELINE_ID", invoiceLine.getID(), "EXTEND", "N", Types.VARCHAR);
			}

		}
	}

	/**
	 * Sum of the total tax over the invoice's line extra-info rows.
	 */
	private double getVAT(long invoiceHeaderID) throws ServerArchipelException {
		return pdInvoiceLineExtraInfo.getSumTotalTax(invoiceHeaderID);
	}

	/**
	 * Gives only a level-3 warning, never a failure. Invoices of type 2 or 4 are never reported
	 * even when the route differs.
	 */
	private void checkIfInvoicesAreFromCurrentRoute(VertexBatchControl vbc, InvoiceHeader invoiceHeader, ScheduledProcessLogFile processingLog, ABSResourceBundle res) throws ServerArchipelException {
		long routeControlID = pdRouteControlExtraInfo.getRouteControlID(vbc.getBatchID(), 5);
		if (routeControlID != invoiceHeader.getRouteControl().getID() && invoiceHeader.getInvoiceType() != 2
				&& invoiceHeader.getInvoiceType() != 4) {
			processingLog.addMessageLinePlusNewLine(SPACE + MessageFormat.format(res.getString("msgDifferentRoutesOnInvoiceAndBCI"), invoiceHeader.getInvoiceNumber(), vbc.getBatchID()), 3);
		}
	}

	/**
	 * findAny takes one log with a non-null tax area ID. A missing or blank ID throws, which the
	 * distribution branch catches and records as the failing invoice.
	 */
	private TaxAuthoritiesDTO getTaxAuthoritiesUS(Country country, List<VertexTransactionLog> vertexTransLogLinesForCurrentInv, ABSResourceBundle res) throws ServerArchipelException {
		Optional<VertexTransactionLog> taxAreaIDOptionalVTL = vertexTransLogLinesForCurrentInv.stream().filter(t -> t.getTaxAreaID() != null).findAny();

		String taxAreaID = taxAreaIDOptionalVTL.isPresent() ? taxAreaIDOptionalVTL.get().getTaxAreaID() : "";

		if (taxAreaID.isBlank()) {
			throw new ServerArchipelException(res.getString("msgTaxAreaIsBlank"));
		}

		// left-pad short tax area IDs with zeros to 9 characters
		if (taxAreaID.length() < 9) {
			// Example: "4412" becomes "     4412" and then "000004412"; IDs of nine or more
			// characters are left unchanged.
			taxAreaID = String.format("%9s", taxAreaID);
			taxAreaID = taxAreaID.replace(' ', '0');
		}

		TaxAuthoritiesDTO taxAuthoritiesUS = new TaxAuthoritiesDTO();

		if ("US".equals(country.getCode())) {

			// Example: tax area "391234567" gives the state code "39"; no county is looked up for
			// US customers.
			String taxAuthorityCode = taxAreaID.substring(0, 2);
			taxAuthoritiesUS.setState(pdStates.getStateByTaxAuthority(taxAuthorityCode));

		} else {
			// Padding leaves at least nine characters, so this takes the first five, e.g. "39123",
			// for both the state and the county lookups.
			String taxAuthorityCode = taxAreaID.length() > 6 ? taxAreaID.substring(0, 5) : "";
			taxAuthoritiesUS.setState(pdStates.getStateByTaxAuthority(taxAuthorityCode));
			taxAuthoritiesUS.setCounty(pdCityCounty.getCityCountyByTaxAuthority(taxAuthorityCode));
		}

		return taxAuthoritiesUS;
	}

	/**
	 * Unlike the distribution branch, any error is rethrown as a ServerArchipelException carrying
	 * the batch and invoice message. That ends the invoice loop at once and fails the whole batch.
	 */
	private void createInvoiceLineTaxFromBCIQuotation(ScheduledProcessLogFile processingLog, VertexBatchControl vbc, InvoiceHeader invoiceHeader, List<VertexTransactionLog> vertexTransLogList, ABSResourceBundle res) throws ServerArchipelException {

		try {
			vertexCalculateTaxService.createInvoiceLineTaxRecordsAfterBCI(invoiceHeader, vertexTransLogList, true);
			vertexCalculateTaxService.createInvoiceLinesForTaxAndUpdateInvoiceHeader(vbc.getBatchID(), invoiceHeader, true);
			vertexCalculateTaxService.createExtraInvoiceLinesTaxWhenQuotation(invoiceHeader, vbc.getBatchID());
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgInvoiceIsTaxed"), invoiceHeader.getInvoiceNumber()));
		} catch (Exception e) {
			ExceptionHandlerServer.writeExceptionToLog(e, "");
			String message = MessageFormat.format(res.getString("msgFailedToCreateInvoiceLineTax"), vbc.getBatchID(), invoiceHeader.getInvoiceNumber());
			processingLog.addMessageLinePlusNewLine(message, 3);
			// The route ID is added only when the invoice's route stop has a route; the invoice
			// date is always logged.
			processingLog.addMessageLinePlusNewLine(((invoiceHeader.getRouteStop().getRoute() != null) ? MessageFormat.format(res.getString("msgRouteId"), invoiceHeader.getRouteStop().getRoute().getID()) + ", " : "") +
					MessageFormat.format(res.getString("msgInvoiceDate"), invoiceHeader.getInvoiceDate()), 3);
			processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgVBCFailedToComplete"), vbc.getBatchID()), 3);
			throw new ServerArchipelException(message);
		}

	}
}
