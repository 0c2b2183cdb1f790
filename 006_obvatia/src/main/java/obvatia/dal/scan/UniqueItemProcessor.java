/*
 * Runs scheduled plant batch jobs and settlement helpers over unique garment items: putting
 * assigned items into circulation, setting auto-replacement and seasonal flags, ragging items in
 * batches, and turning settled items into customer-owned goods. Each batch job builds a
 * ScheduledProcessLogFile, gets its candidate rows from pdUniqueItemProcessor, and handles one row
 * at a time. Per-row writes go through runThroughProxy(this) into methods marked REQUIRES_NEW, so
 * each item commits or fails on its own. A failing row is logged and the loop moves on. The
 * ragging overloads all end in ragUniqueItem, which loads an item fully and passes it to
 * ScanProcedures.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Season;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.scan.DTOUniqueItemCustomer;
import obvatia.dto.scan.DTOUniqueItemForAutoReplacementFlag;
import obvatia.dto.scan.DTOUniqueItemForMBYO;
import obvatia.dto.scan.DTOUniqueItemSeasonFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Spring service that holds no per-run state in fields. Every batch keeps its counters, reusable
 * entity objects and log files in locals, so runs do not share data through this instance.
 */
@Service
public class UniqueItemProcessor implements MethodObject, IABSInjectable {

	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDWearerEmployment pdWearerEmployment;
	private PDIssueHistory pdIssueHistory;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDScan pdScan;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDSizeDefinition pdSizeDefinition;
	private PDFlag pdFlag;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDSeason pdSeason;
	private PDStatus pdStatus;
	/**
	 * Data source for every candidate list and count used here. countNoOfItemsToBeFlagged calls
	 * PDUniqueItemProcessor's static count methods on the class, not this instance.
	 */
	private PDUniqueItemProcessor pdUniqueItemProcessor;
	private ScanService scanService;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Moves each item returned by getItemsInCirculation from the assigned status to the
	 * in-circulation status. Items that succeed are written to the plain log, and items that throw
	 * are written to the "_Failed" log. The run itself never throws for a single item, because the
	 * outer catch hands any setup error to ExceptionHandlerServer.
	 */
	public void putItemsInCirculation(PlantProcess plantProcess) throws ServerArchipelException {

		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		Calendar now = ABSCalendar.getInstance();
		AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
		// Without a job record, the log uses job ID -1 and destination 1. With one, the
		// destination is 2 when the job also writes to file and 0 otherwise.
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
		}
		try {
			logOk = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 1, absLogProcessJobID, systemSettingLogDestination);
			logOk.addMessageLine("");
			logFailed = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), "_Failed", 1, absLogProcessJobID, systemSettingLogDestination);

