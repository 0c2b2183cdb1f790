/*
 * Each test puts a Spring context holding only a mocked LogProcessJob into Main, and the log
 * reaches that mock through it. The test then writes lines and ends the log. With log job id 12,
 * the lines go to one database part and the end timestamp is set on job 12. With -1, no database
 * call happens and the lines land in a file in the temporary folder.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import obvatia.bl.Main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Where the lines of a process log go: to the run's log job in the database (one part for the
 * log, ended with the log), and to a file when the run has no log job even if the database is
 * asked for.
 */
class ScheduledProcessLogFileTest {

	private final LogProcessJob logProcessJob = mock(LogProcessJob.class);

	@TempDir
	Path folder;

	@BeforeEach
	void context() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(LogProcessJob.class, () -> logProcessJob);
		context.refresh();
		Main.setContext(context);
	}

	@Test
	void linesOfARunWithLogJobGoToOnePartOfTheJobOnly() throws Exception {
		// Part 77 is the one every line must go to; times(1) below shows it is made once and
		// reused for both lines.
		when(logProcessJob.createAbsLogProcessJobPart(any())).thenReturn(new AbsLogProcessJobPart(77));
		ScheduledProcessLogFile log = new ScheduledProcessLogFile("Cleanup", "20240601", "_Ok", 2, 12, 0, folder.toString());

		log.addMessageLinePlusNewLine("first");
		log.addMessageLine("second", 3);
		log.end();

		assertNull(log.getFile());
		verify(logProcessJob, times(1)).createAbsLogProcessJobPart(any());
		// The line added without a level is written with 2, and the second line keeps the 3 it was
		// given.
		verify(logProcessJob).writeAbsProcessLogLineToDB(77, "first", 2, -1);
		verify(logProcessJob).writeAbsProcessLogLineToDB(77, "second", 3, -1);
		verify(logProcessJob).updateAbsLogProcessJobForEndTimestamp(12);
	}

	@Test
	void runWithoutLogJobWritesToTheFile() throws Exception {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile("Cleanup", "20240601", "_Failed", 1, -1, 0, folder.toString());

		log.addMessageLinePlusNewLine("no connection");
		log.end();

		// The name joins process name, suffix and date: "Cleanup" + "_Failed" + "_" + "20240601".
		assertEquals("Cleanup_Failed_20240601", log.getLogFileName());
		String text = Files.readString(log.getFile().toPath(), StandardCharsets.UTF_8);
		// The line ends with CRLF whatever the platform, after a space that separates it from what
		// precedes it.
		assertTrue(text.endsWith(" no connection\r\n"), text);
		verifyNoInteractions(logProcessJob);
	}
}
