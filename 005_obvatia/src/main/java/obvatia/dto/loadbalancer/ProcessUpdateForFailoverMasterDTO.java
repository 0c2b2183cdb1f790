package obvatia.dto.loadbalancer;

import java.io.Serializable;

/**
 * The outcome of checking one server of the cluster for the failover master: whether the master
 * is still active and whether the plant processes must be read again.
 */
public class ProcessUpdateForFailoverMasterDTO implements Serializable {

	/**
	 * Fixed, so that adding fields keeps instances serialized earlier readable. Changing it makes
	 * those older serialized forms fail to read.
	 */
	private static final long serialVersionUID = 1L;

	private boolean masterStillActive;
	private boolean refreshPlantProcessList;

	public boolean isMasterStillActive() {
		return masterStillActive;
	}

	public void setMasterStillActive(boolean masterStillActive) {
		this.masterStillActive = masterStillActive;
	}

	public boolean isRefreshPlantProcessList() {
		return refreshPlantProcessList;
	}

	public void setRefreshPlantProcessList(boolean refreshPlantProcessList) {
		this.refreshPlantProcessList = refreshPlantProcessList;
	}
}
