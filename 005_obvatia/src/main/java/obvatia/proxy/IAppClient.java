package obvatia.proxy;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ServerConfiguration;

import java.io.Serializable;
import java.util.List;

/**
 * The application a web client proxy works for: it names the servers to connect to, checks its
 * version against the server and reports errors and events in its own log. It is kept with the
 * proxy in the web session, so it is serializable.
 */
public interface IAppClient extends Serializable {

    /**
     * ProxyAppServerUtils.getSortedAvailableServers keeps this order and only rotates it to start
     * at the last used server.
     */
    List<ServerConfiguration> getAvailableServerConfigurations();

    void fillAndCheckVersion() throws ServerArchipelException;

    String getClientVersion();

    void handleException(Exception e, boolean logOnly, boolean exitOnFinally);

    void handleWithLogOnly(Exception e, String vMsg);

    void addToLog(String string);
}
