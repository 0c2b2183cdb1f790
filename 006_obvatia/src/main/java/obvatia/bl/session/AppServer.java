/*
 * Serves as the RMI-exported entry point that routes remote calls to server-side managers, and it
 * also drives server startup and shutdown. invoke finds the caller's session by UUID, or uses the
 * server session when there is none. It then picks the target object with one of the getTarget
 * overloads and calls the method reflectively after setting the thread-local session and dialog
 * context. Resumable methods run on their own single-thread executor, and their Future is stored
 * under the RemoteInvocation key, so a repeated equal invocation waits on that stored Future
 * instead of running again. bindRMIContext publishes the object and clears the binding; shutDown
 * first unbinds it, then disconnects sessions, stops timers and empties the caches.
 */
package obvatia.bl.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.IRemoteFileManager;
import obvatia.bl.applicationaccess.ISessionlessApplicationAccessMgr;
import obvatia.bl.applicationaccess.RemoteFileManager;
import obvatia.bl.applicationaccess.SessionlessApplicationAccessMgr;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.tls.SecurityCertificate;
import obvatia.bl.uhf.IUHFConcentratorMgr;
import obvatia.bl.uhf.IUhfMgr;
import obvatia.bl.webservices.IWebservicesMgr;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.mua.IMyUniformAssistantMgr;
import obvatia.bl.webservices.rest.IGarmentDispenserApiMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.customer.PDLanguage;
import obvatia.diagnostics.DiagnosticsManager;
import obvatia.diagnostics.IDiagnosticsManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.IAppServerInfoProvider;
import obvatia.proxy.DTOResumableMethod;
import obvatia.proxy.DTOResumableMethodExecutor;
import obvatia.proxy.DialogsAccessRightsDetails;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.server.AppServerMgr;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.IAppServerMgr;
import obvatia.server.IDatabaseSettingsCache;
import obvatia.server.IServerVersionCheckMgr;
import obvatia.server.ISystemSettingsAndModulesMgr;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsThreadFactory;
import obvatia.util.Holder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.stereotype.Component;

/**
 * Besides the RMI bridge methods, the class exposes itself through getTarget(IAppServer) and
 * implements the server configuration interface, so one instance holds all the manager references
 * used for dispatch.
 */
@Component
public class AppServer extends ABSUnicastRemoteObject implements IRemoteBridge, IAppServer, IABSServerConfigurationManager {

	private static final Logger log = LogManager.getLogger();
    
	/**
	 * Non-null only while the object is bound under "RemoteBridge"; checkAppServerStopped treats
	 * null as the stopped state.
	 */
	private transient Context context;

    /**
     * Opened in setAppServerDetails only when database logging is enabled, and released in
     * shutDown; it stays null otherwise.
     */
    private transient Transaction transactionForDBLogging;
    /**
     * Last shutdown time read from the database; getServerShutDownTime returns this stored value
     * when a fresh lookup fails.
     */
    private Timestamp serverShutDownTime;
    
    private transient PDLanguage pdLanguage;

    /**
     * Keyed by RemoteInvocation, so equals/hashCode of RemoteInvocation decides whether a later
     * call reuses an earlier result. The same map is handed to each
     * ABSMonitoredSingleThreadExecutor.
     */
    private transient Map<RemoteInvocation, DTOResumableMethod> invocationsHashMap = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so checkResumableMethodExecutorsState can remove entries while iterating over
     * it.
     */
    private transient List<DTOResumableMethodExecutor> resumableMethodsExecutors = new CopyOnWriteArrayList<>();
	/**
	 * With 31 or more tracked executors, each running method is written to the debug log.
	 */
	private static final int RUNNING_EXECUTOR_SERVICE_THRESHOLD = 30;

    private ServerMgr serverMgr;
    private transient DiagnosticsManager diagnosticsManager;
    private transient RemoteFileManager remoteFileManager;
    private transient ServerScheduledActions serverScheduledActions;
    private transient ServerSessionMgr serverSessionMgr;
    private transient AppServerCache appServerCache;
    private transient RestAppServerCache restAppServerCache;
    private transient ServerLoadBalancer serverLoadBalancer;
    private transient AuthenticationMgr authenticationMgr;
    private transient ServerVersionCheckMgr serverVersionCheckMgr;
    private transient AppServerConfig appServerConfig;
    private transient DatabaseSettingsCache databaseSettingsCache;
    private transient SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private transient UserLicenseManager userLicenseManager;
    private transient AppServerMgr appServerMgr;
    private transient AppServer appServer;
    private transient SessionlessApplicationAccessMgr sessionlessApplicationAccessMgr;
    private transient WebservicesMgr webservicesMgr;

