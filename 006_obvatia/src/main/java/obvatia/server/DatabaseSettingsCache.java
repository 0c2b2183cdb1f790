package obvatia.server;

import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.session.DBToolSQLHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * The settings of the database (DATABASESETTINGS), read once the server session exists
 * (loadDatabaseSettings) and kept for the server's run. Before they are read, the switches are off
 * and the names empty.
 */
@Service
public class DatabaseSettingsCache implements IDatabaseSettingsCache, IABSServerConfigurationManager {

	private volatile DatabaseSettings databaseSettings;
	private volatile List<String> localeAndTimezone;

	private ServerSessionMgr serverSessionMgr;
	private DBToolSQLHelper dbToolSQLHelper;

	public void loadDatabaseSettings() throws ServerArchipelException {
		// Each call replaces the whole reference, so readers see either the old settings or the
		// new ones, never a mix.
		databaseSettings = serverSessionMgr.callInServerSession(mgr -> mgr.getDatabaseSettings());
		// Cleared so the locale and time zone are read again from the database after a reload.
		localeAndTimezone = null;
	}

	private DatabaseSettings settings() {
		// Before loading, each call returns a new default DatabaseSettings, so anything set on it
		// is lost.
		return databaseSettings == null ? new DatabaseSettings() : databaseSettings;
	}

	@Override
	public String getEnvironmentName() {
		return settings().getEnvironmentName();
	}

	public String getEnvironmentStage() {
		return settings().getEnvironmentStage();
	}

	@Override
	public String getCompanyShortName() {
		return settings().getCompanyShortName();
	}

	/**
	 * The code the licences of this database are made for.
	 */
	public String getDatabaseCode() {
		return settings().getDatabaseCode();
	}

	@Override
	public int getReferenceWeek() {
		return settings().getReferenceWeek();
	}

	@Override
	public int getReferenceYear() {
		return settings().getReferenceYear();
	}

	@Override
	public boolean isScansExtraloggingEnabled() {
		return settings().isScansExtraloggingEnabled();
	}

	public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
		return settings().isOverAllUniqueGarmentID();
	}

	public boolean isDatabaseSettingsOverAllUniqueResidentialID() {
		return settings().isOverAllUniqueResidentialID();
	}

	public boolean isUseWebServices() {
		return settings().isUseWebServices();
	}

	public String getTablespaceName() {
		return settings().getTablespaceName();
	}

	public String getDataTblspaceName() {
		return settings().getDataTablespaceName();
	}

	/**
	 * The locale (e.g. en_US) and time zone (e.g. CET) the database was set up with.
	 */
	public List<String> getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
		// Not synchronized: two threads may both query the database at once, and whichever result
		// is assigned last is the one kept.
		if (localeAndTimezone == null) {
			// Copied into a list that belongs to this cache.
			localeAndTimezone = new ArrayList<>(dbToolSQLHelper.getDatabaseSettingsLocaleAndTimezone());
		}
		return localeAndTimezone;
	}

	@Override
	public Locale getCustomerLocale() {
		try {
			List<String> values = getDatabaseSettingsLocaleAndTimezone();
			if (!values.isEmpty() && values.get(0) != null) {
				// An underscore form such as en_US becomes en-US, the form Locale.forLanguageTag
				// reads. As en_US it would not parse to that locale.
				return Locale.forLanguageTag(values.get(0).replace('_', '-'));
			}
		} catch (ServerArchipelException e) {
			// no locale stored: the server's own
		}
		// The JVM's default locale applies when nothing is stored, the first value is null, or the
		// read fails.
		return Locale.getDefault();
	}
}
