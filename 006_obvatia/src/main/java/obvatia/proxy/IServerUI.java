package obvatia.proxy;

/**
 * The application server's window.
 */
public interface IServerUI {

    /**
     * Shows the server's connection details in the title; a null host name gives the short title.
     */
    void setTitle(String hostName, int portNumber, String dbSID, String dbUser, int restPortNumber);
}
