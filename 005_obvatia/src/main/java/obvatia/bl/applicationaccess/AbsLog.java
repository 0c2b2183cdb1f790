/*
 * A log entry as a PersistentObject: a numeric type and priority, a source text, the Plant it
 * belongs to and the message, all stored as given with no checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class AbsLog extends PersistentObject {

	private int logType;
	private String logSource;
	/**
	 * Holds the Plant object itself, not its id, so the entry shares that instance with the
	 * caller.
	 */
	private Plant plant;
	private int priority;
	private String message;

	public AbsLog() {
		this(-1);
	}

	public AbsLog(long id) {
		super(id);
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public void setLogSource(String logSource) {
		this.logSource = logSource;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getLogType() {
		return logType;
	}

	public String getLogSource() {
		return logSource;
	}

	public Plant getPlant() {
		return plant;
	}

	public int getPriority() {
		return priority;
	}

	public String getMessage() {
		return message;
	}
}
