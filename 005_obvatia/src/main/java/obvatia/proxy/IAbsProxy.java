package obvatia.proxy;

import obvatia.bl.applicationaccess.ISessionlessApplicationAccessMgr;
import obvatia.bl.session.IAppServer;
import obvatia.bl.session.IAppServerCache;
import obvatia.bl.session.IAuthenticationMgr;
import obvatia.newprintingengine.IAppServerInfoProvider;
import obvatia.server.IAppServerMgr;
import obvatia.server.IDatabaseSettingsCache;
import obvatia.server.IServerVersionCheckMgr;
import obvatia.server.ISystemSettingsAndModulesMgr;

/**
 * A client proxy to the application server: the managers that need no session and the handling
 * of the errors met while using them.
 */
public interface IAbsProxy {

    IAppServerInfoProvider getReportServerClusterProvider();

    IServerVersionCheckMgr getServerVersionCheckMgr();

    IDatabaseSettingsCache getDatabaseSettingsCache();

    ISystemSettingsAndModulesMgr getSystemSettingsAndModulesMgr();

    IAppServer getAppServer();

    IAppServerCache getAppServerCache();

    IAuthenticationMgr getAuthenticationMgr();

    ISessionlessApplicationAccessMgr getSessionlessApplicationAccessMgr();

    IAppServerMgr getAppServerMgr();

    /**
     * ProxyUtils calls these from its catch blocks and then returns a fallback of null or false.
     * The message form adds context to the error.
     */
    void handle(Exception ex);

    void handle(Exception ex, String message);
}
