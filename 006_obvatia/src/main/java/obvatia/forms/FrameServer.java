/*
 * Builds and drives the Swing main window of a server console, with three tabs for connected
 * users, a rolling log and plant processes, a status bar, and one button that starts, stops,
 * connects or cancels. One constructor takes a server manager directly (local console); the other
 * takes a console manager and leaves the server manager null until setServerManager supplies it
 * (remote console). Both run init, which records the static instance, builds the UI, packs and
 * centers. Updates arrive as single calls such as addUser or as whole snapshots through
 * processCallbackObjectsServerElements, which compares each snapshot with the previous one and
 * forwards the changes to the pages and the status bar. Closing the window may stop the server
 * first, and when the close goes ahead it ends the process with System.exit.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerConfig;
import obvatia.callback.server.CallbackObjectServerElements;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.callback.server.PlantProcessSrv;
import obvatia.callback.server.User;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.proxy.IServerUI;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSSystemUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

public class FrameServer extends JFrame implements IServerUI
{

    /**
     * Window titles and dialog captions use APP_NAME_EE instead of this name whenever
     * enterpriseMode is true.
     */
    private static String APP_NAME = "ABSSolute";
    private static String APP_NAME_EE = APP_NAME + " Enterprise Edition";

    /**
     * Holds the previous snapshot's values. At the start of the next
     * processCallbackObjectsServerElements call, only its enable-buttons flag is read back.
     */
    private transient ICallbackObjectServerElements currentServerState = new CallbackObjectServerElements();

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");

    /**
     * jbInit replaces these four entries with localized labels.
     */
    String buttonTitles[] = { "Start", "Closing", "Stop", "Initializing" };

    /**
     * jbInit replaces these with localized labels in a different order. After it runs, index 0
     * holds the stopped label and index 2 the started label, which the status bar's showStateStop
     * and showStateStart read.
     */
    String statusBarTitles[] = { "Started", "Closing", "Stopped",
            "Initializing" };

    /**
     * Set only by the remote constructor. The button action uses it to connect or cancel while
     * serverManager is still null.
     */
    private transient MainUI consoleManager;

    private static final String SP = " ";
    private String serverVersion;

    // 5 = not connected
    private int guiState = 5;
    /**
     * Refreshed from the server at each press of the start/stop button and in showServerState, and
     * flipped after a start or stop request.
     */
    private boolean isStarted = false;
    /**
     * Credentials stored by setUserNamePassword and handed to DlgAdminTool by the users page.
     */
    private String dbUser;
    private String dbPassword;

    private JPanel contentPane;
    private ABSServerStatusBar statusBar;
    private JPanel centerPane = new JPanel();
    private JPanel southPane = new JPanel();
    private JPanel rightPane = new JPanel();
    private JButton btnStopStart = new JButton("");
    private JTabbedPane jTabbedPane1 = new JTabbedPane();
    /**
     * Field initializers run in textual order before the constructor body. The page constructors
     * read res through the outer instance, so res must stay declared above these fields, or the
     * pages would see it as null.
     */
    private FrameServer.ServerPage1Users userPage = new FrameServer.ServerPage1Users();
    private FrameServer.ServerPage2ViewLog viewLogPage = new FrameServer.ServerPage2ViewLog();
    private ServerPage3Processes processesPage = new ServerPage3Processes();

    /**
     * Static, so the flag set by the most recently constructed frame is the one every caller of
     * isRemoteServer() sees.
     */
    private static boolean isRemoteServer = false;

    private boolean enterpriseMode;

    /**
     * Null for a remote console until setServerManager is called. Most methods that use it check
     * for null first and return early.
     */
    private transient IServerMgr serverManager;

    private boolean autoStart = true;

    /**
     * Set by init, so getInstance returns this frame even when jbInit fails. Cleared just before
     * the process exits.
     */
    private static FrameServer frameServer;

    /**
     * enterpriseMode and the server manager are set before init because jbInit builds the title
     * from enterpriseMode and calls showServerState only when serverManager is non-null.
     */
    public FrameServer(IServerMgr serverManager, String serverVersion)
    {
        FrameServer.isRemoteServer = false;
        this.serverManager = serverManager;

        this.enterpriseMode = false;
        this.refreshEnterpriseMode();
        userPage.setServerManager(serverManager);
        processesPage.setServerManager(serverManager);
        init(serverVersion);
    }

    public void refreshEnterpriseMode()
    {
        try
        {
            // If the config lookup throws, enterpriseMode keeps its previous value, which is false
            // when called from the local constructor.
            enterpriseMode = ServerConfig.isEnterpriseModuleEnabled();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithDialog(e, "An exception has occurred: " + e.getMessage());
        }
    }

    /**
     * Because serverManager is still null here, jbInit skips showServerState. enterpriseMode stays
     * false until a snapshot sets it.
     */
    public FrameServer(MainUI consoleManager, String serverVersion)
    {
        FrameServer.isRemoteServer = true;
        this.consoleManager = consoleManager;

        userPage.setServerManager(null);

        processesPage.setServerManager(null);
        init(serverVersion);
    }

    private void init(String serverVersion)
    {

        frameServer = this;
        this.serverVersion = serverVersion;
        // Lets processWindowEvent receive window events even with no listener registered. Closing
        // is handled there instead of by the default close operation.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            // pack must run before centerFrame, because centerFrame reads getSize, which is zero
            // until the frame has been packed.
            jbInit();
            pack();
            centerFrame();
            repaint();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithDialog(e, "An exception has occurred: " + e.getMessage());
        }
    }

    /**
     * Affects only the buttons inside the users and processes pages. The start/stop button is
     * driven separately by showState.
     */
    public void enableButtons(boolean enable)
    {
        userPage.enableButtons(enable);
        processesPage.enableButtons(enable);
    }

    public void setServerManager(IServerMgr serverManager)
    {
        this.serverManager = serverManager;
        userPage.setServerManager(serverManager);
        processesPage.setServerManager(serverManager);
    }

    public IServerMgr getServerManager()
    {
        return this.serverManager;
    }

    public void setCallbackThreadFrameServer(CallbackThreadFrameServer mainCallbackThreadFrameServer)
    {
        processesPage.setCallbackThreadFrameServer(mainCallbackThreadFrameServer);
    }

    /**
     * Unlike calling showState alone, this stores every state code, including STATE_STARTED and
     * STATE_STOPPED.
     */
    public void setGuiState(int guiState)
    {
        this.guiState = guiState;
        showState(guiState);
    }

    public static FrameServer getInstance()
    {
        return frameServer;
    }

    public void setUserNamePassword(String dbUser, String dbPassword)
    {
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    /**
     * guiState codes are IServerMgr.STATE_STARTED and STATE_STOPPED, plus 4 for connecting, 5 for
     * not connected and 6. For started and stopped, only the display changes here and guiState is
     * left as it was. Codes 4, 5 and 6 are stored; 6 changes nothing on screen, and any other
     * value is ignored.
     */
    public void showState(int state)
    {
        switch (state)
        {
            case IServerMgr.STATE_STARTED: // started
                showStartedState();
                break;
            case IServerMgr.STATE_STOPPED: // stopped
                showStoppedState();
                break;
            case 4: // connecting
                guiState = state;
                showStateConnecting();
                break;
            case 5: // not connected
                guiState = state;
                showStateNotConnected();
                break;
            case 6:
                guiState = state;
                break;

            default:
                break;
        }
    }

    public void beginWaitCursor()
    {
        try
        {
            // The helper can throw InterruptedException and InvocationTargetException. The
            // interrupt flag is restored so callers further up can still see the interruption.
            ABSSystemUtils.executeOnEventDispatchThread(() ->  setCursor(new Cursor(Cursor.WAIT_CURSOR)));
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ite)
        {
            ExceptionHandlerServer.handleWithDialog(ite, "An exception has occurred: " + ite.getMessage());
        }
    }

    public void endWaitCursor()
    {
        try
        {
            ABSSystemUtils.executeOnEventDispatchThread(() ->  setCursor(new Cursor(Cursor.DEFAULT_CURSOR)));
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ite)
        {
            ExceptionHandlerServer.handleWithDialog(ite, "An exception has occurred: " + ite.getMessage());
        }
    }

    /**
     * statusBar is created in jbInit, so these four delegations work only after init has built the
     * UI.
     */
    public void setConnectionsSingleOpened(long openedConnections)
    {
        statusBar.setConnectionsSingleOpened(openedConnections);
    }

    public void setConnectionsFullOpened(long openedConnections)
    {
        statusBar.setConnectionsFullOpened(openedConnections);
    }

    public void setMaxConnectionsSingle(long maxConnections)
    {
        statusBar.setMaxConnectionsSingle(maxConnections);
    }

    public void setMaxConnectionsFull(long maxConnections)
    {
        statusBar.setMaxConnectionsFull(maxConnections);
    }

    public void addUser(String userName, long sessionID, boolean isSingleTask, String stationName)
    {
        userPage.addUser(userName, sessionID, isSingleTask, stationName);
    }

    public void updateUser(long sessionID, String stationName)
    {
        userPage.updateUser(sessionID, stationName);
    }

    public void removeUser(long sessionID)
    {
        userPage.removeUser(sessionID);
    }

    public void addPlantProcess(long executionId, String plant, String plantProcessDescription,
            Timestamp startTimestamp, Timestamp endTimestamp, int status)
    {
        processesPage.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp,
                status);
    }

    public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status)
    {
        processesPage.updatePlantProcess(executionId, endTimestamp, status);
    }

    public void removePlantProcess(long executionId)
    {
        processesPage.removePlantProcess(executionId);
    }

    /**
     * Queued with invokeLater, so any thread can call this and return at once. Each message also
     * refreshes the status bar date, which may query the server for its date.
     */
    public void addMessage(final String msg)
    {
        Runnable runnable =  () -> {

                viewLogPage.addMessage(msg);
                statusBar.setDateFormatted();

        };
        SwingUtilities.invokeLater(runnable);
    }

    public void processCallbackObjectsServerElements(
            ICallbackObjectServerElements newServerState)
    {

        // The order of steps matters. Counters, state, title and button enabling are applied
        // first. On stopped or not connected, the tables are then cleared before this snapshot's
        // user and process changes are applied, so a snapshot that both reports stopped and adds a
        // user still ends with that user listed. The snapshot is stored last.
        this.setServerVersion(newServerState.getServerVersion());

        setConnectionsSingleOpened(newServerState.getConnectionsSingleOpened());
        setConnectionsFullOpened(newServerState.getConnectionsFullOpened());
        setMaxConnectionsSingle(newServerState.getMaxConnectionsSingle());
        setMaxConnectionsFull(newServerState.getMaxConnectionsFull());
        this.enterpriseMode = newServerState.isEnterpriseMode();
        //-----------------------------------------------------------------
        int currentState = guiState;
        // Read from the previous snapshot before the final step of this method overwrites it.
        boolean currentEnabledButtons = this.currentServerState.getEnableButtons();
        //-----------------------------------------------------------------
        if (newServerState.getGuiState() != currentState)
        {
            // Redraws only when the state code actually changes. guiState is written here because
            // showState does not store the started and stopped codes.
            this.guiState = newServerState.getGuiState();
            showState(newServerState.getGuiState());
        }
        //-----------------------------------------------------------------
        this.setTitle(newServerState.getHostName(), newServerState.getPortNumber(),
                newServerState.getDbSID(), newServerState.getUser(), newServerState.getRestPortNumber());
        //-----------------------------------------------------------------
        if (newServerState.getEnableButtons() != currentEnabledButtons)
        {
            // A change in the flag only triggers this step; whether the buttons end up enabled
            // depends on the new state alone. For example, if the flag flips while the state is
            // STATE_STOPPED, the page buttons are disabled.
            boolean isApplicationServerStarted = newServerState.getGuiState() == IServerMgr.STATE_STARTED;
            this.enableButtons(isApplicationServerStarted);
        }
        //-----------------------------------------------------------------
        // stopped or not connected
        if (newServerState.getGuiState() == IServerMgr.STATE_STOPPED
                || newServerState.getGuiState() == 5)
        {
            // Each user is removed by session ID, so every removal fires its own table refresh.
            ArrayList currentUsers = userPage.getUsers();
            if (currentUsers != null)
            {
                // iterate over a copy: removeUser modifies the underlying list
                for (Iterator it = new ArrayList(currentUsers).iterator(); it.hasNext();)
                {
                    UserUI user = (UserUI)it.next();
                    //remove a user
                    this.removeUser(user.getSessionID());
                }
            }

            // RemoveAllProcesses
            processesPage.removeAllProcesses();

        }
        //-----------------------------------------------------------------
        ArrayList updatedUsers = newServerState.getUsers();
        // Each entry is tested as added, then updated, then removed, so only the first flag that
        // is set takes effect. An entry with no flag set is ignored.
        if (updatedUsers != null)
        {
            for (Iterator it = updatedUsers.iterator(); it.hasNext();)
            {
                User user = (User)it.next();
                if (user.isAdded())
                {
                    this.addUser(
                            user.getUserUI().getName(),
                            user.getUserUI().getSessionID(),
                            user.getUserUI().isSingleTaskUser(),
                            user.getUserUI().getWorkstation());
                }
                else if (user.isUpdated())
                {
                    this.updateUser(user.getUserUI().getSessionID(),
                            user.getUserUI().getWorkstation());
                }
                else if (user.isRemoved())
                {
                    this.removeUser(user.getUserUI().getSessionID());
                }
            }
        }
        //-----------------------------------------------------------------
        ArrayList updatedLogEntries = newServerState.getLogs();
        // Each line is queued separately through addMessage, so the lines appear in list order.
        if (updatedLogEntries != null)
        {
            for (Iterator it = updatedLogEntries.iterator(); it.hasNext();)
            {
                String logEntry = (String)it.next();
                this.addMessage(logEntry);
            }
        }
        //-----------------------------------------------------------------
        ArrayList<PlantProcessSrv> updatedProcesses = newServerState.getProcesses();
        // Flags are checked in the same order as for users: added, then updated, then removed.
        if (updatedProcesses != null)
        {
            for (Iterator<PlantProcessSrv> it = updatedProcesses.iterator(); it.hasNext();)
            {
                PlantProcessSrv pps = it.next();
                PlantProcessUI pp = pps.getPlantProcessUI();
                if (pps.isAdded())
                {
                    //a process has been added
                    this.addPlantProcess(pp.getExecutionId(),
                            pp.getPlant(), pp.getPlantProcessDescription(), pp
                                    .getStartTimestamp(), pp
                                    .getEndTimestamp(), pp.getStatus());
                }
                else if (pps.isUpdated())
                {
                    this.updatePlantProcess(pp.getExecutionId(), pp
                            .getEndTimestamp(), pp.getStatus());
                }
                else if (pps.isRemoved())
                {
                    this.removePlantProcess(pp.getExecutionId());
                }
            }
        }
        //-----------------------------------------------------------------
        //update current server state
        this.currentServerState.setGuiState(newServerState.getGuiState());
        // Port numbers, counters and the lists are not copied into the stored snapshot; only the
        // fields set here are.
        this.currentServerState.setHostName(newServerState.getHostName());
        this.currentServerState.setDbSID(newServerState.getDbSID());
        this.currentServerState.setUser(newServerState.getUser());
        this.currentServerState.setEnableButtons(newServerState
                .getEnableButtons());
        //-----------------------------------------------------------------
    }

    /**
     * Refreshes only the date label, which may ask the server for its date.
     */
    public void updateUI()
    {
        //only UI update (the date in the status bar)
        statusBar.setDateFormatted();
    }
    private void btnAction_actionServer()
    {
        // No server manager means a remote console that is not attached yet. The button cancels
        // while connecting (4), connects while not connected (5), and does nothing in any other
        // state.
        if (serverManager == null)
        {

            if (guiState == 4)
                consoleManager.cancel();
            else
                if (guiState == 5)
                    consoleManager.connect();
            return;
        }

        try
        {
            // The state is read from the server each time rather than taken from the cached field.
            this.isStarted = (this.serverManager.getServerState() == IServerMgr.STATE_STARTED);
            if (isStarted)
            {
                // Stop
                if (confirmCloseServer())
                    serverManager.stopServer();

            }
            else
            {
                // Start
                serverManager.startServer();
            }
            isStarted = !isStarted;
        }
        catch (Exception ex)
        {
            // If startServer or stopServer throws, the flip below has not happened yet, so
            // isStarted still holds the state read at the start. A true value therefore means that
            // stopping failed, and the message names the stop action.
            ExceptionHandlerServer.handleWithDialog(ex, res.getString("msgError1") + SP + (isStarted ? res.getString("msgStop") :  res.getString("msgStart"))
                                                                  + SP + res.getString("msgError2") + "!");
        }
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public boolean isAutoStart()
    {
        return autoStart;
    }

    public void setServerVersion(String serverVersion)
    {
        // In debug working mode, " - DEBUG" is appended to whatever version string is passed in.
        String dbg = ExceptionHandlerBase.isDebugWorkingMode() ? " - DEBUG" : "";
        this.serverVersion = serverVersion + dbg;
    }

    private void setTitle()
    {
        try
        {
            // A null host name produces the short title, without connection details.
            setTitle(null, -1, null, null, -1);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    @Override
    public void setTitle(String hostName, int portNumber, String dbSID, String dbUser, int restPortNumber)
    {
        // Format is app name, localized label, "-", version. With a host, ":host:port:sid:user" is
        // appended, and ":REST:port" only when the REST port is above 0. For example, host h, port
        // 1099, SID S, user u and REST port 0 give "...:h:1099:S:u".
        String appName = this.enterpriseMode ? APP_NAME_EE : APP_NAME;
        String title = appName + SP + res.getString("titleServerVersion") + SP + "-" + SP + serverVersion;
        if (hostName != null)
        {
            title += ":" + hostName + ":" + portNumber + ":" + dbSID + ":" + dbUser;
            title += (restPortNumber > 0) ?  ":REST:" + restPortNumber : "";
        }

        super.setTitle(title);
    }

    /**
     * @return true if the console is remote
     */
    public static boolean isRemoteServer()
    {
        return isRemoteServer;
    }

    /**
     * Returns true without asking unless the server reports STATE_STARTED. It first asks about
     * in-progress processes, skipping that question if the lookup failed, and returns false on No.
     * It then asks about connected users, and that answer decides the result. An exception from
     * hasConnectedUsers reaches the caller. showConfirmDialog returns 0 for Yes.
     */
    private boolean confirmCloseServer()
    {
        boolean closeServer = true;
        int showState = this.serverManager.getServerState();

        if (showState == IServerMgr.STATE_STARTED)
        {
            boolean hasInProgressProcesses = false;
            boolean hasErrors = false;
            try
            {
                hasInProgressProcesses = this.serverManager.hasInProgressProcesses();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgFailedRetrieveProces"));
                hasErrors = true;
            }
            if (hasInProgressProcesses && (!hasErrors))
            {
                String appName = this.enterpriseMode ? APP_NAME_EE : APP_NAME;
                closeServer = (0 == JOptionPane.showConfirmDialog(this, res.getString("msgAskCloseServer2"),
                        appName, JOptionPane.YES_NO_OPTION));
                if (!closeServer) return false;
            }

            boolean hasConnectedUsers = this.serverManager.hasConnectedUsers();
            if (hasConnectedUsers)
            {
                String appName = this.enterpriseMode ? APP_NAME_EE : APP_NAME;
                closeServer = (0 == JOptionPane.showConfirmDialog(this, res.getString("msgAskCloseServer1") + "\n" + res.getString("msgAskCloseServer12"),
                        appName, JOptionPane.YES_NO_OPTION));

            }
        }
        return closeServer;
    }

    /**
     * Returns false to keep the window open. Both branches set closeConsole to true, so any path
     * that reaches the stop step ends in System.exit after the server is stopped when requested.
     */
    private boolean closeConsoleAndServer()
    {
        boolean closeServer = false;
        boolean closeConsole = false;
        if (isRemoteServer)
        {
            //a remote server
            closeConsole = true;
            //    if alive check if we must stop the server too


            if ((guiState != 4) && (guiState != 5))
            {
                // If getServerState throws, the value stays -1 and is treated as not started, so
                // the console closes without asking about the server.
                int serverState = -1;
                try
                {
                    serverState = this.serverManager.getServerState();
                }
                catch (Exception e)
                {
                }
                if (serverState == IServerMgr.STATE_STARTED)
                {
                    // Button positions map to the return values YES, NO and CANCEL (0, 1, 2), with
                    // No as the default. Dismissing the dialog returns CLOSED_OPTION, which
                    // matches no case, so closeServer stays false and the console still closes.
                    Object[] options =
                        { res.getString("btnYes"),
                          res.getString("btnNo"),
                          res.getString("btnCancel") };
                    String appName = this.enterpriseMode ? APP_NAME_EE : APP_NAME;
                    switch (JOptionPane.showOptionDialog(this,
                                                         res.getString("msgAskCloseAlsoServer"),
                                                         appName,
                                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                                         JOptionPane.QUESTION_MESSAGE,
                                                         null,
                                                         options,
                                                         options[1]))
                    {
                        case JOptionPane.YES_OPTION:
                            // Yes still goes through the started-server confirmations. If the user
                            // declines there, the server keeps running but the console still
                            // exits.
                            closeServer = confirmCloseServer();
                            break;
                        case JOptionPane.NO_OPTION:
                            closeServer = false;
                            break;
                        case JOptionPane.CANCEL_OPTION:
                            return false;
                    }

                }
                else
                    closeServer = false;
            }
        }
        else
        {
            //local server: by default stop server
            closeConsole = true;
            // A local console always tries to stop its server when closing. Declining any
            // confirmation keeps the window open.
            closeServer = confirmCloseServer();
            if (!closeServer) return false;
        }
        if (closeServer) serverManager.stopServer();
        if (closeConsole)
        {
            // References are dropped before exiting. System.exit does not return, so on this path
            // neither the return below nor super.processWindowEvent runs.
            frameServer = null;
            this.serverManager = null;
            userPage = null;
            viewLogPage = null;
            processesPage = null;
            ABSSystemUtils.tryToRunGc();
            System.exit(0);
        }

        return true;
    }

    protected void processWindowEvent(WindowEvent e)
    {

        // Every event other than a close request is passed straight to the default handling.
        if (e.getID() != WindowEvent.WINDOW_CLOSING)
        {
            super.processWindowEvent(e);
            return;
        }

        // Ask the user is sure
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            boolean keyCheck = true;
            try
            {
                // If the config lookup fails, keycheck is treated as true, so the confirmation is
                // shown.
                keyCheck = ServerConfig.isKeycheck();
            }
            catch (Exception ex)
            {
                //default: true
                keyCheck = true;
            }

            // The "are you sure" prompt appears only for a local console outside debug mode with
            // keycheck on. Remote consoles go straight to the dialogs in closeConsoleAndServer.
            if (!ExceptionHandlerBase.isDebugWorkingMode() && !isRemoteServer && keyCheck)
            {
                int op = JOptionPane.showConfirmDialog(this,
                        res.getString("msgAre_you_sure_to_close"),
                        res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) return;
            }
        }

        //---------------------------------------------------------------------------------------------------
        if (!closeConsoleAndServer()) return;
        super.processWindowEvent(e);
    }

    /**
     * Runs once the pages already exist, so the contentPane assignment below replaces the value
     * the users page set while it was being built. The status bar is created here, and its first
     * date lookup sees a null serverManager in a remote console.
     */
    private void jbInit()
    {
        setTitle();
        //------------------------
        buttonTitles[0] = res.getString("lblStart");
        buttonTitles[1] = res.getString("lblClosing");
        buttonTitles[2] = res.getString("lblStop");
        buttonTitles[3] = res.getString("lblInitializing");
        //------------------------
        statusBarTitles[0] = res.getString("lblStopped");
        statusBarTitles[1] = res.getString("lblClosing");
        statusBarTitles[2] = res.getString("lblStarted");
        statusBarTitles[3] = res.getString("lblInitializing");
        //------------------------
        Image image = ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png");
        setIconImage(image);

        contentPane = (JPanel)this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        centerPane.setLayout(new BorderLayout());
        centerPane.add(jTabbedPane1, BorderLayout.CENTER);

        southPane.setLayout(new BorderLayout());
        rightPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        btnStopStart.addActionListener(e ->  btnAction_actionServer());

        rightPane.add(btnStopStart);

        statusBar = new ABSServerStatusBar();
        southPane.add(statusBar, BorderLayout.CENTER);
        southPane.add(rightPane, BorderLayout.EAST);
        jTabbedPane1.addTab(userPage.getPageName(), userPage);
        jTabbedPane1.addTab(viewLogPage.getPageName(), viewLogPage);
        jTabbedPane1.addTab(processesPage.getPageName(), processesPage);
        contentPane.add(centerPane, BorderLayout.CENTER);
        contentPane.add(southPane, BorderLayout.SOUTH);
        // Page buttons start disabled. They are enabled later by showServerState or by a snapshot
        // that reports the started state.
        enableButtons(false);

        // True only for the local constructor, which sets the manager before calling init.
        if (serverManager != null)
        {
            showServerState();
        }

    }

    public void showServerState()
    {
        if (serverManager == null)
            return;
        // For a remote console with a manager, it reads the server state, shows it, and enables
        // the page buttons only when the server has started. For a local console, it only marks
        // isStarted and leaves the display unchanged.
        if (isRemoteServer)
        {
            this.isStarted = (this.serverManager.getServerState() == IServerMgr.STATE_STARTED);
            showState(this.serverManager.getServerState());
            enableButtons(isStarted);
        }
        else
        {
            isStarted = true;
        }
    }

    public void showStartedState()
    {
        statusBar.showStateStart();
        // The Stop, Cancel and Connect captions are literals, while the Start caption comes from
        // the resource bundle.
        btnStopStart.setText("Stop");
    }

    public void showStoppedState()
    {
        statusBar.showStateStop();
        btnStopStart.setText(res.getString("btnStart"));
    }

    public void showStateConnecting()
    {
        statusBar.showStateConnecting();
        btnStopStart.setText("Cancel");
    }

    public void showStateNotConnected()
    {
        statusBar.showStateNotConnected();
        btnStopStart.setText("Connect");
    }

    /**
     * Centers the frame on the screen.
     */
    private void centerFrame()
    {
        // The size is clamped to the screen first, so the computed position is never negative. For
        // example, a 1920x1080 screen and an 800x600 frame give the location (560, 240).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height)
        {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width)
        {
            frameSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    /**
     * Rows are UserUI objects in the order they arrived. The mutators are synchronized with each
     * other, and each one redraws the whole table with fireTableDataChanged.
     */
    class ABServerUsersTableModel extends AbstractTableModel
    {
        private String columns[] =
        { "Session", "User", "Type", "Station" };

        private ArrayList<UserUI> arrayValues = new ArrayList<UserUI>(10);

        public ABServerUsersTableModel()
        {
            // The literal headers are overwritten with resources titleColumn0 through
            // titleColumn3, so the loop bound must match the four columns.
            for (int i = 0; i < 4; i++)
                columns[i] =  res.getString("titleColumn" + i);
        }

        public synchronized void addUser(String userName, long sessionID, boolean isSingleTask,
                String stationName)
        {
            // There is no duplicate check: adding the same session ID twice gives two rows, and
            // updateUser and removeUser act only on the first match.
            arrayValues.add(new UserUI(userName, sessionID, isSingleTask, stationName));
            fireTableDataChanged();
        }

        public synchronized void updateUser(long sessionID, String stationName)
        {
            for (int i = 0; i < arrayValues.size(); i++)
            {
                UserUI user = arrayValues.get(i);
                if (user.getSessionID() == sessionID)
                {
                    user.setWorkstation(stationName);
                    fireTableDataChanged();
                    break;
                }
            }
        }

        public synchronized void removeUser(long sessionID)
        {
            for (int i = 0; i < arrayValues.size(); i++)
            {
                if (arrayValues.get(i).getSessionID() == sessionID)
                {
                    // Only the first row with this session ID is removed. The table still
                    // refreshes when no row matches.
                    arrayValues.remove(i);
                    break;
                }
            }
            fireTableDataChanged();
        }
        /**
         * Se non ci sono righe ritorna count = 0
         */
        public int getRowCount()
        {
            return arrayValues.size();
        }

        public int getColumnCount()
        {
            return columns.length;
        }

        public String getColumnName(int columnIndex)
        {
            return columns[columnIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // With no rows, this returns null for any cell instead of indexing the list.
            if (arrayValues.isEmpty())
            {
                return null;
            }

            UserUI user = arrayValues.get(rowIndex);
            switch (columnIndex)
            {
            case 0:
                {
                    // The long is autoboxed to a Long, which btnDisconnect_actionPerformed casts
                    // back.
                    return user.getSessionID();
                }
            case 1:
                {
                    return user.getName();
                }
            case 2:
                {
                    // Shows the localized single-task or full-task label in place of the boolean.
                    return user.isSingleTaskUser() ? res.getString("msgSingleTask") : res.getString("msgFullTask");
                }
            case 3:
                {
                    return user.getWorkstation();
                }
            default:
                break;
            }
            return null;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

    }

    class ServerPage2ViewLog extends JScrollPane
    {
        private JTextArea jTextArea;
        /**
         * The line cap applied after each insert in addMessage.
         */
        private int MAXLINES = 30;
        private Color alternateColor = new Color(255, 255, 239);

        public ServerPage2ViewLog()
        {
            // The text area passed to super becomes the viewport view, which is why the next line
            // can read it back as component 0 of the viewport.
            super(new JTextArea(10, 60));

            jTextArea = (JTextArea)super.getViewport().getComponent(0);

            jTextArea.setBackground(alternateColor);
            jTextArea.setEditable(false);
            super.setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);

            super.getViewport().setPreferredSize(new Dimension(500, 300));
        }

        public String getPageName()
        {
            return res.getString("titleViewLog");
        }

        public synchronized void addMessage(final String msg)
        {

            try
            {
                // The height is read on the calling thread before the switch to the event thread,
                // and is used as the y position to scroll to.
                final int height = super.getHeight();
                ABSSystemUtils.executeOnEventDispatchThread(() -> {
                    try
                    {
                        Document doc = jTextArea.getDocument();
                        doc.insertString(doc.getLength(), ABSDateUtils.getDateTime() + SP + msg + "\n", null);

                        // Every message ends with a newline, so getLineCount also counts an empty
                        // last line. Lines are removed from the top until fewer than 30 remain,
                        // which leaves at most 28 messages visible.
                        while (jTextArea.getLineCount() >= MAXLINES)
                        {
                            int begin = jTextArea.getLineStartOffset(0);
                            int end = jTextArea.getLineEndOffset(0);
                            jTextArea.replaceRange(null, begin, end);
                        }

                        // Scrolls to a one-pixel rectangle near the bottom of a region as tall as
                        // the scroll pane, keeping the newest lines in view.
                        jTextArea.scrollRectToVisible(new Rectangle(0, height - 2, 1, 1));
                    }
                    catch (Exception e)
                    {
                        ExceptionHandlerServer.handleWithDialog(e, "An exception has occurred: " + e.getMessage());
                    }
                });
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException ite)
            {
                ExceptionHandlerServer.handleWithDialog(ite, "An exception has occurred: " + ite.getMessage());
            }
        }

    }

    class ServerPage1Users extends JPanel
    {

        private JABSServerTable gridUsers;
        private ABServerUsersTableModel tableModelServer;

        /**
         * Column index holding the boxed session ID that the disconnect action reads.
         */
        private static final int sessionColumnIndex = 0;

        private JButton btnRefresh = new JButton(res.getString("btnRefresh"));
        private JButton btnDisconnect = new JButton(res.getString("btnDisconnect"));
        private JButton btnAdminTool = new JButton(res.getString("btnAdminTool"));
        private transient IServerMgr serverManager;

        public ServerPage1Users()
        {
            try
            {
                jbInit();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithDialog(e, "An exception has occurred: " + e.getMessage());
            }
        }

        /**
         * Returns the model's own list, not a copy. A caller that removes users while iterating
         * must copy it first, as processCallbackObjectsServerElements does.
         */
        public ArrayList getUsers()
        {
            return this.tableModelServer.arrayValues;
        }

        public String getPageName()
        {
            return res.getString("titleUsers");
        }

        public void addUser(String userName, long sessionID, boolean isSingleTask, String stationName)
        {
            tableModelServer.addUser(userName, sessionID, isSingleTask, stationName);
        }

        public void updateUser(long sessionID, String stationName)
        {
            tableModelServer.updateUser(sessionID, stationName);
        }

        public void removeUser(long sessionID)
        {
            tableModelServer.removeUser(sessionID);
        }

        public void setServerManager(IServerMgr serverMgr)
        {
            this.serverManager = serverMgr;
        }

        public void btnRefresh_actionPerformed()
        {
            if (serverManager == null)
                return;

            try
            {
                serverManager.refresh();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithDialog(e, res.getString("msgRefreshFailed2"));
            }
        }

        public void btnDisconnect_actionPerformed()
        {
            if (serverManager == null)
                return;

            try
            {
                // With no row selected, getSelectedRow returns -1 and the lookup throws. That
                // exception is caught below and reported in a dialog. JABSServerTable normally
                // keeps this button disabled while nothing is selected.
                long sessionID = ((Long)gridUsers.getValueAt(gridUsers.getSelectedRow(), sessionColumnIndex)).longValue();
                serverManager.disconnect(sessionID);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithDialog(e, res.getString("msgRefreshFailed2"));
            }

        }

        public void btnDisconnect_enable(boolean enable)
        {
            btnDisconnect.setEnabled(enable);
        }

        public void btnAdminTool_actionPerformed()
        {
            try
            {
                // Opens the admin tool with the outer frame as parent and the database credentials
                // stored by setUserNamePassword.
                new DlgAdminTool(frameServer, dbUser, dbPassword);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithDialog(e, res.getString("msgFailConnect"));
            }
        }

        private void jbInit()
        {
            // contentPane is the enclosing frame's field. It points at this page only until the
            // frame's own jbInit, which runs later in init, reassigns it.
            contentPane = this;
            //center
            JScrollPane centerScrollPane = new JScrollPane(new JABSServerTable(new ABServerUsersTableModel()));
            centerScrollPane.getViewport().setBackground(Color.white);

            gridUsers = (JABSServerTable)centerScrollPane.getViewport().getComponent(0);
            tableModelServer = (ABServerUsersTableModel)gridUsers.getModel();
            gridUsers.setBackground(Color.white);
            gridUsers.setBorder(BorderFactory.createEtchedBorder());
            gridUsers.setGridColor(Color.black);
            gridUsers.setPreferredScrollableViewportSize(new java.awt.Dimension(250, 70));
            centerScrollPane.setViewportView(gridUsers);

            //east
            JPanel eastPane = new JPanel();
            eastPane.setLayout(new FlowLayout());

            JPanel topPane = new JPanel();
            topPane.setLayout(new BoxLayout(topPane, BoxLayout.Y_AXIS));

            btnRefresh.addActionListener(e ->  btnRefresh_actionPerformed());
            btnDisconnect.addActionListener(e ->  btnDisconnect_actionPerformed());
            btnAdminTool.addActionListener(e ->  btnAdminTool_actionPerformed());
            // Gives all three buttons the disconnect button's maximum size, so the vertical
            // BoxLayout renders them the same width.
            btnRefresh.setMaximumSize(btnDisconnect.getMaximumSize());
            btnAdminTool.setMaximumSize(btnDisconnect.getMaximumSize());

            topPane.add(btnRefresh);
            topPane.add(Box.createVerticalStrut(5));
            topPane.add(btnDisconnect);
            topPane.add(Box.createVerticalStrut(5));
            topPane.add(btnAdminTool);
            // Stays disabled until a row is selected.
            btnDisconnect.setEnabled(false);
            eastPane.add(topPane, 0);

            //assemble
            contentPane.setLayout(new BorderLayout());
            contentPane.add(centerScrollPane, BorderLayout.CENTER);
            contentPane.add(eastPane, BorderLayout.EAST);

            TableColumnModel cm = gridUsers.getTableHeader()
                    .getColumnModel();
            // Only the session and type columns get width bounds; the user and station columns
            // share the rest.
            cm.getColumn(0).setMinWidth(10);
            cm.getColumn(0).setMaxWidth(100);
            cm.getColumn(0).setPreferredWidth(55);
            cm.getColumn(2).setMinWidth(10);
            cm.getColumn(2).setMaxWidth(120);
            cm.getColumn(2).setPreferredWidth(90);

        }

        public void enableButtons(boolean enable)
        {
            // Affects only the refresh button. Disconnect follows the row selection, and the admin
            // tool button is never disabled here.
            if (btnRefresh != null)
                btnRefresh.setEnabled(enable);
        }

    }

    class JABSServerTable extends JTable
    {

        public JABSServerTable(TableModel tm)
        {
            super(tm);
        }

        /**
         * Climbs three parents (viewport, scroll pane, users page) to reach the page. Before the
         * table is placed in that hierarchy, the lookup fails and the exception is swallowed.
         * Disconnect is enabled only when rows exist and one is selected.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            super.valueChanged(e);

            try
            {

                ServerPage1Users usersPage1 = (ServerPage1Users)this.getParent()
                        .getParent().getParent();
                boolean enable = (getRowCount() == 0) ? false
                        : (getSelectedRow() >= 0);
                usersPage1.btnDisconnect_enable(enable);

            }
            catch (Exception e1)
            {
                //do nothing
            }
        }

    }

    /**
     * Lays out one row of five cells in a GridBagLayout: server state, single-task connections,
     * full-task connections, server date, and logo.
     */
    class ABSServerStatusBar extends JPanel
    {
        JLabel lblStarted = new JLabel("", SwingConstants.CENTER);
        JLabel connectionsSingleOpened = new JLabel();
        JLabel connectionsFullOpened = new JLabel();
        JLabel date = new JLabel("", SwingConstants.CENTER);
        JLabel absLogo = new JLabel();

        String strStatus = "";

        long maxConnectionsSingle = 0;
        long maxConnectionsFull = 0;
        long connectionsOpen = 0;
        long connectionsSingleOpen = 0;
        long connectionsFullOpen = 0;

        /**
         * Preferred height shared by every cell in the bar.
         */
        private static final int HEIGHT = 21;
        private static final String leadingSpace = SP + SP;

        public ABSServerStatusBar()
        {
            try
            {
                jbInit();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithDialog(e, "An exception has occurred: " + e.getMessage());
            }
        }

        public void showStateConnecting()
        {
            lblStarted.setBackground(Color.yellow);
            strStatus = "Connecting";
            lblStarted.setText(strStatus);
        }

        public void showStateNotConnected()
        {
            lblStarted.setBackground(Color.gray);
            strStatus = "Not connected";
            lblStarted.setText(strStatus);
        }

        public void showStateStop()
        {
            lblStarted.setBackground(Color.gray);
            lblStarted.invalidate();
            // Index 0 holds the localized stopped label once the outer jbInit has run.
            strStatus = statusBarTitles[0];
            lblStarted.setText(strStatus);
        }

        public void showStateStart()
        {
            lblStarted.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
            lblStarted.setForeground(Color.WHITE);
            lblStarted.invalidate();
            strStatus = statusBarTitles[2];
            lblStarted.setText(strStatus);
        }

        /**
         * setConnectionsOpen receives whichever count was set most recently, not a total. For
         * example, single 3 followed by full 5 leaves connectionsOpen at 5.
         */
        public void setConnectionsSingleOpened(long openedConnections)
        {
            this.connectionsSingleOpen = openedConnections;
            setConnectionsOpen(openedConnections);
            setText(connectionsSingleOpened,
                    getConnectionsMessage(connectionsSingleOpen, maxConnectionsSingle, false));
        }

        public void setConnectionsFullOpened(long openedConnections)
        {
            this.connectionsFullOpen = openedConnections;
            setConnectionsOpen(openedConnections);
            setText(connectionsFullOpened, getConnectionsMessage(connectionsFullOpen, maxConnectionsFull, true));
        }

        /**
         * The label is rebuilt with the current open count, so setting the open count and the
         * maximum in either order gives the same text.
         */
        public void setMaxConnectionsSingle(long maxConnectionsSingle)
        {
            this.maxConnectionsSingle = maxConnectionsSingle;
            setText(connectionsSingleOpened,
                    getConnectionsMessage(connectionsSingleOpen, maxConnectionsSingle, false));
        }

        public void setMaxConnectionsFull(long maxConnectionsFull)
        {
            this.maxConnectionsFull = maxConnectionsFull;
            setText(connectionsFullOpened, getConnectionsMessage(connectionsFullOpen, maxConnectionsFull, true));
        }

        public long getConnectionsSingleOpened()
        {
            return connectionsSingleOpen;
        }

        public long getConnectionsFullOpened()
        {
            return connectionsFullOpen;
        }

        public long getMaxConnectionsSingle()
        {
            return maxConnectionsSingle;
        }

        public long getMaxConnectionsFull()
        {
            return maxConnectionsFull;
        }

        public void jbInit()
        {
            // Initial texts: an empty status, 0/0 for both connection counters, and the current
            // date.
            setCommonFeatures(lblStarted, 40, strStatus);
            lblStarted.setOpaque(true);

            setCommonFeatures(connectionsSingleOpened, 120, getConnectionsMessage(0, 0, false));
            setCommonFeatures(connectionsFullOpened, 120, getConnectionsMessage(0, 0, true));
            setCommonFeatures(date, 90, getDateFormatted());
            absLogo.setFont(new java.awt.Font("Dialog", 3, 12));
            absLogo.setForeground(Color.black);
            absLogo.setBorder(BorderFactory.createLoweredBevelBorder());

            absLogo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Statusbar.png"));
            absLogo.setPreferredSize(new Dimension(40, HEIGHT));
            absLogo.setHorizontalAlignment(SwingConstants.CENTER);

            this.setLayout(new GridBagLayout());
            this.setMaximumSize(new Dimension(800, 40));
            // Only the two connection cells have weightx 1.0, so any extra width goes to them.
            // Each cell has ipadx 50, and the logo's gridwidth of 0 (REMAINDER) makes it the last
            // cell in the row.
            this.add(lblStarted, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 50, 0));
            this.add(connectionsSingleOpened, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 50, 0));
            this.add(connectionsFullOpened, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 50, 0));
            this.add(date, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 50, 0));
            this.add(absLogo, new GridBagConstraints(4, 0, 0, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 50, 0));
        }

        private void setCommonFeatures(JLabel label, int width, String msg)
        {
            label.setBackground(UIManager.getColor("ScrollBar.track"));
            label.setForeground(Color.black);
            label.setBorder(BorderFactory.createLoweredBevelBorder());
            label.setPreferredSize(new Dimension(width, HEIGHT));
            setText(label, msg);
        }

        private void setText(JLabel label, String msg)
        {
            // Every label text is prefixed with two spaces.
            label.setText(leadingSpace + msg);
        }

        private String getDateFormatted()
        {
            Date dateOfServer = null;
            Calendar cal = ABSCalendar.getInstance();
            try
            {
                // The server's date is used when the manager answers. If the call throws, as it
                // does while serverManager is null, the calendar's own time is used instead. The
                // week number is read from the same calendar.
                dateOfServer = serverManager.getDateOfServer();
                cal.clear();
                cal.setTime(dateOfServer);
            }
            catch (Exception e)
            {
                dateOfServer = cal.getTime();
            }

            // Produces the date in the default locale's format, three spaces, the localized week
            // label and the week number, for example "<date>   <week> 12".
            return DateFormat.getDateInstance().format(dateOfServer) + "   " + res.getString("msgWeek") + SP + cal.get(Calendar.WEEK_OF_YEAR);

        }

        public void setDateFormatted()
        {
            setText(this.date, getDateFormatted());
        }

        private String getConnectionsMessage(long openedConnections, long maxConnections, boolean fullTaskUserMessage)
        {
            String typeUser;
            if (fullTaskUserMessage)
                typeUser = res.getString("msgFullTask");
            else
                typeUser = res.getString("msgSingleTask");

            // For example, 3 open out of 10 with fullTaskUserMessage false gives "<single-task>
            // <users> 3/10".
            return typeUser + SP + res.getString("msgUsers") + SP + openedConnections + "/" + maxConnections;
        }

        public long getConnectionsOpen()
        {
            return connectionsOpen;
        }

        public void setConnectionsOpen(long connectionsOpen)
        {
            this.connectionsOpen = connectionsOpen;
        }

    }
}
