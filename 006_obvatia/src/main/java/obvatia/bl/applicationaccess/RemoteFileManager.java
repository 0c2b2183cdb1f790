package obvatia.bl.applicationaccess;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import obvatia.util.ABSFolders;

import org.springframework.stereotype.Component;

/**
 * Hands files of the application server's log folders and print jobs folder (such as generated
 * reports and logs) to the clients as remote streams; the client closes the stream when it has
 * read the file. A file outside those folders is refused with an IOException.
 */
@Component
public class RemoteFileManager implements IRemoteFileManager {

	@Override
	public RemoteInputStream getFile(String fileName) throws IOException {
		File file = new File(fileName);
		ABSFolders folders = ABSFolders.getInstance();
		if (!ApplicationAccessMgr.isInsideFolder(new File(folders.getLogFolder()), file)
				&& !ApplicationAccessMgr.isInsideFolder(new File(folders.getLogFolderNEW()), file)
				&& !ApplicationAccessMgr.isInsideFolder(new File(folders.getPrintJobsFolder("")), file)) {
			throw new IOException("The file " + fileName + " is not in a folder of the application server");
		}
		return new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(file))).export();
	}
}
