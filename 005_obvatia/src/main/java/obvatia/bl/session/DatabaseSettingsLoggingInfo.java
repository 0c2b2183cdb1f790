/*
 * Serializable holder of a single boolean switch for logging the application server's database
 * sessions; it is false until set.
 */
package obvatia.bl.session;

import java.io.Serializable;

public class DatabaseSettingsLoggingInfo implements Serializable {
    private boolean logDBSessionAppServer;

    public boolean isLogDBSessionAppServer() {
        return logDBSessionAppServer;
    }

    public void setLogDBSessionAppServer(boolean logDBSessionAppServer) {
        this.logDBSessionAppServer = logDBSessionAppServer;
    }
}
