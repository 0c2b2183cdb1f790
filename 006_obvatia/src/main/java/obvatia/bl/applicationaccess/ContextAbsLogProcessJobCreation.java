package obvatia.bl.applicationaccess;

/**
 * What a new log job is made for: a dialog or process name and, when known, the plant, the
 * workstation and the plant process (IDs of 0 or less mean none).
 */
public class ContextAbsLogProcessJobCreation {

	private final String contextName;
	/**
	 * All three IDs start at -1, so an ID never set counts as none; the setters take any value, 0
	 * included.
	 */
	private long plantID = -1;
	private long workstationID = -1;
	private long plantProcessID = -1;

	public ContextAbsLogProcessJobCreation(String contextName) {
		this.contextName = contextName;
	}

	public String getContextName() {
		return contextName;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public long getPlantProcessID() {
		return plantProcessID;
	}

	public void setPlantProcessID(long plantProcessID) {
		this.plantProcessID = plantProcessID;
	}
}
