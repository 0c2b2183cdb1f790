/*
 * Contract exposing the server's upper-case host name, its port, its RMI diagnostics port and the
 * dialogs cached from the database.
 */
package obvatia.bl.session;

import java.util.List;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.exceptions.ServerArchipelException;

public interface IAppServerSoundConfig {

	List<Dialogs> getDbCachedDialogs() throws ServerArchipelException;

	String getHostNameUpperCase();

	int getPortNumber();

	int getRMIDiagnosticsPort() throws ServerArchipelException;
}