    public AppServer() throws RemoteException {
        super();
    }

    /**
     * Stores the host, ports and timeout, then sets up server-side state only when
     * dataSourceCreated is true. Failures while loading database settings or opening the logging
     * transaction are only logged, so the remaining steps still run. Any other failure goes to the
     * full exception handler.
     */
    public void setAppServerDetails(String hostName, int serverport, int appConnTimeoutMin, boolean dataSourceCreated, int serverRestPort) throws ServerArchipelException {
        appServerConfig.setHostName(hostName);
        appServerConfig.setServerPort(serverport);
        appServerConfig.setServerRestPort(serverRestPort);
        appServerConfig.setAppConnTimeoutMin(appConnTimeoutMin);
        try {
            if (dataSourceCreated) {
                // Creation and assignment of the server session are serialized against other
                // blocks that lock the AppServer class object.
                synchronized (AppServer.class) {
                	serverSessionMgr.setServerSession(serverSessionMgr.createServerSession());
                }

                // Registering the server session in the shared list lets shutDown recognise it and
                // keep it until the list is cleared.
                serverSessionMgr.getAllSessions().add(serverSessionMgr.getServerSession());

                // Database settings are loaded before the logging check below, so
                // updateDBLoggingSettings runs ahead of the isDatabaseLogging test.
                try {
                    databaseSettingsCache.loadDatabaseSettings();
                    appServerConfig.updateDBLoggingSettings();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }

                try {
                    if (ServerConfig.isDatabaseLogging()) {
                        // The logging transaction is tagged with the server session's system user
                        // ID, this class's simple name and "init".
                        transactionForDBLogging = Main.getBean(TransactionHelper.class).getTransMgrInstance().getTransactionForDBLogging(serverSessionMgr.getServerSession().getSysUserProfile().getID(),
                                getClass().getSimpleName(), "init");
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "", " ", false, true);
        }
    }

    @Override
    public RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception {
        Session session;

        // A call without a session UUID runs under the server session; with a UUID, the session
        // found by getSessionByUUID is used and may be null.
        if (remoteInvocation.getSessionUUID() != null) {
            session = serverSessionMgr.getSessionByUUID(remoteInvocation.getSessionUUID());
        } else {
            session = serverSessionMgr.getServerSession();
        }

        // For resumable methods, an equal invocation seen before is answered from its stored
        // Future, blocking until that earlier run ends, and the method is not executed a second
        // time.
        if (ABSSystemUtils.isResumableProcessingMethod(remoteInvocation)) {
            RemoteInvocationResult remoteInvocationResultFromHashMap = retrieveRemoteInvocationResultFromHashMap(remoteInvocation);
            if (remoteInvocationResultFromHashMap != null) {
            	log.debug("Successfully retrieved method " + remoteInvocation.getLocalMethod() + " from class " + remoteInvocation.getTargetInterface() + " with session UUID : "
                        + remoteInvocation.getSessionUUID() + " from the previous invocation hashmap!");
                return remoteInvocationResultFromHashMap;
            } else {
            	log.debug("Method " + remoteInvocation.getLocalMethod() + " from class " + remoteInvocation.getTargetInterface() + " with session UUID : "
                        + remoteInvocation.getSessionUUID() + " could not be found in the previous invocation hashmap!");
            }
        }

        // When no session matched, the log shows -123 as the matched session ID.
        log.debug(String.format("%s - invoking %s.%s [client sessionId: %s, matched sessionId: %s] with arguments: %s",
        		Thread.currentThread().getName(), remoteInvocation.getLocalMethod().getDeclaringClass().getSimpleName(),
                remoteInvocation.getLocalMethod().getName(), remoteInvocation.getSessionUUID(), (session == null ? -123L : session.getObjectID()),
                ABSSystemUtils.getArgumentsAsString(remoteInvocation.getArguments())));

        Object target;

        // Calls with a session go through login checking and a Spring bean lookup; calls without
        // one may only reach the fixed list in getTarget(Class).
        if (remoteInvocation.getSessionUUID() != null) {
            target = getTarget(remoteInvocation.getTargetInterface(), session);
        } else {
            target = getTarget(remoteInvocation.getTargetInterface());
        }

        if (ABSSystemUtils.isResumableProcessingMethod(remoteInvocation)) {
        	log.debug("Invoking the method " + remoteInvocation.getLocalMethod() + " from class " + remoteInvocation.getTargetInterface() +
                    " for the first time, with session UUID: " + remoteInvocation.getSessionUUID() + " and hashcode: " + remoteInvocation.hashCode());

            // The worker thread name joins the method name and session UUID, for example "save-"
            // followed by the UUID.
            final AbsThreadFactory threadFactory = new AbsThreadFactory(remoteInvocation.getLocalMethod().getName() + "-" + remoteInvocation.getSessionUUID());
            ExecutorService executor = new ABSMonitoredSingleThreadExecutor(remoteInvocation, invocationsHashMap, threadFactory);
            
            // Tracked so that checkResumableMethodExecutorsState can count running executors and
            // drop finished ones.
            resumableMethodsExecutors.add(new DTOResumableMethodExecutor(executor, remoteInvocation));

            // Session and target are captured by the task; the thread-local context is set inside
            // the worker thread, because thread-local values set on the calling thread are not
            // visible there.
            Future<RemoteInvocationResult> future = executor.submit(() -> tryToInvokeTargetMethodWithSession(remoteInvocation, session, target));

            String callbackObjectIdentifier = null;
            // The callback identifier is kept next to the Future so
            // retrieveCallbackObjectIdentifierForResumableProcessingMethod can return it later; it
            // stays null when the invocation carries no callback object.
            CallbackObject callbackObject = ABSSystemUtils.retrieveCallbackObjectFromRemoteInvocation(remoteInvocation);
            if (callbackObject != null) {
                callbackObjectIdentifier = callbackObject.getIdentifier();
            }
            
            invocationsHashMap.put(remoteInvocation, new DTOResumableMethod(callbackObjectIdentifier, future));

            // shutdown lets the one submitted task finish but accepts no new ones, so the executor
            // terminates once the task ends; isTerminated then reports this.
            executor.shutdown();

            // The caller blocks for the result. Checked exceptions from the target come back
            // inside the result, so an ExecutionException here wraps a RuntimeException thrown
            // during invocation.
            return future.get();
        } else {
            return tryToInvokeTargetMethodWithSession(remoteInvocation, session, target);
        }
    }

    @Override
    public String retrieveCallbackObjectIdentifierForResumableProcessingMethod(RemoteInvocation remoteInvocation) {
        // Returns null for non-resumable methods, for invocations never started here, and for
        // invocations started without a callback object.
        if (!ABSSystemUtils.isResumableProcessingMethod(remoteInvocation)) {
            return null;
        }

        if (invocationsHashMap.containsKey(remoteInvocation)) {
            return invocationsHashMap.get(remoteInvocation).getCallbackObjectIdentifier();
        }

        return null;
    }

    /**
     * Sets a fresh session stack holding only this session, plus the dialog access details, on the
     * current thread. It then invokes the method and clears all four thread-local values in
     * finally, so a reused thread starts the next call with no leftover context.
     */
    private static RemoteInvocationResult tryToInvokeTargetMethodWithSession(RemoteInvocation remoteInvocation, Session session, Object target) throws Exception {
        try {
            ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<>());
            ServerSessionMgr.getCurrentSessionObject().get().push(new Holder<>(session));
            DialogsAccessRightsDetails dialogsAccessRightsDetails = remoteInvocation.getDialogsAccessRightsDetails();
            if (dialogsAccessRightsDetails != null) {
                List<String> openedReadOnlyDialogs = dialogsAccessRightsDetails.getOpenedReadOnlyDialogs();
                // A null read-only dialog list is replaced by an empty list, so later readers
                // always get a list.
                ServerSessionMgr.setOpenedDialogsInReadOnlyMode((openedReadOnlyDialogs != null) ? openedReadOnlyDialogs : new ArrayList<>());
                ServerSessionMgr.setCurrentDialog(dialogsAccessRightsDetails.getDTODialogInfo());
                ServerSessionMgr.setIsFromClient(dialogsAccessRightsDetails.isFromClient());
            }
            else {
                // Without dialog details the call is treated as not from a client, with no current
                // dialog and no read-only dialogs.
                ServerSessionMgr.setOpenedDialogsInReadOnlyMode(new ArrayList<>());
                ServerSessionMgr.setCurrentDialog(null);
                ServerSessionMgr.setIsFromClient(Boolean.FALSE);
            }

            return tryInvokeTargetMethod(target, remoteInvocation.getLocalMethod(), remoteInvocation.getArguments());
        } finally {
            ServerSessionMgr.getCurrentSessionObject().remove();
            ServerSessionMgr.removeCurrentDialog();
            ServerSessionMgr.removeOpenedDialogsInReadOnlyMode();
            ServerSessionMgr.removeIsFromClientThreadLocalVar();
        }
    }

    /**
     * Checked or runtime exceptions thrown by the target are returned inside the result instead of
     * being thrown. For example, a ServerArchipelException from the target becomes
     * RemoteInvocationResult(cause). Errors thrown by the target, illegal arguments and access
     * failures are wrapped in a RuntimeException that names the method.
     */
    public static RemoteInvocationResult tryInvokeTargetMethod(Object beanInstance, Method localMethod, List<Object> arguments) throws Exception {
        try {
            // The argument list is passed in order, so its size and element types must match the
            // method's parameters.
            Object returnValue = localMethod.invoke(beanInstance, arguments.toArray());
            return new RemoteInvocationResult(returnValue);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
            	log.debug("Call ended with exception: " + cause);
                return new RemoteInvocationResult(cause);
            }
            throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
        }
    }

