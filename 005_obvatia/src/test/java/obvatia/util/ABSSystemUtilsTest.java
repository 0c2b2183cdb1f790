/*
 * Exercises ABSSystemUtils on inputs the tests build themselves: files in a temporary folder, a
 * Properties object, a busy single-thread pool, a server jar with a nested jar written on the fly,
 * and calls of the nested IPrintMgr interface. JUnit gives each test a fresh folder in dir and
 * deletes it afterwards. The jar test changes the thread's context class loader and restores it in
 * finally, so later code on the same thread sees the previous loader.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvatia.bl.ResumableProcessingMethod;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.JarNotFoundException;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;

/**
 * System utilities: zipping, properties, executors, the event thread, server lists, jars inside
 * the application server jar, and manager proxies.
 */
class ABSSystemUtilsTest {

	/**
	 * A manager interface whose print method is marked resumable and takes a CallbackObject, used
	 * both to build a RemoteInvocation and as the type of a proxy.
	 */
	public interface IPrintMgr {
		@ResumableProcessingMethod
		String print(String report, CallbackObject callback);
	}

	@TempDir
	Path dir;

	/**
	 * Returns a zip holding one entry; the try block closes the stream before toByteArray, because
	 * the zip's closing records are written only on close.
	 */
	private static byte[] zipBytes(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
		}
		return bytes.toByteArray();
	}

	@Test
	void packToZipCanRemoveThePackedFiles() throws Exception {
		Path a = Files.writeString(dir.resolve("a.log"), "a");
		Path b = Files.writeString(dir.resolve("b.log"), "b");
		String zip = dir.resolve("logs.zip").toString();

		// True removes the packed files, as checked below; each entry is named after the file
		// alone, not its path.
		ABSSystemUtils.packToZip(Arrays.asList(a.toString(), b.toString()), zip, true);

		try (ZipFile zipFile = new ZipFile(zip)) {
			assertEquals(Set.of("a.log", "b.log"), zipFile.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
		}
		assertFalse(Files.exists(a) || Files.exists(b));
	}

	@Test
	void numberPropertiesFallBackToTheDefault() {
		Properties props = new Properties();
		props.setProperty("timeout", "250");
		props.setProperty("blank", " ");
		props.setProperty("text", "abc");

		assertEquals(250L, ABSSystemUtils.readLongProperty(props, "timeout", 5L));
		assertEquals(5L, ABSSystemUtils.readLongProperty(props, "blank", 5L));
		assertEquals(250, ABSSystemUtils.readIntProperty(props, "timeout", 5));
		assertEquals(5, ABSSystemUtils.readIntProperty(props, "text", 5));
	}

	@Test
	void shutdownStopsABusyPool() {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.submit(() -> {
			Thread.sleep(60_000);
			return null;
		});

		// isTerminated is asserted straight after the call, so the call must not return while the
		// sixty-second sleep still runs.
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(pool, 100);

		assertTrue(pool.isTerminated());
	}

	@Test
	void runnableRunsOnTheEventThread() throws Exception {
		AtomicBoolean onEventThread = new AtomicBoolean();

		// The flag is read right after the call on the test thread, so the call waits until the
		// runnable has run on the event thread.
		ABSSystemUtils.executeOnEventDispatchThread(() -> onEventThread.set(SwingUtilities.isEventDispatchThread()));

		assertTrue(onEventThread.get());
		// An exception thrown inside the runnable must not reach the caller of the silent variant.
		assertDoesNotThrow(() -> ABSSystemUtils.executeOnEventDispatchThreadSilently(() -> {
			throw new IllegalStateException("failed on the event thread");
		}));
	}

	@Test
	void serverListIsParsedFromHostPortPairs() {
		// Spaces after the commas are trimmed; c has no port and :3 no host, so with no default
		// port both are dropped.
		List<ServerConfiguration> servers = ABSSystemUtils.parseAvailableServers("a:1, b:2, c, :3", null);
		assertEquals("a 1 b 2", servers.stream().map(s -> s.getNSServer() + " " + s.getNSPort())
				.collect(Collectors.joining(" ")));

		// A lone host takes the default port, here 7 after trimming.
		List<ServerConfiguration> single = ABSSystemUtils.parseAvailableServers("a", " 7 ");
		assertEquals(7, single.get(0).getNSPort());
		assertTrue(ABSSystemUtils.parseAvailableServers(" ", null).isEmpty());
	}

	@Test
	void businessUnitCodeOfLst() {
		assertTrue(ABSSystemUtils.isBUCodeFromLST("2430"));
		assertFalse(ABSSystemUtils.isBUCodeFromLST("2431"));
	}

	@Test
	void argumentsAreWrittenForTheLog() {
		assertEquals("!NULL!", ABSSystemUtils.getArgumentsAsString(null));
		assertEquals("!EMPTY LIST!", ABSSystemUtils.getArgumentsAsString(List.of()));
		assertEquals("[1, x]", ABSSystemUtils.getArgumentsAsString(List.of(1, "x")));
	}

	@Test
	void jarInsideTheApplicationServerJar() throws Exception {
		File serverJar = dir.resolve("server.jar").toFile();
		try (OutputStream out = new FileOutputStream(serverJar); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("BOOT-INF/lib/"));
			zip.putNextEntry(new ZipEntry("BOOT-INF/lib/xsd-schemas-5.2.jar"));
			// The nested jar's bytes are themselves a zip with a manifest carrying Hash: abc,
			// which is read back below.
			zip.write(zipBytes("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nHash: abc\n\n".getBytes(StandardCharsets.UTF_8)));
		}
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// With a null parent the loader sees only server.jar, and it becomes the context class
		// loader for the lookups.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {serverJar.toURI().toURL()}, null)) {
			thread.setContextClassLoader(loader);

			// Looked up by the name prefix xsd-schemas, without the version in the file name.
			try (JarInputStream jar = ABSSystemUtils.getJarFromInsideApplicationServerJarForWS("xsd-schemas")) {
				assertEquals("abc", jar.getManifest().getMainAttributes().getValue("Hash"));
			}
			assertNull(ABSSystemUtils.getJarFromInsideApplicationServerJarForWS("other"));
		} finally {
			thread.setContextClassLoader(previous);
		}
		// Back on the previous loader, this lookup throws JarNotFoundException where the WS
		// variant returned null for a missing name.
		assertThrows(JarNotFoundException.class, () -> ABSSystemUtils.getJarFromInsideApplicationServerJar("x.jar"));
	}

	@Test
	void resumableCallAndItsCallbackObject() throws Exception {
		CallbackObject callback = new CallbackObject("job-1");
		RemoteInvocation invocation = new RemoteInvocation(IPrintMgr.class,
				IPrintMgr.class.getMethod("print", String.class, CallbackObject.class), new Object[] {"r", callback},
				"s", null);

		assertTrue(ABSSystemUtils.isResumableProcessingMethod(invocation));
		// The very object passed as an argument comes back, not an equal copy.
		assertSame(callback, ABSSystemUtils.retrieveCallbackObjectFromRemoteInvocation(invocation));
		assertFalse(ABSSystemUtils.isResumableProcessingMethod(null));
	}

	@Test
	void proxySendsManagerCallsThroughTheInvoker() {
		List<RemoteInvocation> sent = new ArrayList<>();
		// The lambda is the invoker: it records each RemoteInvocation and answers with a result,
		// which the proxy unwraps as the return value of print.
		IPrintMgr mgr = ABSSystemUtils.getProxy(IPrintMgr.class, invocation -> {
			sent.add(invocation);
			return new RemoteInvocationResult("printed " + invocation.getArguments().get(0));
		}, "session-1", null, null);

		assertEquals("printed r1", mgr.print("r1", null));
		// The session UUID given to getProxy travels in each invocation.
		assertEquals("session-1", sent.get(0).getSessionUUID());
	}

	@Test
	void classNameWithoutPackage() {
		// The nested class keeps its $ separator; only the package is dropped.
		assertEquals("ABSSystemUtilsTest$IPrintMgr", ABSSystemUtils.getClassNameNoPackage(IPrintMgr.class));
	}
}
