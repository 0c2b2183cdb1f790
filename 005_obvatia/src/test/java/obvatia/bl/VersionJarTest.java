/*
 * Tests Version against real jar files: each test writes small zips holding only a manifest into a
 * JUnit temporary folder, makes that folder the install folder (and, for web jars, the web path),
 * then reads versions, class paths and hashes back. Other tests set java.class.path or the
 * thread's context class loader to check how jars are found through the class path, that a patch
 * jar precedes its base, how missing libraries are reported, and that a web module holding the
 * server API patch is rejected. Install folder and class path are captured at construction and put
 * back after each test.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.WrongClassPathOrder;

/**
 * Version reading jars: manifests of installed and web jars, the class path, and libraries that
 * are missing.
 */
class VersionJarTest {

	private final Version version = Version.getInstance();
	/**
	 * Captured when JUnit creates the test instance, before installIntoTempDir runs, so restore
	 * can put back the real install folder and class path.
	 */
	private final String installDir = ABSFolders.getInstance().getInstallDir();
	private final String classPath = System.getProperty("java.class.path");

	/**
	 * Fresh empty folder for each test, deleted by JUnit afterwards; every jar written below lands
	 * in it.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void installIntoTempDir() throws IOException {
		// Makes the temporary folder the install folder, so installed jars are looked up by name
		// there.
		ABSFolders.getInstance().initFolderSettings(dir.toString());
	}

	@AfterEach
	void restore() throws IOException {
		ABSFolders.getInstance().initFolderSettings(installDir);
		// Several tests overwrite java.class.path; without this, later tests would run with a
		// class path that points into a deleted folder.
		System.setProperty("java.class.path", classPath);
	}

	/**
	 * Writes a zip with one META-INF/MANIFEST.MF entry: the Manifest-Version header, the given
	 * lines, then a trailing newline, which the manifest format needs to keep the last line.
	 * Missing parent folders are created first, so paths under WEB-INF/lib work.
	 */
	private static File jar(File file, String manifest) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			out.write(("Manifest-Version: 1.0\n" + manifest + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	@Test
	void installedJarGivesItsVersionWhenTheManifestNamesTheEntry() throws Exception {
		jar(dir.resolve("reportserver.jar").toFile(), "Name: ABS\nSpecification-Version: 5.2.1.3\n");

		assertEquals("5.2.1.3", version.getVersionFromJarFile("reportserver.jar", "ABS"));
		// Asking for a name the manifest does not give, or for a jar that is not installed, throws
		// JarNotFoundException instead of returning null.
		assertThrows(JarNotFoundException.class, () -> version.getVersionFromJarFile("reportserver.jar", "Other"));
		assertThrows(JarNotFoundException.class, () -> version.getVersionFromJarFile("missing.jar", "ABS"));
	}

	@Test
	void installedJarGivesItsClassPath() throws Exception {
		jar(dir.resolve("client.jar").toFile(), "Class-Path: server-api.jar icons.jar\n");

		assertEquals("server-api.jar icons.jar", version.getClassPathFromManifestFile(null, "client.jar"));
		// The Class-Path value comes back as one space-separated string; a jar missing from the
		// install folder gives null rather than an exception.
		assertNull(version.getClassPathFromManifestFile(null, "missing.jar"));
	}

	@Test
	void webJarGivesTheVersionOfItsSection() throws Exception {
		// Web jars are looked up under WEB-INF/lib of this path, which is why the jars below are
		// written there.
		version.setWebJarsPathForWebService(dir.toString());
		// The leading newline leaves a blank line after the main attributes, which opens a
		// separate manifest section named obvatia/uhfmonitor/ holding the version.
		jar(dir.resolve("WEB-INF/lib/uhfmonitor.war").toFile(),
				"\nName: obvatia/uhfmonitor/\nSpecification-Version: 5.2.1.3\n");

		assertEquals("5.2.1.3", version.getVersionFromWEBJarFile("uhfmonitor.war", "obvatia/uhfmonitor/"));
		assertThrows(JarNotFoundException.class,
				() -> version.getVersionFromWEBJarFile("uhfmonitor.war", "obvatia/other/"));
	}

	@Test
	void hashIsReadFromTheJarOrMappedFromItsRevision() throws Exception {
		version.setWebJarsPathForWebService(dir.toString());
		jar(dir.resolve("WEB-INF/lib/a.jar").toFile(), "Hash: 0123abc\n");
		jar(dir.resolve("WEB-INF/lib/b.jar").toFile(), "Revision: 82534\n");

		assertEquals("0123abc", version.getHashFromJar(null, "a.jar"));
		// b.jar has no Hash entry, only a Revision, yet a hash comes back; the expected text is
		// what Version derives from revision 82534.
		assertEquals("8120bca3b71", version.getHashFromJar(null, "b.jar"));
		// A jar without a patch hash gives an empty string, not null.
		assertEquals("", version.getPatchHashFromPatchedJar(null, "b.jar"));
	}

	@Test
	void jarIsFoundOnTheClassPathOrBesideAJarThatNamesIt() throws Exception {
		File api = jar(dir.resolve("server-api.jar").toFile(), "");
		File client = jar(dir.resolve("client.jar").toFile(), "Class-Path: server-api.jar\n");

		// x.jar is listed but never written; server-api.jar, the second entry, is still found and
		// returned as written on the class path.
		System.setProperty("java.class.path", dir.resolve("x.jar") + File.pathSeparator + api);
		assertEquals(api.toString(), version.getJarPathFromClasspath("server-api.jar"));

		// Now only client.jar is listed; server-api.jar is found beside it because client.jar's
		// Class-Path names it.
		System.setProperty("java.class.path", client.toString());
		assertEquals(api.toString(), version.getJarPathFromClasspath("server-api.jar"));
		// A jar neither listed nor named by a listed jar's Class-Path gives an empty string, not
		// null.
		assertEquals("", version.getJarPathFromClasspath("resources.jar"));
	}

	@Test
	void patchMustComeFirstOnTheClassPath() {
		// Patch jar after its base fails and the reverse passes; the lib paths do not exist, so
		// the check works on the class path text alone.
		System.setProperty("java.class.path", "lib/client.jar" + File.pathSeparator + "lib/patchclient.jar");
		assertThrows(WrongClassPathOrder.class, () -> Version.checkOrderOfPatch("client.jar"));

		System.setProperty("java.class.path", "lib/patchclient.jar" + File.pathSeparator + "lib/client.jar");
		assertDoesNotThrow(() -> Version.checkOrderOfPatch("client.jar"));
	}

	@Test
	void missingLibrariesAreReported() throws Exception {
		// Nothing is installed in the temporary folder, so these libraries are missing and
		// reported through JarNotFoundException.
		assertThrows(JarNotFoundException.class, () -> version.fillServerVersion(null, VersionEnum.SERVER_API));
		assertThrows(JarNotFoundException.class, () -> version.fillVersion(null, Version.VER_ICONS));
		assertThrows(JarNotFoundException.class, () -> version.fillResourcesVersion(null));
		// A missing SNMP library is not an error: it gives an empty list.
		assertTrue(version.fillVersion(null, Version.VER_SNMP).isEmpty());

		// A server implementation that is not loaded comes back as one entry whose version reads
		// 0.0.0.nothing instead of throwing.
		List<VersionDto> notLoaded = version.fillServerVersion(null, VersionEnum.SERVER_IMPL);
		assertEquals("0.0.0.nothing", notLoaded.get(0).getFullAbsVersion());
	}

	@Test
	void manualVersionStandsInForTheJarsVersion() throws Exception {
		VersionDto manual = new VersionDto();
		version.setVersion(manual, "5.2.1.3", Version.VER_CLIENT, "client.jar");
		// With a manual version set, fillVersion answers without any jar: the result takes the
		// manual text, the requested type and no hash.
		version.setManualVersionArgument(manual);
		try {
			List<VersionDto> api = version.fillVersion(null, Version.VER_SERVER_API);

			assertEquals(1, api.size());
			assertEquals("5.2.1.3", api.get(0).getFullAbsVersion());
			assertEquals(Version.VER_SERVER_API, api.get(0).getVersionType());
			assertNull(api.get(0).getHash());
		} finally {
			// Reset in finally so the manual version set on the instance from getInstance cannot
			// change what later tests read.
			version.setManualVersionArgument(null);
		}
	}

	@Test
	void webModuleMustNotShipTheServerApiPatch() throws Exception {
		// Gives Version its message bundle before running the check that is expected to throw.
		version.setRes(ABSResourceBundle.getBundle("MainFrame_Res"));
		File patch = jar(dir.resolve("patchserver-api.jar").toFile(), "");
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// Null parent keeps the system class path out of view, so only this one jar is visible
		// through the context class loader.
		try (URLClassLoader war = new URLClassLoader(new URL[] {patch.toURI().toURL()}, null)) {
			thread.setContextClassLoader(war);
			assertThrows(InvalidVersionException.class, version::checkWebModuleForPatchJars);

			// Once the file is gone the same loader no longer finds the jar, and the check passes.
			patch.delete();
			assertDoesNotThrow(version::checkWebModuleForPatchJars);
		} finally {
			// Restored so later tests run with the thread's usual class loader.
			thread.setContextClassLoader(previous);
		}
	}
}