    /**
     * Only the listed interfaces are reachable without a session, matched by exact class equality.
     * Passing an implementation class such as ServerMgr.class instead of IServerMgr.class
     * therefore ends in UserDisconnectedException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getTarget(Class<T> targetClass) {
        if (IAppServer.class.equals(targetClass)) {
            return (T) this;
        } else if (IServerMgr.class.equals(targetClass)) {
            return (T) serverMgr;
        } else if (IServerVersionCheckMgr.class.equals(targetClass)) {
            return (T) serverVersionCheckMgr;
        } else if (IServerLoadBalancer.class.equals(targetClass)) {
            return (T) serverLoadBalancer;
        } else if (IDatabaseSettingsCache.class.equals(targetClass)) {
            return (T) databaseSettingsCache;
        } else if (ISystemSettingsAndModulesMgr.class.equals(targetClass)) {
            return (T) systemSettingsAndModulesMgr;
        } else if (IAppServerCache.class.equals(targetClass)) {
            return (T) appServerCache;
        } else if (IAuthenticationMgr.class.equals(targetClass)) {
            return (T) authenticationMgr;
        } else if (IAppServerSoundConfig.class.equals(targetClass) || IAppServerInfoProvider.class.equals(targetClass)) {
            return (T) appServerConfig;
        } else if (IAppServerMgr.class.equals(targetClass)) {
            return (T) appServerMgr;
        } else if (IAppServer.class.equals(targetClass)) {
            return (T) appServer;
        } else if (IDiagnosticsManager.class.equals(targetClass)) {
            return (T) diagnosticsManager;
        } else if (IRemoteFileManager.class.equals(targetClass)) {
            return (T) remoteFileManager;
        } else if (ISessionlessApplicationAccessMgr.class.equals(targetClass)) {
            return (T) sessionlessApplicationAccessMgr;
        }
        else if (IWebservicesMgr.class.equals(targetClass)) {
            return (T) webservicesMgr;
        } else if (IUhfMgr.class.equals(targetClass) || IUHFConcentratorMgr.class.equals(targetClass) ||
                IMyUniformAssistantMgr.class.equals(targetClass) || IGarmentDispenserApiMgr.class.equals(targetClass)) {
            return Main.getBean(targetClass);
        } else {
            // Any class not listed above is refused rather than looked up in the Spring context.
            throw new UserDisconnectedException("Could not locate target instance! Your Mgr/class should not be available to external calls. " + targetClass);
        }
    }

    /**
     * checkLogin runs before the lookup, so its failure stops the call before any bean is
     * resolved. After that, any bean type known to the Spring context can be returned, unlike the
     * fixed list used without a session. A missing bean surfaces as NoSuchBeanDefinitionException.
     */
    @Override
    public <T> T getTarget(Class<T> targetClass, Session session) {
        try {
            log.debug("Get target4session; " + targetClass);
            session.checkLogin();

            return Main.getBean(targetClass);
        } catch (NoSuchBeanDefinitionException e) {
            throw e;
        }
    }

