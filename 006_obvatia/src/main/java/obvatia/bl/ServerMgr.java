/*
 * Runs the lifecycle of the application server and answers licence queries from the licence
 * currently in force. startServer reloads the settings, connects the database, registers the
 * server, checks the stored licence and binds the remote bridge, then lets AppServer start up.
 * stopServer shuts AppServer down and then closes the database connections. Both move serverState,
 * which the local window mirrors when there is one. Connected users live in an insertion-ordered
 * map guarded by its own lock, and log lines queue until the window polls them. Every licence
 * query reads latestLicInfo, which addLicense replaces as a whole.
 */
package obvatia.bl;

import java.io.IOException;
import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.server.CallbackObjectServerElements;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.DialogNotFoundException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.FrameServer;
import obvatia.license.LicInfo;
import obvatia.server.AppServerMgr;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.LicenseUtils;
import obvatia.util.PropertiesChecked;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.stereotype.Service;

/**
 * Starts and stops the application server (the Start button of its window, or the automatic start)
 * and keeps what the licence grants. Starting connects the database, registers this server, checks
 * the licence, binds the remote bridge in the RMI registry and runs the start-up of AppServer. No
 * licence can be verified in this build (LicenseUtils), so the server runs what it runs unlicensed:
 * the licence grants no plants, modules or dialogs.
 */
@Service
public class ServerMgr implements IServerMgr {

	private static final Logger log = LogManager.getLogger();
	private static final String POOL_NAME = "obvatia";
	private static final String RMI_CONTEXT_FACTORY = "com.sun.jndi.rmi.registry.RegistryContextFactory";

	/** checkForModuleAvailability: the module is licensed for the plant. */
	public static final int MODULE_AVAILABLE = 0;
	/** checkForModuleAvailability: the plant has no licence for the module. */
	public static final int MODULE_NOT_LICENSED = 2;

	/**
	 * Volatile so getServerState and the window read the latest value without taking the monitor
	 * that startServer and stopServer hold.
	 */
	private volatile int serverState = STATE_STOPPED;
	private volatile LicInfo latestLicInfo = new LicInfo();
	private volatile DTOLicenseInfoEvent latestLicInfoKey = new DTOLicenseInfoEvent(-1, 0);
	/**
	 * Starts true; addLicense recomputes it by comparing the incoming licence with the one it
	 * replaces.
	 */
	private volatile boolean sameLicenseAndDialogsAsBefore = true;
	/**
	 * Long.MIN_VALUE matches no real ID and not the -1 used for "no licence stored", so the first
	 * checkLicense always goes on.
	 */
	private long lastCheckedLicenseID = Long.MIN_VALUE;
	/**
	 * Maps a session ID to {userName, sessionUUID, singleTask as "true"/"false", stationName}.
	 * updateUser relies on index 3 and refresh on indexes 0, 2 and 3. Touch it only inside
	 * synchronized (users).
	 */
	private final Map<Long, String[]> users = new LinkedHashMap<>();
	/**
	 * A lock-free queue, because the log appender adds lines from any logging thread while
	 * getServerElements drains them.
	 */
	private final Queue<String> windowLog = new ConcurrentLinkedQueue<>();
	private String windowServerVersion;
	private Registry registry;
	private String jwtSecret;

	private AppServer appServer;
	private AppServerConfig appServerConfig;
	private AppServerMgr appServerMgr;
	private ServerSessionMgr serverSessionMgr;
	private ServerLoadBalancer serverLoadBalancer;
	private ServerVersionCheckMgr serverVersionCheckMgr;
	private DatabaseSettingsCache databaseSettingsCache;

	/*
	 * Start and stop.
	 */