//Collect frequently used objects, instead to create them on each iteration
			Status status = new Status();
			// These objects are built once and reused for every row. putItemInCirc resets their
			// IDs and reloads them each time, so no row sees values left by the previous one. Both
			// status objects carry only an ID.
			Status prevStatus = new Status();
			UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
			// Every circulation scan created in this run uses the same transaction type, with ID
			// 25.
			TransactionType transactionType = new TransactionType(25L);
			Date today = new Date(now.getTime().getTime());
			prevStatus.setID(pdUniqueItem.getStatusAssignedID());
			status.setID(pdUniqueItem.getStatusInCirculationID());


			//main code, which set items in circ
			List<DTOUniqueItemCustomer> uniqueItemInCirculationList = pdUniqueItemProcessor.getItemsInCirculation(plantProcess);
			for (DTOUniqueItemCustomer uniqueItemInCirculation : uniqueItemInCirculationList) {
				try {
					// A direct self-call would bypass the proxy. Calling through runThroughProxy
					// lets the REQUIRES_NEW annotation on putItemInCirc give each item its own
					// committed transaction. A failure then rolls back only that item, which lands
					// in logFailed.
					runThroughProxy(this).putItemInCirc(uniqueItemInCirculation, logOk, logFailed, status, prevStatus, uniqueItem, uniqueItemFixedInfo, transactionType, today);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
					logFailed.addLine(uniqueItemInCirculation.getPrimaryID(), String.valueOf(uniqueItemInCirculation.getCustomerNumber()), uniqueItemInCirculation.getCustomerName());
				}
			}

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both logs are closed even after an exception. An error while closing is passed on to
			// the handler, not rethrown.
			try {
				if (logOk != null) {
					logOk.end();
				}
				if (logFailed != null) {
					logFailed.end();
				}
			} catch (ServerArchipelException e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Puts one item into circulation within its own transaction. The steps run in order: update
	 * the item status, update the fixed issue info, then create the server scan and the
	 * issue-history date. Any exception propagates, so the caller logs the item as failed and this
	 * transaction is not committed.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void putItemInCirc(DTOUniqueItemCustomer uniqueItemInCirculation, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, Status status,
							  Status prevStatus, UniqueItemNonPool uniqueItem, UniqueItemFixedInfo uniqueItemFixedInfo, TransactionType transactionType, Date today) throws ServerArchipelException {

		long uniqueItemID = uniqueItemInCirculation.getUniqueItemID();
		String primaryID = uniqueItemInCirculation.getPrimaryID();
		long customerNumber = uniqueItemInCirculation.getCustomerNumber();
		String customerName = uniqueItemInCirculation.getCustomerName();
		long customerID = uniqueItemInCirculation.getCustomerID();

		// Locks the item row with NOWAIT before anything is read or written. An item held by
		// another session then fails here instead of making the batch wait.
		pdUniqueItem.lockAndGetUpdateInfo(new UniqueItemNonPool(uniqueItemID), "NOWAIT");
		uniqueItem.setID(uniqueItemID);
		// loadInfo refills the shared object for this ID. Wearer employment is loaded separately
		// because the scan built below needs it.
		pdUniqueItem.loadInfo(uniqueItem);
		loadWearerEmployment(uniqueItem);
		uniqueItem.setStatus(status);
		uniqueItem.setPrevStatus(prevStatus);
		uniqueItem.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		// The status moves from the assigned status to the in-circulation status with today's
		// timestamp. StartRentFrom is reset to 0.
		uniqueItem.setStartRentFrom(0);
		pdUniqueItem.storeInfo(uniqueItem);

		uniqueItemFixedInfo.setID(uniqueItemID);
		pdUniqueItemFixedInfo.loadInfo(uniqueItemFixedInfo);
		// The first issue date is set only once, and later issues keep it. The issue count goes up
		// by one each time, so an item issued 3 times is stored with 4.
		uniqueItemFixedInfo.setFirstIssueDate(uniqueItemFixedInfo.getFirstIssueDate() == null ? today : uniqueItemFixedInfo.getFirstIssueDate());
		uniqueItemFixedInfo.setLastIssueDate(today);
		uniqueItemFixedInfo.setNumberOfIssues(1 + uniqueItemFixedInfo.getNumberOfIssues());
		// The full-rent end date is worked out from the customer's product list entry for this
		// product, size and finishing method, together with the days in circulation of the
		// previous issue. The fixed info must therefore be loaded first.
		uniqueItemFixedInfo.setEndDateFullRent(pdProductListPerCustomer.getEndDateFullRent(customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod()
				.getID(), uniqueItemFixedInfo.getDaysInCircPrevIssue()));
		pdUniqueItemFixedInfo.storeInfo(uniqueItemFixedInfo);

		// The scan copies reason code and quality grade from the fixed info stored just above. It
		// is marked as coming from station "SERVER" with zero days late.
		Scan scan = uniqueItem.makeScan();
		scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		scan.setScanStation("SERVER");
		scan.setIssueDate(today);
		scan.setTransactionType(transactionType);
		scan.setDaysLate(0);
		scan.setReasonCode(uniqueItemFixedInfo.getReasonCode());
		scan.setQualityGrade(uniqueItemFixedInfo.getQualityGrade());
		pdScan.create(scan);
		pdIssueHistory.updateInCirculationDate(uniqueItemID, today);
		logOk.addLine(primaryID, String.valueOf(customerNumber), customerName);
	}


	/**
	 * Looks up the wearer employment ID on the item's non-pool row and loads it only when the ID
	 * is positive. If no row exists, the ExhaustedResultSetException is logged and swallowed, so
	 * the item goes on without employment data loaded.
	 */
	private void loadWearerEmployment(UniqueItemNonPool uniqueItem) throws ServerArchipelException {
		try {
			long wearerEmploymentID = HelperService.getIDByCode("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", "WEAREREMPLOYMENT_ID", uniqueItem.getID());
			if (wearerEmploymentID > 0) {
				uniqueItem.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
				pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
			}
		} catch (ExhaustedResultSetException ers) {
			ExceptionHandlerServer.handleWithLogOnly(ers, "");
		}
	}


	/**
	 * Puts auto replacement flag on all Unique Items, which are possible to be replaced.
	 *
	 * @param plantProcess
	 * @throws ServerArchipelException
	 */
	public void putAutoReplacementFlag(PlantProcess plantProcess) throws ServerArchipelException {

		//Declare and initializing
		ScheduledProcessLogFile logOk = null;
		int countUIOk = 0;
		int countUI = 0;
		Calendar now = ABSCalendar.getInstance();
		long flagID = 0;
		int ssAUTOREPLACEMINIMUM = 0;
		try {
			// Each setting is read separately. A setting that fails to read stays 0 and is only
			// logged, so a missing percentage switches the run to flag-everything mode.
			ssAUTOREPLACEMINIMUM = systemSettingsAndModulesMgr.getIntSettingValue("AUTOREPLACEMINIMUM");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting AUTOREPLACEMINIMUM");
		}
		int ssAUTOREPLACEPERCENTAGE = 0;
		try {
			ssAUTOREPLACEPERCENTAGE = systemSettingsAndModulesMgr.getIntSettingValue("AUTOREPLACEPERCENTAGE");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting AUTOREPLACEPERCENTAGE");
		}

		AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
		}

		try {
			// Log type 4 is used here. The header lines record plant, process, user, both settings
			// and the flag code before any row is processed.
			logOk = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 4, absLogProcessJobID, systemSettingLogDestination);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgPlant") + plantProcess.getPlant().getCode());
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgPlantProcess") + plantProcess.getProcess().getDescription());
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgSystemUser") + getSession().getSysUserProfile().getName());
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgPercentage") + ssAUTOREPLACEPERCENTAGE);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgReplaceMinimum") + ssAUTOREPLACEMINIMUM);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgSubprocessName") + plantProcess.getProcess().getLogFileName());
			// The auto flag with code 2 is the flag applied to items. If it is missing, flagID
			// becomes -1 and the explicit throw goes to the outer catch's else branch.
			flagID = pdFlag.getAutoFlag(2) != null ? pdFlag.getAutoFlag(2).getID() : -1;
			if (flagID == -1) {
				logOk.addMessageLinePlusNewLine("Error reading flag AUTOMATICFLAG_AUTOREPLACEMENT");
				throw new ServerArchipelException("Error reading flag AUTOMATICFLAG_AUTOREPLACEMENT");
			}
			// This single insert record (db flag 'I', start date today, empty text) is reused for
			// every item stored below.
			UniqueItemFlag uif = new UniqueItemFlag();
			uif.setDbFlag('I');
			uif.setID(flagID);
			uif.setStartDate(new Date(now.getTime().getTime()));
			uif.setFreeText("");
			ArrayList<UniqueItemFlag> uniqueItemFlags = new ArrayList<UniqueItemFlag>(1);
			uniqueItemFlags.add(uif);
			Flag flag = new Flag(flagID);
			pdFlag.loadInfo(flag);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgFlag") + flag.getCode());
			logOk.addLine4(" ", getResourceBundle().getString("lblCustomer_number"), getResourceBundle().getString("lblProduct_code"),
					getResourceBundle().getString("lblSize_code"), getResourceBundle().getString("lblInCirc"), getResourceBundle().getString("lblBeyond"), ssAUTOREPLACEPERCENTAGE + "%",
					getResourceBundle().getString("lblAlreadyFlagged"), getResourceBundle().getString("lblFlaggedNow"));

			// sizes gathers the non-star size IDs seen for the current customer and product. It is
			// cleared only when two consecutive rows differ in customer or product, so each
			// customer-product's rows must arrive together. The -1 start values skip clearing on
			// the first row.
			long prevCustomerID = -1, prevProductID = -1;
			ArrayList<Long> sizes = new ArrayList<Long>();
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			List<DTOUniqueItemForAutoReplacementFlag> itemToPutAutoReplacementFlagList = pdUniqueItemProcessor.getItemsForPutAutoReplacementFlag(plantProcess);
			for (DTOUniqueItemForAutoReplacementFlag itemToPutAutoReplacementFlag : itemToPutAutoReplacementFlagList) {

				// customer-product level stats
				long customerID = itemToPutAutoReplacementFlag.getCustomerID();
				long customerNumber = itemToPutAutoReplacementFlag.getCustomerNumber();
				String customerName = itemToPutAutoReplacementFlag.getCustomerName();
				long productID = itemToPutAutoReplacementFlag.getProductID();
				long sizeID = itemToPutAutoReplacementFlag.getSizeID();
				String productCode = itemToPutAutoReplacementFlag.getProductCode();
				String sizeCode = itemToPutAutoReplacementFlag.getSizeCode();
				int flagDelay = itemToPutAutoReplacementFlag.getFlagDelay();

				if (prevCustomerID > 0 && prevProductID > 0) {
					if (prevCustomerID != customerID || prevProductID != productID) {
						sizes.clear();
					}
				}

				if (sizeID != sizeStarID) {
					sizes.add(sizeID);
				}

				// Rows for a real size are counted for that size alone (sizes passed as null).
				// Rows for the star size pass the collected real sizes.
				List<Integer> infoFlagged = countNoOfItemsToBeFlagged(customerID, productID, sizeID, flagID, flagDelay, ssAUTOREPLACEMINIMUM, ssAUTOREPLACEPERCENTAGE,
						sizeID != sizeStarID ? null : sizes);
				int nowFlagged = infoFlagged.get(0);
				int beyondLifetime = infoFlagged.get(1);
				int inCirc = infoFlagged.get(2);
				int flagged = infoFlagged.get(3);

				// if percentage initialized, take the appropriate UIs returned;
				// otherwise take all the UIs
				if (ssAUTOREPLACEPERCENTAGE > 0 && ssAUTOREPLACEPERCENTAGE < 100) {

					// A zero quota still writes a log line. It shows 0 flagged now and skips the
					// item query.
					if (nowFlagged == 0) {
						logOk.addLine4(String.valueOf(customerNumber), customerName, productCode, sizeCode, "" + inCirc, "" + beyondLifetime, "" + ABSNumberUtils.roundUp(beyondLifetime
								* ssAUTOREPLACEPERCENTAGE / 100.0), "" + flagged, "" + nowFlagged);
						continue;
					}

					// countUI counts items actually flagged for this row. It only rises on a
					// successful store, so items that are already flagged
					// (UniqueConstrainedException) do not use up the quota. For example, with
					// nowFlagged 2 and the first returned item already flagged, the loop goes on
					// until two new items are stored.
					try {
						countUI = 0;
						for (long uiID : pdUniqueItemProcessor.getItemsForFlagWithDelayAutoReplacePerc(itemToPutAutoReplacementFlag, sizeID != sizeStarID)) {

							if (countUI >= nowFlagged) {
								break;
							}

							if (sizeID != sizeStarID) {
								// nothing...
							} else if (sizes.contains(itemToPutAutoReplacementFlag.getSizeID())) {
								continue;
							}
							try {
								// Each item's flag is stored in its own transaction. A duplicate
								// is ignored as already flagged, and any other failure is handled
								// without stopping the loop.
								runThroughProxy(this).storeAllFlags(uniqueItemFlags, uiID);
								countUIOk++;
								countUI++;
							} catch (UniqueConstrainedException e) {
								// already flagged
							} catch (ServerArchipelException e) {
								ExceptionHandlerServer.handle(e);
							}
						}
					} catch (ExhaustedResultSetException e1) {
						// nothing
					} catch (ServerArchipelException e1) {
						ExceptionHandlerServer.handle(e1);
					}

				} else {
					try {
						countUI = 0;
						for (long uiID : pdUniqueItemProcessor.getItemsForFlagDelay(itemToPutAutoReplacementFlag, sizeID != sizeStarID)) {
							try {
								runThroughProxy(this).storeAllFlags(uniqueItemFlags, uiID);
								countUIOk++;
								countUI++;
							} catch (UniqueConstrainedException e) {
								// already flagged
							} catch (ServerArchipelException e) {
								ExceptionHandlerServer.handle(e);
							}
						}
					} catch (ExhaustedResultSetException e1) {
						// nothing
					} catch (ServerArchipelException e1) {
						ExceptionHandlerServer.handle(e1);
					}
				}
				// The percentage column repeats the cap formula from countNoOfItemsToBeFlagged.
				// The last column is countUI, the number flagged for this row in this run.
				logOk.addLine4(String.valueOf(customerNumber), customerName, productCode, sizeCode, "" + inCirc, "" + beyondLifetime, "" + ABSNumberUtils.roundUp(beyondLifetime * ssAUTOREPLACEPERCENTAGE / 100.0),
						"" + flagged, "" + countUI);
				prevCustomerID = customerID;
				prevProductID = productID;
			}

		} catch (ServerArchipelException e) {
			// flagID still 0 means the failure came before the flag lookup finished, so the "no
			// flag defined" message is written. Any other failure, including the explicit -1
			// throw, goes to the exception handler.
			if (flagID == 0) {
				logOk.addMessageLine(getResourceBundle().getString("msgNo_flag_defined_for_auto_replacement"), -1, true);
			} else {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			try {
				if (logOk != null) {
					// The total success count across all rows is written in the finally block. It
					// is written even when the run stopped early.
					logOk.addMessageLine(countUIOk + " " + getResourceBundle().getString("msgUI_success"), -1, true);
					logOk.end();
				}
			} catch (ServerArchipelException e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Stores the given flag records for one item in its own committed transaction. It is reached
	 * only through runThroughProxy, so a duplicate or error affects only that item.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void storeAllFlags(List<UniqueItemFlag> uniqueItemFlags, long uiID) throws ServerArchipelException {
		pdUniqueItemFlag.storeAllFlags(uiID, uniqueItemFlags);
	}


	/**
	 * Sets or removes the season start and end auto flags on the rows from getSeasonFlagItems.
	 * Each decision compares the row's season weeks with this week's and next week's numbers. The
	 * log collects per-season counts, written whenever the season ID changes and once more after
	 * the loop, so rows for a season must arrive together.
	 */
	public void putSeasonalFlag(PlantProcess plantProcess) throws ServerArchipelException {

		ScheduledProcessLogFile logOk = null;
		try {
			logOk = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), "_Ok", 0);
			logOk.addMessageLine("");
			// nextYear and nextWeek come from the date seven days ahead, so a run in a year's last
			// week looks at week 1 of the next year. Both new flags start on day 2 of that week.
			Date today = Date.valueOf(LocalDate.now());
			Date oneWeekLater = ABSDateUtils.getDatePlusDays(today, 7);
			int thisWeek = ABSDateUtils.getWeekNumber(today);
			int[] nextYearWeek = ABSDateUtils.getYearWeekNumber(oneWeekLater);
			int nextYear = nextYearWeek[0];
			int nextWeek = nextYearWeek[1];
			Date mondayNextWeek = ABSDateUtils.getDateFromYearWeekDay(nextYear, nextWeek, 2);

			// Auto flags 10 and 9 give the start and end flag IDs, or -1 when either is not
			// defined.
			long flagStartOfSeasonID = pdFlag.getAutoFlag(10) != null ? pdFlag.getAutoFlag(10).getID() : -1;
			long flagEndOfSeasonID = pdFlag.getAutoFlag(9) != null ? pdFlag.getAutoFlag(9).getID() : -1;

			//Prepare collections for UniqueItem and objects
			UniqueItemFlag uifStartSeason = new UniqueItemFlag(flagStartOfSeasonID);
			pdFlag.loadInfo(uifStartSeason);
			uifStartSeason.setDbFlag('I');
			uifStartSeason.setStartDate(mondayNextWeek);
			uifStartSeason.setFreeText("");
			UniqueItemFlag uifEndSeason = new UniqueItemFlag(flagEndOfSeasonID);
			pdFlag.loadInfo(uifEndSeason);
			uifEndSeason.setDbFlag('I');
			uifEndSeason.setStartDate(mondayNextWeek);
			uifEndSeason.setFreeText("");
			UniqueItemFlag uifEndSeasonToDelete = new UniqueItemFlag(flagEndOfSeasonID);
			uifEndSeasonToDelete.setDbFlag('D');

			ArrayList<UniqueItemFlag> uniqueItemFlagsStartSeason = new ArrayList<UniqueItemFlag>(1);
			uniqueItemFlagsStartSeason.add(uifStartSeason);
			ArrayList<UniqueItemFlag> uniqueItemFlagsEndSeason = new ArrayList<UniqueItemFlag>(1);
			uniqueItemFlagsEndSeason.add(uifEndSeason);
			ArrayList<UniqueItemFlag> uniqueItemFlagsEndSeasonToDelete = new ArrayList<UniqueItemFlag>(1);
			uniqueItemFlagsEndSeasonToDelete.add(uifEndSeasonToDelete);
			Season season = null;
			String seasonTypeDescr = null;
			long previousSeasonID = -1;
			String previousSeasonCode = null;
			String previousSeasonTypeDescr = null;
			long noFlagsStartSeason = 0, noFlagsEndSeason = 0, noFlagsEndSeasonDeleted = 0;
			long uiID, stayID;
			Date startDateForUniqueItemFlagStartSeason, startDateForUniqueItemFlagEndSeason;
			List<DTOUniqueItemSeasonFlag> uniqueItemWithSeasonFlagList = pdUniqueItemProcessor.getSeasonFlagItems(plantProcess, flagStartOfSeasonID, flagEndOfSeasonID);
			for (DTOUniqueItemSeasonFlag uniqueItemWithSeasonFlag : uniqueItemWithSeasonFlagList) {
				uiID = uniqueItemWithSeasonFlag.getUniqueItemID();
				season = new Season(uniqueItemWithSeasonFlag.getSeasonID());
				season.setCode(uniqueItemWithSeasonFlag.getSeasonCode());
				stayID= uniqueItemWithSeasonFlag.getStayID();
				startDateForUniqueItemFlagStartSeason= uniqueItemWithSeasonFlag.getStartDateForUniqueItemFlagStartSeason();
				startDateForUniqueItemFlagEndSeason = uniqueItemWithSeasonFlag.getStartDateForUniqueItemFlagEndSeason();
				seasonTypeDescr = uniqueItemWithSeasonFlag.getSeasonTypeDescr();

				// A new season ID first writes the finished season's non-zero counts: end flags
				// put, start flags put, end flags removed. The counters then reset. The -1 check
				// skips this on the first row.
				if (previousSeasonID != season.getID()) {
					if (previousSeasonID != -1) {
						if (noFlagsEndSeason > 0) {
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + previousSeasonCode + "\t" + previousSeasonTypeDescr);
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagEnd") + ":\t" + uifEndSeason.getCode() + " "
									+ (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsEndSeason);
							logOk.addMessageLine("\n");
						}
						if (noFlagsStartSeason > 0) {
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + previousSeasonCode + "\t" + previousSeasonTypeDescr);
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagStart") + ":\t" + uifStartSeason.getCode() + " "
									+ (uifStartSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifStartSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsStartSeason);
						}
						if (noFlagsEndSeasonDeleted > 0) {
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + previousSeasonCode + "\t" + previousSeasonTypeDescr);
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueRemoveFlagEnd") + ":\t" + uifEndSeason.getCode() + " "
									+ (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmRem") + ":\t" + noFlagsEndSeasonDeleted);
						}
					}
					// reset the counters for the new season
					noFlagsStartSeason= 0;
					noFlagsEndSeason= 0;
					noFlagsEndSeasonDeleted= 0;
				}
				previousSeasonID = season.getID();
				previousSeasonCode = season.getCode();
				previousSeasonTypeDescr = seasonTypeDescr;

				// The season's weeks are loaded for every row, and minWeek and maxWeek are taken
				// from them. Week numbers alone are compared with thisWeek and nextWeek.
				season.setAllWeeks(pdSeason.loadAllSeasonWeeks(season.getID()));
				int minWeek = season.getMinWeek();
				int maxWeek = season.getMaxWeek();

				// Put end flag first when this is THIS week
				if (startDateForUniqueItemFlagEndSeason == null && maxWeek == thisWeek) {
					try {
						runThroughProxy(this).storeAllFlags(uniqueItemFlagsEndSeason, uiID);
						noFlagsEndSeason++;
					} catch (UniqueConstrainedException e) {
						// already flagged
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}

				if (minWeek == nextWeek) {
					// The stay ID from cache key 1, 37 is the only stay whose items get the start
					// flag.
					long stayDepStockID = appServerCache.getStayID(1, 37, getSession().getLocale());

					// put start flag
					if (startDateForUniqueItemFlagStartSeason == null && stayID == stayDepStockID) {
						try {
							runThroughProxy(this).storeAllFlags(uniqueItemFlagsStartSeason, uiID);
							noFlagsStartSeason++;
						} catch (UniqueConstrainedException e) {
							// already flagged
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
					// check if end flag is applied till this week, to remove
					// it
					if (startDateForUniqueItemFlagEndSeason != null && ABSDateUtils.compareSQLDates(startDateForUniqueItemFlagEndSeason, today) < 0) {
						try {
							runThroughProxy(this).storeAllFlags(uniqueItemFlagsEndSeasonToDelete, uiID);
							noFlagsEndSeasonDeleted++;
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
				}
			}
			// Writes the counts for the last season seen, since the loop only writes a season's
			// counts when the next one begins. Here season and seasonTypeDescr hold the last row's
			// values.
			if (previousSeasonID != -1) {
				if (noFlagsEndSeason > 0) {
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagEnd") + ":\t" + uifEndSeason.getCode() + " "
							+ (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsEndSeason);
					logOk.addMessageLine("\n");
				}
				if (noFlagsStartSeason > 0) {
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagStart") + ":\t" + uifStartSeason.getCode() + " "
							+ (uifStartSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifStartSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsStartSeason);
				}
				if (noFlagsEndSeasonDeleted > 0) {
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueRemoveFlagEnd") + ":\t" + uifEndSeason.getCode() + " "
							+ (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmRem") + ":\t" + noFlagsEndSeasonDeleted);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (logOk != null) {
					logOk.end();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Inserts or updates the UniqueItemFlag of the unique items matching the given product list per customer entry.
	 *
	 * @param customerID
	 * @param productID
	 * @param sizedefinitionID
	 * @param finishingMethodID
	 * @param flagStartDate
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createOrUpdateUniqueItemFlagForPLPC(long customerID, long productID, long sizedefinitionID, long finishingMethodID, Date flagStartDate) throws ServerArchipelException {
		pdUniqueItemFlag.createOrUpdateUniqueItemFlagForPLPC(customerID, productID, sizedefinitionID, finishingMethodID, flagStartDate);
	}

	/**
	 * Inserts or updates the service UniqueItemFlag of the unique items matching the given product list per customer entry.
	 *
	 * @param customerID
	 * @param prodID
	 * @param fmID
	 * @param sdID
	 * @param flagStartDate
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException {
		pdUniqueItemFlag.createOrUpdateUniqueItemServiceFlagForPLPC(customerID, prodID, fmID, sdID, flagStartDate);
	}

	/**
	 * Messages use the JVM default locale, not the session language. The flag descriptions in
	 * putSeasonalFlag do use the session language.
	 */
	private static ABSResourceBundle getResourceBundle() {
		return ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res", Locale.getDefault());
	}


	private static Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}


	/**
	 * Only routes whose bundle-tags setting is non-zero add garments. The results are added in
	 * route order, and an empty route list returns an empty list.
	 */
	public List<UniqueItemNonPool> getBundleGarmentsForRouteControls(List<RouteControl> routes) throws ServerArchipelException {
		List<UniqueItemNonPool> all = new ArrayList<>();
		for (RouteControl rc : routes) {
			if (rc.getRoute().getBundleTagsGarm() != 0) {
				all.addAll(pdUniqueItemProcessor.getBundleGarmentsForRouteControl(rc));
			}
		}
		return all;
	}


	// loads the item with previous status, fixed info and wearer employment, then rags it
	public void ragUniqueItem(UniqueItemNonPool uniqueItem, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures sp, boolean fromSettlement, List<Flag> flagsFromCache)
			throws ServerArchipelException {

		pdUniqueItem.loadInfo(uniqueItem);
		uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
		if (uniqueItem.getPrevStatus() != null) {
			pdStatus.loadInfo(uniqueItem.getPrevStatus());
		}
		pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
		pdUniqueItemNonPool.loadInfo(uniqueItem, true, false);
		pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);

		// Residual value is worked out as of today. The result, together with the minimal
		// stock-return record built from the item, is what sp.ragUniqueItem rags.
		ArrayList normValueAndResValue = sp.determineResidualValue(uniqueItem, Date.valueOf(LocalDate.now()));
		sp.ragUniqueItem(false, true, sp.fillReturntoStockUIPoMinimal(uniqueItem, normValueAndResValue), ragReason, -1L, fromSettlement, flagsFromCache);
	}


	/**
	 * Rags the items that getRagInBatchItemList selects from the given wearer inventories. It
	 * returns at once for an empty list. One UniqueItemNonPool is reused and reloaded per ID. The
	 * catch sits outside the loop, so the first failing item ends the rest of the batch.
	 */
	public void ragInBatch(List<Long> wiList, ReasonCode adjustmentReason, RagReason ragReason, boolean onlyReplacedItems, Date invoiceDate, boolean fromSettlement, long invoiceLineID)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(wiList)) {
			return;
		}
		UniqueItemNonPool ragInBatchUniqueItem = new UniqueItemNonPool();
		try {
			// A fresh ScanProcedures bean is initialized for this batch. The auto flags 4, 7 and
			// 16 are read from the cache once and shared by every item.
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4), appServerCache.getAutoFlag(7),
					appServerCache.getAutoFlag(16));
			List<Long> ragInBatchItemList = pdUniqueItemProcessor.getRagInBatchItemList(wiList, onlyReplacedItems, invoiceDate, invoiceLineID);
			for (long ragInBatchItemID : ragInBatchItemList) {
				ragInBatchUniqueItem.setID(ragInBatchItemID);
				ragUniqueItem(ragInBatchUniqueItem, adjustmentReason, ragReason, scanProcedures, fromSettlement, flagsFromCache);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Rags the items of the given wearer inventory.
	 *
	 * @param wInv
	 * @param adjustmentReason
	 * @param ragReason
	 * @param scanProcedures
	 * @param lossChargeDateTill
	 * @return the number of ragged items
	 * @throws ServerArchipelException
	 */
	public int ragInBatch(WearerInventory wInv, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures scanProcedures, Date lossChargeDateTill) throws ServerArchipelException {
		int count = 0;
		try {
			List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4), appServerCache.getAutoFlag(7),
					appServerCache.getAutoFlag(16));
			List<Long> ragInBatchItemList = pdUniqueItemProcessor.getRagInBatchItemList(wInv, lossChargeDateTill);
			for (long ragInBatchItemID : ragInBatchItemList) {
				ragUniqueItem(new UniqueItemNonPool(ragInBatchItemID), adjustmentReason, ragReason, scanProcedures, false, flagsFromCache);
				++count;
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		return count;
	}

	/**
	 * Items of unique item type 0 are not ragged. They only add a warning with their primary ID to
	 * the progress listener, and every other item is ragged. As in the list overload, the first
	 * failure ends the batch.
	 */
	public void ragInBatchForMBYO(ProxyCallbackProgressListenerWithLogger proxyPL, ABSResourceBundle resSettlement, ReasonCode adjustmentReason, RagReason ragReason,
								  long invoiheaderID) throws ServerArchipelException {
		UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
		try {
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4), appServerCache.getAutoFlag(7),
					appServerCache.getAutoFlag(16));
			List<DTOUniqueItemForMBYO> ragInBatchItemList = pdUniqueItemProcessor.getRagInBatchForMBYOItemList(invoiheaderID);
			for (DTOUniqueItemForMBYO ragInBatchItem : ragInBatchItemList) {
				if (ragInBatchItem.getUniqueItemType() == 0) {
					proxyPL.setWarningMessage(MessageFormat.format(resSettlement.getString("msgWarningMBYOInStock"),ragInBatchItem.getPrimaryID()));
				} else {
					uniqueItem.setID(ragInBatchItem.getUniqueItemID());
					ragUniqueItem(uniqueItem, adjustmentReason, ragReason, scanProcedures, false, flagsFromCache);
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Defaults: all items (not only replaced ones), no invoice date, not from settlement, invoice
	 * line -1.
	 */
	public void ragInBatch(List<Long> wiList, ReasonCode adjustmentReason, RagReason ragReason) throws ServerArchipelException {
		ragInBatch(wiList, adjustmentReason, ragReason, false, null, false, -1L );
	}

	public void makeCOGFromCompleteSettlement(List<Long> wiList, ReasonCode adjustmentReason) throws ServerArchipelException {
		makeCOGFromCompleteSettlement(wiList, adjustmentReason, false, null);
	}

	/**
	 * For each wearer inventory, makes its selected items customer owned and sets the related
	 * customer. It returns at once for an empty list. The auto-replacement flag (auto flag 4) is
	 * removed only when onlyReplacedItems is set and an invoice date is given.
	 */
	public void makeCOGFromCompleteSettlement(List<Long> wiList, ReasonCode adjustmentReason, boolean onlyReplacedItems, Date invoiceDate) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(wiList)) {
			return;
		}
		UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
		Flag autoReplacementFlag = null;
		boolean hasToReplaceItems = onlyReplacedItems && invoiceDate != null;
		if (hasToReplaceItems) {
			autoReplacementFlag = pdUniqueItem.getAutoFlag(4);
		}
		try {
			for(long wiID:wiList){
				int noItems = 0;
				List<Long> makeCOGItemList = pdUniqueItemProcessor.getMakeCOGFromCompleteSettlementItemList(wiID, onlyReplacedItems, invoiceDate);
				for(long makeCOGItemID : makeCOGItemList){
					uniqueItem.setID(makeCOGItemID);
					pdUniqueItem.loadInfo(uniqueItem);
					uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
					pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
					pdUniqueItemNonPool.loadInfo(uniqueItem);
					// Items without wearer employment are skipped and not counted, because the
					// related customer below is reached through the wearer.
					if ( uniqueItem.getWearerEmployment() == null ) {
						continue;
					}
					pdWearerEmployment.loadRelatedInfo(uniqueItem.getWearerEmployment());
					pdStatus.loadInfo(uniqueItem.getStatus());
					int customerRelated = uniqueItem.getWearerEmployment().getWearer().getCustomer().getCustomerRelated();
					Customer customer = uniqueItem.getWearerEmployment().getWearer().getCustomer();
					// customerRelated picks the owner: 2 debtor, 3 master account, 4 common
					// customer, 5 other customer. Any other value uses the wearer's own customer.
					if (customerRelated == 2) {
						uniqueItem.setRelatedCustomer(new Customer(customer.getDebtor().getID()));
					} else if (customerRelated == 3){
						uniqueItem.setRelatedCustomer(new Customer(customer.getMasterAccount().getID()));
					} else if (customerRelated == 4){
						uniqueItem.setRelatedCustomer(new Customer(customer.getCommonCustomer().getID()));
					} else if (customerRelated == 5){
						uniqueItem.setRelatedCustomer(new Customer(customer.getOtherCustomer().getID()));
					} else {
						uniqueItem.setRelatedCustomer(new Customer(customer.getID()));
					}
					uniqueItem.setCustomerOwned(true);
					uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
					scanService.updateUniqueItemAndStockInfo(uniqueItem);
					if (hasToReplaceItems) {
						pdUniqueItemProcessor.removeUniqueItemAutoReplacementFlag(uniqueItem.getID(), autoReplacementFlag.getID());
					}
					++noItems;
				}
				// The returned quantity is updated only with onlyReplacedItems. Without an invoice
				// date, it gets the number of items processed, so 3 items gives 3 and 0 items
				// gives no update. With an invoice date, it is always updated with 0.
				boolean doUpdateWearerInventory = noItems>0 && onlyReplacedItems;
				if (hasToReplaceItems) {
					noItems = 0;
					doUpdateWearerInventory=true;
				}
				if (doUpdateWearerInventory){
					pdUniqueItemProcessor.updateWearerInventoryReturnedQty(noItems, wiID);
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}


	/**
	 * Returns five counts in fixed order: now-to-flag, beyond lifetime, in circulation, already
	 * flagged, to be flagged. Callers read them by index. The cap is the rounded percentage of
	 * items beyond lifetime.
	 */
	public List<Integer> countNoOfItemsToBeFlagged(long customerID, long productID, long sizeID, long flagID, int flagDelay, int minim, int percentage, List<Long> sizes)
			throws ServerArchipelException {
		int maxFlag = 0;
		List<Integer> result = new ArrayList<>();
		int inCirc = PDUniqueItemProcessor.countItemsInCirc(customerID, productID, sizeID, sizes);
		int beyondLifetime = PDUniqueItemProcessor.countItemsBeyondLifetime(customerID, productID, sizeID, flagDelay, sizes);
		int flagged = PDUniqueItemProcessor.countItemsFlagged(customerID, productID, sizeID, flagID, flagDelay, sizes);
		int toBeFlagged = PDUniqueItemProcessor.countItemsToBeFlagged(customerID, productID, sizeID, flagID, flagDelay, sizes);

		maxFlag = (int) ABSNumberUtils.roundUp(((beyondLifetime * percentage) / 100.0));

		int nowFlagged;
		// The minimum comes first, so up to minim candidates are always flagged even above the
		// cap. Example: beyondLifetime 10 and percentage 30 give a cap of 3. With minim 2,
		// toBeFlagged 5 and flagged 1, 5 is above 2, 1 is below 3, and 1+5 is above 3, so 3-1 = 2
		// get flagged now.
		if (toBeFlagged <= minim) {
			nowFlagged = toBeFlagged;
		} else if (flagged >= maxFlag) {
			nowFlagged = 0;
		} else if ((flagged + toBeFlagged) <= maxFlag) {
			nowFlagged = toBeFlagged;
		} else {
			nowFlagged = maxFlag - flagged;
		}
		result.add(nowFlagged);
		result.add(beyondLifetime);
		result.add(inCirc);
		result.add(flagged);
		result.add(toBeFlagged);
		return result;
	}


	/**
	 * Adds the size description in the session language to the item's size definition, with type
	 * 'X'. Errors go to the exception handler and are not rethrown.
	 */
	public void loadSizeDescription(UniqueItem ui) throws ServerArchipelException {
		try {
			String description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", ui.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID());
			ui.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Returns 0 for a setting that cannot be read. Callers cannot tell that from a real value of
	 * 0.
	 */
	public int getIntValueForSystemSetting(String settingName){
		try{
			return systemSettingsAndModulesMgr.getIntSettingValue(settingName);
		} catch (ServerArchipelException e){
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting " + settingName);
			return 0;
		}
	}

	/**
	 * Returns the cached "UI" status with code "30" for the session locale, or 0 when it cannot be
	 * found.
	 */
	public long getStatusAssignedID(){
		try {
			return appServerCache.getStatusID("UI", "30", getSession().getLocale());
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}


}
