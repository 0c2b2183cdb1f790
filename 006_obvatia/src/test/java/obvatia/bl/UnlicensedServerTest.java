/*
 * Starts one server for the whole class on its own in-memory H2 database, with no licence. The
 * database is seeded over a direct JDBC connection with a language, a user group, user ANN and one
 * access right. The static fields carry the connection, both ports and the server manager from the
 * @BeforeAll start to the tests and the @AfterAll stop. The tests check that a login over RMI and
 * a login over REST are both refused, and that a stored licence which fails verification keeps the
 * server unlicensed. The helpers let the tests read what the server committed.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.session.IAuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.LicenseException;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSSystemUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A started server without licence: a client's login is refused with LicenseException and leaves
 * no trace of the login, and a stored licence that cannot be verified leaves the server unlicensed.
 */
class UnlicensedServerTest {

	private static Connection database;
	private static int rmiPort;
	private static int restPort;
	private static ServerMgr serverMgr;

	@BeforeAll
	static void start(@TempDir Path folder) throws Exception {
		// Opened before the server starts so the seed rows exist in the database named
		// "unlicensed", the name settings() also gives the server; H2 drops an in-memory database
		// when its last connection closes, so this one stays open until stop().
		database = DriverManager.getConnection(ServerStartTest.databaseUrl("unlicensed"), "OBVATIA", "obvatia");
		update("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (?, ?, ?)", 1, "EN", "English");
		update("insert into USERGROUP (USERGROUP_ID, GROUPNAME, ACTIVE, SINGLETASK) values (?, ?, ?, ?)", 1, "Drivers", "Y", "N");
		// The password is hashed by the PBKDF2SHA256B64 encryption the row also names, with the
		// user id 7 as second argument; LOGGEDIN 0 and an empty LASTLOGINTIMESTAMP are the values
		// the login test expects to find again afterwards.
		update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERGROUP_ID, LANGUAGE_ID, USERNAME, PASSWORD, PASSWORDENCRYPTION, ACTIVE, SYSADMIN,"
				+ " LOCKEDOUT, LOGGEDIN) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 7, 1, 1, "ANN",
				new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("secret", 7), "PBKDF2SHA256B64", "Y", "N", "N", 0);
		update("insert into ACCESSRIGHTSLIST (ACCESSRIGHTSLIST_ID, CONTROLNAME, DIALOG_ID) values (?, ?, ?)", 3, "btnSave", 1);
		// The access right of user 7 (list entry 3) that a login writes again; the login test
		// checks that row 4 still exists after the rollback.
		update("insert into USERACCESSRIGHTSLIST (USERACCESSRIGHTSLIST_ID, OWNERSYSTEMUSER_ID, ACCESSRIGHTSLIST_ID, ACCESSLEVEL) values (?, ?, ?, ?)", 4, 7, 3, 2);
		rmiPort = ServerStartTest.freePort();
		Main.main(new String[] { ServerStartTest.settings(folder, "unlicensed", rmiPort, restPort = ServerStartTest.freePort()).toString(), "-console" });
		serverMgr = Main.getBean(ServerMgr.class);
		assertEquals(IServerMgr.STATE_STARTED, serverMgr.getServerState());
	}

	@AfterAll
	static void stop() throws Exception {
		// serverMgr stays null when start() failed before the bean was fetched; then only the
		// database connection is closed.
		if (serverMgr != null) {
			serverMgr.stopServer();
			ServerStartTest.context().close();
		}
		database.close();
	}

	/**
	 * Binds the values in order to the 1-based parameters; the connection is in the JDBC default
	 * auto-commit mode, so each insert is visible to the server's own connections at once.
	 */
	private static void update(String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = database.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	/**
	 * Returns the first column of the single row that a count(*) query gives.
	 */
	private static long count(String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = database.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void clientLoginIsRefusedAndRolledBack() throws Exception {
		IAuthenticationMgr authenticationMgr = ABSSystemUtils.getProxy(IAuthenticationMgr.class,
				ProxyAppServerCommon.retrieveRemoteBridge(true, "localhost", rmiPort)::invoke, null, null, null);

		// The password is hashed as a client sends it, so the login fails on the missing licence
		// and not on the credentials.
		assertThrows(LicenseException.class, () -> authenticationMgr.login("ANN", ABSCripto.encryptPassword("secret"), false, "", "127.0.0.1",
				4100, "1.0", false, false));

		assertEquals(0, authenticationMgr.getActiveConnectionsCount());
		assertFalse(serverMgr.hasConnectedUsers());
		// the login's own transaction (last login of the user, its access rights written again) is
		// rolled back; the peak users it stored in a new transaction are kept
		assertEquals(1, count("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = 7 and LOGGEDIN = 0 and LASTLOGINTIMESTAMP is null"));
		assertEquals(1, count("select count(*) from USERACCESSRIGHTSLIST where USERACCESSRIGHTSLIST_ID = 4"));
		assertEquals(1, count("select count(*) from PEAKUSERS"));
	}

	@Test
	void restLoginWithTheRightPasswordIsRefused() throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + restPort
				+ "/authentication/login")).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
						"{\"username\":\"ANN\",\"password\":\"secret\"}")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains("No valid licence"), response.body());
	}

	@Test
	void storedLicenceThatCannotBeVerifiedLeavesServerUnlicensed() throws Exception {
		long id = Main.getBean(ServerSessionMgr.class).callInServerSession(
				mgr -> mgr.storeFileLicenseIntoDatabase(new byte[] { 1, 2, 3 }, "License_PROD_Main_202401311530.ACME", "test"));
		assertEquals(1, count("select count(*) from LICENSEINFO where LICENSEINFO_ID = ?", id), "stored and committed");
		// The join ties the licence event to this server through the port it registered with,
		// which is the RMI port.
		assertEquals(1, count("select count(*) from LICENSEINFOEVENT E join APPLICATIONSERVER S on S.APPLICATIONSERVER_ID = E.APPLICATIONSERVER_ID"
				+ " where E.LICENSEINFO_ID = ? and S.SERVERPORT = ?", id, rmiPort), "stored for this server");

		// Three arbitrary bytes cannot be verified, so the check leaves no licensed plants and a
		// licence key whose id is -1 instead of the stored id.
		serverMgr.checkLicense();

		assertTrue(serverMgr.getLatestLicInfo().getPlants().isEmpty());
		assertEquals(-1, serverMgr.getLatestLicInfoKey().getLicenseInfoID());
	}
}
