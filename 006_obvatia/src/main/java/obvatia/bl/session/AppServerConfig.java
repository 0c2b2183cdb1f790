/*
 * Keeps this application server's host name, ports and connection timeout. It runs configuration
 * work against the database by passing lambdas over the access manager to serverSessionMgr:
 * callInServerSession when a result is needed, runInServerSession for side effects. Dialogs read
 * from the database are kept in dbCachedDialogs once a non-empty load succeeds. Logging settings
 * flow from the database into databaseLogging. Registration looks up this server's
 * ApplicationServer record, renames it, stores it, and keeps the stored result. The sound
 * configuration and RMI diagnostics port reads first call appServer.checkAppServerStopped.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.IAppServerInfoProvider;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSResourceBundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class AppServerConfig implements IAppServerSoundConfig, IAppServerInfoProvider,
		IABSServerConfigurationManager {

	private static final Logger log = LogManager.getLogger();

	/**
	 * Loaded once per instance with no locale argument; supplies the registration failure message.
	 */
	private final ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	private String hostName;
	private int serverPort;
	private int serverRestPort;
	private int appConnTimeoutMin;

	/**
	 * Starts empty so the first getDbCachedDialogs call loads from the database.
	 */
	private List<Dialogs> dbCachedDialogs = Collections.emptyList();

	private ApplicationServer applicationServer;
	private ServerSessionMgr serverSessionMgr;
	private AppServer appServer;
	private ApplicationAccessMgr applicationAccessMgr;
	private DatabaseLogging databaseLogging;

	public AppServerConfig() {
	}


	@Override
	public List<Dialogs> getDbCachedDialogs() throws ServerArchipelException {
		// An empty list counts as not cached, so if the database returns no dialogs, every call
		// queries again.
		if (dbCachedDialogs == null || dbCachedDialogs.isEmpty()) {

			dbCachedDialogs =
					serverSessionMgr.callInServerSession(accessMgr -> (accessMgr)
							.getAllDialogsMinimalInfo());
		}

		return dbCachedDialogs;
	}

	public void updateDBLoggingSettings() {
		log.info("UpdateDBLoggingSettings started");
		DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
		// retrieveDatabaseLoggingSettings yields null when reading fails, and that null is passed
		// on to databaseLogging as is.
		databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
		log.info("UpdateDBLoggingSettings completed");
	}

	/**
	 * @return the database logging settings, or null if they could not be read
	 */
	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
		DatabaseSettingsLoggingInfo dli = null;
		try {

			dli = serverSessionMgr.callInServerSession(accessMgr -> (accessMgr)
					.retrieveDatabaseLoggingSettings());
		} catch (ServerArchipelException e) {

			// The error is only logged, so callers get null instead of an exception.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading Database(Logging)Settings!");
		}

		return dli;
	}

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
		try {

			serverSessionMgr.runInServerSession(accessMgr -> (accessMgr)
					.updateDatabaseLoggingSettings(dsli));
		} catch (ServerArchipelException ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating Database(Logging)Settings!");
		}

		// Runs even when storing failed and was only logged, so the in-memory logging settings can
		// differ from the database.
		databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
	}


	public void registerApplicationServer(String hardwareKey) throws ServerArchipelException {
		try {
			// Opens a nested session on the server session for the work below. The finally block
			// always closes it, including on failure.
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());

			ApplicationServer as =
					applicationAccessMgr.getRegisteredServer(getHostName(), getPortNumber());

			if (as == null) {
				as = new ApplicationServer();
			}

			as.setServerName(getHostNameUpperCase());
			as.setServerPort(getPortNumber());

			final ApplicationServer serverForRegistration = as;

			// The record returned by createOrStoreApplicationServer, not the local one, becomes
			// applicationServer.
			setApplicationServer(
					serverSessionMgr.callInServerSession(accessMgr -> (accessMgr)
							.createOrStoreApplicationServer(serverForRegistration, hardwareKey)));
		} catch (Exception e) {

			// Any exception, including a failed lookup, goes to ExceptionHandlerServer.handle with
			// the localized registration message.
			ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"));
		} finally {

			ServerSessionMgr.endNestedSession();
		}
	}

	public void debugDatabase(String databaseUsername) throws ServerArchipelException {
		log.info("Debug database started");
		serverSessionMgr.runInServerSession(
				accessMgr -> (accessMgr).debugDatabase(databaseUsername));
		log.info("Debug database ended");
	}

	public void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException {
		log.info("Synchronize license languages started");
		serverSessionMgr.runInServerSession(accessMgr -> (accessMgr)
				.synchronizeLicenseLanguages(licenseLanguages));
		log.info("Synchronize license languages ended");
	}

	public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
		log.info("Synchronize dialogs descriptions started");
		serverSessionMgr.runInServerSession(
				accessMgr -> (accessMgr).synchronizeDialogsDescriptions(dialogs));
		log.info("Synchronize dialogs descriptions ended");
	}

	public void synchronizeWebMenuDialogsDescriptions() throws ServerArchipelException {
		log.info("Synchronize WebMenu dialogs descriptions started");
		serverSessionMgr.runInServerSession(
				accessMgr -> (accessMgr).synchronizeWebMenuDialogsDescriptions());
		log.info("Synchronize WebMenu dialogs descriptions ended");
	}

	public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
		appServer.checkAppServerStopped();
		return serverSessionMgr.callInServerSession(
				accessMgr -> (accessMgr).getSoundConfiguration(id));
	}

	public Map<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
		// Each call queries the database; the resulting map is not kept here.
		return serverSessionMgr.callInServerSession(
				accessMgr -> (accessMgr).buildListOfReportServers());
	}


	@Override
	public String getHostNameUpperCase() {
		// hostName must be set through setHostName first; for example, appsrv1 becomes APPSRV1.
		return hostName.toUpperCase();
	}

	@Override
	public int getPortNumber() {
		return serverPort;
	}

	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	/**
	 * @return the appConnTimeoutMin
	 */
	public int getAppConnTimeoutMin() {
		return appConnTimeoutMin;
	}

	/**
	 * @param appConnTimeoutMin the appConnTimeoutMin to set
	 */
	public void setAppConnTimeoutMin(int appConnTimeoutMin) {
		this.appConnTimeoutMin = appConnTimeoutMin;
	}

	/**
	 * @return the serverRestPort
	 */
	public int getServerRestPortNumber() {
		return serverRestPort;
	}

	/**
	 * @param serverRestPort the serverRestPort to set
	 */
	public void setServerRestPort(int serverRestPort) {
		this.serverRestPort = serverRestPort;
	}

	@Override
	public int getRMIDiagnosticsPort() throws ServerArchipelException {
		appServer.checkAppServerStopped();
		// Read from the database on each call rather than held in a field like the other ports.
		return serverSessionMgr
				.callInServerSession(accessMgr -> (accessMgr)
						.getRMIDiagnosticsPort());
	}

}
