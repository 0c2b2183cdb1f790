package obvatia.bl.applicationaccess;

import java.io.IOException;

import com.healthmarketscience.rmiio.RemoteInputStream;

/**
 * Hands files of the application server's machine to clients as remote streams.
 */
public interface IRemoteFileManager {

	/**
	 * Opens the named file as a stream a remote client reads from.
	 */
	RemoteInputStream getFile(String fileName) throws IOException;
}
