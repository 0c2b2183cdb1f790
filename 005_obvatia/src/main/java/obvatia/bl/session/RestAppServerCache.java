package obvatia.bl.session;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class RestAppServerCache implements Serializable {

	private ConcurrentHashMap plants;
	private ConcurrentHashMap businessUnits;
	private ConcurrentHashMap sysUsers;
	private ConcurrentHashMap workstations;
	private ConcurrentHashMap languages;
	private boolean businessUnitMapNullOrEmpty;

	public void setPlants(ConcurrentHashMap plants) {
		this.plants = plants;
	}

	public void setBusinessUnits(ConcurrentHashMap businessUnits) {
		this.businessUnits = businessUnits;
	}

	public void setSysUsers(ConcurrentHashMap sysUsers) {
		this.sysUsers = sysUsers;
	}

	public void setWorkstations(ConcurrentHashMap workstations) {
		this.workstations = workstations;
	}

	public void setLanguages(ConcurrentHashMap languages) {
		this.languages = languages;
	}

	public boolean isBusinessUnitMapNullOrEmpty() {
		return businessUnitMapNullOrEmpty;
	}
}
