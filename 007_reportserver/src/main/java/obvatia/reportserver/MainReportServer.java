package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.newprintingengine.IReportExportServer;
import obvatia.reportserver.callback.CallbackObjectReportServerElements;
import obvatia.reportserver.callback.ICallbackObjectReportServerElements;
import obvatia.reportserver.diagnostics.ReportServerDiagnostics;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * The report server: serves its manager (IReportServerMgr) over RMI as "ReportServerManager" on the
 * host and port of its settings (ReportServerPropertiesImpl), for the consoles (MainUI), and its
 * report export (ReportExportServer) for the application server. With a
 * display it shows its window (FrameReportServer), without one it writes to the console.
 *
 * Arguments: -Install (-I) folder: the install folder (config and log folders below it);
 * -Version (-V) x.y.z: the version, given by hand instead of being read from the jars, which also
 * skips the jar and version checks.
 */
public class MainReportServer implements IReportServerMgr {

    public static final String BINDING_NAME = "ReportServerManager";
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 2;

    /** Log lines kept at most for a console that does not ask for them. */
    private static final int MAX_PENDING_LOGS = 1000;

    /**
     * Set by mainFunction before serving, so printReport of ReportExportServer finds the server;
     * null before that.
     */
    private static MainReportServer instance;

    private final ReportServerPropertiesImpl settings;
    /**
     * One queue per console identifier, created by that console's first callback; lines logged
     * earlier never reach it. Guarded by this object's lock.
     */
    private final Map<String, ArrayList<String>> pendingLogs = new HashMap<>();
    /**
     * Volatile: RMI calls and the starting thread read and write it on different threads.
     */
    private volatile int serverState = STATE_STOPPED;
    private volatile IReportServerUI serverUI;
    private Registry registry;

    private MainReportServer(ReportServerPropertiesImpl settings) {
        this.settings = settings;
    }

    public static MainReportServer getInstance() {
        return instance;
    }

    /**
     * Reads the arguments, sets up the working folders and sends the error log to
     * ReportServerErrorLog.log in the log folder.
     */
    public static void readArgsAndInitLog(String[] args) throws Exception {
        String installFolder = null;
        String version = null;
        if (args != null) {
            for (int arg = 0; arg < args.length; arg++) {
                // Flags match in any case with - or /, e.g. -install or /I; the next argument is
                // taken as the value and skipped. Unknown arguments are ignored.
                if (isFlag(args[arg], "Install", "I")) {
                    installFolder = argumentValue(args, ++arg);
                } else if (isFlag(args[arg], "Version", "V")) {
                    version = argumentValue(args, ++arg);
                }
            }
        }

        ABSFolders folders = ABSFolders.getInstance();
        // Default folders first; an install folder, when given, then replaces them.
        folders.initFolderSettings();
        if (installFolder != null) {
            folders.initFolderSettings(installFolder);
        }
        // The log folder has to exist before the error log is pointed into it.
        new File(folders.getLogFolder()).mkdirs();
        ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerErrorLog");

        if (version != null) {
            VersionDto manualVersion = new VersionDto();
            Version.getInstance().setVersion(manualVersion, version, Version.VER_REPORTSERVER,
                    VersionEnum.REPORTSERVER.getLibraryName());
            Version.getInstance().setManualVersionArgument(manualVersion);
        }
    }

    private static boolean isFlag(String arg, String longName, String shortName) {
        return ("-" + longName).equalsIgnoreCase(arg) || ("/" + longName).equalsIgnoreCase(arg)
                || ("-" + shortName).equalsIgnoreCase(arg) || ("/" + shortName).equalsIgnoreCase(arg);
    }

    /**
     * index is the one after the flag; for {"-I"}, index 1 equals length 1, and the message names
     * args[0].
     */
    private static String argumentValue(String[] args, int index) {
        if (index >= args.length) {
            throw new IllegalArgumentException("Argument " + args[index - 1] + " needs a value");
        }
        return args[index];
    }

    /**
     * Sends the log4j2 logging to the console and to the rolling file ReportServerRollingFile.log
     * in the log folder of log4j2 (ABSFolders.getLogFolderNEW).
     */
    public static void initLoggerContext() throws Exception {
        // Set before setConfigLocation loads the configuration, so that the configuration can read
        // the folder from this property.
        System.setProperty("reportServerLogFolder", ABSFolders.getInstance().getLogFolderNEW());
        URL config = MainReportServer.class.getResource("/log4j2-reportserver.xml");
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.setConfigLocation(config.toURI());
    }

    /**
     * True when the version checks ignore the revisions of the jars (setting NoRevision).
     */
    public static boolean isNoRevision() throws IOException {
        return ReportServerPropertiesImpl.getInstance().isNoRevision();
    }

