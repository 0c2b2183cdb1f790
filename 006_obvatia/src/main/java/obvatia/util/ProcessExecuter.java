package obvatia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs commands of the operating system for the server (export scripts and the like) and logs
 * their output.
 */
public final class ProcessExecuter {

	private static final Logger logger = LogManager.getLogger();
	private static final ProcessExecuter INSTANCE = new ProcessExecuter();

	private ProcessExecuter() {
	}

	public static ProcessExecuter getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the command (the program and its arguments separated by spaces) and waits for it.
	 *
	 * @return the exit code of the command
	 */
	public int executeProcess(String command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command.trim().split("\\s+")));
		// Errors go into the same stream, so reading one stream is enough.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			// The output is read to its end before waitFor. Otherwise a full pipe buffer would
			// block both the command and this wait.
			while ((line = output.readLine()) != null) {
				logger.info(line);
			}
		}
		// An interrupt while waiting throws InterruptedException; the command keeps running.
		int exitCode = process.waitFor();
		logger.info("Command ended with exit code " + exitCode + ": " + command);
		return exitCode;
	}
}
