package obvatia.loadbalancer;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A plant process running on a server, with the time it was last seen running.
 */
public class PlantProcessStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IPlantProcess plantProcess;
	/**
	 * Both fields are final. A newer sighting needs a new PlantProcessStatus rather than an
	 * update.
	 */
	private final Timestamp lastUpdatedTimestamp;

	public PlantProcessStatus(IPlantProcess plantProcess, Timestamp lastUpdatedTimestamp) {
		// The Timestamp is stored as given, so changing it afterwards changes this status.
		this.plantProcess = plantProcess;
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	public IPlantProcess getPlantProcess() {
		return plantProcess;
	}

	public Timestamp getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}
}
