package obvatia.reportserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The window of the report server: shows its state (see IReportServerMgr), its messages and its
 * connection in the title.
 */
public interface IReportServerUI extends Remote {

    /**
     * The host and RMI port from the settings, and the database identifiers.
     */
    void setTitle(String hostName, int portNumber, String dbSID, String dbUser) throws RemoteException;

    /**
     * One of the states of IReportServerMgr.
     */
    void showState(int state) throws RemoteException;

    void addMessage(String msg) throws RemoteException;
}
