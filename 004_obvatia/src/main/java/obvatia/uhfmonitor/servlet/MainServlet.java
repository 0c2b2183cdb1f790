/*
 * Starts the UhfMonitor web application when the container loads it and reports its health to SNMP
 * monitoring. init copies servlet parameters into ServletInitParams, parses the available servers,
 * picks a log folder, starts the SNMP timer, then opens a proxy to the application server and
 * checks the module version. If any of that fails, it stops the timer and throws
 * UnavailableException. The servlet hands itself to the SNMP timer and exposes its state, name and
 * a self-test status that reuses one cached proxy. Static helpers log and return navigation
 * outcomes for callers inside a Faces request.
 */
package obvatia.uhfmonitor.servlet;

import obvatia.api.ManifestApiDummy;
import obvatia.bl.Version;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.InvalidVersionException;
import obvatia.proxy.AbstractWebClientProxyAppServer;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.rmi.log.ClientSocketLogger;
import obvatia.uhfmonitor.AppClient;
import obvatia.uhfmonitor.model.ServletInitParams;
import obvatia.uhfmonitor.util.UhfMonitorLogger;
import obvatia.uhfmonitor.util.Utils;
import obvatia.util.ABSSnmpUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.ExceptionHandler;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.ServerConfiguration;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.UnavailableException;
import jakarta.servlet.annotation.WebInitParam;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.jar.Manifest;

/**
 * nsServer and nsPort get these defaults unless deployment configuration overrides them;
 * stationNumber, BIContentFrameHeight and NOREVISION have none here, so getInitParameter returns
 * null for them when unset.
 */
@WebServlet(name = "MainServlet", loadOnStartup = 1, urlPatterns = "/uhfmonitor", initParams = {
		@WebInitParam(name = "nsServer", value = "localhost:1099"),
		@WebInitParam(name = "nsPort", value = "") })
public class MainServlet extends HttpServlet implements IAbsSnmpEnabledServlet {
	private static UhfMonitorLogger logger = new UhfMonitorLogger(MainServlet.class);

	// Set by startTimers and cleared by stopTimers; null means no timer is running, so repeated
	// stopTimers calls do nothing.
	private transient Timer snmpAgentTimer;
	// Proxy reused by the self-test polls, so each poll does not open a new server connection.
	private transient WebClientProxyAppServer selfTestProxy;
	// Set to 3 while init runs, 0 after a successful connection and 2 after a failed one.
	private int state;
	private String webServerName;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		state = 3;

		ServletInitParams servletInitParams = ServletInitParams.getInstance();

		// load parameter from web config
		readParams();

		// Must come after readParams, which fills the nsServer and nsPort read here. A null or
		// empty result is only logged, and init still goes on to try the connection.
		ArrayList<ServerConfiguration> serverConfigurations = ABSSystemUtils.parseAvailableServers(
				servletInitParams.getNsServer(), servletInitParams.getNsPort());

		logger.warn("Web Server Container: " + getServletContext().getServerInfo());

		if (serverConfigurations == null || serverConfigurations.isEmpty()) {
			logger.warn("Invalid server configurations found!");
			logger.warn("\tnsServer : " + servletInitParams.getNsServer());
			logger.warn("\tnsPort   : " + servletInitParams.getNsPort());
		}
		
		// Stored even when null or empty, so AppClient holds exactly what was parsed.
		AppClient.getInstance().setAvailableServerConfigurations(serverConfigurations);

		String path = getServletContext().getRealPath("");

		// try to create a log file in the logs subdirectory
		File logFolder = new File(path + File.separator + "logs");
		// If the logs folder cannot be created, log files go to the application root instead.
		if (!logFolder.exists() || !logFolder.isDirectory()) {
			if (!logFolder.mkdir()) {
				logFolder = new File(path);
			}
		}

		ExceptionHandler.setLogFileName(logFolder.getPath() + File.separator, "ABSSoluteUhfServer", false);
		ExceptionHandler.setWorkingMode(ExceptionHandler.WORKING_MODE_NORMAL);

		webServerName = getServletName() + " at " + path;
		// The timer starts before the connection attempt, which is why each failure path below
		// stops it again.
		startTimers(path);

		String fileName = logFolder.getPath() + File.separator + "ABSHealthCheckUhfServer.log";
		log("HealtchCheck log file: " + fileName);

