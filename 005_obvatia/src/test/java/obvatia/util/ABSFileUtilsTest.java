/*
 * Exercises the static file helpers on files made in a JUnit temporary folder. The helpers cover
 * zipping, unique log name masks, logging by level, deleting, writing into the log folder,
 * existence checks, report temp names, storing and reading lines, code replacement and property
 * updates. One test points the shared folder settings singleton at the temporary folder and
 * restores the old install folder afterwards, because other code reads that same singleton.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvatia.dto.DTOCode;

/**
 * File utilities on files and folders made in a temporary folder.
 */
class ABSFileUtilsTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes the lines to a file in the temporary folder and returns that file's full path as
	 * text.
	 */
	private String write(String name, String... lines) throws IOException {
		return Files.write(dir.resolve(name), Arrays.asList(lines)).toString();
	}

	/**
	 * Returns the entry names of the zip; the try block closes the ZipFile before returning.
	 */
	private static Set<String> entries(String zip) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			return zipFile.stream().map(e -> e.getName()).collect(Collectors.toSet());
		}
	}

	@Test
	void zipHoldsTheExistingFilesOnly() throws Exception {
		String zip = dir.resolve("out.zip").toString();
		// The list mixes a real file, a null and a path that does not exist. Only the real file
		// may end up in the zip, stored under its bare name.
		ABSFileUtils.zipFiles(Arrays.asList(write("a.txt", "a"), null, dir.resolve("gone.txt").toString()), zip);

		assertEquals(Set.of("a.txt"), entries(zip));
	}

	@Test
	void logMasksStayUniqueWithinOneMinute() {
		// Three masks fetched back to back must all differ.
		Set<String> masks = Stream.generate(ABSFileUtils::getUniqueMaskForLogFile).limit(3)
				.collect(Collectors.toSet());

		assertEquals(3, masks.size());
	}

	@Test
	void logMessageGoesToTheLevelsMethod() {
		List<String> calls = new ArrayList<>();
		// A JDK dynamic proxy stands in for the Logger. It records each call's method name and
		// first argument, and returns null for every call.
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
				(proxy, method, args) -> {
					calls.add(method.getName() + " " + args[0]);
					return null;
				});

		// Level 3 is expected to reach error, while level 9 must log nothing at all.
		ABSFileUtils.logMessage(logger, 3, "disk full");
		ABSFileUtils.logMessage(logger, 9, "ignored");

		assertEquals(List.of("error disk full"), calls);
	}

	@Test
	void deleteFileIfExists() throws Exception {
		String file = write("old.txt", "x");

		ABSFileUtils.deleteFileIfExists(file);
		assertFalse(new File(file).exists());
		// Deleting a file that is already gone must not throw.
		assertDoesNotThrow(() -> ABSFileUtils.deleteFileIfExists(file));
	}

	@Test
	void informationIsWrittenToAFileInTheLogFolder() throws Exception {
		String installDir = ABSFolders.getInstance().getInstallDir();
		// This changes a shared singleton, so the finally block restores the old install folder
		// even when an assertion fails.
		ABSFolders.getInstance().initFolderSettings(dir.toString());
		try {
			Files.createDirectories(dir.resolve("log"));
			ABSFileUtils.logInformationInFile("thread dump", "dump_");

			try (Stream<Path> files = Files.list(dir.resolve("log"))) {
				Path file = files.findFirst().orElseThrow();
				// The file name is expected to be the prefix, two groups of eight digits joined by
				// an underscore, and ".log".
				assertTrue(file.getFileName().toString().matches("dump_\\d{8}_\\d{8}\\.log"));
				assertEquals("thread dump", Files.readString(file));
			}
		} finally {
			ABSFolders.getInstance().initFolderSettings(installDir);
		}
	}

	@Test
	void missingFolderOrFileIsTold() {
		assertThrows(FileNotFoundException.class, () -> ABSFileUtils.checkFolderExists(dir.resolve("none").toString()));
		assertDoesNotThrow(() -> ABSFileUtils.checkFolderExists(dir.toString()));
		assertFalse(ABSFileUtils.fileExist(dir.toString(), "none.txt"));
	}

	@Test
	void reportTempFileNameHasNoSeparators() {
		String name = ABSFileUtils.getReportFileNameTemp("invoice", " WS1 ");

		// The spaces around the workstation are trimmed. The rest of the name is digit groups
		// joined by dashes and underscores, a dot, digits and the "~~~" suffix.
		assertTrue(name.matches("invoice_WS1_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.\\d+\\.~~~"), name);
	}

	@Test
	void fileNameDropsThePath() {
		assertEquals("report.pdf", ABSFileUtils.getFileName("out" + File.separator + "report.pdf"));
	}

	@Test
	void linesAreStoredAndReadBack() {
		String file = dir.resolve("lines.txt").toString();

		ABSFileUtils.storeListToFile(List.of("one", "two"), file);

		assertEquals(List.of("one", "two"), ABSFileUtils.getOriginalFileContentsAsList(file));
		// A missing file reads as an empty list, not an exception.
		assertTrue(ABSFileUtils.getOriginalFileContentsAsList(dir.resolve("none").toString()).isEmpty());
	}

	@Test
	void codeOfAKeyIsReplacedByItsDescription() throws Exception {
		String file = write("settings.txt", "KEY = 01", "OTHER=01");

		// The key "KEY=" still matches "KEY = 01" despite the spaces, and that line is rewritten
		// as "KEY=05". "OTHER=01" stays as it was.
		ABSFileUtils.replaceTextInFile(Map.of("KEY=", new DTOCode(1, "01", "05")), file);

		assertEquals(List.of("KEY=05", "OTHER=01"), Files.readAllLines(Path.of(file)));
	}

	@Test
	void replaceInAFileThatCannotBeReadWritesNothing() {
		Path file = dir.resolve("none.txt");

		// A missing file must raise IOException and must not be created by the attempt.
		assertThrows(IOException.class, () -> ABSFileUtils.replaceTextInFile(Map.of("KEY=", new DTOCode(1, "01", "05")), file.toString()));
		assertFalse(Files.exists(file));
	}

	@Test
	void propertyIsUpdatedOrAppended() throws Exception {
		String file = write("app.properties", "#port=1", " port = 1", "host=a=b");

		// The commented "#port=1" is left alone and " port = 1" becomes "port=2". The value
		// holding a second equals sign is kept, and the unknown key "user" is appended at the end.
		ABSFileUtils.updateOrInsertProperty(file, "port", "2");
		ABSFileUtils.updateOrInsertProperty(file, "user", "u");

		assertEquals(List.of("#port=1", "port=2", "host=a=b", "user=u"), Files.readAllLines(Path.of(file)));
	}
}
