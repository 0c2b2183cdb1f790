/*
 * Client-side gateway to a remote application server, kept as one instance per JVM in a static
 * field. A constructor connects to the first acceptable server from a configured list, login then
 * opens a user session, and the manager getters hand out typed proxies built by
 * ABSSystemUtils.getProxy with this object as the invoker. Every proxied call returns through
 * invoke and invokeGracefully: on a reconnectable failure, reConnect connects and logs in again,
 * restores the business unit and language, and the call is retried once under the new session
 * UUID. Per-plant system settings, license module values, statuses, stays, menus and some database
 * settings are cached lazily. Two single-permit semaphores keep connect/login and reconnect from
 * overlapping.
 */
package obvatia.proxy;

import obvatia.bl.ABSModules;
import obvatia.bl.IHelperMgr;
import obvatia.bl.IMessageMgr;
import obvatia.bl.ISelectionCriteriaMgr;
import obvatia.bl.IVersionCheckEnabled;
import obvatia.bl.applicationaccess.DTODialogInfo;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.applicationaccess.IConfigurationMgr;
import obvatia.bl.applicationaccess.IEmailMgr;
import obvatia.bl.applicationaccess.IRemoteFileManager;
import obvatia.bl.applicationaccess.ISessionlessApplicationAccessMgr;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.billing.bm6.IBillingMethod6Mgr;
import obvatia.bl.cleanroom.ICleanroomMgr;
import obvatia.bl.contact.IContactMgr;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.customer.ICustomerMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.containerbilling.IContainerBillingMgr;
import obvatia.bl.customer.serviceevent.IServiceEventMgr;
import obvatia.bl.databasepackscaller.IDatabasePacksCallerMgr;
import obvatia.bl.delivery.IAutomaticRouteDocumentsGenerationMgr;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.delivery.IStockCountingMgr;
import obvatia.bl.enhancedcleanroom.IEnhancedCleanroomMgr;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.IGarmentMgr;
import obvatia.bl.garment.IStockRoomMgr;
import obvatia.bl.issueworkordersinbatch.IIssueWorkOrdersInBatchMgr;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.mobile.IMobileApplicationAccessMgr;
import obvatia.bl.ors.IOrsMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.IPlantMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.IProductMgr;
import obvatia.bl.pwb.IPWBMgr;
import obvatia.bl.scan.IReturnToStockMgr;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.IAppServer;
import obvatia.bl.session.IAppServerCache;
import obvatia.bl.session.IAppServerSoundConfig;
import obvatia.bl.session.IAuthenticationMgr;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserDisconnectedException;
import obvatia.bl.session.UserSession;
import obvatia.bl.uhf.IUhfMgr;
import obvatia.bl.uhf.IUhfMonitorMgr;
import obvatia.bl.webportal.IWebPortalMgr;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservices.IWebservicesMgr;
import obvatia.callback.CallbackManagerLocal;
import obvatia.callback.CallbackObject;
import obvatia.callback.ICallbackManager;
import obvatia.diagnostics.IDiagnosticsManager;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.OutOfMemoryWarningException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.IAppServerInfoProvider;
import obvatia.proxy.log.IRemoteBridgeProxyLogger;
import obvatia.server.IAppServerMgr;
import obvatia.server.IDatabaseSettingsCache;
import obvatia.server.IServerVersionCheckMgr;
import obvatia.server.ISystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSystemUtils;
import obvatia.util.EnvironmentException;
import obvatia.util.ExceptionHandler;
import obvatia.util.HealthCheckLogger;
import obvatia.util.ServerConfiguration;
import obvatia.util.SingletonException;
import obvatia.util.WrongClassPathOrder;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import javax.naming.NamingException;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"PMD.TooManyMethods", "PMD.TooManyFields"})
public class ProxyAppServer implements IRemoteBridgeClientInvoker {

    private static final Logger log = LogManager.getLogger();

    private static final String EMPTY_STRING = "";

    // Supplied as the workstation argument by the five-argument logApplicationServers overload.
    private static Workstation workstation = null;

    // When set, connectToAppServer runs this object's version check and the environment check
    // before it accepts a server. When null, the first server that reports itself started is
    // accepted without those checks.
    private static IVersionCheckEnabled clientApp;

    // Assigned by each constructor from retrieveLogger and handed to every proxy; it is null when
    // neither logger class can be loaded reflectively. shutdown closes it.
    private static IRemoteBridgeProxyLogger remoteBridgeProxyLogger;

    // Shared holder of the codes of dialogs opened read-only. Each proxy receives a new
    // DialogsAccessRightsDetails built from this holder's current list.
    private static DialogsAccessRightsDetails dialogsAccessRightsDetails = new DialogsAccessRightsDetails(
            new ArrayList<String>());

    // The single instance. Constructors refuse to run while it is set and assign it only after
    // connectToAppServer returns, so a constructor that fails to connect leaves it null and
    // construction can be tried again.
    private static ProxyAppServer proxyAppServer = null;

    // Passed as the third DialogsAccessRightsDetails argument by the instance proxy builders; the
    // static createProxy passes false instead.
    private static boolean fromClient;

    // Transport for every remote call made through invokeGracefully; a new one is retrieved for
    // each server tried in connectToAppServer.
    private IRemoteBridge remoteBridge;

    // Name of the server currently used or being tried; connectToAppServer overwrites it for each
    // candidate, and it is also passed when ordering the candidate list.
    private String serverName = null;

    private int portNumber = 1099;

    // Forwarded to ProxyAppServerCommon.retrieveRemoteBridge on each connection attempt.
    private boolean useRMIRegistry = false;

    // Starts as an empty UserSession so that getters which dereference it have an object before
    // login. Login replaces it with the server's session, and logout sets it to null.
    private UserSession session = new UserSession();

    // Session UUID given to session-bound proxies; invokeGracefully compares it with a failed
    // call's UUID to tell whether a reconnect produced a new session.
    private String localSessionUUID = null;

    // User name, password, station number and client port are kept from the last login so that
    // reConnect can repeat it. The password is held as typed and encrypted again for each login
    // call.
    private String userName;

    private String password;

    private String stationNumber;

    private int portClient;

    // Lazily loaded map of system-user ID to user info; null means not loaded yet, so the next
    // getSysUserName call loads it.
    private Map<Long, String> sysUsersInfo = null;

    // ID of the logged-in system user, taken from the session profile right after each login.
    private long currentSysUserID = 0L;

    // Version string sent with each login, read by getBLVersion; it is null in debug working mode.
    private String clientVersion = null;

    // Conversion flag from the last login, repeated by reConnect.
    private boolean conversion = false;

    // Environment name of the first server the client connected to; when a clientApp is set, any
    // later server must report the same name to be accepted.
    private String usedEnvironment = null;

    // When null, reConnect rethrows connection and license errors instead of showing a dialog and
    // exiting, and showDisconnectedDialog throws.
    private Component mainFrame = null; // dialogul parinte

    // System settings of the current plant keyed by setting name, loaded by setSystemSettingList.
    // Null means the next read reloads it from the server.
    private Map<String, SystemSettingMin> systemSettingsHTForPlant;

    // Setting-lookup flag from the last login, repeated by reConnect.
    private boolean searchSettingsByComputerName = false;

    // Created on first use by getApplicationAccessHelperMgr. Each connection attempt stops its
    // threads and drops it, so it is rebuilt against the new bridge.
    private ApplicationAccessHelperMgr applicationAccessHelperMgr;

    // Cached database code; it is fetched again while it is null or empty.
    private String companyShortName = null;

    // License module values as plant code, then module name, then value. It is replaced at each
    // login and can gain empty entries through retrieveModuleValueFromPlant.
    private Map<String, Map<String, String>> licenseModuleValuesPerPlant = new HashMap<String, Map<String, String>>();

    // Menu lists cached as user group, then plant, then menus; filled only through
    // storeCachedDialogs.
    private Map<Long, Map<Long, List<Menu>>> cachedMenus = new HashMap<Long, Map<Long, List<Menu>>>();

    // A value of -1 means not loaded. Only a positive value counts as cached, so a zero or
    // negative answer from the server is fetched again on the next call; the reference week works
    // the same way.
    private int referenceYear = -1;

    private int referenceWeek = -1;

    // Candidate servers; connectToAppServer tries them in the order returned by
    // getSortedAvailableServers.
    private ArrayList<ServerConfiguration> availableServers;

    // Single permit shared by connectToAppServer and login. reConnect takes it once and calls both
    // with flags telling them not to acquire it again, because a semaphore is not reentrant and a
    // second acquire by the same thread would block for good.
    private Semaphore semConnectLogin = new Semaphore(1);

    // Single permit so that only one thread reconnects at a time. Threads queued behind it find
    // clientReconnected true and skip the work.
    private Semaphore semReconnect = new Semaphore(1);