	@Override
	public synchronized void startServer() throws ServerArchipelException {
		// Repeat calls are harmless: the method is synchronized, so a second caller waits until a
		// start in progress ends and then returns here.
		if (serverState == STATE_STARTED) {
			return;
		}
		setServerState(STATE_INITIALIZING);
		try {
			// Reads the file fresh, so edits made while the server was stopped apply on the next
			// start; the ServerConfig.getString and getInt calls below read this same reloaded
			// set.
			PropertiesChecked settings = getRefreshedPropertiesFile();
			TransactionDebugLogger.getInstance().setEnabled(settings.getBooleanProperty("TransactionDebug", false));
			connectDatabase(settings);
			// When ServerHost is blank or absent the machine's host name is used, or "localhost"
			// if the name cannot be resolved.
			String host = ServerConfig.getString("ServerHost", localHostName());
			int rmiPort = ServerConfig.getInt("RMIPort", 1099);
			appServer.setAppServerDetails(host, rmiPort, ServerConfig.getInt("AppConnTimeoutMin", 30), true,
					ServerConfig.getInt("RESTPort", 8080));
			// Registration needs the database connected above, and checkLicense reads the stored
			// licence through a server session, so these steps must stay in this order.
			appServerConfig.registerApplicationServer(getHardwareKey());
			checkLicense();
			appServer.bindRMIContext(rmiContext(rmiPort));
			log.info("Remote bridge bound in the RMI registry on port {}", rmiPort);
			// A failing AppServer start-up is only logged: the bridge is already bound, so the
			// server is still marked started.
			try {
				appServer.startUp();
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Start-up of the application server incomplete");
			}
			setServerState(STATE_STARTED);
			log.info("Application server started");
		} catch (Exception e) {
			setServerState(STATE_STOPPED);
			ExceptionHandlerServer.handle(e, "The application server could not be started");
		}
	}

	private void connectDatabase(PropertiesChecked settings) throws Exception {
		// The transaction managers are set up once per process. A later start after stopServer
		// reuses them and only clears the shut-down flag that stopServer set.
		if (TransactionManager.getInstance() == null) {
			log.info("Connecting to the database {}", settings.getProperty("DBUrl"));
			OracleUCPTransactionManager.setUpTransactionManagers(POOL_NAME, settings);
		}
		TransactionManager.getInstance().setServerShutDown(false);
	}

