/*
 * Runs one diagnostics session for the report server as a singleton. start records the id, host
 * and port, removes leftover .rpt files and cc.log from the log folder, and launches a
 * DiagnosticsThread that holds this object as its Stoppable. stop asks the thread to stop and then
 * zips the error log, crystalclear.properties, the rolling log files, the .rpt files and the log
 * named by log.file. The zip is written into the log folder, which is then cleared again. The
 * started flag makes each start and stop act only once per session.
 */
package obvatia.reportserver.diagnostics;

import obvatia.diagnostics.DiagnosticsThread;
import obvatia.diagnostics.Stoppable;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ReportServerDiagnostics implements Stoppable {
    /**
     * Set by start and cleared by stop; each method returns early when the flag is already in the
     * state it would set.
     */
    private boolean started;
    private String id = "";
    private DiagnosticsThread reportServerDiagnosticsThread;
    private String hostName;
    private int portNumber = -1;

    private final static String CC_LOG = "cc.log";

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates exactly one instance.
     */
    private static class ReportServerDiagnosticsHolder {
        private static ReportServerDiagnostics instance = new ReportServerDiagnostics();
    }

    private ReportServerDiagnostics() { }

    public static ReportServerDiagnostics getInstance() {
        return ReportServerDiagnosticsHolder.instance;
    }

    public void start(String id, String user, long maximumDuration, String hostName, int portNumber) {
        if (started)
            return;

        started = true;
        this.id = id;
        this.hostName = hostName;
        this.portNumber = portNumber;

        // The archive built by stop then holds only .rpt files and cc.log written after this
        // point. A clearing failure is logged, and the session still starts.
        try {
            clearLogFolder();
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception occurred while trying to clear the log folder for diagnostics!");
        }

        reportServerDiagnosticsThread = new DiagnosticsThread(maximumDuration, this, "ReportServerDiagnostics");
        reportServerDiagnosticsThread.start();
    }

    @Override
    public synchronized void stop() {
        if (!started)
            return;

        // Cleared before archiving, so a repeated stop returns at once instead of zipping twice.
        started = false;

        reportServerDiagnosticsThread.requestStop();

        try {
            zipDiagnosticFiles();
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception occurred while trying to archive the report server folder for diagnostics!");
        }
    }

    protected void zipDiagnosticFiles() throws IOException {
        String logFolder = ABSFolders.getInstance().getLogFolder();
        String configFolder = ABSFolders.getInstance().getConfigFolder();
        List<String> files = new ArrayList<>();

        // Each path is added without checking that the file exists.
        String reportServerErrorLog = logFolder + ExceptionHandler.getFileName("", "ReportServerErrorLog");

        files.add(reportServerErrorLog);

        String crystalClearPropertiesFile = configFolder + "crystalclear.properties";

        files.add(crystalClearPropertiesFile);

        // The rolling logs are read from getLogFolderNEW, not the classic log folder, and matched
        // by a name fragment.
        File dirLog = new File(ABSFolders.getInstance().getLogFolderNEW());
        // add the rolling log here
        File[] dirLogFiles = dirLog.listFiles();

        if (dirLogFiles != null) {
            for (File file: dirLogFiles) {
                if (file.getName().contains("ReportServerRollingFile"))
                    files.add(file.getAbsolutePath());
            }
        }

        // add reports here
        File[] reportFiles = Paths.get(ABSFolders.getInstance().getLogFolder()).toFile().listFiles((File dir, String filename) -> filename.endsWith(".rpt"));

        if (reportFiles != null) {
            for (File reportFile: reportFiles)
                files.add(reportFile.getAbsolutePath());
        }

        // If crystalclear.properties cannot be read, the IOException leaves this method before
        // zipping and clearing; stop then logs it.
        try (InputStream crystalClearPropertiesFileInputStream = new FileInputStream(crystalClearPropertiesFile)) {
            Properties crystalClearProperties = new Properties();

            crystalClearProperties.load(crystalClearPropertiesFileInputStream);

            String logFile = crystalClearProperties.getProperty("log.file");

            // A missing or empty log.file falls back to cc.log in the log folder, the same name
            // clearLogFolder deletes.
            if ((logFile == null) || logFile.isEmpty())
                logFile = ABSFolders.getInstance().getLogFolder() + CC_LOG;

            files.add(logFile);
        }

        try {
            // For id "42", host "srv1" and port 8080 the archive is
            // "diagnostics-reportserver-srv1_8080-42.zip". A zipping failure is logged and
            // clearing still runs.
            ABSFileUtils.zipFiles(files, logFolder + getDiagnosticsFileZipName(id, hostName, portNumber));
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception has occurred while archiving files: " + ioe.getMessage());
        }

        clearLogFolder();
    }

    protected void clearLogFolder() throws IOException {
        // Walks the log folder and its subfolders. Only files ending in ".rpt" or named exactly
        // cc.log are deleted, and a failed delete is logged while the walk continues.
        Files.walkFileTree(Paths.get(ABSFolders.getInstance().getLogFolder()), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
                if (file.getFileName().toFile().toString().endsWith(".rpt") || (CC_LOG.equals(file.getFileName().toFile().toString()))) {
                    try {
                        Files.delete(file);
                    } catch (IOException ioe) {
                        ExceptionHandler.handleWithLogOnly(ioe, "Could not delete file " + file + " while cleaning log folder for diagnostics!");
                    }
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }


    private static String getDiagnosticsFileZipName(String id, String hostName, int portNumber) {
        return  "diagnostics-reportserver-" + hostName + "_" + portNumber + "-" + id + ".zip";
    }
    
    public boolean isStarted() {
        return started;
    }

}
