/*
 * Provides one shared instance that supplies the proxies with their server list and sends their
 * errors and warnings to the log. The instance is built on the first getInstance call. The server
 * list is cached after the first read that has a faces context. Every log call goes through
 * logger(), which rebuilds the transient logger after deserialization.
 */
package obvatia.x.util;

import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppClient;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ServerConfiguration;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;

import java.util.List;

/**
 * The web client as seen by its proxies: the application servers to connect to come from the
 * context parameters nsServer and nsPort of the web application; errors go to the web client log.
 */
public class AppClient implements IAppClient {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization; logger() recreates it.
     */
    private transient WebClientLogger logger = new WebClientLogger(AppClient.class);

    private List<ServerConfiguration> availableServerConfigurations;

    /**
     * The holder class is loaded on the first getInstance call, so the JVM builds the instance
     * once and in a thread-safe way, with no locking in getInstance.
     */
    private static class InstanceHolder {
        private static final AppClient INSTANCE = new AppClient();
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private AppClient() {
    }

    public static AppClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private WebClientLogger logger() {
        if (logger == null) {
            logger = new WebClientLogger(AppClient.class);
        }
        return logger;
    }

    /**
     * Read once, during the first request that needs them.
     */
    @Override
    public synchronized List<ServerConfiguration> getAvailableServerConfigurations() {
        FacesContext context = FacesContext.getCurrentInstance();
        // Outside a request the faces context is null, so the method returns null if nothing has
        // been read yet and tries again on the next call. Once set, the list is never read again.
        // The method is synchronized, so two first requests cannot parse the list at the same
        // time.
        if (availableServerConfigurations == null && context != null) {
            ExternalContext externalContext = context.getExternalContext();
            availableServerConfigurations = ABSSystemUtils.parseAvailableServers(
                    externalContext.getInitParameter("nsServer"), externalContext.getInitParameter("nsPort"));
        }
        return availableServerConfigurations;
    }

    @Override
    public void fillAndCheckVersion() throws ServerArchipelException {
    }

    @Override
    public String getClientVersion() {
        return null;
    }

    @Override
    public void handleException(Exception e, boolean logOnly, boolean exitOnFinally) {
        // logOnly and exitOnFinally do not change anything here; each exception is logged at error
        // level with the same fixed message.
        logger().error("Cannot process your request : ", e);
    }

    @Override
    public void handleWithLogOnly(Exception e, String vMsg) {
        // The caller's message replaces the fixed text used by handleException.
        logger().error(vMsg, e);
    }

    @Override
    public void addToLog(String string) {
        // Entries added this way are written at warn level.
        logger().warn(string);
    }
}
