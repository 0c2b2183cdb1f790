/*
 * Checks what a diagnostics session archives: the files written to the log folder during the
 * session, the error log and the engine settings from config, but not older files. It also checks
 * that the session's report file is gone from the log folder afterwards and that the session has
 * ended.
 */
package obvatia.reportserver.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import obvatia.reportserver.MainReportServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportServerDiagnosticsTest {

    @Test
    void archivesTheFilesOfTheSession(@TempDir Path folder) throws Exception {
        Path config = Files.createDirectories(folder.resolve("config"));
        Path log = Files.createDirectories(folder.resolve("log"));
        Files.writeString(config.resolve("crystalclear.properties"), "log.file=\n");
        // Written before the session starts, so it must not appear in the archive.
        Files.writeString(log.resolve("before.rpt"), "left from an earlier run");
        MainReportServer.readArgsAndInitLog(new String[] { "-Install", folder.toString() });

        ReportServerDiagnostics diagnostics = ReportServerDiagnostics.getInstance();
        // Session id 42, host localhost and port 2004 give the archive name opened below.
        diagnostics.start("42", "user", 60, "localhost", 2004);
        Files.writeString(log.resolve("during.rpt"), "report of the session");
        Files.writeString(log.resolve("cc.log"), "engine log");
        Files.writeString(log.resolve("ReportServerErrorLog.log"), "error log");
        diagnostics.stop();

        Set<String> entries = new TreeSet<>();
        try (ZipFile zip = new ZipFile(log.resolve("diagnostics-reportserver-localhost_2004-42.zip").toFile())) {
            zip.stream().map(ZipEntry::getName).forEach(entries::add);
        }
        // The names go into a sorted set, so the order of entries in the zip does not matter;
        // crystalclear.properties comes from config, the other three from log.
        assertEquals(Set.of("ReportServerErrorLog.log", "cc.log", "crystalclear.properties", "during.rpt"), entries);
        assertFalse(Files.exists(log.resolve("during.rpt")));
        assertFalse(diagnostics.isStarted());
    }
}
