/*
 * Starts the report server from the command line. It prints a start banner, turns on legacy merge
 * sort, and sets up arguments and logging through MainReportServer. Unless a manual version
 * argument is present, it checks that both server libraries can be loaded and that the versions of
 * the report server, resources, SNMP agent and server libraries agree. It then hands control to
 * MainReportServer.mainFunction. Any exception along the way becomes a message for
 * ExceptionHandler and ends the process with exit code 1.
 */
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * ABS Report Server Single class application.
 */
public class Main {

    /** Resources jar file. */
    public static final String RESOURCES_JAR = "resources.jar";

    /**
     * Main entry into ReportServer.
     *
     * @param args command line
     */
    public static void main(String[] args) {
        try {
            // Locale.ENGLISH keeps the weekday abbreviation, such as "Mon", independent of the
            // machine's default locale.
            String message = "Starting at Report Server at "
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEE yyyy-MM-dd HH:mm:ss",
                                                                             Locale.ENGLISH));
            System.out.println(message);
            // This standard JDK switch makes object sorts use the older merge sort instead of
            // TimSort. TimSort can throw IllegalArgumentException when a comparator breaks its
            // contract, and the legacy sort does not.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

            // Runs before any version check. Both checks below are skipped whenever
            // getVersionManualArgument returns non-null.
            MainReportServer.readArgsAndInitLog(args);
            MainReportServer.initLoggerContext();
            // The library presence check runs before the properties singleton is created, so a
            // missing library stops startup before configuration is read.
            if (Version.getInstance().getVersionManualArgument() == null) {
                checkServerJarIncludes();
            }

            // Called only to create the singleton; the returned instance is discarded. It exists
            // before checkVersions runs.
            ReportServerPropertiesImpl.getInstance();

            if (Version.getInstance().getVersionManualArgument() == null) {
                checkVersions();
            }
            
