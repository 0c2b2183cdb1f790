package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.TransactionManager;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.util.ABSSystemUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The application server starts as its Main starts it (settings file, Spring context over obvatia,
 * ServerMgr.startServer) on an in-memory H2 database and free ports, and stops again.
 */
class ServerStartTest {

	@TempDir
	Path folder;

	static String databaseUrl(String database) {
		// Without DB_CLOSE_DELAY: the database lives only while a connection to it is open. Each
		// test gives its own name so servers do not share data.
		return "jdbc:h2:mem:" + database + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,DAY,YEAR,MONTH,ROW;"
				+ "INIT=RUNSCRIPT FROM 'classpath:db/schema/init.sql'";
	}

	/**
	 * Writes the settings of a server on the in-memory database and the ports into the folder;
	 * returns the settings file.
	 */
	static Path settings(Path folder, String database, int rmiPort, int restPort) throws IOException {
		return Files.writeString(folder.resolve("AppServer.properties"), String.join("\n", "DBUrl=" + databaseUrl(database),
				"DBConnectionFactory=org.h2.jdbcx.JdbcDataSource", "DBUser=OBVATIA", "DBPassword=obvatia",
				"DBMinPoolSize=1", "DBMaxPoolSize=5", "ServerHost=localhost", "RMIPort=" + rmiPort, "RESTPort=" + restPort));
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The context Main started. */
	static ConfigurableApplicationContext context() throws ReflectiveOperationException {
		// Main keeps its context in a private static field named context; renaming that field
		// breaks this.
		Field field = Main.class.getDeclaredField("context");
		field.setAccessible(true);
		return (ConfigurableApplicationContext) field.get(null);
	}

	@Test
	void startsConnectedWithBridgeAndRestPortThenStops() throws Exception {
		int rmiPort = freePort();
		int restPort = freePort();
		Main.main(new String[] { settings(folder, "serverstart", rmiPort, restPort).toString(), "-console" });
		ServerMgr serverMgr = Main.getBean(ServerMgr.class);
		try {
			assertEquals(IServerMgr.STATE_STARTED, serverMgr.getServerState());

			// the server registered itself in the database, committed
			ApplicationServer registered = Main.getBean(ServerSessionMgr.class)
					.callInServerSession(mgr -> mgr.getRegisteredServer("localhost", rmiPort));
			// An id above 0 shows the row was stored and committed.
			assertTrue(registered != null && registered.getID() > 0);

			// the caches are loaded (the server user)
			AppServerCache cache = Main.getBean(AppServerCache.class);
			// User 0 is the server user.
			assertEquals("SERVER", cache.getSysUserName(0));

			// a client reaches the managers through the bridge in the RMI registry
			IRemoteBridge bridge = ProxyAppServerCommon.retrieveRemoteBridge(true, "localhost", rmiPort);
			IServerMgr remoteServerMgr = ABSSystemUtils.getProxy(IServerMgr.class, bridge::invoke, null, null, null);
			assertEquals(IServerMgr.STATE_STARTED, remoteServerMgr.getServerState());

			// the REST controllers answer on the REST port (refused without a token)
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + restPort + "/")).build(), HttpResponse.BodyHandlers.ofString());
			// Any 4xx answer counts, since the request carries no token.
			assertTrue(response.statusCode() >= 400 && response.statusCode() < 500, "status " + response.statusCode());

			serverMgr.stopServer();
			assertEquals(IServerMgr.STATE_STOPPED, serverMgr.getServerState());
			// After the stop there is no transaction manager, and the RMI bridge is gone from the
			// registry.
			assertNull(TransactionManager.getInstance());
			assertNull(cache.getSysUserName(0), "caches emptied");
			assertThrows(NamingException.class, () -> ProxyAppServerCommon.retrieveRemoteBridge(true, "localhost", rmiPort));
		} finally {
			// Runs also after the stop above, so a second stop must do no harm; the Spring context
			// is closed after it, even when an assertion failed.
			serverMgr.stopServer();
			context().close();
		}
	}
}
