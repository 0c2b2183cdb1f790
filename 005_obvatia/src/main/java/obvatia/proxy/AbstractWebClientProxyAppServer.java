/*
 * Keeps a client connected to one of several application servers and hands out typed proxies for
 * server-side interfaces whose calls come back through invoke and go over the current remote
 * bridge. The constructor picks a server configuration and connects before anything else, and a
 * subclass's doLogin, reached through redoLogin, creates the user session that session-bound
 * proxies carry. When a call fails with an error that allows reconnecting, invoke connects again,
 * logs in again with the stored LoginInfo and retries the call once. The two single-permit
 * semaphores and the reconnectingThread and clientReconnected fields coordinate connect, login and
 * reconnect across threads. Setting helpers read plant-dependent values and turn null or wrongly
 * typed values into defaults.
 */
package obvatia.proxy;

import obvatia.bl.ABSModules;
import obvatia.bl.IHelperMgr;
import obvatia.bl.applicationaccess.ISessionlessApplicationAccessMgr;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.IAppServer;
import obvatia.bl.session.IAppServerCache;
import obvatia.bl.session.IAuthenticationMgr;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserDisconnectedException;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.msl.IMatShippmentListMgr;
import obvatia.bl.webservices.mua.IMyUniformAssistantMgr;
import obvatia.bl.webservices.pal.IPalletManagementMgr;
import obvatia.bl.webservices.rere.IRepairRegistrationMgr;
import obvatia.bl.webservices.wof.IWorkOrderFulfillmentMgr;
import obvatia.callback.CallbackManagerLocal;
import obvatia.callback.ICallbackManager;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.IAppServerInfoProvider;
import obvatia.server.IAppServerMgr;
import obvatia.server.IDatabaseSettingsCache;
import obvatia.server.IServerVersionCheckMgr;
import obvatia.server.ISystemSettingsAndModulesMgr;
import obvatia.util.ABSSystemUtils;
import obvatia.util.EnvironmentException;
import obvatia.util.ExceptionHandler;
import obvatia.util.HealthCheckLogger;
import obvatia.util.ServerConfiguration;
import obvatia.util.WrongClassPathOrder;

import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * remoteBridge and appServerStoppedListener are transient, so serialization does not write them
 * and they are null in a deserialized copy until assigned again.
 */
public abstract class AbstractWebClientProxyAppServer implements IRemoteBridgeClientInvoker, IAbsProxy, Serializable {
    private static final Logger log = LogManager.getLogger();

    /**
     * Shared by all instances. The shorter logApplicationServers overload passes it on, and
     * nothing in this class assigns it.
     */
    private static Workstation workstation = null;

    /**
     * Replaced for each candidate server in connectToAppServer. invoke dereferences it for every
     * remote call, including the calls made during connecting.
     */
    private transient IRemoteBridge remoteBridge;
    protected IAppClient            appClient;
    protected ServerConfiguration   currentServerConfiguration;
    /**
     * Set to true at the end of a successful reConnect and cleared at the start of every invoke
     * and in getCallbackManager. Threads that queued behind the semaphores check it and skip a
     * second reconnect that is no longer needed.
     */
    private boolean                 clientReconnected = false;
    private boolean                 useRMIRegistry    = false;
    /**
     * Stored by redoLogin so that reConnect can log in again with the same credentials.
     */
    private LoginInfo               loginInfo;
    /**
     * Starts as an empty UserSession. It becomes null before each connection attempt and on
     * logout, and is replaced by the result of doLogin or updateUserSession.
     */
    protected UserSession           session           = new UserSession();

    /**
     * Environment name of the first server this client connected to. Any later server reporting a
     * different name is rejected.
     */
    private String lastEnvironment = null;

    /**
     * Told to log out when a retry after reconnect finds no server or the server has stopped.
     */
    protected transient IAppServerStoppedListener appServerStoppedListener;

