package obvatia.proxy;

import obvatia.util.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for choosing the application server to connect to.
 */
public final class ProxyAppServerUtils {

    private ProxyAppServerUtils() {
    }

    /**
     * The servers in their configured order, but starting with the one at serverName:portNumber
     * (the one last used) and going round to the servers listed before it. When that server is
     * not in the list the configured order is kept.
     */
    public static List<ServerConfiguration> getSortedAvailableServers(List<ServerConfiguration> availableServers,
            String serverName, int portNumber) {
        List<ServerConfiguration> sorted = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (availableServers == null) {
            return sorted;
        }

        // start stays 0 when nothing matches, which keeps the configured order. The host name is
        // compared ignoring case, the port exactly. If a server is listed twice, the first match
        // wins.
        int start = 0;
        for (int i = 0; i < availableServers.size(); i++) {
            ServerConfiguration configuration = availableServers.get(i);
            if (configuration.getNSPort() == portNumber && configuration.getNSServer() != null
                    && configuration.getNSServer().equalsIgnoreCase(serverName)) {
                start = i;
                break;
            }
        }

        for (int i = 0; i < availableServers.size(); i++) {
            // For example, with A, B, C, D and C last used (start 2), the result is C, D, A, B.
            sorted.add(availableServers.get((start + i) % availableServers.size()));
        }
        return sorted;
    }
}
