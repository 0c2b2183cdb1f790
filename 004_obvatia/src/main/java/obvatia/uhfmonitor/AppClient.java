/*
 * Holds one process-wide client object that proxies receive as their IAppClient. It routes error
 * reports to the error log and addToLog text to the warning log, and carries a list of server
 * configurations set from outside. The instance comes from a lazy holder class, and the transient
 * logger is rebuilt after deserialization.
 */
package obvatia.uhfmonitor;

import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppClient;
import obvatia.uhfmonitor.util.UhfMonitorLogger;
import obvatia.util.ServerConfiguration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public class AppClient implements IAppClient
{
    private transient UhfMonitorLogger logger = new UhfMonitorLogger(this.getClass());
    
    private List<ServerConfiguration> availableServerConfigurations;    

    /**
     * The JVM initializes this holder only when getInstance first touches it, so the instance is
     * created lazily and exactly once without explicit locking.
     */
    private static class InstanceHolder
    {
        private static final AppClient INSTANCE = new AppClient();
    }
    
    private AppClient()
    {
    }

    /**
     * The transient logger comes back null from default deserialization, so it is recreated before
     * any logging method can run.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        logger = new UhfMonitorLogger(this.getClass());
    }

    public static AppClient getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
        
    @Override
    public void fillAndCheckVersion() throws ServerArchipelException
    {
    }
    
    public void handleException(Exception e, boolean logOnly, boolean exitOnFinally)
    {
        logger.error("Cannot process your request : ", e);
    }

    public void handleWithLogOnly(Exception e, String vMsg)
    {
       logger.error(vMsg, e);
    }

    public List<ServerConfiguration> getAvailableServerConfigurations()
    {
        return availableServerConfigurations;
    }

    public void setAvailableServerConfigurations(List<ServerConfiguration> availableServerConfigurations)
    {
        this.availableServerConfigurations = availableServerConfigurations;
    }

    @Override
    public String getClientVersion()
    {
        return null;
    }

    @Override
    public void addToLog(String string)
    {
        logger.warn(string);
    }
}