            // Reached only when every check above either passed or was skipped.
            MainReportServer.mainFunction(args, null);
        } catch (Exception ex) {
            String message = null;
            // A message ending in ".jar", compared case-insensitively, is read as a missing jar
            // name. For example, the message "x.JAR" becomes "Error initializing Report
            // Server!\nJar x.JAR not found!". Any other message, including a null one, is appended
            // unchanged.
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().endsWith(".jar")) {
                message = "Error initializing Report Server!" + "\n" + "Jar " + ex.getMessage() + " not found!";
            } else {
                message = "Error initializing Report Server!" + "\n" + ex.getMessage();
            }
            ExceptionHandler.handle(ex, message);
            // Exits with status 1 after reporting, so a failed start never falls through to a
            // running server.
            System.exit(1);
        }
    }

    /**
     * Check for right jar file to be in class path.
     *
     * @throws ClassNotFoundException if a required server library is missing
     */
    private static void checkServerJarIncludes() throws ClassNotFoundException {
        try {
            // Class.forName loads and initializes the class named by the enum entry. On failure a
            // modal error dialog without a parent frame is shown first, and then the exception is
            // rethrown so main reports it and exits.
            Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
        } catch (ClassNotFoundException cnfe) {
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            throw cnfe;
        }
        try {
            // Reached only if the first library was found, so at most one dialog is shown per
            // start.
            Class.forName(VersionEnum.SERVER_COMMON.getClassToInstantiate());
        } catch (ClassNotFoundException cnfe) {
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_COMMON.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            throw cnfe;
        }
    }

    /**
     * Check the base and patch versions of the jars.
     *
     * @throws Exception if the versions are not equal.
     */
    private static void checkVersions() throws Exception {
        // Each failed check throws a RuntimeException whose message lists the versions involved,
        // and main turns it into an exit. The order is: report server base against patch,
        // resources against report server, the SNMP agent (only when its list is non-null), the
        // server API, and finally the pairing of the API and common patches.
        final Version version = Version.getInstance();
        List<VersionDto> reportServerVersion = null;
        List<VersionDto> snmpAgentVersion = null;
        List<VersionDto> serverApiVersion = null;
        List<VersionDto> serverCommonVersion = null;
        VersionDto resourcesVersion = null;

        // Element 0 of each list is the base version and element 1 the patch version.
        reportServerVersion = version.fillVersion(ExceptionHandlerBase.getErrorLog(), Version.VER_REPORTSERVER);
        // Resources yield a single VersionDto rather than a base and patch list, so they are
        // compared only with the report server's base entry.
        resourcesVersion = version.fillResourcesVersion(ExceptionHandlerBase.getErrorLog());
        snmpAgentVersion = version.fillVersion(ExceptionHandlerBase.getErrorLog(), Version.VER_SNMP);
        serverApiVersion = version.fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_API);
        serverCommonVersion = version.fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_COMMON);

        // check the ReportServer.jar base and patch versions, then that resources.jar matches it
        if (!Version.compareBaseAndPatchVersions(reportServerVersion)) {
            throw new RuntimeException("Invalid reportserver.jar version."
                    + "\nReportServer version: " + reportServerVersion.get(0).toString()
                    + "\nReportServer patch version: " + reportServerVersion.get(1).toString()
            );
        }
        // Resources must be compatible with the report server base version. In addition, unless
        // MainReportServer.isNoRevision() is true, a non-null resources hash must equal the report
        // server base hash. A null resources hash skips the hash comparison entirely.
        if (!resourcesVersion.isVersionCompatibleTo(reportServerVersion.get(0))
                || (MainReportServer.isNoRevision() == false && resourcesVersion.getHash() != null && !resourcesVersion.getHash().equals(reportServerVersion.get(0).getHash()))) {
            throw new RuntimeException("Invalid resources.jar version."
                    + "\nResources version: " + resourcesVersion.toString()
                    + "\nReportServer version: " + reportServerVersion.get(0).toString()
            );
        }
        // check if ABSSnmpAgent.jar and ReportServer.jar are with the same version
        if (snmpAgentVersion != null) {
            // A null list for the agent means it is not checked at all. A non-null list must be
            // consistent in itself and must also match the report server.
            if (!Version.compareBaseAndPatchVersions(snmpAgentVersion)) {
                throw new RuntimeException("Invalid ABSSnmpAgent.jar version."
                        + "\nABSSnmpAgent version: " + snmpAgentVersion.get(0).toString()
                        + "\nABSSnmpAgent patch version: " + snmpAgentVersion.get(1).toString()
                );
            }
            if (!Version.compareVersions(reportServerVersion, snmpAgentVersion, MainReportServer.isNoRevision())) {
                // Patch lines are added only when both lists have exactly two entries, so get(1)
                // is never called on a list holding only a base entry.
                boolean displayPatchInfo = reportServerVersion.size() == 2 && snmpAgentVersion.size() == 2;
                throw new RuntimeException("Invalid ABSSnmpAgent.jar version."
                        + "\nABSSnmpAgent version: " + snmpAgentVersion.get(0).toString()
                        + (displayPatchInfo ? "\nABSSnmpAgent patch version: " + snmpAgentVersion.get(1).toString() : "")
                        + "\nReportServer version: " + reportServerVersion.get(0).toString()
                        + (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : "")
                );
            }
        }
        // Check if ReportServer.jar and patchserver-api.jar are with the same version
        if (!Version.compareBaseAndPatchVersions(serverApiVersion)) {
            throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version."
                    + "\nServer version: " + serverApiVersion.get(0).toString()
                    + "\nServer patch version: " + serverApiVersion.get(1).toString()
            );
        }
        // Uses the same isNoRevision flag as the resources hash check, so that flag relaxes both
        // comparisons together.
        if (!Version.compareVersions(reportServerVersion, serverApiVersion, MainReportServer.isNoRevision())) {
            boolean displayPatchInfo = reportServerVersion.size() == 2 && serverApiVersion.size() == 2;
            throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version."
                    + "\nServer version: " + serverApiVersion.get(0).toString()
                    + (displayPatchInfo ? "\nServer patch version: " + serverApiVersion.get(1).toString() : "")
                    + "\nReportServer version: " + reportServerVersion.get(0).toString()
                    + (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : "")
            );
        }
        // Check that patchserver-api and patchserver-common patches are either both present or both absent
        if ((serverCommonVersion.get(0).getHashOfPatch() != null && !serverCommonVersion.get(0).getHashOfPatch().isEmpty() && (serverApiVersion.get(0).getHashOfPatch() == null || serverApiVersion.get(0).getHashOfPatch().isEmpty())
                || (serverCommonVersion.get(0).getHashOfPatch() == null || serverCommonVersion.get(0).getHashOfPatch().isEmpty()) && (serverApiVersion.get(0).getHashOfPatch() != null && !serverApiVersion.get(0).getHashOfPatch().isEmpty()))) {
            // The condition is an exclusive or over "has a non-empty patch hash" for the common
            // and API base entries, with null and empty both counting as absent. A non-empty
            // common hash with an empty API hash throws, and so does the reverse; two empty hashes
            // or two non-empty hashes pass.
            throw new RuntimeException("Please add both patchserver-api and patchserver-common or remove both of them");
        }
    }

}