    /*
     * This semaphor is used for preventing parrallel connect or login attempts.
     */
    private Semaphore semConnectLogin = new Semaphore(1);
    /**
     * Lets only one thread run reConnect at a time. reConnect takes this permit before
     * semConnectLogin, while ordinary connect and login take only semConnectLogin.
     */
    private Semaphore semReconnect    = new Semaphore(1);

    /**
     * Thread currently inside reConnect. invoke does not start a reconnect on this thread, so
     * remote calls made while reconnecting fail directly instead of recursing into reConnect and
     * blocking on its own non-reentrant semaphores.
     */
    private volatile Thread reconnectingThread = null;

    /**
     * Makes no connection: appClient, currentServerConfiguration and remoteBridge keep their
     * defaults, and nothing here sets them.
     */
    public AbstractWebClientProxyAppServer() {

    }

    /**
     * Throws a RuntimeException when the client offers no server configurations. Otherwise it
     * connects at once, and an AppServerNotFoundException from connecting propagates out of the
     * constructor.
     */
    public AbstractWebClientProxyAppServer(IAppClient appClient, boolean useRMIRegistry, ServerConfiguration chosenServerConfiguration) throws AppServerNotFoundException {
        this.appClient = appClient;
        this.useRMIRegistry = useRMIRegistry;

        List<ServerConfiguration> availableServers = appClient.getAvailableServerConfigurations();
        if (availableServers == null || availableServers.isEmpty()) {
            throw new RuntimeException("Server configuration does not exist!");
        }

        // Must be set before connecting, because getSortedAvailableServers orders the candidates
        // by this configuration's host and port.
        currentServerConfiguration = chosenServerConfiguration != null ? chosenServerConfiguration : availableServers.get(0);
        connectToAppServer(false);

        log.debug("Creating " + this);
    }

