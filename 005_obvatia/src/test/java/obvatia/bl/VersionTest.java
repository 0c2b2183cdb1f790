package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import obvatia.exceptions.InvalidVersionException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSResourceBundle;

/**
 * Version's rules: comparing base, patch and hashes, database upgrades, Android levels, reading
 * version texts, and the check a program runs against the server before it starts.
 */
class VersionTest {

	private final Version version = Version.getInstance();

	/**
	 * Makes a server-API-typed DTO from the text and stores the given hash, which may be null.
	 */
	private static VersionDto v(String text, String hash) throws Exception {
		VersionDto dto = new VersionDto();
		Version.getInstance().setVersion(dto, text, Version.VER_SERVER_API, "server-api.jar");
		dto.setHash(hash);
		return dto;
	}

	/** A client whose jars, server API, resources and the remote server all carry 5.2.1.3. */
	@BeforeEach
	void sameVersionEverywhere() throws Exception {
		version.setRes(ABSResourceBundle.getBundle("MainFrame_Res"));
		version.setClientVersion(v("5.2.1.3", "h1"));
		// Patch versions and SNMP are cleared explicitly, so nothing set by an earlier test
		// through getInstance carries over.
		version.setPatchVersion(null);
		version.setServerApiVersion(v("5.2.1.3", "h1"));
		version.setServerPatchApiVersion(null);
		version.setRemoteServerVersion(v("5.2.1.3", "h1"));
		version.setRemoteServerPatchVersion(null);
		version.setResourcesVersion(v("5.2.1.3", "h1"));
		version.setIconsVersion(List.of(v("5.2.1.3", "h1")));
		version.setCommApiVersion(List.of(v("5.2.1.3", "h1")));
		version.setSnmpVersion(null);
	}

	@Test
	void listsCompareBasePatchAndHash() throws Exception {
		// Local list holds a base and its patch p4, both with hash h1.
		List<VersionDto> local = List.of(v("5.2.1.3", "h1"), v("5.2.1.3.p4", "h1"));

		// Only the base remotely matches; hash h2 fails unless the third argument is true; a
		// remote patch p5 fails even then; an empty remote list fails too.
		assertTrue(Version.compareVersions(local, List.of(v("5.2.1.3", "h1")), false));
		assertFalse(Version.compareVersions(local, List.of(v("5.2.1.3", "h2")), false));
		assertTrue(Version.compareVersions(local, List.of(v("5.2.1.3", "h2")), true));
		assertFalse(Version.compareVersions(local, List.of(v("5.2.1.3", "h1"), v("5.2.1.3.p5", "h1")), true));
		assertFalse(Version.compareVersions(local, List.of(), true));
	}

	@Test
	void patchMustBelongToItsBase() throws Exception {
		assertTrue(Version.compareBaseAndPatchVersions(List.of(v("5.2.1.3", null), v("5.2.1.3.p4", null))));
		assertFalse(Version.compareBaseAndPatchVersions(List.of(v("5.2.1.3", null), v("5.2.2.3.p4", null))));
	}

	@Test
	void databaseIsUpgradableOnlyForward() throws Exception {
		VersionDto db = new VersionDto();
		VersionDto srv = new VersionDto();
		// Database versions arrive as MAJOR_, MINOR_, MICRO_ and PATCH_ texts; here database and
		// server both carry 5.2.1 patch 3.
		version.setDBVersion(db, "MAJOR_5", "MINOR_2", "MICRO_1", "PATCH_3");
		version.setDBVersion(srv, "MAJOR_5", "MINOR_2", "MICRO_1", "PATCH_3");

		// Equal versions are not upgradable with the third argument false but are with it true;
		// once the server has no patch number, true no longer helps.
		assertFalse(Version.isDbVersionUpgradable(db, srv, false));
		assertTrue(Version.isDbVersionUpgradable(db, srv, true));
		srv.setPatchNo(null);
		assertFalse(Version.isDbVersionUpgradable(db, srv, true));
		// A server at micro 2 is ahead of micro 1, so the upgrade passes; swapping the arguments
		// asks to go backwards and fails.
		version.setDBVersion(srv, "MAJOR_5", "MINOR_2", "MICRO_2", null);
		assertTrue(Version.isDbVersionUpgradable(db, srv, false));
		assertFalse(Version.isDbVersionUpgradable(srv, db, true));
	}

