package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDDwhSettingsPerTable;
import obvatia.dal.applicationaccess.PDGeneralUserInstructionPerCust;
import obvatia.dal.applicationaccess.PDLabelPrintEngine;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserGroupPerUserDefinedRpt;
import obvatia.dal.applicationaccess.PDUserInstructionPerScreen;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
	
	private PDMenu pdMenu;
	private PDDialogs pdDialogs;
	private PDSysUserProfile pdSysUserProfile;
	private PDLabelPrintEngine pdEngine;
	private PDProcess pdProcess;
	private PDUserGroupPerUserDefinedRpt pdUserGroupPerUserDefinedRpt;
	private PDLabelLayout pdLabelLayout;
	private PDUserInstructionPerScreen pdUserInstructionPerScreen;
	private PDGeneralUserInstructionPerCust pdGeneralUserInstructionPerCust;
	private PDDwhSettingsPerTable pdDwhSettingsPerTable;
	private PDAbsLogProcessJob pdAbsLogProcessJob;
	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;

	private ServerSessionMgr serverSessionMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public boolean printTestFile(String printer) throws ServerArchipelException {
		try {
			String printTestFileName = "PRINTERTEST";

			// create temporary file
			String fileName = ABSFileUtils.getReportFileNameTemp(printTestFileName,getSession().getWorkstation().getCode());
			String line = getResourceBundle().getString("msgFileAscii") + 
				"\r\n";

			String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
			HelperTools.makeFolder(folder);
			File file = new File(folder, fileName);
			// An existing file with the same temporary name makes the test fail quietly with false
			// instead of overwriting a file that may still be in use.
			if (!file.createNewFile())
				return false;
			// The writer is closed in finally so the handle is released before the rename; a file
			// still open for writing may fail to rename on some platforms.
			FileWriter writter = new FileEncodingWriter(file);
			try {
				writter.write(line);
				writter.flush();
			} finally {
				writter.close();
			}

			// rename file
			fileName = fileName.replace(".~~~", ".TXT");
			File fdest = new File(folder, fileName);
			boolean renamed = file.renameTo(fdest);
			if (!renamed)
				throw new ServerArchipelException("File" + file.getName() + " cannot be renamed!");
			file = null;
			String printBatchPath = null;

			// A missing or unreadable PRINTBATCHPATH setting is only logged; printing continues
			// with a null batch path.
			try {
				printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
				printBatchPath = null;
			}

			return PrintingEngineManager.printAsciiFile2(
				ExceptionHandlerBase.getErrorLog(),
				printBatchPath,
				printTestFileName,
				fileName,
				getSession().getCurrentBusinessUnit().getPlant().getCode(),
				printer,
				getResourceBundle().getString("msgnot_found_1"));
		} catch (Exception ex) {
			// Any failure, including the rename exception above, is passed to the handler, and the
			// method then falls through to return false.
			ExceptionHandlerServer.handle(ex);
		}
		return false;
	}

	public ArrayList getAllPrintJob(SelectionCriteria selectioncriteria) throws ServerArchipelException {
		ArrayList al = new ArrayList();

		String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
		File files = new File(folder);
		// Only ".txt" files are listed, case-insensitively, which skips print files still under
		// their temporary ".~~~" name.
		File[] filesToPrint = files.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				try {
					name = name.toLowerCase();
					if (name.endsWith(".txt"))
						return true;
					return false;
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					// If the check itself fails the file is included rather than hidden.
					return true;
				}
			}

		});
		// listFiles returns null when the folder is missing or unreadable; an empty list is
		// returned in that case.
		if (filesToPrint == null)
			return al; //return empty list.

		// Workstations
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
		// Caching is switched on before the workstation lookup, which is done once for all files
		// instead of once per job.
		Transaction.startCaching(CacheManager.OBJECTS);
		List<Workstation> workstations = genericGetAll(sc, Workstation.class);

		for (int i = 0; i < filesToPrint.length; i++) {
			String fileName = filesToPrint[i].getName();
			PrintJob pj = new PrintJob(fileName);
			String jobtype = pj.getJobtype();
			Timestamp timestamp = pj.getTimestamp();
			String workstationCode = pj.getOwnerCode();
			// File names that do not parse into job type, timestamp and workstation code are
			// skipped, so stray text files do not show as jobs.
			if (jobtype == null || timestamp == null || workstationCode == null)
				continue;
			// The raw workstation code is the fallback owner; it is replaced by the description
			// only when a matching workstation of this plant is found.
			pj.setOwner(workstationCode);
			for (int w = 0; w < workstations.size(); w++) {
				Workstation ws = (Workstation) workstations.get(w);
				if (workstationCode.equals(ws.getCode())) {
					pj.setOwner(ws.getDescription());
					break;
				}
			}
			al.add(pj);
		}
		return al;
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public boolean deletePrintJob(String fileName) throws ServerArchipelException {
		String folderPath = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
		try {
			// The name is concatenated to the folder path directly, so this relies on the folder
			// string already ending with a separator; the containment check below is what keeps
			// the delete inside the print jobs folder.
			File file = new File(folderPath + fileName);
			if (!isInsideFolder(new File(folderPath), file))
				return false;
			// Returns false rather than throwing when the file is missing or cannot be deleted;
			// exceptions are only logged.
			return file.delete();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
				getResourceBundle().getString("msgCannotDelete") + " " + folderPath + fileName + "!");
			return false;
		}
	}

	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are followed before
	 * comparing; a name like "../x.txt" ends up outside the folder and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// Appending the separator stops a sibling folder that shares the prefix from passing, e.g.
		// base "/jobs" would otherwise accept "/jobs2/a.txt".
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void printJobs(CallbackObject pl, ArrayList printJobList, String printer) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			String printBatchPath = null;

			try {
				printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
				printBatchPath = null;
			}
			String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			String folder = ABSFolders.getInstance().getPrintJobsFolder(plantCode);
			// The batch path and folder are read before this check, but with an empty or null list
			// the method returns here without sending anything; the finally block still ends the
			// progress process.
			if (printJobList == null || printJobList.isEmpty())
				return;
			proxyPL.setMessage(getResourceBundle().getString("msgSending1") + " " + printJobList.size() + " " + getResourceBundle().getString("msgSending2") + ".");
			for (Iterator it = printJobList.iterator(); it.hasNext();) {
				String fileName = (String) it.next();

				// The job type is parsed from the file name; a name that does not parse still gets
				// sent, with whatever getJobtype returns.
				PrintJob pj = new PrintJob(fileName);
				boolean success = PrintingEngineManager.printAsciiFile2(
					ExceptionHandlerBase.getErrorLog(),
					printBatchPath,
					pj.getJobtype(),
					fileName,
					plantCode,
					printer,
					getResourceBundle().getString("msgnot_found_1"));
				if (success)
					proxyPL.setMessage(getResourceBundle().getString("msgFilePrinted1") + " " + folder + fileName + " " + getResourceBundle().getString("msgFilePrinted2") + ".");
				else
					proxyPL.setMessage(getResourceBundle().getString("msgFileError") + " " + folder + fileName + "!");
				// The bar moves once per file whether or not that file printed, so progress always
				// reaches the list size.
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
            // do nothing
        } catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			// Always called, so the client-side progress process is closed even after an error, a
			// cancel or an early return.
			proxyPL.endProcess(getSession());
		}
	}

	@AbsTransactional(doCommit = true)
	public long addUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
		// The caller must pass an InvoiceAppendixDefinition that wraps the report; any other
		// object fails the cast.
		InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;
		// The returned ID is that of the report, not of the appendix definition.
		long id = genericCreate(iad.getUserDefinedReport());
		if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {
			// Clearing the ID and type makes genericCreate insert a new appendix definition
			// instead of reusing values sent by the client.
			iad.setID(-1); //reset the ID so that a new definition is created
			iad.setInvoiceAppendixType(-1);
			genericCreate(iad);

		}
		return id;
	}

	@AbsTransactional(doCommit = true)
	public void updateUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
		InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;
		genericUpdate(iad.getUserDefinedReport());
		if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {
			// An ID above zero means the appendix definition already exists; otherwise it is
			// created, e.g. when the appendix flag was switched on during this update. Switching
			// the flag off leaves an existing definition untouched.
			if (iad.getID() > 0)
				genericUpdate(iad);
			else
				genericCreate(iad);
		}
	}

	public List getAllUserGroupPerUserDefinedReport(long userDefinedReportID) throws ServerArchipelException {
		return pdUserGroupPerUserDefinedRpt.loadAll(userDefinedReportID);
	}

	@AbsTransactional(doCommit = true)
	public void updateUserGroupPerUserDefinedReport(long userDefinedReportID, List allUserGroupPerUserDefinedReport) throws ServerArchipelException {
		pdUserGroupPerUserDefinedRpt.storeAll(userDefinedReportID, allUserGroupPerUserDefinedReport);
	}

	@AbsTransactional(doCommit = true)
	public void deleteUserGroupPerUserDefinedReport(long userDefinedReportID, long userGroupID) throws ServerArchipelException {
		pdUserGroupPerUserDefinedRpt.removeUserGroupPerUserDefinedRpt(userDefinedReportID, userGroupID);
	}

	public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException {
		return pdDialogs.getAllDialogsPredefinedReport();
	}

	public ArrayList getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException {
		return pdDialogs.getAllPredefinedReportForDialog(dialogID);
	}

	/**
	 * Gets the default configured label layout for the plant and label print engine of the given label printer.
	 *
	 * @param labelprinter the label printer
	 * @return the default configured label layout
	 * @throws ServerArchipelException
	 */
	public LabelLayout getDefaultConfiguredLabelLayout(LabelPrinter labelprinter)
		throws ServerArchipelException {
		// Both the plant and the label print engine of the printer must be set, or this throws a
		// NullPointerException.
		return pdLabelLayout.getDefaultConfiguredLabelLayout(labelprinter.getPlant().getID(), labelprinter.getLabelPrintEngine().getID());
	}

	public List<Dialogs> getAllPredefinedScreens() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("DEFINEUSERINSTRUCTIONS", 1, Integer.valueOf(1), 9);
		return pdDialogs.getCollectionLicensedForPlant(sc, getSession().getCurrentBusinessUnit().getPlant().getID());
	}

	@AbsTransactional(doCommit = true)
	public void deleteGeneralUserInstructionPerCust(long generalUserInstructionID, long customerID) throws ServerArchipelException {
		pdGeneralUserInstructionPerCust.removeGeneralUserInstructionPerCust(generalUserInstructionID, customerID);
	}

	public HashMap getInstructionsPerScreen(Customer customer, String dialogName) throws ServerArchipelException {
		// A null customer is passed on as ID -1.
		return pdUserInstructionPerScreen.getInstructionsPerScreen(customer != null ? customer.getID() : -1, dialogName, false);
	}

	public HashMap getInstructionsPerScreen(long customerId, String dialogName, boolean checkIfExists) throws ServerArchipelException {
		return pdUserInstructionPerScreen.getInstructionsPerScreen(customerId, dialogName, checkIfExists);
	}

	public boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.hasUserInstructionsDefinedForDialog(customerId, dialogName);

	}

	public boolean hasUserInstructionsPerScreen(String dialogName) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("code", 1, dialogName, 9);
		// Only the first matching record is fetched, since one record is enough to answer the
		// question.
		sc.addCondition("justFirstRecord", 1, null, 9); //the first record is enough to know whether instructions are defined
		Transaction.startCaching(CacheManager.OBJECTS);
		return !genericGetAll(sc, UserInstructionPerScreen.class).isEmpty();
	}

	public boolean isAutomaticUserDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.isAutomaticUserDisplay(customer, dialogName);
	}

	public boolean isAutomaticGeneralDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.isAutomaticGeneralDisplay(customer, dialogName);
	}

	@AbsTransactional(doCommit = true)
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(
			PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice) throws ServerArchipelException {
		return applicationAccessService.createResidentialPrinterQueueRecord(
			po,
			labelPrinterID,
			labelLayoutID,
			clientDeliveryNoteID,
			quantity,
			isReprint,
			userSaysToInvoice);
	}

	@AbsTransactional(doCommit = true)
	public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		Main.getBean(LabelPrintersManager.class).actionsAfterPrintLabelDirectly(printQueue, printedOK);
	}

	/**
	 * Gets the character set used for labels.
	 * @return character set number
	 */
	public int getChSetForLabels() throws ServerArchipelException {
		try {
			// the Spark specific setting takes precedence, the general export setting is the fallback
			int chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSETSPARK");
			// Zero means the Spark setting is not set, so the general export setting is used; if
			// both are zero, zero is returned.
			if (chset == 0)
				chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSET");
			return chset;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Any failure reading the settings is logged and reported as character set 0.
			return 0;
		}
	}

	public ArrayList getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException {
		return pdEngine.getLabelPrinterEngines(sc, hasSpark);
	}

	public Map<Long, String> getAllSysUsersFromUserGroup(long userGroupID) throws ServerArchipelException {
		return pdSysUserProfile.getAllSysUsersFromUserGroup(userGroupID);
	}

	@AbsTransactional(doCommit = true)
	public void updateUsersForChangePasswordNextLogin(List<Long> sysUserIDs) throws ServerArchipelException {
		pdSysUserProfile.updateUsersForChangePasswordNextLogin(sysUserIDs);
	}

	public boolean isDialogDefinedForUserGroup(String dialogCode) throws ServerArchipelException {
		return pdMenu.isDialogDefinedForUserGroup(getSession().getSysUserProfile().getUserGroup().getID(), dialogCode);
	}

	public boolean isDialogAccessibleForUserGroup(String dialogCode) throws ServerArchipelException {
		return applicationAccessService.isDialogAccessibleForUserGroup(dialogCode, -1);
	}

	public boolean isSwitchBoardConsPointDlgReadOnly(long customerID, boolean filteredByBusinessUnit) throws ServerArchipelException {
		return applicationAccessService.isSwitchBoardConsPointDlgReadOnly(customerID, filteredByBusinessUnit);
	}

	public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
		return pdEngine.countSparkPrinterEngines(plantID);
	}

	public List getAllDwh_SettingsPerTable(long id) throws ServerArchipelException {
		return pdDwhSettingsPerTable.loadAll(id);
	}

	@AbsTransactional(doCommit = true)
	public void updateAllDwh_SettingsPerTable(ArrayList changedDwhSettingsPerTable) throws ServerArchipelException {
		// A null or empty list returns without touching the store.
		if (changedDwhSettingsPerTable == null || changedDwhSettingsPerTable.isEmpty())
			return;
		pdDwhSettingsPerTable.storeAll(-1, changedDwhSettingsPerTable);
	}

	@AbsTransactional(doCommit = true)
	public void updateDwh_Settings(DwhSettings obj) throws ServerArchipelException {
		// Update first and create on NoDataFoundException, so one call serves both new and
		// existing settings records.
		try {
			genericUpdate(obj);
		} catch (NoDataFoundException e) {
			genericCreate(obj);
		}
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void registerImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		serverSessionMgr.registerImportProcessForBusinessUnit(getSession(), businessUnitID);
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void unregisterImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		// The business unit ID argument is not used; the session lock is cleared by setting it to
		// -1.
		getSession().setLockedImportBusinessUnitID(-1);
	}

	public List<Dialogs> getDialogsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		// Without the OnlySecurityDialogs or FLEXFIELDS conditions the dedicated dialog query is
		// used; with either one the generic query applies the criteria.
		if (sc == null || (sc.getConditionForField("OnlySecurityDialogs") == null && sc.getConditionForField("FLEXFIELDS") == null))
			return pdDialogs.getDialogsForComboBox(sc);
		return genericGetAll(sc, Dialogs.class);
	}

	public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException {
		return pdDialogs.getWebDialogsForComboBox(type);

	}

	public ArrayList getAllWebDialogsForComboBox() throws ServerArchipelException {
		return pdDialogs.getAllWebDialogsForComboBox();
	}

	public ArrayList getProcessesForProcessLog(Timestamp fromDate) throws ServerArchipelException {
		return pdProcess.getProcessesForProcessLog(fromDate);
	}

	/**
	 * The job part is loaded together with all its lines and, when set, its parent job, so the
	 * caller gets the whole tree in one call.
	 */
	public PersistentObject getAbsLogProcessJobPart(long id) throws ServerArchipelException {
		AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart(id);
		pdAbsLogProcessJobPart.load(absLogProcessJobPart);
		SelectionCriteria selectionCriteria = new SelectionCriteria();
		selectionCriteria.addCondition("ABSLOGPROCESSJOBPART", 1, Long.valueOf(id), 9);
		absLogProcessJobPart.setAllAbsLogProcessJobLines(pdAbsLogProcessJobLine.getCollection(selectionCriteria));
		if (absLogProcessJobPart.getAbsLogProcessJob() != null)
			pdAbsLogProcessJob.load(absLogProcessJobPart.getAbsLogProcessJob());
		return absLogProcessJobPart;
	}
}
