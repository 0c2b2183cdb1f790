package obvatia.bl;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactionalAdvisor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.Locale;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;

/**
 * A class that carries out one business procedure on the server (a method object). It gets what
 * such procedures need all the time: the beans of the server, the session of the current call
 * (plant, business unit, language, workstation, user), the system settings and modules, and the
 * single value lookups of HelperService.
 */
public interface MethodObject {

	/**
	 * @return a proxy of the instance itself (with its state, also for prototype beans), through which
	 *         calls on the instance get the container's handling (transactions); calls on "this" do not
	 */
	@SuppressWarnings("unchecked")
	default <T> T runThroughProxy(T instance) {
		// An instance that is already a proxy is returned as is, so it is never wrapped twice.
		if (AopUtils.isAopProxy(instance)) {
			return instance;
		}
		// The proxy targets this very instance, so state set on the instance before and after is
		// shared with the proxy.
		ProxyFactory factory = new ProxyFactory(instance);
		// A class proxy, so that every public method of the method object gets the advice, not
		// only interface methods. The class must not be final.
		factory.setProxyTargetClass(true);
		// The advisor comes from the Spring context, so this works only once Main's context is
		// set.
		factory.addAdvisor(Main.getBean(AbsTransactionalAdvisor.class));
		return (T) factory.getProxy();
	}

	/**
	 * Runs the procedure of a method object that is started as one process (with its parameters set
	 * beforehand); method objects that are only called method by method have none.
	 */
	default void doProcess() throws ServerArchipelException {
		// Called on a method object that is not run as a process, it fails at once rather than
		// doing nothing.
		throw new UnsupportedOperationException(getClass().getName() + " is not run as a process");
	}

	default <T> T getBean(Class<T> clazz) {
		return Main.getBean(clazz);
	}

	default BusinessUnit getCurrentBusinessUnit() {
		// These session getters need a server session bound to the current thread.
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit();
	}

	/**
	 * @return the plant of the session's business unit
	 */
	default Plant getCurrentPlant() {
		return getCurrentBusinessUnit().getPlant();
	}

	default Language getCurrentLanguage() {
		return ServerSessionMgr.getCurrentSession().getCurrentLanguage();
	}

	default Locale getCurrentLocale() {
		return ServerSessionMgr.getCurrentSession().getLocale();
	}

	default Workstation getCurrentWorkstation() {
		return ServerSessionMgr.getCurrentSession().getWorkstation();
	}

	default SysUserProfile getCurrentSystemUser() {
		return ServerSessionMgr.getCurrentSession().getSysUserProfile();
	}

	/**
	 * @return the short name of the company the database belongs to
	 */
	default String getCompanyShortName() {
		return Main.getBean(DatabaseSettingsCache.class).getCompanyShortName();
	}

	/**
	 * @return true when the plant of the session has the module
	 */
	default boolean hasModule(ABSModules module) {
		// The plant is taken from the session inside SystemSettingsAndModulesMgr, not passed here.
		return Main.getBean(SystemSettingsAndModulesMgr.class).hasModule(module);
	}

	/**
	 * The system settings of the plant of the session.
	 */
	default int getIntSettingValue(String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(setting);
	}

	default boolean getBooleanSettingValue(String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(setting);
	}

	default String getStringSettingValue(String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(setting);
	}

	default Float getFloatSettingValue(String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getFloatSettingValue(setting);
	}

	/**
	 * The system settings of the given plant.
	 */
	default int getIntSettingValue(Plant plant, String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, setting);
	}

	default boolean getBooleanSettingValue(Plant plant, String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant, setting);
	}

	default String getStringSettingValue(Plant plant, String setting) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(plant, setting);
	}

	/**
	 * See HelperService.getIDByCode.
	 */
	default long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
		// Same argument order as HelperService: fieldName before idFieldName.
		return HelperService.getIDByCode(tableName, fieldName, idFieldName, value);
	}

	default long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values)
			throws ServerArchipelException {
		return HelperService.getIDByCode(tableName, idFieldName, pairs, fieldNames, values);
	}

	/**
	 * See HelperService.getObjectByCode.
	 */
	default Object getObjectByCode(String tableName, String resultFieldName, int pairs, String[] fieldNames, Object[] values)
			throws ServerArchipelException {
		return HelperService.getObjectByCode(tableName, resultFieldName, pairs, fieldNames, values);
	}

	default <T> T getObjectByCode(String tableName, String resultFieldName, int pairs, String[] fieldNames, Object[] values, Class<T> type)
			throws ServerArchipelException {
		return HelperService.getObjectByCode(tableName, resultFieldName, pairs, fieldNames, values, type);
	}
}
