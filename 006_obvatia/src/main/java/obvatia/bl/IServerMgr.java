package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

/**
 * The application server as its window (FrameServer, local or remote) and the database tool see
 * it: state 0 started, 1 closing, 2 stopped, 3 initializing.
 */
public interface IServerMgr {

	/**
	 * These codes are shown by the server window. The numeric order is not the order of the
	 * lifecycle: initializing is 3.
	 */
	int STATE_STARTED = 0;
	int STATE_CLOSING = 1;
	int STATE_STOPPED = 2;
	int STATE_INITIALIZING = 3;

	int getServerState();

	void startServer() throws ServerArchipelException;

	void stopServer();

	boolean hasInProgressProcesses() throws ServerArchipelException;

	boolean hasConnectedUsers();

	/** Shows the logged-in users in the server window again. */
	void refresh() throws ServerArchipelException;

	/**
	 * sessionID is the object ID of the session, not its UUID.
	 */
	void disconnect(long sessionID) throws ServerArchipelException;

	Date getDateOfServer();

	/** How the database is updated: "procedure" or "script". */
	String getDBUpdateType();

	/** Reads the versions of the server and the database again. */
	void retrieveVersions() throws ServerArchipelException;
}