    // Thread currently inside reConnect. invokeGracefully refuses to start a nested reconnect from
    // this thread, so a call that fails during the reconnect's own login fails immediately.
    private volatile Thread reconnectingThread = null;

    // Set true after a successful reconnect so that threads waiting on the semaphores skip it. It
    // is cleared at the start of every invokeGracefully call and in getCallbackManager.
    private boolean clientReconnected = false;

    // Touch-screen flag from the last login, repeated by reConnect.
    private boolean touchScreen = false;

    // Cached once the server returns a non-null locale.
    private Locale customerLocale = null;

    // Status IDs keyed by status type, then status code, filled from the server cache by
    // createOrUpdateStatusesList.
    private ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT;

    // Stay IDs keyed by stay type, then stay number, filled by createOrUpdateStaysList.
    private ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT;

    // Same as the two-argument constructor with the RMI registry turned off.
    public ProxyAppServer(ArrayList<ServerConfiguration> availableServers) throws SingletonException,
            AppServerNotFoundException {
        this(availableServers, false);
    }

    // The first configured entry supplies the initial server and port, but connectToAppServer may
    // try every entry. A null or empty list fails with AppServerNotFoundException, and a second
    // instance fails with SingletonException before any connection is made.
    public ProxyAppServer(ArrayList<ServerConfiguration> availableServers, boolean useRMIRegistry)
            throws SingletonException, AppServerNotFoundException {
        if (proxyAppServer != null) {
            throw new SingletonException();
        }
        this.availableServers = availableServers;

        this.useRMIRegistry = useRMIRegistry;

        if ((availableServers != null) && (!availableServers.isEmpty())) {
            serverName = availableServers.get(0).getNSServer();
            portNumber = availableServers.get(0).getNSPort();

            // The logger is set before connecting because the proxies created during the
            // connection checks already receive it.
            remoteBridgeProxyLogger = retrieveLogger();

            connectToAppServer(false);
            // Registered only after a server has been accepted; an AppServerNotFoundException from
            // the line above leaves the static field null.
            proxyAppServer = this;

            try {
                // A failure to initialise the password cipher is only reported; the instance stays
                // registered, and later logins depend on ABSCripto.encryptPassword.
                ABSCripto.initCipherForPWD();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        } else {
            throw new AppServerNotFoundException("Server configuration does not exist!");
        }

    }

    // Builds a one-entry server list from the given name and port, so a reconnect has only this
    // server to try.
    public ProxyAppServer(String serverName, int portNumber, boolean useRMIRegistry) throws SingletonException,
            AppServerNotFoundException {
        if (proxyAppServer != null) {
            throw new SingletonException();
        }
        this.serverName = serverName;
        this.portNumber = portNumber;
        this.useRMIRegistry = useRMIRegistry;

        remoteBridgeProxyLogger = retrieveLogger();

        ServerConfiguration serverConfiguration = new ServerConfiguration(serverName, portNumber);
        availableServers = new ArrayList<ServerConfiguration>();
        availableServers.add(serverConfiguration);

        connectToAppServer(false);
        proxyAppServer = this;

        try {
            ABSCripto.initCipherForPWD();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    // Same as the three-argument constructor with the RMI registry turned off.
    public ProxyAppServer(String serverName, int portNumber) throws SingletonException, AppServerNotFoundException {
        this(serverName, portNumber, false);
    }

    // Throws rather than returning null when no instance exists; startClientApplication relies on
    // this to decide whether to construct one.
    public static ProxyAppServer getInstance() {
        if (proxyAppServer == null) {
            throw new NullPointerException("ProxyAppServer not created");
        }

        return proxyAppServer;
    }

    // Must be called before construction for the initial connection to include the version and
    // environment checks.
    public static void setClientApp(IVersionCheckEnabled ca) {
        clientApp = ca;
    }

    public void setMainFrame(Component mainFrame) {
        this.mainFrame = mainFrame;
    }

    // Asked of the server through a sessionless proxy on every call; the answer is not cached.
    public boolean isScansExtraloggingEnabled() {
        return getDatabaseSettingsCache(null).isScansExtraloggingEnabled();
    }

    // This overload chain passes control through the 9-, 10-, 12- and 13-argument versions, which
    // add in turn isAutoLogin false, checkChangePassword false, touchScreen false, loginPlantId -1
    // with isReconnect false, and fromReconnect false.
    public boolean login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient,
            boolean conversion, boolean searchSettingsByComputerName) throws ServerArchipelException {
        return login(userName, password, onlySysAdmin, stationNumber, portClient, conversion,
                searchSettingsByComputerName, false);
    }

    public boolean login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient,
            boolean conversion, boolean searchSettingsByComputerName, boolean isAutoLogin)
            throws ServerArchipelException {
        return login(userName, password, onlySysAdmin, stationNumber, portClient, conversion,
                searchSettingsByComputerName, isAutoLogin, false);
    }

    public boolean login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient,
            boolean conversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
            boolean touchScreen) throws ServerArchipelException {
        return login(userName, password, onlySysAdmin, stationNumber, portClient, conversion,
                searchSettingsByComputerName, isAutoLogin, checkChangePassword, touchScreen, -1, false);
    }

