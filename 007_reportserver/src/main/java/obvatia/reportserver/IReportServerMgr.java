package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackObjectReportServerElements;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The report server as its consoles reach it, locally or over RMI (bound as "ReportServerManager").
 * Server states: 0 stopped, 2 started.
 */
public interface IReportServerMgr extends Remote {

    /**
     * STATE_STOPPED (0) or STATE_STARTED (2) of MainReportServer.
     */
    int getServerState() throws RemoteException;

    void startServer() throws RemoteException;

    void stopServer() throws RemoteException;

    /**
     * Writes a line to the server log; consoles receive it with their next callback.
     */
    void addToLog(String message) throws RemoteException;

    /**
     * The window the server reports its state and messages to; null for none.
     */
    void setServerUI(IReportServerUI serverUI) throws RemoteException;

    /**
     * MainReportServer always answers false.
     */
    boolean isEnterpriseModeEnabled() throws RemoteException;

    /**
     * The value from the settings; empty when they have none.
     */
    String getDBSID() throws RemoteException;

    /**
     * The value from the settings; empty when they have none.
     */
    String getDBUser() throws RemoteException;

    /**
     * The server state and the log lines written since the previous call with the same
     * identifier (none on the first call).
     */
    ICallbackObjectReportServerElements getCallbackObjectReportServerElements(String identifier) throws RemoteException;

    /**
     * Starts a diagnostics session of at most maximumDuration seconds; its files are zipped
     * into the log folder when it stops.
     */
    void startDiagnostics(String id, String user, long maximumDuration) throws RemoteException;

    void stopDiagnostics() throws RemoteException;
}
