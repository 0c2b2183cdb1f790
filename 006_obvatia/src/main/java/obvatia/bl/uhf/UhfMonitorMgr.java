package obvatia.bl.uhf;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The logged-in user of the UHF monitor web app and the plants it may show.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UhfMonitorMgr extends GenericManager implements IUhfMonitorMgr {

	private PDSysUserProfile pdSysUserProfile;
	private PDPlant pdPlant;

	public boolean isSysUserAdmin(String loginName) throws ServerArchipelException {
		// Whether the system user of the login name is a system administrator.
		return pdSysUserProfile.findSysUser(loginName).isSysadmin();
	}

	public Language getSystemUserLanguage(String loginName) throws ServerArchipelException {
		return pdSysUserProfile.getLanguageFromSystemUser(loginName);
	}

	/** The plants of the business units of the user's group. */
	@SuppressWarnings("unchecked")
	public List<Plant> findAllPlantsForUhfMonitorDisplay() throws ServerArchipelException {
		// Unlike the other methods, this one needs a session, because the user group comes from
		// the session's user profile and not from a login name.
		return pdPlant.loadPlants(pdSysUserProfile.getPlantsForUserGroup(getSession().getSysUserProfile().getUserGroup().getID()));
	}
}