    /**
     * Tries the servers in sorted order and stops at the first one that passes the start, version
     * and environment checks. During a reconnect the caller already holds semConnectLogin, so the
     * permit is not taken again, which would block forever with a single permit.
     */
    private void connectToAppServer(boolean isReconnect) throws AppServerNotFoundException {
        try {
            List<ServerConfiguration> availableServers = appClient.getAvailableServerConfigurations();
            if (!isReconnect) {
                semConnectLogin.acquire();
            }
            Exception exCheckVersion = null;
            boolean clientConnected = false;
            ServerConfiguration serverConfiguration = null;
            // The sorted list is computed once before the loop. Changing
            // currentServerConfiguration inside the loop does not reorder the remaining
            // candidates.
            for (Iterator<ServerConfiguration> it = getSortedAvailableServers(availableServers).iterator(); !clientConnected && it.hasNext();) {
                serverConfiguration = it.next();
                try {
                    // Clears the session before each attempt, so getProxy hands out session-less
                    // proxies until a login runs again.
                    resetProxyObjectsToNull();
                    currentServerConfiguration = serverConfiguration;

                    // A NamingException from the lookup is caught below, and the loop moves on to
                    // the next server.
                    remoteBridge = ProxyAppServerCommon.retrieveRemoteBridge(useRMIRegistry, serverConfiguration.getNSServer(), serverConfiguration.getNSPort());
                    log.debug("Remote bridge : " + remoteBridge);
                    log.debug("Server shut down time : " + getAppServer().getServerShutDownTime());

                    // On a first connection a server that reports a shutdown time is passed over.
                    // On a reconnect only isApplicationServerStarted matters.
                    if (getAppServerMgr().isApplicationServerStarted() && (isReconnect || remoteBridge == null || getAppServer().getServerShutDownTime() == null)) {
                        try {
                            // A version or classpath error is kept in exCheckVersion and the loop
                            // continues. If no server connects, the last such error is reported
                            // again after the loop with different flags.
                            appClient.fillAndCheckVersion();
                            String currentEnvironment = getDatabaseSettingsCache().getEnvironmentName();
                            // Example: lastEnvironment is "A" and this server reports "B". The
                            // client gets an EnvironmentException and the loop continues with the
                            // next server without updating lastEnvironment.
                            if (lastEnvironment != null && !lastEnvironment.equals(currentEnvironment)) {
                                EnvironmentException e = new EnvironmentException("Client tried to reconnect to another server with different environmnet database (Environment = " + currentEnvironment + ").\nIt is looking for Environment = " + lastEnvironment + ".");
                                appClient.handleException(e, true, false);
                                clientConnected = false;
                                continue;
                            }
                            lastEnvironment = currentEnvironment;
                            appClient.addToLog("User connected to " + serverConfiguration);
                            clientConnected = true;
                        } catch (WrongClassPathOrder | InvalidVersionException e) {
                            exCheckVersion = e;
                            appClient.handleException(e, true, false);
                            clientConnected = false;
                        } catch (ServerArchipelException e) {
                            // Only logged. clientConnected stays false, so the next server is
                            // tried.
                            ExceptionHandler.handleWithLogOnly(e, "");
                        }
                    }
                } catch (NamingException ne) {
                    clientConnected = false;
                    appClient.handleWithLogOnly(ne, "Cannot find AppServer at " + serverConfiguration);
                }
            }

            // If no server connected, the remembered version error is reported first and then
            // AppServerNotFoundException is thrown.
            if (!clientConnected) {
                if (exCheckVersion != null) {
                    appClient.handleException(exCheckVersion, false, true);
                }
                throw new AppServerNotFoundException("Cannot find any AppServer for connecting.");
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without throwing, so the caller sees no
            // connection error in this case.
            Thread.currentThread().interrupt();
        } finally {
            // Releases only the permit this call took itself. During a reconnect, reConnect owns
            // and releases it.
            if (!isReconnect) {
                semConnectLogin.release();
            }
        }
    }

    /**
     * Returns the available app servers sorted relative to the current server configuration.
     */
    private List<ServerConfiguration> getSortedAvailableServers(List<ServerConfiguration> availableServers) {
        // Needs currentServerConfiguration to be non-null.
        return ProxyAppServerUtils.getSortedAvailableServers(availableServers, currentServerConfiguration.getNSServer(), currentServerConfiguration.getNSPort());
    }

    /**
     * Ends the session on the server through its UUID, then drops it locally. invoke never
     * reconnects for a logout, so a failure reaches the caller.
     */
    public void logout() {
        if (session != null) {
            getAuthenticationMgr().logout(session.getSessionUUID());
        }

        resetProxyObjectsToNull();
    }

    /**
     * Clears only the session. remoteBridge, loginInfo and lastEnvironment are kept.
     */
    private void resetProxyObjectsToNull() {
        session = null;
    }

    /**
     * Stores loginInfo before doLogin runs, so even a failed attempt leaves those credentials in
     * place for reConnect. The permit is skipped when fromReconnect is true, because reConnect
     * already holds it.
     */
    protected UserSession redoLogin(LoginInfo loginInfo, boolean fromReconnect) throws Exception {
        try {
            if (!fromReconnect) {
                semConnectLogin.acquire();
            }
            this.loginInfo = loginInfo;
            return doLogin(loginInfo, fromReconnect);
        } finally {
            if (!fromReconnect) {
                semConnectLogin.release();
            }
        }
    }

    /**
     * Runs with semConnectLogin held and returns the session that redoLogin hands back to its
     * caller.
     */
    protected abstract UserSession doLogin(LoginInfo loginInfo, boolean fromReconnect) throws Exception;

    /**
     * Falls back to "localhost" when the local host cannot be resolved, after logging the error.
     */
    protected String getIPAddress() {
        String ipAddress = null;
        try {
            ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            appClient.handleWithLogOnly(ex, "");
            ipAddress = "localhost";
        }
        return ipAddress;
    }

    /**
     * @return version of the BL
     */
    public String getBLVersion() {
        // Scans the packages visible to the class loader. The result is null if obvatia.bl is not
        // loaded yet or has no specification version in its manifest.
        String blVersion = null;
        Package[] packages = Package.getPackages();
        for (int i = 0; i < packages.length; i++) {
            if ("obvatia.bl".equals(packages[i].getName())) {
                blVersion = packages[i].getSpecificationVersion();
                break;
            }
        }
        return blVersion;
    }

    public ICallbackManager getCallbackManager() {
        // Clearing the flag means the next failed call starts a fresh reconnect instead of
        // treating an earlier one as still current.
        clientReconnected = false;
        return getProxy(ICallbackManager.class);
    }

    /**
     * Login and logout are excluded from reconnecting because reconnecting itself logs in. A
     * failure of these calls goes straight back to the caller.
     */
    private boolean isLoginOrLogoutRemoteInvocation(RemoteInvocation invocation) {
        if (invocation != null && IAuthenticationMgr.class.equals(invocation.getTargetInterface())) {
            String methodName = invocation.getLocalMethod().getName();
            return "login".equals(methodName) || "logout".equals(methodName) ? true : false;
        }
        return false;
    }

    /**
     * Checks the flag once without locking and again after taking both permits. Example: threads
     * T1 and T2 both fail, T1 reconnects and sets the flag, then T2 gets the permits, sees true
     * and returns; the finally block still releases both permits.
     */
    private void reConnect() throws ServerArchipelException, AppServerNotFoundException {
        if (!clientReconnected) {
            try {
                semReconnect.acquire();
                reconnectingThread = Thread.currentThread();
                semConnectLogin.acquire();
                if (clientReconnected) {
                    return;
                }
                // Saved before connectToAppServer clears the session. It is then put back on the
                // new session so the user keeps the same business unit, falling back to the new
                // session's own unit.
                BusinessUnit lastBU = null;
                if (session != null) {
                    lastBU = session.getBusinessUnit();
                }
                connectToAppServer(true);
                // May run after the loop made another server current, so the session comes from
                // whichever server accepted the connection.
                session = redoLogin(loginInfo, true);

                if (lastBU == null) {
                    lastBU = session.getBusinessUnit();
                }
                setCurrentBusinessUnit(lastBU);
                // setCurrentLanguage sends the session to the server again, which the
                // business-unit call above has already done once.
                if (session.getCurrentLanguage() != null) {
                    setCurrentLanguage(session.getCurrentLanguage());
                }

                // The flag is set only after every step succeeded. If any earlier step throws,
                // waiting threads will try again.
                CallbackManagerLocal.getInstance().setReconnected();
                clientReconnected = true;
            } catch (AppServerNotFoundException | LicenseException ex) {
                appClient.handleWithLogOnly(ex, "");
                throw ex;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                appClient.handleWithLogOnly(ex, "");
            } finally {
                // Clears the marker only if this thread set it.
                if (reconnectingThread == Thread.currentThread()) {
                    reconnectingThread = null;
                }
                semConnectLogin.release();
                semReconnect.release();
            }
        }
    }

    /**
     * Needs a non-null session. The copy returned by the server replaces the local one.
     */
    public void setCurrentBusinessUnit(BusinessUnit bu) throws SessionLockedException {
        session.setBusinessUnit(bu);
        syncUserSession();
    }

    public void setCurrentLanguage(Language language) throws SessionLockedException {
        session.setCurrentLanguage(language);
        syncUserSession();
    }

    private void syncUserSession() throws SessionLockedException {
        // The returned session replaces the field, so later proxies from getProxy carry the
        // server's version.
        session = getHelperMgr().updateUserSession(session);
    }

    protected <T> T getProxy(Class<T> proxiedClass) {
        // Passes this object as the invoker, so every call on the returned proxy goes through
        // invoke along with the current session.
        return ABSSystemUtils.<T> getProxy(proxiedClass, this, session, null);
    }

    protected <T> T getProxyWithoutSession(Class<T> proxiedClass) {
        // For server-level interfaces used before any login, for example during
        // connectToAppServer.
        return ABSSystemUtils.<T> getProxy(proxiedClass, this, null, null);
    }

    public obvatia.bl.IHelperMgr getHelperMgr() {
        return getProxy(IHelperMgr.class);
    }

    @Override
    public IAppServerInfoProvider getReportServerClusterProvider() {
        return getProxyWithoutSession(IAppServerInfoProvider.class);
    }

    @Override
    public IServerVersionCheckMgr getServerVersionCheckMgr() {
        return getProxyWithoutSession(IServerVersionCheckMgr.class);
    }

    @Override
    public IDatabaseSettingsCache getDatabaseSettingsCache() {
        return getProxyWithoutSession(IDatabaseSettingsCache.class);
    }

    @Override
    public ISystemSettingsAndModulesMgr getSystemSettingsAndModulesMgr() {
        return getProxyWithoutSession(ISystemSettingsAndModulesMgr.class);
    }

    @Override
    public IAppServer getAppServer() {
        return getProxyWithoutSession(IAppServer.class);
    }

    @Override
    public IAppServerCache getAppServerCache() {
        return getProxyWithoutSession(IAppServerCache.class);
    }

    @Override
    public IAuthenticationMgr getAuthenticationMgr() {
        return getProxyWithoutSession(IAuthenticationMgr.class);
    }

    @Override
    public ISessionlessApplicationAccessMgr getSessionlessApplicationAccessMgr() {
        return getProxyWithoutSession(ISessionlessApplicationAccessMgr.class);
    }

    @Override
    public IAppServerMgr getAppServerMgr() {
        return getProxyWithoutSession(IAppServerMgr.class);
    }

    /**
     * Session-bound proxies from here on pass through getProxy, unlike the session-less manager
     * accessors above.
     */
    public obvatia.bl.webservices.mua.IMyUniformAssistantMgr getMyUniformAssistantMgr() {
        return getProxy(IMyUniformAssistantMgr.class);
    }

    public obvatia.bl.webservices.pal.IPalletManagementMgr getPalletManagementMgr() {
        return getProxy(IPalletManagementMgr.class);
    }

    public IMatShippmentListMgr getMatShippmentListMgr() {
        return getProxy(IMatShippmentListMgr.class);
    }

    public IWorkOrderFulfillmentMgr getWorkOrderFulfillmentMgr() {
        return getProxy(IWorkOrderFulfillmentMgr.class);
    }

    public IRepairRegistrationMgr getRepairRegistrationMgr() {
        return getProxy(IRepairRegistrationMgr.class);
    }

    public obvatia.bl.delivery.IDeliveryMgr getDeliveryMgr() {
        return getProxy(IDeliveryMgr.class);
    }

    public IBillingMgr getBillingMgr() {
        return getProxy(IBillingMgr.class);
    }

    @Override
    public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
        // Recorded before the call so that, after a reconnect, the old session UUID is replaced by
        // the one from the new login, or by null if no session exists.
        boolean executedWithSession = null != invocation.getSessionUUID();
        try {
            // Cleared before every call, so a failure on this call triggers a new reconnect even
            // after an earlier successful one.
            clientReconnected = false;
            return remoteBridge.invoke(invocation);
        } catch (RemoteException | UserDisconnectedException | AppServerStoppedException ex) {
            // Reconnects only for failures that ProxyAppServer.reconnectable accepts, never for
            // login or logout, and never on the thread that is already reconnecting.
            if (ProxyAppServer.reconnectable(ex) && !isLoginOrLogoutRemoteInvocation(invocation)
                    && reconnectingThread != Thread.currentThread()) {
                try {
                    try {
                        reConnect();
                    } catch (Exception re) {
                        log.debug("Reconnect failed. Cause: " + re.getMessage());
                        appClient.handleWithLogOnly(re, "");
                        // The rethrown failure is caught by the outer handlers below. An
                        // AppServerNotFoundException therefore also notifies the listener, and any
                        // other exception is logged a second time.
                        throw re;
                    }

                    if (executedWithSession) {
                        invocation.setSessionUUID(session == null ? null : session.getSessionUUID());
                    }

                    // Only one retry is made. If this call fails, the exception goes back to the
                    // caller.
                    return remoteBridge.invoke(invocation);
                } catch (AppServerNotFoundException | AppServerStoppedException ape) {
                    if (appServerStoppedListener != null) {
                        appServerStoppedListener.onLogout();
                    }
                    appClient.handleWithLogOnly(ape, "ABSSolute server stopped or cannot connect to it");
                    throw ape;
                } catch (Exception re) {
                    log.debug("Remote call failed, second attempt. Cause: " + re.getMessage());
                    appClient.handleWithLogOnly(re, "");
                    throw re;
                }
            } else {
                // Exceptions of other types are not caught here and reach the caller without being
                // logged.
                log.debug("Remote call failed, first attempt, reconnect impossible. Cause: " + ex.getMessage());
                appClient.handleWithLogOnly(ex, "");
                throw ex;
            }
        }
    }

