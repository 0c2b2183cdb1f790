/*
 * Tests that start the report server from a temporary install folder written by install, then
 * query it over RMI for its state, settings and callback logs, run a diagnostics session and stop
 * it. A second test checks that a malformed port setting stops start-up with a message naming the
 * setting and its value.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.reportserver.callback.ICallbackObjectReportServerElements;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainReportServerTest {

    @BeforeAll
    static void noDisplay() {
        // Headless mode lets the tests run on a machine without a display.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Writes config/ReportServer.properties with the given port text and a crystalclear.properties
     * with an empty log.file, then returns the command line that points the server at this folder.
     */
    private static String[] install(Path folder, String port) throws IOException {
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config").resolve("ReportServer.properties"),
                "NSReportServerHost=localhost\nNSReportServerRMIPort=" + port + "\nDBSID=obvatia\nDBUser=obvatia\n");
        Files.writeString(folder.resolve("config").resolve("crystalclear.properties"), "log.file=\n");
        return new String[] { "-Install", folder.toString(), "-Version", "1.0.0" };
    }

    @Test
    void servesConsolesWithItsSettings(@TempDir Path folder) throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed before the server binds
        // that port, so it is only very likely still free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String[] args = install(folder, String.valueOf(port));
        MainReportServer.readArgsAndInitLog(args);
        MainReportServer.initLoggerContext();
        MainReportServer.mainFunction(args, null);

        // The server's manager is looked up under its bound name in the RMI registry on the chosen
        // port.
        IReportServerMgr server = (IReportServerMgr) Naming.lookup("rmi://localhost:" + port + "/ReportServerManager");
        assertEquals(MainReportServer.STATE_STARTED, server.getServerState());
        assertEquals("obvatia", server.getDBSID());
        // A console's first callback carries no log lines, so getLogs gives null.
        assertNull(server.getCallbackObjectReportServerElements("console").getLogs());

        // a console runs a diagnostics session of the server: its files are zipped into the log folder
        server.startDiagnostics("7", "ann", 300);
        server.stopDiagnostics();
        // The archive name combines host, port and session id: localhost, 2004 and 7 would give
        // diagnostics-reportserver-localhost_2004-7.zip.
        assertTrue(Files.exists(folder.resolve("log").resolve("diagnostics-reportserver-localhost_" + port + "-7.zip")));

        server.stopServer();
        ICallbackObjectReportServerElements callback = server.getCallbackObjectReportServerElements("console");
        assertEquals(MainReportServer.STATE_STOPPED, callback.getReportServerState());
        // After stopServer, the console's next callback carries the stopped state, and its first
        // new line is the stop message.
        assertEquals("Report Server stopped", callback.getLogs().get(0));
        assertTrue(Files.exists(folder.resolve("log").resolve("ReportServerErrorLog.log")));
    }

    @Test
    void reportsABadPortSetting(@TempDir Path folder) throws Exception {
        // 20o4 contains a letter o, so Integer.parseInt fails and ReportServerPropertiesImpl.port
        // throws IllegalArgumentException with the key and value in its message.
        String[] args = install(folder, "20o4");
        MainReportServer.readArgsAndInitLog(args);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> MainReportServer.mainFunction(args, null));
        assertTrue(e.getMessage().contains("NSReportServerRMIPort=20o4"), e.getMessage());
    }
}