	@Test
	void olderMinorWithTwoDigitMicroIsUpgradable() throws Exception {
		VersionDto db = new VersionDto();
		VersionDto srv = new VersionDto();
		// 3.2.10 against 3.3.0: the minor part decides, so the older version's two-digit micro
		// must not make it look newer.
		version.setDBVersion(db, "MAJOR_3", "MINOR_2", "MICRO_10", null);
		version.setDBVersion(srv, "MAJOR_3", "MINOR_3", "MICRO_0", null);

		assertTrue(Version.isDbVersionUpgradable(db, srv, false));
	}

	@Test
	void androidAppMustReachItsMinimumLevel() {
		// Each app code has its own minimum: LA accepts 6.0.5, RA rejects 8.9.9, ECA accepts
		// 1.0.0, and blank text is rejected.
		assertTrue(Version.isAndroidAppVersionCompatible(MobileAppCode.LA, "6.0.5"));
		assertFalse(Version.isAndroidAppVersionCompatible(MobileAppCode.RA, "8.9.9"));
		assertTrue(Version.isAndroidAppVersionCompatible(MobileAppCode.ECA, "1.0.0"));
		assertFalse(Version.isAndroidAppVersionCompatible(MobileAppCode.LA, " "));
	}

	@Test
	void versionTextsAreReadOrRejected() throws Exception {
		VersionDto db = new VersionDto();
		version.setDBVersion(db, "MAJOR_5", "MINOR_2", "MICRO_1", "PATCH_3");
		// Database form joins major, minor, micro and p plus the patch number, giving 5.2.1.p3,
		// and sets the type to VER_DB.
		assertEquals("5.2.1.p3", db.getFullAbsVersion());
		assertEquals(Version.VER_DB, db.getVersionType());

		VersionDto menu = new VersionDto();
		version.setMenuAppVersion(menu, "3.1.4");
		assertEquals("3.1.4", menu.toString());
		// Menu app text needs three parts; 3.1 is rejected.
		assertThrows(InvalidVersionException.class, () -> version.setMenuAppVersion(new VersionDto(), "3.1"));

		VersionDto oracle = new VersionDto();
		version.setOracleVersion(oracle, "19.3.0.0.0");
		assertEquals("19.3.0.0.0", oracle.toString());
		// A null version text is rejected rather than left empty.
		assertThrows(InvalidVersionException.class,
				() -> version.setVersion(new VersionDto(), null, Version.VER_CLIENT, "client.jar"));
	}

	@Test
	void clientMatchingTheServerPasses() {
		// Setup matches everywhere, so the client check passes even with hashes compared.
		assertDoesNotThrow(() -> version.checkVersion(Version.CLIENT, false));
	}

	@Test
	void missingServerApiIsReported() {
		version.setServerApiVersion(null);

		InvalidVersionException ex = assertThrows(InvalidVersionException.class,
				() -> version.checkVersion(Version.CLIENT, true));
		// The message starts with the name of the missing jar, server-api.jar.
		assertTrue(ex.getMessage().startsWith("server-api.jar"));
	}

	@Test
	void clientOfAnotherReleaseIsRejected() throws Exception {
		version.setClientVersion(v("5.2.1.4", "h1"));

		assertThrows(InvalidVersionException.class, () -> version.checkVersion(Version.CLIENT, true));
	}

	@Test
	void hashOfAnotherBuildIsRejectedUnlessRevisionIsIgnored() throws Exception {
		version.setRemoteServerVersion(v("5.2.1.3", "h2"));

		InvalidVersionException ex = assertThrows(InvalidVersionException.class,
				() -> version.checkVersion(Version.CLIENT, false));
		// With hashes compared, the remote hash h2 appears in parentheses in the message; ignoring
		// the revision lets the same setup pass.
		assertTrue(ex.getMessage().contains("(h2)"));
		assertDoesNotThrow(() -> version.checkVersion(Version.CLIENT, true));
	}

	@Test
	void patchOnTheServerOnlyIsRejected() throws Exception {
		// A server patch p1 without a matching client patch fails the check.
		version.setRemoteServerPatchVersion(v("5.2.1.3.p1", "h1"));

		assertThrows(InvalidVersionException.class, () -> version.checkVersion(Version.CLIENT, true));
	}

	@Test
	void webServiceChecksServerApiAgainstRemoteServer() throws Exception {
		// For ROUTEASSISTANT the server API, hash h1, is compared with the remote server, so
		// changing only the remote hash to h2 fails.
		assertDoesNotThrow(() -> version.checkVersion(Version.ROUTEASSISTANT, false));

		version.setRemoteServerVersion(v("5.2.1.3", "h2"));
		assertThrows(InvalidVersionException.class, () -> version.checkVersion(Version.ROUTEASSISTANT, false));
	}
}