    public java.lang.String getSysUserName(long sysUserID) {
        // The getters from here on delegate to ProxyUtils and pass this proxy so its remote calls
        // go through invoke.
        return ProxyUtils.getInstance().getSysUserName(this, sysUserID);
    }

    public String getCompanyShortName() {
        return ProxyUtils.getInstance().getCompanyShortName(this);
    }

    public Map<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
        // Uses the session-less report-server provider, so it works before login.
        return getReportServerClusterProvider().buildListOfReportServers();
    }

    public int getReferenceWeek() throws Exception {
        return ProxyUtils.getInstance().getReferenceWeek(this);
    }

    public int getReferenceYear() throws Exception {
        return ProxyUtils.getInstance().getReferenceYear(this);
    }

    public Locale getCustomerLocale() {
        return ProxyUtils.getInstance().getCustomerLocale(this);
    }

    @Override
    public void handle(Exception ex) {
        appClient.handleWithLogOnly(ex, "");
    }

    @Override
    public void handle(Exception ex, String message) {
        appClient.handleWithLogOnly(ex, message);
    }

    /**
     * Returns information whether module is enabled or not
     */
    public boolean hasModule(ABSModules module) {
        // Needs a session whose business unit has a plant, otherwise a NullPointerException is
        // thrown.
        return hasModule(session.getBusinessUnit().getPlant().getCode(), module);
    }

    public boolean hasModule(String plantCode, ABSModules module) {
        return ProxyUtils.getInstance().hasModule(this, plantCode, module);
    }

    /**
     * Returns setting value depended on plant.
     * Since Object is the return type of this method, casting to primitive type is need to be done!
     * The most common way to get some setting value should be to call one of type specific
     * methods: getStringSettingValue(), getBooleanSettingValue(), getIntegerSettingValue(),
     * getFloatSettingValue(), getCharSettingValue()
     */
    public Object getSettingValue(Plant plant, String settingName) {
        // Every typed getter below goes through this method and converts its Object result.
        return ProxyUtils.getInstance().getSettingValue(this, plant, settingName);
    }

    public String getStringSettingValue(String settingName) {
        return getStringSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    public String getStringSettingValue(Plant plant, String settingName) {
        // A missing setting becomes the text "null", because String.valueOf of a null Object
        // returns that string.
        return String.valueOf(getSettingValue(plant, settingName));
    }

    public boolean getBooleanSettingValue(String settingName) {
        return getBooleanSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    /**
     * Null and wrongly typed values both become false. A wrong type is also logged.
     */
    public boolean getBooleanSettingValue(Plant plant, String settingName) {
        try {
            Boolean value = (Boolean) getSettingValue(plant, settingName);
            if (value == null) {
                return false;
            } else {
                return value.booleanValue();
            }
        } catch (ClassCastException cce) {
            appClient.handleWithLogOnly(cce, "Setting " + settingName + " is not boolean!");
            return false;
        }
    }

    public int getIntegerSettingValue(String settingName) {
        return getIntegerSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    /**
     * Example: a setting stored as a Long fails the Integer cast, is logged and returns 0. A
     * missing setting also returns 0.
     */
    public int getIntegerSettingValue(Plant plant, String settingName) {
        try {
            Integer value = (Integer) getSettingValue(plant, settingName);
            if (value == null) {
                return 0;
            } else {
                return value.intValue();
            }
        } catch (ClassCastException cce) {
            appClient.handleWithLogOnly(cce, "Setting " + settingName + " is not integer!");
            return 0;
        }
    }

    /**
     * Returns the char with code 0 for a missing or wrongly typed setting.
     */
    public char getCharSettingValue(Plant plant, String settingName) {
        try {
            Character value = (Character) getSettingValue(plant, settingName);
            if (value == null) {
                return 0;
            } else {
                return value.charValue();
            }
        } catch (ClassCastException cce) {
            appClient.handleWithLogOnly(cce, "Setting " + settingName + " is not char!");
            return 0;
        }
    }

    public Float getFloatSettingValue(String settingName) {
        return getFloatSettingValue(session.getBusinessUnit().getPlant(), settingName);
    }

    /**
     * Never returns null. A missing or wrongly typed value gives 0f, and a found value is unboxed
     * and boxed again.
     */
    public Float getFloatSettingValue(Plant plant, String settingName) {
        try {
            Float value = (Float) getSettingValue(plant, settingName);
            if (value != null) {
                return value.floatValue();
            }
        } catch (ClassCastException cce) {
            appClient.handleWithLogOnly(cce, "Setting " + settingName + " is not float!");
        }
        return 0f;
    }

    /**
     * Uses the shared static workstation.
     */
    public static final void logApplicationServers(String fileName, ArrayList<ServerConfiguration> availableServers, boolean useRmiRegistry, ReportServer reportServerFromConfigFile, boolean testReportServers) {
        logApplicationServers(fileName, availableServers, useRmiRegistry, reportServerFromConfigFile, testReportServers, workstation);
    }

    /**
     * Any exception from creating or starting the HealthCheckLogger is logged and not thrown to
     * the caller.
     */
    public static final void logApplicationServers(String fileName, ArrayList<ServerConfiguration> availableServers, boolean useRmiRegistry, ReportServer reportServerFromConfigFile, boolean testReportServers, Workstation workstation) {
        try {
            HealthCheckLogger healthCheckLogger = new HealthCheckLogger(fileName, availableServers, useRmiRegistry, reportServerFromConfigFile, testReportServers, workstation);
            healthCheckLogger.start();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * The listener is transient, so a deserialized copy needs it set again.
     */
    public void setAppServerStoppedListener(IAppServerStoppedListener appServerStoppedListener) {
        this.appServerStoppedListener = appServerStoppedListener;
    }

    /**
     * Credentials and client details that redoLogin stores for replay on reconnect. As a
     * non-static inner class, each instance keeps a reference to its enclosing proxy.
     */
    protected class LoginInfo implements Serializable {
        private String userName;
        private String password;
        private String stationNumber;
        private int portClient;
        private String clientVersion;
        private String ipAddress;

        public LoginInfo(String userName, String password, String stationNumber, int portClient, String clientVersion, String ipAddress) {
            this.userName = userName;
            this.password = password;
            this.stationNumber = stationNumber;
            this.portClient = portClient;
            this.clientVersion = clientVersion;
            this.ipAddress = ipAddress;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getStationNumber() {
            return stationNumber;
        }

        public int getPortClient() {
            return portClient;
        }

        public String getClientVersion() {
            return clientVersion;
        }

        public String getIpAddress() {
            return ipAddress;
        }
    }

}
