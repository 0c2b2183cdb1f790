package obvatia.bl.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

/**
 * A process log that messages are added to line by line and that is ended when the process is done.
 */
public interface IScheduledProcessLogFile {

	/**
	 * The message is followed by a line break.
	 */
	void addMessageLinePlusNewLine(String message) throws ServerArchipelException;

	/**
	 * Called when the process is done, after the last message line.
	 */
	void end() throws ServerArchipelException;
}