    /**
     * True for a test installation (setting TestVersion); false while the settings cannot be read.
     */
    public static boolean isTestVersion() {
        try {
            return ReportServerPropertiesImpl.getInstance().isTestVersion();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The version given by hand, else the one in the manifest of the report server's jar; empty
     * when there is none.
     */
    public static String getReportServerVersion() {
        VersionDto manualVersion = Version.getInstance().getVersionManualArgument();
        if (manualVersion != null) {
            return manualVersion.toString();
        }
        try {
            String version = Version.getInstance().getVersionPackage("obvatia.reportserver", true);
            return version == null ? "" : version;
        } catch (RuntimeException e) {
            // no specification version in the manifest
            return "";
        }
    }

    /**
     * Starts the report server with the settings read before: serves the manager, shows the
     * window (with a display, when no serverUI is given) and starts the server.
     *
     * @param args the command line, read by readArgsAndInitLog
     * @param serverUI where the server shows its state and messages; null for its own window, or
     *        for the console when there is no display
     */
    public static void mainFunction(String[] args, IReportServerUI serverUI) throws Exception {
        MainReportServer server = new MainReportServer(ReportServerPropertiesImpl.getInstance());
        // Set before serving, since the export server may be called as soon as it is bound.
        instance = server;
        // Serves before any window exists, so the serving message goes to the error log. A port in
        // use makes createRegistry throw, and nothing starts.
        server.serve();
        if (serverUI == null && !GraphicsEnvironment.isHeadless()) {
            FrameReportServer frame = new FrameReportServer(server, getReportServerVersion());
            ExceptionHandler.setParentFrame(frame);
            // Wrapped so that server threads reach the frame only through the Swing event thread.
            serverUI = new ProxyReportServerUI(frame);
        }
        // Set before the title and startServer, so the start message and state reach the window.
        server.setServerUI(serverUI);
        if (serverUI != null) {
            serverUI.setTitle(server.settings.getNSReportServerHost(), server.settings.getNSReportServerRMIPort(),
                    server.getDBSID(), server.getDBUser());
        }
        server.startServer();
    }

    private void serve() throws RemoteException {
        String host = settings.getNSReportServerHost();
        int port = settings.getNSReportServerRMIPort();
        // the consoles reach the manager under the host name of the settings
        System.setProperty("java.rmi.server.hostname", host);
        // The registry and both exported objects share the port of the settings. Exporting after
        // java.rmi.server.hostname is set puts that host into the stubs.
        registry = LocateRegistry.createRegistry(port);
        // rebind replaces any object bound earlier under the name.
        registry.rebind(BINDING_NAME, UnicastRemoteObject.exportObject(this, port));
        registry.rebind(IReportExportServer.BINDING_NAME, UnicastRemoteObject.exportObject(new ReportExportServer(), port));
        log("Report Server " + getReportServerVersion() + " serving at rmi://" + host + ":" + port + "/" + BINDING_NAME);
    }

    public String getReportsPath() {
        return settings.getReportsPath();
    }

    @Override
    public int getServerState() {
        return serverState;
    }

    @Override
    public void startServer() {
        // State first, so a console asking during the log line already sees started.
        serverState = STATE_STARTED;
        log("Report Server started");
        showState(STATE_STARTED);
    }

    @Override
    public void stopServer() {
        serverState = STATE_STOPPED;
        // a window writes the message itself when it shows the stopped state
        if (serverUI == null) {
            addToLog("Report Server stopped");
        }
        showState(STATE_STOPPED);
    }

    @Override
    public synchronized void addToLog(String message) {
        // Synchronized, so lines reach the error log and the queues in the same order across
        // threads.
        ExceptionHandler.addToLog(message);
        queueForConsoles(message);
    }

    private synchronized void queueForConsoles(String message) {
        for (ArrayList<String> logs : pendingLogs.values()) {
            // At most MAX_PENDING_LOGS lines per console: the 1001st line drops the oldest.
            if (logs.size() >= MAX_PENDING_LOGS) {
                logs.remove(0);
            }
            logs.add(message);
        }
    }

    /**
     * Writes a message of the server itself: to its window when it has one, else to the log.
     */
    void log(String message) {
        // Read once: setServerUI may change the field between the check and the call.
        IReportServerUI ui = serverUI;
        if (ui == null) {
            addToLog(message);
            return;
        }
        // With a window, the message goes to the consoles and the window but not to the error log.
        queueForConsoles(message);
        try {
            ui.addMessage(message);
        } catch (RemoteException e) {
            ExceptionHandler.handleWithLogOnly(e, message);
        }
    }

    private void showState(int state) {
        IReportServerUI ui = serverUI;
        if (ui != null) {
            try {
                ui.showState(state);
            } catch (RemoteException e) {
                ExceptionHandler.handleWithLogOnly(e, "The report server window could not show the state " + state);
            }
        }
    }

    @Override
    public void setServerUI(IReportServerUI serverUI) {
        this.serverUI = serverUI;
    }

    /**
     * The enterprise module comes with a licence, which the report server does not read: it runs
     * as the standard edition.
     */
    @Override
    public boolean isEnterpriseModeEnabled() {
        return false;
    }

    @Override
    public String getDBSID() {
        return settings.getDBSID();
    }

    @Override
    public String getDBUser() {
        return settings.getDBUser();
    }

    @Override
    public synchronized ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) {
        // The old queue is handed over and a fresh one started in one step under the lock. A first
        // call only registers the identifier and returns no lines.
        ArrayList<String> logs = pendingLogs.put(identifier, new ArrayList<>());
        // An empty queue is sent as null, as ICallbackObjectReportServerElements promises.
        return new CallbackObjectReportServerElements(serverState, logs == null || logs.isEmpty() ? null : logs);
    }

    @Override
    public void startDiagnostics(String id, String user, long maximumDuration) {
        ReportServerDiagnostics.getInstance().start(id, user, maximumDuration, settings.getNSReportServerHost(),
                settings.getNSReportServerRMIPort());
    }

    @Override
    public void stopDiagnostics() {
        ReportServerDiagnostics.getInstance().stop();
    }
}
