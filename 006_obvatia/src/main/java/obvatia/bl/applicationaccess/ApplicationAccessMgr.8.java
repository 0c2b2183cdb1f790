package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.garment.PDSoundConfiguration;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

  private PDPlantProcess pdPlantProcess;
  private PDApplicationServer pdApplicationServer;
  private PDReportParam pdReportParam;
  private PDPlant pdPlant;
  private PDLanguage pdLanguage;
  private PDWorkstation pdWorkstation;
  private PDSysUserProfile pdSYSUser;
  private PDSoundConfiguration pdSoundConfiguration;
  private ServerMgr serverMgr;
  private ServerSessionMgr serverSessionMgr;
  private AppServerCache appServerCache;
  private ServerLoadBalancer serverLoadBalancer;
  private AppServerConfig appServerConfig;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public void testDatabaseConnection() throws SQLException {
    pdApplicationServer.testDatabaseConnection();
  }

  @AbsTransactional(doCommit = true)
  public void updateDatabaseEnvironmentSetting(String environment) {
    pdApplicationServer.updateDatabaseEnvironmentSetting(environment);
  }

  @Override
  public String getMessageAtLogin() throws ServerArchipelException {
    try {
      return pdApplicationServer.getMessageAtLogin();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgCan_not_read_database"));
    }
    return null;
  }

  @Override
  public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
    Workstation workstation = pdApplicationServer.getExistingWorkstation(description);
    if (workstation != null) {
      pdWorkstation.load(workstation);
    }
    return workstation;
  }

  @Override
  public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
    List<Long> plantIDsInLicense = new ArrayList<>();
    for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
      plantIDsInLicense.add(plantInLicense.getID());
    }
    return pdApplicationServer.getAllBusinessUnitsForLogin(plantIDsInLicense);
  }

  @Override
  public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
    return pdApplicationServer.getAllWorkstationsForLogin();
  }

  @Override
  public long verifyIfUserExistsForWeightDeviation(String username, String password, boolean verifySystemUserForWeightOverride) throws ServerArchipelException {
    SysUserProfile sysUserProfile = pdSYSUser.findSysUser(username);
    if (sysUserProfile == null) {
      throw new InvalidSysUserException();
    }
    // When the flag is set, only users whose weight override value is exactly 1 may authorize the
    // deviation.
    if (verifySystemUserForWeightOverride && sysUserProfile.getWeightOverride() != 1) {
      throw new InvalidSysUserException();
    }
    String pwInput = "";
    try {
      pwInput = ABSCripto.decryptPassword(password);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // When decryption throws, pwInput stays "" and is hashed as is; only a null result is replaced
    // with "EMPTY".
    if (pwInput == null) {
      pwInput = "EMPTY";
    }
    ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
    String hashedPassword = absEncryption.encrypt(pwInput, sysUserProfile.getID());
    String pwDB = sysUserProfile.getPassword();
    if (!hashedPassword.equals(pwDB)) {
      throw new InvalidSysUserException();
    }
    return sysUserProfile.getID();
  }

  @Override
  public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
    Workstation ws = (Workstation) pdWorkstation.getWorkstation(stationNumber);
    pdPlant.load(ws.getBusinessUnit().getPlant());
    return ws;
  }

  @Override
  public Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant) throws ServerArchipelException {
    return systemSettingsAndModulesMgr.getSystemSettingsList(plant);
  }

  public Flag getAutoFlag(int autoFlagType) throws ServerArchipelException {
    return appServerCache.getAutoFlag(autoFlagType);
  }

  @Override
  public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
    return pdApplicationServer.getDatabaseSettings();
  }

  @AbsTransactional(doCommit = true)
  public void updateWorkstationDateLastUsed(long workstationID) throws ServerArchipelException {
    pdWorkstation.updateDateLastUsed(workstationID);
  }

  @AbsTransactional(doCommit = true)
  public ApplicationServer createOrStoreApplicationServer(ApplicationServer as, String hardwareKey) throws ServerArchipelException {
    // The lookup presumably fills in the ID of an already registered server; a positive ID then
    // leads to an update and anything else to an insert.
    pdApplicationServer.getRegisteredServer(as);
    as.setServerKey(hardwareKey);
    if (as.getID() > 0) {
      genericUpdate(as);
    } else {
      genericCreate(as);
    }
    return as;
  }

  @AbsTransactional(doCommit = true)
  public void cleanUpReportParam() throws ServerArchipelException {
    pdReportParam.cleanUpReportParam();
  }

  @Override
  public SysUserProfile getSysUserProfile(String userName) throws ServerArchipelException {
    return pdSYSUser.findSysUser(userName);
  }

  @Override
  public SysUserProfile getSysUserProfile(String userName, String passwordDecrypted) throws ServerArchipelException {
    return pdSYSUser.findSysUser(userName, passwordDecrypted);
  }

  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void increaseFailedLogins(SysUserProfile sysUser) throws ServerArchipelException {
    // The new value is computed from the profile's in-memory count plus one, not incremented in
    // the database.
    pdSYSUser.updateIncorrectLogins(sysUser.getID(), sysUser.getIncorrectLoginsSincePwChange() + 1);
  }

  @AbsTransactional(doCommit = true)
  public SysUserProfile checkUserPassSecured(String userName, String passwordDecrypted, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException {
    SysUserProfile sysUser = pdSYSUser.findSysUser(userName);
    if (sysUser == null) {
      throw new InvalidSysUserException();
    }

    // Lockout applies only when maxRetries is positive; zero or a negative value disables it. Once
    // the stored failure count reaches maxRetries, the login is refused before any hash is
    // computed unless the caller reports a solved captcha.
    if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && !solvedCaptcha && maxRetries > 0) {
      throw new InvalidSysUserException("MAXRETRIESREACHED");
    }

    ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
    // An empty password is hashed as the literal "EMPTY", the same substitute
    // verifyIfUserExistsForWeightDeviation uses for a null decrypt result, so both paths produce
    // the same stored hash. The user ID is passed to the hash alongside the password.
    String hashedPassword = absEncryption.encrypt(!("".equals(passwordDecrypted)) ? passwordDecrypted : "EMPTY", sysUser.getID());

    if (hashedPassword.equals(sysUser.getPassword())) {
      // The counter is reset only when it is non-zero, which avoids a write on the common
      // successful login.
      if (sysUser.getIncorrectLoginsSincePwChange() > 0) {
        pdSYSUser.updateIncorrectLogins(sysUser.getID(), 0);
      }
      return sysUser;
    } else {
      // the counter is updated in its own transaction so it is kept even though the login fails
      ((ApplicationAccessMgr) runThroughProxy(this)).increaseFailedLogins(sysUser);

      // This compares the count read before the increment. With maxRetries 3, the failure that
      // raises the count from 3 to 4 gets "FAILEDLOGINNEEDSCAPTCHA", while the failure that raises
      // it from 2 to 3 gets a plain rejection and the next attempt hits the check above.
      if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && maxRetries > 0) {
        throw new InvalidSysUserException("FAILEDLOGINNEEDSCAPTCHA");
      } else {
        throw new InvalidSysUserException();
      }
    }
  }

  @Override
  public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
    return PDSystemUserPreference.getSystemUserPreferences(sysUserID);
  }

  public void loadPlantInfo(Plant plant) throws ServerArchipelException {
    pdPlant.loadInfo(plant);
  }

  public ArrayList<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException {
    return applicationAccessService.getAllServerProcesses(appServerClusterId);
  }

  public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
    SoundConfiguration soundConfiguration = new SoundConfiguration(id);
    pdSoundConfiguration.load(soundConfiguration);
    return soundConfiguration;
  }

  @SuppressWarnings("unchecked")
  public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
    try {
      HashMap<Long, ReportServerCluster> allReportServerClustersByID = new HashMap<Long, ReportServerCluster>();
      SelectionCriteria sc = new SelectionCriteria();
      // This criteria object is used for the report servers below; the clusters are read with the
      // empty sc2, so inactive clusters are included in the lookup map.
      sc.addCondition("reportserverclusteractive", 1, true, 9);
      sc.addCondition("active", 1, true, 9);
      SelectionCriteria sc2 = new SelectionCriteria();
      List<ReportServerCluster> allClusters = genericGetAll(sc2, ReportServerCluster.class);
      Map<Long, ReportServerCluster> hmAllClusters = new HashMap<Long, ReportServerCluster>();
      for (ReportServerCluster reportServerCluster : allClusters) {
        hmAllClusters.put(reportServerCluster.getID(), reportServerCluster);
      }
      // Only the first default cluster with report type 0 is preloaded, with an empty server list.
      // This keeps it in the result even if it has no active servers.
      allClusters.stream()
              .filter(p -> p.isDefaultServerCluster())
              .filter(p -> p.getReportType() == 0)
              .findFirst()
              .ifPresent(p -> {
                ReportServerCluster def = hmAllClusters.get(p.getID());
                def.setAllReportServers(new ArrayList<ReportServer>());
                allReportServerClustersByID.put(def.getID(), def);
              });

      List<ReportServer> rsList = genericGetAll(sc, ReportServer.class);

      Iterator<ReportServer> it = rsList.iterator();
      while (it.hasNext()) {
        ReportServer rs = it.next();
        // Each server's cluster is taken from the lookup map, so servers that share a cluster ID
        // end up attached to one shared instance.
        ReportServerCluster rsc = hmAllClusters.get(rs.getReportServerCluster().getID());
        Long id = rsc.getID();
        ReportServerCluster aux = allReportServerClustersByID.get(id);
        if (aux == null) {
          rsc.setAllReportServers(new ArrayList<ReportServer>());
          allReportServerClustersByID.put(id, rsc);
        } else {
          // When the cluster is already in the result, the server is repointed to that stored
          // instance. This keeps every server of a cluster referring to the object that holds the
          // list.
          rsc = aux;
          rs.setReportServerCluster(rsc);
        }
        rsc.getAllReportServers().add(rs);
      }

      // start each cluster's round robin at a random server
      Iterator<ReportServerCluster> it2 = allReportServerClustersByID.values().iterator();
      Random gen = new Random();
      while (it2.hasNext()) {
        ReportServerCluster rsc = it2.next();
        // Empty clusters, such as a preloaded default with no active servers, keep their existing
        // round-robin value, because nextInt(0) would throw.
        if (!rsc.getAllReportServers().isEmpty()) {
          // The start index is a value from 0 to size-1; for example, 3 servers give 0, 1 or 2.
          rsc.setRoundRobin(gen.nextInt(rsc.getAllReportServers().size()));
        }
      }
      return allReportServerClustersByID;
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      throw new ServerArchipelException("", ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load_system"), ex);
    }
  }

  @AbsTransactional(doCommit = true)
  public Timestamp updatePlantProcessForTimeInfo(PlantProcess plantProcess) throws ServerArchipelException {
    // The old scheduled time is kept only so the log line can show the run that was missed.
    Timestamp ts = plantProcess.getScheduledDateTime();
    Timestamp firstRun = plantProcessService.computePlantProcessFirstRun(plantProcess);
    plantProcess.setScheduledDateTime(firstRun);
    pdPlantProcess.storeInfo(plantProcess);
    ExceptionHandlerServer.addToLogOnly("\n\t" + Timestamp.valueOf(LocalDateTime.now()) + "\tProcess " + plantProcess.getProcess().getDescription() + " " + plantProcess.toString() + " was not run on "
            + ts + ". It will be rescheduled on " + firstRun, 5);
    return firstRun;
  }

  /**
   * Marks the plant process as killed in its own transaction.
   *
   * @param plantProcessId
   * @throws ServerArchipelException
   */
  @Override
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void updatePlantProcessKilled(long plantProcessId) throws ServerArchipelException {
    // The killed status and the load-balancer refresh run in their own transaction, so they are
    // committed independently of the caller.
    PlantProcess plantProcess = new PlantProcess(plantProcessId);
    try {
      pdPlantProcess.load(plantProcess);
      plantProcess.setStatus(9);
      plantProcessService.updateStatusForPlantProcess(plantProcess, false);
    } finally {
      ExceptionHandlerServer.addToLogOnly("\t Process " + plantProcess.getProcess().getDescription() + " was killed. " + plantProcess.smallInfo(), 5);
      serverLoadBalancer.refreshServerProcess(plantProcess, 'U');
    }
  }

  @Override
  public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
    SelectionCriteria sc = new SelectionCriteria();
    // Domain user names are matched in upper case. When several profiles match, the first returned
    // one is used.
    sc.addCondition("DomainUser", 1, domainUserName.toUpperCase(), 9);
    @SuppressWarnings("unchecked")
    List<SysUserProfile> userList = genericGetAll(sc, SysUserProfile.class);
    if (userList == null || userList.isEmpty()) {
      return null;
    } else {
      return userList.get(0);
    }
  }

  @Override
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
    // A missing license or a license without a database code leaves the database unchanged.
    if (licInfo == null || licInfo.getDatabaseCode() == null) {
      return;
    }

    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

    // In debug mode or in a non-official build, plants and dialogs absent from the license are not
    // deactivated.
    boolean isRcVersionOrDebugMode = ExceptionHandlerBase.isDebugWorkingMode() || !serverMgr.isOfficialReleaseVersion();
    List<PersistentObject> addedObjectList = new ArrayList<PersistentObject>();
    SysUserProfile firstUserProfile = null;
    try {
      firstUserProfile = pdApplicationServer.getFirstSysUserID();
      // Changes made during synchronization are attributed to the first system user through a
      // nested dummy session. That session is always ended in the finally block.
      Session dummySession = serverSessionMgr.createNewDummySessionFromSession(getSession());
      dummySession.setSysUserProfile(firstUserProfile);
      try {
        ServerSessionMgr.startNestedSession(dummySession);
        // INITIALIZE PLANT LANGUAGE (Language)
        getLanguageLicense(licInfo, addedObjectList);
        if (! isRcVersionOrDebugMode) {
          pdApplicationServer.setInactivePlants(licInfo);
          applicationAccessService.setInactiveDialogs(licInfo);
        }
        List<Dialogs> allDatabaseDlgs = appServerConfig.getDbCachedDialogs();
        List<Plant> allDatabasePlants = genericGetAll(null, Plant.class);
        List<String> allDlgsSaved = new ArrayList<String>(allDatabaseDlgs.size());
        for (PlantInfo licensePlantInfo : licInfo.getPlants()) {
          synchronizePlantsWithLicensePlants(isRcVersionOrDebugMode, allDatabasePlants, licensePlantInfo);
          synchronizeDialogsWithLicenseDialogs(addedObjectList, allDatabaseDlgs, licensePlantInfo, allDlgsSaved);
        }
      } finally {
        ServerSessionMgr.endNestedSession();
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }

    ExceptionHandlerServer.addToLog(res.getString("msgServerLocale") + ": " + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

    if (addedObjectList.isEmpty()) {
      return;
    }

    addToLogNewPlantLanguageOrDialogAdded(addedObjectList);
  }

  public void getLanguageLicense(LicInfo licInfo, List<PersistentObject> addedObjectList) throws ServerArchipelException {
    // The language code is built from the license code: "EN" becomes "EN_US", another code such as
    // "DE" becomes "DE_DE", and a missing code becomes an empty code.
    Language langLic = new Language(0);
    langLic.fillDefaultValues();
    if (licInfo.getLanguageCode() == null) {
      langLic.setCode("");
    } else if ("EN".equals(licInfo.getLanguageCode())) {
      langLic.setCode(licInfo.getLanguageCode() + "_US");
    } else {
      langLic.setCode(licInfo.getLanguageCode() + "_" + licInfo.getLanguageCode());
    }
    langLic.setDescription(licInfo.getLanguageCode());
    langLic.setTranslateDescription(true);
    Language lang = null;
    try {
      lang = pdApplicationServer.getLanguage(langLic.getCode());

      // An existing language with the same code is reused; only a newly created one is recorded as
      // added.
      if (lang != null) {
        langLic.setID(lang.getID());
      } else {
        langLic.setID(pdLanguage.createInfo(langLic));
        addedObjectList.add(langLic);
      }
    } catch (Exception exc) {
      langLic = pdApplicationServer.getLanguage(null);
    }
  }

  /**
   * Builds one log line per kind of added object as comma-separated codes, for example "Added
   * Plants:  P1, P2". Kinds with nothing added are not logged.
   */
  public void addToLogNewPlantLanguageOrDialogAdded(List<PersistentObject> addedObjectList) {
    StringBuilder msgLanguage = new StringBuilder();
    StringBuilder msgPlants = new StringBuilder();
    StringBuilder msgDialogs = new StringBuilder();

    for (PersistentObject obj : addedObjectList) {
      if (obj instanceof Language) {
        if (msgLanguage.length() > 0) {
          ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[]{","});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[]{" " + ((Language) obj).getCode()});
      } else if (obj instanceof Plant) {
        if (msgPlants.length() > 0) {
          ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[]{","});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[]{" " + ((Plant) obj).getCode()});
      } else if (obj instanceof Dialogs) {
        if (msgDialogs.length() > 0) {
          ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[]{","});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[]{" " + ((Dialogs) obj).getCode()});
      }
    }

    if (msgLanguage.length() > 0) {
      ExceptionHandlerServer.addToLog("Added Language: " + msgLanguage.toString());
    }
    if (msgPlants.length() > 0) {
      ExceptionHandlerServer.addToLog("Added Plants: " + msgPlants.toString());
    }
    if (msgDialogs.length() > 0) {
      ExceptionHandlerServer.addToLog("Added Dialogs: " + msgDialogs.toString());
    }
  }

}
