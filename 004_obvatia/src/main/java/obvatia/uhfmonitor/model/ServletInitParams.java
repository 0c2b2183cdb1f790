/*
 * Holds the web application's configuration in one shared instance, created when the class loads.
 * MainServlet.readParams fills the name-server address and port, the station number, the BI
 * content height and the no-revision flag from servlet init parameters during init. Later steps of
 * init read them back, for example when parsing the server list and deciding whether to check
 * versions. The other fields are plain properties with no defaults, so any that no caller sets
 * read as null, 0 or false. No accessor is synchronized; the values are written during servlet
 * init, before the connection attempt.
 */
package obvatia.uhfmonitor.model;

import java.io.Serializable;

/**
 * Singleton class to store servlet initialization parameters.
 * 
 */
public class ServletInitParams implements Serializable {
    // The instance is created eagerly instead of lazily.
    // Thread safety guaranteed by virtual machine.
    private static ServletInitParams instance = new ServletInitParams();

    private String userName;
    private String password;
    private String stationNumber;
    /**
     * Name-server address exactly as given in the init parameter; MainServlet passes it with
     * nsPort to ABSSystemUtils.parseAvailableServers. The servlet's default value is
     * localhost:1099.
     */
    private String nsServer;
    /**
     * Kept as a String and not parsed here; the servlet's default value is an empty string.
     */
    private String nsPort;
    private String reportServer;
    /**
     * The port fields are plain ints and stay 0 until a setter is called.
     */
    private int reportServerPort;
    private int reportServerRMIPort;

    private String documentFilePath;
    private boolean autoCreateCustomInformationFolders;
    /**
     * MainServlet passes whether this is null as a flag when it writes the application-server list
     * to the health-check log.
     */
    private String initialContextFactory;
    private String urlProvider;

    /**
     * Taken from the BIContentFrameHeight init parameter; readParams stores 10000 when that
     * parameter is missing or is not a whole number.
     */
    private long biContentHeight;
    /**
     * When true, MainServlet skips filling in version data and skips the version check against the
     * server.
     */
    private boolean noRevision;

    // Private as only the get method is intended
    // to return the instance of this class to users
    private ServletInitParams() {
        super();
    }

    /**
     * @return the ServletInitParams singleton instance.
     */
    public static ServletInitParams getInstance() {
        // Every caller gets the same object, so a setter call changes the value seen by all later
        // readers of the instance.
        return instance;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStationNumber() {
        return stationNumber;
    }

    public void setStationNumber(String stationNumber) {
        this.stationNumber = stationNumber;
    }

    public String getNsServer() {
        return nsServer;
    }

    public void setNsServer(String nsServer) {
        this.nsServer = nsServer;
    }

    public String getNsPort() {
        return nsPort;
    }

    public void setNsPort(String nsPort) {
        this.nsPort = nsPort;
    }

    public String getReportServer() {
        return reportServer;
    }

    public void setReportServer(String reportServer) {
        this.reportServer = reportServer;
    }

    public int getReportServerPort() {
        return reportServerPort;
    }

    public void setReportServerPort(int reportServerPort) {
        this.reportServerPort = reportServerPort;
    }

    public int getReportServerRMIPort() {
        return reportServerRMIPort;
    }

    public void setReportServerRMIPort(int reportServerRMIPort) {
        this.reportServerRMIPort = reportServerRMIPort;
    }

    public String getDocumentFilePath() {
        return documentFilePath;
    }

    public void setDocumentFilePath(String documentFilePath) {
        this.documentFilePath = documentFilePath;
    }

    public boolean isAutoCreateCustomInformationFolders() {
        return autoCreateCustomInformationFolders;
    }

    public void setAutoCreateCustomInformationFolders(boolean autoCreateCustomInformationFolders) {
        this.autoCreateCustomInformationFolders = autoCreateCustomInformationFolders;
    }

    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    public void setInitialContextFactory(String initialContextFactory) {
        this.initialContextFactory = initialContextFactory;
    }

    public String getUrlProvider() {
        return urlProvider;
    }

    public void setUrlProvider(String urlProvider) {
        this.urlProvider = urlProvider;
    }

    public long getBiContentHeight() {
        return biContentHeight;
    }

    public void setBiContentHeight(long biContentHeight) {
        this.biContentHeight = biContentHeight;
    }

    public boolean isNoRevision() {
        return noRevision;
    }

    public void setNoRevision(boolean noRevision) {
        this.noRevision = noRevision;
    }
}
