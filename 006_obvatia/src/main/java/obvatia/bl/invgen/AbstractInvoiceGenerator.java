/*
 * Runs invoice generation over a list of persistent objects of one type. doGenerate locks the
 * session and two business-unit sequences, sets up a logger and loads plant-wide data once. For
 * each object it then resets the per-object collection cache, lets the subclass prepare and
 * validate the object, and calls the subclass's per-object doGenerate through a proxy. Subclasses
 * supply collect, the two fixed-data initializers and the per-object generation, and they share
 * this class's data-access fields, counters and invoicesGenerated list. A failure on one object is
 * logged and the loop moves on, while cancellation, busy-resource and lost-connection errors end
 * the whole run.
 */
package obvatia.bl.invgen;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlBulkPackStop;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for invoice generators where T is the kind of record one run iterates over, with one call
 * of the abstract doGenerate(T) per element of the input list; logging helpers forward to an
 * InvoiceLogger and quietly do nothing while it is null.
 */
public abstract class AbstractInvoiceGenerator<T extends PersistentObject> implements MethodObject {

	protected static final String ERROR = "Error";
	/**
	 * Base names for the separate logs kept beside the main process log; the DIRECT_ variants name
	 * the same kinds of log for direct invoices.
	 */
	protected static final String MISSING_PRICE_FILE_NAME = "MissingPrices";
	protected static final String NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";
	protected static final String NOT_INVOICED_ACTIVITTIES_FILE_NAME = "NotInvoicedActivities";
	protected static final String NOT_INVOICED_CUSTOMERS_FILE_NAME = "NotInvoicedCustomers";
	protected static final String NOT_CLOSED_BATCHES_FILE_NAME = "Batches";
	protected static final String DIRECT_MISSING_PRICE_FILE_NAME = "MissingPricesOnDirectInvoice";
	protected static final String DIRECT_NOT_PROCESSED_FILE_NAME = "NotProcessedNotesOnDirectInvoice";
	protected static final String DIRECT_NOT_CLOSED_BATCHES_FILE_NAME = "BatchesNotClosedOnDirectInvoice";
	protected static final String PROCESSING_FILE_NAME_FINALIZATION = "FinalizeInvoices";
	/**
	 * Fragments used to build log lines, for example TAB + ERROR + SPACE + message gives a
	 * tab-indented line starting with Error.
	 */
	protected static final String TAB = "\t";
	protected static final String SPACE = " ";
	protected static final String POINTS = ":";
	protected static final String COMMA = ", ";

	/**
	 * Cache of collected lists per GlobalCollection, filled lazily by getInitialGlobalCollection;
	 * doGenerate swaps in a new HashMap before each object, so this initial EnumMap only serves
	 * calls made before the loop starts.
	 */
	protected Map<GlobalCollection, List<?>> dataToProcess = new EnumMap<GlobalCollection, List<?>>(
			GlobalCollection.class);

	/**
	 * Taken from ServerSessionMgr once, when the generator is built; the bundle fields below also
	 * read its language during construction, so a current session must exist at that moment or
	 * construction fails.
	 */
	protected Session session = ServerSessionMgr.getCurrentSession();

	/**
	 * Data-access helpers shared with subclasses; the stop, route, customer and bulk packing
	 * helpers in this class call pdStop, pdRouteControl, pdRoute, pdCustomer and
	 * pdRouteControlExtraInfo, so those must be set before such a helper runs.
	 */
	protected PDCustomer pdCustomer;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDPaymentTerms pdPaymentTerms;
	protected PDCurrency pdCurrency;
	protected PDRoute pdRoute;
	protected PDRouteControl pdRouteControl;
	protected PDRouteStop pdRouteStop;
	protected PDStop pdStop;
	protected PDCustomerActivities pdCustomerActivities;
	protected PDRouteControlExtraInfo pdRouteControlExtraInfo;
	protected PDPackingNote pdPackingNote;
	protected PDInvoiceLine pdInvoiceLine;
	/**
	 * Holds plant-level lookups, among them the invoice line types read by
	 * isInvoiceLineTypeDefined.
	 */
	protected InvoiceEntities invoiceEntities = new InvoiceEntities();
	/**
	 * Parameters of the run in progress, stored by doGenerate before any setup step runs.
	 */
	protected InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO;

