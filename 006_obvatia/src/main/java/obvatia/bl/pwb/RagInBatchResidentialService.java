/*
 * Takes selected residential items out of circulation one at a time. getItemsToRag selects the
 * item IDs. For each ID the item and its product info are loaded, then PwbService does the actual
 * step. A failing item is counted and reported, and the loop goes on to the next one. Every
 * message goes to the progress callback and to the log file through message. The log exists only
 * outside a test run and is always ended in the finally block.
 */
package obvatia.bl.pwb;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Takes the unique residential items of the selection (of the current business unit) out of
 * circulation one by one, as a single item would be (finished items become ragged items). A test
 * run (log destination -1) does the same in a transaction that is not committed and writes no log.
 */
@Service
public class RagInBatchResidentialService extends GenericService {

	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private AppServerCache appServerCache;

	public void ragInBatchResidential(CallbackObject progress, RagInBatchResidentialSelectionDTO dto, int settingLogDestination, long absLogProcessJobID)
			throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		// Both values must be -1; if only one is -1, a log file is still written.
		boolean testRun = settingLogDestination == -1 && absLogProcessJobID == -1;
		ScheduledProcessLogFile log = null;
		if (!testRun) {
			// The log name carries the run time in the pattern yyyyMMdd_HHhmm, with a time part
			// such as 14h05.
			log = new ScheduledProcessLogFile("RagInBatchResidential", DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), absLogProcessJobID,
					settingLogDestination);
		}
		int done = 0;
		int failed = 0;
		try {
			message(progress, log, res.getString("msgRagInBatchResidential_start"));
			if (testRun) {
				// Passing null for the log sends this note to the progress callback only.
				message(progress, null, res.getString("msgRagInBatchResidential_testRun"));
			}
			List<Long> ids = getItemsToRag(dto);
			if (progress != null) {
				progress.setNoOfUnitsBar(ids.size());
			}
			// The service bean is fetched once and reused for every item.
			PwbService pwbService = getBean(PwbService.class);
			for (Long id : ids) {
				// Cancellation is checked before each item, so items already handled stay handled
				// and the totals are still reported.
				if (progress != null && progress.isProcessCancelled()) {
					break;
				}
				// Only the ID is set here, and the two loads fill in the rest.
				UniqueResidentialItemProduct uri = new UniqueResidentialItemProduct(id);
				try {
					pdUniqueResidentialItem.load(uri);
					try {
						// A missing product record is not a failure here, and the item still goes
						// on to the circulation step.
						pdUniqueResidentialItemProduct.loadInfo(uri, false);
					} catch (NoDataFoundException ndf) {
						// an item without a product is deleted instead of ragged
					}
					pwbService.takeUniqueResidentialItemOutOfCirculation(uri, false, null);
					done++;
					if (log != null) {
						log.addMessageLinePlusNewLine(res.getString("msgRagInBatchResidential_item") + " " + uri.getPrimaryid());
					}
				} catch (ServerArchipelException e) {
					failed++;
					message(progress, log, res.getString("msgRagInBatchResidential_failed") + " " + uri.getPrimaryid() + " " + e.getMessage());
				}
				// The bar also advances for failed items, so it reaches the total that was set.
				if (progress != null) {
					progress.incrementBar();
				}
			}
			message(progress, log, res.getString("msgRagInBatchResidential_total") + " " + done);
			message(progress, log, res.getString("msgRagInBatchResidential_totalFailed") + " " + failed);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (log != null) {
				// Ending the log in finally closes it even when the outer catch has handled an
				// error.
				log.end();
			}
		}
	}

	/** The residential items of the current business unit the selection holds (a value <= 0 or null selects all). */
	private List<Long> getItemsToRag(RagInBatchResidentialSelectionDTO dto) throws ServerArchipelException {
		// The business unit filter always applies; the left outer join keeps items that have no
		// product row unless a product filter is set.
		StringBuilder sql = new StringBuilder("select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI join CLIENT CL on CL.CLIENT_ID = URI.CLIENT_ID"
				+ " left outer join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID"
				+ " where URI.BUSINESSUNIT_ID = ?");
		// Parameters are added in the same order as their placeholders are appended, and that
		// order must be kept when adding filters.
		List<Object> params = new ArrayList<>();
		params.add(getSession().getCurrentBusinessUnit().getID());
		if (dto.getCustomerID() > 0) {
			sql.append(" and CL.CUSTOMER_ID = ?");
			params.add(dto.getCustomerID());
		}
		if (dto.getClientID() > 0) {
			sql.append(" and URI.CLIENT_ID = ?");
			params.add(dto.getClientID());
		}
		if (dto.getProductID() > 0) {
			sql.append(" and URIP.PRODUCT_ID = ?");
			params.add(dto.getProductID());
		}
		if (dto.getLastInScanBefore() != null) {
			// Items that were never in-scanned count as last scanned before the date.
			sql.append(" and (URI.LASTINSCANDATE is null or URI.LASTINSCANDATE < ?)");
			params.add(dto.getLastInScanBefore());
		}
		if (dto.isOnlyFinished()) {
			sql.append(" and URI.STATUS_ID = ?");
			// The status ID for status type "UR" code "10" comes from the cache.
			params.add(appServerCache.getStatusID("UR", "10", getSession().getLocale()));
		}
		// Ordering by primary ID makes the processing and the log follow the item codes.
		sql.append(" order by URI.PRIMARYID");
		return BillingSql.list(sql.toString(), rs -> rs.getLong(1), params.toArray());
	}

	private static void message(CallbackObject progress, ScheduledProcessLogFile log, String text) throws ServerArchipelException {
		if (progress != null) {
			progress.setMessage(text);
		}
		if (log != null) {
			log.addMessageLinePlusNewLine(text);
		}
	}
}
