package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDDwhSettings;
import obvatia.dal.applicationaccess.PDDwhString;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDReportServerCluster;
import obvatia.dal.applicationaccess.PDSorTexxDeviceConfig;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWebMenuDialog;
import obvatia.dal.applicationaccess.PDWebMenuGroup;
import obvatia.dal.applicationaccess.PDWebPortalEvent;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
    private PDDialogs pdDialogs;
    private PDSysUserProfile pdSysUserProfile;
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDSorTexxDeviceConfig pdSorTexxDeviceConfig;
    private PDLabelPrinter pdLabelPrinter;
    private PDPlantProcess pdPlantProcess;
    private PDBusinessUnit pdBusinessUnit;
    private PDDwhSettings pdDwhSettings;
    private PDAbsLog pdAbsLog;
    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    private PDReportServerCluster pdReportServerCluster;
    private PDDwhString pdDwhString;
    private PDWorkstation pdWorkstation;
    private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
    private PDWebUserDialog pdWebUserDialog;
    private PDWEBUser pdWebUser;
    private PDWebMenuGroup pdWebMenuGroup;
    private PDWebMenuDialog pdWebMenuDialog;
    private PDWebPortalEvent pdWebPortalEvent;
    private PDWebUserGridSettings pdWebUserGridSettings;
    private ServerLoadBalancer serverLoadBalancer;

    public long getAbsProcessLogForPlantProcess(long plantID) throws ServerArchipelException {
        return pdPlantProcess.getAbsProcessLogForPlantProcess(plantID);
    }
    public List getSubProcessNameForLog(long subProcessId, AbsLogProcessJobPart.SubProcessLogName subProcessLogName,
                                        Timestamp fromDate, Timestamp toDate) throws ServerArchipelException {
        return pdAbsLogProcessJobPart.getSubProcessNameForLog(subProcessId, subProcessLogName, fromDate, toDate);
    }
    public File writeAbsLogProcessJob(CallbackObject pl, long abslogProcessJobId, long absLogProcessJobPartId)
            throws ServerArchipelException {
        ViewProcessLog viewProcessLog = Main.getBean(ViewProcessLog.class);
        return viewProcessLog.viewProcessLog(pl, abslogProcessJobId, absLogProcessJobPartId);
    }
    public boolean canBeReportServerClusterDisconnected(long repServerClusterID, boolean isDefault)
            throws ServerArchipelException {
        return pdReportServerCluster.canBeDisconected(repServerClusterID, isDefault);
    }
    public long countRSCDefault() throws ServerArchipelException {
        return pdReportServerCluster.countRSCDefault();
    }
    @AbsTransactional(doCommit = true)
    public void storeDialogs(List<Dialogs> objList) throws ServerArchipelException {
        if (objList == null) return;
        Iterator<Dialogs> itList = objList.iterator();
        while (itList.hasNext()) {
            Dialogs obj = itList.next();
            genericUpdate(obj);
        }
    }
    @AbsTransactional(doCommit = true)
    public void removeRSCOnDialogs(long id) throws ServerArchipelException {
        Dialogs dlg = new Dialogs(id);
        pdDialogs.load(dlg);
        dlg.setReportServerCluster(null);
        genericUpdate(dlg);
    }

    public ArrayList getNlsValue(String nlsParameter) throws ServerArchipelException {
        return pdDwhSettings.getNlsValue(nlsParameter);
    }

    public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException {
        return pdDwhSettings.getDateCurrentFormat(dateFormat);
    }
    public List getAbsLogMessagesStatistics(SelectionCriteria sc, long noOfMessages) throws ServerArchipelException {
        return pdAbsLog.getAbsLogMessagesStatistics(sc, noOfMessages);
    }
    @AbsTransactional(doCommit = true)
    public void updateAllDwh_StringDesc(ArrayList changedDataTranslations) throws ServerArchipelException {
        if (changedDataTranslations != null && !changedDataTranslations.isEmpty()) {
            pdDwhString.storeAllStringDesc(changedDataTranslations);
        }
    }
    @AbsTransactional(doCommit = true)
    public void executeDatabaseScriptScript(CallbackObject pl, DatabaseScript databaseScript,
                                            long plantID, int scriptType) throws ServerArchipelException {
        // A plant process with ID -1 is built only to carry the plant and script into
        // ProcessDatabaseScript; no plant process row is loaded for it.
        PlantProcess plantProcess = new PlantProcess(-1L);
        plantProcess.setPlant(new Plant(plantID));
        plantProcess.setScheduledScript(databaseScript);
        DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
        // Any exception from the script run is swallowed here, so the caller never sees the
        // failure; it survives only as result 1 on the execution record, and only when history is
        // written.
        try {
            Main.getBean(ProcessDatabaseScript.class).run(pl, plantProcess, scriptType);
        } catch (Exception e) {
            databaseScriptExecution.setResult(1);
        }
        // The script is read back from the plant process rather than from the argument, so the
        // history check follows whatever the run left set there.
        if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isExecutionHistory()) {
            // When execution history is enabled, one execution record is created per call whether
            // the run failed or not; on success its result keeps the value a new
            // DatabaseScriptExecution starts with.
            databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
            databaseScriptExecution.setReference(databaseScript.getReference());
            databaseScriptExecution.setComment(databaseScript.getComment());
            databaseScriptExecution.setScript(databaseScript.getScript());
            genericCreate(databaseScriptExecution);
        }
    }
    @AbsTransactional(doCommit = true)
    public ArrayList<PlantProcess> restartProcesses() throws ServerArchipelException {
        // -1 means no master server was found; it stays -1 when there is no load balancer, and
        // then nothing is restarted and an empty list is returned.
        long masterAppServerId = -1;
        ILoadBalancerSlave loadBalancer = serverLoadBalancer.getLoadBalancer();
        if (loadBalancer != null) {
            try {
                // A master server uses its own ID; any other server has to ask for the master of
                // its cluster, and a missing master is an error.
                if (loadBalancer instanceof IMasterAppServer) {
                    masterAppServerId = loadBalancer.getActualApplicationServerId();
                } else {
                    IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
                    if (applicationServer == null) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgError_occured_while_trying_to_restart_processes"), "");
                    }
                    masterAppServerId = applicationServer.getID();
                }
            } catch (Exception e) {
                throw new ServerArchipelException(
                        getResourceBundle().getString("msgError_occured_while_trying_to_restart_processes"), "", e);
            }
        }
        if (masterAppServerId <= 0) {
            return new ArrayList<PlantProcess>();
        }
        AppServerCluster appServerCluster = new AppServerCluster(serverLoadBalancer.getAppServerClusterID());
        AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
        appServerClusterContent.setAppServerCluster(appServerCluster);
        // Only the master server's cluster-content row is updated, with status 4; the list
        // returned afterwards covers the processes of the whole cluster.
        appServerClusterContent.setActualStatus(4);
        genericUpdate(appServerClusterContent);
        return applicationAccessService.getAllServerProcesses(serverLoadBalancer.getAppServerClusterID());
    }
    public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long rptID)
            throws ServerArchipelException {
        return pdInvoiceAppendixDefinition.getInvoiceAppendixDefinitionByReport(rptID);
    }
    public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.getNrOfBUPerUserGroup(userGroupID);
    }
    public ArrayList getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException {
        return pdWebUserDialog.getAllLicensedWebDialogs(webUser);
    }
    @AbsTransactional(doCommit = true)
    public long addWebMenuGroup(WebMenuGroup webMenuGroup) throws ServerArchipelException {
        // The group is created first so its new ID can be set before the dialogs point to it.
        long id = genericCreate(webMenuGroup);
        webMenuGroup.setID(id);
        if (webMenuGroup.getAllMenuDialogs() != null) {
            Iterator it = null;
            Iterator it2 = null;
            DescriptionObject descrObject = null;
            WebMenuDialog wmd = null;
            // Each menu dialog is created after being linked to the group, and all its
            // descriptions are flagged 'I' so they are stored as inserts together with it.
            for (it = webMenuGroup.getAllMenuDialogs().iterator(); it.hasNext(); ) {
                wmd = (WebMenuDialog) it.next();
                wmd.setWebMenuGroup(webMenuGroup);
                for (it2 = wmd.getAllDescriptions().iterator(); it2.hasNext(); ) {
                    descrObject = (DescriptionObject) it2.next();
                    descrObject.setDbFlag('I');
                }
                wmd.setID(genericCreate(wmd));
                // An auto-add action of 2 or 3 gives the new dialog to web users at once, and 3
                // passes allWebUsers = true; values of 1 or lower skip this step.
                if (wmd.getActionAutoAddToWebUsers() > 1) {
                    // The new group's ID is passed here, not one read back from the dialog.
                    pdWebUserDialog.addDialogToWebUsers(id, wmd.getID(), wmd.getActionAutoAddToWebUsers() == 3);
                }
            }
        }
        return id;
    }
    @AbsTransactional(doCommit = true)
    public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException {
        pdWebUserDialog.deleteWebUserDialog(webUserID, webMenuDialogID);
    }
    @AbsTransactional(doCommit = true)
    public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        pdWebUserDialog.updateWebUserDialog(wud);
    }
    public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        return pdWebUserDialog.loadWebUserDialog(wud);
    }
    public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive)
            throws ServerArchipelException {
        return pdWebUserDialog.getWebUsersPerWebDialog(webMenuDialogID, onlyActive);
    }
    public WebMenuGroup getWebMenuGroup(long webMenuGroupID) throws ServerArchipelException {
        return pdWebMenuGroup.getWebMenuGroup(webMenuGroupID);
    }
    @AbsTransactional(doCommit = true)
    public void updateWebMenuGroup(PersistentObject po, boolean updateSequences) throws ServerArchipelException {
        pdWebMenuGroup.updateWebMenuGroup(po, updateSequences);
    }
    @AbsTransactional(doCommit = true)
    public void updateAllWebMenuGroupsSequences(List all) throws ServerArchipelException {
        pdWebMenuGroup.updateAllWebMenuGroupsSequences(all);
    }
    @AbsTransactional(doCommit = true)
    public int setInactiveWebMenuDialogs() throws ServerArchipelException {
        return pdWebMenuDialog.setInactiveWebMenuDialogs();
    }
    @AbsTransactional(doCommit = true)
    public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers)
            throws ServerArchipelException {
        pdWebUserDialog.addDialogToWebUsers(webMenuGroupID, webMenuDialogID, allWebUsers);
    }
    public ArrayList getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException {
        return pdWebPortalEvent.getActiveWebUserSessions(onlyCurrentPlant);
    }
    public ArrayList getAllWebDialogs(long webUserID) throws ServerArchipelException {
        return pdWebUserDialog.getAllWebDialogs(webUserID);
    }
    public List<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException {
        return pdWebUser.getWebUsersPerCustomer(customerID);
    }
    public ArrayList getAllLabelPrintersForPlant(long plantID) throws ServerArchipelException {
        return pdLabelPrinter.getAllLabelPrintersForPlant(plantID);
    }
    public ArrayList getAllERPLogMessages(SelectionCriteria sc) throws ServerArchipelException {
        return pdAbsLog.getAllERPLogMessages(sc);
    }
    public ArrayList getDynamicCollection(SelectionCriteria sc) throws ServerArchipelException {
        return pdAbsLog.getDynamicCollection(sc);
    }
    public boolean existsSequence(String sequenceName) throws ServerArchipelException {
        return pdBusinessUnit.existsSequence(sequenceName);
    }
    @AbsTransactional(doCommit = true)
    public void markToDeleteERPLogMessage(String erpTableName, long tranferID) throws ServerArchipelException {
        pdAbsLog.markToDeleteERPLogMessage(erpTableName, tranferID);
    }
    public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {
        return pdWorkstation.getWorkstationForSpecialScan(workstationID);
    }
    @AbsTransactional(doCommit = true)
    public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
        pdWorkstation.updateLastSpecialScan(workstationID, specialScanID);
    }
    public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
        return pdWebUserDialog.existsNotLicensedDialogsForPlant(webUser);
    }
    /**
     * Runs the contact reassignment with progress reporting when a callback is given; a null
     * callback runs it with no progress listener.
     */
    public void reassignContactsToAnotherSystemUser(CallbackObject pl, long fromSystemUserID, long toSystemUserID,
            long customerID, long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,
            boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            // With canCommit the commit-per-step variant runs; otherwise the plain variant runs
            // and canCommit (false) is passed on.
            if (canCommit) {
                Main.getBean(ReassignContacts.class).reassignContactsWithCommit(proxyPL, fromSystemUserID, toSystemUserID,
                        customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, isPriorityHigh, isPriorityMedium,
                        isPriorityLow);
            } else {
                Main.getBean(ReassignContacts.class).reassignContacts(proxyPL, fromSystemUserID, toSystemUserID,
                        customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, isPriorityHigh, isPriorityMedium,
                        isPriorityLow, canCommit);
            }
        } catch (ProcessCancelledException e) {
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }
    public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException {
        return pdWorkstation.isWorkstationAssignedToPDA(workstationID);
    }
    public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long excludeSorTexxDeviceConfigId,
                                                                    long workstationId, boolean loadDetails) throws ServerArchipelException {
        return pdSorTexxDeviceConfig.getSorTexxDeviceConfigForWorkstation(excludeSorTexxDeviceConfigId, workstationId,
                loadDetails);
    }
    public List<Workstation> getWorkstationsNotConnectedToSorTexxDeviceConfig(long exceptSorTexxDeviceConfigId,
                                                                              long plantId) throws ServerArchipelException {
        return pdSorTexxDeviceConfig.getWorkstationsNotConnectedToSorTexxDeviceConfig(exceptSorTexxDeviceConfigId,
                plantId);
    }
    public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException {
        return pdSysUserProfile.getLanguageFromSystemUser(userName);
    }
    @AbsTransactional(doCommit = true)
    public void saveWebUserGridSettingsLaundryDefault(String page, String value) throws ServerArchipelException {
        // The shared defaults are stored under the web user whose login name is LAUNDRYDEFAULT; if
        // no such user exists, getID is called on null and a NullPointerException results.
        WEBUser defaultLaundry = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
        applicationAccessService.saveWebUserGridSettings(defaultLaundry.getID(), page, value);
    }
    @AbsTransactional(doCommit = true)
    public void saveWebUserGridSettings(ArrayList<WebUserGridSettings> list) throws ServerArchipelException {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Login name to ID cache, so a batch with many settings for the same user looks that user
        // up only once.
        HashMap<String, Long> webUserData = new HashMap<String, Long>();
        Long webUserID = null;
        for (WebUserGridSettings wugs : list) {
            // Entries with no web user, or with a blank login name, are logged and skipped; the
            // rest of the batch is still saved.
            if (wugs.getWebUser() == null || wugs.getWebUser().getLoginName() == null ||
                    "".equals(wugs.getWebUser().getLoginName().trim())) {
                ExceptionHandlerServer.addToLog("WebUserGridSettings with no web user received");
                continue;
            }
            // An ID of 0 or less means the ID is unknown; it is filled in from the cache or by a
            // lookup on the login name.
            if (wugs.getWebUser().getID() <= 0) {
                webUserID = webUserData.get(wugs.getWebUser().getLoginName());
                if (webUserID != null && webUserID > 0) {
                    wugs.getWebUser().setID(webUserID);
                } else {
                    WEBUser wu = pdWebUser.getWEBUserByLoginName(wugs.getWebUser().getLoginName());
                    // Only found users are cached, so an unknown login name is looked up again for
                    // every entry that uses it.
                    if (wu != null) {
                        wugs.getWebUser().setID(wu.getID());
                        webUserData.put(wugs.getWebUser().getLoginName(), wu.getID());
                    }
                }
            }
            // Entries whose user still has no ID after the lookup are logged and skipped instead
            // of failing the batch.
            if (wugs.getWebUser().getID() > 0) {
                applicationAccessService.saveWebUserGridSettings(wugs.getWebUser().getID(), wugs.getPage(), wugs.getValue());
            } else {
                ExceptionHandlerServer.addToLog("Could not find the web user ID for property. Propery not stored for web user: " + wugs.getWebUser().getLoginName());
            }
        }
    }
    @AbsTransactional(doCommit = true)
    public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
        applicationAccessService.saveWebUserGridSettings(webUserID, page, value);
    }
    public WebUserGridSettings getSavedWebUserGridSettings(long webUserID,
                                                           String page) throws ServerArchipelException {
        // When this user has no settings for the page, the LAUNDRYDEFAULT user's settings are
        // returned in their place; null comes back only when neither exists.
        WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
        if (wugs == null) {
            WEBUser wu = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
            if (wu != null) {
                wugs = pdWebUserGridSettings.getByWebUserIDAndPage(wu.getID(), page);
            }
        }

        return wugs;
    }
}
