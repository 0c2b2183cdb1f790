package obvatia.loadbalancer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of an application server in a heartbeat: its status (1 running, 4 master going to
 * sleep), whether the master must read the plant processes again, and the plant processes it
 * runs.
 */
public class ApplicationServerStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int RUNNING = 1;
	public static final int MASTER_GOING_TO_SLEEP = 4;

	/**
	 * A new status reports running, needs no refresh and lists no plant processes.
	 */
	private int applicationServerStatus = RUNNING;
	private boolean plantProcessListNeedsRefresh;
	private List<PlantProcessStatus> plantProcessStatuses = new ArrayList<>();

	public int getApplicationServerStatus() {
		return applicationServerStatus;
	}

	public void setApplicationServerStatus(int applicationServerStatus) {
		this.applicationServerStatus = applicationServerStatus;
	}

	public boolean isPlantProcessListNeedsRefresh() {
		return plantProcessListNeedsRefresh;
	}

	public void setPlantProcessListNeedsRefresh(boolean plantProcessListNeedsRefresh) {
		this.plantProcessListNeedsRefresh = plantProcessListNeedsRefresh;
	}

	/**
	 * Returns the list itself, so adding to it changes this status.
	 */
	public List<PlantProcessStatus> getPlantProcessStatuses() {
		return plantProcessStatuses;
	}
}