		try {
			connectToAppServer();

			getServletContext().setAttribute("communication_with_ABS_server_is_ok", Boolean.TRUE);
			state = 0;
			log("==========>>>>>>>>>> SUCCESSFULLY DEPLOYED WEB APPLICATION UhfMonitor! <<<<<<<<<<==========");
		} catch (Exception e) {
			state = 2;
			log("Cannot connect to ABSSolute Server", e);
			getServletContext().setAttribute("communication_with_ABS_server_is_ok", Boolean.FALSE);

			// Destroy the servlet to stop any timer threads that may be still running,
			// this avoids having hanging threads after we throw an exception.
			destroy();
			// The single-argument UnavailableException marks the servlet as permanently
			// unavailable to the container.
			throw new UnavailableException("Cannot connect to ABSSolute Server");
		} finally {
			// Runs on success and failure alike; getWorkstation opens its own proxy and yields
			// null if that fails.
			AbstractWebClientProxyAppServer.logApplicationServers(fileName, serverConfigurations,
					servletInitParams.getInitialContextFactory() == null, null, true, getWorkstation());
		}
	}

	// Looks up the configured station number through the authentication manager of a freshly built
	// proxy; any exception is logged and gives null.
	private Workstation getWorkstation() {
		try {
			ServletInitParams servletInitParams = ServletInitParams.getInstance();
			WebClientProxyAppServer webClientProxyAppServer = new WebClientProxyAppServer(AppClient.getInstance(), true);
			return webClientProxyAppServer.getAuthenticationMgr()
					.getWorkstationByNumber(servletInitParams.getStationNumber());
		} catch (Exception e) {
			log("Workstation cannot be retrieved", e);
			return null;
		}
	}

	private void readParams() {
		String nsServer = getInitParameter("nsServer");
		String nsPort = getInitParameter("nsPort");
		String stationNumber = getInitParameter("stationNumber");

		ServletInitParams servletInitParams = ServletInitParams.getInstance();
		servletInitParams.setNsServer(nsServer);
		servletInitParams.setNsPort(nsPort);
		servletInitParams.setStationNumber(stationNumber);

		long biContentHeight = 0;
		try {
			// The value is parsed as an int and widened to long. Integer.parseInt throws
			// NumberFormatException for null too, so "800" gives 800 while a missing value or
			// "abc" gives 10000.
			biContentHeight = Integer.parseInt(getInitParameter("BIContentFrameHeight"));
		} catch (NumberFormatException ex) {
			biContentHeight = 10000L;
			logger.error("", ex);
		}
		servletInitParams.setBiContentHeight(biContentHeight);

		// Boolean.parseBoolean gives false for null or anything but a case-insensitive "true", so
		// version checks run unless NOREVISION is set to true.
		servletInitParams.setNoRevision(Boolean.parseBoolean(getInitParameter("NOREVISION")));
	}

	/**
	 * Cleans up resources that are not needed anymore.
	 */
	@Override
	public void destroy() {
		// Also called by init after a failed connection; stopTimers' null check means the timer is
		// not cancelled twice.
		super.destroy();
		stopTimers();
		ClientSocketLogger.getInstance().stopLogging();
	}

	/**
	 * Connect as normal client to the application server.
	 *
	 * @throws Exception
	 *             if no connection could be established.
	 */
	private void connectToAppServer() throws Exception {
		WebClientProxyAppServer proxy = null;

		ServletInitParams servletInitParams = ServletInitParams.getInstance();

		log("Finding available ABSSolute Server");
		log("\tnsServer: " + servletInitParams.getNsServer());
		log("\tnsPort  : " + servletInitParams.getNsPort());

		try {
			// If building the proxy throws, the timers are stopped before the exception goes back
			// to init.
			proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
		} catch (Exception e) {
			// On failure we release all timers that may have been started
			stopTimers();
			throw e;
		}

		// Registered before the version check, so the proxy stays registered even if that check
		// throws.
		Utils.setWebClientProxyNoSession(proxy);

		try {
			new ManifestApiDummy();
			final boolean noRevision = servletInitParams.isNoRevision();
			if (!noRevision) {
				// The WAR manifest passed here may be null if it cannot be read.
				Version.getInstance().fillVersionForWebModule(proxy.getServerVersionCheckMgr(),
						ExceptionHandlerBase.getErrorLog(), this.getServletContext().getRealPath(""),
						VersionEnum.UHFMONITOR, getWarManifest());
			}
			// These attributes are set even when NOREVISION skips filling, in which case they hold
			// whatever Version already contains.
			getServletContext().setAttribute("version", Version.getInstance().getAbsWebVersion());
			getServletContext().setAttribute("versionFull", Version.getInstance().getAbsWebVersionFull());
			if (!noRevision) {
				Version.getInstance().checkVersion(Version.UHFMONITOR, noRevision);
			}
		} catch (InvalidVersionException ex) {
			log(ex.getOriginalMessage(), ex);

			String invVersionMsg = ex.getOriginalMessage();

			// Newlines become <br/> so the message can be shown on a web page; for example "a",
			// newline, "b" becomes "a<br/>b".
			invVersionMsg = invVersionMsg.replace("\n", "<br/>");
			getServletContext().setAttribute("invalidVersionFound", invVersionMsg);

			// allow version exceptions to be displayed on the Webpage
			throw ex;
		}

		log("ABSSolute Proxy Server Connection Successful established");
	}

	// Logs the session id with the outcome and returns the page unchanged. It must run during a
	// Faces request, and getSession creates a session if the request has none.
	public static String navigate(String page) {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		final HttpSession session = request.getSession();

		logger.warn(session.getId() + " navigate to " + page);
		return page;
	}

	public static String navigateRedirect(String page) {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		final HttpSession session = request.getSession();

		// Stored before the redirect suffix is appended, so the session keeps the bare page name.
		session.setAttribute("dashboard", page);

		// force a new page request after this redirect.
		page += "?faces-redirect=true";
		logger.warn(session.getId() + " navigate to " + page);
		// Example: "home.xhtml" returns "home.xhtml?faces-redirect=true".
		return page;
	}

	public static void logStackTrace(Exception e) {
		// The trace is printed into a string so it reaches the logger as one warn entry.
		try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw);) {
			e.printStackTrace(pw);
			logger.warn(sw.toString());
		} catch (IOException ioe) {
			logger.warn("MainServlet.logStackTrace " + ioe.getMessage());
		}
	}

	public static void logInfo(String strMessage) {
		logger.warn(strMessage);
	}

	public static void logInfo(String strMessage, Exception e) {
		logger.warn(strMessage);
	}

	public void logOutFromAppServer() {
		// nothing to do
	}

	public void logInToAppServer() throws Exception {
		// nothing to do
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public String getWebServerName() {
		return webServerName;
	}

	@Override
	public int getSelfTestStatus() {
		// Starts as not-available; if no proxy can be obtained, the null check below turns it into
		// error.
		int status = ABSSystemUtils.SELF_TEST_STATUS_NOT_AVAILABLE;
		WebClientProxyAppServer webClientProxyAppServer = null;

		try {
			// The proxy is built once and reused across polls; it is dropped only when a status
			// call throws, so the next poll builds a new one.
			if (selfTestProxy == null) {
				selfTestProxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
			}
			webClientProxyAppServer = selfTestProxy;
		} catch (Exception ex) {
			status = ABSSystemUtils.SELF_TEST_STATUS_NOT_AVAILABLE;
		}

		if (webClientProxyAppServer == null) {
			status = ABSSystemUtils.SELF_TEST_STATUS_ERROR;
		} else {
			try {
				status = webClientProxyAppServer.getAppServerMgr().getServerSelfTestStatus();

				// A server answer of not-available is turned into error, so this method never
				// returns not-available.
				if (status == ABSSystemUtils.SELF_TEST_STATUS_NOT_AVAILABLE) {
					status = ABSSystemUtils.SELF_TEST_STATUS_ERROR;
				}
			} catch (Exception ex) {
				selfTestProxy = null;
				status = ABSSystemUtils.SELF_TEST_STATUS_ERROR;
			}
		}

		return status;
	}

	@Override
	public AbsSnmpAgentType getType() {
		return AbsSnmpAgentType.UHFMONITOR;
	}

	private void startTimers(String path) {
		Object[] initArgs = new Object[] { this, path };

		// The servlet passes itself and the deployment path to the timer, and keeps the returned
		// timer so stopTimers can cancel it.
		snmpAgentTimer = ABSSnmpUtils.createAndScheduleSNMPTimer(AbsSnmpAgentType.UHFMONITOR, initArgs);
	}

	private void stopTimers() {
		// Stop the SNMP agent if it was started
		if (snmpAgentTimer != null) {
			// The agent is stopped before the timer is cancelled, and clearing the field makes a
			// second call do nothing.
			ABSSnmpUtils.stopSNMPAgent(AbsSnmpAgentType.UHFMONITOR);

			snmpAgentTimer.cancel();
			snmpAgentTimer = null;
		}
	}

	/**
	 * Reads the manifest file that is located in the WAR.
	 *
	 * @return The manifest file from the WAR or null in case of an error
	 */
	public Manifest getWarManifest() {
		try {
			// Read through the servlet context from the deployed WAR; try-with-resources closes
			// the stream, and a missing file or read error both give null.
			try (InputStream inputStream = getServletContext().getResourceAsStream("/META-INF/MANIFEST.MF")) {
				if (inputStream != null) {
					return new Manifest(inputStream);
				} else {
					logger.error("Manifest file not found in the WAR");
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}
}