	/**
	 * Returns the cached list for name and calls the subclass's collect only when the cache holds
	 * nothing for it, so po and the dto matter only on that first call; a later call for the same
	 * name with another po gets the first list, while a null result is stored as null and
	 * therefore collected again on the next request.
	 */
	public List<?> getInitialGlobalCollection(T po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {
		List<?> data = dataToProcess.get(name);
		if (data == null) {
			data = collect(po, name, invoiceParametersForGlobalUseDTO);
			dataToProcess.put(name, data);
		}
		return data;
	}
	/**
	 * Used together with pdRouteControlExtraInfo by the bulk packing checks near the end of the
	 * class.
	 */
	protected PDUserGroup pdUserGroup;
	protected PDRouteControlBulkPackStop pdRouteControlBulkPackStop;

	/**
	 * Reads a plant-level boolean for the plant of the session's current business unit; any
	 * exception is handed to ExceptionHandlerServer.handle, and if that returns without throwing
	 * the result is false.
	 */
	protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException {
		try {
			return systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
					settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return false;
	}

	/**
	 * Builds the list for one named collection; through getInitialGlobalCollection it runs at most
	 * once per name per object, unless it returns null.
	 */
	protected abstract List<?> collect(T po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException;

	/**
	 * Message bundles in the session's language: res serves the invoice generator texts and res2
	 * the server messages.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
			ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	protected ABSResourceBundle res2 = ABSResourceBundle.getBundle("ServerMessages_Res",
			ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	/**
	 * Main process logger; doGenerate creates it from the run parameters only if nothing was
	 * assigned beforehand, and closes it when the run ends.
	 */
	protected InvoiceLogger invoiceLog;

	/**
	 * Secondary loggers for subclasses, written through the addToLog variants, which skip a null
	 * logger.
	 */
	protected InvoiceLogger logMissingPrices;
	protected InvoiceLogger logNotProcessedNotes;
	protected InvoiceLogger logNotClosedBatches;
	protected InvoiceLogger logFinalization;
	protected InvoiceLogger logNotInvoicedCustomers;
	protected InvoiceLogger logNotInvoicedActivities;

	protected Logger logger = LogManager.getLogger();

	/**
	 * Run totals that subclasses raise through the increment methods below; the int counters have
	 * no reset in this class, while the two amounts can be overwritten through their setters.
	 */
	protected int noOfMissingPrices;
	protected int noOfNotInvoicedCustomers;
	protected int noOfNotProcessedNotes;
	protected int noOfNotInvoicedActivities;
	protected int noOfNotClosedBatches;
	protected int noOfInvoicesGenerated;
	protected double lastGeneratedAmount;
	protected double generatedAmount;

	/**
	 * The input list of the current run, stored by doGenerate and walked by its loop.
	 */
	protected List<T> inputPersistentObjects;

	/**
	 * Priority 2 is the one used for warnings, and writeMessageLOG below uses 1 for plain
	 * messages.
	 */
	public void writeWarningLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeProcessLOG(2, message);
		}
	}

	public void writeMessageLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeProcessLOG(1, message);
		}
	}

	public void writeProcessLOG(int priority, String message) {
		if (invoiceLog != null) {
			invoiceLog.writeProcessLOG(priority, message);
		}
	}

	/**
	 * Passes both flags to the given logger unchanged; addToLogWithoutProxyPL below is this call
	 * with false for the progress listener and true for the log.
	 */
	public void addToLog(boolean writeToProxyPL, boolean writeToLog, InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message, writeToProxyPL, writeToLog);
		}
	}

	/**
	 * Leaves it to the given logger's own defaults where the message goes.
	 */
	public void addToLog(InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message);
		}
	}

	public void addToLogWithoutProxyPL(InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message, false, true);
		}
	}

	/**
	 * Hands the level to the logger, which decides whether the message is shown.
	 */
	public void writeDebugMessage(int level, String message) {
		if (invoiceLog != null) {
			invoiceLog.showDebugMessage(level, message);
		}
	}

	/**
	 * The one-argument form below is this call with addToLog set to true.
	 */
	public void writeErrorLOG(boolean addToLog, String message) {
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(addToLog, message);
		}
	}

	public void writeErrorLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(true, message);
		}
	}

	/**
	 * Also sends the message to the progress listener; use the two-argument form with false to
	 * keep it out.
	 */
	public void writeMessage(String message) {
		writeMessage(message, true);
	}

	public void writeMessage(String message, boolean writeToProxyPL) {
		if (invoiceLog != null) {
			invoiceLog.writeMessage(message, writeToProxyPL);
		}
	}

	/**
	 * Always builds a fresh logger for a dialog-driven run; the web-service variant below differs
	 * only in taking a web-service log ID in place of the dialog code.
	 */
	protected InvoiceLogger initializeInvoiceLogger(CallbackObject pl, String logFileName, String dialogCode,
			int debugLevel, long absLogProcessJobID) {
		InvoiceLogger il = new InvoiceLogger();
		il.initialize(pl, logFileName, dialogCode, debugLevel, absLogProcessJobID);
		return il;
	}

	protected InvoiceLogger initializeInvoiceLoggerForWebService(CallbackObject pl, String logFileName,
			long webServiceLogID, int debugLevel, long absLogProcessJobID) {
		InvoiceLogger il = new InvoiceLogger();
		il.initializeLoggerForWebService(pl, logFileName, webServiceLogID, debugLevel, absLogProcessJobID);
		return il;
	}

	/**
	 * Picks the web-service setup when the web-service log ID is above zero or the run comes from
	 * the invoice job, and the dialog setup otherwise; for example ID 0 and not from the job gives
	 * the dialog path, and both paths pass -1 as job ID and the reader's debug level.
	 */
	protected InvoiceLogger initializeInvoiceLogger(InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) {
		if (invoiceParametersForGlobalUseDTO == null) {
			return null;
		}
		InvoiceLogger il = null;
		if (invoiceParametersForGlobalUseDTO.getWebServiceLogID() > 0
				|| invoiceParametersForGlobalUseDTO.isRunFromInvoiceJob()) {
			il = initializeInvoiceLoggerForWebService(invoiceParametersForGlobalUseDTO.getCallbackobject(),
					invoiceParametersForGlobalUseDTO.getProcessingFileName(),
					invoiceParametersForGlobalUseDTO.getWebServiceLogID(), getInvoiceSettingAndModulesReader().getDEBUG_LEVEL(), -1);
		} else {
			il = initializeInvoiceLogger(invoiceParametersForGlobalUseDTO.getCallbackobject(),
					invoiceParametersForGlobalUseDTO.getProcessingFileName(), invoiceParametersForGlobalUseDTO.getDialogcode(),
					getInvoiceSettingAndModulesReader().getDEBUG_LEVEL(), -1);
		}
		return il;
	}

	/**
	 * Forwards to the main logger when one exists.
	 */
	public void addObjectToProxyPL(long no) {
		if (invoiceLog != null) {
			invoiceLog.addObjectToProxyPL(no);
		}
	}

	public void setErrorMessage(String msg) {
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(msg);
		}
	}

	/**
	 * Null when no main logger exists; getLogProcessing below behaves the same way.
	 */
	public ProxyCallbackProgressListener getProxyPL() {
		if (invoiceLog == null) {
			return null;
		} else {
			return invoiceLog.getProxyPL();
		}
	}

	public ScheduledProcessLogFile getLogProcessing() {
		if (invoiceLog == null) {
			return null;
		} else {
			return invoiceLog.getLogProcessing();
		}
	}

	/**
	 * Entry point of a run, returning the list of generated invoice headers, or null when plant
	 * line types cannot be loaded.
	 */
	public ArrayList<InvoiceHeader> doGenerate(List<T> inputParams,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {
		// Dereferences the parameters before the try block, so a null dto fails here, before the
		// session or any sequence is locked.
		invoiceParametersForGlobalUseDTO.getCallbackobject();
		try {
			// The session lock is released in the finally block, which also unlocks both sequences
			// even if lockSequences failed partway.
			session.lock();

			inputPersistentObjects = inputParams;
			this.invoiceParametersForGlobalUseDTO = invoiceParametersForGlobalUseDTO;

			// A logger assigned before the call, for example by a subclass, is reused as is.
			if (invoiceLog == null) {
				invoiceLog = initializeInvoiceLogger(invoiceParametersForGlobalUseDTO);
			}

			// Holds the consignment and invoice sequences of the business unit for the whole run;
			// a ResourceBusyException from here is reported below as a process already started.
			lockSequences();

			// Returning here still passes through the finally block, so locks are released and the
			// logger closed.
			if (!initializeGeneralData(invoiceParametersForGlobalUseDTO)) {
				return null;
			}
			// Runs once for the whole input, after general data and before any per-object work.
			initializeFixedData(inputPersistentObjects, invoiceParametersForGlobalUseDTO);

			// One progress unit per input object; startOperations and endOperations bracket the
			// loop and go through the same proxy wrapper as the per-object call.
			invoiceLog.setNoOfUnitsBar(inputPersistentObjects.size());
			runThroughProxy(this).startOperations(inputParams);
			for (T obj : inputPersistentObjects) {
				// A fresh cache per object keeps collections gathered for one object from being
				// served to the next.
				dataToProcess = new HashMap<GlobalCollection, List<?>>();
				// Per-object setup runs before validation, and a rejected object is skipped by
				// continue without advancing the progress bar.
				initializeFixedDataPersistentObjectDependent(obj);
				if (!validateParameters(obj)) {
					continue;
				}
				try {
					getLogger().debug("Start invoice generate for object {} and business unit {} with session [{} - {}]",
							obj.getID(), session.getCurrentBusinessUnit().getID(), session.getSessionUUID(),
							System.identityHashCode(session));
					// The returned list is not used here; generated headers reach the result
					// through addInvoiceGenerated.
					runThroughProxy(this).doGenerate(obj);
				} catch (ProcessCancelledException throwEx) {
					throw throwEx;

				} catch (ResourceBusyException throwEx) {
					throw throwEx;

				} catch (NoDatabaseConnectionException throwEx) {
					throw throwEx;

				} catch (ServerArchipelException ex) {
					// Parentheses, dots and newlines in the original message are replaced by
					// spaces, the text is shortened by ABSStringUtils.substr with 10, and it is
					// upper-cased at the end of the error line.
					String originalMessage = "";
					if (ex.getOriginalMessage() != null) {
						originalMessage = ABSStringUtils.substr(ex.getOriginalMessage().replaceAll("[().\n]", " "), 10);
					}
					writeErrorLOG(TAB + ERROR + SPACE + ex.getMessage() + SPACE + originalMessage.toUpperCase());
				} catch (RuntimeException ex) {

					// Runtime failures log only their message to the process log, with the full
					// exception written by writeExceptionToLog.
					writeErrorLOG(ex.getMessage());
					ExceptionHandlerServer.writeExceptionToLog(ex, "Generate Invoices");

				} catch (Exception ex) {
					writeErrorLOG(TAB + ERROR + SPACE + ex.getMessage());
					ExceptionHandlerServer.writeExceptionToLog(ex, "Generate Invoices");
				}
				// Reached after success and after a caught failure alike, so failed objects still
				// advance the bar.
				invoiceLog.incrementProgressBar();
			}
			// Runs only when the loop completes; any exception escaping the loop skips it.
			runThroughProxy(this).endOperations(inputParams);

		} catch (ProcessCancelledException pce) {
			// Each known failure is written to the process log and rethrown; any other exception
			// is logged and passed to ExceptionHandlerServer.handle, and if that returns the
			// method falls through to return the list.
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			writeErrorLOG(snvfe.getMessage());
			throw snvfe;
		} catch (NoDatabaseConnectionException nc) {
			writeErrorLOG(TAB + ERROR + SPACE + "No database connection available.");
			throw nc;
		} catch (ResourceBusyException rb) {
			writeErrorLOG(TAB + ERROR + SPACE + "Invoice Generation Process was already started.");
			throw rb;
		} catch (SequenceNotFound snf) {
			writeErrorLOG(TAB + ERROR + SPACE + snf.getOriginalMessage());
			throw snf;

		} catch (Exception ex) {
			writeErrorLOG(ERROR.toUpperCase() + SPACE + ex.getMessage());
			ExceptionHandlerServer.handle(ex, "Generate Invoices");
		} finally {
			// Sequences are released first, then the session lock, then the main logger is closed,
			// even when the logger was supplied from outside.
			unlockSequences();
			session.unlock();
			closeLoger();
		}
		// The list is an instance field that this method does not clear, so it holds every header
		// added through addInvoiceGenerated on this instance.
		return invoicesGenerated;
	}

	/**
	 * Loads the plant's invoice line types through InvoiceUtilityBean and returns false when that
	 * yields null, which makes doGenerate stop; settings are logged only for runs not started from
	 * the invoice job.
	 */
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {
		InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
		if (utilityBean.retrievePlantInvoiceLineTypes(utilityBean.getAllPlantInvoiceLineTypes()) == null) {
			return false;
		}

		if (!invoiceParametersForGlobalUseDTO.isRunFromInvoiceJob()) {
			logSystemSettingsAndModules(false);
		}
		return true;
	}

	/**
	 * Writes three debug messages, the system settings, the modules and the database code, and
	 * nothing at all when the debug level is 0; isPeriodicalInvoice adds the settings that apply
	 * only to periodical invoices.
	 */
	protected void logSystemSettingsAndModules(boolean isPeriodicalInvoice) {

		// This getter call also fills the lazy reader field, which is why the concatenations below
		// may read the field directly.
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		if (debugLevel == 0) {
			return;
		}
		writeDebugMessage(debugLevel,
				"\tSystem settings:     TAXDEFINITION=" + invoiceSettingAndModulesReader.getTaxDefinition()
						+ (isPeriodicalInvoice ? ";\n                   ZEROAMOUNTINVOICELINES="
								+ invoiceSettingAndModulesReader.isZeroLines() : "")
						+ ";\n                   DELIVERYDAYS_US="
						+ invoiceSettingAndModulesReader.isDeliveryDaysUS()
						+ ";\n                   SQONWEARERLEVEL="
						+ invoiceSettingAndModulesReader.isSqOnWearerLevel()
						+ ";\n                   USELEGALNAMEBILLTO="
						+ invoiceSettingAndModulesReader.isUseLegalNameBillTo()
						+ ";\n                   USELEGALNAMEDELTO="
						+ invoiceSettingAndModulesReader.isUseLegalNameDelTo()
						+ (isPeriodicalInvoice ? ";\n                   CREDITSQUEEZETYPE="
								+ invoiceSettingAndModulesReader.getCreditSqueezeType() : "")
						+ ";\n                   CREDITSQUEEZETOAR="
						+ invoiceSettingAndModulesReader.isCreditSqueezeToAR()
						+ (isPeriodicalInvoice ? ";\n                   NORENTONDELIEVERYSTOP="
								+ invoiceSettingAndModulesReader.getNoRentOnDeliveryStop() : "")
						+ ";\n                   ONLYMINAMOUNTINVOICE="
						+ invoiceSettingAndModulesReader.isOnlyMinAmountInvoice() + ";\n                   RECORDONSITEINVENTORY="
						+ invoiceSettingAndModulesReader.isRecOnSiteInventory()
						+ ";\n                   USETURNOVERGROUP=" + invoiceSettingAndModulesReader.isUseTurnoverGroup()
						+ ";\n                   ROUNDTOTALINVOICEAMNT="
						+ invoiceSettingAndModulesReader.getRoundTotalAmntInvoice() + ";\n                   SETPRICEPERCHANGE="
						+ invoiceSettingAndModulesReader.isSetPricePerChange()
						+ ";\n                   WEIGHTDECIMALSMANUALINPUT="
						+ invoiceSettingAndModulesReader.getWeightDecimals()
						+ (isPeriodicalInvoice
								? ";\n                   INVCOLLAPSEMODELS="
										+ invoiceSettingAndModulesReader.isInvoiceCollapseModels()
								: "")
						+ ";\n                   INVOICEINSURANCEMETHOD="
						+ invoiceSettingAndModulesReader.getInvoiceInsuranceMethod()
						+ ";\n                   WEEKSWARNLOSSCHARGE="
						+ invoiceSettingAndModulesReader.getWeeksWarnLossCharge()
						+ ";\n                   INVPRICEDETERMMETHOD="
						+ invoiceSettingAndModulesReader.getInvoicePriceDeterminationMethod()
						+ ";\n                   CHECKINVOICEBUSINESSUNIT="
						+ invoiceSettingAndModulesReader.isCheckInvoicedBU() + (isPeriodicalInvoice
								? ";\n                   NETPRICEONINVOICE=" + invoiceSettingAndModulesReader.isNETPRICEONINVOICE()
										+ ";\n                   CHARGEWASHCOGCHGWEEK="
										+ invoiceSettingAndModulesReader.isSsChargeWashCOGChangesWeek()
										+ ";\n                   CHARGEWASHCHGWEEK="
										+ invoiceSettingAndModulesReader.isSsChargeWashChangesWeek()
										+ ";\n                   CHANGESWEEKRELATEDTOMAX="
										+ invoiceSettingAndModulesReader.getChangesWeekRelatedToMax()
										+ ";\n                   CHARGESOILWGHTONDELDATE="
										+ invoiceSettingAndModulesReader.isChargeSoilOnDelDate()
								: "")
						+ ";\n                   UNDERUSEMETHOD="
						+ invoiceSettingAndModulesReader.getUnderUseMethod()
						+ (isPeriodicalInvoice
								? ";\n                   INADVANCEPRICEDATE="
										+ invoiceSettingAndModulesReader.getInAdvancePriceDate()
										+ ";\n                   CLIENTINVOICEDBASEDON="
										+ invoiceSettingAndModulesReader.getClientInvoicedBasedOn()
								: "")
						+ ";\n                   INVOICEINACTIVECPLPRODUCT="
						+ invoiceSettingAndModulesReader.getInvoiceInactiveCPLProducts()
						+ ";\n                   LOSSFORPOOLMETHOD="
						+ invoiceSettingAndModulesReader.getLossForPoolMethod());

		// Module flags as read by the reader, printed one per line under a fixed-width label.
		writeDebugMessage(debugLevel, "Modules        : UNDERUSE="
				+ invoiceSettingAndModulesReader.hasUnderUseModule() + ";\n                WASHCHANGESPERWEEK="
				+ invoiceSettingAndModulesReader.isModuleWashChangesPerWeek()
				+ (isPeriodicalInvoice
						? ";\n                ACCEPTGIROFORMAT=" + invoiceSettingAndModulesReader.getAcceptGiroFormat()
						: "")
				+ ";\n                MASTERACCOUNTMANAGEMENT="
				+ invoiceSettingAndModulesReader.isModuleModuleMasterAccountManagement() + ";\n                BDE="
				+ invoiceSettingAndModulesReader.isModuleBDE() + ";\n                CORRECTIONSINVOICESINADVANCE="
				+ invoiceSettingAndModulesReader.isModuleCorrectionsInvoicesInAdvance() + ";\n                RENTBASEDONMAX="
				+ invoiceSettingAndModulesReader.isRentBasedOnMax() + ";\n                INVOICEPERACTIVITY="
				+ invoiceSettingAndModulesReader.isInvoicePerActivity() + ";\n                BM2EXCESS="
				+ invoiceSettingAndModulesReader.isModuleBM2Excess() + ";\n                RELATEDLOANBILLING="
				+ invoiceSettingAndModulesReader.isModuleRELATEDLOANBILLING() + ";\n                INVOICECURRENCY="
				+ invoiceSettingAndModulesReader.isModuleInvoiceCurrency() + ";\n                PWBRENT="
				+ invoiceSettingAndModulesReader.isModulePWBRent());

		writeDebugMessage(debugLevel,
				"DATABASECODE    :" + getCompanyShortName());	
	}

	/**
	 * Hook run once after the loop; empty by default.
	 */
	protected void endOperations(List<T> inputParams) throws ServerArchipelException {

	}

	/**
	 * Subclasses record the new status of a processed input object here.
	 */
	public abstract void doUpdateStatusOfPersistentObject(T out) throws ServerArchipelException;

	/**
	 * Hook for soil tickets; empty by default.
	 */
	protected void doGenerateAndExportSoilTickets(T out) throws ServerArchipelException {

	}

	/**
	 * Progress helpers forward to the main logger and do nothing without one.
	 */
	public void incrementProgressBar() {
		if (invoiceLog != null) {
			invoiceLog.incrementProgressBar();
		}
	}

	public void incrementProgressSubBar() {
		if (invoiceLog != null) {
			invoiceLog.incrementProgressSubBar();
		}
	}

	private void closeLoger() {
		if (invoiceLog != null) {
			invoiceLog.closeLoger();
		}
	}

	/**
	 * Filled lazily by getInvoiceSettingAndModulesReader; read this field directly only after that
	 * getter has run.
	 */
	private InvoiceSettingAndModulesReader invoiceSettingAndModulesReader;

	/**
	 * Used by getBooleanSystemSetting and the two bulk packing checks, so it must be set before
	 * those run.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * @return the invoiceSettingAndModulesReader
	 */
	public InvoiceSettingAndModulesReader getInvoiceSettingAndModulesReader() {
		// Fetched from Main.getBean on the first call and kept for the life of this generator.
		if (invoiceSettingAndModulesReader == null) {
			invoiceSettingAndModulesReader = Main.getBean(InvoiceSettingAndModulesReader.class);
		}
		return invoiceSettingAndModulesReader;
	}

	/**
	 * Locks the consignment sequence and then the invoice sequence of the session's current
	 * business unit; unlockSequences releases them in the same order.
	 */
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
	}

	protected void unlockSequences() {
		PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
		PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
	}

	/**
	 * Default accepts every object; a false return makes doGenerate skip the object.
	 */
	protected boolean validateParameters(T obj) throws ServerArchipelException {
		return true;
	}

	/**
	 * Called once per run with the whole input list, after initializeGeneralData has succeeded.
	 */
	protected abstract void initializeFixedData(List<T> inputParams,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException;

	/**
	 * Generates the invoices for one object; doGenerate calls it through the proxy and ignores its
	 * return value.
	 */
	public abstract ArrayList doGenerate(T obj) throws ServerArchipelException;

	/**
	 * Called for each object right after the collection cache is reset and before
	 * validateParameters.
	 */
	protected abstract void initializeFixedDataPersistentObjectDependent(T obj) throws ServerArchipelException;

	public void setNoOfSubunitsBar(int size) {
		if (invoiceLog != null) {
			invoiceLog.setNoOfSubunitsBar(size);
		}
	}

	public void setNoOfUnitsBar(int size) {
		if (invoiceLog != null) {
			invoiceLog.setNoOfUnitsBar(size);
		}
	}

	/**
	 * Returns 0 when there is no main logger.
	 */
	public int getNoOfUnitsBar() {
		if (invoiceLog == null) {
			return 0;
		} else {
			return invoiceLog.getNoOfUnitsBar();
		}
	}

	public void setCurrentNoOfUnitsBar(int size) {
		if (invoiceLog != null) {
			invoiceLog.setCurrentNoOfUnitsBar(size);
		}
	}

	/**
	 * Returns true when the stop may be invoiced; the checks run in a fixed order, so a cancelled
	 * stop that is also for special orders only is logged as cancelled, and each rejection writes
	 * its own log lines first.
	 */
	protected boolean validateStopStatus(Stop stop, RouteStop routeStop) throws ServerArchipelException {

		// Cancelled
		if (stop.getStatus() == 1) {
			writeStopCancelled(routeStop);
			return false;
		}

		// Moved out
		if (stop.getStatus() == 2) {
			writeStopMovedOut(routeStop, stop);
			return false;
		}

		// Stop used only for special orders
		if (stop.getServices() == 1) {
			writeStopExcludeRegular(routeStop);
			return false;
		}

		// Moved in
		if (stop.getStatus() == 3) {
			// A moved-in stop needs its move-out stop: without one it is rejected, otherwise that
			// stop is attached and its route control is loaded into pdRouteControl for the caller.
			Stop moveOutStop = pdStop.getMoveOutStop(stop.getID());
			if (moveOutStop == null) {
				// The customer stop was moved and there is no moved out stop.
				writeStopMovedIn(routeStop);
				return false;
			}
			stop.setMoveOutStop(moveOutStop);
			pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
		}
		return true;
	}

	/**
	 * Logged at warning priority without naming the origin stop, since that stop could not be
	 * found.
	 */
	private void writeStopMovedIn(RouteStop routeStop) {
		writeProcessLOG(1,
				"\tProcess Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
		writeProcessLOG(2, TAB + TAB + "Customer " + routeStop.getCustomer().getNumber()
				+ ": No invoice was generated since the stop was moved in, but the moved out stop could not be found!");
	}

	private void writeStopExcludeRegular(RouteStop routeStop) {
		writeProcessLOG(1,
				"Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
		writeProcessLOG(2, TAB + TAB + "Customer " + routeStop.getCustomer().getNumber()
				+ ": No invoice was generated since the stop is used only for special orders!");
	}

	/**
	 * Loads the destination stop, its route control and route into the shared data-access helpers
	 * before writing the warning, which names the destination route number, description and
	 * driving date in the default date format.
	 */
	private void writeStopMovedOut(RouteStop routeStop, Stop stop) throws ServerArchipelException {

		writeProcessLOG(1,
				"Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
		pdStop.loadInfo(stop.getMoveToStop());
		pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
		pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());

		writeWarningLOG(TAB + TAB + "Customer " + routeStop.getCustomer().getNumber()
				+ ": No invoice was generated since the stop was moved to route "
				+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + SPACE
				+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " for driving date "
				+ ABSDateUtils.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
	}

	/**
	 * Logs the stop heading, then a warning that no invoice was made because the stop was
	 * cancelled.
	 */
	private void writeStopCancelled(RouteStop routeStop) {
		writeProcessLOG(1,
				"Process Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
		writeWarningLOG(TAB + TAB + "Customer " + routeStop.getCustomer().getNumber() + ": No invoice was generated since the stop was cancelled !");
	}

	/**
	 * Unlike the stop-status messages, this one goes to the error log and takes its text from the
	 * res bundle.
	 */
	protected void writeModuleBudgetProtectionInLicenseAndGarmentInsuranceIsApplicable(RouteStop routeStop) {

		writeProcessLOG(1,
				"\tProcess Route Stop " + routeStop.getStopNumber() + ", Customer " + routeStop.getCustomer().getNumber());
		writeErrorLOG(
				TAB + TAB + "Customer " + routeStop.getCustomer().getNumber() + ": " + res.getString("msgBudgetProtectionInLicenseAndInsuranceIsApplicable"));
	}

	/**
	 * A cluster, when given, takes precedence over frequency and number range; with allCustomers
	 * both bounds become -1, so min 100 and max 200 are ignored, and pwbSelection counts as set
	 * only when it equals 1.
	 */
	public ArrayList getCustomersToInvoice(BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
			long minCustomerNo, long maxCustomerNo, boolean allCustomers, boolean excludeCustomersInCluster,
			int pwbSelection, boolean onlyGenerateCorectionInv, boolean corectionsOnly, ArrayList allowedCustomerRentPeriods)
			throws ServerArchipelException {
		ArrayList customers = null;

		if (cluster != null) {
			customers = pdCustomer.getCustomersToInvoice(cluster.getID(), false,
					allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv, false, pwbSelection == 1, corectionsOnly, false,
					false);
		} else {
			customers = pdCustomer.getCustomersToInvoice(invoiceFrequency.getID(), allCustomers ? -1 : minCustomerNo,
					allCustomers ? -1 : maxCustomerNo, false, excludeCustomersInCluster,
					allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv, false, pwbSelection == 1, corectionsOnly, false,
					false);
		}

		// An empty or null selection is reported at warning priority, and the null is passed on to
		// the caller.
		if (customers == null || customers.isEmpty()) {
			writeProcessLOG(2, res.getString("tproxyPL_ErrorMessage"));
		}
		return customers;
	}

	/**
	 * The log4j logger used for debug traces such as the one at the start of each object.
	 */
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public int getNoOfMissingPrices() {
		return noOfMissingPrices;
	}

	/**
	 * Counter helpers for subclasses; each call adds exactly one.
	 */
	public void incrementNoOfMissingPrices() {
		this.noOfMissingPrices++;
	}

	public void incrementNoOfInvoicesGenerated() {
		this.noOfInvoicesGenerated++;
	}

	/**
	 * Adds to the running amount; setLastGeneratedAmount can reset it between invoices.
	 */
	public void incrementLastGeneratedAmount(double amount) {
		this.lastGeneratedAmount += amount;
	}

	public void incrementGeneratedAmount(double amount) {
		this.generatedAmount += amount;
	}

	public void incrementNoOfNotInvoicedActivities() {
		this.noOfNotInvoicedActivities++;
	}

	public void incrementNoOfNotInvoicedCustomers() {
		this.noOfNotInvoicedCustomers++;
	}

	public void incrementNoOfNotProcessedNotes() {
		this.noOfNotProcessedNotes++;
	}

	public void incrementNoOfNotClosedBatches() {
		this.noOfNotClosedBatches++;
	}

	public int getNoOfNotInvoicedCustomers() {
		return noOfNotInvoicedCustomers;
	}

	public int getNoOfNotProcessedNotes() {
		return noOfNotProcessedNotes;
	}

	public int getNoOfNotClosedBatches() {
		return noOfNotClosedBatches;
	}

	public double getLastGeneratedAmount() {
		return lastGeneratedAmount;
	}

	public void setLastGeneratedAmount(double lastGeneratedAmount) {
		this.lastGeneratedAmount = lastGeneratedAmount;
	}

	public double getGeneratedAmount() {
		return generatedAmount;
	}

	public void setGeneratedAmount(double generatedAmount) {
		this.generatedAmount = generatedAmount;
	}

	/**
	 * Selects the customers to invoice, either by cluster or by invoice frequency
	 * and customer number range, restricted to the rent periods allowed by the
	 * given parameters.
	 * 
	 * @param globalParam the periodical invoice parameters
	 * @return the customers to invoice
	 * @throws ServerArchipelException
	 */
	protected ArrayList<Customer> getCustomersToInvoice(InvoiceParametersForPeriodicalInvoiceDTO globalParam)
			throws ServerArchipelException {
		// Unlike the public overload, this variant logs nothing when the selection is empty.
		ArrayList<Customer> customers = null;
		boolean rentInAdvance = false;
		ArrayList allowedCustomerRentPeriods = new ArrayList();
		// Rent periods are restricted only with a cut-off date or for correction-only runs: a
		// cut-off without an in-advance from-date and not correction-only gives [0],
		// correction-only or in-advance gives [1, 2], and otherwise the list stays empty.
		if (globalParam.getCutOffDate() != null || globalParam.isOnlyGenerateCorectionInv()) {
			rentInAdvance = globalParam.getFromDateInAdvance() != null;
			if (!rentInAdvance && !globalParam.isOnlyGenerateCorectionInv()) {
				allowedCustomerRentPeriods.add(Integer.valueOf(0));
			} else {
				allowedCustomerRentPeriods.add(Integer.valueOf(1));
				allowedCustomerRentPeriods.add(Integer.valueOf(2));
			}
		}
		writeMessage(res.getString("msgCalculationNoCust"));
		if (globalParam.getCluster() != null) {
			customers = pdCustomer.getCustomersToInvoice(globalParam.getCluster().getID(), false,
					allowedCustomerRentPeriods, globalParam.getInvoiceBU(), globalParam.isOnlyGenerateCorectionInv(), false,
					globalParam.getPwbSelection() == 1, globalParam.isCorectionsOnly(), false, false);
		} else {
			customers = pdCustomer.getCustomersToInvoice(globalParam.getInvoiceFrequency().getID(),
					globalParam.isAllCustomers() ? -1 : globalParam.getMinCustomerNo(),
					globalParam.isAllCustomers() ? -1 : globalParam.getMaxCustomerNo(), false, globalParam.isExcludeCustomersInCluster(),
					allowedCustomerRentPeriods, globalParam.getInvoiceBU(), globalParam.isOnlyGenerateCorectionInv(), false,
					globalParam.getPwbSelection() == 1, globalParam.isCorectionsOnly(), false, false);
		}
		return customers;
	}

	/**
	 * Builds a logger that only has its scheduled-process log file set, without the initialize
	 * step used by the other factories.
	 */
	protected InvoiceLogger invoiceLoggerForInvoiceJob(ScheduledProcessLogFile logFile) {
		InvoiceLogger il = new InvoiceLogger();
		il.setLogProcessing(logFile);
		return il;
	}

	/**
	 * Headers appended by addInvoiceGenerated and returned by doGenerate.
	 */
	protected ArrayList<InvoiceHeader> invoicesGenerated = new ArrayList<>();

	public InvoiceEntities getInvoiceEntities() {
		return invoiceEntities;
	}

	public void addInvoiceGenerated(InvoiceHeader invoiceHeader) {
		invoicesGenerated.add(invoiceHeader);

	}

	protected void generateDNForLastMinuteScans(RouteControl routeControl) throws ServerArchipelException {
		// Override if needed
	}

	protected void startOperations(List<T> inputParams) throws ServerArchipelException {
		// Override if needed
	}

	/**
	 * True when the line types held in invoiceEntities give a non-null entry for lineType.
	 */
	public boolean isInvoiceLineTypeDefined(int lineType) throws ServerArchipelException {
		return getInvoiceEntities().getInvoiceLineTypes().get(lineType) != null;
	}

	public InvoiceLogger getInvoiceLog() {
		return invoiceLog;
	}

	public InvoiceLogger getLogMissingPrices() {
		return logMissingPrices;
	}

	public InvoiceLogger getLogNotProcessedNotes() {
		return logNotProcessedNotes;
	}

	public InvoiceLogger getLogNotClosedBatches() {
		return logNotClosedBatches;
	}

	public InvoiceLogger getLogFinalization() {
		return logFinalization;
	}

	public InvoiceLogger getLogNotInvoicedCustomers() {
		return logNotInvoicedCustomers;
	}

	/**
	 * Applies only when both the bulk packing assistant and facility service modules are licensed;
	 * a route is blocked only when the same route was bulk packed for the driving date seven days
	 * earlier and the current route has neither status 3 nor 4 and the current system user may not
	 * invoice incomplete bulk routes.
	 */
	public boolean isInvoiceProcessingBlocked(RouteControl routeControl) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT)
				&& systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE)) {
			boolean isRouteControlBulkPackedForPreviousWeek = pdRouteControl.existsRouteControlBulkPackedForPreviousWeek(
					routeControl.getRoute().getID(), ABSDateUtils.getDateMinusDays(routeControl.getOriginalDrivingDate(), 7));

			if (isRouteControlBulkPackedForPreviousWeek) {
				int bulkPackingStatusForCurrentRoute = pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControl.getID());
				if (bulkPackingStatusForCurrentRoute == 3
						|| bulkPackingStatusForCurrentRoute == 4
						|| pdUserGroup.isInvoiceIncompleteBulkRoutesForSystemUser(ServerSessionMgr.getCurrentSysUserID())) {
					return false;
				}
				// The blocked case is written to the error log before returning true.
				writeErrorLOG(TAB + res.getString("msgErrorBulkPackingNotCompleteYet"));
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when both modules are licensed, the route control has bulk packing status 2 and
	 * the current system user may invoice incomplete bulk routes; false in every other case.
	 */
	public boolean isInvoiceProcessingAllowed(long routeControlID) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT)
				&& systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE)) {
			int bulkPackingStatusForCurrentRoute = pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControlID);
			if (bulkPackingStatusForCurrentRoute == 2
					&& pdUserGroup.isInvoiceIncompleteBulkRoutesForSystemUser(ServerSessionMgr.getCurrentSysUserID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs in its own transaction that commits independently of the caller, and changes the status
	 * only when the BPAPACKBYSTOP setting is above zero.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void setBulkPackingStatusCompletedOrCompleteButShort(long routeControlID) throws ServerArchipelException {
		// Status 4 while unpacked bulk pack stop lines remain, otherwise 3
		if (getIntSettingValue("BPAPACKBYSTOP") > 0) {
			// Any bulk pack stop line still unpacked for this route control leads to status 4.
			if (pdRouteControlBulkPackStop.existsUnpackedBulkPackStopLine(routeControlID)) {
				pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, 4);
			} else {
				pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, 3);
			}
		}
	}
}
