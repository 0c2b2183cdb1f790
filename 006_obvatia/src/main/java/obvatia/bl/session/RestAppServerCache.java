/*
 * Keeps plants, business units, workstations, system users and languages in maps by ID, filled
 * from applicationAccessMgr on a miss and replaced whole by the setters and refresh methods. Each
 * refresh builds a new map and assigns it in one step, so readers see either the old map or the
 * new one, never one half built. Business units get their plant completed from the plant cache,
 * which setPlantsFromBusinessUnitMap can derive from the business units.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * What the REST requests read of plants, business units, workstations, system users and
 * languages, kept by ID between two refreshes of the server cache (ServerScheduledActions). An
 * entry not cached yet is read from the database when first asked for.
 */
@Service
public class RestAppServerCache implements IABSServerConfigurationManager {

	/**
	 * Volatile so a map installed by a setter or a refresh is seen by every request thread; a
	 * lookup miss adds to whichever map is installed at that moment.
	 */
	private volatile Map<Long, Plant> plants = new ConcurrentHashMap<>();
	private volatile Map<Long, BusinessUnit> businessUnits = new ConcurrentHashMap<>();
	private volatile Map<Long, Workstation> workstations = new ConcurrentHashMap<>();
	private volatile Map<Long, SysUserProfile> sysUsers = new ConcurrentHashMap<>();
	private volatile Map<Long, Language> languages = new ConcurrentHashMap<>();

	private ApplicationAccessMgr applicationAccessMgr;

	public void setPlants(Map<Long, Plant> plants) {
		this.plants = plants;
	}

	public void setBusinessUnits(Map<Long, BusinessUnit> businessUnits) {
		this.businessUnits = businessUnits;
	}

	public void setWorkstations(Map<Long, Workstation> workstations) {
		this.workstations = workstations;
	}

	public void setSysUsers(Map<Long, SysUserProfile> sysUsers) {
		this.sysUsers = sysUsers;
	}

	public void setLanguages(Map<Long, Language> languages) {
		this.languages = languages;
	}

	public boolean isBusinessUnitMapNullOrEmpty() {
		// The null check is needed because the setters accept any map, null included.
		return businessUnits == null || businessUnits.isEmpty();
	}

	/**
	 * The plants are those of the cached business units.
	 */
	public void setPlantsFromBusinessUnitMap() {
		Map<Long, Plant> fromBusinessUnits = new ConcurrentHashMap<>();
		// Plants not referenced by a cached business unit drop out; business units sharing a plant
		// ID leave the plant met last in the iteration.
		for (BusinessUnit businessUnit : businessUnits.values()) {
			if (businessUnit.getPlant() != null) {
				fromBusinessUnits.put(businessUnit.getPlant().getID(), businessUnit.getPlant());
			}
		}
		plants = fromBusinessUnits;
	}

	/**
	 * Reads the cached workstations again (in the session of the caller).
	 */
	public void refreshWorkstationList() {
		// With nothing cached there is nothing to refresh, and the database is not asked.
		if (workstations.isEmpty()) {
			return;
		}
		try {
			Map<Long, Workstation> refreshed = new ConcurrentHashMap<>();
			// One call reads all cached IDs; a workstation it does not return is missing from the
			// new map until it is looked up again.
			for (Workstation workstation : applicationAccessMgr.getWorkstationsForServerCache(new ArrayList<>(workstations.keySet()))) {
				refreshed.put(workstation.getID(), workstation);
			}
			workstations = refreshed;
		} catch (ServerArchipelException e) {
			// On failure the old map stays in place.
			ExceptionHandlerServer.handleWithLogOnly(e, "Refreshing the cached workstations");
		}
	}

	/**
	 * Reads the cached system users again (in the session of the caller).
	 */
	public void refreshSysUserList() {
		// Users are read one by one, so a failing read leaves only that user out of the new map;
		// it is read again on its next lookup.
		Map<Long, SysUserProfile> refreshed = new ConcurrentHashMap<>();
		for (Long id : sysUsers.keySet()) {
			try {
				refreshed.put(id, applicationAccessMgr.genericLoad(id, SysUserProfile.class));
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Refreshing the cached system user " + id);
			}
		}
		sysUsers = refreshed;
	}

	public BusinessUnit getBusinessUnit(long id) {
		BusinessUnit businessUnit = cached(businessUnits, id, BusinessUnit.class);
		// the plant with its code, by which the session's licensed modules are found
		if (businessUnit != null && businessUnit.getPlant() != null && businessUnit.getPlant().getCode() == null) {
			Plant plant = cached(plants, businessUnit.getPlant().getID(), Plant.class);
			if (plant != null) {
				businessUnit.setPlant(plant);
			}
		}
		return businessUnit;
	}

	public Workstation getWorkstation(long id) {
		Workstation workstation = workstations.get(id);
		if (workstation == null) {
			try {
				// Asks for the one ID; each workstation returned is cached, and the last one is
				// returned.
				for (Workstation loaded : applicationAccessMgr.getWorkstationsForServerCache(java.util.List.of(id))) {
					workstations.put(loaded.getID(), loaded);
					workstation = loaded;
				}
			} catch (ServerArchipelException e) {
				// A failed read is logged only and null is returned, with nothing cached, so the
				// next call tries again.
				ExceptionHandlerServer.handleWithLogOnly(e, "Reading workstation " + id);
			}
		}
		return workstation;
	}

	public SysUserProfile getSysUserProfile(long id) {
		return cached(sysUsers, id, SysUserProfile.class);
	}

	public Language getLanguage(long id) {
		return cached(languages, id, Language.class);
	}

	private <T extends obvatia.bl.PersistentObject> T cached(Map<Long, T> cache, long id, Class<T> type) {
		T value = cache.get(id);
		if (value == null) {
			try {
				// Two requests missing the same ID at once may both load it; the later put wins.
				value = applicationAccessMgr.genericLoad(id, type);
				cache.put(id, value);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Reading " + type.getSimpleName() + " " + id);
			}
		}
		return value;
	}
}
