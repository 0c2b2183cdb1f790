/*
 * Carries the application server's state to the server window as a serializable bean: setters fill
 * the fields and the getters hand each value back unchanged. Five setters (gui state, host name,
 * database SID, user, button flag) are part of the interface, so code holding only the interface
 * can still change those; the other setters are on this class alone.
 */
package obvatia.callback.server;

import java.util.ArrayList;

/**
 * The state of the application server for the server window; see ICallbackObjectServerElements.
 */
public class CallbackObjectServerElements implements ICallbackObjectServerElements {

	/**
	 * Fixed so that Java serialization does not derive a version from the class shape, which
	 * changes whenever a field is added.
	 */
	private static final long serialVersionUID = 1L;

	private String serverVersion;
	private long connectionsSingleOpened;
	private long connectionsFullOpened;
	private long maxConnectionsSingle;
	private long maxConnectionsFull;
	private boolean enterpriseMode;
	/**
	 * Like the counts and flags, this starts at 0 or false, so a fresh instance reports gui state
	 * 0 until setGuiState is called.
	 */
	private int guiState;
	private String hostName;
	private int portNumber;
	private String dbSID;
	private String user;
	private int restPortNumber;
	private boolean enableButtons;
	/**
	 * These three lists are null until their setters run, so readers must allow for null.
	 */
	private ArrayList<User> users;
	private ArrayList<String> logs;
	private ArrayList<PlantProcessSrv> processes;

	@Override
	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	@Override
	public long getConnectionsSingleOpened() {
		return connectionsSingleOpened;
	}

	public void setConnectionsSingleOpened(long connectionsSingleOpened) {
		this.connectionsSingleOpened = connectionsSingleOpened;
	}

	@Override
	public long getConnectionsFullOpened() {
		return connectionsFullOpened;
	}

	public void setConnectionsFullOpened(long connectionsFullOpened) {
		this.connectionsFullOpened = connectionsFullOpened;
	}

	@Override
	public long getMaxConnectionsSingle() {
		return maxConnectionsSingle;
	}

	public void setMaxConnectionsSingle(long maxConnectionsSingle) {
		this.maxConnectionsSingle = maxConnectionsSingle;
	}

	@Override
	public long getMaxConnectionsFull() {
		return maxConnectionsFull;
	}

	public void setMaxConnectionsFull(long maxConnectionsFull) {
		this.maxConnectionsFull = maxConnectionsFull;
	}

	@Override
	public boolean isEnterpriseMode() {
		return enterpriseMode;
	}

	public void setEnterpriseMode(boolean enterpriseMode) {
		this.enterpriseMode = enterpriseMode;
	}

	@Override
	public int getGuiState() {
		return guiState;
	}

	@Override
	public void setGuiState(int guiState) {
		this.guiState = guiState;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	@Override
	public String getDbSID() {
		return dbSID;
	}

	@Override
	public void setDbSID(String dbSID) {
		this.dbSID = dbSID;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public int getRestPortNumber() {
		return restPortNumber;
	}

	public void setRestPortNumber(int restPortNumber) {
		this.restPortNumber = restPortNumber;
	}

	@Override
	public boolean getEnableButtons() {
		return enableButtons;
	}

	@Override
	public void setEnableButtons(boolean enableButtons) {
		this.enableButtons = enableButtons;
	}

	/**
	 * Returns the stored list itself, not a copy: changes made through it show in this object, and
	 * so does any later change to the list passed to setUsers.
	 */
	@Override
	public ArrayList<User> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}

	@Override
	public ArrayList<String> getLogs() {
		return logs;
	}

	public void setLogs(ArrayList<String> logs) {
		this.logs = logs;
	}

	@Override
	public ArrayList<PlantProcessSrv> getProcesses() {
		return processes;
	}

	public void setProcesses(ArrayList<PlantProcessSrv> processes) {
		this.processes = processes;
	}
}
