/*
 * Persistent record pairing a process description with the name of its log file; both are plain
 * strings with no checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class Process extends PersistentObject {

	private String description;
	private String logFileName;

	public Process() {
		this(-1);
	}

	public Process(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}
}
