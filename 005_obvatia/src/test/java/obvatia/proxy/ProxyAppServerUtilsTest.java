/*
 * Checks the order in which configured servers are tried: the last used server, matched on name
 * and port, comes first, and the rest follow round the list in configured order.
 */
package obvatia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.util.ServerConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProxyAppServerUtilsTest {

    private static final List<ServerConfiguration> SERVERS = List.of(new ServerConfiguration("alpha", 1099),
            new ServerConfiguration("beta", 1099), new ServerConfiguration("beta", 2099));

    private static List<String> order(List<ServerConfiguration> servers) {
        return servers.stream().map(s -> s.getNSServer() + ":" + s.getNSPort()).collect(Collectors.toList());
    }

    @Test
    void startsWithLastUsedServerAndGoesRound() {
        // beta:2099 is last in the list, so the order wraps round to alpha:1099 and then
        // beta:1099; the name alone would have matched beta:1099 first.
        assertEquals(List.of("beta:2099", "alpha:1099", "beta:1099"),
                order(ProxyAppServerUtils.getSortedAvailableServers(SERVERS, "beta", 2099)));
    }

    @Test
    void unknownServerKeepsConfiguredOrder() {
        // With no match the configured order stays unchanged.
        assertEquals(List.of("alpha:1099", "beta:1099", "beta:2099"),
                order(ProxyAppServerUtils.getSortedAvailableServers(SERVERS, "gamma", 1099)));
    }
}