    /**
     * A non-null context replaces any existing "RemoteBridge" binding with this object. Null
     * unbinds and forgets the previous context, and null with nothing bound does nothing.
     */
    public void bindRMIContext(Context context) throws NamingException {
        if (context != null) {
            this.context = context;
            context.rebind("RemoteBridge", this);
        } else if (this.context != null) {
            this.context.unbind("RemoteBridge");
            this.context = null;
        }
    }

    public Timestamp getServerShutDownTime() {
        try {
            // The lookup runs in the server session, using the ID of the configured application
            // server.
            serverShutDownTime = serverSessionMgr.callInServerSession(mgr -> mgr.getServerShutDownTime(appServerConfig.getApplicationServer().getID()));
        } catch (ServerArchipelException e) {
            // errors are only logged; the previously stored value is returned
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return serverShutDownTime;
    }

    /**
     * The steps run in a fixed order: failed processes are marked, then settings timer, status and
     * stay lists, cache refresh, dialog list, load balancer, predefined report, timers and plant
     * timezone offset. A ServerArchipelException skips all later steps. It is synchronized with
     * shutDown on this instance.
     */
    public synchronized void startUp() throws ServerArchipelException {
    	log.info("startup started");
        
    	// Runs before any timer or the load balancer starts.
    	setToFailedProcessesInProgress();

        serverScheduledActions.startSystemSettingTimer();
        Main.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        Main.getBean(ApplicationAccessMgr.class).createOrUpdateStaysList();

        serverScheduledActions.refreshServerCacheFromDatabase();
        serverScheduledActions.cacheDialogsList();

        serverLoadBalancer.reStartLoadBalancerService(true);
        storeFixedInfoPredefinedReport();
        serverScheduledActions.startTimers();
        serverScheduledActions.setPlantsTimezoneHrsDiff();
        log.info("startup completed");
    }

    @Override
    public synchronized void shutDown() throws NamingException, ServerArchipelException {
    	// Unbinding first makes checkAppServerStopped throw for calls that arrive during the rest
    	// of shutdown.
    	bindRMIContext(null);

        if (ServerConfig.isLicenseCummulative()) {
            // With cumulative licensing, zero counts are stored for users.
            userLicenseManager.storeUsers(0L, 0L);
        }

        // disconnect users, keeping only the server session
        boolean shouldRemain = false;
        int sessionNoFromList = 0;
        List<Session> allSessions = serverSessionMgr.getAllSessions();

        // Index 0 is disconnected until the server session is found; after that the index points
        // at the last element and the loop runs while more than one session is left. For [server,
        // A, B], B goes first, then A. The loop ends only if serverMgr.disconnect removes each
        // session from allSessions.
        while (allSessions.size() > (shouldRemain ? 1 : 0)) {
            Session session = allSessions.get(sessionNoFromList);
            if (session instanceof MobileUserSession) {
            	log.info("Server shutdown. Mobile User Session disconnect. " + session.toString());
            } else if (session.getType() == SessionType.TRANSPARENT) {
            	log.info("Server shutdown. User Session disconnect. " + session.toString());
            } else {
            	log.info("Server shutdown. Session disconnect. " + session.toString());
            }
            
            if (!session.equals(serverSessionMgr.getServerSession())) {
                serverMgr.disconnect(session.getObjectID());

                sessionNoFromList = 0;
            } else {
                shouldRemain = true;
                sessionNoFromList = allSessions.size() - 1;
            }
        }

        // Clearing also drops the server session, which the loop above never disconnects.
        allSessions.clear();

        // Stop the timers
        serverScheduledActions.stopTimers();
        // Timers and load balancer services stop only after every user session has been
        // disconnected.
        serverLoadBalancer.stopLoadBalancer();
        serverLoadBalancer.stopUpdateFailoverProcesses();
        // reset lists
        resetAppServerLists();
        // release the DB logging transaction
        try {
            // Null when database logging was off in setAppServerDetails, or when the data source
            // was not created.
            if (transactionForDBLogging != null) {
                Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(transactionForDBLogging);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // The stopped state is set last, after caches and the logging transaction have been
        // released.
        serverMgr.setServerState(IServerMgr.STATE_STOPPED);
    }

    /**
     * Some caches get new empty maps and others are set to null. Code that reads the null-reset
     * tables after shutdown must expect null until the next startUp reloads them.
     */
    private void resetAppServerLists() {
        pdLanguage.reset();
        appServerCache.setSysUsersInfo(new ConcurrentHashMap<>());
        systemSettingsAndModulesMgr.setSystemSettingsHT(null);
        appServerCache.setStatusesHT(null);
        appServerCache.setStaysHT(null);
        appServerCache.setModificationGroupsHT(null);

        restAppServerCache.setPlants(new ConcurrentHashMap<>());
        restAppServerCache.setBusinessUnits(new ConcurrentHashMap<>());
        restAppServerCache.setSysUsers(new ConcurrentHashMap<>());
        restAppServerCache.setWorkstations(new ConcurrentHashMap<>());
        restAppServerCache.setLanguages(new ConcurrentHashMap<>());

        // The automatic flags are cleared while holding the cache's own lock object, so code that
        // syncs on that object never sees this change in the middle of its work.
        synchronized (appServerCache.getFlagSynchronizedAutomaticFlags()) {
        	appServerCache.setAutomaticFlags(null);
        }
    }

    public void checkAppServerStopped() {
        if (context == null) {
            throw new AppServerStoppedException();
        }
    }

    /**
     * Returns null when the invocation is unknown. Otherwise it blocks on the stored Future, and a
     * failure of that earlier run comes out of invoke as an ExecutionException.
     */
    private RemoteInvocationResult retrieveRemoteInvocationResultFromHashMap(RemoteInvocation remoteInvocation) throws InterruptedException, ExecutionException {
    	log.info("Searching for method " + remoteInvocation.getLocalMethod() + " from interface " + remoteInvocation.getDeclaringInterface() + " in hashmap with size "
                + invocationsHashMap.size() + " appServer: " + this.hashCode());

        if (invocationsHashMap.containsKey(remoteInvocation)) {
        	log.info("Retrieving remoteInvocationResultFromHashMap for method " + remoteInvocation.getLocalMethod() + " from interface " + remoteInvocation.getDeclaringInterface());
            Future<RemoteInvocationResult> future = invocationsHashMap.get(remoteInvocation).getRemoteInvocationResultPromise();

            return future.get();
        }

        return null;
    }

    /**
     * Terminated executors are removed each time this runs, so the size logged afterwards counts
     * only executors still running their single task.
     */
    @Override
    public void checkResumableMethodExecutorsState() {
        for (DTOResumableMethodExecutor dtoResumableMethodExecutor : resumableMethodsExecutors) {
            ExecutorService executorService = dtoResumableMethodExecutor.getExecutorService();
            if (executorService.isTerminated()) {
                resumableMethodsExecutors.remove(dtoResumableMethodExecutor);
            }
        }

        log.debug("Total nr running executors: " + resumableMethodsExecutors.size());

        if (resumableMethodsExecutors.size() > RUNNING_EXECUTOR_SERVICE_THRESHOLD) {
        	displayResumableMethodExecutors();
        }
    }

    private void displayResumableMethodExecutors() {
        RemoteInvocation remoteInvocation;
        for (DTOResumableMethodExecutor resumableMethodExecutor : resumableMethodsExecutors) {
            remoteInvocation = resumableMethodExecutor.getRemoteInvocation();
            log.debug("Running method: " + remoteInvocation.getLocalMethod() + " Session UUID: " + remoteInvocation.getSessionUUID());
        }
    }

    /**
     * The read runs inside a nested server session, and the session is ended in finally even when
     * the lookup throws.
     */
    public List<SecurityCertificate> getCertificatesFromDB() throws ServerArchipelException {
        try {
            ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
            return Main.getBean(ApplicationAccessMgr.class).genericGetAll(null, SecurityCertificate.class);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

	@Override
	public void setToFailedProcessesInProgress() throws ServerArchipelException {
		log.info("setToFailedProcessesInProgress started");
		// Runs under the server session, so it does not depend on any client session.
		serverSessionMgr.runInServerSession(mgr -> {
			mgr.setToFailedProcessesInProgress();
		});
		log.info("setToFailedProcessesInProgress completed");
	}

	@Override
	public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
		log.info("storeFixedInfoPredefinedReport started");
		// Runs under the server session, like setToFailedProcessesInProgress.
		serverSessionMgr.runInServerSession(mgr -> {
			mgr.storeFixedInfoPredefinedReport();
		});
		log.info("storeFixedInfoPredefinedReport completed");
	}
	
	@Override
    public Timestamp getServerShutDownTimeObject() {
		// Returns the stored value without a database lookup, unlike getServerShutDownTime.
		return serverShutDownTime;
	}
	
	@Override
	public void setServerShutDownTime(Timestamp serverShutDownTime) {
		this.serverShutDownTime = serverShutDownTime;
	}
}