    public boolean login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient,
            boolean conversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
            boolean touchScreen, long loginPlantId, boolean isReconnect) throws ServerArchipelException {
        return login(userName, password, onlySysAdmin, stationNumber, portClient, conversion,
                searchSettingsByComputerName, isAutoLogin, checkChangePassword, touchScreen, loginPlantId, isReconnect,
                false);
    }

    // Stores the credentials for later reconnects, sends the encrypted password with the local IP
    // and client version, and then loads the user ID, the current plant's settings, the session
    // UUID and the license modules. It returns session.isExpired() on success but true after an
    // interruption or an unexpected error, and a RemoteException ends the JVM. fromReconnect skips
    // the semaphore because reConnect already holds it.
    public boolean login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient,
            boolean conversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
            boolean touchScreen, long loginPlantId, boolean isReconnect, boolean fromReconnect)
            throws ServerArchipelException {
        try {
            if (!fromReconnect) {
                semConnectLogin.acquire();
            }
            this.touchScreen = touchScreen;
            this.searchSettingsByComputerName = searchSettingsByComputerName;
            this.userName = userName;
            this.password = password;
            this.conversion = conversion;
            this.stationNumber = stationNumber;

            // A missing or "0" station number is only logged; the login goes ahead with it.
            if ((stationNumber == null) || (stationNumber.isEmpty()) || ("0".equals(stationNumber))) {
                log.info("StationNumber is empty: {} !", stationNumber);
            }
            this.portClient = portClient;
            clientVersion = getBLVersion();

            // The authentication proxy carries no session UUID, which is what makes this call
            // possible before a session exists.
            session = getAuthenticationMgr(null).login(userName, ABSCripto.encryptPassword(password), onlySysAdmin,
                    stationNumber, getIPAddress(), portClient, clientVersion, conversion, searchSettingsByComputerName,
                    isAutoLogin, checkChangePassword, touchScreen, loginPlantId, isReconnect);

            // These steps must follow the assignment of session: the profile and the business unit
            // used by setSystemSettingList are read from the new session.
            currentSysUserID = getSysUserProfile().getID();

            setSystemSettingList();
            localSessionUUID = session.getSessionUUID();
            licenseModuleValuesPerPlant = getSystemSettingsAndModulesMgr().retrieveModuleLists();

            return session.isExpired();

        } catch (RemoteException re) {
            ExceptionHandler.handleWithDialog(re, "Cannot find ABSSolute server !");

            System.exit(0);

            // Reached only if the exit above returns; it satisfies the method's return type.
            return true;
        } catch (InvalidSysUserException ise) {
            throw ise;
        } catch (ServerArchipelException sae) {
            throw sae;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can see it; the login is treated as not
            // completed.
            Thread.currentThread().interrupt();

            return true;
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, "Unexpected exception !");

            return true;
        } finally {
            // Releases only when this call acquired the permit, mirroring the check at the top.
            if (!fromReconnect) {
                semConnectLogin.release();
            }
        }

    }

    public boolean login(String userName, String password, boolean onlySysAdmin, String stationNumber, int portClient,
            boolean conversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword)
            throws ServerArchipelException {
        return login(userName, password, onlySysAdmin, stationNumber, portClient, conversion,
                searchSettingsByComputerName, isAutoLogin, checkChangePassword, false);
    }

    // Web login. It is synchronized on the instance instead of using the semaphores, calls the
    // server's shorter login overload with conversion and settings lookup off, does not load plant
    // settings, and lets every exception reach the caller.
    public synchronized void loginABSWeb(String userName, String password, boolean onlySysAdmin, String stationNumber,
            int portClient) throws Exception {
        this.userName = userName;
        this.password = password;
        this.conversion = false;
        this.searchSettingsByComputerName = false;
        this.stationNumber = stationNumber;
        this.portClient = portClient;
        clientVersion = getBLVersion();

        session = getAuthenticationMgr(null).login(userName, ABSCripto.encryptPassword(password), onlySysAdmin,
                stationNumber, getIPAddress(), portClient, clientVersion, false, false);

        currentSysUserID = getSysUserProfile().getID();
        licenseModuleValuesPerPlant = getSystemSettingsAndModulesMgr().retrieveModuleLists();
        localSessionUUID = session.getSessionUUID();
    }

    // Checks clientReconnected before and after taking both semaphores, so threads that queued
    // behind a successful reconnect return without redoing it. The permits are taken as
    // semReconnect then semConnectLogin and released in reverse order. The business unit is read
    // from the old session, which a reconnect keeps, so it can be applied to the new session. An
    // interruption returns silently without reconnecting.
    private void reConnect() throws ServerArchipelException, AppServerNotFoundException {
        if (!clientReconnected) {
            try {
                semReconnect.acquire();
                reconnectingThread = Thread.currentThread();
                semConnectLogin.acquire();
                if (!clientReconnected) {
                    BusinessUnit lastBU = null;
                    if (session != null) {
                        lastBU = session.getBusinessUnit();
                    }
                    connectToAppServer(true);
                    login(userName, password, false, stationNumber, portClient, conversion,
                            searchSettingsByComputerName, false, false, touchScreen, -1, true, true);
                    // If the old session had no business unit, the one chosen by the new login is
                    // reapplied, which also reloads the plant settings.
                    if (lastBU == null) {
                        if (session != null) {
                            lastBU = session.getBusinessUnit();
                        }
                    }
                    setCurrentBusinessUnit(lastBU);
                    if (session.getCurrentLanguage() != null) {
                        setCurrentLanguage(session.getCurrentLanguage());
                    }

                    // The callback manager is told about the reconnect before the flag lets other
                    // waiting threads continue.
                    CallbackManagerLocal.getInstance().setReconnected();
                    clientReconnected = true;
                }
            } catch (AppServerNotFoundException ex) {
                ExceptionHandler.handleWithDialog(ex, ex.getMessage());

                // Without a main frame the error goes back to the caller; with one, the message
                // dialog has been shown and the application ends.
                if (mainFrame == null) {
                    throw ex;
                } else {
                    System.exit(0);
                }
            } catch (LicenseException lex) {
                ExceptionHandler.handleWithLogOnly(lex, EMPTY_STRING);

                if (mainFrame == null) {
                    throw lex;
                } else {
                    showDisconnectedDialog();

                    System.exit(0);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, EMPTY_STRING);

                showDisconnectedDialog();

                System.exit(0);
            } finally {
                // Cleared only by the thread that set it, so another thread's marker is left in
                // place.
                if (reconnectingThread == Thread.currentThread()) {
                    reconnectingThread = null;
                }
                semConnectLogin.release();
                semReconnect.release();
            }
        }
    }

    // When reconnecting, the session and UUID are kept so reConnect can still read the last
    // business unit; otherwise both are cleared, as at logout.
    private void resetProxyObjectsToNull(boolean forReconnect) {
        if (applicationAccessHelperMgr != null) {
            applicationAccessHelperMgr.stopRunningThreads();
            applicationAccessHelperMgr = null;
        }
        if (!forReconnect) {
            session = null;
            localSessionUUID = null;
        }

    }

    public String getServerName() {
        return serverName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    // Tells the server to end the session only if one exists, then drops the helper manager, the
    // session and the UUID locally.
    public void logout() {
        if (session != null) {
            getAuthenticationMgr(null).logout(session.getSessionUUID());
        }
        resetProxyObjectsToNull(false);
    }

    // The timestamp is updated first because logout sets session to null, and
    // updateSystemUserLogoutTimestamp does nothing once session is null.
    public void logoutAndUpdateUserTimestamp() {
        updateSystemUserLogoutTimestamp();
        logout();
    }

    // Clears the singleton without logging out, so a new instance can be constructed.
    public static void setNullProxy() {
        proxyAppServer = null;
    }

    // Logs out and clears the singleton if one exists; the proxy logger is closed even when no
    // instance exists.
    public static void shutdown() {
        if (proxyAppServer != null) {
            proxyAppServer.logout();
            proxyAppServer = null;
        }

        if (remoteBridgeProxyLogger != null) {
            remoteBridgeProxyLogger.close();
        }
    }

    // The timestamp goes first for the same reason as in logoutAndUpdateUserTimestamp: shutdown's
    // logout clears the session.
    public static void shutdownWhenSystemUserAction() {
        if (proxyAppServer != null) {
            proxyAppServer.updateSystemUserLogoutTimestamp();
        }
        shutdown();
    }

    // Server errors are passed to ExceptionHandler and not thrown, so logout continues.
    private void updateSystemUserLogoutTimestamp() {
        if (session != null) {
            try {
                getAuthenticationMgr(null).updateSystemUserLogoutTimestamp(session.getSysUserProfile().getID());
            } catch (ServerArchipelException e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    // The number is kept locally even without a session so that the next login or reconnect uses
    // it; the server is told only when a session exists.
    public void setStationName(String stationNumber) throws ServerArchipelException {
        this.stationNumber = stationNumber;
        if (session == null) {
            return;
        }
        getAuthenticationMgr(null).setStationName(session.getObjectID(), stationNumber);
    }

    public SysUserProfile getSysUserProfile() {
        return session.getSysUserProfile();
    }

    // Reloads the profile by its current ID and replaces the cached copy. On a server error the
    // old profile stays.
    public void refreshCachedSysUserProfile() {
        try {
            SysUserProfile obj = getApplicationAccessMgr(null).genericLoad(session.getSysUserProfile().getID(),
                    SysUserProfile.class);
            session.setSysUserProfile(obj);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    public long getCurrentSysUserID() {
        return currentSysUserID;
    }

    public void resetSysUsersCache() {
        sysUsersInfo = null;
    }

    // Loads all user info on first use; a failed load leaves the cache null, so the next call
    // tries again. It returns the map value's toString, or null for an unknown ID or when loading
    // failed.
    public String getSysUserName(long sysUserID) {
        if (sysUsersInfo == null) {
            try {
                sysUsersInfo = getAppServerCache().getAllSysUsersInfo();
            } catch (ServerArchipelException e) {
                ExceptionHandler.handle(e);
            }
        }

        if (sysUsersInfo != null) {
            Object sysUserInfo = sysUsersInfo.get(sysUserID);
            if (sysUserInfo != null) {
                return sysUserInfo.toString();
            }
        }

        return null;
    }

    // Fills the cache on first use and returns the ID only when it is positive. A missing or
    // non-positive ID throws with the localized msgStatusTypeNotDefined text formatted with the
    // type and code; -1 comes back only when the cache is still null after loading.
    public long getStatusID(String statusType, String statusCode, Locale locale) throws ServerArchipelException {
        if (statusesHT == null) {
            createOrUpdateStatusesList();
        }

        if (statusesHT != null) {
            ConcurrentMap<String, Long> innerHT = statusesHT.get(statusType);

            Long id = innerHT.get(statusCode);

            if ((id != null) && (id > 0)) {
                return id;
            }
            ABSResourceBundle resLocale = ABSResourceBundle.getBundle("Client_Res", locale);
            String exMessage = MessageFormat.format(resLocale.getString("msgStatusTypeNotDefined"), statusType,
                    statusCode);
            throw new ServerArchipelException(exMessage);
        }

        return -1;
    }

    // Replaces the whole status map with the server cache's current one; calling it again
    // refreshes every type at once.
    public void createOrUpdateStatusesList() {
        log.info("Statuses local cache is being filled...");

        statusesHT = getAppServerCache().getStatusesHT();

        log.info("Statuses local cache load completed!");
    }

    // Same lookup rules as getStatusID, keyed by stay type and stay number, with
    // msgStayTypeNotDefined as the error text.
    public long getStayID(int stayType, int stayNr, Locale locale) throws ServerArchipelException {
        if (staysHT == null) {
            createOrUpdateStaysList();
        }

        if (staysHT != null) {
            ConcurrentMap<Integer, Long> innerHT = staysHT.get(stayType);

            Long id = innerHT.get(stayNr);

            if ((id != null) && (id > 0)) {
                return id;
            }
            ABSResourceBundle resLocale = ABSResourceBundle.getBundle("Client_Res", locale);
            String exMessage = MessageFormat.format(resLocale.getString("msgStayTypeNotDefined"), stayType, stayNr);
            throw new ServerArchipelException(exMessage);
        }

        return -1;
    }

    // Replaces the whole stay map with the server cache's current one.
    public void createOrUpdateStaysList() {
        log.info("Stays local cache is being filled...");

        staysHT = getAppServerCache().getStaysHT();

        log.info("Stays local cache load completed!");
    }

    // The change is made locally, then syncUserSession sends the session to the server and keeps
    // the object it returns.
    public void setCurrentLanguage(Language language) throws SessionLockedException {
        session.setCurrentLanguage(language);
        syncUserSession();
    }

    // The settings cache is per plant, so it is reloaded after the session has been synchronised
    // with the new business unit.
    public void setCurrentBusinessUnit(BusinessUnit bu) throws SessionLockedException {
        session.setBusinessUnit(bu);
        syncUserSession();
        setSystemSettingList();
    }

    public BusinessUnit getCurrentBusinessUnit() {
        return session.getBusinessUnit();
    }

    // Requires a session with a business unit; there is no null check here.
    public Plant getCurrentPlant() {
        return session.getBusinessUnit().getPlant();
    }

    public long getWorkstationID() {
        return session.getWorkstationID();
    }

    public String getUserName() {
        return userName;
    }

    // Tries the sorted servers until one is accepted. For each candidate it resets the helper (and
    // the session unless reconnecting), switches server and port, retrieves a bridge, and accepts
    // the server only if it reports itself started and this is a reconnect, the bridge is null or
    // no shutdown time is set. A version failure is remembered and reported again after the loop
    // if no server is accepted. An interruption while waiting for the permit returns without
    // connecting and without throwing.
    private void connectToAppServer(boolean isReconnect) throws AppServerNotFoundException {
        try {
            boolean clientConnected = false;
            ServerConfiguration serverConfiguration = null;
            if (!isReconnect) {
                semConnectLogin.acquire();
            }
            if (isReconnect) {
                log.warn("Reconnecting... availableServers = {}", availableServers);
            }
            // The order comes from ProxyAppServerUtils, which receives the current server name and
            // port along with the list.
            List<ServerConfiguration> sortedAvailableServers = getSortedAvailableServers(availableServers);
            if (isReconnect) {
                log.warn("Reconnecting... sortedAvailableServers = {}", sortedAvailableServers);
            }

            Iterator<ServerConfiguration> it = sortedAvailableServers.iterator();

            Exception exCheckVersion = null;

            while ((!clientConnected) && (it.hasNext())) {

                serverConfiguration = it.next();

                String currentEnvironment;

                try {
                    // Clearing per candidate means a helper built against a rejected server is
                    // never carried over to the next one.
                    resetProxyObjectsToNull(isReconnect);

                    serverName = serverConfiguration.getNSServer();

                    portNumber = serverConfiguration.getNSPort();

                    if (isReconnect) {
                        log.warn("Reconnecting to server {}:{}...", serverName, portNumber);
                    }
                    remoteBridge = ProxyAppServerCommon.retrieveRemoteBridge(useRMIRegistry, serverName, portNumber);
                    log.debug("Remote bridge : " + remoteBridge);
                    // The string argument is built before log.debug runs, so this remote call
                    // happens at any log level.
                    log.debug("Server shut down time : " + getAppServer(null).getServerShutDownTime());
                    if ((getAppServerMgr(null).isApplicationServerStarted())
                            && ((isReconnect) || (remoteBridge == null)
                                || (getAppServer(null).getServerShutDownTime() == null))) {

                        if (clientApp != null) {

                            try {
                                clientApp.fillAndCheckVersion();
                                currentEnvironment = getDatabaseSettingsCache(null).getEnvironmentName();
                                // Example: the first connection saw environment A; on reconnect a
                                // server reporting B is rejected through clientApp.handleException
                                // and the loop moves on to the next candidate.
                                if (usedEnvironment != null && !usedEnvironment.equals(currentEnvironment)) {
                                    EnvironmentException e = new EnvironmentException(
                                            "Client tried to reconnect to another server with different environmnet database ("
                                                    + "Environment = " + currentEnvironment + ").\n"
                                                    + "It is looking for Environment = " + usedEnvironment + ".");
                                    clientApp.handleException(e, true, false);
                                    clientConnected = false;
                                } else {
                                    usedEnvironment = currentEnvironment;
                                    ExceptionHandler.addToLog("User connected to " + serverConfiguration);
                                    clientConnected = true;
                                }
                            } catch (WrongClassPathOrder | InvalidVersionException e) {
                                // Only the last version failure is kept; after the loop it is
                                // reported again with the flags reversed.
                                exCheckVersion = e;
                                clientApp.handleException(e, true, false);
                                clientConnected = false;
                            } catch (ServerArchipelException e) {
                                // The candidate is left unaccepted and the loop continues with the
                                // next server.
                                ExceptionHandler.handleWithLogOnly(e, EMPTY_STRING);
                            }
                        } else {
                            ExceptionHandler.addToLog("User connected to " + serverConfiguration);
                            clientConnected = true;
                        }

                    }

                } catch (NamingException ne) {
                    clientConnected = false;

                    // A lookup failure only skips this candidate.
                    ExceptionHandler.handleWithLogOnly(ne, "Cannot find AppServer at " + serverName + ":" + portNumber);
                }
            }

            if (!clientConnected) {
                if (clientApp != null) {
                    if (exCheckVersion != null) {
                        clientApp.handleException(exCheckVersion, false, true);
                    }
                }

                throw new AppServerNotFoundException("Cannot find any AppServer for connecting.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Releases only if this call acquired the permit; reconnect calls rely on reConnect's
            // permit.
            if (!isReconnect) {
                semConnectLogin.release();
            }
        }

    }

    // Matches by method name on IAuthenticationMgr, so every overload named login or logout
    // counts. A reconnect on these calls would itself log in, so they fail straight away.
    private boolean isLoginOrLogoutRemoteInvocation(RemoteInvocation invocation) {

        // if the IAuthenticationMgr's login or logout method is used then the reconnect
        // isn't allowed
        if ((invocation != null) && (IAuthenticationMgr.class.equals(invocation.getTargetInterface()))) {

            String methodName = invocation.getLocalMethod().getName();
            return "login".equals(methodName) || "logout".equals(methodName);
        }

        return false;
    }

    // Entry point for every proxied manager call. For a resumable processing method, the callback
    // object found in the arguments is flagged and given the identifier that the current bridge
    // returns, before the call is sent.
    @Override
    public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {

        if (ABSSystemUtils.isResumableProcessingMethod(invocation)) {
            // in this case the remote invocation parameters includes a callback
            // object which needs to be set with the resumableProcessing flag as
            // true
            CallbackObject callbackObject = ABSSystemUtils.retrieveCallbackObjectFromRemoteInvocation(invocation);
            String callbackObjectIdentifier = remoteBridge
                    .retrieveCallbackObjectIdentifierForResumableProcessingMethod(invocation);
            if (callbackObject != null) {
                callbackObject.setResumableProcessingMethod(true);
                if (callbackObjectIdentifier != null) {
                    log.debug("Setting identifier " + callbackObjectIdentifier
                            + " for callback object before invocation");
                    callbackObject.setIdentifier(callbackObjectIdentifier);
                }
            }
        }

        return invokeGracefully(invocation);
    }

    /**
     * Invokes a remote bridge method and attempts a reconnect to an application server on failure
     */
    private RemoteInvocationResult invokeGracefully(RemoteInvocation invocation) throws Exception {

        String oldInvocationSessionUuid = invocation.getSessionUUID();
        clientReconnected = false;

        try {
            return remoteBridge.invoke(invocation);
        } catch (RemoteException | UserDisconnectedException | AppServerStoppedException ex) {

            log.info("Encountered error in method invokeGracefully(...) for invocation method "
                    + invocation.getLocalMethod() + " from class " + invocation.getTargetInterface() + " Error is: "
                    + ex);

            // Reconnect is attempted only for reconnectable errors, outside login and logout, and
            // not from the thread already running reConnect; otherwise the original error is
            // rethrown after logging.
            if (reconnectable(ex) && (!isLoginOrLogoutRemoteInvocation(invocation))
                    && (reconnectingThread != Thread.currentThread())) {
                try {

                    try {
                        reConnect();
                    } catch (Exception re) {
                        log.debug("Reconnect failed. Cause: " + re.getMessage());
                        log.error("", re);
                        throw re;
                    }
                    // se face reconnect cu un nou session UUID
                    boolean reconnectedToOtherServer = (oldInvocationSessionUuid == null) ? false
                            : !oldInvocationSessionUuid.equals(localSessionUUID);

                    CallbackObject callbackObject = ABSSystemUtils
                            .retrieveCallbackObjectFromRemoteInvocation(invocation);
                    if (callbackObject != null) {
                        callbackObject.setReStartedOnAnotherApplicationServer(reconnectedToOtherServer);
                    }

                    invocation.setSessionUUID((oldInvocationSessionUuid == null) ? null : localSessionUUID);

                    log.debug("Client reconnected! ReconnectedToOtherServer: " + reconnectedToOtherServer
                            + ", with session UUID: " + invocation.getSessionUUID());
                    return remoteBridge.invoke(invocation);

                } catch (Exception re) {
                    log.debug("Remote call failed, second attempt. Cause: " + re.getMessage());
                    log.error("", re);
                    throw re;
                }

            } else {
                log.debug(
                        "Remote call failed, first attempt, reconnect impossible. Cause: " + ex.getMessage());
                log.error("", ex);
                throw ex;
            }
        }
    }

    // True for a missing remote object, a disconnected user or a stopped server, and for an
    // unmarshalling failure whose cause is an IOException other than InvalidClassException or
    // OutOfMemoryWarningException. Example: UnmarshalException caused by EOFException gives true,
    // caused by InvalidClassException gives false. Other remote exceptions such as
    // ConnectException give false.
    public static boolean reconnectable(Throwable ex) {
        return (ex instanceof NoSuchObjectException) || (ex instanceof UserDisconnectedException)
                || (ex instanceof AppServerStoppedException) || ((ex instanceof UnmarshalException)
                        && (ex.getCause() instanceof IOException)
                        && (!(ex.getCause() instanceof InvalidClassException))
                        && (!(ex.getCause() instanceof OutOfMemoryWarningException)));
    }

    private List<ServerConfiguration> getSortedAvailableServers(ArrayList<ServerConfiguration> availableServers) {
        return ProxyAppServerUtils.getSortedAvailableServers(availableServers, serverName, portNumber);
    }

    // Overloads fill in defaults: RMI registry off, report servers tested, and the static
    // workstation when none is given.
    public static final void logApplicationServers(String fileName,
            ArrayList<ServerConfiguration> availableServers, ReportServer reportServerFromConfigFile) {

        logApplicationServers(fileName, availableServers, false, reportServerFromConfigFile, true);
    }

    public static final void logApplicationServers(String fileName,
            ArrayList<ServerConfiguration> availableServers, boolean useRmiRegistry, ReportServer reportServerFromConfigFile, boolean testReportServers) {
        logApplicationServers(fileName, availableServers, useRmiRegistry, reportServerFromConfigFile, testReportServers, workstation);
    }

    public static void logApplicationServers(String fileName,
            ArrayList<ServerConfiguration> availableServers, boolean useRmiRegistry, ReportServer reportServerFromConfigFile, Workstation workstation) {
        logApplicationServers(fileName, availableServers, useRmiRegistry, reportServerFromConfigFile, true, workstation);
    }

    /**
     * Run health check logger.
     */
    public static final void logApplicationServers(String fileName,
            ArrayList<ServerConfiguration> availableServers, boolean useRmiRegistry, ReportServer reportServerFromConfigFile, boolean testReportServers, Workstation workstation) {
        try {
            HealthCheckLogger healthCheckLogger = new HealthCheckLogger(fileName, availableServers, useRmiRegistry,
                    reportServerFromConfigFile, testReportServers, workstation);
            healthCheckLogger.start();
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Cannot create Health Check Logger");
        }
    }

    // getInstance throws when no instance exists, and the catch then builds one; with an existing
    // instance nothing happens. Constructor failures reach the caller.
    public static void startClientApplication(ArrayList<ServerConfiguration> availableServers)
            throws SingletonException, AppServerNotFoundException {
        try {
            if (ProxyAppServer.getInstance() != null) {
            }
        } catch (Exception e) // proxyAppServer = null si Constructorul a aruncat o exceptie anterior.
        {
            proxyAppServer = new ProxyAppServer(availableServers);
        }
    }

    // Shows a modal error on the main frame; with no frame it throws NullPointerException instead.
    private void showDisconnectedDialog() {
        if (mainFrame != null) {
            JOptionPane
                    .showMessageDialog(
                            mainFrame,
                            "You have been disconnected by the server administrator or the server is no longer available.\nYour application will be shut down.",
                            "ABSSolute", JOptionPane.ERROR_MESSAGE);
        } else {
            throw new NullPointerException("Main Frame not created");
        }
    }

    // Overwrites one entry in the local settings cache only, loading the cache first if needed;
    // nothing is sent to the server here. Errors are logged.
    public void toolTipsExportUpdateSysSetting(String settingName, SystemSettingMin newValue) {
        try {
            if (systemSettingsHTForPlant == null) {
                setSystemSettingList();
            }

            if (systemSettingsHTForPlant.containsKey(settingName)) {
                systemSettingsHTForPlant.remove(settingName);
            }

            systemSettingsHTForPlant.put(settingName, newValue);
        } catch (Exception e) {
            log.error(EMPTY_STRING, e);
        }
    }

    // Forces the settings and the company code to be fetched again on their next read.
    public void toolTipExportResetSysSettings() {
        systemSettingsHTForPlant = null;
        companyShortName = null;
    }

    // Reads from the current plant's cache, loading it first if needed. A missing name or a null
    // entry shows an error dialog and returns null.
    public Object getSettingValue(String settingName) {
        try {

            if (systemSettingsHTForPlant == null) {
                setSystemSettingList();
            }

            if ((systemSettingsHTForPlant != null) && (systemSettingsHTForPlant.containsKey(settingName))) {
                SystemSettingMin ssMin = systemSettingsHTForPlant.get(settingName);
                if (ssMin != null) {
                    return ssMin.getValue();
                }
            }

            ExceptionHandler.handleWithDialog(new Exception(""), "Error getting system setting " + settingName);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Error getting system Setting " + settingName);
        }

        return null;
    }

    // Replaces the cached entry with a SystemSettingMin built from the full setting, loading the
    // cache first if needed.
    public void updateOneSSForCurrentPlantInClientCache(SystemSetting ss) {
        if (systemSettingsHTForPlant == null) {
            setSystemSettingList();
        }

        if (systemSettingsHTForPlant.containsKey(ss.getName())) {
            systemSettingsHTForPlant.remove(ss.getName());
        }

        systemSettingsHTForPlant.put(ss.getName(), new SystemSettingMin(ExceptionHandler.getErrorLog(), ss));
    }

    // Same lookup as getSettingValue without dialogs: a missing entry gives null, and errors are
    // logged and give null.
    public Object getSettingValueNoMsg(String settingName) {
        try {

            if (systemSettingsHTForPlant == null) {
                setSystemSettingList();
            }
            if (!systemSettingsHTForPlant.containsKey(settingName)) {
                return null;
            }
            SystemSettingMin ssMin = systemSettingsHTForPlant.get(settingName);
            if (ssMin == null) {
                return null;
            }

            return ssMin.getValue();
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());

            return null;
        }
    }

    // The current-plant shortcuts need a session with a business unit; each one passes that plant
    // to the plant-aware version.
    public boolean getBooleanSettingValue(String settingName) {
        return getBooleanSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    public int getIntegerSettingValue(String settingName) {
        return getIntegerSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    public long getLongSettingValue(String settingName) {
        return getLongSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    public char getCharSettingValue(String settingName) {
        return getCharSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    public String getStringSettingValue(String settingName) {
        return getStringSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    public float getFloatSettingValue(String settingName) {
        return getFloatSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    // Casts the stored value. Null gives false, and a value of another type raises
    // ClassCastException, caught here to show a dialog and return false.
    public boolean getBooleanSettingValue(Plant plant, String settingName) {
        Boolean value;
        try {
            value = (Boolean) getSettingValue(plant, settingName);

            if (value == null) {
                return false;
            }
        } catch (Exception cce) {
            ExceptionHandler.handleWithDialog(cce, "Setting " + settingName + " is not boolean !");

            return false;
        }

        return value;
    }

    // Null or a non-Integer value gives 0; for example, a setting stored as Long makes the cast
    // fail, which shows a dialog and returns 0.
    public int getIntegerSettingValue(Plant plant, String settingName) {
        Integer value;
        try {
            value = (Integer) getSettingValue(plant, settingName);

            if (value == null) {
                return 0;
            }
        } catch (Exception cce) {
            ExceptionHandler.handleWithDialog(cce, "Setting " + settingName + " is not integer !");

            return 0;
        }

        return value;
    }

    // The cast needs an exact Long: a value stored as Integer 5 fails the cast, shows a dialog and
    // returns 0, not 5.
    public long getLongSettingValue(Plant plant, String settingName) {
        Long value;
        try {
            value = (Long) getSettingValue(plant, settingName);

            if (value == null) {
                return 0;
            }
        } catch (Exception cce) {
            ExceptionHandler.handleWithDialog(cce, "Setting " + settingName + " is not long type !");

            return 0;
        }

        return value;
    }

    // Null or a non-Character value gives a single space.
    public char getCharSettingValue(Plant plant, String settingName) {
        Character value;
        try {
            value = (Character) getSettingValue(plant, settingName);

            if (value == null) {
                return ' ';
            }
        } catch (Exception cce) {
            ExceptionHandler.handleWithDialog(cce, "Setting " + settingName + " is not char !");

            return ' ';
        }

        return value;
    }

    // Accepts any stored type by converting it with String.valueOf; null becomes an empty string.
    public String getStringSettingValue(Plant plant, String settingName) {
        Object obj = getSettingValue(plant, settingName);

        return (obj == null) ? "" : String.valueOf(obj);
    }

    // Null or a non-Float value gives 0; a stored Double also fails the cast.
    public float getFloatSettingValue(Plant plant, String settingName) {
        Float value;
        try {
            value = (Float) getSettingValue(plant, settingName);

            if (value == null) {
                return 0;
            }
        } catch (Exception cce) {
            ExceptionHandler.handleWithDialog(cce, "Setting " + settingName + " is not float !");

            return 0;
        }

        return value;
    }

    // For the current plant the value comes from the local cache; for another plant, or when there
    // is no session or business unit, the server is asked on each call. A server error returns
    // null after reporting. plant must be non-null when a business unit is set, because equals is
    // called on it.
    public Object getSettingValue(Plant plant, String settingName) {
        if ((session == null) || (session.getBusinessUnit() == null)
                || (!plant.equals(session.getBusinessUnit().getPlant()))) {
            try {
                return getSystemSettingsAndModulesMgr().getSettingValue(plant, settingName);
            } catch (ServerArchipelException e) {
                ExceptionHandler.handle(e);
            }
        } else {
            return getSettingValue(settingName);
        }

        return null;
    }

    // For a plant other than the current one this calls the messaging version, so server errors
    // are still reported there.
    public Object getSettingValueNoMsg(Plant plant, String settingName) {

        if ((session == null) || (session.getBusinessUnit() == null)
                || (!plant.equals(session.getBusinessUnit().getPlant()))) {
            return getSettingValue(plant, settingName);
        } else {
            return getSettingValueNoMsg(settingName);
        }

    }

    // Same routing as getSettingValue(Plant, String); a server error is reported and gives false.
    public boolean isSettingUsedAsDefaultNoMsg(Plant plant, String settingName) {

        try {
            if ((session == null) || (session.getBusinessUnit() == null)
                    || (!plant.equals(session.getBusinessUnit().getPlant()))) {
                return getSystemSettingsAndModulesMgr().isSettingUsedAsDefault(plant.getID(), settingName);
            } else {
                return isSettingUsedAsDefaultNoMsg(settingName);
            }
        } catch (ServerArchipelException sae) {
            ExceptionHandler.handle(sae);
            return false;
        }

    }

    // Needs a non-null session. Without a business unit, or on a server error, the previous cache
    // is kept unchanged.
    public void setSystemSettingList() {
        if (session.getBusinessUnit() != null) {
            try {
                systemSettingsHTForPlant = getSystemSettingsAndModulesMgr()
                        .getSystemSettingsList(session.getBusinessUnit().getPlant());
            } catch (ServerArchipelException sae) {
                ExceptionHandler.handle(sae);
            }
        }
    }

    // Any error, a missing name or a null entry gives false without a message.
    public boolean isSettingUsedAsDefaultNoMsg(String settingName) {
        try {

            if (systemSettingsHTForPlant == null) {
                setSystemSettingList();
            }

            if (!systemSettingsHTForPlant.containsKey(settingName)) {
                return false;
            }
            SystemSettingMin ssMin = systemSettingsHTForPlant.get(settingName);
            if (ssMin == null) {
                return false;
            }

            return ssMin.isUsedAsDefault();
        } catch (Exception e) {
            return false;
        }
    }

    // A missing name or a null entry shows an error dialog and gives false.
    public boolean isSettingUsedAsDefault(String settingName) {

        try {

            if (systemSettingsHTForPlant == null) {
                setSystemSettingList();
            }

            if (systemSettingsHTForPlant.containsKey(settingName)) {
                SystemSettingMin ssMin = systemSettingsHTForPlant.get(settingName);
                if (ssMin != null) {
                    return ssMin.isUsedAsDefault();
                }
            }

            ExceptionHandler.handleWithDialog(new Exception(""), "Error getting system setting " + settingName);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Error getting system Setting " + settingName);
        }

        return false;
    }

    // Asked through the sessionless authentication proxy, so it works before login; errors give
    // null.
    public Workstation getExistingWorkstation(String description) {
        try {
            return getAuthenticationMgr(null).getExistingWorkstation(description);
        } catch (ServerArchipelException sae) {
            ExceptionHandler.handle(sae);
        }
        return null;
    }

    // Reads the Specification-Version of the obvatia.bl package manifest. Returns null in debug
    // working mode or when that package is not yet loaded.
    public String getBLVersion() {
        String blVersion = null;

        if (!ExceptionHandler.isDebugWorkingMode()) {
            // The first package named obvatia.bl ends the search; its manifest may still lack a
            // specification version, which gives null.
            Package[] packages = Package.getPackages();
            for (int i = 0; i < packages.length; i++) {
                if ("obvatia.bl".equals(packages[i].getName())) {
                    blVersion = packages[i].getSpecificationVersion();
                    break;
                }
            }
        }

        return blVersion;
    }

    // Fetched from the database settings cache until a positive year is received.
    public int getReferenceYear() throws ServerArchipelException {
        if (referenceYear > 0) {
            return referenceYear;
        }

        referenceYear = getDatabaseSettingsCache(null).getReferenceYear();

        return referenceYear;
    }

    // Fetched until a positive week is received, like the reference year.
    public int getReferenceWeek() throws ServerArchipelException {
        if (referenceWeek > 0) {
            return referenceWeek;
        }

        referenceWeek = getDatabaseSettingsCache(null).getReferenceWeek();

        return referenceWeek;
    }

    // The helper is built once, from the first caller's dialogInfo, and reused by later callers
    // until a connection attempt or logout drops it. A failure while building it ends the JVM.
    public ApplicationAccessHelperMgr getApplicationAccessHelperMgr(DTODialogInfo dialogInfo) {
        try {
            if (applicationAccessHelperMgr == null) {
                applicationAccessHelperMgr = new ApplicationAccessHelperMgr(getApplicationAccessMgr(dialogInfo));
            }

            return applicationAccessHelperMgr;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            System.exit(0);
        }

        return null;
    }

    public String getDatabaseCode() {
        return getCompanyShortName();
    }

    public int getApplicationServerPort() {
        return portNumber;
    }

    // Read for the current plant; missing or non-boolean values give false.
    public boolean isSettlementActive() {
        return getBooleanSettingValue("SETTLEMENTACTIVE");
    }

    public void setCurrentLanguageForMenu(Language language) throws SessionLockedException {
        session.setCurrentLanguageForMenu(language);
        syncUserSession();
    }

    // Any lookup failure is reported and the literal "localhost" is sent instead of an address.
    private String getIPAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return "localhost";
    }

    // Uses the current plant's code; no plant or any error gives an empty string.
    public String getModuleValue(ABSModules module) {
        try {
            if (getCurrentPlant() == null) {
                return EMPTY_STRING;
            }

            return getModuleValueForPlant(getCurrentPlant().getCode(), module);
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, EMPTY_STRING);
        }

        return EMPTY_STRING;
    }

    // An empty string stands for every missing level: no license map, an unknown plant code or an
    // unknown module.
    public String getModuleValueForPlant(String plantCode, ABSModules module) {
        try {
            if (licenseModuleValuesPerPlant == null) {
                return EMPTY_STRING;
            }

            Map<String, String> licenseModuleValues = licenseModuleValuesPerPlant.get(plantCode);

            if (licenseModuleValues == null) {
                return EMPTY_STRING;
            }

            String val = licenseModuleValues.get(module.name());
            if (val == null) {
                val = EMPTY_STRING;
            }

            return val;
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, EMPTY_STRING);
        }

        return EMPTY_STRING;
    }

    // True whenever any value is stored for the module, an empty string included. An unknown plant
    // code gets an empty map inserted on the way.
    public boolean hasModuleForPlant(String plantCode, ABSModules module) {
        try {
            if (licenseModuleValuesPerPlant == null) {
                return false;
            }

            String moduleValue = retrieveModuleValueFromPlant(module, plantCode);

            if (moduleValue == null) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, EMPTY_STRING);
        }

        return false;
    }

    public boolean hasModule(ABSModules module) {
        try {
            if (getCurrentPlant() == null) {
                return false;
            }
            return hasModuleForPlant(getCurrentPlant().getCode(), module);
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, EMPTY_STRING);
        }

        return false;
    }

    // Creates and stores an empty module map for an unknown plant code, so later lookups for that
    // plant find a map with no values.
    private String retrieveModuleValueFromPlant(ABSModules module, String plantCode) {
        Map<String, String> licenseModuleValues = licenseModuleValuesPerPlant.get(plantCode);

        if (licenseModuleValues == null) {
            licenseModuleValues = new HashMap<>();
            licenseModuleValuesPerPlant.put(plantCode, licenseModuleValues);
        }

        return licenseModuleValues.get(module.name());
    }

    // Copies the set into a list and uses the list version.
    public boolean hasModuleAtLeastOnePlant(Set<String> plantCodes, ABSModules moduleCode) {
        return hasModuleAtLeastOnePlant(new ArrayList<>(plantCodes), moduleCode);
    }

    // Stops at the first plant that has the module; an empty list gives false.
    public boolean hasModuleAtLeastOnePlant(ArrayList<String> plantCodes, ABSModules moduleCode) {
        boolean foundIt = false;

        for (String code : plantCodes) {
            foundIt = hasModuleForPlant(code, moduleCode);
            if (foundIt) {
                break;
            }
        }

        return foundIt;
    }

    // The plant codes come from the server, so this covers every plant it lists, not only the
    // current one.
    public boolean hasModuleAtLeastOnePlant(ABSModules moduleCode) throws ServerArchipelException {
        ArrayList<String> plantCodes = getPlantMgr(null).getPlantCodesList();
        return hasModuleAtLeastOnePlant(plantCodes, moduleCode);
    }

    // Server errors are reported and give null.
    public Flag getAutoFlag(int autoFlagType) {
        Flag obj = null;
        try {
            obj = getApplicationAccessMgr(null).getAutoFlag(autoFlagType);
        } catch (ServerArchipelException sae) {
            ExceptionHandler.handle(sae);
        }
        return obj;
    }

    // Reconnects first when no bridge exists. A null response is taken as a sign of a lost
    // connection: one reconnect and one retry follow, and a second null is returned as it is.
    public WebServiceResponse processWebServiceRequest(WebServiceRequest webServiceRequest) throws Exception {
        if (remoteBridge == null) {
            reConnect();
        }

        WebServiceResponse webResponse = null;
        webResponse = getWebservicesMgr(null).processWebServiceRequest(webServiceRequest);
        if (webResponse == null) {
            reConnect();
            webResponse = getWebservicesMgr(null).processWebServiceRequest(webServiceRequest);
        }

        return webResponse;
    }

    // returneaza codul bazei de date curente
    public String getCompanyShortName() {
        // Fetched again while null or empty, so an empty answer from the server is never cached.
        if ((companyShortName == null) || (companyShortName.isEmpty())) {
            companyShortName = getDatabaseSettingsCache(null).getCompanyShortName();
        }

        return companyShortName;
    }

    // Uses a sessionless proxy, so no login is needed.
    public Map<Long, ReportServerCluster> buildListOfReportServers()
            throws ServerArchipelException {
        return getReportServerClusterProvider(null).buildListOfReportServers();
    }

    public int getServerSelfTestStatus() {
        return getAppServerMgr(null).getServerSelfTestStatus();
    }

    // Copies the remote stream into the local file in chunks of up to 4096 bytes, replacing any
    // existing file. IO errors are logged and rethrown after the streams are closed; a close
    // failure on the local streams also propagates, while one on the remote stream is ignored.
    public void getFile(String remotefileName, String localFileName)
            throws Exception {
        RemoteInputStream rim = null;
        InputStream istream = null;
        OutputStream os = null;

        try {
            rim = getRemoteFileManager(null).getFile(remotefileName);
            istream = RemoteInputStreamClient.wrap(rim);

            os = new FileOutputStream(localFileName);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = istream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

        } catch (IOException ioe) {
            log.error(EMPTY_STRING, ioe);
            throw ioe;

        } finally {
            if (istream != null) {
                istream.close();
            }
            if (os != null) {
                os.close();
            }
            try {
                if (rim != null) {
                    // The true argument tells the RMIIO stream that reading has finished before it
                    // is closed.
                    rim.close(true);
                }
            } catch (IOException e) {
                // Not fatal; failing to dispose of the remote stream is ignored.
            }
        }
    }

    public String getStationNumber() {
        return stationNumber;
    }

    public int getPortClient() {
        return portClient;
    }

    public ArrayList<ServerConfiguration> getAvailableServers() {
        return availableServers;
    }

    // The server returns the stored session, which replaces the local one; a locked session ends
    // with SessionLockedException and the local object unchanged.
    private void syncUserSession() throws SessionLockedException {
        session = getHelperMgr(null).updateUserSession(session);
    }

    /**
     * The IRemoteBridgeProxyLogger instance is obtained via reflection, falling back to the statistics logger
     * when the proxy logger class is not available.
     */
    private IRemoteBridgeProxyLogger retrieveLogger() {
        // Both candidate classes are expected to offer a public static no-argument getInstance.
        // Any reflective failure gives a null logger, which is then passed to every proxy.
        IRemoteBridgeProxyLogger logger = null;

        try {
            Class<?> c = null;
            try {
                c = Class.forName("obvatia.proxy.log.RemoteBridgeProxyLogger");
            } catch (ClassNotFoundException e1) {
                c = Class.forName("obvatia.statistics.MethodExecutorLogger");
            }
            Class<?>[] params = null;
            Method method = c.getMethod("getInstance", params);

            Object[] obj = null;

            logger = (IRemoteBridgeProxyLogger) method.invoke(null, obj);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            logger = null;
        }

        return logger;
    }

    // Fetched from the server until a non-null locale is received.
    public Locale getCustomerLocale() {

        if (customerLocale != null) {
            return customerLocale;
        }

        customerLocale = getDatabaseSettingsCache(null).getCustomerLocale();
        return customerLocale;
    }

    public String getLocalSessionUUID() {
        return localSessionUUID;
    }

    public boolean isTouchScreen() {
        return touchScreen;
    }

    // An unknown user group gives a new empty list, but a known group without an entry for the
    // plant gives null.
    public List<Menu> retrieveCachedDialogs(long userGroupId, long plantId) {
        if (cachedMenus.get(userGroupId) != null) {
            return cachedMenus.get(userGroupId).get(plantId);
        } else {
            return new ArrayList<Menu>();
        }

    }

    // Replaces the group's whole inner map, so each group keeps menus for one plant only: storing
    // plant 2 after plant 1 drops plant 1.
    public void storeCachedDialogs(long userGroupId, long plantId, List<Menu> menus) {
        Map<Long, List<Menu>> hm = new HashMap<Long, List<Menu>>();
        hm.put(plantId, menus);
        cachedMenus.put(userGroupId, hm);

    }

    // Static builder for callers that supply their own invoker and session UUID. The read-only
    // dialog list is shared, and fromClient is always false here.
    public static <T> T createProxy(Class<T> proxiedClass, IRemoteBridgeClientInvoker invoker, String sessionUUID,
            DTODialogInfo dialogInfo) {
        return ABSSystemUtils.getProxy(proxiedClass, invoker, sessionUUID, remoteBridgeProxyLogger,
                new DialogsAccessRightsDetails(dialogsAccessRightsDetails.getOpenedReadOnlyDialogs(), dialogInfo, false));
    }

    // Session-bound proxy carrying the UUID current when it is built; after a reconnect,
    // invokeGracefully replaces the UUID for the retried call.
    private <T> T getProxy(Class<T> proxiedClass, DTODialogInfo dialogInfo) {
        return ABSSystemUtils.getProxy(proxiedClass, this, localSessionUUID, remoteBridgeProxyLogger,
                new DialogsAccessRightsDetails(dialogsAccessRightsDetails.getOpenedReadOnlyDialogs(), dialogInfo,
                        fromClient));
    }

    // Proxy with a null session UUID, used for authentication, server status and settings calls
    // that must work before login. invokeGracefully keeps such calls without a session on retry.
    private <T> T getProxyWithoutSession(Class<T> proxiedClass, DTODialogInfo dialogInfo) {
        return ABSSystemUtils.getProxy(proxiedClass, this, null, remoteBridgeProxyLogger,
                new DialogsAccessRightsDetails(dialogsAccessRightsDetails.getOpenedReadOnlyDialogs(), dialogInfo,
                        fromClient));
    }

    // Each manager getter calls getProxy or getProxyWithoutSession anew with the dialogInfo it is
    // given, rather than caching the proxy here.
    public IPlantMgr getPlantMgr(DTODialogInfo dialogInfo) {
        return getProxy(IPlantMgr.class, dialogInfo);
    }

    public ICustomerMgr getCustomerMgr(DTODialogInfo dialogInfo) {
        return getProxy(ICustomerMgr.class, dialogInfo);
    }

    public IMessageMgr getMessageMgr(DTODialogInfo dialogInfo) {
        return getProxy(IMessageMgr.class, dialogInfo);
    }

    public IMobileApplicationAccessMgr getMobileApplicationAccessMgr(DTODialogInfo dialogInfo) {
        return getProxy(IMobileApplicationAccessMgr.class, dialogInfo);
    }

    public IProductMgr getProductMgr(DTODialogInfo dialogInfo) {
        return getProxy(IProductMgr.class, dialogInfo);
    }

    public IDeliveryMgr getDeliveryMgr(DTODialogInfo dialogInfo) {
        return getProxy(IDeliveryMgr.class, dialogInfo);
    }

    public IHelperMgr getHelperMgr(DTODialogInfo dialogInfo) {
        return getProxy(IHelperMgr.class, dialogInfo);
    }

    public IWebservicesMgr getWebservicesMgr(DTODialogInfo dialogInfo) {
        return getProxy(IWebservicesMgr.class, dialogInfo);
    }

    public ISelectionCriteriaMgr getSelectionCriteriaMgr(DTODialogInfo dialogInfo) {
        return getProxy(ISelectionCriteriaMgr.class, dialogInfo);
    }

    public IConfigurationMgr getConfigurationMgr(DTODialogInfo dialogInfo) {
        return getProxy(IConfigurationMgr.class, dialogInfo);
    }

    // Wraps a new session-bound configuration proxy in a helper on every call.
    public ConfigurationMgrHelper getConfigurationMgrHelper(DTODialogInfo dialogInfo) {
        return new ConfigurationMgrHelper(getConfigurationMgr(dialogInfo));
    }

    public IContractMgr getContractMgr(DTODialogInfo dialogInfo) {
        return getProxy(IContractMgr.class, dialogInfo);
    }

    public IStockCountingMgr getStockCountingMgr(DTODialogInfo dialogInfo) {
        return getProxy(IStockCountingMgr.class, dialogInfo);
    }

    public IGarmentMgr getGarmentMgr(DTODialogInfo dialogInfo) {
        return getProxy(IGarmentMgr.class, dialogInfo);
    }

    public IDatabasePacksCallerMgr getDatabasePacksCallerMgr(DTODialogInfo dialogInfo) {
        return getProxy(IDatabasePacksCallerMgr.class, dialogInfo);
    }

    public IBillingMgr getBillingMgr(DTODialogInfo dialogInfo) {
        return getProxy(IBillingMgr.class, dialogInfo);
    }

    public IGarmentDispenserMgr getGarmentDispenserMgr(DTODialogInfo dialogInfo) {
        return getProxy(IGarmentDispenserMgr.class, dialogInfo);
    }

    public IScanMgr getScanMgr(DTODialogInfo dialogInfo) {
        return getProxy(IScanMgr.class, dialogInfo);
    }

    public IApplicationAccessMgr getApplicationAccessMgr(DTODialogInfo dialogInfo) {
        return getProxy(IApplicationAccessMgr.class, dialogInfo);
    }

    public IWebPortalMgr getWebPortalMgr(DTODialogInfo dialogInfo) {
        return getProxy(IWebPortalMgr.class, dialogInfo);
    }

    public IPWBMgr getPWBMgr(DTODialogInfo dialogInfo) {
        return getProxy(IPWBMgr.class, dialogInfo);
    }

    // Unlike getUhfMonitorMgr, this proxy carries no session UUID.
    public IUhfMgr getUhfMgrWihtoutSession(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IUhfMgr.class, dialogInfo);
    }

    public IUhfMonitorMgr getUhfMonitorMgr(DTODialogInfo dialogInfo) {
        return getProxy(IUhfMonitorMgr.class, dialogInfo);
    }

    public IStockRoomMgr getStockRoomMgr(DTODialogInfo dialogInfo) {
        return getProxy(IStockRoomMgr.class, dialogInfo);
    }

    public IReturnToStockMgr getReturnToStockMgr(DTODialogInfo dialogInfo) {
        return getProxy(IReturnToStockMgr.class, dialogInfo);
    }

    public IEmailMgr getEmailMgr(DTODialogInfo dialogInfo) {
        return getProxy(IEmailMgr.class, dialogInfo);
    }

    // Clears clientReconnected before building the proxy, like the start of each remote call.
    public ICallbackManager getCallbackManager(DTODialogInfo dialogInfo) {
        clientReconnected = false;
        return getProxy(ICallbackManager.class, dialogInfo);
    }

    public IOrsMgr getOrsMgr(DTODialogInfo dialogInfo) {
        return getProxy(IOrsMgr.class, dialogInfo);
    }

    // Report server information is read through a sessionless proxy.
    public IAppServerInfoProvider getReportServerClusterProvider(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IAppServerInfoProvider.class, dialogInfo);
    }

    public IServerVersionCheckMgr getServerVersionCheckMgr(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IServerVersionCheckMgr.class, dialogInfo);
    }

    public IServerLoadBalancer getServerLoadBalancer(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IServerLoadBalancer.class, dialogInfo);
    }

    public IDatabaseSettingsCache getDatabaseSettingsCache(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IDatabaseSettingsCache.class, dialogInfo);
    }

    public ISystemSettingsAndModulesMgr getSystemSettingsAndModulesMgr() {
        return getProxyWithoutSession(ISystemSettingsAndModulesMgr.class, null);
    }

    public IAppServer getAppServer(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IAppServer.class, dialogInfo);
    }

    public IAppServerSoundConfig getAppServerSoundConfig(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IAppServerSoundConfig.class, dialogInfo);
    }

    public IAppServerCache getAppServerCache() {
        return getProxyWithoutSession(IAppServerCache.class, null);
    }

    public IAuthenticationMgr getAuthenticationMgr(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IAuthenticationMgr.class, dialogInfo);
    }

    public ISessionlessApplicationAccessMgr getSessionlessApplicationAccessMgr(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(ISessionlessApplicationAccessMgr.class, dialogInfo);
    }

    public IAppServerMgr getAppServerMgr(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IAppServerMgr.class, dialogInfo);
    }

    public IDiagnosticsManager getDiagnosticsManager() {
        return getProxyWithoutSession(IDiagnosticsManager.class, null);
    }

    public IRemoteFileManager getRemoteFileManager(DTODialogInfo dialogInfo) {
        return getProxyWithoutSession(IRemoteFileManager.class, dialogInfo);
    }

    public IBillingMethod6Mgr getBillingMethod6Mgr(DTODialogInfo dialogInfo) {
        return getProxy(IBillingMethod6Mgr.class, dialogInfo);
    }

    public IContainerBillingMgr getContainerBillingMgr(DTODialogInfo dialogInfo) {
        return getProxy(IContainerBillingMgr.class, dialogInfo);
    }

    public IServiceEventMgr getServiceEventMgr(DTODialogInfo dialogInfo) {
        return getProxy(IServiceEventMgr.class, dialogInfo);
    }

    public IContactMgr getContactMgr(DTODialogInfo dialogInfo) {
        return getProxy(IContactMgr.class, dialogInfo);
    }

    public IAutomaticRouteDocumentsGenerationMgr getAutomaticRouteDocumentsGenerationMgr(DTODialogInfo dialogInfo) {
        return getProxy(IAutomaticRouteDocumentsGenerationMgr.class, dialogInfo);
    }

    public IIssueWorkOrdersInBatchMgr getIssueWorkOrdersInBatchMgr(DTODialogInfo dialogInfo) {
        return getProxy(IIssueWorkOrdersInBatchMgr.class, dialogInfo);
    }

    public IEnhancedCleanroomMgr getEnhancedCleanroomMgr(DTODialogInfo dialogInfo) {
        return getProxy(IEnhancedCleanroomMgr.class, dialogInfo);
    }

    // One static holder is shared by all proxies; proxies built later receive its current list.
    public static DialogsAccessRightsDetails getDialogsAccessRightsDetails() {
        return dialogsAccessRightsDetails;
    }

    // Changes the list held by the shared holder; proxies built later receive the updated list.
    public static void addReadOnlyDialog(String dialogCode) {
        dialogsAccessRightsDetails.getOpenedReadOnlyDialogs().add(dialogCode);
    }

    public static void removeReadOnlyDialog(String dialogCode) {
        dialogsAccessRightsDetails.getOpenedReadOnlyDialogs().remove(dialogCode);
    }

    // Replaces the list rather than clearing it, so holders built earlier from the old list are
    // not changed through this holder.
    public static void removeAllReadOnlyDialogs() {
        dialogsAccessRightsDetails.setOpenedReadOnlyDialogs(new ArrayList<String>());
    }

    public ICleanroomMgr getCleanroomMgr(DTODialogInfo dialogInfo) {
        return getProxy(ICleanroomMgr.class, dialogInfo);
    }

    public static boolean isFromClient() {
        return fromClient;
    }

    // Affects only proxies built after the change.
    public static void setFromClient(boolean fromClient) {
        ProxyAppServer.fromClient = fromClient;
    }

}
