/*
 * Runs a Swing client that monitors a report server. The constructor reads an optional install
 * folder argument, sets up folders, properties and the error log, shows a splash screen, loads
 * ReportServer.properties from the config folder, and opens the main frame. It then calls connect,
 * which reloads the properties and starts ThreadConnect. ThreadConnect retries the lookup of the
 * manager, through RMI Naming or JNDI, until it succeeds, runs out of attempts or time, or is
 * cancelled, and it reports the outcome through connectFinished. The cancelled flag is shared
 * between the UI thread and ThreadConnect, and connect relies on props having been created by the
 * constructor.
 */
package obvatia.reportserver;

import obvatia.reportserver.callback.CallbackThread;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;
import obvatia.util.StartScreen;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainUI {

    private static String propertyFileName = "ReportServer.properties";
    private static final int SECONDS_TO_WAIT = 10;
    /**
     * Stays null until the constructor runs; each new construction replaces it.
     */
    private static MainUI thisObj = null;//for static getInstance method
    private static FrameReportServer frameServer = null;
    private static Logger logger    = LogManager.getLogger();
    private ResourceBundle res;
    private ABSFolders folders = new ABSFolders();
    private IReportServerMgr serverManager = null;
    private ProxyReportServerUI serverUI;
    /**
     * Starts true. connect sets it to false just before starting a retry thread, and cancel sets
     * it back to true so a waiting ThreadConnect gives up.
     */
    private boolean cancelled = true;
    private String strLookup;
    private int delaySeconds;
    /**
     * Created and filled in the constructor and cleared and reloaded by connect. connectFinished
     * reads host and port from it.
     */
    Properties props = null;

    public MainUI(String[] args) {
        thisObj = this;// for static getInstance method

        String installFolder = null;
        StartScreen splashScreen = null;
        FileInputStream fis = null;

        try {

            if (args != null) //read installFolder argument
            {
                // Any of the four option spellings, in any case, takes the next argument as the
                // install folder. ++arg consumes that argument so it is not examined as an option.
                // If the option is repeated, the last folder wins. If it is the final argument,
                // showHelpUsage prints the usage text and throws, and the catch below reports the
                // exception.
                for (int arg = 0; arg < args.length; arg++) {
                    if ("-Install".equalsIgnoreCase(args[arg])
                            || "/Install".equalsIgnoreCase(args[arg])
                            || "-I".equalsIgnoreCase(args[arg])
                            || "/I".equalsIgnoreCase(args[arg])) {
                        if (args.length > arg + 1) {
                            installFolder = args[++arg];
                        } else {
                            showHelpUsage();
                        }
                    }
                } /*for*/
            }

            // Folders must be set up before the property file name and the log folder are used
            // below.
            initWorkingFolders(installFolder);

            ReportServerPropertiesImpl.getInstance();

            ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerGUIErrorLog");

            initUI();

            splashScreen = new StartScreen();
            splashScreen.show();
            splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // Error dialogs use the splash screen as their parent until the main frame replaces
            // it.
            ExceptionHandler.setParentFrame(splashScreen);

            // The properties read here are replaced when connect reloads the file.
            fis = new java.io.FileInputStream(getPropertyFileName());
            props = new Properties();
            props.load(fis);

            frameServer = new obvatia.reportserver.FrameReportServer(this, MainReportServer.getReportServerVersion());

            serverUI = new ProxyReportServerUI(frameServer);
            frameServer.setVisible(true);

            ExceptionHandler.setParentFrame(frameServer);
            splashScreen.hide();

            //init server manager and callback
            connect();

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                logger.error("", e);
            }
        }
    } /*MainUI(String [] args)*/

    /**
     * Called from ThreadConnect's thread. On success the title is updated only when the server
     * reports STATE_STARTED. A blank host property falls back to the local host name. A
     * non-numeric port is reported, and 2004 is kept.
     */
    public void connectFinished(boolean connected) {
        if (connected) {
            serverUI.showState(6);
            try {
                if (serverManager != null && serverManager.getServerState() == MainReportServer.STATE_STARTED) {
                    String host = props.getProperty("NSReportServerHost", "localhost").trim();
                    if (host == null || host.length() == 0) {
                        host = InetAddress.getLocalHost().getHostName();
                    }

                    int portNumber = 2004;

                    try {
                        portNumber = Integer.parseInt(props.getProperty("NSReportServerRMIPort", "2004"));
                    } catch (NumberFormatException ex) {
                        ExceptionHandler.handle(ex);
                    }

                    serverUI.setTitle(host, portNumber, serverManager.getDBSID(), serverManager.getDBUser());
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }

        } else {
            serverUI.addMessage("Report Server does not respond. Check for errors.");
            serverUI.showState(5);
        }
    }

    public void connect() {
        // The file is reread on every connect, so edits take effect when reconnecting. A read
        // failure or a non-numeric Delay value marks the connect as cancelled, shows state 5, and
        // starts no thread.
        try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
            props.clear();
            props.load(fis);
            delaySeconds = Integer.parseInt(props.getProperty("Delay", "0")); //default 0 seconds
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cancelled = true;
            serverUI.showState(5);
            return;
        }

        strLookup = getLookupReportServer(props);
        cancelled = false;
        serverUI.showState(4);

        // Each call starts a new thread; threads started by earlier calls keep running.
        ThreadConnect thread = new ThreadConnect();
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }

    class ThreadConnect extends Thread {

        int maxAttempts = 1;
        boolean connected = false;

        public ThreadConnect() {
            if (delaySeconds == 0) {
                maxAttempts = 1;
            } else {
                // The attempt count is fixed at construction from delaySeconds. For example, a
                // Delay of 25 gives 25 / 10 + 1 = 3 attempts with 10-second waits between them,
                // and a Delay of 0 gives a single attempt.
                maxAttempts = delaySeconds / SECONDS_TO_WAIT + 1;
            }
            System.out.println("attempts to connect to server " + maxAttempts + " delaySeconds=" + delaySeconds);
        }

        @Override
        public void run() {

            Calendar cal = ABSCalendar.getInstance();
            // The deadline is now plus Delay. Once it has passed and at least one attempt has been
            // made, failure is reported even if attempts remain. With a Delay of 0, the attempt >
            // 0 test still lets the first attempt run.
            cal.add(Calendar.SECOND, delaySeconds);
            Date timeEnd = cal.getTime();

            String attemptCounter = "";
            System.out.println(attemptCounter);
            int attempt = 0;
            while (!connected && attempt < maxAttempts) {
                connected = false;

                Date timeNow = new Date();
                if (timeNow.after(timeEnd) && attempt > 0) {
                    connectFinished(connected);
                    return;
                }

                attempt++;
                try {
                    // A lookup happens only while serverManager is null, so after a success later
                    // connects reuse the existing manager. Naming and remote failures are only
                    // logged. Other exceptions are also shown to the user, and both kinds lead to
                    // a retry.
                    getReportServerManager();
                    frameServer.showServerState();
                    connected = true;
                } catch (NamingException | RemoteException | MalformedURLException | NotBoundException ne) {
                    logger.error("", ne);
                } catch (Exception ex) {
                    logger.error("", ex);
                    ExceptionHandler.handle(ex);
                } finally {
                    // No wait follows the last attempt. The wait is 20 sleeps of 500 ms, 10
                    // seconds in all, with cancelled checked around each sleep. Cancelling returns
                    // without calling connectFinished.
                    if (!connected && attempt < maxAttempts) {
                        try {
                            serverUI.addMessage("Report Server does not(yet) respond, Automatic Retry");
                            int seconds = SECONDS_TO_WAIT;
                            // wait in half-second steps so a cancel is noticed quickly
                            for (int s = 0; s < 2 * seconds; s++) {
                                if (cancelled) {
                                    serverUI.addMessage("Retry cancelled");
                                    serverUI.showState(5);
                                    return;
                                }
                                Thread.sleep(500);
                                if (cancelled) {
                                    serverUI.addMessage("Retry cancelled");
                                    serverUI.showState(5);
                                    return;
                                }
                            }
                        } catch (InterruptedException ie) {
                            logger.error(ie);
                            // Restores the interrupt flag and skips the rest of the wait, so the
                            // next attempt starts at once.
                            Thread.currentThread().interrupt();
                        } catch (RuntimeException re) {
                            logger.error(re);
                        }
                    }
                }
            }

            connectFinished(connected);
        }
    }

    private void initializeReportServerManager() throws NotBoundException, MalformedURLException, RemoteException, NamingException {

        // With no initial context factory configured, the RMI URL built by connect is used.
        // Otherwise JNDI looks up "ReportServer" with a null environment, so only system
        // properties configure the context.
        if (System.getProperty("java.naming.factory.initial") == null) {//RMI protocol

            System.out.println("attempt to connect to " + strLookup);
            serverManager = (IReportServerMgr) Naming.lookup(strLookup);
        } else //JNDI
        {
            System.out.println("attempt to find ReportServer via JNDI");
            Hashtable env = null;
            InitialContext ctx = new InitialContext(env);
            Object remobj = ctx.lookup("ReportServer");
            serverManager = (IReportServerMgr) remobj;
        }
        System.out.println("serverManager="+serverManager);
        frameServer.setServerManager(serverManager);

        // The callback identifier is the current time in milliseconds as a string.
        String callBackObjectReportServerIdentifier = "" + System.currentTimeMillis();
        CallbackThread callbackThreadReportServer = new CallbackThread(callBackObjectReportServerIdentifier, frameServer);
        callbackThreadReportServer.start();
    }

    /**
     * Replaces the manager and passes it to the frame, but unlike a lookup it does not start a
     * callback thread.
     */
    public void setReportServerManager(IReportServerMgr aReportServerManager) {
        serverManager = aReportServerManager;
        frameServer.setServerManager(serverManager);
    }

    public IReportServerMgr getReportServerManager() throws RemoteException, NamingException, NotBoundException, MalformedURLException {
        if (serverManager == null) {
            initializeReportServerManager();
        }
        return serverManager;
    }

    private void initUI() throws Exception {
        /*Sets constant LaF to all UI components*/
        UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * Default folder settings are loaded first, and the install folder, when given, overrides
     * them.
     */
    private void initWorkingFolders(String installFolder) throws Exception {
        folders.initFolderSettings(); //init from Default folders

        if (installFolder != null) {
            folders.initFolderSettings(installFolder);//load from user optional settings
        }
    }

    private String getPropertyFileName() {
        return folders.getConfigFolder() + propertyFileName;
    }

    /**
     * Builds the usage text from the FrameReportServer_Res bundle, loaded once and cached in res.
     * The method always throws, which aborts startup.
     */
    private void showHelpUsage() {
        if (res == null) {
            res = ResourceBundle.getBundle("FrameReportServer_Res");
        }

        String usage = res.getString("msgHelp0") + ": java obvatia.reportserver.Main <" + res.getString("msgHelp1") + ">"
                + "\n-i or -Install." + res.getString("msgHelp2") + " -I /k:/abss/reportserver/lib -install " + res.getString("msgHelp3")
                + "\n-h or -Help -" + res.getString("msgHelp4");

        System.out.println(usage);
        throw new RuntimeException("FORCED QUIT OF APPLICATION");

    }

    public static MainUI getInstance() {
        return thisObj;
    }

    public String getLookupReportServer(Properties props) {
        String host = (props.getProperty("NSReportServerHost") == null) ? "localhost" : props.getProperty("NSReportServerHost");
        String strLookup = "rmi://" + host + ":" + props.getProperty("NSReportServerRMIPort", "2004") + "/ReportServerManager";
        props = null;
        return strLookup;
    }

    /**
     * Reads the file afresh instead of using the props field and returns "host:port", for example
     * "localhost:2004" when neither property is set. The stream is closed in finally, and I/O
     * errors propagate to the caller.
     */
    public String getReportServerName() throws Exception {
        Properties props = null;
        FileInputStream fis = null;
        String host = null;
        try {
            fis = new java.io.FileInputStream(getPropertyFileName());
            props = new Properties();
            props.load(fis);
            host = (props.getProperty("NSReportServerHost") == null) ? "localhost" : props.getProperty("NSReportServerHost");
            host = host + ":" + props.getProperty("NSReportServerRMIPort", "2004");
            return host;
        } finally {
            if (fis != null) {
                fis.close();
            }
            props = null;
        }
    }

    public static void main(String[] args) {
        // The same legacy sort switch as in Main, set before any UI is built.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        new MainUI(args);
    }
}
