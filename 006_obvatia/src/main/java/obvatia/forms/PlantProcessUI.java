/*
 * Holds one plant process run for the server window's list. The run's execution id, plant,
 * description and start time are fixed when it is built, while the end time and status can be
 * changed later on the same object, so a finished run can be shown without building a new one.
 */
package obvatia.forms;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One run of a plant process, as the server window lists it.
 */
public class PlantProcessUI implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long executionId;
	private final String plant;
	private final String plantProcessDescription;
	private final Timestamp startTimestamp;
	/**
	 * Left as the constructor received it until setEndTimestamp replaces it, which lets the end of
	 * a run be recorded after the row exists.
	 */
	private Timestamp endTimestamp;
	private int status;

	public PlantProcessUI(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp, Timestamp endTimestamp,
			int status) {
		this.executionId = executionId;
		this.plant = plant;
		this.plantProcessDescription = plantProcessDescription;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.status = status;
	}

	public long getExecutionId() {
		return executionId;
	}

	public String getPlant() {
		return plant;
	}

	public String getPlantProcessDescription() {
		return plantProcessDescription;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
