package obvatia.server;

import obvatia.bl.VersionDto;
import obvatia.exceptions.ServerArchipelException;

/**
 * Versions of the application server, which the clients check theirs against.
 */
public interface IServerVersionCheckMgr {

    VersionDto getServerVer() throws ServerArchipelException;

    VersionDto getPatchServerVer() throws ServerArchipelException;

    /**
     * Plain text and no declared exception, unlike the two VersionDto getters.
     */
    String getServerVersion();
}
