package obvatia.util;

import obvatia.dto.DTOCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

/**
 * This class makes processing of the given file(s) easier. All of the methods
 * are static thus allowing the user of the class to avoid creating a
 * (meaningless) instance of this class.
 */
public class ABSFileUtils {

	/**
	 * This class contains only static methods.
	 */
	private ABSFileUtils() {
	}

	/**
	 * This is the actual log mask used for generating unique mask.
	 */
	private static String lastUniqueLogMask = "";
	/**
	 * This is a dummy Object for synchronization.
	 */
	private static final Object logMaskLock = new Object();

	/**
	 * This method creates a zip archive using the passed list of file with
	 * possible names to be processed.
	 * 
	 * @param filesToBeZipped - this is a list of names of the files to be put in the zip archive
	 * @param zipFileName - this is the name of the zip archive the files are to be put in
	 * @throws IOException if an I/O error has occurred
	 */
	public static void zipFiles(List<String> filesToBeZipped, String zipFileName) throws IOException {
		FileOutputStream dest = new FileOutputStream(zipFileName);
		// Closing the ZipOutputStream also closes the buffered stream and dest, which finishes the
		// archive.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
			Iterator<String> filesIt = filesToBeZipped.iterator();
			while (filesIt.hasNext()) {
				String fileName = filesIt.next();
				// Null names and paths that do not exist are skipped without error. An empty list
				// still creates an empty archive.
				if (fileName != null) {
					File file = new File(fileName);
					if (!file.exists()) {
						continue;
					}
					addFileToArchive(out, file);
				}
			}
		}
	}

	/**
	 * This method adds a file to the zip archive.
	 * 
	 * @param out - a ZipOutputStream
	 * @param file - a file to be added to the archive
	 * @throws IOException if an I/O error has occurred
	 */
	private static void addFileToArchive(ZipOutputStream out, File file) throws IOException {
		byte[] data = new byte[2048];
		try (FileInputStream fi = new FileInputStream(file); BufferedInputStream origin = new BufferedInputStream(fi, 2048)) {
			// Only the bare file name is stored, so two input paths with the same name produce
			// duplicate entry names in the archive.
			ZipEntry entry = new ZipEntry(file.getName());
			// putNextEntry closes the previous entry, so no explicit closeEntry is needed between
			// files.
			out.putNextEntry(entry);
			int count;
			while ((count = origin.read(data, 0, 2048)) != -1) {
				out.write(data, 0, count);
			}
		}
	}

	/**
	 * This method returns unique mask for log files which will consist of year, month, day of month, hour and minute.
	 * The invocation of the method is synchronized so it can be used safely from all application threads.
	 * 
	 * @return unique mask for log files
	 */
	public static final String getUniqueMaskForLogFile() {
		String logMask;
		synchronized (logMaskLock) {
			final Calendar cal = ABSCalendar.getInstance();
			DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm");
			logMask = dateTimeFormatter.format(cal.getTime().toInstant().atZone(ZoneId.systemDefault()));
			// The mask has minute resolution. A call whose mask is not after the last one issued
			// moves forward past it, so three calls at 10h05 give 10h05, 10h06 and 10h07. The loop
			// only advances a local copy of the calendar.
			while (logMask.compareTo(lastUniqueLogMask) <= 0) {
				cal.add(Calendar.MINUTE, 1);
				logMask = dateTimeFormatter.format(cal.getTime().toInstant().atZone(ZoneId.systemDefault()));
			}
			// This records the returned mask so the next call inside the lock can tell it has
			// already been issued.
			lastUniqueLogMask = logMask;
		}
		return logMask;
	}

	/**
	 * This method wraps the logging steps so it is not duplicated in multiple logging contexts.
	 * Levels 1 to 5 map to info, warn, error, trace and debug; other values log nothing.
	 * 
	 * @param logger - the object used for logging
	 * @param level - the logging level
	 * @param message - the message to be added to the log
	 */
	public static void logMessage(Logger logger, int level, String message) {
		switch (level) {
		case 1: {
			logger.info(message);
			break;
		}
		case 2: {
			logger.warn(message);
			break;
		}
		case 3: {
			logger.error(message);
			break;
		}
		case 4: {
			logger.trace(message);
			break;
		}
		case 5: {
			logger.debug(message);
			break;
		}
		// Any other level is ignored without logging.
		default:
		}
	}

	/**
	 * This method checks if a file exists and, if so, deletes it.
	 * 
	 * @param file - the name of the file to be deleted
	 */
	public static void deleteFileIfExists(String file) {
		try {
			Path filePath = Paths.get(file);
			// Files.delete throws if the file vanishes between the check and the call. That
			// IOException is only logged.
			if (filePath.toFile().exists()) {
				Files.delete(filePath);
			}
		} catch (IOException ioe) {
			ExceptionHandler.handleWithLogOnly(ioe,
					"An exception has occurred while trying to delete the file: " + file + "(" + ioe.getMessage() + ")");
		}
	}

	/**
	 * This method places the given information in a timestamped file in the log folder.
	 * 
	 * @param information - the text to be written
	 * @param fileName - the prefix of the file name
	 */
	public static void logInformationInFile(final String information, final String fileName) {
		// "SS" writes the first two digits of the fraction of a second. Two calls within the same
		// hundredth of a second with the same prefix name the same file.
		Path threadDumpFile = Paths.get(ABSFolders.getInstance().getLogFolder() + File.separator + fileName
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSS")) + ".log");
		BufferedWriter bufferedWriter = null;
		try {
			if (!Files.exists(threadDumpFile)) {
				Files.createFile(threadDumpFile);
			}
			// This writer truncates an existing file, so any earlier content at this path is
			// replaced, not appended to.
			bufferedWriter = Files.newBufferedWriter(threadDumpFile, StandardCharsets.UTF_8);
			bufferedWriter.write(information);
		} catch (IOException ioe) {
			ExceptionHandler.handleWithLogOnly(ioe,
					"An exception has occurred while trying to create the thread dump file: " + ioe.getMessage());
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException ioe) {
					ExceptionHandler.handleWithLogOnly(ioe,
							"An exception has occurred while trying to close the buffered writer: " + ioe.getMessage());
				}
			}
		}
	}

	/**
	 * Checks if the folder exists. If not a FileNotFoundException is thrown
	 * 
	 * @param folder
	 *            the folder to be checked
	 * @throws FileNotFoundException
	 *             if the folder does not exist
	 */
	public static void checkFolderExists(String folder) throws FileNotFoundException {
		File file = new File(folder);
		if (!file.exists()) {
			String msg = "Folder " + folder + " does not exist!";
			throw new FileNotFoundException(msg);
		}
	}

	public static boolean fileExist(String exportDir, String exportFile) {
		File f = new File(exportDir + File.separatorChar + exportFile);
		return f.exists();
	}

	/**
	 * This method returns a temporary file name used for printing reports.
	 * The format is filename_workstation_timestamp.~~~ where spaces in the
	 * timestamp are replaced by '_' and colons by '-'.
	 * 
	 * @param printFileName     name of the file to be printed
	 * @param workstationCode the workstation code from where the report is to be sent
	 * @return the file name in the requested format
	 */
	public static String getReportFileNameTemp(String printFileName, String workstationCode) {
		Calendar now = ABSCalendar.getInstance();
		String hlpStr = workstationCode;
		printFileName += '_' + hlpStr.trim();
		// Timestamp.toString gives the date, a space, the time with colons, and fractional
		// seconds. The space becomes '_' and the colons become '-', so the name holds no
		// separators that are invalid in file names.
		hlpStr = new Timestamp(now.getTime().getTime()).toString().replace(' ', '_');
		printFileName += '_' + hlpStr.trim().replace(':', '-');
		// The ".~~~" suffix marks the file as temporary.
		printFileName += ".~~~"; // for temporary files
		return printFileName;
	}
	
	/**
	 * Obtains the name of the file without the file path.
	 * 
	 * @param filePath - the file path
	 * @return the name of the file without the file path
	 */
	public static String getFileName(String filePath) {
		// If there is no separator, lastIndexOf returns -1 and the whole string is returned.
		return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
	}

	public static void replaceTextInFile(final Map<String, DTOCode> map, final String filePath) throws IOException {
		List<String> modifiedFileContents = getModifiedFileContentsAsList(map, filePath);
		storeListToFile(modifiedFileContents, filePath);
	}

	public static List<String> getOriginalFileContentsAsList(final String filePath) {
		List<String> listFileLines = new ArrayList<>();
		// FileReader uses the platform default charset, and so does storeListToFile. A read
		// failure is logged and yields the lines read so far, or an empty list.
		try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = br.readLine()) != null) {
				listFileLines.add(line);
			}
		} catch (IOException ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Unable to read file: " + filePath);
		}
		return listFileLines;
	}

	public static void storeListToFile(final List<String> fileLineList, final String filePath) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath))) {
			for (String line : fileLineList) {
				bw.write(line);
				bw.newLine();
			}
		} catch (IOException ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Unable to write to file: " + filePath);
		}
	}

	private static List<String> getModifiedFileContentsAsList(final Map<String, DTOCode> changes, final String filePath) throws IOException {
		// A read failure is thrown, so the file is not written back with partial or no contents.
		List<String> listFileLines = new ArrayList<>(Files.readAllLines(Paths.get(filePath), Charset.defaultCharset()));

		// Lines are compared with all whitespace removed, so "KEY = 01" matches key "KEY" plus
		// code "01". The replacement is written without that spacing.
		List<String> reversedFileLines = new ArrayList<>(
				listFileLines.stream().map(e -> e.replaceAll("\\s", "")).collect(Collectors.toList()));
		Collections.reverse(reversedFileLines);
		reversedFileLines.forEach(line -> {
			// Only the first map entry whose key plus code matches is applied to a line. The break
			// stops the search there.
			for (Map.Entry<String, DTOCode> entry : changes.entrySet()) {
				String textToFind = entry.getKey() + entry.getValue().getCode();
				String newLineValue = entry.getKey() + entry.getValue().getDescription();
				if (line.equals(textToFind)) {
					// The target index is the line's position in the reversed list mapped back to
					// the original order, so it lands on the last original line whose
					// whitespace-stripped text equals this one. With 5 lines and a match at
					// reversed index 1, this sets index 5 - 1 - 1 = 3.
					listFileLines.set(listFileLines.size() - reversedFileLines.indexOf(line) - 1, newLineValue);
					break;
				}
			}
		});

		return listFileLines;
	}

    /**
     * Updates or inserts a specified parameter in a properties file.
     *
     * @param propertiesFilePath - the full path to the properties file
     * @param parameterName      - the name of the parameter to be updated or inserted
     * @param parameterValue     - the value of the parameter
     * @throws IOException if an I/O error occurs
     */
	public static void updateOrInsertProperty(String propertiesFilePath, String parameterName, String parameterValue) throws IOException {
		
		File file = new File(propertiesFilePath);
		boolean propertyExists = false;
		List<String> fileContent = new ArrayList<>();

		// Read the file and check if the parameter exists
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmedLine = line.trim();
				if (!trimmedLine.startsWith("#") && trimmedLine.contains("=")) {
					// A limit of 2 keeps any later '=' in the value. Comment lines starting with
					// '#' and lines without '=' are copied unchanged.
					String[] parts = trimmedLine.split("=", 2);
					String currentName = parts[0].trim();
					// Every uncommented line with this name is rewritten, not just the first.
					// Other lines keep their original, untrimmed text.
					if (currentName.equals(parameterName)) {
						propertyExists = true;
						line = parameterName + "=" + parameterValue;
					}
				}
				fileContent.add(line);
			}
		}

		// If the parameter does not exist, add it
		if (!propertyExists) {
			// A missing parameter is appended as the last line of the file.
			fileContent.add(parameterName + "=" + parameterValue);
		}

		// Write the updated content back to the file
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			for (String contentLine : fileContent) {
				writer.write(contentLine);
				writer.newLine();
			}
		}									
	}
}
