package obvatia.callback.server;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The state of the application server as the server window shows it: version, address, database,
 * connections, the state of the server (0 started, 2 stopped, 4 connecting, 5 not connected), and
 * the changes of users, log lines and processes since the window last looked.
 */
public interface ICallbackObjectServerElements extends Serializable {

	String getServerVersion();

	long getConnectionsSingleOpened();

	long getConnectionsFullOpened();

	long getMaxConnectionsSingle();

	long getMaxConnectionsFull();

	boolean isEnterpriseMode();

	/**
	 * One of the states 0, 2, 4 or 5 listed above.
	 */
	int getGuiState();

	void setGuiState(int guiState);

	String getHostName();

	void setHostName(String hostName);

	int getPortNumber();

	String getDbSID();

	void setDbSID(String dbSID);

	/**
	 * @return the database user
	 */
	String getUser();

	void setUser(String user);

	int getRestPortNumber();

	boolean getEnableButtons();

	void setEnableButtons(boolean enableButtons);

	/**
	 * Users, log lines and processes hold only the changes since the last look, not the whole
	 * sets.
	 */
	ArrayList<User> getUsers();

	ArrayList<String> getLogs();

	ArrayList<PlantProcessSrv> getProcesses();
}