	private Context rmiContext(int port) throws RemoteException, NamingException {
		// The registry is created on the first start and kept, because
		// LocateRegistry.createRegistry fails on a port where this process already exported one;
		// restarts reuse it.
		if (registry == null) {
			registry = LocateRegistry.createRegistry(port);
		}
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, RMI_CONTEXT_FACTORY);
		// The context reaches the registry through localhost, since this same process created it.
		env.put(Context.PROVIDER_URL, "rmi://localhost:" + port);
		return new InitialContext(env);
	}

	@Override
	public synchronized void stopServer() {
		// Only a started server is stopped; a call while initializing or closing returns without
		// doing anything.
		if (serverState != STATE_STARTED) {
			return;
		}
		setServerState(STATE_CLOSING);
		// Each step catches and logs its own failure, so the database connections are still closed
		// when AppServer's shut-down throws.
		try {
			appServer.shutDown();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Stopping the application server");
		}
		try {
			TransactionManager manager = TransactionManager.getInstance();
			if (manager != null) {
				// The shut-down flag is set before the connections close, and connectDatabase
				// clears it again on the next start.
				manager.setServerShutDown(true);
				manager.closeAllConnections();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Closing the database connections");
		}
		setServerState(STATE_STOPPED);
		log.info("Application server stopped");
	}

	@Override
	public int getServerState() {
		return serverState;
	}

	public void setServerState(int serverState) {
		this.serverState = serverState;
		FrameServer frame = localFrame();
		if (frame != null) {
			frame.showState(serverState);
		}
	}

	/**
	 * Fails when the database does not answer.
	 */
	public void testDatabaseConnection() throws ServerArchipelException {
		TransactionManager manager = TransactionManager.getInstance();
		if (manager == null) {
			throw new ServerArchipelException("The server is not connected to the database", "");
		}
		// A failing connection surfaces as the exception of getTransaction. The transaction is
		// released at once, since only obtaining it matters.
		Transaction transaction = manager.getTransaction(0, getClass().getSimpleName(), "testDatabaseConnection");
		manager.releaseTransaction(transaction);
	}

	@Override
	public boolean hasInProgressProcesses() throws ServerArchipelException {
		if (serverState != STATE_STARTED) {
			return false;
		}
		// Returns true at the first process whose status is 1. A server that is not started
		// reports none without asking the load balancer.
		for (PlantProcess process : serverLoadBalancer.getAllServerProcesses()) {
			if (process.getStatus() == 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasConnectedUsers() {
		synchronized (users) {
			return !users.isEmpty();
		}
	}

	@Override
	public Date getDateOfServer() {
		return new Date();
	}

	/*
	 * The server window: its state and log lines (through CallbackThreadFrameServer), its users.
	 */

	/**
	 * From now on the server's log lines are kept until the window fetches them (getServerElements).
	 */
	public void keepLogForWindow() {
		// Call this once: each call adds another appender to the root logger, and each appender
		// would queue every line again.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Produces lines like "INFO  ServerMgr - Application server started": the level padded to
		// five characters, the logger's simple name, the message, then any exception.
		PatternLayout layout = PatternLayout.newBuilder().withPattern("%-5level %c{1} - %m%ex").build();
		Appender appender = new AbstractAppender("ServerWindow", null, layout, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				windowLog.add(layout.toSerializable(event));
			}
		};
		appender.start();
		// Attached to the root logger, so lines from every logger reach the queue; updateLoggers
		// makes the running loggers use it.
		context.getConfiguration().getRootLogger().addAppender(appender, null, null);
		context.updateLoggers();
	}

	/**
	 * The state of the server for its window, with the log lines since the last call.
	 */
	public ICallbackObjectServerElements getServerElements() {
		CallbackObjectServerElements state = new CallbackObjectServerElements();
		// The version is fetched once and cached; if the version manager returns null, it is asked
		// again on the next call.
		if (windowServerVersion == null) {
			windowServerVersion = serverVersionCheckMgr.getServerVersion();
		}
		state.setServerVersion(windowServerVersion);
		state.setGuiState(serverState);
		state.setEnableButtons(serverState == STATE_STARTED);
		state.setHostName(ServerConfig.getString("ServerHost", localHostName()));
		state.setPortNumber(ServerConfig.getInt("RMIPort", 1099));
		state.setRestPortNumber(ServerConfig.getInt("RESTPort", 8080));
		// Keeps only the database name. Everything from the first ';' on is dropped, then
		// everything up to the last ':', '/' or '@'. For example,
		// "jdbc:oracle:thin:@dbhost:1521:ORCL" gives "ORCL" and
		// "jdbc:oracle:thin:@//dbhost:1521/SVC" gives "SVC".
		state.setDbSID(ServerConfig.getString("DBUrl", "").replaceAll(";.*", "").replaceAll(".*[:/@]", ""));
		state.setUser(ServerConfig.getString("DBUser", null));
		ArrayList<String> logs = new ArrayList<>();
		// Draining removes each line, so a line reaches only one call; lines logged during the
		// drain land in this batch or the next.
		for (String line; (line = windowLog.poll()) != null;) {
			logs.add(line);
		}
		state.setLogs(logs);
		return state;
	}

	public void addUser(String userName, long sessionID, String sessionUUID, boolean singleTask, String stationName) {
		synchronized (users) {
			// A session ID already present is replaced and keeps its original place in the
			// LinkedHashMap.
			users.put(sessionID, new String[] { userName, sessionUUID, String.valueOf(singleTask), stationName });
		}
		// The window is updated outside the lock, so a slow UI call does not block other threads
		// that use the map.
		FrameServer frame = localFrame();
		if (frame != null) {
			frame.addUser(userName, sessionID, singleTask, stationName);
		}
		log.info("User {} connected (session {}, station {})", userName, sessionID, stationName);
	}

	public void updateUser(long sessionID, String stationName) {
		synchronized (users) {
			String[] user = users.get(sessionID);
			if (user != null) {
				// An unknown session ID leaves the map unchanged, but the window is still told to
				// update.
				user[3] = stationName;
			}
		}
		FrameServer frame = localFrame();
		if (frame != null) {
			frame.updateUser(sessionID, stationName);
		}
	}

	public void removeUser(long sessionID) {
		String[] user;
		synchronized (users) {
			user = users.remove(sessionID);
		}
		FrameServer frame = localFrame();
		// The window is told only when the map held the session, so removing an unknown or already
		// removed ID changes nothing visible.
		if (frame != null && user != null) {
			frame.removeUser(sessionID);
		}
	}

	@Override
	public void disconnect(long sessionID) throws ServerArchipelException {
		// A live session is logged out through the session manager and the method returns. Only an
		// ID without a session has its user entry removed directly here.
		for (Session session : serverSessionMgr.getAllSessions()) {
			if (session.getObjectID() == sessionID) {
				serverSessionMgr.logout(session.getSessionUUID());
				return;
			}
		}
		removeUser(sessionID);
	}

	@Override
	public void refresh() throws ServerArchipelException {
		FrameServer frame = localFrame();
		if (frame == null) {
			return;
		}
		List<Map.Entry<Long, String[]>> current;
		synchronized (users) {
			// Copied under the lock, so the window calls below run without holding it and are not
			// affected by concurrent changes.
			current = new ArrayList<>(users.entrySet());
		}
		for (Map.Entry<Long, String[]> user : current) {
			// Removing before adding redraws each user from the map, so the window ends up
			// matching the map for every listed session.
			frame.removeUser(user.getKey());
			frame.addUser(user.getValue()[0], user.getKey(), Boolean.parseBoolean(user.getValue()[2]), user.getValue()[3]);
		}
	}

	public void updateUI() {
		FrameServer frame = localFrame();
		if (frame != null) {
			frame.updateUI();
		}
	}

	private static FrameServer localFrame() {
		// There is no window on a headless machine or when the window belongs to a remote server;
		// every window update in this class is skipped then.
		if (GraphicsEnvironment.isHeadless() || FrameServer.isRemoteServer()) {
			return null;
		}
		return FrameServer.getInstance();
	}

	/*
	 * Settings.
	 */

	/**
	 * The server settings, read from their file again.
	 */
	public PropertiesChecked getRefreshedPropertiesFile() throws IOException {
		return ServerConfig.reload();
	}

	public String getReportServerHost() {
		return ServerConfig.getString("NSReportServerHost", "localhost");
	}

	public int getReportServerRMIPort() {
		return ServerConfig.getInt("NSReportServerRMIPort", 2004);
	}

	public int getDiagnosticsPort() {
		return ServerConfig.getInt("DiagnosticsPort", 0);
	}

	@Override
	public String getDBUpdateType() {
		return ServerConfig.getString("DBUpdateType", "script");
	}

	/**
	 * The key the JSON web tokens of the REST services are signed with: the setting JwtSecret, or a
	 * random key made once per run.
	 */
	public synchronized String getJwtSecret() {
		// Lazy and synchronized, so all callers in one run get the same key. A blank JwtSecret
		// setting counts as absent, because getString returns the default for it.
		if (jwtSecret == null) {
			jwtSecret = ServerConfig.getString("JwtSecret", null);
			if (jwtSecret == null) {
				// 48 random bytes encode to 64 Base64 characters with no padding, since 48 is a
				// multiple of 3. Without the setting the key changes on every restart, so tokens
				// signed before a restart no longer verify.
				byte[] key = new byte[48];
				new SecureRandom().nextBytes(key);
				jwtSecret = Base64.getEncoder().encodeToString(key);
			}
		}
		return jwtSecret;
	}

	public boolean isOnlineLicenseGlobalSetting() {
		return ServerConfig.getSettings().getBooleanProperty("OnlineLicense", false);
	}

	public boolean isEnvironmentCheck() {
		return ServerConfig.getSettings().getBooleanProperty("EnvironmentCheck", false);
	}

	/*
	 * Versions.
	 */

	@Override
	public void retrieveVersions() throws ServerArchipelException {
		serverVersionCheckMgr.retrieveVersions();
	}

	public String retrieveServerVersion() {
		return serverVersionCheckMgr.getServerVersion();
	}

	/**
	 * A release candidate or development build is no official release.
	 */
	public boolean isOfficialReleaseVersion() {
		String version = retrieveServerVersion();
		// The check ignores case: "2.1-rc1" and "2.1-snapshot" are not official, and a null
		// version never is.
		return version != null && !version.toUpperCase().contains("RC") && !version.toUpperCase().contains("SNAPSHOT");
	}

	/*
	 * The licence.
	 */

	/**
	 * Takes the latest licence stored in the database, when it is not the one checked last, and
	 * activates it; a refused licence leaves the server running unlicensed.
	 */
	public void checkLicense() throws ServerArchipelException {
		LicenseInfo stored = serverSessionMgr.callInServerSession(mgr -> mgr.getLatestLicense());
		// A missing licence is tracked as ID -1, so the warning below is logged once until a
		// licence is stored.
		long id = stored == null ? -1 : stored.getID();
		if (id == lastCheckedLicenseID) {
			return;
		}
		// Recorded before activation, so a refused licence is not retried until a licence with
		// another ID is stored.
		lastCheckedLicenseID = id;
		if (stored == null) {
			log.warn("No licence is stored in the database: the server runs unlicensed");
			return;
		}
		try {
			// Only ServerArchipelException is downgraded to a warning; any other exception from
			// activation reaches the caller.
			serverSessionMgr.runInServerSession(mgr -> mgr.activateLicense(stored));
		} catch (ServerArchipelException e) {
			log.warn("Licence {} refused: the server runs unlicensed ({})", stored.getLicenseFilename(), e.getMessage());
		}
	}

	public LicInfo getLatestLicInfo() {
		return latestLicInfo;
	}

	public DTOLicenseInfoEvent getLatestLicInfoKey() {
		return latestLicInfoKey;
	}

	/**
	 * Makes the licence the one in force.
	 */
	public void addLicense(DTOLicenseInfoEvent licInfoKey, LicInfo licInfo) {
		// Compared before the fields are overwritten, otherwise the new licence would be compared
		// with itself. The two volatile fields are written one after the other, so a reader may
		// briefly see the new LicInfo with the old key.
		sameLicenseAndDialogsAsBefore = licInfo.equalsIgnoreVersion(latestLicInfo);
		latestLicInfo = licInfo;
		latestLicInfoKey = licInfoKey;
	}

	public boolean isSameLicenseAndDialogsAsBefore() {
		return sameLicenseAndDialogsAsBefore;
	}

	/**
	 * The licence must be made for this database.
	 */
	public void checkEnvironment(LicInfo licInfo) throws ServerArchipelException {
		// A null licence passes, and Objects.equals treats two null codes as matching.
		if (licInfo != null && !Objects.equals(licInfo.getDatabaseCode(), getDatabaseSettingsCode())) {
			throw new LicenseException("The licence is made for database " + licInfo.getDatabaseCode() + ", not for "
					+ getDatabaseSettingsCode());
		}
	}

	/**
	 * A licence file named License_&lt;stage&gt;_&lt;environment&gt;_... must name the environment of this
	 * database.
	 */
	public void checkLicenseEnvironment(String licenseFilename, LicInfo licInfo) throws ServerArchipelException {
		// Only names that LicenseUtils reports as format 2 are checked; any other name passes.
		if (LicenseUtils.getLicenseFileNameFormat(licenseFilename) != 2) {
			return;
		}
		// For "License_TEST_EU_1.lic", parts[2] is "EU", which must equal the cached environment
		// name, ignoring case. When the cache holds no environment name, the check is skipped.
		String[] parts = licenseFilename.split("_");
		String environmentName = databaseSettingsCache.getEnvironmentName();
		if (environmentName != null && !parts[2].equalsIgnoreCase(environmentName)) {
			throw new LicenseException("The licence " + licenseFilename + " is made for environment " + parts[2] + ", not for "
					+ environmentName);
		}
	}

	public String getDatabaseSettingsCode() {
		return databaseSettingsCache.getDatabaseCode();
	}

	/**
	 * The codes of the dialogs the server knows, comma separated.
	 */
	public String getDialogs() throws ServerArchipelException {
		StringBuilder codes = new StringBuilder();
		// Empty when no dialogs are cached. There is no trailing comma, because the separator is
		// written before every code except the first.
		for (Dialogs dialog : appServerConfig.getDbCachedDialogs()) {
			if (codes.length() > 0) {
				codes.append(',');
			}
			codes.append(dialog.getCode());
		}
		return codes.toString();
	}

	private PlantInfo licensedPlant(long plantID) {
		// Linear search by plant ID: the first match wins, and null means the licence names no
		// such plant, which getModulesPerPlant turns into an empty list.
		for (PlantInfo plant : latestLicInfo.getPlants()) {
			if (plant.getID() == plantID) {
				return plant;
			}
		}
		return null;
	}

	public List<Module> getModulesPerPlant(long plantID) {
		PlantInfo plant = licensedPlant(plantID);
		return plant == null ? new ArrayList<>() : plant.getModuleList();
	}

	/**
	 * The dialogs the licence grants the plant.
	 */
	public ArrayList<Dialogs> getAllDialogsPerPlant(long plantID) {
		ArrayList<Dialogs> dialogs = new ArrayList<>();
		for (Module module : getModulesPerPlant(plantID)) {
			// A dialog granted by several modules appears once per module; duplicates are not
			// removed.
			dialogs.addAll(module.getDialogList());
		}
		return dialogs;
	}

	public ArrayList<Dialogs> getDialogsPerPlant(long plantID) {
		return getAllDialogsPerPlant(plantID);
	}

	public ArrayList<Dialogs> getDialogsForAllPlants() {
		ArrayList<Dialogs> dialogs = new ArrayList<>();
		for (PlantInfo plant : latestLicInfo.getPlants()) {
			for (Module module : plant.getModuleList()) {
				dialogs.addAll(module.getDialogList());
			}
		}
		return dialogs;
	}

	/**
	 * Takes the code and type of the dialog of the same ID from the list.
	 */
	public void fillDialogInfo(Dialogs dialog, List<Dialogs> dialogs) throws DialogNotFoundException {
		for (Dialogs known : dialogs) {
			// Matches by ID only and copies the code, type and report server cluster from the
			// first match into the caller's object.
			if (known.getID() == dialog.getID()) {
				dialog.setCode(known.getCode());
				dialog.setDialogType(known.getDialogType());
				dialog.setReportServerCluster(known.getReportServerCluster());
				return;
			}
		}
		throw new DialogNotFoundException("Dialog " + dialog.getID() + " is not licensed");
	}

	/**
	 * 0 when the licence grants the module to the plant, 2 when it does not.
	 */
	public int checkForModuleAvailability(String plantCode, ABSModules module) {
		for (PlantInfo plant : latestLicInfo.getPlants()) {
			// Plant and module codes are compared case-sensitively, and the module matches by its
			// enum constant name; an unknown plant code gives MODULE_NOT_LICENSED.
			if (plant.getCode().equals(plantCode)) {
				for (Module licensed : plant.getModuleList()) {
					if (licensed.getCode().equals(module.name())) {
						return MODULE_AVAILABLE;
					}
				}
			}
		}
		return MODULE_NOT_LICENSED;
	}

	public boolean isLdapModule() {
		return latestLicInfo.getPlants().stream()
				.anyMatch(p -> p.getModuleList().stream().anyMatch(m -> m.getCode().equals("LDAP")));
	}

	/**
	 * Per plant code, the licensed modules with their values.
	 */
	public Map<String, Map<String, String>> cacheModuleLists() {
		// A repeated module code within a plant keeps the last value, and a repeated plant code
		// keeps the last plant's map.
		Map<String, Map<String, String>> modules = new HashMap<>();
		for (PlantInfo plant : latestLicInfo.getPlants()) {
			Map<String, String> values = new HashMap<>();
			for (Module module : plant.getModuleList()) {
				values.put(module.getCode(), module.getValue());
			}
			modules.put(plant.getCode(), values);
		}
		return modules;
	}

	/**
	 * The plants the licence names.
	 */
	public ArrayList<Plant> getAllPlantCodeFromLicenseFile() {
		ArrayList<Plant> plants = new ArrayList<>();
		for (PlantInfo licensed : latestLicInfo.getPlants()) {
			// Only the ID, code and name come from the licence; other Plant fields stay as the
			// constructor leaves them.
			Plant plant = new Plant(licensed.getID());
			plant.setCode(licensed.getCode());
			plant.setName(licensed.getName());
			plants.add(plant);
		}
		return plants;
	}

	/**
	 * The SNMP agent runs when the licence grants the SNMP module.
	 */
	public void readSnmpLicense() {
		// Enabled when any licensed plant has a module coded "SNMP"; with no plants in the licence
		// it is disabled.
		appServerMgr.setSnmpAgentEnabled(latestLicInfo.getPlants().stream()
				.anyMatch(p -> p.getModuleList().stream().anyMatch(m -> m.getCode().equals("SNMP"))));
	}

	public void startSnmpTimer() {
		if (appServerMgr.isSnmpAgentEnabled()) {
			log.warn("The SNMP agent is not part of this build; it is not started");
		}
	}

	/**
	 * The key of this machine that a licence names for its application servers: the host name.
	 */
	private static String getHardwareKey() {
		// Upper-cased, so the registered key does not depend on how the resolver cases the host
		// name.
		return localHostName().toUpperCase();
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
