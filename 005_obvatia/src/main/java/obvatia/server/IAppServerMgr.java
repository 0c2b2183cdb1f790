package obvatia.server;

/**
 * State of the application server, asked by the clients before they use it.
 */
public interface IAppServerMgr {

    boolean isApplicationServerStarted();

    /**
     * Returned as a plain int; this interface gives its values no meaning.
     */
    int getServerSelfTestStatus();
}
