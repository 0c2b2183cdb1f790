package obvatia.bl.database;

import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The database tool of the server for one kind of database: updates the database with the
 * scripts of the SQL scripts folder, and runs the operating system commands and writes the
 * files its maintenance needs.
 */
public interface IDBTool {

	/**
	 * Throws plain Exception, so callers must catch broadly; the interface gives no narrower
	 * failure contract.
	 */
	void updateDB() throws Exception;

	void executeCommand(String command, boolean skipException) throws Exception;

	void createFreshAndWriteInFile(File file, ArrayList<String> lines) throws ServerArchipelException, IOException;
}
