package obvatia.bl.applicationaccess;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Hands files of the application server's machine (such as generated reports and logs) to the
 * clients as remote streams; the client closes the stream when it has read the file.
 */
@Component
public class RemoteFileManager implements IRemoteFileManager {

	@Override
	public RemoteInputStream getFile(String fileName) throws IOException {
		// The file name is opened as given on the server's file system. The stream is not closed
		// here; it stays open until the remote stream is closed.
		return new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(fileName))).export();
	}
}
