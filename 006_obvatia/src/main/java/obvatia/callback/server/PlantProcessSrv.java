package obvatia.callback.server;

import obvatia.forms.PlantProcessUI;

import java.io.Serializable;

/**
 * A change of the plant processes running on the application server, for the server window: a
 * process run was added, updated (e.g. ended) or removed.
 */
public class PlantProcessSrv implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Change kinds; any other value makes isAdded, isUpdated and isRemoved all false.
	 */
	public static final int ADDED = 1;
	public static final int UPDATED = 2;
	public static final int REMOVED = 3;

	private final PlantProcessUI plantProcessUI;
	/**
	 * Fixed at construction; the object describes one change.
	 */
	private final int change;

	/**
	 * @param change ADDED, UPDATED or REMOVED
	 */
	public PlantProcessSrv(PlantProcessUI plantProcessUI, int change) {
		this.plantProcessUI = plantProcessUI;
		this.change = change;
	}

	public PlantProcessUI getPlantProcessUI() {
		return plantProcessUI;
	}

	public boolean isAdded() {
		return change == ADDED;
	}

	public boolean isUpdated() {
		return change == UPDATED;
	}

	public boolean isRemoved() {
		return change == REMOVED;
	}
}
